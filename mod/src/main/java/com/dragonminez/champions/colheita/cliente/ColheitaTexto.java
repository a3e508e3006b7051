package com.dragonminez.champions.colheita.cliente;

import com.dbchampions.core.api.ChampionsGlyphApi;
import com.dbchampions.core.cosmetics.api.Cosmetics;
import com.dbchampions.core.cosmetics.client.CosmeticClientState;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Auxiliares de texto da Colheita no cliente: resolve a chave do servidor, o
 * glifo de Zeni, o nome legível de cada prêmio e o de cada cosmético (do
 * catálogo do cliente, com fallback no id). Quando a API de glifos/cosméticos
 * não está disponível, cai no texto vazio ou no id.
 */
final class ColheitaTexto {

    /** Código do glifo de Zeni na API de glifos. */
    static final int ZENI_GLIFO = 9097;

    private ColheitaTexto() {
    }

    /**
     * Chave traduzível vinda do servidor ou texto livre de fallback.
     * Heurística: a chave é token único com ponto, sem espaço.
     */
    static Component chaveOuTexto(String s) {
        // A null string from the server still yields a component, so callers can pass missing
        // fields through without their own check.
        if (s == null) {
            return Component.m_237119_();
        }
        // "colheita.premio.zeni" has a dot and no space, so it is treated as a key; "Ganhou 5.000
        // zeni" has spaces and stays literal. Any single dotted token, such as "v1.2", is also
        // taken as a key.
        return s.contains(".") && !s.contains(" ")
                ? Component.m_237115_(s)
                : Component.m_237113_(s);
    }

    /** Glifo da Zeni, ou componente vazio se o glifo não existe ou a API não está disponível. */
    static Component zeniGlifo() {
        // LinkageError is caught too, so a glyph API that is absent at runtime leaves the label
        // without a glyph instead of breaking the screen.
        try {
            if (ChampionsGlyphApi.exists(ZENI_GLIFO)) {
                return ChampionsGlyphApi.glyph(ZENI_GLIFO);
            }
        } catch (RuntimeException | LinkageError ignored) {
            // fontes/API indisponíveis neste ambiente — fallback sem glifo
        }
        return Component.m_237119_();
    }

    /**
     * Componente de um prêmio, com o texto passado por {@code ChampionsMenuTheme#clean}.
     * Zeni usa o glifo + o texto; os demais usam só o texto de {@link #premio(JsonObject)}.
     */
    static MutableComponent premioC(JsonObject o) {
        MutableComponent c = Component.m_237119_();
        if ("zeni".equals(ColheitaCliente.str(o, "t"))) {
            Component z = zeniGlifo();
            // The space goes in only when the glyph rendered something, so a missing glyph leaves
            // no stray leading space.
            if (!z.getString().isEmpty()) {
                c.m_7220_(z).m_7220_(ChampionsMenuTheme.clean(Component.m_237113_(" ")));
            }
        }
        return c.m_7220_(ChampionsMenuTheme.clean(Component.m_237113_(premio(o))));
    }

    /** Concatena uma lista de prêmios com um separador. */
    static MutableComponent premiosC(JsonArray ps, String sep) {
        MutableComponent c = Component.m_237119_();
        for (int i = 0; i < ps.size(); i++) {
            // The separator goes between entries only: three prizes get two separators, and an
            // empty array gives an empty result.
            if (i > 0) c.m_7220_(ChampionsMenuTheme.clean(Component.m_237113_(sep)));
            c.m_7220_(premioC(ps.get(i).getAsJsonObject()));
        }
        return c;
    }

    /** Nome legível de um prêmio, para toasts e painel. */
    static String premio(JsonObject o) {
        String t = ColheitaCliente.str(o, "t");
        long v = ColheitaCliente.num(o, "v");
        return switch (t) {
            case "doces" -> Component.m_237110_("colheita.premio.doces", ColheitaHud.fmt(v)).getString();
            case "tp" -> {
                String tp = ColheitaCliente.str(o, "tp");
                // Without a "tp" name, the key that carries only the amount is used.
                yield tp.isEmpty()
                        ? Component.m_237110_("colheita.premio.tp", v).getString()
                        : Component.m_237110_("colheita.premio.tp_valor", tp, v).getString();
            }
            case "zeni" -> Component.m_237110_("colheita.premio.zeni", ColheitaHud.fmt(v)).getString();
            case "almas" -> Component.m_237110_("colheita.premio.almas", ColheitaHud.fmt(v)).getString();
            case "essencias" -> Component.m_237110_("colheita.premio.essencias", ColheitaHud.fmt(v)).getString();
            // The "id" is passed as a translation key, not shown as raw text.
            case "titulo" -> Component.m_237110_("colheita.premio.titulo",
                    Component.m_237115_(ColheitaCliente.str(o, "id"))).getString();
            case "cosmetico" -> {
                String nome = cosmetico(ColheitaCliente.str(o, "id"));
                long dup = ColheitaCliente.num(o, "dup");
                // Any positive "dup" switches to the repeated-prize text with that amount; zero or
                // less shows just the name.
                yield dup > 0
                        ? Component.m_237110_("colheita.premio.repetido", nome, ColheitaHud.fmt(dup)).getString()
                        : nome;
            }
            // Unknown prize types show their raw type string.
            default -> t;
        };
    }

    /** Nome de exibição do cosmético: catálogo local, senão o id sem o namespace. */
    static String cosmetico(String id) {
        try {
            Cosmetics.Catalog cat = CosmeticClientState.catalog();
            if (cat != null && cat.items().containsKey(id)) {
                return cat.items().get(id).name();
            }
        } catch (RuntimeException | LinkageError ignored) {
            // CosmeticClientState indisponível neste ambiente — cai no id
        }
        // The fallback drops everything up to the first colon: "mod:chapeu" becomes "chapeu". An
        // id with no colon is shown whole.
        int i = id.indexOf(':');
        return i >= 0 ? id.substring(i + 1) : id;
    }

    /** Caminho da miniatura do cosmético no catálogo do cliente, ou vazio se não houver. */
    static String miniatura(String id) {
        try {
            Cosmetics.Catalog cat = CosmeticClientState.catalog();
            if (cat == null || !cat.items().containsKey(id)) {
                return "";
            }
            // A catalog entry with no "thumbnail" asset also gives "", the same as an id that is
            // not in the catalog.
            return cat.items().get(id).assets().getOrDefault("thumbnail", "");
        } catch (RuntimeException | LinkageError ignored) {
            return "";
        }
    }
}
