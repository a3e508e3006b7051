package com.dragonminez.champions.diarias;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.UUID;

/** Sorteio do pacote diário de missões e troca de uma missão por vez. */
public final class DiariasMissoes {

    private DiariasMissoes() {
    }

    /** Dificuldade ascendente do pacote do dia: a i-ésima missão tenta a i-ésima dificuldade. */
    public static final String[] DIFICULDADES = {"facil", "media", "dificil"};

    /** Missão no pool (sem progresso). */
    public static final class Def {
        public String id = "";
        public String tipo = "";
        public String categoria = "";
        public String dificuldade = "facil";
        public int peso = 1;
        public int alvo = 1;
        public boolean ativo = true;
        public List<String> requer = new ArrayList<>();
        public Map<String, String> texto = new LinkedHashMap<>();

        public Def() {
        }

        public Def(String id, String tipo, String categoria, String dificuldade, int peso, int alvo, String... requer) {
            this.id = id;
            this.tipo = tipo;
            this.categoria = categoria;
            this.dificuldade = dificuldade;
            this.peso = peso;
            this.alvo = alvo;
            this.requer = new ArrayList<>(List.of(requer));
        }

        /** Etiquetas faltando bloqueiam o sorteio. */
        boolean serve(Set<String> etiquetas) {
            // peso and alvo must be positive. Types starting with "fauna_" also need the
            // "fauna_voa" tag.
            return ativo && peso > 0 && alvo > 0
                    && etiquetas.containsAll(requer)
                    && (!tipo.startsWith("fauna_") || etiquetas.contains("fauna_voa"));
        }
    }

    /** Semente do pacote do dia; var = dia*31 + troca, então cada troca muda a semente. */
    public static long semente(String segredo, UUID u, long dia, int troca) {
        // Day 100 with troca 2 gives 3102, and day 101 with troca 0 gives 3131. A troca of 31 or
        // more would collide with the next day; trocasPorDia is clamped to 10.
        return DiariasSorteio.semente(segredo, u, dia * 31L + troca, "missoes");
    }

    /**
     * Sorteia as n do dia, ascendente (fácil→difícil). Cada dificuldade é tentada primeiro; sem item
     * para ela, cai pra qualquer uma.
     */
    public static List<DiariasEstado.Missao> sortear(List<Def> pool, Set<String> etiquetas, long semente, int n) {
        SplittableRandom rnd = new SplittableRandom(semente);
        List<DiariasEstado.Missao> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Slots past the third have no preferred difficulty.
            String dif = i < DIFICULDADES.length ? DIFICULDADES[i] : null;
            Def d = escolher(pool, etiquetas, out, dif, null, rnd);
            if (d == null) d = escolher(pool, etiquetas, out, null, null, rnd);
            // The pack can come out shorter than n. No id or category repeats within a pack, so a
            // small pool runs out.
            if (d == null) break;
            out.add(instancia(d));
        }
        return out;
    }

    /** Troca a missão em {@code indice}; inválido ou já completa → false. Tenta manter a dificuldade. */
    public static boolean trocar(List<Def> pool, Set<String> etiquetas, long semente,
                                 List<DiariasEstado.Missao> atuais, int indice) {
        if (indice < 0 || indice >= atuais.size()) return false;
        // A completed mission can never be swapped.
        if (atuais.get(indice).feita()) return false;
        SplittableRandom rnd = new SplittableRandom(semente);
        DiariasEstado.Missao velha = atuais.get(indice);
        List<DiariasEstado.Missao> outras = new ArrayList<>(atuais);
        // Dropping the old mission from "outras" lets its category be drawn again. Passing
        // velha.id as excluir still blocks the same mission.
        outras.remove(indice);
        // tenta a mesma dificuldade e depois qualquer uma
        Def d = escolher(pool, etiquetas, outras, velha.dificuldade, velha.id, rnd);
        if (d == null) d = escolher(pool, etiquetas, outras, null, velha.id, rnd);
        if (d == null) return false;
        atuais.set(indice, instancia(d));
        return true;
    }

    /** Soma progresso às missões do tipo, limitado ao alvo. Retorna as recém-completas. */
    public static List<DiariasEstado.Missao> progredir(DiariasEstado e, String tipo, long qtd) {
        List<DiariasEstado.Missao> prontas = new ArrayList<>();
        // Zero or negative amounts change nothing.
        if (qtd <= 0) return prontas;
        for (DiariasEstado.Missao m : e.missoes) {
            if (!m.tipo.equals(tipo) || m.feita()) continue;
            // qtd is capped at Integer.MAX_VALUE before the long addition, and the min with alvo
            // keeps the cast in int range.
            m.progresso = (int) Math.min(m.alvo, m.progresso + Math.min(qtd, Integer.MAX_VALUE));
            if (m.feita()) prontas.add(m);
        }
        return prontas;
    }

    /**
     * Weighted draw over entries that serve the tags, match dif when given, differ from excluir,
     * and share neither id nor category with usadas.
     */
    private static Def escolher(List<Def> pool, Set<String> etiquetas, List<DiariasEstado.Missao> usadas,
                                String dif, String excluir, SplittableRandom rnd) {
        List<Def> c = new ArrayList<>();
        long total = 0;
        outer:
        for (Def d : pool) {
            if (!d.serve(etiquetas)) continue;
            if (dif != null && !dif.equals(d.dificuldade)) continue;
            if (d.id.equals(excluir)) continue;
            for (DiariasEstado.Missao m : usadas) if (m.id.equals(d.id) || m.categoria.equals(d.categoria)) continue outer;
            c.add(d);
            total += d.peso;
        }
        if (c.isEmpty()) return null;
        // total is positive here because serve requires peso > 0. With weights 1 and 3, x = 0
        // picks the first entry and x = 1..3 picks the second.
        long x = rnd.nextLong(total);
        for (Def d : c) {
            x -= d.peso;
            if (x < 0) return d;
        }
        return c.get(c.size() - 1);
    }

    private static DiariasEstado.Missao instancia(Def d) {
        DiariasEstado.Missao m = new DiariasEstado.Missao();
        m.id = d.id;
        m.tipo = d.tipo;
        m.categoria = d.categoria;
        m.dificuldade = d.dificuldade;
        m.alvo = d.alvo;
        return m;
    }
}
