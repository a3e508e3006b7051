/*
 * Exercises /treinomental on the shared server in five tests: the bare command sends the
 * catalogue, a player leaves a running session, two won sessions raise the player's training
 * points, and the on/off switch blocks starts. The catalogue test compares raw bytes: it encodes
 * the expected TmCatalogoS2C itself and searches the packets written to the player's embedded
 * channel. The won-session tests step real time with passo until the player is in the mente
 * dimension, end the session as a win, and step until he has left it. They then compare training
 * points before and after.
 */
package com.dragonminez.champions.treinamentomental;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.treinamentomental.api.ChampionsTreinamentoMentalApi;
import com.dragonminez.champions.treinamentomental.rede.TmCatalogoS2C;
import com.dragonminez.champions.treinamentomental.servidor.TmCatalogo;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import host.Launcher;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.embedded.EmbeddedChannel;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.network.NetworkDirection;
import org.junit.jupiter.api.Test;

/** /treinomental: the catalogue opens, a session is given up, a won one pays, the switch refuses new sessions. */
class TreinamentoMentalJobsTest {

	@Test
	void theCommandOpensTheCatalogue() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer player = Palco.jogador(server, "Memorias", 0);
		// Building a ServerGamePacketListenerImpl gives the player a connection whose channel, an
		// EmbeddedChannel here, keeps outbound packets for the test to read.
		new ServerGamePacketListenerImpl(server, player);
		EmbeddedChannel connection = (EmbeddedChannel) player.connection.connection.channel();

