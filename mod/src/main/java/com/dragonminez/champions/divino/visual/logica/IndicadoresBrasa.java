/*
 * Builds the charge-indicator effects as camera-facing quads written into a caller-supplied float
 * array: energy punhos rising from each wrist, veios creeping from hand to shoulder, and a pulsing
 * ring with motas around the floor point. Def.ler turns a JSON object into the three effect
 * settings, and the controller fills a Corpo with the pose. montar then dispatches to punhos,
 * veios and base, which all emit through the shared Saida writer. Every motion is a function of
 * tempo, seed and hashed indices, so the same inputs give the same quads. Saida, TMP_A and TMP_B
 * are static, so montar calls must not overlap.
 */
package com.dragonminez.champions.divino.visual.logica;

import com.google.gson.JsonObject;

/**
 * GERADOR DE FX - Indicadores de carga das brasas:
 * punhos de energia nas maos, veios da mao ate o ombro e
 * anel com motas ao redor dos pes.
 *
 * Tudo e escrito como quads em um array de vertices, seguindo
 * a pose do corpo, a escala e a opacidade informadas pelo
 * controlador.
 */
public final class IndicadoresBrasa {

    /**
     * A quad takes 36 floats. The last two floats of each vertex carry the quad corner or side as
     * -1 or 1, and for segments the edge softness.
     */
    public static final int POR_VERTICE = 9;     // x, y, z, cor (3), brilho, eixo u, eixo v
    public static final int POR_QUAD = POR_VERTICE * 4;

    public static final int PUNHOS_MAX = 8;
    public static final int FIOS_MAX = 3;
    /**
     * A vein has 19 points along its length. Each drawn segment costs two quads, a glow and a
     * core.
     */
    public static final int SEGMENTOS_FIO = 18;
    /**
     * The floor ring takes 49 points, and point 48 lands back on point 0. That gives 48 segments
     * and 96 quads.
     */
    public static final int SEGMENTOS_ANEL = 48;
    public static final int MOTAS_MAX = 10;
    public static final int HALO = 5;
    public static final int BRILHO_SEG = 10;
    /**
     * Matches the most montar can write with the ranges Def.ler asks for. Per hand there are 10
     * halo dashes, 5 felpas and 8 punhos, 46 for both hands. Each arm has 3 veios of 18 segments
     * at two quads each, 216 for both arms. The ring adds 96 quads plus 10 motas, giving 368 in
     * all.
     */
    public static final int QUADS_MAX = 368;

    /** Suavidade da borda do miolo do fio. */
    public static final float FIO_V = 0.2f;
    /** Suavidade da borda do brilho largo do fio. */
    public static final float FIO_SUAVE = 0.45f;
    /**
     * Width multiplier for the soft glow quad drawn under the narrow core of each vein and ring
     * segment.
     */
    public static final float BRILHO_LARGO = 2.8f;

    private IndicadoresBrasa() {}

    /* ====== definicao ====== */

    public record Punhos(boolean ligado, int quantas, float sobe,
                         float tamanho, float brilho, float halo) {
        /**
         * Fallback values for Def.ler. With reduzido, quantas 7 becomes 4 punhos per hand.
         */
        public static final Punhos PADRAO =
                new Punhos(false, 7, 0.6f, 0.028f, 1.0f, 0.45f);
    }

    /** Veios de energia que correm da mao ate o ombro. */
    public record Veios(boolean ligado, int fios, float onda,
                        float raio, float largura, float brilho) {
        /**
         * veios clamps fios again to 1..FIOS_MAX, and raio and largura are multiplied by
         * Corpo.escala before use.
         */
        public static final Veios PADRAO =
                new Veios(false, 2, 0.22f, 0.135f, 0.05f, 1.0f);
    }

    /**
     * Ring around the floor point. With motas 0 only the ring is drawn.
     */
    public record Base(boolean ligado, float raio, float largura,
                       int motas, float brilho) {
        public static final Base PADRAO =
                new Base(false, 0.62f, 0.10f, 8, 1.0f);
    }

