// Stand-in of the host (NeoForge 21.1): posted on the mod bus so mods add their key mappings.
package net.neoforged.neoforge.client.event;

import java.util.Objects;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    /** A mapping joins the game's list when it is made (see KeyMapping); here it only must not be null. */
    public void register(KeyMapping mapping) {
        Objects.requireNonNull(mapping, "mapping");
    }
}
