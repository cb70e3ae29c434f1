/*
 * Exercises the mod's damage watching with a fresh Host per test: entities are placed, hurt, hit
 * by projectiles or left to tick, and the outcome is read from the chat lines told to the host's
 * player, from what hurt returns and from health values. Host.withConfig changes one config value,
 * reloads the mod's config and restores both afterwards, so each test starts from the defaults.
 * The tests cover which blows are reported, how special chain rules fuse, cool down, disable
 * fusing or log, when the repeat-hit fuse needs recent server lag, how the repeat-hit window is
 * measured, and what happens to dangerous entities as they join.
 */
package com.solrebex.entityanomalymonitor;

import static com.solrebex.entityanomalymonitor.Host.withConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrebex.entityanomalymonitor.config.EntityAnomalyMonitorConfig;
import com.solrebex.entityanomalymonitor.monitor.AnomalyMonitorService;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;

class CombatChainTest {
    /** As many blows as the default repeat-hit threshold. */
    private static void hitToThreshold(LivingEntity victim, DamageSource source) {
        // The threshold is read on every pass, so it follows whatever withConfig has set; with the
        // default, the asserts below of 12 health from a start of 20 mean four blows of 2 all
        // landed, while 14 means the last one was cancelled by a fuse.
        for (int i = 0; i < EntityAnomalyMonitorConfig.REPEAT_HIT_THRESHOLD.get(); i++) {
            victim.hurt(source, 2.0F);
        }
    }

    /** The repeat-hit lines told to a fresh host's player after the blows, first to last. */
    private static String repeatHitReport(String victimId, String directId, String attackerId, String damageId, int blows) {
        // A fresh host per call keeps chat lines from earlier calls out of the returned report.
        Host host = new Host();
        LivingEntity victim = host.living(victimId, 2.0D);
        // A null id gives a null entity, so the damage source then has no direct entity or no
        // attacker.
        Entity direct = directId == null ? null : host.living(directId, 3.0D);
        Entity attacker = attackerId == null ? null : host.living(attackerId, 4.0D);
        DamageSource source = host.damage(damageId, direct, attacker);
        for (int i = 0; i < blows; i++) {
            // Blows of 1 keep a victim starting at 20 health alive through the longest run used
            // here, ten blows.
            victim.hurt(source, 1.0F);
        }
        // Only repeat-hit lines are kept, so callers can check the count and window on the chain
        // line and whether a fuse line followed it.
        return String.join("\n", host.player.chat.stream().filter(line -> line.contains("repeat-hit-")).toList());
    }

    @Test
    void watchedChainsAreReportedInEveryPhase() {
        Host host = new Host();
        Entity bear = host.living("alexsmobs:grizzly_bear", 9.0D);
        // The first four blows each bring in the watch a different way: a watched victim
        // namespace, a watched entity as both direct entity and attacker, a watched damage-type
        // namespace, and a NaN amount on an otherwise plain blow.
        host.living("cataclysm:ignis", 2.0D).hurt(host.damage("minecraft:generic", null, null), 2.0F);
        host.living("minecraft:cow", 3.0D).hurt(host.damage("minecraft:generic", bear, bear), 2.0F);
        host.living("minecraft:pig", 4.0D).hurt(host.damage("goety:soul_bolt", null, null), 2.0F);
        host.living("minecraft:sheep", 5.0D).hurt(host.damage("minecraft:generic", null, null), Float.NaN);
        LivingEntity plain = host.living("minecraft:villager", 6.0D);
        plain.hurt(host.damage("minecraft:generic", null, null), 2.0F);

        // Each watched blow is told once per phase, so four blows give four lines of each phase
        // and three lines naming each victim.
        for (String victim : List.of("cataclysm:ignis", "minecraft:cow", "minecraft:pig", "minecraft:sheep")) {
            assertEquals(3, host.told("victim=" + victim), victim);
        }
        assertEquals(4, host.told("attack-phase -> attack-phase"));
        assertEquals(4, host.told("damage-chain -> damage-chain"));
        assertEquals(4, host.told("damage-phase -> damage-phase"));
        // A plain blow is neither told nor changed: the villager loses the full 2 of its 20
        // health.
        assertEquals(0, host.told("victim=minecraft:villager"));
        assertEquals(18.0F, plain.m_21223_());
    }

