package com.dragonminez.champions.divino.visual.patamar2.malha;

import com.dragonminez.champions.divino.visual.logica.Cor;
import com.dragonminez.champions.divino.visual.patamar2.logica.CorpoMalha;

/**
 * Desenha uma {@link CorpoMalha} no mundo: o corpo (só profundidade ou com cor), o contorno da
 * silhueta, o halo e os olhos.
 */
public final class DesenhoDuplo {

  public static final float ALFA = 0.7f;
  public static final float ALFA_COLOSSO = 0.8f;
  /** Brilho próprio somado à cor do corpo. */
  public static final float BRASA = 0.16f;
  /** Espessura base do contorno. */
  public static final float CONTORNO = 0.026f;
  /** Espessura base do halo. */
  public static final float HALO = 0.11f;
  /** Espessura mínima do contorno por unidade de distância à câmara. */
  public static final float POR_DISTANCIA = 0.0016f;
  /** Afastamento das bordas em relação à câmara, por unidade de escala. */
  public static final float RECUO = 0.05f;
  /** Escala máxima devolvida por {@link #colosso(float)}. */
  public static final float COLOSSO = 2f;

  private DesenhoDuplo() {}

  /** Saída do desenho: posição(3) + uv(2) + cor(3) + alfa(1). */
  public interface Escritor {
    void v(float x, float y, float z, float u, float v, int r, int g, int b, int alfa);
  }

  /** Onde e como desenhar: posição, escala, um {@link #yaw} em graus e as cores das bordas. */
  public static final class Lugar {

    public float x;
    public float y;
    public float z;
    public float yaw;
    public float escala = 1f;

    /** Transparência do corpo inteiro. */
    public float alfa = 1f;

    /** Cor do contorno. */
    public int contorno = 0xFFAC4C;

    /** Cor do halo. */
    public int halo = 0xFF7A1A;

    /** Cobertura da cor do corpo; abaixo de 0.01 (vezes o alfa) a cor não é desenhada. */
    public float cobre = 0.7f;

    /** Distância até a câmara; negativo = calcular a partir da posição. */
    public float distancia = -1f;

    /** Cosseno/seno do yaw, recalculados a cada desenho. */
    private float cosseno;
    private float seno;

    /** Faces voltadas para a câmara na pose atual. */
    private final boolean[] frente = new boolean[288];

    /**
     * The angle is 180 minus yaw, so yaw 0 faces the opposite way to the local +Z axis. Every draw
     * call refreshes the cached cosine and sine, so changing yaw between draws needs no other
     * step.
     */
    private void girar() {
      double r = Math.toRadians(180d - yaw);
      cosseno = (float) Math.cos(r);
      seno = (float) Math.sin(r);
    }

    /** Converte um ponto local em coordenadas do mundo, escritas em {@code p}. */
    public void ponto(float lx, float ly, float lz, float[] p) {
      // This refreshes the rotation first, so it gives correct results even if nothing has been
      // drawn yet with this Lugar.
      girar();
      float lxs = lx * escala;
      float lzs = lz * escala;
      p[0] = x + lxs * cosseno + lzs * seno;
      p[1] = y + ly * escala;
      p[2] = z - lxs * seno + lzs * cosseno;
    }
  }

  /** Escala de crescimento para um progresso entre 0 e 1, de 1 até {@link #COLOSSO}. */
  public static float colosso(float progresso) {
    // Progress is clamped to [0,1] and the curve eases out. For example, progress 0.5 gives resto
    // 0.5 and a scale of 1 + 1 × (1 - 0.25) = 1.75. At 0 the scale is 1, and at 1 or above it is
    // 2.
    float resto = 1f - Math.max(0f, Math.min(1f, progresso));
    return 1f + (COLOSSO - 1f) * (1f - resto * resto);
  }

  /** Se a face {@code f} está voltada para a câmara (na origem). */
  private static boolean frente(CorpoMalha malha, int f, Lugar lugar) {
    float nx = malha.n[f * 3];
    float ny = malha.n[f * 3 + 1];
    float nz = malha.n[f * 3 + 2];
    float cx = malha.centro[f * 3] * lugar.escala;
    float cy = malha.centro[f * 3 + 1] * lugar.escala;
    float cz = malha.centro[f * 3 + 2] * lugar.escala;
    float wx = nx * lugar.cosseno + nz * lugar.seno;
    float wz = -nx * lugar.seno + nz * lugar.cosseno;
    float px = lugar.x + cx * lugar.cosseno + cz * lugar.seno;
    float pz = lugar.z - cx * lugar.seno + cz * lugar.cosseno;
    // The camera is at the origin, so a face is in front when its world normal points against the
    // face centre's position. The yaw turns only about Y, so ny is used as is. The cached cosine
    // and sine must already be current.
    return wx * px + ny * (lugar.y + cy) + wz * pz < 0f;
  }

  /** Só a profundidade do corpo, em branco opaco. */
  public static int profundidade(CorpoMalha malha, Lugar lugar, Escritor saida) {
    return corpo(malha, lugar, saida, true);
  }

