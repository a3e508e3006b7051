/*
 * Carries HUD data for a run from server to client. The compact constructor cuts objetivo and
 * passes objetivoArgs through DsRede.json, which logs when it trims. ler reads the fields in
 * exactly the order encode writes them. The member list is clamped to MAX_MEMBROS on both ends,
 * and handle gives the record to DsCliente.receber on the client.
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
 * Dados do HUD da corrida: diretor, objetivo e progresso, chefe, pontos e combo,
 * zeni, baú, membros do grupo e contagem.
 */
public record DsHudS2C(float intensidade, byte estadoDiretor, String objetivo,
                       String objetivoArgs, short prog, short meta, float barra,
                       float chefeVida, float chefePostura, boolean chefeAberto,
                       float chefeEscudo, int pontos, short combo, float comboResta,
                       long zeniBanco, byte bauGrau, float bauProg,
                       List<Membro> membros, int contagem) {

	public static final int MAX_MEMBROS = 8;

	static final int T_OBJ = 96;
	static final int T_ARGS = 256;

	/**
	 * barra, chefeEscudo, bauGrau and contagem get -1 while the other numbers are zero, and the
	 * member list is empty.
	 */
	public static DsHudS2C vazio() {
		return new DsHudS2C(0F, (byte) 0, "", "", (short) 0, (short) 0, -1F, 0F, 0F, false, -1F, 0, (short) 0, 0F,
				0L, (byte) -1, 0F, List.of(), -1);
	}

	public DsHudS2C {
		// objetivo is cut first because its cut value goes into the "hud " label used in the
		// warning for objetivoArgs.
		objetivo = DsRede.s(objetivo, T_OBJ);
		objetivoArgs = DsRede.json(objetivoArgs, T_ARGS, "hud " + objetivo);
		// Null becomes an empty list; otherwise the list is copied into an immutable one.
		membros = membros == null ? List.of() : List.copyOf(membros);
	}

	/** Um membro do grupo no HUD. */
	public record Membro(UUID uuid, float vida, byte vidas, byte estado, float reviver) {}

	public static DsHudS2C ler(FriendlyByteBuf b) {
		float intensidade = b.readFloat();
		byte estado = b.readByte();
		String objetivo = b.m_130136_(T_OBJ);
		String objetivoArgs = b.m_130136_(T_ARGS);
		short prog = b.readShort();
		short meta = b.readShort();
		float barra = b.readFloat();
		float chefeVida = b.readFloat();
		float chefePostura = b.readFloat();
		boolean chefeAberto = b.readBoolean();
		float chefeEscudo = b.readFloat();
		int pontos = b.readInt();
		short combo = b.readShort();
		float comboResta = b.readFloat();
		long zeniBanco = b.readLong();
		byte bauGrau = b.readByte();
		float bauProg = b.readFloat();
		// Limite de LEITURA, igual nas demais portas da fronteira: byte
		// mal-nascido vira no máximo MAX_MEMBROS entradas, nunca 255.
		int n = Math.min(MAX_MEMBROS, b.readByte() & 0xFF);
		List<Membro> membros = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			// Left-to-right argument evaluation reads uuid, vida, vidas, estado and reviver in the
			// same order encode writes them.
			membros.add(new Membro(b.m_130259_(), b.readFloat(), b.readByte(), b.readByte(), b.readFloat()));
		}
		// contagem comes after the members, so the member count that was read must match exactly
		// what encode wrote, or this int is read from the wrong bytes.
		int contagem = b.readInt();
		return new DsHudS2C(intensidade, estado, objetivo, objetivoArgs, prog, meta, barra,
				chefeVida, chefePostura, chefeAberto, chefeEscudo, pontos, combo, comboResta,
				zeniBanco, bauGrau, bauProg, membros, contagem);
	}

	public void encode(FriendlyByteBuf b) {
		b.writeFloat(intensidade);
		b.writeByte(estadoDiretor);
		// The constructor has already cut objetivo and polished objetivoArgs, so both are written
		// directly with the caps ler uses.
		b.m_130072_(objetivo, T_OBJ);
		b.m_130072_(objetivoArgs, T_ARGS);
		b.writeShort(prog);
		b.writeShort(meta);
		b.writeFloat(barra);
		b.writeFloat(chefeVida);
		b.writeFloat(chefePostura);
		b.writeBoolean(chefeAberto);
		b.writeFloat(chefeEscudo);
		b.writeInt(pontos);
		b.writeShort(combo);
		b.writeFloat(comboResta);
		b.writeLong(zeniBanco);
		b.writeByte(bauGrau);
		b.writeFloat(bauProg);
		// Members past the eighth are dropped. The count byte then matches the number of entries
		// written.
		int n = Math.min(MAX_MEMBROS, membros.size());
		b.writeByte(n);
		for (int i = 0; i < n; i++) {
			Membro m = membros.get(i);
			b.m_130077_(m.uuid() == null ? DsEstadoS2C.NENHUMA : m.uuid()); // uuid null vai como NENHUMA
			b.writeFloat(m.vida());
			b.writeByte(m.vidas());
			b.writeByte(m.estado());
			b.writeFloat(m.reviver());
		}
		b.writeInt(contagem);
	}

	public void handle(Supplier<NetworkEvent.Context> ctx) {
		// The work is queued on the main thread and runs only on the client side.
		ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> DsCliente.receber(this)));
		ctx.get().setPacketHandled(true);
	}
}
