package com.dragonminez.champions.character.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.character.CharacterSlotSummaries;
import com.dragonminez.client.gui.character.util.MenuFadeContext;
import com.dragonminez.client.render.PortraitRenderContext;
import com.dragonminez.client.render.layer.DMZSkinLayer;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Pose;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/**
 * A pool of client-only player mannequins rendered under the core character screen, one per rendered
 * appearance. Each entry is a {@link RemotePlayer} carrying its own stats, rendered with
 * {@link DMZSkinLayer} in preview mode.
 *
 * <p>Mannequins are created lazily on render, keyed by a copy of the appearance tag, and kept in a
 * least-recently-used pool. The pool is cleared when the level, the owner, or the owner's skin or model
 * changes, and on {@link #clear()}.</p>
 */
public final class CharacterSlotPreview {
    /** Upper bound on pooled mannequins; the least recently used ones are released beyond it. */
    private static final int MAX_CACHED = 12;

    /**
     * Access order (third argument true) makes get() move an entry to the end, so iteration starts
     * at the least recently used mannequin; the trim loop relies on this.
     */
    private static final Map<CompoundTag, Mannequin> CACHE = new LinkedHashMap<>(16, 0.75F, true);

    /*
     * The identity the pooled mannequins were built for; any change clears the pool.
     */
    private static ClientLevel cacheLevel;
    private static UUID cacheOwner;
    private static ResourceLocation cacheSkin;
    private static String cacheModel;

    /**
     * Set by the first logged failure so per-frame failures log once; reset by clear().
     */
    private static boolean failureLogged;
    /** Monotonic creation counter so every mannequin gets a distinct profile identity. */
    private static int created;

    private CharacterSlotPreview() {
    }

    /**
     * Renders one full-body portrait of the given appearance at ({@code x}, {@code y}) with the given
     * on-screen {@code size}, turned by {@code yawDegrees}. A no-op when there is no local player.
     */
    public static void render(GuiGraphics graphics, int x, int y, int size, float yawDegrees, CompoundTag appearance, float partialTick) {
        if (graphics == null || size <= 0) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        AbstractClientPlayer owner = minecraft.f_91074_;
        if (owner == null || !(owner.m_9236_() instanceof ClientLevel level)) {
            return;
        }

        // A null appearance is treated as an empty tag, so every null request shares one
        // mannequin.
        CompoundTag key = appearance == null ? new CompoundTag() : appearance;
        Mannequin mannequin;
        try {
            mannequin = mannequin(level, owner, key);
        } catch (RuntimeException failure) {
            logOnce("Character slot preview unavailable: the mannequin could not be prepared", failure);
            // Failures are rethrown after logging: callers see every failure, the log only the
            // first until clear().
            throw failure;
        }

        // Pin the mannequin to the owner's tick count so its animations follow the owner's clock.
        mannequin.f_19797_ = owner.f_19797_;

        // Inventory-style body angle: 180 degrees plus the requested yaw, zero pitch. Previous values are set
        // to the current ones so no interpolated frame turns or tilts the model.
        float bodyYaw = 180.0F + yawDegrees;
        mannequin.f_20883_ = bodyYaw;
        mannequin.f_20884_ = bodyYaw;
        mannequin.m_146922_(bodyYaw);
        mannequin.f_19859_ = bodyYaw;
        mannequin.m_146926_(0.0F);
        mannequin.f_19860_ = 0.0F;
        mannequin.f_20885_ = bodyYaw;
        mannequin.f_20886_ = bodyYaw;

        // Oversized shapes are scaled down so every shape fits the same frame.
        int guiScale = Math.max(1, Math.round(size * mannequin.scaleAdjust()));
        // Example for the scale above: size 64 with an adjust of 0.75 gives 48; a tiny size still
        // yields at least 1.
        Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
        // The camera rotation is zero, so the combined pose is only the half-turn around Z.
        Quaternionf camera = new Quaternionf().rotateX(0.0F);
        pose.mul(camera);

        // Flush the caller's batch, then render in portrait context, opaque and in skin preview mode.
        graphics.m_280262_();
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85837_(0.0D, 0.0D, 150.0D);
        // The previous flag is saved and restored rather than forced off, so an outer render
        // already in preview mode keeps it.
        boolean previousPreviewMode = DMZSkinLayer.PREVIEW_MODE;
        DMZSkinLayer.PREVIEW_MODE = true;
        try {
            PortraitRenderContext.run(() -> MenuFadeContext.runOpaque(() -> {
                InventoryScreen.m_280432_(graphics, x, y, guiScale, pose, camera, mannequin);
            }));
        } catch (RuntimeException failure) {
            logOnce("Character slot preview unavailable: render failed", failure);
            throw failure;
        } finally {
            // Restore the flush, preview mode and pose stack whether or not the render threw.
            graphics.m_280262_();
            DMZSkinLayer.PREVIEW_MODE = previousPreviewMode;
            graphics.m_280168_().m_85849_();
        }
    }

