/*
 * Draws the portrait-style player HUD: a framed bust of the player, health, ki, stamina and
 * posture bars, a transformation charge bar, form and race labels, battle power and a strip of
 * coin cells. Each frame `render` reads the player's stats, either exact values from the numeric
 * display snapshot or the local capability values. It turns them into 0..1 fractions and feeds
 * them to shared `CombatResourceMotion` instances for smoothing. It fills the single shared
 * `PortraitHudPanel.Model` and has `PortraitHudPanel` paint it through the `GamePen` adapter, in a
 * fixed back-to-front order. All state is static and assumes rendering happens on one thread, one
 * frame at a time.
 */
package com.dragonminez.client.gui.hud;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsHudDensity;
import com.dragonminez.champions.client.ChampionsNumericDisplayClientState;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.FaixaMoedasDock;
import com.dragonminez.champions.client.FusionClient;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.client.TpLimitClientState;
import com.dragonminez.champions.client.TransformationCamera;
import com.dragonminez.champions.combat.furia.client.FuriaNaBarra;
import com.dragonminez.champions.divino.visual.painel.MolduraDivina;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.sintonia.cliente.SintoniaTelaLimpa;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.MenuFadeContext;
import com.dragonminez.client.render.PortraitRenderContext;
import com.dragonminez.client.util.ChampionsExactDisplay;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.GeneralUserConfig;
import com.dragonminez.common.config.HudStyle;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Status;
import com.dragonminez.common.util.TransformationsHelper;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.fml.ModList;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ChampionsPortraitHUD {

	/**
	 * Builds a literal text component in the menu theme's current font, so measured widths and
	 * drawn glyphs use the same font.
	 */
	private static Component text(String value) {
		return Component.m_237113_(value)
				.m_130948_(Style.f_131099_.m_131150_(ChampionsMenuTheme.font()));
	}

	/**
	 * Returns value/max clamped to 0..1, or 0 when either input is NaN or infinite or max is not
	 * positive; for example 50/200 gives 0.25 and 300/200 gives 1.
	 */
	private static float ratio(float value, float max) {
		return Float.isFinite(value) && Float.isFinite(max) && max > 0f
				? Mth.m_14036_(value / max, 0f, 1f) : 0f;
	}

	/**
	 * Overlay entry point; it ignores the gui and partial tick and only forwards the graphics and
	 * screen size.
	 */
	public static final IGuiOverlay OVERLAY = (gui, graphics, partialTick, screenWidth, screenHeight) ->
			render(graphics, screenWidth, screenHeight);
	/**
	 * Smoothed bar states, one per resource; each is reset to a fresh value on a subject change or
	 * a fresh open, and advanced by frame time otherwise.
	 */
	private static final CombatResourceMotion HP = new CombatResourceMotion();
	private static final CombatResourceMotion KI = new CombatResourceMotion();

	private static final CombatResourceMotion STAMINA = new CombatResourceMotion();
	private static final CombatResourceMotion POSTURE = new CombatResourceMotion();

	private static final CombatResourceMotion TRANSFORM = new CombatResourceMotion();

	/**
	 * Tracks the timing of the posture-break effect and its label fade, driven by the nanosecond
	 * clock.
	 */
	private static final PostureBreakMotion POSTURE_BREAK = new PostureBreakMotion();
	/**
	 * UUID of the player last drawn; a different UUID forces every motion to reset.
	 */
	private static UUID subject;
	/**
	 * World object last seen, compared by identity so that changing worlds also forces a reset.
	 */
	private static Object world;
	/**
	 * Nanotime of the previous drawn frame; 0 means there was no previous frame, which triggers a
	 * reset and a zero dt.
	 */
	private static long previous;
	/**
	 * Nanotime at which the intro fade started; it restarts on reset or after a gap of more than
	 * one second.
	 */
	private static long opened;
	/**
	 * Guard set while the player entity is drawn into the bust, so a nested call to `render`
	 * returns at once.
	 */
	private static boolean renderingPortrait;
	/**
	 * Whether posture geometry was known last frame; posture only animates when it is known on two
	 * frames in a row.
	 */
	private static boolean previousPostureKnown;
	private static final PortraitHudPanel.Model MODEL = new PortraitHudPanel.Model();
	private static final PortraitHudAnim ANIM = new PortraitHudAnim();
	private static final PortraitHudGains GAINS = new PortraitHudGains();
	private static final ChampionsPortraitHUD.GamePen PEN = new ChampionsPortraitHUD.GamePen();
	/**
	 * Cache for `labels`: the key that built `formLabel`, plus the next-form label shown while
	 * charging.
	 */
	private static String formKey, formLabel, nextLabel;
	private static int nextAcc;
	/**
	 * Seconds at which the charge target was last looked up, so the lookup runs at most every 0.25
	 * s.
	 */
	private static double nextAt;
	private static final String TP_ICON = "championscore:textures/legacy/necrotempus/textures/icontp.png";
	/**
	 * Seconds of the last training-point limit request; the large negative start makes the first
	 * check always request.
	 */
	private static double tpAskedAt = -1e9;
	/**
	 * Lazily cached result of the mod-loaded check, which decides whether the TP cell gets an
	 * icon.
	 */
	private static Boolean coreLoaded;

	private static final int GREEN = -11145594, CYAN = -12331782, GOLD = -12455;
	private static final int TEXT = -1905166;

	/**
	 * Posture bar rectangle handed to the posture-break painter.
	 */
	private static final PortraitHudLayout.Bar POSTURE_BAR = new PortraitHudLayout.Bar(92, 60, 121, 5, 1);

	private ChampionsPortraitHUD() { }

	/**
	 * The first guard sets `previous` to 0 when the GUI is hidden, debug is shown or a screen is
	 * open. The next visible frame then counts as a fresh open, with a reset and the intro
	 * replaying.
	 */
	public static void render(GuiGraphics graphics, int screenWidth, int screenHeight) {
		Minecraft minecraft = Minecraft.m_91087_();
		GeneralUserConfig config = ConfigManager.getUserConfig();
		if (minecraft.f_91066_.f_92062_ || minecraft.f_91066_.f_92063_ || minecraft.f_91080_ != null) {
			previous = 0L;
			return;
		}
		// These exits leave `previous` untouched; the `renderingPortrait` check stops recursion
		// while the bust entity is being drawn.
		if (minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_ || minecraft.f_91066_.f_92063_
				|| renderingPortrait || config.getHudStyle() != HudStyle.PORTRAIT
				|| ChampionsCinematicClientState.isLocalHudHidden()) return;

		OverlayPacking.Box box = ChampionsOverlayFrame.slot("player");
		// With no slot assigned to the player panel, the HUD is treated as closed, so it reopens
		// with an intro.
		if (box == null) { previous = 0L; return; }
		Player player = FusionClient.hudPlayer();
		StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
			if (!data.getStatus().isHasCreatedCharacter()) return;
			boolean exact = ChampionsExactDisplay.exact(player);
			ChampionsNumericDisplayClientState.View display = ChampionsNumericDisplayClientState.get(player);
			// In exact mode a missing, non-exact or unavailable snapshot triggers a resync request
			// and is dropped. Everything below then sees null and shows the unavailable state.
			if (exact && (display == null || !display.exact()
					|| ChampionsNumericDisplayClientState.isSnapshotUnavailable(player))) {
				ChampionsNumericDisplayClientState.requestResync(player);
				display = null;
			}
			// In exact mode, a null display makes these ratios come from null values; in local
			// mode they come from the player's health and max-health attribute and the stats
			// capability.
			float health = exact
					? ChampionsExactDisplay.ratio(display == null ? null : display.currentHealth(),
							display == null ? null : display.maxHealth())
					: ratio(player.m_21223_(), (float) player.m_21133_(Attributes.f_22276_));
			float energy = exact
					? ChampionsExactDisplay.ratio(display == null ? null : display.currentKi(),
							display == null ? null : display.maxKi())
					: ratio(data.getResources().getCurrentEnergy(), data.getMaxEnergy());
			float stamina = exact
					? ChampionsExactDisplay.ratio(display == null ? null : display.currentStamina(),
							display == null ? null : display.maxStamina())
					: ratio(data.getResources().getCurrentStamina(), data.getMaxStamina());
			// In local mode posture counts as broken only when poise has reached 0 and the stun
			// effect is active; the accumulated value is passed as null.
			PortraitPostureState postureState = exact
					? PortraitPostureState.resolve(display == null ? null : display.postureRemaining(),
							display == null ? null : display.postureMaximum(),
							display == null ? null : display.postureAccumulated(),
							display != null && display.postureBroken())
					: PortraitPostureState.resolve(BigDecimal.valueOf(data.getResources().getCurrentPoise()),
							BigDecimal.valueOf(data.getMaxPoise()), null,
							data.getResources().getCurrentPoise() <= 0.0
									&& player.m_21023_(MainEffects.STUN.get()));
			boolean postureKnown = postureState.present();
			boolean postureGeometryKnown = postureState.known();
			boolean postureBroken = postureState.broken();
			float poise = postureState.fraction();
			long now = System.nanoTime();
			// A reset happens when the shown player or the world object changes; `previous == 0`
			// covers the first frame after a close.
			boolean reset = !player.m_20148_().equals(subject) || world != minecraft.f_91073_;
			if (reset || previous == 0L) {
				subject = player.m_20148_();
				world = minecraft.f_91073_;
				opened = now;
				HP.reset(health);
				KI.reset(energy);

				STAMINA.reset(stamina);
				POSTURE.reset(poise);
				POSTURE_BREAK.reset();
			}
			// A frame gap of more than one second replays the intro fade without snapping the
			// bars.
			if (now - previous > 1_000_000_000L) opened = now;
			// dt is capped at 0.25 s so a stall does not make bars jump. For example, a 0.6 s gap
			// gives 0.25, and the first frame gives 0.
			float dt = previous == 0L ? 0f : Math.min(0.25f, (now - previous) / 1_000_000_000f);
			previous = now;
			// While exact mode waits for a snapshot, the three main bars are held at 0 instead of
			// animating toward placeholder values.
			if (exact && display == null) {
				HP.reset(0f);
				KI.reset(0f);
				STAMINA.reset(0f);
			} else {
				HP.update(health, dt);
				KI.update(energy, dt);

				STAMINA.update(stamina, dt);
			}
			// Posture snaps whenever its geometry was unknown this frame or last frame, so it
			// never animates from a stale value.
			if (postureGeometryKnown && previousPostureKnown) POSTURE.update(poise, dt);
			else POSTURE.reset(poise);
			previousPostureKnown = postureGeometryKnown;
			POSTURE_BREAK.update(now, postureKnown && postureGeometryKnown, postureBroken);
			// The intro lasts 280 ms and is eased with smoothstep. For example, 140 ms gives t =
			// 0.5 and fade = 0.5·0.5·(3−1) = 0.5.
			float t = Mth.m_14036_((now - opened) / 280_000_000f, 0f, 1f);
			float fade = t * t * (3f - 2f * t);
			float scale = ChampionsHudDensity.retrato(screenWidth);
			int x = box.x(), y = box.y();
			// The shader colour is cloned so the finally block can restore exactly what was set
			// before this HUD drew.
			float[] color = RenderSystem.getShaderColor().clone();
			// The pending batch is flushed before the scissor changes, so earlier draws are not
			// clipped to this box.
			graphics.m_280262_();
			graphics.m_280588_(box.x(), box.y(), box.x() + box.width(), box.y() + box.height());
			graphics.m_280168_().m_85836_();
			graphics.m_280168_().m_252880_(x, y, 0f);
			graphics.m_280168_().m_85841_(scale, scale, 1f);
			// Damage from the health motion, scaled by the fight camera, later shifts the bust
			// left and down.
			float offset = HP.damage() * FightCamera.cameraScale();
			MenuFadeContext.begin(fade);
			graphics.m_280246_(1f, 1f, 1f, 1f);
			try {
				// A non-zero `FaixaMoedasDock` extension makes the reported bounds taller and
				// turns on the coin row.
				int strip = FaixaMoedasDock.extensao();
				ChampionsHudBounds.report(HudStyle.PORTRAIT,
						graphics, 0f, 0f, 220f, 88 + strip);
				boolean fx = config.getCinematicScreenEffects();
				// Particle count comes from the quality setting: LOW gives 0, MEDIUM gives 3 and
				// any other value gives 5. A shake intensity of exactly 0 forces 0.
				int particles = "LOW".equals(config.getCinematicQuality()) ? 0
						: "MEDIUM".equals(config.getCinematicQuality()) ? 3 : 5;
				if (config.getCinematicShakeIntensity() == 0.0) particles = 0;
				double seconds = now / 1e9;
				// `opened == now` holds only on frames where the intro just restarted. Gains and
				// the TP request timer clear only on a real reset, while the form and next-form
				// caches clear on every restart.
				if (opened == now) {
					ANIM.reset(seconds);
					if (reset) { GAINS.reset(); tpAskedAt = -1e9; }
					formKey = null; nextLabel = null;
				}
				PortraitHudPanel.Model model = MODEL;
				com.dragonminez.common.stats.character.Character character = data.getCharacter();
				model.time = seconds;
				model.intro = ANIM.intro(seconds);
				model.effects = fx;
				model.particles = particles;
				// Size of one design unit in physical pixels: HUD scale times GUI scale.
				model.px = (float) (scale * minecraft.m_91268_().m_85449_());
				model.fontTexels = ChampionsMenuTheme.FONT.equals(ChampionsMenuTheme.font()) ? 1 : 2;
				// Numbers need advanced descriptions on and hidden numbers off, while the release
				// number only needs numbers not hidden.
				model.numbers = !config.getHideHudNumbers() && config.getAdvancedDescription();
				model.releaseNumber = !config.getHideHudNumbers();
				model.hp = HP;
				model.ki = KI;

				model.stamina = STAMINA;
				model.posture = POSTURE;
				model.showKi = !SintoniaTelaLimpa.semKi();
				model.hasPosture = postureKnown;
				model.postureBroken = postureBroken;
				model.postureKnown = postureGeometryKnown;
				model.kiNumberAlpha = FuriaNaBarra.raiaNumero();
				model.name = player.m_36316_().getName();

				model.theme = ANIM.theme(theme(data), seconds);
				model.flash = ANIM.flash(seconds);
				labels(model, data);
				float charge = Mth.m_14036_(data.getResources().getActionCharge() / 100f, 0f, 1f);
				boolean recovering = TransformationCamera.recovering();

				float transactual = recovering ? TransformationCamera.recoveryFraction() : charge;
				// The transform bar snaps when charge drops to 0 or on reset, so it empties at
				// once but still animates while filling. During recovery it shows the camera's
				// recovery fraction instead of the charge.
				if (reset || transactual <= 0f) TRANSFORM.reset(transactual);
				else TRANSFORM.update(transactual, dt);
				model.charge = TRANSFORM.front();
				model.cooling = recovering;
				model.kiGlow = ANIM.kiGlow(
						data.getStatus().isChargingKi() || data.getStatus().isActionCharging(),
						model.theme.flames(), seconds);
				if (charge > 0f && !recovering) {
					// The charge target is looked up again after 0.25 s, or if the clock went
					// backwards. When nothing charges, all three fields clear so the next charge
					// looks up at once.
					if (seconds - nextAt > 0.25 || seconds < nextAt) {
						nextAt = seconds; nextLabel = null; nextAcc = 0;
						TransformationsHelper.ChargeTarget target =
								TransformationsHelper.chargeTarget(data);
						if (target != null) {
							nextLabel = upper(target.displayName(character.getRaceName()).getString());
							nextAcc = PortraitHudTheme.hex(target.form().getAuraColor(), 0);
						}
					}
				} else { nextLabel = null; nextAcc = 0; nextAt = 0.0; }
				model.nextLabel = nextLabel;
				model.nextAcc = nextAcc;
				model.release = data.getResources().getPowerRelease();
				// Text fields are cleared every frame so they stay null when numbers are off.
				model.bp = null; model.staText = null; model.kiText = null; model.hpText = null;
				if (model.numbers) {
					boolean percent = config.getAdvancedDescriptionPercentage();
					model.hpText = number(health, exact,
							display == null ? null : display.currentHealth(),
							display == null ? null : display.maxHealth(),
							player.m_21223_(), data.getMaxHealth(), percent);
					model.kiText = number(energy, exact,
							display == null ? null : display.currentKi(),
							display == null ? null : display.maxKi(),
							data.getResources().getCurrentEnergy(), data.getMaxEnergy(), percent);
					model.staText = number(stamina, exact,
							display == null ? null : display.currentStamina(),
							display == null ? null : display.maxStamina(),
							data.getResources().getCurrentStamina(), data.getMaxStamina(), percent);
					// Exact mode with no snapshot leaves the power null, which shows the
					// unavailable text. A null from `PortraitHudPower.format` falls back to the
					// compact form.
					BigDecimal power = exact ? display == null ? null : display.battlePower()
							: BigDecimal.valueOf(data.getBattlePowerExact());
					String powerText = exact && display == null ? null : PortraitHudPower.format(power);
					if (powerText == null) powerText = power == null
							? ChampionsExactDisplay.unavailableText() : ChampionsExactDisplay.compact(power);
					double target = power == null ? Double.NaN : power.doubleValue();
					// The shown power counts toward the target over time; while it differs, the
					// counted value is formatted instead of the final one.
					double shown = ANIM.battlePower(target, seconds);
					boolean counting = Double.isFinite(shown) && shown != target;
					String counted = counting ? PortraitHudPower.format(shown) : powerText;
					model.bp = ANIM.battlePowerText(counted == null ? powerText : counted,
							counting, seconds);
					model.bpFlash = ANIM.bpFlash(seconds);
					model.bpUp = ANIM.bpUp();
				}
				float passive = MolduraDivina.passivaDoRetrato();
				model.passive = passive;
				model.passivePulse = ANIM.passivePulse(passive, seconds);
				model.row = strip > 0;
				coins(model, data, exact, display, seconds);
				model.chips = model.row ? GAINS.chips(model.cells, seconds) : List.of();
				PEN.graphics = graphics;
				RenderSystem.enableBlend();
				// Paint order is the back of the panel, the bars, the ki overlay, the bar tops,
				// posture, gains, the bust and then the front layer. Each later call draws over
				// the earlier ones.
				PortraitHudPanel.back(PEN, model);
				PortraitHudPanel.resourcesBars(PEN, model);
				graphics.m_280262_();
				graphics.m_280168_().m_85836_();
				try {
					graphics.m_280168_().m_252880_(
							PortraitHudPanel.KI.x(), PortraitHudPanel.KI.y(), 0f);
					// The local frame is moved to the KI bar and scaled so a 129×10 area maps onto
					// the bar's size. It is then shifted by (−57, −40) before
					// `FuriaNaBarra.retrato` draws.
					graphics.m_280168_().m_85841_(
							PortraitHudPanel.KI.w() / 129f, PortraitHudPanel.KI.h() / 10f, 1f);
					graphics.m_280168_().m_252880_(-57f, -40f, 0f);
					FuriaNaBarra.retrato(graphics, fade);
				} finally {
					graphics.m_280168_().m_85849_();
				}
				PortraitHudPanel.resourcesTop(PEN, model);
				if (postureKnown) {
					if (fx) {
						PortraitHudPainter.postureBreak(graphics, POSTURE_BAR,
								POSTURE_BREAK.progress(now), config.getCinematicShakeIntensity() <= 0.0,
								"LOW".equals(config.getCinematicQuality()));
					}
					// The broken-posture plate and label are drawn only while their fade alpha is
					// above 0.02.
					float last = POSTURE_BREAK.labelAlpha(now);
					if (last > 0.02f) {
						ChampionsMenuTheme.plate(graphics, 60, 71, 155, 11, 3,
								ChampionsMenuTheme.alpha(-14410974, last * 0.94f));
						graphics.m_280509_(61, 73, 62, 80, ChampionsMenuTheme.alpha(-21109, last));
						String label = Component.m_237115_("hud.dragonminez.champions.posture_broken").getString();
						float backoff = PortraitHudPanel.sharp(model, 3.5f);
						// The text scale is capped so the label fits in 145 units. For example, a
						// label 200 wide with backoff 1 draws at 0.725.
						PEN.text(label, 66f, 76.5f - backoff * 3.5f,
								Math.min(backoff, 145f / Math.max(1f, PEN.width(label))),
								ChampionsMenuTheme.alpha(-16994, last), true);
					}
				}
				PortraitHudPanel.gains(PEN, model);
				graphics.m_280168_().m_85836_();
				try {
					graphics.m_280168_().m_85837_(PortraitHudPanel.bustShift(model) - offset * 0.9, offset * 0.5, 0.0);
					portrait(graphics, player);
				} finally { graphics.m_280168_().m_85849_(); }
				graphics.m_280168_().m_85836_();
				try {
					// The front layer is pushed to z 200 so it covers the entity drawn in the
					// bust.
					graphics.m_280168_().m_252880_(0f, 0f, 200f);
					RenderSystem.enableBlend();
					PortraitHudPanel.bustFront(PEN, model);
					PortraitHudPanel.flash(PEN, model);
					graphics.m_280262_();
				} finally { graphics.m_280168_().m_85849_(); }
				graphics.m_280168_().m_85836_();
				try {
					graphics.m_280168_().m_252880_(-4.5f, -3f, 0f);
					FuriaNaBarra.retratoPorCima(graphics, fade);
				} finally { graphics.m_280168_().m_85849_(); }
			} finally {
				// Cleanup runs even if painting throws: flush, end the fade, restore the saved
				// colour, pop the outer pose and drop the scissor.
				graphics.m_280262_();
				MenuFadeContext.end();
				graphics.m_280246_(color[0], color[1], color[2], color[3]);
				graphics.m_280168_().m_85849_();
				graphics.m_280618_();
			}
		});
	}

	/**
	 * Builds the coin row cells and the training-point cap fraction. `tpFraction` of −1 and a null
	 * `tpCap` mean no cap display.
	 */
	private static void coins(PortraitHudPanel.Model model, StatsData data,
	                          boolean exact, ChampionsNumericDisplayClientState.View display, double now) {
		model.tpFraction = -1f;
		model.tpCap = null;
		if (!model.row) { model.cells = List.of(); return; }
		List<String[]> raw = FaixaMoedasDock.celulas();
		List<String[]> cells = new ArrayList<>(raw.size() + 1);
		boolean hasTp = false;
		// Raw cells with fewer than three entries or a null id are dropped; any cell with id "tp"
		// means the dock already provides training points.
		for (String[] cell : raw) if (cell != null && cell.length >= 3 && cell[0] != null) {
			cells.add(cell);
			if ("tp".equals(cell[0])) hasTp = true;
		}
		BigDecimal trainingPoints = null;
		if (!hasTp) {
			// Local training points are clamped at 0, and NaN or infinite values count as 0.
			trainingPoints = exact ? display == null ? null : display.trainingPoints()
					: BigDecimal.valueOf(Math.max(0f, Float.isFinite(
							data.getResources().getTrainingPoints()) ? data.getResources()
							.getTrainingPoints() : 0f));
			if (coreLoaded == null) coreLoaded = ModList.get().isLoaded("championscore");
			// The synthetic TP cell goes at index min(1, size): first when the list is empty,
			// otherwise second. Its entries are the id, the icon path or null, and the value text.
			cells.add(Math.min(1, cells.size()), new String[]{"tp",
					coreLoaded ? TP_ICON : null, trainingPoints == null
					? ChampionsExactDisplay.unavailableText()
					: ChampionsExactDisplay.compact(trainingPoints)});
		}
		model.cells = GAINS.update(cells, now);
		// The cap is requested at most once per 60 s, or again when the clock went backwards.
		if (now - tpAskedAt > 60.0 || now < tpAskedAt) {
			tpAskedAt = now;
			TpLimitClientState.request();
		}
		BigInteger cap = TpLimitClientState.cap();
		if (cap == null || cap.signum() <= 0) return;
		model.tpCap = ChampionsExactDisplay.compact(new BigDecimal(cap));
		double shown = trainingPoints == null ? Double.NaN : trainingPoints.doubleValue();
		// When the dock supplies TP, its displayed cell value replaces the local count for the
		// fraction.
		if (hasTp) for (PortraitHudGains.Cell cell : model.cells)
			if ("tp".equals(cell.id())) shown = PortraitHudGains.number(cell.value());
		// The fraction is clamped to 0..1; for example, 250 points against a cap of 1000 gives
		// 0.25.
		if (Double.isFinite(shown))
			model.tpFraction = (float) Math.max(0, Math.min(1, shown / cap.doubleValue()));
	}

	/**
	 * Picks the panel theme from the active form, stack form and aura state. The form's aura
	 * colour wins unless it is null or empty, in which case the character's aura colour is used.
	 */
	private static PortraitHudTheme theme(StatsData data) {
		com.dragonminez.common.stats.character.Character character = data.getCharacter();
		Status status = data.getStatus();
		FormConfig.FormData form = character.hasActiveForm() ? character.getActiveFormData() : null;
		FormConfig.FormData stack = character.getActiveStackFormData();
		boolean shown = status.isAuraActive() || status.isPermanentAura()
				|| status.isChargingKi() || status.isActionCharging();
		String aura = form == null || form.getAuraColor() == null || form.getAuraColor().isEmpty()
				? character.getAuraColor() : form.getAuraColor();
		boolean formGod = false;
		if (form != null) {
			String group = String.valueOf(character.getActiveFormGroup()).toLowerCase(Locale.ROOT);
			FormConfig configured = ConfigManager.getFormGroup(character.getRaceName(),
					character.getActiveFormGroup());
			// A form counts as god when its group name or its configured form type contains "god",
			// ignoring case.
			formGod = group.contains("god") || configured != null
					&& String.valueOf(configured.getFormType()).toLowerCase(Locale.ROOT).contains("god");
		}
		// Intensity: with no form, 0.7 when the aura shows and 0 otherwise. With a form, 1 when
		// the aura shows, 0.42 for a god form with aura presence, and 0.2 otherwise.
		float intensity = form == null ? shown ? 0.7f : 0f
				: shown ? 1f : formGod && status.isAuraPresence() ? 0.42f : 0.2f;
		int fusion = stack != null ? PortraitHudTheme.hex(stack.getAuraColor(), 16730682) : 0;
		return PortraitHudTheme.of(form != null, PortraitHudTheme.hex(aura, 16777215),
				intensity, form != null && Boolean.TRUE.equals(form.getHasLightnings()),
				PortraitHudTheme.hex(form == null ? null : form.getLightningColor(), 0), formGod, fusion,
				form == null ? "base" : character.getActiveFormGroup() + "." + character.getActiveForm());
	}

	/**
	 * Recomputes translated labels only when the race, form, stack form or language code changes.
	 * On a hit it only copies the cached form label.
	 */
	private static void labels(PortraitHudPanel.Model model, StatsData data) {
		com.dragonminez.common.stats.character.Character character = data.getCharacter();
		String race = String.valueOf(character.getRaceName()).toLowerCase(Locale.ROOT);
		String key = race + "|" + character.getActiveFormGroup() + "." + character.getActiveForm()
				+ "|" + character.getActiveStackFormGroup() + "." + character.getActiveStackForm()
				+ "|" + Minecraft.m_91087_().f_91066_.f_92075_;
		if (key.equals(formKey)) { model.formLabel = formLabel; return; }
		formKey = key;
		FormConfig.FormData form = character.hasActiveForm() ? character.getActiveFormData() : null;
		// Label precedence is the active form, then the stack form, then the base form key.
		if (form != null)
			formLabel = upper(Component.m_237115_(TransformationsHelper.formDisplayKey(race,
					character.getActiveFormGroup(), form.getName())).getString());
		else if (character.getActiveStackFormData() != null)
			formLabel = upper(TransformationsHelper.stackFormDisplayName(
					character.getActiveStackFormGroup(), character.getActiveStackForm()).getString());
		else formLabel = upper(Component.m_237115_("forms.dragonminez.base").getString());
		// Static labels are written into the shared `MODEL` only on a cache miss; they keep their
		// values on later frames.
		MODEL.race = upper(Component.m_237115_("race.dragonminez." + race).getString());
		MODEL.lblVida = upper(Component.m_237115_("gui.dragonminez.character_stats.health").getString());
		MODEL.lblPoder = upper(Component.m_237115_("torneio.criar.poder").getString());
		MODEL.lblPostura = Component.m_237115_("hud.dragonminez.champions.posture").getString();
		MODEL.lblPronto = upper(Component.m_237115_("mundo.trilho.pronto").getString());
		MODEL.lblPassiva = upper(Component.m_237115_("screen.dragonminez.entrada.cri.passiva").getString());
		model.formLabel = formLabel;
	}

	/**
	 * Exact mode needs both values, or shows the unavailable text. Percent mode rounds the
	 * fraction, so 0.456 gives "46%"; otherwise it gives "current / max" in compact form.
	 */
	private static String number(float fraction, boolean exact, BigDecimal current, BigDecimal maximum,
			float fallbackCurrent, float fallbackMaximum, boolean percentage) {
		return exact
				? current == null || maximum == null ? ChampionsExactDisplay.unavailableText()
				: percentage ? Math.round(fraction * 100f) + "%"
				: ChampionsExactDisplay.compact(current) + " / " + ChampionsExactDisplay.compact(maximum)
				: percentage ? Math.round(fraction * 100f) + "%"
				: ChampionsHUD.compactResourceNumber(fallbackCurrent) + " / "
				+ ChampionsHUD.compactResourceNumber(fallbackMaximum);
	}

	/**
	 * Strips formatting codes and upper-cases with the root locale, so output does not depend on
	 * the system locale. Null becomes the empty string.
	 */
	private static String upper(String value) {
		String formatted = value == null ? "" : ChatFormatting.m_126649_(value);
		return formatted == null ? "" : formatted.toUpperCase(Locale.ROOT);
	}

	/**
	 * Draws the player's bust clipped to a 50×61 area. The local corners (4,4) and (54,65) go
	 * through the current pose to get the screen scissor.
	 */
	private static void portrait(GuiGraphics graphics, Player player) {
		Matrix4f matrix = graphics.m_280168_().m_85850_().m_252922_();
		Vector3f min = matrix.transformPosition(new Vector3f(4f, 4f, 0f));
		Vector3f max = matrix.transformPosition(new Vector3f(54f, 65f, 0f));
		graphics.m_280262_();
		graphics.m_280588_((int) min.x, (int) min.y, (int) Math.ceil(max.x), (int) Math.ceil(max.y));
		// Body, head and view angles are saved so the forced pose below can be undone in the
		// finally block.
		float oldBody = player.f_20883_, oldBodyO = player.f_20884_, oldYaw = player.m_146908_(), oldPitch = player.m_146909_();
		float oldHead = player.f_20885_, oldHeadO = player.f_20886_, oldYawO = player.f_19859_, oldPitchO = player.f_19860_;
		try {
			renderingPortrait = true;
			// Yaw is forced to 180 and pitch to 0 for the body, head and previous-frame values, so
			// interpolation cannot drift the bust.
			player.f_20884_ = 180f; player.f_20883_ = 180f; player.m_146922_(180f); player.f_19859_ = 180f;
			player.m_146926_(0f); player.f_19860_ = 0f; player.f_20886_ = 180f; player.f_20885_ = 180f;
			float[] modelScale = {1f};
			StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
				Float[] scaling = data.getCharacter().getResolvedModelScaling();
				// Large models are shrunk. For example, scaling 1.5 and 1.5 gives 0.9375/1.5 =
				// 0.625 and a draw size of round(39·0.625) = 24; the size never drops below 8.
				float largest = (scaling[0] + scaling[1]) / 2f;
				if (largest > 1f) modelScale[0] = 0.9375f / largest;
			});
			PortraitRenderContext.runBust(() -> InventoryScreen.m_280432_(graphics, 29,
					96, Math.max(8, Math.round(39f * modelScale[0])), new Quaternionf().rotateZ((float) Math.PI).rotateX(0.16f),
					new Quaternionf().rotateX(0.16f), player));
		} finally {
			player.f_20883_ = oldBody; player.f_20884_ = oldBodyO; player.m_146922_(oldYaw); player.m_146926_(oldPitch);
			player.f_20885_ = oldHead; player.f_20886_ = oldHeadO; player.f_19859_ = oldYawO; player.f_19860_ = oldPitchO;
			renderingPortrait = false;
			graphics.m_280262_();
			graphics.m_280618_();
			graphics.m_280246_(1f, 1f, 1f, 1f);
		}
	}

	/**
	 * Adapts the panel's drawing calls to GuiGraphics. `graphics` must be set before each frame's
	 * painting, and icon locations and widths are cached per texture string.
	 */
	private static final class GamePen implements PortraitHudPanel.Pen {
		GuiGraphics graphics;
		private final Map<String, ResourceLocation> icons = new HashMap<>();
		private final Map<String, Integer> texels = new HashMap<>();

		@Override
		public void quad(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4,
				int color1, int color2, int color3, int color4) {
			VertexConsumer vc = graphics.m_280091_().m_6299_(RenderType.m_285907_());
			Matrix4f pose = graphics.m_280168_().m_85850_().m_252922_();
			// This is twice the signed (shoelace) area. Its sign picks the vertex order, so the
			// quad is emitted with the same winding whichever way the caller ordered its corners.
			float area = (x1 * y2 - x2 * y1) + (x2 * y3 - x3 * y2) + (x3 * y4 - x4 * y3) + (x4 * y1 - x1 * y4);
			if (area >= 0f) {
				point(vc, pose, x1, y1, color1);
				point(vc, pose, x4, y4, color4);
				point(vc, pose, x3, y3, color3);
				point(vc, pose, x2, y2, color2);
			} else {
				point(vc, pose, x1, y1, color1);
				point(vc, pose, x2, y2, color2);
				point(vc, pose, x3, y3, color3);
				point(vc, pose, x4, y4, color4);
			}
		}

		private static void point(VertexConsumer vc, Matrix4f pose, float x, float y, int c) {
			// Unpacks ARGB into separate red, green, blue and alpha channels for the vertex.
			vc.m_252986_(pose, x, y, 0f).m_6122_(c >> 16 & 255, c >> 8 & 255, c & 255, c >>> 24 & 255).m_5752_();
		}

		@Override
		public float width(String value) {
			return value == null || value.isEmpty() ? 0f
					: Minecraft.m_91087_().f_91062_.m_92852_(ChampionsPortraitHUD.text(value));
		}

		/**
		 * Translates to (x, y), adjusted so the resulting screen origin lands on the physical
		 * pixel grid. For example, scale 1, offset 10.3, x = 5 and GUI scale 2 snap 15.3 to 15.5,
		 * so it translates by 5.2.
		 */
		private void pixel(float x, float y) {
			Matrix4f pose = graphics.m_280168_().m_85850_().m_252922_();
			float sx = pose.m00(), sy = pose.m11();
			float dx = sx * x + pose.m30(), dy = sy * y + pose.m31();
			double grid = Math.max(1.0, Minecraft.m_91087_().m_91268_().m_85449_());
			float ox = (float) (Math.round(dx * grid) / grid);
			float oy = (float) (Math.round(dy * grid) / grid);
			graphics.m_280168_().m_252880_(x + (Math.abs(sx) > 1e-6f ? (ox - dx) / sx : 0f),
					y + (Math.abs(sy) > 1e-6f ? (oy - dy) / sy : 0f), 0f);
		}

		@Override
		public void text(String value, float x, float y, float scale, int color, boolean shadow) {
			// Text with alpha below 8 out of 255 is skipped as invisible.
			if (value == null || value.isEmpty() || color >>> 24 < 8) return;
			graphics.m_280168_().m_85836_();
			try {
				pixel(x, y);
				graphics.m_280168_().m_85841_(scale, scale, 1f);
				graphics.m_280614_(Minecraft.m_91087_().f_91062_,
						ChampionsPortraitHUD.text(value), 0, 0, color, shadow);
			} finally {
				graphics.m_280168_().m_85849_();
			}
		}

		@Override
		public int iconTexels(String texture) {
			// Returns a texture's pixel width for scaling. The fallback of 9 is used for a null
			// path, a missing resource, a short or unreadable header, or a width outside 1..512.
			if (texture == null) return 9;
			return texels.computeIfAbsent(texture, key -> {
				try {
					ResourceLocation location = ResourceLocation.m_135820_(key);
					Optional<Resource> resource =
							location == null ? Optional.empty()
									: Minecraft.m_91087_().m_91098_().m_213713_(location);
					if (resource.isEmpty()) return 9;
					try (InputStream input = resource.get().m_215507_()) {
						byte[] head = input.readNBytes(24);
						if (head.length < 24) return 9;
						// PNG header: image width is stored big-endian at bytes 16..19
						int width = (head[16] & 255) << 24 | (head[17] & 255) << 16
								| (head[18] & 255) << 8 | head[19] & 255;
						return width > 0 && width <= 512 ? width : 9;
					}
				} catch (Exception ignored) {
					return 9;
				}
			});
		}

		@Override
		public void icon(String texture, float x, float y, float size, float alpha) {
			if (texture == null || alpha <= 0.02f) return;
			graphics.m_280168_().m_85836_();
			try {
				// A path that does not parse gives null; it is not cached, and the icon is
				// skipped.
				ResourceLocation id = icons.computeIfAbsent(texture, ResourceLocation::m_135820_);
				if (id == null) return;
				int icon = Math.max(1, iconTexels(texture));
				pixel(x, y);
				// The texture is scaled so its full texel width fills `size`; for example, 16
				// texels at size 8 scale by 0.5.
				graphics.m_280168_().m_85841_(size / icon, size / icon, 1f);
				graphics.m_280246_(1f, 1f, 1f, alpha);
				graphics.m_280163_(id, 0, 0, 0f, 0f, icon, icon, icon, icon);
			} catch (RuntimeException error) {
				// a broken icon is skipped
			} finally {
				// Colour, pose and blend are restored on every path, including an early return and
				// a skipped broken icon.
				graphics.m_280246_(1f, 1f, 1f, 1f);
				graphics.m_280168_().m_85849_();
				RenderSystem.enableBlend();
			}
		}
	}
}
