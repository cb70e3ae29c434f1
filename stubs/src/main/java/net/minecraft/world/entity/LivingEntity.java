// Stand-in for Minecraft 1.20.1 (the host; not the real class): health, hurting and dying, with the
// Forge events in the order the game posts them.
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public class LivingEntity extends Entity {
    private float health = 20.0F;

    public LivingEntity(EntityType type, Level level) {
        super(type, level);
    }

    public float m_21223_() {
        return health;
    }

    public void setHealth(float health) {
        this.health = health;
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && health > 0.0F;
    }

    /** False when a listener cancelled the hit; the health is then left as it was. */
    public boolean hurt(DamageSource source, float amount) {
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))
                || MinecraftForge.EVENT_BUS.post(new LivingHurtEvent(this, source, amount))
                || MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(this, source, amount))) {
            return false;
        }
        health -= amount;
        if (health <= 0.0F) {
            die(source);
        }
        return true;
    }

    public void die(DamageSource source) {
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source));
    }
}
