package com.dragonminez.champions.torneio.servidor.dominio;

import com.dragonminez.champions.torneio.comum.LimitesTaxa;
import com.dragonminez.champions.torneio.comum.TaxaRegras;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A taxa de entrada: o pote que o próprio torneio guarda, e o fim dele - a divisão entre
 * os colocados, a parte fixa da casa e a do anfitrião nos da comunidade.
 */
public final class Pote {

    private Pote() {
    }

    /** Limite da taxa de entrada. */
    public static final long TETO = 1_000_000_000L;

    /** Por que um jogador deixou o torneio, e se a taxa dele volta. */
    public enum Saida {

        SAIU("saiu", true),

        EXPULSO_ANTES("expulso", true),

        REMOVIDO_ANTES("removido", true),

        SEM_DUPLA("sem_dupla", true),

        DESFEITO("desfeito", true),

        CANCELADO("cancelado", true),

        /**
         * From here on the fee is kept. Only the six motives above return it.
         */
        SEM_CHECKIN("sem_checkin", false),

        DESISTIU("desistiu", false),

        WO("wo", false),

        DESCLASSIFICADO("desclassificado", false);

        private final String id;
        private final boolean devolve;

        Saida(String id, boolean devolve) {
            this.id = id;
            this.devolve = devolve;
        }

        public String id() {
            return id;
        }

        /** Se a taxa volta para quem saiu por este motivo. */
        public boolean devolve() {
            return devolve;
        }
    }

    /** Um pagamento já calculado: para quem, quanto, e em que posição. */
    public record Pagamento(UUID uuid, String nome, long valor, int lugar) {
    }

    /** O acerto completo de um torneio: como o pote foi cortado e a quem cada parte foi. */
    public record Resultado(long pote,
                            long casa,
                            long anfitriao,
                            long premio,
                            List<Pagamento> pagamentos,
                            long campeao,
                            boolean semGanhador) {

        public static final Resultado VAZIO = new Resultado(0, 0, 0, 0, List.of(), 0, false);
    }

    /** Inscritos de verdade (os falsos de teste não entram no pote). */
    public static int reais(Torneio t) {
        int n = 0;
        for (Inscricao i : t.inscritos) {
            if (!i.falso) {
                n++;
            }
        }
        return n;
    }

    /** A taxa está ativa e o mínimo de pessoas confirmadas para ter pote não foi batido. */
    public static boolean abaixoDoMinimo(Torneio t) {
        // With no fee or no minimum set, the tournament is never below the minimum. Only entrants
        // that are both real and confirmed count here, whereas reais() also counts unconfirmed
        // ones.
        if (!t.cobraTaxa() || t.taxaMinimoReais <= 0) {
            return false;
        }
        int n = 0;
        for (Inscricao i : t.inscritos) {
            if (!i.falso && i.confirmado) {
                n++;
            }
        }
        return n < t.taxaMinimoReais;
    }

