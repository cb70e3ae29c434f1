// Stand-in for Minecraft 1.20.1 (the host; not the real class): a hostile mob.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Monster extends LivingEntity {
    public Monster(EntityType type, Level level) {
        super(type, level);
    }
}
