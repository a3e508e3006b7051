package com.dragonminez.champions.bosses.cliente.fx.mundo;

/**
 * Planos de câmera da queda da estrela. Função pura: dado o instante, o impacto, a cratera, a base,
 * o destino, a curva da estrela e o terreno, preenche a pose da câmera em {@link Plano}.
 *
 * <p>São quatro planos em sequência: acompanhar a estrela do ombro do jogador, ver a chegada ao
 * destino, olhar o impacto de trás e de cima, e por fim recuar rente ao chão até a cratera.
 * A partir da cratera não há plano.</p>
 */
public final class PlanosQueda {

  /** Saída do planejador. Campos públicos, alocados uma vez e regravados. */
  public static final class Plano {
    /** Posição da câmera. */
    public final double[] olho = new double[3];
    /** Ponto para onde ela olha. */
    public final double[] foco = new double[3];
    /** FOV vertical, em graus. */
    public double fov = 60;
    /** Roll, em graus. */
    public double rolo;
    /** Amplitude de tremor. */
    public double tremor;
    /** Número do plano em uso (1 a 4); {@code -1} antes do primeiro. */
    public int corte = -1;
  }

  private PlanosQueda() {}

  /** Azimute, rad. 0 = +X, e pi/2 = -Z (Y para cima). */
  private static double[] dirAz(double az) {
    return new double[] {Math.cos(az), 0, -Math.sin(az)};
  }

  /** O inverso de {@link #dirAz(double)}: o azimute a partir de {@code de} olhando para {@code para}. */
  private static double azDe(double[] de, double[] para) {
    // The z difference is negated to match dirAz, so dirAz(azDe(a, b)) points horizontally from a
    // toward b. A point one block toward -Z gives atan2(1, 0) = pi/2.
    return Math.atan2(-(para[2] - de[2]), para[0] - de[0]);
  }

