/* Stand-in for Bukkit's org.bukkit.persistence.PersistentDataType: the value types ForgeHUD stores. */
package org.bukkit.persistence;

import java.util.List;

/**
 * Only the complex type exists here; Bukkit's also converts to a primitive.
 */
public interface PersistentDataType<P, C> {
    Class<C> getComplexType();

    PersistentDataType<Byte, Byte> BYTE = () -> Byte.class;
    PersistentDataType<Integer, Integer> INTEGER = () -> Integer.class;
    PersistentDataType<Double, Double> DOUBLE = () -> Double.class;
    PersistentDataType<String, String> STRING = () -> String.class;
    PersistentDataType<byte[], byte[]> BYTE_ARRAY = () -> byte[].class;
    ListTypes LIST = new ListTypes();

    final class ListTypes {
        @SuppressWarnings({"unchecked", "rawtypes"})
        public PersistentDataType<List<Double>, List<Double>> doubles() { return () -> (Class) List.class; }
    }
}
