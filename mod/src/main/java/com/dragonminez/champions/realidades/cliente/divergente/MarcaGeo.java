/*
 * Builds translucent triangle meshes on the CPU for the Anomaly Mark: Malha packs each vertex as
 * seven floats (position, RGB, alpha) into a growable array, and the static builders append shapes
 * to a Malha passed in by the caller. Diamonds and rings lie flat in the horizontal plane at the
 * given height. Discs, ellipses, spikes and the crack instead use the viewer-facing axes from
 * base, built from the shape centre and the viewer position. Edges fade because their vertices get
 * alpha 0 and the alpha is interpolated across each triangle. Nothing here clears a mesh; callers
 * reset it with limpar before rebuilding.
 */
package com.dragonminez.champions.realidades.cliente.divergente;

import java.util.Arrays;

/**
 * Geometria procedural da Marca da Anomalia: malhas de triângulos com cor e alfa por vértice,
 * no formato POSITION_COLOR.
 */
public final class MarcaGeo {

   private MarcaGeo() {}

   /** Malha CPU: tri()/quad() anexam no formato POSITION_COLOR (x,y,z,r,g,b,a). Expansível. */
   public static final class Malha {
      /**
       * Starts at 10752 floats, which holds 1536 vertices or 512 triangles; only the first tamanho
       * entries are valid, and dados returns this array itself, so its contents change on the next
       * append or limpar.
       */
      float[] valores = new float[10752];
      /**
       * Number of floats written; it stays a multiple of seven because only vert writes, and
       * always a whole record; limpar resets it without zeroing the array.
       */
      int tamanho;
      public int vertices() { return tamanho / 7; }
      public float[] dados() { return valores; }
      public void limpar() { tamanho = 0; }

      void vert(double x, double y, double z, int cor, double alfa) {
         // Doubles the capacity when the next record would not fit; since both the length and
         // tamanho are multiples of seven, this only happens when the array is exactly full, so
         // one doubling is enough.
         if (tamanho + 7 > valores.length) valores = Arrays.copyOf(valores, valores.length * 2);
         // Alpha is the colour's own alpha byte scaled by alfa and clamped to 0..1, while RGB is
         // left unscaled; for example 0x80FF0000 with alfa 1.5 gives 128/255 × 1.5 ≈ 0.753, and
         // alfa 3 would clamp to 1.
         float a = (float) Math.max(0, Math.min(1, ((cor >>> 24) & 0xFF) / 255.0 * alfa));
         valores[tamanho++] = (float) x;
         valores[tamanho++] = (float) y;
         valores[tamanho++] = (float) z;
         valores[tamanho++] = ((cor >> 16) & 0xFF) / 255f;
         valores[tamanho++] = ((cor >> 8) & 0xFF) / 255f;
         valores[tamanho++] = (cor & 0xFF) / 255f;
         valores[tamanho++] = a;
      }

      public void tri(double[] p0, int c0, double a0, double[] p1, int c1, double a1, double[] p2, int c2, double a2) {
         // Drops the triangle only when all three alpha multipliers are at or below 0.002; the
         // colours' own alpha bytes are not checked here.
         if (a0 <= 0.002 && a1 <= 0.002 && a2 <= 0.002) return;
         vert(p0[0], p0[1], p0[2], c0, a0);
         vert(p1[0], p1[1], p1[2], c1, a1);
         vert(p2[0], p2[1], p2[2], c2, a2);
      }

      public void quad(double[] p0, int c0, double a0, double[] p1, int c1, double a1,
                         double[] p2, int c2, double a2, double[] p3, int c3, double a3) {
         // Splits along the p0–p2 diagonal into (p0,p1,p2) and (p0,p2,p3), so the corners must be
         // given in order around the edge; tri can drop each half on its own.
         tri(p0, c0, a0, p1, c1, a1, p2, c2, a2);
         tri(p0, c0, a0, p2, c2, a2, p3, c3, a3);
      }
   }

