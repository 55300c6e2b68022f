/*
 * Runs an on-device DNS filter as an Android VPN. onStartCommand loads the blocklist asset, picks
 * upstream IPv4 resolvers, establishes a tunnel that routes only the fake DNS address, and starts
 * a dedicated thread in runPacketLoop. That thread reads raw IPv4 packets and extracts the first
 * question name of UDP port 53 queries. It then either writes an NXDOMAIN reply itself or hands
 * the query, with the shared output stream, to a four-thread worker pool. The static isRunning
 * flag ties together start, the loop and stopVpn, and the enabled state and blocked counts are
 * stored in the nobet_blocker preferences.
 */
package com.quatarex.nobet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.nobetsonel.app.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import unnamed.Blocklist;
import unnamed.BlocklistLoader;
import unnamed.DnsQuery;
import unnamed.ForwardQueryTask;
import unnamed.NotificationBuilder;
import unnamed.PacketUtils;

/**
 * Cihaz içi DNS engelleyici — Android'in VPN altyapısıyla çalışır.
 *
 * Mimari: TUN arayüzü üzerinden 10.111.222.2/32 adresli sahte bir DNS varış noktasına
 * yönlendirme yapılır. Gelen UDP/53 sorgularının alan adı engel listesinden geçer; eşleşirse
 * NXDOMAIN cevabı dönülür, eşleşmezse sorgu iş havuzunda ele alınır.
 */
public final class BlockerVpnService extends VpnService {
    private static final String TAG = "NobetEngel";
    private static final String BLOCKER_PREFS = "nobet_blocker";
    private static final String CHANNEL_ID = "nobet_engel";
    private static final int BLOCK_NOTIFICATION_ID = 7301;
    /**
     * Three minutes: at most one blocked-site notification is posted per window, measured against
     * lastNotifiedAt.
     */
    private static final long NOTIFICATION_THROTTLE_MS = 3 * 60_000L;
    private static final String DNS_SERVER = "10.111.222.2";

    /**
     * Static and volatile so the packet thread sees the write made by stopVpn; while it is true, a
     * repeated start request does nothing.
     */
    public static volatile boolean isRunning;
    public ParcelFileDescriptor vpnInterface;
    public Thread dnsThread;
    public Blocklist blocklist;
    /**
     * Starts at zero, so the first blocked query always passes the throttle check.
     */
    public long lastNotifiedAt;
    /**
     * Runs a ForwardQueryTask for each query that is not blocked; it is final and shut down in
     * onDestroy, never recreated.
     */
    public final ExecutorService workerPool = Executors.newFixedThreadPool(4);
    /**
     * Replaced in onStartCommand; findUpstreamDnsServers either returns a non-empty list or
     * throws.
     */
    public List<InetAddress> upstreamServers = CollectionsKt.emptyList();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A stop request clears the stored enabled flag before tearing down, and START_NOT_STICKY
        // keeps the system from recreating the service afterwards.
        if (intent != null && "com.quatarex.nobet.BLOCKER_STOP".equals(intent.getAction())) {
            getSharedPreferences(BLOCKER_PREFS, MODE_PRIVATE)
                    .edit()
                    .putBoolean("enabled", false)
                    .apply();
            stopVpn();
            stopSelf();
            return START_NOT_STICKY;
        }

        // Any other intent, including the null intent of a sticky restart and the BLOCKER_START
        // action, is treated as a start request.
        if (isRunning) {
            return START_STICKY;
        }

