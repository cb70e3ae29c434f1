// Stand-in for Minecraft 1.20.1 (the host; not the real class): a kind of damage, by its message id.
package net.minecraft.world.damagesource;

public record DamageType(String f_268677_) {
}
