/*
 * Turns one ki attack's per-frame state into a table of uniform packets `u` plus one visibility
 * flag per render phase, reusing instance scratch vectors instead of creating vectors each frame.
 * Setup calls write the slower-changing packets: `montar` stores the quality, and must run before
 * `atualizar`, which reads `q` without a null check; `paleta` stores colours and keeps the style
 * `S` that `atualizar` falls back on; `luz` sets the light and `morte` the death-animation
 * colours. `atualizar` builds an orthonormal frame from the hands to the target and inverts it, so
 * the camera and ray points reach the packets in beam space. It then fills the beam, sphere, star,
 * ring, ground and emitter packets from `KiEstado` and `Contexto`. `atualizarSoMorte` is the
 * alternative frame that shows only the death phase.
 */
package com.dragonminez.champions.client.ki;

import java.util.Arrays;

public final class KiQuadro {

    // ── Indices de visibilidade (vis[]) ─────────────────────────────
    public static final int VIS_BOLHA     = 0;
    public static final int VIS_CONTORNO  = 1;
    public static final int VIS_DETRITO   = 2;
    public static final int VIS_CHAO      = 3;
    public static final int VIS_DENTRO    = 4;   // animacao de morte
    public static final int VIS_BOLA      = 5;   // esfera carregada
    public static final int VIS_VOLUME    = 6;   // o feixe
    public static final int VIS_TIRAS     = 7;   // fitas, raios e erupcao
    public static final int VIS_RISCO     = 8;
    public static final int VIS_CHOQUE    = 9;   // aneis + pilar
    public static final int VIS_ESTRELA   = 10;
    public static final int VIS_BRASA     = 11;
    /**
     * Sizes `vis`; it matches the twelve names in `NOMES_VIS`.
     */
    public static final int N_VIS = 12;

    /** Nomes das fases, na mesma ordem dos slots vis[]. */
    public static final String[] NOMES_VIS = {
            "bolha", "contorno", "detrito", "chao", "dentro", "bola", "volume",
            "tiras", "risco", "choque", "estrela", "brasa"
    };

    // ── Vetor 3D de doubles ─────────────────────────────────────────
    public static final class V {
        /**
         * Mutable vector whose methods overwrite this instance and return it for chaining; `sub`,
         * `cross` and `lerpVectors` take their operands as arguments, so the result can be written
         * into one of them.
         */
        public double x, y, z;
        public V set(double x, double y, double z) { this.x=x; this.y=y; this.z=z; return this; }
        public V copy(V v) { x=v.x; y=v.y; z=v.z; return this; }
        public V add(V v) { x+=v.x; y+=v.y; z+=v.z; return this; }
        public V addScaled(V v, double s) { x+=v.x*s; y+=v.y*s; z+=v.z*s; return this; }
        public V sub(V a, V b) { x=a.x-b.x; y=a.y-b.y; z=a.z-b.z; return this; }
        public V mul(double s) { x*=s; y*=s; z*=s; return this; }
        /**
         * Dividing by zero yields infinities here; only `normalize` guards against a zero length.
         */
        public V div(double s) { return mul(1/s); }
        public double length() { return Math.sqrt(x*x+y*y+z*z); }
        public double lengthSq() { return x*x+y*y+z*z; }
        /**
         * A zero vector is divided by 1 instead of 0, so it stays zero rather than turning into
         * NaN.
         */
        public V normalize() { double l = length(); return div(l==0?1:l); }
        public V cross(V a, V b) {
            // Operands are copied into locals first, so `a.cross(a, b)` still reads the old
            // components of `a`.
            double ax=a.x, ay=a.y, az=a.z, bx=b.x, by=b.y, bz=b.z;
            x = ay*bz - az*by; y = az*bx - ax*bz; z = ax*by - ay*bx; return this;
        }
        /**
         * Treats `e` as a column-major 4x4 matrix with translation in `e[12..14]` and divides by
         * the projected w; for affine matrices such as `feixeMat` and its inverse, w is 1.
         */
        public V applyMatrix4(double[] e) {
            double px=x, py=y, pz=z;
            double w = 1.0 / (e[3]*px + e[7]*py + e[11]*pz + e[15]);
            x = (e[0]*px + e[4]*py + e[8]*pz  + e[12]) * w;
            y = (e[1]*px + e[5]*py + e[9]*pz  + e[13]) * w;
            z = (e[2]*px + e[6]*py + e[10]*pz + e[14]) * w;
            return this;
        }
        /**
         * Uses only the upper 3x3 block, so translation is ignored, then normalizes the result to
         * unit length.
         */
        public V transformDirection(double[] e) {
            double px=x, py=y, pz=z;
            x = e[0]*px + e[4]*py + e[8]*pz;
            y = e[1]*px + e[5]*py + e[9]*pz;
            z = e[2]*px + e[6]*py + e[10]*pz;
            return normalize();
        }
        public double distanceTo(V v) {
            double dx=x-v.x, dy=y-v.y, dz=z-v.z; return Math.sqrt(dx*dx+dy*dy+dz*dz);
        }
        /**
         * k = 0 gives `a` and k = 1 gives `b`; values outside that range extrapolate, because k is
         * not clamped.
         */
        public V lerpVectors(V a, V b, double k) {
            x = a.x + (b.x-a.x)*k; y = a.y + (b.y-a.y)*k; z = a.z + (b.z-a.z)*k; return this;
        }
    }

    // ── Contexto da montagem ────────────────────────────────────────
    public static final class Contexto {
        public KiDados.Ataque ataque;
        public final V maos    = new V();
        public final V maoD    = new V();
        public final V maoE    = new V();
        public final V peito   = new V();
        public final V alvo    = new V();
        /** Alvo congelado no climax da explosao. */
        public final V alvoNoClimax = new V();
        /** Posicao da camera. */
        public final V cam        = new V();
        public double chaoY;
        /**
         * Vertical field of view in degrees; `cartoes` converts it to the tangent of the half
         * angle.
         */
        public double fov = 70;
        public double aspecto = 16.0 / 9.0;
        public final double[] vista = {1,0,0,0, 0,1,0,0, 0,0,1,0, 0,0,0,1};
    }

