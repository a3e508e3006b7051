package com.dragonminez.champions.colheita.cliente;

import static com.dragonminez.champions.colheita.cliente.AmMundo.camX;
import static com.dragonminez.champions.colheita.cliente.AmMundo.camY;
import static com.dragonminez.champions.colheita.cliente.AmMundo.camZ;
import static com.dragonminez.champions.colheita.cliente.AmMundo.clamp;
import static com.dragonminez.champions.colheita.cliente.AmMundo.cv;
import static com.dragonminez.champions.colheita.cliente.AmMundo.eout;
import static com.dragonminez.champions.colheita.cliente.AmMundo.fx;
import static com.dragonminez.champions.colheita.cliente.AmMundo.fz;
import static com.dragonminez.champions.colheita.cliente.AmMundo.relogio;
import static com.dragonminez.champions.colheita.cliente.AmMundo.ss;

/** Cúpula do céu: estrelas, lua, eclipse, rachas, sol e corpos celestes. */
final class AmMundoCeu {

  private AmMundoCeu() {}

  /** Raio da cúpula do céu. */
  static final float RAIO = 100f;

  // -------- cúpula: faixas de elevação --------
  static final float[] ELEV =
      {-20f, -6f, 0f, 4f, 10f, 18f, 28f, 40f, 54f, 70f, 90f};
  static final int LON = 32;
  static final int NV = ELEV.length * LON;
  static final float[] VX = new float[NV];
  static final float[] VY = new float[NV];
  static final float[] VZ = new float[NV];
  static final int[] PLACA;
  static final int NP;

  // por placa: limiar e centro, recalculados só quando a direção de visada muda
  static float[] LIM; // limiar de consumo por placa
  static float[] PCX;
  static float[] PCY;
  static float[] PCZ;
  private static double limFx = Double.NaN, limFz = Double.NaN;

  static final float[] ECL = new float[3]; // direção da lua dos eclipses
  static final float[] SOL0 = new float[3]; // sol baixo
  static final float[] SOL1 = new float[3]; // sol alto
  static final float[] SOL = new float[3]; // sol interpolado entre os dois
  static final float[] NEVOA = new float[3]; // cor média do horizonte (distância)

  // tons da cúpula
  static final float[] ZEN = {0.040f, 0.016f, 0.080f};
  static final float[] MEIO = {0.140f, 0.063f, 0.247f};
  static final float[] HOR = {0.357f, 0.145f, 0.345f};
  static final float[] BAIXO = {0.070f, 0.030f, 0.110f};

  static final float[] A_ZEN = {0.240f, 0.400f, 0.720f};
  static final float[] A_MEIO = {0.620f, 0.400f, 0.640f};
  static final float[] A_ROSA = {0.980f, 0.560f, 0.550f};
  static final float[] A_OURO = {1.000f, 0.740f, 0.380f};
  static final float[] A_BAIXO = {0.480f, 0.300f, 0.360f};

  // nevoa do crepusculo/noite e do dia claro, pra mesclar
  static final float[] NEV_NOITE = {0.290f, 0.137f, 0.310f};
  static final float[] NEV_DIA = {0.620f, 0.420f, 0.440f};
  static final float[] NEV_LUZ = {0.700f, 0.500f, 0.420f};
  static final float[] NEV_GELO = {0.420f, 0.500f, 0.600f};

