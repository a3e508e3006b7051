/*
 * Item that stores a star count in its stack tag under TAG. `com` builds a stack with a count
 * clamped to 1..7, and `estrelas` reads it back clamped to 0..7, giving 0 for a null stack or a
 * missing tag. The display name uses that count, falling back to the inherited name when it is 0.
 */
package com.dragonminez.champions.sagasuper.itens;

import com.dragonminez.champions.sagasuper.SuperItens;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** A esfera da festa: guarda de 1 a 7 estrelas na tag {@link #TAG}. */
public final class EsferaDaFesta extends Item {

    public static final String NOME = "esfera_festa";
    public static final String TAG = "Estrelas";

    public EsferaDaFesta() {
        super(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON));
    }

    public static int estrelas(ItemStack stack) {
        CompoundTag tag = stack == null ? null : stack.m_41783_();
        // A stored 9 reads as 7 and a stored -2 reads as 0.
        return tag == null ? 0 : Math.max(0, Math.min(7, tag.m_128451_(TAG)));
    }

    public static ItemStack com(int quantas) {
        Item item = SuperItens.item(NOME);
        // If no item is registered under NOME, the shared f_41583_ stack is returned with no star
        // tag.
        if (item == null) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = new ItemStack(item);
        // com(0) stores 1 and com(10) stores 7, so stacks built here never read as 0.
        stack.m_41784_().m_128405_(TAG, Math.max(1, Math.min(7, quantas)));
        return stack;
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        int n = estrelas(stack);
        if (n <= 0) {
            return super.m_7626_(stack);
        }
        // The item's own key plus ".com" takes the star phrase as its argument; n == 1 picks the
        // singular key, and any other n picks the plural.
        Component base = Component.m_237110_(m_5671_(stack) + ".com", Component.m_237110_(
                n == 1 ? "item.dragonminez.esfera_festa.estrela" : "item.dragonminez.esfera_festa.estrelas", n));
        return base;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lore, TooltipFlag flag) {
        // Adds one gray hint line, whatever the star count.
        lore.add(Component.m_237115_("item.dragonminez.esfera_festa.dica").m_130940_(ChatFormatting.GRAY));
    }
}
