/*
 * Resolves the geo model and texture for mind villains under the dragonminez namespace. It falls
 * back to the parent model, and to a fixed robot texture when a texture resource isn't found.
 */
package com.dragonminez.champions.treinamentomental.cliente.render;

import com.dragonminez.champions.treinamentomental.comum.entidade.MenteVilaoEntity;
import com.dragonminez.client.init.entities.model.sagas.DBSagaModel;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

public class VilaoMentalModel extends DBSagaModel<MenteVilaoEntity> {

    /**
     * Keyed by texture name, so the existence check runs once per name, and a missing texture
     * stays mapped to RESERVA.
     */
    private static final Map<String, ResourceLocation> CACHE = new HashMap<>();
    private static final ResourceLocation RESERVA = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/enemies/robotxv.png");

    @Override
    public ResourceLocation getModelResource(MenteVilaoEntity v) {
        // A name with a slash is a path under geo/entity/; a plain name goes to the parent model.
        String nome = v.getGeckolibModelName();
        return nome.contains("/")
                ? ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/" + nome + ".geo.json")
                : super.getModelResource(v);
    }

    @Override
    public ResourceLocation getTextureResource(MenteVilaoEntity v) {
        String nome = v.textura();
        // A null or blank texture name falls back to the model name.
        if (nome == null || nome.isBlank()) nome = v.getGeckolibModelName();
        return CACHE.computeIfAbsent(nome, n -> {
            ResourceLocation rl = ResourceLocation.fromNamespaceAndPath("dragonminez",
                    (n.contains("/") ? "textures/entity/" : "textures/entity/sagas/") + n + ".png");
            // Uses rl only when the chained lookup on it reports a present result, otherwise
            // RESERVA.
            return Minecraft.m_91087_().m_91098_().m_213713_(rl).isPresent() ? rl : RESERVA;
        });
    }
}
