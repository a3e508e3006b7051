package com.dragonminez.champions.armas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.champions.armas.dados.ArmasDados;
import com.dragonminez.champions.armas.rede.ArmasEstiloC2S;
import com.dragonminez.champions.armas.rede.ArmasRede;
import com.dragonminez.champions.armas.servidor.ArmasServico;
import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import com.mojang.authlib.GameProfile;
import host.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * The weapon-switch key (middle mouse), read from the raw mouse event, turns the equipped pair to its other style on the
 * server, through the game's mouse event.
 */
class ArmasTrocaTeclaJobTest {

	private static String esperarEstilo(Launcher host, ServerPlayer p, String antes) throws InterruptedException {
		for (int i = 0; i < 40 && ArmasServico.estiloEmUso(p).equals(antes); i++) {
			Launcher.tick(host.server());
			Launcher.clientTick();
			// The weapon logic steps on the combat clock's real time, so the ticks come at the server's pace.
			Thread.sleep(ChampionsCombatClock.TICK_MS);
		}
		return ArmasServico.estiloEmUso(p);
	}

	@Test
	void theSwitchKeyTurnsThePairToItsOtherStyle() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.randomUUID(), "Trocador");
		ServerPlayer p = new ServerPlayer(host.server(), host.server().overworld(), profile);
		host.server().getPlayerList().addPlayer(p);
		host.server().getPlayerList().op(profile, 2);
		StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow(IllegalStateException::new).getStatus().setHasCreatedCharacter(true);
		ItemStack espada = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("iron_sword")));
		p.m_8061_(EquipmentSlot.MAINHAND, espada);
		p.m_6021_(-40.5, 64, -40.5);
		Launcher.connectClient(p);
		try {
			Minecraft.m_91087_().m_91152_(null);
			Launcher.clientTick();
			// The weapon config reaches a client at login; this one connected after, so staff reload it to everyone.
			assertEquals(1, Launcher.runCommand(p, "/armasestilo recarregar"));
			assertEquals(1, Launcher.runCommand(p, "/armasestilo liberar Trocador relampago"));
			assertEquals(1, Launcher.runCommand(p, "/armasestilo liberar Trocador iai"));
			ArmasRede.enviar(new ArmasEstiloC2S(ArmasDados.atual().estilosIds().indexOf("relampago"),
					ArmasDados.atual().estilosIds().indexOf("iai")));
			assertEquals("relampago", esperarEstilo(host, p, ""));

			// The game posts the raw mouse event for the middle button; the key's handler takes the press from it.
			MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(GLFW.GLFW_MOUSE_BUTTON_MIDDLE, GLFW.GLFW_PRESS, 0));
			assertEquals("iai", esperarEstilo(host, p, "relampago"));
		} finally {
			host.stop();
		}
	}
}
