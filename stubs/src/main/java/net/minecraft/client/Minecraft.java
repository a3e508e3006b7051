// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.MobEffectTextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The game client: one instance holding the player, the level, the options, the window, the screen on show
 * and the client's parts. Tasks given to it run at once on the calling thread.
 */
public class Minecraft implements java.util.concurrent.Executor {
	public static final boolean f_91002_ = false;
	private static Minecraft instance;

	public LocalPlayer f_91074_;
	public LocalPlayer player;
	public ClientLevel f_91073_;
	public ClientLevel level;
	public Screen f_91080_;
	public Screen screen;
	public final Options f_91066_;
	public final Options options;
	public final Font f_91062_;
	public final Font font;
	public final GameRenderer f_91063_;
	public final GameRenderer gameRenderer;
	public final Gui f_91065_;
	public final Gui gui;
	public final LevelRenderer f_91060_;
	public final ParticleEngine f_91061_;
	public final KeyboardHandler f_91068_;
	public final MouseHandler f_91067_;
	public final File f_91069_;
	public MultiPlayerGameMode f_91072_;
	public Entity f_91076_;
	public HitResult f_91077_;
	public boolean f_90980_ = true;
	private Entity cameraEntity;
	private final Window window;
	private final RenderTarget mainRenderTarget;
	private final TextureManager textureManager = new TextureManager();
	private final SoundManager soundManager = new SoundManager();
	private final MusicManager musicManager = new MusicManager();
	private final RenderBuffers renderBuffers = new RenderBuffers();
	private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
	private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
	private final ItemRenderer itemRenderer = new ItemRenderer();
	private final ToastComponent toasts;
	private final ModelManager modelManager = new ModelManager();
	private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(new BlockModelShaper(modelManager));
	private final SkinManager skinManager = new SkinManager();
	private final EntityModelSet entityModels = new EntityModelSet();
	private final LanguageManager languageManager = new LanguageManager("en_us");
	private final MobEffectTextureManager mobEffectTextures = new MobEffectTextureManager();
	private final User user = new User("Player", "00000000-0000-0000-0000-000000000000", "", "legacy");
	/** The client's resources: the assets folders of the class path. */
	private final ResourceManager resourceManager = new MultiPackResourceManager("assets", Minecraft.class.getClassLoader());
	private ClientPacketListener connection;
	private ServerData currentServer;
	private Overlay overlay;
	private boolean paused;
	private boolean windowActive = true;
	private boolean localServer = true;
	private float partialTick;
	private int fps = 60;

	public Minecraft() {
		this(new File("."));
	}

	public Minecraft(File gameDirectory) {
		instance = this;
		this.f_91069_ = gameDirectory;
		this.options = this.f_91066_ = new Options(this, gameDirectory);
		this.font = this.f_91062_ = new Font();
		this.window = new Window();
		this.mainRenderTarget = new MainTarget(window.m_85441_(), window.m_85442_());
		this.gameRenderer = this.f_91063_ = new GameRenderer(this);
		this.gui = this.f_91065_ = new Gui(this);
		this.f_91060_ = new LevelRenderer(this);
		this.f_91061_ = new ParticleEngine();
		this.f_91068_ = new KeyboardHandler();
		this.f_91067_ = new MouseHandler();
		this.toasts = new ToastComponent(this);
	}

	public static Minecraft m_91087_() {
		if (instance == null) {
			new Minecraft();
		}
		return instance;
	}

	public static Minecraft getInstance() {
		return m_91087_();
	}

	public static boolean m_91085_() {
		return false;
	}

	public static boolean m_91404_() {
		return !m_91087_().f_91066_.f_92062_;
	}

	/** The host's join: the client's level, the player it plays as, its connection and game mode. */
	public void join(ClientLevel level, LocalPlayer player, ClientPacketListener connection, MultiPlayerGameMode gameMode) {
		m_91156_(level);
		this.f_91074_ = this.player = player;
		this.connection = connection;
		this.f_91072_ = gameMode;
	}

