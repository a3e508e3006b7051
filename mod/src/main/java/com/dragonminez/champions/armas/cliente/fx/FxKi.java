/*
 * Tracks and draws the client-side Ki weapon effects: a hand-held energy blade or its scythe/lance
 * variant, the swing trail, event and entity projectiles, blade shatters, one ground eruption and
 * one explosion. tick and quadro turn each fighter's body, clip and scene state into per-entity
 * Lam records, keyed by entity id in LAMS and mirrored in LISTA for ordered iteration. evento and
 * fxCena change that state from game events and scene cues, and desenhar later draws everything
 * from the stored values using shared scratch matrices. Projectiles use a fixed pool of 16 and
 * shatters a ring of 3, while the eruption and the explosion each have a single slot that a new
 * one overwrites. crescenteEntidade fills ENT during a frame and desenhar consumes and empties it,
 * and all static state is unsynchronized apart from the volatile DIAG and audit flags.
 */
package com.dragonminez.champions.armas.cliente.fx;

import com.dragonminez.champions.armas.cliente.ArmasCorpo;
import com.dragonminez.champions.armas.cliente.ArmasCtx;
import com.dragonminez.champions.armas.cliente.ArmasEv;
import com.dragonminez.champions.armas.cliente.cena.ArmasCenaCliente;
import com.dragonminez.champions.armas.logica.ArmasLogica;
import com.dragonminez.champions.armas.logica.Lutador;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.BufferBuilder;

import it.unimi.dsi.fastutil.ints.Int2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Ki blade and its variants held in the hand, plus Ki projectiles, blade shatters,
 * explosions and ground eruptions. State is keyed by entity id.
 */
public final class FxKi {

    /**
     * Static holder only; all state and behaviour live in static fields and methods.
     */
    private FxKi() {}

    /** Places the blade relative to the held item's matrix. */
    static final Matrix4f QL = new Matrix4f();
    static {
        // s = (1/√2)/0.85 ≈ 0.8319, so the two XY columns below are unit 45-degree axes scaled by
        // about 1/0.85.
        float s = (float) (1.0 / Math.sqrt(2.0)) / 0.85f;
        float k = 1.1764705f;
        // JOML's 16-float set is column-major, so local X maps to (s, s, 0) and local Y to (-s, s,
        // 0), a 45-degree turn about Z. Z is scaled by k ≈ 1/0.85, matching the XY scale, and the
        // whole blade is then shifted by (5.5, 5.5, 8) in the item matrix's units.
        QL.set(s, s, 0, 0, -s, s, 0, 0, 0, 0, k, 0, 5.5f, 5.5f, 8.0f, 1);
    }

    /**
     * Six 16-float colour tables derived from one palette and shared by every pass of a blade,
     * trail, shatter, projectile or world effect. r holds the last applied tint, with NaN meaning
     * the default palette, and g and b only matter while r is not NaN.
     */
    static final class Cores {
        final float[] rampa = new float[16];
        final float[] brilho = new float[16];
        final float[] erup = new float[16];
        final float[] rampaBrilho1 = new float[16];
        final float[] bolha = new float[16];
        final float[] fumaca = new float[16];
        float r = Float.NaN, g, b;

        /**
         * Rebuilds every table from a palette. The ramp and smoke tables are scaled by the
         * palette's HDR factors, the bright ramp and bubble tables by 1.0, and brilho and erup
         * come from their own calculators.
         */
        void de(FxKiCalc.Paleta p) {
            FxKiCalc.colunas(p.rampa, p.hdr, rampa);
            FxKiCalc.brilho(p, brilho);
            FxKiCalc.erupcao(p, erup);
            FxKiCalc.colunas(p.brilho, 1.0, rampaBrilho1);
            FxKiCalc.colunas(p.bolha, 1.0, bolha);
            FxKiCalc.colunas(p.fumaca, p.hdrFumaca, fumaca);
        }

        /**
         * Copies the tables from another Cores but leaves r, g and b alone, so a later cor() on
         * this object still compares against its own last tint, not the source's.
         */
        void de0(Cores o) {
            System.arraycopy(o.rampa, 0, rampa, 0, 16);
            System.arraycopy(o.brilho, 0, brilho, 0, 16);
            System.arraycopy(o.erup, 0, erup, 0, 16);
            System.arraycopy(o.rampaBrilho1, 0, rampaBrilho1, 0, 16);
            System.arraycopy(o.bolha, 0, bolha, 0, 16);
            System.arraycopy(o.fumaca, 0, fumaca, 0, 16);
        }

        /** NaN red = back to the default blue palette; otherwise rebuilds only when the colour changes. */
        void cor(float nr, float ng, float nb) {
            // Example: cor(NaN, 0, 0) while r is already NaN does nothing. While r is 0.2 it
            // rebuilds the blue palette once and sets r to NaN, so repeated NaN calls cost
            // nothing.
            if (Float.isNaN(nr)) {
                if (!Float.isNaN(r)) { r = Float.NaN; de(FxKiCalc.AZUL); }
                return;
            }
            // The comparison uses exact float equality, so a change in any one channel, however
            // small, rebuilds all six tables.
            if (nr == r && ng == g && nb == b) return;
            r = nr;
            g = ng;
            b = nb;
            de(FxKiCalc.paletaDaCor(nr, ng, nb));
        }
    }

    /**
     * Fallback tables, copied whenever an effect has no owner Lam to take colours from (unknown
     * owner, or a scene effect without an attacker).
     */
    static final Cores AZUL = new Cores();
    static { AZUL.de(FxKiCalc.AZUL); }

    // ====== persistent KI state, one entry per entity ======
    static final class Lam {
        final int entidade;
        final Cores cores = new Cores();
        /**
         * ativa means draw this frame and is false while apagada. apagada is set by event 34 and
         * cleared by events 35/36. quadro clears ativa and temCorpo at its start, then sets them
         * again only for bodies that hold the Ki weapon.
         */
        boolean ativa, apagada, temCorpo;
        /**
         * Frame counter value at the last access, compared with FxGl.quadroN for eviction.
         */
        long visto;

        // blade parameters resolved each frame
        double comp = 16, larg = 1.7, intens = 1, dissolve, estica, surto = -1,
                movY, movZ, erup, esfera, linguas = 0.32, fluxo = 26, escRuido = 0.16,
                erupLarg = -1, escErup = 1;
        /**
         * Holds the shared RAIOS_PADRAO or RAIOS_GIG array by reference, so writing into it would
         * change every blade that uses the same array.
         */
        double[] raios = RAIOS_PADRAO;
        /**
         * Clip time in ticks and clip name from the previous quadro. They let the eruption mark
         * fire once, and only when time crosses it inside the same clip.
         */
        double tAnt = -1;
        String clipeAnt = "";
        /**
         * Start times in tS seconds. At -9 the 0.35 s spawn and 0.40 s eruption windows are
         * already over when the entity is created.
         */
        double surtoT = -9, erupT = -9, nasceT = -9;

        // Previous blade tip, to derive the motion direction
        boolean tem;
        /**
         * Tip position from the previous quadro. tem is false until one sample exists, and it is
         * cleared when the body stops holding the Ki weapon, so speed is not measured across a
         * gap.
         */
        double pX, pY, pZ;

        // Giant blade narrative
        boolean gig, desfaz, estourou;
        /**
         * gigDe/gigAte and desDe/desAte are scene ticks compared with ArmasCenaCliente.tickCena.
         * estourou makes the dissolve shatter fire only once per narrative.
         */
        double gigDe, gigAte, gigComp = 9, desDe, desAte;

        // World matrix of the last drawn blade + anchor, for the shatter
        final Matrix4f mundo = new Matrix4f();
        /**
         * Camera position at the moment mundo was built. mundo is relative to it, so
         * vistaAncora(ax, ay, az) * mundo puts the copy back in the world.
         */
        double ax, ay, az;
        boolean temMundo;

        final Rastro rastro = new Rastro();

        // Variant blade (scythe / lance)
        int tipo;
        /**
         * -1 means no override and no matching clip seen yet. tipoClipe keeps its value through
         * clips that match none of the prefixes in tipoDe.
         */
        int tipoMod = -1, tipoClipe = -1;
        /**
         * Resolved variant parameters. vel is the blade tip's world speed in blocks per second
         * from the last quadro, and 0 when no speed could be measured.
         */
        double vFator = 1, vEscala = 1, vIntens = 1, vDis, vErup, vEsf, vel;
        boolean rastroAberto;
        // Variant narratives: grow, detach
        boolean gigV, solta;
        /**
         * gigVEscala is the final size multiplier reached by the grow narrative; the default is 3.
         */
        double gigVDe, gigVAte, gigVEscala = 3, soltaDe;
        // Detached matrix, local to the anchor lax/lay/laz
        final Matrix4f livre = new Matrix4f();
        /**
         * Anchor (floored) of the detached matrix livre, plus the extra scale livreEsc that spans
         * the scene segment. livreOk is true only after livre() succeeded this frame.
         */
        double lax, lay, laz, livreEsc = 1;
        boolean livreOk;

        /**
         * Starts with the default blue tables so a new entity can draw before its first colour
         * update.
         */
        Lam(int e) {
            this.entidade = e;
            cores.de(FxKiCalc.AZUL);
        }
    }

    private static final Int2ObjectOpenHashMap<Lam> LAMS = new Int2ObjectOpenHashMap<>();
    private static final ArrayList<Lam> LISTA = new ArrayList<>();
    /** Clip state filled by FxKiCalc.estadoDoClipe. */
    private static final double[] EST = new double[6];
    // Reused matrices so no GC while drawing
    private static final Matrix4f MV = new Matrix4f(), INV = new Matrix4f(), T1 = new Matrix4f();
    private static final Vector3f V = new Vector3f();

    /**
     * Get-or-create. It also refreshes visto, so any caller going through lam() resets the
     * eviction clock. LAMS and LISTA are only added to here, which keeps them in step with
     * eviction and reiniciar.
     */
    static Lam lam(int e) {
        Lam l = LAMS.get(e);
        if (l == null) { l = new Lam(e); LAMS.put(e, l); LISTA.add(l); }
        l.visto = FxGl.quadroN;
        return l;
    }

    /**
     * Four values sent as uniform 10 of the eruption pass for the normal blade.
     */
    static final double[] RAIOS_PADRAO = {0.55, 0.7, 0.6, 0.75};
    /** Eruption rays used by the giant blade. */
    static final double[] RAIOS_GIG = {0.30, 0.0, 0.50, 0.60};
    /**
     * Ring buffer of up to 64 samples, 7 doubles each. i0 is the oldest sample and n the count, so
     * sample k sits at ((i0 + k) % MAX) * 7.
     */
    final static class Rastro {
        static final int MAX = 64;
        /** Sample = inner x,y,z, outer x,y,z, time in ms. */
        final double[] am = new double[MAX * 7];
        int n, i0;
        /**
         * vida is the sample lifetime in ms. dentro is where the inner edge sits between base and
         * tip, as a fraction of the base-to-tip distance.
         */
        double vida = 280, dentro = 0.30;
        /** Anchor taken at the first sample and kept while the trail lives. */
        double ax, ay, az;
        final Cores cores = new Cores();

