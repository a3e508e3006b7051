package com.dragonminez.champions.sagarof.cliente.kit;

import java.util.Locale;

/**
 * Formatação de números para exibição. Os separadores decimal e de milhar vêm
 * dos textos da saga, com vírgula e ponto como padrão.
 */
public final class Numeros {

  private Numeros() {}

  /** Duas casas sem zeros à direita: 1.50 vira 1,5 com o separador padrão. */
  public static String num(TextosSaga textos, double valor) {
    // Locale.ROOT forces '.' as the decimal mark before it is swapped for the saga separator.
    String s = String.format(Locale.ROOT, "%.2f", valor);
    // Trailing zeros go first, then a dangling dot: 2.00 becomes "2". Without a dot, as with NaN,
    // nothing is stripped.
    if (s.indexOf('.') >= 0) s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
    return s.replace(".", textos.ou("sagaui.num.decimal", ","));
  }

  /** A cada três casas entra um separador. */
  public static String milhar(TextosSaga textos, long valor) {
    String digitos = Long.toString(Math.abs(valor));
    String marca = textos.ou("sagaui.num.milhar", ".");
    StringBuilder saida = new StringBuilder();
    for (int i = 0; i < digitos.length(); i++) {
      // A mark goes before each digit whose remaining count is a multiple of 3: 1234567 becomes
      // 1.234.567.
      if (i > 0 && (digitos.length() - i) % 3 == 0) saida.append(marca);
      saida.append(digitos.charAt(i));
    }
    return valor < 0 ? "-" + saida : saida.toString();
  }

  /** {@code M:SS,d} a partir de milissegundos. */
  public static String tempo(TextosSaga textos, long ms) {
    // Negative ms count as 0. Time truncates to tenths: 65432 ms becomes 1:05,4.
    long decimos = Math.max(0, ms) / 100;
    long segundos = decimos / 10;
    return segundos / 60 + ":" + (segundos % 60 < 10 ? "0" : "") + segundos % 60
        + textos.ou("sagaui.num.decimal", ",") + decimos % 10;
  }
}