    public record Def(Punhos punhos, Veios veios, Base base) {
        /**
         * All three PADRAO values have ligado false, so algum() is false here and montar draws
         * nothing.
         */
        public static final Def NENHUM =
                new Def(Punhos.PADRAO, Veios.PADRAO, Base.PADRAO);

        /**
         * montar returns 0 unless at least one effect is switched on.
         */
        public boolean algum() {
            return punhos.ligado || veios.ligado || base.ligado;
        }

        /**
         * Null or empty JSON gives NENHUM. Otherwise each effect is read from its own sub-object,
         * passing the PADRAO value as fallback and the min and max for that field; ligado gets
         * false as its fallback argument.
         */
        public static Def ler(JsonObject raiz) {
            if (raiz == null || raiz.size() == 0) return NENHUM;
            JsonObject p = VisualArquivos.obj(raiz, "punhos");
            JsonObject v = VisualArquivos.obj(raiz, "veios");
            JsonObject b = VisualArquivos.obj(raiz, "base");
            Punhos dp = Punhos.PADRAO;
            Veios dv = Veios.PADRAO;
            Base db = Base.PADRAO;
            return new Def(
                    new Punhos(VisualArquivos.bool(p, "ligado", false),
                            (int) VisualArquivos.num(p, "quantas", dp.quantas, 1, 8),
                            (float) VisualArquivos.num(p, "sobe", dp.sobe, 0.1, 1.5),
                            (float) VisualArquivos.num(p, "tamanho", dp.tamanho, 0.005, 0.06),
                            (float) VisualArquivos.num(p, "brilho", dp.brilho, 0, 2),
                            (float) VisualArquivos.num(p, "halo", dp.halo, 0, 1)),
                    new Veios(VisualArquivos.bool(v, "ligado", false),
                            (int) VisualArquivos.num(v, "fios", dv.fios, 1, 3),
                            (float) VisualArquivos.num(v, "onda", dv.onda, 0, 0.8),
                            (float) VisualArquivos.num(v, "raio", dv.raio, 0.1, 0.4),
                            (float) VisualArquivos.num(v, "largura", dv.largura, 0.008, 0.08),
                            (float) VisualArquivos.num(v, "brilho", dv.brilho, 0, 2)),
                    new Base(VisualArquivos.bool(b, "ligado", false),
                            (float) VisualArquivos.num(b, "raio", db.raio, 0.3, 1.5),
                            (float) VisualArquivos.num(b, "largura", db.largura, 0.01, 0.2),
                            (int) VisualArquivos.num(b, "motas", db.motas, 0, 10),
                            (float) VisualArquivos.num(b, "brilho", db.brilho, 0, 2)));
        }
    }

    /* ====== contexto do corpo ====== */

    /** Pose do corpo no espaco de desenho, mais o ponto do chao e
     *  os eixos do mundo. Preenchida pelo controlador. */
    public static final class Corpo {
        /**
         * Positions in drawing space, where the camera sits at the origin: punhos are pulled
         * toward it, and fio orients its quads against it.
         */
        public final float[] maoD = new float[3];
        public final float[] maoE = new float[3];
        public final float[] ombroD = new float[3];
        public final float[] ombroE = new float[3];
        /**
         * Gates both punhos and veios. When false, only the floor ring can appear.
         */
        public boolean temBracos;
        public final float[] chao = new float[3];
        /**
         * The ring draws only above 0.01, and its opacity is multiplied by min(1, chaoForca).
         */
        public float chaoForca;          // intensidade do anel no chao (0 a 1)
        /**
         * mundoX and mundoZ span the horizontal plane used for the ring and for the punhos'
         * sideways offsets. sobe carries their height.
         */
        public final float[] mundoX = {1, 0, 0};  // horizontal do "ao lado"
        public final float[] mundoZ = {0, 0, 1};  // horizontal do "a frente"
        public final float[] sobe = {0, 1, 0};    // a cabeca
        /**
         * Multiplies every radius, width, height and point size.
         */
        public float escala = 1.0f;
        /** Acompanha a transparencia do estado. */
        public float opacidade = 1.0f;
        /** Cor da brasa do personagem. */
        public final float[] cor = {1.0f, 0.62f, 0.2f};
    }

