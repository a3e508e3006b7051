/*
 * Posts Forge's item-use start event for a senzu bean and reads whether a listener cancelled it,
 * to check the fight-rule gate. A player bound under the key "teste" with the duplasZ preset is
 * refused, while an unbound player is not. Releasing the key lifts the refusal. The frozen test
 * binds the player before freezing him, so its refusal holds under both conditions. Each test
 * shares the one key, and the after-each hook releases it.
 */
package com.dragonminez.champions.regras;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.regras.api.ChampionsRegrasApi;
import com.dragonminez.common.init.MainItems;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Fight rules: a player bound to a preset without consumables cannot start eating a senzu bean; frozen players use nothing. */
class RegrasGateJobTest {

	@AfterEach
	void soltar() {
		// Runs even after a failed assertion, so a binding the frozen test leaves behind does not
		// carry over into the next test under the same key.
		ChampionsRegrasApi.desvincular("teste");
	}

	private static boolean come(ServerPlayer p) {
		// 32 is the use duration handed to the event; refusing the use means cancelling the event,
		// which is all come reads back.
		LivingEntityUseItemEvent.Start uso = new LivingEntityUseItemEvent.Start(p, new ItemStack(MainItems.SENZU_BEAN.get()), 32);
		MinecraftForge.EVENT_BUS.post(uso);
		return !uso.isCanceled();
	}

	@Test
	void boundPlayersAreRefusedConsumablesUntilReleased() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Lutador", 0);
		ServerPlayer livre = Palco.jogador(server, "Livre", 0);
		assertTrue(come(p));
		ChampionsRegrasApi.vincular("teste", List.of(p.m_20148_()), RegrasPresets.duplasZ());
		assertFalse(come(p));
		// Binding is per player: the same call for an unbound player in the same server still goes
		// through.
		assertTrue(come(livre));
		ChampionsRegrasApi.desvincular("teste");
		assertTrue(come(p));
	}

	@Test
	void aFrozenPlayerUsesNothing() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Lutador", 0);
		ChampionsRegrasApi.vincular("teste", List.of(p.m_20148_()), RegrasPresets.duplasZ());
		ChampionsRegrasApi.congelar(p.m_20148_(), true);
		assertTrue(ChampionsRegrasApi.congelado(p.m_20148_()));
		assertFalse(come(p));
		ChampionsRegrasApi.congelar(p.m_20148_(), false);
		assertFalse(ChampionsRegrasApi.congelado(p.m_20148_()));
	}
}