    /** Frees every pooled mannequin and drops the cached player identity. Safe to call repeatedly. */
    public static synchronized void clear() {
        // Each mannequin's capability is invalidated before the map is emptied, so no holder keeps
        // reading a dropped mannequin's stats.
        for (Mannequin mannequin : CACHE.values()) {
            mannequin.release();
        }
        CACHE.clear();
        cacheLevel = null;
        cacheOwner = null;
        cacheSkin = null;
        cacheModel = null;
        // Re-arms logOnce, so the first failure after a new level or identity is logged again.
        failureLogged = false;
    }

    /**
     * Synchronized with clear() so the pool and the identity fields change together.
     */
    private static synchronized Mannequin mannequin(ClientLevel level, AbstractClientPlayer owner, CompoundTag appearance) {
        String model;
        ResourceLocation skin;
        try {
            // If reading the owner's model or skin throws, the default model and skin are used
            // instead.
            model = owner.m_108564_();
            skin = owner.m_108560_();
        } catch (RuntimeException unavailable) {
            model = "default";
            skin = DefaultPlayerSkin.m_118626_();
        }
        if (skin == null) {
            skin = DefaultPlayerSkin.m_118626_();
        }
        // The level is compared by reference: a new ClientLevel instance clears the pool even for
        // the same owner, skin and model.
        if (cacheLevel != level || !Objects.equals(cacheOwner, owner.m_20148_()) || !Objects.equals(cacheSkin, skin) || !Objects.equals(cacheModel, model)) {
            clear();
            cacheLevel = level;
            cacheOwner = owner.m_20148_();
            cacheSkin = skin;
            cacheModel = model;
        }

        // Lookup uses tag equality, so an equal tag from a different object reuses the same
        // mannequin.
        Mannequin cached = CACHE.get(appearance);
        if (cached != null) {
            return cached;
        }

        // Every new mannequin gets a distinct, deterministic identity derived from the owner and the creation
        // counter, and uses the owner's skin and model.
        UUID id = UUID.nameUUIDFromBytes(("dragonminez-character-slot-preview:" + owner.m_20148_() + ":" + (created++)).getBytes(StandardCharsets.UTF_8));
        // The counter is post-incremented and never reset by clear(), so the first mannequin
        // hashes ":0", the next ":1", and identities stay distinct across pools.
        Mannequin mannequin = new Mannequin(level, new GameProfile(id, owner.m_36316_().getName() + "_slot"), skin, model);
        // A mannequin that cannot take the appearance is released and never pooled, so the same
        // tag is retried on the next render.
        if (!mannequin.apply(appearance)) {
            mannequin.release();
            throw new IllegalStateException("The character slot preview could not apply the appearance");
        }
        // Storing a copy keeps a later edit of the caller's tag from changing a pooled key's hash
        // and losing the entry.
        CACHE.put(appearance.m_6426_(), mannequin);
        // With MAX_CACHED at 12, adding a 13th mannequin releases and removes the one unused
        // longest.
        while (CACHE.size() > MAX_CACHED) {
            Iterator<Map.Entry<CompoundTag, Mannequin>> eldest = CACHE.entrySet().iterator();
            eldest.next().getValue().release();
            eldest.remove();
        }
        return mannequin;
    }

