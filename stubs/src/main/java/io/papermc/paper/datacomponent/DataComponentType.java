/* Stand-in for Paper's io.papermc.paper.datacomponent.DataComponentType: a named item component. */
package io.papermc.paper.datacomponent;

public record DataComponentType(String name) {
}
