// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class DefaultAttributes {
	private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new HashMap<>();

	private DefaultAttributes() {
	}

	private static boolean vanillaAdded;

	/** The game's own living entity types get their attributes on first use. */
	private static synchronized void addVanilla() {
		if (vanillaAdded) return;
		vanillaAdded = true;
		SUPPLIERS.putIfAbsent(EntityType.f_20532_, net.minecraft.world.entity.player.Player.m_36340_().m_22265_());
		SUPPLIERS.putIfAbsent(EntityType.f_20510_, net.minecraft.world.entity.animal.Pig.m_29503_().m_22265_());
		SUPPLIERS.putIfAbsent(EntityType.f_20501_, net.minecraft.world.entity.monster.Zombie.m_34328_().m_22265_());
		SUPPLIERS.putIfAbsent(EntityType.f_20529_, LivingEntity.m_21183_().m_22265_());
	}

	public static AttributeSupplier m_22297_(EntityType<? extends LivingEntity> type) {
		addVanilla();
		AttributeSupplier s = SUPPLIERS.get(type);
		return s != null ? s : LivingEntity.m_21183_().m_22265_();
	}

	public static boolean m_22301_(EntityType<?> type) {
		addVanilla();
		return SUPPLIERS.containsKey(type);
	}

	/** Called by the loader when an entity type's attributes are registered. */
	public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
		SUPPLIERS.put(type, supplier);
	}
}
