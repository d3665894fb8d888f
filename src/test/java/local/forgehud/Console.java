package local.forgehud;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import stubs.server.StandInServer;

/** Starts the stand-in server as the README's start command does, in a fresh run folder, and feeds it console lines. */
final class Console {
    final StandInServer server;
    final File dir;

    Console(String name, String... args) {
        dir = new File("target/test-run/" + name);
        try {
            if (dir.exists()) try (Stream<Path> s = Files.walk(dir.toPath())) { s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); }
            server = new StandInServer(dir);
            for (String yml : StandInServer.order(args)) server.load(yml);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** Runs the lines in order and returns everything they printed. */
    String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(server.run(line));
        return out.toString();
    }

    File data(String file) { return new File(dir, "plugins/ForgeHUD/" + file); }
}
