package com.dragonminez.champions.mundo.nucleo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

/**
 * Núcleo puro do Universo Compartilhado: sem Minecraft, sem NBT, sem rede. Reúne o teto
 * semanal e a meia taxa das fontes repetíveis, a regra de N, o índice do Mundo de Cristal,
 * o quórum, a oferta por semente, o draft dos ofícios e a vacatura por inatividade.
 *
 * <p>Determinístico: para as mesmas entradas (pontuações e sementes), o mesmo resultado.</p>
 */
public final class UniversoPlacar {

    // ------------------------------------------------------------------ regras configuráveis

    /** Fontes de ganho repetível. */
    public enum Fonte {
        SAGA, FENDA, CHEFE_MUNDIAL, FACCAO, UNIVERSO,
        DIARIA, ATIVIDADE, FAUNA, RANQUEADA
    }

    /** Ofícios disputados no draft. */
    public enum Oficio { HAKAISHIN, ANGELICAL, KAIOSHIN }

    /** Todas as constantes ajustáveis do universo compartilhado, com padrão. */
    public static final class Regras {
        /** Teto semanal de ganho POR FONTE (repetível); fonte sem teto recebe 0. */
        public final EnumMap<Fonte, Integer> tetoSemanal = new EnumMap<>(Fonte.class);
        /** Fração do teto acima da qual o ganho repetível cai pela metade. */
        public double limiarMeiaTaxa = 0.70;
        /** Índice do Mundo de Cristal: peso do top-N da apuração semanal (0..1). */
        public double pesoTopN = 0.70;
        /** Índice do Mundo de Cristal: peso das metas batidas (0..1). */
        public double pesoMetas = 0.30;
        /** N = clamp(ceil(fator × mediana(participações)), min, max). */
        public int nMin = 3, nMax = 12;
        /** Quórum: abaixo disso o Mundo de Cristal fica em FORMAÇÃO. */
        public int quorumMin = 3;
        /** Fator da regra de N. */
        public double fatorN = 0.5;
        /** Idade e atividade mínimas da conta para creditar ganho repetível. */
        public long idadeMinContaMs = 7L * 86_400_000L;
        public long atividadeMinMs = 5L * 3_600_000L;
        /** Idade mínima da conta para disputar um ofício. */
        public long idadeMinOficioMs = 14L * 86_400_000L;
        /** Draft: só os N melhores elegíveis por gloria disputam ofícios. */
        public int topElegivelOficio = 10;
        /** No máximo X mandatos seguidos da mesma conta no mesmo ofício. */
        public int mandatosSeguidosMax = 2;
        /** Vacatura: sem atividade por este tempo, o ofício vaga. */
        public int diasInativoVaga = 7;

        public Regras() {
            tetoSemanal.put(Fonte.SAGA, 400);
            tetoSemanal.put(Fonte.FENDA, 300);
            tetoSemanal.put(Fonte.CHEFE_MUNDIAL, 120);
            tetoSemanal.put(Fonte.FACCAO, 200);
            tetoSemanal.put(Fonte.UNIVERSO, 150);
            tetoSemanal.put(Fonte.DIARIA, 35);
            tetoSemanal.put(Fonte.ATIVIDADE, 20);
        }
    }

    private final Regras regras;

    public UniversoPlacar(Regras regras) {
        this.regras = regras;
    }

    // --------------------------------------------- âncora do pontômetro

    /**
     * Resolve a epoch inicial: o primeiro registro (ou o agora, sem registro), rebaixada pelo
     * mínimo externo e pelo tempo desde o início do fuso quando forem positivos e menores.
     *
     * @param clockPrimeiroRegistro primeiro registro, em ms (0 = sem dado)
     * @param clockMinimoExterno    menor valor externo conhecido (0 = sem)
     * @param clockInicioFuso       clock no início do fuso (0 = desconhecido)
     * @param clockAgora            clock atual
     * @return a menor epoch entre as candidatas
     */
    public static long semearPrimeiraVez(long clockPrimeiroRegistro, long clockMinimoExterno,
                                         long clockInicioFuso, long clockAgora) {
        // A first record of 0 or below counts as missing, so the current clock becomes the
        // starting candidate.
        long epoch = clockPrimeiroRegistro > 0 ? clockPrimeiroRegistro : clockAgora;
        // The external minimum replaces the epoch only when it is positive and earlier; 0 keeps
        // the current candidate.
        if (clockMinimoExterno > 0 && clockMinimoExterno < epoch) {
            epoch = clockMinimoExterno;
        }
        // The candidate here is the time elapsed since the zone start, not the start itself. With
        // agora 10_000 and inicio 9_000 it is 1_000, and it wins whenever it is smaller.
        if (clockInicioFuso > 0 && clockAgora - clockInicioFuso < epoch) {
            epoch = clockAgora - clockInicioFuso;
        }
        return epoch;
    }

