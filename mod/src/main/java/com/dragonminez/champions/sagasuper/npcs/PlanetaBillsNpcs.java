/*
 * Appends NPC placements for the planeta_bills dimension from a manifesto, and answers which saga
 * NPCs that planet can serve. anexar snapshots the prefixed ids already in the placement array
 * into a shared volatile set, then appends one placement per manifesto NPC, skipping taken ids.
 * The servidos, faltaNoEspaco, abrePlaneta and serve queries check ESPACO targets against the
 * manifesto and the planet rules. When a prefixed placement entity joins the planet level, the
 * handler adjusts it and passes its manifesto height to NpcsSagaAltura, except for ids found in
 * that snapshot.
 */
package com.dragonminez.champions.sagasuper.npcs;

import com.dragonminez.champions.planetabills.PlanetaBillsConfig;
import com.dragonminez.champions.planetabills.PlanetaBillsManifesto;
import com.dragonminez.champions.planetabills.PlanetaBillsRegras;
import com.dragonminez.champions.planetabills.PlanetaBillsServico;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class PlanetaBillsNpcs {

    private static final String ID_PREFIXO = "t9pb_";

    private PlanetaBillsNpcs() {}

    /**
     * Does nothing when the config is inactive, and logs any exception as zero appended. The
     * snapshot is taken before appending, so CHAVES_DO_PLANETA holds only entries that were
     * already in the array.
     */
    public static int anexar(JsonArray placements) {
        try {
            if (!PlanetaBillsConfig.lerAgora().ativo) return 0;
            CHAVES_DO_PLANETA = idsDoPlaneta(placements);
            return anexar(placements, PlanetaBillsManifesto.doJar());
        } catch (Throwable t) {
            LogUtils.getLogger().warn("{} não anexei os NPCs do planeta: {}", "[PlanetaBills]", t.toString());
            return 0;
        }
    }

    /**
     * The id set is seeded from existing entries, so a manifesto NPC whose prefixed id is already
     * present, or repeats an earlier one, is skipped. Position and yaw come from the manifesto and
     * the rest from the spec. For example, manifesto key entity:dragonminez:master_whis resolves
     * to spec whis and id t9pb_whis.
     */
    public static int anexar(JsonArray placements, PlanetaBillsManifesto manifesto) {
        if (placements == null || manifesto == null) return 0;
        Set<String> ids = new HashSet<>();
        for (JsonElement el : placements) {
            if (el.isJsonObject() && el.getAsJsonObject().has("id")) {
                ids.add(el.getAsJsonObject().get("id").getAsString());
            }
        }

        int anexados = 0;
        for (PlanetaBillsManifesto.Npc n : manifesto.npcs()) {
            NpcsSagaTabela.Spec spec = NpcsSagaTabela.spec(n.chave());
            NpcsSagaConfig.NpcInstalado p = new NpcsSagaConfig.NpcInstalado();
            p.id = ID_PREFIXO + spec.chave();
            // A duplicate makes add return false, which skips the entry before any field is
            // filled.
            if (!ids.add(p.id)) continue;
            p.chave = spec.chave();
            p.entidade = spec.entidade();
            p.npcId = spec.npcId();
            p.modelo = spec.modelo();
            p.textura = spec.textura();
            p.x = n.x();
            p.y = n.y();
            p.z = n.z();
            p.yaw = n.yaw();
            placements.add(NpcsSagaPlacements.placement(
                    "dragonminez:planeta_bills", p));
            anexados++;
        }
        return anexados;
    }

    /**
     * Skips null NPCs and keys, and resolves each key through spec so that aliases collapse to one
     * canonical key.
     */
    public static Set<String> chaves(PlanetaBillsManifesto m) {
        Set<String> out = new LinkedHashSet<>();
        if (m == null) return out;
        for (PlanetaBillsManifesto.Npc n : m.npcs()) {
            if (n == null || n.chave() == null) continue;
            out.add(NpcsSagaTabela.normalizar(NpcsSagaTabela.spec(n.chave()).chave()));
        }
        return out;
    }

    /**
     * Returns the first manifesto NPC whose spec accepts the key in any of its forms via atende,
     * so both whis and entity:dragonminez:master_whis find the Whis entry.
     */
    public static PlanetaBillsManifesto.Npc npc(PlanetaBillsManifesto m, String chave) {
        if (m == null || chave == null) return null;
        String alvo = NpcsSagaTabela.normalizar(chave);
        for (PlanetaBillsManifesto.Npc n : m.npcs()) {
            if (n == null || n.chave() == null) continue;
            if (NpcsSagaTabela.atende(NpcsSagaTabela.spec(n.chave())).contains(alvo)) return n;
        }
        return null;
    }

    /**
     * A key counts as served only if every ESPACO target using it is both in the manifesto and
     * allowed by the rules for its quest. If one quest allows a key and another does not, mortos
     * removes it. The TreeSet returns keys sorted.
     */
    public static Set<String> servidos(List<NpcsSagaTabela.Alvo> alvos,
                                       PlanetaBillsManifesto m, PlanetaBillsRegras regras) {

        Set<String> servidos = new TreeSet<>();
        Set<String> mortos = new HashSet<>();
        if (regras == null || !regras.ativo || alvos == null) return servidos;
        for (NpcsSagaTabela.Alvo a : alvos) {
            if (a == null || a.lugar() != NpcsSagaTabela.Lugar.ESPACO) continue;
            String chave = NpcsSagaTabela.normalizar(a.chave());
            boolean noBundle = npc(m, chave) != null && regras.servidoPeloPlaneta(a.questKey());
            if (noBundle) {
                servidos.add(chave);
            } else {
                mortos.add(chave);
            }
        }
        servidos.removeAll(mortos);
        return servidos;
    }

    /**
     * Returns an empty set when travel is impossible or anything throws.
     */
    public static Set<String> servidos(List<NpcsSagaTabela.Alvo> alvos) {
        try {
            if (!PlanetaBillsServico.viagemPossivel()) return Set.of();
            return servidos(alvos, PlanetaBillsServico.manifesto(), PlanetaBillsConfig.get());
        } catch (Throwable t) {
            return Set.of();
        }
    }

    /**
     * True as soon as one ESPACO objective has no installed placement in the space dimension. A
     * null quest gives false.
     */
    public static boolean faltaNoEspaco(String questKey, Quest quest) {
        if (quest == null) return false;
        NpcsSagaConfig cfg = NpcsSagaConfig.get();
        for (int i = 0; i < quest.getObjectives().size(); i++) {
            NpcsSagaTabela.Alvo a = NpcsSagaServico.alvo(questKey, quest, i, quest.getObjectives().get(i));
            if (a == null || a.lugar() != NpcsSagaTabela.Lugar.ESPACO) continue;
            if (!NpcsSagaPlacements.instalado(cfg, NpcsSagaTabela.Lugar.ESPACO.dimensao,
                    a.chave(), NpcsSagaServico::mesmaDim)) return true;
        }
        return false;
    }

    /**
     * Checks only quests listed in abreParaMissoes that are accepted and not yet completed.
     * Missing stats, an empty list or any exception give false.
     */
    public static boolean abrePlaneta(ServerPlayer player) {
        try {
            PlanetaBillsRegras regras = PlanetaBillsConfig.get();
            if (player == null || !regras.ativo || regras.abreParaMissoes.isEmpty()) return false;
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (stats == null) return false;
            PlayerQuestData qd = stats.getPlayerQuestData();
            for (String q : regras.abreParaMissoes) {
                if (!qd.isQuestAccepted(q) || qd.isQuestCompleted(q)) continue;
                if (faltaNoEspaco(q, QuestRegistry.getQuest(q))) return true;
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * All conditions must hold: an ESPACO target, travel possible, an entry in the manifesto and
     * OK access. Any exception gives false.
     */
    public static boolean serve(ServerPlayer player, String questKey, NpcsSagaTabela.Alvo alvo) {
        try {
            if (player == null || alvo == null || alvo.lugar() != NpcsSagaTabela.Lugar.ESPACO) return false;
            if (!PlanetaBillsServico.viagemPossivel()) return false;
            if (npc(PlanetaBillsServico.manifesto(), alvo.chave()) == null) return false;
            return PlanetaBillsServico.acessoDe(player) == PlanetaBillsRegras.Acesso.OK;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Prefixed ids that were in the placement array at the last anexar call. Because the field is
     * volatile, readers on other threads see the newly assigned set.
     */
    private static volatile Set<String> CHAVES_DO_PLANETA = Set.of();

    static Set<String> idsDoPlaneta(JsonArray placements) {
        Set<String> ids = new HashSet<>();
        if (placements == null) return ids;
        for (JsonElement e : placements) {
            if (!e.isJsonObject() || !e.getAsJsonObject().has("id")) continue;
            String id = e.getAsJsonObject().get("id").getAsString();
            if (id.startsWith(ID_PREFIXO)) ids.add(id);
        }
        return ids;
    }

    /**
     * Compares the id with each manifesto NPC's prefixed canonical key. The first match returns
     * its y, or null when y is NaN or infinite.
     */
    public static Double yDoPonto(PlanetaBillsManifesto m, String id) {
        if (m == null || id == null || !id.startsWith(ID_PREFIXO)) return null;
        for (PlanetaBillsManifesto.Npc n : m.npcs()) {
            if (n == null || n.chave() == null) continue;
            if (!id.equals(ID_PREFIXO + NpcsSagaTabela.spec(n.chave()).chave())) continue;
            return Double.isFinite(n.y()) ? n.y() : null;
        }
        return null;
    }

    /**
     * Ids that were already in the array get no height. Otherwise the live manifesto is used,
     * falling back to the jar copy when the service returns none.
     */
    static Double alturaDoPonto(String id) {
        try {
            if (CHAVES_DO_PLANETA.contains(id)) return null;
            PlanetaBillsManifesto m = PlanetaBillsServico.manifesto();
            return yDoPonto(m != null ? m : PlanetaBillsManifesto.doJar(), id);
        } catch (Throwable t) {
            return null;
        }
    }

    @SubscribeEvent
    public static void entrouPlanetaBillsNpc(EntityJoinLevelEvent ev) {
        if (ev.getLevel().m_5776_()) return;
        if (ev.getLevel().m_46472_() != PlanetaBillsServico.NIVEL) return;
        Entity ent = ev.getEntity();
        String placementId = ent.getPersistentData().m_128461_("dmz_npc_placement_id");
        if (!placementId.startsWith(ID_PREFIXO)) return;

        ent.m_20331_(true);
        ent.m_20242_(true);
        if (ent instanceof QuestNPCEntity npc && !npc.hasHome()) {
            npc.setHomePosition(ent.m_20185_(), ent.m_20189_());
        }

        NpcsSagaAltura.registrar(ent, placementId, alturaDoPonto(placementId));
    }
}
