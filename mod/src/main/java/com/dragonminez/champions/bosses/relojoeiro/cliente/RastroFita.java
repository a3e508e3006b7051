package com.dragonminez.champions.bosses.relojoeiro.cliente;

/**
 * Matemática pura da fita do rastro: Catmull-Rom centrípeta sobre as amostras, subdivisão em
 * memória fixa, lados da tira, envelopes e texturas geradas.
 */
public final class RastroFita {

  // Capacidade máxima da tira resolvida.
  public static final int MAX = 512;
  // Distância-alvo entre vértices (blocos). O passo cresce com a distância do trecho à câmera
  // (a cada PASSO_DIST blocos), e SUB_MAX limita as subdivisões de cada segmento.
  public static final double PASSO = 0.4;
  public static final double PASSO_DIST = 14.0;
  public static final int SUB_MAX = 8;
  // Tamanho das texturas geradas: U ao longo da tira, V na largura.
  public static final int TEX_L = 128;
  public static final int TEX_A = 32;

  private RastroFita() {}

  // Buffer resolvido por entidade, reutilizado.
  public static final class Tira {
    // Número de vértices válidos.
    public int n;
    public final double[] x = new double[MAX];
    public final double[] y = new double[MAX];
    public final double[] z = new double[MAX];
    // Tempo de cada vértice, interpolado entre as amostras.
    public final double[] t = new double[MAX];
    // Comprimento de arco de cada vértice até o último (0 no último).
    public final double[] s = new double[MAX];
    // Largura total por vértice.
    public final float[] w = new float[MAX];
    // Alfa e brilho por vértice.
    public final float[] a = new float[MAX];
    public final float[] b = new float[MAX];
    // Coordenada U da textura.
    public final float[] u = new float[MAX];
    // Meio-deslocamento lateral da tira em cada vértice.
    public final double[] lx = new double[MAX];
    public final double[] ly = new double[MAX];
    public final double[] lz = new double[MAX];
    // Cor do corpo e do brilho (RGB 0..1).
    public final float[] cor = new float[3];
    public final float[] corBrilho = new float[3];
  }

  // Memória de trabalho da subdivisão, compartilhada (uso sequencial).
  private static final int[] subdiv = new int[MAX];
  private static final double[] tmpX = new double[MAX];
  private static final double[] tmpY = new double[MAX];
  private static final double[] tmpZ = new double[MAX];
  private static final double[] tmpT = new double[MAX];

  // Intervalo de nó da parametrização centrípeta: raiz da distância entre dois pontos.
  private static double raizDaDistancia(double ax, double ay, double az, double bx, double by, double bz) {
    double dx = bx - ax;
    double dy = by - ay;
    double dz = bz - az;
    // Distance to the power 0.5 gives the centripetal knot spacing. The 1e-4 floor keeps the knots
    // strictly increasing, so no divisor in catmullRom is ever zero.
    return Math.max(Math.sqrt(Math.sqrt(dx * dx + dy * dy + dz * dz)), 1e-4);
  }

  /**
   * Barry–Goldman pyramid form. It needs k0 < k1 < k2 < k3 and tu in [k1, k2], and then returns v1
   * at k1 and v2 at k2.
   */
  private static double catmullRom(double v0, double v1, double v2, double v3, double k0, double k1, double k2, double k3, double t) {
    double a1 = (k1 - t) / (k1 - k0) * v0 + (t - k0) / (k1 - k0) * v1;
    double a2 = (k2 - t) / (k2 - k1) * v1 + (t - k1) / (k2 - k1) * v2;
    double a3 = (k3 - t) / (k3 - k2) * v2 + (t - k2) / (k3 - k2) * v3;
    double b1 = (k2 - t) / (k2 - k0) * a1 + (t - k0) / (k2 - k0) * a2;
    double b2 = (k3 - t) / (k3 - k1) * a2 + (t - k1) / (k3 - k1) * a3;
    return (k2 - t) / (k2 - k1) * b1 + (t - k1) / (k2 - k1) * b2;
  }

