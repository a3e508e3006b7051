// Stand-in for the game (Minecraft): the server: its levels, player list, command tree, tick count and a task queue,
// its scoreboard, loot tables, data resources and world folder ("world" in the working directory); the console it
// answers on is standard output. Nothing goes over a network.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.loot.LootDataManager;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class MinecraftServer implements CommandSource {
	private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
	private final PlayerList playerList;
	private final Commands commands = new Commands();
	private final GameProfileCache profileCache = new GameProfileCache();
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	private final long[] tickTimes = new long[100];
	private final ServerScoreboard scoreboard = new ServerScoreboard(this);
	private final LootDataManager lootData = new LootDataManager();
	private final Path worldFolder = Path.of("world");
	private final net.minecraft.world.level.levelgen.WorldOptions worldOptions = new net.minecraft.world.level.levelgen.WorldOptions(0L);
	private final net.minecraft.world.level.storage.WorldData worldData = () -> worldOptions;
	private ResourceManager resourceManager;
	private boolean pvp = true;
	private Thread serverThread = Thread.currentThread();
	private int tickCount;
	private volatile boolean running = true;

	/** A server with its overworld; more levels come with {@link #addLevel}. */
	public MinecraftServer() {
		this.playerList = new PlayerList(this);
		addLevel(new ServerLevel(this, Level.f_46428_));
	}

	/** Launcher use: makes a level known to the server. */
	public ServerLevel addLevel(ServerLevel level) {
		levels.put(level.m_46472_(), level);
		return level;
	}

	public ServerLevel m_129783_() {
		return levels.get(Level.f_46428_);
	}

	public ServerLevel overworld() {
		return m_129783_();
	}

	@Nullable
	public ServerLevel m_129880_(ResourceKey<Level> key) {
		return levels.get(key);
	}

	@Nullable
	public ServerLevel getLevel(ResourceKey<Level> key) {
		return m_129880_(key);
	}

	public Iterable<ServerLevel> m_129785_() {
		return levels.values();
	}

	public Iterable<ServerLevel> getAllLevels() {
		return m_129785_();
	}

	public Set<ResourceKey<Level>> m_129784_() {
		return levels.keySet();
	}

	public boolean m_129799_() {
		return pvp;
	}

	public void m_129997_(boolean allowed) {
		this.pvp = allowed;
	}

	/** Whether the server runs: until it is stopped. */
	public boolean m_130010_() {
		return running;
	}

	/**
	 * Stops the server: it no longer runs; every player's data is saved and each leaves; every level is saved (its
	 * saved data written), then unloaded (Forge's unload event).
	 */
	public void m_7041_() {
		running = false;
		playerList.m_11302_();
		for (net.minecraft.server.level.ServerPlayer p : new ArrayList<>(playerList.m_11314_())) playerList.m_11286_(p);
		for (ServerLevel level : levels.values()) level.m_8643_(null, true, false);
		for (ServerLevel level : levels.values()) net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.LevelEvent.Unload(level));
	}

	/** Sets the difficulty of every level. */
	public void m_129827_(Difficulty difficulty, boolean force) {
		for (ServerLevel level : levels.values()) level.setDifficulty(difficulty);
	}

	/** What is saved about the world: its generation options (seed 0). */
	public net.minecraft.world.level.storage.WorldData m_129910_() {
		return worldData;
	}

	/** A file or folder of the world: the resource's path inside the world folder. */
	public Path m_129843_(LevelResource resource) {
		return worldFolder.resolve(resource.m_78187_()).normalize();
	}

	public RegistryAccess.Frozen m_206579_() {
		return RegistryAccess.builtin();
	}

	public LootDataManager m_278653_() {
		return lootData;
	}

	public ServerScoreboard m_129896_() {
		return scoreboard;
	}

	/** The server's data: the "data" folders of the class path. */
	public synchronized ResourceManager m_177941_() {
		if (resourceManager == null) {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			resourceManager = new MultiPackResourceManager("data", loader != null ? loader : MinecraftServer.class.getClassLoader());
		}
		return resourceManager;
	}

	public int m_7416_() {
		return playerList.m_11309_();
	}

	public String[] m_7641_() {
		return playerList.m_11291_();
	}

	/** The folder the server runs in: the working directory. */
	public java.io.File m_6237_() {
		return new java.io.File(".");
	}

	public PlayerList m_6846_() {
		return playerList;
	}

	public PlayerList getPlayerList() {
		return m_6846_();
	}

	public GameProfileCache m_129927_() {
		return profileCache;
	}

	public Commands m_129892_() {
		return commands;
	}

	public Commands getCommands() {
		return m_129892_();
	}

	public int m_129921_() {
		return tickCount;
	}

	public int getTickCount() {
		return m_129921_();
	}

	/** The console's command source: permission level 4, at the overworld's origin. */
	public CommandSourceStack m_129893_() {
		return new CommandSourceStack(this, Vec3.f_82478_, m_129783_(), 4, "Server", Component.m_237113_("Server"), this, null);
	}

	/** Launcher use: one tick: queued tasks, then every level, then the tick count. */
	public void tickServer() {
		long start = System.nanoTime();
		serverThread = Thread.currentThread();
		runAllTasks();
		for (ServerLevel level : new ArrayList<>(levels.values())) level.tickLevel();
		tickCount++;
		tickTimes[tickCount % tickTimes.length] = System.nanoTime() - start;
	}

	/** Runs what other threads queued for the server thread. */
	public void runAllTasks() {
		Runnable task;
		while ((task = tasks.poll()) != null) task.run();
	}

	/** Mean milliseconds of the last ticks. */
	public float m_129903_() {
		long sum = 0L;
		int n = Math.min(tickCount, tickTimes.length);
		for (int i = 0; i < n; i++) sum += tickTimes[i];
		return n == 0 ? 0.0F : (float) (sum / n) / 1_000_000.0F;
	}

	public boolean m_18695_() {
		return Thread.currentThread() == serverThread;
	}

	/** Runs the task now on the server thread, else queues it for the next tick. */
	public void execute(Runnable task) {
		if (m_18695_()) task.run();
		else tasks.add(task);
	}

	/** Queues the task for the next tick, even on the server thread. */
	public void m_6937_(Runnable task) {
		tasks.add(task);
	}

	public <V> CompletableFuture<V> m_18691_(Supplier<V> task) {
		if (m_18695_()) return CompletableFuture.completedFuture(task.get());
		CompletableFuture<V> future = new CompletableFuture<>();
		tasks.add(() -> {
			try {
				future.complete(task.get());
			} catch (RuntimeException e) {
				future.completeExceptionally(e);
			}
		});
		return future;
	}

	@Override
	public void m_213846_(Component message) {
		System.out.println(message.getString());
	}

	@Override
	public boolean m_6999_() {
		return true;
	}

	@Override
	public boolean m_7028_() {
		return true;
	}

}
