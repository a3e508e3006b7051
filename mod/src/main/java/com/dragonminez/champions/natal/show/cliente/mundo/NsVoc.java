/*
 * Draws the Natal show's world effects into an AmPalcoQuadro frame by emitting strokes, sprites,
 * posts, rings and ground discs through the NsEfeitos layers, with the geometry coming from
 * NsVocCalc. There are two entry points. ceu draws the sky pass: aurora bands, the eyes, the
 * vortex and the far copies of crown tips, bonfires and sky lightning. mundo draws the world pass:
 * nt_* events, ground lightning, fog, breath, near crown tips, bonfires, glacier cracks and the
 * lake star. coroa and fogueiras test each point's distance against LONGE, so a given point passes
 * the test for only one value of their alta flag. Every method shares static scratch arrays such
 * as PONTO, ALVO and SAIDA4, so calls must not overlap. The breath front and the accumulated wind
 * persist across frames until limpar resets them.
 */
package com.dragonminez.champions.natal.show.cliente.mundo;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.colheita.cliente.AmCliente;
import com.dragonminez.champions.colheita.cliente.AmPalcoQuadro;
import com.dragonminez.champions.colheita.cliente.AmPalcoRuido;
import com.dragonminez.champions.natal.show.cliente.NsChaves;
import com.dragonminez.champions.natal.show.cliente.NsQualidade;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

/**
 * Vocabulário de efeitos de mundo do Natal: céu, relâmpagos, clima, hálito, coroa,
 * fogueiras, geleira, lago e os eventos pontuais da música ({@code nt_*}).
 */
final class NsVoc {
  /**
   * Holds only static members and is never instantiated.
   */
  private NsVoc() {}

  // ------ paleta fixa -----
  static final double[] FRIO       = {0.70, 1.15, 1.60}; // gelo azul-branco
  /**
   * Base crown-tip colour, blended toward NsEfeitos.OURO by the nt.coroa.ouro curve in coroa. Like
   * the other palette entries it is linear RGB with components above 1 for HDR glow.
   */
  static final double[] COROA      = {0.62, 1.05, 1.60};
  /**
   * Mixed in at 25% with the ice colour to tint the nt_espinhos spikes.
   */
  static final double[] VIOL       = {0.85, 0.50, 1.60};
  /**
   * Warm colour used for bonfire cores and for the embers just behind the breath's cold front.
   */
  static final double[] QUENTE     = {1.60, 1.30, 0.80};

  /** Distância que separa os efeitos de perto dos de longe (passe do céu). */
  static final double LONGE = 200.0;

  // ------ buffers reutilizados entre chamadas -----
  private static final double[] PONTO = new double[3];
  /**
   * Scratch outputs that anc, NsVocCalc and the drawing methods rewrite on every use. A value
   * stays valid only until the next method that writes the same array, so anything needed later is
   * copied to locals first.
   */
  private static final double[] PONTO2 = new double[3];
  private static final double[] ALVO = new double[3];
  private static final double[] BOCA = new double[3];
  /**
   * Receives up to four results from NsVocCalc helpers: breath parameters, tilt offsets, vortex
   * angle and radius, or a lake step position. Each caller reads it immediately after the call
   * that filled it.
   */
  private static final double[] SAIDA4 = new double[4];
  private static final double[] VENTO = new double[3];
  /**
   * One snowflake per call of flocoVento: position in the first three slots and size in the
   * fourth.
   */
  private static final double[] FLOCO = new double[4];
  /**
   * Working colour that each effect blends fresh before drawing, so no effect depends on a
   * previous one's value.
   */
  private static final double[] COR_ATUAL = new double[3];
  /**
   * Lake centre, kept out of PONTO because lagoEstrela reloads PONTO with each standing stone's
   * position inside its loop.
   */
  private static final double[] LAGO = new double[3];

  // Segmentos do raio, 7 floats por segmento: a(x,y,z), b(x,y,z) e a marca de ramo.
  private static final float[] RAIO = new float[427];
  /**
   * Maps a hex colour string to its parsed colour. ato caps it at 32 entries.
   */
  private static final Map<String, double[]> ATOS = new HashMap<>();

  /** Estado do hálito e deslocamento acumulado do vento, compartilhados entre quadros. */
  private static final NsVocCalc.Frente FRENTE = new NsVocCalc.Frente();
  /**
   * Wind displacement integrated over time by flocos and fed to flocoVento to drift the flakes.
   */
  private static double ventoX, ventoQ, ventoZ;
  /**
   * Time of the last wind integration on the NsMundo.relogio clock. NaN means no step has run yet.
   */
  private static double ventoUlt = Double.NaN;

  /** Zera o hálito e o vento acumulado. */
  static void limpar() {
    FRENTE.zerar();
    // With ventoUlt at NaN, the next flocos call integrates a zero time step instead of jumping by
    // the gap since the last one.
    ventoX = ventoQ = ventoZ = 0;
    ventoUlt = Double.NaN;
  }

  /** Cor mestra do ato ({@code nt.ato.cor}) com ganho HDR, em cache; GELO se faltar ou for inválida. */
  static double[] ato(AmPalcoQuadro quadro) {
    String hex = quadro.estado("nt.ato.cor");
    // A missing or empty colour key returns the shared GELO constant without touching the cache.
    if (hex == null || hex.isEmpty()) return NsEfeitos.GELO;
    double[] cor = ATOS.get(hex);
    if (cor == null) {
      // Parses with a gain of 1.7. A parse failure is stored as GELO as well, so a bad string is
      // not reparsed every frame while the cache has room.
      try { cor = AmPalcoRuido.lin(hex, 1.7); }
      catch (RuntimeException e) { cor = NsEfeitos.GELO; }
      // Once 32 strings are stored, new ones are still parsed but no longer kept. This bounds the
      // map's size if the state keeps changing colours.
      if (ATOS.size() < 32) ATOS.put(hex, cor);
    }
    // The returned array is shared, either a cache entry or a constant. Callers only read it, and
    // blends go through mix into COR_ATUAL.
    return cor;
  }

  /** Mistura linear RGB em {@code saida}. */
  static void mix(double[] a, double[] b, double t, double[] saida) {
    // t is not clamped, so values outside 0..1 extrapolate. saida may be the same array as a or b,
    // because each component reads both inputs before it is written.
    saida[0] = a[0] + (b[0] - a[0]) * t;
    saida[1] = a[1] + (b[1] - a[1]) * t;
    saida[2] = a[2] + (b[2] - a[2]) * t;
  }

  /**
   * Anel de fios com leve ondulação. {@code norm: true} deita o anel no plano XZ;
   * {@code false} o põe no plano XY.
   */
  static void aro(AmPalcoQuadro quadro, double x, double y, double z, double raioAro,
                  double[] cor, double alpa, double forca, boolean norm, double fase) {
    // Rings that are too faint or too small are skipped entirely.
    if (forca <= 0.01 || raioAro <= 0.05) return;
    int seg = NsQualidade.n(14, 22, 32);
    double px = 0, py = 0, pz = 0;
    // The loop visits seg+1 points, and the last one, at angle 2π, lands on the first and closes
    // the ring. A wire is drawn only from the second point on, joining it to the previous one.
    for (int i = 0; i <= seg; i++) {
      double ang = (double) i / seg * Math.PI * 2;
      // The radius wobbles by ±3% in six lobes that slide as fase changes. With raioAro 13 it
      // stays between 12.61 and 13.39. nt_anel passes opposite phases so its two rings ripple in
      // opposite directions.
      double r = raioAro * (1 + 0.03 * Math.sin(ang * 6 + fase * 5));
      double cx = x + Math.cos(ang) * r;
      double cy = norm ? y : y + Math.sin(ang) * r;
      double cz = norm ? z + Math.sin(ang) * r : z;
      if (i > 0) NsEfeitos.fio(quadro, px, py, pz, cx, cy, cz, alpa, cor, forca);
      px = cx;
      py = cy;
      pz = cz;
    }
  }

  /**
   * Cristal a partir do pé (x, y, z) com altura {@code alp} e inclinação (tx, tz): feixe
   * central, arestas em rastro e faísca na ponta.
   */
  static void cristal(AmPalcoQuadro quadro, double x, double y, double z, double alp, double raioFaixa,
                      double[] cor, double forca, double ang, double tx, double tz) {
    // A negative height is valid and hangs the crystal downward, as nt_estalactite does with -3.4.
    // Only heights near zero are skipped.
    if (forca <= 0.01 || Math.abs(alp) <= 0.05) return;
    int grau = NsQualidade.grau();
    // The tilt shifts the tip by tx and tz per unit of height, so tx 0.1 with alp 10 moves the tip
    // 1 unit in x. The meio point sits 72% of the way up, where the edges bend.
    double topoX = x + tx * alp, topoY = y + alp, topoZ = z + tz * alp;
    double meioX = x + tx * alp * 0.72, meioY = y + alp * 0.72, meioZ = z + tz * alp * 0.72;
    // Edge width has a floor of 0.07 so narrow crystals keep visible edges.
    double rs = Math.max(0.07, raioFaixa * 0.18);
    NsEfeitos.L_FEIXE.traco(quadro, x, y, z, topoX, topoY, topoZ,
      raioFaixa * 2.6, raioFaixa * 1.3, cor[0] * 0.8, cor[1] * 0.8, cor[2] * 0.8, forca * 0.5);
    // Na qualidade mínima só uma aresta; nas demais, três.
    int mat = grau == 0 ? 1 : 3;
    // Edges are spaced 120° apart, starting at ang. Each is drawn in two pieces: from a base
    // circle at 0.68×raioFaixa out to raioFaixa at the bend height, then inward to the shared tip.
    for (int k = 0; k < mat; k++) {
      double b = ang + k * Math.PI * 2 / 3;
      double bx = Math.cos(b), bz = Math.sin(b);
      NsEfeitos.L_RASTRO.traco(quadro,
        x + bx * raioFaixa * 0.68, y, z + bz * raioFaixa * 0.68,
        meioX + bx * raioFaixa, meioY, meioZ + bz * raioFaixa,
        rs * 0.6, rs, 1.25, 1.45, 1.60, forca * 0.85);
      NsEfeitos.L_RASTRO.traco(quadro,
        meioX + bx * raioFaixa, meioY, meioZ + bz * raioFaixa,
        topoX, topoY, topoZ, rs, rs * 0.5, 1.30, 1.50, 1.60, forca * 0.9);
    }
    // The tip sparkle is dropped at minimum quality.
    if (grau > 0)
      NsEfeitos.L_FAISCA.sprite(quadro, topoX, topoY, topoZ, raioFaixa * 2.2 + 0.6, cor[0], cor[1], cor[2], forca * 0.8);
  }

  /**
   * Raio de a até b: os segmentos vêm de {@code NsVocCalc.raio}; ramos são mais finos e
   * mais fracos. Na qualidade mínima a rajada é ignorada.
   */
  static void raio(AmPalcoQuadro quadro, double ax, double ay, double az, double bx, double by, double bz,
                   double[] cor, double grossura, double forca, int sem, double rajada) {
    if (forca <= 0.01) return;
    // NsVocCalc.raio fills RAIO from the endpoints and the seed and returns the segment count.
    // Only the first total segments are read, so older data left beyond them never shows.
    int total = NsVocCalc.raio(ax, ay, az, bx, by, bz, sem,
      NsQualidade.grau() == 0 ? 0.0 : rajada, RAIO);
    for (int k = 0; k < total; k++) {
      int o = k * 7;
      // Slot 6 marks branch segments, which are drawn at 60% of the thickness and strength of the
      // main trunk.
      boolean aresta = RAIO[o + 6] > 0.5f;
      double gross = aresta ? grossura * 0.6 : grossura;
      double alp = aresta ? forca * 0.6 : forca;
      // Halo colorido largo e núcleo quase branco por cima.
      NsEfeitos.L_BRILHO.traco(quadro, RAIO[o], RAIO[o + 1], RAIO[o + 2], RAIO[o + 3], RAIO[o + 4], RAIO[o + 5],
        gross * 3.4, gross * 3.4, cor[0], cor[1], cor[2], alp * 0.5);
      NsEfeitos.L_FEIXE.traco(quadro, RAIO[o], RAIO[o + 1], RAIO[o + 2], RAIO[o + 3], RAIO[o + 4], RAIO[o + 5],
        gross, gross, 1.45, 1.50, 1.55, alp);
    }
  }

