/*
 * Stand-in for Fabric Loader's FabricLoader: only the config directory, which the host sets (a
 * folder under the git-ignored run/) before any mod class loads.
 */
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private Path configDir = Path.of("run", "config");

    public static FabricLoader getInstance() { return INSTANCE; }
    public Path getConfigDir() { return configDir; }
    public void setConfigDir(Path dir) { configDir = dir; }
}
