/*
 * Chat helpers: c turns '&' color codes into Bukkit color codes and maps null to an empty string.
 */
package de.branotor.progressioneconomy.util;

import java.text.NumberFormat;
import java.util.Locale;

import org.bukkit.ChatColor;

public final class Text {

    private static final NumberFormat NF = NumberFormat.getInstance(Locale.GERMANY);

    private Text() {}

    public static String c(String in) {
        if (in == null) return "";
        return ChatColor.translateAlternateColorCodes('&', in);
    }

    /**
     * Uses German grouping, e.g. 1234567 becomes "1.234.567".
     */
    public static String formatAmount(long amount) {
        return NF.format(amount);
    }
}
