package com.dragonminez.champions.transformation.motor;

import com.dragonminez.champions.cosmos.travessia.TravessiaFx;
import com.dragonminez.champions.transformation.TransformacaoCenas;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.List;

public final class TfFx {

    public record Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo,
                      boolean low, boolean reduzidas, boolean ocultarClaroes,
                      double luzCorpo, double[] olho) {
        public Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo,
                   boolean low, boolean reduzidas, boolean ocultarClaroes) {
            this(cena, sem, ciclo, low, reduzidas, ocultarClaroes, Double.NaN, null);
        }

        public Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo,
                   boolean low, boolean reduzidas, boolean ocultarClaroes, double luzCorpo) {
            this(cena, sem, ciclo, low, reduzidas, ocultarClaroes, luzCorpo, null);
        }
    }

    static final double[] BRANCO = {1, 1, 1};
    static final double[] PRETO = {0, 0, 0};
    static final double[] TERRA_CLARA = {0.78, 0.70, 0.56};
    static final double[] TERRA_PEDRA = {0.42, 0.37, 0.31};

    private static final JsonPrimitive ALVO_AURA = new JsonPrimitive("alvo.aura");

    static void corpoLuz(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
        double s = escala(ctx), h = alturaCorpo(ctx);
        double u = fracao(tl, dur);
        // A NaN luzCorpo means unset, which gives full strength. Otherwise the value is kept
        // within [0,1].
        double segue = Double.isNaN(ctx.luzCorpo()) ? 1 : clamp(ctx.luzCorpo(), 0, 1);
        double f = clamp(parU(e, "forca", n(1), u), 0, 1.5) * segue * alfaDe(e, 1)
                * envelope(tl, dur, par(e, "ent", 0.5), par(e, "sai", 0.5));
        if (f <= 0.005) return;
        double[] aura = TfBase.cor(ALVO_AURA, ctx.cena, null);
        double[] cor = corDe(e.get("cor"), ctx, TfBase.V.lerp(BRANCO, aura != null ? aura : BRANCO, 0.25));
        double[] clara = TfBase.V.lerp(cor, BRANCO, 0.6);
        double dy = elevacaoCorpo(ctx);
        double bk = par(e, "brilho", 1) * f;
        if (bk > 0.005) {
            sprite(out, TravessiaFx.Lote.BRILHO, new double[]{0, 0.56 * h + dy, 0}, (1.3 + 0.9 * f) * s, clara, Math.min(1, 0.22 * bk));
            sprite(out, TravessiaFx.Lote.BRILHO, new double[]{0, 0.87 * h + dy, 0}, 0.95 * s * (1 + 0.4 * f), clara, Math.min(1, 0.20 * bk));
            sprite(out, TravessiaFx.Lote.BRILHO, new double[]{0, 0.22 * h + dy, 0}, 1.15 * s, clara, Math.min(1, 0.15 * bk));
            for (int i = 0; i < 2; i++) {
                sprite(out, TravessiaFx.Lote.BRILHO, new double[]{(i == 0 ? 0.21 : -0.21) * h, 0.58 * h + dy, 0}, 0.7 * s, clara, Math.min(1, 0.12 * bk));
            }
        }
        double n = nParticulas(par(e, "rastros", 40), ctx);
        double sobe = par(e, "sobe", 1.4) * s;
        double cp = par(e, "comprimento", 0.45) * s;
        double vel = Math.max(0.05, par(e, "subida", 1));
        TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 12626202, e));
        for (int i = 0; i < n; i++) {
            double q0 = r.entre(0.05, 0.98), a = r.next() * 2 * Math.PI;
            double ciclo = r.entre(0.7, 1.5) / vel, ph = r.next(), lw = r.entre(0.02, 0.045) * s, cw = r.next();
            // Each streak repeats its rise every ciclo seconds, offset by its own phase ph.
            double ff = (tl / ciclo + ph) % 1.0;
            double[] p0 = pontoNoCorpo(q0, a, h);
            double x = p0[0] * (1 + 0.25 * ff), z = p0[2] * (1 + 0.25 * ff), y = p0[1] + dy + sobe * ff;
            double cauda = cp * (0.5 + 0.5 * ff);
            // Alpha is zero at both ends of each cycle, so streaks fade in and out instead of
            // popping.
            double al = StrictMath.pow(Math.sin(Math.PI * ff), 1.3) * f * 0.75;
            if (al <= 0.01) continue;
            double[][] pts = {{x, y - cauda, z}, {x, y - 0.4 * cauda, z}, {x, y, z}};
            fita(out, TravessiaFx.Lote.NUCLEO, pts, new double[]{0, lw, 0.4 * lw},
                    new double[]{0, al, 0.3 * al}, TfBase.V.lerp(cor, clara, cw));
            fita(out, TravessiaFx.Lote.GLOW, pts, new double[]{0, 4 * lw, 1.6 * lw},
                    new double[]{0, 0.35 * al, 0.10 * al}, cor);
        }
        double ng = nParticulas(par(e, "faiscas", 10), ctx);
        TfBase.Sorteio rg = TfBase.sorteio(semente(ctx, 12626203, e));
        for (int i = 0; i < ng; i++) {
            double q = rg.entre(0.08, 0.98), a = rg.next() * 2 * Math.PI;
            double w = rg.entre(1.2, 2.6) * Math.PI, ph = rg.next() * 2 * Math.PI, t = rg.entre(0.15, 0.30) * s;
            // The fourth power of the clipped sine makes short flashes with a dark half-period in
            // between.
            double tw = StrictMath.pow(Math.max(0, Math.sin(w * tl + ph)), 4);
            double al = tw * f;
            if (al <= 0.01) continue;
            double[] p = pontoNoCorpo(q, a, h);
            sprite(out, TravessiaFx.Lote.ESTRELA, new double[]{1.08 * p[0], p[1] + dy, 1.08 * p[2]},
                    t * (0.4 + 0.6 * tw), clara, Math.min(1, al));
        }
    }

    static final double[] AZUL_ESTRELA = {0.72, 0.84, 1.0};
    static final double[] AMBAR_ESTRELA = {1.0, 0.84, 0.62};

    static void estrelas(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
        double n = nParticulas(par(e, "n", 260), ctx);
        double R = Math.max(5, par(e, "raio", 70));
        JsonElement al = parE(e, "alto", l(6, 85));
        boolean cheio = parV(e, "cheio", false);
        // alto is either [from, to] in degrees or one number meaning from that value up to 90.
        // cheio forces the full sphere.
        double aDe = cheio ? -90 : al.isJsonArray() ? TfFx.at(TfJson.vetor(al), 0) : TfJson.numero(al);
        double aAte = cheio ? 90 : al.isJsonArray() ? TfFx.at(TfJson.vetor(al), 1) : 90;
        // Drawing the sine of elevation uniformly gives stars of equal density per area across the
        // band.
        double s0 = Math.sin(Math.toRadians(clamp(Math.min(aDe, aAte), -90, 90)));
        double s1 = Math.sin(Math.toRadians(clamp(Math.max(aDe, aAte), -90, 90)));
        double tam = Math.max(0, par(e, "tam", 0.45));
        double fortes = clamp(Math.floor(par(e, "fortes", 4)), 0, 12);
        double tinta = clamp(par(e, "tinta", 0.35), 0, 1);
        double cint = clamp(par(e, "cintila", 0.45), 0, 1);
        double vel = par(e, "vel", 2.4);
        double giro = Math.toRadians(par(e, "giro", 0)) * tl;
        double ent = Math.max(0, par(e, "ent", 1.2));
        double A = alfaDe(e, 1);
        double env = envelope(tl, dur, 0, par(e, "sai", 0.6));
        double yC = 0.5 * alturaCorpo(ctx);
        double[] base = corDe(e.get("cor"), ctx, BRANCO);
        TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 5742885, e));
        for (int i = 0; i < n; i++) {
            // giro turns the whole sky by that many degrees per second.
            double az = r.next() * 2 * Math.PI + giro;
            double se = s0 + (s1 - s0) * r.next();
            double tq = r.next();
            // The first fortes stars are drawn as larger sprites, and the rest as points.
            boolean forte = i < fortes;
            double ti = 2 * r.next() - 1, ph = r.next() * 2 * Math.PI, w = r.entre(0.6, 1.4) * vel, nasce = r.next() * ent;
            // Each star fades in over 0.5 s after its own birth time, which is drawn within ent.
            double kN = ease((tl - nasce) / 0.5);
            if (kN <= 0) continue;
            double ce = Math.sqrt(Math.max(0, 1 - se * se));
            double[] p = {Math.sin(az) * ce * R, yC + se * R, Math.cos(az) * ce * R};
            // Both factors stay in [0,1], so k stays in [1 − cint, 1]. With cint = 0.45 a star
            // dims to no less than 0.55.
            double k = 1 - cint * (0.5 + 0.5 * Math.sin(w * tl + ph)) * (0.6 + 0.4 * Math.sin(0.37 * w * tl + 2 * ph));
            double alfa = A * env * kN * k * (0.55 + 0.45 * tq);
            if (alfa < 0.004) continue;
            // The sign of ti picks a blue or amber tint, and its size times tinta sets how strong
            // the tint is.
            double[] cor = ti >= 0 ? TfBase.V.lerp(base, AZUL_ESTRELA, ti * tinta) : TfBase.V.lerp(base, AMBAR_ESTRELA, -ti * tinta);
            double t = tam * (0.5 + 1.1 * tq);
            if (forte) sprite(out, TravessiaFx.Lote.ESTRELA, p, 3 * t, cor, Math.min(1, alfa));
            else ponto(out, TravessiaFx.Lote.PONTOS, p, cor, Math.min(1, alfa), t);
        }
    }

    record Pedaco(double t0, double sobe, double rad, double ph, double th0, double w,
                  double yAlvo, double tg, double sr, double cr) {
    }

    // Position of a debris piece on its orbit at time x; the fourth entry is the orbit angle.
    static double[] pedacoNaOrbita(Pedaco P, double x, double s, boolean chao) {
        double tau = x - P.t0;
        double g = TfFx.ease(tau / P.sobe);
        // Angle travelled under a spin speed that ramps linearly from 0 to w over sobe, then
        // holds. It is tau²/(2·sobe) during the ramp and tau − sobe/2 after, and both give sobe/2
        // at tau = sobe. With sobe = 2: tau = 1 gives 0.25 and tau = 3 gives 2.
        double rampa = tau <= 0 ? 0 : (tau < P.sobe ? tau * tau / (2 * P.sobe) : tau - P.sobe / 2);
        double th = P.th0 + P.w * rampa;
        double px = Math.sin(th) * P.rad, pz = Math.cos(th) * P.rad;
        // Tilts the orbit plane. The height grows with the projection onto the rumo direction,
        // scaled by tan(inclinacao).
        double yAlvo = P.yAlvo + P.tg * (px * P.sr + pz * P.cr);
        // On the ground pieces rise from y = 0; otherwise they rise from 0.9·s below their target.
        double y0 = chao ? 0 : yAlvo - 0.9 * s;
        return new double[]{px, y0 + (yAlvo - y0) * g + 0.05 * s * Math.sin(1.3 * tau + P.ph) * g, pz, th};
    }

    static void orbitaDetritos(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
        double s = escala(ctx), h = alturaCorpo(ctx);
        double n = nParticulas(par(e, "n", 48), ctx);
        double R1 = Math.max(0.3, par(e, "raio", 3.2)) * s;
        double R0 = clamp(par(e, "raio0", 1) * s, 0.1 * s, R1);
        double yM = par(e, "altura", 0.55) * h;
        double esp = Math.max(0, par(e, "espessura", 0.4)) * s;
        double tg = StrictMath.tan(Math.toRadians(clamp(par(e, "inclinacao", 12), -60, 60)));
        double rumo = Math.toRadians(par(e, "rumo", 0)), nb = Math.max(1, roundJs(par(e, "bracos", 2)));
        double voltas = par(e, "voltas", 0.7), spread = clamp(par(e, "spread", 0.25), 0, 1);
        double vel = par(e, "velocidade", 0.7), sent = par(e, "sentido", 1) < 0 ? -1 : 1, sobe = Math.max(0.05, par(e, "subida", 1.8));
        double espalhar = Math.max(0, par(e, "espalhar", 1.4));
        double tam = Math.max(0, par(e, "tamanho", 0.24)) * s, giroK = par(e, "giro", 1), A = alfaDe(e, 1);
        double G = 16 * s;
        boolean chao = ctx.cena.noChao();
        double uC = par(e, "cair", 2);
        // A cair above 1 disables the fall with tC = −1. Values up to 1 are a fraction of dur, and
        // negatives clamp to the start.
        double tC = uC <= 1 ? Math.max(0, uC) * dur : -1;
        double sai = Math.max(0, par(e, "sai", 0.5));
        // Fades over the last sai seconds; a near-zero sai disables the fade.
        double kSai = sai > 0.0001 ? TfFx.ease((dur - tl) / sai) : 1;
        double[] terra = chaoDe(ctx);
        double[] base = corDe(e.get("cor"), ctx, TfBase.V.lerp(terra, TfFx.TERRA_PEDRA, 0.6));
        double[] clara = TfBase.V.lerp(terra, TfFx.TERRA_CLARA, 0.25);
        // The floor on dR keeps the divisions finite when R0 equals R1.
        double dR = Math.max(1e-6, R1 - R0), sr = Math.sin(rumo), cr = Math.cos(rumo);
        TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 726949, e));
        for (int i = 0; i < n; i++) {
            double braco = Math.floor(r.next() * nb), q = r.next();
            double ja = (r.next() - 0.5) * 2 * spread * Math.PI / nb, rj = 1 + (r.next() - 0.5) * 0.6 * spread;
            double yj = (r.next() - 0.5) * esp, t0 = r.next() * espalhar, tq = r.next();
            double tx = r.entre(0.7, 1.3), ty = r.entre(0.45, 0.9), tz = r.entre(0.7, 1.3), tom = r.next();
            double yaw0 = r.next() * 2 * Math.PI, wx = r.entre(-1.2, 1.2) * giroK, wy = r.entre(-0.8, 0.8) * giroK;
            double wz = r.entre(-1.5, 1.5) * giroK, ph = r.next() * 2 * Math.PI;
            // sqrt biases radii outward; q = 0.25 already lands halfway across the ring.
            double raio = R0 + dR * Math.sqrt(q), rad = raio * rj;
            // Inner pieces orbit faster, by (R1/raio)^0.75 capped at 3×. At raio = R1/4 the factor
            // is 4^0.75 ≈ 2.83.
            double w = sent * vel * Math.min(3, StrictMath.pow(R1 / raio, 0.75));
            Pedaco P = new Pedaco(t0, sobe, rad, ph,
                    braco * 2 * Math.PI / nb + voltas * 2 * Math.PI * (raio - R0) / dR + ja, w, yM + yj, tg, sr, cr);
            double tau = tl - t0;
            if (tau < 0) continue;
            double aresta = tam * (0.45 + 0.85 * tq), kTam = eout(tau / 0.25) * kSai;
            double x, y, z, tGiro = tau;
            if (tC >= 0 && tl >= tC) {
                double tauC = tC - t0;
                // A piece not yet launched when the fall begins never appears.
                if (tauC < 0) continue;
                double[] pC = pedacoNaOrbita(P, tC, s, chao);
                // Speed at the moment of the fall, matching the ramp in pedacoNaOrbita, so the
                // angle does not jump.
                double wC = w * (tauC < sobe ? tauC / sobe : 1);
                // The angle keeps the speed wC at f = 0 and then decays, so it adds at most wC/1.5
                // more. The radius drifts outward by up to 0.35·s.
                double f = tl - tC, th = pC[3] + wC * (1 - Math.exp(-1.5 * f)) / 1.5, rr = rad + 0.35 * s * (1 - Math.exp(-2 * f));
                // tP is the free-fall time from height pC[1] under G, from y − ½·G·t² = 0.
                // Freezing ff at tP keeps a grounded piece resting and stops its spin.
                double tP = chao && pC[1] > 0 ? Math.sqrt(2 * pC[1] / G) : 0, ff = chao ? Math.min(f, tP) : f;
                x = Math.sin(th) * rr; z = Math.cos(th) * rr; y = pC[1] - 0.5 * G * ff * ff;
                if (chao) {
                    y = Math.max(0, y);
                    if (f > tP) kTam *= 1 - TfFx.ease((f - tP) / 0.6);
                } else kTam *= 1 - TfFx.ease(f / 0.8);
                tGiro = tauC + ff;
            } else {
                double[] pO = pedacoNaOrbita(P, tl, s, chao);
                x = pO[0]; y = pO[1]; z = pO[2];
                // Ground launches kick up two dust puffs that expand and fade within 0.4 s.
                if (chao && tau < 0.4) {
                    for (int j = 0; j < 2; j++) {
                        double gj = ph + j * 2.4;
                        double dj = (0.15 + 0.1 * j) * s * (1 + 2 * tau);
                        ponto(out, TravessiaFx.Lote.POEIRA, new double[]{Math.sin(P.th0) * rad + Math.cos(gj) * dj,
                                0.035 + 0.4 * s * tau, Math.cos(P.th0) * rad + Math.sin(gj) * dj}, clara, 0.4 * (1 - tau / 0.4) * kSai, 0.25 * s);
                    }
                }
            }
            if (kTam <= 0.02) continue;
            double[] tt = {aresta * tx * kTam, aresta * ty * kTam, aresta * tz * kTam};
            // Lifts grounded cubes by half their height so they sit on the floor.
            cubo(out, new double[]{x, (chao ? 0.035 + 0.5 * tt[1] : 0) + y, z}, tt,
                    new double[]{wx * tGiro, yaw0 + wy * tGiro, wz * tGiro}, TfBase.V.lerp(base, PRETO, 0.12 + 0.30 * tom), A);
        }
        double po = Math.max(0, par(e, "poeira", 1));
        double M = nParticulas(40 * po, ctx);
        // The negated test also returns on NaN.
        if (!(M > 0)) return;
        double kP = TfFx.ease((tl - 0.5 * espalhar) / sobe) * kSai * (tC >= 0 && tl >= tC ? 1 - TfFx.ease((tl - tC) / 0.5) : 1);
        double aP = 0.32 * A * Math.min(1, po) * kP;
        if (!(aP >= 0.004)) return;
        int semP = semente(ctx, 726950, e);
        // Dust shares one clock, delayed by half of espalhar and frozen once the fall starts.
        double tau = Math.max(0, (tC >= 0 ? Math.min(tl, tC) : tl) - 0.5 * espalhar);
        double rampa = tau < sobe ? tau * tau / (2 * sobe) : tau - sobe / 2;
        for (int b = 0; b < nb; b++) for (int m = 0; m < M; m++) {
            // Seeding per (arm, index) keeps each grain's draws the same from frame to frame.
            TfBase.Sorteio rq = sorteioItem(semP, b, m);
            // Stratified sampling: each m gets its own slice of [0,1), which spreads the dust
            // evenly along the arm.
            double q = (m + rq.next()) / M, raio = R0 + dR * StrictMath.pow(q, 0.8);
            double ja = (rq.next() - 0.5) * 0.5 * (0.3 + spread);
            double rr = raio * (1 + (rq.next() - 0.5) * 0.25);
            double w = sent * vel * Math.min(3, StrictMath.pow(R1 / raio, 0.75));
            double th = b * 2 * Math.PI / nb + voltas * 2 * Math.PI * (raio - R0) / dR + ja + w * rampa;
            double px = Math.sin(th) * rr, pz = Math.cos(th) * rr;
            double y = yM + (rq.next() - 0.5) * esp * 0.6 + tg * (px * sr + pz * cr);
            ponto(out, TravessiaFx.Lote.POEIRA, new double[]{px, y, pz}, clara, aP, (0.10 + 0.08 * rq.next()) * s);
        }
    }
}
