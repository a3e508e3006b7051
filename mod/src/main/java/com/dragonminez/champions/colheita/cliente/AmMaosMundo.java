/*
 * Draws, once per frame, the world-space part of the hands show: the hand actors through
 * EvAtoresRender and, while the domain is active, the dome and sphere meshes, glow, streak, flame
 * and smoke sprites, petals and camera-facing ribbons. desenhar copies the camera position, view
 * and projection matrices and the clock into static fields that the helpers below read, sets
 * per-frame sprite budgets, and restores depth, cull and blend state in a finally block once
 * drawing has begun. Show-space points become world points through w(), which returns one shared
 * array, so callers clone whatever they keep. Some steps feed later ones in the same frame: maos
 * fills maosPts for fxQueima, and fxOlho and fxVento leave linhaOlho and soproArco for fitas to
 * draw and clear. Shader registration and a tick-driven texture warm-up run as separate Forge
 * event subscribers.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.colheita.amanhecer.AmMaosCalc;
import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.eventoaovivo.cliente.EvAtoresRender;
import com.dragonminez.champions.eventoaovivo.comum.EvAtores;
import com.dragonminez.client.render.util.IrisCompat;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexMultiConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

/**
 * O domínio das mãos no mundo: as mãos (atores do show desenhados via {@link EvAtoresRender}), o domo,
 * a esfera, as fitas e os efeitos de partícula ao redor.
 */
final class AmMaosMundo {

    /**
     * Holds only static members and is never instantiated.
     */
    private AmMaosMundo() {}

    /** Registra os shaders próprios das mãos e descarta as malhas que dependiam dos antigos. */
    @net.minecraftforge.fml.common.Mod.EventBusSubscriber(modid = "dragonminez",
            bus = net.minecraftforge.fml.common.Mod.EventBusSubscriber.Bus.MOD,
            value = net.minecraftforge.api.distmarker.Dist.CLIENT)
    public static final class Shaders {
        private Shaders() {
        }

        /**
         * Runs on the mod bus whenever shaders load or reload; when AmMaos.LIGADO is off it
         * returns at once and the four shader fields keep their old values. Each registration
         * hands its callback the new ShaderInstance to store. The dome and sphere meshes and the
         * capture VertexBuffer are then dropped so they are rebuilt lazily on next use; a failure
         * while closing the old buffer is ignored so the handler still finishes.
         */
        @net.minecraftforge.eventbus.api.SubscribeEvent
        public static void registrarAmMaosMundo(net.minecraftforge.client.event.RegisterShadersEvent e) {
            if (!AmMaos.LIGADO) return;
            AmPalcoGl.registrar(e, "am_maos_domo",
                    com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85811_, s -> DOMO = s);
            AmPalcoGl.registrar(e, "am_maos_esfera",
                    com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85811_, s -> ESFERA = s);
            AmPalcoGl.registrar(e, "am_maos_fita",
                    com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85811_, s -> FITA = s);
            // CORPO uses the same vertex format that captura() begins its buffer in, while the
            // fita shader uses the format fitas() builds with, so each shader stays paired with
            // the vertices it will receive.
            AmPalcoGl.registrar(e, "am_maos_corpo",
                    com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85812_, s -> CORPO = s);
            mDomo = null;
            mEsfera = null;
            if (vb != null) { try { vb.close(); } catch (RuntimeException ignored) { } vb = null; }
        }
    }

    /**
     * Written by the registration callbacks and read at draw time; volatile so the draw code sees
     * the newest instance. A null value makes the matching draw step skip, or in esfera fall back
     * to a plain glow.
     */
    static volatile net.minecraft.client.renderer.ShaderInstance DOMO;
    static volatile net.minecraft.client.renderer.ShaderInstance ESFERA;
    static volatile net.minecraft.client.renderer.ShaderInstance FITA;
    /** Malha capturada das mãos, desenhada com queima e cinza. */
    static volatile net.minecraft.client.renderer.ShaderInstance CORPO;

    /**
     * Model name given to each EvAtores.Inst built in maos, while dedos reads finger bones from
     * the separate GEO geometry, so the bone names in DEDOS must exist in GEO.
     */
    static final String MODELO = "mao_noite";

    /**
     * Builds a location in the dragonminez namespace; every texture and geometry path below goes
     * through it.
     */
    static ResourceLocation rl(String p) { return new ResourceLocation("dragonminez", p); }
    static final ResourceLocation TEX_COR = rl("textures/evento/maos_dominio_cor.png");
    static final ResourceLocation TEX_EMI = rl("textures/evento/maos_dominio_emi.png");
    static final ResourceLocation TEX_PETALA = rl("textures/evento/maos_petala.png");
    /**
     * Appears only in the warm-up list AQUECE.
     */
    static final ResourceLocation GLOW_NOITE = rl("textures/evento/mao_noite_glowmask.png");
    static final ResourceLocation GLOW_OURO = rl("textures/evento/mao_noite_ouro_glowmask.png");
    static final ResourceLocation BASE_NOITE = rl("textures/evento/mao_noite.png");

    static final ResourceLocation GEO =
            rl("geo/evento/mao_noite.geo.json");

    /**
     * Built lazily by domo and esfera and reset to null by limpar and by shader reload; the dome
     * mesh bakes in AmMaos.D.raio and the reduzido detail level at build time, so later changes to
     * either show up only after a reset.
     */
    static AmPalcoGl.Malha mDomo;
    static AmPalcoGl.Malha mEsfera;
    /**
     * Petal sprite layer, created once on the first frame that gets past the early exits in
     * desenhar.
     */
    static AmMundoLote.Camada L_PETALA;

    /** Ouro em HDR (acima de 1). */
    static final double[] OURO = {2.3, 1.3, 0.42};
    /**
     * Hotter gold for the thin core of the sphere-to-portal beam; like OURO its values above 1 are
     * brought into range by tela or by the halving and clamping in fita.
     */
    static final double[] OUROC = {3.0, 2.0, 0.8};

    // --------- câmera/luz no quadro ---------
    static double cx, cy, cz, tau;
    /**
     * Copied in desenhar each frame. Positions are made camera-relative (minus cx, cy, cz) before
     * vista is applied, in mvEm, in the PoseStack in maos and in fita alike.
     */
    static Matrix4f vista, proj;
    /**
     * When set, sprite budgets, mesh detail and particle counts all use their smaller values.
     */
    static boolean reduzido;
    /**
     * Remaining sprite budgets for this frame, one per emitter kind; each emitter decrements its
     * own and drops the sprite once it hits zero, so effects run later in dominio are the first to
     * lose sprites when a budget runs short.
     */
    static int nAdd, nRisco, nChama, nFumo;
    /**
     * Text of the last exception caught in desenhar, cleared on the next frame that completes;
     * shown by auditInfo.
     */
    static String falha = "";
    /** O que entrou no último quadro. */
    static int desenhouMaos, desenhouDomo, fitas, petalas;

    /** Troca de show: descarta malhas e coordenadas. */
    static void limpar() {
        // Leaves vb and the shader fields alone; only the show-specific meshes and finger points
        // are reset.
        mDomo = null;
        mEsfera = null;
        maosPts.clear();
    }

    // ====================================================================================
    // O quadro.
    // ====================================================================================
    static void desenhar() {
        // Called on every frame before the LIGADO check, so it runs even when nothing is drawn
        // here.
        AmMaos.quadro();
        // Counters are zeroed before any early return, so auditInfo reports zeros for frames that
        // draw nothing.
        desenhouMaos = 0;
        desenhouDomo = 0;
        fitas = 0;
        petalas = 0;
        if (!AmMaos.LIGADO) return;
        boolean vis = AmMaos.EV != null, dom = AmMaos.noDominio();
        // Nothing to do unless AmMaos.EV is set, the camera is in the domain, or AmMaos.EA is set.
        if (!vis && !dom && AmMaos.EA == null) return;

        try {
            // Camera and matrices are captured once so all helpers below work from one snapshot;
            // proj is read from RenderSystem at this point of the frame.
            cx = AmMundo.camX;
            cy = AmMundo.camY;
            cz = AmMundo.camZ;
            vista = new Matrix4f(ColheitaDraw.vista);
            proj = new Matrix4f(com.mojang.blaze3d.systems.RenderSystem.getProjectionMatrix());
            // Uses the show clock when AmMundo.est exists, otherwise AmMundo.relogio; helpers use
            // tau for animation phase, usually reduced with tau % 3600 before it goes to a shader
            // as a float.
            tau = AmMundo.est != null ? AmMundo.est.tau : AmMundo.relogio;
            reduzido = AmMaos.reduzido();
            if (L_PETALA == null) L_PETALA = AmMundoLote.camada("maos.petala", TEX_PETALA, false, 22);
            // Budgets come from AmMundo.pedir, with smaller requests when reduzido: 420 glows
            // normally and 220 reduced, for example; the returned value is what the emitters count
            // down.
            nAdd = AmMundo.pedir(reduzido ? 220 : 420);
            nRisco = AmMundo.pedir(reduzido ? 120 : 320);
            nChama = AmMundo.pedir(reduzido ? 30 : 64);
            nFumo = AmMundo.pedir(30);

            // Bit 1 of auditDesligar turns off both hand passes. This one uses AmMaos.EV and sv
            // with vislumbre set, so it leaves maosPts untouched.
            if (vis && (AmMaos.auditDesligar & 1) == 0) maos(AmMaos.EV, AmMaos.sv, true);
            if (dom) dominio();
            if (AmMaos.EA != null) AmMaosCeu.almas(AmMaos.EA);
            // Reached only when nothing was thrown, so falha holds an error only until a frame
            // succeeds.
            falha = "";
        } catch (RuntimeException | LinkageError f) {
            falha = f.toString();
            if (AmMundo.quadros % 600 == 1) AmCliente.LOG.warn("[Amanhecer/maos] o desenho falhou: {}", f.toString());
        } finally {
            // Leaves depth test on with depth writes off, culling off and default blending
            // wherever drawing stopped, since the helpers above change that state; the
            // ChampionsBlend cache is reset last.
            com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
            com.mojang.blaze3d.systems.RenderSystem.depthFunc(515);
            com.mojang.blaze3d.systems.RenderSystem.depthMask(false);
            com.mojang.blaze3d.systems.RenderSystem.disableCull();
            com.mojang.blaze3d.systems.RenderSystem.disableBlend();
            com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
            ChampionsBlend.restoreVanillaCache();
        }
    }

    // ====================================================================================
    // Coordenadas do show → mundo.
    // ====================================================================================
    static final double[] W = new double[3];

    /** Ponto do show → mundo (reusa {@link #W}). */
    static double[] w(double x, double y, double z) { AmMundo.mundo(x, y, z, W); return W; }
    /**
     * Returns the same shared W as the other overload, so a second call overwrites the first
     * result.
     */
    static double[] w(double[] p) { return w(p[0], p[1], p[2]); }

    /**
     * Unlike w, returns a new array, so the result can be kept without cloning.
     */
    static double[] ponto(String anc, double x, double y, double z) {
        double[] o = new double[3];
        AmMundo.ponto(anc, x, y, z, o);
        return o;
    }

