/*
 * Draws a posed player model in a GUI box to preview the form a reward option grants. render reads
 * the local player's stats, resolves race, group and form to a form config, and reuses fake
 * remote-player entities cached by race/group/form. The cache is flushed whenever the level, owner
 * id, character token, skin or model name changes. Each cached entity carries its own StatsData,
 * copied from the owner and then rewritten to the option's race and form, and serves it through
 * the stats capability so rendering reads the preview state. close releases every cached entity
 * and clears the owner fields.
 */
package com.dragonminez.champions.rewards.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.client.ClientOnlyEntityIds;
import com.dragonminez.champions.rewards.RewardChoiceView;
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Pose;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class RewardChoicePreview implements AutoCloseable {
	/**
	 * Insertion order makes the first entry the oldest created, which is what eviction relies on;
	 * after any insertion at most 16 entries remain.
	 */
	private final Map<String, Mannequin> mannequins = new LinkedHashMap<>();
	private ClientLevel level;
	private UUID ownerId;
	private String characterToken;
	private String modelName;
	private ResourceLocation skin;
	/**
	 * Set after the first caught failure so the warning is logged once per instance; close never
	 * resets it.
	 */
	private boolean failureLogged;

	/**
	 * Returns true only when a mannequin was drawn; false covers no player, a box under 30 pixels
	 * tall, a blank group or form, missing stats or form config, and any caught runtime failure.
	 */
	public boolean render(GuiGraphics graphics, int x, int y, int width, int height,
						   RewardChoiceView.Option option, boolean selected, float partialTick) {
		Minecraft minecraft = Minecraft.m_91087_();
		AbstractClientPlayer owner = minecraft.f_91074_;
		if (owner == null || !(owner.m_9236_() instanceof ClientLevel clientLevel)
				|| height < 30 || option.previewGroup().isBlank() || option.previewForm().isBlank()) {
			return false;
		}

		StatsData source = StatsProvider.get(StatsCapability.INSTANCE, owner).orElse(null);
		if (source == null) {
			return false;
		}

		// A blank preview race falls back to the owner's current race, so both the form lookup and
		// the cache key follow the player.
		String race = option.previewRace().isBlank()
				? source.getCharacter().getRaceName() : option.previewRace();
		FormConfig.FormData form = ConfigManager.getForm(race, option.previewGroup(), option.previewForm());
		if (form == null) {
			return false;
		}

		try {
			ResourceLocation ownerSkin = owner.m_108560_();
			String ownerModel = owner.m_108564_();
			String token = source.getPlayerQuestData().getRewardChoices().characterToken();
			if (ownerSkin == null) {
				ownerSkin = DefaultPlayerSkin.m_118626_();
			}
			// Drop cached mannequins whenever the owner's identity or appearance changed
			if (level != clientLevel || !Objects.equals(ownerId, owner.m_20148_())
					|| !Objects.equals(characterToken, token) || !Objects.equals(skin, ownerSkin)
					|| !Objects.equals(modelName, ownerModel)) {
				close();
				level = clientLevel;
				ownerId = owner.m_20148_();
				characterToken = token;
				skin = ownerSkin;
				modelName = ownerModel;
			}

			// Race is part of the key, so the same group and form under two races get separate
			// mannequins.
			String key = race + "/" + option.previewGroup() + "/" + option.previewForm();
			Mannequin mannequin = mannequins.get(key);
			if (mannequin == null) {
				// A name-based UUID is stable for the same owner, token and key, so a rebuilt
				// mannequin gets the same profile id.
				UUID profileId = UUID.nameUUIDFromBytes(("dragonminez-reward-preview:"
						+ ownerId + ":" + characterToken + ":" + key).getBytes(StandardCharsets.UTF_8));
				mannequin = ClientOnlyEntityIds.assign(
						new Mannequin(level, new GameProfile(profileId, "RewardPreview"), skin, modelName));
				mannequins.put(key, mannequin);
				// Evict the oldest mannequin once the cache grows past its limit
				if (mannequins.size() > 16) {
					Iterator<Map.Entry<String, Mannequin>> oldest = mannequins.entrySet().iterator();
					// The 17th insertion pushes out the first-inserted entry, and its capability
					// is invalidated before it leaves the map.
					oldest.next().getValue().release();
					oldest.remove();
				}
			}

			// prepare throttles its own copying, so calling it every frame is cheap.
			mannequin.prepare(owner, source, race, option.previewGroup(), option.previewForm());
			// Selected and unselected options turn 12 degrees in opposite directions around a base
			// yaw of 180; every yaw field below gets that same value and pitch is zeroed.
			float angle = selected ? 12.0F : -12.0F;
			mannequin.f_20883_ = mannequin.f_20884_ = 180.0F + angle;
			mannequin.m_146922_(180.0F + angle);
			mannequin.f_19859_ = mannequin.m_146908_();
			mannequin.m_146926_(0.0F);
			mannequin.f_19860_ = 0.0F;
			mannequin.f_20885_ = mannequin.f_20886_ = mannequin.m_146908_();

			// Forms scaled up on average are shrunk back: scaling {2.0, 1.5} averages 1.75, giving
			// 0.9375 / 1.75 ≈ 0.536; missing entries, non-finite averages or averages at most 1
			// leave 1.0.
			Float[] scaling = form.getModelScaling();
			float normalizeScale = 1.0F;
			if (scaling != null && scaling.length >= 2 && scaling[0] != null && scaling[1] != null) {
				float average = (scaling[0] + scaling[1]) / 2.0F;
				if (Float.isFinite(average) && average > 1.0F) {
					normalizeScale = 0.9375F / average;
				}
			}

			// Size is the smaller of 44% of the width and the height divided by 2.1, times the
			// normalisation, and never below 1. A 100x120 box gives min(44, 57.1) = 44.
			int scale = Math.max(1, Math.round(Math.min(width * 0.44F, height / 2.1F) * normalizeScale));
			Mannequin target = mannequin;
			Matrix4f pose = graphics.m_280168_().m_85850_().m_252922_();
			// The box corners are pushed through the current pose matrix so the rectangle handed
			// on uses transformed coordinates; floor and ceil widen it to whole pixels.
			Vector3f top = pose.transformPosition(new Vector3f(x, y, 0.0F));
			Vector3f bottom = pose.transformPosition(
					new Vector3f(x + width, y + height, 0.0F));
			graphics.m_280262_();
			graphics.m_280588_((int) Math.floor(top.x), (int) Math.floor(top.y),
					(int) Math.ceil(bottom.x), (int) Math.ceil(bottom.y));
			graphics.m_280168_().m_85836_();
			graphics.m_280168_().m_252880_(0.0F, 0.0F, 150.0F);
			// The previous flag is saved so the finally block restores it even if drawing throws.
			boolean previousPreviewMode = DMZSkinLayer.PREVIEW_MODE;
			DMZSkinLayer.PREVIEW_MODE = true;
			try {
				Quaternionf orientation = new Quaternionf().rotateZ((float) Math.PI);
				Quaternionf camera = new Quaternionf().rotateX(0.0F);
				// The model's anchor is centred horizontally and placed 2 pixels above the box's
				// bottom edge.
				PortraitRenderContext.run(() -> MenuFadeContext.runOpaque(() -> InventoryScreen.m_280432_(
						graphics, x + width / 2, y + height - 2, scale,
						orientation, camera, target)));
			} finally {
				graphics.m_280262_();
				DMZSkinLayer.PREVIEW_MODE = previousPreviewMode;
				graphics.m_280168_().m_85849_();
				graphics.m_280618_();
			}
			return true;
		} catch (RuntimeException unavailable) {
			if (!failureLogged) {
				failureLogged = true;
				LogUtil.warn(Env.CLIENT, "Reward mannequin preview unavailable: {}", unavailable.toString());
			}
			return false;
		}
	}

	/**
	 * Invalidates each mannequin's stats capability, empties the cache and forgets the owner
	 * fields, so the next render rebuilds from scratch.
	 */
	@Override
	public void close() {
		mannequins.values().forEach(Mannequin::release);
		mannequins.clear();
		level = null;
		ownerId = null;
		characterToken = null;
		skin = null;
		modelName = null;
	}

	/**
	 * Client-side player entity used only as a render target; its stats capability returns its own
	 * StatsData rather than any shared instance.
	 */
	private static final class Mannequin extends RemotePlayer {
		private final StatsData data;
		private final LazyOptional<StatsData> capability;
		private final ResourceLocation skin;
		private final String model;
		/**
		 * MIN_VALUE marks that nothing has been copied yet.
		 */
		private int copiedTick = Integer.MIN_VALUE;

		private Mannequin(ClientLevel level, GameProfile profile, ResourceLocation skin, String model) {
			super(level, profile);
			this.data = new StatsData(this);
			this.capability = LazyOptional.of(() -> this.data);
			this.skin = skin;
			this.model = model;
			m_20124_(Pose.STANDING);
			m_6853_(true);
			m_6034_(0.0, 0.0, 0.0);
		}

		private void prepare(AbstractClientPlayer owner, StatsData source, String race,
							 String group, String form) {
			// The owner's tick count is mirrored so the copy throttle below measures against the
			// owner's clock.
			this.f_19797_ = owner.f_19797_;
			// Re-copy the owner's data at most once every few ticks
			if (this.copiedTick == Integer.MIN_VALUE || this.f_19797_ < this.copiedTick
					|| this.f_19797_ - this.copiedTick >= 5) {
				this.data.getCharacter().copyFrom(source.getCharacter());
				var playerCharacter = this.data.getCharacter();
				// For a different race the appearance is replaced with that race's configured
				// defaults. Missing ids become 0 and missing colours use fixed hex fallbacks, so
				// features from the owner's own race are not carried over.
				if (!race.equalsIgnoreCase(source.getCharacter().getRaceName())) {
					RaceCharacterConfig defaults = ConfigManager.getRaceCharacter(race);
					playerCharacter.setRace(race);
					playerCharacter.setBodyType(defaults.getDefaultBodyType() == null
							? 0 : defaults.getDefaultBodyType());
					playerCharacter.setHairId(defaults.getDefaultHairType() == null
							? 0 : defaults.getDefaultHairType());
					playerCharacter.setEyesType(defaults.getDefaultEyesType() == null
							? 0 : defaults.getDefaultEyesType());
					playerCharacter.setNoseType(defaults.getDefaultNoseType() == null
							? 0 : defaults.getDefaultNoseType());
					playerCharacter.setMouthType(defaults.getDefaultMouthType() == null
							? 0 : defaults.getDefaultMouthType());
					playerCharacter.setTattooType(defaults.getDefaultTattooType() == null
							? 0 : defaults.getDefaultTattooType());
					playerCharacter.setBodyColor(color(defaults.getDefaultBodyColor(), "#F5D5A6"));
					playerCharacter.setBodyColor2(color(defaults.getDefaultBodyColor2(), "#F5D5A6"));
					playerCharacter.setBodyColor3(color(defaults.getDefaultBodyColor3(), "#F5D5A6"));
					playerCharacter.setHairColor(color(defaults.getDefaultHairColor(), "#000000"));
					playerCharacter.setEye1Color(color(defaults.getDefaultEye1Color(), "#000000"));
					playerCharacter.setEye2Color(color(defaults.getDefaultEye2Color(), "#000000"));
					playerCharacter.setAuraColor(color(defaults.getDefaultAuraColor(), "#FFFFFF"));
					playerCharacter.setHasSaiyanTail(Boolean.TRUE.equals(defaults.getHasSaiyanTail()));
					playerCharacter.setRenderHairBase(true);
					// When hair can't be used, the first non-blank head bone other than hair is
					// chosen, or an empty name when none exists.
					if (HairManager.canUseHair(playerCharacter)) {
						playerCharacter.setActiveHeadBone("hair");
					} else {
						String fallback = "";
						String[] bones = defaults.getHeadBones();
						if (bones != null) {
							for (String bone : bones) {
								if (bone != null && !bone.isBlank() && !bone.equalsIgnoreCase("hair")) {
									fallback = bone;
									break;
								}
							}
						}
						playerCharacter.setActiveHeadBone(fallback);
					}
				}
				// Both active forms are cleared first, so a form copied from the owner cannot
				// remain alongside the option's form.
				playerCharacter.clearActiveForm();
				playerCharacter.clearActiveStackForm();
				playerCharacter.setActiveForm(group, form);
				this.data.getStatus().setHasCreatedCharacter(true);
				this.data.getStatus().setAlive(true);
				// Tail visibility follows the owner only for the same race; otherwise it follows
				// the race's default tail flag.
				boolean sameRace = race.equalsIgnoreCase(source.getCharacter().getRaceName());
				this.data.getStatus().setTailVisible(sameRace
						? source.getStatus().isTailVisible() : playerCharacter.isHasSaiyanTail());
				// Android upgrade is set only for the human race, either when previewing the
				// androidforms group or when the owner is also human and already upgraded.
				this.data.getStatus().setAndroidUpgraded("human".equalsIgnoreCase(race)
						&& ("androidforms".equalsIgnoreCase(group)
						|| (sameRace && source.getStatus().isAndroidUpgraded())));
				// Charging, blocking, aura and flying are switched off regardless of the owner's
				// current state.
				this.data.getStatus().setActionCharging(false);
				this.data.getStatus().setChargingKi(false);
				this.data.getStatus().setBlocking(false);
				this.data.getStatus().setAuraActive(false);
				this.data.getSkills().setSkillActive("fly", false);
				if (this.m_21223_() < this.m_21233_()) {
					this.m_21153_(this.m_21233_());
				}
				this.m_6210_();
				// The tick is recorded only after a full copy, so a throw above makes the next
				// call try again.
				this.copiedTick = this.f_19797_;
			}
		}

		private static String color(String value, String fallback) {
			return value == null || value.isBlank() ? fallback : value;
		}

		/**
		 * Invalidating the lazy optional signals holders of the stats capability that it is gone.
		 */
		private void release() {
			this.capability.invalidate();
		}

		@Override
		public String m_108564_() {
			return this.model == null || this.model.isBlank() ? "default" : this.model;
		}

		@Override
		public ResourceLocation m_108560_() {
			return this.skin == null ? DefaultPlayerSkin.m_118626_() : this.skin;
		}

		@Override
		@NotNull
		public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability,
												 @Nullable Direction side) {
			// Only the stats capability is redirected to this entity's own data; all other
			// capabilities go to the player implementation.
			if (capability == StatsCapability.INSTANCE) {
				return this.capability == null ? LazyOptional.empty() : this.capability.cast();
			}
			return super.getCapability(capability, side);
		}
	}
}
