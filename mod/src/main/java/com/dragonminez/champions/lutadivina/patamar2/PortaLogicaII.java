/*
 * Holds the pluggable logic for exclusive moves, missed finals, extra final reach, extra reaction
 * and what a final turns into. A Logica can be set with instalar; otherwise the first atual() call
 * builds an adapter over PONTE's static methods by reflection, or a Neutra when that class or any
 * needed method is absent. The static wrappers shield callers: thrown errors become false, 0 or an
 * empty string, and numeric answers are kept non-negative.
 */
package com.dragonminez.champions.lutadivina.patamar2;

import com.dragonminez.champions.divino.LadoGolpe;

import java.lang.reflect.Method;
import java.util.UUID;

public final class PortaLogicaII {

    public static final String PONTE = "com.dragonminez.champions.divino.racas2.comum.LutaIIPonte";

    private static volatile Logica logica;

    private PortaLogicaII() {
    }

    public interface Logica {

        boolean golpeExclusivo(UUID atacante, String golpeId, UUID alvoUltimo,
                               boolean pvp, double alcance);

        boolean finalErrou(UUID atacante, boolean pvp);

        /**
         * These two have defaults so an implementation may omit them; Neutra relies on both.
         */
        default double alcanceFinalExtra(UUID atacante, UUID alvo) {
            return 0.0;
        }

        default int reacaoExtra(UUID atacante, UUID alvo, LadoGolpe lado, boolean pvp) {
            return 0;
        }

        String finalVira(UUID atacante);
    }

    public static void instalar(Logica nova) {
        logica = nova;
    }

    /**
     * The result is stored, Neutra included, so reflection runs only while nothing is stored, and
     * afterwards only instalar replaces it.
     */
    public static Logica atual() {
        Logica atual = logica;
        if (atual == null) logica = atual = porReflexao();
        return atual;
    }

    /**
     * False when neither instalar nor reflection supplied real logic.
     */
    public static boolean temLogica() {
        return !(atual() instanceof Neutra);
    }

    public static boolean golpeExclusivo(UUID atacante, String golpeId, UUID alvoUltimo,
                                         boolean pvp, double alcance) {
        try {
            return atual().golpeExclusivo(atacante, golpeId, alvoUltimo, pvp, alcance);
        } catch (RuntimeException | LinkageError erro) {
            return false;
        }
    }

    public static boolean finalErrou(UUID atacante, boolean pvp) {
        try {
            return atual().finalErrou(atacante, pvp);
        } catch (RuntimeException | LinkageError erro) {
            return false;
        }
    }

    public static double alcanceFinalExtra(UUID atacante, UUID alvo) {
        if (atacante == null || alvo == null) return 0.0;
        try {
            double bonus = atual().alcanceFinalExtra(atacante, alvo);
            // NaN, infinite or negative bonuses all become 0.
            return Double.isFinite(bonus) ? Math.max(0.0, bonus) : 0.0;
        } catch (RuntimeException | LinkageError erro) {
            return 0.0;
        }
    }

    public static int reacaoExtra(UUID atacante, UUID alvo, LadoGolpe lado, boolean pvp) {
        if (atacante == null || alvo == null) return 0;
        try {
            return Math.max(0, atual().reacaoExtra(atacante, alvo, lado, pvp));
        } catch (RuntimeException | LinkageError erro) {
            return 0;
        }
    }

    public static String finalVira(UUID atacante) {
        try {
            String golpe = atual().finalVira(atacante);
            // A null answer becomes an empty string so callers never see null.
            return golpe == null ? "" : golpe;
        } catch (RuntimeException | LinkageError erro) {
            return "";
        }
    }

    /**
     * All five methods are looked up before the adapter is built, so any single missing one yields
     * Neutra instead of a partial adapter. The class is loaded without running its static
     * initializer.
     */
    static Logica porReflexao() {
        try {
            Class<?> ponte = Class.forName(PONTE, false, PortaLogicaII.class.getClassLoader());
            Method golpeExc = ponte.getMethod("golpeExclusivo", UUID.class, String.class,
                    UUID.class, boolean.class, double.class);
            Method finalErr = ponte.getMethod("finalErrou", UUID.class, boolean.class);
            Method vira = ponte.getMethod("finalVira", UUID.class);
            Method alcance = ponte.getMethod("alcanceFinalExtra", UUID.class, UUID.class);
            Method reacao = ponte.getMethod("reacaoExtra", UUID.class, UUID.class,
                    LadoGolpe.class, boolean.class);
            return new Logica() {
                @Override
                public boolean golpeExclusivo(UUID atacante, String golpeId, UUID alvoUltimo,
                                              boolean pvp, double alcance) {
                    // chamar returns null on failure, so Boolean.TRUE.equals turns a failed call
                    // or a non-Boolean result into false.
                    return Boolean.TRUE.equals(chamar(golpeExc,
                            atacante, golpeId, alvoUltimo, pvp, alcance));
                }

                @Override
                public boolean finalErrou(UUID atacante, boolean pvp) {
                    return Boolean.TRUE.equals(chamar(finalErr, atacante, pvp));
                }

                @Override
                public double alcanceFinalExtra(UUID atacante, UUID alvo) {
                    // Only a boxed Double is accepted; anything else, including a failed call,
                    // gives 0.
                    return chamar(alcance, atacante, alvo) instanceof Double bonus
                            ? bonus : 0.0;
                }

                @Override
                public int reacaoExtra(UUID atacante, UUID alvo, LadoGolpe lado, boolean pvp) {
                    // Only a boxed Integer is accepted; anything else, including a failed call,
                    // gives 0.
                    return chamar(reacao, atacante, alvo, lado, pvp) instanceof Integer ticks
                            ? ticks : 0;
                }

                @Override
                public String finalVira(UUID atacante) {
                    Object visual = chamar(vira, atacante);
                    return visual == null ? "" : visual.toString();
                }
            };
        } catch (ClassNotFoundException | NoSuchMethodException | LinkageError | RuntimeException erro) {
            return new Neutra();
        }
    }

    /**
     * Invokes a static method with a null receiver and returns null on any reflective or runtime
     * error.
     */
    private static Object chamar(Method metodo, Object... args) {
        try {
            return metodo.invoke(null, args);
        } catch (ReflectiveOperationException | RuntimeException erro) {
            return null;
        }
    }

    /**
     * Answers no to every question and an empty string for finalVira, and inherits 0 for the two
     * defaulted methods.
     */
    static final class Neutra implements Logica {
        @Override
        public boolean golpeExclusivo(UUID atacante, String golpeId, UUID alvoUltimo,
                                      boolean pvp, double alcance) {
            return false;
        }

        @Override
        public boolean finalErrou(UUID atacante, boolean pvp) {
            return false;
        }

        @Override
        public String finalVira(UUID atacante) {
            return "";
        }
    }
}
