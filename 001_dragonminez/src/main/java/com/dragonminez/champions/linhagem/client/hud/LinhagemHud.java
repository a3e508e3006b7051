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
 * A faixa de cargas raciais no HUD. Cada slot é um medalhão do atlas de linhagem anelado pela cor da
 * raça, com a recarga varrendo como um pie-wipe e o relógio em segundos no canto.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class LinhagemHud {

    /** Id da área no composer de overlays. */
    public static final String AREA = "racial_charges";

    /** Prioridade do pedido no composer de overlays. */
    public static final int PRIORIDADE = 75;

    private static final ResourceLocation HALO = ResourceLocation.fromNamespaceAndPath(
        "dragonminez", "textures/gui/title_champions/halo.png");

    private static final int ARO_RECARGA = 0xFF425562;
    /** Cor do varrido da recarga. */
    private static final int VARREDURA = 0x8C060A10;
    private static final int PLACA_SEG = 0xC8060A10;

    /**
     * Glow start times by slot. desenhar drops expired entries every frame, and limpar drops them
     * all.
     */
    private static final Map<Integer, Float> REALCES = new HashMap<>();
    private static final float REALCE = 10f;

    private LinhagemHud() {}

    /** Pedido ao composer de overlays, ou {@code null} quando a faixa não desenha. */
    public static OverlayPacking.Request pedido(int sw, int sh) {
        if (!LinhagemClienteConfig.faixa()) return null;
        List<LinhagemFaixa.Slot> slots = slotsAgora();
        if (slots.isEmpty()) return null;
        int w = LinhagemFaixa.largura(slots);
        // Must match the panel height drawn in desenhar.
        int h = 30;
        GeneralUserConfig cfg = ConfigManager.getUserConfig();
        int x, y;
        // A faixa senta à direita do HUD do estilo escolhido; sem HUD próprio, fica centrada acima da hotbar.
        switch (cfg.getHudStyle()) {
            case PORTRAIT -> {
                float fator = ChampionsHudDensity.retrato(sw);
                x = cfg.getChampionsHudPosX() + (int) Math.ceil(220f * fator) + 2;
                y = cfg.getChampionsHudPosY();
            }
            case CHAMPIONS -> {
                // The user scale is clamped to 0.5–3 before density applies.
                float fator = Mth.m_14036_(cfg.getChampionsHudScale(), 0.5f, 3f) * ChampionsHudDensity.factor();
                x = cfg.getChampionsHudPosX() + (int) Math.ceil(300f * fator) + 2;
                y = cfg.getChampionsHudPosY();
            }
            case XENOVERSE -> {
                // Caps the scale so 184 scaled units cover at most half the screen. With sw = 400
                // the cap is about 1.087.
                float fator = Math.min(2.25f * cfg.getXenoverseHudScale(), sw * 0.5f / 184f);
                x = cfg.getXenoverseHudPosX() + Math.round(190f * fator) + 2;
                y = cfg.getXenoverseHudPosY();
            }
            default -> {
                x = (sw - w) / 2;
                // Never above the top of the screen.
                y = Math.max(0, sh - 95 - h - 4);
            }
        }
        // The upper bound is kept at least 8 so the range never inverts. A strip wider than the
        // screen pins to x = 8.
        x = Mth.m_14045_(x, 8, Math.max(8, sw - w - 8));
        y = Mth.m_14045_(y, 8, Math.max(8, sh - h - 8));
        return new OverlayPacking.Request(AREA, new OverlayPacking.Box(x, y, w, h), PRIORIDADE);
    }

    static List<LinhagemFaixa.Slot> slotsAgora() {
        // Without a local race the list is empty, so both pedido and render draw nothing.
        if (LinhagemClient.racaLocal() < 0) return List.of();
        return LinhagemClient.faixa().slots(FightClock.tick());
    }

    /** Acende o medalhão do slot por um instante. */
    public static void realcar(int slot) {
        // Calling again on the same slot restarts its glow.
        REALCES.put(slot, FightClock.now());
    }

    public static void limpar() {
        REALCES.clear();
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post e) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null || mc.f_91066_.f_92062_) return;
        // Falhas ao consultar a tab list ou a luta escondem a faixa.
        try {
            if (TabListGate.hidesHud() || FightScreen.takingOver()) return;
        } catch (RuntimeException | LinkageError ignored) {
            return;
        }
        // Null when the overlay composer has not placed this area.
        OverlayPacking.Box box = ChampionsOverlayFrame.slot(AREA);
        if (box == null) return;
        int raca = LinhagemClient.racaLocal();
        List<LinhagemFaixa.Slot> slots = slotsAgora();
        if (raca < 0 || slots.isEmpty()) return;
        desenhar(e.getGuiGraphics(), box.x(), box.y(), raca, slots, FightClock.now());
    }

    static void desenhar(GuiGraphics g, int x, int y, int raca, List<LinhagemFaixa.Slot> slots, float t) {
        int cor = LinhagemRacas.cor(raca);
        ChampionsMenuTheme.panel(g, x, y, LinhagemFaixa.largura(slots), 30, cor, 0.85f);
        int sx = x + 5;
        for (LinhagemFaixa.Slot s : slots) {
            // O keystone fica 2px acima dos demais medalhões.
            int d = LinhagemFaixa.lado(s);
            // The keystone is drawn at y + 4 and the others at y + 6.
            slot(g, raca, cor, s, sx, y + 4 + (s.keystone() ? 0 : 2), d, t);
            sx += d + 4;
        }
        // Descarta os realces já expirados.
        REALCES.values().removeIf(t0 -> t - t0 > REALCE);
    }

    private static void slot(GuiGraphics g, int raca, int cor, LinhagemFaixa.Slot s, int sx, int sy, int d, float t) {
        RenderSystem.enableBlend();
        // Samples a 64×64 cell of the 256×320 atlas and scales it to d×d.
        g.m_280411_(LinhagemRacas.atlas(raca), sx, sy, d, d,
            LinhagemRacas.u(s.no()), LinhagemRacas.v(s.no()), 64, 64, 256, 320);
        if (s.keystone()) {
            focusRing(g, sx - 2, sy - 2, d + 4, d + 4, 4, ChampionsMenuTheme.alpha(0xFFEBC568, 0.8f));
        }
        float realce = realce(s.no(), t);
        if (s.janelaAberta()) {
            // Janela aberta: anel clareado e halo na cor da raça.
            focusRing(g, sx, sy, d, d, 3, ChampionsMenuTheme.alpha(LinhagemSelo.clarear(cor, 0.25f), 0.95f));
            halo(g, sx + d / 2f, sy + d / 2f, d, d, cor, 0.3f + 0.25f * realce);
            // Régua do tempo restante da janela.
            int w = Math.round(d * s.resto());
            g.m_280509_(sx, sy + d + 3, sx + w, sy + d + 5, cor);
            g.m_280509_(sx + w, sy + d + 3, sx + d, sy + d + 5, ChampionsMenuTheme.alpha(0xFF8C9DAC, 0.2f));
        } else if (s.recarga() > 0) {
            focusRing(g, sx, sy, d, d, 3, ChampionsMenuTheme.alpha(ARO_RECARGA, 0.85f));
            varredura(g, sx, sy, d, s.recargaResto(), VARREDURA);
            segundos(g, sx, sy, d, s.segundos());
        } else {
            focusRing(g, sx, sy, d, d, 3, ChampionsMenuTheme.alpha(cor, Math.min(1f, 0.55f + 0.4f * realce)));
        }
        if (realce > 0f) halo(g, sx + d / 2f, sy + d / 2f, d * 0.9f, d * 0.9f, cor, 0.35f * realce);
        // As cargas como pips sob o slot (acima quando a régua da janela já ocupa essa altura):
        // acesos na cor da raça, apagados em cinza; até 9, mais estreitos acima de 3.
        if (s.cargasMax() > 0) {
            int n = Math.min(s.cargasMax(), 9);
            // Pips narrow from 4 px to 2 px once there are more than three.
            int p = n > 3 ? 2 : 4;
            // Centres the pip row. With n = 5 and p = 2 the row is 5·3−1 = 14 px, so it is offset
            // by (d−14)/2.
            int ox = sx + (d - (n * (p + 1) - 1)) / 2;
            // When the window bar takes the space below, pips sit just above the ring. The
            // keystone's gold ring sits 2 px higher, hence 4 instead of 3.
            int py = s.janelaAberta() ? sy - (s.keystone() ? 4 : 3) : sy + d + 3;
            for (int i = 0; i < n; i++) {
                g.m_280509_(ox + i * (p + 1), py, ox + i * (p + 1) + p, py + 2,
                    i < s.cargas() ? cor : ChampionsMenuTheme.alpha(0xFF8C9DAC, 0.3f));
            }
        }
    }

    private static float realce(int slot, float t) {
        Float t0 = REALCES.get(slot);
        if (t0 == null) return 0f;
        float k = (t - t0) / REALCE;
        // Quadratic ease-out over REALCE time units. Halfway through (k = 0.5) the glow is 0.25.
        // Once k reaches 1 it is 0, and a negative k (clock behind the stamp) also gives 0.
        return (k < 0f || k >= 1f) ? 0f : (1f - k) * (1f - k);
    }

    /** Contorno com os cantos superior esquerdo e inferior direito chanfrados em {@code passo} pixels. */
    static void focusRing(GuiGraphics g, int x, int y, int w, int h, int passo, int cor) {
        // The chamfer never exceeds half the smaller side, and a zero or negative size gives no
        // chamfer.
        int r = Math.max(0, Math.min(passo, Math.min(w, h) / 2));
        g.m_280509_(x + r, y, x + w, y + 1, cor);
        g.m_280509_(x, y + h - 1, x + w - r, y + h, cor);
        g.m_280509_(x, y + r, x + 1, y + h, cor);
        g.m_280509_(x + w - 1, y, x + w, y + h - r, cor);
        for (int j = 1; j < r; j++) {
            g.m_280509_(x + r - j, y + j, x + r - j + 1, y + j + 1, cor);
            g.m_280509_(x + w - r + j - 1, y + h - j - 1, x + w - r + j, y + h - j, cor);
        }
    }

    /**
     * A recarga em varrido: a fração que já voltou ilumina desde 12h no sentido horário (Math p/
     * screen: direita/baixo positivos), e o resto fica limpo deixando o medalhão aparecer.
     */
    static void varredura(GuiGraphics g, int x, int y, int d, float frac, int cor) {
        if (frac <= 0f) return;
        float f = Math.min(1f, frac);
        g.m_280262_();
        g.m_280588_(x, y, x + d, y + d);
        float cx = x + d / 2f;
        float cy = y + d / 2f;
        // The radius is the full side, not half of it. The square's corners sit only about 0.707·d
        // from the centre, so the wedge reaches them and the scissor trims it to the square.
        float raio = d;
        // About 32 segments per full turn. For example, f = 0.25 gives 8 wedges.
        int degraus = Math.max(1, (int) Math.ceil(f * 32));
        // Starts at 12 o'clock. Screen y grows downward, so increasing angles sweep clockwise.
        double zero = -Math.PI / 2;
        for (int i = 0; i < degraus; i++) {
            double a0 = zero + 2 * Math.PI * f * i / degraus;
            double a1 = zero + 2 * Math.PI * f * (i + 1) / degraus;
            float ax = cx + (float) Math.cos(a0) * raio;
            float ay = cy + (float) Math.sin(a0) * raio;
            float bx = cx + (float) Math.cos(a1) * raio;
            float by = cy + (float) Math.sin(a1) * raio;
            // The last vertex repeats the third, so each quad draws as the triangle centre→a0→a1.
            FightScreen.quad(g, cx, cy, cor, ax, ay, cor, bx, by, cor, bx, by, cor);
        }
        g.m_280262_();
        g.m_280618_();
    }

    /** O relógio em segundos no canto inferior direito do medalhão. */
    static void segundos(GuiGraphics g, int x, int y, int d, int segundos) {
        // Clamped to 0–999 so the plate holds at most three digits.
        String s = String.valueOf(Math.max(0, Math.min(999, segundos)));
        // Each digit is 3 px plus a 1 px gap, with the trailing gap dropped. "12" is 7 px wide.
        int w = s.length() * 4 - 1;
        ChampionsMenuTheme.plate(g, x + d - w - 3, y + d - 8, w + 3, 8, 1, PLACA_SEG);
        miudo(g, s, x + d - w - 1, y + d - 7, 0xFFE4EDF3);
    }

    /** Dígitos 3x5 em bitmap: cada '1' vira um retângulo de 1px. */
    private static final String[] DIGITOS = {
        "111101101101111", "010110010010111", "111001111100111", "111001111001111",
        "101101111001001", "111100111001111", "111100111101111", "111001010010010",
        "111101111101111", "111101111001111"
    };

    static void miudo(GuiGraphics g, String texto, int x, int y, int cor) {
        int cx = x;
        for (char c : texto.toCharArray()) {
            // Non-digit characters draw nothing but still advance the cursor.
            int d = c - '0';
            if (d >= 0 && d <= 9) {
                String s = DIGITOS[d];
                for (int i = 0; i < 15; i++) {
                    if (s.charAt(i) == '1') {
                        // Bit i is column i % 3, row i / 3 of the 3×5 grid.
                        g.m_280509_(cx + i % 3, y + i / 3, cx + i % 3 + 1, y + i / 3 + 1, cor);
                    }
                }
            }
            cx += 4;
        }
    }

    /** Halo tingido com blend aditivo, centrado em (cx, cy); cor em RGB. */
    static void halo(GuiGraphics g, float cx, float cy, float hw, float hh, int cor, float intensidade) {
        // Skips halos whose alpha would round to at most 1 of 255.
        if (intensidade <= 0.004f) return;
        int a = Math.round(Mth.m_14036_(intensidade, 0f, 1f) * 255f);
        g.m_280262_();
        RenderSystem.setShaderTexture(0, HALO);
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.enableBlend();
        // Additive blend, so the halo brightens what is under it.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        // Only the RGB bytes of cor are used; alpha comes from intensidade.
        int r = (cor >> 16) & 255, gr = (cor >> 8) & 255, b = cor & 255;
        buf.m_252986_(pose, cx - hw, cy - hh, 0f).m_7421_(0f, 0f).m_6122_(r, gr, b, a).m_5752_();
        buf.m_252986_(pose, cx - hw, cy + hh, 0f).m_7421_(0f, 1f).m_6122_(r, gr, b, a).m_5752_();
        buf.m_252986_(pose, cx + hw, cy + hh, 0f).m_7421_(1f, 1f).m_6122_(r, gr, b, a).m_5752_();
        buf.m_252986_(pose, cx + hw, cy - hh, 0f).m_7421_(1f, 0f).m_6122_(r, gr, b, a).m_5752_();
        BufferUploader.m_231202_(buf.m_231175_());
        // Restores the default blend so later GUI draws are not additive.
        RenderSystem.defaultBlendFunc();
    }
}
