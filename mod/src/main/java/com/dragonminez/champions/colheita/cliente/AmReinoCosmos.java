/*
 * Renders a space scene: a sky sphere, three planets, an instanced asteroid belt, a fleet of ships
 * with squadrons of capsules flying in V formation, and additive glows, rays, nebula and exit gas,
 * all driven by named show curves. Six shaders come in through the client shader-registration
 * event and are stored in static fields. preparar is polled until it returns true. It builds the
 * scene off the render thread, then uploads meshes and textures a few per call. Each frame, estado
 * copies curve values and lighting into instance fields that every drawing helper reads, so it
 * runs first in desenhar, depoisDosCorpos and luzCorpos. liberar drops the GPU references and
 * rewinds warmup to its first step.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.EXTTextureFilterAnisotropic;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * <b>Cosmos</b> &mdash; c&eacute;u, planetas, o cintur&atilde;o de rochas, a frota com as
 * c&aacute;psulas das esquadrilhas e os brilhos do sol quando ele nasce.
 */
public final class AmReinoCosmos extends AmReino {

    /**
     * Written by the registration callbacks and read on every frame; volatile so the render thread
     * sees the value each callback stores. Every drawing helper reads its shader into a local and
     * skips its pass while that shader is still null.
     */
    static volatile ShaderInstance CEU, PLANETA, HALO, SAIDA, SOLIDO, PONTOS;

    /**
     * Registered on the mod event bus and only on the client, so the shader registration below
     * never runs on a dedicated server.
     */
    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Shaders {
        private Shaders() {}

        @SubscribeEvent
        public static void registrarAmReinoCosmos(RegisterShadersEvent e) {
            // Each registration hands the loaded shader to a setter lambda that stores it in the
            // matching static field. All six use the same vertex format, so the meshes and quads
            // drawn later must be built in that format.
            AmPalcoGl.registrar(e, "am_reino_cosmos_ceu", DefaultVertexFormat.f_85811_, s -> CEU = s);
            AmPalcoGl.registrar(e, "am_reino_cosmos_planeta", DefaultVertexFormat.f_85811_, s -> PLANETA = s);
            AmPalcoGl.registrar(e, "am_reino_cosmos_halo", DefaultVertexFormat.f_85811_, s -> HALO = s);
            AmPalcoGl.registrar(e, "am_reino_cosmos_saida", DefaultVertexFormat.f_85811_, s -> SAIDA = s);
            AmPalcoGl.registrar(e, "am_reino_cosmos_solido", DefaultVertexFormat.f_85811_, s -> SOLIDO = s);
            AmPalcoGl.registrar(e, "am_reino_cosmos_pontos", DefaultVertexFormat.f_85811_, s -> PONTOS = s);
        }
    }

    // ------------------------------------------------------------ exposi&ccedil;&atilde;o/ID

    /** a exposi&ccedil;&atilde;o desce um pouco conforme o sol nasce. */
    @Override public double exposicao(AmPalcoQuadro q) {
        // The nascer curve is clamped to 0..1, so puxa ranges from 0.06 to 0.18. Exposure
        // therefore runs from 1.75 - 0.033 = 1.717 before sunrise down to 1.75 - 0.099 = 1.651
        // when the sun is fully up.
        double puxa = 0.06 + 0.12 * AmPalcoRuido.clamp(q.curva("cosmos.nascer", 0), 0, 1);
        return 1.75 - 0.55 * puxa;
    }

    @Override public String id() { return "cosmos"; }

    // ------------------------------------------------------------ estado

    private int passo;
    /** a cena &eacute; montada fora da thread de render; o {@code preparar} s&oacute; envia para a VRAM. */
    private CompletableFuture<AmReinoCosmosCena> fCena;
    /** os pixels da esfera celeste, pedidos junto com a cena. */
    private CompletableFuture<int[]> fCeu;
    /**
     * Null until step 1 joins the async build. desenhar and depoisDosCorpos return at once while
     * it is null, so drawing before warmup is harmless.
     */
    AmReinoCosmosCena cena;
    /** malhas j&aacute; na VRAM. */
    AmPalcoGl.Malha mEstrelas, mGraos, mPoeira, mQuad, mEsfera, mLua, mNave, mPods;
    /**
     * Three rock families indexed 0..2, each with a near mesh and a coarser far mesh. rochas picks
     * between the two per rock by its size on screen.
     */
    final AmPalcoGl.Malha[] mRochas = new AmPalcoGl.Malha[3];
    final AmPalcoGl.Malha[] mRochasLonge = new AmPalcoGl.Malha[3];

    /** a textura da esfera celeste. */
    AmPalcoGl.Tex tCeu;
    /** texturas geradas pela cena. */
    AmPalcoGl.Tex tNuvens, tEscuro, tEstrela, tBrilho, tRaio, tTufo, tPod, tCasco, tCascoEmis;

    /** aquecimento em passos, um pouco por chamada; devolve {@code true} quando terminou. */
    @Override public boolean preparar() {
        // Every step runs inside this try, so any runtime failure, including a failed async build
        // rethrown by join, ends warmup through the catch below instead of repeating on every
        // call.
        try {
            // A state machine in passo. Each call does at most one step and returns false, which
            // spreads the GPU uploads across many frames. Steps 0 to 14 always return false. Only
            // a finished step 15 falls through to the final return true.
            switch (passo) {
                case 0 -> {
                    // One executor is shared by the scene build and the sky-pixel job, and both
                    // are started in this same step.
                    ExecutorService ex = Util.m_183991_();
                    // montar runs on the executor, away from the render thread. Only the finished
                    // result is joined in step 1.
                    fCena = CompletableFuture.supplyAsync(AmReinoCosmosCena::montar, ex);
                    // The sky pixels, the generated textures and the precomputed textures are all
                    // requested here, so they can progress while the mesh steps run.
                    fCeu = AmReinoCosmosCena.pedirCeu(ex);
                    AmReinoCosmosCena.pedirTexturas();
                    AmReinoCosmosTex.preCarregar();
                    passo++;
                    return false;
                }
                case 1 -> {
                    // Polls without blocking: the step repeats on later calls until the future
                    // completes.
                    if (!fCena.isDone()) return false;
                    // join rethrows a build failure as an unchecked CompletionException, which the
                    // catch below turns into the end of warmup.
                    cena = fCena.join();
                    passo++;
                    return false;
                }
                // MALHAS: poucas por passo
                case 2 -> {
                    // The first upload step sends the five lighter meshes together. Each enviar
                    // call gets its own label.
                    mEstrelas = cena.mEstrelas.enviar("cosmos_estrelas");
                    mGraos = cena.mGraos.enviar("cosmos_graos");
                    mPoeira = cena.mPoeira.enviar("cosmos_poeira");
                    mQuad = cena.mQuad.enviar("cosmos_quad");
                    mNave = cena.mNave.enviar("cosmos_nave");
                    passo++;
                    return false;
                }
                // The sphere, moon and capsule meshes each get a call of their own, so no single
                // frame carries all the heavy uploads.
                case 3 -> { mEsfera = cena.mEsfera.enviar("cosmos_esfera"); passo++; return false; }
                case 4 -> { mLua = cena.mLua.enviar("cosmos_lua"); passo++; return false; }
                case 5 -> { mPods = cena.mPods.enviar("cosmos_pods"); passo++; return false; }
                case 6, 7, 8 -> {
                    // Maps steps 6, 7 and 8 to families 0, 1 and 2. Each step uploads both the
                    // near and the far mesh of one family.
                    int f = passo - 6;
                    mRochas[f] = cena.mRochas[f].enviar("cosmos_rochas" + f);
                    mRochasLonge[f] = cena.mRochasLonge[f].enviar("cosmos_rochas_longe" + f);
                    passo++;
                    return false;
                }
                case 9 -> {
                    // The five small sprite and instance textures are made in one step, from
                    // arrays the scene class provides.
                    tEstrela = AmPalcoGl.textura("cosmos_estrela", 64, 64, true, false, AmReinoCosmosCena.ESTRELA);
                    tBrilho = AmPalcoGl.textura("cosmos_brilho", 128, 128, true, false, AmReinoCosmosCena.BRILHO);
                    tRaio = AmPalcoGl.textura("cosmos_raio", 32, 256, true, false, AmReinoCosmosCena.RAIO);
                    tTufo = AmPalcoGl.textura("cosmos_tufo", 128, 128, true, false, AmReinoCosmosCena.TUFO);
                    tPod = AmPalcoGl.textura("cosmos_pod", 128, 64, true, false, AmReinoCosmosCena.POD);
                    passo++;
                    return false;
                }
                case 10 -> {
                    // The dark planet's surface. Only its V coordinate is clamped afterwards, by
                    // presoEmV.
                    tEscuro = AmPalcoGl.textura("cosmos_escuro", 512, 256, true, true, AmReinoCosmosCena.ESCURO);
                    presoEmV(tEscuro);
                    passo++;
                    return false;
                }
                case 11 -> {
                    tNuvens = AmPalcoGl.textura("cosmos_nuvens", 1024, 512, true, true, AmReinoCosmosCena.NUVENS);
                    presoEmV(tNuvens);
                    passo++;
                    return false;
                }
                case 12 -> {
                    // The hull texture is requested and then polled. The step stays on 12 and is
                    // re-entered on every call until pronta reports it ready, and only then is the
                    // texture built.
                    if (!AmPalcoGl.pronta("cosmos_casco")) {
                        AmPalcoGl.pedir("cosmos_casco", 1024, 512, AmReinoCosmosCena.CASCO);
                        return false;
                    }
                    tCasco = AmPalcoGl.textura("cosmos_casco", 1024, 512, true, true, AmReinoCosmosCena.CASCO);
                    presoEmV(tCasco);
                    // Only the two hull textures get anisotropic filtering, on top of the V clamp.
                    anisotropia(tCasco);
                    passo++;
                    return false;
                }
                case 13 -> {
                    if (!AmPalcoGl.pronta("cosmos_casco_emis")) {
                        AmPalcoGl.pedir("cosmos_casco_emis", 1024, 512, AmReinoCosmosCena.CASCO_EMIS);
                        return false;
                    }
                    tCascoEmis = AmPalcoGl.textura("cosmos_casco_emis", 1024, 512, true, true, AmReinoCosmosCena.CASCO_EMIS);
                    presoEmV(tCascoEmis);
                    anisotropia(tCascoEmis);
                    passo++;
                    return false;
                }
                case 14 -> {
                    // The sky waits for the async pixel job from step 0, then uploads its 1024×512
                    // array directly.
                    if (!fCeu.isDone()) return false;
                    tCeu = AmPalcoGl.enviarTextura("cosmos_ceu", fCeu.join(), 1024, 512, false, true);
                    presoEmV(tCeu);
                    passo++;
                    return false;
                }
                case 15 -> {
                    // s&oacute; com as texturas calculadas prontas o mundo &eacute; declarado pronto
                    if (!AmReinoCosmosTex.prontas()) return false;
                    // passo moves past 15 before the log line. The case then falls out of the
                    // switch to return true, and every later call lands on the default case.
                    passo++;
                    // Logs the rock count of each family and whether the escape came from the
                    // engine or from the script, taken from cena.doMotor.
                    AmCliente.LOG.info("[Amanhecer] cosmos pronto (rochas {}/{}/{}, fuga {})",
                            cena.rochas.get(0).size(), cena.rochas.get(1).size(), cena.rochas.get(2).size(),
                            cena.doMotor ? "do motor" : "do roteiro");
                }
                // Covers passo 16 after a finished warmup and 99 after a failure. In both cases
                // the caller is told warmup is over.
                default -> { return true; }
            }
            return true;
        } catch (RuntimeException erro) {
            // um passo que falha encerra o aquecimento em vez de prender o show
            AmCliente.LOG.warn("[Amanhecer] cosmos: o aquecimento parou no passo {}: {}",
                    passo, erro.toString());
            // 99 lands in the default case, so later calls return true at once without retrying.
            // Only liberar rewinds passo to 0.
            passo = 99;
            return true;
        }
    }

