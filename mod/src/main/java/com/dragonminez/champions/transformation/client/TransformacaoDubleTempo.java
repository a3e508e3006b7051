package com.dragonminez.champions.transformation.client;

import com.dragonminez.champions.transformation.TransformacaoModo;
import com.dragonminez.champions.transformation.motor.TfCena;
import com.dragonminez.champions.transformation.motor.TfJson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Janelas de tempo das etapas de uma transformação. Os instantes são resolvidos
 * por fases via {@link TfCena#fases}, filtrados pelo modo e pela origem.
 */
public final class TransformacaoDubleTempo {

  private TransformacaoDubleTempo() {}

  /** De–até na linha do tempo total, já resolvidos por fase. */
  public record Janela(double de, double ate) {}

  /**
   * Lê a janela de UMA etapa, resolvendo as âncoras de fase sobre a duração
   * total. Nula quando a etapa não vale para esta origem/modo ou quando a
   * janela é vazia.
   */
  @Nullable
  public static Janela janela(JsonObject raiz, JsonObject entrada, TransformacaoModo modo,
      String origem, double duracao) {
    try {
      if (raiz == null || entrada == null) return null;

      // modo: sem lista, valem COMPLETA e CURTA
      JsonArray modos = TfJson.lista(entrada, "modos");
      boolean ok = false;
      // A step with no mode list is skipped in every other mode.
      if (modos == null) ok = modo == TransformacaoModo.COMPLETA || modo == TransformacaoModo.CURTA;
      else {
        for (JsonElement e : modos) {
          // Mode names match the enum name, case ignored.
          if (e.isJsonPrimitive() && e.getAsString().equalsIgnoreCase(modo.name())) ok = true;
        }
      }
      if (!ok) return null;

      // origem (sem lista = qualquer); origem vazia ou terminada em "/" conta como "base"
      JsonArray origens = TfJson.lista(entrada, "origens");
      if (origens != null) {
        // An empty origin, or one ending in a slash, matches "base".
        String cur = origem == null || origem.isEmpty() || origem.endsWith("/") ? "base" : origem;
        boolean oOk = false;
        for (JsonElement e : origens) {
          if (e.isJsonPrimitive() && e.getAsString().equalsIgnoreCase(cur)) oOk = true;
        }
        if (!oOk) return null;
      }

      TfCena.Fz fases = TfCena.fases(raiz, duracao, modo);
      // Sem "de", a janela começa em 0; sem "ate", vai até o fim da cena.
      Double de = instante(entrada, "de", fases, false);
      if (de == null) de = 0.0;
      // An "ate" that is present but not an object gives no end, and so no window.
      Double ate = TfJson.get(entrada, "ate") == null
          ? Double.valueOf(fases.total())
          : instante(entrada, "ate", fases, true);
      // Empty or reversed windows count as none.
      if (ate == null || ate <= de) return null;
      return new Janela(de, ate);
    } catch (RuntimeException erro) {
      return null; // uma etapa mal formada não derruba quem consulta
    }
  }

  /** Um instante de fronteira de uma etapa, resolvido pela cena inteira ({@code null} se não há âncora). */
  @Nullable
  private static Double instante(JsonObject raiz, String campo, TfCena.Fz fases, boolean fim) {
    JsonElement el = TfJson.get(raiz, campo);
    if (el == null || !el.isJsonObject()) return null;
    JsonObject a = el.getAsJsonObject();
    // Missing fields mean the start of the "intro" phase.
    return TfCena.tempoDe(TfJson.textoOu(a, "fase", "intro"), TfJson.numOu(a, "t", 0.0), fases, true, fim);
  }

  /**
   * O ÍNDICE da etapa cuja janela contém o instante {@code tempo} (na linha do
   * tempo total), para um dono em {@code modo}/{@code origem} e sua duração
   * total. Prefere o ÚLTIMO índice; -1 quando nenhuma etapa cobre o instante.
   */
  public static int etapaEm(JsonObject raiz, List<JsonObject> etapas, TransformacaoModo modo,
      String origem, double duracao, double tempo) {
    // Going from last to first lets a later step win where windows overlap.
    for (int i = etapas.size() - 1; i >= 0; i--) {
      Janela w = janela(raiz, etapas.get(i), modo, origem, duracao);
      // Windows include de but not ate, so a step ending at a point does not also match there.
      if (w != null && tempo >= w.de() && tempo < w.ate()) return i;
    }
    return -1;
  }
}
