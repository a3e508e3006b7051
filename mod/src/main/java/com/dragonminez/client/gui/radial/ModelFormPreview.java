package com.dragonminez.client.gui.radial;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.forms.ChampionsFormsRegistry;
import com.dragonminez.client.gui.UtilityMenuScreen;
import com.dragonminez.client.gui.character.util.MenuFadeContext;
import com.dragonminez.client.render.PortraitRenderContext;
import com.dragonminez.client.render.layer.DMZSkinLayer;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.hair.HairManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;
import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

public final class ModelFormPreview {

    /**
     * Single cached mannequin, kept while the owner, level, model name and skin below still match
     * the local player.
     */
    private static PreviewPlayer previewPlayer;
    private static UUID previewOwner;
    private static ClientLevel previewLevel;
    private static String previewModelName;
    private static ResourceLocation previewSkin;
    /**
     * Last failure text, shown through failureMessage(); previewFailureLogged limits logging to
     * the first failure after a success or clear().
     */
    private static String previewFailure;
    private static boolean previewFailureLogged;

    private ModelFormPreview() {
    }

    /**
     * Shares its lock with setFailure, clearFailure and failureMessage; getOrCreatePreviewPlayer
     * also calls it before building a new mannequin.
     */
    public static synchronized void clear() {
        if (previewPlayer != null) {
            try {
                // Invalidating the capability makes any LazyOptional handed out for the old
                // mannequin report empty instead of keeping its stats reachable.
                previewPlayer.previewCapability.invalidate();
            } catch (RuntimeException ignored) {
                // Teardown errors are ignored.
            }
        }
        previewPlayer = null;
        previewOwner = null;
        previewLevel = null;
        previewModelName = null;
        previewSkin = null;
        previewFailure = null;
        previewFailureLogged = false;
    }

    public static synchronized String failureMessage() {
        return previewFailure;
    }

    /**
     * Resolves the form from config using the local player's race, or from the stack-form table
     * when preview.stack() is set. It returns quietly when there is no player, no stats, no
     * preview or no config entry, and passes draft false so nothing is pushed to
     * ChampionsFormsRegistry.
     */
    public static void render(GuiGraphics graphics, int x, int y, int scale, float mouseX, float mouseY, FormPreview preview) {
        Minecraft minecraft = Minecraft.m_91087_();
        LivingEntity player = minecraft.f_91074_;
        if (player == null) {
            return;
        }
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null || preview == null) {
            return;
        }

        String race = stats.getCharacter().getRaceName();
        FormConfig.FormData resolved = preview.stack() ? ConfigManager.getStackForm(preview.group(), preview.form()) : ConfigManager.getForm(race, preview.group(), preview.form());
        if (resolved == null) {
            return;
        }

