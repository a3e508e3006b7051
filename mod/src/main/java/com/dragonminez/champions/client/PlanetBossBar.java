package com.dragonminez.champions.client;

import com.dragonminez.champions.colheita.cliente.ColheitaHud;
import com.dragonminez.champions.desafios.visual.hud.DsHudLayout;
import com.dragonminez.champions.eventoaovivo.cliente.EvCoreHud;
import com.dragonminez.champions.torneio.cliente.hud.PlacarHud;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.client.util.ChampionsExactDisplay;
import com.dragonminez.client.util.FadeAlpha;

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
import net.minecraft.network.chat.MutableComponent;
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
 * Planet-boss strip: a card that replaces the vanilla row of the planet boss bar, showing the
 * boss name and its current value, a health bar with a lagging chip trail when the boss is hit,
 * and (only for bosses that have a posture percent) a second posture bar under it.
 *
 * <p>{@link #beginFrame} rolls up the boss column of the previous frame; the column is pushed
 * below the HUD stacks drawn above it.
 */
@Mod.EventBusSubscriber(
    value = Dist.CLIENT,
    modid = "dragonminez"
)
public final class PlanetBossBar {
    private static final int W = 220;
    private static final int GAP = 2;
    private static final int ACCENT = 0xFFE0524A;
    private static final long RETURN_GAP_MS = 500L;
    private static final long GHOST_MS = 300L;

    /**
     * Per-bar card state, keyed by the boss event UUID, kept between frames so easing and fade-out
     * can continue after the bar disappears.
     */
    private static final class Shown {
        boolean hasPosture;
        Component name;
        Component text;
        /**
         * A negative chip or health means the card has not been initialised yet; the first frame
         * snaps both to the real value.
         */
        float chip = -1.0F;
        float health = -1.0F;
        float posture;
        float presence;
        long seen;
        /**
         * A negative top means the card is retracted or not yet placed, and ghosts() skips it.
         */
        int top = -1;
        int height;
    }

    private static final Map<UUID, Shown> SHOWN = new HashMap<>();
    /**
     * Sentinels: frameBottom > frameTop holds only once something has reserved space this frame.
     */
    private static int frameTop = Integer.MAX_VALUE;
    private static int frameBottom = Integer.MIN_VALUE;
    private static int lastTop;
    private static int lastHeight;

    // Bottom of the last non-empty boss column and when it was recorded.
    private static int heldBottom;
    private static long heldAt;
    // Vertical push applied to the boss column this frame.
    private static int shift;
    // Whether we pushed a translate that the frame has not unwound yet.
    private static boolean pushed;
    private static long frameStart;

    private PlanetBossBar() {
    }

    /**
     * Opens a frame: the previous frame's boss column is final, so roll it up and reset.
     */
    public static void beginFrame() {
        long now = System.currentTimeMillis();
        frameStart = now;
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
        // Entries unseen for 2 s are dropped; ghosts only draw for GHOST_MS, so this only bounds
        // the map.
        SHOWN.values().removeIf((shown) -> (now - shown.seen) > 2000L);
    }

    /**
     * Last frame's boss column, or null when it was empty.
     */
    public static OverlayPacking.Box area(int screenWidth) {
        if (lastHeight <= 0) {
            return null;
        }
        // The box is centred horizontally at the card width, e.g. screen 480 gives x = 130.
        return new OverlayPacking.Box((screenWidth - W) / 2, lastTop, W, lastHeight);
    }

    /**
     * Reserves a region of the boss column; the coordinates are offset by the current column push.
     */
    public static void reservar(int top, int height) {
        if (height <= 0) {
            return;
        }
        // Callers pass coordinates inside the pushed column; adding shift stores screen
        // coordinates.
        frameTop = Math.min(frameTop, top + shift);
        frameBottom = Math.max(frameBottom, top + height + shift);
    }

    /**
     * Bottom of the last non-empty boss column, or zero once it is older than ten seconds.
     */
    public static int heldBottom() {
        // Keeps the column bottom for 10 s after the column empties.
        return System.currentTimeMillis() - heldAt < 10000L ? heldBottom : 0;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        SHOWN.clear();
        lastHeight = 0;
        // Zeroing heldAt makes heldBottom() return 0 at once.
        heldAt = 0;
    }

    /**
     * Pushes the boss column below the HUD stacks drawn above it.
     */
    @SubscribeEvent(
        priority = EventPriority.LOWEST
    )
    public static void columnStart(RenderGuiOverlayEvent.Pre event) {
        if (event.getOverlay() != VanillaGuiOverlay.BOSS_EVENT_PROGRESS.type()) {
            return;
        }
        // Reset before the cancel check so columnEnd never pops a translate from an earlier frame.
        pushed = false;
        shift = 0;
        if (event.isCanceled()) {
            return;
        }

        // Lowest bottom of the stacks above; a failing column is skipped.
        int clearY = GalacticInvasionHud.stackBottom(event.getWindow().m_85445_());
        // Each foreign HUD is guarded separately, including against LinkageError, so one failing
        // or absent HUD cannot stop the push.
        try {
            clearY = Math.max(clearY, PlacarHud.fundoTopo(event.getWindow().m_85445_()));
        } catch (RuntimeException | LinkageError ignored) {
        }
        try {
            clearY = Math.max(clearY, DsHudLayout.fundoTopo(event.getWindow().m_85445_()));
        } catch (RuntimeException | LinkageError ignored) {
        }
        try {
            clearY = Math.max(clearY, ColheitaHud.fundoTopo(event.getWindow().m_85445_()));
        } catch (RuntimeException | LinkageError ignored) {
        }
        try {
            clearY = Math.max(clearY, EvCoreHud.fundoTopo());
        } catch (RuntimeException | LinkageError ignored) {
        }

        if (clearY > 0) {
            // For example, clearY 40 gives shift 39; the max keeps a small clearY from pulling the
            // column up.
            shift = Math.max(0, clearY + GAP - 3);
        }
        if (shift > 0) {
            // This push must be matched by exactly one pop; columnEnd, columnLeak and
            // columnLeakEnd share the pushed flag so only the first of them pops it.
            event.getGuiGraphics().m_280168_().m_85836_();
            event.getGuiGraphics().m_280168_().m_252880_(0.0F, (float) shift, 0.0F);
            pushed = true;
        }
    }

    /**
     * Pops the translate when the boss overlay finishes, even if it was cancelled.
     */
    @SubscribeEvent(
        priority = EventPriority.HIGHEST,
        receiveCanceled = true
    )
    public static void columnEnd(RenderGuiOverlayEvent.Post event) {
        if (event.getOverlay() == VanillaGuiOverlay.BOSS_EVENT_PROGRESS.type() && pushed) {
            event.getGuiGraphics().m_280168_().m_85849_();
            pushed = false;
        }
    }

    /**
     * Pops a translate still pushed when another overlay starts.
     */
    @SubscribeEvent(
        priority = EventPriority.HIGHEST,
        receiveCanceled = true
    )
    public static void columnLeak(RenderGuiOverlayEvent.Pre event) {
        // If the boss overlay's Post never arrived, the next overlay's Pre unwinds the push so it
        // does not shift that overlay.
        if (pushed && event.getOverlay() != VanillaGuiOverlay.BOSS_EVENT_PROGRESS.type()) {
            event.getGuiGraphics().m_280168_().m_85849_();
            pushed = false;
        }
    }

    /**
     * Pops a translate still pushed at the end of the GUI frame.
     */
    @SubscribeEvent(
        priority = EventPriority.HIGHEST
    )
    public static void columnLeakEnd(RenderGuiEvent.Post event) {
        if (!pushed) {
            return;
        }
        event.getGuiGraphics().m_280168_().m_85849_();
        pushed = false;
    }

    @SubscribeEvent
    public static void bar(CustomizeGuiOverlayEvent.BossEventProgress event) {
        LerpingBossEvent bar = event.getBossEvent();
        Component fullName = bar.m_18861_();
        if (!(fullName.m_214077_() instanceof TranslatableContents contents) || !"gui.dragonminez.planet_boss_bar".equals(contents.m_237508_())) {
            // Other bars only reserve their vanilla row: the name 9 px above y to the 5 px bar
            // below, converted to screen space.
            frameTop = Math.min(frameTop, event.getY() - 9 + shift);
            frameBottom = Math.max(frameBottom, event.getY() + 5 + shift);
            return;
        }
        event.setCanceled(true);
        // Hidden HUD: vanilla stays cancelled and the card is retracted.
        if (TabListGate.hidesHud() || ChampionsCinematicClientState.isLocalHudHidden()) {
            // Zero increment keeps a hidden card from taking space from the bars after it.
            event.setIncrement(0);
            Shown hidden = SHOWN.get(bar.m_18860_());
            if (hidden != null) {
                // Retracting stops ghosts() from drawing this card while the HUD is hidden.
                hidden.top = -1;
            }
            return;
        }
        Font font = Minecraft.m_91087_().f_91062_;
        Style accurate = Style.f_131099_.m_131150_(ChampionsMenuTheme.font());
        Object[] args = contents.m_237523_();
        // A non-Component name argument is stringified; with no arguments the name is empty.
        Component boss = args.length > 0 && args[0] instanceof Component component ? component : Component.m_237113_(args.length > 0 ? String.valueOf(args[0]) : "");
        int displayId = -1;
        try {
            if (args.length > 1) {
                // An unparsable or absent id leaves -1, so no numeric view is used and the text
                // falls back to a percent.
                displayId = Integer.parseInt(String.valueOf(args[1] instanceof Component number ? number.getString() : args[1]));
            }
        } catch (NumberFormatException ignored) {
        }
        ChampionsNumericDisplayClientState.View display = displayId < 0 ? null : ChampionsNumericDisplayClientState.get(displayId);
        long now = System.currentTimeMillis();
        Shown shown = SHOWN.computeIfAbsent(bar.m_18860_(), (x) -> new Shown());
        // Measure the lapse BEFORE writing seen -- otherwise the test below reads its own frame.
        boolean wasAbsent = shown.seen != 0L && (now - shown.seen) > RETURN_GAP_MS;
        // After a gap the card fades back in from zero.
        if (wasAbsent) {
            shown.presence = 0.0F;
        }
        // Elapsed is 0 on the first frame, one 60 Hz frame after a gap, and otherwise capped at
        // 0.1 s so a stall cannot jump the easing.
        float elapsed = shown.seen == 0L ? 0.0F : (wasAbsent ? 0.016666668F : Math.min(0.1F, (float) (now - shown.seen) / 1000.0F));
        shown.seen = now;
        float raw = Math.max(0.0F, Math.min(1.0F, bar.m_142717_()));
        if (shown.health < 0.0F) {
            shown.health = raw;
            shown.chip = raw;
        }
        // Health follows at rate 12/s; at a 33 ms frame it closes 40% of the gap.
        shown.health += (raw - shown.health) * Math.min(1.0F, elapsed * 12.0F);
        // The chip jumps up at once on a heal but drains at only 2.2/s, so it trails behind health
        // after a hit.
        shown.chip = raw > shown.chip ? raw : shown.chip + (raw - shown.chip) * Math.min(1.0F, elapsed * 2.2F);
        // Presence reaches full after 0.2 s of accumulated elapsed time.
        shown.presence = Math.min(1.0F, shown.presence + elapsed * 5.0F);
        float posturePercent = display != null && display.posturePercent() != null ? display.posturePercent().floatValue() : -1.0F;
        if (posturePercent >= 0.0F) {
            shown.posture += (posturePercent - shown.posture) * Math.min(1.0F, elapsed * 10.0F);
        }
        // Ease-out of the presence.
        float ease = 1.0F - (1.0F - shown.presence) * (1.0F - shown.presence);

        int screenWidth = event.getWindow().m_85445_();
        // The extra 3 px fits the 2 px posture bar 6 px under the health bar.
        int height = posturePercent >= 0.0F ? 25 : 22;
        // Sit below the invasion stack, sliding down into place while the card fades in.
        int dest = Math.max(event.getY() - 9 + shift, GalacticInvasionHud.stackBottom(screenWidth) + GAP);
        // Travel runs from -6 px at ease 0 to 0 at full presence.
        int travel = Math.round((1.0F - ease) * -6.0F);
        int x = (screenWidth - W) / 2;
        GuiGraphics g = event.getGuiGraphics();

        // Without a numeric view, the percent rounds half up, e.g. raw 0.125 shows "13%".
        MutableComponent percentText = Component.m_237113_(display != null && display.currentHealth() != null ? ChampionsExactDisplay.compact(display.currentHealth()) : BigDecimal.valueOf(raw * 100.0).setScale(0, RoundingMode.HALF_UP).toPlainString() + "%").m_130948_(accurate);
        // Kept so ghosts() can keep drawing the card for a moment after its event stops firing.
        shown.name = boss.m_6881_().m_130948_(accurate);
        shown.text = percentText;
        shown.top = dest + travel;
        shown.height = height;
        shown.hasPosture = posturePercent >= 0.0F;
        // The card is laid out in unshifted coordinates, so undo the column push while drawing.
        if (shift != 0) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0.0F, -shift, 0.0F);
        }
        try {
            draw(g, font, x, shown, ease, now);
        } finally {
            if (shift != 0) {
                g.m_280168_().m_85849_();
            }
        }
        // Frame bounds are in screen space; the increment below maps back to the pushed column so
        // the next bar's name row starts 2 px below the card.
        frameTop = Math.min(frameTop, dest + travel);
        frameBottom = Math.max(frameBottom, dest + travel + height);
        // Move the following boss bars below the complete card.
        event.setIncrement(dest + travel + height + 2 + 9 - shift - event.getY());
    }

    /**
     * Fades out cards whose boss bar was not drawn this frame, unless they would overlap the
     * column that was drawn.
     */
    @SubscribeEvent
    public static void ghosts(RenderGuiOverlayEvent.Post event) {
        if (event.getOverlay() != VanillaGuiOverlay.BOSS_EVENT_PROGRESS.type() || SHOWN.isEmpty()) {
            return;
        }
        if (TabListGate.hidesHud() || ChampionsCinematicClientState.isLocalHudHidden()) {
            return;
        }
        long now = System.currentTimeMillis();
        int screenWidth = event.getWindow().m_85445_();
        // This frame's column before any ghost is added.
        int strip = frameBottom > frameTop ? frameTop : Integer.MIN_VALUE;
        int stripEnd = frameBottom > frameTop ? frameBottom : Integer.MIN_VALUE;
        Font font = Minecraft.m_91087_().f_91062_;
        for (Shown ghost : SHOWN.values()) {
            long age = now - ghost.seen;
            // Skip cards drawn this frame, retracted or never drawn, and any older than GHOST_MS.
            if (ghost.seen >= frameStart || ghost.top < 0 || ghost.name == null || age >= GHOST_MS) {
                continue;
            }
            // Overlap includes the GAP margin on both sides.
            if (stripEnd > strip && ghost.top < stripEnd + GAP && ghost.top + ghost.height + GAP > strip) {
                continue;
            }
            // Keeps the presence it left with, so a boss that never fully joined fades from there.
            float ease = 1.0F - (1.0F - ghost.presence) * (1.0F - ghost.presence);
            // Alpha fades linearly over GHOST_MS; at 150 ms it is half the departing ease.
            draw(event.getGuiGraphics(), font, (screenWidth - W) / 2, ghost, ease * (1.0F - (float) age / GHOST_MS), now);
            frameTop = Math.min(frameTop, ghost.top);
            frameBottom = Math.max(frameBottom, ghost.top + ghost.height);
        }
    }

    private static void draw(GuiGraphics g, Font font, int x, Shown shown, float alpha, long now) {
        // Nearly invisible cards are not drawn at all.
        if (alpha < 0.02F) {
            return;
        }
        int y = shown.top;
        ChampionsMenuTheme.panel(g, x, y, W, shown.height, ACCENT, alpha);
        int valueWidth = font.m_92852_(shown.text);
        // The name is fitted to leave 8 px margins and an 8 px gap before the value.
        g.m_280614_(font, ChampionsMenuTheme.fit(font, shown.name, W - 24 - valueWidth), x + 8, y + 5, FadeAlpha.text(0xFFFF9C8C, alpha), false);
        g.m_280614_(font, shown.text, x + W - 8 - valueWidth, y + 5, FadeAlpha.text(0xFFE4EDF3, alpha), false);

        // Track, chip trail, health.
        int barX = x + 8;
        int barY = y + 15;
        int barW = W - 16;
        ChampionsMenuTheme.plate(g, barX, barY, barW, 4, 1, ChampionsMenuTheme.alpha(0x22323F, alpha));
        int chipW = Math.round(barW * Math.max(0.0F, Math.min(1.0F, shown.chip)));
        int healthW = Math.round(barW * Math.max(0.0F, Math.min(1.0F, shown.health)));
        // The chip is drawn only where it extends past health; health is drawn over it.
        if (chipW > healthW) {
            ChampionsMenuTheme.plate(g, barX, barY, chipW, 4, 1, ChampionsMenuTheme.alpha(0xFFF4E3C8, alpha * 0.85F));
        }
        if (healthW > 0) {
            // The colour shifts toward orange as health falls.
            ChampionsMenuTheme.plate(g, barX, barY, healthW, 4, 1, ChampionsMenuTheme.alpha(ChampionsMenuTheme.mix(ACCENT, 0xFFFF7A4D, 1.0F - shown.health), alpha));
            g.m_280509_(barX, barY, barX + healthW, barY + 1, ChampionsMenuTheme.alpha(0xFFFFFF, 0.25F * alpha));
        }

        // Posture bar, pulsing while it nears full.
        if (shown.hasPosture) {
            int postureY = barY + 6;
            int postureW = Math.round(barW * Math.max(0.0F, Math.min(1.0F, shown.posture)));
            g.m_280509_(barX, postureY, barX + barW, postureY + 2, ChampionsMenuTheme.alpha(0x22323F, alpha));
            // Above 0.8 the alpha pulses between 0.4 and 1.0, with a period of about 0.5 s.
            float pulse = shown.posture > 0.8F ? 0.7F + 0.3F * (float) Math.sin((double) now / 80.0) : 1.0F;
            if (postureW > 0) {
                g.m_280509_(barX, postureY, barX + postureW, postureY + 2, ChampionsMenuTheme.alpha(0xFFEBC568, alpha * pulse));
            }
        }
    }
}
