/*
 * Builds and draws one scene: a road extruded along a Catmull-Rom path, a small planet with a
 * house, tree, car and figure on it, a palace, cloud groups, a tree canopy, drifting sparks and
 * wind streaks. preparar is called repeatedly and advances one stage per successful call: it reads
 * the scenario and requests textures, starts background mesh builds, then uploads the finished
 * meshes and finally binds the textures. Each frame desenhar runs before depoisDosCorpos. desenhar
 * sets corte, verCopa, dCopa and the per-frame tuft buffer qt, and depoisDosCorpos reads them to
 * draw the nearer half of the clouds. liberar drops the GPU handles and resets the stage counter
 * so preparar starts over.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.IntToDoubleFunction;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;

/**
 * Scene registered under the id "serpente". Shader fields are static, while meshes, textures and
 * per-frame buffers belong to the instance.
 */
public final class AmReinoSerpente extends AmReino {

    /**
     * Runs only on the client, on the mod event bus. Each callback stores the compiled shader in
     * one of the static fields below, so those fields stay null until shader registration has
     * happened.
     */
    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Shaders {
        private Shaders() {}
        @SubscribeEvent
        public static void registrarAmReinoSerpente(RegisterShadersEvent e) {
            // Every shader in this scene uses the same vertex format,
            // DefaultVertexFormat.f_85811_.
            AmPalcoGl.registrar(e, "am_reino_serpente_ceu", DefaultVertexFormat.f_85811_, s -> CEU = s);
            AmPalcoGl.registrar(e, "am_reino_serpente_inferno", DefaultVertexFormat.f_85811_, s -> INFERNO = s);

            AmPalcoGl.registrar(e, "am_reino_serpente_estrada", DefaultVertexFormat.f_85811_, s -> ESTRADA = s);
            AmPalcoGl.registrar(e, "am_reino_serpente_corpos", DefaultVertexFormat.f_85811_, s -> CORPOS = s);
            AmPalcoGl.registrar(e, "am_reino_serpente_planeta", DefaultVertexFormat.f_85811_, s -> PLANETA = s);
            AmPalcoGl.registrar(e, "am_reino_serpente_capim", DefaultVertexFormat.f_85811_, s -> CAPIM = s);
            AmPalcoGl.registrar(e, "am_reino_serpente_copa", DefaultVertexFormat.f_85811_, s -> COPA = s);
        }
    }

    /**
     * Shared by all instances. Every draw path checks its shader for null and skips that pass, so
     * the scene can draw partly before registration has run.
     */
    static ShaderInstance CEU, INFERNO;

    static ShaderInstance ESTRADA, CORPOS, PLANETA, CAPIM, COPA;

    /**
     * Normalised sun direction shared by the sky, road, bodies, grass and canopy. luzCorpos
     * returns the same three numbers unnormalised.
     */
    static final double[] SOL_DIR = AmReinoSerpenteGeo.norm(-0.45, 0.5, -0.75);
    static final double[] SOL_COR = {1.25, 0.86, 0.48};
    static final double[] CEU_COR = {0.30, 0.17, 0.22};
    static final double[] CHAO_COR = {0.36, 0.12, 0.03};

    static final double[] NEVOA_COR = {0.83, 0.33, 0.075};

    /**
     * Fog density. The same value goes to the cloud light, the inferno shader (second component of
     * "Inferno"), the lit meshes through luz, and the canopy.
     */
    static final double NEVOA_D = 0.0022;
    static final double[] AMB_CENA = {0.62, 0.48, 0.44};
    static final double[] SOL_CENA = {1.15, 0.92, 0.66};

    /**
     * Light and shadow tints for ordinary cloud tufts. The _LONGE pair is used for tufts whose
     * tower flag is set (slot 8 of tufo and qt).
     */
    static final double[] LUZ = {1.15, 0.72, 0.19}, SOM = {0.35, 0.068, 0.025};

    static final double[] LUZ_LONGE    = {1.00, 0.55, 0.15}, SOM_LONGE    = {0.30, 0.070, 0.030};

    /**
     * Canopy clump tints plus the silver and near-fade parameters that macos hands to
     * AmReinoSerpenteCopa.desenhar.
     */
    static final double[] LUZ_COPA = {0.17, 0.44, 0.055},  SOM_COPA = {0.010, 0.040, 0.012};
    static final double PRATA_COPA = 0.25;
    static final double PERTO_COPA0 = 0.25, PERTO_COPA1 = 1.4;

    /**
     * Sent as the "Eixo" uniform of the planet shader in desenharPlaneta.
     */
    static final double[] EIXO_TRILHA = AmReinoSerpenteGeo.norm(0.3, 0.2, 1.0);

    /**
     * Upper bound on the total number of tufts drawn per frame, summed over groups by somaLod.
     * escolherTufos bisects a distance so that the sum stays at or below it.
     */
    static final double ORCAMENTO_LOD = 650.0;
    /**
     * N_FOLHAS caps the leaf quads per frame. N_FAGULHAS and N_RAJADAS cap sparks and streaks.
     * LADO_FOLHAS is the side in pixels of the leaf texture.
     */
    static final int N_FOLHAS = 220;
    static final int N_MACOS = 130;
    static final int N_FAGULHAS = 220;
    static final int N_RAJADAS = 26;
    static final int LADO_FOLHAS = 256;

    /**
     * TEX_NOME, TEX_TAM, TEX_REPETE and TEX_PINTURA are parallel arrays indexed together. Entry i
     * becomes texCorpos[i] and is bound to shader texture unit i in desenharCorpos, so their order
     * fixes the unit numbers 0 to 6.
     */
    static final String[] TEX_NOME = {"serpente_marmore","serpente_trelica","serpente_telhas",
            "serpente_reboco","serpente_telha_verm","serpente_madeira","serpente_casca"};

    static final int[][]  TEX_TAM  = {{128,128},{128,128},{128,128},{128,64},{128,128},{64,128},{64,256}};

    static final boolean[] TEX_REPETE = {true,false,true,true,true,true,true};

    static final AmPalcoGl.Pintura[] TEX_PINTURA = {
            AmReinoSerpenteCena::pintarMarmore,   AmReinoSerpenteCena::pintarTrelica,
            AmReinoSerpenteCena::pintarTelhas,  AmReinoSerpenteCena::pintarReboco,
            AmReinoSerpenteCena::pintarTelhaVerm, AmReinoSerpenteCena::pintarMadeira,
            AmReinoSerpenteCena::pintarCasca};
    /**
     * estShow holds road points as read from the scenario. est holds the same points with z
     * negated by w, which is the form used for meshes.
     */
    double[][] estShow;
    double[][] est;
    /**
     * passo is the spacing between road points, used for the arc coordinate i*passo in estrada.
     * lerCenario keeps it at least 0.1. larg is the full road width.
     */
    double passo = 2.0, larg = 7.5;
    /**
     * Head placement defaults. Each can be overridden from the scenario object "cabeca".
     */
    double[] cabecaP = {0, -3.2, -17}; double cabecaYaw = 0, cabecaEmpina = 3;

    /**
     * Planet centre and radius in scenario coordinates. The dir* vectors point from the centre to
     * each surface piece and become world "up" vectors through cimaDe.
     */
    double[] planetaC = {2, 31, 178}; double planetaR = 9.5;
    double[] dirArvore = AmReinoSerpenteGeo.norm(0.0, 0.72, 0.69);
    double[] dirCasa   = {0, 1, 0};
    double[] dirCarro = AmReinoSerpenteGeo.norm(-0.62, 0.78, -0.10);
    double[] dirKaioh = AmReinoSerpenteGeo.norm(0.05, 0.93, -0.36);

    /**
     * Palace position in scenario coordinates and yaw in degrees. planeta turns them into the
     * gPalacio transform.
     */
    double[] palacioP = {64, -7, 112}; double palacioYaw = -90;
    double corS0 = 126.697, corV = 4.6, corT0 = 15.0;

    /**
     * Height of the inferno ring. desenhar re-centres the ring under the camera's x and z every
     * frame.
     */
    double infernoY = -80;

