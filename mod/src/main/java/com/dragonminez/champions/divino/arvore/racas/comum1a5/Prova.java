package com.dragonminez.champions.divino.arvore.racas.comum1a5;

import java.util.ArrayDeque;

/**
 * Conta golpes seguidos dentro de uma janela de tempo, para mecânicas que exigem o golpe várias
 * vezes antes de disparar.
 */
public final class Prova {

  private final ArrayDeque<Long> tempos = new ArrayDeque<>();

  /**
   * Conta esse golpe e diz se as provas fecharam: o número exigido (no mínimo 1) se terminou agora,
   * {@code 0} se ainda não. Golpes mais antigos que {@code janelaMs} são descartados.
   */
  public int ok(long agora, int necessarias, long janelaMs) {
    // The current hit is added before pruning, so it always counts. A hit exactly janelaMs old is
    // kept, because the test is strict. Example: necessarias 3, janela 1000, hits at 0, 400 and
    // 900 give 3; hits at 0, 600 and 1500 give 0 and keep 2.
    tempos.addLast(agora);
    while (!tempos.isEmpty() && agora - tempos.peekFirst() > janelaMs) {
      tempos.removeFirst();
    }
    if (tempos.size() < Math.max(1, necessarias)) {
      return 0;
    }
    // Clearing on success makes the next round start from zero. necessarias of 0 or less acts as
    // 1, so every hit fires.
    tempos.clear();
    return Math.max(1, necessarias);
  }

  /** Recomeça a contagem, sem premiar. */
  public void falhou() {
    tempos.clear();
  }

  /** Golpes acumulados na janela. */
  public int quantos() {
    return tempos.size();
  }
}
