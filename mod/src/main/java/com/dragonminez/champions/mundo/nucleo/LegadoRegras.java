package com.dragonminez.champions.mundo.nucleo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

/** Regras do Legado; os valores do config entram como campos/parametros. */
public final class LegadoRegras {

    /** Substitutos para ids de saga inexistentes: id velho -> substituto. */
    private static final Map<String, String> ALIAS_SAGA = Map.of("cell_saga", "android_saga");

    /**
     * Resolve a lista efetiva de sagas obrigatorias. A borda injeta {@code existe} (id existe) e {@code aviso}
     * (recebe o id ausente e o alias usado, ou null sem alias vivo). Um id ausente com alias vivo e trocado pelo
     * alias; sem alias vivo, o id original permanece. Dedup preservando ordem.
     */
    public static List<String> resolverSagas(List<String> ids, Predicate<String> existe,
                                             BiConsumer<String, String> aviso){
        // Deduplication runs on the resolved id, so an old id and its alias in one list collapse
        // into one entry at the first position. aviso still fires for every missing occurrence.
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (ids == null) return new ArrayList<>();
        for (String id : ids){
            // Null ids are dropped without a warning.
            if (id == null) continue;
            String real = id;
            if (!existe.test(id)){
                String alias = ALIAS_SAGA.get(id);
                if (alias != null && existe.test(alias)){ real = alias; aviso.accept(id, alias); }
                else { aviso.accept(id, null); }
            }
            out.add(real);
        }
        return new ArrayList<>(out);
    }

    // --- parametros ---
    public int buffs = 9;
    public int nivelMax = 5;
    public double passoPct = 10.0;
    /** Eficiencia (%) por estagio, com rendimentos decrescentes. */
    public double[] eficiencia = {100.0, 50.0, 35.0, 25.0, 20.0};
    /** Eficiencia usada para estagios alem do ultimo indice definido (cauda). */
    public double cauda = 15.0;
    public double tetoPct = 150.0;
    public double elegibilidadePct = 60.0;
    public int marcosFixos = 7;
    public int estagioMax = 0; // 0 = sem teto de estagio

    /** Eficiencia (%) do estagio informado; estagios alem do tamanho usam a cauda. */
    public double eficiencia(int estagio){
        if (estagio < 0) throw new IllegalArgumentException("estagio");
        // With the defaults, stages 0..4 use the table and stage 5 and above use the tail, 15%.
        return estagio < eficiencia.length ? eficiencia[estagio] : cauda;
    }

    /** Marcos totais em um estagio = buffs x nivelMax. */
    public int marcosPorEstagio(){ return buffs * nivelMax; }

    /** Marcos para elegibilidade: fixos ({@code marcosFixos}) ou derivados da {@code elegibilidadePct}. */
    public int marcosExigidos(){
        // A fixed count wins but can never exceed the stage total. With the defaults, min(7, 9 x 5
        // = 45) gives 7.
        if (marcosFixos > 0) return Math.min(marcosFixos, marcosPorEstagio());
        // Subtracting 1e-9 stops floating error from rounding an exact product up by one. For
        // example, 45 x 60% gives 27, not 28.
        return (int) Math.ceil(marcosPorEstagio() * elegibilidadePct / 100.0 - 1e-9);
    }

    // --- estado (uma corrida) ---
    public static final class Estado {
        /**
         * novo and renascer keep niveis, gravado and versaoRegra at exactly estagio + 1 entries,
         * and the index lookups rely on that.
         */
        public int estagio;
        /** niveis[estagio][buff] = 0..nivelMax (ranks investidos no estagio). */
        public final List<int[]> niveis = new ArrayList<>();
        /** gravado[estagio][buff] = quanto o bonus desse buff aumentou naquele estagio. */
        public final List<double[]> gravado = new ArrayList<>();
        /** versaoRegra[estagio] = versao das regras sob a qual o estagio foi aberto. */
        public final List<Integer> versaoRegra = new ArrayList<>();

        /**
         * The arrays are cloned, so changing the copy never touches the original. renascer depends
         * on this.
         */
        public Estado copia(){
            Estado e = new Estado(); e.estagio = estagio;
            for (int[] n : niveis) e.niveis.add(n.clone());
            for (double[] g : gravado) e.gravado.add(g.clone());
            e.versaoRegra.addAll(versaoRegra);
            return e;
        }
    }

    public Estado novo(int versao){ Estado e = new Estado(); abrir(e, versao); return e; }

    private void abrir(Estado e, int versao){
        e.niveis.add(new int[buffs]);
        e.gravado.add(new double[buffs]);
        e.versaoRegra.add(versao);
    }

