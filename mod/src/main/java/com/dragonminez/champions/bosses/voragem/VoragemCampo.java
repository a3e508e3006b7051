/*
 * Computes, for one entity position and velocity, the acceleration and speed factor caused by a
 * hole centred at (hx, hy, hz). calcular reads an Estado and fills a reused Saida. It multiplies a
 * base inward pull, which grows as distance falls, by weights from timed tide and swallow windows,
 * orbit relief and meteor anchoring. It then adds a tangential current from the bands. The helpers
 * are stateless, and every time they take is compared on the same millisecond clock as agora.
 * deriva moves a point toward the centre. paraJson and deJson round-trip the Estado, filling in
 * defaults and clamping the caps.
 */
package com.dragonminez.champions.bosses.voragem;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public final class VoragemCampo {

    /**
     * Width of the smoothed edges for band radii, band height and tide radius, and the floor
     * applied to distance in puxaoBase and velocidadeDeriva.
     */
    public static final double BORDA = 4.0;
    public static final double BORDA_METEORO = 2.0;
    public static final double BORDA_MARE_GRAUS = 10.0;
    public static final long RAMPA_MARE_MS = 800L;
    public static final long RAMPA_ENGOLIR_MS = 500L;
    /**
     * Each band takes four doubles in faixas: inner radius, outer radius, maximum absolute height,
     * and current strength, which is summed into the tangential current.
     */
    public static final int FAIXA_N = 4;
    /**
     * Each meteor takes five doubles in meteoros: centre x, y, z, radius, and the time in ms after
     * which it is ignored.
     */
    public static final int METEORO_N = 5;
    /**
     * Upper bound that deJson applies to teto, tetoTotal and engolirTeto.
     */
    public static final double TETO_DURO = 0.6D;

    private VoragemCampo() {}

    public static final class Estado {
        public boolean ativa;
        public double hx;
        public double hy;
        public double hz;
        public int fase;
        public double rh = 9.0D;
        /**
         * The horizon radius grows by rhTaxa per second, counted from rhMs, and is capped at rhMax
         * only when rhMax is positive.
         */
        public double rhTaxa;
        public double rhMax;
        public long rhMs;
        public double base = 0.045D;
        public double ref = 70.0D;
        public double exp = 1.15D;
        public double teto = 0.30D;
        public double mult = 1.0D;
        public double tetoTotal = 0.42D;
        public double alivio = 0.75D;
        public double vOrb = 0.35D;
        public double[] faixas = new double[0];
        public double lentoFaixa = 9.0D;
        public double lentoFator = 0.55D;
        public double marePhi0;
        public double mareOmega = 12.0D;
        public double mareMeia = 35.0D;
        public double mareFator = 2.2D;
        public double mareRaio = 120.0D;
        public double mareCorrente = 1.5D;
        /**
         * Origin time for the tide angle; mareIni and mareFim bound the window in which the tide
         * acts.
         */
        public long mareT0;
        public long mareIni;
        public long mareFim;
        public long engolirIni;
        public long engolirFim;
        public double engolirFator = 3.0D;
        public double engolirTeto = 0.42D;
        public double chao = 0.45D;
        public double[] meteoros = new double[0];
        public double meteoroFator = 0.15D;
        public double derivaBase = 1.0D;
        public double derivaMin = 0.6D;
        public double derivaMax = 3.2D;
    }

    /**
     * One instance can be reused across calls, because calcular resets it first; an early return
     * therefore leaves zero acceleration and fatorVel 1.
     */
    public static final class Saida {
        public double ax;
        public double ay;
        public double az;
        public double fatorVel = 1.0D;
        public double faixa;
        public double mare;
        public double ancorado;
        public double orbita;
        public double puxao;
        public double distancia;
        public double horizonte;

        void zerar() {
            ax = ay = az = 0.0D;
            fatorVel = 1.0D;
            faixa = mare = ancorado = orbita = puxao = distancia = horizonte = 0.0D;
        }
    }

    /**
     * Smoothstep with the input clamped to [0, 1], for example 0.25 gives 0.0625 * 2.5 = 0.15625
     * and 0.5 gives 0.5.
     */
    static double suave(double x) {
        double t = x < 0.0D ? 0.0D : (x > 1.0D ? 1.0D : x);
        return t * t * (3.0D - 2.0D * t);
    }

    // Weight in [0, 1] that ramps up after ini and down before fim; 0 outside the interval.
    static double janela(long agora, long ini, long fim, long rampa) {
        if (fim <= ini || agora <= ini || agora >= fim) {
            return 0.0D;
        }
        // The ramp is limited to half the window so the rising and falling ramps meet at most in
        // the middle, and it is kept at least 1 to avoid dividing by zero; with ini 0, fim 1000
        // and rampa 800, r is 500, so at agora 250 the weight is min(suave(0.5), suave(1.5)) =
        // 0.5.
        double r = Math.max(1.0D, Math.min(rampa, (fim - ini) / 2.0D));
        return Math.min(suave((agora - ini) / r), suave((fim - agora) / r));
    }

    public static double raioHorizonte(Estado estado, long agora) {
        // A time before rhMs adds no growth; for example rh 9 and rhTaxa 2, 3000 ms later, gives
        // 15, or 12 if rhMax is 12.
        double r = estado.rh + estado.rhTaxa * Math.max(0L, agora - estado.rhMs) / 1000.0D;
        return estado.rhMax > 0.0D ? Math.min(estado.rhMax, r) : r;
    }

    public static double puxaoBase(Estado estado, double r) {
        // With the defaults, r = 70 gives 0.045, and the value grows as r shrinks (r below BORDA
        // counts as 4); teto caps it before mult is applied, so a mult above 1 can lift the result
        // past teto.
        return Math.min(estado.teto, estado.base * Math.pow(estado.ref / Math.max(r, BORDA), estado.exp)) * estado.mult;
    }

    public static double anguloMare(Estado estado, long agora) {
        // The angle advances by mareOmega for every second after mareT0.
        return estado.marePhi0 + estado.mareOmega * (agora - estado.mareT0) / 1000.0D;
    }

    public static double naMare(Estado estado, long agora, double dx, double dy, double dz) {
        double rho = VoragemForma.rho(dx, dy, dz);
        // Positions beyond the tide radius plus its edge get no tide, so the angle work is
        // skipped.
        if (rho > estado.mareRaio + BORDA) {
            return 0.0D;
        }
        double eixo = anguloMare(estado, agora);
        double azim = VoragemForma.angulo(dx, dy, dz);
        // The distance is taken to the nearer of the axis and its opposite, so the tide covers two
        // opposite lobes; the weight is 1 within mareMeia and fades to 0 over the next
        // BORDA_MARE_GRAUS.
        double d = Math.min(Math.abs(VoragemForma.deltaGraus(azim, eixo)),
                Math.abs(VoragemForma.deltaGraus(azim, eixo + 180.0D)));
        return suave((estado.mareMeia + BORDA_MARE_GRAUS - d) / BORDA_MARE_GRAUS)
                * suave((estado.mareRaio + BORDA - rho) / BORDA);
    }

    public static double naFaixa(Estado estado, double dx, double dy, double dz, double[] soma) {
        double rho = VoragemForma.rho(dx, dy, dz);
        double altura = Math.abs(VoragemForma.altura(dx, dy, dz));
        double melhor = 0.0D;
        double total = 0.0D;
        // Only whole groups are read; a trailing partial group is ignored.
        for (int i = 0; i + FAIXA_N <= estado.faixas.length; i += FAIXA_N) {
            // The weight is the product of the inner-edge, outer-edge and height ramps; for a band
            // with inner radius 20, rho 18 gives suave((18 - 16) / 4) = 0.5 on the inner edge.
            double w = suave((rho - (estado.faixas[i] - BORDA)) / BORDA)
                    * suave((estado.faixas[i + 1] + BORDA - rho) / BORDA)
                    * suave((estado.faixas[i + 2] + BORDA - altura) / BORDA);
            if (w <= 0.0D) {
                continue;
            }
            // Overlapping bands add their weighted strengths into the total current, while the
            // returned value is the single strongest weight.
            total += w * estado.faixas[i + 3];
            if (w > melhor) {
                melhor = w;
            }
        }
        if (soma != null) {
            soma[0] = total;
        }
        return melhor;
    }

    public static double noMeteoro(Estado estado, long agora, double x, double y, double z) {
        double melhor = 0.0D;
        for (int i = 0; i + METEORO_N <= estado.meteoros.length; i += METEORO_N) {
            // Meteors whose expiry time has been reached are skipped.
            if (agora >= (long) estado.meteoros[i + 4]) {
                continue;
            }
            double dx = x - estado.meteoros[i];
            double dy = y - estado.meteoros[i + 1];
            double dz = z - estado.meteoros[i + 2];
            // Full weight inside the meteor radius, falling to 0 at BORDA_METEORO beyond it.
            double w = suave((estado.meteoros[i + 3] + BORDA_METEORO - Math.sqrt(dx * dx + dy * dy + dz * dz))
                    / BORDA_METEORO);
            if (w > melhor) {
                melhor = w;
            }
        }
        return melhor;
    }

    public static void calcular(Estado estado, long agora, double px, double py, double pz,
                                 double vx, double vy, double vz, boolean jogador, boolean noChao, Saida saida) {
        saida.zerar();
        if (estado == null || !estado.ativa) {
            return;
        }
        double dx = px - estado.hx;
        double dy = py - estado.hy;
        double dz = pz - estado.hz;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        saida.distancia = d;
        double rh = raioHorizonte(estado, agora);
        saida.horizonte = rh;
        // At the exact centre there is no direction, so only distancia and horizonte are reported.
        if (d < 0.001D) {
            return;
        }

        double[] somaFaixa = new double[1];
        double sf = naFaixa(estado, dx, dy, dz, somaFaixa);
        // The tide geometry is evaluated only while its time window is open.
        double ms = janela(agora, estado.mareIni, estado.mareFim, RAMPA_MARE_MS);
        if (ms > 0.0D) {
            ms *= naMare(estado, agora, dx, dy, dz);
        }
        double en = janela(agora, estado.engolirIni, estado.engolirFim, RAMPA_ENGOLIR_MS);
        double ancor = noMeteoro(estado, agora, px, py, pz);

        double[] tg = new double[3];
        VoragemForma.tangente(dx, dy, dz, tg);
        // swirl is the velocity along the tangent; orb is the share of vOrb reached, clamped to
        // [0, 1] and scaled by band weight, so swirl 0.175 with vOrb 0.35 and sf 1 gives 0.5, and
        // alivio 0.75 then scales the pull by 0.625.
        double swirl = vx * tg[0] + vy * tg[1] + vz * tg[2];
        double orb = estado.vOrb <= 0.0D ? 0.0D : Math.max(0.0D, Math.min(1.0D, swirl / estado.vOrb)) * sf;

        // Each factor interpolates from 1 to its full value: at full weight the tide multiplies
        // the pull by mareFator, swallowing by engolirFator, and full anchoring by meteoroFator.
        double p = puxaoBase(estado, d)
                * (1.0D + (estado.mareFator - 1.0D) * ms)
                * (1.0D + (estado.engolirFator - 1.0D) * en)
                * (1.0D - estado.alivio * orb)
                * (1.0D - (1.0D - estado.meteoroFator) * ancor);
        // The tangential current comes from the band sum, is raised toward mareCorrente during the
        // tide, and drops to zero at full anchoring.
        double c = somaFaixa[0] * (1.0D + (estado.mareCorrente - 1.0D) * ms) * (1.0D - ancor);

        // The inward unit vector scaled by the pull, plus the tangent scaled by the current.
        double ax = -dx / d * p + tg[0] * c;
        double ay = -dy / d * p + tg[1] * c;
        double az = -dz / d * p + tg[2] * c;
        // Non-players lose the vertical component, and their horizontal push is scaled by chao
        // while on the ground.
        if (!jogador) {
            ay = 0.0D;
            if (noChao) {
                ax *= estado.chao;
                az *= estado.chao;
            }
        }

        // Cap the total acceleration; the cap rises toward engolirTeto while swallowing.
        double teto = estado.tetoTotal + (Math.max(estado.tetoTotal, estado.engolirTeto) - estado.tetoTotal) * en;
        // For example, with tetoTotal 0.42, engolirTeto 0.6 and en 0.5, the cap is 0.51; scaling
        // all three components keeps the direction.
        double mag = Math.sqrt(ax * ax + ay * ay + az * az);
        if (mag > teto && mag > 0.0D) {
            double k = teto / mag;
            ax *= k; ay *= k; az *= k;
        }

        saida.ax = ax;
        saida.ay = ay;
        saida.az = az;
        saida.faixa = sf;
        saida.mare = ms;
        saida.ancorado = ancor;
        saida.orbita = orb;
        saida.puxao = p;

        // Within lentoFaixa outside the horizon, fatorVel falls from 1 toward lentoFator; with rh
        // 9, lentoFaixa 9 and d 13.5 it is 1 - 0.45 * 0.5 = 0.775.
        if (estado.lentoFaixa > 0.0D && d < rh + estado.lentoFaixa) {
            saida.fatorVel = 1.0D - (1.0D - estado.lentoFator)
                    * suave((rh + estado.lentoFaixa - d) / estado.lentoFaixa);
        }
    }

    /**
     * Uses the same falloff as puxaoBase but is clamped to [derivaMin, derivaMax]; with the
     * defaults, distance 70 gives 1.0 and distance 140 gives about 0.45, raised to 0.6.
     */
    public static double velocidadeDeriva(Estado estado, double distancia) {
        if (estado == null || !estado.ativa) {
            return 0.0D;
        }
        return Math.max(estado.derivaMin, Math.min(estado.derivaMax,
                estado.derivaBase * Math.pow(estado.ref / Math.max(distancia, BORDA), estado.exp) * estado.mult));
    }

    // Moves pos toward the hole in steps of at most 50 ms, simulating at most 2 s.
    public static void deriva(Estado estado, long dtMs, double[] pos) {
        if (estado == null || !estado.ativa || dtMs <= 0L) {
            return;
        }
        // Time beyond 2000 ms is dropped.
        long restante = Math.min(dtMs, 2000L);
        while (restante > 0L) {
            long passo = Math.min(restante, 50L);
            restante -= passo;
            double dx = estado.hx - pos[0];
            double dy = estado.hy - pos[1];
            double dz = estado.hz - pos[2];
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // The loop stops within 0.5 of the centre.
            if (d < 0.5D) {
                return;
            }
            // The step never exceeds the remaining distance, so the point cannot pass the centre;
            // at speed 1.0 a 50 ms step moves 0.05.
            double s = Math.min(d, velocidadeDeriva(estado, d) * passo / 1000.0D);
            pos[0] += dx / d * s;
            pos[1] += dy / d * s;
            pos[2] += dz / d * s;
        }
    }

    /**
     * Writes every Estado field under its own name, with the band and meteor arrays as flat number
     * arrays that deJson reads back.
     */
    public static JsonObject paraJson(Estado estado) {
        JsonObject o = new JsonObject();
        o.addProperty("ativa", estado.ativa);
        o.addProperty("hx", estado.hx);
        o.addProperty("hy", estado.hy);
        o.addProperty("hz", estado.hz);
        o.addProperty("fase", estado.fase);
        o.addProperty("rh", estado.rh);
        o.addProperty("rhTaxa", estado.rhTaxa);
        o.addProperty("rhMax", estado.rhMax);
        o.addProperty("rhMs", estado.rhMs);
        o.addProperty("base", estado.base);
        o.addProperty("ref", estado.ref);
        o.addProperty("exp", estado.exp);
        o.addProperty("teto", estado.teto);
        o.addProperty("mult", estado.mult);
        o.addProperty("tetoTotal", estado.tetoTotal);
        o.addProperty("alivio", estado.alivio);
        o.addProperty("vOrb", estado.vOrb);
        o.add("faixas", vetor(estado.faixas));
        o.addProperty("lentoFaixa", estado.lentoFaixa);
        o.addProperty("lentoFator", estado.lentoFator);
        o.addProperty("marePhi0", estado.marePhi0);
        o.addProperty("mareOmega", estado.mareOmega);
        o.addProperty("mareMeia", estado.mareMeia);
        o.addProperty("mareFator", estado.mareFator);
        o.addProperty("mareRaio", estado.mareRaio);
        o.addProperty("mareCorrente", estado.mareCorrente);
        o.addProperty("mareT0", estado.mareT0);
        o.addProperty("mareIni", estado.mareIni);
        o.addProperty("mareFim", estado.mareFim);
        o.addProperty("engolirIni", estado.engolirIni);
        o.addProperty("engolirFim", estado.engolirFim);
        o.addProperty("engolirFator", estado.engolirFator);
        o.addProperty("engolirTeto", estado.engolirTeto);
        o.addProperty("chao", estado.chao);
        o.add("meteoros", vetor(estado.meteoros));
        o.addProperty("meteoroFator", estado.meteoroFator);
        o.addProperty("derivaBase", estado.derivaBase);
        o.addProperty("derivaMin", estado.derivaMin);
        o.addProperty("derivaMax", estado.derivaMax);
        return o;
    }

    /**
     * A null object yields a default Estado, and any missing, non-numeric or non-finite field
     * keeps its default.
     */
    public static Estado deJson(JsonObject o) {
        Estado e = new Estado();
        if (o == null) {
            return e;
        }
        e.ativa = o.has("ativa") && o.get("ativa").isJsonPrimitive() && o.get("ativa").getAsBoolean();
        e.hx = n(o, "hx", 0.0D);
        e.hy = n(o, "hy", 0.0D);
        e.hz = n(o, "hz", 0.0D);
        // Casting truncates any fractional part.
        e.fase = (int) n(o, "fase", 0.0D);
        e.rh = n(o, "rh", e.rh);
        e.rhTaxa = n(o, "rhTaxa", 0.0D);
        e.rhMax = n(o, "rhMax", 0.0D);
        e.rhMs = (long) n(o, "rhMs", 0.0D);
        e.base = n(o, "base", e.base);
        e.ref = n(o, "ref", e.ref);
        e.exp = n(o, "exp", e.exp);
        e.teto = n(o, "teto", e.teto);
        e.mult = n(o, "mult", e.mult);
        e.tetoTotal = n(o, "tetoTotal", e.tetoTotal);
        e.alivio = n(o, "alivio", e.alivio);
        e.vOrb = n(o, "vOrb", e.vOrb);
        e.faixas = vetor(o, "faixas", FAIXA_N);
        e.lentoFaixa = n(o, "lentoFaixa", e.lentoFaixa);
        e.lentoFator = n(o, "lentoFator", e.lentoFator);
        e.marePhi0 = n(o, "marePhi0", 0.0D);
        e.mareOmega = n(o, "mareOmega", e.mareOmega);
        e.mareMeia = n(o, "mareMeia", e.mareMeia);
        e.mareFator = n(o, "mareFator", e.mareFator);
        e.mareRaio = n(o, "mareRaio", e.mareRaio);
        e.mareCorrente = n(o, "mareCorrente", e.mareCorrente);
        e.mareT0 = (long) n(o, "mareT0", 0.0D);
        e.mareIni = (long) n(o, "mareIni", 0.0D);
        e.mareFim = (long) n(o, "mareFim", 0.0D);
        e.engolirIni = (long) n(o, "engolirIni", 0.0D);
        e.engolirFim = (long) n(o, "engolirFim", 0.0D);
        e.engolirFator = n(o, "engolirFator", e.engolirFator);
        e.engolirTeto = n(o, "engolirTeto", e.engolirTeto);
        e.chao = n(o, "chao", e.chao);
        e.meteoros = vetor(o, "meteoros", METEORO_N);
        e.meteoroFator = n(o, "meteoroFator", e.meteoroFator);
        e.derivaBase = n(o, "derivaBase", e.derivaBase);
        e.derivaMin = n(o, "derivaMin", e.derivaMin);
        e.derivaMax = n(o, "derivaMax", e.derivaMax);
        // Keeps every cap in [0, TETO_DURO], so the total acceleration in calcular can never
        // exceed TETO_DURO.
        e.tetoTotal = Math.max(0.0D, Math.min(TETO_DURO, e.tetoTotal));
        e.engolirTeto = Math.max(0.0D, Math.min(TETO_DURO, e.engolirTeto));
        e.teto = Math.max(0.0D, Math.min(TETO_DURO, e.teto));
        return e;
    }

    private static double n(JsonObject o, String campo, double padrao) {
        // Returns the default unless the field is a JSON number.
        if (!o.has(campo) || !o.get(campo).isJsonPrimitive() || !o.get(campo).getAsJsonPrimitive().isNumber()) {
            return padrao;
        }
        double v = o.get(campo).getAsDouble();
        return Double.isFinite(v) ? v : padrao;
    }

    private static JsonArray vetor(double[] valores) {
        JsonArray a = new JsonArray();
        for (double v : valores) {
            a.add(v);
        }
        return a;
    }

    // Reads whole groups of n numbers, at most 32 groups; any non-number yields an empty array.
    private static double[] vetor(JsonObject o, String campo, int n) {
        if (!o.has(campo) || !o.get(campo).isJsonArray()) {
            return new double[0];
        }
        JsonArray a = o.getAsJsonArray(campo);
        // Rounds down to whole groups and keeps at most 32 of them; for example, 10 values with n
        // = 4 give 8.
        int total = Math.min(a.size() - a.size() % n, n * 32);
        double[] v = new double[total];
        for (int i = 0; i < v.length; i++) {
            if (!a.get(i).isJsonPrimitive() || !a.get(i).getAsJsonPrimitive().isNumber()) {
                return new double[0];
            }
            v[i] = a.get(i).getAsDouble();
        }
        return v;
    }
}
