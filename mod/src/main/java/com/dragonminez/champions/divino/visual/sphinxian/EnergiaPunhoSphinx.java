/*
 * Builds per-frame geometry for an energy effect around both fists, using settings read once from
 * JSON. The constructor fills final fields from defaults and the JSON values, and records
 * unparsable colours for validar. Each hand keeps its own state in a Mao. passo updates that
 * hand's smoothed velocity and detects impacts each tick. montar then emits domes, flames,
 * filaments, sparks, glints and a ground ring for both hands into a LuzMalha.Saida, and sets
 * ossoAtual before each hand. Every drawing method reuses instance scratch arrays (pp, vxs…cvs,
 * sp/sl/sw, ap3/al3), so calls on one instance must not overlap, and chama must fill sp/sl/sw
 * before fita reads them.
 */
package com.dragonminez.champions.divino.visual.sphinxian;

import com.dragonminez.champions.divino.visual.logica.Cor;
import com.dragonminez.champions.divino.visual.logica.VisualArquivos;
import com.dragonminez.champions.divino.visual.peca.LuzMalha;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Energia Sphinxian em volta dos dois punhos: domo do corpo, halo, miolo, chamas,
 * filamentos, faíscas e a onda de impacto no chão. Lida de um {@link JsonObject}.
 */
public final class EnergiaPunhoSphinx {

  /**
   * When false, montar returns at once and emits nothing; defaults to true when the key is absent.
   */
  public final boolean ativo;
  /** Centro do punho padrão (lado positivo; espelhado em x pelo sinal). */
  public final float px, py, pz;
  /** Meia-extensão da caixa padrão por eixo. */
  public final float mx, my, mz;
  /** Escala do raio da energia. */
  public final float escala;
  /** Força por camada. */
  public final float fCorpo, fHalo, fMiolo, fChamas, fFaiscas, fGolpe;
  /** Paleta. */
  public final int corQuente, corLilas, corMagenta, corVioleta, corBrasa;
  /**
   * Messages collected by cor while the constructor runs; validar reads them later.
   */
  private final List<String> invalidos = new ArrayList<>();
  /** Duração do impacto, em segundos. */
  public static final float IMPACTO_S = 0.34F;

  /**
   * A null object becomes an empty JsonObject, so every setting takes its default value.
   */
  public static EnergiaPunhoSphinx ler(JsonObject o) {
    return new EnergiaPunhoSphinx(o == null ? new JsonObject() : o);
  }

  EnergiaPunhoSphinx(JsonObject o) {
    this.ativo = VisualArquivos.bool(o, "ativo", true);
    // The default centre lies on the positive-x side; punho mirrors it by multiplying x by the
    // hand's sign.
    float[] c = VisualArquivos.vetor(o, "centro", 3, new float[] {0.375f, 0.850f, 0.0f});
    px = c[0];
    py = c[1];
    pz = c[2];
    float[] m = VisualArquivos.vetor(o, "meia", 3, new float[] {0.125f, 0.105f, 0.125f});
    mx = m[0];
    my = m[1];
    mz = m[2];
    // Every numeric setting passes a default followed by two bounds to VisualArquivos.num; escala,
    // for example, uses default 1.0 with bounds 0.4 and 2.5.
    escala = (float) VisualArquivos.num(o, "escala", 1.0, 0.4, 2.5);
    // Per-layer strengths are read from the nested "forca" object, not from the top level.
    JsonObject g = VisualArquivos.obj(o, "forca");
    fCorpo = (float) VisualArquivos.num(g, "corpo", 0.56, 0.0, 1.0);
    fHalo = (float) VisualArquivos.num(g, "halo", 0.55, 0.0, 1.5);
    fMiolo = (float) VisualArquivos.num(g, "miolo", 0.62, 0.0, 1.5);
    fChamas = (float) VisualArquivos.num(g, "chamas", 1.00, 0.0, 2.0);
    fFaiscas = (float) VisualArquivos.num(g, "faiscas", 1.00, 0.0, 2.0);
    fGolpe = (float) VisualArquivos.num(g, "golpe", 1.00, 0.0, 2.0);
    // Each palette entry falls back to its literal default when the key is missing or its text is
    // rejected.
    corQuente = cor(o, "quente", 0xFFF4DC);
    corLilas = cor(o, "lilas", 0xE0D0FF);
    corMagenta = cor(o, "magenta", 0xE040C8);
    corVioleta = cor(o, "violeta", 0x8C5AFF);
    corBrasa = cor(o, "brasa", 0xB8283E);
  }

  /**
   * A missing key returns the default silently. If Cor.hex throws IllegalArgumentException, the
   * key and raw text are recorded in invalidos and the default is used, so a bad colour never
   * makes construction fail.
   */
  private int cor(JsonObject o, String chave, int padrao) {
    String s = VisualArquivos.texto(o, chave, null);
    if (s == null) return padrao;
    try {
      return Cor.hex(s);
    } catch (IllegalArgumentException e) {
      invalidos.add("cor '" + chave + "' inválida: " + s);
      return padrao;
    }
  }

  /**
   * Returns a new list. Each stored parse error gets the rotulo prefix, and so does each palette
   * colour that Cor.azulCiano reports, including colours that came from defaults. The list is
   * empty when there is nothing to report.
   */
  List<String> validar(String rotulo) {
    List<String> out = new ArrayList<>();
    for (String i : invalidos) out.add(rotulo + ": " + i);
    for (int c : new int[] {corQuente, corLilas, corMagenta, corVioleta, corBrasa}) {
      if (Cor.azulCiano(c)) {
        out.add(rotulo + ": " + Cor.hex(c) + " é AZUL-CIANO");
      }
    }
    return out;
  }

  /** Estado por mão: caixa, postura (matriz 3x4) e olho opcional. */
  public static final class Mao {
    /**
     * Box corners in the same space as olho; punho reads them only when temCaixa is set and
     * caixaBoa accepts them.
     */
    public final float[] caixa = new float[6]; // minX,minY,minZ,maxX,maxY,maxZ
    public boolean temCaixa;
    /** Posição da câmera no mesmo espaço da caixa. */
    public final float[] olho = new float[3];
    public boolean temOlho;
    /**
     * Row-major 3x4: row 0 is c[0..3], row 1 is c[4..7], row 2 is c[8..11]. passo maps the fist
     * centre through it, and mao takes its up axis from row 1 and its lateral axis from row 0.
     */
    public final float[] corpo = new float[12]; // linhas 3x4: mundo = R*p + t
    public boolean temCorpo;
    /** Velocidade suavizada do punho e intensidade do impacto recente. */
    public float vx, vy, vz, mov, impacto, forca;
    /**
     * pico is a decaying peak speed. lx/ly/lz/lt are the last world position and its millisecond
     * time. Once bateu is true, passo fires no further impact.
     */
    float pico, lx, ly, lz; long lt; boolean temUltimo, bateu;
  }

