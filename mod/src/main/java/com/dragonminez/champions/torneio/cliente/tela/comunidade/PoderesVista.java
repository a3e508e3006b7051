package com.dragonminez.champions.torneio.cliente.tela.comunidade;

import com.dragonminez.champions.torneio.comum.PainelAnfitriao;
import com.dragonminez.champions.torneio.comum.PoderesAnfitriao;

/**
 * Os poderes do anfitrião como a tela os mostra: o que está permitido, os limites e o quanto já foi usado.
 * Aqui isso só decide o que pintar e o que clicar.
 */
public final class PoderesVista {

  public boolean pausar;
  public boolean expulsar;
  public boolean adiar;
  public boolean aviso;
  public boolean cancelarAposInicio;
  public int maxPausaMinutos;
  public int maxPausas;
  public int maxExpulsoes;
  public int maxAdiarMinutos;

  /** Se o torneio está pausado. */
  public boolean pausado;

  /** Fim da pausa, em milissegundos. */
  public long pausaAteMs;

  /** Expulsões já usadas. */
  public int expulsoesUsadas;

  /** Pausas já usadas; negativo quando não informado. */
  public int pausasUsadas = -1;

  /**
   * No powers, zero limits, and pause usage unknown (-1).
   */
  public static final PoderesVista NENHUM = new PoderesVista();

  public static PoderesVista de(PainelAnfitriao p) {
    PoderesVista v = new PoderesVista();
    // Without a panel every power stays off.
    if (p == null) return v;
    PoderesAnfitriao a = p.poderes();
    // Missing powers leave permissions off and limits at zero, but the pause and usage state is
    // still copied.
    if (a != null) {
      v.pausar = a.pausar();
      v.expulsar = a.expulsar();
      v.adiar = a.adiar();
      v.aviso = a.aviso();
      v.cancelarAposInicio = a.cancelarAposInicio();
      v.maxPausaMinutos = a.maxPausaMinutos();
      v.maxPausas = a.maxPausas();
      v.maxExpulsoes = a.maxExpulsoes();
      v.maxAdiarMinutos = a.maxAdiarMinutos();
    }
    v.pausado = p.pausado();
    v.pausaAteMs = p.pausaAteMs();
    v.expulsoesUsadas = p.expulsoesUsadas();
    v.pausasUsadas = p.pausasUsadas();
    return v;
  }

  /** Quantas expulsões ainda cabem no limite. */
  public int expulsoesRestantes() {
    // Usage above the limit gives 0, never a negative count.
    return Math.max(0, maxExpulsoes - expulsoesUsadas);
  }

  /** Quantas pausas ainda cabem no limite; -1 quando as usadas não são conhecidas. */
  public int pausasRestantes() {
    // For example, 3 allowed and 1 used gives 2.
    return pausasUsadas < 0 ? -1 : Math.max(0, maxPausas - pausasUsadas);
  }

  /** Se o anfitrião tem ao menos um poder. */
  public boolean algum() {
    // Only permissions count; limits alone do not.
    return pausar || expulsar || adiar || aviso || cancelarAposInicio;
  }
}