  static {
    for (int i = 0; i < ELEV.length; i++) {
      for (int j = 0; j < LON; j++) {
        int k = i * LON + j;
        double el = Math.toRadians(ELEV[i]);
        double az = j * Math.PI * 2 / LON;
        // The lowest row, the horizon row and the zenith row are never jittered. This keeps the
        // horizon at exactly VY == 0, which the test in dome relies on. It also keeps ELEV[i - 1]
        // and ELEV[i + 1] in range.
        boolean fixo = ELEV[i] == 0f || ELEV[i] == 90f || i == 0;
        if (!fixo) {
          // The jitter scales with the narrower of the two neighbouring gaps, so rows stay in
          // order while the hash offset stays within ±0.5.
          double gapE = Math.toRadians(Math.min(ELEV[i + 1] - ELEV[i], ELEV[i] - ELEV[i - 1]));
          el += (ColheitaDraw.hash(k, 401) - 0.5) * 0.55 * gapE;
          az += (ColheitaDraw.hash(k, 402) - 0.5) * 0.5 * Math.PI * 2 / LON;
        }
        VX[k] = (float) (Math.cos(el) * Math.cos(az));
        VY[k] = (float) Math.sin(el);
        VZ[k] = (float) (Math.cos(el) * Math.sin(az));
      }
    }
    // Example: (11 - 1) * 32 quads * 2 triangles * 3 indices = 1920 entries, so NP = 640.
    int[] p = new int[(ELEV.length - 1) * LON * 2 * 3];
    int n = 0;
    for (int i = 0; i < ELEV.length - 1; i++)
      for (int j = 0; j < LON; j++) {
        // The modulo wraps the last column back to column 0, closing the seam.
        int a = i * LON + j, b = i * LON + (j + 1) % LON;
        int c = (i + 1) * LON + (j + 1) % LON, d = (i + 1) * LON + j;
        // Each quad picks its diagonal (a-c or b-d) from a hash, which breaks up the regular grid.
        if (ColheitaDraw.hash(a, 403) < 0.5) {
          p[n++] = a;
          p[n++] = b;
          p[n++] = c;
          p[n++] = a;
          p[n++] = c;
          p[n++] = d;
        } else {
          p[n++] = a;
          p[n++] = b;
          p[n++] = d;
          p[n++] = b;
          p[n++] = c;
          p[n++] = d;
        }
      }
    PLACA = p;
    NP = n / 3;
  }

  static void direcoes() {
    float fx = (float) fx(), fz = (float) fz();
    // Lua: entre o zênite e a direção de visada.
    nrm(ECL, fx, 0.62f, fz);
    AmMaosCeu.eclipse(ECL);
    AmNoiteVolume.eclipse(ECL);
    // Sol baixo e sol alto, levemente de lado à visada.
    nrm(SOL0, fx - fz * 0.18f, -0.10f, fz + fx * 0.18f);
    nrm(SOL1, fx - fz * 0.12f, 0.30f, fz + fx * 0.12f);
    // limFx and limFz start as NaN, so the first call always rebuilds, because NaN never equals
    // anything. After that, plates and star assignments are rebuilt only when the view direction
    // changes.
    if (limFx != fx || limFz != fz) limiares(fx, fz);
  }

  static void nrm(float[] o, float x, float y, float z) {
    float l = (float) Math.sqrt(x * x + y * y + z * z);
    o[0] = x / l;
    o[1] = y / l;
    o[2] = z / l;
  }

  /**
   * Limiar de consumo de cada placa do céu: as perto da lua caem primeiro, as de trás
   * dela por último.
   */
  static void limiares(float fx, float fz) {
    limFx = fx;
    limFz = fz;
    LIM = new float[NP];
    PCX = new float[NP];
    PCY = new float[NP];
    PCZ = new float[NP];
    for (int i = 0; i < NP; i++) {
      int a = PLACA[i * 3], b = PLACA[i * 3 + 1], c = PLACA[i * 3 + 2];
      float x = VX[a] + VX[b] + VX[c], y = VY[a] + VY[b] + VY[c], z = VZ[a] + VZ[b] + VZ[c];
      float l = (float) Math.sqrt(x * x + y * y + z * z);
      x /= l;
      y /= l;
      z /= l;
      PCX[i] = x;
      PCY[i] = y;
      PCZ[i] = z;
      double dot = x * ECL[0] + y * ECL[1] + z * ECL[2];
      // Clamp before acos, because float rounding can push a dot product of unit vectors past ±1.
      double ang = Math.acos(Math.max(-1, Math.min(1, dot)));
      double atras = 1 - ss(-0.10, 0.12, dot);
      // base pelo ângulo até a lua, com sorteio por placa...
      double hsh = ColheitaDraw.hash(i, 404);
      // Example: a plate at the moon (ang 0, atras near 0) gives about 0.08. A plate far behind
      // it, with hash 1 and atras at its full 1, gives 0.08 + 0.55 + 0.30 = 0.93. Est must pass
      // that value before every plate falls.
      LIM[i] = (float) (0.08 + 0.55 * Math.min(1, ang / 2) * (0.55 + 0.45 * hsh)
          // ...e as placas atrás da lua caem por último
          + 0.30 * atras);
    }
    // cada estrela herda a placa mais próxima
    PLACA_ESTRELA = new int[N_ESTRELAS];
    for (int s = 0; s < N_ESTRELAS; s++)
      PLACA_ESTRELA[s] = placaMaisPerto(EX[s], EY[s], EZ[s]);
  }

