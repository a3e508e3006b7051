package com.dragonminez.common.combat.weapon;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** Reads weapon attributes an item stack carries in its own NBT. */
public final class WeaponAttributesHelper {

	/** NBT key holding the attributes JSON: {"parent": "...", "attributes": {...}}. */
	public static final String NBT_KEY = "weapon_attributes";

	private static final Gson GSON = new Gson();

	private WeaponAttributesHelper() {
	}

	/** The container in the stack's NBT, or null when the stack carries none or it does not parse. */
	public static AttributesContainer getContainerFromNBT(ItemStack stack) {
		if (stack == null || stack.m_41619_()) return null;
		CompoundTag tag = stack.m_41783_();
		if (tag == null || !tag.m_128441_(NBT_KEY)) return null;
		try {
			return GSON.fromJson(tag.m_128461_(NBT_KEY), AttributesContainer.class);
		} catch (JsonParseException e) {
			return null;
		}
	}
}
