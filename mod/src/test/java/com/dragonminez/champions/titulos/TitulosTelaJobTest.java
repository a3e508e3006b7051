/*
 * Sends the title screen's TituloAcaoC2S packets as if from Bra and reads the outcome through
 * ChampionsTitulosApi. Equip shows the title, unequip with an empty argument clears it, and
 * equipping a title not held leaves nothing equipped and sends the nao_tem notice key.
 */
package com.dragonminez.champions.titulos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.titulos.api.ChampionsTitulosApi;
import com.dragonminez.champions.titulos.rede.TituloAcaoC2S;
import com.dragonminez.common.network.NetworkHandler;

import java.util.Optional;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The titles screen's buttons: equip and unequip a held title; one not held is refused. */
class TitulosTelaJobTest {

	@Test
	void theScreenEquipsAndUnequipsAHeldTitle() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer bra = Palco.jogador(server, "Bra", 0);
		// Must precede the sendToServer calls below, which are then checked against Bra.
		Palco.remetente(bra);
		ChampionsTitulosApi.conceder(bra.m_20148_(), "Bra", "campeao_tenkaichi", "teste");
		// Granting then unequipping fixes a known starting point, with the title held but not
		// worn.
		ChampionsTitulosApi.desequipar(bra.m_20148_());

		NetworkHandler.sendToServer(new TituloAcaoC2S(TituloAcaoC2S.EQUIPAR, "campeao_tenkaichi"));
		// Read right after sending, with no ticks, so the packet must take effect at once.
		assertEquals(Optional.of("campeao_tenkaichi"), ChampionsTitulosApi.equipado(bra.m_20148_()));
		NetworkHandler.sendToServer(new TituloAcaoC2S(TituloAcaoC2S.DESEQUIPAR, ""));
		assertEquals(Optional.empty(), ChampionsTitulosApi.equipado(bra.m_20148_()));

		NetworkHandler.sendToServer(new TituloAcaoC2S(TituloAcaoC2S.EQUIPAR, "ranq_loja_1"));
		assertEquals(Optional.empty(), ChampionsTitulosApi.equipado(bra.m_20148_()));
		assertTrue(Palco.falas(bra).contains("titulos.aviso.nao_tem"), Palco.falas(bra));
	}
}
