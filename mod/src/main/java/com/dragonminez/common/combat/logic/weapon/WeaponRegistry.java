package com.dragonminez.common.combat.logic.weapon;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.common.combat.weapon.WeaponAttributes;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.SyncWeaponRegistryS2C;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Weapon attributes by item id, read from {@code data/dragonminez/weapon_attributes.json} when the
 * mod starts and sent to each player on login (the client keeps what the server sent).
 * <p>
 * The file maps item ids to attributes; an entry may name a {@code parent} entry whose fields it
 * starts from, replacing only the fields it gives.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WeaponRegistry {

	public static final String RESOURCE = "/data/dragonminez/weapon_attributes.json";

	private static final Gson GSON = new Gson();

	private static volatile Map<String, WeaponAttributes> attributes = Map.of();
	private static volatile String json = "{}";

	private WeaponRegistry() {
	}

	/** Loads the shipped registry; called once as the mod starts. */
	public static void load() {
		try (InputStream in = WeaponRegistry.class.getResourceAsStream(RESOURCE)) {
			if (in == null) {
				LogUtil.warn(Env.COMMON, "[Weapons] Weapon registry {} missing: no weapon has attributes", RESOURCE);
				decodeRegistry("{}");
				return;
			}
			try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
				decodeRegistry(JsonParser.parseReader(reader).toString());
			}
		} catch (IOException | RuntimeException e) {
			LogUtil.error(Env.COMMON, "[Weapons] Weapon registry {} unreadable", RESOURCE, e);
			decodeRegistry("{}");
		}
	}

	/**
	 * Replaces the registry with the one in {@code registryJson} (the shipped file, or what the
	 * server sent). Entries that fail to decode are left out.
	 */
	public static void decodeRegistry(String registryJson) {
		JsonObject root = registryJson == null || registryJson.isBlank() ? new JsonObject()
				: JsonParser.parseString(registryJson).getAsJsonObject();
		Map<String, WeaponAttributes> decoded = new LinkedHashMap<>();
		for (String id : root.keySet()) {
			try {
				JsonObject merged = resolve(root, id, new HashSet<>());
				if (merged != null) decoded.put(id, GSON.fromJson(merged, WeaponAttributes.class));
			} catch (RuntimeException e) {
				LogUtil.warn(Env.COMMON, "[Weapons] Weapon entry {} skipped: {}", id, e.toString());
			}
		}
		attributes = Map.copyOf(decoded);
		json = root.toString();
	}

	/** The entry with its parents' fields filled in; null on a parent loop or a missing parent. */
	private static JsonObject resolve(JsonObject root, String id, Set<String> seen) {
		if (!seen.add(id)) return null;
		JsonElement element = root.get(id);
		if (element == null || !element.isJsonObject()) return null;
		JsonObject own = element.getAsJsonObject();
		JsonObject merged = new JsonObject();
		if (own.has("parent")) {
			JsonObject parent = resolve(root, own.get("parent").getAsString(), seen);
			if (parent == null) return null;
			parent.entrySet().forEach(e -> merged.add(e.getKey(), e.getValue()));
		}
		own.entrySet().forEach(e -> merged.add(e.getKey(), e.getValue()));
		return merged;
	}

	/** Attributes of the stack's item, or null when the registry does not name it. */
	public static WeaponAttributes getAttributes(ItemStack stack) {
		if (stack == null || stack.m_41619_()) return null;
		ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
		return key == null ? null : attributes.get(key.toString());
	}

	/** Attributes by registry id (an item id or a parent entry such as "fist"), or null. */
	public static WeaponAttributes getAttributes(String id) {
		return id == null ? null : attributes.get(id);
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			NetworkHandler.sendToPlayer(new SyncWeaponRegistryS2C(json), player);
		}
	}
}
