/*
 * Callback contract for one encounter front: spawning its body, advancing it at a given time,
 * playing a named scene for nearby players, and removing it.
 */
package com.dragonminez.champions.bosses.servidor;

import java.util.Collection;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public interface EncontroDriver {

	LivingEntity nascer(EventoBoss e, EventoBoss.Frente sessao);

	void passo(EventoBoss e, EventoBoss.Frente sessao, long agoraMs);

	void cena(EventoBoss e, EventoBoss.Frente sessao, String cena, Collection<ServerPlayer> estavaPerto);

	void remover(EventoBoss e, EventoBoss.Frente sessao, boolean cena);
}
