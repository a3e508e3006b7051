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
		// The hour is 15 minutes ahead, to the second (the schedule reads "HH:mm:ss"), so it lies past any hour the
		// shipped schedule opened before (it looks one 10-minute prelude ahead, and remembers the last hour it opened);
		// a 20-minute prelude puts it in the window the schedule looks at. Taken as an instant, it may fall on the next day.
		Instant hora = Instant.ofEpochMilli(BossesServico.agoraMs()).plus(15, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS);
		Path arquivo = BossesConfig.arquivoPadrao();
		String original = Files.readString(arquivo, StandardCharsets.UTF_8);
		JsonObject cfg = JsonParser.parseString(original).getAsJsonObject();
		JsonArray horas = new JsonArray();
		horas.add(hora.atZone(BossAgenda.fuso()).toLocalTime().toString());
		JsonArray terra = new JsonArray();
		terra.add(BossCatalogo.TERRA);
		cfg.getAsJsonObject("agenda").add("mundial", horas);
		cfg.getAsJsonObject("agenda").add("planetas_mundial", terra);
		// Tournaments and live shows other tests leave scheduled hold no window of the schedule here.
		cfg.getAsJsonObject("agenda").addProperty("torneio_horas", 0);
		cfg.getAsJsonObject("agenda").addProperty("show_antes_min", 0);
		cfg.getAsJsonObject("agenda").addProperty("show_horas", 0);
		cfg.getAsJsonObject("mundial").addProperty("pressagio_seg", 1200);
		Files.writeString(arquivo, cfg.toString(), StandardCharsets.UTF_8);
		Optional<EventoBoss> ev = Optional.empty();
		try {
			// The schedule is in place before the server's first tick, when the director starts and first looks.
			assertEquals(1, Launcher.runCommand(op, "/admbosses recarregar"), Palco.falas(op));
			Launcher.runCommand(op, "/admbosses ligar");
			// A boss point on the earth, the only planet of the schedule.
			op.m_8999_(server.overworld(), 9000.5, 64, 0.5, 0f, 0f);
			Launcher.runCommand(op, "/admbosses ponto criar ag_ponto boss aqui");
			// The schedule looks once a second (of the real clock, or of the ticks').
			for (long fim = System.currentTimeMillis() + 3000; ev.isEmpty() && System.currentTimeMillis() < fim; ev = mundial(hora.toEpochMilli())) {
				Palco.ticks(server, 1);
				Thread.sleep(20);
			}
			assertTrue(ev.isPresent(), "the scheduled hour opened no event: " + BossesServico.eventos());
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