    /** Base show→mundo: {@code R = [[-fz,0,fx],[0,1,0],[fx,0,fz]]}. */
    static Matrix4f showParaMundo() {
        // The 16-argument JOML constructor reads values column by column, but this matrix is
        // symmetric, so the layout in the doc comment holds either way. With fx=0 and fz=1, show X
        // maps to world -X and show Z to world +Z, Y unchanged. fxEsfera, fxEstouro, fxPetalas and
        // fitas write the same mapping out by hand.
        float fx = (float) AmMundo.fx(), fz = (float) AmMundo.fz();
        return new Matrix4f(-fz, 0, fx, 0,
                0, 1, 0, 0,
                fx, 0, fz, 0,
                0, 0, 0, 1);
    }

    /** {@code modelViewMatrix} para geometria em coordenadas do show (translação + base + escala). */
    static Matrix4f mvEm(double[] pMundo, double esc) {
        // Applied right to left to a vertex: scale, show-to-world base, camera-relative
        // translation, then view. With esc = solR, esfera turns its unit sphere into one of radius
        // solR centred on sol.
        return new Matrix4f(vista)
                .translate((float) (pMundo[0] - cx), (float) (pMundo[1] - cy), (float) (pMundo[2] - cz))
                .mul(showParaMundo())
                .scale((float) esc);
    }

    /** Tonemap da cor HDR para sRGB de tela. */
    static float[] tela(double r, double g, double b) {
        // Applies exposure 1.45, clips negatives, compresses the brightest channel m as
        // m/(1+0.75m) and scales all channels by that same factor k, mixes in 10% of a per-channel
        // r/(1+r), boosts by 1.08, clamps to 1 and sRGB-encodes. For white (1,1,1): 1.45, k≈0.479,
        // c≈0.684, ×1.08≈0.739, encoded ≈0.875.
        double e = 1.45;
        r = Math.max(0, r * e); g = Math.max(0, g * e); b = Math.max(0, b * e);
        double m = Math.max(r, Math.max(g, b));
        // k is zero for black (m at most 1e-4), so there is no division by zero.
        double k = m > 1e-4 ? ((m / (1 + m * 0.75)) / m) : 0;
        double[] c = {r * k * 0.9 + r / (1 + r) * 0.10, g * k * 0.9 + g / (1 + g) * 0.10, b * k * 0.9 + b / (1 + b) * 0.10};
        float[] o = new float[3];
        for (int i = 0; i < 3; i++) {
            double v = Math.min(1, c[i] * 1.08);
            o[i] = (float) (v <= 0.0031308 ? v * 12.92 : 1.055 * Math.pow(v, 1 / 2.4) - 0.055);
        }
        return o;
    }

    static void brilho(double x, double y, double z, double tam, double r, double g, double b, double a) {
        // Returns without spending budget when the glow budget is used up, alpha is at most 0.003
        // or the layer is missing. Alpha is folded into the colour before tone mapping and the
        // sprite gets alpha 1, so a faint glow is darker rather than more transparent; tam is a
        // diameter and is passed halved.
        if (nAdd <= 0 || a <= 0.003 || AmMundoFx.L_BRILHO == null) return;
        nAdd--;
        float[] c = tela(r * a, g * a, b * a);
        AmMundoFx.L_BRILHO.sprite(AmMundo.rx(x), AmMundo.ry(y), AmMundo.rz(z), (float) (tam * 0.5), c[0], c[1], c[2], 1f);
    }

    static void risco(double x, double y, double z, double tam, double r, double g, double b, double a,
                      double estica, double dx, double dy, double dz) {
        // A zero-length direction returns before the budget is charged. The streak is centred on
        // (x,y,z) along the normalised direction with half-length tam·estica/2; tam 0.2 with
        // estica 6 gives a streak 1.2 long.
        if (nRisco <= 0 || a <= 0.003 || AmMundoFx.L_RISCO == null) return;
        double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (l < 1e-6) return;
        nRisco--;
        // Dividing by l normalises dx, dy, dz, so only their direction matters.
        double L = tam * estica * 0.5 / l;
        float[] c = tela(r * a, g * a, b * a);
        AmMundoFx.L_RISCO.faixa(AmMundo.rx(x - dx * L), AmMundo.ry(y - dy * L), AmMundo.rz(z - dz * L),
                AmMundo.rx(x + dx * L), AmMundo.ry(y + dy * L), AmMundo.rz(z + dz * L),
                (float) tam, c[0], c[1], c[2], 1f);
    }

    static void chama(double x, double y, double z, double tam, double r, double g, double b, double a, double giro) {
        // The sprite is 1.8 times taller than wide (half sizes tam/2 and 0.9·tam) and turned by
        // giro; colour is tone-mapped as in brilho.
        if (nChama <= 0 || a <= 0.003 || AmMundoFx.L_CHAMA == null) return;
        nChama--;
        float[] c = tela(r * a, g * a, b * a);
        AmMundoFx.L_CHAMA.sprite(AmMundo.rx(x), AmMundo.ry(y), AmMundo.rz(z), (float) (tam * 0.5),
                (float) (tam * 0.5 * 1.8), (float) giro, 0f, 0f, 1f, 1f, c[0], c[1], c[2], 1f);
    }

    /** Fumaça escura translúcida. */
    static void fumo(double x, double y, double z, double tam, double a) {
        // The only emitter that keeps a real alpha, capped at 1, with a fixed near-black colour
        // and no tone mapping.
        if (nFumo <= 0 || a <= 0.003 || AmMundoFx.L_BRILHO_T == null) return;
        nFumo--;
        AmMundoFx.L_BRILHO_T.sprite(AmMundo.rx(x), AmMundo.ry(y), AmMundo.rz(z), (float) (tam * 0.5),
                0.03f, 0.02f, 0.03f, (float) Math.min(1, a));
    }

    // ====================================================================================
    // As mãos: atores do show desenhados um a um por EvAtoresRender.
    // ====================================================================================

    /** Pontos dos dedos (base, junta, ponta) no mundo, do último quadro do domínio. */
    static final List<double[][]> maosPts = new ArrayList<>();

    /** Ossos de cada dedo: junta A e junta B. */
    static final String[][] DEDOS = {
            {"mv_dedo0_a", "mv_dedo0_b"}, {"mv_dedo1_a", "mv_dedo1_b"}, {"mv_dedo2_a", "mv_dedo2_b"},
            {"mv_dedo3_a", "mv_dedo3_b"}, {"mv_polegar_a", "mv_polegar_b"},
    };

    /**
     * Single capture builder shared by every hand; see captura.
     */
    private static BufferBuilder capBB;
    /**
     * GPU buffer that each hand's captured mesh is uploaded into when corpo runs; closed and
     * nulled on shader reload.
     */
    static VertexBuffer vb;
    /**
     * Baked model that OSSOS was built from, compared by reference in dedos.
     */
    static BakedGeoModel modelo;

    /**
     * With vislumbre the finger actors are drawn and queima, solR and cinza are forced to zero;
     * otherwise the hand actors are drawn with burn and ash taken from the show curves.
     */
    static void maos(AmMotor.Estado e, double s, boolean vislumbre) {
        if (e == null) return;
        Minecraft mc = Minecraft.m_91087_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        String[] ids = vislumbre ? new String[]{"dedos_leste", "dedos_oeste"}
                                 : new String[]{"mao_leste", "mao_oeste"};
        double queima = vislumbre ? 0 : AmMaosCalc.clamp(AmMaos.cv("dominio.queima", 0), 0, 1);
        double solR = vislumbre ? 0 : solR(s);
        // frente stays -1 while queima is at most 0.005, and corpo reads that as no burn front.
        double frente = queima > 0.005 ? AmMaosCalc.frente(solR, queima) : -1;
        double cinza = vislumbre ? 0 : AmMaosCalc.cinza(s);
        // Com shaderpack a queima vai pela variante de textura, não pelo shader próprio.
        boolean shader = AmMaos.queimaShader() && !semShaderProprio();
        // Only the domain pass clears the finger points, so the earlier pass in the same frame
        // cannot wipe them.
        if (!vislumbre) maosPts.clear();

        // Cloned because w returns the shared W, which the w(a.pos) call below overwrites.
        double[] sol = w(AmMaos.D.sol).clone();
        for (String id : ids) {
            AmMotor.AtorS a = e.atores.get(id);
            // Actors that are almost invisible (vis at most 0.02) or scaled to nearly nothing are
            // skipped, and they add no finger points.
            if (a == null || a.vis <= 0.02 || a.esc <= 1e-4) continue;
            double[] b = w(a.pos).clone();
            // Ids listed in AmMaos.D.espelho get their local X axis flipped by matriz.
            double[] m = matriz(a.yaw, a.pitch, a.rolo, AmMaos.D.espelho.contains(id));
            String var = null;
            // Texture variant for when the shader path is off: ash wins over gold, so cinza 0.5
            // with queima 0.9 gives "cinza", and with cinza at most 0.3 and queima at most 0.45
            // the base texture is used.
            if (!shader) var = cinza > 0.3 ? "cinza" : queima > 0.45 ? "ouro" : null;
            String clip = a.clipe == null ? "mao.v4.aperta" : a.clipe;
            // The instance position is zero because the PoseStack translation below places the
            // actor; orientation is the row-major matrix from matriz and scale is uniform.
            EvAtores.Inst inst = new EvAtores.Inst("am_" + id, MODELO, var, clip, Math.max(0, a.tl),
                    new double[]{0, 0, 0}, m, new double[]{a.esc, a.esc, a.esc},
                    shader ? 0 : 1, "palco", "evento", false, null);

            PoseStack ps = new PoseStack();
            // The pose starts as the view matrix, with its 3x3 part as the normal matrix, and is
            // then translated camera-relative, so the hand's vertices land in view space; corpo
            // therefore draws the captured copy with an identity model-view.
            ps.m_85850_().m_252922_().set(vista);
            ps.m_85850_().m_252943_().set(new Matrix3f(vista));
            ps.m_85837_(b[0] - cx, b[1] - cy, b[2] - cz);

            // Depth writes stay on for the hand so it hides what is drawn after it; they are
            // switched off again after the loop.
            com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
            com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
            BufferBuilder cap = shader ? captura() : null;
            // Esfarelando: a camada opaca vai só para a captura.
            boolean esfarela = cap != null && cinza > 0.001;
            // On the capture path only the BASE_NOITE render type is copied into cap, and while
            // crumbling it goes only there; every other render type goes to the normal buffers.
            MultiBufferSource fonte = cap == null ? buffers
                    : new Captura(buffers, RenderType.m_110458_(BASE_NOITE), cap, esfarela);
            EvAtoresRender.desenharAvulso(ps, fonte, inst);
            // Called on the shared buffers after each hand, before corpo runs its passes and
            // before the next actor is drawn.
            buffers.m_109911_();
            desenhouMaos++;

            if (!vislumbre) {
                // Runs after the draw; dedos reads whatever rotations the cached model's bones
                // hold at this point.
                double[][][] pts = dedos(b, m, a.esc);
                if (pts != null) for (double[][] p : pts) maosPts.add(p);
            }
            // corpo ends cap itself, which frees the shared builder for the next hand.
            if (cap != null) corpo(cap, sol, frente, cinza, s, esfarela);
        }
        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
        com.mojang.blaze3d.systems.RenderSystem.depthFunc(515);
        com.mojang.blaze3d.systems.RenderSystem.depthMask(false);
        com.mojang.blaze3d.systems.RenderSystem.disableCull();
    }

