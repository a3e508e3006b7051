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
 * Opções de uma escolha (altar ou dádiva, na origem) que o servidor manda pro
 * cliente mostrar. Nunca mais que {@link #MAX_OPCOES} opções.
 */
public record DsEscolhaS2C(UUID corrida, byte origem, int prazo, List<Opcao> opcoes) {

	public static final byte ALTAR = 0;
	public static final byte DADIVA = 1;

	public static final int MAX_OPCOES = 6;

	static final int T_ID = 48;

	static final int T_ARGS = 256;

	/**
	 * Uma opção, já resolvida. {@code id} é cortado no teto do pacote;
	 * {@code argsJson} passa polido por {@link DsRede#json}, que nunca parte o JSON.
	 */
	public record Opcao(String id, byte raridade, String argsJson) {
		public Opcao(String id, byte raridade, String argsJson) {
			// The cut id is used both as the field and in the warning label, so the log shows what
			// was actually sent.
			String idF = DsRede.s(id, T_ID);
			this.id = idF;
			this.raridade = raridade;
			this.argsJson = DsRede.json(argsJson, T_ARGS, "escolha " + idF);
		}
	}

	/**
	 * A null corrida becomes NENHUMA and a null list becomes empty, so encode never checks for
	 * null; List.copyOf throws on a null option.
	 */
	public DsEscolhaS2C {
		corrida = corrida == null ? DsEstadoS2C.NENHUMA : corrida;
		opcoes = opcoes == null ? List.of() : List.copyOf(opcoes);
	}

	public static DsEscolhaS2C ler(FriendlyByteBuf b) {
		UUID corrida = b.m_130259_();
		byte o = b.readByte();
		int prazo = b.readInt();
		// Limite de leitura: um byte torto nunca vira mais que MAX_OPCOES opções.
		int n = Math.min(MAX_OPCOES, b.readByte() & 0xFF);
		List<Opcao> ops = new ArrayList<>(n);
		// Each option is read as id, raridade, argsJson, the same order encode writes.
		for (int i = 0; i < n; i++) ops.add(new Opcao(b.m_130136_(T_ID), b.readByte(), b.m_130136_(T_ARGS)));
		return new DsEscolhaS2C(corrida, o, prazo, ops);
	}

	public void encode(FriendlyByteBuf b) {
		b.m_130077_(corrida);
		b.writeByte(origem);
		b.writeInt(prazo);
		// Options past MAX_OPCOES are dropped without notice; with MAX_OPCOES at 6 the count
		// always fits in one byte.
		int n = Math.min(MAX_OPCOES, opcoes.size());
		b.writeByte(n);
		for (int i = 0; i < n; i++) {
			Opcao o = opcoes.get(i);
			b.m_130072_(o.id(), T_ID);
			b.writeByte(o.raridade());
			b.m_130072_(o.argsJson(), T_ARGS);
		}
	}

	public void handle(Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> DsCliente.receber(this)));
		ctx.get().setPacketHandled(true);
	}
}