  static int placaMaisPerto(float x, float y, float z) {
    int melhor = -1;
    // This starts below any unit dot product, so any plate beats it. -1 is returned only when NP
    // is 0.
    float md = -2f;
    for (int i = 0; i < NP; i++) {
      float d = PCX[i] * x + PCY[i] * y + PCZ[i] * z;
      if (d > md) {
        md = d;
        melhor = i;
      }
    }
    return melhor;
  }

  // -------- camadas --------
  static AmMundoLote.Camada DOMO, LUA, DISCO, ADD, COROA, RACHA, FRESTA, SOLR, BORDA;

  static void camadas() {
    if (DOMO != null) return;
    DOMO = AmMundoLote.camada("ceu.domo", ColheitaArte.BRILHO, false, 0);
    LUA = AmMundoLote.camada("ceu.lua", ColheitaArte.LUA, false, 1);
    DISCO = AmMundoLote.camada("ceu.disco", ColheitaArte.DISCO, false, 2);
    ADD = AmMundoLote.camada("ceu.brilho", ColheitaArte.BRILHO, true, 3);
    COROA = AmMundoLote.camada("ceu.coroa", AmMundoArte.COROA, true, 4);
    RACHA = AmMundoLote.camada("ceu.racha", AmMundoArte.RACHA, true, 5);
    FRESTA = AmMundoLote.camada("ceu.fresta", AmMundoArte.FRESTA, true, 6);
    SOLR = AmMundoLote.camada("ceu.sol", AmMundoArte.SOLRAIOS, true, 7);
    BORDA = AmMundoLote.camada("ceu.borda", AmMundoArte.FEIXE, true, 8);
  }

  static void mix(float[] o, float[] a, float[] b, double t) {
    // Each component reads a and b before writing o, so o may be the same array as a or b.
    float k = (float) clamp(t, 0, 1);
    o[0] = a[0] + (b[0] - a[0]) * k;
    o[1] = a[1] + (b[1] - a[1]) * k;
    o[2] = a[2] + (b[2] - a[2]) * k;
  }

  static void corNoite(float x, float y, float z, float[] o) {
    if (y < 0) mix(o, HOR, BAIXO, ss(0, 0.3, -y));
    else if (y < 0.28f) mix(o, HOR, MEIO, y / 0.28);
    else mix(o, MEIO, ZEN, Math.pow((y - 0.28) / 0.72, 0.75));
    // escurece com o eclipse e vaza o brilho da racha em volta da lua
    double d = x * ECL[0] + y * ECL[1] + z * ECL[2];
    float esc = (float) (1 - 0.18 * ecl);
    // Example: at the moon (d = 1) the leak is racha * 0.22. At 90° from it (d = 0) it is about
    // racha * 0.024.
    float vaza = (float) (racha * 0.22 * Math.exp(-(1 - d) / 0.45));
    o[0] = o[0] * esc + vaza;
    o[1] = o[1] * esc + vaza * 0.45f;
    o[2] = o[2] * esc + vaza * 0.30f;
    frio(y, o);
  }

  static void corAmanhecer(float x, float y, float z, float[] o) {
    float hx = (float) Math.sqrt(x * x + z * z), sx = (float) Math.sqrt(SOL[0] * SOL[0] + SOL[2] * SOL[2]);
    // Near the zenith there is no horizontal direction, so ang becomes 0, giving lado = 0.5
    // (neither side).
    double ang = (hx < 0.0001 || sx < 0.0001) ? 0 : (x * SOL[0] + z * SOL[2]) / (hx * sx);
    double lado = 0.5 + 0.5 * ang; // 1 = lado do sol
    mix(o, A_ROSA, A_OURO, ss(0.55, 1.0, lado) * (1 - ss(0.0, 0.22, y)));
    mix(o, o, A_MEIO, ss(0.04, 0.32, y));
    mix(o, o, A_ZEN, ss(0.25, 0.85, y));
    // o lado oposto ao sol fica mais escuro e azulado
    T1[0] = o[0] * 0.55f + 0.05f;
    T1[1] = o[1] * 0.55f + 0.08f;
    T1[2] = o[2] * 0.55f + 0.20f;
    mix(o, T1, o, lado);
    if (y < 0) mix(o, o, A_BAIXO, ss(0, 0.25, -y));
    // Aurora scales the dawn colour from 72% to 100% brightness.
    float k = (float) (0.72 + 0.28 * clamp(aur, 0, 1));
    o[0] *= k;
    o[1] *= k;
    o[2] *= k;
    frio(y, o);
  }