        void limpar() { n = 0; i0 = 0; }

        /** Base + tip in world; sample = point between them + slight overshoot past the tip. */
        void empurrar(double bx, double by, double bz, double px, double py, double pz, double tMs) {
            // The anchor is taken from the floored tip of the first sample after the buffer
            // empties. Vertices are then written relative to it, which keeps float precision far
            // from the world origin.
            if (n == 0) { ax = Math.floor(px); ay = Math.floor(py); az = Math.floor(pz); }
            // Example: i0 = 60, n = 10 gives slot 70 % 64 = 6, which wraps to the buffer start.
            int i = (i0 + n) % MAX;
            int o = i * 7;
            double d = dentro;
            // Example: base x = 0, tip x = 10, dentro 0.30: the inner point is at 3, and the outer
            // point is 6% past the tip at 10.6.
            am[o]     = bx + (px - bx) * d;
            am[o + 1] = by + (py - by) * d;
            am[o + 2] = bz + (pz - bz) * d;
            am[o + 3] = px + (px - bx) * 0.06;
            am[o + 4] = py + (py - by) * 0.06;
            am[o + 5] = pz + (pz - bz) * 0.06;
            am[o + 6] = tMs;
            // When full, the new sample overwrites the oldest slot and i0 moves forward, so n
            // stays at 64.
            if (n < MAX) n++;
            else i0 = (i0 + 1) % MAX;
        }

        /** Discards samples older than the trail life. */
        void envelhecer(double agoraMs) {
            // Drops samples from the oldest end only and stops at the first one young enough.
            // Samples pushed out of time order can therefore survive past vida.
            while (n > 0 && agoraMs - am[i0 * 7 + 6] > vida) { i0 = (i0 + 1) % MAX; n--; }
        }

        void desenhar(double agoraMs, float tS) {
            // A quad needs at least two samples, and nothing is drawn until shader program 4 is
            // ready.
            if (n < 2 || !FxGl.pronto(4)) return;
            final int p = 4;
            FxGl.u1(p, 0, tS);
            FxGl.u4(p, 13, 1.0f, 0.9f, 0, 0);
            FxGl.uM(p, 5, cores.rampa);
            FxGl.uM(p, 6, cores.rampaBrilho1);
            BufferBuilder b = FxGl.fita(p);
            // Each consecutive pair of samples becomes two triangles (six vertices). The first
            // texture coordinate is age from 0 to 1, and the second is 0 on the inner edge and 1
            // on the outer edge. Example: vida 280 ms and a sample 140 ms old give age 0.5.
            for (int k = 0; k + 1 < n; k++) {
                int o0 = ((i0 + k) % MAX) * 7;
                int o1 = ((i0 + k + 1) % MAX) * 7;
                float id0 = (float) Math.min(1, (agoraMs - am[o0 + 6]) / vida);
                float id1 = (float) Math.min(1, (agoraMs - am[o1 + 6]) / vida);
                v(b, o0, 0, id0, 0); v(b, o0, 3, id0, 1); v(b, o1, 0, id1, 0);
                v(b, o0, 3, id0, 1); v(b, o1, 3, id1, 1); v(b, o1, 0, id1, 0);
            }
            // The strip is drawn through the view anchored at the trail's own anchor, which
            // matches the anchor-relative positions written by v().
            FxGl.desenharFita(b, p, FxGl.vistaAncora(ax, ay, az, MV), 0, false);
        }

        /**
         * q is 0 for the inner point and 3 for the outer point. The position is written relative
         * to the anchor, followed by the age/edge texture coordinate, and then the vertex is
         * ended.
         */
        private void v(BufferBuilder b, int o, int q, float idade, float u) {
            b.m_5483_((float) (am[o + q] - ax), (float) (am[o + q + 1] - ay),
                    (float) (am[o + q + 2] - az)).m_7421_(idade, u).m_5752_();
        }
    }

    // Reused workspaces
    private static final double[] Q = new double[9];

    // ===================================================================
    // Ki projectiles: fixed pool, keyed by owner.
    // ===================================================================
    static final class Proj {
        /**
         * x0/y0/z0/t0 are the launch state, and x/y/z the current position. andar multiplies
         * velocity by elapsed milliseconds, so vx/vy/vz and vel are distance per millisecond.
         * acertos counts hits against the perfura limit.
         */
        boolean ativo, voltou; int dono, forma, acertos, perfura, slot;
        double x0, y0, z0, vx, vy, vz, t0, vidaAte, raio, vel;
        double x, y, z;
        double tUlt; double comp = 2.2, nivel2 = 1.4;
        int nivel; final Cores cores = new Cores();
    }
    /**
     * Event type that sends an active projectile back toward its owner.
     */
    static final int EV_PROJETIL_VOLTA = 54;
    /**
     * Fixed pool. slot is the index and only offsets the flying scythe's spin phase so pooled
     * scythes don't turn in step.
     */
    static final Proj[] PROJ = new Proj[16];
    static {
        for (int i = 0; i < PROJ.length; i++) { PROJ[i] = new Proj(); PROJ[i].slot = i; }
    }
    /** Entity projectiles reported this frame: dono, x, y, z, vx, vy, vz, tipo, nivel, tamanho, alfa, entidade. */
    static final double[][] ENT = new double[16][12];
    static int nEnt;
    /** Owner -> time (ms) until which its entity projectiles are covered by event projectiles. */
    private static final Int2DoubleOpenHashMap COBRE_ATE = new Int2DoubleOpenHashMap();
    /**
     * Each drawn event projectile extends its owner's coverage to 1.5 s past the current time.
     */
    static final double COBRE_MS = 1500.0;

    /** When true, uses the old geometric coverage test and entry appending. */
    public static volatile boolean AUDITORIA_LEGADO = false;
    /** When true, event projectiles are not drawn. */
    public static volatile boolean AUDITORIA_SO_ENTIDADE = false;

    /** Shared projectile used to draw the ENT entries. */
    private static final Proj ENT_PROJ = new Proj();

    /** Diagnostic hook called for each crescent drawn or reported. */
    public interface Diag {
        /**
         * caminho is 0 or 1 from crescente and 2 from crescenteEntidade. c13 is the cull mode
         * used, or -1 when nothing was drawn or for an entity report.
         */
        void crescente(int caminho, int dono, double wx, double wy, double wz, double R,
                       float camLX, float camLY, float camLZ, int c13);
    }
    public static volatile Diag DIAG;

    /** Path reported to DIAG: 0 = event projectile, 1 = entity projectile. */
    private static int caminho;

    /**
     * Upsert by entity id for the current frame: a second report for the same entity overwrites
     * its row. In legacy mode the search starts at nEnt, so every report appends a new row. When
     * all 16 rows are used, a new entity is dropped without notice. DIAG sees every call, dropped
     * ones included.
     */
    static void crescenteEntidade(int entidade, int dono, double x, double y, double z,
                                  double vx, double vy, double vz, int tipo, int nivel,
                                  float escala, double vida01) {
        final Diag d = DIAG; if (d != null) d.crescente(2, dono, x, y, z, escala, 0, 0, 0, -1);
        int i = AUDITORIA_LEGADO ? nEnt : 0;
        while (i < nEnt && (int) ENT[i][11] != entidade) i++;
        if (i == nEnt) {
            if (nEnt >= ENT.length) return;
            nEnt++;
        }
        double[] q = ENT[i];
        q[0] = dono; q[1] = x; q[2] = y; q[3] = z; q[4] = vx; q[5] = vy; q[6] = vz;
        q[7] = tipo; q[8] = nivel; q[9] = escala; q[10] = vida01; q[11] = entidade;
    }

    /**
     * Checking the key first keeps a missing owner from being compared against the map's default
     * return value.
     */
    static boolean cobertaPorEvento(int dono, double agoraMs) {
        return COBRE_ATE.containsKey(dono) && agoraMs < COBRE_ATE.get(dono);
    }

    // ===================================================================
    // Shatter: small pool of world-fixed copies of the blade at the moment it breaks.
    // ===================================================================
    static final class Estilhaco {
        /**
         * t0 = -1 marks an idle slot. ex/ey/ez go to the shatter shader as uniform 18, and callers
         * pass 140, 60 or 30 in ey.
         */
        final Matrix4f mundo = new Matrix4f();
        double ax, ay, az, t0 = -1, comp, larg, ex, ey, ez;
        final Cores cores = new Cores();
    }
    /**
     * Ring of three slots: a fourth shatter in a row overwrites the oldest one even if it is still
     * playing.
     */
    static final Estilhaco[] EST_POCA = {new Estilhaco(), new Estilhaco(), new Estilhaco()};
    static int estI;

    /**
     * Single explosion state. ax/ay/az is the floored anchor, and chao is a ground height for the
     * ring, with NaN meaning no clamp.
     */
    static final class Explosao {
        double x, y, z, ax, ay, az, t0 = -9, escala = 1.1, anel = 3.2, coluna, vida = 1.6, alonga;
        double chao = Double.NaN;
        final Cores cores = new Cores();
    }

    /**
     * Single ground-eruption state. t0 = -9 keeps it idle until erupcaoChao runs.
     */
    static final class Erupcao {
        double x, y, z, t0 = -9, raio = 2.4, altura = 2.6, largura = 0.32, vida = 0.95, coluna = 1.6;
        final Cores cores = new Cores();
    }

    /**
     * Runs per update. Iterating LISTA backwards lets remove(i) drop entries without skipping any.
     * An entry is evicted after more than 600 frames unseen, but only once its trail has no
     * samples left.
     */
    static void tick(ArmasCtx ctx) {
        for (int i = LISTA.size() - 1; i >= 0; i--) {
            Lam s = LISTA.get(i);
            if (FxGl.quadroN - s.visto > 600 && s.rastro.n == 0) { LISTA.remove(i); LAMS.remove(s.entidade); }
        }
        // Only bodies holding the Ki weapon (arma 4) get a Lam here. Their colour follows the bone
        // data, and a body without bone data keeps its current colour.
        for (ArmasCorpo c : ctx.corpos()) {
            if (c.L == null || c.L.arma != 4) continue;
            Lam s = lam(c.entidade);
            // Colour follows the bones' colour
            FxOssos.Ossos o = FxOssos.ver(c.entidade);
            if (o != null) s.cores.cor(o.corR, o.corG, o.corB);
        }
    }