    /** prende a coordenada V na borda ({@code CLAMP_TO_EDGE}). */
    static void presoEmV(AmPalcoGl.Tex t) {
        // Returns without touching GL state when given null.
        if (t == null) return;
        // Binds the texture, changes only the T wrap mode, then unbinds to 0 so the texture is not
        // left bound. Clamping means samples at the top and bottom rows no longer wrap into the
        // opposite edge.
        RenderSystem.bindTexture(t.id());
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        RenderSystem.bindTexture(0);
    }

    /** anisotropia (at&eacute; 8x) quando a placa oferece. */
    static void anisotropia(AmPalcoGl.Tex t) {
        if (t == null) return;
        // LinkageError is caught alongside runtime errors, so a missing extension binding simply
        // leaves the texture without anisotropy.
        try {
            // Checks the extension before querying, because both the limit query and the parameter
            // exist only with it.
            if (!GL.getCapabilities().GL_EXT_texture_filter_anisotropic) return;
            float max = GL11.glGetFloat(EXTTextureFilterAnisotropic.GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT);
            RenderSystem.bindTexture(t.id());
            // Capped at 8: a card reporting 16 gets 8, while one reporting 4 gets 4.
            GL11.glTexParameterf(GL11.GL_TEXTURE_2D,
                    EXTTextureFilterAnisotropic.GL_TEXTURE_MAX_ANISOTROPY_EXT, Math.min(8f, max));
            RenderSystem.bindTexture(0);
        } catch (RuntimeException | LinkageError e) { /* sem anisotropia, segue */ }
    }

    /**
     * Only the sky texture is released explicitly, through its resource location tCeu.rl(), and
     * AmReinoCosmosTex.soltar handles the computed textures. Every other mesh and texture is only
     * dereferenced here. Resetting passo to 0 makes the next preparar start again from the async
     * build.
     */
    @Override public void liberar() {
        if (tCeu != null) {
            try { Minecraft.m_91087_().m_91097_().m_118513_(tCeu.rl()); }
            catch (RuntimeException fim) { /* sa&iacute;da do jogo */ }
        }
        AmReinoCosmosTex.soltar();
        mPods = null;
        mNave = null;
        mLua = null;
        mEsfera = null;
        mQuad = null;
        mPoeira = null;
        mGraos = null;
        mEstrelas = null;
        Arrays.fill(mRochas, null);
        Arrays.fill(mRochasLonge, null);
        tCascoEmis = null;
        tCasco = null;
        tPod = null;
        tTufo = null;
        tRaio = null;
        tBrilho = null;
        tEstrela = null;
        tEscuro = null;
        tNuvens = null;
        tCeu = null;
        passo = 0;
    }

    // ------------------------------------------------------------ estado do quadro

    double t, nascer, saida, abre, kEst, fv;
    /**
     * The unit sun direction, filled in place by estado each frame and read by the sky, the
     * points, the dark planet and the sun sprites.
     */
    final double[] solDir = new double[3];
    /** posi&ccedil;&otilde;es e raios dos planetas e o centro da frota. */
    double[] pT, pL, p3, fc;
    /**
     * Radii of the Earth, the moon and the dark planet, read from curves with defaults of 240, 60
     * and 560.
     */
    double rT, rL, r3;
    /** luz dos corpos, por quadro. */
    final double[] luzAmb = new double[3], luzSol = new double[3], luzDir = new double[3];

    /**
     * Fixed light directions, normalised once when the class loads. LUZ_T and LUZ_L light the
     * Earth and the moon. CHAVE is the key light before sunrise.
     */
    static final double[] LUZ_T = norm(0.75, 0.45, -0.48);
    static final double[] LUZ_L = norm(0.80, 0.50, 0.35);
    static final double[] CHAVE = norm(0.72, 0.50, -0.35);
    /**
     * Fog colour and density, sent unchanged to the solid shader by comuns.
     */
    static final double[] NEVOA = {0.004, 0.005, 0.013};
    static final double NEVOA_D = 0.0011;

    /**
     * Must run before any drawing helper, because they all read the fields it sets. Each curve has
     * a default used when the show does not define it. kEst is the only value left unclamped.
     */
    void estado(AmPalcoQuadro q) {
        t = q.t;
        // nascer is clamped to 1.2 rather than 1, leaving headroom that the halo and diamond code
        // use. The lighting below clamps it again to 1.
        nascer = AmPalcoRuido.clamp(q.curva("cosmos.nascer", 0), 0, 1.2);
        saida = AmPalcoRuido.clamp(q.curva("cosmos.saida", 0), 0, 1);
        abre = AmPalcoRuido.clamp(q.curva("cosmos.veu", 1), 0, 1);
        kEst = q.curva("cosmos.estrelas", 1);
        fv = AmPalcoRuido.clamp(q.curva("cosmos.frota.vis", 1), 0, 1);
        // dire&ccedil;&atilde;o do sol, normalizada (com reserva se vier nula)
        double[] sd = direcaoSol(q);
        double l = Math.sqrt(sd[0] * sd[0] + sd[1] * sd[1] + sd[2] * sd[2]);
        // Falls back to a fixed direction when the sun vector has zero length. That vector, (0.05,
        // -0.3, -1), has length of about 1.045 and is normalised just after.
        if (l < 1e-9) { sd = new double[]{0.05, -0.3, -1}; l = Math.sqrt(sd[0] * sd[0] + sd[1] * sd[1] + sd[2] * sd[2]); }
        solDir[0] = sd[0] / l; solDir[1] = sd[1] / l; solDir[2] = sd[2] / l;
        // When a curve is missing, ponto uses the default with z negated. The Earth's default
        // therefore sits at (-222, -168, -66).
        pT = ponto(q, "cosmos.terra", -222, -168, 66);
        rT = q.curva("cosmos.terra.raio", 240);
        pL = ponto(q, "cosmos.lua", 70, -86, 166);
        rL = q.curva("cosmos.lua.raio", 60);
        p3 = ponto(q, "cosmos.p3", 10, -600, 820);
        r3 = q.curva("cosmos.p3.raio", 560);
        fc = ponto(q, "cosmos.frota", 330, 120, 520);

        // ao nascer, a luz-chave gira at&eacute; o sol e a luz esquenta
        double n = AmPalcoRuido.clamp(nascer, 0, 1), sn = AmPalcoRuido.ss(n);
        // k fades the cool ambient from 1 to 0.75 as the sun rises.
        double k = 1 - 0.25 * sn;
        // Blends the key light from CHAVE towards the sun direction with weight sn, then
        // renormalises. The cl guard covers the case where the two directions cancel out halfway.
        double cx = CHAVE[0] + (solDir[0] - CHAVE[0]) * sn,
                cy = CHAVE[1] + (solDir[1] - CHAVE[1]) * sn,
                cz = CHAVE[2] + (solDir[2] - CHAVE[2]) * sn;
        double cl = Math.sqrt(cx * cx + cy * cy + cz * cz); if (cl < 1e-9) cl = 1;
        luzDir[0] = cx / cl; luzDir[1] = cy / cl; luzDir[2] = cz / cl;
        // At n = 0 the ambient is (0.075, 0.080, 0.130). At n = 1 it becomes about (0.106, 0.085,
        // 0.128), which is warmer in red.
        luzAmb[0] = 0.075 * k + 0.05 * n;
        luzAmb[1] = 0.080 * k + 0.025 * n;
        luzAmb[2] = 0.130 * k + 0.03 * n;
        // The sun colour moves from a cool (0.95, 0.95, 1.05) to a warm (1.7, 0.95, 0.45) as n
        // goes from 0 to 1.
        luzSol[0] = AmPalcoRuido.lerp(0.95, 1.7, n);
        luzSol[1] = 0.95;
        luzSol[2] = AmPalcoRuido.lerp(1.05, 0.45, n);
    }

