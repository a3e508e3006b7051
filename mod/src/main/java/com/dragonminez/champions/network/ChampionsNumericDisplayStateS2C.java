/*
 * Carries one entity's numeric display state from server to client: an entity id and UUID, a
 * revision counter, a remove flag, a mode string, many stats held as decimal strings, and posture
 * fields. Every constructor chains into the full one, which normalizes its inputs. Null UUIDs
 * become new UUID(0L, 0L), the mode falls back to LEGACY, each decimal string is either empty or
 * the output of ExactDecimalWireCodec.encode, and the long counters are clamped at zero. encode
 * writes the fields in a fixed order, and decode reads them back in that order straight into the
 * full constructor, so data read from the network is normalized again. handle passes the decoded
 * message to ClientPacketHandler on the client.
 */
package com.dragonminez.champions.network;

import com.dragonminez.common.network.ClientPacketHandler;
import com.dragonminez.common.numeric.ExactDecimalWireCodec;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class ChampionsNumericDisplayStateS2C {
    /**
     * Length limit for decimal strings. decimal() turns any longer input into an empty string, and
     * write and read use the same number as the string bound for every decimal field.
     */
    private static final int MAX_DECIMAL_LENGTH = 8448;

    /**
     * Stored and sent as given; unlike revision and the posture counters it is not clamped.
     */
    private final int entityId;
    private final UUID entityUuid;
    /**
     * Never negative: the full constructor applies Math.max(0L, ...) to it.
     */
    private final long revision;
    private final boolean remove;
    /**
     * At most 16 characters; a null or longer value is replaced by LEGACY in the full constructor.
     */
    private final String mode;
    private final String battlePower;
    private final String strength;
    private final String strikePower;
    private final String resistance;
    private final String vitality;
    private final String kiPower;
    private final String energy;
    private final String trainingPoints;
    private final String pendingAttributePoints;
    private final String currentHealth;
    private final String maxHealth;
    private final String currentKi;
    private final String maxKi;
    private final String currentStamina;
    private final String maxStamina;
    private final String currentPoise;
    private final String maxPoise;
    private final String meleeDamage;
    private final String maxMeleeDamage;
    private final String strikeDamage;
    private final String maxStrikeDamage;
    private final String kiDamage;
    private final String maxKiDamage;
    private final String defense;
    private final String maxDefense;
    private final String healthRegeneration;
    private final String staminaRegeneration;
    private final String energyRegeneration;
    private final String healthDrain;
    private final String staminaDrain;
    private final String energyDrain;
    private final String staminaPerHit;
    /**
     * Like entityUuid, lastPostureHit and lastPostureAttacker, this is replaced by new UUID(0L,
     * 0L) when null, so encode never receives a null UUID.
     */
    private final UUID entityInstanceUuid;
    private final String postureAccumulated;
    private final String posturePercent;
    private final boolean postureBroken;
    private final long postureBrokenTicks;
    private final long postureProtectionTicks;
    private final String lastPostureDamage;
    private final UUID lastPostureHit;
    private final long postureDamagedTick;
    private final UUID lastPostureAttacker;

    /**
     * Shortest form, for callers that have only battle power and the current/max pools. The eight
     * attribute fields and the fourteen damage, defense, regeneration and drain fields are passed
     * as empty strings, and decimal() keeps those empty.
     */
    public ChampionsNumericDisplayStateS2C(int entityId, UUID entityUuid, long revision, boolean remove,
                                           String mode, String battlePower, String currentHealth,
                                           String maxHealth, String currentKi, String maxKi,
                                           String currentStamina, String maxStamina, String currentPoise,
                                           String maxPoise) {
        // Argument count must match the 36-parameter constructor: 6 leading values, 8 empty
        // attributes, the 8 pool values, then 14 empty combat fields.
        this(entityId, entityUuid, revision, remove, mode, battlePower,
                "", "", "", "", "", "", "", "",
                currentHealth, maxHealth, currentKi, maxKi, currentStamina, maxStamina, currentPoise, maxPoise,
                "", "", "", "", "", "", "", "", "", "", "", "", "", "");
    }

    /**
     * Adds the attribute and combat stats. staminaPerHit is filled with an empty string by
     * chaining to the next constructor.
     */
    public ChampionsNumericDisplayStateS2C(int entityId, UUID entityUuid, long revision, boolean remove,
                                           String mode, String battlePower, String strength,
                                           String strikePower, String resistance, String vitality,
                                           String kiPower, String energy, String trainingPoints,
                                           String pendingAttributePoints, String currentHealth,
                                           String maxHealth, String currentKi, String maxKi,
                                           String currentStamina, String maxStamina,
                                           String currentPoise, String maxPoise, String meleeDamage,
                                           String maxMeleeDamage, String strikeDamage,
                                           String maxStrikeDamage, String kiDamage,
                                           String maxKiDamage, String defense,
                                           String maxDefense, String healthRegeneration,
                                           String staminaRegeneration, String energyRegeneration,
                                           String healthDrain, String staminaDrain,
                                           String energyDrain) {
        this(entityId, entityUuid, revision, remove, mode, battlePower, strength, strikePower,
                resistance, vitality, kiPower, energy, trainingPoints, pendingAttributePoints,
                currentHealth, maxHealth, currentKi, maxKi, currentStamina, maxStamina,
                currentPoise, maxPoise, meleeDamage, maxMeleeDamage, strikeDamage, maxStrikeDamage,
                kiDamage, maxKiDamage, defense, maxDefense, healthRegeneration, staminaRegeneration,
                energyRegeneration, healthDrain, staminaDrain, energyDrain, "");
    }

    /**
     * Adds staminaPerHit and gives every posture field a default: empty strings, false, zero
     * counters and a zero instance UUID.
     */
    public ChampionsNumericDisplayStateS2C(int entityId, UUID entityUuid, long revision, boolean remove,
                                           String mode, String battlePower, String strength,
                                           String strikePower, String resistance, String vitality,
                                           String kiPower, String energy, String trainingPoints,
                                           String pendingAttributePoints, String currentHealth,
                                           String maxHealth, String currentKi, String maxKi,
                                           String currentStamina, String maxStamina,
                                           String currentPoise, String maxPoise, String meleeDamage,
                                           String maxMeleeDamage, String strikeDamage,
                                           String maxStrikeDamage, String kiDamage,
                                           String maxKiDamage, String defense,
                                           String maxDefense, String healthRegeneration,
                                           String staminaRegeneration, String energyRegeneration,
                                           String healthDrain, String staminaDrain,
                                           String energyDrain, String staminaPerHit) {
        // The null hit and attacker UUIDs passed here are not stored as null; the full constructor
        // swaps them for new UUID(0L, 0L).
        this(entityId, entityUuid, revision, remove, mode, battlePower, strength, strikePower,
                resistance, vitality, kiPower, energy, trainingPoints, pendingAttributePoints,
                currentHealth, maxHealth, currentKi, maxKi, currentStamina, maxStamina,
                currentPoise, maxPoise, meleeDamage, maxMeleeDamage, strikeDamage, maxStrikeDamage,
                kiDamage, maxKiDamage, defense, maxDefense, healthRegeneration, staminaRegeneration,
                energyRegeneration, healthDrain, staminaDrain, energyDrain, staminaPerHit,
                new UUID(0L, 0L), "", "", false, 0L, 0L, "", null, 0L, null);
    }

    /**
     * Canonical constructor, also used by decode, so a message gets the same normalization whether
     * it is built on the server or read from the network. The parameter order is the order decode
     * reads in. Reordering parameters without changing decode and encode would assign wire values
     * to the wrong fields.
     */
    public ChampionsNumericDisplayStateS2C(int entityId, UUID entityUuid, long revision, boolean remove,
                                           String mode, String battlePower, String strength,
                                           String strikePower, String resistance, String vitality,
                                           String kiPower, String energy, String trainingPoints,
                                           String pendingAttributePoints, String currentHealth,
                                           String maxHealth, String currentKi, String maxKi,
                                           String currentStamina, String maxStamina,
                                           String currentPoise, String maxPoise, String meleeDamage,
                                           String maxMeleeDamage, String strikeDamage,
                                           String maxStrikeDamage, String kiDamage,
                                           String maxKiDamage, String defense,
                                           String maxDefense, String healthRegeneration,
                                           String staminaRegeneration, String energyRegeneration,
                                           String healthDrain, String staminaDrain,
                                           String energyDrain, String staminaPerHit,
                                           UUID entityInstanceUuid, String postureAccumulated,
                                           String posturePercent, boolean postureBroken,
                                           long postureBrokenTicks, long postureProtectionTicks,
                                           String lastPostureDamage, UUID lastPostureHit,
                                           long postureDamagedTick, UUID lastPostureAttacker) {
        this.entityId = entityId;
        this.entityUuid = entityUuid == null ? new UUID(0L, 0L) : entityUuid;
        // A negative revision such as -5 is stored as 0. The same clamp applies to the three
        // posture counters below.
        this.revision = Math.max(0L, revision);
        this.remove = remove;
        // A null mode, or one longer than 16 characters such as a 20-character string, becomes
        // LEGACY. This 16 matches the limit encode and decode pass for this string.
        this.mode = bounded(mode, "LEGACY", 16);
        // Each decimal field goes through decimal(), so a blank, over-long or unparseable input is
        // stored as an empty string instead of failing construction.
        this.battlePower = decimal(battlePower);
        this.strength = decimal(strength);
        this.strikePower = decimal(strikePower);
        this.resistance = decimal(resistance);
        this.vitality = decimal(vitality);
        this.kiPower = decimal(kiPower);
        this.energy = decimal(energy);
        this.trainingPoints = decimal(trainingPoints);
        this.pendingAttributePoints = decimal(pendingAttributePoints);
        this.currentHealth = decimal(currentHealth);
        this.maxHealth = decimal(maxHealth);
        this.currentKi = decimal(currentKi);
        this.maxKi = decimal(maxKi);
        this.currentStamina = decimal(currentStamina);
        this.maxStamina = decimal(maxStamina);
        this.currentPoise = decimal(currentPoise);
        this.maxPoise = decimal(maxPoise);
        this.meleeDamage = decimal(meleeDamage);
        this.maxMeleeDamage = decimal(maxMeleeDamage);
        this.strikeDamage = decimal(strikeDamage);
        this.maxStrikeDamage = decimal(maxStrikeDamage);
        this.kiDamage = decimal(kiDamage);
        this.maxKiDamage = decimal(maxKiDamage);
        this.defense = decimal(defense);
        this.maxDefense = decimal(maxDefense);
        this.healthRegeneration = decimal(healthRegeneration);
        this.staminaRegeneration = decimal(staminaRegeneration);
        this.energyRegeneration = decimal(energyRegeneration);
        this.healthDrain = decimal(healthDrain);
        this.staminaDrain = decimal(staminaDrain);
        this.energyDrain = decimal(energyDrain);
        this.staminaPerHit = decimal(staminaPerHit);
        this.entityInstanceUuid = entityInstanceUuid == null ? new UUID(0L, 0L) : entityInstanceUuid;
        this.postureAccumulated = decimal(postureAccumulated);
        this.posturePercent = decimal(posturePercent);
        this.postureBroken = postureBroken;
        // postureBrokenTicks of -1 becomes 0, as do negative postureProtectionTicks and
        // postureDamagedTick.
        this.postureBrokenTicks = Math.max(0L, postureBrokenTicks);
        this.postureProtectionTicks = Math.max(0L, postureProtectionTicks);
        this.lastPostureDamage = decimal(lastPostureDamage);
        this.lastPostureHit = lastPostureHit == null ? new UUID(0L, 0L) : lastPostureHit;
        this.postureDamagedTick = Math.max(0L, postureDamagedTick);
        this.lastPostureAttacker = lastPostureAttacker == null ? new UUID(0L, 0L) : lastPostureAttacker;
    }

    public int entityId() {
        return entityId;
    }

    public UUID entityUuid() {
        return entityUuid;
    }

    public long revision() {
        return revision;
    }

    public boolean remove() {
        return remove;
    }

    public String mode() {
        return mode;
    }

    public String battlePower() {
        return battlePower;
    }

    public String strength() {
        return strength;
    }

    public String strikePower() {
        return strikePower;
    }

    public String resistance() {
        return resistance;
    }

    public String vitality() {
        return vitality;
    }

    public String kiPower() {
        return kiPower;
    }

    public String energy() {
        return energy;
    }

    public String trainingPoints() {
        return trainingPoints;
    }

    public String pendingAttributePoints() {
        return pendingAttributePoints;
    }

    public String currentHealth() {
        return currentHealth;
    }

    public String maxHealth() {
        return maxHealth;
    }

    public String currentKi() {
        return currentKi;
    }

    public String maxKi() {
        return maxKi;
    }

    public String currentStamina() {
        return currentStamina;
    }

    public String maxStamina() {
        return maxStamina;
    }

    public String currentPoise() {
        return currentPoise;
    }

    public String maxPoise() {
        return maxPoise;
    }

    /**
     * Alternate name for the remaining poise; returns currentPoise unchanged.
     */
    public String postureRemaining() {
        return currentPoise;
    }

    /**
     * Alternate name for the poise maximum; returns maxPoise unchanged.
     */
    public String postureMaximum() {
        return maxPoise;
    }

    public String meleeDamage() {
        return meleeDamage;
    }

    public String maxMeleeDamage() {
        return maxMeleeDamage;
    }

    public String strikeDamage() {
        return strikeDamage;
    }

    public String maxStrikeDamage() {
        return maxStrikeDamage;
    }

    public String kiDamage() {
        return kiDamage;
    }

    public String maxKiDamage() {
        return maxKiDamage;
    }

    public String defense() {
        return defense;
    }

    public String maxDefense() {
        return maxDefense;
    }

    public String healthRegeneration() {
        return healthRegeneration;
    }

    public String staminaRegeneration() {
        return staminaRegeneration;
    }

    public String energyRegeneration() {
        return energyRegeneration;
    }

    public String healthDrain() {
        return healthDrain;
    }

    public String staminaDrain() {
        return staminaDrain;
    }

    public String energyDrain() {
        return energyDrain;
    }

    public String staminaPerHit() {
        return staminaPerHit;
    }

    public UUID entityInstanceUuid() {
        return entityInstanceUuid;
    }

    public String postureAccumulated() {
        return postureAccumulated;
    }

    public String posturePercent() {
        return posturePercent;
    }

    public boolean postureBroken() {
        return postureBroken;
    }

    public long postureBrokenTicks() {
        return postureBrokenTicks;
    }

    public long postureProtectionTicks() {
        return postureProtectionTicks;
    }

    public String lastPostureDamage() {
        return lastPostureDamage;
    }

    public UUID lastPostureHit() {
        return lastPostureHit;
    }

    public long postureDamagedTick() {
        return postureDamagedTick;
    }

    public UUID lastPostureAttacker() {
        return lastPostureAttacker;
    }

    /**
     * Writes the fields in a fixed order that decode mirrors exactly. The stream carries no field
     * names or tags, so a field added, removed or moved here must change at the same position in
     * decode and in the full constructor's parameter list.
     */
    public static void encode(ChampionsNumericDisplayStateS2C message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.entityId);
        buffer.m_130077_(message.entityUuid);
        buffer.m_130103_(message.revision);
        buffer.writeBoolean(message.remove);
        // Passes the same limit of 16 that the constructor enforces on mode and that decode reads
        // with.
        buffer.m_130072_(message.mode, 16);
        // Every decimal field is written through write(), which bounds it by MAX_DECIMAL_LENGTH.
        write(buffer, message.battlePower);
        write(buffer, message.strength);
        write(buffer, message.strikePower);
        write(buffer, message.resistance);
        write(buffer, message.vitality);
        write(buffer, message.kiPower);
        write(buffer, message.energy);
        write(buffer, message.trainingPoints);
        write(buffer, message.pendingAttributePoints);
        write(buffer, message.currentHealth);
        write(buffer, message.maxHealth);
        write(buffer, message.currentKi);
        write(buffer, message.maxKi);
        write(buffer, message.currentStamina);
        write(buffer, message.maxStamina);
        write(buffer, message.currentPoise);
        write(buffer, message.maxPoise);
        write(buffer, message.meleeDamage);
        write(buffer, message.maxMeleeDamage);
        write(buffer, message.strikeDamage);
        write(buffer, message.maxStrikeDamage);
        write(buffer, message.kiDamage);
        write(buffer, message.maxKiDamage);
        write(buffer, message.defense);
        write(buffer, message.maxDefense);
        write(buffer, message.healthRegeneration);
        write(buffer, message.staminaRegeneration);
        write(buffer, message.energyRegeneration);
        write(buffer, message.healthDrain);
        write(buffer, message.staminaDrain);
        write(buffer, message.energyDrain);
        write(buffer, message.staminaPerHit);
        // The instance UUID sits between staminaPerHit and the posture strings, which is where
        // decode reads it back.
        buffer.m_130077_(message.entityInstanceUuid);
        write(buffer, message.postureAccumulated);
        write(buffer, message.posturePercent);
        // The three posture counters follow the flag, and their order must match the three
        // corresponding reads in decode.
        buffer.writeBoolean(message.postureBroken);
        buffer.m_130103_(message.postureBrokenTicks);
        buffer.m_130103_(message.postureProtectionTicks);
        write(buffer, message.lastPostureDamage);
        buffer.m_130077_(message.lastPostureHit);
        buffer.m_130103_(message.postureDamagedTick);
        buffer.m_130077_(message.lastPostureAttacker);
    }

    /**
     * Reads in encode's order and passes the values positionally to the full constructor. Java
     * evaluates arguments left to right, which keeps each read paired with the right parameter.
     * Decimal strings are checked again there, so one the codec rejects with
     * IllegalArgumentException ends up empty instead of failing the packet.
     */
    public static ChampionsNumericDisplayStateS2C decode(FriendlyByteBuf buffer) {
        return new ChampionsNumericDisplayStateS2C(
                buffer.m_130242_(),
                buffer.m_130259_(),
                buffer.m_130258_(),
                buffer.readBoolean(),
                buffer.m_130136_(16),
                read(buffer),
                read(buffer),
                read(buffer),
                read(buffer),
                read(buffer),
                read(buffer),
                read(buffer),
                read(buffer),
                read(buffer),
                read(buffer),
                read(buffer),
                read(buffer),
                read(buffer),
                read(buffer),
                read(buffer),
                read(buffer),
                read(buffer),
                read(buffer),
                read(buffer),
                read(buffer),
                read(buffer),
                read(buffer),
                read(buffer),
                read(buffer),
                read(buffer),
                read(buffer),
                read(buffer),
                read(buffer),
                read(buffer),
                read(buffer),
                read(buffer),
                read(buffer),
                buffer.m_130259_(),
                read(buffer),
                read(buffer),
                buffer.readBoolean(),
                buffer.m_130258_(),
                buffer.m_130258_(),
                read(buffer),
                buffer.m_130259_(),
                buffer.m_130258_(),
                buffer.m_130259_());
    }

    /**
     * enqueueWork defers the update to the main game thread instead of running it where the packet
     * arrived.
     */
    public static void handle(ChampionsNumericDisplayStateS2C message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // DistExecutor.unsafeRunWhenOn runs the nested supplier only on the client distribution,
        // so the client-side ClientPacketHandler call is never made on a dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.handleNumericDisplayState(message)));
        // Marked handled immediately, before the queued work has run.
        context.setPacketHandled(true);
    }

    /**
     * A null value is written as an empty string. After decode, decimal() keeps that empty string
     * empty.
     */
    private static void write(FriendlyByteBuf buffer, String value) {
        buffer.m_130072_(value == null ? "" : value, MAX_DECIMAL_LENGTH);
    }

    /**
     * Uses the same MAX_DECIMAL_LENGTH bound as write, so both sides agree on the longest accepted
     * string.
     */
    private static String read(FriendlyByteBuf buffer) {
        return buffer.m_130136_(MAX_DECIMAL_LENGTH);
    }

    /**
     * Returns fallback for null or for a value longer than limit characters; for example, limit 16
     * with a 17-character value yields fallback. An empty string is returned unchanged.
     */
    private static String bounded(String value, String fallback, int limit) {
        return value == null || value.length() > limit ? fallback : value;
    }

    /**
     * Normalizes a decimal string by decoding it with ExactDecimalWireCodec and re-encoding the
     * result, so the stored text is whatever the codec's encode produces.
     */
    private static String decimal(String value) {
        // Null, blank (for example "  ") and over-length inputs short-circuit to an empty string
        // before the codec sees them. The empty string is the only fallback this method returns.
        if (value == null || value.isBlank() || value.length() > MAX_DECIMAL_LENGTH) {
            return "";
        }
        // Input the codec cannot parse throws IllegalArgumentException, which the catch also turns
        // into an empty string. Other exception types still propagate out of the constructor.
        try {
            return ExactDecimalWireCodec.encode(ExactDecimalWireCodec.decode(value));
        } catch (IllegalArgumentException ignored) {
            return "";
        }
    }
}
