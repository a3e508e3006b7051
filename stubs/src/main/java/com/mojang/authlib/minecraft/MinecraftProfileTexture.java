// Stand-in for Mojang's account library (authlib): a skin, cape or elytra texture of a profile.
package com.mojang.authlib.minecraft;

import java.util.Map;

public class MinecraftProfileTexture {
	private final Map<String, String> metadata;

	public MinecraftProfileTexture(String url, Map<String, String> metadata) {
		this.metadata = metadata;
	}

	public String getMetadata(String key) {
		return metadata == null ? null : metadata.get(key);
	}

	public enum Type {
		SKIN,
		CAPE,
		ELYTRA
	}
}
