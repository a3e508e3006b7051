package com.dragonminez.champions.torneio.servidor.dominio;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Sorteio de chaves e grupos. Com proteção, evita que unidades com marcas em comum se enfrentem
 * no primeiro confronto (ou caiam na mesma caixa) e equilibra as marcas entre as metades da chave.
 */
public final class Sorteio {

    /**
     * The weights rank the swap cost: first-round conflicts first, then byes given to units
     * outside the top seeds, then half balance. Seed distance counts with weight 1.
     */
    private static final int PESO_CONFLITO = 10_000;
    private static final int PESO_PASSE = 1_000;
    private static final int PESO_METADE = 100;

    private Sorteio() {
    }

    public enum Modo {
        ALEATORIO, PODER, ORDEM
    }

    /** A chave montada, com as contagens de conflitos e de desequilíbrio do arranjo. */
    public record Resultado(Chave chave, int conflitos, int desequilibrio) {
    }

    /**
     * Posições sorteadas (null = bye), a semente de cada posição e as contagens de conflitos e de
     * desequilíbrio.
     */
    public record Posicoes(List<Unidade> posicoes, int[] sementes, int conflitos, int desequilibrio) {
    }

    public static Resultado sortear(List<Inscricao> inscritos, boolean porPoder,
                                    boolean protecao, Random rnd) {
        List<Unidade> unidades = new ArrayList<>();
        for (Inscricao i : inscritos) unidades.add(Unidade.de(i));
        Posicoes p = posicoes(unidades, porPoder ? Modo.PODER : Modo.ALEATORIO,
                protecao, rnd);
        Chave chave = Chave.simples(p.posicoes().size());
        chave.semearMataMata(p.posicoes(), p.sementes());
        aplicarSementes(inscritos, p);
        return new Resultado(chave, p.conflitos(), p.desequilibrio());
    }

    /** Grava em cada inscrito a semente da posição em que caiu (0 se não caiu em nenhuma). */
    public static void aplicarSementes(List<Inscricao> inscritos, Posicoes p) {
        java.util.Map<UUID, Integer> seeds = new java.util.HashMap<>();
        for (int i = 0; i < p.posicoes().size(); i++) {
            Unidade u = p.posicoes().get(i);
            // Every member of a unit gets the seed of the unit's slot. In random mode all seeds
            // are 0.
            if (u != null) for (UUID m : u.membros()) seeds.put(m, p.sementes()[i]);
        }
        // Inscriptions not found in any slot are reset to 0.
        for (Inscricao i : inscritos) i.semente = seeds.getOrDefault(i.uuid, 0);
    }

    /**
     * A ordem de semeadura: por poder (maior primeiro, desempate por chegada e id), embaralhada ou
     * a ordem recebida.
     */
    static List<Unidade> ordenar(List<Unidade> unidades, Modo modo, Random rnd) {
        // Sorts a copy, so the caller's list keeps its order.
        List<Unidade> ordem = new ArrayList<>(unidades);
        switch (modo) {
            // Null power counts as zero. Ties go to the smaller quando, then to the id text.
            case PODER -> ordem.sort(Comparator
                    .comparing((Unidade u) -> u.poder() == null ? BigInteger.ZERO : u.poder())
                    .reversed()
                    .thenComparingLong(Unidade::quando)
                    .thenComparing(u -> String.valueOf(u.id())));
            case ALEATORIO -> Collections.shuffle(ordem, rnd);
            case ORDEM -> {
            }
        }
        return ordem;
    }

    /**
     * As posições na chave, sem montá-la: semeia pela ordem e, com proteção, otimiza o arranjo.
     */
    public static Posicoes posicoes(List<Unidade> unidades, Modo modo, boolean protecao,
                                    Random rnd) {
        List<Unidade> ordem = ordenar(unidades, modo, rnd);
        int n = ordem.size();
        int potencia = Chave.potenciaDe2(Math.max(2, n));
        int[] semeadoEm = Chave.ordemSementes(potencia);

        // at[p] = índice em `ordem` da unidade no slot p da chave (-1 = bye)
        int[] at = new int[potencia];
        int[] sementePor = new int[n]; // colocação, 1-based, por índice de `ordem`
        for (int i = 0; i < n; i++) sementePor[i] = i + 1;
        for (int p = 0; p < potencia; p++) {
            int semente = semeadoEm[p];
            // Seeds beyond the unit count become byes: with 6 units in an 8-slot bracket, the
            // slots for seeds 7 and 8 stay empty.
            at[p] = semente <= n ? semente - 1 : -1;
        }

        Marcas marcas = new Marcas(ordem);
        // só fora do modo aleatório a ordem é de semeadura
        boolean semeadoUtil = modo != Modo.ALEATORIO;

        // With fewer than three units nothing is rearranged. potencia - n is the number of byes,
        // which the top seeds are meant to receive.
        if (protecao && n >= 3) {
            otimizar(at, sementePor, semeadoEm, marcas, semeadoUtil, potencia - n, rnd);
        }

        List<Unidade> resultado = new ArrayList<>(potencia);
        int[] sementes = new int[potencia];
        for (int p = 0; p < potencia; p++) {
            resultado.add(at[p] < 0 ? null : ordem.get(at[p]));
            // bye e sorteio aleatório ficam sem semente
            sementes[p] = at[p] < 0 || !semeadoUtil ? 0 : sementePor[at[p]];
        }
        return new Posicoes(resultado, sementes, conflitos(at, marcas), desequilibrio(at, marcas, potencia));
    }

