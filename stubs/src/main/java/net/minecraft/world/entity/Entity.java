// Stand-in for Minecraft 1.20.1 (the host; not the real class): type, UUID, level, position, age,
// discarding.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

public class Entity {
    private static final double HALF_WIDTH = 0.3D;
    private static final double HEIGHT = 1.8D;
    private final EntityType type;
    private final Level level;
    private final UUID uuid = UUID.randomUUID();
    private Vec3 position = new Vec3(0.0D, 0.0D, 0.0D);
    private boolean removed;
    /** Ticks lived; the level moves it on. */
    public int f_19797_;

    public Entity(EntityType type, Level level) {
        this.type = type;
        this.level = level;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public EntityType m_6095_() {
        return type;
    }

    public Level m_9236_() {
        return level;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public Vec3 m_20182_() {
        return position;
    }

    public double m_20185_() {
        return position.f_82479_;
    }

    public double m_20186_() {
        return position.f_82480_;
    }

    public double m_20189_() {
        return position.f_82481_;
    }

    public double m_20280_(Entity other) {
        return position.m_82557_(other.position);
    }

    /**
     * Every entity gets the same box, 0.6 wide and 1.8 high, from its position. In the game, the
     * box size follows the entity's type.
     */
    public AABB m_20191_() {
        return new AABB(m_20185_() - HALF_WIDTH, m_20186_(), m_20189_() - HALF_WIDTH,
                m_20185_() + HALF_WIDTH, m_20186_() + HEIGHT, m_20189_() + HALF_WIDTH);
    }

    /** Discards the entity; the first time, it leaves its level. */
    public void m_146870_() {
        if (!removed) {
            removed = true;
            MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(this, level));
        }
    }

    public boolean m_213877_() {
        return removed;
    }

    public boolean m_6084_() {
        return !removed;
    }
}
