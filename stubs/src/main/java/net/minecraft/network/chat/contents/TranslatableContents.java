// Stand-in for the game's class (Minecraft 1.21.1): a translation key with arguments, resolved through the mod's en_us.json.
package net.minecraft.network.chat.contents;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;

/**
 * Has no equals or hashCode, so two contents with the same key and args are unequal here, unlike
 * the game's, which compares key, fallback and args.
 */
public class TranslatableContents implements ComponentContents {
    private static final String LANG_FILE = "assets/peldalin/lang/en_us.json";
    private static volatile Map<String, String> lang;

    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() { return key; }

    public String getFallback() { return fallback; }

    public Object[] getArgs() { return args; }

    /** The translated text with %s / %1$s / %% filled in; a key missing from the lang file shows itself. */
    @Override public String text() {
        String format = language().get(key);
        if (format == null) format = fallback != null ? fallback : vanillaName(key);
        StringBuilder sb = new StringBuilder();
        int next = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c != '%' || i + 1 >= format.length()) { sb.append(c); continue; }
            char d = format.charAt(i + 1);
            if (d == '%') { sb.append('%'); i++; continue; }
            int j = i + 1, index = -1;
            while (j < format.length() && Character.isDigit(format.charAt(j))) j++;
            if (j > i + 1 && j + 1 < format.length() && format.charAt(j) == '$' && format.charAt(j + 1) == 's') {
                index = Integer.parseInt(format.substring(i + 1, j)) - 1;
                i = j + 1;
            } else if (d == 's') {
                index = next++;
                i++;
            } else {
                // An unsupported conversion such as %d is kept as text here; the game then shows
                // the whole format untranslated, with no argument filled in.
                sb.append(c);
                continue;
            }
            // An index out of range, as with %0$s or too few args, adds nothing here; the game
            // shows the whole format untranslated instead.
            if (index >= 0 && index < args.length) {
                Object a = args[index];
                sb.append(a instanceof FormattedText t ? t.getString() : String.valueOf(a));
            }
        }
        return sb.toString();
    }

    /** The game's own language files are not here: "item.minecraft.golden_apple" reads "Golden Apple". */
    private static String vanillaName(String key) {
        if (!key.startsWith("item.minecraft.") && !key.startsWith("block.minecraft.")) return key;
        StringBuilder b = new StringBuilder();
        for (String w : key.substring(key.lastIndexOf('.') + 1).split("_"))
            b.append(b.isEmpty() ? "" : " ").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        return b.toString();
    }

    private static Map<String, String> language() {
        Map<String, String> m = lang;
        if (m == null) {
            m = new HashMap<>();
            try (InputStream in = TranslatableContents.class.getClassLoader().getResourceAsStream(LANG_FILE)) {
                if (in != null) readJsonObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), m);
            } catch (IOException | RuntimeException e) {
                System.err.println("[lang] cannot read " + LANG_FILE + ": " + e);
            }
            lang = m;
        }
        return m;
    }

    /** Reads a flat JSON object of string values (the shape of a lang file). */
    private static void readJsonObject(String json, Map<String, String> out) {
        int[] pos = {json.indexOf('{') + 1};
        while (true) {
            int q = json.indexOf('"', pos[0]);
            int end = json.indexOf('}', pos[0]);
            if (q < 0 || (end >= 0 && end < q)) return;
            pos[0] = q;
            String k = readJsonString(json, pos);
            pos[0] = json.indexOf(':', pos[0]) + 1;
            pos[0] = json.indexOf('"', pos[0]);
            out.put(k, readJsonString(json, pos));
        }
    }

    private static String readJsonString(String json, int[] pos) {
        StringBuilder sb = new StringBuilder();
        int i = pos[0] + 1;
        for (char c; (c = json.charAt(i)) != '"'; i++) {
            if (c != '\\') { sb.append(c); continue; }
            char e = json.charAt(++i);
            switch (e) {
                case 'n' -> sb.append('\n');
                case 't' -> sb.append('\t');
                case 'r' -> sb.append('\r');
                case 'b' -> sb.append('\b');
                case 'f' -> sb.append('\f');
                case 'u' -> { sb.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16)); i += 4; }
                default -> sb.append(e);
            }
        }
        pos[0] = i + 1;
        return sb.toString();
    }

    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
