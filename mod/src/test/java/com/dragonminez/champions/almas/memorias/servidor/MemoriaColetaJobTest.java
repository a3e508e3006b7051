package com.dragonminez.champions.almas.memorias.servidor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dbchampions.core.api.ChampionsAlmaApi;
import com.dbchampions.core.server.soul.SoulService;
import com.dragonminez.champions.Palco;
import com.dragonminez.champions.almas.rede.AlmaAcaoC2S;
import com.dragonminez.common.network.NetworkHandler;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

/**
 * A soul's memory: collecting it before its objective is met gives nothing; a mob slain with the soul in the link meets
 * the first memory's objective (one kill), and collecting it from the Memories tab pays the soul its bond.
 */
class MemoriaColetaJobTest {

	@Test
	void aKillWithTheSoulLinkedOpensTheMemoryAndCollectingPaysTheBond() throws InterruptedException {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "MemoriaGoku", 0);
		// The memories of an account load as it logs in. The first login is turned away by the build check (the
		// account is dropped as it leaves); added back behind the check, the player logs in on the closed connection.
		MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
		server.getPlayerList().addPlayer(p);
		MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
		assertNotNull(SoulService.INSTANCE.receber(p.m_20148_(), "championscore:goku_ssj"));
		String alma = ChampionsAlmaApi.perfil(p).almas().get(0).id();
		Palco.remetente(p);
		NetworkHandler.sendToServer(new AlmaAcaoC2S("equipar", "slot=CHAMADO;alma=" + alma, "memoria-equipar"));
		Thread.sleep(300L);
		int vinculo = ChampionsAlmaApi.alma(p.m_20148_(), alma).vinculo();

		NetworkHandler.sendToServer(new AlmaAcaoC2S("memoria_coletar", "championscore:goku_ssj|1", "memoria-cedo"));
		assertEquals(vinculo, ChampionsAlmaApi.alma(p.m_20148_(), alma).vinculo(), "nothing before the objective");

		Zombie z = EntityType.f_20501_.m_20615_(p.m_284548_());
		p.m_284548_().m_7967_(z);
		z.m_6469_(p.m_269291_().m_269075_(p), 10000.0F);
		NetworkHandler.sendToServer(new AlmaAcaoC2S("memoria_coletar", "championscore:goku_ssj|1", "memoria-coleta"));
		assertEquals(vinculo + 1, ChampionsAlmaApi.alma(p.m_20148_(), alma).vinculo());
	}
}