    /**
     * Semente dos minutos ativos: o maior entre o valor já acumulado e a duração dada em ms
     * convertida em minutos (negativa conta como zero), limitada a Integer.MAX_VALUE.
     *
     * @param minutosAcumuladoAntigo minutos já acumulados
     * @param clockEpoch             duração em ms
     * @return os minutos ativos iniciais
     */
    public static int semearAtivoMin(int minutosAcumuladoAntigo, long clockEpoch) {
        // Negative durations become 0, and integer division drops partial minutes: 119_999 ms
        // gives 1.
        long minutos = Math.max(0L, clockEpoch) / 60_000L;
        // The cap keeps the int cast from wrapping. The maximum means an existing accumulation is
        // never lowered.
        return (int) Math.max(minutosAcumuladoAntigo, Math.min(Integer.MAX_VALUE, minutos));
    }

    // ------------------------------------------------------- ordem e visibilidade das fontes do painel

    /** Ordem canônica das fontes; fontes desconhecidas caem no fim, em ordem alfabética. */
    public static final List<String> ORDEM_FONTES = List.of(
            "saga", "fenda", "faccao", "atividade", "chefe_mundial",
            "universo", "diaria", "fauna", "ranqueada");

    /** Fontes exibidas sempre que presentes no total, sem exigir a segunda coleção. */
    public static final Set<String> COM_CHAMADOR = Set.of("saga", "fenda", "faccao", "atividade");

    /**
     * Monta a ordem de exibição das fontes: as de {@link #COM_CHAMADOR} aparecem sempre que
     * estão no total; as demais fontes canônicas só quando também constam de
     * {@code chamadores}. Fontes fora da ordem canônica vêm no fim, em ordem alfabética.
     *
     * @param totais     fontes presentes no total
     * @param chamadores fontes liberadas para exibição
     * @return as fontes a exibir
     */
    public static List<String> fontesVisiveis(Collection<String> totais,
                                              Collection<String> chamadores) {
        List<String> ordem = new ArrayList<>();
        for (String id : ORDEM_FONTES) {
            // Sources in COM_CHAMADOR only need to be in the totals. Other canonical sources must
            // also appear in chamadores.
            if (totais.contains(id) && (COM_CHAMADOR.contains(id) || chamadores.contains(id))) {
                ordem.add(id);
            }
        }
        // The TreeSet sorts the unknown ids and drops duplicates. Canonical ids are skipped here
        // even when they were hidden above, so they never reach the tail.
        for (String id : new TreeSet<>(totais)) {
            if (!ORDEM_FONTES.contains(id)) {
                ordem.add(id);
            }
        }
        return ordem;
    }

    // ------------------------------------------------------------------------------ teto semanal

    /** Contas da semana: ganho por fonte (inteiro) + fração guardada da meia taxa. */
    public static final class Semana {
        public final EnumMap<Fonte, Integer> porFonte = new EnumMap<>(Fonte.class);
        public final EnumMap<Fonte, Double> fracao = new EnumMap<>(Fonte.class);

        public int total() {
            int t = 0;
            for (int v : porFonte.values()) {
                t += v;
            }
            return t;
        }
    }

