/*
 * Text for chat, items and the action bar: %key% placeholders are filled from a map, and & colour
 * and format codes (and &#rrggbb) become the § codes the client shows.
 */
package net.beltaza.eggs.lib.text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

public final class Text {

    private static final Pattern TOKEN = Pattern.compile("%([A-Za-z0-9_.-]+)%");
    private static final String CODES = "0123456789abcdefklmnorx";
    private static final String HEX = "0123456789abcdef";

    private Text() {
    }

    /** Fills each %key% that the map knows; other tokens stay as they are. */
    public static String apply(String text, Map<String, String> values) {
        Matcher matcher = TOKEN.matcher(text);
        StringBuilder out = new StringBuilder(text.length());
        while (matcher.find()) {
            String value = values.get(matcher.group(1));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    public static List<String> apply(List<String> lines, Map<String, String> values) {
        List<String> out = new ArrayList<>(lines.size());
        for (String line : lines) {
            out.add(apply(line, values));
        }
        return out;
    }

    /** &a, &l, ... become §a, §l, ...; &#rrggbb becomes §x§r§r§g§g§b§b. */
    public static String chat(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '&' && i + 7 < text.length() && text.charAt(i + 1) == '#' && hex(text.substring(i + 2, i + 8))) {
                out.append("§x");
                for (char digit : text.substring(i + 2, i + 8).toLowerCase(Locale.ROOT).toCharArray()) {
                    out.append('§').append(digit);
                }
                i += 7;
            } else if (c == '&' && i + 1 < text.length() && CODES.indexOf(Character.toLowerCase(text.charAt(i + 1))) >= 0) {
                out.append('§').append(Character.toLowerCase(text.charAt(i + 1)));
                i++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static boolean hex(String digits) {
        for (char digit : digits.toCharArray()) {
            if (HEX.indexOf(Character.toLowerCase(digit)) < 0) {
                return false;
            }
        }
        return true;
    }

    /** Like chat, for item names and lore: starts with a reset, so the client does not italicise it. */
    public static String item(String text) {
        return "§r" + chat(text);
    }

    public static List<String> lore(List<String> lines) {
        List<String> out = new ArrayList<>(lines.size());
        for (String line : lines) {
            out.add(item(line));
        }
        return out;
    }

    public static void actionBar(Player player, String text) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(chat(text)));
    }
}
