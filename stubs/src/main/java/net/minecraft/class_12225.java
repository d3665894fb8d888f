/* Stand-in for the consumer type ButtonWidget.method_75793 takes (class_12225); nothing calls it here. */
package net.minecraft;

public interface class_12225 {}
