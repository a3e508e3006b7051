/*
 * Connects scene packets to the SagaRofRede network layer by wrapping whichever client and server
 * receivers are already installed, so each install adds a handler to the chain instead of
 * replacing it. On the client, channel 29 goes to the scene receptor and every packet still
 * reaches the earlier receiver. On the server, channel 6 stops at the scene receptor and every
 * other channel is passed on. Outgoing scene packets use channel 29, and each one built here
 * starts with an "etapa" step field.
 */
package com.dragonminez.champions.sagarof.cena.rede;

import com.dragonminez.champions.sagamotor.rede.SagaRofRede;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

public final class CenaRede {

	public static final int PULAR = 0;
	public static final int PRONTO = 1;
	public static final String TOCAR = "tocar";
	public static final String PARAR = "parar";
	public static final String FORA = "fora";
	public static final String VOTOS = "votos";
	public static final String OBJETIVO = "objetivo";

	/**
	 * Key for the step name that every packet built by json() carries.
	 */
	private static final String ETAPA = "etapa";

	private CenaRede() {}

	/** Le o receptor ja instalado em SagaRofRede, para que o novo o encadeie em vez de o trocar. */
	@SuppressWarnings("unchecked")
	private static <T> T atual(String campo) {
		try {
			// The field is read by name. If it is absent or unreadable, the catch returns null and
			// the new receiver is installed with nothing to chain to.
			Field f = SagaRofRede.class.getDeclaredField(campo);
			f.setAccessible(true);
			return (T) f.get(null);
		} catch (ReflectiveOperationException | RuntimeException e) {
			return null;
		}
	}

	public static void instalarCliente(Consumer<JsonObject> receptor) {
		BiConsumer<Byte, JsonObject> anterior = atual("cliente");
		SagaRofRede.instalarCliente((canal, json) -> {
			// There is no return after this branch, so a channel 29 packet is handled here and is
			// also forwarded to the earlier receiver.
			if (canal == 29) {
				try { receptor.accept(json); }
				catch (RuntimeException | LinkageError e) {
					LogUtils.getLogger().warn("[sf9 cenas] pacote de cena: {}", e.toString());
				}
			}
			if (anterior != null) anterior.accept(canal, json);
		});
	}

	public static void instalarServidor(SagaRofRede.ReceptorServidor receptor) {
		SagaRofRede.ReceptorServidor anterior = atual("servidor");
		SagaRofRede.instalarServidor((p, canal, etapa, json) -> {
			// Channel 6 is consumed here. The return keeps earlier receivers from ever seeing it,
			// while other channels fall through to them.
			if (canal == 6) {
				try { receptor.receber(p, canal, etapa, json); }
				catch (RuntimeException | LinkageError e) {
					LogUtils.getLogger().warn("[sf9 cenas] pedido de {}: {}", p.m_36316_().getName(), e.toString());
				}
				return;
			}
			if (anterior != null) anterior.receber(p, canal, etapa, json);
		});
	}

	/** Manda um pacote de cena ao jogador; uma falha no envio so vai para o log. */
	public static void enviar(ServerPlayer alvo, JsonObject json) {
		try {
			// Channel 29 is the same value the client side listens for in instalarCliente.
			SagaRofRede.enviar(alvo, (byte) 29, json);
		} catch (RuntimeException | LinkageError e) {
			LogUtils.getLogger().debug("[sf9 cenas] envio: {}", e.toString());
		}
	}

	/**
	 * Only the step is set here, and callers add the remaining fields to the returned object.
	 */
	public static JsonObject json(String etapa) {
		JsonObject o = new JsonObject();
		o.addProperty(ETAPA, etapa);
		return o;
	}
}
