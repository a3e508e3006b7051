/*
 * Implements the saga-missions port on top of the per-player quest data held in the stats
 * capability. Quest keys have the form saga:id. The read methods (estadoJson, concluida,
 * ultimaConcluida) only inspect completed and accepted state. The write methods (concluir,
 * liberar, resetar) run dmzquest server commands. Each write first checks its operation id against
 * a list kept in the player's persistent data, and records the id only after success. Repeating an
 * operation id therefore returns "" without acting again.
 */
package com.dragonminez.champions.sagarof.missoes;

import com.dragonminez.champions.sagamotor.SagaMotorApi;
import com.dragonminez.champions.sagarof.RofIds;
import com.dragonminez.champions.sagarof.SagaPortas;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class RofPortaMissoes implements SagaPortas.Missoes {

	public static final String NBT_OPS = "champions_saga_ops";
	/**
	 * Upper bound on remembered operation ids. Once the list grows past it, marcar drops the
	 * oldest entries, so an id older than the last 256 is no longer recognised by jaFeito.
	 */
	public static final int MAX_OPS = 256;

	public static final String SAGA_INEXISTENTE = "saga_inexistente";
	public static final String MISSAO_INEXISTENTE = "missao_inexistente";
	/** A missão não ficou no estado pedido depois do comando. */
	public static final String RECUSADA = "recusada";
	/** O jogador não tem estado de missões. */
	public static final String SEM_DADOS = "sem_dados";

	/** O estado por-jogador das missões. */
	private static PlayerQuestData pqd(ServerPlayer player) {
		// Null when the player has no stats capability. Callers turn that into SEM_DADOS, false or
		// 0.
		StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).resolve().orElse(null);
		return stats == null ? null : stats.getPlayerQuestData();
	}

	@Override
	public String estadoJson(ServerPlayer player, String saga) {
		Saga def = QuestRegistry.getSaga(saga);
		PlayerQuestData data = pqd(player);
		JsonObject out = new JsonObject();
		out.addProperty("saga", saga);
		out.addProperty("carregada", def != null);
		if ("rof_saga".equals(saga)) out.addProperty("ativa", RofSagaConfig.ativa());
		out.addProperty("total", def == null ? 0 : def.getQuests().size());

		JsonArray concluidas = new JsonArray();
		// ultima is the highest completed id. atual is the first quest, in saga order, that is
		// accepted but not yet completed.
		int ultima = 0, atual = 0;
		if (def != null && data != null) {
			for (Quest m : def.getQuests()) {
				String id = saga + ":" + m.getId();
				if (data.isQuestCompleted(id)) {
					concluidas.add(m.getId());
					ultima = Math.max(ultima, m.getId());
				} else if (atual == 0 && data.isQuestAccepted(id)) atual = m.getId();
			}
		}
		out.add("concluidas", concluidas);
		out.addProperty("ultima", ultima);
		out.addProperty("atual", atual);

		if ("rof_saga".equals(saga)) {
			JsonObject cfg = RofSagaConfig.get();
			// Without a current quest, the arc falls back to the quest after the last completed
			// one, clamped to 1..40: ultima 0 gives 1, ultima 12 gives 13, and ultima 40 stays 40.
			out.addProperty("arco", RofDefinicoes.arco(cfg, atual > 0 ? atual : Math.max(1, Math.min(40, ultima + 1))));
			JsonObject escolhas = new JsonObject();
			for (int n = 1; n <= 40; n++) {
				String escolha = RofDefinicoes.escolhaId(cfg, n);
				// Quests without a choice id are skipped, and only choices the player has actually
				// made are written out.
				if (escolha.isEmpty()) continue;
				String eleita = SagaMotorApi.escolha(player, RofIds.chave(n));
				if (!eleita.isEmpty()) escolhas.addProperty(escolha, eleita);
			}
			out.add("escolhas", escolhas);
		}
		return out.toString();
	}

	@Override
	public boolean concluida(ServerPlayer player, String missaoId) {
		PlayerQuestData data = pqd(player);
		return data != null && data.isQuestCompleted(missaoId);
	}

	@Override
	public int ultimaConcluida(ServerPlayer player, String saga) {
		Saga def = QuestRegistry.getSaga(saga);
		PlayerQuestData data = pqd(player);
		if (data == null) return 0;
		int ultima = 0;
		if (def != null) {
			for (Quest m : def.getQuests()) {
				if (data.isQuestCompleted(saga + ":" + m.getId())) ultima = Math.max(ultima, m.getId());
			}
		} else {
			// Saga não registrada: inferir pelo que já está concluído sob o prefixo.
			for (String key : data.getCompletedQuestIds()) {
				if (key.startsWith(saga + ":")) {
					try {
						// Parses the suffix after "saga:", so "rof_saga:12" gives 12. Suffixes
						// that are not numbers are skipped.
						ultima = Math.max(ultima, Integer.parseInt(key.substring(saga.length() + 1)));
					} catch (NumberFormatException ignored) { }
				}
			}
		}
		return ultima;
	}

	@Override
	public String concluir(ServerPlayer player, String missaoId, String operacaoId) {
		if (jaFeito(player, operacaoId)) return "";
		if (QuestRegistry.getQuest(missaoId) == null) return MISSAO_INEXISTENTE;
		PlayerQuestData data = pqd(player);
		if (data == null) return SEM_DADOS;
		// The command expects '.' instead of ':' in quest ids, and it runs only when the quest is
		// not already completed.
		if (!data.isQuestCompleted(missaoId)) comando(player.f_8924_, "dmzquest finish " + missaoId.replace(':', '.') + " " + player.m_20148_());
		// Success is judged by re-reading the quest data, not by the command result. A command
		// that changes nothing yields RECUSADA and leaves the operation id unrecorded, so the same
		// operation can be retried.
		if (!data.isQuestCompleted(missaoId)) return RECUSADA;
		marcar(player, operacaoId);
		return "";
	}

	@Override
	public String liberar(ServerPlayer player, String missaoId, String operacaoId) {
		if (jaFeito(player, operacaoId)) return "";
		if (QuestRegistry.getQuest(missaoId) == null) return MISSAO_INEXISTENTE;
		PlayerQuestData data = pqd(player);
		if (data == null) return SEM_DADOS;
		// A quest that is already accepted or completed counts as released, and start is not run.
		if (!data.isQuestAccepted(missaoId) && !data.isQuestCompleted(missaoId)) comando(player.f_8924_, "dmzquest start " + missaoId.replace(':', '.') + " " + player.m_20148_());
		if (!data.isQuestAccepted(missaoId) && !data.isQuestCompleted(missaoId)) return RECUSADA;
		marcar(player, operacaoId);
		return "";
	}

	@Override
	public String resetar(ServerPlayer player, String saga, String operacaoId) {
		if (jaFeito(player, operacaoId)) return "";
		if (QuestRegistry.getSaga(saga) == null) return SAGA_INEXISTENTE;
		// Here the command result is the only signal. Zero or less, including an exception that
		// comando turns into 0, means refusal.
		if (comando(player.f_8924_, "dmzquest resetsaga " + saga + " " + player.m_20148_()) <= 0) return RECUSADA;
		marcar(player, operacaoId);
		return "";
	}

	@Override
	public String recarregar() {
		return RofMissoesServico.recarregar();
	}

	private static int comando(MinecraftServer server, String command) {
		try {
			// Returns the command's result. A RuntimeException is swallowed and reported as 0.
			return server.m_129892_().m_230957_(server.m_129893_().m_81324_(), command);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static CompoundTag pers(Player p) {
		return p.getPersistentData().m_128469_("PlayerPersisted");
	}

	static boolean jaFeito(Player p, String operacaoId) {
		if (operacaoId == null || operacaoId.isEmpty()) return false;
		// Type 8 is the NBT string tag type, matching the StringTag entries that marcar appends.
		ListTag ops = pers(p).m_128437_(NBT_OPS, 8);
		for (int i = 0; i < ops.size(); i++) if (operacaoId.equals(ops.m_128778_(i))) return true;
		return false;
	}

	static void marcar(Player p, String operacaoId) {
		// Null, empty or already recorded ids are ignored, so the list never holds duplicates.
		if (operacaoId == null || operacaoId.isEmpty() || jaFeito(p, operacaoId)) return;
		CompoundTag root = p.getPersistentData();
		CompoundTag pers = root.m_128469_("PlayerPersisted");
		ListTag ops = pers.m_128437_(NBT_OPS, 8);
		// New ids go to the end, and the trimming loop removes from index 0, so the list keeps the
		// 256 most recent ids in arrival order.
		ops.add(StringTag.m_129297_(operacaoId));
		while (ops.size() > MAX_OPS) ops.remove(0);
		// Puts the list and the compound back into the persistent data, so the change is stored
		// even when they were just created.
		pers.m_128365_(NBT_OPS, ops);
		root.m_128365_("PlayerPersisted", pers);
	}
}