    /**
     * Per-frame resolution of each Ki body's blade parameters from its clip, scene narrative,
     * timed events and tip motion. The results are stored in the Lam for desenhar and
     * desenharNaMao to read later.
     */
    static void quadro(ArmasCtx ctx, double dtMs, double tS) {
        // Clears the per-frame flags first, so an entity whose body is absent this frame ends up
        // with temCorpo false and desenhar falls back to parada for it.
        for (int i = 0; i < LISTA.size(); i++) { Lam s = LISTA.get(i); s.ativa = false; s.temCorpo = false; }
        for (ArmasCorpo c : ctx.corpos()) {
            Lutador L = c.L;
            if (L == null) continue;
            Lam s0 = LAMS.get(c.entidade);
            if (s0 != null) s0.visto = FxGl.quadroN;
            boolean ki = L.arma == 4;
            // A body not holding Ki keeps its Lam (if any) alive and lets its trail keep fading.
            // Clearing tem stops a stale tip from producing a huge speed when Ki is drawn again.
            if (!ki) {
                if (s0 != null) { s0.tem = false; s0.rastro.envelhecer(ctx.tempo()); }
                continue;
            }
            final Lam s = s0 != null ? s0 : lam(c.entidade);
            s.ativa = !s.apagada;
            s.temCorpo = true;
            String clipe = c.clipeVis == null ? "" : c.clipeVis;
            double tMs = c.tVis;
            // tVis is in ms, and dividing by 50 gives clip ticks. EST then gets the six clip
            // values: length factor [0], dissolve [2], intensity [3], eruption [4] and sphere [5].
            double t = tMs / 50.0;
            FxKiCalc.Info dl = FxDados.info(clipe);
            FxKiCalc.estadoDoClipe(dl, t, 0.0, 0.0, false, EST);
            // Example: comprimento 0 becomes comp0 = 1, and kiFator 0 falls back to comp0, so with
            // EST[0] = 1 the blade is 16 long, 1.7 wide and at EST[3] intensity. With comp0 = 2,
            // the width becomes 1.7 × 1.35 = 2.295 and the intensity EST[3] × 1.6.
            double comp0 = L.comprimento > 0 ? L.comprimento : 1;
            double fator = c.kiFator > 0 ? c.kiFator : comp0;
            // Stretch only applies when the step's esticaFator is above 1; otherwise it stays 0.
            double ef = (L.passo != null && L.passo.esticaFator > 1.0)
                    ? FxKiCalc.esticaDoFator(fator, comp0, L.passo.esticaFator) : 0;
            double comp = 16.0 * fator * EST[0];
            double larg = 1.7 * (1.0 + 0.35 * (comp0 - 1));
            double intens = EST[3] * (1.0 + 0.6 * (comp0 - 1));
            double erup = EST[4], esf = EST[5], dis = EST[2];
            double esc = 0.16, fluxo = 26.0,
                   linguas = 0.32, erupLarg = -1;
            double[] raios = FxKi.RAIOS_PADRAO;
            s.escErup = 1;

            // ---- giant blade (scene-driven) ----
            double tc = ArmasCenaCliente.tickCena(c.entidade);
            // The growth progress k goes from 0 to 1 between gigDe and gigAte. Math.max(1, …)
            // avoids a division by zero when both are equal. Example: de 0, ate 16, tick 8 gives k
            // 0.5. With gigComp 9 the target length G is 9 × 16 / 0.9375 = 153.6.
            if (s.gig && tc >= 0) {
                double k = Math.min(1, Math.max(0, (tc - s.gigDe) / Math.max(1, s.gigAte - s.gigDe)));
                double kk = FxKiCalc.cresceGigante(k);
                double G = s.gigComp * 16.0 / 0.9375;
                comp += (G - comp) * kk;
                larg += (G * 0.060 - larg) * kk;
                intens *= 1 + 0.35 * kk;
                // Noise scale and flow are tied to length, so the pattern doesn't stretch. At comp
                // 153.6, esc = 2.56/153.6 ≈ 0.0167 and fluxo = 26 × 9.6 = 249.6. Below length 16
                // they stay at 0.16 and 26.
                esc = 2.56 / Math.max(16.0, comp);
                fluxo = 26.0 * Math.max(16.0, comp) / 16.0;
                linguas = 0.32 + 0.25 * kk;
                // Eruption and sphere are held strong (0.55, 0.6) only while growth is in progress
                // (0 < k < 1). After growth, eruption settles to kk × 0.15 and the sphere to the
                // clip value.
                erup = Math.max(erup, k > 0 && k < 1 ? 0.55 : kk * 0.15);
                s.escErup = 1 + 0.4 * kk;
                esf = Math.max(esf, k > 0 && k < 1 ? 0.6 : 0);
                erupLarg = 1.7 * (1 + 0.5 * kk);
                raios = FxKi.RAIOS_GIG;
                // Dissolve + one shatter when the blade is undone
                if (s.desfaz) {
                    // Dissolve follows the desDe…desAte progress, and intensity fades to zero over
                    // its last quarter. Example: kd 0.875 gives 1 − 0.5, so intensity is halved.
                    // The first frame with kd > 0 spawns one shatter from the current length and
                    // width.
                    double kd = Math.min(1, Math.max(0, (tc - s.desDe) / Math.max(1, s.desAte - s.desDe)));
                    dis = Math.max(dis, kd);
                    intens *= 1 - Math.max(0, (kd - 0.75) / 0.25);
                    if (kd > 0 && !s.estourou) { s.estourou = true;
                        estourar(s, comp, larg, 0, 140.0, 0, tS); }
                }
            } else if (s.gig && tc < 0) { s.gig = false; s.desfaz = false; s.estourou = false; }

            // Short eruption after erupT
            if (tS - s.erupT < 0.40) erup = Math.max(erup, 1 - (tS - s.erupT) / 0.40);
            // Spawn growth, unless the clip has its own
            if (tS - s.nasceT < 0.35 && (dl == null || !dl.temNasce())) {
                // Spawn growth when the clip has no spawn of its own. Example: 0.175 s after
                // nasceT, k = 0.5 scales the length by nasceInvocar(0.5) and sets the sphere to at
                // least 0.5.
                double k = (tS - s.nasceT) / 0.35;
                comp *= FxKiCalc.nasceInvocar(k);
                esf = Math.max(esf, 1 - k);
            }
            // my and mz stay 0 unless a valid tip and a previous sample exist. The first frame
            // after tem was cleared only stores the tip.
            double su = FxKiCalc.surto(tS - s.surtoT), my = 0, mz = 0, vel = 0;
            if (c.laminaValida) {
                double px = c.lamina[3], py = c.lamina[4], pz = c.lamina[5];
                if (s.tem && dtMs > 0) {
                    double dx = px - s.pX, dy = py - s.pY, dz = pz - s.pZ;
                    // Example: the tip moved 0.5 blocks in a 50 ms frame, so 0.5 / 0.05 gives 10
                    // m/s.
                    vel = Math.sqrt(dx * dx + dy * dy + dz * dz) / (dtMs / 1000.0); // world m/s
                    // The direction is taken into blade space with the previous drawn matrix, so
                    // it needs temMundo from an earlier desenhar. Its weight grows linearly to 1
                    // at 25 m/s, e.g. 10 m/s gives 0.4.
                    if (vel > 0.5 && s.temMundo) {
                        // World motion -> blade-local direction
                        s.mundo.invert(INV);
                        INV.transformDirection(V.set((float) dx, (float) dy, (float) dz));
                        V.normalize();
                        double k = Math.min(1, vel / 25.0);
                        my = V.y * k;
                        mz = V.z * k;
                    }
                }
                s.pX = px; s.pY = py; s.pZ = pz; s.tem = true;
            }

            // Published for desenhar/desenharNaMao, which may run after other code has changed the
            // scratch arrays; only this Lam holds the frame's values.
            s.comp = comp;
            s.larg = larg;
            s.intens = intens;
            s.dissolve = dis;
            s.estica = ef;
            s.surto = su;
            s.movY = my;
            s.movZ = mz;
            s.erup = erup;
            s.esfera = esf;
            s.linguas = linguas;
            s.fluxo = fluxo;
            s.escRuido = esc;
            s.erupLarg = erupLarg;
            s.raios = raios;
            s.vel = vel;

            // ====== variant blade: tipo 0 = plain blade, 1 = scythe, 2 = lance ======
            s.tipo = tipoDe(s, clipe);
            if (s.tipo != 0) {
                // vf is a relative factor (fator × EST[0]) with no 16× length, since the variant
                // geometry carries its own size.
                double vf = fator * EST[0];
                double vi = EST[3] * (1.0 + 0.6 * (comp0 - 1));
                double vd = EST[2], ve = EST[4], vs = EST[5], escala = 1;
                if (tS - s.nasceT < 0.35) { double k = (tS - s.nasceT) / 0.35; vf *= FxKiCalc.nasceInvocar(k);
                    vs = Math.max(vs, 1 - k); }
                if (tS - s.erupT < 0.40) ve = Math.max(ve, 1 - (tS - s.erupT) / 0.40);
                // The variant grows its scale from 1 to gigVEscala along the same k curve.
                // Example: gigVEscala 3 and kk 0.5 give scale 2.
                if (tc >= 0 && s.gigV) {
                    double k = Math.min(1, Math.max(0, (tc - s.gigVDe) / Math.max(1, s.gigVAte - s.gigVDe)));
                    double kk = FxKiCalc.cresceGigante(k);
                    escala = 1 + (s.gigVEscala - 1) * kk;
                    vi *= 1 + 0.35 * kk;
                    ve = Math.max(ve, k > 0 && k < 1 ? 0.55 : 0);
                    vs = Math.max(vs, k > 0 && k < 1 ? 0.60 : 0);
                } else if (tc < 0) { s.gigV = false; s.solta = false; }
                // The desfaz, desDe, desAte and estourou flags are shared with the plain blade, so
                // one dissolve cue affects whichever type is active.
                if (tc >= 0 && s.desfaz) {
                    double kd = Math.min(1, Math.max(0, (tc - s.desDe) / Math.max(1, s.desAte - s.desDe)));
                    vd = Math.max(vd, kd);
                    vi *= 1 - Math.max(0, (kd - 0.75) / 0.25);
                    if (kd > 0 && !s.estourou) { s.estourou = true; estourarVar(s, 140.0, tS); }
                } else if (tc < 0) { s.desfaz = false; }
                s.vFator = vf; s.vEscala = escala; s.vIntens = vi; s.vDis = vd;
                s.vErup = ve; s.vEsf = vs;
            }
            // Trail is open during the damage window, or in a scene while moving fast
            boolean emCena = tc >= 0;
            // The damage window counts only in states 1 or 11, and only when janelaEm finds the
            // clip time inside the step window.
            boolean janela = L.passo != null && (L.estado == 1 || L.estado == 11)
                    && ArmasLogica.janelaEm(L.passo, tMs, 15, 35) >= 0;
            // Trail colours are copied from the blade every frame, so a colour change shows at
            // once on new and existing trail segments.
            s.rastro.cores.de0(s.cores);
            // rastroAberto is read in desenhar, where variant blades sample their trail from the
            // world segment.
            s.rastroAberto = (janela || (emCena && vel > 8)) && s.ativa;
            // Only the plain blade samples here. The giant blade puts the inner edge at 68% of the
            // length instead of 30%, which gives a thinner band near the tip.
            if (s.tipo == 0 && (janela || (emCena && vel > 8)) && c.laminaValida && s.ativa) {
                s.rastro.dentro = s.gig ? 0.68 : 0.30;
                s.rastro.empurrar(c.lamina[0], c.lamina[1], c.lamina[2], c.lamina[3], c.lamina[4], c.lamina[5], ctx.tempo());
            }
            // Aging runs every frame even while the trail is closed, so old samples fade out.
            s.rastro.envelhecer(ctx.tempo());

            // Ground eruption when the clip time crosses its eruption mark
            if (dl != null && dl.temErupcao() && clipe.equals(s.clipeAnt)
                    && s.tAnt < dl.erupcaoT && t >= dl.erupcaoT && c.laminaValida) {
                // The eruption takes the blade's colours and is placed at the tip's x/z at the
                // body's feet height.
                ERC.cores.de0(s.cores);
                erupcaoChao(c.lamina[3], c.y, c.lamina[5], dl.erupcaoRaio, 2.6,
                        0.32, 0.95, 1.4, tS);
                // Camera trauma 0.45, with ctx.participa deciding, from the entity, how it
                // applies.
                ctx.trauma(0.45f, ctx.participa(c.entidade));
                ctx.som("dragonminez:champions_ground_impact", 0.9f, 1f, 0, c.lamina[3], c.y, c.lamina[5]);
            }
            // Saved after the eruption test so the next frame compares against this frame's
            // values.
            s.tAnt = t;
            s.clipeAnt = clipe;
        }
    }

