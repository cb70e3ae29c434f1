// Stand-in for Minecraft 1.20.1 (the host; not the real class): ids of registered values.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final Map<T, ResourceLocation> keys = new IdentityHashMap<>();

    /** The host's registration, by "namespace:path". */
    public <V extends T> V register(String id, V value) {
        ResourceLocation key = ResourceLocation.m_135820_(id);
        if (key == null) {
            throw new IllegalArgumentException("Invalid id: " + id);
        }
        keys.put(value, key);
        return value;
    }

    /** Null for a value that was never registered. */
    public ResourceLocation m_7981_(T value) {
        return keys.get(value);
    }
}