  /** Passe do céu: aurora, olhos, vórtice, e os efeitos de longe da coroa, fogueiras e relâmpagos. */
  static void ceu(AmPalcoQuadro quadro, boolean alta) {
    double t = NsMundo.relogio();
    double camX = quadro.cam[0];
    double camY = quadro.cam[1];
    double camZ = quadro.cam[2];
    if (NsChaves.ligado("ceu")) {
      // Band strength comes from the nt.ceu.pulso curve. Below 0.02 the whole aurora is skipped.
      double pulso = NsCalc.clamp(quadro.curva("nt.ceu.pulso", 0), 0, 1);
      if (pulso > 0.02) {
        int faixas = NsQualidade.n(4, 7, 10);
        double violeta = NsCalc.clamp(quadro.curva("nt.ceu.violeta", 0), 0, 1);
        // mixa allocates a new colour only while the violet tint is active. Otherwise the shared
        // AUR constants are used as they are.
        double[] corA = violeta > 0.01
          ? NsEfeitos.mixa(NsEfeitos.AUR_V, NsEfeitos.VIOLETA, violeta, new double[3])
          : NsEfeitos.AUR_V;
        double[] corB = violeta > 0.01
          ? NsEfeitos.mixa(NsEfeitos.AUR_X, NsEfeitos.MAGENTA, violeta * 0.6, new double[3])
          : NsEfeitos.AUR_X;
        for (int i = 0; i < faixas; i++) {
          // Bands are centred in equal slots from -70° to +70° around the camera's -Z direction.
          // With 4 bands the angles are -52.5°, -17.5°, 17.5° and 52.5°.
          double ang = Math.toRadians(-70.0 + 140.0 * (i + 0.5) / faixas);
          // Positions are offset from the camera at a fixed 1450 units, so the bands keep the same
          // place on screen as the camera moves.
          double dist = 1450.0;
          double[] cor = i % 2 == 0 ? corA : corB;
          // Each band is raised 300 above the camera plus 90 times a per-band hash. Even and odd
          // bands alternate between the two colours.
          NsEfeitos.L_BRILHO.sprite(quadro, camX + Math.sin(ang) * dist,
            camY + 300.0 + 90.0 * NsCalc.h(i, 231), camZ - Math.cos(ang) * dist, 760.0, 330.0, 0.0,
            0.0f, 0.0f, 1.0f, 1.0f, cor[0], cor[1], cor[2], 0.55 * pulso);
        }
      }
      // The eyes and vortex are drawn only when alta is false.
      if (!alta) {
        double olhos = NsCalc.clamp(quadro.curva("nt.ceu.olhos", 0), 0, 1);
        double vort = NsCalc.clamp(quadro.curva("nt.ceu.vortice", 0), 0, 1);
        if (olhos > 0.02) olhosDoCeu(quadro, olhos, t);
        if (vort > 0.02) vortice(quadro, vort, t);
      }
    }
    // With alta false, the sky pass also draws the far crown tips and far bonfires, passing true
    // to select the ones beyond LONGE.
    if (!alta) {
      if (NsChaves.ligado("coroa")) coroa(quadro, true);
      if (NsChaves.ligado("mapa")) fogueiras(quadro, true);
    }
    // Sky lightning is drawn whatever alta is, as long as the relampago key is on.
    if (NsChaves.ligado("relampago")) relampagos(quadro, true);
  }

  /** Dois olhos no céu, voltados para a câmera, feitos de cílios em feixe. */
  static void olhosDoCeu(AmPalcoQuadro quadro, double forca, double t) {
    // The eye pair is anchored at ponte_coroa, shifted by the fixed offset OLHOS_DESL.
    NsEfeitos.anc(quadro, "ponte_coroa", NsVocCalc.OLHOS_DESL[0], NsVocCalc.OLHOS_DESL[1], NsVocCalc.OLHOS_DESL[2],
      PONTO);
    double dx = PONTO[0] - quadro.cam[0];
    double dy = PONTO[1] - quadro.cam[1];
    double dz = PONTO[2] - quadro.cam[2];
    double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
    // Below 20 units the eyes are skipped. This also keeps the division by dist well away from
    // zero.
    if (dist < 20.0) return;
    double nx = dx / dist;
    double ny = dy / dist;
    double nz = dz / dist;
    // Eixo lateral horizontal, perpendicular à linha de visão.
    double lx0 = -nz;
    double lz0 = nx;
    double lh = Math.sqrt(lx0 * lx0 + lz0 * lz0);
    if (lh < 0.0001) return;
    double lx = lx0 / lh;
    double lz = lz0 / lh;
    // Eixo vertical da tela: lateral × visão.
    double ux = -lz * ny;
    double uy = lz * nx - lx * nz;
    double uz = lx * ny;
    double[] cor = ato(quadro);
    // abre reaches full opening once forca is 0.75, and the eye height scales with it.
    double abre = NsCalc.ss(0.0, 0.75, forca);
    // Sizes scale with distance so the eyes keep a steady apparent size: length 0.3×dist and
    // height up to 0.075×dist.
    double compr = 0.3 * dist;
    double alt = 0.075 * dist * abre;
    // Brightness swings between 0.70 and 1.00 at 3 radians per second.
    double piscar = 0.85 + 0.15 * Math.sin(t * 3.0);
    int cilios = NsQualidade.n(5, 7, 9);
    // lado takes -1, then +1, placing the two eyes 0.36×dist to either side of the anchor.
    for (int lado = -1; lado <= 1; lado += 2) {
      double ox = PONTO[0] + lx * lado * 0.36 * dist;
      double oy = PONTO[1];
      double oz = PONTO[2] + lz * lado * 0.36 * dist;
      // Each eye's long axis a and short axis b are rotated 0.3 rad within the screen plane, with
      // the sign mirrored per side, so the two eyes tilt symmetrically.
      double c = Math.cos(0.3);
      double s = Math.sin(0.3) * lado;
      double ax = lx * c + ux * s;
      double ay = uy * s;
      double az = lz * c + uz * s;
      double bx = -lx * s + ux * c;
      double by = uy * c;
      double bz = -lz * s + uz * c;
      for (int k = 0; k < cilios; k++) {
        // v is spread evenly across (-1, 1). With 5 lashes it takes -0.8, -0.4, 0, 0.4 and 0.8.
        double v = ((k + 0.5) / cilios - 0.5) * 2.0;
        // Each lash is two segments along the long axis, with a gap of 2×dentro between them that
        // is widest at v = 0 and closes at the ends. The outer reach shrinks with cos(1.45·v),
        // which rounds the eye shape.
        double fora = compr * Math.cos(v * 1.45);
        double dentro = 0.035 * dist * Math.sqrt(Math.max(0.0, 1.0 - v * v));
        double gross = alt * 2.0 / cilios * 2.2;
        double cx = ox + bx * v * alt;
        double cy = oy + by * v * alt;
        double cz = oz + bz * v * alt;
        // meio is 1 at the centre lash and falls toward 0 at the edges, so central lashes are
        // brighter and whiter.
        double meio = 1.0 - Math.abs(v);
        double alfa = forca * piscar * (0.55 + 0.45 * meio);
        double cr = NsCalc.mix(cor[0], 1.5, meio * 0.7);
        double cg = NsCalc.mix(cor[1], 1.6, meio * 0.7);
        double cb = NsCalc.mix(cor[2], 1.6, meio * 0.7);
        NsEfeitos.L_FEIXE.traco(quadro, cx - ax * fora, cy - ay * fora, cz - az * fora,
          cx - ax * dentro, cy - ay * dentro, cz - az * dentro, gross, gross, cr, cg, cb, alfa);
        NsEfeitos.L_FEIXE.traco(quadro, cx + ax * dentro, cy + ay * dentro, cz + az * dentro,
          cx + ax * fora, cy + ay * fora, cz + az * fora, gross, gross, cr, cg, cb, alfa);
      }
      // Soft glow behind each eye, rotated by ±0.3 rad to match its tilt, with a minimum height of
      // 8.
      NsEfeitos.L_BRILHO.sprite(quadro, ox, oy, oz, compr * 2.8, Math.max(8.0, alt * 7.0), lado * 0.3, 0.0f, 0.0f,
        1.0f, 1.0f, cor[0], cor[1], cor[2], 0.45 * forca);
    }
  }

  /** Vórtice de três braços sobre o lago, no plano perpendicular à visão. */
  static void vortice(AmPalcoQuadro quadro, double forca, double t) {
    // The vortex is anchored at alt_lago_coracao, shifted by VORTICE_DESL.
    NsEfeitos.anc(quadro, "alt_lago_coracao", NsVocCalc.VORTICE_DESL[0], NsVocCalc.VORTICE_DESL[1],
      NsVocCalc.VORTICE_DESL[2], PONTO);
    double dx = PONTO[0] - quadro.cam[0];
    double dy = PONTO[1] - quadro.cam[1];
    double dz = PONTO[2] - quadro.cam[2];
    double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
    if (dist < 10.0) return;
    double nx = dx / dist;
    double ny = dy / dist;
    double nz = dz / dist;
    // Primeiro eixo do plano: X × visão; se degenerar, usa Y.
    double ux = 0.0;
    double uy0 = nz;
    double uz0 = -ny;
    double uh = Math.sqrt(uy0 * uy0 + uz0 * uz0);
    // The first axis degenerates only when the view runs along X (ny and nz near zero). In that
    // case (0, 1, 0) is already perpendicular to the view.
    if (uh < 0.0001) {
      uy0 = 1.0;
      uz0 = 0.0;
      uh = 1.0;
    }
    double uy = uy0 / uh;
    double uz = uz0 / uh;
    // Segundo eixo: primeiro eixo × visão.
    double vx = uy * nz - uz * ny;
    double vy = uz * nx - ux * nz;
    double vz = ux * ny - uy * nx;
    int seg = NsQualidade.n(8, 14, 22);
    boolean fino = NsQualidade.grau() > 0;
    for (int braco = 0; braco < 3; braco++) {
      double px = 0, py = 0, pz = 0;
      for (int k = 0; k <= seg; k++) {
        // For arm braco at parameter k/seg, vorticeBraco writes an angle to SAIDA4[0] and a radius
        // fraction to SAIDA4[1]. The fraction is scaled to 0.9×dist in the view plane.
        NsVocCalc.vorticeBraco(braco, (double) k / seg, t, SAIDA4);
        double c = Math.cos(SAIDA4[0]);
        double s = Math.sin(SAIDA4[0]);
        double r = SAIDA4[1] * dist * 0.9;
        double cx = PONTO[0] + (ux * c + vx * s) * r;
        double cy = PONTO[1] + (uy * c + vy * s) * r;
        double cz = PONTO[2] + (uz * c + vz * s) * r;
        if (k > 0) {
          // Alpha fades in between radius fractions 0.02 and 0.14 and then decays exponentially
          // outward. Width grows from 0.02×dist at the centre to 0.11×dist at fraction 1.
          double alfa = forca * Math.exp(-SAIDA4[1] * 1.3) * NsCalc.ss(0.02, 0.14, SAIDA4[1]);
          double gross = dist * (0.02 + 0.09 * SAIDA4[1]);
          // The colour cycles between the two aurora tones along each arm and over time.
          double tom = 0.5 + 0.5 * Math.sin(SAIDA4[0] * 2.0 + t);
          NsEfeitos.L_BRILHO.traco(quadro, px, py, pz, cx, cy, cz, gross, gross,
            NsCalc.mix(NsEfeitos.AUR_V[0], NsEfeitos.AUR_X[0], tom),
            NsCalc.mix(NsEfeitos.AUR_V[1], NsEfeitos.AUR_X[1], tom),
            NsCalc.mix(NsEfeitos.AUR_V[2], NsEfeitos.AUR_X[2], tom), alfa * 0.75);
          // The bright inner core is drawn only above minimum quality.
          if (fino)
            NsEfeitos.L_FEIXE.traco(quadro, px, py, pz, cx, cy, cz, gross * 0.22, gross * 0.22, 1.35, 1.5,
              1.5, alfa * 0.7);
        }
        px = cx;
        py = cy;
        pz = cz;
      }
    }
    // Central star sized at 16% of the camera distance.
    NsEfeitos.estrela(quadro, PONTO[0], PONTO[1], PONTO[2], 0.16 * dist, NsEfeitos.BRANCO, forca);
  }

