package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Camada de nuvens do céu: cada nuvem é um billboard alinhado à tela, com textura tirada de
 * um atlas de 2×2 tiles (4 famílias), giro no plano da tela e alongamento horizontal. As
 * nuvens são ordenadas de trás pra frente e compostas com alfa pré-multiplicado.
 */
public final class AmPalcoNuvens {

  /** Parâmetros de luz e névoa entregues ao shader das nuvens. */
  public static final class Luz {
    public double[] solDir = {0.3, 0.8, -0.5}; // direção do Sol (espaço do céu)
    public double[] solCor = {1.0, 0.9, 0.75};
    public double[] nevoaCor = {0.5, 0.5, 0.6};
    public double nevoaD, nevoaAltBase, nevoaAltEsc;
    public double nevoaK = 1.0;
    public double prata = 0.6;
    public double perto0 = 1.0, perto1 = 7.0;
  }

  /**
   * Each cloud takes F consecutive floats in d, so cloud i starts at i * F. The family is stored
   * as a float and read back with an int cast.
   */
  private static final int F = 14; // xyz, size, r g b a, sombra r g b, yaw, var, asp
  private final int cap;
  private final float[] d;
  private int n;

  // chaves de ordenação reutilizadas entre quadros
  private long[] chave = new long[0];

  public final Luz luz = new Luz();

  /**
   * The capacity is fixed here. Clouds past it are dropped in por, never grown into.
   */
  public AmPalcoNuvens(int capacidade) {
    this.cap = capacidade;
    this.d = new float[capacidade * F];
  }

  public void limpar() {
    n = 0;
  }

  public int n() {
    return n;
  }

  /**
   * Registra uma nuvem. {@code r} = cor da parte iluminada, {@code s} = cor de sombra,
   * {@code var} = família do atlas (0..3), {@code yaw} = giro no plano da tela,
   * {@code asp} = alongamento horizontal. Ignorada se a capacidade acabou ou se o alfa é
   * desprezível.
   */
  public void por(
      double x,
      double y,
      double z,
      double tam,
      double[] r,
      double[] s,
      double alfa,
      int var,
      double yaw,
      double asp) {
    // The arrays r and s need at least three entries. A full buffer or an alpha of 0.002 or less
    // drops the cloud silently.
    if (n >= cap || alfa <= 0.002) return;
    int o = n * F;
    d[o] = (float) x;
    d[o + 1] = (float) y;
    d[o + 2] = (float) z;
    d[o + 3] = (float) tam;
    d[o + 4] = (float) r[0];
    d[o + 5] = (float) r[1];
    d[o + 6] = (float) r[2];
    d[o + 7] = (float) alfa;
    d[o + 8] = (float) s[0];
    d[o + 9] = (float) s[1];
    d[o + 10] = (float) s[2];
    d[o + 11] = (float) yaw;
    d[o + 12] = var;
    d[o + 13] = (float) asp;
    n++;
  }

