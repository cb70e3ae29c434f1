// Stand-in for Minecraft 1.20.1 (the host; not the real class): one hit's type, direct entity and attacker.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final DamageType type;
    private final Entity direct;
    private final Entity attacker;

    public DamageSource(DamageType type, Entity direct, Entity attacker) {
        this.type = type;
        this.direct = direct;
        this.attacker = attacker;
    }

    public Entity m_7640_() {
        return direct;
    }

    public Entity m_7639_() {
        return attacker;
    }

    public DamageType m_269415_() {
        return type;
    }
}