        render(graphics, x, y, scale, mouseX, mouseY, new FormPreviewContext(race, preview.group(), preview.form(), preview.stack(), resolved), false);
    }

    /**
     * Entry for a context that already carries its form data; draft true makes that data visible
     * through ChampionsFormsRegistry while this one draw runs.
     */
    public static void render(GuiGraphics graphics, int x, int y, int scale, float mouseX, float mouseY, FormPreviewContext context) {
        render(graphics, x, y, scale, mouseX, mouseY, context, true);
    }

    private static void render(GuiGraphics graphics, int x, int y, int scale, float mouseX, float mouseY, FormPreviewContext context, boolean draft) {
        Minecraft minecraft = Minecraft.m_91087_();
        AbstractClientPlayer player = minecraft.f_91074_;
        if (player == null || context == null || !context.valid()) {
            return;
        }

        StatsData source = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (source == null) {
            return;
        }
        PreviewPlayer mannequin;
        try {
            mannequin = getOrCreatePreviewPlayer(player);
            // Null means the player is not in a ClientLevel; prepare returns false for an invalid
            // context or when copying the stats throws.
            if (mannequin == null || !mannequin.prepare(source, context)) {
                setFailure("Preview unavailable: mannequin could not be prepared", null);
                return;
            }
        } catch (RuntimeException exception) {
            setFailure("Preview unavailable: client model failed", exception);
            return;
        }

        int adjustedScale = adjustedScale(scale, context);
        // atan keeps both angles within about ±1.57 rad however far the mouse is. For example, a
        // mouse 40 px above y gives atan(1) ≈ 0.785, which tilts the camera by 0.785 × 20 ≈ 15.7
        // degrees.
        float xRotation = (float) Math.atan((y - mouseY) / 40.0);
        float yRotation = (float) Math.atan((x - mouseX) / 40.0);
        // The pose starts half a turn about Z and is composed with the camera tilt; the same
        // cameraOrientation is passed to InventoryScreen.m_280432_.
        Quaternionf pose = (new Quaternionf()).rotateZ((float) Math.PI);
        Quaternionf cameraOrientation = (new Quaternionf()).rotateX(xRotation * 20.0f * ((float) Math.PI / 180f));
        pose.mul(cameraOrientation);

        // With yRotation 0.785, f_20883_ becomes about 195.7 and m_146922_ receives about 211.4.
        // The second value is copied into the f_19859_, f_20885_ and f_20886_ fields so that all
        // of them agree.
        mannequin.f_20883_ = 180.0F + yRotation * 20.0F;
        mannequin.f_20884_ = mannequin.f_20883_;
        mannequin.m_146922_(180.0F + yRotation * 40.0F);
        mannequin.f_19859_ = mannequin.m_146908_();
        mannequin.m_146926_(-xRotation * 20.0F);
        mannequin.f_19860_ = mannequin.m_146909_();
        mannequin.f_20885_ = mannequin.m_146908_();
        mannequin.f_20886_ = mannequin.m_146908_();

        graphics.m_280262_();
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85837_(0.0D, 0.0D, 150.0D);
        // The previous flag value is saved so the finally block can put it back even when drawing
        // throws.
        boolean previousPreviewMode = DMZSkinLayer.PREVIEW_MODE;
        DMZSkinLayer.PREVIEW_MODE = true;
        AutoCloseable previewScope = null;
        try {
            // Only draft contexts open a registry scope; previewScope stays null otherwise, and
            // the finally block closes it only when it is set.
            if (draft) {
                previewScope = ChampionsFormsRegistry.pushPreview(
                        context.race(), context.group(), context.form(), context.stack(), context.data());
            }
            PortraitRenderContext.run(() -> MenuFadeContext.runOpaque(() ->
                    InventoryScreen.m_280432_(
                            graphics, x, y, adjustedScale, pose, cameraOrientation, mannequin)));
            // A successful draw clears the message and re-arms logging, so a later failure is
            // logged again.
            clearFailure();
        } catch (RuntimeException exception) {
            setFailure("Preview unavailable: render failed", exception);
        } finally {
            graphics.m_280262_();
            DMZSkinLayer.PREVIEW_MODE = previousPreviewMode;
            graphics.m_280168_().m_85849_();
            try {
                if (previewScope != null) {
                    previewScope.close();
                }
            } catch (Exception ignored) {
                // Errors while closing the preview scope are ignored.
            }
        }
    }

    /**
     * Always replaces the message, but logs only when previewFailureLogged was false, which keeps
     * a failure repeated every frame from flooding the log.
     */
    private static synchronized void setFailure(String message, RuntimeException exception) {
        previewFailure = message;
        if (!previewFailureLogged) {
            previewFailureLogged = true;
            if (exception == null) {
                LogUtil.warn(Env.CLIENT, "{}", message);
            } else {
                LogUtil.warn(Env.CLIENT, "{}: {}", message, exception.toString());
            }
        }
    }

    private static synchronized void clearFailure() {
        previewFailure = null;
        previewFailureLogged = false;
    }

    /**
     * Averages the first two model-scaling values and shrinks the scale only when that average
     * exceeds 1. For example, scaling {1.5, 2.5} averages 2.0, giving a factor of 0.9375 / 2.0 =
     * 0.46875, so a base of 30 becomes (int) 14.06 = 14. A missing or short array, or a null
     * entry, leaves the base scale unchanged.
     */
    private static int adjustedScale(int baseScale, FormPreviewContext context) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return baseScale;
        }
        float[] inverseScale = new float[]{1.0F};
        // Forms scaled above 1 are drawn smaller so the model stays in view.
        Float[] resolved = context.data() == null ? null : context.data().getModelScaling();
        if (resolved != null && resolved.length >= 2 && resolved[0] != null && resolved[1] != null) {
            float currentScale = (resolved[0] + resolved[1]) / 2.0F;
            if (currentScale > 1.0F) {
                inverseScale[0] = 0.9375F / currentScale;
            }
        }
        return (int) ((float) baseScale * inverseScale[0]);
    }

    private static PreviewPlayer getOrCreatePreviewPlayer(AbstractClientPlayer source) {
        // Returning null here makes render record the "mannequin could not be prepared" failure.
        if (!(source.m_9236_() instanceof ClientLevel level)) {
            return null;
        }

        String modelName;
        ResourceLocation skin;
        // If these lookups throw, the "default" model and the default skin are used instead; a
        // null skin falls back to the same default below.
        try {
            modelName = source.m_108564_();
            skin = source.m_108560_();
        } catch (RuntimeException ignored) {
            // Fall back to the default model and skin.
            modelName = "default";
            skin = DefaultPlayerSkin.m_118626_();
        }
        if (skin == null) {
            skin = DefaultPlayerSkin.m_118626_();
        }
        // Any change of owner UUID, level instance, model name or skin discards the old mannequin
        // through clear() and builds a new one.
        if (previewPlayer == null
                || !Objects.equals(previewOwner, source.m_20148_())
                || previewLevel != level
                || !Objects.equals(previewModelName, modelName)
                || !Objects.equals(previewSkin, skin)) {
            clear();
            // Keep one mannequin per local owner/level/skin.
            UUID id = UUID.nameUUIDFromBytes(("dragonminez-form-preview:" + source.m_20148_())
                    .getBytes(StandardCharsets.UTF_8));
            GameProfile profile = new GameProfile(id, source.m_36316_().getName() + "_preview");
            previewPlayer = new PreviewPlayer(level, profile, skin, modelName);
            previewOwner = source.m_20148_();
            previewLevel = level;
            previewModelName = modelName;
            previewSkin = skin;
        }
        return previewPlayer;
    }

    private static final class PreviewPlayer extends RemotePlayer {
        private final StatsData previewData;
        private final LazyOptional<StatsData> previewCapability;
        private final ResourceLocation skinTexture;
        private final String modelName;
        private StatsData preparedSource;
        private FormPreviewContext preparedContext;
        private int preparedTick = Integer.MIN_VALUE;

        private PreviewPlayer(ClientLevel level, GameProfile profile, ResourceLocation skinTexture, String modelName) {
            super(level, profile);
            // The stats are created with this mannequin as their owner and are supplied lazily
            // through previewCapability.
            this.previewData = new StatsData(this);
            this.previewCapability = LazyOptional.of(() -> previewData);
            this.skinTexture = skinTexture;
            this.modelName = modelName == null || modelName.isBlank() ? "default" : modelName;
            this.m_6034_(0.0D, 0.0D, 0.0D);
            this.m_20124_(Pose.STANDING);
            this.m_6853_(true);
        }

        /**
         * Returns true when the mannequin is ready to draw, either from a recent cached
         * preparation or after a fresh copy, and returns false on bad input or a runtime error.
         */
        private boolean prepare(StatsData source, FormPreviewContext context) {
            if (source == null || context == null || !context.valid()) {
                return false;
            }
            try {
                LocalPlayer wearer = Minecraft.m_91087_().f_91074_;
                if (wearer != null) {
                    // Copying the wearer's f_19797_ drives the five-tick reuse window below and
                    // keeps the mannequin's counter in step with the wearer.
                    this.f_19797_ = wearer.f_19797_;
                }
                // Show the wearer's equipment only inside the utility menu; elsewhere the mannequin is bare.
                if (wearer != null) {
                    // Each slot is replaced only when m_41728_ reports a difference, so an
                    // unchanged slot is not reassigned every frame.
                    for (EquipmentSlot slot : EquipmentSlot.values()) {
                        ItemStack item = Minecraft.m_91087_().f_91080_ instanceof UtilityMenuScreen
                                ? wearer.m_6844_(slot)
                                : ItemStack.f_41583_;
                        if (!ItemStack.m_41728_(this.m_6844_(slot), item)) {
                            this.m_8061_(slot, item.m_41777_());
                        }
                    }
                }
                // Reuse needs the same source object, equal race, group, form and stack values,
                // and the identical data object. It also needs f_19797_ to be within five ticks of
                // the last preparation: prepared at 100, the cache serves calls through 104, and a
                // call at 105 or after the counter goes backwards copies again.
                if (preparedSource == source
                        && preparedContext != null
                        && preparedContext.race().equals(context.race())
                        && preparedContext.group().equals(context.group())
                        && preparedContext.form().equals(context.form())
                        && preparedContext.stack() == context.stack()
                        && preparedContext.data() == context.data()
                        && f_19797_ >= preparedTick
                        && f_19797_ - preparedTick < 5) {
                    return true;
                }
                // The copy comes first so that the race, form and status overrides below change
                // only the mannequin's stats.
                previewData.copyFrom(source);
                Character character = previewData.getCharacter();
                // A blank context race means the source's own race, so no race defaults are
                // applied.
                String targetRace = context.race().isBlank() ? source.getCharacter().getRaceName() : context.race();
                if (!targetRace.equalsIgnoreCase(source.getCharacter().getRaceName())) {
                    // Seed the mannequin with the target race's default appearance.
                    applyRaceDefaults(character, targetRace);
                }
                // Both active forms are cleared so that only the previewed normal or stack form
                // remains set.
                character.clearActiveForm();
                character.clearActiveStackForm();
                if (context.stack()) {
                    character.setActiveStackForm(context.group(), context.form());
                } else {
                    character.setActiveForm(context.group(), context.form());
                }
                // These resets make sure the preview never shows a charging, blocking or flying
                // pose copied from the wearer.
                previewData.getStatus().setActionCharging(false);
                previewData.getStatus().setChargingKi(false);
                previewData.getStatus().setBlocking(false);
                previewData.getSkills().setSkillActive("fly", false);
                // Forms in the androidforms group are shown with the android upgrade flag switched
                // on.
                if ("androidforms".equalsIgnoreCase(context.group())) {
                    previewData.getStatus().setAndroidUpgraded(true);
                }
                previewData.updateTransformationSkillLimits(character.getRaceName());
                preparedSource = source;
                preparedContext = context;
                preparedTick = f_19797_;
                return true;
            } catch (RuntimeException ignored) {
                return false;
            }
        }

        private static void applyRaceDefaults(Character character, String race) {
            // A null or blank race becomes "human"; any other value is trimmed and lowercased
            // before the config lookup.
            String targetRace = race == null || race.isBlank() ? "human" : race.trim().toLowerCase();
            RaceCharacterConfig config = ConfigManager.getRaceCharacter(targetRace);
            character.setRace(targetRace);
            // Null numeric defaults become 0, and blank or null colours fall back to the fixed hex
            // values given here.
            character.setBodyType(config.getDefaultBodyType() == null ? 0 : config.getDefaultBodyType());
            character.setHairId(config.getDefaultHairType() == null ? 0 : config.getDefaultHairType());
            character.setEyesType(config.getDefaultEyesType() == null ? 0 : config.getDefaultEyesType());
            character.setNoseType(config.getDefaultNoseType() == null ? 0 : config.getDefaultNoseType());
            character.setMouthType(config.getDefaultMouthType() == null ? 0 : config.getDefaultMouthType());
            character.setTattooType(config.getDefaultTattooType() == null ? 0 : config.getDefaultTattooType());
            character.setBodyColor(defaultColor(config.getDefaultBodyColor(), "#F5D5A6"));
            character.setBodyColor2(defaultColor(config.getDefaultBodyColor2(), "#F5D5A6"));
            character.setBodyColor3(defaultColor(config.getDefaultBodyColor3(), "#F5D5A6"));
            character.setHairColor(defaultColor(config.getDefaultHairColor(), "#000000"));
            character.setEye1Color(defaultColor(config.getDefaultEye1Color(), "#000000"));
            character.setEye2Color(defaultColor(config.getDefaultEye2Color(), "#000000"));
            character.setAuraColor(defaultColor(config.getDefaultAuraColor(), "#FFFFFF"));
            character.setHasSaiyanTail(Boolean.TRUE.equals(config.getHasSaiyanTail()));
            character.setRenderHairBase(true);
            // The hair bone is used when HairManager allows hair. Otherwise the first non-blank
            // config head bone other than "hair" is used, or an empty string when there is none.
            if (HairManager.canUseHair(character)) {
                character.setActiveHeadBone("hair");
            } else {
                String firstExtraBone = "";
                String[] bones = config.getHeadBones();
                if (bones != null) {
                    for (String bone : bones) {
                        if (bone != null && !bone.isBlank() && !bone.equalsIgnoreCase("hair")) {
                            firstExtraBone = bone;
                            break;
                        }
                    }
                }
                character.setActiveHeadBone(firstExtraBone);
            }
        }

        private static String defaultColor(String value, String fallback) {
            return value == null || value.isBlank() ? fallback : value;
        }

        /**
         * Guards a null or blank modelName with "default", the same default the constructor
         * applies.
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
        public <T> @NotNull LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
            // Any renderer that reads the stats capability from the mannequin gets the prepared
            // preview data. All other capabilities go to the normal lookup, and an empty result is
            // returned only if previewCapability is null.
            if (capability == StatsCapability.INSTANCE) {
                return previewCapability == null ? LazyOptional.empty() : previewCapability.cast();
            }
            return super.getCapability(capability, side);
        }

    }
}
