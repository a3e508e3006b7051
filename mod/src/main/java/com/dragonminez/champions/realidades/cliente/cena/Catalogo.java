package com.dragonminez.champions.realidades.cliente.cena;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Onde os roteiros moram e como são carregados.
 *
 * <p>Uma cena por JSON, lida pela {@link #fonte} (por padrão, do classpath) e guardada em cache.</p>
 */
public final class Catalogo {

    /** Raiz padrão dos JSONs de cena no jar. */
    public static final String RAIZ = "/assets/dmz_realidades_cenas/cenas/";

    private Catalogo() {
    }

    /**
     * As cenas conhecidas. A maioria tem dois cortes: a completa e a curta ({@code _curta}); a
     * {@link #escolher} cai na curta quando a completa não cabe no orçamento.
     */
    public static final List<String> IDS = List.of(
            "entrada", "entrada_curta", "entrada_portatil", "entrada_portatil_curta",
            "estilhaco", "estilhaco_completo", "queda_lenta", "chefe_entrada",
            "final_maquina_entrada", "final_maquina_entrada_curta", "final_magia_entrada", "final_magia_entrada_curta",
            "final_poder_entrada", "final_poder_entrada_curta",
            "final_maquina_vitoria", "final_maquina_vitoria_curta", "final_magia_vitoria", "final_magia_vitoria_curta",
            "final_poder_vitoria", "final_poder_vitoria_curta", "verdadeiro_bulmas", "verdadeiro_bulmas_curta",
            "virada_tres_faces", "absorvido_solto", "absorvido_caiu");

    // Trocável; por padrão lê do classpath.
    public static Function<String, InputStream> fonte =
            nome -> Catalogo.class.getResourceAsStream(RAIZ + nome);

    private static final Map<String, Roteiro> CACHE = new HashMap<>();
    private static final Map<String, String> ERROS = new HashMap<>();

    /**
     * Lê (uma vez) a cena {@code id}. {@code null} em qualquer problema, com o motivo guardado em
     * {@link #erro}.
     */
    public static synchronized Roteiro roteiro(String id) {
        if (id == null || id.isEmpty()) return null;
        // containsKey is used so that failed loads, cached as null, are not read again until
        // esquecer.
        if (CACHE.containsKey(id)) return CACHE.get(id);
        Roteiro r = null;
        try (InputStream in = fonte.apply(id + ".json")) {
            if (in == null) ERROS.put(id, "não existe");
            else r = Roteiro.ler(in);
        } catch (Exception ex) {
            ERROS.put(id, ex.toString());
        }
        CACHE.put(id, r);
        return r;
    }

    /** Por que {@code id} não abriu (vazio quando abriu ou nunca foi pedido). */
    public static synchronized String erro(String id) {
        return ERROS.getOrDefault(id, "");
    }

    /** Limpa o cache e os erros, para que as cenas sejam relidas. */
    public static synchronized void esquecer() {
        CACHE.clear();
        ERROS.clear();
    }

    /**
     * Escolhe a cena para o orçamento dado: a COMPLETA se a duração dela cabe no orçamento, senão a CURTA,
     * e a completa quando não há curta.
     */
    public static Roteiro escolher(String idBase, long orcamentoMs) {
        Roteiro rica = roteiro(idBase);
        Roteiro curta = roteiro(idBase + "_curta");
        // A zero or negative budget means no limit.
        if (orcamentoMs <= 0) return rica != null ? rica : curta; // sem orçamento: a completa, senão a curta
        // 300 ms de folga
        boolean cabeRica = rica != null && rica.dur * 1000.0 <= orcamentoMs + 300;
        // When neither the full nor the short cut loaded, this returns null.
        return cabeRica ? rica : (curta != null ? curta : rica);
    }

    /** A cena FINAL do chefe, escolhida pelo tipo dele. Senão "". */
    public static String finalDoChefe(String tipoChefe) {
        // A null or unknown type gives "". The other results are base ids for escolher.
        return switch (tipoChefe == null ? "" : tipoChefe) {
            case "dv_cell_ladrao" -> "final_maquina";
            case "dv_boo" -> "final_magia";
            case "dv_bills" -> "final_poder";
            case "dv_anomalia" -> "nexo_negro";
            default -> "";
        };
    }
}
