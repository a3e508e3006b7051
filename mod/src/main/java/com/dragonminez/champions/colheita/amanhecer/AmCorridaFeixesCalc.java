/*
 * Pure math for drawing beam effects, with no game types: easing, sRGB-to-linear color conversion,
 * integer hashing, Bezier control points and sampling, per-u width, alpha and color profiles,
 * simulated player state, light tuples, and arc and particle positions. Callers build control
 * points with caminhoFora or caminhoDentro into a flat array, then sample it with bezier3, bezier2
 * or helice at u in 0..1 and pass the same u to the width, alpha and color functions. Randomness
 * comes from hash and freshly seeded Mulberry generators keyed by indices and time buckets, so
 * equal inputs give equal geometry on every frame. The only per-call shared mutable state is a
 * per-thread scratch array used by helice; other methods write into caller-supplied out arrays or
 * return arrays, some of them shared constants.
 */
package com.dragonminez.champions.colheita.amanhecer;

/** Cálculos puros dos feixes. Sem Minecraft. */
public final class AmCorridaFeixesCalc {

        public static final int VERSAO = 1;

        /**
         * Private so the class, which holds only static members, cannot be instantiated.
         */
        private AmCorridaFeixesCalc() {
        }

        public static final double P = 0.42857142857142855;
        public static final double C = 1.7142857142857142;

        // Paleta (RGB linear).
        public static final double[] OURO = {2.3, 1.3, 0.42};
        public static final double[] OUROC = {3.0, 2.0, 0.8};
        public static final double[] VIOLETA = {0.62, 0.22, 1.25};

        // Cores de aura dos 8 estilos (hex convertido a linear).
        public static final double[][] AURAS = {
                        lin(0xFFD24A), lin(0x5FC8FF),
                        lin(0xB45CFF), lin(0xFF5A4A),
                        lin(0x7DFF8A), lin(0xFFFFFF),
                        lin(0xFF9A3A), lin(0xFF6AD0),
        };

        // === Segmentos por feixe e limites de instâncias ===
        public static final int SEGS_FIO = 22;
        public static final int SEGS_GRANDE = 26;
        public static final int SEGS_ESCURA = 12;
        public static final int SEGS_RAIO = 16;
        public static final int MAX_FIOS = 102;
        public static final int MAX_GRANDES = 32;
        public static final int MAX_ESCURAS = 4;
        public static final int MAX_RAIOS = 24;

        // === Matemática base ===
        public static double clamp(double v, double a, double b) {
                // If v is NaN both comparisons fail and NaN is returned unchanged.
                return v < a ? a : v > b ? b : v;
        }

        public static double ss(double u) {
                // Clamped smoothstep: u=0.25 gives 0.0625*2.5=0.15625, u=0.5 gives 0.5, and inputs
                // outside 0..1 flatten to 0 or 1.
                u = clamp(u, 0, 1);
                return u * u * (3 - 2 * u);
        }

        /**
         * Ease-out cubic, fast at the start: u=0.5 gives 1-0.125=0.875.
         */
        public static double eout(double u) {
                u = clamp(u, 0, 1);
                return 1 - (1 - u) * (1 - u) * (1 - u);
        }

        public static double lerp(double a, double b, double k) {
                return a + (b - a) * k;
        }

        /**
         * Per-channel lerp into a new array; k is not clamped, so values outside 0..1 extrapolate
         * past a or b.
         */
        public static double[] mix3(double[] a, double[] b, double k) {
                return new double[] { a[0] + (b[0] - a[0]) * k, a[1] + (b[1] - a[1]) * k, a[2] + (b[2] - a[2]) * k };
        }

        public static double lin1(double c) {
                // Standard sRGB decoding: below the threshold it divides by 12.92, otherwise it
                // applies ((c+0.055)/1.055)^2.4, so c=1 maps to 1 and c=0.5 to about 0.214.
                return c < 0.04045 ? c * 0.0773993808 : Math.pow(c * 0.9478672986 + 0.0521327014, 2.4);
        }

        public static double[] lin(int rgb) {
                // Unpacks 0xRRGGBB into three 0..1 channels before linearizing; any bits above the
                // low 24 are masked away.
                return new double[] { lin1(((rgb >> 16) & 255) / 255.0), lin1(((rgb >> 8) & 255) / 255.0),
                                lin1((rgb & 255) / 255.0) };
        }

        /** Hash uniforme 0..1 por 3 inteiros. */
        public static double hash(int a, int b, int c) {
                // Int products wrap on overflow and are XORed together, since * binds tighter than
                // ^.
                int h = a * 374761393 ^ b * 668265263 ^ c * 1274126177;
                h = (h ^ (h >>> 13)) * 1274126177;
                // Masking with a long turns the int into its unsigned 32-bit value, so dividing by
                // 2^32 gives a result in [0, 1).
                return ((h ^ (h >>> 16)) & 0xFFFFFFFFL) / 4294967296.0;
        }

