/* Stand-in for Minecraft's OrderedText (class_5481): a line of text visited code point by code point. */
package net.minecraft;

@FunctionalInterface
public interface class_5481 {
    boolean accept(class_5224 visitor);
}
