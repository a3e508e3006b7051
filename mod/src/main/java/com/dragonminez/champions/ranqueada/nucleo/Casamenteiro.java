/*
 * Pairs waiting queue entries into ranked match proposals. casar keeps the unpaused, non-empty
 * entries and orders them oldest first, with ties broken by id. Each entry not yet used then acts
 * as pivot: queue 1 goes to times and any other queue goes to solo. A pivot's rating window comes
 * from janelaDe, candidates are filtered by conflito, and a choice is ranked by mesmoPar, then
 * power gap, then rating gap. The ids of every entry in an accepted proposal go into a shared used
 * set, so no entry lands in two proposals in one pass; the class itself holds no state.
 */
package com.dragonminez.champions.ranqueada.nucleo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Casamenteiro {
    private Casamenteiro() {}

    /**
     * Snapshot of one queued player. The compact constructor turns null strings into empty ones,
     * which conflito treats as "no value", and stores immutable copies of the recent-clan set and
     * the per-opponent 24h meeting counts.
     */
    public record Jogador(String uuid, String nome, double nota,
                          double logPoder, String ip, String subRede, String cla,
                          Set<String> clasRecentes, int degrau, boolean celestial,
                          int sequencia, Map<String, Integer> encontros24h) {

        public Jogador {
            nome = nome == null ? "" : nome;
            ip = ip == null ? "" : ip;
            subRede = subRede == null ? "" : subRede;
            cla = cla == null ? "" : cla;
            clasRecentes = clasRecentes == null ? Set.of() : Set.copyOf(clasRecentes);
            encontros24h = encontros24h == null ? Map.of() : Map.copyOf(encontros24h);
        }
    }

    /**
     * One queue ticket: a solo player or a premade group, with its queue code (1 for teams,
     * anything else solo), its enqueue time in ms and flags; casar skips pausada entries. Members
     * are copied into an immutable list, so a null list becomes empty.
     */
    public record Entrada(String id, int fila, List<Jogador> membros,
                          long desdeMs, boolean distante, boolean pausada) {

        public Entrada {
            membros = membros == null ? List.of() : List.copyOf(membros);
        }

        public int tamanho() {
            return membros.size();
        }

        public boolean grupo() {
            return membros.size() > 1;
        }

        /**
         * Plain average of member ratings, 0.0 for an empty entry; times uses it only to sort
         * candidates by closeness to the pivot.
         */
        public double notaMedia() {
            double soma = 0.0;
            for (Jogador j : membros) soma += j.nota();
            return membros.isEmpty() ? 0.0 : soma / membros.size();
        }
    }

    /**
     * Which formats may currently form: solo gates 1v1, while dois and tres gate 2v2 and 3v3 in
     * times.
     */
    public record Abertos(boolean solo, boolean dois, boolean tres) {}

    /**
     * A proposed match. distante is set when the side gap exceeds janelaMax, and semValor when the
     * chosen players hit the same-pair limit; notaA and notaB are the side ratings used for the
     * decision.
     */
    public record Proposta(int fila, String formato,
                           List<Entrada> ladoA, List<Entrada> ladoB,
                           boolean distante, boolean semValor,
                           double notaA, double notaB) {

        public List<Jogador> jogadoresA() {
            List<Jogador> l = new ArrayList<>();
            for (Entrada e : ladoA) l.addAll(e.membros());
            return l;
        }

        public List<Jogador> jogadoresB() {
            List<Jogador> l = new ArrayList<>();
            for (Entrada e : ladoB) l.addAll(e.membros());
            return l;
        }

        /**
         * Side A entries followed by side B; casar marks every one of them as used.
         */
        public List<Entrada> entradas() {
            List<Entrada> l = new ArrayList<>(ladoA);
            l.addAll(ladoB);
            return l;
        }
    }

    /**
     * The window widens by janelaPasso for each full janelaSegundos waited, capped at janelaMax; a
     * negative wait counts as zero, and a step length below 1 is treated as 1. E.g. initial 50,
     * step 25 every 30 s, 95 s waited: 95/30 = 3 steps, so 50 + 75 = 125 unless the cap is lower.
     */
    public static double janela(RanqRegras regras, long esperaMs) {
        long faixa = Math.max(0L, esperaMs) / 1000L / Math.max(1, regras.fila.janelaSegundos);
        return Math.min(regras.fila.janelaMax, regras.fila.janelaInicial + faixa * regras.fila.janelaPasso);
    }

    /**
     * An entry flagged distante that has waited at least calmaSegundos gets an unbounded window,
     * so any rating gap passes.
     */
    static double janelaDe(RanqRegras regras, Entrada entrada, long agora) {
        long espera = agora - entrada.desdeMs();
        if (entrada.distante() && espera >= regras.fila.calmaSegundos * 1000L) return Double.MAX_VALUE;
        return janela(regras, espera);
    }

    /**
     * True when the two players must not face each other: same uuid, same IP or subnet when those
     * checks are on, same clan, or either one's clan in the other's recent clans. Empty strings
     * never match, so players without IP or clan data are not blocked by those rules.
     */
    public static boolean conflito(RanqRegras regras, Jogador a, Jogador b) {
        if (a.uuid().equals(b.uuid())) return true;
        if (regras.antiAbuso.ipBloqueio && !a.ip().isEmpty() && a.ip().equals(b.ip())) return true;
        if (regras.antiAbuso.ipSubRede && !a.subRede().isEmpty() && a.subRede().equals(b.subRede())) return true;
        if (!a.cla().isEmpty() && a.cla().equals(b.cla())) return true;
        if (!a.cla().isEmpty() && b.clasRecentes().contains(a.cla())) return true;
        if (!b.cla().isEmpty() && a.clasRecentes().contains(b.cla())) return true;
        return false;
    }

    /**
     * Checked in both directions because each player carries their own counts, and the two counts
     * may differ.
     */
    public static boolean mesmoPar(RanqRegras regras, Jogador a, Jogador b) {
        return a.encontros24h().getOrDefault(b.uuid(), 0) >= regras.antiAbuso.mesmoParMax24h
                || b.encontros24h().getOrDefault(a.uuid(), 0) >= regras.antiAbuso.mesmoParMax24h;
    }

    /**
     * Average member rating plus grupoBonusNota for every player who came in a multi-player entry.
     * E.g. a duo at 1000 and 1100 plus a solo at 1300: the average is 1133.3, plus 2 × bonus.
     */
    public static double notaLado(RanqRegras regras, List<Entrada> lado) {
        double soma = 0.0;
        int total = 0;
        int emGrupo = 0;
        for (Entrada e : lado) {
            for (Jogador j : e.membros()) {
                soma += j.nota();
                total++;
            }
            if (e.grupo()) emGrupo += e.tamanho();
        }
        return total == 0 ? 0.0 : soma / total + emGrupo * regras.fila.grupoBonusNota;
    }

    /**
     * Mean logPoder over all players on the side, or 0.0 when the side is empty.
     */
    static double poderLado(List<Entrada> lado) {
        double soma = 0.0;
        int total = 0;
        for (Entrada e : lado) {
            for (Jogador j : e.membros()) {
                soma += j.logPoder();
                total++;
            }
        }
        return total == 0 ? 0.0 : soma / total;
    }

    public static List<Proposta> casar(RanqRegras regras, List<Entrada> entradas, long agora, Abertos abertos) {
        List<Entrada> aguardando = new ArrayList<>();
        for (Entrada e : entradas) {
            if (!e.pausada() && !e.membros().isEmpty()) aguardando.add(e);
        }
        // Oldest first, so the longest waiters pick opponents before newer entries do; id breaks
        // ties so the results are repeatable.
        aguardando.sort(Comparator.comparingLong(Entrada::desdeMs).thenComparing(Entrada::id));

        Set<String> usados = new HashSet<>();
        List<Proposta> propostas = new ArrayList<>();

        for (Entrada eixo : aguardando) {
            if (usados.contains(eixo.id())) continue;
            Proposta p = eixo.fila() == 1
                    ? times(regras, eixo, aguardando, usados, agora, abertos)
                    : solo(regras, eixo, aguardando, usados, agora, abertos);
            if (p == null) continue;
            // Marking these ids here is what stops later pivots and later candidate scans from
            // reusing the entries.
            for (Entrada usada : p.entradas()) usados.add(usada.id());
            propostas.add(p);
        }
        return propostas;
    }

    /**
     * Finds a 1v1 opponent for a single-player pivot. Only the pivot's own window bounds the
     * rating gap, not the candidate's.
     */
    private static Proposta solo(RanqRegras regras, Entrada a, List<Entrada> aguardando,
                                 Set<String> usados, long agora, Abertos abertos) {
        if (!abertos.solo() || a.tamanho() != 1) return null;
        Jogador ja = a.membros().get(0);
        double janela = janelaDe(regras, a, agora);
        Entrada melhor = null;
        boolean melhorParado = true;
        double melhorPoder = Double.MAX_VALUE;
        double melhorDif = Double.MAX_VALUE;
        for (Entrada b : aguardando) {
            if (b == a || usados.contains(b.id()) || b.fila() != 0 || b.tamanho() != 1) continue;
            Jogador jb = b.membros().get(0);
            if (conflito(regras, ja, jb)) continue;
            double dif = Math.abs(ja.nota() - jb.nota());
            if (dif > janela) continue;
            boolean parado = mesmoPar(regras, ja, jb);
            // The power gap is rounded to steps of 0.05 so that near-equal gaps tie and the rating
            // gap decides; e.g. 0.31 and 0.32 both become 0.3.
            double poder = Math.round(Math.abs(ja.logPoder() - jb.logPoder()) * 20.0) / 20.0;
            // Preference order: any match over none, a pair below the repeat limit over a repeated
            // one, then the smaller rounded power gap, then the smaller rating gap. Full ties keep
            // the earlier, older candidate.
            boolean melhora = melhor == null
                    || (melhorParado && !parado)
                    || (parado == melhorParado && (poder < melhorPoder
                    || (poder == melhorPoder && dif < melhorDif)));
            if (melhora) {
                melhor = b;
                melhorParado = parado;
                melhorPoder = poder;
                melhorDif = dif;
            }
        }
        if (melhor == null) return null;
        // A repeated pair is accepted only after the pivot has waited filaVaziaSegundos; before
        // that the pivot stays in the queue.
        if (melhorParado && agora - a.desdeMs() < regras.fila.filaVaziaSegundos * 1000L) return null;
        Jogador jb = melhor.membros().get(0);
        return new Proposta(0, "1v1", List.of(a), List.of(melhor),
                Math.abs(ja.nota() - jb.nota()) > regras.fila.janelaMax, melhorParado, ja.nota(), jb.nota());
    }

    /**
     * Builds a team match around the pivot, trying 3v3 before 2v2 and returning the first format
     * that yields a valid split; a three-player pivot can only go 3v3.
     */
    private static Proposta times(RanqRegras regras, Entrada a, List<Entrada> aguardando,
                                  Set<String> usados, long agora, Abertos abertos) {
        List<Integer> especies = new ArrayList<>();
        if (a.tamanho() == 3) {
            if (abertos.tres()) especies.add(3);
        } else {
            if (abertos.tres()) especies.add(3);
            if (abertos.dois()) especies.add(2);
        }
        double janela = janelaDe(regras, a, agora);
        for (int alvo : especies) {
            if (a.tamanho() > alvo) continue;
            List<Entrada> candidatas = new ArrayList<>();
            for (Entrada b : aguardando) {
                if (b == a || usados.contains(b.id()) || b.fila() != 1) continue;
                if (b.tamanho() > alvo) continue;
                if (alvo == 2 && b.tamanho() == 3) continue;
                candidatas.add(b);
            }
            double media = a.notaMedia();
            candidatas.sort(Comparator
                    .comparingDouble((Entrada e) -> Math.abs(e.notaMedia() - media))
                    .thenComparingLong(Entrada::desdeMs));
            // Only the 12 closest candidates are combined, which keeps the nested subset search
            // bounded.
            if (candidatas.size() > 12) candidatas = new ArrayList<>(candidatas.subList(0, 12));

            Escolha melhor = null;
            // Side A is the pivot plus entries that add up to the missing player count, and side B
            // is built from the remaining candidates up to the full size. With a full pivot
            // necessario is 0, so the only side A is the pivot alone.
            int necessario = alvo - a.tamanho();
            for (List<Entrada> escolhidas : combinacoes(candidatas, necessario)) {
                List<Entrada> ladoA = new ArrayList<>();
                ladoA.add(a);
                ladoA.addAll(escolhidas);
                List<Entrada> resto = new ArrayList<>(candidatas);
                resto.removeAll(escolhidas);
                for (List<Entrada> ladoB : combinacoes(resto, alvo)) {
                    if (ladoB.isEmpty()) continue;
                    if (cruzaConflito(regras, ladoA, ladoB)) continue;
                    double na = notaLado(regras, ladoA);
                    double nb = notaLado(regras, ladoB);
                    double dif = Math.abs(na - nb);
                    if (dif > janela) continue;
                    boolean parado = cruzaMesmoPar(regras, ladoA, ladoB);
                    double poder = Math.round(Math.abs(poderLado(ladoA) - poderLado(ladoB)) * 20.0) / 20.0;
                    Escolha candidata = new Escolha(ladoA, ladoB, parado, poder, dif, na, nb);
                    // The strict comparison keeps the first-found split on ties.
                    if (melhor == null || candidata.melhorQue(melhor)) melhor = candidata;
                }
            }
            if (melhor == null) continue;
            // Same wait rule as in solo, but here it falls through to the next format instead of
            // giving up.
            if (melhor.semValor && agora - a.desdeMs() < regras.fila.filaVaziaSegundos * 1000L) continue;
            return new Proposta(1, alvo + "v" + alvo,
                    List.copyOf(melhor.a), List.copyOf(melhor.b),
                    melhor.dif > regras.fila.janelaMax, melhor.semValor, melhor.na, melhor.nb);
        }
        return null;
    }

    /**
     * A candidate team split; melhorQue prefers no repeated pair first, then the smaller rounded
     * power gap, then the smaller rating gap.
     */
    private record Escolha(List<Entrada> a, List<Entrada> b, boolean semValor, double poder,
                           double dif, double na, double nb) {
        boolean melhorQue(Escolha outra) {
            if (semValor != outra.semValor) return !semValor;
            if (poder != outra.poder) return poder < outra.poder;
            return dif < outra.dif;
        }
    }

    /**
     * A single conflicting cross-team player pair rejects the whole split.
     */
    static boolean cruzaConflito(RanqRegras regras, List<Entrada> ladoA, List<Entrada> ladoB) {
        for (Entrada ea : ladoA) {
            for (Jogador ja : ea.membros()) {
                for (Entrada eb : ladoB) {
                    for (Jogador jb : eb.membros()) {
                        if (conflito(regras, ja, jb)) return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Flags the split as repeated when any cross-team player pair hits the 24h limit.
     */
    static boolean cruzaMesmoPar(RanqRegras regras, List<Entrada> ladoA, List<Entrada> ladoB) {
        for (Entrada ea : ladoA) {
            for (Jogador ja : ea.membros()) {
                for (Entrada eb : ladoB) {
                    for (Jogador jb : eb.membros()) {
                        if (mesmoPar(regras, ja, jb)) return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Lists all subsets of candidates, in list order, whose entry sizes add up exactly to soma; a
     * non-positive soma gives one empty subset. E.g. sizes [1,2,1] with soma 2 give {first, third}
     * and then {second}.
     */
    static List<List<Entrada>> combinacoes(List<Entrada> candidatas, int soma) {
        List<List<Entrada>> resultado = new ArrayList<>();
        if (soma <= 0) {
            resultado.add(List.of());
            return resultado;
        }
        combinar(candidatas, 0, soma, new ArrayList<>(), resultado);
        return resultado;
    }

    private static void combinar(List<Entrada> candidatas, int inicio, int restante,
                                 List<Entrada> atual, List<List<Entrada>> resultado) {
        if (restante == 0) {
            // The list is copied because atual keeps changing as the recursion backtracks.
            resultado.add(List.copyOf(atual));
            return;
        }
        // Limits the search once enough combinations have been collected
        if (resultado.size() > 4000) return;
        for (int i = inicio; i < candidatas.size(); i++) {
            Entrada e = candidatas.get(i);
            // Entries larger than the remaining count are skipped, so no subset ever overshoots
            // soma.
            if (e.tamanho() <= restante) {
                atual.add(e);
                combinar(candidatas, i + 1, restante - e.tamanho(), atual, resultado);
                atual.remove(atual.size() - 1);
            }
        }
    }

    /**
     * Exponential moving average that gives the new sample a 20% weight; a non-positive media
     * means no history, so the sample is taken as is. E.g. media 100 and sample 200 give 120.
     */
    public static double novaMedia(double media, double amostra) {
        return media > 0.0 ? media * 0.8 + amostra * 0.2 : amostra;
    }
}