    private static void logOnce(String message, RuntimeException failure) {
        if (failureLogged) {
            return;
        }
        failureLogged = true;
        // Only the exception's toString is logged, without a stack trace.
        LogUtil.warn(Env.CLIENT, "{}: {}", message, failure.toString());
    }

    /**
     * A pooled mannequin: a client-only remote player that answers the stats capability with its own
     * {@link StatsData} and renders with the owner's skin and model.
     */
    private static final class Mannequin extends RemotePlayer {
        /** Preview-local stats answered through this entity's capability. */
        private final StatsData previewData = new StatsData(this);
        private final LazyOptional<StatsData> previewCapability = LazyOptional.of(() -> previewData);
        private final ResourceLocation skinTexture;
        private final String modelName;

        private Mannequin(ClientLevel level, GameProfile profile, ResourceLocation skinTexture, String modelName) {
            super(level, profile);
            this.skinTexture = skinTexture;
            // A null or blank model name becomes "default".
            this.modelName = modelName == null || modelName.isBlank() ? "default" : modelName;
            m_6034_(0.0D, 0.0D, 0.0D);
            m_20124_(Pose.STANDING);
            m_6853_(true);
        }

        private boolean apply(CompoundTag appearance) {
            try {
                if (!CharacterSlotSummaries.applyAppearance(previewData, appearance)) {
                    // Fall back to a created, alive character.
                    previewData.getStatus().setHasCreatedCharacter(true);
                    previewData.getStatus().setAlive(true);
                }

                // No charge, guard, aura or flight of its own.
                previewData.getStatus().setActionCharging(false);
                previewData.getStatus().setChargingKi(false);
                previewData.getStatus().setBlocking(false);
                previewData.getStatus().setAuraActive(false);
                previewData.getSkills().setSkillActive("fly", false);

                // Recompute the dimensions for the applied shape.
                m_6210_();
                return true;
            } catch (RuntimeException invalid) {
                // Any runtime failure while applying yields false, which mannequin() turns into an
                // IllegalStateException.
                return false;
            }
        }

        /**
         * On-screen size factor: shapes whose average model scaling is above 1.0 are scaled down so they fit
         * the frame.
         */
        private float scaleAdjust() {
            try {
                Float[] resolved = previewData.getCharacter().getResolvedModelScaling();
                // Example: scalings 1.5 and 1.0 average 1.25, giving 0.9375 / 1.25 = 0.75; an
                // average of 1.0 or less leaves 1.0.
                float current = (resolved[0] + resolved[1]) / 2.0F;
                return current > 1.0F ? 0.9375F / current : 1.0F;
            } catch (RuntimeException unavailable) {
                // A null or short scaling array, or a null entry, falls back to no adjustment.
                return 1.0F;
            }
        }

        private void release() {
            try {
                // The LazyOptional stays referenced but invalidated, so holders obtained earlier
                // see it as absent.
                previewCapability.invalidate();
            } catch (RuntimeException ignored) {
                // Best effort: the pool reference is dropped regardless.
            }
        }

        /**
         * The model and skin captured at creation are returned, not ones looked up from this
         * entity's own profile.
         */
        @Override
        public String m_108564_() {
            return modelName == null || modelName.isBlank() ? "default" : modelName;
        }

        @Override
        public ResourceLocation m_108560_() {
            return skinTexture == null ? DefaultPlayerSkin.m_118626_() : skinTexture;
        }

        @Override
        @NotNull
        public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
            // Only the stats capability is answered from preview data; all others go to the normal
            // entity lookup.
            if (capability == StatsCapability.INSTANCE) {
                return previewCapability == null ? LazyOptional.empty() : previewCapability.cast();
            }
            return super.getCapability(capability, side);
        }
    }
}
