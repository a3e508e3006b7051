package com.dragonminez.champions.sagarof.cliente.kit;

import java.util.ArrayList;
import java.util.List;

/**
 * Os dados que o trilho da jornada mostra: quantos degraus estão acesos, o que
 * ainda falta para o próximo passo e para onde o clique na falta leva.
 */
public final class JornadaDados {

  private JornadaDados() {}

  /** Metas de maestria por nível (a última é a Maestria plena). */
  public static final int[] MAESTRIA = {25, 50, 80, 100};

  private static final String[] ROMANO = {"I", "II", "III"};

  /**
   * Monta a vista do trilho. {@code grau} é o nível da forma (0..3),
   * {@code maestria} a maestria atual, {@code exercicios} os exercícios
   * cumpridos (só mostrados entre 0 e 2), {@code metaMaestria} a meta do degrau
   * atual (0 ou menos usa {@link #MAESTRIA}); {@code cor}, {@code borda} e
   * {@code novoMs} seguem direto para a vista.
   */
  public static JornadaPintor.Vista montar(
      TextosSaga textos,
      boolean temRito,
      int grau,
      double maestria,
      int exercicios,
      int metaMaestria,
      int cor,
      int borda,
      long novoMs) {
    // Without the Rito, step 0 lights no step, and the click goes to the rito.
    if (!temRito) {
      return new JornadaPintor.Vista(
          0, textos.t("sagaui.jornada.falta.rito"), cor, borda, novoMs, "rito");
    }
    // The level is clamped to 0..3, so MAESTRIA[g] and ROMANO[g] stay in range. ROMANO is only
    // read when g is below 3.
    int g = Math.max(0, Math.min(3, grau));
    // floor com tolerância: 24,99999 conta como 25, como o número mostrado na carta.
    int maestriaInt = Double.isFinite(maestria) ? (int) Math.floor(Math.max(0, maestria) + 1.0E-6D) : 0;
    // Passo = quantos degraus acendem: o grau 0 já acende Rito e Crua; o grau 3
    // acende até a Lapidada, e a Maestria só com a meta cheia.
    int passo = g == 3 ? (maestriaInt >= MAESTRIA[3] ? 6 : 5) : 2 + g;
    List<String> faltas = new ArrayList<>(3);
    // A meta do degrau atual: o nível III pede a Maestria plena; abaixo dele vale
    // a meta informada, ou a da tabela quando não há uma.
    int meta = g == 3 ? MAESTRIA[3] : metaMaestria > 0 ? metaMaestria : MAESTRIA[g];
    String destino = "";
    if (maestriaInt < meta) {
      faltas.add(textos.t("sagaui.jornada.falta.maestria", maestriaInt, meta));
      // Falta maestria: o clique leva às proezas das formas.
      destino = "formas:proezas";
    }
    if (g < 3) {
      // Exercises are only hinted once the mastery goal is met. Counts outside 0..2 show nothing.
      if (faltas.isEmpty() && exercicios >= 0 && exercicios < 3) {
        faltas.add(textos.t("sagaui.jornada.falta.exercicios", exercicios));
        destino = "cajado";
      }
      faltas.add(textos.t("sagaui.jornada.falta.exame", ROMANO[g]));
      // The exam is always listed last below level III. It is only the click target when nothing
      // earlier set one.
      if (destino.isEmpty()) destino = Ir.exame(g + 1);
    }
    // At level III with full mastery the list is empty, so falta and destino are "" and the
    // painter draws no right side.
    return new JornadaPintor.Vista(passo, String.join(" · ", faltas), cor, borda, novoMs, destino);
  }
}
