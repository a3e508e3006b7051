/*
 * Draws the night stage's "palma" realm: a sky, a mirror sea, the King and his reflection, an eye,
 * a moon disk, floating lights and FX. preparar runs over several calls. It requests a Java2D
 * atlas, then builds the sea ring and a unit quad, then waits for the atlas. desenhar then draws
 * everything each frame in a fixed order. The reflection is rendered into the static offscreen REF
 * target before the sea samples it, and the moon disk's position feeds the lantern sprites in
 * luzes. Shaders arrive through the nested Shaders subscriber into static fields, and a pass is
 * skipped while its field is null.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Reino "palma" da Noite: ceu, mar-espelho (com reflexo do Rei), olho, luzes e FX.
 */
public final class AmNoitePalma extends AmReino {

    /**
     * Runs on the client mod bus; each registration callback stores the loaded shader in the
     * matching static field, so those fields stay null until this event has fired.
     */
    @Mod.EventBusSubscriber(
            modid = "dragonminez",
            bus = Mod.EventBusSubscriber.Bus.MOD,
            value = Dist.CLIENT)
    public static final class Shaders {
        private Shaders() {}

        @SubscribeEvent
        public static void registrarAmNoitePalma(RegisterShadersEvent e) {
            AmPalcoGl.registrar(e, "am_noite_ceu_palma", DefaultVertexFormat.f_85811_, s -> CEU = s);
            AmPalcoGl.registrar(e, "am_noite_mar", DefaultVertexFormat.f_85811_, s -> MAR = s);
            AmPalcoGl.registrar(e, "am_noite_olho", DefaultVertexFormat.f_85811_, s -> OLHO = s);
        }
    }

    // usado quando AmNoiteDados.get() ainda nao tem dados
    static final AmNoiteDados PADRAO = new AmNoiteDados();

    /**
     * Written by the registration callbacks and read by the draw methods, which copy the field
     * into a local first so the null check and the use see the same instance.
     */
    static volatile ShaderInstance CEU;
    static volatile ShaderInstance MAR;
    static volatile ShaderInstance OLHO;

    /**
     * Built in preparar step 1 and nulled by liberar; mar and olho return early while these are
     * null.
     */
    AmPalcoGl.Malha mar, quad;
    AmPalcoGl.Tex mundos;
    /**
     * Step counter for preparar: 0 and 1 pick setup actions, and later values count calls spent
     * waiting for the atlas; liberar resets it to 0.
     */
    int passo;
    /**
     * Additive batch that luzes clears and refills every frame.
     */
    final AmPalcoLote lLuz = new AmPalcoLote("noite_palma_luz", AmPalcoLote.Mistura.ADITIVO);
    /**
     * Static, so one reflection target is shared by all instances; refletir creates it lazily and
     * liberar releases it.
     */
    static TextureTarget REF;

    @Override public String id() { return "palma"; }

    /**
     * Returns false and advances passo until the atlas is taken. Call 1 requests it, call 2 builds
     * meshes, and calls with passo 2 to 119 poll pronta. When passo reaches 120 the texture is
     * taken anyway and true is returned. Once that branch is reached passo stops advancing, so
     * later calls fetch the texture again and return true.
     */
    @Override public boolean preparar() {
        switch (passo) {
            case 0 -> {
                AmPalcoGl.pedirJava2D("noite_mundos", 1024, 512, false, AmNoitePalma::pintarMundos);
                passo++;
                return false;
            }
            case 1 -> {
                AmNoiteDados nd = dados();
                // The ring's height comes from dados() at preparation time (PADRAO if no data
                // exists yet), so the mesh keeps that espelhoY for its lifetime.
                mar = new AmPalcoGl.MalhaB()
                        .anel(0, nd.espelhoY, 0, 0, 4200, 96, 6).enviar("noite_mar");
                // Unit quad centred on the origin in the XY plane, with UVs 0 to 1 on its corners
                // and normal +Z; olho places and scales it with a matrix.
                quad = new AmPalcoGl.MalhaB()
                        .quad(AmPalcoGl.p(-0.5, -0.5, 0), AmPalcoGl.p(0.5, -0.5, 0),
                                AmPalcoGl.p(0.5, 0.5, 0), AmPalcoGl.p(-0.5, 0.5, 0),
                                new double[]{0, 0, 1, 0, 1, 1, 0, 1}, AmPalcoGl.p(0, 0, 1))
                        .enviar("noite_quad");
                AmPalcoLote.BRILHO();
                passo++;
                return false;
            }
        }
        // espera a textura dos mundos por ate 120 passos
        if (AmPalcoGl.pronta("noite_mundos") || passo >= 120) {
            mundos = AmPalcoGl.texturaJava2D("noite_mundos", 1024, 512, false, false, false,
                    AmNoitePalma::pintarMundos);
            return true;
        }
        passo++;
        return false;
    }

