// Stand-in for the game's class (Minecraft 1.21.1): an NBT list whose elements share one tag type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type = TAG_END;

    public ListTag() {}

    @Override public byte getId() { return TAG_LIST; }

    public int getElementType() { return type; }

    @Override public Tag get(int i) { return list.get(i); }

    @Override public int size() { return list.size(); }

    /** Refuses an element of another type than the ones already in the list. */
    @Override public void add(int i, Tag t) {
        check(t, list.isEmpty());
        list.add(i, t);
    }

    @Override public Tag set(int i, Tag t) {
        // A one-element list takes a tag of any type here; the game refuses a type other than the
        // list's.
        check(t, list.size() == 1);
        return list.set(i, t);
    }

    @Override public Tag remove(int i) {
        Tag t = list.remove(i);
        if (list.isEmpty()) type = TAG_END;
        return t;
    }

    private void check(Tag t, boolean anyType) {
        if (t.getId() == TAG_END) throw new UnsupportedOperationException("Can't add an end tag to a list");
        if (!anyType && t.getId() != type) {
            throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + type);
        }
        type = t.getId();
    }

    public CompoundTag getCompound(int i) { return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag(); }

    public ListTag getList(int i) { return i >= 0 && i < size() && get(i) instanceof ListTag l ? l : new ListTag(); }

    /**
     * Converts any number tag; the game returns 0 unless the element is an IntTag.
     */
    public int getInt(int i) { return i >= 0 && i < size() && get(i) instanceof NumericTag n ? n.getAsInt() : 0; }

    /**
     * Likewise any number tag; the game reads only a DoubleTag.
     */
    public double getDouble(int i) { return i >= 0 && i < size() && get(i) instanceof NumericTag n ? n.getAsDouble() : 0; }

    public String getString(int i) { return i >= 0 && i < size() ? (get(i) instanceof StringTag s ? s.getAsString() : get(i).toString()) : ""; }

    @Override public ListTag copy() {
        ListTag l = new ListTag();
        for (Tag t : list) l.add(t.copy());
        return l;
    }

    @Override public void write(DataOutput out) throws IOException {
        out.writeByte(type);
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (Tag t : list) {
            if (sb.length() > 1) sb.append(',');
            sb.append(t);
        }
        return sb.append(']').toString();
    }
}