    @Test
    void specialChainRulesFuseCoolDownDisableTheFuseOrLog() {
        List<String> rules = List.of(
                "victim=cataclysm:ignis,action=fuse",
                "victim=cataclysm:ender_golem,action=disable-fuse",
                "victim=cataclysm:netherite_monstrosity,action=log",
                "victimState=immortal_like,action=cooldown,cooldownTicks=3");
        // With the lag requirement off a repeat-hit fuse could fire at once, so the golem case
        // below shows that the disable-fuse rule alone keeps it from firing.
        withConfig(EntityAnomalyMonitorConfig.FUSE_REQUIRES_RECENT_LAG, false, () -> withConfig(EntityAnomalyMonitorConfig.SPECIAL_CHAIN_RULES, rules, () -> {
            Host host = new Host();
            Projectile flame = host.projectile("cataclysm:flame_jet", null);
            LivingEntity fused = host.living("cataclysm:ignis", 2.0D);
            // A fused blow is refused, leaves health at 20 and removes the flame jet that carried
            // it.
            assertFalse(fused.hurt(host.damage("minecraft:generic", flame, null), 2.0F));
            assertEquals(20.0F, fused.m_21223_());
            assertTrue(flame.m_213877_());

            // The undying berserker at 0 health matches immortal_like, so its first blow is
            // refused and starts a three-tick cooldown.
            LivingEntity cooled = host.undying("cataclysm:ignited_berserker", 0.0F, 3.0D);
            DamageSource slash = host.damage("minecraft:generic", null, null);
            assertFalse(cooled.hurt(slash, 2.0F));
            cooled.setHealth(20.0F);
            // Even with health restored to 20 the victim stays refused while the cooldown lasts:
            // blows on ticks 1, 2 and 3 fail, and the blow on tick 4 lands.
            for (int tick = 1; tick <= 3; tick++) {
                host.tick(1);
                assertFalse(cooled.hurt(slash, 2.0F));
            }
            host.tick(1);
            assertTrue(cooled.hurt(slash, 2.0F));

            LivingEntity golem = host.living("cataclysm:ender_golem", 4.0D);
            hitToThreshold(golem, host.damage("minecraft:generic", null, null));
            // All four threshold blows of 2 land, 20 down to 12, and no fuse line is told.
            assertEquals(12.0F, golem.m_21223_());
            assertEquals(0, host.told("repeat-hit-fuse"));

            LivingEntity logged = host.living("cataclysm:netherite_monstrosity", 5.0D);
            // The log rule lets the blow through and only adds its one line.
            assertTrue(logged.hurt(host.damage("minecraft:generic", null, null), 2.0F));
            assertEquals(1, host.told("special-chain-log -> rule=log"));
        }));
    }

