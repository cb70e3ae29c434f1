/*
 * Adds a scananomalies command with a cleanup subcommand. Each runs only for a ServerPlayer
 * source, hands that player to the monitor service, and returns the service's int result as the
 * command result.
 */
package com.solrebex.entityanomalymonitor.command;

import com.solrebex.entityanomalymonitor.monitor.AnomalyMonitorService;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EntityAnomalyMonitorCommands {
    /**
     * This handler only runs because the mod class registers an instance of this class on the
     * Forge event bus.
     */
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("scananomalies")
                .requires(source -> source.m_6761_(0))
                .executes(context -> runScan(context.getSource()))
                .then(Commands.m_82127_("cleanup").executes(context -> runCleanup(context.getSource()))));
    }

    private int runScan(CommandSourceStack source) {
        // Only a ServerPlayer source is passed on; any other source returns 0 without calling the
        // service.
        if (source.m_81373_() instanceof ServerPlayer player) {
            return AnomalyMonitorService.manualScan(player);
        }
        return 0;
    }

    private int runCleanup(CommandSourceStack source) {
        // Uses the same player gate as runScan, but delegates to the cleanup call instead.
        if (source.m_81373_() instanceof ServerPlayer player) {
            return AnomalyMonitorService.cleanupAround(player);
        }
        return 0;
    }
}
