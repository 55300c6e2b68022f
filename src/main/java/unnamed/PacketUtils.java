package unnamed;

public final class PacketUtils {
    public static int readUnsignedShort(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    /**
     * An IPv4/UDP packet carrying dns from the address and port that the query went to back to the
     * asker. The UDP checksum is left 0, which IPv4 allows.
     */
    public static byte[] buildResponsePacket(DnsQuery query, byte[] dns) {
        byte[] packet = new byte[28 + dns.length];
        packet[0] = 0x45;
        writeShort(packet, 2, packet.length);
        packet[8] = 64;
        packet[9] = 17;
        System.arraycopy(query.dstAddr, 0, packet, 12, 4);
        System.arraycopy(query.srcAddr, 0, packet, 16, 4);
        int sum = 0;
        for (int offset = 0; offset < 20; offset += 2) {
            sum += readUnsignedShort(packet, offset);
        }
        while ((sum >> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        writeShort(packet, 10, ~sum);
        writeShort(packet, 20, query.dstPort);
        writeShort(packet, 22, query.srcPort);
        writeShort(packet, 24, 8 + dns.length);
        System.arraycopy(dns, 0, packet, 28, dns.length);
        return packet;
    }

    private static void writeShort(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }
}
