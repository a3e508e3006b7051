package com.dragonminez.champions.client;

import com.dragonminez.champions.combat.FlowTimelines;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.common.config.ConfigManager;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * The Flow fight's on-screen overlay: entry flashes, the victim's hurt rim, the hit counter,
 * the attacker's rhythm rings and finisher choices, the end stamps, and the whiff / broken
 * stamps shown after a fight exits.
 *
 * <p>The {@code overHud} flag tells {@link FightScreen#hitCounter} whether the overlay is drawn
 * in place of the HUD or on top of it.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class FlowHud {

    private FlowHud() {
    }

    /** How long after the counter's last draw it still counts as drawing. */
    private static final long COUNTER_DRAW_GAP_NS = 150_000_000L;
    /** When the counter last drew; 0 = never. */
    private static long countingAt;

    /**
     * Whether a Flow fight's hit counter was drawn within the last 150 ms.
     */
    public static boolean countingHits() {
        return countingAt != 0L && System.nanoTime() - countingAt < COUNTER_DRAW_GAP_NS;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void pre(RenderGuiEvent.Pre event) {
        FlowAnimationClient.Fight f = FlowAnimationClient.localFight();
        if (f == null || !f.arrived()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Hidden GUI, an open screen or another overlay hiding the HUD suppress the overlay.
        if (mc.f_91066_.f_92062_ || mc.f_91080_ != null || cede()) {
            return;
        }
        // An ended fight only takes over the HUD while its final impact frame is showing.
        boolean heldEnd = ConfigManager.getUserConfig().getCinematicScreenEffects()
            && FightScreen.impactFramesOn() && FlowCamera.track(
            FlowTimelines.FRAME_FINAL, FlowAnimationClient.now() - f.endAt) > 0.0F;
        if (f.ended() && !heldEnd) {
            return;
        }
        // Cancelling replaces the HUD for this frame; the overlay is then drawn with overHud
        // false.
        event.setCanceled(true);
        draw(event.getGuiGraphics(), f, false);
    }

    @SubscribeEvent
    public static void post(RenderGuiEvent.Post event) {
        FlowAnimationClient.Fight f = FlowAnimationClient.localFight();
        Minecraft mc = Minecraft.m_91087_();
        if (f != null && f.ended()) {
            // The end of the fight draws over the HUD.
            if (!mc.f_91066_.f_92062_ && !mc.f_91066_.f_92063_ && mc.f_91080_ == null && !cede()) {
                draw(event.getGuiGraphics(), f, true);
            }
            return;
        }
        // No ended fight: show the stamp of the last exit, if any.
        FlowAnimationClient.Exit exit = FlowAnimationClient.lastExit();
        if (exit != null && !mc.f_91066_.f_92062_ && !mc.f_91066_.f_92063_ && mc.f_91080_ == null && !cede()) {
            exitBeat(event.getGuiGraphics(), exit);
        }
    }

    /**
     * Stamps for a fight that exited without a finisher: a whiff for the local attacker (code 1),
     * or a broken guard for either side once the fight had arrived (code 0). Timed on
     * {@link FlowAnimationClient#now}.
     */
    private static void exitBeat(GuiGraphics g, FlowAnimationClient.Exit exit) {
        float u = FlowAnimationClient.now() - exit.at();
        int w = g.m_280182_();
        int h = g.m_280206_();
        // Full until ten units after the exit, gone by eighteen.
        float a = 1.0F - smooth((u - 10.0F) / 8.0F);
        if (a <= 0.01F || u < 0.0F) {
            return;
        }
        // Starts 35% larger and settles to normal size over the first two units.
        float k = 1.0F + 0.35F * Math.max(0.0F, 1.0F - u / 2.0F);
        if (exit.code() == 1 && exit.localAttacker()) {
            // The whiff rises 0.8 px per unit for the first six units, at most 4.8 px.
            label(g, text("whiff"), w / 2.0F, h * 0.5F + 22.0F - Math.min(u, 6.0F) * 0.8F, k,
                0xB8C4D4, 0x0A1018, a);
        } else if (exit.code() == 0 && exit.arrived()
            && (exit.localAttacker() || exit.localVictim())) {
            carimbo(g, text("broken"), w / 2.0F, h * 0.30F, 1.6F, k,
                // The victim and the attacker get different colors.
                exit.localVictim() ? 0xFFD0C4 : 0xC8D6E6,
                exit.localVictim() ? 0x3A0C08 : 0x0A1A2C,
                a, 0.020F, w);
        }
        g.m_280262_();
    }

    /** Whether the tab list or a cinematic asks the HUD to hide. */
    private static boolean cede() {
        try {
            return TabListGate.hidesHud() || ChampionsCinematicClientState.isLocalHudHidden();
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * The whole overlay, timed on {@link FlowAnimationClient#now}.
     */
    private static void draw(GuiGraphics g, FlowAnimationClient.Fight f, boolean overHud) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }
        boolean attacker = f.isAttacker(mc.f_91074_.m_19879_());
        float now = FlowAnimationClient.now();
        float t = f.since(now);
        int w = g.m_280182_();
        int h = g.m_280206_();
        // Vignette and flashes follow the cinematic screen effects setting; rings, rim and
        // stamps always draw.
        boolean effects = ConfigManager.getUserConfig().getCinematicScreenEffects();
        boolean flashes = effects;
        // After the end, the overlay holds for three units and fades out over the next eight;
        // below 0.004 nothing draws.
        float fade = f.ended() ? 1.0F - smooth((now - f.endAt - 3.0F) / 8.0F) : 1.0F;
        if (fade <= 0.004F) {
            return;
        }

        if (effects) {
            vignette(g, w, h, 0.25F * fade);
        }

        // ── entry beat ──
        if (!f.ended()) {
            entryBeat(g, f, attacker, now, t, w, h, effects);
        }

        // ── hit counter: landed hits (plus the finisher once ended) and perfects ──
        int hits = 0;
        int perfects = 0;
        // -99 keeps the pop and the perfect glow at their resting values when nothing was counted.
        float lastHit = -99.0F;
        float lastPerfect = -99.0F;
        for (int b = 1; b <= 5; b++) {
            if (f.landed(b, now)) {
                hits++;
                lastHit = Math.max(lastHit, f.hitAt[b]);
            }
        }
        // Once ended, the finisher counts as one more hit, timed at the end.
        if (f.ended()) {
            hits++;
            lastHit = Math.max(lastHit, f.endAt);
        }
        for (int b = 1; b <= 6; b++) {
            // The attacker reads its own verdicts; the victim only has absolute perfect times,
            // where a negative value means none.
            boolean p = attacker ? f.perfect[b] : f.perfectAt[b] >= 0.0F;
            if (p) {
                perfects++;
                lastPerfect = Math.max(lastPerfect,
                    attacker ? f.arrivedAt + f.judgedAt[b] : f.perfectAt[b]);
            }
        }
        if (hits > 0) {
            float pop = 1.0F + 0.6F * Math.max(0.0F, 1.0F - (now - lastHit) / 3.0F);
            // Attacker: gold while every hit was perfect, white otherwise. Victim: red.
            int cor = attacker
                ? (perfects >= hits ? 0xEBC568 : 0xFFFFFF) : 0xFF8A7A;
            Component extra = attacker && perfects > 0
                ? Component.m_237113_(perfects + " ")
                    .m_7220_(text(perfects == 1 ? "perfects_one" : "perfects"))
                    .m_130948_(style())
                : null;
            // Bright gold right after the latest perfect, easing to the dim gold over four units;
            // the mask drops mix's alpha byte.
            int extraCor = ChampionsMenuTheme.mix(0xFF9A7A34, 0xFFFFE9A0,
                Math.max(0.0F, 1.0F - (now - lastPerfect) / 4.0F)) & 0xFFFFFF;
            if (FightScreen.hitCounter(g, "flow_hits", w, h, hits, text("hits"), extra,
                cor, attacker ? 0x1A2A40 : 0x3A0C08, extraCor, pop, fade, !overHud)) {
                // Stamped only when hitCounter reports drawing, which is what countingHits reads.
                countingAt = System.nanoTime();
            }
        }

        // ── attacker: rhythm rings, the latest verdict and the finisher choices ──
        if (attacker && !f.ended()) {
            float cx = w / 2.0F;
            float cy = h * 0.72F;
            // One closing ring per beat near its target time.
            for (int b = 1; b <= 6; b++) {
                // u runs from 1 at three units before the beat's target to 0 at the target; the
                // ring shows until u = -0.4, that is 1.2 units after it.
                float u = (FlowTimelines.rhythmTarget(b) - t) / 3.0F;
                if (u >= -0.4F && u <= 1.0F) {
                    // A judged beat fades over three units after its verdict; an unjudged one
                    // fades over the 0.4 past its target.
                    float a = f.judged[b] ? Math.max(0.0F,
                        1.0F - (t - f.judgedAt[b]) / 3.0F)
                        : 1.0F - smooth(-u / 0.40F);
                    // Radius shrinks from 34 at u = 1 to 8 at the target and holds at 8 afterward,
                    // where it meets the inner ring.
                    float radius = 8.0F + 26.0F * Math.max(0.0F, u);
                    ring(g, cx, cy, radius, 1.6F, argb(a, b > 5 ? 0xFFD56A : 0x9FD4FF));
                    ring(g, cx, cy, 8.0F, 1.0F, argb(a * 0.75F, 0xFFFFFF));
                }
            }
            // Only the most recently judged beat shows its verdict.
            int b = -1;
            for (int i = 1; i <= 6; i++) {
                // judgedAt <= t skips verdicts stamped later than the current fight time.
                if (f.judged[i] && f.judgedAt[i] <= t
                    && (b < 0 || f.judgedAt[i] > f.judgedAt[b])) {
                    b = i;
                }
            }
            float v = b < 0 ? -1.0F : t - f.judgedAt[b];
            if (v >= 0.0F && v <= 8.0F) {
                float k = 1.0F + 0.5F * Math.max(0.0F, 1.0F - v / 2.0F);
                if (f.perfect[b]) {
                    FightScreen.title(g, text("perfect"), cx, cy - 22.0F - v * 1.2F, 1.5F,
                        k, 0xFFE9A0, 0x3A2408,
                        1.0F - smooth((v - 5.0F) / 3.0F), w * 0.5F);
                } else {
                    label(g, text("off"), cx, cy - 22.0F - v * 1.2F, k,
                        0xA8B0BC, 0, 1.0F - smooth((v - 5.0F) / 3.0F));
                }
            }
            // The three finisher choices with their keys; the shown one is highlighted and
            // blinks once the finisher is locked in.
            int chosen = FlowAnimationClient.shownChoice(f);
            // Choices fade in from t = 1 to t = 5 unless the finisher is already locked.
            float a0 = f.finishAt >= 0.0F ? 1.0F : smooth((t - 1.0F) / 4.0F);
            // Slot order left to right is type 2, 0, 1; keys is indexed by slot, not by type, so
            // the two arrays must stay in step.
            int[] order = {2, 0, 1};
            Component[] keys = {
                key(mc.f_91066_.f_92089_), text("key_none"), key(mc.f_91066_.f_92090_)
            };
            for (int i = 0; i < 3; i++) {
                int type = order[i];
                boolean on = type == chosen;
                float x = w / 2.0F + (i - 1) * 64;
                float y = h - 34;
                // Blinks about 2.4 radians per unit once the finisher is locked in; before that
                // the blink term is zero.
                float blink = f.finishAt >= 0.0F && on ? 0.5F + 0.5F * Mth.m_14031_((now - f.finishAt) * 2.4F) : 0.0F;
                // Locked in, unchosen options dim to 25%; before that they sit at 55%.
                float a = a0 * (on ? 1.0F : f.finishAt >= 0.0F ? 0.25F : 0.55F);
                choice(g, Math.round(x - 28.0F), Math.round(y - 12.0F), 56, 24, on, a, blink);
                if (type != 0) {
                    arrow(g, x - 20.0F, y, 3.2F, type == 2, argb(a, on ? 0xD8ECFF : 0x8A94A4));
                }
                // Arrowed choices shift their text right and get less room, leaving space for the
                // arrow.
                float tx = x + (type != 0 ? 4 : 0);
                float room = type != 0 ? 44.0F : 52.0F;
                Component name = text("finisher_" + FlowTimelines.FINISHERS[type].name());
                label(g, name, tx, y - 3.0F, fit(name, 0.90F, room),
                    on ? 0xFFFFFF : 0xA8B0BC, 0xFFFFFFFF, a);
                label(g, keys[i], tx, y + 6.0F, fit(keys[i], 0.75F, room),
                    on ? 0x9FD4FF : 0x6A7484, 0xFFFFFFFF, a);
            }
        }

        // ── the end: final flash and impact frame, then the finisher's stamp ──
        if (f.ended()) {
            float u = now - f.endAt;
            if (flashes) {
                float cl = ChampionsFlash.wash(FlowCamera.track(FlowTimelines.FLASH_FINAL, u));
                if (cl > 0.002F) {
                    rect(g, 0, 0, w, h, argb(cl, 0xFFFAEC));
                }
                if (FightScreen.impactFramesOn() && FlowCamera.track(FlowTimelines.FRAME_FINAL, u) > 0.0F) {
                    FightScreen.impactFrame(g, w, h, w / 2.0F, h * 0.46F);
                }
            }
            // The finisher's name goes through the shared headline on the fight clock.
            float a = (1.0F - smooth((u - 14.0F) / 8.0F)) * manchete(f.endAt, now);
            float k = 1.0F + 0.6F * Math.max(0.0F, 1.0F - u / 2.5F);
            if (a > 0.01F) {
                float y = FightScreen.headlineY(mancheteAt(f.endAt, now),
                    w, h, h * 0.26F, 2.5F, 34.0F);
                carimbo(g, text(FlowTimelines.STAMP_FINAL[f.finisher]), w / 2.0F, y, 2.5F, k,
                    0xD8ECFF, 0x0A1A2C, a * fade, -0.04F, w);
                // All six beats perfect: an extra stamp below, two seconds in.
                if (f.perfects >= 6 && u >= 2.0F) {
                    carimbo(g, text("perfect_flow"), w / 2.0F, y + 24.0F, 1.4F,
                        1.0F + 0.5F * Math.max(0.0F, 1.0F - (u - 2.0F) / 2.5F), 0xFFE9A0, 0x3A2408,
                        a * fade, 0.03F, w);
                }
            }
        } else if (flashes) {
            // Mid-fight: a flash per landed hit and a golden one per perfect, each read from
            // its FlowCamera curve.
            float cl = 0.0F;
            float cp = 0.0F;
            // The strongest curve across beats wins, so overlapping flashes don't add up; the wash
            // is applied after.
            for (int b = 1; b <= 5; b++) {
                if (f.hitAt[b] >= 0.0F) {
                    cl = Math.max(cl, FlowCamera.track(FlowTimelines.FLASH_HIT, now - f.hitAt[b]));
                }
                float pt = attacker ? f.perfect[b] ? f.arrivedAt + f.judgedAt[b] : -1.0F
                    : f.perfectAt[b];
                if (pt >= 0.0F) {
                    cp = Math.max(cp, FlowCamera.track(FlowTimelines.FLASH_PERFECT, now - pt));
                }
            }
            cl = ChampionsFlash.wash(cl);
            cp = ChampionsFlash.wash(cp);
            if (cl > 0.002F) {
                rect(g, 0, 0, w, h, argb(cl, attacker ? 0xEBF6FF : 0xFFC2B0));
            }
            if (cp > 0.002F) {
                rect(g, 0, 0, w, h, argb(cp, 0xFFE08C));
            }
        }
        g.m_280262_();
    }

    /** Entry flash curves for the attacker and the victim. */
    private static final float[][] ENTRY_ATTACKER = {{0.0F, 3.0F, 0.18F}};

    private static final float[][] ENTRY_VICTIM = {{0.0F, 4.0F, 0.26F}};

    private static void entryBeat(GuiGraphics g, FlowAnimationClient.Fight f, boolean attacker,
                                  float now, float t, int w, int h, boolean effects) {
        // Nothing before the fight's start time.
        if (t < 0.0F) {
            return;
        }
        // Entry color wash, plus an impact frame during the first second after the first hit.
        if (effects) {
            float e = ChampionsFlash.wash(FlowCamera.track(attacker ? ENTRY_ATTACKER : ENTRY_VICTIM, t));
            if (e > 0.002F) {
                rect(g, 0, 0, w, h, argb(e, attacker ? 0xCFE9FF : 0xFF6A4A));
            }
            float c1 = f.landed(1, now) ? now - f.hitAt[1] : -1.0F;
            // The first second after the first landed hit, and only with impact frames switched
            // on.
            if (c1 >= 0.0F && c1 < 1.0F && FightScreen.impactFramesOn()) {
                FightScreen.impactFrame(g, w, h, w / 2.0F, h * 0.46F);
            }
        }
        if (attacker) {
            return;
        }
        // Victim: a hurt rim that pulses with each landed hit, and the "caught" stamp.
        float pulse = 0.0F;
        for (int b = 1; b <= 5; b++) {
            if (f.landed(b, now)) {
                // Each landed hit restarts the pulse at full, which fades over five units.
                pulse = Math.max(pulse, 1.0F - (now - f.hitAt[b]) / 5.0F);
            }
        }
        // Without screen effects the rim is drawn at 60%.
        float edge = (0.16F + 0.22F * Math.max(0.0F, pulse)) * (effects ? 1.0F : 0.6F);
        hurtEdge(g, w, h, edge);
        // The caught stamp holds for twelve units and fades over six.
        float a = 1.0F - smooth((t - 12.0F) / 6.0F);
        if (a > 0.01F) {
            carimbo(g, text("caught"), w / 2.0F, h * 0.24F, 1.5F,
                1.0F + 0.5F * Math.max(0.0F, 1.0F - t / 2.0F), 0xFFD0C4, 0x3A0C08, a, -0.03F, w);
        }
    }

    /**
     * Victim-only red rim: four bands, opaque at the screen edge and clear toward the middle.
     */
    private static void hurtEdge(GuiGraphics g, int w, int h, float a) {
        if (a <= 0.004F) {
            return;
        }
        int c = argb(a, 0xC8261A);
        int z = argb(0.0F, 0xC8261A);
        // At least 14 px, or 9% of the shorter side: on 480 x 270 that is 24.3 px. The four bands
        // overlap in the corners.
        float s = Math.max(14.0F, Math.min(w, h) * 0.09F);
        quad(g, 0, 0, c, 0, s, z, w, s, z, w, 0, c);
        quad(g, 0, h - s, z, 0, h, c, w, h, c, w, h - s, z);
        quad(g, 0, 0, c, 0, h, c, s, h, z, s, 0, z);
        quad(g, w - s, 0, z, w - s, h, z, w, h, c, w, 0, c);
    }

    private static Style style() {
        // The menu theme's font.
        return Style.f_131099_.m_131150_(ChampionsMenuTheme.font());
    }

    private static Component text(String key) {
        return Component.m_237115_("gui.dragonminez.flow." + key).m_130948_(style());
    }

    /**
     * Scale that fits the component into {@code room} pixels, capped at {@code k}.
     */
    private static float fit(Component c, float k, float room) {
        int width = Minecraft.m_91087_().f_91062_.m_92852_(c);
        // A zero width would divide by zero, so it keeps the cap.
        return width <= 0 ? k : Math.min(k, room / width);
    }

    private static Component key(KeyMapping mapping) {
        // Locale.ROOT keeps upper-casing independent of the user's language.
        return Component.m_237113_(mapping.m_90863_().getString().toUpperCase(Locale.ROOT))
            .m_130948_(style());
    }

    /** Centered label with an optional one-pixel outline (skipped when negative); alpha as the color's high byte. */
    private static void label(GuiGraphics g, Component c, float x, float y, float k,
                              int rgb, int outline, float alpha) {
        int a = (int) (Mth.m_14036_(alpha, 0.0F, 1.0F) * 255.0F);
        // Below 4 of 255 the label would be invisible.
        if (a < 4) {
            return;
        }
        Font font = Minecraft.m_91087_().f_91062_;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0.0F);
        g.m_280168_().m_85841_(k, k, 1.0F);
        // Centers the text horizontally on the translated origin.
        int x0 = -font.m_92852_(c) / 2;
        int y0 = -4;
        if (outline >= 0) {
            int o = (a << 24) | (outline & 0xFFFFFF);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    if (dx != 0 || dy != 0) {
                        g.m_280614_(font, c, x0 + dx, y0 + dy, o, false);
                    }
                }
            }
        }
        g.m_280614_(font, c, x0, y0, (a << 24) | (rgb & 0xFFFFFF), false);
        g.m_280168_().m_85849_();
    }

    /**
     * A {@link #label} rotated by {@code turn} radians around its position.
     */
    private static void stamp(GuiGraphics g, Component c, float x, float y, float k,
                              int rgb, int outline, float alpha, float turn) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0.0F);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252961_(turn));
        label(g, c, 0.0F, 0.0F, k, rgb, outline, alpha);
        g.m_280168_().m_85849_();
    }

    /**
     * A {@link FightScreen#title} rotated by {@code turn} radians, at most 80% of the screen wide.
     */
    private static void carimbo(GuiGraphics g, Component c, float x, float y, float k,
                                float punch, int rgb, int outline, float alpha, float turn, int w) {
        if (alpha <= 0.01F) {
            return;
        }
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0.0F);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252961_(turn));
        FightScreen.title(g, c, 0.0F, 0.0F, k, punch, rgb, outline, alpha, w * 0.80F);
        g.m_280168_().m_85849_();
    }

    /**
     * Claims the shared headline for a result beat, moved onto {@link FightClock#now}, and
     * returns its current alpha.
     */
    private static float manchete(float at, float t) {
        float agora = FightClock.now();
        // Shifts the beat's start from the animation clock onto the fight clock by their offset,
        // rounded to a whole unit. For at = 100, t = 150.3 and agora = 2000.8, the offset is
        // 1850.5, which rounds to 1851, so s = 1951.
        float s = at + Math.round(agora - t);
        FightScreen.headline(s);
        return FightScreen.headlineAlpha(s, agora);
    }

    /**
     * The result beat's start time moved onto {@link FightClock#now}.
     */
    private static float mancheteAt(float at, float t) {
        // Must give the same start as manchete, so the headline position and alpha read the same
        // beat.
        return at + Math.round(FightClock.now() - t);
    }

    private static int argb(float a, int rgb) {
        return ((int) (Mth.m_14036_(a, 0.0F, 1.0F) * 255.0F) << 24) | (rgb & 0xFFFFFF);
    }

    private static void rect(GuiGraphics g, float x0, float y0, float x1, float y1, int c) {
        quad(g, x0, y0, c, x0, y1, c, x1, y1, c, x1, y0, c);
    }

    // One finisher choice: a plate with a rail; the chosen one gets a top mark and its rail blinks.
    private static void choice(GuiGraphics g, int x, int y, int w, int h, boolean on,
                               float a, float blink) {
        ChampionsMenuTheme.plate(g, x, y, w, h, 4,
            argb((on ? 0.93F : 0.82F) * a, on ? 0x253A49 : 0x131F2A));
        int rail = argb((on ? 0.75F + 0.25F * blink : 0.45F) * a,
            on ? 0x9FD4FF : 0x425562);
        g.m_280509_(x + 3, y + h - 2, x + w - 5, y + h - 1, rail);
        g.m_280509_(x + 2, y + 4, x + 3, y + h - 4, rail);
        if (on) {
            g.m_280509_(x + 5, y, x + Math.min(w - 5, 21), y + 1, argb(0.7F * a, 0x9FD4FF));
        }
    }

    /** A thick ring built from quad segments. */
    private static void ring(GuiGraphics g, float cx, float cy, float r, float th, int c) {
        int n = 28;
        for (int i = 0; i < n; i++) {
            // 28 segments, each a quad spanning the ring's thickness, centered on r.
            double a0 = i * Math.PI * 2.0 / n;
            double a1 = (i + 1) * Math.PI * 2.0 / n;
            float c0 = (float) Math.cos(a0);
            float s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1);
            float s1 = (float) Math.sin(a1);
            float ro = r + th / 2.0F;
            float ri = r - th / 2.0F;
            quad(g, cx + c0 * ri, cy + s0 * ri, c, cx + c0 * ro, cy + s0 * ro, c,
                cx + c1 * ro, cy + s1 * ro, c, cx + c1 * ri, cy + s1 * ri, c);
        }
    }

    /** A filled triangle drawn as a quad with a repeated corner. */
    private static void arrow(GuiGraphics g, float cx, float cy, float s, boolean up, int c) {
        if (up) {
            quad(g, cx, cy - s, c, cx - s, cy + s * 0.6F, c, cx + s, cy + s * 0.6F, c,
                cx + s, cy + s * 0.6F, c);
        } else {
            quad(g, cx, cy + s, c, cx + s, cy - s * 0.6F, c, cx - s, cy - s * 0.6F, c,
                cx - s, cy - s * 0.6F, c);
        }
    }

    /**
     * One quad in screen space (z = 0) with per-corner colors; the vertex order is reversed
     * when needed so every quad has the same winding.
     */
    private static void quad(GuiGraphics g, float ax, float ay, int ca, float bx, float by, int cb,
                             float cx, float cy, int cc, float dx, float dy, int cd) {
        // area is twice the signed shoelace area of a, b, c, d; a non-positive value keeps the
        // given order and a positive one reverses it. A repeated corner adds nothing to it, so
        // triangles work too.
        float area = ax * by - bx * ay + (bx * cy - cx * by) + (cx * dy - dx * cy)
            + (dx * ay - ax * dy);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        VertexConsumer vc = g.m_280091_().m_6299_(RenderType.m_285907_());
        if (area <= 0.0F) {
            vertex(vc, m, ax, ay, ca);
            vertex(vc, m, bx, by, cb);
            vertex(vc, m, cx, cy, cc);
            vertex(vc, m, dx, dy, cd);
        } else {
            vertex(vc, m, dx, dy, cd);
            vertex(vc, m, cx, cy, cc);
            vertex(vc, m, bx, by, cb);
            vertex(vc, m, ax, ay, ca);
        }
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, float x, float y, int c) {
        // Alpha uses the unsigned shift so an opaque color's high byte reads 0..255 rather than
        // going negative.
        vc.m_252986_(m, x, y, 0.0F).m_6122_(c >> 16 & 0xFF, c >> 8 & 0xFF, c & 0xFF, c >>> 24).m_5752_();
    }

    private static void vignette(GuiGraphics g, int w, int h, float a) {
        FightScreen.vignette(g, w, h, a);
    }

    private static float smooth(float x) {
        x = Mth.m_14036_(x, 0.0F, 1.0F);
        // Smoothstep on the clamped input, so 1 - smooth((u - a) / b) is 1 until a and 0 from a +
        // b on.
        return x * x * (3.0F - 2.0F * x);
    }
}
