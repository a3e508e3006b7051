package com.dragonminez.champions.codigos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.codigos.ChampionsCodigosApi;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A code's reward the economy could not pay stays queued; the next login delivers it five seconds (100 ticks) later. */
class CodigosEntregaJobTest {

	private final List<String> pagos = new ArrayList<>();
	private volatile boolean paga;

	@AfterEach
	void desligar() {
		ChampionsCodigosApi.limpar();
	}

	@Test
	void anUnpaidRewardIsDeliveredAfterTheNextLogin() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "CodigosFila", 0);
		// His first login meets the official build check, which turns him away; he is added back behind it, as tests begin.
		MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
		server.getPlayerList().addPlayer(p);
		ChampionsCodigosApi.configurar((nick, uuid, chave, tipo, id, qtd, campanha) -> {
			if (!paga) return "falhou";
			pagos.add(nick + " " + tipo + " " + qtd);
			return "ok";
		});
		String codigo = "FILA" + Long.toString(System.nanoTime(), 36).toUpperCase();
		String criado = ChampionsCodigosApi.criar(codigo, "premio=zeni:100 usos=10", "teste");
		assertEquals("ok:", criado.substring(0, 3), criado);

		assertEquals("SUCESSO", ChampionsCodigosApi.resgatar("CodigosFila", codigo));
		assertEquals(1, ChampionsCodigosApi.pendentes("CodigosFila"));
		assertEquals(List.of(), pagos);

		paga = true;
		MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
		Palco.ticks(server, 101);
		assertEquals(List.of("CodigosFila zeni 100"), pagos);
		assertEquals(0, ChampionsCodigosApi.pendentes("CodigosFila"));
	}
}