    /* ====== curvas ====== */

    public static float forca(float c) {
        // Clamps the charge to 0..1 and raises it to 0.8, which lifts low charges: 0.5 gives about
        // 0.574, and 1 stays 1.
        float x = Math.max(0, Math.min(1, c));
        return x <= 0 ? 0 : (float) Math.pow(x, 0.8);
    }

    /* ====== montagem ====== */

    /** @param tempo  relogio - tudo se move por ele
     *  @param seed   semente deterministica por personagem
     *  @return quads escritos */
    public static int montar(Def def, float echarge, double tempo, double seed,
                             Corpo corpo, boolean simples, boolean reduzido,
                             float[] vertices, int base) {
        // Returns 0 before touching the writer when nothing is on, the charge is at most 0.004, or
        // an input is null.
        if (def == null || !def.algum() || echarge <= 0.004f
                || corpo == null || vertices == null) return 0;
        // Resets the shared writer so quads start at quad index base. The return value counts only
        // this call's quads.
        Saida s = SAIDA.com(vertices, base);
        // Example: echarge 0.5 and opacidade 0.5 give about 0.574 * 0.5 = 0.287.
        float op = forca(echarge) * Math.max(0f, Math.min(1f, corpo.opacidade));
        if (op < 0.003f) return 0;
        // simples: tudo mais lento
        double vf = simples ? 0.6 : 1.0;

        // reduzido reaches punhos and base as their simples flag and halves counts there. montar's
        // own simples only slows time through vf.
        if (def.punhos.ligado && corpo.temBracos) {
            punhos(def.punhos, echarge, op, tempo, vf, seed, corpo,
                    corpo.maoD, 0, reduzido, s);
            // The seed offset makes the left hand's punhos differ from the right's. lado 1 also
            // reverses felpa rotation and shifts phases.
            punhos(def.punhos, echarge, op, tempo, vf, seed + 17.3, corpo,
                    corpo.maoE, 1, reduzido, s);
        }
        if (def.veios.ligado && corpo.temBracos) {
            veios(def.veios, echarge, op, tempo, vf, corpo,
                    corpo.maoD, corpo.ombroD, 0, s);
            veios(def.veios, echarge, op, tempo, vf, corpo,
                    corpo.maoE, corpo.ombroE, 1, s);
        }
        // The ring uses its own opacity: op scaled by how strongly the floor is present.
        if (def.base.ligado && corpo.chaoForca > 0.01f) {
            base(def.base, echarge, op * Math.min(1f, corpo.chaoForca),
                    tempo, vf, seed, corpo, reduzido, s);
        }
        // Once the array is full, quantos stops growing, so this can be fewer quads than the
        // effects asked for.
        return s.quantos;
    }

