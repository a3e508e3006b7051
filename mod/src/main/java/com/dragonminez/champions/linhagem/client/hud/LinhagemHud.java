package com.dragonminez.champions.linhagem.client.hud;

import com.dragonminez.champions.client.ChampionsHudDensity;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.linhagem.client.LinhagemClient;
import com.dragonminez.champions.linhagem.client.LinhagemClienteConfig;
import com.dragonminez.champions.linhagem.client.LinhagemRacas;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralUserConfig;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * RACE LINE — client faixa: the race hand as a bordered pill. One row of up
 * to six square slots, most urgent leftmost, the keystone larger.
 *
 * <ul>
 *   <li><b>Ring</b> — a pixel ring with two cut corners hugging each square;
 *       keystones get an extra gold ring around it.</li>
 *   <li><b>Cooldown</b> — a clockwise veil over the rune and the seconds left
 *       as tiny digits on a dark plate in the square's bottom-right corner.</li>
 *   <li><b>Window left</b> — race-coloured bar below the square draining
 *       right-to-left, with a brighter ring and a halo.</li>
 *   <li><b>Charges</b> — small blocks below the square; above it while the
 *       window is open.</li>
 *   <li><b>Halo</b> — soft additive bloom, also used for node highlights.</li>
 * </ul>
 *
 * <p>Client presentation of server-authored snapshots; never gameplay authority.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class LinhagemHud {

    /** Registry id under which the packer lays out this pill. */
    public static final String AREA = "racial_charges";

    /** Registered priority: middle tier. */
    public static final int PRIORIDADE = 75;

    /** Soft additive halo texture tinted by the race colour. */
    private static final ResourceLocation HALO = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "textures/gui/title_champions/halo.png");

    /** Cooldown ring colour. */
    private static final int ARO_RECARGA = 0xFF425562;

    /** Cooldown sweep veil colour. */
    private static final int VARREDURA = 0x8C060A10;

    /** Digit plate behind the mini cooldown number. */
    private static final int PLACA_SEG = 0xC8060A10;

    /** Per-node highlight start (client clock); fades out over {@link #REALCE}. */
    private static final Map<Integer, Float> REALCES = new HashMap<>();
    private static final float REALCE = 10f;

    private LinhagemHud() {
    }

    // ---- Packer registration ----------------------------------------------

    /**
     * Pack request for the current game state, {@code null} when the pill is
     * turned off or there is nothing to show. Placement follows the HUD style:
     * beside the portrait card, right of the Champions HUD or right of the
     * Xenoverse HUD; other styles center it above the hotbar.
     */
    public static OverlayPacking.Request pedido(int w, int h) {
        if (!LinhagemClienteConfig.faixa()) return null;
        List<LinhagemFaixa.Slot> slots = slotsAgora();
        if (slots.isEmpty()) return null;
        int fw = LinhagemFaixa.largura(slots);
        int fh = LinhagemFaixa.ALTURA;
        GeneralUserConfig cfg = ConfigManager.getUserConfig();
        int x;
        int y;
        switch (cfg.getHudStyle()) {
            case PORTRAIT -> {
                // Uses the smaller of the configured scale and the scale at which a 222 px card
                // fits the screen width less 12, but never below 0.35.
                float scale = Math.min(Mth.m_14036_(cfg.getChampionsHudScale().floatValue(), 0.5f, 3.0f)
                        * ChampionsHudDensity.factor(), Math.max(0.35f, (w - 12) / 222f));
                // Beside the portrait card on the same row.
                x = cfg.getChampionsHudPosX().intValue() + (int) Math.ceil(220f * scale) + 2;
                y = cfg.getChampionsHudPosY();
            }
            case CHAMPIONS -> {
                float scale = Mth.m_14036_(cfg.getChampionsHudScale(), 0.5f, 3.0f)
                        * ChampionsHudDensity.factor();
                // Right of the Champions HUD, on its top row.
                x = cfg.getChampionsHudPosX().intValue() + (int) Math.ceil(300f * scale) + 2;
                y = cfg.getChampionsHudPosY();
            }
            case XENOVERSE -> {
                // Right of the Xenoverse HUD, on its top row.
                float scale = Math.min(2.25f * cfg.getXenoverseHudScale().floatValue(), w * 0.5f / 184f);
                x = cfg.getXenoverseHudPosX().intValue() + Math.round(190f * scale) + 2;
                y = cfg.getXenoverseHudPosY();
            }
            default -> {
                // Other styles: centered above the hotbar.
                x = (w - fw) / 2;
                // The pill's bottom edge sits 99 px above the screen bottom, clear of the hotbar.
                y = Math.max(0, h - 95 - fh - 4);
            }
        }
        // Clamp on-screen so a stale config scale can't strand the pill off the window.
        x = Mth.m_14045_(x, 8, Math.max(8, w - fw - 8));
        y = Mth.m_14045_(y, 8, Math.max(8, h - fh - 8));
        return new OverlayPacking.Request(AREA, new OverlayPacking.Box(x, y, fw, fh), PRIORIDADE);
    }

    /** Current own-state slots: empty when the local player has no race. */
    static List<LinhagemFaixa.Slot> slotsAgora() {
        if (LinhagemClient.racaLocal() < 0) return List.of();
        return LinhagemClient.faixa().slots(FightClock.tick());
    }

    // ---- Pulses ------------------------------------------------------------

    /** Highlight boost start for the node pulse. */
    public static void realcar(int no) {
        REALCES.put(no, FightClock.now());
    }

    /** Drop stale animation stamps so reused node indexes start clean. */
    public static void limpar() {
        REALCES.clear();
    }

    // ---- Render (GUI-scale units, after Post) ------------------------------

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null || mc.f_91066_.f_92062_) return;
        try {
            // If the gate checks throw or fail to link, the pill is hidden for that frame and the
            // rest of the HUD still renders.
            if (TabListGate.hidesHud() || FightScreen.takingOver()) return;
        } catch (RuntimeException | LinkageError e) {
            return;
        }
        // Layout is the packer's, not a hardcoded corner.
        OverlayPacking.Box slot = ChampionsOverlayFrame.slot(AREA);
        // Null means the packer gave this area no box this frame, for example when pedido returned
        // null.
        if (slot == null) return;
        int raca = LinhagemClient.racaLocal();
        List<LinhagemFaixa.Slot> slots = slotsAgora();
        // Race and slots are checked again here because they can change after the packer laid out
        // the box.
        if (raca < 0 || slots.isEmpty()) return;

        GuiGraphics g = event.getGuiGraphics();
        float agora = FightClock.now();
        desenhar(g, slot.x(), slot.y(), raca, slots, agora);
    }

    /** Faixa at fixed coords — the packer owns placement. */
    static void desenhar(GuiGraphics g, int fx, int fy, int raca, List<LinhagemFaixa.Slot> slots, float agora) {
        int rc = LinhagemRacas.cor(raca);
        // Pill panel with a race-coloured border.
        ChampionsMenuTheme.panel(g, fx, fy, LinhagemFaixa.largura(slots),
                LinhagemFaixa.ALTURA, rc, 0.85f);

        // The first slot starts 5 px inside the pill and each slot then advances by its side plus
        // 4. This must stay in step with largura.
        int sx = fx + 5;
        for (LinhagemFaixa.Slot s : slots) {
            int t = LinhagemFaixa.lado(s);
            // Keystone sits 2 px higher so both sizes share a centre line.
            int sy = fy + 4 + (s.keystone() ? 0 : 2);
            slot(g, raca, rc, s, sx, sy, t, agora);
            sx += t + 4;
        }
        // Stale stamps are pruned only after every slot has read its own, which keeps the map
        // small. realce already returns 0 for expired stamps, so this does not change what is
        // drawn.
        REALCES.values().removeIf(inicio -> agora - inicio > REALCE);
    }

    private static void slot(GuiGraphics g, int raca, int rc, LinhagemFaixa.Slot s,
                             int sx, int sy, int t, float agora) {
        // No square backdrop: the pill panel behind IS the slot field.
        // Rune art straight on the pill panel.
        RenderSystem.enableBlend();
        g.m_280411_(LinhagemRacas.atlas(raca), sx, sy, t, t, LinhagemRacas.u(s.no()), LinhagemRacas.v(s.no()),
                64, 64, 256, 320);

        // Keystone: a gold ring around the square's own ring.
        if (s.keystone()) {
            // The gold ring sits 2 px outside the square so it does not cover the inner ring drawn
            // next.
            focusRing(g, sx - 2, sy - 2, t + 4, t + 4, 4, ChampionsMenuTheme.alpha(0xFFEBC568, 0.8f));
        }

        float realce = realce(s.no(), agora);
        // Ring: brighter while the window is open, cooldown colour while cooling,
        // race colour otherwise.
        if (s.janelaAberta()) {
            focusRing(g, sx, sy, t, t, 3, ChampionsMenuTheme.alpha(LinhagemSelo.clarear(rc, 0.25f), 0.95f));
            halo(g, sx + t / 2f, sy + t / 2f, t, t, rc, 0.3f + 0.25f * realce);
            // Drain bar width, e.g. t = 16 and resto 0.5 give 8 px in race colour and the other 8
            // px dim.
            int cheio = Math.round(t * s.resto());
            g.m_280509_(sx, sy + t + 3, sx + cheio, sy + t + 5, rc);
            g.m_280509_(sx + cheio, sy + t + 3, sx + t, sy + t + 5, ChampionsMenuTheme.alpha(0xFF8C9DAC, 0.2f));
        } else if (s.recarga() > 0) {
            // Cooling: clockwise veil over the rune plus the seconds left.
            focusRing(g, sx, sy, t, t, 3, ChampionsMenuTheme.alpha(ARO_RECARGA, 0.85f));
            varredura(g, sx, sy, t, s.recargaResto(), VARREDURA);
            segundos(g, sx, sy, t, s.segundos());
        } else {
            focusRing(g, sx, sy, t, t, 3, ChampionsMenuTheme.alpha(rc, Math.min(1f, 0.55f + 0.4f * realce)));
        }

        if (realce > 0f) {
            halo(g, sx + t / 2f, sy + t / 2f, t * 0.9f, t * 0.9f, rc, 0.35f * realce);
        }

        // Charge row: clean blocks BELOW the square. Open windows move the row
        // above so it never collides with the drain bar.
        if (s.cargasMax() > 0) {
            int n = Math.min(s.cargasMax(), 9);
            // Up to three charges use 4 px blocks, more use 2 px, always with 1 px gaps. Nine
            // charges span 26 px and overhang a 16 px square evenly on both sides.
            int pw = n > 3 ? 2 : 4;
            int tot = n * (pw + 1) - 1;
            int x0 = sx + (t - tot) / 2;
            // When the window is open, the row moves above the square so it stays clear of the
            // drain bar. Keystones go one more pixel up to clear the gold ring at sy - 2.
            int y0 = s.janelaAberta() ? sy - (s.keystone() ? 4 : 3) : sy + t + 3;
            for (int q = 0; q < n; q++) {
                g.m_280509_(x0 + q * (pw + 1), y0, x0 + q * (pw + 1) + pw, y0 + 2,
                        q < s.cargas() ? rc : ChampionsMenuTheme.alpha(0xFF8C9DAC, 0.3f));
            }
        }
    }

    /** Highlight strength for node {@code no}, easing 1→0 over {@link #REALCE}. */
    private static float realce(int no, float agora) {
        Float inicio = REALCES.get(no);
        if (inicio == null) return 0f;
        float u = (agora - inicio) / REALCE;
        // Quadratic ease-out: halfway through gives 0.25. A stamp later than agora also yields 0.
        return u < 0f || u >= 1f ? 0f : (1f - u) * (1f - u);
    }

    /** One-pixel ring around the square with the top-left and bottom-right
     *  corners cut diagonally by {@code cut} pixels. */
    static void focusRing(GuiGraphics g, int x, int y, int w, int h, int cut, int color) {
        // The cut is capped at half the shorter side so the two diagonals never cross. A negative
        // cut becomes 0.
        int c = Math.max(0, Math.min(cut, Math.min(w, h) / 2));
        g.m_280509_(x + c, y, x + w, y + 1, color);
        g.m_280509_(x, y + h - 1, x + w - c, y + h, color);
        g.m_280509_(x, y + c, x + 1, y + h, color);
        g.m_280509_(x + w - 1, y, x + w, y + h - c, color);
        // The straight edges stop c pixels short at the cut corners, and these single-pixel steps
        // fill each diagonal between them.
        for (int i = 1; i < c; i++) {
            g.m_280509_(x + c - i, y + i, x + c - i + 1, y + i + 1, color);
            g.m_280509_(x + w - c + i - 1, y + h - i - 1, x + w - c + i, y + h - i, color);
        }
    }

    /** Clockwise pie-shaped veil from 12 o'clock covering {@code frac} of a full
     *  turn, clipped to the square. */
    static void varredura(GuiGraphics g, int x, int y, int t, float frac, int argb) {
        if (frac <= 0f) return;
        frac = Math.min(1f, frac);
        g.m_280262_();
        g.m_280588_(x, y, x + t, y + t);
        float cx = x + t / 2f;
        float cy = y + t / 2f;
        // A radius of t reaches beyond the square's corners (half-diagonal about 0.71t), so at
        // frac 1 the fan covers the whole square and the clip trims the rest.
        float r = t;
        // Fan of triangles from 12 o'clock clockwise over the remaining fraction.
        int n = Math.max(1, (int) Math.ceil(frac * 32));
        // -π/2 is 12 o'clock, and with screen y growing downward, increasing angles sweep
        // clockwise.
        double a0 = -Math.PI / 2;
        for (int i = 0; i < n; i++) {
            double a = a0 + 2 * Math.PI * frac * i / n;
            double b = a0 + 2 * Math.PI * frac * (i + 1) / n;
            float ax = cx + (float) Math.cos(a) * r;
            float ay = cy + (float) Math.sin(a) * r;
            float bx = cx + (float) Math.cos(b) * r;
            float by = cy + (float) Math.sin(b) * r;
            // The last vertex repeats the third, so each quad draws as a single triangle.
            FightScreen.quad(g, cx, cy, argb, ax, ay, argb, bx, by, argb, bx, by, argb);
        }
        g.m_280262_();
        g.m_280618_();
    }

    /** Cooldown seconds (0–999) on a small plate in the square's bottom-right corner. */
    static void segundos(GuiGraphics g, int sx, int sy, int t, int seg) {
        // Capping at 999 keeps the plate at most three digits wide.
        String s = String.valueOf(Math.max(0, Math.min(999, seg)));
        // Each digit is 3 px plus a 1 px gap, with no gap after the last: "12" → 7 px.
        int mw = s.length() * 4 - 1;
        // Flush bottom-right corner, small plate, tiny font: the digit never eats the art.
        ChampionsMenuTheme.plate(g, sx + t - mw - 3, sy + t - 8, mw + 3, 8, 1, PLACA_SEG);
        // The text sits 2 px in from the plate's left edge and 1 px below its top. Its 5 rows fit
        // inside the 8 px plate.
        miudo(g, s, sx + t - mw - 1, sy + t - 7, 0xFFE4EDF3);
    }

    /** 3×5 pixel font 0–9 (1 = lit), rows top→bottom. */
    private static final String[] DIGITOS = {
            "111101101101111", "010110010010111", "111001111100111", "111001111001111",
            "101101111001001", "111100111001111", "111100111101111", "111001010010010",
            "111101111101111", "111101111001111"
    };

    /** Tiny 3×5 pixel digits — the cooldown stamp in the square's corner. */
    static void miudo(GuiGraphics g, String s, int x, int y, int c) {
        int xx = x;
        for (char ch : s.toCharArray()) {
            int d = ch - '0';
            // Non-digit characters leave a blank cell of the same width, so the layout width still
            // matches length × 4.
            if (d < 0 || d > 9) {
                xx += 4;
                continue;
            }
            String b = DIGITOS[d];
            for (int k = 0; k < 15; k++) {
                if (b.charAt(k) == '1') {
                    // k % 3 is the column and k / 3 the row of the 3×5 glyph.
                    g.m_280509_(xx + k % 3, y + k / 3, xx + k % 3 + 1, y + k / 3 + 1, c);
                }
            }
            xx += 4;
        }
    }

    /**
     * Soft additive bloom centred on a slot, stretched to {@code rx × ry} and
     * tinted by {@code argb}. Used for the open-window glow and the node
     * highlight; callers pick radius and intensity.
     *
     * @param g    render context
     * @param cx   slot-centre x
     * @param cy   slot-centre y
     * @param rx   half-width of the bloom quad
     * @param ry   half-height of the bloom quad
     * @param argb tint (alpha ignored; intensity is {@code a})
     * @param a    intensity 0..1
     */
    static void halo(GuiGraphics g, float cx, float cy, float rx, float ry, int argb, float a) {
        // Intensities up to 0.004 (about one step out of 255) are skipped before any render state
        // is touched.
        if (a <= 0.004f) return;
        int al = Math.round(Mth.m_14036_(a, 0f, 1f) * 255f);
        g.m_280262_();
        RenderSystem.setShaderTexture(0, HALO);
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.enableBlend();
        // SRC_ALPHA, ONE adds the tinted texture onto what is already drawn. The default blend is
        // restored at the end so later GUI draws are not additive.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        // Only RGB is taken from argb. The vertex alpha comes from the intensity a.
        int r = (argb >> 16) & 0xFF;
        int gr = (argb >> 8) & 0xFF;
        int bl = argb & 0xFF;
        b.m_252986_(m, cx - rx, cy - ry, 0).m_7421_(0, 0).m_6122_(r, gr, bl, al).m_5752_();
        b.m_252986_(m, cx - rx, cy + ry, 0).m_7421_(0, 1).m_6122_(r, gr, bl, al).m_5752_();
        b.m_252986_(m, cx + rx, cy + ry, 0).m_7421_(1, 1).m_6122_(r, gr, bl, al).m_5752_();
        b.m_252986_(m, cx + rx, cy - ry, 0).m_7421_(1, 0).m_6122_(r, gr, bl, al).m_5752_();
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.defaultBlendFunc();
    }
}