    /**
     * A dire&ccedil;&atilde;o do sol. A &acirc;ncora da curva {@code cosmos.sol} do bloco atual
     * (conferida uma vez por bloco) diz se a dire&ccedil;&atilde;o &eacute; absoluta ou relativa ao show.
     */
    private boolean solAbs = true;

    /**
     * With no cosmos.sol vector in q.est, a fixed direction is converted through dirDoShow.
     * Otherwise the block's anchor decides between dirDoShow and q.doShow. That decision is cached
     * in solAbs and blocoSol and is only re-checked when the block name changes.
     */
    double[] direcaoSol(AmPalcoQuadro q) {
        double[] v = q.est == null ? null : q.est.vetor("cosmos.sol");
        if (v == null) return AmPalcoQuadro.dirDoShow(new double[]{0.05, -0.3, 1});
        String nomeBloco = q.bloco;
        // With a null block name the previous decision stays in effect.
        if (nomeBloco != null && !nomeBloco.equals(blocoSol)) {
            blocoSol = nomeBloco;
            solAbs = true;
            try {
                AmShow show = AmShow.get();
                AmShow.Bloco bloco = show == null ? null : show.bloco(nomeBloco);
                AmShow.VCurva curva = bloco == null ? null : bloco.vetores.get("cosmos.sol");
                if (curva != null && curva.n() > 0) {
                    // A missing, empty or "o" anchor on the first key means the direction is
                    // absolute. Any other anchor makes it relative to the show.
                    solAbs = curva.anc[0] == null || curva.anc[0].isEmpty() || "o".equals(curva.anc[0]);
                }
            } catch (RuntimeException ignorado) { /* fica absoluta */ }
        }
        // Absolute directions go through the static dirDoShow. Relative ones go through this
        // frame's q.doShow.
        return solAbs ? AmPalcoQuadro.dirDoShow(v) : q.doShow(v);
    }
    private String blocoSol;

    /** ponto da curva {@code nome}, ou o padr&atilde;o (com z invertido). */
    static double[] ponto(AmPalcoQuadro q, String nome, double x, double y, double z) {
        // A vector taken from a curve is returned as is. Only the default gets its z flipped.
        double[] v = q.vetor(nome);
        return v != null ? v : new double[]{x, y, -z};
    }

    /**
     * Has no zero-length guard. Every caller in this code passes a vector with a nonzero
     * component.
     */
    static double[] norm(double x, double y, double z) {
        double comp = Math.sqrt(x * x + y * y + z * z);
        return new double[]{x / comp, y / comp, z / comp};
    }

    // ------------------------------------------------------------ o c&eacute;u

    @Override public double[] fundo(AmPalcoQuadro q) {
        // A constant near-black background, close to the fog colour NEVOA.
        return new double[]{0.003, 0.004, 0.012};
    }

    // ------------------------------------------------------------ luzes dos CORPOS

    /** os corpos recebem a mesma luz dos planetas e rochas. */
    @Override public double[][] luzCorpos(AmPalcoQuadro q) {
        // Calls estado itself, so the lights are current even before desenhar runs. It returns
        // copies, in the order direction, sun colour, ambient, so the caller cannot change the
        // fields.
        estado(q);
        return new double[][]{luzDir.clone(), luzSol.clone(), luzAmb.clone()};
    }

    // ------------------------------------------------------------ os corpos

    final Matrix4f modelo = new Matrix4f();
    /**
     * Scratch vector reused by visivel on every test, so that method is not reentrant.
     */
    final Vector4f v4 = new Vector4f();

    /**
     * The sky is drawn first, before depth test and depth writes are switched on for the opaque
     * planets, rocks and fleet.
     */
    @Override public void desenhar(AmPalcoQuadro q, MultiBufferSource.BufferSource buffers) {
        if (cena == null) return;
        estado(q);
        ceu(q);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        planetas(q);
        rochas(q);
        frota(q);
        // Depth writes are turned back on after the fleet, before the actors are drawn.
        RenderSystem.depthMask(true);
        // o Leviat&atilde;, quando vis&iacute;vel
        AmMotor.AtorS lev = q.ator("leviata");
        // The Leviathan is drawn only above visibility 0.02. rochas uses the same threshold to
        // decide whether rocks should avoid it.
        if (lev != null && lev.vis > 0.02) {
            try {
                // A failing actor draw is logged through avisar, which throttles the log. The
                // buffer call after the try runs whether or not the draw threw.
                q.ator(buffers, lev);
            } catch (RuntimeException | LinkageError erro) {
                avisar("o Leviat\u00e3", erro);
            }
            buffers.m_109911_();
        }
        // The remaining actors are drawn by AmReinoVida with this realm passed in.
        AmReinoVida.atores(q, buffers, this, null);
        RenderSystem.enableDepthTest(); RenderSystem.depthMask(true);
    }

    /**
     * Time of the last logged warning in milliseconds. It starts at 0, so the first failure always
     * logs.
     */
    private long avisou;

    /** avisa uma falha no log, no m&aacute;ximo uma vez a cada dez segundos. */
    void avisar(String quem, Throwable erro) {
        long agora = System.currentTimeMillis();
        // One shared timer for every caller: a failure 7000 ms after the previous warning is
        // dropped, whoever reports it.
        if (agora - avisou < 10000) return;
        avisou = agora;
        AmCliente.LOG.warn("[Amanhecer] cosmos: {} falhou: {}", quem, erro.toString());
    }

    /** o c&eacute;u de fundo, com a textura da esfera celeste. */
    void ceu(AmPalcoQuadro q) {
        // Skips the sky until both the shader and the sky texture exist.
        ShaderInstance s = CEU; if (s == null || tCeu == null) return;
        RenderSystem.setShaderTexture(0, tCeu.id());
        s.m_173350_("Sampler0", tCeu.id());
        // The Ceu uniform carries 1 and nascer. The sun direction follows as its own uniform.
        AmPalcoGl.u(s, "Ceu", 1, (float) nascer, 0, 0);
        AmPalcoGl.u(s, "SolDir", solDir);
        AmPalcoCeu.desenhar(q, s);
    }

    /** Terra, Lua e o planeta escuro. */
    void planetas(AmPalcoQuadro q) {
        // Both sphere meshes are required, because the Earth and the dark planet share mEsfera and
        // the moon uses mLua. Cloud texture 0 stands in when tNuvens is missing. The Earth and
        // moon calls pass the computed textures 0 and 1, each with a readiness flag of 1 or 0, and
        // both rotate with t: the Earth at 0.0045 per unit and its clouds at 0.0068.
        ShaderInstance s = PLANETA; if (s == null || mEsfera == null || mLua == null) return;
        int nuv = tNuvens != null ? tNuvens.id() : 0;

        // TERRA
        planeta(q, s, mEsfera, pT, rT, AmReinoCosmosTex.id(0), nuv, true, LUZ_T,
                new float[]{1.60f, 1.55f, 1.50f}, new float[]{0.30f, 0.62f, 1.55f}, new float[]{0.004f, 0.007f, 0.018f},
                new float[]{0, 0, 0}, 0.9 + t * 0.0045, 0.9 + t * 0.0068, 0.85, 0.40, 1.0, 0.08, 0.92, 0,
                AmReinoCosmosTex.pronta(0) ? 1 : 0, 0);

        // LUA
        planeta(q, s, mLua, pL, rL, AmReinoCosmosTex.id(1), nuv, true, LUZ_L,
                new float[]{1.55f, 1.50f, 1.45f}, new float[]{0, 0, 0}, new float[]{0.003f, 0.003f, 0.006f},
                new float[]{0, 0, 0}, 0.3 + t * 0.0020, 0, 0, 0, 0, 0.015, 1.15, 0,
                AmReinoCosmosTex.pronta(1) ? 1 : 0, 1);

        // o planeta escuro, iluminado pelo sol; a borda acende conforme ele nasce
        if (tEscuro != null) {
            // Lit by the sun direction instead of a fixed light. With doMod false, the computed
            // textures are not bound. Its rim term grows from 0.6 at night to 3.2 at nascer 1, and
            // to 3.72 at the 1.2 clamp.
            planeta(q, s, mEsfera, p3, r3, tEscuro.id(), nuv, false, solDir,
                    new float[]{0.60f, 0.40f, 0.30f}, new float[]{0, 0, 0}, new float[]{0.006f, 0.004f, 0.012f},
                    new float[]{1.60f, 0.70f, 0.28f}, t * 0.0010, 0, 0, 0, 0, 0.02, 1.0,
                    0.6 + 2.6 * nascer, 1, 0);
        }
    }

    /**
     * The scalar parameters are packed into three vec4 uniforms: Pl0 holds spin, cloud spin, cloud
     * amount and specular; Pl1 holds rim, terminator, back light and forward rim; Pl2 holds the
     * readiness flag and the detail index.
     */
    void planeta(AmPalcoQuadro q, ShaderInstance s, AmPalcoGl.Malha m, double[] p, double raio,
                        int tex0, int tex1, boolean doMod, double[] luz, float[] corLuz, float[] atm,
                        float[] amb, float[] rimCor, double giro, double giroN, double nuv, double esp, double rim,
                        double term, double contra, double rimFwd, double pronto, double detalhe) {
        // Skips when the position is missing or the radius is not positive.
        if (p == null || raio <= 0) return;
        RenderSystem.setShaderTexture(0, tex0);
        RenderSystem.setShaderTexture(1, tex1);
        s.m_173350_("Sampler0", tex0);
        s.m_173350_("Sampler1", tex1);
        AmPalcoGl.opaco(s);
        // Translates and then scales uniformly, so the unit sphere mesh ends up at the planet's
        // position with the planet's radius.
        modelo.identity().translate((float) p[0], (float) p[1], (float) p[2]).scale((float) raio);
        AmPalcoGl.u(s, "Modelo", modelo);
        AmPalcoGl.u(s, "CamPos", q.cam);
        AmPalcoGl.u(s, "Luz", luz); AmPalcoGl.u(s, "CorLuz", corLuz);
        AmPalcoGl.u(s, "Atm", atm); AmPalcoGl.u(s, "Amb", amb); AmPalcoGl.u(s, "RimCor", rimCor);
        AmPalcoGl.u(s, "Pl0", (float) giro, (float) giroN, (float) nuv, (float) esp);
        AmPalcoGl.u(s, "Pl1", (float) rim, (float) term, (float) contra, (float) rimFwd);
        AmPalcoGl.u(s, "Pl2", (float) pronto, (float) detalhe, 0, 0);
        AmPalcoGl.u(s, "Exposicao", new float[]{(float) q.exposicao});
        RenderSystem.enableDepthTest(); RenderSystem.depthMask(true);
        // ligar and desligar are paired through finally, so the computed-texture binding is undone
        // even if the draw throws.
        if (doMod) AmReinoCosmosTex.ligar();
        try {
            AmPalcoGl.desenhar(m, s, q.mv, q.proj);
        } finally {
            if (doMod) AmReinoCosmosTex.desligar();
        }
    }

