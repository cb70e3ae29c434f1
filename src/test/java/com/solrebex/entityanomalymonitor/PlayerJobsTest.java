/*
 * Tests what a player can do with the mod: the scananomalies command and its cleanup form, using
 * the Anomaly Probe in the air or on a target in each of its modes, and the automatic scan run
 * every SCAN_INTERVAL_TICKS. Findings are read from chat and action bar lines, command results and
 * the counts returned by AnomalyMonitorService.manualScan. Several tests build up an entity's
 * still count through repeated manual scans: the first scan records where it stands, and each
 * later scan that finds it in place adds one.
 */
package com.solrebex.entityanomalymonitor;

import static com.solrebex.entityanomalymonitor.Host.withConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrebex.entityanomalymonitor.config.EntityAnomalyMonitorConfig;
import com.solrebex.entityanomalymonitor.monitor.AnomalyMonitorService;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class PlayerJobsTest {
    private static final InteractionHand HAND = InteractionHand.MAIN_HAND;

    /**
     * The item in the main hand, which is the probe every Host player is given.
     */
    private static Item probe(Host host) {
        return host.player.m_21120_(HAND).getItem();
    }

    @Test
    void scanCommandReportsZeroHealthMobsAndClusters() {
        Host host = new Host();
        // A zero-health mob kept alive and ten watched monsters side by side give two findings in
        // chat, while the command itself answers 1.
        host.undying("goety:lich", 0.0F, -3.0D);
        for (int i = 0; i < 10; i++) {
            host.monster("cataclysm:deepling", 4.0D + i);
        }

        assertEquals(1, host.run("scananomalies"));
        assertEquals(1, host.told("zero-health-alive -> goety:lich"));
        assertEquals(1, host.told("mob-cluster-alert -> Nearby watched hostiles=10 (cataclysm=10)"));
        // A command source with no player answers 0.
        assertEquals(0, host.server.getCommands().execute("scananomalies", new CommandSourceStack(null, 4)));
    }

    @Test
    void cleanupCommandRemovesWatchedCandidatesOnly() {
        Host host = new Host();
        // Only the two watched entities, with NaN or negative health, are removed; the unwatched
        // NaN zombie and the player stay.
        LivingEntity nan = host.living("goety:wraith", 2.0D);
        nan.setHealth(Float.NaN);
        LivingEntity negative = host.living("cataclysm:ignis", 3.0D);
        negative.setHealth(-4.0F);
        LivingEntity unwatched = host.living("minecraft:zombie", 4.0D);
        unwatched.setHealth(Float.NaN);

        assertEquals(2, host.run("scananomalies cleanup"));
        assertTrue(nan.m_213877_() && negative.m_213877_());
        assertFalse(unwatched.m_213877_() || host.player.m_213877_());
        assertEquals(1, host.told("Experimental anomaly cleanup removed 2 entities."));

        // With cleanup disabled the command answers 0, removes nothing and tells the player why.
        withConfig(EntityAnomalyMonitorConfig.ENABLE_EXPERIMENTAL_CLEANUP, false, () -> {
            LivingEntity broken = host.living("goety:wraith", 5.0D);
            broken.setHealth(Float.NaN);
            assertEquals(0, host.run("scananomalies cleanup"));
            assertFalse(broken.m_213877_());
            assertEquals(1, host.told("Experimental cleanup is disabled in config."));
        });
    }

    @Test
    void usingTheProbeScansAndTellsTheCount() {
        Host host = new Host();
        // Both undying mobs, one at 0 and one at NaN health, are counted, and the count is the
        // last chat line.
        host.undying("goety:lich", 0.0F, 3.0D);
        host.undying("cataclysm:ignis", Float.NaN, 4.0D);

        probe(host).m_7203_(host.level, host.player, HAND);

        assertEquals("Anomaly scan complete. 2 suspicious entries recorded.", host.player.chat.get(host.player.chat.size() - 1));
    }

    @Test
    void sneakingWithTheProbeCyclesItsModes() {
        Host host = new Host();
        host.undying("goety:lich", 0.0F, 3.0D);
        // Sneaking makes each use switch mode instead of scanning: the mode is stored on the stack
        // under Mode, the action bar shows it and chat stays empty. Three uses go from
        // clean_suspected through force_remove back to inspect.
        host.player.setShiftKeyDown(true);
        ItemStack stack = host.player.m_21120_(HAND);

        for (String mode : List.of("clean_suspected", "force_remove", "inspect")) {
            probe(host).m_7203_(host.level, host.player, HAND);
            assertEquals(mode, stack.m_41784_().m_128461_("Mode"));
        }
        assertEquals(List.of("Anomaly Probe mode: Clean Suspected", "Anomaly Probe mode: Force Remove",
                "Anomaly Probe mode: Inspect"), host.player.actionBar);
        assertTrue(host.player.chat.isEmpty());
    }

    @Test
    void probeOnATargetActsByItsMode() {
        Host host = new Host();
        ServerPlayer player = host.player;
        ItemStack stack = player.m_21120_(HAND);
        LivingEntity healthy = host.living("cataclysm:ignis", 2.0D);
        // Two scans give the healthy ignis a still count of 1, which the inspect line shows.
        AnomalyMonitorService.manualScan(player);
        AnomalyMonitorService.manualScan(player);

        assertEquals(InteractionResult.SUCCESS, probe(host).m_6880_(stack, player, healthy, HAND));
        assertTrue(player.chat.get(player.chat.size() - 1).startsWith("type=cataclysm:ignis hp=20.00 alive=true removed=false stillScans=1"));

        // Shift stays held from here, so each use in the air switches mode and each use on a
        // target acts by the current mode.
        player.setShiftKeyDown(true);
        probe(host).m_7203_(host.level, player, HAND);
        // In clean_suspected mode a healthy target is refused with CONSUME and kept, while one
        // with NaN health is removed.
        assertEquals(InteractionResult.CONSUME, probe(host).m_6880_(stack, player, healthy, HAND));
        assertFalse(healthy.m_213877_());
        assertEquals(1, host.told("Target is not currently considered a cleanup candidate."));
        LivingEntity broken = host.living("cataclysm:ignis", 3.0D);
        broken.setHealth(Float.NaN);
        assertEquals(InteractionResult.SUCCESS, probe(host).m_6880_(stack, player, broken, HAND));
        assertTrue(broken.m_213877_());

        // force_remove removes even the healthy target, and its still count then reads 0.
        probe(host).m_7203_(host.level, player, HAND);
        assertEquals(InteractionResult.SUCCESS, probe(host).m_6880_(stack, player, healthy, HAND));
        assertTrue(healthy.m_213877_());
        assertEquals(1, host.told("Force-removed cataclysm:ignis"));
        assertTrue(AnomalyMonitorService.inspectEntity(healthy).getString().contains("stillScans=0"));
    }

    @Test
    void automaticScanTellsEveryPlayerOnlineEachInterval() {
        Host host = new Host();
        ServerPlayer second = host.join(8.0D);
        LivingEntity lich = host.undying("goety:lich", 0.0F, 3.0D);

        // One tick short of the interval nothing has been scanned, so no one is told and the
        // lich's still count is 0; the next tick's scan tells both players.
        host.tick(EntityAnomalyMonitorConfig.SCAN_INTERVAL_TICKS.get() - 1);
        assertTrue(host.player.chat.isEmpty() && second.chat.isEmpty());
        assertTrue(AnomalyMonitorService.inspectEntity(lich).getString().contains("stillScans=0"));

        host.tick(1);
        assertEquals(1, host.told("zero-health-alive -> goety:lich"));
        assertEquals(1, second.chat.stream().filter(line -> line.contains("zero-health-alive -> goety:lich")).count());
    }

    @Test
    void longStillEntityNeedsAnOldMonsterStillForTheThreshold() {
        Host host = new Host();
        // Of these three, only the monster with f_19797_ at 101 is ever reported; the monster at
        // 100 and the plain living entity at 500 add nothing.
        Monster old = host.monster("cataclysm:deepling", 3.0D);
        old.f_19797_ = 101;
        host.monster("cataclysm:deepling", 5.0D).f_19797_ = 100;
        host.living("cataclysm:ignis", 7.0D).f_19797_ = 500;
        int threshold = EntityAnomalyMonitorConfig.STUCK_SCAN_THRESHOLD.get();

        // Moves of 0.1 between scans still count as standing still. Because the first scan only
        // records the position, after threshold scans the count is threshold-1 and nothing is
        // found; the next scan reaches the threshold and reports the monster.
        for (int scan = 0; scan < threshold; scan++) {
            old.setPos(3.0D + scan * 0.1D, 0.0D, 2.0D);
            assertEquals(0, AnomalyMonitorService.manualScan(host.player));
        }
        assertEquals(1, AnomalyMonitorService.manualScan(host.player));
        assertEquals(1, host.told("long-still-entity -> cataclysm:deepling"));

        // A larger move resets the count, so the next scan finds nothing.
        old.setPos(4.0D, 0.0D, 2.0D);
        assertEquals(0, AnomalyMonitorService.manualScan(host.player));
    }

    @Test
    void reportsKeepTheirCooldownChatLimitAndSwitch() {
        Host host = new Host();
        host.undying("goety:lich", 0.0F, 3.0D);
        host.monster("cataclysm:deepling", 5.0D).f_19797_ = 200;

        // With scans every 20 ticks the lich is told at ticks 20, 1220, 2420 and 3620: the line at
        // 1219 is still the only one, so a report does not repeat within 1200 ticks.
        withConfig(EntityAnomalyMonitorConfig.SCAN_INTERVAL_TICKS, 20, () -> {
            host.tick(1219);
            assertEquals(1, host.told("zero-health-alive"));
            host.tick(1);
            assertEquals(2, host.told("zero-health-alive"));

            host.tick(3800 - 1220);
            assertEquals(4, host.told("zero-health-alive"));
            assertEquals(3, host.told("long-still-entity"));
        });

        AnomalyMonitorService.manualScan(host.player);
        assertEquals(5, host.told("zero-health-alive"));
        assertEquals(4, host.told("long-still-entity"));
        // With chat notifications off a scan adds nothing to the player's chat.
        withConfig(EntityAnomalyMonitorConfig.CHAT_NOTIFICATIONS, false, () -> {
            int before = host.player.chat.size();
            AnomalyMonitorService.manualScan(host.player);
            assertEquals(before, host.player.chat.size());
        });
    }

    @Test
    void cleanupCandidatesAreWatchedNonPlayersOrMonstersStuckTwiceTheThreshold() {
        Host host = new Host();
        // The player, even at NaN health, and an unwatched mob at NaN health are never cleanup
        // candidates.
        host.player.setHealth(Float.NaN);
        LivingEntity unwatched = host.living("minecraft:zombie", 2.0D);
        unwatched.setHealth(Float.NaN);
        Monster stuck = host.monster("cataclysm:deepling", 3.0D);
        stuck.f_19797_ = 200;
        assertFalse(AnomalyMonitorService.isCleanupCandidate(host.player));
        assertFalse(AnomalyMonitorService.isCleanupCandidate(unwatched));

        // After i+1 scans the still count is i, so the still monster becomes a candidate exactly
        // when the count reaches twice STUCK_SCAN_THRESHOLD, and not one scan earlier.
        int needed = EntityAnomalyMonitorConfig.STUCK_SCAN_THRESHOLD.get() * 2;
        for (int stillScans = 0; stillScans <= needed; stillScans++) {
            AnomalyMonitorService.manualScan(host.player);
            assertEquals(stillScans == needed, AnomalyMonitorService.isCleanupCandidate(stuck));
        }
    }
}
