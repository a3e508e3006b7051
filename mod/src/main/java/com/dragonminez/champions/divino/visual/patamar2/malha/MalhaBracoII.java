/*
 * Builds an arm effect through PincelII: a trail ribbon along the scene's recent points, two rings
 * and a palm flame. montar first derives a unit frame from the scene's first point and stores it
 * in static fields, which rastro ignores but montar's rings, fogo and lingua read. So montar must
 * set the frame before fogo runs, and each call overwrites the frame left by the previous one.
 */
package com.dragonminez.champions.divino.visual.patamar2.malha;

import com.dragonminez.champions.divino.visual.logica.Cor;

/** Malha do braço: o rastro em fita, os anéis do punho e a chama da palma. */
final class MalhaBracoII {

  /** Base do braço: d aponta para o primeiro ponto, e1 e e2 são perpendiculares a ele. */
  private static float e1x, e1y, e1z, e2x, e2y, e2z, dx, dy, dz;

  private MalhaBracoII() {}

  /** Monta uma cena de braço. */
  static void montar(PincelII pincel, MalhaNosII.Cena cena) {
    float raio = 1.15f * cena.tamanho;
    float escravo = PincelII.sat(cena.u);
    // Strength is capped at 1.30, so every alpha built from it is bounded the same way.
    float forca = Math.min(1.30f, cena.forca);
    float intensidade = cena.nivel;
    float comp = (float) Math.sqrt(
        cena.x(0) * cena.x(0) + cena.y(0) * cena.y(0) + cena.z(0) * cena.z(0));
    // A zero-length first point has no direction, so nothing is drawn rather than dividing by
    // zero.
    if (comp < 0.0001f) return;
    dx = cena.x(0) / comp;
    dy = cena.y(0) / comp;
    dz = cena.z(0) / comp;
    float auxX = 0f, auxY = 1f, auxZ = 0f;
    // Near-vertical directions switch the helper axis to z, since crossing d with an almost
    // parallel y would give a vector too short to normalize reliably.
    if (Math.abs(dy) > 0.96f) {
      auxY = 0f;
      auxZ = 1f;
    }
    e1x = dy * auxZ - dz * auxY;
    e1y = dz * auxX - dx * auxZ;
    e1z = dx * auxY - dy * auxX;
    float compE = (float) Math.sqrt(e1x * e1x + e1y * e1y + e1z * e1z);
    e1x /= compE;
    e1y /= compE;
    e1z /= compE;
    // e2 = e1 × d; both are unit and perpendicular, so e2 needs no normalizing.
    e2x = e1y * dz - e1z * dy;
    e2y = e1z * dx - e1x * dz;
    e2z = e1x * dy - e1y * dx;
    rastro(pincel, cena, raio, forca, intensidade);
    // The rings and flame sit behind the origin along d; with tamanho 1, raio is 1.15 and the
    // offset is about -0.27.
    float deslocamento = -0.234375f * raio;
    float anel = 0.2f * raio;
    float alfaAnel = forca * intensidade * 0.8f * (0.4f + 0.6f * escravo);
    // A thin white ring in luz mode, then a wider ring in the edge colour in soma mode around the
    // same centre.
    pincel.luz();
    pincel.anelPlano(dx * deslocamento, dy * deslocamento, dz * deslocamento,
        e1x, e1y, e1z, e2x, e2y, e2z, anel, 0.01f * raio, 0xFFFFFF, cena.borda,
        alfaAnel, 0.0, 2 * Math.PI, 26);
    pincel.soma();
    pincel.anelPlano(dx * deslocamento, dy * deslocamento, dz * deslocamento,
        e1x, e1y, e1z, e2x, e2y, e2z, anel, 0.034f * raio, cena.borda, cena.borda,
        alfaAnel, 0.0, 2 * Math.PI, 26);
    fogo(pincel, cena, raio, escravo, forca, intensidade);
  }

