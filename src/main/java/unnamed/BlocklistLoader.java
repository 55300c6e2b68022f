/*
 * Reads a UTF-8 stream line by line into a Blocklist, keeping each line trimmed and lower-cased in
 * a set, so duplicates collapse.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class BlocklistLoader {
    /**
     * One domain a line; blank lines and lines starting with '#' are skipped.
     */
    public static Blocklist parseBlocklist(InputStream input) throws IOException {
        Set<String> domains = new HashSet<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            // Locale.ROOT keeps the folding independent of the device language; under a Turkish
            // locale "CASINO" would become "casıno" with a dotless i and never match.
            String domain = line.trim().toLowerCase(Locale.ROOT);
            // Closing the stream is left to the caller.
            if (!domain.isEmpty() && !domain.startsWith("#")) {
                domains.add(domain);
            }
        }
        return new Blocklist(domains);
    }
}