    /** As marcas compartilhadas por duas ou mais unidades, convertidas em ids inteiros. */
    static final class Marcas {
        final int[][] de;      // unidade → ids das marcas
        final int[] tamanho;   // id → quantas unidades a carregam

        Marcas(List<Unidade> ordem) {
            Map<String, Integer> carga = new HashMap<>();
            for (Unidade u : ordem) for (String c : u.chaves()) carga.merge(c, 1, Integer::sum);
            Map<String, Integer> ids = new HashMap<>();
            List<Integer> tam = new ArrayList<>();
            this.de = new int[ordem.size()][];
            for (int e = 0; e < ordem.size(); e++) {
                List<Integer> mine = new ArrayList<>();
                for (String c : ordem.get(e).chaves()) {
                    if (carga.get(c) < 2) continue; // marca sem par não gera conflito
                    int id = ids.computeIfAbsent(c, k -> {
                        tam.add(carga.get(k));
                        return tam.size() - 1;
                    });
                    if (!mine.contains(id)) mine.add(id);
                }
                this.de[e] = mine.stream().mapToInt(Integer::intValue).toArray();
            }
            this.tamanho = tam.stream().mapToInt(Integer::intValue).toArray();
        }

        boolean conflito(int a, int b) {
            if (a < 0 || b < 0) return false;
            for (int ca : de[a]) for (int cb : de[b]) if (ca == cb) return true;
            return false;
        }
    }

    static int conflitos(int[] posicoes, Marcas marcas) {
        int conflitos = 0;
        // First-round matches are the slot pairs 0-1, 2-3, and so on.
        for (int p = 0; p + 1 < posicoes.length; p += 2)
            if (marcas.conflito(posicoes[p], posicoes[p + 1])) conflitos++;
        return conflitos;
    }

    static int desequilibrio(int[] posicoes, Marcas marcas, int potencia) {
        int[] cima = new int[marcas.tamanho.length];
        int[] baixo = new int[marcas.tamanho.length];
        for (int p = 0; p < potencia; p++) {
            int e = posicoes[p];
            if (e < 0) continue;
            for (int id : marcas.de[e]) {
                if (p < potencia / 2) cima[id]++;
                else baixo[id]++;
            }
        }
        int d = 0;
        for (int id = 0; id < marcas.tamanho.length; id++)
            d += Math.max(0, Math.abs(cima[id] - baixo[id]) - marcas.tamanho[id] % 2);
        return d;
    }

    /**
     * Busca local: troca pares de posições ocupadas sempre que o custo (conflitos no primeiro
     * confronto, byes, equilíbrio das metades e distância das sementes) cai, em até 40 passadas.
     */
    private static void otimizar(int[] at, int[] sementePor, int[] semeadoEm, Marcas marcas,
                                  boolean semeado, int passes, Random rnd) {
        int p = at.length;
        int[] cima = new int[marcas.tamanho.length];
        int[] baixo = new int[marcas.tamanho.length];
        // Only occupied slots are swapped, so byes stay in their slots and units move in and out
        // of them.
        List<Integer> umbrais = new ArrayList<>(); // posições que carregam alguém
        for (int pos = 0; pos < p; pos++) {
            int e = at[pos];
            if (e < 0) continue;
            umbrais.add(pos);
            for (int id : marcas.de[e]) {
                if (pos < p / 2) cima[id]++;
                else baixo[id]++;
            }
        }

        for (int vuelta = 0; vuelta < 40; vuelta++) {
            boolean melhorou = false;
            List<Integer> comA = new ArrayList<>(umbrais);
            List<Integer> comB = new ArrayList<>(umbrais);
            // The candidate order is shuffled on every pass, so the result depends on rnd even in
            // seeded mode.
            Collections.shuffle(comA, rnd);
            Collections.shuffle(comB, rnd);
            for (int pA : comA) for (int pB : comB) {
                // Swapping the two sides of one match keeps the same pairing, so it is skipped.
                if (pA == pB || (pA ^ 1) == pB) continue;
                long delta = delta(at, sementePor, semeadoEm, marcas, cima, baixo, pA, pB, semeado, passes);
                // Improving swaps are applied at once, so later candidates in the same pass are
                // measured against the updated arrangement.
                if (delta < 0) {
                    trocar(at, marcas, cima, baixo, pA, pB);
                    melhorou = true;
                }
            }
            if (!melhorou) break;
        }
    }

