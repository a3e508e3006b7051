package com.dragonminez.champions.cenario.comum;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;

/** O pacote que o servidor manda ao cliente: se os cenarios estao ligados e quais vao. */
public final class CenarioPacote {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public boolean ativo = true;
    public List<CenarioDef> cenarios = new ArrayList<>();

    /** Json compacto do pacote. */
    public String json() {
        return GSON.toJson(this);
    }

    /**
     * Le o pacote de um json; null se o json e nulo, vazio ou nao presta. Cada definicao sai
     * normalizada, e as nulas ou sem id saem da lista.
     */
    public static CenarioPacote ler(String json) {
        if (json == null || json.isBlank()) return null;
        CenarioPacote p;
        try {
            p = GSON.fromJson(json, CenarioPacote.class);
        } catch (JsonParseException | IllegalStateException e) {
            return null;
        }
        if (p == null) return null;
        if (p.cenarios == null) p.cenarios = new ArrayList<>();
        p.cenarios.removeIf(c -> c == null || c.normalizar().id.isEmpty());
        return p;
    }
}
