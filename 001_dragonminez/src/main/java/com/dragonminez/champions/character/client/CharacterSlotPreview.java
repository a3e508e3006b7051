/*
 * Draws a character slot's saved appearance as a rotated player figure in a GUI by building
 * client-side Mannequin entities, one per distinct appearance tag. render finds the local player
 * and its ClientLevel, gets or builds a Mannequin through the synchronized mannequin method, sets
 * its angles and scale, and draws it with InventoryScreen.m_280432_ inside the portrait and
 * opaque-fade contexts. Mannequins sit in an access-ordered map capped at twelve entries and tied
 * to one level, owner UUID, skin and model; when any of these changes, clear releases every cached
 * mannequin and empties the map.
 */
package com.dragonminez.champions.character.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.character.CharacterSlotSummaries;
import com.dragonminez.champions.client.ClientOnlyEntityIds;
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
 * Renders character slot previews with client-only mannequins, keeping a small least-recently-used cache.
 */
public final class CharacterSlotPreview {
    /**
     * Upper bound on cached mannequins; once a put pushes the size past it, the least recently
     * used entries are released and evicted.
     */
    private static final int MAX_CACHED = 12;
    /**
     * The third constructor argument true makes iteration follow access order, so every get moves
     * its entry to the end and the iterator's first entry is always the least recently used.
     */
    private static final Map<CompoundTag, Mannequin> CACHE =
            new LinkedHashMap<>(16, 0.75F, true);
    /**
     * These four fields record the level, owner UUID, skin and model the cached mannequins were
     * built for; a mismatch on any one of them empties the cache.
     */
    private static ClientLevel cacheLevel;
    private static UUID cacheOwner;
    private static ResourceLocation cacheSkin;
    private static String cacheModel;
    /**
     * Keeps logOnce to one warning; clear resets it, so a failure after a cache reset is logged
     * again.
     */
    private static boolean failureLogged;
    /**
     * Counter mixed into each mannequin's name-based UUID so that every new mannequin gets a
     * distinct id; clear never resets it.
     */
    private static int created;

    private CharacterSlotPreview() {}

    /**
     * Does nothing without graphics, with a non-positive size or without a local player in a
     * ClientLevel; a null appearance is drawn as an empty CompoundTag.
     */
    public static void render(GuiGraphics graphics, int x, int y, int size, float yawDegrees,
                              CompoundTag appearance, float partialTick) {
        if (graphics == null || size <= 0) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        AbstractClientPlayer owner = minecraft.f_91074_;
        if (owner == null || !(owner.m_9236_() instanceof ClientLevel level)) {
            return;
        }
        CompoundTag key = appearance == null ? new CompoundTag() : appearance;
        Mannequin mannequin;
        try {
            mannequin = mannequin(level, owner, key);
        } catch (RuntimeException failure) {
            logOnce("Character slot preview unavailable: the mannequin could not be prepared", failure);
            // The failure is logged at most once and then rethrown, so the caller still sees every
            // failure.
            throw failure;
        }
        // Copies the owner's f_19797_ each frame, so anything that reads this field sees the
        // owner's value rather than the mannequin's own.
        mannequin.f_19797_ = owner.f_19797_;
        // The figure faces 180 degrees plus the requested yaw, for example yawDegrees 0 gives 180
        // and -30 gives 150, and the same angle is written to every field and setter below, while
        // m_146926_ and f_19860_ get 0.
        float body = 180.0F + yawDegrees;
        mannequin.f_20883_ = body;
        mannequin.f_20884_ = body;
        mannequin.m_146922_(body);
        mannequin.f_19859_ = body;
        mannequin.m_146926_(0.0F);
        mannequin.f_19860_ = 0.0F;
        mannequin.f_20885_ = body;
        mannequin.f_20886_ = body;

        // Worked example: size 64 with a scaleAdjust of 0.75 gives round(48.0) = 48; Math.max
        // keeps the scale at least 1 for tiny sizes.
        int scale = Math.max(1, Math.round(size * mannequin.scaleAdjust()));
        // The camera quaternion is a rotation of 0 about X, so multiplying pose by it leaves pose
        // as a plain half-turn about Z.
        Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf camera = new Quaternionf().rotateX(0.0F);
        pose.mul(camera);

        graphics.m_280262_();
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85837_(0.0D, 0.0D, 150.0D);
        // The previous value is saved and restored in the finally block, so an earlier
        // PREVIEW_MODE setting survives both a normal return and a thrown render failure.
        boolean previousPreviewMode = DMZSkinLayer.PREVIEW_MODE;
        DMZSkinLayer.PREVIEW_MODE = true;
        try {
            // The preview is drawn opaque regardless of the menu fade.
            PortraitRenderContext.run(() -> MenuFadeContext.runOpaque(() ->
                    InventoryScreen.m_280432_(graphics, x, y, scale, pose, camera, mannequin)));
        } catch (RuntimeException failure) {
            logOnce("Character slot preview unavailable: render failed", failure);
            throw failure;
        } finally {
            // m_85849_ below undoes the m_85836_ done before the try, keeping the stack balanced
            // even when drawing throws.
            graphics.m_280262_();
            DMZSkinLayer.PREVIEW_MODE = previousPreviewMode;
            graphics.m_280168_().m_85849_();
        }
    }

