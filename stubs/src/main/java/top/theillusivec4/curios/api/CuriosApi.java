// Stand-in for Curios (not installed here): no entity has curio slots.
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.util.LazyOptional;

import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public final class CuriosApi {
	private CuriosApi() {
	}

	/** The curio inventory of that entity; empty here. */
	public static LazyOptional<ICuriosItemHandler> getCuriosInventory(LivingEntity livingEntity) {
		return LazyOptional.empty();
	}
}