    /** Resolves the blade type: scene style first, then the mod override, then the last matching clip. */
    static int tipoDe(Lam s, String clipe) {
        // A scene style overrides everything and returns before tipoClipe is updated. An unknown
        // style gives the plain blade.
        String ec = ArmasCenaCliente.estiloDe(s.entidade);
        if (ec != null) return "ki_ceifa".equals(ec) ? 1
                : "ki_lanca".equals(ec) ? 2 : 0;
        // Prefix matches make the clip type sticky: clips matching none of these prefixes keep the
        // last value.
        if (clipe.startsWith("armas.ki.ceifa.")) s.tipoClipe = 1;
        else if (clipe.startsWith("armas.ki.lanca.")) s.tipoClipe = 2;
        else if (clipe.startsWith("armas.ki.golpe") || clipe.startsWith("armas.ki.ar")
            || clipe.startsWith("armas.ki.disparo") || clipe.startsWith("armas.ki.lancador")
            || clipe.startsWith("armas.ki.investida") || clipe.startsWith("armas.ki.estocada")
            || clipe.startsWith("armas.ki.erupcao")) s.tipoClipe = 0;
        // Priority: tipoMod if set, else the sticky clip type, else the plain blade.
        return s.tipoMod >= 0 ? s.tipoMod : (s.tipoClipe >= 0 ? s.tipoClipe : 0);
    }

    /** Type id from its name: 0 blade / 1 scythe / 2 clawlance, -1 unknown. */
    static int tipoDoMod(String t) {
        if (t == null) return -1;
        switch (t.toLowerCase(Locale.ROOT)) {
            case "blade": return 0;
            case "scythe": return 1;
            case "clawlance": return 2;
            default: return -1;
        }
    }

    /**
     * Applies one game event to the blade, projectile and world-effect state. s may be null for
     * entities that were never seen; some cases create it and others skip.
     */
    static void evento(ArmasCtx ctx, ArmasEv e, double tS) {
        // Uses the source entity when set, otherwise the target.
        int id = e.de >= 0 ? e.de : e.para;
        Lam s = id >= 0 ? LAMS.get(id) : null;
        switch (e.tipo) {
            case 30: projetil(e, s, ctx.tempo()); break;

            case 31:
            case 32: // projectile ends with a small explosion
                // Type 31 ends the source's projectile as a hit, so scythes and piercing darts may
                // survive it. Type 32 ends the source's and the target's nearest projectiles
                // without a hit. Both types then replace the single explosion slot with a small
                // one that has no column.
                fimProjetil(e.de, e.x, e.y, e.z, e.tipo == 31);
                if (e.tipo == 32) fimProjetil(e.para, e.x, e.y, e.z, false);
                EXP.cores.de0(s != null ? s.cores : AZUL);
                explodir(e.x, e.y, e.z, 0.45, 1.2, 0.0, 0.8, 0.0, Double.NaN, tS);
                break;

            case 33: // projectile ends without explosion
                fimProjetil(e.de, e.x, e.y, e.z, false);
                break;

            // The Lam is created if missing, so apagada holds even for an entity drawn later. The
            // shatter length follows the body's kiFator, e.g. kiFator 1.5 gives 24.
            case 34: { // blade shatters and goes out
                if (s == null) s = lam(id);
                double f = e.corpoDe != null && e.corpoDe.kiFator > 0 ? e.corpoDe.kiFator : 1;
                if (s.tipo != 0) estourarVar(s, 60.0, tS);
                else estourar(s, 16.0 * f, 1.7,
                        0, 60.0, 0, tS);
                s.apagada = true;
                ctx.som("dragonminez:ki_sparks", 0.8f, 1.1f, 0, e.x, e.y, e.z);
                break;
            }

            // Restarting both timers plays the 0.40 s eruption and 0.35 s spawn growth on return.
            case 35: { // blade comes back
                if (s == null) s = lam(id);
                s.apagada = false;
                s.erupT = tS; s.nasceT = tS;
                break;
            }
            case 36: { // blade comes back with sound
                if (s == null) s = lam(id);
                s.apagada = false;
                s.erupT = tS; s.nasceT = tS;
                ctx.som("dragonminez:aura_start", 0.70f, 1.20f, 0, e.x, e.y, e.z);
                break;
            }
            // Only existing entities shatter here, and the blade stays lit.
            case 37: { // shatter without putting the blade out
                if (s != null) {
                    double f = e.corpoDe != null && e.corpoDe.kiFator > 0 ? e.corpoDe.kiFator : 1;
                    if (s.tipo != 0) estourarVar(s, 30.0, tS);
                    else estourar(s, 16.0 * f, 1.7,
                            0, 30.0, 0, tS);
                }
                break;
            }
            // Clears both the plain and variant narratives at once.
            case 41: // clears the giant/variant narratives
                if (s != null) { s.gig = false; s.desfaz = false; s.estourou = false; s.gigV = false; s.solta = false; }
                break;
            // surtoT feeds FxKiCalc.surto(tS − surtoT) in quadro and parada.
            case 46: // surge
                if (s != null) s.surtoT = tS;
                break;
            case EV_PROJETIL_VOLTA:
                volta(e.de, e.x, e.y, e.z, ctx.tempo());
                break;
            default: break;
        }
    }

    /** Scene effects by id; JSON keys override the defaults. */
    static void fxCena(ArmasCtx ctx, String id, JsonObject j,
                       int atk, double[] ponto, double chao, double t, double tS) {
        // atk creates a Lam when needed, so scene cues can arrive before the first quadro. t is in
        // scene ticks and tS in seconds. Missing JSON keys take the defaults passed to num.
        Lam a = atk >= 0 ? lam(atk) : null;
        switch (id) {
            // ---- plain blade ----
            case "ki_espada_cresce":       // blade grows (de/ate = ticks, comp = blocks)
                // de defaults to now and ate to 16 ticks later. desfaz and estourou are reset so
                // an earlier dissolve doesn't cut off the new growth.
                if (a != null) { a.gig = true; a.gigDe = num(j, "de", t);
                    a.gigAte = num(j, "ate", t + 16); a.gigComp = num(j, "comp", 9);
                    a.desfaz = false; a.estourou = false; } break;
            case "ki_espada_desfaz":       // blade dissolves and shatters
                // Dissolve lasts 10 ticks unless the JSON overrides it.
                if (a != null) { a.desfaz = true; a.desDe = num(j, "de", t);
                    a.desAte = num(j, "ate", t + 10); } break;
            case "ki_erupcao_palma":
                if (a != null) a.erupT = tS; break;
            case "ki_espada_volta":
                if (a != null) { a.gig = false; a.desfaz = false; a.estourou = false;
                    a.erupT = tS; } break;

            // ---- variant blade ----
            case "ki_arma_cresce":
                if (a != null) { a.gigV = true; a.gigVDe = num(j, "de", t);
                    a.gigVAte = num(j, "ate", t + 16); a.gigVEscala = num(j, "escala", 3);
                    a.desfaz = false; a.estourou = false; } break;
            // desenhar moves the variant to the scene segment once the scene tick reaches soltaDe.
            case "ki_arma_solta":          // detaches from the hand
                if (a != null) { a.solta = true; a.soltaDe = num(j, "de", t); } break;
            case "ki_arma_desfaz":
                if (a != null) { a.desfaz = true; a.desDe = num(j, "de", t);
                    a.desAte = num(j, "ate", t + 10); } break;
            // Clearing livreOk stops a shatter from starting at the last detached position; the
            // timers replay spawn and eruption in the hand.
            case "ki_arma_volta":          // back to the hand
                if (a != null) { a.gigV = false; a.solta = false; a.desfaz = false;
                    a.estourou = false; a.erupT = tS; a.nasceT = tS; a.livreOk = false; } break;

            // ---- world effects ----
            case "ki_explosao":
                // Needs a world point. Colours come from the attacker, or default blue without
                // one. The defaults are much larger than the event explosion (escala 1.5, ring
                // 4.5, column 6).
                if (ponto != null) {
                    EXP.cores.de0(a != null ? a.cores : AZUL);
                    explodir(ponto[0], ponto[1], ponto[2],
                        num(j, "escala", 1.5), num(j, "anel", 4.5),
                        num(j, "coluna", 6.0), num(j, "vida", 1.6),
                        num(j, "alonga", 0.4), chao, tS); }
                break;
            case "ki_erupcao_chao":
                if (ponto != null) {
                    // Same single eruption slot as the clip-driven one, so whichever comes last is
                    // the one shown.
                    ERC.cores.de0(a != null ? a.cores : AZUL);
                    erupcaoChao(ponto[0], ponto[1], ponto[2],
                        num(j, "raio", 2.4), num(j, "altura", 3.0),
                        num(j, "largura", 0.38), num(j, "vida", 1.0),
                        num(j, "coluna", 2.0), tS); }
                break;

            default: break;
        }
    }

    private static double num(JsonObject j, String k, double p) {
        // Uses the key only when it holds a JSON primitive; objects, arrays and null values fall
        // back to p.
        return j != null && j.has(k) && j.get(k).isJsonPrimitive() ? j.get(k).getAsDouble() : p;
    }

