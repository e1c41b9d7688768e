/*
 * Holds one server found by a lookup: the service name, and the address and port it gave. Equality
 * and hashing use all three parts, so the same server answering again compares equal.
 */
package AlmeRix.config;

import java.net.InetAddress;

/** One server that answered a lookup: the service's name, and the address and TCP port it gave. */
public class ServiceDescription {

    private final String name;
    private final InetAddress address;
    private final int port;

    public ServiceDescription(String name, InetAddress address, int port) {
        this.name = name;
        this.address = address;
        this.port = port;
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ServiceDescription)) return false;
        ServiceDescription sd = (ServiceDescription) o;
        // Repeated replies from one server compare equal, so a listener can drop duplicates from
        // the once-a-second lookup.
        return name.equals(sd.name) && address.equals(sd.address) && port == sd.port;
    }

    @Override
    public int hashCode() {
        return (name.hashCode() * 31 + address.hashCode()) * 31 + port;
    }

    @Override
    public String toString() {
        return name + " at " + address.getHostAddress() + ":" + port;
    }
}