        /** Semente determinística. */
        public static AmMotor.Mulberry semente(long s) {
                // Returns a new generator on each call, so methods such as arco restart from the
                // seed every time instead of continuing one shared sequence.
                return new AmMotor.Mulberry(s);
        }

        // === Vetores mínimos ===
        static double len(double x, double y, double z) {
                return Math.sqrt(x * x + y * y + z * z);
        }

        static void norm(double[] v) {
                double l = len(v[0], v[1], v[2]);
                // A zero-length vector is left as is, which avoids dividing by zero and leaves it
                // zero.
                if (l > 0) {
                        v[0] /= l;
                        v[1] /= l;
                        v[2] /= l;
                }
        }
        static void cruz(double[] a, double[] b, double[] o) {
                // Computes into locals first so that o may be the same array as a or b.
                double x = a[1] * b[2] - a[2] * b[1], y = a[2] * b[0] - a[0] * b[2], z = a[0] * b[1] - a[1] * b[0];
                o[0] = x;
                o[1] = y;
                o[2] = z;
        }
        static final double[] X1 = { 1, 0, 0 }; // eixo X auxiliar para produtos vetoriais

        // ============================================================
        // PULSOS
        // ============================================================

        /** pulsoComp: pulso ao longo do feixe (período = C). */
        public static double pulsoComp(double t) {
                // Java % keeps the sign of the dividend, so adding C and taking % again keeps x in
                // [0, C) for negative t: t=-0.5 gives x≈1.214.
                double x = ((t % C) + C) % C;
                // Decays from 1 at the start of each period to exp(-4.2*C) just before it
                // restarts.
                return Math.exp(-x * 4.2);
        }

        /** pulsoDentro: pulso do coração (período = 2P). */
        public static double pulsoDentro(double t) {
                // Here b is the fraction of the period in [0, 1), so the decay runs per period and
                // not per unit of t as in pulsoComp.
                double b = ((t / 0.8571428571428571 % 1) + 1) % 1;
                return Math.exp(-b * 4.2);
        }

        /** k da transição suave para o portal; 0 fora do Am. */
        public static double paraPortal(double t, boolean noAm) {
                // Stays 0 until t reaches 3.7714, then eases to 1 over the next 3.0857 of t.
                return noAm ? ss((t - 3.7714285714285714) / 3.0857142857142854) : 0;
        }

        // ============================================================
        // GEOMETRIA
        // ============================================================
        /** Raio da esfera do sol. */
        public static double raioSol(double solK, double pulso, double forca) {
                // solK, pulso and forca all at 0 give 1.3, and all at 1 give 4.9*1.24≈6.08.
                return (1.3 + solK * 3.6) * (1 + 0.1 * pulso + 0.14 * forca);
        }

        /** Raio da esfera do choque. */
        public static double raioChoque(double tam, double choqueK, double pulso, double t) {
                // tam is raised to at least 0.5, and the sin(t*37) term adds a fast ±3% flicker;
                // choqueK=0 collapses the radius to 0.
                return Math.max(0.5, tam) * 0.5 * choqueK * (1 + 0.05 * pulso + 0.03 * Math.sin(t * 37));
        }

        /** Largura do tronco. */
        public static double larguraTronco(double tronco, double forca, double choqueK, double pulso) {
                // The choqueK factor makes the trunk vanish along with the clash.
                return (1.5 + tronco * 3.4 + forca * 1.2) * choqueK * (1 + 0.14 * pulso);
        }

        /** Largura do feixe noturno. */
        public static double larguraNoite(double noite, double choqueK, double t) {
                // Width flickers ±10% through sin(t*19) and scales to 0 with choqueK.
                return (1.6 + noite * 3.6) * choqueK * (1 + 0.1 * Math.sin(t * 19));
        }

        /** Largura do tronco do farol. */
        public static double larguraTroncoFarol(double solK, double forca) {
                // Pulse has no effect here; with forca=0 the solK term is halved.
                return 0.55 + 1.2 * solK * (0.5 + 0.5 * forca);
        }

        /**
         * Posição da frente na curva, deslocada pela força, com um avanço leve logo
         * após o início.
         */
        public static double frente(double fCurva, double forca, double meuDesde) {
                // A NaN force counts as the neutral 0.5, so the offset is 0.1*(fb-0.5)*2, which
                // spans -0.1 at forca 0 to +0.1 at forca 1.
                double fb = Double.isNaN(forca) ? 0.5 : forca;
                // Extra advance of 0.004 at meuDesde 0, fading to 0 at 0.25: fCurva 0.5, forca
                // 0.75 and meuDesde 0.1 give 0.5+0.05+0.0024=0.5524 before the clamp.
                return clamp(fCurva + 0.1 * (fb - 0.5) * 2
                                + (meuDesde < 0.25 ? 0.004 * (1 - meuDesde / 0.25) : 0), 0, 1);
        }

