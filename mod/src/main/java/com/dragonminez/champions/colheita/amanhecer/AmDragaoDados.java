/*
 * Reads the dragon block at blocos.amanhecer.dragao of show.json and checks each field on its own,
 * falling back to a default for that field rather than rejecting the block. It then lazily builds
 * two AmDragaoCalc instances from the result. de() caches one result per AmShow object behind a
 * double-checked lock on the class, and usar() overwrites that cache. ler() returns null when a
 * block is missing or the JSON cannot be parsed.
 */
package com.dragonminez.champions.colheita.amanhecer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.slf4j.LoggerFactory;

/**
 * Dados do dragão lidos do show: tempos, apertos, posição do herói e a rodada
 * da prévia. Daqui saem os cálculos polido e almas.
 */
public final class AmDragaoDados {

  /**
   * Used only by almas(), where it is divided by k. With the default escala of 25, k = 1.5625 and
   * the length is 560 / 1.5625 = 358.4.
   */
  public static final double ALMAS_COMPR = 560;

  public final int versao;
  /** Escala; padrão 25, aceita só valores entre 1 e 200. */
  public final double escala;
  public final AmDragaoCalc.Tempos tempos;
  public final double[] apertos;
  /** Posição do herói (x, y, z); padrão {-2.6, 0, 27.4}. */
  public final double[] heroi;
  /** Rodada (1 a 3) em que a prévia aparece; 3 se o show trouxer outro valor. */
  public final int nivelPrevia;

  private AmDragaoCalc polido;
  private AmDragaoCalc almas;

  AmDragaoDados(JsonObject o) {
    versao = (int) num(o, "v", 1);
    double e = num(o, "escala", 25);
    // Both bounds are exclusive, and NaN fails the isFinite check. So an escala of exactly 1 or
    // 200 falls back to 25.
    escala = (Double.isFinite(e) && e > 1 && e < 200) ? e : 25;

    AmDragaoCalc.Tempos T = new AmDragaoCalc.Tempos();
    if (o.has("tempos") && o.get("tempos").isJsonObject()) {
      JsonObject t = o.getAsJsonObject("tempos");
      // Names are parsed into a scratch Tempos, and entries that are not numbers are skipped. The
      // scratch copy replaces the defaults only if the full chain of instants is strictly
      // increasing.
      AmDragaoCalc.Tempos x = new AmDragaoCalc.Tempos();
      for (String n : t.keySet()) {
        JsonElement v = t.get(n);
        if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) x.por(n, v.getAsDouble());
      }
      // só vale se cumprir a ordem canônica (cada instante depois do outro).
      if (x.TRANCA < x.ROMPE && x.ROMPE < x.MORDE && x.MORDE < x.ARRASTA
          && x.ARRASTA < x.SOLTA && x.SOLTA < x.ENROLA && x.ENROLA < x.GRITO
          && x.GRITO < x.RUGE && x.RUGE < x.BOTE && x.BOTE < x.PINO
          && x.PINO < x.CRAVA && x.CRAVA < x.SOME) T = x;
    }
    tempos = T;

    // 12 momentos crescentes, ou cai no padrão do jar.
    double[] ap = null;
    if (o.has("apertos") && o.get("apertos").isJsonArray()) {
      JsonArray a = o.getAsJsonArray("apertos");
      if (a.size() == 12) {
        ap = new double[12];
        for (int i = 0; i < 12; i++) {
          JsonElement v = a.get(i);
          ap[i] = (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber())
              ? v.getAsDouble() : Double.NaN;
          // A non-numeric entry becomes NaN and fails here. Equal neighbours also fail because of
          // the strict comparison, so [0, 1, 1, …] discards the whole array.
          if (!Double.isFinite(ap[i]) || (i > 0 && !(ap[i] > ap[i - 1]))) { ap = null; break; }
        }
      }
    }
    // The default is cloned, so each instance gets its own array and writes through this public
    // field cannot reach APERTOS_PADRAO.
    apertos = ap != null ? ap : AmDragaoCalc.APERTOS_PADRAO.clone();

    double[] h = vec(o.get("heroi"));
    heroi = h != null ? h : new double[]{-2.6, 0, 27.4};