  /**
   * These are shared scratch buffers, so the colour functions are not reentrant.
   */
  private static final float[] T1 = new float[3], T2 = new float[3], C0 = new float[3],
      C1 = new float[3], C2 = new float[3];

  /** Gelo: puxa a cor pra um azul frio, mais forte perto do horizonte. */
  static void frio(float y, float[] o) {
    if (gelo <= 0.001) return;
    // Rec. 601 luma weights, capped at 0.6 so bright colours don't wash out the ice tint.
    float lum = Math.min(0.6f, o[0] * 0.299f + o[1] * 0.587f + o[2] * 0.114f);
    // The edges are reversed, so a grows as y drops toward the horizon.
    float a = (float) ss(0.45, -0.05, y);
    T2[0] = lum * 0.55f * 0.4f + (0.10f + 0.20f * a) * 0.6f;
    T2[1] = lum * 0.70f * 0.4f + (0.14f + 0.24f * a) * 0.6f;
    T2[2] = lum * 0.95f * 0.4f + (0.22f + 0.28f * a) * 0.6f;
    mix(o, o, T2, gelo);
  }

  static float[] corNevoa() {
    // This returns the shared NEVOA array and stays null until desenhar first runs.
    return temNevoa ? NEVOA : null;
  }

  static boolean temNevoa;

  private static final float[][] COR_V = new float[NV][3];

  // valores do frame
  static double noite, ecl, racha, est, aur, sol, gelo, fresta, luz;

  static void desenhar() {
    camadas();
    direcoes();
    noite = clamp(cv("ceu.noite"), 0, 1);
    ecl = clamp(cv("ceu.eclipse"), 0, 1);
    racha = clamp(cv("ceu.racha"), 0, 1);
    est = clamp(cv("ceu.estilhaco"), 0, 1);
    aur = clamp(cv("ceu.aurora"), 0, 1);
    sol = clamp(cv("ceu.sol"), 0, 1);
    gelo = clamp(cv("ceu.gelo"), 0, 1);
    fresta = clamp(cv("ceu.fresta"), 0, 1);
    luz = clamp(cv("mundo.luz"), 0, 1.2);
    double s = ss(0, 1, sol);
    // A blend of two unit vectors is shorter than 1, so it is renormalized.
    for (int i = 0; i < 3; i++) SOL[i] = (float) (SOL0[i] + (SOL1[i] - SOL0[i]) * s);
    nrm(SOL, SOL[0], SOL[1], SOL[2]);
    double t = relogio;
    // Névoa da distância: mistura noite, dia, luz e gelo.
    boolean amanhece = est > 0.001 || noite < 0.999;
    // Example: est = 1 and aur = 0 give a daylight weight of at least 0.4, whatever noite is.
    double dia = Math.max(ss(0, 1, est) * Math.max(aur, 0.4), 1 - noite);
    mix(NEVOA, NEV_NOITE, NEV_DIA, dia);
    mix(NEVOA, NEVOA, NEV_LUZ, Math.min(1, luz) * 0.6);
    mix(NEVOA, NEVOA, NEV_GELO, gelo);
    temNevoa = true;
    if (amanhece) {
      dome(false);
    }
    dome(true);
    estrelas(t);
    eclipse(t);
    rachas(t);
    if (fresta > 0.001) fissura(t);
    if (sol > 0.001) sol(t);
  }