    // ------------------------------------------------------------ s&oacute;lidos e inst&acirc;ncias

    void comuns(ShaderInstance s, AmPalcoQuadro q) {
        // Uniforms shared by every use of the solid shader: the frame lights set by estado, the
        // fog and the exposure.
        AmPalcoGl.u(s, "Amb", luzAmb);
        AmPalcoGl.u(s, "SolCor", luzSol);
        AmPalcoGl.u(s, "SolDir", luzDir);
        AmPalcoGl.u(s, "NevoaCor", NEVOA);
        AmPalcoGl.u(s, "Nevoa", new float[]{(float) NEVOA_D});
        AmPalcoGl.u(s, "Exposicao", new float[]{(float) q.exposicao});
    }

    /**
     * Room for 64 instances of 12 floats each: position xyz, x scale, quaternion xyzw, y scale, z
     * scale, tone and tint. The pods use the same layout.
     */
    final float[] instPerto = new float[64 * 12], instLonge = new float[64 * 12];
    /**
     * Culling values set by frustum and read by visivel. prof holds the view depth of the sphere
     * tested last.
     */
    double tanV, tanH, bordaV, bordaH, pxPorBloco, prof;
    /** abaixo deste tamanho na tela (px) a rocha usa a malha de longe. */
    static final double LOD_PX = 7.0;

    void frustum(AmPalcoQuadro q) {
        // o frustum do teste &eacute; 12% mais largo que o da c&acirc;mara
        double tv = Math.tan(Math.toRadians(q.fov) / 2);
        // The culling frustum is widened by 12%. At fov 70, tan 35° ≈ 0.700 gives tanV ≈ 0.784,
        // and at 1920×1080 tanH ≈ 1.394. bordaV and bordaH are 1/cos of the half-angles, which
        // scale a sphere's radius into a margin from the side planes.
        tanV = tv * 1.12;
        tanH = tanV * q.largura / Math.max(1, q.altura);
        bordaV = Math.sqrt(1 + tanV * tanV);
        bordaH = Math.sqrt(1 + tanH * tanH);
        // Uses the unwidened tangent: at a height of 1080 and tv of 0.700, one block at distance 1
        // covers about 771 pixels.
        pxPorBloco = q.altura * 0.5 / Math.max(1e-4, tv);
    }

    /** testa a esfera contra o frustum e guarda a profundidade dela em {@code prof}. */
    boolean visivel(AmPalcoQuadro q, double x, double y, double z, double raio) {
        // Moves the centre into view space, where the camera looks down -z, so prof = -z is the
        // depth. The sphere is rejected when it lies wholly behind the camera or outside a side
        // plane by more than its scaled radius.
        v4.set((float) x, (float) y, (float) z, 1); q.mv.transform(v4);
        prof = -v4.z;
        if (prof < -raio) return false;
        return Math.abs(v4.x) <= prof * tanH + raio * bordaH
                && Math.abs(v4.y) <= prof * tanV + raio * bordaV;
    }

    /**
     * O cintur&atilde;o de rochas, instanciado em lotes de 64, com a malha de longe para as
     * rochas pequenas na tela. As rochas se afastam do corpo do Leviat&atilde;.
     */
    void rochas(AmPalcoQuadro q) {
        // All three near meshes must exist. A missing far mesh is tolerated for each family
        // separately in the LOD test.
        ShaderInstance s = SOLIDO; if (s == null || mRochas[0] == null || mRochas[1] == null || mRochas[2] == null) return;
        int tex = AmReinoCosmosTex.id(2);
        RenderSystem.setShaderTexture(0, tex);
        s.m_173350_("Sampler0", tex);
        AmPalcoGl.opaco(s);
        comuns(s, q);
        // Modo says whether the computed rock texture is ready, as 1 or 0 in its second component.
        AmPalcoGl.u(s, "Modo", 1, AmReinoCosmosTex.pronta(2) ? 1 : 0, 0, 1);
        RenderSystem.enableDepthTest(); RenderSystem.depthMask(true);
        frustum(q);
        // o eixo do Leviat&atilde;: um segmento de comprimento levL a partir de lp
        boolean temLev = false;
        double lpx = 0, lpy = 0, lpz = 0, ldx = 0, ldy = 0, ldz = 0, levL = 0;
        AmMotor.AtorS lev = q.ator("leviata");
        if (lev != null && lev.vis > 0.02) {
            double[] lp = q.doShow(lev.pos);
            // The third column of the actor's rotation (entries 2, 5 and 8) is the body axis. The
            // body length is 2200 times the actor's scale, so the default scale of 0.09 gives 198.
            double[] rot = AmPalcoQuadro.rotAtor(lev.yaw, lev.pitch, lev.rolo);
            double bx = rot[2], by = rot[5], bz = rot[8];
            double bl = Math.sqrt(bx * bx + by * by + bz * bz);
            if (bl > 1e-9) { temLev = true; lpx = lp[0]; lpy = lp[1]; lpz = lp[2];
                ldx = bx / bl; ldy = by / bl; ldz = bz / bl; levL = 2200 * (lev.esc > 0 ? lev.esc : 0.09); }
        }
        // Rock tone brightens from 0.55 at night to 1.0 at sunrise, and to 1.09 at the 1.2 clamp.
        double lu = 0.55 + 0.45 * nascer, tau = t;
        var cam = q.cam;

        AmReinoCosmosTex.ligar();
        try {
        for (int f = 0; f < 3; f++) {
            int nP = 0, nL = 0;
            for (AmReinoCosmosCena.Rocha r : cena.rochas.get(f)) {
                // Rocks drift linearly with time. z is negated, the same convention the ponto
                // defaults use.
                double px = r.p[0] + r.deriva[0] * tau;
                double py = r.p[1] + r.deriva[1] * tau;
                double pz = -(r.p[2] + r.deriva[2] * tau);

                if (temLev) {
                    double rx = px - lpx, ry = py - lpy, rz = pz - lpz;
                    // Projects the rock onto the axis and clamps to [0, levL], which gives the
                    // closest point on the body segment. dd is the rock's distance from it.
                    double sl = AmPalcoRuido.clamp(rx * ldx + ry * ldy + rz * ldz, 0, levL);
                    double qx = rx - ldx * sl, qy = ry - ldy * sl, qz = rz - ldz * sl;
                    double dd = Math.sqrt(qx * qx + qy * qy + qz * qz);
                    double raio = 26 + r.s;
                    if (dd < raio && dd > 1e-6) {
                        // empurra a rocha para fora do corpo, menos na cauda
                        double emp = (raio - dd) * 0.9 * (1 - sl / levL * 0.5) / dd;
                        px += qx * emp; py += qy * emp; pz += qz * emp;
                    }
                }

                // encolhe a rocha que chega perto demais da c&acirc;mara
                double k = 1;
                double dcx = px - cam[0], dcy = py - cam[1], dcz = pz - cam[2];
                double dc = Math.sqrt(dcx * dcx + dcy * dcy + dcz * dcz);
                // The shrink starts at distance 1.6s + 2.5, where k is exactly 1. For s = 5 that
                // is 10.5; at distance 8, k = (8 - 3 - 0.8)/6.7 ≈ 0.63, and at 3.8 or closer the
                // rock is skipped.
                if (dc < r.s * 1.6 + 2.5)
                    k = AmPalcoRuido.clamp((dc - r.s * 0.6 - 0.8) / (r.s + 1.7), 0, 1);
                if (k <= 0) continue;
                // The bounding radius uses the rock's largest extent, shrunk by k, so culling
                // never clips a rock that is still on screen.
                double rad = r.s * r.raioMax * k;
                if (!visivel(q, px, py, pz, rad)) continue;

                // Relies on the prof just written by visivel. A rock of radius 2 at depth 300
                // covers 2/300·771 ≈ 5 px, below 7, so it takes the far mesh. The prof > rad check
                // keeps rocks the camera is inside on the near mesh.
                boolean longe = mRochasLonge[f] != null && prof > rad && rad / prof * pxPorBloco < LOD_PX;
                float[] inst = longe ? instLonge : instPerto;
                // giro em torno do eixo da rocha, composto com a orienta&ccedil;&atilde;o inicial q0
                double ang = (r.fase + r.giro * tau) * 0.5;
                double sa = Math.sin(ang), ca = Math.cos(ang);
                double ax = r.eixo[0] * sa, ay = r.eixo[1] * sa, az = r.eixo[2] * sa, aw = ca;
                double bx = r.q0[0], by = r.q0[1], bz = r.q0[2], bw = r.q0[3];
                // Offset of this instance inside the batch currently filling up, near or far.
                int j = (longe ? nL : nP) * 12;
                inst[j] = (float) px; inst[j + 1] = (float) py; inst[j + 2] = (float) pz;
                inst[j + 3] = (float) (r.s * r.esc[0] * k);
                inst[j + 4] = (float) (ax * bw + aw * bx + ay * bz - az * by);
                inst[j + 5] = (float) (ay * bw + aw * by + az * bx - ax * bz);
                inst[j + 6] = (float) (az * bw + aw * bz + ax * by - ay * bx);
                inst[j + 7] = (float) (aw * bw - ax * bx - ay * by - az * bz);
                inst[j + 8] = (float) (r.s * r.esc[1] * k);
                inst[j + 9] = (float) (r.s * r.esc[2] * k);
                inst[j + 10] = (float) (r.tom * lu);
                inst[j + 11] = r.tinta;

                // A full batch of 64 is drawn straight away and its counter reset, so the same
                // array is refilled for the next batch.
                if (longe) { if (++nL == 64) { lote(mRochasLonge[f], s, q, instLonge, nL); nL = 0; } }
                else if (++nP == 64) { lote(mRochas[f], s, q, instPerto, nP); nP = 0; }
            }
            // Draws the partial batches left over for this family before moving to the next one.
            if (nP > 0) lote(mRochas[f], s, q, instPerto, nP);
            if (nL > 0) lote(mRochasLonge[f], s, q, instLonge, nL);
        }
        } finally {
            AmReinoCosmosTex.desligar();
        }
    }