  /** O corpo com cor, sombreado pela direção de cada face em relação à câmara. */
  public static int cor(CorpoMalha malha, Lugar lugar, Escritor saida) {
    return corpo(malha, lugar, saida, false);
  }

  private static int corpo(CorpoMalha malha, Lugar lugar, Escritor saida, boolean profundidade) {
    // This must run before frente, which reads the cached rotation.
    lugar.girar();
    int sai = 0;
    float cob = Math.max(0f, Math.min(1f, lugar.cobre * lugar.alfa));
    // The depth pass ignores coverage and always emits. Only the colour pass is skipped when
    // coverage is near zero.
    if (!profundidade && cob < 0.01f) return 0;
    for (int f = 0; f < malha.quads; f++) {
      // faces de marca 2 saem mesmo de costas
      if (!malha.tem(f, 2) && !frente(malha, f, lugar)) continue;
      int tom = 0xFF;
      int opaco = 0xFF;
      if (!profundidade) {
        float nx = malha.n[f * 3];
        float ny = malha.n[f * 3 + 1];
        float nz = malha.n[f * 3 + 2];
        float cx = malha.centro[f * 3] * lugar.escala;
        float cy = malha.centro[f * 3 + 1] * lugar.escala;
        float cz = malha.centro[f * 3 + 2] * lugar.escala;
        float wx = nx * lugar.cosseno + nz * lugar.seno;
        float wz = -nx * lugar.seno + nz * lugar.cosseno;
        float px = lugar.x + cx * lugar.cosseno + cz * lugar.seno;
        float py = lugar.y + cy;
        float pz = lugar.z - cx * lugar.seno + cz * lugar.cosseno;
        float dist = (float) Math.sqrt(px * px + py * py + pz * pz);
        // quanto a face encara a câmara: 1 de frente, 0 de perfil
        float dot = dist < 0.0001f ? 1f : Math.min(1f, Math.abs(wx * px + ny * py + wz * pz) / dist);
        float cruz = Math.abs(wx);
        // ny is in [-1,1] and cruz in [0,1], so shade stays between 0.73 and 1.0. Up-facing faces
        // are lighter, and faces turned along world X are darker.
        float shade = 0.9f + 0.1f * ny - 0.07f * cruz;
        // faces de perfil ficam mais cobertas
        float face = Math.min(1f, cob * (1f + 0.22f * (1f - dot) * (1f - dot)));
        // With face 0.854, alfa 1 and shade 1, (0.854 + 0.16) clamps to 1, giving 255. The glow
        // can lighten the tone but not the opacity.
        tom = Math.max(0, Math.min(255, Math.round(255f * Math.min(1f, (face + BRASA * lugar.alfa) * shade))));
        opaco = Math.round(255f * face);
      }
      for (int k = 0; k < 4; k++) {
        // The vertex layout is five floats (x, y, z, u, v) per corner and four corners per quad.
        int b5 = (f * 4 + k) * 5;
        float lx = malha.v[b5] * lugar.escala;
        float lz = malha.v[b5 + 2] * lugar.escala;
        saida.v(
            lugar.x + lx * lugar.cosseno + lz * lugar.seno,
            lugar.y + malha.v[b5 + 1] * lugar.escala,
            lugar.z - lx * lugar.seno + lz * lugar.cosseno,
            malha.v[b5 + 3],
            malha.v[b5 + 4],
            tom,
            tom,
            tom,
            opaco);
      }
      sai++;
    }
    return sai;
  }

  /** Contorno fino da silhueta, na cor {@link Lugar#contorno}. */
  public static int contorno(CorpoMalha malha, Lugar lugar, Escritor saida) {
    return borda(malha, lugar, saida, lugar.contorno, CONTORNO, 0.92f, 0.92f);
  }

  /** Halo largo da silhueta, na cor {@link Lugar#halo}, sumindo para fora. */
  public static int halo(CorpoMalha malha, Lugar lugar, Escritor saida) {
    return borda(malha, lugar, saida, lugar.halo, HALO, 0.42f, 0f);
  }

