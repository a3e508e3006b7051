package com.dragonminez.champions.bosses.servidor;

import com.dragonminez.champions.bosses.comum.BossCategoria;
import com.dragonminez.champions.bosses.config.BossesConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Identidade fixa de cada boss: categoria e planetas. */
public final class BossCatalogo {

  public static final String TERRA = "dragonminez:earth";
  public static final String NAMEK = "dragonminez:namek";
  public static final String ESPACO = "espaco";

  private BossCatalogo() {}

  /** Entrada do catálogo de um boss. */
  public record Entrada(
      String bossId,
      BossCategoria categoria,
      List<String> planetas,
      String defId,
      List<String> fasesBarra,
      int tempoMaxSeg) {}

  /** Um golpe do catálogo de um boss. */
  public record Golpe(String nomeKey, String dicaKey, String aviso, boolean apice) {}

  /**
   * Insertion order is kept, so ids and habilitados follow the base table order, then new ids in
   * registration order.
   */
  private static final Map<String, Entrada> TABELA = new LinkedHashMap<>();
  private static final Map<String, List<Golpe>> GOLPES =
      new LinkedHashMap<>();
  /** Quais bosses têm luta implementada. */
  private static final Set<String> REGISTRADOS = new LinkedHashSet<>();

  static {
    tabelaBase();
  }

  private static void tabelaBase() {
      base("turles", BossCategoria.MUNDIAL, TERRA);
      base("android13", BossCategoria.MUNDIAL, TERRA);
      base("broly", BossCategoria.MUNDIAL, TERRA);
      base("slug", BossCategoria.MUNDIAL, NAMEK);
      base("cooler", BossCategoria.MUNDIAL, NAMEK);
      base("executor_vazio", BossCategoria.UNIVERSAL, ESPACO);
      base("leviata", BossCategoria.UNIVERSAL, ESPACO);
      base("recorte", BossCategoria.UNIVERSAL, ESPACO);
      base("coro", BossCategoria.UNIVERSAL, ESPACO);
      base("relojoeiro", BossCategoria.UNIVERSAL, ESPACO);
  }

  private static void base(String id, BossCategoria cat, String planeta) {
    // A base entry has one planet, uses its own id as defId, has no bar phases and a tempoMaxSeg
    // of 0.
    TABELA.put(id, new Entrada(id, cat, List.of(planeta), id, List.of(), 0));
  }

  /** Registra a luta de um boss. */
  public static synchronized void registrar(Entrada e) {
    // Null or blank ids are ignored. Registering an existing id replaces its base entry.
    if (e == null || e.bossId() == null || e.bossId().isBlank()) return;
    TABELA.put(e.bossId(), e);
    REGISTRADOS.add(e.bossId());
  }

  public static synchronized boolean registrado(String bossId) {
    return bossId != null && REGISTRADOS.contains(bossId);
  }

  public static synchronized void golpes(String bossId, List<Golpe> lista) {
    // A null list is stored as empty. The copy means later changes to the caller's list are not
    // seen.
    if (bossId != null) GOLPES.put(bossId, lista == null ? List.of() : List.copyOf(lista));
  }

  public static synchronized List<Golpe> golpes(String bossId) {
    // An unknown or null id gives an empty list.
    return GOLPES.getOrDefault(bossId, List.of());
  }

  public static synchronized Entrada porId(String bossId) {
    return bossId == null ? null : TABELA.get(bossId);
  }

  public static synchronized List<String> ids() {
    // This returns a copy, so callers cannot change the table through it.
    return new ArrayList<>(TABELA.keySet());
  }

  /**
   * Entradas de uma categoria, respeitando a config (habilitado) E o registro de luta; {@code
   * planeta} null/"" = qualquer.
   */
  public static synchronized List<Entrada> habilitados(BossCategoria categoria, String planeta) {
    List<Entrada> saida = new ArrayList<>();
    for (Entrada e : TABELA.values()) {
      if (e.categoria() != categoria) continue;
      if (!REGISTRADOS.contains(e.bossId())) continue;
      if (!BossesConfig.habilitado(e.bossId())) continue;
      // A null or empty planet matches every entry.
      if (planeta != null && !planeta.isEmpty() && !e.planetas().contains(planeta)) continue;
      saida.add(e);
    }
    return saida;
  }

  /** Bosses habilitados na config, mas sem luta registrada. */
  public static synchronized List<String> semLuta(BossCategoria categoria) {
    List<String> faltando = new ArrayList<>();
    for (Entrada e : TABELA.values()) {
      if (e.categoria() != categoria) continue;
      if (!BossesConfig.habilitado(e.bossId())) continue;
      if (!REGISTRADOS.contains(e.bossId())) faltando.add(e.bossId());
    }
    return faltando;
  }

  /**
   * Planetas mundiais configurados que têm ao menos um boss em {@link #habilitados}; se nenhum
   * tiver, devolve a lista configurada inteira.
   */
  public static List<String> planetasHabilitados() {
    List<String> listados = BossesConfig.lista(
        "agenda", "planetas_mundial", List.of(TERRA, NAMEK));
    List<String> planetas = new ArrayList<>();
    for (String planeta : listados) {
      if (!habilitados(BossCategoria.MUNDIAL, planeta).isEmpty()) planetas.add(planeta);
    }
    // This falls back to the configured list so the mundial rotation still has planets when no
    // boss is enabled.
    return planetas.isEmpty() ? listados : planetas;
  }

  /** Chave de tradução do nome do boss. */
  public static String nomeKey(String bossId) {
    return "bosses.nome." + bossId;
  }

  public static String tituloKey(String bossId) {
    return "bosses.titulo." + bossId;
  }

  // -- só testes.

  static synchronized void limparRegistros() {
    TABELA.clear();
    GOLPES.clear();
    REGISTRADOS.clear();
    // The base table is restored so every test starts from the same entries.
    tabelaBase();
  }

  /** Testes: marca todos os bosses da tabela como registrados. */
  static synchronized void registrarTabelaParaTeste() {
    // This also marks the base entries, which have no real fight.
    REGISTRADOS.addAll(TABELA.keySet());
  }
}
