package com.dragonminez.server.world.npc;

import com.dragonminez.champions.sagasuper.npcs.NpcsSagaPlacements;
import com.dragonminez.server.world.structure.helper.StructureLocator;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * NPCs the world places by itself: config/dragonminez/npc_placements.json lists them (a JSON
 * array, or an object holding it under "placements"), with the mod's built-in ones and the
 * installed saga NPCs added as the list loads. Each placement names its entity, dimension and
 * pose (x, y, z, yaw, pitch), optionally relative to the world spawn or to the nearest structure
 * of a kind, and optionally lifted onto the surface. A spawned NPC carries its placement id in
 * its persistent data ("dmz_npc_placement_id"), and the level records it, so it is spawned once.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class NPCPlacementManager {
	private static final Logger LOGGER = LogUtils.getLogger();
	static final String FILE = "npc_placements.json";
	public static final String PLACEMENT_TAG = "dmz_npc_placement_id";

	/** One placement, as read from the list. */
	record Placement(String id, String entity, String npcId, String model, String texture, String dimension,
			String structure, double x, double y, double z, float yaw, float pitch, boolean surface,
			boolean relativeToSpawn) {
	}

	private static volatile List<Placement> placements = List.of();

	private NPCPlacementManager() {}

	@SubscribeEvent
	public static void onServerStarted(ServerStartedEvent event) {
		load(event.getServer());
		spawnForLoadedLevels(event.getServer());
	}

	/** Reads the placements again: the config file, then the built-in and saga placements. */
	public static void load(MinecraftServer server) {
		JsonArray list = read(FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve(FILE));
		DaimaNpcDefaults.appendMissing(list);
		NpcsSagaPlacements.anexar(list);
		placements = parse(list);
	}

	static JsonArray read(Path file) {
		if (!Files.isRegularFile(file)) return new JsonArray();
		try {
			JsonElement root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
			if (root.isJsonArray()) return root.getAsJsonArray();
			if (root.isJsonObject() && root.getAsJsonObject().has("placements")
					&& root.getAsJsonObject().get("placements").isJsonArray()) {
				return root.getAsJsonObject().getAsJsonArray("placements");
			}
		} catch (IOException | RuntimeException e) {
			LOGGER.warn("Could not read NPC placements from {}: {}", file, e.toString());
		}
		return new JsonArray();
	}

	/** The enabled, well-formed placements of the list; later duplicates of an id are dropped. */
	static List<Placement> parse(JsonArray list) {
		List<Placement> result = new ArrayList<>();
		java.util.Set<String> ids = new java.util.HashSet<>();
		for (JsonElement element : list) {
			if (!element.isJsonObject()) continue;
			JsonObject o = element.getAsJsonObject();
			String id = text(o, "id");
			String entity = text(o, "entity");
			if (id.isEmpty() || entity.isEmpty() || !bool(o, "enabled", true) || !ids.add(id)) continue;
			result.add(new Placement(id, entity, text(o, "npc_id"), text(o, "model"), text(o, "texture"),
				text(o, "dimension").isEmpty() ? "minecraft:overworld" : text(o, "dimension"), text(o, "structure"),
				number(o, "x"), number(o, "y"), number(o, "z"), (float) number(o, "yaw"), (float) number(o, "pitch"),
				bool(o, "surface", false), bool(o, "relative_to_spawn", false)));
		}
		return List.copyOf(result);
	}

	/** Spawns every placement of every loaded level that has no recorded NPC yet. */
	public static void spawnForLoadedLevels(MinecraftServer server) {
		if (server == null) return;
		for (ServerLevel level : server.m_129785_()) {
			String dimension = level.m_46472_().m_135782_().toString();
			for (Placement placement : placements) {
				if (!dimension.equals(placement.dimension())) continue;
				try {
					spawn(level, placement);
				} catch (RuntimeException e) {
					LOGGER.warn("Could not place NPC {}: {}", placement.id(), e.toString());
				}
			}
		}
	}

	private static void spawn(ServerLevel level, Placement placement) {
		NPCPlacementSavedData data = NPCPlacementSavedData.get(level);
		UUID existing = data.get(placement.id());
		if (existing != null) return;
		for (Entity entity : level.m_8583_()) {
			if (entity != null && placement.id().equals(entity.getPersistentData().m_128461_(PLACEMENT_TAG))) {
				data.record(placement.id(), entity.m_20148_());
				return;
			}
		}
		BlockPos anchor = BlockPos.f_121853_;
		if (placement.relativeToSpawn()) anchor = level.m_220360_();
		if (!placement.structure().isEmpty()) {
			ResourceLocation id = ResourceLocation.m_135820_(placement.structure().contains(":")
				? placement.structure() : "dragonminez:" + placement.structure());
			BlockPos found = id == null ? null
				: StructureLocator.locateStructure(level, ResourceKey.m_135785_(Registries.f_256944_, id), level.m_220360_());
			if (found == null) return;
			anchor = found;
		}
		double x = anchor.m_123341_() + placement.x();
		double z = anchor.m_123343_() + placement.z();
		double y = placement.surface()
			? level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z)) + placement.y()
			: anchor.m_123342_() + placement.y();
		Entity entity = EntityType.m_20632_(placement.entity()).map(type -> type.m_20615_(level)).orElse(null);
		if (entity == null) return;
		entity.m_7678_(x, y, z, placement.yaw(), placement.pitch());
		entity.getPersistentData().m_128359_(PLACEMENT_TAG, placement.id());
		if (level.m_7967_(entity)) data.record(placement.id(), entity.m_20148_());
	}

	private static String text(JsonObject o, String key) {
		return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString().trim() : "";
	}

	private static double number(JsonObject o, String key) {
		try {
			return o.has(key) ? o.get(key).getAsDouble() : 0.0D;
		} catch (RuntimeException e) {
			return 0.0D;
		}
	}

	private static boolean bool(JsonObject o, String key, boolean fallback) {
		try {
			return o.has(key) ? o.get(key).getAsBoolean() : fallback;
		} catch (RuntimeException e) {
			return fallback;
		}
	}
}