    /**
     * Supplies palettes, styles, volume constants and fusion distances; shared read-only by every
     * method here.
     */
    public final KiDados dados;
    /** Pacotes de uniformes. */
    public final double[][] u;
    /** Base do feixe (o espaco local do volume). */
    public final double[] feixeMat = {1,0,0,0, 0,1,0,0, 0,0,1,0, 0,0,0,1};
    /**
     * Inverse of `feixeMat`, recomputed each `atualizar`; maps world points (camera, ray origin,
     * hands) into beam space, where x runs along the beam.
     */
    private final double[] inv = new double[16];

    /**
     * Indexed by the VIS_ constants; rewritten by each `atualizar`, and cleared except for
     * `VIS_DENTRO` by `atualizarSoMorte`.
     */
    public final boolean[] vis = new boolean[N_VIS];
    /** A camera esta dentro da caixa do volume. */
    public boolean volumeTras;
    /** 1 = as duas maos juntas (uma esfera), 0 = afastadas. */
    public double fusao = 1;
    /**
     * Set by `morte` and copied into `u[21][3]` whenever `cartoes` runs.
     */
    public int morteFluxo;
    /**
     * `q` comes from `montar`; `P` and `S` come from `paleta`, and `morte(null)` reads `P` to
     * restore the palette colours.
     */
    public KiDados.Qualidade q;
    public KiDados.Paleta P;
    public KiDados.Estilo S;
    /**
     * Recomputed in every `atualizar` and forced off at its end while the death animation plays.
     */
    private boolean fitasVis, raiosVis;

    // scratch do atualizar() (nao alocar por quadro)
    private final V origem = new V(), eixo = new V(), lateral = new V(), cruz = new V();
    /**
     * `tmpA`/`tmpB` are reused several times within `atualizar`; the ground points written into
     * them in the ground section must survive until the emitter and ground-mark packets read them.
     */
    private final V tmpA = new V(), tmpB = new V(), tmpC = new V();
    /**
     * `cima` is the world up vector; it is only read, as the seed for the beam's lateral axis.
     */
    private final V bola = new V(), frente = new V(), exp = new V(), cima = new V().set(0,1,0);

    public KiQuadro(KiDados dados) {
        // The uniform table is created once per instance from the volume scale; later calls only
        // overwrite values inside it.
        this.dados = dados;
        this.u = KiU.novos(dados.volEscala);
    }

    private static void col(double[] m, int i, double x, double y, double z, double w) {
        // Packets hold 4-wide columns, so slot i occupies m[4i..4i+3]; slot 3 needs at least 16
        // entries.
        int o = i * 4; m[o] = x; m[o+1] = y; m[o+2] = z; m[o+3] = w;
    }
    private static void colCor(double[] m, int i, double[] cor, double w) {
        // Takes only the RGB of `cor`; the w component is supplied separately and usually carries
        // an HDR factor on slot 0 only.
        col(m, i, cor[0], cor[1], cor[2], w);
    }

    /**
     * Integra a emissao do volume ao longo de uma linha que atravessa o eixo
     * do feixe, com atenuacao; serve para normalizar a energia do feixe entre
     * numeros de passos diferentes.
     */
    public static double normVolume(int passos, double escala, double sigmaE) {
        // Marches `passos` midpoint samples across [-escala, escala]: density falls off by
        // smoothstep toward the edge, emission falls off from the centre, and transmittance Te
        // decays after each sample. With passos 2, escala 1 and sigmaE 0, both samples sit at r
        // 0.5, rho = 0.64 and t ≈ 0.4018, so h ≈ 0.514. With passos 0 the loop does not run and
        // the result is 0.
        final double espessura = 1.11, sigmaHilio = 0.8, piso = 0.0, corpo = 1.05, retorno = 0.75;
        double dt = 2 * escala / passos, h = 0, Te = 1;
        for (int i = 0; i < passos; i++) {
            double r = Math.abs(-escala + (i + 0.5) * dt);    // distancia ao eixo (simetrica)
            // Samples beyond the thickness add nothing and do not attenuate later ones.
            if (r >= espessura) continue;
            double rho = StrictMath.pow(1 - ss(0.65, espessura, r), 1.4) * 0.8 * sigmaHilio;
            double t = (1 - ss(piso, corpo, r)) * retorno;    // o foco sustenta, o aro afina
            h += Te * rho * t * dt;
            // Attenuation is applied after the sample's own contribution, so a sample is not
            // dimmed by itself.
            Te *= StrictMath.exp(-sigmaE * rho * dt);
        }
        return h;
    }
    private static double ss(double a, double b, double x) {
        // Clamped smoothstep: 0 at or below `a`, 1 at or above `b`; halfway (k = 0.5) gives 0.5.
        double k = Math.min(1, Math.max(0, (x - a) / (b - a)));
        return k * k * (3 - 2 * k);
    }

    /** Grava nos uniformes os parametros da qualidade. */
    public void montar(KiDados.Qualidade q) {
        // Stores `q` for `atualizar`, which overwrites `u[47][3]` every frame with its
        // distance-based octave count.
        this.q = q;
        u[42][1] = q.bolhas;
        u[62][2] = q.segRaio;
        u[62][3] = q.raios;
        u[45][0] = q.fitas;
        KiU.set(u[33], q.erupcao[0], q.erupcao[1], q.erupcao[2], q.erupcao[3]);
        u[47][3] = q.oitavas;
        // At least 1, so a quality with one octave still gives the sphere one octave.
        u[8][3]  = Math.max(1, q.oitavas - 1);
        // vol = (passos, sigmaA, camara dentro [escrito no atualizar], pontilhado).
        KiU.set(u[72], q.passos, dados.volSigmaA, 0, q.pontilhado);
        // The normalization uses the same `passos` as `u[72][0]`, so beam brightness stays
        // comparable when the step count changes.
        KiU.set(u[73], dados.volEscala, dados.volAlcance, normVolume(q.passos, dados.volEscala, dados.volSigmaE), dados.volSigmaE);
    }

    /** Muda o material do contorno. */
    public void material(int id) { u[51][0] = id; }

