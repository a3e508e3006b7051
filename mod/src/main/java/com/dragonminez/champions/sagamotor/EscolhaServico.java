/*
 * Turns a configured talk-to objective into a multiple-choice question. When that objective is
 * about to progress for the matching NPC, the progress event is cancelled and the question is sent
 * to the client. The objective is finished later, either by responder when the player answers or
 * by tick when the offer expires; both paths go through concluir. OFERTAS holds the open offers
 * per player. Choice definitions load lazily from JSON resources into defs and are dropped by
 * recarregar.
 */
package com.dragonminez.champions.sagamotor;

import com.dragonminez.champions.bossfight.BossFightDefs;
import com.dragonminez.champions.mission.ChampionsMissionService;
import com.dragonminez.champions.sagamotor.logica.Escolhas;
import com.dragonminez.champions.sagamotor.rede.SagaMotorRede;
import com.dragonminez.champions.sagamotor.rede.SagaMotorS2C;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.objectives.TalkToObjective;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class EscolhaServico {

	private EscolhaServico() {
	}

	private static final Escolhas.Ofertas OFERTAS = new Escolhas.Ofertas();

	/**
	 * Runs at HIGH priority so it can cancel the progress event before lower-priority listeners
	 * see it. Every guard must pass: config on, a definition whose objective index matches,
	 * progress actually rising, and a talk-to objective at that index with the same npc id.
	 */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void progresso(DMZEvent.QuestObjectiveProgressEvent event) {
		if (event.isCanceled() || !SagaMotorConfig.escolhas()) return;
		if (event.getPlayer() == null) return;
		Escolhas.Escolha qual = defs().get(event.getQuestKey());
		if (qual == null || qual.objetivo() != event.getObjectiveIndex()) return;
		if (event.getNewProgress() <= event.getOldProgress()) return;
		List<QuestObjective> objetivos =
				event.getQuest() == null ? null : event.getQuest().getObjectives();
		if (objetivos == null || qual.objetivo() >= objetivos.size()) return;
		if (!(objetivos.get(qual.objetivo()) instanceof TalkToObjective fala)) return;
		if (!qual.npcId().equals(fala.getNpcId())) return;

		ServerPlayer jogador = event.getPlayer();
		// The event is cancelled even when the same question is already open, so talking again
		// never advances the objective past the choice.
		event.setCanceled(true);

		// a mesma pergunta ja esta aberta para este jogador
		Escolhas.Oferta aberta = OFERTAS.aberta(jogador.m_20148_());
		// This is a reference comparison against the Escolha instance held in defs.
		if (aberta != null && aberta.escolha() == qual) return;

		// seq is sent with the question, and responder passes it back into OFERTAS.responder
		// together with the chosen index.
		Escolhas.Oferta oferta =
				OFERTAS.oferecer(jogador.m_20148_(), qual, System.currentTimeMillis(),
						SagaMotorConfig.escolhaPrazoMs());
		JsonObject dados = new JsonObject();
		dados.addProperty("seq", oferta.seq());
		dados.addProperty("quest", qual.questKey());
		dados.addProperty("npc", qual.npcId());
		dados.addProperty("pergunta", qual.pergunta());
		JsonArray rotulos = new JsonArray();
		for (Escolhas.Opcao o : qual.opcoes()) rotulos.add(o.texto());
		dados.add("opcoes", rotulos);
		dados.addProperty("prazoMs", SagaMotorConfig.escolhaPrazoMs());
		// Packet type 4 carries the question, and type 5 in concluir closes it.
		SagaMotorRede.enviar(jogador, new SagaMotorS2C((byte) 4, dados));
	}

	/**
	 * The open offer is read before OFERTAS.responder is called, and its choice supplies the quest
	 * key and objective. Nothing is recorded unless both that offer and the returned option are
	 * non-null.
	 */
	public static void responder(ServerPlayer jogador, int seq, int indice) {
		Escolhas.Oferta aberta = OFERTAS.aberta(jogador.m_20148_());
		Escolhas.Opcao opcao =
				OFERTAS.responder(jogador.m_20148_(), seq, indice, System.currentTimeMillis());
		if (opcao == null || aberta == null) return;

		// The option id and its feito value are stored before the objective is completed.
		SagaMotorApi.gravarEscolha(jogador, aberta.escolha().questKey(), opcao.id(), opcao.feito());
		concluir(jogador, aberta, opcao.resposta());
	}

	/**
	 * Sends the close packet with the answer text, using an empty string for null, then sets the
	 * objective's progress to 1. That direct set is what completes the objective progresso
	 * cancelled.
	 */
	private static void concluir(ServerPlayer jogador, Escolhas.Oferta oferta, String resposta) {
		JsonObject quadra = new JsonObject();
		quadra.addProperty("seq", oferta.seq());
		quadra.addProperty("resposta", resposta == null ? "" : resposta);
		SagaMotorRede.enviar(jogador, new SagaMotorS2C((byte) 5, quadra));

		ChampionsMissionService.setProgress(jogador,
				oferta.escolha().questKey(), oferta.escolha().objetivo(), 1);
	}

	/**
	 * Expired offers are closed with an empty answer and still complete the objective, but nothing
	 * is stored through gravarEscolha. Offers for players who are not online are skipped.
	 */
	static void tick(MinecraftServer server) {
		for (Escolhas.Oferta esgotada : OFERTAS.vencidas(System.currentTimeMillis())) {
			ServerPlayer jogador = server.m_6846_().m_11259_(esgotada.jogador());
			if (jogador != null) concluir(jogador, esgotada, "");
		}
	}

	static void sair(ServerPlayer jogador) {
		OFERTAS.esquecer(jogador.m_20148_());
	}

	/**
	 * Volatile for the double-checked read in defs: the unlocked read sees either null or a fully
	 * assigned map.
	 */
	private static volatile Map<String, Escolhas.Escolha> defs;

	static final String RAIZ = "/assets/dragonminez/missoes/escolhas/";
	public static Map<String, Escolhas.Escolha> defs() {
		Map<String, Escolhas.Escolha> atual = defs;
		if (atual != null) return atual;
		synchronized (EscolhaServico.class) {
			if (defs == null) defs = carregar();
			return defs;
		}
	}

	/**
	 * Only clears the reference; the next defs call reloads from resources.
	 */
	public static synchronized void recarregar() {
		defs = null;
	}

	/**
	 * index.json lists base names under "arquivos", and each is read from RAIZ plus the name plus
	 * .json. A missing or malformed index yields an empty map, and non-primitive entries are
	 * skipped. putAll lets a later file overwrite an earlier one for the same quest key. Warnings
	 * are logged per file.
	 */
	private static Map<String, Escolhas.Escolha> carregar() {
		Map<String, Escolhas.Escolha> lidas = new HashMap<>();
		JsonObject index = BossFightDefs.ler(RAIZ + "index.json");
		if (index == null || !index.has("arquivos") || !index.get("arquivos").isJsonArray()) {
			return Collections.unmodifiableMap(lidas);
		}
		for (JsonElement nome : index.getAsJsonArray("arquivos")) {
			if (!nome.isJsonPrimitive()) continue;
			List<String> avisos = new ArrayList<>();
			lidas.putAll(Escolhas.ler(BossFightDefs.ler(RAIZ + nome.getAsString() + ".json"), avisos));
			if (!avisos.isEmpty()) {
				LogUtils.getLogger()
						.warn("[DMZ saga_motor] escolhas {}: {}", nome.getAsString(), avisos);
			}
		}
		return Collections.unmodifiableMap(lidas);
	}
}
