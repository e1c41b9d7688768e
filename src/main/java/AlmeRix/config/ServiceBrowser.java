package AlmeRix.config;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Looks for a service on the LAN over UDP: sends "SERVICE QUERY <name>" to the lookup address
 * once a second until stopped, and hands each "SERVICE REPLY <name> <address> <port>" that comes
 * back to the listeners as a {@link ServiceDescription}. The lookup address is the system property
 * almerix.discovery.address (default the LAN multicast group below), port LOOKUP_PORT.
 */
public class ServiceBrowser {

    public static final String LOOKUP_ADDRESS = "239.255.42.99";
    public static final int LOOKUP_PORT = 4446;

    private final Vector<ServiceBrowserListener> listeners = new Vector<ServiceBrowserListener>();
    private String serviceName;
    private DatagramSocket socket;
    private volatile boolean looking;

    public void addServiceBrowserListener(ServiceBrowserListener listener) {
        listeners.add(listener);
    }

    public void setServiceName(String name) {
        serviceName = name;
    }

    /** Opens the socket the lookups go out from and the replies come back to, and reads the replies. */
    public void startListener() {
        try {
            socket = new DatagramSocket();
        } catch (IOException e) {
            System.out.println("ServiceBrowser - cannot open a socket: " + e);
            return;
        }
        final DatagramSocket s = socket;
        Thread reader = new Thread(new Runnable() {
            public void run() {
                byte[] buf = new byte[512];
                while (!s.isClosed()) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    try {
                        s.receive(p);
                        String[] w = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).trim().split("\\s+");
                        if (w.length == 5 && w[0].equals("SERVICE") && w[1].equals("REPLY") && w[2].equals(serviceName)) {
                            ServiceDescription sd = new ServiceDescription(w[2], InetAddress.getByName(w[3]), Integer.parseInt(w[4]));
                            for (ServiceBrowserListener l : listeners) l.serviceReply(sd);
                        }
                    } catch (IOException | NumberFormatException e) {
                        // socket closed by stopListener, or a reply that is not one
                    }
                }
            }
        }, "ServiceBrowser listener");
        reader.setDaemon(true);
        reader.start();
    }

    public void stopListener() {
        if (socket != null) socket.close();
    }

    /** Sends the lookup once a second until stopLookup. */
    public void startLookup() {
        looking = true;
        Thread sender = new Thread(new Runnable() {
            public void run() {
                byte[] query = ("SERVICE QUERY " + serviceName).getBytes(StandardCharsets.UTF_8);
                try {
                    InetAddress to = InetAddress.getByName(System.getProperty("almerix.discovery.address", LOOKUP_ADDRESS));
                    while (looking && socket != null && !socket.isClosed()) {
                        socket.send(new DatagramPacket(query, query.length, to, LOOKUP_PORT));
                        Thread.sleep(1000);
                    }
                } catch (IOException | InterruptedException e) {
                    System.out.println("ServiceBrowser - lookup stopped: " + e);
                }
            }
        }, "ServiceBrowser lookup");
        sender.setDaemon(true);
        sender.start();
    }

    public void stopLookup() {
        looking = false;
    }
}
