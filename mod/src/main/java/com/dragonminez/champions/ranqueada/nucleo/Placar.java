package com.dragonminez.champions.ranqueada.nucleo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

/** Placar: ordenação, filtro, paginação, posição-do-eu e absoluto. Ordem TOTAL (desempate por uuid) → determinística. Puro — sem Minecraft. */
public final class Placar {
    private Placar() {}

    public static final int POR_PAGINA = 20;

    /** Uma linha do placar. */
    public record Linha(int pos, String uuid, String nome, int universo, String cla, String claTag,
                        int degrau, int pdl, boolean celestial, int partidas, int vitorias, int sequencia, int maiorSequencia, int zebras) {
        /**
         * Copy with only pos changed. ordenar and pagina use it to renumber without touching the
         * other fields.
         */
        public Linha comPos(int p) { return new Linha(p, uuid, nome, universo, cla, claTag, degrau, pdl, celestial, partidas, vitorias, sequencia, maiorSequencia, zebras); }
        /** Absoluto = {@code degrau * pdlPorDegrau + pdl}: coordenada única do eixo de posição. */
        public long absoluto(int pdlPorDegrau) { return (long) degrau * pdlPorDegrau + pdl; }
    }

    /**
     * Ordem TOTAL: celestial primeiro, depois degrau↓, pdl↓, vitórias↓, nome A-Z, uuid.
     * O uuid garante desempate determinístico (mesmas entradas → mesma ordem → a paginação não embaralha).
     */
    public static final Comparator<Linha> ORDEM = Comparator
            .comparing((Linha l) -> !l.celestial())
            .thenComparing(Comparator.comparingInt(Linha::degrau).reversed())
            .thenComparing(Comparator.comparingInt(Linha::pdl).reversed())
            .thenComparing(Comparator.comparingInt(Linha::vitorias).reversed())
            .thenComparing(l -> l.nome().toLowerCase(java.util.Locale.ROOT))
            .thenComparing(Linha::uuid);

    /** Jogadores colocados na fila, ordenados pela {@link #ORDEM}, com {@code pos} 1-based. */
    public static List<Linha> ordenar(java.util.Collection<ContaRanq> contas, int fila) {
        List<Linha> linhas = new ArrayList<>();
        for (ContaRanq c : contas) {
            ContaRanq.EstadoFila f = c.fila(fila);
            if (!f.colocado) continue; // só jogadores colocados entram no placar
            linhas.add(new Linha(0, c.uuid, c.nome, c.universo, c.cla, c.claTag, f.degrau, f.pdl, f.celestial,
                    f.partidas, f.vitorias, f.sequencia, f.maiorSequencia, f.zebras));
        }
        linhas.sort(ORDEM);
        List<Linha> out = new ArrayList<>(linhas.size());
        // pos is assigned after sorting, so it matches the ORDEM rank, starting at 1.
        for (int i = 0; i < linhas.size(); i++) out.add(linhas.get(i).comPos(i + 1));
        return out;
    }

    /** Filtro server-side: {@code todos} | {@code universo:<n>} | {@code cla:<tag>}. */
    public static Predicate<Linha> filtro(String expr) {
        if (expr == null || expr.isBlank() || expr.equals("todos")) return l -> true;
        if (expr.startsWith("universo:")) {
            int u;
            // A non-numeric universe shows everyone rather than nobody.
            try { u = Integer.parseInt(expr.substring(9).trim()); } catch (NumberFormatException e) { return l -> true; }
            return l -> l.universo() == u;
        }
        if (expr.startsWith("cla:")) {
            String tag = expr.substring(4).trim();
            // Compares against cla, not claTag. An empty tag matches nobody.
            return l -> !tag.isEmpty() && tag.equals(l.cla());
        }
        return l -> true;
    }

    /**
     * Resultado de uma página. {@code total} = placar filtrado; {@code paginas} = {@code ceil(total/perPage)} (min 1).
     */
    public record Pagina(int pagina, int paginas, int total, List<Linha> linhas,
                         Linha eu, long faltaPdl, Linha acima) {}

