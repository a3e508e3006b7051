package com.dragonminez.champions.microdash;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.SkillsConfig;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

/** The micro-dash skill as the start registers it, and the server's micro-dash settings sent at login. */
class MicroDashJobsTest {

	@Test
	void theSkillIsPricedAndOfferedByTheTrainers() {
		Palco.servidor();
		SkillsConfig skills = ConfigManager.getSkillsConfig();
		String custos = new Gson().toJson(skills.getSkills().get("microdash"));
		assertTrue(custos.contains("[8000,20000,45000]"), custos);
		for (String mestre : List.of("goku", "vegeta", "gohan", "piccolo", "krillin", "trunks", "yamcha", "roshi"))
			assertTrue(skills.getSkillOfferings().get(mestre).contains("microdash"), mestre);
	}

	@Test
	void aLoginGetsTheServersSettings() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Ajustado", 0);
		PrintStream antes = System.out;
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		System.setOut(new PrintStream(saida, true, StandardCharsets.UTF_8));
		try {
			MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
		} finally {
			System.setOut(antes);
		}
		String enviado = saida.toString(StandardCharsets.UTF_8);
		assertTrue(enviado.contains("[packet -> Ajustado] dragonminez:main MicroDashS2C"), enviado);
	}
}
