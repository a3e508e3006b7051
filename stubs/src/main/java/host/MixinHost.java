// Stand-in for what Forge's launcher does with the mods' mixin configs: boots the Mixin library with the host's
// service, adds each config the mod jars name (the MixinConfigs manifest entry), and hands every class's bytes to the
// mixin transformer as the class loads (through the JVM's Instrumentation, from an agent the host loads into itself).
// A user's start loads the game and the mods through a class loader of the host's own (as ModLauncher's transforming
// class loader does), so that no class the mixins change is loaded before they are booted.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinHost {

	private static volatile ClassLoader loader;
	private static volatile String side = "UNKNOWN";
	private static IMixinTransformer transformer;

	private MixinHost() {
	}

	static ClassLoader loader() {
		ClassLoader l = loader;
		return l != null ? l : MixinHost.class.getClassLoader();
	}

	static String side() {
		return side;
	}

	/**
	 * Boots the mixins once per JVM for the side ("CLIENT" or "SERVER"): the configs are those of the mods on the
	 * class path, and from now on each class that loads goes through the mixin transformer. Classes loaded before
	 * this keep their bytes.
	 */
	public static synchronized void install(String sideName) {
		ClassLoader l = Thread.currentThread().getContextClassLoader();
		install(sideName, l != null ? l : MixinHost.class.getClassLoader());
	}

	private static synchronized void install(String sideName, ClassLoader classLoader) {
		if (transformer != null) return;
		loader = classLoader;
		side = sideName;
		Instrumentation inst;
		try {
			inst = instrumentation();
		} catch (IOException | RuntimeException e) {
			System.out.println("[host] mixins not applied: no instrumentation (" + e + ")");
			return;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return;
		}
		System.setProperty("mixin.service", HostMixinService.class.getName());
		MixinBootstrap.init();
		Set<String> configs = configs();
		for (String config : configs) Mixins.addConfiguration(config);
		try {
			Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
			gotoPhase.setAccessible(true);
			gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
			gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("the Mixin library's phases cannot be entered", e);
		}
		transformer = HostMixinService.transformerFactory.createTransformer();
		inst.addTransformer(new Transformer(transformer));
		System.out.println("[host] mixins applied (" + sideName + "): " + String.join(", ", configs));
	}

	/** Whether the class runs in the host's game class loader. */
	public static boolean inGameLoader(Class<?> type) {
		return type.getClassLoader() instanceof GameLoader;
	}

	/**
	 * A user's start: boots the mixins for the side, then runs the main class's main again, loaded with the game and
	 * the mods through the host's game class loader.
	 */
	public static void launch(String mainClass, String sideName, String[] args) throws Exception {
		ClassLoader parent = Thread.currentThread().getContextClassLoader();
		GameLoader game = new GameLoader(parent != null ? parent : MixinHost.class.getClassLoader());
		install(sideName, game);
		Thread.currentThread().setContextClassLoader(game);
		try {
			Class.forName(mainClass, true, game).getMethod("main", String[].class).invoke(null, (Object) args);
		} catch (java.lang.reflect.InvocationTargetException e) {
			if (e.getCause() instanceof Exception cause) throw cause;
			if (e.getCause() instanceof Error cause) throw cause;
			throw e;
		}
	}

	/**
	 * Loads the classes of the class path itself (each one through the transformers as it is defined), except the
	 * JDK's, the Mixin library's and the host's mixin loading, which it shares with the loader it was made from.
	 */
	private static final class GameLoader extends ClassLoader {

		static {
			registerAsParallelCapable();
		}

		private final java.util.Map<String, ProtectionDomain> domains = new java.util.concurrent.ConcurrentHashMap<>();

		GameLoader(ClassLoader parent) {
			super("game", parent);
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			if (shared(name)) return super.loadClass(name, resolve);
			synchronized (getClassLoadingLock(name)) {
				Class<?> c = findLoadedClass(name);
				if (c == null) {
					String file = name.replace('.', '/') + ".class";
					URL url = getParent().getResource(file);
					if (url == null || "jrt".equals(url.getProtocol())) return super.loadClass(name, resolve);
					byte[] bytes;
					try (InputStream in = url.openStream()) {
						bytes = in.readAllBytes();
					} catch (IOException e) {
						throw new ClassNotFoundException(name, e);
					}
					c = defineClass(name, bytes, 0, bytes.length, domain(url, file));
				}
				if (resolve) resolveClass(c);
				return c;
			}
		}

		/** The class's code source: its jar, or the folder its package starts in. */
		private ProtectionDomain domain(URL url, String file) {
			String location = url.toString();
			if (location.startsWith("jar:")) location = location.substring(4, location.indexOf("!/"));
			else if (location.endsWith(file)) location = location.substring(0, location.length() - file.length());
			return domains.computeIfAbsent(location, l -> {
				try {
					return new ProtectionDomain(new java.security.CodeSource(new URL(l), (java.security.cert.Certificate[]) null), null, this, null);
				} catch (java.net.MalformedURLException e) {
					return null;
				}
			});
		}

		private static boolean shared(String name) {
			return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("jdk.") || name.startsWith("sun.")
					|| name.startsWith("com.sun.") || name.startsWith("org.spongepowered.") || name.startsWith("org.objectweb.asm.")
					|| name.startsWith("host.MixinHost") || name.startsWith("host.HostMixinService")
					|| name.startsWith("host.HostGlobalProperties") || name.startsWith("host.HostAgent");
		}
	}

	/**
	 * The mixin configs of the mods on the class path: those a mod jar's manifest names (MixinConfigs), as Forge reads
	 * them; a mod's class folder (a build's output, with no manifest) gives the *.mixins.json files at its root, as the
	 * development runs name them.
	 */
	private static Set<String> configs() {
		Set<String> configs = new LinkedHashSet<>();
		try {
			Enumeration<URL> mods = loader().getResources("META-INF/mods.toml");
			while (mods.hasMoreElements()) {
				URL url = mods.nextElement();
				if ("jar".equals(url.getProtocol())) {
					try (InputStream in = new URL(url, "MANIFEST.MF").openStream()) {
						String names = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
						if (names == null) continue;
						for (String name : names.split(",")) {
							if (!name.isBlank()) configs.add(name.strip());
						}
					} catch (IOException e) {
						// a mod jar with no manifest names no config
					}
				} else if ("file".equals(url.getProtocol())) {
					Path root = Path.of(url.toURI()).getParent().getParent();
					try (var files = Files.list(root)) {
						files.map(f -> f.getFileName().toString()).filter(n -> n.endsWith(".mixins.json")).sorted().forEach(configs::add);
					}
				}
			}
		} catch (IOException | java.net.URISyntaxException e) {
			System.out.println("[host] could not read the mods' mixin configs: " + e);
		}
		return configs;
	}

	/** The JVM's Instrumentation: from an agent given at start, else from the host's agent loaded into this JVM now. */
	private static Instrumentation instrumentation() throws IOException, InterruptedException {
		Object inst = System.getProperties().get(HostAgent.KEY);
		if (inst == null) {
			Path jar = agentJar();
			String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
			Process child = new ProcessBuilder(java, "-cp", jar.toString(), HostAgent.class.getName(),
					Long.toString(ProcessHandle.current().pid()), jar.toString()).inheritIO().start();
			if (!child.waitFor(60, TimeUnit.SECONDS) || child.exitValue() != 0) {
				child.destroy();
				throw new IllegalStateException("the agent could not be attached");
			}
			inst = System.getProperties().get(HostAgent.KEY);
		}
		if (!(inst instanceof Instrumentation i)) throw new IllegalStateException("the agent left no instrumentation");
		return i;
	}

	/** A jar holding the agent class, whose manifest names it as the agent. */
	private static Path agentJar() throws IOException {
		String entry = HostAgent.class.getName().replace('.', '/') + ".class";
		byte[] bytes;
		try (InputStream in = MixinHost.class.getClassLoader().getResourceAsStream(entry)) {
			if (in == null) throw new IOException("no " + entry);
			bytes = in.readAllBytes();
		}
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Agent-Class", HostAgent.class.getName());
		manifest.getMainAttributes().putValue("Premain-Class", HostAgent.class.getName());
		Path jar = Files.createTempFile("host-agent", ".jar");
		jar.toFile().deleteOnExit();
		try (OutputStream out = Files.newOutputStream(jar); JarOutputStream jarOut = new JarOutputStream(out, manifest)) {
			jarOut.putNextEntry(new JarEntry(entry));
			jarOut.write(bytes);
			jarOut.closeEntry();
		}
		return jar;
	}

	/** Hands each class's bytes to the mixin transformer as the class loads. */
	private static final class Transformer implements ClassFileTransformer {

		private final IMixinTransformer mixins;

		Transformer(IMixinTransformer mixins) {
			this.mixins = mixins;
		}

		@Override
		public byte[] transform(ClassLoader classLoader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
			if (classLoader == null || className == null || redefined != null || skipped(className)) return null;
			String name = className.replace('/', '.');
			try {
				byte[] out = mixins.transformClassBytes(name, name, bytes);
				return out == bytes ? null : out;
			} catch (Throwable t) {
				// a required mixin failed (printed above by the library): the class loads as it is, without its mixins
				System.out.println("[host] " + name + " loads without its mixins: " + t);
				return null;
			}
		}

		private static boolean skipped(String className) {
			return className.startsWith("java/") || className.startsWith("jdk/") || className.startsWith("sun/")
					|| className.startsWith("com/sun/") || className.startsWith("org/spongepowered/")
					|| className.startsWith("org/objectweb/asm/") || className.startsWith("host/")
					|| className.startsWith("org/junit/") || className.startsWith("org/apache/maven/");
		}
	}
}
