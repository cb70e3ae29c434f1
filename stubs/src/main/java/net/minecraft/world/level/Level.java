// Stand-in for Minecraft 1.20.1 (the host; not the real class): a level's entities, game time and
// registries.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

public class Level {
    private final List<Entity> entities = new ArrayList<>();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private long gameTime;

    protected Level(long gameTime) {
        this.gameTime = gameTime;
    }

    /** The level keeps the entity unless a listener cancelled its join. */
    public boolean addFreshEntity(Entity entity) {
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) {
            return false;
        }
        entities.add(entity);
        return true;
    }

    public void tick() {
        gameTime++;
        for (Entity entity : entities) {
            entity.f_19797_++;
        }
    }

    public boolean m_5776_() {
        return false;
    }

    public long m_46467_() {
        return gameTime;
    }

    public RegistryAccess m_9598_() {
        return registryAccess;
    }

    public List<? extends Player> m_6907_() {
        return m_45976_(Player.class, null);
    }

    public List<Entity> m_6249_(Entity except, AABB area, Predicate<? super Entity> predicate) {
        return m_6443_(Entity.class, area, entity -> entity != except && predicate.test(entity));
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB area) {
        return m_6443_(type, area, entity -> true);
    }

    /** The entities of the class that are not removed, meet the area (any, when it is null) and pass. */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB area, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && !entity.m_213877_()
                    && (area == null || area.intersects(entity.m_20191_())) && predicate.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }
}
