// Stand-in for Curios: each entity gets the curio slots the data packs give its type (data/<ns>/curios/entities/*.json
// names entity types and slot types; data/<ns>/curios/slots/<slot>.json gives a slot type's size, 1 if not set).
// The slots' stacks are kept for as long as the entity lives.
package top.theillusivec4.curios.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;

import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class CuriosApi {
	/**
	 * The stacks live only in this weak map keyed by entity, so they are never saved and go when
	 * the entity is garbage collected; Curios keeps them in a capability that is saved with the
	 * entity.
	 */
	private static final Map<LivingEntity, ICuriosItemHandler> INVENTORIES = new WeakHashMap<>();
	/** Slot type to size, and entity type id to its slot types, as the data packs give them. */
	private static Map<String, Integer> slotSizes;
	private static Map<ResourceLocation, List<String>> entitySlots;

	private CuriosApi() {
	}

	/** The curio inventory of that entity: empty when its type has no slots. */
	public static LazyOptional<ICuriosItemHandler> getCuriosInventory(LivingEntity livingEntity) {
		if (livingEntity == null) return LazyOptional.empty();
		synchronized (INVENTORIES) {
			ICuriosItemHandler inventory = INVENTORIES.get(livingEntity);
			if (inventory == null) {
				loadData();
				List<String> slots = entitySlots.get(EntityType.m_20613_(livingEntity.m_6095_()));
				if (slots == null || slots.isEmpty()) return LazyOptional.empty();
				Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();
				for (String slot : slots) {
					NonNullList<ItemStack> stacks = NonNullList.m_122780_(slotSizes.getOrDefault(slot, 1), ItemStack.f_41583_);
					IDynamicStackHandler handler = new IDynamicStackHandler() {
						@Override
						public int getSlots() {
							return stacks.size();
						}

						@Override
						public ItemStack getStackInSlot(int index) {
							return stacks.get(index);
						}

						@Override
						public void setStackInSlot(int index, ItemStack stack) {
							stacks.set(index, stack);
						}
					};
					curios.put(slot, () -> handler);
				}
				Map<String, ICurioStacksHandler> view = java.util.Collections.unmodifiableMap(curios);
				inventory = () -> view;
				INVENTORIES.put(livingEntity, inventory);
			}
			ICuriosItemHandler found = inventory;
			return LazyOptional.of(() -> found);
		}
	}

	/** Reads the slot and entity files of every data pack on the class path, once. */
	private static void loadData() {
		// Slot data is read once from the data folders on the class path and never refreshed,
		// unlike Curios, which takes it from the server's data packs and reloads it with them.
		if (slotSizes != null) return;
		Map<String, Integer> sizes = new LinkedHashMap<>();
		Map<ResourceLocation, List<String>> entities = new LinkedHashMap<>();
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) loader = CuriosApi.class.getClassLoader();
		try {
			Enumeration<URL> urls = loader.getResources("data");
			while (urls.hasMoreElements()) {
				URI uri = urls.nextElement().toURI();
				if ("jar".equals(uri.getScheme())) {
					try (FileSystem jar = FileSystems.newFileSystem(uri, Map.of())) {
						read(jar.getPath("data"), sizes, entities);
					}
				} else {
					read(Path.of(uri), sizes, entities);
				}
			}
		} catch (IOException | java.net.URISyntaxException | RuntimeException e) {
			com.mojang.logging.LogUtils.getLogger().error("Couldn't read the curio slots", e);
		}
		slotSizes = sizes;
		entitySlots = entities;
	}

	private static void read(Path data, Map<String, Integer> sizes, Map<ResourceLocation, List<String>> entities) throws IOException {
		if (!Files.isDirectory(data)) return;
		try (Stream<Path> files = Files.walk(data)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				String[] parts = data.relativize(file).toString().replace('\\', '/').split("/");
				if (parts.length != 4 || !parts[1].equals("curios") || !parts[3].endsWith(".json")) continue;
				JsonObject json;
				try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
					json = JsonParser.parseReader(reader).getAsJsonObject();
				}
				if (parts[2].equals("slots")) {
					sizes.put(parts[3].substring(0, parts[3].length() - 5), json.has("size") ? json.get("size").getAsInt() : 1);
				} else if (parts[2].equals("entities") && json.has("entities") && json.has("slots")) {
					for (JsonElement entity : json.getAsJsonArray("entities")) {
						List<String> slots = entities.computeIfAbsent(new ResourceLocation(entity.getAsString()), k -> new ArrayList<>());
						for (JsonElement slot : json.getAsJsonArray("slots")) if (!slots.contains(slot.getAsString())) slots.add(slot.getAsString());
					}
				}
			}
		}
	}
}