  /** Faixa ao longo das arestas de silhueta, com alfa {@code alfaDentro} junto ao corpo e {@code alfaFora} na ponta. */
  private static int borda(CorpoMalha malha, Lugar lugar, Escritor saida, int cor, float espessura,
      float alfaDentro, float alfaFora) {
    int dentro = Math.round(255f * Math.max(0f, Math.min(1f, alfaDentro * lugar.alfa)));
    int fora = Math.round(255f * Math.max(0f, Math.min(1f, alfaFora * lugar.alfa)));
    int sai = 0;
    // Only the inner alpha is checked, so the halo is drawn even though its outer alpha is 0.
    if (dentro < 3) return 0;
    lugar.girar();
    // When no distance is given, it is measured to a point 0.9 × escala above the body's origin.
    float altura = lugar.y + 0.9f * lugar.escala;
    float dist = lugar.distancia >= 0f ? lugar.distancia
        : (float) Math.sqrt(lugar.x * lugar.x + lugar.z * lugar.z + altura * altura);
    // de longe a borda não fica mais fina que um tanto por distância
    float largura = Math.max(espessura * (0.4f + 0.6f * lugar.escala), espessura / CONTORNO * POR_DISTANCIA * dist);
    float recuo = RECUO * lugar.escala;
    int r = Cor.r(cor);
    int g = Cor.g(cor);
    int b = Cor.b(cor);
    // lugar.frente has 288 slots, so malha.quads must not exceed 288.
    for (int f = 0; f < malha.quads; f++) {
      // All flags are filled before the next loop because silhueta reads the flags of neighbouring
      // faces.
      lugar.frente[f] = frente(malha, f, lugar);
    }
    for (int f = 0; f < malha.quads; f++) {
      // só faces da frente sem as marcas 2, 4 e 8
      if (!lugar.frente[f] || (malha.marcas[f] & 0xE) != 0) continue;
      for (int k = 0; k < 4; k++) {
        if (!malha.silhueta(f, k, lugar.frente)) continue;
        int a = f * 4 + k;
        // `+` binds before `&`, so this is (k + 1) & 3, the next corner, wrapping from 3 to 0.
        int c = f * 4 + (k + 1 & 3);
        // The negative push starts the strip slightly inside the silhouette edge.
        float encosta = -0.0078000003f * lugar.escala;
        // The order is a and c on the inside, then c and a on the outside, which keeps the quad
        // from crossing itself.
        canto(malha, lugar, saida, a, encosta, recuo, r, g, b, dentro);
        canto(malha, lugar, saida, c, encosta, recuo, r, g, b, dentro);
        canto(malha, lugar, saida, c, largura, recuo, r, g, b, fora);
        canto(malha, lugar, saida, a, largura, recuo, r, g, b, fora);
        sai++;
      }
    }
    return sai;
  }

  /**
   * Emite o vértice {@code vert} empurrado {@code empurra} ao longo de {@code engorda}, no plano
   * perpendicular à linha de visão, e afastado {@code recuo} da câmara.
   */
  private static void canto(CorpoMalha malha, Lugar lugar, Escritor saida, int vert, float empurra, float recuo,
      int r, int g, int b, int a) {
    int b5 = vert * 5;
    int b3 = vert * 3;
    float lx = malha.v[b5] * lugar.escala;
    float lz = malha.v[b5 + 2] * lugar.escala;
    float px = lugar.x + lx * lugar.cosseno + lz * lugar.seno;
    float py = lugar.y + malha.v[b5 + 1] * lugar.escala;
    float pz = lugar.z - lx * lugar.seno + lz * lugar.cosseno;
    float dist = (float) Math.sqrt(px * px + py * py + pz * pz);
    // This moves the point recuo further along the view ray. For example, dist 10 and recuo 0.05
    // give a factor of 1.005. Points within 0.05 of the camera are not moved.
    float afasta = dist < 0.05f ? 1f : 1f + recuo / dist;
    if (dist > 0.0001f) {
      float ex = malha.engorda[b3] * lugar.cosseno + malha.engorda[b3 + 2] * lugar.seno;
      float ey = malha.engorda[b3 + 1];
      float ez = -malha.engorda[b3] * lugar.seno + malha.engorda[b3 + 2] * lugar.cosseno;
      // This removes the component of engorda along the view ray, so the push stays perpendicular
      // to the line of sight.
      float proj = (ex * px + ey * py + ez * pz) / (dist * dist);
      px += (ex - px * proj) * empurra;
      py += (ey - py * proj) * empurra;
      pz += (ez - pz * proj) * empurra;
    }
    saida.v(px * afasta, py * afasta, pz * afasta, 0f, 0f, r, g, b, a);
  }

  /** Faces de olho (marca 1) voltadas para a câmara, com a metade de baixo da textura. */
  public static int olhos(CorpoMalha malha, Lugar lugar, Escritor saida, float brilho) {
    int a = Math.round(255f * Math.max(0f, Math.min(1f, lugar.alfa * brilho)));
    int sai = 0;
    // An alpha below 3 out of 255 emits nothing.
    if (a < 3) return 0;
    lugar.girar();
    for (int f = 0; f < malha.quads; f++) {
      if (!malha.tem(f, 1) || !frente(malha, f, lugar)) continue;
      for (int k = 0; k < 4; k++) {
        int b5 = (f * 4 + k) * 5;
        float lx = malha.v[b5] * lugar.escala;
        float lz = malha.v[b5 + 2] * lugar.escala;
        saida.v(
            lugar.x + lx * lugar.cosseno + lz * lugar.seno,
            lugar.y + malha.v[b5 + 1] * lugar.escala,
            lugar.z - lx * lugar.seno + lz * lugar.cosseno,
            malha.v[b5 + 3],
            malha.v[b5 + 4] + 0.5f,
            255,
            255,
            255,
            a);
      }
      sai++;
    }
    return sai;
  }
}