  /** Centro, meia-extensão e sinal do punho; sem caixa válida usa a caixa padrão espelhada. */
  void punho(Mao m, int sinal, float[] od) {
    // Writes od[0..2] = centre, od[3..5] = half extents, od[6] = side sign. Without a usable box
    // the default is mirrored; with sinal -1 the centre x becomes -0.375.
    if (m == null || !m.temCaixa || !caixaBoa(m.caixa)) {
      od[0] = sinal * px; od[1] = py; od[2] = pz;
      od[3] = mx; od[4] = my; od[5] = mz;
      od[6] = sinal;
      return;
    }
    float[] c = m.caixa;
    // From a box, x and z are box centres, but y is the box bottom raised by the configured half
    // height my, and the y half extent is also my, whatever the box height. Example: minX 0.25 and
    // maxX 0.5 give cx 0.375 and od[3] 0.125.
    float cx = (c[0] + c[3]) * 0.5f;
    od[0] = cx; od[1] = c[1] + my; od[2] = (c[2] + c[5]) * 0.5f;
    od[3] = (c[3] - c[0]) * 0.5f; od[4] = my; od[5] = (c[5] - c[2]) * 0.5f;
    // The sign comes from the side of x = 0 the box lies on, not from sinal, so a box at negative
    // x yields -1 even for the hand called with +1.
    od[6] = cx >= 0f ? 1f : -1f;
  }

  /** Caixa finita, de tamanho plausível e afastada do eixo central. */
  static boolean caixaBoa(float[] c) {
    // Rejects null, short or non-finite boxes before measuring.
    if (c == null || c.length < 6) return false;
    for (int i = 0; i < 6; i++) if (!Float.isFinite(c[i])) return false;
    // Sizes are in sixteenths: width and depth between 1/16 and 10/16, height at least 2/16, and
    // the centre's |x| from 1.5/16 up to but not including 24/16. A box centred on x = 0 always
    // fails.
    double l = c[3] - c[0], a = c[4] - c[1], p = c[5] - c[2], x = (c[0] + c[3]) * 0.5;
    return l >= 1 / 16.0 && l <= 10 / 16.0
        && p >= 1 / 16.0 && p <= 10 / 16.0
        && a >= 2 / 16.0
        && Math.abs(x) >= 1.5 / 16.0 && Math.abs(x) < 24 / 16.0;
  }

  /**
   * Scratch output of punho, overwritten by passo, esfera and mao.
   */
  private final float[] pp = new float[7];
  /**
   * Base and per-plasma growth factors for the body (RB) and halo (RG) radii, applied to the
   * length of the half-extent vector.
   */
  static final float RB0 = 1.100f, RBK = 0.080f;
  static final float RG0 = 1.950f, RGK = 0.250f;
  /** Descida do centro, em fração da meia-altura. */
  static final float BAIXA = 0.12f;
  /** Limite de triângulos. */
  public static final int TRIS_MAX = 5600;
  /**
   * Unit-sphere grid resolution: NU longitude steps and NV latitude steps, so 25 x 15 vertices.
   */
  static final int NU = 24;
  static final int NV = 14;
  /**
   * Upper bound on flames per hand; mao's formula currently peaks at 8.
   */
  static final int CHAMAS_MAX = 9;
  /**
   * Segments per flame spine, so each spine has SEG + 1 points.
   */
  static final int SEG = 7;
  /**
   * Upper bound on sparks per hand.
   */
  static final int FAISCAS_MAX = 10;
  /**
   * Segments in the ground impact ring.
   */
  static final int ANEL = 28;

  /**
   * Dereferences m without a null check. It should run each tick before montar so that mov and
   * impacto are current; armado and fechamento gate impact detection.
   */
  void passo(Mao m, int sinal, long agora, float dt, boolean armado, float fechamento) {
    punho(m, sinal, pp);
    if (m.temCorpo) {
      float[] c = m.corpo;
      // Maps the fist centre through corpo into world coordinates for finite differencing.
      float mxL = c[0] * pp[0] + c[1] * pp[1] + c[2] * pp[2] + c[3];
      float myL = c[4] * pp[0] + c[5] * pp[1] + c[6] * pp[2] + c[7];
      float mzL = c[8] * pp[0] + c[9] * pp[1] + c[10] * pp[2] + c[11];
      long dtm = agora - m.lt;
      // Restarts sampling when there is no previous sample, after a gap over 250 ms, or when time
      // runs backwards. Only the long gap also zeroes velocity.
      if (!m.temUltimo || dtm > 250L || dtm < 0L) {
        m.lx = mxL; m.ly = myL; m.lz = mzL;
        m.lt = agora; m.temUltimo = true;
        if (dtm > 250L) m.vx = m.vy = m.vz = 0f;
      } else if (dtm >= 8L) {
        float ds = dtm / 1000f;
        float ix = (mxL - m.lx) / ds, iy = (myL - m.ly) / ds, iz = (mzL - m.lz) / ds;
        // g is the squared length of corpo's first column. Multiplying by the transpose and
        // dividing by g returns the world velocity to the body frame, assuming corpo holds a
        // rotation times a uniform scale.
        float g = Math.max(1.0e-6f, c[0] * c[0] + c[4] * c[4] + c[8] * c[8]);
        float nx = (c[0] * ix + c[4] * iy + c[8] * iz) / g;
        float ny = (c[1] * ix + c[5] * iy + c[9] * iz) / g;
        float nz = (c[2] * ix + c[6] * iy + c[10] * iz) / g;
        // Exponential blend with a 45 ms time constant; for example, ds = 0.045 gives b ≈ 0.632.
        float b = 1f - (float) Math.exp(-ds / 0.045f);
        m.vx += (nx - m.vx) * b; m.vy += (ny - m.vy) * b; m.vz += (nz - m.vz) * b;
        m.lx = mxL; m.ly = myL; m.lz = mzL; m.lt = agora;
      }
    } else {
      // Without a body transform, sampling restarts and the velocity decays with a 0.10 s time
      // constant.
      m.temUltimo = false;
      float dk = (float) Math.exp(-dt / 0.10f);
      m.vx *= dk; m.vy *= dk; m.vz *= dk;
    }
    float mag = (float) Math.sqrt(m.vx * m.vx + m.vy * m.vy + m.vz * m.vz);
    // Maps speed 0.9 to 0 and speed 3.4 to 1 along a smoothstep curve.
    float alvo = sstep(0.90f, 3.40f, mag);
    // mov rises quickly, with a 40 ms constant, and falls slowly, with a 220 ms constant.
    m.mov += (alvo - m.mov) * (1f - (float) Math.exp(-dt / (alvo > m.mov ? 0.040f : 0.220f)));
    float sq = (float) Math.exp(-dt / 0.30f);
    // The peak decays with a 0.30 s constant but never drops below the current speed.
    m.pico = Math.max(m.pico * sq, mag);
    // An impact is a sudden stop: the peak is above 1.10 and the speed has fallen under 55% of
    // that peak. forca goes from 0.45 at peak 1.10 to 1.0 at 4.5; at peak 2.8, t = 0.5, sstep =
    // 0.5 and forca = 0.725. Clearing pico means a new build-up is needed.
    if (armado && !m.bateu && fechamento < 0.5f && m.pico > 1.10f && mag < m.pico * 0.55f) {
      m.impacto = 1f; m.forca = 0.45f + 0.55f * sstep(1.10f, 4.50f, m.pico);
      m.bateu = true; m.pico = 0f;
    }
    // Linear fade to zero over 0.34 s; dt = 0.05 removes about 0.147.
    m.impacto = Math.max(0f, m.impacto - dt / 0.34f);
  }

  /**
   * Writes centre x/y/z, body radius and halo radius without motion or impact terms. With the
   * default half extents the vector length is ≈ 0.2056; tamanho 5 gives n = 1, radii ≈ 0.243 and ≈
   * 0.452, and y lowered by 0.12·0.105.
   */
  public void esfera(Mao m, int sinal, float tamanho, float[] od) {
    punho(m, sinal, pp);
    float n = clamp(tamanho, 0f, 5f) / 5f;
    float dx = pp[3], dy = pp[4], dz = pp[5];
    float ref = (float) Math.sqrt(dx * dx + dy * dy + dz * dz) * escala;
    od[0] = pp[0]; od[1] = pp[1] - BAIXA * dy; od[2] = pp[2];
    od[3] = ref * (RB0 + RBK * n); od[4] = ref * (RG0 + RGK * n);
  }

