package com.dragonminez.champions.mundo.nucleo;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * Regras puras das metas do Universo: alvo por tamanho, progresso, MVP, marcos, sorteio e a proxima
 * virada semanal.
 */
public final class UniversoMetasRegras {
    private UniversoMetasRegras(){}

    /** Uma meta disponivel na pool. */
    public static final class Def {
        /** identificador da meta. */
        public String id = "";
        /** tag da fonte, ex.: "saga", "fenda", "chefe_mundial", "diaria", "fauna", "faccao", "atividade". */
        public String fonte = "";
        /** alvo por membro: multiplicado pelo maior entre ativos e quorum. */
        public int porMembro = 1;
        /** piso do alvo (no minimo 1). */
        public int minimo = 1;
        public Def(){}
        public Def(String id, String fonte, int porMembro, int minimo){
            this.id = id; this.fonte = fonte; this.porMembro = porMembro; this.minimo = minimo;
        }
    }

    /** Pool padrao das 7 fontes. */
    public static List<Def> poolPadrao(){
        List<Def> l = new ArrayList<>();
        l.add(new Def("saga", "saga", 2, 6));
        l.add(new Def("fenda", "fenda", 2, 6));
        l.add(new Def("chefe", "chefe_mundial", 1, 3));
        l.add(new Def("diaria", "diaria", 3, 9));
        l.add(new Def("fauna", "fauna", 1, 3));
        l.add(new Def("faccao", "faccao", 1, 3));
        l.add(new Def("atividade", "atividade", 8, 24));
        return l;
    }

    /** Semente do sorteio a partir da semana e do universo: deterministico sem persistir o conjunto. */
    public static long semente(long semana, int universo){ return semana * 1_000_003L + universo * 7919L; }

    /**
     * Sorteia de forma deterministica ate K metas da pool: so fontes vivas (predicado {@code fonteViva}, null = todas),
     * no maximo uma por fonte, dedup por id. Com menos fontes vivas que K, devolve as que houver.
     */
    public static List<Def> sortear(List<Def> pool, Predicate<String> fonteViva, int k, long semente){
        List<Def> vivas = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        if (pool != null) for (Def d : pool){
            if (d == null || d.id == null || d.id.isBlank() || d.fonte == null) continue;
            // The duplicate-id check runs before the liveness test, so a dead first copy still
            // blocks a live duplicate.
            if (!ids.add(d.id)) continue; // id duplicado -> primeira vence
            if (fonteViva == null || fonteViva.test(d.fonte)) vivas.add(d);
        }
        // With the canonical sort, the result depends only on the seed and the set of live ids,
        // not on the pool's order.
        vivas.sort(Comparator.comparing(d -> d.id)); // ordem canonica antes do embaralhamento
        Collections.shuffle(vivas, new Random(semente));
        List<Def> out = new ArrayList<>();
        Set<String> fontes = new HashSet<>();
        for (Def d : vivas){
            if (out.size() >= Math.max(0, k)) break;
            // Within each source, the first entry in shuffled order wins. A negative k returns an
            // empty list.
            if (fontes.add(d.fonte)) out.add(d);
        }
        return out;
    }

    /** Alvo de uma meta: porMembro x max(online, suporte (no minimo 1)), limitado a int e com piso {@code minimo}. */
    public static int alvo(Def d, int online, int suporte){
        // Long arithmetic avoids overflow. saga with 5 online and support 0 gives 2 x 5 = 10. With
        // 1 online it gives 2, which rises to the floor of 6.
        long v = (long) Math.max(0, d.porMembro) * Math.max(Math.max(0, online), Math.max(1, suporte));
        return (int) Math.max(Math.max(1, d.minimo), Math.min((long) Integer.MAX_VALUE, v));
    }

    /** Meta nova, com alvo calculado pelo tamanho atual. */
    public static Meta nova(Def d, int online, int suporte){
        Meta m = new Meta();
        m.id = d.id; m.fonte = d.fonte;
        m.alvo = alvo(d, online, suporte);
        return m;
    }

