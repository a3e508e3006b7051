package com.dragonminez.champions.herdeiro;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A arvore de ensinamentos no servidor: nos, requisitos e tecnicas.
 */
public final class HerdeiroArvore {

  private HerdeiroArvore() {
  }

  public static final String DESTRUICAO = "destruicao";
  public static final String ANJO = "anjo";
  public static final String CRIACAO = "criacao";
  /**
   * Command registration walks this list, so its order is the order the per-tree subcommands are
   * added.
   */
  public static final List<String> ARVORES = List.of(DESTRUICAO, ANJO, CRIACAO);

  /** Prefixo dos ids de tecnica. Ex.: "herdeiro_d_hakai". */
  public static final String PREFIXO_TECNICA = "herdeiro_";

  public enum Tipo {
    RAIZ, TECNICA, PASSIVA, APICE;

    /** Todo tipo menos a passiva conta como tecnica ativa. */
    public boolean ativa() {
      return this != PASSIVA;
    }
  }

  /**
   * requer holds the ids of the nodes this one depends on; tecnicaId() prefixes the id, e.g.
   * "d_hakai" gives "herdeiro_d_hakai".
   */
  public record No(String id, String arvore, Tipo tipo, int niveis, List<String> requer) {
    public boolean tecnica() {
      return tipo.ativa();
    }

    public String tecnicaId() {
      return PREFIXO_TECNICA + id;
    }
  }

  /**
   * LinkedHashMap keeps registration order, which nos(), raiz() and apice() rely on.
   */
  private static final Map<String, No> NOS = new LinkedHashMap<>();
  private static final Map<String, List<No>> POR_ARVORE = new LinkedHashMap<>();

  /**
   * Nos extras: ficam fora de NOS/POR_ARVORE e so entram em no/nos/todos com a via ligada.
   */
  private static final Map<String, No> EXTRAS = new LinkedHashMap<>();
  /**
   * volatile so a toggle made on one thread is seen by the next read on another.
   */
  private static volatile boolean viaLigada;

  static {
    // Every id in requer is registered before the node that needs it, so each tree reads root
    // first and apex last.
    no("d_toque", DESTRUICAO, Tipo.RAIZ, 1);
    no("d_cisao", DESTRUICAO, Tipo.TECNICA, 1, "d_toque");
    no("d_implosao", DESTRUICAO, Tipo.TECNICA, 1, "d_toque");
    no("d_negacao", DESTRUICAO, Tipo.TECNICA, 1, "d_toque");
    no("d_desintegracao", DESTRUICAO, Tipo.PASSIVA, 2, "d_toque");
    no("d_proibido", DESTRUICAO, Tipo.PASSIVA, 2, "d_toque");
    no("d_cadeia", DESTRUICAO, Tipo.PASSIVA, 1, "d_desintegracao");
    no("d_fratura", DESTRUICAO, Tipo.PASSIVA, 1, "d_proibido");
    no("d_hakai", DESTRUICAO, Tipo.APICE, 1, "d_cisao", "d_implosao", "d_negacao");

    no("a_hora", ANJO, Tipo.RAIZ, 1);
    no("a_semesforco", ANJO, Tipo.TECNICA, 1, "a_hora");
    no("a_volta", ANJO, Tipo.TECNICA, 1, "a_hora");
    no("a_translado", ANJO, Tipo.TECNICA, 1, "a_hora");
    no("a_instante", ANJO, Tipo.PASSIVA, 2, "a_hora");
    no("a_segundo", ANJO, Tipo.PASSIVA, 2, "a_hora");
    no("a_contraponto", ANJO, Tipo.PASSIVA, 1, "a_instante");
    // a_retribuicao depends on a passive and a technique from different branches.
    no("a_retribuicao", ANJO, Tipo.PASSIVA, 1, "a_segundo", "a_volta");
    no("a_compasso", ANJO, Tipo.APICE, 1, "a_semesforco", "a_volta", "a_translado");

    no("c_broto", CRIACAO, Tipo.RAIZ, 1);
    no("c_mao", CRIACAO, Tipo.TECNICA, 1, "c_broto");
    no("c_florada", CRIACAO, Tipo.TECNICA, 1, "c_broto");
    no("c_arvore", CRIACAO, Tipo.TECNICA, 1, "c_broto");
    no("c_vida", CRIACAO, Tipo.PASSIVA, 2, "c_broto");
    no("c_terraviva", CRIACAO, Tipo.PASSIVA, 2, "c_broto");
    no("c_polinizacao", CRIACAO, Tipo.PASSIVA, 1, "c_vida");
    no("c_transmutacao", CRIACAO, Tipo.PASSIVA, 1, "c_terraviva");
    no("c_genese", CRIACAO, Tipo.APICE, 1, "c_mao", "c_florada", "c_arvore");

    // A via do anjo
    extra("a_via", ANJO, Tipo.TECNICA, 1, "a_translado");
  }

