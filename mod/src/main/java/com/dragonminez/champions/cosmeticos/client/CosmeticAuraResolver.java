/*
 * Resolves the visible aura cosmetic of a player into the aura silhouette settings, or null when
 * there is no player or no visible aura.
 */
package com.dragonminez.champions.cosmeticos.client;

import com.dbchampions.core.cosmetics.api.Cosmetics;
import com.dbchampions.core.cosmetics.client.CosmeticRenderHooks;
import com.dbchampions.core.cosmetics.client.CosmeticsClientApi;
import com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaCosmetica;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;

final class CosmeticAuraResolver {
    private CosmeticAuraResolver() {
    }

    static AuraSilhuetaCosmetica.Aura aura(Player jogador) {
        if (jogador == null) {
            return null;
        }
        Optional<CosmeticRenderHooks.RenderEntry> visivel = CosmeticsClientApi.visibleKind(jogador.m_20148_(), "aura");
        return visivel.map(entrada -> {
            Cosmetics.Item item = entrada.item();
            // The selected tint is passed on only for tintable items that have a selection;
            // otherwise the colour is null.
            String cor = item.tintable() && entrada.selection() != null ? entrada.selection().tint() : null;
            return AuraSilhuetaCosmetica.ler(item.assets(), cor);
        }).orElse(null);
    }
}