    /**
     * A variação de custo ao trocar dois slots: conflitos de confronto, equilíbrio das metades e,
     * quando semeado, byes para quem não deveria recebê-los e a distância das sementes.
     */
    private static long delta(int[] at, int[] sementePor, int[] semeadoEm, Marcas marcas,
                              int[] cima, int[] baixo, int pa, int pb, boolean semeado, int passes) {
        int e1 = at[pa], e2 = at[pb];
        // pa ^ 1 is the first-round opponent slot of pa.
        int c1 = at[pa ^ 1], c2 = at[pb ^ 1];
        long delta = 0;
        int antes = (marcas.conflito(e1, c1) ? 1 : 0) + (marcas.conflito(e2, c2) ? 1 : 0);
        int depois = (marcas.conflito(e2, c1) ? 1 : 0) + (marcas.conflito(e1, c2) ? 1 : 0);
        delta += (long) PESO_CONFLITO * (depois - antes);

        int half = at.length / 2;
        boolean metade1 = pa < half, metade2 = pb < half;
        // Half balance only changes when the swap crosses halves.
        if (metade1 != metade2) delta += (long) PESO_METADE
                * deltaMetades(marcas, cima, baixo, e1, e2, metade1);

        if (semeado) {
            // A unit facing a bye costs extra unless its seed is within the number of byes. With 2
            // byes, only seeds 1 and 2 may face one for free.
            int antesP = (c1 < 0 && sementePor[e1] > passes ? 1 : 0) + (c2 < 0 && sementePor[e2] > passes ? 1 : 0);
            int depoisP = (c1 < 0 && sementePor[e2] > passes ? 1 : 0) + (c2 < 0 && sementePor[e1] > passes ? 1 : 0);
            delta += (long) PESO_PASSE * (depoisP - antesP);
            // distância entre a colocação de cada unidade e a semente do slot onde cai
            delta += Math.abs(sementePor[e1] - semeadoEm[pb]) + Math.abs(sementePor[e2] - semeadoEm[pa])
                    - Math.abs(sementePor[e1] - semeadoEm[pa]) - Math.abs(sementePor[e2] - semeadoEm[pb]);
        }
        return delta;
    }

    /** O Δ do critério de desequilíbrio: só as marcas que trocam de metade contam. */
    private static int deltaMetades(Marcas marcas, int[] cima, int[] baixo, int e1, int e2,
                                    boolean cimaAgora) {
        // e1 leaves its half and e2 enters it, so a mark both carry cancels out.
        HashMap<Integer, int[]> mudou = new HashMap<>(4);
        for (int id : marcas.de[e1]) {
            int[] d = mudou.computeIfAbsent(id, k -> new int[2]);
            if (cimaAgora) {
                d[0]--;
                d[1]++;
            } else {
                d[0]++;
                d[1]--;
            }
        }
        for (int id : marcas.de[e2]) {
            int[] d = mudou.computeIfAbsent(id, k -> new int[2]);
            if (cimaAgora) {
                d[0]++;
                d[1]--;
            } else {
                d[0]--;
                d[1]++;
            }
        }
        int d = 0;
        for (Map.Entry<Integer, int[]> m : mudou.entrySet()) {
            int id = m.getKey();
            int antes = Math.max(0, Math.abs(cima[id] - baixo[id]) - marcas.tamanho[id] % 2);
            int maisC = cima[id] + m.getValue()[0], maisB = baixo[id] + m.getValue()[1];
            d += Math.max(0, Math.abs(maisC - maisB) - marcas.tamanho[id] % 2) - antes;
        }
        return d;
    }

