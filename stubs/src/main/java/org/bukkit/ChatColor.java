// Stand-in (stubs/) for the Bukkit API, not Bukkit itself: only what the plug-in and the console host call.
package org.bukkit;

public final class ChatColor {

  private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";

  private ChatColor() {}

  /** The alternate character followed by a colour or format code becomes § and that code. */
  public static String translateAlternateColorCodes(char altColorChar, String text) {
    char[] b = text.toCharArray();
    for (int i = 0; i < b.length - 1; i++) {
      if (b[i] == altColorChar && CODES.indexOf(b[i + 1]) > -1) {
        b[i] = '§';
        b[i + 1] = Character.toLowerCase(b[i + 1]);
      }
    }
    return new String(b);
  }
}
