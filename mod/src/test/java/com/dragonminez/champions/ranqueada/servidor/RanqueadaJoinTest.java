/*
 * Sends the ranked tab's client requests straight into RanqueadaC2S.handle and reads back what the
 * server sent, then reports finished matches to RanqServico to check pay and ratings. player
 * builds a server player with a packet listener but no login, and send wraps a message in a
 * server-bound context. sent drains the outbound channel, so each call sees only new output. The
 * shop test installs a payment callback in RanqPremios and clears it in finally, and a later test
 * asserts that no callback is configured.
 */
package com.dragonminez.champions.ranqueada.servidor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.api.ranqueada.ChampionsRanqueadaApi;
import com.dragonminez.champions.ranqueada.nucleo.Ids;
import com.dragonminez.champions.ranqueada.rede.RanqueadaC2S;
import com.dragonminez.champions.titulos.api.ChampionsTitulosApi;
import com.dragonminez.champions.torneio.comum.TorneioIds;
import com.dragonminez.champions.torneio.servidor.partida.PartidaServico;
import com.mojang.authlib.GameProfile;
import host.Launcher;
import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import org.junit.jupiter.api.Test;

/** The ranked tab's requests, handled as their message arrives, and the pay of a ranked match as the match engine ends it. */
class RanqueadaJoinTest {

	private static ServerPlayer player(String name) {
		MinecraftServer server = Launcher.start("Visitor").server();
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
		ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(player);
		// The listener is built only for its side effect: sent later reaches the channel through
		// player.connection.
		new ServerGamePacketListenerImpl(server, player);
		return player;
	}

