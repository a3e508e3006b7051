package com.dragonminez.champions.esferas;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.dragonminez.champions.Palco;
import com.dragonminez.client.gui.character.util.MenuMemoria;
import com.dragonminez.common.network.NetworkHandler;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The wish menu opens from the server's Menu packet; a refused wish (RESULTADO 0) brings it back while the pick is pending. */
class EsferasPedidoTelaJobTest {

	@Test
	void theWishMenuOpensAndComesBackAfterARefusedWish() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		Minecraft mc = Minecraft.m_91087_();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer player = Palco.jogador(host.server(), "EsferasPede", 0);
		Launcher.connectClient(player);
		try {
			EsferasRede.Desejo zeni = new EsferasRede.Desejo("zeni", "riqueza", "Zeni", "", "", true, "", List.of());
			NetworkHandler.sendToPlayer(new EsferasRede.Menu(true, 60_000, List.of(zeni), List.of(), 0L, List.of(), "earth", 1), player);
			Launcher.clientTick();
			assertInstanceOf(EsferasPedidoTela.class, mc.f_91080_);

			mc.m_91152_(null);
			// No ritual is running, so the wish is refused and the pending pick reopens the menu.
			NetworkHandler.sendToServer(new EsferasRede.Pedido("zeni"));
			for (int i = 0; i < 3; i++) {
				host.tick();
				Launcher.clientTick();
			}
			assertInstanceOf(EsferasPedidoTela.class, mc.f_91080_);
		} finally {
			mc.m_91152_(null);
			MenuMemoria.limpar();
			host.stop();
		}
	}
}