        try {
            try (InputStream blocklistStream = getAssets().open("blocklist.txt")) {
                blocklist = BlocklistLoader.parseBlocklist(blocklistStream);
            }
            // Upstream resolvers are read before the tunnel exists; the filter in
            // findUpstreamDnsServers also drops the tunnel's own DNS address.
            upstreamServers = findUpstreamDnsServers();
            // Only DNS_SERVER/32 is routed into the tunnel, so the packet loop sees traffic sent
            // to the advertised DNS address while other traffic keeps using the normal network.
            Builder builder = new Builder()
                    .setSession("Nöbet engel")
                    .addAddress("10.111.222.1", 32)
                    .addDnsServer(DNS_SERVER)
                    .addRoute(DNS_SERVER, 32)
                    .setBlocking(true)
                    .setConfigureIntent(buildLaunchIntent(false));
            // Android 10+: VPN ağı sayaçlı olarak işaretlenmez.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                builder.setMetered(false);
            }
            // establish returns null when the app has no VPN permission; in that case no thread
            // starts and isRunning stays false.
            vpnInterface = builder.establish();
            if (vpnInterface == null) {
                Log.w(TAG, "VPN onayı yok, başlatılmadı");
                return START_STICKY;
            }
            // Must be set before the thread starts, because runPacketLoop exits at once when
            // isRunning is false.
            isRunning = true;
            getSharedPreferences(BLOCKER_PREFS, MODE_PRIVATE)
                    .edit()
                    .putBoolean("enabled", true)
                    .apply();
            Thread thread = new Thread(() -> runPacketLoop(this), "nobet-dns");
            thread.start();
            dnsThread = thread;
            Log.i(TAG, "başladı, " + blocklist.domains.size() + " alan adı, upstream=" + upstreamServers);
        } catch (Exception error) {
            Log.e(TAG, "başlatılamadı", error);
            stopVpn();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Tearing down the tunnel first lets the packet loop exit; shutdownNow then interrupts
        // running forwarding tasks and drops queued ones.
        stopVpn();
        workerPool.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        // A revoke, for example when the user disconnects the VPN, is stored as enabled=false
        // together with a revokedAt timestamp.
        getSharedPreferences(BLOCKER_PREFS, MODE_PRIVATE)
                .edit()
                .putBoolean("enabled", false)
                .putLong("revokedAt", System.currentTimeMillis())
                .apply();
        stopVpn();
        super.onRevoke();
    }

    /**
     * Can be called more than once. Clearing isRunning ends the loop at its next check, and
     * closing the descriptor makes a blocked read fail. Close errors are ignored so the fields are
     * always reset.
     */
    public void stopVpn() {
        isRunning = false;
        try {
            if (vpnInterface != null) {
                vpnInterface.close();
            }
        } catch (Exception ignored) {
        }
        vpnInterface = null;
        if (dnsThread != null) {
            dnsThread.interrupt();
        }
        dnsThread = null;
    }

    /**
     * Keeps its own reference to the descriptor; closing that descriptor in stopVpn is what ends a
     * read blocked below.
     */
    public static void runPacketLoop(BlockerVpnService service) {
        ParcelFileDescriptor vpnInterface = service.vpnInterface;
        if (vpnInterface == null) {
            return;
        }
        FileInputStream input = new FileInputStream(vpnInterface.getFileDescriptor());
        FileOutputStream output = new FileOutputStream(vpnInterface.getFileDescriptor());
        // Reused for every read, and parsing only looks at the returned length, never at stale
        // bytes beyond it.
        byte[] buffer = new byte[32767];

        while (isRunning) {
            int length;
            try {
                // read() bloklar; arayüz kapatıldığında hata ile döner.
                length = input.read(buffer);
            } catch (Exception error) {
                break;
            }
            // Empty reads are skipped; only a read exception or isRunning turning false leaves the
            // loop.
            if (length <= 0) {
                continue;
            }

            DnsQuery query = parseDnsQuery(buffer, length);
            // Packets that are not IPv4, not UDP, not sent to port 53, DNS responses or malformed
            // are dropped with no reply.
            if (query == null) {
                continue;
            }
            if (isBlocked(service.blocklist, query.name)) {
                byte[] reply = buildBlockedResponse(query);
                // Writes lock on the service object because the same output stream is also handed
                // to worker tasks.
                synchronized (service) {
                    try {
                        output.write(reply);
                    } catch (Exception ignored) {
                    }
                }
                // The blocked counter is read and then rewritten from this one thread, and apply
                // stores it asynchronously.
                SharedPreferences prefs = service.getSharedPreferences(BLOCKER_PREFS, MODE_PRIVATE);
                int blockedCount = prefs.getInt("blocked", 0);
                prefs.edit()
                        .putInt("blocked", blockedCount + 1)
                        .putLong("lastBlocked", System.currentTimeMillis())
                        .apply();
                service.maybeNotifyBlocked();
                continue;
            }

            // Unblocked queries are not answered here: a ForwardQueryTask gets the query, the
            // shared output stream and 0, and the loop moves straight to the next read.
            service.workerPool.execute(new ForwardQueryTask(service, query, output, 0));
        }
    }

    /**
     * IPv4/UDP başlıklarını ayrıştırıp içteki DNS sorgusunu çıkarır.
     */
    private static DnsQuery parseDnsQuery(byte[] packet, int length) {
        // 28 bytes is the smallest IPv4 header (20) plus the 8-byte UDP header.
        if (length < 28) {
            return null;
        }
        // Sadece IPv4 üzerinden UDP ile gelen DNS.
        int version = (packet[0] >> 4) & 0xF;
        if (version != 4) {
            return null;
        }
        // The low nibble of byte 0 counts 32-bit words, so 0x45 gives 5 * 4 = 20 bytes, and IP
        // options push the UDP header further in.
        int headerLength = (packet[0] & 0xF) * 4;
        // Byte 9 is the IP protocol number, and 17 is UDP.
        int protocol = packet[9];
        if (protocol != 17) {
            return null;
        }
        if (length < headerLength + 8) {
            return null;
        }
        // The source port and both addresses are stored in the DnsQuery together with the payload
        // that follows the 8-byte UDP header.
        int srcPort = PacketUtils.readUnsignedShort(packet, headerLength);
        int dstPort = PacketUtils.readUnsignedShort(packet, headerLength + 2);
        if (dstPort != 53) {
            return null;
        }
        // The payload runs up to the read length; the UDP length field is not consulted.
        byte[] dns = Arrays.copyOfRange(packet, headerLength + 8, length);
        String domain = parseDnsQuestionName(dns);
        if (domain == null) {
            return null;
        }
        // Bytes 12 to 15 and 16 to 19 of the IPv4 header hold the source and destination
        // addresses.
        byte[] srcAddr = Arrays.copyOfRange(packet, 12, 16);
        byte[] dstAddr = Arrays.copyOfRange(packet, 16, 20);
        return new DnsQuery(srcAddr, dstAddr, srcPort, dstPort, dns, domain);
    }

    private static String parseDnsQuestionName(byte[] dns) {
        // 12 bytes is the fixed DNS header, so anything shorter cannot hold a question.
        if (dns.length < 12) {
            return null;
        }
        int flags = PacketUtils.readUnsignedShort(dns, 2);
        // Sadece sorgular ele alınır (cevap bitini atla).
        if ((flags & 0x8000) != 0) {
            return null;
        }
        // QDCOUNT sits at offset 4; only the first question is read even when there are several.
        int qcount = PacketUtils.readUnsignedShort(dns, 4);
        if (qcount < 1) {
            return null;
        }
        StringBuilder name = new StringBuilder();
        // Labels start right after the header as a length byte followed by that many bytes, ending
        // at a zero byte. For example, 01 'a' 02 'b' 'c' 00 yields "a.bc".
        int offset = 12;
        while (offset < dns.length) {
            int length = dns[offset] & 0xFF;
            if (length == 0) {
                return name.toString();
            }
            if ((length & 0xC0) != 0) {
                // Sıkıştırma işaretçisi desteklenmez.
                return null;
            }
            if (offset + 1 + length > dns.length) {
                return null;
            }
            if (name.length() > 0) {
                name.append('.');
            }
            for (int index = 1; index <= length; index++) {
                // Each byte becomes one char with no case folding; isBlocked lowercases later.
                name.append((char) (dns[offset + index] & 0xFF));
            }
            offset += 1 + length;
        }
        // Running out of bytes before the terminating zero means the name is truncated.
        return null;
    }

    /**
     * Sorgulanan alan adının engel listesine takılıp takılmadığını söyler.
     */
    private static boolean isBlocked(Blocklist blocklist, String queryName) {
        // Trims whitespace and trailing dots, then lowercases with Locale.ROOT, so "Example.COM."
        // becomes "example.com".
        String name = StringsKt.trim(queryName).toString();
        int end = name.length();
        while (end > 0 && name.charAt(end - 1) == '.') {
            end--;
        }
        String domain = name.substring(0, end).toLowerCase(Locale.ROOT);
        // Empty and single-label names such as "localhost" are never blocked.
        if (domain.isEmpty() || domain.indexOf('.') < 0) {
            return false;
        }
        // İzin verilen alan adları ve alt alan adları engellenmez.
        for (String allowed : Blocklist.allowedDomains) {
            if (domain.equals(allowed) || domain.endsWith("." + allowed)) {
                return false;
            }
        }
        // Alan adının kendisi ya da üst alan adlarından biri listede mi?
        String candidate = domain;
        // Walks from the full name up through each parent, so "a.b.example.com" checks
        // a.b.example.com, then b.example.com, example.com and finally com.
        while (true) {
            if (blocklist.domains.contains(candidate)) {
                return true;
            }
            int dot = candidate.indexOf('.');
            if (dot < 0) {
                break;
            }
            candidate = candidate.substring(dot + 1);
        }
        List<String> labels = StringsKt.split(domain, new char[]{'.'}, false, 0);
        // The last label is checked against the blocked top-level domains even when no parent name
        // is listed.
        if (Blocklist.blockedTlds.contains(CollectionsKt.last(labels))) {
            return true;
        }
        // Son etiket dışındaki etiketler anahtar kelimelere göre denetlenir.
        int count = Math.max(labels.size() - 1, 0);
        // Keywords match as substrings of each label except the top-level one.
        for (int index = 0; index < count; index++) {
            String label = labels.get(index);
            for (String keyword : Blocklist.keywords) {
                if (StringsKt.contains(label, keyword, false)) {
                    return true;
                }
            }
            if (!StringsKt.contains(label, "bet", false)) {
                continue;
            }
            // "bet" bir rakama ya da tireye bitişikse engellenir.
            if (Pattern.compile("bet[0-9-]|[0-9-]bet").matcher(label).find()) {
                return true;
            }
            // A label longer than three characters that ends in "bet", such as "mybet", is blocked
            // unless it also ends with one of allowedBetSuffixes. A bare "bet" label passes both
            // this test and the prefix test.
            if (label.endsWith("bet") && label.length() > 3) {
                boolean allowedSuffix = false;
                for (String suffix : Blocklist.allowedBetSuffixes) {
                    if (label.endsWith(suffix)) {
                        allowedSuffix = true;
                        break;
                    }
                }
                if (!allowedSuffix) {
                    return true;
                }
            }
            // Same rule for a leading "bet": "betxyz" is blocked unless it starts with one of
            // allowedBetPrefixes.
            if (label.startsWith("bet") && label.length() > 3) {
                boolean allowedPrefix = false;
                for (String prefix : Blocklist.allowedBetPrefixes) {
                    if (label.startsWith(prefix)) {
                        allowedPrefix = true;
                        break;
                    }
                }
                if (!allowedPrefix) {
                    return true;
                }
            }
        }
        // Reached only when no rule fired for any label.
        return false;
    }

    private static byte[] buildBlockedResponse(DnsQuery query) {
        byte[] dns = query.payload;
        // Cevap, başlık ve ilk soru bölümünden (ad + tip + sınıf) oluşur.
        Integer questionEnd = null;
        // Scans the first question's labels; the zero byte plus the 2-byte type and 2-byte class
        // give end = offset + 5. For 01 'a' 02 'b' 'c' 00 starting at 12, the zero is at 17 and
        // the reply keeps bytes 0 to 21.
        int offset = 12;
        while (offset < dns.length) {
            int labelLength = dns[offset] & 0xFF;
            if (labelLength == 0) {
                int end = offset + 5;
                if (end <= dns.length) {
                    questionEnd = end;
                }
                break;
            }
            offset += 1 + labelLength;
        }
        // If the name runs off the end or leaves no room for type and class, the query payload is
        // passed on unchanged.
        if (questionEnd != null) {
            // The copy keeps the query ID in bytes 0 and 1, which the client uses to match the
            // reply to its question.
            byte[] response = Arrays.copyOf(dns, questionEnd);
            // Cevap bitini koy, özyineleme isteğini koru; RA ve hata kodu=NXDOMAIN (3).
            response[2] = (byte) (dns[2] & 0x01 | 0x80);
            response[3] = (byte) 0x83;
            // Cevap, yetki ve ek bölüm sayıları sıfır.
            response[6] = 0; response[7] = 0;
            response[8] = 0; response[9] = 0;
            response[10] = 0; response[11] = 0;
            dns = response;
        }
        // The result is what runPacketLoop writes back to the tunnel.
        return PacketUtils.buildResponsePacket(query, dns);
    }

    private void maybeNotifyBlocked() {
        long now = System.currentTimeMillis();
        // With the three-minute window, if the first block notifies at time T, a block at T+100 s
        // is skipped and one at T+180 s or later notifies again.
        if (now - lastNotifiedAt < NOTIFICATION_THROTTLE_MS) {
            return;
        }
        // The timestamp moves before the manager check, so even a missing NotificationManager
        // starts a new window.
        lastNotifiedAt = now;
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists is allowed, so this runs before every
            // notification on Android 8 and later.
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, "Engel", NotificationManager.IMPORTANCE_DEFAULT
            ));
        }
        NotificationBuilder builder = new NotificationBuilder(this, CHANNEL_ID);
        builder.notification.icon = R.drawable.ic_stat_nobet;
        builder.contentTitle = NotificationBuilder.limitLength("Engellenen bir siteye girilmek istendi");
        builder.contentText = NotificationBuilder.limitLength("Dalga mı geldi? ATAK bir dokunuş uzakta.");
        // Tapping opens MainActivity with the ATAK action, and FLAG_AUTO_CANCEL removes the
        // notification after the tap.
        builder.contentIntent = buildLaunchIntent(true);
        builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
        Notification notification = builder.build();
        // The fixed id makes each new notification replace the previous one; a SecurityException
        // from notify is swallowed.
        try {
            manager.notify(BLOCK_NOTIFICATION_ID, notification);
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Request codes 1 and 2 keep the ATAK and plain PendingIntents apart from each other and from
     * the widget's code 0.
     */
    public PendingIntent buildLaunchIntent(boolean atakMode) {
        Intent launch = new Intent(this, MainActivity.class);
        if (atakMode) {
            launch.setAction("com.quatarex.nobet.ATAK");
        }
        // NEW_TASK is required when starting an activity from a service context, and SINGLE_TOP
        // delivers to a MainActivity already on top through onNewIntent.
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(
                this, atakMode ? 1 : 2, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Only IPv4 resolvers of the active network are kept, and the tunnel's own DNS address is
     * removed in case the tunnel is already the active network. Any failure is logged and falls
     * through to the fallback.
     */
    public List<InetAddress> findUpstreamDnsServers() {
        List<InetAddress> result = CollectionsKt.emptyList();
        try {
            ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
            if (connectivity != null) {
                Network network = connectivity.getActiveNetwork();
                if (network != null) {
                    LinkProperties properties = connectivity.getLinkProperties(network);
                    if (properties != null) {
                        List<InetAddress> ipv4 = new ArrayList<>();
                        for (InetAddress address : properties.getDnsServers()) {
                            if (address instanceof Inet4Address) {
                                ipv4.add(address);
                            }
                        }
                        List<InetAddress> filtered = new ArrayList<>();
                        for (InetAddress address : ipv4) {
                            if (!DNS_SERVER.equals(address.getHostAddress())) {
                                filtered.add(address);
                            }
                        }
                        result = filtered;
                    }
                }
            }
        } catch (Exception error) {
            Log.w(TAG, "sistem DNS okunamadı", error);
        }
        // When nothing usable was found, two fixed public resolvers given as literal addresses are
        // returned instead.
        if (result.isEmpty()) {
            try {
                return ArraysKt.asList(new InetAddress[]{
                        InetAddress.getByName("1.1.1.1"),
                        InetAddress.getByName("9.9.9.9")
                });
            } catch (UnknownHostException error) {
                throw new IllegalStateException(error);
            }
        }
        return result;
    }
}
