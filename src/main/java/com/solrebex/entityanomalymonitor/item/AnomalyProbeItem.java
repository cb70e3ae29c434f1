/*
 * An item with a mode stored in its stack tag and two actions. Using it either advances that mode
 * or runs a manual scan through AnomalyMonitorService and reports how many entries were recorded.
 * Using it on a living entity picks one of three handlers by the stored mode: inspect, remove only
 * if the monitor calls the entity a candidate, or remove without asking. The mode is saved as a
 * string id, and any id that matches no constant reads back as INSPECT.
 */
package com.solrebex.entityanomalymonitor.item;

import com.solrebex.entityanomalymonitor.monitor.AnomalyMonitorService;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class AnomalyProbeItem extends Item {
    /**
     * getMode and setMode must share this key so that the id written is the one read back.
     */
    private static final String MODE_KEY = "Mode";

    public AnomalyProbeItem(final Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(final Level level, final Player player, final InteractionHand hand) {
        final ItemStack stack = player.m_21120_(hand);
        // When this level check is true, the method returns early and neither changes the mode nor
        // scans.
        if (level.m_5776_()) {
            return InteractionResultHolder.m_19092_(stack, true);
        }

        final ServerPlayer serverPlayer = (ServerPlayer) player;
        // When this check is true, the mode advances one step and only its new name is shown; no
        // scan runs.
        if (player.m_6144_()) {
            final ProbeMode nextMode = getMode(stack).next();
            setMode(stack, nextMode);
            serverPlayer.m_5661_(Component.m_237113_("Anomaly Probe mode: " + nextMode.displayName()).m_130940_(ChatFormatting.AQUA), true);
            return InteractionResultHolder.m_19092_(stack, false);
        }

        // Locale.ROOT keeps the number formatting the same whatever the default locale is.
        final int findings = AnomalyMonitorService.manualScan(serverPlayer);
        serverPlayer.m_5661_(Component.m_237113_(String.format(Locale.ROOT, "Anomaly scan complete. %d suspicious entries recorded.", findings)).m_130940_(ChatFormatting.GRAY), false);
        return InteractionResultHolder.m_19092_(stack, false);
    }

    @Override
    public InteractionResult m_6880_(final ItemStack stack, final Player player, final LivingEntity target, final InteractionHand hand) {
        // Returns early unless the level check is false and the player is a ServerPlayer; the
        // level check's value is passed on as the result flag.
        if (player.m_9236_().m_5776_() || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.m_19078_(player.m_9236_().m_5776_());
        }

        final ProbeMode mode = getMode(stack);
        // A switch expression over an enum must cover every constant, so a new mode will not
        // compile until it has a case here.
        return switch (mode) {
            case INSPECT -> inspectTarget(serverPlayer, target);
            case CLEAN_SUSPECTED -> cleanupTarget(serverPlayer, target);
            case FORCE_REMOVE -> forceRemove(serverPlayer, target);
        };
    }

    private InteractionResult inspectTarget(final ServerPlayer player, final LivingEntity target) {
        player.m_5661_(AnomalyMonitorService.inspectEntity(target), false);
        return InteractionResult.SUCCESS;
    }

    /**
     * A false answer from the service gives a warning and CONSUME instead of SUCCESS.
     */
    private InteractionResult cleanupTarget(final ServerPlayer player, final LivingEntity target) {
        if (AnomalyMonitorService.cleanupEntityIfCandidate(player, target)) {
            return InteractionResult.SUCCESS;
        }

        player.m_5661_(Component.m_237113_("Target is not currently considered a cleanup candidate.").m_130940_(ChatFormatting.YELLOW), false);
        return InteractionResult.CONSUME;
    }

    /**
     * Unlike cleanupTarget, this skips the monitor's candidate check entirely.
     */
    private InteractionResult forceRemove(final ServerPlayer player, final LivingEntity target) {
        target.m_146870_();
        player.m_5661_(Component.m_237113_("Force-removed " + AnomalyMonitorService.entityId(target)).m_130940_(ChatFormatting.RED), false);
        return InteractionResult.SUCCESS;
    }

    private static ProbeMode getMode(final ItemStack stack) {
        final CompoundTag tag = stack.m_41784_();
        return ProbeMode.fromId(tag.m_128461_(MODE_KEY));
    }

    private static void setMode(final ItemStack stack, final ProbeMode mode) {
        stack.m_41784_().m_128359_(MODE_KEY, mode.id());
    }

    /**
     * id is what goes into the tag; displayName is only used in chat text.
     */
    private enum ProbeMode {
        INSPECT("inspect", "Inspect"),
        CLEAN_SUSPECTED("clean_suspected", "Clean Suspected"),
        FORCE_REMOVE("force_remove", "Force Remove");

        private final String id;
        private final String displayName;

        ProbeMode(final String id, final String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        public String id() {
            return this.id;
        }

        public String displayName() {
            return this.displayName;
        }

        /**
         * The index wraps around: FORCE_REMOVE has ordinal 2, (2 + 1) % 3 = 0, so the next mode is
         * INSPECT.
         */
        public ProbeMode next() {
            final ProbeMode[] values = values();
            return values[(ordinal() + 1) % values.length];
        }

        /**
         * A null or unknown id matches no constant, so the loop ends and INSPECT is returned.
         */
        public static ProbeMode fromId(final String id) {
            for (final ProbeMode mode : values()) {
                if (mode.id.equals(id)) {
                    return mode;
                }
            }
            return INSPECT;
        }
    }
}
