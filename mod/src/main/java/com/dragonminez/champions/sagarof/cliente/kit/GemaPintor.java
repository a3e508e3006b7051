/*
 * Draws faceted gems as filled triangles and quads. `grande` builds an outer ring and an inner
 * ring of points, then paints in layers: lower faces, upper faces, a central fan, edges, cracks,
 * sparkles and a white highlight, each later layer drawn over the earlier ones. `icone` paints a
 * fixed six-face silhouette, and `aro` paints one half of a rotated elliptical ring. The two gem
 * methods pick every tone through `face` and take all jitter from `ruido`, which has no state, so
 * a given index produces the same shape on every frame.
 */
package com.dragonminez.champions.sagarof.cliente.kit;

import com.dragonminez.champions.sintonia.apresentacao.SintoniaCores;
import com.dragonminez.champions.sintonia.apresentacao.Traco;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

/**
 * Gemas facetadas desenhadas com Traco.tri: versao grande, icone de cabecalho e o aro em volta da gema.
 */
public final class GemaPintor {
  /**
   * Two pi as a float, used for every ring angle.
   */
  private static final float TAU = 6.2831855f;

  /**
   * Gem levels; `grande` and `icone` clamp any other value into 0..3 before use.
   */
  public static final int CRUA = 0, NIVEL_I = 1, NIVEL_II = 2, LAPIDADA = 3;

  private static final int ROCHA = 0xFF46525E, TINTA_CLARA = 0xFF8C9DAC;

  private GemaPintor() {}

  /** Ruido deterministico em 0..1, estavel por semente, sem estado de renderizacao. */
  private static float ruido(int semente) {
    // Integer hash of the seed: multiply-add, two xor-shifts, then the low 16 bits divided by
    // 65535, so the result lies in 0..1 inclusive.
    int h = semente * 374761393 + 668265263;
    h = (h ^ h >>> 13) * 1274126177;
    h ^= h >>> 16;
    return (h & 0xFFFF) / 65535f;
  }

  /** Tom de uma face pela luz (0..1); faces vivas partem da cor, as mortas de uma mistura com a rocha. */
  private static int face(int cor, float luz, boolean viva) {
    float t = Kit.limita(luz);
    // Living faces sweep from a darkened tone up to the colour for t below 0.5, then up to a
    // lightened tone; for example t = 0.75 lands halfway between the colour and its lightened
    // tone.
    if (viva)
      return t < 0.5f ?
        SintoniaCores.mix(SintoniaCores.escurecer(cor, 0.66f), cor, t * 2f) :
        SintoniaCores.mix(cor, SintoniaCores.clarear(cor, 0.72f), (t - 0.5f) * 2f);
    // Dead faces start 30% of the way from the rock grey towards the colour, then t spans from a
    // darkened version of that to a lightened one.
    int morta = SintoniaCores.mix(ROCHA, cor, 0.30f);
    return SintoniaCores.mix(SintoniaCores.escurecer(morta, 0.42f), SintoniaCores.clarear(morta, 0.16f), t);
  }

