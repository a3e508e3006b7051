// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.io.File;
import java.util.EnumMap;
import java.util.Map;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.ChatVisiblity;

/** The game options: plain values and the key mappings, as set. */
public class Options {
	public final KeyMapping f_92085_ = new KeyMapping("key.forward", 87, "key.categories.movement");
	public final KeyMapping f_92086_ = new KeyMapping("key.left", 65, "key.categories.movement");
	public final KeyMapping f_92087_ = new KeyMapping("key.back", 83, "key.categories.movement");
	public final KeyMapping f_92088_ = new KeyMapping("key.right", 68, "key.categories.movement");
	public final KeyMapping f_92089_ = new KeyMapping("key.jump", 32, "key.categories.movement");
	public final KeyMapping f_92090_ = new KeyMapping("key.sneak", 340, "key.categories.movement");
	public final KeyMapping f_92091_ = new KeyMapping("key.sprint", 341, "key.categories.movement");
	public final KeyMapping f_92092_ = new KeyMapping("key.inventory", 69, "key.categories.inventory");
	public final KeyMapping f_92093_ = new KeyMapping("key.swapOffhand", 70, "key.categories.inventory");
	public final KeyMapping f_92094_ = new KeyMapping("key.drop", 81, "key.categories.inventory");
	public final KeyMapping f_92095_ = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
	public final KeyMapping f_92096_ = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
	public final KeyMapping f_92097_ = new KeyMapping("key.pickItem", InputConstants.Type.MOUSE, 2, "key.categories.gameplay");
	public final KeyMapping f_92098_ = new KeyMapping("key.chat", 84, "key.categories.multiplayer");
	public final KeyMapping f_92099_ = new KeyMapping("key.playerlist", 258, "key.categories.multiplayer");
	public final KeyMapping f_92100_ = new KeyMapping("key.command", 47, "key.categories.multiplayer");
	public final KeyMapping f_92101_ = new KeyMapping("key.socialInteractions", 80, "key.categories.multiplayer");
	public final KeyMapping f_92102_ = new KeyMapping("key.screenshot", 291, "key.categories.misc");
	public final KeyMapping f_92103_ = new KeyMapping("key.togglePerspective", 294, "key.categories.misc");
	public final KeyMapping f_92104_ = new KeyMapping("key.smoothCamera", -1, "key.categories.misc");
	public final KeyMapping f_92105_ = new KeyMapping("key.fullscreen", 300, "key.categories.misc");
	public final KeyMapping f_92055_ = new KeyMapping("key.advancements", 76, "key.categories.misc");
	public final KeyMapping[] f_92056_ = new KeyMapping[9];
	public final KeyMapping keyDown = f_92087_;
	public final KeyMapping keyJump = f_92089_;
	public final KeyMapping keyShift = f_92090_;
	public KeyMapping[] f_92059_;
	public boolean f_92062_;
	public boolean hideGui;
	public boolean f_92063_;
	/** f_92063_ under its readable name. */
	public boolean renderDebug;
	public String f_92075_ = "en_us";
	private CameraType cameraType = CameraType.FIRST_PERSON;
	private final Map<SoundSource, Float> volumes = new EnumMap<>(SoundSource.class);
	private final OptionInstance<Integer> fov = new OptionInstance<>("options.fov", 70);
	private final OptionInstance<Integer> renderDistance = new OptionInstance<>("options.renderDistance", 12);
	private final OptionInstance<Boolean> hideLightningFlash = new OptionInstance<>("options.hideLightningFlashes", false);
	private final OptionInstance<Double> screenEffectScale = new OptionInstance<>("options.screenEffectScale", 1.0);
	private final OptionInstance<Double> fovEffectScale = new OptionInstance<>("options.fovEffectScale", 1.0);
	private final OptionInstance<ParticleStatus> particles = new OptionInstance<>("options.particles", ParticleStatus.ALL);
	private final OptionInstance<Boolean> entityShadows = new OptionInstance<>("options.entityShadows", true);
	private final OptionInstance<Double> chatScale = new OptionInstance<>("options.chat.scale", 1.0);
	private final OptionInstance<Double> chatWidth = new OptionInstance<>("options.chat.width", 1.0);
	private final OptionInstance<Double> chatHeightFocused = new OptionInstance<>("options.chat.height.focused", 1.0);
	private final OptionInstance<GraphicsStatus> graphicsMode = new OptionInstance<>("options.graphics", GraphicsStatus.FANCY);
	private final OptionInstance<AttackIndicatorStatus> attackIndicator = new OptionInstance<>("options.attackIndicator", AttackIndicatorStatus.CROSSHAIR);
	private final OptionInstance<ChatVisiblity> chatVisibility = new OptionInstance<>("options.chat.visibility", ChatVisiblity.FULL);
	private final OptionInstance<Boolean> reducedDebugInfo = new OptionInstance<>("options.reducedDebugInfo", false);
	private final OptionInstance<Boolean> toggleCrouch = new OptionInstance<>("key.sneak", false);
	private final OptionInstance<Double> panoramaSpeed = new OptionInstance<>("options.accessibility.panorama_speed", 1.0);