    /** Spawns a shatter from the blade's last world matrix. */
    private static void estourar(Lam s, double comp, double larg, double ex, double ey, double ez, double tS) {
        // Requires a matrix from a previous desenhar. Without one, e.g. while the item isn't
        // shown, no shatter is made.
        if (!s.temMundo) return;
        // Copies the matrix, anchor and colours, so the shatter stays fixed in the world while the
        // blade moves on.
        Estilhaco es = EST_POCA[estI++ % EST_POCA.length];
        es.mundo.set(s.mundo);
        es.ax = s.ax; es.ay = s.ay; es.az = s.az;
        es.t0 = tS;
        es.comp = comp; es.larg = larg;
        es.ex = ex; es.ey = ey; es.ez = ez;
        es.cores.de0(s.cores);
    }

    /** Shatter for the variant blade: from the detached matrix if detached, else from the hand. */
    private static void estourarVar(Lam s, double embY, double tS) {
        // When detached, the shatter starts from the detached matrix scaled by livreEsc and
        // shifted along local X by g.tras, with length g.cabeca − g.tras. Otherwise it uses the
        // hand matrix through estourar.
        FxKiCalc.Geo g = s.tipo == 1 ? FxKiCalc.CEIFA : FxKiCalc.LANCA;
        if (s.solta && s.livreOk) {
            Estilhaco es = EST_POCA[estI++ % EST_POCA.length];
            es.mundo.set(s.livre).scale((float) s.livreEsc).translate((float) g.tras, 0, 0);
            es.ax = s.lax; es.ay = s.lay; es.az = s.laz; es.t0 = tS;
            es.comp = g.cabeca - g.tras; es.larg = 2.2;
            es.ex = 0; es.ey = embY; es.ez = 0;
            es.cores.de0(s.cores);
        } else estourar(s, g.cabeca - g.tras, 2.2, 0, embY, 0, tS);
    }

    /**
     * Single slots: each new explosion or eruption replaces the current one.
     */
    static final Explosao EXP = new Explosao();
    static final Erupcao ERC = new Erupcao();

    /**
     * The anchor is the floored position, and the drawing passes use offsets from it.
     */
    static void explodir(double x, double y, double z, double escala, double anel,
                         double coluna, double vida, double alonga, double chao, double tS) {
        Explosao x0 = EXP;
        // chao NaN = no ground clamp for the ring
        x0.chao = chao;
        x0.x = x; x0.y = y; x0.z = z;
        x0.ax = Math.floor(x); x0.ay = Math.floor(y); x0.az = Math.floor(z);
        x0.t0 = tS; x0.escala = escala; x0.anel = anel;
        x0.coluna = coluna; x0.vida = vida; x0.alonga = alonga;
    }

    static void erupcaoChao(double x, double y, double z, double raio, double altura,
                            double largura, double vida, double coluna, double tS) {
        Erupcao r = ERC;
        r.x = x; r.y = y; r.z = z; r.t0 = tS;
        r.raio = raio; r.altura = altura; r.largura = largura; r.vida = vida; r.coluna = coluna;
    }

    /** Starts a projectile, or updates the matching one of the same owner. */
    private static void projetil(ArmasEv e, Lam s, double agoraMs) {
        // Defaults when the step has no projectile data: radius 0.55 and 1200 ms of life.
        double raio = e.passo != null && e.passo.proj != null ? e.passo.proj.raio : 0.55;
        double vidaMs = e.passo != null && e.passo.proj != null ? e.passo.proj.vidaMs : 1200;
        Proj livre = null, mesmo = null;
        // Remembers the first free slot, and stops at the first active projectile of the same
        // owner that is under 250 ms old and whose predicted position lies within 2 blocks
        // (squared distance 4) of the event. Example: launched at x 0 with vx 0.02/ms, predicted x
        // is 2 after 100 ms, so an event at x 3 (1 away) updates it instead of spawning a second
        // one.
        for (Proj p : PROJ) {
            if (!p.ativo) { if (livre == null) livre = p; }
            // Same projectile only if its predicted position matches
            else if (p.dono == e.de && agoraMs - p.t0 < 250) {
                double k = agoraMs - p.t0;
                double dx = p.x0 + p.vx * k - e.x, dy = p.y0 + p.vy * k - e.y,
                       dz = p.z0 + p.vz * k - e.z;
                if (dx * dx + dy * dy + dz * dz < 4) { mesmo = p; break; }
            }
        }
        Proj p = mesmo != null ? mesmo : livre;
        // Pool full and no match: the event is dropped.
        if (p == null) return;
        p.ativo = true; p.dono = e.de;
        p.x0 = e.x; p.y0 = e.y; p.z0 = e.z; p.vx = e.dx; p.vy = e.dy; p.vz = e.dz;
        // A matched projectile is restarted from the event position and time, which also resets
        // its return and hit count.
        p.t0 = agoraMs; p.x = e.x; p.y = e.y; p.z = e.z; p.tUlt = agoraMs; p.voltou = false;
        p.acertos = 0;
        p.vel = Math.sqrt(e.dx * e.dx + e.dy * e.dy + e.dz * e.dz);
        p.vidaAte = agoraMs + vidaMs;
        p.raio = raio; p.nivel = (int) e.valor;
        FxKiCalc.Info info = e.passo == null ? null : FxDados.info(e.passo.clipe);
        // Shape: 0 crescent, 1 needle, 2 flying scythe, 3 dart
        int forma = info != null && info.projForma >= 0 ? info.projForma
                : s != null && s.tipo == 1 ? 2
                : s != null && s.tipo == 2 ? 3
                : 0;
        // Example: a crescent with radius 0.25 becomes a needle.
        if (forma == 0 && raio < 0.30) forma = 1;
        p.forma = forma;
        p.perfura = info != null && info.perfura > 0 ? info.perfura : 3;
        p.comp = info != null ? info.projComp : 2.2;
        p.nivel2 = info != null ? info.projNivel2 : 1.4;
        // The scythe also flies back, so it lives longer
        if (forma == 2) p.vidaAte = agoraMs + vidaMs * 2.0 + 800;
        p.cores.de0(s != null ? s.cores : AZUL);
    }

    /** Nearest active projectile of the owner within 4 blocks. */
    private static Proj perto(int dono, double x, double y, double z) {
        // md = 16 is a squared distance, so only projectiles within 4 blocks count. Ties keep the
        // earlier slot.
        Proj melhor = null; double md = 16;
        for (Proj p : PROJ) if (p.ativo && p.dono == dono) {
            double dx = p.x - x, dy = p.y - y, dz = p.z - z, d = dx * dx + dy * dy + dz * dz;
            if (d < md) { md = d; melhor = p; }
        }
        return melhor;
    }

    /** Ends a projectile; a scythe ignores hits and a dart survives until its pierce count. */
    private static void fimProjetil(int dono, double x, double y, double z, boolean acerto) {
        Proj p = perto(dono, x, y, z);
        if (p == null) return;
        // Hits never end a flying scythe. A dart ends on its perfura-th hit: with perfura 3, hits
        // 1 and 2 return early and hit 3 deactivates it.
        if (acerto && p.forma == 2) return;
        if (acerto && p.forma == 3 && ++p.acertos < p.perfura) return;
        p.ativo = false;
    }

    /** The projectile turns back to its owner from the given position. */
    private static void volta(int dono, double x, double y, double z, double agoraMs) {
        Proj p = perto(dono, x, y, z);
        if (p == null) return;
        // Sets the turn position and time; andar homes from there on the following frames.
        p.voltou = true; p.x = x; p.y = y; p.z = z; p.tUlt = agoraMs;
    }

    /** Straight flight, or homing back to the owner once it turned. */
    private static void andar(Proj p, double agoraMs) {
        // Outbound flight is worked out from the launch state each call, so frame gaps don't
        // accumulate error.
        if (!p.voltou) {
            double k = agoraMs - p.t0;
            p.x = p.x0 + p.vx * k; p.y = p.y0 + p.vy * k; p.z = p.z0 + p.vz * k;
            p.tUlt = agoraMs;
            return;
        }
        // The step time is clamped to 0..100 ms, so a stall doesn't make the return jump.
        double dt = Math.max(0, Math.min(100, agoraMs - p.tUlt));
        p.tUlt = agoraMs;
        // Prefers the tracked body position, then the level entity. If neither exists the
        // projectile is dropped.
        ArmasCorpo c = FxPonte.corpo(p.dono);
        double ox, oy, oz;
        if (c != null) { ox = c.x; oy = c.y; oz = c.z; }
        else {
            ClientLevel lv = Minecraft.m_91087_().f_91073_;
            Entity en = lv == null ? null : lv.m_6815_(p.dono);
            if (en == null) { p.ativo = false; return; }
            ox = en.m_20185_(); oy = en.m_20186_(); oz = en.m_20189_();
        }
        // Aims 1.1 above the owner's position, and counts the projectile as caught within 0.9
        // blocks.
        double dx = ox - p.x, dy = oy + 1.1 - p.y, dz = oz - p.z;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (d < 0.9) { p.ativo = false; return; }
        // The step is capped at the remaining distance. Example: vel 0.02/ms and dt 50 give 1
        // block, while d = 0.95 limits it to a = 1.
        double a = Math.min(d, p.vel * dt) / d;
        // The velocity is re-aimed each step so shapes oriented by velocity turn toward the owner.
        p.vx = (dx / d) * p.vel; p.vy = (dy / d) * p.vel; p.vz = (dz / d) * p.vel;
        p.x += dx * a; p.y += dy * a; p.z += dz * a;
    }

