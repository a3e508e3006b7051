/*
 * Carries one DsCue from server to client. The buffer constructor reads the fields in exactly the
 * order encode writes them, and handle passes the record to DsCliente.receber on the client only.
 * Text fields go out cut to their caps of 24, 64 and 512. The extra string goes through
 * DsCues.extraSeguro first, and when it comes back shorter a warning is logged through the shared
 * AVISADAS set: once per key, for at most 32 keys.
 */
package com.dragonminez.champions.desafios.rede;

import com.dragonminez.champions.desafios.cliente.DsCliente;
import com.dragonminez.champions.desafios.comum.DsCue;
import com.dragonminez.champions.desafios.comum.DsCues;
import com.dragonminez.champions.desafios.servidor.DsLog;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Deixa pontual ({@link DsCue}) do servidor pro cliente. */
public record DsCueS2C(DsCue cue) {

	/**
	 * The same cap is used to cut in encode and to read in the constructor, so the written string
	 * always fits what the reader accepts.
	 */
	static final int T_TIPO = 24;
	static final int T_ID = 64;

	public DsCueS2C(FriendlyByteBuf b) {
		// Java evaluates arguments left to right, so the reads happen in wire order: tipo, id,
		// entity, three positions, three more doubles, raio, duracao, cor, extra.
		this(new DsCue(
				b.m_130136_(T_TIPO), b.m_130136_(T_ID),
				b.readInt(),
				b.readDouble(), b.readDouble(), b.readDouble(),
				b.readDouble(), b.readDouble(), b.readDouble(),
				b.readFloat(), b.readInt(), b.readInt(),
				b.m_130136_(512)));
	}

	public void encode(FriendlyByteBuf b) {
		// A null cue is still written as a full placeholder record, so the reader always finds
		// every field it expects.
		DsCue c = cue == null ? new DsCue("", "", -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, "") : cue;
		b.m_130072_(DsRede.s(c.tipo(), T_TIPO), T_TIPO);
		b.m_130072_(DsRede.s(c.id(), T_ID), T_ID);
		b.writeInt(c.entidade());
		b.writeDouble(c.x()); b.writeDouble(c.y()); b.writeDouble(c.z());
		b.writeDouble(c.ax()); b.writeDouble(c.ay()); b.writeDouble(c.az());
		b.writeFloat(c.raio());
		b.writeInt(c.duracao());
		b.writeInt(c.cor());
		b.m_130072_(extraDoPacote(c), 512);
	}

	/**
	 * Extra polido antes de cruzar a rede: {@link DsCues#extraSeguro} mantém o JSON
	 * inteiro em vez de cortá-lo no meio. Se encolheu, avisa no log.
	 */
	static String extraDoPacote(DsCue c) {
		String extra = c.extra();
		String seguro = DsCues.extraSeguro(extra);
		// Any change in length counts as a trim and is logged.
		if (seguro.length() != extra.length()) {
			avisar(c, extra.length(), seguro.length());
		}
		return seguro;
	}

	// Avisa uma vez por deixa distinta, e no máximo 32 deixas.
	private static final Set<String> AVISADAS = ConcurrentHashMap.newKeySet();

	private static void avisar(DsCue c, int antes, int depois) {
		// Everything from the first '#' on is dropped, so ids "a#1" and "a#2" of the same type
		// share one key and warn only once.
		String chave = c.tipo() + "/" + c.id().replaceAll("#.*$", "");
		// Once 32 keys are stored, no new key logs. A key already present makes add return false.
		if (AVISADAS.size() >= 32 || !AVISADAS.add(chave)) return;
		DsLog.warn("[Desafios] deixa {}: extra com {} caracteres (limite do pacote {}); vai com {} ({}), sem partir o JSON",
				chave, antes, 512, depois,
				depois == 0 ? "sem extra" : "só as primeiras chaves que cabem");
	}

	public void handle(Supplier<NetworkEvent.Context> ctx) {
		// The work is queued on the main thread, and unsafeRunWhenOn runs the client-only call
		// only on the client side.
		ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> DsCliente.receber(this)));
		ctx.get().setPacketHandled(true);
	}
}
