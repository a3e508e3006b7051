package com.dragonminez.champions.sagasuper.npcs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;

// Anexa os NPCs instalados da saga aos placements carregados (na memoria). Ids s1_*
// que nao estao mais no registro viram "sobra".
public final class NpcsSagaPlacements {

    private NpcsSagaPlacements() {}

    // Qualquer falha aqui nunca derruba quem chamou; so registra um aviso.
    public static void anexar(JsonArray placements) {
        try {
            anexar(placements, NpcsSagaConfig.get());
        } catch (Throwable t) {
            LogUtils.getLogger().warn("[S1-NPCS] nao anexei os NPCs da saga Super aos"
                    + " placements: {}", t.toString());
        }
    }

    // Devolve quantos foram anexados.
    public static int anexar(JsonArray placements, NpcsSagaConfig cfg) {
        // A disabled front attaches nothing: its NPCs leave the placements while the registry
        // stays intact.
        if (placements == null || cfg == null || !cfg.ativo) return 0;
        Set<String> ocupados = new HashSet<>();
        for (JsonElement e : placements) {
            // Ids already in the loaded placements are reserved and are never overwritten by the
            // registry.
            if (e.isJsonObject() && e.getAsJsonObject().has("id")) {
                ocupados.add(e.getAsJsonObject().get("id").getAsString());
            }
        }
        int anexados = 0;
        for (NpcsSagaConfig.LugarInstalado lugar : cfg.lugares.values()) {
            if (lugar.dimensao == null) continue;
            for (NpcsSagaConfig.NpcInstalado npc : lugar.npcs) {
                if (npc == null || npc.id == null || npc.entidade == null) continue;
                // The first id in lugares order wins, so a duplicate id in the registry is
                // attached only once.
                if (!ocupados.add(npc.id)) continue; // ja existe (nos placements ou duplicata)
                placements.add(placement(lugar.dimensao, npc));
                anexados++;
            }
        }
        return anexados;
    }

    // Placement montado do estado instalado (id de placement + chave da spec).
    static JsonObject placement(String dimensao, NpcsSagaConfig.NpcInstalado npc) {
        JsonObject p = new JsonObject();
        p.addProperty("id", npc.id);
        p.addProperty("entity", npc.entidade);
        p.addProperty("dimension", dimensao);
        if (npc.npcId != null && !npc.npcId.isBlank()) {
            p.addProperty("npc_id", npc.npcId);
        }
        // The model is resolved by the spec key, falling back to npc_id when the key is null.
        String[] modelo = ModelosDeCena.resolver(
                npc.chave != null ? npc.chave : npc.npcId, npc.modelo, npc.textura);
        p.addProperty("model", modelo[0]);
        p.addProperty("texture", modelo[1]);
        p.addProperty("x", npc.x);
        p.addProperty("y", npc.y);
        p.addProperty("z", npc.z);
        p.addProperty("yaw", npc.yaw);
        // The pose is used exactly as recorded at install: absolute coordinates, no surface
        // adjustment, no spawn offset.
        p.addProperty("pitch", 0.0F);
        p.addProperty("surface", false);
        p.addProperty("relative_to_spawn", false);
        p.addProperty("enabled", true);
        p.addProperty("override", true);
        return p;
    }

    // Ids que valem hoje (registro; vazio se desligada / sem registro).
    public static Set<String> idsValendo(NpcsSagaConfig cfg) {
        // Insertion order follows the registry order.
        Set<String> ids = new LinkedHashSet<>();
        if (cfg == null || !cfg.ativo) return ids;
        for (NpcsSagaConfig.LugarInstalado lugar : cfg.lugares.values()) {
            for (NpcsSagaConfig.NpcInstalado npc : lugar.npcs) {
                if (npc != null && npc.id != null) ids.add(npc.id);
            }
        }
        return ids;
    }

    // Id s1_* que NAO vale (fora do registro ou frente desligada) = sobra.
    public static boolean sobra(String id, NpcsSagaConfig cfg) {
        // Only s1_ ids can be leftovers. With the front disabled every s1_ id is one. The id set
        // is rebuilt on every call.
        return id != null && id.startsWith("s1_") && !idsValendo(cfg).contains(id);
    }

    // Altura do chao na coluna (x,z), partindo do Y pedido.
    public interface Altura {
        double em(double centroX, double yAncora, double centroZ);
    }

