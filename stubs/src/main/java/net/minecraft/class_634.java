/*
 * Stand-in for Minecraft's ClientPlayNetworkHandler (class_634): the connection to the server.
 * out carries plugin messages (channel "ns:path", bytes) to the server, channels tells which
 * channels the server registered, commands carries chat commands (without the slash), and list is
 * the tab list by UUID.
 */
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class class_634 {
    public final BiConsumer<String, byte[]> out;
    public final Predicate<String> channels;
    private final Consumer<String> commands;
    public final Map<UUID, class_640> list = new HashMap<>();

    public class_634(BiConsumer<String, byte[]> out, Predicate<String> channels, Consumer<String> commands) {
        this.out = out; this.channels = channels; this.commands = commands;
    }
    public class_640 method_2871(UUID id) { return list.get(id); }
    public void method_45730(String command) { commands.accept(command); }
}
