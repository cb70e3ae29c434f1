// Stand-in for Minecraft 1.20.1 (the host; not the real class): string entries of an item's tag.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

public class CompoundTag {
    private final Map<String, String> strings = new HashMap<>();

    /** "" for a missing key. */
    public String m_128461_(String key) {
        return strings.getOrDefault(key, "");
    }

    public void m_128359_(String key, String value) {
        strings.put(key, value);
    }
}