  static void dome(boolean noturno) {
    for (int k = 0; k < NV; k++) {
      if (noturno) corNoite(VX[k], VY[k], VZ[k], COR_V[k]);
      else corAmanhecer(VX[k], VY[k], VZ[k], COR_V[k]);
      // Only the unjittered horizon row can match this, because sin(0) is exactly 0.
      if (VY[k] == 0f) mix(COR_V[k], COR_V[k], NEVOA, 0.75); // horizonte cola na nevoa
    }
    float R = RAIO;
    double agora = relogio;
    for (int i = 0; i < NP; i++) {
      int a = PLACA[i * 3], b = PLACA[i * 3 + 1], c = PLACA[i * 3 + 2];
      if (noturno) {
        float lim = LIM[i];
        // Skipping the plate leaves a hole, and the dawn dome drawn earlier in the same frame
        // shows through it.
        if (est >= lim || noite < 0.01) continue; // brecha no céu = céu claro atrás
        // The edge glow starts 0.12 before the plate's threshold and flickers per plate.
        if (est > 0.001 && est > lim - 0.12) {
          float k = (float) (ss(lim - 0.12, lim, est) * (0.7 + 0.3 * Math.sin(agora * 9 + i)));
          borda(a, b, k);
          borda(b, c, k);
          borda(c, a, k);
        }
      }
      // The triangle is sent as a quad with c repeated, so the fourth corner collapses.
      DOMO.cores(VX[a] * R, VY[a] * R, VZ[a] * R, VX[b] * R, VY[b] * R, VZ[b] * R, VX[c] * R,
          VY[c] * R, VZ[c] * R, VX[c] * R, VY[c] * R, VZ[c] * R,
          COR_V[a], COR_V[b], COR_V[c], COR_V[c]);
    }
  }

  /** Borda luminosa na aresta de uma placa prestes a cair. */
  static void borda(int a, int b, float k) {
    // The edge sits half a unit inside the dome, so it draws in front of the plate it outlines.
    float R = RAIO - 0.5f;
    BORDA.faixa(VX[a] * R, VY[a] * R, VZ[a] * R, VX[b] * R, VY[b] * R, VZ[b] * R, 1.6f, 1.6f,
        0.15f, 0.85f, 1f, 0.66f, 0.24f, 0.9f * k);
  }

  /** A placa nessa direção ainda resiste? (sem o céu caindo, sempre.) */
  static boolean placaDe(float x, float y, float z) {
    // When the sky is not falling, this skips the nearest-plate search and the LIM lookup.
    if (est <= 0.001) return true;
    int melhor = placaMaisPerto(x, y, z);
    // With no plate found, the direction counts as still standing.
    return melhor < 0 || est < LIM[melhor];
  }

  static final int N_ESTRELAS = 360;
  static final float[] EX = new float[N_ESTRELAS], EY = new float[N_ESTRELAS], EZ =
      new float[N_ESTRELAS], ET = new float[N_ESTRELAS];
  static int[] PLACA_ESTRELA;

  static {
    for (int i = 0; i < N_ESTRELAS; i++) {
      double u = ColheitaDraw.hash(i, 411), a = ColheitaDraw.hash(i, 412) * Math.PI * 2;
      // Stars sit at y between 0.05 and 1, so they are never on the horizon. r places them on the
      // unit sphere.
      double y = 0.05 + 0.95 * Math.pow(u, 0.8);
      double r = Math.sqrt(1 - y * y);
      EX[i] = (float) (r * Math.cos(a));
      EY[i] = (float) y;
      EZ[i] = (float) (r * Math.sin(a));
      ET[i] = (float) ColheitaDraw.hash(i, 413);
    }
  }

  static void estrelas(double t) {
    float vis = (float) (noite * (1 - 0.7 * gelo)); // o gelo apaga as estrelas
    if (vis <= 0.01) return;
    boolean caindo = est > 0.001;
    for (int i = 0; i < N_ESTRELAS; i++) {
      // A dot product of 0.985 is about 10°, so stars inside that cone around the moon hide during
      // an eclipse.
      if (ecl > 0.2 && EX[i] * ECL[0] + EY[i] * ECL[1] + EZ[i] * ECL[2] > 0.985f) continue;
      if (caindo && PLACA_ESTRELA != null && PLACA_ESTRELA[i] >= 0
          && est >= LIM[PLACA_ESTRELA[i]])
        continue;
      // The twinkle factor ranges from 0.2 to 1.0, with a per-star frequency between 1.1 and 3.7
      // and phase offset i.
      float tw = 0.6f + 0.4f * (float) Math.sin(t * (1.1 + ET[i] * 2.6) + i);
      float a = vis * (0.30f + 0.70f * ET[i]) * tw * (float) ss(0.03, 0.2, EY[i]);
      // Example: ET = 1 gives 0.60, and ET = 0.5 gives about 0.29.
      float tam = 0.18f + 0.42f * ET[i] * ET[i]; // maioria miúda, algumas grandes
      float r = 0.9f, g = 0.86f, b = 1f;
      if (ET[i] > 0.90f) {
        r = 1;
        g = 0.74f;
        b = 0.5f;
      } else if (ET[i] > 0.75f) {
        r = 0.78f;
        g = 0.62f;
        b = 1;
      }
      sprite(ADD, EX[i], EY[i], EZ[i], RAIO, tam, tam, 0, 0, 0, 1, 1, r, g, b, a);
    }
    // Vias leitosas: faixas largas e tênues.
    for (int i = 0; i < 7; i++) {
      double a = ColheitaDraw.hash(i, 421) * Math.PI * 2,
          y = 0.25 + 0.6 * ColheitaDraw.hash(i, 422);
      double r = Math.sqrt(1 - y * y);
      float x = (float) (r * Math.cos(a)), z = (float) (r * Math.sin(a));
      if (caindo && !placaDe(x, (float) y, z)) continue;
      float k = (float) (0.06 + 0.03 * Math.sin(t * 0.07 + i)) * vis;
      sprite(ADD, x, (float) y, z, RAIO, 34f, 22f, (float) (a + t * 0.004), 0, 0, 1, 1,
          i % 2 == 0 ? 0.62f : 0.85f, 0.22f, i % 2 == 0 ? 0.95f : 0.62f, k);
    }
  }