   static double[] vetor(double x, double y, double z) { return new double[]{x, y, z}; }

   /** Mistura dois ARGB: t=0 -> a, t=1 -> b. */
   public static int mix(int a, int b, double t) {
      t = Math.max(0, Math.min(1, t));
      int saida = 0;
      // Interpolates all four bytes, alpha included, after t has been clamped; for example
      // 0xFF000000 and 0xFFFFFFFF at t = 0.5 give 127.5, which rounds to 128 per colour channel,
      // i.e. 0xFF808080.
      for (int deslocamento = 0; deslocamento <= 24; deslocamento += 8) {
         int ca = (a >>> deslocamento) & 0xFF;
         int cb = (b >>> deslocamento) & 0xFF;
         saida |= ((int) Math.round(ca + (cb - ca) * t) & 0xFF) << deslocamento;
      }
      return saida;
   }

   /**
    * Returns four corners in the plane y = cy at angles fase, fase + 90°, + 180° and + 270°, each
    * raio from the centre; with fase 0 they lie on the +x, +z, −x and −z axes.
    */
   static double[][] losango(double cx, double cy, double cz, double raio, double fase) {
      double[][] saida = new double[4][];
      for (int i = 0; i < 4; i++) {
         double ang = fase + Math.PI / 2 * i;
         saida[i] = vetor(cx + Math.cos(ang) * raio, cy, cz + Math.sin(ang) * raio);
      }
      return saida;
   }

   /**
    * Halo suave em losango: alfa 0 nas bordas interna e externa e {@code alfaMax} no meio; as cores
    * alternam entre os vértices.
    */
   public static void losangoSuave(Malha malha, double cx, double cy, double cz, double raio, double espessura,
                                    double fase, int corInterna, int corExterna, double alfaMax) {
      // Corners move by espessura·√2 so that each straight edge moves by espessura, because an
      // edge lies at the corner radius divided by √2; for example raio 2 and espessura 0.5 shift
      // the corners by about 0.707. The inner radius clamps at 0, which collapses the inner
      // diamond onto the centre.
      double deslocamento = espessura * Math.sqrt(2);
      double[][] interno = losango(cx, cy, cz, Math.max(0, raio - deslocamento), fase);
      double[][] medio = losango(cx, cy, cz, raio, fase);
      double[][] externo = losango(cx, cy, cz, raio + deslocamento, fase);
      // Each side i→j gets an inner band and an outer band, both peaking at the middle diamond;
      // even corners (0, 2) take corInterna and odd corners (1, 3) take corExterna, so every side
      // blends from one colour to the other.
      for (int i = 0; i < 4; i++) {
         int j = (i + 1) % 4;
         int ci = (i % 2 == 0) ? corInterna : corExterna; // marcadores ALTERNAM no anel
         int cj = (j % 2 == 0) ? corInterna : corExterna;
         malha.quad(interno[i], ci, 0, interno[j], cj, 0, medio[j], cj, alfaMax, medio[i], ci, alfaMax);
         malha.quad(medio[i], ci, alfaMax, medio[j], cj, alfaMax, externo[j], cj, 0, externo[i], ci, 0);
      }
   }

   /** Losango preenchido do centro (alfa cheio) até a borda (alfa 0). */
   public static void losangoCheio(Malha malha, double cx, double cy, double cz, double raio, double fase, int cor, double alfa) {
      double[] centro = vetor(cx, cy, cz);
      double[][] verts = losango(cx, cy, cz, raio, fase);
      // Fans four triangles out from the centre, which is the only vertex carrying alfa, so alpha
      // falls linearly to 0 at the corners.
      for (int i = 0; i < 4; i++) malha.tri(centro, cor, alfa, verts[i], cor, 0, verts[(i + 1) % 4], cor, 0);
   }

