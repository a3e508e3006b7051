// Stand-in for the game (Minecraft): the resources of the loaded packs, by id, by folder and by namespace.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {
	Set<String> m_7187_();

	/** Every pack's copy of the resource, lowest priority first. */
	List<Resource> m_213829_(ResourceLocation id);

	/** The resources under folder {@code path} (in every namespace) whose id passes {@code filter}. */
	Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter);

	enum Empty implements ResourceManager {
		INSTANCE;

		@Override
		public Set<String> m_7187_() {
			return Set.of();
		}

		@Override
		public Optional<Resource> m_213713_(ResourceLocation id) {
			return Optional.empty();
		}

		@Override
		public List<Resource> m_213829_(ResourceLocation id) {
			return List.of();
		}

		@Override
		public Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter) {
			return Map.of();
		}
	}
}
