/*
 * Runs the shipped live-show script on the shared server through test sessions, which /eventoadm
 * teste starts for one player at a chosen script time. The helpers make a player with a created
 * character, start a session and find it in EvAgenda.testes() by its audience, and tick the server
 * in 50 ms steps until the session clock reaches a given time. Tests read session state (the meter
 * in s.M, forced flight, protections) and the EvDados record. Each test undoes what it started:
 * sessions are cancelled, the show is cancelled and EvConfig.ativo is reset in finally.
 */
package com.dragonminez.champions.eventoaovivo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.eventoaovivo.api.ChampionsEventoAoVivoApi;
import com.dragonminez.champions.eventoaovivo.api.EventoAoVivoEvento;
import com.dragonminez.champions.eventoaovivo.rede.EvPacotes;
import com.dragonminez.champions.eventoaovivo.rede.EvRede;
import com.dragonminez.champions.eventoaovivo.servidor.EvAgenda;
import com.dragonminez.champions.eventoaovivo.servidor.EvConfig;
import com.dragonminez.champions.eventoaovivo.servidor.EvDados;
import com.dragonminez.champions.eventoaovivo.servidor.EvDimensao;
import com.dragonminez.champions.eventoaovivo.servidor.EvProtecoes;
import com.dragonminez.champions.eventoaovivo.servidor.EvSessao;
import com.dragonminez.champions.eventoaovivo.servidor.EvVooForcado;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

/** The show of the shipped script: its meters fill from the players' input, flight is held in its flight windows, the presence reward is paid once, and the API's events are posted. */
class EventoAoVivoShowJobsTest {

	/** A player with a character, who may be taken into the show. */
	private static ServerPlayer participante(MinecraftServer server, String nome) {
		ServerPlayer p = Palco.jogador(server, nome, 0);
		// Marks the character as created, since only such players may be taken into the show.
		StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow().getStatus().setHasCreatedCharacter(true);
		return p;
	}

	/** `/eventoadm teste <t> <player>` and the test session it started. */
	private static EvSessao teste(ServerPlayer admin, ServerPlayer p, double t) {
		// The command names the player by profile name and gives the script time t. If it does not
		// return 1, the admin's last message becomes the failure text.
		assertEquals(1, Launcher.runCommand(admin, "/eventoadm teste " + t + " " + p.m_36316_().getName()), Palco.ultima(admin));
		// The session is matched by its audience containing p, so a session started for another
		// player is never picked. If none matches, orElseThrow throws.
		return EvAgenda.testes().stream().filter(s -> s.publico.contains(p.m_20148_())).findFirst().orElseThrow();
	}

	/** Server ticks at the game's pace until the session's clock reaches t. */
	private static void ate(MinecraftServer server, EvSessao s, double t) throws InterruptedException {
		// Each pass sleeps 50 ms and then ticks once, so the session clock advances between
		// checks.
		while (s.t() < t) {
			Thread.sleep(50);
			Launcher.tick(server);
		}
	}

	@Test
	void holdingKiThroughTheGenkiWindowRaisesTheShowLevel() throws InterruptedException {
		MinecraftServer server = Palco.servidor();
		ServerPlayer admin = Palco.jogador(server, "GenkiAdm", 2);
		ServerPlayer p = participante(server, "Genki");
		// Starting at 29.5 s lets the input loop below cover the genki window up to 32.3 s.
		EvSessao s = teste(admin, p, 29.5);
		try {
			// EvRede messages sent after this go out as coming from p.
			Palco.remetente(p);
			// Input packets carry sequence numbers rising from 1 and the session time in
			// milliseconds, so t = 30.25 s gives 30250.
			int seq = 1;
			while (s.t() < 32.3) {
				// the input thread: KI_CHARGE held (bit 1)
				EvRede.paraServidor(new EvPacotes.EvEntradaC2S(s.id, seq++, (int) (s.t() * 1000), (byte) 1, 0L));
				Thread.sleep(50);
				Launcher.tick(server);
			}
			// After the window the level must be frozen at 3. If it is not, the failure message
			// shows the energy reached.
			assertTrue(s.M.nivelCongelado);
			assertEquals(3, s.M.nivel, "energia " + s.M.energia);
		} finally {
			EvAgenda.cancelarTeste(server, p.m_20148_());
		}
	}

	@Test
	void flightIsHeldOnStageInTheFlightWindowAndReleasedAfter() throws InterruptedException {
		MinecraftServer server = Palco.servidor();
		ServerPlayer admin = Palco.jogador(server, "VooAdm", 2);
		ServerPlayer p = participante(server, "Voador");
		EvSessao s = teste(admin, p, 21.0);
		try {
			// 23.2 s lies inside the flight window and 24.5 s lies after it, so the hold must be
			// on at the first check and off at the second.
			ate(server, s, 23.2);
			// A session started at 21 s has already taken the player onto the stage.
			assertEquals("dragonminez:evento", p.m_9236_().m_46472_().m_135782_().toString());
			assertTrue(EvVooForcado.preso(p), "flight is not held in the dragon window");
			ate(server, s, 24.5);
			assertFalse(EvVooForcado.preso(p), "flight is still held after the flight windows");
		} finally {
			EvAgenda.cancelarTeste(server, p.m_20148_());
		}
	}

