package com.dragonminez.champions.bosses.cliente.fx.mundo;

/**
 * Converte a hora do servidor para a do cliente, guardando a diferença entre os dois relógios.
 */
public final class RelogioFx {
  private long offset;

  private boolean tem;

  /** Registra uma amostra de hora do servidor contra a hora local. */
  public void amostra(long servidorMs, long clienteMs) {
    long m = servidorMs - clienteMs;
    // This keeps the largest offset seen, and resets when a sample is more than 2 s lower. With
    // offset 500, a sample of 450 moves it to 480.
    if (!tem || (m > offset) || (offset - m > 2_000)) {
      offset = m;
      tem = true;
      return;
    }
    // amostra um pouco menor: desce no máximo 20 ms por vez, para o "agora" não dar tranco
    offset -= Math.min(offset - m, 20);
  }

  public boolean temRelogio() {
    return tem;
  }

  /** O "agora" do servidor a partir da hora local. */
  public long agora(long clienteMs) {
    return clienteMs + offset;
  }

  public void limpar() {
    tem = false;
    offset = 0;
  }
}
