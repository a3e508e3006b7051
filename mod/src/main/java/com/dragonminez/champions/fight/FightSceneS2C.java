/*
 * Carries one step of a fight scene from server to client. There handle queues it on the work
 * queue for FightClientNet.accept and marks it handled. The buffer constructor reads the fields in
 * exactly the order encode writes them, so the two must change together.
 */
package com.dragonminez.champions.fight;

import com.dragonminez.champions.fight.client.FightClientNet;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/**
 * Paquete de escenas de combate enviado del servidor al cliente, que lo reproduce.
 */
public record FightSceneS2C(int scene, UUID session, int event, int a, int b,
                            int value, int extra, int serial, Vec3 pos, float yaw) {

    public FightSceneS2C(FriendlyByteBuf b) {
        this(b.readUnsignedByte(), b.m_130259_(), b.readUnsignedByte(), b.m_130242_(),
                b.m_130242_() - 1, b.m_130242_() - 64, b.m_130242_() - 64,
                b.m_130242_(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.readFloat());
    }

    public static void encode(FightSceneS2C m, FriendlyByteBuf b) {
        // scene and event are masked to one byte and read back unsigned, so a scene of 300 arrives
        // as 44.
        b.writeByte(m.scene & 255);
        b.m_130077_(m.session == null ? new UUID(0, 0) : m.session);
        b.writeByte(m.event & 255);
        b.m_130130_(Math.max(0, m.a));
        // b, value and extra are shifted up before writing, clamped at 0 and shifted back on read.
        // So b = -1 is written as 0 and returns as -1, and value = -10 goes out as 54. value = -70
        // is clamped to 0 and returns as -64.
        b.m_130130_(Math.max(0, m.b + 1));
        b.m_130130_(Math.max(0, m.value + 64));
        b.m_130130_(Math.max(0, m.extra + 64));
        b.m_130130_(Math.max(0, m.serial));
        Vec3 p = m.pos == null ? Vec3.f_82478_ : m.pos;
        b.writeDouble(Double.isFinite(p.f_82479_) ? p.f_82479_ : 0);
        b.writeDouble(Double.isFinite(p.f_82480_) ? p.f_82480_ : 0);
        b.writeDouble(Double.isFinite(p.f_82481_) ? p.f_82481_ : 0);
        b.writeFloat(Float.isFinite(m.yaw) ? m.yaw : 0);
    }

    public static void handle(FightSceneS2C m, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        c.enqueueWork(() -> FightClientNet.accept(m));
        c.setPacketHandled(true);
    }
}
