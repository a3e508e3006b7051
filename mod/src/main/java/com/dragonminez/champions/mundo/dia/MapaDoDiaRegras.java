package com.dragonminez.champions.mundo.dia;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Regras puras do Mapa do Dia, sem RNG global: tudo parte da SEMENTE =
 * hash(dia BRT + salt + chave). Mesmo dia → mesmos destinos e mesmas tarefas,
 * independentemente da ordem de chamada.
 *
 * <p>Destinos do dia (um sorteio único por dia):</p>
 * <ul><li><b>Setor</b> — com anti-repetição (não repete o do dia anterior);</li>
 *     <li><b>Pontos</b> — embaralhados, preferindo os que não saíram no dia anterior;</li>
 *     <li><b>Planeta</b> — SEMPRE um dos corpos de {@link #CORPOS_FIXOS}, sem repetir os
 *     dos últimos dias; planetas do pool fora dessa lista ficam de fora;</li>
 *     <li><b>Universo</b> — sorteado entre os de menor glória na semana, sem repetir o do
 *     dia anterior.</li>
 * </ul>
 *
 * <p>Rito do dia por conta: até {@code n} tarefas sorteadas da pool ({@link #tarefas}). Quando
 * a conta tem um planeta-alvo ({@link #tarefasDaConta}) entra também a tarefa fixa
 * {@code planeta}, com o alvo da conta.</p>
 */
public final class MapaDoDiaRegras {

    /** Fuso do reset — fixo, pra não depender do relógio do servidor. */
    public static final ZoneId BRT = ZoneId.of("America/Sao_Paulo");

    /**
     * Os corpos SEMPRE disponíveis no sorteio diário do Mapa. Planetas do pool fora desta
     * lista ficam de fora do sorteio.
     */
    public static final List<String> CORPOS_FIXOS = List.of(
            "dragonminez:moon",
            "dragonminez:mars",
            "dragonminez:venus",
            "dragonminez:mercury",
            "dragonminez:europa",
            "dragonminez:titan",
            "dragonminez:vegeta");

    private MapaDoDiaRegras() {
    }

    /** Dia (BRT) vigente: antes da hora de virada ainda conta como o dia anterior. */
    public static LocalDate dia(long agoraMs, int horaVirada) {
        // Example with horaVirada 5: 03:00 BRT on the 10th is still day 9.
        ZonedDateTime z = Instant.ofEpochMilli(agoraMs).atZone(BRT);
        boolean jaVirou = z.getHour() >= horaVirada;
        return jaVirou ? z.toLocalDate() : z.toLocalDate().minusDays(1);
    }

    /** Início (epoch ms) do dia seguinte = próxima virada (horaVirada:00 BRT). */
    public static long proximaVirada(long agoraMs, int horaVirada) {
        LocalDate hoje = dia(agoraMs, horaVirada);
        // Example: at 03:00 on the 10th with horaVirada 5, the day is the 9th, so the next reset
        // is the 10th at 05:00 BRT.
        return hoje.plusDays(1).atTime(horaVirada, 0).atZone(BRT).toInstant().toEpochMilli();
    }

    /** Semente determinística (hash polinomial base 31 + mistura final) por dia + salt + chave. */
    public static long semente(String dia, String salMapa, String chave) {
        long h = 1125899906842597L;
        // The "|" separators keep ("ab","c") and ("a","bc") from hashing the same. A null salt or
        // key counts as empty.
        String texto = dia + "|" + (salMapa == null ? "" : salMapa) + "|" + (chave == null ? "" : chave);
        for (char ch : texto.toCharArray()) {
            // Overflow wraps silently in long arithmetic, and the result is still deterministic.
            h = h * 31L + ch;
        }
        // Mixes the high bits into the low ones.
        h ^= (h >>> 29);
        return h;
    }

    // --- Sorteio diário de destinos ---------------------------------------------------------

    /** Destinos do dia. */
    public static final class Sorteio {
        public String dia = "";
        public String setor = "";
        public List<String> pontos = new ArrayList<>();
        public String planeta = "";
        /** Universo do dia (1..; 0 = sem opção). */
        public int universo;
    }

    /**
     * Sorteia os destinos do dia.
     *
     * @param historicoAnt sorteios ANTERIORES (do mais antigo ao mais recente), para a
     *        anti-repetição de setor, pontos, planeta e universo.
     * @param planetaSemRepetirDias quantos dos sorteios anteriores o planeta não pode repetir.
     * @param gloriaSemana pontos da glória semanal por universo (só a ordem importa).
     * @param grupoEscolha tamanho do "fundo" da semana do qual o universo é sorteado.
     */
    public static Sorteio sortear(String dia, String salMapa,
            List<String> poolSetores, List<String> poolPontos, int qtdPontos,
            List<String> poolPlanetas, int planetaSemRepetirDias,
            Map<Integer, Long> gloriaSemana, Collection<Integer> universos,
            int grupoEscolha, List<Sorteio> historicoAnt) {
        // One Random feeds every draw in sequence (setor, pontos, planeta, universo), so
        // reordering or adding a draw changes all results for days already drawn.
        Random rng = new Random(semente(dia, salMapa, "mapa"));
        Sorteio ontem = historicoAnt == null || historicoAnt.isEmpty()
                ? null : historicoAnt.get(historicoAnt.size() - 1);
        Sorteio out = new Sorteio();
        out.dia = dia;

        // Setor: anti-repetição só do dia anterior.
        out.setor = escolher(rng, poolSetores, ontem == null ? Set.of() : Set.of(ontem.setor));

        // Pontos: embaralha e prefere os que não repetem o do dia anterior.
        List<String> livres = new ArrayList<>(distintos(poolPontos));
        Collections.shuffle(livres, rng);
        Set<String> ontemPontos = ontem == null ? Set.of() : new HashSet<>(ontem.pontos);
        List<String> escolhidos = new ArrayList<>();
        // First pass takes only points that did not appear yesterday.
        for (String p : livres) {
            if (escolhidos.size() >= qtdPontos) {
                break;
            }
            if (!ontemPontos.contains(p)) {
                escolhidos.add(p);
            }
        }
        // Second pass fills the remaining slots with any point, yesterday's included. The result
        // has min(qtdPontos, distinct points) entries and is empty when qtdPontos <= 0.
        for (String p : livres) {
            if (escolhidos.size() >= qtdPontos) {
                break;
            }
            if (!escolhidos.contains(p)) {
                escolhidos.add(p);
            }
        }
        out.pontos = escolhidos;

        // Planeta: sempre um dos corpos fixos, anti-repetição dos últimos X dias.
        List<String> planetas = new ArrayList<>();
        for (String c : distintos(poolPlanetas)) {
            // Normalizing first lets "moon" in the pool match "dragonminez:moon". Duplicates this
            // creates are removed later inside escolher.
            if (CORPOS_FIXOS.contains(normalizarCorpo(c))) {
                planetas.add(normalizarCorpo(c));
            }
        }
        Set<String> recentes = new HashSet<>();
        if (historicoAnt != null) {
            // Math.max(1, …) means a value of 0 or a negative value still avoids yesterday's
            // planet. The walk goes from the most recent draw backwards.
            for (int i = historicoAnt.size() - 1, k = 0;
                    i >= 0 && k < Math.max(1, planetaSemRepetirDias); i--, k++) {
                recentes.add(historicoAnt.get(i).planeta);
            }
        }
        out.planeta = escolher(rng, planetas, recentes);
        if (out.planeta.isEmpty() && ontem != null) {
            out.planeta = escolher(rng, planetas, Set.of(ontem.planeta));
        }

        // Universo do dia: entre os do fundo da semana, sem repetir o de ontem.
        out.universo = universo(rng, gloriaSemana, universos, grupoEscolha,
                ontem == null ? 0 : ontem.universo);
        return out;
    }

    /**
     * Sorteia o universo entre os {@code tamanhoFundo} de menor glória na semana (empate
     * desfeito pelo embaralhamento), sem repetir o universo de ontem quando houver mais de
     * um. Pontuação ausente conta como 0.
     */
    static int universo(Random rng, Map<Integer, Long> gloriaSemana, Collection<Integer> universos,
            int tamanhoFundo, int universoOntem) {
        // The LinkedHashSet removes duplicate ids.
        List<Integer> ordem = new ArrayList<>(new LinkedHashSet<>(universos == null ? List.of() : universos));
        // Null, zero and negative ids are dropped, so 0 can only mean that no option exists.
        ordem.removeIf(u -> u == null || u <= 0);
        if (ordem.isEmpty()) {
            return 0;
        }
        // Sorting before the shuffle makes the draw independent of the input collection's order.
        Collections.sort(ordem);
        Collections.shuffle(ordem, rng);
        // Menor pontuação primeiro; a ordem embaralhada só desempata.
        ordem.sort(Comparator.comparingLong(
                u -> gloriaSemana == null ? 0L : gloriaSemana.getOrDefault(u, 0L)));
        List<Integer> fundo = new ArrayList<>(ordem.subList(0, Math.min(Math.max(1, tamanhoFundo), ordem.size())));
        if (fundo.size() > 1) {
            // This is remove(Object), not remove(int index), and it is a no-op when yesterday's
            // universe is not in the bottom group. The size check means the group never becomes
            // empty.
            fundo.remove(Integer.valueOf(universoOntem)); // não repete o de ontem
        }
        return fundo.get(rng.nextInt(fundo.size()));
    }

    /** Escolhe um aleatório, evitando a lista de exclusão quando há alternativa. */
    private static String escolher(Random rng, List<String> candidatos, Set<String> evitar) {
        List<String> base = distintos(candidatos);
        if (base.isEmpty()) {
            return "";
        }
        List<String> filtrados = new ArrayList<>(base);
        // Every excluded value is removed. If nothing remains, the full list is used, so the
        // result is empty only when there are no candidates.
        filtrados.removeAll(evitar);
        if (filtrados.isEmpty()) {
            filtrados = base; // não há alternativa fora da exclusão
        }
        return filtrados.get(rng.nextInt(filtrados.size()));
    }

    private static List<String> distintos(List<String> lista) {
        List<String> out = new ArrayList<>();
        if (lista != null) {
            for (String s : lista) {
                if (s == null || s.isBlank()) {
                    continue;
                }
                if (!out.contains(s)) {
                    out.add(s);
                }
            }
        }
        // Ordem alfabética = base estável do sorteio (a config não depende da ordem de inserção).
        Collections.sort(out);
        return out;
    }

    /** Normaliza o id de corpo: trim/lower + namespace dragonminez quando não há namespace. */
    public static String normalizarCorpo(String corpo) {
        if (corpo == null) {
            return "";
        }
        String c = corpo.trim().toLowerCase(Locale.ROOT);
        return c.isEmpty() || c.contains(":") ? c : "dragonminez:" + c;
    }

    // --- Rito do dia (tarefas) --------------------------------------------------------------

    /** Uma tarefa do rito: tipo, meta, progresso ({@code feito}) e se já foi paga. */
    public static final class Tarefa {
        public String tipo = "";
        public int meta = 1;
        public int feito;
        public boolean pago;
        /** ID normalizado do objetivo concreto (só a tarefa "planeta" usa: o corpo-alvo da
         *  conta). Vazio = sem objetivo específico. */
        public String alvo = "";

        public Tarefa() {
        }

        public Tarefa(String tipo, int meta) {
            this.tipo = tipo;
            // A goal of at least 1 keeps a new task from being ready at feito = 0.
            this.meta = Math.max(1, meta);
        }

        public boolean pronta() {
            return feito >= meta;
        }
    }

    /** Tipo reservado da tarefa fixa do rito: o objetivo dela é o planeta-alvo da conta. */
    private static final String TIPO_PLANETA = "planeta";

    /**
     * Monta o rito: a tarefa fixa "planeta" (quando {@code temPlaneta} e a meta é positiva)
     * e depois tarefas DISTINTAS da pool, embaralhadas com semente por (dia, salMapa, conta,
     * caminho) — a mesma conta vê sempre o mesmo rito naquele dia — até somar {@code n}.
     */
    public static List<Tarefa> tarefas(String dia, String salMapa, String conta, String caminho,
            Map<String, Integer> pool, int n, boolean temPlaneta, int metaPlaneta) {
        List<Tarefa> out = new ArrayList<>();
        if (caminho == null || caminho.isEmpty() || n <= 0) {
            return out;
        }
        // The fixed task counts toward n: with n = 3 and a planet, only 2 pool tasks are drawn.
        if (temPlaneta && metaPlaneta > 0) {
            out.add(new Tarefa(TIPO_PLANETA, metaPlaneta));
        }
        // A tipo-"planeta" da pool NÃO entra no sorteio: ela só vem como tarefa fixa acima.
        Map<String, Integer> p = new LinkedHashMap<>();
        if (pool != null) {
            // Null keys and null or non-positive goals are dropped. Sorting by key gives the
            // shuffle the same starting order whatever the map's iteration order.
            pool.entrySet().stream()
                    .filter(e -> e.getKey() != null && !TIPO_PLANETA.equals(e.getKey())
                            && e.getValue() != null && e.getValue() > 0)
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(e -> p.put(e.getKey(), e.getValue()));
        }
        List<String> tipos = new ArrayList<>(p.keySet()); // ordem alfabética (estável)
        Random rng = new Random(semente(dia, salMapa, "rito|" + conta + "|" + caminho));
        Collections.shuffle(tipos, rng);
        for (String t : tipos) {
            if (out.size() >= n) {
                break;
            }
            out.add(new Tarefa(t, p.get(t)));
        }
        return out;
    }

    /**
     * Se os golpes recebidos no corpo cabem no limite: o limite do planeta (quando positivo
     * e finito) ou o geral. Limite não positivo = sem limite. Sem dado = cabe.
     */
    public static boolean cabe(String corpo, Double golpesRecebidos, double limiteGeral,
            Map<String, Double> limitePorPlaneta) {
        if (golpesRecebidos == null || golpesRecebidos.isNaN()) {
            return true; // sem dado: cabe
        }
        Double porPlaneta = limitePorPlaneta == null ? null : limitePorPlaneta.get(corpo);
        // A per-planet limit is used only when it is positive and finite; otherwise the general
        // limit applies.
        double lim = (porPlaneta != null && porPlaneta > 0.0 && Double.isFinite(porPlaneta))
                ? porPlaneta : limiteGeral;
        // The !(lim > 0.0) form also treats a NaN limit as "no limit".
        return !(lim > 0.0) || golpesRecebidos <= lim;
    }

    /**
     * O planeta-alvo DA CONTA: o do dia, se os golpes recebidos dela nele ainda couberem
     * no limite; senão, entre os corpos fixos da pool com golpes conhecidos que caibam,
     * prefere o já liberado e, depois, o de nível mais alto. ("" = nenhum.)
     */
    public static String planetaDaConta(String doDia, List<String> poolPlanetas,
            Map<String, Double> golpesRecebidos, Map<String, Integer> orbitas,
            Set<String> liberados, double limiteGeral, Map<String, Double> limitePorPlaneta) {
        String dia = normalizarCorpo(doDia);
        if (dia.isEmpty()) {
            return "";
        }
        if (cabe(dia, golpesRecebidos == null ? null : golpesRecebidos.get(dia),
                limiteGeral, limitePorPlaneta)) {
            return dia;
        }
        String melhor = "";
        int melhorOrb = Integer.MIN_VALUE;
        boolean melhorLiberado = false;
        for (String raw : distintos(poolPlanetas)) {
            String c = normalizarCorpo(raw);
            // The day's planet is skipped because it already failed the check above.
            if (!CORPOS_FIXOS.contains(c) || c.equals(dia)) {
                continue;
            }
            Double g = golpesRecebidos == null ? null : golpesRecebidos.get(c);
            // Unlike cabe, an unknown hit count rules out an alternative planet.
            if (g == null || !cabe(c, g, limiteGeral, limitePorPlaneta)) {
                continue;
            }
            boolean lib = liberados != null && liberados.contains(c);
            int orb = orbitas == null ? 0 : orbitas.getOrDefault(c, 0);
            // Being liberated outranks orbit level. The strict > keeps the first candidate, in
            // alphabetical order, when both are tied.
            if (melhor.isEmpty() || (lib && !melhorLiberado)
                    || (lib == melhorLiberado && orb > melhorOrb)) {
                melhor = c;
                melhorOrb = orb;
                melhorLiberado = lib;
            }
        }
        return melhor;
    }

    /**
     * O rito DA CONTA: {@link #tarefas} com a tarefa fixa "planeta" quando a conta tem
     * planeta-alvo, que fica preso na tarefa. Com {@code semSetor}, o tipo "setor" sai da pool.
     */
    public static List<Tarefa> tarefasDaConta(String dia, String salMapa, String conta,
            String caminho, Map<String, Integer> pool, int n, String alvoConta, int metaPlaneta,
            boolean semSetor) {
        Map<String, Integer> p = pool;
        if (semSetor && pool != null && pool.containsKey("setor")) {
            // Copies the map so the caller's pool is not changed.
            p = new LinkedHashMap<>(pool);
            p.remove("setor");
        }
        boolean comPlaneta = alvoConta != null && !alvoConta.isEmpty();
        List<Tarefa> out = tarefas(dia, salMapa, conta, caminho, p, n, comPlaneta, metaPlaneta);
        if (comPlaneta) {
            // O objetivo "planeta" é da conta: o alvo dela fica preso na tarefa.
            String alvo = normalizarCorpo(alvoConta);
            for (Tarefa t : out) {
                if (TIPO_PLANETA.equals(t.tipo)) {
                    t.alvo = alvo;
                }
            }
        }

        return out;
    }

    /** Soma progresso (cap na meta); devolve as tarefas que acabaram de se completar. */
    public static List<Tarefa> progredir(List<Tarefa> tarefas, String tipo, int qtd) {
        List<Tarefa> prontas = new ArrayList<>();
        if (tarefas == null || tipo == null || qtd <= 0) {
            return prontas;
        }
        for (Tarefa t : tarefas) {
            // Tasks that are already complete are skipped, so each task is returned at most once
            // when it completes.
            if (!t.tipo.equals(tipo) || t.pronta()) {
                continue;
            }
            t.feito = Math.min(t.meta, t.feito + qtd);
            // Completed but already paid tasks are left out of the result.
            if (t.pronta() && !t.pago) {
                prontas.add(t);
            }
        }
        return prontas;
    }

    // --- Multiplicador ----------------------------------------------------------------------

    /** Aplica o multiplicador com o resto fracionário acumulado ({@code resto[0]}),
     * pra que pontos pequenos não se percam por arredondar cada valor pra baixo.
     * Devolve os pontos efetivos a ENTREGAR. */
    public static int multiplicar(int base, double mult, double[] resto) {
        if (base <= 0 || mult <= 0.0) {
            // With a non-positive multiplier the base passes through unscaled and the remainder is
            // left untouched; a negative base yields 0.
            return Math.max(0, base);
        }
        double bruto = base * mult + (resto == null ? 0.0 : resto[0]);
        // The 1e-9 lets carried remainders that sum to a whole number in floating point, such as
        // ten calls of base 1 at mult 0.1, reach 1 instead of 0.999…. Example: base 3, mult 0.5
        // gives 1 with remainder 0.5, and the next call gives 2 with remainder 0.
        int efetivo = (int) Math.floor(bruto + 1e-9);
        if (resto != null) {
            // The epsilon can make efetivo slightly exceed bruto, so the remainder is clamped to
            // never go negative.
            resto[0] = Math.max(0.0, bruto - efetivo);
        }
        return efetivo;
    }
}
