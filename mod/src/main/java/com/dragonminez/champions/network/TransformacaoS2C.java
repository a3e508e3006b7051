/*
 * Carries one step of a transformation scene from server to client, with the step given in fase by
 * the START to CANCELA constants. encode writes the sixteen fields in a fixed order, trimming
 * strings and clamping counts, and the buffer constructor reads them back in that same order.
 * handle queues the packet onto the main thread and passes it to TransformacaoClient only on the
 * client dist.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.transformation.TransformacaoModo;
import com.dragonminez.champions.transformation.client.TransformacaoClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record TransformacaoS2C(
	int fase, long sessao, int entidade, String cena, boolean pilha,
	String origem, String alvo, int revelaEm, int decorrido, int modo, int semente,
	double x, double y, double z, float yaw, boolean cadeia
) {
	public static final int START = 0;
	public static final int UPDATE = 1;
	public static final int REVELA = 2;
	public static final int FIM = 3;
	public static final int CANCELA = 4;

	public TransformacaoS2C(FriendlyByteBuf buf) {
		// Read order must mirror encode field for field, and the 128 and 256 caps here match the
		// lengths encode trims cena, origem and alvo to, so any change has to be made in both
		// places.
		this(buf.m_130242_(), buf.readLong(), buf.m_130242_(),
			buf.m_130136_(128), buf.readBoolean(), buf.m_130136_(256), buf.m_130136_(256),
			buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.readInt(),
			buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readBoolean());
	}

	public static void encode(TransformacaoS2C packet, FriendlyByteBuf buf) {
		buf.m_130130_(packet.fase);
		buf.writeLong(packet.sessao);
		buf.m_130130_(packet.entidade);
		buf.m_130072_(limite(packet.cena, 128), 128);
		buf.writeBoolean(packet.pilha);
		buf.m_130072_(limite(packet.origem, 256), 256);
		buf.m_130072_(limite(packet.alvo, 256), 256);
		// Negative counts go out as zero, so a revelaEm of -5 arrives on the client as 0; semente
		// is written whole and may stay negative.
		buf.m_130130_(Math.max(0, packet.revelaEm));
		buf.m_130130_(Math.max(0, packet.decorrido));
		buf.m_130130_(Math.max(0, packet.modo));
		buf.writeInt(packet.semente);
		buf.writeDouble(packet.x);
		buf.writeDouble(packet.y);
		buf.writeDouble(packet.z);
		buf.writeFloat(packet.yaw);
		buf.writeBoolean(packet.cadeia);
	}

	public TransformacaoModo modoDaCena() {
		return TransformacaoModo.doIndice(modo);
	}

	/**
	 * Null becomes an empty string, and longer text is cut to its first maximo characters, so the
	 * written string never exceeds the cap the reader passes.
	 */
	private static String limite(String texto, int maximo) {
		if (texto == null) return "";
		return texto.length() > maximo ? texto.substring(0, maximo) : texto;
	}

	public static void handle(TransformacaoS2C packet, Supplier<NetworkEvent.Context> contexto) {
		NetworkEvent.Context context = contexto.get();
		context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
			() -> () -> TransformacaoClient.accept(packet)));
		context.setPacketHandled(true);
	}
}
