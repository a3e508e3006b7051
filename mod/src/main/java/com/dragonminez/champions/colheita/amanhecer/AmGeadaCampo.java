package com.dragonminez.champions.colheita.amanhecer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Campo da geada em 960x540: instante de chegada (T), pigmento dos ramos (RG),
 * chegada das trincas (CA) e cobertura das trincas (CC).
 */
public final class AmGeadaCampo {

  public static final int W = 960, H = 540;

  /** Ponto, em fração da tela, de onde nasce o floco central. */
  public static final double FLOCO_X = 0.655, FLOCO_Y = 0.370;

  /** Centro, em fração da tela, do sistema de trincas principal. */
  public static final double IMPACTO_X = 0.52, IMPACTO_Y = 0.50;

  public final float[] T;
  public final float[] RG;
  public final float[] CA;
  public final float[] CC;

  /**
   * Fixed seed. Every r() call advances one shared sequence, so adding, removing or reordering a
   * draw changes everything generated after it.
   */
  private final AmMotor.Mulberry rnd = new AmMotor.Mulberry(0x6EADA2L);
  private int nR;
  private static final double K = 1.0;

  private AmGeadaCampo() {
    T = new float[W * H]; RG = new float[W * H];
    CA = new float[W * H]; CC = new float[W * H];
    // 9 marks "not reached". T and CA keep minimums, and later steps test < 9 to find reached
    // pixels.
    Arrays.fill(T, 9f);
    Arrays.fill(CA, 9f);
  }

  public static AmGeadaCampo gerar() { AmGeadaCampo c = new AmGeadaCampo(); c.construir(); return c; }

  private double r() { return rnd.proximo(); }

  /** Hash inteiro de três valores, em [0, 1). */
  public static double hash(int a, int b, int c) {
    int h = a * 374761393 ^ b * 668265263 ^ c * 1274126177;
    h = (h ^ (h >>> 13)) * 1274126177;
    // Masking with 0xFFFFFFFFL reads h as unsigned, so dividing by 2^32 stays in [0, 1). For
    // example, h = -1 gives 4294967295/4294967296.
    return (((h ^ (h >>> 16)) & 0xFFFFFFFFL) / 4294967296d);
  }

  static double ruido(double x, double y, int s) {
    int i = (int) Math.floor(x), j = (int) Math.floor(y);
    double fx = x - i, fy = y - j;
    double u = fx * fx * (3 - 2 * fx), v = fy * fy * (3 - 2 * fy);
    double a = hash(i, j, s), b = hash(i + 1, j, s), c = hash(i, j + 1, s), d = hash(i + 1, j + 1, s);
    // Bilinear blend with smoothstep weights. As a convex mix of four hashes, it stays in [0, 1).
    return a + (b - a) * u + (c - a) * v + (a - b - c + d) * u * v;
  }

