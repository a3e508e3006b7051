package com.dragonminez.champions.colheita.cliente;

import java.util.function.BooleanSupplier;

/**
 * Céu do fim: variante de {@link AmReinoCeuSpawn} com uma exposição própria.
 */
public final class AmReinoCeuSpawnFim extends AmReinoCeuSpawn {
    public AmReinoCeuSpawnFim() {
        super(true);
    }

    /** Ligada por padrão; com a propriedade em "false" vale a exposição da classe base. */
    static final boolean EXPOSICAO_PREVIA = !"false".equalsIgnoreCase(
            System.getProperty("dragonminez.champions.amanhecer.ceuCasa.exposicao", "true"));

    @Override
    public double exposicao(AmPalcoQuadro quadro) {
        if (!EXPOSICAO_PREVIA) return super.exposicao(quadro);
        // Runs before the formula reads ceuFrio and inverno; keep this order.
        fecho(quadro);
        double dia = 0.74 - 0.14 * ceuFrio + 0.10 * inverno;
        // The day term is clamped to 0..1, so the result stays between 1.20 and 1.75. For example,
        // ceuFrio = 0 and inverno = 0 give dia = 0.74 and 1.75 - 0.407 = 1.343.
        return 1.75 - 0.55 * Math.max(0.0, Math.min(1.0, dia));
    }

    /** Diz se o natal aparece no céu; por padrão, nunca. */
    public static volatile java.util.function.BooleanSupplier NATAL_CEU = () -> false;

    static boolean natalNoCeu() {
        try {
            return NATAL_CEU.getAsBoolean();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }
}
