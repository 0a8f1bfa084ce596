// Stand-in for the Paper server API (stubs/): only what InviteRewards calls.
package org.bukkit.util;

import java.util.Collection;
import java.util.Locale;

public final class StringUtil {

    private StringUtil() {
    }

    /** Adds to {@code collection} every option that starts with {@code token}, ignoring case. */
    public static <T extends Collection<? super String>> T copyPartialMatches(String token,
            Iterable<String> options, T collection) {
        // Bukkit's rejects null arguments with IllegalArgumentException; here they are not
        // checked.
        String prefix = token.toLowerCase(Locale.ROOT);
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                collection.add(option);
            }
        }
        return collection;
    }
}
