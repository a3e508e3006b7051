package com.dragonminez.champions.entrada.client.tela;

import com.dragonminez.champions.entrada.client.EntradaClient;
import com.dragonminez.client.render.hair.HairRenderer;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.IntConsumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Miniaturas da prévia. Cada categoria guarda a grade inteira num {@link TextureTarget} <b>atlas</b>
 * (uma célula por variante), com duas folhas (frente/atrás): a atualização enche só a folha traseira,
 * até {@code POR_QUADRO} variantes por quadro, e ao completar troca {@code frente}, cruzando a folha
 * antiga com a nova por {@code CRUZA_MS}.
 */
final class EntradaMiniaturas {

    /** Espera após a última mudança de chave antes de refazer uma folha que já tem frente visível. */
    static final long FOLGA_MS = 150L;

    /** Duração do cruzamento entre a folha antiga e a nova. */
    static final long CRUZA_MS = 140L;

    /** Variantes renderizadas por quadro. */
    static final int POR_QUADRO = 3;

    private final Map<String, Atlas> atlas = new HashMap<>();
    /**
     * This budget is shared by every category's atualizar call until quadro() refills it.
     */
    private int porQuadro;
    BiConsumer<LocalPlayer, Runnable> comForma;

    /** Libera o orçamento de variantes para o quadro atual. */
    void quadro() { this.porQuadro = POR_QUADRO; }

