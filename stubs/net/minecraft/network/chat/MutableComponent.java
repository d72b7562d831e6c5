// Stand-in of the host (Minecraft 1.21.1): the component class Component.literal/translatable return.
package net.minecraft.network.chat;

/**
 * Equality and hash use only the contents, whereas the game's component also compares style and
 * siblings, which this stub lacks.
 */
public class MutableComponent implements Component {
    private final ComponentContents contents;

    public MutableComponent(ComponentContents contents) {
        this.contents = contents;
    }

    @Override
    public ComponentContents getContents() {
        return contents;
    }

    @Override
    public String getString() {
        return contents.getString();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof MutableComponent other && contents.equals(other.contents));
    }

    @Override
    public int hashCode() {
        return contents.hashCode();
    }

    @Override
    public String toString() {
        return contents.toString();
    }
}
