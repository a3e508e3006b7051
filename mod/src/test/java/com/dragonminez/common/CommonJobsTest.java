/*
 * Server-only checks, on a started server whose players come from Palco, in three parts. Using the
 * Saiyan ship item on a stone block places one pod above the block, owned by the user, and uses up
 * the item. The dark sea cloud block, placed at each entity's position and handed that entity,
 * gives the player two effects but does not blind the saga creature. A GT saga fighter made to
 * cast puts a ki wave in the world. Each test works at its own coordinates near 5000, 5000, so
 * their blocks and entities stay apart.
 */
package com.dragonminez.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.init.MainDaimaBlocks;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.init.MainSagaGtEntities;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.init.entities.ki.KiWaveEntity;
import com.dragonminez.common.init.entities.sagas.ChampionsGtSagaEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Shared content: the Saiyan ship item sets down a pod its user owns; the Demon Realm's dark sea cloud blinds players, not other creatures. */
class CommonJobsTest {

	@Test
	void theShipItemSetsDownAPodOwnedByItsUser() {
		MinecraftServer server = Palco.servidor();
		ServerLevel level = server.overworld();
		ServerPlayer dono = Palco.jogador(server, "PodOwner", 0);
		ServerPlayer outro = Palco.jogador(server, "PodOther", 0);
		// The ground block sits at 5000, 64, 5000, away from the spots used by the other tests.
		BlockPos chao = new BlockPos(5000, 64, 5000);
		level.m_46597_(chao, Blocks.f_50069_.m_49966_());
		dono.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(MainItems.NAVE_SAIYAN_ITEM.get()));

		ItemStack nave = dono.m_21120_(InteractionHand.MAIN_HAND);
		// Uses the item on the top face of the ground block, aimed at the block's centre.
		nave.m_41720_().m_6225_(new UseOnContext(dono, InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.m_82512_(chao), Direction.UP, chao, false)));

		// Counts pods within 2 blocks of the ground block; the filter accepts every
		// SpacePodEntity.
		List<SpacePodEntity> pods = level.m_6443_(SpacePodEntity.class, new AABB(chao).m_82400_(2.0D), e -> true);
		assertEquals(1, pods.size());
		// The pod stands one block above the block that was clicked.
		assertEquals(chao.m_7494_(), pods.get(0).m_20183_());
		assertTrue(pods.get(0).isOwnedBy(dono));
		// A second player is checked so that ownership is shown to belong only to the user.
		assertFalse(pods.get(0).isOwnedBy(outro));
		assertTrue(dono.m_21120_(InteractionHand.MAIN_HAND).m_41619_(), "one item is used up per pod");
	}

	@Test
	void theDarkSeaCloudBlindsAPlayerButNotAnUnlistedCreature() {
		MinecraftServer server = Palco.servidor();
		ServerLevel level = server.overworld();
		ServerPlayer jogador = Palco.jogador(server, "CloudWalker", 0);
		// Player and creature stand 4 blocks apart on the x axis, so each gets its own cloud
		// block.
		jogador.m_6021_(5020.5D, 70.0D, 5020.5D);
		DBSagasEntity bicho = MainEntities.SAGA_SHIN.get().m_20615_(level);
		bicho.m_6034_(5024.5D, 70.0D, 5020.5D);
		level.m_7967_(bicho);
		BlockState nuvem = MainDaimaBlocks.DARK_SEA_CLOUD.get().m_49966_();

		// The cloud is set at each entity's block, and the block's method is called with that
		// entity directly, so the test does not wait for the game to find the contact.
		for (var e : List.of(jogador, bicho)) {
			level.m_46597_(e.m_20183_(), nuvem);
			nuvem.m_60734_().m_7892_(nuvem, level, e.m_20183_(), e);
		}
		assertTrue(jogador.m_21023_(MobEffects.f_19610_));
		assertTrue(jogador.m_21023_(MobEffects.f_216964_));
		// Only blindness is asserted absent for the creature.
		assertFalse(bicho.m_21023_(MobEffects.f_19610_));
	}

	@Test
	void aGtFightersKamehamehaX10CastPutsItsWaveInTheWorld() {
		MinecraftServer server = Palco.servidor();
		ServerLevel level = server.overworld();
		ServerPlayer alvo = Palco.jogador(server, "GtAlvo", 0);
		alvo.m_6034_(5040.5D, 70.0D, 5040.5D);
		ChampionsGtSagaEntity gohan = MainSagaGtEntities.SAGA_GOHAN_GT.get().m_20615_(level);
		gohan.m_6034_(5044.5D, 70.0D, 5040.5D);
		level.m_7967_(gohan);
		gohan.m_6710_(alvo);
		// A cast started with 24, followed by one tick of m_8119_, is expected to be enough for
		// the wave to exist.
		gohan.startCasting(24);
		gohan.m_8119_();
		// Counts KiWaveEntity instances within 8 blocks of the fighter's box.
		assertEquals(1, level.m_6443_(KiWaveEntity.class, gohan.m_20191_().m_82400_(8.0D), e -> true).size());
		gohan.m_146870_();
	}
}
