/*
 * Stand-in for Minecraft's InputUtil (class_3675): method_15987 asks the window which keys are
 * held; key names come from LWJGL's GLFW_KEY_* constants (read from GLFW.class with ASM, since
 * initialising GLFW would load its native library), shown as Minecraft shows them ("Left Alt",
 * "1", "F8"). code is the host's way back from a name.
 */
package net.minecraft;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;

public final class class_3675 {
    private static final Map<Integer, String> NAMES = new HashMap<>();
    private static final Map<String, Integer> CODES = new HashMap<>();
    static {
        try (InputStream in = class_3675.class.getClassLoader().getResourceAsStream("org/lwjgl/glfw/GLFW.class")) {
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
                    if (name.startsWith("GLFW_KEY_") && value instanceof Integer code && code >= 0 && !name.equals("GLFW_KEY_LAST")) {
                        NAMES.putIfAbsent(code, name.substring(9)); CODES.put(name.substring(9), code);
                    }
                    return null;
                }
            }, ClassReader.SKIP_CODE);
        } catch (Exception e) { throw new ExceptionInInitializerError(e); }
    }

    public static boolean method_15987(class_1041 window, int key) { return window.held.contains(key); }

    /** Host side: the GLFW key code for a name such as LEFT_ALT, 1 or GLFW_KEY_F8, or -1. */
    public static int code(String name) {
        String key = name.toUpperCase(Locale.ROOT).replaceFirst("^GLFW_KEY_", "");
        return CODES.getOrDefault(key, -1);
    }
    /** Host side: the GLFW name of a key code (LEFT_ALT), or the number. */
    public static String name(int code) { return NAMES.getOrDefault(code, String.valueOf(code)); }

    public enum class_307 {
        field_1668;
        public class_306 method_1447(int code) { return new class_306(code); }
    }

    public record class_306(int code) {
        public class_2561 method_27445() {
            StringBuilder out = new StringBuilder();
            for (String word : name(code).split("_")) {
                if (out.length() > 0) out.append(' ');
                out.append(word.charAt(0)).append(word.substring(1).toLowerCase(Locale.ROOT));
            }
            return class_2561.method_43470(out.toString());
        }
    }
}