    /**
     * Falls back to the shared default data, so callers never see null.
     */
    static AmNoiteDados dados() {
        AmNoiteDados d = AmNoiteDados.get();
        return d != null ? d : PADRAO;
    }

    // -- exposicao + sombra + luz dos corpos -----------------------------

    @Override public double exposicao(AmPalcoQuadro q) { return 1.6125; }

    /**
     * A new array on each call, so callers may modify it.
     */
    @Override public double[] fundo(AmPalcoQuadro q) { return new double[]{0.002, 0.004, 0.012}; }

    /**
     * Smooth pulse around t = 59.321. Outside the window d in (-0.35, 0.70) it returns 0, and the
     * negated test also returns 0 for NaN. Inside, d is mapped linearly onto 0..1 and passed to
     * sin(pi x), which peaks at 1 when d = 0.175. For example, d = 0 gives x = 0.333 and sin(pi/3)
     * = 0.866.
     */
    static double sombra(double t) {
        double d = t - 59.321;
        if (!(d > -0.35 && d < 0.70)) return 0;
        return Math.sin(Math.PI * AmPalcoRuido.clamp((d + 0.35) / 1.05, 0, 1));
    }

    /**
     * The first row is fixed; the other two rows are scaled by k. At full shadow k = 0.45, so 0.62
     * becomes 0.279.
     */
    @Override public double[][] luzCorpos(AmPalcoQuadro q) {
        double k = 1 - 0.55 * sombra(q.t);
        return new double[][]{
                {-0.45, 0.8, -0.55},
                {0.62 * k, 0.7 * k, 1.05 * k},
                {0.20 * k, 0.24 * k, 0.42 * k}
        };
    }

    // -- o mundo -----------------------------------------------------------

    @Override public void desenhar(AmPalcoQuadro q, MultiBufferSource.BufferSource buffers) {
        AmNoiteDados nd = dados();
        double t = q.t;
        // Without est, tau falls back to plain time t.
        double tau = q.est == null ? t : q.est.tau;
        // o mundo desenha num referencial local; o show fornece o deslocamento
        double[] o = q.doShow(new double[]{0, 0, 0});
        // Camera in the realm's local frame; mvCp adds the show offset back, so meshes built in
        // local coordinates land at that offset. abaixo compares the local camera height with the
        // mirror.
        double[] cam = {q.cam[0] - o[0], q.cam[1] - o[1], q.cam[2] - o[2]};
        Matrix4f mvCp = new Matrix4f(q.mv).translate((float) o[0], (float) o[1], (float) o[2]);
        boolean abaixo = cam[1] < nd.espelhoY;

        // 1) ceu
        ShaderInstance s = CEU;
        if (s != null) {
            // First component is tau; second is 1 when the camera is below the mirror.
            AmPalcoGl.u(s, "Ceu", (float) tau, abaixo ? 1.0F : 0.0F, 0.0F, 0.0F);
            AmPalcoCeu.desenhar(q, s);
        }

        // 1b) queda: o mundo Relogio depois que o tapa abre
        if ((AmNoite.auditDesligar & 0x10) == 0
                && !Double.isNaN(nd.tapaAbre) && t >= nd.tapaAbre - 0.05) {
            baixo(q, buffers, nd);
        }
        // 1c) o Rei
        AmMotor.AtorS rei = q.ator("rei");
        AmNoiteRei.desenhar(q, buffers, rei, null);
        AmPalco.restaurarEstado(q);
        // 2) reflexo do Rei no espelho, so antes do tapa acabar
        boolean ref = false;
        // Skipped below the mirror, in light mode, in full-screen 2D, with bit 0x01 set, or while
        // the King is hidden. Otherwise it runs until 0.20 after tapaAbre, or indefinitely if
        // tapaAbre is NaN.
        if (!abaixo && !AmNoite.leve()
                && !q.telaCheia2D && (AmNoite.auditDesligar & 0x01) == 0
                && AmNoiteRei.visivel
                && (Double.isNaN(nd.tapaAbre) || t < nd.tapaAbre + 0.20)) {
            try {
                // The plane height is passed in show coordinates, espelhoY plus the vertical
                // offset.
                ref = refletir(q, buffers, nd.espelhoY + o[1]);
            } catch (RuntimeException | LinkageError f) {
                AmPalco.falhou("noite_reflexo", f);
                ref = false;
            } finally {
                // volta a desenhar no framebuffer principal
                Minecraft.m_91087_().m_91385_().m_83947_(true);
                AmPalco.restaurarEstado(q);
            }
        }

        // 2b) disco-lua
        double sb = sombra(t);
        // The disk dims by up to 60 percent; at full shadow k = 0.4.
        double k = 1 - 0.60 * sb;
        double[] disco = AmNoiteDisco.desenhar(q, new double[]{0.62 * k, 0.68 * k, 1.0 * k});
        AmPalco.restaurarEstado(q);

        // 3) o mar
        mar(q, nd, t, tau, cam, mvCp, ref);

        // 4) olho
        olho(q, nd, tau);

        // 5) luzes: vagalumes, brilhos no ar, lanterna do disco-lua
        luzes(q, nd, tau, o, disco);

        // 6) FX por cima da cena, mirando o olho
        final AmNoiteDados fnd = nd;
        // Every effect target resolves to the eye centre, which is null when there is no eye.
        AmNoiteFx.desenhar(q,
                new AmNoiteFx.Alvo() {
                    @Override public double[] de(String id, AmShow.Evento e) {
                        return olhoCentro(fnd);
                    }
                });
    }