   /**
    * Halo circular: faixa anelada que se desvanece dos dois lados, com pico de alfa {@code alfaMax}
    * no raio.
    */
   public static void anelSuave(Malha malha, double cx, double cy, double cz, double raio, double espessura,
                                  int cor, double alfaMax) {
      // The segment count is raio·12 rounded and clamped to 32..96: raio 2 gives 24 and is raised
      // to 32, raio 5 gives 60, and raio 10 gives 120 and is cut to 96.
      int segmentos = (int) Math.max(32, Math.min(96, Math.round(raio * 12)));
      // The inner radius clamps at 0; each slice emits one band rising from alpha 0 at internoR to
      // alfaMax at raio, and a second band falling back to 0 at externoR.
      double internoR = Math.max(0, raio - espessura);
      double externoR = raio + espessura;
      for (int i = 0; i < segmentos; i++) {
         double a0 = 2 * Math.PI * i / segmentos;
         double a1 = 2 * Math.PI * (i + 1) / segmentos;
         double c0 = Math.cos(a0), s0 = Math.sin(a0), c1 = Math.cos(a1), s1 = Math.sin(a1);
         double[] interno0 = vetor(cx + c0 * internoR, cy, cz + s0 * internoR);
         double[] interno1 = vetor(cx + c1 * internoR, cy, cz + s1 * internoR);
         double[] medio0 = vetor(cx + c0 * raio, cy, cz + s0 * raio);
         double[] medio1 = vetor(cx + c1 * raio, cy, cz + s1 * raio);
         double[] externo0 = vetor(cx + c0 * externoR, cy, cz + s0 * externoR);
         double[] externo1 = vetor(cx + c1 * externoR, cy, cz + s1 * externoR);
         malha.quad(interno0, cor, 0, interno1, cor, 0, medio1, cor, alfaMax, medio0, cor, alfaMax);
         malha.quad(medio0, cor, alfaMax, medio1, cor, alfaMax, externo1, cor, 0, externo0, cor, 0);
      }
   }

