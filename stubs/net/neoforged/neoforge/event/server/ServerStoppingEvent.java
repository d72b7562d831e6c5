// Stand-in of the host (NeoForge 21.1): a server lifecycle event.
package net.neoforged.neoforge.event.server;

import net.neoforged.bus.api.Event;

public class ServerStoppingEvent extends Event {
}