    /** Contribui na meta: soma, anota o contribuinte e devolve true exatamente quando a meta fica paga.
     * Meta ja paga ignora a contribuicao. */
    public static boolean contribuir(Meta m, String conta, int qtd){
        if (m == null || m.paga || qtd <= 0 || conta == null) return false;
        // The contributor is recorded even when the contribution does not complete the goal.
        m.contribuintes.add(conta);
        // feito is capped at alvo, and the long sum stops overflow with large qtd.
        m.feito = (int) Math.min(m.alvo, (long) m.feito + qtd);
        if (m.feito >= m.alvo){ m.paga = true; return true; }
        return false;
    }

    /** MVP = maior contribuinte; empate -> ordem alfabetica; vazio -> null. */
    public static String mvp(Map<String, Long> porConta){
        String melhor = null; long mx = 0;
        if (porConta != null) for (Map.Entry<String, Long> en : new TreeMap<>(porConta).entrySet()){ // TreeMap = alfabetica
            long v = en.getValue() == null ? 0 : en.getValue();
            // Strict > on alphabetical order keeps the first name in a tie. Values that are zero,
            // negative or null never win, so with all values at zero the result is null.
            if (v > mx){ mx = v; melhor = en.getKey(); }
        }
        return melhor;
    }

    /** Indices de todos os marcos alcancados por {@code total}. */
    public static List<Integer> marcosAte(long total, List<Integer> marcos){
        // Long.MIN_VALUE as the lower bound makes every positive milestone up to total count.
        return marcosCruzados(Long.MIN_VALUE, total, marcos);
    }

    /** Indices dos marcos positivos cruzados com {@code antes < marco <= depois}, na ordem da lista. */
    public static List<Integer> marcosCruzados(long antes, long depois, List<Integer> marcos){
        List<Integer> out = new ArrayList<>();
        if (marcos == null) return out;
        for (int i = 0; i < marcos.size(); i++){
            Integer m = marcos.get(i);
            // Null and non-positive milestones are skipped. With antes 90, depois 120 and [50,
            // 100, 150], the result is [1].
            if (m != null && m <= 0) continue;
            if (m != null && antes < m && depois >= m) out.add(i);
        }
        return out;
    }

    /** Proxima virada semanal: segunda-feira 04:00 em America/Sao_Paulo estritamente depois de agora. */
    public static long proximaVirada(long agoraMs){
        ZoneId brt = ZoneId.of("America/Sao_Paulo");
        ZonedDateTime z = Instant.ofEpochMilli(agoraMs).atZone(brt);
        ZonedDateTime v = z.toLocalDate()
                .with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY))
                .atTime(4, 0).atZone(brt);
        // nextOrSame keeps Monday itself. At Monday 03:00 the result is the same day at 04:00. At
        // exactly 04:00 or later it moves to the next week.
        if (!v.isAfter(z)) v = v.plusWeeks(1);
        return v.toInstant().toEpochMilli();
    }

    /** Fracao da barra (0..1), clamp. */
    public static float fracao(int feito, int alvo){
        return alvo <= 0 ? 0f : Math.max(0f, Math.min(1f, (float) feito / (float) alvo));
    }

    /** Indice do primeiro marco ainda nao alcancado; o tamanho da lista se todos foram (0 para lista nula). */
    public static int proximoMarco(long total, List<Integer> marcos){
        if (marcos != null) {
            for (int i = 0; i < marcos.size(); i++){
                Integer m = marcos.get(i);
                // Null entries are skipped. With total 120 and [50, 100, 150], the result is 2.
                if (m != null && total < m) return i;
            }
        }
        return marcos == null ? 0 : marcos.size();
    }

    /** Pontos x multiplicador (so quando mult > 1 e finito), arredondado, nunca abaixo dos pontos originais. */
    public static int comMultiplicador(int pontos, double mult){
        if (pontos <= 0) return pontos;
        // NaN passes these tests, but Math.round(NaN) is 0, so the outer max returns pontos. With
        // 10 x 1.25 = 12.5, the result rounds to 13.
        if (mult <= 1.0 || Double.isInfinite(mult)) return pontos;
        return (int) Math.max(pontos, Math.min((long) Integer.MAX_VALUE, Math.round((double) pontos * mult)));
    }

    /** Registro de uma meta: alvo, progresso e contribuintes. */
    public static final class Meta {
        public String id = "";
        public String fonte = "";
        public int alvo = 1;
        public int feito = 0;
        public boolean paga = false;
        /**
         * Insertion order keeps contributors in the order of their first contribution.
         */
        public LinkedHashSet<String> contribuintes = new LinkedHashSet<>();
    }
}
