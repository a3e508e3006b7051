package com.dragonminez.champions.multidao.client;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Perfil da renderização por camada e por osso.
 *
 * Liga com -Ddragonminez.champions.multidaoPerf=true.
 */
public final class MultidaoPerf {

    private MultidaoPerf() { }

    public static volatile boolean ativo = Boolean.getBoolean("dragonminez.champions.multidaoPerf");

    /** chave → {ns acumulado, count}. Chaves interned, por isso IdentityHashMap. */
    private static final Map<String, long[]> T = new IdentityHashMap<>();

    /** Nomes interned por classe, sem concatenar a cada chamada. */
    private static final ClassValue<String> CAMADA = new ClassValue<>() {
        // Computed once per class and then cached by ClassValue.
        @Override protected String computeValue(Class<?> c) { return ("camada." + c.getSimpleName()).intern(); }
    };
    private static final ClassValue<String> OSSO = new ClassValue<>() {
        @Override protected String computeValue(Class<?> c) { return ("osso." + c.getSimpleName()).intern(); }
    };

    public static void soma(String chave, long ns) {
        long[] a = T.get(chave);
        if (a == null) { a = new long[2]; T.put(chave, a); }
        // a[0] is total nanoseconds, a[1] is the call count.
        a[0] += ns; a[1]++;
    }

    public static void camada(Class<?> c, long ns) { soma(CAMADA.get(c), ns); }

    public static void osso(Class<?> c, long ns) { soma(OSSO.get(c), ns); }

    public static void zerar() { T.clear(); }

    /** Ordenado por tempo total, maior primeiro. ms total = ns/1e6. */
    public static List<String> linhas() {
        List<Map.Entry<String, long[]>> es = new ArrayList<>(T.entrySet());
        // Descending by total time.
        es.sort((a, b) -> Long.compare(b.getValue()[0], a.getValue()[0]));
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, long[]> e : es) {
            // chave / ms totais / chamadas
            out.add(String.format(java.util.Locale.ROOT, "%s\t%.3f\t%d",
                    e.getKey(), e.getValue()[0] / 1e6, e.getValue()[1]));
        }
        return out;
    }
}
