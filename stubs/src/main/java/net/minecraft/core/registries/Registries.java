// Stand-in for Minecraft 1.20.1 (the host; not the real class): registry keys.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public class Registries {
    public static final ResourceKey<Registry<DamageType>> f_268580_ =
            new ResourceKey<>(ResourceLocation.fromNamespaceAndPath("minecraft", "damage_type"));
}
