// Stand-in for the game's class (Minecraft 1.21.1): reads SNBT text such as {id:"minecraft:bow",count:1}.
package net.minecraft.nbt;

import java.util.regex.Pattern;

/** Compounds, lists, quoted and bare strings, numbers with b/s/L/f/d suffixes, true/false; no typed arrays. */
public class TagParser {
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+\\.?|[0-9]*\\.[0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");

    private final String s;
    private int pos;

    private TagParser(String s) { this.s = s; }

    /**
     * Errors are IllegalArgumentException here; the game throws CommandSyntaxException.
     */
    public static CompoundTag parseTag(String text) {
        TagParser p = new TagParser(text);
        Tag t = p.readValue();
        p.skipWs();
        if (p.pos != text.length()) throw p.error("Unexpected trailing data");
        if (!(t instanceof CompoundTag c)) throw p.error("Expected a compound tag");
        return c;
    }

    private IllegalArgumentException error(String msg) {
        return new IllegalArgumentException(msg + " at position " + pos + ": " + s.substring(0, Math.min(pos, s.length())) + "<--[HERE]");
    }

    private void skipWs() { while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++; }

    private char peek() {
        skipWs();
        if (pos >= s.length()) throw error("Unexpected end of input");
        return s.charAt(pos);
    }

    private void expect(char c) {
        if (peek() != c) throw error("Expected '" + c + "'");
        pos++;
    }

    private Tag readValue() {
        char c = peek();
        if (c == '{') return readCompound();
        if (c == '[') return readList();
        if (c == '"' || c == '\'') return StringTag.valueOf(readQuoted());
        return typed(readBare());
    }

    private CompoundTag readCompound() {
        expect('{');
        CompoundTag tag = new CompoundTag();
        if (peek() == '}') { pos++; return tag; }
        while (true) {
            char c = peek();
            String key = (c == '"' || c == '\'') ? readQuoted() : readBare();
            if (key.isEmpty()) throw error("Expected key");
            expect(':');
            tag.put(key, readValue());
            // A trailing comma such as {a:1,} fails here, as the next key is empty; the game
            // accepts it.
            if (peek() == ',') { pos++; continue; }
            expect('}');
            return tag;
        }
    }

    private ListTag readList() {
        expect('[');
        if (pos + 1 < s.length() && s.charAt(pos + 1) == ';') throw error("Typed arrays are not supported");
        ListTag list = new ListTag();
        if (peek() == ']') { pos++; return list; }
        while (true) {
            try {
                list.add(readValue());
            } catch (UnsupportedOperationException e) {
                throw error("Mixed types in list");
            }
            // A trailing comma such as [1,] fails here with "Expected value"; the game accepts it.
            if (peek() == ',') { pos++; continue; }
            expect(']');
            return list;
        }
    }

    private String readQuoted() {
        char q = s.charAt(pos++);
        StringBuilder sb = new StringBuilder();
        while (pos < s.length()) {
            char c = s.charAt(pos++);
            // Any escaped char is kept here; the game allows only a quote or a backslash after
            // one.
            if (c == '\\' && pos < s.length()) sb.append(s.charAt(pos++));
            else if (c == q) return sb.toString();
            else sb.append(c);
        }
        throw error("Unclosed quoted string");
    }

    private String readBare() {
        skipWs();
        // isLetterOrDigit lets non-ASCII letters and digits in; the game allows ASCII only.
        int start = pos;
        while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || "._+-".indexOf(s.charAt(pos)) >= 0)) pos++;
        return s.substring(start, pos);
    }

    private Tag typed(String v) {
        if (v.isEmpty()) throw error("Expected value");
        try {
            char last = Character.toLowerCase(v.charAt(v.length() - 1));
            String body = v.substring(0, v.length() - 1);
            if (INT.matcher(body).matches()) {
                if (last == 'b') return ByteTag.valueOf(Byte.parseByte(body));
                if (last == 's') return ShortTag.valueOf(Short.parseShort(body));
                if (last == 'l') return LongTag.valueOf(Long.parseLong(body));
            }
            if (DOUBLE.matcher(body).matches()) {
                if (last == 'f') return FloatTag.valueOf(Float.parseFloat(body));
                if (last == 'd') return DoubleTag.valueOf(Double.parseDouble(body));
            }
            if (INT.matcher(v).matches()) return IntTag.valueOf(Integer.parseInt(v));
            // With the optional dot, "1e5" becomes a double here; the game needs a dot without a
            // suffix and keeps it as text.
            if (DOUBLE.matcher(v).matches()) return DoubleTag.valueOf(Double.parseDouble(v));
        } catch (NumberFormatException ignored) {
            // out of range: kept as text, as the game does
        }
        if (v.equalsIgnoreCase("true")) return ByteTag.valueOf((byte) 1);
        if (v.equalsIgnoreCase("false")) return ByteTag.valueOf((byte) 0);
        return StringTag.valueOf(v);
    }
}