    /**
     * Stage counter for preparar. It stays unchanged while a stage waits and is reset to 0 by
     * liberar.
     */
    int passoPrep;
    AmPalcoGl.Malha malhaEstrada, malhaInferno, malhaPalacio, malhaPecas, malhaPlaneta, malhaCapim;
    AmPalcoGl.Tex texFolhas, texRastro, texCapim, texFolhagem;

    final AmPalcoGl.Tex[] texCorpos = new AmPalcoGl.Tex[TEX_NOME.length];

    /**
     * Values derived by planeta: pkC is the world planet centre, the m* arrays are placement bases
     * for the surface pieces, copaC is the canopy centre and aplanar lists the four surface up
     * vectors. The background mesh builders receive these.
     */
    double[] pkC;
    double[] mCasa, mArv, mCarro, mKaioh;
    double[] upArv;
    double[] copaC;
    double[][] aplanar;
    double[] gPalacio;

    /**
     * Nine floats per tuft: world x, y, z (z already negated), size, variant, twist, stretch,
     * animation phase and tower flag.
     */
    float[] tufo = new float[0];
    int nTufos;

    /**
     * Seven doubles per group: centre x, y, z, bounding radius, tuft count n, index of the first
     * tuft, and the minimum count to draw. ordem lists each group's tufts in farthest-point order
     * as global tuft indices. dGrupo holds each group's distance for the current frame.
     */
    double[] grupo = new double[0];
    int nGrupos;
    int[] ordem = new int[0];
    double[] dGrupo = new double[0];

    /**
     * Per-frame selection of tufts, ten floats each: position, size, alpha, variant, twist,
     * stretch, far flag and view depth. The array holds 1000 tufts at most.
     */
    float[] qt = new float[10000];
    int nqt;

    /**
     * Leaves use seven doubles each, canopy clumps eight and sparks four. The arrays start empty,
     * so the draw code skips them until gerarFolhas has run.
     */
    double[] folha = new double[0], maco = new double[0], fagulha = new double[0];
    int nFolhasQuadro;
    double folhaEsc = 1.0;

    /**
     * View depth that splits the clouds between desenhar and depoisDosCorpos. At -1e9 desenhar
     * takes every tuft and depoisDosCorpos gets the empty range [-1e9, -1e9), which draws nothing.
     */
    double corte = -1e9;

    final AmPalcoNuvens nuv = new AmPalcoNuvens(1000);

    final AmReinoSerpenteCopa copa = new AmReinoSerpenteCopa(N_MACOS);

    final AmPalcoLote lFolhas   = new AmPalcoLote("serpente_folhas", AmPalcoLote.Mistura.ALFA);
    final AmPalcoLote lFagulhas = new AmPalcoLote("serpente_fagulhas", AmPalcoLote.Mistura.ADITIVO);
    final AmPalcoLote lRajadas  = new AmPalcoLote("serpente_rajadas", AmPalcoLote.Mistura.ADITIVO);

    /**
     * Scratch corners reused for every leaf quad, so folhas allocates nothing per leaf.
     */
    private final double[] c0 = new double[3], c1 = new double[3], c2 = new double[3], c3 = new double[3];

    /**
     * Background mesh builds started in stage 0. Each is set back to null once its mesh has been
     * uploaded.
     */
    private CompletableFuture<AmPalcoGl.MalhaB> futPalacio, futPecas, futPlaneta, futCapim;

    /**
     * Fixes the cloud lighting once: sun and fog from the static constants, with fog height terms
     * set to zero.
     */
    public AmReinoSerpente() {
        AmPalcoNuvens.Luz l = nuv.luz;
        l.solDir = SOL_DIR; l.solCor = SOL_COR;
        l.nevoaCor = NEVOA_COR; l.nevoaD = NEVOA_D;
        l.nevoaAltBase = 0;
        l.nevoaAltEsc = 0;
        l.nevoaK = 1.0;
        l.prata = 0.75;
        l.perto0 = 1.5;
        l.perto1 = 9.0;
    }

    public String id() { return "serpente"; }

    /**
     * Each field falls back to its current value when the scenario lacks it. obj returns null for
     * a missing sub-object, and that null is passed on to num and v3 together with the default.
     * The road needs at least 4 valid points, otherwise estradaPadrao is used.
     */
    void lerCenario() {
        var c = AmPalcoDados.cenario("reino_serpente");
        double[][] e = pontos(c, "estrada");
        estShow = e != null && e.length >= 4 ? e : estradaPadrao();
        passo      = Math.max(0.1, AmPalcoDados.num(c, "passo", passo));
        larg       = AmPalcoDados.num(c, "larg", larg);
        var cab = obj(c, "cabeca");
        cabecaP      = v3(cab, "p", cabecaP);
        cabecaYaw    = AmPalcoDados.num(cab, "yaw", cabecaYaw);
        cabecaEmpina = AmPalcoDados.num(cab, "empina", cabecaEmpina);
        var pl = obj(c, "planeta");
        planetaC   = v3(pl, "c", planetaC);
        planetaR   = AmPalcoDados.num(pl, "r", planetaR);
        dirArvore = v3(pl, "arvore", dirArvore);
        dirCasa   = v3(pl, "casa", dirCasa);
        dirCarro  = v3(pl, "carro", dirCarro);
        dirKaioh  = v3(pl, "kaioh", dirKaioh);
        var pa = obj(c, "palacio");
        palacioP   = v3(pa, "p", palacioP);
        palacioYaw = AmPalcoDados.num(pa, "yaw", palacioYaw);
        var co = obj(c, "corredor");
        corS0 = AmPalcoDados.num(co, "s0", corS0);
        corV  = AmPalcoDados.num(co, "v", corV);
        corT0 = AmPalcoDados.num(co, "t0", corT0);
        infernoY = AmPalcoDados.num(c, "infernoY", infernoY);

        // est is rebuilt from estShow on every read, so the two always have the same length.
        est = new double[estShow.length][];
        for (int i = 0; i < estShow.length; i++) est[i] = w(estShow[i]);
    }

    static JsonObject obj(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : null;
    }

    /**
     * Copies the first three components. A shorter or missing vector yields the default array
     * itself, not a copy.
     */
    static double[] v3(JsonObject o, String k, double[] padrao) {
        double[] v = AmPalcoDados.vet(o, k, padrao);
        return v != null && v.length >= 3 ? new double[]{v[0], v[1], v[2]} : padrao;
    }

    /**
     * A single element that is not an array of at least three numbers discards the whole list, and
     * lerCenario then uses the default road.
     */
    static double[][] pontos(JsonObject o, String k) {
        if (o == null || !o.has(k) || !o.get(k).isJsonArray()) return null;
        JsonArray a = o.getAsJsonArray(k);
        double[][] p = new double[a.size()][];
        for (int i = 0; i < a.size(); i++) {
            JsonElement e = a.get(i);
            if (!e.isJsonArray() || e.getAsJsonArray().size() < 3) return null;
            JsonArray q = e.getAsJsonArray();
            p[i] = new double[]{q.get(0).getAsDouble(), q.get(1).getAsDouble(), q.get(2).getAsDouble()};
        }
        return p;
    }

    /**
     * Scenario-to-world conversion used for every position read from the scenario: z is negated, x
     * and y are kept.
     */
    static double[] w(double[] p) { return new double[]{p[0], p[1], -p[2]}; }

    /**
     * Samples the built-in control points at spacing 1.0 and keeps every other sample, which gives
     * roughly 2-unit spacing, the same as the default passo. Example: 7 samples give (7+1)/2 = 4
     * kept, at indices 0, 2, 4 and 6.
     */
    static double[][] estradaPadrao() {
        double[][] ctrl = {
                {0,0.5,-12},{0,0.6,0},
                {-7,1.2,15},{-16,2.0,32},{0,2.2,54},{16,2.0,76},{0,3.0,98},{-16,4.0,120},
                {-2,5.0,138},{8,6.0,152},{7,9.5,165},{1,14.5,173},{-3,18.5,176.5}};
        double[][] pts = caminho(ctrl, 1.0);
        double[][] o = new double[(pts.length + 1) / 2][];
        for (int i = 0; i < pts.length; i += 2) o[i / 2] = pts[i];
        return o;
    }