    /** zera o resto do lote e desenha as inst&acirc;ncias. */
    static void lote(AmPalcoGl.Malha m, ShaderInstance s, AmPalcoQuadro q, float[] inst, int n) {
        // Zeroes the slots past n, so data from the previous fuller batch is not uploaded again.
        if (n < 64) Arrays.fill(inst, n * 12, inst.length, 0f);
        AmPalcoGl.desenharInst(m, s, q.mv, q.proj, "Inst", inst, n);
    }

    // ---------------------------------------------------------------- naves e c&aacute;psulas

    /** naves da frota: {x, y, z, tamanho, inclina&ccedil;&atilde;o}. */
    static final double[][] NAVES = {
            {0, 0, 0, 120, 0.060},
            {-118, -34, 70, 64, -0.080},
            {128, 30, 104, 74, 0.100},
            {40, 58, 220, 46, 0},
    };
    /** esquadrilhas de c&aacute;psulas: {tempo, x, y, z, velocidade}. */
    static final double[][] ESQ = {
            {8.6, 62, 26, 66, 40}, {9.8, 104, 44, 78, 46},
            {10.95, 16, 16, 110, 58}, {11.0, 50, 36, 92, 42},
            {12.2, 132, 58, 66, 50}, {13.4, 84, 22, 104, 44},
            {14.8, 160, 66, 96, 40},
    };
    /** a forma&ccedil;&atilde;o em V: {lateral, recuo}. */
    static final int[][] FORMA_V = {{0, 0}, {-1, 1}, {1, 1}, {-2, 2}, {2, 2}};

    /** posi&ccedil;&atilde;o e rota&ccedil;&atilde;o da nave atual. */
    final double[] naveP = new double[3];
    /**
     * Row-major 3×3 rotation of the ship most recently set by naveEm. naLocal reads it together
     * with naveP.
     */
    final double[] naveM = new double[9];
    /**
     * 40 pods × 12 floats, in the rock instance layout.
     */
    final float[] podInst = new float[480];

    /** calcula posi&ccedil;&atilde;o e rota&ccedil;&atilde;o da nave i neste quadro. */
    void naveEm(int i) {
        // Places ship i relative to the fleet centre fc, with z negated. Each ship bobs by ±1.5
        // and turns by 0.06 per unit of t, offset by a phase of i·1.7. The rotation combines
        // rotations about x, y and z, with the z angle set to half the tilt.
        double[] n = NAVES[i];
        double fase = i * 1.7;
        naveP[0] = n[0] + fc[0];
        naveP[1] = n[1] + fc[1] + Math.sin(t * 0.4 + fase) * 1.5;
        naveP[2] = -n[2] + fc[2];
        double rx = n[4], ry = t * 0.06 + fase, rz = n[4] * 0.5;
        double cx = Math.cos(rx), sx = Math.sin(rx), cy = Math.cos(ry), sy = Math.sin(ry),
                cz = Math.cos(rz), sz = Math.sin(rz);
        double cxCz = cx * cz, cxSz = cx * sz, sxCz = sx * cz, sxSz = sx * sz;
        naveM[0] = cy * cz; naveM[1] = -cy * sz; naveM[2] = sy;
        naveM[3] = cxSz + sxCz * sy;
        naveM[4] = cxCz - sxSz * sy;
        naveM[5] = -sx * cy;
        naveM[6] = sxSz - cxCz * sy;
        naveM[7] = sxCz + cxSz * sy;
        naveM[8] = cx * cy;
    }

    /** leva um ponto local da nave atual para o mundo. */
    void naLocal(double lx, double ly, double lz, double[] out) {
        // Row-by-row product with naveM plus naveP. naveEm must have run for the intended ship
        // first.
        out[0] = naveM[0] * lx + naveM[1] * ly + naveM[2] * lz + naveP[0];
        out[1] = naveM[3] * lx + naveM[4] * ly + naveM[5] * lz + naveP[1];
        out[2] = naveM[6] * lx + naveM[7] * ly + naveM[8] * lz + naveP[2];
    }

    /** a dire&ccedil;&atilde;o de voo da esquadrilha e, unit&aacute;ria. */
    static double[] rumoEsq(int e) {
        // Mostly +z, slightly downward, with a sideways x part that grows by 0.03 per squadron.
        // Squadron 0 normalises (0.06, -0.03, 1).
        return norm(0.06 + 0.03 * e, -0.03, 1);
    }

    /** as naves da frota e as c&aacute;psulas das esquadrilhas. */
    void frota(AmPalcoQuadro q) {
        ShaderInstance s = SOLIDO;
        // Below a visibility of 0.01 the whole fleet is skipped, pods included.
        if (fv <= 0.01 || s == null) return;
        if (mNave != null) {
            // The hull look needs both hull textures. Otherwise the white texture is used for both
            // samplers, with a different Modo.
            boolean casco = tCasco != null && tCascoEmis != null;
            int t0 = casco ? tCasco.id() : AmPalcoLote.branco().id();
            int t1 = casco ? tCascoEmis.id() : AmPalcoLote.branco().id();
            RenderSystem.setShaderTexture(0, t0);
            RenderSystem.setShaderTexture(1, t1);
            s.m_173350_("Sampler0", t0);
            s.m_173350_("Sampler1", t1);
            AmPalcoGl.opaco(s);
            comuns(s, q);
            if (casco) {
                AmPalcoGl.u(s, "Modo", 0, 3, 0, 1);
                AmPalcoGl.u(s, "Cor", 1.15f, 1.15f, 1.20f);
                AmPalcoGl.u(s, "Emis", 1.60f, 1.60f, 1.60f);
            } else {
                AmPalcoGl.u(s, "Modo", 0, 0, 0, 0.25f);
            }
            RenderSystem.enableDepthTest(); RenderSystem.depthMask(true);
            for (int i = 0; i < NAVES.length; i++) {
                naveEm(i);
                // The mesh is scaled by half the ship's size, so the 120-unit flagship gets a
                // scale of 60.
                double esc = NAVES[i][3] / 2;
                // Set column by column: each column takes a column of the row-major naveM scaled
                // by esc, then the position. The result is translation × rotation × scale.
                modelo.set((float) (naveM[0] * esc), (float) (naveM[3] * esc), (float) (naveM[6] * esc), 0,
                        (float) (naveM[1] * esc), (float) (naveM[4] * esc), (float) (naveM[7] * esc), 0,
                        (float) (naveM[2] * esc), (float) (naveM[5] * esc), (float) (naveM[8] * esc), 0,
                        (float) naveP[0], (float) naveP[1], (float) naveP[2], 1);
                AmPalcoGl.u(s, "Modelo", modelo);
                AmPalcoGl.desenhar(mNave, s, q.mv, q.proj);
            }
        }
        // Pods need both their mesh and their texture.
        if (mPods == null || tPod == null) return;
        // at&eacute; 40 c&aacute;psulas, cinco por esquadrilha ativa
        int np = 0;
        for (int e = 0; e < ESQ.length && np < 40; e++) {
            // A squadron is active while |t - start| ≤ 7. Its visibility factor uses sss over the
            // band from 5 to 7 of |u|.
            double u = t - ESQ[e][0];
            if (Math.abs(u) > 7) continue;
            double[] dir = rumoEsq(e);
            double vis = fv * (1 - AmPalcoRuido.sss(5, 7, Math.abs(u)));
            // quaternion que leva +Z para o rumo
            double qx = -dir[1], qy = dir[0], qz = 0, qw = dir[2] + 1;
            double ql = Math.sqrt(qx * qx + qy * qy + qz * qz + qw * qw);
            qx /= ql; qy /= ql; qw /= ql;
            // Five pods per active squadron. With seven squadrons that is at most 35, under the
            // cap of 40.
            for (int k = 0; k < 5 && np < 40; np++, k++) {
                double[] p = podEm(e, k, dir, u);
                double sc = 1.15 * vis;
                int j = np * 12;
                podInst[j] = (float) p[0]; podInst[j + 1] = (float) p[1]; podInst[j + 2] = (float) p[2];
                podInst[j + 3] = (float) sc;
                podInst[j + 4] = (float) qx; podInst[j + 5] = (float) qy; podInst[j + 6] = (float) qz; podInst[j + 7] = (float) qw;
                podInst[j + 8] = (float) sc; podInst[j + 9] = (float) sc; podInst[j + 10] = 1; podInst[j + 11] = 0;
            }
        }
        if (np == 0) return;
        // Zeroes the unused tail, as lote does for rocks.
        Arrays.fill(podInst, np * 12, podInst.length, 0f);
        RenderSystem.setShaderTexture(0, tPod.id());
        s.m_173350_("Sampler0", tPod.id());
        AmPalcoGl.opaco(s);
        comuns(s, q);
        AmPalcoGl.u(s, "Modo", 1, 2, 0, 1);
        RenderSystem.enableDepthTest(); RenderSystem.depthMask(true);
        AmPalcoGl.desenharInst(mPods, s, q.mv, q.proj, "Inst", podInst, np);
    }

