/*
 * Pairs the domain set read by BlocklistLoader with fixed public lists of allowed domains, blocked
 * top-level domains, keywords, and words where "bet" appears without meaning betting, such as
 * alphabet, better or betasite.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Engellenen alan adları (varlık dosyasından) ve isBlocked'ın sabit kuralları.
 */
public final class Blocklist {
    public static final List<String> allowedDomains = Arrays.asList("gamblingtherapy.org", "yesilay.org.tr");
    public static final List<String> blockedTlds = Arrays.asList("bet", "casino", "poker", "bingo", "lotto");
    public static final List<String> keywords = Arrays.asList("bahis", "casino", "kumar", "iddaa", "poker", "rulet",
            "gambling");
    public static final List<String> allowedBetSuffixes = Arrays.asList("alphabet", "sorbet", "tibet");
    public static final List<String> allowedBetPrefixes = Arrays.asList("beta", "better", "between", "bethesda");

    /**
     * Kept as given, without a copy; parseBlocklist fills it with trimmed, lower-case names.
     */
    public final Set<String> domains;

    public Blocklist(Set<String> domains) {
        this.domains = domains;
    }
}