        /** Posição da frente do lado de fora a partir da posição do choque. */
        public static double frenteFora(double clashPos, double forca, double meuDesde) {
                // clashPos is clamped before the offset, and the result is floored at 0.02 so the
                // front never reaches the start of the curve.
                return clamp(frente(clamp(clashPos, 0, 1), forca, meuDesde), 0.02, 1);
        }

        /** Frente (lado de dentro) em função do coração. */
        public static void frenteDentro(double[] frente0, double[] coracao, double f, double[] o) {
                // With f=1 the front moves 92% of the way to coracao and never all the way; f is
                // not clamped. Each component reads only index i, so o may alias frente0.
                double k = f * 0.92;
                for (int i = 0; i < 3; i++)
                        o[i] = frente0[i] + (coracao[i] - frente0[i]) * k;
        }

        /** Curvatura em função da fase. */
        public static double curl(double fase) {
                // Adds an angle of 0.36..0.48 radians to ang, swaying with the phase.
                return 0.42 + 0.06 * Math.sin(fase);
        }

        /**
         * Os pontos de controle do caminho (lado de fora).
         * out = [p0x,y,z, p1, p2, p3]. O tronco puxa P1 e P2 em direção à arena.
         */
        public static void caminhoFora(double[] mao, double ang, double dc, double rb, double fase, double[] alvo,
                        double solK, double paraPortal, double tronco, double[] arena, double[] out) {
                // (rx, rz) is the horizontal direction ang+curl, with z negated, and it is used to
                // bend the curve sideways.
                double a = ang + curl(fase), rx = Math.cos(a), rz = -Math.sin(a);
                // p1 levantado acima da mão.
                double p1x = mao[0] - rx * dc * 0.12, p1y = mao[1] + 8 + rb * 7, p1z = mao[2] - rz * dc * 0.12;
                // The sideways shift of the end point shrinks to 0 as paraPortal reaches 1, so at
                // that point the beam ends exactly on alvo.
                double sp = solK * 1.8 * (1 - paraPortal);
                double p3x = alvo[0] + Math.cos(ang) * sp, p3y = alvo[1], p3z = alvo[2] - Math.sin(ang) * sp;
                // p2 deslocado para o lado da curva, abaixo do alvo.
                double p2x = alvo[0] + rx * dc * 0.28 * (1 - tronco), p2y = alvo[1] - 8 * (1 - paraPortal),
                                p2z = alvo[2] + rz * dc * 0.28 * (1 - tronco);
                // Blending toward the arena is skipped when tronco is negligible.
                if (tronco > 0.01) {
                        // s0 is the point 42% of the way from arena to alvo, with its height
                        // floored at 18.
                        double s0x = arena[0] + (alvo[0] - arena[0]) * 0.42,
                                        s0y = Math.max(arena[1] + (alvo[1] - arena[1]) * 0.42, 18),
                                        s0z = arena[2] + (alvo[2] - arena[2]) * 0.42;
                        // tronco 1 moves p2 75% toward s0 and p1 55% toward the midpoint of s0 and
                        // the hand; tronco 0.4 gives k2=0.3 and k1=0.22.
                        double k2 = tronco * 0.75;
                        p2x += (s0x - p2x) * k2;
                        p2y += (s0y - p2y) * k2;
                        p2z += (s0z - p2z) * k2;
                        double mx = (s0x + mao[0]) * 0.5, my = (s0y + mao[1]) * 0.5, mz = (s0z + mao[2]) * 0.5,
                                        k1 = tronco * 0.55;
                        p1x += (mx - p1x) * k1;
                        p1y += (my - p1y) * k1;
                        p1z += (mz - p1z) * k1;
                }
                // p0 is the hand itself, so every curve starts at the hand; out needs at least 12
                // entries.
                out[0] = mao[0];
                out[1] = mao[1];
                out[2] = mao[2];
                out[3] = p1x;
                out[4] = p1y;
                out[5] = p1z;
                out[6] = p2x;
                out[7] = p2y;
                out[8] = p2z;
                out[9] = p3x;
                out[10] = p3y;
                out[11] = p3z;
        }

        /** Bezier cúbica posicional — pt(c, u, out[3]). */
        public static void bezier3(double[] c, double u, double[] o) {
                // Bernstein weights that sum to 1: u=0.5 gives 0.125, 0.375, 0.375 and 0.125. u is
                // not clamped.
                double a = 1 - u, b0 = a * a * a, b1 = 3 * a * a * u, b2 = 3 * a * u * u, b3 = u * u * u;
                for (int i = 0; i < 3; i++)
                        o[i] = b0 * c[i] + b1 * c[3 + i] + b2 * c[6 + i] + b3 * c[9 + i];
        }