    final double[] podP = new double[3];

    /** a posi&ccedil;&atilde;o da c&aacute;psula k da esquadrilha e, em forma&ccedil;&atilde;o em V. */
    double[] podEm(int e, int k, double[] dir, double u) {
        // The squadron's leader moves along dir at vel·u, so before its start time (negative u) it
        // is still approaching. The lateral axis (-dz, 0, dx) is horizontal and perpendicular to
        // dir. Each V slot is 5 units, so pod 3 sits 10 to the side and 10 behind. The shared podP
        // is returned, so each result must be used before the next call.
        double vel = ESQ[e][4];
        double fase = e * 1.3;
        double bx = ESQ[e][1] + dir[0] * vel * u;
        double by = ESQ[e][2] + dir[1] * vel * u;
        double bz = -ESQ[e][3] + dir[2] * vel * u;
        // eixo lateral, no plano horizontal
        double lx = -dir[2], lz = dir[0], ll = Math.sqrt(lx * lx + lz * lz);
        lx /= ll; lz /= ll;
        int[] fo = FORMA_V[k];
        podP[0] = bx + lx * fo[0] * 5 - dir[0] * fo[1] * 5;
        podP[1] = by - dir[1] * fo[1] * 5 + Math.sin(t * 2 + fase + k) * 0.4;
        podP[2] = bz + lz * fo[0] * 5 - dir[2] * fo[1] * 5;
        return podP;
    }

    // ------------------------------------------------------------ halos e brilhos

    final AmPalcoLote lBrilho = new AmPalcoLote("cosmos_brilho", AmPalcoLote.Mistura.ADITIVO);
    /**
     * Four additive batches, cleared and refilled on every frame by the effect that owns them.
     */
    final AmPalcoLote lRaio = new AmPalcoLote("cosmos_raio", AmPalcoLote.Mistura.ADITIVO);
    final AmPalcoLote lTufo = new AmPalcoLote("cosmos_tufo", AmPalcoLote.Mistura.ADITIVO);
    final AmPalcoLote lDiam = new AmPalcoLote("cosmos_diamante", AmPalcoLote.Mistura.ADITIVO);

    /**
     * The stars are drawn with q.mvGiro, while the grains and dust use q.mv. halos must run before
     * diamante, because diamante reads h3. The blend and depth state is restored at the end for
     * whatever draws next.
     */
    @Override public void depoisDosCorpos(AmPalcoQuadro q, MultiBufferSource.BufferSource buffers) {
        if (cena == null) return;
        estado(q);
        RenderSystem.enableDepthTest();
        pontos(q, mEstrelas, tEstrela, 0, q.mvGiro);
        halos(q);
        pontos(q, mGraos, tBrilho, 1, q.mv);
        nebulosa(q);
        brilhos(q);
        pontos(q, mPoeira, tBrilho, 2, q.mv);
        saidaQuad(q);
        raios(q);
        diamante(q);
        AmReinoVida.eventos(q);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
    }

    /** estrelas, gr&atilde;os e poeira: malhas de pontos, aditivas. */
    void pontos(AmPalcoQuadro q, AmPalcoGl.Malha m, AmPalcoGl.Tex tex, int modo, Matrix4f mv) {
        // Depth test stays on but depth writes are off, so additive points are hidden by solid
        // bodies without hiding each other. modo 0, 1 and 2 tell the shader whether it is drawing
        // stars, grains or dust.
        ShaderInstance s = PONTOS;
        if (s == null || m == null || tex == null) return;
        RenderSystem.setShaderTexture(0, tex.id());
        s.m_173350_("Sampler0", tex.id());
        AmPalcoGl.aditivo(s);
        AmPalcoGl.u(s, "CamPos", q.cam);
        AmPalcoGl.u(s, "SolDir", solDir);
        AmPalcoGl.u(s, "Pontos", modo, (float) t, (float) kEst, (float) nascer);
        AmPalcoGl.u(s, "Exposicao", new float[]{(float) q.exposicao});
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        AmPalcoGl.desenhar(m, s, mv, q.proj);
    }

    /** um halo em volta do contorno de um planeta, recalculado a cada quadro. */
    static final class Halo {
        /**
         * Filled by encaixar: the silhouette centre and radius, the light direction in the halo's
         * plane, the same direction in the world, and a visibility flag.
         */
        final Matrix4f m = new Matrix4f();
        double cx, cy, cz, raio, ux, uy, tx, ty, tz;
        boolean vis;
    }

    /**
     * Encaixa o halo no contorno vis&iacute;vel da esfera (P, R) vista de {@code cam}, com o
     * quadro voltado para a c&acirc;mara e orientado para a luz.
     *
     * @return {@code true} se o halo &eacute; vis&iacute;vel neste quadro
     */
    static boolean encaixar(double[] cam, double[] P, double R,
                            double[] luz, double ext, Halo h) {
        // The silhouette circle sits at a distance D·fator from the camera, with radius
        // R·sqrt(fator), where fator = 1 - R²/D². For R = 240 and D = 480, fator = 0.75: the
        // circle is 360 away and has a radius of about 207.8.
        h.vis = false;
        if (P == null) return false;
        double dx = P[0] - cam[0], dy = P[1] - cam[1], dz = P[2] - cam[2];
        double D1 = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // c&acirc;mara dentro da esfera: sem halo
        if (D1 <= R * 1.0005) return false;
        // centro e raio do c&iacute;rculo de contorno
        double fator = 1 - R * R / (D1 * D1);
        double rr = R * Math.sqrt(fator);
        h.cx = cam[0] + dx * fator;
        h.cy = cam[1] + dy * fator;
        h.cz = cam[2] + dz * fator;
        h.raio = rr;
        // base: z aponta para a c&acirc;mara, x horizontal, y = z &times; x
        double zx = -dx / D1, zy = -dy / D1, zz = -dz / D1;
        double xx = zz, xz = -zx;
        double xl = Math.sqrt(xx * xx + xz * xz);
        if (xl < 1e-12) { zz += 1e-4; double zl = Math.sqrt(zx * zx + zy * zy + zz * zz);
            zx /= zl; zy /= zl; zz /= zl; xx = zz; xz = -zx;
            xl = Math.sqrt(xx * xx + xz * xz); }
        xx /= xl; xz /= xl;
        // y = z × x, simplified because x has no y part.
        double yx = zy * xz, yy = zz * xx - zx * xz, yz = -zy * xx;

        // a luz projetada no plano do halo
        double ux = luz[0] * xx + luz[2] * xz;
        double uy = luz[0] * yx + luz[1] * yy + luz[2] * yz;
        double norma = Math.hypot(ux, uy);
        if (norma == 0) norma = 1;
        h.ux = ux / norma; h.uy = uy / norma;
        // a mesma dire&ccedil;&atilde;o de volta no mundo
        h.tx = xx * h.ux + yx * h.uy;
        h.ty = yy * h.uy;
        h.tz = xz * h.ux + yz * h.uy;

        // The quad spans ext times the silhouette radius, so 1.6 leaves room for a glow outside
        // the rim.
        double escala = rr * ext;
        h.m.set((float) (xx * escala), 0, (float) (xz * escala), 0,
                (float) (yx * escala), (float) (yy * escala), (float) (yz * escala), 0,
                (float) (zx * escala), (float) (zy * escala), (float) (zz * escala), 0,
                (float) h.cx, (float) h.cy, (float) h.cz, 1);
        h.vis = true;
        return true;
    }

    /**
     * Reused every frame. h3 is refreshed in halos before the shader check, so diamante has it
     * even when the halo shader is missing.
     */
    final Halo hT = new Halo(), h3 = new Halo();

    /** os halos da Terra e do planeta escuro. */
    void halos(AmPalcoQuadro q) {
        // Radii are inflated slightly, by 1.004 and 1.002, so the halo sits just outside the drawn
        // sphere.
        encaixar(q.cam, pT, rT * 1.004, LUZ_T, 1.6, hT);
        encaixar(q.cam, p3, r3 * 1.002, solDir, 1.6, h3);

        ShaderInstance s = HALO;
        if (s == null || mQuad == null) return;
        AmPalcoGl.aditivo(s);
        AmPalcoGl.u(s, "Exposicao", new float[]{(float) q.exposicao});
        AmPalcoGl.u(s, "CorSol", 2.0f, 0.95f, 0.32f);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);

