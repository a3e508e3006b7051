// Stand-in for the game (Minecraft): a reload listener that reads every JSON file under one folder of the data, by id
// (the file's path inside that folder, without ".json"). A file that is not valid JSON is logged and left out.
package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;
import org.slf4j.Logger;

public abstract class SimpleJsonResourceReloadListener extends SimplePreparableReloadListener<Map<ResourceLocation, JsonElement>> {
	private static final Logger LOGGER = LogUtils.getLogger();
	private static final String SUFFIX = ".json";

	private final Gson gson;
	private final String directory;

	public SimpleJsonResourceReloadListener(Gson gson, String directory) {
		this.gson = gson;
		this.directory = directory;
	}

	@Override
	protected Map<ResourceLocation, JsonElement> m_5944_(ResourceManager manager, ProfilerFiller profiler) {
		Map<ResourceLocation, JsonElement> out = new HashMap<>();
		for (Map.Entry<ResourceLocation, Resource> e : manager.m_214159_(directory, id -> id.m_135815_().endsWith(SUFFIX)).entrySet()) {
			String path = e.getKey().m_135815_();
			ResourceLocation id = new ResourceLocation(e.getKey().m_135827_(), path.substring(directory.length() + 1, path.length() - SUFFIX.length()));
			try (Reader reader = e.getValue().m_215508_()) {
				JsonElement json = gson.fromJson(reader, JsonElement.class);
				if (json == null) throw new JsonParseException("empty file");
				if (out.putIfAbsent(id, json) != null) throw new IllegalStateException("Duplicate data file ignored with ID " + id);
			} catch (IOException | RuntimeException ex) {
				LOGGER.error("Couldn't parse data file {} from {}", id, e.getKey(), ex);
			}
		}
		return out;
	}
}