    /** centro do olho segundo AmNoiteRei, ou null quando nao ha olho. */
    static double[] olhoCentro(AmNoiteDados nd) {
        // Only the centre is returned; n and u are scratch buffers the call requires.
        double[] c = new double[3], n = new double[3], u = new double[3];
        return AmNoiteRei.olho(nd.olhoPx, c, n, u) ? c : null;
    }

    /** Queda: desenha o mundo do reino "relogio", se houver e estiver pronto. */
    void baixo(AmPalcoQuadro q, MultiBufferSource.BufferSource buffers, AmNoiteDados nd) {
        // Draws nothing unless the "relogio" realm exists, is an AmNoiteRelogio and reports itself
        // prepared. Errors are recorded, and the state is restored either way.
        AmReino r = AmPalco.reino("relogio");
        try {
            if (r instanceof AmNoiteRelogio rel
                    && rel.preparar()) rel.mundo(q, buffers, false);
        } catch (RuntimeException | LinkageError f) {
            AmPalco.falhou("noite_queda", f);
        }
        AmPalco.restaurarEstado(q);
    }

    /**
     * Desenha o espelho do Rei num alvo de 1/4 da tela, com projecao obliqua
     * presa ao plano da linha-d'agua.
     */
    boolean refletir(AmPalcoQuadro q, MultiBufferSource.BufferSource buffers, double yPalco) {
        // Quarter-screen size with a floor of 160x90. For example, 1920x1080 gives 480x270, and
        // 400x300 gives 160x90.
        int w = Math.max(160, q.largura / 4), h = Math.max(90, q.altura / 4);
        // The target is recreated only when its stored size differs from w and h; the old one is
        // destroyed first.
        if (REF == null || REF.f_83915_ != w || REF.f_83916_ != h) {
            if (REF != null) REF.m_83930_();
            REF = new TextureTarget(w, h, true, Minecraft.f_91002_);
            REF.m_83931_(0, 0, 0, 0);
        }
        REF.m_83954_(Minecraft.f_91002_);
        REF.m_83947_(true);
        // Keeps the current vertex sorting and swaps in the oblique projection, which is not
        // restored here; desenhar's finally block follows with the rebind and restaurarEstado.
        VertexSorting ordem = RenderSystem.getVertexSorting();
        RenderSystem.setProjectionMatrix(obliqua(q, yPalco), ordem);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        AmNoiteRei.espelho(q, buffers, yPalco);
        // Always true; failures surface as exceptions caught in desenhar.
        return true;
    }

