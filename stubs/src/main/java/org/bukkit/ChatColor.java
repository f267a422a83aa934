package org.bukkit;

import java.util.regex.Pattern;

/**
 * Stand-in for the Bukkit API's legacy colour codes: '§' followed by one code character.
 */
public final class ChatColor {
    private static final Pattern CODE = Pattern.compile("(?i)§[0-9A-FK-ORX]");

    private ChatColor() {
    }

    /**
     * Turns altColorChar followed by a code character into '§' and that character; "&x&F&F..." gives the hex form.
     */
    public static String translateAlternateColorCodes(char altColorChar, String text) {
        char[] chars = text.toCharArray();
        for (int index = 0; index < chars.length - 1; index++) {
            if (chars[index] == altColorChar && "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx".indexOf(chars[index + 1]) >= 0) {
                chars[index] = '§';
                chars[index + 1] = Character.toLowerCase(chars[index + 1]);
            }
        }
        return new String(chars);
    }

    public static String stripColor(String input) {
        return input == null ? null : CODE.matcher(input).replaceAll("");
    }
}
