package com.dragonminez.common.wish.wishes;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.OpenRecustomizeS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.wish.Wish;
import com.google.gson.GsonBuilder;

import net.minecraft.server.level.ServerPlayer;

/**
 * Wish that opens the recustomize screen, optionally letting the player switch class. The grant
 * is recorded as a token on the dragon wish state and the client is told to open the screen.
 */
public class ReCustomizeWish extends Wish {

	/**
	 * Boxed so it can be null; a null value counts as allowed.
	 */
	private Boolean allowClassChange;

	public ReCustomizeWish(String name, String description) {
		super(name, description, "recustomize");
	}

	public boolean allowsClassChange() {
		return allowClassChange == null || allowClassChange;
	}

	@Override
	public void grant(ServerPlayer player) {
		// Without the stats capability no token is written, but the open-screen packet below is
		// still sent.
		StatsProvider.get(StatsCapability.INSTANCE, player)
				.ifPresent(data -> ReCustomizeToken.grant(data.getDragonWishState(), allowsClassChange(), System.currentTimeMillis()));
		NetworkHandler.sendToPlayer(new OpenRecustomizeS2C(), player);
	}

	@Override
	public String toJson() {
		// Serialized as ReCustomizeWish, so allowClassChange is written together with the
		// inherited fields.
		return new GsonBuilder().setPrettyPrinting().create().toJson(this, ReCustomizeWish.class);
	}
}
