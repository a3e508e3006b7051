// Stand-in for the game (Minecraft): the resources of the packs on the class path: every class-path root holding the
// folder {@code assets} (client resources) or {@code data} (server data), each root a pack.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

/**
 * Unlike the game's manager, which is given a pack type and a list of packs, this one finds its
 * packs itself through the class loader and opens each jar root as a zip file system.
 */
public class MultiPackResourceManager implements ResourceManager {
	private final List<Path> packRoots = new ArrayList<>();

	/** @param folder "assets" or "data" */
	public MultiPackResourceManager(String folder, ClassLoader loader) {
		try {
			Enumeration<URL> roots = loader.getResources(folder);
			while (roots.hasMoreElements()) packRoots.add(toPath(roots.nextElement().toURI()));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Path toPath(URI uri) throws IOException {
		if (!"jar".equals(uri.getScheme())) return Path.of(uri);
		FileSystem fs;
		try {
			fs = FileSystems.newFileSystem(uri, Map.of());
		} catch (FileSystemAlreadyExistsException e) {
			fs = FileSystems.getFileSystem(uri);
		}
		return fs.provider().getPath(uri);
	}

	private Resource resource(Path root, Path file) {
		// The pack id here is the root's URI string, not the pack name the game gives.
		return new Resource(root.toUri().toString(), () -> Files.newInputStream(file));
	}

	@Override
	public Set<String> m_7187_() {
		Set<String> namespaces = new TreeSet<>();
		for (Path root : packRoots) {
			try (Stream<Path> s = Files.list(root)) {
				s.filter(Files::isDirectory).forEach(p -> namespaces.add(p.getFileName().toString().replace("/", "")));
			} catch (IOException ignored) {
				// an unreadable pack offers nothing
			}
		}
		return namespaces;
	}

	@Override
	public Optional<Resource> m_213713_(ResourceLocation id) {
		List<Resource> stack = m_213829_(id);
		return stack.isEmpty() ? Optional.empty() : Optional.of(stack.get(stack.size() - 1));
	}

	@Override
	public List<Resource> m_213829_(ResourceLocation id) {
		List<Resource> found = new ArrayList<>();
		for (Path root : packRoots) {
			Path file = root.resolve(id.m_135827_()).resolve(id.m_135815_());
			if (Files.isRegularFile(file)) found.add(resource(root, file));
		}
		return found;
	}

	@Override
	public Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter) {
		Map<ResourceLocation, Resource> found = new TreeMap<>();
		for (Path root : packRoots) {
			for (String namespace : m_7187_()) {
				Path dir = root.resolve(namespace).resolve(path);
				if (!Files.isDirectory(dir)) continue;
				try (Stream<Path> s = Files.walk(dir)) {
					s.filter(Files::isRegularFile).forEach(file -> {
						String relative = root.resolve(namespace).relativize(file).toString().replace('\\', '/');
						ResourceLocation id = ResourceLocation.tryParse(namespace + ":" + relative);
						if (id != null && filter.test(id)) found.put(id, resource(root, file));
					});
				} catch (IOException ignored) {
					// an unreadable folder offers nothing
				}
			}
		}
		return Collections.unmodifiableMap(found);
	}
}
