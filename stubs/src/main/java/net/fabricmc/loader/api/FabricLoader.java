/*
 * Stand-in for Fabric Loader's FabricLoader: only the config directory, which the host sets (a
 * folder under the git-ignored run/) before any mod class loads; there is none until it does.
 */
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private Path configDir;

    public static FabricLoader getInstance() { return INSTANCE; }
    public Path getConfigDir() {
        if (configDir == null) throw new IllegalStateException("The host has set no config directory");
        return configDir;
    }
    public void setConfigDir(Path dir) { configDir = dir; }
}