    /** Punhos de energia girando no pulso: sobem, nascem e somem. */
    private static void punhos(Punhos pu, float echarge, float op, double t,
                               double vf, double seed, Corpo c,
                               float[] pulso, int lado, boolean simples, Saida s) {
        // Halving rounds up: with reduzido, quantas 7 gives 4, and 1 stays 1.
        int n = Math.max(1, simples ? (pu.quantas + 1) / 2 : pu.quantas);
        // acesos lights punhos one by one. With n 7 and echarge 0.5 it is 3.5: punhos 0 to 2 are
        // full, punho 3 is at half, and the loop breaks at punho 4.
        double acesos = echarge * n;
        float sc = c.escala;

        // recua o punho 0,15 (em escala) da mao na direcao da origem
        float pxr = pulso[0];
        float pyr = pulso[1];
        float pzr = pulso[2];
        float instr = (float) Math.sqrt(pxr * pxr + pyr * pyr + pzr * pzr);
        // Pulls the anchor 0.15*escala toward the origin along its own direction, and a wrist at
        // the origin stays put. Example: a wrist 3 away with escala 1 gives rio 0.05 and ends up
        // 2.85 away.
        float rio = instr > 0.0001f ? 0.15f * sc / instr : 0.0f;
        float px = pulso[0] - pxr * rio;
        float py = pulso[1] - pyr * rio;
        float pz = pulso[2] - pzr * rio;

        // halo do punho: anel que respira no tempo + felpas girando
        if (pu.halo > 0) {
            // Halo radius is 0.075*escala, shrunk up to 10% as op falls.
            float hr = sc * 0.075f * (0.9f + 0.10f * op);
            // anel: desenhado em tracinhos.
            float hho = (float) (pu.halo * op
                    * (0.85 + 0.15 * Math.sin(t * 2.3 * vf
                    + lado * 1.7)));
            float ax = 0, ay = 0;
            // Eleven angles are used, and k 10 repeats k 0's angle, so the 10 dashes close the
            // ring. k 0 only seeds ax and ay. The ring lies in the drawing x-y plane at the
            // punho's depth.
            for (int k = 0; k <= 10; k++) {
                double a;
                float ux, uy;
                a = 6.283185307179586 * k / 10.0;
                ux = px + (float) Math.cos(a) * hr;
                uy = py + (float) Math.sin(a) * hr;
                if (k > 0 && hho > 0.004f) {
                    // Both ends share the breathing brightness, which swings between 0.7 and 1.0
                    // of halo times op.
                    s.fio(ax, ay, pz, ux, uy, pz,
                            0.06f * sc, c.cor, Math.min(1f, hho),
                            Math.min(1f, hho), FIO_SUAVE);
                }
                ax = ux;
                ay = uy;
            }
            // felpas: pontos girando em volta do punho, em sentidos
            // opostos em cada mao, com brilho pulsando.
            for (int f = 0; f < 5; f++) {
                // Five evenly spaced felpas rotate at 0.9*vf radians per unit of tempo. The left
                // hand turns the other way.
                double ang = 6.283185307179586 * f / 5.0
                        + t * 0.9 * vf * (lado == 0 ? 1 : -1);
                // Radius is 0.055 to 0.085 times escala, fixed per felpa and hand by the hash.
                double frai = (0.055 + 0.03 * hash(f * 3.17 + lado + seed))
                        * (double) sc;
                float fx = px + (float) (Math.cos(ang) * frai);
                float fy = py + (float) (Math.sin(ang) * frai);
                // Brightness runs from 0.35 to 1.0 of halo times op, with a sharpened squared-sine
                // pulse.
                float fh = (float) (pu.halo * op
                        * (0.35 + 0.65 * Math.pow(0.5 + 0.5
                        * Math.sin(t * 7.3 * vf + f * 2.4 + lado), 2.0)));
                if (fh > 0.004f) {
                    // ponto takes a half-size, so this square is 0.128*escala across.
                    s.ponto(fx, fy, pz, 0.016f * sc * 4.0f,
                            c.cor, Math.min(1f, fh));
                }
            }
        }

        for (int i = 0; i < n; i++) {
            double vi = Math.max(0, Math.min(1, acesos - i));
            // break is valid because vi only falls as i grows.
            if (vi <= 0.002) break;
            // k1 to k5 are per-punho constants for cycle length, phase offset, rise height, size
            // and brightness.
            double k1 = hash(i * 17.31 + seed);
            double k2 = hash(i * 7.13 + 3.1 + seed);
            double k3 = hash(i * 3.71 + 9.2 + seed);
            double k4 = hash(i * 11.9 + 1.7 + seed);
            double k5 = hash(i * 5.37 + 4.4 + seed);
            // grau counts rise cycles. Its whole part fase re-rolls angle and radius each cycle,
            // and q runs from 0 to 1 within one. Example: k1 0.5 gives a cycle of 1.1 at vf 1,
            // stretched to about 1.83 at vf 0.6.
            double grau = t / ((0.8 + 0.6 * k1) / vf) + k2;
            double fase = Math.floor(grau);
            double q = grau - fase;
            double angulo = hash(i * 13.7 + fase * 1.31 + seed) * Math.PI * 2;
            double aio = (0.03 + 0.05 * hash(i * 3.3 + fase * 7.7 + seed)) * sc;
            // Rise height is q times sobe times 0.65 to 1.35, along the Corpo's up axis.
            double sobe = q * pu.sobe * (0.65 + 0.7 * k3) * sc;
            // gira + balanca pra fora-dentro (sin lento)
            double balanco = Math.sin(t * 2.6 * vf + i * 2.1 + lado * 1.3) * 0.035 * q * sc;
            float arx = (float) (Math.cos(angulo) * aio + balanco);
            float arz = (float) (Math.sin(angulo) * aio);
            // Offsets use the Corpo's world axes, so the punhos rise along the character's up, not
            // the screen's.
            float x = px + c.mundoX[0] * arx + c.mundoZ[0] * arz + c.sobe[0] * (float) sobe;
            float y = py + c.mundoX[1] * arx + c.mundoZ[1] * arz + c.sobe[1] * (float) sobe;
            float z = pz + c.mundoX[2] * arx + c.mundoZ[2] * arz + c.sobe[2] * (float) sobe;

            // acende, queima e some no topo do sobe
            double luz = Math.sin(Math.PI * q);
            double pulsa = 1.0 + 0.18 * Math.sin(t * 6.3 * vf + i * 1.9);
            float b = (float) (Math.pow(luz, 1.25) * (0.55 + 0.45 * k5) * pulsa * vi)
                    * op * pu.brilho;
            // Uses continue, not break, because a later punho can be at a brighter point of its
            // own cycle.
            if (b < 0.004f) continue;
            float tam = (float) (pu.tamanho * (0.75 + 0.55 * k4) * (0.85 + 0.15 * op))
                    * sc * 4.0f;
            s.ponto(x, y, z, tam, c.cor, Math.min(1f, b));
        }
    }