  /** Fita ao longo dos pontos recentes, afinando e sumindo para o fim. */
  private static void rastro(PincelII pincel, MalhaNosII.Cena cena, float raio, float forca,
      float intensidade) {
    // Counts leading points until a step is under 0.001 long; the step to point 1 is measured from
    // the origin, matching the origin used as the ribbon's first point.
    int realPontos = 1;
    while (realPontos < cena.pontos) {
      float ax = cena.x(realPontos) - (realPontos == 1 ? 0f : cena.x(realPontos - 1));
      float ay = cena.y(realPontos) - (realPontos == 1 ? 0f : cena.y(realPontos - 1));
      float az = cena.z(realPontos) - (realPontos == 1 ? 0f : cena.z(realPontos - 1));
      if (ax * ax + ay * ay + az * az < 0.000001f) break;
      realPontos++;
    }
    // Fewer than three usable points draw no trail.
    if (realPontos < 3) return;
    int nucleo = Cor.mix(cena.borda, 0xFF7A2A, 0.55);
    // Pass 0 is a wide blended core in soma mode, pass 1 a thin edge-coloured line in luz mode.
    for (int faixa = 0; faixa < 2; faixa++) {
      if (faixa == 0) pincel.soma();
      else pincel.luz();
      pincel.fita();
      for (int i = 0; i < realPontos; i++) {
        float ao = (float) i / (realPontos - 1);
        float dfx = i == 0 ? 0f : cena.x(i);
        float dfy = i == 0 ? 0f : cena.y(i);
        float dfz = i == 0 ? 0f : cena.z(i);
        // Width tapers linearly to the end; the 0.004 keeps the last point nonzero.
        float largura = (faixa == 0 ? 0.20f * raio : 0.045f * raio) * (1f - ao) + 0.004f;
        int cor = faixa == 0 ? nucleo : cena.borda;
        float a = forca * intensidade * (1f - ao) * (faixa == 0 ? 0.55f : 0.75f);
        pincel.ponto(dfx, dfy, dfz, largura, cor, a);
      }
      pincel.fim();
    }
  }

  /** Chama na palma: línguas de fogo para trás e dois brilhos. */
  private static void fogo(PincelII pincel, MalhaNosII.Cena cena, float raio, float escravo,
      float forca, float intensidade) {
    int nucleo = Cor.mix(cena.borda, 0xFF7A2A, 0.55);
    // Without reduzido the pulse oscillates between 0.72 and 1.0.
    float pulso = cena.reduzido ? 1f : 0.86f + 0.14f * (float) Math.sin(cena.t * 41.0);
    float deslocamento = -0.234375f * raio;
    float comp = (0.16f + 0.62f * escravo) * raio * pulso;
    float aurafurada = forca * intensidade * (0.30f + 0.70f * escravo);
    pincel.soma();
    lingua(pincel, deslocamento, comp, 0f, 0f, 0.135f * raio, nucleo, cena.borda, aurafurada * 0.75f);
    lingua(pincel, deslocamento, comp * 0.66f, 0f, 0f, 0.085f * raio, cena.borda, 0xFFFFFF, aurafurada * 0.95f);
    if (!cena.reduzido) {
      // Two side tongues, at lado -1 and 1, appear only when not reduced.
      for (int lado = -1; lado <= 1; lado += 2) {
        lingua(pincel, deslocamento, comp * (0.72f + 0.10f * (float) Math.sin(cena.t * 53.0 + lado)),
            0.07f * lado * raio, 1f, 0.05f * raio, nucleo, cena.borda, aurafurada * 0.60f);
      }
    }
    pincel.brilho(dx * deslocamento, dy * deslocamento, dz * deslocamento,
        0.36f * raio * (0.6f + 0.4f * escravo), nucleo, aurafurada * 0.80f, 18);
    pincel.brilho(0f, 0f, 0f, 0.55f * raio, cena.cor, forca * intensidade * 0.20f, 18);
  }

  /** Uma língua de fogo em fita de cinco pontos, de {@code origem} recuando {@code comp} ao longo do braço. */
  private static void lingua(PincelII pincel, float origem, float comp, float lateral, float lado, float raio,
      int ponta, int raiz, float aura) {
    pincel.fita();
    for (int i = 0; i <= 4; i++) {
      float ao = i / 4f;
      float d = origem - comp * ao;
      // abre para o mesmo lado do deslocamento lateral
      float os = lado * 0.05f * ao * Math.signum(lateral);
      // Width is zero at the tip and bulges mid-way: at ao 0.5 it is 0.675 of raio.
      float largura = raio * (1f - ao) * (1f + 0.35f * (float) Math.sin(Math.PI * ao));
      float fx = dx * d + e1x * (lateral + os);
      float fy = dy * d + e1y * (lateral + os);
      float fz = dz * d + e1z * (lateral + os);
      // The first two points take the root colour; alpha falls as 1 - ao², reaching 0 at the tip.
      pincel.ponto(fx, fy, fz, largura + 0.002f, i < 2 ? raiz : ponta,
          aura * (1f - ao * ao));
    }
    pincel.fim();
  }
}
