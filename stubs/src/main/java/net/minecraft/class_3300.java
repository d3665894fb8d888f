/* Stand-in for Minecraft's ResourceManager (class_3300): assets/<namespace>/<path> on the classpath. */
package net.minecraft;

import java.net.URL;
import java.util.Optional;

public class class_3300 {
    private final ClassLoader loader;

    public class_3300(ClassLoader loader) { this.loader = loader; }

    public Optional<class_3298> method_14486(class_2960 id) {
        URL url = loader.getResource("assets/" + id.method_12836() + "/" + id.method_12832());
        return Optional.ofNullable(url).map(class_3298::new);
    }
}