        /**
         * Same quadratic as the packed-array overload below, with the three control points passed
         * as separate arrays.
         */
        public static void bezier2(double[] a, double[] b, double[] c, double u, double[] o) {
                double q = 1 - u;
                for (int i = 0; i < 3; i++)
                        o[i] = q * q * a[i] + 2 * q * u * b[i] + u * u * c[i];
        }

        // ============================================================
        // CORPO DO FIO (lado de fora) — largura/alfa/cor por u
        // ============================================================
        /** Largura na âncora. */
        public static double largura0(double carga, boolean voce, boolean reduzido) {
                // The local player gets 1.1 times the base width and others get 0.8 when reduzido
                // is set, else 0.5.
                double l = AmCorridaCalc.larguraDe(carga);
                return voce ? l * 1.1 : l * (reduzido ? 0.8 : 0.5);
        }

        /** Inchaço da abertura (desde < 0.38). */
        public static double inchado(double desde) {
                // Extra width that fades linearly: desde 0.19 gives 0.175, and desde ≥ 0.38 gives
                // 0.
                return desde < 0.38 ? (1 - desde / 0.38) * 0.35 : 0;
        }

        /** Progresso do nó nos primeiros 0.38; -1 depois. */
        public static double no(double desde) {
                // Returns a fraction in [0, 1) during the opening and -1 as a sentinel afterward.
                return desde < 0.38 ? desde / 0.38 : -1;
        }

        public static double nucleo(int nivel, boolean voce) {
                // The level is clamped to 0..4 before indexing; the local player is scaled by 1.15
                // and others by 0.9.
                return AmCorridaCalc.NIVEL_NUCLEO[Math.max(0, Math.min(4, nivel))] * (voce ? 1.15 : 0.9);
        }

        /** Alfa de base do corpo (fio). */
        public static double alfaBase(double ativa, double desde, boolean voce, double carga) {
                // After desde reaches 3 the activity factor drops from 1 to 0.48, and carga
                // saturates at 12: ativa 1, desde 5, another player and carga 6 give
                // 0.48*0.46*0.775≈0.171.
                double ativoK = desde < 3 ? 1 : 0.35;
                return ativa * (0.2 + 0.8 * ativoK) * (voce ? 1.0 : 0.46) * (0.55 + 0.45 * clamp(carga / 12, 0, 1));
        }

        /** Largura ao longo do fio, com corte na ponta e atenuação por dC. */
        public static double larguraFora(double u, double w0, double inchado, double dC, boolean voce) {
                // A sine hump over a 0.42 base that tapers by (1-0.35u), and over the last 3% the
                // width ramps linearly to 0 at u=1. w0=1 and u=0.5 give about 1.162 before the
                // distance factor.
                double w = (w0 * (0.42 + 0.9 * Math.sin(Math.PI * Math.min(1, u * 1.02)) * (1 - 0.35 * u)) + inchado)
                                * (u > 0.97 ? (1 - u) / 0.03 : 1);
                // Shrinks close to the camera: the local player reaches full width at dC 12 with a
                // floor of 0.45, and others at dC 26 with a floor of 0.35, so dC=13 gives 0.5 for
                // them.
                return w * (voce ? clamp(dC / 12, 0.45, 1) : clamp(dC / 26, 0.35, 1));
        }

        /** Alfa ao longo do fio. */
        public static double alfaFora(double u, double aF, boolean voce, boolean noAm, double dC) {
                double kVoce = voce ? 1.2 : 1.0, kCh = voce ? 1.0 : (noAm ? 0.55 : 1.0);
                // u*30 fades the beam in over the first 1/30 of its length, and other players fade
                // by distance, with 0 up to dC 9 and full at dC 29, or at dC 39 when noAm is set.
                return aF * kVoce * kCh * Math.min(1, u * 30) * (voce ? 1.0 : ss((dC - 9) / (noAm ? 30 : 20)));
        }

        /** Cor do trecho (mistura da aura com OURO). */
        public static double[] corFora(boolean voce, double[] aura, int nivel, double tronco, double ouro) {
                if (voce) {
                        // The gold blend takes the larger of 28% scaled by level and half of
                        // tronco.
                        double env = Math.max(clamp(nivel / 4.0, 0, 1) * 0.28, tronco * 0.5);
                        return mix3(new double[] { 0.14 + aura[0] * 1.2, 0.14 + aura[1] * 1.2, 0.14 + aura[2] * 1.2
                        }, OURO, env);
                }
                // Other players are always at least 72% gold.
                return mix3(new double[] { 0.55 + aura[0] * 0.9, 0.55 + aura[1] * 0.9, 0.55 + aura[2] * 0.9 }, OURO,
                                Math.max(0.72, Math.max(ouro * 0.9, tronco)));
        }

        /**
         * Per-thread 4x3 scratch array; each helice call overwrites it, so no caller may keep
         * references to its rows.
         */
        private static final ThreadLocal<double[][]> RASC = ThreadLocal.withInitial(() -> new double[4][3]);

