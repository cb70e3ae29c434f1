// Stand-in for Minecraft 1.20.1 (the host; not the real class): a projectile with an owner.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.ProjectileImpactEvent;

public class Projectile extends Entity {
    private Entity owner;

    public Projectile(EntityType type, Level level, Entity owner) {
        super(type, level);
        this.owner = owner;
    }

    public Entity m_19749_() {
        return owner;
    }

    /** Hitting an entity posts the impact; true when a listener cancelled it. */
    public boolean hitEntity(Entity target) {
        return MinecraftForge.EVENT_BUS.post(new ProjectileImpactEvent(this, new EntityHitResult(target)));
    }
}
