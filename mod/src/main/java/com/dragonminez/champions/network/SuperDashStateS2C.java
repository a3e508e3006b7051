/*
 * Sends an entity's super dash phase, direction, speed and a small integer degrau to clients,
 * where SuperDashClientState.accept receives it. The phase travels as its explicit id byte, speed
 * is clamped to 0..6 on both ends, and degrau is the last byte and may be absent on read.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.client.SuperDashClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record SuperDashStateS2C(int entityId, SuperDashStateS2C.Phase phase, float directionX, float directionY, float directionZ, float speed, int degrau) {
    public enum Phase {
        INACTIVE(0), TRAVEL(1), WINDUP(2), FREIO(3), IMPACTO(4);
        private final int networkId; Phase(int n) { networkId = n; }
        public int networkId() { return networkId; }
        /**
         * An unknown id falls back to INACTIVE. Ids are set explicitly, so reordering the
         * constants does not change the values on the wire.
         */
        public static Phase fromNetwork(int id) { for (Phase p : values()) if (p.networkId == id) return p; return INACTIVE; }
    }
    /**
     * degrau defaults to 0.
     */
    public SuperDashStateS2C(int entityId, Phase phase, float directionX, float directionY, float directionZ, float speed) { this(entityId, phase, directionX, directionY, directionZ, speed, 0); }
    /**
     * The degrau byte is read only if bytes remain, so a buffer that ends after speed decodes with
     * degrau 0.
     */
    public SuperDashStateS2C(FriendlyByteBuf b) { this(b.m_130242_(), Phase.fromNetwork(b.readUnsignedByte()), b.readFloat(), b.readFloat(), b.readFloat(), safeSpeed(b.readFloat()), b.isReadable() ? b.readUnsignedByte() : 0); }
    /**
     * phase must not be null because networkId() is called on it. degrau is clamped to 0..255 to
     * fit one byte, so 300 goes out as 255.
     */
    public void encode(FriendlyByteBuf b) { b.m_130130_(entityId); b.writeByte(phase.networkId()); b.writeFloat(directionX); b.writeFloat(directionY); b.writeFloat(directionZ); b.writeFloat(safeSpeed(speed)); b.writeByte(Math.max(0, Math.min(255, degrau))); }
    public void handle(Supplier<NetworkEvent.Context> contextSupplier) { NetworkEvent.Context c = contextSupplier.get(); c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SuperDashClientState.accept(this))); c.setPacketHandled(true); }
    /**
     * NaN and infinities become 0; finite values are clamped to 0..6, so 7.5 becomes 6.
     */
    private static float safeSpeed(float value) { return Float.isFinite(value) ? Math.max(0F, Math.min(6F, value)) : 0F; }
}