    /** Sobe um rank no buff, no primeiro estagio (do mais baixo) com rank aberto. Retorna o estagio gravado, ou -1. */
    public int comprar(Estado e, int buff){
        checarBuff(buff);
        // Lower stages are always filled first, including stages below the current one. The method
        // returns -1 when every stage up to estagio is at nivelMax.
        for (int s = 0; s <= e.estagio; s++){
            int[] n = e.niveis.get(s);
            if (n[buff] < nivelMax){
                n[buff]++;
                // The gain is recorded when the rank is bought. For example, a rank in stage 1
                // adds 10 x 50 / 100 = 5 points. Later changes to eficiencia do not alter ranks
                // already bought.
                e.gravado.get(s)[buff] += passoPct * eficiencia(s) / 100.0;
                return s;
            }
        }
        return -1;
    }

    /** Bonus % efetivo do buff: soma cumulativa dos estagios, com teto. */
    public double bonusPct(Estado e, int buff){
        checarBuff(buff);
        double t = 0;
        for (double[] g : e.gravado) t += g[buff];
        return Math.min(tetoPct, t);
    }

    /** Fator multiplicativo (1 + bonus). */
    public double fator(Estado e, int buff){ return 1.0 + bonusPct(e, buff) / 100.0; }

    /** Marcos investidos em um estagio; 0 para estagio fora do intervalo. */
    public int marcosNoEstagio(Estado e, int s){
        if (s < 0 || s > e.estagio) return 0;
        int t = 0; for (int v : e.niveis.get(s)) t += v; return t;
    }

    /** Bonus por buff com os estagios 0..k em rank cheio, com teto. */
    public double bonusCheioAte(int k){
        double t = 0;
        // With the defaults, k = 1 gives 50 + 25 = 75, k = 4 gives 115, and the 150 cap is first
        // hit at k = 9.
        for (int s = 0; s <= k; s++) t += nivelMax * passoPct * eficiencia(s) / 100.0;
        return Math.min(tetoPct, t);
    }

    /** Resultado do gate de renascimento (motivos = bloqueios). */
    public static final class Elegibilidade {
        public final boolean pode;
        public final int marcos, exigidos;
        public final List<String> motivos;
        Elegibilidade(boolean pode, int marcos, int exigidos, List<String> motivos){
            this.pode = pode; this.marcos = marcos; this.exigidos = exigidos; this.motivos = motivos;
        }
    }

    /**
     * Gate do renascimento: (1) marcos suficientes no estagio atual, (2) arco-chave cumprido, (3) nao ocupado,
     * (4) abaixo do estagio maximo. Todos independentes.
     */
    public Elegibilidade avaliar(Estado e, boolean arcoChave, boolean ocupado){
        // Every check is added to the list, with no short-circuit, so the caller receives all
        // blocking reasons at once.
        List<String> m = new ArrayList<>();
        int marcos = marcosNoEstagio(e, e.estagio);
        int exig = marcosExigidos();
        if (marcos < exig) m.add("trilha");
        if (!arcoChave) m.add("arco");
        if (ocupado) m.add("ocupado");
        if (estagioMax > 0 && e.estagio >= estagioMax) m.add("maximo");
        return new Elegibilidade(m.isEmpty(), marcos, exig, m);
    }

    /** Renasce: copia o estado com estagio+1 (estagios anteriores ficam congelados) e abre o novo estagio. */
    public Estado renascer(Estado e, int versao){ Estado n = e.copia(); n.estagio += 1; abrir(n, versao); return n; }

    /** Romano para exibicao (0 = "0"). */
    public static String romano(int n){
        if (n <= 0) return "0";
        int[] v = {1000,900,500,400,100,90,50,40,10,9,5,4,1};
        String[] r = {"M","CM","D","CD","C","XC","L","XL","X","IX","V","IV","I"};
        StringBuilder sb = new StringBuilder();
        // Greedy subtraction over the pairs, so 14 becomes "X" + "IV" = "XIV".
        for (int i = 0; i < v.length; i++) while (n >= v[i]) { sb.append(r[i]); n -= v[i]; }
        return sb.toString();
    }

    /** Atributos do Legado em fracao (0.50 para +50%), formato {@code nome=valor} separado por ';', um por nome. */
    public String atributosParaApi(Estado e, String[] nomes, int[] buffIdx){
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nomes.length; i++){
            if (sb.length() > 0) sb.append(';');
            // Locale.ROOT keeps '.' as the decimal separator. buffIdx is read in parallel with
            // nomes and must be at least as long. For example, 50% is written as 0.5000.
            sb.append(nomes[i]).append('=').append(String.format(Locale.ROOT, "%.4f", bonusPct(e, buffIdx[i]) / 100.0));
        }
        return sb.toString();
    }

    private void checarBuff(int b){ if (b < 0 || b >= buffs) throw new IllegalArgumentException("buff " + b); }

    @Override public String toString(){ return "LegadoRegras" + Arrays.toString(eficiencia) + "/cauda " + cauda + "/teto " + tetoPct; }
}