    /**
     * O acerto do torneio para a classificação dada: parte da casa, parte do anfitrião e o
     * prêmio dividido pelas posições entre as unidades que têm quem receber.
     */
    public static Resultado calcular(Torneio t, Map<UUID, Integer> lugares) {
        long pote = t.pote();
        if (!t.cobraTaxa() || pote <= 0) {
            return Resultado.VAZIO;
        }

        long casa = TaxaRegras.parteCasa(pote, t.taxaCasaPercent);

        // A fração do anfitrião só existe nos torneios da comunidade com anfitrião definido.
        boolean temAnfitriao = t.comunidade() && t.anfitriaoUuid != null;
        long anf = temAnfitriao ? TaxaRegras.parteAnfitriao(pote, t.taxaAnfitriaoPercent) : 0;

        // Clamped so that a house plus host share above the pot cannot make the prize negative.
        long premio = Math.max(0L, pote - casa - anf);

        // With no division set, the whole prize is one band that goes to the best place.
        List<Long> valores = TaxaRegras.valores(premio,
                t.divisao.isEmpty() ? List.of(100) : t.divisao);

        // Unidades classificadas, da melhor posição para a pior.
        List<UUID> unidades = new ArrayList<>();
        if (lugares != null) {
            for (Map.Entry<UUID, Integer> e : lugares.entrySet()) {
                // Null, zero and negative places are not paid.
                if (e.getValue() == null || e.getValue() <= 0) {
                    continue;
                }
                // Unidade sem ninguém que possa receber fica de fora.
                if (recebedores(t, e.getKey()).isEmpty()) {
                    continue;
                }
                unidades.add(e.getKey());
            }
        }
        // Sorting is required before the grouping below, which only merges adjacent equal places.
        // The tie-break is seeded by t.semente, so tied units keep the same order on every call.
        // lugares.get cannot be null here because of the filter above.
        unidades.sort(Comparator.comparingInt((UUID u) -> lugares.get(u))
                .thenComparingLong(u -> Chave.desempate(t.semente, u)));

        List<Pagamento> pg = new ArrayList<>();
        // The host is paid even when nobody is classified. Place 0 marks this payment.
        if (anf > 0) {
            pg.add(new Pagamento(t.anfitriaoUuid, t.anfitriao, anf, 0));
        }
        if (unidades.isEmpty()) {
            // Ninguém classificado para receber: casa e anfitrião entram, o prêmio fica sem ganhador.
            return new Resultado(pote, casa, anf, premio, List.copyOf(pg), 0, true);
        }

        // Pagamento por posição: unidades empatadas somam as faixas que ocupam e dividem igual.
        long[] daUnidade = new long[unidades.size()];
        int pos = 0;
        for (int i = 0; i < unidades.size();) {
            int j = i;
            // Each group is a run of units sharing a place. Example with bands 50/30/20 and places
            // 1, 2, 2: the first unit gets 50, and the two tied units split 30+20 = 50 through
            // repartir.
            while (j < unidades.size() && lugares.get(unidades.get(j)).equals(lugares.get(unidades.get(i)))) {
                j++;
            }
            int m = j - i;
            long soma = 0;
            // Tied units beyond the last band add nothing, so a group can receive zero.
            for (int k = pos; k < pos + m && k < valores.size(); k++) {
                soma += valores.get(k);
            }
            long[] partes = TaxaRegras.repartir(soma, m);
            for (int k = 0; k < m; k++) {
                daUnidade[i + k] = partes[k];
            }
            // pos moves by the group size, so after a two-way tie at place 2 the next place starts
            // at the fourth band.
            pos += m;
            i = j;
        }

        // Faixas de prêmio que ninguém alcançou vão para a melhor posição.
        long sobra = 0;
        for (int k = pos; k < valores.size(); k++) {
            sobra += valores.get(k);
        }
        // Bands nobody reached go to the first unit. With 50/30/20 and a single paying unit, it
        // takes all 100. Index 0 exists because the empty case returned earlier.
        daUnidade[0] += sobra;

        long campeao = 0;
        for (int k = 0; k < unidades.size(); k++) {
            // Units with a zero share produce no Pagamento.
            if (daUnidade[k] <= 0) {
                continue;
            }
            List<Inscricao> quem = recebedores(t, unidades.get(k));
            long[] partes = TaxaRegras.repartir(daUnidade[k], quem.size());
            int lugar = lugares.get(unidades.get(k));
            for (int x = 0; x < quem.size(); x++) {
                if (partes[x] > 0) {
                    pg.add(new Pagamento(quem.get(x).uuid, quem.get(x).nome, partes[x], lugar));
                }
            }
            if (k == 0) {
                // campeao is the first unit's total, including leftover bands, before it is split
                // among its members.
                campeao = daUnidade[k];
            }
        }
        return new Resultado(pote, casa, anf, premio, List.copyOf(pg), campeao, false);
    }

