/*
 * Hosts the Capacitor web app, registers the discovery plugin, and hands every WebView download to
 * the system DownloadManager. Each file is saved in the public Downloads folder under a name taken
 * from the Content-Disposition header when possible. A toast reports either that the download was
 * queued or the exception message if queuing failed.
 */
package com.ning.kadian;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;

import java.net.URLDecoder;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 注册"寻找主机"插件（自动发现局域网里的宿主）
        registerPlugin(DiscoverPlugin.class);
        // Registration must come before super.onCreate, which builds the bridge. The bridge and
        // its WebView exist only after this call, which is why the listener is set below it.
        super.onCreate(savedInstanceState);

        // 应用内下载功能：点下载链接时用系统 DownloadManager 接管走 Downloads 目录，
        // 完成后到通知栏/文件管理器里就能找到
        bridge.getWebView().setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            try {
                String filename = prettyName(url, contentDisposition, mimeType);
                DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                req.setMimeType(mimeType);
                req.setTitle(filename);
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                // enqueue returns once the request is queued, so the toast below confirms queuing,
                // not completion.
                dm.enqueue(req);
                Toast.makeText(this, "已开始下载，完成后在通知栏或手机「下载」文件夹里看", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(this, "下载失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Only the first filename* parameter is examined. It drops a case-insensitive utf-8'' prefix,
     * percent-decodes, and keeps the text after the last / or \, so filename*=UTF-8''a%2Fb.txt
     * gives b.txt. An empty, "." or ".." result, a null header (split throws) or a decode error
     * falls back to URLUtil.guessFileName.
     */
    private String prettyName(String url, String contentDisposition, String mimeType) {
        try {
            String[] parts = contentDisposition.split(";");
            for (String p : parts) {
                p = p.trim();
                if (p.startsWith("filename*")) {
                    String v = p.substring(p.indexOf('=') + 1).trim();
                    if (v.toLowerCase().startsWith("utf-8''")) v = v.substring(7);
                    String name = URLDecoder.decode(v, "UTF-8");
                    int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
                    name = name.substring(slash + 1).trim();
                    if (!name.isEmpty() && !name.equals(".") && !name.equals("..")) return name;
                    break;
                }
            }
        } catch (Exception ignored) {}
        return URLUtil.guessFileName(url, contentDisposition, mimeType);
    }
}
