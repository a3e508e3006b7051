package com.dragonminez.champions.sagarof.cenario;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Os cenários da saga: as arenas de fábrica que ela usa, os marcadores que cada uma precisa e a
 * regra de onde uma colagem pode ser instalada.
 *
 * <p>As arenas são as salas "rof_" do catálogo de salas que têm modelo próprio
 * ({@code data/dragonminez/salas/modelos/<arena>/}). Os marcadores obrigatórios são a primeira
 * entrada do lado A e o lugar do chefe (os dois que a sala lê para pôr jogador e chefe); nenhuma
 * arena pede outros.
 */
public final class RofCenarios {

    /** As arenas da saga, na ordem do catálogo de salas. */
    public static final List<String> ARENAS = List.of(
            "rof_inferno", "rof_nave_sorbet", "rof_campo_invasao", "rof_campo_invasao_crateras",
            "rof_cajado", "rof_espirro", "rof_ultima_esfera");

    /** Marcadores que toda arena precisa. */
    static final List<String> OBRIGATORIOS = List.of("entrada.a.1", "chefe");

    /** Marcadores a mais por arena (nenhuma pede, hoje). */
    static final Map<String, List<String>> A_MAIS = Map.of();

    private RofCenarios() {
    }

    /**
     * O nome da dimensão com namespace: {@code "survival_smp"} vira {@code "minecraft:survival_smp"};
     * null ou em branco dá {@code ""}.
     */
    public static String dimensaoCompleta(String dimensao) {
        if (dimensao == null) return "";
        String d = dimensao.trim();
        if (d.isEmpty()) return "";
        return d.indexOf(':') < 0 ? "minecraft:" + d : d;
    }

    /** Por que instalar na dimensão {@code dimensao} é recusado; null quando pode. */
    public static String motivoRecusa(String dimensao, String mundoExigido) {
        return motivoRecusa(dimensao, mundoExigido, "a colagem", "colagem");
    }

    /**
     * Por que instalar {@code oQue} na dimensão {@code dimensao} é recusado, ou null quando pode: a
     * colagem só vai no mundo exigido. {@code id} nomeia a configuração no texto.
     */
    public static String motivoRecusa(String dimensao, String mundoExigido, String oQue, String id) {
        String exigido = dimensaoCompleta(mundoExigido);
        String aqui = dimensaoCompleta(dimensao);
        if (aqui.isEmpty()) return "sem dimensão conhecida para " + oQue;
        if (!exigido.isEmpty() && !exigido.equals(aqui)) {
            return oQue + " só pode ser instalada em " + exigido + " (estás em " + aqui
                    + "; troque mundoExigido em " + id + ".json para mudar)";
        }
        return null;
    }

    /** Os marcadores obrigatórios da arena que faltam em {@code presentes}, na ordem da lista. */
    public static List<String> faltando(String arena, Collection<String> presentes) {
        List<String> faltam = new ArrayList<>();
        List<String> pedidos = new ArrayList<>(OBRIGATORIOS);
        pedidos.addAll(A_MAIS.getOrDefault(arena, List.of()));
        for (String m : pedidos) {
            if (presentes == null || !presentes.contains(m)) faltam.add(m);
        }
        return faltam;
    }
}