  /**
   * A repeated id replaces its entry in NOS but adds a second entry to POR_ARVORE.
   */
  private static void no(String id, String arvore, Tipo tipo, int niveis, String... requer) {
    No n = new No(id, arvore, tipo, niveis, List.of(requer));
    NOS.put(id, n);
    POR_ARVORE.computeIfAbsent(arvore, k -> new ArrayList<>()).add(n);
  }

  private static void extra(String id, String arvore, Tipo tipo, int niveis, String... requer) {
    EXTRAS.put(id, new No(id, arvore, tipo, niveis, List.of(requer)));
  }

  /** Liga ou desliga os nos extras. */
  public static void viaLigada(boolean ligada) {
    viaLigada = ligada;
  }

  public static boolean viaLigada() {
    return viaLigada;
  }

  /** No por id, SEMPRE (via ligada ou nao). */
  public static No noRegistrado(String id) {
    if (id == null) return null;
    No n = NOS.get(id);
    // A base node wins over an extra with the same id.
    return n != null ? n : EXTRAS.get(id);
  }

  /** Todos os nos, SEMPRE (via ligada ou nao). */
  public static List<No> todosSempre() {
    List<No> tudo = new ArrayList<>(NOS.values());
    tudo.addAll(EXTRAS.values());
    return List.copyOf(tudo);
  }

  public static No no(String id) {
    if (id == null) return null;
    No n = NOS.get(id);
    // Extras resolve only with the via on; base nodes always resolve.
    return n != null ? n : (viaLigada ? EXTRAS.get(id) : null);
  }

  /** Nos da arvore, na ordem de registro. Com a via ligada, entram os extras dela. */
  public static List<No> nos(String arvore) {
    // An unknown tree gives an empty list. With the via off, the result wraps the live list
    // without copying it.
    List<No> base = POR_ARVORE.getOrDefault(arvore, List.of());
    if (!viaLigada) return Collections.unmodifiableList(base);
    List<No> saida = new ArrayList<>(base);
    for (No extra : EXTRAS.values()) {
      if (extra.arvore().equals(arvore)) saida.add(extra);
    }
    return Collections.unmodifiableList(saida);
  }

  public static List<No> todos() {
    if (!viaLigada) return List.copyOf(NOS.values());
    List<No> tudo = new ArrayList<>(NOS.values());
    tudo.addAll(EXTRAS.values());
    return List.copyOf(tudo);
  }

  /** A raiz da arvore. */
  public static No raiz(String arvore) {
    // Returns the first RAIZ in registration order, or null for an unknown tree.
    for (No n : nos(arvore)) {
      if (n.tipo() == Tipo.RAIZ) return n;
    }
    return null;
  }

  /** O apice da arvore. */
  public static No apice(String arvore) {
    for (No n : nos(arvore)) {
      if (n.tipo() == Tipo.APICE) return n;
    }
    return null;
  }

  /** Acha o no de uma tecnica pelo id runtime; null se o id nao for de tecnica. */
  public static No daTecnica(String techniqueId) {
    // Uses noRegistrado, so extras resolve even with the via off. Passives give null:
    // "herdeiro_d_hakai" finds the apex, while "herdeiro_d_cadeia" gives null.
    if (techniqueId == null || !techniqueId.startsWith(PREFIXO_TECNICA)) return null;
    No n = noRegistrado(techniqueId.substring(PREFIXO_TECNICA.length()));
    return n != null && n.tecnica() ? n : null;
  }

  /** Mapeia um estilo para a arvore do herdeiro. Nunca explode, estilo desconhecido e "". */
  public static String normalizar(Object estilo) {
    if (estilo == null) return "";
    // Accents are stripped before matching, so "Destruição" becomes "destruicao".
    String raw = Normalizer.normalize(String.valueOf(estilo), Normalizer.Form.NFD)
        .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    if (raw.isEmpty()) return "";
    // Checks run in order, so text containing both "destru" and "anjo" maps to destruicao.
    // "hakaishin" and "whis" must match exactly; the other words only need to appear anywhere in
    // the text.
    if (raw.contains("destru") || raw.equals("hakaishin") || raw.contains("bills") || raw.contains("beerus")) return DESTRUICAO;
    if (raw.contains("anjo") || raw.contains("angel") || raw.equals("whis")) return ANJO;
    if (raw.contains("cria") || raw.contains("kaioshin")) return CRIACAO;
    return "";
  }
}