        /** Ponto da hélice em volta da curva c, em u. Escreve o ponto em o. */
        public static void helice(double[] c, double u, double w0, double fase0, double[] o) {
                double[][] r = RASC.get(); // rascunho por thread, sem alocação
                double[] bz = r[0], ta = r[1], ax = r[2], bx = r[3];
                bezier3(c, u, bz);
                // The tangent is a forward difference, with u+0.02 capped at 1; at u=1 it is zero,
                // but the radius there is also near zero, so the point stays on the curve.
                bezier3(c, Math.min(1, u + 0.02), ta);
                ta[0] -= bz[0];
                ta[1] -= bz[1];
                ta[2] -= bz[2];
                norm(ta);
                // Crossing with the X axis gives a vector perpendicular to the tangent.
                cruz(ta, X1, ax);
                // When the tangent is parallel to X the cross product is near zero, so the Z axis
                // is used in its place.
                if (ax[0] * ax[0] + ax[1] * ax[1] + ax[2] * ax[2] < 1e-4) {
                        ax[0] = 0;
                        ax[1] = 0;
                        ax[2] = 1;
                }
                norm(ax);
                // With ax, bx completes a frame around the tangent for the circular offset.
                cruz(ta, ax, bx);
                // Five turns over the full curve, started at fase0.
                double a = u * 5 * 6.283 + fase0;
                // The radius is 0 at both ends and peaks at w0*1.5+0.18 at u=0.5.
                double raio = (w0 * 1.5 + 0.18) * Math.sin(Math.PI * u);
                for (int i = 0; i < 3; i++)
                        o[i] = bz[i] + ax[i] * Math.cos(a) * raio + bx[i] * Math.sin(a) * raio;
        }

        // ============================================================
        // CORAÇÃO (lado de dentro)
        // ============================================================
        /** Os pontos de controle da curva quadrática (lado de dentro). */
        public static void caminhoDentro(double[] mao, double[] foco, double[] out) {
                out[0] = mao[0];
                out[1] = mao[1];
                out[2] = mao[2];
                // The middle control point is 40% of the way from hand to focus and lifted 6, so
                // the bridge arches upward.
                out[3] = mao[0] + (foco[0] - mao[0]) * 0.4;
                out[4] = mao[1] + (foco[1] - mao[1]) * 0.4 + 6;
                out[5] = mao[2] + (foco[2] - mao[2]) * 0.4;
                out[6] = foco[0];
                out[7] = foco[1];
                out[8] = foco[2];
        }

        /** Bezier QUADRÁTICA da ponte do coração (p=0-1). */
        public static void bezier2(double[] c, double u, double[] o) {
                // Reads the 9-entry packed layout written by caminhoDentro.
                double q = 1 - u;
                for (int i = 0; i < 3; i++)
                        o[i] = q * q * c[i] + 2 * q * u * c[3 + i] + u * u * c[6 + i];
        }

        /** Largura do lado de dentro. */
        public static double larguraDentro(double u, double carga, boolean voce, double dC) {
                // Narrows to half at the focus end, with the same distance floor as other players'
                // outer beams.
                return AmCorridaCalc.larguraDe(carga) * (voce ? 1.1 : 0.55) * (1 - 0.5 * u)
                                * (voce ? 1.0 : clamp(dC / 26, 0.35, 1));
        }

        public static double alfaDentro(double u, double k, boolean voce, double dC) {
                // Same fade-in and distance fade as alfaFora outside the Am, with other players at
                // half strength.
                return k * (voce ? 1.0 : 0.5) * Math.min(1, u * 30) * (voce ? 1.0 : ss((dC - 9) / 20));
        }

        public static double[] corDentro(double[] aura, int nivel) {
                // nivel/3 makes levels 3 and 4 fully gold.
                return mix3(new double[] { 0.5 + aura[0] * 1.1, 0.5 + aura[1] * 1.1, 0.5 + aura[2] * 1.1 }, OURO,
                                clamp(nivel / 3.0, 0, 1));
        }

        public static double raioFrenteDentro(double forca, double pul) {
                return 2.2 + 2.6 * forca + 1.2 * pul;
        }

        public static double larguraTroncoDentro(double forca, double pul) {
                return (1.4 + 1.8 * forca) * (1 + 0.14 * pul);
        }

        public static double larguraNoiteDentro(double f) {
                // Narrows as f grows: f=0 gives 3.0 and f=1 gives 1.2.
                return 1.2 + 1.8 * (1 - f);
        }

        // ============================================================
        // ESTADO SIMULADO
        // ============================================================
        /** Carga por nível. */
        public static final double[] CARGA_NIVEL = { 2, 8, 20, 42, 70 };