    /**
     * Matriz de projecao obliqua: o plano proximo passa a ser o plano y = yPlano,
     * derivado da mesma MV/proj do quadro.
     */
    static Matrix4f obliqua(AmPalcoQuadro q, double yPlano) {
        // plano no espaco da camera: MV^-T * (0,-1,0,yPlano)
        Matrix4f inv = new Matrix4f(q.mv).invert().transpose();
        Vector4f cl = inv.transform(new Vector4f(0, -1, 0, (float) yPlano));
        Matrix4f p = new Matrix4f(q.proj);
        // canto do frustum oposto ao plano
        float qx = (Math.signum(cl.x) + p.m20()) / p.m00();
        float qy = (Math.signum(cl.y) + p.m21()) / p.m11();
        float qz = -1.0F;
        float qw = (1.0F + p.m22()) / p.m32();
        // escala do plano e troca da terceira linha da projecao
        float k = 2.0F / (cl.x * qx + cl.y * qy + cl.z * qz + cl.w * qw);
        p.m02(cl.x * k);
        p.m12(cl.y * k);
        p.m22(cl.z * k + 1.0F);
        p.m32(cl.w * k);
        return p;
    }

    /** O mar-espelho: buraco e onda do tapa, onda da palma e reflexo quando houver. */
    void mar(AmPalcoQuadro q, AmNoiteDados nd,
             double t, double tau, double[] cam, Matrix4f mvCp, boolean ref) {
        ShaderInstance s = MAR;
        if (s == null || mar == null) return;
        // All three values stay 0 unless their event times are known.
        double buraco = 0, tTapa = 0, tHit = 0;
        if (!Double.isNaN(nd.tapaAbre) && nd.tapa != null) {
            double d = t - nd.tapaAbre;
            // The hole starts at 40 and grows 620 per unit of time, capped at 260. For example, d
            // = 0.1 gives 102, and the cap is reached near d = 0.355.
            buraco = d > 0 ? Math.min(260, 40 + d * 620) : 0;
            tTapa = Math.max(0, d);
        }
        if (!Double.isNaN(nd.hitPalma)) tHit = Math.max(0, t - nd.hitPalma);
        // With no tapa data, the tapa point is the origin.
        double[] tp = nd.tapa != null ? nd.tapa : new double[]{0, 0};
        AmPalcoGl.opaco(s);
        AmPalcoGl.u(s, "Cam", (float) cam[0], (float) cam[1], (float) cam[2]);
        // Z is negated for both the King and the tapa point before they reach the shader.
        AmPalcoGl.u(s, "Rei", (float) nd.palmaRei[0], 0, (float) -nd.palmaRei[2]);
        AmPalcoGl.u(s, "Hit", -40.0F, 0.0F, -80.0F);
        AmPalcoGl.u(s, "Tapa", (float) tp[0], 0, (float) -tp[1]);
        // ondula/mundos/teia vem das curvas do show
        AmPalcoGl.u(s, "Mar", (float) (tau % 3600), (float) q.curva("noite.espelho.ondula", 0.20),
                (float) AmPalcoRuido.clamp(q.curva("noite.espelho.mundos", 0), 0, 1),
                (float) AmPalcoRuido.clamp(q.curva("noite.espelho.teia", 0), 0, 1));
        AmPalcoGl.u(s, "Mar2", (float) buraco, (float) tHit, (float) tTapa, 1);
        // The third component tells the shader whether slot 0 holds the reflection or only the
        // white fallback.
        AmPalcoGl.u(s, "Tela", q.largura, q.altura, ref ? 1.0F : 0.0F, 0.0F);
        AmPalcoGl.u(s, "Exposicao", new float[]{(float) q.exposicao});
        int branco = AmPalcoLote.branco().id();
        // sem reflexo ou sem mundos, textura branca
        RenderSystem.setShaderTexture(0, ref && REF != null ? REF.m_83975_() : branco);
        RenderSystem.setShaderTexture(1, mundos != null ? mundos.id() : branco);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        AmPalcoGl.desenhar(mar, s, mvCp, q.proj);
        // Unbinds the atlas from slot 1 after the draw.
        RenderSystem.setShaderTexture(1, 0);
    }

