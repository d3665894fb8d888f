/*
 * Stand-in for Minecraft's MinecraftClient (class_310): the one client of this class loader. It
 * holds the open screen, the player, the options, the text renderer, the window, the resource
 * manager and the network handler while connected. execute queues work for the client thread,
 * which runs it at the start of the next tick (runTasks).
 */
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Queue;

public class class_310 {
    private static class_310 instance;
    public class_437 field_1755;
    public class_746 field_1724;
    public final class_315 field_1690 = new class_315();
    public final class_327 field_1772 = new class_327();
    private final class_1041 window;
    private final class_3300 resources;
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private class_634 handler;

    public class_310(class_1041 window, class_3300 resources) { this.window = window; this.resources = resources; instance = this; }

    public static class_310 method_1551() { return instance; }
    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) screen.init(this, window.width, window.height);
    }
    public class_634 method_1562() { return handler; }
    public boolean method_1569() { return true; }
    public class_1041 method_22683() { return window; }
    public class_3300 method_1478() { return resources; }
    public void execute(Runnable task) { tasks.add(task); }

    /** Host side: runs the queued work, including work queued while it runs. */
    public void runTasks() { for (Runnable task; (task = tasks.poll()) != null; ) task.run(); }
    /** Host side: the connection is made and the player spawned. */
    public void join(class_634 handler, class_746 player) { this.handler = handler; field_1724 = player; }
    /** Host side: the connection is gone; no player, no screen. */
    public void leave() { handler = null; field_1724 = null; field_1755 = null; }
}
