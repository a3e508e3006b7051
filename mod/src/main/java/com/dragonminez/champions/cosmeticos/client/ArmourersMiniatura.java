/*
 * Swaps the cosmetics screen's thumbnail renderer for one that draws an Armourer's Workshop skin
 * as an item for this provider's cosmetics, delegating every other item, and any item without a
 * buildable stack, to the renderer that was there before. Stacks are built once per item id and
 * cached.
 */
package com.dragonminez.champions.cosmeticos.client;

import com.dbchampions.core.cosmetics.api.Cosmetics;
import com.dbchampions.core.cosmetics.client.CosmeticsScreen;
import com.dragonminez.Env;
import com.dragonminez.LogUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import moe.plushie.armourers_workshop.core.skin.SkinDescriptor;
import moe.plushie.armourers_workshop.core.skin.SkinTypes;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

final class ArmourersMiniatura {

    private static final String PROVEDOR = "champions:armourers_workshop";
    /**
     * Keyed by item id; failed or incomplete descriptions are cached as ItemStack.f_41583_ so they
     * are not rebuilt each frame.
     */
    private static final Map<String, ItemStack> PILHAS = new HashMap<>();
    private static boolean instalado;

    private ArmourersMiniatura() {
    }

    static void instalar() {
        if (instalado) return;
        // Set before the reflective lookup, so a failed lookup is not retried on later calls.
        instalado = true;
        // Grab the Core's current thumbnail renderer so it can be used as a fallback.
        CosmeticsScreen.ThumbnailRenderer anterior;
        try {
            Field campo = CosmeticsScreen.class.getDeclaredField("thumbnailRenderer");
            campo.setAccessible(true);
            anterior = (CosmeticsScreen.ThumbnailRenderer) campo.get(null);
        } catch (ReflectiveOperationException | RuntimeException erro) {
            LogUtil.warn(Env.CLIENT,
                    "[cosmeticos-aw] miniatura do AW desligada (renderizador do Core não encontrado): {}",
                    erro.toString());
            return;
        }
        CosmeticsScreen.ThumbnailRenderer antes = anterior;
        CosmeticsScreen.thumbnailRenderer((g, item, x, y, w, h, partial) -> {
            // Items from other providers, or with an explicit thumbnail asset, keep the previous
            // rendering.
            if (!PROVEDOR.equals(item.provider()) || item.assets().containsKey("thumbnail")) {
                antes.render(g, item, x, y, w, h, partial);
                return;
            }
            var pilha = pilha(item);
            // When m_41619_ is true on the cached stack, the previous renderer draws instead.
            if (pilha.m_41619_()) {
                antes.render(g, item, x, y, w, h, partial);
                return;
            }
            desenhar(g, pilha, x, y, w, h);
        });
    }

    private static ItemStack pilha(Cosmetics.Item item) {
        return PILHAS.computeIfAbsent(item.id(), id -> {
            String skin = item.assets().get("awSkin");
            String tipo = item.assets().get("awType");
            // Both awSkin and awType assets are required; a skin type name SkinTypes rejects with
            // an exception is caught and also gives ItemStack.f_41583_.
            if (skin == null || tipo == null) return ItemStack.f_41583_;
            try {
                return new SkinDescriptor(skin, SkinTypes.byName(tipo)).asItemStack();
            } catch (RuntimeException | LinkageError e) {
                return ItemStack.f_41583_;
            }
        });
    }

    private static void desenhar(GuiGraphics g, ItemStack pilha, int x, int y, int w, int h) {
        // Fits a 16-unit item to 86% of the box's shorter side, never below 1: a 40x32 box gives
        // 32 * 0.86 / 16 = 1.72, so the item spans 27.52 and is shifted by 8 * 1.72 from the box
        // centre to centre it.
        float escala = Math.max(1.0F, Math.min(w, h) * 0.86F / 16.0F);
        g.m_280168_().m_85836_();
        try {
            g.m_280168_().m_252880_(x + w / 2.0F - 8.0F * escala, y + h / 2.0F - 8.0F * escala, 0.0F);
            g.m_280168_().m_85841_(escala, escala, 1.0F);
            g.m_280480_(pilha, 0, 0);
        } finally {
            g.m_280168_().m_85849_();
        }
    }
}
