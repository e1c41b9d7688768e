/*
 * STAND-IN for the karaoke server's LAN discovery, which can't be had here: answers a
 * "SERVICE QUERY qupkaraoke" on UDP 127.0.0.1:4446 (the terminal's ServiceBrowser, run with
 * -Dalmerix.discovery.address=127.0.0.1) with "SERVICE REPLY qupkaraoke 127.0.0.1 <tcp port>",
 * and on that TCP port writes one config line for each terminal that connects:
 * [QUPHTTPSERVERIP]=<engine host>[QUPHTTPSERVERPORT]=<engine port>[KIOSKIPADDRESS]=<terminal's address>
 *
 * Start from the project's root, after `mvn package`:
 *   java -cp target/almerix.jar stubs/DiscoveryResponder.java 127.0.0.1 8443
 */
package stubs;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import AlmeRix.config.DiscoveryClient;
import AlmeRix.config.ServiceBrowser;

public class DiscoveryResponder {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("usage: DiscoveryResponder <engine host> <engine port>");
            return;
        }
        start(args[0], args[1]);
        System.out.println("Discovery stand-in answering " + DiscoveryClient.SERVICE_NAME + " on UDP 127.0.0.1:"
                + ServiceBrowser.LOOKUP_PORT + " with the engine at " + args[0] + ":" + args[1]);
        Thread.currentThread().join();
    }

    /** Answers lookups and serves the config line on daemon threads; close the returned socket to stop. */
    public static DatagramSocket start(String engineHost, String enginePort) throws IOException {
        InetAddress local = InetAddress.getLoopbackAddress();
        ServerSocket config = new ServerSocket(0, 50, local);
        DatagramSocket lookups = new DatagramSocket(new InetSocketAddress(local, ServiceBrowser.LOOKUP_PORT));
        daemon(() -> {
            while (!lookups.isClosed()) {
                try (Socket terminal = config.accept();
                     PrintWriter out = new PrintWriter(terminal.getOutputStream(), true, StandardCharsets.UTF_8)) {
                    out.println("[QUPHTTPSERVERIP]=" + engineHost + "[QUPHTTPSERVERPORT]=" + enginePort
                            + "[KIOSKIPADDRESS]=" + terminal.getInetAddress().getHostAddress());
                } catch (IOException e) {
                    System.out.println("config line not sent: " + e);
                }
            }
        });
        daemon(() -> {
            byte[] buf = new byte[512];
            byte[] reply = ("SERVICE REPLY " + DiscoveryClient.SERVICE_NAME + " " + local.getHostAddress() + " "
                    + config.getLocalPort()).getBytes(StandardCharsets.UTF_8);
            while (!lookups.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    lookups.receive(p);
                    if (new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).trim()
                            .equals("SERVICE QUERY " + DiscoveryClient.SERVICE_NAME)) {
                        lookups.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                    }
                } catch (IOException e) {
                    // closed
                }
            }
            try {
                config.close();
            } catch (IOException e) {
                // already closed
            }
        });
        return lookups;
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }
}
