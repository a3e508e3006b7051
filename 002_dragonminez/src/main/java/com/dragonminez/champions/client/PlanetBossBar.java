package com.dragonminez.champions.client;

import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.client.util.ChampionsExactDisplay;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Custom rendering for the planet boss bar: a health fill with a draining chip trail behind it, an optional
 * posture rail beneath, and a short fade-out ghost when a bar stops arriving. The vanilla boss-bar column is
 * pushed down below the Galactic Invasion stack.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class PlanetBossBar {
    private static final int W = 220;
    private static final int GAP = 2;
    private static final int ACCENT = 0xFFE0524A;
    /** A bar unseen for longer than this fades in again when it returns. */
    private static final long RETURN_GAP_MS = 500L;
    /** How long a bar that stopped arriving is still drawn as a fading ghost. */
    private static final long GHOST_MS = 300L;
    /** Time at which the current frame began. */
    private static long frameStart;

    /** Per-bar motion, keyed by the boss event's UUID. */
    private static final class Shown {
        float health = -1F;
        float chip = -1F;
        float posture;
        /** Fade-in progress from 0 to 1. */
        float presence;
        long seen;
        Component name;
        Component text;
        int top = -1;
        int height;
        boolean hasPosture;
    }

    private static final Map<UUID, Shown> SHOWN = new HashMap<>();
    private static int frameTop = Integer.MAX_VALUE;
    private static int frameBottom = Integer.MIN_VALUE;
    /** The column the boss bars occupied in the last frame. */
    private static int lastTop;
    private static int lastHeight;
    /** Bottom of the last drawn column, kept for a while after the bars stop. */
    private static int heldBottom;
    private static long heldAt;
    /** Downward offset applied to the boss-bar column to clear the Galactic Invasion stack. */
    private static int shift;
    /** Whether the column offset is currently pushed on the pose stack. */
    private static boolean pushed;

    private PlanetBossBar() {}

    /**
     * frameStart set here is what ghosts() uses to tell bars drawn this frame from stale ones. The
     * extents gathered last frame are rolled into lastTop, lastHeight and heldBottom before being
     * reset.
     */
    public static void beginFrame() {
        long now = System.currentTimeMillis();
        frameStart = now;
        // When no bar was drawn, top stays at MAX_VALUE and bottom at MIN_VALUE. area() then
        // returns null, but heldBottom keeps its older value for up to 10 s.
        if (frameBottom > frameTop) {
            lastTop = frameTop;
            lastHeight = frameBottom - frameTop;
            heldBottom = frameBottom;
            heldAt = now;
        } else {
            lastHeight = 0;
        }
        frameTop = Integer.MAX_VALUE;
        frameBottom = Integer.MIN_VALUE;
        // A bar unseen for over 2 s loses its state. On return it snaps to current health and
        // fades in from zero.
        SHOWN.values().removeIf(s -> now - s.seen > 2_000L);
    }

    /** The boss-bar column's current occupancy rectangle, or null when none is shown. */
    public static OverlayPacking.Box area(int screenWidth) {
        return lastHeight <= 0 ? null : new OverlayPacking.Box((screenWidth - W) / 2, lastTop, W, lastHeight);
    }

    /** How far down the bars last reached, or 0 when no column was drawn in the last 10 seconds. */
    public static int heldBottom() {
        return System.currentTimeMillis() - heldAt < 10_000L ? heldBottom : 0;
    }

    /** Drops all bar state when leaving a session. */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        SHOWN.clear();
        lastHeight = 0;
        heldAt = 0L;
    }

    /** Pushes the boss-bar column down below the Galactic Invasion stack. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void columnStart(RenderGuiOverlayEvent.Pre event) {
        if (event.getOverlay() != VanillaGuiOverlay.BOSS_EVENT_PROGRESS.type()) {
            return;
        }
        // Reset on every boss pass so last frame's offset is never reused. A canceled pass leaves
        // shift at 0 for bar().
        pushed = false;
        shift = 0;
        if (event.isCanceled()) {
            return;
        }
        int invasion = GalacticInvasionHud.stackBottom(event.getWindow().m_85445_());
        if (invasion > 0) {
            // For example, an invasion stack bottom of 40 gives a shift of 40 + 2 - 3 = 39.
            shift = Math.max(0, invasion + GAP - 3);
        }
        if (shift > 0) {
            // Every push here must be matched by exactly one pop in columnEnd, columnLeak or
            // columnLeakEnd. The pushed flag stops a second pop.
            event.getGuiGraphics().m_280168_().m_85836_();
            event.getGuiGraphics().m_280168_().m_252880_(0.0F, shift, 0.0F);
            pushed = true;
        }
    }

    /** Pops the column offset after the boss-bar overlay. */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void columnEnd(RenderGuiOverlayEvent.Post event) {
        if (event.getOverlay() != VanillaGuiOverlay.BOSS_EVENT_PROGRESS.type() || !pushed) {
            return;
        }
        event.getGuiGraphics().m_280168_().m_85849_();
        pushed = false;
    }

    /** Pops the column offset if another overlay starts while it is still pushed. */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void columnLeak(RenderGuiOverlayEvent.Pre event) {
        if (!pushed || event.getOverlay() == VanillaGuiOverlay.BOSS_EVENT_PROGRESS.type()) {
            return;
        }
        event.getGuiGraphics().m_280168_().m_85849_();
        pushed = false;
    }

    /** Pops the column offset at the end of the GUI pass if it is still pushed. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void columnLeakEnd(RenderGuiEvent.Post event) {
        if (!pushed) {
            return;
        }
        event.getGuiGraphics().m_280168_().m_85849_();
        pushed = false;
    }

    @SubscribeEvent
    public static void bar(CustomizeGuiOverlayEvent.BossEventProgress event) {
        LerpingBossEvent boss = event.getBossEvent();
        // Planet bars are recognised by their translation key. Other bars only widen the column,
        // from 9 above to 5 below their y, moved by the shift.
        if (!(boss.m_18861_().m_214077_() instanceof TranslatableContents t)
                || !"gui.dragonminez.planet_boss_bar".equals(t.m_237508_())) {
            // Other bars only extend the occupied column.
            frameTop = Math.min(frameTop, event.getY() - 9 + shift);
            frameBottom = Math.max(frameBottom, event.getY() + 5 + shift);
            return;
        }
        event.setCanceled(true);
        // While the HUD is hidden the bar takes no space and leaves nothing to ghost.
        if (TabListGate.hidesHud() || ChampionsCinematicClientState.isLocalHudHidden()) {
            // Setting dormant.top to -1 makes ghosts() skip this bar, so nothing fades out where
            // it stood.
            event.setIncrement(0);
            Shown dormant = SHOWN.get(boss.m_18860_());
            if (dormant != null) {
                dormant.top = -1;
            }
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        Style f = Style.f_131099_.m_131150_(ChampionsMenuTheme.font());
        Component name = t.m_237523_().length > 0 && t.m_237523_()[0] instanceof Component c ? c
                : Component.m_237113_(t.m_237523_().length > 0 ? String.valueOf(t.m_237523_()[0]) : "");
        // A missing or unparsable second argument leaves -1. Then there is no numeric view, and
        // the text falls back to a percentage.
        int entityId = -1;
        try {
            if (t.m_237523_().length > 1) {
                String raw = String.valueOf(t.m_237523_()[1] instanceof Component c ? c.getString() : t.m_237523_()[1]);
                entityId = Integer.parseInt(raw);
            }
        } catch (NumberFormatException ignored) {}
        ChampionsNumericDisplayClientState.View view = entityId < 0 ? null : ChampionsNumericDisplayClientState.get(entityId);

        long now = System.currentTimeMillis();
        Shown s = SHOWN.computeIfAbsent(boss.m_18860_(), k -> new Shown());
        // A bar unseen for longer than RETURN_GAP_MS fades in again and advances by a single nominal frame.
        boolean returning = s.seen != 0L && now - s.seen > RETURN_GAP_MS;
        if (returning) {
            s.presence = 0F;
        }
        // dt is 0 on first sight and capped at 0.1 s, so a long stall cannot overshoot. For
        // example, a 50 ms gap gives dt = 0.05.
        float dt = s.seen == 0L ? 0F : (returning ? 1F / 60F : Math.min(0.1F, (now - s.seen) / 1000F));
        s.seen = now;
        float progress = Math.max(0F, Math.min(1F, boss.m_142717_()));
        if (s.health < 0F) { s.chip = progress; s.health = progress; }
        // Eases at rate 12 per second: with dt = 0.05, health covers 60% of the remaining gap.
        s.health += (progress - s.health) * Math.min(1F, dt * 12F);
        // The chip trail jumps up with healing and drains slowly after damage.
        s.chip = progress > s.chip ? progress : s.chip + (progress - s.chip) * Math.min(1F, dt * 2.2F);
        // Fade-in completes in 0.2 s.
        s.presence = Math.min(1F, s.presence + dt * 5.0F);
        // -1 means no posture. The eased posture value is then kept but not drawn.
        float posture = view != null && view.posturePercent() != null ? view.posturePercent().floatValue() : -1F;
        if (posture >= 0F) s.posture += (posture - s.posture) * Math.min(1F, dt * 10F);
        // Ease-out curve: a presence of 0.5 gives an alpha of 0.75.
        float alpha = 1F - (1F - s.presence) * (1F - s.presence);
        int sw = event.getWindow().m_85445_();
        int h = posture >= 0F ? 22 + GAP + 1 : 22;
        // Stay below the Galactic Invasion stack and slide down into place while fading in.
        int top = Math.max(event.getY() - 9 + shift, GalacticInvasionHud.stackBottom(sw) + GAP);
        // At alpha 0 the bar sits 6 pixels higher. At alpha 0.75 it sits 1 pixel higher.
        top += Math.round((1F - alpha) * -6F);
        int x = (sw - W) / 2;

        GuiGraphics g = event.getGuiGraphics();
        // Progress 0.256 shows as "26%".
        Component text = Component.m_237113_(view != null && view.currentHealth() != null
                ? ChampionsExactDisplay.compact(view.currentHealth())
                : BigDecimal.valueOf(progress * 100D).setScale(0, RoundingMode.HALF_UP).toPlainString() + "%").m_130948_(f);
        s.name = name.m_6881_().m_130948_(f);
        s.text = text;
        s.top = top;
        s.height = h;
        s.hasPosture = posture >= 0F;
        // top already includes the column shift, so undo the pushed offset while drawing.
        if (shift != 0) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0F, -shift, 0F);
        }
        // The finally block pops the pose even if drawing throws, keeping the stack balanced.
        try {
            draw(g, font, x, s, alpha, now);
        } finally {
            if (shift != 0) {
                g.m_280168_().m_85849_();
            }
        }
        frameTop = Math.min(frameTop, top);
        frameBottom = Math.max(frameBottom, top + h);
        // Places the next vanilla bar so its top lands GAP below this bar. For example, y = 12,
        // shift 0, top 3 and h 22 give 24, so the next y is 36 and the next top is 27.
        event.setIncrement(top + h + GAP + 9 - shift - event.getY());
    }

    /**
     * Draws bars that were not updated this frame as short fade-outs where they last stood, unless they
     * would collide with the live column.
     */
    @SubscribeEvent
    public static void ghosts(RenderGuiOverlayEvent.Post event) {
        if (event.getOverlay() != VanillaGuiOverlay.BOSS_EVENT_PROGRESS.type() || SHOWN.isEmpty()) {
            return;
        }
        if ((TabListGate.hidesHud() || ChampionsCinematicClientState.isLocalHudHidden())) {
            return;
        }
        long now = System.currentTimeMillis();
        int sw = event.getWindow().m_85445_();
        int liveTop = frameTop;
        int liveBottom = frameBottom;
        Font font = Minecraft.m_91087_().f_91062_;
        for (Shown s : SHOWN.values()) {
            long age = now - s.seen;
            // Bars updated this frame were already drawn.
            if (s.seen >= frameStart) continue;
            // Skips bars that were hidden or never drawn (top -1) and bars 300 ms or more past
            // their last update.
            if (s.top < 0 || s.name == null || age >= GHOST_MS) continue;
            // A fully present bar 150 ms old is drawn at alpha 0.5.
            float alpha = (1F - (1F - s.presence) * (1F - s.presence)) * (1F - age / (float) GHOST_MS);
            // Collision is checked against the live extents captured before the loop, with GAP
            // spacing.
            if (liveBottom > liveTop && s.top < liveBottom + GAP && s.top + s.height + GAP > liveTop) continue;
            draw(event.getGuiGraphics(), font, (sw - W) / 2, s, alpha, now);
            // Ghosts widen the column, so next frame's area() still reserves their space.
            frameTop = Math.min(frameTop, s.top);
            frameBottom = Math.max(frameBottom, s.top + s.height);
        }
    }

    private static void draw(GuiGraphics g, Font font, int x, Shown s, float alpha, long now) {
        if (alpha < 0.02F) return;
        int top = s.top, h = s.height;
        ChampionsMenuTheme.panel(g, x, top, W, h, ACCENT, alpha);
        // The name is fitted into the width left after the value text and 24 pixels of padding.
        int nameRoom = W - 24 - font.m_92852_(s.text);
        g.m_280614_(font, ChampionsMenuTheme.fit(font, s.name, nameRoom), x + 8, top + 5,
                ChampionsMenuTheme.alpha(0xFFFF9C8C, alpha), false);
        g.m_280614_(font, s.text, x + W - 8 - font.m_92852_(s.text), top + 5,
                ChampionsMenuTheme.alpha(0xFFE4EDF3, alpha), false);

        int bx = x + 8, by = top + 15, bw = W - 16;
        ChampionsMenuTheme.plate(g, bx, by, bw, 4, 1, ChampionsMenuTheme.alpha(0x22323F, alpha));
        int chip = Math.round(bw * Math.max(0F, Math.min(1F, s.chip)));
        int fill = Math.round(bw * Math.max(0F, Math.min(1F, s.health)));
        // The chip shows only where it runs ahead of the fill, marking recent damage.
        if (chip > fill) {
            ChampionsMenuTheme.plate(g, bx, by, chip, 4, 1, ChampionsMenuTheme.alpha(0xFFF4E3C8, alpha * 0.85F));
        }
        if (fill > 0) {
            ChampionsMenuTheme.plate(g, bx, by, fill, 4, 1,
                    ChampionsMenuTheme.alpha(ChampionsMenuTheme.mix(ACCENT, 0xFFFF7A4D, 1F - s.health), alpha));
            g.m_280509_(bx, by, bx + fill, by + 1, ChampionsMenuTheme.alpha(0xFFFFFF, 0.25F * alpha));
        }

        if (s.hasPosture) {
            int py = by + 6;
            int pf = Math.round(bw * Math.max(0F, Math.min(1F, s.posture)));
            g.m_280509_(bx, py, bx + bw, py + 2, ChampionsMenuTheme.alpha(0x22323F, alpha));
            // Pulse the posture rail when it is nearly full.
            float throb = s.posture > 0.8F ? 0.7F + 0.3F * (float) Math.sin(now / 80.0) : 1F;
            if (pf > 0) {
                g.m_280509_(bx, py, bx + pf, py + 2, ChampionsMenuTheme.alpha(0xFFEBC568, alpha * throb));
            }
        }
    }
}