  /** Âncoras dos vales onde a neblina baixa se acumula. */
  static final String[] VALES = {
    "garganta_do_rio", "zona_floresta", "zona_desfiladeiro", "zona_lago", "escadaria_pe"};

  /** Boca do rei: osso "boca", senão abaixo dos olhos, senão pela pose do ator, senão a âncora. */
  static void boca(AmPalcoQuadro quadro, double[] saida) {
    // The first choice is a tracked "boca" bone on the actor "rei", copied unchanged.
    double[] t = NsAtores.osso("rei", "boca");
    if (t != null) {
      saida[0] = t[0];
      saida[1] = t[1];
      saida[2] = t[2];
      return;
    }
    AmMotor.AtorS rei = quadro.ator("rei");
    t = NsAtores.osso("rei", "olhos");
    if (t != null) {
      saida[0] = t[0];
      // Without an actor pose the mouth sits 30 below the eyes bone. With one it sits 34×esc/13
      // below, so esc 13 gives 34 and esc 26 gives 68.
      saida[1] = t[1] - (rei == null ? 30.0 : 34.0 * rei.esc / 13.0);
      saida[2] = t[2];
      return;
    }
    if (rei != null && rei.vis > 0.01) {
      // The mouth is placed 540×esc/13 above the actor's position. inclinado tilts that height by
      // pitch into a forward offset (SAIDA4[0]) and a drop (SAIDA4[1]), and the forward offset is
      // then turned by yaw.
      double y = 540.0 * rei.esc / 13.0;
      double g = Math.toRadians(rei.yaw);
      NsVocCalc.inclinado(y, rei.pitch, SAIDA4);
      // World positions become show positions by subtracting origemShow and negating Z, the same
      // conversion nt_anel applies to the crowd centre.
      saida[0] = (rei.pos[0] - quadro.origemShow[0]) + Math.sin(g) * SAIDA4[0];
      saida[1] = (rei.pos[1] - quadro.origemShow[1]) + y - SAIDA4[1];
      saida[2] = -(rei.pos[2] - quadro.origemShow[2]) + Math.cos(g) * SAIDA4[0];
      return;
    }
    // The last fallback is a fixed offset from anchor "o".
    NsEfeitos.anc(quadro, "o", 0.0, 150.0, 300.0, saida);
  }

  /** Hálito gelado do rei: línguas de geada da boca e a frente de frio avançando pelo chão. */
  static void halito(AmPalcoQuadro quadro) {
    double forca = NsCalc.clamp(quadro.curva("nt.halito", 0), 0, 1);
    // With the breath off, the front state is reset so it does not carry into the next breath.
    if (forca <= 1e-6) {
      FRENTE.zerar();
      return;
    }
    // A frente avança pelo relógio de bloco do cliente, não pelo relógio do quadro.
    double aprom = FRENTE.passo(AmCliente.bloco() + "@" + AmCliente.blocoMs(), forca);
    if (aprom <= 0.01) return;
    // halito turns front progress into depth, front offset, cold strength and frost strength. They
    // are copied to locals at once because boca, called below, overwrites SAIDA4.
    NsVocCalc.halito(aprom, forca, quadro.curva("nt.geada.frente", 0), SAIDA4);
    double prof = SAIDA4[0], vm = SAIDA4[1], frioF = SAIDA4[2], geadaF = SAIDA4[3];
    double t = NsMundo.relogio();
    if (frioF <= 0.01 && geadaF <= 0.01) return;
    int grau = NsQualidade.grau();
    // PONTO becomes the ground reference from anchor "o". All breath geometry is offset from it.
    NsEfeitos.anc(quadro, "o", 0.0, 0.35, 0.0, PONTO);
    boca(quadro, BOCA);
    double[] branco = NsEfeitos.BRANCO;
    if (geadaF > 0.01) {
      int largo = NsQualidade.n(5, 9, 14), fios = NsQualidade.n(6, 8, 10);
      for (int i = 0; i < largo; i++) {
        // Frost tongues start evenly across ±63.48 (69×0.92). Five columns start at -63.48,
        // -31.74, 0, 31.74 and 63.48. The largo == 1 branch avoids dividing by zero.
        double px = ((largo == 1) ? 0.0 : (i / (double) (largo - 1) * 2.0 - 1.0)) * 69.0 * 0.92;
        double ox = PONTO[0] + px;
        double oy = PONTO[1] + 1.2;
        // The far end of each tongue sits behind the reference by vm minus the per-x finger offset
        // geadaDedo, plus 6 more, so the frost edge is ragged.
        double oz = PONTO[2] - (vm - NsCalc.geadaDedo(px)) - 6.0;
        double lx = BOCA[0], ly = BOCA[1], lz = BOCA[2];
        // Each tongue is a chain from the mouth. Every piece starts where the previous one ended
        // and reaches the point at fraction j/fios of the depth.
        for (int j = 1; j <= fios; j++) {
          double u = (double) j / fios * prof;
          NsVocCalc.halitoLingua(BOCA, ox, oy, oz, u, PONTO2);
          double estreito = NsEfeitos.dist(quadro, PONTO2[0], PONTO2[1], PONTO2[2]);
          // Thickness grows with u but is capped at 35% of the camera distance, and alpha fades in
          // between 5 and 18 units, so tongues passing near the camera do not fill the view.
          double diam = Math.min(8.0 + 30.0 * u, Math.max(1.0, estreito * 0.35));
          double visivel = NsCalc.ss(5.0, 18.0, estreito);
          NsEfeitos.L_BRILHO.traco(quadro, lx, ly, lz, PONTO2[0], PONTO2[1], PONTO2[2],
            diam, diam, FRIO[0], FRIO[1], FRIO[2],
            geadaF * 0.3 * visivel * (0.6 + 0.4 * Math.sin(t * 2.3 + i * 1.7 + j)));
          lx = PONTO2[0];
          ly = PONTO2[1];
          lz = PONTO2[2];
        }
      }
      // The flake count comes from quadro.pedir and is zero at minimum quality.
      int flocos = quadro.pedir(NsQualidade.n(0, 30, 60));
      for (int k = 0; k < flocos; k++) {
        double px = (NsCalc.h(k, 241) * 2.0 - 1.0) * 69.0 * 0.92;
        // Each flake loops along its tongue from 0 to the full depth at its own hashed speed. Its
        // streak runs from 0.05 behind its position to the position itself.
        double u = NsCalc.mod(NsCalc.h(k, 242) + t * (0.22 + 0.2 * NsCalc.h(k, 243)), 1.0) * prof;
        double ox = PONTO[0] + px;
        double oy = PONTO[1] + 1.2;
        double oz = PONTO[2] - (vm - NsCalc.geadaDedo(px)) - 6.0;
        NsVocCalc.halitoLingua(BOCA, ox, oy, oz, Math.max(0.0, u - 0.05), PONTO2);
        NsVocCalc.halitoLingua(BOCA, ox, oy, oz, u, ALVO);
        NsEfeitos.L_RASTRO.traco(quadro, PONTO2[0], PONTO2[1], PONTO2[2], ALVO[0], ALVO[1], ALVO[2],
          0.5, 1.2 + 2.2 * u, branco[0], branco[1], branco[2],
          geadaF * 0.55 * NsCalc.ss(5.0, 18.0, NsEfeitos.dist(quadro, ALVO[0], ALVO[1], ALVO[2])));
      }
      // Cold glow around the mouth while frost is visible.
      NsEfeitos.L_BRILHO.sprite(quadro, BOCA[0], BOCA[1], BOCA[2], 64.0,
        FRIO[0], FRIO[1], FRIO[2], 0.42 * geadaF);
    }
    if (frioF <= 0.01) return;
    // Frente de frio: colunas ao longo da largura, ligadas por fio enquanto estiverem perto.
    int stride = (grau == 0) ? 2 : 1;
    double px = 0, py = 0, pz = 0;
    boolean conc = false;
    for (int i = 0; i < 47; i += stride) {
      // Columns are spaced 3 apart from -69 to +69 (i from 0 to 46), each pushed back by the same
      // ragged offset as the frost.
      double ct = -69.0 + i * 3;
      double cx = PONTO[0] + ct, cz = PONTO[2] - (vm - NsCalc.geadaDedo(ct));
      double dist = NsEfeitos.dist(quadro, cx, PONTO[1], cz);
      // A column beyond 190 is skipped and clears conc, so no wire bridges the gap to the next
      // visible column.
      if (dist > 190.0) {
        conc = false;
        continue;
      }
      double h = NsVocCalc.halitoAltura(ct, t);
      // Columns fade in between 3 and 12 units from the camera.
      double alp = NsCalc.ss(3.0, 12.0, dist);
      double cy = PONTO[1] + h;
      NsEfeitos.L_FEIXE.poste(quadro, cx, PONTO[1] - 0.4, cz, 7.5 * stride, h + 1.2,
        FRIO[0] * 0.8, FRIO[1] * 0.8, FRIO[2] * 0.8, frioF * 0.36 * alp);
      if (grau > 0)
        NsEfeitos.L_FEIXE.poste(quadro, cx + 1.5, PONTO[1] - 0.4, cz - 5.0, 9.0, h * 0.7,
          FRIO[0] * 0.7, FRIO[1] * 0.75, FRIO[2] * 0.8, frioF * 0.22 * alp);
      // A wire joins each column top to the previous visible one.
      if (conc)
        NsEfeitos.fio(quadro, px, py, pz, cx, cy, cz, 0.5, FRIO, frioF * 0.85 * alp);
      conc = true;
      px = cx;
      py = cy;
      pz = cz;
      if (grau > 0) {
        // The hash seed shifts 7 times a second, so the sparkle heights jump instead of gliding.
        double alt = 1.0 + 2.4 * NsCalc.h(i + (int) (t * 7.0), 244);
        NsEfeitos.L_RASTRO.traco(quadro, cx, cy - 0.8, cz, cx, cy + alt, cz,
          0.14, 0.55, 1.3, 1.5, 1.6, frioF * 0.9 * alp);
        // Rising puffs appear on every column at top quality and on even columns at medium.
        if (grau > 1 || i % 2 == 0) {
          double vida = NsCalc.mod(t * 0.9 + NsCalc.h(i, 245), 1.0);
          NsEfeitos.L_BRILHO.sprite(quadro, cx + Math.sin(t + i) * 0.8, PONTO[1] + 1.0 + vida * 1.6,
            cz + 2.0 + vida * 7.0, 5.0 + 4.0 * vida, FRIO[0], FRIO[1], FRIO[2], frioF * 0.32 * (1.0 - vida) * alp);
        }
      }
    }
    // Brasas quentes logo atrás da frente.
    for (int i = 0; i < 47; i += 2 * stride) {
      double ct = -69.0 + i * 3 + 1.5;
      double cx = PONTO[0] + ct, cz = PONTO[2] - (vm - NsCalc.geadaDedo(ct)) + 7.0;
      double dist = NsEfeitos.dist(quadro, cx, PONTO[1], cz);
      if (dist > LONGE - 30.0) continue;
      double pul = 0.75 + 0.25 * Math.sin(t * 1.7 + i * 0.9);
      double alp = NsCalc.ss(3.0, 12.0, dist);
      NsEfeitos.L_BRILHO.sprite(quadro, cx, PONTO[1] + 0.6, cz,
        11.0, QUENTE[0], QUENTE[1], QUENTE[2], frioF * 0.3 * pul * alp);
      NsEfeitos.L_FEIXE.poste(quadro, cx, PONTO[1] - 0.4, cz + 2.0, 6.0, 1.6,
        QUENTE[0] * 0.8, QUENTE[1] * 0.75, QUENTE[2] * 0.6, frioF * 0.18 * alp);
    }
    // Faíscas de gelo espalhadas à frente da linha.
    int faiscas = quadro.pedir(NsQualidade.n(0, 30, 60));
    for (int i = 0; i < faiscas; i++) {
      // Sparks are scattered over the full 138-unit width and pushed back 3 + 55×hash units. They
      // dim linearly with that push, so at 58 back they are at about 17%.
      double ct = -69.0 + 138.0 * NsCalc.h(i, 246);
      double baixo = 3.0 + 55.0 * NsCalc.h(i, 247);
      double frescor = 0.5 + 0.5 * Math.sin(t * 5.0 + i * 1.7);
      double cx = PONTO[0] + ct, cz = PONTO[2] - (vm - NsCalc.geadaDedo(ct) + baixo);
      // Sparks beyond 150 from the camera are skipped.
      if (NsEfeitos.dist(quadro, cx, PONTO[1], cz) > LONGE - 50.0) continue;
      NsEfeitos.L_FAISCA.sprite(quadro, cx, PONTO[1] + 0.15, cz,
        0.8 + 1.3 * frescor, 1.2, 1.45, 1.6, frioF * frescor * (1.0 - baixo / 70.0));
    }
  }