  /**
   * Gema grande/completa.
   *
   * @param vivo quando true, brilho e pulsacao ficam imoveis
   */
  public static void grande(Pincel p, float cx, float cy, float raio, int nivel, int cor, int lado, float rotacao, long agora, boolean vivo,
                            float farol) {
    // A level of 5 becomes LAPIDADA and -1 becomes CRUA.
    nivel = Math.max(0, Math.min(3, nivel));
    int n = nivel == CRUA ? 7 : nivel == NIVEL_I ? 8 : nivel == NIVEL_II ? 10 : 12;
    // Chance that a facet is living, because `crack` is `ruido < abertura`. At 0 no facet of a raw
    // gem is living, and at 1 nearly every facet is.
    float abertura = nivel == CRUA ? 0f : nivel == NIVEL_I ? 0.50f : nivel == NIVEL_II ? 0.78f : 1f;
    float topo = cy - raio * 0.62f, centro = cy - raio * 0.20f, base = cy + raio * 1.02f, interno = raio * 0.56f;
    // When `vivo` is set, this stays fixed at 0.5; otherwise it swings 0..1 with a period of about
    // 4021 ms (2π·640).
    float respiro = vivo ? 0.5f : 0.5f + 0.5f * (float) Math.sin(agora / 640.0);
    float[] bx = new float[n], by = new float[n], ix = new float[n], iy = new float[n], ang = new float[n];
    // Outer points circle `centro` and inner points circle `topo`, offset by half a step and
    // squashed vertically by 0.17 to give a tilted ring; only raw gems get radial and vertical
    // jitter.
    for (int i = 0; i < n; i++) {
      float a = (rotacao + TAU * i / n), ai = a + TAU / (2 * n);
      float v = nivel == CRUA ? 0.78f + 0.26f * ruido(i + 3) : nivel == NIVEL_I ? 0.93f + 0.09f * ruido(i + 11) : 1f;
      float vi = nivel == CRUA ? 0.62f + 0.62f * ruido(i + 29) : 1f;
      ang[i] = a;
      bx[i] = cx + (float) Math.cos(a) * raio * v;
      by[i] = centro + (float) Math.sin(a) * raio * v * 0.17f + (nivel == CRUA ? (ruido(i + 51) - 0.5f) * 0.22f * raio : 0f);
      ix[i] = cx + (float) Math.cos(ai) * interno * vi;
      iy[i] = topo + (float) Math.sin(ai) * interno * vi * 0.17f + (nivel == CRUA ? (ruido(i + 77) - 0.5f) * 0.26f * raio : 0f);
    }

    // Apex of the pavilion, shifted right on raw gems; `luz` is the angle in radians where faces
    // are brightest.
    float px = cx + (nivel == CRUA ? 0.1f * raio : 0f), luz = 2.25f;
    for (int i = 0; i < n; i++) {
      int i2 = (i + 1) % n;
      float am = ang[i] + TAU / (2 * n);
      // Faces whose midpoint angle has a sine below -0.06 sit on the far side of the squashed ring
      // and are skipped.
      if (Math.sin(am) < -0.06) continue;
      float ln = 0.5f + 0.5f * (float) Math.cos(am - luz);
      // Each pass seeds `ruido` differently (5, 17, 23), so one facet index can be living in one
      // pass and dead in another.
      boolean crack = ruido(i + 5) < abertura;
      float mx = (bx[i] + bx[i2]) / 2f, my = (by[i] + by[i2]) / 2f, j = (i & 1) == 0 ? 0.16f : -0.12f;
      // cada face inferior e dividida ao meio; as metades vivas ganham luz oposta
      Traco.tri(p, bx[i], by[i], mx, my, px, base, face(cor, ln * 0.78f + (crack ? j : 0f), crack));
      Traco.tri(p, mx, my, bx[i2], by[i2], px, base, face(cor, ln * 0.78f - (crack ? j : 0f), crack));
    }

    for (int i = 0; i < n; i++) {
      int i2 = (i + 1) % n, i0 = (i + n - 1) % n;
      float am = ang[i] + TAU / (2 * n);
      // Crown faces use a wider visibility limit (-0.32) than pavilion faces because the top
      // surface faces the viewer.
      if (Math.sin(am) > -0.32) {
        float ln = 0.58f + 0.42f * (float) Math.cos(am - luz);
        boolean crack = ruido(i + 17) < abertura;
        Traco.tri(p, bx[i], by[i], bx[i2], by[i2], ix[i], iy[i], face(cor, ln + (crack && (i & 1) == 0 ? 0.10f : 0f), crack));
      }
      if (Math.sin(ang[i]) > -0.32) {
        float ln = 0.62f + 0.38f * (float) Math.cos(ang[i] - luz);
        boolean crack = ruido(i + 23) < abertura;
        Traco.tri(p, ix[i0], iy[i0], ix[i], iy[i], bx[i], by[i], face(cor, ln - (crack && (i & 1) == 0 ? 0.12f : 0f), crack));
      }
    }
    // The centroid of the inner ring becomes the apex of the central fan.
    float ex = 0, ey = 0;
    for (int i = 0; i < n; i++) {
      ex += ix[i];
      ey += iy[i];
    }
    ex /= n;
    ey /= n;
    // Miolo: leque de faces do anel interno ate o seu centro.
    int miolo = face(cor, nivel == CRUA ? 0.55f : 0.86f, nivel >= NIVEL_II || nivel == NIVEL_I);
    for (int i = 0; i < n; i++) {
      int i2 = (i + 1) % n;
      Traco.tri(p, ix[i], iy[i], ix[i2], iy[i2], ex, ey,
        nivel == CRUA ?
          face(cor, 0.35f + 0.30f * ruido(i), false) :
          SintoniaCores.mix(miolo, SintoniaCores.clarear(cor, 0.85f), 0.25f + 0.25f * (float) Math.cos(ang[i] - luz)));
    }
    // Arestas claras, so em gemas grandes.
    if (raio > 12f) {
      int linha = SintoniaCores.alfa(SintoniaCores.clarear(lado, 0.35f), nivel == LAPIDADA ? 0.42f : nivel == CRUA ? 0.14f : 0.26f);
      for (int i = 0; i < n; i++) {
        int i2 = (i + 1) % n;
        if (Math.sin(ang[i]) > -0.02) Traco.seg(p, bx[i], by[i], px, base, 0.5f, SintoniaCores.vezes(linha, 0.75f));
        if (Math.sin(ang[i] + TAU / (2 * n)) > -0.10) Traco.seg(p, bx[i], by[i], bx[i2], by[i2], 0.6f, linha);
        if (Math.sin(ang[i]) > -0.32) Traco.seg(p, ix[i], iy[i], bx[i], by[i], 0.45f, SintoniaCores.vezes(linha, 0.8f));
      }
      for (int i = 0; i < n; i++) {
        int i2 = (i + 1) % n;
        Traco.seg(p, ix[i], iy[i], ix[i2], iy[i2], 0.5f, linha);
      }
    }
    // Crua: tres fendas claras que pulsam com o respiro.
    if (nivel == CRUA) {
      // Crack alpha follows the breathing value, from 0.45 up to 1.0.
      int fenda = SintoniaCores.alfa(SintoniaCores.clarear(cor, 0.35f), 0.45f + 0.55f * respiro);
      float[] f1 = {cx - 0.55f * raio, centro + 0.04f * raio, cx - 0.28f * raio, cy + 0.16f * raio, cx - 0.34f * raio, cy + 0.36f * raio,
                    cx - 0.06f * raio, cy + 0.62f * raio}, f2 = {cx + 0.46f * raio, centro - 0.02f * raio, cx + 0.30f * raio, cy + 0.12f * raio,
                                                                 cx + 0.40f * raio, cy + 0.30f * raio}, f3 = {cx - 0.10f * raio, topo + 0.10f * raio, cx + 0.06f * raio, centro, cx + 0.00f * raio,
                                                                                                              cy + 0.10f * raio, cx + 0.16f * raio, cy + 0.36f * raio};
      for (float[] f : new float[][] {f1, f2, f3}) {
        // Each crack is drawn twice: a wide faint stroke under a thin full-strength one.
        Traco.quebrada(p, f, raio * 0.09f, 1.0f, SintoniaCores.vezes(fenda, 0.30f));
        Traco.quebrada(p, f, raio * 0.035f, 1.0f, fenda);
      }
    }
    // brilhos pulsando (nivel I+)
    if (nivel >= NIVEL_I) {
      int n2 = nivel == LAPIDADA ? 3 : 1;
      for (int k = 0; k < n2; k++) {
        // Each sparkle runs a 2600 ms cycle offset by 830 ms per index, and sin(phase·π) grows it
        // from 0 to full size and back.
        float aci = vivo ? 0.5f : (agora + k * 830L) % 2600L / 2600f, bl = (float) Math.sin(aci * Math.PI);
        Kit.brilho(p, cx + (k == 0 ? -0.34f : (k == 1 ? 0.42f : 0.06f)) * raio, cy + (k == 0 ? -0.42f : (k == 1 ? -0.16f : 0.34f)) * raio,
          raio * (nivel == LAPIDADA ? 0.26f : 0.18f) * (vivo ? 0.7f : bl), SintoniaCores.alfa(0xFFFFFFFF, 0.9f));
      }
    }
    // Realce branco sobre as faces inferiores visiveis.
    if (farol > 0.01f) {
      // The white overlay reaches 0.55 alpha at `farol` = 1 and covers the same near faces as the
      // pavilion pass.
      float ha = 0.55f * farol;
      for (int i = 0; i < n; i++) {
        int i2 = (i + 1) % n;
        if (Math.sin(ang[i] + TAU / (2 * n)) >= -0.06)
          Traco.tri(p, bx[i], by[i], bx[i2], by[i2], px, base, SintoniaCores.alfa(0xFFFFFFFF, ha));
      }
    }
  }

