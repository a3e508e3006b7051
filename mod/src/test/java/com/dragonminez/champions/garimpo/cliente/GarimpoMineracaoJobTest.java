package com.dragonminez.champions.garimpo.cliente;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.bosses.fenda.AbismoBlocos;
import com.dragonminez.champions.garimpo.comum.GarimpoTipos;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Mining: a player let into the collection presses attack at a vein on the client, and the server counts the swing. */
class GarimpoMineracaoJobTest {

	@Test
	void aSwingAtAVeinFromTheClientIsCountedOnTheServer() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer op = Palco.jogador(host.server(), "GarimpoMinaOp", 2);
		ServerPlayer mineiro = Palco.jogador(host.server(), "GarimpoMina", 2);
		Launcher.connectClient(mineiro);
		try {
			ServerLevel garimpo = host.server().m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
					new ResourceLocation("dragonminez", "garimpo")));
			for (int x = -10; x < 10; x++) {
				for (int z = -10; z < 10; z++) garimpo.m_46597_(new BlockPos(x, 64, z), AbismoBlocos.ROCHA.get().m_49966_());
			}
			op.m_8999_(garimpo, 0.5, 64, 0.5, 0F, 0F);
			assertEquals(1, Launcher.runCommand(op, "/admcoleta mapa ancorar"), Palco.falas(op));
			assertEquals(1, Launcher.runCommand(op, "/admcoleta iniciar teste livre"), Palco.falas(op));
			assertEquals(1, Launcher.runCommand(op, "/admcoleta pular SUPERFICIE"), Palco.falas(op));
			Palco.ticks(host.server(), 5);
			assertEquals(1, Launcher.runCommand(op, "/admcoleta entrar GarimpoMina"), Palco.falas(op));
			// The arrival follows the entry's pull, and the veins sprout for 10 s, on the real clock.
			for (long fim = System.currentTimeMillis() + 15_000L; System.currentTimeMillis() < fim && GarimpoCliente.veios.values().stream()
					.noneMatch(v -> v.r.estado() == GarimpoTipos.VeioEstado.ATIVO.ordinal()); Thread.sleep(50L)) {
				Launcher.tick(host.server());
			}
			// A vein the client was sent, struck from three blocks south of it (the Katchin shell does not cover the veins).
			GarimpoCliente.Veio veio = GarimpoCliente.veios.values().stream()
					.filter(v -> v.r.estado() == GarimpoTipos.VeioEstado.ATIVO.ordinal()).findFirst().orElseThrow(() -> new AssertionError("no vein on the client"));
			mineiro.m_6021_(veio.r.x(), veio.r.y(), veio.r.z() + 3.0D);
			mineiro.m_146922_(180.0F);
			mineiro.m_146926_(0.0F);
			mineiro.m_6674_(InteractionHand.MAIN_HAND);
			Launcher.clientTick();
			// The attack button pressed in game: the client aims at the vein and asks the server for the swing.
			MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(0, GLFW.GLFW_PRESS, 0));
			Palco.ticks(host.server(), 2);
			Launcher.runCommand(op, "/admcoleta carga GarimpoMina");
			assertTrue(Palco.ultima(op).contains("ações 1"), Palco.falas(op) + "\n" + Palco.falas(mineiro) + "\n" + mineiro.m_20182_());
		} finally {
			Launcher.runCommand(op, "/admcoleta parar teste");
			host.stop();
		}
	}
}
