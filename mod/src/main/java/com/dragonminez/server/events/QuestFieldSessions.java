/*
 * Runs "survive waves" quest objectives on the server, from the first delayed wave through to
 * credit or teardown. A caller drives tickWaves for the quest owner. It creates a Session, waits
 * out the wave delay and spawns tagged living bodies whose UUIDs go into the session's alive set.
 * The damage and leave-level handlers remove bodies from that set as they fall. The wave completes
 * once nothing is alive and no replacements are pending. Two static maps hold the same Session
 * objects, one by owner/quest/objective key and one by the random token stored on each body. Every
 * teardown goes through clear, which empties both maps together. The sweep, logout and dimension
 * handlers tear sessions down when owner, character, quest or place no longer hold.
 */
package com.dragonminez.server.events;

import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;
import com.dragonminez.champions.bossfight.BossFightService;
import com.dragonminez.champions.herdeiro.via.ViaAprendizConvidados;
import com.dragonminez.champions.instance.ChampionsInstanceMembership;
import com.dragonminez.champions.instance.ChampionsInstanceRules;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.sagamotor.logica.ArenaGrupoRegras;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.numeric.ChampionsExactHealthData;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.quest.Difficulty;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestLugares;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.QuestService;
import com.dragonminez.common.quest.QuestSpawnQs1;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.quest.objectives.SurviveWavesObjective;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * Registered on the Forge event bus, so the static handlers below get damage, entity join and
 * leave, player, tick and server-stop events.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class QuestFieldSessions {
	/**
	 * Persistent-data key on each spawned body; it holds the session token, and every lookup from
	 * an entity back to its session goes through it.
	 */
	public static final String SESSION_TAG = "champions_daima_field_session";

	private static final Logger LOG = LogUtils.getLogger();
	/**
	 * Sessions keyed by key(owner, quest, index), so one owner can run separate sessions for
	 * different quests or objective indexes.
	 */
	private static final Map<String, Session> SESSIONS = new HashMap<>();
	/**
	 * The same sessions indexed by their token, so event handlers can reach a session from a
	 * body's persistent data alone; it must stay in step with SESSIONS.
	 */
	private static final Map<UUID, Session> TOKENS = new HashMap<>();

	/**
	 * Snapshot of one member's quest-data object together with the epoch it had when captured.
	 */
	private record CharacterState(PlayerQuestData data, long epoch) {}

	// Sessao de uma missao "Sobreviver ondas".
	private static final class Session {
		/**
		 * A fresh random token per session means bodies from an ended session never match a new
		 * one, so join cancels them.
		 */
		final UUID token = UUID.randomUUID();
		final UUID owner;
		final String questKey;
		final int index;
		/**
		 * Mutable because motivoTick may rebind the session to a new data object for the same
		 * character.
		 */
		PlayerQuestData character;
		long questStateEpoch;
		/**
		 * Always an immutable copy that is replaced whole, never edited in place.
		 */
		Set<UUID> participants;
		final Map<UUID, CharacterState> characters = new HashMap<>();
		/**
		 * UUIDs of bodies spawned and not yet credited or found missing; the wave ends when this
		 * is empty and repor is zero.
		 */
		final Set<UUID> alive = new HashSet<>();
		final ResourceKey<Level> dimension;
		final Vec3 origin;
		/**
		 * Game time at which the first wave may spawn; pushed 20 ticks ahead after a spawn fails
		 * for lack of ground.
		 */
		long nextTick;
		boolean active;
		boolean lost;
		/**
		 * Spawn attempts that found no ground since the last successful wave; from 10 on, the
		 * pause message is shown.
		 */
		int falhas;
		Vec3 ultimaPos;
		long ultimaMs;
		long avisoMs;
		/**
		 * Total replacements granted so far, passed to ArenaGrupoRegras.reposicao as the running
		 * count against the limit.
		 */
		int repostos;
		/**
		 * Replacements still owed, spawned in batches no more than once every 20 ticks starting at
		 * reporEm.
		 */
		int repor;
		long reporEm;
		/**
		 * Bodies already credited or found missing; join cancels them if they try to enter a level
		 * again.
		 */
		final Set<UUID> removidos = new HashSet<>();

		/**
		 * Origin and dimension are fixed at creation; every 64-block check below is measured from
		 * the owner's position at this moment.
		 */
		Session(ServerPlayer dono, PlayerQuestData character, String questKey, int index,
				long proximoTick) {
			this.owner = dono.getUUID();
			this.character = character;
			this.questStateEpoch = character.getQuestStateEpoch();
			this.questKey = questKey;
			this.index = index;
			this.nextTick = proximoTick;
			this.dimension = dono.level().dimension();
			this.origin = dono.position();
			// Members are resolved once here; a member whose quest data can't be resolved is still
			// a participant but has no CharacterState.
			this.participants = partyIds(dono);
			for (ServerPlayer member : membrosDaOnda(dono)) {
				PlayerQuestData memberData = StatsProvider.get(StatsCapability.INSTANCE, member)
						.resolve().map(StatsData::getPlayerQuestData).orElse(null);
				if (memberData != null) {
					characters.put(member.getUUID(), new CharacterState(memberData,
							memberData.getQuestStateEpoch()));
				}
			}
		}
	}

	private QuestFieldSessions() {
	}

	/**
	 * Returns an immutable copy, matching the rule that participants is only ever replaced whole.
	 */
	private static Set<UUID> partyIds(ServerPlayer dono) {
		Set<UUID> ids = new HashSet<>();
		for (ServerPlayer member : membrosDaOnda(dono)) {
			ids.add(member.getUUID());
		}
		return Set.copyOf(ids);
	}

	/**
	 * Keeps party members in the same level and within the progression range, compared squared (a
	 * range of 32 allows up to 1024). Living non-spectators that can interact with the player's
	 * instance pass, and invited members are dropped. The list is empty when progression isn't
	 * allowed.
	 */
	static List<ServerPlayer> membrosDaOnda(ServerPlayer player) {
		if (!PartyManager.progressionAllowed(player)) {
			return List.of();
		}
		double progressionRange = ConfigManager.getServerConfig().getGameplay()
				.getPartyProgressionRange();
		ChampionsInstanceMembership playerInstance = ChampionsInstanceService.membership(player);
		List<ServerPlayer> result = new ArrayList<>();
		for (ServerPlayer member : PartyManager.getAllPartyMembers(player)) {
			if (member.level() != player.level()
					|| member.distanceToSqr(player) > progressionRange * progressionRange
					|| !member.isAlive() || member.isSpectator()) {
				continue;
			}
			if (member != player && !ChampionsInstanceRules.canInteract(playerInstance,
					ChampionsInstanceService.membership(member))) {
				continue;
			}
			if (ViaAprendizConvidados.convidado(member.getUUID())) {
				continue;
			}
			result.add(member);
		}
		return result;
	}

	/**
	 * Null-tolerant because callers pass getPlayer results for participants who may be offline; 64
	 * blocks is compared as 4096 squared.
	 */
	private static boolean noLugar(ServerPlayer player, Session session) {
		return player != null && player.isAlive() && !player.isSpectator()
				&& player.level().dimension() == session.dimension
				&& session.origin.distanceToSqr(player.position()) <= 64.0D * 64.0D;
	}

	/**
	 * Counts participants who are online and can interact with the owner; spawnar passes this next
	 * to the participant count when scaling the wave.
	 */
	private static int vistosPelaRegraAntiga(ServerPlayer dono, Session session) {
		int vistos = 0;
		for (UUID id : session.participants) {
			ServerPlayer member = dono.server.getPlayerList().getPlayer(id);
			if (member != null && ChampionsInstanceService.canInteract(dono, member)) {
				vistos++;
			}
		}
		return vistos;
	}

	private static boolean validCharacters(ServerPlayer dono, Session session) {
		if (session.characters.size() != session.participants.size()) {
			return false;
		}
		for (ServerPlayer member : PartyManager.getProgressionMembers(dono)) {
			CharacterState state = session.characters.get(member.getUUID());
			PlayerQuestData current = StatsProvider.get(StatsCapability.INSTANCE, member).resolve()
					.map(StatsData::getPlayerQuestData).orElse(null);
			if (state == null || current == null || state.data != current
					|| state.epoch != state.data.getQuestStateEpoch()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * For example, owner u, quest "q1" and objective 2 give "u/q1/2".
	 */
	private static String key(UUID owner, String quest, int objectiveIndex) {
		return owner + "/" + quest + "/" + objectiveIndex;
	}

	/**
	 * clearPlayer compares its reason to this text so a world change by the owner can leave an
	 * active wave running while others still fight.
	 */
	private static final String MOTIVO_MUNDO = "trocou de mundo";

	/**
	 * Returns a reason when the session must end and null when it may go on. A different data
	 * object is accepted only as the same character, and then the session is rebound and its
	 * epochs refreshed. Otherwise an epoch change means the owner's quest was restarted. Others at
	 * the place are counted only once a wave is active, so before the first wave the owner alone
	 * decides PERDE.
	 */
	private static String motivoTick(ServerPlayer dono, PlayerQuestData data, Session session) {
		if (session.character != data) {
			if (!mesmoPersonagem(session, data)) {
				return "personagem do dono trocado";
			}
			session.character = data;
			session.questStateEpoch = data.getQuestStateEpoch();
			session.characters.put(session.owner,
					new CharacterState(data, data.getQuestStateEpoch()));
		}
		if (session.questStateEpoch != data.getQuestStateEpoch()) {
			return "missao do dono reiniciada";
		}
		ArenaGrupoRegras.Lugar lugar = ArenaGrupoRegras.lugar(
				dono.isAlive() && !dono.isSpectator()
						&& session.dimension == dono.level().dimension()
						&& session.origin.distanceToSqr(dono.position()) <= 64.0D * 64.0D,
				dono.isAlive(), session.active ? outrosNoLugar(dono.server, session) : 0);
		if (lugar == ArenaGrupoRegras.Lugar.PERDE) {
			return session.dimension != dono.level().dimension()
					? "dono trocou de mundo e ninguem do grupo ficou na luta"
					: "dono a mais de 64 blocos de onde a onda comecou e ninguem do grupo ficou na luta";
		}
		// SEGUE_DONO keeps the session and refreshes the group around the owner; grupoSaiu's
		// return value is not used.
		if (lugar == ArenaGrupoRegras.Lugar.SEGUE_DONO) {
			grupoSaiu(dono, session);
		}
		return null;
	}

	/**
	 * A new data object counts as the same character only if it has the quest accepted, not
	 * completed, and shows the same progress on this objective as the session's current data.
	 */
	private static boolean mesmoPersonagem(Session session, PlayerQuestData data) {
		return data != null && data.isQuestAccepted(session.questKey)
				&& !data.isQuestCompleted(session.questKey)
				&& data.getObjectiveProgress(session.questKey, session.index)
				== session.character.getObjectiveProgress(session.questKey, session.index);
	}

	/**
	 * The owner is skipped, so this answers whether someone else is holding the place.
	 */
	private static int outrosNoLugar(MinecraftServer server, Session s) {
		int n = 0;
		for (UUID id : s.participants) {
			if (!id.equals(s.owner) && noLugar(server.getPlayerList().getPlayer(id), s)) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Rebuilds the group from the current wave members, and the owner is always kept even if
	 * membrosDaOnda leaves them out. Leavers lose their CharacterState, and each current member
	 * gets a fresh snapshot, including members who stayed. A change only logs; the active wave and
	 * its bodies are kept.
	 */
	private static String grupoSaiu(ServerPlayer dono, Session session) {
		List<ServerPlayer> novos = membrosDaOnda(dono);
		Set<UUID> novoSet = new HashSet<>();
		for (ServerPlayer n : novos) {
			novoSet.add(n.getUUID());
		}
		novoSet.add(session.owner);

		if (ArenaGrupoRegras.mudanca(session.participants, novoSet)
				== ArenaGrupoRegras.Mudanca.IGUAL) {
			return null;
		}
		int entrados = 0;
		int saidos = 0;
		for (UUID id : novoSet) {
			if (!session.participants.contains(id)) {
				entrados++;
			}
		}
		for (UUID id : session.participants) {
			if (!novoSet.contains(id)) {
				saidos++;
				session.characters.remove(id);
			}
		}
		for (ServerPlayer added : novos) {
			PlayerQuestData addedData = StatsProvider
					.get(StatsCapability.INSTANCE, added).resolve()
					.map(StatsData::getPlayerQuestData).orElse(null);
			if (addedData != null) {
				session.characters.put(added.getUUID(),
						new CharacterState(addedData, addedData.getQuestStateEpoch()));
			}
		}
		session.participants = Set.copyOf(novoSet);
		if (session.active) {
			LOG.info("[DMZ ondas] {} onda {}: grupo mudou sem recomecar (+{} -{})",
					session.questKey, session.index, entrados, saidos);
		}
		return null;
	}

	/**
	 * Only logs. A session that never spawned a wave and is not lost logs nothing. An offline
	 * owner is shown by the first 8 characters of the UUID.
	 */
	private static void perdeu(MinecraftServer server, Session session, String motivoTecnico) {
		if (session == null || (!session.active && !session.lost)) {
			return;
		}
		ServerPlayer owner = server == null ? null
				: server.getPlayerList().getPlayer(session.owner);
		LOG.info("[DMZ ondas] {} onda {} dono={} vivos={} recomeca: {}",
				session.questKey, session.index,
				owner == null ? session.owner.toString().substring(0, 8)
						: owner.getGameProfile().getName(),
				session.alive.size(), motivoTecnico);
	}

	/**
	 * Only the quest controller drives the session; calls made for another party member return at
	 * once.
	 */
	public static void tickWaves(ServerPlayer daEntidadeDono, PlayerQuestData dataEntidadeDono,
			String quest, Quest questDef, int index, SurviveWavesObjective objective) {
		ServerPlayer dono = PartyManager.resolveQuestController(daEntidadeDono);
		if (dono != daEntidadeDono || !PartyManager.progressionAllowed(dono)) {
			return;
		}
		PlayerQuestData data = dataEntidadeDono;
		String k = key(dono.getUUID(), quest, index);
		int progress = data.getObjectiveProgress(quest, index);
		// A finished, dropped or unaccepted objective discards any session and its remaining
		// bodies.
		if (!data.isQuestAccepted(quest) || data.isQuestCompleted(quest)
				|| progress >= questDef.getObjectiveRequired(data, quest, index)) {
			clear(dono, k);
			return;
		}
		Session session = SESSIONS.get(k);
		long agora = dono.serverLevel().getGameTime();
		// An existing session is checked first, so a failing one is replaced in the same call by a
		// fresh session with a new token and a new delay.
		String tecnico = session == null ? null : motivoTick(dono, data, session);
		if (tecnico != null) {
			perdeu(dono.server, session, tecnico);
			clear(dono, k);
			session = null;
		}
		if (session == null) {
			session = new Session(dono, data, quest, index,
					agora + objective.getWaveDelaySeconds() * 20L);
			SESSIONS.put(k, session);
			TOKENS.put(session.token, session);
		}
		// lost is set by spawn or replacement failures; the next tick discards the session and any
		// bodies it still tracks.
		if (session.lost) {
			clear(dono, k);
			return;
		}
		if (session.active) {
			ServerLevel world = dono.server.getLevel(session.dimension);
			if (world == null) {
				session.lost = true;
				perdeu(dono.server, session, "o mundo da onda nao existe mais");
				return;
			}
			int corposSumidos = 0;
			// Bodies no longer found in the wave's world leave alive without credit and go into
			// removidos, so they can't rejoin.
			var vivosReais = session.alive.iterator();
			while (vivosReais.hasNext()) {
				UUID vivo = vivosReais.next();
				if (world.getEntity(vivo) == null) {
					vivosReais.remove();
					session.removidos.add(vivo);
					corposSumidos++;
				}
			}
			// Corpos que sumiram sem abate sao repostos sem recomecar, dentro do limite de reposicao.
			if (corposSumidos > 0) {
				// A negative result means the limit was passed and the wave is lost; otherwise the
				// accepted count is owed as replacements.
				int aceitos = ArenaGrupoRegras.reposicao(
						session.repostos, corposSumidos, objective.getMobsPerWave());
				if (aceitos < 0) {
					session.lost = true;
					perdeu(dono.server, session,
							"corpos sumiram sem abate alem do limite de reposicao ("
									+ session.repostos + ")");
					return;
				}
				session.repor += aceitos;
				session.repostos += aceitos;
				LOG.info("[DMZ ondas] {} onda {}: {} corpo(s) sumiram sem abate, repondo (sem recomecar)",
						quest, index, aceitos);
			}
			// Replacements spawn around an anchor player and are retried every 20 ticks; a failed
			// spawn (-1) is taken as zero, so the owed count is kept.
			if (session.repor > 0 && agora >= session.reporEm) {
				ServerPlayer ancora = ancora(dono, session, world);
				if (ancora != null) {
					int nascidos = spawnar(ancora, questDef, index, objective, session,
							session.repor);
					session.repor -= Math.max(0, nascidos);
				}
				session.reporEm = agora + 20L;
			}
			// Both conditions are needed, or a wave with pending replacements would complete
			// early.
			if (session.alive.isEmpty() && session.repor <= 0) {
				boolean donoNaArena = noLugar(dono, session);
				List<ServerPlayer> creditar = new ArrayList<>();
				int esperados = 0;
				// The owner is credited unconditionally; each other participant is checked with
				// creditaNoFim, and offline ones are skipped.
				for (UUID id : session.participants) {
					if (id.equals(session.owner)) {
						continue;
					}
					esperados++;
					ServerPlayer membro = dono.server.getPlayerList().getPlayer(id);
					if (membro != null && ArenaGrupoRegras.creditaNoFim(
							membro.isAlive() && !membro.isSpectator(),
							donoNaArena, noLugar(membro, session))) {
						creditar.add(membro);
					}
				}
				// Every credited player gets the progress one past the owner's, so members land on
				// the same value.
				QuestEvents.creditFieldObjective(dono, quest, questDef, index, progress + 1);
				for (ServerPlayer membro : creditar) {
					QuestEvents.creditFieldObjective(membro, quest, questDef, index, progress + 1);
				}
				if (esperados > 0) {
					LOG.info("[DMZ ondas] {} onda {}: credito ao dono e a {} de {} membro(s) do grupo",
							quest, index, creditar.size(), esperados);
				}
				clear(dono, k);
			}
			return;
		}
		// Before the first wave, nothing happens until the delay set at creation has passed.
		if (agora < session.nextTick) {
			return;
		}
		// Wall-clock milliseconds pace the warnings and retries, separately from game-time ticks.
		long ms = System.currentTimeMillis();
		if (!QuestLugares.ondasPodemNascer(quest,
				dono.level().dimension().location().toString(), QuestLugares.planetaLigado(false),
				BossFightService.naArenaDaMissao(dono, quest))) {
			// Warns at most once per 20000 ms while waves may not spawn in the owner's current
			// place.
			if (QuestLugares.avisar(session.avisoMs, ms, 20000L)) {
				QuestSpawnQs1.avisarSoNoPlaneta(dono, session.avisoMs > 0L);
				session.avisoMs = ms;
			}
			return;
		}
		// After a spawn failure, ondasTentar decides whether to retry from the failure count, the
		// squared distance moved since then and the elapsed time. If no position was recorded, the
		// distance is Double.MAX_VALUE.
		if (session.falhas > 0
				&& !QuestLugares.ondasTentar(session.falhas,
						session.ultimaPos == null ? Double.MAX_VALUE
								: session.ultimaPos.distanceToSqr(dono.position()),
						ms - session.ultimaMs)) {
			avisarSemLugar(dono, session, ms);
			return;
		}
		if (!dono.isAlive()) {
			return;
		}
		spawn(dono, questDef, index, objective, session);
	}

	/**
	 * Prefers the owner when alive, in the wave's world and within 64 blocks of origin (4096
	 * squared). Otherwise it takes the first participant who also isn't a spectator. It returns
	 * null when no one qualifies.
	 */
	private static ServerPlayer ancora(ServerPlayer dono, Session session, ServerLevel world) {
		if (dono.isAlive() && dono.level() == world
				&& session.origin.distanceToSqr(dono.position()) <= 4096.0D) {
			return dono;
		}
		for (UUID id : session.participants) {
			ServerPlayer membro = dono.server.getPlayerList().getPlayer(id);
			if (membro != null && membro.isAlive() && !membro.isSpectator()
					&& membro.level() == world
					&& session.origin.distanceToSqr(membro.position()) <= 4096.0D) {
				return membro;
			}
		}
		return null;
	}

	/**
	 * Records the failure, where it happened and when, which feeds the backoff check in tickWaves.
	 */
	private static void semLugar(ServerPlayer dono, Session session) {
		long ms = System.currentTimeMillis();
		session.falhas++;
		session.ultimaPos = dono.position();
		session.ultimaMs = ms;
		avisarSemLugar(dono, session, ms);
	}

	/**
	 * The first warning of a session goes to chat; later ones use the action-bar overlay, and the
	 * timestamp is updated either way.
	 */
	private static void avisarSemLugar(ServerPlayer dono, Session session, long ms) {
		if (!QuestLugares.avisar(session.avisoMs, ms)) {
			return;
		}
		boolean pausou = session.falhas >= 10;
		Component texto = Component.translatableWithFallback(
						pausou ? "dmz.lugar.ondas.pausa" : "dmz.lugar.ondas.sem_chao",
						pausou ? "Waves paused: no free solid ground near you. Move to an open area on the ground."
								: "The next wave needs free solid ground near you. Land in an open area.")
				.withStyle(ChatFormatting.YELLOW);
		if (session.avisoMs <= 0L) {
			dono.sendSystemMessage(texto);
		} else {
			dono.displayClientMessage(texto, true);
		}
		session.avisoMs = ms;
	}

	/**
	 * A full wave makes the session active and resets failures; on -1 the session stays waiting
	 * and tickWaves tries again later.
	 */
	private static void spawn(ServerPlayer dono, Quest questDef, int index,
			SurviveWavesObjective objective, Session session) {
		int nascidos = spawnar(dono, questDef, index, objective, session,
				objective.getMobsPerWave());
		if (nascidos < 0) {
			return;
		}
		session.active = true;
		session.falhas = 0;
	}

	/**
	 * Returns the number of bodies added. It returns -1 when the type can't be resolved or isn't
	 * living, which marks the session lost. It also returns -1 when ground can't be found, which
	 * schedules a retry 20 ticks later.
	 */
	private static int spawnar(ServerPlayer dono, Quest questDef, int index,
			SurviveWavesObjective objective, Session session, int quantidade) {
		EntityType<?> type = objective.resolveEntityType();
		if (type == null) {
			session.lost = true;
			return -1;
		}
		// A one-kill KillObjective built only to carry the wave's stats into the quest's scaling
		// methods.
		KillObjective scaling = new KillObjective(objective.getEntityId(), 1,
				objective.getHealth(), objective.getMeleeDamage(), objective.getKiDamage(),
				KillObjective.SpawnMode.QUEST, KillObjective.CountMode.QUEST_SPAWNED_ONLY,
				objective.getTextureVariant(), objective.getAiTier(), objective.isCanTransform(),
				null, null, null, null, null, null, null);
		int mobWaveTierScale = ArenaGrupoRegras.escalaDaOnda(
				ArenaGrupoRegras.ESCALA_GRUPO, session.participants.size(),
				vistosPelaRegraAntiga(dono, session));
		// Difficulty is read from the session's character, so stats follow the owner's current
		// data even after a rebind.
		Difficulty questDifficulty = session.character.getQuestDifficulty(session.questKey);

		// Primeiro posiciona todos os corpos; so depois entram no mundo.
		// Se nao houver chao correto em alguma posicao, nenhum spawn parcial fica no mundo.
		List<Entity> novos = new ArrayList<>();
		for (int i = 0; i < quantidade; i++) {
			Entity mob = type.create(dono.serverLevel());
			if (!(mob instanceof LivingEntity)) {
				session.lost = true;
				return -1;
			}
			// Each placement gets the bodies already placed in this batch; one failure returns
			// before any body is added to the world.
			if (!QuestService.positionFieldEntity(dono, mob, novos)) {
				session.nextTick = dono.serverLevel().getGameTime() + 20L;
				semLugar(dono, session);
				return -1;
			}
			CompoundTag tag = mob.getPersistentData();
			tag.putUUID(SESSION_TAG, session.token);
			tag.putString("dmz_quest_key", session.questKey);
			tag.putInt("dmz_quest_objective_index", index);
			tag.putString("dmz_quest_owner", session.owner.toString());
			tag.putString("dmz_difficulty", questDifficulty.name());
			tag.putDouble("dmz_quest_hp", questDef.getScaledKillHealth(
					scaling, mobWaveTierScale));
			tag.putDouble("dmz_quest_melee", questDef.getScaledKillMeleeDamage(
					scaling, mobWaveTierScale));
			tag.putDouble("dmz_quest_ki", questDef.getScaledKillKiDamage(
					scaling, mobWaveTierScale));
			// The objective's own AI tier wins when positive; otherwise the difficulty's tier is
			// used.
			tag.putInt("dmz_quest_ai_tier", objective.getAiTier() > 0
					? objective.getAiTier() : questDifficulty.aiTierId());
			tag.putBoolean("dmz_quest_no_transform", !objective.isCanTransform());
			if (objective.getTextureVariant() >= 0) {
				tag.putInt("dmz_quest_texture_variant", objective.getTextureVariant());
			}
			if (mob instanceof Mob mobLiving) {
				// Bodies target the owner even when spawned around another anchor, and are marked
				// persistent so they aren't despawned as ordinary mobs.
				mobLiving.setTarget(dono);
				mobLiving.setPersistenceRequired();
			}
			novos.add(mob);
		}
		int spawnados = 0;
		for (Entity novo : novos) {
			// If a body is refused, its UUID is withdrawn, the session is marked lost and the
			// remaining bodies are not added; the return value counts only the bodies that were
			// added.
			session.alive.add(novo.getUUID());
			if (!dono.serverLevel().addFreshEntity(novo)) {
				session.alive.remove(novo.getUUID());
				session.lost = true;
				break;
			}
			spawnados++;
		}
		return spawnados;
	}

	// Credita o abate quando o dano deixa a vida exata do corpo da onda em zero.
	@SubscribeEvent
	public static void committed(ChampionsDamageCommittedEvent event) {
		// Only positive damage on a tagged body counts, and only while the session's epoch is
		// unchanged and the body is still alive in the session.
		LivingEntity alvo = event.getTarget();
		CompoundTag tag = alvo.getPersistentData();
		if (!tag.contains(SESSION_TAG) || event.getAmount() == null
				|| event.getAmount().signum() <= 0) {
			return;
		}
		Session session = TOKENS.get(tag.getUUID(SESSION_TAG));
		if (session == null || session.questStateEpoch != session.character.getQuestStateEpoch()
				|| !session.alive.contains(alvo.getUUID())) {
			return;
		}
		ChampionsExactHealthData exact = ChampionsExactHealthService.data(alvo);
		if (exact == null || exact.current().signum() != 0) {
			return;
		}
		// The killer is looked up from the attacker, then the damage source, then the ledger's
		// last contributor when the ledger is enabled.
		ServerPlayer killer = QuestKillLedger.playerBehind(event.getAttacker());
		if (killer == null) {
			killer = QuestKillLedger.playerBehind(event.getSource());
		}
		if (killer == null && QuestKillLedger.enabled()) {
			killer = QuestKillLedger.lastContributor(alvo);
		}
		creditar(session, alvo, killer);
	}

	/**
	 * Removing from alive is the guard against double credit when both the damage and the leave
	 * handlers fire for one body. The body counts whatever the killer; kills without a participant
	 * behind them are only logged.
	 */
	private static void creditar(Session s, LivingEntity alvo, ServerPlayer killer) {
		if (!s.alive.remove(alvo.getUUID())) {
			return;
		}
		s.removidos.add(alvo.getUUID());
		if (ArenaGrupoRegras.abateDaOnda(killer != null,
				killer != null && s.participants.contains(killer.getUUID()))
				!= ArenaGrupoRegras.Abate.PARTICIPANTE) {
			LOG.info("[DMZ ondas] {} onda {}: corpo caiu sem participante por tras ({}): contado",
					s.questKey, s.index,
					killer == null ? "autodestruicao/ambiente"
							: killer.getGameProfile().getName());
		}
	}

	// Credita um corpo vivo da onda que saiu do mundo sem golpe registrado.
	static void saiuSemGolpe(LivingEntity entity, ServerPlayer killer) {
		// Client-side copies and untagged entities are ignored.
		if (entity == null || entity.level().isClientSide) {
			return;
		}
		CompoundTag tag = entity.getPersistentData();
		if (!tag.contains(SESSION_TAG)) {
			return;
		}
		Session session = TOKENS.get(tag.getUUID(SESSION_TAG));
		if (session == null || session.questStateEpoch != session.character.getQuestStateEpoch()
				|| !session.alive.contains(entity.getUUID())) {
			return;
		}
		creditar(session, entity, killer);
	}

	/**
	 * Runs at high priority and only for entities removed as killed, passing the ledger's last
	 * contributor as the killer when the ledger is enabled.
	 */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void saiuMorto(EntityLeaveLevelEvent event) {
		if (event.getLevel().isClientSide()
				|| !(event.getEntity() instanceof LivingEntity entity)
				|| entity.getRemovalReason() != Entity.RemovalReason.KILLED) {
			return;
		}
		if (!entity.getPersistentData().contains(SESSION_TAG)) {
			return;
		}
		saiuSemGolpe(entity, QuestKillLedger.enabled()
				? QuestKillLedger.lastContributor(entity) : null);
	}

	/**
	 * Cancels a tagged entity entering a level when its session no longer exists or it was already
	 * credited or found missing. This covers bodies that carry a token after the maps have been
	 * emptied.
	 */
	@SubscribeEvent
	public static void join(EntityJoinLevelEvent event) {
		if (event.getLevel().isClientSide
				|| !event.getEntity().getPersistentData().contains(SESSION_TAG)) {
			return;
		}
		Session session = TOKENS.get(event.getEntity().getPersistentData().getUUID(SESSION_TAG));
		if (session == null || session.removidos.contains(event.getEntity().getUUID())) {
			event.setCanceled(true);
		}
	}

	/**
	 * Uses the character-swap reason, which never matches MOTIVO_MUNDO, so an owner's sessions
	 * always end.
	 */
	public static void clearPlayer(ServerPlayer player) {
		clearPlayer(player, "troca de personagem");
	}

	/**
	 * A departing non-owner only leaves the group. For the owner, a world change keeps an active
	 * wave that others still hold; any other reason logs and clears the session.
	 */
	private static void clearPlayer(ServerPlayer player, String motivo) {
		for (String key : new ArrayList<>(SESSIONS.keySet())) {
			Session session = SESSIONS.get(key);
			if (session == null || !session.participants.contains(player.getUUID())) {
				continue;
			}
			if (!session.owner.equals(player.getUUID())) {
				Set<UUID> restantes = new HashSet<>(session.participants);
				restantes.remove(player.getUUID());
				session.participants = Set.copyOf(restantes);
				session.characters.remove(player.getUUID());
				continue;
			}
			if (MOTIVO_MUNDO.equals(motivo)
					&& session.active && outrosNoLugar(player.server, session) > 0) {
				continue;
			}
			perdeu(player.server, session, player.getGameProfile().getName() + ": " + motivo);
			clear(player, key);
		}
	}

	/**
	 * Ends the whole session of the given body; the map is searched by identity because a session
	 * doesn't store its own key.
	 */
	public static void levadoPelaArena(Entity mob) {
		if (mob == null || mob.level().isClientSide
				|| !mob.getPersistentData().contains(SESSION_TAG)) {
			return;
		}
		Session session = TOKENS.get(mob.getPersistentData().getUUID(SESSION_TAG));
		if (session == null) {
			return;
		}
		for (String key : new ArrayList<>(SESSIONS.keySet())) {
			if (SESSIONS.get(key) == session) {
				clear(mob.getServer(), key);
				return;
			}
		}
	}

	// Indica se a entidade e um corpo ainda vivo de uma onda em andamento.
	public static boolean daOndaViva(Entity entity) {
		// Sessions marked lost no longer count their bodies as live, even before clear runs.
		if (entity == null || !entity.getPersistentData().contains(SESSION_TAG)) {
			return false;
		}
		Session session = TOKENS.get(entity.getPersistentData().getUUID(SESSION_TAG));
		return session != null && !session.lost && session.alive.contains(entity.getUUID());
	}

	/**
	 * Clears every session of the quest that the player takes part in, including sessions where
	 * they are only a member.
	 */
	public static void clearQuest(ServerPlayer player, String quest) {
		for (String key : new ArrayList<>(SESSIONS.keySet())) {
			Session session = SESSIONS.get(key);
			if (session != null && session.questKey.equals(quest)
					&& session.participants.contains(player.getUUID())) {
				clear(player, key);
			}
		}
	}

	private static void clear(ServerPlayer player, String key) {
		clear(player.server, key);
	}

	/**
	 * Removes the session from both maps and discards only tracked bodies whose tag still carries
	 * this session's token. When the wave's world is gone, the maps are still emptied.
	 */
	private static void clear(MinecraftServer server, String key) {
		Session session = SESSIONS.remove(key);
		if (session == null) {
			return;
		}
		TOKENS.remove(session.token);
		ServerLevel world = server.getLevel(session.dimension);
		if (world == null) {
			return;
		}
		for (UUID id : session.alive) {
			Entity entity = world.getEntity(id);
			if (entity != null && entity.getPersistentData().contains(SESSION_TAG)
					&& session.token.equals(entity.getPersistentData().getUUID(SESSION_TAG))) {
				entity.discard();
			}
		}
	}

	// Confere a cada tick do servidor se personagem, grupo, lugar e missao do dono ainda valem;
	// caso contrario a sessao e destruida.
	@SubscribeEvent
	public static void sweep(TickEvent.ServerTickEvent event) {
		// Runs once per tick at the end phase and only when sessions exist; entries are copied
		// because clear removes from SESSIONS during the loop.
		if (event.phase != TickEvent.Phase.END || SESSIONS.isEmpty()) {
			return;
		}
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server == null) {
			return;
		}
		for (var entry : new ArrayList<>(SESSIONS.entrySet())) {
			Session session = entry.getValue();
			ServerPlayer owner = server.getPlayerList().getPlayer(session.owner);
			boolean invalida = owner == null;
			if (owner != null) {
				PlayerQuestData current = StatsProvider.get(StatsCapability.INSTANCE, owner)
						.resolve().map(StatsData::getPlayerQuestData).orElse(null);
				var quest = QuestRegistry.getQuest(session.questKey);
				// Checks, in order, owner data, character identity, quest state, that the
				// objective still exists and is a wave objective, remaining progress, control,
				// progression and motivoTick. motivoTick may rebind the character or refresh the
				// group as a side effect.
				invalida = current == null || (current != session.character
						&& !mesmoPersonagem(session, current))
						|| !session.character.isQuestAccepted(session.questKey)
						|| session.character.isQuestCompleted(session.questKey)
						|| quest == null
						|| session.index >= quest.getObjectives().size()
						|| !(quest.getObjectives().get(session.index)
								instanceof SurviveWavesObjective)
						|| session.character.getObjectiveProgress(session.questKey, session.index)
								>= quest.getObjectiveRequired(
										session.character, session.questKey, session.index)
						|| PartyManager.resolveQuestController(owner) != owner
						|| !PartyManager.progressionAllowed(owner)
						|| motivoTick(owner, current, session) != null;
			}
			if (invalida) {
				perdeu(server, session, owner == null
						? "dono saiu do servidor"
						: "conferencia do servidor (missao, grupo ou lugar do dono mudou)");
				clear(server, entry.getKey());
			}
		}
	}

	// Deslogar encerra as sessoes do jogador.
	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Uses a reason other than MOTIVO_MUNDO, so sessions owned by the player end even while
		// others hold the place.
		if (event.getEntity() instanceof ServerPlayer player) {
			clearPlayer(player, "saiu do servidor");
		}
	}

	/**
	 * Passes MOTIVO_MUNDO so an owner's active wave survives the world change when another
	 * participant is still at the place.
	 */
	@SubscribeEvent
	public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			clearPlayer(player, MOTIVO_MUNDO);
		}
	}

	/**
	 * Empties both maps without discarding bodies; any tagged body that later joins a level finds
	 * no session and is cancelled by join.
	 */
	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		SESSIONS.clear();
		TOKENS.clear();
	}
}