    // Centripetal Catmull-Rom through the control points, resampled at equal arc-length steps.
    static double[][] caminho(double[][] ctrl, double passo) {
        List<double[]> P = new ArrayList<>(List.of(ctrl));
        // Adds a phantom point at each end by reflecting the neighbour, so the first and last real
        // points are interpolated too. For the default road the phantom before {0,0.5,-12} is
        // {0,0.4,-24}.
        P.add(0, mais(P.get(0), menos(P.get(0), P.get(1))));
        P.add(mais(P.get(P.size() - 1), menos(P.get(P.size() - 1), P.get(P.size() - 2))));
        List<double[]> fino = new ArrayList<>();
        for (int i = 0; i + 3 < P.size(); i++) {
            double[] p0 = P.get(i), p1 = P.get(i+1), p2 = P.get(i+2), p3 = P.get(i+3);

            // Knot spacing is the square root of chord length, the centripetal form. The 1e-6
            // keeps coincident points from giving a zero divisor in mixT.
            double t0 = 0, t1 = t0 + Math.sqrt(dist(p0, p1)) + 1e-6;
            double t2 = t1 + Math.sqrt(dist(p1, p2)) + 1e-6;
            double t3 = t2 + Math.sqrt(dist(p2, p3)) + 1e-6;
            // Four samples per passo of chord length, with at least 4. Example: a 12-unit chord at
            // passo 1 gives 48 samples.
            int n = Math.max(4, (int) Math.ceil(dist(p1, p2) / passo * 4));
            for (int j = 0; j < n; j++) {
                // j stops before n, so the end of a segment is supplied by the start of the next
                // one. The final control point is added separately after the loop.
                double t = t1 + (t2 - t1) * j / n;
                // Barry-Goldman pyramid: three linear blends, then two, then one, each
                // reparameterised over its own knot interval.
                double[] A1 = mixT(p0, p1, t, t0, t1), A2 = mixT(p1, p2, t, t1, t2), A3 = mixT(p2, p3, t, t2, t3);
                double[] B1 = mixT(A1, A2, t, t0, t2), B2 = mixT(A2, A3, t, t1, t3);
                fino.add(mixT(B1, B2, t, t1, t2));
            }
        }
        fino.add(ctrl[ctrl.length - 1].clone());
        // Running arc length over the dense samples. It is resampled at every multiple of passo,
        // and the 1e-6 tolerance lets a point exactly at the full length be kept.
        double[] acum = new double[fino.size()];
        for (int i = 1; i < fino.size(); i++) acum[i] = acum[i - 1] + dist(fino.get(i - 1), fino.get(i));
        double comp = acum[acum.length - 1];
        List<double[]> pts = new ArrayList<>();
        for (double s = 0; s <= comp + 1e-6; s += passo) {
            double ss = AmPalcoRuido.clamp(s, 0, comp);
            int a = 0, b = acum.length - 1;
            // Binary search for the pair with acum[a] <= ss <= acum[b]. The point is then
            // interpolated linearly inside that pair and rounded to three decimals.
            while (b - a > 1) { int m = (a + b) >> 1; if (acum[m] <= ss) a = m; else b = m; }
            double k = (ss - acum[a]) / Math.max(1e-9, acum[b] - acum[a]);
            double[] p = mix(fino.get(a), fino.get(b), k);
            pts.add(new double[]{r3(p[0]), r3(p[1]), r3(p[2])});
        }
        return pts.toArray(new double[0][]);
    }

    static double r3(double v) { return Math.round(v * 1000) / 1000.0; }
    static double[] mais(double[] a, double[] b) { return new double[]{a[0]+b[0], a[1]+b[1], a[2]+b[2]}; }
    static double[] menos(double[] a, double[] b) { return new double[]{a[0]-b[0], a[1]-b[1], a[2]-b[2]}; }
    static double dist(double[] a, double[] b) {
        double x = b[0]-a[0], y = b[1]-a[1], z = b[2]-a[2];
        return Math.sqrt(x*x + y*y + z*z);
    }
    static double[] mix(double[] a, double[] b, double k) {
        return new double[]{a[0] + (b[0]-a[0])*k, a[1] + (b[1]-a[1])*k, a[2] + (b[2]-a[2])*k};
    }
    static double[] mixT(double[] a, double[] b, double t, double ta, double tb) {
        return mix(a, b, (t - ta) / (tb - ta));
    }

    /**
     * Runs the builder on the executor returned by Util.m_183991_ instead of the calling thread.
     */
    static CompletableFuture<AmPalcoGl.MalhaB> fundo(Supplier<AmPalcoGl.MalhaB> f) {
        return CompletableFuture.supplyAsync(f, Util.m_183991_());
    }
    /**
     * Returns null while the future is still running, so the caller can try again later. A
     * finished future is joined. If the future failed, or was null, the mesh is built on the
     * calling thread with the given supplier.
     */
    static AmPalcoGl.MalhaB pronta(CompletableFuture<AmPalcoGl.MalhaB> f,
                                   Supplier<AmPalcoGl.MalhaB> aqui) {
        if (f != null && !f.isDone()) return null;
        try {
            if (f != null) return f.join();
        } catch (RuntimeException falha) {
            AmCliente.LOG.warn(
                    "[Amanhecer] serpente: a malha em segundo plano falhou ({}); montando na thread de render",
                    falha.toString());
        }
        return aqui.get();
    }

    /**
     * Fallbacks used by pronta. They read the fields at call time, not the values captured in
     * stage 0.
     */
    AmPalcoGl.MalhaB montarPalacio() {
        AmPalcoGl.MalhaB b = new AmPalcoGl.MalhaB();
        AmReinoSerpenteCena.palacio(b, gPalacio);
        return b;
    }

    AmPalcoGl.MalhaB montarPecas() {
        AmPalcoGl.MalhaB b = new AmPalcoGl.MalhaB();
        AmReinoSerpenteCena.pecas(b, mCasa, mArv, mCarro);
        return b;
    }