    /** Olho: quad orientado pela base (centro, normal, cima) que AmNoiteRei fornece. */
    void olho(AmPalcoQuadro q, AmNoiteDados nd, double tau) {
        ShaderInstance s = OLHO;
        double[] c = new double[3], n = new double[3], up = new double[3];
        // Returns without drawing if the shader, the quad or the eye basis is missing.
        if (s == null || quad == null
                || !AmNoiteRei.olho(nd.olhoPx, c, n, up)) return;
        // base ortonormal: r = up x n, up = n x r
        double[] r = {up[1] * n[2] - up[2] * n[1],
                up[2] * n[0] - up[0] * n[2],
                up[0] * n[1] - up[1] * n[0]};
        double rl = Math.sqrt(r[0] * r[0] + r[1] * r[1] + r[2] * r[2]);
        if (rl < 1e-6) return;
        r[0] /= rl;
        r[1] /= rl;
        r[2] /= rl;
        // up is rebuilt as n x r, so all three axes are mutually perpendicular.
        up = new double[]{n[1] * r[2] - n[2] * r[1],
                n[2] * r[0] - n[0] * r[2],
                n[0] * r[1] - n[1] * r[0]};
        // tamanho e leve afastamento ao longo da normal, na escala do Rei
        double sz = 92.0 * AmNoiteRei.esc;
        // The factor 16 / 16 is 1, so off equals 0.40 times the King scale.
        double off = 0.40 * AmNoiteRei.esc * 16 / 16;
        // JOML takes these values column by column. The quad's x and y map onto r and up scaled by
        // sz, its z maps onto n, and the last column places it at c pushed off along n. With esc =
        // 1 the quad is 92 units wide and sits 0.4 units out.
        Matrix4f m = new Matrix4f(
                (float) (r[0] * sz), (float) (r[1] * sz), (float) (r[2] * sz), 0,
                (float) (up[0] * sz), (float) (up[1] * sz), (float) (up[2] * sz), 0,
                (float) n[0], (float) n[1], (float) n[2], 0,
                (float) (c[0] + n[0] * off), (float) (c[1] + n[1] * off), (float) (c[2] + n[2] * off), 1);
        AmPalcoGl.alfa(s);
        AmPalcoGl.u(s, "Olho", (float) (tau % 3600),
                (float) AmPalcoRuido.clamp(q.curva("noite.olho.racha", 0), 0, 1),
                1, 1);
        AmPalcoGl.u(s, "Exposicao", new float[]{(float) q.exposicao});
        RenderSystem.enableDepthTest();
        // Depth is tested but not written, so the translucent quad is hidden by the King without
        // occluding later draws; writing is re-enabled after.
        RenderSystem.depthMask(false);
        AmPalcoGl.desenhar(quad, s,
                new Matrix4f(q.mv).mul(m), q.proj);
        RenderSystem.depthMask(true);
    }

