// Stand-in for Forge: fired when tags have been (re)loaded, saying whether from server data or a client packet.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;

public class TagsUpdatedEvent extends Event {

	private final UpdateCause updateCause;

	public TagsUpdatedEvent(UpdateCause updateCause) {
		this.updateCause = updateCause;
	}

	public UpdateCause getUpdateCause() {
		return updateCause;
	}

	public enum UpdateCause {
		SERVER_DATA_LOAD, CLIENT_PACKET_RECEIVED
	}
}