  /** Pontas da coroa; {@code alta} escolhe as de longe (passe do céu) ou as de perto. */
  static void coroa(AmPalcoQuadro quadro, boolean alta) {
    double elenco = quadro.curva("nt.coroa.pontas", 0);
    if (elenco <= 0.01) return;
    double pulso = NsCalc.clamp(quadro.curva("nt.coroa.pulso", 0), 0, 1);
    double ouro = NsCalc.clamp(quadro.curva("nt.coroa.ouro", 0), 0, 1);
    // COR_ATUAL moves from COROA toward gold as nt.coroa.ouro rises.
    mix(COROA, NsEfeitos.OURO, ouro, COR_ATUAL);
    int grau = NsQualidade.grau();
    for (int i = 0; i < NsVocCalc.PONTAS.length; i++) {
      // pontaAcesa turns the lit-tip curve into this tip's strength, and unlit tips are skipped.
      double forca = NsVocCalc.pontaAcesa(elenco, i);
      if (forca <= 0.01) continue;
      NsVocCalc.mapaShow(NsVocCalc.PONTAS[i], ALVO);
      NsEfeitos.anc(quadro, "o", ALVO[0], ALVO[1], ALVO[2], PONTO);
      double dist = NsEfeitos.dist(quadro, PONTO[0], PONTO[1], PONTO[2]);
      // The alta flag must match the distance test. True draws only tips beyond LONGE and false
      // only those at or within it, so one tip never appears in both passes.
      if ((dist > LONGE) != alta) continue;
      // Strength is capped at 1.8, and the post and trail alphas are capped at 1 below.
      double forca2 = Math.min(1.8, NsVocCalc.pontaForca(forca, pulso));
      // O tamanho cresce com a distância; a primeira ponta é maior.
      double ext = NsCalc.clamp(dist * 0.06, 8.0, 30.0) * (i == 0 ? 1.3 : 1.0);
      NsEfeitos.estrela(quadro, PONTO[0], PONTO[1], PONTO[2], ext,
        COR_ATUAL, forca2 * 0.9);
      // The vertical post and the trail rising from 46 below the tip are skipped at minimum
      // quality.
      if (grau > 0) {
        NsEfeitos.L_FEIXE.poste(quadro, PONTO[0], PONTO[1], PONTO[2], ext * 0.5, 60.0 + 40.0 * pulso,
          COR_ATUAL[0], COR_ATUAL[1], COR_ATUAL[2], Math.min(1.0, forca2 * 0.45));
        NsEfeitos.L_RASTRO.traco(quadro, PONTO[0], PONTO[1] - 46.0, PONTO[2], PONTO[0], PONTO[1], PONTO[2],
          ext * 0.2, ext * 0.55, COR_ATUAL[0], COR_ATUAL[1], COR_ATUAL[2], Math.min(1.0, forca2 * 0.5));
      }
    }
  }

  /** Fogueiras do mapa; {@code alta} escolhe as de longe ou as de perto. */
  static void fogueiras(AmPalcoQuadro quadro, boolean alta) {
    double forca = NsCalc.clamp(quadro.curva("nt.fogueiras", 0), 0, 1);
    if (forca <= 0.01) return;
    double t = NsMundo.relogio();
    double[] fogo = NsEfeitos.FOGO;
    int brasas = NsQualidade.n(0, 5, 8);
    for (int i = 0; i < NsVocCalc.FOGUEIRAS.length; i++) {
      NsVocCalc.mapaShow(NsVocCalc.FOGUEIRAS[i], ALVO);
      NsEfeitos.anc(quadro, "o", ALVO[0], ALVO[1], ALVO[2], PONTO);
      double dist = NsEfeitos.dist(quadro, PONTO[0], PONTO[1], PONTO[2]);
      // Same pass split as coroa: alta draws bonfires beyond LONGE, otherwise the near ones.
      if ((dist > LONGE) != alta) continue;
      // Size is 3.5% of the distance, clamped to 3..16. At 100 it is 3.5, and at 600 it would be
      // 21, clamped to 16.
      double tam = NsCalc.clamp(dist * 0.035, 3.0, 16.0);
      NsEfeitos.L_BRILHO.sprite(quadro, PONTO[0], PONTO[1], PONTO[2], tam * 2.2, fogo[0], fogo[1], fogo[2],
        0.7 * forca * (0.85 + 0.15 * Math.sin(t * 9.0 + i)));
      NsEfeitos.L_BRILHO.sprite(quadro, PONTO[0], PONTO[1], PONTO[2], tam, QUENTE[0], QUENTE[1], QUENTE[2],
        0.75 * forca);
      NsEfeitos.L_FEIXE.poste(quadro, PONTO[0], PONTO[1], PONTO[2], tam * 0.7, 26.0, fogo[0], fogo[1], fogo[2],
        0.4 * forca);
      // Embers and the ground disc appear only within 90. That is below LONGE, so only the near
      // call ever draws them.
      if (dist < 90.0) {
        for (int k = 0; k < brasas; k++) {
          // Each ember's life cycles from 0 to 1 at a hashed rate, rising 6 units and fading as it
          // goes.
          double vida = NsCalc.mod(t * (0.8 + NsCalc.h(k + i * 13, 261)) + NsCalc.h(k * 3, 262), 1.0);
          NsEfeitos.L_FAISCA.sprite(quadro, PONTO[0] + (NsCalc.h(k * 5 + i, 263) - 0.5) * 1.6,
            PONTO[1] + vida * 6.0, PONTO[2] + (NsCalc.h(k * 7 + i, 264) - 0.5) * 1.6, 0.9,
            NsEfeitos.OURO[0], NsEfeitos.OURO[1], NsEfeitos.OURO[2], forca * (1.0 - vida));
        }
        NsEfeitos.discoChao(quadro, PONTO[0], PONTO[1] - 1.2, PONTO[2], 9.0, fogo, 0.3 * forca);
      }
    }
  }

  /** Rachaduras subindo pela parede da geleira junto à ponte. */
  static void geleira(AmPalcoQuadro quadro) {
    double racha = NsCalc.clamp(quadro.curva("nt.geleira.racha", 0), 0, 1);
    if (racha <= 0.01) return;
    NsEfeitos.anc(quadro, "ponte_coroa", 0.0, 0.3, 0.0, PONTO);
    int grau = NsQualidade.grau();
    int fendas = NsQualidade.n(4, 5, 7);
    // Crack length follows racha: 18 steps at full strength, 9 at 0.5 and none below about 0.056.
    int passos = (int) (18.0 * racha);
    double[] gelo = NsEfeitos.GELO;
    for (int i = 0; i < fendas; i++) {
      // Cracks are centred on the anchor's x, 3.6 apart. Five cracks sit at -7.2, -3.6, 0, 3.6 and
      // 7.2.
      double x = PONTO[0] + (i - (fendas - 1) / 2.0) * 3.6;
      double y = 4.0 + 2.0 * NsCalc.h(i, 271);
      // z is taken from paredeZ so every crack point lies on the sloped wall face.
      double z = paredeZ(x, y);
      for (int k = 0; k < passos; k++) {
        double nx = x + (NsCalc.h(i * 13 + k, 272) - 0.5) * 4.4;
        double ny = y + 1.8 + 1.8 * NsCalc.h(i * 7 + k * 3, 273);
        double nz = paredeZ(nx, ny);
        // Strength drops 1/24 per step. The 18th step is still at about 0.29, so cracks never fade
        // out completely.
        double forca = 1.0 - k / 24.0;
        NsEfeitos.fio(quadro, x, PONTO[1] + y, z, nx, PONTO[1] + ny, nz, 0.45, gelo, forca);
        // Side streaks fall onto steps 2, 7, 12 and 17.
        if (grau > 0 && k % 5 == 2)
          NsEfeitos.L_RASTRO.traco(quadro, nx + (NsCalc.h(k + i, 274) - 0.5) * 7.0, PONTO[1] + ny + 2.5,
            nz, nx, PONTO[1] + ny, nz, 0.15, 0.6, gelo[0], gelo[1], gelo[2], forca * 0.7);
        // Each step starts from the previous endpoint, so a crack is one connected zigzag climbing
        // about 1.8 to 3.6 per step.
        x = nx;
        y = ny;
        z = nz;
      }
      // A glow marks the tip where the crack has reached.
      NsEfeitos.L_BRILHO.sprite(quadro, x, PONTO[1] + y, z, 5.0, 1.3, 1.45, 1.6, 0.8 * racha);
    }
  }

  /** Z da face da parede da geleira para um x e uma altura relativos a {@code PONTO}. */
  private static double paredeZ(double x, double y) {
    // The face is 7.3 behind the anchor within 4 units of its x and 9.4 behind outside that. Above
    // a relative height of 21 it leans back 0.62 per unit, and 0.35 is added back. For example, 2
    // to the side at height 25 lies 9.43 behind.
    return PONTO[2] - (Math.abs(x - PONTO[0]) > 4.0 ? 9.4 : 7.3) - Math.max(0.0, y - 21.0) * 0.62 + 0.35;
  }

