package com.dragonminez.champions.cosmeticos.compat;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Marca NBT que distingue um item do Armourer's Workshop DA NOSSA coleção de um item antigo do
 * jogador. Guarda o id do cosmético e o dono.
 */
public final class ArmourersMarca {

    private ArmourersMarca() {}

    /** Chave NBT da marca. */
    public static final String TAG = "ChampionsCosmetico";

    /** Item com a marca (um compound em {@link #TAG}). */
    public static boolean marcado(ItemStack stack) {
        // 10 is the NBT compound type, so a value of any other type under TAG does not count as a
        // mark.
        return stack != null && !stack.m_41619_()
                && stack.m_41783_() != null
                && stack.m_41783_().m_128425_(TAG, 10);
    }

    /**
     * Grava a marca com o id do cosmético e o dono e reduz a pilha a uma unidade.
     */
    public static ItemStack marcar(ItemStack stack, String item, UUID dono) {
        CompoundTag m = new CompoundTag();
        m.m_128359_("item", item);
        m.m_128359_("dono", dono.toString());
        // Any previous mark under TAG is replaced.
        stack.m_41784_().m_128365_(TAG, m);
        // The given stack is changed in place and returned, not copied.
        stack.m_41764_(1);
        return stack;
    }

    public static String item(ItemStack stack) {
        if (!marcado(stack)) return null;
        // A missing or empty id returns null.
        String s = stack.m_41783_().m_128469_(TAG).m_128461_("item");
        return s.isEmpty() ? null : s;
    }

    public static UUID dono(ItemStack stack) {
        if (!marcado(stack)) return null;
        try {
            // An owner value that cannot be parsed returns null instead of throwing.
            return UUID.fromString(stack.m_41783_().m_128469_(TAG).m_128461_("dono"));
        } catch (IllegalArgumentException quebrada) {
            return null;
        }
    }
}
