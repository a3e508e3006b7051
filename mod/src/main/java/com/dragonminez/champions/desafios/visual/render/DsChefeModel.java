/*
 * Chooses a boss texture from the entity's texture name, or its model name when that is blank,
 * read either as a full resource location or as a sagas texture path, with RESERVA as fallback.
 */
package com.dragonminez.champions.desafios.visual.render;

import com.dragonminez.champions.desafios.conteudo.entidade.ChefeDesafioEntity;
import com.dragonminez.client.init.entities.model.sagas.DBSagaModel;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class DsChefeModel<T extends ChefeDesafioEntity> extends DBSagaModel<T> {

    /**
     * Results, fallbacks included, are kept per name and nothing here removes them, so each name
     * is resolved once.
     */
    private static final Map<String, ResourceLocation> CACHE = new HashMap<>();
    private static final ResourceLocation RESERVA =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/enemies/robotxv.png");

    @Override
    public ResourceLocation getTextureResource(T entidade) {
        String nome = entidade.textura();
        if (nome == null || nome.isBlank()) {
            nome = entidade.getGeckolibModelName();
        }
        if (nome.contains(":")) {
            return CACHE.computeIfAbsent(nome, n -> {
                ResourceLocation r = ResourceLocation.m_135820_(n);
                return r == null ? RESERVA : r;
            });
        }
        return CACHE.computeIfAbsent(nome, n -> {
            ResourceLocation r = ResourceLocation.fromNamespaceAndPath(
                    "dragonminez", "textures/entity/sagas/" + n + ".png");
            // A name whose texture is absent maps to RESERVA; name x is looked up as
            // textures/entity/sagas/x.png.
            return Minecraft.m_91087_().m_91098_().m_213713_(r).isPresent() ? r : RESERVA;
        });
    }
}
