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

    private InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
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

    /** Drops every mapping's pending clicks (a screen opened). */
    public static void releaseAll() {
        for (KeyMapping mapping : all()) {
            mapping.clickCount = 0;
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

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }
}
