package com.dragonminez.champions.eventoaovivo.cliente;

import com.dragonminez.champions.eventoaovivo.comum.EvFxBase;
import com.dragonminez.champions.eventoaovivo.comum.EvFxTela;
import com.dragonminez.champions.eventoaovivo.comum.EvMotor;
import com.dragonminez.champions.eventoaovivo.comum.EvRoteiro;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Película em TELA CHEIA do evento ao vivo: esconde ou esmaece camadas do
 * HUD conforme o roteiro, converte os primitivos de {@link EvFxTela} em
 * geometria no espaço da GUI e pinta o fundo dos palcos.
 *
 * O fundo do palco é desenhado no {@link RenderGuiEvent.Post}; quando a GUI
 * não desenhou no quadro (F1, sem tela), um {@link TickEvent.RenderTickEvent}
 * na fase END faz o mesmo por conta própria.
 *
 * As imagens (alma, morcego, lanterna, bolha, ruído) são texturas em
 * {@code textures/evento/tela/}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class EvTela {

    private EvTela() {
    }

    static ResourceLocation tex(String n) {
        return new ResourceLocation("dragonminez", "textures/evento/tela/" + n + ".png");
    }

    static final ResourceLocation[] ALMA = {tex("alma_0"), tex("alma_1"), tex("alma_2"), tex("alma_3")};
    static final ResourceLocation[] MORCEGO = {tex("morcego_0"), tex("morcego_1"), tex("morcego_2")};
    static final ResourceLocation LANTERNA = tex("lanterna");
    static final ResourceLocation BOLHA = tex("bolha");
    static final ResourceLocation RUIDO = tex("ruido");

    public static List<ResourceLocation> texturas() {
        // A new list is built on every call. It must hold every texture prim can pick, since
        // filtrar filters only these.
        List<ResourceLocation> l = new ArrayList<>(List.of(ALMA));
        l.addAll(List.of(MORCEGO));
        l.add(LANTERNA);
        l.add(BOLHA);
        l.add(RUIDO);
        return l;
    }

    private static boolean filtrou;

    /** Liga o filtro linear uma única vez; o ruído NÃO filtra — fica grão por pixel, não mancha. */
    static void filtrar() {
        if (filtrou) return;
        // The flag is set before the loop, so a texture that fails is not retried. Each failure is
        // swallowed on its own so the remaining textures still get their filter.
        filtrou = true;
        TextureManager tm = Minecraft.m_91087_().m_91097_();
        for (ResourceLocation r : texturas()) {
            try {
                tm.m_118506_(r).m_117960_(r != RUIDO, false);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /** Camadas do HUD do jogo que o evento abafa. */
    static final Set<ResourceLocation> CAMADAS = Set.of(
            VanillaGuiOverlay.HOTBAR.id(), VanillaGuiOverlay.PLAYER_HEALTH.id(),
            VanillaGuiOverlay.ARMOR_LEVEL.id(), VanillaGuiOverlay.FOOD_LEVEL.id(),
            VanillaGuiOverlay.AIR_LEVEL.id(), VanillaGuiOverlay.MOUNT_HEALTH.id(),
            VanillaGuiOverlay.JUMP_BAR.id(), VanillaGuiOverlay.EXPERIENCE_BAR.id(),
            VanillaGuiOverlay.ITEM_NAME.id(), VanillaGuiOverlay.POTION_ICONS.id(),
            new ResourceLocation("dragonminez", "portrait_hud"),
            new ResourceLocation("dragonminez", "championshud"),
            new ResourceLocation("dragonminez", "xenoversehud"),
            new ResourceLocation("dragonminez", "alternativehud"),
            new ResourceLocation("dragonminez", "technique_charge_hud"),
            new ResourceLocation("dragonminez", "scouterhud"),
            new ResourceLocation("dragonminez", "champions_mission_hud"),
            new ResourceLocation("dragonminez", "champions_mission_markers"),
            new ResourceLocation("dragonminez", "techniquehud"),
            new ResourceLocation("dragonminez", "champions_notifications"),
            new ResourceLocation("dragonminez", "beam_clash_hud"),
            VanillaGuiOverlay.BOSS_EVENT_PROGRESS.id(),
            VanillaGuiOverlay.SCOREBOARD.id());

    /** Camada do próprio evento, que nunca é escondida. */
    static final ResourceLocation EVENTO_HUD = new ResourceLocation("dragonminez", "evento_hud");

    /** Camadas dos mods do jogo (dragonminez + championscore), exceto a do evento. */
    static boolean doJogo(ResourceLocation id) {
        String ns = id.m_135827_();
        return ("dragonminez".equals(ns) || "championscore".equals(ns))
                && !id.equals(EVENTO_HUD);
    }

    public static boolean hudDoJogoEscondido() {
        return EvCliente.ativo() && !EvHudVidro.liberandoHud()
                && hudEscondido(EvCliente.roteiro(), EvCliente.amostra());
    }

    static final ResourceLocation CHAT = VanillaGuiOverlay.CHAT_PANEL.id();

    /** Se o HUD do jogo está escondido agora: do efeito {@code hud_cai} (ou do
     *  instante 0, sem ele) até o fim do {@code hud_volta} (ou o fim do roteiro). */
    static boolean hudEscondido(EvRoteiro R, EvMotor.Amostra S) {
        if (R == null || S == null) return false;
        double de = Double.NaN, ate = Double.NaN;
        // When the script lists several hud_cai or hud_volta effects, the last one of each kind
        // wins.
        for (EvRoteiro.Efeito x : R.hud.efeitos) {
            if ("hud_cai".equals(x.tipo())) de = x.t();
            else if ("hud_volta".equals(x.tipo())) ate = x.t() + x.dur();
        }
        if (Double.isNaN(de)) de = 0;
        // Sem hud_volta, o HUD some de vez: a faixa vai até o FIM do roteiro.
        if (Double.isNaN(ate)) ate = R.fim;
        // The range is half-open, so at S.t == ate the HUD is back. With no hud_cai, negative
        // times before instant 0 stay visible.
        return S.t >= de && S.t < ate;
    }

    /** Camadas que, antes do instante 0, são desenhadas esmaecidas em vez de sumir. */
    static final Set<ResourceLocation> RECUAM = Set.of(
            new ResourceLocation("dragonminez", "champions_mission_hud"),
            new ResourceLocation("dragonminez", "champions_mission_markers"));

    /** Há um recuo de camada pendente a desfazer. */
    private static boolean recuou;
    /** O primeiro recuo é registrado no log uma única vez. */
    private static boolean recuoLogado;

    /** Desfaz o recuo pendente: descarrega a GUI e restaura a cor do shader. */
    static void desfazRecuo(GuiGraphics g) {
        if (!recuou) return;
        recuou = false;
        if (g != null) g.m_280262_();
        RenderSystem.setShaderColor(1, 1, 1, 1);
    }

    /** Fim do render de cada camada: desfaz o recuo entre uma camada e outra. */
    @SubscribeEvent
    public static void depoisDaCamada(RenderGuiOverlayEvent.Post e) {
        desfazRecuo(e.getGuiGraphics());
    }

    /** Decide, camada a camada, o que o HUD mostra durante o evento: esmaece a
     *  hotbar e as camadas de {@link #RECUAM} antes do instante 0, esconde as
     *  camadas do jogo enquanto o roteiro manda e tira a mira fora dos modos
     *  em que o jogador controla. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void camada(RenderGuiOverlayEvent.Pre e) {
        desfazRecuo(e.getGuiGraphics());
        if (!EvCliente.ativo()) return;
        EvMotor.Amostra S = EvCliente.amostra();
        ResourceLocation id = e.getOverlay().id();
        EvRoteiro RR = EvCliente.roteiro();
        // A hotbar apaga aos poucos antes do instante 0 (até 35% em 2 s).
        if (S != null && RR != null && id.equals(VanillaGuiOverlay.HOTBAR.id())
                && S.t >= RR.inicio && S.t < 0) {
            // Halfway through the ramp (1 s after the script start), ak is 0.5 and the hotbar
            // alpha is 0.675. From instant 0 on, this fade stops applying.
            double ak = Math.min(1.0, (S.t - RR.inicio) / 2.0);
            EvCoreHud.esmaecer((float) (1.0 - 0.65 * ak));
        }
        // Em vez de cancelar, re-renderiza a camada com alfa reduzido.
        if (S != null && RR != null && RECUAM.contains(id)
                && S.t >= RR.inicio && S.t < 0
                && Minecraft.m_91087_().f_91065_ instanceof ForgeGui fg) {
            // This uses the same ramp as the hotbar but with factor 0.72, so the layer bottoms out
            // at 28% alpha, the figure the log reports.
            double u = Math.min(1.0, (S.t - RR.inicio) / 2.0);
            GuiGraphics g = e.getGuiGraphics();
            g.m_280262_();
            RenderSystem.enableBlend();
            RenderSystem.setShaderColor(1, 1, 1, (float) (1.0 - 0.72 * u));
            try {
                e.getOverlay().overlay().render(fg, g, e.getPartialTick(),
                        e.getWindow().m_85445_(), e.getWindow().m_85446_());
                g.m_280262_();
            } catch (RuntimeException f) {
                EvFxRender.falhou("recuo do rastreador", f);
            } finally {
                // The shader colour is reset here even when the overlay render throws, so the next
                // layer is not drawn faded.
                RenderSystem.setShaderColor(1, 1, 1, 1);
            }
            if (!recuoLogado) {
                recuoLogado = true;
                EvCliente.LOG.info("[EventoAoVivo] ATO 0: {} desenhado esmaecido ({}%)",
                        id, Math.round(100 * (1.0 - 0.72 * u)));
            }
            // A camada já foi desenhada aqui; o render original é cancelado.
            e.setCanceled(true);
            return;
        }
        // The event's own layer is never hidden: doJogo excludes it and it is not in CAMADAS. The
        // chat joins the hidden set only when ocultarChat is on.
        if (!EvHudVidro.liberandoHud()
                && (CAMADAS.contains(id) || doJogo(id)
                        || (EvCliente.ocultarChat && id.equals(CHAT)))
                && hudEscondido(EvCliente.roteiro(), S)) {
            e.setCanceled(true);
            return;
        }
        // Mira do jogador: só fica nos modos GUIADO/JOGO, sem câmera do
        // evento e sem palco cobrindo. Antes do instante 0 não mexe.
        if (id.equals(VanillaGuiOverlay.CROSSHAIR.id()) && S != null) {
            // Without a beat the mode is empty, so from instant 0 on the crosshair is hidden.
            String m = S.beat != null ? S.beat.modo() : "";
            boolean jogador = ("GUIADO".equals(m) || "JOGO".equals(m))
                    && !EvCamera.ativa() && !EvPalcos.cobrindo();
            if (!jogador && S.t >= 0) e.setCanceled(true);
        }
    }

    /** Último quadro em que a película foi desenhada. */
    private static long quadroTela = -1;
    /** Último quadro em que a GUI desenhou. */
    private static long quadroGui = -1;
    private static TextureTarget foto;
    private static double fotoT = Double.NaN;

    /** Depois da GUI: desenha a película e o HUD de vidro. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void depoisDaGui(RenderGuiEvent.Post e) {
        desfazRecuo(e.getGuiGraphics());
        quadroGui = EvVisual.quadro;
        // Each step has its own catch, so a failure in the film still lets the glass HUD draw.
        try {
            desenhar(e.getGuiGraphics(), e.getPartialTick());
        } catch (RuntimeException f) {
            EvFxRender.falhou("tela", f);
        }
        try {
            EvHudVidro.desenhar(e.getGuiGraphics());
        } catch (RuntimeException f) {
            EvFxRender.falhou("hud de vidro", f);
        }
    }

    /**
     * Quando a GUI não desenhou neste quadro (F1), pinta o fundo do palco no
     * fim do render, sem tela nem overlay abertos. Dentro de um mundo, só
     * com pack de shader.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void fimDoQuadro(TickEvent.RenderTickEvent e) {
        // quadroGui matches the current frame only when depoisDaGui ran, so this fallback never
        // paints a second background over a frame the GUI already handled.
        if (e.phase != TickEvent.Phase.END || quadroGui == EvVisual.quadro) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ != null || mc.m_91265_() != null || !EvPalcos.cobrindo()) return;
        // Outside a world the background is drawn even without a shader pack.
        if (mc.f_91073_ != null && !EvVisual.shaderPack()) return;
        semGui(g -> fundoDoPalco(g, EvPalcos.agora()));
    }

    /**
     * Converte os primitivos de {@link EvFxTela#tela} em geometria no espaço
     * da GUI, com altura fixa de 360 unidades; uma vez por quadro.
     */
    static void desenhar(GuiGraphics g, float pt) {
        Minecraft mc = Minecraft.m_91087_();
        EvPalcos.Agora pa = EvPalcos.agora();
        if (pa != null && pa.cobre() && (EvVisual.shaderPack() || mc.f_91073_ == null))
            fundoDoPalco(g, pa);
        EvRoteiro R = EvCliente.roteiro();
        EvMotor.Amostra S = EvCliente.amostra();
        // This guard comes after the stage background, so only the primitives are limited to one
        // pass per frame.
        if (R == null || S == null || quadroTela == EvVisual.quadro) return;
        quadroTela = EvVisual.quadro;

        List<EvFxTela.P2> prims = EvFxTela.tela(R, S, EvVisual.ctx(S, pt));
        // With nothing to draw, the photo is still taken, so the shatter has a frame even when the
        // film is empty just before it.
        if (prims.isEmpty()) { tirarFoto(mc, R, S); return; }
        filtrar();

        // Primitives are laid out in a virtual screen 360 units tall, with the width following the
        // aspect. For example, a 480×270 GUI gives a scale of 0.75 and GW 640.
        double GH = 360;
        double esc = g.m_280206_() / GH;
        double GW = g.m_280182_() / esc;
        PoseStack ps = g.m_280168_();
        ps.m_85836_();
        ps.m_85841_((float) esc, (float) esc, 1.0F);
        g.m_280262_();
        RenderSystem.enableBlend();
        // A película fica na frente de tudo, sem teste de profundidade nem cull.
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        // The finally block restores blend, cull, depth and colour even if a primitive throws, so
        // the rest of the GUI is not drawn in additive mode or without depth test.
        try {
            for (EvFxTela.P2 p : prims) prim(ps, p, GW, GH);
        } finally {
            RenderSystem.defaultBlendFunc();
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.setShaderColor(1, 1, 1, 1);
            ps.m_85849_();
        }
        g.m_280262_();

        tirarFoto(mc, R, S);
    }

    /** Nos 0,6 s antes do estilhaço, copia o target principal para a foto
     *  que os cacos usam. */
    static void tirarFoto(Minecraft mc, EvRoteiro R, EvMotor.Amostra S) {
        EvFxBase.Tempos T = EvFxBase.tempos(R);
        // The window is open at both ends, 0.6 s long. The copy repeats on every frame inside it,
        // so the shards end up with the last frame before the shatter.
        if (!(S.t > T.estilhaco - 0.6 && S.t < T.estilhaco)) return;
        RenderTarget main = mc.m_91385_();
        if (foto == null) {
            foto = new TextureTarget(main.f_83915_, main.f_83916_, false, Minecraft.f_91002_);
            foto.m_83936_(9729);
        } else if (foto.f_83915_ != main.f_83915_ || foto.f_83916_ != main.f_83916_) {
            foto.m_83941_(main.f_83915_, main.f_83916_, Minecraft.f_91002_);
            foto.m_83936_(9729);
        }
        EvPos.copiar(main, foto);
        main.m_83947_(true);
        // A non-NaN fotoT is what lets caco draw; until then shards are skipped.
        fotoT = S.t;
    }

    /** Prepara de antemão o target da foto e o filtro das texturas. */
    public static void aquecer() {
        Minecraft mc = Minecraft.m_91087_();
        RenderTarget main = mc.m_91385_();
        // Creating the photo target ahead avoids allocating it on the first frame of the shatter
        // window. A later size change is handled in tirarFoto.
        if (foto == null) {
            foto = new TextureTarget(main.f_83915_, main.f_83916_, false, Minecraft.f_91002_);
            foto.m_83936_(9729);
        }
        main.m_83947_(true);
        filtrar();
    }

    // ══ tradução dos primitivos → GPU ══

    /** Blend aditivo (SRC_ALPHA, ONE) ou o padrão. */
    static void soma(boolean s) {
        if (s) RenderSystem.blendFunc(770, 1);
        else RenderSystem.defaultBlendFunc();
    }

    static float cl(double v) {
        return (float) Math.max(0, Math.min(1, v));
    }

    static void prim(PoseStack ps, EvFxTela.P2 p, double GW, double GH) {
        Matrix4f m = ps.m_85850_().m_252922_();
        if (p instanceof EvFxTela.Ret r) {
            soma(r.soma());
            BufferBuilder b = cor(VertexFormat.Mode.QUADS);
            quad(b, m, r.x(), r.y(), r.w(), r.h(), r.cor(), cl(r.alfa()));
            fim(b);
        } else if (p instanceof EvFxTela.Poli q) {
            // Polygons under three points and lines under two are dropped before any buffer is
            // begun.
            if (q.pts().length < 3) return;
            soma(q.soma());
            BufferBuilder b = cor(VertexFormat.Mode.TRIANGLES);
            for (int[] t : triangular(q.pts())) for (int i : t)
                v(b, m, q.pts()[i][0], q.pts()[i][1], q.cor(), cl(q.alfa()));
            fim(b);
        } else if (p instanceof EvFxTela.Linha l) {
            if (l.pts().length < 2) return;
            soma(l.soma());
            BufferBuilder b = cor(VertexFormat.Mode.TRIANGLES);
            linha(b, m, l.pts(), l.larg(), l.cor(), cl(l.alfa()), l.fechada());
            fim(b);
        } else if (p instanceof EvFxTela.Grad gr) {
            soma(gr.soma());
            BufferBuilder b = cor(VertexFormat.Mode.TRIANGLES);
            // The 0.01 floor keeps the radius positive when r is zero or negative.
            gradiente(b, m, gr.x(), gr.y(), Math.max(0.01, gr.r()), gr.paradas());
            fim(b);
        } else if (p instanceof EvFxTela.Img im) {
            ResourceLocation t = switch (im.tex()) {
                // floorMod keeps negative frame numbers in range: frame −1 picks ALMA[3] or
                // MORCEGO[2].
                case "alma" -> ALMA[Math.floorMod(im.quadro(), 4)];
                case "morcego" -> MORCEGO[Math.floorMod(im.quadro(), 3)];
                case "lanterna" -> LANTERNA;
                case "bolha" -> BOLHA;
                case "ruido" -> RUIDO;
                default -> null;
            };
            // An unknown texture name draws nothing.
            if (t == null) return;
            soma(false);
            ps.m_85836_();
            ps.m_85837_(im.x(), im.y(), 0);
            ps.m_252781_(Axis.f_252403_.m_252961_((float) im.rot()));
            imagem(ps.m_85850_().m_252922_(), t, -im.w() / 2, -im.h() / 2,
                    im.w(), im.h(), 0, 0, 1, 1, cl(im.alfa()));
            ps.m_85849_();
        } else if (p instanceof EvFxTela.Ruido rd) {
            soma(false);
            // A semente desloca os ladrilhos do ruído, que cobrem a tela toda.
            long sem = rd.sem() & 0xFFFFFFFFL;
            // The mask keeps the seed non-negative, so both offsets fall in 0..255. For example,
            // seed 0x1234 gives ox 52 and oy 18, and tiles of 256 × 1.6 = 409.6 units then start
            // at x −83.2 and y −28.8, so the first tile already covers the screen edge.
            double ox = sem % 256, oy = (sem >>> 8) % 256, szw = 256, szh = 256, s = 1.6;
            for (double y = -oy * s; y < GH; y += szh * s)
                for (double x = -ox * s; x < GW; x += szw * s)
                    imagem(m, RUIDO, x, y, szw * s, szh * s, 0, 0, 1, 1,
                            cl(rd.alfa()));
            if (rd.linhas()) {
                BufferBuilder b = cor(VertexFormat.Mode.QUADS);
                double[] preto = {0, 0, 0};
                for (double y = 0; y < GH; y += 2) // linhas de varredura
                    quad(b, m, 0, y, GW, 0.7, preto, cl(0.35 * rd.alfa()));
                fim(b);
            }
        } else if (p instanceof EvFxTela.Caco k) {
            caco(ps, k, GW, GH);
        }
    }

    // ══ primitivos de GPU (POSITION_COLOR) ══

    static BufferBuilder cor(VertexFormat.Mode modo) {
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(modo, DefaultVertexFormat.f_85815_);
        return b;
    }

    static void fim(BufferBuilder b) {
        BufferUploader.m_231202_(b.m_231175_());
    }

    static void v(BufferBuilder b, Matrix4f m, double x, double y, double[] c, float a) {
        b.m_252986_(m, (float) x, (float) y, 0f).m_85950_((float) c[0], (float) c[1], (float) c[2], a).m_5752_();
    }

    static void quad(BufferBuilder b, Matrix4f m, double x, double y, double w, double h,
                     double[] c, float a) {
        // Corners go bottom-left, bottom-right, top-right, top-left, with y growing downward.
        // imagem uses the same order, so v1 maps to the bottom edge.
        v(b, m, x, y + h, c, a);
        v(b, m, x + w, y + h, c, a);
        v(b, m, x + w, y, c, a);
        v(b, m, x, y, c, a);
    }

    /** Triângulo de cor sólida. */
    static void tri(BufferBuilder b, Matrix4f m, double[] p, double[] q, double[] r,
                    double[] c, float a) {
        v(b, m, p[0], p[1], c, a);
        v(b, m, q[0], q[1], c, a);
        v(b, m, r[0], r[1], c, a);
    }

    /** Linha grossa: uma tira de dois triângulos por segmento entre {@code pts}
     *  + discos nas junções. {@code fechada} liga o último ponto ao primeiro. */
    static void linha(BufferBuilder b, Matrix4f m, double[][] pts, double larg, double[] c, float a,
                      boolean fechada) {
        double h = larg / 2;
        int n = pts.length;
        // A closed line gets one extra segment, from the last point back to the first through the
        // modulo.
        int seg = fechada ? n : n - 1;
        for (int i = 0; i < seg; i++) {
            double[] p = pts[i], q = pts[(i + 1) % n];
            double dx = q[0] - p[0], dy = q[1] - p[1];
            double L = Math.hypot(dx, dy);
            // Segments shorter than 1e-6 are skipped, because the normal divides by their length.
            if (L < 1.0e-6) continue;
            // (nx, ny) is the unit normal scaled to half the width, so the strip is larg wide and
            // centred on the segment.
            double nx = -dy / L * h, ny = dx / L * h;
            double[] a1 = {p[0] + nx, p[1] + ny}, a2 = {p[0] - nx, p[1] - ny};
            double[] b1 = {q[0] + nx, q[1] + ny}, b2 = {q[0] - nx, q[1] - ny};
            tri(b, m, a1, a2, b2, c, a);
            tri(b, m, a1, b2, b1, c, a);
        }
        // Em linhas largas, discos nos pontos arredondam as emendas.
        if (h >= 0.6) for (double[] p : pts) disco(b, m, p[0], p[1], h, c, a, 8);
    }

    static void disco(BufferBuilder b, Matrix4f m, double x, double y, double r, double[] c,
                      float a, int n) {
        for (int i = 0; i < n; i++) {
            double a0 = 2 * Math.PI * i / n, a1 = 2 * Math.PI * (i + 1) / n;
            tri(b, m, new double[]{x, y}, new double[]{x + r * Math.cos(a0), y + r * Math.sin(a0)},
                    new double[]{x + r * Math.cos(a1), y + r * Math.sin(a1)}, c, a);
        }
    }

    /** Gradiente radial em anéis: cada parada é {posição 0..1, r, g, b, alfa}
     *  e cada anel interpola as cores das paradas vizinhas. */
    static void gradiente(BufferBuilder b, Matrix4f m, double x, double y, double r, double[][] par) {
        if (par == null || par.length == 0) return;
        int n = 32;
        double[][] st = par;
        double f0 = Math.max(0, Math.min(1, st[0][0]));
        // Pass i = −1 fills a disc from the centre out to the first stop's radius in that stop's
        // colour. With stops at 0.2 and 1.0 and r 100, that is a solid disc of radius 20, then one
        // ring from 20 to 100.
        for (int i = -1; i < st.length - 1; i++) {
            double[] s0 = i < 0 ? st[0] : st[i], s1 = i < 0 ? st[0] : st[i + 1];
            double ra = i < 0 ? 0 : Math.max(0, Math.min(1, s0[0])) * r;
            double rb = (i < 0 ? f0 : Math.max(0, Math.min(1, s1[0]))) * r;
            // Stops must come in rising position. A ring whose outer radius does not exceed its
            // inner one is dropped, and so is the inner disc when the first stop sits at 0.
            if (rb - ra < 1.0e-6) continue;
            double[] ca = {s0[1], s0[2], s0[3]}, cb = {s1[1], s1[2], s1[3]};
            float aa = cl(s0[4]), ab = cl(s1[4]);
            // Each ring is 32 sectors of two triangles, six vertices each, so the buffer must be
            // in TRIANGLES mode.
            for (int k = 0; k < n; k++) {
                double t0 = 2 * Math.PI * k / n, t1 = 2 * Math.PI * (k + 1) / n;
                double c0 = Math.cos(t0), s0a = Math.sin(t0), c1 = Math.cos(t1), s1a = Math.sin(t1);
                v(b, m, x + ra * c0, y + ra * s0a, ca, aa);
                v(b, m, x + rb * c0, y + rb * s0a, cb, ab);
                v(b, m, x + rb * c1, y + rb * s1a, cb, ab);
                v(b, m, x + ra * c0, y + ra * s0a, ca, aa);
                v(b, m, x + rb * c1, y + rb * s1a, cb, ab);
                v(b, m, x + ra * c1, y + ra * s1a, ca, aa);
            }
        }
    }

    // ══ imagens ══

    /** Quad texturizado em GUI space. */
    static void imagem(Matrix4f m, ResourceLocation t, double x, double y, double w, double h,
                       double u0, double v0, double u1, double v1, float a) {
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, t);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        b.m_252986_(m, (float) x, (float) (y + h), 0).m_7421_((float) u0, (float) v1)
                .m_85950_(1, 1, 1, a).m_5752_();
        b.m_252986_(m, (float) (x + w), (float) (y + h), 0).m_7421_((float) u1, (float) v1)
                .m_85950_(1, 1, 1, a).m_5752_();
        b.m_252986_(m, (float) (x + w), (float) y, 0).m_7421_((float) u1, (float) v0)
                .m_85950_(1, 1, 1, a).m_5752_();
        b.m_252986_(m, (float) x, (float) y, 0).m_7421_((float) u0, (float) v0)
                .m_85950_(1, 1, 1, a).m_5752_();
        BufferUploader.m_231202_(b.m_231175_());
    }

    /** Caco: a foto da tela recortada em triângulos, com uv = onde o polígono
     *  estava na tela (x/GW, 1-y/GH), deslocado, girado e escalado. */
    static void caco(PoseStack ps, EvFxTela.Caco k, double GW, double GH) {
        // A photo target created by aquecer alone is not enough; caco also needs a frame copied by
        // tirarFoto.
        if (foto == null || Double.isNaN(fotoT) || k.pts().length < 3) return;
        ps.m_85836_();
        // Order matters here: rotation and scale act about (cx, cy), and only then is the shard
        // moved by (dx, dy). Dropping the back-translation would spin it around the GUI origin
        // instead.
        ps.m_85837_(k.cx() + k.dx(), k.cy() + k.dy(), 0);
        ps.m_252781_(Axis.f_252403_.m_252961_((float) k.rot()));
        ps.m_85841_((float) k.esc(), (float) k.esc(), 1f);
        ps.m_85837_(-k.cx(), -k.cy(), 0);
        Matrix4f m = ps.m_85850_().m_252922_();
        soma(false);
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, foto.m_83975_());
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85819_);
        float a = cl(k.alfa());
        for (int[] t : triangular(k.pts())) for (int i : t) {
            double[] p = k.pts()[i];
            // UV is the point's position before the transform, so each shard shows the part of the
            // photo it covered. v is flipped because framebuffer rows start at the bottom: (GW/2,
            // 90) at GH 360 samples (0.5, 0.75).
            b.m_252986_(m, (float) p[0], (float) p[1], 0)
                    .m_7421_((float) (p[0] / GW), (float) (1 - p[1] / GH))
                    .m_85950_(1, 1, 1, a).m_5752_();
        }
        BufferUploader.m_231202_(b.m_231175_());
        // Contorno azul-claro em volta do caco.
        BufferBuilder l = cor(VertexFormat.Mode.TRIANGLES);
        // Dividing by the scale keeps the outline near 1.2 units on screen when the shard grows.
        // Below scale 1 the width stays 1.2 and shrinks along with the shard.
        linha(l, m, k.pts(), 1.2 / Math.max(1, k.esc()),
                new double[]{0.8627450980392157, 0.9411764705882353, 1.0},
                cl(0.765 * k.alfa()), true);
        fim(l);
        ps.m_85849_();
    }

    // ══ cores e formas auxiliares ══

    static double[] rgb(int r, int g, int b) {
        return new double[]{r / 255.0, g / 255.0, b / 255.0};
    }

    /** Cor 0xRRGGBB → [r,g,b] 0..1. */
    static double[] hex(int c) {
        // Only the low 24 bits are read: 0xFF8800 gives [1.0, 0.533, 0.0].
        return rgb((c >> 16) & 255, (c >> 8) & 255, c & 255);
    }

    /** Retângulo cheio em dois triângulos (para buffers em TRIANGLES). */
    static void retT(BufferBuilder b, Matrix4f m, double x, double y, double w, double h, double[] c, float a) {
        tri(b, m, new double[]{x, y}, new double[]{x, y + h}, new double[]{x + w, y + h}, c, a);
        tri(b, m, new double[]{x, y}, new double[]{x + w, y + h}, new double[]{x + w, y}, c, a);
    }

    /** Contorno de retângulo com espessura {@code l}, centrada na borda. */
    static void contorno(BufferBuilder b, Matrix4f m, double x, double y, double w, double h, double l,
                         double[] c, float a) {
        // The top and bottom bars span w + l, and the side bars only the h − l between them. This
        // way the corners are covered once and do not double their alpha.
        retT(b, m, x - l / 2, y - l / 2, w + l, l, c, a);
        retT(b, m, x - l / 2, y + h - l / 2, w + l, l, c, a);
        retT(b, m, x - l / 2, y + l / 2, l, h - l, c, a);
        retT(b, m, x + w - l / 2, y + l / 2, l, h - l, c, a);
    }

    /** Linha aberta. */
    static void linhaT(BufferBuilder b, Matrix4f m, double[][] pts, double larg, double[] c, float a) {
        linha(b, m, pts, larg, c, a, false);
    }

    /** Elipse cheia girada de {@code rot}, em leque de 16 fatias. */
    static void elipse(BufferBuilder b, Matrix4f m, double x, double y, double rx, double ry, double rot,
                       double[] c, float a) {
        int n = 16;
        double cr = Math.cos(rot), sr = Math.sin(rot);
        for (int i = 0; i < n; i++) {
            double t0 = 2 * Math.PI * i / n, t1 = 2 * Math.PI * (i + 1) / n;
            double[] p0 = {x + cr * rx * Math.cos(t0) - sr * ry * Math.sin(t0),
                    y + sr * rx * Math.cos(t0) + cr * ry * Math.sin(t0)};
            double[] p1 = {x + cr * rx * Math.cos(t1) - sr * ry * Math.sin(t1),
                    y + sr * rx * Math.cos(t1) + cr * ry * Math.sin(t1)};
            tri(b, m, new double[]{x, y}, p0, p1, c, a);
        }
    }

    // ══ fundo do palco ══

    /**
     * Fundo cheio: duas bandas de gradiente vertical com as cores de
     * {@link EvPalcos#paletaDo} + um halo radial aditivo no centro, pulsando.
     */
    static void fundoDoPalco(GuiGraphics g, EvPalcos.Agora a) {
        if (a == null) return;
        double[][] pal = EvPalcos.paletaDo(a.palco());
        int w = g.m_280182_(), h = g.m_280206_();
        g.m_280262_();
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        BufferBuilder b = cor(VertexFormat.Mode.QUADS);
        // pal needs at least three colours (top, middle, bottom), and each half blends between two
        // of them.
        v(b, m, 0, h / 2.0, pal[1], 1f);
        v(b, m, w, h / 2.0, pal[1], 1f);
        v(b, m, w, 0, pal[0], 1f);
        v(b, m, 0, 0, pal[0], 1f);   // metade de cima
        v(b, m, 0, h, pal[2], 1f);
        v(b, m, w, h, pal[2], 1f);
        v(b, m, w, h / 2.0, pal[1], 1f);
        v(b, m, 0, h / 2.0, pal[1], 1f); // metade de baixo
        fim(b);
        // Halo de luz sobre o centro: largo, pulsando devagar.
        double pul = 0.5 + 0.5 * Math.sin(a.tl() * 3.0);
        RenderSystem.blendFunc(770, 1);
        BufferBuilder gr = cor(VertexFormat.Mode.TRIANGLES);
        // Ouro quente; VORTICE e ALCANCE usam violeta.
        double[] luz = (a.palco() == EvPalcos.Palco.VORTICE || a.palco() == EvPalcos.Palco.ALCANCE)
                ? new double[]{0.75, 0.45, 1.0} : new double[]{1.0, 0.80, 0.45};
        gradiente(gr, m, w / 2.0, h / 2.0,
                Math.min(w, h) * (0.35 + 0.05 * pul),
                new double[][]{{0, luz[0], luz[1], luz[2], 0.45}, {1, luz[0], luz[1], luz[2], 0.0}});
        fim(gr);
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
    }

    /** Desenha em espaço de GUI sem a GUI do jogo: monta a projeção
     *  ortográfica e a model-view como a GUI faz, chama {@code desenho} e
     *  restaura as matrizes anteriores. */
    static void semGui(Consumer<GuiGraphics> desenho) {
        Minecraft mc = Minecraft.m_91087_();
        Window janela = mc.m_91268_();
        Matrix4f projAntes = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting ordem = RenderSystem.getVertexSorting();
        PoseStack mv = RenderSystem.getModelViewStack();
        mv.m_85836_();
        try {
            // Drawing goes to the main target with only depth cleared, so the colour already there
            // stays under the background.
            mc.m_91385_().m_83947_(true);
            // Limpa só a profundidade (GL_DEPTH_BUFFER_BIT).
            RenderSystem.clear(256, Minecraft.f_91002_);
            float longe = ForgeHooksClient.getGuiFarPlane();
            // This matches the GUI's own setup: width and height are the window size divided by
            // the GUI scale, near is 1000 and far is Forge's GUI plane, and the model-view is
            // shifted by 1000 − far below.
            Matrix4f mat4f = new Matrix4f()
                    .setOrtho(0.0F, (float) (janela.m_85441_() / janela.m_85449_()),
                            (float) (janela.m_85442_() / janela.m_85449_()), 0.0F, 1000.0F, longe);
            RenderSystem.setProjectionMatrix(mat4f, VertexSorting.f_276633_);
            mv.m_166856_();
            mv.m_252880_(0.0F, 0.0F, 1000.0F - longe);
            RenderSystem.applyModelViewMatrix();
            GuiGraphics g = new GuiGraphics(mc, mc.m_91269_().m_110104_());
            desenho.accept(g);
            g.m_280262_();
        } catch (RuntimeException f) {
            EvFxRender.falhou("tela sem GUI", f);
        } finally {
            // Model-view, projection and vertex sorting are restored in finally even when the draw
            // throws.
            mv.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projAntes, ordem);
        }
    }

    // ══ geometria CPU: triangulação ══

    /** Triangulação por corte de orelhas; aceita polígonos convexos e
     *  côncavos. Se travar, o resto vira leque a partir do primeiro vértice. */
    static List<int[]> triangular(double[][] P) {
        int n = P.length;
        List<int[]> out = new ArrayList<>();
        List<Integer> idx = new ArrayList<>();
        double area = 0;
        for (int i = 0; i < n; i++) {
            double[] a = P[i], b = P[(i + 1) % n];
            area += a[0] * b[1] - b[0] * a[1];
            idx.add(i);
        }
        // The sign of the shoelace sum gives the winding, and an ear must turn the same way.
        // Collinear vertices (cross product zero) are never cut as ears.
        boolean ccw = area > 0;
        int guarda = 0;
        // Ear cutting runs at most n² passes. A polygon with no valid ear stops early, and what
        // remains becomes a fan.
        while (idx.size() > 3 && guarda++ < n * n) {
            boolean cortou = false;
            for (int i = 0; i < idx.size(); i++) {
                int ia = idx.get((i + idx.size() - 1) % idx.size()), ib = idx.get(i),
                        ic = idx.get((i + 1) % idx.size());
                double[] a = P[ia], b = P[ib], c = P[ic];
                double cr = (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
                if (ccw ? cr <= 0 : cr >= 0) continue;
                boolean dentro = false;
                // noTriangulo counts edge points as inside, so a vertex lying on the candidate's
                // edge blocks the cut.
                for (int j : idx) if (j != ia && j != ib && j != ic && noTriangulo(P[j], a, b, c)) {
                    dentro = true;
                    break;
                }
                if (dentro) continue;
                out.add(new int[]{ia, ib, ic});
                idx.remove(i);
                cortou = true;
                break;
            }
            if (!cortou) break; // defesa contra entrada degenerada
        }
        if (idx.size() == 3) out.add(new int[]{idx.get(0), idx.get(1), idx.get(2)});
        else if (idx.size() > 3) for (int i = 1; i + 1 < idx.size(); i++)
            out.add(new int[]{idx.get(0), idx.get(i), idx.get(i + 1)}); // resto degenerado em leque
        return out;
    }

    static boolean noTriangulo(double[] p, double[] a, double[] b, double[] c) {
        double d1 = (p[0] - b[0]) * (a[1] - b[1]) - (a[0] - b[0]) * (p[1] - b[1]);
        double d2 = (p[0] - c[0]) * (b[1] - c[1]) - (b[0] - c[0]) * (p[1] - c[1]);
        double d3 = (p[0] - a[0]) * (c[1] - a[1]) - (c[0] - a[0]) * (p[1] - a[1]);
        boolean neg = d1 < 0 || d2 < 0 || d3 < 0, pos = d1 > 0 || d2 > 0 || d3 > 0;
        // Returns true when the three signs do not disagree, which includes points on edges and
        // corners.
        return !neg || !pos;
    }

    static Vector4f tmp = new Vector4f();
}
