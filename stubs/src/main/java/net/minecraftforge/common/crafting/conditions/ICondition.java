// Stand-in for Forge's recipe conditions: a named condition a data file can require.
package net.minecraftforge.common.crafting.conditions;

import net.minecraft.resources.ResourceLocation;

public interface ICondition {

	ResourceLocation getID();

	boolean test(IContext context);

	interface IContext {
	}
}
