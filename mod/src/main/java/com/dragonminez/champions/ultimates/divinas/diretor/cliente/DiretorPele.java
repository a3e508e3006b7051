package com.dragonminez.champions.ultimates.divinas.diretor.cliente;

import com.dragonminez.client.render.compat.CosmeticArmorCompat;
import com.dragonminez.client.render.layer.BodyLayerFadeTracker;
import com.dragonminez.client.render.layer.DMZSkinLayer;
import com.dragonminez.client.util.ArmorTextureResolver;
import com.dragonminez.client.util.SkinGathererProvider;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.init.armor.DbzArmorItem;
import com.dragonminez.common.init.armor.DbzArmorTextured;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * As camadas de pele do corpo de um jogador (base, SSJ4, android, tatuagens, efeitos e
 * a roupa do peito), recolhidas pelo SkinGathererProvider como no DMZSkinLayer, para
 * pintar as peças com pele do cenário.
 */
final class DiretorPele {

    /** Máximo de camadas por corpo. */
    private static final int TOPO_CAMADAS = 24;

    private DiretorPele() {
    }

    /** Uma camada: textura, cor, alfa e se é a roupa. */
    record Camada(ResourceLocation textura, float r, float g, float b, float alfa, boolean roupa) {
    }

    /**
     * As camadas do dono, da base às sobreposições; as camadas em fading saem depois das
     * demais. Quem não é jogador ou não tem stats volta com a lista vazia.
     */
    static List<Camada> de(Entity dono, float parcial) {
        // Early exits return this same empty list, never null.
        List<Camada> saida = new ArrayList<>();
        if (!(dono instanceof AbstractClientPlayer cp)) return saida;
        StatsData st = StatsProvider.get(StatsCapability.INSTANCE, cp).orElse(null);
        if (st == null) return saida;

        // Tinta da forma; sem cor de tinta, força zero.
        FormConfig.FormData forma = DMZSkinLayer.resolveTintForm(st);
        float[] tintaRgb = forma == null ? null : forma.getRgbTintColor();
        // Strength is zero whenever the tint color is missing, and pele only reads the tint array
        // when strength is above zero.
        float tintaForca = forma != null && tintaRgb != null ? (float) forma.getTintIntensity() : 0f;

        List<BodyLayerFadeTracker.FadingLayer> pintadasFade = new ArrayList<>();
        SkinGathererProvider.BodyLayerSink sumidor = new SkinGathererProvider.BodyLayerSink() {
            @Override
            public void base(ResourceLocation textura, float[] cor) {
                pele(saida, textura, cor, 1.0f, tintaRgb, tintaForca);
            }

            @Override
            public void fading(String chave, ResourceLocation textura, float[] cor, float alvo) {
                // Fading layers are held back and appended after all gatherers run, so they sit
                // above base, android, tattoo and effect layers.
                pintadasFade.add(new BodyLayerFadeTracker.FadingLayer(chave, textura, cor, alvo));
            }
        };
        SkinGathererProvider g = SkinGathererProvider.INSTANCE;
        g.gatherBodyLayers(cp, st, parcial, sumidor);
        DMZSkinLayer.Ssj4Overlay ssj4 = DMZSkinLayer.resolveSsj4Overlay(st);
        if (ssj4 != null) {
            // The SSJ4 fur joins the fading layers and is ordered with them.
            pintadasFade.add(new BodyLayerFadeTracker.FadingLayer("ssj4fur",
                    DMZSkinLayer.getSafeTexture(SkinGathererProvider.getCachedTexture("textures/entity/races/humansaiyan/"
                            + ssj4.key() + "_layer1.png")), ssj4.color(), ssj4.target()));
        }
        g.gatherAndroidLayers(cp, st, parcial, sumidor);
        g.gatherTattooLayers(cp, st, parcial, sumidor);
        g.gatherEffectLayers(cp, st, parcial, sumidor);
        for (BodyLayerFadeTracker.FadingLayer fl : pintadasFade) {
            pele(saida, fl.texture(), fl.color(), fl.target(), tintaRgb, tintaForca);
        }

        // A roupa só entra por cima de alguma camada de pele.
        ResourceLocation roupa = roupa(cp);
        // Clothing is added after the cap check, so the list can hold 25 entries.
        if (roupa != null && !saida.isEmpty()) {
            saida.add(new Camada(roupa, 1f, 1f, 1f, 1f, true));
        }
        return saida;
    }

    /**
     * Uma camada de pele, com a cor puxada para a tinta conforme a força dela.
     */
    private static void pele(List<Camada> o, ResourceLocation tex, float[] base, float alfa,
                             float[] cola, float forca) {
        // Layers with no texture, with alpha of 0.004 or less, or beyond the 24-layer cap are
        // dropped.
        if (tex == null || alfa <= 0.004f || o.size() >= TOPO_CAMADAS) return;
        float[] c = new float[3];
        for (int i = 0; i < 3; i++) {
            float ca = (base != null && base.length >= 3) ? base[i] : 1f;
            // Example: base 1.0, tint 0.2 and strength 0.5 give 0.6. Strength above 1 is clamped
            // to full tint, and a missing or short base counts as white.
            c[i] = forca <= 0f ? ca : ca + (cola[i] - ca) * Math.min(1f, forca);
        }
        o.add(new Camada(tex, c[0], c[1], c[2], Math.min(1f, alfa), false));
    }

    /**
     * Textura da roupa do peito; o item cosmético, quando há, tem prioridade.
     */
    private static ResourceLocation roupa(AbstractClientPlayer cp) {
        ItemStack peito = cp.m_6844_(EquipmentSlot.CHEST);
        if (CosmeticArmorCompat.isLoaded()) {
            ItemStack cos = CosmeticArmorCompat.getCosmeticStack(cp, EquipmentSlot.CHEST);
            // A non-null cosmetic stack replaces the chest item even when it is empty, and then no
            // clothing is returned.
            if (cos != null) peito = cos;
        }
        if (peito.m_41619_()) return null;
        String mod = "dragonminez", mat = null;
        if (peito.m_41720_() instanceof DbzArmorItem a) {
            mod = a.getModId();
            mat = a.getItemId();
        } else if (peito.m_41720_() instanceof DbzArmorTextured t) {
            mat = t.getItemId();
        }
        // Only these two armor types give a texture. DbzArmorTextured keeps the "dragonminez"
        // namespace.
        return mat == null ? null : ArmorTextureResolver.resolve(mod, mat, EquipmentSlot.CHEST, peito);
    }
}