	@Test
	void thePresenceRewardIsPaidOncePerAccount() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer admin = Palco.jogador(server, "PremioAdm", 2);
		ServerPlayer p = participante(server, "Presente");
		// Writes a record directly, named Presente with 60 s of presence, which is enough to earn
		// the reward without playing a show.
		EvDados.Ficha f = EvDados.de(server).ficha(p.m_20148_());
		f.nome = "Presente";
		f.segundos = 60.0;
		// The messages are counted first, so the reward shows up as exactly one more.
		int antes = p.receivedMessages().size();
		Launcher.runCommand(admin, "/eventoadm recompensa");
		assertEquals(antes + 1, p.receivedMessages().size(), "the reward's message did not come");
		assertTrue(ChampionsEventoAoVivoApi.participou("Presente"));
		// A second payout run adds no message, because this account was already paid.
		Launcher.runCommand(admin, "/eventoadm recompensa");
		assertEquals(antes + 1, p.receivedMessages().size(), "the reward was paid twice");
	}

	@Test
	void aStartedShowPostsItsPhaseAndArrivalAndItsEndWhenCancelled() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer admin = Palco.jogador(server, "ApiAdm", 2);
		List<String> eventos = new ArrayList<>();
		// Listeners record phase, arrival and end events in the order they are posted.
		MinecraftForge.EVENT_BUS.addListener((EventoAoVivoEvento.Fase e) -> eventos.add("fase " + e.fase()));
		MinecraftForge.EVENT_BUS.addListener((EventoAoVivoEvento.Chegada e) -> eventos.add("chegada"));
		MinecraftForge.EVENT_BUS.addListener((EventoAoVivoEvento.Fim e) -> eventos.add("fim " + e.cancelado()));
		// Cancels any show left running, and the list is then cleared, so only events of the show
		// started here are counted.
		Launcher.runCommand(admin, "/eventoadm cancelar");
		eventos.clear();
		// the server's owner has switched the event on in its config
		EvConfig.get().ativo = true;
		try {
			assertEquals(1, Launcher.runCommand(admin, "/eventoadm iniciar 70"));
			// Up to 100 ticks, stopping once the arrival event has been seen.
			for (int i = 0; i < 100 && !eventos.contains("chegada"); i++) Launcher.tick(server);
			assertEquals("CONTAGEM", ChampionsEventoAoVivoApi.estado());
			assertTrue(eventos.contains("fase convite") && eventos.contains("chegada"), eventos.toString());
			Launcher.runCommand(admin, "/eventoadm cancelar");
			// Cancelling must post an end event with cancelado true as the last event.
			assertEquals("fim true", eventos.get(eventos.size() - 1), eventos.toString());
		} finally {
			Launcher.runCommand(admin, "/eventoadm cancelar");
			EvConfig.get().ativo = false;
		}
	}

	@Test
	void aNewShowStartsAFreshRecordAfterAnEarlierShowsTokens() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer admin = Palco.jogador(server, "LivroAdm", 2);
		Launcher.runCommand(admin, "/eventoadm cancelar");
		// a token left by an earlier show
		UUID antigo = UUID.randomUUID();
		// 90 s of presence on a random account, which the new show's record must not carry over.
		EvDados.de(server).ficha(antigo).segundos = 90.0;
		EvConfig.get().ativo = true;
		try {
			assertEquals(1, Launcher.runCommand(admin, "/eventoadm iniciar 70"));
			for (int i = 0; i < 20 && EvAgenda.aoVivo() == null; i++) Launcher.tick(server);
			EvDados d = EvDados.de(server);
			// The record's session id must be the live show's, and the earlier account must be
			// gone from its fichas.
			assertEquals(EvAgenda.aoVivo().id, d.sessao);
			assertFalse(d.fichas.containsKey(antigo), "the new show went on with the earlier show's record");
		} finally {
			Launcher.runCommand(admin, "/eventoadm cancelar");
			EvConfig.get().ativo = false;
		}
	}

	@Test
	void aProtectedPlayerKilledByTheVoidOutsideTheRealmDropsHisItems() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer admin = Palco.jogador(server, "VazioAdm", 2);
		ServerPlayer p = participante(server, "Vazio");
		// A start time of -80 s puts the session before the show, when the player is protected but
		// not yet in the event dimension.
		teste(admin, p, -80.0);
		try {
			assertTrue(EvProtecoes.protegido(p) && !EvDimensao.noEvento(p));
			ServerLevel level = (ServerLevel) p.m_9236_();
			p.m_150109_().m_36054_(new ItemStack(Items.f_42415_));
			// Float.MAX_VALUE damage kills the player. The loop then counts item entities of the
			// item added above and expects the single stack.
			p.m_6469_(p.m_269291_().m_269341_(), Float.MAX_VALUE);
			int caidos = 0;
			for (Entity e : level.m_8583_())
				if (e instanceof ItemEntity item && item.m_32055_().m_41720_() == Items.f_42415_) caidos++;
			assertEquals(1, caidos, "the dead player's items were destroyed");
		} finally {
			EvAgenda.cancelarTeste(server, p.m_20148_());
		}
	}
}