        /** Sorteia o nível pela chave e pelo histograma h; -1 se h está vazio. */
        public static int nivelPorChave(int[] h, double chave) {
                // Only the first five buckets count, and negative counts are treated as 0.
                long tot = 0;
                if (h != null)
                        for (int i = 0; i < 5 && i < h.length; i++)
                                tot += Math.max(0, h[i]);
                // A null or all-zero histogram exits here before h is indexed.
                if (tot <= 0)
                        return -1;
                double acc = 0;
                // Adds probability from the highest level down and returns the first level whose
                // running sum exceeds chave: h={0,0,1,1,2} with chave 0.6 passes level 4 at 0.5
                // and returns 3 at 0.75.
                for (int n = 4; n >= 0; n--) {
                        if (n < h.length)
                                acc += (double) Math.max(0, h[n]) / tot;
                        if (chave < acc)
                                return n;
                }
                // Reached only when chave is at least the final sum, for example through rounding
                // with chave near 1.
                return 0;
        }

        public static double cargaSimulada(double chave, int notasPassadas) {
                // Capped at 96: chave 0.5 with 40 notes gives 40*0.62*1.5=37.2.
                return Math.min(96, Math.max(0, notasPassadas) * (0.32 + 0.6 * chave) * 1.5);
        }

        public static double chanceDeAcerto(double chave, double forca) {
                // The 0.97 cap keeps a hit from ever being certain: chave 0.5 with forca 0.62
                // gives 0.62.
                return clamp((0.32 + chave * 0.6) * clamp(forca / 0.62, 0.3, 1.4), 0, 0.97);
        }

        /** Tempo desde a última nota simulada acertada; 1e9 se nenhuma. */
        public static double desdeSimulado(double[] notas, double laco, double t, int sem, double p) {
                if (notas == null || notas.length == 0 || p <= 0)
                        return 1e9;
                // tt is the time within the current loop and volta counts completed loops; laco ≤
                // 0 disables looping.
                double tt = laco > 0 ? ((t % laco) + laco) % laco : t;
                int volta = laco > 0 ? (int) Math.floor(t / laco) : 0;
                // Binary search for the last note at or before tt; notas must be ascending, and m
                // stays -1 when none qualifies.
                int a = 0, b = notas.length - 1, m = -1;
                while (a <= b) {
                        int i = (a + b) >>> 1;
                        if (notas[i] <= tt) {
                                m = i;
                                a = i + 1;
                        } else
                                b = i - 1;
                }
                // Checks at most the four most recent notes and returns the first one the hash
                // marks as a hit.
                for (int j = 0; j < 4; j++) {
                        int i = m - j, v = volta;
                        double off = 0;
                        // An index before the start wraps to the previous loop, with that loop's
                        // count and its times shifted back by laco.
                        if (i < 0) {
                                if (laco <= 0)
                                        return 1e9;
                                i += notas.length;
                                v -= 1;
                                off = -laco;
                                // Still negative only when the array holds fewer notes than the
                                // lookback needs.
                                if (i < 0)
                                        return 1e9;
                        }
                        // Mixing in the loop count lets the same note hit in one loop and miss in
                        // another.
                        int k = i + v * 977;
                        if (hash(sem, k, 5) < p) {
                                // Jitters the note time by up to ±0.045; a jittered time past tt
                                // is skipped and older notes are tried.
                                double tn = notas[i] + off + (hash(sem, k, 7) - 0.5) * 0.09;
                                if (tn <= tt)
                                        return tt - tn;
                        }
                }
                return 1e9;
        }

        /** Chave determinística em [0, 1) a partir dos bits de um UUID. */
        public static double chave(long msb, long lsb) {
                // Folds both halves together and mixes the bits with shifts and a 64-bit multiply.
                long x = lsb ^ msb;
                x ^= x >>> 29;
                x *= -4658895280553007687L;
                x ^= x >>> 32;
                // The top 53 bits scaled by 2^-53 give a double in [0, 1).
                return (x >>> 11) * (1.0 / (1L << 53));
        }

        /** out = [x, z, estilo (0-7), fase (0-10), pulso (0.5-1)]. */
        public static void semCorpo(int j, double[] arena, double[] out) {
                // Uniform angle and a radius in [7, 22), where the square root pushes more bodies
                // toward the outer edge.
                double a = hash(j, 11, 0) * Math.PI * 2, rr = 7 + Math.sqrt(hash(j, 12, 0)) * 15;
                out[0] = arena[0] + Math.cos(a) * rr;
                // The second slot holds z, taken from arena[2].
                out[1] = arena[2] + Math.sin(a) * rr;
                out[2] = Math.floor(hash(j, 13, 0) * 8);
                out[3] = hash(j, 14, 0) * 10;
                out[4] = 0.5 + 0.5 * hash(j, 15, 0);
        }

