/*
 * Renders a sky scene with a sea of cloud tufts, cloud towers, a glowing ring portal, a carpet
 * mesh, sparks, veils and lens snow, both as a staged cutscene and laid over the live world while
 * it fades out. preparar builds state across several calls: it reads the scenario, generates tufts
 * into parallel arrays with a fixed seed, sets up cloud lighting, then builds meshes and the cloud
 * atlas. Each frame emitir culls, fades and merges tufts against the camera and fills two cloud
 * batches split by a distance cut, so near clouds draw after the actors or the world; adaptar
 * tunes lod from the count of the previous frame. In the fim variant, fecho reads show curves that
 * tint every light and horizon colour, and saida gives the fade factor used by the world hooks and
 * the fog colour event.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.colheita.amanhecer.AmTelaCalc;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * One instance holds all generated geometry and per-frame state. The two ids from id() are also
 * matched by hand in NevoaDaSaida, so they must stay in step with it.
 */
public class AmReinoCeuSpawn extends AmReino {

    /**
     * Key under which AmPalcoDados stores this scene's scenario JSON; conferirCenario compares the
     * returned object by identity to spot a reload.
     */
    static final String BLOCO = "reino_ceu_spawn";
    /**
     * Fallback length in seconds used by saida when the frame's own dur is not above 1.
     */
    static final double DUR = 22.731;

    /**
     * Base colour pairs passed to the cloud batch as luz and som: the unsuffixed pair for sea and
     * bank groups, _T for towers, _L for far groups. fecho never writes these statics; it tints
     * the per-instance copies declared further down.
     */
    static final double[] LUZ = {1.2, 0.70, 0.42}, SOM = {0.20, 0.17, 0.33};
    static final double[] LUZ_T = {1.25, 0.76, 0.46}, SOM_T = {0.24, 0.20, 0.36};
    static final double[] LUZ_L = {1.0, 0.60, 0.45}, SOM_L = {0.38, 0.30, 0.45};

    static final double[] SOL_COR = {1.35, 0.86, 0.50};
    static final double[] CEU_COR = {0.26, 0.28, 0.46};
    static final double[] CHAO_COR = {0.28, 0.20, 0.20};
    static final double[] NEVOA_COR = {0.62, 0.50, 0.58};
    /**
     * Fog constants shared by the cloud light (luzNuvens) and the portal ring's Nevoa uniform, so
     * clouds and ring fade alike.
     */
    static final double NEVOA_D = 0.0026, NEVOA_ALT0 = 10.0, NEVOA_ALT1 = 40.0;
    static final double[] VEU = {1.25, 0.72, 0.36}, VEU2 = {1.35, 0.85, 0.45};
    static final double[] NEV = {0.78, 0.66, 0.74}, NEV2 = {1.0, 0.82, 0.70};

    /**
     * Alpha that the fog veil is pulled toward while guarda peaks.
     */
    static final double GUARDA = 0.95;
    /**
     * CAP is the capacity given to both cloud batches.
     */
    static final int TETO = 800, CAP = 900;
    /**
     * Distance bands, in blocks, over which sea and tower groups switch to their merged form;
     * emitir scales them by esc, so a lower lod starts merging closer to the camera.
     */
    static final double MAR0 = 200, MAR1 = 290, TORRE0 = 220, TORRE1 = 300;

    /**
     * Each row is x, z and height of one cloud tower, in the tuft frame whose z is flipped when
     * projected; gerar gives each tower 26 tufts.
     */
    static final double[][] TORRES = {
            {-46, -120, 62}, {42, -104, 70}, {-34, -70, 48}, {52, -52, 56},
            {-58, -24, 40}, {30, -150, 52}, {-20, -160, 38}, {70, -130, 44},
    };

    /**
     * Group kinds stored in gTipo; emitir picks merging rules, colours and stretch from them.
     */
    static final byte MAR = 0, TORRE = 1, BANCO = 2, LONGE = 3;

    /**
     * Filled by the Shaders registrar; until then each is null, and the methods that use them
     * return without drawing.
     */
    static ShaderInstance CEU;
    static ShaderInstance PORTAL;
    static ShaderInstance TAPETE;

    public AmReinoCeuSpawn() {
        this(false);
    }

    /**
     * fim selects the end variant; luzNuvens seeds the cloud light from the default sun here so
     * the batches are usable before preparar has run.
     */
    protected AmReinoCeuSpawn(boolean fim) {
        this.fim = fim;
        luzNuvens();
    }

    @Override
    public String id() {
        return fim ? "ceu_spawn_fim" : "ceu_spawn";
    }

    /**
     * Defaults that lerCenario overrides from the scenario; portalC and sol are in world space,
     * which is why lerCenario flips the scenario's z when it reads them.
     */
    double[] portalC = {0, 110, 186};
    double portalR = 14;
    double base = 20, topo = 36, nevoa = 12.9;
    double abre0 = 12.7, abre1 = 14.0;
    double[] sol = {0.5498, 0.1599, -0.8197};
    private JsonObject cenLido;

    /**
     * Parallel per-tuft arrays, valid for indices below nTufos: position, size, sway phase (tf),
     * horizontal distance from the point (0, -20) in the tuft frame (tg) and variant (tv). They
     * all share one empty array until gerar swaps in full ones.
     */
    double[] tx = new double[0], ty = tx, tz = tx, tt = tx, tf = tx, tg = tx;
    byte[] tv = new byte[0];
    int nTufos;
    /**
     * Per-group tuft ranges (start and count), kind, centroid and merged size, valid for indices
     * below nGrupos.
     */
    int[] gIni = new int[0], gN = gIni;
    byte[] gTipo = new byte[0];
    double[] gcx = new double[0], gcy = gcx, gcz = gcx, gImp = gcx;
    int nGrupos;

    AmPalcoGl.Malha toro, disco, tapete;
    /**
     * Two batches: nLonge takes clouds beyond the distance cut and draws before actors or the
     * world; nPerto takes the nearer ones and draws after them.
     */
    final AmPalcoNuvens nLonge = new AmPalcoNuvens(CAP);
    final AmPalcoNuvens nPerto = new AmPalcoNuvens(CAP);
    final AmPalcoLote lClarao = new AmPalcoLote("ceu_spawn_clarao", AmPalcoLote.Mistura.ADITIVO);
    final AmPalcoLote lFag = new AmPalcoLote("ceu_spawn_fagulhas", AmPalcoLote.Mistura.ADITIVO);

    /**
     * Stage of preparar: 0 nothing built, 1 tufts generated and atlas requested, 2 meshes built, 3
     * ready.
     */
    int passo;
    private long pedidoNs;

    /**
     * lod scales the merge bands; corte is the near/far split distance for the current frame;
     * contados sums the tufts emitted since the last adaptar.
     */
    double lod = 1.0, corte;
    int contados;
    /**
     * Rows 0 to 2 of the model-view matrix, four entries each, refreshed by vista before each
     * emission.
     */
    private final double[] mvL = new double[12];
    private double tanX = 1, tanY = 1;

    final boolean fim;

    /**
     * Values read by fecho; for the base variant fecho resets them to neutral (solK 1, all others
     * 0), and the sky, horizon and cloud colours then stay untinted.
     */
    double solK = 1.0, solAzul, ceuFrio, inverno, auroraN, foco;

    /**
     * Working copies that fecho tints each frame and emitir hands to the cloud batch; cloning
     * keeps the base statics unchanged, so each tint starts from them.
     */
    final double[] luzQ = LUZ.clone(), somQ = SOM.clone();
    final double[] luzTQ = LUZ_T.clone(), somTQ = SOM_T.clone();
    final double[] luzLQ = LUZ_L.clone(), somLQ = SOM_L.clone();

