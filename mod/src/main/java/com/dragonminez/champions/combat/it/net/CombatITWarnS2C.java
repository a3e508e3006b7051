/*
 * Sends the client a warning about an attacker: the attacker's entity id, two direction components
 * and a count of preparation ticks. The constructor sanitizes them, and handle passes the message
 * to CombatITClient.onWarn on the client game thread.
 */
package com.dragonminez.champions.combat.it.net;

import com.dragonminez.champions.combat.it.client.CombatITClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class CombatITWarnS2C {

    public final int atacanteId;
    public final float dirX;
    public final float dirZ;
    public final int preparoTicks;

    /**
     * Non-finite direction components become 0 and negative tick counts become 0. The buffer
     * constructor runs through this path too.
     */
    public CombatITWarnS2C(int atacanteId, float dirX, float dirZ, int preparoTicks) {
        this.atacanteId = atacanteId;
        this.dirX = Float.isFinite(dirX) ? dirX : 0F;
        this.dirZ = Float.isFinite(dirZ) ? dirZ : 0F;
        this.preparoTicks = Math.max(0, preparoTicks);
    }

    public CombatITWarnS2C(FriendlyByteBuf buf) {
        // Reads in encode order. The minus one reverses the id shift.
        this(buf.m_130242_() - 1, buf.readFloat(), buf.readFloat(), buf.m_130242_());
    }

    public int atacanteId() {
        return atacanteId;
    }

    public float dirX() {
        return dirX;
    }

    public float dirZ() {
        return dirZ;
    }

    public int preparoTicks() {
        return preparoTicks;
    }

    public static void encode(CombatITWarnS2C msg, FriendlyByteBuf buf) {
        // Shifted by one so that -1 (no entity) fits in an unsigned varint
        buf.m_130130_(Math.max(0, msg.atacanteId + 1));
        buf.writeFloat(msg.dirX);
        buf.writeFloat(msg.dirZ);
        // preparoTicks is already non-negative here, so no shift is needed.
        buf.m_130130_(msg.preparoTicks);
    }

    public static void handle(CombatITWarnS2C msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> CombatITClient.onWarn(msg)));
        ctx.setPacketHandled(true);
    }
}
