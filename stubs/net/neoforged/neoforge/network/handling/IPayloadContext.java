// Stand-in of the host (NeoForge 21.1): what a payload handler knows about its delivery.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The sending player on the server, the local player on the client. */
    Player player();

    /** Runs the work on the main thread. */
    CompletableFuture<Void> enqueueWork(Runnable work);
}