    /** Veios de energia da mao ate o ombro: um feixe de fios
     *  ondulando ao redor do eixo do braco, com um brilho
     *  deslizando ao longo deles. */
    private static void veios(Veios ve, float echarge, float op, double t,
                              double vf, Corpo c, float[] mao, float[] ombro,
                              int lado, Saida s) {
        // eixo mao -> ombro
        float tax = ombro[0] - mao[0];
        float tay = ombro[1] - mao[1];
        float taz = ombro[2] - mao[2];
        float L = (float) Math.sqrt(tax * tax + tay * tay + taz * taz);
        // Arms shorter than 0.05 draw no veios.
        if (L < 0.05f) return;
        float ax = tax / L, ay = tay / L, az = taz / L;
        // perpendicular estavel apontando para a origem
        float cx = -(mao[0] + ombro[0]) * 0.5f;
        float cy = -(mao[1] + ombro[1]) * 0.5f;
        float cz = -(mao[2] + ombro[2]) * 0.5f;
        float dot = cx * ax + cy * ay + cz * az;
        float px0 = cx - ax * dot, py0 = cy - ay * dot, pz0 = cz - az * dot;
        float pl = (float) Math.sqrt(px0 * px0 + py0 * py0 + pz0 * pz0);
        if (pl < 1.0e-5f) return;
        px0 /= pl;
        py0 /= pl;
        pz0 /= pl;
        float bx = ay * pz0 - az * py0;
        float by = az * px0 - ax * pz0;
        float bz = ax * py0 - ay * px0;

        float fill = Math.max(0, Math.min(1, echarge));
        float raio = ve.raio * c.escala;
        float largura = ve.largura * c.escala;
        // The pulse position cycles from 0 to 1 every 1/(0.55*vf) units of tempo, about 1.82 at vf
        // 1. Below it is scaled into the lit length.
        double aceitacao = t * 0.55 * vf % 1.0;

        int fios = Math.max(1, Math.min(FIOS_MAX, ve.fios));
        float[] p0 = TMP_A;
        float[] p1 = TMP_B;
        for (int f = 0; f < fios; f++) {
            // Three fios sit at -0.8, 0 and 0.8 radians around the arm, shifted by +0.12 on the
            // right and -0.12 on the left.
            double off = (f - (fios - 1) * 0.5) * 0.8
                    + (lado == 0 ? 0.12 : -0.12);
            float prevLum = 0.0f;
            for (int i = 0; i <= SEGMENTOS_FIO; i++) {
                // u is capped at fill and the loop breaks once it reaches it, so the veios end at
                // the charge. Fill 0.5 gives points 0 to 9, which is 9 segments.
                float u = Math.min(fill, i / (float) SEGMENTOS_FIO);
                double ang = off + ve.onda * Math.sin(
                        u * 8.79645943005142 + t * 1.3 * vf + f * 2.1 + lado);
                // The radius widens from 0.92 to 1.0 of raio toward the shoulder.
                float rr = raio * (0.92f + 0.08f * u);
                float ox = (float) Math.cos(ang) * rr;
                float oy = (float) Math.sin(ang) * rr;
                float along = u * L;
                // The first point fills p0. Later points go to p1 and are copied into p0 after
                // each segment.
                float[] dst = (i == 0) ? p0 : p1;
                dst[0] = mao[0] + ax * along + px0 * ox + bx * oy;
                dst[1] = mao[1] + ay * along + py0 * ox + by * oy;
                dst[2] = mao[2] + az * along + pz0 * ox + bz * oy;
                // pulso de brilho correndo ao longo do fio
                double dx = (u - aceitacao * Math.max(fill, 0.001)) / 0.09;
                // Fades in over the first 0.05 of the arm and out over the last 0.16 before the
                // tip at fill. The gaussian adds up to 0.55 around the moving pulse, which is
                // about 0.09 wide in u.
                float smooth = smooth(0.0f, 0.05f, u)
                        * (1.0f - smooth(fill - 0.16f, fill, u));
                float lum = (float) (smooth * (0.62 + 0.55 * Math.exp(-dx * dx)))
                        * op * ve.brilho;
                if (i > 0) {
                    // Segments dark at both ends are skipped, but p0 still advances so the next
                    // segment starts in place.
                    if (prevLum > 0.003f || lum > 0.003f) {
                        // Draws the wide soft glow first, then the narrow core over it. Both fade
                        // from prevLum to lum along the segment.
                        s.fio(p0[0], p0[1], p0[2], p1[0], p1[1], p1[2],
                                largura * BRILHO_LARGO, c.cor,
                                Math.min(1f, prevLum), Math.min(1f, lum), FIO_SUAVE);
                        s.fio(p0[0], p0[1], p0[2], p1[0], p1[1], p1[2],
                                largura, c.cor,
                                Math.min(1f, prevLum), Math.min(1f, lum), FIO_V);
                    }
                    p0[0] = p1[0];
                    p0[1] = p1[1];
                    p0[2] = p1[2];
                }
                prevLum = lum;
                if (u >= fill) break;
            }
        }
    }

