package com.dragonminez.champions.linhagem.net;

import com.dragonminez.champions.linhagem.client.LinhagemClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * S2C — sincroniza com o cliente a marca de um alvo: o dono, a passiva global, a contagem
 * atual e máxima e os ticks restantes. Ids negativos são enviados como 0.
 */
public record LinhagemMarcaS2C(int alvoId, int donoId, short passivaGlobal, byte contagem, byte max,
                               short ticks) {

    /**
     * Read order mirrors encode field by field.
     */
    public LinhagemMarcaS2C(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130242_(), buf.readShort(), buf.readByte(), buf.readByte(), buf.readShort());
    }

    /** Fábrica que satura contagem, max e ticks nos limites dos campos do pacote. */
    public static LinhagemMarcaS2C de(int alvoId, int donoId, int global, int contagem, int max, int ticks) {
        // contagem, max and ticks saturate, but global is only cast, so values above 32767 wrap.
        return new LinhagemMarcaS2C(alvoId, donoId, (short) global, (byte) Math.max(0, Math.min(127, contagem)),
                (byte) Math.max(0, Math.min(127, max)), (short) Math.max(0, Math.min(32767, ticks)));
    }

    public static void encode(LinhagemMarcaS2C m, FriendlyByteBuf buf) {
        // Negative ids go out as 0, so the receiver cannot tell them apart from id 0.
        buf.m_130130_(Math.max(0, m.alvoId));
        buf.m_130130_(Math.max(0, m.donoId));
        buf.writeShort(m.passivaGlobal);
        buf.writeByte(m.contagem);
        buf.writeByte(m.max);
        buf.writeShort(m.ticks);
    }

    public static void handle(LinhagemMarcaS2C m, Supplier<NetworkEvent.Context> supplier) {
        var ctx = supplier.get();
        ctx.enqueueWork(() -> LinhagemClient.onMarca(m));
        ctx.setPacketHandled(true);
    }
}