    /** Luz da cena: a direccao e fixa, a cor varia com o dia. */
    public void luz(double dia) {
        double[] d = u[50];
        // Fixed direction, normalized on every call; the zero-length guard leaves it unscaled.
        KiU.set(d, -0.4, 0.85, 0.35);
        double l = Math.sqrt(d[0]*d[0] + d[1]*d[1] + d[2]*d[2]);
        double di = 1 / (l == 0 ? 1 : l);
        d[0] *= di; d[1] *= di; d[2] *= di;
        // `dia` is clamped to [0, 1] and interpolated linearly; dia 0.5 gives (0.775, 0.81, 0.925,
        // 0.525), and the two endpoint branches match the ramp at 0 and 1.
        if (dia <= 0) { KiU.set(u[1], 0.55, 0.62, 0.85, 0.50); }
        else if (dia >= 1) { KiU.set(u[1], 1.00, 1.00, 1.00, 0.55); }
        else {
            KiU.set(u[1],
                    0.55 + 0.45*dia, 0.62 + 0.38*dia, 0.85 + 0.15*dia, 0.50 + 0.05*dia);
        }
    }

    /**
     * Deriva os uniformes de cor da paleta + estilo do ataque.
     */
    public void paleta(String nomeP, String nomeE) {
        KiDados.Paleta pa = dados.paletas.get(nomeP);
        KiDados.Estilo es = dados.estilos.get(nomeE);
        // `S` is kept so that `atualizar` can fall back on the style's displacement, pulse and
        // bulb.
        this.P = pa; this.S = es;
        int i;

        // Body colours carry their own alpha, `corpo[i][3]`, in w instead of an HDR factor.
        for (i = 0; i < 4; i++) colCor(u[19], i, pa.corpo[i], pa.corpo[i][3]);
        colCor(u[20], 0, pa.nucleo,       pa.hdrNucleo);
        colCor(u[20], 1, pa.bordaClara,   0);
        colCor(u[20], 2, pa.bordaEscura,  0);
        colCor(u[20], 3, pa.nanquim,      0);
        KiU.set(u[0], pa.alfas[0], pa.alfas[1], pa.alfas[2], pa.alfas[3]);
        KiU.set(u[40], es.torcao, es.estica, es.nanquim, es.detritos);
        // Falls back to 3 octaves when `montar` has not run yet; the next `atualizar` replaces
        // component 3 anyway.
        KiU.set(u[47], es.fluxo, es.giro, es.escalaAng,
                q != null ? q.oitavas : 3);
        // Only the first ramp colour carries HDR.
        for (i = 0; i < 4; i++) colCor(u[65], i, pa.rampa[i], i == 0 ? pa.hdrRampa : 0);
        colCor(u[12], 0, pa.brilho,  0);
        colCor(u[12], 1, pa.lingua,  0);
        colCor(u[12], 2, pa.centelha, pa.hdrCentelha);
        colCor(u[12], 3, pa.acento,  0);
        KiU.set(u[48], es.fluxoB[0], es.fluxoB[1], es.fluxoB[2], es.fluxoB[3]);
        // gradiente do contorno a partir da rampa
        colCor(u[32], 0, pa.rampa[0], 1.40);
        colCor(u[32], 1, pa.rampa[1], 0);
        colCor(u[32], 2, pa.lingua,   0);
        colCor(u[32], 3, pa.rampa[2], 0);
        colCor(u[46], 0, pa.fita[0], pa.hdrFita);
        colCor(u[46], 1, pa.fita[1], 0);
        colCor(u[46], 2, pa.fita[2], 0);
        colCor(u[61], 0, pa.raio[0], pa.hdrRaio);
        colCor(u[61], 1, pa.raio[1], 0);
        // The star and impact packets get 85% of their HDR, while `u[68]` below gets the full
        // `hdrEstrela`.
        double hEst = 0.85;
        for (i = 0; i < 4; i++) {
            colCor(u[37], i, pa.estrela[i], i == 0 ? pa.hdrEstrela * hEst : 0);
            colCor(u[38], i, pa.impacto[i], i == 0 ? pa.hdrImpacto * hEst : 0);
        }
        colCor(u[68], 0, pa.estrela[0], pa.hdrEstrela);
        colCor(u[68], 1, pa.estrela[1], 0);
        colCor(u[2], 0, pa.anel[0], pa.hdrAnel);
        colCor(u[2], 1, pa.anel[1], 0);
        colCor(u[2], 2, pa.anel[2], 0);
        for (i = 0; i < 4; i++) {
            colCor(u[9], i, pa.bolha[i], 0);
            colCor(u[10], i, pa.fumaca[i], i == 0 ? pa.hdrFumaca : 0);
        }
        // Dust and ground colours fill only three slots; slot 3 of `u[58]` and `u[18]` is not
        // written here.
        for (i = 0; i < 3; i++) colCor(u[58], i, pa.poeira[i], 0);
        for (i = 0; i < 4; i++) colCor(u[11], i, pa.brasa[i],  i == 0 ? pa.hdrBrasa : 0);
        for (i = 0; i < 3; i++) colCor(u[18], i, pa.chao[i], 0);
        for (i = 0; i < 4; i++) colCor(u[22], i, pa.dentro[i], i == 0 ? pa.hdrDentro : 0);
        // Fixed colours that do not depend on the palette.
        col(u[25], 0, 0.36, 0.62, 0.24, 0);
        col(u[25], 1, 0.55, 0.38, 0.24, 0);
        col(u[25], 2, 0.50, 0.50, 0.52, 0);
        col(u[25], 3, 0.36, 0.25, 0.16, 0);
    }

    public void morte(KiDados.Morte fam) {
        // A null family restores the palette's inner colours (once `paleta` has run) and resets
        // the flow to 0; otherwise the family's colours get a fixed HDR of 1.25, and a family
        // without colours keeps whatever `u[22]` held.
        morteFluxo = 0;
        if (fam == null) {
            if (P != null) for (int i = 0; i < 4; i++) colCor(u[22], i, P.dentro[i], i == 0 ? P.hdrDentro : 0);
            return;
        }
        morteFluxo = fam.fluxo;
        if (fam.dentro != null) for (int i = 0; i < 4; i++) colCor(u[22], i, fam.dentro[i], i == 0 ? 1.25 : 0);
    }