  /**
   * Unit-sphere vertices at index (u·(NV+1)+v)·3. u runs 0..2π and includes a duplicate seam
   * column; v runs from pole −π/2 to pole +π/2.
   */
  private static final float[] ESF = new float[(NU + 1) * (NV + 1) * 3];
  static {
    for (int u = 0; u <= NU; u++)
      for (int v = 0; v <= NV; v++) {
        double th = 2 * Math.PI * u / NU;
        double ph = -Math.PI / 2 + Math.PI * v / NV;
        int k = (u * (NV + 1) + v) * 3;
        ESF[k] = (float) (Math.cos(ph) * Math.cos(th));
        ESF[k + 1] = (float) Math.sin(ph);
        ESF[k + 2] = (float) (Math.cos(ph) * Math.sin(th));
      }
  }
  /**
   * Flames and sparks use angles from −(π−ABRE) to π−ABRE in the lateral/forward plane, leaving a
   * 130° gap centred on the negative lateral axis.
   */
  static final double ABRE = Math.toRadians(65.0);
  /** Olho de referência quando a mão não traz o da câmera. */
  static final float[] OLHO_PADRAO = {0f, 1.6f, -40f};
  /**
   * Per-vertex position, incidence, alpha and colour for domo, rewritten on every call.
   */
  private final float[] vxs = new float[(NU + 1) * (NV + 1)];
  private final float[] vys = new float[(NU + 1) * (NV + 1)];
  private final float[] vzs = new float[(NU + 1) * (NV + 1)];
  private final float[] mus = new float[(NU + 1) * (NV + 1)];
  private final float[] avs = new float[(NU + 1) * (NV + 1)];
  private final int[] cvs = new int[(NU + 1) * (NV + 1)];
  /**
   * Flame spine points, per-point sideways unit vectors and widths; chama writes them and fita
   * reads them.
   */
  private final float[] sp = new float[(SEG + 1) * 3];
  private final float[] sl = new float[(SEG + 1) * 3];
  private final float[] sw = new float[SEG + 1];
  /**
   * Value of the body curve at mu = 1, used to normalise forcaDomo so that full incidence gives
   * exactly bri.
   */
  private static final float OPAC = (float) (1.0 - Math.exp(-2.6));
  static final int ARCO = 16;

  /** Monta as duas energias, uma por mão, cada qual no seu osso. */
  public void montar(float plasma, float ls, float ds, double agora,
      LuzMalha.Saida s, byte ossoE, byte ossoD) {
    // Without hand state both fists use the default boxes, the default eye and no motion or
    // impact.
    montar(plasma, ls, ds, agora, s, ossoE, ossoD, null, null);
  }

  public void montar(float plasma, float ls, float ds, double agora,
      LuzMalha.Saida s, byte ossoE, byte ossoD, Mao esquerda, Mao direita) {
    if (!ativo) return;
    for (int lado = 0; lado < 2; lado++) {
      // Each hand's bone is set before its geometry is emitted. The left hand gets sign +1 and the
      // right −1, and the right hand's clock is offset by 0.37 s so the animations do not move in
      // step.
      s.ossoAtual = lado == 0 ? ossoE : ossoD;
      mao(lado == 0 ? esquerda : direita, lado == 0 ? 1 : -1,
          plasma, ls, ds, agora + lado * 0.37, lado, s);
    }
  }

