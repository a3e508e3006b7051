package com.dragonminez.champions.mundo.legado;

import com.dragonminez.champions.mundo.MundoConfig;
import com.dragonminez.common.quest.QuestService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.players.StatsEvents;
import com.dragonminez.server.events.players.statuseffect.TransformStatusHandler;
import com.dragonminez.server.util.FusionLogic;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * O reset do renascer legado: desfaz a fusão e as formas ativas, põe os seis atributos no valor
 * inicial resolvido por {@link LegadoIniciais}, zera TP e pontos pendentes, remove as entidades
 * de missão do jogador e recomeça as missões. Tudo é publicado numa única mutação
 * ({@link StatsEvents#publishStatMutation}).
 */
public final class LegadoReset {

	private LegadoReset() {}

	/** Sigla curta de cada um dos seis atributos. */
	public static final String[] STATS = {"STR", "SKP", "RES", "VIT", "PWR", "ENE"};

	public static void aplicar(ServerPlayer p, MundoConfig.Legado cfg) {
		// Both checks throw before anything is changed, so a refused reset leaves the player
		// untouched.
		StatsData sd = StatsProvider.get(StatsCapability.INSTANCE, p)
				.orElseThrow(() -> new IllegalStateException("sem StatsData"));
		if (!sd.getStatus().isHasCreatedCharacter())
			throw new IllegalStateException("personagem não criado");

		// Must be captured before any change, because publishStatMutation compares against it.
		StatsEvents.DerivedStatsSnapshot antes = StatsEvents.captureDerivedStats(sd);

		if (sd.getStatus().isFused()) FusionLogic.endFusion(p, sd, false);
		// Renasce sem forma ativa.
		sd.getCharacter().clearActiveForm(p);
		sd.getCharacter().clearActiveStackForm(p);
		TransformStatusHandler.clearAllPersistentFormEffects(p);
		MinecraftServer servidor = p.m_20194_();
		// Each call goes through the resolver cache, so the file is read at most once here.
		for (String s : STATS)
			sd.getStats().setStatExact(s, LegadoIniciais.valor(servidor, cfg, s));
		// Zera TP e pontos pendentes.
		sd.getResources().setTrainingPointsExact(BigInteger.ZERO);
		sd.getResources().setPendingAttributePointsExact(BigInteger.ZERO);
		// Runs before the quest reset, so entities from the old missions are gone when missions
		// restart.
		despawnDoDono(p);

		// As missões recomeçam do zero.
		sd.getPlayerQuestData().resetAll();
		// Opcional pela config: limpa também os resets da história.
		if (cfg.tpSagaCheio) sd.getPlayerQuestData().clearStoryResets();

		// All changes above are published here in one mutation, with the quest state synced after
		// it.
		StatsEvents.publishStatMutation(p, sd, antes);
		QuestService.syncQuestState(p);
	}

	/**
	 * Remove, em todos os níveis carregados, as entidades não-jogador marcadas com este jogador
	 * como dono de missão.
	 */
	private static void despawnDoDono(ServerPlayer p) {
		MinecraftServer servidor = p.m_20194_();
		if (servidor == null) return;
		String dono = p.m_20149_();
		List<Entity> aDespawnar = new ArrayList<>();
		for (ServerLevel nivel : servidor.m_129785_()) {
			for (Entity e : nivel.m_8583_()) {
				// Players and entities already removed are skipped.
				if (e instanceof Player || e.m_213877_()) continue;
				if (dono.equals(e.getPersistentData().m_128461_("dmz_quest_owner")))
					aDespawnar.add(e);
			}
		}
		// Remover durante a iteração do mundo corromperia a coleção de entidades.
		for (Entity e : aDespawnar) e.m_146870_();
	}
}
