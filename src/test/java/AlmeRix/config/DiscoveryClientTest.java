package AlmeRix.config;

import static org.junit.Assert.assertEquals;

import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import AlmeRix.TestSupport;
import stubs.DiscoveryResponder;

/** Service discovery of the QUPKaraoke server and the configuration line it sends, against the discovery responder stand-in on 127.0.0.1 by the ServiceBrowser's setting. */
public class DiscoveryClientTest {

    static DatagramSocket responder;
    static DiscoveryClient client;

    @BeforeClass
    public static void discover() throws Exception {
        // Set before the client is built, so its lookups go to the responder bound on 127.0.0.1.
        System.setProperty("almerix.discovery.address", "127.0.0.1");
        responder = DiscoveryResponder.start("engine.venue.example", "8443");
        DiscoveryClient[] found = new DiscoveryClient[1];
        // The client is built on its own thread so that this thread can answer the dialog it
        // shows; join then makes the finished client visible here.
        Thread lookup = new Thread(() -> found[0] = new DiscoveryClient());
        lookup.start();
        TestSupport.answer("server found at engine.venue.example", null, "OK");
        lookup.join();
        client = found[0];
    }

    @AfterClass
    public static void stop() {
        // Closing the lookup socket ends both responder loops; the UDP loop also closes the config
        // server socket on its way out.
        responder.close();
    }

    @Test
    public void findsTheServerAndReadsItsConfigLine() {
        assertEquals("engine.venue.example", client.httpServer);
        assertEquals("8443", client.httpPort);
        // The responder writes the connecting terminal's address as it sees it, which over
        // loopback is 127.0.0.1.
        assertEquals("127.0.0.1", client.ipAddress);
        assertEquals("the loopback interface has no MAC", "", client.macAddress);
    }

    @Test
    public void theMacIsThatOfTheKiosksOwnInterfaceNotTheServers() throws Exception {
        // The kiosk talks from an interface with a MAC to a server at another address (here loopback).
        NetworkInterface nic = null;
        InetAddress kiosk = null;
        for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // Only an interface that is up, not loopback and has a hardware address can serve;
            // when several qualify, the last IPv4 address found wins.
            if (!n.isUp() || n.isLoopback() || n.getHardwareAddress() == null) continue;
            for (InetAddress a : Collections.list(n.getInetAddresses())) {
                if (a instanceof Inet4Address) { nic = n; kiosk = a; }
            }
        }
        // On a machine with no such interface the test is skipped, not failed.
        Assume.assumeNotNull(kiosk);
        String mac = "";
        // Builds the expected text as uppercase hex pairs joined by dashes, e.g. bytes 0x0A, 0x1B
        // give "0A-1B".
        for (byte b : nic.getHardwareAddress()) mac += (mac.isEmpty() ? "" : "-") + String.format("%02X", b);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()); Socket s = new Socket()) {
            // Binding to the kiosk address makes the socket's local side that interface while its
            // peer is loopback, so a matching MAC can only come from the local side.
            s.bind(new InetSocketAddress(kiosk, 0));
            s.connect(server.getLocalSocketAddress());
            assertEquals(mac, client.resolveMacAddress(s));
        }
    }

    @Test
    public void aRepeatedReplyIsKeptOnceAndMovesToTheEnd() throws Exception {
        assertEquals("the responder answered every second lookup, once kept", 1, client.descriptors.size());
        ServiceDescription first = client.descriptors.get(0);
        // The same service on loopback one port higher, so it differs from the kept entry and is
        // added.
        ServiceDescription other = new ServiceDescription(DiscoveryClient.SERVICE_NAME, InetAddress.getLoopbackAddress(), first.getPort() + 1);
        client.serviceReply(other);
        // A new description with the first one's address and port counts as a repeat: the list
        // stays at two, and that entry ends up last, after the other.
        client.serviceReply(new ServiceDescription(DiscoveryClient.SERVICE_NAME, first.getAddress(), first.getPort()));
        assertEquals(2, client.descriptors.size());
        assertEquals(other, client.descriptors.get(0));
        assertEquals(first, client.descriptors.get(1));
    }
}
