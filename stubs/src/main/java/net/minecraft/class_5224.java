/*
 * Stand-in for Minecraft's CharacterVisitor (class_5224). The stand-in text has no styles, so the
 * style argument is always null.
 */
package net.minecraft;

@FunctionalInterface
public interface class_5224 {
    boolean accept(int index, Object style, int codePoint);
}