  static void eclipse(double t) {
    if (noite < 0.01) return;
    // Com o céu caindo, a lua some junto com a placa dela.
    if (est > 0.001 && !placaDe(ECL[0], ECL[1], ECL[2])) return;
    // Tamanho angular fixo da lua.
    float s = (float) (RAIO * Math.tan(0.075));
    s *= (float) AmNoiteVolume.eclipseEscala();
    s *= (float) AmDragao.eclipseEscala();
    float vis = (float) noite;
    // Some de frente quando o disco brilhante aparece.
    float lua = (float) (1 - ss(0.55, 0.95, ecl));
    // halo dourado em volta da lua
    sprite(ADD, ECL[0], ECL[1], ECL[2], RAIO, s * 3.6f, s * 3.6f, 0, 0, 0, 1, 1, 0.85f, 0.36f, 0.10f,
        0.32f * lua * vis);
    sprite(LUA, ECL[0], ECL[1], ECL[2], RAIO, s * 1.04f, s * 1.04f,
        (float) (Math.sin(t * 0.05) * 0.04), 0, 0, 1, 1, 1f, 1f, 1f, vis);
    if (ecl > 0.005) {
      // Disco brilhante emerge aos poucos pelo canto da borda (assimétrico).
      double cobre = clamp(ecl * 1.12, 0, 1); // cobertura do disco sobre a lua
      // The disc starts 2.1 moon sizes away along a tangent diagonal and slides in as coverage
      // grows.
      float off = (float) ((1 - eout(cobre)) * 2.1 * s);
      // tangentes returns the shared TB array, so the offsets below must be read before the next
      // sprite call, which overwrites it.
      float[] tb = tangentes(ECL[0], ECL[1], ECL[2]);
      float px = ECL[0] * RAIO + (tb[0] * 0.8f + tb[3] * 0.6f) * off,
          py = ECL[1] * RAIO + (tb[1] * 0.8f + tb[4] * 0.6f) * off,
          pz = ECL[2] * RAIO + (tb[2] * 0.8f + tb[5] * 0.6f) * off;
      // normaliza pra manter o disco na casca do céu, junto da lua
      float l = (float) Math.sqrt(px * px + py * py + pz * pz);
      float aDisco = (float) ss(0, 0.12, ecl) * vis;
      sprite(DISCO, px / l, py / l, pz / l, RAIO - 0.1f, s * 1.08f, s * 1.08f, 0, 0, 0, 1, 1,
          1f, 1f, 1f, aDisco);
      // coroa solar: forte na totalidade, sutil de parcial
      float k = (float) ss(0.3, 1, ecl) * vis;
      float pul = (float) (0.88 + 0.12 * Math.sin(t * 1.7));
      sprite(COROA, ECL[0], ECL[1], ECL[2], RAIO + 0.1f, s * 3.3f * pul, s * 3.3f * pul,
          (float) (t * 0.02), 0, 0, 1, 1, 0.62f, 0.25f, 1f, 0.90f * k);
      sprite(COROA, ECL[0], ECL[1], ECL[2], RAIO + 0.2f, s * 4.6f, s * 4.6f,
          (float) (-t * 0.013 + 1.3), 0, 0, 1, 1, 0.90f, 0.30f, 0.65f, 0.45f * k);
      // brilho largo da totalidade
      sprite(ADD, ECL[0], ECL[1], ECL[2], RAIO, s * 9.0f, s * 9.0f, 0, 0, 0, 1, 1, 0.45f,
          0.14f, 0.70f, 0.22f * k);
      // raios rompendo do céu em volta da lua
      AmMundoCeuRacha.desenhar(t, s, vis);
    }
  }

