/*
 * Carries crossing events from server to client, with fase set to one of the six constants from
 * INICIO to VISTA_FIM, and hands each packet to TravessiaClient on the client dist. The static
 * factories build each kind and fill the fields it doesn't use with fixed defaults: entidade -1,
 * empty strings, visualVersao 1, and a normal of (0, 1, 0) where none is given. encode writes all
 * twenty-five fields in one order and the buffer constructor reads them in the same order, so
 * every kind sends the full record.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.cosmos.travessia.client.TravessiaClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record TravessiaS2C(
	int fase, long id, int entidade, boolean saida, boolean rapido, boolean vacuo,
	int semente,
	int decorrido, int decorridoC,
	String corpo, String nome, boolean nomeTraduzivel, String destino, long visualSemente, String visualPerfil, int visualVersao, long hora,
	double x, double y, double z, double nx, double ny, double nz, double altura, float yaw
) {
	public static final int INICIO = 0;
	public static final int FASE_C = 1;
	public static final int FIM = 2;
	public static final int CANCELA = 3;
	public static final int VISTA = 4;
	public static final int VISTA_FIM = 5;

	public TravessiaS2C(FriendlyByteBuf buf) {
		// Order here must match encode field for field; visualPerfil is read with a 64 cap and the
		// other strings with 256, the same caps that encode trims to.
		this(buf.m_130242_(), buf.readLong(), buf.m_130242_(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
			buf.readInt(), buf.m_130242_(), buf.m_130242_(), buf.m_130136_(256), buf.m_130136_(256), buf.readBoolean(), buf.m_130136_(256),
			buf.readLong(), buf.m_130136_(64), buf.m_130242_(), buf.readLong(),
			buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
			buf.readFloat());
	}

	/**
	 * Starts a crossing with its seed, body, name, destination, visual settings and hour, but with
	 * no entity and no position.
	 */
	public static TravessiaS2C inicio(long id, boolean saida, boolean rapido, boolean vacuo, int semente,
		String corpo, String nome, boolean nomeTraduzivel, String destino, long visualSemente, String visualPerfil, int visualVersao, long hora, float yaw) {
		return new TravessiaS2C(INICIO, id, -1, saida, rapido, vacuo, semente, 0, -1, corpo, nome, nomeTraduzivel, destino,
			visualSemente, visualPerfil, visualVersao, hora, 0, 0, 0, 0, 1, 0, 0, yaw);
	}

	/**
	 * Carries the phase C position, the normal (nx, ny, nz), altura and yaw; the name and visual
	 * fields stay empty.
	 */
	public static TravessiaS2C faseC(long id, boolean saida, double x, double y, double z,
		double nx, double ny, double nz, double altura, float yaw) {
		return new TravessiaS2C(FASE_C, id, -1, saida, false, false, 0, 0, -1, "", "", false, "", 0, "", 1, 0, x, y, z, nx, ny, nz, altura, yaw);
	}

	/**
	 * cancelada picks CANCELA over FIM, so fim(7, true) has fase 3.
	 */
	public static TravessiaS2C fim(long id, boolean cancelada) {
		return new TravessiaS2C(cancelada ? CANCELA : FIM, id, -1, false, false, false, 0, 0, -1, "", "", false, "", 0, "", 1, 0, 0, 0, 0, 0, 1, 0, 0, 0);
	}

	/**
	 * vista and vistaFim are the only factories that set entidade; vista also carries decorrido
	 * and decorridoC.
	 */
	public static TravessiaS2C vista(long id, int entidade, boolean saida, boolean rapido, boolean vacuo,
		int decorrido, int decorridoC) {
		return new TravessiaS2C(VISTA, id, entidade, saida, rapido, vacuo, 0, decorrido, decorridoC, "", "", false, "", 0, "", 1, 0, 0, 0, 0, 0, 1, 0, 0, 0);
	}

	public static TravessiaS2C vistaFim(long id, int entidade) {
		return new TravessiaS2C(VISTA_FIM, id, entidade, false, false, false, 0, 0, -1, "", "", false, "", 0, "", 1, 0, 0, 0, 0, 0, 1, 0, 0, 0);
	}

	public static void encode(TravessiaS2C packet, FriendlyByteBuf buf) {
		buf.m_130130_(packet.fase);
		buf.writeLong(packet.id);
		buf.m_130130_(packet.entidade);
		buf.writeBoolean(packet.saida);
		buf.writeBoolean(packet.rapido);
		buf.writeBoolean(packet.vacuo);
		buf.writeInt(packet.semente);
		// decorrido is clamped at zero, but entidade and decorridoC are written as they are, so
		// their -1 defaults reach the client unchanged.
		buf.m_130130_(Math.max(0, packet.decorrido));
		buf.m_130130_(packet.decorridoC);
		buf.m_130072_(corta(packet.corpo, 256), 256);
		buf.m_130072_(corta(packet.nome, 256), 256);
		buf.writeBoolean(packet.nomeTraduzivel);
		buf.m_130072_(corta(packet.destino, 256), 256);
		buf.writeLong(packet.visualSemente);
		buf.m_130072_(corta(packet.visualPerfil, 64), 64);
		buf.m_130130_(packet.visualVersao);
		buf.writeLong(packet.hora);
		buf.writeDouble(packet.x);
		buf.writeDouble(packet.y);
		buf.writeDouble(packet.z);
		buf.writeDouble(packet.nx);
		buf.writeDouble(packet.ny);
		buf.writeDouble(packet.nz);
		buf.writeDouble(packet.altura);
		buf.writeFloat(packet.yaw);
	}

	private static String corta(String valor, int limite) {
		if (valor == null) return "";
		return valor.length() > limite ? valor.substring(0, limite) : valor;
	}

	public static void handle(TravessiaS2C packet, Supplier<NetworkEvent.Context> contexto) {
		NetworkEvent.Context context = contexto.get();
		context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TravessiaClient.accept(packet)));
		context.setPacketHandled(true);
	}
}
