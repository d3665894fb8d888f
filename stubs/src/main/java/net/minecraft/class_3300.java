/*
 * Stand-in for Minecraft's ResourceManager (class_3300): assets/<namespace>/<path> from a folder
 * resource pack (the host's pack directory, when given, holding assets/...) over the classpath.
 */
package net.minecraft;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

public class class_3300 {
    private final ClassLoader loader;
    private final Path pack;

    public class_3300(ClassLoader loader, Path pack) { this.loader = loader; this.pack = pack; }

    public Optional<class_3298> method_14486(class_2960 id) {
        String path = "assets/" + id.method_12836() + "/" + id.method_12832();
        if (pack != null && Files.isRegularFile(pack.resolve(path))) {
            try { return Optional.of(new class_3298(pack.resolve(path).toUri().toURL())); } catch (MalformedURLException e) { throw new IllegalStateException(e); }
        }
        URL url = loader.getResource(path);
        return Optional.ofNullable(url).map(class_3298::new);
    }
}
