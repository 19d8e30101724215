/*
 * Finds the LAN host's address for the web layer through a Capacitor plugin method. The method
 * tries a UDP broadcast first and falls back to a parallel TCP sweep of the local /24. find runs
 * both probes in that order on a background thread, then settles the call on the UI thread with
 * {url} or a "not found" rejection. Both probes derive their targets from the device's Wi-Fi DHCP
 * info and swallow every error, returning null so the next step can run.
 */
package com.ning.kadian;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * "寻找主机"能力：把局域网里的宿主找出来，不用记 IP。
 *
 *  1. UDP 广播：向 8766 发 "kadian-find"，宿主回 "OK|地址"。
 *  2. 失败就扫本机所在网段的 8765/tcp，读 /api/discover 返回的地址兜底。
 * 找到 → 返回地址；找不到 → reject。
 */
@CapacitorPlugin(name = "Discover")
public class DiscoverPlugin extends Plugin {

    @PluginMethod
    public void find(PluginCall call) {
        // Both probes block on sockets, worst case about 2.5 s plus 4 s, so they run on a fresh
        // thread instead of the caller's.
        new Thread(() -> {
            String url = udpBroadcast();
            if (url == null) {
                url = tcpScan();
            }
            if (url != null) {
                // url is reassigned above, so it is copied to an effectively final local that the
                // lambda can capture.
                String finalUrl = url;
                getActivity().runOnUiThread(() -> call.resolve(result(finalUrl)));
            } else {
                getActivity().runOnUiThread(() -> call.reject("not found"));
            }
        }).start();
    }

    private JSObject result(String url) {
        JSObject o = new JSObject();
        o.put("url", url);
        return o;
    }

    private String udpBroadcast() {
        try (DatagramSocket s = new DatagramSocket()) {
            // The 2500 ms timeout bounds only the receive below, and a send failure to one target
            // does not stop the sends to the others.
            s.setSoTimeout(2500);
            s.setBroadcast(true);
            byte[] msg = "kadian-find".getBytes(StandardCharsets.UTF_8);
            for (InetAddress addr : broadcastTargets()) {
                try {
                    s.send(new DatagramPacket(msg, msg.length, addr, 8766));
                } catch (Exception ignored) {}
            }
            byte[] buf = new byte[512];
            DatagramPacket in = new DatagramPacket(buf, buf.length);
            try {
                s.receive(in);
                String resp = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8);
                if (resp.startsWith("OK|")) return resp.substring(3);
            } catch (SocketTimeoutException ignored) {}
        } catch (Exception ignored) {}
        return null;
    }

    /** 局域网兜底扫描：对本机所在 /24 段的 .1-.254 并发连 8765，打 /api/discover 拿地址。 */
    private String tcpScan() {
        List<String> hosts = subnetHosts();
        if (hosts.isEmpty()) return null;
        // At most 50 connects run at once, and the latch counts one per host so the wait below
        // ends as soon as every task finishes.
        ExecutorService pool = Executors.newFixedThreadPool(50);
        CountDownLatch latch = new CountDownLatch(hosts.size());
        AtomicReference<String> found = new AtomicReference<>(null);
        for (String h : hosts) {
            pool.execute(() -> {
                // Once an address is found, queued tasks skip the connect but must still count
                // down or the wait would run to its timeout.
                if (found.get() != null) { latch.countDown(); return; }
                try (Socket s = new Socket()) {
                    s.connect(new InetSocketAddress(h, 8765), 400);
                    s.setSoTimeout(800);
                    s.getOutputStream().write("GET /api/discover HTTP/1.0\r\n\r\n".getBytes());
                    s.getOutputStream().flush();
                    BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    String line, last = "";
                    while ((line = r.readLine()) != null) {
                        if (line.startsWith("http://")) last = line.trim();
                    }
                    if (last.startsWith("http://")) {
                        // compareAndSet keeps the first host that answered and ignores later ones.
                        found.compareAndSet(null, last);
                    }
                } catch (Exception ignored) {}
                latch.countDown();
            });
        }
        // Waits at most 4 s. shutdownNow then interrupts unfinished tasks, and found is still null
        // if no host answered in time.
        try { latch.await(4, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        pool.shutdownNow();
        return found.get();
    }

    private List<String> subnetHosts() {
        List<String> hosts = new ArrayList<>();
        try {
            WifiManager wm = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            int ip = wm.getDhcpInfo().ipAddress;
            // DhcpInfo 的地址是小端序：最后一段在最高字节
            int base = ip & 0x00ffffff;
            for (int i = 1; i <= 254; i++) {
                int host = base | (i << 24);
                hosts.add(String.format("%d.%d.%d.%d", host & 0xff, (host >> 8) & 0xff, (host >> 16) & 0xff, (host >> 24) & 0xff));
            }
        } catch (Exception ignored) {}
        // The list is empty when Wi-Fi info cannot be read, which makes tcpScan return null at
        // once.
        return hosts;
    }

    /** 广播地址：先全局广播，再算本机 wifi 的子网定向广播。 */
    private InetAddress[] broadcastTargets() {
        List<InetAddress> list = new ArrayList<>();
        try {
            // The system property kadian.broadcast, when set, replaces the global broadcast
            // address.
            list.add(InetAddress.getByName(System.getProperty("kadian.broadcast", "255.255.255.255")));
        } catch (Exception ignored) {}
        try {
            WifiManager wm = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            int ip = wm.getDhcpInfo().ipAddress;
            int mask = wm.getDhcpInfo().netmask;
            int bcast = (ip & mask) | (~mask);
            String a = String.format("%d.%d.%d.%d", bcast & 0xff, (bcast >> 8) & 0xff, (bcast >> 16) & 0xff, (bcast >> 24) & 0xff);
            list.add(InetAddress.getByName(a));
        } catch (Exception ignored) {}
        return list.toArray(new InetAddress[0]);
    }
}
