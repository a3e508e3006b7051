/*
 * A server-to-client message that carries one NPC's runtime display state, keyed by entity id:
 * health, ki, poise, battle power, flight flags, name-tag placement, hitbox size, cast timing and
 * bar visibility. The buffer constructor reads the fields in exactly the order encode writes them,
 * so a new field must be added at the same position in both. On receipt, handle queues the update
 * onto the main thread and applies it to the client-side NPC state only on the client. The shorter
 * constructors fill in trailing fields with defaults by chaining into the next longer constructor.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.client.ChampionsNpcClientState;
import com.dragonminez.champions.npc.ChampionsBarVisibility;
import com.dragonminez.champions.npc.ChampionsNpcCastState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The component order here is the canonical argument order that every other constructor eventually
 * forwards to, with cast and barVisibility last.
 */
public record ChampionsNpcRuntimeStateS2C(int entityId, boolean remove, boolean kiSenseVisible,
                                          boolean lockable, boolean flying, boolean fastFlying,
                                          int battlePower, float currentHealth, float maxHealth,
                                          float currentKi, float maxKi, float currentPoise, float maxPoise,
                                          double nameOffsetX, double nameOffsetY, double nameOffsetZ,
                                          float nameScale, double kiSenseOffsetY,
                                          float hitboxWidth, float hitboxHeight, boolean bpVisible,
                                          UUID entityUuid, String dimension,
                                          ChampionsNpcCastState cast,
                                          ChampionsBarVisibility barVisibility) {

    /**
     * Supplies ChampionsBarVisibility.AUTO for barVisibility; every shorter constructor reaches
     * the canonical one through this constructor.
     */
    public ChampionsNpcRuntimeStateS2C(int entityId, boolean remove, boolean kiSenseVisible, boolean lockable,
                                       boolean flying, boolean fastFlying,
                                       int battlePower, float currentHealth, float maxHealth,
                                       float currentKi, float maxKi, float currentPoise, float maxPoise,
                                       double nameOffsetX, double nameOffsetY, double nameOffsetZ,
                                       float nameScale, double kiSenseOffsetY,
                                       float hitboxWidth, float hitboxHeight,
                                       boolean bpVisible, UUID entityUuid, String dimension, ChampionsNpcCastState cast) {
        this(entityId, remove, kiSenseVisible, lockable, flying, fastFlying, battlePower,
                currentHealth, maxHealth, currentKi, maxKi, currentPoise, maxPoise,
                nameOffsetX, nameOffsetY, nameOffsetZ, nameScale, kiSenseOffsetY, hitboxWidth, hitboxHeight,
                bpVisible, entityUuid, dimension, cast, ChampionsBarVisibility.AUTO);
    }

    /**
     * Supplies ChampionsNpcCastState.IDLE for the cast and then forwards to the constructor above,
     * which adds AUTO bar visibility.
     */
    public ChampionsNpcRuntimeStateS2C(int entityId, boolean remove, boolean kiSenseVisible, boolean lockable,
                                       boolean flying, boolean fastFlying,
                                       int battlePower, float currentHealth, float maxHealth,
                                       float currentKi, float maxKi, float currentPoise, float maxPoise,
                                       double nameOffsetX, double nameOffsetY, double nameOffsetZ,
                                       float nameScale, double kiSenseOffsetY,
                                       float hitboxWidth, float hitboxHeight,
                                       boolean bpVisible, UUID entityUuid, String dimension) {
        this(entityId, remove, kiSenseVisible, lockable, flying, fastFlying, battlePower,
                currentHealth, maxHealth, currentKi, maxKi, currentPoise, maxPoise,
                nameOffsetX, nameOffsetY, nameOffsetZ, nameScale, kiSenseOffsetY, hitboxWidth, hitboxHeight,
                bpVisible, entityUuid, dimension, ChampionsNpcCastState.IDLE);
    }

    /**
     * Fills bpVisible with true, entityUuid with a UUID built from two zero longs and dimension
     * with an empty string, then cascades through the IDLE cast and AUTO bar-visibility defaults.
     */
    public ChampionsNpcRuntimeStateS2C(int entityId, boolean remove, boolean kiSenseVisible, boolean lockable,
                                       boolean flying, boolean fastFlying,
                                       int battlePower, float currentHealth, float maxHealth,
                                       float currentKi, float maxKi, float currentPoise, float maxPoise,
                                       double nameOffsetX, double nameOffsetY, double nameOffsetZ,
                                       float nameScale, double kiSenseOffsetY,
                                       float hitboxWidth, float hitboxHeight) {
        this(entityId, remove, kiSenseVisible, lockable, flying, fastFlying, battlePower,
                currentHealth, maxHealth, currentKi, maxKi, currentPoise, maxPoise,
                nameOffsetX, nameOffsetY, nameOffsetZ, nameScale, kiSenseOffsetY, hitboxWidth, hitboxHeight,
                true, new UUID(0L, 0L), "");
    }

    /**
     * Java evaluates constructor arguments left to right, so the sequence of reads below is the
     * wire order. It must mirror encode field for field, including the five cast values read
     * inline and the 256 limit on the dimension string.
     */
    public ChampionsNpcRuntimeStateS2C(FriendlyByteBuf buffer) {
        this(
                buffer.m_130242_(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.m_130242_(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readFloat(),
                buffer.readDouble(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readBoolean(),
                buffer.m_130259_(),
                buffer.m_130136_(256),
                new ChampionsNpcCastState(buffer.m_130242_(), buffer.readLong(), buffer.readLong(), buffer.readLong(), buffer.readBoolean()),
                buffer.m_130066_(ChampionsBarVisibility.class)
        );
    }

    /**
     * Writes every field in canonical order, sanitising some on the way out: battlePower is
     * clamped to zero or more, and each float and double passes through finite. The decoder does
     * not repeat these checks, so receivers only ever see the sanitised values.
     */
    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(this.entityId);
        buffer.writeBoolean(this.remove);
        buffer.writeBoolean(this.kiSenseVisible);
        buffer.writeBoolean(this.lockable);
        buffer.writeBoolean(this.flying);
        buffer.writeBoolean(this.fastFlying);
        // For example, a battlePower of -5 is sent as 0, while 12000 is sent unchanged.
        buffer.m_130130_(Math.max(0, this.battlePower));
        // A NaN or infinite value, such as NaN health, goes out as 0.0 so that client-side
        // arithmetic and rendering never receive a non-finite number.
        buffer.writeFloat(finite(this.currentHealth));
        buffer.writeFloat(finite(this.maxHealth));
        buffer.writeFloat(finite(this.currentKi));
        buffer.writeFloat(finite(this.maxKi));
        buffer.writeFloat(finite(this.currentPoise));
        buffer.writeFloat(finite(this.maxPoise));
        buffer.writeDouble(finite(this.nameOffsetX));
        buffer.writeDouble(finite(this.nameOffsetY));
        buffer.writeDouble(finite(this.nameOffsetZ));
        buffer.writeFloat(finite(this.nameScale));
        buffer.writeDouble(finite(this.kiSenseOffsetY));
        buffer.writeFloat(finite(this.hitboxWidth));
        buffer.writeFloat(finite(this.hitboxHeight));
        buffer.writeBoolean(this.bpVisible);
        buffer.m_130077_(this.entityUuid);
        // The 256 bound here must match the bound the buffer constructor passes when it reads the
        // string back.
        buffer.m_130072_(this.dimension, 256);
        // The cast state is flattened into five primitives, and the buffer constructor rebuilds it
        // in the same order.
        buffer.m_130130_(this.cast.skill());
        buffer.writeLong(this.cast.startedAt());
        buffer.writeLong(this.cast.releaseAt());
        buffer.writeLong(this.cast.endsAt());
        buffer.writeBoolean(this.cast.released());
        // The bar-visibility enum is written last and read last, so it is the tail of the payload.
        buffer.m_130068_(this.barVisibility);
    }

    /**
     * enqueueWork defers the update to the main thread, and DistExecutor confines the client-state
     * call to the client dist. The packet is marked handled immediately, before the queued work
     * runs.
     */
    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ChampionsNpcClientState.apply(this)));
        context.setPacketHandled(true);
    }

    /**
     * Overloaded for float and double and used only by encode; any finite value, including a
     * negative one, passes through unchanged.
     */
    private static float finite(float value) {
        return Float.isFinite(value) ? value : 0.0F;
    }

    private static double finite(double value) {
        return Double.isFinite(value) ? value : 0.0D;
    }
}
