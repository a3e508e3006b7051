/*
 * Computes, once per frame, where a giant head sits in front of the camera, then uses that shared
 * placement to bend an eclipse direction toward the forehead, draw the head model right after the
 * sky, hide bones for a dissolve, add a ring pass from a captured copy of the head, and emit soul
 * sprites from the mouth to a portal. `quadro` caches its result by the `AmMundo.quadros` counter,
 * so `eclipse`, `almas` and `ceu` share one computation per frame. The static arrays `raiz`,
 * `testa`, `olhos` and `boca`, together with `m`, `kReal`, `t` and `vivo`, are the state they
 * share. `ceu` forces a recompute with its own camera before `desenhar` reads that state.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.colheita.amanhecer.AmMaosCalc;
import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.eventoaovivo.cliente.EvAtoresRender;
import com.dragonminez.champions.eventoaovivo.comum.EvAtores;
import com.dragonminez.client.render.util.IrisCompat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

/**
 * O rosto do rei no céu: a cabeça gigante desenhada depois do céu, o eclipse que ela puxa sobre o
 * sol, o dissolve osso a osso, o anel sobre o corpo capturado e as almas que saem da boca rumo ao
 * portal.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class AmMaosCeu {

    private AmMaosCeu() {}

    static final ResourceLocation GEO = new ResourceLocation("dragonminez", "geo/evento/rei_rosto.geo.json");
    static final ResourceLocation TEX = new ResourceLocation("dragonminez", "textures/evento/rei_rosto.png");

    // =========================================================== frame do rosto
    static boolean vivo;
    /**
     * Starts at -1 so the first frame always computes.
     */
    static long quadroRosto = -1;
    static double kReal;
    static double t;
    static final double[] raiz = new double[3];
    static final double[] testa = new double[3];  // direção da câmera até a testa (normalizada)
    static final double[] olhos = new double[3];
    static final double[] boca = new double[3];
    /**
     * Row-major 3x3 rotation read by `mv`; it is also passed to the actor instance as its
     * orientation.
     */
    static double[] m;
    /**
     * Reset at the start of each AFTER_SKY pass and incremented per head drawn; it is only
     * reported by `auditInfo`.
     */
    static int desenhou;

    // câmera do passe de desenho; fora dele vale a do AmMundo
    static final double[] cam = new double[3];
    /**
     * Starts at a value no frame number matches, so `quadro` copies the `AmMundo` camera until
     * `ceu` stamps a frame.
     */
    static long camQuadro = -2;
    /**
     * Last baked model whose bones were cached; `esconder` compares it by identity to know when to
     * rebuild `ossos`/`valor`.
     */
    static BakedGeoModel modelo;

    /**
     * Fills the shared head placement for the current frame, returning early with `vivo` false
     * when the engine state, the face toggle or the actor's visibility/scale rule the head out.
     */
    static void quadro() {
        long q = AmMundo.quadros;
        if (q == quadroRosto) return;
        quadroRosto = q;
        // Cleared before any check so every early return below leaves the head marked absent.
        vivo = false;
        // Keeps the camera written by `ceu` for this frame and otherwise falls back to the world
        // camera.
        if (camQuadro != q) {
            cam[0] = AmMundo.camX; cam[1] = AmMundo.camY; cam[2] = AmMundo.camZ;
        }
        AmMaos.quadro();
        AmMotor.Estado E = AmMaos.EA;
        if (E == null || !AmMaos.rostoLigado()) return;
        AmMotor.AtorS ator = E.atores.get(AmMaos.D.rostoAtor);
        if (ator == null || ator.vis <= 0.01 || ator.esc <= 1.0e-4) return;

        t = E.t;
        kReal = AmMaosCalc.kReal(ator.esc);
        double[] d = AmMaosCalc.dirOlhos(t);
        double fx = AmMundo.fx(), fz = AmMundo.fz();
        // Rotates the gaze direction by the horizontal facing (fx, fz); with fx=1, fz=0 this gives
        // dx=d[2], dy=d[1], dz=d[0].
        double dx = -fz * d[0] + fx * d[2], dy = d[1], dz = fx * d[0] + fz * d[2];
        m = AmMaosMundo.matriz(0, 14, 0, false);
        double cx = cam[0], cy = cam[1], cz = cam[2];
        double D0 = 150.0;
        // Model-space eye offset, scaled and rotated; subtracting it from the eye point places the
        // root so the eyes land exactly on `olhos`.
        double[] off = mv(0, 355, -67);
        // os olhos ficam a uma distância fixa da câmera, na direção do olhar
        olhos[0] = cx + dx * D0;
        olhos[1] = cy + dy * D0;
        olhos[2] = cz + dz * D0;
        raiz[0] = olhos[0] - off[0]; raiz[1] = olhos[1] - off[1]; raiz[2] = olhos[2] - off[2];
        double[] te = mv(0, 399, -67), bo = mv(0, 296, -60);
        // a TESTA vira só direção; a BOCA é trazida a 62 blocos da câmera
        double tx = raiz[0] + te[0] - cx, ty = raiz[1] + te[1] - cy, tz = raiz[2] + te[2] - cz;
        double tl = Math.sqrt(tx * tx + ty * ty + tz * tz);
        // Only the unit direction from the camera to the forehead is kept, because `eclipse`
        // compares it against a sky direction.
        testa[0] = tx / tl; testa[1] = ty / tl; testa[2] = tz / tl;
        double bx = raiz[0] + bo[0] - cx, by = raiz[1] + bo[1] - cy, bz = raiz[2] + bo[2] - cz;
        double bl = Math.sqrt(bx * bx + by * by + bz * bz);
        // The mouth keeps its direction from the camera but is pulled in to 62 blocks, so the
        // souls start at that distance.
        boca[0] = cx + bx / bl * 62.0;
        boca[1] = cy + by / bl * 62.0;
        boca[2] = cz + bz / bl * 62.0;
        vivo = true;
    }

    /**
     * Multiplies `m` by the vector and then scales by `kReal`; with an identity `m` and kReal=2,
     * (0, 355, -67) becomes (0, 710, -134).
     */
    static double[] mv(double x, double y, double z) {
        double k = kReal;
        return new double[]{(m[0] * x + m[1] * y + m[2] * z) * k,
                (m[3] * x + m[4] * y + m[5] * z) * k, (m[6] * x + m[7] * y + m[8] * z) * k};
    }

    // ============================================================= o eclipse
    /**
     * Puxa a direção do eclipse {@code ecl} rumo à testa do rosto conforme a curva do eclipse e
     * devolve-a normalizada; se algo falhar, o sol fica como está.
     */
    public static void eclipse(float[] ecl) {
        // Any runtime or linkage failure leaves `ecl` as it was given.
        try {
            if (!AmMaos.LIGADO) return;
            quadro();
            if (!vivo || !AmMaos.D.rostoEclipse) return;
            double ek = AmMaosCalc.eclipseNaTesta(t);
            if (ek <= 1.0e-3) return;
            // Linear blend toward the forehead direction: with ek=0.5, ecl=(1,0,0) and
            // testa=(0,1,0), the blend is (0.5,0.5,0), normalized to about (0.707,0.707,0).
            double x = ecl[0] + (testa[0] - ecl[0]) * ek;
            double y = ecl[1] + (testa[1] - ecl[1]) * ek;
            double z = ecl[2] + (testa[2] - ecl[2]) * ek;
            double l = Math.sqrt(x * x + y * y + z * z);
            // Guards against the two directions cancelling out, where normalizing would divide by
            // nearly zero.
            if (l < 1.0e-6) return;
            ecl[0] = (float) (x / l); ecl[1] = (float) (y / l); ecl[2] = (float) (z / l);
        } catch (RuntimeException | LinkageError ignorada) {
            // o eclipse é polimento; céu intacto é o padrão
        }
    }

    // ============================================================== o desenho
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void ceu(RenderLevelStageEvent e) {
        // Only the after-sky stage draws the head, so it lies behind the later world geometry.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY || !AmMaos.LIGADO) return;
        desenhou = 0;
        try {
            if (!AmMundo.assume() || AmPalco.cobrindo()) return;
            // o passe de sombra do Iris não desenha o rosto
            try { if (IrisCompat.isRenderingShadowPass()) return; }
            catch (RuntimeException | LinkageError mod) {}

            Vec3 c = e.getCamera().m_90583_();
            cam[0] = c.f_82479_; cam[1] = c.f_82480_; cam[2] = c.f_82481_;
            // Stamping the frame makes `quadro` keep this event camera instead of overwriting it
            // with the world camera.
            camQuadro = AmMundo.quadros;
            // recalcula o frame com a câmera deste passe
            ColheitaDraw.quadro(); quadroRosto = -1; quadro();
            if (!vivo) return;
            desenhar();
        } catch (RuntimeException | LinkageError falha) {
            // Logs at most once every 600 frames, namely when the counter modulo 600 equals 1.
            if (AmMundo.quadros % 600 == 1) AmCliente.LOG.warn("[Amanhecer/maos] o rosto no céu falhou: {}", falha.toString());
        }
    }

    /**
     * Relies on `quadro` having just set `vivo`, which guarantees that `EA` and the face actor are
     * non-null here.
     */
    static void desenhar() {
        AmMotor.Estado E = AmMaos.EA;
        AmMotor.AtorS ator = E.atores.get(AmMaos.D.rostoAtor);
        Minecraft mc = Minecraft.m_91087_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        double cx = cam[0], cy = cam[1], cz = cam[2];

        double dis = AmMaosCalc.clamp(E.curva("rosto.dissolve", 0.0), 0.0, 1.0);
        double gk = AmMaosCalc.brilhoRosto(dis);

        Matrix4f vista = new Matrix4f(ColheitaDraw.vista);
        Matrix4f proj0 = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting ord = RenderSystem.getVertexSorting();
        // Own near/far planes (0.5 to 4000) so the distant, heavily scaled head is not clipped by
        // the normal projection.
        Matrix4f proj = AmPalcoGl.comPlanos(proj0, 0.5f, 4000f);

        // The bones hidden here must be shown again in the `finally` block, since the baked model
        // is shared.
        List<GeoBone> esc = esconder(dis);

        // o anel precisa do corpo capturado num BufferBuilder à parte
        boolean risco = !AmMaosMundo.semShaderProprio() && AmMaosMundo.CORPO != null
                && (AmMaos.auditDesligar & 0x40) == 0;
        // The ring weight stays zero until t passes 60.
        double anelK = AmMaosCalc.clamp(E.curva("rosto.risco", 0.0), 0.0, 1.0) * (t - 60.0 > 0 ? 1 : 0);
        // A capture buffer is only requested when the ring shader is usable and the ring is
        // visible (above 0.003).
        BufferBuilder cap = risco && anelK > 0.003 ? AmMaosMundo.captura() : null;

        // planos próprios para a cabeça gigante e névoa empurrada para longe
        RenderSystem.setProjectionMatrix(proj, ord);
        float nevoaIni = RenderSystem.getShaderFogStart(), nevoaFim = RenderSystem.getShaderFogEnd();
        // Fog start and end are pushed far out so the head is not fogged; both values are restored
        // in `finally`.
        RenderSystem.setShaderFogStart(1.0e8f);
        RenderSystem.setShaderFogEnd(2.0e8f);

        try {
            String clip = ator.clipe == null ? "rosto.respira" : ator.clipe;
            // The clip time uses the engine's `tau` when the actor has no clip of its own, and the
            // actor's `tl` otherwise, never going below 0.
            EvAtores.Inst inst = new EvAtores.Inst("am_rosto_ceu", "rei_rosto", ator.variante,
                    clip, Math.max(0, ator.clipe == null ? E.tau : ator.tl),
                    new double[]{0, 0, 0}, m, new double[]{kReal, kReal, kReal},
                    1.1 * gk, "palco", "real", false, null);
            PoseStack ps = new PoseStack();
            // The pose starts from a copy of the view matrix, with the normal matrix taken from
            // its 3x3 part.
            ps.m_85850_().m_252922_().set(vista);
            ps.m_85850_().m_252943_().set(new Matrix3f(vista));
            // Translates to the root relative to the camera, which keeps the numbers small despite
            // the large world coordinates.
            ps.m_85837_(raiz[0] - cx, raiz[1] - cy, raiz[2] - cz);
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.depthMask(true);

            // When a ring is due, the head is drawn through `Captura`, which also receives `cap`
            // so the ring can redraw the same geometry.
            MultiBufferSource fonte = cap == null ? buffers
                    : new AmMaosMundo.Captura(buffers, RenderType.m_110458_(TEX), cap);
            EvAtoresRender.desenharAvulso(ps, fonte, inst);
            // Flushes the batched head before the ring pass changes GL state.
            buffers.m_109911_();
            desenhou++;

            if (cap != null) anel(cap, vista, proj, anelK, cx, cy, cz);
        } finally {
            for (GeoBone b : esc) b.setHidden(false);
            RenderSystem.setShaderFogStart(nevoaIni);
            RenderSystem.setShaderFogEnd(nevoaFim);
            RenderSystem.setProjectionMatrix(proj0, ord);
            RenderSystem.depthMask(true);
            // Clears the depth written by the head so later world geometry is not hidden behind
            // it.
            RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.enableCull();
            ChampionsBlend.restoreVanillaCache();
        }
    }

    /** Redesenha o corpo capturado com o shader CORPO no modo do anel, centrado nos olhos na tela. */
    static void anel(BufferBuilder cap, Matrix4f vista, Matrix4f proj, double anelK, double cx, double cy, double cz) {
        // Ends the capture; when there is no shader or no vertices the buffer is released without
        // drawing.
        ShaderInstance sh = AmMaosMundo.CORPO;
        BufferBuilder.RenderedBuffer cru = cap.m_231175_();
        if (sh == null || cru.m_231198_().f_85734_() == 0) { cru.m_231200_(); return; }
        // The dynamic vertex buffer is created lazily once and reused across frames.
        if (AmMaosMundo.vb == null) AmMaosMundo.vb = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
        VertexBuffer vb = AmMaosMundo.vb;
        vb.m_85921_();
        vb.m_231221_(cru);
        Vector4f p = new Vector4f((float) (olhos[0] - cx), (float) (olhos[1] - cy), (float) (olhos[2] - cz), 1f);
        vista.transform(p);
        proj.transform(p);
        float ax = 0.5f, ay = 0.6f;
        // Projects the eyes to screen space in [0,1]; a point at NDC x=0 maps to 0.5. Behind the
        // camera (w near 0) it keeps the 0.5/0.6 default.
        if (p.w > 1.0e-4f) { ax = p.x / p.w * 0.5f + 0.5f; ay = p.y / p.w * 0.5f + 0.5f; }
        RenderTarget alvo = Minecraft.m_91087_().m_91385_();
        AmPalcoGl.u(sh, "Modo", 2f);
        AmPalcoGl.u(sh, "Queima", -1f, 0, 0, 0);
        AmPalcoGl.u(sh, "Anel", ax, ay, (float) AmMaosCalc.anelR(t - 60.0), (float) anelK);
        AmPalcoGl.u(sh, "Tela", (float) alvo.f_83915_, (float) alvo.f_83916_);
        AmPalcoGl.u(sh, "InvVista", new Matrix4f(vista).invert());
        AmPalcoGl.u(sh, "Cam", (float) cx, (float) cy, (float) cz);
        AmPalcoGl.u(sh, "Exposicao", 1.45f);
        // Additive ring pass with depth writes and culling off; `desenhar`'s `finally` turns both
        // back on.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        vb.m_253207_(new Matrix4f(), proj, AmPalcoGl.aditivo(sh));
        VertexBuffer.m_85931_();
    }

    // =============================================================== o dissolve
    /** Ossos do modelo atual e o limiar de cada um para sumir no dissolve. */
    static GeoBone[] ossos = new GeoBone[0];
    /**
     * Parallel to `ossos`: `valor[i]` is the dissolve threshold of `ossos[i]`.
     */
    static float[] valor = new float[0];
    /** Ossos escondidos neste quadro; são reexibidos depois do desenho. */
    static final List<GeoBone> ESC = new ArrayList<>();

    /**
     * Esconde os ossos cujo limiar ficou abaixo do avanço do dissolve. O limiar cai com a distância
     * do centro dos cubos ao ponto (0, 355, -67), com um pouco de ruído por osso.
     */
    static List<GeoBone> esconder(double dis) {
        // The list is reused between calls; the caller un-hides its contents after drawing.
        ESC.clear();
        if (dis <= 1.0e-3) return ESC;
        BakedGeoModel md;
        try {
            md = GeckoLibCache.getBakedModels().get(GEO);
        } catch (RuntimeException | LinkageError e) {
            return ESC;
        }
        if (md == null) return ESC;
        if (md != modelo) {
            modelo = md;
            List<GeoBone> l = new ArrayList<>();
            for (GeoBone b : md.topLevelBones()) AmMundoRei.juntar(b, l);
            ossos = l.toArray(new GeoBone[0]);
            valor = new float[ossos.length];
            for (int i = 0; i < ossos.length; i++) {
                float[] c = AmMundoRei.centroCubos(ossos[i]);
                // 9 is above the largest limit reachable (1.225 at dis=1), so bones without cubes
                // never vanish.
                if (c == null) { valor[i] = 9f; continue; }
                // Cube centers are converted to model pixels (×16) and measured against (0, 355,
                // -67), with the y axis stretched less than x and z. The ratio k is capped at 1,
                // so a bone at that point gets 0.85 plus noise and a far bone gets only noise.
                double dx = (c[0] * 16f - 0) / 0.45, dy = (c[1] * 16f - 355) / 0.6, dz = (c[2] * 16f + 67) / 0.45;
                double k = Math.min(1, Math.sqrt(dx * dx + dy * dy + dz * dz) / 493.0);
                valor[i] = (float) ((1 - k) * 0.85 + AmMaosCalc.hash(i, 501, 0) * 0.30);
            }
        }
        // The limit grows with the dissolve; dis=0.5 gives 0.5·1.275−0.05 = 0.5875.
        double lim = dis * 1.02 * 1.25 - 0.05;
        for (int i = 0; i < ossos.length; i++) {
            // Bones already hidden are left out of `ESC`, so the caller will not show them again.
            if (valor[i] < lim && !ossos[i].isHidden()) {
                ossos[i].setHidden(true);
                // Children are kept visible, so each bone vanishes on its own as its threshold is
                // crossed.
                ossos[i].setChildrenHidden(false);
                ESC.add(ossos[i]);
            }
        }
        return ESC;
    }

    // =========================================================== as almas
    /** Almas que o rosto exala e sobem da boca até o portal. */
    static void almas(AmMotor.Estado E) {
        quadro();
        if (!vivo || (AmMaos.auditDesligar & 0x40) != 0 || AmMundoFx.L_ALMA == null) return;
        double ex = AmMaosCalc.clamp(E.curva("rosto.exala", 0.0), 0.0, 1.0);
        if (ex <= 0.01) return;
        double[] portal = AmMaosMundo.ponto("portal", 0, 0, 0);
        double fx = AmMundo.fx(), fz = AmMundo.fz();
        // Requests a particle budget (24 in reduced mode, 54 otherwise); `n` is what `pedir`
        // grants.
        int n = AmMundo.pedir(AmMaos.reduzido() ? 24 : 54);
        for (int j = 0; j < n; j++) {
            double[] q = AmMaosCalc.alma(j, t, ex);
            double u = q[0];
            // `u` moves along the mouth-to-portal line, `q[1]` offsets sideways along (-fz, fx),
            // and `q[2]` offsets vertically.
            double x = boca[0] + (portal[0] - boca[0]) * u + (-fz * q[1]);
            double y = boca[1] + (portal[1] - boca[1]) * u + q[2];
            double z = boca[2] + (portal[2] - boca[2]) * u + (fx * q[1]);
            double esc = 0.72;
            float[] c = AmMaosMundo.tela(0.5 * q[3] * esc, 0.34 * q[3] * esc, 1.2 * q[3] * esc);
            AmMundoFx.L_ALMA.sprite(AmMundo.rx(x), AmMundo.ry(y), AmMundo.rz(z),
                    (float) (q[4] * 0.5), c[0], c[1], c[2], 1f);
        }
        // Adds a glow at the portal whose size and color scale with the exhale weight.
        AmMaosMundo.brilho(portal[0], portal[1], portal[2], 20.0 * ex, 0.24 * ex, 0.09 * ex, 0.55 * ex, 0.40);
    }

    // ================================================================= auditoria
    static String auditInfo() {
        // `Locale.ROOT` keeps a dot as the decimal separator whatever the user's locale.
        return "maos.rosto: vivo=" + vivo + " desenhou=" + desenhou
                + String.format(Locale.ROOT, " t=%.2f k=%.3f", t, kReal);
    }
}
