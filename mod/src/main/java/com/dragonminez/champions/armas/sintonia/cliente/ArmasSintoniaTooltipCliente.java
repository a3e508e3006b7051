/*
 * Adds a muted tier line and the Bloco tooltip component to tooltips of tuned weapons on the
 * client, using the config and mastery last stored in ArmasSintoniaRede.noCliente. The block is
 * built by ArmasSintoniaVista.montar from the local player's power and drawn later by the renderer
 * registered in ArmasSintoniaTooltipRegistro. Logging out clears the stored data, which keeps the
 * handler idle until new data arrives.
 */
package com.dragonminez.champions.armas.sintonia.cliente;

import com.dragonminez.champions.armas.sintonia.ArmasSintonia;
import com.dragonminez.champions.armas.sintonia.ArmasSintoniaItem;
import com.dragonminez.champions.armas.sintonia.ArmasSintoniaRede;
import com.dragonminez.champions.armas.sintonia.ArmasSintoniaServidor;
import com.dragonminez.champions.armas.sintonia.ArmasSintoniaVista;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.mojang.datafixers.util.Either;

import java.math.BigDecimal;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class ArmasSintoniaTooltipCliente {
    private ArmasSintoniaTooltipCliente() {
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void aoMontarTooltip(RenderTooltipEvent.GatherComponents e) {
        ItemStack s = e.getItemStack();
        ArmasSintoniaRede.Recebido rec = ArmasSintoniaRede.noCliente;
        // Stops while nothing has been received from the server, the config is off, or the stack
        // isn't a tuned weapon.
        if (rec == null || s == null || s.m_41619_() || !rec.config().ativo()
                || !ArmasSintoniaItem.ehArmaDaSintonia(s))
            return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null)
            return;
        ArmasSintonia.Arma a = ArmasSintoniaItem.arma(rec.config(), s);
        // Weapons without a positive tier and nominal value get no extra lines.
        if (a.tier() <= 0 || a.nominal().signum() <= 0)
            return;

        BigDecimal poder = ArmasSintoniaServidor.poder(mc.f_91074_);
        ArmasSintoniaVista.Bloco bloco = ArmasSintoniaVista.montar(rec.config(), a,
                rec.maestria(), poder);
        // montar can decline to build a block; the tier line is then left out too.
        if (bloco == null)
            return;

        List<Either<FormattedText, TooltipComponent>> el = e.getTooltipElements();
        Style muted = Style.f_131099_
                .m_131150_(ChampionsMenuTheme.font())
                .m_131148_(TextColor.m_131266_(0x8C9DAC));

        // Index min(1, size) puts the tier line right after the first entry, or at the start of an
        // empty list.
        el.add(Math.min(1, el.size()), Either.left(
                ArmasSintoniaVista.linhaTier(a).m_6881_().m_130948_(muted)));
        // The right side of the Either is a component, not text; it is drawn by the factory
        // registered for Bloco.
        el.add(Either.right(bloco));
    }

    @SubscribeEvent
    public static void aoSairDoServidor(ClientPlayerNetworkEvent.LoggingOut e) {
        // Without this reset, data from one server would keep shaping tooltips on the next until
        // it sent its own.
        ArmasSintoniaRede.noCliente = null;
    }
}
