// Stand-in for Armourer's Workshop (not installed here): bakes skins for drawing; no skin is ever ready here.
package moe.plushie.armourers_workshop.core.client.bake;

import moe.plushie.armourers_workshop.core.data.ticket.Tickets;
import moe.plushie.armourers_workshop.core.skin.SkinDescriptor;

public final class SkinBakery {
	private static final SkinBakery INSTANCE = new SkinBakery();

	private SkinBakery() {
	}

	public static SkinBakery getInstance() {
		return INSTANCE;
	}

	/** The baked skin, or null while it is not ready (always, here). */
	public BakedSkin loadSkin(SkinDescriptor descriptor, Tickets ticket) {
		return null;
	}
}