    void luzes(AmPalcoQuadro q, AmNoiteDados nd, double tau, double[] o, double[] disco) {
        lLuz.limpar();
        lLuz.textura(AmPalcoLote.BRILHO());
        double pm = nd.espelhoY;
        double rx = nd.palmaRei[0], rz = -nd.palmaRei[2];
        // vagalumes ambar subindo num anel largo por cima do mar
        int nl = q.pedir(70);
        for (int i = 0; i < nl; i++) {
            AmMotor.Mulberry rng = new AmMotor.Mulberry(2465L + i * 37L);
            double a = rng.proximo() * 6.283;
            double r = 340 + rng.proximo() * 1500;
            double sp = 5 + rng.proximo() * 11, ciclo = 700;
            double y = pm + 6 + (rng.proximo() * ciclo + tau * sp) % ciclo;
            double kk = Math.sin(Math.PI * (y - pm) / ciclo);
            double tam = 4 + rng.proximo() * 5;
            double x = Math.cos(a) * r + rx + o[0], z = Math.sin(a) * r + rz + o[2], yy = y + o[1];
            lLuz.sprite(q, x, yy, z, tam * 2.4, 1.6 * kk, 0.72 * kk, 0.24 * kk, 0.85);
            lLuz.sprite(q, x, yy, z, tam * 0.8, 2.6 * kk, 1.7 * kk, 0.70 * kk, 1.0);
        }
        // brilhos no ar, numa caixa em volta da camera
        int nm = q.pedir(120);
        for (int i = 0; i < nm; i++) {
            AmMotor.Mulberry rng = new AmMotor.Mulberry(65L + i * 73L);
            double lado = 90 + rng.proximo() * 200;
            double x = q.cam[0] + ((rng.proximo() * lado + tau * (1.4 + rng.proximo() * 2)) % lado) - lado / 2;
            double y = q.cam[1] + ((rng.proximo() * lado + tau * (0.7 + rng.proximo())) % lado) - lado / 2;
            // deriva negativa: o resto e' trazido de volta para [0, lado)
            double z = q.cam[2] + (((rng.proximo() * lado - tau * (0.8 + rng.proximo() * 1.6)) % lado + lado) % lado)
                    - lado / 2;
            lLuz.sprite(q, x, y, z, 0.5 + rng.proximo() * 0.9, 0.50, 0.62, 1.0, 0.5);
        }
        // lanterna do disco-lua, some quando a camera chega perto
        if (disco != null) {
            double dx = q.cam[0] - disco[0], dy = q.cam[1] - disco[1], dz = q.cam[2] - disco[2];
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            double k = AmPalcoRuido.clamp((d - 70) / 500, 0, 1);
            if (k > 0.001) {
                lLuz.sprite(q, disco[0], disco[1] + 5, disco[2], 34 + d * 0.085,
                        1.25 * k, 0.74 * k, 0.26 * k, 0.8);
                lLuz.sprite(q, disco[0], disco[1] + 2, disco[2], 14 + d * 0.022,
                        2.2 * k, 1.45 * k, 0.60 * k, 0.85);
            }
        }
        RenderSystem.enableDepthTest();
        lLuz.desenhar(q);
        RenderSystem.depthMask(true);
    }

    // -- mundos (atlas: 3 telas lado a lado) ------------------------------

