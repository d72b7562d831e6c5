// Stand-in of the host (NeoForge 21.1): the client's connection events, only logging out.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /** The client leaves the server; the level and player are dropped right after. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