    /**
     * Matriz 3x3 linha-maior (show → eixos do ator) a partir de yaw, pitch e rolo em graus;
     * {@code espelho} inverte o eixo X.
     */
    static double[] matriz(double yaw, double pitch, double rolo, boolean espelho) {
        // The result is B·L, where B has columns MX, Y, MZ (the actor frame in the world) and L
        // applies roll, then the negated pitch; pivo multiplies local offsets by m. With yaw,
        // pitch and roll 0 and fx=0, fz=1: sx=0, sz=-1, dir=(0,-1), MX=(1,0,0), MZ=(0,0,1), L is
        // the identity, so m is the identity.
        double yr = Math.toRadians(yaw);
        double sx = Math.sin(yr), sz = -Math.cos(yr); // frente do yaw, no plano do show
        double fx = AmMundo.fx(), fz = AmMundo.fz();
        double dirX = -fz * sx + fx * sz, dirZ = fx * sx + fz * sz; // frente do yaw no mundo
        double[] MX = {-dirZ, 0, dirX}, MZ = {-dirX, 0, -dirZ}, Y = {0, 1, 0}; // base do ator no mundo
        double p = Math.toRadians(-pitch), ro = Math.toRadians(rolo);
        double cp = Math.cos(p), sp = Math.sin(p), cr = Math.cos(ro), sr = Math.sin(ro);
        double[] L = {cr, -sr, 0, cp * sr, cp * cr, -sp, sp * sr, sp * cr, cp};
        double[] m = new double[9];
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                m[r * 3 + c] = MX[r] * L[c] + Y[r] * L[3 + c] + MZ[r] * L[6 + c];
            }
        }
        // Negating the first column flips the actor's local X, mirroring the model.
        if (espelho) { m[0] = -m[0]; m[3] = -m[3]; m[6] = -m[6]; }
        return m;
    }

    /**
     * Desenha a malha capturada das mãos com o shader {@link #CORPO}: passe opaco ao esfarelar,
     * passe multiplicativo de queima/cinza e, por fim, o brilho aditivo.
     */
    static void corpo(BufferBuilder cap, double[] sol, double frente, double cinza, double s, boolean esfarela) {
        // Ending the capture yields this hand's mesh; when the mesh is empty or CORPO is not
        // loaded it is just released.
        ShaderInstance sh = CORPO;
        BufferBuilder.RenderedBuffer rb = cap.m_231175_();
        if (sh == null || rb.m_231198_().f_85734_() == 0) { rb.m_231200_(); return; }
        // The VertexBuffer is created once and re-uploaded with each hand's mesh; it stays bound
        // through all passes and is unbound after the last one.
        if (vb == null) vb = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
        vb.m_85921_();
        vb.m_231221_(rb);
        // The vertices are in view space, so the shader also gets the inverse view matrix and the
        // camera position; tau rides in the fourth component of Queima, reduced mod 3600.
        Matrix4f inv = new Matrix4f(vista).invert();
        AmPalcoGl.u(sh, "InvVista", inv);
        AmPalcoGl.u(sh, "Cam", (float) cx, (float) cy, (float) cz);
        AmPalcoGl.u(sh, "Fonte", (float) sol[0], (float) sol[1], (float) sol[2]);
        AmPalcoGl.u(sh, "Queima", (float) frente, (float) cinza, 0f, (float) (tau % 3600.0));
        AmPalcoGl.u(sh, "Exposicao", 1.45f);
        // Identity model-view, because the captured vertices already went through vista.
        Matrix4f id = new Matrix4f();
        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
        com.mojang.blaze3d.systems.RenderSystem.depthFunc(515);
        com.mojang.blaze3d.systems.RenderSystem.depthMask(false);
        com.mojang.blaze3d.systems.RenderSystem.disableCull();

        // Crumbling: the base texture was routed only into the capture, so this opaque pass (Modo
        // 3) with depth writes takes the place of the normal draw, and the multiplicative pass
        // below is skipped.
        if (esfarela) {
            AmPalcoGl.u(sh, "Modo", 3f);
            com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(0, AmPalcoGl.texturaMod(BASE_NOITE));
            // A call on the game renderer made before the opaque pass; any failure is ignored so
            // the pass still runs.
            try { net.minecraft.client.Minecraft.m_91087_().f_91063_.m_109154_().m_109896_(); } catch (RuntimeException | LinkageError ignored) { }
            com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
            vb.m_253207_(id, proj, AmPalcoGl.opaco(sh));
            com.mojang.blaze3d.systems.RenderSystem.depthMask(false);
        }
        // Multiplicative darkening pass, run only when there is a burn front or visible ash.
        if (!esfarela && (frente > 0 || cinza > 0.01)) {
            AmPalcoGl.u(sh, "Modo", 0f);
            // Só cinza, sem frente de queima: empurra a frente para longe.
            if (cinza > 0.01 && frente <= 0) AmPalcoGl.u(sh, "Queima", 9999f, (float) cinza, 0f, (float) (tau % 3600.0));
            // The shader goes through ChampionsBlend.prime before the blend function is set.
            ShaderInstance x = ChampionsBlend.prime(() -> sh);
            com.mojang.blaze3d.systems.RenderSystem.enableBlend();
            com.mojang.blaze3d.systems.RenderSystem.blendFunc(774, 0); // multiplicativo (DST_COLOR, ZERO)
            vb.m_253207_(id, proj, x);
            // Restores the real burn front that the ash-only branch may have replaced, so the glow
            // pass below sees it.
            AmPalcoGl.u(sh, "Queima", (float) frente, (float) cinza, 0f, (float) (tau % 3600.0));
        }
        // Additive glow pass (Modo 1) with the gold glow mask, drawn in every case; blending then
        // returns to default.
        AmPalcoGl.u(sh, "Modo", 1f);
        com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(0, AmPalcoGl.texturaMod(GLOW_OURO));
        ShaderInstance x = AmPalcoGl.aditivo(sh);
        vb.m_253207_(id, proj, x);
        VertexBuffer.m_85931_();
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
    }

    /** Buffer de captura vazio em QUADS, refeito a cada mão. */
    static BufferBuilder captura() {
        // Allocated once with 1<<18 bytes. A build left open from earlier is ended and its result
        // released, then the builder restarts in QUADS with the format CORPO was registered for.
        if (capBB == null) capBB = new BufferBuilder(1 << 18);
        if (capBB.m_85732_()) capBB.m_231175_().m_231200_();
        capBB.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
        return capBB;
    }

    /**
     * Desvia o render-type {@code alvo} (comparado por identidade) também para o buffer de captura;
     * com {@code so}, só para ele. Os demais passam intocados.
     */
    static final class Captura implements MultiBufferSource {
        /**
         * so true sends alvo only to bb; so false sends it to both base and bb through a
         * multi-consumer.
         */
        final MultiBufferSource base;
        final RenderType alvo;
        final BufferBuilder bb;
        final boolean so;

        /**
         * Three-argument form copies without redirecting.
         */
        Captura(MultiBufferSource base, RenderType alvo, BufferBuilder bb) { this(base, alvo, bb, false); }
        Captura(MultiBufferSource base, RenderType alvo, BufferBuilder bb, boolean so) {
            this.base = base; this.alvo = alvo; this.bb = bb; this.so = so;
        }

        @Override
        public VertexConsumer m_6299_(RenderType rt) {
            // Render types are compared by reference, so only the exact instance passed as alvo is
            // captured.
            if (rt == alvo && so) return bb;
            VertexConsumer v = base.m_6299_(rt);
            return rt == alvo ? VertexMultiConsumer.m_86168_(v, bb) : v;
        }
    }

    // ====================================================================================
    // Ossos dos dedos pelo modelo assado do GeckoLib.
    // ====================================================================================

    static final Map<String, GeoBone> OSSOS = new HashMap<>();
    /**
     * Rebuilt on every dedos call and keyed by reference, since the bones it holds are the same
     * objects that OSSOS returns.
     */
    static final Map<GeoBone, Matrix4f> MATS = new IdentityHashMap<>();

    /** Para cada dedo: base, junta e ponta no mundo; null se o modelo ou algum osso faltar. */
    static double[][][] dedos(double[] raiz, double[] m, double esc) {
        // An error while reading the GeckoLib cache, a missing model or any missing bone makes the
        // result null, and maos then adds no points.
        BakedGeoModel md;
        try {
            md = GeckoLibCache.getBakedModels().get(GEO);
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
        if (md == null) return null;
        // OSSOS is rebuilt only when the cache returns a different model instance, so bone lookups
        // always point at the current model's objects.
        if (md != modelo) {
            modelo = md;
            OSSOS.clear();
            for (GeoBone b : md.topLevelBones()) juntar(b);
        }
        // Matrices are recomputed on each call from the identity at the top-level bones, so they
        // follow the bones' current rotations.
        MATS.clear();
        for (GeoBone b : md.topLevelBones()) calcular(b, new Matrix4f());
        double[][][] o = new double[DEDOS.length][][];
        for (int i = 0; i < DEDOS.length; i++) {
            GeoBone a = OSSOS.get(DEDOS[i][0]), b = OSSOS.get(DEDOS[i][1]);
            if (a == null || b == null) return null;
            // Tip offset in pixels along the bone's -Y. Each entry is {base at joint A's pivot,
            // joint at B's pivot, tip 62 pixels past B, or 44 for the thumb at index 4}.
            float comp = i == 4 ? 44f : 62f; // o polegar é mais curto
            o[i] = new double[][]{pivo(a, 0, 0, 0, raiz, m, esc), pivo(b, 0, 0, 0, raiz, m, esc),
                    pivo(b, 0, -comp, 0, raiz, m, esc)};
        }
        return o;
    }

    /**
     * Indexes bones depth first by name; a later bone with the same name replaces an earlier one.
     */
    static void juntar(GeoBone b) {
        OSSOS.put(b.getName(), b);
        for (GeoBone c : b.getChildBones()) juntar(c);
    }

    /** Matriz acumulada de cada osso (posição, pivô, rotação ZYX, escala). */
    static void calcular(GeoBone b, Matrix4f pai) {
        // Pixel values are divided by 16 into model units, and X position is negated while Y and Z
        // are not. Then the pivot pattern follows: move to the pivot, rotate Z, Y, then X, scale,
        // move back, so rotation and scale happen about the pivot. Zero rotations are skipped, and
        // each child starts from its parent's matrix.
        Matrix4f m = new Matrix4f(pai);
        float px = b.getPivotX() / 16f, py = b.getPivotY() / 16f, pz = b.getPivotZ() / 16f;
        m.translate(-b.getPosX() / 16f, b.getPosY() / 16f, b.getPosZ() / 16f).translate(px, py, pz);
        if (b.getRotZ() != 0) m.rotateZ(b.getRotZ());
        if (b.getRotY() != 0) m.rotateY(b.getRotY());
        if (b.getRotX() != 0) m.rotateX(b.getRotX());
        m.scale(b.getScaleX(), b.getScaleY(), b.getScaleZ()).translate(-px, -py, -pz);
        MATS.put(b, m);
        for (GeoBone c : b.getChildBones()) calcular(c, m);
    }

    /** Pivô do osso (mais um deslocamento em pixels) levado ao mundo pela raiz, matriz e escala do ator. */
    static double[] pivo(GeoBone b, float ox, float oy, float oz, double[] raiz, double[] m, double esc) {
        // Converts pixels to units (/16), applies the bone matrix, goes back to pixels (×16) and
        // scales by esc, then applies the actor matrix m and adds the root. With an identity bone
        // matrix and m, pivot (0,16,0) px and esc 0.5 give raiz + (0,8,0). A bone missing from
        // MATS is used untransformed.
        Matrix4f M = MATS.get(b);
        Vector3f v = new Vector3f(b.getPivotX() / 16f + ox / 16f, b.getPivotY() / 16f + oy / 16f,
                b.getPivotZ() / 16f + oz / 16f);
        if (M != null) M.transformPosition(v);
        double x = v.x * 16f * esc, y = v.y * 16f * esc, z = v.z * 16f * esc;
        return new double[]{raiz[0] + m[0] * x + m[1] * y + m[2] * z, raiz[1] + m[3] * x + m[4] * y + m[5] * z,
                raiz[2] + m[6] * x + m[7] * y + m[8] * z};
    }

    // ====================================================================================
    // O domínio: mãos, domo, esfera, efeitos e fitas.
    // ====================================================================================

    static double solR(double s) {
        // Sphere radius from the dominio.esfera curve, AmMaos.pLive() and the pulse at s; maos and
        // dominio both call it, so the burn front and the drawn sphere agree.
        double eK = AmMaos.cv("dominio.esfera", 0);
        return AmMaosCalc.solR(eK, AmMaos.pLive(), AmMaosCalc.pulso(s, s));
    }

    static void dominio() {
        // All inputs are show curves read at AmMaos.s and clamped to 0..1.
        double s = AmMaos.s;
        AmMaosCalc.Dados D1 = AmMaos.D;
        double fecha = AmMaosCalc.clamp(AmMaos.cv("dominio.fecha", 0), 0, 1);
        double abre = AmMaosCalc.clamp(AmMaos.cv("dominio.abre", 0), 0, 1);
        double queima = AmMaosCalc.clamp(AmMaos.cv("dominio.queima", 0), 0, 1);
        double pulso = AmMaosCalc.pulso(s, s);
        double solR = solR(s);
        // Past D.dur the radius shrinks by 1 - ss((s - D.dur)/0.5); at D.dur+0.25, for example,
        // the argument is 0.5.
        if (s > D1.dur) solR *= 1 - AmMaosCalc.ss((s - D1.dur) / 0.5);
        double[] centro = w(D1.centro).clone();
        double[] sol = w(D1.sol).clone();
        // True when the camera is inside the dome with a margin of 1; the dome is only drawn from
        // inside.
        boolean dentro = dist(cx, cy, cz, centro) < D1.raio - 1;
        // auditDesligar: bit 1 mãos, 2 domo, 4 esfera, 8 fitas, 16 efeitos
        if ((AmMaos.auditDesligar & 1) == 0 && s < D1.dur + 0.3) maos(AmMaos.E, s, false);
        // The dome needs closing started, opening not finished, the camera inside, s before D.dur
        // and no shader pack.
        if ((AmMaos.auditDesligar & 2) == 0 && fecha > 0.001 && abre < 0.999 && dentro && s < D1.dur
                && !semShaderProprio()) {
            domo(centro, fecha, abre, queima, pulso, solR);
        }
        if ((AmMaos.auditDesligar & 4) == 0 && solR > 0.06 && s < D1.dur + 0.5) esfera(sol, solR, pulso);
        // Order matters for the budgets and the hand-offs: fxQueima reads the maosPts that maos
        // just filled, and fxOlho and fxVento must run before fitas so it can draw linhaOlho and
        // soproArco.
        if ((AmMaos.auditDesligar & 0x10) == 0) {
            fxEsfera(sol, solR, pulso, s);
            fxOlho(s);
            fxVento(s);
            fxQueima(sol, solR, queima, s);
            fxEstouro(sol, s);
            fxPetalas(centro, abre, s);
        }
        if ((AmMaos.auditDesligar & 8) == 0) fitas(sol, solR, s);
    }

    static double dist(double x, double y, double z, double[] p) {
        double dx = x - p[0], dy = y - p[1], dz = z - p[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Shaderpack do Iris ativo: os shaders próprios ficam de fora. */
    static boolean semShaderProprio() {
        // Any error while asking Iris, including a missing class, counts as no shader pack.
        try {
            return IrisCompat.isShaderPackInUse();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    static void domo(double[] centro, double fecha, double abre, double queima, double pulso, double solR) {
        // Returns quietly while the shader is not loaded. The mesh is a sphere of radius D.raio at
        // the origin, 96×64 segments or 64×40 when reduzido, uploaded once.
        ShaderInstance sh = DOMO;
        if (sh == null) return;
        if (mDomo == null) {
            mDomo = new AmPalcoGl.MalhaB().esfera(0, 0, 0, AmMaos.D.raio, reduzido ? 64 : 96, reduzido ? 40 : 64)
                    .enviar("maos_domo");
        }
        AmMaosCalc.Dados D1 = AmMaos.D;
        AmPalcoGl.u(sh, "Domo", (float) fecha, (float) abre, (float) queima,
                (float) AmMaosCalc.clamp(AmMaos.cv("dominio.linhas", 0), 0, 1));
        // solR/10 is clamped to 0.04..1.4 for Domo2; Sol is sent relative to the dome centre, in
        // show coordinates.
        AmPalcoGl.u(sh, "Domo2", (float) (tau % 3600.0), (float) pulso,
                (float) AmMaosCalc.clamp(solR / 10.0, 0.04, 1.4), (float) solR);
        AmPalcoGl.u(sh, "Sol", (float) (D1.sol[0] - D1.centro[0]), (float) (D1.sol[1] - D1.centro[1]),
                (float) (D1.sol[2] - D1.centro[2]));
        AmPalcoGl.u(sh, "Exposicao", 1.45f);
        RenderSystem.setShaderTexture(0, AmPalcoGl.texturaMod(TEX_COR));
        RenderSystem.setShaderTexture(1, AmPalcoGl.texturaMod(TEX_EMI));
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(515);
        RenderSystem.depthMask(true);
        RenderSystem.disableCull();
        AmPalcoGl.desenhar(mDomo, AmPalcoGl.opaco(sh), mvEm(centro, 1), proj);
        // Texture unit 1 is cleared after the draw.
        RenderSystem.setShaderTexture(1, 0);
        RenderSystem.depthMask(false);
        desenhouDomo++;
    }

    /** A esfera de energia; sem o shader próprio, só um brilho no lugar. */
    static void esfera(double[] sol, double solR, double pulso) {
        // Without the shader, or with a shader pack active, only a glow of diameter 2.4·solR is
        // drawn. Otherwise a unit sphere (48×32 segments, 28×18 when reduzido) is scaled to solR
        // by mvEm and drawn opaque with depth writes.
        ShaderInstance sh = ESFERA;
        if (sh == null || semShaderProprio()) {
            brilho(sol[0], sol[1], sol[2], solR * 2.4, 2.5, 1.45, 0.36, 0.9);
            return;
        }
        if (mEsfera == null) {
            mEsfera = new AmPalcoGl.MalhaB().esfera(0, 0, 0, 1, reduzido ? 28 : 48, reduzido ? 18 : 32)
                    .enviar("maos_esfera");
        }
        // The sphere runs on a slower clock, tau·0.6, with a fixed 0.82 and the pulse.
        AmPalcoGl.u(sh, "Esfera", (float) (tau * 0.6 % 3600.0), 0.82f, (float) pulso, 0f);
        AmPalcoGl.u(sh, "Exposicao", 1.45f);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        AmPalcoGl.desenhar(mEsfera, AmPalcoGl.opaco(sh), mvEm(sol, solR), proj);
        RenderSystem.depthMask(false);
    }

    /**
     * Builder for all of a frame's ribbons, reused like capBB.
     */
    private static BufferBuilder fitaBB;

    /**
     * Scratch array filled by AmMundoRei.osso.
     */
    static final double[] OS = new double[3];
    /** Linha do olho até o jogador: {ox,oy,oz, hx,hy+1.4,hz, acha}. */
    static double[] linhaOlho;
    /** Arco do sopro: {frenteZ, idade, força}. */
    static double[] soproArco;
    /**
     * Segments for player ribbons (22) and ground lines (14); fita emits at most that many quads
     * per call.
     */
    static final int SEGS = 22, SEGS_L = 14;

    static void fxOlho(double s) {
        // Nothing happens while AmMaos.olho() is 0.02 or less. The first pupil bone found is used,
        // right tried before left; OS is cloned because it is reused.
        double k = AmMaos.olho();
        if (k <= 0.02) return;
        double[] o = null;
        for (String n : new String[]{"pupila_d", "pupila_e"}) {
            if (AmMundoRei.osso(n, OS) && o == null) o = OS.clone();
        }
        if (o == null) return;
        double ox = o[0], oy = o[1], oz = o[2];
        brilho(ox, oy, oz, 11, 1.3 * k, 0.55 * k, 0.14 * k, 0.8);
        double acha = AmMaosCalc.acha(s);
        Minecraft mc = Minecraft.m_91087_();
        // When acha is active and a local player exists, the line from the pupil to 1.4 above the
        // player is stored for fitas, and a ring of 20 glows of radius 2.8 circles the player's
        // feet, turning with tau·1.5.
        if (acha > 0.01 && mc.f_91074_ != null) {
            net.minecraft.world.phys.Vec3 h = mc.f_91074_.m_20318_(mc.m_91296_());
            linhaOlho = new double[]{ox, oy, oz, h.f_82479_, h.f_82480_ + 1.4, h.f_82481_, acha};
            int nA = 20;
            for (int j = 0; j < nA; j++) {
                double a = (double) j / nA * Math.PI * 2 - tau * 1.5;
                brilho(h.f_82479_ + Math.cos(a) * 2.8, h.f_82480_ + 0.16, h.f_82481_ + Math.sin(a) * 2.8,
                        0.55, 1.2 * acha, 0.42 * acha, 1.4 * acha, 1.0);
            }
        }
    }

    /** Efeitos dos eventos "maos_inspira" (fios puxados ao portal) e "maos_sopro" (frente de vento). */
    static void fxVento(double s) {
        // Every live event of either type adds effects; if several maos_sopro events are live, the
        // last one sets soproArco.
        AmMotor.Estado E = AmMaos.E;
        if (E == null) return;
        for (AmMotor.EventoS ev : E.eventos) {
            String tipo = ev.e().tipo;
            double idade = ev.idade();
            if ("maos_inspira".equals(tipo)) {
                int n = reduzido ? 30 : 70;
                // q ramps from 0 to 1 over the event's duration, floored at 1e-3 against division
                // by zero.
                double q = AmMaosCalc.clamp(idade / Math.max(ev.e().dur, 1e-3), 0, 1);
                double[] portal = ponto("portal", 0, -18, 0);
                for (int j = 0; j < n; j++) {
                    // A fixed seed per thread gives each thread the same start point and speed
                    // every frame, so only idade moves it.
                    AmMotor.Mulberry R = new AmMotor.Mulberry(1441 + j * 3L);
                    // u loops from 0 to 1 at a speed set per thread; the squared ease uu starts
                    // each thread slowly and speeds it toward the portal, and sin(πu) fades it in
                    // and out.
                    double u = (idade * (0.9 + R.proximo()) + R.proximo()) % 1;
                    // Start points in show space: x within ±32, z between 6 and 50, height 0 to
                    // 3.5.
                    double x = (R.proximo() - 0.5) * 64, z0 = 6 + R.proximo() * 44, y0 = R.proximo() * 3.5;
                    double[] P0 = w(x, y0, z0).clone();
                    double uu = u * u;
                    double px = P0[0] + (portal[0] - P0[0]) * uu, py = P0[1] + (portal[1] - P0[1]) * uu,
                            pz = P0[2] + (portal[2] - P0[2]) * uu;
                    double a = q * Math.sin(Math.PI * u) * 0.7;
                    risco(px, py, pz, 0.2, 0.75 * a, 0.5 * a, 1.5 * a, 1.0, 6, portal[0] - px, portal[1] - py,
                            portal[2] - pz);
                }
                // Eight ground streaks in lanes from x = -28 to 28, each sliding from z 54 to 8 as
                // u runs 0..1 and aligned with the show's Z axis.
                for (int j = 0; j < 8; j++) {
                    double x = -28 + j * 8, u = (idade * 1.6 + j * 0.13) % 1, z = 54 - u * 46, a = q * Math.sin(Math.PI * u) * 0.8;
                    double[] P0 = w(x, 0.22, z).clone(), f = w(x, 0.22, z + 1).clone();
                    risco(P0[0], P0[1], P0[2], 0.5, 1.0 * a, 0.5 * a, 1.9 * a, 1.0, 16, f[0] - P0[0], 0, f[2] - P0[2]);
                }
            }
            if ("maos_sopro".equals(tipo)) {
                double[] de = AmCliente.ancora("portal");
                // The front starts at the portal anchor's Z (70 without it) plus the event's "de"
                // offset and moves at a constant speed that reaches Z = 32 at time chega; deZ 70
                // with chega - t = 2 gives v = 19 and the front at 51 after one second. The time
                // divisor is floored at 0.05.
                double deZ = (de == null ? 70 : de[2]) + desloc(ev.e(), "de")[2];
                double chega = ev.e().num("chega", AmMaosCalc.c(5));
                double v = Math.abs((deZ - 32) / Math.max(0.05, chega - ev.e().t));
                double frenteZ = deZ - v * idade;
                int n = reduzido ? 40 : 110;
                // q rises over the first 0.12 and falls over the last 0.45 of the event's
                // duration, taken as 1.7 when dur is not positive.
                double q = AmMaosCalc.clamp(idade / 0.12, 0, 1)
                        * (1 - AmMaosCalc.ss((idade - (ev.e().dur > 0 ? ev.e().dur : 1.7) + 0.45) / 0.45));
                for (int j = 0; j < n; j++) {
                    AmMotor.Mulberry R = new AmMotor.Mulberry(1295 + j * 5L);
                    double x = (R.proximo() - 0.5) * 72, lag = R.proximo() * 7;
                    // The front bows back toward the edges: zz loses 3.2·(x/36)², which is 3.2 at
                    // x = ±36; lag spreads particles up to 7 behind the front and dims them in
                    // proportion.
                    double zz = frenteZ + lag - 3.2 * Math.abs(x / 36) * Math.abs(x / 36);
                    // Squaring the random value keeps most particles low, with h between 0.1 and
                    // 2.7.
                    double h = Math.pow(R.proximo(), 2) * 2.6 + 0.1;
                    double[] P = w(x, h, zz).clone(), f = w(x, h + 0.03, zz - 1).clone();
                    double a = q * (1 - lag / 7) * 0.9;
                    double tam = 1.6 + R.proximo() * 2.8;
                    brilho(P[0], P[1], P[2], tam, 0.72 * a, 0.62 * a, 1.35 * a, 0.62);
                    if (j % 2 == 0) risco(P[0], P[1], P[2], 0.26, 1.3 * a, 1.15 * a, 2.3 * a, 1.0, 14, f[0] - P[0], f[1] - P[1], f[2] - P[2]);
                }
                for (int j = 0; j < (reduzido ? 10 : 26); j++) {
                    // Ground glows every 4 units from x = -50, on the same bowed front line that
                    // fitas uses for the arc.
                    double x = -50 + j * 4, zz = frenteZ - 3.2 * Math.pow(Math.abs(x) / 36, 2);
                    double[] P = w(x, 0.6, zz);
                    brilho(P[0], P[1], P[2], 5.2, 0.9 * q, 0.74 * q, 1.5 * q, 0.75);
                }
                soproArco = new double[]{frenteZ, idade, q};
            }
        }
    }

    /** Lê um campo-vetor do evento como double[3]; sem o campo, zero. */
    static double[] desloc(AmShow.Evento e, String campo) {
        double[] t = new double[3];
        try { e.pos(campo, t); } catch (RuntimeException ignored) { }
        return t;
    }

    /** Halo e raios em volta da esfera. */
    static void fxEsfera(double[] S, double solR, double pulso, double s) {
        // Same visibility window as esfera. Halo sizes are capped for large spheres: solR 2 gives
        // min(15, 26.4) = 15, solR 6 gives min(45, 35.2) = 35.2, and both halos dim once solR
        // passes 6.
        if (solR <= 0.06 || s > AmMaos.D.dur + 0.5) return;
        brilho(S[0], S[1], S[2], Math.min(solR * 7.5, 22 + solR * 2.2), 1.0, 0.56, 0.20, (0.55 + 0.3 * pulso) * (solR > 6 ? 0.6 : 1));
        brilho(S[0], S[1], S[2], Math.min(solR * 3.6, 12 + solR * 1.8), 1.6, 0.9, 0.3, solR > 6 ? 0.5 : 0.8);
        int nr = reduzido ? 8 : 16;
        double fx = AmMundo.fx(), fz = AmMundo.fz(); // show(X,Z)→mundo(X,Z) pela base
        for (int j = 0; j < nr; j++) {
            // Rays alternate spin direction by parity, and their length varies between 1.15 and
            // 2.05 times solR.
            double a = (double) j / nr * Math.PI * 2 + tau * 0.12 * (j % 2 == 1 ? 1 : -1);
            double L = solR * (1.6 + 0.45 * Math.sin(j * 2.3 + tau));
            double dsx = Math.cos(a), dsz = -Math.sin(a);
            double wx = -fz * dsx + fx * dsz, wz = fx * dsx + fz * dsz, wy = 0;
            // Centred at solR + L/2 along the ray with estica L/(solR·0.32); risco's half-length
            // is tam·estica/2 = L/2, so each ray runs from the sphere surface out to solR + L.
            risco(S[0] + wx * (solR + L * 0.5), S[1] + wy * (solR + L * 0.5), S[2] + wz * (solR + L * 0.5),
                    solR * 0.32, 2.2, 1.25, 0.36, 0.85, L / (solR * 0.32), wx, wy, wz);
        }
    }

    /** Chamas, fumaça e brasas ao longo dos dedos alcançados pela frente de queima. */
    static void fxQueima(double[] sol, double solR, double queima, double s) {
        // Needs finger points from this frame's maos call and queima above 0.02.
        if (maosPts.isEmpty() || queima <= 0.02) return;
        double frente = AmMaosCalc.frente(solR, queima);
        double abre = AmMaosCalc.clamp(AmMaos.cv("dominio.abre", 0), 0, 1);
        int nb = 0;
        // Ember cap: the smaller of D.brasas and 200 (70 when reduzido), shared across all fingers
        // through nb.
        int tetoB = Math.min(AmMaos.D.brasas, reduzido ? 70 : 200);
        for (int f = 0; f < maosPts.size(); f++) {
            double[][] Pt = maosPts.get(f);
            for (int q = 0; q < 3; q++) {
                // Three samples per finger at u ≈ 0.117, 0.45 and 0.783 along the base-joint-tip
                // line; the first half maps to base→joint and the second to joint→tip.
                double u = (q + 0.35) / 3.0;
                double[] P = u < 0.5 ? mistura(Pt[0], Pt[1], u * 2) : mistura(Pt[1], Pt[2], (u - 0.5) * 2);
                double dS = dist(P[0], P[1], P[2], sol);
                // ligou goes from 0 at the burn front radius to 1 at 6 units inside it; frente 20
                // with distance 17 gives 0.5. Samples outside the front are skipped.
                double ligou = AmMaosCalc.clamp((frente - dS) / 6.0, 0, 1);
                if (ligou <= 0) continue;
                // Once the dome is fully open (abre above 0.99), flames fade out over 1.5 after
                // c(8).
                double kq = ligou * (1 - AmMaosCalc.clamp(abre > 0.99 ? (s - AmMaosCalc.c(8)) / 1.5 : 0, 0, 1));
                AmMotor.Mulberry R = new AmMotor.Mulberry(3866L + f * 7L + q);
                double r0 = R.proximo();
                // From just before c(7): flames, plus one glow per finger on the middle sample.
                // Before that, only smoke and a small glow, on even fingers and not when reduzido.
                if (s > AmMaosCalc.c(7) - 0.05) {
                    chama(P[0] + Math.sin(tau * 1.7 + f) * 0.8, P[1] + 2.6, P[2] + Math.cos(tau * 1.3 + q) * 0.8,
                            (6 + 3 * r0) * (0.8 + 0.2 * Math.sin(tau * 7 + f)), 1.25 * kq, 0.56 * kq, 0.11 * kq, 0.6,
                            Math.sin(tau * 2 + q) * 0.2);
                    if (q == 1) brilho(P[0], P[1], P[2], 9, 0.5 * kq, 0.22 * kq, 0.04 * kq, 0.3);
                } else if (!reduzido && f % 2 == 0) {
                    double tf = (tau * 0.5 + r0) % 1;
                    fumo(P[0] + (R.proximo() - 0.5) * 3, P[1] - 2 - tf * 9, P[2] + (R.proximo() - 0.5) * 3,
                            3.5 + tf * 4, 0.42 * ligou * Math.sin(Math.PI * tf));
                    brilho(P[0], P[1], P[2], 4.5, 0.7 * ligou, 0.24 * ligou, 0.05 * ligou, 0.7);
                }
                // Embers: 5 per sample after c(7) and 1 before; each loops through a 3-unit cycle,
                // rising 5.2 per unit and fading linearly, and streaks straight up.
                int qb = s > AmMaosCalc.c(7) ? 5 : 1;
                for (int j = 0; j < qb && nb < tetoB; j++, nb++) {
                    AmMotor.Mulberry R2 = new AmMotor.Mulberry(2906L + f * 31L + q * 7L + j);
                    double v = 0.5 + R2.proximo() * 0.8;
                    double tt = (tau * v + R2.proximo() * 5) % 3;
                    double a = (1 - tt / 3) * ligou;
                    risco(P[0] + (R2.proximo() - 0.5) * 7 + Math.sin(tt * 3 + j) * 0.9, P[1] + tt * 5.2,
                            P[2] + (R2.proximo() - 0.5) * 7, 0.26, 2.8 * a, 1.5 * a, 0.42 * a, 1.0, 3, 0, 1, 0);
                }
            }
        }
    }

    static double[] mistura(double[] a, double[] b, double k) {
        return new double[]{a[0] + (b[0] - a[0]) * k, a[1] + (b[1] - a[1]) * k, a[2] + (b[2] - a[2]) * k};
    }

    /** Clarões e estilhaços do evento "maos_estouro". */
    static void fxEstouro(double[] S, double s) {
        // k = exp(-2.8·idade) decays the flashes, to about 0.25 after 0.5. Two side flashes at
        // show x = ±40 and one at the sphere grow in size with idade.
        AmMotor.Estado E = AmMaos.E;
        if (E == null) return;
        for (AmMotor.EventoS ev : E.eventos) {
            if (!"maos_estouro".equals(ev.e().tipo)) continue;
            double idade = ev.idade();
            double k = Math.exp(-idade * 2.8);
            for (double lx : new double[]{40, -40}) {
                double[] P = w(lx, 32, lx > 0 ? 42 : 34);
                brilho(P[0], P[1], P[2], 18 + idade * 60, 1.5 * k, 0.76 * k, 0.16 * k, 0.4);
            }
            brilho(S[0], S[1], S[2], 34 + idade * 50, 1.2 * k, 0.62 * k, 0.12 * k, 0.32);
            int nb = reduzido ? 16 : 40;
            double fx = AmMundo.fx(), fz = AmMundo.fz();
            for (int j = 0; j < nb; j++) {
                AmMotor.Mulberry R = new AmMotor.Mulberry(3671 + j);
                // Random direction with Y biased upward (-0.3..0.7), then normalised; speed is
                // 14..44 and lifetime 0.7..1.4, after which the shard is skipped.
                double dxp = R.proximo() - 0.5, dy = R.proximo() - 0.3, dzp = R.proximo() - 0.5;
                double l = Math.sqrt(dxp * dxp + dy * dy + dzp * dzp);
                dxp /= l; dy /= l; dzp /= l;
                double vv = 14 + R.proximo() * 30;
                double a = Math.max(0, 1 - idade / (0.7 + R.proximo() * 0.7));
                if (a <= 0) continue;
                double sx = dxp, sz = -dzp;
                double wx = -fz * sx + fx * sz, wz = fx * sx + fz * sz;
                // Positions follow v·t with 5·t² of fall, and the streak tilts down by 0.4·idade.
                // Show Z is negated (sz = -dzp) before the show-to-world base.
                risco(S[0] + wx * vv * idade, S[1] + dy * vv * idade - 5 * idade * idade, S[2] + wz * vv * idade,
                        0.3, 3 * a, 1.7 * a, 0.5 * a, 1.0, 6, wx, dy - 0.4 * idade, wz);
            }
        }
    }

    /** Pétalas girando ao abrir o domo. */
    static void fxPetalas(double[] centro, double abre, double s) {
        // Runs only while the dome opens and until D.dur+0.6. AmMaosCalc.petala supplies an offset
        // (0..2), size (3), rotation angles (4..6), colour mix (7) and glow strength (8); a null
        // result or a size of at most 0.01 skips the petal.
        if (abre <= 0.001 || s > AmMaos.D.dur + 0.6 || L_PETALA == null) return;
        int tot = reduzido ? 26 : 72;
        double fx = AmMundo.fx(), fz = AmMundo.fz();
        for (int j = 0; j < tot; j++) {
            double[] p = AmMaosCalc.petala(j, s, AmMaos.D.raio);
            if (p == null || p[3] <= 0.01) continue;
            // The offset goes through the same show-to-world base as showParaMundo.
            double wx = centro[0] - fz * p[0] + fx * p[2];
            double wy = centro[1] + p[1];
            double wz = centro[2] + fx * p[0] + fz * p[2];
            // The petal's edge axes are unit X and Y rotated by the petal angles, Z negated, then
            // mapped to world; h is the half size on both.
            double[] ux = rot(p[4], p[5], p[6], 1, 0, 0);
            double[] uy = rot(p[4], p[5], p[6], 0, 1, 0);
            double ax = -fz * ux[0] + fx * -ux[2], ay = ux[1], az = fx * ux[0] + fz * -ux[2];
            double bx = -fz * uy[0] + fx * -uy[2], by = uy[1], bz = fx * uy[0] + fz * -uy[2];
            double q = p[7];
            double h = p[3] * 0.5;
            // Colour brightens with q and is divided by 1.6; q = 0 gives about (0.47, 0.39, 0.38).
            float r = (float) Math.min(1, (0.75 + 1.3 * q) / 1.6);
            float g = (float) Math.min(1, (0.62 + 0.7 * q) / 1.6);
            float b = (float) Math.min(1, (0.6 + 0.2 * q) / 1.6);
            L_PETALA.quad(AmMundo.rx(wx), AmMundo.ry(wy), AmMundo.rz(wz), (float) ax, (float) ay, (float) az,
                    (float) bx, (float) by, (float) bz, (float) h, (float) h, 0f, 0f, 1f, 1f, r, g, b, 1f);
            petalas++;
            if (j % 2 == 0) brilho(wx, wy, wz, p[3] * 1.4, 1.1 * p[8], 0.5 * p[8], 0.1 * p[8], 0.5);
        }
    }

    /** Gira o vetor (x,y,z) em Z, depois Y, depois X. */
    static double[] rot(double rx, double ry, double rz, double x, double y, double z) {
        double c = Math.cos(rz), s = Math.sin(rz);
        double x1 = c * x - s * y, y1 = s * x + c * y, z1 = z;
        c = Math.cos(ry); s = Math.sin(ry);
        double x2 = c * x1 + s * z1, z2 = -s * x1 + c * z1, y2 = y1;
        c = Math.cos(rx); s = Math.sin(rx);
        return new double[]{x2, c * y2 - s * z2, s * y2 + c * z2};
    }

    /** Paleta de auras em linear; a primeira serve de padrão quando o jogador não tem aura. */
    static final double[][] AURAS = new double[8][];
    static {
        // Each packed 24-bit value is split by shifts into three bytes, scaled to 0..1 and
        // converted with AmPalcoRuido.lin; entry 0 is the fallback colour in donos.
        int[] h = {0xFFD24A, 0x5FC8FF, 0xB45CFF, 0xFF5A4A, 0x7DFF8A, 0xFFFFFF, 0xFF9A3A, 0xFF6AD0};
        for (int i = 0; i < 8; i++) {
            AURAS[i] = new double[]{AmPalcoRuido.lin(((h[i] >> 16) & 0xFF) / 255.0),
                    AmPalcoRuido.lin(((h[i] >> 8) & 0xFF) / 255.0), AmPalcoRuido.lin((h[i] & 0xFF) / 255.0)};
        }
    }

    /** Texturas pré-carregadas, uma por tick. */
    static final ResourceLocation[] AQUECE = {TEX_COR, TEX_EMI, TEX_PETALA, BASE_NOITE, GLOW_NOITE,
            rl("textures/evento/mao_noite_ouro.png"), rl("textures/evento/mao_noite_ouro_glowmask.png"),
            rl("textures/evento/mao_noite_cinza.png"), rl("textures/evento/mao_noite_cinza_glowmask.png")};
    /**
     * Index of the next AQUECE entry; once it reaches the list's length of 9 the warm-up stops,
     * and nothing in this class resets it.
     */
    static int aquecidas;

    // ====================================================================================
    // Fitas: dos jogadores na arena até a esfera.
    // ====================================================================================

    /** Um jogador dono de fita; {@code voce} marca o jogador local. */
    record Fio(double[] pos, double ang, double dc, double fase, double rb, double ativo, double[] aura,
               boolean voce, int i) {
    }

    /** Campo ao longo da fita: {@code v(u, distânciaDaCâmera)}. */
    interface PorU { double v(double u, double d); }

    /** Jogadores dentro do raio da aurora, o local primeiro e os demais por distância, até {@code teto}. */
    static List<Fio> donos(int teto) {
        // Returns an empty list when there is no level.
        List<Fio> L = new ArrayList<>();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return L;
        double[] arena = AmCliente.ancora("arena");
        if (arena == null) arena = new double[]{0, 0, 32};
        // Search radius is the aurora radius plus 6, measured on the show's XZ plane from the
        // arena anchor, which defaults to (0, 0, 32).
        double R = AmCliente.raioAurora() + 6;
        // Fora do modo "jogo" todos entram; no jogo, só os que carregam.
        boolean todos = !"jogo".equals(AmCliente.modo());
        float pt = mc.m_91296_();
        record Cand(AbstractClientPlayer p, double d2) {}
        List<Cand> cs = new ArrayList<>();
        for (AbstractClientPlayer p : mc.f_91073_.m_6907_()) {
            if (p.m_5833_()) continue;
            if (p != mc.f_91074_ && AmMultidao.ocultoPeloJogador(p)) continue;
            if (!todos && p != mc.f_91074_ && !AmMundoFx.CARREGA.contains(p.m_19879_())) continue;
            Vec3 wp = p.m_20318_(pt);
            double[] sh = AmCliente.show(wp.f_82479_, wp.f_82480_, wp.f_82481_);
            if (Math.hypot(sh[0] - arena[0], sh[2] - arena[2]) > R) continue;
            // The local player gets -1 so the sort puts it first; the others sort by squared
            // distance to the camera.
            cs.add(new Cand(p, p == mc.f_91074_ ? -1 : wp.m_82531_(cx, cy, cz)));
        }
        cs.sort((a, b) -> Double.compare(a.d2(), b.d2()));
        // Each kept player's values are hashed from the entity id, so its ribbon keeps the same
        // phase, rise (rb 0.5..1) and strength (ativo 0.55..1, 1 for the local player) from frame
        // to frame.
        for (Cand c : cs) {
            if (L.size() >= teto) break;
            AbstractClientPlayer p = c.p();
            Vec3 wp = p.m_20318_(pt);
            double[] sh = AmCliente.show(wp.f_82479_, wp.f_82480_, wp.f_82481_);
            float[] au = AmMundoFx.aura(p);
            // i is the player's position in the returned list and seeds the ground lines.
            int i = L.size();
            double ang = Math.atan2(sh[2] - arena[2], sh[0] - arena[0]);
            double dc = Math.hypot(sh[0] - arena[0], sh[2] - arena[2]);
            L.add(new Fio(new double[]{wp.f_82479_, wp.f_82480_, wp.f_82481_}, ang, dc,
                    AmMaosCalc.hash(p.m_19879_(), 14, 0) * 10.0, 0.5 + 0.5 * AmMaosCalc.hash(p.m_19879_(), 15, 0),
                    p == mc.f_91074_ ? 1.0 : 0.55 + 0.45 * AmMaosCalc.hash(p.m_19879_(), 77, 0),
                    au == null ? AURAS[0]
                            : new double[]{AmPalcoRuido.lin(au[0]), AmPalcoRuido.lin(au[1]), AmPalcoRuido.lin(au[2])},
                    p == mc.f_91074_, i));
        }
        return L;
    }

    /**
     * Fitas dos jogadores até a esfera, linhas no chão até o centro, o feixe esfera→portal,
     * a linha do olho e o arco do sopro — tudo num lote aditivo em espaço de vista.
     */
    static void fitas(double[] sol, double solR, double s) {
        // Does nothing without FITA, or when no ribbon, beam, ground line or pending hand-off
        // would show.
        ShaderInstance sh = FITA;
        if (sh == null) return;
        double fitasK = AmMaosCalc.clamp(AmMaos.cv("dominio.fitas", 0), 0, 1);
        double fx = AmMaosCalc.clamp(AmMaos.cv("dominio.feixe", 0), 0, 1);
        double lin = AmMaosCalc.clamp(AmMaos.cv("dominio.linhas", 0), 0, 1);
        boolean temArco = soproArco != null;
        if (fitasK <= 0.004 && fx <= 0.01 && (lin <= 0.01 || s > AmMaosCalc.c(7) + 1.2) && linhaOlho == null && !temArco) return;
        if (fitaBB == null) fitaBB = new BufferBuilder(1 << 18);
        if (fitaBB.m_85732_()) fitaBB.m_231175_().m_231200_();
        BufferBuilder b = fitaBB;
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85811_);
        // Counts quads emitted; when it stays zero nothing is uploaded.
        int n = 0; // quads emitidos
        double[] portal = ponto("portal", 0, 0, 0);
        double ffx = AmMundo.fx(), ffz = AmMundo.fz();

        if (fitasK > 0.004) {
            double kAlvo = AmMaosCalc.ss((s - 0.85) / 1.4);   // alvo vai do portal ao sol
            double gasto = AmMaosCalc.gasto(s);
            double grow = AmMaosCalc.cresce(s);
            double vz = AmMaosCalc.vento(s);
            double fase2 = AmMaosCalc.fase2(s);
            double[] alvoF = {portal[0] + (sol[0] - portal[0]) * kAlvo,
                              portal[1] + (sol[1] - portal[1]) * kAlvo,
                              portal[2] + (sol[2] - portal[2]) * kAlvo};

            // Capped at 100 players (16 when reduzido); the ground lines reuse this list but take
            // only the first 25 (8).
            List<Fio> lista = donos(reduzido ? 16 : 100);
            double[] P1 = new double[3], P2 = new double[3], P3 = new double[3]; // controles da Bézier
            double[] mao = new double[3];
            Minecraft mc = Minecraft.m_91087_();
            for (Fio f : lista) {
                double larg0 = f.voce() ? AmMaosCalc.lerp(AmMaosCalc.lerp(0.2, 0.42, grow), 0.16, gasto)
                                        : AmMaosCalc.lerp(AmMaosCalc.lerp(0.2, 0.34, grow), 0.16, gasto);
                double w0 = f.voce() ? larg0 * 1.15 : larg0 * (reduzido ? 0.9 : 0.62);
                double curl = 0.42 + 0.06 * Math.sin(f.fase());
                // The ribbon starts 2.0 above the player's feet; the local player's starts at
                // 2.05, pushed 0.5 along the horizontal look direction.
                mao[0] = f.pos()[0]; mao[1] = f.pos()[1] + 2.0 + (f.voce() ? 0.1 : 0.0); mao[2] = f.pos()[2];
                if (f.voce() && mc.f_91074_ != null) {
                    Vec3 lk = mc.f_91074_.m_20154_(); // a fita do jogador local sai à frente do olhar
                    mao[0] += lk.f_82479_ * 0.5; mao[2] += lk.f_82481_ * 0.5;
                    mao[1] = f.pos()[1] + 2.05;
                }

                // Cubic controls from hand to target: P1 rises 8 to 15 above the hand, pulled
                // inward by 0.12·dc and pushed along the show's +Z by the wind vz; P2 sits 8 below
                // the target, pushed outward by 0.28·dc and 0.6·vz; P3 is the target offset
                // 0.45·solR toward the player's side, so the ribbons fan around the sphere. The
                // curl shifts the radial used by P1 and P2.
                double ang = f.ang() + curl;
                double rxs = Math.cos(ang), rzs = Math.sin(ang);
                double rwx = -ffz * rxs + ffx * rzs, rwz = ffx * rxs + ffz * rzs; // radial no XZ
                double rwy = 0;
                double fwx = ffx, fwz = ffz;
                P1[0] = mao[0] - rwx * f.dc() * 0.12 + fwx * vz;
                P1[1] = mao[1] + 8.0 + f.rb() * 7.0 - rwy * f.dc() * 0.12;
                P1[2] = mao[2] - rwz * f.dc() * 0.12 + fwz * vz;
                double ax = Math.cos(f.ang()), az = Math.sin(f.ang());
                double awx = -ffz * ax + ffx * az, awz = ffx * ax + ffz * az, awy = 0;
                P3[0] = alvoF[0] + awx * (solR * 0.45);
                P3[1] = alvoF[1] - awy * (solR * 0.45);
                P3[2] = alvoF[2] + awz * (solR * 0.45);
                P2[0] = alvoF[0] + rwx * f.dc() * 0.28 + fwx * vz * 0.6;
                P2[1] = alvoF[1] - 8.0 - rwy * f.dc() * 0.28;
                P2[2] = alvoF[2] + rwz * f.dc() * 0.28 + fwz * vz * 0.6;
                // The local ribbon's colour moves from its aura toward gold as the show runs and
                // back as gasto rises; other ribbons are a fixed 72% mix toward OURO.
                double[] cBase = f.voce()
                        ? mix3(new double[]{0.45 + f.aura()[0] * 1.7, 0.45 + f.aura()[1] * 1.7, 0.45 + f.aura()[2] * 1.7},
                               mix3(OURO, new double[]{1.4, 0.8, 0.30}, 0.6),
                               (1 - gasto) * AmMaosCalc.lerp(0.35, 0.8, AmMaosCalc.ss(s / AmMaosCalc.c(2))))
                        : mix3(new double[]{0.55 + f.aura()[0] * 0.9, 0.55 + f.aura()[1] * 0.9, 0.55 + f.aura()[2] * 0.9},
                               OURO, 0.72);
                double aDom = AmMaosCalc.lerp(f.voce() ? 0.62 : 0.46 * f.ativo(), f.voce() ? 0.264 : 0.16, gasto);
                double aF = fitasK * aDom * (f.voce() ? 1.35 : 1.0);
                // no is a 0..1 progress only in the first 0.35 of fase2 between c(2) and c(7)+0.2,
                // and -1 otherwise; fita encodes it into the lightmap slot.
                double no = (fase2 < 0.35 && s > AmMaosCalc.c(2) && s < AmMaosCalc.c(7) + 0.2) ? (fase2 / 0.35) : -1;
                double nuc = f.voce() ? AmMaosCalc.lerp(AmMaosCalc.lerp(0.35, 1.0, grow), 0.0, gasto)
                                      : AmMaosCalc.lerp(0.35, 0.0, gasto);
                // Width is w0·(0.42 + 0.9·sin(πu)·(1-0.35u)), about 1.16·w0 at u = 0.5, and falls
                // to zero over the last 3%; other players' ribbons narrow near the camera by
                // clamp(dC/26, 0.35, 1). Alpha fades in over the first 1/30; other ribbons vanish
                // within 9 of the camera, while the local one keeps at least 0.32.
                n += fita(b, u -> bez(u, mao, P1, P2, P3), SEGS,
                        (u, dC) -> w0 * (0.42 + 0.9 * Math.sin(Math.PI * Math.min(1, u * 1.02)) * (1 - 0.35 * u)) * (u > 0.97 ? (1 - u) / 0.03 : 1) * (f.voce() ? 1 : AmMaosCalc.clamp(dC / 26.0, 0.35, 1)),
                        cBase,
                        (u, dC) -> aF * Math.min(1, u * 30) * (f.voce() ? AmMaosCalc.clamp(0.32 + 0.68 * (dC - 4) / 16.0, 0.32, 1) : AmMaosCalc.ss((dC - 9) / 20.0)),
                        no, nuc);
                fitas++;
            }

            // Linhas no chão de cada jogador até o centro da arena.
            if (lin > 0.01 && s < AmMaosCalc.c(7) + 1.2) {
                // Ground lines fade out over 1 after c(7)+0.2.
                double a0 = 1 - AmMaosCalc.ss((s - AmMaosCalc.c(7) - 0.2) / 1.0);
                // The centre is show (0, 0.14, 32), with its height replaced by the arena floor
                // when the anchor exists; the clone keeps it from being overwritten by the next w
                // call.
                double[] ctr = w(0, 0.14, 32).clone();
                double[] arena = AmCliente.ancora("arena");
                if (arena != null) {
                    // altura do chão da arena
                    double[] c2 = w(arena[0], arena[1] + 0.14, arena[2] + 0.0);
                    ctr = new double[]{ctr[0], c2[1], ctr[2]};
                }
                int teto = reduzido ? 8 : 25;
                int k = 0;
                for (Fio f : lista) {
                    if (k++ >= teto) break;
                    double sem = f.i() * 3.17; // semente por dono
                    // lim is how far the line reaches: the local line grows at 1.8·lin and reaches
                    // the centre at lin ≈ 0.56; the others grow at 1.35·lin minus a per-player
                    // stagger of up to 0.2.
                    double lim = AmMaosCalc.clamp(lin * (f.voce() ? 1.8 : 1.35) - (f.voce() ? 0.0 : 0.2 * AmMaosCalc.hash(f.i(), 31, 0)), 0, 1);
                    double[] c0 = ctr, p0 = f.pos();
                    Function<Double, double[]> pt = u -> {
                        double qq = u * lim;
                        // Sideways noise is scaled by 4·qq·(1-qq), which is zero at the player and
                        // at qq = 1 and peaks at 1 midway.
                        double l = qq * (1 - qq) * 4;
                        double o1 = (AmMaosCalc.ruido1(qq * 7.0 + sem) * 0.9 + 0.5 * AmMaosCalc.ruido1(qq * 23.0 + sem)) * l;
                        double x1 = AmMaosCalc.lerp(p0[0], c0[0], qq) + o1;
                        double z = AmMaosCalc.lerp(p0[2], c0[2], qq) + o1 * 0.8;
                        double y = AmMaosCalc.lerp(p0[1], c0[1], qq) + 0.16;
                        return new double[]{x1, y, z};
                    };
                    double[] cor = f.voce() ? new double[]{2.6, 1.7, 0.6} : OURO;
                    double no = (f.voce() && AmMaosCalc.fase2(s) < 0.4) ? AmMaosCalc.fase2(s) / 0.4 : -1;
                    // Width grows with camera distance (clamp(dL/18, 0.3, 1.6)); alpha is zero
                    // within 4 of the camera and drops to 0.2 over the last 1/16 of the line.
                    n += fita(b, pt, SEGS_L, (u, dL) -> (f.voce() ? 0.17 : 0.10) * (1 - 0.4 * u) * AmMaosCalc.clamp(dL / 18.0, 0.3, 1.6),
                            cor,
                            (u, dL) -> a0 * (f.voce() ? 0.9 : 0.6) * AmMaosCalc.clamp((dL - 4) / 10.0, 0, 1) * Math.min(1, (1 - u) * 16 + 0.2),
                            no, f.voce() ? 1.0 : 0.6);
                }
            }
        }

        // Feixe da esfera ao portal.
        if (fx > 0.01) {
            // Pulse of ±20% at tau·22.
            double pul = 1.0 + 0.2 * Math.sin(tau * 22.0);
            double lim = AmMaosCalc.clamp((s - AmMaosCalc.c(7)) / 0.16, 0, 1); // quanto do feixe já avançou
            Function<Double, double[]> seg = u -> mistura(sol, portal, u);
            // Two layers along the straight sol→portal line: a wide 3.8 gold band and a thin 1.6
            // hotter core with a node cycling along it. Past lim the width is zero, so the beam
            // grows out of the sphere over 0.16 after c(7).
            n += fita(b, seg, 12, (u, d) -> u <= lim ? 3.8 * fx * pul : 0, OURO,
                    (u, d) -> 0.5 * fx, -1, 0.5);
            n += fita(b, seg, 12, (u, d) -> u <= lim ? 1.6 * fx * pul : 0, OUROC,
                    (u, d) -> 0.95 * fx, (tau * 2.2) % 1.0, 1.2);
        }

        // Linha do olho até o jogador.
        if (linhaOlho != null) {
            // Cleared on read, so it is drawn only on frames where fxOlho renewed it; the width
            // widens from 0.2 at the pupil to 1.7 at the player.
            double[] L = linhaOlho; linhaOlho = null;
            double acha = L[6];
            n += fita(b, u -> new double[]{L[0] + (L[3] - L[0]) * u, L[1] + (L[4] - L[1]) * u,
                            L[2] + (L[5] - L[2]) * u}, 10,
                    (u, d) -> 0.2 + 1.5 * u, new double[]{1.1, 0.42, 1.25},
                    (u, d) -> 0.2 * acha * Math.min(1, u * 8),
                    -1, 0.1);
        }

        // Arco do sopro: duas faixas ao longo da frente.
        if (temArco) {
            // Also cleared on read: two bands spanning show x -66..66 along the same bowed front
            // as fxVento, rippling with idade and fading at both ends through sin(πu).
            double[] A = soproArco; soproArco = null;
            double frenteZ = A[0], idade = A[1], q = A[2];
            for (double[] yl : new double[][]{{0.35, 0.34, 1.0}, {1.5, 0.9, 0.55}}) {
                n += fita(b, u -> {
                    double x1 = -66 + 132 * u;
                    double zz = frenteZ - 3.2 * Math.pow(Math.abs(x1) / 36, 2) + 0.5 * Math.sin(x1 * 0.35 + idade * 9);
                    return w(x1, yl[0] + 0.25 * Math.sin(x1 * 0.2 + idade * 7), zz).clone();
                }, 20, (u, d) -> yl[1], new double[]{1.5, 1.32, 2.5}, (u, d) -> yl[2] * q * Math.sin(Math.PI * u), -1, 1);
            }
        }

        // The buffer is always ended so the builder can be reused; with nothing emitted it is only
        // released.
        BufferBuilder.RenderedBuffer rb = b.m_231175_();
        if (n == 0 || rb.m_231198_().f_85734_() == 0) { rb.m_231200_(); return; }
        // Uniforms are set on the instance returned by AmPalcoGl.aditivo, which is also the shader
        // handed to RenderSystem.
        ShaderInstance x = AmPalcoGl.aditivo(sh);
        AmPalcoGl.u(x, "Tempo", (float) (tau % 3600.0));
        AmPalcoGl.u(x, "Exposicao", 1.45f);
        com.mojang.blaze3d.systems.RenderSystem.setShader(() -> x);
        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        // Os vértices já estão em espaço de vista: model-view identidade durante o envio.
        PoseStack mvs = RenderSystem.getModelViewStack();
        // Push, set identity, apply; the finally block pops and reapplies even if the upload
        // throws, so later rendering gets its model-view back.
        mvs.m_85836_();
        mvs.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            BufferUploader.m_231202_(rb);
        } finally {
            mvs.m_85849_();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /** Mistura linear de duas cores RGB. */
    static double[] mix3(double[] a, double[] b, double k) {
        return new double[]{a[0] + (b[0] - a[0]) * k, a[1] + (b[1] - a[1]) * k, a[2] + (b[2] - a[2]) * k};
    }

    /** Bézier cúbica. */
    static double[] bez(double u, double[] p0, double[] p1, double[] p2, double[] p3) {
        // The weights sum to 1: u = 0 gives p0 and u = 1 gives p3, and the curve only passes near
        // p1 and p2.
        double a = 1 - u, k0 = a * a * a, k1 = 3 * a * a * u, k2 = 3 * a * u * u, k3 = u * u * u;
        return new double[]{k0 * p0[0] + k1 * p1[0] + k2 * p2[0] + k3 * p3[0],
                k0 * p0[1] + k1 * p1[1] + k2 * p2[1] + k3 * p3[1],
                k0 * p0[2] + k1 * p1[2] + k2 * p2[2] + k3 * p3[2]};
    }

    /**
     * Extruda uma tira voltada à câmera ao longo de {@code f(u)}, com {@code segs} segmentos, e grava os
     * quads em espaço de vista. {@code no} (negativo = nenhum) e {@code nuc} seguem no lightmap.
     * Devolve o número de quads emitidos.
     */
    static int fita(BufferBuilder b, Function<Double, double[]> f, int segs, PorU larg, double[] cor,
                    PorU alfa, double no, double nuc) {
        // Samples segs+1 points. For each it takes a unit tangent toward the next sample, a unit
        // vector to the camera and their cross product as the side direction; the two edge points
        // at ±width are made camera-relative and multiplied by vista.
        Vector4f v4 = new Vector4f();
        double[] prev = null;
        int nq = 0;
        float[] A = new float[6], Bv = new float[6];
        float ua = 0, aa = 0;
        // A negative no encodes as 0 and any other value as round(no·1000)+1, so 0.5 becomes 501;
        // nuc is clamped to 0..30 and scaled by 1000, so 1.2 becomes 1200.
        int noI = no < 0 ? 0 : (int) Math.round(no * 1000) + 1, nucI = (int) Math.round(AmMaosCalc.clamp(nuc, 0, 30) * 1000);
        // Colour is halved and clamped to 1: OURO (2.3, 1.3, 0.42) becomes (1, 0.65, 0.21) and
        // OUROC becomes (1, 1, 0.4).
        float cr = (float) Math.min(1, cor[0] * 0.5), cg = (float) Math.min(1, cor[1] * 0.5), cb = (float) Math.min(1, cor[2] * 0.5);
        for (int sg = 0; sg <= segs; sg++) {
            double u = (double) sg / segs;
            double[] Q = f.apply(u);
            double[] Qn = f.apply(Math.min(1, u + 1.0 / segs));
            // At u = 1 there is no next point, so the tangent comes from mirroring the previous
            // sample through the last one.
            if (u >= 1) { double[] tg = f.apply(1 - 1.0 / segs); Qn = new double[]{Q[0] * 2 - tg[0], Q[1] * 2 - tg[1], Q[2] * 2 - tg[2]}; }
            double tx = Qn[0] - Q[0], ty = Qn[1] - Q[1], tz = Qn[2] - Q[2];
            double tl = Math.sqrt(tx * tx + ty * ty + tz * tz);
            // Coincident samples fall back to an up tangent, and a tangent pointing at the camera
            // falls back to world X for the side.
            if (tl < 1e-6) { tx = 0; ty = 1; tz = 0; tl = 1; }
            tx /= tl; ty /= tl; tz /= tl;
            double vx = cx - Q[0], vy = cy - Q[1], vz = cz - Q[2];
            double dCam = Math.sqrt(vx * vx + vy * vy + vz * vz);
            if (dCam > 1e-6) { vx /= dCam; vy /= dCam; vz /= dCam; }
            double lx = ty * vz - tz * vy, ly = tz * vx - tx * vz, lz = tx * vy - ty * vx;
            double ll = Math.sqrt(lx * lx + ly * ly + lz * lz);
            if (ll < 1e-4) { lx = 1; ly = 0; lz = 0; } else { lx /= ll; ly /= ll; lz /= ll; }
            double w = larg.v(u, dCam);
            // some quando colada na câmera
            double a = alfa.v(u, dCam) * AmMaosCalc.clamp((dCam - 0.8) / 2.5, 0, 1);
            for (int k = 0; k < 2; k++) {
                double sgn = (k == 0 ? 1 : -1);
                v4.set((float) (Q[0] + lx * w * sgn - cx), (float) (Q[1] + ly * w * sgn - cy),
                        (float) (Q[2] + lz * w * sgn - cz), 1f);
                vista.transform(v4);
                Bv[k * 3] = v4.x; Bv[k * 3 + 1] = v4.y; Bv[k * 3 + 2] = v4.z;
            }
            float ub = (float) u;
            float ab = (float) Math.min(1, Math.max(0, a));
            // A quad joins this sample to the previous one unless both ends are nearly
            // transparent; texture U runs along the ribbon and V is 0 and 1 across it.
            if (prev != null && (aa > 0.002 || ab > 0.002)) {
                vt(b, A[0], A[1], A[2], cr, cg, cb, aa, ua, 0, noI, nucI);
                vt(b, A[3], A[4], A[5], cr, cg, cb, aa, ua, 1, noI, nucI);
                vt(b, Bv[3], Bv[4], Bv[5], cr, cg, cb, ab, ub, 1, noI, nucI);
                vt(b, Bv[0], Bv[1], Bv[2], cr, cg, cb, ab, ub, 0, noI, nucI);
                nq++;
            }
            // The current edge becomes the previous one for the next segment.
            System.arraycopy(Bv, 0, A, 0, 6);
            ua = ub; aa = ab; prev = Q;
        }
        return nq;
    }

    static void vt(BufferBuilder b, float x, float y, float z, float r, float g, float bl, float a, float u, float v, int no, int nuc) {
        // Attribute order must match the format begun in fitas: position, colour, UV, the two ints
        // no and nuc in the lightmap slot, and a fixed up normal.
        b.m_5483_(x, y, z).m_85950_(r, g, bl, a).m_7421_(u, v).m_7120_(no, nuc).m_5601_(0, 1, 0).m_5752_();
    }

    // ====================================================================================
    // Aquecimento de assets.
    // ====================================================================================

    /**
     * Aquece as texturas de {@link #AQUECE}, uma por tick, quando vai haver show; no primeiro tick
     * também prepara os dados do show em segundo plano.
     */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = net.minecraftforge.api.distmarker.Dist.CLIENT)
    public static final class Aquece {
        private Aquece() {
        }

        @net.minecraftforge.eventbus.api.SubscribeEvent
        public static void tick(net.minecraftforge.event.TickEvent.ClientTickEvent e) {
            // Acts only in the END phase, while LIGADO is on and entries remain, in a loaded
            // world, and only when AmMundo.vaiHaverShow reports a show ahead.
            if (e.phase != net.minecraftforge.event.TickEvent.Phase.END || !AmMaos.LIGADO
                    || aquecidas >= AQUECE.length) return;
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ == null) return;
            try {
                if (!AmMundo.vaiHaverShow()) return;
                // On the first warm-up tick the show data is prepared on a background thread
                // through AmMaosCalc.de; failures there are ignored.
                if (aquecidas == 0) CompletableFuture.runAsync(() -> {
                    try { AmMaosCalc.de(AmShow.get()); }
                    catch (RuntimeException | LinkageError ignored) { }
                });
                // The index advances before the lookup, so a missing resource is skipped rather
                // than retried; with one texture per tick, the nine entries take nine ticks.
                ResourceLocation r = AQUECE[aquecidas++];
                if (mc.m_91098_().m_213713_(r).isPresent()) mc.m_91097_().m_118506_(r);
            } catch (RuntimeException | LinkageError ignored) {
                // pré-aquecimento é otimização: falhar aqui não pode derrubar o tick
            }
        }
    }

    /** O que entrou no último quadro, quais shaders carregaram e a última falha. */
    static String auditInfo() {
        // Shader flags appear in the order DOMO/ESFERA/FITA/CORPO, and the falha part is added
        // only when the last frame failed.
        return "maos.mundo: maos=" + desenhouMaos + " domo=" + desenhouDomo + " fitas=" + fitas
                + " petalas=" + petalas
                + " shaders=" + (DOMO != null) + "/" + (ESFERA != null) + "/" + (FITA != null) + "/" + (CORPO != null)
                + (falha.isEmpty() ? "" : " falha=" + falha);
    }
}