	/**
	 * One client tick: ClientTickEvent START, the open screen's tick, in game (no screen or overlay) what the player
	 * looks at and the keys, the level's step, ClientTickEvent END.
	 */
	public void m_91398_() {
		MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
		if (f_91080_ != null) f_91080_.m_86600_();
		if (f_91074_ != null && f_91080_ == null && overlay == null) {
			this.f_91077_ = pick();
			m_91279_();
		}
		tickLevel();
		MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
	}

	/**
	 * What the player looks at (GameRenderer.pick): the first block on its view ray within the survival reach, or the
	 * entity the ray meets before it; an entity further than 3 blocks is a miss. The client is sent neither the blocks
	 * nor the entities around it, so it looks with its player on the server, in the server's level.
	 */
	private HitResult pick() {
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		ServerPlayer onServer = server == null ? null : server.getPlayerList().getPlayer(f_91074_.m_20148_());
		Entity viewer = onServer != null ? onServer : f_91074_;
		double reach = 4.5D;
		HitResult hit = viewer.m_19907_(reach, 1.0F, false);
		Vec3 eye = viewer.m_20299_(1.0F);
		Vec3 view = viewer.m_20252_(1.0F).m_82490_(reach);
		double nearest = hit.m_82450_().m_82557_(eye);
		EntityHitResult entityHit = ProjectileUtil.m_37287_(viewer, eye, eye.m_82549_(view), viewer.m_20191_().m_82369_(view).m_82400_(1.0D),
				e -> !e.m_5833_() && e.m_6087_(), nearest);
		if (entityHit == null) return hit;
		Vec3 at = entityHit.m_82450_();
		if (eye.m_82557_(at) > 9.0D) return BlockHitResult.m_82426_(at, Direction.m_122372_((float) view.f_82479_, (float) view.f_82480_, (float) view.f_82481_), BlockPos.m_274446_(at));
		return eye.m_82557_(at) < nearest ? entityHit : hit;
	}

	/** The keys read each tick in game: each click of the attack key attacks, each click of the use key uses. */
	private void m_91279_() {
		while (f_91066_.f_92096_.m_90859_()) {
			m_91277_();
		}
		while (f_91066_.f_92095_.m_90859_()) {
			m_91278_();
		}
	}

	/**
	 * The attack key's click: Forge's InteractionKeyMappingTriggered first (cancelled, no attack); at an entity the game
	 * mode attacks it, a swing at nothing starts the attack charge again; the hand swings.
	 */
	private boolean m_91277_() {
		if (f_91077_ == null) return false;
		InputEvent.InteractionKeyMappingTriggered event = new InputEvent.InteractionKeyMappingTriggered(0, f_91066_.f_92096_, InteractionHand.MAIN_HAND);
		if (!MinecraftForge.EVENT_BUS.post(event)) {
			switch (f_91077_.m_6662_()) {
				case ENTITY -> f_91072_.m_105223_(f_91074_, ((EntityHitResult) f_91077_).m_82443_());
				case MISS -> f_91074_.m_36334_();
				default -> {
				}
			}
		}
		if (event.shouldSwingHand()) f_91074_.m_6674_(InteractionHand.MAIN_HAND);
		return false;
	}

