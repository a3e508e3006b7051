// Stand-in for Forge, a dedicated server and the game client: the host that loads the mod, starts a server, lets a
// player join, ticks it and runs the lines typed on standard input as that player's commands; started with --client,
// the player plays through the client's part too (keys, screens, client commands).
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLDedicatedServerSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.permission.PermissionAPI;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class Launcher {

	private static final String MOD_DESC = "Lnet/minecraftforge/fml/common/Mod;";
	private static final String SUBSCRIBER_DESC = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";
	private static final byte[] MARKER = "net/minecraftforge/fml/common/Mod".getBytes(StandardCharsets.UTF_8);
	/** Resources whose roots hold mods: the mod file marker, and the mod's and the core's packages. */
	private static final String[] ROOT_PROBES = {"META-INF/mods.toml", "com/dragonminez", "com/dbchampions"};

	private static final Map<String, Object> MODS = new LinkedHashMap<>();
	private static final List<Found> SUBSCRIBERS = new ArrayList<>();
	private static final Set<String> REGISTERED = new HashSet<>();
	private static boolean loaded;
	private static boolean clientLoaded;

	private final MinecraftServer server;
	private final ServerPlayer player;

	private Launcher(MinecraftServer server, ServerPlayer player) {
		this.server = server;
		this.player = player;
	}

	public MinecraftServer server() {
		return server;
	}

	public ServerPlayer player() {
		return player;
	}

	public static void main(String[] args) throws Exception {
		boolean client = false;
		String name = "Dev";
		for (String arg : args) {
			if (arg.equals("--client")) client = true;
			else name = arg;
		}
		boolean withClient = client;
		if (!MixinHost.inGameLoader(Launcher.class)) {
			// The mixins first, then the game and the mods loaded again through the host's class loader, which
			// hands each class to them.
			MixinHost.launch(Launcher.class.getName(), client ? "CLIENT" : "SERVER", args);
			return;
		}
		// What a user starts is a released game, not a development workspace.
		FMLEnvironment.production = true;
		Launcher host = withClient ? startClient(name) : start(name);
		ScheduledExecutorService serverThread = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "Server thread");
			t.setDaemon(true);
			return t;
		});
		Set<String> reported = new HashSet<>();
		serverThread.scheduleAtFixedRate(() -> {
			try {
				host.tick();
				if (withClient) clientTick();
			} catch (RuntimeException | Error e) {
				// a failing tick listener fails every tick: each distinct failure is printed once
				if (reported.add(String.valueOf(e))) {
					System.out.println("[host] tick failed: " + e);
					e.printStackTrace(System.out);
				}
			}
		}, 50, 50, TimeUnit.MILLISECONDS);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			String typed = line.strip();
			if (typed.isEmpty()) continue;
			if (typed.equals("stop")) break;
			if (!withClient && !typed.startsWith("/")) {
				System.out.println("[host] commands start with /, \"stop\" stops the server");
				continue;
			}
			try {
				serverThread.submit(() -> {
					if (withClient) host.type(typed);
					else host.runCommand(typed);
				}).get();
			} catch (ExecutionException e) {
				System.out.println("[host] command failed: " + e.getCause());
			}
		}
		try {
			serverThread.submit((Runnable) host::stop).get();
		} finally {
			serverThread.shutdownNow();
		}
		System.exit(0);
	}

	/** Loads the mods (once per JVM), starts a server and lets the named player join. */
	public static Launcher start(String playerName) {
		loadMods();
		MinecraftServer server = startServer();
		ServerPlayer player = join(server, playerName);
		return new Launcher(server, player);
	}

	/** As {@link #start}, with the game client: its part loaded, and the player joins through it. */
	public static Launcher startClient(String playerName) {
		loadClient();
		MinecraftServer server = startServer();
		ServerPlayer player = join(server, playerName, true);
		return new Launcher(server, player);
	}

	/**
	 * The client's part (once per JVM): the dist becomes CLIENT, the client subscribers are registered and the client
	 * loading events fired; when the mods are not loaded yet, they load as on a client.
	 */
	public static synchronized void loadClient() {
		if (clientLoaded) return;
		FMLEnvironment.dist = Dist.CLIENT;
		if (!loaded) {
			loadMods();
			return;
		}
		clientLoaded = true;
		registerSubscribers(classLoader());
		Client.fireLoading(FMLJavaModLoadingContext.get().getModEventBus(), namespace());
	}

	/** The mod whose HUD overlays are registered: the first mod found (the mod file's). */
	private static String namespace() {
		return MODS.isEmpty() ? "minecraft" : MODS.keySet().iterator().next();
	}

	/** The client plays as this player of the server (its client level and LocalPlayer), as when it joins. */
	public static void connectClient(ServerPlayer player) {
		loadClient();
		Client.connect(player);
	}

	/** One client tick: ClientTickEvent, the screen's tick, the client level's and player's ticks. */
	public static void clientTick() {
		Client.tick();
	}

	/**
	 * A line typed on the client: "/command" (the client commands first, then the server), "key NAME" (presses the key
	 * mapping or key of that name), "hold NAME TICKS" (holds it down that many client ticks), "scroll DELTA" (turns the
	 * mouse wheel), "screen" (prints the open screen and its numbered buttons), "click N".
	 */
	public void type(String line) {
		Client.type(line);
	}

	/** The open screen's buttons, numbered from 1 in this order by the "screen" and "click" lines. */
	public List<AbstractWidget> buttons() {
		return Client.buttons();
	}

	/**
	 * Finds the @Mod classes on the class path, constructs them, registers their @Mod.EventBusSubscriber classes on
	 * the FORGE or MOD bus for this side, and fires the loading events on the mod bus. Runs once per JVM.
	 */
	public static synchronized Map<String, Object> loadMods() {
		if (loaded) return MODS;
		loaded = true;
		MixinHost.install(FMLEnvironment.dist == Dist.CLIENT ? "CLIENT" : "SERVER");
		ClassLoader loader = classLoader();
		// The game's own items exist before any mod loads, as the game's bootstrap makes them.
		Objects.requireNonNull(Items.f_41852_);
		ModList.get().addMod("minecraft", "1.20.1", null);
		ModList.get().addMod("forge", "47.2.0", null);
		ForgeMod.register(FMLJavaModLoadingContext.get().getModEventBus());
		List<Found> found = scan(loader);
		List<Found> mods = new ArrayList<>();
		List<Found> subscribers = new ArrayList<>();
		for (Found f : found) {
			if (f.modId != null) mods.add(f);
			if (f.subscriber) subscribers.add(f);
		}
		if (mods.isEmpty()) System.out.println("[host] no @Mod class found on the class path");
		Map<String, ModContainer> containers = new LinkedHashMap<>();
		for (Found f : mods) {
			containers.put(f.modId, ModList.get().addMod(f.modId, modVersion(f.root, f.modId), f.root));
		}
		for (Found f : mods) {
			try {
				Object instance = Class.forName(f.className, true, loader).getDeclaredConstructor().newInstance();
				containers.get(f.modId).setMod(instance);
				MODS.put(f.modId, instance);
				System.out.println("[host] constructed mod " + f.modId + " (" + f.className + ")");
			} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
				Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ite ? ite.getCause() : e;
				System.out.println("[host] could not construct mod " + f.modId + " (" + f.className + "): " + cause);
				if (cause != null) cause.printStackTrace(System.out);
			}
		}
		SUBSCRIBERS.addAll(subscribers);
		registerSubscribers(loader);
		fireLoading(FMLJavaModLoadingContext.get().getModEventBus());
		return MODS;
	}

	/** Registers the subscriber classes for the current dist that are not registered yet. */
	private static void registerSubscribers(ClassLoader loader) {
		int registered = 0;
		for (Found f : SUBSCRIBERS) {
			if (!f.dists.contains(FMLEnvironment.dist.name()) || REGISTERED.contains(f.className)) continue;
			if (f.subscriberModId != null && !f.subscriberModId.isEmpty() && !ModList.get().isLoaded(f.subscriberModId)) continue;
			IEventBus bus = "MOD".equals(f.bus) ? FMLJavaModLoadingContext.get().getModEventBus() : MinecraftForge.EVENT_BUS;
			REGISTERED.add(f.className);
			try {
				bus.register(Class.forName(f.className, true, loader));
				registered++;
			} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
				System.out.println("[host] skipped subscriber " + f.className + ": " + e);
			}
		}
		System.out.println("[host] registered " + registered + " event subscriber classes" + (FMLEnvironment.dist == Dist.CLIENT ? " (client)" : ""));
	}

	private static void fireLoading(IEventBus modBus) {
		step("RegisterEvent", () -> RegisterEvent.postAll(modBus));
		Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new LinkedHashMap<>();
		step("EntityAttributeCreationEvent", () -> {
			modBus.post(new EntityAttributeCreationEvent(attributes));
			attributes.forEach(DefaultAttributes::put);
		});
		step("EntityAttributeModificationEvent", () -> {
			Map<EntityType<? extends LivingEntity>, AttributeSupplier.Builder> added = new LinkedHashMap<>();
			modBus.post(new EntityAttributeModificationEvent(added));
			added.forEach((type, builder) -> DefaultAttributes.put(type, builder.m_22265_()));
		});
		postAndRun(modBus, new RegisterCapabilitiesEvent());
		postAndRun(modBus, new FMLCommonSetupEvent());
		if (FMLEnvironment.dist == Dist.CLIENT) {
			clientLoaded = true;
			Client.fireLoading(modBus, namespace());
		} else {
			postAndRun(modBus, new FMLDedicatedServerSetupEvent());
		}
		postAndRun(modBus, new FMLLoadCompleteEvent());
	}

	/** Posts the event, then runs the work its listeners queued; a failure is printed and loading goes on. */
	private static void postAndRun(IEventBus bus, Event event) {
		step(event.getClass().getSimpleName(), () -> {
			bus.post(event);
			if (event instanceof ParallelDispatchEvent p) p.runEnqueuedWork();
		});
	}

	/** Runs one loading step; false (and the failure printed) when it failed. */
	static boolean step(String what, Runnable r) {
		try {
			r.run();
			return true;
		} catch (RuntimeException | Error e) {
			System.out.println("[host] " + what + " failed: " + e);
			e.printStackTrace(System.out);
			return false;
		}
	}

	/** Creates the server and fires the start events; prints "Server started". */
	public static MinecraftServer startServer() {
		MinecraftServer server = new MinecraftServer();
		// A level for each dimension the data packs define, as a server creates them.
		for (ResourceLocation id : RegistryAccess.Holder.dimensions()) {
			server.addLevel(new ServerLevel(server, ResourceKey.m_135785_(Registries.f_256858_, id)));
		}
		ServerLifecycleHooks.setCurrentServer(server);
		loadServerData();
		postAndRun(MinecraftForge.EVENT_BUS, new RegisterCommandsEvent(server.getCommands().getDispatcher(), new CommandBuildContext() {
		}));
		postAndRun(MinecraftForge.EVENT_BUS, new ServerAboutToStartEvent(server));
		for (ServerLevel level : server.getAllLevels()) postAndRun(MinecraftForge.EVENT_BUS, new LevelEvent.Load(level));
		PermissionAPI.initializePermissionAPI();
		postAndRun(MinecraftForge.EVENT_BUS, new ServerStartingEvent(server));
		postAndRun(MinecraftForge.EVENT_BUS, new ServerStartedEvent(server));
		System.out.println("Server started");
		return server;
	}

	/**
	 * The server's data load: AddReloadListenerEvent, then each listener reads the data folders of the class path
	 * (listeners of the ResourceManagerReloadListener kind), then TagsUpdatedEvent.
	 */
	private static void loadServerData() {
		AddReloadListenerEvent event = new AddReloadListenerEvent();
		postAndRun(MinecraftForge.EVENT_BUS, event);
		ResourceManager data = new MultiPackResourceManager("data", classLoader());
		for (PreparableReloadListener listener : event.getListeners()) {
			if (listener instanceof ResourceManagerReloadListener r) {
				step("reload listener " + listener.getClass().getName(), () -> r.m_6213_(data));
			} else {
				System.out.println("[host] reload listener " + listener.getClass().getName() + " not run: only listeners of the ResourceManagerReloadListener kind are");
			}
		}
		postAndRun(MinecraftForge.EVENT_BUS, new TagsUpdatedEvent(TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD));
	}

	/** A player of that name joins the server (offline-mode id), and PlayerLoggedInEvent is fired. */
	public static ServerPlayer join(MinecraftServer server, String name) {
		return join(server, name, false);
	}

	/** With a client, the client gets its level and player before the server's logged-in event, as in the game. */
	public static ServerPlayer join(MinecraftServer server, String name, boolean withClient) {
		UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
		ServerLevel level = server.overworld();
		ServerPlayer player = new ServerPlayer(server, level, new GameProfile(id, name));
		server.getPlayerList().addPlayer(player);
		if (withClient) connectClient(player);
		if (server.getPlayerList().getPlayers().contains(player)) MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
		if (withClient && !server.getPlayerList().getPlayers().contains(player)) Client.disconnect();
		System.out.println(name + " joined the game");
		return player;
	}

	/** One server tick: ServerTickEvent START, the level and player ticks, the server's own tick, ServerTickEvent END. */
	public void tick() {
		tick(server);
	}

	public static void tick(MinecraftServer server) {
		MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, () -> true, server));
		List<ServerLevel> levels = new ArrayList<>();
		server.getAllLevels().forEach(levels::add);
		for (ServerLevel level : levels) {
			MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level, () -> true));
		}
		List<ServerPlayer> players = new ArrayList<>(server.getPlayerList().getPlayers());
		for (ServerPlayer p : players) MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, p));
		server.tickServer();
		for (ServerPlayer p : players) MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
		for (ServerLevel level : levels) {
			MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level, () -> true));
		}
		MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, () -> true, server));
	}

	/** Runs a typed line (with or without its leading /) as this player's command; errors are printed. */
	public int runCommand(String line) {
		return runCommand(player, line);
	}

	public static int runCommand(ServerPlayer player, String line) {
		String command = line.startsWith("/") ? line.substring(1) : line;
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		// A player who died and came back is a new object with the same id.
		ServerPlayer current = server.getPlayerList().getPlayer(player.m_20148_());
		if (current != null) player = current;
		if (!server.getPlayerList().getPlayers().contains(player)) {
			// A player the server turned away (or who left) types nothing more.
			System.out.println("[host] " + player.m_36316_().getName() + " is not connected");
			return 0;
		}
		CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
		CommandSourceStack source = player.createCommandSourceStack();
		ParseResults<CommandSourceStack> parse = dispatcher.parse(command, source);
		CommandEvent event = new CommandEvent(parse);
		if (MinecraftForge.EVENT_BUS.post(event)) return 0;
		try {
			return dispatcher.execute(event.getParseResults());
		} catch (CommandSyntaxException e) {
			System.out.println(e.getMessage());
			return 0;
		} catch (RuntimeException e) {
			System.out.println("An unexpected error occurred trying to execute that command: " + e);
			e.printStackTrace(System.out);
			return 0;
		}
	}

	/** Stops the server: ServerStoppingEvent, the server's own stop (players saved and logged out, levels saved and unloaded), ServerStoppedEvent. */
	public void stop() {
		stop(server);
	}

	public static void stop(MinecraftServer server) {
		if (clientLoaded) Client.disconnect();
		postAndRun(MinecraftForge.EVENT_BUS, new ServerStoppingEvent(server));
		step("stopServer", server::m_7041_);
		postAndRun(MinecraftForge.EVENT_BUS, new ServerStoppedEvent(server));
		ServerLifecycleHooks.setCurrentServer(null);
		System.out.println("Server stopped");
	}

	// ---- finding the mods ----

	private static ClassLoader classLoader() {
		ClassLoader l = Thread.currentThread().getContextClassLoader();
		return l != null ? l : Launcher.class.getClassLoader();
	}

	/** A class carrying @Mod or @Mod.EventBusSubscriber. */
	private static final class Found {
		String className;
		Path root;
		String modId;
		boolean subscriber;
		String subscriberModId;
		String bus = "FORGE";
		Set<String> dists = new LinkedHashSet<>(List.of(Dist.CLIENT.name(), Dist.DEDICATED_SERVER.name()));
	}

	private static List<Found> scan(ClassLoader loader) {
		Set<Path> roots = new LinkedHashSet<>();
		for (String probe : ROOT_PROBES) {
			try {
				Enumeration<URL> urls = loader.getResources(probe);
				while (urls.hasMoreElements()) {
					Path root = rootOf(urls.nextElement(), probe);
					if (root != null) roots.add(root);
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		List<Found> found = new ArrayList<>();
		for (Path root : roots) {
			try {
				if (Files.isDirectory(root)) {
					try (Stream<Path> files = Files.walk(root)) {
						for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
							inspect(Files.readAllBytes(p), root, found);
						}
					}
				} else if (Files.isRegularFile(root)) {
					try (JarFile jar = new JarFile(root.toFile())) {
						Enumeration<JarEntry> entries = jar.entries();
						while (entries.hasMoreElements()) {
							JarEntry e = entries.nextElement();
							if (!e.getName().endsWith(".class")) continue;
							try (InputStream in = jar.getInputStream(e)) {
								inspect(in.readAllBytes(), root, found);
							}
						}
					}
				}
			} catch (IOException e) {
				System.out.println("[host] could not read " + root + ": " + e);
			}
		}
		return found;
	}

	private static Path rootOf(URL url, String probe) {
		try {
			if ("file".equals(url.getProtocol())) {
				Path p = Paths.get(url.toURI());
				for (String ignored : probe.split("/")) p = p.getParent();
				return p;
			}
			if ("jar".equals(url.getProtocol())) {
				URL jar = ((JarURLConnection) url.openConnection()).getJarFileURL();
				return Paths.get(jar.toURI());
			}
		} catch (IOException | URISyntaxException | RuntimeException e) {
			System.out.println("[host] cannot use class path entry " + url + ": " + e);
		}
		return null;
	}

	private static void inspect(byte[] bytes, Path root, List<Found> out) {
		if (!contains(bytes, MARKER)) return;
		Found f = new Found();
		f.root = root;
		new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
			@Override
			public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
				f.className = name.replace('/', '.');
			}

			@Override
			public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
				if (MOD_DESC.equals(descriptor)) {
					return new AnnotationVisitor(Opcodes.ASM9) {
						@Override
						public void visit(String name, Object value) {
							if ("value".equals(name)) f.modId = String.valueOf(value);
						}
					};
				}
				if (SUBSCRIBER_DESC.equals(descriptor)) {
					f.subscriber = true;
					return new AnnotationVisitor(Opcodes.ASM9) {
						@Override
						public void visit(String name, Object value) {
							if ("modid".equals(name)) f.subscriberModId = String.valueOf(value);
						}

						@Override
						public void visitEnum(String name, String descriptor, String value) {
							if ("bus".equals(name)) f.bus = value;
						}

						@Override
						public AnnotationVisitor visitArray(String name) {
							if (!"value".equals(name)) return null;
							f.dists.clear();
							return new AnnotationVisitor(Opcodes.ASM9) {
								@Override
								public void visitEnum(String n, String d, String value) {
									f.dists.add(value);
								}
							};
						}
					};
				}
				return null;
			}
		}, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
		if (f.modId != null || f.subscriber) out.add(f);
	}

	private static boolean contains(byte[] bytes, byte[] marker) {
		outer:
		for (int i = 0, n = bytes.length - marker.length; i <= n; i++) {
			for (int j = 0; j < marker.length; j++) {
				if (bytes[i + j] != marker[j]) continue outer;
			}
			return true;
		}
		return false;
	}

	private static final Pattern MOD_ENTRY = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"\\s*\\R\\s*version\\s*=\\s*\"([^\"]+)\"");

	/** The version the mod file's META-INF/mods.toml gives the mod, if it holds one. */
	private static String modVersion(Path root, String modId) {
		try {
			Path toml = Files.isDirectory(root) ? root.resolve("META-INF/mods.toml") : null;
			String text = null;
			if (toml != null && Files.isRegularFile(toml)) {
				text = Files.readString(toml);
			} else if (Files.isRegularFile(root)) {
				try (JarFile jar = new JarFile(root.toFile())) {
					JarEntry e = jar.getJarEntry("META-INF/mods.toml");
					if (e != null) try (InputStream in = jar.getInputStream(e)) {
						text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
					}
				}
			}
			if (text != null) {
				Matcher m = MOD_ENTRY.matcher(text);
				while (m.find()) {
					if (m.group(1).equals(modId)) return m.group(2);
				}
			}
		} catch (IOException e) {
			// no version to read: the default below
		}
		return "0.0.0";
	}
}
