/*
 * Sends a single set-passive proc event from server to client: owner and target entity ids, set
 * and passive names, a phase byte, a display value string and a colour int. encode and the buffer
 * constructor share the field order. Names are cut to 48 characters and the value to 96. handle
 * forwards the decoded record to the client state on the main thread, and only on the client.
 */
package com.dragonminez.champions.artefatos.net;

import com.dragonminez.champions.artefatos.client.ArtefatosClienteEstado;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Efêmero: avisa o cliente de um proc de passiva de conjunto, com sua {@code fase}, valor e cor.
 */
public record ArtefatosProcS2C(int donoId, int alvoId, String conjunto, String passiva, byte fase,
                               String valor, int cor) {

    private static final int ID = 48;
    private static final int VALOR = 96;

    public ArtefatosProcS2C(FriendlyByteBuf buf) {
        // The second VarInt is decremented to undo the +1 applied in encode.
        this(buf.m_130242_(), buf.m_130242_() - 1, buf.m_130136_(ID), buf.m_130136_(ID),
                buf.readByte(), buf.m_130136_(VALOR), buf.readInt());
    }

    public static void encode(ArtefatosProcS2C m, FriendlyByteBuf buf) {
        // A negative owner id is sent as 0.
        buf.m_130130_(Math.max(0, m.donoId));
        // alvoId vai com +1 para que -1 (sem alvo) caiba no VarInt.
        buf.m_130130_(Math.max(0, m.alvoId + 1));
        buf.m_130072_(cortar(m.conjunto, ID), ID);
        buf.m_130072_(cortar(m.passiva, ID), ID);
        buf.writeByte(m.fase);
        buf.m_130072_(cortar(m.valor, VALOR), VALOR);
        // The colour is written as a full int, so negative ARGB values survive unchanged.
        buf.writeInt(m.cor);
    }

    private static String cortar(String s, int n) {
        return s == null ? "" : (s.length() > n ? s.substring(0, n) : s);
    }

    public static void handle(ArtefatosProcS2C m, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ArtefatosClienteEstado.aplicarProc(m)));
        ctx.setPacketHandled(true);
    }
}
