package unnamed;

import com.quatarex.nobet.BlockerVpnService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

/**
 * Sends a query that is not blocked to the upstream server at serverIndex, and on failure or
 * time-out to the next one, then writes the answer to the TUN as a reply packet.
 */
public final class ForwardQueryTask implements Runnable {
    private static final int TIMEOUT_MS = 5000;

    private final BlockerVpnService service;
    private final DnsQuery query;
    private final FileOutputStream output;
    private final int serverIndex;

    public ForwardQueryTask(BlockerVpnService service, DnsQuery query, FileOutputStream output, int serverIndex) {
        this.service = service;
        this.query = query;
        this.output = output;
        this.serverIndex = serverIndex;
    }

    @Override
    public void run() {
        List<InetAddress> servers = service.upstreamServers;
        for (int index = serverIndex; index < servers.size(); index++) {
            byte[] answer = ask(servers.get(index));
            if (answer != null) {
                byte[] reply = PacketUtils.buildResponsePacket(query, answer);
                // Locked like the packet loop's own writes, so each reply goes out whole.
                synchronized (service) {
                    try {
                        output.write(reply);
                    } catch (IOException ignored) {
                    }
                }
                return;
            }
        }
    }

    private byte[] ask(InetAddress server) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT_MS);
            socket.send(new DatagramPacket(query.payload, query.payload.length, server, 53));
            byte[] buffer = new byte[4096];
            DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
            socket.receive(answer);
            return Arrays.copyOf(buffer, answer.getLength());
        } catch (IOException error) {
            return null;
        }
    }
}
