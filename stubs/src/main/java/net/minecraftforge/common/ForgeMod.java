// Stand-in for Forge: the loader's own content (its extra entity attributes), registered on the mod bus.
package net.minecraftforge.common;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public class ForgeMod {

	private static final ResourceKey<Registry<Attribute>> ATTRIBUTE_KEY = ResourceKey.m_135788_(new ResourceLocation("minecraft", "attribute"));
	private static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(ATTRIBUTE_KEY, "forge");

	public static final RegistryObject<Attribute> ENTITY_GRAVITY = ATTRIBUTES.register("entity_gravity",
			() -> new RangedAttribute("forge.entity_gravity", 0.08D, -8.0D, 8.0D));

	private ForgeMod() {
	}

	/** Host side: Forge's registers join the mod bus before the mods are constructed. */
	public static void register(IEventBus modBus) {
		ATTRIBUTES.register(modBus);
	}
}
