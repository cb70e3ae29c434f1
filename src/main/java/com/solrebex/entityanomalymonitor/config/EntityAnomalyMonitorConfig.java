/*
 * Declares the mod's common config under a monitoring section and turns its string lists into
 * parsed, typed views. Scalar settings are exposed as the spec values themselves. Each list getter
 * parses its list on first use and stores the result in a volatile cache field, so later calls
 * skip the parsing. clearRuntimeCaches nulls every cache, and the next getter call re-reads the
 * current config; the mod class calls it whenever this spec loads or reloads. Malformed rule
 * entries are dropped when their parsers return null, rather than by throwing.
 */
package com.solrebex.entityanomalymonitor.config;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraftforge.common.ForgeConfigSpec;

public class EntityAnomalyMonitorConfig {
    /**
     * A per-namespace override parsed from customNamespaceRules. window, threshold and fuse stay
     * null when the entry omitted that key; namespace is never empty when built by
     * parseNamespaceRule.
     */
    public record NamespaceRule(String namespace, Integer window, Integer threshold, Boolean fuse) {
    }

    /**
     * One parsed specialChainRules entry. Each field is null unless its key appeared, except
     * action, which parseSpecialChainRule guarantees is non-empty. Values are stored trimmed but
     * otherwise as written, neither lower-cased nor checked against the supported actions.
     */
    public record SpecialChainRule(String direct, String directNamespace, String victim, String victimNamespace,
                                   String attacker, String attackerNamespace, String damageNamespace,
                                   String victimState, String action, Integer cooldownTicks) {
    }

    /**
     * The result of dangerousEntityRescueMode(), which folds any unrecognised text into
     * DISCARD_ON_LOAD.
     */
    public enum DangerousEntityRescueMode {
        LOG, WARN, DISCARD_ON_LOAD
    }

    /**
     * Built at the end of the static block, after every value below is defined. The mod class
     * registers it as a COMMON config and matches config events against it by identity.
     */
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.IntValue SCAN_RADIUS;
    public static final ForgeConfigSpec.IntValue SCAN_INTERVAL_TICKS;
    public static final ForgeConfigSpec.IntValue HOSTILE_CLUSTER_THRESHOLD;
    public static final ForgeConfigSpec.IntValue STUCK_SCAN_THRESHOLD;
    public static final ForgeConfigSpec.IntValue PROJECTILE_PILEUP_THRESHOLD;
    public static final ForgeConfigSpec.IntValue REPEAT_HIT_WINDOW_TICKS;
    public static final ForgeConfigSpec.IntValue REPEAT_HIT_THRESHOLD;
    public static final ForgeConfigSpec.IntValue RELAXED_REPEAT_HIT_WINDOW_TICKS;
    public static final ForgeConfigSpec.IntValue RELAXED_REPEAT_HIT_THRESHOLD;
    public static final ForgeConfigSpec.BooleanValue FUSE_REQUIRES_RECENT_LAG;
    public static final ForgeConfigSpec.IntValue FUSE_RECENT_LAG_MILLIS;
    public static final ForgeConfigSpec.IntValue FUSE_LAG_MEMORY_TICKS;
    public static final ForgeConfigSpec.BooleanValue LOG_PROJECTILE_IMPACTS;
    public static final ForgeConfigSpec.BooleanValue ENABLE_REPEAT_HIT_FUSE;
    public static final ForgeConfigSpec.BooleanValue CHAT_NOTIFICATIONS;
    public static final ForgeConfigSpec.BooleanValue LOG_DAMAGE_EVENTS;
    public static final ForgeConfigSpec.BooleanValue ENABLE_EXPERIMENTAL_CLEANUP;
    public static final ForgeConfigSpec.BooleanValue ENABLE_DANGEROUS_ENTITY_RESCUE;
    public static final ForgeConfigSpec.ConfigValue<String> DANGEROUS_ENTITY_RESCUE_MODE;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> WATCHED_NAMESPACES;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> WATCHED_DAMAGE_NAMESPACES;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> RELAXED_FUSE_NAMESPACES;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> DISABLED_FUSE_NAMESPACES;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> CUSTOM_NAMESPACE_RULES;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> SPECIAL_CHAIN_RULES;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> KNOWN_DANGEROUS_ENTITIES;