        // ============================================================
        // LUZES — [r, g, b, intensidade, raio]
        // ============================================================
        /** Luz do sol. */
        public static double[] luzSol(double solK) {
                // Layout [r, g, b, intensity, radius]: intensity grows from 1.4 to 3.0 and reach
                // from 46 to 64 as solK goes from 0 to 1.
                return new double[] { 1.9, 1.1, 0.42, 1.4 + 1.6 * solK, 46 + 18 * solK };
        }

        /** Luz do choque: cor varia com o lado. */
        public static double[] luzChoque(double lado, double choqueK, double raioEsfera) {
                // Maps lado -1..1 to k 0..1, from the warm gold tint at -1 to the violet tint at
                // +1.
                double k = clamp(lado * 0.5 + 0.5, 0, 1);
                return new double[] { lerp(1.9, 0.75, k), lerp(1.05, 0.3, k), lerp(0.4, 1.5, k), 3.4 * choqueK,
                                60 + raioEsfera * 3 };
        }

        /** Luz do farol; null se apagado. */
        public static double[] luzFarol(double carga, double aceso) {
                // The negated comparisons also treat NaN as off.
                if (!(carga > 0.01) && !(aceso > 0.01))
                        return null;
                return new double[] { 1.9, 1.05, 0.38, 0.5 * carga + 1.7 * aceso, 22 + 14 * aceso };
        }

        /** Luz do disparo. */
        public static double[] luzDisparo(double disp) {
                return new double[] { 2.0, 1.2, 0.45, 2.2 * disp, 50 };
        }

        /** Luz do jogador local por nível. */
        public static double[] luzVoce(int nivel) {
                // nivel is not clamped here, unlike in nucleo.
                return new double[] { 1.6, 1.0, 0.45, 0.5 + 0.3 * nivel, 12 + nivel * 2 };
        }

        /** Cor base do céu. */
        public static double[] baseCeu(double mundoLuz, double estilhaco, double aurora, double eclipse) {
                // The world light wins unless the shard term, scaled by aurora with a floor of
                // 0.4, is brighter.
                double dia = Math.max(mundoLuz, ss(estilhaco) * 0.5 * Math.max(aurora, 0.4));
                // The eclipse raises the dark base by up to 50%; k=1 gives (0.30, 0.25, 0.30)
                // whatever e is, plus the sun term.
                double k = clamp(dia, 0, 1), e = 1 + 0.5 * eclipse;
                double sol = clamp(mundoLuz, 0, 1.2) * 0.75;
                return new double[] { (0.11 * e) + (0.30 - 0.11 * e) * k + sol * 2.6,
                                (0.075 * e) + (0.25 - 0.075 * e) * k + sol * 1.45, (0.19 * e) + (0.30 - 0.19 * e) * k + sol * 0.62 };
        }

        /** Atenuação de luz pontual com termo difuso. */
        public static double luzPonto(double dist, double raio, double nDotL) {
                // The radius is floored to avoid dividing by zero, and the falloff is quadratic,
                // reaching 0 at the radius.
                double a = clamp(1 - dist / Math.max(raio, 0.001), 0, 1);
                // Surfaces facing away still keep 35% of the light.
                return a * a * (0.35 + 0.65 * Math.max(nDotL, 0));
        }

        // ============================================================
        // ARCO (raio) + LUZ POR PARTÍCULA
        // ============================================================
        public static final double[] RAIO_OURO = { 3.2, 2.1, 0.8 };
        public static final double[] RAIO_NOITE = { 1.5, 0.8, 3.0 };

        /**
         * Arco da frente (raio r) até um alvo sorteado. out recebe 17 pontos (x,y,z).
         * Retorna o índice do alvo.
         */
        public static int arco(int sem, double[] frente, double r, double[][] alvos, double[] out) {
                // The draws run in a fixed order: target index, three direction parts, then k;
                // reordering them changes every arc for a given seed.
                AmMotor.Mulberry R = semente(sem);
                int ia = (int) Math.floor(R.proximo() * alvos.length);
                double[] alvo = alvos[Math.max(0, Math.min(alvos.length - 1, ia))];
                double[] d = { R.proximo() - 0.5,
                                R.proximo() - 0.5, R.proximo() - 0.5 };
                norm(d);
                // The arc starts on the sphere at 92% of r in a random direction.
                double ix = frente[0] + d[0] * r * 0.92, iy = frente[1] + d[1] * r * 0.92,
                                iz = frente[2] + d[2] * r * 0.92, k = 0.35 + R.proximo() * 0.65;
                double[] dir = { (alvo[0] - ix) * k, (alvo[1] - iy) * k, (alvo[2] - iz) * k };
                double L = len(dir[0], dir[1], dir[2]);
                double[] ax = new double[3], bx = new double[3];
                cruz(dir, X1, ax);
                norm(ax);
                cruz(dir, ax, bx);
                norm(bx);
                // Writes 17 points, so out needs 51 entries; the sine envelope pins both ends to
                // the straight line.
                for (int q = 0; q <= 16; q++) {
                        double u = q / 16.0, env = Math.sin(Math.PI * u);
                        // Sideways jitter of up to ±10% of the arc length, from hash alone so it
                        // is the same for a given seed.
                        double oa = (hash(sem, q, 3) - 0.5) * L * 0.2,
                                        ob = (hash(sem, q, 7) - 0.5) * L * 0.2;
                        out[q * 3] = ix + dir[0] * u + ax[0] * oa * env + bx[0] * ob * env;
                        out[q * 3 + 1] = iy + dir[1] * u + ax[1] * oa * env + bx[1] * ob * env;
                        out[q * 3 + 2] = iz + dir[2] * u + ax[2] * oa * env + bx[2] * ob * env;
                }
                return ia;
        }