  /** Racha em volta da lua; com mais força, outra perto do zênite. */
  static void rachas(double t) {
    if (AmMundoCeuTeia.ativa()) return;
    double alcance = clamp(racha * 0.78 + est * 0.4, 0, 1);
    if (alcance <= 0.01 || noite < 0.01) return;
    float some = (float) (1 - ss(0.25, 0.85, est)); // as rachas somem com o céu caindo
    if (some <= 0.01) return;
    float pul = (float) (0.75 + 0.25 * Math.sin(t * 3));
    float a = (float) ((0.55 + 0.45 * racha) * some * noite);
    float H = 145f * (float) alcance;
    // The UV window shrinks together with H, so the crack texture keeps its scale and only reveals
    // more of itself. Example: alcance 0.5 gives u from 0.25 to 0.75.
    float u0 = 0.5f - 0.5f * (float) alcance, u1 = 0.5f + 0.5f * (float) alcance;
    // racha principal em volta da lua
    sprite(RACHA, ECL[0], ECL[1], ECL[2], RAIO - 1f, H, H, 0.2f, u0, u0, u1, u1, 1f,
        0.6f * pul + 0.1f, 0.28f, a);
    if (racha > 0.45 || est > 0.05) {
      // segunda racha perto do zênite
      double k2 = ss(0.45, 1, racha + est * 0.5);
      float zx = ECL[0] * 0.35f, zy = 0.94f, zz = ECL[2] * 0.35f;
      float l = (float) Math.sqrt(zx * zx + zy * zy + zz * zz);
      float H2 = 160f * (float) k2;
      // Swapping to 1 - u mirrors the texture horizontally, so the second crack doesn't copy the
      // first.
      sprite(RACHA, zx / l, zy / l, zz / l, RAIO - 1f, H2, H2, 2.1f, 1 - u0, u0, 1 - u1, u1,
          1f, 0.5f * pul + 0.12f, 0.45f, a * 0.8f * (float) k2);
    }
    // brilho no centro da racha
    sprite(ADD, ECL[0], ECL[1], ECL[2], RAIO, H * 0.6f, H * 0.6f, 0, 0, 0, 1, 1, 0.9f, 0.42f,
        0.16f, 0.12f * a);
  }

  static final double[] TOPO = new double[3];

  static double[] topoFresta() {
    // TOPO is shared and overwritten on each call.
    AmMundo.ponto("praca", 6, 260, 30, TOPO);
    return TOPO;
  }

  /** Fenda luminosa no céu, na direção do topo da praça. */
  static void fissura(double t) {
    double[] p = topoFresta();
    float x = (float) (p[0] - camX), y = (float) (p[1] - camY), z = (float) (p[2] - camZ);
    float l = (float) Math.sqrt(x * x + y * y + z * z);
    // Closer than 1 unit, the direction to the point is unreliable, so no crack is drawn.
    if (l < 1) return;
    x /= l;
    y /= l;
    z /= l;
    float k = (float) fresta * (float) Math.max(0.3, noite); // à noite grita, de dia sussurra
    float comp = RAIO * (0.25f + 0.55f * (float) Math.sqrt(fresta)); // 25% a 80% do raio
    float[] tb = tangentes(x, y, z);
    // a fenda "corre" pela horizontal do céu
    double rxw = -fz(), rzw = fx();
    float giro = (float) Math.atan2(tb[3] * rxw + tb[5] * rzw, tb[0] * rxw + tb[2] * rzw);
    float pul = (float) (0.85 + 0.15 * Math.sin(t * 2.3));
    sprite(FRESTA, x, y, z, RAIO - 2, comp, 7f, giro, 0, 0, 1, 1, 1f, 0.72f * pul, 0.30f,
        0.95f * k);
    sprite(ADD, x, y, z, RAIO - 2, comp * 0.8f, 22f, giro, 0, 0, 1, 1, 0.95f, 0.55f, 0.2f,
        0.28f * k);
  }

