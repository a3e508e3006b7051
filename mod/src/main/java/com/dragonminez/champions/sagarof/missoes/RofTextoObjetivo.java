/*
 * Builds translation keys for RoF quest objectives and turns them into text components. base()
 * recognises quest title keys. chave() and marcar() derive a key for each objective from that base
 * and store it on the objective. texto() and dica() later resolve those keys with a shared
 * argument array.
 */
package com.dragonminez.champions.sagarof.missoes;

import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.quest.objectives.SurviveWavesObjective;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class RofTextoObjetivo {

	private static final String NOME = ".name";

	private static final String MISSAO = "dmz.quest.rof";

	private static final String PARALELA = "dmz.sidequest.rof_";

	private RofTextoObjetivo() { }

	private static final String[] ALVOS = {"npcId", "item", "structure", "biome", "dimension", "skill", "cena"};

	static final String[] TECLAS = {
			"key.dragonminez.ki_charge", "key.dragonminez.dash_key",
			"key.dragonminez.block_key", "key.dragonminez.action_key",
			"key.attack"};

	/**
	 * Accepts only keys that end in ".name" under the main or side-quest RoF prefixes, and strips
	 * that suffix: "dmz.sidequest.rof_a.name" gives "dmz.sidequest.rof_a". Anything else gives
	 * null.
	 */
	public static String base(String chaveDoNome) {
		if (chaveDoNome == null || !chaveDoNome.endsWith(NOME)) return null;
		if (!chaveDoNome.startsWith(MISSAO) && !chaveDoNome.startsWith(PARALELA)) return null;
		return chaveDoNome.substring(0, chaveDoNome.length() - NOME.length());
	}

	static String chave(String base, JsonObject objetivo, Map<String, Integer> vistos) {
		String alvo = "";
		for (String campo : ALVOS) {
			alvo = RofDefinicoes.texto(objetivo, campo, "");
			if (!alvo.isEmpty()) break;
		}
		String pedaco = alvo.toLowerCase(Locale.ROOT);
		// Keeps the text after the last ':' and drops every character outside a-z, 0-9 and '_', so
		// "minecraft:Iron_Ingot" becomes "iron_ingot".
		pedaco = pedaco.substring(pedaco.lastIndexOf(':') + 1).replaceAll("[^a-z0-9_]", "");
		String tipo = RofDefinicoes.texto(objetivo, "type", "").toLowerCase(Locale.ROOT);
		String raiz = base + ".obj." + tipo + (pedaco.isEmpty() ? "" : "." + pedaco);
		// vistos counts repeats within one quest. The first collect objective for iron_ingot gets
		// base.obj.collect.iron_ingot, and the second gets the same key plus ".2".
		int vez = vistos.merge(raiz, 1, Integer::sum);
		return vez > 1 ? raiz + "." + vez : raiz;
	}

	public static void marcar(String base, JsonObject objetivo, QuestObjective alvo, Map<String, Integer> vistos) {
		if (base == null || objetivo == null || alvo == null) return;
		alvo.setChaveTexto(chave(base, objetivo, vistos));
	}

	public static Component texto(QuestObjective objetivo) {
		String chave = (objetivo == null) ? null : objetivo.getChaveTexto();
		// Null when the objective carries no key or the Language check on the key fails.
		if (chave == null || !Language.m_128107_().m_6722_(chave)) return null;
		if (objetivo instanceof PercursoObjetivo p) {
			MutableComponent texto = Component.m_237110_(chave, argumentos(objetivo.getRequired(), p.getTempoS()));
			if (p.relogioNoPrimeiro()) texto = Component.m_237119_().m_7220_(texto)
					.m_7220_(Component.m_237115_(p.chaveTexto("a_partir")));
			return texto;
		}
		return Component.m_237110_(chave, argumentos(objetivo.getRequired(), 0));
	}

	public static boolean temDica(Quest missao) {
		if (missao == null || base(missao.getTitle()) == null) return false;
		for (QuestObjective objetivo : missao.getObjectives()) {
			if (objetivo instanceof KillObjective || objetivo instanceof SurviveWavesObjective
					|| objetivo instanceof PercursoObjetivo) return true;
		}
		return false;
	}

	public static Component dica(String base) {
		return Component.m_237110_("dmz_saga_rof.dica",
				new Object[]{Component.m_237110_(base + ".dica", argumentos(0, 0))});
	}

	/**
	 * Slot 0 holds the required count and slot 1 the time in seconds. Slots 2 to 6 hold
	 * key-binding components in TECLAS order, so any translation can refer to them.
	 */
	private static Object[] argumentos(int requeridos, int tempoS) {
		Object[] campos = new Object[2 + TECLAS.length];
		campos[0] = requeridos;
		campos[1] = tempoS;
		for (int i = 0; i < TECLAS.length; i++) campos[2 + i] = Component.m_237117_(TECLAS[i]);
		return campos;
	}
}