    /** Anel pulsando ao redor dos pes + motas correndo nele. */
    private static void base(Base ba, float echarge, float op, double t,
                             double vf, double seed, Corpo c,
                             boolean simples, Saida s) {
        // The ring radius grows from 0.92 to 1.0 of raio as the charge goes from 0 to 1.
        float raio = ba.raio * c.escala * (0.92f + 0.08f * Math.max(0, Math.min(1, echarge)));
        float largura = ba.largura * c.escala;
        float[] p0 = TMP_A;
        float[] p1 = TMP_B;

        // anel ondulando
        float prevLum = 0.0f;
        for (int i = 0; i <= SEGMENTOS_ANEL; i++) {
            // The ring lies in the plane of mundoX and mundoZ around chao, and i 48 returns to i
            // 0's angle.
            double ang = 6.283185307179586 * i / SEGMENTOS_ANEL;
            float cxp = (float) Math.cos(ang) * raio;
            float czp = (float) Math.sin(ang) * raio;
            float[] dst = (i == 0) ? p0 : p1;
            dst[0] = c.chao[0] + c.mundoX[0] * cxp + c.mundoZ[0] * czp;
            dst[1] = c.chao[1] + c.mundoX[1] * cxp + c.mundoZ[1] * czp;
            dst[2] = c.chao[2] + c.mundoX[2] * cxp + c.mundoZ[2] * czp;
            // pulso runs from 0 to 1 with three bright lobes, warped by a five-lobe term that seed
            // shifts per character. lum therefore stays between 0.55 and 1.0 of op times brilho.
            double pulso = 0.5 + 0.5 * Math.sin(3 * ang + t * 0.85 * vf
                    + 1.3 * Math.sin(5 * ang - t * 1.2 * vf + seed));
            float lum = (float) (0.55 + 0.45 * pulso) * op * ba.brilho;
            if (i > 0) {
                // Unlike veios, every ring segment is drawn, with no brightness cut-off.
                s.fio(p0[0], p0[1], p0[2], p1[0], p1[1], p1[2],
                        largura * BRILHO_LARGO, c.cor,
                        Math.min(1f, prevLum), Math.min(1f, lum), FIO_SUAVE);
                s.fio(p0[0], p0[1], p0[2], p1[0], p1[1], p1[2],
                        largura, c.cor, Math.min(1f, prevLum), Math.min(1f, lum), FIO_V);
                // reaproveitar p1 como p0 sem alocar nada
                p0[0] = p1[0];
                p0[1] = p1[1];
                p0[2] = p1[2];
            }
            prevLum = lum;
        }

        // motas correndo na borda do anel
        int racas = simples ? (ba.motas + 1) / 2 : ba.motas;
        // With reduzido, 8 motas become 4, 1 stays 1, and 0 draws none. acesos lights them one by
        // one, like the punhos.
        double acesos = echarge * racas;
        for (int i = 0; i < racas; i++) {
            double vi = Math.max(0, Math.min(1, acesos - i));
            if (vi <= 0.002) break;
            double jit = hash(i * 9.17 + seed + 3.3);
            double raio2 = hash(i * 4.41 + seed + 7.9);
            // Motas are evenly spaced plus up to 0.15 of a turn of jitter. They orbit at 0.3 to
            // 0.42 radians per unit of tempo, times vf.
            double ang = 6.283185307179586 * (i / (double) Math.max(1, racas) + jit * 0.15)
                    + t * (0.3 + 0.12 * raio2) * vf;
            // The orbit radius wobbles by ±4% around the ring.
            float gr = raio * (1.0f + 0.04f * (float) Math.sin(t * 1.7 * vf + i));
            float mx = (float) Math.cos(ang) * gr;
            float mz = (float) Math.sin(ang) * gr;
            // Height above chao runs from 0.04 to 0.09 times escala, along sobe.
            float my = (float) (0.04 + 0.05 * (0.5 + 0.5 * Math.sin(t * 2.1 * vf + i * 2.3)))
                    * c.escala;
            float x = c.chao[0] + c.mundoX[0] * mx + c.mundoZ[0] * mz + c.sobe[0] * my;
            float y = c.chao[1] + c.mundoX[1] * mx + c.mundoZ[1] * mz + c.sobe[1] * my;
            float z = c.chao[2] + c.mundoX[2] * mx + c.mundoZ[2] * mz + c.sobe[2] * my;
            // Brightness runs from 0.5 to 1.0 of op times brilho, scaled by how far this mota is
            // lit.
            float b = (float) (0.75 + 0.25 * Math.sin(t * 5.3 * vf + i * 1.7))
                    * op * ba.brilho * (float) vi;
            float d = 0.022f * c.escala * 4.0f;
            s.ponto(x, y, z, d, c.cor, Math.min(1f, b));
        }
    }

