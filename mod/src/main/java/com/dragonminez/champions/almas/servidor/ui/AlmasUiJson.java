/*
 * Turns a core profile view into the JSON object the UI reads, together with an optional quotation
 * for the open soul and an optional 3D profile string. Owned souls and the catalogue become arrays
 * of flat objects. The link becomes a nested object, and the counters sit at the top level.
 */
package com.dragonminez.champions.almas.servidor.ui;

import com.dbchampions.core.api.model.alma.AlmaView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Formato JSON da UI.
 */
public final class AlmasUiJson {
    private AlmasUiJson() {
    }

    /**
     * view and its lists are read without null checks, so they must be present. Every key except
     * "cotacao" and "perfil3d" is always written. Those two are left out when cotacao is null or
     * perfil3d is null or empty, so the UI must treat them as optional.
     */
    public static JsonObject perfil(AlmaView.Perfil view, AlmaView.Cotacao cotacao, String perfil3d) {
        JsonObject json = new JsonObject();
        json.addProperty("versao", view.versao());
        JsonArray almas = new JsonArray();
        for (AlmaView.Alma alma : view.almas()) {
            JsonObject item = new JsonObject();
            item.addProperty("id", alma.id());
            item.addProperty("definicao", alma.definicao());
            item.addProperty("nome", alma.nome());
            item.addProperty("raridade", alma.raridade());
            item.addProperty("icone", alma.icone());
            item.addProperty("estrelas", alma.estrelas());
            item.addProperty("vinculo", alma.vinculo());
            item.addProperty("vinculoXp", alma.vinculoXp());
            item.addProperty("xpProximo", alma.xpProximo());
            item.addProperty("vinculoTeto", alma.vinculoTeto());
            // A soul with no post is written as "PANTEAO" instead of null.
            item.addProperty("posto", alma.posto() == null ? "PANTEAO" : alma.posto().name());
            item.addProperty("feridaSegundos", alma.feridaSegundos());
            item.addProperty("noElo", alma.noElo());
            item.addProperty("nova", alma.nova());
            almas.add(item);
        }
        json.add("almas", almas);
        JsonArray catalogo = new JsonArray();
        for (AlmaView.Definicao definicao : view.catalogo()) {
            JsonObject item = new JsonObject();
            item.addProperty("id", definicao.id());
            item.addProperty("nome", definicao.nome());
            item.addProperty("raridade", definicao.raridade());
            item.addProperty("icone", definicao.icone());
            item.addProperty("copias", definicao.copias());
            catalogo.add(item);
        }
        json.add("catalogo", catalogo);
        JsonObject elo = new JsonObject();
        AlmaView.Elo eloView = view.elo();
        // The "elo" object is written even when the view has no link. Missing slots become empty
        // strings and ecosAbertos becomes 0, so the UI always gets the same shape.
        elo.addProperty("chamado", eloView == null || eloView.chamado() == null ? "" : eloView.chamado());
        elo.addProperty("eco1", eloView == null || eloView.eco1() == null ? "" : eloView.eco1());
        elo.addProperty("eco2", eloView == null || eloView.eco2() == null ? "" : eloView.eco2());
        elo.addProperty("ecosAbertos", eloView == null ? 0 : eloView.ecosAbertos());
        json.add("elo", elo);
        json.addProperty("fragmentos", view.fragmentos());
        json.addProperty("marcos", view.marcos());
        json.addProperty("presenteDado", view.presenteDado());
        if (cotacao != null) {
            JsonObject cotacaoJson = new JsonObject();
            cotacaoJson.addProperty("alma", cotacao.alma());
            cotacaoJson.addProperty("estrelaNova", cotacao.estrelaNova());
            cotacaoJson.addProperty("copiasPrecisa", cotacao.copiasPrecisa());
            cotacaoJson.addProperty("copiasTem", cotacao.copiasTem());
            cotacaoJson.addProperty("fragmentosPrecisa", cotacao.fragmentosPrecisa());
            cotacaoJson.addProperty("fragmentosTem", cotacao.fragmentosTem());
            cotacaoJson.addProperty("provaPrecisa", cotacao.provaPrecisa());
            cotacaoJson.addProperty("provaFeita", cotacao.provaFeita());
            cotacaoJson.addProperty("vinculoNoTeto", cotacao.vinculoNoTeto());
            cotacaoJson.addProperty("pode", cotacao.pode());
            cotacaoJson.addProperty("cotacao", cotacao.cotacao());
            json.add("cotacao", cotacaoJson);
        }
        if (perfil3d != null && !perfil3d.isEmpty()) {
            json.addProperty("perfil3d", perfil3d);
        }
        return json;
    }
}