    /**
     * Releases every cached mannequin before dropping it and forgets the level, owner, skin and
     * model, so the next mannequin call starts a fresh cache.
     */
    public static synchronized void clear() {
        for (Mannequin mannequin : CACHE.values()) {
            mannequin.release();
        }
        CACHE.clear();
        cacheLevel = null;
        cacheOwner = null;
        cacheSkin = null;
        cacheModel = null;
        failureLogged = false;
    }

    /**
     * Synchronized on the class like clear, so cache checks, inserts and evictions cannot
     * interleave with a clear.
     */
    private static synchronized Mannequin mannequin(ClientLevel level, AbstractClientPlayer owner,
                                                    CompoundTag appearance) {
        String model;
        ResourceLocation skin;
        try {
            // If the owner's model or skin cannot be read, the model falls back to default and the
            // skin to DefaultPlayerSkin.m_118626_(); a null skin gets the same fallback below.
            model = owner.m_108564_();
            skin = owner.m_108560_();
        } catch (RuntimeException unavailable) {
            model = "default";
            skin = DefaultPlayerSkin.m_118626_();
        }
        if (skin == null) {
            skin = DefaultPlayerSkin.m_118626_();
        }
        // Level is compared by identity and the rest with Objects.equals; any difference discards
        // every mannequin built for the old combination.
        if (cacheLevel != level || !Objects.equals(cacheOwner, owner.m_20148_())
                || !Objects.equals(cacheSkin, skin) || !Objects.equals(cacheModel, model)) {
            clear();
            cacheLevel = level;
            cacheOwner = owner.m_20148_();
            cacheSkin = skin;
            cacheModel = model;
        }
        // The lookup relies on CompoundTag equality, so two equal appearance tags share one
        // mannequin.
        Mannequin cached = CACHE.get(appearance);
        if (cached != null) {
            return cached;
        }
        // Name-based UUID from a fixed prefix, the owner's UUID and the counter, for example owner
        // U and counter 3 hash the text prefix:U:3; the counter keeps ids apart for one owner.
        UUID id = UUID.nameUUIDFromBytes(("dragonminez-character-slot-preview:"
                + owner.m_20148_() + ":" + created++).getBytes(StandardCharsets.UTF_8));
        Mannequin mannequin = ClientOnlyEntityIds.assign(
                new Mannequin(level, new GameProfile(id, owner.m_36316_().getName() + "_slot"), skin, model));
        // A mannequin whose appearance could not be applied is released at once and never cached,
        // and the exception reaches render's logOnce.
        if (!mannequin.apply(appearance)) {
            mannequin.release();
            throw new IllegalStateException("The character slot preview could not apply the appearance");
        }
        // Stored under m_6426_() of the appearance rather than under the caller's tag object
        // itself.
        CACHE.put(appearance.m_6426_(), mannequin);
        // Evicts from the front of the access-ordered map, the least recently used entry,
        // releasing each mannequin before removing it.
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
        LogUtil.warn(Env.CLIENT, "{}: {}", message, failure.toString());
    }

