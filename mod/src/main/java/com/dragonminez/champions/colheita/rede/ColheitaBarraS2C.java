/*
 * Snapshot of the event state sent from server to client to drive the UI: phase, souls against
 * goal, stage, timings, the Portal, King and monument placements, a circle, a drawing code and the
 * teaser text. The encoder writes every field in a fixed order that the buffer constructor reads
 * back one for one, so adding or moving a field means changing both. The handler forwards the
 * snapshot to ColheitaCliente.receber.
 */
package com.dragonminez.champions.colheita.rede;

import com.dragonminez.champions.colheita.cliente.ColheitaCliente;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Estado do evento (servidor → cliente) que guia a UI: fase, almas/meta, estágio, tempos, posições do
 *  Portal, do Rei e do monumento, círculo, desenho e o teaser (título, subtítulo e cor). */
public record ColheitaBarraS2C(int fase, long almas, long meta, int estagio, boolean pressao, double ritmo,
                               long prontoMs, long finalMs,
                               long agoraServidorMs, long fimMs,
                               String dimensao, double px, double py, double pz, float escala, float yaw,
                               double rx, double ry, double rz, float reiEscala,
                               double mx, double my, double mz, float mYaw, float mEscala,
                               double cx, double cy, double cz, float raio,
                               int desenho, String teaserTitulo, String teaserSub, int teaserCor) {

    /**
     * Powers of two, so several can be combined in one int as bit flags.
     */
    public static final int PORTAL = 1, REI = 2, MONUMENTO = 4;

    /**
     * The string caps here are 128 for the dimension and 256 for each teaser line, the same limits
     * corta cuts to when encoding.
     */
    public ColheitaBarraS2C(FriendlyByteBuf b) {
        this(b.m_130242_(), b.m_130258_(), b.m_130258_(), b.m_130242_(), b.readBoolean(),
                b.readDouble(), b.readLong(), b.readLong(), b.readLong(), b.readLong(), b.m_130136_(128),
                b.readDouble(), b.readDouble(), b.readDouble(), b.readFloat(), b.readFloat(),
                b.readDouble(), b.readDouble(), b.readDouble(), b.readFloat(), b.readDouble(), b.readDouble(), b.readDouble(),
                b.readFloat(), b.readFloat(), b.readDouble(), b.readDouble(), b.readDouble(), b.readFloat(), b.m_130242_(),
                b.m_130136_(256), b.m_130136_(256), b.readInt());
    }

    /**
     * Builds the event-off state: phase 0, zero souls against a goal of 1 so fracao() returns 0,
     * unit scales and empty strings, stamped with the given server time.
     */
    public static ColheitaBarraS2C desligado(long agora) {
        return new ColheitaBarraS2C(0, 0, 1, 0, false, 1.0, 0, 0, agora, 0, "",
                0, 0, 0, 1f, 0f, 0, 0, 0, 1f, 0, 0, 0, 0f, 1f, 0, 0, 0, 0f,
                0, "", "", 0);
    }

    /**
     * Share of the goal reached, clamped to 1; a goal of zero or less returns 0 instead of
     * dividing. For example, 250 souls of 1000 gives 0.25, and 1500 of 1000 gives 1.0.
     */
    public double fracao() { return meta <= 0 ? 0 : Math.min(1.0, almas / (double) meta); }

    public static void encode(ColheitaBarraS2C p, FriendlyByteBuf b) {
        // Souls are floored at 0 and the goal at 1 before writing, so the receiver never decodes a
        // negative count or a zero goal.
        b.m_130130_(p.fase); b.m_130103_(Math.max(0, p.almas)); b.m_130103_(Math.max(1, p.meta));
        b.m_130130_(p.estagio); b.writeBoolean(p.pressao); b.writeDouble(p.ritmo);
        b.writeLong(p.prontoMs); b.writeLong(p.finalMs);
        b.writeLong(p.agoraServidorMs); b.writeLong(p.fimMs); b.m_130072_(corta(p.dimensao, 128), 128);
        b.writeDouble(p.px); b.writeDouble(p.py); b.writeDouble(p.pz); b.writeFloat(p.escala); b.writeFloat(p.yaw);
        b.writeDouble(p.rx); b.writeDouble(p.ry); b.writeDouble(p.rz); b.writeFloat(p.reiEscala);
        b.writeDouble(p.mx); b.writeDouble(p.my); b.writeDouble(p.mz);
        b.writeFloat(p.mYaw); b.writeFloat(p.mEscala);
        b.writeDouble(p.cx); b.writeDouble(p.cy); b.writeDouble(p.cz); b.writeFloat(p.raio);
        b.m_130130_(p.desenho);
        b.m_130072_(corta(p.teaserTitulo, 256), 256); b.m_130072_(corta(p.teaserSub, 256), 256);
        b.writeInt(p.teaserCor);
    }

    /**
     * Null becomes empty and longer text keeps only its first n characters.
     */
    static String corta(String s, int n) { return s == null ? "" : s.length() > n ? s.substring(0, n) : s; }

    public static void handle(ColheitaBarraS2C p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // DistExecutor runs the call only on the client, so a server never reaches
        // ColheitaCliente.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ColheitaCliente.receber(p)));
        ctx.setPacketHandled(true);
    }
}