  // Extrapolação linear para índices de controle além das duas bordas.
  private static double extrapolar(double[] arr, int inicio, int n, int mod, int idx) {
    // Before the first sample, the phantom point mirrors the second through the first (2·p0 − p1).
    // Past the last, it mirrors the second-to-last. With n = 1 both give p0. Indices wrap by mod,
    // so the arrays can be ring buffers starting at inicio.
    if (idx < 0) return 2.0 * arr[inicio % mod] - arr[(inicio + Math.min(1, n - 1)) % mod];
    if (idx >= n) return 2.0 * arr[(inicio + n - 1) % mod] - arr[(inicio + Math.max(0, n - 2)) % mod];
    return arr[(inicio + idx) % mod];
  }

  // Ponto da curva no segmento seg, avaliado no parâmetro t em [0,1] pela Catmull-Rom
  // centrípeta. Cordas degeneradas viram interpolação linear.
  static void ponto(double[] xs, double[] ys, double[] zs, int inicio, int n, int mod, int seg, double t, double[] saida) {
    double x0 = extrapolar(xs, inicio, n, mod, seg - 1), y0 = extrapolar(ys, inicio, n, mod, seg - 1), z0 = extrapolar(zs, inicio, n, mod, seg - 1);
    double x1 = extrapolar(xs, inicio, n, mod, seg), y1 = extrapolar(ys, inicio, n, mod, seg), z1 = extrapolar(zs, inicio, n, mod, seg);
    double x2 = extrapolar(xs, inicio, n, mod, seg + 1), y2 = extrapolar(ys, inicio, n, mod, seg + 1), z2 = extrapolar(zs, inicio, n, mod, seg + 1);
    double x3 = extrapolar(xs, inicio, n, mod, seg + 2), y3 = extrapolar(ys, inicio, n, mod, seg + 2), z3 = extrapolar(zs, inicio, n, mod, seg + 2);
    double chx = x2 - x1, chy = y2 - y1, chz = z2 - z1;
    // t is clamped at 0, so t <= 0 returns p1 exactly.
    if (t <= 0 || chx * chx + chy * chy + chz * chz < 1e-12) {
      // Parâmetro nulo ou corda degenerada: interpolação linear, com t não negativo.
      t = Math.max(0.0, t);
      saida[0] = x1 + chx * t; saida[1] = y1 + chy * t; saida[2] = z1 + chz * t;
      return;
    }
    // Returning p2 exactly makes consecutive segments meet with no seam.
    if (t >= 1.0) { saida[0] = x2; saida[1] = y2; saida[2] = z2; return; }
    double t0 = 0.0;
    double t1 = t0 + raizDaDistancia(x0, y0, z0, x1, y1, z1);
    double t2 = t1 + raizDaDistancia(x1, y1, z1, x2, y2, z2);
    double t3 = t2 + raizDaDistancia(x2, y2, z2, x3, y3, z3);
    // Maps t in [0,1] onto the knot interval [t1, t2].
    double tu = t1 + (t2 - t1) * t;
    saida[0] = catmullRom(x0, x1, x2, x3, t0, t1, t2, t3, tu);
    saida[1] = catmullRom(y0, y1, y2, y3, t0, t1, t2, t3, tu);
    saida[2] = catmullRom(z0, z1, z2, z3, t0, t1, t2, t3, tu);
    // Resultado não finito: recai na interpolação linear.
    if (!Double.isFinite(saida[0]) || !Double.isFinite(saida[1]) || !Double.isFinite(saida[2])) {
      saida[0] = x1 + chx * t; saida[1] = y1 + chy * t; saida[2] = z1 + chz * t;
    }
  }

