package com.quatarex.nobet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import unnamed.ShadowVpnBuilder;

@RunWith(RobolectricTestRunner.class)
public class BlockerVpnServiceTest {
    /**
     * Source of every test packet; replies must be addressed back to it.
     */
    private static final byte[] ASKER = {10, 111, (byte) 222, 1};
    private static final byte[] DNS = {10, 111, (byte) 222, 2};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File tun;
    private DatagramSocket upstream;
    private ServiceController<BlockerVpnService> controller;
    /**
     * Preference file of the service; the tests read enabled, blocked, lastBlocked and revokedAt
     * from it.
     */
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("nobet_blocker", 0);

    @Before
    public void setUp() throws Exception {
        tun = folder.newFile("tun");
        ShadowVpnBuilder.tunFile = tun;
        systemDns("127.0.0.1");
        // The upstream DNS server of this run: it answers each query with the response and RA bits set.
        upstream = new DatagramSocket(new InetSocketAddress("127.0.0.1", 53));
        // Loops until tearDown closes the socket, which makes receive throw and ends the thread.
        Thread responder = new Thread(() -> {
            byte[] buffer = new byte[512];
            try {
                while (true) {
                    DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                    upstream.receive(query);
                    // Sets QR in byte 2 and puts 0x80 (RA, RCODE 0) in byte 3, so a query with
                    // flags 0x0100 comes back as 0x8180.
                    buffer[2] |= (byte) 0x80;
                    buffer[3] = (byte) 0x80;
                    // Echoes the question with only the flags changed and adds no answer records.
                    upstream.send(new DatagramPacket(buffer, query.getLength(), query.getSocketAddress()));
                }
            } catch (Exception closed) {
            }
        });
        responder.start();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        upstream.close();
    }

