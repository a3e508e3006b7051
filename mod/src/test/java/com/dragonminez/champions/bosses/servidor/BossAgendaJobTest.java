package com.dragonminez.champions.bosses.servidor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.bosses.comum.BossCategoria;
import com.dragonminez.champions.bosses.comum.BossFase;
import com.dragonminez.champions.bosses.config.BossesConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Optional;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The automatic schedule opens a world event by itself when a configured hour comes. */
class BossAgendaJobTest {

	@Test
	void aWorldEventOpensOnItsOwnAtTheScheduledHour() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "AgendaOp", 2);
		Launcher.runCommand(op, "/admbosses ligar");
		Palco.ticks(server, 2);
		assertTrue(mundial(0).isEmpty(), "a world event is already open");
		// A boss point on the earth, the only planet of the schedule, whose world hour becomes the current minute of its clock.
		op.m_8999_(server.overworld(), 9000.5, 64, 0.5, 0f, 0f);
		Launcher.runCommand(op, "/admbosses ponto criar ag_ponto boss aqui");
		ZonedDateTime agora = Instant.ofEpochMilli(BossesServico.agoraMs()).atZone(BossAgenda.fuso()).truncatedTo(ChronoUnit.MINUTES);
		Path arquivo = BossesConfig.arquivoPadrao();
		String original = Files.readString(arquivo, StandardCharsets.UTF_8);
		JsonObject cfg = JsonParser.parseString(original).getAsJsonObject();
		JsonArray horas = new JsonArray();
		horas.add(agora.toLocalTime().toString());
		JsonArray terra = new JsonArray();
		terra.add(BossCatalogo.TERRA);
		cfg.getAsJsonObject("agenda").add("mundial", horas);
		cfg.getAsJsonObject("agenda").add("planetas_mundial", terra);
		Files.writeString(arquivo, cfg.toString(), StandardCharsets.UTF_8);
		Optional<EventoBoss> ev = Optional.empty();
		try {
			assertEquals(1, Launcher.runCommand(op, "/admbosses recarregar"), Palco.falas(op));
			// The schedule looks once a second of the real clock.
			for (long fim = System.currentTimeMillis() + 2500; System.currentTimeMillis() < fim; ) {
				Thread.sleep(100);
				Palco.ticks(server, 1);
			}
			ev = mundial(agora.toInstant().toEpochMilli());
			assertTrue(ev.isPresent(), "the scheduled hour opened no event");
			assertTrue(ev.get().fase != BossFase.ENCERRADO, "the scheduled event closed at once");
		} finally {
			ev.ifPresent(e -> Launcher.runCommand(op, "/admbosses parar \"" + e.id + "\""));
			Files.writeString(arquivo, original, StandardCharsets.UTF_8);
			Launcher.runCommand(op, "/admbosses recarregar");
			Launcher.runCommand(op, "/admbosses ponto remover ag_ponto confirmar");
		}
		assertTrue(mundial(0).isEmpty(), "the event was left open");
	}

	/** The open world event of that slot time (0: any). */
	private static Optional<EventoBoss> mundial(long zeroMs) {
		return BossesServico.eventos().stream()
				.filter(e -> e.categoria == BossCategoria.MUNDIAL && (zeroMs == 0 || e.zeroMs == zeroMs)).findFirst();
	}
}