  // Ponto da curva endereçado por progresso t em [0,1]: 0 é o ponto mais recente, 1 o mais antigo.
  // Exige ao menos três pontos.
  public static boolean noCaminho(double[] xs, double[] ys, double[] zs, int inicio, int n, int mod, double t, double[] saida) {
    if (n < 3) return false;
    // The last sample is the newest. Example: n = 5 and t = 0.3 give pos = 2.8, which is segment 2
    // at fraction 0.8.
    double pos = (n - 1) * (1.0 - Math.max(0.0, Math.min(1.0, t)));
    int seg = (int) Math.floor(pos);
    // At t = 0, pos is n − 1, a segment with no end point. Clamping to n − 2 with fraction 1
    // yields the last sample.
    if (seg >= n - 1) seg = n - 2;
    ponto(xs, ys, zs, inicio, n, mod, seg, pos - seg, saida);
    return true;
  }

  // Suaviza as últimas amostras (até MAX) numa tira subdividida pela Catmull-Rom. Amostras
  // consecutivas quase coincidentes são fundidas, guardando o maior tempo.
  private static final double[] P = new double[3];

  /**
   * Reads xs[i−MAX..i−1] directly with no wrap, so i counts the filled samples. It uses the static
   * scratch arrays and P, so calls must not overlap. Fewer than two distinct samples leave tira.n
   * = 0.
   */
  public static void suavizar(double[] xs, double[] ys, double[] zs, double[] ts, int i, double cx, double cy, double cz, Tira tira) {
    tira.n = 0;
    if (i < 2) return;
    int inicio = Math.max(0, i - MAX);
    double[] tx = tmpX, ty = tmpY, tz = tmpZ, tt = tmpT;
    int cnt = 0;
    for (int j = inicio; j < i; j++) {
      if (cnt > 0) {
        double dx = xs[j] - tx[cnt - 1], dy = ys[j] - ty[cnt - 1], dz = zs[j] - tz[cnt - 1];
        // A squared distance of 1e-6 means the samples are less than 0.001 blocks apart.
        if (dx * dx + dy * dy + dz * dz < 1e-6) { tt[cnt - 1] = Math.max(tt[cnt - 1], ts[j]); continue; }
      }
      tx[cnt] = xs[j]; ty[cnt] = ys[j]; tz[cnt] = zs[j]; tt[cnt] = ts[j]; cnt++;
    }
    if (cnt < 2) return;

    // The scratch arrays start at 0 and cnt <= MAX, so passing tx.length as mod never wraps.
    int base = 0;
    // Starts at 1 for the final sample appended after the loop.
    int total = 1;
    for (int k = 0; k + 1 < cnt; k++) {
      int a = base + k;
      int b = a + 1;
      double dx = tx[b] - tx[a], dy = ty[b] - ty[a], dz = tz[b] - tz[a];
      double comp = Math.sqrt(dx * dx + dy * dy + dz * dz);
      double mx = (tx[a] + tx[b]) * 0.5 - cx, my = (ty[a] + ty[b]) * 0.5 - cy, mz = (tz[a] + tz[b]) * 0.5 - cz;
      // Perto da câmera o trecho rende mais subdivisões; longe, menos.
      double dens = PASSO * Math.max(1.0, Math.sqrt(mx * mx + my * my + mz * mz) / PASSO_DIST);
      // A NaN length would cast to 0 subdivisions, so it is forced to 1.
      int sub = Double.isFinite(comp) ? (int) Math.max(1, Math.min(SUB_MAX, Math.ceil(comp / dens))) : 1;
      subdiv[k] = sub;
      total += sub;
    }
    // Se a soma passar da capacidade, divide as subdivisões até caber.
    while (total > MAX) {
      total = 1;
      for (int k = 0; k + 1 < cnt; k++) {
        subdiv[k] = Math.max(1, subdiv[k] / 2);
        total += subdiv[k];
      }
    }

    int o = 0;
    for (int seg = 0; seg + 1 < cnt; seg++) {
      int nsub = subdiv[seg];
      for (int s = 0; s < nsub; s++) {
        // frac stops short of 1. Each segment's end is the next segment's start, and the last
        // sample is added after the loop.
        double frac = (double) s / nsub;
        ponto(tx, ty, tz, base, cnt, tx.length, seg, frac, P);
        tira.x[o] = P[0];
        tira.y[o] = P[1];
        tira.z[o] = P[2];
        // Time is linear in the curve parameter, not in arc length.
        tira.t[o] = tt[base + seg] + (tt[base + seg + 1] - tt[base + seg]) * frac;
        o++;
      }
    }
    tira.x[o] = tx[base + cnt - 1];
    tira.y[o] = ty[base + cnt - 1];
    tira.z[o] = tz[base + cnt - 1];
    tira.t[o] = tt[base + cnt - 1];
    o++;
    tira.n = o;
    comprimentos(tira);
  }

