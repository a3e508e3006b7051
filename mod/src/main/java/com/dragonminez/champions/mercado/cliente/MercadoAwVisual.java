package com.dragonminez.champions.mercado.cliente;

import com.dbchampions.core.api.portal.ItemDetailLine;
import com.dbchampions.core.client.ui.MarketItemDetails;
import com.dragonminez.client.render.compat.ArmourersWorkshopCompat;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import moe.plushie.armourers_workshop.core.client.bake.BakedSkin;
import moe.plushie.armourers_workshop.core.client.bake.SkinBakery;
import moe.plushie.armourers_workshop.core.client.other.SkinRenderData;
import moe.plushie.armourers_workshop.core.client.render.ExtendedItemRenderer;
import moe.plushie.armourers_workshop.core.data.ticket.Tickets;
import moe.plushie.armourers_workshop.core.skin.SkinDescriptor;
import moe.plushie.armourers_workshop.init.platform.ItemTooltipManager;
import moe.plushie.armourers_workshop.utils.math.Vector3f;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/** A foto 3D do item do /ah para itens com skin do Armourer's Workshop. */
final class MercadoAwVisual implements MarketItemDetails.Look {

    // inclinacao em X (graus) e fracao do painel ocupada pelo modelo
    static final float INCLINACAO = 24f;
    /**
     * Fraction of the panel's smaller side: a 100×80 panel gives a model side of 80 × 0.7 = 56.
     */
    static final float OCUPA = 0.7f;

    // estado do memo antes de emprestar o jogador, restaurado ao devolver
    private boolean memoAntes = true;

    private MercadoAwVisual() {}

    static MarketItemDetails.Look novo() {
        return new MercadoAwVisual();
    }

    // so itens com skin entram no caminho visual
    @Override
    public boolean has(ItemStack stack) {
        return !SkinDescriptor.of(stack).isEmpty();
    }

    @Override
    public int draw(GuiGraphics g, ItemStack stack, float x, float y, float w, float h, float yaw, float partialTick) {
        SkinDescriptor d = SkinDescriptor.of(stack);
        // An empty descriptor gives 0, matching has() returning false.
        if (d.isEmpty()) return 0;
        BakedSkin skin = SkinBakery.getInstance().loadSkin(d, Tickets.INVENTORY);
        if (skin == null) {
            // bake assincrono: enquanto nao fica pronto, espera ESPERA_MS desde o primeiro pedido
            long agora = System.currentTimeMillis();
            // Only the first request time is kept per identifier, so the wait is counted from that
            // request, not restarted on each frame.
            long desde = pedidas.computeIfAbsent(d.getIdentifier(), k -> agora);
            // Returns 2 while the bake is pending for under ESPERA_MS, then 0. A skin that never
            // bakes stops counting as pending after 12 s until its entry is evicted.
            return agora - desde < ESPERA_MS ? 2 : 0;
        }

        PoseStack pose = g.m_280168_();
        MultiBufferSource.BufferSource buffers = g.m_280091_();
        float lado = Math.min(w, h) * OCUPA;
        // The push is paired with the pop in finally, so a throwing render still leaves the pose
        // stack balanced.
        pose.m_85836_();
        try {
            pose.m_252880_(x + w / 2f, y + h / 2f, 400f); // centro do painel, na frente da GUI
            pose.m_252931_(new org.joml.Matrix4f().scaling(1f, -1f, 1f)); // espelha Y: a tela cresce para baixo
            pose.m_252781_(Axis.f_252529_.m_252977_(INCLINACAO));
            pose.m_252781_(Axis.f_252436_.m_252977_(yaw));
            // Scales all three axes by the same side, so the model keeps its proportions inside a
            // square area.
            pose.m_85841_(lado, lado * 1f, lado);
            RenderSystem.enableDepthTest();
            Lighting.m_84931_();
            ExtendedItemRenderer.renderSkinInBox(skin, d.getColorScheme(), stack,
                    null, Vector3f.ONE, 1f, 1f, 1f, partialTick, 0xF000F0, pose, buffers);
            buffers.m_109911_();
        } finally { pose.m_85849_(); }
        return 1;
    }

    // Atualiza os dados de render do jogador; enquanto emprestado, o memo do AW fica desligado.
    @Override
    public void lent(Player player, boolean lent) {
        // The caller must alternate lent=true and lent=false. A second lend before a return would
        // save false as the earlier state.
        if (lent) {
            memoAntes = ArmourersWorkshopCompat.MEMO_LIGADO;
            ArmourersWorkshopCompat.MEMO_LIGADO = false;
        }
        // The memo is switched off before the tick and put back in finally, so a throwing tick
        // still restores it.
        try {
            SkinRenderData rd = SkinRenderData.of(player);
            if (rd != null) rd.tick(player);
        } finally {
            if (!lent) ArmourersWorkshopCompat.MEMO_LIGADO = memoAntes;
        }
    }

    // momento do primeiro pedido de bake por skin; LRU limitado a 64 entradas
    private final java.util.Map<String, Long> pedidas = new java.util.LinkedHashMap<String, Long>(32, 0.75f, true) {
        // The map is in access order, so computeIfAbsent hits refresh an entry. The least recently
        // requested skin is dropped when a 65th is added.
        @Override
        protected boolean removeEldestEntry(java.util.Map.Entry<String, Long> e) {
            return size() > 64;
        }
    };
    static final long ESPERA_MS = 12_000L;

    // As linhas vem do proprio tooltip de skin do AW (ItemTooltipManager.createSkinTooltip).
    static List<ItemDetailLine> linhas(ItemStack s) {
        if (SkinDescriptor.of(s).isEmpty()) return List.of();
        List<ItemDetailLine> l = new ArrayList<>();
        for (Component c : ItemTooltipManager.createSkinTooltip(s)) {
            String t = c.getString();
            // Blank tooltip lines are skipped.
            if (t == null || t.isBlank()) continue;
            // A single gap goes before the first kept line. A tooltip with no text yields an empty
            // list with no gap.
            if (l.isEmpty()) l.add(ItemDetailLine.gap());
            l.add(ItemDetailLine.text(t, 0xFF9FB2C6));
        }
        return l;
    }
}
