/*
 * Builds and draws a HUD row of artifact seals, one for each set whose passive is active or that
 * has runtime state. pedido sizes and places the row from the user's HUD style and submits it as a
 * packing request under AREA. render draws the row at whatever box ChampionsOverlayFrame.slot
 * returns for AREA. Both call selos, so the panel drawn is sized from the same rules as the box
 * requested. Static maps carry state between frames: FLASH holds proc flashes recorded by aoProc
 * once ouvir has registered it, and JANELA holds each set's active-window length for the duration
 * bar.
 */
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

// Fila de selos de artefatos no HUD, posicionada conforme o estilo de HUD do usuario.
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ArtefatosHud {
    /**
     * Key shared by the packing request in pedido and the slot lookup in render.
     */
    public static final String AREA = "artifact_seals";
    public static final int PRIORIDADE = 74;
    /**
     * Pixel sizes: only LADO is scaled by the user scale, while PAD and GAP stay fixed.
     */
    public static final int LADO = 16, PAD = 5, GAP = 4;
    private static final int VARREDURA = 0x8C060A10, PLACA_SEG = 0xC8060A10, ARO_RECARGA = 0xFF425562;
    /**
     * Set id to {start time ms, proc phase}; aoProc writes it, flash reads it, and render prunes
     * entries older than 2 s.
     */
    private static final Map<String, long[]> FLASH = new HashMap<>();
    /**
     * Set id to {active end ms, window length ms}; entries are replaced when a new window starts
     * but never removed.
     */
    private static final Map<String, long[]> JANELA = new HashMap<>();
    /**
     * Guards ouvir so the proc listener is registered once.
     */
    private static boolean ouvindo;

    /**
     * Times are wall-clock milliseconds; zeros mean no runtime state for that set.
     */
    public record Selo(String conjunto, String familia, int cor, long recargaFim, int recargaTotal,
                       int cargas, int cargasMax, long ativoFim) {}

    private ArtefatosHud() {}

    /**
     * Example: scale 1.5 gives round(24) = 24; scale 0.5 gives 8, raised to the floor of 10.
     */
    public static int lado(float escala) { return Math.max(10, Math.round(LADO * escala)); }
    public static int largura(int quantidade, int ladoSelo) {
        // Example: 3 seals of side 16 give 10 + 48 + 8 = 66.
        return quantidade <= 0 ? 0 : PAD * 2 + quantidade * ladoSelo + (quantidade - 1) * GAP;
    }
    /**
     * Top padding, seal, 3 px gap plus the 2 px duration bar, then bottom padding; side 16 gives 4
     * + 16 + 5 + 4 = 29.
     */
    public static int altura(int ladoSelo) { return PAD - 1 + ladoSelo + 3 + 2 + (PAD - 1); }

    /** conjuntos com passiva ativa ou com estado de runtime; os demais somem (fila auto-empacota). */
    public static List<Selo> selos(long agora) {
        ArtefatosClienteEstado.View v = ArtefatosClienteEstado.view();
        ArtefatosClienteEstado.Catalogo cat = ArtefatosClienteEstado.catalogo();
        // An empty list makes both pedido and render skip the row.
        if (v == null || cat == null || !v.ativo()) return List.of();
        // Runtime entries indexed by set id; a later entry with the same id replaces an earlier
        // one.
        Map<String, ArtefatosClienteEstado.RuntimeView> porConjunto = new HashMap<>();
        for (var rt : ArtefatosClienteEstado.runtime())
            if (rt != null && rt.conjunto() != null) porConjunto.put(rt.conjunto(), rt);
        Map<String, Selo> porId = new LinkedHashMap<>();
        // Looping families first groups seals by family in the order familias returns, and the
        // LinkedHashMap keeps that insertion order.
        for (String familia : ArtefatosModelo.familias(cat.conjuntos())) {
            for (ArtefatosClienteEstado.ConjuntoDef def : cat.conjuntos()) {
                // A blank family is matched as "escola" for grouping only; the Selo keeps the raw
                // value.
                String fam = def.familia() == null || def.familia().isEmpty() ? "escola" : def.familia();
                if (!familia.equals(fam)) continue;
                ArtefatosClienteEstado.ConjuntoView dv = v.conjuntos() == null ? null : v.conjuntos().get(def.id());
                ArtefatosClienteEstado.RuntimeView rt = porConjunto.get(def.id());
                if ((dv == null || !dv.passivaAtiva()) && rt == null) continue;
                // Color 0 falls back to the default gold, and any other color gets its alpha bits
                // forced opaque; a missing runtime yields zeros, so no cooldown, charges or active
                // window.
                porId.put(def.id(), new Selo(def.id(), def.familia(),
                        def.cor() == 0 ? 0xFFEBC568 : 0xFF000000 | def.cor(),
                        rt == null ? 0L : rt.recargaFimMs(), rt == null ? 0 : rt.recargaTotalMs(),
                        rt == null ? 0 : rt.cargas(), rt == null ? 0 : rt.cargasMax(),
                        rt == null ? 0L : rt.ativoFimMs()));
            }
        }
        return new ArrayList<>(porId.values());
    }

    public static OverlayPacking.Request pedido(int w, int h, List<OverlayPacking.Request> registradas) {
        // Returning null requests no area, so render then finds no slot; this call is also where
        // the proc listener is first registered.
        if (!ArtefatosClienteConfig.selos()) return null;
        ouvir();
        List<Selo> lista = selos(System.currentTimeMillis());
        if (lista.isEmpty()) return null;
        int lado = lado(ArtefatosClienteConfig.escala());
        int lar = largura(lista.size(), lado);
        int alt = altura(lado);

        boolean raciais = false;
        // When the racial_charges overlay is already registered, each placement below moves down
        // 33 px (34 in the default case).
        for (OverlayPacking.Request p : registradas) {
            if ("racial_charges".equals(p.id())) raciais = true;
        }

        GeneralUserConfig c = ConfigManager.getUserConfig();
        int x;
        int y;
        switch (c.getHudStyle()) {
            case PORTRAIT -> {
                // Example: a density factor of 1 puts x at posX + 222.
                float f = ChampionsHudDensity.retrato(w);
                x = c.getChampionsHudPosX() + (int) Math.ceil(220 * f) + 2;
                y = c.getChampionsHudPosY() + (raciais ? 33 : 0);
            }
            case CHAMPIONS -> {
                // The offset is 300 times the adjusted user scale times the density factor; a
                // product of 1.0 gives posX + 302.
                float f = Mth.m_14036_(c.getChampionsHudScale(), 0.5f, 3.0f) * ChampionsHudDensity.factor();
                x = c.getChampionsHudPosX() + (int) Math.ceil(300 * f) + 2;
                y = c.getChampionsHudPosY() + (raciais ? 33 : 0);
            }
            case XENOVERSE -> {
                // Scale is the smaller of 2.25 times the user scale and half the screen width over
                // 184; w = 640 at user scale 1 gives min(2.25, 1.739), so x = posX + round(330.4)
                // + 2 = posX + 332.
                float s = Math.min(2.25f * c.getXenoverseHudScale(), w * 0.5f / 184f);
                x = c.getXenoverseHudPosX() + Math.round(190f * s) + 2;
                y = c.getXenoverseHudPosY() + (raciais ? 33 : 0);
            }
            default -> {
                x = (w - lar) / 2;
                // Centered horizontally and stacked upward from the bottom; h = 480 and alt = 29
                // with no racial row give y = 352.
                y = Math.max(0, h - 95 - alt - 4 - (raciais ? 34 : 0));
            }
        }
        // The inner Math.max keeps the upper bound at least 8, so the bounds never cross on a
        // screen narrower than the box.
        x = Mth.m_14045_(x, 8, Math.max(8, w - lar - 8));
        y = Mth.m_14045_(y, 8, Math.max(8, h - alt - 8));
        return new OverlayPacking.Request(AREA, new OverlayPacking.Box(x, y, lar, alt), PRIORIDADE);
    }

    private static void ouvir() {
        // Registration happens lazily on the first pedido call; until then no flashes are
        // recorded.
        if (ouvindo) return;
        ouvindo = true;
        ArtefatosClienteEstado.aoProc(ArtefatosHud::aoProc);
    }

    static void aoProc(ArtefatosClienteEstado.Proc proc) {
        // Only procs marked as the local player's own and naming a set are kept; a new proc
        // restarts that set's flash.
        if (proc == null || !proc.souDono() || proc.conjunto() == null) return;
        FLASH.put(proc.conjunto(), new long[]{System.currentTimeMillis(), proc.fase()});
    }

    static float flash(String conjunto, long agora) {
        long[] f = FLASH.get(conjunto);
        if (f == null) return 0f;
        // Example: 300 ms after the proc, t = 0.5; phase 0 gives 1 x 0.25 = 0.25 and phase 3 gives
        // 0.1375. A negative t returns 0, and phases other than 0, 1 and 3 peak at 0.
        float t = (agora - f[0]) / 600f;
        if (t >= 1f || t < 0f) return 0f;
        float pico = f[1] == 0 ? 1f : f[1] == 3 ? 0.55f : f[1] == 1 ? 0.4f : 0f;
        return pico * (1f - t) * (1f - t);
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null || mc.f_91066_.f_92062_ || !ArtefatosClienteConfig.selos()) return;
        try {
            // A runtime or linkage failure in these gate checks hides the row for this frame
            // instead of escaping the render event.
            if (TabListGate.hidesHud() || FightScreen.takingOver()) return;
        } catch (RuntimeException | LinkageError ignored) {
            return;
        }
        OverlayPacking.Box s = ChampionsOverlayFrame.slot(AREA);
        // No slot means pedido requested nothing or the packer gave this area no space.
        if (s == null) return;
        long agora = System.currentTimeMillis();
        List<Selo> lista = selos(agora);
        if (lista.isEmpty()) return;
        desenhar(event.getGuiGraphics(), s.x(), s.y(), lista,
                lado(ArtefatosClienteConfig.escala()), agora, reduzido());
        // Pruned after drawing; a flash already fades to zero at 600 ms, so 2 s leaves margin.
        FLASH.values().removeIf(f -> agora - f[0] > 2_000L); // limpa flashes antigos
    }

    private static boolean reduzido() {
        // Falls back to full motion when the user config cannot be read.
        try { return ConfigManager.getUserConfig().isChampionsReducedMotion(); }
        catch (RuntimeException ignored) { return false; }
    }

    public static void desenhar(GuiGraphics gg, int x, int y, List<Selo> lista, int lado, long agora,
                                boolean reduzido) {
        // Panel size uses the same largura and altura as pedido, so it fills the slot when the
        // seal counts match.
        ChampionsMenuTheme.panel(gg, x, y, largura(lista.size(), lado), altura(lado), 0xFFEBC568, 0.85f);
        int ix = x + PAD;
        int iy = y + PAD - 1;
        for (Selo s : lista) {
            selo(gg, s, ix, iy, lado, agora, reduzido);
            ix += lado + GAP;
        }
    }

    private static void selo(GuiGraphics gg, Selo s, int x, int y, int lado, long agora,
                             boolean reduzido) {
        float fl = flash(s.conjunto(), agora);
        boolean ativo = s.ativoFim() > agora;
        // Remaining cooldown in ms; it turns negative once the cooldown is over.
        long restojava = s.recargaFim() - agora;
        boolean emRecarga = restojava > 0 && s.recargaTotal() > 0;
        // Half of the extra size, applied to each side; side 16 at flash 1 gives 0.96 px, so the
        // icon grows to 17.92. Reduced motion removes the pulse but keeps the halo.
        float puls = lado * (reduzido ? 0f : 0.12f * fl) / 2f;

        if (fl > 0.01f) halo(gg, x + lado / 2f, y + lado / 2f, lado * (0.9f + 0.5f * fl), s.cor(), 0.75f * fl);
        ArtefatosIcones.selo(gg, s.conjunto(), s.familia(), x - puls, y - puls, lado + 2f * puls,
                emRecarga ? 0.8f : 1f, true);

        // Active wins over cooldown, which wins over idle, so each seal gets exactly one ring
        // style.
        if (ativo) {
            ring(gg, x - 1, y - 1, lado + 2, lado + 2, 3, ChampionsMenuTheme.alpha(ChampionsMenuTheme.mix(s.cor(), 0xFFFFFFFF, 0.3f), 0.95f));
            halo(gg, x + lado / 2f, y + lado / 2f, lado * 0.85f, s.cor(), 0.28f);
            long[] j = JANELA.get(s.conjunto());
            // A new window is taken when none is stored or the end moves more than 250 ms later;
            // smaller shifts keep the stored length. The Math.max keeps the divisor at least 1.
            if (j == null || s.ativoFim() > j[0] + 250) {
                j = new long[]{s.ativoFim(), Math.max(1L, s.ativoFim() - agora)};
                JANELA.put(s.conjunto(), j);
            }
            // Example: a window first seen with 5000 ms left and now 2500 ms left gives a fraction
            // of 0.5, so barra = round(16 x 0.5) = 8.
            int barra = Math.round(lado * Mth.m_14036_(Math.min(1f, (float) (s.ativoFim() - agora) / j[1]), 0f, 1f));
            gg.m_280509_(x, y + lado + 3, x + barra, y + lado + 5, s.cor());
            // The rest of the bar row is filled in a faded tone, so the full bar width stays
            // visible.
            gg.m_280509_(x + barra, y + lado + 3, x + lado, y + lado + 5, ChampionsMenuTheme.alpha(0xFF8C9DAC, 0.2f));
        } else if (emRecarga) {
            ring(gg, x, y, lado, lado, 3, ChampionsMenuTheme.alpha(ARO_RECARGA, 0.85f));
            // The sweep shrinks as the cooldown ends; 3000 ms left of 6000 covers half the turn.
            varredura(gg, x, y, lado, (float) restojava / s.recargaTotal());
            // Rounded up, so 1 ms left still shows 1.
            segundos(gg, x, y, lado, (int) Math.ceil(restojava / 1000.0));
        } else {
            // Idle ring opacity is 0.6 and rises toward 1 while a flash is fading.
            ring(gg, x, y, lado, lado, 3, ChampionsMenuTheme.alpha(s.cor(), Math.min(1f, 0.6f + 0.4f * fl)));
        }

        if (s.cargasMax() > 0) {
            // Shows at most 9 pips, 4 px wide for up to 3 pips and 2 px beyond that, with 1 px
            // gaps; 3 pips span 14 px, so at side 16 they start 1 px in, while 9 pips span 26 px
            // and start at x - 5.
            int n = Math.min(s.cargasMax(), 9);
            int pw = n > 3 ? 2 : 4;
            int p0 = x + (lado - (n * (pw + 1) - 1)) / 2;
            // While active, the duration bar takes the row below the seal, so the pips move above
            // it.
            int pyPinos = ativo ? y - 3 : y + lado + 3;
            for (int i = 0; i < n; i++) {
                // The first cargas pips take the set color, and the remaining ones a faded tone.
                gg.m_280509_(p0 + i * (pw + 1), pyPinos, p0 + i * (pw + 1) + pw, pyPinos + 2,
                        i < s.cargas() ? s.cor() : ChampionsMenuTheme.alpha(0xFF8C9DAC, 0.3f));
            }
        }
    }

    static void ring(GuiGraphics gg, int x, int y, int w, int h, int raio, int cor) {
        // The corner cut is limited to half the smaller side and never below 0.
        int r = Math.max(0, Math.min(raio, Math.min(w, h) / 2));
        gg.m_280509_(x + r, y, x + w, y + 1, cor);
        gg.m_280509_(x, y + h - 1, x + w - r, y + h, cor);
        gg.m_280509_(x, y + r, x + 1, y + h, cor);
        gg.m_280509_(x + w - 1, y, x + w, y + h - r, cor);
        // The straight spans leave the top-left and bottom-right corners open by r pixels; this
        // loop fills each with a one-pixel diagonal staircase.
        for (int i = 1; i < r; i++) {
            gg.m_280509_(x + r - i, y + i, x + r - i + 1, y + i + 1, cor);
            gg.m_280509_(x + w - r + i - 1, y + h - i - 1, x + w - r + i, y + h - i, cor);
        }
    }

    static void varredura(GuiGraphics gg, int x, int y, int lado, float frac) {
        // Nothing is drawn for a non-positive fraction, and fractions above 1 are capped.
        if (frac <= 0f) return;
        float f = Math.min(1f, frac);
        gg.m_280262_();
        gg.m_280588_(x, y, x + lado, y + lado);
        float cx = x + lado / 2f, cy = y + lado / 2f, raio = lado;
        // Segment count grows with the fraction up to 32, with at least 1; f = 0.5 gives 16
        // segments of pi/16 each.
        int segs = Math.max(1, (int) Math.ceil(f * 32));
        // Starting at -pi/2 with y pointing down begins at the top and moves clockwise. The radius
        // equals the full side, so the outer edge of each triangle lies beyond the square's
        // corners.
        double ini = -Math.PI / 2;
        for (int i = 0; i < segs; i++) {
            double a1 = ini + f * 2 * Math.PI * i / segs;
            double a2 = ini + f * 2 * Math.PI * (i + 1) / segs;
            float x1 = cx + (float) Math.cos(a1) * raio, y1 = cy + (float) Math.sin(a1) * raio;
            float x2 = cx + (float) Math.cos(a2) * raio, y2 = cy + (float) Math.sin(a2) * raio;
            // Each segment passes the center, both arc points, and the second arc point again as
            // the fourth vertex.
            FightScreen.quad(gg, cx, cy, VARREDURA, x1, y1, VARREDURA, x2, y2, VARREDURA, x2, y2, VARREDURA);
        }
        gg.m_280262_();
        gg.m_280618_();
    }

    // contagem de segundos com digitos proprios de pixel 3x5
    private static final String[] DIGITOS = {
            "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
            "111100111001111", "111100111101111", "111001010010010", "111101111101111", "111101111001111"
    };

    static void segundos(GuiGraphics gg, int x, int y, int lado, int segundos) {
        // Clamped to 0..999; each glyph is 3 px wide plus a 1 px gap, so "12" gives w = 7 on a
        // plate 10 px wide and 8 px tall in the seal's bottom-right corner.
        String s = String.valueOf(Math.max(0, Math.min(999, segundos)));
        int w = s.length() * 4 - 1;
        ChampionsMenuTheme.plate(gg, x + lado - w - 3, y + lado - 8, w + 3, 8, 1, PLACA_SEG);
        int px = x + lado - w - 1;
        int py = y + lado - 7;
        for (char c : s.toCharArray()) {
            int d = c - '0';
            if (d >= 0 && d <= 9) {
                // Each 15-character row of DIGITOS is read row-major as a 3x5 grid, with i % 3 as
                // the column and i / 3 as the row.
                for (int i = 0; i < 15; i++) {
                    if (DIGITOS[d].charAt(i) == '1') gg.m_280509_(px + i % 3, py + i / 3, px + i % 3 + 1, py + i / 3 + 1, 0xFFE4EDF3);
                }
            }
            // The position advances even for a non-digit character.
            px += 4;
        }
    }

    static void halo(GuiGraphics gg, float cx, float cy, float raio, int cor, float alpha) {
        // Near-zero alpha is skipped without drawing.
        if (alpha <= 0.004f) return;
        ArtefatosIcones.Icone b = ArtefatosIcones.brilho();
        // Falls back to a fixed halo texture when brilho returns null.
        ArtefatosIcones.quad(gg, b != null ? b.textura()
                        : ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/title_champions/halo.png"),
                cx - raio, cy - raio, cx + raio, cy + raio, 0f, 0f, 1f, 1f,
                ChampionsMenuTheme.alpha(cor, Math.min(1f, alpha)), true);
    }
}