  /** Estrela no lago: fios do centro até cada menir, avançando por passos. */
  static void lagoEstrela(AmPalcoQuadro quadro) {
    double forca = NsCalc.clamp(quadro.curva("nt.lago.estrela", 0), 0, 1);
    if (forca <= 0.01) return;
    NsEfeitos.anc(quadro, "alt_lago_coracao", 0.0, 0.3, 0.0, LAGO);
    double maldicao = NsCalc.clamp(quadro.curva("nt.maldicao", 0), 0, 1);
    // The curse curve shifts the colour up to 70% toward NsEfeitos.VERM.
    mix(FRIO, NsEfeitos.VERM, maldicao * 0.7, COR_ATUAL);
    int grau = NsQualidade.grau();
    // lagoEstrelaPassos turns strength into how many steps of every line are drawn.
    int passos = NsVocCalc.lagoEstrelaPassos(forca);
    for (int i = 0; i < NsVocCalc.MENIRES.length; i++) {
      NsVocCalc.mapaShow(NsVocCalc.MENIRES[i], ALVO);
      NsEfeitos.anc(quadro, "o", ALVO[0], ALVO[1], ALVO[2], PONTO);
      // Each line starts at the lake centre and grows step by step toward its stone.
      double x = LAGO[0];
      double z = LAGO[2];
      for (int k = 1; k <= passos; k++) {
        // lagoEstrela writes the x and z of step k toward stone i into SAIDA4[0] and SAIDA4[1].
        // The height stays at the lake level.
        NsVocCalc.lagoEstrela(i, k, LAGO[0], LAGO[2], PONTO[0], PONTO[2], SAIDA4);
        NsEfeitos.fio(quadro, x, LAGO[1], z, SAIDA4[0], LAGO[1], SAIDA4[1], 0.6, COR_ATUAL, 0.85);
        if (grau > 0 && k % 4 == 2) {
          double lado = NsCalc.h(k + i, 281) < 0.5 ? 1.0 : -1.0;
          // Barbs come off the side, offset along (dz, -dx)×0.14, perpendicular to the
          // centre-to-stone direction. A hash picks the side.
          NsEfeitos.L_RASTRO.traco(quadro, SAIDA4[0] + (PONTO[2] - LAGO[2]) * 0.14 * lado, LAGO[1],
            SAIDA4[1] - (PONTO[0] - LAGO[0]) * 0.14 * lado, SAIDA4[0], LAGO[1], SAIDA4[1], 0.2, 0.7,
            COR_ATUAL[0], COR_ATUAL[1], COR_ATUAL[2], 0.6);
        }
        // Every third step gets a vertical streak falling from 5 to 9 units above the water.
        if (grau > 0 && k % 3 == 0)
          NsEfeitos.L_RASTRO.traco(quadro, SAIDA4[0], LAGO[1] + 5.0 + 4.0 * NsCalc.h(k * i + 1, 282), SAIDA4[1],
            SAIDA4[0], LAGO[1], SAIDA4[1], 0.3, 1.2, COR_ATUAL[0], COR_ATUAL[1], COR_ATUAL[2], 0.5 * forca);
        x = SAIDA4[0];
        z = SAIDA4[1];
      }
      // A star marks each line's advancing head while the step count is from 1 to 13. It is hidden
      // at 0 and from 14 on.
      if (passos > 0 && passos < 14)
        NsEfeitos.estrela(quadro, x, LAGO[1] + 0.3, z, 3.0, NsEfeitos.BRANCO, 0.9);
      // Above 0.95 strength, a light column rises at every stone.
      if (forca > 0.95)
        NsEfeitos.L_FEIXE.poste(quadro, PONTO[0], LAGO[1], PONTO[2], 4.4, 70.0,
          COR_ATUAL[0], COR_ATUAL[1], COR_ATUAL[2], 0.5);
    }
    // The central column's height and alpha both scale with strength.
    NsEfeitos.L_FEIXE.poste(quadro, LAGO[0], LAGO[1], LAGO[2], 6.0, 90.0 * forca,
      COR_ATUAL[0], COR_ATUAL[1], COR_ATUAL[2], 0.45 * forca);
    NsEfeitos.discoChao(quadro, LAGO[0], LAGO[1] - 0.05, LAGO[2], 32.0, COR_ATUAL, 0.22 * forca);
  }

  static boolean lagoEstrelaVale(AmPalcoQuadro quadro) {
    // True only when the show state defines the nt.lago.estrela curve and the mapa key is on. The
    // curve's current value is not checked.
    return quadro.est != null && quadro.est.curvas.containsKey("nt.lago.estrela") && NsChaves.ligado("mapa");
  }

  /** Relâmpagos {@code nt_relampago}: com {@code alta} os do céu, sem ela os que caem no chão. */
  static void relampagos(AmPalcoQuadro quadro, boolean alta) {
    for (AmMotor.EventoS es : quadro.eventos()) {
      AmShow.Evento e = es.e();
      if (!"nt_relampago".equals(e.tipo)) continue;
      // Only a JSON primitive true under "chao" marks a ground bolt. A missing or non-primitive
      // value counts as a sky bolt.
      boolean cho = e.cru.has("chao") && e.cru.get("chao").isJsonPrimitive() && e.cru.get("chao").getAsBoolean();
      // alta true draws the sky bolts and false the ground ones, so each event belongs to one
      // pass.
      if (cho == alta) continue;
      if (!NsEfeitos.evPos(quadro, e, "pos", PONTO)) continue;
      // Events without a positive duration last 0.6.
      double idade = es.idade(), dur = e.dur > 0 ? e.dur : 0.6;
      // raioPisca gives the flash envelope from age, duration and start time, and events below
      // 0.01 are skipped.
      double fx = NsVocCalc.raioPisca(idade, dur, e.t);
      if (fx <= 0.01) continue;
      double[] rgb = NsEfeitos.cor(e, FRIO);
      // The seed depends on age, so the bolt's shape can change while it flashes. mar depends only
      // on the start time and keeps the hashed start offsets fixed for the event.
      int sem = NsVocCalc.raioSemente(idade, e.t);
      int mar = (int) Math.round(e.t * 10);
      if (cho) {
        // Raio que cai do alto até o ponto, com marcas no chão.
        double sorteio = (NsCalc.h(mar, 232) - 0.5) * 30.0;
        double raioRel = e.num("raio", 6.0);
        raio(quadro, PONTO[0] + sorteio, PONTO[1] + 130.0, PONTO[2] - 20.0,
          PONTO[0], PONTO[1], PONTO[2], rgb, 0.7, fx, sem, 0.4);
        NsEfeitos.estrela(quadro, PONTO[0], PONTO[1] + 0.4, PONTO[2],
          8.0, rgb, fx);
        NsEfeitos.anelChao(quadro, PONTO[0], PONTO[1] + 0.2, PONTO[2], raioRel * 1.6, rgb, fx * 0.8);
        NsEfeitos.discoChao(quadro, PONTO[0], PONTO[1] + 0.15, PONTO[2], raioRel * 2.6, rgb, fx * 0.45);
        NsEfeitos.L_BRILHO.sprite(quadro, PONTO[0], PONTO[1] + 40.0, PONTO[2],
          70.0, rgb[0], rgb[1], rgb[2], fx * 0.35);
      } else {
        // Raio no céu, com tamanho proporcional à distância.
        double dist = NsEfeitos.dist(quadro, PONTO[0], PONTO[1], PONTO[2]);
        // Sky bolt size is 32% of the distance, at least 40, so at 500 it spans 160. It runs from
        // 0.55 of that above the point to 0.45 below, with thickness 0.004×dist and a minimum of
        // 0.5.
        double alt = Math.max(40.0, dist * 0.32);
        raio(quadro,
          PONTO[0] + (NsCalc.h(mar, 233) - 0.5) * alt * 0.5, PONTO[1] + alt * 0.55, PONTO[2],
          PONTO[0] + (NsCalc.h(mar, 234) - 0.5) * alt * 0.4, PONTO[1] - alt * 0.45, PONTO[2],
          rgb, Math.max(0.5, dist * 0.004), fx, sem, 0.45);
        NsEfeitos.L_BRILHO.sprite(quadro, PONTO[0], PONTO[1], PONTO[2],
          alt * 1.7, rgb[0], rgb[1], rgb[2], fx * 0.5);
        NsEfeitos.L_BRILHO.sprite(quadro, PONTO[0], PONTO[1], PONTO[2],
          alt * 0.6, 1.4, 1.5, 1.6, fx * 0.45);
      }
    }
  }

  /**
   * Golpe de raio em {@code dst}: até o tempo {@code em} marca o chão e desce o aviso;
   * depois cai o raio e o anel se abre.
   */
  static void golpeRaio(AmPalcoQuadro quadro, AmShow.Evento e, double idade, double[] dst) {
    // "em" is the warning time before impact (default 1) and "raio" the mark radius (default 6).
    double prep = e.num("em", 1.0);
    double boca = e.num("raio", 6.0);
    double akt = NsCalc.clamp(idade / prep, 0.0, 1.0);
    // In the warning phase the outer ring stays put while the inner ring shrinks to 5% of the
    // radius. The disc brightens from 0.08 to 0.20, and a streak descends from 60 above to the
    // ground as akt goes from 0 to 1.
    if (idade < prep) {
      NsEfeitos.anelChao(quadro, dst[0], dst[1] + 0.15, dst[2],
        boca, FRIO, 0.85);
      // Anel interno que se fecha até o impacto.
      NsEfeitos.anelChao(quadro, dst[0], dst[1] + 0.15, dst[2],
        boca * Math.max(0.05, 1.0 - akt), NsEfeitos.BRANCO, 0.6);
      NsEfeitos.discoChao(quadro, dst[0], dst[1] + 0.12, dst[2],
        boca, FRIO, 0.08 + 0.12 * akt);
      NsEfeitos.L_RASTRO.traco(quadro, dst[0], dst[1] + 60.0, dst[2], dst[0], dst[1] + 60.0 - 60.0 * akt, dst[2],
        0.15, 0.5, FRIO[0], FRIO[1], FRIO[2], 0.7 * akt);
      return;
    }
    // With lightning disabled, only the impact disc remains, fading over 0.8 after impact.
    if (!NsChaves.ligado("relampago")) {
      // Sem relâmpagos, só o disco do impacto apagando.
      NsEfeitos.discoChao(quadro, dst[0], dst[1] + 0.15, dst[2], boca * 1.2, FRIO,
        Math.max(0.0, 1.0 - (idade - prep) / 0.8) * 0.7);
      return;
    }
    double dor = 0.8;
    // saida runs from 0 to 1 over the 0.8 after impact. The disc and ring grow 50% and fade out
    // over that span.
    double saida = NsCalc.clamp((idade - prep) / dor, 0.0, 1.0);
    NsEfeitos.discoChao(quadro, dst[0], dst[1] + 0.15, dst[2], boca * (1.0 + 0.5 * saida), FRIO, (1.0 - saida) * 0.8);
    NsEfeitos.anelChao(quadro, dst[0], dst[1] + 0.2, dst[2], boca * (1.0 + 0.5 * saida), NsEfeitos.BRANCO, (1.0 - saida) * 0.7);
    // The bolt lasts only the first half (0.4), fading from 1 to 0. The seed adds the integer part
    // of saida×6, which is 0, 1 or 2 in that span, so the bolt takes three shapes.
    if (saida < 0.5) {
      double fy = dst[0] + 8.0;
      double fz = dst[2] - 14.0;
      // The bolt starts 110 above, 8 toward +X and 14 toward -Z of the target.
      raio(quadro, fy, dst[1] + 110.0, fz, dst[0], dst[1], dst[2], FRIO, 0.6, 1.0 - saida * 2.0,
        (int) Math.round(e.t * 7.0) + (int) (saida * 6.0), 0.35);
      NsEfeitos.L_BRILHO.sprite(quadro, dst[0], dst[1] + 30.0, dst[2],
        50.0, FRIO[0], FRIO[1], FRIO[2], (1.0 - saida * 2.0) * 0.35);
    }
    NsEfeitos.estrela(quadro, dst[0], dst[1] + 0.4, dst[2],
      9.0, NsEfeitos.BRANCO, 1.0 - saida);
  }

