/*
 * Keeps two lookup tables of scene signatures, one keyed by soul definition and one by family,
 * filled through registrar and registrarFamilia. The first lookup through de or daFamilia runs a
 * one-time load that reflectively invokes a static no-argument registrar method on a Registro
 * class in each of four family subpackages, which can register entries through the methods above.
 * A missing Registro class is skipped silently; any other failure is logged and the remaining
 * families still load.
 */
package com.dragonminez.champions.almas.cliente.fx.assinatura;

import com.dragonminez.champions.almas.comum.AlmaFamilia;
import com.mojang.logging.LogUtils;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * <h2>{@link AlmaAssinaturas} — registro das assinaturas.</h2>
 *
 * <p>{@link #de(String)} por definição de alma; {@link #daFamilia(AlmaFamilia)}
 * por família.</p>
 */
public final class AlmaAssinaturas {

    private AlmaAssinaturas() {}

    private static final Map<String, AlmaAssinatura> POR_ALMA = new HashMap<>();
    private static final Map<AlmaFamilia, AlmaAssinatura> DUPLA_POR_FAMILIA =
            new EnumMap<>(AlmaFamilia.class);
    /**
     * Set before the loop runs, so a lookup made from inside a Registro returns at once with
     * partly filled tables, and a failed load is never retried.
     */
    private static boolean carregou;

    public static void registrar(String definicao, AlmaAssinatura assinatura) {
        // A second registration under the same key replaces the earlier one.
        POR_ALMA.put(definicao, assinatura);
    }

    public static void registrarFamilia(AlmaFamilia familia, AlmaAssinatura assinatura) {
        DUPLA_POR_FAMILIA.put(familia, assinatura);
    }

    public static AlmaAssinatura de(String definicao) {
        carregar();
        return POR_ALMA.get(definicao);
    }

    public static AlmaAssinatura daFamilia(AlmaFamilia f) {
        carregar();
        return DUPLA_POR_FAMILIA.get(f);
    }

    private static void carregar() {
        if (carregou) {
            return;
        }
        carregou = true;
        // Cada família registra as suas assinaturas pela classe Registro do seu pacote.
        for (String f : new String[]{"assalto", "guarda", "apoio", "caca"}) {
            try {
                Class.forName("com.dragonminez.champions.almas.cliente.fx.assinatura."
                        + f + ".Registro").getMethod("registrar").invoke(null);
            } catch (ClassNotFoundException ignorado) {
                // Família sem assinaturas.
            } catch (ReflectiveOperationException | RuntimeException | LinkageError falha) {
                LogUtils.getLogger()
                        .error("Almas: assinaturas de " + f + " falharam", falha);
            }
        }
    }
}