	/**
	 * The use key's click, for each hand in turn: Forge's InteractionKeyMappingTriggered first (cancelled, nothing is
	 * used); the game mode interacts with the entity aimed at, else uses the item on the block aimed at, else uses the
	 * item held; the first that takes place ends the click, swinging the hand when it succeeded.
	 */
	private void m_91278_() {
		for (InteractionHand hand : InteractionHand.values()) {
			InputEvent.InteractionKeyMappingTriggered event = new InputEvent.InteractionKeyMappingTriggered(1, f_91066_.f_92095_, hand);
			if (MinecraftForge.EVENT_BUS.post(event)) {
				if (event.shouldSwingHand()) f_91074_.m_6674_(hand);
				return;
			}
			ItemStack stack = f_91074_.m_21120_(hand);
			if (f_91077_ instanceof EntityHitResult entityHit) {
				InteractionResult result = f_91072_.m_105230_(f_91074_, entityHit.m_82443_(), entityHit, hand);
				if (!result.m_19077_()) result = f_91072_.m_105226_(f_91074_, entityHit.m_82443_(), hand);
				if (result.m_19077_()) {
					if (result.m_19080_() && event.shouldSwingHand()) f_91074_.m_6674_(hand);
					return;
				}
			} else if (f_91077_ instanceof BlockHitResult blockHit && f_91077_.m_6662_() == HitResult.Type.BLOCK) {
				InteractionResult result = f_91072_.m_233732_(f_91074_, hand, blockHit);
				if (result.m_19077_()) {
					if (result.m_19080_() && event.shouldSwingHand()) f_91074_.m_6674_(hand);
					return;
				}
				if (result == InteractionResult.FAIL) return;
			}
			if (!stack.m_41619_()) {
				InteractionResult result = f_91072_.m_233721_(f_91074_, hand);
				if (result.m_19077_()) {
					if (result.m_19080_()) f_91074_.m_6674_(hand);
					return;
				}
			}
		}
	}