    /**
     * Each call runs one stage. A stage that returns false leaves passoPrep unchanged and is
     * retried on the next call. After stage 4 passoPrep becomes 5 and the method returns true, and
     * later calls fall to default and return true without doing anything.
     */
    public boolean preparar() {
        switch (passoPrep) {
            case 0 -> {
                lerCenario();
                for (int i = 0; i < TEX_NOME.length; i++)
                    AmPalcoGl.pedir(TEX_NOME[i], TEX_TAM[i][0], TEX_TAM[i][1], TEX_PINTURA[i]);
                AmPalcoGl.pedir("serpente_copa_atlas", 512, 512, AmReinoSerpenteCena.pinturaFolhagem());
                AmPalcoGl.pedir("serpente_rastro", 32, 128, AmReinoSerpente::pintarRastro);
                AmPalcoGl.pedir("serpente_folhas", LADO_FOLHAS, LADO_FOLHAS, pinturaFolhas());
                AmPalcoGl.pedirJava2D("serpente_capim", 64, 64, false, AmReinoSerpenteCena::pintarCapim);

                AmPalcoNuvens.pedirAtlas();

                // Must run before the builds below, because they use gPalacio, the placement
                // bases, pkC and aplanar that it computes.
                planeta();

                // Copies the fields into locals so each background build keeps using the arrays as
                // they are now, even if the fields are replaced later.
                double[] g = gPalacio;
                double[] mc = mCasa, ma = mArv, mr = mCarro, c = pkC;
                double raio = planetaR;
                double[][] ap = aplanar;
                futPalacio = fundo(() -> { AmPalcoGl.MalhaB b = new AmPalcoGl.MalhaB(); AmReinoSerpenteCena.palacio(b, g); return b; });
                futPecas   = fundo(() -> { AmPalcoGl.MalhaB b = new AmPalcoGl.MalhaB(); AmReinoSerpenteCena.pecas(b, mc, ma, mr); return b; });
                futPlaneta = fundo(() -> AmReinoSerpenteCena.planeta(c, raio, ap));
                futCapim   = fundo(() -> AmReinoSerpenteCena.capim(c, raio, ap));

                gerarNuvens();
                gerarFolhas();

                // The road and the inferno ring are built and uploaded right away on this thread.
                // Only the four heavier meshes go to the background.
                malhaEstrada = estrada().enviar("serpente_estrada");

                malhaInferno = new AmPalcoGl.MalhaB()
                        .anel(0, 0, 0, 0, 1100, 64, 1).enviar("serpente_inferno");
            }
            case 1 -> {
                var b = pronta(futPalacio, this::montarPalacio);
                if (b == null) return false;
                malhaPalacio = b.enviar("serpente_palacio");
                futPalacio = null;
            }
            case 2 -> {
                var b = pronta(futPecas, this::montarPecas);
                if (b == null) return false;
                malhaPecas = b.enviar("serpente_pecas");
                futPecas = null;
            }
            // Planet and grass are uploaded together. If only one of them has finished, neither is
            // uploaded and both futures are kept for the retry.
            case 3 -> {
                var p = pronta(futPlaneta, () -> AmReinoSerpenteCena.planeta(pkC, planetaR, aplanar));
                var c = pronta(futCapim,   () -> AmReinoSerpenteCena.capim(pkC, planetaR, aplanar));
                if (p == null || c == null) return false;
                malhaPlaneta = p.enviar("serpente_planeta");
                malhaCapim   = c.enviar("serpente_capim");
                futCapim = null; futPlaneta = null;
            }
            case 4 -> {
                // Waits until every requested texture reports ready, including the five extra
                // names. Only then does it fetch the handles with the same size and paint
                // arguments used in stage 0.
                for (String n : TEX_NOME) if (!AmPalcoGl.pronta(n)) return false;
                for (String n : new String[]{"serpente_copa_atlas", "serpente_rastro", "serpente_folhas",
                        "serpente_capim", "tufos"}) if (!AmPalcoGl.pronta(n)) return false;
                for (int i = 0; i < TEX_NOME.length; i++)
                    texCorpos[i] = AmPalcoGl.textura(TEX_NOME[i], TEX_TAM[i][0], TEX_TAM[i][1], true, TEX_REPETE[i], TEX_PINTURA[i]);
                texFolhagem = AmPalcoGl.textura("serpente_copa_atlas", 512, 512, true, false, AmReinoSerpenteCena.pinturaFolhagem());
                texRastro = AmPalcoGl.textura("serpente_rastro", 32, 128, false, false, AmReinoSerpente::pintarRastro);
                texFolhas = AmPalcoGl.textura("serpente_folhas", LADO_FOLHAS, LADO_FOLHAS, true, false, pinturaFolhas());
                texCapim  = AmPalcoGl.texturaJava2D("serpente_capim", 64, 64, true, false, false, AmReinoSerpenteCena::pintarCapim);

                // Anisotropic filtering for the body textures and the grass only.
                for (AmPalcoGl.Tex x : texCorpos) anisotropia(x.id(), 4f);
                anisotropia(texCapim.id(), 4f);

                // Called here for their side effects once the textures are ready.
                AmPalcoLote.BRILHO(); AmPalcoNuvens.atlas(); AmPalcoCeu.esfera();
            }
            default -> { return true; }
        }
        passoPrep++;
        return passoPrep > 4;
    }

    /**
     * Does nothing when the anisotropic extension is missing. Otherwise k is capped by the maximum
     * that glGetFloat reports. Any runtime or linkage error is logged at debug level and ignored.
     * The texture is left bound afterwards.
     */
    static void anisotropia(int id, float k) {
        try {
            if (!GL.getCapabilities().GL_EXT_texture_filter_anisotropic) return;
            float max = GL11.glGetFloat(0x84FF);

            GlStateManager._bindTexture(id);
            GlStateManager._texParameter(
                    GL11.GL_TEXTURE_2D, 0x84FE, Math.min(k, max));
        } catch (RuntimeException | LinkageError e) {
            AmCliente.LOG.debug(
                    "[Amanhecer] serpente: sem o filtro anisotrópico ({})", e.toString());
        }
    }

    /**
     * The negative heights sink each piece slightly into the surface: 0.15 for the house, 0.40 for
     * the tree, 0.05 for the car and 0.04 for the figure. The third vector passed to base gives
     * each piece's facing.
     */
    void planeta() {
        pkC    = w(planetaC);
        mCasa  = AmReinoSerpenteGeo.base(sup(dirCasa,  -0.15), cimaDe(dirCasa),  new double[]{0, 0, 1});
        upArv  = cimaDe(dirArvore);
        mArv   = AmReinoSerpenteGeo.base(sup(dirArvore, -0.40), upArv,           new double[]{0, 0, 1});
        mCarro = AmReinoSerpenteGeo.base(sup(dirCarro,  -0.05), cimaDe(dirCarro), new double[]{1, 0, 0.3});
        mKaioh = AmReinoSerpenteGeo.base(sup(dirKaioh,  -0.04), cimaDe(dirKaioh), new double[]{0, 0.3, 1});
        // The canopy centre sits 6.2 units along the tree's local up axis. desenhar uses it to
        // cull the canopy and to place it in depth among the clouds.
        copaC  = AmReinoSerpenteGeo.ponto(mArv, 0, 6.2, 0);
        aplanar = new double[][]{cimaDe(dirCasa), cimaDe(dirArvore), cimaDe(dirCarro), cimaDe(dirKaioh)};
        // Palace transform made of translation to the world position, rotation by the yaw, and
        // uniform scale 1.1.
        gPalacio = AmReinoSerpenteGeo.mul(AmReinoSerpenteGeo.trans(w(palacioP)),
                AmReinoSerpenteGeo.rotY(Math.toRadians(palacioYaw)), AmReinoSerpenteGeo.escala(1.1, 1.1, 1.1));
    }

    /**
     * Point at distance planetaR + alt from the centre along the direction. Example: radius 9.5
     * with alt -0.40 places the tree base 9.1 units out.
     */
    double[] sup(double[] dir, double alt) {
        double[] u = cimaDe(dir);
        return new double[]{pkC[0] + u[0] * (planetaR + alt), pkC[1] + u[1] * (planetaR + alt),
                pkC[2] + u[2] * (planetaR + alt)};
    }
    /**
     * Uses the same z negation as w, so the scenario directions match world positions.
     */
    static double[] cimaDe(double[] dir) { return AmReinoSerpenteGeo.norm(dir[0], dir[1], -dir[2]); }

    AmPalcoGl.MalhaB estrada() {
        int n = est.length;
        List<double[]> am = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Central-difference tangent, which becomes one-sided at the two ends because the
            // indices are clamped.
            double[] a = est[Math.min(n - 1, i + 1)], b = est[Math.max(0, i - 1)];
            double[] t = AmReinoSerpenteGeo.norm(a[0] - b[0], a[1] - b[1], a[2] - b[2]);
            // Each record holds position, unit tangent and the arc coordinate i*passo that the
            // extrusion receives.
            am.add(new double[]{est[i][0], est[i][1], est[i][2], t[0], t[1], t[2], i * passo});
        }
        double w = larg / 2;

        // Closed cross-section, with the first point equal to the last. The top arch rises to 0.6
        // at the centre, the sides flare 0.35 beyond the half width, and the underside reaches 3.9
        // below.
        double[][] perfil = {{-w,0},{-w*0.8,0.35},{-w*0.4,0.55},{0,0.6},{w*0.4,0.55},{w*0.8,0.35},{w,0},
            {w+0.35,-0.8},{w+0.25,-2.0},{w*0.9,-3.0},{w*0.5,-3.7},{0,-3.9},{-w*0.5,-3.7},{-w*0.9,-3.0},
            {-w-0.25,-2.0},{-w-0.35,-0.8},{-w,0}};