  /**
   * Icone de cabecalho: gema facetada simples, com silhueta e faces vivas determinadas pelo nivel; sem {@code imbuido} todas as faces ficam mortas.
   */
  public static void icone(Pincel p, float cx, float cy, float raio, int nivel, int cor, int lado, boolean imbuido) {
    nivel = Math.max(0, Math.min(3, nivel));
    float topo = cy - raio * 0.72f, centro = cy - raio * 0.16f, base = cy + raio * 0.98f;
    // Outer, inner-top and lower-split x coordinates of the icon; raw gems replace the first four
    // with lopsided values.
    float lx = cx - raio, rx = cx + raio, lxi = cx - raio * 0.52f, rxi = cx + raio * 0.52f, lxl = cx - raio * 0.34f, rxl = cx + raio * 0.34f;
    if (nivel == CRUA) {
      lx = cx - raio * 0.90f;
      rx = cx + raio * 0.84f;
      lxi = cx - raio * 0.34f;
      rxi = cx + raio * 0.62f;
    }
    // Without `imbuido`, the fixed grey base and a weaker outline alpha are used.
    int corBase = imbuido ? cor : -11181201, aro = SintoniaCores.alfa(-16315374, imbuido ? 0.85f : 0.6f);
    float es = Math.max(0.7f, raio * 0.10f);
    // The outline is an enlarged copy of the silhouette drawn first, so the faces painted over it
    // leave a dark rim of width `es`.
    p.quad(lxi - es * 0.5f, topo - es, rxi + es * 0.5f, topo - es, rx + es, centro, lx - es, centro, aro);
    Traco.tri(p, lx - es, centro, rx + es, centro, cx, base + es, aro);
    // Indices match the six faces below in drawing order: three crown faces, then three pavilion
    // faces.
    boolean[] on =
      nivel == CRUA ? new boolean[6] : nivel == NIVEL_I ? new boolean[] {true, true, false, false, true, false} : nivel == NIVEL_II ?
        new boolean[] {true, true, true, false, true, true} : new boolean[] {true, true, true, true, true, true};
    if (!imbuido) on = new boolean[6];
    Traco.tri(p, lxi, topo, lxl, centro, lx, centro, face(corBase, 0.72f, on[0]));
    p.quad(lxi, topo, rxi, topo, rxl, centro, lxl, centro, face(corBase, 0.90f, on[1]));
    Traco.tri(p, rxi, topo, rx, centro, rxl, centro, face(corBase, 0.42f, on[2]));
    Traco.tri(p, lx, centro, lxl, centro, cx, base, face(corBase, 0.50f, on[3]));
    Traco.tri(p, lxl, centro, rxl, centro, cx, base, face(corBase, 0.70f, on[4]));
    Traco.tri(p, rxl, centro, rx, centro, cx, base, face(corBase, 0.24f, on[5]));
    if (nivel == CRUA)
      Traco.quebrada(
        p,
        new float[] {cx - raio * 0.30f, centro - raio * 0.20f, cx - raio * 0.05f, cy + raio * 0.14f, cx - raio * 0.12f, cy + raio * 0.36f,
          cx + raio * 0.10f, cy + raio * 0.66f},
        Math.max(0.6f, raio * 0.12f),
        1f,
        imbuido ? SintoniaCores.alfa(SintoniaCores.clarear(cor, 0.50f), 0.95f) : SintoniaCores.alfa(TINTA_CLARA, 0.5f));
    // Only a polished gem that is `imbuido` gets the highlight sparkle.
    if (nivel == LAPIDADA && imbuido) Kit.brilho(p, cx - raio * 0.36f, cy - raio * 0.52f, raio * 0.42f, SintoniaCores.alfa(0xFFFFFFFF, 0.95f));
  }