  // Comprimento de arco de cada vértice até o último.
  public static void comprimentos(Tira tira) {
    // s[0] ends up as the total length of the strip.
    int n = tira.n;
    if (n <= 0) return;
    tira.s[n - 1] = 0;
    for (int i = n - 2; i >= 0; i--) {
      double dx = tira.x[i + 1] - tira.x[i], dy = tira.y[i + 1] - tira.y[i], dz = tira.z[i + 1] - tira.z[i];
      tira.s[i] = tira.s[i + 1] + Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
  }

  // Meio-deslocamento lateral da tira em cada vértice (meia largura como amplitude),
  // perpendicular à tangente e à direção do olho. Onde isso degenera, mantém o lado do vértice
  // anterior; no primeiro, usa um lado horizontal.
  public static void lados(Tira tira, double cx, double cy, double cz) {
    // tira.w must be filled before this call. A non-finite width gives a zero offset.
    double nx = 0, ny = 0, nz = 0;
    boolean tem = false;
    for (int k = 0; k < tira.n; k++) {
      int prev = Math.max(0, k - 1);
      int next = Math.min(tira.n - 1, k + 1);
      double tx = tira.x[next] - tira.x[prev], ty = tira.y[next] - tira.y[prev], tz = tira.z[next] - tira.z[prev];
      double rx = tira.x[k] - cx, ry = tira.y[k] - cy, rz = tira.z[k] - cz;
      // u is the tangent crossed with the view ray, so the strip turns its face to the camera.
      double ux = ty * rz - tz * ry, uy = tz * rx - tx * rz, uz = tx * ry - ty * rx;
      double m = Math.sqrt(ux * ux + uy * uy + uz * uz);
      double tangente = Math.sqrt(tx * tx + ty * ty + tz * tz);
      double radial = Math.sqrt(rx * rx + ry * ry + rz * rz);
      // u is accepted only when the sine of the angle between tangent and view ray exceeds 1e-6. A
      // tangent along the line of sight keeps the previous side.
      if (m > 1e-6 * Math.max(1e-9, tangente * radial) && m > 1e-12 && Double.isFinite(m)) {
        nx = ux / m; ny = uy / m; nz = uz / m;
        tem = true;
      } else if (!tem) {
        // This is a horizontal vector perpendicular to the view ray. With the camera straight
        // above or below the vertex, the x axis is used.
        double px = rz, pz = -rx;
        double mp = Math.sqrt(px * px + pz * pz);
        if (mp > 1e-9) {
          nx = px / mp; ny = 0; nz = pz / mp;
        } else {
          nx = 1; ny = 0; nz = 0;
        }
        tem = true;
      }
      double meia = Double.isFinite(tira.w[k]) ? tira.w[k] * 0.5 : 0.0;
      tira.lx[k] = nx * meia;
      tira.ly[k] = ny * meia;
      tira.lz[k] = nz * meia;
    }
  }

  // U da textura: tempo em segundos desde o segundo inteiro do primeiro vértice.
  public static void coordU(Tira tira) {
    // tira.t is in milliseconds. Example: t[0] = 12345.6 gives base 12000 and u = 0.3456. A
    // whole-second base keeps u small for float precision and keeps the pattern tied to time as
    // the first vertex changes.
    if (tira.n <= 0) return;
    double base = Math.floor(tira.t[0] / 1000.0) * 1000.0;
    for (int i = 0; i < tira.n; i++) {
      tira.u[i] = (float) ((tira.t[i] - base) / 1000.0);
    }
  }

  // Quatro cantos do quad entre os vértices i e i+1, sem alocação: ordem
  // topo-1, base-1, base-2, topo-2.
  public static void cantos(Tira tira, int i, double[] out) {
    // out needs 12 entries, and i + 1 must be below tira.n.
    int j = i + 1;
    out[0] = tira.x[i] + tira.lx[i]; out[1] = tira.y[i] + tira.ly[i]; out[2] = tira.z[i] + tira.lz[i];
    out[3] = tira.x[i] - tira.lx[i]; out[4] = tira.y[i] - tira.ly[i]; out[5] = tira.z[i] - tira.lz[i];
    out[6] = tira.x[j] - tira.lx[j]; out[7] = tira.y[j] - tira.ly[j]; out[8] = tira.z[j] - tira.lz[j];
    out[9] = tira.x[j] + tira.lx[j]; out[10] = tira.y[j] + tira.ly[j]; out[11] = tira.z[j] + tira.lz[j];
  }

  // ===== Envelopes da fita. =====

  private static double clamp01(double v) {
    return Math.max(0.0, Math.min(1.0, v));
  }

  /**
   * Smoothstep. e0 must differ from e1.
   */
  static double ss(double e0, double e1, double x) {
    double t = clamp01((x - e0) / (e1 - e0));
    return t * t * (3.0 - 2.0 * t);
  }

  // Largura total: base × afinamento linear × fim suave × faixa por velocidade.
  public static float larguraRastro(float largura, double progresso, double velocidade) {
    // Width reaches zero at progress 1. Speed 0 keeps 30% of the width, and speed 0.9 or more
    // keeps all of it. Example: progresso 0.5 and velocidade 0.45 give 0.7 × 1 × 0.65 = 0.455 ×
    // largura.
    if (!Double.isFinite(progresso) || !Double.isFinite(velocidade)) return 0;
    // Fim suave nos últimos 14% do progresso.
    return (float) (largura * (1.0 - 0.6 * clamp01(progresso))
        * (1.0 - ss(0.86, 1.0, progresso))
        * (0.3 + 0.7 * ss(0.0, 0.9, velocidade)));
  }

  // Alfa do rastro: decai quadraticamente ao longo do progresso.
  public static float alfaRastro(double progresso) {
    if (!Double.isFinite(progresso)) return 0;
    // 0.55 at progress 0, 0.1375 at 0.5, and 0 at 1.
    double t = 1.0 - clamp01(progresso);
    return (float) (t * t * 0.55);
  }

  // Alfa da cabeça: de 0.35 a 1 conforme o progresso.
  public static float alfaCabeca(double progresso) {
    // Non-finite input gives 0, not the 0.35 floor.
    return Double.isFinite(progresso) ? (float) (0.35 + 0.65 * ss(0.0, 0.8, progresso)) : 0;
  }

  // Desconto de proximidade: some perto da câmera.
  public static float pertoDaCamera(double distancia) {
    // Zero within 0.6 blocks of the camera and full beyond 2.2.
    return Double.isFinite(distancia) ? (float) ss(0.6, 2.2, distancia) : 0;
  }

  // Pulso do brilho: onda que corre pela fita, mais rápida quando rapido.
  public static float pulso(double tempo, double fase, boolean rapido) {
    // Crests sit where onda is a whole number. Along fase they are 1/4.5 apart when rapido is set
    // and 1/2 apart otherwise.
    double onda = tempo * 0.9 - fase * (rapido ? 4.5 : 2.0);
    if (!Double.isFinite(onda)) return 1.0f;
    // The sixth power narrows each crest, and the result runs from 0.6 to 1.4. Non-finite input
    // returns 1, a neutral factor.
    return (float) (0.6 + 0.8 * Math.pow(0.5 + 0.5 * Math.cos(2 * Math.PI * (onda - Math.floor(onda))), 6));
  }

  // Distância circular em coordenada normalizada.
  private static double distanciaCircular(double p, double q) {
    // Example: 0.95 and 0.05 are 0.1 apart.
    double diff = Math.abs(p - q) % 1.0;
    return Math.min(diff, 1.0 - diff);
  }

  // Texturas da fita: U ao longo da tira, V na largura.

  // Corpo: branco com alfa pelo perfil da largura.
  public static int[] texturaCorpo() {
    // Sampling at pixel centres means rv and ru never reach 0 or 1. The circular distance in U
    // lets the texture tile seamlessly along the strip.
    int[] texturaRgba = new int[TEX_L * TEX_A];
    for (int v = 0; v < TEX_A; v++) {
      for (int u = 0; u < TEX_L; u++) {
        double rv = (v + 0.5) / TEX_A;
        double ru = (u + 0.5) / TEX_L;
        // Distância ao centro da largura (0 no meio, 1 na borda).
        double d = Math.abs(rv - 0.5) * 2.0;
        double forma = clamp01(Math.pow(Math.max(0.0, 1.0 - d * d), 1.2)
            // Faixa clara perto da borda.
            + Math.exp(-Math.pow((d - 0.72) / 0.07, 2)) * 0.22
            // Riscas transversais em U = 0 e U = 0.5.
            + (Math.exp(-Math.pow(distanciaCircular(ru, 0.00) / 0.020, 2)) * (1.0 - ss(0.70, 0.86, d)) * 0.45
            + Math.exp(-Math.pow(distanciaCircular(ru, 0.50) / 0.014, 2)) * (1.0 - ss(0.45, 0.60, d)) * 0.20))
            * (1.0 - ss(0.84, 0.97, d));
        // Rows are stored in order, with alpha in the top byte over white. forma stays in [0,1],
        // so alpha fits in a byte.
        texturaRgba[v * TEX_L + u] = ((int) Math.round(255.0 * forma)) << 24 | 0x00FFFFFF;
      }
    }
    return texturaRgba;
  }

  // Brilho: tons de cinza opacos com miolo, halo e riscas.
  public static int[] texturaBrilho() {
    int[] texturaRgba = new int[TEX_L * TEX_A];
    for (int v = 0; v < TEX_A; v++) {
      for (int u = 0; u < TEX_L; u++) {
        double rv = (v + 0.5) / TEX_A;
        double ru = (u + 0.5) / TEX_L;
        double d = Math.abs(rv - 0.5) * 2.0;
        double intensidade = clamp01(
            // Miolo estreito e halo largo.
            Math.exp(-Math.pow(d / 0.16, 2)) * 0.85
            + Math.exp(-Math.pow(d / 0.5, 2)) * 0.22
            // Riscas transversais em U = 0 e U = 0.5.
            + Math.exp(-Math.pow(distanciaCircular(ru, 0.00) / 0.020, 2)) * (1.0 - ss(0.78, 0.92, d)) * 1.00
            + Math.exp(-Math.pow(distanciaCircular(ru, 0.50) / 0.014, 2)) * (1.0 - ss(0.45, 0.60, d)) * 0.70)
            * (1.0 - ss(0.90, 1.0, d));
        // Multiplying by 0x010101 copies the byte into red, green and blue. intensity <= 1 keeps
        // the channels from spilling into each other.
        texturaRgba[v * TEX_L + u] = 0xFF000000 | (((int) Math.round(255.0 * intensidade)) * 0x010101);
      }
    }
    return texturaRgba;
  }

  // ===== ARGB para ABGR: troca os canais vermelho e azul. =====
  public static int abgr(int argb) {
    // Example: 0x11223344 becomes 0x11443322. Applying it twice returns the input.
    return (argb & 0xFF00FF00) | ((argb >>> 16) & 0xFF) | ((argb & 0xFF) << 16);
  }

}
