package com.dragonminez.common.events;

public final class ForgeCommonEvents {
	private ForgeCommonEvents() {
	}
}