  /**
   * Anel em volta da gema, desenhado por metade (frente ou tras); a luz do anel aparece so na metade que contem {@code ang}.
   *
   * @param ang angulo da luz no anel, em radianos
   */
  public static void aro(Pincel p, float cx, float cy, float rx, float ry, float rotacao, float ang, boolean frente, int tinta) {
    // All drawing inside the lambda is rotated by `rotacao` about the centre.
    p.gira(cx, cy, rotacao, () -> {
      // The front half covers 0..π and the back half π..2π; the stroke width is at least 2.2.
      float ini = frente ? 0f : (float) Math.PI, fim = ini + (float) Math.PI, esp = Math.max(2.2f, rx * 0.085f);
      Kit.arcoElipse(p, cx, cy, rx, ry, esp + 1.2f, ini, fim, -16447219); // borda escura
      Kit.arcoElipse(p, cx, cy, rx, ry, esp, ini, fim, frente ? -14273729 : -15459034); // corpo
      // filete na cor da tinta, deslocado no raio vertical
      Kit.arcoElipse(p, cx, cy, rx, ry + esp * 0.22f * (frente ? -1 : 1), Math.max(0.6f, esp * 0.22f), ini, fim,
        SintoniaCores.alfa(tinta, frente ? 0.55f : 0.25f));
      // luz do anel no angulo dado, so se cair na metade desenhada
      float a = ang % TAU;
      // Angles in [0, π) belong to the front half; for example, ang = 4 lights only the back half.
      boolean meio = a < Math.PI;
      if (meio == frente) {
        // The light spans ±0.42 rad, clipped to the half; for example a = 0.2 on the front gives
        // 0..0.62.
        float larg = 0.42f, ia = Math.max(ini, a - larg), fa = Math.min(fim, a + larg);
        if (fa > ia) Kit.arcoElipse(p, cx, cy, rx, ry, esp * 0.55f, ia, fa, SintoniaCores.alfa(SintoniaCores.clarear(tinta, 0.4f), 0.95f));
      }
    });
  }
}