        // The Earth's halo uses fixed values, with its light direction taken from LUZ_T.
        if (hT.vis) {
            AmPalcoGl.u(s, "Modelo", hT.m);
            AmPalcoGl.u(s, "Cor", 0.22f, 0.48f, 1.35f);
            AmPalcoGl.u(s, "Halo0", (float) hT.ux, (float) hT.uy, 1.6f, 1);
            AmPalcoGl.u(s, "Halo1", 0.032f, 0, 0.08f, 0.18f);
            AmPalcoGl.desenhar(mQuad, s, q.mv, q.proj);
        }
        // o halo do planeta escuro cresce conforme o sol nasce
        if (h3.vis) {
            AmPalcoGl.u(s, "Modelo", h3.m);
            AmPalcoGl.u(s, "Cor", 0.30f, 0.12f, 0.55f);
            // The w component rises from 0.32 at night to 0.72 at nascer 1.
            AmPalcoGl.u(s, "Halo0", (float) h3.ux, (float) h3.uy, 1.6f, (float) (0.32 + 0.40 * nascer));
            AmPalcoGl.u(s, "Halo1", (float) (0.006 + 0.007 * nascer),
                    (float) (2.2 * AmPalcoRuido.ss(nascer / 0.45)), (float) (0.03 + 0.10 * nascer), 0.18f);
            AmPalcoGl.desenhar(mQuad, s, q.mv, q.proj);
        }
    }

    /** cantos do quadro corrente e um ponto de trabalho. */
    final double[] c0 = new double[3], c1 = new double[3], c2 = new double[3], c3 = new double[3];
    final double[] pw = new double[3];

    /** um retangulo no mundo, voltado para a c&acirc;mara, girado, com a cor pedida. */
    void bill(AmPalcoLote l, AmPalcoQuadro q, double x, double y, double z, double sx, double sy,
                     double giro, double r, double g, double b, double a) {
        // Faint quads with alpha at or below 0.002 are skipped. The camera's right and up axes are
        // rotated by giro and scaled to half-sizes, and the corners go counter-clockwise from
        // bottom-left with UVs from 0 to 1.
        if (a <= 0.002) return;
        double cg = Math.cos(giro), sg = Math.sin(giro), hx = sx * 0.5, hy = sy * 0.5;
        var R = q.camDireita;
        var U = q.camCima;
        double ax = (R[0] * cg + U[0] * sg) * hx, ay = (R[1] * cg + U[1] * sg) * hx, az = (R[2] * cg + U[2] * sg) * hx;
        double bx = (U[0] * cg - R[0] * sg) * hy, by = (U[1] * cg - R[1] * sg) * hy, bz = (U[2] * cg - R[2] * sg) * hy;
        c0[0] = x - ax - bx; c0[1] = y - ay - by; c0[2] = z - az - bz;
        c1[0] = x + ax - bx; c1[1] = y + ay - by; c1[2] = z + az - bz;
        c2[0] = x + ax + bx; c2[1] = y + ay + by; c2[2] = z + az + bz;
        c3[0] = x - ax + bx; c3[1] = y - ay + by; c3[2] = z - az + bz;
        l.quadUv(q, c0, c1, c2, c3, 0, 0, 1, 1, r, g, b, a);
    }

    /** o &acirc;ngulo na tela de uma dire&ccedil;&atilde;o do mundo. */
    static double giroDe(AmPalcoQuadro q, double dx, double dy, double dz) {
        // Projects the direction onto the camera axes. atan2(-vx, vy) is exactly the angle that
        // makes bill's y axis, U·cos - R·sin, point along that projection, so long quads line up
        // with their motion. The 1e-5 terms keep atan2 defined for directions along the view axis.
        var R = q.camDireita;
        var U = q.camCima;
        double vx = dx * R[0] + dy * R[1] + dz * R[2] + 1e-5;
        double vy = dx * U[0] + dy * U[1] + dz * U[2] + 1e-5;
        return Math.atan2(-vx, vy);
    }

    /** reparte o or&ccedil;amento (dado de pedido) por igual ao longo de um la&ccedil;o. */
    static final class Vazao {
        /**
         * k is the share to keep and acc accumulates it. With pedido 10 and dado 4, k = 0.4, and
         * vai returns true on calls 3, 5, 8 and 10, which makes exactly 4. A pedido of 0 or less
         * gives k 0, so nothing passes. The 1e-9 tolerance absorbs rounding.
         */
        double k = 1, acc;
        void de(int pedido, int dado) { k = pedido <= 0 ? 0 : Math.min(1, (double) dado / pedido); acc = 0; }
        boolean vai() { if (k >= 1) return true; acc += k; if (acc >= 1 - 1e-9) { acc -= 1; return true; } return false; }
    }
    /**
     * One instance shared by every effect. Each de call resets it before a loop.
     */
    final Vazao vz = new Vazao();

    /** a nebulosa do in&iacute;cio, que abre com o v&eacute;u e some at&eacute; t = 4,4. */
    void nebulosa(AmPalcoQuadro q) {
        // Skipped from t = 4.6 on. Entries hold position (z negated), spread, angle, size, colour
        // in 6 to 8, strength, spin rate and phase.
        if (t >= 4.6 || tTufo == null) return;
        lTufo.limpar(); lTufo.textura(tTufo);
        double some = 1 - AmPalcoRuido.sss(2.4, 4.4, t);
        var L = cena.nebulosa;

        // q.pedir grants part of the requested count, and vz spreads that grant evenly over the
        // list.
        vz.de(L.length, q.pedir(L.length));
        for (var n : L) {
            if (!vz.vai()) continue;
            // Tufts spread outward along their angle as the veil opens, squashed to 0.7
            // vertically.
            double sai = abre * (10 + n[3] * 0.5);
            double x = n[0] + Math.cos(n[4]) * sai, y = n[1] + Math.sin(n[4]) * sai * 0.7, z = -n[2];
            double dx = x - q.cam[0], dy = y - q.cam[1], dz = z - q.cam[2];
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // tufos perto demais da c&acirc;mara somem
            double perto = AmPalcoRuido.sss(n[5] * 0.18, n[5] * 0.6, d);
            // Flickers between 85% and 100% of full strength. The colour is premultiplied by k and
            // alpha stays at 1, as the additive batches use.
            double k = n[9] * some * perto * (0.85 + 0.15 * Math.sin(t * 0.8 + n[11]));
            if (k <= 0.003) continue;
            double tam = n[5] * (1 + 0.15 * abre);
            bill(lTufo, q, x, y, z, tam, tam, n[11] + n[10] * t, n[6] * k, n[7] * k, n[8] * k, 1);
        }
        lTufo.desenhar(q);
    }

    /** o sol nascendo, as fa&iacute;scas do in&iacute;cio e as luzes da frota e das c&aacute;psulas. */
    void brilhos(AmPalcoQuadro q) {
        // Everything goes into one batch, drawn once at the end.
        if (tBrilho == null) return;
        lBrilho.limpar();
        lBrilho.textura(tBrilho);
        var cam = q.cam;

        // o sol, longe na dire&ccedil;&atilde;o solDir
        if (nascer > 0.01) {
            // The sun is placed 1500 units from the camera along solDir, so it moves with the
            // camera like a body at infinity. Three nested sprites of 34, 120 and 420 give the
            // core and the outer glow.
            double k = AmPalcoRuido.ss(nascer / 0.7);
            double sx = cam[0] + solDir[0] * 1500, sy = cam[1] + solDir[1] * 1500,
                    sz = cam[2] + solDir[2] * 1500;
            lBrilho.sprite(q, sx, sy, sz, 34, 7.5 * k, 4.6 * k, 2.0 * k, 1);
            lBrilho.sprite(q, sx, sy, sz, 120, 1.6 * k, 0.75 * k, 0.28 * k, 0.9);
            lBrilho.sprite(q, sx, sy, sz, 420, 0.42 * k, 0.16 * k, 0.09 * k, 0.8);
        }

        // as fa&iacute;scas, que se afastam do centro com o v&eacute;u
        if (t < 4.3) {
            // Sparks: xy position, z, phase, outward distance, brightness and size. Each spark is
            // pushed away from the origin along its own angle as the veil opens.
            double kk = 1 - AmPalcoRuido.sss(2.6, 4.2, t);
            var F = cena.faiscas;
            vz.de(F.length, q.pedir(F.length));
            for (var m : F) {
                if (!vz.vai()) continue;
                double x = m[0], y = m[1], r0 = Math.hypot(x, y);
                double sai = abre * m[4];
                double an = Math.atan2(y, x);
                double px = x + Math.cos(an) * sai, py = y + Math.sin(an) * sai,
                        pz = -(m[2] + Math.sin(t * 0.7 + m[3]) * 0.6);
                // Sparks within 6 of the centre are dimmed to 30%.
                double k = kk * (0.35 + 0.65 * m[5]) * (r0 > 6 ? 1 : 0.3);
                lBrilho.sprite(q, px, py, pz, 0.25 + 0.5 * m[6], 0.6 * k, 0.45 * k, 1.3 * k, 1);
            }
        }

        // as luzes da frota
        if (fv > 0.01) {
            // 48 budget slots per ship match its maximum number of vai calls: 26 ring, 13 halo, 6
            // lower, 1 beacon and 2 position lights.
            vz.de(NAVES.length * 48, q.pedir(NAVES.length * 48));
            for (int i = 0; i < NAVES.length; i++) {
                naveEm(i);
                double R = NAVES[i][3] / 2, fase = i * 1.7, pisca = 0.5 + 0.5 * Math.sin(t * 2.2 + fase),
                        pisca2 = Math.max(0, Math.sin(t * 3.1 + fase * 2));
                // o anel de luzes da borda
                for (int j = 0; j < 26; j++) {
                    // 26 lights on a ring at 1.06R, rotating slowly. Every second one also gets a
                    // larger, fainter glow.
                    double a = j / 26.0 * Math.PI * 2 + t * 0.06 + fase;
                    naLocal(Math.cos(a) * R * 1.06, R * 0.022, Math.sin(a) * R * 1.06, pw);
                    if (vz.vai())
                        lBrilho.sprite(q, pw[0], pw[1], pw[2], R * 0.09, 2.2 * fv, 0.75 * fv, 0.22 * fv, 1);
                    if (j % 2 == 0 && vz.vai())
                        lBrilho.sprite(q, pw[0], pw[1], pw[2], R * 0.20, 0.55 * fv, 0.18 * fv, 0.05 * fv, 0.8);
                }
                // as luzes de baixo
                for (int j = 0; j < 6; j++) {
                    // Six lights under the hull at 0.45R, with their red channel flickering.
                    double a = j / 6.0 * Math.PI * 2 + t * 0.06;
                    naLocal(Math.cos(a) * R * 0.45, -R * 0.26, Math.sin(a) * R * 0.45, pw);
                    if (vz.vai())
                        lBrilho.sprite(q, pw[0], pw[1], pw[2], R * 0.16, 1.6 * fv * (0.6 + 0.4 * Math.sin(t * 6 + j)),
                                1.2 * fv, 0.45 * fv, 1);
                }
                // o farol do topo
                naLocal(0, R * 0.60, 0, pw);
                // pisca2 is max(0, sin), so the beacon is dark for half of each cycle and grows up
                // to 1.5 times its base size.
                if (vz.vai())
                    lBrilho.sprite(q, pw[0], pw[1], pw[2], R * 0.10 * (0.5 + pisca2), 2.4 * pisca2 * fv,
                            2.2 * pisca2 * fv, 2.0 * pisca2 * fv, 1);
                // as luzes de posi&ccedil;&atilde;o, uma de cada lado
                for (int lado = 0; lado < 2; lado++) {
                    // Two red lights on opposite sides at a = 0 and π, pulsing with pisca.
                    double a = lado * Math.PI;
                    naLocal(Math.cos(a + fase) * R * 1.08, 0, Math.sin(a + fase) * R * 1.08, pw);
                    if (!vz.vai()) continue;
                    lBrilho.sprite(q, pw[0], pw[1], pw[2], R * 0.12 * (0.4 + pisca), 2.6 * pisca * fv, 0.25 * pisca * fv,
                            0.2 * pisca * fv, 1);
                }
            }
            // o brilho e o rastro de cada c&aacute;psula
            vz.de(70, q.pedir(70));
            for (int e = 0; e < ESQ.length; e++) {
                double u = t - ESQ[e][0];
                if (Math.abs(u) > 7) continue;
                double[] dir = rumoEsq(e);
                double vis = fv * (1 - AmPalcoRuido.sss(5, 7, Math.abs(u)));
                double gr = giroDe(q, dir[0], dir[1], dir[2]);
                for (int k = 0; k < 5; k++) {
                    double[] p = podEm(e, k, dir, u);
                    // A glow 1.6 behind the pod and a 1.4×12.6 trail 8 behind it, the trail turned
                    // by giroDe to follow the flight direction.
                    if (vz.vai())
                        lBrilho.sprite(q, p[0] - dir[0] * 1.6, p[1] - dir[1] * 1.6, p[2] - dir[2] * 1.6, 2.6, 1.0 * vis,
                                0.55 * vis, 1.6 * vis, 1);
                    if (vz.vai())
                        bill(lBrilho, q, p[0] - dir[0] * 8.0, p[1] - dir[1] * 8.0, p[2] - dir[2] * 8.0, 1.4, 12.6, gr,
                                0.45 * vis, 0.22 * vis, 0.80 * vis, 1);
                }
            }
        }

        lBrilho.desenhar(q);
    }

    /** os raios do sol, os feixes das naves grandes e o g&aacute;s da sa&iacute;da. */
    void raios(AmPalcoQuadro q) {
        // Rays, beams and gas share one batch, drawn once at the end.
        if (tRaio == null) return;
        lRaio.limpar();
        lRaio.textura(tRaio);
        var cam = q.cam;

        // os raios do sol
        if (nascer > 0.01) {
            double k = AmPalcoRuido.ss(nascer / 0.7);
            double sx = cam[0] + solDir[0] * 1500, sy = cam[1] + solDir[1] * 1500,
                    sz = cam[2] + solDir[2] * 1500;
            // One long streak of 22 by 748 and six shorter ones spread over half a turn, with
            // lengths between 128 and 320. The angles have the same form giroDe returns.
            lRaio.sprite(q, sx, sy, sz, 22, 748, Math.atan2(-1, 1e-5), 0, 0, 1, 1, 1.5 * k, 0.8 * k, 0.32 * k, 1);
            for (int i = 0; i < 6; i++) {
                double a = i / 6.0 * Math.PI + 0.25 + t * 0.03;
                lRaio.sprite(q, sx, sy, sz, 16, 16 * (14 + 6 * Math.sin(i * 2.3 + t)),
                        Math.atan2(-Math.cos(a), Math.sin(a)), 0, 0, 1, 1, 0.9 * k, 0.45 * k, 0.17 * k, 0.8);
            }
        }

        // dois feixes de luz sob cada nave grande
        if (fv > 0.01) {
            // 6 slots: only ships 0, 1 and 2 are 64 or larger, and each gets two beams.
            vz.de(6, q.pedir(6));
            for (int i = 0; i < NAVES.length; i++) {
                if (NAVES[i][3] < 64) continue;
                naveEm(i);
                double R = NAVES[i][3] / 2, fase = i * 1.7;
                for (int lado = -1; lado <= 1; lado += 2) {
                    double a = lado * 0.5 + 0.45 * Math.sin(t * 0.35 + fase + lado);
                    // Each beam points down and back, swaying sideways with its own phase.
                    var dir = norm(Math.sin(a) * 0.55, -0.62, -0.56 + 0.20 * Math.cos(a));
                    // Starts under the hull, 0.30R to either side of its centre.
                    naLocal(lado * R * 0.30, -R * 0.27, 0, pw);
                    double comp = 210;
                    // o quadro fica centrado no meio do feixe
                    double mx = pw[0] + dir[0] * comp * 0.5, my = pw[1] + dir[1] * comp * 0.5,
                            mz = pw[2] + dir[2] * comp * 0.5;
                    if (!vz.vai()) continue;
                    // The quad is 0.42R wide and 210 long, lined up with the beam's projection on
                    // screen.
                    bill(lRaio, q, mx, my, mz, R * 0.42, comp, giroDe(q, dir[0], dir[1], dir[2]), 0.20 * fv, 0.16 * fv,
                            0.34 * fv, 1);
                }
            }
        }

        // o g&aacute;s da sa&iacute;da, passando pela c&acirc;mara
        if (saida > 0.002) {
            // Gas entries: lateral offsets, speed, phase, aspect, size, strength and colour in 7
            // to 9. Positions are relative to the camera, so the gas stays with the view.
            var fw = q.camFrente;
            var rt = q.camDireita;
            var up = q.camCima;
            var G = cena.gas;
            vz.de(G.length, q.pedir(G.length));
            for (var g : G) {
                // Each puff's depth counts down from 70 to about 2, then wraps back to 70.
                double z = 70 - (t * g[2] + g[3]) % 68;
                // Fades in between depths 70 and 52 and out between 7 and 1.5. The budget only
                // counts puffs strong enough to pass the 0.004 cutoff.
                double k = saida * AmPalcoRuido.sss(70, 52, z) * AmPalcoRuido.sss(1.5, 7, z) * g[6];
                if (k < 0.004 || !vz.vai()) continue;
                // Near puffs crowd the centre of the view (scale 0.45 at depth 7) and far ones
                // spread wider (1.35 at depth 70).
                double sc = 0.35 + z / 70;
                double ox = g[0] * sc, oy = g[1] * sc;
                double dx = fw[0] * z + rt[0] * ox + up[0] * oy;
                double dy = fw[1] * z + rt[1] * ox + up[1] * oy;
                double dz = fw[2] * z + rt[2] * ox + up[2] * oy;
                double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
                bill(lRaio, q, cam[0] + dx, cam[1] + dy, cam[2] + dz, g[5], g[5] * g[4],
                        giroDe(q, dx / dl, dy / dl, dz / dl), g[7] * k, g[8] * k, g[9] * k, 1);
            }
        }

        lRaio.desenhar(q);
    }

    /** o quadro da sa&iacute;da, cobrindo a tela &agrave; frente da c&acirc;mara. */
    void saidaQuad(AmPalcoQuadro q) {
        ShaderInstance s = SAIDA;
        if (saida <= 0.002 || s == null || mQuad == null) return;
        double[] fw = q.camFrente, rt = q.camDireita, up = q.camCima, cam = q.cam;
        // a 46 blocos, um pouco maior que o campo de vis&atilde;o
        double dist = 46, hh = dist * Math.tan(Math.toRadians(q.fov) / 2) * 1.08, hw = hh * q.largura / Math.max(1, q.altura);
        // The columns are right × half-width, up × half-height and minus forward, with the
        // translation placing the quad 46 ahead of the camera.
        modelo.set((float) (rt[0] * hw), (float) (rt[1] * hw), (float) (rt[2] * hw), 0,
                (float) (up[0] * hh), (float) (up[1] * hh), (float) (up[2] * hh), 0,
                (float) -fw[0], (float) -fw[1], (float) -fw[2], 0,
                (float) (cam[0] + fw[0] * dist), (float) (cam[1] + fw[1] * dist), (float) (cam[2] + fw[2] * dist), 1);
        AmPalcoGl.alfa(s);
        AmPalcoGl.u(s, "Modelo", modelo);
        // Drawn with alpha blending and no depth writes. Saida carries 6% of the exit value and t.
        AmPalcoGl.u(s, "Saida", (float) (saida * 0.06), (float) t, 0, 0);
        AmPalcoGl.u(s, "Exposicao", new float[]{(float) q.exposicao});
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        AmPalcoGl.desenhar(mQuad, s, q.mv, q.proj);
    }

    /** o brilho no contorno do planeta escuro, do lado do sol, enquanto ele nasce. */
    void diamante(AmPalcoQuadro q) {
        // Needs h3 from halos in this same frame, and only shows while nascer is between 0.05 and
        // 1.15.
        if (!h3.vis || nascer <= 0.05 || nascer >= 1.15 || tBrilho == null) return;
        double rr = h3.raio * 1.002;
        // The point on the silhouette facing the light, nudged 0.2% outward.
        double x = h3.cx + h3.tx * rr, y = h3.cy + h3.ty * rr, z = h3.cz + h3.tz * rr;
        // Rises from 0 at nascer 0.05 to 1 at 0.5, and returns to 0 at 0.95. Past that the clamp
        // holds the angle at π, so k stays near 0 until the 1.15 cutoff.
        double k = Math.sin(Math.PI * AmPalcoRuido.clamp((nascer - 0.05) / 0.90, 0, 1));
        lDiam.limpar();
        lDiam.textura(tBrilho);
        lDiam.sprite(q, x, y, z, h3.raio * 0.08, 3.2 * k, 1.7 * k, 0.6 * k, 1);
        lDiam.sprite(q, x, y, z, h3.raio * 0.30, 0.7 * k, 0.28 * k, 0.12 * k, 0.8);
        // desenhado por cima de tudo
        RenderSystem.disableDepthTest();
        lDiam.desenhar(q);
        RenderSystem.enableDepthTest();
    }
}
