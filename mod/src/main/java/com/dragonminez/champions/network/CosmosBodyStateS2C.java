/*
 * Carries one cosmos body's full snapshot from server to client: position, radii, visual seed and
 * profile, and resource, destruction, mining and dominion data. Every constructor ends in the
 * widest one. That constructor clamps numbers, replaces null enums and non-finite doubles with
 * defaults, and cuts strings to fixed lengths, so encode always has valid values to write. The
 * buffer constructor reads the fields in exactly the order encode writes them and sends them
 * through the same normalization, so a received packet is checked the same way as one built
 * locally. handle passes the decoded value to ChampionsCosmosClientState.accept on the client's
 * main thread.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.client.ChampionsCosmosClientState;
import com.dragonminez.champions.cosmos.CosmosBodyKind;
import com.dragonminez.champions.cosmos.CosmosBodyState;
import com.dragonminez.champions.cosmos.CosmosDestructionDisplay;
import com.dragonminez.champions.cosmos.CosmosDominionRelation;
import com.dragonminez.champions.cosmos.PlanetVisualArchetype;
import com.dragonminez.champions.cosmos.PlanetVisualGenerator;
import com.dragonminez.common.numeric.ExactDecimalWireCodec;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class CosmosBodyStateS2C {
    /**
     * String length limits used on the wire by encode and the buffer constructor, and when
     * building by bounded, boundedProfileName and clip.
     */
    private static final int MAX_ID = 128;
    private static final int MAX_PROFILE = 64;
    private static final int MAX_TAG = 16;
    private static final int MAX_CLAN_NAME = 48;

    private final String bodyId;
    private final java.util.UUID generation;
    private final long revision;
    private final CosmosBodyState state;
    private final CosmosBodyKind kind;
    private final boolean remove;
    private final boolean discovered;
    /**
     * Decimal quantities such as instability, destruction requirement and mining health are held
     * as strings in ExactDecimalWireCodec form, not as doubles; decimal() turns anything it cannot
     * parse into "0".
     */
    private final String instability;
    private final int phaseTick;
    private final int phaseLimit;
    private final double x;
    private final double y;
    private final double z;
    private final double radius;
    private final double collisionRadius;
    private final double entryRadius;
    private final long visualSeed;
    private final String visualProfile;
    private final int visualGenerationVersion;
    private final String parentId;
    private final boolean landable;
    private final int richness;
    private final String resourceProfile;
    private final boolean destructionRequirementKnown;
    private final String destructionRequirement;
    private final CosmosDestructionDisplay destructionDisplay;
    private final boolean miningKnown;
    private final boolean miningEnabled;
    private final boolean miningBroken;
    private final String miningHealth;
    private final String miningMaxHealth;
    private final CosmosDominionRelation dominionRelation;
    private final String dominionTag;
    private final String dominionName;

    /**
     * Shortest form. It marks the body discovered and uses radius for both entry and collision
     * radius. It takes the visual seed from PlanetVisualGenerator.stableSeed over bodyId, the
     * visual profile from kind, richness 50 and resource profile "none", and leaves the
     * destruction requirement unknown at "0".
     */
    public CosmosBodyStateS2C(String bodyId, java.util.UUID generation, long revision, CosmosBodyState state,
                              CosmosBodyKind kind, boolean remove, String instability, int phaseTick, int phaseLimit,
                              double x, double y, double z, double radius) {
        this(bodyId, generation, revision, state, kind, remove, true, instability, phaseTick, phaseLimit,
                x, y, z, radius, radius, PlanetVisualGenerator.stableSeed(bodyId, 0L),
                PlanetVisualArchetype.fromBodyKind(kind).name(), 1, radius,
                kind != null && kind.landable(), "", 50, "none", false, "0",
                CosmosDestructionDisplay.UNKNOWN);
    }

    /**
     * Same as the next constructor with discovered set to true.
     */
    public CosmosBodyStateS2C(String bodyId, java.util.UUID generation, long revision, CosmosBodyState state,
                              CosmosBodyKind kind, boolean remove, String instability, int phaseTick, int phaseLimit,
                              double x, double y, double z, double radius, long visualSeed, String visualProfile,
                              int visualGenerationVersion) {
        this(bodyId, generation, revision, state, kind, remove, true, instability, phaseTick, phaseLimit,
                x, y, z, radius, visualSeed, visualProfile, visualGenerationVersion);
    }

    /**
     * Uses radius as both entry and collision radius; landable follows kind and is false when kind
     * is null.
     */
    public CosmosBodyStateS2C(String bodyId, java.util.UUID generation, long revision, CosmosBodyState state,
                              CosmosBodyKind kind, boolean remove, boolean discovered, String instability,
                              int phaseTick, int phaseLimit, double x, double y, double z, double radius,
                              long visualSeed, String visualProfile, int visualGenerationVersion) {
        this(bodyId, generation, revision, state, kind, remove, discovered, instability, phaseTick, phaseLimit,
                x, y, z, radius, radius, visualSeed, visualProfile, visualGenerationVersion,
                radius, kind != null && kind.landable(), "", 50, "none", false, "0",
                CosmosDestructionDisplay.UNKNOWN);
    }

    /**
     * Like the previous constructor but with a separate entryRadius; collision radius still equals
     * radius.
     */
    public CosmosBodyStateS2C(String bodyId, java.util.UUID generation, long revision, CosmosBodyState state,
                              CosmosBodyKind kind, boolean remove, boolean discovered, String instability,
                              int phaseTick, int phaseLimit, double x, double y, double z, double radius,
                              double entryRadius, long visualSeed, String visualProfile, int visualGenerationVersion) {
        this(bodyId, generation, revision, state, kind, remove, discovered, instability, phaseTick, phaseLimit,
                x, y, z, radius, entryRadius, visualSeed, visualProfile, visualGenerationVersion,
                radius, kind != null && kind.landable(), "", 50, "none", false, "0",
                CosmosDestructionDisplay.UNKNOWN);
    }

    /**
     * Adds collision radius, landability, parent and resource data; the destruction requirement
     * stays unknown with value "0".
     */
    public CosmosBodyStateS2C(String bodyId, java.util.UUID generation, long revision, CosmosBodyState state,
                              CosmosBodyKind kind, boolean remove, boolean discovered, String instability,
                              int phaseTick, int phaseLimit, double x, double y, double z, double radius,
                              double entryRadius, long visualSeed, String visualProfile, int visualGenerationVersion,
                              double collisionRadius, boolean landable, String parentId, int richness,
                              String resourceProfile) {
        this(bodyId, generation, revision, state, kind, remove, discovered, instability, phaseTick, phaseLimit,
                x, y, z, radius, entryRadius, visualSeed, visualProfile, visualGenerationVersion,
                collisionRadius, landable, parentId, richness, resourceProfile, false, "0",
                CosmosDestructionDisplay.UNKNOWN);
    }

    /**
     * Adds destruction data; mining is reported as unknown, disabled and not broken, with both
     * health values "0".
     */
    public CosmosBodyStateS2C(String bodyId, java.util.UUID generation, long revision, CosmosBodyState state,
                              CosmosBodyKind kind, boolean remove, boolean discovered, String instability,
                              int phaseTick, int phaseLimit, double x, double y, double z, double radius,
                              double entryRadius, long visualSeed, String visualProfile, int visualGenerationVersion,
                              double collisionRadius, boolean landable, String parentId, int richness,
                              String resourceProfile, boolean destructionRequirementKnown,
                              String destructionRequirement, CosmosDestructionDisplay destructionDisplay) {
        this(bodyId, generation, revision, state, kind, remove, discovered, instability, phaseTick, phaseLimit,
                x, y, z, radius, entryRadius, visualSeed, visualProfile, visualGenerationVersion,
                collisionRadius, landable, parentId, richness, resourceProfile,
                destructionRequirementKnown, destructionRequirement, destructionDisplay,
                false, false, false, "0", "0");
    }

    /**
     * Adds mining data; the dominion relation is NONE with an empty tag and name.
     */
    public CosmosBodyStateS2C(String bodyId, java.util.UUID generation, long revision, CosmosBodyState state,
                              CosmosBodyKind kind, boolean remove, boolean discovered, String instability,
                              int phaseTick, int phaseLimit, double x, double y, double z, double radius,
                              double entryRadius, long visualSeed, String visualProfile, int visualGenerationVersion,
                              double collisionRadius, boolean landable, String parentId, int richness,
                              String resourceProfile, boolean destructionRequirementKnown,
                              String destructionRequirement, CosmosDestructionDisplay destructionDisplay,
                              boolean miningKnown, boolean miningEnabled, boolean miningBroken,
                              String miningHealth, String miningMaxHealth) {
        this(bodyId, generation, revision, state, kind, remove, discovered, instability, phaseTick, phaseLimit,
                x, y, z, radius, entryRadius, visualSeed, visualProfile, visualGenerationVersion,
                collisionRadius, landable, parentId, richness, resourceProfile,
                destructionRequirementKnown, destructionRequirement, destructionDisplay,
                miningKnown, miningEnabled, miningBroken, miningHealth, miningMaxHealth,
                com.dragonminez.champions.cosmos.CosmosDominionRelation.NONE, "", "");
    }

    /**
     * Widest constructor, where every other constructor, including the buffer one, ends. Each
     * field is normalized here, so an instance holds no null strings or enums and no NaN or
     * infinite doubles.
     */
    public CosmosBodyStateS2C(String bodyId, java.util.UUID generation, long revision, CosmosBodyState state,
                              CosmosBodyKind kind, boolean remove, boolean discovered, String instability,
                              int phaseTick, int phaseLimit, double x, double y, double z, double radius,
                              double entryRadius, long visualSeed, String visualProfile, int visualGenerationVersion,
                              double collisionRadius, boolean landable, String parentId, int richness,
                              String resourceProfile, boolean destructionRequirementKnown,
                              String destructionRequirement, CosmosDestructionDisplay destructionDisplay,
                              boolean miningKnown, boolean miningEnabled, boolean miningBroken,
                              String miningHealth, String miningMaxHealth,
                              com.dragonminez.champions.cosmos.CosmosDominionRelation dominionRelation,
                              String dominionTag, String dominionName) {
        this.bodyId = bounded(bodyId);
        // A null generation is replaced so encode always has a UUID to write.
        this.generation = generation == null ? new java.util.UUID(0L, 0L) : generation;
        // Negative revisions become 0.
        this.revision = Math.max(0L, revision);
        this.state = state == null ? CosmosBodyState.INTACT : state;
        this.kind = kind == null ? CosmosBodyKind.PLANET : kind;
        this.remove = remove;
        this.discovered = discovered;
        this.instability = decimal(instability);
        // Phase values are held in 0..72000; for example, phaseTick 80000 becomes 72000 and -5
        // becomes 0.
        this.phaseTick = Math.max(0, Math.min(72000, phaseTick));
        this.phaseLimit = Math.max(0, Math.min(72000, phaseLimit));
        this.x = finite(x);
        this.y = finite(y);
        this.z = finite(z);
        // Each radius is first made finite, then held in 0.01..10,000,000; a NaN radius becomes 0
        // through finite and then 0.01.
        this.radius = Math.max(0.01D, Math.min(10_000_000D, finite(radius)));
        this.collisionRadius = Math.max(0.01D, Math.min(10_000_000D, finite(collisionRadius)));
        this.entryRadius = Math.max(0.01D, Math.min(10_000_000D, finite(entryRadius)));
        this.visualSeed = visualSeed;
        // Must run after this.kind is set, so a blank profile falls back to the archetype of the
        // defaulted kind, not of a null argument.
        this.visualProfile = boundedProfile(visualProfile, this.kind);
        // Held in 1..255, so 0 becomes 1 and 300 becomes 255.
        this.visualGenerationVersion = Math.max(1, Math.min(255, visualGenerationVersion));
        this.parentId = bounded(parentId);
        this.landable = landable;
        // Richness is held in 0..100.
        this.richness = Math.max(0, Math.min(100, richness));
        this.resourceProfile = boundedProfileName(resourceProfile);
        this.destructionRequirementKnown = destructionRequirementKnown;
        this.destructionRequirement = decimal(destructionRequirement);
        // A null display becomes UNKNOWN, the same default the shorter constructors pass.
        this.destructionDisplay = destructionDisplay == null ? CosmosDestructionDisplay.UNKNOWN : destructionDisplay;
        this.miningKnown = miningKnown;
        this.miningEnabled = miningEnabled;
        this.miningBroken = miningBroken;
        this.miningHealth = decimal(miningHealth);
        this.miningMaxHealth = decimal(miningMaxHealth);
        this.dominionRelation = dominionRelation == null
                ? com.dragonminez.champions.cosmos.CosmosDominionRelation.NONE : dominionRelation;
        this.dominionTag = clip(dominionTag, MAX_TAG);
        this.dominionName = clip(dominionName, MAX_CLAN_NAME);
    }

    /**
     * Java evaluates arguments left to right, so these reads happen in exactly the order encode
     * writes the fields; adding, removing or moving a field on only one side shifts every later
     * read. The values then go through the widest constructor, so bad decoded values are clamped
     * and defaulted like locally built ones.
     */
    public CosmosBodyStateS2C(FriendlyByteBuf buffer) {
        this(buffer.m_130136_(MAX_ID), buffer.m_130259_(), buffer.m_130258_(), readState(buffer),
                readKind(buffer), buffer.readBoolean(), buffer.readBoolean(),
                buffer.m_130136_(8448), buffer.m_130242_(), buffer.m_130242_(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readDouble(), buffer.readLong(), buffer.m_130136_(MAX_PROFILE), buffer.m_130242_(),
                buffer.readDouble(), buffer.readBoolean(), buffer.m_130136_(MAX_ID), buffer.m_130242_(),
                buffer.m_130136_(MAX_PROFILE), buffer.readBoolean(), buffer.m_130136_(8448),
                readDestructionDisplay(buffer), buffer.readBoolean(), buffer.readBoolean(),
                buffer.readBoolean(), buffer.m_130136_(8448),
                buffer.m_130136_(8448), readDominionRelation(buffer),
                buffer.m_130136_(MAX_TAG), buffer.m_130136_(MAX_CLAN_NAME));
    }

    public String bodyId() { return bodyId; }
    public java.util.UUID generation() { return generation; }
    public long revision() { return revision; }
    public CosmosBodyState state() { return state; }
    public CosmosBodyKind kind() { return kind; }
    public boolean remove() { return remove; }
    public boolean discovered() { return discovered; }
    public String instability() { return instability; }
    public int phaseTick() { return phaseTick; }
    public int phaseLimit() { return phaseLimit; }
    public double x() { return x; }
    public double y() { return y; }
    public double z() { return z; }
    public double radius() { return radius; }
    public double collisionRadius() { return collisionRadius; }
    public double entryRadius() { return entryRadius; }
    public long visualSeed() { return visualSeed; }
    public String visualProfile() { return visualProfile; }
    public int visualGenerationVersion() { return visualGenerationVersion; }
    public String parentId() { return parentId; }
    public boolean landable() { return landable; }
    public int richness() { return richness; }
    public String resourceProfile() { return resourceProfile; }
    public boolean destructionRequirementKnown() { return destructionRequirementKnown; }
    public String destructionRequirement() { return destructionRequirement; }
    public CosmosDestructionDisplay destructionDisplay() { return destructionDisplay; }
    public boolean miningKnown() { return miningKnown; }
    public boolean miningEnabled() { return miningEnabled; }
    public boolean miningBroken() { return miningBroken; }
    public String miningHealth() { return miningHealth; }
    public String miningMaxHealth() { return miningMaxHealth; }
    public com.dragonminez.champions.cosmos.CosmosDominionRelation dominionRelation() { return dominionRelation; }
    public String dominionTag() { return dominionTag; }
    public String dominionName() { return dominionName; }

    /**
     * Field order must match the buffer constructor. entryRadius follows radius directly, while
     * collisionRadius comes after the visual fields, matching the widest constructor's parameter
     * order.
     */
    public static void encode(CosmosBodyStateS2C value, FriendlyByteBuf buffer) {
        buffer.m_130072_(value.bodyId, MAX_ID);
        buffer.m_130077_(value.generation);
        buffer.m_130103_(value.revision);
        buffer.m_130068_(value.state);
        buffer.m_130068_(value.kind);
        buffer.writeBoolean(value.remove);
        buffer.writeBoolean(value.discovered);
        buffer.m_130072_(value.instability, 8448);
        buffer.m_130130_(value.phaseTick);
        buffer.m_130130_(value.phaseLimit);
        buffer.writeDouble(value.x);
        buffer.writeDouble(value.y);
        buffer.writeDouble(value.z);
        buffer.writeDouble(value.radius);
        buffer.writeDouble(value.entryRadius);
        buffer.writeLong(value.visualSeed);
        buffer.m_130072_(value.visualProfile, MAX_PROFILE);
        buffer.m_130130_(value.visualGenerationVersion);
        buffer.writeDouble(value.collisionRadius);
        buffer.writeBoolean(value.landable);
        buffer.m_130072_(value.parentId, MAX_ID);
        buffer.m_130130_(value.richness);
        buffer.m_130072_(value.resourceProfile, MAX_PROFILE);
        buffer.writeBoolean(value.destructionRequirementKnown);
        buffer.m_130072_(value.destructionRequirement, 8448);
        buffer.m_130068_(value.destructionDisplay);
        buffer.writeBoolean(value.miningKnown);
        buffer.writeBoolean(value.miningEnabled);
        buffer.writeBoolean(value.miningBroken);
        buffer.m_130072_(value.miningHealth, 8448);
        buffer.m_130072_(value.miningMaxHealth, 8448);
        buffer.m_130068_(value.dominionRelation);
        buffer.m_130072_(value.dominionTag, MAX_TAG);
        buffer.m_130072_(value.dominionName, MAX_CLAN_NAME);
    }

    /**
     * enqueueWork defers the update to the main thread, and DistExecutor.unsafeRunWhenOn runs it
     * only on the client dist, so a dedicated server never loads ChampionsCosmosClientState; the
     * packet is marked handled on both sides.
     */
    public static void handle(CosmosBodyStateS2C value, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ChampionsCosmosClientState.accept(value)));
        context.setPacketHandled(true);
    }

    /**
     * An enum value that cannot be read falls back to INTACT instead of failing the whole packet;
     * the other enum readers below do the same with their own defaults.
     */
    private static CosmosBodyState readState(FriendlyByteBuf buffer) {
        try {
            return buffer.m_130066_(CosmosBodyState.class);
        } catch (RuntimeException exception) {
            return CosmosBodyState.INTACT;
        }
    }

    private static CosmosBodyKind readKind(FriendlyByteBuf buffer) {
        try {
            return buffer.m_130066_(CosmosBodyKind.class);
        } catch (RuntimeException exception) {
            return CosmosBodyKind.PLANET;
        }
    }

    private static com.dragonminez.champions.cosmos.CosmosDominionRelation readDominionRelation(FriendlyByteBuf buffer) {
        try {
            return buffer.m_130066_(com.dragonminez.champions.cosmos.CosmosDominionRelation.class);
        } catch (RuntimeException exception) {
            return com.dragonminez.champions.cosmos.CosmosDominionRelation.NONE;
        }
    }

    /**
     * Returns "" for null, otherwise at most the first max characters; used for the dominion tag
     * and name.
     */
    private static String clip(String value, int max) {
        if (value == null) return "";
        return value.substring(0, Math.min(max, value.length()));
    }

    private static CosmosDestructionDisplay readDestructionDisplay(FriendlyByteBuf buffer) {
        try {
            return buffer.m_130066_(CosmosDestructionDisplay.class);
        } catch (RuntimeException exception) {
            return CosmosDestructionDisplay.UNKNOWN;
        }
    }

    /**
     * Same as clip with MAX_ID; used for bodyId and parentId.
     */
    private static String bounded(String value) {
        if (value == null) {
            return "";
        }
        return value.substring(0, Math.min(MAX_ID, value.length()));
    }

    /**
     * A null or blank value becomes the archetype name for kind. Any other value is trimmed and
     * replaced by the name of what PlanetVisualArchetype.parse returns, so the stored profile is
     * an archetype name, not the raw text.
     */
    private static String boundedProfile(String value, CosmosBodyKind kind) {
        if (value == null || value.isBlank()) {
            return PlanetVisualArchetype.fromBodyKind(kind).name();
        }

        String trimmed = value.trim();
        return PlanetVisualArchetype.parse(trimmed).name();
    }

    /**
     * Null or blank becomes "none"; otherwise the value is trimmed and cut to MAX_PROFILE
     * characters, so "  ore  " becomes "ore".
     */
    private static String boundedProfileName(String value) {
        if (value == null || value.isBlank()) {
            return "none";
        }
        return value.trim().substring(0, Math.min(MAX_PROFILE, value.trim().length()));
    }

    /**
     * Null, blank or over-length text becomes "0". Other text is decoded and re-encoded with
     * ExactDecimalWireCodec, so the stored text is in the codec's own form, and any parse failure
     * also yields "0".
     */
    private static String decimal(String value) {
        if (value == null || value.isBlank() || value.length() > 8448) {
            return "0";
        }
        try {
            return ExactDecimalWireCodec.encode(ExactDecimalWireCodec.decode(value));
        } catch (RuntimeException exception) {
            return "0";
        }
    }

    /**
     * NaN and infinities become 0.0, so every coordinate and radius written to the wire is finite.
     */
    private static double finite(double value) {
        return Double.isFinite(value) ? value : 0.0D;
    }
}
