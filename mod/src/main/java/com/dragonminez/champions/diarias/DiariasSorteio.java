package com.dragonminez.champions.diarias;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;
import java.util.UUID;

/**
 * sorteio de bau — puro (sem mc), testavel sem o jogo.
 *
 * quanto maior o peso, maior a chance. com sorteios==0 so as fixas saem. com sorteios>0,
 * sorteia entradas distintas do pool (nunca repete o mesmo premio no bau).
 */
public final class DiariasSorteio {

    private DiariasSorteio() {}

    /** tipos de premio. item/artefato usam id; os demais sao recursos. */
    public static final String[] TIPOS = {"item", "tp", "lumens", "essencias", "zeni", "artefato"};

    /** uma linha do pool. */
    public static final class Entrada {
        public String tipo = "item";
        public String id = "";
        public long min = 1, max = 1;
        public int peso = 1;
        public boolean rara; // conta como rara pra garantia (forcarRara)

        public Entrada() {}

        public Entrada(String tipo, String id, long min, long max, int peso, boolean rara) {
            this.tipo = tipo;
            this.id = id == null ? "" : id;
            this.min = min;
            this.max = max;
            this.peso = peso;
            this.rara = rara;
        }

        /** entrada invalida e ignorada no sorteio. */
        public boolean valida() {
            boolean tipoOk = false;
            // exact, case-sensitive match against TIPOS; a null tipo matches nothing.
            for (String t : TIPOS) tipoOk |= t.equals(tipo);
            // peso >= 1 is what lets porPeso assume a positive total.
            if (!tipoOk || min < 1 || max < min || peso < 1) return false;
            if ("item".equals(tipo) || "artefato".equals(tipo)) {
                // item/artefato need an id of 1..64 chars from this set; resources ignore id.
                return id != null && id.matches("[A-Za-z0-9_-]{1,64}");
            }
            return true;
        }
    }

    /** uma casa: premios fixos + pool sorteado. */
    public static final class Casa {
        public List<Entrada> fixas = new ArrayList<>();
        public List<Entrada> sorteio = new ArrayList<>();
        public int sorteios = 1;

        public Casa() {}
    }

    /**
     * override por faixa de ciclo [de, ate]. casas ausentes na faixa caem no padrao; fora de toda
     * faixa, o padrao inteiro vale.
     */
    public static final class Faixa {
        public int de = 1, ate = Integer.MAX_VALUE;
        public Map<String, Casa> casas = new LinkedHashMap<>();
    }

    /** tabelas do conteudo: padrao + overrides por faixa. */
    public static final class Tabelas {
        public Map<String, Casa> casas = new LinkedHashMap<>(); // padrao todos os ciclos
        public List<Faixa> faixas = new ArrayList<>();

        /** a casa do sorteio pro ciclo dado — a primeira faixa que cobre o ciclo e tem a chave vence; senao o padrao. */
        public Casa casa(String chave, int ciclo) {
            for (Faixa f : faixas) {
                if (ciclo < f.de || ciclo > f.ate) continue;
                // a faixa that covers the ciclo but lacks the chave does not stop the search; with
                // overlapping faixas, list order decides.
                if (f.casas.containsKey(chave)) return f.casas.get(chave);
            }
            // null when the chave is absent everywhere; sortear returns an empty Resultado for it.
            return casas.get(chave);
        }
    }

    /** um premio concreto do sorteio. */
    public record Premio(String tipo, String id, long qtd, boolean rara) {
        public String codigo() {
            // null or empty id prints as "-", e.g. "zeni:-:150".
            return tipo + ":" + (id == null || id.isEmpty() ? "-" : id) + ":" + qtd;
        }
    }

    /** resultado: os premios (codigo) e se alguma rara saiu. */
    public record Resultado(java.util.List<Premio> premios, boolean saiuRara) {
        public String codigo() {
            StringBuilder sb = new StringBuilder();
            for (Premio p : premios) {
                // ';' only between premios; no premios gives "".
                if (sb.length() > 0) sb.append(';');
                sb.append(p.codigo());
            }
            return sb.toString();
        }
    }

    /**
     * semente deterministica — mesma chave = mesmo resgate. FNV-1a 64 sobre "segredo|casa",
     * misturada com uuid e serial.
     */
    public static long semente(String segredo, UUID uuid, long serial, String casa) {
        // FNV-1a 64 offset basis; 116 multiplies by the FNV prime. changing any constant here or
        // below changes every seed, so the same key stops giving the same resgate.
        long h = 0xcbf29ce484222325L;
        String chave = segredo + "|" + casa;
        // b is a signed byte, so bytes >= 0x80 are sign-extended before the xor.
        for (byte b : chave.getBytes(StandardCharsets.UTF_8)) {
            h = (h ^ b) * 0x100000001b3L;
        }
        // long multiplications wrap on overflow; that is part of the mixing.
        h ^= uuid.getMostSignificantBits() * 0x9E3779B97F4A7C15L;
        h ^= Long.rotateLeft(uuid.getLeastSignificantBits(), 17) * 0xC2B2AE3D27D4EB4FL;
        h ^= serial * 0x165667B19E3779F9L;
        return h;
    }

