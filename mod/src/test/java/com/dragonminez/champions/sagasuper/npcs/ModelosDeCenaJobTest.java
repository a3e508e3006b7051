/*
 * Checks scene NPC models. A quest NPC with id templo_beerus and the generic today model carries
 * cena_templo_beerus once it is added to the world. After staff write beerus_modelos.json mapping
 * that piece to hoje and reload, the same NPC goes back to the generic model. The file sits in the
 * working directory's real config folder, so finally deletes it, reloads again and removes the
 * NPC.
 */
package com.dragonminez.champions.sagasuper.npcs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The Super saga's scene models: a scene NPC joins with its new model, and the models file reloaded by staff turns it back. */
class ModelosDeCenaJobTest {

	@Test
	void aSceneNpcTakesTheNewModelUntilTheFileKeepsItsPieceAsToday() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "ModelosCena", 2);
		Path arquivo = Path.of("config", "dragonminez", "missoes", "beerus_modelos.json");
		QuestNPCEntity templo = MainEntities.QUEST_NPC.get().m_20615_(server.overworld());
		templo.setNpcId("templo_beerus");
		templo.setNpcModel(ModelosDeCena.HOJE_GENERICO);
		templo.m_6034_(40.5D, 70.0D, 40.5D);
		server.overworld().m_7967_(templo);
		try {
			// The model changes as the NPC joins the world, before any staff command has run.
			assertEquals("cena_templo_beerus", templo.getNpcModel());

			Files.createDirectories(arquivo.getParent());
			Files.writeString(arquivo, "{\"pecas\": {\"templo_beerus\": \"hoje\"}}");
			// The reload must return 1, and the loaded NPC takes the new mapping without being
			// spawned again.
			assertEquals(1, Launcher.runCommand(staff, "/dmzsaga npcs recarregar"));
			assertEquals(ModelosDeCena.HOJE_GENERICO, templo.getNpcModel(), Palco.falas(staff));
		} finally {
			Files.deleteIfExists(arquivo);
			Launcher.runCommand(staff, "/dmzsaga npcs recarregar");
			templo.m_146870_();
		}
	}
}
