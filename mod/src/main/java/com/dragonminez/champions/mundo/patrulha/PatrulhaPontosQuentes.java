package com.dragonminez.champions.mundo.patrulha;

import com.dragonminez.champions.api.mundo.MapaDoDia;
import com.dragonminez.champions.mundo.MundoConfig;
import com.dragonminez.champions.mundo.MundoServico;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

/**
 * Pontos Quentes — localidades do dia. A fonte padrão é o {@code MapaDoDia}; outra pode ser
 * instalada por {@link #definirFonte}.
 */
public final class PatrulhaPontosQuentes {

    private PatrulhaPontosQuentes() {
    }

    /** A fonte plugável: produz os pontos quentes de HOJE ({@link #hoje}). Por padrão, o
     * {@code MapaDoDia.pontosQuentes()}; outra pode ser instalada por {@link #definirFonte}. */
    public interface Fonte { List<String> pontos(); }

    private static Fonte fonte;
    private static boolean procurou;

    /** Instala a fonte de hoje; {@code null} volta ao padrão. */
    public static synchronized void definirFonte(Fonte novaFonte) {
        fonte = novaFonte;
        // A non-null source stops the default lookup. Null clears it, so the next read installs
        // the Mapa do Dia again.
        procurou = novaFonte != null; // explícito: para de perguntar e respeita
    }

    private static synchronized Fonte fonte() {
        if (procurou) {
            return fonte;
        }
        // Padrão: o Mapa do Dia, resolvido na primeira leitura.
        procurou = true;
        fonte = () -> MapaDoDia.pontosQuentes();
        MundoServico.LOG.info("[Patrulha] Pontos Quentes: do Mapa do Dia");
        return fonte;
    }

    /** Os pontos quentes de hoje (vazio se desligado ou se a fonte falhar). */
    public static List<String> hoje() {
        // Both switches must be on. Otherwise the list is empty and the source is never called.
        if (!PatrulhaConfig.get().pontosQuentes.ligado || !MundoConfig.ligado("pontos_quentes")) {
            return List.of();
        }
        try {
            return fonte().pontos();
        } catch (RuntimeException caiu) {
            return List.of();
        }
    }

    /** Um ponto/planeta está quente HOJE? (tolera o sufixo {@code "#eco"}.) */
    public static boolean quente(String pontoId) {
        if (pontoId == null || pontoId.isBlank()) {
            return false;
        }
        // Every "#eco" in the id is removed before lookup, so an echo counts as hot when its base
        // point is hot.
        return hoje().contains(pontoId.replace("#eco", ""));
    }

    private static String diaCache = "";
    private static List<String> cache = List.of();

    /** Sorteio local de 3 pontos por dia (o dia vira às 6h no fuso {@code PatrulhaContas.BRT}),
     * em cache pelo dia e pela lista de ids. */
    static synchronized List<String> sorteioLocal() {
        // Subtracting 6 hours means 05:30 on the 10th still counts as the 9th.
        String dia = ZonedDateTime.now(PatrulhaContas.BRT).minusHours(6).toLocalDate().toString();
        List<String> ids = new ArrayList<>();
        for (PatrulhaConfig.Ponto p : PatrulhaConfig.get().pontos) {
            ids.add(p.id);
        }
        // The id hash is in the key, so a change to the configured points triggers a new draw on
        // the same day.
        String chave = dia + "|" + ids.hashCode();
        if (chave.equals(diaCache)) {
            return cache;
        }
        diaCache = chave;
        cache = sortear(ids, dia, 3);
        return cache;
    }

    /** Sorteia {@code n} ids com o {@code seed} do dia (estável no mesmo dia). */
    static List<String> sortear(List<String> ids, String dia, int n) {
        List<String> copia = new ArrayList<>(ids);
        // Sorting first gives the same draw for the same set of ids in any order.
        Collections.sort(copia); // ordem canônica antes de embaralhar
        Collections.shuffle(copia, new Random(dia.hashCode() * 31L + 39550L));
        return List.copyOf(copia.subList(0, Math.min(n, copia.size())));
    }

    /** Compõe bônus % (empilhando) num valor base: o bônus para no que resta do teto, mas o
     * resultado nunca fica abaixo do valor base. */
    static int comBonus(int v, int teto, int jaNaSemana, int... pcts) {
        if (v <= 0) {
            return Math.max(0, v);
        }
        double fator = 1.0;
        for (int pct : pcts) {
            fator *= 1.0 + Math.max(0, pct) / 100.0;
        }
        int bruto = (int) Math.round(v * fator);
        // Example: v=100 with 20% and 10% gives 132. With 50 left in the cap the result is
        // max(100, 50) = 100. With 150 left it is 132.
        return Math.min(bruto, Math.max(v, teto - jaNaSemana));
    }

    /** Ordena por sorteio ponderado (A-Res): os quentes pesam {@code pesoQuente}, os demais 1.
     * O quente tende a ficar ANTES, mas todos entram na lista. */
    static <T> List<T> ordemComPeso(List<T> pontos, Predicate<T> ehQuente, double pesoQuente, Random rnd) {
        List<double[]> chaves = new ArrayList<>();
        for (int i = 0; i < pontos.size(); i++) {
            // The weight has a floor of 0.01. The key u^(1/weight) moves toward 1 as the weight
            // grows, so heavier points sort earlier in descending order.
            double peso = ehQuente.test(pontos.get(i)) ? Math.max(0.01, pesoQuente) : 1.0;
            // The random value has a floor so a zero draw cannot give key 0. The index is stored
            // as a double and cast back when building the result.
            chaves.add(new double[]{Math.pow(Math.max(1e-12, rnd.nextDouble()), 1.0 / peso), i});
        }
        chaves.sort((a, b) -> Double.compare(b[0], a[0]));
        List<T> resultado = new ArrayList<>();
        for (double[] k : chaves) {
            resultado.add(pontos.get((int) k[1]));
        }
        return resultado;
    }

}
