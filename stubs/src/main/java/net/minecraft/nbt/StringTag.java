// Stand-in for the game's class (Minecraft 1.21.1): an NBT string.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class StringTag implements Tag {
    private final String data;

    private StringTag(String data) { this.data = data; }

    public static StringTag valueOf(String data) { return new StringTag(java.util.Objects.requireNonNull(data)); }

    @Override public String getAsString() { return data; }

    @Override public byte getId() { return TAG_STRING; }

    @Override public Tag copy() { return this; }

    @Override public void write(DataOutput out) throws IOException { out.writeUTF(data); }

    @Override public boolean equals(Object o) { return o instanceof StringTag s && s.data.equals(data); }

    @Override public int hashCode() { return data.hashCode(); }

    @Override public String toString() { return quoteAndEscape(data); }

    /**
     * Always double quotes; the game switches to single quotes when the text's first quote is a
     * double one.
     */
    public static String quoteAndEscape(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
