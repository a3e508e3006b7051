package com.dragonminez.champions.mercado;

import com.dbchampions.core.api.ChampionsMarketScriptApi;

/**
 * Liga o tier de raridade dos artefatos ao mercado do core. Só é chamada a
 * partir de {@link MercadoArtefatoTier#setup} depois de confirmar que o core
 * está carregado ({@code ModList}); erros de ligação ficam com o chamador.
 */
final class MercadoArtefatoTierNucleo {

    private static boolean instalado;

    private MercadoArtefatoTierNucleo() {}

    /** Liga a raridade dos artefatos ao /ah do core. Idempotente. */
    static void instalar() {
        // The flag is set before the call, so a later call skips registration even if tierHint
        // threw.
        if (instalado) return;
        instalado = true;
        ChampionsMarketScriptApi.tierHint(MercadoArtefatoTier::tier);
    }
}