		assertEquals(1, Launcher.runCommand(player, "/treinomental"));
		// The expected packet is built from the same catalogue JSON for this player and converted
		// to the vanilla payload packet, so only byte-identical output matches.
		String wanted = bytes((ClientboundCustomPayloadPacket) NetworkHandler.INSTANCE.toVanillaPacket(
				new TmCatalogoS2C(true, TmCatalogo.json(player)), NetworkDirection.PLAY_TO_CLIENT));
		List<String> sent = new ArrayList<>();
		// Drains every outbound message; only custom payload packets are compared and the others
		// are skipped.
		for (Object out; (out = connection.readOutbound()) != null; ) {
			if (out instanceof ClientboundCustomPayloadPacket packet) sent.add(bytes(packet));
		}
		assertTrue(sent.contains(wanted), "no catalogue opened among " + sent.size() + " messages");
	}

	@Test
	void thePlayerGivesUpTheRunningSession() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer admin = Palco.jogador(server, "MenteAdm", 2);
		ServerPlayer player = Palco.jogador(server, "Desiste", 0);
		// With no session running, leaving returns 0 and replies with the sem_sessao key.
		assertEquals(0, Launcher.runCommand(player, "/treinomental sair"));
		assertEquals("treinamento_mental.comando.sem_sessao", Palco.ultima(player));

		Launcher.runCommand(admin, "/treinomental iniciar Desiste vegeta normal forcar");
		// estado returning 1 confirms the session started for Desiste before he leaves it.
		assertEquals(1, Launcher.runCommand(admin, "/treinomental estado Desiste"));
		assertEquals(1, Launcher.runCommand(player, "/treinomental sair"));
		assertEquals("treinamento_mental.comando.saiu", Palco.ultima(player));
		assertEquals(0, Launcher.runCommand(admin, "/treinomental estado Desiste"));
		// The admin's estado reply is a plain text line, unlike the translation keys the player
		// receives.
		assertEquals("[Treino Mental] sem sessão", Palco.ultima(admin));
	}

	@Test
	void aWonSessionTakesThePlayerIntoTheMindAndBackAndPays() throws InterruptedException {
		MinecraftServer server = Palco.servidor();
		ServerPlayer admin = Palco.jogador(server, "MenteJuiz", 2);
		ServerPlayer player = Palco.jogador(server, "Vencedor", 0);
		// Training points are read as an exact BigInteger before and after, and the test only
		// requires that they grew.
		BigInteger antes = StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow().getResources().getTrainingPointsExact();
		Launcher.runCommand(admin, "/treinomental iniciar Vencedor vegeta normal forcar");
		// Waits up to 200 steps in each direction, matching on the dimension path mente to tell
		// whether the player has gone in or come out.
		for (int t = 0; t < 200 && !player.m_9236_().m_46472_().m_135782_().getPath().equals("mente"); t++) passo(server);
		assertEquals("dragonminez:mente", player.m_9236_().m_46472_().m_135782_().toString());
		Launcher.runCommand(admin, "/treinomental parar Vencedor vitoria");
		for (int t = 0; t < 200 && player.m_9236_().m_46472_().m_135782_().getPath().equals("mente"); t++) passo(server);
		assertEquals("minecraft:overworld", player.m_9236_().m_46472_().m_135782_().toString());
		BigInteger depois = StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow().getResources().getTrainingPointsExact();
		assertTrue(depois.compareTo(antes) > 0, antes + " -> " + depois);
	}

	@Test
	void aWonSessionPaysDirectlyWhenTheTpCommandFails() throws InterruptedException {
		MinecraftServer server = Palco.servidor();
		ServerPlayer admin = Palco.jogador(server, "MenteCaixa", 2);
		ServerPlayer player = Palco.jogador(server, "Cobrado", 0);
		new ServerGamePacketListenerImpl(server, player);
		BigInteger antes = StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow().getResources().getTrainingPointsExact();
		// The TP command template is set to a command that does not exist, so the payout cannot
		// come through it, yet the points must still rise.
		ChampionsTreinamentoMentalApi.definirComandoTp("comandoinexistente {player} {tp}");
		try {
			Launcher.runCommand(admin, "/treinomental iniciar Cobrado vegeta normal forcar");
			for (int t = 0; t < 200 && !player.m_9236_().m_46472_().m_135782_().getPath().equals("mente"); t++) passo(server);
			Launcher.runCommand(admin, "/treinomental parar Cobrado vitoria");
			for (int t = 0; t < 200 && player.m_9236_().m_46472_().m_135782_().getPath().equals("mente"); t++) passo(server);
		} finally {
			// The template is reset in finally so the failing command does not carry over into
			// later tests.
			ChampionsTreinamentoMentalApi.definirComandoTp("");
		}
		BigInteger depois = StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow().getResources().getTrainingPointsExact();
		assertTrue(depois.compareTo(antes) > 0, antes + " -> " + depois);
	}

	@Test
	void switchedOffNoSessionStarts() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer admin = Palco.jogador(server, "MenteChave", 2);
		// The switch is set back to true in finally; otherwise it would keep refusing sessions for
		// later tests on the shared server.
		Launcher.runCommand(admin, "/treinomental ligado false");
		try {
			// With the switch off, even the forced start returns 0 and no session exists.
			assertEquals(0, Launcher.runCommand(admin, "/treinomental iniciar MenteChave vegeta normal forcar"));
			assertEquals(0, Launcher.runCommand(admin, "/treinomental estado MenteChave"));
		} finally {
			Launcher.runCommand(admin, "/treinomental ligado true");
		}
	}

	/** One server tick after a combat step of real time (the session's timeline runs on the real-time combat clock). */
	private static void passo(MinecraftServer server) throws InterruptedException {
		// Sleeping before ticking means the clock has moved a full step by the time the tick runs.
		Thread.sleep(ChampionsCombatClock.TICK_MS);
		Launcher.tick(server);
	}

	private static String bytes(ClientboundCustomPayloadPacket packet) {
		// Describes a packet as the value m_132042_ returns plus a hex dump of its readable
		// payload, read by index so the buffer's reader position stays where it was.
		ByteBuf data = packet.m_132045_();
		return packet.m_132042_() + " " + ByteBufUtil.hexDump(data, data.readerIndex(), data.readableBytes());
	}
}
