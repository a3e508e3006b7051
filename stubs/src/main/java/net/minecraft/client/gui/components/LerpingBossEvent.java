// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.gui.components;

import java.util.UUID;
import net.minecraft.network.chat.Component;

/** A boss bar on the client: its id, name and progress. */
public class LerpingBossEvent {
	private final UUID id;
	private Component name;
	private float progress;

	public LerpingBossEvent(UUID id, Component name, float progress) {
		this.id = id;
		this.name = name;
		this.progress = progress;
	}

	public UUID m_18860_() {
		return id;
	}

	public UUID getId() {
		return m_18860_();
	}

	public Component m_18861_() {
		return name;
	}

	public Component getName() {
		return m_18861_();
	}

	public float m_142717_() {
		return progress;
	}
}
