/*
 * Starts the mod through the launcher and checks its registrations. Saga and quest entities must
 * have default attributes, join the overworld and carry the expected health, attack, flight and
 * movement values. Its items, an entity type and the item tab must resolve under the mod's
 * registry ids. assertSame requires the registry to hold the very objects the mod's holders
 * return.
 */
package com.dragonminez.common.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.Reference;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import host.Launcher;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

/** Started through the launcher, the mod's entity types and items exist, and its fighters come with their attributes. */
class ModContentTest {

	@Test
	void aSagaEnemyAndAQuestNpcAreCreatedInTheOverworldWithTheirAttributes() {
		ServerLevel overworld = Launcher.start("Tester").server().overworld();

		// Checked before creating the entity, so a missing registration fails with this named
		// message rather than during creation.
		assertTrue(DefaultAttributes.m_22301_(MainEntities.SAGA_SHIN.get()), "saga_shin was given no attributes");
		DBSagasEntity shin = MainEntities.SAGA_SHIN.get().m_20615_(overworld);
		shin.m_6034_(0.0D, 64.0D, 0.0D);
		overworld.m_7967_(shin);
		assertTrue(contains(overworld, shin));
		assertEquals(100.0F, shin.m_21233_());
		assertEquals(5.0D, shin.m_21133_(Attributes.f_22281_));
		// Flight speed is one of the mod's own attributes, so this also confirms those reach saga
		// entities.
		assertEquals(0.6D, shin.m_21133_(EntityAttributes.FLY_SPEED.get()));

		// The quest NPC gets no position, so only its presence and attribute values are checked.
		QuestNPCEntity npc = MainEntities.QUEST_NPC.get().m_20615_(overworld);
		overworld.m_7967_(npc);
		assertTrue(contains(overworld, npc));
		assertEquals(100.0F, npc.m_21223_());
		assertEquals(0.25D, npc.m_21133_(Attributes.f_22279_));

		// The other saga groups are only checked for registered attributes and are not spawned.
		assertTrue(DefaultAttributes.m_22301_(MainSagaGtEntities.SAGA_UUB.get()), "saga_uub was given no attributes");
		assertTrue(DefaultAttributes.m_22301_(MainSagaDaimaEntities.SAGA_GOKU_DAIMA.get()), "saga_goku_daima was given no attributes");
	}

	@Test
	void theModsItemsExistUnderTheirRegistryIds() {
		Launcher.start("Tester");

		assertSame(MainItems.SENZU_BEAN.get(), ForgeRegistries.ITEMS.getValue(new ResourceLocation(Reference.MOD_ID, "senzu_bean")));
		assertSame(MainItems.NAVE_SAIYAN_ITEM.get(), ForgeRegistries.ITEMS.getValue(new ResourceLocation(Reference.MOD_ID, "nave_saiyan_item")));
		assertSame(MainEntities.QUEST_NPC.get(), ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(Reference.MOD_ID, "quest_npc")));
		assertNotNull(MainTabs.ITEMS_TAB.get());
	}

	/**
	 * Compares by identity over every entity in the level, since spawning must add this same
	 * object and not an equal one.
	 */
	private static boolean contains(ServerLevel level, Object entity) {
		for (Object e : level.m_8583_()) if (e == entity) return true;
		return false;
	}
}
