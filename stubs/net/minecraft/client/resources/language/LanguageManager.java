// Stand-in of the host (Minecraft 1.21.1): the chosen language; the stand-in only has en_us.
package net.minecraft.client.resources.language;

public class LanguageManager {
    private final String selected;

    public LanguageManager(String selected) {
        this.selected = selected;
    }

    /** The language code, e.g. "en_us". */
    public String getSelected() {
        return selected;
    }
}