  /**
   * World pass. Events, ground lightning and fog depend only on their keys. With alta true only
   * the breath is added, otherwise the near crown tips and, under the mapa key, bonfires, glacier
   * cracks and the lake star.
   */
  static void mundo(AmPalcoQuadro quadro, boolean alta) {
    if (NsChaves.ligado("luz"))         eventos(quadro);
    if (NsChaves.ligado("relampago"))  relampagos(quadro, false);
    if (NsChaves.ligado("clima"))    neblina(quadro);
    if (alta) {
      if (NsChaves.ligado("halito"))      halito(quadro);
    } else {
      if (NsChaves.ligado("coroa"))    coroa(quadro, false);
      if (NsChaves.ligado("mapa")) {
        fogueiras(quadro, false);
        geleira(quadro);
        lagoEstrela(quadro);
      }
    }
  }

  /** Neve ao redor da câmera levada pelo vento acumulado; false quando o show não tem nevasca. */
  static boolean flocos(AmPalcoQuadro quadro, boolean alta) {
    // Returns false when the clima key is off or the show has no nt.nevasca curve.
    if (!NsChaves.ligado("clima") || quadro.est == null || !quadro.est.curvas.containsKey("nt.nevasca")) return false;
    double nevasca = NsCalc.clamp(quadro.curva("nt.nevasca", 0), 0, 1);
    double neve = NsCalc.clamp(quadro.curva("nt.neve", 0), 0, 1);
    double tempo = NsCalc.clamp(quadro.curva("nt.tempo", 0), 0, 1);
    double agora = NsMundo.relogio();
    // The time step is clamped to 0..0.1, so the first call after a reset and long pauses cannot
    // throw the flakes far.
    double ieb = Double.isNaN(ventoUlt) ? 0.0 : NsCalc.clamp(agora - ventoUlt, 0.0, 0.1);
    // Com o tempo alto o vento deixa de acumular.
    double capa = 1.0 - NsCalc.ss(0.40, 0.60, tempo);
    ventoUlt = agora;
    // The nt.vento curve is sampled with 180 or 200 as its second argument depending on alta.
    NsVocCalc.vento(quadro.curva("nt.vento", alta ? 180 : 200), nevasca, VENTO);
    ventoX += VENTO[0] * ieb * capa;
    ventoZ -= VENTO[1] * ieb * capa;
    ventoQ += VENTO[2] * ieb * capa;
    // Plain snow counts at 45% only when alta is false. The blizzard curve counts in both cases.
    double molhado = Math.max(alta ? 0.0 : neve * 0.45, nevasca);
    // Returns true even when nothing is drawn, because the show does have a blizzard curve.
    if (molhado <= 0.02 && tempo <= 0.02) return true;
    // The count scales with the larger of the wetness and 0.8×tempo. At medium quality with 0.5
    // that requests 260 flakes.
    int flocos = quadro.pedir((int) (NsQualidade.n(260, 520, 900) * Math.max(molhado, tempo * 0.8)));
    // Com nevasca forte, um floco a cada três vira risco na direção do vento.
    boolean tecido = nevasca > 0.35 && tempo < 0.5 && NsQualidade.grau() > 0;
    double brilho = 0.5 + 0.5 * tempo;
    double escala = 1.0 + 1.2 * tempo;
    double rasto = 0.05 + 0.05 * nevasca;
    double[] branco = NsEfeitos.BRANCO;
    double[] gelo = NsEfeitos.GELO;
    for (int k = 0; k < flocos; k++) {
      NsVocCalc.flocoVento(k, ventoX, ventoQ, ventoZ, quadro.cam[0], quadro.cam[1], quadro.cam[2], FLOCO);
      if (tecido && k % 3 == 0) {
        // The streak runs from the flake back along the wind vector, 0.05 to 0.10 long depending
        // on nevasca.
        NsEfeitos.L_RASTRO.traco(quadro, FLOCO[0] - VENTO[0] * rasto, FLOCO[1] + VENTO[2] * rasto,
          FLOCO[2] + VENTO[1] * rasto, FLOCO[0], FLOCO[1], FLOCO[2], 0.05, 0.16,
          branco[0], branco[1], branco[2], 0.7);
      } else {
        NsEfeitos.L_BRILHO.sprite(quadro, FLOCO[0], FLOCO[1], FLOCO[2], FLOCO[3] * 2.2 * escala,
          branco[0], branco[1], branco[2], brilho);
      }
      // When tempo passes 0.5, every ninth flake adds a larger ice sparkle.
      if (tempo > 0.5 && k % 9 == 0)
        NsEfeitos.L_FAISCA.sprite(quadro, FLOCO[0], FLOCO[1], FLOCO[2], FLOCO[3] * 7.0,
          gelo[0], gelo[1], gelo[2], 0.7 * tempo);
    }
    return true;
  }

  /** Neblina baixa à frente da câmera e, vista do alto, nos vales. */
  static void neblina(AmPalcoQuadro quadro) {
    double cmrl = NsCalc.clamp(quadro.curva("nt.neblina", 0), 0, 1);
    if (cmrl <= 0.02) return;
    Minecraft mc = Minecraft.m_91087_();
    // Nothing is drawn without a local player, because the fog height comes from the player's
    // position.
    if (mc.f_91074_ == null) return;
    // Altura do jogador no espaço do show.
    double ch = mc.f_91074_.m_20186_() - quadro.origemMundo[1];
    double t = NsMundo.relogio();
    // Fog puffs live in a 130-unit square window.
    double copa = 130.0;
    // As nuvens se repetem numa janela centrada um pouco à frente da câmera.
    double fx = quadro.camFrente[0], fz = quadro.camFrente[2];
    double fi = Math.sqrt(fx * fx + fz * fz);
    if (fi < 0.001) {
      fx = 0;
      fz = 1;
      fi = 1;
    }
    // The window is centred 24 units ahead of the camera in the horizontal plane. When the forward
    // vector is vertical, +Z is used as the forward direction.
    double centroX = quadro.cam[0] + (fx / fi) * 24.0;
    double centroZ = quadro.cam[2] + (fz / fi) * 24.0;
    int nuvens = NsQualidade.n(1, 2, 3);
    int aneis = NsQualidade.n(10, 12, 14);
    mix(NsEfeitos.BRANCO, ato(quadro), 0.3, COR_ATUAL);
    for (int np = 0; np < nuvens; np++) for (int ai = 0; ai < aneis; ai++) {
      int f = np * 31 + ai;
      // mod wraps each puff into the window around the centre. Its world position repeats every
      // 130 units, so as the camera moves, puffs stay put in the world and reappear on the far
      // side when they leave.
      double x = centroX + NsCalc.mod(NsCalc.h(f, 251) * copa + t * (0.5 + 0.3 * np) - centroX, copa) - copa / 2.0;
      double z = centroZ + NsCalc.mod(NsCalc.h(f, 252) * copa + t * 0.25 - centroZ, copa) - copa / 2.0;
      double dx = x - centroX;
      double dz = z - centroZ;
      // Puffs fade out between 70% and 100% of the window's half-width (45.5 to 65 from the
      // centre), which hides the wrap-around.
      double m = 1.0 - NsCalc.ss(0.7, 1.0, Math.sqrt(dx * dx + dz * dz) / (copa / 2.0));
      if (m <= 0.01) continue;
      // Layers sit 0.5, 1.6 and 2.7 above the player's feet and bob slowly.
      double y = ch + 0.5 + np * 1.1 + 0.4 * Math.sin(t * 0.3 + f);
      double tam = 24.0 + 18.0 * NsCalc.h(f, 253);
      // Puffs fade out within 16 units of the camera and vanish below 4.
      double perto = NsCalc.ss(4.0, 16.0, NsEfeitos.dist(quadro, x, y, z));
      NsEfeitos.L_BRILHO.sprite(quadro, x, y, z, tam, tam * 0.2, 0.0, 0.0f, 0.0f, 1.0f, 1.0f, COR_ATUAL[0], COR_ATUAL[1], COR_ATUAL[2], 0.24 * cmrl * m * perto);
    }
    double alt = quadro.cam[1] - ch;
    // Valley fog needs the camera more than 25 above the player and the garganta_do_rio anchor to
    // be present.
    if (alt <= 25.0 || !NsEfeitos.temAncora(quadro, "garganta_do_rio")) return;
    // It fades in as the camera rises from 25 to 60 above the player.
    double valada = NsCalc.ss(25.0, 60.0, alt) * cmrl;
    int castelo = NsQualidade.n(3, 5, 6);
    for (int ld = 0; ld < VALES.length; ld++) {
      if (!NsEfeitos.temAncora(quadro, VALES[ld])) continue;
      NsEfeitos.anc(quadro, VALES[ld], 0.0, 3.0, 0.0, PONTO);
      for (int le = 0; le < castelo; le++) {
        int f = ld * 17 + le;
        // Puffs are scattered at radius 10 + 34×hash around each valley anchor. They sway ±4 in x
        // over time and are stacked 1.5 higher per index.
        double sorteio = NsCalc.h(f, 254) * Math.PI * 2;
        double cronour = 10.0 + 34.0 * NsCalc.h(f, 255);
        double cx = PONTO[0] + Math.cos(sorteio) * cronour + Math.sin(t * 0.05 + f) * 4.0;
        double cz = PONTO[2] + Math.sin(sorteio) * cronour;
        double dist = NsEfeitos.dist(quadro, cx, PONTO[1], cz);
        // Puffs beyond 700 (LONGE + 500) are skipped, and the rest fade in from 12 to 40 units
        // away.
        if (dist > LONGE + 500.0) continue;
        double tam = 46.0 + 40.0 * NsCalc.h(f, 256);
        NsEfeitos.L_BRILHO.sprite(quadro, cx, PONTO[1] + 1.5 * le, cz, tam, tam * 0.28, 0.0, 0.0f, 0.0f, 1.0f, 1.0f, COR_ATUAL[0], COR_ATUAL[1], COR_ATUAL[2], 0.2 * valada * NsCalc.ss(12.0, 40.0, dist));
      }
    }
  }

  static final String[] CHAVES = {"relampago", "clima", "halito", "coroa", "mapa"};