        // The shift moves the top centre from 0.6 to 0, so the road surface lies on the path
        // points.
        for (double[] p : perfil) p[1] -= 0.6;
        IntToDoubleFunction escala = i -> escalaCorpo(n, i);
        AmPalcoGl.MalhaB b = new AmPalcoGl.MalhaB().extrudar(am, perfil, 1.0, escala, null, false);
        AmReinoSerpenteGeo.tampasMalha(b, am, perfil, 1.0, escala);
        return b;
    }

    /**
     * Product of two factors: one driven by sss over the range n*0.84 to n-1 near the far end, the
     * other over 7 to 0 near the start. The factors run from 1 to 0.08 and from 1 to 1.5 as sss
     * goes from 0 to 1.
     */
    static double escalaCorpo(int n, int i) {
        return (1 - 0.92 * AmPalcoRuido.sss(n * 0.84, n - 1, i)) * (1 + 0.50 * AmPalcoRuido.sss(7, 0, i));
    }

    void gerarNuvens() {
        // The fixed seed makes the cloud layout identical on every preparation.
        AmMotor.Mulberry R = AmPalcoRuido.semente(24190L);
        double[][] e = estShow;
        List<double[]> gs = new ArrayList<>();
        // Every iteration adds a group, so this produces exactly 120 road-side groups. Each is
        // sampled near a random road point and jittered by up to 110 in x and 60 in z.
        for (int tent = 0; gs.size() < 120 && tent < 3000; tent++) {
            double[] p = e[(int) Math.floor(R.proximo() * e.length)];
            // Group record: x, z, top height, radius, tuft count and tower height. Height comes
            // third here, unlike in world positions.
            double x = p[0] + (R.proximo() * 2 - 1) * 110, z = p[2] + (R.proximo() * 2 - 1) * 60;
            double d = distEstrada(e, x, z);
            double topo;
            // Closer to the road means lower tops. Within 9 units the top lies between -6.5 and
            // -12.5, within 20 it lies between -4 and -14, and farther out between -2 and -20.
            // Beyond 45 a quarter of the groups are raised by 14.
            if (d < 9)       { topo = -6.5 - R.proximo() * 6; }
            else if (d < 20) { topo = -4 - R.proximo() * 10; }
            else             { topo = -2 - R.proximo() * 18;
                if (d > 45 && R.proximo() < 0.25) topo += 14; }
            double r = 10 + R.proximo() * 16, n = 6 + Math.floor(R.proximo() * 9);
            gs.add(new double[]{x, z, topo, r, n, 0});
        }

        // Fixed extra groups: one under the palace, 1 unit below it with 18 tufts, and two near
        // the road start.
        gs.add(new double[]{palacioP[0], palacioP[2], palacioP[1] - 1.0, 22, 18, 0});

        gs.add(new double[]{4, -62, -4, 12, 12, 0});
        gs.add(new double[]{-6, -40, -6, 14, 12, 0});

        // Sixteen tower groups spread around a ring of radius 320 to 570 about (0, 90) in scenario
        // x and z. Each has 12 tufts, and the last slot gives a stack height of 40 to 110.
        for (int i = 0; i < 16; i++) {
            double a = (i / 16.0) * Math.PI * 2 + R.proximo() * 0.3;
            double rr = 320 + R.proximo() * 250;
            double y = -20 + R.proximo() * 40;
            double r = 50 + R.proximo() * 40, alto = 40 + R.proximo() * 70;
            gs.add(new double[]{Math.cos(a) * rr, 90 + Math.sin(a) * rr, y, r, 12, alto});
        }

        int total = 0;
        for (double[] g : gs) total += (int) g[4];
        tufo = new float[total * 9];
        nTufos = 0;
        nGrupos = gs.size();
        grupo = new double[nGrupos * 7];
        ordem = new int[total];
        dGrupo = new double[nGrupos];
        for (int gi = 0; gi < nGrupos; gi++) {
            double[] g = gs.get(gi);
            int n = (int) g[4], i0 = nTufos;
            boolean torre = g[5] > 0;
            for (int k = 0; k < n; k++) {
                // The square root of a uniform value spreads tufts evenly over the disc. Depth
                // offsets are then squashed by 0.7.
                double a = R.proximo() * Math.PI * 2, rr = Math.sqrt(R.proximo()) * g[3];
                // Tower tufts spread over the whole stack height. Other tufts stay within 0.175 of
                // the group radius.
                double alto = torre ? R.proximo() * g[5] : R.proximo() * g[3] * 0.5 * 0.35;
                // Tower tufts measure 30 to 64. Others measure 6 to 16 times (0.7 + r/26), so a
                // radius-26 group scales them by 1.7.
                double tam  = torre ? 30 + R.proximo() * 34 : (6 + R.proximo() * 10) * (0.7 + g[3] / 26);
                // Non-tower tufts are lowered by 15% of their size.
                double sx = g[0] + Math.cos(a) * rr, sy = g[2] + alto - (torre ? 0 : tam * 0.15), sz = g[1] + Math.sin(a) * rr * 0.7;
                int v = (int) Math.floor(R.proximo() * 3);
                double giro = (R.proximo() - 0.5) * 0.5, alonga = 1.1 + R.proximo() * 0.5;
                double f = R.proximo() * 10.0;
                int j = nTufos * 9;
                // The stored z is negated here, which puts tufo in world coordinates.
                tufo[j]   = (float) sx;  tufo[j+1] = (float) sy;  tufo[j+2] = (float) -sz; tufo[j+3] = (float) tam;
                tufo[j+4] = v;           tufo[j+5] = (float) giro; tufo[j+6] = (float) alonga; tufo[j+7] = (float) f;
                tufo[j+8] = torre ? 1 : 0;
                nTufos++;
            }

            // Centroid and bounding radius. The radius includes half of each tuft's size, so the
            // whole sprite fits inside it.
            double cx = 0, cy = 0, cz = 0;
            for (int k = 0; k < n; k++) { int j = (i0 + k) * 9; cx += tufo[j]; cy += tufo[j+1]; cz += tufo[j+2]; }
            cx /= n; cy /= n; cz /= n;
            double raio = 0;
            for (int k = 0; k < n; k++) {
                int j = (i0 + k) * 9;
                raio = Math.max(raio, Math.sqrt(sq(tufo[j]-cx) + sq(tufo[j+1]-cy) + sq(tufo[j+2]-cz)) + tufo[j+3] * 0.5);
            }

            // Farthest-point ordering starting from the tuft nearest the centre, so any prefix covers the group.
            double[] dmin = new double[n];
            boolean[] usado = new boolean[n];
            int primeiro = 0;
            double melhor = 1e18;
            for (int k = 0; k < n; k++) {
                int j = (i0 + k) * 9;
                double d = sq(tufo[j]-cx) + sq(tufo[j+1]-cy) + sq(tufo[j+2]-cz);
                if (d < melhor) { melhor = d; primeiro = k; }
            }
            // dmin holds each unused tuft's squared distance to its nearest chosen tuft. Each step
            // picks the largest, and this costs O(n²) per group.
            Arrays.fill(dmin, 1e18);
            int esc = primeiro;
            for (int o = 0; o < n; o++) {
                usado[esc] = true; ordem[i0 + o] = i0 + esc;
                int je = (i0 + esc) * 9; int prox = -1; double longe = -1;
                for (int k = 0; k < n; k++) {
                    if (usado[k]) continue;
                    int j = (i0 + k) * 9;
                    dmin[k] = Math.min(dmin[k],
                            sq(tufo[j]-tufo[je]) + sq(tufo[j+1]-tufo[je+1]) + sq(tufo[j+2]-tufo[je+2]));
                    if (dmin[k] > longe) { longe = dmin[k]; prox = k; }
                }
                if (prox < 0) break; esc = prox;
            }
            int gj = gi * 7;
            grupo[gj] = cx; grupo[gj+1] = cy; grupo[gj+2] = cz; grupo[gj+3] = raio;
            // A tower keeps at least 5 tufts under LOD, since min(12, 5) = 5. Other groups can
            // drop to one tuft.
            grupo[gj+4] = n; grupo[gj+5] = i0; grupo[gj+6] = torre ? Math.min(n, 5) : 1;
        }
    }
    static double sq(double x) { return x * x; }

    /**
     * Horizontal distance to every second road point, which is enough to choose cloud heights.
     */
    static double distEstrada(double[][] e, double x, double z) {
        double m = 1e9;
        for (int i = 0; i < e.length; i += 2) {
            double d = Math.hypot(e[i][0] - x, e[i][2] - z);
            if (d < m) m = d;
        }
        return m;
    }

    /**
     * Spark offsets come from a hash of the index, so they are the same on every run: ±32 in x and
     * z, ±19.2 in y, with sizes 0.10 to 0.26.
     */
    void gerarFolhas() {
        folha = AmReinoSerpenteCena.folhas(mArv);
        maco  = AmReinoSerpenteCena.macos(mArv);
        fagulha = new double[N_FAGULHAS * 4];
        for (int i = 0; i < N_FAGULHAS; i++) {
            fagulha[i*4]     = (AmPalcoRuido.hash(i, 1) * 2 - 1) * 32;
            fagulha[i*4 + 1] = (AmPalcoRuido.hash(i, 2) * 2 - 1) * 32 * 0.6;
            fagulha[i*4 + 2] = (AmPalcoRuido.hash(i, 3) * 2 - 1) * 32;
            fagulha[i*4 + 3] = 0.10 + AmPalcoRuido.hash(i, 4) * 0.16;
        }
    }

    /**
     * White texel whose alpha is a Gaussian across u, fades toward v = 1, and ramps in near v = 0
     * through sss over 0 to 0.06.
     */
    static void pintarRastro(int px, int py, double u, double v, double[] o) {
        double x = (u - 0.5) * 2;
        double a = Math.exp(-x * x * 5) * Math.pow(1 - v, 1.6) * AmPalcoRuido.sss(0.0, 0.06, v);
        o[0] = o[1] = o[2] = 1;
        o[3] = AmPalcoLote.sr(a);
    }

    static AmPalcoGl.Pintura pinturaFolhas() {
        return AmReinoSerpenteCena.semFranja(LADO_FOLHAS, LADO_FOLHAS, AmReinoSerpente::pintarFolhas);
    }
    /**
     * Draws in a 128-unit space scaled up to LADO_FOLHAS, a factor of 2 at 256. It makes 40
     * ellipse leaves, each 2l long and 0.84l wide with l from 10 to 22, and restores the transform
     * after each leaf.
     */
    static void pintarFolhas(Graphics2D g) {
        g.scale(LADO_FOLHAS / 128.0, LADO_FOLHAS / 128.0);
        AmMotor.Mulberry R = AmPalcoRuido.semente(983322L);
        for (int i = 0; i < 40; i++) {
            double x = 16 + R.proximo() * 96, y = 16 + R.proximo() * 96;
            double a = R.proximo() * Math.PI * 2, l = 10 + R.proximo() * 12;
            double k = 0.5 + R.proximo() * 0.5;
            AffineTransform antes = g.getTransform();
            g.translate(x, y); g.rotate(a);
            g.setColor(corCanvas(Math.round(40 + 60 * k), Math.round(110 + 90 * k), Math.round(30 + 30 * k), 1));
            g.fill(new Ellipse2D.Double(-l, -l * 0.42, 2 * l, 2 * l * 0.42));
            g.setColor(corCanvas(20, 50, 10, 0.6));
            g.setStroke(new BasicStroke(1));
            g.draw(new Line2D.Double(-l, 0, l, 0));
            g.setTransform(antes);
        }
    }

    /**
     * Channels are given as 0 to 255, converted through AmPalcoRuido.srgb, and passed to Color as
     * floats. Alpha is passed as is.
     */
    static Color corCanvas(double r, double g, double b, double a) {
        return new Color((float) AmPalcoRuido.srgb(r / 255), (float) AmPalcoRuido.srgb(g / 255),
                (float) AmPalcoRuido.srgb(b / 255), (float) a);
    }

    public double[] fundo(AmPalcoQuadro q) { return new double[]{0.50, 0.30, 0.16}; }

    /**
     * Rows are sun direction, sun colour and ambient colour. They match SOL_DIR unnormalised,
     * SOL_CENA and AMB_CENA.
     */
    public double[][] luzCorpos(AmPalcoQuadro q) {
        return new double[][]{{-0.45, 0.5, -0.75}, {1.15, 0.92, 0.66}, {0.62, 0.48, 0.44}};
    }

    public void desenhar(AmPalcoQuadro q, MultiBufferSource.BufferSource buffers) {
        double t = q.t;

        double[] cf = q.vetor("multidao.centro");
        // Depth of the crowd centre along the camera's forward axis, minus 12. Example: a centre
        // 30 units ahead gives corte 18, so only clouds at depth 18 or more are drawn in this
        // method.
        corte = cf == null ? -1e9 : (cf[0] - q.cam[0]) * q.camFrente[0] + (cf[1] - q.cam[1]) * q.camFrente[1]
                + (cf[2] - q.cam[2]) * q.camFrente[2] - 12;

        ShaderInstance sc = CEU;
        if (sc != null) {
            AmPalcoGl.u(sc, "SolDir", SOL_DIR);
            AmPalcoGl.u(sc, "Tempo", new float[]{(float) t});
            AmPalcoCeu.desenhar(q, sc);
        }

        ShaderInstance si = INFERNO;
        if (si != null && malhaInferno != null) {
            AmPalcoGl.opaco(si);
            AmPalcoGl.u(si, "Centro", (float) q.cam[0], (float) infernoY, (float) q.cam[2]);
            AmPalcoGl.u(si, "CamPos", q.cam);
            AmPalcoGl.u(si, "NevoaCor", NEVOA_COR);
            AmPalcoGl.u(si, "Inferno", (float) t, (float) NEVOA_D, 0f, 0f);
            AmPalcoGl.u(si, "Exposicao", new float[]{(float) q.exposicao});
            RenderSystem.enableDepthTest();
            // The inferno is depth-tested but writes no depth, so it never hides geometry drawn
            // after it.
            RenderSystem.depthMask(false);
            AmPalcoGl.desenhar(malhaInferno, si, q.mv, q.proj);
            RenderSystem.depthMask(true);
        }

        ShaderInstance se = ESTRADA;
        if (se != null && malhaEstrada != null) {
            AmPalcoGl.opaco(se); luz(se, q);
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            AmPalcoGl.desenhar(malhaEstrada, se, q.mv, q.proj);
        }

        desenharCorpos(q);

        desenharPlaneta(q);

        AmReinoSerpenteBonecos.desenhar(this, q, buffers);
        AmReinoVida.atores(q, buffers, this, null);

        escolherTufos(q);
        // The canopy is shown only when it is on screen with an 8-unit margin and closer than 220
        // units (48400 = 220²).
        verCopa = copaC != null && folha.length > 0
                && AmReinoModelos.naTela(q, copaC[0], copaC[1], copaC[2], 8)
                && sq(copaC[0]-q.cam[0]) + sq(copaC[1]-q.cam[1]) + sq(copaC[2]-q.cam[2]) < 48400.0;
        dCopa = verCopa
                ? (copaC[0]-q.cam[0]) * q.camFrente[0] + (copaC[1]-q.cam[1]) * q.camFrente[1] + (copaC[2]-q.cam[2]) * q.camFrente[2]
                : -1e9;
        // Back-to-front order: clouds beyond the canopy, then the canopy, then the clouds between
        // corte and the canopy. When the canopy is nearer than corte it is drawn in
        // depoisDosCorpos instead.
        if (verCopa && dCopa >= corte) {
            nuvens(q, Math.max(corte, dCopa), 1e9);
            copa(q);
            nuvens(q, corte, dCopa);
        } else {
            nuvens(q, corte, 1e9);
        }
    }
    boolean verCopa; double dCopa = -1e9;

    public void depoisDosCorpos(AmPalcoQuadro q, MultiBufferSource.BufferSource buffers) {
        // Completes the near side of the corte split with the same back-to-front order: clouds
        // between canopy and corte, then the canopy, then clouds nearer than the canopy. Without a
        // canopy it draws everything below corte.
        if (verCopa && dCopa < corte) { nuvens(q, dCopa, corte); copa(q); nuvens(q, -1e9, dCopa); }
        else nuvens(q, -1e9, corte);
        double t = q.t; double[] cam = q.cam;

        int nf = fagulha.length == 0 ? 0 : q.pedir(N_FAGULHAS);
        if (nf > 0) {
            lFagulhas.limpar(); lFagulhas.textura(AmPalcoLote.BRILHO());
            for (int i = 0; i < nf && i * 4 < fagulha.length; i++) {
                // Sparks drift sideways by up to 3 and rise 0.6 units per second. md wraps each
                // coordinate into a 64-unit box around the camera, so the sparks follow the camera
                // without running out.
                double x = md(fagulha[i*4] + Math.sin(t * 0.3 + i) * 3, cam[0]);
                double y = md(fagulha[i*4 + 1] + t * 0.6, cam[1]);
                double z = md(fagulha[i*4 + 2], cam[2]);
                // Twinkle factor k runs from 0 to 0.8 and scales both the colour and the alpha.
                double tw = 0.5 + 0.5 * Math.sin(t * 3 + i * 1.7), k = tw * 0.8;
                lFagulhas.sprite(q, x, y, z, fagulha[i*4+3], 1.4 * k, 0.9 * k, 0.4 * k, k);
            }
            lFagulhas.desenhar(q);
        }

        double tt = t - 0.6;
        // Streak bursts repeat every 2.72721 s from t = 0.6, each lasting 1.4 s. Example: t = 3.5
        // gives tt = 2.9, k = 1 and tk ≈ 0.173, so a burst is visible and sweeps from the side
        // with lado -1 because k is odd.
        int k = (int) Math.floor(tt / 2.72721); double tk = tt - k * 2.72721;
        if (k >= 0 && tk < 1.4 && texRastro != null) {
            int nr = q.pedir(N_RAJADAS);
            int lado = (k % 2 != 0) ? -1 : 1; double u = tk / 1.4;
            // Brightness a peaks at 0.32 halfway through the burst.
            double a = Math.sin(Math.PI * u) * 0.32; double[] fw = q.camFrente;
            // Horizontal right vector perpendicular to the view. It falls back to +x when the
            // camera looks almost straight up or down.
            double rx = -fw[2], rz = fw[0];
            double rl = Math.sqrt(rx * rx + rz * rz); if (rl < 1e-6) { rx = 1; rz = 0; rl = 1; }
            rx /= rl; rz /= rl;
            lRajadas.limpar(); lRajadas.textura(texRastro);
            for (int i = 0; i < nr && i < N_RAJADAS; i++) {
                double h = AmPalcoRuido.hash(k*31 + i, 9), h2 = AmPalcoRuido.hash(k*31 + i, 11);
                // The burst sweeps from -46 to +46 across the view, mirrored by lado. Hashing with
                // k gives each burst its own layout.
                double dist = 10 + h * 22, x0 = (u * 2 - 1) * 46 * lado + (h2 - 0.5) * 20, comp = 7 + h2 * 10;
                double px = cam[0] + fw[0] * dist + rx * x0, py = cam[1] + fw[1] * dist + (AmPalcoRuido.hash(i, k) - 0.5) * 14;
                double pz = cam[2] + fw[2] * dist + rz * x0;
                lRajadas.traco(q, px, py, pz, px + rx * comp * lado, py, pz + rz * comp * lado,
                        0.05, 0.22, 1.2 * a, 0.95 * a, 0.65 * a, 1.0);
            }
            lRajadas.desenhar(q);
        }
        AmReinoVida.eventos(q);
    }
    // Wraps v into a 64-unit window centred on c0.
    static double md(double v, double c0) { double R = 64.0; return c0 + ((((v - c0) + 32.0) % R) + R) % R - 32.0; }

    /**
     * Uniforms shared by the road, bodies and planet shaders.
     */
    void luz(ShaderInstance s, AmPalcoQuadro q) {
        AmPalcoGl.u(s, "CamPos", q.cam);
        AmPalcoGl.u(s, "SolDir", SOL_DIR);
        AmPalcoGl.u(s, "SolCor", SOL_COR);
        AmPalcoGl.u(s, "CeuCor", CEU_COR);
        AmPalcoGl.u(s, "ChaoCor", CHAO_COR);
        AmPalcoGl.u(s, "NevoaCor", NEVOA_COR);
        AmPalcoGl.u(s, "NevoaD", new float[]{(float) NEVOA_D});
        AmPalcoGl.u(s, "Exposicao", new float[]{(float) q.exposicao});
    }

    /**
     * Culls against a sphere of radius 30 centred 15 units up in the palace frame.
     */
    boolean palacioNaTela(AmPalcoQuadro q) {
        if (gPalacio == null) return false;
        double[] c = AmReinoSerpenteGeo.ponto(gPalacio, 0, 15, 0);
        return AmReinoModelos.naTela(q, c[0], c[1], c[2], 30);
    }

    boolean planetaNaTela(AmPalcoQuadro q, double folga) {
        return pkC != null && AmReinoModelos.naTela(q, pkC[0], pkC[1], pkC[2], planetaR + folga);
    }

    /**
     * Needs all seven body textures before drawing. It binds them to units 0 to 6, saves the
     * previous bindings in texAntes and restores them in finally, even if a draw throws.
     */
    void desenharCorpos(AmPalcoQuadro q) {
        ShaderInstance s = CORPOS;
        if (s == null) return;
        for (AmPalcoGl.Tex x : texCorpos) if (x == null) return;
        boolean pal = malhaPalacio != null && palacioNaTela(q);
        boolean pec = malhaPecas != null && planetaNaTela(q, 12);
        if (!pal && !pec) return;
        AmPalcoGl.opaco(s); luz(s, q);
        for (int i = 0; i < texCorpos.length; i++) {
            texAntes[i] = RenderSystem.getShaderTexture(i);
            RenderSystem.setShaderTexture(i, texCorpos[i].id());
        }
        try {
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            if (pal) AmPalcoGl.desenhar(malhaPalacio, s, q.mv, q.proj);
            if (pec) AmPalcoGl.desenhar(malhaPecas, s, q.mv, q.proj);
        } finally {
            for (int i = 0; i < texCorpos.length; i++)
                RenderSystem.setShaderTexture(i, texAntes[i]);
        }
    }
    private final int[] texAntes = new int[TEX_NOME.length];

    /**
     * A 1-unit margin here, against 12 for the surface pieces in desenharCorpos. The grass texture
     * goes to unit 0 and is not restored.
     */
    void desenharPlaneta(AmPalcoQuadro q) {
        if (!planetaNaTela(q, 1)) return;
        ShaderInstance sp = PLANETA;
        if (sp != null && malhaPlaneta != null) {
            AmPalcoGl.opaco(sp); luz(sp, q);
            AmPalcoGl.u(sp, "Centro", pkC);
            AmPalcoGl.u(sp, "Eixo", EIXO_TRILHA);
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            AmPalcoGl.desenhar(malhaPlaneta, sp, q.mv, q.proj);
        }
        ShaderInstance sg = CAPIM;
        if (sg != null && malhaCapim != null && texCapim != null) {
            AmPalcoGl.opaco(sg);
            AmPalcoGl.u(sg, "SolDir", SOL_DIR);
            AmPalcoGl.u(sg, "AmbCor", AMB_CENA);
            AmPalcoGl.u(sg, "LuzCor", SOL_CENA);
            AmPalcoGl.u(sg, "Cor", 0.28f, 0.42f, 0.22f);
            AmPalcoGl.u(sg, "Exposicao", new float[]{(float) q.exposicao});
            RenderSystem.setShaderTexture(0, texCapim.id());
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            AmPalcoGl.desenhar(malhaCapim, sg, q.mv, q.proj);
        }
    }

    void escolherTufos(AmPalcoQuadro q) {
        nqt = 0; if (nGrupos == 0) return;
        double[] cam = q.cam;
        for (int g = 0; g < nGrupos; g++) {
            int j = g * 7;
            double d = Math.sqrt(sq(grupo[j] - cam[0]) + sq(grupo[j+1] - cam[1]) + sq(grupo[j+2] - cam[2]));
            // Distance to the group's near side, never below 1, so the LOD ratio n*D/d stays
            // finite.
            dGrupo[g] = Math.max(1, d - 0.6 * grupo[j + 3]);
        }
        // Binary search for the LOD distance that keeps the total tuft count within budget.
        double D1 = 1e4;
        if (somaLod(D1) > ORCAMENTO_LOD) {
            double lo = 0, hi = 1e4;
            for (int it = 0; it < 26; it++) {
                double m = (lo + hi) * 0.5;
                if (somaLod(m) > ORCAMENTO_LOD) hi = m; else lo = m;
            }
            D1 = lo;
        }
        double t = q.t; double fx = q.camFrente[0], fy = q.camFrente[1], fz = q.camFrente[2];
        for (int g = 0; g < nGrupos; g++) {
            int j = g * 7; double n = grupo[j + 4];
            double m = mDe(g, D1); double cx = grupo[j], cy = grupo[j+1], cz = grupo[j+2];
            // mc tufts are taken in ordem order. The last one is faded by the fractional part: m =
            // 6.3 gives mc = 7 and fr = 0.3.
            int mc = (int) Math.ceil(m - 1e-6); int i0 = (int) grupo[j + 5];
            // With fewer tufts, each one grows and moves toward the centre. For n = 12 and m = 6,
            // esc = 2^0.35 ≈ 1.27 and lam = 0.5^0.25 ≈ 0.84.
            double fr = m - (mc - 1); double esc = Math.pow(n / m, 0.35); double lam = Math.pow(m / n, 0.25);
            // Stops once qt is full at 1000 tufts, whatever the LOD asks for.
            for (int o = 0; o < mc && nqt < qt.length / 10; o++) {
                int ti = ordem[i0 + o] * 9;
                double f = tufo[ti + 7];
                double dr = Math.sin(t * 0.15 + f) * 0.6, br = 1 + 0.03 * Math.sin(t * 0.4 + f);
                double x = cx + (tufo[ti] - cx) * lam + dr, y = cy + (tufo[ti+1] - cy) * lam, z = cz + (tufo[ti+2] - cz) * lam;
                boolean longe = tufo[ti + 8] > 0.5;
                int k = nqt * 10;
                qt[k] = (float) x; qt[k+1] = (float) y; qt[k+2] = (float) z;
                qt[k+3] = (float) (tufo[ti + 3] * br * esc);
                qt[k+4] = (float) ((longe ? 0.9 : 0.97) * (o == mc - 1 ? fr : 1));
                qt[k+5] = tufo[ti + 4]; qt[k+6] = tufo[ti + 5]; qt[k+7] = tufo[ti + 6];
                qt[k+8] = longe ? 1 : 0;
                // View depth along the forward axis, used by nuvens to split the tufts around
                // corte and the canopy.
                qt[k+9] = (float) ((x - cam[0]) * fx + (y - cam[1]) * fy + (z - cam[2]) * fz);
                nqt++;
            }
        }
    }
    /**
     * Tuft count for a group at LOD distance D1, kept between the group's minimum and n. Example:
     * n = 12, d = 100 and D1 = 50 give 6.
     */
    double mDe(int g, double D1) { int j = g * 7; double n = grupo[j + 4]; return AmPalcoRuido.clamp(n * D1 / dGrupo[g], grupo[j + 6], n); }
    double somaLod(double D) { double s = 0; for (int g = 0; g < nGrupos; g++) s += mDe(g, D); return s; }

    void nuvens(AmPalcoQuadro q, double dMin, double dMax) {
        // The range is half-open, [dMin, dMax). An empty or NaN range returns without touching
        // nuv.
        if (nqt == 0 || !(dMax > dMin)) return;
        nuv.limpar();
        for (int i = 0; i < nqt; i++) {
            int k = i * 10; double ddd = qt[k+9];
            if (ddd < dMin || ddd >= dMax) continue;
            boolean longe = qt[k+8] > 0.5;
            nuv.por(qt[k], qt[k+1], qt[k+2], qt[k+3],
                    longe ? LUZ_LONGE : LUZ, longe ? SOM_LONGE : SOM,
                    qt[k+4], (int) qt[k+5], qt[k+6], qt[k+7]);
        }
        if (nuv.n() > 0) nuv.desenhar(q);
    }

    void copa(AmPalcoQuadro q) {
        macos(q);

        // With fewer leaves granted, each grows by the square root of the ratio to keep the
        // covered area. For example, 55 of 220 doubles the leaf size.
        nFolhasQuadro = Math.min(N_FOLHAS, q.pedir(N_FOLHAS));
        folhaEsc = nFolhasQuadro > 0 && nFolhasQuadro < N_FOLHAS
                ? Math.sqrt(N_FOLHAS / (double) nFolhasQuadro) : 1.0;
        folhas(q);
    }

    void macos(AmPalcoQuadro q) {
        if (texFolhagem == null || maco.length == 0) return;
        double t = q.t;
        copa.limpar();
        // Each clump sways with its own phase from slot 6, and y and slot 5 move less than x.
        for (int j = 0; j < maco.length; j += 8) {
            double bal = Math.sin(t * 1.3 + maco[j + 6]) * 0.12;
            copa.por(maco[j] + bal, maco[j + 1] + bal * 0.4, maco[j + 2], maco[j + 3], maco[j + 7],
                    (int) maco[j + 4], maco[j + 5] + bal * 0.3);
        }
        copa.desenhar(q, COPA, texFolhagem.id(), LUZ_COPA, SOM_COPA, SOL_DIR, SOL_COR,
                PRATA_COPA, PERTO_COPA0, PERTO_COPA1, NEVOA_COR, NEVOA_D);
    }

    /**
     * Draws the first nFolhasQuadro leaves as billboards facing the camera, turned by their angle
     * in the camera plane. Leaves more than 1.5 half-sizes behind the camera are skipped.
     */
    void folhas(AmPalcoQuadro q) {
        if (nFolhasQuadro <= 0 || texFolhas == null) return;
        lFolhas.limpar(); lFolhas.textura(texFolhas);
        double[] R = q.camDireita, U = q.camCima, F = q.camFrente, cam = q.cam;
        double t = q.t;
        for (int i = 0; i < nFolhasQuadro; i++) {
            int j = i * 7;
            double bal = Math.sin(t * 1.6 + folha[j + 6]) * 0.08;
            double x = folha[j] + bal, y = folha[j + 1], z = folha[j + 2];
            double zv = (x - cam[0]) * F[0] + (y - cam[1]) * F[1] + (z - cam[2]) * F[2];
            double h = folha[j + 3] * folhaEsc * 0.5;
            if (zv < -h * 1.5) continue;
            double g = folha[j + 4] + bal, cg = Math.cos(g), sg = Math.sin(g);
            double ax = (cg * R[0] + sg * U[0]) * h, ay = (cg * R[1] + sg * U[1]) * h, az = (cg * R[2] + sg * U[2]) * h;
            double bx = (-sg * R[0] + cg * U[0]) * h, by = (-sg * R[1] + cg * U[1]) * h, bz = (-sg * R[2] + cg * U[2]) * h;
            c0[0] = x - ax - bx; c0[1] = y - ay - by; c0[2] = z - az - bz;
            c1[0] = x + ax - bx; c1[1] = y + ay - by; c1[2] = z + az - bz;
            c2[0] = x + ax + bx; c2[1] = y + ay + by; c2[2] = z + az + bz;
            c3[0] = x - ax + bx; c3[1] = y - ay + by; c3[2] = z - az + bz;
            double k = folha[j + 5];
            lFolhas.quadUv(q, c0, c1, c2, c3, 0, 0, 1, 1, 0.20 * k, 0.33 * k, 0.12 * k, 1);
        }
        if (lFolhas.quads() > 0) lFolhas.desenhar(q);
    }

    /**
     * Only drops references and resets the stage, so the next preparar starts again from stage 0.
     * Background futures are discarded, not cancelled.
     */
    public void liberar() {
        malhaCapim = malhaPlaneta = malhaPecas = malhaPalacio = malhaInferno = malhaEstrada = null;
        texFolhagem = texCapim = texRastro = texFolhas = null;
        Arrays.fill(texCorpos, null);
        futCapim = futPlaneta = futPecas = futPalacio = null;
        passoPrep = 0;
    }
}
