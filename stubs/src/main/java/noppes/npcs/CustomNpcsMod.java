// Plain stand-in for an outside mod, CustomNPCs: the mod itself, so the loader reports "customnpcs" present
// and its NPC entity type, customnpcs:customnpc, is registered. It is not the supported build the dragonminez
// bridge pins (CustomNpcReflection.compatible() checks the original jar's version and SHA-256), so the bridge's
// clone and native-stat paths stay off; only paths that need no such check run against it.
package noppes.npcs;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import noppes.npcs.entity.NpcEntity;

@Mod("customnpcs")
public class CustomNpcsMod {
	public static final String MOD_ID = "customnpcs";

	private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, MOD_ID);

	public static final RegistryObject<EntityType<NpcEntity>> CUSTOM_NPC = ENTITIES.register("customnpc",
			() -> EntityType.Builder.<NpcEntity>m_20704_(NpcEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.8F).m_20712_("customnpc"));

	public CustomNpcsMod() {
		ENTITIES.register(FMLJavaModLoadingContext.get().getModEventBus());
		FMLJavaModLoadingContext.get().getModEventBus().addListener(EventPriority.NORMAL, false,
				EntityAttributeCreationEvent.class, CustomNpcsMod::attributes);
	}

	private static void attributes(EntityAttributeCreationEvent event) {
		event.put(CUSTOM_NPC.get(), Mob.m_21552_()
				.m_22268_(Attributes.f_22279_, 0.25D)
				.m_22268_(Attributes.f_22281_, 5.0D)
				.m_22265_());
	}
}