    /**
     * sorteia uma casa. fixas sempre; depois 'sorteios' entradas do sorteio por peso, sem repetir.
     * premioPct: bonus = qtd + qtd*pct/100 nos RECURSOS (lumens/essencias/zeni/tp), arredondado pra
     * baixo; itens/artefatos nunca escalam.
     * forcarRara: o PRIMEIRO sorteio sai rara, se o pool tiver alguma.
     */
    public static Resultado sortear(Casa casa, long semente, boolean forcarRara, int premioPct) {
        java.util.List<Premio> out = new ArrayList<>();
        if (casa == null) return new Resultado(out, false);
        // one generator for everything: fixas quantities first, then each pick and its quantity.
        // reordering these draws changes what a given semente yields.
        SplittableRandom rnd = new SplittableRandom(semente);
        boolean rara = false;
        for (Entrada f : casa.fixas) {
            if (!f.valida()) continue;
            out.add(premio(f, rnd, premioPct));
            rara |= f.rara;
        }
        List<Entrada> livre = new ArrayList<>();
        // copy of the valid entries, so removals never touch casa.sorteio.
        for (Entrada e : casa.sorteio) if (e.valida()) livre.add(e);
        // negative counts as 0, and never more than the pool, so picks stay distinct and porPeso
        // never gets an empty list.
        int sorteios = Math.min(Math.max(0, casa.sorteios), livre.size());
        for (int i = 0; i < sorteios; i++) {
            // SO o primeiro sorteio fica restrito as raras
            List<Entrada> poolAtual = livre;
            if (i == 0 && forcarRara) {
                List<Entrada> soRaras = new ArrayList<>();
                for (Entrada e : livre) if (e.rara) soRaras.add(e);
                // no rara in the pool: forcarRara has no effect and the full pool is used.
                if (!soRaras.isEmpty()) poolAtual = soRaras;
            }
            Entrada e = porPeso(poolAtual, rnd);
            // Entrada has no equals, so this removes one occurrence of that same object.
            livre.remove(e);
            out.add(premio(e, rnd, premioPct));
            rara |= e.rara;
        }
        return new Resultado(out, rara);
    }

    /** o pool sorteavel tem rara? */
    public static boolean temRara(Casa casa) {
        if (casa == null) return false;
        for (Entrada e : casa.sorteio) if (e.rara && e.valida()) return true;
        return false;
    }

    /**
     * chance aproximada de cada entrada do pool aparecer NO BAU (pela formula com um sorteio, ou por
     * simulacao quando ha sorteios extras). indice = da lista do pool validado.
     */
    public static double[] chances(Casa casa, int simulacoes) {
        // casa must not be null here.
        List<Entrada> livre = new ArrayList<>();
        for (Entrada e : casa.sorteio) if (e.valida()) livre.add(e);
        double[] out = new double[livre.size()];
        if (livre.isEmpty()) return out;
        if (casa.sorteios <= 0) return out; // so as fixas saem: nenhuma entrada do pool aparece
        // exact odds per weight, e.g. pesos 3 and 1 give 0.75 and 0.25. fixas and forcarRara are
        // not counted.
        if (casa.sorteios <= 1) {
            // um sorteio so: chance exata pelo peso
            long total = 0;
            for (Entrada e : livre) total += e.peso;
            for (int i = 0; i < livre.size(); i++) out[i] = (double) livre.get(i).peso / total;
            return out;
        }
        // fixed seed, so the same config always gives the same estimate. simulacoes must be > 0,
        // or every chance comes out NaN.
        SplittableRandom rnd = new SplittableRandom(42);
        for (int m = 0; m < simulacoes; m++) {
            List<Entrada> pool = new ArrayList<>(livre);
            for (int s = 0; s < Math.min(casa.sorteios, livre.size()); s++) {
                Entrada e = porPeso(pool, rnd);
                pool.remove(e);
                // indexOf finds the first occurrence of the same object.
                out[livre.indexOf(e)] += 1;
            }
        }
        for (int i = 0; i < out.length; i++) out[i] /= simulacoes;
        return out;
    }

    private static Entrada porPeso(List<Entrada> pool, SplittableRandom rnd) {
        long total = 0;
        for (Entrada e : pool) total += e.peso;
        // r in [0, total); pesos 3 and 1: r 0..2 picks the first, r 3 the second. nextLong needs
        // total > 0.
        long r = rnd.nextLong(total); // peso >= 1 garante total > 0
        for (Entrada e : pool) {
            r -= e.peso;
            if (r < 0) return e;
        }
        return pool.get(pool.size() - 1); // nao deve chegar aqui
    }

    private static Premio premio(Entrada e, SplittableRandom rnd, int premioPct) {
        // uniform in [min, max] inclusive; min >= 1 keeps max - min + 1 from overflowing. min ==
        // max draws nothing, which shifts later draws.
        long q = e.min == e.max ? e.min : e.min + rnd.nextLong(e.max - e.min + 1);
        boolean recurso = !"item".equals(e.tipo) && !"artefato".equals(e.tipo);
        // 150 at 10% gives 150 + 15 = 165; 7 at 10% stays 7. pct <= 0 leaves q alone; overflow
        // throws ArithmeticException instead of wrapping.
        if (recurso && premioPct > 0) {
            // acrescenta % da qtd sorteada (arredonda pra baixo)
            q = Math.addExact(q, Math.multiplyExact(q, premioPct) / 100);
        }
        return new Premio(e.tipo, e.id, q, e.rara);
    }
}
