package com.dragonminez.champions.realidades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** /realidades is refused while the mode is off; /admrealidades pauses and resumes it. */
class RealidadesJobsTest {

	@Test
	void theMenuIsRefusedWhileTheModeIsOffAndStaffPausesIt() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "RealVisitante", 0);
		ServerPlayer op = Palco.jogador(server, "RealAdm", 2);
		assertEquals(0, Launcher.runCommand(p, "/realidades"));
		assertEquals("As Realidades estão fechadas.", Palco.ultima(p));

		Launcher.runCommand(op, "/admrealidades pausar");
		Launcher.runCommand(op, "/admrealidades status");
		assertTrue(Palco.ultima(op).contains("pausa SIM"), Palco.ultima(op));
		Launcher.runCommand(op, "/admrealidades retomar");
		Launcher.runCommand(op, "/admrealidades status");
		assertTrue(Palco.ultima(op).contains("pausa não"), Palco.ultima(op));
	}
}