    /** Troca dois slots e atualiza o cache das metades, num golpe só. */
    private static void trocar(int[] at, Marcas marcas, int[] cima, int[] baixo, int pa, int pb) {
        int half = at.length / 2;
        boolean metade1 = pa < half, metade2 = pb < half;
        int e1 = at[pa], e2 = at[pb];
        // Counts only move when the units cross halves. e1 and e2 are read before the slots are
        // overwritten.
        if (metade1 != metade2) {
            mover(marcas, cima, baixo, e1, metade1);
            mover(marcas, cima, baixo, e2, metade2);
        }
        at[pa] = e2;
        at[pb] = e1;
    }

    /** Tira uma unidade de uma metade (do cache) e a põe na outra. */
    private static void mover(Marcas marcas, int[] cima, int[] baixo, int e, boolean deCima) {
        for (int id : marcas.de[e]) {
            if (deCima) {
                cima[id]--;
                baixo[id]++;
            } else {
                cima[id]++;
                baixo[id]--;
            }
        }
    }

    /**
     * Reparte as unidades em caixas por serpentina (1,2,3,...,G,G,...,3,2,1,1,...) e, com proteção,
     * troca unidades entre caixas enquanto isso reduzir os conflitos.
     */
    public static List<List<Unidade>> distribuir(List<Unidade> unidades, int caixas, Modo modo,
                                                 boolean protecao, Random rnd) {
        List<Unidade> ordem = ordenar(unidades, modo, rnd);
        int total = ordem.size();
        // The box count is kept between 1 and the number of units. With no units there is one
        // empty box.
        int g = Math.max(1, Math.min(caixas, Math.max(1, total)));
        // distribuição em serpentina
        int[] caixa = new int[total];
        for (int i = 0; i < total; i++) {
            int volta = i / g, pos = i % g;
            // Serpentine: with 3 boxes, units 0 to 5 go to boxes 0, 1, 2, 2, 1, 0.
            caixa[i] = volta % 2 == 0 ? pos : g - 1 - pos;
        }
        if (protecao && total >= 3 && g >= 2) {
            Marcas marcas = new Marcas(ordem);
            boolean temMarcas = false;
            // Without any shared mark there is nothing to resolve, so the search is skipped.
            for (int[] deste : marcas.de) if (deste.length > 0) {
                temMarcas = true;
                break;
            }
            // com semeadura, só troca unidades da mesma volta da serpentina
            boolean semeado = modo != Modo.ALEATORIO;
            for (int vuelta = 0; temMarcas && vuelta < 40; vuelta++) {
                boolean melhorou = false;
                for (int a = 0; a < total; a++) for (int b = a + 1; b < total; b++) {
                    int ca = caixa[a], cb = caixa[b];
                    // In seeded mode only units from the same serpentine round are swapped, so
                    // each box keeps at most one unit per round.
                    if (ca == cb || (semeado && a / g != b / g)) continue;
                    int antes = conflitosNa(caixa, marcas, a, ca, a) + conflitosNa(caixa, marcas, b, cb, b);
                    // After the swap a sits in b's box and b in a's. Each count leaves out the
                    // partner, since it is moving away.
                    int depois = conflitosNa(caixa, marcas, a, cb, b) + conflitosNa(caixa, marcas, b, ca, a);
                    if (depois < antes) {
                        caixa[a] = cb;
                        caixa[b] = ca;
                        melhorou = true;
                    }
                }
                if (!melhorou) break;
            }
        }
        List<List<Unidade>> grupo = new ArrayList<>();
        for (int i = 0; i < g; i++) grupo.add(new ArrayList<>());
        for (int i = 0; i < total; i++) grupo.get(caixa[i]).add(ordem.get(i));
        return grupo;
    }

    /**
     * Quantos conflitos uma entrada tem na caixa {@code caixaAlvo}, sem contar a si mesma nem
     * {@code menos} — para conferir a conta antes/depois de mexer numa entrada.
     */
    static int conflitosNa(int[] caixa, Marcas marcas, int entrada, int caixaAlvo,
                           int menos) {
        if (marcas.de[entrada].length == 0) return 0;
        int conflitos = 0;
        for (int outro = 0; outro < caixa.length; outro++)
            if (outro != entrada && outro != menos && caixa[outro] == caixaAlvo
                    && marcas.conflito(entrada, outro)) conflitos++;
        return conflitos;
    }

    /** Quantos pares em conflito uma distribuição deixa dentro da mesma caixa. */
    public static int conflitosEmCaixas(List<List<Unidade>> caixas) {
        int conflitos = 0;
        for (List<Unidade> caixa : caixas) for (int i = 0; i < caixa.size(); i++)
            for (int j = i + 1; j < caixa.size(); j++)
                if (caixa.get(i).conflita(caixa.get(j))) conflitos++;
        return conflitos;
    }
}
