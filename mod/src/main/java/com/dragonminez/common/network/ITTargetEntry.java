package com.dragonminez.common.network;

/** One target of the instant transmission list: a party member or a linked partner. */
public class ITTargetEntry {

	public enum Type {
		PARTY,
		EXTERNAL
	}

	private final Type type;
	private final String id;
	private final String name;
	private final String dimension;
	private final boolean reachable;

	public ITTargetEntry(Type type, String id, String name, String dimension, boolean reachable) {
		this.type = type;
		this.id = id;
		this.name = name;
		this.dimension = dimension;
		this.reachable = reachable;
	}

	public Type getType() {
		return type;
	}

	public String getId() {
		return id;
	}
}