    // ════════════════════════════════════════════════════════════════════
    //  Quadro
    // ════════════════════════════════════════════════════════════════════
    public void atualizar(KiEstado est, Contexto ctx) {
        // `v` is the effect state vector, whose indices are read below; `t` is written as the
        // shader time, and `est.tick` drives the firing and reach timings.
        KiDados.Ataque A = ctx.ataque;
        double[] v = est.v;
        double t = est.s;
        u[71][0] = t;
        KiU.set(u[14], ctx.cam.x, ctx.cam.y, ctx.cam.z);

        // ── Geometria do feixe ──────────────────────────────────────
        origem.copy(ctx.maos);
        // Beam axis from the hands to the target.
        eixo.sub(ctx.alvo, origem);
        // The 0.5 floor keeps the division finite when the target sits on the hands; `dist` also
        // caps how far the tip point may travel.
        double dist = Math.max(eixo.length(), 0.5);
        eixo.div(dist);
        // base ortonormal do feixe
        lateral.copy(cima).addScaled(eixo, -eixo.y);
        if (lateral.lengthSq() < 1e-4) lateral.set(1, 0, 0);
        lateral.normalize();
        // `eixo`, `lateral` and `cruz` become the local x, y and z columns of `feixeMat`, with
        // `origem` as its translation.
        cruz.cross(eixo, lateral);
        base(feixeMat, eixo, lateral, cruz, origem);
        inverter(feixeMat, inv);
        // Camera in beam space: x is the distance along the beam, and y, z are the radial offsets
        // used by the inside-volume test below.
        tmpA.copy(ctx.cam).applyMatrix4(inv);
        KiU.set(u[13], tmpA.x, tmpA.y, tmpA.z);

        // The beam may extend `A.alem` past the target.
        double Lmax = dist + A.alem;
        double desde = est.tick - A.disparo;
        // Before firing, the length is a token 0.001. After firing it grows by `A.frente` per tick
        // from 0.6 and is capped at `Lmax`; with frente 0.5 and desde 4 it is 2.6.
        double comprimento = desde > 0 ? Math.min(Lmax, desde * A.frente + 0.6) : 0.001;
        double raio = v[14] * A.escalaVisual;
        boolean dentro = est.dentro > 0.5;
        // The beam is hidden while the death animation plays, even when it has weight.
        boolean feixeVivo = v[15] > 0.002 && comprimento > 0.05 && raio > 0.002 && !dentro;

        // geo = (comprimento, raio, cauda, peso)
        KiU.set(u[43], comprimento, raio, v[16], v[15]);
        // Serpentina: deslocamento, pulso e bulbo (do estado ou do estilo);
        // a ultima componente cai com a cauda.
        {
            // Inverse smoothstep of the tail: aceD is 1 with no tail and 0 once the tail reaches
            // 0.25; a tail of 0.125 gives 0.5.
            double capD = Math.min(1, Math.max(0, v[16] / 0.25));
            double aceD = 1 - capD * capD * (3 - 2 * capD);
            // `ou` uses the state value unless it is 0 or NaN, and otherwise uses the style's
            // value.
            KiU.set(u[49],
                    0.32 * ou(v[18], S.deslocamento),
                    0.80 * ou(v[19], S.pulso),
                    ou(v[20], S.bulbo), 0.90 * aceD);
        }
        KiU.set(u[29], 0.25, 0.12, 0.18, 0.08);
        // The eruption exists from the first tick after firing, while the beam has weight, outside
        // the death animation.
        boolean erup = desde > 0 && v[15] > 0.002 && !dentro;
        // The radius floor is 0.35; with raio 0.2 and weight 1, rm is 0.455 and the head length cx
        // is 0.364.
        double rm = 1.30 * Math.max(raio, 0.35) * v[15];
        double cx = 0.80 * rm;
        // Overwrites the tail written into `u[43]` above, so the tail covers at least part of the
        // eruption head: cx 0.364 over a length of 2 gives 0.1001.
        if (erup) u[43][2] = Math.max(v[16], (cx * 0.55) / Math.max(comprimento, 0.001));
        // erup = (rmx, comprimento da cabeca, peso, silhueta)
        KiU.set(u[30], rm, cx, erup ? v[15] : 0, raio);
        double cap = Math.min(1, Math.max(0, v[16] / 0.30));
        // The first term reaches 1 at a tail of 1/6; the second falls from 1 to 0 as the tail goes
        // from 0 to 0.30.
        KiU.set(u[31], Math.min(1, v[16] * 6), 1 - cap * cap * (3 - 2 * cap), 0.30, 0);
        // The eruption stays visible after the beam dies for as long as some tail remains.
        boolean erupVis = erup && (feixeVivo || v[16] > 0);

        // oitavas conforme a distancia da camara
        {
            // Level of detail: beyond 30 units only one octave, beyond 15 at most two. With
            // q.oitavas 4, a camera 20 away and a length of 8, dLod is 22, so 2 octaves.
            double dLod = ctx.cam.distanceTo(origem) + comprimento * 0.25;
            double logQ = dLod > 30 ? 1 : dLod > 15 ? Math.min(2, q.oitavas) : q.oitavas;
            u[47][3] = logQ;
        }
        // Surto = (posX, amp, largura, 0).
        KiU.set(u[69], est.surtoX, est.surtoAmp, est.surtoLarg, 0);
        u[74][2] = v[17];

        // visibilidade do conjunto
        vis[VIS_VOLUME] = feixeVivo;
        // camara dentro da caixa do volume (no espaco do feixe)
        double[] cm = u[13];
        // The half-width grows with a positive surge amplitude; a negative amplitude is ignored.
        double rh = dados.volEscala * 1.4 * raio * (1.0 + Math.max(0, est.surtoAmp));
        // Test in beam space: the camera counts as inside when its axial position lies within the
        // beam length padded by rh, and its radial distance is under rh.
        boolean camDentro =
                cm[0] > -rh && cm[0] < comprimento + rh &&
                        cm[1]*cm[1] + cm[2]*cm[2] < rh*rh;
        u[72][2] = camDentro ? 1 : 0;
        volumeTras = camDentro;

        // ── Particulas ──────────────────────────────────────────────
        frente.copy(origem).addScaled(eixo, Math.min(comprimento, dist));
        // Starts at the hands; later moved to the eruption head when the eruption outgrows the
        // sphere.
        bola.copy(ctx.maos);

        // Esfera carregada: com palmas, uma esfera por mao ate as maos se juntarem.
        double rb = v[0] * v[1];
        double[] bolaUni = u[7];
        double fus = 1;
        if (A.palmas) {
            double dm = ctx.maoD.distanceTo(ctx.maoE);
            // Fusion is 1 when the hands are within `fusaoPerto` and 0 beyond `fusaoLonge`; with
            // 0.2 and 0.6, a gap of 0.4 gives k 0.5 and fus 0.5. Without palms, fus stays 1.
            double k = Math.min(1, Math.max(0, (dm - dados.fusaoPerto) / (dados.fusaoLonge - dados.fusaoPerto)));
            fus = 1 - k*k*(3-2*k);
        }
        fusao = fus;
        // Below 0.92 each hand keeps its own sphere, pulled 60%·fus toward `maos` (30% at fus
        // 0.5), with pulses in [0.92, 1.08] that mirror each other.
        if (fus < 0.92) {
            // bola[0] = mao D, bola[1] = mao E, com pulsacao oposta.
            double pulso = 1 + 0.08 * StrictMath.sin(t * 17);
            tmpA.lerpVectors(ctx.maoD, ctx.maos, fus * 0.6);
            tmpB.lerpVectors(ctx.maoE, ctx.maos, fus * 0.6);
            col(bolaUni, 0, tmpA.x, tmpA.y, tmpA.z, rb * (0.8 + 0.2*fus) * pulso);
            col(bolaUni, 1, tmpB.x, tmpB.y, tmpB.z, rb * (0.8 + 0.2*fus) * (2 - pulso));
        } else {
            // A single sphere, 1.2 times larger with palms; slot 1 gets radius 0, which turns it
            // off.
            col(bolaUni, 0, bola.x, bola.y, bola.z, rb * (A.palmas ? 1.2 : 1));
            col(bolaUni, 1, 0, 0, 0, 0);
        }
        // The halo appears only with a fused sphere and is at least 2.3 times the sphere's radius.
        double halo = (fus >= 0.92 && rb > 0.002) ? Math.max(v[2], rb * 2.3) : 0;
        double bolaB = v[1], branco = 0.45, desl = 0.04;
        // Moving `bola` here also moves everything read from it below: the streak, star 0, emitter
        // 0 and ground mark 0.
        if (erup && rm > rb) {
            // com a erupcao maior que a bola, a bola passa para a cabeca da erupcao
            bola.copy(origem).addScaled(eixo, cx);
            col(bolaUni, 0, 0, 0, 0, 0);
            col(bolaUni, 1, 0, 0, 0, 0);
            halo = 0;
        }
        col(bolaUni, 2, bola.x, bola.y, bola.z, halo);
        KiU.set(u[8], bolaB, branco, desl, Math.max(1, q.oitavas - 1));
        // The sphere counts as visible with its own radius unless the eruption absorbed it, or
        // with a visible halo.
        vis[VIS_BOLA] = (rb > 0.002 && !(erup && rm > rb)) || halo > 0.002;

        // risco
        {
            double rr = v[7];
            // Centred on the (possibly moved) sphere, with a larger radius for palm attacks.
            KiU.set(u[66], bola.x, bola.y, bola.z, A.palmas ? 3.4 : 2.6);
            KiU.set(u[67], rr, 0.90, 0.95, 0.035);
            vis[VIS_RISCO] = rr > 0.01;
        }

        // ── Estrelas ────────────────────────────────────────────────
        double[] estA = u[34], estB = u[35], estC = u[36];
        // Star sizes: sphere, chest, beam-origin cloud (scaled by the beam radius) and contact
        // (radius floor 0.6).
        double ec = v[4] * 0.85, ea = v[5] * 0.95, eb = v[24] * raio * 0.85, et = v[25] * Math.max(raio, 0.6) * 1.25;
        // Per star: `estA` holds position and size, `estB` an on flag plus parameters, and `estC`
        // a time-driven first term whose rate and sign differ per star.
        col(estA, 0, bola.x, bola.y, bola.z, ec);
        col(estB, 0, ec > 0.001 ? 1 : 0, 1.3, 14, v[6]);
        col(estC, 0, t * 0.6, 1, 0, 0.15);
        col(estA, 1, ctx.peito.x, ctx.peito.y, ctx.peito.z, ea);
        col(estB, 1, ea > 0.001 ? 1 : 0, 4.1, -30, 0);
        col(estC, 1, -t * 0.25, 1, 1, -0.7);
        V nuvemC;
        // The cloud star follows the eruption head when there is one; `tmpC` is free at this
        // point.
        if (erup) { tmpC.copy(origem).addScaled(eixo, cx); nuvemC = tmpC; }
        else      { nuvemC = origem; }
        col(estA, 2, nuvemC.x, nuvemC.y, nuvemC.z, eb);
        col(estB, 2, eb > 0.001 ? 1 : 0, 2.7, 16, eb > 0.001 ? 0.9 : 0);
        col(estC, 2, t * 0.9, 1, 0, 0.2);
        // estrela de contacto na frente do feixe
        boolean contatoVisivel = desde > 0 && comprimento >= dist - 0.3 && !dentro;
        col(estA, 3, frente.x, frente.y, frente.z, et);
        // The contact flag rises from 1 to 2.4 while `est.pausa` is nonzero.
        col(estB, 3, contatoVisivel && et > 0.001 ? (est.pausa != 0 ? 2.4 : 1) : 0, 5.9, 15, 0.7);
        col(estC, 3, -t * 0.7, 1, 0.78, 0.3);
        KiU.set(u[39], 0, 0, 0, 1);
        vis[VIS_ESTRELA] = ec > 0.001 || ea > 0.001 || eb > 0.001
                || (contatoVisivel && et > 0.001);

        double raioPunho = v[8], raioSoltura = v[22];
        // Before firing, the ray origin slides from the sphere to the chest as the charge goes
        // from 0.7 to 1.4 (1.05 gives k 0.5), and is then converted into beam space.
        if (desde <= 0) {
            double carga = v[9];
            // a origem dos raios passa da bola para o peito com a carga
            double k = Math.min(1, Math.max(0, (carga - 0.7) / 0.7));
            tmpA.lerpVectors(bola, ctx.peito, k).applyMatrix4(inv);
            KiU.set(u[59], raioPunho, 20.0, 0.10, 2.0);
            KiU.set(u[62], 1.0, carga, q.segRaio, q.raios);
            KiU.set(u[60], tmpA.x, tmpA.y, tmpA.z, 0);
            // arcos entre as maos so com palmas, durante a juncao
            boolean arcos = A.palmas && fus > 0.15 && fus < 0.92 && rb > 0.002;
            tmpB.copy(ctx.maoD).applyMatrix4(inv);
            tmpC.copy(ctx.maoE).applyMatrix4(inv);
            KiU.set(u[63], tmpB.x, tmpB.y, tmpB.z, arcos ? 1 : 0);
            KiU.set(u[64], tmpC.x, tmpC.y, tmpC.z, 0);
            raiosVis = raioPunho > 0.01;
        } else {
            // After firing, the arcs flag and the first two components of `u[62]` are cleared, so
            // leftover charge values no longer drive the rays.
            KiU.set(u[59], raioSoltura, 20.0, 0.17, 5.5);
            u[63][3] = 0;
            KiU.set(u[62], 0.0, 0.0, q.segRaio, q.raios);
            // apos o disparo os raios so aparecem com o feixe vivo
            raiosVis = raioSoltura > 0.01 && feixeVivo;
        }
        // Fitas
        fitasVis = false;
        // With no ribbons in the quality, `u[44]`/`u[45]` are not refreshed, but `u[45][3]` is
        // zeroed at the end because `fitasVis` stays false.
        if (q.fitas > 0) {
            KiU.set(u[44], 0.11, 5.0, 0.17 * Math.max(raio, 0.5), 1.3);
            KiU.set(u[45], q.fitas, 3.4, 16, v[21]);
            fitasVis = v[21] > 0.01 && feixeVivo;
        }

        // ── Explosao + aneis + pilar ────────────────────────────────
        boolean explodiu = est.explosaoT0 >= 0;
        // Once the explosion has started, its centre stays on the target frozen at the climax;
        // before that it follows the beam tip.
        if (explodiu) exp.copy(ctx.alvoNoClimax); else exp.copy(frente);
        // orientacao dos aneis: entre o eixo do feixe e a direcao da camara
        tmpC.sub(ctx.cam, origem).normalize().mul(0.75).add(eixo).normalize();
        double guinada = StrictMath.atan2(tmpC.x, tmpC.z);
        // The clamp keeps asin defined when rounding pushes y slightly past ±1.
        double arfagem = StrictMath.asin(Math.max(-1, Math.min(1, tmpC.y)));
        boolean algumAnel = false;
        for (int i = 0; i < est.aneis.length; i++) {
            KiEstado.Anel an = est.aneis[i];
            // Rings are packed four per packet: indices 0–3 go to `u[3]`/`u[5]` and the rest to
            // `u[4]`/`u[6]`, in slot i & 3.
            double[] posUni = i < 4 ? u[3] : u[4];
            double[] parUni = i < 4 ? u[5] : u[6];
            int slot = i & 3;
            // An inactive ring gets -1 in w of its parameter slot, which `atualizar` uses as the
            // off marker for these packets.
            if (!an.ativo) { col(parUni, slot, 0, 0, 0, -1); continue; }
            algumAnel = true;
            double k = an.idade / an.vida;
            if (an.surto) {
                double x0 = erup ? cx : 0.5;
                // A surge ring travels from the head (or 0.5) to the capped beam end as its age
                // fraction k goes from 0 to 1, with a radius that swells mid-way.
                tmpA.copy(origem).addScaled(eixo, x0 + k * (Math.min(comprimento, Lmax) - x0));
                col(posUni, slot, tmpA.x, tmpA.y, tmpA.z, Math.max(raio, 0.5) * (1.35 + 0.25 * StrictMath.sin(k * 3.14)));
                col(parUni, slot, guinada, arfagem, 0.24, k);
            } else if (!an.explosao) {
                // A launch ring moves 10 units along the axis per unit of age and widens as it
                // ages.
                tmpA.copy(origem).addScaled(eixo, (erup ? cx : 0.5) + an.idade * 10.0);
                col(posUni, slot, tmpA.x, tmpA.y, tmpA.z, Math.max(raio, 0.5) * (1.25 + an.idade * 3.2));
                col(parUni, slot, guinada, arfagem, 0.30 * (1 - 0.45 * k), k);
            } else {
                // Fractional-sine hash of the seed: r1 = h − floor(h) lies in [0, 1), and r2 is a
                // second value in [0, 1) derived from it; they give each explosion ring its own
                // angle and scale.
                double h = StrictMath.sin(an.semente * 12.9898) * 43758.5453;
                double r1 = h - Math.floor(h), r2 = (r1 * 7.31) % 1.0;
                col(posUni, slot, exp.x, exp.y, exp.z, est.explosaoEscala * (0.6 + an.idade * 11.0));
                col(parUni, slot, r1 * 6.28, 1.0 + r2 * 0.55, 0.07, k);
            }
        }
        // pilar de luz
        if (est.pilarT0 >= 0) {
            // k is the pillar's progress; its height reaches full size at k 0.2 and its width
            // shrinks toward a floor of 0.25.
            double k = (t - est.pilarT0) / est.pilarDur;
            double cres = Math.min(1, k * 5);
            KiU.set(u[52], exp.x, ctx.chaoY, exp.z, est.pilarAltura * cres);
            KiU.set(u[53], Math.max(0.25, 1.6 * (1 - k)), k, 2.2, 0);
        } else KiU.set(u[53], 0, -1, 0, 0);
        vis[VIS_CHOQUE] = algumAnel || (est.pilarT0 >= 0 && t - est.pilarT0 < est.pilarDur);

        // ── Chao ────────────────────────────────────────────────────
        // rasante: 1 com o feixe baixo, cai a 0 acima de ~3.7 do chao.
        double altura = (origem.y + frente.y) * 0.5 - ctx.chaoY;
        // Ramp on the beam's mid-height above the ground: 1 up to 2.2, 0 from 3.7, and 0.5 at
        // 2.95.
        double rasante = 1 - Math.min(1, Math.max(0, (altura - 2.2) / 1.5));
        if (explodiu) {
            KiU.set(u[41], exp.x, exp.y, exp.z, est.explosaoT0);
            KiU.set(u[42], est.explosaoEscala, q.bolhas, est.explosaoVida, 0);
            KiU.set(u[23], exp.x, exp.y, exp.z, est.explosaoT0);
        } else {
            // -1 in the start-time component turns the explosion packets off.
            u[41][3] = -1;
            u[23][3] = -1;
        }
        KiU.set(u[24], 10.0, 0.45, 20.0, ctx.chaoY);
        // pontos no chao: perto da origem e sob a frente do feixe
        tmpA.copy(origem).addScaled(eixo, 1.6); tmpA.y = ctx.chaoY;
        tmpB.copy(origem).addScaled(eixo, Math.min(comprimento, Lmax)); tmpB.y = ctx.chaoY;
        double poeira = 0;
        // The firing tick divided by 20 goes into w after firing; before firing, w is -1.
        KiU.set(u[54], tmpA.x, tmpA.y, tmpA.z, desde > 0 ? A.disparo / 20.0 : -1);
        KiU.set(u[55], tmpB.x, tmpB.y, tmpB.z, poeira);
        KiU.set(u[56], A.frente * 20.0, 1.25, 0.45, A.climax / 20.0 + 0.1);
        // miragem = (raio, altura do feixe, 0, 0)
        KiU.set(u[57], Math.max(raio, 0.4), Math.max(altura, 0.0), 0.0, 0.0);
        // Seconds since the explosion began, or -1 without one.
        double tExp = explodiu ? t - est.explosaoT0 : -1;
        // `&&` binds tighter than `||`, so the explosion half depends on both its start and its
        // age; bubbles and contour share one flag.
        vis[VIS_BOLHA] = vis[VIS_CONTORNO] = explodiu && tExp < est.explosaoVida * 1.25 || poeira > 0.01;
        vis[VIS_DETRITO] = explodiu && tExp < 6.0;

        // ── Emissores de particulas ─────────────────────────────────
        double[] emA = u[26], emB = u[27], emC = u[28];
        // The particle sphere radius is fixed per attack kind, not taken from `rb`.
        double raioBola = A.palmas ? 1.30 : 0.55;
        col(emA, 0, bola.x, bola.y, bola.z, raioBola);
        col(emB, 0, v[13], 0.75, 0.0, -1);
        col(emA, 1, origem.x, origem.y, origem.z, raio);
        col(emB, 1, feixeVivo ? v[23] : 0, 0.5, 7.0, -1);
        col(emC, 0, frente.x, frente.y, frente.z, Math.max(raio, 0.3));
        col(emA, 2, exp.x, exp.y, exp.z, est.explosaoEscala);
        col(emB, 2, explodiu ? 1 : 0, 1.5, 15.0, explodiu ? est.explosaoT0 : 0);
        // Uses the ground point `tmpA` set above, lifted 0.05 off the ground; emitter 1 of `emC`
        // likewise uses `tmpB`.
        col(emA, 3, tmpA.x, tmpA.y + 0.05, tmpA.z, 1.0);
        col(emB, 3, v[27] > 0.05 ? 0.85 * v[27] : 0, 1.7, 0.9, -1);
        col(emC, 1, tmpB.x, tmpB.y + 0.05, tmpB.z, 0);
        col(emC, 2, 15.0, 0.075, 0, 0);
        col(emC, 3, frente.x, frente.y, frente.z,
                (contatoVisivel && et > 0.001) ? 1 : 0);
        // Embers are always flagged visible, so their own packets must decide what is drawn.
        vis[VIS_BRASA] = true;

        // ── Marcas no chao ──────────────────────────────────────────
        double[] chaoA = u[15];
        // The size floor of 0.001 keeps the hand mark non-degenerate when `v[10]` is 0.
        col(chaoA, 0, bola.x, ctx.chaoY, bola.z, 2.3 * Math.max(v[10], 0.001));
        col(chaoA, 1, tmpA.x, ctx.chaoY, tmpA.z, Math.max(raio, 0.4) * 1.2);
        col(chaoA, 2, tmpB.x, ctx.chaoY, tmpB.z, 0);
        col(chaoA, 3, exp.x, ctx.chaoY, exp.z, est.explosaoEscala * 1.5);
        // The grazing ramp dims the ground streaks when the beam is high; the death animation
        // removes the first streak entirely.
        KiU.set(u[16], v[10],
                Math.max(v[28], v[26]) * rasante * (dentro ? 0 : 1),
                v[27] * rasante, Math.max(0, t - A.climax / 20.0));
        // The first term fades in over the first quarter second of the explosion.
        KiU.set(u[17], explodiu ? Math.min(1, tExp * 4) : 0,
                Math.max(0, tExp), ctx.chaoY, 0);
        vis[VIS_CHAO] = v[10] > 0.003 || v[28] > 0.003 || v[27] > 0.003 || explodiu;

        // ═══════════════════════════════════════════════════════════════
        //  Animação de morte
        // ═══════════════════════════════════════════════════════════════
        if (dentro) cartoes(ctx.cam, ctx.alvo, eixo, ctx.vista, ctx.fov, ctx.aspecto);
        else u[21][0] = 0;
        vis[VIS_DENTRO] = dentro;

        // Final gating: an effect that is not visible gets its intensity component zeroed, so its
        // packet cannot draw stale values.
        if (dentro) { fitasVis = false; raiosVis = false; }
        if (!fitasVis) u[45][3] = 0;
        if (!raiosVis) u[59][0] = 0;
        if (!erupVis || dentro) { u[30][2] = 0; u[31][0] = 0; }
        vis[VIS_TIRAS] = fitasVis || raiosVis || (erupVis && !dentro);
    }

