// Stand-in of the host (NeoForge 21.1): the game's folders, under the host's game directory.
package net.neoforged.fml.loading;

import java.nio.file.Path;

import host.Host;

public enum FMLPaths {
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return Host.gameDir().resolve(relative);
    }
}
