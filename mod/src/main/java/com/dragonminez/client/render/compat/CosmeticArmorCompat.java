package com.dragonminez.client.render.compat;

import java.lang.reflect.Method;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;

/**
 * Cosmetic Armor Reworked, when installed: the cosmetic item a player shows over a slot. Reached
 * through reflection so the mod runs without it; without it every answer is "none".
 */
public final class CosmeticArmorCompat {
	public static final String MOD_ID = "cosmeticarmorreworked";

	private static Boolean loaded;
	private static Method getStacks;
	private static Method getStack;

	private CosmeticArmorCompat() {
	}

	public static boolean isLoaded() {
		if (loaded == null) {
			ModList list = ModList.get();
			loaded = list != null && list.isLoaded(MOD_ID);
		}
		return loaded;
	}

	/** The cosmetic stack over the slot, or null when none is shown (or the mod is absent). */
	public static ItemStack getCosmeticStack(Player player, EquipmentSlot slot) {
		if (!isLoaded() || player == null || slot == null || slot.m_20743_() != EquipmentSlot.Type.ARMOR) {
			return null;
		}
		try {
			if (getStacks == null) {
				Class<?> api = Class.forName("lain.mods.cos.api.CosArmorAPI");
				getStacks = api.getMethod("getCAStacksClient", java.util.UUID.class);
			}
			Object stacks = getStacks.invoke(null, player.m_20148_());
			if (stacks == null) {
				return null;
			}
			if (getStack == null) {
				getStack = stacks.getClass().getMethod("getStackInSlot", int.class);
			}
			Object stack = getStack.invoke(stacks, slot.m_20749_());
			return stack instanceof ItemStack s && !s.m_41619_() ? s : null;
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			return null;
		}
	}
}