	/**
	 * The level's step: the player stands where the server has it, with its motion, in the level of the server
	 * player's dimension (as the server's packets tell it); the player's own tick (its attack strength, its step) runs
	 * between the player's tick events, inside the level's.
	 */
	private void tickLevel() {
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		ServerPlayer player = f_91074_ == null || server == null ? null : server.getPlayerList().getPlayer(f_91074_.m_20148_());
		LocalPlayer local = f_91074_;
		ClientLevel level = f_91073_;
		if (local == null || level == null || player == null) return;
		if (!level.m_46472_().equals(player.m_9236_().m_46472_())) {
			// The player changed dimension on the server without a respawn packet (a death's respawn, changeDimension):
			// the client gets that dimension's level as the packet gives it.
			local.f_108617_.m_7992_(new net.minecraft.network.protocol.game.ClientboundRespawnPacket(player.m_9236_().m_46472_()));
			level = f_91073_;
		}
		local.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
		local.m_20256_(player.m_20184_());
		// The inventory's slots as the server has them (the game's inventory sync).
		for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
			ItemStack held = player.m_150109_().m_8020_(slot);
			if (!ItemStack.m_41728_(held, local.m_150109_().m_8020_(slot))) local.m_150109_().m_6836_(slot, held.m_41777_());
		}
		MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.CLIENT, TickEvent.Phase.START, level, () -> true));
		MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, local));
		local.m_8119_();
		MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, local));
		MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.CLIENT, TickEvent.Phase.END, level, () -> true));
	}

	public void m_91156_(ClientLevel level) {
		this.f_91073_ = this.level = level;
	}

	public void setLevel(ClientLevel level) {
		m_91156_(level);
	}

	/**
	 * Shows the screen (null: back to the game): ScreenEvent.Opening may cancel it or give another screen; the screen
	 * shown before gets ScreenEvent.Closing and is removed; the new one is set up at the window's size.
	 */
	public void m_91152_(Screen screen) {
		Screen old = this.f_91080_;
		if (screen != null) {
			ScreenEvent.Opening opening = new ScreenEvent.Opening(old, screen);
			if (MinecraftForge.EVENT_BUS.post(opening)) {
				return;
			}
			screen = opening.getNewScreen();
		}
		if (old != null && old != screen) {
			MinecraftForge.EVENT_BUS.post(new ScreenEvent.Closing(old));
			old.m_7861_();
		}
		this.f_91080_ = this.screen = screen;
		if (screen != null) {
			KeyMapping.m_90854_();
			screen.m_6575_(this, window.m_85445_(), window.m_85446_());
		}
	}

	public void setScreen(Screen screen) {
		m_91152_(screen);
	}

	public Window m_91268_() {
		return window;
	}

	public Window getWindow() {
		return m_91268_();
	}

	public RenderTarget m_91385_() {
		return mainRenderTarget;
	}

	public SoundManager m_91106_() {
		return soundManager;
	}

	public SoundManager getSoundManager() {
		return m_91106_();
	}

	public MusicManager m_91397_() {
		return musicManager;
	}

	public TextureManager m_91097_() {
		return textureManager;
	}

	public ResourceManager m_91098_() {
		return resourceManager;
	}

	public ResourceManager getResourceManager() {
		return m_91098_();
	}

	public float m_91296_() {
		return partialTick;
	}

	public float getFrameTime() {
		return m_91296_();
	}

	public float getPartialTick() {
		return m_91296_();
	}

	public ClientPacketListener m_91403_() {
		return connection;
	}

	public ServerData m_91089_() {
		return currentServer;
	}

	public void setCurrentServer(ServerData currentServer) {
		this.currentServer = currentServer;
	}

	public LanguageManager m_91102_() {
		return languageManager;
	}

	public User m_91094_() {
		return user;
	}

	public User getUser() {
		return m_91094_();
	}

	public EntityRenderDispatcher m_91290_() {
		return entityRenderDispatcher;
	}

	public BlockEntityRenderDispatcher m_167982_() {
		return blockEntityRenderDispatcher;
	}

	public RenderBuffers m_91269_() {
		return renderBuffers;
	}

	public RenderBuffers renderBuffers() {
		return m_91269_();
	}

	public ItemRenderer m_91291_() {
		return itemRenderer;
	}

	public ItemRenderer getItemRenderer() {
		return m_91291_();
	}

	public BlockRenderDispatcher m_91289_() {
		return blockRenderer;
	}

	public ToastComponent m_91300_() {
		return toasts;
	}

	public ModelManager m_91304_() {
		return modelManager;
	}

	public SkinManager m_91109_() {
		return skinManager;
	}

	public SkinManager getSkinManager() {
		return m_91109_();
	}

	public EntityModelSet m_167973_() {
		return entityModels;
	}

	public EntityModelSet getEntityModels() {
		return m_167973_();
	}

	public MobEffectTextureManager m_91306_() {
		return mobEffectTextures;
	}

	public Function<ResourceLocation, TextureAtlasSprite> m_91258_(ResourceLocation atlas) {
		return modelManager.m_119428_(atlas)::m_118316_;
	}

	public Overlay m_91265_() {
		return overlay;
	}

	public Entity m_91288_() {
		return cameraEntity != null ? cameraEntity : f_91074_;
	}

	public Entity getCameraEntity() {
		return m_91288_();
	}

	public void m_91118_(Entity entity) {
		this.cameraEntity = entity;
	}

	public boolean m_91104_() {
		return paused;
	}

	public boolean isPaused() {
		return m_91104_();
	}

	public boolean m_91302_() {
		return windowActive;
	}

	public boolean isWindowActive() {
		return m_91302_();
	}

	public boolean m_91090_() {
		return localServer;
	}

	public int m_260875_() {
		return fps;
	}

	/** When the frame being drawn started: no frame is drawn here, so always the same. */
	public long m_261169_() {
		return 0L;
	}

	/** Whether the game runs as a demo: it does not. */
	public boolean m_91402_() {
		return false;
	}

	/** What the player last moved through menus with: nothing yet. */
	public InputType m_264529_() {
		return InputType.NONE;
	}

	/** Whether the client is connected to a Realms server: it is not. */
	public boolean isConnectedToRealms() {
		return false;
	}

	public boolean m_18695_() {
		return true;
	}

	public void execute(Runnable task) {
		task.run();
	}

	public void m_6937_(Runnable task) {
		task.run();
	}

	public void m_91395_() {
		this.f_91073_ = this.level = null;
		this.f_91074_ = this.player = null;
		this.connection = null;
	}
}