    /**
     * Credita gloria de uma fonte REPETÍVEL contra o teto semanal. Conta abaixo da idade ou
     * atividade mínimas recebe 0. Até o limiar paga cheio; acima dele, metade; no teto, zero —
     * e guarda a fração restante da metade para o próximo crédito.
     *
     * @return o ganho efetivo deste crédito
     */
    public int creditar(Semana semana, Fonte fonte, int ganho, long idadeContaMs, long atividadeMs) {
        // Zero or negative gains return before anything is written to the week.
        if (ganho <= 0) {
            return 0;
        }
        // Accounts below the age or activity minimum get 0, and their weekly totals stay
        // unchanged.
        if (idadeContaMs < regras.idadeMinContaMs || atividadeMs < regras.atividadeMinMs) {
            return 0;
        }
        // A source missing from tetoSemanal has cap 0. With the defaults, FAUNA and RANQUEADA
        // never credit anything, though their current total is still written back.
        int teto = regras.tetoSemanal.getOrDefault(fonte, 0);
        int ja = semana.porFonte.getOrDefault(fonte, 0);
        // Full rate runs up to floor(cap × threshold). For SAGA that is floor(400 × 0.70) = 280.
        int meiaUntil = (int) Math.floor(teto * regras.limiarMeiaTaxa);
        double resto = ganho;
        int efetivo = 0;
        int atual = ja;
        // Full-rate band: with 270 already credited and a gain of 30, 10 pass at full rate and 20
        // go on to the half-rate band.
        if (atual < meiaUntil) {
            int faixa = (int) Math.min(resto, meiaUntil - atual);
            efetivo += faixa;
            atual += faixa;
            resto -= faixa;
        }
        if (resto > 0 && atual < teto) {
            // The fraction stored by earlier credits is added before flooring, so half units are
            // not lost. A remainder of 21 gives 10.5, which delivers 10 and keeps 0.5; the next
            // odd remainder turns that 0.5 into a whole point.
            double taxado = resto / 2.0 + semana.fracao.getOrDefault(fonte, 0.0);
            // Any part that would exceed the cap is discarded, not carried over.
            int entregue = (int) Math.min(Math.floor(taxado), teto - atual);
            efetivo += entregue;
            atual += entregue;
            // Reaching the cap clears the fraction, since nothing more can be paid this week.
            if (atual >= teto) {
                semana.fracao.remove(fonte);
            } else {
                semana.fracao.put(fonte, taxado - Math.floor(taxado));
            }
        }
        // The cumulative total per source is stored even when this credit delivered nothing.
        semana.porFonte.put(fonte, atual);
        return efetivo;
    }

    // ------------------------------------------------------------ apuração: N, índice, quórum

    /** A regra de N: N = clamp(ceil(fator × mediana(participações)), min, max). */
    public int n(int[] participacoes) {
        // Sorting a clone leaves the caller's array in its original order.
        int[] copia = participacoes.clone();
        Arrays.sort(copia);
        // No participants gives median 0 and so N = nMin. Example: {2, 4, 6, 10} has median 5; 0.5
        // × 5 = 2.5, ceil gives 3, which lies inside [3, 12].
        double mediana = participacoes.length == 0 ? 0
                : (participacoes.length % 2 == 1
                ? copia[copia.length / 2]
                : (copia[copia.length / 2 - 1] + copia[copia.length / 2]) / 2.0);
        // nMin is applied last, so it wins if it is configured above nMax.
        return Math.max(regras.nMin, Math.min(regras.nMax,
                (int) Math.ceil(regras.fatorN * mediana)));
    }

    /**
     * O índice do Mundo de Cristal: pesoTopN × média do top-N (posições faltantes contam 0)
     * + pesoMetas × fração das metas batidas × normalizador.
     *
     * @param scores       gloria dos participantes na semana
     * @param fracaoMetas  fração das metas batidas, limitada a [0,1]
     * @param topN         N da apuração
     * @param normalizador valor que representa o máximo das metas da semana
     */
    public double indice(List<Integer> scores, double fracaoMetas, int topN, double normalizador) {
        List<Integer> ordenados = new ArrayList<>(scores);
        ordenados.sort(Comparator.reverseOrder());
        double soma = 0;
        // Positions beyond the number of scores add 0, so fewer participants than N pull the
        // average down. topN must be positive.
        for (int i = 0; i < topN; i++) {
            soma += i < ordenados.size() ? ordenados.get(i) : 0;
        }
        // Example: scores [50, 30] with N 3 average 80 / 3 ≈ 26.67. With fracaoMetas 0.5 and
        // normalizador 100, the defaults give 0.70 × 26.67 + 0.30 × 0.5 × 100 ≈ 33.67.
        double mediaTopN = soma / topN;
        double metas = Math.max(0.0, Math.min(1.0, fracaoMetas));
        return regras.pesoTopN * mediaTopN + regras.pesoMetas * metas * normalizador;
    }

    /** Quórum: abaixo de {@code quorumMin} participantes o orbe fica em formação. */
    public boolean emFormacao(int participantes) {
        return participantes < regras.quorumMin;
    }

    // ------------------------------------------------------------------- oferta por semente

