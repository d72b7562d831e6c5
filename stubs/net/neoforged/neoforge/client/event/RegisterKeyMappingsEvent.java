// Stand-in of the host (NeoForge 21.1): posted on the mod bus so mods add their key mappings.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> registered = new ArrayList<>();

    public RegisterKeyMappingsEvent() {
    }

    /** Adds the mapping to the game's list of mod key mappings (the options screen's list). */
    public void register(KeyMapping mapping) {
        registered.add(Objects.requireNonNull(mapping, "mapping"));
    }

    /** Stand-in helper: the mappings registered through this event. */
    public List<KeyMapping> getRegistered() {
        return Collections.unmodifiableList(registered);
    }
}
