// Stand-in for Forge's recipes: the registered condition serializers, by id.
package net.minecraftforge.common.crafting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.crafting.conditions.ICondition;
import net.minecraftforge.common.crafting.conditions.IConditionSerializer;

public class CraftingHelper {

	private static final Map<ResourceLocation, IConditionSerializer<?>> CONDITIONS = new ConcurrentHashMap<>();

	private CraftingHelper() {
	}

	public static <T extends ICondition> IConditionSerializer<T> register(IConditionSerializer<T> serializer) {
		ResourceLocation key = serializer.getID();
		if (CONDITIONS.putIfAbsent(key, serializer) != null) {
			throw new IllegalStateException("Duplicate recipe condition serializer: " + key);
		}
		return serializer;
	}
}