    /* ---- escritor ---- */

    private static final float[] TMP_A = new float[3];
    /**
     * Scratch points shared by veios and base, each of which fills and uses them within one loop.
     */
    private static final float[] TMP_B = new float[3];

    /**
     * One writer is reused by every montar call, and com resets it.
     */
    private static final Saida SAIDA = new Saida();

    private static final class Saida {
        float[] vertices;
        /**
         * base and quantos count quads, not floats. The float offset is their sum times POR_QUAD.
         */
        int base;
        int quantos;

        Saida com(float[] vertices, int base) {
            this.vertices = vertices;
            this.base = base;
            this.quantos = 0;
            return this;
        }

        boolean cabe() {
            // With base 0 and a 72-float array, two quads fit and the third fails. When false,
            // ponto and fio drop the quad without counting it.
            return (base + quantos + 1) * POR_QUAD <= vertices.length;
        }

        /**
         * Draws a square of half-size s in the drawing x-y plane at depth z, with corners tagged
         * -1 or 1 in both trailing attributes.
         */
        void ponto(float x, float y, float z, float s, float[] cor, float b) {
            if (!cabe()) return;
            int o = (base + quantos) * POR_QUAD;
            o = escreverVertice(o, x - s, y - s, z, cor, b, -1, -1);
            o = escreverVertice(o, x + s, y - s, z, cor, b, 1, -1);
            o = escreverVertice(o, x + s, y + s, z, cor, b, 1, 1);
            o = escreverVertice(o, x - s, y + s, z, cor, b, -1, 1);
            quantos++;
        }