    /** Pinta os 3 primeiros reinos do estado (ou um trio padrao), um por tela. */
    static void pintarMundos(Graphics2D g) {
        // Uses the first three realms when at least three exist, otherwise the default trio. The
        // fixed seed makes the atlas identical on each repaint. All panels share one rng, so
        // changing the number of draws in one branch moves the random shapes of later panels.
        List<String> esc0 = AmPalcoEstado.reinos();
        String[] esc = esc0 != null && esc0.size() >= 3 ? esc0.subList(0, 3).toArray(new String[0])
                : new String[]{"reino_cosmos", "reino_namek", "reino_serpente"};
        AmMotor.Mulberry rng = new AmMotor.Mulberry(30576L);
        for (int i = 0; i < 3; i++) {
            String id = esc[i];
            // Each palette is a light and dark pair chosen by the first matching substring;
            // unknown ids reuse the first pair and are drawn by the final else branch.
            String[] pal = id.contains("cosmos") ? new String[]{"#b5b0ff", "#3a3299"}
                    : id.contains("namek") ? new String[]{"#8ff0b4", "#1e6a4a"}
                    : id.contains("serpente") ? new String[]{"#ffd08a", "#8a5a22"}
                    : id.contains("outro") ? new String[]{"#ffe0a0", "#8a6a30"}
                    : id.contains("sala") ? new String[]{"#fff0d8", "#8a7a5a"} : new String[]{"#b5b0ff", "#3a3299"};
            Color cc = Color.decode(pal[0]), cd = Color.decode(pal[1]);
            // Panel i starts at x = 40 + 330i and is 300 wide, with the middle panel raised 40.
            // For example, panel 2 spans 700 to 1000, which fits the 1024-wide atlas.
            double x0 = 40 + i * 330, y0 = 380 - (i == 1 ? 40 : 0), w = 300;
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.95F));
            if (id.contains("cosmos")) {                       // lua grande com recorte
                g.setColor(cd);
                g.fill(new Ellipse2D.Double(x0 + w * 0.42 - 96, y0 - 150 - 96, 192, 192));
                g.setColor(cc);
                g.fill(new Arc2D.Double(x0 + w * 0.42 - 28 - 72, y0 - 170 - 72, 144, 144,
                        -Math.toDegrees(0.4), -Math.toDegrees(3.2), Arc2D.CHORD));
                for (int k = 0; k < 7; k++)
                    px(g, x0 + rng.proximo() * w, y0 - 40 - rng.proximo() * 60, 14 + rng.proximo() * 20, 8, cc);
                px(g, x0, y0 - 18, w, 16, cd);
            } else if (id.contains("namek")) {                 // luas + palmeiras
                for (int k = 0; k < 3; k++) {
                    double rr = 18 - k * 3;
                    g.setColor(cc);
                    g.fill(new Ellipse2D.Double(x0 + 50 + k * 90 - rr, y0 - 200 + k * 18 - rr, 2 * rr, 2 * rr));
                }
                for (int k = 0; k < 5; k++) {
                    double xx = x0 + 18 + k * 60, hh = 60 + rng.proximo() * 50;
                    px(g, xx + 9, y0 - hh, 7, hh, cd);
                    g.setColor(cd);
                    g.fill(new Ellipse2D.Double(xx + 12 - 22, y0 - hh - 12 - 22, 44, 44));
                }
                g.setColor(cc);
                g.fill(new Arc2D.Double(x0 + 220 - 32, y0 - 26 - 32, 64, 64, 0, 180, Arc2D.CHORD));
                px(g, x0, y0 - 16, w, 18, cd);
            } else if (id.contains("serpente")) {              // caminho da serpente
                g.setColor(cc);
                g.setStroke(new BasicStroke(12));
                Path2D.Double p = new Path2D.Double();
                p.moveTo(x0, y0 - 26);
                p.curveTo(x0 + 80, y0 - 110, x0 + 150, y0 + 10, x0 + 200, y0 - 60);
                p.curveTo(x0 + 240, y0 - 110, x0 + 260, y0 - 170, x0 + 290, y0 - 190);
                g.draw(p);
                px(g, x0 + 180, y0 - 170, 56, 10, cd);
                px(g, x0 + 194, y0 - 160, 28, 30, cd);
                px(g, x0 + 170, y0 - 140, 76, 8, cc);
                px(g, x0, y0 - 16, w, 18, cd);
            } else if (id.contains("outro")) {                 // Outro Mundo
                g.setColor(cd);
                for (int k = 0; k < 6; k++) {
                    double yy = y0 - 26 - rng.proximo() * 10, rr = 30 + rng.proximo() * 16;
                    g.fill(new Arc2D.Double(x0 + 30 + k * 48 - rr, yy - rr, 2 * rr, 2 * rr,
                            0, 180, Arc2D.CHORD));
                }
                px(g, x0 + 120, y0 - 170, 70, 120, cd);
                px(g, x0 + 106, y0 - 186, 98, 16, cc);
                px(g, x0 + 142, y0 - 120, 24, 70, cc);
            } else {                                           // sala
                px(g, x0, y0 - 10, w, 14, cd);
                px(g, x0 + 120, y0 - 170, 70, 160, cd);
                for (int k = 0; k < 3; k++) px(g, x0 + 132, y0 - 150 + k * 38, 46, 18, cc);
            }
            // Shapes use 0.95 alpha; the nine specks after them are drawn fully opaque.
            g.setComposite(AlphaComposite.SrcOver);
            for (int k = 0; k < 9; k++)
                px(g, x0 + 10 + rng.proximo() * (w - 20), y0 - 8 - rng.proximo() * 90, 3, 4, cc);
        }
    }

    /**
     * Each coordinate is rounded separately, so a rectangle's right edge can land one pixel off
     * from x plus w.
     */
    static void px(Graphics2D g, double x, double y, double w, double h, Color c) {
        g.setColor(c);
        g.fillRect((int) Math.round(x), (int) Math.round(y), (int) Math.round(w), (int) Math.round(h));
    }

    /**
     * Dropping the meshes and resetting passo makes the next preparar start again at step 0. REF
     * is static, so releasing it affects every instance, and it is nulled even if destroying it
     * throws.
     */
    @Override public void liberar() {
        mar = quad = null;
        mundos = null;
        passo = 0;
        if (REF != null) {
            try {
                REF.m_83930_();
            } catch (RuntimeException ignorado) {}
            REF = null;
        }
        AmNoiteDisco.liberar();
    }
}
