/*
 * Supplies GeckoLib with the geometry, texture and animation locations for each creature, using a
 * function that maps the creature to a species id. The static recursos method resolves that id
 * through DesenhoEspecies and falls back to the "mo" entry when the id is unknown. It then caches
 * one three-element array per resolved id in a concurrent map that all instances share. Index 0 is
 * the geometry, 1 the texture and 2 the animation, and the three overrides read those slots.
 */
package com.dragonminez.champions.fauna.espaco.cliente;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

public final class FaunaModelo<T extends GeoAnimatable> extends GeoModel<T> {

    static final String NS = "dragonminez";

    private static final Map<String, ResourceLocation[]> RECURSOS = new ConcurrentHashMap<>();

    private static final String RESERVA = "mo";

    private final Function<T, String> especie;

    public FaunaModelo(Function<T, String> especie) {
        this.especie = especie;
    }

    public static ResourceLocation[] recursos(String id) {
        DesenhoEspecie desenho = DesenhoEspecies.de(id);
        if (desenho == null) {
            desenho = DesenhoEspecies.de(RESERVA);
        }

        // The lambda below needs an effectively final reference, so the possibly reassigned
        // desenho is copied first.
        final DesenhoEspecie fixo = desenho;
        // The cache is keyed by the resolved id, not the requested one, so every unknown id shares
        // the fallback's array. The same array instance is returned to every caller, so callers
        // must treat it as read-only.
        return RECURSOS.computeIfAbsent(fixo.id(), k -> new ResourceLocation[] {
                new ResourceLocation(NS, "geo/entity/fauna_espaco/" + fixo.modelo() + ".geo.json"),
                new ResourceLocation(NS, "textures/entity/fauna_espaco/" + fixo.textura() + ".png"),
                new ResourceLocation(NS, "animations/entity/fauna_espaco/" + fixo.animacao() + ".animation.json")
        });
    }

    private ResourceLocation[] de(T alvo) {
        return recursos(this.especie.apply(alvo));
    }

    @Override
    public ResourceLocation getModelResource(T alvo) {
        return de(alvo)[0];
    }

    @Override
    public ResourceLocation getTextureResource(T alvo) {
        return de(alvo)[1];
    }

    @Override
    public ResourceLocation getAnimationResource(T alvo) {
        return de(alvo)[2];
    }
}