   /** Base ortonormal (direita, acima, frente) VOLTADA PARA A CÂMERA. */
   static double[][] base(double cx, double cy, double cz, double ox, double oy, double oz) {
      // Forward points from the viewer (ox, oy, oz) to the centre; if the two coincide within
      // 1e-6, the world axes are returned instead.
      double fx = cx - ox, fy = cy - oy, fz = cz - oz;
      double comp = Math.sqrt(fx * fx + fy * fy + fz * fz);
      if (comp < 1e-6) return new double[][]{{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
      fx /= comp;
      fy /= comp;
      fz /= comp;
      // Right is the horizontal perpendicular (−fz, 0, fx), so it has no y part; when forward is
      // nearly vertical it falls back to +x.
      double rx = -fz, rz = fx;
      double rlen = Math.sqrt(rx * rx + rz * rz);
      if (rlen < 1e-6) {
         rx = 1;
         rz = 0;
         rlen = 1;
      }
      rx /= rlen;
      rz /= rlen;
      // Up is right × forward; both of those are unit length and perpendicular, so len is 1 up to
      // rounding. The result is ordered {right, up, forward}.
      double upx = -rz * fy;
      double upy = rz * fx - rx * fz;
      double upz = rx * fy;
      double len = Math.sqrt(upx * upx + upy * upy + upz * upz);
      return new double[][]{{rx, 0, rz}, {upx / len, upy / len, upz / len}, {fx, fy, fz}};
   }

   /**
    * Disco elíptico voltado para a câmera, em faixas concêntricas. Um perfil 0 fecha o centro com
    * triângulos.
    *
    * @param raioX raio horizontal
    * @param raioZ raio vertical
    * @param perfis multiplicadores do raio por faixa
    * @param cores  cor por faixa
    * @param faixas alfa por faixa
    */
   public static void elipseCamera(Malha malha, double cx, double cy, double cz,
                                    double raioX, double raioZ, double ox, double oy, double oz,
                                    double[] perfis, int[] cores, double[] faixas) {
      // Each of the 40 slices is split radially by consecutive perfis entries, so perfis needs at
      // least two entries, and cores and faixas at least as many as perfis; raioX runs along the
      // right axis and raioZ along the up axis.
      double[][] eixos = base(cx, cy, cz, ox, oy, oz);
      final int segmentos = 40;
      for (int i = 0; i < segmentos; i++) {
         double a0 = 2 * Math.PI * i / segmentos;
         double a1 = 2 * Math.PI * (i + 1) / segmentos;
         for (int l = 0; l + 1 < perfis.length; l++) {
            double r0 = perfis[l], r1 = perfis[l + 1];
            double[] p00 = ponto(cx, cy, cz, eixos, r0 * raioX, r0 * raioZ, a0);
            double[] p01 = ponto(cx, cy, cz, eixos, r0 * raioX, r0 * raioZ, a1);
            double[] p11 = ponto(cx, cy, cz, eixos, r1 * raioX, r1 * raioZ, a1);
            double[] p10 = ponto(cx, cy, cz, eixos, r1 * raioX, r1 * raioZ, a0);
            // A zero inner multiplier makes p00 and p01 both the centre, so one triangle replaces
            // the degenerate quad; for example perfis {0, 0.6, 1} with faixas {1, 0.5, 0} gives a
            // solid centre fan and a ring fading to 0 at the rim.
            if (r0 <= 1e-9) malha.tri(p00, cores[l], faixas[l], p11, cores[l + 1], faixas[l + 1], p10, cores[l + 1], faixas[l + 1]);
            else malha.quad(p00, cores[l], faixas[l], p01, cores[l], faixas[l], p11, cores[l + 1], faixas[l + 1], p10, cores[l + 1], faixas[l + 1]);
         }
      }
   }

   /** Wrapper circular do {@link #elipseCamera}. */
   public static void discoCamera(Malha malha, double cx, double cy, double cz, double raio,
                                    double ox, double oy, double oz, double[] perfis, int[] cores, double[] faixas) {
      elipseCamera(malha, cx, cy, cz, raio, raio, ox, oy, oz, perfis, cores, faixas);
   }

   static double[] ponto(double cx, double cy, double cz, double[][] eixos, double mr, double mz, double a) {
      // Returns centre + right·cos(a)·mr + up·sin(a)·mz, a point in the plane facing the viewer;
      // the forward axis is not used.
      double mh = Math.cos(a) * mr;
      double mu = Math.sin(a) * mz;
      return vetor(cx + eixos[0][0] * mh + eixos[1][0] * mu,
            cy + eixos[0][1] * mh + eixos[1][1] * mu,
            cz + eixos[0][2] * mh + eixos[1][2] * mu);
   }

   /** Pico/espinho radial no plano do disco, apontando para fora na direção angular {@code a}. */
   public static void caco(Malha malha, double cx, double cy, double cz, double comprimento, double largura,
                            double a, double ox, double oy, double oz, int cor, int ponta, double alfa) {
      double[][] eixos = base(cx, cy, cz, ox, oy, oz);
      double ca = Math.cos(a), sa = Math.sin(a);
      // radiais[0] and radiais[1] are right and up rotated by a within the disc plane; at a = 0
      // they equal right and up, so the tip then points along up.
      double[][] radiais = {
            {eixos[0][0] * ca + eixos[1][0] * sa, eixos[0][1] * ca + eixos[1][1] * sa, eixos[0][2] * ca + eixos[1][2] * sa},
            {-eixos[0][0] * sa + eixos[1][0] * ca, -eixos[0][1] * sa + eixos[1][1] * ca, -eixos[0][2] * sa + eixos[1][2] * ca},
      };
      double[] ancora = vetor(cx, cy, cz);
      // Kite around the anchor: the tip lies comprimento along radiais[1], the back point
      // 0.8·comprimento the opposite way, and the side points largura and 0.7·largura along
      // radiais[0].
      double[] tip = mais(ancora, radiais[1], comprimento);
      double[] fundoA = mais(ancora, radiais[1], -comprimento * 0.8);
      double[] e0 = mais(ancora, radiais[0], -largura);
      double[] e1 = mais(ancora, radiais[0], largura * 0.7);
      // Four triangles fan around the anchor, which keeps cor at full alfa; the outer points use
      // ponta at 65% of alfa (tip), 50% (back) and 35% (sides).
      malha.tri(ancora, cor, alfa, tip, ponta, alfa * 0.65, e0, ponta, alfa * 0.35);
      malha.tri(ancora, cor, alfa, e1, ponta, alfa * 0.35, tip, ponta, alfa * 0.65);
      malha.tri(ancora, cor, alfa, e0, ponta, alfa * 0.35, fundoA, ponta, alfa * 0.5);
      malha.tri(ancora, cor, alfa, fundoA, ponta, alfa * 0.5, e1, ponta, alfa * 0.35);
   }

   /**
    * Fenda vertical em zigue-zague entre {@code y0} e {@code y1}, voltada para a câmera: {@code cor} no
    * eixo, mais forte no meio e nula nas pontas, e {@code borda} nas arestas com alfa 0.
    */
   public static void fenda(Malha malha, double cx, double y0, double y1, double cz, double largura,
                             double ox, double oy, double oz, int cor, int borda, double alfa) {
      // The axes come from the viewer and the crack's midpoint; only the horizontal right axis is
      // used, so the crack stays upright and turns about y.
      double cy = (y0 + y1) / 2;
      double[][] eixos = base(cx, cy, cz, ox, oy, oz);
      double rx = eixos[0][0] * largura, rz = eixos[0][2] * largura;
      // Five heights split the span into quarters; frac sets the axis alpha at each height and
      // desl shifts the axis sideways by desl·2·largura, which makes the zigzag; with largura 0.5
      // the second point sits 0.35 along right.
      double[] pontos = {y0, y0 + (y1 - y0) * 0.25, (y0 + y1) / 2, y1 - (y1 - y0) * 0.25, y1};
      double[] frac = {0, 0.7, 1, 0.7, 0};
      double[] desl = {0, 0.35, -0.25, 0.3, 0};
      for (int i = 0; i + 1 < pontos.length; i++) {
         double d0 = desl[i] * largura * 2, d1 = desl[i + 1] * largura * 2;
         double[] a = vetor(cx + eixos[0][0] * d0, pontos[i], cz + eixos[0][2] * d0);
         double[] b = vetor(cx + eixos[0][0] * d1, pontos[i + 1], cz + eixos[0][2] * d1);
         double[] aEsq = vetor(a[0] - rx, a[1], a[2] - rz), bEsq = vetor(b[0] - rx, b[1], b[2] - rz);
         double[] aDir = vetor(a[0] + rx, a[1], a[2] + rz), bDir = vetor(b[0] + rx, b[1], b[2] + rz);
         // Each segment is two quads, left edge to axis and axis to right edge, and both edges sit
         // at alpha 0 in borda, so the crack fades sideways as well as at its ends.
         malha.quad(aEsq, borda, 0, a, cor, alfa * frac[i], b, cor, alfa * frac[i + 1], bEsq, borda, 0);
         malha.quad(a, cor, alfa * frac[i], aDir, borda, 0, bDir, borda, 0, b, cor, alfa * frac[i + 1]);
      }
   }

   /**
    * Returns a + d·escala as a new array and leaves a unchanged.
    */
   static double[] mais(double[] a, double[] d, double escala) {
      return vetor(a[0] + d[0] * escala, a[1] + d[1] * escala, a[2] + d[2] * escala);
   }
}
