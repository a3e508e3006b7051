package com.dragonminez.common.network.C2S;

import com.dragonminez.champions.transformation.TransformacaoCinematicService;
import com.dragonminez.champions.transformation.TransformationPresentationService;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.PacketRateLimiter;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.extras.ActionMode;
import com.dragonminez.server.events.players.StatsEvents;
import com.dragonminez.server.events.players.TickHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.NetworkEvent;

/**
 * An action of the selected action mode run at once. INSTANT_RELEASE (the instant transform key)
 * completes the charge of the selected form or stack form without waiting for it.
 * SELECT_FORM (a form chosen in the utility menu) makes the action key transform: into the race
 * forms, or into the stack forms of the chosen stack group.
 */
public class ExecuteActionC2S {

    public enum ActionType {
        INSTANT_RELEASE,
        SELECT_FORM
    }

    private static final int GROUP_CAP = 64;

    /** At most one instant release per half second. */
    private static final long INTERVAL_NANOS = 500_000_000L;

    private final ActionType action;
    private final String group;
    private final boolean stack;

    public ExecuteActionC2S(ActionType action) {
        this(action, "", false);
    }

    public ExecuteActionC2S(ActionType action, String group, boolean stack) {
        this.action = action == null ? ActionType.INSTANT_RELEASE : action;
        this.group = group == null ? "" : group;
        this.stack = stack;
    }

    public static void encode(ExecuteActionC2S msg, FriendlyByteBuf buf) {
        buf.m_130068_(msg.action);
        buf.m_130072_(msg.group, GROUP_CAP);
        buf.writeBoolean(msg.stack);
    }

    public static ExecuteActionC2S decode(FriendlyByteBuf buf) {
        return new ExecuteActionC2S(buf.m_130066_(ActionType.class), buf.m_130136_(GROUP_CAP), buf.readBoolean());
    }

    public static void handle(ExecuteActionC2S msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null || !player.m_6084_() || player.m_5833_()) return;
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (data == null || !data.getStatus().isHasCreatedCharacter() || data.getStatus().isStunned()) return;
            if (msg.action == ActionType.INSTANT_RELEASE) {
                ActionMode mode = data.getStatus().getSelectedAction();
                if (mode != ActionMode.FORM && mode != ActionMode.STACK) return;
                if (!PacketRateLimiter.allow(player.m_20148_(), "instant_release", System.nanoTime(), INTERVAL_NANOS)) return;
                // The instant transformation's scene is resolved before the change and opened after
                // it, when the form changed.
                TransformacaoCinematicService.Instantanea cena =
                        TransformacaoCinematicService.antesDaInstantanea(player, data, mode == ActionMode.STACK);
                String before = TransformationPresentationService.identity(data, mode);
                TickHandler.concluirCarga(player, data);
                TransformacaoCinematicService.depoisDaInstantanea(player, data, cena,
                        !before.equals(TransformationPresentationService.identity(data, mode)));
            } else if (msg.action == ActionType.SELECT_FORM) {
                if (msg.stack) {
                    if (ConfigManager.getStackFormGroup(msg.group) == null) return;
                    data.getCharacter().setSelectedStackFormGroup(msg.group);
                }
                data.getStatus().setSelectedAction(msg.stack ? ActionMode.STACK : ActionMode.FORM);
                NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Puts the player in the divine form {@code form} of {@code group} (a divine swap has already
     * checked and marked the change), then brings the resources and health in line with the new
     * maxima and sends the new state. {@code sobe} tells whether the swap goes up a form. The swap
     * is announced as a {@link DMZEvent.FormChangeEvent}; cancelling it leaves the form as it was.
     */
    public static void aplicarTrocaDivina(ServerPlayer player, StatsData data, FormConfig.FormData form, String group,
            boolean sobe) {
        if (player == null || data == null || form == null || group == null) return;
        if (MinecraftForge.EVENT_BUS.post(new DMZEvent.FormChangeEvent(player, data.getCharacter().getActiveFormGroup(),
                data.getCharacter().getActiveForm(), group, form.getName(), sobe))) return;
        StatsEvents.DerivedStatsSnapshot before = StatsEvents.captureDerivedStats(data);
        data.getCharacter().setActiveForm(group, form.getName());
        StatsEvents.publishStatMutation(player, data, before);
    }
}