    // Monta a instalacao de um lugar: offsets (anel ou fixos do Planeta Bills), altura e
    // yaw (fixos olham para 180; no anel, para a ancora). Sem Altura, Y = ancora + offset.
    public static NpcsSagaConfig.LugarInstalado montar(NpcsSagaTabela.Lugar lugar, List<String> chaves,
            double ancoraX, double ancoraY, double ancoraZ, boolean planetaBills, Altura altura) {
        NpcsSagaConfig.LugarInstalado entrada = new NpcsSagaConfig.LugarInstalado();
        entrada.dimensao = lugar.dimensao;
        entrada.ancora = new double[]{ancoraX, ancoraY, ancoraZ};
        entrada.modo = planetaBills ? "planeta_bills" : "anel";
        // The ring index advances only for NPCs without a fixed offset, so fixed NPCs leave no
        // gaps in the ring.
        int anel = 0;
        for (String chave : chaves) {
            NpcsSagaTabela.Spec spec = NpcsSagaTabela.spec(chave);
            double dx;
            double dy = 0;
            double dz;
            // In Planeta Bills mode, keys without a fixed offset still fall back to the ring.
            int[] fixo = planetaBills ? NpcsSagaTabela.PLANETA_BILLS.get(spec.chave()) : null;
            if (fixo != null) {
                dx = fixo[0];
                dy = fixo[1];
                dz = fixo[2];
            } else {
                double[] off = NpcsSagaTabela.anel(anel++);
                dx = off[0];
                dz = off[1];
            }
            NpcsSagaConfig.NpcInstalado npc = new NpcsSagaConfig.NpcInstalado();
            npc.id = NpcsSagaTabela.idPlacement(lugar, spec.chave());
            npc.chave = spec.chave();
            npc.entidade = spec.entidade();
            npc.npcId = spec.npcId();
            npc.modelo = spec.modelo();
            npc.textura = spec.textura();
            // Snaps to the block centre: anchor x 10.3 with dx 2 gives floor(12.3) + 0.5 = 12.5.
            npc.x = Math.floor(ancoraX + dx) + 0.5;
            npc.z = Math.floor(ancoraZ + dz) + 0.5;
            // With an Altura, Y is not floored. It receives the snapped column centre and anchor Y
            // plus the fixed dy.
            npc.y = altura == null ? Math.floor(ancoraY + dy) : altura.em(npc.x, ancoraY + dy, npc.z);
            // Ring NPCs face the anchor, measured from the snapped position and not the raw
            // offset.
            npc.yaw = fixo != null ? 180.0F : NpcsSagaTabela.yawParaAncora(npc.x - ancoraX, npc.z - ancoraZ);
            entrada.npcs.add(npc);
        }
        return entrada;
    }

    public static boolean instalado(NpcsSagaConfig cfg, String dimensao, String chave) {
        // Exact string comparison of dimensions.
        return instalado(cfg, dimensao, chave, String::equals);
    }

    // A dimensao do lugar e comparada pelo predicado dado.
    public static boolean instalado(NpcsSagaConfig cfg, String dimensao, String chave,
            BiPredicate<String, String> mesmoMundo) {
        return ondeInstalado(cfg, dimensao, chave, mesmoMundo) != null;
    }

    // Onde esta instalado um NPC que atende a chave; usado tambem pela bussola.
    public record Instalado(NpcsSagaConfig.LugarInstalado lugar, NpcsSagaConfig.NpcInstalado npc) {}

    public static Instalado ondeInstalado(NpcsSagaConfig cfg, String dimensao, String chave,
            BiPredicate<String, String> mesmoMundo) {
        if (cfg == null || !cfg.ativo || chave == null) return null;
        String normalizada = NpcsSagaTabela.normalizar(chave);
        for (NpcsSagaConfig.LugarInstalado lugar : cfg.lugares.values()) {
            if (lugar == null || lugar.npcs == null) continue;
            // A null dimension searches every place.
            if (dimensao != null && (lugar.dimensao == null || !mesmoMundo.test(lugar.dimensao, dimensao))) {
                continue;
            }
            for (NpcsSagaConfig.NpcInstalado npc : lugar.npcs) {
                if (npc == null || npc.chave == null) continue;
                // Matches when the installed NPC's spec serves the normalized key. The first match
                // in lugares order wins.
                if (NpcsSagaTabela.atende(NpcsSagaTabela.spec(npc.chave)).contains(normalizada)) {
                    return new Instalado(lugar, npc);
                }
            }
        }
        return null;
    }
}
