/*
 * Draws the event dimension's sky on the client: a gradient dome, twinkling star billboards and a
 * moon billboard whose texture is painted on the CPU. The hook registered at client setup
 * (ceuDoEvento) samples the event state from EvCliente, picks a palette by scenario, and draws
 * dome, then stars, then moon, with depth test and depth writes off so everything sits behind the
 * world. domoReserva is a reduced path that draws only the dome. The moon texture is shared static
 * state: pintar repaints it into one DynamicTexture only when EvCeu.chaveLua changes, and both lua
 * and luaNoMundo read it through the LUA resource id. aquecer can fill that texture ahead of the
 * first frame.
 */
package com.dragonminez.champions.eventoaovivo.cliente;

import com.dragonminez.champions.cosmos.travessia.TravessiaFx;
import com.dragonminez.champions.eventoaovivo.comum.EvCeu;
import com.dragonminez.champions.eventoaovivo.comum.EvFenda;
import com.dragonminez.champions.eventoaovivo.comum.EvFxBase;
import com.dragonminez.champions.eventoaovivo.comum.EvMotor;
import com.dragonminez.champions.eventoaovivo.comum.EvRoteiro;
import com.dragonminez.champions.transformation.motor.TfBase;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Matrix4f;

/**
 * Céu e lua do evento, no cliente.
 *
 * <h2>Céu</h2>
 * Domo em malha de latitude/longitude visto por dentro, com cor em gradiente
 * pela altura e um lobo opcional por cima. Estrelas como BILLBOARDS aditivos
 * (quadrilátero perpendicular à direção da estrela) com cintilação.
 *
 * <h2>Lua</h2>
 * Textura DESENHADA NA CPU ({@link BufferedImage}) e enviada como
 * {@link DynamicTexture}: disco de abóbora com gomos, sombra embaixo, cabo e um
 * rosto entalhado cujos olhos e boca abrem conforme a lua do motor.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class EvCeuRender {
    /**
     * Only static members are used, so instances are never needed.
     */
    private EvCeuRender() {}

    /** Paleta por cenário: as três cores do domo. Trocável em tempo de execução. */
    public static volatile Function<String, double[][]> PALETA = cenario -> switch (cenario == null ? "": cenario) {
        case "ceu" -> new double[][]{
                {0.010, 0.012, 0.050},
                {0.100, 0.120, 0.300},
                {0.010, 0.010, 0.020}};
        case "salao" -> new double[][]{
                {0.035, 0.020, 0.075},
                {0.240, 0.100, 0.200},
                {0.020, 0.010, 0.030}};
        // Two scenario names share one warm palette.
        case "anel", "ceu_ouro" -> new double[][]{
                {0.080, 0.050, 0.160},
                {0.950, 0.620, 0.260},
                {0.160, 0.100, 0.060}};
        // Near-black palette; ceuDoEvento also skips stars for this scenario.
        case "bastidor" -> new double[][]{
                {0.010, 0.005, 0.010},
                {0.050, 0.020, 0.030},
                {0.000, 0.000, 0.000}};
        default -> new double[][]{
                {0.045, 0.030, 0.090},
                {0.200, 0.120, 0.260},
                {0.020, 0.015, 0.040}};
    };

    /**
     * Runs on the mod bus during client setup, before any frame can ask the dimension for its sky.
     */
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent e) {
        // registra o céu do evento na dimensão
        EvEfeitosDimensao.CEU = EvCeuRender::ceuDoEvento;
    }

    // ---- estrelas: geradas uma vez, com semente fixa
    static final List<EvCeu.Estrela> ESTRELAS = EvCeu.estrelas(700, 0x48A10E);

    /**
     * Céu da dimensão do evento: domo, estrelas e lua. Devolve sempre verdadeiro,
     * ocupando o lugar do céu vanilla.
     */
    static boolean ceuDoEvento(net.minecraft.client.multiplayer.ClientLevel nivel, int ticks,
            float pt, com.mojang.blaze3d.vertex.PoseStack ps, net.minecraft.client.Camera cam,
            org.joml.Matrix4f proj, boolean neblina, Runnable setup) {
        // With no sample (S null) the sky still draws, but only the dome with the salao palette
        // and an empty Ctx.
        EvMotor.Amostra S = EvCliente.amostra();
        String cen = S == null ? "salao": S.cenario;
        // quando o espaço assume o céu, nada mais é desenhado aqui
        if (EvEspaco.aplicar(S))
            return true;
        double[][] pal = PALETA.apply(cen);
        EvFxBase.Ctx c = S == null ? new EvFxBase.Ctx(): EvVisual.ctx(S, pt);
        EvCeu.Domo d = S == null
                ? new EvCeu.Domo(pal[0], pal[1], pal[2], null)
                : EvCeu.domo(pal, S, c, null);
        // Vertices are transformed by this matrix only, so the dome and stars follow camera
        // rotation while staying centred on the viewer.
        Matrix4f m = new Matrix4f(ps.m_85850_().m_252922_());
        // Depth writes and depth test are off so the sky shell, drawn at radius 100, never hides
        // or is hidden by world geometry drawn afterwards.
        RenderSystem.depthMask(false);
        RenderSystem.disableDepthTest();
        try {
            domo(m, d);
            // sem estrelas no bastidor; fora de ceu e salao elas ficam mais fracas
            if (S != null && !"bastidor".equals(cen)) {
                // Star alpha is scaled by this factor: full in ceu and salao, 0.55 elsewhere, e.g.
                // a twinkle of 0.8 becomes alpha 0.44.
                double noite = "ceu".equals(cen) || "salao".equals(cen) ? 1.0: 0.55;
                estrelas(m, S.t, noite);
            }
            if (S != null) {
                // EvCeu.lua may return null, in which case no moon is drawn this frame.
                EvCeu.Lua L = EvCeu.lua(EvCliente.roteiro(), S, c);
                if (L != null)
                    lua(m, L, EvVisual.origem(EvVisual.Quadro.EVENTO), cam.m_90583_());
            }
        } finally {
            // The finally block restores depth state and GalacticDraw state even if a draw call
            // throws, so later world rendering is not left without depth.
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            com.dragonminez.champions.galactic.cinematic.client.GalacticDraw.restaurar();
        }
        return true;
    }

    /** Domo simples com a paleta do cenário, sem estrelas nem lua; cai na paleta padrão se a PALETA falhar. */
    static boolean domoReserva(com.mojang.blaze3d.vertex.PoseStack ps) {
        // Each failure of a custom PALETA is contained here: an exception, a null result or fewer
        // than three rows all fall back to the hard-coded default rows, which match the default
        // case of the built-in palette.
        EvMotor.Amostra S = EvCliente.amostra();
        double[][] pal;
        try {
            pal = PALETA.apply(S == null ? "salao": S.cenario);
        } catch (RuntimeException f) {
            pal = null;
        }
        if (pal == null || pal.length < 3)
            pal = new double[][]{{0.045, 0.030, 0.090}, {0.200, 0.120, 0.260}, {0.020, 0.015, 0.040}};
        RenderSystem.depthMask(false);
        RenderSystem.disableDepthTest();
        try {
            // The Domo gets no lobe (null), so corDomo uses only the height gradient.
            domo(new Matrix4f(ps.m_85850_().m_252922_()), new EvCeu.Domo(pal[0], pal[1], pal[2], null));
        } finally {
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            com.dragonminez.champions.galactic.cinematic.client.GalacticDraw.restaurar();
        }
        return true;
    }

    // ---- domo (esfera em latitude/longitude, vista por dentro)
    static void domo(Matrix4f m, EvCeu.Domo d) {
        // Untextured colour-only shader with blending off, so the dome is opaque and overwrites
        // whatever was in the colour buffer.
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.disableBlend();
        // Culling is off because the sphere is seen from inside and its faces would otherwise be
        // dropped by winding order.
        RenderSystem.disableCull();
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // 16 latitude bands by 32 longitude slices give 512 quads (2048 vertices), each coloured
        // per vertex so the gradient is interpolated across faces.
        int nLat = 16;
        int nLon = 32;
        // Directions are unit length, so this radius puts every vertex 100 units from the camera;
        // estrelas and quad use the same 100 so they lie on the dome.
        double tom = 100.0;
        for (int i = 0; i < nLat; i++) {
            for (int j = 0; j < nLon; j++) {
                double[][] q = {dir(i, j, nLat, nLon), dir(i + 1, j, nLat, nLon),
                        dir(i + 1, j + 1, nLat, nLon), dir(i, j + 1, nLat, nLon)};
                for (double[] v : q) {
                    double[] cor = corDomo(v, d);
                    b.m_252986_(m, (float) (v[0] * tom), (float) (v[1] * tom), (float) (v[2] * tom))
                            .m_85950_((float) cor[0], (float) cor[1], (float) cor[2], 1.0F)
                            .m_5752_();
                }
            }
        }
        // The whole dome is uploaded in one draw call.
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.enableCull();
    }

    /** Índice de latitude/longitude → direção unitária. */
    static double[] dir(int i, int j, int nLat, int nLon) {
        // Latitude runs from -pi/2 at i=0 (straight down) to +pi/2 at i=nLat (straight up).
        // Example with nLat 16 and nLon 32: i=8, j=8 gives la=0 and lo=pi/2, so the direction is
        // (0, 0, 1) on the horizon; y is always sin(la), the height used by corDomo.
        double la = Math.PI * ((double) i / nLat - 0.5);
        double lo = 2.0 * Math.PI * j / nLon;
        return new double[]{Math.cos(la) * Math.cos(lo), Math.sin(la), Math.cos(la) * Math.sin(lo)};
    }

    /**
     * Cor do céu numa direção: gradiente do horizonte ao topo (acima) ou ao baixo
     * (abaixo) pela altura, mais o lobo, se houver.
     */
    static double[] corDomo(double[] dv, EvCeu.Domo d) {
        // Height y picks the branch: above the horizon it blends toward one colour, below toward
        // another, both starting from the horizon colour at y=0.
        double y = dv[1];
        // The exponents below 1 push colour change close to the horizon; for y=0.5, pow(0.5, 0.55)
        // is about 0.68, so the colour is already two thirds of the way to the top.
        double[] c = y > 0
                ? TfBase.V.lerp(d.hor(), d.topo(), Math.pow(TfBase.clamp(y, 0, 1), 0.55))
                : TfBase.V.lerp(d.hor(), d.baixo(), Math.pow(TfBase.clamp(-y, 0, 1), 0.45));
        if (d.lobo() != null) {
            EvCeu.Lobo L = d.lobo();
            // Lobe weight is 0 outside the cone dot<=abertura and 1 along its axis. Example:
            // abertura 0.8 and dot 0.9 give l=0.5, so the added colour is cor times forca times
            // 0.25; squaring l softens the edge.
            double l = Math.max(0, (TfBase.V.dot(dv, L.dir()) - L.abertura()) / (1 - L.abertura()));
            c = TfBase.V.add(c, TfBase.V.mul(L.cor(), L.forca() * l * l));
        }
        return c;
    }

    // ---- estrelas (billboards com cintilação)
    static void estrelas(Matrix4f m, double t, double forca) {
        // Additive blending means each star only brightens the dome behind it, and overlapping
        // stars sum.
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.enableBlend(); // aditivo
        RenderSystem.blendFunc(770, 1);
        RenderSystem.disableCull();
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (EvCeu.Estrela e : ESTRELAS) {
            // Half-size of each billboard in world units at radius 100, scaled by the star's own
            // size.
            double[] d = TfBase.V.norm(e.d());
            double s = 0.28 * e.tam();
            // base ortonormal perpendicular à direção da estrela
            double[] u = TfBase.V.norm(Math.abs(d[1]) > 0.9
                    ? TfBase.V.cross(d, new double[]{1, 0, 0})
                    : TfBase.V.cross(d, new double[]{0, 1, 0}));
            // u and v together with d form a frame, so the quad faces the viewer at the centre of
            // the dome.
            double[] v = TfBase.V.cross(d, u);
            // Twinkle times night factor, clamped so alpha stays in 0..1.
            float a = (float) TfBase.clamp(EvCeu.cintila(e, t) * forca, 0, 1);
            // Corners in order (-1,-1), (1,-1), (1,1), (-1,1) go around the square so QUADS mode
            // gets a proper quad.
            for (double[] k : new double[][]{{-1, -1}, {1, -1}, {1, 1}, {-1, 1}}) {
                double x = d[0] * 100 + (u[0] * k[0] + v[0] * k[1]) * s;
                double y = d[1] * 100 + (u[1] * k[0] + v[1] * k[1]) * s;
                double z = d[2] * 100 + (u[2] * k[0] + v[2] * k[1]) * s;
                b.m_252986_(m, (float) x, (float) y, (float) z)
                        .m_85950_(0.9F, 0.92F, 1.0F, a).m_5752_();
            }
        }
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.enableCull();
        // Blend function is reset so later default-alpha draws are not left additive.
        RenderSystem.defaultBlendFunc();
    }

    // ========================================================================
    // LUA — textura na CPU + billboard
    // ========================================================================
    static final ResourceLocation LUA = new ResourceLocation("dragonminez", "evento/lua_abobora");
    /**
     * Holds the single moon texture; created lazily by pintar and reused while its size stays N.
     */
    private static DynamicTexture texLua;
    /**
     * Key of the last painted moon; an empty key with a null texture means nothing has been
     * painted yet.
     */
    private static String chave = "";
    /**
     * Side of the square moon texture in pixels.
     */
    static final int N = 256;

    /** Lua como billboard no domo, na direção em que ela está vista da câmera. */
    static void lua(Matrix4f m, EvCeu.Lua L, Vec3 origem, Vec3 cam) {
        // Repaints the texture first if the moon's key changed, so the quad below always samples
        // the current face.
        pintar(L);
        // Vector from camera to the moon, with the moon position taken relative to the event
        // origin.
        double[] w = {origem.f_82479_ + L.pos()[0] - cam.f_82479_,
                origem.f_82480_ + L.pos()[1] - cam.f_82480_,
                origem.f_82481_ + L.pos()[2] - cam.f_82481_};
        double dist = TfBase.V.len(w);
        // Written as a negated comparison so a NaN distance also returns without drawing.
        if (!(dist > 1e-3))
            return;
        double[] d = TfBase.V.mul(w, 1 / dist);
        // tamanho ANGULAR preservado: raio mundial → raio angular, no tom 100 do céu
        double s = 100.0 * (L.raio() / 0.94) / dist;
        // alfa mínimo de 0.15, crescendo com o brilho
        quad(m, d, s, LUA, Math.min(1.0, L.brilho() * 1.1 + 0.15));
    }

    /** Lua e brilhos em volta dela, desenhados no mundo sem profundidade. */
    static void luaNoMundo(net.minecraft.client.Minecraft mc, EvMotor.Amostra S,
            EvFxBase.Ctx c, float pt) {
        // Same moon as the sky path, but drawn with the shared EvVisual.vista matrix and the
        // context origin, plus glow sprites handed to EvFxRender.
        EvCeu.Lua L = EvCeu.lua(EvCliente.roteiro(), S, c);
        if (L == null)
            return;
        Matrix4f m = EvVisual.vista;
        RenderSystem.depthMask(false);
        RenderSystem.disableDepthTest();
        try {
            lua(m, L, EvVisual.origemDoCtx(), mc.f_91063_.m_109153_().m_90583_());
            // An all-black palette is passed because only the lobe of this Domo is used, for a
            // glow sprite.
            EvCeu.Domo dm = EvCeu.domo(
                    new double[][]{{0, 0, 0}, {0, 0, 0}, {0, 0, 0}}, S, c,
                    EvFenda.quadroFenda(c).dir);
            java.util.List<TravessiaFx.Prim> l = new java.util.ArrayList<>();
            // Camera position expressed in the event frame, so sprites can be placed relative to
            // it.
            double[] cam = EvVisual.noQuadro(mc.f_91063_.m_109153_().m_90583_(),
                    EvVisual.origemDoCtx());
            if (dm.lobo() != null)
                l.add(new TravessiaFx.Sprite(TravessiaFx.Lote.BRILHO,
                        TfBase.V.add(cam, TfBase.V.mul(dm.lobo().dir(), 90)),
                        160 * (1 - dm.lobo().abertura()) + 40, dm.lobo().cor(),
                        Math.min(1, dm.lobo().forca())));
            // The moon glows are projected onto a 90-unit shell around the camera along the
            // camera-to-moon direction.
            double[] lp = TfBase.V.add(cam,
                    TfBase.V.mul(TfBase.V.norm(TfBase.V.sub(L.pos(), cam)), 90));
            // k rescales the moon radius to that shell; the max with 1 prevents division by zero
            // or blow-up when the camera is almost at the moon.
            double k = 90 / Math.max(1, TfBase.V.len(TfBase.V.sub(L.pos(), cam)));
            l.add(new TravessiaFx.Sprite(TravessiaFx.Lote.BRILHO, lp,
                    L.raio() * 3.2 * k, new double[]{1, 0.55, 0.2}, 0.28 * L.brilho()));
            l.add(new TravessiaFx.Sprite(TravessiaFx.Lote.HALO, lp,
                    L.raio() * 2.3 * k, new double[]{0.35, 0.12, 0.05}, 0.25));
            // Inner warm glow appears only once eyes or mouth open past 0.02, with alpha following
            // the wider of the two.
            if (L.olhos() > 0.02 || L.boca() > 0.02)
                l.add(new TravessiaFx.Sprite(TravessiaFx.Lote.BRILHO, lp,
                        L.raio() * 1.4 * k, new double[]{1, 0.85, 0.45},
                        0.35 * Math.max(L.olhos(), L.boca())));
            // This flag is reset in finally, so a throw inside desenhar cannot leave later
            // GalacticDraw calls drawing without depth.
            com.dragonminez.champions.galactic.cinematic.client.GalacticDraw.semProfundidade = true;
            EvFxRender.desenhar(mc, l, cam, mc.f_91063_.m_109153_().m_90583_(), m, EvVisual.porPx(), true);
        } finally {
            com.dragonminez.champions.galactic.cinematic.client.GalacticDraw.semProfundidade = false;
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            com.dragonminez.champions.galactic.cinematic.client.GalacticDraw.restaurar();
        }
    }

    static void quad(Matrix4f m, double[] d, double s, ResourceLocation tex, double alfa) {
        // Same frame construction as the stars, with the pole switch at |y| > 0.95.
        double[] u = TfBase.V.norm(Math.abs(d[1]) > 0.95
                ? TfBase.V.cross(d, new double[]{1, 0, 0})
                : TfBase.V.cross(new double[]{0, 1, 0}, d));
        double[] v = TfBase.V.cross(d, u);
        // Textured, vertex-coloured shader; alpha from the vertex colour fades the whole moon.
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, tex);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        // Each row is corner x, corner y, then texture u, v; corner (-1,-1) maps to u=0, v=1, so
        // the image's top row lands on the +v side of the quad.
        double[][] k = {{-1, -1, 0, 1}, {1, -1, 1, 1}, {1, 1, 1, 0}, {-1, 1, 0, 0}};
        for (double[] q : k) {
            double x = d[0] * 100 + (u[0] * q[0] + v[0] * q[1]) * s;
            double y = d[1] * 100 + (u[1] * q[0] + v[1] * q[1]) * s;
            double z = d[2] * 100 + (u[2] * q[0] + v[2] * q[1]) * s;
            b.m_252986_(m, (float) x, (float) y, (float) z)
                    .m_7421_((float) q[2], (float) q[3])
                    .m_85950_(1, 1, 1, (float) alfa).m_5752_();
        }
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.enableCull();
    }

    // ========================================================================
    // Pintura da lua — Graphics2D na CPU, uma vez por MUDANÇA
    // ========================================================================

    /** Pinta e envia a textura só quando a chave da lua muda. */
    static void pintar(EvCeu.Lua L) {
        // When the key matches and the texture exists, painting and upload are skipped entirely;
        // any change in the moon state that the key reflects triggers a full repaint.
        String k = EvCeu.chaveLua(L);
        if (texLua != null && k.equals(chave))
            return;
        // The key is stored before painting, so if painting throws the same key will not be
        // retried until it changes.
        chave = k;
        BufferedImage img = new BufferedImage(N, N, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = img.createGraphics();
        try {
            // dispose in finally frees the Graphics2D even when drawing fails.
            pintarLua(g, N, L);
        } finally {
            g.dispose();
        }
        com.mojang.blaze3d.platform.NativeImage ni =
                texLua != null ? texLua.m_117991_(): null;
        // A new NativeImage and DynamicTexture are made only on first use or if the existing
        // pixels are not N wide; the new texture is registered under LUA so quad can bind it.
        if (ni == null || ni.m_84982_() != N) {
            ni = new com.mojang.blaze3d.platform.NativeImage(N, N, true);
            texLua = new DynamicTexture(ni);
            // Turns on linear filtering (first flag) without mipmaps (second flag), so the
            // 256-pixel face scales smoothly.
            texLua.m_117960_(true, false);
            net.minecraft.client.Minecraft.m_91087_().m_91097_().m_118495_(LUA, texLua);
        }
        for (int y = 0; y < N; y++)
            for (int x = 0; x < N; x++) {
                // BufferedImage returns ARGB, while the native image takes ABGR, so red and blue
                // are swapped per pixel: 0xFF112233 becomes 0xFF332211.
                int c = img.getRGB(x, y); // ARGB
                int a = (c >>> 24), r = (c >> 16) & 0xFF, gg = (c >> 8) & 0xFF, bb = c & 0xFF;
                ni.m_84988_(x, y, (a << 24) | (bb << 16) | (gg << 8) | r); // ABGR
            }
        // Uploads the rewritten pixels to the GPU; without it the old face would stay on screen.
        texLua.m_117985_();
    }

    /** O desenho em si — NxN. Com Graphics2D anti-aliased, as bordas saem lisas. */
    static void pintarLua(java.awt.Graphics2D g, int n, EvCeu.Lua e) {
        g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING,
                java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
        // Geometry is in pixels for an n by n image with centre c; for n 256, c is 128 and R is
        // about 120.3.
        double c = n / 2.0;
        double R = n * 0.47; // disco (margem p/ o cabo)
        // A NaN turn amount is treated as 0, which keeps the face centred and zeroes ox and oy.
        double vira = Double.isNaN(e.vira()) ? 0.0: e.vira();
        // deslocamento do rosto conforme o olhar
        double ox = (e.olhar() != null ? e.olhar()[0]: 0) * vira;
        // Vertical gaze is negated because image y grows downward.
        double oy = -(e.olhar() != null ? e.olhar()[1]: 0) * vira;

        // DISCO: gradiente radial com a borda caindo pro escuro
        java.awt.Color hi = hex(0xFFCF7A, 255), mi = hex(0xF08A24, 255), lo = hex(0xB8480F, 255), eb = hex(0x7A2A06, 255);
        // Highlight focus is offset up and left of the disc centre, so the brightest spot is
        // off-centre and the rim darkens to the last colour.
        g.setPaint(new java.awt.RadialGradientPaint(
                new java.awt.geom.Point2D.Double(c, c), (float) R,
                new java.awt.geom.Point2D.Double(c - R * 0.25, c - R * 0.30),
                new float[]{0F, 0.55F, 0.9F, 1F}, new java.awt.Color[]{hi, mi, lo, eb},
                java.awt.MultipleGradientPaint.CycleMethod.NO_CYCLE));
        java.awt.geom.Ellipse2D disco = new java.awt.geom.Ellipse2D.Double(c - R, c - R, 2 * R, 2 * R);
        g.fill(disco);

        // GOMOS: elipses verticais recortadas no disco, deslocadas com o olhar
        java.awt.Shape clip0 = g.getClip();
        g.clip(disco);
        g.setStroke(new java.awt.BasicStroke((float) (n * 0.018)));
        // Semi-transparent rib colour, alpha 107 of 255.
        g.setColor(new java.awt.Color(0x6E, 0x24, 0x04, (int) Math.round(107.1)));
        // Seven ribs, i from -3 to 3. With no gaze, i=3 gives k about 0.857, rx about 0.37R and
        // centre 0.47R right of c; outer ribs narrow as |k| grows, and rx never drops below 2
        // pixels.
        for (int i = -3; i <= 3; i++) {
            double k = i / 3.5 + ox * 0.6;
            double rx = Math.max(2, R * (0.28 + 0.62 * (1 - Math.abs(k))));
            double ry = R * 1.02;
            double cx = c + k * R * 0.55;
            g.draw(new java.awt.geom.Ellipse2D.Double(cx - rx, c - ry, 2 * rx, 2 * ry));
        }
        // SOMBRA escurecendo a parte de baixo do disco
        g.setPaint(new java.awt.RadialGradientPaint(
                new java.awt.geom.Point2D.Double(c, c + R * 0.40), (float) (R * 1.1),
                new java.awt.geom.Point2D.Double(c, c + R * 0.55),
                new float[]{0.18F, 1F}, new java.awt.Color[]{new java.awt.Color(0x3C, 0x0A, 0x00, 0), new java.awt.Color(0x3C, 0x0A, 0x00, (int) Math.round(114.75))},
                java.awt.MultipleGradientPaint.CycleMethod.NO_CYCLE));
        g.fillRect(0, 0, n, n);
        g.setClip(clip0);

        // CABO
        g.setColor(hex(0x4A3A12, 255));
        // Stem outline above the disc, made of two quadratic curves joined by a short line, filled
        // in one colour.
        java.awt.geom.Path2D cab = new java.awt.geom.Path2D.Double();
        cab.moveTo(c - n * 0.03, c - R * 0.97);
        cab.quadTo(c + n * 0.02, c - R * 1.12, c + n * 0.07, c - R * 1.15);
        cab.lineTo(c + n * 0.085, c - R * 1.08);
        cab.quadTo(c + n * 0.03, c - R * 1.03, c + n * 0.03, c - R * 0.95);
        cab.closePath();
        g.fill(cab);

        // ROSTO entalhado — só se houver entalhe
        double ent = TfBase.clamp(Double.isNaN(e.entalhe()) ? 1 : e.entalhe(), 0, 1);
        if (ent <= 0.001)
            return;
        // o rosto desloca com o olhar e encolhe na direção dele
        double fx = c + ox * R * 0.34, fy = c + oy * R * 0.22;
        double sx = 1 - 0.32 * Math.abs(ox), sy = 1 - 0.22 * Math.abs(oy);
        double olhos = TfBase.clamp(e.olhos(), 0, 1), boca = TfBase.clamp(e.boca(), 0, 1);
        // Carve outline colour whose alpha scales with ent, e.g. ent 1 gives 217.
        java.awt.Color escuro = new java.awt.Color(0x32, 0x0C, 0x02, (int) Math.round(0.85 * ent * 255.0));
        // um olho de cada lado
        for (int lado : new int[]{-1, 1}) {
            double cx = lado * 0.36, cy = -0.18;
            // Closed-eye curve and open-eye triangle overlap between 0.01 and 0.98, so the eye
            // fades from one to the other.
            if (olhos < 0.98) {
                // olho fechado: traço curvo
                java.awt.geom.Path2D p = new java.awt.geom.Path2D.Double();
                for (int i = 0; i <= 12; i++) {
                    double u = i / 12.0 - 0.5;
                    // Arch height is largest at u=0: with olhos 0 the middle sits 0.06R above the
                    // ends, and it flattens to 0 as the eye opens.
                    double x = cx + u * 0.34, y = cy + 0.05 - 0.12 * (0.25 - u * u) * 2 * (1 - olhos);
                    if (i == 0)
                        p.moveTo(fx + x * R * sx, fy + y * R * sy);
                    else
                        p.lineTo(fx + x * R * sx, fy + y * R * sy);
                }
                g.setColor(escuro);
                // Stroke thins as the eye opens: 0.03n at olhos 0, about 7.7 pixels for n 256.
                g.setStroke(new java.awt.BasicStroke((float) (n * (0.03 - 0.02 * olhos)),
                        java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND));
                g.draw(p);
                // A thin light line over the dark stroke gives the slit a lit core.
                g.setColor(luz(0.30, ent));
                g.setStroke(new java.awt.BasicStroke((float) (n * 0.006),
                        java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND));
                g.draw(p);
            }
            if (olhos > 0.01) {
                // buraco VAZADO: contorno escuro + preenchimento de luz (cresce)
                double h = 0.30 * olhos;
                g.setColor(escuro);
                g.fill(tri(fx, fy, R, sx, sy, cx - 0.20, cy + 0.10, cx + 0.20, cy + 0.10, cx + lado * 0.03, cy + 0.10 - h - 0.04));
                g.setColor(luz(olhos, ent));
                g.fill(tri(fx, fy, R, sx, sy, cx - 0.17, cy + 0.08, cx + 0.17, cy + 0.08, cx + lado * 0.03, cy + 0.08 - h));
            }
        }
        // BOCA — contorno escuro com borda dentada; a abertura cresce com a boca
        double bw = 0.62, by = 0.30, ab = 0.06 + 0.42 * boca;
        java.awt.geom.Path2D b1 = new java.awt.geom.Path2D.Double(); // contorno escuro
        // Upper edge, left to right: a gentle arch with odd points dropped by 0.035 to make the
        // jagged carved edge.
        for (int i = 0; i <= 14; i++) {
            double u = i / 14.0, x = -bw + 2 * bw * u;
            double y = by - 0.10 * Math.sin(Math.PI * u) + ((i % 2) != 0 ? 0.035 : 0.0);
            if (i == 0)
                b1.moveTo(fx + x * R * sx, fy + (y - 0.02) * R * sy);
            else
                b1.lineTo(fx + x * R * sx, fy + (y - 0.02) * R * sy);
        }
        // Lower edge, right to left, closes the outline; even points dip by 0.03 only while the
        // mouth is shut, which fades out as boca reaches 1.
        for (int i = 14; i >= 0; i--) {
            double u = i / 14.0, x = -bw + 2 * bw * u;
            double y = by + ab * Math.sin(Math.PI * u) + 0.02
                    + ((i % 2) != 0 ? 0.0 : 0.03 * (1 - boca));
            b1.lineTo(fx + x * R * sx, fy + (y + 0.02) * R * sy);
        }
        b1.closePath();
        g.setColor(escuro);
        g.fill(b1);
        // interior iluminado; com a boca aberta ganha dentes
        java.awt.geom.Path2D b2 = new java.awt.geom.Path2D.Double();
        for (int i = 0; i <= 14; i++) {
            double u = i / 14.0, x = -bw * 0.94 + 2 * bw * 0.94 * u;
            double y = by - 0.10 * Math.sin(Math.PI * u) + ((i % 2) != 0 ? 0.035 : 0.0);
            if (i == 0)
                b2.moveTo(fx + x * R * sx, fy + y * R * sy);
            else
                b2.lineTo(fx + x * R * sx, fy + y * R * sy);
        }
        for (int i = 14; i >= 0; i--) {
            double u = i / 14.0, x = -bw * 0.94 + 2 * bw * 0.94 * u;
            // Past boca 0.30, every third point (i%3==1) lifts by 0.06*boca, cutting teeth into
            // the lower edge.
            double y = by + (ab - 0.03) * Math.sin(Math.PI * u)
                    + ((i % 2) != 0 ? 0.0 : 0.03 * (1 - boca))
                    - (boca > 0.30 && i % 3 == 1 ? 0.06 * boca : 0.0);
            b2.lineTo(fx + x * R * sx, fy + y * R * sy);
        }
        b2.closePath();
        // Inner glow is never dimmer than level 0.35, so a closed mouth still shows some light.
        g.setColor(luz(Math.max(0.35, boca), ent));
        g.fill(b2);
    }

    /**
     * Maps three face-space points (multiples of R, relative to the face centre) to pixels using
     * the same offset and scale as the curves.
     */
    static java.awt.geom.Path2D tri(double fx, double fy, double R, double sx, double sy,
            double x1, double y1, double x2, double y2, double x3, double y3) {
        java.awt.geom.Path2D p = new java.awt.geom.Path2D.Double();
        p.moveTo(fx + x1 * R * sx, fy + y1 * R * sy);
        p.lineTo(fx + x2 * R * sx, fy + y2 * R * sy);
        p.lineTo(fx + x3 * R * sx, fy + y3 * R * sy);
        p.closePath();
        return p;
    }

    static java.awt.Color luz(double a, double ent) {
        // Warm light whose green and blue rise with a: a=1 gives green 244 and blue 190 (from 214
        // and 110), and alpha ent*(0.55+0.45a) capped at 1, e.g. ent 1 and a 0 give 140.
        return new java.awt.Color(0xFF, (int) Math.round(0xD6 + 30 * a), (int) Math.round(0x6E + 80 * a),
                (int) Math.round(Math.min(1.0, ent * (0.55 + 0.45 * a)) * 255));
    }

    static java.awt.Color hex(int rgb, int a) {
        // Splits a 24-bit RGB value into channels and adds the given alpha.
        return new java.awt.Color((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, a);
    }

    /** Pinta a lua de antemão, fora do frame; falhas de runtime e de ligação são ignoradas. */
    public static void aquecer() {
        try {
            // Painting here creates and registers the texture and stores its key, so a first frame
            // whose moon has the same key skips the CPU paint.
            pintar(new EvCeu.Lua("palco", new double[]{0, 160, -460}, 80, 1.0, 1.0, 0, 0, 0, new double[]{0, -1}, 0.2));
        } catch (RuntimeException | LinkageError f) {
            /* falha ignorada */ }
    }

    // ---- infra
    static EvRoteiro roteiro() {
        // Delegates to EvCliente without caching.
        return EvCliente.roteiro();
    }
}
