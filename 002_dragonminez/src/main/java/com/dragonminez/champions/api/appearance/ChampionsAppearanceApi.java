package com.dragonminez.champions.api.appearance;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/** API de integracion que entrega el personaje CHAMPIONS del jugador como NBT. */
public final class ChampionsAppearanceApi {
	/**
	 * Stored under "Version" in every snapshot so consumers can tell tag layouts apart.
	 */
	public static final int VERSION = 1;

	private ChampionsAppearanceApi() {}

	/**
	 * Devuelve el personaje y el estado del jugador junto con la version del formato.
	 * Null significa que no hay jugador o que el personaje todavia no fue creado.
	 */
	public static CompoundTag snapshot(Player player) {
		if (player == null) return null;
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		// A missing capability is treated like an uncreated character: both return null.
		if (data == null || !data.getStatus().isHasCreatedCharacter()) return null;

		CompoundTag tag = new CompoundTag();
		tag.m_128405_("Version", VERSION);
		tag.m_128365_("Character", data.getCharacter().save());
		tag.m_128365_("Status", data.getStatus().save());
		return tag;
	}
}