    /**
     * Targets for the two tint steps: _FRIO is reached at ceuFrio 1 and _INV at inverno 1, with
     * inverno applied after ceuFrio.
     */
    static final double[] LUZ_FRIO = {0.10, 0.16, 0.30}, LUZ_INV = {0.72, 0.78, 0.90};
    static final double[] SOM_FRIO = {0.012, 0.024, 0.060}, SOM_INV = {0.22, 0.27, 0.38};
    static final double[] LUZ_T_FRIO = {0.11, 0.17, 0.32}, LUZ_T_INV = {0.74, 0.80, 0.92};
    static final double[] SOM_T_FRIO = {0.014, 0.026, 0.065}, SOM_T_INV = {0.24, 0.29, 0.40};
    static final double[] LUZ_L_FRIO = {0.07, 0.12, 0.24}, LUZ_L_INV = {0.56, 0.62, 0.74};
    static final double[] SOM_L_FRIO = {0.020, 0.036, 0.080}, SOM_L_INV = {0.30, 0.35, 0.46};
    static final double[] SOL_FRIO = {0.26, 0.38, 0.68}, SOL_INV = {0.62, 0.70, 0.90};
    static final double[] NEV_FRIO = {0.05, 0.09, 0.17}, NEV_INV = {0.28, 0.36, 0.48};

    /**
     * Called from ceuNoMundo and nevoaNoMundo before colours are used, so the tints follow the
     * current curves. Three of the values are clamped to 0..1 and auroraN only to at least 0,
     * while solK and solAzul pass through unclamped.
     */
    void fecho(AmPalcoQuadro q) {
        if (!fim) {
            solK = 1;
            solAzul = 0;
            ceuFrio = 0;
            inverno = 0;
            auroraN = 0;
            foco = 0;
            return;
        }
        solK = q.curva("spawn.sol.forca", 1.0);
        solAzul = q.curva("spawn.sol.azul", 0.0);
        ceuFrio = AmPalcoRuido.clamp(q.curva("spawn.ceu.frio", 0.0), 0, 1);
        inverno = AmPalcoRuido.clamp(q.curva("spawn.inverno", 0.0), 0, 1);
        auroraN = Math.max(0, q.curva("spawn.aurora", 0.0));
        foco = AmPalcoRuido.clamp(q.curva("spawn.sol.foco", 0.0), 0, 1);

        tinta(LUZ, LUZ_FRIO, LUZ_INV, luzQ);
        tinta(SOM, SOM_FRIO, SOM_INV, somQ);
        tinta(LUZ_T, LUZ_T_FRIO, LUZ_T_INV, luzTQ);
        tinta(SOM_T, SOM_T_FRIO, SOM_T_INV, somTQ);
        tinta(LUZ_L, LUZ_L_FRIO, LUZ_L_INV, luzLQ);
        tinta(SOM_L, SOM_L_FRIO, SOM_L_INV, somLQ);

        // Cloud sun brightness follows solK but stays within 0.55 to 1: solK 0.5 gives 0.75, and
        // solK 0 gives 0.55, so clouds never go fully dark.
        double luzK = Math.max(0.55, Math.min(1.0, solK + 0.25));
        // Sun and fog colours go through the same two-step blend as tinta, done inline because the
        // sun colour is also scaled by luzK. These writes replace the arrays luzNuvens set until
        // luzNuvens runs again.
        for (AmPalcoNuvens nv : new AmPalcoNuvens[]{nLonge, nPerto}) {
            AmPalcoNuvens.Luz L = nv.luz;
            for (int i = 0; i < 3; i++) {
                double s = SOL_COR[i] + (SOL_FRIO[i] - SOL_COR[i]) * ceuFrio;
                s += (SOL_INV[i] - s) * inverno;
                double n = NEVOA_COR[i] + (NEV_FRIO[i] - NEVOA_COR[i]) * ceuFrio;
                n += (NEV_INV[i] - n) * inverno;
                L.solCor[i] = s * luzK;
                L.nevoaCor[i] = n;
            }
        }
    }

