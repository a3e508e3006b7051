// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.dimension.DimensionType;

public interface RegistryAccess {
	<E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key);

	default <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
		return this.<E>m_6632_(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
	}

	/** The one set of registries of the stand-in: the built-in ones and the data-driven ones the mod reads. */
	static Frozen builtin() {
		return Holder.INSTANCE;
	}

	interface Frozen extends RegistryAccess {
	}

	/**
	 * Builds the one set of registries. Besides the built-in entries, the damage types and dimension types that data
	 * packs on the class path define (data/NAMESPACE/damage_type/NAME.json, data/NAMESPACE/dimension_type/NAME.json)
	 * are read, and the type each dimension (data/NAMESPACE/dimension/NAME.json) names.
	 */
	final class Holder {
		private static final Map<ResourceLocation, ResourceLocation> DIMENSION_TYPES = new HashMap<>();
		/** The damage types armor does not reduce. */
		private static final List<ResourceKey<DamageType>> BYPASSES_ARMOR = List.of(DamageTypes.f_268631_, DamageTypes.f_268612_, DamageTypes.f_268613_,
				DamageTypes.f_268722_, DamageTypes.f_268585_, DamageTypes.f_268671_, DamageTypes.f_268724_, DamageTypes.f_268515_, DamageTypes.f_268731_,
				DamageTypes.f_268434_, DamageTypes.f_286973_, DamageTypes.f_286979_);
		static final Frozen INSTANCE = create();

		private Holder() {
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		private static Frozen create() {
			Map<ResourceKey<?>, Registry<?>> all = new HashMap<>();
			for (Registry<?> r : new Registry<?>[] {BuiltInRegistries.f_256975_, BuiltInRegistries.f_257033_, BuiltInRegistries.f_256780_,
					BuiltInRegistries.f_256974_, BuiltInRegistries.f_256894_, BuiltInRegistries.f_257034_, BuiltInRegistries.f_256951_,
					BuiltInRegistries.f_257049_, BuiltInRegistries.f_257020_, BuiltInRegistries.f_256876_, BuiltInRegistries.f_279662_}) {
				all.put(r.m_123023_(), r);
			}
			MappedRegistry<DamageType> damage = new MappedRegistry<>(Registries.f_268580_);
			for (ResourceKey<DamageType> key : DamageTypes.ALL) {
				// Each built-in damage type gets its key's path as its message id and 0.1 as its
				// exhaustion. In the game, each type has its own message id and exhaustion, as
				// well as a scaling and effects.
				net.minecraft.core.Holder.Reference<DamageType> ref = damage.m_255290_(key, new DamageType(key.m_135782_().m_135815_(), 0.1F));
				// Tags are bound from this fixed code, not read from tag files. So damage type
				// tags defined by a data pack on the class path are not applied, and the types
				// read below get no tags.
				Set<TagKey<DamageType>> tags = new java.util.HashSet<>();
				if (key == DamageTypes.f_268724_ || key == DamageTypes.f_286979_) tags.addAll(Set.of(DamageTypeTags.f_268738_, DamageTypeTags.BYPASSES_RESISTANCE));
				if (key == DamageTypes.f_268671_) tags.add(DamageTypeTags.f_268745_);
				if (key == DamageTypes.f_268565_) tags.add(DamageTypeTags.f_268415_);
				if (key == DamageTypes.f_268585_) tags.add(DamageTypeTags.BYPASSES_EFFECTS);
				if (BYPASSES_ARMOR.contains(key)) tags.add(DamageTypeTags.f_268490_);
				ref.bindTags(tags);
			}
			// The game's format requires message_id, exhaustion and scaling. Here a missing
			// message_id or exhaustion falls back to a default, and the other fields are not read.
			readData("damage_type").forEach((id, json) -> damage.m_255290_(ResourceKey.m_135785_(Registries.f_268580_, id),
					new DamageType(json.has("message_id") ? json.get("message_id").getAsString() : id.m_135815_(),
							json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0.1F)));
			all.put(Registries.f_268580_, damage);
			MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.f_256952_);
			// Every biome gets the same fixed values, unlike the game, where each biome has its
			// own climate. No data-pack biomes are read.
			for (ResourceKey<Biome> key : Biomes.ALL) biomes.m_255290_(key, new Biome(0.8F, true));
			all.put(Registries.f_256952_, biomes);
			MappedRegistry<DimensionType> dims = new MappedRegistry<>(Registries.f_256787_);
			dims.m_255290_(DimensionType.OVERWORLD_KEY, dimensionType(new com.google.gson.JsonObject()));
			readData("dimension_type").forEach((id, json) -> dims.m_255290_(ResourceKey.m_135785_(Registries.f_256787_, id), dimensionType(json)));
			readData("dimension").forEach((id, json) -> {
				if (json.has("type") && json.get("type").isJsonPrimitive()) DIMENSION_TYPES.put(id, new ResourceLocation(json.get("type").getAsString()));
			});
			all.put(Registries.f_256787_, dims);
			// These registries stay empty here, while the game fills them from its data.
			for (ResourceKey<? extends Registry<?>> k : new ResourceKey[] {Registries.f_256944_, Registries.f_256932_, Registries.f_256865_, Registries.f_256858_}) {
				all.put(k, new MappedRegistry(k));
			}
			return new Frozen() {
				@Override
				public <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key) {
					return Optional.ofNullable((Registry<E>) all.get(key));
				}
			};
		}
		/** The dimensions the data packs on the class path define. */
		public static java.util.Set<ResourceLocation> dimensions() {
			return Set.copyOf(DIMENSION_TYPES.keySet());
		}

		/** The key of the type of a dimension: the one its data file names, else the type of the same name, else the overworld's. */
		public static ResourceKey<DimensionType> typeOf(ResourceKey<net.minecraft.world.level.Level> dimension) {
			Frozen access = INSTANCE;
			if (dimension == null) return DimensionType.OVERWORLD_KEY;
			ResourceLocation named = DIMENSION_TYPES.get(dimension.m_135782_());
			ResourceKey<DimensionType> key = ResourceKey.m_135785_(Registries.f_256787_, named != null ? named : dimension.m_135782_());
			return access.m_175515_(Registries.f_256787_).m_142003_(key) ? key : DimensionType.OVERWORLD_KEY;
		}

		/** A dimension type from its JSON form; what is missing is as in the overworld. */
		private static DimensionType dimensionType(com.google.gson.JsonObject json) {
			int minY = json.has("min_y") ? json.get("min_y").getAsInt() : -64;
			int height = json.has("height") ? json.get("height").getAsInt() : 384;
			String infiniburn = json.has("infiniburn") ? json.get("infiniburn").getAsString().replaceFirst("^#", "") : "minecraft:infiniburn_overworld";
			return new DimensionType(json.has("fixed_time") ? java.util.OptionalLong.of(json.get("fixed_time").getAsLong()) : java.util.OptionalLong.empty(),
					bool(json, "has_skylight", true), bool(json, "has_ceiling", false), bool(json, "ultrawarm", false), bool(json, "natural", true),
					json.has("coordinate_scale") ? json.get("coordinate_scale").getAsDouble() : 1.0, bool(json, "bed_works", true),
					bool(json, "respawn_anchor_works", false), minY, height, json.has("logical_height") ? json.get("logical_height").getAsInt() : height,
					TagKey.m_203882_(Registries.f_256747_, new ResourceLocation(infiniburn)),
					new ResourceLocation(json.has("effects") ? json.get("effects").getAsString() : "minecraft:overworld"),
					json.has("ambient_light") ? json.get("ambient_light").getAsFloat() : 0.0F,
					new DimensionType.MonsterSettings(bool(json, "piglin_safe", false), bool(json, "has_raids", true),
							net.minecraft.util.valueproviders.ConstantInt.m_146483_(json.has("monster_spawn_light_level") && json.get("monster_spawn_light_level").isJsonPrimitive()
									? json.get("monster_spawn_light_level").getAsInt() : 0),
							json.has("monster_spawn_block_light_limit") ? json.get("monster_spawn_block_light_limit").getAsInt() : 0));
		}

		private static boolean bool(com.google.gson.JsonObject json, String name, boolean fallback) {
			return json.has(name) ? json.get(name).getAsBoolean() : fallback;
		}

		/** Every data/NAMESPACE/KIND/PATH.json on the class path (folders and jars), as a JSON object by NAMESPACE:PATH; the first found wins. */
		static Map<ResourceLocation, com.google.gson.JsonObject> readData(String kind) {
			Map<ResourceLocation, com.google.gson.JsonObject> out = new java.util.LinkedHashMap<>();
			java.util.Set<String> roots = new java.util.LinkedHashSet<>();
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader == null) loader = RegistryAccess.class.getClassLoader();
			try {
				java.util.Enumeration<java.net.URL> urls = loader.getResources("data");
				while (urls.hasMoreElements()) {
					java.net.URL url = urls.nextElement();
					String text = url.toString();
					if (text.startsWith("jar:file:") && text.contains("!/")) roots.add(java.nio.file.Paths.get(new java.net.URI(text.substring(4, text.indexOf("!/")))).toString());
					else if (text.startsWith("file:")) roots.add(java.nio.file.Paths.get(url.toURI()).getParent().toString());
				}
			} catch (java.io.IOException | java.net.URISyntaxException | RuntimeException e) {
				// fall back to the class path below
			}
			for (String entry : System.getProperty("java.class.path", "").split(java.io.File.pathSeparator)) {
				if (!entry.isEmpty()) roots.add(java.nio.file.Paths.get(entry).toAbsolutePath().toString());
			}
			// Roots are searched in class-path order, and the first file found for an id wins. In
			// the game, a pack placed higher in the pack order overrides the lower ones.
			for (String root : roots) {
				java.nio.file.Path path = java.nio.file.Paths.get(root);
				try {
					if (java.nio.file.Files.isDirectory(path)) {
						java.nio.file.Path data = path.resolve("data");
						if (!java.nio.file.Files.isDirectory(data)) continue;
						try (Stream<java.nio.file.Path> files = java.nio.file.Files.walk(data)) {
							for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) files::iterator) {
								String rel = data.relativize(file).toString().replace(java.io.File.separatorChar, '/');
								ResourceLocation id = dataId(rel, kind);
								if (id != null && !out.containsKey(id)) {
									try (java.io.Reader reader = java.nio.file.Files.newBufferedReader(file, java.nio.charset.StandardCharsets.UTF_8)) {
										out.put(id, com.google.gson.JsonParser.parseReader(reader).getAsJsonObject());
									}
								}
							}
						}
					} else if (root.endsWith(".jar") && java.nio.file.Files.isRegularFile(path)) {
						try (java.util.jar.JarFile jar = new java.util.jar.JarFile(path.toFile())) {
							for (java.util.jar.JarEntry e : java.util.Collections.list(jar.entries())) {
								if (!e.getName().startsWith("data/")) continue;
								ResourceLocation id = dataId(e.getName().substring(5), kind);
								if (id != null && !out.containsKey(id)) {
									try (java.io.Reader reader = new java.io.InputStreamReader(jar.getInputStream(e), java.nio.charset.StandardCharsets.UTF_8)) {
										out.put(id, com.google.gson.JsonParser.parseReader(reader).getAsJsonObject());
									}
								}
							}
						}
					}
				} catch (java.io.IOException | RuntimeException e) {
					// an unreadable root or file adds nothing
				}
			}
			return out;
		}

		/** NAMESPACE:PATH for NAMESPACE/KIND/PATH.json, else null. */
		private static ResourceLocation dataId(String rel, String kind) {
			int slash = rel.indexOf('/');
			if (slash <= 0 || !rel.endsWith(".json")) return null;
			String rest = rel.substring(slash + 1);
			if (!rest.startsWith(kind + "/")) return null;
			return new ResourceLocation(rel.substring(0, slash), rest.substring(kind.length() + 1, rest.length() - 5));
		}
	}
}