    /**
     * Quem da unidade recebe a parte: os membros reais e não desclassificados, primeiro quem
     * convidou, depois o próprio dono da unidade.
     */
    static List<Inscricao> recebedores(Torneio t, UUID unidade) {
        List<Inscricao> r = new ArrayList<>();
        for (UUID m : t.membros(unidade)) {
            Inscricao i = t.inscrito(m);
            if (i != null && !i.falso && !i.desclassificado) {
                r.add(i);
            }
        }
        // List.sort is stable, so apart from these two keys the order of t.membros is kept.
        r.sort(Comparator.<Inscricao>comparingInt(i -> i.convidou ? 0 : 1)
                .thenComparingInt(i -> i.uuid.equals(unidade) ? 0 : 1));
        return r;
    }

    /**
     * Trava a taxa num torneio, conferindo a divisão contra os limites da config.
     * {@code valor <= 0} zera a taxa e a divisão.
     *
     * @return o motivo da recusa, ou {@code ""} se foi aplicado.
     */
    public static String travar(Torneio t, long valor, String divisao, List<Integer> livre,
                                LimitesTaxa lim, String recurso, boolean comAnfitriao) {
        if (t == null) {
            return "torneio inexistente";
        }
        // Only the fee and division are cleared. The house and host percents, the minimum and the
        // resource stay as they were.
        if (valor <= 0) {
            t.taxa = 0;
            t.divisaoId = "";
            t.divisaoNome = "";
            t.divisao = List.of();
            return "";
        }
        // This check comes after the zeroing case, so a fee can still be removed while the config
        // has the fee turned off.
        if (lim == null || !lim.cobra()) {
            return "a taxa está desligada na config (taxa.ativo)";
        }
        if (valor > TETO) {
            return "taxa alta demais (máximo " + TETO + ")";
        }
        TaxaRegras.Escolha e = TaxaRegras.escolher(divisao, livre, lim,
                TaxaRegras.colocacoesPossiveis(t.formato, t.vagas));
        if (!e.ok()) {
            return e.problema().chave() + " " + e.problema().args();
        }
        t.taxa = valor;
        t.divisaoId = e.id();
        t.divisaoNome = e.nome();
        t.divisao = e.percentuais();
        t.taxaCasaPercent = lim.casaPercent();
        // Parte fixa do anfitrião: só quando o torneio tem anfitrião.
        t.taxaAnfitriaoPercent = comAnfitriao ? lim.anfitriaoPercent() : 0;
        t.taxaMinimoReais = lim.minimoReaisParaPote();
        // A null or blank resource defaults to "lumens".
        t.taxaRecurso = recurso == null || recurso.isBlank() ? "lumens" : recurso;
        return "";
    }

    /**
     * Lê uma divisão de prêmio ("50/30/20", "50,30,20", "100"). Devolve {@code null} quando o
     * texto não está nesse formato.
     */
    public static List<Integer> lerPercentuais(String s) {
        // Only the shape is checked: 1 to 8 numbers of up to three digits, separated by , / or ;.
        // For example, "50 / 30;20" gives [50, 30, 20].
        if (s == null || !s.trim().matches("\\d{1,3}(\\s*[,/;]\\s*\\d{1,3}){0,7}")) {
            return null;
        }
        List<Integer> r = new ArrayList<>();
        for (String x : s.trim().split("\\s*[,/;]\\s*")) {
            r.add(Integer.parseInt(x));
        }
        return r;
    }

    /** "50/30/20" (+ id da divisão quando houver). */
    public static String descreverDivisao(Torneio t) {
        StringBuilder b = new StringBuilder();
        for (int x : t.divisao) {
            b.append(b.length() == 0 ? "" : "/").append(x);
        }
        return b + (t.divisaoId.isEmpty() ? "" : " (" + t.divisaoId + ")");
    }
}