    /** Every frame: held blades, detached variants, trails, projectiles, shatters, eruption, explosion. */
    static void desenhar(ArmasCtx ctx, double tS, double agoraMs) {
        // Shader time wraps every 3600 s to keep float precision.
        final float t = (float) (tS % 3600.0);
        for (int i = 0; i < LISTA.size(); i++) {
            Lam s = LISTA.get(i);
            FxOssos.Ossos o = FxOssos.ver(s.entidade);
            // Without bones or a held item, temMundo is cleared so no shatter starts from an old
            // matrix.
            if (o == null || !o.temItem()) { s.temMundo = false; continue; }
            // Entities with a Lam but no tracked Ki body this frame get idle parameters coloured
            // from their bones.
            if (!s.temCorpo) parada(s, o.corR, o.corG, o.corB, tS);
            if (s.tipo == 0) {
                // MV is the blade in view space; multiplying by the inverse view gives a
                // camera-relative world matrix, with the camera position saved as its anchor.
                MV.set(o.item).mul(QL);
                FxGl.VISTA_INV.mul(MV, s.mundo);
                s.ax = FxGl.camX; s.ay = FxGl.camY; s.az = FxGl.camZ;
                s.temMundo = true;
                if (s.ativa) desenharLamina(MV, s.cores, t, s.comp, s.larg, s.intens,
                        s.dissolve, s.estica, s.surto, s.movY, s.movZ, s.erup, s.esfera,
                        s.linguas, s.fluxo, s.escRuido, s.erupLarg, s.escErup, s.raios, 8, true);
            } else {
                // The world matrices are updated even when detached, so estourar/estourarVar and
                // the next velocity direction stay current.
                double tc = ArmasCenaCliente.tickCena(s.entidade);
                boolean solta = s.solta && tc >= s.soltaDe;
                FxKiVar.raizNaMao(o.item, s.vEscala, RZ);
                FxGl.VISTA_INV.mul(RZ, RZW);
                FxKiVar.hasteMundo(s.tipo, RZW, s.mundo);
                s.ax = FxGl.camX; s.ay = FxGl.camY; s.az = FxGl.camZ;
                s.temMundo = true;
                if (solta) continue; // detached: drawn in the next loop
                if (s.ativa) {
                    FxKiVar.desenhar(s.tipo, RZ, s.cores, t, s.vFator, s.vIntens,
                        s.vDis, s.vErup, s.vEsf, s.movY, s.movZ, s.surto);
                    // Variant trails sample the world segment at draw time with agoraMs. The lance
                    // uses an inner fraction of 0.55 and the scythe 0.1.
                    if (s.rastroAberto && s.temCorpo) {
                        FxKiVar.segmentoMundo(s.tipo, s.vFator, RZW,
                                FxGl.camX, FxGl.camY, FxGl.camZ, SEGW);
                        s.rastro.dentro = s.tipo == 2 ? 0.55 : 0.1;
                        s.rastro.empurrar(SEGW[0], SEGW[1], SEGW[2], SEGW[3], SEGW[4], SEGW[5], agoraMs);
                    }
                }
            }
        }
        // Detached variants, placed along the scene's blade segment
        for (int i = 0; i < LISTA.size(); i++) {
            Lam sl = LISTA.get(i);
            // livreOk is reset for every entity each frame and set only when livre() succeeds
            // below.
            sl.livreOk = false;
            if (sl.solta && sl.tipo != 0) {
                double tcl = ArmasCenaCliente.tickCena(sl.entidade);
                // Drawn detached only once the scene tick has reached soltaDe, the scene supplies
                // a world segment in SEGW, and livre() can build a matrix from it.
                if (!(tcl < sl.soltaDe) && ArmasCenaCliente.laminaMundo(sl.entidade, SEGW)
                        && livre(sl)) {
                    // Detached variants draw at factor 1, with 1.2× intensity and no eruption,
                    // sphere, motion or surge.
                    FxGl.vistaAncora(sl.lax, sl.lay, sl.laz, MV).mul(sl.livre);
                    FxKiVar.raizLivre(MV, sl.livreEsc, RZ);
                    FxKiVar.desenhar(sl.tipo, RZ, sl.cores, t, 1.0,
                        sl.vIntens * 1.2, sl.vDis, 0, 0, 0, 0, -1);
                }
            }
        }
        // Every Lam's trail is drawn, including ones still fading after the weapon was put away.
        for (int i = 0; i < LISTA.size(); i++) LISTA.get(i).rastro.desenhar(agoraMs, t);
        // Event projectiles; fade out over the last 250 ms
        for (Proj p : PROJ) {
            if (!p.ativo) continue;
            // Expired projectiles are dropped before moving; andar may also drop one that reached
            // its owner.
            if (agoraMs >= p.vidaAte) { p.ativo = false; continue; }
            andar(p, agoraMs);
            if (!p.ativo) continue;
            if (AUDITORIA_SO_ENTIDADE) continue;
            // Fade over the last 250 ms: with 125 ms left, alive = 0.5.
            double alive = Math.max(0, Math.min(1, (p.vidaAte - agoraMs) / 250.0));
            // Coverage is only refreshed for projectiles actually drawn, so with
            // AUDITORIA_SO_ENTIDADE set, entity projectiles are never hidden by this path.
            COBRE_ATE.put(p.dono, agoraMs + COBRE_MS); // covers this owner's entity projectiles
            caminho = 0;
            desenharProj(p, p.x, p.y, p.z, alive, t);
        }
        // Expired entries are pruned only once the map exceeds 32, so a few stale owners may
        // remain until then.
        if (COBRE_ATE.size() > 32) {
            COBRE_ATE.int2DoubleEntrySet().removeIf(en -> en.getDoubleValue() < agoraMs);
        }
        // Entity projectiles not covered by an event projectile
        boolean legado = AUDITORIA_LEGADO;
        for (int i = 0; i < nEnt; i++) {
            double[] q = ENT[i];
            boolean coberta = false;
            // Squared distance 6.25, i.e. 2.5 blocks.
            if (legado) {
                // Old test: an active event projectile of the same owner within 2.5 blocks
                for (Proj p : PROJ) if (p.ativo && p.dono == (int) q[0]
                        && ((p.x - q[1]) * (p.x - q[1]) + (p.y - q[2]) * (p.y - q[2])
                        + (p.z - q[3]) * (p.z - q[3])) < 6.25) { coberta = true; break; }
            } else {
                coberta = cobertaPorEvento((int) q[0], agoraMs);
            }
            if (coberta) continue;
            // One shared Proj draws every entity row, so nothing from a row outlives this loop
            // iteration.
            Proj p = ENT_PROJ;
            p.dono = (int) q[0]; p.vx = q[4]; p.vy = q[5]; p.vz = q[6];
            p.nivel = (int) q[8];
            Lam dl = LAMS.get(p.dono);
            p.cores.de0(dl != null ? dl.cores : AZUL);
            {
                int tipoE = (int) q[7];
                int tipoDono = dl != null ? dl.tipo : 0;
                // The entity's own type wins (1 needle, 2 flying scythe, 3 dart). Otherwise the
                // owner's variant decides, and the crescent is the last fallback.
                p.forma = tipoE == 1 ? 1
                        : tipoE == 2 ? 2
                        : tipoE == 3 ? 3
                        : tipoDono == 1 ? 2
                        : tipoDono == 2 ? 3 : 0;
            }
            p.comp = 2.2;
            caminho = 1;
            if (legado) {
                p.raio = p.forma == 1 ? 0.22 : q[9] > 0.2 ? q[9] : 0.85;
                desenharProj(p, q[1], q[2], q[3], 1.0, t);
            } else {
                // Example: size 1.2 gives radius 0.6, while size 0.1 (≤ 0.2) falls back to 0.85.
                // Needles always use 0.22. Fading follows the reported life fraction instead of a
                // timer.
                double r = q[9] > 0.2 ? q[9] * 0.5 : 0.85; // q[9] = size -> radius
                p.raio = p.forma == 1 ? 0.22 : r;
                // Raised by the radius so the centre sits above the reported position
                desenharProj(p, q[1], q[2] + r, q[3], q[10], t);
            }
        }
        // Rows are consumed once; entity projectiles must be reported again every frame to stay
        // visible.
        nEnt = 0;
        for (Estilhaco es : EST_POCA) estilhaco(es, tS);
        erupcaoDesenho(t, tS);
        explosaoDesenho(t, tS);
    }

    /** Draws the blade on a given item matrix. cor = r,g,b; null = default blue. */
    static void desenharNaMao(Matrix4f item16, int e, float[] cor, double tS) {
        // Goes through lam(), so it creates the Lam if needed and refreshes its eviction clock.
        // Without a tracked body, the colour comes from cor, where a missing or short array means
        // default blue.
        Lam s = lam(e);
        if (!s.temCorpo) parada(s, cor != null && cor.length >= 3 ? cor[0] : Float.NaN,
                cor != null && cor.length >= 3 ? cor[1] : 0, cor != null && cor.length >= 3 ? cor[2] : 0, tS);
        if (!s.ativa) return;
        final float t = (float) (tS % 3600.0);
        if (s.tipo != 0) {
            // A detached variant is drawn by desenhar instead, so the hand copy is skipped.
            if (s.solta && ArmasCenaCliente.tickCena(e) >= s.soltaDe) return;
            FxKiVar.desenhar(s.tipo, FxKiVar.raizNaMao(item16, s.vEscala, RZ), s.cores, t,
                s.vFator, s.vIntens, s.vDis, s.vErup, s.vEsf, s.movY, s.movZ, s.surto);
            return;
        }
        // Same plain-blade placement as desenhar, but on the caller's item matrix.
        MV.set(item16).mul(QL);
        desenharLamina(MV, s.cores, t, s.comp, s.larg, s.intens, s.dissolve, s.estica,
                s.surto, s.movY, s.movZ, s.erup, s.esfera, s.linguas, s.fluxo, s.escRuido,
                s.erupLarg, s.escErup, s.raios, 8, true);
    }

    /** Idle parameters for a blade without a tracked body. */
    private static void parada(Lam s, float r, float g, float b, double tS) {
        // Resets shape and strength to idle values but keeps the timed surge, eruption and spawn
        // windows. Example: 0.175 s after nasceT, k = 0.5 scales both vFator and comp by
        // nasceInvocar(0.5) and sets vEsf to 0.5.
        s.cores.cor(r, g, b);
        // Without a body, only tipoMod can choose a variant; clip and scene types are ignored.
        s.tipo = s.tipoMod >= 0 ? s.tipoMod : 0;
        s.ativa = !s.apagada;
        s.comp = 16.0; s.larg = 1.7; s.intens = 1;
        s.dissolve = 0; s.estica = 0; s.surto = FxKiCalc.surto(tS - s.surtoT);
        s.movY = 0; s.movZ = 0;
        s.erup = tS - s.erupT < 0.40 ? 1 - (tS - s.erupT) / 0.40 : 0;
        s.esfera = 0;
        s.linguas = 0.32; s.fluxo = 26.0; s.escRuido = 0.16;
        s.erupLarg = -1; s.escErup = 1; s.raios = RAIOS_PADRAO;
        s.vFator = 1; s.vEscala = 1; s.vIntens = 1; s.vDis = 0; s.vErup = s.erup; s.vEsf = 0;
        if (tS - s.nasceT < 0.35) { double k = (tS - s.nasceT) / 0.35;
            s.vFator = FxKiCalc.nasceInvocar(k); s.vEsf = 1 - k; s.comp *= s.vFator; }
    }

    /**
     * Filled by FxKiVar.segmentoMundo or ArmasCenaCliente.laminaMundo before use.
     */
    private static final double[] SEGW = new double[6]; // world segment: base x,y,z, tip x,y,z
    /**
     * Written by camLocal and read right after by uniform 4 and the inside tests.
     */
    private static final Vector3f CL = new Vector3f(); // camera in the model's local space
    /**
     * RZ is the variant root in view space and RZW the same in world space.
     */
    private static final Matrix4f RZ = new Matrix4f(), RZW = new Matrix4f();

