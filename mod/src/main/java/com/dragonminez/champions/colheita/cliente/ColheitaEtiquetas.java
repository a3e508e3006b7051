package com.dragonminez.champions.colheita.cliente;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;

public final class ColheitaEtiquetas {
  private ColheitaEtiquetas() {}

  /** etiqueta de um item: texto (ou chave de tradução), cor, e o "até" (ms na hora do servidor; 0 = sem fim). */
  public record Etiqueta(String texto, int cor, long ateMs) {}

  /**
   * readers always see a whole immutable map, either the old one or the new one, never a partly
   * built one
   */
  private static volatile Map<String, List<Etiqueta>> atual = Map.of();

  /** lê as etiquetas das definições e troca o mapa inteiro de uma vez (volatile, leitura grátis). */
  static void atualizar(JsonObject defs) {
    Map<String, List<Etiqueta>> m = new HashMap<>();
    try {
      // a malformed entry (missing texto or cor, or the wrong type) throws and stops the parse;
      // items already put into m are kept and the rest are dropped
      if (defs.has("etiquetas") && defs.get("etiquetas").isJsonObject()) {
        for (Map.Entry<String, JsonElement> e : defs.getAsJsonObject("etiquetas").entrySet()) {
          List<Etiqueta> l = new ArrayList<>();
          for (JsonElement x : e.getValue().getAsJsonArray()) {
            JsonObject o = x.getAsJsonObject();
            l.add(
                new Etiqueta(
                    o.get("texto").getAsString(),
                    o.get("cor").getAsInt(),
                    o.has("ate") ? o.get("ate").getAsLong() : 0L));
          }
          // items without etiquetas get no key, so de() returns an empty list for them
          if (!l.isEmpty()) m.put(e.getKey(), List.copyOf(l));
        }
      }
    } catch (RuntimeException ignore) {
    }
    atual = Map.copyOf(m);
  }

  /** as etiquetas VIVAS (sem as expiradas pela hora do servidor) do item, já resolvidas em [{texto,cor}]. */
  public static List<String[]> de(String itemId) {
    List<Etiqueta> l = atual.get(itemId);
    if (l == null || l.isEmpty()) return List.of();
    long agora = ColheitaCliente.agoraServidor();
    List<String[]> out = new ArrayList<>();
    for (Etiqueta e : l) {
      // an ateMs of 0 or less never expires; otherwise the etiqueta is hidden only once the server
      // time passes ateMs
      if (e.ateMs() > 0 && agora > e.ateMs()) continue;
      // texto com "." e sem espaço é tratado como chave de tradução; o resto vai como está
      String t =
          e.texto().contains(".") && !e.texto().contains(" ")
              ? net.minecraft.network.chat.Component.m_237115_(e.texto()).getString()
              : e.texto();
      // the colour goes out as a decimal string
      out.add(new String[] {t, Integer.toString(e.cor())});
    }
    return out;
  }

  /** um array JSON vazio. */
  static JsonArray vazio() {
    return new JsonArray();
  }
}
