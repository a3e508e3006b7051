// Stand-in for Armourer's Workshop (not installed here): the tooltip lines of skin items; none here.
package moe.plushie.armourers_workshop.init.platform;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class ItemTooltipManager {
	private ItemTooltipManager() {
	}

	public static List<Component> createSkinTooltip(ItemStack itemStack) {
		return new ArrayList<>();
	}
}
