/*
 * Holds at most one Divino mechanic per race for each tier, 1 or 2, in two EnumMaps. Every read
 * and write is synchronized on the class, so registration at setup and later lookups do not
 * interleave. Registering again for the same race and tier replaces the old entry.
 */
package com.dragonminez.champions.divino;

import java.util.EnumMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;

public final class DivinoRegistro {
    private DivinoRegistro() {}

    private static final Map<RacaDivina, MecanicaDivina<?>> MECANICAS
            = new EnumMap<>(RacaDivina.class);

    private static final Map<RacaDivina, MecanicaDivina<?>> MECANICAS_II
            = new EnumMap<>(RacaDivina.class);

    public static synchronized void registrar(final MecanicaDivina<?> mecanica) {
        // A null mechanic or one without a race, and any tier other than 1 or 2, are rejected with
        // IllegalArgumentException before either map changes.
        if (mecanica == null || mecanica.raca() == null) {
            throw new IllegalArgumentException("mecânica sem raça");
        }
        final int p = mecanica.patamar();
        if (p != 1 && p != 2) {
            throw new IllegalArgumentException("patamar " + p + " não existe (1 ou 2)");
        }
        final MecanicaDivina<?> anterior = (p == 2
                ? MECANICAS_II : MECANICAS).put(mecanica.raca(), mecanica);
        // Re-registering the very same instance replaces it silently; only a different object
        // triggers the warning.
        if (anterior != null && anterior != mecanica) {
            try {
                LogManager.getLogger("dragonminez").warn(
                        "[V15-A divino] mecânica de {} (patamar {}) substituída: {} -> {}",
                        mecanica.raca().id, p, anterior.getClass().getName(),
                        mecanica.getClass().getName());
            } catch (RuntimeException | LinkageError ignored) {
                // o aviso é opcional; falha do logger não impede o registro
            }
        }
    }

    /**
     * The single-argument lookup reads tier 1 only.
     */
    public static synchronized MecanicaDivina<?> de(final RacaDivina raca) {
        return raca == null ? null : MECANICAS.get(raca);
    }

    public static synchronized MecanicaDivina<?> de(final RacaDivina raca,
            final int patamar) {
        if (raca == null) return null;
        // Any tier other than 1 or 2 yields null.
        return patamar == 2 ? MECANICAS_II.get(raca)
                : patamar == 1 ? MECANICAS.get(raca) : null;
    }

    /**
     * Clears the race from both tiers at once.
     */
    public static synchronized void remover(final RacaDivina raca) {
        MECANICAS.remove(raca);
        MECANICAS_II.remove(raca);
    }

    public static synchronized void remover(final RacaDivina raca, final int patamar) {
        (patamar == 2 ? MECANICAS_II : MECANICAS).remove(raca);
    }
}
