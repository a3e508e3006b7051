/*
 * Sends a snapshot of a run's state from server to client. The compact constructor replaces nulls
 * and cuts each text to its field cap. ler reads the fields in the same order encode writes them,
 * and handle delivers the record to DsCliente.receber on the client. The room arrays and the
 * mutator list are clamped by MAX_SALAS and MAX_MUTADORES on both ends, so a count byte never
 * makes the reader consume more entries than were written. vazio builds the default state tied to
 * no run.
 */
package com.dragonminez.champions.desafios.rede;

import com.dragonminez.champions.desafios.cliente.DsCliente;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Estado da corrida pro cliente: catálogo, arena, fase, salas, mutadores, tema,
 * tempos e chefe. {@code tipos[]} e {@code situacao[]} são paralelos, um byte
 * por sala.
 */
public record DsEstadoS2C(
		UUID corrida,
		byte sistema,
		String catalogo, String arena,
		byte tier, long semente,
		byte fase, long inicioFase, int duracaoFase, int tickTeleporte,
		byte indice, byte total,
		byte[] tipos, byte[] situacao,
		List<String> mutadores,
		String tema, int corTema,
		String musica,
		boolean pvp,
		byte jogadores,
		int tempoDecorrido, int tempoPar, int tempoLimite,
		int chefeEntidade, String chefeId, String chefeNome,
		byte chefeFase, byte chefeFases,
		boolean curta,
		String cena
) {
	/** Corrida nenhuma: o UUID zerado. */
	public static final UUID NENHUMA = new UUID(0L, 0L);

	/**
	 * Counts travel as a single byte and both ends clamp them. A count byte of 200 becomes 32
	 * rooms.
	 */
	public static final int MAX_SALAS = 32;
	public static final int MAX_MUTADORES = 4;

	/**
	 * Each field uses the same cap in the constructor, encode and ler, so a written string always
	 * fits the reader's cap.
	 */
	static final int T_ID = 64;
	static final int T_TEMA = 32;
	static final int T_MUSICA = 64;
	static final int T_CHEFE = 48;
	static final int T_NOME = 96;
	static final int T_CENA = 48;
	static final int T_MUT = 48;

	public DsEstadoS2C {
		corrida = corrida == null ? NENHUMA : corrida;
		// Null arrays become empty, so encode can take their lengths without a null check.
		tipos = tipos == null ? new byte[0] : tipos;
		situacao = situacao == null ? new byte[0] : situacao;
		// A null list becomes empty; otherwise the list is copied into an immutable one.
		mutadores = mutadores == null ? List.of() : List.copyOf(mutadores);
		// Corta cada texto no teto do seu campo no pacote; null vira vazio.
		catalogo = DsRede.s(catalogo, T_ID);
		arena = DsRede.s(arena, T_ID);
		tema = DsRede.s(tema, T_TEMA);
		musica = DsRede.s(musica, T_MUSICA);
		chefeId = DsRede.s(chefeId, T_CHEFE);
		chefeNome = DsRede.s(chefeNome, T_NOME);
		cena = DsRede.s(cena, T_CENA);
	}

	/**
	 * All counts are zero and the arrays are empty, so encode writes zero rooms and zero mutators.
	 * tickTeleporte and chefeEntidade get -1 and corTema gets 0xFFFFFF.
	 */
	public static DsEstadoS2C vazio() {
		return new DsEstadoS2C(NENHUMA, (byte) 0, "", "", (byte) 0, 0L, (byte) 0, 0L, 0, -1,
				(byte) 0, (byte) 0, new byte[0], new byte[0], List.of(), "", 0xFFFFFF, "", false,
				(byte) 0, 0, 0, 0, -1, "", "", (byte) 0, (byte) 0, false, "");
	}

	public static DsEstadoS2C ler(FriendlyByteBuf b) {
		UUID corrida = b.m_130259_();
		byte sistema = b.readByte();
		String catalogo = b.m_130136_(T_ID);
		String arena = b.m_130136_(T_ID);
		byte tier = b.readByte();
		long semente = b.readLong();
		byte fase = b.readByte();
		long inicioFase = b.readLong();
		int duracaoFase = b.readInt();
		int tickTeleporte = b.readInt();
		byte indice = b.readByte();
		// Limite de leitura: um byte torto nunca vira mais que MAX_SALAS salas.
		int total = Math.min(MAX_SALAS, b.readByte() & 0xFF);
		byte[] tipos = new byte[total];
		// Every tipo is read before any situacao, which mirrors encode's two separate loops.
		for (int i = 0; i < total; i++) tipos[i] = b.readByte();
		byte[] situacao = new byte[total];
		for (int i = 0; i < total; i++) situacao[i] = b.readByte();
		int nMut = Math.min(MAX_MUTADORES, b.readByte() & 0xFF);
		List<String> mut = new ArrayList<>(nMut);
		for (int i = 0; i < nMut; i++) mut.add(b.m_130136_(T_MUT));
		String tema = b.m_130136_(T_TEMA);
		int corTema = b.readInt();
		String musica = b.m_130136_(T_MUSICA);
		boolean pvp = b.readBoolean();
		byte jogadores = b.readByte();
		int tempoDecorrido = b.readInt();
		int tempoPar = b.readInt();
		int tempoLimite = b.readInt();
		int chefeEntidade = b.readInt();
		String chefeId = b.m_130136_(T_CHEFE);
		String chefeNome = b.m_130136_(T_NOME);
		byte chefeFase = b.readByte();
		byte chefeFases = b.readByte();
		boolean curta = b.readBoolean();
		String cena = b.m_130136_(T_CENA);
		// The clamped total is stored as the room count, not the raw byte that was read.
		return new DsEstadoS2C(corrida, sistema, catalogo, arena, tier, semente, fase, inicioFase,
				duracaoFase, tickTeleporte, indice, (byte) total, tipos, situacao, mut, tema,
				corTema, musica, pvp, jogadores, tempoDecorrido, tempoPar, tempoLimite, chefeEntidade,
				chefeId, chefeNome, chefeFase, chefeFases, curta, cena);
	}

	public void encode(FriendlyByteBuf b) {
		b.m_130077_(corrida);
		b.writeByte(sistema);
		b.m_130072_(DsRede.s(catalogo, T_ID), T_ID);
		b.m_130072_(DsRede.s(arena, T_ID), T_ID);
		b.writeByte(tier);
		b.writeLong(semente);
		b.writeByte(fase);
		b.writeLong(inicioFase);
		b.writeInt(duracaoFase);
		b.writeInt(tickTeleporte);
		b.writeByte(indice);
		// Tipos e situacao andam juntos: o n do wire é o MENOR dos dois,
		// sem isso qualquer estado torto manda array maior que o n que o
		// leitor lê e DESALINHA o buffer inteiro dali pra frente.
		int n = Math.min(MAX_SALAS, Math.min(tipos.length, situacao.length));
		b.writeByte(n);
		for (int i = 0; i < n; i++) b.writeByte(tipos[i]);
		for (int i = 0; i < n; i++) b.writeByte(situacao[i]);
		// Mutators past the fourth are dropped on the wire.
		int nMut = Math.min(MAX_MUTADORES, mutadores.size());
		b.writeByte(nMut);
		for (int i = 0; i < nMut; i++) b.m_130072_(DsRede.s(mutadores.get(i), T_MUT), T_MUT);
		b.m_130072_(DsRede.s(tema, T_TEMA), T_TEMA);
		b.writeInt(corTema);
		b.m_130072_(DsRede.s(musica, T_MUSICA), T_MUSICA);
		b.writeBoolean(pvp);
		b.writeByte(jogadores);
		b.writeInt(tempoDecorrido);
		b.writeInt(tempoPar);
		b.writeInt(tempoLimite);
		b.writeInt(chefeEntidade);
		b.m_130072_(DsRede.s(chefeId, T_CHEFE), T_CHEFE);
		b.m_130072_(DsRede.s(chefeNome, T_NOME), T_NOME);
		b.writeByte(chefeFase);
		b.writeByte(chefeFases);
		b.writeBoolean(curta);
		b.m_130072_(DsRede.s(cena, T_CENA), T_CENA);
	}

	public void handle(Supplier<NetworkEvent.Context> ctx) {
		// The work runs on the main thread and calls the client code only on the client.
		ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> DsCliente.receber(this)));
		ctx.get().setPacketHandled(true);
	}
}
