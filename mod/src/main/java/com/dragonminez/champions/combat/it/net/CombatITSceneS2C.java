/*
 * Carries one phase change of an IT combat scene from server to client: the phase, the attacker
 * and target entity ids, two positions, an arrival yaw and a reason byte. Every route into the
 * object, direct or from a buffer, passes through the main constructor, so decoded values are
 * sanitized the same way as locally built ones. encode and the buffer constructor must keep the
 * same field order. handle passes the message to CombatITClient.onScene on the game thread, and
 * only on the client.
 */
package com.dragonminez.champions.combat.it.net;

import com.dragonminez.champions.combat.it.client.CombatITClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class CombatITSceneS2C {
    public static final byte PREPARO = 0;
    public static final byte SUMIU = 1;
    public static final byte CHEGOU = 2;
    public static final byte CANCELADO = 3;
    public static final int CHEGOU_SEM_CAMERA = 1;

    public final byte fase;
    public final int atacanteId;
    public final int alvoId;
    public final double ox, oy, oz;
    public final double dx, dy, dz;
    public final float yawChegada;
    public final byte motivo;

    /**
     * Non-finite coordinates and yaw become 0, so NaN or infinity never reaches the client scene.
     * fase and motivo are cast to byte and silently truncated, so 300 is stored as 44.
     */
    public CombatITSceneS2C(int fase, int atacanteId, int alvoId,
                            double ox, double oy, double oz,
                            double dx, double dy, double dz,
                            float yawChegada,
                            int motivo) {
        this.fase = (byte) fase;
        this.atacanteId = atacanteId;
        this.alvoId = alvoId;
        this.ox = fin(ox);
        this.oy = fin(oy);
        this.oz = fin(oz);
        this.dx = fin(dx);
        this.dy = fin(dy);
        this.dz = fin(dz);
        this.yawChegada = Float.isFinite(yawChegada) ? yawChegada : 0F;
        this.motivo = (byte) motivo;
    }

    /**
     * Reads the fields in exactly the order encode writes them. The minus one undoes the id shift,
     * so a written 58 becomes id 57 and a written 0 becomes -1.
     */
    public CombatITSceneS2C(FriendlyByteBuf buf) {
        this(buf.readByte(), buf.m_130242_() - 1, buf.m_130242_() - 1,
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(),
                buf.readByte());
    }

    public byte fase() {
        return fase;
    }

    public int atacanteId() {
        return atacanteId;
    }

    public int alvoId() {
        return alvoId;
    }

    public double ox() {
        return ox;
    }

    public double oy() {
        return oy;
    }

    public double oz() {
        return oz;
    }

    public double dx() {
        return dx;
    }

    public double dy() {
        return dy;
    }

    public double dz() {
        return dz;
    }

    public float yawChegada() {
        return yawChegada;
    }

    public byte motivo() {
        return motivo;
    }

    public static void encode(CombatITSceneS2C msg, FriendlyByteBuf buf) {
        buf.writeByte(msg.fase);
        // Entity ids are shifted by one so that -1 (no entity) fits in an unsigned varint
        buf.m_130130_(Math.max(0, msg.atacanteId + 1));
        buf.m_130130_(Math.max(0, msg.alvoId + 1));
        buf.writeDouble(msg.ox);
        buf.writeDouble(msg.oy);
        buf.writeDouble(msg.oz);
        buf.writeDouble(msg.dx);
        buf.writeDouble(msg.dy);
        buf.writeDouble(msg.dz);
        buf.writeFloat(msg.yawChegada);
        buf.writeByte(msg.motivo);
    }

    /**
     * The work is queued because network handlers run off the main thread. DistExecutor keeps the
     * client-only call from running on a dedicated server.
     */
    public static void handle(CombatITSceneS2C msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> CombatITClient.onScene(msg)));
        ctx.setPacketHandled(true);
    }

    private static double fin(double v) {
        return Double.isFinite(v) ? v : 0D;
    }
}