    /** Client-only player used to render a slot's appearance. */
    private static final class Mannequin extends RemotePlayer {
        /**
         * Stats data owned by this mannequin alone and exposed through previewCapability, so the
         * preview never touches the owner's capability.
         */
        private final StatsData previewData = new StatsData(this);
        private final LazyOptional<StatsData> previewCapability = LazyOptional.of(() -> previewData);
        private final ResourceLocation skinTexture;
        private final String modelName;

        private Mannequin(ClientLevel level, GameProfile profile, ResourceLocation skinTexture, String modelName) {
            super(level, profile);
            this.skinTexture = skinTexture;
            // A null or blank model name becomes default.
            this.modelName = modelName == null || modelName.isBlank() ? "default" : modelName;
            m_6034_(0.0D, 0.0D, 0.0D);
            m_20124_(Pose.STANDING);
            m_6853_(true);
        }

        /**
         * Returns false instead of throwing, so the caller decides how to handle a tag that cannot
         * be applied.
         */
        private boolean apply(CompoundTag appearance) {
            try {
                // When applyAppearance reports false, the status is still marked created and alive
                // so the figure renders; charging, blocking, aura and flying are always cleared
                // for a still pose.
                if (!CharacterSlotSummaries.applyAppearance(previewData, appearance)) {
                    previewData.getStatus().setHasCreatedCharacter(true);
                    previewData.getStatus().setAlive(true);
                }
                previewData.getStatus().setActionCharging(false);
                previewData.getStatus().setChargingKi(false);
                previewData.getStatus().setBlocking(false);
                previewData.getStatus().setAuraActive(false);
                previewData.getSkills().setSkillActive("fly", false);
                // Raises m_21223_ to m_21233_ when it is below it; an equal or higher value is
                // left alone.
                if (m_21223_() < m_21233_()) {
                    m_21153_(m_21233_());
                }
                m_6210_();
                return true;
            } catch (RuntimeException invalid) {
                return false;
            }
        }

        /**
         * Shrinks tall figures so they fit the slot, and any exception while reading the scaling
         * yields 1.
         */
        private float scaleAdjust() {
            try {
                Float[] resolved = previewData.getCharacter().getResolvedModelScaling();
                // Averages the first two resolved scaling values, for example 1.2 and 1.3 give
                // 1.25 and a factor of 0.9375 / 1.25 = 0.75; an average of 1 or less leaves the
                // size unchanged.
                float current = (resolved[0] + resolved[1]) / 2.0F;
                return current > 1.0F ? 0.9375F / current : 1.0F;
            } catch (RuntimeException unavailable) {
                return 1.0F;
            }
        }

        /**
         * Invalidates the capability so holders of the LazyOptional no longer get previewData;
         * exceptions are swallowed because release also runs during eviction and clear.
         */
        private void release() {
            try {
                previewCapability.invalidate();
            } catch (RuntimeException ignored) {
                // Best-effort invalidation.
            }
        }

        @Override
        public String m_108564_() {
            // The null check matters because the RemotePlayer constructor runs before this class's
            // fields are assigned, so a call from there sees modelName as null.
            return modelName == null || modelName.isBlank() ? "default" : modelName;
        }

        @Override
        public ResourceLocation m_108560_() {
            // For the same reason, skinTexture can still be null during construction, so the
            // default skin is returned then.
            return skinTexture == null ? DefaultPlayerSkin.m_118626_() : skinTexture;
        }

        @Override
        @NotNull
        public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
            if (capability == StatsCapability.INSTANCE) {
                // previewCapability is null while the superclass constructor is running, since
                // field initializers run only after super returns.
                return previewCapability == null ? LazyOptional.empty() : previewCapability.cast();
            }
            return super.getCapability(capability, side);
        }
    }
}
