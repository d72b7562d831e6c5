// Stand-in of the host (Minecraft 1.21.1): a list tag whose elements all have one tag type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Only size, get and add are implemented here, so set and remove fall through to AbstractList and
 * throw UnsupportedOperationException, whereas the game's list supports both.
 */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    private byte type;

    public ListTag() {
        this(new ArrayList<>(), TAG_END);
    }

    ListTag(List<Tag> list, byte type) {
        this.list = list;
        this.type = type;
    }

    /** The tag type of the elements (TAG_END while the list is empty and untyped). */
    public byte getElementType() {
        return type;
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public void add(int index, Tag tag) {
        // Any type is accepted while the list is empty, even when the list was read empty with
        // another element type, which the game rejects; a null tag throws
        // UnsupportedOperationException here, not NullPointerException.
        if (!acceptsType(tag, list.isEmpty())) {
            throw mismatch(tag);
        }
        type = tag.getId();
        list.add(index, tag);
    }

    private boolean acceptsType(Tag tag, boolean alone) {
        if (tag == null || tag.getId() == TAG_END) {
            return false;
        }
        return alone || type == TAG_END || type == tag.getId();
    }

    private UnsupportedOperationException mismatch(Tag tag) {
        return new UnsupportedOperationException("Trying to add tag of type "
                + (tag == null ? "null" : tag.getId()) + " to list of " + type);
    }

    /** The compound at the index, or a new empty one when out of range or not a compound. */
    public CompoundTag getCompound(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag compound) {
            return compound;
        }
        return new CompoundTag();
    }

    /** The string at the index; another tag gives its SNBT text, out of range gives "". */
    public String getString(int index) {
        if (index < 0 || index >= list.size()) {
            return "";
        }
        Tag tag = list.get(index);
        return tag.getId() == TAG_STRING ? tag.getAsString() : tag.toString();
    }

    public float getFloat(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof FloatTag tag) {
            return tag.getAsFloat();
        }
        return 0.0F;
    }

    public double getDouble(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof DoubleTag tag) {
            return tag.getAsDouble();
        }
        return 0.0;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(list.isEmpty() ? TAG_END : type);
        output.writeInt(list.size());
        for (Tag tag : list) {
            tag.write(output);
        }
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public ListTag copy() {
        List<Tag> copied = new ArrayList<>(list.size());
        for (Tag tag : list) {
            copied.add(tag.copy());
        }
        return new ListTag(copied, type);
    }

    @Override
    public String getAsString() {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            out.append(i == 0 ? "" : ",").append(list.get(i));
        }
        return out.append(']').toString();
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
