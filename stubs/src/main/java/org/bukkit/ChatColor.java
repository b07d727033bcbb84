// Stand-in of the Bukkit API, not the real one: chat colours, with only the colour the plug-in names.
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
    RED('c');

    /** Starts a colour or format code in chat text. */
    public static final char COLOR_CHAR = '\u00A7';

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return String.valueOf(COLOR_CHAR) + code;
    }

    /**
     * Turns the alternate character into COLOR_CHAR where a colour (0-9, a-f), format (k-o) or
     * reset (r) code follows it; any other use of the character stays as it is.
     */
    public static String translateAlternateColorCodes(char altColorChar, String text) {
        return Pattern.compile(Pattern.quote(String.valueOf(altColorChar)) + "([0-9a-fk-orA-FK-OR])").matcher(text)
                .replaceAll(match -> COLOR_CHAR + match.group(1).toLowerCase());
    }
}