	private static void send(ServerPlayer player, int action, String arg) {
		// The handler is called directly with a PLAY_TO_SERVER context for this player, so no
		// bytes are encoded or decoded.
		RanqueadaC2S.handle(new RanqueadaC2S((byte) action, arg),
				() -> new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, player));
	}

	/** The text of everything the mod sent the player since the last call. */
	private static String sent(ServerPlayer player) {
		EmbeddedChannel connection = (EmbeddedChannel) player.connection.connection.channel();
		StringBuilder text = new StringBuilder();
		// readOutbound removes each queued message. The loop ends when the channel is empty, and
		// the next call starts fresh.
		for (Object out; (out = connection.readOutbound()) != null; ) {
			if (out instanceof ClientboundCustomPayloadPacket packet) {
				ByteBuf data = packet.m_132045_();
				// The readable bytes are decoded as UTF-8 without moving the reader index, so JSON
				// keys in the payload can be found with contains.
				text.append(data.toString(data.readerIndex(), data.readableBytes(), StandardCharsets.UTF_8)).append('\n');
			}
		}
		return text.toString();
	}

	private static String lastReply(ServerPlayer player) {
		// Plain chat replies land in receivedMessages, not in the channel; with no replies yet,
		// get(-1) would throw.
		return player.receivedMessages().get(player.receivedMessages().size() - 1).getString();
	}

	/** The table (5) and the live fights (11) come back; watching (9/10) answers. */
	@Test
	void theTabsRequestsAreAnswered() {
		ServerPlayer player = player("RankedViewer");
		// Drains whatever the join sent, so the next read holds only the table's answer.
		sent(player);
		send(player, Ids.C_PEDIR_TABELA, "solo|todos|0");
		assertTrue(sent(player).contains("\"recordes\""));
		send(player, Ids.C_PEDIR_AO_VIVO, "");
		assertTrue(sent(player).contains("\"lutas\""));
		int replies = player.receivedMessages().size();
		// #12345 names no fight that is running, so the answer is a refusal message and the
		// watched fight stays 0.
		send(player, Ids.C_ASSISTIR, "#12345");
		assertTrue(player.receivedMessages().size() > replies, "watching a fight that is not on answers why");
		assertEquals(0L, RanqAssistir.luta(player.m_20148_()));
		send(player, Ids.C_SAIR_ASSISTIR, "");
	}

	/** Buying (8): without the Louros bridge the shop refuses; with it, the Louros are taken and the title given once. */
	@Test
	void theShopSellsATitleForLouros() {
		ServerPlayer player = player("RankedBuyer");
		send(player, Ids.C_COMPRAR, "ranq_loja_desafiante");
		assertTrue(lastReply(player).contains("loja_sem_skript"), lastReply(player));
		// A one-slot array is used because the anonymous callback can only capture effectively
		// final locals.
		String[] debited = {""};
		RanqPremios.configurar(new ChampionsRanqueadaApi.Callback() {
			@Override public String saldo(String uuid) { return "1000"; }
			@Override public String pagar(String uuid, String carteira, String quantia, String motivo) { return "ok"; }
			@Override public String debitar(String uuid, String carteira, String quantia, String motivo) {
				debited[0] = quantia + " " + motivo;
				return "ok";
			}
		});
		try {
			send(player, Ids.C_COMPRAR, "ranq_loja_desafiante");
			// The debit carries the price, 150, and the reason loja:<item id>.
			assertEquals("150 loja:ranq_loja_desafiante", debited[0]);
			assertTrue(ChampionsTitulosApi.tem(player.m_20148_(), "ranq_loja_desafiante"));
			send(player, Ids.C_COMPRAR, "ranq_loja_desafiante");
			assertTrue(lastReply(player).contains("loja_tem"), lastReply(player));
		} finally {
			// Cleared even on failure, because aWonMatchPaysUnlessItHasNoValue asserts that no
			// callback is set.
			RanqPremios.configurar(null);
		}
	}

	/** A won match pays its Louros; a match without value (semValor) pays none. */
	@Test
	void aWonMatchPaysUnlessItHasNoValue() {
		Launcher.start("Visitor");
		// The same win is reported twice, first with value and then without, so semValor is the
		// only difference between the rounds.
		for (boolean semValor : new boolean[] {false, true}) {
			UUID winner = UUID.randomUUID();
			UUID loser = UUID.randomUUID();
			RanqServico.EmJogo match = new RanqServico.EmJogo(System.nanoTime(), Ids.SOLO, "1v1", List.of(winner),
					List.of(loser), System.currentTimeMillis(), semValor);
			match.nomes.put(winner, "Winner");
			match.nomes.put(loser, "Loser");
			// Fresh random UUIDs in each round keep the two rounds' accounts apart, and pay is
			// read as the change in lourosSemana.
			int before = RanqServico.conta(winner, "Winner").lourosSemana;
			RanqServico.terminou(match, new PartidaServico.PartidaResultado(null, Ids.TORNEIO_ID, 1, (byte) 1,
					TorneioIds.MOT_KO, (byte) 1, (byte) 0, List.of()));
			int paid = RanqServico.conta(winner, "Winner").lourosSemana - before;
			if (semValor) assertEquals(0, paid);
			else assertEquals(RanqServico.regras().premios.louros.vitoria, paid);
		}
		// No payment callback is set here, so the weekly Louros count grows without one.
		assertFalse(RanqPremios.configurado());
	}

	/** In a fought match, both sides are rated against the other's rating from before the match. */
	@Test
	void bothSidesAreRatedAgainstThePreMatchRatings() {
		Launcher.start("Visitor");
		UUID winner = UUID.randomUUID();
		UUID loser = UUID.randomUUID();
		RanqServico.EmJogo match = new RanqServico.EmJogo(System.nanoTime(), Ids.SOLO, "1v1", List.of(winner),
				List.of(loser), System.currentTimeMillis(), false);
		match.nomes.put(winner, "RatedWinner");
		match.nomes.put(loser, "RatedLoser");
		// Both players are registered in JOGADOR_EM_JOGO first, so dano can find the match from
		// their ids alone.
		RanqServico.JOGADOR_EM_JOGO.put(winner, match);
		RanqServico.JOGADOR_EM_JOGO.put(loser, match);
		RanqServico.dano(winner, loser, 5f);
		double before = RanqServico.conta(winner, "RatedWinner").fila(Ids.SOLO).nota
				+ RanqServico.conta(loser, "RatedLoser").fila(Ids.SOLO).nota;
		RanqServico.terminou(match, new PartidaServico.PartidaResultado(null, Ids.TORNEIO_ID, 1, (byte) 1,
				TorneioIds.MOT_KO, (byte) 1, (byte) 0, List.of()));
		double after = RanqServico.conta(winner, "RatedWinner").fila(Ids.SOLO).nota
				+ RanqServico.conta(loser, "RatedLoser").fila(Ids.SOLO).nota;
		// Equal sums, within 1e-9, mean that whatever the winner gains the loser loses. For
		// example, two players at 1500 before must still total 3000 after, say 1512 and 1488.
		assertEquals(before, after, 1e-9);
	}
}
