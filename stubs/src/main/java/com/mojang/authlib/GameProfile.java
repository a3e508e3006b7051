// Stand-in for Mojang's account library (authlib): a player's id, name and profile properties.
package com.mojang.authlib;

import com.mojang.authlib.properties.PropertyMap;
import java.util.Objects;
import java.util.UUID;

public class GameProfile {
	private final UUID id;
	private final String name;
	private final PropertyMap properties = new PropertyMap();

	public GameProfile(UUID id, String name) {
		if (id == null && (name == null || name.isBlank())) throw new IllegalArgumentException("Name and ID cannot both be blank");
		this.id = id;
		this.name = name;
	}

	public UUID getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public PropertyMap getProperties() {
		return properties;
	}

	@Override
	public boolean equals(Object o) {
		return this == o || o instanceof GameProfile g && Objects.equals(id, g.id) && Objects.equals(name, g.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, name);
	}

	/**
	 * Unlike authlib, whose text also lists the profile's properties, this gives only the id and
	 * name.
	 */
	@Override
	public String toString() {
		return "GameProfile{id=" + id + ", name=" + name + "}";
	}
}
