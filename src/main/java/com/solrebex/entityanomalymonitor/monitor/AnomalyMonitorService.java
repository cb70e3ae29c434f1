/*
 * Watches a server for entities and combat chains that look broken, logs them, tells nearby
 * players in chat, and can cancel or discard what it judges runaway. Forge events feed it: the
 * server tick times each tick and scans around each player on a fixed interval; the attack, hurt
 * and damage handlers each run the same pipeline of namespace filter, special-chain rules,
 * repeat-hit counting and then the fuse; projectile impacts run a variant of it. All state lives
 * in static maps keyed by UUIDs or joined strings, shared by every handler and the public command
 * helpers, and the leave handler drops an entity's entries when it goes. Every message passes
 * through report, which applies a cooldown per player, category and anchor before logging and
 * chatting.
 */
package com.solrebex.entityanomalymonitor.monitor;

import com.solrebex.entityanomalymonitor.config.EntityAnomalyMonitorConfig;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

public class AnomalyMonitorService {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Movement state per living entity, created on the first area scan that sees it and advanced
     * only by later scans, so its counts are in scans, not ticks.
     */
    private static final Map<UUID, TrackedState> TRACKED = new HashMap<>();
    /**
     * Latest hurt-phase hit per victim, written by onLivingHurt and read by the immortal_like
     * check and by inspectEntity.
     */
    private static final Map<UUID, DamageSnapshot> LAST_DAMAGE = new HashMap<>();
    /**
     * Repeat-hit counters keyed by the direct UUID or "no-direct", the victim UUID, the damage id
     * and the phase, all joined with "|".
     */
    private static final Map<String, RepeatHitState> REPEAT_HITS = new HashMap<>();
    /**
     * Tick on the victim's f_19797_ clock up to which a special chain stays suppressed, keyed like
     * the chain key but without a phase.
     */
    private static final Map<String, Integer> CHAIN_COOLDOWNS = new HashMap<>();
    /**
     * Game time of the last accepted report for each "playerUUID|category|anchor" key.
     */
    private static final Map<String, Long> REPORT_COOLDOWNS = new HashMap<>();
    /**
     * Accepted reports per key; used only to limit long-still-entity chat messages.
     */
    private static final Map<String, Integer> REPORT_COUNTS = new HashMap<>();
    /**
     * 1200 ticks between reports that share a key, unless the report is forced.
     */
    private static final long REPORT_COOLDOWN_TICKS = 20L * 60L;
    private static final int LONG_STILL_CHAT_LIMIT = 3;
    private static final float HEALTH_STAGNATION_EPSILON = 0.05F;
    /**
     * With 10, a snapshot taken 1 to 10 ticks before the judged hit can mark a victim
     * immortal_like.
     */
    private static final int IMMORTAL_LIKE_REPEAT_TICKS = 10;
    /**
     * -1 marks that no START phase has been timed, so an END phase without a matching START
     * measures nothing.
     */
    private static long tickStartNanos = -1L;
    private static long lastTickDurationMs = 0L;
    /**
     * Last server tick that still counts as lagging; it starts at -1, so no tick counts until a
     * slow tick is measured.
     */
    private static long recentLagUntilTick = -1L;
    /**
     * Copied from the server at both tick phases so hasRecentLag compares on the same clock the
     * limit was set from.
     */
    private static long serverTick = 0L;

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Set before the phase split, so events handled between the two phases see the current
        // tick.
        serverTick = event.getServer().m_129921_();
        if (event.phase == TickEvent.Phase.START) {
            tickStartNanos = System.nanoTime();
            return;
        }

        // Duration is in whole milliseconds: 75_400_000 nanoseconds give 75. If that reaches
        // FUSE_RECENT_LAG_MILLIS, say 50, and FUSE_LAG_MEMORY_TICKS is 100, a slow tick at 2000
        // keeps hasRecentLag true through tick 2100.
        if (tickStartNanos > 0L) {
            lastTickDurationMs = Math.max(0L, (System.nanoTime() - tickStartNanos) / 1_000_000L);
            tickStartNanos = -1L;
            if (lastTickDurationMs >= EntityAnomalyMonitorConfig.FUSE_RECENT_LAG_MILLIS.get()) {
                recentLagUntilTick = event.getServer().m_129921_() + EntityAnomalyMonitorConfig.FUSE_LAG_MEMORY_TICKS.get();
            }
        }

        // Only ticks that are multiples of SCAN_INTERVAL_TICKS scan; with 20, that is ticks 0, 20,
        // 40 and so on. The timing above still runs on every tick.
        if (event.getServer().m_129921_() % EntityAnomalyMonitorConfig.SCAN_INTERVAL_TICKS.get() != 0) {
            return;
        }