  static void sol(double t) {
    // o sol só aparece perto ou acima do horizonte
    float vis = (float) (ss(-0.02, 0.03, SOL[1] + 0.06) * sol);
    if (vis <= 0.005) return;
    // 100 * tan(0.052) is about 5.2 units.
    float s = (float) (RAIO * Math.tan(0.052));
    float fr = (float) (1 - 0.6 * gelo); // no gelo o sol empalidece
    // halo rente ao horizonte na direção do sol
    float hx = SOL[0], hz = SOL[2], hl = (float) Math.sqrt(hx * hx + hz * hz);
    // Straight overhead there is no horizontal direction for the horizon halo.
    if (hl > 0.001)
      sprite(ADD, hx / hl * 0.996f, 0.04f, hz / hl * 0.996f, RAIO,
          95f, 16f, 0, 0, 0, 1, 1, 0.95f, 0.42f, 0.22f, 0.32f * vis * fr);
    sprite(ADD, SOL[0], SOL[1], SOL[2], RAIO, s * 7.0f, s * 7.0f, 0, 0, 0, 1, 1, 1f, 0.50f, 0.20f,
        0.42f * vis * fr);
    // raios de sol girando lentamente
    sprite(SOLR, SOL[0], SOL[1], SOL[2], RAIO - 0.1f, s * 11f, s * 11f,
        (float) (t * 0.015), 0, 0, 1, 1, 1f, 0.60f, 0.24f, 0.55f * vis * fr);
    // Each smaller radius draws the layer slightly in front of the previous one.
    sprite(SOLR, SOL[0], SOL[1], SOL[2], RAIO - 0.2f, s * 7.5f, s * 7.5f,
        (float) (-t * 0.022 + 0.4), 0, 0, 1, 1, 1f, 0.70f, 0.30f, 0.35f * vis * fr);
    sprite(ADD, SOL[0], SOL[1], SOL[2], RAIO - 0.3f, s * 1.5f, s * 1.5f, 0, 0, 0, 1, 1, 1f, 0.82f,
        0.48f, 0.95f * vis * fr);
    sprite(ADD, SOL[0], SOL[1], SOL[2], RAIO - 0.4f, s * 0.8f, s * 0.8f, 0, 0, 0, 1, 1, 1f, 0.9f,
        0.62f, 1f * vis * fr);
  }

  private static final float[] TB = new float[6];

  /**
   * Tangentes perpendiculares a uma direção (pra virar billboard/faixa no céu). Devolve
   * sempre o mesmo vetor TB, sobrescrito a cada chamada.
   */
  static float[] tangentes(float x, float y, float z) {
    // The right vector is horizontal and perpendicular to the direction. Straight up or down, the
    // view's right is used instead.
    float rx = -z, ry = 0, rz = x, l = (float) Math.sqrt(rx * rx + rz * rz);
    if (l < 0.001f) {
      rx = (float) -fz();
      rz = (float) fx();
      l = 1;
    }
    rx /= l;
    rz /= l;
    // u = r × d, perpendicular to both, and a unit vector when d is.
    float ux = ry * z - rz * y, uy = rz * x - rx * z, uz = rx * y - ry * x;
    TB[0] = rx;
    TB[1] = ry;
    TB[2] = rz;
    TB[3] = ux;
    TB[4] = uy;
    TB[5] = uz;
    return TB;
  }

  /** Billboard no céu: o quad fica a distância {@code raio} na direção (x,y,z). */
  static void sprite(AmMundoLote.Camada c, float x, float y, float z, float raio, float sx,
      float sy, float giro, float u0, float v0, float u1, float v1, float r, float g, float b,
      float a) {
    // Near-invisible sprites are skipped before any geometry is built.
    if (a <= 0.003f) return;
    float[] tb = tangentes(x, y, z);
    float co = (float) Math.cos(giro), si = (float) Math.sin(giro);
    // This rotates the tangent basis by giro inside the sky plane.
    float ax = tb[0] * co + tb[3] * si, ay = tb[1] * co + tb[4] * si, az = tb[2] * co + tb[5] *
        si;
    float bx = -tb[0] * si + tb[3] * co, by = -tb[1] * si + tb[4] * co, bz =
        -tb[2] * si + tb[5] * co;
    c.quad(x * raio, y * raio, z * raio, ax, ay, az, bx, by, bz, sx, sy, u0, v0, u1, v1, r, g, b, a);
  }
}
