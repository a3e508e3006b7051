package com.dragonminez.champions.divino;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cura reduzida: enquanto marcado, o alvo recebe só uma fração da cura.
 *
 * Design:
 *  - Uma marca por alvo, guardada em memória; vale para {@link #fator} do alvo até expirar.
 *  - {@link #REDUCAO_MAX_DURA} (75%) é o limite duro da redução.
 *  - {@link #soltarDe} solta de imediato toda marca de um dono.
 *
 * Thread-safety: {@link #marcar}/{@link #soltarDe}/{@link #esquecer} são "synchronized";
 * {@link #fator} evita o lock quando não há marca nenhuma, que é o caso comum. Tamanho limitado
 * em {@link #MAX}, descartando a marca que expira primeiro.
 */
public final class CuraReduzida {

    private CuraReduzida() {
    }

    /**
     * Teto de marcas em memória. Acima disso, uma marca nova toma o lugar da marca que expira
     * primeiro, para impedir crescimento indefinido.
     */
    public static final int MAX = 512;

    /**
     * Redução máxima dura.
     */
    public static final double REDUCAO_MAX_DURA = 0.75D;

    /**
     * Marca de cura reduzida. "ateMs" = instante de expiração; "reducao" em
     * [0.."REDUCAO_MAX_DURA"]; "dono" = quem aplicou a marca.
     */
    private record Marca(long ateMs, double reducao, UUID dono) {
    }

    /**
     * Uma marca POR ALVO (não uma por quem bateu). Se B bate A e depois C bate A, C passa a ser
     * o dono da marca.
     */
    private static final Map<UUID, Marca> MARCAS = new HashMap<>();

    /**
     * Atalho sem lock para o caso de não haver marca nenhuma.
     */
    private static volatile boolean vazio = true;

    /**
     * Marca/renova a cura reduzida do alvo atingido. A marca fica com o maior fim e a maior
     * redução ainda válidos; o dono passa a ser o do ataque mais recente. Chamadas com alvo
     * nulo, redução não positiva/não finita ou fim não posterior a "agora" são ignoradas.
     *
     * @param alvo quem recebe a marca.
     * @param dono quem aplicou a marca.
     * @param agora instante atual em ms.
     * @param ateMs instante de expiração em ms.
     * @param reducao fração pedida; limitada a "REDUCAO_MAX_DURA".
     */
    public static synchronized void marcar(UUID alvo, UUID dono, long agora, long ateMs, double reducao) {
        // Ignored calls leave the map and the "vazio" flag untouched. An end time at or before
        // "agora" never creates a mark.
        if (alvo == null || !Double.isFinite(reducao) || reducao <= 0 || ateMs <= agora) return;
        double reducaoSaneada = Math.min(REDUCAO_MAX_DURA, reducao);
        // Purging first means the eviction below weighs only live marks, and any mark still held
        // for this target is active.
        limpar(agora);
        Marca anterior = MARCAS.get(alvo);
        if (anterior != null && anterior.ateMs > agora) {
            // A renewal never weakens the mark. An active 0.5 hit again with 0.3 keeps 0.5.
            reducaoSaneada = Math.max(reducaoSaneada, anterior.reducao);
        }
        boolean insercaoNova = !MARCAS.containsKey(alvo);
        // Renewing an existing target never evicts anything. Only a new target arriving at 512
        // marks displaces the mark that expires soonest.
        if (insercaoNova && MARCAS.size() >= MAX) {
            UUID maisAntiga = null;
            long menorAte = Long.MAX_VALUE;
            for (Map.Entry<UUID, Marca> e : MARCAS.entrySet()) {
                if (e.getValue().ateMs < menorAte) { menorAte = e.getValue().ateMs; maisAntiga = e.getKey(); }
            }
            if (maisAntiga != null) MARCAS.remove(maisAntiga);
        }
        // The end time only grows. A mark active until 5000 and renewed until 4000 stays at 5000.
        long fimValido = Math.max(ateMs, anterior == null ? 0 : anterior.ateMs);
        MARCAS.put(alvo, new Marca(fimValido, reducaoSaneada, dono));
        vazio = false;
    }

    /**
     * @return "1.0" se o alvo não está marcado ou a marca expirou; "1.0 - reducao" caso contrário.
     */
    public static double fator(UUID alvo, long agora) {
        if (vazio || alvo == null) return 1.0;
        synchronized (CuraReduzida.class) {
            Marca m = MARCAS.get(alvo);
            if (m == null) return 1.0;
            // Expired marks are removed lazily here, on read, as well as in "limpar".
            if (m.ateMs <= agora) {
                MARCAS.remove(alvo);
                vazio = MARCAS.isEmpty();
                return 1.0;
            }
            // A reduction of 0.3 gives 0.7. At the 0.75 cap, healing never drops below 0.25.
            return 1.0 - m.reducao;
        }
    }

    /**
     * Libera todas as marcas aplicadas por este dono.
     */
    public static synchronized void soltarDe(UUID dono) {
        // A null owner removes nothing but still recomputes the flag.
        if (dono != null) MARCAS.values().removeIf(m -> dono.equals(m.dono));
        vazio = MARCAS.isEmpty();
    }

    /**
     * Teste e diagnóstico, sem alteração.
     */
    public static synchronized int tamanho() {
        return MARCAS.size();
    }

    /**
     * Limpa todas (uso em teste e reset).
     */
    public static synchronized void esquecer() {
        MARCAS.clear();
        vazio = true;
    }

    /**
     * Remove entradas com "ateMs" ≤ agora.
     */
    private static void limpar(long agora) {
        var it = MARCAS.values().iterator();
        while (it.hasNext()) if (it.next().ateMs <= agora) it.remove();
    }
}