  /** Disco suave: guarda o menor instante de chegada em T e o maior peso em RG. */
  private void disco(double cx, double cy, double r, double t0, double vLado, double peso) {
    int x0 = (int) Math.max(0, Math.floor(cx - r - 1)), x1 = (int) Math.min(W - 1, Math.ceil(cx + r + 1));
    int y0 = (int) Math.max(0, Math.floor(cy - r - 1)), y1 = (int) Math.min(H - 1, Math.ceil(cy + r + 1));
    double rr = Math.max(r, 0.9);
    for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) {
      double dx = x + .5 - cx, dy = y + .5 - cy, d = Math.sqrt(dx * dx + dy * dy);
      if (d > r + .8) continue;
      int i = y * W + x;
      double ta = t0 + d / vLado;
      if (ta < T[i]) T[i] = (float) ta;
      double q = d / (rr + .4);
      // Weight falls to 0 toward the edge, and min(1, r + .8 - d) softens the last 0.8 px. rr
      // floors the radius at 0.9, so discs thinner than that still get weight near their centre.
      double p = Math.max(0, 1 - q * q) * Math.min(1, r + .8 - d) * peso;
      if (p > RG[i]) RG[i] = (float) p;
    }
  }

  /** Ramo da geada: afina até a ponta e solta sub-ramos até o nível 3;
   *  no máximo 60000 ramos ao todo. */
  private void ramo(double x, double y, double a, double L, double larg, double t0, double v, int niv) {
    // nR is never reset, so the 60000 cap counts every branch of the field. Corner branches are
    // drawn first and take their share before the edge branches and the flake.
    if (++nR > 60000) return;
    double ds = Math.max(.7, Math.min(1.6, larg * .5));
    double curv = (r() - .5) * (niv == 0 ? .004 : .010) * K, s = 0;
    double prox = ((niv == 0 ? 9 : 3.5) * K) + r() * (5 * K);
    int lado = r() < .5 ? -1 : 1;
    while (s < L) {
      double f = s / L;
      double w = Math.max(.5, larg * Math.pow(1 - f, .85));
      double t = t0 + s / v;
      disco(x, y, w, t, v * .22, niv == 0 ? 1 : (niv == 1 ? .82 : (niv == 2 ? .66 : .5)));
      if (niv < 3 && s >= prox) {
        double Lf = L * (niv == 0 ? .34 : (niv == 1 ? .42 : .50)) * Math.pow(1 - f, .85) * (.55 + r() * .60);
        // Branches shorter than 2.2 px are dropped, but the next spawn point still moves on.
        if (Lf > 2.2) {
          boolean par = niv == 0 || r() < .55;
          if (par) {
            for (int sd = -1; sd <= 1; sd += 2)
              ramo(x, y, a + sd * (Math.PI / 3 + (r() - .5) * .16), Lf, Math.max(.5, w * .60), t + .003, v * .8, niv + 1);
          } else {
            ramo(x, y, a + lado * (Math.PI / 3 + (r() - .5) * .16), Lf, Math.max(.5, w * .60), t + .003, v * .8, niv + 1);
          }
          lado = -lado;
        }
        prox = s + ((niv == 0 ? 6 + larg * 2.4 : (niv == 1 ? 4 + larg * 1.6 : 3)) * K) * (.7 + r() * .7);
      }
      x += Math.cos(a) * ds; y += Math.sin(a) * ds;
      a += curv + (r() - .5) * .035; s += ds;
      if (x < -40 || x > W + 40 || y < -40 || y > H + 40) break;
    }
  }

  /** Ponto de partida e ângulo para dentro na borda dada
   *  (0 topo, 1 base, 2 esquerda, 3 direita). */
  private static double[] borda(int lado, double p) {
    return lado == 0 ? new double[]{p, -2, Math.PI / 2}
        : lado == 1 ? new double[]{p, H + 2, -Math.PI / 2}
            : lado == 2 ? new double[]{-2, p, 0} : new double[]{W + 2, p, Math.PI};
  }

  /** Segmento com espessura: guarda a menor chegada em CA e a maior
   *  cobertura em CC. */
  private void linha(double x0, double y0, double x1, double y1, double w, double a0, double a1) {
    int xa = (int) Math.max(0, Math.floor(Math.min(x0, x1) - w - 1)), xb = (int) Math.min(W - 1, Math.ceil(Math.max(x0, x1) + w + 1));
    int ya = (int) Math.max(0, Math.floor(Math.min(y0, y1) - w - 1)), yb = (int) Math.min(H - 1, Math.ceil(Math.max(y0, y1) + w + 1));
    double dx = x1 - x0, dy = y1 - y0, l2 = dx * dx + dy * dy;
    // A zero-length segment makes u 0, so it draws a round dot instead of dividing by zero.
    if (l2 == 0) l2 = 1;
    for (int y = ya; y <= yb; y++) for (int x = xa; x <= xb; x++) {
      double px = x + .5 - x0, py = y + .5 - y0;
      double u = Math.max(0, Math.min(1, (px * dx + py * dy) / l2));
      double ex = px - u * dx, ey = py - u * dy;
      double d = Math.sqrt(ex * ex + ey * ey);
      // Coverage is full within w/2 of the line and fades to 0 over the next pixel. For w = 1.8,
      // it is 1 at d = 0.4 and 0 at d = 1.4.
      double cob = Math.max(0, Math.min(1, w * .5 + .5 - d));
      if (cob <= 0) continue;
      int i = y * W + x;
      double ar = a0 + (a1 - a0) * u;
      if (ar < CA[i]) CA[i] = (float) ar;
      if (cob > CC[i]) CC[i] = (float) cob;
    }
  }

  /** Sistema de trincas: centro em fração da tela, faixa de chegada a0..a1,
   *  número de radiais e alcance em fração da largura. */
  private record Sist(double x, double y, double a0, double a1, int n, double L) {}

  /** Chegada numa trinca à distância {@code d} do centro do sistema. */
  private double arr(Sist S, double d) {
    double Dmax = S.L * W;
    // The exponent .85 front-loads arrival: halfway to Dmax gives 0.5^.85 ≈ 0.555 of the a0..a1
    // range. Beyond Dmax the value stays at a1.
    return S.a0 + (S.a1 - S.a0) * Math.pow(Math.min(1, d / Dmax), .85);
  }

  /** Trinca em segmentos de 12 a 34 px que afina ao longo do percurso e
   *  solta galhos (16% dos passos) até a profundidade 2. */
  private void trinca(Sist S, double x, double y, double a, double L, double w, double d0, int prof, List<double[]> pts) {
    double dir = a;
    for (double s = 0; s < L; ) {
      double seg = (12 + r() * 22) * K;
      double a2 = dir + (r() - .5) * .42;
      double x2 = x + Math.cos(a2) * seg, y2 = y + Math.sin(a2) * seg;
      double ww = Math.max(.7, w * (1 - (s / L) * .6));
      linha(x, y, x2, y2, ww, arr(S, d0 + s), arr(S, d0 + s + seg));
      // Only main radials collect points; sub-branches pass null, so transversals attach to
      // radials only. The third value is the path length from the centre.
      if (pts != null) pts.add(new double[]{x2, y2, d0 + s + seg});
      if (prof < 2 && r() < .16) {
        double sinal = r() < .5 ? -1 : 1;
        double ang = a2 + sinal * (.5 + r() * .5);
        double tam = (L - s) * (.30 + r() * .30), wr = ww * .75;
        trinca(S, x2, y2, ang, tam, wr, d0 + s + seg, prof + 1, null);
      }
      // Heading eases 15% toward each segment's jittered angle, so the crack wanders without sharp
      // turns.
      x = x2; y = y2; dir = dir * .85 + a2 * .15;
      s += seg;
    }
  }

  private void construir() {
    double[][] cantos = {{0, 0, Math.PI / 4}, {W, 0, 3 * Math.PI / 4}, {0, H, -Math.PI / 4}, {W, H, -3 * Math.PI / 4}};

    for (double[] c : cantos) {
      int n = 3 + (int) Math.floor(r() * 2);
      for (int j = 0; j < n; j++) {
        double x = c[0] + (r() - .5) * 8, y = c[1] + (r() - .5) * 8;
        double a = c[2] + (j - (n - 1) / 2.0) * .4 + (r() - .5) * .18;
        double L = H * (.40 + r() * .26), larg = (3 + r() * 1.2) * K, t0 = r() * .05;
        ramo(x, y, a, L, larg, t0, 1500, 0);
      }
    }
    /* ramos vindos das bordas; os do meio de cada borda partem mais tarde. */
    for (int lado = 0; lado < 4; lado++) {
      int comp = lado < 2 ? W : H;
      for (double p = 70 + r() * 50; p < comp - 70; p += 100 + r() * 75) {
        double meio = 1 - Math.abs(p / comp - .5) * 2;
        double[] b = borda(lado, p);
        double a = b[2] + (r() - .5) * 1;
        double L = H * (.26 + r() * .22) * (lado < 2 ? 1 : 1.15), larg = (2.4 + r()) * K;
        double t0 = .05 + meio * .17 + r() * .05;
        ramo(b[0], b[1], a, L, larg, t0, 1250, 0);
      }
    }
    for (int lado = 0; lado < 4; lado++) {
      int comp = lado < 2 ? W : H;
      for (double p = 130 + r() * 60; p < comp - 100; p += 190 + r() * 120) {
        double[] b = borda(lado, p);
        double a = b[2] + (r() - .5) * .7;
        double L = H * (.38 + r() * .2) * (lado < 2 ? 1 : 1.3), larg = (2 + r() * .8) * K;
        double t0 = .30 + r() * .22;
        ramo(b[0], b[1], a, L, larg, t0, 900, 0);
      }
    }

    /* floco central de seis braços. */
    double rot = r() * Math.PI;
    // The start equals FLOCO_X·W and FLOCO_Y·H: 0.655·960 = 628.8 and 0.370·540 = 199.8.
    for (int j = 0; j < 6; j++)
      ramo(628.8000000000001, 199.8, rot + j * Math.PI / 3, 145.8 * K, 2.4 * K, 0, 850, 0);

    /* ---- campo ----
       custo por pixel para a frente se espalhar a partir dos ramos. */
    float[] custo = new float[W * H];
    for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
      double n = ruido(x / 28.0, y / 28.0, 3) * .6 + ruido(x / 8.0, y / 8.0, 5) * .4;
      double ruv = ruido(x / 3.0, y / 3.0, 9);
      double cx = (x / (double) W - .5) * 2, cy = (y / (double) H - .5) * 2;
      /* o centro custa mais: a geada chega lá por último. */
      double cen = Math.max(0, 1 - Math.sqrt(cx * cx * .8 + cy * cy));
      custo[y * W + x] = (float) ((1 / 560.0) * (.45 + 1.4 * n + .25 * (ruv - .5)) * (1 + .9 * cen));
    }
    float[] Tr = T.clone();
    for (int i = 0; i < W * H; i++) if (T[i] < 9) T[i] = (float) (T[i] + .06);
    double S2 = Math.sqrt(2);
    /* varreduras de distância, para frente e para trás, três vezes. */
    for (int it = 0; it < 3; it++) {
      for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
        int i = y * W + x;
        double c = custo[i], v = T[i];
        if (x > 0) v = Math.min(v, T[i - 1] + c);
        if (y > 0) { v = Math.min(v, T[i - W] + c); if (x > 0) v = Math.min(v, T[i - W - 1] + c * S2);
          if (x < W - 1) v = Math.min(v, T[i - W + 1] + c * S2); }
        T[i] = (float) v;
      }
      for (int y = H - 1; y >= 0; y--) for (int x = W - 1; x >= 0; x--) {
        int i = y * W + x;
        double c = custo[i], v = T[i];
        if (x < W - 1) v = Math.min(v, T[i + 1] + c);
        if (y < H - 1) { v = Math.min(v, T[i + W] + c); if (x < W - 1) v = Math.min(v, T[i + W + 1] + c * S2);
          if (x > 0) v = Math.min(v, T[i + W - 1] + c * S2); }
        T[i] = (float) v;
      }
    }
    // Branch pixels get back their own earlier times from Tr. Only the spread front carries the
    // .06 delay added before the sweeps.
    for (int i = 0; i < W * H; i++) if (Tr[i] < T[i]) T[i] = Tr[i];
    double mx = 0;
    for (int i = 0; i < W * H; i++) if (T[i] > mx) mx = T[i];
    for (int i = 0; i < W * H; i++) T[i] = (float) (T[i] / mx * .96);

    // Arrival ranges overlap and rise, so the system at IMPACTO_X/Y cracks last.
    Sist[] sist = {
        new Sist(.30, .64, 0, .42, 4, .24),
        new Sist(.75, .27, .28, .70, 3, .20),
        new Sist(IMPACTO_X, IMPACTO_Y, .55, 1.00, 8, .36),
    };
    for (int si = 0; si < sist.length; si++) {
      Sist S = sist[si]; double Dmax = S.L * W;
      double a0 = r() * 6.28;
      List<List<double[]>> radiais = new ArrayList<>();
      for (int j = 0; j < S.n; j++) {
        List<double[]> pts = new ArrayList<>();
        pts.add(new double[]{S.x * W, S.y * H, 0});
        double a = a0 + (j / (double) S.n) * 6.2832 + (r() - .5) * .40;
        double L = Dmax * (.60 + r() * .40);
        trinca(S, S.x * W, S.y * H, a, L, 1.8, 0, 0, pts);
        radiais.add(pts);
      }
      /* só no último sistema: trincas transversais ligando radiais vizinhas. */
      if (si == sist.length - 1) {
        for (double rr : new double[]{.16, .36, .62}) {
          double R0 = rr * Dmax;
          for (int j = 0; j < radiais.size(); j++) {
            List<double[]> A = radiais.get(j), B = radiais.get((j + 1) % radiais.size());
            if (r() < .18) continue;
            double[] pa = perto(A, R0), pb = perto(B, R0);
            double mx2 = (pa[0] + pb[0]) / 2 + (r() - .5) * 10 * K;
            double my2 = (pa[1] + pb[1]) / 2 + (r() - .5) * 10 * K;
            // Transversals arrive at 1.15·R0, then +8 and +16 px past it. 18% of links are
            // skipped, and (j + 1) % size joins the last radial to the first.
            double ar = R0 * 1.15;
            linha(pa[0], pa[1], mx2, my2, 1 * K, arr(S, ar), arr(S, ar + 8));
            linha(mx2, my2, pb[0], pb[1], 1 * K, arr(S, ar + 8), arr(S, ar + 16));
          }
        }
      }
    }

    /* duas passadas estendendo CA aos vizinhos ainda sem trinca. */
    for (int it = 0; it < 2; it++) {
      // Reads from a copy so that each pass grows the cracks by exactly one pixel. Border pixels
      // are never filled here.
      float[] C2 = CA.clone();
      for (int y = 1; y < H - 1; y++) for (int x = 1; x < W - 1; x++) {
        int i = y * W + x;
        if (C2[i] < 9f) continue;
        float m = Math.min(Math.min(C2[i - 1], C2[i + 1]), Math.min(C2[i - W], C2[i + W]));
        if (m < 9f) CA[i] = m;
      }
    }
  }

  private static double[] perto(List<double[]> L, double R0) {
    double[] m = L.get(0);
    // Strict < keeps the earliest point on ties. Index 0 is the centre, at distance 0.
    for (double[] p : L) if (Math.abs(p[2] - R0) < Math.abs(m[2] - R0)) m = p;
    return m;
  }

  /** RGBA intercalado, linha 0 embaixo: R=T · G=RG · B=CA (até 2) · A=CC. */
  public float[] rgbaGl() {
    float[] o = new float[W * H * 4];
    for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
      // Rows are flipped so that row 0 is the bottom. CA is clamped to 2, so the 9 sentinel is
      // stored as 2.
      int i = y * W + x, yg = H - 1 - y, j = (yg * W + x) * 4;
      o[j] = T[i]; o[j + 1] = RG[i];
      o[j + 2] = Math.min(CA[i], 2f); o[j + 3] = CC[i];
    }
    return o;
  }
}