    /**
     * Monta a página {@code pagina} (0-based, clamp) do placar {@code placar} (já ordenado) aplicando {@code filtro}
     * (o recorte e as posições da página são relativos AO FILTRADO) + a posição do eu: {@code falta} = pdl que falta
     * para passar a linha logo acima (mínimo 1). {@code eu} {@code null} = fora do placar (sem falta/acima).
     */
    public static Pagina pagina(List<Linha> placar, Predicate<Linha> filtro, int pagina, int perPage,
                                String uuidEu, int pdlPorDegrau) {
        List<Linha> olhados = new ArrayList<>();
        // Positions are renumbered within the filtered list, so the first match is always pos 1.
        for (Linha l : placar) if (filtro.test(l)) olhados.add(l.comPos(olhados.size() + 1));
        int total = olhados.size();
        // Ceiling division with a floor of 1: 45 lines at 20 per page give 3 pages, and 0 lines
        // still give 1. perPage must be positive.
        int paginas = Math.max(1, (total + perPage - 1) / perPage);
        // Out-of-range requests are clamped to the first or last page.
        int p = Math.max(0, Math.min(paginas - 1, pagina));
        // Page 2 of 45 lines covers indices 40 to 44. The sublist view is copied on return.
        List<Linha> fatia = olhados.subList(Math.min(total, p * perPage), Math.min(total, (p + 1) * perPage));

        Linha eu = null;
        for (Linha l : olhados) if (l.uuid().equals(uuidEu)) { eu = l; break; }

        long falta = 0; Linha acima = null;
        if (eu != null && eu.pos() > 1) { // 1º colocado não tem ninguém acima
            // pos is 1-based, so the line above sits at index pos - 2.
            acima = olhados.get(eu.pos() - 2);
            // With pdlPorDegrau 100, the line above at degrau 5, pdl 40 (540) and mine at 500 give
            // falta 41. Equal totals still give 1.
            falta = Math.max(1L, acima.absoluto(pdlPorDegrau) - eu.absoluto(pdlPorDegrau) + 1L);
        }
        return new Pagina(p, paginas, total, List.copyOf(fatia), eu, falta, acima);
    }

    /** A página onde {@code uuid} cai DENTRO do {@code filtro} (0-based); 0 se não estiver. */
    public static int paginaDe(List<Linha> placar, Predicate<Linha> filtro, String uuid, int perPage) {
        int i = 0;
        for (Linha l : placar) {
            if (!filtro.test(l)) continue;
            // Counts only filtered lines: filtered index 45 at 20 per page is page 2.
            if (l.uuid().equals(uuid)) return i / perPage;
            i++;
        }
        // An absent uuid gives the same result as being on the first page.
        return 0;
    }

    /**
     * Destaques do placar: top 3 por {@code maiorSequencia}, por {@code zebras} e por {@code partidas}.
     * Critério com ≤0 não conta como destaque.
     */
    public record Recorde(String tipo, int pos, String uuid, String nome, int valor) {}

    public static List<Recorde> recordes(List<Linha> linhas) {
        ArrayList<Recorde> out = new ArrayList<>();
        recorde(out, Ids.P_SEQUENCIA, linhas, Linha::maiorSequencia);
        recorde(out, "zebras", linhas, Linha::zebras);
        recorde(out, "partidas", linhas, Linha::partidas);
        return out;
    }

    private static void recorde(List<Recorde> out, String tipo, List<Linha> linhas,
                                java.util.function.ToIntFunction<Linha> medida) {
        // Works on a copy, so the caller's list keeps its order.
        List<Linha> s = new ArrayList<>(linhas);
        s.removeIf(l -> medida.applyAsInt(l) <= 0);
        // Ties are broken by board position, so the better-ranked player comes first.
        s.sort(Comparator.comparingInt(medida).reversed().thenComparingInt(Linha::pos));
        // At most three per type, and fewer when not enough lines have a positive value.
        for (int i = 0; i < Math.min(3, s.size()); i++)
            out.add(new Recorde(tipo, i + 1, s.get(i).uuid(), s.get(i).nome(), medida.applyAsInt(s.get(i))));
    }
}