        public static double[] corRaio(int sem, double lado) {
                // Returns the shared constant arrays, not copies; when lado > 0.1, 60% of seeds
                // are violet.
                return lado > 0.1 && hash(sem, 1, 0) < 0.6 ? RAIO_NOITE : RAIO_OURO;
        }

        /** Semente do arco fixo; muda a cada 0.11 de tau. */
        public static int semArcoFixo(int q, double tau) {
                // tau 0.25 falls in bucket 2, giving 1440+37q+622, so each arc keeps its shape for
                // 0.11 of tau.
                return 1440 + q * 37 + (int) Math.floor(tau / 0.11) * 311;
        }

        /** Semente do arco de golpe; muda a cada 0.06 de idade. */
        public static int semArcoGolpe(int semente, int q, double idade) {
                return semente * 17 + q * 101 + (int) Math.floor(idade / 0.06) * 977;
        }

        /** Faísca do choque — o[10] = [x,y,z, dx,dy,dz, r,g,b, alfa]. */
        public static void faiscaChoque(int j, double tau, double[] frente, double r, double lado, double[] o) {
                AmMotor.Mulberry R = semente(1916 + j);
                // Each spark j has its own seed, so its life of 0.45..1.15 and its start offset
                // stay fixed while tau loops it.
                double vida = 0.45 + R.proximo() * 0.7;
                double t = (tau + R.proximo() * 3) % vida;
                // Odds of a gold spark are 0.5-0.4*lado: 0.9 at lado -1 and 0.1 at lado +1.
                boolean o2 = R.proximo() < 0.5 + 0.4 * -lado;
                double[] d = { R.proximo() - 0.5, R.proximo() - 0.5, R.proximo() - 0.5 };
                norm(d);
                // The spark starts on the sphere surface, moves outward at v, and fades linearly
                // as a goes from 1 to 0 over its life.
                double v = r * (1.3 + R.proximo() * 2.6), a = 1 - t / vida;
                for (int i = 0; i < 3; i++) {
                        o[i] = frente[i] + d[i] * v * t + d[i] * r;
                        o[3 + i] = d[i];
                }
                o[6] = (o2 ? 3 : 1.1) * a;
                o[7] = (o2 ? 1.7 : 0.35) * a;
                o[8] = (o2 ? 0.45 : 2.1) * a;
                o[9] = a;
        }

        /** Brasa do lado de dentro, subindo do chão — o[6] = [x,y,z, r,g,b]. */
        public static void brasaDentro(int j, double tau, double[] frente0, double[] o) {
                AmMotor.Mulberry R = semente(2842 + j);
                double v = 0.3 + R.proximo() * 0.5, fase = R.proximo() * 9;
                // tt cycles over [0, 9) at the per-ember speed, and the sine brightness is 0 at
                // both ends of each cycle.
                double tt = (tau * v + fase) % 9, a = Math.sin(Math.PI * tt / 9);
                // Spread ±33 around the front in x and z, with y rising from 1; the draw order x,
                // climb rate, z fixes each ember's place.
                o[0] = frente0[0] + (R.proximo() - 0.5) * 66;
                o[1] = 1 + tt * (2 + R.proximo() * 3);
                o[2] = frente0[2] + (R.proximo() - 0.5) * 66;
                o[3] = 2.4 * a;
                o[4] = 1.1 * a;
                o[5] = 0.26 * a;
        }

        /** Risco do tiro — o[4] = [u, dx, dy, dz]. */
        public static void riscoTiro(int j, int n, double tau, double[] o) {
                AmMotor.Mulberry R = semente(3349 + j * 13 + n * 7);
                double a = R.proximo(), b = R.proximo();
                // u loops over [0, 1) at speed 0.8..1.8 from a random start, and each offset lies
                // in ±1.5.
                o[0] = (tau * (0.8 + a) + b) % 1;
                o[1] = (R.proximo() - 0.5) * 3;
                o[2] = (R.proximo() - 0.5) * 3;
                o[3] = (R.proximo() - 0.5) * 3;
        }
}