    @Test
    void repeatHitFuseFiresOnlyAfterRecentLag() {
        Host host = new Host(5_000_000L);
        Projectile first = host.projectile("cataclysm:flame_jet", null);
        LivingEntity calm = host.living("cataclysm:ignis", 2.0D);
        // Without recent lag the threshold is reached and reported, but every blow lands, 20 down
        // to 12.
        hitToThreshold(calm, host.damage("minecraft:generic", first, null));
        assertEquals(12.0F, calm.m_21223_());
        assertEquals(1, host.told("repeat-hit-chain ->"));
        assertEquals(0, host.told("repeat-hit-fuse"));

        // Sleeping past FUSE_RECENT_LAG_MILLIS at the start of one server tick makes that tick
        // count as lag; the listener is removed after that single tick so later ticks run at
        // normal speed.
        Consumer<TickEvent.ServerTickEvent> slowTick = event -> {
            if (event.phase == TickEvent.Phase.START) {
                sleep(EntityAnomalyMonitorConfig.FUSE_RECENT_LAG_MILLIS.get() + 20);
            }
        };
        MinecraftForge.EVENT_BUS.addListener(slowTick);
        host.tick(1);
        MinecraftForge.EVENT_BUS.unregister(slowTick);
        Projectile second = host.projectile("cataclysm:flame_jet", null);
        LivingEntity lagged = host.living("cataclysm:ignis", 3.0D);
        // Right after the slow tick the fourth blow is fused: only three land, 20 down to 14, a
        // fuse line is told and the carrying projectile is removed.
        hitToThreshold(lagged, host.damage("minecraft:generic", second, null));
        assertEquals(14.0F, lagged.m_21223_());
        assertEquals(1, host.told("repeat-hit-fuse"));
        assertTrue(second.m_213877_());

        // Once FUSE_LAG_MEMORY_TICKS plus one tick have passed the lag is no longer recent, so all
        // four blows land again.
        host.tick(EntityAnomalyMonitorConfig.FUSE_LAG_MEMORY_TICKS.get() + 1);
        LivingEntity later = host.living("cataclysm:ignis", 4.0D);
        hitToThreshold(later, host.damage("minecraft:generic", host.projectile("cataclysm:flame_jet", null), null));
        assertEquals(12.0F, later.m_21223_());
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interrupted) {
            // Restoring the interrupt flag keeps the interrupt visible to the caller; the slow
            // tick then just runs shorter.
            Thread.currentThread().interrupt();
        }
    }

    @Test
    void watchedProjectileImpactsAreReportedAndFused() {
        Host host = new Host();
        LivingEntity cow = host.living("minecraft:cow", 2.0D);
        Projectile jet = host.projectile("cataclysm:flame_jet", null);
        jet.hitEntity(cow);
        // Only the watched projectile's impact is told; the arrow hitting the same cow adds no
        // line.
        host.projectile("minecraft:arrow", null).hitEntity(cow);
        assertEquals(1, host.told("projectile-impact -> projectile-impact type=cataclysm:flame_jet victim=minecraft:cow"));
        assertEquals(1, host.told("projectile-impact ->"));
        // Reporting an impact does not remove the projectile.
        assertFalse(jet.m_213877_());

        // A special rule naming the projectile as the direct entity fuses the impact itself, so
        // the rune is removed as it hits.
        withConfig(EntityAnomalyMonitorConfig.SPECIAL_CHAIN_RULES, List.of("direct=cataclysm:void_rune,action=fuse"), () -> {
            Projectile rune = host.projectile("cataclysm:void_rune", null);
            rune.hitEntity(cow);
            assertTrue(rune.m_213877_());
        });
    }

    @Test
    void dangerousEntitiesAreRescuedOnJoinByMode() {
        Host host = new Host();
        // Under the default discard_on_load mode a known dangerous entity is removed as it joins
        // and is no longer listed among the level's living entities.
        LivingEntity servant = host.living("goetyawaken:endersent_servant", 5.0D);
        assertTrue(servant.m_213877_());
        assertTrue(host.level.m_45976_(LivingEntity.class, null).stream().noneMatch(entity -> entity == servant));
        assertEquals(1, host.told("dangerous-entity-rescue -> dangerous-entity-rescue type=goetyawaken:endersent_servant mode=discard_on_load"));

        // warn and log modes keep the entity in the level; a second one joining shows how each
        // mode repeats its line.
        for (String mode : List.of("warn", "log")) {
            withConfig(EntityAnomalyMonitorConfig.DANGEROUS_ENTITY_RESCUE_MODE, mode, () -> {
                Host other = new Host();
                LivingEntity kept = other.living("goetyawaken:endersent_servant", 5.0D);
                assertTrue(other.level.m_45976_(LivingEntity.class, null).contains(kept));
                other.living("goetyawaken:endersent_servant", 6.0D);
                // A warning is told each time; a log-mode line keeps the report cooldown.
                assertEquals(mode.equals("warn") ? 2 : 1, other.told("mode=" + mode));
            });
        }

        // With rescue turned off the entity stays and the player is told nothing at all.
        withConfig(EntityAnomalyMonitorConfig.ENABLE_DANGEROUS_ENTITY_RESCUE, false, () -> {
            Host other = new Host();
            assertFalse(other.living("goetyawaken:endersent_servant", 5.0D).m_213877_());
            assertTrue(other.player.chat.isEmpty());
        });
    }

    @Test
    void deathWithNaNHealthIsReported() {
        Host host = new Host();
        LivingEntity broken = host.living("minecraft:cow", 2.0D);
        // NaN health at death is told once; the pig's later ordinary overkill death adds no second
        // line.
        broken.setHealth(Float.NaN);
        broken.die(host.damage("minecraft:generic", null, null));
        assertEquals(1, host.told("nan-health-death -> Death event fired with NaN health."));

        host.living("minecraft:pig", 3.0D).hurt(host.damage("minecraft:generic", null, null), 30.0F);
        assertEquals(1, host.told("nan-health-death"));
    }

    @Test
    void repeatHitWindowRunsFromThePreviousHit() {
        // With the threshold at 3 and W the configured window, both victims are hit at tick 0,
        // steady again at W, and gapped at W+1, W+2 and W+3. Gapped's gap of W+1 falls outside the
        // window, so its chain restarts and reaches 3 only at W+3. Steady's gap of exactly W stays
        // inside, and its third hit at 2W still counts, though 2W after its first, because the
        // window runs from the previous hit.
        withConfig(EntityAnomalyMonitorConfig.REPEAT_HIT_THRESHOLD, 3, () -> {
            Host host = new Host();
            LivingEntity steady = host.living("cataclysm:ignis", 2.0D);
            LivingEntity gapped = host.living("cataclysm:ender_golem", 3.0D);
            DamageSource steadySource = host.damage("minecraft:generic", null, null);
            DamageSource gappedSource = host.damage("minecraft:generic", null, null);
            int window = EntityAnomalyMonitorConfig.REPEAT_HIT_WINDOW_TICKS.get();
            steady.hurt(steadySource, 1.0F);
            gapped.hurt(gappedSource, 1.0F);
            host.tick(window);
            steady.hurt(steadySource, 1.0F);
            host.tick(1);
            gapped.hurt(gappedSource, 1.0F);
            host.tick(1);
            gapped.hurt(gappedSource, 1.0F);
            // At this point steady has two hits and gapped's restarted chain has two, so nothing
            // is told yet.
            assertEquals(0, host.told("repeat-hit-chain ->"));
            host.tick(1);
            gapped.hurt(gappedSource, 1.0F);
            assertEquals(1, host.told("repeat-hit-chain -> repeat-hit-chain phase=attack count=3 window=12t type=minecraft:generic victim=cataclysm:ender_golem"));
            // W-3 more ticks bring the time to 2W, exactly W after steady's previous hit.
            host.tick(window - 3);
            steady.hurt(steadySource, 1.0F);
            assertEquals(1, host.told("repeat-hit-chain -> repeat-hit-chain phase=attack count=3 window=12t type=minecraft:generic victim=cataclysm:ignis"));
        });
    }

    @Test
    void policyTakesRelaxedThenCustomRulesAndKeepsDisabledFusesOff() {
        withConfig(EntityAnomalyMonitorConfig.FUSE_REQUIRES_RECENT_LAG, false, () -> {
            // The chain line carries the window chosen by policy: 20 ticks for a slashblade_addon
            // victim, and 24 ticks for a slashblade victim struck by a goety damage type.
            assertTrue(repeatHitReport("slashblade_addon:dummy", null, null, "minecraft:generic", 7).contains("count=7 window=20t"));
            assertTrue(repeatHitReport("slashblade:dummy", null, null, "goety:soul_bolt", 8).contains("count=8 window=24t"));
            // A goety attacker takes the goety rule of window 10, threshold 4 and fuse on, so four
            // blows give both a chain line and a fuse line.
            String goetyAttacker = repeatHitReport("slashblade:dummy", null, "goety:caster", "minecraft:generic", 4);
            assertTrue(goetyAttacker.contains("count=4 window=10t") && goetyAttacker.contains("repeat-hit-fuse"));
            // With a murasame direct entity and a goety attacker, the murasame rule wins: the
            // first chain line comes at count 10 with a 24-tick window, and no fuse follows.
            String murasameDirect = repeatHitReport("minecraft:cow", "murasame:slash", "goety:caster", "minecraft:generic", 10);
            assertTrue(murasameDirect.startsWith("[EntityAnomalyMonitor] repeat-hit-chain -> repeat-hit-chain phase=attack count=10 window=24t"));
            assertFalse(murasameDirect.contains("repeat-hit-fuse"));
            // A namespace in DISABLED_FUSE_NAMESPACES still has its chain told, one line, but
            // never fused, even with the lag requirement off.
            withConfig(EntityAnomalyMonitorConfig.DISABLED_FUSE_NAMESPACES, List.of("cataclysm"), () -> assertEquals(
                    1, repeatHitReport("cataclysm:ignis", null, null, "minecraft:generic", 4).lines().count()));
        });
    }

    @Test
    void immortalLikeVictims() {
        // With a fuse rule for immortal_like victims, a refused blow shows the victim matched:
        // undying mobs at 0 or NaN health and the dummmmmmy:target_dummy id at full health are
        // refused, while a plain elephant is hurt.
        withConfig(EntityAnomalyMonitorConfig.SPECIAL_CHAIN_RULES, List.of("victimState=immortal_like,action=fuse"), () -> {
            Host host = new Host();
            DamageSource fire = host.damage("cataclysm:flame", null, null);
            assertFalse(host.undying("minecraft:cow", 0.0F, 2.0D).hurt(fire, 2.0F));
            assertFalse(host.undying("minecraft:pig", Float.NaN, 3.0D).hurt(fire, 2.0F));
            assertFalse(host.living("dummmmmmy:target_dummy", 4.0D).hurt(fire, 2.0F));
            assertTrue(host.living("alexsmobs:elephant", 5.0D).hurt(fire, 2.0F));

            LivingEntity tenTicks = host.living("alexsmobs:elephant", 6.0D);
            LivingEntity elevenTicks = host.living("alexsmobs:elephant", 7.0D);
            LivingEntity ordinary = host.living("alexsmobs:elephant", 8.0D);
            AnomalyMonitorService.manualScan(host.player);
            AnomalyMonitorService.manualScan(host.player);
            for (LivingEntity victim : List.of(tenTicks, elevenTicks, ordinary)) {
                assertTrue(victim.hurt(fire, 2.0F));
            }
            // These two shrug the blow off; the ordinary one keeps its loss.
            tenTicks.setHealth(20.0F);
            elevenTicks.setHealth(20.0F);
            // A blow 10 ticks after one that was shrugged off is refused, while one 11 ticks after
            // is not; ordinary, which kept its loss, is hurt as usual.
            host.tick(10);
            assertFalse(tenTicks.hurt(fire, 2.0F));
            assertTrue(ordinary.hurt(fire, 2.0F));
            host.tick(1);
            assertTrue(elevenTicks.hurt(fire, 2.0F));
        });
    }

    @Test
    void firstMatchingRuleWinsAndDirectRulesNeedADirectEntity() {
        List<String> rules = List.of("direct=cataclysm:flame_jet,action=fuse", "direct=,action=fuse",
                "direct_namespace=,action=log", "action=fuse");
        withConfig(EntityAnomalyMonitorConfig.SPECIAL_CHAIN_RULES, rules, () -> {
            Host host = new Host();
            LivingEntity ignis = host.living("cataclysm:ignis", 2.0D);
            // The blow with no direct entity is logged by the third rule and lands, so the
            // catch-all fuse after it never acts: the first matching rule decides.
            assertTrue(ignis.hurt(host.damage("minecraft:generic", null, null), 2.0F));
            assertEquals(1, host.told("special-chain-log -> rule=log direct=-"));
            // A flame jet as the direct entity matches the first rule, which fuses the blow and
            // refuses it.
            assertFalse(ignis.hurt(host.damage("minecraft:generic", host.projectile("cataclysm:flame_jet", null), null), 2.0F));
            assertEquals(1, host.told("special-chain-fuse -> rule=fuse direct=cataclysm:flame_jet"));
        });
    }
}
