/*
 * Maps a species name to a fresh body rule (RegraCorpo) and, given a state number, to a loop name
 * (laco). Both lookups check the overrides registered through registrar first, then fall back to a
 * built-in switch over the known species names. Unknown species get the still-standing Minima rule
 * and the loop name "vivo". Overrides are held in two concurrent maps, so they can be registered
 * and looked up from different threads.
 */
package com.dragonminez.champions.fauna.espaco.comportamento;

import com.dragonminez.champions.fauna.espaco.entidade.FaunaEspacoEntity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntFunction;
import java.util.function.Supplier;

/**
 * Construtor de {@link RegraCorpo} por espécie — o único lugar onde o nome vira cérebro. Fábricas
 * registradas por {@link #registrar} têm prioridade; sem elas, vale a regra embutida da espécie, e
 * {@code Minima} para as desconhecidas.
 */
public final class Regras {

    private Regras() {}

    /**
     * ConcurrentHashMap rejects null keys and values, which is why registrar returns early on a
     * null species and removes the entry instead of storing a null.
     */
    private static final Map<String, Supplier<RegraCorpo>> EXTERNAS = new ConcurrentHashMap<>();

    private static final Map<String, IntFunction<String>> LACOS = new ConcurrentHashMap<>();

    /**
     * The rule factory and the loop function are set independently; passing null for either one
     * drops that override, so the built-in for the species applies again.
     */
    public static void registrar(String especie, Supplier<RegraCorpo> fabrica, IntFunction<String> laco) {
        if (especie == null) return;
        if (fabrica == null) EXTERNAS.remove(especie); else EXTERNAS.put(especie, fabrica);
        if (laco == null) LACOS.remove(especie); else LACOS.put(especie, laco);
    }

    public static RegraCorpo nova(String especie) {
        // A null species skips the lookup, since a ConcurrentHashMap lookup with a null key
        // throws.
        Supplier<RegraCorpo> externa = especie == null ? null : EXTERNAS.get(especie);
        if (externa != null) {
            try {
                RegraCorpo r = externa.get();
                // If the registered factory throws a RuntimeException or returns null, the
                // built-in rule is used; for example, a failing override for "mo" still yields a
                // MoRegra.
                if (r != null) return r;
            } catch (RuntimeException ignored) {
            }
        }
        // Null is treated as an empty name and lands on the default; "remador" and
        // "remador_filhote" share one rule class, and each call builds a new instance.
        Supplier<RegraCorpo> f = switch (especie == null ? "" : especie) {
            case "mo" -> MoRegra::new;
            case "carpideira" -> CarpideiraRegra::new;
            case "odre" -> OdreRegra::new;
            case "remador", "remador_filhote" -> RemadorRegra::new;
            case "geodonte" -> GeodonteRegra::new;
            case "fiandeira" -> FiandeiraRegra::new;
            case "talha_cometa" -> TalhaCometaRegra::new;
            case "vidraceiro" -> VidraceiroRegra::new;
            case "ermitao" -> ErmitaoRegra::new;
            default -> Minima::new;
        };
        return f.get();
    }

    public static String laco(String especie, int estado) {
        IntFunction<String> externo = especie == null ? null : LACOS.get(especie);
        if (externo != null) {
            try {
                // Unlike nova, a registered loop function that throws gives null rather than the
                // built-in name, and whatever it returns, null included, is passed on unchanged.
                return externo.apply(estado);
            } catch (RuntimeException falha) {
                return null;
            }
        }
        return switch (especie == null ? "" : especie) {
            case "mo" -> MoRegra.laco(estado);
            case "carpideira" -> CarpideiraRegra.laco(estado);
            case "odre" -> OdreRegra.laco(estado);
            case "remador", "remador_filhote" -> RemadorRegra.laco(estado);
            case "geodonte" -> GeodonteRegra.laco(estado);
            case "fiandeira" -> FiandeiraRegra.laco(estado);
            case "talha_cometa" -> TalhaCometaRegra.laco(estado);
            case "vidraceiro" -> VidraceiroRegra.laco(estado);
            case "ermitao" -> ErmitaoRegra.laco(estado);
            // Unknown or null species get "vivo" for any state.
            default -> "vivo";
        };
    }


    /** Sem truques: fica parada. */
    static final class Minima implements RegraCorpo {
        /**
         * Minima keeps no state and ignores the time: each step only sets the intention to stay
         * still.
         */
        @Override public void passo(FaunaEspacoEntity c, long agoraMs) {
            c.intencao().parado();
        }
    }
}