  /** Uma energia em volta de um punho. */
  private void mao(Mao m, int sinal, float plasma, float ls, float ds,
      double agora, int n, LuzMalha.Saida s) {
    // The hand index n also seeds the flicker, the filaments, the sparks and the streak jitter.
    punho(m, sinal, pp);
    float ox = pp[0], oy = pp[1], oz = pp[2];
    float ox2 = pp[3], ty = pp[4], oz2 = pp[5];
    // Taken from punho, so it can differ from sinal when a real box is used.
    int osinal = (int) pp[6];
    float n01 = clamp(plasma, 0f, 5f) / 5f;     // 0 base … 1 teto do plasma
    float giro = clamp(ls, 0f, 1f);              // fechamento
    float quiet = clamp(ds, 0f, 1f);            // impacto forçado
    float casca = 1f - giro;
    float atq = sstep(4.40f, 5.00f, plasma);    // só perto do teto do plasma
    float vel = m == null ? 0f : clamp(m.mov * fGolpe, 0f, 1f);
    float imp = Math.max(m == null ? 0f : clamp(m.impacto * m.forca * fGolpe, 0f, 1f), quiet);
    float si = imp * imp * (3f - 2f * imp);     // smoothstep do impacto
    // When the fist is closing beyond 0.05, every layer flickers with a value that changes 11
    // times per second for the left hand and 12 times for the right.
    float tre = giro > 0.05f ? 0.55f + 0.45f * tremor(agora, 11 + n) : 1f;
    // A ±7% pulse at 1.6 Hz that appears only as plasma nears 5 (atq > 0).
    float far = 1f + 0.070f * atq * (float) Math.sin(agora * 2 * Math.PI * 1.6);
    float qx, qy, qz;
    if (m != null && m.temOlho) {
      qx = m.olho[0]; qy = m.olho[1]; qz = m.olho[2];
    } else {
      qx = OLHO_PADRAO[0] + ox; qy = OLHO_PADRAO[1]; qz = OLHO_PADRAO[2];
    }
    // Default frame: up is +y and lateral is ±x according to osinal.
    float uxc = 0f, uyc = 1f, uzc = 0f;
    float rxc = osinal, ryc = 0f, rzc = 0f;
    // With corpo, up is corpo's row 1 and lateral is row 0 times osinal, both normalised. A
    // near-zero row keeps the default axis.
    if (m != null && m.temCorpo) {
      float p = m.corpo[4] * m.corpo[4] + m.corpo[5] * m.corpo[5]
          + m.corpo[6] * m.corpo[6];
      p = (float) Math.sqrt(p);
      if (p > 1.0e-5f) { uxc = m.corpo[4] / p; uyc = m.corpo[5] / p; uzc = m.corpo[6] / p; }
      p = m.corpo[0] * m.corpo[0] + m.corpo[1] * m.corpo[1] + m.corpo[2] * m.corpo[2];
      p = (float) Math.sqrt(p);
      if (p > 1.0e-5f) {
        rxc = osinal * m.corpo[0] / p;
        ryc = osinal * m.corpo[1] / p;
        rzc = osinal * m.corpo[2] / p;
      }
    }
    // lateral ortogonalizada contra o "cima"
    float d0 = rxc * uxc + ryc * uyc + rzc * uzc;
    // Removes the up component from lateral. If under 0.20 of its length remains, it falls back to
    // −z, or to +x when up is near z.
    float hx = rxc - d0 * uxc, hy = ryc - d0 * uyc, hz = rzc - d0 * uzc;
    float p = (float) Math.sqrt(hx * hx + hy * hy + hz * hz);
    if (p < 0.20f) {
      boolean ref = Math.abs(uzc) < 0.90f;
      float ax = ref ? 0f : 1f, ay = 0f, az = ref ? -1f : 0f;
      d0 = ax * uxc + ay * uyc + az * uzc;
      hx = ax - d0 * uxc; hy = ay - d0 * uyc; hz = az - d0 * uzc;
      p = Math.max(1.0e-6f, (float) Math.sqrt(hx * hx + hy * hy + hz * hz));
    }
    float rx = hx / p, ry = hy / p, rz = hz / p;
    // Forward = up × lateral completes a right-handed frame; flames, sparks and glints are placed
    // in the lateral/forward plane.
    float fxc = uyc * rz - uzc * ry;
    float fyc = uzc * rx - uxc * rz;
    float fzc = uxc * ry - uyc * rx;

    p = (float) Math.sqrt(ox2 * ox2 + ty * ty + oz2 * oz2);
    // Body radius grows with plasma, motion and impact and shrinks by BAIXA when closed. Example:
    // p ≈ 0.2056, escala 1 and everything else at zero give R ≈ 0.226.
    float R = p * escala * (RB0 + RBK * n01 + 0.100f * vel + 0.200f * si)
        * (1f - BAIXA * giro) * far;
    float RTOPO = p * escala * (RG0 + RGK * n01 + 0.250f * vel + 0.600f * si)
        * (1f - 0.300f * giro) * far;
    // The dome centre is lowered by BAIXA of the half height, matching esfera.
    float cy = oy - BAIXA * ty;
    // Vertical stretch applied to every dome.
    float achato = 1.08f;

    // Dome colours drift toward magenta with plasma and toward brasa as the fist closes.
    int A = mixc(mixc(mixc(corVioleta, corLilas, 0.22), corMagenta, 0.55 * n01),
        corBrasa, 0.85 * giro);
    int B = mixc(mixc(corVioleta, corMagenta, 0.30 * n01), corBrasa, 0.85 * giro);
    int CT = mixc(mixc(corVioleta, corMagenta, 0.50 * n01), corBrasa, 0.90 * giro);
    int CH = mixc(corLilas, corQuente, 0.30 + 0.70 * Math.max(n01, si));
    float brilho = (0.86f + 0.14f * n01 + 0.300f * vel) * far;
    // 4 flames when mostly closed; otherwise 5 + round(2·n01) + 1 when moving, which is 5 to 8.
    int NCH = giro > 0.6f ? 4
        : Math.min(CHAMAS_MAX, 5 + Math.round(2f * n01) + (vel > 0.4f ? 1 : 0));

    // passe 0: chamas de trás do domo; passe 1: domo do corpo e chamas da frente
    float dxa = qx - ox, dya = qy - cy, dza = qz - oz;
    // Pass 0 emits the flames that point away from the eye before the body dome; pass 1 emits the
    // dome and then the flames that point toward the eye.
    for (int passe = 0; passe < 2; passe++) {
      if (passe == 1)
        domo(s, (byte) 1, ox, cy, oz, R, achato, qx, qy, qz, A, B, fCorpo * (0.82f + 0.18f * n01)
            * (1f - 0.8f * giro) * tre, 0, agora, n, rxc, ryc, rzc);
      for (int c = 0; c < NCH; c++) {
        // Flame angles are spread evenly across the 230° arc with a slow ±0.18 rad wobble; with
        // NCH = 5 they are about 46° apart, starting near −92°.
        double a = -(Math.PI - ABRE) + (2 * Math.PI - 2 * ABRE) * (c + 0.5) / NCH
            + 0.18 * Math.sin(agora * 0.7 + c * 1.9);
        float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
        float dx = ca * rx + sa * fxc, dy = ca * ry + sa * fyc, dz = ca * rz + sa * fzc;
        // The dot product with the direction to the eye is negative for backward flames; each
        // flame is drawn only in its matching pass.
        if ((dx * dxa + dy * dya + dz * dza < 0) != (passe == 0)) continue;
        chama(s, m, c, n, ox, cy, oz, R, dx, dy, dz, uxc, uyc, uzc, qx, qy, qz,
            n01, vel, si, giro, casca, tre, agora);
      }
    }
    // The halo is always requested and fades with closing. The hot core is skipped once giro
    // reaches 0.9.
    domo(s, (byte) 4, ox, cy, oz, RTOPO, achato, qx, qy, qz, CT, CT, fHalo * brilho
        * (1f + 0.5f * si) * (1f - 0.7f * giro) * tre, 1, agora, n, rxc, ryc, rzc);
    if (giro < 0.9f)
      domo(s, (byte) 4, ox, cy - 0.020f, oz, R * 0.95f, achato, qx, qy, qz, CH, CT, fMiolo * brilho
          * (0.60f + 0.40f * n01) * (1f + 1.4f * si) * casca, 2, agora, n, rxc, ryc, rzc);
    if (giro < 0.7f) {
      // Two to four filaments, present only while closing is under 0.7.
      int nf = 2 + (n01 > 0.5f ? 1 : 0) + (si > 0.3f ? 1 : 0);
      for (int f = 0; f < nf; f++)
        filamento(s, f, n, ox, cy, oz, R * (1.03f + 0.05f * f), qx, qy, qz, mixc(CH, CT, 0.6),
            (0.32f + 0.22f * n01 + 0.4f * si) * casca * fChamas, agora);
    }
    if (giro < 0.5f) {
      // Spark count scales with plasma and motion, is multiplied by fFaiscas, and is capped at
      // FAISCAS_MAX.
      int nk = Math.min(FAISCAS_MAX, Math.round((3f + 4f * n01 + 3f * vel) * fFaiscas));
      for (int k = 0; k < nk; k++)
        faisca(s, k, n, ox, cy, oz, R, rx, ry, rz, fxc, fyc, fzc,
            uxc, uyc, uzc, qx, qy, qz, vel, casca, agora);
      // dois brilhos orbitando o punho perto do teto do plasma
      if (atq > 0.02f)
        for (int e = 0; e < 2; e++) {
          // Two glints half a turn apart orbit at 0.9 Hz; adding n offsets the phase of each hand.
          double a = agora * 2 * Math.PI * 0.9 + e * Math.PI + n;
          float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
          // The orbit radius is 1.18·R, with a small bob along up that is tied to the sine.
          float ex = ox + R * 1.18f * (ca * rx + sa * fxc) + 0.15f * R * uxc * sa;
          float ey = cy + R * 1.18f * (ca * ry + sa * fyc) + 0.15f * R * uyc * sa;
          float ez = oz + R * 1.18f * (ca * rz + sa * fzc) + 0.15f * R * uzc * sa;
          brilho(s, ex, ey, ez, qx, qy, qz,
              0.035f * escala, corQuente, 0.95f * atq * casca);
          brilho(s, ex, ey, ez, qx, qy, qz,
              0.075f * escala, corMagenta, 0.45f * atq * casca);
        }
    }
    // onda de impacto: anel no chão que abre com o tempo e riscos em volta
    if (imp > 0.01f && giro < 0.9f) {
      // d is 0 at a fresh impact and approaches 1 as it fades.
      float d = 1f - imp;
      float myY = oy - ty - 0.020f; // logo abaixo da base da caixa
      // The ring grows from 0.85·R to (2.95 + 1.2·quiet)·R; the 0.7 power makes it open quickly at
      // first.
      float ra = R * (0.85f + (2.1f + 1.2f * quiet) * (float) Math.pow(d, 0.7));
      float grossura = (0.05f + 0.05f * d) * escala;
      anel(s, ox, myY, oz, ra, grossura, mixc(CH, CT, 0.45), 0.8f * (float) Math.pow(imp, 1.5));
      for (int r = 0; r < 10; r++) {
        // Ten streaks spaced evenly, each jittered by LuzMalha.acaso seeded by its index and the
        // hand.
        double a = 2 * Math.PI * (r + 0.5 * LuzMalha.acaso(r, n)) / 10;
        float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
        // The outward direction is tilted downward and then normalised.
        float dx = ca, dy = -0.35f, dz = sa;
        float gi = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        dx /= gi; dy /= gi; dz /= gi;
        // Streaks start just inside the body and move outward as the impact fades.
        float base = R * 0.9f + (0.25f + 0.55f * quiet) * escala * (1f - (float) Math.pow(imp, 1.5));
        risco(s, ox + dx * base, myY + dy * base, oz + dz * base,
            dx, dy, dz, qx, qy, qz, (0.05f + 0.06f * imp) * escala, 0.012f * escala,
            corQuente, 0.95f * imp);
      }
    }
  }

