package com.dragonminez.champions.musica.cliente;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import org.junit.jupiter.api.Test;

/** A boss key played to a player by staff reaches his client, which streams the shipped track while the game's music is silenced, and stops it on parar. */
class MusicaClienteJobTest {

	@Test
	void aPlayedKeyStreamsOnTheClientUntilStopped() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		try {
			ServerPlayer op = Palco.jogador(host.server(), "MusicaAdm", 2);
			// Begins behind the login's official build check, which turns every joining player away here.
			ServerPlayer p = Palco.jogador(host.server(), "MusicaOuve", 0);
			Launcher.connectClient(p);
			Launcher.runCommand(op, "/admmusica tocar MusicaOuve boss.mundial.luta");
			Launcher.clientTick();
			assertTrue(MusicaCombateCliente.tocando(), "the track does not play");
			SimpleSoundInstance jogo = new SimpleSoundInstance(new ResourceLocation("minecraft", "music.game"), SoundSource.MUSIC,
					1.0F, 1.0F, SoundInstance.m_235150_(), false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true);
			Minecraft.m_91087_().m_91106_().m_120367_(jogo);
			assertFalse(Minecraft.m_91087_().m_91106_().m_120403_(jogo), "the game's music plays along");

			Launcher.runCommand(op, "/admmusica parar MusicaOuve");
			for (int i = 0; i < 200 && MusicaCombateCliente.tocando(); i++) {
				Thread.sleep(20);
				Launcher.clientTick();
			}
			assertFalse(MusicaCombateCliente.tocando(), "the track is not stopped");
		} finally {
			host.stop();
		}
	}
}