        // Automatic scans pass false, so their reports obey the cooldown and the chat limits.
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            scanPlayerArea(player, false);
        }
    }

    @SubscribeEvent
    public void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Does nothing when m_5776_ on the level returns true or when rescue is turned off in
        // config.
        if (event.getLevel().m_5776_() || !EntityAnomalyMonitorConfig.ENABLE_DANGEROUS_ENTITY_RESCUE.get()) {
            return;
        }

        Entity entity = event.getEntity();
        // Matching uses the full registry id string against the configured dangerous list; types
        // with no key are ignored.
        ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        if (entityId == null) {
            return;
        }

        String entityKey = entityId.toString();
        if (!EntityAnomalyMonitorConfig.knownDangerousEntities().contains(entityKey)) {
            return;
        }

        EntityAnomalyMonitorConfig.DangerousEntityRescueMode mode = EntityAnomalyMonitorConfig.dangerousEntityRescueMode();
        String summary = String.format(Locale.ROOT, "dangerous-entity-rescue type=%s mode=%s pos=%.1f,%.1f,%.1f",
            entityKey, mode.name().toLowerCase(Locale.ROOT), entity.m_20185_(), entity.m_20186_(), entity.m_20189_());

        // Only this mode discards and cancels; the other modes let the entity join and only report
        // it.
        if (mode == EntityAnomalyMonitorConfig.DangerousEntityRescueMode.DISCARD_ON_LOAD) {
            entity.m_146870_();
            event.setCanceled(true);
        }

        // Players are picked by comparing m_20280_ against 128 squared, 16384, not against the
        // configured scan radius.
        List<ServerPlayer> nearbyPlayers = event.getLevel().m_6907_().stream()
            .filter(ServerPlayer.class::isInstance)
            .map(ServerPlayer.class::cast)
            .filter(player -> player.m_20280_(entity) <= 128.0D * 128.0D)
            .toList();

        for (ServerPlayer player : nearbyPlayers) {
            // Only WARN and DISCARD_ON_LOAD may reach chat; any other mode still logs through
            // report and through the warning below. The anchor is the entity type, so a player
            // gets one message per type per cooldown window.
            boolean chat = mode == EntityAnomalyMonitorConfig.DangerousEntityRescueMode.WARN
                || mode == EntityAnomalyMonitorConfig.DangerousEntityRescueMode.DISCARD_ON_LOAD;
            report(player, "dangerous-entity-rescue", entityKey, summary, chat);
        }

        LOGGER.warn("[EntityAnomalyMonitor] {}", summary);
    }

    @SubscribeEvent
    public void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_()) {
            return;
        }

        // What was kept for an entity goes with it, so projectiles and mobs that come and go do
        // not pile up in the maps. Report keys start with the player's UUID; only anchors that
        // name the entity go.
        UUID uuid = event.getEntity().m_20148_();
        String id = uuid.toString();
        TRACKED.remove(uuid);
        LAST_DAMAGE.remove(uuid);
        // Chain and repeat-hit keys can hold the UUID in any position, so a plain substring match
        // removes them whether the entity was the direct source or the victim.
        REPEAT_HITS.keySet().removeIf(key -> key.contains(id));
        CHAIN_COOLDOWNS.keySet().removeIf(key -> key.contains(id));
        REPORT_COOLDOWNS.keySet().removeIf(key -> key.contains("|" + id));
        REPORT_COUNTS.keySet().removeIf(key -> key.contains("|" + id));
    }

    @SubscribeEvent
    public void onLivingAttack(LivingAttackEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().m_5776_() || !EntityAnomalyMonitorConfig.LOG_DAMAGE_EVENTS.get()) {
            return;
        }

        DamageSource source = event.getSource();
        Entity direct = source.m_7640_();
        Entity attacker = source.m_7639_();
        ResourceLocation damageId = damageTypeId(victim, source);
        // Leaves early unless the victim, direct source, attacker or damage type falls in a
        // watched namespace, or the amount is NaN or infinite.
        if (!isInterestingCombatChain(victim, direct, attacker, damageId, event.getAmount())) {
            return;
        }

        // The policy is built first because a special rule may turn its fuse off; the adjusted
        // policy is what the repeat-hit step and the fuse then use.
        RepeatHitPolicy repeatHitPolicy = buildRepeatHitPolicy(victim, direct, attacker, damageId);
        String chainKey = buildChainKey(victim, direct, damageId);
        ChainHandlingResult chainHandling = handleSpecialChain(victim, direct, attacker, damageId, repeatHitPolicy, chainKey);
        repeatHitPolicy = chainHandling.repeatHitPolicy();
        if (chainHandling.cancelEvent()) {
            // Cancelling here stops the hit before it is counted as a repeat hit or reported as a
            // phase.
            event.setCanceled(true);
            return;
        }

        // The phase "attack" keeps these counts apart from the hurt and damage handlers for the
        // same blow.
        RepeatHitResult repeatHit = maybeRecordRepeatHit(victim, source, direct, attacker, damageId, event.getAmount(), "attack", repeatHitPolicy);
        if (handleRepeatHitFuse(victim, direct, repeatHit, repeatHitPolicy)) {
            event.setCanceled(true);
            return;
        }
        // Reported only when neither a chain rule nor the fuse cancelled the event.
        reportCombatPhase(victim, "attack-phase", String.format(Locale.ROOT,
            "attack-phase type=%s amount=%.2f victim=%s hpBefore=%.2f direct=%s attacker=%s recentLag=%s lastTickMs=%d",
            damageId,
            event.getAmount(),
            entityId(victim),
            victim.m_21223_(),
            direct == null ? "-" : entityId(direct),
            attacker == null ? "-" : entityId(attacker),
            hasRecentLag(),
            lastTickDurationMs));
    }

    @SubscribeEvent
    public void onLivingHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().m_5776_() || !EntityAnomalyMonitorConfig.LOG_DAMAGE_EVENTS.get()) {
            return;
        }

        DamageSource source = event.getSource();
        Entity direct = source.m_7640_();
        Entity attacker = source.m_7639_();
        ResourceLocation damageId = damageTypeId(victim, source);
        // Recorded for every victim before the namespace filter and before the chain checks, so an
        // immortal_like rule evaluated later in this tick finds this very hit; it leaves that
        // snapshot out.
        LAST_DAMAGE.put(victim.m_20148_(), new DamageSnapshot(damageId.toString(), event.getAmount(), victim.f_19797_, victim.m_21223_()));

        if (!isInterestingCombatChain(victim, direct, attacker, damageId, event.getAmount())) {
            return;
        }

        // Same pipeline as onLivingAttack, with "hurt" as the phase.
        RepeatHitPolicy repeatHitPolicy = buildRepeatHitPolicy(victim, direct, attacker, damageId);
        String chainKey = buildChainKey(victim, direct, damageId);
        ChainHandlingResult chainHandling = handleSpecialChain(victim, direct, attacker, damageId, repeatHitPolicy, chainKey);
        repeatHitPolicy = chainHandling.repeatHitPolicy();
        if (chainHandling.cancelEvent()) {
            event.setCanceled(true);
            return;
        }

        RepeatHitResult repeatHit = maybeRecordRepeatHit(victim, source, direct, attacker, damageId, event.getAmount(), "hurt", repeatHitPolicy);
        if (handleRepeatHitFuse(victim, direct, repeatHit, repeatHitPolicy)) {
            event.setCanceled(true);
            return;
        }

        reportCombatPhase(victim, "damage-chain", String.format(Locale.ROOT,
            "damage-chain type=%s amount=%.2f victim=%s direct=%s attacker=%s",
            damageId,
            event.getAmount(),
            entityId(victim),
            direct == null ? "-" : entityId(direct),
            attacker == null ? "-" : entityId(attacker)));
    }

    @SubscribeEvent
    public void onLivingDamage(LivingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().m_5776_() || !EntityAnomalyMonitorConfig.LOG_DAMAGE_EVENTS.get()) {
            return;
        }

        DamageSource source = event.getSource();
        Entity direct = source.m_7640_();
        Entity attacker = source.m_7639_();
        ResourceLocation damageId = damageTypeId(victim, source);
        if (!isInterestingCombatChain(victim, direct, attacker, damageId, event.getAmount())) {
            return;
        }

        // Same pipeline again, with "damage" as the phase.
        RepeatHitPolicy repeatHitPolicy = buildRepeatHitPolicy(victim, direct, attacker, damageId);
        String chainKey = buildChainKey(victim, direct, damageId);
        ChainHandlingResult chainHandling = handleSpecialChain(victim, direct, attacker, damageId, repeatHitPolicy, chainKey);
        repeatHitPolicy = chainHandling.repeatHitPolicy();
        if (chainHandling.cancelEvent()) {
            event.setCanceled(true);
            return;
        }

        RepeatHitResult repeatHit = maybeRecordRepeatHit(victim, source, direct, attacker, damageId, event.getAmount(), "damage", repeatHitPolicy);
        if (handleRepeatHitFuse(victim, direct, repeatHit, repeatHitPolicy)) {
            event.setCanceled(true);
            return;
        }
        reportCombatPhase(victim, "damage-phase", String.format(Locale.ROOT,
            "damage-phase type=%s amount=%.2f victim=%s direct=%s attacker=%s",
            damageId,
            event.getAmount(),
            entityId(victim),
            direct == null ? "-" : entityId(direct),
            attacker == null ? "-" : entityId(attacker)));
    }

    @SubscribeEvent
    public void onProjectileImpact(ProjectileImpactEvent event) {
        if (!EntityAnomalyMonitorConfig.LOG_PROJECTILE_IMPACTS.get()) {
            return;
        }

        Projectile projectile = event.getProjectile();
        if (projectile.m_9236_().m_5776_()) {
            return;
        }

        // Only entity hits on living victims count; any other hit result returns at once.
        if (!(event.getRayTraceResult() instanceof EntityHitResult hitResult)) {
            return;
        }

        if (!(hitResult.m_82443_() instanceof LivingEntity victim)) {
            return;
        }

        ResourceLocation projectileId = ForgeRegistries.ENTITY_TYPES.getKey(projectile.m_6095_());
        if (projectileId == null) {
            return;
        }

        String projectileNamespace = projectileId.m_135827_();
        // Unlike the combat handlers, only the projectile's namespace decides whether an impact is
        // watched.
        if (!EntityAnomalyMonitorConfig.watchedNamespaces().contains(projectileNamespace)) {
            return;
        }

        // No damage source exists at impact, so a damage id is made from the projectile id plus
        // "_impact": an id of ns:arrow becomes ns:arrow_impact. It feeds the policy, the chain key
        // and, through its namespace, the custom-rule lookup.
        ResourceLocation syntheticDamageId = ResourceLocation.fromNamespaceAndPath(projectileNamespace, projectileId.m_135815_() + "_impact");
        RepeatHitPolicy repeatHitPolicy = buildRepeatHitPolicy(victim, projectile, projectile.m_19749_(), syntheticDamageId);
        String chainKey = buildChainKey(victim, projectile, syntheticDamageId);
        // Recorded before chain handling, with a null source and amount 0 under the phase
        // "impact", so impacts are counted even when a cooldown rule matches below.
        RepeatHitResult repeatHit = maybeRecordRepeatHit(victim, null, projectile, projectile.m_19749_(),
            syntheticDamageId, 0.0F, "impact", repeatHitPolicy);

        String summary = String.format(Locale.ROOT, "projectile-impact type=%s victim=%s owner=%s", projectileId, entityId(victim),
            projectile.m_19749_() == null ? "-" : entityId(projectile.m_19749_()));
        // Anchored by the projectile's UUID, so each projectile is reported once per player per
        // cooldown window, and never forced into chat.
        for (ServerPlayer player : nearbyPlayers(victim, EntityAnomalyMonitorConfig.SCAN_RADIUS.get())) {
            report(player, "projectile-impact", projectile.m_20148_().toString(), summary, false);
        }

        // The event itself is not cancelled here; a matched rule or the fuse acts by discarding
        // the projectile inside handleSpecialChain or handleRepeatHitFuse.
        ChainHandlingResult chainHandling = handleSpecialChain(victim, projectile, projectile.m_19749_(), syntheticDamageId, repeatHitPolicy, chainKey);
        repeatHitPolicy = chainHandling.repeatHitPolicy();
        if (chainHandling.cancelEvent()) {
            return;
        }

        if (handleRepeatHitFuse(victim, projectile, repeatHit, repeatHitPolicy)) {
            return;
        }
    }

    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_()) {
            return;
        }

        // Only NaN health is reported at death; other deaths produce nothing.
        if (Float.isNaN(entity.m_21223_())) {
            for (ServerPlayer player : nearbyPlayers(entity, EntityAnomalyMonitorConfig.SCAN_RADIUS.get())) {
                report(player, "nan-health-death", entityId(entity), "Death event fired with NaN health.", false);
            }
        }
    }

    /**
     * Forced scan: every finding is reported whatever the cooldown or chat limits. Returns the
     * number of living entities flagged.
     */
    public static int manualScan(ServerPlayer player) {
        return scanPlayerArea(player, true);
    }

    /**
     * Removes every candidate within SCAN_RADIUS of the player's box and returns how many it
     * removed; with cleanup disabled in config it only sends a notice and returns 0.
     */
    public static int cleanupAround(ServerPlayer player) {
        if (!EntityAnomalyMonitorConfig.ENABLE_EXPERIMENTAL_CLEANUP.get()) {
            player.m_5661_(Component.m_237113_("Experimental cleanup is disabled in config.").m_130940_(ChatFormatting.YELLOW), false);
            return 0;
        }

        AABB area = player.m_20191_().m_82400_(EntityAnomalyMonitorConfig.SCAN_RADIUS.get());
        List<LivingEntity> candidates = player.m_284548_().m_6443_(LivingEntity.class, area, AnomalyMonitorService::isCleanupCandidate);
        int removed = 0;
        for (LivingEntity candidate : candidates) {
            // Skips entities already marked removed, so the count holds only entities this call
            // removed.
            if (!candidate.m_213877_()) {
                candidate.m_146870_();
                removed++;
            }
        }

        player.m_5661_(Component.m_237113_(String.format(Locale.ROOT, "Experimental anomaly cleanup removed %d entities.", removed)).m_130940_(ChatFormatting.RED), false);
        return removed;
    }

    /**
     * Single-entity form of cleanupAround: returns true only when config allows cleanup and the
     * entity passes isCleanupCandidate.
     */
    public static boolean cleanupEntityIfCandidate(ServerPlayer player, LivingEntity entity) {
        if (!EntityAnomalyMonitorConfig.ENABLE_EXPERIMENTAL_CLEANUP.get()) {
            player.m_5661_(Component.m_237113_("Experimental cleanup is disabled in config.").m_130940_(ChatFormatting.YELLOW), false);
            return false;
        }

        if (!isCleanupCandidate(entity)) {
            return false;
        }

        entity.m_146870_();
        player.m_5661_(Component.m_237113_("Experimental cleanup removed " + entityId(entity)).m_130940_(ChatFormatting.RED), false);
        return true;
    }

    /**
     * Read-only view that combines live entity values with stored tracking and the last hurt
     * snapshot; untracked entities show 0 still scans and "-" for damage.
     */
    public static Component inspectEntity(LivingEntity entity) {
        TrackedState state = TRACKED.get(entity.m_20148_());
        DamageSnapshot damage = LAST_DAMAGE.get(entity.m_20148_());
        String detail = String.format(Locale.ROOT,
            "type=%s hp=%.2f alive=%s removed=%s stillScans=%d lastDamage=%s",
            entityId(entity),
            entity.m_21223_(),
            entity.m_6084_(),
            entity.m_213877_(),
            state == null ? 0 : state.stillScans,
            damage == null ? "-" : damage.summary());
        return Component.m_237113_(detail).m_130940_(ChatFormatting.GRAY);
    }

    /**
     * Falls back to "minecraft:unknown" when the type has no registry key, so callers always get a
     * string with a colon.
     */
    public static String entityId(Entity entity) {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return key == null ? "minecraft:unknown" : key.toString();
    }

    /**
     * Stricter than detectAnomaly: players never qualify and the entity's namespace must be
     * watched.
     */
    public static boolean isCleanupCandidate(LivingEntity entity) {
        if (entity == null || entity instanceof Player || entity.m_213877_()) {
            return false;
        }

        String namespace = namespace(entityId(entity));
        if (!EntityAnomalyMonitorConfig.watchedNamespaces().contains(namespace)) {
            return false;
        }

        float health = entity.m_21223_();
        // Broken health qualifies outright: NaN, infinite or below zero, and exactly zero only
        // while m_6084_ still returns true.
        if (Float.isNaN(health) || Float.isInfinite(health)) {
            return true;
        }
        if (health < 0.0F) {
            return true;
        }
        if (health <= 0.0F && entity.m_6084_()) {
            return true;
        }

        // A stuck monster needs twice the scan threshold used for reporting: with
        // STUCK_SCAN_THRESHOLD 5 it needs 10 still scans and f_19797_ above 100. Entities never
        // scanned have no state and cannot qualify this way.
        TrackedState state = TRACKED.get(entity.m_20148_());
        return state != null && entity.f_19797_ > 100 && entity instanceof Monster && state.stillScans >= EntityAnomalyMonitorConfig.STUCK_SCAN_THRESHOLD.get() * 2;
    }

    /**
     * Returns the number of living watched entities that detectAnomaly flags; cluster and pileup
     * reports are sent but not counted.
     */
    private static int scanPlayerArea(ServerPlayer player, boolean forceMessages) {
        int radius = EntityAnomalyMonitorConfig.SCAN_RADIUS.get();
        AABB area = player.m_20191_().m_82400_(radius);
        Set<String> watchedNamespaces = EntityAnomalyMonitorConfig.watchedNamespaces();
        // The player is passed as the excluded entity, and the predicate keeps only entities not
        // marked removed for which m_6084_ returns true.
        List<Entity> nearby = player.m_284548_().m_6249_(player, area, (Entity entity) -> !entity.m_213877_() && entity.m_6084_());

        int suspicious = 0;
        int hostileCount = 0;
        int projectileCount = 0;
        Map<String, Integer> hostileByNamespace = new HashMap<>();
        for (Entity entity : nearby) {
            String entityId = entityId(entity);
            String namespace = namespace(entityId);
            // Entities outside watched namespaces are skipped before any counting, so they never
            // enter TRACKED or the cluster totals.
            if (!watchedNamespaces.contains(namespace)) {
                continue;
            }

            if (entity instanceof Monster) {
                hostileCount++;
                hostileByNamespace.merge(namespace, 1, Integer::sum);
            }
            if (entity instanceof Projectile) {
                projectileCount++;
            }

            // Projectiles and other non-living entities are counted above but are not tracked or
            // checked.
            if (!(entity instanceof LivingEntity living)) {
                continue;
            }

            // Tracking is updated before detection, so stillScans already includes this scan when
            // it is checked.
            TrackedState tracked = updateTrackedState(living);
            String reason = detectAnomaly(living, tracked);
            if (reason != null) {
                suspicious++;
                report(player, reason, entityId, String.format(Locale.ROOT, "%s at %s hp=%.2f stillScans=%d", entityId, shortPos(living.m_20182_()), living.m_21223_(), tracked.stillScans), forceMessages);
            }
        }

        // The breakdown lists at most the three namespaces with the most hostiles, highest first:
        // 6 from a and 2 from b give "a=6, b=2". The fixed anchor "cluster" gives one cooldown per
        // player for all clusters.
        if (hostileCount >= EntityAnomalyMonitorConfig.HOSTILE_CLUSTER_THRESHOLD.get()) {
            String breakdown = hostileByNamespace.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder()))
                .limit(3)
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining(", "));
            String summary = String.format(Locale.ROOT, "Nearby watched hostiles=%d (%s)", hostileCount, breakdown);
            report(player, "mob-cluster-alert", "cluster", summary, forceMessages);
        }

        // The fixed anchor "projectiles" allows one pileup report per player per cooldown window.
        if (projectileCount >= EntityAnomalyMonitorConfig.PROJECTILE_PILEUP_THRESHOLD.get()) {
            report(player, "projectile-pileup", "projectiles", String.format(Locale.ROOT, "Nearby watched projectiles=%d", projectileCount), forceMessages);
        }

        return suspicious;
    }

    /**
     * A first sighting stores the position with stillScans 0 and returns without comparing. Later,
     * a scan counts as still when m_82557_ of the new and the last position is below 0.04, and any
     * larger value resets the count to 0, so an entity that stays put for four scans after its
     * first has stillScans 4.
     */
    private static TrackedState updateTrackedState(LivingEntity entity) {
        Vec3 currentPos = entity.m_20182_();
        TrackedState current = TRACKED.get(entity.m_20148_());
        if (current == null) {
            current = new TrackedState(currentPos);
            TRACKED.put(entity.m_20148_(), current);
            return current;
        }

        if (currentPos.m_82557_(current.lastPosition) < 0.04D) {
            current.stillScans++;
        } else {
            current.stillScans = 0;
        }

        current.lastPosition = currentPos;
        current.lastSeenTick = entity.f_19797_;
        return current;
    }

    /**
     * Checks run in order and the first hit wins, so an entity with NaN health reports as
     * invalid-health even if it is also stuck. Returns null when nothing is wrong.
     */
    private static String detectAnomaly(LivingEntity entity, TrackedState state) {
        float health = entity.m_21223_();
        if (Float.isNaN(health) || Float.isInfinite(health)) {
            return "invalid-health";
        }

        if (health <= 0.0F && entity.m_6084_()) {
            return "zero-health-alive";
        }

        // Only Monster instances with f_19797_ above 100 are checked for standing still.
        if (entity instanceof Monster && entity.f_19797_ > 100 && state.stillScans >= EntityAnomalyMonitorConfig.STUCK_SCAN_THRESHOLD.get()) {
            return "long-still-entity";
        }

        return null;
    }

    /**
     * Every report goes through here. A report whose player, category and anchor match one
     * accepted less than 1200 game-time ticks earlier is dropped unless forced: after one accepted
     * at 1000, a report at 2100 is dropped and one at 2200 passes. Accepted reports are always
     * logged; chat also needs CHAT_NOTIFICATIONS and shouldNotifyInChat.
     */
    private static void report(ServerPlayer player, String category, String anchor, String detail, boolean forceMessage) {
        long gameTime = player.m_284548_().m_46467_();
        String key = player.m_20148_() + "|" + category + "|" + anchor;
        Long previous = REPORT_COOLDOWNS.get(key);
        if (!forceMessage && previous != null && gameTime - previous < REPORT_COOLDOWN_TICKS) {
            return;
        }

        // Forced reports also refresh the stamp, so they restart the cooldown for automatic ones.
        REPORT_COOLDOWNS.put(key, gameTime);
        // Counts every accepted report, forced ones included, and never resets unless the anchor
        // names an entity that left the level.
        int count = REPORT_COUNTS.merge(key, 1, Integer::sum);

        String line = "[EntityAnomalyMonitor] " + category + " -> " + detail;
        LOGGER.info(line);
        if (!EntityAnomalyMonitorConfig.CHAT_NOTIFICATIONS.get() || !shouldNotifyInChat(category, count, forceMessage)) {
            return;
        }
        player.m_5661_(Component.m_237113_(line).m_130940_(ChatFormatting.GRAY), false);
    }

    /**
     * Only long-still-entity is limited: its first three accepted reports per key reach chat, and
     * from the fourth on only forced ones do.
     */
    private static boolean shouldNotifyInChat(String category, int count, boolean forceMessage) {
        if (forceMessage) {
            return true;
        }
        if ("long-still-entity".equals(category) && count > LONG_STILL_CHAT_LIMIT) {
            return false;
        }
        return true;
    }

    /**
     * Players inside the entity's box grown by the radius on every side, copied into a new list.
     */
    private static List<ServerPlayer> nearbyPlayers(LivingEntity entity, int radius) {
        AABB area = entity.m_20191_().m_82400_(radius);
        return new ArrayList<>(entity.m_9236_().m_45976_(ServerPlayer.class, area));
    }

    /**
     * Each report is anchored to the victim's entity type, so repeated phases against one mob type
     * share a cooldown per player and category.
     */
    private static void reportCombatPhase(LivingEntity victim, String category, String summary) {
        for (ServerPlayer player : nearbyPlayers(victim, EntityAnomalyMonitorConfig.SCAN_RADIUS.get())) {
            report(player, category, entityId(victim), summary, false);
        }
    }

    /**
     * Resolves the damage type id in three steps: the registry key of the source's type, then its
     * f_268677_ string parsed by m_135820_, then that same string under the minecraft namespace
     * when the parse gives null. The result is never null.
     */
    private static ResourceLocation damageTypeId(LivingEntity victim, DamageSource source) {
        ResourceLocation key = victim.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_7981_(source.m_269415_());
        if (key != null) {
            return key;
        }

        ResourceLocation parsed = ResourceLocation.m_135820_(source.m_269415_().f_268677_());
        if (parsed != null) {
            return parsed;
        }

        return ResourceLocation.fromNamespaceAndPath("minecraft", source.m_269415_().f_268677_());
    }

    /**
     * Runs before repeat-hit counting. An active cooldown on the chain cancels at once without
     * evaluating rules. Otherwise the first matching special rule is reported under
     * "special-chain-" plus its action, then "cooldown" arms the cooldown, discards a projectile
     * source and cancels; "fuse" discards and cancels; "disable-fuse" turns the fuse off in the
     * returned policy without cancelling; any other action only reports.
     */
    private static ChainHandlingResult handleSpecialChain(LivingEntity victim, Entity direct, Entity attacker,
                                                          ResourceLocation damageId, RepeatHitPolicy repeatHitPolicy,
                                                          String chainKey) {
        // The cooldown hit is reported with the victim's type as anchor, so it is rate-limited
        // like the other combat reports.
        if (isChainCoolingDown(victim, chainKey)) {
            reportCombatPhase(victim, "special-chain-cooldown-hit", "Suppressed repeat combat chain during cooldown window.");
            return new ChainHandlingResult(repeatHitPolicy, true);
        }

        SpecialChainDecision specialChainDecision = evaluateSpecialChain(victim, direct, attacker, damageId);
        if (!specialChainDecision.matched()) {
            return new ChainHandlingResult(repeatHitPolicy, false);
        }

        reportCombatPhase(victim, "special-chain-" + specialChainDecision.action(), specialChainDecision.summary());
        RepeatHitPolicy adjustedPolicy = specialChainDecision.disablesFuse()
            ? repeatHitPolicy.withFuseAllowed(false)
            : repeatHitPolicy;
        if (specialChainDecision.coolsDown()) {
            armChainCooldown(victim, chainKey, specialChainDecision.cooldownTicks());
            discardProjectile(direct);
            return new ChainHandlingResult(adjustedPolicy, true);
        }
        if (specialChainDecision.fuses()) {
            discardProjectile(direct);
            return new ChainHandlingResult(adjustedPolicy, true);
        }
        return new ChainHandlingResult(adjustedPolicy, false);
    }

    /**
     * Fires only when the repeat-hit step triggered and the policy still allows the fuse; it then
     * discards a projectile source and tells the caller to cancel. A null result counts as not
     * triggered.
     */
    private static boolean handleRepeatHitFuse(LivingEntity victim, Entity direct, RepeatHitResult repeatHit,
                                               RepeatHitPolicy repeatHitPolicy) {
        if (repeatHit != null && repeatHit.triggered() && repeatHitPolicy.fuseAllowed()) {
            discardProjectile(direct);
            reportCombatPhase(victim, "repeat-hit-fuse", repeatHit.summary());
            return true;
        }
        return false;
    }

    /**
     * Sources that are not projectiles are left alone, as are projectiles already marked removed.
     */
    private static void discardProjectile(Entity direct) {
        if (direct instanceof Projectile projectile && !projectile.m_213877_()) {
            projectile.m_146870_();
        }
    }

    /**
     * Counts the hits of one chain in one phase and reports once the count reaches the threshold.
     * The window runs between consecutive hits, not from the first: with window 10 and threshold
     * 3, hits at ticks 100, 105 and 112 give counts 1, 2 and 3 and trigger at 112, while a gap
     * over 10 starts again at 1. Once reached, every further hit within the window triggers again,
     * since the count is not reset.
     */
    private static RepeatHitResult maybeRecordRepeatHit(LivingEntity victim, DamageSource source, Entity direct,
                                                        Entity attacker, ResourceLocation damageId, float amount,
                                                        String phase, RepeatHitPolicy repeatHitPolicy) {
        String directId = direct == null ? "-" : entityId(direct);
        String attackerId = attacker == null ? "-" : entityId(attacker);
        // Built the same way as buildChainKey, so the returned chain key matches the cooldown keys
        // and the leave-level cleanup.
        String chainKey = String.join("|",
            direct == null ? "no-direct" : direct.m_20148_().toString(),
            victim.m_20148_().toString(),
            damageId.toString());
        // Hits are counted per phase, so a blow that reaches the attack, hurt and damage handlers
        // counts once in each.
        String stateKey = chainKey + "|" + phase;

        int now = victim.f_19797_;
        int window = repeatHitPolicy.windowTicks();
        int threshold = repeatHitPolicy.threshold();

        RepeatHitState state = REPEAT_HITS.get(stateKey);
        // Gaps are measured on the victim's f_19797_; a gap of exactly the window still continues
        // the chain.
        if (state == null || now - state.lastTick > window) {
            state = new RepeatHitState(1, now);
            REPEAT_HITS.put(stateKey, state);
            return new RepeatHitResult(chainKey, false, state.count, "");
        }

        state.count++;
        state.lastTick = now;
        if (state.count < threshold) {
            return new RepeatHitResult(chainKey, false, state.count, "");
        }

        String summary = String.format(Locale.ROOT,
            "repeat-hit-chain phase=%s count=%d window=%dt type=%s victim=%s direct=%s attacker=%s amount=%.2f",
            phase,
            state.count,
            window,
            damageId,
            entityId(victim),
            directId,
            attackerId,
            amount);
        // Anchored by the chain key, so each chain is reported once per player per cooldown
        // window, even while it keeps triggering.
        for (ServerPlayer player : nearbyPlayers(victim, EntityAnomalyMonitorConfig.SCAN_RADIUS.get())) {
            report(player, "repeat-hit-chain", chainKey, summary, false);
        }
        return new RepeatHitResult(chainKey, true, state.count, summary);
    }

    /**
     * Takes window and threshold from the relaxed settings when any namespace of the chain is
     * relaxed, else from the normal ones, then lets a custom namespace rule override either value
     * where it sets one. The fuse is allowed only if it is enabled globally, no chain namespace
     * has it disabled, the custom rule does not set fuse to false, and the lag gate passes.
     */
    private static RepeatHitPolicy buildRepeatHitPolicy(LivingEntity victim, Entity direct, Entity attacker,
                                                        ResourceLocation damageId) {
        Set<String> chainNamespaces = collectChainNamespaces(victim, direct, attacker, damageId);
        EntityAnomalyMonitorConfig.NamespaceRule customRule = selectCustomRule(victim, direct, attacker, damageId);

        boolean relaxed = intersects(chainNamespaces, EntityAnomalyMonitorConfig.relaxedFuseNamespaces());
        boolean fuseDisabled = intersects(chainNamespaces, EntityAnomalyMonitorConfig.disabledFuseNamespaces());

        int window;
        int threshold;
        if (relaxed) {
            window = EntityAnomalyMonitorConfig.RELAXED_REPEAT_HIT_WINDOW_TICKS.get();
            threshold = EntityAnomalyMonitorConfig.RELAXED_REPEAT_HIT_THRESHOLD.get();
        } else {
            window = EntityAnomalyMonitorConfig.REPEAT_HIT_WINDOW_TICKS.get();
            threshold = EntityAnomalyMonitorConfig.REPEAT_HIT_THRESHOLD.get();
        }

        if (customRule != null) {
            if (customRule.window() != null) {
                window = customRule.window();
            }
            if (customRule.threshold() != null) {
                threshold = customRule.threshold();
            }
        }

        // With FUSE_REQUIRES_RECENT_LAG on, the fuse works only within FUSE_LAG_MEMORY_TICKS after
        // a slow tick; with it off, the gate always passes.
        boolean lagGate = !EntityAnomalyMonitorConfig.FUSE_REQUIRES_RECENT_LAG.get() || hasRecentLag();
        // A missing rule or a null fuse field leaves the fuse on; only an explicit false turns it
        // off.
        boolean fuseFlag = customRule == null || customRule.fuse() == null || customRule.fuse();
        boolean fuseAllowed = EntityAnomalyMonitorConfig.ENABLE_REPEAT_HIT_FUSE.get()
            && !fuseDisabled
            && fuseFlag
            && lagGate;
        return new RepeatHitPolicy(window, threshold, fuseAllowed);
    }

    /**
     * A null direct source or attacker contributes an empty namespace.
     */
    private static boolean isInterestingCombatChain(LivingEntity victim, Entity direct, Entity attacker,
                                                    ResourceLocation damageId, float amount) {
        String victimNamespace = namespace(entityId(victim));
        String directNamespace = namespace(direct == null ? "" : entityId(direct));
        String attackerNamespace = namespace(attacker == null ? "" : entityId(attacker));
        String damageNamespace = damageId.m_135827_();

        Set<String> watched = EntityAnomalyMonitorConfig.watchedNamespaces();
        Set<String> watchedDamage = EntityAnomalyMonitorConfig.watchedDamageNamespaces();
        return watched.contains(victimNamespace)
            || watched.contains(directNamespace)
            || watched.contains(attackerNamespace)
            || watchedDamage.contains(damageNamespace)
            || Float.isNaN(amount)
            || Float.isInfinite(amount);
    }

    /**
     * Rules are tried in the order specialChainRules returns them, and the first match wins. A
     * rule without cooldownTicks uses 10, both in the summary and in the decision.
     */
    private static SpecialChainDecision evaluateSpecialChain(LivingEntity victim, Entity direct, Entity attacker,
                                                            ResourceLocation damageId) {
        for (EntityAnomalyMonitorConfig.SpecialChainRule rule : EntityAnomalyMonitorConfig.specialChainRules()) {
            if (!matchesRule(rule, victim, direct, attacker, damageId)) {
                continue;
            }

            String summary = String.format(Locale.ROOT,
                "rule=%s direct=%s victim=%s attacker=%s damage=%s victimState=%s recentLag=%s cooldownTicks=%d",
                rule.action(),
                direct == null ? "-" : entityId(direct),
                entityId(victim),
                attacker == null ? "-" : entityId(attacker),
                damageId,
                rule.victimState() == null ? "-" : rule.victimState(),
                hasRecentLag(),
                rule.cooldownTicks() == null ? 10 : rule.cooldownTicks());
            return new SpecialChainDecision(true, rule.action(), summary, rule.cooldownTicks() == null ? 10 : rule.cooldownTicks());
        }

        return SpecialChainDecision.NONE;
    }

    /**
     * Each non-null field of the rule must equal the chain's value, and null fields match
     * anything. A rule that names a direct source or attacker never matches when that entity is
     * absent, because the comparison is then against null.
     */
    private static boolean matchesRule(EntityAnomalyMonitorConfig.SpecialChainRule rule, LivingEntity victim,
                                       Entity direct, Entity attacker, ResourceLocation damageId) {
        if (rule.direct() != null && !rule.direct().equals(direct == null ? null : entityId(direct))) {
            return false;
        }
        if (rule.directNamespace() != null && !rule.directNamespace().equals(namespace(direct == null ? "" : entityId(direct)))) {
            return false;
        }
        if (rule.victim() != null && !rule.victim().equals(entityId(victim))) {
            return false;
        }
        if (rule.victimNamespace() != null && !rule.victimNamespace().equals(namespace(entityId(victim)))) {
            return false;
        }
        if (rule.attacker() != null && !rule.attacker().equals(attacker == null ? null : entityId(attacker))) {
            return false;
        }
        if (rule.attackerNamespace() != null && !rule.attackerNamespace().equals(namespace(attacker == null ? "" : entityId(attacker)))) {
            return false;
        }
        if (rule.damageNamespace() != null && !rule.damageNamespace().equals(damageId.m_135827_())) {
            return false;
        }
        // The victim state is checked last, after the plain id comparisons.
        return rule.victimState() == null || matchesVictimState(rule.victimState(), victim, direct, attacker, damageId);
    }

    /**
     * Only "immortal_like" is known; any other state string makes the rule fail to match.
     */
    private static boolean matchesVictimState(String state, LivingEntity victim, Entity direct, Entity attacker,
                                              ResourceLocation damageId) {
        return switch (state) {
            case "immortal_like" -> isImmortalLike(victim, direct, attacker, damageId);
            default -> false;
        };
    }

    /**
     * True in three ways: health that is NaN, infinite or at most zero while m_6084_ returns true;
     * a victim whose namespace equals the literal below; or a repeat of the same damage type that
     * left health nearly unchanged. In the last case, a snapshot at tick 145 of 4.0 damage with
     * observed health 20.0, followed at tick 150 by a hit of the same type with health 19.97,
     * gives a delta of 0.03, within 0.05, so the victim qualifies if it is alive and scans have
     * found it still.
     */
    private static boolean isImmortalLike(LivingEntity victim, Entity direct, Entity attacker, ResourceLocation damageId) {
        float health = victim.m_21223_();
        // Still alive despite invalid or depleted health.
        if ((Float.isNaN(health) || Float.isInfinite(health) || health <= 0.0F) && victim.m_6084_()) {
            return true;
        }

        if ("dummmmmmy".equals(namespace(entityId(victim)))) {
            return true;
        }

        DamageSnapshot previous = LAST_DAMAGE.get(victim.m_20148_());
        // The snapshot must be at most IMMORTAL_LIKE_REPEAT_TICKS old and from an earlier tick than
        // the hit being judged. At tick 150, snapshots from ticks 140 to 149 qualify.
        if (previous == null || previous.tick() < victim.f_19797_ - IMMORTAL_LIKE_REPEAT_TICKS
            || previous.tick() == victim.f_19797_) {
            return false;
        }

        // The earlier hit must share the damage id and have a positive amount; a NaN amount also
        // fails the !(amount > 0) test.
        if (!previous.damageId().equals(damageId.toString()) || !(previous.amount() > 0.0F)) {
            return false;
        }

        float delta = Math.abs(previous.observedHealth() - health);
        TrackedState trackedState = TRACKED.get(victim.m_20148_());
        // At least one still scan is needed, so a victim that no area scan has reached is never
        // judged immortal_like this way.
        boolean appearsStalled = trackedState != null && trackedState.stillScans >= 1;
        return delta <= HEALTH_STAGNATION_EPSILON && victim.m_6084_() && appearsStalled;
    }

    /**
     * The direct UUID or "no-direct", then the victim UUID and the damage id, joined with "|"; the
     * same key names a chain in CHAIN_COOLDOWNS and in the leave-level cleanup.
     */
    private static String buildChainKey(LivingEntity victim, Entity direct, ResourceLocation damageId) {
        return String.join("|",
            direct == null ? "no-direct" : direct.m_20148_().toString(),
            victim.m_20148_().toString(),
            damageId.toString());
    }

    /**
     * The cooldown is inclusive: armed at tick 200 with 10 ticks, the chain stays suppressed
     * through tick 210 and clears when checked at 211.
     */
    private static boolean isChainCoolingDown(LivingEntity victim, String chainKey) {
        Integer untilTick = CHAIN_COOLDOWNS.get(chainKey);
        if (untilTick == null) {
            return false;
        }

        if (victim.f_19797_ <= untilTick) {
            return true;
        }
        // Expired entries are removed when the same chain is looked up again, or when one of its
        // entities leaves the level.
        CHAIN_COOLDOWNS.remove(chainKey);
        return false;
    }

    /**
     * Cooldowns of zero or less become 1 tick, so an armed chain always blocks at least its next
     * tick.
     */
    private static void armChainCooldown(LivingEntity victim, String chainKey, int cooldownTicks) {
        CHAIN_COOLDOWNS.put(chainKey, victim.f_19797_ + Math.max(1, cooldownTicks));
    }

    /**
     * Returns the first configured rule that matches a namespace, in the order direct, attacker,
     * victim, damage. Putting an existing key into the LinkedHashMap keeps its first position, so
     * a namespace shared by the direct source and the victim is tried at the direct source's
     * place. Empty namespaces are skipped.
     */
    private static EntityAnomalyMonitorConfig.NamespaceRule selectCustomRule(LivingEntity victim, Entity direct,
                                                                             Entity attacker, ResourceLocation damageId) {
        Map<String, EntityAnomalyMonitorConfig.NamespaceRule> rules = EntityAnomalyMonitorConfig.customNamespaceRules();
        if (rules.isEmpty()) {
            return null;
        }

        LinkedHashMap<String, String> priority = new LinkedHashMap<>();
        if (direct != null) {
            priority.put(namespace(entityId(direct)), "direct");
        }
        if (attacker != null) {
            priority.put(namespace(entityId(attacker)), "attacker");
        }
        priority.put(namespace(entityId(victim)), "victim");
        priority.put(damageId.m_135827_(), "damage");

        for (String namespace : priority.keySet()) {
            if (namespace.isEmpty()) {
                continue;
            }
            EntityAnomalyMonitorConfig.NamespaceRule rule = rules.get(namespace);
            if (rule != null) {
                return rule;
            }
        }

        return null;
    }

    /**
     * Gathers the distinct non-empty namespaces of the chain; they are used only for the relaxed
     * and disabled fuse checks.
     */
    private static Set<String> collectChainNamespaces(LivingEntity victim, Entity direct, Entity attacker,
                                                      ResourceLocation damageId) {
        Set<String> namespaces = new LinkedHashSet<>();
        namespaces.add(namespace(entityId(victim)));
        if (direct != null) {
            namespaces.add(namespace(entityId(direct)));
        }
        if (attacker != null) {
            namespaces.add(namespace(entityId(attacker)));
        }
        namespaces.add(damageId.m_135827_());
        namespaces.remove("");
        return namespaces;
    }

    /**
     * True when the two sets share at least one element; false when left is empty.
     */
    private static boolean intersects(Set<String> left, Set<String> right) {
        for (String value : left) {
            if (right.contains(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts false because the limit starts at -1. Reads the server's tick count, the clock the
     * limit was set on, not the level's game time, which goes on from the save.
     */
    private static boolean hasRecentLag() {
        // Inclusive at the limit: with the limit at 2100, tick 2100 still counts as lagging and
        // 2101 does not.
        return recentLagUntilTick >= serverTick;
    }

    /**
     * Text before the first colon: "a:b" gives "a", and a string with no colon, "" included, gives
     * "".
     */
    private static String namespace(String id) {
        int index = id.indexOf(':');
        return index >= 0 ? id.substring(0, index) : "";
    }

    /**
     * One decimal per axis, with a dot as separator whatever the server's locale.
     */
    private static String shortPos(Vec3 vec) {
        return String.format(Locale.ROOT, "%.1f, %.1f, %.1f", vec.f_82479_, vec.f_82480_, vec.f_82481_);
    }

    /**
     * Mutable and changed only by updateTrackedState.
     */
    private static class TrackedState {
        private Vec3 lastPosition;
        private int stillScans;
        private int lastSeenTick;

        private TrackedState(Vec3 lastPosition) {
            this.lastPosition = lastPosition;
            this.stillScans = 0;
            this.lastSeenTick = 0;
        }
    }

    /**
     * Hit recorded at the hurt phase: the damage id as text, the event amount, the victim's
     * f_19797_ at the time, and its health as read in that handler.
     */
    private record DamageSnapshot(String damageId, float amount, int tick, float observedHealth) {
        private String summary() {
            return String.format(Locale.ROOT, "%s %.2f @%d", damageId, amount, tick);
        }
    }

    /**
     * Number of hits in the current run and the f_19797_ of the latest one, updated in place by
     * maybeRecordRepeatHit.
     */
    private static class RepeatHitState {
        private int count;
        private int lastTick;

        private RepeatHitState(int count, int lastTick) {
            this.count = count;
            this.lastTick = lastTick;
        }
    }

    /**
     * Immutable; withFuseAllowed returns a copy, so a rule can switch the fuse off for one event
     * only.
     */
    private record RepeatHitPolicy(int windowTicks, int threshold, boolean fuseAllowed) {
        private RepeatHitPolicy withFuseAllowed(boolean value) {
            return new RepeatHitPolicy(windowTicks, threshold, value);
        }
    }

    /**
     * triggered is true once the count has reached the threshold; summary is empty otherwise.
     */
    private record RepeatHitResult(String chainKey, boolean triggered, int count, String summary) {
    }

    /**
     * The policy to carry on with, and whether the calling handler should stop and cancel.
     */
    private record ChainHandlingResult(RepeatHitPolicy repeatHitPolicy, boolean cancelEvent) {
    }

    /**
     * action holds the rule's action text, which the three helpers below compare with "fuse",
     * "disable-fuse" and "cooldown"; NONE, with matched false, is returned when no rule matches.
     */
    private record SpecialChainDecision(boolean matched, String action, String summary, int cooldownTicks) {
        private static final SpecialChainDecision NONE = new SpecialChainDecision(false, "none", "", 0);

        private boolean fuses() {
            return "fuse".equals(action);
        }

        private boolean disablesFuse() {
            return "disable-fuse".equals(action);
        }

        private boolean coolsDown() {
            return "cooldown".equals(action);
        }
    }
}
