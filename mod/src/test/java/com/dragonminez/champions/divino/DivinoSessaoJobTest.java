package com.dragonminez.champions.divino;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

/** The divine-form session: an ascended human who takes his divine form gets a session, which ends when he leaves the form. */
class DivinoSessaoJobTest {

	@Test
	void enteringTheDivineFormOpensTheSessionAndLeavingEndsIt() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Sessao", 2);
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow();
		d.getStatus().setHasCreatedCharacter(true);
		Launcher.runCommand(p, "/dmzdivino ascender Sessao");

		forma(p, d, "godforms", "celestialsage");
		assertTrue(estado(p).contains(" - Sessao human"), estado(p));
		forma(p, d, "", "");
		assertFalse(estado(p).contains(" - Sessao "), estado(p));
	}

	/** The form change as the transform action makes it: the form is set and the event posted. */
	private static void forma(ServerPlayer p, StatsData d, String grupo, String forma) {
		String grupoAntes = d.getCharacter().getActiveFormGroup(), formaAntes = d.getCharacter().getActiveForm();
		d.getCharacter().setActiveForm(grupo, forma);
		MinecraftForge.EVENT_BUS.post(new DMZEvent.FormChangeEvent(p, grupoAntes, formaAntes, grupo, forma, !forma.isEmpty()));
		Palco.ticks(p.server, 2);
	}

	private static String estado(ServerPlayer p) {
		p.receivedMessages().clear();
		Launcher.runCommand(p, "/dmzdivino estado");
		return Palco.falas(p);
	}
}