    /** Builds the detached matrix so the variant spans the world segment in SEGW. */
    private static boolean livre(Lam s) {
        // PXB converts model units to blocks; s0..s1 is the model span that must cover the
        // segment, with the lance starting at 2.4.
        final double PXB = 0.05859375;
        final FxKiCalc.Geo g = s.tipo == 1 ? FxKiCalc.CEIFA : FxKiCalc.LANCA;
        final double s0 = s.tipo == 2 ? 2.4 : g.cabeca, s1 = g.pontaS;
        // The segment direction becomes local X. Near-zero length returns false, leaving livreOk
        // false.
        double xx = SEGW[3] - SEGW[0], xy = SEGW[4] - SEGW[1], xz = SEGW[5] - SEGW[2];
        final double L = Math.sqrt(xx * xx + xy * xy + xz * xz);
        if (L < 1e-4) return false;
        xx /= L; xy /= L; xz /= L;
        // The scale makes the model span equal the segment length. Example: (s1 − s0) × PXB = 2
        // and L = 6 give esc = 3.
        final double esc = L / ((s1 - s0) * PXB);
        // Y axis perpendicular to X, using world up unless X is nearly vertical
        double zx = 0, zy = 1, zz = 0; if (Math.abs(xy) > 0.95) { zx = 1; zy = 0; }
        // Y = helper × X, normalized, and then Z = X × Y, which gives an orthonormal frame.
        double yx = zy * xz - zz * xy, yy = zz * xx - zx * xz, yz = zx * xy - zy * xx;
        double yl = Math.sqrt(yx * yx + yy * yy + yz * yz); yx /= yl; yy /= yl; yz /= yl;
        zx = xy * yz - xz * yy; zy = xz * yx - xx * yz; zz = xx * yy - xy * yx;
        // Origin moved back from the segment base by s0 model units, so model coordinate s0 lands
        // on the base.
        final double wx = SEGW[0] - xx * s0 * PXB * esc, wy = SEGW[1] - xy * s0 * PXB * esc, wz = SEGW[2] - xz * s0 * PXB * esc;
        // The floored anchor keeps the translation small; esc is not in the matrix and is applied
        // later through livreEsc.
        s.lax = Math.floor(wx); s.lay = Math.floor(wy); s.laz = Math.floor(wz);
        final float k = (float) PXB;
        s.livre.set((float) xx * k, (float) xy * k, (float) xz * k, 0,
                (float) yx * k, (float) yy * k, (float) yz * k, 0,
                (float) zx * k, (float) zy * k, (float) zz * k, 0,
                (float) (wx - s.lax), (float) (wy - s.lay), (float) (wz - s.laz), 1);
        s.livreEsc = esc;
        s.livreOk = true;
        return true;
    }

    private static void desenharProj(Proj p, double x, double y, double z, double resta, float t) {
        // Any shape other than 1, 2 or 3 takes the crescent path, which still falls back to a
        // needle below radius 0.30.
        switch (p.forma) {
            case 2: foiceVoando(p, x, y, z, resta, t); break;
            case 1: agulha(p, x, y, z, resta, t); break;
            case 3: dardo(p, x, y, z, resta, t); break;
            default: // small radius falls back to a needle
                if (p.raio >= 0.30) crescente(p, x, y, z, resta, t);
                else agulha(p, x, y, z, resta, t);
                break;
        }
    }

    /** Flying scythe: spinning crescent. */
    private static void foiceVoando(Proj p, double x, double y, double z, double resta, float t) {
        // Spin of 24 rad/s of shader time, offset by 1.7 rad per pool slot.
        double ang = t * 24f + p.slot * 1.7, ca = Math.cos(ang), sa = Math.sin(ang);
        double ax = Math.floor(x), ay = Math.floor(y), az = Math.floor(z);
        // Columns map local Z to world up and spin local X/Y in the horizontal plane.
        T1.set((float) ca, 0, (float) sa, 0, (float) sa, 0, (float) -ca, 0,
                0, 1, 0, 0, (float) (x - ax), (float) (y - ay), (float) (z - az), 1);
        FxGl.vistaAncora(ax, ay, az, MV).mul(T1);
        // Level 2 and above draw 25% larger instead of 5%.
        double Rv = p.raio * (p.nivel >= 2 ? 1.25 : 1.05);
        FxKiVar.crescente(MV, p.cores, t, Rv, Rv * 0.55, 0.95, resta * 1.2,
                0, 0.25, 0.0, 0, 1.0, 0.42);
    }

    /** Dart: short blade along the velocity. */
    private static void dardo(Proj p, double x, double y, double z, double resta, float t) {
        // Q receives three axes built from the velocity, used as matrix columns.
        FxKiCalc.quadroAgulha(p.vx, p.vy, p.vz, Q);
        // The base sits 70% of the dart length behind the position, so most of the dart lies ahead
        // of it. Level 2 and above use length 2.8 and width 0.20.
        double cd = p.nivel >= 2 ? 2.8 : 2.2;
        double bx = x - Q[0] * cd * 0.7, by = y - Q[1] * cd * 0.7, bz = z - Q[2] * cd * 0.7;
        double ax = Math.floor(bx), ay = Math.floor(by), az = Math.floor(bz);
        T1.set((float) Q[0], (float) Q[1], (float) Q[2], 0, (float) Q[3], (float) Q[4], (float) Q[5], 0,
                (float) Q[6], (float) Q[7], (float) Q[8], 0, (float) (bx - ax), (float) (by - ay), (float) (bz - az), 1);
        FxGl.vistaAncora(ax, ay, az, MV).mul(T1);
        // The dart uses surge −1 and 4 steps, with no sphere or eruption passes.
        desenharLamina(MV, p.cores, t, cd, p.nivel >= 2 ? 0.20 : 0.15,
                resta * 1.3, 0, 0, -1.0, 0, 0, 0, 0, 0.6, 7.0, 1.1, -1, 1, FxKi.RAIOS_PADRAO, 4, false);
    }

    /** Crescent projectile oriented by its velocity. */
    private static void crescente(Proj p, double x, double y, double z, double resta, float t) {
        final int pr = 5;
        if (!FxGl.pronto(pr)) return;
        // Orientation comes from the velocity plus FxDados.normalDisparo.
        FxKiCalc.quadroCrescente(p.vx, p.vy, p.vz, FxDados.normalDisparo(), Q);
        final double ax = Math.floor(x), ay = Math.floor(y), az = Math.floor(z);
        T1.set((float) Q[0], (float) Q[1], (float) Q[2], 0, (float) Q[3], (float) Q[4], (float) Q[5], 0,
                (float) Q[6], (float) Q[7], (float) Q[8], 0, (float) (x - ax), (float) (y - ay), (float) (z - az), 1);
        FxGl.vistaAncora(ax, ay, az, MV).mul(T1);
        // The crescent is drawn at 1.6× radius, or 1.95× from level 2.
        final double Rv = p.raio * (p.nivel >= 2 ? 1.95 : 1.60);
        // The camera-local position must be computed before uniform 4 and the inside test below.
        camLocal(MV);
        FxGl.u1(pr, 0, t);
        FxGl.u4(pr, 14, (float) Rv, (float) (Rv * 0.36), 1.10f, (float) resta);
        FxGl.u4(pr, 15, 0.55f, 0.50f, 5.0f, 0f);
        FxGl.u4(pr, 16, (float) (Rv * 0.90), 0.55f, 0.35f, 0f);
        FxGl.u3(pr, 4, CL.x, CL.y, CL.z);
        FxGl.uM(pr, 5, p.cores.rampa);
        FxGl.uM(pr, 6, p.cores.brilho);
        FxGl.u1(pr, 7, 8);
        // Cull mode 2 when the camera is inside the crescent's bounds, else 1
        int cull = (AUDITORIA_LEGADO ? dentroCaixaCres(Rv)
                : FxKiCalc.dentroCaixaCres(CL.x, CL.y, CL.z, Rv, Rv * 0.36, 1.10, Rv * 0.90,
                        0.35, 0.55, 0.50, Rv * 0.36 * 0.25)) ? 2 : 1;
        final Diag d = DIAG;
        // DIAG gets cull −1 when the crescent is too faded to draw (resta ≤ 0.003).
        if (d != null) d.crescente(caminho, p.dono, x, y, z, Rv, CL.x, CL.y, CL.z, resta > 0.003 ? cull : -1);
        if (resta > 0.003) FxGl.desenhar(0, pr, MV, cull, false);
    }

    /** Old inside test: camera within a sphere of 1.6 R. */
    private static boolean dentroCaixaCres(double R) {
        // Example: R 1 gives an inside radius of 1.6, compared squared against the camera
        // distance.
        return CL.lengthSquared() < (R * 1.6) * (R * 1.6);
    }

    /** Needle: thin blade along the velocity. */
    private static void agulha(Proj p, double x, double y, double z, double resta, float t) {
        // The needle base sits 0.45 behind the position along the velocity.
        FxKiCalc.quadroAgulha(p.vx, p.vy, p.vz, Q);
        double bx = x - Q[0] * 0.45, by = y - Q[1] * 0.45, bz = z - Q[2] * 0.45;
        double ax = Math.floor(bx), ay = Math.floor(by), az = Math.floor(bz);
        T1.set((float) Q[0], (float) Q[1], (float) Q[2], 0, (float) Q[3], (float) Q[4], (float) Q[5], 0,
                (float) Q[6], (float) Q[7], (float) Q[8], 0, (float) (bx - ax), (float) (by - ay), (float) (bz - az), 1);
        FxGl.vistaAncora(ax, ay, az, MV).mul(T1);
        desenharLamina(MV, p.cores, t, 0.9, 0.07,
                resta, 0, 0, -1.0, 0, 0, 0, 0, 0.20, 3.0, 2.5, -1, 1,
                FxKi.RAIOS_PADRAO, 4, false);
    }

    /** Camera position in the local space of mv, into CL. */
    private static void camLocal(Matrix4f mv) {
        // In view space the camera is at the origin, so transforming the origin by the inverse
        // gives the camera in the model's local space.
        mv.invert(INV);
        INV.transformPosition(CL.set(0, 0, 0));
    }