    /**
     * Lazily filled caches, one per getter below; null means not parsed yet. volatile makes a
     * value written by one thread visible to the others. Two threads that race past a null check
     * each parse and store an equivalent result.
     */
    private static volatile Set<String> cachedWatchedNamespaces;
    private static volatile Set<String> cachedWatchedDamageNamespaces;
    private static volatile Set<String> cachedRelaxedFuseNamespaces;
    private static volatile Set<String> cachedDisabledFuseNamespaces;
    private static volatile Map<String, NamespaceRule> cachedCustomNamespaceRules;
    private static volatile List<SpecialChainRule> cachedSpecialChainRules;
    private static volatile Set<String> cachedKnownDangerousEntities;
    private static volatile DangerousEntityRescueMode cachedDangerousEntityRescueMode;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        // Every setting below lives under the monitoring section until pop, so its key is relative
        // to that section.
        builder.push("monitoring");
        // defineInRange bounds each integer; for example, scanRadius defaults to 64 and must stay
        // within 8 to 256.
        SCAN_RADIUS = builder.comment("Scan radius around each player.")
                .defineInRange("scanRadius", 64, 8, 256);
        SCAN_INTERVAL_TICKS = builder.comment("Ticks between low-frequency anomaly scans.")
                .defineInRange("scanIntervalTicks", 128, 20, 1200);
        HOSTILE_CLUSTER_THRESHOLD = builder.comment("How many nearby hostile entities trigger a cluster warning.")
                .defineInRange("hostileClusterThreshold", 10, 2, 128);
        STUCK_SCAN_THRESHOLD = builder.comment("How many scans an entity can stay almost motionless before being reported.")
                .defineInRange("stuckScanThreshold", 6, 2, 60);
        PROJECTILE_PILEUP_THRESHOLD = builder.comment("How many watched projectiles nearby trigger a pileup warning.")
                .defineInRange("projectilePileupThreshold", 12, 2, 256);
        REPEAT_HIT_WINDOW_TICKS = builder.comment("How many ticks count as one repeat-hit window when tracking suspicious hit chains.")
                .defineInRange("repeatHitWindowTicks", 12, 2, 200);
        REPEAT_HIT_THRESHOLD = builder.comment("How many repeated hits inside the window trigger a repeat-hit-chain alert.")
                .defineInRange("repeatHitThreshold", 4, 2, 32);
        RELAXED_REPEAT_HIT_WINDOW_TICKS = builder.comment("Repeat-hit window for namespaces that should be treated more leniently, such as combo-heavy combat mods.")
                .defineInRange("relaxedRepeatHitWindowTicks", 20, 2, 200);
        RELAXED_REPEAT_HIT_THRESHOLD = builder.comment("Repeat-hit threshold for namespaces that should be treated more leniently before alerts or fuse logic can trigger.")
                .defineInRange("relaxedRepeatHitThreshold", 7, 2, 64);
        FUSE_REQUIRES_RECENT_LAG = builder.comment("Require a recent slow server tick before experimental repeat-hit fuse can cut off a combat chain.")
                .define("fuseRequiresRecentLag", true);
        FUSE_RECENT_LAG_MILLIS = builder.comment("A server tick must take at least this many milliseconds to count as recent lag for fuse gating.")
                .defineInRange("fuseRecentLagMillis", 150, 50, 5000);
        FUSE_LAG_MEMORY_TICKS = builder.comment("How many server ticks the monitor should remember a recent lag spike for fuse gating.")
                .defineInRange("fuseLagMemoryTicks", 40, 1, 400);
        LOG_PROJECTILE_IMPACTS = builder.comment("Record watched projectile impacts before the hurt chain goes deeper.")
                .define("logProjectileImpacts", true);
        ENABLE_REPEAT_HIT_FUSE = builder.comment("Experimentally cut off suspicious repeated projectile hit chains by canceling the hit and discarding the direct projectile.")
                .define("enableRepeatHitFuse", true);
        CHAT_NOTIFICATIONS = builder.comment("Send anomaly summaries to nearby players.")
                .define("chatNotifications", true);
        LOG_DAMAGE_EVENTS = builder.comment("Record suspicious nearby damage chains for watched mods.")
                .define("logDamageEvents", true);
        ENABLE_EXPERIMENTAL_CLEANUP = builder.comment("Allow the anomaly probe and commands to remove cleanup candidates.")
                .define("enableExperimentalCleanup", true);
        ENABLE_DANGEROUS_ENTITY_RESCUE = builder.comment("Allow the monitor to rescue saves from known dangerous combat entities when they first join the world.")
                .define("enableDangerousEntityRescue", true);
        DANGEROUS_ENTITY_RESCUE_MODE = builder.comment("How to handle known dangerous entities on world join. Supported: log, warn, discard_on_load")
                .define("dangerousEntityRescueMode", "discard_on_load");
        // The four namespace lists check each element with isValidNamespace, so blank entries and
        // entries containing a colon fail validation; an empty list is allowed.
        WATCHED_NAMESPACES = builder.comment(
                        "Namespaces to prioritize when scanning combat and adventure entities.",
                        "These defaults focus on popular combat-heavy mods and the current pack's higher-risk chains."
                )
                .defineListAllowEmpty("watchedNamespaces", List.of(
                        "goety", "goetyawaken", "goety_revelation", "goety_cataclysm", "goety_spillage", "cataclysm", "alexsmobs", "alexscaves",
                        "mowziesmobs", "iceandfire", "twilightforest", "legendarymonsters", "bosses_of_mass_destruction",
                        "illageandspillage", "meetyourfight", "slashblade", "slashblade_addon", "sbr_core", "murasame"
                ), EntityAnomalyMonitorConfig::isValidNamespace);
        WATCHED_DAMAGE_NAMESPACES = builder.comment("Damage type namespaces that should be logged even when the entity namespace is less obvious.")
                .defineListAllowEmpty("watchedDamageNamespaces", List.of(
                        "goety", "goety_revelation", "goetyawaken", "goety_spillage", "cataclysm", "iceandfire", "twilightforest",
                        "legendarymonsters", "bosses_of_mass_destruction", "slashblade", "slashblade_addon", "sbr_core", "murasame"
                ), EntityAnomalyMonitorConfig::isValidNamespace);
        RELAXED_FUSE_NAMESPACES = builder.comment("Namespaces that should still be monitored, but use a wider repeat-hit window and a higher threshold before fuse logic can trigger.")
                .defineListAllowEmpty("relaxedFuseNamespaces", List.of("slashblade", "slashblade_addon", "sbr_core", "murasame"), EntityAnomalyMonitorConfig::isValidNamespace);
        DISABLED_FUSE_NAMESPACES = builder.comment("Namespaces that should never trigger experimental repeat-hit fuse, while still allowing detection and logging.")
                .defineListAllowEmpty("disabledFuseNamespaces", List.of(), EntityAnomalyMonitorConfig::isValidNamespace);
        // The two rule lists only require non-blank strings here. Their real syntax is checked
        // later by the parsers, which drop bad entries instead of rejecting the whole list.
        CUSTOM_NAMESPACE_RULES = builder.comment(
                        "Fine-grained per-namespace overrides for combat chain detection.",
                        "Format: namespace:window=24,threshold=8,fuse=true",
                        "window and threshold are optional. fuse can be true or false."
                )
                .defineListAllowEmpty("customNamespaceRules", List.of(
                        "goety:window=10,threshold=4,fuse=true",
                        "slashblade:window=24,threshold=8,fuse=true",
                        "sbr_core:window=24,threshold=8,fuse=true",
                        "murasame:window=24,threshold=10,fuse=false"
                ), value -> value instanceof String string && !string.trim().isEmpty());
        SPECIAL_CHAIN_RULES = builder.comment(
                        "High-risk combat chain rules.",
                        "Format: direct_namespace=goety,victimState=immortal_like,action=fuse",
                        "Supported keys: direct, direct_namespace, victim, victim_namespace, attacker, attacker_namespace, damage_namespace, victimState, action",
                        "Supported actions: log, fuse, disable-fuse, cooldown",
                        "Optional key: cooldownTicks=20"
                )
                .defineListAllowEmpty("specialChainRules", List.of(
                        "direct_namespace=goety,victimState=immortal_like,action=log",
                        "direct_namespace=goetyawaken,victimState=immortal_like,action=log",
                        "direct_namespace=goety_revelation,victimState=immortal_like,action=log",
                        "direct_namespace=slashblade,victimState=immortal_like,action=log",
                        "direct_namespace=sbr_core,victimState=immortal_like,action=log",
                        "direct_namespace=murasame,victimState=immortal_like,action=cooldown,cooldownTicks=12"
                ), value -> value instanceof String string && !string.trim().isEmpty());
        // Entity ids must contain a colon to pass validation, which separates them from the bare
        // namespaces in the lists above.
        KNOWN_DANGEROUS_ENTITIES = builder.comment(
                        "Specific entity ids that are known to destabilize or crash combat-heavy saves during early ticking.",
                        "These are handled by the rescue mode before deeper combat monitoring has a chance to run."
                )
                .defineListAllowEmpty("knownDangerousEntities", List.of(
                        "goetyawaken:endersent_servant"
                ), value -> value instanceof String string && !string.trim().isEmpty() && string.contains(":"));
        // pop closes the monitoring section before build. build must come last so the spec covers
        // every value defined above.
        builder.pop();
        SPEC = builder.build();
    }

    /**
     * The element validator for the namespace lists. It accepts only a String that is not blank
     * and has no colon: "mymod" passes, while "mymod:thing" and "  " fail. The colon check runs on
     * the untrimmed string.
     */
    private static boolean isValidNamespace(Object value) {
        return value instanceof String string && !string.trim().isEmpty() && !string.contains(":");
    }

    /**
     * Returns the cached set if present; otherwise it builds the set from the current list via
     * toNamespaceSet and stores it. The other three namespace getters follow the same pattern for
     * their own lists.
     */
    public static Set<String> watchedNamespaces() {
        // Reading the volatile field once into a local means the null check and the return see the
        // same value, even if clearRuntimeCaches runs in between.
        Set<String> cached = cachedWatchedNamespaces;
        if (cached == null) {
            cached = toNamespaceSet(WATCHED_NAMESPACES.get());
            cachedWatchedNamespaces = cached;
        }
        return cached;
    }

    public static Set<String> watchedDamageNamespaces() {
        Set<String> cached = cachedWatchedDamageNamespaces;
        if (cached == null) {
            cached = toNamespaceSet(WATCHED_DAMAGE_NAMESPACES.get());
            cachedWatchedDamageNamespaces = cached;
        }
        return cached;
    }

    public static Set<String> relaxedFuseNamespaces() {
        Set<String> cached = cachedRelaxedFuseNamespaces;
        if (cached == null) {
            cached = toNamespaceSet(RELAXED_FUSE_NAMESPACES.get());
            cachedRelaxedFuseNamespaces = cached;
        }
        return cached;
    }

    public static Set<String> disabledFuseNamespaces() {
        Set<String> cached = cachedDisabledFuseNamespaces;
        if (cached == null) {
            cached = toNamespaceSet(DISABLED_FUSE_NAMESPACES.get());
            cachedDisabledFuseNamespaces = cached;
        }
        return cached;
    }

    /**
     * Parses each entry and skips the nulls from parseNamespaceRule. When two entries share a
     * namespace, the later one wins because put replaces the earlier value. Map.copyOf makes the
     * cached map unmodifiable, and its iteration order is unspecified.
     */
    public static Map<String, NamespaceRule> customNamespaceRules() {
        Map<String, NamespaceRule> cached = cachedCustomNamespaceRules;
        if (cached == null) {
            Map<String, NamespaceRule> rules = new LinkedHashMap<>();
            for (String entry : CUSTOM_NAMESPACE_RULES.get()) {
                NamespaceRule parsed = parseNamespaceRule(entry);
                if (parsed != null) {
                    rules.put(parsed.namespace(), parsed);
                }
            }
            cached = Map.copyOf(rules);
            cachedCustomNamespaceRules = cached;
        }
        return cached;
    }

    /**
     * Keeps entries in config order, minus those that fail to parse. toList returns an
     * unmodifiable list, so callers cannot alter the cache.
     */
    public static List<SpecialChainRule> specialChainRules() {
        List<SpecialChainRule> cached = cachedSpecialChainRules;
        if (cached == null) {
            cached = SPECIAL_CHAIN_RULES.get().stream()
                    .map(EntityAnomalyMonitorConfig::parseSpecialChainRule)
                    .filter(rule -> rule != null)
                    .toList();
            cachedSpecialChainRules = cached;
        }
        return cached;
    }

    /**
     * Trims each id and keeps only non-empty ones that contain a colon. The validator tested the
     * untrimmed string, so this check repeats after trimming. Duplicates collapse while first-seen
     * order is kept.
     */
    public static Set<String> knownDangerousEntities() {
        Set<String> cached = cachedKnownDangerousEntities;
        if (cached == null) {
            cached = KNOWN_DANGEROUS_ENTITIES.get().stream()
                    .map(String::trim)
                    .filter(s -> !s.isEmpty() && s.contains(":"))
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            cachedKnownDangerousEntities = cached;
        }
        return cached;
    }

    /**
     * Matching is case-insensitive after trimming: " Warn " becomes "warn" and maps to WARN, while
     * "discard" and "remove" are aliases for DISCARD_ON_LOAD.
     */
    public static DangerousEntityRescueMode dangerousEntityRescueMode() {
        DangerousEntityRescueMode cached = cachedDangerousEntityRescueMode;
        if (cached == null) {
            String raw = DANGEROUS_ENTITY_RESCUE_MODE.get();
            // A null setting falls back to DISCARD_ON_LOAD, the same mode the default string
            // names.
            if (raw == null) {
                cached = DangerousEntityRescueMode.DISCARD_ON_LOAD;
            } else {
                cached = switch (raw.trim().toLowerCase(Locale.ROOT)) {
                    case "log" -> DangerousEntityRescueMode.LOG;
                    case "warn" -> DangerousEntityRescueMode.WARN;
                    case "discard_on_load", "discard", "remove" -> DangerousEntityRescueMode.DISCARD_ON_LOAD;
                    // Any unrecognised text, such as "delete", also yields DISCARD_ON_LOAD rather
                    // than an error.
                    default -> DangerousEntityRescueMode.DISCARD_ON_LOAD;
                };
            }
            cachedDangerousEntityRescueMode = cached;
        }
        return cached;
    }

    /**
     * Only nulls the fields; nothing is re-parsed until each getter is next called, so the parsing
     * cost moves to the first read after a config load or reload.
     */
    public static void clearRuntimeCaches() {
        cachedWatchedNamespaces = null;
        cachedWatchedDamageNamespaces = null;
        cachedRelaxedFuseNamespaces = null;
        cachedDisabledFuseNamespaces = null;
        cachedCustomNamespaceRules = null;
        cachedSpecialChainRules = null;
        cachedKnownDangerousEntities = null;
        cachedDangerousEntityRescueMode = null;
    }

    /**
     * Trims entries, drops empty ones and collapses duplicates in first-seen order; for example,
     * [" a", "a ", "b"] gives {a, b}. Letter case is left as written.
     */
    private static Set<String> toNamespaceSet(List<? extends String> values) {
        return values.stream()
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Splits at the first colon into a namespace and a comma-separated list of key=value settings.
     * For example, "ns:window=24,threshold=8,fuse=true" yields NamespaceRule("ns", 24, 8, true),
     * while "ns:threshold=5" leaves window and fuse null.
     */
    private static NamespaceRule parseNamespaceRule(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isEmpty()) {
            return null;
        }
        int split = value.indexOf(':');
        // Rejects a colon at the very start or end, as in ":window=3" or "ns:", since the
        // namespace or the settings would then be empty. An entry with no colon gives -1 and is
        // rejected too.
        if (split <= 0 || split >= value.length() - 1) {
            return null;
        }
        String namespace = value.substring(0, split).trim();
        if (namespace.isEmpty() || namespace.contains(":")) {
            return null;
        }
        Integer window = null;
        Integer threshold = null;
        Boolean fuse = null;
        // Tokens that are blank or lack an equals sign are skipped and unknown keys are ignored,
        // so a typo in a key silently drops that setting but keeps the rule.
        for (String token : value.substring(split + 1).split(",")) {
            String trimmed = token.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            String[] pair = trimmed.split("=", 2);
            if (pair.length != 2) {
                continue;
            }
            String key = pair[0].trim();
            String rawSetting = pair[1].trim();
            try {
                // A later duplicate key overwrites the earlier value; for example,
                // window=5,window=9 keeps 9.
                switch (key) {
                    case "window" -> window = Integer.parseInt(rawSetting);
                    case "threshold" -> threshold = Integer.parseInt(rawSetting);
                    // Boolean.parseBoolean gives true only for "true" in any letter case. Any
                    // other text, such as "yes", sets fuse to false rather than leaving it null.
                    case "fuse" -> fuse = Boolean.parseBoolean(rawSetting);
                    default -> {
                    }
                }
            } catch (NumberFormatException ignored) {
                // A non-numeric window or threshold, such as window=abc, discards the whole entry,
                // not just that setting.
                return null;
            }
        }
        return new NamespaceRule(namespace, window, threshold, fuse);
    }

    /**
     * Reads comma-separated key=value pairs with no namespace prefix. For example,
     * "direct_namespace=ns,victimState=s,action=cooldown,cooldownTicks=12" yields a rule with
     * those four fields set and every other field null.
     */
    private static SpecialChainRule parseSpecialChainRule(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isEmpty()) {
            return null;
        }
        String direct = null;
        String directNamespace = null;
        String victim = null;
        String victimNamespace = null;
        String attacker = null;
        String attackerNamespace = null;
        String damageNamespace = null;
        String victimState = null;
        String action = null;
        Integer cooldownTicks = null;
        for (String token : value.split(",")) {
            String trimmed = token.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            // The split happens at the first equals sign only, so a value may itself contain '=';
            // tokens with no equals sign are skipped.
            String[] pair = trimmed.split("=", 2);
            if (pair.length != 2) {
                continue;
            }
            String key = pair[0].trim();
            String setting = pair[1].trim();
            try {
                // Keys are matched case-sensitively. victimState and cooldownTicks are camel case
                // while the rest use underscores, so victim_state would be ignored as an unknown
                // key.
                switch (key) {
                    case "direct" -> direct = setting;
                    case "direct_namespace" -> directNamespace = setting;
                    case "victim" -> victim = setting;
                    case "victim_namespace" -> victimNamespace = setting;
                    case "attacker" -> attacker = setting;
                    case "attacker_namespace" -> attackerNamespace = setting;
                    case "damage_namespace" -> damageNamespace = setting;
                    case "victimState" -> victimState = setting;
                    case "action" -> action = setting;
                    case "cooldownTicks" -> cooldownTicks = Integer.parseInt(setting);
                    default -> {
                    }
                }
            } catch (NumberFormatException ignored) {
                // A non-integer cooldownTicks discards the whole rule.
                return null;
            }
        }
        // action is the only required key; without it the rule is dropped even if every match key
        // is present. Its text is not checked against the supported actions here.
        if (action == null || action.isEmpty()) {
            return null;
        }
        return new SpecialChainRule(direct, directNamespace, victim, victimNamespace, attacker, attackerNamespace, damageNamespace, victimState, action, cooldownTicks);
    }
}
