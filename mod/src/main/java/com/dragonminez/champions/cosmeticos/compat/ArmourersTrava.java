package com.dragonminez.champions.cosmeticos.compat;

import java.util.function.Consumer;

import moe.plushie.armourers_workshop.core.capability.SkinWardrobe;
import moe.plushie.armourers_workshop.core.data.slot.SkinSlotType;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * Trava de reset das vagas do jogador: apaga as peças do inventário do
 * wardrobe que NÃO são nossas.
 *
 * <p>SÓ age se houver pelo menos UMA marcada no inventário. Só vagas SEM
 * marca são removidas, e cada remoção passa antes pelo consumidor. As vagas do
 * dye a partir da oitava ficam de fora.
 */
public final class ArmourersTrava {

    private ArmourersTrava() {
    }

    /**
     * Executa a trava. {@code consumidor} recebe cada item não-marcado antes
     * de ele ser removido; null remove em silêncio. Retorna se a trava
     * disparou. Não lê o catálogo.
     */
    public static boolean derrubarSemMarcadas(SkinWardrobe wardrobe,
                                              Consumer<ItemStack> consumidor) {
        Container inv = wardrobe.getInventory();
        int tamanho = inv.m_6643_();
        boolean temMarcada = false;
        // The scan stops at the first marked stack. With no marked stack, nothing is removed and
        // the method returns false.
        for (int i = 0; i < tamanho && !temMarcada; i++) {
            temMarcada = ArmourersMarca.marcado(inv.m_8020_(i));
        }
        if (!temMarcada) {
            return false;
        }
        // Half-open range [dI, dF): dye slots at offset 8 and beyond keep their contents even when
        // they carry no mark.
        int dI = SkinSlotType.DYE.getIndex() + 8;
        int dF = SkinSlotType.DYE.getIndex() + SkinSlotType.DYE.getMaxSize();
        for (int i = 0; i < tamanho; i++) {
            if (i >= dI && i < dF) {
                continue; // faixa ignorada do dye
            }
            ItemStack atual = inv.m_8020_(i);
            if (atual.m_41619_() || ArmourersMarca.marcado(atual)) {
                continue; // vazio ou nosso
            }
            if (consumidor != null) {
                // The consumer sees the stack while it is still in its slot; the slot is emptied
                // only afterwards.
                consumidor.accept(atual);
            }
            inv.m_6836_(i, ItemStack.f_41583_);
        }
        return true;
    }
}
