package dev.gallano.companions.client;

import dev.gallano.companions.ModdedTogetherCompanions;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

/**
 * The mod's client start: constructed by the loader only on the client, next to
 * {@link ModdedTogetherCompanions}, it hooks up the journal's keys, toasts and world effects.
 */
@Mod(value = ModdedTogetherCompanions.MOD_ID, dist = Dist.CLIENT)
public final class CompanionClientMod {

    public CompanionClientMod(IEventBus modBus) {
        CompanionClient.init(modBus);
    }
}
