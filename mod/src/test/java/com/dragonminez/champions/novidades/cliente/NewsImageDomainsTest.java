/*
 * Checks that the client's image loader takes its allowed domains from the news list the server
 * sends. The config first allows only another domain, so a request for the image's reference ends
 * in FALHOU. The config is then rewritten to allow the image's own domain, and the client is
 * connected. The list is reloaded and opened by command, and after one client tick the same
 * reference is loading again.
 */
package com.dragonminez.champions.novidades.cliente;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import com.mojang.authlib.GameProfile;
import host.Launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The news list the server sends carries its image domains; the client's image loader takes them. */
class NewsImageDomainsTest {

	@Test
	void anImageRefusedForItsDomainLoadsOnceTheNewsListAllowsIt() throws Exception {
		Files.createDirectories(Path.of("config/dragonminez"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Path config = Path.of("config/dragonminez/novidades.json");
		Files.writeString(config, "{\"imagens\": {\"dominios\": [\"outras.invalid\"]}}");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Reader2".getBytes(StandardCharsets.UTF_8)), "Reader2");
		ServerPlayer player = new ServerPlayer(host.server(), host.server().overworld(), profile);
		host.server().getPlayerList().addPlayer(player);
		// Opped at level 2 for the /novidades commands typed further down.
		host.server().getPlayerList().op(profile, 2);
		StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new)
				.getStatus().setHasCreatedCharacter(true);
		try {
			String ref = "https://imagens.invalid/capa.png";
			NovidadesImagens.obter(ref);
			// Waits at most 1500 × 20 ms, about 30 seconds, for the refused state, and leaves the
			// loop as soon as FALHOU is read.
			for (int i = 0; i < 1500 && NovidadesImagens.estado(ref) != NovidadesImagens.Estado.FALHOU; i++) Thread.sleep(20);
			assertEquals(NovidadesImagens.Estado.FALHOU, NovidadesImagens.estado(ref));

			Launcher.connectClient(player);
			// The rewritten list allows imagens.invalid, the host of the image reference, which
			// the first list lacked.
			Files.writeString(config, "{\"imagens\": {\"dominios\": [\"imagens.invalid\"]}}");
			host.type("/novidades recarregar");
			host.type("/novidades abrir");
			Launcher.clientTick();

			// CARREGANDO rather than FALHOU shows the earlier refusal did not stick once the
			// domain was allowed.
			assertEquals(NovidadesImagens.Estado.CARREGANDO, NovidadesImagens.estado(ref));
		} finally {
			host.stop();
		}
	}
}