  /** Desenha os eventos {@code nt_*} ativos no quadro. */
  static void eventos(AmPalcoQuadro quadro) {
    double agora = NsMundo.relogio();
    int grau = NsQualidade.grau();
    for (AmMotor.EventoS es : quadro.eventos()) {
      AmShow.Evento e = es.e();
      double idade = es.idade();
      // Events without a positive duration use 1, and t is age over duration held to 0..1. A
      // continue inside the switch moves on to the next event, while unknown types draw nothing.
      double dur = e.dur > 0 ? e.dur : 1.0;
      double t = NsCalc.clamp(idade / dur, 0.0, 1.0);
      switch (e.tipo) {

        case "nt_estalactite": {
          // Estalactite que cai do ponto e se estilhaça 34 blocos abaixo.
          if (!NsEfeitos.evPos(quadro, e, "pos", PONTO)) continue;
          // The fall begins at 0.3 and speeds up quadratically, with the span held to at least
          // 0.3. With duration 2 it reaches the full 34 units at age 1.8.
          double qd = NsCalc.clamp((idade - 0.3) / Math.max(0.3, dur - 0.5), 0.0, 1.0);
          qd = qd * qd;
          double bajo = 34.0 * qd;
          // resto climbs from 0 to 1 over the last 0.25 of the duration and drives the shatter.
          double resto = NsCalc.clamp((idade - (dur - 0.25)) / 0.25, 0.0, 1.0);
          // A star fades in at the spawn point during the first 0.35.
          if (idade < 0.35)
            NsEfeitos.estrela(quadro, PONTO[0], PONTO[1], PONTO[2], 3.5, NsEfeitos.GELO, idade / 0.35);
          if (resto < 1.0) {
            // Height -3.4 from 3.2 above the falling point hangs the crystal down to 0.2 below it.
            // Its strength fades as the shatter starts.
            cristal(quadro, PONTO[0], PONTO[1] - bajo + 3.2, PONTO[2],
              -3.4, 0.55, NsEfeitos.GELO, 1.0 - resto, e.t, 0.0, 0.0);
            NsEfeitos.L_RASTRO.traco(quadro, PONTO[0], PONTO[1] - bajo + 3.0 + Math.min(bajo, 12.0), PONTO[2],
              PONTO[0], PONTO[1] - bajo + 2.0, PONTO[2], 0.3, 0.9, NsEfeitos.BRANCO[0], NsEfeitos.BRANCO[1], NsEfeitos.BRANCO[2], 0.8);
          }
          if (resto > 0.0) {
            // The shatter happens at a fixed 34 below the spawn point, whatever the fall progress.
            double fy = PONTO[1] - 34.0;
            NsEfeitos.estrela(quadro, PONTO[0], fy, PONTO[2],
              6.0, NsEfeitos.BRANCO, 1.0 - resto);
            int farinhas = NsQualidade.n(5, 9, 14);
            int sem = (int) Math.round(e.t * 10);
            // Ice dust spreads up to ±3 sideways and 4 upward as resto grows, fading as it does.
            for (int k = 0; k < farinhas; k++) {
              NsEfeitos.L_FAISCA.sprite(quadro,
                PONTO[0] + (NsCalc.h(k + sem, 291) - 0.5) * 6.0 * resto,
                fy + NsCalc.h(k * 3, 292) * 4.0 * resto,
                PONTO[2] + (NsCalc.h(k * 5 + sem, 293) - 0.5) * 6.0 * resto,
                1.5, NsEfeitos.GELO[0], NsEfeitos.GELO[1], NsEfeitos.GELO[2], 1.0 - resto);
            }
          }
          break;
        }

        case "nt_cristal": {
          // Cristal que brota, flutua e se parte em lascas no fim.
          if (!NsEfeitos.evPos(quadro, e, "pos", PONTO)) continue;
          // The crystal grows over the first 0.25 and breaks over the last 0.22, and viva combines
          // both.
          double sobe = NsCalc.ss(0.0, 0.25, idade);
          double amarga = NsCalc.clamp((idade - (dur - 0.22)) / 0.22, 0.0, 1.0);
          double viva = sobe * (1.0 - amarga);
          mix(ato(quadro), NsEfeitos.BRANCO, 0.35, COR_ATUAL);
          // The crystal bobs ±0.25 at 3 radians per second, out of phase per event.
          double cy = PONTO[1] + 0.2 + 0.25 * Math.sin(agora * 3.0 + e.t);
          cristal(quadro, PONTO[0], cy, PONTO[2], 3.6 * sobe,
            0.9, COR_ATUAL, viva * (0.85 + 0.15 * Math.sin(agora * 12.0)), agora * 0.8 + e.t, 0.0, 0.0);
          NsEfeitos.anelChao(quadro, PONTO[0], PONTO[1] + 0.15, PONTO[2], 2.6, COR_ATUAL, viva);
          NsEfeitos.L_BRILHO.sprite(quadro, PONTO[0], cy + 1.8, PONTO[2],
            6.0, COR_ATUAL[0], COR_ATUAL[1], COR_ATUAL[2], 0.6 * viva);
          if (amarga > 0.0) {
            double fy = cy + 1.8;
            NsEfeitos.estrela(quadro, PONTO[0], fy, PONTO[2],
              7.0, NsEfeitos.BRANCO, 1.0 - amarga);
            int cacos = NsQualidade.n(6, 12, 18);
            // O índice "n" do evento muda a semente entre cristais do mesmo instante.
            int sem = (int) Math.round(e.t * 10) + (int) e.num("n", 0) * 37;
            for (int k = 0; k < cacos; k++) {
              // Shards fly out radially to 5 units from the glow point as amarga goes from 0 to 1.
              double az = NsCalc.h(k + sem, 294) * Math.PI * 2;
              double pol = NsCalc.h(k * 3 + sem, 295) * Math.PI;
              double raio = 5.0 * amarga;
              NsEfeitos.L_RASTRO.traco(quadro, PONTO[0], fy, PONTO[2],
                PONTO[0] + Math.cos(az) * Math.sin(pol) * raio, fy + Math.cos(pol) * raio,
                PONTO[2] + Math.sin(az) * Math.sin(pol) * raio, 0.12, 0.4,
                COR_ATUAL[0], COR_ATUAL[1], COR_ATUAL[2], 1.0 - amarga);
            }
          }
          break;
        }

        case "nt_anel": {
          // Anel que desce sobre o centro da multidão; só com "queda" ligada.
          boolean cai = e.cru.has("queda") && e.cru.get("queda").isJsonPrimitive()
            && e.cru.get("queda").getAsBoolean();
          double[] mult = cai ? quadro.est.vetores.get("multidao.centro") : null;
          if (mult == null) continue;
          double[] anelRgb = NsEfeitos.cor(e, NsEfeitos.AUR_V);
          // crav shrinks from "dist" (default 50) to 0, so the ring's height goes from dist + 2
          // below the crowd centre to 2 below it.
          double crav = e.num("dist", 50.0) * (1.0 - t);
          // The ring fades in over the first 0.25 and out over the last 7% of t.
          double chelga = Math.min(1.0, idade * 4.0) * (t > 0.93 ? (1.0 - t) / 0.07 : 1.0);
          // The crowd centre is converted to show space by subtracting origemShow and negating Z.
          double ax = mult[0] - quadro.origemShow[0];
          double ay = mult[1] - quadro.origemShow[1] - crav - 2.0;
          double az = -(mult[2] - quadro.origemShow[2]);
          aro(quadro, ax, ay, az, 13.0, anelRgb, 0.5, chelga, true, agora);
          if (grau > 0)
            aro(quadro, ax, ay, az, 14.4, anelRgb, 0.25, chelga * 0.5, true, -agora);
          // Flash over the last 10%, reaching 0.8 strength when t is 1.
          if (t > 0.9)
            NsEfeitos.estrela(quadro, ax, ay, az, 20.0, anelRgb, (t - 0.9) * 8.0);
          break;
        }

        case "nt_liberto": {
          // Onda de libertação: anel que se abre, poeira de gelo e brilho nos corpos dentro do raio.
          if (!NsEfeitos.evPos(quadro, e, "pos", PONTO)) continue;
          // assoprar eases out as 1-(1-t)², so t = 0.5 gives 0.75 and the ring opens fast at
          // first. The radius goes from 30% to 120% of "raio".
          double raioDelimitado = e.num("raio", 7.0), assoprar = 1.0 - (1.0 - t) * (1.0 - t);
          NsEfeitos.anelChao(quadro, PONTO[0], PONTO[1] + 0.2, PONTO[2], raioDelimitado * (0.3 + 0.9 * assoprar),
            NsEfeitos.BRANCO, (1.0 - t) * 0.9);
          NsEfeitos.discoChao(quadro, PONTO[0], PONTO[1] + 0.15, PONTO[2], raioDelimitado * 1.2, NsEfeitos.OURO, (1.0 - t) * 0.3);
          int poeira = quadro.pedir(NsQualidade.n(12, 24, 40));
          int mar = (int) Math.round(e.t * 10);
          for (int i = 0; i < poeira; i++) {
            // Raiz quadrada no sorteio para distribuir uniformemente no disco.
            double ang = NsCalc.h(i + mar, 301) * Math.PI * 2;
            double borda = raioDelimitado * Math.sqrt(NsCalc.h(i * 3 + mar, 302));
            double deriva = 2.0 + 5.0 * NsCalc.h(i * 5 + mar, 303);
            double x = PONTO[0] + Math.cos(ang) * (borda + deriva * assoprar);
            double z = PONTO[2] + Math.sin(ang) * (borda + deriva * assoprar);
            // Dust rises, then falls back under the -3t² term.
            double altura = 1.0 + 4.0 * NsCalc.h(i * 7, 304) * t - 3.0 * t * t;
            NsEfeitos.L_FAISCA.sprite(quadro, x, PONTO[1] + altura, z, 1.0 + 1.1 * NsCalc.h(i, 305), NsEfeitos.GELO[0], NsEfeitos.GELO[1], NsEfeitos.GELO[2], (1.0 - t) * 0.9);
          }
          // Each body within "raio" of the point horizontally, and not flagged in CORPO_FORA, gets
          // a gold streak rising from it.
          for (int i2 = 0; i2 < NsEfeitos.nCorpos; i2++) {
            double[] px = NsEfeitos.CORPOS[i2];
            double dx = px[0] - PONTO[0], dz = px[2] - PONTO[2];
            if (dx * dx + dz * dz > raioDelimitado * raioDelimitado || NsEfeitos.CORPO_FORA[i2]) continue;
            NsEfeitos.L_RASTRO.traco(quadro, px[0], px[1] + 0.2, px[2], px[0], px[1] + 2.6 + 2.0 * t, px[2],
              0.2, 0.7, NsEfeitos.OURO[0], NsEfeitos.OURO[1], NsEfeitos.OURO[2], (1.0 - t) * 0.8);
          }
          break;
        }

        case "nt_espinhos": {
          // Anel de espinhos de gelo brotando em volta do ponto.
          if (!NsEfeitos.evPos(quadro, e, "pos", PONTO)) continue;
          // Spike count comes from "n" (default 24), capped at 40.
          int agulhas = (int) Math.min(40.0, e.num("n", 24));
          double raioDelimitado = e.num("raio", 22.0);
          // Overall strength ramps up over 0.7 and fades over the last 0.8.
          double product = NsCalc.ss(0.0, 0.7, idade);
          double falta = 1.0 - NsCalc.ss(dur - 0.8, dur, idade);
          double forca = product * falta;
          mix(NsEfeitos.GELO, VIOL, 0.25, COR_ATUAL);
          for (int i = 0; i < agulhas; i++) {
            double ang = (double) i / agulhas * Math.PI * 2;
            double mord = NsCalc.h(i, 311) * 0.25;
            // Each spike starts growing after a hashed delay of up to a quarter of the normalised
            // age idade/0.9. Its height is 9 to 16, shrinking with falta.
            double pico = (9.0 + 7.0 * NsCalc.h(i, 312)) * NsCalc.ss(mord, mord + 0.75, idade / 0.9) * falta;
            double x = PONTO[0] + Math.cos(ang) * raioDelimitado;
            double z = PONTO[2] + Math.sin(ang) * raioDelimitado;
            double dist = NsEfeitos.dist(quadro, x, PONTO[1], z);
            // Spikes farther than 140 from the camera are skipped.
            if (dist > 140.0) continue;
            // The -cos and -sin terms lean each spike's tip toward the centre by 0.06 per unit of
            // height, plus ±0.06 of hashed jitter.
            double inc = (NsCalc.h(i, 314) - 0.5) * 0.12 - Math.cos(ang) * 0.06;
            double tk = (NsCalc.h(i, 315) - 0.5) * 0.12 - Math.sin(ang) * 0.06;
            cristal(quadro, x, PONTO[1] - 0.5, z, pico, 1.3 + 0.6 * NsCalc.h(i, 313),
              COR_ATUAL, 0.7, ang, inc, tk);
          }
          NsEfeitos.anelChao(quadro, PONTO[0], PONTO[1] + 0.15, PONTO[2], raioDelimitado + 1.5, NsEfeitos.GELO, 0.4 * forca);
          break;
        }

        case "nt_fogueirinha": {
          // Pequena fogueira: anel e disco no chão, chamas girando e brasas subindo.
          if (!NsEfeitos.evPos(quadro, e, "pos", PONTO)) continue;
          double raioDelimitado = e.num("raio", 7.0);
          // Fades in over the first 2/3 of age and out over the last 10% of t.
          double trapezista = Math.min(1.0, idade * 1.5) * (1.0 - NsCalc.ss(0.9, 1.0, t));
          double tremula = 0.75 + 0.25 * Math.sin(agora * 2.3);
          double[] fogo = NsEfeitos.FOGO;
          double[] ouro = NsEfeitos.OURO;
          NsEfeitos.anelChao(quadro, PONTO[0], PONTO[1] + 0.15, PONTO[2], raioDelimitado, fogo, trapezista * 0.8);
          NsEfeitos.discoChao(quadro, PONTO[0], PONTO[1] + 0.1, PONTO[2], raioDelimitado * 1.3, fogo, trapezista * 0.2 * tremula);
          for (int i = 0; i < 9; i++) {
            // Nine flame strokes rotate with the clock, each curving from the outer base at radius
            // 0.6 up to a point near the centre.
            double ang = (double) i / 9 * Math.PI * 2 + agora;
            double altura = (2.2 + 1.8 * Math.sin(agora * 7.0 + i * 2.1)) * tremula;
            NsEfeitos.L_RASTRO.traco(quadro,
              PONTO[0] + Math.cos(ang + 1.0) * 0.2, PONTO[1] + altura, PONTO[2] + Math.sin(ang + 1.0) * 0.2,
              PONTO[0] + Math.cos(ang) * 0.6, PONTO[1] + 0.2, PONTO[2] + Math.sin(ang) * 0.6,
              0.3, 1.0, fogo[0], fogo[1] + 0.2, fogo[2], trapezista);
          }
          int brisa = quadro.pedir(NsQualidade.n(6, 12, 20));
          for (int k = 0; k < brisa; k++) {
            // Each ember rises 8 units on its own hashed cycle, fading as it climbs.
            double ch = NsCalc.mod(agora * (0.6 + NsCalc.h(k, 321)) + NsCalc.h(k * 3, 322), 1.0);
            NsEfeitos.L_FAISCA.sprite(quadro,
              PONTO[0] + (NsCalc.h(k * 5, 323) - 0.5) * 2.0, PONTO[1] + ch * 8.0,
              PONTO[2] + (NsCalc.h(k * 7, 324) - 0.5) * 2.0, 0.8, ouro[0], ouro[1], ouro[2], trapezista * (1.0 - ch));
          }
          NsEfeitos.L_BRILHO.sprite(quadro, PONTO[0], PONTO[1] + 1.5, PONTO[2],
            5.0, fogo[0], fogo[1], fogo[2], 0.5 * trapezista);
          break;
        }

        case "nt_lascas_pulo": {
          // Both "de" and "para" must exist and resolve to positions. Otherwise the fallback below
          // is drawn, and it overwrites PONTO with its own anchor.
          if (e.cru.has("de") && e.cru.has("para")
            && NsEfeitos.evPos(quadro, e, "de", PONTO) && NsEfeitos.evPos(quadro, e, "para", PONTO2)) {
            // Faixa dourada que corre de "de" até "para", atravessada à direção do percurso.
            double[] ouro = NsEfeitos.OURO, branco = NsEfeitos.BRANCO;
            double ex = PONTO2[0] - PONTO[0], ez = PONTO2[2] - PONTO[2];
            double ca = Math.sqrt(ex * ex + ez * ez);
            // When the two ends coincide horizontally there is no direction, and the event is
            // skipped.
            if (ca < 0.01) continue;
            double meiaL = 7.5;
            // Half-width vector of 7.5, perpendicular to the horizontal path.
            double px = -ez / ca * meiaL, pz = ex / ca * meiaL;
            // The front moves linearly from "de" to "para" as t goes from 0 to 1, including
            // height.
            double fx = PONTO[0] + ex * t, fz = PONTO[2] + ez * t;
            double fy = PONTO[1] + (PONTO2[1] - PONTO[1]) * t;
            // It fades in over the first eighth of t and out over the last sixth.
            double vis = Math.min(1.0, t * 8.0) * Math.min(1.0, (1.0 - t) * 6.0);
            if (vis < 0.01) continue;
            // A 1.8-high vertical band spanning the path's full 15-unit width at the front
            // position.
            double[] a = {fx - px, fy, fz - pz}, b = {fx + px, fy, fz + pz};
            double[] u = {fx + px, fy + 1.8, fz + pz}, c = {fx - px, fy + 1.8, fz - pz};
            NsEfeitos.L_FEIXE.quad(quadro, a, b, u, c, ouro[0], ouro[1], ouro[2], 0.55 * vis);
            NsEfeitos.fio(quadro, fx - px, fy + 0.06, fz - pz, fx + px, fy + 0.06, fz + pz,
              0.22, branco, 0.9 * vis);
            // Marca no chão logo atrás da faixa.
            double sx = -ex / ca * 2.4, sz = -ez / ca * 2.4;
            a = new double[]{fx - px, fy + 0.03, fz - pz};
            b = new double[]{fx + px, fy + 0.03, fz + pz};
            u = new double[]{fx + px + sx, fy + 0.03, fz + pz + sz};
            c = new double[]{fx - px + sx, fy + 0.03, fz - pz + sz};
            NsEfeitos.L_FEIXE.quad(quadro, a, b, u, c, ouro[0], ouro[1], ouro[2], 0.25 * vis);
            int saidas = quadro.pedir(NsQualidade.n(8, 14, 22));
            for (int k = 0; k < saidas; k++) {
              // Sparks are spread evenly across the width, from -1 to +1 of the half-width, and
              // hop up to 1.8.
              double fator = (k + 0.5) / saidas * 2.0 - 1.0;
              double pula = 1.8 * Math.abs(Math.sin(agora * 6.0 + k * 1.7));
              NsEfeitos.L_FAISCA.sprite(quadro, fx + px * fator, fy + 0.3 + pula,
                fz + pz * fator, 0.6, ouro[0], ouro[1], ouro[2], vis * (0.5 + 0.5 * Math.sin(agora * 9.0 + k)));
            }
          } else {
            // Sem destino: anel e lascas douradas sobre a ponte.
            NsEfeitos.anc(quadro, "ponte_coroa", 0.0, 0.3, -14.0, PONTO);
            double vis = 1.0 - t;
            double[] ouro = NsEfeitos.OURO;
            NsEfeitos.anelChao(quadro, PONTO[0], PONTO[1] + 0.1, PONTO[2], 4.0 + 30.0 * t, ouro, vis);
            int lascas = quadro.pedir(NsQualidade.n(20, 40, 70));
            for (int i = 0; i < lascas; i++) {
              double dx = PONTO[0] + (NsCalc.h(i, 331) - 0.5) * 14.0;
              double cz = PONTO[2] + (NsCalc.h(i, 332) - 0.5) * 44.0;
              // Shards rise to a peak height at t = 0.5 and settle back by t = 1, drifting up to
              // ±1.5 sideways.
              double altura = Math.sin(Math.PI * t) * (2.0 + 3.0 * NsCalc.h(i, 333));
              NsEfeitos.L_RASTRO.traco(quadro, dx, PONTO[1] + altura * 0.5, cz,
                dx + (NsCalc.h(i, 334) - 0.5) * 3.0 * t, PONTO[1] + altura,
                cz + (NsCalc.h(i, 335) - 0.5) * 3.0 * t, 0.1, 0.35, ouro[0], ouro[1], ouro[2], vis);
            }
          }
          break;
        }

        case "nt_fogos": {
          // Foguete: sobe no primeiro quarto da duração e estoura em esfera no resto.
          if (!NsEfeitos.evPos(quadro, e, "pos", PONTO)) continue;
          double[] ramRgb = NsEfeitos.cor(e, NsEfeitos.AUR_V);
          double[] branco = NsEfeitos.BRANCO;
          // The rocket climbs during the first 25% of the duration. caem covers the remaining 75%.
          double sobe = NsCalc.clamp(idade / (dur * 0.25), 0.0, 1.0);
          double caem = NsCalc.clamp((idade - dur * 0.25) / (dur * 0.75), 0.0, 1.0);
          if (sobe < 1.0) {
            // The rising streak moves from 46 below the point up to a span of 6 below to 0 at the
            // burst.
            NsEfeitos.L_RASTRO.traco(quadro, PONTO[0], PONTO[1] - 46.0 + 40.0 * sobe, PONTO[2],
              PONTO[0], PONTO[1] - 40.0 + 40.0 * sobe, PONTO[2],
              0.3, 0.8, branco[0], branco[1], branco[2], 1.0);
          } else {
            // The burst radius eases out cubically to 16. fuga adds a droop growing to 6, and vida
            // fades quadratically to 0.
            double calda = 16.0 * (1.0 - Math.pow(1.0 - caem, 3.0));
            double fuga = 6.0 * caem * caem;
            double vida = 1.0 - caem * caem;
            int estrelas = NsQualidade.n(18, 30, 46);
            int solfeijao = (int) Math.round(e.t * 10);
            for (int i = 0; i < estrelas; i++) {
              // Direção uniforme na esfera.
              double az = NsCalc.h(i + solfeijao, 341) * Math.PI * 2;
              double pol = Math.acos(2 * NsCalc.h(i * 3 + solfeijao, 342) - 1);
              double nmx = Math.cos(az) * Math.sin(pol), nmy = Math.cos(pol), nmz = Math.sin(az) * Math.sin(pol);
              // Every third streak is white, and the rest use the event colour.
              double[] tom = (i % 3 == 0) ? branco : ramRgb;
              NsEfeitos.L_RASTRO.traco(quadro,
                PONTO[0] + nmx * calda * 0.72, PONTO[1] + nmy * calda * 0.72 - fuga * 0.6, PONTO[2] + nmz * calda * 0.72,
                PONTO[0] + nmx * calda, PONTO[1] + nmy * calda - fuga, PONTO[2] + nmz * calda,
                0.15, 0.5, tom[0], tom[1], tom[2], vida);
              // Sparkles on even streaks, skipped at minimum quality.
              if (grau > 0 && i % 2 == 0)
                NsEfeitos.L_FAISCA.sprite(quadro, PONTO[0] + nmx * calda, PONTO[1] + nmy * calda - fuga,
                  PONTO[2] + nmz * calda, 1.6, ramRgb[0], ramRgb[1], ramRgb[2],
                  vida * (0.6 + 0.4 * Math.sin(agora * 30.0 + i)));
            }
            // Burst flash during the first 30% of the fall phase, fading linearly.
            if (caem < 0.3)
              NsEfeitos.estrela(quadro, PONTO[0], PONTO[1], PONTO[2], 14.0, ramRgb, (1.0 - caem / 0.3));
          }
          break;
        }
      }
    }
  }
}