    /**
     * Atualiza a <b>folha traseira</b> da categoria (a frente segue visível): a cada quadro avança até
     * {@code POR_QUADRO} variantes; ao completar, ela passa a ser a frente.
     */
    void atualizar(String cat, int n, Quadro q, String chave, int wPx, int hPx,
                    com.dragonminez.common.stats.character.Character c, IntConsumer aplicar) {
        Atlas a = atlas.computeIfAbsent(cat, ignored -> new Atlas());
        // A chave inclui a quantidade e o tamanho da célula: mudar qualquer um refaz a folha.
        String k = chave + "|" + n + "|" + wPx + "x" + hPx;
        // agora is compared with millisecond constants.
        long agora = Util.m_137550_();
        // The front already shows this key, so any half-built back sheet is dropped.
        if (k.equals(a.chaveFrente)) { a.chaveAtras = ""; a.feitas = -1; return; }
        // A new key restarts the back sheet, and mudou starts the debounce window.
        if (!k.equals(a.chaveAtras)) { a.chaveAtras = k; a.mudou = agora; a.feitas = -1; }
        if (!(n > 0 && wPx >= 4 && hPx >= 4) || porQuadro <= 0) return;
        // Debounce: com uma frente visível, espera FOLGA_MS sem mudanças antes de refazer.
        if (a.frente >= 0 && agora - a.mudou < FOLGA_MS) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null) return;
        Folha b = a.atras();
        boolean primeira = a.feitas < 0;
        // Columns are capped so the sheet is at most 4096 px wide. For example, wPx=100 and n=50
        // give cols=min(50,40)=40 and 2 rows, so the target is 4000x200. With wPx above 4096 the
        // max keeps cols=1.
        if (primeira) { a.trocaEm = -1; b.n = n; b.wpx = wPx; b.hpx = hPx; b.cols = Math.max(1, Math.min(n, 4096 / wPx)); int linhas = (n + b.cols - 1) / b.cols; int w = b.cols * wPx, h = linhas * hPx;
            if (b.rt == null || b.rt.f_83915_ != w || b.rt.f_83916_ != h) {  // tamanho mudou: solta o alvo anterior
                if (b.rt != null) b.rt.m_83930_();
                b.rt = new TextureTarget(w, h, true, Minecraft.f_91002_);
            }
            b.rt.m_83931_(0f, 0f, 0f, 0f);
            b.rt.m_83954_(Minecraft.f_91002_); a.feitas = 0; }
        TextureTarget rt = b.rt; int cols = b.cols;
        // Instantâneo da aparência: restaurado após cada variante, para a prévia não alterar o personagem.
        EntradaAparencia foto = EntradaAparencia.de(c);
        // Matriz de modelo recuada em Z e projeção ortogonal própria; ambas restauradas no fim.
        RenderSystem.backupProjectionMatrix();
        // With the projection's depth range 1000..21000, Z=-11000 puts the drawing 10000 units
        // from either plane.
        PoseStack mv = RenderSystem.getModelViewStack(); mv.m_85836_(); mv.m_166856_(); mv.m_252880_(0f, 0f, -11000f); RenderSystem.applyModelViewMatrix();
        // top=0 makes y grow downward, so cell coordinates match GUI coordinates.
        rt.m_83947_(true); RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, rt.f_83915_, rt.f_83916_, 0, 1000, 21000), VertexSorting.f_276633_);
        GuiGraphics g = new GuiGraphics(mc, mc.m_91269_().m_110104_());
        try {
            while (a.feitas < n && porQuadro > 0) {
                // feitas advances before drawing, so a variant that throws is skipped on the next
                // frame instead of retried.
                int i = a.feitas++; porQuadro--;
                int x = (i % cols) * wPx, y = (i / cols) * hPx;
                try {
                    aplicar.accept(i);
                    // Recorta o desenho à célula da variante.
                    RenderSystem.enableScissor(x, rt.f_83916_ - y - hPx, wPx, hPx);
                    // comForma, quando definido, envolve o desenho da variante.
                    Runnable desenho = () -> desenhar(g, player, c, q, x, y, wPx, hPx);
                    if (comForma != null) comForma.accept(player, desenho); else desenho.run();
                } finally { RenderSystem.disableScissor(); foto.em(c); }
            }
        } finally { mv.m_85849_(); RenderSystem.applyModelViewMatrix(); RenderSystem.restoreProjectionMatrix(); mc.m_91385_().m_83947_(true); }
        // The first completed sheet becomes front 0 with no crossfade. Later ones flip front and
        // fade in from agora.
        if (a.feitas >= n) { boolean tinha = a.frente >= 0; a.frente = (a.frente < 0) ? 0 : 1 - a.frente; a.chaveFrente = k; a.chaveAtras = ""; a.feitas = -1; a.trocaEm = tinha ? agora : -1; }
    }

    private static void desenhar(GuiGraphics g, LocalPlayer p, com.dragonminez.common.stats.character.Character c, Quadro q,
                           int x, int y, int w, int h) {
        // Escala e enquadre por tipo de quadro, divididos pela escala visual do modelo.
        float vis = escalaVisual(c);
        float escala, pesY, yaw, pitch;
        switch (q) {
            case ROSTO -> {
                // The integer k keeps the face at whole multiples. For example, w=h=64 gives
                // min(4,5)=4, so escala=64/vis.
                int k = Math.max(1, Math.min((int) Math.floor(0.60 * h / 8.0), (int) Math.floor(0.74 * w / 8.0)));
                escala = 16f * k / vis; pesY = y + h / 2f + 28 * k; yaw = 180f; pitch = 0f; }
            // For example, h=64 gives texel=3.6, so escala=57.6/vis.
            case CABECA -> { float texel = h * 0.90f / 16f; escala = 16f * texel / vis;
                pesY = y + h / 2f + 27f * texel; yaw = 212f; pitch = 8f; }
            default -> { escala = h * 0.86f / (2f * vis); pesY = y + h * 0.94f; yaw = 196f; pitch = 4f; }
        }
        // Guarda a pose e o movimento do jogador para restaurar depois do desenho.
        float[] guarda = { p.f_20883_, p.f_20884_, p.m_146908_(), p.m_146909_(), p.f_19860_, p.f_20885_, p.f_20886_ };
        int tick = p.f_19797_; Vec3 mov = p.m_20184_(); float passo = p.f_267362_.m_267731_();
        boolean fisica = HairRenderer.PHYSICS_ENABLED;   // física do cabelo desligada durante o desenho
        // Esconde a cauda durante o desenho e restaura a visibilidade depois.
        boolean[] cauda = { false, true };
        StatsProvider.get(StatsCapability.INSTANCE, p).ifPresent(d -> { cauda[0] = true; cauda[1] = d.getStatus().isTailVisible(); d.getStatus().setTailVisible(false); });
        try {
            p.f_20884_ = yaw; p.f_20883_ = yaw; p.m_146922_(yaw); p.f_20886_ = yaw; p.f_20885_ = yaw;
            p.m_146926_(0f); p.f_19860_ = 0f;
            p.f_19797_ = 0; p.m_20256_(Vec3.f_82478_); p.f_267362_.m_267771_(0f); p.f_267362_.m_267590_(0f); HairRenderer.PHYSICS_ENABLED = false;
            // A rotação da câmera entra na pose e é desfeita (conjugada) no despachante.
            Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
            Quaternionf cam = new Quaternionf().rotateX((float) Math.toRadians(pitch));
            pose.mul(cam);
            entidade(g, x + w / 2f, pesY, escala, pose, cam, p);
        } finally {
            p.f_20883_ = guarda[0]; p.f_20884_ = guarda[1]; p.m_146922_(guarda[2]); p.m_146926_(guarda[3]);
            p.f_19860_ = guarda[4]; p.f_20885_ = guarda[5]; p.f_20886_ = guarda[6];
            p.f_19797_ = tick; p.m_20256_(mov); p.f_267362_.m_267771_(passo); HairRenderer.PHYSICS_ENABLED = fisica;
            if (cauda[0]) StatsProvider.get(StatsCapability.INSTANCE, p).ifPresent(d -> d.getStatus().setTailVisible(cauda[1]));
        }
    }

    /** Desenha a entidade como no inventário, com a escala e as rotações dadas. */
    static void entidade(GuiGraphics g, float x, float y, float escala, Quaternionf pose, Quaternionf camUsada, LocalPlayer jogador) {
        g.m_280168_().m_85836_(); g.m_280168_().m_252880_(x, y, 50F); g.m_280168_().m_252931_(new Matrix4f().scaling(escala, escala, -escala)); g.m_280168_().m_252781_(pose);
        Lighting.m_166384_();
        EntityRenderDispatcher despachante = Minecraft.m_91087_().m_91290_();
        // conjugate inverts the given quaternion in place, so callers must not reuse it
        // afterwards.
        if (camUsada != null) { camUsada.conjugate(); despachante.m_252923_(camUsada); }
        despachante.m_114468_(false);
        // Um jogador invisível é desenhado visível na miniatura.
        boolean invisivel = jogador.m_20145_();
        if (invisivel) jogador.m_6842_(false);
        try { EntradaClient.comoMiniatura(() -> RenderSystem.runAsFancy(() -> despachante.m_114384_(jogador, 0.0, 0.0, 0.0, 0.0f, 1f, g.m_280168_(), g.m_280091_(), 15728880))); g.m_280262_(); }
        finally { if (invisivel) jogador.m_6842_(true); }
        despachante.m_114468_(true); g.m_280168_().m_85849_(); Lighting.m_84931_();
    }

    /** Escala visual do modelo (média XY), com 0.9375 como padrão. */
    private static float escalaVisual(com.dragonminez.common.stats.character.Character c) {
        Float[] s = c.getResolvedModelScaling();
        // Missing, null or non-positive scales fall back to 0.9375. The 0.1 floor keeps escala
        // finite, since it divides by this value. For example, {1.2, 0.8} gives 1.0.
        float sx = (s != null && s.length > 0 && s[0] != null && s[0] > 0) ? s[0] : 0.9375f;
        float sy = (s != null && s.length > 1 && s[1] != null && s[1] > 0) ? s[1] : 0.9375f;
        return Math.max(0.1f, (sx + sy) / 2f);
    }

    /** Desenha a célula {@code idx} da folha visível no retângulo (x,y,w,h); durante a troca, cruza com a folha anterior. */
    boolean desenhar(GuiGraphics g, String cat, int idx, float x, float y, float w, float h) { Atlas a = atlas.get(cat); if (a == null || a.frente < 0) return false; Folha fr = a.f[a.frente]; if (fr.rt == null || idx >= fr.n) return false;
        // k rises from 0 to 1 over CRUZA_MS. The old sheet is drawn beneath only while no rebuild
        // is running (feitas<0), because the rebuild overwrites that same sheet.
        float k = a.trocaEm < 0 ? 1f : Math.min(1f, (Util.m_137550_() - a.trocaEm) / (float) CRUZA_MS); if (k >= 1f) a.trocaEm = -1; Folha ve = a.f[1 - a.frente];
        if (k < 1f && a.feitas < 0 && ve.rt != null && idx < ve.n) folha(g, ve, idx, x, y, w, h, 1f);
        folha(g, fr, idx, x, y, w, h, k); return true; }

    /** Desenha a célula {@code idx} da folha {@code f} no retângulo (x,y,w,h), com alfa {@code a}. */
    private static void folha(GuiGraphics g, Folha f, int idx, float x, float y, float w, float h, float a) {
        int cx = (idx % f.cols) * f.wpx, cy = (idx / f.cols) * f.hpx; float W = f.rt.f_83915_, H = f.rt.f_83916_;
        RenderSystem.setShaderColor(1f, 1f, 1f, a); RenderSystem.setShaderTexture(0, f.rt.m_83975_()); RenderSystem.setShader(GameRenderer::m_172817_); RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc();
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder bb = Tesselator.m_85913_().m_85915_(); bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // V is flipped because the target's origin is at the bottom. For example, H=200, cy=0 and
        // hpx=100 give v0=1 and v1=0.5.
        float u0 = cx / W, u1 = (cx + f.wpx) / W, v0 = 1f - cy / H, v1 = 1f - (cy + f.hpx) / H;
        bb.m_252986_(m, x, y, 0).m_7421_(u0, v0).m_5752_(); bb.m_252986_(m, x, y + h, 0).m_7421_(u0, v1).m_5752_(); bb.m_252986_(m, x + w, y + h, 0).m_7421_(u1, v1).m_5752_(); bb.m_252986_(m, x + w, y, 0).m_7421_(u1, v0).m_5752_();
        BufferUploader.m_231202_(bb.m_231175_()); RenderSystem.disableBlend(); RenderSystem.setShaderColor(1f, 1f, 1f, 1f); }

    /**
     * Frees every target. The next atualizar starts each category from scratch.
     */
    void fechar() { for (Atlas a : atlas.values()) for (Folha f : a.f) if (f.rt != null) f.rt.m_83930_(); atlas.clear(); }

    private static final class Folha { TextureTarget rt; int n, cols, wpx, hpx; }

    enum Quadro { ROSTO, CABECA, CORPO }

    private static final class Atlas {
        final Folha[] f = { new Folha(), new Folha() };
        int frente = -1;        // folha visível (0/1) ou -1 = nada pronto ainda
        String chaveFrente = "", chaveAtras = ""; long mudou; long trocaEm = -1; int feitas = -1;
        /**
         * Before any front exists, sheet 0 is built. After that, the other sheet is.
         */
        Folha atras() { return f[frente < 0 ? 0 : 1 - frente]; }
    }
}
