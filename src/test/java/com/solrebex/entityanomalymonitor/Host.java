/*
 * Builds a running server for each test and gives tests short ways to place entities, make damage
 * sources, run commands as the player, advance ticks and count the player's chat lines. The mod is
 * loaded once, when the class is first used; each Host then starts its own server and joins its
 * player. withConfig and reloadConfig change config values and post the reload event that makes
 * the mod read them again.
 */
package com.solrebex.entityanomalymonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The stand-in host, joined to the mod as the example joins it: the mod is built once from its
 * {@code @Mod} class; each Host is a started server whose player stands at the origin holding the
 * Anomaly Probe.
 */
final class Host {
    /**
     * Entity types are kept per id across all hosts, so each id is registered once and entities
     * with the same id share one type.
     */
    private static final Map<String, EntityType> TYPES = new HashMap<>();

    static {
        // Loading in the static initializer runs once per test run, before any Host exists; a
        // reflection failure makes the class fail to initialise, so every test using it fails.
        try {
            ModLoader.load(EntityAnomalyMonitorMod.class);
        } catch (ReflectiveOperationException failure) {
            throw new ExceptionInInitializerError(failure);
        }
    }

    final MinecraftServer server;
    final ServerLevel level;
    final ServerPlayer player;

    Host() {
        this(0L);
    }

    Host(long savedGameTime) {
        server = new MinecraftServer(savedGameTime);
        level = server.overworld();
        server.start();
        player = join(0.0D);
    }

    ServerPlayer join(double x) {
        ServerPlayer joined = new ServerPlayer(level);
        joined.setPos(x, 0.0D, 0.0D);
        joined.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(EntityAnomalyMonitorMod.ANOMALY_PROBE.get()));
        server.m_6846_().placeNewPlayer(joined);
        return joined;
    }

    static EntityType type(String id) {
        return TYPES.computeIfAbsent(id, key -> ForgeRegistries.ENTITY_TYPES.register(key, new EntityType()));
    }

    <T extends Entity> T place(T entity, double x) {
        // Every placed entity goes to z=2 at the given x, so tests lay entities out along one line
        // near the player.
        entity.setPos(x, 0.0D, 2.0D);
        level.addFreshEntity(entity);
        return entity;
    }

    LivingEntity living(String id, double x) {
        return place(new LivingEntity(type(id), level), x);
    }

    Monster monster(String id, double x) {
        return place(new Monster(type(id), level), x);
    }

    /** A mob that a broken mod keeps alive whatever its health. */
    LivingEntity undying(String id, float health, double x) {
        // m_6084_ answers true until m_213877_ does, so the health set below, even 0 or NaN, never
        // changes that answer.
        LivingEntity entity = place(new LivingEntity(type(id), level) {
            @Override
            public boolean m_6084_() {
                return !m_213877_();
            }
        }, x);
        entity.setHealth(health);
        return entity;
    }

    Projectile projectile(String id, Entity owner) {
        // Projectiles always go to x=1; the owner is passed through as given and may be null.
        return place(new Projectile(type(id), level, owner), 1.0D);
    }

    DamageSource damage(String typeId, Entity direct, Entity attacker) {
        // The damage type's name is the id with its colon turned into a dot, while the type is
        // registered under the full id through the level's registry lookup.
        DamageType type = new DamageType(typeId.replace(':', '.'));
        return new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_).register(typeId, type), direct, attacker);
    }

    int run(String command) {
        return server.getCommands().execute(command, player.createCommandSourceStack());
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
        }
    }

    /** How many chat lines told to the player hold the text. */
    long told(String text) {
        return player.chat.stream().filter(line -> line.contains(text)).count();
    }

    /** Runs the body with the config value set as an edited config file sets it, then puts it back. */
    static <T> void withConfig(ForgeConfigSpec.ConfigValue<T> value, T setting, Runnable body) {
        T before = value.get();
        value.set(setting);
        // Checking that the value was taken fails the test at once when a validator refuses the
        // setting, instead of running the body with the old value.
        assertEquals(setting, value.get(), "config value not taken");
        reloadConfig();
        try {
            body.run();
        } finally {
            // The old value is put back and reloaded even when the body throws.
            value.set(before);
            reloadConfig();
        }
    }

    static void reloadConfig() {
        // The first config registered through the loading context is taken as the mod's own;
        // ConfigTest shows that posting Reloading for it is what makes the mod drop its cached
        // values.
        FMLJavaModLoadingContext.get().getModEventBus()
                .post(new ModConfigEvent.Reloading(ModLoadingContext.get().getConfigs().get(0)));
    }
}
