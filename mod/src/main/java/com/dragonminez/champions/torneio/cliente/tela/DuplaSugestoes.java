package com.dragonminez.champions.torneio.cliente.tela;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Autocompletar de nomes para duplas do torneio, a partir dos jogadores online.
 *
 * <p>Prefixo vem ANTES de contém; cada grupo A→Z (case-insensitive); o próprio jogador não se
 * sugere; nunca dá mais de {@code max}.
 */
public final class DuplaSugestoes {

    private DuplaSugestoes() {}

    /**
     * Sugestões (máx {@code max}) para {@code digitado}, comparado sem diferenciar maiúsculas e após
     * {@code trim}; cada nome aparece no máximo uma vez.
     */
    public static List<String> filtrar(Collection<String> online, String digitado,
                                       String eu, int max) {
        List<String> comeca = new ArrayList<>();
        List<String> contem = new ArrayList<>();
        // Null input or max ≤ 0 gives an empty immutable list.
        if (online == null || digitado == null || max <= 0) return List.of();
        String d = digitado.trim().toLowerCase(Locale.ROOT);
        if (d.isEmpty()) return List.of();
        for (String n : online) {
            if (n == null || n.isEmpty()) continue;
            // If eu is null, equalsIgnoreCase returns false and no name is excluded.
            if (n.equalsIgnoreCase(eu)) continue;
            String l = n.toLowerCase(Locale.ROOT);
            // Duplicates are compared without case; the first spelling seen is kept.
            if (comeca.stream().anyMatch(n::equalsIgnoreCase)) continue;
            if (contem.stream().anyMatch(n::equalsIgnoreCase)) continue;
            if (l.startsWith(d)) comeca.add(n);
            else if (l.contains(d)) contem.add(n);
        }
        comeca.sort(String.CASE_INSENSITIVE_ORDER);
        contem.sort(String.CASE_INSENSITIVE_ORDER);
        List<String> r = new ArrayList<>(comeca);
        r.addAll(contem);
        // The result is always an immutable copy.
        return r.size() > max ? List.copyOf(r.subList(0, max)) : List.copyOf(r);
    }

    /** Nome a pôr no campo ao aceitar a opção {@code marcada} (fora do intervalo = primeira). null se vazia. */
    public static String completar(List<String> sugestoes, int marcada) {
        if (sugestoes == null || sugestoes.isEmpty()) return null;
        // An index outside 0..size−1 falls back to the first suggestion.
        return sugestoes.get(marcada >= 0 && marcada < sugestoes.size() ? marcada : 0);
    }
}
