/*
 * Tests the player helpers of a world boss fight by sending BossesRede requests the way a client
 * would. They are revive by holding a key, a ride to the zone border and back, holding the joint
 * strike, and the rastro phase's TP bonus and debris pickup. Shared static helpers start an event
 * at a different x in each test and place players relative to the event centre. They also tick the
 * server against wall-clock time and lay ground at the ride's landing radius. Palco.remetente is
 * called before requests to set which player sends them.
 */
package com.dragonminez.champions.bosses.luta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.bosses.comum.BossFase;
import com.dragonminez.champions.bosses.config.BossesConfig;
import com.dragonminez.champions.bosses.rede.BossesRede;
import com.dragonminez.champions.bosses.servidor.BossesServico;
import com.dragonminez.champions.bosses.servidor.EventoBoss;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The player helpers of a world boss fight, each through its request on the bosses channel. */
class AjudaLutaJobsTest {

	@Test
	void aDownedAllyIsRevivedByTheHelperHoldingTheKey() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "AjLevOp", 2);
		ServerPlayer caido = Palco.jogador(server, "AjLevCaido", 0);
		ServerPlayer ajudante = Palco.jogador(server, "AjLevAjuda", 0);
		// Each test uses its own x (4000, 5000, 6000, 7000), so the points and events of different
		// tests don't overlap.
		EventoBoss ev = iniciar(server, op, "aj_lev", 4000);
		try {
			for (ServerPlayer p : new ServerPlayer[] {caido, ajudante}) ir(p, ev, 5);
			caido.m_6469_(caido.m_269291_().m_269425_(), Float.MAX_VALUE);
			assertTrue(EstadoCaido.caido(caido) && caido.m_6084_(), "the player died instead of falling");
			Palco.remetente(ajudante);
			// "1" starts holding the key. The finally block sends "0" even if an assert failed, so
			// nothing is left held.
			BossesRede.pedir("levantar", "1");
			esperar(server, 3200);
			assertFalse(EstadoCaido.caido(caido), "the held key did not revive the ally");
			// The raised ally comes back with 7.0 health.
			assertEquals(7.0F, caido.m_21223_(), 0.01F);
		} finally {
			BossesRede.pedir("levantar", "0");
			parar(op, ev, "aj_lev");
		}
	}

	@Test
	void theRideFliesThePlayerToTheZoneAndBack() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "AjCarOp", 2);
		ServerPlayer p = Palco.jogador(server, "AjCarona", 0);
		EventoBoss ev = iniciar(server, op, "aj_car", 5000);
		// A ring of stone is laid where the ride lands. The finally block replaces it with the
		// other block passed to anel.
		anel(server, ev, Blocks.f_50069_.m_49966_());
		try {
			ir(p, ev, 600);
			Vec3 origem = p.m_20182_();
			Palco.remetente(p);
			BossesRede.pedir("carona", "");
			// The ride ends raioZona - 4 blocks from the centre horizontally, within 1 block. That
			// is the same radius anel uses.
			assertEquals(ev.raioZona - 4.0, Math.hypot(p.m_20185_() - ev.centro.f_82479_, p.m_20189_() - ev.centro.f_82481_), 1.0);
			assertTrue(Carona.temVolta(p));
			// 1.1 s of real time passes before the return request is sent.
			Thread.sleep(1100);
			BossesRede.pedir("carona_volta", "");
			// The return puts the player back at the exact starting position and uses up the
			// return.
			assertEquals(origem, p.m_20182_());
			assertFalse(Carona.temVolta(p));
		} finally {
			anel(server, ev, Blocks.f_50016_.m_49966_());
			parar(op, ev, "aj_car");
		}
	}

	@Test
	void holdingTheJointStrikeCountsTheHand() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "AjGolOp", 2);
		ServerPlayer p = Palco.jogador(server, "AjGolpe", 0);
		EventoBoss ev = iniciar(server, op, "aj_gol", 6000);
		try {
			ir(p, ev, 5);
			Launcher.runCommand(op, "/admbosses fase golpe_conjunto \"" + ev.id + "\"");
			Palco.ticks(server, 1);
			// No hands are held when the phase starts. After one request and one tick, exactly one
			// is counted.
			assertEquals(0, GolpeConjuntoServico.estado(ev.id).segurando);
			Palco.remetente(p);
			BossesRede.pedir("segurar_golpe", "1");
			Palco.ticks(server, 1);
			assertEquals(1, GolpeConjuntoServico.estado(ev.id).segurando);
		} finally {
			parar(op, ev, "aj_gol");
		}
	}

	@Test
	void aWonEventGivesTheTpBonusAndTheDebrisIsCollectedOnce() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "AjRasOp", 2);
		ServerPlayer p = Palco.jogador(server, "AjRastro", 0);
		EventoBoss ev = iniciar(server, op, "aj_ras", 7000);
		// The first position from RastroRegras.posicoes is used, and a stone block is set at y 63
		// under it.
		double[] rocha = RastroRegras.posicoes(7, ev.centro.f_82479_, ev.centro.f_82480_, ev.centro.f_82481_, CenaMundialServico.yawDoPonto(ev))[0];
		BlockPos chao = BlockPos.m_274561_(rocha[0], 63, rocha[2]);
		server.overworld().m_46597_(chao, Blocks.f_50069_.m_49966_());
		// The bonus lasts 1.5 s here, not the hour bosses.json gives, so no later test trains under it.
		Path arquivo = BossesConfig.arquivoPadrao();
		String original = Files.readString(arquivo, StandardCharsets.UTF_8);
		JsonObject curto = JsonParser.parseString(original).getAsJsonObject();
		JsonObject cena = new JsonObject();
		cena.addProperty("bonus_ms", 1500);
		curto.add("cena", cena);
		Files.writeString(arquivo, curto.toString(), StandardCharsets.UTF_8);
		try {
			assertEquals(1, Launcher.runCommand(op, "/admbosses recarregar"));
			Launcher.runCommand(op, "/admbosses fase rastro \"" + ev.id + "\"");
			assertEquals(BossFase.RASTRO, ev.fase);
			// Right after the switch to rastro the bonus is 1.2. The config written above makes it
			// end after 1500 ms.
			assertEquals(1.2, RastroServico.bonusDoJogador(p)[0], 1e-9);
			// Flown through the first rock: collected once.
			p.m_8999_(ev.nivel, rocha[0], 65, rocha[2], 0f, 0f);
			p.m_150110_().f_35935_ = true;
			Palco.ticks(server, 2);
			// Two ticks with the player at the rock give exactly one collection for the event.
			assertEquals(1, RastroServico.coletasDe(ev.id));
		} finally {
			server.overworld().m_46597_(chao, Blocks.f_50016_.m_49966_());
			parar(op, ev, "aj_ras");
			Files.writeString(arquivo, original, StandardCharsets.UTF_8);
			Launcher.runCommand(op, "/admbosses recarregar");
		}
		// Waiting 1600 ms outlasts the 1500 ms bonus, so it is back to 1.0.
		esperar(server, 1600);
		assertEquals(1.0, RastroServico.bonusDoJogador(p)[0], 1e-9);
	}

	/** A world event of the shipped boss at a new point x blocks east, in its fight. */
	static EventoBoss iniciar(MinecraftServer server, ServerPlayer op, String ponto, int x) {
		Launcher.runCommand(op, "/admbosses ligar");
		Palco.ticks(server, 2);
		op.m_8999_(server.overworld(), x + 0.5, 64, 0.5, 0f, 0f);
		Launcher.runCommand(op, "/admbosses ponto criar " + ponto + " boss aqui");
		assertEquals(1, Launcher.runCommand(op, "/admbosses iniciar mundial recorte " + ponto), Palco.falas(op));
		EventoBoss ev = BossesServico.eventos().stream().filter(e -> ponto.equals(e.pontoId)).findFirst().orElseThrow();
		Launcher.runCommand(op, "/admbosses fase luta \"" + ev.id + "\"");
		return ev;
	}

	static void parar(ServerPlayer op, EventoBoss ev, String ponto) {
		Launcher.runCommand(op, "/admbosses parar \"" + ev.id + "\"");
		Launcher.runCommand(op, "/admbosses ponto remover " + ponto + " confirmar");
	}

	/**
	 * Only x is offset by dx. y and z stay at the event centre.
	 */
	static void ir(ServerPlayer p, EventoBoss ev, double dx) {
		p.m_8999_(ev.nivel, ev.centro.f_82479_ + dx, ev.centro.f_82480_, ev.centro.f_82481_, 0f, 0f);
	}

	/**
	 * Each round sleeps 100 ms and then ticks once, so 3200 ms gives about 32 ticks.
	 */
	static void esperar(MinecraftServer server, long ms) throws InterruptedException {
		for (long fim = System.currentTimeMillis() + ms; System.currentTimeMillis() < fim; ) {
			Thread.sleep(100);
			Palco.ticks(server, 1);
		}
	}

	/** Ground under the zone's border, where the ride lands. */
	static void anel(MinecraftServer server, EventoBoss ev, BlockState bloco) {
		// r is the ride's landing radius. 1440 steps of π/720 cover the full circle, so
		// neighbouring blocks are at most r·π/720 apart: at r = 100 that is about 0.44 blocks,
		// leaving no gaps.
		double r = ev.raioZona - 4.0;
		for (int i = 0; i < 1440; i++) {
			double a = i * Math.PI / 720;
			BlockPos pos = BlockPos.m_274561_(ev.centro.f_82479_ + Math.cos(a) * r, 63, ev.centro.f_82481_ + Math.sin(a) * r);
			server.overworld().m_46597_(pos, bloco);
		}
	}
}
