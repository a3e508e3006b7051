package com.dragonminez.champions.artefatos.client.hud;

import com.dragonminez.champions.artefatos.client.ArtefatosClienteEstado;
import com.dragonminez.champions.artefatos.client.ui.ArtefatosIcones;
import com.dragonminez.champions.artefatos.client.ui.ArtefatosModelo;
import com.dragonminez.champions.client.ChampionsHudDensity;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralUserConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The artifact-seal HUD: one badge per active artifact set, with its seal icon, a ring
 * showing the state (ready / active window / recharging), a cooldown sweep with the
 * remaining seconds, and charge pips.
 *
 * <p>Placement goes through the shared packer ({@link OverlayPacking}); when no slot is
 * granted the row is not drawn.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ArtefatosHud {

    /**
     * Used both as the packer request id and as the key for ChampionsOverlayFrame.slot, so the two
     * must match.
     */
    public static final String AREA = "artifact_seals";

    public static final int PRIORIDADE = 74;

    public static final int LADO = 16;
    public static final int PAD = 5;
    public static final int GAP = 4;

    /** Fill of the cooldown sweep. */
    private static final int VARREDURA = 0x8C060A10;
    /** Behind the countdown number. */
    private static final int PLACA_SEG = 0xC8060A10;
    /** The recharge ring. */
    private static final int ARO_RECARGA = 0xFF425562;

    /**
     * Per set: {proc time in ms, proc phase}. Entries older than 2000 ms are pruned after each
     * draw.
     */
    private static final Map<String, long[]> FLASH = new HashMap<>();
    /** Last seen active-window end and its total duration, per set, for the fill ratio. */
    private static final Map<String, long[]> JANELA = new HashMap<>();
    /**
     * Makes sure the proc listener is registered only once. Registration happens on the first slot
     * request made while the row is on.
     */
    private static boolean ouvindo;

    /** Render input for one artifact set. */
    public record Selo(String conjunto, String familia, int cor, long recargaFim,
                       int recargaTotal, int cargas, int cargasMax, long ativoFim) {}

    private ArtefatosHud() {}

    /** The scaled seal size, floored so a tiny scale never crushes the badge. */
    public static int lado(float escala) {
        // At scale 0.75 this gives 12, and at 1.5 it gives 24. The result never drops below 10.
        return Math.max(10, Math.round(LADO * escala));
    }

    /** Width of the whole badge row for {@code n} seals. */
    public static int largura(int n, int lado) {
        // For example, three seals at 16 px give 10 + 48 + 8 = 66.
        return n <= 0 ? 0 : 2 * PAD + n * lado + (n - 1) * GAP;
    }

    /** Height of the row: padding, the seal, a gap and a 2px strip, padding. */
    public static int altura(int lado) {
        // At 16 px this is 4 + 16 + 3 + 2 + 4 = 29. The 2px strip is where the window bar is
        // drawn, at y+t+3.
        return PAD - 1 + lado + 3 + 2 + PAD - 1;
    }

    /**
     * The seals to draw, grouped by family in catalog order: one per set whose passive is
     * active or that has runtime state.
     */
    public static List<Selo> selos(long agora) {
        ArtefatosClienteEstado.View vista = ArtefatosClienteEstado.view();
        ArtefatosClienteEstado.Catalogo cat = ArtefatosClienteEstado.catalogo();
        // Empty until both the view and the catalog exist and the view is active.
        if (vista == null || cat == null || !vista.ativo()) return List.of();

        Map<String, ArtefatosClienteEstado.RuntimeView> rt = new HashMap<>();
        for (ArtefatosClienteEstado.RuntimeView r : ArtefatosClienteEstado.runtime()) {
            // Keyed by set id; a later entry for the same set replaces an earlier one.
            if (r != null && r.conjunto() != null) rt.put(r.conjunto(), r);
        }
        // Keeps family order. A set listed twice keeps its first position but takes the later
        // values.
        Map<String, Selo> out = new LinkedHashMap<>();
        for (String fam : ArtefatosModelo.familias(cat.conjuntos())) {
            for (ArtefatosClienteEstado.ConjuntoDef d : cat.conjuntos()) {
                // Sets without a family fall under "escola".
                if (!fam.equals(d.familia() != null && !d.familia().isEmpty() ? d.familia() : "escola")) continue;
                ArtefatosClienteEstado.ConjuntoView c = vista.conjuntos() == null ? null
                        : vista.conjuntos().get(d.id());
                ArtefatosClienteEstado.RuntimeView r = rt.get(d.id());
                // Shown when the passive is active or when there is any runtime state.
                if ((c == null || !c.passivaAtiva()) && r == null) continue;
                out.put(d.id(), new Selo(d.id(), d.familia(),
                        d.cor() == 0 ? 0xFFEBC568 : (0xFF000000 | d.cor()),
                        r == null ? 0L : r.recargaFimMs(),
                        r == null ? 0 : r.recargaTotalMs(),
                        r == null ? 0 : r.cargas(),
                        r == null ? 0 : r.cargasMax(),
                        r == null ? 0L : r.ativoFimMs()));
            }
        }
        return new ArrayList<>(out.values());
    }

    // --------------------------------------------------------------- placement

    /** Asks for a slot, or {@code null} while the badge row is off or there is nothing to show. */
    public static OverlayPacking.Request pedido(int w, int h,
                                                List<OverlayPacking.Request> pedidos) {
        // While the row is off the listener is not registered, so no flashes are recorded.
        if (!ArtefatosClienteConfig.selos()) return null;
        ouvir();
        List<Selo> ss = selos(System.currentTimeMillis());
        if (ss.isEmpty()) return null;

        int t = lado(ArtefatosClienteConfig.escala());
        int fw = largura(ss.size(), t);
        int fh = altura(t);
        // When the racial charges strip is requested, move below (or above) it.
        boolean faixa = false;
        for (OverlayPacking.Request r : pedidos) {
            // Only the presence of the strip matters, not where it was placed.
            if ("racial_charges".equals(r.id())) faixa = true;
        }
        // Right of the active style's own block.
        GeneralUserConfig cfg = ConfigManager.getUserConfig();
        int x, y;
        switch (cfg.getHudStyle()) {
            case PORTRAIT -> {
                // Capped so the 222-wide block fits within the screen width minus 12. That cap
                // never goes below 0.35.
                float scale = Math.min(Mth.m_14036_(cfg.getChampionsHudScale(), 0.5f, 3.0f)
                                * ChampionsHudDensity.factor(),
                        Math.max(0.35f, (w - 12) / 222f));
                x = cfg.getChampionsHudPosX() + (int) Math.ceil(220f * scale) + 2;
                // Shifts 33 px down so the row clears the racial strip.
                y = cfg.getChampionsHudPosY() + (faixa ? 33 : 0);
            }
            case CHAMPIONS -> {
                float scale = Mth.m_14036_(cfg.getChampionsHudScale(), 0.5f, 3.0f)
                        * ChampionsHudDensity.factor();
                x = cfg.getChampionsHudPosX() + (int) Math.ceil(300f * scale) + 2;
                y = cfg.getChampionsHudPosY() + (faixa ? 33 : 0);
            }
            case XENOVERSE -> {
                float scale = Math.min(2.25f * cfg.getXenoverseHudScale(), w * 0.5f / 184f);
                x = cfg.getXenoverseHudPosX() + Math.round(190f * scale) + 2;
                y = cfg.getXenoverseHudPosY() + (faixa ? 33 : 0);
            }
            // Centered above the bottom-center vitals block.
            default -> {
                x = (w - fw) / 2;
                // Bottom edge of the row sits GAP above a line 95 px over the screen bottom, and
                // 34 px higher when the strip is present.
                y = Math.max(0, h - 95 - fh - GAP - (faixa ? 34 : 0));
            }
        }
        // Keeps an 8 px margin. When the row is wider than the screen, the inner max pins x to 8.
        x = Mth.m_14045_(x, 8, Math.max(8, w - fw - 8));
        y = Mth.m_14045_(y, 8, Math.max(8, h - fh - 8));
        return new OverlayPacking.Request(AREA, new OverlayPacking.Box(x, y, fw, fh), PRIORIDADE);
    }

    // -------------------------------------------------------------------- flash

    private static void ouvir() {
        if (ouvindo) return;
        ouvindo = true;
        ArtefatosClienteEstado.aoProc(ArtefatosHud::aoProc);
    }

    static void aoProc(ArtefatosClienteEstado.Proc p) {
        if (p == null) return;
        // Only the player's own procs flash a badge.
        if (p.souDono() && p.conjunto() != null)
            FLASH.put(p.conjunto(), new long[]{System.currentTimeMillis(), p.fase()});
    }

    /** Live brightness for one set, in {@code [0,1]}, fading over 600 ms. */
    static float flash(String conjunto, long agora) {
        long[] f = FLASH.get(conjunto);
        if (f == null) return 0f;
        float k = (agora - f[0]) / 600f;
        // A negative age, from a clock step back, draws no flash.
        if (k >= 1f || k < 0f) return 0f;
        // Phase 0 flashes at full strength, phase 3 at 0.55, phase 1 at 0.40, and any other phase
        // not at all.
        float base = f[1] == 0 ? 1.0f
                : f[1] == 3 ? 0.55f
                : f[1] == 1 ? 0.40f : 0.0f;
        // Halfway through (k = 0.5) the brightness is base × 0.25.
        return base * (1f - k) * (1f - k);              // ease-out
    }

    // ------------------------------------------------------------------ events

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        // Not drawn without a player or while any screen is open.
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;
        // Hidden with the rest of the HUD (F1) or when the badge row is switched off.
        if (mc.f_91066_.f_92062_ || !ArtefatosClienteConfig.selos()) return;
        try {
            if (TabListGate.hidesHud() || FightScreen.takingOver()) return;
        } catch (RuntimeException | LinkageError e) {
            return; // an absent screen class must never take the HUD down
        }

        OverlayPacking.Box slot = ChampionsOverlayFrame.slot(AREA);
        // Without a granted slot nothing is drawn, which keeps placement and drawing in step.
        if (slot == null) return;
        long agora = System.currentTimeMillis();
        List<Selo> ss = selos(agora);
        if (ss.isEmpty()) return;
        desenhar(event.getGuiGraphics(), slot.x(), slot.y(), ss,
                lado(ArtefatosClienteConfig.escala()), agora, reduzido());
        // The flash itself ends at 600 ms; entries are kept until 2000 ms and then dropped.
        FLASH.values().removeIf(f -> agora - f[0] > 2000);
    }

    /** The player's reduced-motion switch, read live. */
    private static boolean reduzido() {
        try {
            return ConfigManager.getUserConfig().isChampionsReducedMotion();
        } catch (RuntimeException naoIniciou) {
            return false;
        }
    }

    // ------------------------------------------------------------------- draw

    /** Draws the row from {@code (fx,fy)}: a panel and one seal per entry. */
    public static void desenhar(GuiGraphics g, int fx, int fy, List<Selo> ss, int t, long agora,
                                boolean red) {
        ChampionsMenuTheme.panel(g, fx, fy, largura(ss.size(), t), altura(t), 0xFFEBC568, 0.85f);
        // The PAD - 1 top offset matches the first term of altura().
        int sx = fx + PAD, sy = fy + PAD - 1;
        for (Selo s : ss) {
            selo(g, s, sx, sy, t, agora, red);
            sx += t + GAP;
        }
    }

    private static void selo(GuiGraphics g, Selo s, int x, int y, int t, long agora, boolean red) {
        float fl = flash(s.conjunto(), agora);
        boolean janela = s.ativoFim() > agora;
        long resta = s.recargaFim() - agora;
        boolean recarga = resta > 0 && s.recargaTotal() > 0;

        // Pop on a proc, unless reduced motion is on.
        float pop = red ? 0f : 0.12f * fl;
        // e is half the growth. At t = 16 and full flash, e = 0.96 and the icon is drawn 17.92 px
        // wide.
        float e = t * pop / 2f;
        if (fl > 0.01f)
            halo(g, x + t / 2f, y + t / 2f, t * (0.9f + 0.5f * fl), s.cor(), 0.75f * fl);

        ArtefatosIcones.selo(g, s.conjunto(), s.familia(), x - e, y - e, t + 2f * e,
                recarga ? 0.8f : 1f, true);

        if (janela) {
            // Effect window: an outer ring in the set's color, a soft halo and a draining bar.
            ring(g, x - 1, y - 1, t + 2, t + 2, 3, ChampionsMenuTheme.alpha(
                    ChampionsMenuTheme.mix(s.cor(), 0xFFFFFFFF, 0.3f), 0.95f));
            halo(g, x + t / 2f, y + t / 2f, t * 0.85f, s.cor(), 0.28f);
            // The full span is remembered per window; a later end (past 250 ms) starts a new one.
            long[] j = JANELA.get(s.conjunto());
            // j holds {window end, span}. The span is measured from the first frame a window is
            // seen, so a window first seen midway starts full. End shifts of 250 ms or less keep
            // the old span.
            if (j == null || s.ativoFim() > j[0] + 250)
                JANELA.put(s.conjunto(), j = new long[]{s.ativoFim(), Math.max(1, s.ativoFim() - agora)});
            float k = Math.min(1f, (float) (s.ativoFim() - agora) / j[1]);
            int cheio = Math.round(t * Mth.m_14036_(k, 0f, 1f));
            g.m_280509_(x, y + t + 3, x + cheio, y + t + 5, s.cor());
            g.m_280509_(x + cheio, y + t + 3, x + t, y + t + 5, ChampionsMenuTheme.alpha(0xFF8C9DAC, 0.2f));
        } else if (recarga) {
            // Recharging: a dim ring, the sweep and the seconds left.
            ring(g, x, y, t, t, 3, ChampionsMenuTheme.alpha(ARO_RECARGA, 0.85f));
            // A fraction above 1 is capped inside varredura.
            varredura(g, x, y, t, (float) resta / s.recargaTotal());
            // Rounded up: 1 ms left shows 1, and 1500 ms shows 2.
            segundos(g, x, y, t, (int) Math.ceil(resta / 1000.0));
        } else {
            // Ready: the full ring, brighter when the effect just fired.
            ring(g, x, y, t, t, 3, ChampionsMenuTheme.alpha(s.cor(), Math.min(1f, 0.6f + 0.4f * fl)));
        }

        // Charge pips: above the seal during a window, below it otherwise.
        if (s.cargasMax() > 0) {
            // At most 9 pips. Pips are 4 px wide up to 3, otherwise 2 px. Nine pips span 26 px,
            // wider than a 16 px seal, so they overhang both sides.
            int n = Math.min(s.cargasMax(), 9);
            int pw = n > 3 ? 2 : 4;
            int tot = n * (pw + 1) - 1, x0 = x + (t - tot) / 2;
            // During a window the strip below the seal holds the bar, so the pips move above.
            int y0 = janela ? y - 3 : y + t + 3;
            for (int q = 0; q < n; q++)
                g.m_280509_(x0 + q * (pw + 1), y0, x0 + q * (pw + 1) + pw, y0 + 2,
                        q < s.cargas() ? s.cor() : ChampionsMenuTheme.alpha(0xFF8C9DAC, 0.3f));
        }
    }

    /** 1px outline with the top-left and bottom-right corners cut diagonally. */
    static void ring(GuiGraphics g, int x, int y, int w, int h, int cut, int color) {
        // The cut is limited to half the smaller side. Widths or heights under 2 give no cut.
        int c = Math.max(0, Math.min(cut, Math.min(w, h) / 2));
        g.m_280509_(x + c, y, x + w, y + 1, color);
        g.m_280509_(x, y + h - 1, x + w - c, y + h, color);
        g.m_280509_(x, y + c, x + 1, y + h, color);
        g.m_280509_(x + w - 1, y, x + w, y + h - c, color);
        // Diagonal steps from i = 1 to c - 1 join the cut ends.
        for (int i = 1; i < c; i++) {
            g.m_280509_(x + c - i, y + i, x + c - i + 1, y + i + 1, color);
            g.m_280509_(x + w - c + i - 1, y + h - i - 1, x + w - c + i, y + h - i, color);
        }
    }

    /**
     * The cooldown sweep: a pie of up to 32 wedges from 12 o'clock, clockwise, covering the
     * remaining fraction, clipped to the seal.
     */
    static void varredura(GuiGraphics g, int x, int y, int t, float frac) {
        if (frac <= 0f) return;
        frac = Math.min(1f, frac);
        g.m_280262_();
        g.m_280588_(x, y, x + t, y + t);
        // The radius equals the full side so the wedges reach the corners, and the clip trims the
        // excess.
        float cx = x + t / 2f, cy = y + t / 2f, r = t;
        // The wedge count follows the fraction: 0.5 gives 16 wedges of 11.25° each.
        int n = Math.max(1, (int) Math.ceil(frac * 32));
        double a0 = -Math.PI / 2;
        for (int i = 0; i < n; i++) {
            double a = a0 + frac * 2 * Math.PI * i / n, b = a0 + frac * 2 * Math.PI * (i + 1) / n;
            float ax = cx + (float) Math.cos(a) * r, ay = cy + (float) Math.sin(a) * r;
            float bx = cx + (float) Math.cos(b) * r, by = cy + (float) Math.sin(b) * r;
            // Repeating the last point turns each quad into a triangle.
            FightScreen.quad(g, cx, cy, VARREDURA, ax, ay, VARREDURA, bx, by, VARREDURA, bx, by, VARREDURA);
        }
        g.m_280262_();
        g.m_280618_();
    }

    /** Block digits, 3x5 cells in row-major order. */
    private static final String[] DIGITOS = {"111101101101111", "010110010010111", "111001111100111",
            "111001111001111", "101101111001001", "111100111001111", "111100111101111",
            "111001010010010", "111101111101111", "111101111001111"};

    /** The countdown drawn as cells on a plate in the seal's bottom-right corner, capped at 999. */
    static void segundos(GuiGraphics g, int sx, int sy, int t, int seg) {
        String s = String.valueOf(Math.max(0, Math.min(999, seg)));
        // Each digit is 3 px plus a 1 px gap: "12" is 7 px wide.
        int mw = s.length() * 4 - 1;
        ChampionsMenuTheme.plate(g, sx + t - mw - 3, sy + t - 8, mw + 3, 8, 1, PLACA_SEG);
        int xx = sx + t - mw - 1, y = sy + t - 7;
        for (char ch : s.toCharArray()) {
            int d = ch - '0';
            if (d >= 0 && d <= 9) {
                for (int k = 0; k < 15; k++)
                    if (DIGITOS[d].charAt(k) == '1')
                        g.m_280509_(xx + k % 3, y + k / 3, xx + k % 3 + 1, y + k / 3 + 1, 0xFFE4EDF3);
            }
            xx += 4;
        }
    }

    /** A tinted glow centered on {@code (cx,cy)}, using the glow icon's texture when available. */
    static void halo(GuiGraphics g, float cx, float cy, float r, int cor, float a) {
        // Skipped when the alpha is too small to be seen.
        if (a <= 0.004f) return;
        ArtefatosIcones.Icone il = ArtefatosIcones.brilho();
        ResourceLocation tex = il != null ? il.textura()
                : ResourceLocation.fromNamespaceAndPath("dragonminez",
                "textures/gui/title_champions/halo.png");
        ArtefatosIcones.quad(g, tex, cx - r, cy - r, cx + r, cy + r, 0f, 0f, 1f, 1f,
                ChampionsMenuTheme.alpha(cor, Math.min(1f, a)), true);
    }
}
