package com.dragonminez.champions.bossfight;

import com.dragonminez.champions.combat.ChampionsCombatDamageGateway;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.quest.PartyManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.logging.LogUtils;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Motor de lutas de chefes das missoes saga: prende o chefe da missao numa arena, roda o encontro por
 * fases ({@link BossFightDefs}) e intercepta dano e morte dos corpos do encontro.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class BossFightService {

    private static final Logger LOG = LogUtils.getLogger();

    /** Um encontro por missao saga + dono (chave {@code missao|dono}). */
    private static final Map<String, BossEncounter> ENCONTROS = new LinkedHashMap<>();
    /** Fila de spawns a prender, processada no final do tick do servidor. */
    private static final List<DBSagasEntity> PENDENTES = new ArrayList<>();
    /** Entidades adiadas: voltam para {@link #PENDENTES} no tick seguinte. */
    private static final List<DBSagasEntity> ADIADOS = new ArrayList<>();
    private static boolean bloqueiosRegistrados;
    /**
     * Encontros publicos criados fora do tick: entram em {@link #ENCONTROS} no final do tick; a mesma
     * chave substitui o encontro anterior.
     */
    private static final List<BossEncounter> PUBLICOS_NOVOS = new ArrayList<>();
    /** Rastreio de longo alcance: entidade -> distancia maxima ao quadrado. */
    private static final Map<Entity, Double> RASTREIO = new IdentityHashMap<>();

    private BossFightService() {}

    // --- consultas -------------------------------------------------------------------------------

    static BossEncounter encontroDoCorpo(Entity e) {
        if (e == null || ENCONTROS.isEmpty()) return null;
        // This is a linear scan; the first encounter in insertion order that claims the body wins.
        for (BossEncounter b : ENCONTROS.values()) if (b.doCorpo(e)) return b;
        return null;
    }

    /** Chave {@code saga:id} da luta que comanda este corpo, se o predicado aceitar a saga. */
    public static String lutaDoCorpo(Entity e, java.util.function.Predicate<String> apenas) {
        BossEncounter b = encontroDoCorpo(e);
        if (b == null || b.def == null || b.def.missao == null || apenas == null) return null;
        String saga = b.def.missao.saga();
        // The result has the form saga:id. A missing saga, an empty saga or a missing predicate
        // gives null.
        return saga != null && !saga.isEmpty() && apenas.test(saga) ? saga + ":" + b.id : null;
    }

    public static boolean emCena(ServerPlayer p) {
        if (p == null || ENCONTROS.isEmpty()) return false;
        for (BossEncounter b : ENCONTROS.values()) {
            // A player counts as in scene while in the cast of an encounter that is in a scene, or
            // while held by an open encounter.
            if ((b.emCena() && b.elenco.contains(p.m_20148_()))
                    || (b.aberto != null && b.aberto.preso(p))) return true;
        }
        return false;
    }

    /** True se algum encontro protege a entidade. */
    private static boolean protegido(Entity e) {
        if (e == null || ENCONTROS.isEmpty()) return false;
        for (BossEncounter b : ENCONTROS.values()) if (b.protege(e)) return true;
        return false;
    }

    /** True se este corpo e o chefe de algum encontro ativo. */
    public static boolean chefeDeEncontro(Entity e) {
        return encontroDoCorpo(e) != null;
    }

    /** Mesmo teste de {@link #protegido}, para uso fora desta classe. */
    public static boolean protegidoNaCena(Entity e) {
        return protegido(e);
    }

    static Collection<BossEncounter> encontros() {
        return Collections.unmodifiableCollection(ENCONTROS.values());
    }

    /**
     * Repassa o toque ao choque do motor 1.5 do primeiro encontro que tem o jogador no elenco.
     */
    public static void choqueToque(ServerPlayer p, int permil, int intensidadeXp) {
        if (p == null || ENCONTROS.isEmpty()) return;
        try {
            // Only the first matching encounter gets the touch. Errors are logged at debug level
            // and dropped.
            for (BossEncounter b : ENCONTROS.values()) {
                if (b.motor15 != null && b.motor15.choque != null
                        && b.elenco.contains(p.m_20148_())) {
                    b.motor15.choque.toque(p, permil, intensidadeXp);
                    return;
                }
            }
        } catch (RuntimeException ex) {
            LOG.debug("[DMZ bossfight] choque/toque: {}", ex.toString());
        }
    }

    // --- eventos ---------------------------------------------------------------------------------

    /** Cancela projeteis de ki de jogadores em cena e enfileira os mobs de missao que entram no mundo. */
    @SubscribeEvent
    public static void aoEntrar(net.minecraftforge.event.entity.EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        if (event.getEntity() instanceof com.dragonminez.common.init.entities.ki.AbstractKiProjectile proj
                && !ENCONTROS.isEmpty()
                && proj.m_19749_() instanceof net.minecraft.server.level.ServerPlayer lancador
                && emCena(lancador)) {
            event.setCanceled(true);
            return;
        }
        if (!(event.getEntity() instanceof DBSagasEntity s)) return;
        if (s.getPersistentData().m_128461_("dmz_quest_key").isEmpty()) return;
        if (!BossFightConfig.ativo()) return;
        // Bodies are only queued here and bound at the end of the server tick. Projectile
        // cancelling runs before the quest tag check, so it applies to any ki projectile whose
        // launcher is in a scene. The global switch is read at join time; the per-definition
        // switch is read later, in prender.
        PENDENTES.add(s); // prender adiado para o final do tick do servidor
    }

    private static void prender(DBSagasEntity s) {
        // A body can leave the world between joining and the end-of-tick pass, so both state
        // checks must be repeated here and not only at join.
        if (!s.m_6084_() || s.m_213877_()) return;
        CompoundTag tag = s.getPersistentData();
        String key = tag.m_128461_("dmz_quest_key");
        int obj = tag.m_128451_("dmz_quest_objective_index");
        java.util.UUID dono;
        // An owner that does not parse as a UUID drops the body silently: it gets no arena binding
        // and no encounter.
        try { dono = java.util.UUID.fromString(tag.m_128461_("dmz_quest_owner")); }
        catch (IllegalArgumentException ex) { return; }
        // Binding happens before the definition lookup, so every quest body with a valid owner is
        // bound, even one no definition describes.
        BossArena15.vincular(s, key, dono);
        BossFightDef def = BossFightDefs.porMissao(key, obj);
        // Reprise de ROF: a def da luta de reprise, se existir, substitui a da missao.
        String reprise = com.dragonminez.champions.sagarof.lutas.RofLutas.ativas()
                ? tag.m_128461_("champions_rof_reprise") : "";
        if (!reprise.isEmpty()) {
            BossFightDef emLute = BossFightDefs.porId(com.dragonminez.champions.sagarof.RofIds.lutaReprise(reprise));
            if (emLute != null) def = emLute;
        }
        if (def == null) {
            // Objetivo de membro: entra no encontro ainda ativo da mesma missao e dono.
            if (BossFightDefs.porMembro(key, obj) != null) {
                // Key format missao|dono; it must match the key built below and the arena key used
                // by naArenaDaMissao.
                BossEncounter dono2 = ENCONTROS.get(key + "|" + dono);
                if (dono2 != null && dono2.estado != BossEncounter.Estado.FIM) {
                    dono2.membro(s);
                }
            }
            return;
        }
        // This is the per-definition switch; the global switch was already checked when the body
        // joined.
        if (!BossFightConfig.ativo(def.id)) return;
        // Missao descrita por falas: so a horda, se houver, e presa na arena.
        if (def.modoFalas) {
            if (com.dragonminez.champions.sagarof.lutas.RofLutas.horda(def.id, def.extras))
                BossArena15.prenderHorda(s, def, key, dono);
            return;
        }
        // A type with no phase at index 0 of this definition never enters an encounter.
        int fase = def.faseDa(BossEncounter.tipo(s), 0);
        if (fase < 0) return; // tipo sem fase nesta def: nao entra no encontro

        String chave = key + "|" + dono;
        BossEncounter novo = ENCONTROS.get(chave);
        if (novo != null && novo.estado != BossEncounter.Estado.FIM) {
            // The body is retried every tick, through ADIADOS, for as long as the encounter keeps
            // waiting for its next fight.
            if (novo.esperaProximaLuta()) {
                // O encontro espera a proxima luta: congela o corpo e tenta de novo no proximo tick.
                adiar(s);
                return;
            }
            // Corpo extra do grupo de objetivos com o chefe ainda vivo: so entra no elenco; senao, rebind.
            if (def.grupoObjetivos.contains(obj) && novo.boss != null && novo.boss != s
                    && novo.boss.m_6084_() && !novo.boss.m_213877_() && !novo.boss.isTransforming()) {
                novo.membro(s);
            } else {
                novo.rebind(s);
            }
            return;
        }
        // Sem encontro ativo: a arena do motor 1.5 assume o corpo quando consegue; senao, abre um encontro.
        if (BossArena15.prender(s, def, key, dono)) return;
        // This overwrites any finished encounter under the same key that has not been removed yet.
        ENCONTROS.put(chave, new BossEncounter(def, s, key, dono));
    }

    /** Repassa a {@link BossArena15#hordaSemInimigo}. */
    public static void hordaSemInimigo(String missao) {
        BossArena15.hordaSemInimigo(missao);
    }

    /** Congela o mob (sem IA, invisivel, navegacao parada), guardando o estado anterior, e o reenfileira
     * para o proximo tick. */
    private static void adiar(DBSagasEntity s) {
        CompoundTag t = s.getPersistentData();
        // The previous flags are written only on the first deferral, so repeated deferrals keep
        // the body's original state rather than the frozen one.
        if (!t.m_128441_("champions_bossfight_noai_antes")) t.m_128379_("champions_bossfight_noai_antes", s.m_21525_());
        if (!t.m_128441_("champions_bossfight_invisivel_antes")) t.m_128379_("champions_bossfight_invisivel_antes", s.m_20145_());
        s.m_21557_(true);
        s.m_6842_(true);
        s.m_21573_().m_26573_();
        // The contains check stops a body from being queued twice when it is deferred more than
        // once in the same tick.
        if (!ADIADOS.contains(s)) ADIADOS.add(s);
    }

    /**
     * Entrega o treino do encontro deste alvo ao jogador; false se o alvo nao e chefe de encontro.
     */
    public static boolean assumirConcessao(ServerPlayer comando, net.minecraft.world.entity.LivingEntity alvo) {
        if (ENCONTROS.isEmpty() || comando == null || alvo == null) return false;
        try {
            BossEncounter encontro = encontroDoCorpo(alvo);
            return encontro != null && encontro.assumirTreino(comando);
        } catch (RuntimeException ex) {
            LOG.warn("[DMZ bossfight] treino: {}", ex.toString());
            return false;
        }
    }

    // --- tick ------------------------------------------------------------------------------------

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // ADIADOS is drained before the pending pass. Bodies deferred during this pass therefore
        // stay in ADIADOS until the next tick, which keeps a waiting body from looping within one
        // tick.
        if (!ADIADOS.isEmpty()) {
            PENDENTES.addAll(ADIADOS);
            ADIADOS.clear();
        }
        if (!PENDENTES.isEmpty()) {
            // This works on a snapshot. Entities that join while prender runs go into the emptied
            // list and are handled next tick, and the list being iterated is never changed.
            List<DBSagasEntity> pend = new ArrayList<>(PENDENTES);
            PENDENTES.clear();
            for (DBSagasEntity s : pend) {
                try {
                    prender(s);
                } catch (RuntimeException ex) {
                    LOG.error("[DMZ bossfight] prender falhou: {}", ex.toString());
                }
            }
        }
        if (!PUBLICOS_NOVOS.isEmpty()) {
            // Public encounters merge after the spawn pass. A public encounter with the same key
            // replaces one that prender created in this same tick. In a LinkedHashMap a replaced
            // key keeps its original position.
            for (BossEncounter b : PUBLICOS_NOVOS) ENCONTROS.put(b.chave, b);
            PUBLICOS_NOVOS.clear();
        }
        // The arena ticks even when there are no encounters, so the early return must stay below
        // this call.
        BossArena15.tick(event.getServer());
        if (ENCONTROS.isEmpty()) return;
        Iterator<BossEncounter> it = ENCONTROS.values().iterator();
        while (it.hasNext()) {
            BossEncounter b = it.next();
            try {
                if (b.estado != BossEncounter.Estado.FIM) b.tick(event.getServer());
            } catch (RuntimeException ex) {
                // Um encontro com erro e encerrado; os outros seguem.
                LOG.error("[DMZ bossfight] encontro {} falhou, encerrando: {}", b.id, ex.toString(), ex);
                // A failure inside terminar is swallowed. The encounter is removed only if its
                // state has reached FIM by this point.
                try { b.terminar("erro"); } catch (RuntimeException ignorado) {}
            }
            // Removal goes through the iterator because ENCONTROS is being walked.
            if (b.estado == BossEncounter.Estado.FIM) it.remove();
        }
    }

    // --- API publica: lutas fora das missoes saga ------------------------------------------------

    /**
     * Inicia uma luta sem passar pelo spawn de missao. O encontro entra em {@link #ENCONTROS} no final
     * do tick; o {@link EncontroAberto} devolvido acompanha a luta.
     */
    public static EncontroAberto iniciarPublico(BossFightDef def, DBSagasEntity boss, String chave, EncontroRegras regras) {
        // The encounter is not in ENCONTROS until the end of the tick. Until then its boss is
        // neither protected nor intercepted by the damage and death hooks.
        BossEncounter b = new BossEncounter(def, boss, chave, regras);
        PUBLICOS_NOVOS.add(b);
        return b.aberto;
    }

    // --- rastreio de longo alcance ---------------------------------------------------------------

    public static void rastrear(Entity inimigo, double distSq) {
        // The map is keyed by identity and holds strong references. An entry stays until
        // pararRastreio is called or the server stops. distSq must already be squared, because it
        // is compared against a squared distance.
        if (inimigo != null) RASTREIO.put(inimigo, distSq);
    }

    public static void pararRastreio(Entity inimigo) {
        if (inimigo != null) RASTREIO.remove(inimigo);
    }

    /** True se o alvo esta rastreado, no mesmo mundo do jogador e dentro da distancia registrada. */
    public static boolean rastreioLongo(ServerPlayer p, Entity alvo) {
        if (RASTREIO.isEmpty()) return false;
        Double dist = RASTREIO.get(alvo);
        // A null target always gives false, because rastrear never stores a null key. The worlds
        // are compared by reference.
        return dist != null && p.m_9236_() == alvo.m_9236_() && p.m_20280_(alvo) <= dist;
    }

    // --- combate: golpes absorvidos, corpos protegidos e morte interceptada ----------------------

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void ataque(LivingAttackEvent event) {
        // Highest priority lets a cancel happen before handlers at lower priority see the attack.
        if (ENCONTROS.isEmpty()) return;
        BossEncounter mine = encontroDoCorpo(event.getEntity());
        // Absorption is tried only when the target is a boss. Otherwise, and when the boss does
        // not absorb, a protected body can neither take damage nor deal it, whether it is the
        // direct source or the attacker.
        if (mine != null && mine.golpes.absorver(mine.boss, event.getSource(), event.getSource().m_7639_())) {
            event.setCanceled(true);
            return;
        }
        if (protegido(event.getEntity()) || protegido(event.getSource().m_7639_()) || protegido(event.getSource().m_7640_())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void exato(com.dragonminez.champions.api.event.ChampionsExactDamageEvent event) {
        if (ENCONTROS.isEmpty()) return;
        BossEncounter mine = encontroDoCorpo(event.getTarget());
        // Mesmo tratamento de ataque(), para o dano exato.
        if (mine != null && mine.golpes.absorver(mine.boss, event.getSource(), event.getAttacker())) {
            event.setCanceled(true);
            return;
        }
        // Unlike ataque, only the target and the attacker are checked here; there is no separate
        // direct source.
        if (protegido(event.getTarget()) || protegido(event.getAttacker())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void morte(LivingDeathEvent event) {
        if (ENCONTROS.isEmpty()) return;
        // Player deaths are never cancelled; every encounter is only told about them.
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            for (BossEncounter b : ENCONTROS.values()) b.membroCaiu(player);
            return; // jogador caiu: todos os encontros sao avisados
        }
        BossEncounter b = encontroDoCorpo(event.getEntity());
        if (b != null && b.interceptarMorte(event.getSource())) {
            event.setCanceled(true);
            return;
        }
        // Corpo que nao e chefe: algum encontro pode interceptar a morte de um membro.
        if (b == null && event.getEntity() instanceof DBSagasEntity db) {
            for (BossEncounter b2 : ENCONTROS.values()) {
                if (b2.interceptarMorteMembro(db, event.getSource())) {
                    event.setCanceled(true);
                    return;
                }
            }
        }
    }

    // --- desconexao ------------------------------------------------------------------------------

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer p)) return;
        // Every encounter gets saindo before any of them gets saiu.
        for (BossEncounter b : ENCONTROS.values()) b.saindo(p); // todos avisados antes de qualquer saiu
        for (BossEncounter b : ENCONTROS.values()) b.saiu(p);
    }

    /** Jogador prestes a trocar de dimensao (viagem nao cancelada): avisa os encontros. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void viajando(EntityTravelToDimensionEvent event) {
        // Lowest priority lets this handler see whether an earlier handler cancelled the travel.
        // Only saindo is sent here; saiu comes from mudouDeMundo once the change has happened.
        if (event.isCanceled() || ENCONTROS.isEmpty()) return;
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer p)) return;
        for (BossEncounter b : ENCONTROS.values()) b.saindo(p);
    }

    /** Trocou de mundo: sai dos encontros. */
    @SubscribeEvent
    public static void mudouDeMundo(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer p)) return;
        for (BossEncounter b : ENCONTROS.values()) b.saiu(p);
    }

    // --- descricoes ------------------------------------------------------------------------------

    /** Descricoes dos encontros cujo dono divide a missao com o jogador, na ordem em que nasceram. */
    public static List<String> descricoesDo(ServerPlayer p) {
        List<String> out = new ArrayList<>();
        if (p == null || ENCONTROS.isEmpty()) return out;
        for (BossEncounter b : ENCONTROS.values()) {
            try {
                // An encounter whose check or description throws is left out, and the rest are
                // still listed.
                if (PartyManager.hasSharedQuestOwner(p, b.dono)) out.add(b.descricao());
            } catch (RuntimeException ignorado) {
                // encontro ignorado
            }
        }
        return out;
    }

    /** Repassa o voto de pular a todos os encontros. */
    public static void votoPular(ServerPlayer p, int idEncontro) {
        for (BossEncounter b : ENCONTROS.values()) b.votoPular(p, idEncontro);
    }

    // --- lifecycle + comandos --------------------------------------------------------------------

    @SubscribeEvent
    public static void iniciou(ServerStartedEvent event) {
        BossFightConfig.recarregar();
        BossFightDefs.recarregar();
        registrarBloqueios();
    }

    @SubscribeEvent
    public static void parou(ServerStoppedEvent event) {
        // bloqueiosRegistrados is not reset, so a restart in the same process does not add the
        // blockers twice.
        ENCONTROS.clear();
        PUBLICOS_NOVOS.clear();
        RASTREIO.clear();
        PENDENTES.clear();
        ADIADOS.clear();
        BossArena15.limpar();
    }

    // --- observabilidade do motor 1.5 ------------------------------------------------------------

    /** Painel do motor 1.5 por encontro (medidor, palco, choque) mais as arenas. */
    public static List<String> descricoesMotor15() {
        List<String> out = new ArrayList<>();
        for (BossEncounter b : ENCONTROS.values()) {
            if (b.motor15 == null) continue;
            out.add(b.descricao() + " medidor=" + (b.motor15.temMedidor()
                    ? String.format(Locale.ROOT, "%.3f %s", b.motor15.barra(), b.motor15.tierNome()) : "-")
                    + (b.motor15.palco != null ? " | " + b.motor15.palco.descricao() : "")
                    + (b.motor15.choque != null ? " | " + b.motor15.choque.descricao() : ""));
        }
        for (String linha : BossArena15.descricoes()) out.add("arena " + linha);
        return out;
    }

    /** True se o jogador esta na arena da missao saga que ele mesmo tem. */
    public static boolean naArenaDaMissao(ServerPlayer p, String missaoSaga) {
        if (p == null || missaoSaga == null || missaoSaga.isEmpty()) return false;
        try {
            // The key uses the player's own UUID, so this is true only in an arena the player
            // owns.
            return BossArena15.naArena(missaoSaga + "|" + p.m_20148_(), p);
        } catch (RuntimeException ignorado) {
            return false;
        }
    }

    /** Repassa a {@link BossArena15#acolher}; devolve 0 em caso de erro. */
    public static int acolherNaArena(ServerPlayer p) {
        try {
            return BossArena15.acolher(p);
        } catch (RuntimeException ex) {
            LOG.debug("[DMZ saga_motor] arena/acolher: {}", ex.toString());
            return 0;
        }
    }

    private static void registrarBloqueios() {
        if (bloqueiosRegistrados) return;
        // The flag is set before the adds. If an add fails partway, it is not retried and the adds
        // that already succeeded remain. LinkageError is caught so that a service class that
        // cannot load does not stop the others.
        bloqueiosRegistrados = true;
        java.util.function.Predicate<net.minecraft.server.level.ServerPlayer> bloq = BossFightService::emCena;
        try {
            com.dragonminez.champions.transformation.TransformacaoCinematicService.BLOCKERS.add(bloq);
            com.dragonminez.champions.prestige.PrestigeCinematicService.BLOCKERS.add(bloq);
            com.dragonminez.champions.cosmos.travessia.TravessiaService.BLOCKERS.add(bloq);
            com.dragonminez.champions.galactic.cinematic.GalacticCinematicService.BLOCKERS.add(bloq);
        } catch (RuntimeException | LinkageError ex) {
            LOG.warn("[DMZ bossfight] bloqueios de cinematica: {}", ex.toString());
        }
    }

    @SubscribeEvent
    public static void comandos(RegisterCommandsEvent event) {
        registrar(event.getDispatcher());
    }

    // ==================== comandos =========================================================

    static void registrar(CommandDispatcher<CommandSourceStack> disp) {
        // Every subcommand requires permission level 2.
        disp.register(Commands.m_82127_("dmzbossfight").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("info").executes(ctx -> {
                    if (ENCONTROS.isEmpty()) ctx.getSource().m_288197_(() -> Component.m_237113_("[bossfight] nenhum encontro ativo"), false);
                    for (BossEncounter b : ENCONTROS.values())
                        ctx.getSource().m_288197_(() -> Component.m_237113_("[bossfight] " + b.descricao()), false);
                    ctx.getSource().m_288197_(() -> Component.m_237113_("[bossfight] defs: "
                            + BossFightDefs.todos().stream().map(d -> d.id).toList()
                            + " ativo=" + BossFightConfig.ativo()), false);
                    // The result is the number of active encounters.
                    return ENCONTROS.size();
                }))
                .then(Commands.m_82127_("recarregar").executes(ctx -> {
                    BossFightConfig.recarregar();
                    BossFightDefs.recarregar();
                    ctx.getSource().m_288197_(() -> Component.m_237113_("[bossfight] recarregado: "
                            + BossFightDefs.todos().size() + " def(s)"), true);
                    return 1;
                }))
                .then(Commands.m_82127_("pular").executes(ctx -> {
                    for (BossEncounter b : ENCONTROS.values()) b.devPular();
                    return 1;
                }))
                .then(Commands.m_82127_("cena")
                        .then(Commands.m_82129_("id", StringArgumentType.word()).executes(ctx -> {
                            String id = StringArgumentType.getString(ctx, "id");
                            for (BossEncounter b : ENCONTROS.values()) b.devCena(id);
                            return 1;
                        })))
                // Dano de teste: permil da vida maxima do chefe, pelo gateway de combate.
                .then(Commands.m_82127_("golpe")
                        .then(Commands.m_82129_("permil", IntegerArgumentType.integer(1, 5000)).executes(ctx -> {
                            ServerPlayer p = ctx.getSource().m_81375_();
                            int permil = IntegerArgumentType.getInteger(ctx, "permil");
                            // This counts every boss hit was attempted on, whether or not the
                            // gateway accepted the damage.
                            int acertos = 0;
                            for (BossEncounter b : ENCONTROS.values()) {
                                if (b.boss == null || !b.boss.m_6084_()) continue;
                                DBSagasEntity boss = b.boss;
                                // Vida exata quando gerenciada; senao, a vida maxima comum.
                                java.math.BigDecimal maxAlvo = ChampionsExactHealthService.isManaged(boss)
                                        ? ChampionsExactHealthService.maximum(boss)
                                        : java.math.BigDecimal.valueOf(boss.m_21233_());
                                // Damage is ceil(max × permil / 1000) with a floor of 1. For
                                // example, max 2500 and permil 7 gives 17.5, which rounds up to
                                // 18. A permil of up to 5000 allows up to five times the maximum.
                                java.math.BigDecimal dano = maxAlvo.multiply(java.math.BigDecimal.valueOf(permil))
                                        .divide(java.math.BigDecimal.valueOf(1000L), 0, RoundingMode.CEILING)
                                        .max(java.math.BigDecimal.ONE);
                                boolean ok = ChampionsCombatDamageGateway.hurt(p, boss, dano, true,
                                        "KI", java.math.BigDecimal.ZERO, boss.m_269291_().m_269104_(p, p));
                                ctx.getSource().m_288197_(() -> Component.m_237113_("[bossfight] golpe "
                                        + dano + " em " + b.def.id + ": " + ok), false);
                                acertos++;
                            }
                            return acertos;
                        })))
                // Teste de fase: poe a vida do chefe em permil do maximo.
                .then(Commands.m_82127_("vida")
                        .then(Commands.m_82129_("permil", IntegerArgumentType.integer(1, 1000)).executes(ctx -> {
                            int permil = IntegerArgumentType.getInteger(ctx, "permil");
                            for (BossEncounter b : ENCONTROS.values()) {
                                if (b.boss == null || !b.boss.m_6084_()) continue;
                                DBSagasEntity boss = b.boss;
                                if (ChampionsExactHealthService.isManaged(boss)) {
                                    // The exact path rounds up to an integer with a floor of 1.
                                    // For example, max 999 and permil 1 gives 0.999, which becomes
                                    // 1.
                                    ChampionsExactHealthService.setCurrent(boss,
                                            ChampionsExactHealthService.maximum(boss)
                                                    .multiply(java.math.BigDecimal.valueOf(permil))
                                                    .divide(java.math.BigDecimal.valueOf(1000L), 0, RoundingMode.CEILING)
                                                    .max(java.math.BigDecimal.ONE));
                                    continue;
                                }
                                // The float path also has a floor of 1. For example, max 20 and
                                // permil 25 gives 0.5, which is raised to 1.
                                boss.m_21153_(Math.max(1f, boss.m_21233_() * permil / 1000f));
                            }
                            return 1;
                        }))));
    }
}