  /** Domo elipsoidal iluminado pelo olho; mat 0 = corpo, 1 = halo, 2 = miolo. */
  private void domo(LuzMalha.Saida s, byte alvo, float ox, float oy, float oz,
      float R, float achate, float qx, float qy, float qz, int interno, int casca, float brilho, int mat,
      double agora, int seed, float laX, float laY, float laZ) {
    // Skips nearly dark or zero-radius domes.
    if (brilho <= 0.004f || R <= 0.0001f) return;
    int rem = NV + 1;
    float ph1 = (float) (agora * 2.1), ph2 = (float) (agora * 2.9);
    for (int j = 0; j <= NU; j++)
      for (int k = 0; k <= NV; k++) {
        int id = j * rem + k, id3 = id * 3;
        float bx = ESF[id3], by = ESF[id3 + 1], bz = ESF[id3 + 2];
        // The vertical axis is scaled by achate, which stretches the sphere into an ellipsoid.
        float px = ox + R * bx, py = oy + R * achate * by, pz = oz + R * bz;
        // normal do elipsoide achatado (gradiente do implícito)
        float gx = bx, gy = by / achate, gz = bz;
        float nl = (float) Math.sqrt(gx * gx + gy * gy + gz * gz);
        float lx = qx - px, ly = qy - py, lz = qz - pz;
        float dl = (float) Math.sqrt(lx * lx + ly * ly + lz * lz);
        // mu is the cosine between the normal and the direction to the eye; it is set to 1 when
        // the eye sits on the vertex.
        float mu = dl < 1.0e-5f ? 1f : (gx * lx + gy * ly + gz * lz) / (nl * dl);
        int id2 = id;
        vxs[id2] = px; vys[id2] = py; vzs[id2] = pz;
        // Animated ripple of ±16% in brightness.
        float w = 1f + 0.16f * (float) (Math.sin(3.1 * bx + ph1 + seed)
            * Math.sin(2.7 * by - ph2 + bz));
        // escurece o lado oposto ao eixo lateral
        float sd = -(bx * laX + by * laY + bz * laZ);
        // Vertices on the side opposite the lateral axis are darkened, by up to 78% on the body
        // and 35% on the other materials.
        float shade = 1f - (mat == 0 ? 0.78f : 0.35f) * sstep(0.20f, 0.85f, sd);
        // Only positive mu is modulated, so negative values still mark vertices facing away from
        // the eye.
        mus[id2] = mu > 0 ? mu * w * shade : mu;
        cvs[id2] = corDomo(interno, casca, mus[id2], brilho, mat);
        avs[id2] = alfaDomo(mus[id2], brilho, mat);
      }
    for (int j = 0; j < NU; j++)
      for (int k = 0; k < NV; k++) {
        int a = j * rem + k, b = (j + 1) * rem + k,
            c = (j + 1) * rem + k + 1, d = j * rem + k + 1;
        // A quad is skipped when none of its four corners faces the eye by more than 0.01.
        if (Math.max(Math.max(mus[a], mus[b]), Math.max(mus[c], mus[d])) <= 0.01f) continue;
        LuzMalha.quad4(s, alvo, vxs[a], vys[a], vzs[a], vxs[b], vys[b], vzs[b],
            vxs[c], vys[c], vzs[c], vxs[d], vys[d], vzs[d],
            cvs[a], cvs[b], cvs[c], cvs[d], avs[a], avs[b], avs[c], avs[d]);
      }
  }

  /** Intensidade do domo pela incidência {@code mu}, com curva por material. */
  static float forcaDomo(float mu, float bri, int mat) {
    // Curves: body saturates as 1−exp(−2.6q), normalised by OPAC; halo is q^2.4; core is q^4.
    // Example: body with mu 0.5 gives 0.7275 / 0.9257 ≈ 0.786·bri.
    if (mu <= 0f) return 0f;
    float q = Math.min(1f, mu);
    if (mat == 0) return bri * (1f - (float) Math.exp(-2.6f * q)) / OPAC;
    return mat == 1 ? bri * (float) Math.pow(q, 2.4)
        : bri * (q * q) * (q * q);
  }

  /** Alfa de um vértice do domo. */
  private static float alfaDomo(float mu, float bri, int mat) {
    float t = forcaDomo(mu, bri, mat);
    // The body alpha is the clamped intensity; the other materials use its square root.
    return mat == 0 ? Math.min(1f, t) : (float) Math.sqrt(Math.min(1f, t));
  }

  /** Cor de um vértice do domo: da casca ao interno conforme a incidência. */
  private static int corDomo(int interno, int casca, float mu, float bri, int mat) {
    float q = Math.max(0f, Math.min(1f, mu));
    // Colour moves from casca toward interno as incidence grows; the body uses a q^1.3 curve.
    int c = Cor.mix(casca, interno, mat == 0 ? Math.pow(q, 1.3) : q);
    if (mat == 0) return c;
    // Halo and core colours are also darkened by the square root of their intensity.
    return LuzMalha.mul(c, (float) Math.sqrt(Math.min(1f, forcaDomo(mu, bri, mat))));
  }

