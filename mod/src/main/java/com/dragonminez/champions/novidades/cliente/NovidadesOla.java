package com.dragonminez.champions.novidades.cliente;

import com.dragonminez.champions.novidades.rede.NovidadesCartaoC2S;
import com.dragonminez.champions.novidades.rede.NovidadesRede;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.LoggerFactory;

/**
 * Aperto de mão cliente→servidor da aba de novidades, enviado ao entrar no mundo
 * ({@code LoggingIn}). Qualquer throwable é capturado e só registrado no log.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class NovidadesOla {

	/** Versão do aperto de mão enviada ao servidor. */
	public static final byte VERSAO = 1;

	private NovidadesOla() {}

	@SubscribeEvent
	public static void entrou(ClientPlayerNetworkEvent.LoggingIn evento) {
		// A failure to send the handshake is only logged, so it never interrupts joining the
		// world.
		try {
			// tipo 3: cartão de aperto de mão
			NovidadesRede.paraServidor(new NovidadesCartaoC2S((byte) 3, "", VERSAO),
					evento.getConnection());
		} catch (Throwable t) {
			LoggerFactory.getLogger("DMZ/Novidades").warn("[Novidades] aperto de mão da aba: {}", t.toString());
		}
	}
}