    private static void systemDns(String address) throws Exception {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        LinkProperties properties = new LinkProperties();
        properties.setDnsServers(List.of(InetAddress.getByName(address)));
        // The first test expects service.upstreamServers to equal exactly this list.
        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), properties);
    }

    private BlockerVpnService start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlockerVpnService.class)
                .setAction("com.quatarex.nobet.BLOCKER_START");
        // Created once per test, so a second start() sends another start command to the same
        // service instance, which the run-once check relies on.
        if (controller == null) {
            controller = Robolectric.buildService(BlockerVpnService.class, intent).create();
        }
        return controller.withIntent(intent).startCommand(0, 1).get();
    }

    /** A DNS query with RD set, as the DNS payload of an IPv4 packet to 10.111.222.2. */
    private static byte[] dnsQuery(String name) {
        ByteArrayOutputStream dns = new ByteArrayOutputStream();
        // Header: ID 0x1234, flags 0x0100 (RD only), one question and no other records.
        dns.writeBytes(new byte[]{0x12, 0x34, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0});
        // Each label is written as a length byte and then its ASCII, so bet365.com becomes 6
        // "bet365" 3 "com"; a name without a dot stays one label.
        for (String label : name.split("\\.")) {
            dns.write(label.length());
            dns.writeBytes(label.getBytes(StandardCharsets.US_ASCII));
        }
        // Root label 0, then QTYPE 1 (A) and QCLASS 1 (IN).
        dns.writeBytes(new byte[]{0, 0, 1, 0, 1});
        return dns.toByteArray();
    }

    /**
     * Builds a 20-byte IPv4 header and an 8-byte UDP header; the IP total length, the checksum and
     * the UDP length are left 0, and the tests still expect replies.
     */
    private static byte[] packet(byte[] dns, int protocol) {
        byte[] packet = new byte[28 + dns.length];
        packet[0] = 0x45;
        packet[9] = (byte) protocol;
        System.arraycopy(ASKER, 0, packet, 12, 4);
        System.arraycopy(DNS, 0, packet, 16, 4);
        // Source port 0x9C40 is 40000, and the destination port is 53.
        packet[20] = (byte) 0x9C;
        packet[21] = 0x40;
        packet[23] = 53;
        System.arraycopy(dns, 0, packet, 28, dns.length);
        return packet;
    }

    /** Appends a packet to the TUN and returns the reply that follows it, or null when none comes in time. */
    private byte[] exchange(byte[] packet, long waitMs) throws Exception {
        // File length once the packet is appended; any bytes past this offset are taken as the
        // reply.
        long end = tun.length() + packet.length;
        try (FileOutputStream output = new FileOutputStream(tun, true)) {
            output.write(packet);
        }
        // Polls every 5 ms until the file grows past end, and treats all bytes after end as a
        // single reply.
        for (long deadline = System.currentTimeMillis() + waitMs; tun.length() == end; Thread.sleep(5)) {
            if (System.currentTimeMillis() > deadline) {
                return null;
            }
        }
        byte[] all = Files.readAllBytes(tun.toPath());
        return Arrays.copyOfRange(all, (int) end, all.length);
    }

    /** An IPv4/UDP packet from 10.111.222.2 port 53 back to the asker, with a valid header checksum, carrying dns. */
    private static void assertReply(byte[] dns, byte[] reply) {
        // Expects version and IHL 0x45, the total length in byte 3 alone (so the reply must stay
        // under 256 bytes), zero ID and fragment fields, TTL 64 and protocol 17.
        assertArrayEquals(new byte[]{0x45, 0, 0, (byte) reply.length, 0, 0, 0, 0, 64, 17}, Arrays.copyOfRange(reply, 0, 10));
        assertArrayEquals(DNS, Arrays.copyOfRange(reply, 12, 16));
        assertArrayEquals(ASKER, Arrays.copyOfRange(reply, 16, 20));
        // Ports are swapped relative to the query: from 53 back to 40000.
        assertArrayEquals(new byte[]{0, 53, (byte) 0x9C, 0x40}, Arrays.copyOfRange(reply, 20, 24));
        // The UDP length is the packet minus the 20-byte IP header; a 56-byte reply carries 36.
        assertEquals(reply.length - 20, reply[25]);
        assertArrayEquals(dns, Arrays.copyOfRange(reply, 28, reply.length));
        // Sums the ten 16-bit header words; when the checksum is correct, folding the carry once
        // gives 0xFFFF.
        int sum = 0;
        for (int offset = 0; offset < 20; offset += 2) {
            sum += ((reply[offset] & 0xFF) << 8) | (reply[offset + 1] & 0xFF);
        }
        assertEquals(0xFFFF, (sum & 0xFFFF) + (sum >> 16));
    }

    private boolean blocked(String name) throws Exception {
        byte[] reply = exchange(packet(dnsQuery(name), 17), 5000);
        // Byte 31 is the low flag byte of the DNS header (28 + 3), and RCODE 3 there means
        // NXDOMAIN.
        return (reply[31] & 0x0F) == 3;
    }

    @Test
    public void startLoadsTheBlocklistAndRunsOnce() throws Exception {
        BlockerVpnService service = start();
        // isRunning is static, so it reflects whichever service instance set it last.
        assertTrue(BlockerVpnService.isRunning);
        assertTrue(prefs.getBoolean("enabled", false));
        assertEquals(List.of(InetAddress.getByName("127.0.0.1")), service.upstreamServers);
        assertTrue(service.blocklist.domains.contains("bet365.com"));
        Thread loop = service.dnsThread;
        ParcelFileDescriptor vpn = service.vpnInterface;
        // A second start must keep the same packet thread and TUN descriptor instead of opening
        // new ones.
        start();
        assertSame(loop, service.dnsThread);
        assertSame(vpn, service.vpnInterface);
    }

    @Test
    public void withoutConsentNothingRunsAndWithoutSystemDnsTheFallbackServersAreTaken() throws Exception {
        // With no tunFile the test expects nothing to run, as when VPN consent is missing.
        ShadowVpnBuilder.tunFile = null;
        systemDns("10.111.222.2");
        BlockerVpnService service = start();
        assertFalse(BlockerVpnService.isRunning);
        assertFalse(prefs.getBoolean("enabled", false));
        assertEquals(List.of(InetAddress.getByName("1.1.1.1"), InetAddress.getByName("9.9.9.9")),
                service.upstreamServers);
    }

    @Test
    public void blockedQueryGetsNxdomainCountsAndNotifiesOnce() throws Exception {
        start();
        byte[] query = dnsQuery("bet365.com");
        byte[] reply = exchange(packet(query, 17), 5000);
        // The expected reply is the query with flags 0x8183 (QR, RD, RA and RCODE 3) and no answer
        // records.
        query[2] = (byte) 0x81;
        query[3] = (byte) 0x83;
        assertReply(query, reply);

        // Each reply below comes after the packet loop has finished with the query before it.
        assertTrue(blocked("www.bet365.com"));
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // 7301 is the notification id expected for a blocked attempt.
        Notification notification = shadowOf(notifications).getNotification(7301);
        assertEquals("Engellenen bir siteye girilmek istendi", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.quatarex.nobet.ATAK", opens.getAction());
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertFalse(blocked("example.org"));
        assertEquals(2, prefs.getInt("blocked", 0));
        assertTrue(prefs.getLong("lastBlocked", 0) > 0);
        // The allowed query must not replace the notification posted earlier.
        assertSame(notification, shadowOf(notifications).getNotification(7301));
    }

    @Test
    public void allowedQueryIsAnsweredByTheUpstream() throws Exception {
        start();
        byte[] query = dnsQuery("example.org");
        byte[] reply = exchange(packet(query, 17), 5000);
        // 0x8180 is the responder's flags, so the upstream answer must pass through unchanged.
        query[2] = (byte) 0x81;
        query[3] = (byte) 0x80;
        assertReply(query, reply);
    }

    @Test
    public void blockingRules() throws Exception {
        start();
        // Expected to pass: allowed domains and their subdomains, names where "bet" is part of an
        // allowed word, and the bare names "casino" and bet.com.
        for (String name : new String[]{"gamblingtherapy.org", "forum.gamblingtherapy.org", "alphabet.com",
                "betterment.com", "casino", "bet.com"}) {
            assertFalse(name, blocked(name));
        }
        // Expected to be caught: a blocked top-level domain, a keyword inside a label, and "bet"
        // at the start, end or middle of a label.
        for (String name : new String[]{"example.casino", "www.onlinecasino.net", "my1bet.io", "bet-x.com",
                "betkral.com", "superbet.com"}) {
            assertTrue(name, blocked(name));
        }
    }

    @Test
    public void responsesOtherProtocolsAndPointersAreIgnored() throws Exception {
        start();
        // A response (QR set), a TCP packet (protocol 6) and a question whose name begins with a
        // 0xC0 compression pointer must all be dropped without a reply.
        byte[] response = dnsQuery("bet365.com");
        response[2] |= (byte) 0x80;
        byte[] pointer = dnsQuery("bet365.com");
        pointer[12] = (byte) 0xC0;
        assertNull(exchange(packet(response, 17), 300));
        assertNull(exchange(packet(dnsQuery("bet365.com"), 6), 300));
        assertNull(exchange(packet(pointer, 17), 300));
        // A normal query afterwards still gets NXDOMAIN, so the loop survived the dropped packets.
        assertTrue(blocked("bet365.com"));
    }

    @Test
    public void stopAndRevokeSaveTheStateAndEndTheLoop() throws Exception {
        Thread loop = start().dnsThread;
        // The stop action goes to the same service instance as the start.
        controller.withIntent(new Intent("com.quatarex.nobet.BLOCKER_STOP")).startCommand(0, 2);
        // The packet thread must end within 2 s of the stop command.
        loop.join(2000);
        assertFalse(loop.isAlive());
        assertFalse(BlockerVpnService.isRunning);
        assertFalse(prefs.getBoolean("enabled", true));

        // Android calls onRevoke when VPN permission is taken away; it must clear the running
        // state and also save revokedAt.
        start().onRevoke();
        assertFalse(BlockerVpnService.isRunning);
        assertFalse(prefs.getBoolean("enabled", true));
        assertTrue(prefs.getLong("revokedAt", 0) > 0);
    }
}
