/*
 * Keeps the client's battle-meter value, clamped to 0–500, and drives the "ultimate ready"
 * indicators from it. accept records each change with a timestamp, which displayedPoints and
 * readySeconds use, and forwards the value to NOTICE only while an ultimate is equipped and off
 * cooldown. readyNotification draws the central notice after the GUI renders and stamps
 * noticeDrawnAt. renderCompact, called from elsewhere, reads that stamp to hold back its own copy
 * briefly and then fade it in. Logging out resets the meter and the notice.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.combat.ChampionsUltimateAttacks;
import com.dragonminez.champions.fusion.FusionControls;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * HUD ambiental de la Batalla, auto-oculto por Tab/F1/F3.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ChampionsBattleMeterHud {
    /**
     * The current meter value, always kept within 0–500; bars and the compact notice derive from
     * it.
     */
    private static int points;
    /**
     * The value before the last change, used as the starting point of the rising animation.
     */
    private static int previous;
    private static long changedAt;
    private static final UltimateReadyNoticeState NOTICE = new UltimateReadyNoticeState();
    /**
     * Stays 0 until the central notice is first drawn; renderCompact treats 0 as "never drawn" and
     * shows at full opacity.
     */
    private static long noticeDrawnAt;

    private ChampionsBattleMeterHud() {}

    /**
     * Una repetición del mismo total queda clampada y no inventa animación; cada cambio real
     * siempre se representa.
     */
    public static void accept(int value) {
        // Clamping before the comparison makes an out-of-range repeat a no-op. For example, after
        // 600 has been stored as 500, a second 600 also clamps to 500 and returns early.
        value = Math.max(0, Math.min(500, value));
        if (value == points) return;
        previous = points;
        points = Math.max(0, Math.min(500, value));
        changedAt = System.nanoTime();

        // Sin ultimate equipada se cancela un aviso pendiente.
        if (hasEquippedUltimate()) NOTICE.accept(points, changedAt);
        else NOTICE.reset();
    }

    public static int bars() {
        // Integer division, so 499 gives 4 bars and only exactly 500 gives 5.
        return points / 100;
    }

    /**
     * Returns true only if some equipped slot maps to an unlocked technique that counts as an
     * ultimate and has no cooldown ticks remaining. With no HUD player or no stats, it returns
     * false.
     */
    private static boolean hasEquippedUltimate() {
        Player player = FusionClient.hudPlayer();
        return player != null && StatsProvider.get(StatsCapability.INSTANCE, player).map(data -> {
            for (String id : data.getTechniques().getEquippedSlots()) {
                if (id != null && ChampionsUltimateAttacks.isUltimate(data.getTechniques().getUnlockedTechniques().get(id)) &&
                        ChampionsCombatClientState.cooldownRemainingTicks(
                        "TechniqueCooldown_" + id) <= 0) {
                    return true;
                }
            }
            return false;
        }).orElse(false);
    }

    // Segundos desde el último cambio del medidor.
    public static double readySeconds() {
        return (System.nanoTime() - changedAt) / 1_000_000_000.0;
    }

    public static float displayedPoints() {
        // Rises are eased over 160 ms with a quadratic ease-out, while drops show the new value at
        // once. For example, going from 100 to 200 shows 175 after 80 ms, because progress 0.5
        // gives 100 + 100 × (1 − 0.25).
        float progress = Math.min(1.0F, Math.max(0.0F, (System.nanoTime() - changedAt) / 160_000_000.0F));
        if (points < previous) return points;
        return previous + (points - previous) * (1.0F - (1.0F - progress) * (1.0F - progress));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        previous = 0;
        points = 0;
        changedAt = 0;
        NOTICE.reset();
    }

    /**
     * Dibuja el aviso central de ultimate preparada.
     */
    @SubscribeEvent
    public static void readyNotification(RenderGuiEvent.Post event) {
        // A missing ultimate or a disabled setting resets the notice, but the remaining hide
        // conditions just skip drawing, so the notice keeps aging while hidden.
        if (TabListGate.hidesHud()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (!hasEquippedUltimate() || !ConfigManager.getUserConfig().isShowUltimateReadyNotice()) {
            NOTICE.reset();
            return;
        }
        if (mc.f_91074_ == null || mc.f_91080_ != null || mc.f_91066_.f_92062_ || mc.f_91066_.f_92063_ ||
                ChampionsCinematicClientState.isLocalHudHidden() ||
                (mc.f_91074_.m_5833_() && !FusionControls.passenger(mc.f_91074_))) {
            return;
        }

        double visibleSeconds = NOTICE.age(System.nanoTime());
        float alpha = UltimateReadyNoticeState.opacity(visibleSeconds);
        // The notice is treated as invisible below 4% opacity, so the overlay slot is not claimed
        // and noticeDrawnAt is not refreshed.
        if (alpha < 0.04F) return;

        GuiGraphics g = event.getGuiGraphics();
        MutableComponent text = Component.m_237115_("champions.meter.ready").m_130948_(
                Style.f_131099_.m_131150_(ChampionsMenuTheme.font()));
        int width = mc.f_91062_.m_92852_(text) + 32;
        int x = (mc.m_91268_().m_85445_() - width) / 2;
        // The notice is centred horizontally and placed at y = 54, or at a quarter of the screen
        // height on short windows.
        int y = Math.min(54, mc.m_91268_().m_85446_() / 4);
        // Si el aviso no encuentra hueco, no se dibuja.
        OverlayPacking.Box slot = ChampionsOverlayFrame.placeLate("ultimate_ready", width, 32, x, y - 5);
        if (slot == null) return;
        x = slot.x();
        // The slot is requested 5 pixels above the text line, so the 5 is added back to keep the
        // text inside the reserved box.
        y = slot.y() + 5;
        int a = Math.round(alpha * 255.0F);
        g.m_280168_().m_85836_();
        g.m_280588_(slot.x(), slot.y(), slot.x() + slot.width(), slot.y() + slot.height());
        // The background alpha is 55% of the text alpha, packed into the top byte of the
        // gradient's start colour.
        g.m_280024_(x, y - 5, x + width, y + 20, (int) (a * 0.55F) << 24 | 0x101c27, 0x101c27);
        UltimateReadyMoteRenderer.draw(g, x + 8, y + 16, width - 16, 11, visibleSeconds, alpha);
        g.m_280614_(mc.f_91062_, text, x + 16, y + 3, (a << 24) | 0xffe1a0, true);
        g.m_280168_().m_85849_();
        g.m_280618_();
        // Refreshed on every visible frame, so the compact copy stays hidden while the central
        // notice is showing and fades in only after it stops.
        noticeDrawnAt = System.nanoTime();
    }

    public static void render(GuiGraphics g, int x, int y) {
        renderCompact(g, x, y, 176);
    }

    /**
     * Representación compacta del aviso de ultimate preparada.
     */
    public static void renderCompact(GuiGraphics g, int x, int y, int width) {
        renderCompact(g, x, y, width, 1.0F);
    }

    public static void renderCompact(GuiGraphics g, int x, int y, int width, float opacity) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null || mc.f_91066_.f_92062_ || mc.f_91066_.f_92063_ ||
                (mc.f_91074_.m_5833_() && !FusionControls.passenger(mc.f_91074_)) ||
                ChampionsCinematicClientState.isLocalHudHidden() ||
                !StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_)
                        .map(given -> given.getStatus().isHasCreatedCharacter())
                        .orElse(false)) return;
        // Solo se muestra con el medidor lleno.
        boolean showReadyNotice = hasEquippedUltimate() && bars() == 5 &&
                ConfigManager.getUserConfig().isShowUltimateReadyNotice();
        if (!showReadyNotice) return;

        // Tras el aviso central espera 150 ms y reaparece a lo largo de 250 ms.
        long now = System.nanoTime();
        // After the central notice stops, the compact copy stays hidden for 150 ms and then fades
        // in over 250 ms. For example, 300 ms after the last central draw, eased = (300 − 150) /
        // 250 = 0.6.
        long sinceNotice = now - noticeDrawnAt;
        if (noticeDrawnAt != 0 && sinceNotice < 150_000_000L) return;
        float eased = noticeDrawnAt == 0 ? 1.0F : Math.min(1.0F, (sinceNotice - 150_000_000L) / 250_000_000.0F);
        // The caller's opacity is clamped to 0–1 before easing, and alpha values below 4 out of
        // 255 draw nothing.
        float base = Math.max(0.0F, Math.min(1.0F, opacity)) * eased;
        int alpha = Math.round(base * 255.0F);
        if (alpha < 4) return;
        g.m_280614_(mc.f_91062_, Component.m_237115_("champions.meter.ready").m_130948_(
                Style.f_131099_.m_131150_(ChampionsMenuTheme.font())), x + 4, y + 4,
                (alpha << 24) | 0xffe1a0, true);
    }

}
