package com.dragonminez.champions.sintonia.cliente;

import com.dragonminez.champions.salas.cortina.CortinaMenteCliente;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.common.quest.objectives.SkillObjective;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Estado da Sintonia no cliente. Só leitura para a UI.
 */
@OnlyIn(Dist.CLIENT)
public final class SintoniaCliente {
    private SintoniaCliente() {}

    private static JsonObject estado = new JsonObject();
    private static JsonObject vivo = new JsonObject();
    private static Runnable aoMudar = () -> {};

    public static void estado(String json) {
        // Unparseable or non-object JSON resets the state to an empty object, so ativo() turns
        // false and the tab hides; the listener still runs.
        try { estado = JsonParser.parseString(json).getAsJsonObject(); } catch (RuntimeException e) { estado = new JsonObject(); }
        aoMudar.run();
        // a cena sobe sozinha — SÓ se ENTROU em alguma lição (emLicao).
        try {
            if (estado.has("emLicao") && !estado.get("emLicao").getAsString().isEmpty()) {
                CortinaMenteCliente.comecouAqui();
            } else {
                CortinaMenteCliente.respostaSemViagem();
            }
        } catch (RuntimeException | LinkageError ignore) {}
    }

    public static void vivo(String json) {
        // On bad input the live data is cleared too, but no listener is notified.
        try { vivo = JsonParser.parseString(json).getAsJsonObject(); } catch (RuntimeException e) { vivo = new JsonObject(); }
    }

    public static JsonObject estado() { return estado; }
    public static JsonObject vivo() { return vivo; }
    /**
     * A null listener becomes a no-op, so aoMudar.run() in estado() never has to check for null.
     */
    public static void aoMudar(Runnable r) { aoMudar = r == null ? () -> {} : r; }
    public static boolean ativo() { return estado.has("ativo") && estado.get("ativo").getAsBoolean(); }

    /** A aba só aparece quando a Sintonia está ativa e algum selo tem grau ou lição não travada. */
    public static boolean abaVisivel() {
        if (!ativo() || !estado.has("selos")) return false;
        for (var e : estado.getAsJsonArray("selos")) {
            var s = e.getAsJsonObject();
            if (s.get("grau").getAsInt() > 0) return true;
            for (var le : s.getAsJsonArray("licoes")) {
                var est = le.getAsJsonObject().get("estado").getAsString();
                if (!"TRAVADA_HISTORIA".equals(est) && !"TRAVADA_GRAU".equals(est)) return true;
            }
        }
        return false;
    }

    /** A SINTONIA entra antes do CONFIG, ou no fim da ordem se não houver CONFIG. */
    public static BaseMenuScreen.MenuTabId[] ordem(BaseMenuScreen.MenuTabId[] base) {
        // When hidden, the base order is returned untouched, including any SINTONIA it already
        // holds.
        if (!abaVisivel()) return base;
        List<BaseMenuScreen.MenuTabId> nova = new ArrayList<>();
        // Any SINTONIA already in the base order is dropped, so it appears once per CONFIG and
        // never twice in a row.
        for (var id : base) if (id != BaseMenuScreen.MenuTabId.SINTONIA) {
            // Antes de cada CONFIG, injeta a SINTONIA; caso a ordem base termine sem CONFIG, anexa no fim.
            if (id == BaseMenuScreen.MenuTabId.CONFIG) nova.add(BaseMenuScreen.MenuTabId.SINTONIA);
            nova.add(id);
        }
        // For example, [A, CONFIG, B] gives [A, SINTONIA, CONFIG, B], and [A, B] gives [A, B,
        // SINTONIA].
        if (!nova.contains(BaseMenuScreen.MenuTabId.SINTONIA)) nova.add(BaseMenuScreen.MenuTabId.SINTONIA); // fallback
        return nova.toArray(new BaseMenuScreen.MenuTabId[0]);
    }

    /** Alerta no rótulo: há uma lição disponível. */
    public static int badge() {
        // Only 0 or 1, never a count of lessons.
        return ativo() && estado.has("proxima") && !estado.get("proxima").getAsString().isEmpty() ? 1 : 0;
    }

    /** Traduz o que falta no portão para a frase do rastreador da quest Beerus 31. */
    public static final String QUEST_PORTAO = "beerus_saga:31";
    public static String rastreador(String idQuest, Object objetivo, String original) {
        // Any other quest, objective or inactive state keeps the original tracker text.
        if (!QUEST_PORTAO.equals(idQuest)) return original;
        if (!(objetivo instanceof SkillObjective)) return original; // só reescreve o objetivo-marco da quest 31
        if (!ativo() || !estado.has("falta")) return original;
        var falta = estado.getAsJsonObject("falta");
        String tipo = falta.get("tipo").getAsString();
        var selo = Component.m_237115_("missoes.beerus.portao.selo." + falta.get("selo").getAsString());
        int n = falta.get("numero").getAsInt();
        Component motivo = switch (tipo) {
            case "GRAU" -> Component.m_237110_("missoes.beerus.portao.falta_grau", n, selo);
            case "MARCA" -> Component.m_237110_("missoes.beerus.portao.falta_marca", n, selo);
            case "PROVA" -> Component.m_237115_("missoes.beerus.portao.falta_prova");
            case "RITO" -> Component.m_237115_("missoes.beerus.portao.falta_rito");
            default -> Component.m_237115_("missoes.beerus.portao.requisito");
        };
        return Component.m_237115_("missoes.beerus.portao.estado").getString() + " · " + motivo.getString();
    }
}