    private void cartoes(V eye, V focus, V dir, double[] mv, double fovGraus, double aspect) {
        // `u[21]` holds an enable flag, a far distance 0.9 past the focus and a near distance 1.0
        // before it (at least 0.35), plus the death flow.
        double d = eye.distanceTo(focus);
        KiU.set(u[21], 1.0, d + 0.9, Math.max(0.35, d - 1.0), morteFluxo);
        // (tg, aspecto, hx, hy): direcao do eixo no ecra, com recurso fixo se quase nula
        tmpA.copy(dir).transformDirection(mv);
        double tg = StrictMath.tan(fovGraus * Math.PI / 360.0);
        // When the axis points almost straight at or away from the camera, its screen direction is
        // nearly zero, so a fixed direction (0.7, 0.2) is used.
        boolean ok = Math.abs(tmpA.x) + Math.abs(tmpA.y) > 0.05;
        KiU.set(u[70], tg, aspect,
                ok ? tmpA.x : 0.7, ok ? tmpA.y : 0.2);
    }

    /** So a animacao de morte: esconde todo o resto. */
    public void atualizarSoMorte(double segundos, V cam, V alvo, V dir, double[] mv, double fovGraus, double aspect) {
        // Writes only the time, camera and death packets; every other uniform keeps the values
        // from the last full frame, but all other phases are hidden.
        u[71][0] = segundos;
        KiU.set(u[14], cam.x, cam.y, cam.z);
        Arrays.fill(vis, false);
        eixo.copy(dir);
        cartoes(cam, alvo, eixo, mv, fovGraus, aspect);
        vis[VIS_DENTRO] = true;
    }

