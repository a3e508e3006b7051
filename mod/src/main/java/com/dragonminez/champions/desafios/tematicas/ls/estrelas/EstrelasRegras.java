/*
 * Stateless rules for the seven-star challenge: the wave state set, the carrier spawn decision,
 * the rise curve, the grab test, end-of-wave resolution, the clean-fight test, the per-phase
 * technique pick and the genki arming check. Only `CargaGenki` keeps state: a per-player charge
 * map that a caller feeds each tick and then queries for the best charge and its owner.
 */
package com.dragonminez.champions.desafios.tematicas.ls.estrelas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class EstrelasRegras {

    private EstrelasRegras() {
    }

    public enum Estado {
        ESPERA, PORTAL, PORTADOR, SUBINDO, CRISTAL, OMEGA, SEM;

        /**
         * CRISTAL, OMEGA and SEM are final; fimDaOnda leaves them unchanged.
         */
        public boolean resolvido() {
            return this == CRISTAL || this == OMEGA || this == SEM;
        }

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Needs at least portadorMinimo remaining; then spawns at or above the life fraction, or when
     * remaining is at least portadorEm of vidaFlagOut, e.g. 0.5 × 400 needs 200, so 199 fails.
     */
    public static boolean nascePortador(int restantesNoFlagOut, double vidaFracao,
                                        int vidaFlagOut, EstrelasNumeros n) {
        if (n == null || restantesNoFlagOut < n.portadorMinimo()) {
            return false;
        }
        if (vidaFracao >= n.portadorEm()) {
            return true;
        }
        return vidaFlagOut > 0 && restantesNoFlagOut >= n.portadorEm() * vidaFlagOut;
    }

    public static double fracaoSubida(int decorrido, int subida) {
        if (subida <= 0) {
            return 1.0D;
        }
        // Example: 80 of 160 elapsed gives 0.5; a zero or negative duration counts as already
        // complete.
        return Math.max(0.0D, Math.min(1.0D, decorrido / (double) subida));
    }

    public static double alturaSubida(double fracao) {
        double f = Math.max(0.0D, Math.min(1.0D, fracao));
        // Squaring eases in, so half the time gives a quarter of the height.
        return f * f;
    }

    public static boolean encostou(double distanciaAteChefe, double raioPegar) {
        return distanciaAteChefe <= raioPegar;
    }

    /**
     * A null or waiting or portal state ends as SEM and a carrier becomes OMEGA; SUBINDO passes
     * through unchanged.
     */
    public static Estado fimDaOnda(Estado atual) {
        if (atual == null) {
            return Estado.SEM;
        }
        return switch (atual) {
            case ESPERA, PORTAL -> Estado.SEM;
            case PORTADOR -> Estado.OMEGA;
            default -> atual;
        };
    }

    public static boolean lutaLimpa(Set<UUID> danoAoChefe) {
        // Exactly one distinct damager; an empty or null set is not a clean fight.
        return danoAoChefe != null && danoAoChefe.size() == 1;
    }

    /**
     * Phase 0 or below takes the first teto techniques and any later phase takes the last teto,
     * e.g. [a,b,c,d,e] with teto 2 gives [a,b] then [d,e]. Returns a new list.
     */
    public static List<String> tecnicasDaFase(List<String> doOmega, int fase, int teto) {
        List<String> escolhidas = new ArrayList<>();
        if (doOmega == null || doOmega.isEmpty() || teto <= 0) {
            return escolhidas;
        }
        int quantas = Math.min(teto, doOmega.size());
        if (fase <= 0) {
            escolhidas.addAll(doOmega.subList(0, quantas));
        } else {
            escolhidas.addAll(doOmega.subList(doOmega.size() - quantas, doOmega.size()));
        }
        return escolhidas;
    }

    public static boolean genkiAcende(EstrelasNumeros.Genki genki, int estrelasColetadas) {
        return genki != null && genki.ativo() && estrelasColetadas >= genki.minimo();
    }

    /**
     * Charge ticks per player; a player who stops charging is removed, so charge must be
     * continuous.
     */
    public static final class CargaGenki {
        private final Map<UUID, Integer> carga = new HashMap<>();

        public int passo(UUID quem, boolean carregando, int ticks) {
            if (quem == null) {
                // A null player changes nothing and only reports the current best.
                return melhor();
            }
            if (carregando) {
                // Negative steps add zero.
                carga.merge(quem, Math.max(0, ticks), Integer::sum);
            } else {
                carga.remove(quem);
            }
            return melhor();
        }

        public void esquecer(UUID quem) {
            carga.remove(quem);
        }

        /**
         * Returns 0 when nobody is charging.
         */
        public int melhor() {
            int m = 0;
            for (int v : carga.values()) {
                m = Math.max(m, v);
            }
            return m;
        }

        /**
         * Returns the owner of the highest charge, or null when empty; on a tie the winner depends
         * on HashMap iteration order.
         */
        public UUID quemMelhor() {
            UUID q = null;
            int m = -1;
            for (Map.Entry<UUID, Integer> e : carga.entrySet()) {
                if (e.getValue() > m) {
                    m = e.getValue();
                    q = e.getKey();
                }
            }
            return q;
        }

        public void zerar() {
            carga.clear();
        }
    }
}
