/*
 * Stand-in for the host program (the desktop program that the app looks for, not in this repository).
 * It answers discovery as the app expects: a UDP datagram "kadian-find" on port 8766 with "OK|" and its url,
 * and HTTP GET /api/discover on TCP port 8765 with its url on a line of its own.
 * Start it alone with: java stubs/HostStub.java [address]   (binds that address only; default 127.0.0.1)
 */
package com.ning.kadian;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class HostStub implements Closeable {
    final String url;
    private final DatagramSocket udp;
    private final ServerSocket tcp;

    public HostStub(String address) throws IOException {
        InetAddress a = InetAddress.getByName(address);
        url = "http://" + a.getHostAddress() + ":8765";
        udp = new DatagramSocket(new InetSocketAddress(a, 8766));
        tcp = new ServerSocket(8765, 50, a);
        new Thread(this::answerDatagrams).start();
        new Thread(this::answerHttp).start();
    }

    private void answerDatagrams() {
        byte[] buf = new byte[512];
        while (!udp.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                udp.receive(in);
                if ("kadian-find".equals(new String(buf, 0, in.getLength(), StandardCharsets.UTF_8))) {
                    byte[] out = ("OK|" + url).getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                }
            } catch (IOException ignored) {}
        }
    }

    private void answerHttp() {
        while (!tcp.isClosed()) {
            try (Socket s = tcp.accept()) {
                BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                String request = r.readLine(), line;
                while ((line = r.readLine()) != null && !line.isEmpty()) {}
                boolean found = request != null && request.startsWith("GET /api/discover ");
                String reply = found ? "HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\n" + url + "\n" : "HTTP/1.0 404 Not Found\r\n\r\n";
                s.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {}
        }
    }

    @Override
    public void close() throws IOException {
        udp.close();
        tcp.close();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("host stand-in at " + new HostStub(args.length > 0 ? args[0] : "127.0.0.1").url);
    }
}