    /**
     * 0 and NaN both count as unset.
     */
    private static double ou(double a, double b) { return (a != 0 && !Double.isNaN(a)) ? a : b; }

    /** Escreve uma base (eixos x, y, z e origem) numa matriz 4x4 coluna-major. */
    private static void base(double[] m, V x, V y, V z, V o) {
        // Columns are the axes and the origin, with the bottom row (0, 0, 0, 1), so the matrix is
        // affine and maps beam-local coordinates to world.
        m[0]=x.x; m[1]=x.y; m[2]=x.z; m[3]=0;
        m[4]=y.x; m[5]=y.y; m[6]=y.z; m[7]=0;
        m[8]=z.x; m[9]=z.y; m[10]=z.z;m[11]=0;
        m[12]=o.x;m[13]=o.y;m[14]=o.z;m[15]=1;
    }

    /**
     * Inversa de uma matriz 4x4 coluna-major; uma matriz singular da zeros.
     */
    static void inverter(double[] te, double[] out) {
        // Adjugate inverse: t11..t14 are the cofactors of the first column, and the determinant is
        // expanded along it. All inputs are copied to locals first, so `out` may be the same array
        // as `te`.
        double n11=te[0], n21=te[1], n31=te[2], n41=te[3];
        double n12=te[4], n22=te[5], n32=te[6], n42=te[7];
        double n13=te[8], n23=te[9], n33=te[10],n43=te[11];
        double n14=te[12],n24=te[13],n34=te[14],n44=te[15];
        double t11=n23*n34*n42 - n24*n33*n42 + n24*n32*n43 - n22*n34*n43 - n23*n32*n44 + n22*n33*n44;
        double t12=n14*n33*n42 - n13*n34*n42 - n14*n32*n43 + n12*n34*n43 + n13*n32*n44 - n12*n33*n44;
        double t13=n13*n24*n42 - n14*n23*n42 + n14*n22*n43 - n12*n24*n43 - n13*n22*n44 + n12*n23*n44;
        double t14=n14*n23*n32 - n13*n24*n32 - n14*n22*n33 + n12*n24*n33 + n13*n22*n34 - n12*n23*n34;
        double det = n11*t11 + n21*t12 + n31*t13 + n41*t14;
        // Only an exactly zero determinant takes this branch; near-singular matrices still divide.
        if (det == 0) { Arrays.fill(out, 0); return; }
        double d = 1.0 / det;
        out[0] = t11*d;
        out[1] = (n24*n33*n41 - n23*n34*n41 - n24*n31*n43 + n21*n34*n43 + n23*n31*n44 - n21*n33*n44)*d;
        out[2] = (n22*n34*n41 - n24*n32*n41 + n24*n31*n42 - n21*n34*n42 - n22*n31*n44 + n21*n32*n44)*d;
        out[3] = (n23*n32*n41 - n22*n33*n41 - n23*n31*n42 + n21*n33*n42 + n22*n31*n43 - n21*n32*n43)*d;
        out[4] = t12*d;
        out[5] = (n13*n34*n41 - n14*n33*n41 + n14*n31*n43 - n11*n34*n43 - n13*n31*n44 + n11*n33*n44)*d;
        out[6] = (n14*n32*n41 - n12*n34*n41 - n14*n31*n42 + n11*n34*n42 + n12*n31*n44 - n11*n32*n44)*d;
        out[7] = (n12*n33*n41 - n13*n32*n41 + n13*n31*n42 - n11*n33*n42 - n12*n31*n43 + n11*n32*n43)*d;
        out[8] = t13*d;
        out[9] = (n14*n23*n41 - n13*n24*n41 - n14*n21*n43 + n11*n24*n43 + n13*n21*n44 - n11*n23*n44)*d;
        out[10]= (n12*n24*n41 - n14*n22*n41 + n14*n21*n42 - n11*n24*n42 - n12*n21*n44 + n11*n22*n44)*d;
        out[11]= (n13*n22*n41 - n12*n23*n41 - n13*n21*n42 + n11*n23*n42 + n12*n21*n43 - n11*n22*n43)*d;
        out[12]= t14*d;
        out[13]= (n13*n24*n31 - n14*n23*n31 + n14*n21*n33 - n11*n24*n33 - n13*n21*n34 + n11*n23*n34)*d;
        out[14]= (n14*n22*n31 - n12*n24*n31 - n14*n21*n32 + n11*n24*n32 + n12*n21*n34 - n11*n22*n34)*d;
        out[15]= (n12*n23*n31 - n13*n22*n31 + n13*n21*n32 - n11*n23*n32 - n12*n21*n33 + n11*n22*n33)*d;
    }
}
