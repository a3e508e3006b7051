/*
 * Checks that an ascended human's divine session opens when he enters the godforms/celestialsage
 * form and closes when the form is cleared, and that the gift key is refused until that form's
 * mastery is raised and then posts exactly one TOQUE use. Each test builds a player on
 * Palco.servidor(), marks his character as created and ascends him by command. Form changes go
 * through forma, which sets the form and posts FormChangeEvent directly rather than through the
 * transform action. estado reads the session list.
 */
package com.dragonminez.champions.divino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.divino.DivinoDomUsadoEvent;
import com.dragonminez.champions.divino.rede.DivinoRede;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

/** The divine-form session: an ascended human who takes his divine form gets a session, which ends when he leaves it; in it, the gift key (U). */
class DivinoSessaoJobTest {

	@Test
	void enteringTheDivineFormOpensTheSessionAndLeavingEndsIt() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Sessao", 2);
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow();
		d.getStatus().setHasCreatedCharacter(true);
		Launcher.runCommand(p, "/dmzdivino ascender Sessao");

		// Entering the form must add a line naming the player and his race to the /dmzdivino
		// estado output.
		forma(p, d, "godforms", "celestialsage");
		assertTrue(estado(p).contains(" - Sessao human"), estado(p));
		// Empty group and form clear the active form, and forma then posts the event with its last
		// argument false.
		forma(p, d, "", "");
		// The trailing space keeps the check to a session line for this player, not any longer
		// name that starts with Sessao.
		assertFalse(estado(p).contains(" - Sessao "), estado(p));
	}

	@Test
	void theGiftKeyIsRefusedBelowTheMasteryAndFiresAboveIt() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "DomTecla", 2);
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow();
		d.getStatus().setHasCreatedCharacter(true);
		Launcher.runCommand(p, "/dmzdivino ascender DomTecla");
		forma(p, d, "godforms", "celestialsage");
		List<String> usados = new ArrayList<>();
		// Records each gift use as the player's name and action, so the final assert can tell a
		// refused press (nothing recorded) from a fired one.
		MinecraftForge.EVENT_BUS.addListener((DivinoDomUsadoEvent e) -> usados.add(e.jogador().m_36316_().getName() + " " + e.acao()));
		Palco.remetente(p);

		// A press and release below the mastery must be refused with the maestria_x message and
		// post no use event.
		DivinoRede.dom(DivinoRede.APERTOU, 0, 1);
		DivinoRede.dom(DivinoRede.SOLTOU, 0, 1);
		assertTrue(Palco.falas(p).contains("message.dragonminez.divino.recusa.maestria_x"), Palco.falas(p));
		assertTrue(usados.isEmpty(), usados.toString());
		// Raises the mastery of the same group and form the player is in, which is what the
		// refusal depended on.
		d.getCharacter().getFormMasteries().setMastery("godforms", "celestialsage", 100);
		Palco.ticks(server, 40);
		DivinoRede.dom(DivinoRede.APERTOU, 0, 2);
		DivinoRede.dom(DivinoRede.SOLTOU, 0, 2);
		// Exactly one entry shows the first press posted nothing and the second press posted a
		// single TOQUE.
		assertEquals(List.of("DomTecla TOQUE"), usados);
	}

	/** The form change as the transform action makes it: the form is set and the event posted. */
	private static void forma(ServerPlayer p, StatsData d, String grupo, String forma) {
		// The previous group and form are read before the change so the event carries both the old
		// and new values.
		String grupoAntes = d.getCharacter().getActiveFormGroup(), formaAntes = d.getCharacter().getActiveForm();
		d.getCharacter().setActiveForm(grupo, forma);
		MinecraftForge.EVENT_BUS.post(new DMZEvent.FormChangeEvent(p, grupoAntes, formaAntes, grupo, forma, !forma.isEmpty()));
		// Two ticks let the server act on the event before the caller reads any state.
		Palco.ticks(p.server, 2);
	}

	private static String estado(ServerPlayer p) {
		// Old messages are cleared first so falas returns only this command's reply.
		p.receivedMessages().clear();
		Launcher.runCommand(p, "/dmzdivino estado");
		return Palco.falas(p);
	}
}