  /**
   * Uma chama: espinha de {@link #SEG} segmentos que sai da casca, com meandro no
   * tempo e sopro contra a velocidade da mão; desenhada em três fitas (corpo, halo, miolo).
   */
  private void chama(LuzMalha.Saida s, Mao m, int c, int n, float ox, float oy, float oz,
      float R, float dx, float dy, float dz, float ux, float uy, float uz,
      float lx, float ly, float lz, float plasma, float vel, float imp, float giro,
      float casca, float tre, double agora) {
    double ph = c * 2.39996 + n * 1.3;
    // Length pulses between 74% and 100% per flame and grows with plasma, motion and impact. It is
    // cut to 45% when closing passes 0.6.
    float tam = (0.34f + 0.16f * plasma) * escala * fChamas * (0.74f + 0.26f * (float) Math.sin(
        agora * (2.7 + 0.41 * (c % 4)) + ph)) * (1f + 0.55f * vel + 0.60f * imp)
        * (giro > 0.6f ? 0.45f : 1f);
    if (tam <= 0.01f) return;
    float base = 0.38f;
    // The flame starts along up, bent 0.38 toward its radial direction d.
    float ix = ux + base * dx, iy = uy + base * dy, iz = uz + base * dz;
    float il = (float) Math.sqrt(ix * ix + iy * iy + iz * iz);
    float u0x = ix / il, u0y = iy / il, u0z = iz / il;
    // e = d × u0 is the sideways axis for the meander; x is used when the two are parallel.
    float ex = dy * u0z - dz * u0y, ey = dz * u0x - dx * u0z, ez = dx * u0y - dy * u0x;
    float el = (float) Math.sqrt(ex * ex + ey * ey + ez * ez);
    if (el < 1e-5f) { ex = 1f; ey = 0f; ez = 0f; el = 1f; }
    float ux2 = ex / el, uy2 = ey / el, uz2 = ez / el;
    // The root lies at 0.68·R along d tilted upward, inside the body dome.
    float sdx = dx + 0.55f * ux, sdy = dy + 0.55f * uy, sdz = dz + 0.55f * uz;
    float sl2 = (float) Math.sqrt(sdx * sdx + sdy * sdy + sdz * sdz);
    float sx = ox + R * 0.68f * sdx / sl2, sy = oy + R * 0.68f * sdy / sl2,
        sz = oz + R * 0.68f * sdz / sl2;
    // sopro: a velocidade da mão empurra a ponta para trás
    float ppx = 0f, ppy = 0f, ppz = 0f;
    if (m != null) {
      // Pushes the tip opposite the hand velocity, with a push length capped at 0.35.
      float g = 0.060f * fChamas;
      ppx = -m.vx * g;
      ppy = -m.vy * g;
      ppz = -m.vz * g;
      float mp = (float) Math.sqrt(ppx * ppx + ppy * ppy + ppz * ppz);
      if (mp > 0.35f) {
        ppx *= 0.35f / mp;
        ppy *= 0.35f / mp;
        ppz *= 0.35f / mp;
      }
    }
    double w1 = 6.3 + 0.8 * (c % 3), w2 = 9.4 + 0.6 * (c % 2);
    // Meander amplitude grows as u^1.3, so the root stays put. The push grows as u², so it mostly
    // bends the tip.
    for (int j = 0; j <= SEG; j++) {
      float u = j / (float) SEG;
      float mea = (float) (0.30 * Math.sin(w1 * agora - 5.0 * u + ph)
          + 0.10 * Math.sin(w2 * agora - 9.1 * u + 2.0 * ph));
      float mpp = (float) (0.15 * Math.sin(w1 * 0.8 * agora - 6.2 * u + 3.0 * ph));
      float amp = tam * (float) Math.pow(u, 1.3);
      int k = j * 3;
      sp[k] = sx + u0x * tam * u + amp * (mea * ux2 + mpp * dx) + ppx * u * u;
      sp[k + 1] = sy + u0y * tam * u + amp * (mea * uy2 + mpp * dy) + ppy * u * u;
      sp[k + 2] = sz + u0z * tam * u + amp * (mea * uz2 + mpp * dz) + ppz * u * u;
      // Width tapers to zero at the tip and bulges up to 30% mid-flame.
      sw[j] = (0.072f + 0.020f * plasma) * escala * (float) Math.pow(1 - u, 0.85)
          * (1f + 0.3f * (float) Math.sin(Math.PI * u)) * (1f + 0.30f * imp);
    }
    // lateral de cada ponto: tangente × direção do olho
    for (int j = 0; j <= SEG; j++) {
      // Central-difference tangent, one-sided at the two ends.
      int k = j * 3, km = Math.max(0, j - 1) * 3, kp = Math.min(SEG, j + 1) * 3;
      float tx = sp[kp] - sp[km], ty2 = sp[kp + 1] - sp[km + 1], tz = sp[kp + 2] - sp[km + 2];
      float epx = lx - sp[k], epy = ly - sp[k + 1], epz = lz - sp[k + 2];
      // Side vector = tangent × to-eye, so each ribbon faces the eye; the meander axis is used
      // when they are parallel.
      float rx = ty2 * epz - tz * epy, ry = tz * epx - tx * epz, rz = tx * epy - ty2 * epx;
      float rl = (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
      if (rl < 1e-6f) { rx = ux2; ry = uy2; rz = uz2; rl = 1f; }
      sl[k] = rx / rl; sl[k + 1] = ry / rl; sl[k + 2] = rz / rl;
    }
    int C0 = mixc(mixc(mixc(corVioleta, corLilas, 0.45), corMagenta, 0.45 * plasma), corBrasa, 0.85 * giro);
    int C1 = mixc(mixc(corVioleta, corMagenta, 0.25 * plasma), corBrasa, 0.85 * giro);
    int C2 = mixc(mixc(corVioleta, corMagenta, 0.15 + 0.50 * plasma), corBrasa, 0.90 * giro);
    int MIO = mixc(mixc(corLilas, corQuente, 0.4 + 0.6 * plasma), corBrasa, giro);
    float env = fChamas * tre;
    for (int j = 0; j < SEG; j++) {
      float u0 = j / (float) SEG, u1 = (j + 1) / (float) SEG;
      // Body-ribbon strength fades in over the first 16% and fades out toward the tip.
      float wa = 0.7f * casca * env * entra(u0) * (float) Math.pow(1 - u0, 0.6);
      float wb = 0.7f * casca * env * entra(u1) * (float) Math.pow(1 - u1, 0.6);
      // Three ribbons per segment: body on target 1 at width ×1, halo on target 4 at ×2, and the
      // hot core at ×0.32.
      fita(s, (byte) 1, j, 1.0f, Cor.mix(C0, C1, Math.min(1.0, u0 * 1.2)),
          Cor.mix(C0, C1, Math.min(1.0, u1 * 1.2)), wa, wb, false);
      float bm = 0.5f * env * (0.35f + 0.65f * casca);
      fita(s, (byte) 4, j, 2.0f, C2, C2, bm * entra(u0) * (float) Math.pow(1 - u0, 1.1),
          bm * entra(u1) * (float) Math.pow(1 - u1, 1.1), true);
      if (giro < 0.6f && u0 < 0.75f) { // miolo quente só na parte baixa da chama
        // Dividing by 0.8 brings the core to zero at u = 0.8.
        float bh = 0.6f * casca * env * entra(u0) * (float) Math.pow(
            Math.max(0, 1 - u0 / 0.8), 1.6);
        float bh1 = 0.6f * casca * env * entra(u1) * (float) Math.pow(
            Math.max(0, 1 - u1 / 0.8), 1.6);
        fita(s, (byte) 4, j, 0.32f, MIO, MIO, bh, bh1, true);
      }
    }
  }

  /**
   * Um filamento de luz: arco de {@link #ARCO} segmentos em volta do centro, num plano
   * que gira no tempo; fita voltada ao olho, mais forte no meio do arco.
   */
  private void filamento(LuzMalha.Saida s, int idx, int seed, float ox, float cy,
      float oz, float R, float qx, float qy, float qz, int interno, float brilho, double agora) {
    if (brilho <= 0.01f) return;
    // ph tilts the arc plane and f2 spins it; (sux, suy, suz) is the unit normal of that plane.
    double ph = 0.75 + 0.55 * idx + 0.25 * Math.sin(agora * 0.45 + idx * 1.7 + seed);
    double f2 = agora * (0.35 + 0.12 * idx) + idx * 2.1 + seed * 1.3;
    float sux = (float) (Math.sin(ph) * Math.cos(f2)), suy = (float) Math.cos(ph),
        suz = (float) (Math.sin(ph) * Math.sin(f2));
    // Uses y as the helper axis unless the normal lies within about 25° of y.
    float ax = Math.abs(suy) < 0.9f ? 0f : 1f, ay = Math.abs(suy) < 0.9f ? 1f : 0f;
    float ex = suy * 0f - suz * ay, ey = suz * ax - sux * 0f, ez = sux * ay - suy * ax;
    float el = (float) Math.sqrt(ex * ex + ey * ey + ez * ez);
    float uxh = ex / el, uyh = ey / el, uzh = ez / el;
    // uh and vh span the arc plane, and both are perpendicular to the normal.
    float vxh = suy * uzh - suz * uyh, vyh = suz * uxh - sux * uzh, vzh = sux * uyh - suy * uxh;
    // The start angle turns in opposite directions for even and odd indices; W, the arc span,
    // swings between 1.8 and 2.8 rad.
    double phi = agora * (1.7 + 0.4 * idx) * (idx % 2 == 0 ? 1 : -1) + idx * 1.9;
    double W = 2.3 + 0.5 * Math.sin(agora * 0.8 + idx);
    for (int j = 0; j <= ARCO; j++) {
      double th = phi + W * j / ARCO;
      // Radius ripple of ±5% along the arc.
      double Rj = R * (1.0 + 0.05 * Math.sin(5.0 * th + 3.0 * agora + idx));
      float cth = (float) Math.cos(th), sth = (float) Math.sin(th);
      int k = j * 3;
      ap3[k] = ox + (float) Rj * (cth * uxh + sth * vxh);
      ap3[k + 1] = cy + (float) Rj * (cth * uyh + sth * vyh);
      ap3[k + 2] = oz + (float) Rj * (cth * uzh + sth * vzh);
    }
    // Side vectors face the eye, as in chama; the plane normal is used when they are degenerate.
    for (int j = 0; j <= ARCO; j++) {
      int k = j * 3, km = Math.max(0, j - 1) * 3, kp = Math.min(ARCO, j + 1) * 3;
      float tx = ap3[kp] - ap3[km], ty2 = ap3[kp + 1] - ap3[km + 1], tz = ap3[kp + 2] - ap3[km + 2];
      float rx = qx - ap3[k], ry = qy - ap3[k + 1], rz = qz - ap3[k + 2];
      float ox2 = ty2 * rz - tz * ry, oy2 = tz * rx - tx * rz, oz2 = tx * ry - ty2 * rx;
      float ol = (float) Math.sqrt(ox2 * ox2 + oy2 * oy2 + oz2 * oz2);
      if (ol < 1e-6f) { ox2 = sux; oy2 = suy; oz2 = suz; ol = 1f; }
      al3[k] = ox2 / ol; al3[k + 1] = oy2 / ol; al3[k + 2] = oz2 / ol;
    }
    float meio = 0.0095f * escala;
    for (int j = 0; j < ARCO; j++) {
      float t0 = j / (float) ARCO, t1 = (j + 1) / (float) ARCO;
      // Brightness follows sin^1.5 along the arc, which is zero at both ends and highest in the
      // middle.
      float bri0 = brilho * (float) Math.pow(Math.sin(Math.PI * t0), 1.5);
      float bri1 = brilho * (float) Math.pow(Math.sin(Math.PI * t1), 1.5);
      if (Math.max(bri0, bri1) <= 0.004f) continue;
      float a0 = (float) Math.sqrt(Math.min(1f, bri0));
      float a1 = (float) Math.sqrt(Math.min(1f, bri1));
      int v0 = LuzMalha.mul(interno, a0), v1 = LuzMalha.mul(interno, a1);
      int k0 = j * 3, k1 = (j + 1) * 3;
      // One quad on each side of the centre line; the outer edge has colour 0 and alpha 0.
      for (int s2 = -1; s2 <= 1; s2 += 2)
        LuzMalha.quad4(s, (byte) 4, ap3[k0], ap3[k0 + 1], ap3[k0 + 2],
            ap3[k1], ap3[k1 + 1], ap3[k1 + 2],
            ap3[k1] + al3[k1] * meio * s2, ap3[k1 + 1] + al3[k1 + 1] * meio * s2,
            ap3[k1 + 2] + al3[k1 + 2] * meio * s2,
            ap3[k0] + al3[k0] * meio * s2, ap3[k0 + 1] + al3[k0 + 1] * meio * s2,
            ap3[k0 + 2] + al3[k0 + 2] * meio * s2, v0, v1, 0, 0, a0, a1, 0f, 0f);
    }
  }
  /**
   * Arc points and side vectors used only by filamento.
   */
  private final float[] ap3 = new float[(ARCO + 1) * 3];
  private final float[] al3 = new float[(ARCO + 1) * 3];

  /** Ganho de entrada das fitas: nascem sumindo (smoothstep 0→0.16). */
  private static float entra(float u) {
    // 0 at the root and 1 from u = 0.16 onward.
    return sstep(0f, 0.16f, u);
  }

  /** Uma fita entre os pontos {@code j} e {@code j+1} da espinha, largura escalada por {@code lifs}. */
  private void fita(LuzMalha.Saida s, byte alvo, int j, float lifs,
      int cA, int cB, float wa, float wb, boolean mul) {
    // Reads sp, sl and sw as left by the last chama call.
    if (Math.max(wa, wb) <= 0.004f) return;
    int k0 = j * 3, k1 = (j + 1) * 3;
    float ma = sw[j] * lifs, mb = sw[j + 1] * lifs;
    // mul: a intensidade escurece a cor e a borda some; senão a cor vai inteira até a borda
    float na = mul ? (float) Math.sqrt(Math.min(1f, wa)) : Math.min(1f, wa);
    float nb = mul ? (float) Math.sqrt(Math.min(1f, wb)) : Math.min(1f, wb);
    int ca = mul ? LuzMalha.mul(cA, na) : cA;
    int cb = mul ? LuzMalha.mul(cB, nb) : cB;
    // Two quads share the spine as their inner edge, one extending to each side.
    for (int side = -1; side <= 1; side += 2)
      LuzMalha.quad4(s, alvo, sp[k0], sp[k0 + 1], sp[k0 + 2], sp[k1], sp[k1 + 1], sp[k1 + 2],
          sp[k1] + sl[k1] * mb * side, sp[k1 + 1] + sl[k1 + 1] * mb * side, sp[k1 + 2] + sl[k1 + 2] * mb * side,
          sp[k0] + sl[k0] * ma * side, sp[k0 + 1] + sl[k0 + 1] * ma * side, sp[k0 + 2] + sl[k0 + 2] * ma * side,
          ca, cb, mul ? 0 : cb, mul ? 0 : ca, na, nb, 0f, 0f);
  }

  /**
   * Faísca: risco curto que sobe da casca num ciclo e reaparece em outro ângulo
   * no ciclo seguinte.
   */
  private void faisca(LuzMalha.Saida s, int k, int seed, float ox, float cy, float oz,
      float R, float rxc, float ryc, float rzc, float fxc, float fyc, float fzc,
      float uxc, float uyc, float uzc, float lx, float ly, float lz, float vel, float casca, double agora) {
    // Each spark repeats at 0.85 to 1.54 cycles per second. fr is the position within the current
    // cycle, and floor(tq) changes every cycle, which selects a new angle.
    double tq = agora * (0.85 + 0.23 * (k % 4)) + k * 0.618 + seed * 0.31;
    float fr = (float) (tq - Math.floor(tq));
    // The angle is drawn within the same 230° arc that the flames use.
    double ang = -(Math.PI - ABRE) + (2 * Math.PI - 2 * ABRE)
        * LuzMalha.acaso(Math.floor(tq) + k * 7.0, seed + 1.0);
    float ca = (float) Math.cos(ang), sa = (float) Math.sin(ang);
    // The direction is lifted 0.6 toward up, then normalised.
    float dx = ca * rxc + sa * fxc + 0.60f * uxc, dy = ca * ryc + sa * fyc + 0.60f * uyc,
        dz = ca * rzc + sa * fzc + 0.60f * uzc;
    float dl = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    dx /= dl; dy /= dl; dz /= dl;
    // The spark climbs with fr, faster when the hand moves.
    float salto = (0.42f + 0.25f * vel) * escala * fr;
    float x0 = ox + dx * (R * 0.90f + 0.12f * escala * fr) + uxc * salto,
        y0 = cy + dy * (R * 0.90f + 0.12f * escala * fr) + uyc * salto,
        z0 = oz + dz * (R * 0.90f + 0.12f * escala * fr) + uzc * salto;
    float tx = uxc * 0.42f + dx * 0.14f, ty2 = uyc * 0.42f + dy * 0.14f, tz = uzc * 0.42f + dz * 0.14f;
    float tl = (float) Math.sqrt(tx * tx + ty2 * ty2 + tz * tz);
    // Fades in and out over each cycle; nothing shows when fr = 0.
    float env = (float) Math.pow(Math.sin(Math.PI * fr), 0.8) * casca * fFaiscas;
    risco(s, x0, y0, z0, tx / tl, ty2 / tl, tz / tl, lx, ly, lz, (0.045f + 0.035f * vel) * escala,
        0.009f * escala, mixc(corQuente, corMagenta, 0.25), 0.95f * env);
  }

  /**
   * Risco: dois triângulos com a largura voltada ao olho — ponta curta à frente
   * e cauda transparente recuada em {@code compr}.
   */
  private static void risco(LuzMalha.Saida s, float ax, float ay, float az,
      float dx, float dy, float dz, float lx, float ly, float lz, float compr,
      float largura, int core, float alfa) {
    if (alfa <= 0.01f) return;
    float bx = lx - ax, by = ly - ay, bz = lz - az;
    // Width = direction × to-eye; nothing is drawn when the two are parallel.
    float cx2 = dy * bz - dz * by, cy2 = dz * bx - dx * bz, cz2 = dx * by - dy * bx;
    float cl = (float) Math.sqrt(cx2 * cx2 + cy2 * cy2 + cz2 * cz2);
    if (cl < 1e-6f) return;
    float rx = cx2 / cl * largura, ry = cy2 / cl * largura, rz = cz2 / cl * largura;
    float ar = (float) Math.sqrt(Math.min(1f, alfa));
    int c = LuzMalha.mul(core, ar);
    float ppx = ax - dx * compr, ppy = ay - dy * compr, ppz = az - dz * compr;
    // First triangle: a head 1.6·width ahead. Second: a tail to a zero-alpha point compr behind.
    LuzMalha.tri3(s, (byte) 4, ax + rx, ay + ry, az + rz, c, ar,
        ax - rx, ay - ry, az - rz, c, ar,
        ax + dx * largura * 1.6f, ay + dy * largura * 1.6f, az + dz * largura * 1.6f, c, ar);
    LuzMalha.tri3(s, (byte) 4, ax + rx, ay + ry, az + rz, c, ar,
        ppx, ppy, ppz, 0, 0, ax - rx, ay - ry, az - rz, c, ar);
  }

  /** Brilho: leque de 8 triângulos voltado ao olho, aceso no centro e sumindo na borda. */
  private static void brilho(LuzMalha.Saida s, float cx, float cy, float cz,
      float lx, float ly, float lz, float raio, int core, float alfa) {
    // Returns when the eye sits on the centre.
    if (alfa <= 0.01f || raio <= 0.00001f) return;
    float vx = lx - cx, vy = ly - cy, vz = lz - cz;
    float vl = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
    if (vl < 1e-5f) return;
    vx /= vl; vy /= vl; vz /= vl;
    // Builds two axes perpendicular to the view direction, using y as the helper unless the view
    // is nearly vertical.
    float t1x = Math.abs(vy) < 0.95f ? 0f : 1f, t1y = Math.abs(vy) < 0.95f ? 1f : 0f;
    float b1x = vy * 0f - vz * t1y, b1y = vz * t1x - vx * 0f, b1z = vx * t1y - vy * t1x;
    float bl = (float) Math.sqrt(b1x * b1x + b1y * b1y + b1z * b1z);
    b1x /= bl; b1y /= bl; b1z /= bl;
    float b2x = b1y * vz - b1z * vy, b2y = b1z * vx - b1x * vz, b2z = b1x * vy - b1y * vx;
    float ar = (float) Math.sqrt(Math.min(1f, alfa));
    int c = LuzMalha.mul(core, ar);
    // Eight triangles with full colour at the centre and colour 0, alpha 0 at the rim.
    for (int k = 0; k < 8; k++) {
      double t0 = 2 * Math.PI * k / 8, t1 = 2 * Math.PI * (k + 1) / 8;
      float a0 = (float) Math.cos(t0) * raio, a1 = (float) Math.sin(t0) * raio;
      float c0 = (float) Math.cos(t1) * raio, c1 = (float) Math.sin(t1) * raio;
      LuzMalha.tri3(s, (byte) 4, cx, cy, cz, c, ar,
          cx + b1x * a0 + b2x * a1, cy + b1y * a0 + b2y * a1, cz + b1z * a0 + b2z * a1, 0, 0,
          cx + b1x * c0 + b2x * c1, cy + b1y * c0 + b2y * c1, cz + b1z * c0 + b2z * c1, 0, 0);
    }
  }

  /** Anel plano horizontal de {@link #ANEL} segmentos; as bordas somem por alfa. */
  private static void anel(LuzMalha.Saida s, float cx, float cy, float cz,
      float ra, float rt, int core, float alfa) {
    // Flat in y. Each segment has two quads spreading inward and outward by rt from radius ra,
    // bright on ra and transparent at both edges.
    if (alfa <= 0.01f) return;
    float ar = (float) Math.sqrt(Math.min(1f, alfa));
    int c = LuzMalha.mul(core, ar);
    for (int a = 0; a < ANEL; a++) {
      double a0 = 2 * Math.PI * a / ANEL, a1 = 2 * Math.PI * (a + 1) / ANEL;
      float ca0 = (float) Math.cos(a0), sa0 = (float) Math.sin(a0);
      float ca1 = (float) Math.cos(a1), sa1 = (float) Math.sin(a1);
      for (int side = -1; side <= 1; side += 2) {
        float rr = ra + rt * side;
        LuzMalha.quad4(s, (byte) 4, cx + ca0 * ra, cy, cz + sa0 * ra,
            cx + ca1 * ra, cy, cz + sa1 * ra, cx + ca1 * rr, cy, cz + sa1 * rr,
            cx + ca0 * rr, cy, cz + sa0 * rr, c, c, 0, 0, ar, ar, 0f, 0f);
      }
    }
  }

  private static int mixc(int a, int b, double t) {
    // Clamps t to 0..1, so callers can pass unbounded products such as 0.85·giro.
    return Cor.mix(a, b, Math.max(0.0, Math.min(1.0, t)));
  }

  static float clamp(float v, float a, float b) {
    return Math.max(a, Math.min(b, v));
  }

  /** Smoothstep de Hermite entre a (0) e b (1). */
  static float sstep(float a, float b, float v) {
    // Example: sstep(0.9, 3.4, 2.15) gives t = 0.5, which returns 0.5.
    float t = Math.max(0f, Math.min(1f, (v - a) / (b - a)));
    return t * t * (3f - 2f * t);
  }

  /** Ruído em degraus de 1/hz. */
  static float tremor(double agora, double hz) {
    // Constant within each 1/hz interval of time and new at each step.
    return (float) LuzMalha.acaso(Math.floor(agora * hz), 3.1);
  }
}
