// Replacement for the core mod's API: the guardians read-out of a player's clan base, as JSON for the soul menu.
package com.dbchampions.core.server.soul.guardiao;

import com.dbchampions.core.api.model.BaseCoreSnapshot;
import com.dbchampions.core.api.model.alma.AlmaView;
import com.dbchampions.core.server.ChampionsCoreServer;
import com.dbchampions.core.server.core.BaseCoreService;
import com.dbchampions.core.server.ui.CoreUiSessions;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Whether the player's clan has a base core, whether the player stands at it, whether it runs
 * (a destroyed or recovering core has no energy), how many posts it has, and the player's own
 * souls on guard, one per post in vault order.
 */
public final class GuardiaoLeitura {
	private GuardiaoLeitura() {
	}

	public static JsonElement json(ChampionsCoreServer core, ServerPlayer jogador) {
		JsonObject o = new JsonObject();
		UUID cla = core.clans().clanOf(jogador.m_20148_());
		BaseCoreSnapshot base = cla == null ? null : core.cores().snapshots().stream()
				.filter(b -> cla.equals(b.clanId())).findFirst().orElse(null);
		boolean noCore = base != null && CoreUiSessions.physicalAccess(core, jogador, base.id());
		boolean energia = base != null && BaseCoreService.operational(base);
		int postos = base == null ? 0 : GuardiaoServico.postos(base.level());
		o.addProperty("temBase", base != null);
		o.addProperty("noCore", noCore);
		o.addProperty("semEnergia", base != null && !energia);
		o.addProperty("podeEquipar", noCore && energia);
		o.addProperty("postos", postos);
		o.addProperty("senzuCapacidade", postos * GuardiaoServico.SENZU_POR_POSTO);
		JsonArray guardas = new JsonArray();
		AlmaView.Perfil perfil = core.souls() == null ? null : core.souls().perfil(jogador.m_20148_());
		if (perfil != null) {
			for (AlmaView.Alma a : perfil.almas()) {
				if (a.posto() != AlmaView.Posto.GUARDIAO || guardas.size() >= postos) continue;
				JsonObject g = new JsonObject();
				g.addProperty("posto", guardas.size());
				g.addProperty("id", a.id());
				g.addProperty("nome", a.nome());
				g.addProperty("raridade", a.raridade());
				g.addProperty("icone", a.icone());
				g.addProperty("estrelas", a.estrelas());
				g.addProperty("meu", true);
				g.addProperty("feridaS", a.feridaSegundos());
				g.addProperty("rota", "FIXED");
				guardas.add(g);
			}
		}
		o.add("guardas", guardas);
		return o;
	}
}
