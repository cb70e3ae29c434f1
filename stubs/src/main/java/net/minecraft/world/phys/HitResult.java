// Stand-in for Minecraft 1.20.1 (the host; not the real class): what a projectile hit.
package net.minecraft.world.phys;

public abstract class HitResult {
}
