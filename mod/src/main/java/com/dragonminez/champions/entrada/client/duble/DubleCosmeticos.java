package com.dragonminez.champions.entrada.client.duble;

import com.dbchampions.core.cosmetics.api.Cosmetics;
import com.dbchampions.core.cosmetics.client.CosmeticPreviewScope;
import com.dbchampions.core.cosmetics.client.CosmeticsClientApi;

import java.util.UUID;

/**
 * Ponto único para o duble 3D desenhar "vestido" com o visual do jogador. Abre o preview com o
 * loadout de cosméticos do dono e o fecha ao final do desenho.
 */
final class DubleCosmeticos {
    private DubleCosmeticos() {
    }

    /**
     * The loadout is read from dono but applied to duble. The scope is closed even if desenho
     * throws.
     */
    static void comCosmeticos(UUID dono, UUID duble, Runnable desenho) {
        Cosmetics.Loadout loadout = CosmeticsClientApi.appearance(dono).loadout();
        try (CosmeticPreviewScope ignored = CosmeticPreviewScope.enter(duble, loadout)) {
            desenho.run();
        }
    }
}
