package com.dragonminez.common.stats;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * What the slot consumables do: the senzu bean fills health, ki, stamina and poise and feeds the
 * player; the heart medicine cures the heart virus effect.
 */
public final class SenzuEffects {
    public static final ResourceLocation SENZU_BEAN = new ResourceLocation("dragonminez", "senzu_bean");
    public static final ResourceLocation HEART_MEDICINE = new ResourceLocation("dragonminez", "heart_medicine");

    private SenzuEffects() {
    }

    public static boolean supports(ResourceLocation item) {
        return SENZU_BEAN.equals(item) || HEART_MEDICINE.equals(item);
    }

    private static ResourceLocation id(ItemStack stack) {
        return stack == null ? null : ForgeRegistries.ITEMS.getKey(stack.m_41720_());
    }

    /** The senzu bean fills the hunger bar and its saturation. */
    public static void nourish(Player player, ItemStack stack) {
        if (player == null || !SENZU_BEAN.equals(id(stack))) return;
        player.m_36324_().m_38707_(20, 20.0F);
    }

    public static void apply(Player player, ItemStack stack) {
        if (player == null) return;
        ResourceLocation item = id(stack);
        if (!supports(item)) return;
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
            if (SENZU_BEAN.equals(item)) {
                player.m_21153_(player.m_21233_());
                data.getResources().refill();
            } else {
                data.getEffects().removeEffect("heart_virus");
            }
        });
    }
}
