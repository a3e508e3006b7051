package com.dragonminez.common.events;

public final class DMZEvent {
	private DMZEvent() {
	}
}
