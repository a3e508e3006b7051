/*
 * Keeps saga Super quest objectives that need an NPC from blocking forever, and manages the "s1_"
 * NPC placements behind the /dmzsaga npcs commands. The quest code passes each progress update to
 * rede, which opens a timed wait per player, quest and objective whenever no source for the
 * objective's NPC can be found; when that wait runs out, the objective is set to its goal. Sources
 * come from the config's installed placements, from the world, and from VISTOS, which aoEntrar
 * fills with NPCs seen joining a dimension outside the "s1_" placements. The end-of-tick handler
 * removes queued leftover entities and prunes idle waits, and server stop clears all of this
 * static state. The commands edit a copy of the config, save it, then call aplicarNoMundo so the
 * live world matches the saved placements.
 */
package com.dragonminez.champions.sagasuper.npcs;

import com.dragonminez.champions.corposdivinos.MascoteKaioEntity;
import com.dragonminez.champions.cosmos.ChampionsCosmosConfig;
import com.dragonminez.champions.cosmos.TerraDosJogadores;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.sagasuper.navio.NavioSaga;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestLocationHelper;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestPrerequisites;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.objectives.ChannelObjective;
import com.dragonminez.common.quest.objectives.DeliverObjective;
import com.dragonminez.common.quest.objectives.DimensionObjective;
import com.dragonminez.common.quest.objectives.InteractObjective;
import com.dragonminez.common.quest.objectives.TalkToObjective;
import com.dragonminez.server.world.npc.NPCPlacementManager;
import com.dragonminez.server.world.npc.NPCPlacementSavedData;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * NPCs da saga Super: a rede de seguranca que libera objetivos sem NPC, o registro dos
 * NPCs vistos por dimensao, a remocao das sobras dos placements "s1_" e os comandos
 * /dmzsaga npcs.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class NpcsSagaServico {

    /**
     * Only static state and event handlers live here, so no instance is ever built.
     */
    private NpcsSagaServico() {}

    /**
     * Shared logger; every message carries the "[S1-NPCS]" prefix so the rede and placement lines
     * can be found in the server log.
     */
    private static final Logger LOG = LogUtils.getLogger();

    // ==== A REDE ====

    private record Chave(UUID jogador, String quest, int indice) {}

    /** desde = quando a espera comecou. visto = ultima vez que o objetivo foi tocado; a
     *  limpeza do tique descarta as esperas paradas ha mais de 60 s. */
    private static final class Espera {
        final long desde;
        long visto;
        Espera(long agora) {
            this.desde = agora;
            this.visto = agora;
        }
    }

    /**
     * One entry per waiting (player, quest, objective index). rede removes it on leaving the
     * target dimension, on finding a source or on release, and aoTique drops entries not touched
     * for 60 s. Event handlers and rede may touch it, so a concurrent map is used.
     */
    private static final Map<Chave, Espera> ESPERAS = new ConcurrentHashMap<>();

    /** dimensao -> chaves dos NPCs que ja entraram nela fora dos placements "s1_"
     *  ("entity:<id>" pelo tipo da entidade). */
    private static final Map<String, Set<String>> VISTOS = new ConcurrentHashMap<>();

    /** Entidades "s1_" que a config nao tem mais; o tique as remove. */
    private static final Deque<Entity> SOBRAS = new ArrayDeque<>();

    /**
     * Counted only by aoTique, at the END phase of each server tick, to pace the wait pruning.
     */
    private static int tiques;

    /** Ultimos objetivos liberados pela rede desde o boot (no maximo 20, mais novos
     *  primeiro), para o /dmzsaga npcs conferir. */
    private static final Deque<String> LIBERADOS = new ArrayDeque<>();

    /**
     * Devolve o progresso que vai ser gravado: o mesmo valor, ou a meta (liberado). Nunca
     * lanca: qualquer erro devolve o progresso sem mudanca.
     */
    public static int rede(ServerPlayer player, String questKey, Quest quest, int objectiveIndex,
            QuestObjective obj, int progress, int objectiveAmount) {
        // Cheap guards run before any config access: only saga quests, only objectives still short
        // of their goal, and only a real player. Each guard returns the progress unchanged.
        if (!NpcsSagaTabela.missaoDaSaga(questKey) || progress >= objectiveAmount || player == null) return progress;
        try {
            NpcsSagaConfig cfg = NpcsSagaConfig.get();
            // Both the whole feature and the rede sub-switch must be on. Otherwise progress passes
            // straight through and no wait is opened.
            if (!cfg.ativo || !cfg.rede.ativa) return progress;

            // alvo is null for objective types that have no NPC, or when the table gives no key.
            // Such objectives are never released here.
            NpcsSagaTabela.Alvo alvo = alvo(questKey, quest, objectiveIndex, obj);
            if (alvo == null) return progress; // objetivo sem NPC
            // The key joins player UUID, quest and index, so two players, or one player on two
            // objectives, each run their own window.
            Chave chave = new Chave(player.m_20148_(), questKey, objectiveIndex);

            // 1) fora da dimensao do objetivo NAO corre janela
            String dimensao = player.m_9236_().m_46472_().m_135782_().toString();
            // With no known target dimension the check is skipped and the window may run anywhere.
            // Dropping the wait means that returning to the right dimension starts the count again
            // from zero.
            if (alvo.dimensao() != null && !mesmaDim(dimensao, alvo.dimensao())) {
                ESPERAS.remove(chave); // se/quando voltar, comeca do zero
                return progress;
            }
            // 1,5) numa instancia nada e liberado
            if (ChampionsInstanceService.isInstanced(player)) return progress;

            // 2) ha fonte (instalada, no mundo, vista ou no Planeta de Bills): nada a liberar
            if (temFonte(cfg, alvo.dimensao(), alvo.chave())
                    || PlanetaBillsNpcs.serve(player, questKey, alvo)) {
                // Finding a source clears any open wait, so if the source is lost later the player
                // still gets the full window.
                ESPERAS.remove(chave);
                return progress;
            }

            // 3) conta a janela
            long agora = System.currentTimeMillis();
            // computeIfAbsent keeps desde from the first call, while visto is refreshed on every
            // call; that is what keeps an active wait safe from the tick prune. With esperaS = 30
            // the window passed to liberar is 30 * 1000 = 30000 ms.
            Espera espera = ESPERAS.computeIfAbsent(chave, k -> new Espera(agora));
            espera.visto = agora;
            if (!NpcsSagaTabela.liberar(true, false, espera.desde, agora, cfg.rede.esperaS * 1000L)) return progress;

            // 4) LIBERA: o progresso vai direto a meta
            ESPERAS.remove(chave);
            // Tells the player, in yellow, which NPC was skipped, with the name built by nome.
            player.m_213846_(
                    Component.m_237110_("missoes.beerus.npcs.liberado", new Object[]{nome(alvo.chave())})
                            .m_130940_(ChatFormatting.YELLOW));
            // Log and audit line, e.g. "PlayerName quest_x obj 2 npc whis em
            // dragonminez:some_dim", shown later by conferir.
            String eco = player.m_36316_().getName() + " " + questKey + " obj " + objectiveIndex
                    + " npc " + alvo.chave() + " em " + dimensao;
            LOG.warn("[S1-NPCS] objetivo LIBERADO sem NPC (rode /dmzsaga npcs conferir): {}", eco);
            // ArrayDeque is not thread-safe, so every access is synchronized. New entries go to
            // the front and the tail is trimmed, so at most 20 remain, newest first.
            synchronized (LIBERADOS) {
                LIBERADOS.addFirst(eco);
                while (LIBERADOS.size() > 20) LIBERADOS.removeLast();
            }
            // Returning the goal is what releases the objective: the caller records
            // objectiveAmount as the progress.
            return objectiveAmount;
        } catch (Throwable t) {
            // Any failure, even an Error, is only logged, and the progress passes through
            // unchanged, so a fault here never completes an objective.
            LOG.warn("[S1-NPCS] rede de seguranca falhou em {} obj {}: {}", questKey, objectiveIndex, t.toString());
            return progress;
        }
    }

    /** Ha quem atenda esta chave na dimensao? Instalado pela config, presente no mundo
     *  ou ja visto entrando numa dimensao que casa. */
    static boolean temFonte(NpcsSagaConfig cfg, String dimensao, String chave) {
        // Checked in order, cheapest-known first: the config's installed placements (matched with
        // mesmaDim), then the world, then the VISTOS record. The first hit wins.
        if (NpcsSagaPlacements.instalado(cfg, dimensao, chave, NpcsSagaServico::mesmaDim)) return true;
        if (NpcsSagaTabela.noMundo(dimensao, chave)) return true;
        // Normalized because aoEntrar stores normalized ids in VISTOS. A raw key could miss an NPC
        // that was in fact seen.
        String c = NpcsSagaTabela.normalizar(chave);
        for (Map.Entry<String, Set<String>> e : VISTOS.entrySet()) {
            // A null target dimension matches every recorded dimension. A key seen anywhere then
            // counts as a source.
            if (dimensao != null && !mesmaDim(e.getKey(), dimensao)) continue;
            // VISTOS only grows until server stop, so an NPC seen once still counts as a source
            // after it leaves.
            if (e.getValue().contains(c)) return true;
        }
        return false;
    }

    /** A porta publica do temFonte: a mesma pergunta que a rede faz. */
    public static boolean haFonte(String dimensao, String chave) {
        try {
            return temFonte(NpcsSagaConfig.get(), dimensao, chave);
        } catch (Throwable t) {
            // On failure it answers "yes, there is a source", so a caller would not treat the NPC
            // as missing.
            return true; // na duvida, considera que ha fonte
        }
    }

    /** Mesma dimensao? O Planeta de Bills so casa consigo mesmo; o resto passa pelo
     *  QuestLocationHelper.dimensionMatches. */
    public static boolean mesmaDim(String lugarDimensao, String alvoDimensao) {
        // Null on either side never matches.
        if (lugarDimensao == null || alvoDimensao == null) return false;
        if (lugarDimensao.equals(alvoDimensao)) return true;
        // Only the first argument is checked here. A place on planeta_bills matches only an
        // identical target, and the helper is never asked.
        if ("dragonminez:planeta_bills".equals(lugarDimensao)) return false;
        try {
            // Any exception from the helper counts as no match.
            return QuestLocationHelper.dimensionMatches(lugarDimensao, alvoDimensao);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Onde o lugar existe neste servidor: Terra -> a Terra dos jogadores; Namek -> a
     *  dimensao configurada para namek. Os outros ficam na dimensao das missoes. */
    static String dimensaoReal(NpcsSagaTabela.Lugar lugar) {
        try {
            // Terra resolves to the players' Earth id and Namek to the cosmos mapping, with the
            // place's own dimension as the default. Any failure, or any other place, falls back to
            // lugar.dimensao.
            if (lugar == NpcsSagaTabela.Lugar.TERRA) return TerraDosJogadores.idNoServidor();
            if (lugar == NpcsSagaTabela.Lugar.NAMEK)
                return ChampionsCosmosConfig.dimensionFor("dragonminez:namek", lugar.dimensao);
        } catch (Throwable ignored) {}
        return lugar.dimensao;
    }

    private static Component nome(String chave) {
        // For "entity:" keys the registry id after the prefix is looked up. An unknown type shows
        // the raw key, e.g. "entity:foo:bar" stays as typed.
        if (chave.startsWith("entity:")) {
            var tipo = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES
                    .getValue(net.minecraft.resources.ResourceLocation.m_135820_(chave.substring("entity:".length())));
            return tipo != null ? tipo.m_20676_() : Component.m_237113_(chave);
        }
        // Any other key becomes a translatable name, e.g. "whis" gives
        // "entity.dragonminez.questnpc.whis".
        return Component.m_237115_("entity.dragonminez.questnpc." + chave);
    }

    /**
     * Four objective types are mapped. TALK_TO, DELIVER and CHANNEL build the key from the NPC id,
     * and INTERACT builds it from the entity type id. Every other type gets null.
     */
    static NpcsSagaTabela.Alvo alvo(String questKey, Quest quest, int objectiveIndex, QuestObjective obj) {
        String tipo;
        String chave;
        if (obj instanceof TalkToObjective t) {
            tipo = "TALK_TO";
            chave = NpcsSagaTabela.chaveDe("TALK_TO", t.getNpcId(), null);
        } else if (obj instanceof DeliverObjective d) {
            tipo = "DELIVER";
            chave = NpcsSagaTabela.chaveDe("DELIVER", d.getNpcId(), null);
        } else if (obj instanceof ChannelObjective c) {
            tipo = "CHANNEL";
            chave = NpcsSagaTabela.chaveDe("CHANNEL", c.getNpcId(), null);
        } else if (obj instanceof InteractObjective io) {
            tipo = "INTERACT";
            chave = NpcsSagaTabela.chaveDe("INTERACT", null, io.getEntityTypeId());
        } else {
            return null;
        }
        // chaveDe may give no key, and then the objective is treated as having no NPC.
        if (chave == null) return null;
        // a dimensao vem do requisito de inicio ou do ultimo DimensionObjective anterior
        String dimensao = dimensao(quest.getStartRequirements());
        // The bound i < objectiveIndex leaves out the objective itself, and the size bound guards
        // an index past the end.
        for (int i = 0; i < objectiveIndex && i < quest.getObjectives().size(); i++) {
            if (quest.getObjectives().get(i) instanceof DimensionObjective dimObj) dimensao = dimObj.getDimensionId();
        }
        return new NpcsSagaTabela.Alvo(questKey, objectiveIndex, tipo, chave, dimensao);
    }

    /**
     * Depth-first over the conditions and their nested groups. The first DIMENSION condition with
     * a non-null id is returned, and null entries are skipped.
     */
    private static String dimensao(QuestPrerequisites prerequisites) {
        if (prerequisites == null || prerequisites.conditions() == null) return null;
        for (QuestPrerequisites.Condition condition : prerequisites.conditions()) {
            if (condition == null) continue;
            if (condition.getType() == QuestPrerequisites.ConditionType.DIMENSION && condition.getDimensionId() != null)
                return condition.getDimensionId();
            String encaixotado = condition.getNested() != null ? dimensao(condition.getNested()) : null;
            if (encaixotado != null) return encaixotado;
        }
        return null;
    }

    /** Varre o QuestRegistry inteiro, so as missoes da saga. */
    static List<NpcsSagaTabela.Alvo> todosAlvos() {
        // One Alvo for each NPC objective of each saga quest. Both installing and checking are
        // built from this list.
        List<NpcsSagaTabela.Alvo> todos = new ArrayList<>();
        for (var e : QuestRegistry.getAllQuests().entrySet()) {
            if (!NpcsSagaTabela.missaoDaSaga(e.getKey()) || e.getValue() == null) continue;
            Quest q = e.getValue();
            for (int i = 0; i < q.getObjectives().size(); i++) {
                NpcsSagaTabela.Alvo alvo = alvo(e.getKey(), q, i, q.getObjectives().get(i));
                if (alvo != null) todos.add(alvo);
            }
        }
        return todos;
    }

    // ==== EVENTOS ====

    @SubscribeEvent
    public static void aoEntrar(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        Entity entity = event.getEntity();
        // so MastersEntity e MascoteKaioEntity interessam aqui
        if (!(entity instanceof MastersEntity) && !(entity instanceof MascoteKaioEntity)) return;
        // Runs before the branch, so even a leftover that is about to be removed gets its scene
        // model applied.
        ModelosDeCena.Mundo.reaplicar(entity);

        String placementId = entity.getPersistentData().m_128461_("dmz_npc_placement_id");
        // "s1_" entities belong to the placements here. Everything else goes to the VISTOS record
        // below.
        if (placementId.startsWith("s1_")) {
            // placement que a config nao tem mais: sai no proximo tique
            if (NpcsSagaPlacements.sobra(placementId, NpcsSagaConfig.get())) {
                // Only queued here; aoTique removes it at the end of the next server tick.
                // Returning keeps a leftover out of VISTOS and NpcsSagaAltura.
                synchronized (SOBRAS) { SOBRAS.add(entity); }
                return;
            }
            entity.m_20242_(true);
            entity.m_20331_(true);
            if (entity instanceof MascoteKaioEntity kaio) kaio.m_21557_(true);
            // NPC de quest sem casa fica com a posicao de chegada como casa
            if (entity instanceof QuestNPCEntity q && !q.hasHome()) {
                q.setHomePosition(entity.m_20185_(), entity.m_20189_());
            }
            // Registered so that NpcsSagaAltura.tique, called from aoTique, can keep working on
            // this entity.
            NpcsSagaAltura.registrar(entity, placementId);
            return;
        }
        // fora dos placements "s1_": registra o NPC como visto nesta dimensao
        Set<String> chaves = VISTOS.computeIfAbsent(
                event.getLevel().m_46472_().m_135782_().toString(), k -> ConcurrentHashMap.newKeySet());
        // The normalized quest NPC id or master name is added, so TALK_TO, DELIVER and CHANNEL
        // keys can match.
        if (entity instanceof QuestNPCEntity q) chaves.add(NpcsSagaTabela.normalizar(q.getNpcId()));
        else if (entity instanceof MastersEntity d && d.getMasterName() != null)
            chaves.add(NpcsSagaTabela.normalizar(d.getMasterName()));
        var idTipo = net.minecraft.world.entity.EntityType.m_20613_(entity.m_6095_());
        // The "entity:<type id>" form is always added as well, so INTERACT targets keyed by entity
        // type find it too.
        if (idTipo != null) chaves.add("entity:" + idTipo);
    }

    // ==== TIQUE: timeout das esperas + remocao das sobras ====

    @SubscribeEvent
    public static void aoTique(TickEvent.ServerTickEvent event) {
        // Runs once per tick, only at the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        try {
            // A height failure is logged and the rest of the tick still runs, so leftovers are
            // still removed.
            NpcsSagaAltura.tique();
        } catch (RuntimeException e) {
            LOG.warn("[S1-NPCS] altura: {}", e.toString());
        }
        // Drains the whole queue under the same lock aoEntrar uses, skipping null entries and
        // entities already gone.
        synchronized (SOBRAS) {
            while (!SOBRAS.isEmpty()) {
                Entity e = SOBRAS.poll();
                if (e == null || e.m_213877_()) continue;
                e.m_146870_();
                LOG.info("[S1-NPCS] sobra removida: {}", e.getPersistentData().m_128461_("dmz_npc_placement_id"));
            }
        }
        // About every 30 s at the usual 20 ticks per second, waits not touched in the last 60 s
        // are dropped. A wait last seen at 10:00:00 is gone at the first prune after 10:01:00.
        if (++tiques % 600 != 0) return; // limpeza das esperas a cada 600 tiques
        long corte = System.currentTimeMillis() - 60_000;
        ESPERAS.values().removeIf(e -> e.visto < corte);
    }

    @SubscribeEvent
    public static void aoParar(ServerStoppedEvent event) {
        // All static state outlives the server, so it is cleared here to let a later start in the
        // same process begin empty.
        ESPERAS.clear();
        VISTOS.clear();
        NpcsSagaAltura.limpar();
        synchronized (SOBRAS) { SOBRAS.clear(); }
        synchronized (LIBERADOS) { LIBERADOS.clear(); }
    }

    // ==== COMANDOS ====

    /** /dmzsaga npcs conferir|recarregar|instalar|remover, para op nivel 2. */
    @SubscribeEvent
    public static void aoRegistrarComandos(RegisterCommandsEvent event) {
        // "tudo" so vale para remover
        String[] lugares = Arrays.stream(NpcsSagaTabela.Lugar.values()).map(l -> l.id).toArray(String[]::new);
        // "tudo" is appended only to the remover suggestions; instalar offers the plain place ids.
        String[] lugaresMaisTudo = Arrays.copyOf(lugares, lugares.length + 1);
        lugaresMaisTudo[lugares.length] = "tudo";
        // The tree, for permission level 2: npcs conferir, npcs recarregar, npcs instalar <lugar>
        // [planeta_bills|forcar] and npcs remover <lugar|tudo>.
        event.getDispatcher().register(Commands.m_82127_("dmzsaga")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("npcs")
                    .then(Commands.m_82127_("conferir").executes(NpcsSagaServico::conferir))
                    .then(Commands.m_82127_("recarregar").executes(NpcsSagaServico::recarregar))
                    .then(Commands.m_82127_("instalar")
                        .then(Commands.m_82129_("lugar", StringArgumentType.word())
                            .suggests((ctx, b) -> SharedSuggestionProvider.m_82967_(lugares, b))
                            .executes(ctx -> instalar(ctx, false, false))
                            .then(Commands.m_82127_("planeta_bills").executes(ctx -> instalar(ctx, true, false)))
                            .then(Commands.m_82127_("forcar").executes(ctx -> instalar(ctx, false, true)))))
                    .then(Commands.m_82127_("remover")
                        .then(Commands.m_82129_("lugar", StringArgumentType.word())
                            .suggests((ctx, b) -> SharedSuggestionProvider.m_82967_(lugaresMaisTudo, b))
                            .executes(NpcsSagaServico::remover)))));
    }

    private static void ok(CommandSourceStack s, String msg) {
        s.m_288197_(() -> Component.m_237113_(msg), false);
    }

    /**
     * Checks run in order: known place, planeta_bills only with espaco, forcar only with terra,
     * then podeInstalar. Each refusal returns 0 and saves nothing.
     */
    private static int instalar(CommandContext<CommandSourceStack> ctx, boolean bills, boolean forcar) {
        CommandSourceStack src = ctx.getSource();
        try {
            ServerPlayer player = src.m_81375_();
            NpcsSagaTabela.Lugar lugar = NpcsSagaTabela.Lugar.porId(StringArgumentType.getString(ctx, "lugar"));
            if (lugar == null) {
                src.m_81352_(Component.m_237113_("Lugar desconhecido. Use: "
                        + Arrays.toString(Arrays.stream(NpcsSagaTabela.Lugar.values()).map(l -> l.id).toArray())));
                return 0;
            }
            if (bills && lugar != NpcsSagaTabela.Lugar.ESPACO) {
                src.m_81352_(Component.m_237113_("planeta_bills so vale para o lugar espaco."));
                return 0;
            }
            if (forcar && lugar != NpcsSagaTabela.Lugar.TERRA) {
                src.m_81352_(Component.m_237113_(
                        "forcar so vale para o lugar terra (trocar de proposito o lugar do navio)."));
                return 0;
            }
            String dimensaoAtual = player.m_9236_().m_46472_().m_135782_().toString();
            var navio = NpcsSagaConfig.get().lugares.get(lugar.id);
            // For terra the ship applies when the configured mode is the ship one or when a ship
            // anchor exists. podeInstalar can then refuse with NAVIO unless forcar was given.
            boolean terraDoNavio = lugar == NpcsSagaTabela.Lugar.TERRA
                    && ((navio != null && "navio_princesa_bulma".equals(navio.modo))
                        || NavioSaga.ancora() != null);
            // Only the three refusal cases stop here. Every other result falls through to the
            // install.
            switch (NpcsSagaTabela.podeInstalar(lugar, dimensaoAtual, dimensaoReal(lugar), terraDoNavio, forcar)) {
                case NO_PLANETA -> {
                    src.m_81352_(Component.m_237113_("Voce esta no Planeta de Bills permanente: ele ja tem os NPCs dele (t9pb_*, sem staff). "
                            + "Para as missoes do espaco fora do planeta (40, Rito sphinxian, Rito grays) instale o lugar 'espaco' "
                            + "no espaco de verdade (" + lugar.dimensao + "), de pe numa plataforma."));
                    return 0;
                }
                case OUTRA_DIMENSAO -> {
                    // a dimensao onde o lugar existe neste servidor, nao a das missoes
                    String dimensaoReal = dimensaoReal(lugar);
                    src.m_81352_(Component.m_237113_("Voce esta em " + dimensaoAtual + ". O lugar '" + lugar.id
                            + "' fica em " + dimensaoReal
                            + (dimensaoReal.equals(lugar.dimensao) ? "" : " (a Terra dos jogadores neste servidor; as missoes pedem " + lugar.dimensao + ")")
                            + ". Va ate la (andando/voando, ou /execute in " + dimensaoReal
                            + " run tp @s <x> <y> <z>) e rode de novo, de pe onde os NPCs devem ficar."));
                    return 0;
                }
                case NAVIO -> {
                    var ancora = NavioSaga.ancora();
                    src.m_81352_(Component.m_237113_("O lugar 'terra' e o NAVIO da Bulma ("
                            + (ancora != null
                                ? "ancora " + (long) Math.floor(ancora.x()) + " " + (long) Math.floor(ancora.y())
                                    + " " + (long) Math.floor(ancora.z()) + " em " + ancora.dimensao()
                                : "gravado por /dmzsaga navio instalar em " + (navio == null ? "?" : navio.dimensao))
                            + (navio != null && navio.instaladoPor != null && !navio.instaladoPor.isBlank()
                                ? ", por " + navio.instaladoPor : "")
                            + "): instalar aqui tiraria os NPCs do navio (e o rastreador do navio apontaria pontos vazios). "
                            + "NADA foi mudado. Confira com /dmzsaga navio conferir. Para trocar mesmo assim: "
                            + "/dmzsaga npcs instalar terra forcar"));
                    return 0;
                }
                default -> {}
            }
            List<NpcsSagaTabela.Alvo> alvos = todosAlvos();
            // No saga quest loaded means there is nothing to place, and the config is left alone.
            if (alvos.isEmpty()) {
                src.m_81352_(Component.m_237113_("Nenhuma missao da saga Super carregada (missoes/beerus_saga.json ativa:false?). Nada instalado."));
                return 0;
            }
            // An empty list is still a success (1), since the place needs nothing.
            List<String> aInstalar = NpcsSagaTabela.paraInstalar(lugar, alvos);
            if (aInstalar.isEmpty()) {
                ok(src, "Nenhum NPC a instalar em '" + lugar.id + "' (as missoes nao pedem ou ja existem no proprio lugar).");
                return 1;
            }
            ServerLevel nivel = player.m_284548_();
            // The anchor is the centre of the player's block, with y floored. A player at 10.7,
            // 64.2, -3.4 gives 10.5, 64, -3.5, because floor(-3.4) is -4.
            double x = Math.floor(player.m_20185_()) + 0.5;
            double y = Math.floor(player.m_20186_());
            double z = Math.floor(player.m_20189_()) + 0.5;
            // montar gets chao as its ground finder, so each NPC point is moved up or down to
            // standing ground near the player's height.
            NpcsSagaConfig.LugarInstalado novo = NpcsSagaPlacements.montar(lugar, aInstalar, x, y, z, bills,
                    (px, py, pz) -> chao(nivel, px, py, pz));
            // a dimensao em que os NPCs de fato foram plantados
            novo.dimensao = dimensaoAtual;
            novo.instaladoPor = player.m_36316_().getName();
            novo.instaladoEm = System.currentTimeMillis();
            // A copy is changed and then saved whole through gravar.
            NpcsSagaConfig cfg = NpcsSagaConfig.copia(NpcsSagaConfig.get());
            // instalar sobre um lugar JA instalado MOVE (substitui o bloco, nunca acumula)
            cfg.lugares.put(lugar.id, novo);
            NpcsSagaConfig.gravar(cfg);
            // Once the new config is saved, this drops "s1_" entities it no longer lists, such as
            // the old spots of a moved place, and spawns the new ones.
            aplicarNoMundo(src.m_81377_());
            ok(src, "[S1] '" + lugar.id + "': " + novo.npcs.size() + " NPC(s) instalados em volta de "
                    + (int) x + " " + (int) y + " " + (int) z + (bills ? " (pontos do Planeta de Bills)" : "")
                    + ": " + String.join(", ", aInstalar));
            ok(src, "Confira com /dmzsaga npcs conferir. Reinstalar no mesmo lugar MOVE os NPCs (nao duplica).");
            // The number of NPCs installed becomes the command result.
            return novo.npcs.size();
        } catch (Exception e) {
            src.m_81352_(Component.m_237113_("Falhou: " + e.getMessage()));
            LOG.warn("[S1-NPCS] instalar falhou", e);
            return 0;
        }
    }

    /** Procura, a partir do offset 0 e depois 1, -1, 2, -2, 3, -3, a altura onde uma caixa
     *  de pe cabe sem colisao e o bloco logo abaixo tem colisao. Sem sucesso: a altura
     *  original. */
    static double chao(ServerLevel nivel, double x, double y, double z) {
        // The standing box is 0.6 wide and 1.95 tall around the point.
        final double R = 0.3;
        final double ALT = 1.95;
        int base = (int) Math.floor(y);
        // With base 64 the tried heights are 64, 65, 63, 66, 62, 67, 61, so the nearest fit wins
        // and upward wins a tie.
        for (int dy : new int[]{0, 1, -1, 2, -2, 3, -3}) {
            int py = base + dy;
            AABB caixa = new AABB(x - R, py, z - R, x + R, py + ALT, z + R);
            BlockPos suporte = BlockPos.m_274561_(x, py - 1, z);
            if (nivel.m_45772_(caixa) && !nivel.m_8055_(suporte).m_60812_(nivel, suporte).m_83281_())
                return py;
        }
        // If nothing fits, the floored start height is used as it is.
        return base;
    }

    private static int remover(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        try {
            String arg = StringArgumentType.getString(ctx, "lugar");
            NpcsSagaConfig cfg = NpcsSagaConfig.copia(NpcsSagaConfig.get());
            List<String> ids = new ArrayList<>();
            // "tudo" is matched ignoring case and takes every installed place. A single place
            // counts only if it is known and has a config entry; otherwise the "nothing installed"
            // reply follows.
            if ("tudo".equalsIgnoreCase(arg)) ids.addAll(cfg.lugares.keySet());
            else if (NpcsSagaTabela.Lugar.porId(arg) != null && cfg.lugares.containsKey(NpcsSagaTabela.Lugar.porId(arg).id))
                ids.add(NpcsSagaTabela.Lugar.porId(arg).id);
            if (ids.isEmpty()) {
                ok(src, "Nada instalado em '" + arg + "'.");
                return 0;
            }
            int total = 0;
            var travarChunks = new java.util.LinkedHashMap<String, java.util.Set<Long>>();
            for (String id : ids) {
                var removido = cfg.lugares.remove(id);
                // Totals the NPCs from the removed entries, before any chunk work.
                total += removido.npcs.size();
                // os chunks dos NPCs removidos, para carregar e deixar as sobras sairem
                if (removido.dimensao != null) {
                    for (var npcInstalado : removido.npcs) {
                        if (npcInstalado == null) continue;
                        // Chunk coordinates are the floored block coordinates shifted right by 4:
                        // x = -3.5 floors to -4, and -4 >> 4 is -1. The TreeSet drops duplicates,
                        // so ten NPCs in one chunk load it once.
                        travarChunks.computeIfAbsent(removido.dimensao, k -> new java.util.TreeSet<>())
                                .add(ChunkPos.m_45589_(
                                        (int) Math.floor(npcInstalado.x) >> 4,
                                        (int) Math.floor(npcInstalado.z) >> 4));
                    }
                }
            }
            // Save first so aplicarNoMundo and aoEntrar see the place as gone. Loaded leftovers
            // leave at once, and unloaded ones join through the tickets and get queued by aoEntrar
            // as leftovers.
            NpcsSagaConfig.gravar(cfg);
            int sobras = aplicarNoMundo(src.m_81377_());
            int chunksCarregados = carregarParaLimpar(src.m_81377_(), travarChunks);
            ok(src, "[S1] removidos " + total + " NPC(s) de " + ids + " do beerus_npcs.json; "
                    + sobras + " sairam agora do mundo" + (chunksCarregados > 0
                        ? "; " + chunksCarregados + " chunk(s) de areas descarregadas carregam por ~10 s para os outros sairem (log: [S1-NPCS] sobra removida)"
                        : "")
                    + ".");
            return total;
        } catch (Exception e) {
            src.m_81352_(Component.m_237113_("Falhou: " + e.getMessage()));
            return 0;
        }
    }

    private static final class Limpar {
        /**
         * Ticket type used only by carregarParaLimpar. Its 200 matches the "~10 s" the remover
         * message announces.
         */
        static final net.minecraft.server.level.TicketType<ChunkPos> TICKET =
                net.minecraft.server.level.TicketType.m_9465_("dmz_s1_limpar",
                        java.util.Comparator.comparingLong(ChunkPos::m_45588_), 200);
    }

    /** Poe um ticket temporario nos chunks descarregados (no maximo 64), para as
     *  entidades deles entrarem e saírem como sobra. Devolve quantos chunks. */
    static int carregarParaLimpar(net.minecraft.server.MinecraftServer server,
            Map<String, Set<Long>> alvos) {
        // With no server or no chunk map, nothing is loaded and 0 is returned.
        if (server == null || alvos == null) return 0;
        int colocados = 0;
        for (var e : alvos.entrySet()) {
            // A dimension id that does not parse, or has no level on this server, is skipped.
            ResourceLocation dimId = ResourceLocation.m_135820_(e.getKey());
            var nivel = dimId == null ? null : server.m_129880_(
                    net.minecraft.resources.ResourceKey.m_135785_(Registries.f_256858_, dimId));
            if (nivel == null) continue;
            for (Long posicao : e.getValue()) {
                // At most 64 tickets across all dimensions per call. The rest are left unloaded.
                if (colocados >= 64) return colocados;
                ChunkPos pos = new ChunkPos(posicao);
                // Chunks already loaded get no ticket, since aplicarNoMundo has already handled
                // their entities.
                if (nivel.m_7232_(pos.f_45578_, pos.f_45579_)) continue;
                nivel.m_7726_().m_8387_(Limpar.TICKET, pos, 2, pos);
                colocados++;
            }
        }
        return colocados;
    }

    /**
     * Config first, then models, then world sync. A non-empty error string means the file had a
     * problem and the previous config stays, yet the world is still synced and the command returns
     * 1.
     */
    private static int recarregar(CommandContext<CommandSourceStack> ctx) {
        String erro = NpcsSagaConfig.carregar();
        String erroModelos = ModelosDeCena.carregar();
        int sobras = aplicarNoMundo(ctx.getSource().m_81377_());
        ok(ctx.getSource(), "[S1] beerus_npcs.json recarregado"
                + (erro.isEmpty() ? "" : " (PROBLEMA: " + erro + "; ficou a config anterior)")
                + "; sobras removidas: " + sobras);
        // reaplica os modelos nas entidades ja vivas
        int trocados = ModelosDeCena.Mundo.reaplicarNoMundo(ctx.getSource().m_81377_());
        ok(ctx.getSource(), "[T8] " + ModelosDeCena.resumo()
                + (erroModelos.isEmpty() ? "" : " (PROBLEMA no beerus_modelos.json: "
                    + erroModelos + "; ficou a config anterior)")
                + "; trocados agora: " + trocados);
        return 1;
    }

    /** Remove do mundo as entidades "s1_" que a config nao tem mais e manda os placements
     *  spawnarem de novo nos niveis carregados. Devolve quantas removeu. */
    static int aplicarNoMundo(net.minecraft.server.MinecraftServer server) {
        // The valid ids come from the config as it stands now, so this must run after any gravar
        // or carregar.
        Set<String> corretos = NpcsSagaPlacements.idsValendo(NpcsSagaConfig.get());
        int sobras = 0;
        for (ServerLevel level : server.m_129785_()) {
            // Matches are collected first and removed afterwards, so the level's entity list is
            // not changed while it is being walked.
            List<Entity> remover = new ArrayList<>();
            for (Entity entity : level.m_8583_()) {
                if (entity == null) continue;
                String id = entity.getPersistentData().m_128461_("dmz_npc_placement_id");
                if (id.startsWith("s1_") && !corretos.contains(id)) remover.add(entity);
            }
            if (remover.isEmpty()) continue;
            // limpa o registro salvo do placement antes de descartar a entidade
            NPCPlacementSavedData data = NPCPlacementSavedData.get(level);
            for (Entity entity : remover) {
                data.clear(entity.getPersistentData().m_128461_("dmz_npc_placement_id"));
                entity.m_146870_();
                sobras++;
            }
        }
        // Reload the placement manager from the new config before spawning, so
        // spawnForLoadedLevels places the current set.
        NPCPlacementManager.load(server);
        NPCPlacementManager.spawnForLoadedLevels(server);
        return sobras;
    }

    /**
     * A read-only report. It saves nothing and returns the number of NPCs still missing.
     */
    private static int conferir(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        NpcsSagaConfig cfg = NpcsSagaConfig.get();
        List<NpcsSagaTabela.Alvo> alvos = todosAlvos();
        ok(src, "[S1] NPCs da saga Super — ativo: " + cfg.ativo
                + " | rede: " + (cfg.rede.ativa ? "ligada (" + cfg.rede.esperaS + " s)" : "DESLIGADA")
                + " | missoes carregadas com NPC: " + alvos.stream().map(NpcsSagaTabela.Alvo::questKey).distinct().count());
        if (alvos.isEmpty()) {
            ok(src, "Nenhuma missao da saga Super carregada.");
            return 0;
        }
        // faltando checks against the missions' dimension, while the rows show where the place
        // lives on this server.
        Map<NpcsSagaTabela.Lugar, List<String>> faltando = faltando(cfg, alvos);
        Set<String> servidos = PlanetaBillsNpcs.servidos(alvos);
        int total = 0;
        for (NpcsSagaTabela.Lugar lugar : NpcsSagaTabela.Lugar.values()) {
            List<String> reclama = NpcsSagaTabela.paraInstalar(lugar, alvos);
            NpcsSagaConfig.LugarInstalado instalado = cfg.lugares.get(lugar.id);
            // lugar que nao pede nada e nao tem nada instalado nao aparece
            if (reclama.isEmpty() && instalado == null) continue;
            List<String> aInstalar = new ArrayList<>(faltando.getOrDefault(lugar, List.of()));
            int cobertos = 0;
            // Only espaco subtracts the keys the permanent Planeta de Bills serves; cobertos is
            // how many were removed.
            if (lugar == NpcsSagaTabela.Lugar.ESPACO) {
                int antes = aInstalar.size();
                // o Planeta de Bills permanente ja atende parte do espaco
                aInstalar.removeAll(servidos);
                cobertos = antes - aInstalar.size();
            }
            // The total counts only what is still missing after that subtraction.
            total += aInstalar.size();
            String dimReal = dimensaoReal(lugar); // o mundo onde os NPCs moram neste servidor
            ok(src, " " + lugar.id + " (" + dimReal
                    + (dimReal.equals(lugar.dimensao) ? "" : " = " + lugar.dimensao + " das missoes") + "): pede "
                    + reclama.size() + ", instalados " + (instalado == null ? 0 : instalado.npcs.size())
                    + (instalado == null ? "" : " em " + (int) instalado.ancora[0] + " " + (int) instalado.ancora[1]
                        + " " + (int) instalado.ancora[2]
                        + ((instalado.dimensao != null && !instalado.dimensao.equals(dimReal))
                            ? " (" + instalado.dimensao + ")" : "")
                        + " por "
                        + instalado.instaladoPor + ("navio_princesa_bulma".equals(instalado.modo) ? " [navio]" : ""))
                    + (cobertos > 0 ? " | Planeta de Bills permanente atende " + cobertos : "")
                    + " -> " + (aInstalar.isEmpty() ? "OK" : "FALTAM " + aInstalar.size() + ": "
                        + String.join(", ", aInstalar)));
            // gravado numa dimensao diferente da que o lugar ocupa neste servidor
            if (instalado != null && instalado.dimensao != null && !instalado.dimensao.equals(dimReal)) {
                // Shown when the saved dimension differs from this server's place. The extra note
                // appears when the saved dimension still matches the missions' dimension, meaning
                // the NPCs sit where the missions point but players are elsewhere.
                ok(src, "   ATENCAO: o lugar " + lugar.id + " foi gravado em " + instalado.dimensao
                        + ", mas neste servidor ele fica em " + dimReal
                        + (mesmaDim(instalado.dimensao, lugar.dimensao) ? " (os NPCs estao num mundo onde ninguem joga)" : "")
                        + ": reinstale de pe na dimensao certa");
            }
        }
        // o que a rede liberou desde o boot
        synchronized (LIBERADOS) {
            // Lists the ring of released objectives under its lock, newest first.
            if (!LIBERADOS.isEmpty()) {
                ok(src, " Liberados pela rede desde o boot (" + LIBERADOS.size() + ", mais novos primeiro):");
                for (String eco : LIBERADOS) ok(src, "   " + eco);
            }
        }
        int n = total;
        // Zero means every place is covered; otherwise the hint names the install command.
        ok(src, "[S1] TOTAL: " + n + " faltando" + (n == 0 ? " (pronto)" : " -> rode /dmzsaga npcs instalar <lugar> de pe em cada lugar"));
        return n;
    }

    /**
     * Por lugar, as chaves que a tabela pede e que ainda nao estao instaladas numa
     * dimensao que case com a do lugar. Lugares sem falta ficam fora do mapa.
     */
    static Map<NpcsSagaTabela.Lugar, List<String>> faltando(
            NpcsSagaConfig cfg, List<NpcsSagaTabela.Alvo> alvos) {
        // Walks the places in enum order into a LinkedHashMap, so conferir lists them in that
        // order. A key counts as missing when no installed placement matches it in lugar.dimensao
        // under mesmaDim.
        Map<NpcsSagaTabela.Lugar, List<String>> faltando = new LinkedHashMap<>();
        for (NpcsSagaTabela.Lugar lugar : NpcsSagaTabela.Lugar.values()) {
            List<String> falta = new ArrayList<>();
            for (String chave : NpcsSagaTabela.paraInstalar(lugar, alvos)) {
                boolean casa = NpcsSagaPlacements.instalado(cfg, lugar.dimensao, chave, NpcsSagaServico::mesmaDim);
                if (!casa) falta.add(chave);
            }
            if (!falta.isEmpty()) faltando.put(lugar, falta);
        }
        return faltando;
    }
}
