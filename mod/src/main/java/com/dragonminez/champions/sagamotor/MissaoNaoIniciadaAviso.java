/*
 * Helps players who talk to a saga NPC whose quest has not been started. On a main-hand
 * interaction with a quest NPC or master, naoIniciadaDoNpc picks a trackable, unaccepted saga
 * quest involving that NPC. If config allows and that NPC is the quest's first talk-to objective,
 * the quest is started automatically; otherwise a warning is sent, throttled per player.
 * Separately, lembrete reminds players whose tracked saga quest is trackable but not started, at
 * most once a minute each. ULTIMO and LEMBRADO hold the last notice times, and sair clears both.
 */
package com.dragonminez.champions.sagamotor;

import com.dragonminez.champions.quest.SagaGuidanceService;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.QuestService;
import com.dragonminez.common.quest.objectives.ChannelObjective;
import com.dragonminez.common.quest.objectives.TalkToObjective;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class MissaoNaoIniciadaAviso {

	private MissaoNaoIniciadaAviso() {
	}

	/**
	 * Last warning time in milliseconds per player for conversa, compared against ESPERA_MS (15
	 * s).
	 */
	private static final Map<UUID, Long> ULTIMO = new ConcurrentHashMap<>();
	private static final long ESPERA_MS = 15_000L;


	/**
	 * LOWEST priority, so this handler runs after the others registered for the interaction.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void conversa(PlayerInteractEvent.EntityInteract e) {
		if (!(e.getEntity() instanceof ServerPlayer jogador)) return;
		if (e.getHand() != InteractionHand.MAIN_HAND) return;
		// Quest NPCs give their npc id and masters their master name; both are matched against
		// objective npc ids.
		String npcId = e.getTarget() instanceof QuestNPCEntity n
				? n.getNpcId()
				: e.getTarget() instanceof MastersEntity m
						? m.getMasterName() : null;
		if (npcId == null || npcId.isBlank()) return;
		try {
			boolean avisa = SagaMotorConfig.avisoNaoIniciada();
			boolean autostart = SagaMotorConfig.autoIniciarConversa();
			// With both options off there is nothing to do, so stats are never read.
			if (!avisa && !autostart) return;
			StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, jogador).resolve().orElse(null);
			if (stats == null) return;
			String naoIniciada = naoIniciadaDoNpc(jogador, stats, npcId);
			if (naoIniciada == null) return;
			Quest q = QuestRegistry.getQuest(naoIniciada);
			// If startQuest returns no message and the quest is now accepted, the warning is
			// skipped. A denial message is shown and then falls through to the warning. Auto-start
			// is not throttled.
			if (autostart && q != null && primeiroObjetivoE(q, npcId)) {
				Component negado = QuestService.startQuest(jogador, naoIniciada);
				if (negado == null && stats.getPlayerQuestData().isQuestAccepted(naoIniciada)) return;
				if (negado != null) jogador.m_213846_(negado);
			}
			if (!avisa) return;

			long agora = System.currentTimeMillis();
			Long ultimo = ULTIMO.get(jogador.m_20148_());
			// Example: a talk at t=0 warns and stores 0, a talk at t=10000 stays silent, and a
			// talk at t=15000 warns again.
			if (ultimo != null && agora - ultimo < ESPERA_MS) return;
			ULTIMO.put(jogador.m_20148_(), agora);

			Quest missao = QuestRegistry.getQuest(naoIniciada);
			Component mensagem =
					texto(jogador, missao == null ? naoIniciada : missao.getTitle());
			jogador.m_213846_(mensagem);
			jogador.m_5661_(mensagem, true);
		} catch (RuntimeException | LinkageError t) {
			LogUtils.getLogger()
					.debug("[rt1] aviso de missao nao iniciada: {}", t.toString());
		}
	}

	/**
	 * Returns null when any accepted, uncompleted quest already needs this NPC, so a quest in
	 * progress is not masked by a new saga. Otherwise it returns the first registered saga quest,
	 * in the registry map's iteration order, that is unaccepted, uncompleted, involves the NPC and
	 * passes SagaGuidanceService.canTrack.
	 */
	static String naoIniciadaDoNpc(ServerPlayer jogador, StatsData stats, String npcId) {
		PlayerQuestData qd = stats.getPlayerQuestData();
		// uma missao ja aceita que pede este npc tem prioridade
		for (String id : qd.getAcceptedQuestIds()) {
			Quest aceita = QuestRegistry.getQuest(id);
			if (aceita == null || qd.isQuestCompleted(id)) continue;
			if (pedeNpc(aceita, npcId)) return null;
		}

		for (Map.Entry<String, Quest> entrada : QuestRegistry.getAllQuests().entrySet()) {
			Quest qualquer = entrada.getValue();
			String id = entrada.getKey();
			if (qualquer == null || !qualquer.isSagaQuest()) continue;
			if (qd.isQuestAccepted(id)) continue;
			if (qd.isQuestCompleted(id)) continue;
			if (!pedeNpc(qualquer, npcId)) continue;
			if (SagaGuidanceService.canTrack(jogador, stats, id)) return id;
		}
		return null;
	}

	/**
	 * True only when objective 0 is a talk-to with this npc. A channel objective, or the npc
	 * appearing at a later index, does not count.
	 */
	static boolean primeiroObjetivoE(Quest quest, String npcId) {
		if (quest.getObjectives().isEmpty()) return false;
		QuestObjective primeiro = quest.getObjectives().get(0);
		return primeiro instanceof TalkToObjective fala && npcId.equals(fala.getNpcId());
	}

	@SubscribeEvent
	public static void lembrete(TickEvent.ServerTickEvent e) {
		// Acts only in the END phase and only when the server counter is a multiple of 400.
		if (e.phase != TickEvent.Phase.END) return;
		if (e.getServer() == null) return;
		if (e.getServer().m_129921_() % 400 != 0) return;
		try {
			if (!SagaMotorConfig.avisoNaoIniciada()) return;
		} catch (RuntimeException | LinkageError t) {
			return;
		}
		long agora = System.currentTimeMillis();
		for (ServerPlayer jogador : e.getServer().m_6846_().m_11314_()) {
			try {
				Long ultimo = LEMBRADO.get(jogador.m_20148_());
				// A per-player gap of 60 s, kept apart from the ULTIMO throttle used by conversa.
				if (ultimo != null && agora - ultimo < 60_000L) continue;
				StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, jogador).resolve().orElse(null);
				if (stats == null) continue;
				PlayerQuestData qd = stats.getPlayerQuestData();
				String rastreada = qd.getTrackedQuestId();
				// The same not-started test as in the canal report: tracked, not accepted and not
				// completed.
				if (rastreada == null || qd.isQuestAccepted(rastreada) || qd.isQuestCompleted(rastreada)) continue;

				Quest missao = QuestRegistry.getQuest(rastreada);
				if (missao == null || !missao.isSagaQuest()) continue;
				if (!SagaGuidanceService.canTrack(jogador, stats, rastreada)) continue;

				LEMBRADO.put(jogador.m_20148_(), agora);
				jogador.m_5661_(texto(jogador, missao.getTitle()), true);
			} catch (RuntimeException | LinkageError ignorado) {
			}
		}
	}

	private static final Map<UUID, Long> LEMBRADO = new ConcurrentHashMap<>();

	/**
	 * Matches talk-to and channel objectives at any index.
	 */
	static boolean pedeNpc(Quest quest, String npcId) {
		for (QuestObjective o : quest.getObjectives()) {
			if (o instanceof TalkToObjective t && npcId.equals(t.getNpcId())) return true;
			if (o instanceof ChannelObjective c
					&& npcId.equals(c.getNpcId())) return true;
		}
		return false;
	}

	/**
	 * The template is split at its first %s. The text before and after it stays literal and
	 * yellow, and the title is inserted as a gold translatable component. Example: "A «%s» x"
	 * becomes "A «", then the title, then "» x". A template without %s is shown whole, with no
	 * title.
	 */
	private static Component texto(ServerPlayer jogador, String titulo) {
		String modelo = CanalTextos.t(jogador, "dmz_canal.nao_iniciada",
				"A miss\u00e3o \u00ab%s\u00bb ainda n\u00e3o come\u00e7ou: abra a \u00e1rvore da saga e clique em \u00abIniciar miss\u00e3o\u00bb.");
		// o titulo e uma chave de traducao, inserida no lugar do %s
		int marca = modelo.indexOf("%s");
		MutableComponent out = Component.m_237113_(
				marca < 0 ? modelo : modelo.substring(0, marca)).m_130940_(ChatFormatting.YELLOW);
		if (marca >= 0) {
			out.m_7220_(Component.m_237115_(titulo).m_130940_(ChatFormatting.GOLD));
			out.m_7220_(Component.m_237113_(modelo.substring(marca + 2))
					.m_130940_(ChatFormatting.YELLOW));
		}
		return out;
	}

	/**
	 * Removes both throttle entries, so a returning player can be warned and reminded without
	 * waiting.
	 */
	public static void sair(UUID jogador) {
		ULTIMO.remove(jogador);
		LEMBRADO.remove(jogador);
	}
}
