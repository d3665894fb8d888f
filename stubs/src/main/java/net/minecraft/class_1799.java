/* Stand-in for Minecraft's ItemStack (class_1799): its components and a glint flag (the item is not kept). */
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1799 {
    private final Map<class_9334<?>, Object> components = new HashMap<>();
    public boolean glint;

    public class_1799(class_1792 item) {}

    @SuppressWarnings("unchecked")
    public <T> T method_57379(class_9334<T> type, T value) { return (T) components.put(type, value); }
    @SuppressWarnings("unchecked")
    public <T> T method_58694(class_9334<T> type) { return (T) components.get(type); }
    public boolean method_7958() { return glint; }
}
