/*
 * Drives the app in Robolectric from its launcher activity and checks three things: the web app
 * loads with the Discover plugin registered, WebView downloads are either queued with a proper
 * title or refused with a toast, and Discover.find either finds a host or rejects. launch builds
 * the fake Wi-Fi, broadcast property and WebView package before the activity exists. The discovery
 * tests talk to a real HostStub over loopback sockets and read the answer from the last JavaScript
 * evaluated on the WebView.
 */
package com.ning.kadian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class KadianAppTest {
    private MainActivity activity;
    private WebView webView;
    /**
     * Records requests enqueued on the activity's DownloadManager, so tests can count and inspect
     * them.
     */
    private ShadowDownloadManager downloads;

    /** Starts the app as the launcher does, on a Wi-Fi of 127.0.0.1/24, broadcasting to 127.0.0.1. */
    @Before
    public void launch() throws Exception {
        // This is reset on every launch because findsTheHostBySubnetScanWhenNoBroadcastAnswers
        // changes this JVM-wide property, and the change would otherwise carry into later tests.
        System.setProperty("kadian.broadcast", "127.0.0.1");
        Context context = RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        dhcp.netmask = 0x00ffffff;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // Starting from the launch intent's component rather than a named class tests the activity
        // the manifest really launches; asSubclass fails the setup if it is not a MainActivity.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<?> launched = Class.forName(launcher.getComponent().getClassName());
        activity = (MainActivity) Robolectric.buildActivity(launched.asSubclass(MainActivity.class), launcher).setup().get();
        webView = activity.getBridge().getWebView();
        downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void startsAndLoadsTheWebApp() {
        // The trailing slash is removed so the loaded URL matches with or without it.
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl().replaceAll("/$", ""));
        assertNotNull(activity.getBridge().getPlugin("Discover"));
    }

    @Test
    public void downloadIsTitledWithTheDecodedBareName() {
        // filename* must win over the plain filename x.bin, and its %2F-encoded directory must be
        // dropped, leaving only the last segment as title and file name.
        shadowOf(webView).getDownloadListener().onDownloadStart("http://127.0.0.1:8765/f?id=1", "ua",
                "attachment; filename=\"x.bin\"; filename*=UTF-8''dir%2F%E6%8A%A5%E5%91%8A.pdf", "application/pdf", 10);
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals("报告.pdf", request.getTitle().toString());
        assertTrue(request.getDestination().getPath().endsWith("/Download/报告.pdf"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已开始下载"));
    }

    @Test
    public void plainFilenameFallsBackToGuessFileName() {
        // The expected title comes from URLUtil.guessFileName on the same inputs, so the test
        // holds whatever Android's guessing rules produce.
        String url = "http://127.0.0.1:8765/files/a.zip", disposition = "attachment; filename=\"report.zip\"";
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "ua", disposition, "application/zip", 10);
        assertEquals(URLUtil.guessFileName(url, disposition, "application/zip"),
                shadowOf(downloads.getRequest(0)).getTitle().toString());
    }

    @Test
    public void refusedLinkToastsTheFailure() {
        // An ftp link must queue nothing and show only the failure toast.
        shadowOf(webView).getDownloadListener().onDownloadStart("ftp://127.0.0.1/a.zip", "ua", "", "application/zip", 10);
        assertEquals(0, downloads.getRequestCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("下载失败："));
    }

    /** Calls Discover.find as the page's JS does and returns what the bridge answers to the page. */
    private String find() throws Exception {
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge"))
                .postMessage("{\"callbackId\":\"1\",\"pluginId\":\"Discover\",\"methodName\":\"find\",\"options\":{}}");
        // Polls for up to 200 rounds of 50 ms, about 10 s. Each round idles the main looper so
        // answers posted there get evaluated, then checks the last evaluated script for callback
        // id 1.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"1\"")) return js;
            Thread.sleep(50);
        }
        throw new AssertionError("no answer from Discover.find");
    }

    private void assertFinds(HostStub host) throws Exception {
        String answer = find();
        assertTrue(answer, answer.contains("\"success\":true")
                && answer.contains("\"url\":\"" + host.url.replace("/", "\\/") + "\""));
    }

    @Test
    public void findsTheHostByBroadcast() throws Exception {
        try (HostStub host = new HostStub("127.0.0.1")) {
            assertFinds(host);
        }
    }

    @Test
    public void findsTheHostBySubnetScanWhenNoBroadcastAnswers() throws Exception {
        System.setProperty("kadian.broadcast", "127.0.0.2");
        try (HostStub host = new HostStub("127.0.0.1")) {
            assertFinds(host);
        }
    }

    @Test
    public void rejectsWhenNoHostAnswers() throws Exception {
        // No stub runs, so nothing answers and the page must get a rejection with the message not
        // found.
        String answer = find();
        assertTrue(answer, answer.contains("\"success\":false") && answer.contains("\"message\":\"not found\""));
    }
}
