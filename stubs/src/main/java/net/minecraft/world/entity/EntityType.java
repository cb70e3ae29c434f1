// Stand-in for Minecraft 1.20.1 (the host; not the real class): a kind of entity; its id lives in
// ForgeRegistries.ENTITY_TYPES.
package net.minecraft.world.entity;

public class EntityType {
}
