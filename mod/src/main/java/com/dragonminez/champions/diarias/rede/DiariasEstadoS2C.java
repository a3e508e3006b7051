/*
 * Carries a player's full dailies state from server to client: scalar counters, the reward houses
 * with their entries, the missions with a small string-to-string text map, weekly and monthly
 * milestones, a notice code and an optional claim result. encode writes every field in a fixed
 * order and the buffer constructor reads them back in that same order. Lists are cut on write to
 * the same ceilings (64, 8 or 16) that tamanho enforces on read. handle passes the decoded packet
 * to DiariasCliente on the client only.
 */
package com.dragonminez.champions.diarias.rede;

import com.dragonminez.champions.diarias.cliente.DiariasCliente;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Servidor → cliente: estado completo das diárias do jogador. */
public record DiariasEstadoS2C(
		boolean ativo, String bloqueio, long dia, long msParaVirada, int segundosHoje, int segundosAlvo,
		int trilha, int ciclo, int sequencia, int melhorSequencia, int gracasUsadas, int gracasPorCiclo,
		boolean cicloQuebrado, int gracaCasas, boolean resgatouHoje, int bonusPct, List<Casa> casas,
		List<Missao> missoes, int trocasRestantes, int diasSemana, int[] semanalMarcos, int bausSemana,
		int diasMes, int[] mensalMarcos, int bausMes, int aviso, String avisoArg, Resgate resgate) {

	/* Códigos de aviso. */
	public static final int AV_NADA = 0;
	/**
	 * Values for the aviso field, which is written as a plain int with avisoArg as its optional
	 * string argument.
	 */
	public static final int AV_NOVO_DIA = 1;
	public static final int AV_MISSAO = 2;
	public static final int AV_TEMPO = 3;
	public static final int AV_PRONTO = 4;
	public static final int AV_ERRO = 5;
	public static final int AV_BAU = 6;

	public record Entrada(boolean fixa, String tipo, String id, ItemStack icone,
			long min, long max, float chance, boolean rara) {}
	public record Casa(String chave, int sorteios, List<Entrada> entradas) {}
	public record Missao(String id, String tipo, String dificuldade, int alvo, int progresso,
			Map<String, String> texto) {}
	public record Premio(String tipo, String id, ItemStack icone, long qtd, boolean rara) {}
	public record Resgate(int nonce, String casa, List<Premio> premios, boolean pago, boolean bonus,
			int sequencia, List<Integer> marcos) {}

	/**
	 * MAX_LISTA caps houses, entries per house, missions and prizes, and is also the read limit
	 * for avisoArg, matching the 64 used when writing it.
	 */
	private static final int MAX_LISTA = 64;
	public DiariasEstadoS2C(FriendlyByteBuf buf) {
		// Java evaluates these arguments left to right, so the reads must follow encode's write
		// order exactly; moving one read shifts every later field. The claim comes after a boolean
		// flag, and its absence decodes as null.
		this(buf.readBoolean(), buf.m_130136_(32), buf.m_130258_(), buf.m_130258_(),
				buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
				buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
				buf.readBoolean(), buf.m_130242_(), buf.readBoolean(), buf.m_130242_(),
				lerCasas(buf), lerMissoes(buf), buf.m_130242_(), buf.m_130242_(),
				buf.m_130116_(16), buf.m_130242_(), buf.m_130242_(),
				buf.m_130116_(16), buf.m_130242_(), buf.m_130242_(),
				buf.m_130136_(MAX_LISTA),
				buf.readBoolean() ? lerResgate(buf) : null);
	}

	public static void encode(DiariasEstadoS2C packet, FriendlyByteBuf buf) {
		// A null bloqueio, like a null avisoArg below, is written as an empty string, so the
		// client receives "" rather than null.
		buf.writeBoolean(packet.ativo); buf.m_130072_(packet.bloqueio == null ? "" : packet.bloqueio, 32);
		buf.m_130103_(packet.dia);
		// A negative time to rollover is sent as 0.
		buf.m_130103_(Math.max(0L, packet.msParaVirada));
		buf.m_130130_(packet.segundosHoje); buf.m_130130_(packet.segundosAlvo);
		buf.m_130130_(packet.trilha); buf.m_130130_(packet.ciclo); buf.m_130130_(packet.sequencia);
		buf.m_130130_(packet.melhorSequencia); buf.m_130130_(packet.gracasUsadas); buf.m_130130_(packet.gracasPorCiclo);
		buf.writeBoolean(packet.cicloQuebrado); buf.m_130130_(packet.gracaCasas); buf.writeBoolean(packet.resgatouHoje);
		buf.m_130130_(packet.bonusPct);
		// The count and the loop share the same cap, so with 70 houses the count says 64 and
		// exactly 64 are written; the extra ones are dropped, not rejected.
		buf.m_130130_(Math.min(MAX_LISTA, packet.casas.size()));
		for (int i = 0; i < Math.min(MAX_LISTA, packet.casas.size()); i++) {
			Casa c = packet.casas.get(i); buf.m_130072_(c.chave, 32); buf.m_130130_(c.sorteios);
			buf.m_130130_(Math.min(MAX_LISTA, c.entradas.size()));
			for (int j = 0; j < Math.min(MAX_LISTA, c.entradas.size()); j++) {
				Entrada e = c.entradas.get(j); buf.writeBoolean(e.fixa);
				// A null icon is replaced by ItemStack.f_41583_, so every entry still writes an
				// item stack in its slot.
				buf.m_130072_(e.tipo, 16); buf.m_130072_(e.id, 64); buf.m_130055_(e.icone == null ? ItemStack.f_41583_ : e.icone);
				buf.m_130103_(e.min); buf.m_130103_(e.max); buf.writeFloat(e.chance); buf.writeBoolean(e.rara);
			}
		}
		buf.m_130130_(Math.min(MAX_LISTA, packet.missoes.size()));
		for (int i = 0; i < Math.min(MAX_LISTA, packet.missoes.size()); i++) {
			Missao m = packet.missoes.get(i); buf.m_130072_(m.id, 64); buf.m_130072_(m.tipo, 32); buf.m_130072_(m.dificuldade, 16);
			buf.m_130130_(m.alvo); buf.m_130130_(m.progresso);
			// At most 8 text pairs go out; the post-increment check writes entries 0..7 in the
			// map's iteration order and then stops, so a 10-entry map sends its first 8, in
			// agreement with the count already written as 8.
			buf.m_130130_(Math.min(8, m.texto.size()));
			int n = 0;
			for (Map.Entry<String, String> en : m.texto.entrySet()) {
				if (n++ >= 8) break;
				buf.m_130072_(en.getKey(), 8); buf.m_130072_(en.getValue(), 160);
			}
		}
		buf.m_130130_(packet.trocasRestantes); buf.m_130130_(packet.diasSemana);
		buf.m_130089_(packet.semanalMarcos); buf.m_130130_(packet.bausSemana);
		buf.m_130130_(packet.diasMes); buf.m_130089_(packet.mensalMarcos); buf.m_130130_(packet.bausMes);
		buf.m_130130_(packet.aviso); buf.m_130072_(packet.avisoArg == null ? "" : packet.avisoArg, 64);
		// This presence flag comes before the optional claim; the reader uses it to choose between
		// lerResgate and null.
		buf.writeBoolean(packet.resgate != null);
		if (packet.resgate != null) {
			Resgate r = packet.resgate; buf.m_130130_(r.nonce); buf.m_130072_(r.casa, 32);
			buf.m_130130_(Math.min(MAX_LISTA, r.premios.size()));
			for (int i = 0; i < Math.min(MAX_LISTA, r.premios.size()); i++) {
				Premio p = r.premios.get(i); buf.m_130072_(p.tipo, 16); buf.m_130072_(p.id, 64);
				buf.m_130055_(p.icone == null ? ItemStack.f_41583_ : p.icone);
				buf.m_130103_(p.qtd); buf.writeBoolean(p.rara);
			}
			buf.writeBoolean(r.pago); buf.writeBoolean(r.bonus); buf.m_130130_(r.sequencia);
			// Milestones are capped at 16, the same ceiling lerResgate checks with tamanho(buf,
			// 16).
			buf.m_130130_(Math.min(16, r.marcos.size()));
			for (int i = 0; i < Math.min(16, r.marcos.size()); i++) buf.m_130130_(r.marcos.get(i));
		}
	}

	/**
	 * Reads a count and throws IllegalArgumentException when it is negative or above max, e.g. 65
	 * against 64, before any list is sized from it; counts produced by encode always pass because
	 * of its matching caps.
	 */
	private static int tamanho(FriendlyByteBuf buf, int max) {
		int n = buf.m_130242_();
		if (n < 0 || n > max) throw new IllegalArgumentException("diarias: lista grande demais");
		return n;
	}

	/** Payload adversário não é confiável: cada lista chega com teto antes de alocar memória. */
	private static List<Casa> lerCasas(FriendlyByteBuf buf) {
		int n = tamanho(buf, MAX_LISTA); List<Casa> out = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			String chave = buf.m_130136_(32); int sorteios = buf.m_130242_(); int m = tamanho(buf, MAX_LISTA);
			List<Entrada> es = new ArrayList<>(m);
			for (int j = 0; j < m; j++) es.add(new Entrada(buf.readBoolean(), buf.m_130136_(16), buf.m_130136_(64),
					buf.m_130267_(), buf.m_130258_(), buf.m_130258_(), buf.readFloat(), buf.readBoolean()));
			out.add(new Casa(chave, sorteios, es));
		} return out;
	}

	private static List<Missao> lerMissoes(FriendlyByteBuf buf) {
		int n = tamanho(buf, MAX_LISTA); List<Missao> out = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			String id = buf.m_130136_(64), tipo = buf.m_130136_(32), dif = buf.m_130136_(16);
			int alvo = buf.m_130242_(), prog = buf.m_130242_();
			// The text map is capped at 8 pairs; LinkedHashMap keeps the arrival order, and a
			// repeated key overwrites the earlier value.
			int t = tamanho(buf, 8); Map<String, String> tx = new LinkedHashMap<>();
			for (int j = 0; j < t; j++) tx.put(buf.m_130136_(8), buf.m_130136_(160));
			out.add(new Missao(id, tipo, dif, alvo, prog, tx));
		} return out;
	}

	private static Resgate lerResgate(FriendlyByteBuf buf) {
		int nonce = buf.m_130242_(); String casa = buf.m_130136_(32); int n = tamanho(buf, MAX_LISTA);
		List<Premio> ps = new ArrayList<>(n);
		for (int i = 0; i < n; i++) ps.add(new Premio(buf.m_130136_(16), buf.m_130136_(64), buf.m_130267_(),
				buf.m_130258_(), buf.readBoolean()));
		boolean pago = buf.readBoolean(), bonus = buf.readBoolean(); int seq = buf.m_130242_();
		int m = tamanho(buf, 16); List<Integer> marcos = new ArrayList<>(m);
		for (int i = 0; i < m; i++) marcos.add(buf.m_130242_());
		return new Resgate(nonce, casa, ps, pago, bonus, seq, marcos);
	}

	public static void handle(DiariasEstadoS2C packet, Supplier<NetworkEvent.Context> supplier) {
		NetworkEvent.Context ctx = supplier.get();
		// The nested supplier runs only on the physical client, so DiariasCliente is reached only
		// there; the work is queued rather than run on the network thread.
		ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> DiariasCliente.receber(packet)));
		ctx.setPacketHandled(true);
	}
}
