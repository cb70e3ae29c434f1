/*
 * Checks how the mod reads its config. Cached values are cleared only by a reload event for the
 * mod's own config. Custom namespace rules and special chain rules are parsed entry by entry, with
 * malformed entries dropped. The rescue mode accepts loose spellings, and list validators refuse
 * malformed lists. Each change goes through Host.withConfig or is undone in a finally block, so
 * later tests see the defaults.
 */
package com.solrebex.entityanomalymonitor;

import static com.solrebex.entityanomalymonitor.Host.withConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.solrebex.entityanomalymonitor.config.EntityAnomalyMonitorConfig;
import com.solrebex.entityanomalymonitor.config.EntityAnomalyMonitorConfig.DangerousEntityRescueMode;
import com.solrebex.entityanomalymonitor.config.EntityAnomalyMonitorConfig.NamespaceRule;
import com.solrebex.entityanomalymonitor.config.EntityAnomalyMonitorConfig.SpecialChainRule;
import com.solrebex.entityanomalymonitor.monitor.AnomalyMonitorService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import org.junit.jupiter.api.Test;

class ConfigTest {
    @Test
    void reloadingTheModsConfigClearsWhatWasCached() {
        Host host = new Host();
        // newmod is not watched by default, so this zero-health ghost is found only once the
        // widened namespace list is read.
        host.undying("newmod:ghost", 0.0F, 3.0D);
        List<? extends String> before = EntityAnomalyMonitorConfig.WATCHED_NAMESPACES.get();
        List<String> widened = new ArrayList<>(before);
        widened.add("newmod");
        assertEquals(0, AnomalyMonitorService.manualScan(host.player));
        EntityAnomalyMonitorConfig.WATCHED_NAMESPACES.set(widened);
        try {
            // A reload event carrying another mod's config leaves the cached namespaces as they
            // were, so the scan still finds nothing.
            ModConfig otherMods = new ModConfig(ModConfig.Type.COMMON, new ForgeConfigSpec.Builder().build());
            FMLJavaModLoadingContext.get().getModEventBus().post(new ModConfigEvent.Reloading(otherMods));
            assertEquals(0, AnomalyMonitorService.manualScan(host.player));
            // Only reloading the mod's own config picks up the widened list.
            Host.reloadConfig();
            assertEquals(1, AnomalyMonitorService.manualScan(host.player));
        } finally {
            // Restoring and reloading in finally keeps the widened list from leaking into other
            // tests even when an assert fails.
            EntityAnomalyMonitorConfig.WATCHED_NAMESPACES.set(before);
            Host.reloadConfig();
        }
    }

    @Test
    void customNamespaceRulesParseOrAreDropped() {
        // The defaults read as namespace, window, threshold and fuse: goety gets 10, 4 and fuse
        // on, murasame 24, 10 and fuse off.
        assertEquals(new NamespaceRule("goety", 10, 4, true), EntityAnomalyMonitorConfig.customNamespaceRules().get("goety"));
        assertEquals(new NamespaceRule("murasame", 24, 10, false), EntityAnomalyMonitorConfig.customNamespaceRules().get("murasame"));
        // Three entries are dropped: one with no namespace, one with no settings and one with a
        // non-numeric window. An unknown key such as color is ignored, and settings that are left
        // out stay null.
        List<String> entries = List.of(":window=3", "nosettings:", "bad:window=x", "odd:color=red,threshold=5", "partial:fuse=false");
        withConfig(EntityAnomalyMonitorConfig.CUSTOM_NAMESPACE_RULES, entries, () -> {
            Map<String, NamespaceRule> rules = EntityAnomalyMonitorConfig.customNamespaceRules();
            assertEquals(Set.of("odd", "partial"), rules.keySet());
            assertEquals(new NamespaceRule("odd", null, 5, null), rules.get("odd"));
            assertEquals(new NamespaceRule("partial", null, null, false), rules.get("partial"));
        });
    }

    @Test
    void specialChainRulesReadEveryKeyOrAreDropped() {
        // The first entry fills every field in order. The entry with no action is dropped, and so
        // is the one whose cooldown is not a number, leaving a single rule.
        List<String> entries = List.of(
                "direct=a:b,direct_namespace=a,victim=c:d,victim_namespace=c,attacker=e:f,attacker_namespace=e,"
                        + "damage_namespace=g,victimState=immortal_like,action=cooldown,cooldownTicks=7",
                "victim=c:d",
                "action=log,cooldownTicks=soon");
        withConfig(EntityAnomalyMonitorConfig.SPECIAL_CHAIN_RULES, entries, () -> assertEquals(
                List.of(new SpecialChainRule("a:b", "a", "c:d", "c", "e:f", "e", "g", "immortal_like", "cooldown", 7)),
                EntityAnomalyMonitorConfig.specialChainRules()));
    }

    @Test
    void rescueModeReadsItsSpellings() {
        // Case and surrounding spaces are ignored, and discard, remove and any unknown word all
        // give DISCARD_ON_LOAD; each case restores the value, so Map.of's iteration order does not
        // matter.
        Map<String, DangerousEntityRescueMode> spellings = Map.of(
                "log", DangerousEntityRescueMode.LOG,
                " WARN ", DangerousEntityRescueMode.WARN,
                "Discard", DangerousEntityRescueMode.DISCARD_ON_LOAD,
                "remove", DangerousEntityRescueMode.DISCARD_ON_LOAD,
                "explode", DangerousEntityRescueMode.DISCARD_ON_LOAD);
        spellings.forEach((raw, mode) -> withConfig(EntityAnomalyMonitorConfig.DANGEROUS_ENTITY_RESCUE_MODE, raw,
                () -> assertEquals(mode, EntityAnomalyMonitorConfig.dangerousEntityRescueMode(), raw)));
    }

    @Test
    void listValidatorsRefuseMalformedEntries() {
        List<? extends String> watched = EntityAnomalyMonitorConfig.WATCHED_NAMESPACES.get();
        // A list holding a full id where a namespace belongs is refused, and the very same list
        // object stays in place.
        EntityAnomalyMonitorConfig.WATCHED_NAMESPACES.set(List.of("goety", "goety:lich"));
        assertSame(watched, EntityAnomalyMonitorConfig.WATCHED_NAMESPACES.get());

        List<? extends String> dangerous = EntityAnomalyMonitorConfig.KNOWN_DANGEROUS_ENTITIES.get();
        // A dangerous-entity id without a namespace is refused in the same way, while a list of
        // full ids is taken and read back as a set.
        EntityAnomalyMonitorConfig.KNOWN_DANGEROUS_ENTITIES.set(List.of("goety:lich", "endersent_servant"));
        assertSame(dangerous, EntityAnomalyMonitorConfig.KNOWN_DANGEROUS_ENTITIES.get());
        withConfig(EntityAnomalyMonitorConfig.KNOWN_DANGEROUS_ENTITIES, List.of("goety:lich"),
                () -> assertEquals(Set.of("goety:lich"), EntityAnomalyMonitorConfig.knownDangerousEntities()));
    }
}
