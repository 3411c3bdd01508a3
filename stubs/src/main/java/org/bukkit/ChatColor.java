// Stand-in for Bukkit's ChatColor: the '&' colour codes and their stripping.
package org.bukkit;

/**
 * Unlike Bukkit's ChatColor enum, this stub has no colour constants, only two static methods.
 */
public final class ChatColor {
    private static final char COLOR_CHAR = '\u00A7';
    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";

    private ChatColor() {
    }

    public static String translateAlternateColorCodes(char altColorChar, String text) {
        char[] chars = text.toCharArray();
        for (int index = 0; index + 1 < chars.length; index++) {
            if (chars[index] == altColorChar && CODES.indexOf(chars[index + 1]) >= 0) {
                chars[index] = COLOR_CHAR;
                chars[index + 1] = Character.toLowerCase(chars[index + 1]);
            }
        }
        return new String(chars);
    }

    public static String stripColor(String text) {
        return text == null ? null : text.replaceAll("(?i)" + COLOR_CHAR + "[0-9A-FK-ORX]", "");
    }
}