        /** Segmento desenhado como quad voltado para a camera; o
         *  ultimo atributo de cada vertice leva a suavidade da borda. */
        void fio(float ax, float ay, float az, float bx, float by, float bz,
                 float grossura, float[] cor, float ba, float bb, float moleza) {
            if (!cabe()) return;
            float dx = bx - ax, dy = by - ay, dz = bz - az;
            // perpendicular a direcao e a linha de visao (camera na origem)
            float cxm = (ax + bx) * 0.5f, cym = (ay + by) * 0.5f, czm = (az + bz) * 0.5f;
            // v is the unit view direction from the origin to the segment's middle, or (0,0,-1)
            // when the middle is at the origin. The width direction is the segment crossed with v.
            float cl = (float) Math.sqrt(cxm * cxm + cym * cym + czm * czm);
            float vx, vy, vz;
            if (cl < 1.0e-4f) {
                vx = 0;
                vy = 0;
                vz = -1;
            } else {
                vx = cxm / cl;
                vy = cym / cl;
                vz = czm / cl;
            }
            float hx = dy * vz - dz * vy, hy = dz * vx - dx * vz, hz = dx * vy - dy * vx;
            float hl = (float) Math.sqrt(hx * hx + hy * hy + hz * hz);
            // A zero-length segment, or one pointing straight along v, has no width direction and
            // is dropped without counting.
            if (hl < 1.0e-6f) return;
            hx = hx / hl * grossura;
            hy = hy / hl * grossura;
            hz = hz / hl * grossura;
            int o = (base + quantos) * POR_QUAD;
            // grossura is the offset to each side, so the quad is twice as wide. The a end gets
            // brightness ba and the b end gets bb.
            o = escreverVertice(o, ax - hx, ay - hy, az - hz, cor, ba, -1, moleza);
            o = escreverVertice(o, ax + hx, ay + hy, az + hz, cor, ba, 1, moleza);
            o = escreverVertice(o, bx + hx, by + hy, bz + hz, cor, bb, 1, moleza);
            o = escreverVertice(o, bx - hx, by - hy, bz - hz, cor, bb, -1, moleza);
            quantos++;
        }

        /**
         * Writes one vertex in the POR_VERTICE layout and returns the offset of the next.
         */
        int escreverVertice(int o, float x, float y, float z, float[] cor,
                            float brilho, float mx, float my) {
            float[] v = vertices;
            v[o] = x;
            v[o + 1] = y;
            v[o + 2] = z;
            v[o + 3] = cor[0];
            v[o + 4] = cor[1];
            v[o + 5] = cor[2];
            v[o + 6] = brilho;
            v[o + 7] = mx;
            v[o + 8] = my;
            return o + POR_VERTICE;
        }
    }

    private static float smooth(float a, float b, float x) {
        // Smoothstep: a degenerate range becomes a hard step at b. Example: smooth(0, 0.05, 0.025)
        // gives t 0.5 and returns 0.5.
        if (b <= a) return x >= b ? 1f : 0f;
        float t = Math.max(0f, Math.min(1f, (x - a) / (b - a)));
        return t * t * (3f - 2f * t);
    }

    static double hash(double n) {
        // Takes the fractional part of a scaled sine. This gives a value in [0,1) that depends
        // only on n, so seeds and indices pick repeatable values.
        double s = Math.sin(n * 12.9898 + 78.233) * 43758.5453;
        return s - Math.floor(s);
    }
}
