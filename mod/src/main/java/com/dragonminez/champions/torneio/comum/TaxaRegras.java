/*
 * Validates entry fees and prize splits against LimitesTaxa and turns a pot into amounts.
 * colocacoesPossiveis bounds how many places a split may pay, which validarDivisao and escolher
 * rely on; the money methods use floor division and give rounding leftovers to first place. A null
 * LimitesTaxa becomes LimitesTaxa.DESLIGADO.
 */
package com.dragonminez.champions.torneio.comum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class TaxaRegras {

    private TaxaRegras() {
    }

    /**
     * percentuais is empty whenever problema is set.
     */
    public record Escolha(String id, String nome, List<Integer> percentuais, Problema problema) {
        public boolean ok() {
            return problema == null;
        }
    }

    /**
     * Formato 1 with 6 vagas gives 3 units and so 2 places; formato 0 with 16 vagas gives 8; zero
     * or negative units give 0.
     */
    public static int colocacoesPossiveis(byte formato, int vagas) {
        // formato 1 conta por duplas
        int unidades = formato == 1 ? vagas / 2 : vagas;
        if (unidades <= 1) return Math.max(0, unidades);
        if (unidades < 4) return 2;
        return Math.min(unidades, 8);
    }

    /**
     * With minimum 100, maximum 1000 and step 50, a fee of 275 fails only the step check; a fee of
     * 0 passes unless the limits are active with a positive minimum.
     */
    public static Problema validarTaxa(long taxa, LimitesTaxa l) {
        if (l == null) l = LimitesTaxa.DESLIGADO;
        if (taxa < 0L) return Problema.erro((byte) 11, "torneio.comunidade.recusa.taxa_faixa",
                l.minimo(), l.maximo());
        if (taxa == 0L) {
            return l.ativo() && l.minimo() > 0L ? Problema.erro((byte) 11, "torneio.comunidade.recusa.taxa_faixa",
                    l.minimo(), l.maximo()) : null;
        }
        if (!l.cobra()) return Problema.erro((byte) 11, "torneio.comunidade.recusa.taxa_desligada");
        if (taxa < l.minimo() || taxa > l.maximo()) return Problema.erro((byte) 11,
                "torneio.comunidade.recusa.taxa_faixa", l.minimo(), l.maximo());
        if (taxa % l.passo() != 0L) return Problema.erro((byte) 11, "torneio.comunidade.recusa.taxa_passo", l.passo());
        return null;
    }

    /**
     * The first failing check wins; [30,50,20] fails on order, while [50,30,20] passes if the
     * limits and bracket allow three places.
     */
    public static Problema validarDivisao(List<Integer> pct, LimitesTaxa l, int possiveis) {
        if (l == null) l = LimitesTaxa.DESLIGADO;
        final byte c = 12;
        if (pct == null || pct.isEmpty()) return Problema.erro(c, "torneio.comunidade.recusa.divisao_soma", 0);
        for (Integer p : pct) if (p == null || p < 1 || p > 100) return Problema.erro(c, "torneio.comunidade.recusa.divisao_valor");
        if (pct.size() > l.maxColocacoesPagas()) return Problema.erro(c, "torneio.comunidade.recusa.divisao_colocacoes", l.maxColocacoesPagas());
        if (pct.size() > possiveis) return Problema.erro(c, "torneio.comunidade.recusa.divisao_formato", possiveis);
        int soma = 0;
        for (int p : pct) soma += p;
        if (soma != 100) return Problema.erro(c, "torneio.comunidade.recusa.divisao_soma", soma);
        for (int i = 1; i < pct.size(); i++) if (pct.get(i) > pct.get(i - 1)) return Problema.erro(c, "torneio.comunidade.recusa.divisao_ordem");
        if (pct.get(0) < l.primeiroMinimoPercent())
            return Problema.erro(c, "torneio.comunidade.recusa.divisao_primeiro", l.primeiroMinimoPercent());
        return null;
    }

    /**
     * Dropped shares go to first place: [50,30,20] with 2 places becomes [70,30], and with 0
     * places becomes [100].
     */
    public static List<Integer> ajustada(List<Integer> pct, int possiveis) {
        if (pct == null || pct.isEmpty()) return List.of(100);
        int n = Math.max(1, Math.min(possiveis, pct.size()));
        List<Integer> r = new ArrayList<>(pct.subList(0, n));
        int sobra = 0;
        for (int i = n; i < pct.size(); i++) sobra += pct.get(i);
        r.set(0, r.get(0) + sobra);
        return List.copyOf(r);
    }

    /**
     * A blank id uses the limits' default split; "livre" must pass validarDivisao untrimmed, while
     * a named preset is trimmed with ajustada rather than rejected.
     */
    public static Escolha escolher(String id, List<Integer> livre, LimitesTaxa l, int possiveis) {
        if (l == null) l = LimitesTaxa.DESLIGADO;
        String qual = id == null || id.isBlank() ? l.divisaoPadrao() : id.trim();
        if ("livre".equals(qual)) {
            if (!l.divisaoLivre()) return new Escolha(qual, "", List.of(),
                    Problema.erro((byte) 12, "torneio.comunidade.recusa.divisao_livre"));
            Problema p = validarDivisao(livre, l, possiveis);
            return new Escolha(qual, "", p == null ? List.copyOf(livre) : List.of(), p);
        }
        DivisaoPote d = l.divisao(qual);
        if (d == null || d.percentuais().isEmpty()) return new Escolha(qual, "", List.of(),
                Problema.erro((byte) 12, "torneio.comunidade.recusa.divisao_desconhecida", qual));
        return new Escolha(d.id(), d.nome(), ajustada(d.percentuais(), possiveis), null);
    }

    /**
     * Pote 999 at 10 percent gives 99; negative percents count as zero.
     */
    public static long parteCasa(long pote, int casaPercent) {
        return pote <= 0L ? 0L : pote * Math.max(0, casaPercent) / 100L;
    }

    public static long parteAnfitriao(long pote, int anfitriaoPercent) {
        return pote <= 0L ? 0L : pote * Math.max(0, anfitriaoPercent) / 100L;
    }

    /**
     * Pote 1000 with 10 and 5 percent leaves 850 for the prize.
     */
    public static long premio(long pote, int casaPercent, int anfitriaoPercent) {
        return Math.max(0L, pote - parteCasa(pote, casaPercent) - parteAnfitriao(pote, anfitriaoPercent));
    }

    /**
     * Premio 101 over [50,30,20] floors to 50, 30, 20, then first becomes 51; if shares exceed 100
     * the surplus is not taken back.
     */
    public static List<Long> valores(long premio, List<Integer> pct) {
        if (pct == null || pct.isEmpty() || premio <= 0L) return List.of();
        List<Long> r = new ArrayList<>(pct.size());
        long soma = 0L;
        for (int p : pct) {
            long v = premio * p / 100L;
            r.add(v);
            soma += v;
        }
        r.set(0, r.get(0) + Math.max(0L, premio - soma));
        return List.copyOf(r);
    }

    /**
     * Negative valor counts as zero; 10 over 3 gives [4,3,3].
     */
    public static long[] repartir(long valor, int n) {
        if (n <= 0) return new long[0];
        long[] r = new long[n];
        long cada = Math.max(0L, valor) / n;
        Arrays.fill(r, cada);
        r[0] += Math.max(0L, valor) - cada * n;
        return r;
    }
}