  /**
   * Plano da queda para o instante {@code tempo}.
   *
   * @param cratera instante da cratera; dali em diante não há plano
   * @param terreno usado para pôr a câmera acima do chão
   * @param saida preenchida aqui; nada é alocado
   * @return {@code false} quando {@code tempo >= cratera}
   */
  public static boolean plano(double tempo, double impacto, double cratera,
      double[] base, double[] destino, EstrelaCurva curva, TerrenoFx terreno, Plano saida) {
    if (tempo >= cratera) {
      return false;
    }
    // P2 starts 0.75 s before impact, clamped at zero. When impacto is 0.75 or less, P1 only
    // covers negative times.
    double inicioFoco = Math.max(0, impacto - 0.75);
    // P3 runs from impacto up to this instant, and P4 runs from here up to cratera.
    double fimPostImpacto = impacto + 1.7819199999999997;
    double azDestino = azDe(base, destino);
    double[] cima = {0, 1, 0};

    if (tempo < inicioFoco) {
      // ---- P1: do ombro do jogador, acompanhando a estrela ----
      final double u = inicioFoco <= 0 ? 1 : FxMat.sat(tempo / inicioFoco);
      double tau = EstrelaCurva.tauQueda(tempo, impacto);
      double[] d = dirAz(azDestino - 0.40);
      // This is d turned 90 degrees in the horizontal plane, so the camera sits to one side of the
      // base.
      double[] lado = FxMat.norm(-d[2], 0, d[0]);
      for (int q = 0; q < 3; q++) {
        saida.olho[q] = base[q] - d[q] * 3.1 + lado[q] * 2.5;
      }
      // d[1] is always 0, so the loop leaves y at base[1]. This line replaces it with a fixed
      // shoulder height.
      saida.olho[1] = base[1] + 0.42;

      // a visada segue a estrela, com um desvio de azimute que some aos poucos
      double[] e = curva.em(tau);
      double[] ref = {base[0], base[1] + 0.5, base[2]};
      double azE = azDe(ref, e);
      double dl = FxMat.dist(e, ref);
      // The max(1.0, dl) keeps the ratio bounded when the star is within a block of ref, and the
      // clamp keeps asin inside its domain.
      double elE = Math.asin(FxMat.clamp((e[1] - ref[1]) / Math.max(1.0, dl), -1, 1));
      double az = azE + FxMat.lerp(0.42, 0.06, FxMat.ein(u));
      double el = elE * FxMat.lerp(0.86, 0.97, u) - 0.03;
      // foco is a unit step from olho along az and el, using the same axis convention as dirAz.
      saida.foco[0] = saida.olho[0] + Math.cos(az) * Math.cos(el);
      saida.foco[1] = saida.olho[1] + Math.sin(el);
      saida.foco[2] = saida.olho[2] + -Math.sin(az) * Math.cos(el);

      saida.fov = FxMat.lerp(68, 56, u);
      saida.rolo = FxMat.lerp(-13, 9, FxMat.su(u));
      saida.tremor = 0.12 + 0.60 * FxMat.ein(u);
      saida.corte = 1;
    } else if (tempo < impacto) {
      // ---- P2: câmera parada ao lado da base; o foco sai da estrela rumo ao destino ----
      double u = FxMat.sat((tempo - inicioFoco) / Math.max(0.001, impacto - inicioFoco));
      double tau = EstrelaCurva.tauQueda(tempo, impacto);
      double[] d = dirAz(azDestino + 0.08);
      curva.em(tau);
      // o foco amostra a estrela um pouco adiante na curva
      double[] alvo = curva.em(Math.min(-0.02, tau + 0.04));
      saida.olho[0] = base[0] + d[0] * 7.0;
      saida.olho[1] = base[1] + 1.9;
      saida.olho[2] = base[2] + d[2] * 7.0;
      double k = FxMat.su(u);
      // At u = 1 the focus has only moved 60% of the way from the star toward the destination.
      saida.foco[0] = FxMat.lerp(alvo[0], destino[0], k * 0.6);
      saida.foco[1] = FxMat.lerp(alvo[1], destino[1] + 4.0, k * 0.6);
      saida.foco[2] = FxMat.lerp(alvo[2], destino[2], k * 0.6);
      saida.fov = FxMat.lerp(36, 31, u);
      saida.rolo = FxMat.lerp(3, 1, u);
      saida.tremor = 0.03 + 0.12 * u;
      saida.corte = 2;
    } else if (tempo < fimPostImpacto) {
      // ---- P3: atrás e acima da base, olhando o impacto; o recuo diminui com a distância ao destino ----
      double u = FxMat.sat((tempo - impacto) / Math.max(0.001, fimPostImpacto - impacto));
      double dI = Math.hypot(destino[0] - base[0], destino[2] - base[2]);
      // With dI = 50 the pullback is 80, with dI = 10 it is capped at 100, and with dI = 120 it is
      // held at 24.
      double atras = FxMat.clamp(130.0 - dI, 24.0, 100.0) * FxMat.lerp(0.98, 1.0, u);
      double[] f = dirAz(azDestino);
      double[] lado = FxMat.norm(-f[2], 0, f[0]);
      double x = base[0] - f[0] * atras + lado[0] * atras * 0.22;
      double z = base[2] - f[2] * atras + lado[2] * atras * 0.22;
      saida.olho[0] = x;
      // The eye stays 14 to 17 above the terrain at (x, z), and never less than 10 above the base.
      saida.olho[1] = Math.max(terreno.pisoS(x, z) + FxMat.lerp(14, 17, u), base[1] + 10);
      saida.olho[2] = z;
      double e = FxMat.eout(u);
      saida.foco[0] = destino[0];
      saida.foco[1] = destino[1] + FxMat.lerp(4, 30, e);      // o foco sobe junto com a explosão
      saida.foco[2] = destino[2];
      saida.fov = FxMat.lerp(52, 56, e);
      saida.rolo = -2.5 + 1.5 * u;
      saida.tremor = FxMat.soco(tempo - impacto, 0, 0.02, 0.9) * 2.4 + 0.35;
      saida.corte = 3;
    } else {
      // ---- P4: rente ao chão, aproximando da base até a cratera ----
      double u = FxMat.sat((tempo - fimPostImpacto) / Math.max(0.001, cratera - fimPostImpacto));
      double e = FxMat.su(u);
      double dd = FxMat.lerp(9, 4, e);
      double[] d = dirAz(azDestino + 0.05);
      double[] lado = FxMat.norm(-d[2], 0, d[0]);
      double x = base[0] - d[0] * dd + lado[0] * 1.7 * dd / 5.0;
      double z = base[2] - d[2] * dd + lado[2] * 1.7 * dd / 5.0;
      saida.olho[0] = x;
      saida.olho[1] = terreno.pisoS(x, z) + 1.3;
      saida.olho[2] = z;
      saida.foco[0] = base[0] + d[0] * 6.0;
      saida.foco[1] = base[1] + 4.2 + 1.2 * u;
      saida.foco[2] = base[2] + d[2] * 6.0;
      // o fov compensa a distância, mantendo o enquadramento que teria a 5 blocos com 56°
      saida.fov = 2.0 * Math.atan(Math.tan(Math.toRadians(28)) * 5.0 / dd) * 180.0 / Math.PI;
      saida.rolo = 5 - 9 * u;
      saida.tremor = 0.30 + 1.5 * FxMat.ss(0.3, 0.7, u);
      saida.corte = 4;
    }
    return true;
  }

  /**
   * Rolo da cratera: vai de -4,5° a 2,2° entre {@code cratera} e {@code fim}.
   *
   * @return o rolo, em graus
   */
  public static double roloCratera(double tempo, double cratera, double fim) {
    return FxMat.lerp(-4.5, 2.2, FxMat.su((tempo - cratera) / Math.max(0.001, fim - cratera)));
  }

  /**
   * Rolo do golpe: vai de -5° a 3,5° ao longo de 1,25 s.
   *
   * @param tDaLanca segundos desde o início do golpe
   */
  public static double roloGolpe(double tDaLanca) {
    return FxMat.lerp(-5.0, 3.5, FxMat.su(tDaLanca / 1.25));
  }
}
