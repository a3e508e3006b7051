/*
 * Resolves a figurant's geometry and texture paths from its ficha id once, in the constructor,
 * while all figurants share one animation resource. The entity passed to each getter is ignored,
 * so every entity of a type uses the same three resources.
 */
package com.dragonminez.champions.sagarof.figurantes.cliente;

import com.dragonminez.champions.sagarof.figurantes.FiguranteEntity;
import com.dragonminez.champions.sagarof.figurantes.RofFigurantes;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * Geometria e textura de um figurante, resolvidas pelo id da ficha; os clipes
 * vem do JSON unico dos figurantes.
 */
public final class FiguranteModelo extends GeoModel<FiguranteEntity> {

    /**
     * One animation file serves every family; clip names come from Ficha, e.g.
     * "pelucia.toca_tambor".
     */
    private static final ResourceLocation CLIPES = RofFigurantes.id(RofFigurantes.CLIPES);

    private final ResourceLocation geo;
    private final ResourceLocation textura;

    public FiguranteModelo(String id) {
        // For id "rof_fig_leao" this gives
        // "dragonminez:geo/entity/figurantes/rof_fig_leao.geo.json"; the texture follows the same
        // pattern with ".png".
        this.geo = RofFigurantes.id("geo/entity/figurantes/" + id + ".geo.json");
        this.textura = RofFigurantes.id("textures/entity/figurantes/" + id + ".png");
    }

    @Override
    public ResourceLocation getModelResource(FiguranteEntity animavel) {
        return this.geo;
    }

    @Override
    public ResourceLocation getTextureResource(FiguranteEntity animavel) {
        return this.textura;
    }

    @Override
    public ResourceLocation getAnimationResource(FiguranteEntity animavel) {
        return CLIPES;
    }
}
