// Stand-in for Forge 47 (the host; not the real class): one of Forge's registries.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<T> extends Registry<T> {
    public ResourceLocation getKey(T value) {
        return m_7981_(value);
    }
}