    int nv = (int) num(o, "nivelPrevia", 3);
    // The double is truncated, so 2.7 becomes level 2. Anything outside 1 to 3 becomes 3.
    nivelPrevia = (nv >= 1 && nv <= 3) ? nv : 3;
  }

  public synchronized AmDragaoCalc polido() {
    // Both calculators share k = escala / 16 and differ only in the fourth argument: a fixed
    // 225.75 here, and ALMAS_COMPR / k in almas().
    if (polido == null) polido = new AmDragaoCalc(tempos, apertos, escala / 16.0, 225.75);
    return polido;
  }

  public synchronized AmDragaoCalc almas() {
    if (almas == null) {
      double k = escala / 16.0;
      almas = new AmDragaoCalc(tempos, apertos, k, ALMAS_COMPR / k);
    }
    return almas;
  }

  private static volatile AmShow cacheDe;
  private static volatile AmDragaoDados cache;

  /** Dados do dragão para este show, lidos de show.json e guardados em cache;
   *  null se faltarem ou não puderem ser lidos. */
  public static AmDragaoDados de(AmShow S) {
    if (S == null) return null;
    // This compares by identity against a volatile field. A null result is cached as well, so a
    // missing or unreadable file is not read again for the same show.
    if (cacheDe == S) return cache;
    synchronized (AmDragaoDados.class) {
      if (cacheDe == S) return cache;
      AmDragaoDados d = null;
      try (InputStream in = AmShow.class.getResourceAsStream(
          "/assets/dragonminez/colheita/amanhecer/show.json")) {
        if (in != null) d = ler(new InputStreamReader(in, StandardCharsets.UTF_8));
      } catch (Exception e) {
        LoggerFactory.getLogger("DMZ/Amanhecer")
            .warn("[Amanhecer/dragao] show.json unreadable: {}", e.toString());
      }
      // A version mismatch only produces a warning, and the data is still returned and cached.
      if (d != null && d.versao != 1)
        LoggerFactory.getLogger("DMZ/Amanhecer")
            .warn("[Amanhecer/dragao] o show traz o dragão v{} e o jar conta a v{}: desenha mesmo assim", d.versao, 1);
      // cache is written before cacheDe, so a thread that sees cacheDe == S through the volatile
      // read also sees the matching cache.
      cache = d;
      cacheDe = S;
      return d;
    }
  }

  /** Define à mão os dados usados para o show. */
  public static synchronized void usar(AmShow S, AmDragaoDados d) {
    cacheDe = S;
    cache = d;
  }

  // ---- leitura: blocos.amanhecer.dragao do show.json ----

  public static AmDragaoDados ler(Reader r) {
    try {
      // A root that is not an object makes getAsJsonObject throw. That error, like a parse error,
      // is caught below and yields null.
      return ler(JsonParser.parseReader(r).getAsJsonObject());
    } catch (RuntimeException e) {
      return null;
    }
  }

  public static AmDragaoDados ler(JsonObject raiz) {
    JsonObject bl = (raiz != null && raiz.has("blocos") && raiz.get("blocos").isJsonObject())
        ? raiz.getAsJsonObject("blocos") : null;
    if (bl == null || !bl.has("amanhecer") || !bl.get("amanhecer").isJsonObject()) return null;
    JsonObject am = bl.getAsJsonObject("amanhecer");
    if (!am.has("dragao") || !am.get("dragao").isJsonObject()) return null;
    return new AmDragaoDados(am.getAsJsonObject("dragao"));
  }

  /**
   * Returns the default p when the key is absent, is not a primitive, or holds a non-number such
   * as the string "25".
   */
  static double num(JsonObject o, String k, double p) {
    return (o != null && o.has(k) && o.get(k).isJsonPrimitive() && o.get(k).getAsJsonPrimitive().isNumber())
        ? o.get(k).getAsDouble() : p;
  }

  static double[] vec(JsonElement e) {
    // Elements beyond the third are ignored. A getAsDouble failure or a non-finite component
    // yields null, and the constructor then uses its default position.
    if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() < 3) return null;
    JsonArray a = e.getAsJsonArray();
    try {
      double[] v = {a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()};
      return Double.isFinite(v[0]) && Double.isFinite(v[1]) && Double.isFinite(v[2]) ? v : null;
    } catch (RuntimeException f) {
      return null;
    }
  }
}