  /**
   * Desenha as nuvens registradas. Profundidade testada contra o mundo e sem gravação;
   * a pilha model-view e a projeção são trocadas pelas do quadro e restauradas no fim.
   */
  public void desenhar(AmPalcoQuadro q) {
    ShaderInstance sh = AmPalcoGl.NUVEM;
    // Nothing is drawn and no GL state is touched until the shader exists and at least one cloud
    // is registered.
    if (sh == null || n == 0) return;
    AmPalcoGl.Tex atlas = atlas();

    // ordenação por distância em espaço de vista: bits da distância² em cima, índice embaixo
    if (chave.length < n) chave = new long[n];
    // The view-space positions are kept so the loop below reuses them instead of transforming each
    // cloud twice.
    float[] vx = new float[n], vy = new float[n], vz = new float[n];
    Vector4f t = new Vector4f();
    for (int i = 0; i < n; i++) {
      int o = i * F;
      t.set(d[o], d[o + 1], d[o + 2], 1f);
      q.mv.transform(t);
      vx[i] = t.x;
      vy[i] = t.y;
      vz[i] = t.z;
      // The squared distance is never negative, so its float bits order the same way as its value.
      // Because the sign bit is zero, the high half of the long key sorts by distance.
      float d2 = t.x * t.x + t.y * t.y + t.z * t.z;
      // mais longe = maior chave → pintado antes; índice embaixo desfaz empates
      chave[i] = ((long) Float.floatToIntBits(d2) << 32) | (i & 0xFFFFFFFFL);
    }
    // Only the first n keys are sorted. Stale keys beyond n from earlier frames are ignored.
    Arrays.sort(chave, 0, n);

    // With w = 0 the translation drops out, since the sun is a direction and not a point.
    Vector4f sv = new Vector4f((float) luz.solDir[0], (float) luz.solDir[1], (float) luz.solDir[2], 0f);
    q.mvGiro.transform(sv); // sol no espaço de vista

    RenderSystem.setShaderTexture(0, atlas.id());
    AmPalcoGl.premult(sh);
    RenderSystem.setShader(() -> sh);
    AmPalcoGl.u(sh, "CamPos", q.cam);
    AmPalcoGl.u(sh, "SolV", sv.x, sv.y, sv.z);
    AmPalcoGl.u(sh, "SolCor", luz.solCor);
    AmPalcoGl.u(sh, "Prata", new float[]{(float) luz.prata});
    AmPalcoGl.u(sh, "NevoaCor", luz.nevoaCor);
    AmPalcoGl.u(sh,
        "Nevoa", (float) luz.nevoaD, (float) luz.nevoaAltBase, (float) luz.nevoaAltEsc, (float) luz.nevoaK);
    AmPalcoGl.u(sh, "Perto", (float) luz.perto0, (float) luz.perto1);
    AmPalcoGl.u(sh, "Exposicao", new float[]{(float) q.exposicao});

    // Blending with no depth writes is why the back-to-front order matters. Nearer clouds must be
    // painted over farther ones, not rejected by depth.
    RenderSystem.depthMask(false);
    RenderSystem.enableDepthTest();
    // os vértices já vão em espaço de vista: model-view identidade e projeção do quadro
    Matrix4f projAntes = new Matrix4f(RenderSystem.getProjectionMatrix());
    VertexSorting ord = RenderSystem.getVertexSorting();
    PoseStack mvs = RenderSystem.getModelViewStack();
    mvs.m_85836_();
    mvs.m_166856_();
    RenderSystem.applyModelViewMatrix();
    RenderSystem.setProjectionMatrix(q.proj, ord);
    try {
      BufferBuilder bb = Tesselator.m_85913_().m_85915_();
      bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85811_);
      // Each side is shaved by 0.002 in UV, which is about 1 pixel of the 512-pixel atlas, so
      // filtering never samples the neighbouring tile.
      float inset = 0.004f; // respiro na borda do tile
      // do mais distante ao mais próximo
      for (int k = n - 1; k >= 0; k--) {
        // The low 32 bits of the key are the cloud index, so the int cast recovers it.
        int i = (int) chave[k];
        int o = i * F;
        // This tests z against -0.05 in view space. Clouds at or past that distance toward the
        // camera are skipped, but they still took part in the sort.
        if (vz[i] > -0.05f) continue; // atrás da câmera
        float tam = d[o + 3];
        float yaw = d[o + 11];
        float asp = d[o + 13];
        // The family is clamped so an out-of-range value still lands on one of the four tiles.
        int var = Math.max(0, Math.min(3, (int) d[o + 12]));
        float cy = (float) Math.cos(yaw), sy = (float) Math.sin(yaw);
        // For example, tam = 2 and asp = 1.5 give a half-width of 1.5 and a half-height of 1,
        // before the yaw rotation.
        float hx = tam * 0.5f * asp, hy = tam * 0.5f;
        float ax = cy * hx, ay = sy * hx, bx = -sy * hy, by = cy * hy;
        // The tile column is var % 2 and the row is var / 2. For example, var = 3 gives u and v
        // both in 0.502..0.998.
        float u0 = (var % 2) * 0.5f + inset * 0.5f, u1 = (var % 2) * 0.5f + 0.5f - inset * 0.5f;
        float v0 = (var / 2) * 0.5f + inset * 0.5f, v1 = (var / 2) * 0.5f + 0.5f - inset * 0.5f;
        // Alpha is capped at 1. The lit colour goes in halved.
        float r = d[o + 4] * 0.5f, g = d[o + 5] * 0.5f, b = d[o + 6] * 0.5f, a = Math.min(1f, d[o + 7]);
        // cor de sombra levada no atributo de normal: [0,1] → [-1,1]
        float sr = d[o + 8] * 2f - 1f, sg = d[o + 9] * 2f - 1f, sb = d[o + 10] * 2f - 1f;
        // giro (milésimos de radiano em [0, 2π)) e altura (y·10) vão no atributo de luz
        double tau = 2 * Math.PI;
        // The yaw is wrapped into [0, 2π) first. For example, -π/2 becomes 3π/2 and is sent as
        // 4712.
        double yawW = yaw % tau;
        if (yawW < 0) yawW += tau;
        int pT = (int) Math.round(yawW * 1000);
        // Height is sent as y·10 and clamped to ±32000. For example, y = 12.34 gives 123, and y =
        // 5000 gives 32000.
        int pL = Math.max(-32000, Math.min(32000, Math.round(d[o + 1] * 10f)));
        // quad alinhado à tela, girado por yaw
        bb.m_5483_(vx[i] - ax - bx, vy[i] - ay - by, vz[i]).m_85950_(r, g, b, a).m_7421_(u0, v1)
          .m_7120_(pT, pL).m_5601_(sr, sg, sb).m_5752_();
        bb.m_5483_(vx[i] + ax - bx, vy[i] + ay - by, vz[i]).m_85950_(r, g, b, a).m_7421_(u1, v1)
          .m_7120_(pT, pL).m_5601_(sr, sg, sb).m_5752_();
        bb.m_5483_(vx[i] + ax + bx, vy[i] + ay + by, vz[i]).m_85950_(r, g, b, a).m_7421_(u1, v0)
          .m_7120_(pT, pL).m_5601_(sr, sg, sb).m_5752_();
        bb.m_5483_(vx[i] - ax + bx, vy[i] - ay + by, vz[i]).m_85950_(r, g, b, a).m_7421_(u0, v0)
          .m_7120_(pT, pL).m_5601_(sr, sg, sb).m_5752_();
      }
      BufferUploader.m_231202_(bb.m_231175_());
    } finally {
      // This runs even when drawing throws. It undoes the stack and projection changes made before
      // the try.
      RenderSystem.getModelViewStack().m_85849_();
      RenderSystem.applyModelViewMatrix();
      RenderSystem.setProjectionMatrix(projAntes, ord);
    }
  }

  // ════════════════════════ ATLAS ════════════════════════
  // 2×2 tiles de 256×256, um por família: 3 massas de bolhas e 1 faixa alongada.
  private static final int ATLAS = 512;

  /** Registra a pintura do atlas no AmPalcoGl. */
  public static void pedirAtlas() {
    AmPalcoGl.pedir("tufos", ATLAS, ATLAS, pinturaAtlas());
  }

  /** A textura do atlas. */
  public static AmPalcoGl.Tex atlas() {
    return AmPalcoGl.textura("tufos", ATLAS, ATLAS, true, false, pinturaAtlas());
  }

  /**
   * Pintura do atlas: RG = normal xy derivada da altura (codificada ·0.5+0.5), B = densidade,
   * A = 1.
   */
  static AmPalcoGl.Pintura pinturaAtlas() {
    // Each tile is 256 pixels, and texel (x, y) belongs to the tile under it.
    final int S = ATLAS / 2;
    return new AmPalcoGl.Pintura() {
      float[][] H; // alturas dos 4 tiles, calculadas uma vez

      @Override
      public void px(int x, int y, double u, double v, double[] o) {
        // Heights are computed lazily on the first texel and cached per Pintura instance. Every
        // pinturaAtlas() call builds a new instance with its own cache.
        if (H == null) H = alturas();
        // For example, x = 300 and y = 100 fall in tile 1.
        int bi = (x / S) + (y / S) * 2; // tile = família
        int i = x % S, j = y % S;
        float[] h = H[bi];
        double hc = h[j * S + i];
        // gradiente da altura por diferenças centrais
        double hR = h[j * S + Math.min(S - 1, i + 1)] - h[j * S + Math.max(0, i - 1)];
        double hUp = h[Math.min(S - 1, j + 1) * S + i] - h[Math.max(0, j - 1) * S + i];
        // Bubble tiles get a steeper normal slope than the band tile.
        double k = bi < 3 ? 26.0 : 10.0;
        double nx = -hR * k, ny = hUp * k;
        // This normalises (nx, ny, 1), so a flat area encodes to 0.5, 0.5 in RG.
        double nl = Math.sqrt(nx * nx + ny * ny + 1.0);
        double frac = bi < 3 ? AmPalcoRuido.sss(0.00, 0.11, hc) : AmPalcoRuido.sss(0.00, 0.16, hc);
        o[0] = AmPalcoRuido.clamp(nx / nl * 0.5 + 0.5, 0, 1);
        o[1] = AmPalcoRuido.clamp(ny / nl * 0.5 + 0.5, 0, 1);
        o[2] = frac;
        o[3] = 1.0;
      }
    };
  }

  /** Uma altura por tile: bolhas [cx,cy,r] somadas nos tiles 0..2, faixa gaussiana no tile 3. */
  static float[][] alturas() {
    final int S = ATLAS / 2;
    float[][] out = new float[4][S * S];
    for (int v = 0; v < 4; v++) {
      // The seed is fixed per tile, so the atlas comes out identical on every build.
      AmMotor.Mulberry r = AmPalcoRuido.semente(49421L + v * 977L);
      List<double[]> bl = new ArrayList<>();
      if (v < 3) {
        int nb = 11 + (int) Math.floor(r.proximo() * 6);
        for (int i = 0; i < nb; i++) {
          // Bubble centres stay within ±0.27 of the tile centre in x.
          double x = (r.proximo() * 2 - 1) * 0.27;
          // Radius gains up to 0.07 toward the centre column. At x = 0 the extra is 0.07, and at
          // |x| = 0.27 it is 0.
          double rad = 0.09 + r.proximo() * 0.10 + 0.07 * (1 - Math.abs(x) / 0.27);
          double y = 0.10 - rad * 0.55 - r.proximo() * 0.12 * (1 - Math.abs(x) / 0.30);
          bl.add(new double[]{x, y, rad});
        }
      }
      float[] H = out[v];
      for (int j = 0; j < S; j++) for (int i = 0; i < S; i++) {
        double x = (i + 0.5) / S - 0.5, y = (j + 0.5) / S - 0.5, h;
        if (v < 3) {
          double s = 0;
          for (double[] b : bl) {
            // q is 1 at a bubble's centre and 0 at its rim, so only the inside contributes.
            // Weighting by b[2] makes larger bubbles taller.
            double q = 1 - ((x - b[0]) * (x - b[0]) + (y - b[1]) * (y - b[1])) / (b[2] * b[2]);
            if (q > 0) s += Math.pow(q, 1.6) * b[2];
          }
          h = s * 2.4;
          double fb = AmPalcoRuido.fbm2(i / (double) S * 6 + v * 3, j / (double) S * 6, 6, 4, 31 + v);
          // The small negative offset, together with the clamp at zero below, removes the faint
          // fringe between bubbles.
          h = h * (0.75 + 0.5 * fb) - 0.015;
          // atenua a base e as bordas do tile
          h *= AmPalcoRuido.sss(0.24, 0.13, y);
          h *= AmPalcoRuido.sss(0.50, 0.36, Math.hypot(x, y * 1.1));
        } else {
          double fb = AmPalcoRuido.fbm2(i / (double) S * 5, j / (double) S * 8, 5, 4, 77);
          // This is an elliptical Gaussian, wider in x than in y. At x ≈ 0.224 on the centre row
          // the falloff factor is e⁻¹.
          h = Math.exp(-(x * x) / 0.050 - (y * y) / 0.012) * (0.55 + 0.60 * fb) * 0.5 - 0.02;
        }
        // Stored heights are never negative.
        H[j * S + i] = (float) Math.max(0, h);
      }
    }
    return out;
  }
}
