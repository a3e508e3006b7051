package com.dragonminez.common.wish;

import com.google.gson.GsonBuilder;

import net.minecraft.server.level.ServerPlayer;

/** A wish a dragon grants: its name, its description and the kind of wish it is. */
public abstract class Wish {

	private final String name;
	private final String description;
	private final String type;

	protected Wish(String name, String description, String type) {
		this.name = name;
		this.description = description;
		this.type = type;
	}

	/** Grants the wish to the player who made it. */
	public abstract void grant(ServerPlayer player);

	/** The wish as JSON, with its fields. */
	public String toJson() {
		return new GsonBuilder().setPrettyPrinting().create().toJson(this);
	}
}