    /**
     * Embaralha as posições (base 1) com a semente e as ordena de forma estável pelo valor
     * crescente em {@code ordensPregao}; devolve as primeiras {@code quantas}. Empates ficam
     * na ordem do embaralhamento, determinística pela semente.
     */
    public List<Integer> ofertar(int[] ordensPregao, int quantas, long semente) {
        // Positions are 1-based, and the comparator below subtracts 1 to index ordensPregao.
        List<Integer> ordens = new ArrayList<>();
        for (int i = 0; i < ordensPregao.length; i++) {
            ordens.add(i + 1);
        }
        // A fresh Random built from the seed makes the shuffle repeatable for the same seed and
        // array length, and with it the order of ties.
        Collections.shuffle(ordens, new Random(semente));
        // List.sort is stable, so equal values keep their shuffled order.
        ordens.sort(Comparator.comparingInt(ordem -> ordensPregao[ordem - 1]));
        // A quantas above the size returns every position, and a negative one throws. The result
        // is a view over the local list.
        return ordens.subList(0, Math.min(quantas, ordens.size()));
    }

    // --------------------------------------------------------- draft dos ofícios

    /** Um candidato ao ofício: conta, gloria, idade e atividade. */
    public static final class Candidato {
        public final String conta;
        public final int gloria;
        public final long idadeContaMs;
        public final long atividadeMs;
        /** Ofícios desejados, em ordem de preferência. */
        public final List<Oficio> preferencia;

        public Candidato(String conta, int gloria, long idadeContaMs, long atividadeMs,
                         List<Oficio> preferencia) {
            this.conta = conta;
            this.gloria = gloria;
            this.idadeContaMs = idadeContaMs;
            this.atividadeMs = atividadeMs;
            this.preferencia = preferencia;
        }
    }

    /**
     * Draft: entre os topElegivel elegíveis (idade e atividade mínimas), ordenados por gloria
     * decrescente e conta, cada candidato fica com o primeiro ofício livre da sua preferência
     * em que não tenha atingido o limite de mandatos seguidos. Ofícios sem candidato ficam vagos.
     *
     * @param candidatos os candidatos do draft
     * @param recordes   histórico de titulares por ofício, do mais antigo ao mais recente
     * @return ofício → conta titular; os vagos não aparecem
     */
    public EnumMap<Oficio, String> draft(List<Candidato> candidatos,
                                         Map<Oficio, List<String>> recordes) {
        List<Candidato> elegiveis = new ArrayList<>();
        for (Candidato c : candidatos) {
            // Office eligibility uses its own minimum age but the same minimum activity as
            // crediting.
            if (c.idadeContaMs >= regras.idadeMinOficioMs && c.atividadeMs >= regras.atividadeMinMs) {
                elegiveis.add(c);
            }
        }
        // Sorting is by glory descending, then by account id ascending, so equal glory always
        // resolves the same way.
        elegiveis.sort(Comparator.<Candidato>comparingInt(c -> -c.gloria)
                .thenComparing(c -> c.conta));
        if (elegiveis.size() > regras.topElegivelOficio) {
            // Candidates cut off here get no office, even when offices stay free because the ones
            // above could not take them.
            elegiveis = elegiveis.subList(0, regras.topElegivelOficio);
        }
        EnumMap<Oficio, String> titulares = new EnumMap<>(Oficio.class);
        Set<String> ocupados = new HashSet<>();
        for (Candidato c : elegiveis) {
            // The loop stops once every office has a holder.
            if (titulares.size() == Oficio.values().length) {
                break;
            }
            for (Oficio oficio : c.preferencia) {
                // An account takes at most one office, even if it appears twice in the list. With
                // mandatosSeguidosMax 2, an account that held this office in the last two terms is
                // passed over here but may still take its next preference. An office absent from
                // recordes counts as having no previous terms.
                if (!titulares.containsKey(oficio) && !ocupados.contains(c.conta)
                        && seguidos(recordes.getOrDefault(oficio, List.of()), c.conta)
                        < regras.mandatosSeguidosMax) {
                    titulares.put(oficio, c.conta);
                    ocupados.add(c.conta);
                    break;
                }
            }
        }
        return titulares;
    }

    /** Quantos mandatos seguidos a conta tem no fim do histórico. */
    static int seguidos(List<String> historico, String conta) {
        int n = 0;
        // Counts backwards only while the same account holds the office: history [A, B, B] gives 2
        // for B and 0 for A.
        for (int i = historico.size() - 1; i >= 0 && conta.equals(historico.get(i)); i--) {
            n++;
        }
        return n;
    }

    // -------------------------------------------------------------------- vacatura por inatividade

    /** Vaga o ofício se o titular não deu sinal nos últimos {@code diasInativoVaga} dias. */
    public boolean deveVagar(long ultimoSinalMs, long agoraMs) {
        // The limit is inclusive, so exactly 7 days (604_800_000 ms) already vacates the office.
        // The long cast keeps the multiplication from overflowing int.
        return (agoraMs - ultimoSinalMs) >= (long) regras.diasInativoVaga * 86_400_000L;
    }
}
