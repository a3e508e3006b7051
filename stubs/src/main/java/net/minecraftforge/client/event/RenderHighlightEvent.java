// Stand-in for Forge's client events: fired before the outline of the targeted block is drawn.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class RenderHighlightEvent extends Event {

	private final float partialTick;

	protected RenderHighlightEvent(float partialTick) {
		this.partialTick = partialTick;
	}

	public float getPartialTick() {
		return partialTick;
	}

	@Cancelable
	public static class Block extends RenderHighlightEvent {

		public Block(float partialTick) {
			super(partialTick);
		}
	}
}
