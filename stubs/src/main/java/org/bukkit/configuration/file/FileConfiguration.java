/* Stand-in for Bukkit's org.bukkit.configuration.file.FileConfiguration: a section that can be
 * loaded and saved, with defaults that copyDefaults writes out on save. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {
    private final Options options = new Options();
    public final class Options {
        boolean copyDefaults;
        public Options copyDefaults(boolean value) { copyDefaults = value; return this; }
    }
    public Options options() { return options; }
    public void setDefaults(FileConfiguration defaults) { this.defaults = defaults; }
    public abstract String saveToString();
    public abstract void loadFromString(String text);
    public void load(File file) throws IOException { loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8)); }
    public void save(File file) throws IOException {
        // Defaults are copied only here, on save(File); Bukkit's saveToString already includes
        // them whenever copyDefaults is on.
        if (options.copyDefaults && defaults != null) for (String k : defaults.getKeys(true)) if (get(k, null) == null && !(defaults.get(k) instanceof MemorySection)) set(k, defaults.get(k));
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