	public Options() {
		for (int i = 0; i < 9; i++) {
			f_92056_[i] = new KeyMapping("key.hotbar." + (i + 1), 49 + i, "key.categories.inventory");
		}
		// The game's list ends with the nine hotbar mappings of f_92056_, but this one holds only
		// the twenty-two mappings named here.
		f_92059_ = new KeyMapping[] {f_92096_, f_92095_, f_92085_, f_92086_, f_92087_, f_92088_, f_92089_, f_92090_, f_92091_, f_92094_, f_92092_, f_92098_, f_92099_, f_92097_, f_92100_, f_92101_, f_92102_, f_92103_, f_92104_, f_92105_, f_92093_, f_92055_};
	}

	/**
	 * Both arguments are ignored and nothing is read from the directory, while the game loads the
	 * saved option values from a file in it.
	 */
	public Options(Minecraft minecraft, File directory) {
		this();
	}

	public CameraType m_92176_() {
		return cameraType;
	}

	public CameraType getCameraType() {
		return m_92176_();
	}

	public void m_92157_(CameraType type) {
		this.cameraType = type;
	}

	public void setCameraType(CameraType type) {
		m_92157_(type);
	}

	/**
	 * Every source gives 1.0 here because nothing ever puts a value into the map; in the game each
	 * source has its own volume option.
	 */
	public float m_92147_(SoundSource source) {
		return volumes.getOrDefault(source, 1.0F);
	}

	public OptionInstance<Integer> m_231837_() {
		return fov;
	}

	public OptionInstance<Integer> fov() {
		return m_231837_();
	}

	public OptionInstance<Integer> m_231984_() {
		return renderDistance;
	}

	/**
	 * This is always the option's value here; the game caps it by a render distance sent by the
	 * server when there is one.
	 */
	public int m_193772_() {
		return renderDistance.m_231551_();
	}

	public OptionInstance<Boolean> m_231935_() {
		return hideLightningFlash;
	}

	public OptionInstance<Double> m_231924_() {
		return screenEffectScale;
	}

	public OptionInstance<Double> m_231925_() {
		return fovEffectScale;
	}

	public OptionInstance<Double> fovEffectScale() {
		return m_231925_();
	}

	public OptionInstance<Double> screenEffectScale() {
		return m_231924_();
	}

	/** How fast the title screen's panorama turns. */
	public OptionInstance<Double> m_245201_() {
		return panoramaSpeed;
	}

	public OptionInstance<ParticleStatus> m_231929_() {
		return particles;
	}

	public OptionInstance<Boolean> m_231818_() {
		return entityShadows;
	}

	public OptionInstance<Double> m_232110_() {
		return chatScale;
	}

	public OptionInstance<Double> chatScale() {
		return m_232110_();
	}

	public OptionInstance<Double> m_232113_() {
		return chatWidth;
	}

	public OptionInstance<Double> m_232117_() {
		return chatHeightFocused;
	}

	public OptionInstance<GraphicsStatus> m_232060_() {
		return graphicsMode;
	}

	public OptionInstance<AttackIndicatorStatus> m_232120_() {
		return attackIndicator;
	}

	public OptionInstance<ChatVisiblity> m_232090_() {
		return chatVisibility;
	}

	public OptionInstance<ChatVisiblity> chatVisibility() {
		return m_232090_();
	}

	public OptionInstance<Boolean> m_231824_() {
		return reducedDebugInfo;
	}

	public OptionInstance<Boolean> m_231831_() {
		return toggleCrouch;
	}

	/** The opacity of the background behind text: the one asked for (no option changes it). */
	public float m_92141_(float opacity) {
		return opacity;
	}

	/** Saves the options: kept in memory only. */
	public void m_92169_() {
	}

	public void save() {
		m_92169_();
	}
}
