package unnamed;

/**
 * A DNS query read from the TUN: the IPv4 addresses and UDP ports it came with, its DNS payload and
 * the name it asks for.
 */
public final class DnsQuery {
    public final byte[] srcAddr;
    public final byte[] dstAddr;
    public final int srcPort;
    public final int dstPort;
    public final byte[] payload;
    public final String name;

    public DnsQuery(byte[] srcAddr, byte[] dstAddr, int srcPort, int dstPort, byte[] payload, String name) {
        this.srcAddr = srcAddr;
        this.dstAddr = dstAddr;
        this.srcPort = srcPort;
        this.dstPort = dstPort;
        this.payload = payload;
        this.name = name;
    }
}
