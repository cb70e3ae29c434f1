/*
 * Wires the mod into Forge when it is constructed. It attaches a deferred item register and a
 * config listener to the mod event bus, registers the common config, and puts a command handler
 * and an AnomalyMonitorService instance on the global Forge bus. When this mod's spec loads or
 * reloads, the config's parsed caches are dropped so the next read re-parses the current values.
 */
package com.solrebex.entityanomalymonitor;

import com.solrebex.entityanomalymonitor.command.EntityAnomalyMonitorCommands;
import com.solrebex.entityanomalymonitor.config.EntityAnomalyMonitorConfig;
import com.solrebex.entityanomalymonitor.item.AnomalyProbeItem;
import com.solrebex.entityanomalymonitor.monitor.AnomalyMonitorService;

import net.minecraft.world.item.Item;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod(EntityAnomalyMonitorMod.MOD_ID)
public class EntityAnomalyMonitorMod {
    public static final String MOD_ID = "entityanomalymonitor";
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);
    /**
     * The supplier runs only when the deferred register fires on the mod bus, not when this class
     * loads.
     */
    public static final RegistryObject<Item> ANOMALY_PROBE = ITEMS.register("anomaly_probe",
            () -> new AnomalyProbeItem(new Item.Properties().m_41487_(1)));

    public EntityAnomalyMonitorMod() {
        ITEMS.register(FMLJavaModLoadingContext.get().getModEventBus());
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, EntityAnomalyMonitorConfig.SPEC);
        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::onModConfigEvent);
        MinecraftForge.EVENT_BUS.register(new EntityAnomalyMonitorCommands());
        MinecraftForge.EVENT_BUS.register(new AnomalyMonitorService());
    }

    private void onModConfigEvent(ModConfigEvent event) {
        // The spec is compared by identity, so config events for any other spec leave these caches
        // alone.
        if (event.getConfig().getSpec() == EntityAnomalyMonitorConfig.SPEC) {
            EntityAnomalyMonitorConfig.clearRuntimeCaches();
        }
    }
}
