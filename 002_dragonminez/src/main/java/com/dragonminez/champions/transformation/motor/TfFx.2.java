package com.dragonminez.champions.transformation.motor;

import com.dragonminez.champions.cosmos.travessia.TravessiaFx;
import com.dragonminez.champions.transformation.TransformacaoCenas;
import com.google.gson.JsonObject;
import java.util.List;

/**
 * Builders dos efeitos de transformação. Camadas por propósito: glow aditivo
 * brilha, núcleo dá a cor de origem, sombra ancora no chão.
 */
public final class TfFx {

  static final double[] CIMA = {0.0, 1.0, 0.0};
  static final double[] BRANCO = {1.0, 1.0, 1.0};
  static final double[] PRETO = {0.0, 0.0, 0.0};
  static final double[] VAPOR = {0.93, 0.96, 1.0};
  static final double[] TERRA_CLARA = {0.78, 0.7, 0.56};
  static final double[] TERRA_PEDRA = {0.42, 0.37, 0.31};

  public record Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low, boolean reduzidas,
      boolean ocultarClaroes, double luzCorpo, double[] olho) {
    public Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low, boolean reduzidas,
        boolean ocultarClaroes) {
      // These shorter constructors leave luzCorpo as NaN and olho as null, so readers of these
      // fields must accept both.
      this(cena, sem, ciclo, low, reduzidas, ocultarClaroes, Double.NaN, null);
    }

    public Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low, boolean reduzidas,
        boolean ocultarClaroes, double luzCorpo) {
      this(cena, sem, ciclo, low, reduzidas, ocultarClaroes, luzCorpo, null);
    }
  }

  record Cresce(double max, double f) {}

  record Prefixo(double[][] pts, double[] pos) {}

  // ───────────────────────── Anéis de energia ─────────────────────────

  /** Onda de anel no ar: anel que se expande com glow, núcleo e vapor, mais riscos radiais enquanto é jovem; pode repetir em pulsos ({@code repete}). */
  static void anelAr(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
    if (parV(e, "soNoAr", false) && ctx.cena().noChao()) return;
    double s = escala(ctx), h = alturaCorpo(ctx);
    // The 0.05 floor keeps vida positive, so k = tau / vida never divides by zero.
    double vida = Math.max(0.05, par(e, "vida", 0.7)), rep = par(e, "repete", 0.0);
    // The pulse index and the local time inside the pulse come from repete. For example,
    // repete=0.5 and tl=1.3 give pulso=2 and tau=0.3. With repete at 0 there is a single wave and
    // tau equals tl.
    double pulso = rep > 0 ? Math.floor(tl / rep) : 0, tau = rep > 0 ? tl - pulso * rep : tl;
    // In the gap between one wave's end and the next pulse, nothing is drawn.
    if (tau > vida) return;
    double k = tau / vida;
    double R = raioOnda(parE(e, "raio", n(6.0)), 0.5, k) * s;
    double A = alfaDe(e, 1.0) * envelope(tl, dur, 0.0, par(e, "sai", 0.15));
    double larg = par(e, "largura", 0.9) * s;
    double[] cor = corDe(e.get("cor"), ctx, auraAlvo(ctx));
    double[] nrm = normalInclinada(par(e, "inclinacao", 0.0), par(e, "rumo", 0.0));
    double[] c = new double[]{0, par(e, "altura", 0.55) * h, 0};
    // Glow width goes from 1.55×largura at k=0 down to 0.25×largura at k=1.
    anel(out, TravessiaFx.Lote.GLOW, c, nrm, R, larg * (1.3 * (1 - k) + 0.25), 0.75 * A * (1 - ease(k)), cor, 64);
    double lNuc = par(e, "larguraNucleo", 0.12) * s;
    if (parV(e, "nucleo", true) && lNuc > 0) {
      // The core sits 2% outside the glow radius and fades faster, because ease gets k×1.3.
      anel(out, TravessiaFx.Lote.NUCLEO, c, nrm, R * 1.02, lNuc, 0.8 * A * (1 - ease(k * 1.3)), TfBase.V.lerp(cor, BRANCO, 0.75), 64);
    }
    anel(out, TravessiaFx.Lote.SOMBRA, c, nrm, R * 0.8, larg * 0.9, 0.3 * A * (1 - ease(k)), VAPOR, 64);
    double nr = nElementos(par(e, "riscos", 12.0), ctx);
    // Radial streaks only show during the first two thirds of the wave's life.
    if (nr != 0 && !(k >= 0.66)) {
      double[][] ab = baseDe(nrm);
      // The seed includes the pulse index, so each repeat gets new streak jitter while frames
      // inside one pulse stay identical.
      TfBase.Sorteio r = sorteioItem(semente(ctx, 41378, e), int32(pulso), 0);
      double al = 0.6 * A * (1 - ease(k * 1.5));
      double[] cr = TfBase.V.lerp(cor, BRANCO, 0.6);
      for (int i = 0; i < nr; i++) {
        double g = (double) i / nr * Math.PI * 2 + r.entre(-0.2, 0.2);
        double d0 = R * r.entre(0.45, 0.6), d1 = R * r.entre(0.85, 0.98);
        double[] dir = TfBase.V.add(TfBase.V.mul(ab[0], Math.cos(g)), TfBase.V.mul(ab[1], Math.sin(g)));
        fita(out, TravessiaFx.Lote.NUCLEO, new double[][]{TfBase.V.add(c, TfBase.V.mul(dir, d0)), TfBase.V.add(c, TfBase.V.mul(dir, d1))}, 0.05 * s, new double[]{0, al}, cr);
      }
    }
  }

  // ───────────────────────── Trincas no chão ─────────────────────────

  /** Trincas no chão que crescem a partir do corpo, mudando de rumo a cada trecho, com até dois galhos; o brilho cintila. */
  static void trincas(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
    double s = escala(ctx), u = fracao(tl, dur);
    Cresce cresce = crescimento(parE(e, "comprimento", n(3.2)), parE(e, "crescer", n(0.6)), tl, u);
    double f = cresce.f(), nT = nElementos(par(e, "n", 9.0), ctx), nG = clamp(par(e, "galhos", 1.0), 0, 2);
    if (f <= 0.001) return;
    double Lm = cresce.max() * s, w = par(e, "largura", 0.12) * s, brilho = clamp(parU(e, "brilho", n(0.6), u), 0, 1);
    double[] cor = corDe(e.get("cor"), ctx, auraAlvo(ctx)), quente = TfBase.V.lerp(cor, BRANCO, 0.55),
        escuro = TfBase.V.lerp(chaoEscuro(ctx), PRETO, 0.4);
    double env = envelope(tl, dur, 0.0, par(e, "sai", 0.5));
    TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 7414218, e));
    for (int i = 0; i < nT; i++) {
      double g0 = (double) i / nT * Math.PI * 2 + r.entre(-0.3, 0.3), r0 = r.entre(0.25, 0.45) * s;
      double Li = Lm * r.entre(0.6, 1.0), ph = r.next() * Math.PI * 2;
      // Seven points make six segments of Li/6 each. Every segment turns by up to ±0.45 rad from
      // the one before.
      double[][] pts = new double[7][];
      pts[0] = new double[]{Math.cos(g0) * r0, 0.035, Math.sin(g0) * r0};
      double[] rumos = new double[6];
      double dir = g0;
      for (int k = 0; k < 6; k++) {
        dir += r.entre(-0.45, 0.45);
        rumos[k] = dir;
        double[] p = pts[k];
        pts[k + 1] = new double[]{p[0] + Math.cos(dir) * Li / 6, 0.035, p[2] + Math.sin(dir) * Li / 6};
      }
      double fl = 0.8 + 0.2 * Math.sin(tl * 7 + ph);
      desenharTrinca(out, pts, f, w, brilho * fl, env, cor, quente, escuro);
      for (int gI = 0; gI < 2; gI++) {
        // o sorteio do galho é sempre consumido, para manter a sequência estável
        int j = 2 + (int) Math.floor(r.next() * 3);
        double lado = r.next() < 0.5 ? -1 : 1, desvio = r.entre(0.5, 0.9), Lg = Li * r.entre(0.25, 0.4),
            q1 = r.entre(-0.3, 0.3), q2 = r.entre(-0.3, 0.3), q3 = r.entre(-0.3, 0.3);
        if (gI >= nG) continue;
        double[][] gp = new double[4][];
        gp[0] = pts[j];
        double gd = rumos[j] + lado * desvio;
        double[] quebras = {q1, q2, q3};
        for (int k = 0; k < 3; k++) {
          gd += quebras[k];
          double[] p = gp[k];
          gp[k + 1] = new double[]{p[0] + Math.cos(gd) * Lg / 3.0, 0.035, p[2] + Math.sin(gd) * Lg / 3.0};
        }
        // A branch grows only after the trunk has passed its start vertex. For example, j=3 and
        // f=0.75 give (4.5−3)/3 = 0.5.
        double fg = clamp((f * 6 - j) / (6 - j), 0, 1);
        if (fg > 0.001) desenharTrinca(out, gp, fg, w * 0.7, brilho * fl, env, cor, quente, escuro);
      }
    }
  }

  /** Desenha um galho/tronco da trinca: brilho (glow), sombra e miolo quente — afinando nas pontas. */
  static void desenharTrinca(List<TravessiaFx.Prim> out, double[][] pts, double f, double w, double brilho, double env, double[] cor, double[] quente, double[] escuro) {
    Prefixo q = prefixo(pts, f);
    // At least two points are needed to make a strip.
    if (q.pts().length < 2) return;
    int m = q.pts().length;
    double[] lb = new double[m], le = new double[m], lq = new double[m];
    for (int i = 0; i < m; i++) {
      // Width is scaled by 1−0.75·pos, so at pos=1 it is a quarter of w.
      double afina = 1 - 0.75 * q.pos()[i];
      lb[i] = 4.5 * w * afina;
      le[i] = w * afina;
      lq[i] = 0.4 * w * afina;
    }
    // Glow and core are skipped when brightness is very low, but the dark shadow is always drawn.
    if (brilho > 0.02) fita(out, TravessiaFx.Lote.GLOW, q.pts(), lb, 0.50 * brilho * env, cor);
    fita(out, TravessiaFx.Lote.SOMBRA, q.pts(), le, 0.9 * env, escuro);
    if (brilho > 0.02) fita(out, TravessiaFx.Lote.NUCLEO, q.pts(), lq, 0.8 * brilho * env, quente);
  }

  // ───────────────────────── Cratera ─────────────────────────

  /** Cratera centrada na origem: fundo escuro, borda de poeira (sombra, não brilho) e riscos radiais. */
  static void cratera(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
    double s = escala(ctx);
    // The radius scale is 0.55 + 0.45·eout(progress). The 0.01 floor keeps the divisor positive
    // when afundar is 0.
    double R = par(e, "raio", 2.2) * s * (0.55 + 0.45 * eout(tl / Math.max(0.01, par(e, "afundar", 0.15))));
    double A = alfaDe(e, 0.78) * envelope(tl, dur, 0.0, par(e, "sai", 1.2));
    double[] escuro = corDe(e.get("cor"), ctx, chaoEscuro(ctx)), po = poDoChao(ctx);
    if (A <= 0.01) return;
    // The small height steps (0.02, 0.025) keep the inner disc stacked above the outer one.
    disco(out, TravessiaFx.Lote.DISCO, new double[]{0, 0.02, 0}, CIMA, R, escuro, A);
    disco(out, TravessiaFx.Lote.DISCO, new double[]{0, 0.025, 0}, CIMA, R * 0.55, TfBase.V.lerp(escuro, PRETO, 0.35), A * 0.6);
    if (!parV(e, "borda", true)) return;
    anel(out, TravessiaFx.Lote.SOMBRA, new double[]{0, 0.08 * s, 0}, CIMA, R * 0.97, 0.45 * s, 0.55 * A, TfBase.V.lerp(po, chaoDe(ctx), 0.35), 48);
    double nR = nElementos(par(e, "riscos", 10.0), ctx);
    TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 12888036, e));
    double[] ce = TfBase.V.lerp(escuro, po, 0.25);
    for (int i = 0; i < nR; i++) {
      double g = (double) i / nR * Math.PI * 2 + r.entre(-0.25, 0.25);
      double d1 = R * r.entre(1.3, 1.8), cg = Math.cos(g), sg = Math.sin(g);
      // Each streak runs from just inside the rim out to 1.3–1.8 R. Both width and alpha taper
      // toward the outer end.
      fita(out, TravessiaFx.Lote.SOMBRA, new double[][]{{cg * R * 0.95, 0.035, sg * R * 0.95}, {cg * d1, 0.035, sg * d1}}, new double[]{0.14 * s, 0.03 * s}, new double[]{0.5 * A, 0}, ce);
    }
  }

  // ───────────────────────── Pedras (sobe → flutua → lançada → cai e pousa) ─────────────────────────
  /** Pedras de terra que nascem espalhadas pelo chão, sobem e flutuam; a partir de {@code soltar} são lançadas para fora e a partir de {@code cair} caem, pousam e tombam para um lado. {@code jaNoAr} pula a subida (já nasce na altura). */
  static void pedras(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
    double s = escala(ctx), nP = nParticulas(par(e, "n", 24.0), ctx);
    // anel de nascimento entre raio0 e raio
    double r0 = Math.max(0.0, par(e, "raio0", 1.2)), raio = Math.max(r0 + 0.2, par(e, "raio", 4.0));
    double sobe = par(e, "subida", 0.6) * s, tetoMax = par(e, "alturaMax", 2.6) * s,
        espalhar = par(e, "espalhar", 1.2), tamK = par(e, "tamanho", 1.0),
        trem = par(e, "tremor", 0.03) * s, giroK = par(e, "giro", 1.0);
    boolean jaNoAr = parV(e, "jaNoAr", false);
    double forca = par(e, "forca", 1.0);
    // soltar and cair are fractions of dur, and values above 1 turn them off (−1). The fall never
    // starts before release. If only soltar is set, the stone falls right at release. With the
    // defaults of 2.0, stones just float.
    double G = 16.0 * s, bal = 0.05 * s, A = alfaDe(e, 1.0), uS = par(e, "soltar", 2.0), uC = par(e, "cair", 2.0),
        tS = uS <= 1 ? Math.max(0.0, uS) * dur : -1, tC0 = uC <= 1 ? Math.max(0.0, uC) * dur : -1,
        tC = tC0 >= 0 ? (tS >= 0 ? Math.max(tC0, tS) : tC0) : tS,
        env = envelope(tl, dur, jaNoAr ? 0.0 : 0.30, par(e, "sai", 0.30));
    double[] terra = chaoDe(ctx), clara = TfBase.V.lerp(terra, TERRA_CLARA, 0.25),
        base = corDe(e.get("cor"), ctx, TfBase.V.lerp(terra, TERRA_PEDRA, 0.6));
    // Spin draws come from a second generator, so they never shift the position and size draws
    // made from r.
    TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 10409125, e)),
        rg = TfBase.sorteio(semente(ctx, 10409126, e));
    for (int i = 0; i < nP; i++) {
      double g = r.next() * Math.PI * 2;
      // The sqrt spreads stones evenly over the ring's area rather than bunching them at raio0.
      double d = (r0 + (raio - r0) * Math.sqrt(r.next())) * s;
      double fTeto = r.entre(0.35, 1.0), t0 = r.next() * (jaNoAr ? 0 : espalhar), tq = r.next(),
          tam = (0.08 + 0.27 * tq * tq) * tamK * s, ph = r.next() * Math.PI * 2,
          vr = r.entre(5.0, 10.0) * forca * s, vy = r.entre(1.0, 3.2) * forca * s,
          tom = r.next();
      double rumo0 = rg.next() * Math.PI * 2, vRumo = rg.entre(-0.5, 0.5) * giroK,
          vRola = rg.entre(0.3, 1.1) * (rg.next() < 0.5 ? -1 : 1) * giroK, vBal = rg.entre(0.6, 1.4),
          fb = rg.next() * Math.PI * 2;
      // The cube center sits at 0.035 + 0.5·tam + y. A rotated cube reaches up to √3/2·tam ≈
      // 0.866·tam above its center, so the total 1.37·tam keeps the top under alturaMax. teto also
      // leaves room for the sway amplitude bal.
      double yMax = Math.max(0.0, tetoMax - 0.035 - 1.37 * tam),
          teto = Math.max(0.0, Math.min(fTeto * tetoMax, yMax - bal));
      double cg = Math.cos(g), sg = Math.sin(g), tR = tS >= 0 ? tS : tC,
          x = cg * d, z = sg * d, y = 0, kTam = env, tAr = noArAte(tl, jaNoAr, sobe, teto, t0), wL = 1.0, kL = 0.0;
      if (tR >= 0 && tl >= tR) { // lançada: arrasto radial; depois de cair, pousa e assenta num múltiplo de 90°
        double[] solto = flutuando(tR, t0, teto, sobe, jaNoAr, ph, trem, s);
        // Lift after release is vy/3, capped so the stone cannot pass yMax.
        double y0 = solto[1], L = Math.min(vy / 3.0, Math.max(0.0, yMax - y0)), dd = d;
        if (tC >= 0 && tl >= tC) {
          // yC and vC are the height and upward speed at the moment the fall starts, taken from y0
          // + L(1−e^(−3a)). tPouso is the positive root of yC + vC·t − G·t²/2 = 0. For example,
          // vC=0, yC=2 and G=16 give 0.5 s.
          double aC = tS >= 0 ? tC - tS : 0, yC = y0 + (tS >= 0 ? L * (1 - Math.exp(-3 * aC)) : 0),
              vC = tS >= 0 ? 3 * L * Math.exp(-3 * aC) : 0, tau = tl - tC,
              tPouso = (vC + Math.sqrt(vC * vC + 2 * G * yC)) / G, tt = Math.min(tau, tPouso);
          y = Math.max(0.0, yC + vC * tt - 0.5 * G * tt * tt);
          // Radial drift only applies to stones that were launched, and it approaches d + vr/2.2.
          if (tS >= 0) dd = d + vr * (1 - Math.exp(-2.2 * (aC + tt))) / 2.2;
          // After landing, the stone shrinks away over 0.6 s.
          if (tau > tPouso) kTam *= 1 - ease((tau - tPouso) / 0.6);
          // Spin time runs three times faster after release.
          tAr = noArAte(tR, jaNoAr, sobe, teto, t0) + 3 * (tC - tR + tt);
          // In the last 0.15 s before landing, the roll is blended toward the nearest quarter
          // turn, so the cube rests on a face. wL reaches 0 at touchdown.
          double jan = Math.min(0.15, tPouso),
              rolaPouso = vRola * (noArAte(tR, jaNoAr, sobe, teto, t0)
                  + 3 * (tC - tR + tPouso));
          wL = jan > 1e-6 ? clamp((tPouso - tt) / jan, 0, 1) : 0.0;
          kL = Math.PI / 2 * roundJs(rolaPouso / (Math.PI / 2));
        } else {
          double a = tl - tS;
          y = y0 + L * (1 - Math.exp(-3 * a));
          dd = d + vr * (1 - Math.exp(-2.2 * a)) / 2.2;
          tAr = noArAte(tR, jaNoAr, sobe, teto, t0) + 3 * a;
        }
        x = cg * dd + solto[0];
        z = sg * dd + solto[2];
      } else { // ainda flutuando; solta poeira logo que sai do chão
        double[] fl = flutuando(tl, t0, teto, sobe, jaNoAr, ph, trem, s);
        x += fl[0];
        y = fl[1];
        z += fl[2];
        double a = tl - t0;
        // Dust only appears for rising stones, during their first 0.4 s after t0.
        if (!jaNoAr && sobe > 0 && teto > 0 && a > 0 && a < 0.4)
          for (int j = 0; j < 3; j++) {
            double gj = ph + j * 2.1, dj = (0.12 + 0.10 * j) * s * (1 + 2 * a);
            ponto(out, TravessiaFx.Lote.POEIRA, new double[]{cg * d + Math.cos(gj) * dj,
                0.035 + 0.4 * s * a, sg * d + Math.sin(gj) * dj},
                clara, 0.4 * (1 - a / 0.4) * env, 0.25 * s);
          }
      }
      if (kTam <= 0.02) continue;
      double tamD = tam * kTam, rola = vRola * tAr;
      double[] rot = new double[]{
          wL * 0.25 * (Math.sin(vBal * tAr + fb) - Math.sin(fb)), rumo0 + vRumo * tAr,
          kL + (rola - kL) * wL};
      cubo(out, new double[]{x, 0.035 + tamD * 0.5 + y, z}, tamD, rot,
          TfBase.V.lerp(base, PRETO, 0.2 + 0.35 * tom), A);
    }
  }

  /**
   * Tempo acumulado no ar até {@code t}: o próprio {@code t} se já nasce no ar;
   * o tempo desde {@code t0} se sobe; senão 0.
   */
  static double noArAte(double t, boolean jaNoAr, double sobe, double teto, double t0) {
    // When the stone neither rises nor starts in the air, its air time is 0, so it stays still.
    return jaNoAr ? t : (sobe > 0 && teto > 0 ? Math.max(0.0, t - t0) : 0.0);
  }

  /** Posição da pedra enquanto flutua: subida saturada até o teto, balanço leve (atenuado perto do chão) e tremor pela fase {@code ph}. Retorna {dx,y,dz}. */
  static double[] flutuando(double t, double t0, double teto, double sobe, boolean jaNoAr,
      double ph, double trem, double s) {
    // The rise approaches teto exponentially with initial speed sobe and never exceeds teto.
    double a = t - t0, y = jaNoAr ? teto
        : (a <= 0 || sobe <= 0 ? 0 : teto * (1 - Math.exp(-a * sobe / teto)));
    return new double[]{trem * Math.sin(t * 23 + ph),
        y + 0.05 * s * Math.sin(t * 1.7 + ph) * clamp(y / (0.25 * s), 0, 1),
        trem * Math.sin(t * 29 + 2 * ph)};
  }

}