    /**
     * True only when the end mode is enabled, the client is at home and the current show's "geada"
     * block carries a spawn.sol.forca curve. saida then holds the base scene fully visible instead
     * of fading it. Any runtime or linkage error counts as false.
     */
    static boolean fimVemAi() {
        try {
            if (!AmPalco.FIM_LIGADO || !AmCliente.emCasa()) {
                return false;
            }
            AmShow S = AmShow.get();
            AmShow.Bloco g = S == null ? null : S.bloco("geada");
            return g != null && g.curvas.containsKey("spawn.sol.forca");
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Blends toward frio by ceuFrio, then toward inv by inverno. Example: q 1.2, frio 0.10,
     * ceuFrio 0.5 gives 0.65; then inv 0.72 with inverno 0.5 gives 0.685.
     */
    void tinta(double[] q, double[] frio, double[] inv, double[] out) {
        for (int i = 0; i < 3; i++) {
            double a = q[i] + (frio[i] - q[i]) * ceuFrio;
            out[i] = a + (inv[i] - a) * inverno;
        }
    }

    /**
     * Stores the scenario object even when null, so conferirCenario will not retry until
     * AmPalcoDados returns a different object. Missing or malformed keys keep the current values.
     */
    void lerCenario() {
        JsonObject c = AmPalcoDados.cenario(BLOCO);
        cenLido = c;
        if (c == null) {
            return;
        }
        if (c.has("portal") && c.get("portal").isJsonObject()) {
            JsonObject p = c.getAsJsonObject("portal");
            double[] pc = AmPalcoDados.vet(p, "c", null);
            if (pc != null && pc.length >= 3) {
                // The scenario's z axis points the other way from the world, so z is negated.
                portalC = new double[]{pc[0], pc[1], -pc[2]};
            }
            // Radius is held at least 1 so the disc radius in malhas stays meaningful.
            portalR = Math.max(1.0, AmPalcoDados.num(p, "r", portalR));
        }
        if (c.has("nuvens") && c.get("nuvens").isJsonObject()) {
            JsonObject n = c.getAsJsonObject("nuvens");
            base = AmPalcoDados.num(n, "base", base);
            topo = AmPalcoDados.num(n, "topo", topo);
        }
        nevoa = AmPalcoDados.num(c, "nevoa", nevoa);
        double[] s = AmPalcoDados.vet(c, "solDir", null);
        if (s != null && s.length >= 3) {
            double l = Math.sqrt(s[0] * s[0] + s[1] * s[1] + s[2] * s[2]);
            // A near-zero vector cannot be normalised and is ignored, keeping the previous sun.
            if (l > 1e-6) {
                sol = new double[]{s[0] / l, s[1] / l, -s[2] / l};
            }
        }
        double[] ab = AmPalcoDados.vet(c, "abre", null);
        if (ab != null && ab.length >= 2) {
            abre0 = ab[0];
            // abre1 is forced at least 0.05 past abre0, so the divisor in abre stays positive; for
            // example [13, 12] becomes 13 to 13.05.
            abre1 = Math.max(ab[0] + 0.05, ab[1]);
        }
    }

    /**
     * Rebuilds everything derived from a changed scenario. Meshes are rebuilt only when portalR or
     * base changed, since those are the only scenario values malhas reads.
     */
    void conferirCenario() {
        if (AmPalcoDados.cenario(BLOCO) == cenLido) {
            return;
        }
        double r0 = portalR, b0 = base;
        lerCenario();
        gerar();
        luzNuvens();
        if (r0 != portalR || b0 != base) {
            malhas();
        }
    }

    /**
     * Generates every tuft and group from a fixed seed, so the layout depends only on base, topo
     * and sol. Capacity is 2300 sea, 208 tower, 90 bank and 40 far tufts, 2638 in all, with at
     * most 240 groups. New arrays are filled locally and swapped in only at the end.
     */
    void gerar() {
        final int TUF_MAR = 230 * 10;
        final int TUF_TORRE = TORRES.length * 26;
        final int TUF_BANCO = 90;
        final int TUF_LONGE = 40;
        final int cap = TUF_MAR + TUF_TORRE + TUF_BANCO + TUF_LONGE;
        final int ngMax = 230 + TORRES.length + 2;

        double[] X = new double[cap], Y = new double[cap], Z = new double[cap];
        double[] T = new double[cap], F = new double[cap], G = new double[cap];
        byte[] V = new byte[cap];
        int[] gi = new int[ngMax], gn = new int[ngMax];
        byte[] gt = new byte[ngMax];
        // Draw order from R fixes the layout, so adding or reordering calls to proximo moves every
        // later tuft.
        AmMotor.Mulberry R = AmPalcoRuido.semente(52741L);
        double nb = base, ntp = topo;
        int n = 0, g = 0;

        final double AREA_R0 = 25.0;
        final double AREA_ESP = 520.0;
        final double AREA_CZ = -60.0;
        final int MAR_TUFO_MIN = 14, MAR_TUFO_MAX = 32;

        // 230 sea groups scattered around the point (0, -60); the 0.7 power on the radius pulls
        // groups toward the inner part of the 25 to 545 band. m is 5 plus floor of six times
        // proximo, which stays within the 10 per group that TUF_MAR allows while proximo is below
        // 1.
        for (int i = 0; i < 230; i++) {
            double a = R.proximo() * Math.PI * 2;
            double rr = AREA_R0 + Math.pow(R.proximo(), 0.7) * AREA_ESP;
            double gx = Math.cos(a) * rr, gz = AREA_CZ + Math.sin(a) * rr;
            int m = 5 + (int) Math.floor(R.proximo() * 6);
            gi[g] = n;
            gn[g] = m;
            gt[g] = MAR;
            g++;
            for (int k = 0; k < m; k++) {
                double x = gx + (R.proximo() - 0.5) * 34, z = gz + (R.proximo() - 0.5) * 26;
                double tam = MAR_TUFO_MIN + R.proximo() * (MAR_TUFO_MAX - MAR_TUFO_MIN);
                // Sea tufts sit from 5 above the cloud base up to 1 below the top: base 20 and top
                // 36 give heights 25 to 35.
                double y = nb + 5 + R.proximo() * (ntp - nb - 6);
                int v = (int) Math.floor(R.proximo() * 3);
                double f = R.proximo() * 10;
                X[n] = x;
                Y[n] = y;
                Z[n] = z;
                T[n] = tam;
                V[n] = (byte) v;
                F[n] = f;
                // Horizontal distance from (0, -20) in the tuft frame, used later by the opening
                // to push tufts outward.
                G[n] = Math.hypot(x, z + 20);
                n++;
            }
        }
        // Tower tufts narrow and shrink with height fraction h: at h 1 the spread is 18 times
        // 0.45, about 8.1, instead of 18. tg is 999 so the opening, which tests under 190, never
        // moves them.
        for (double[] tr : TORRES) {
            gi[g] = n;
            gn[g] = 26;
            gt[g] = TORRE;
            g++;
            for (int k = 0; k < 26; k++) {
                double h = R.proximo();
                double y = ntp - 4 + h * tr[2];
                double larg = (1 - h * 0.55) * 18;
                double x = tr[0] + (R.proximo() - 0.5) * larg * 1.6;
                double z = tr[1] + (R.proximo() - 0.5) * larg;
                double tam = 13 + R.proximo() * 14 * (1 - h * 0.4);
                int v = (int) Math.floor(R.proximo() * 3);
                double f = R.proximo() * 10;
                X[n] = x;
                Y[n] = y;
                Z[n] = z;
                T[n] = tam;
                V[n] = (byte) v;
                F[n] = f;
                G[n] = 999;
                n++;
            }
        }
        gi[g] = n;
        gn[g] = 90;
        gt[g] = BANCO;
        g++;
        for (int k = 0; k < 90; k++) {
            // Bank of 90 tufts in a strip of width 30 across x and z from -84 to -28, spanning
            // slightly beyond base to top; it uses four variants instead of three.
            double z = -84 + R.proximo() * 56, x = (R.proximo() - 0.5) * 30;
            double y = nb - 1 + R.proximo() * (ntp - nb + 2);
            double tam = 9 + R.proximo() * 12;
            int v = (int) Math.floor(R.proximo() * 4);
            double f = R.proximo() * 10;
            X[n] = x;
            Y[n] = y;
            Z[n] = z;
            T[n] = tam;
            V[n] = (byte) v;
            F[n] = f;
            G[n] = Math.hypot(x, z + 20);
            n++;
        }
        gi[g] = n;
        gn[g] = 40;
        gt[g] = LONGE;
        g++;
        // Sun azimuth in the tuft frame; -sol[2] accounts for the tuft frame's flipped z, matching
        // the atan2(x, z) used for each far tuft.
        double solAz = Math.atan2(sol[0], -sol[2]);
        for (int i = 0; i < 40; i++) {
            // 40 far tufts evenly spaced around a ring of radius 650 to 850; those within 26
            // degrees of the sun azimuth are lowered by up to 30 and shrunk by up to 40 percent,
            // weighted by kS, whose argument is 1 at the sun's azimuth and 0 at 26 degrees off.
            double a = i / 40.0 * Math.PI * 2;
            double rr = 650 + R.proximo() * 200;
            double x = Math.cos(a) * rr, y = ntp + R.proximo() * 25, z = -60 + Math.sin(a) * rr;
            double tam = 90 + R.proximo() * 60;
            int v = (int) Math.floor(R.proximo() * 3);
            double f = R.proximo() * 10;
            double dA = Math.abs(Math.atan2(x, z) - solAz);
            // Folds the azimuth gap into 0..π so the wrap at ±π is handled.
            if (dA > Math.PI) {
                dA = Math.PI * 2 - dA;
            }
            double kS = AmPalcoRuido.ss(1 - dA / Math.toRadians(26));
            y -= 30 * kS;
            tam *= 1 - 0.4 * kS;
            X[n] = x;
            Y[n] = y;
            Z[n] = z;
            T[n] = tam;
            V[n] = (byte) v;
            F[n] = f;
            G[n] = 999;
            n++;
        }
        // Centroid and merged size for each group; imp is the root of the summed squared sizes, so
        // tufts of 3 and 4 merge into one of 5. Every group has at least one tuft, so the division
        // by gn is safe.
        double[] cx = new double[g], cy = new double[g], cz = new double[g], imp = new double[g];
        for (int k = 0; k < g; k++) {
            double sx = 0, sy = 0, sz = 0, s2 = 0;
            for (int i = gi[k]; i < gi[k] + gn[k]; i++) {
                sx += X[i];
                sy += Y[i];
                sz += Z[i];
                s2 += T[i] * T[i];
            }
            cx[k] = sx / gn[k];
            cy[k] = sy / gn[k];
            cz[k] = sz / gn[k];
            imp[k] = Math.sqrt(s2);
        }
        tx = X;
        ty = Y;
        tz = Z;
        tt = T;
        tf = F;
        tg = G;
        tv = V;
        nTufos = n;
        gIni = gi;
        gN = gn;
        gTipo = gt;
        gcx = cx;
        gcy = cy;
        gcz = cz;
        gImp = imp;
        nGrupos = g;
    }

    /**
     * Resets both batches' light to the base, untinted colours with the current sun; fecho later
     * overwrites solCor and nevoaCor for the fim variant.
     */
    void luzNuvens() {
        for (AmPalcoNuvens nv : new AmPalcoNuvens[]{nLonge, nPerto}) {
            AmPalcoNuvens.Luz L = nv.luz;
            L.solDir = sol.clone();
            L.solCor = SOL_COR.clone();
            L.nevoaCor = NEVOA_COR.clone();
            L.nevoaD = NEVOA_D;
            L.nevoaAltBase = NEVOA_ALT0;
            L.nevoaAltEsc = NEVOA_ALT1;
            L.nevoaK = 0.8;
            L.prata = 0.95;
            L.perto0 = 0.6;
            L.perto1 = 3.2;
        }
    }

    /**
     * Closes the previous meshes before replacing them. Both portal meshes are built around the
     * origin and placed at portalC when drawn; the carpet depends on base.
     */
    void malhas() {
        if (toro != null) {
            toro.fechar();
        }
        if (disco != null) {
            disco.fechar();
        }
        if (tapete != null) {
            tapete.fechar();
        }

        final double R = portalR, rt = 0.9;
        final double rd = Math.max(0.5, portalR - 0.4);
        // Torus of major radius portalR and tube radius 0.9 on a 96 by 16 grid, with o[3..5]
        // holding the tube's unit normal.
        toro = new AmPalcoGl.MalhaB().grade(96, 16, (u, v, o) -> {
            double fi = u * Math.PI * 2, te = v * Math.PI * 2;
            double cr = R + rt * Math.cos(te);
            o[0] = cr * Math.cos(fi);
            o[1] = cr * Math.sin(fi);
            o[2] = rt * Math.sin(te);
            o[3] = Math.cos(te) * Math.cos(fi);
            o[4] = Math.cos(te) * Math.sin(fi);
            o[5] = Math.sin(te);
        }).enviar("ceu_spawn_toro");
        // Disc of radius rd, 0.4 inside the ring; o[10] and o[11] map x and y from -rd..rd onto
        // 0..1.
        disco = new AmPalcoGl.MalhaB().grade(96, 1, (u, v, o) -> {
            double a = u * Math.PI * 2, r = rd * v;
            double x = Math.cos(a) * r, y = Math.sin(a) * r;
            o[0] = x;
            o[1] = y;
            o[2] = 0;
            o[3] = 0;
            o[4] = 0;
            o[5] = 1;
            o[10] = (x / rd + 1) / 2;
            o[11] = (y / rd + 1) / 2;
        }).enviar("ceu_spawn_portal");

        tapete = new AmPalcoGl.MalhaB().anel(0, base + 1.5, 0, 0, 1400, 72, 1).enviar("ceu_spawn_tapete");
    }

    /**
     * Spreads setup over calls while the scene is not current, returning false until ready. If
     * this scene is already current, every stage runs in one call and the 250 ms wait for the
     * atlas is skipped.
     */
    @Override
    public boolean preparar() {
        if (passo >= 3) {
            return true;
        }
        final boolean corteJa = id().equals(AmPalco.atual());
        while (true) {
            if (passo == 0) {
                lerCenario();
                gerar();
                luzNuvens();
                AmPalcoNuvens.pedirAtlas();
                pedidoNs = System.nanoTime();
                passo = 1;
                if (!corteJa) {
                    return false;
                }
                continue;
            }
            if (passo == 1) {
                malhas();
                AmPalcoLote.BRILHO();
                AmPalcoLote.branco();
                AmPalcoCeu.esfera();
                passo = 2;
                if (!corteJa) {
                    return false;
                }
                continue;
            }
            break;
        }
        // Gives the atlas requested in stage 0 at least 250 ms before atlas() is called, unless
        // the scene must show right away.
        if (!corteJa && System.nanoTime() - pedidoNs < 250_000_000L) {
            return false;
        }
        AmPalcoNuvens.atlas();
        passo = 3;
        return true;
    }

    @Override
    public double[] fundo(AmPalcoQuadro q) {
        return new double[]{0.40, 0.30, 0.35};
    }

    /**
     * Portal strength: full before t 2.6, with the ramp's argument going from 0 at t 2.6 to 1 at t
     * 5.6.
     */
    static double portalK(double t) {
        return 1.0 - AmPalcoRuido.ss((t - 2.6) / 3.0);
    }

    /**
     * The fim variant keeps the opening at 1 throughout; otherwise the argument runs from 0 at
     * abre0 to 1 at abre1, 12.7 to 14.0 by default.
     */
    double abre(double t) {
        return fim ? 1.0 : AmPalcoRuido.ss((t - abre0) / (abre1 - abre0));
    }

    /**
     * Fade factor used by the world hooks and the fog event. The base variant fades over the last
     * 2 seconds (from 20.731 with DUR) unless fimVemAi holds it at 1; the fim variant fades over
     * the last second.
     */
    double saida(AmPalcoQuadro q) {
        double dur = q.dur > 1 ? q.dur : DUR;
        if (!fim) {
            return fimVemAi() ? 1.0 : 1.0 - AmPalcoRuido.ss((q.t - (dur - 2.0)) / 2.0);
        }
        double f = 1.0 - AmPalcoRuido.ss((q.t - (dur - 1.0)) / 1.0);
        // When natalNoCeu holds, the fade may end earlier: t1 is the time subida gives for the
        // spawn.inverno curve at 0.999, and the factor falls over 0.6 s after it. A NaN t1 leaves
        // the normal fade.
        if (AmReinoCeuSpawnFim.natalNoCeu()) {
            AmCliente.CurvaFonte k = AmCliente.curvaRaw("spawn.inverno");
            double t1 = k == null ? Double.NaN : AmTelaCalc.subida(k.k(), k.t(), 0.999);
            if (!Double.isNaN(t1)) {
                f = Math.min(f, 1.0 - AmPalcoRuido.ss((k.t() - t1) / 0.6));
            }
        }
        return f;
    }

    /**
     * Gaussian bump centred on nevoa: 1 at t = nevoa and about 0.37 at 0.22 seconds either side.
     */
    double guarda(double t) {
        double x = (t - nevoa) / 0.22;
        return Math.exp(-x * x);
    }

    /**
     * Cutscene order: sky, portal, carpet, far clouds, glow, then actors; near clouds follow in
     * depoisDosCorpos. adaptar runs first so lod reacts to the previous frame's total.
     */
    @Override
    public void desenhar(AmPalcoQuadro q, MultiBufferSource.BufferSource buffers) {
        conferirCenario();
        adaptar();

        ceu(q, 1.0);
        portal(q);
        tapete(q);

        // The split is 0.65 of the camera's distance to the crowd centre: 40 away gives 26.
        // Without that vector corte is 0, every cloud goes to nLonge and depoisDosCorpos draws
        // none.
        double[] ponta = q.vetor("multidao.centro");
        if (ponta != null) {
            double dx = ponta[0] - q.cam[0], dy = ponta[1] - q.cam[1], dz = ponta[2] - q.cam[2];
            corte = 0.65 * Math.sqrt(dx * dx + dy * dy + dz * dz);
        } else corte = 0;

        nLonge.limpar();
        contados += emitir(q, nLonge, corte, Double.MAX_VALUE, 1.0, false);
        nLonge.desenhar(q);

        clarao(q);

        AmReinoVida.atores(q, buffers, this, null);
    }

    /**
     * Near clouds, sparks, show events and the veils drawn after the bodies, so these cover the
     * actors.
     */
    @Override
    public void depoisDosCorpos(AmPalcoQuadro q, MultiBufferSource.BufferSource buffers) {
        if (corte > 0.0) {
            nPerto.limpar();
            contados += emitir(q, nPerto, 0.0, corte, 1.0, false);
            nPerto.desenhar(q);
        }

        fagulhas(q, 1.0);
        AmReinoVida.eventos(q);
        veus(q, false);
    }

    /**
     * At full alpha the sky uses AmPalcoCeu's normal path; below that it is blended over the world
     * with depth test and culling off, using the rotation-only view. Culling is left off here and
     * restored by ceuNoMundo's finally block.
     */
    void ceu(AmPalcoQuadro q, double alfa) {
        ShaderInstance s = CEU;
        if (s == null) {
            return;
        }
        AmPalcoGl.u(s, "SolDir", sol);
        AmPalcoGl.u(s, "Ceu", (float) q.t, (float) alfa, 0, 0);
        AmPalcoGl.u(s, "Fecho", (float) solK, (float) solAzul, (float) ceuFrio, (float) inverno);
        AmPalcoGl.u(s, "Fecho2", (float) auroraN, (float) foco, 0, 0);
        if (alfa >= 0.999) {
            AmPalcoCeu.desenhar(q, s);
            return;
        }
        AmPalcoGl.alfa(s);
        AmPalcoGl.u(s, "Exposicao", new float[]{(float) q.exposicao});
        RenderSystem.depthMask(false);
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        AmPalcoGl.desenhar(AmPalcoCeu.esfera(), s, q.mvGiro, q.proj);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
    }

    /**
     * The ring is drawn opaque with depth writes; the disc is drawn additively with depth test but
     * no depth writes, so it does not hide what lies behind. The scale pulses by 4 percent and
     * stays above 0.001.
     */
    void portal(AmPalcoQuadro q) {
        double t = q.t, k = portalK(t);
        if (k <= 0.003) return;
        double s = Math.max(0.001, k * (1 + 0.04 * Math.sin(t * 6)));
        ShaderInstance so = AmPalcoGl.SOLIDO;
        if (so != null && toro != null) {
            AmPalcoGl.opaco(so);
            RenderSystem.setShaderTexture(0, AmPalcoLote.branco().id());
            AmPalcoGl.u(so, "Modelo", new Matrix4f().translation((float) portalC[0], (float) portalC[1], (float) portalC[2]).scale((float) s));
            AmPalcoGl.u(so, "CamPos", q.cam);
            AmPalcoGl.u(so, "SolDir", sol);
            AmPalcoGl.u(so, "SolCor", SOL_COR);
            AmPalcoGl.u(so, "CeuCor", CEU_COR);
            AmPalcoGl.u(so, "ChaoCor", CHAO_COR);
            AmPalcoGl.u(so, "Cor", 1.0f, 0.7f, 0.4f);
            AmPalcoGl.u(so, "Emis", 1.7f, 0.95f, 0.42f);
            AmPalcoGl.u(so, "RimCor", 1.0f, 0.7f, 0.5f);
            AmPalcoGl.u(so, "Mat", 0.6f, 0.5f, 0.0f, 1.0f);
            AmPalcoGl.u(so, "NevoaCor", NEVOA_COR);
            AmPalcoGl.u(so, "Nevoa", (float) NEVOA_D, (float) NEVOA_ALT0, (float) NEVOA_ALT1, 1.0f);
            AmPalcoGl.u(so, "Rep", 1.0f, 1.0f);
            AmPalcoGl.u(so, "AlfaTeste", new float[]{0.0f});
            AmPalcoGl.u(so, "Exposicao", new float[]{(float) q.exposicao});
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            AmPalcoGl.desenhar(toro, so, q.mv, q.proj);
        }
    
        ShaderInstance sp = PORTAL;
        if (sp != null && disco != null) {
            AmPalcoGl.aditivo(sp);
            AmPalcoGl.u(sp, "Portal", (float) t, (float) k, 0, 0);
            AmPalcoGl.u(sp, "Exposicao", new float[]{(float) q.exposicao});
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(false);
            AmPalcoGl.desenhar(disco, sp, q.mvDe(portalC[0], portalC[1], portalC[2], s), q.proj);
            RenderSystem.depthMask(true);
        }
    }

    /**
     * Two additive sprites at the portal centre, every term scaled by k so they vanish together
     * with the portal.
     */
    void clarao(AmPalcoQuadro q) {
        double k = portalK(q.t);
        if (k <= 0.003) return;
        lClarao.limpar();
        lClarao.textura(AmPalcoLote.BRILHO());
        lClarao.sprite(q, portalC[0], portalC[1], portalC[2], 70.0 * k, 1.1 * k, 0.60 * k, 0.32 * k, 1);
        lClarao.sprite(q, portalC[0], portalC[1], portalC[2], 26.0 * k, 1.4 * k, 0.90 * k, 0.50 * k, 1);
        lClarao.desenhar(q);
    }

    /**
     * Carpet blended with depth writes off; its shader gets the opening value abre so the carpet
     * follows the cloud opening.
     */
    void tapete(AmPalcoQuadro q) {
        ShaderInstance s = TAPETE;
        if (s == null || tapete == null) {
            return;
        }
        AmPalcoGl.alfa(s);
        AmPalcoGl.u(s, "CamPos", q.cam);
        AmPalcoGl.u(s, "SolDir", sol);
        AmPalcoGl.u(s, "NevoaCor", NEVOA_COR);
        AmPalcoGl.u(s, "Tapete", (float) q.t, (float) abre(q.t), 0.0026f, 0.0f);
        AmPalcoGl.u(s, "Exposicao", new float[]{(float) q.exposicao});
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        AmPalcoGl.desenhar(tapete, s, q.mv, q.proj);
        RenderSystem.depthMask(true);
    }

    /**
     * Up to 140 sparks, as many as q.pedir grants. Each index hashes to a spot in a 60-block box,
     * drifts up 0.4 per second and is wrapped around the camera by md, so the field follows the
     * camera.
     */
    void fagulhas(AmPalcoQuadro q, double kAlfa) {
        int n = q.pedir(140);
        if (n <= 0 || kAlfa <= 0.002) return;
        lFag.limpar();
        lFag.textura(AmPalcoLote.BRILHO());
        double t = q.t;
        for (int i = 0; i < n; i++) {
            double x = md((AmPalcoRuido.hash(i, 1) * 2 - 1) * 30 + Math.sin(t * 0.3 + i) * 2, q.cam[0]);
            double y = md((AmPalcoRuido.hash(i, 2) * 2 - 1) * 30 + t * 0.4, q.cam[1]);
            double z = md((AmPalcoRuido.hash(i, 3) * 2 - 1) * 30, q.cam[2]);
            double k = (0.5 + 0.5 * Math.sin(t * 2 + i * 1.3)) * 0.7 * kAlfa;
            lFag.sprite(q, x, y, z, 0.10 + AmPalcoRuido.hash(i, 4) * 0.14,
                    1.3 * k, 0.85 * k, 0.5 * k, k);
        }
        lFag.desenhar(q);
    }

    /**
     * Wraps v into [c0 - 30, c0 + 30). Example: v 95, c0 0 gives 5 after the first remainder, then
     * -25. The added 2R and second remainder handle Java's negative remainders: v -40 gives 20.
     */
    static double md(double v, double c0) {
        double R = 30, x = v - c0;
        return c0 + (((x + R) % (2 * R)) + 2 * R) % (2 * R) - R;
    }

    /**
     * In the world (mundo) the opening veil is skipped. The fog veil's entry argument runs from 0
     * at 11.7 to 1 at 12.5, and the exit from nevoa - 0.15 over 1.15 s; near nevoa guarda pulls
     * alpha toward GUARDA and lowers ab by up to 0.2.
     */
    void veus(AmPalcoQuadro q, boolean mundo) {
        double t = q.t;
        if (!mundo) {
            double a = 1.0 - AmPalcoRuido.ss(t / 0.75);
            if (a > 0.002)
                AmPalcoCeu.veu(q, a, AmPalcoRuido.ss(t / 0.65) * 1.10, 0.80 * a, 0.60, t, 0, VEU, VEU2);
        }
        double dentro = AmPalcoRuido.ss((t - 11.7) / 0.8);
        double sai = AmPalcoRuido.ss((t - (nevoa - 0.15)) / 1.15);
        if (dentro <= 0.002 || sai >= 0.999) return;
        double a = 0.7 * dentro * (1 - 0.15 * sai), ab = sai * 1.15;
        double g = guarda(t) * dentro;
        a += (GUARDA - a) * g;
        ab -= 0.20 * g;
        AmPalcoCeu.veu(q, a, ab, 0.35 * sai * (1 - sai), 0.9, t, 0, NEV, NEV2);
    }

    /**
     * Drops lod 4 percent per frame while more than 760 tufts were emitted, down to 0.45, and
     * raises it 1 percent below 600, up to 1; between the two it holds steady.
     */
    void adaptar() {
        if (contados > 760) {
            lod = Math.max(0.45, lod * 0.96);
        } else if (contados < 600) {
            lod = Math.min(1.0, lod * 1.01);
        }
        contados = 0;
    }

    /**
     * Stores rows of the model-view so emitir can transform points without matrices. tanX and tanY
     * come from the game projection as half-view tangents with a 4 percent margin; a degenerate
     * projection falls back to 4.
     */
    void vista(AmPalcoQuadro q) {
        Matrix4f m = q.mv;
        mvL[0] = m.m00();
        mvL[1] = m.m10();
        mvL[2] = m.m20();
        mvL[3] = m.m30();
        mvL[4] = m.m01();
        mvL[5] = m.m11();
        mvL[6] = m.m21();
        mvL[7] = m.m31();
        mvL[8] = m.m02();
        mvL[9] = m.m12();
        mvL[10] = m.m22();
        mvL[11] = m.m32();
        double a = Math.abs(q.projJogo.m00()), b = Math.abs(q.projJogo.m11());
        tanX = (a > 1e-4 && Double.isFinite(a) ? 1.0 / a : 4) * 1.04;
        tanY = (b > 1e-4 && Double.isFinite(b) ? 1.0 / b : 4) * 1.04;
    }

    /**
     * Pushes into alvo each tuft that survives merging, opening, sun gap, frustum and the
     * dMin..dMax view-distance range, returning how many it pushed. Alpha is multiplied through
     * each stage and the tuft is dropped once under 0.01. Tuft z is negated on projection.
     */
    int emitir(AmPalcoQuadro q, AmPalcoNuvens alvo, double dMin, double dMax, double kAlfa, boolean mundo) {
        if (nTufos == 0 || kAlfa <= 0.002) return 0;
        vista(q);
        double[] M = mvL;
        double t = q.t;
        double cx = q.cam[0], cy = q.cam[1], cz = q.cam[2];
        // esc ties merging to lod and scene density: lod 1 and dens 1 give bands 200 to 290; lod
        // 0.45 and dens 0 scale them by 0.3375.
        double ab = abre(t), esc = lod * (0.75 + 0.25 * q.dens);
        double m0 = MAR0 * esc, m1 = MAR1 * esc, t0 = TORRE0 * esc, t1 = TORRE1 * esc;
        int cont = 0;

        for (int gi = 0; gi < nGrupos; gi++) {
            byte tipo = gTipo[gi];
            double k = 0;
            if (tipo == MAR || tipo == TORRE) {
                // Group distance uses the negated centroid z, matching how tufts are projected.
                double dx = gcx[gi] - cx, dy = gcy[gi] - cy, dz = -gcz[gi] - cz;
                double dg = Math.sqrt(dx * dx + dy * dy + dz * dz);
                k = tipo == MAR ? AmPalcoRuido.sss(m0, m1, dg) : AmPalcoRuido.sss(t0, t1, dg);
            }
            double[] luz = tipo == TORRE ? luzTQ : (tipo == LONGE ? luzLQ : luzQ);
            double[] som = tipo == TORRE ? somTQ : (tipo == LONGE ? somLQ : somQ);
            double al = tipo == LONGE ? 2.4 : 1.25;
            double a0 = tipo == LONGE ? 0.85 : 0.96;
            int ini = gIni[gi], fim = ini + gN[gi];

            for (int j = ini; j < fim; j++) {
                double bx = tx[j], by = ty[j], bz = tz[j], tam = tt[j], a = a0, g = tg[j];
                if (k > 0) {
                    // Merging a sea group: the first tuft slides to the centroid and grows toward
                    // imp while the others fade by k; g is recomputed because the tuft moved.
                    if (tipo == MAR) {
                        if (j > ini) {
                            a *= 1 - k;
                        } else {
                            bx += (gcx[gi] - bx) * k;
                            by += (gcy[gi] - by) * k;
                            bz += (gcz[gi] - bz) * k;
                            tam += (gImp[gi] - tam) * k;
                            g = Math.hypot(bx, bz + 20);
                        }
                    } else {
                        // Towers keep every third tuft, grown up to 55 percent, and fade the rest.
                        if ((j - ini) % 3 != 0) {
                            a *= 1 - k;
                        } else {
                            tam *= 1 + 0.55 * k;
                        }
                    }
                    if (a < 0.01) continue;
                }
                double x = bx + Math.sin(t * 0.12 + tf[j]) * 1.2, z = bz;
                // The opening pushes sea and bank tufts within 190 of (0, -20) outward by up to 60
                // and fades them by up to 95 percent; the length floor avoids dividing by zero at
                // the centre.
                if ((tipo == MAR || tipo == BANCO) && g < 190 && ab > 0) {
                    double kk = ab * AmPalcoRuido.sss(190, 20, g);
                    double dx = bx, dz = bz + 20, l = Math.hypot(dx, dz);
                    if (l < 1e-9) l = 1;
                    x += dx / l * 60 * kk;
                    z += dz / l * 60 * kk;
                    a *= 1 - kk * 0.95;
                    if (a < 0.01) continue;
                }
                if (ab > 0) {
                    double vx = x - cx, vy = by - cy, vz = -z - cz;
                    double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
                    if (vl > 1e-6) {
                        double ca = (vx * sol[0] + vy * sol[1] + vz * sol[2]) / vl;
                        // Clears tufts in front of the sun: the ramp's argument is 0 where the
                        // view ray is about 16 degrees from the sun (cosine 0.9613) and 1 at about
                        // 7 degrees (0.9925).
                        double kS = ab * AmPalcoRuido.ss((ca - 0.9613) / 0.031200000000000006);
                        if (kS > 0) {
                            a *= 1 - kS * 0.97;
                            if (a < 0.01) continue;
                        }
                    }
                }

                double px = x, py = by, pz = -z;
                double vz = M[8] * px + M[9] * py + M[10] * pz + M[11];
                // Points not at least 0.05 in front of the camera are skipped; view space looks
                // down negative z.
                if (vz > -0.05) continue;
                double vx = M[0] * px + M[1] * py + M[2] * pz + M[3];
                double vy = M[4] * px + M[5] * py + M[6] * pz + M[7];
                // Frustum test widened by half the tuft size; al stretches the width, 2.4 for far
                // tufts and 1.25 otherwise.
                if (Math.abs(vx) - 0.5 * tam * al > -vz * tanX) continue;
                if (Math.abs(vy) - 0.5 * tam > -vz * tanY) continue;
                double d = Math.sqrt(vx * vx + vy * vy + vz * vz);
                if (d < dMin || d >= dMax) continue;
                a *= kAlfa;
                // In the world, tufts are faded out around the cloud base, from base - 2 to base +
                // 1.
                if (mundo) a *= AmPalcoRuido.sss(base - 2, base + 1, py); // recorta no chão
                if (a < 0.01) continue;
                alvo.por(px, py, pz, tam, luz, som, a, tv[j], 0, al);
                cont++;
            }
        }
        return cont;
    }

    /**
     * Recovers the far plane of a standard perspective matrix as m32 / (m22 + 1), falling back to
     * 512 when the result is not finite or not between 16 and 1,000,000. The split is 30 percent
     * of it, clamped to 48..1500: a far of 512 gives 153.6.
     */
    static double corteMundo(AmPalcoQuadro q) {
        Matrix4f p = q.projJogo;
        double longe = 512;
        if (Math.abs(p.m23()) > 1e-4) {
            double f = p.m32() / (p.m22() + 1);
            if (Double.isFinite(f) && f > 16 && f < 1_000_000) longe = f;
        }
        return AmPalcoRuido.clamp(longe * 0.30, 48, 1500);
    }

    /**
     * Draws the sky and far clouds behind the world, returning false once faded out. The finally
     * block restores render state that ceu and the batches change, even if drawing throws.
     */
    @Override
    public boolean ceuNoMundo(AmPalcoQuadro q) {
        fecho(q);
        double f = saida(q);
        if (f <= 0.002) return false;

        conferirCenario();
        adaptar();
        try {
            ceu(q, f);
            nLonge.limpar();
            contados += emitir(q, nLonge, corteMundo(q), Double.MAX_VALUE, f, true);
            nLonge.desenhar(q);
        } finally {
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
        }
        return true;
    }

    /**
     * Near clouds and sparks over the world, plus lens snow in the fim variant. The base variant's
     * veils are drawn even after the fade has finished.
     */
    @Override
    public void sobreOMundo(AmPalcoQuadro q, MultiBufferSource.BufferSource buffers) {
        double f = saida(q);
        if (f > 0.002) {
            nPerto.limpar();
            contados += emitir(q, nPerto, 0, corteMundo(q), f, true);
            nPerto.desenhar(q);
            fagulhas(q, f);
            if (fim) neveLente(q, f);
        }
        if (!fim) {
            veus(q, true);
        }
    }

    /**
     * Supplies fog colour only while fully shown; in the partial range the fog event blends
     * instead, and null leaves the game's fog alone.
     */
    @Override
    public double[] nevoaNoMundo(AmPalcoQuadro q) {
        fecho(q);
        return saida(q) >= 0.999 ? nevoaCor(q) : null;
    }

    /**
     * Horizon colour in the camera's horizontal heading. lado maps the heading's alignment with
     * the sun from -1..1 to 0..1 and is squared. The glow uses g to the 4th and 30th powers: g 1
     * gives 0.95, g 0.9 about 0.26. Cold and winter blend the base colour, and the glow is scaled
     * down by winter, weak sun and blue tint.
     */
    double[] horizonte(AmPalcoQuadro q) {
        double fx = q.camFrente[0], fz = q.camFrente[2];
        double l = Math.hypot(fx, fz), sl = Math.hypot(sol[0], sol[2]);
        double dx = l > 1e-5 ? fx / l : 0, dz = l > 1e-5 ? fz / l : -1;
        double lado = (sl > 1e-5 ? (dx * sol[0] + dz * sol[2]) / sl : 0) * 0.5 + 0.5;
        double l2 = lado * lado;
        double g = Math.max(0, dx * sol[0] + dz * sol[2]);
        double br = Math.pow(g, 4) * 0.35 + Math.pow(g, 30) * 0.60;

        double[] c = {AmPalcoRuido.lerp(0.6, 1.15, l2), AmPalcoRuido.lerp(0.36, 0.58, l2), AmPalcoRuido.lerp(0.48, 0.20, l2)};
        double[] fr = {AmPalcoRuido.lerp(0.03, 0.055, l2), AmPalcoRuido.lerp(0.06, 0.115, l2), AmPalcoRuido.lerp(0.125, 0.235, l2)};
        double[] w = {0.30, 0.38, 0.50};
        double[] halo = {AmPalcoRuido.lerp(1.0, 0.2, solAzul), AmPalcoRuido.lerp(0.55, 0.42, solAzul), AmPalcoRuido.lerp(0.2, 1.0, solAzul)};
        double kb = br * (1 - inverno) * solK * (1 - 0.45 * solAzul);

        for (int i = 0; i < 3; i++) {
            c[i] += (fr[i] - c[i]) * ceuFrio;
            c[i] += (w[i] - c[i]) * inverno;
        }
        return new double[]{c[0] + halo[0] * kb, c[1] + halo[1] * kb, c[2] + halo[2] * kb};
    }

    /**
     * Set through a JVM system property; true switches the fim fog to the averaged dome horizon.
     */
    static final boolean NEVOA_DOMO = Boolean.getBoolean("dragonminez.champions.amanhecer.ceuCasa.nevoaDomo");

    /**
     * The base variant returns the horizon raw; the fim variant scales it by exposure over 1.45,
     * the same constant the fog event hands to tela.
     */
    double[] nevoaCor(AmPalcoQuadro q) {
        if (!fim) return horizonte(q);
        double[] c = NEVOA_DOMO ? horizonteDomoMedio(q) : horizonte(q);
        double k = q.exposicao / 1.45;
        return new double[]{c[0] * k, c[1] * k, c[2] * k};
    }

    /**
     * Averages nine horizon samples spread across the horizontal field of view in steps of a
     * quarter half-angle. Example: fov 70 at 16:9 gives a half-angle of about 51 degrees. A
     * straight up or down view falls back to azimuth π.
     */
    double[] horizonteDomoMedio(AmPalcoQuadro q) {
        double fx = q.camFrente[0], fz = q.camFrente[2];
        double l = Math.hypot(fx, fz);
        double az0 = l > 1e-5 ? Math.atan2(fx / l, fz / l) : Math.PI;
        double asp = q.altura > 0 ? (double) q.largura / q.altura : 16.0 / 9.0;
        double hfov = Math.atan(Math.tan(Math.toRadians(q.fov > 1 ? q.fov : 70) / 2) * asp);
        double[] s = new double[3];
        for (int k = -4; k <= 4; k++) {
            double a = az0 + (k / 4.0) * hfov;
            double[] c = horizonteDomo(Math.sin(a), Math.cos(a));
            for (int i = 0; i < 3; i++) s[i] += c[i] / 9.0;
        }
        return s;
    }

    /**
     * Like horizonte, for one heading, plus a sun core and foco. For a sun on the horizon, ang is
     * the chord between heading and sun, close to the angle in radians when small. foco trades the
     * broad glow for a sharp g to the 420th term and, through fm and fk, darkens headings away
     * from the sun.
     */
    double[] horizonteDomo(double dx, double dz) {
        double sl = Math.hypot(sol[0], sol[2]);
        double lado = (sl > 1e-5 ? (dx * sol[0] + dz * sol[2]) / sl : 0) * 0.5 + 0.5;
        double l2 = lado * lado;
        double cs = dx * sol[0] + dz * sol[2];
        double g = Math.max(0, cs);
        double ang = Math.sqrt(Math.max(2 * (1 - cs), 0));
        double R = 0.0316;
        double fo = AmPalcoRuido.clamp(foco, 0, 1);
        double apaga = 1 - AmPalcoRuido.clamp(solK, 0, 1);
        double[] c = {AmPalcoRuido.lerp(0.6, 1.15, l2), AmPalcoRuido.lerp(0.36, 0.58, l2), AmPalcoRuido.lerp(0.48, 0.20, l2)};
        double[] fr = {AmPalcoRuido.lerp(0.03, 0.055, l2), AmPalcoRuido.lerp(0.06, 0.115, l2), AmPalcoRuido.lerp(0.125, 0.235, l2)};
        double[] w = {0.30, 0.38, 0.50};
        double[] fm = {AmPalcoRuido.lerp(0.62, 0.72, ceuFrio), AmPalcoRuido.lerp(0.46, 0.72, ceuFrio), AmPalcoRuido.lerp(0.400, 0.72, ceuFrio)};
        double fk = (0.42 + 0.58 * Math.exp(-ang * ang * 34.0)) * (1 - 0.45 * apaga * (1 - ceuFrio));
        double[] halo = {AmPalcoRuido.lerp(1.0, 0.2, solAzul), AmPalcoRuido.lerp(0.55, 0.42, solAzul), AmPalcoRuido.lerp(0.2, 1.0, solAzul)};
        double kh = (Math.pow(g, 4) * 0.35 * (1 - 0.86 * fo) + Math.pow(g, 30) * 0.60 * (1 - 0.72 * fo) + Math.pow(g, 420) * 0.75 * fo) * (1 - inverno) * solK * (1 - 0.45 * solAzul);
        double kc = (Math.exp(-ang / (R * 1.5)) * 0.90 + Math.exp(-ang / (R * 5.0)) * 0.28) * solK * (1 - inverno) * (1 + 1.6 * solAzul);
        for (int i = 0; i < 3; i++) {
            c[i] += (fr[i] - c[i]) * ceuFrio;
            c[i] += (w[i] - c[i]) * inverno;
            c[i] *= 1 + (fm[i] * fk - 1) * fo;
            c[i] += halo[i] * (kh + kc);
        }
        return c;
    }

    /**
     * Batch for the lens snow, drawn additively.
     */
    final AmPalcoLote lNeve = new AmPalcoLote("ceu_spawn_neve_lente", AmPalcoLote.Mistura.ADITIVO);

    /**
     * Snow that appears only with a narrow fov: the ramp's argument is 0 at 46 degrees and 1 at
     * 28. The count reaches 150 once neve is at least 0.625. Flakes sit 7 to 41 ahead and are
     * placed in screen-proportional units, so they fill the view at every distance.
     */
    void neveLente(AmPalcoQuadro q, double kAlfa) {
        double nv = AmPalcoRuido.clamp(q.curva("neve", 0), 0, 1);
        double fov = q.fov > 1 ? q.fov : 60;
        double kL = AmPalcoRuido.ss((46.0 - fov) / 18.0);
        int n = q.pedir((int) Math.round(150 * Math.min(1, nv * 1.6) * kL));
        if (n <= 0 || kAlfa <= 0.002) return;

        double th = Math.tan(Math.toRadians(fov) / 2), asp = q.altura > 0 ? (double) q.largura / q.altura : 16.0 / 9.0;
        double t = q.t;
        double[] c = q.cam, f = q.camFrente;
        double rl = Math.max(1e-9, Math.hypot(f[0], f[2]));
        // r is the horizontal right of the view, and u is r cross forward, the view's up axis.
        double[] r = {-f[2] / rl, 0, f[0] / rl};
        double[] u = {-r[2] * f[1], r[2] * f[0] - r[0] * f[2], r[0] * f[1]};

        lNeve.limpar();
        lNeve.textura(AmPalcoLote.BRILHO());
        for (int i = 0; i < n; i++) {
            double h1 = AmPalcoRuido.hash(i, 11), h2 = AmPalcoRuido.hash(i, 12);
            double h3 = AmPalcoRuido.hash(i, 13), h4 = AmPalcoRuido.hash(i, 14);
            double d = 7.0 + h3 * 34.0;
            double vel = 0.05 + 0.05 * h4;
            // Falling position wraps through 0..1 at 0.05 to 0.1 per second; v maps it from 1.15
            // to -1.15, slightly past the screen edges, so flakes enter and leave off screen.
            double fr = (((h2 + t * vel) % 1.0) + 1.0) % 1.0;
            double v = 1.15 - fr * 2.30;
            double xs = (h1 * 2.30 - 1.15) + 0.03 * Math.sin(t * 0.8 + i);
            // Size scales with distance times the half-view tangent so flakes keep screen size;
            // flakes with h3 under 0.10 are both nearest and drawn larger and dimmer.
            double tam = (0.005 + 0.008 * h4 + (h3 < 0.10 ? 0.014 : 0.0)) * 2.0 * d * th;
            double a = (h3 < 0.10 ? 0.35 : 0.9) * kAlfa;
            double px = c[0] + f[0] * d + r[0] * xs * d * th * asp + u[0] * v * d * th;
            double py = c[1] + f[1] * d + r[1] * xs * d * th * asp + u[1] * v * d * th;
            double pz = c[2] + f[2] * d + r[2] * xs * d * th * asp + u[2] * v * d * th;
            lNeve.sprite(q, px, py, pz, tam, 0.78 * a, 0.88 * a, 1.05 * a, a);
        }
        lNeve.desenhar(q);
    }

    /**
     * Blends the game's fog colour toward the scene horizon while the scene is partly faded, so
     * fog matches the sky during the exit. It acts only for the two scene ids with mundo at least
     * 0.5, and skips cameras in fluid fog.
     */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
    public static final class NevoaDaSaida {
        private NevoaDaSaida() {
        }

        @SubscribeEvent(priority = EventPriority.LOW)
        public static void cor(ViewportEvent.ComputeFogColor e) {
            if (!AmPalco.LIGADO) return;
            try {
                String p = AmPalco.atual();
                if ((!"ceu_spawn".equals(p) && !"ceu_spawn_fim".equals(p)) || AmPalco.mundo() < 0.5) return;
                if (e.getCamera().m_167685_() != FogType.NONE) return;
                if (!(AmPalco.reino(p) instanceof AmReinoCeuSpawn r)) return;
                AmPalcoQuadro q = AmPalco.Q;
                double f = r.saida(q);
                // At full visibility nevoaNoMundo supplies the colour, and at zero the game fog
                // stays, so only the range between is blended here, weighted by f.
                if (f >= 0.999 || f <= 0.001) return;
                double[] h = r.nevoaCor(q);
                float[] s = new float[3];
                AmPalcoRuido.tela(h[0], h[1], h[2], 1.45, s);
                e.setRed((float) (e.getRed() + (s[0] - e.getRed()) * f));
                e.setGreen((float) (e.getGreen() + (s[1] - e.getGreen()) * f));
                e.setBlue((float) (e.getBlue() + (s[2] - e.getBlue()) * f));
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
    }

    /**
     * The third colour shifts slightly from red toward blue as the argument runs from 0 at t 12 to
     * 1 at t 16.
     */
    @Override
    public double[][] luzCorpos(AmPalcoQuadro q) {
        double baixo = AmPalcoRuido.ss((q.t - 12.0) / 4.0);
        return new double[][]{
                sol.clone(),
                {1.3, 0.88, 0.55},
                {0.5 + 0.05 * baixo, 0.46, 0.6 - 0.05 * baixo},
        };
    }

    /**
     * Putting passo back to 0 makes the next preparar regenerate tufts and rebuild meshes.
     */
    @Override
    public void liberar() {
        toro = null;
        disco = null;
        tapete = null;
        passo = 0;
    }

    /**
     * Registers the three scene shaders on the mod bus; the callbacks store them into the static
     * fields the draw methods check.
     */
    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Shaders {
        private Shaders() {
        }

        @SubscribeEvent
        public static void registrarAmReinoCeuSpawn(RegisterShadersEvent e) {
            AmPalcoGl.registrar(e, "am_reino_ceu_spawn_ceu", DefaultVertexFormat.f_85811_, s -> CEU = s);
            AmPalcoGl.registrar(e, "am_reino_ceu_spawn_portal", DefaultVertexFormat.f_85811_, s -> PORTAL = s);
            AmPalcoGl.registrar(e, "am_reino_ceu_spawn_tapete", DefaultVertexFormat.f_85811_, s -> TAPETE = s);
        }
    }
}
