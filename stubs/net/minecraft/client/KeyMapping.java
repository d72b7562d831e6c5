// Stand-in of the host (Minecraft 1.21.1): a named, rebindable key that counts its presses, only what the mod and the host call.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class KeyMapping {
    /** Every mapping by name, as the game keeps them (a mapping joins when it is made). */
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final String category;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.key = type.getOrCreate(keyCode);
        synchronized (ALL) {
            ALL.put(name, this);
        }
    }

    /** Stand-in lookup by name (e.g. "key.modded_together_companions.open_manager"); null when unknown. */
    public static KeyMapping get(String name) {
        synchronized (ALL) {
            return ALL.get(name);
        }
    }

    /** A press of the key: every mapping bound to it counts one click. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : boundTo(key)) {
            mapping.clickCount++;
        }
    }

    /** The key went down or up. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : boundTo(key)) {
            mapping.setDown(down);
        }
    }

    /** Lets go of every mapping and drops pending clicks (a screen opened). */
    public static void releaseAll() {
        for (KeyMapping mapping : all()) {
            mapping.release();
        }
    }

    private static KeyMapping[] all() {
        synchronized (ALL) {
            return ALL.values().toArray(new KeyMapping[0]);
        }
    }

    private static List<KeyMapping> boundTo(InputConstants.Key key) {
        List<KeyMapping> bound = new ArrayList<>();
        if (key.equals(InputConstants.UNKNOWN)) {
            return bound;
        }
        for (KeyMapping mapping : all()) {
            if (mapping.key.equals(key)) {
                bound.add(mapping);
            }
        }
        return bound;
    }

    /** One queued press, consumed; false when none is left. */
    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    private void release() {
        clickCount = 0;
        setDown(false);
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }
}
