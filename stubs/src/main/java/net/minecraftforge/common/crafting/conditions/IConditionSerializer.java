// Stand-in for Forge's recipe conditions: reads and writes one kind of condition as JSON.
package net.minecraftforge.common.crafting.conditions;

import com.google.gson.JsonObject;

import net.minecraft.resources.ResourceLocation;

public interface IConditionSerializer<T extends ICondition> {

	void write(JsonObject json, T value);

	T read(JsonObject json);

	ResourceLocation getID();
}
