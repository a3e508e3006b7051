/*
 * Drives the dawn show's staff commands in the Aurora block. Each test forces the aurora phase
 * with /amanheceradm forcar aurora and runs /amanheceradm resetar in finally, so the forced state
 * does not leak into other tests on the shared server. The volley test checks three things. A
 * volley is refused outside the aurora and refused a second time once one runs. A press sent with
 * the volley id read from status is counted. The milestone and hands tests check the replies their
 * commands give.
 */
package com.dragonminez.champions.colheita;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.colheita.servidor.AmanhecerServico;
import com.dragonminez.champions.colheita.servidor.ColheitaMapa;
import com.dragonminez.champions.colheita.rede.AmanhecerC2S;
import host.Launcher;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import org.junit.jupiter.api.Test;

/** The dawn show's combat (/amanhecercombate: a forced volley a player joins by pressing, a forced milestone) and its v4 pieces (/amanhecerv4), in the Aurora block. */
class AmanhecerCombateJobsTest {

	@Test
	void staffForceAVolleyOnlyInTheAuroraWithPlayersInTheField() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "AmCombateOp", 2);
		try {
			// Before the aurora is forced, the volley is refused with the fora error key.
			assertEquals(0, Launcher.runCommand(op, "/amanhecercombate salva"));
			assertEquals("colheita.amanhecer.combate.adm.erro.fora", Palco.ultima(op));
			assertEquals(1, Launcher.runCommand(op, "/amanheceradm forcar aurora"), Palco.falas(op));
			// The operator is moved into the field because a volley needs players there.
			noCampo(server, op);
			assertEquals(1, Launcher.runCommand(op, "/amanhecercombate salva"), Palco.falas(op));
			assertEquals(0, Launcher.runCommand(op, "/amanhecercombate salva"));
			assertEquals("colheita.amanhecer.combate.adm.erro.ja", Palco.ultima(op));
			Launcher.runCommand(op, "/amanhecercombate status");
			// The status line has the form "VOLLEY <id> aurora 0/1"; the group captures the id,
			// which the press message must carry.
			Matcher salva = Pattern.compile("VOLLEY (\\S+) aurora 0/1").matcher(Palco.ultima(op));
			assertTrue(salva.find(), Palco.ultima(op));
			// The handler is called directly with a PLAY_TO_SERVER context whose sender is op, so
			// no network round trip is needed; the current show time comes from
			// AmanhecerServico.agora.
			AmanhecerC2S.handle(new AmanhecerC2S(AmanhecerC2S.SALVA, salva.group(1), AmanhecerServico.agora()),
					() -> new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, op));
			// Two server ticks pass before status is read, and by then it must report one press.
			Palco.ticks(server, 2);
			Launcher.runCommand(op, "/amanhecercombate status");
			assertTrue(Palco.ultima(op).contains("presses 1"), Palco.ultima(op));
		} finally {
			Launcher.runCommand(op, "/amanheceradm resetar");
		}
	}

	@Test
	void staffForceALumesMilestoneWhoseOverlayTheShowHolds() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "AmMarcoOp", 2);
		try {
			assertEquals(1, Launcher.runCommand(op, "/amanheceradm forcar aurora"), Palco.falas(op));
			// 33 is the milestone value passed to the command; the ok reply is the only thing
			// checked.
			assertEquals(1, Launcher.runCommand(op, "/amanhecercombate marco 33"), Palco.falas(op));
			assertEquals("colheita.amanhecer.combate.adm.ok", Palco.ultima(op));
		} finally {
			Launcher.runCommand(op, "/amanheceradm resetar");
		}
	}

	@Test
	void theHandsPieceFiresOnlyInTheAurora() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "AmV4Op", 2);
		try {
			// Outside the aurora the hands piece is refused with the v4 fora key.
			assertEquals(0, Launcher.runCommand(op, "/amanhecerv4 teste maos"));
			assertEquals("colheita.amanhecer.v4.adm.erro.fora", Palco.ultima(op));
			Launcher.runCommand(op, "/amanheceradm forcar aurora");
			noCampo(server, op);
			assertEquals(1, Launcher.runCommand(op, "/amanhecerv4 teste maos"), Palco.falas(op));
			assertEquals("colheita.amanhecer.v4.adm.ok", Palco.ultima(op));
		} finally {
			Launcher.runCommand(op, "/amanheceradm resetar");
		}
	}

	/** Into the harvest field, where the show's participants stand. */
	private static void noCampo(MinecraftServer server, ServerPlayer player) {
		ColheitaMapa.Estado mapa = ColheitaMapa.get();
		// The field's level is looked up from the dimension id kept in the ColheitaMapa state.
		ServerLevel campo = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(mapa.dimensao())));
		// The player is teleported one block above the field's centre point.
		player.m_8999_(campo, mapa.cx(), mapa.cy() + 1, mapa.cz(), 0F, 0F);
		Palco.ticks(server, 5);
	}
}