    /** Draws a blade: sphere, core, corona and eruption passes. */
    static void desenharLamina(Matrix4f mv, Cores c, float t, double comp, double larg,
                               double intens, double dissolve, double estica, double surto,
                               double movY, double movZ, double erup, double esfera,
                               double linguas, double fluxo, double escRuido,
                               double erupLarg, double escErup, double[] raios, int passos,
                               boolean comErupcao) {
        // CL is needed by every pass for uniform 4, and by the inside test.
        camLocal(mv);
        // erupLarg ≤ 0 means the eruption and sphere use the blade width.
        final double lE = erupLarg > 0 ? erupLarg : larg;
        // Core and corona are skipped for near-zero intensity or length, while the sphere and
        // eruption can still show.
        final boolean vis = intens > 0.003 && comp > 0.05;
        final float L = (float) Math.max(comp, 0.01);
        // The sphere pass only draws for callers that enable eruption (the hand blades) and when
        // esfera is above 0.01.
        if (comErupcao && esfera > 0.01 && FxGl.pronto(3)) {
            final int p = 3; // sphere
            FxGl.u1(p, 0, t);
            FxGl.u4(p, 12, (float) (-lE * 0.20), (float) (lE * (0.8 + 1.3 * esfera) * escErup), (float) esfera, 0);
            FxGl.u3(p, 4, CL.x, CL.y, CL.z);
            FxGl.uM(p, 5, c.rampa);
            FxGl.uM(p, 6, c.brilho);
            FxGl.desenhar(3, p, mv, 1, false);
        }
        if (vis) {
            if (FxGl.pronto(0)) {
                final int p = 0; // core
                FxGl.u1(p, 0, t);
                FxGl.u4(p, 1, L, (float) larg, 0.45f, (float) intens);
                FxGl.u4(p, 2, (float) linguas, (float) fluxo, (float) escRuido, (float) dissolve);
                FxGl.u4(p, 3, (float) estica, (float) movY, (float) movZ, (float) surto);
                FxGl.u3(p, 4, CL.x, CL.y, CL.z);
                FxGl.uM(p, 5, c.rampa);
                FxGl.uM(p, 6, c.brilho);
                FxGl.u1(p, 7, passos);
                // Cull mode 2 when the camera is inside the blade's bounding box, else 1
                double W = Math.max(larg, 0.01), T = W * 0.45,
                       f = W * (1 + linguas) + 0.60;
                boolean dentro = CL.x > -W * 1.6 && CL.x < comp + W * 1.3
                        && Math.abs(CL.y) < f * 1.3 && Math.abs(CL.z) < T + W * 0.9 + 0.5;
                FxGl.desenhar(0, p, mv, dentro ? 2 : 1, false);
            }
            // The corona shares the core's length, width and motion uniforms, without cull mode.
            if (FxGl.pronto(1)) {
                final int p = 1; // corona
                FxGl.u1(p, 0, t);
                FxGl.u4(p, 1, L, (float) larg, 0.45f, (float) intens);
                FxGl.u4(p, 3, (float) estica, (float) movY, (float) movZ, (float) surto);
                FxGl.u3(p, 4, CL.x, CL.y, CL.z);
                FxGl.uM(p, 6, c.brilho);
                FxGl.desenhar(1, p, mv, 0, false);
            }
        }
        if (comErupcao && erup > 0.01 && FxGl.pronto(2)) {
            final int p = 2; // eruption
            // Example: lE 1.7, erup 0.5 and escErup 1 give Rm = 1.7 × 2.3 = 3.91, and the first
            // uniform is 3.91 × min(1, 0.8) = 3.128.
            final double Rm = lE * (1.4 + 1.8 * erup) * escErup;
            FxGl.u1(p, 0, t);
            FxGl.u4(p, 1, (float) Math.max(comp, 0.01), (float) larg, 0.45f, (float) intens);
            FxGl.u4(p, 3, (float) estica, (float) movY, (float) movZ, (float) surto);
            FxGl.u3(p, 4, CL.x, CL.y, CL.z);
            FxGl.u4(p, 8, (float) (Rm * Math.min(1.0, erup * 1.6)), (float) (Rm * 0.45), (float) erup, (float) (lE * 1.6));
            FxGl.u4(p, 9, 12.0f, 30.0f, 12.0f, 5.0f);
            FxGl.u4(p, 10, (float) raios[0], (float) raios[1], (float) raios[2], (float) raios[3]);
            FxGl.uM(p, 11, c.erup);
            FxGl.desenhar(2, p, mv, 0, false);
        }
    }

    /** Draws a shatter for one second after it started. */
    private static void estilhaco(Estilhaco es, double tS) {
        // t0 < 0 is an idle slot. A start time still in the future draws nothing, and once a
        // second has passed the slot is freed.
        if (es.t0 < 0) return;
        double tl = tS - es.t0;
        if (tl < 0 || tl >= 1.0) { if (tl >= 1.0) es.t0 = -1; return; }
        int p = 6;
        if (!FxGl.pronto(p)) return;
        FxGl.vistaAncora(es.ax, es.ay, es.az, MV).mul(es.mundo);
        camLocal(MV);
        // World down in the shatter's local space
        es.mundo.invert(INV); INV.transformDirection(V.set(0, -1, 0)).normalize();
        FxGl.u1(p, 0, (float) tl);
        FxGl.u4(p, 17, (float) es.comp, (float) es.larg, 1.0f, 0.55f);
        FxGl.u4(p, 18, (float) es.ex, (float) es.ey, (float) es.ez, 160f);
        FxGl.u3(p, 4, CL.x, CL.y, CL.z);
        FxGl.u3(p, 19, V.x, V.y, V.z);
        FxGl.uM(p, 5, es.cores.rampa);
        FxGl.uM(p, 6, es.cores.rampaBrilho1);
        FxGl.desenhar(4, p, MV, 0, false);
    }

    /** Ground eruption: flame wall + ring. */
    private static void erupcaoDesenho(float t, double tS) {
        Erupcao r = ERC;
        // Lifetime vida × 1.6 + 0.30 s; the default 0.95 gives 1.82 s.
        if (tS - r.t0 > r.vida * 1.6 + 0.30 || r.t0 < 0) return;
        final double ax = Math.floor(r.x), ay = Math.floor(r.y), az = Math.floor(r.z);
        // The start time is wrapped like t, so the shader can subtract them.
        final float t0 = (float) (r.t0 % 3600.0);
        if (FxGl.pronto(10)) {
            final int p = 10;
            FxGl.u1(p, 0, t);
            FxGl.u4(p, 32, (float) (r.x - ax), (float) (r.y - ay), (float) (r.z - az), t0);
            FxGl.u4(p, 33, (float) r.raio, (float) r.altura, (float) r.largura, (float) r.vida);
            // Camera and centre are given relative to the floored anchor.
            FxGl.u3(p, 22, (float) (FxGl.camX - ax), (float) (FxGl.camY - ay), (float) (FxGl.camZ - az));
            FxGl.uM(p, 5, r.cores.rampa);
            FxGl.uM(p, 6, r.cores.rampaBrilho1);
            FxGl.desenhar(6, p, FxGl.vistaAncora(ax, ay, az, MV), 1, false);
        }
        if (FxGl.pronto(8)) {
            final int p = 8;
            FxGl.u1(p, 0, t);
            FxGl.u4(p, 28, (float) (r.raio * 1.25), t0, 0.45f, 1.0f);
            FxGl.u4(p, 29, (float) r.coluna, (float) (r.largura * 2.2), 0f, 0f);
            FxGl.uM(p, 5, r.cores.rampa);
            FxGl.uM(p, 6, r.cores.rampaBrilho1);
            // The ring is anchored at the exact position, not the floored one, and gets no centre
            // offset.
            FxGl.desenhar(5, p, FxGl.vistaAncora(r.x, r.y, r.z, MV), 0, false);
        }
    }

    /** Explosion: fireball, bubbles/smoke, ring. */
    private static void explosaoDesenho(float t, double tS) {
        Explosao x = EXP;
        // Lifetime vida × 1.5 + 0.5 s; vida 1.6 gives 2.9 s.
        if (x.t0 < 0 || tS - x.t0 > x.vida * 1.5 + 0.5) return;
        final float t0 = (float) (x.t0 % 3600.0);
        final float cx = (float) (x.x - x.ax), cy = (float) (x.y - x.ay), cz = (float) (x.z - x.az);
        final float camX = (float) (FxGl.camX - x.ax), camY = (float) (FxGl.camY - x.ay),
                camZ = (float) (FxGl.camZ - x.az);
        FxGl.vistaAncora(x.ax, x.ay, x.az, MV);
        if (FxGl.pronto(9)) {
            final int p = 9;
            FxGl.u1(p, 0, t);
            FxGl.u4(p, 30, cx, cy, cz, t0);
            // The second value is vida × 0.42 capped at 0.75, e.g. 1.6 → 0.672 becomes 0.75.
            FxGl.u4(p, 31, (float) (x.escala * 1.15), (float) Math.min(0.75, x.vida * 0.42), 1f, 0f);
            FxGl.u3(p, 22, camX, camY, camZ);
            FxGl.uM(p, 5, x.cores.rampa);
            FxGl.uM(p, 6, x.cores.rampaBrilho1);
            FxGl.u1(p, 7, 8.0f);
            // Cull mode 2 when the camera is inside the fireball's box, else 1
            final double R = x.escala * 1.15 * 1.7;
            final double dx = camX - cx, dy = camY - cy, dz = camZ - cz;
            final boolean dentro = Math.abs(dx) < R && Math.abs(dy) < R && Math.abs(dz) < R;
            FxGl.desenhar(0, p, MV, dentro ? 2 : 1, false);
        }
        if (FxGl.pronto(7)) {
            final int p = 7;
            FxGl.u1(p, 0, t);
            FxGl.u3(p, 21, -0.40f, 0.80f, -0.30f);
            FxGl.u3(p, 22, camX, camY, camZ);
            FxGl.u4(p, 23, 1f, 1f, 1f, 1f);
            FxGl.u4(p, 24, cx, cy, cz, t0 + 0.07f);
            FxGl.u4(p, 25, (float) x.escala, 42.0f, (float) x.vida, (float) x.alonga);
            FxGl.uM(p, 26, x.cores.bolha);
            FxGl.uM(p, 27, x.cores.fumaca);
            // The bubble/smoke pass runs twice, with uniform 20 at 0 and cull 1, then at 1 and
            // cull 2.
            FxGl.u1(p, 20, 0f);
            FxGl.desenhar(7, p, MV, 1, true);
            FxGl.u1(p, 20, 1f);
            FxGl.desenhar(7, p, MV, 2, true);
        }
        if (FxGl.pronto(8)) {
            final int p = 8;
            FxGl.u1(p, 0, t);
            FxGl.u4(p, 28, (float) x.anel, t0, 0.55f, 1.0f);
            FxGl.u4(p, 29, (float) x.coluna, (float) (x.escala * 0.5), 0f, 0f);
            FxGl.uM(p, 5, x.cores.rampa);
            FxGl.uM(p, 6, x.cores.rampaBrilho1);
            // The ring sits 0.6 × escala below the centre but never under chao. Example: y 10,
            // escala 1.5, chao 9.5 gives 9.5.
            final double ya = x.y - x.escala * 0.6;
            FxGl.desenhar(5, p, FxGl.vistaAncora(x.x, !Double.isNaN(x.chao) ? Math.max(x.chao, ya) : ya, x.z, MV), 0, false);
        }
    }

    /** Clears all state. */
    static void reiniciar() {
        // Drops every Lam and stops every effect. nEnt, DIAG and the audit flags are left as they
        // are; nEnt resets at the end of each desenhar.
        LAMS.clear(); LISTA.clear();
        for (Proj p : PROJ) p.ativo = false;
        COBRE_ATE.clear();
        for (Estilhaco e : EST_POCA) e.t0 = -1;
        EXP.t0 = -9; ERC.t0 = -9;
    }
}
