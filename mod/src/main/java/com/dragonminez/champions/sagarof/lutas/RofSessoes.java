/*
 * Runs fight sessions, one per quest key and owner, stored under the key "questKey|ownerUUID".
 * Living entities whose persistent data carry "dmz_quest_key" are queued when they join a level,
 * and the end phase of the next server tick binds each queued mob to its session, opening the
 * session if needed. Each tick then runs one step per session, chosen by the session type read
 * from the "rof" JSON of the matching BossFightDef: "calor", "linha"/"protecao", "tiros", or a
 * RofProvas.Prova for any other type. The damage and item-use handlers look sessions up by the
 * same key to scale, cancel or report hits, and fim sends the closing packets before a session is
 * dropped. All state lives in static collections shared by these handlers and is cleared when the
 * server stops.
 */
package com.dragonminez.champions.sagarof.lutas;

import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.arenas.api.Marcador;
import com.dragonminez.champions.bossfight.BossFightDef;
import com.dragonminez.champions.bossfight.BossFightDefs;
import com.dragonminez.champions.bossfight.BossFightService;
import com.dragonminez.champions.bossfight.BossRof15;
import com.dragonminez.champions.bossfight.net.BossFightS2C;
import com.dragonminez.champions.combat.ChampionsCombatDamageGateway;
import com.dragonminez.champions.desafios.conteudo.base.Deixas;
import com.dragonminez.champions.desafios.rede.DsCueS2C;
import com.dragonminez.champions.desafios.rede.DsRede;
import com.dragonminez.champions.sagamotor.rede.SagaRofRede;
import com.dragonminez.common.init.MainDamageTypes;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.QuestPartyGuard;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Sessões das lutas do RotF: uma por missão e dono, aberta quando um mob de
 * quest "rof_" entra no mundo e encerrada quando o dono some, a luta fica
 * sem inimigos ou o tempo máximo passa.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class RofSessoes {
    /**
     * Counter for session ids; incrementAndGet makes the first session 9001. The id is built into
     * packet and cue ids such as "rof_tiro#9001_0" and into log lines.
     */
    private static final AtomicInteger IDS = new AtomicInteger(9000);
    /**
     * Each new session adds 1,000,000 here to seed its own volley counter, so volley numbers from
     * different sessions stay apart. The first session starts at 1,000,000 and numbers its first
     * volley 1,000,001.
     */
    private static final AtomicLong SALVAS = new AtomicLong();
    /**
     * Insertion-ordered map of open sessions. The tick removes entries only through its iterator,
     * after calling fim.
     */
    private static final Map<String, Sessao> SESSOES = new LinkedHashMap<>();
    /**
     * Mobs queued by the join handler. They are bound in the next tick's end phase rather than
     * inside the join event.
     */
    private static final List<LivingEntity> NOVOS = new ArrayList<>();
    /**
     * Player UUID mapped to the millisecond at which that player's guard was first seen raised;
     * used to judge parries.
     */
    private static final Map<UUID, Long> GUARDA = new HashMap<>();
    /**
     * Grace period: a session whose mob list stays empty for more than 15 s ends.
     */
    private static final long FIM_SEM_INIMIGO_MS = 15000L;
    /**
     * Hard limit of 1,200,000 ms (20 minutes) from the session's start.
     */
    private static final long MAX_MS = 1200000L;
    /**
     * Upper bound on the multiplier that ferir applies to the mob's ki damage.
     */
    static final double DANO_MAX = 2.0;

    private RofSessoes() {}

    /** Um mob de quest entrou no mundo: guarda para o tick. */
    @SubscribeEvent
    public static void entrou(EntityJoinLevelEvent e) {
        if (e.getLevel().m_5776_() || !(e.getEntity() instanceof LivingEntity le)) return;
        // Any entity with a quest key is queued here; the "rof_" prefix, the owner and the session
        // definition are only checked later, in prender.
        if (!le.getPersistentData().m_128441_("dmz_quest_key")) return;
        // Not checked here for duplicates; prender skips a mob that is already in its session's
        // list.
        NOVOS.add(le);
    }

    /** Um projétil de ki de um jogador entrou no mundo: avisa as provas das sessões dele. */
    @SubscribeEvent
    public static void kiSolto(EntityJoinLevelEvent e) {
        // Skips all work when no session is open.
        if (SESSOES.isEmpty() || e.getLevel().m_5776_()) return;
        if (!(e.getEntity() instanceof AbstractKiProjectile p)) return;
        if (!(p.m_19749_() instanceof ServerPlayer sp)) return;
        for (Sessao s : SESSOES.values()) {
            // The player's UUID is checked against every session, so a player registered in
            // several sessions reports the ki shot to each of their trials.
            if (s.prova != null && s.jogadores.contains(sp.m_20148_())) s.prova.ki(sp.m_20148_());
        }
    }

    /** Cada mob entra na sessão da sua missão e dono (lidos dos dados persistentes). */
    private static void prender(LivingEntity mob, long agora) {
        // The RofLutas.ativas() switch and the mob's own check both gate binding; a mob rejected
        // here is not re-queued.
        if (!RofLutas.ativas() || !mob.m_6084_()) return;
        CompoundTag pd = mob.getPersistentData();
        String key = pd.m_128461_("dmz_quest_key");
        if (!key.startsWith("rof_")) return;
        int si = pd.m_128451_("dmz_quest_objective_index");
        UUID dono;
        // A malformed owner string throws IllegalArgumentException, and the mob is silently left
        // out of all sessions.
        try { dono = UUID.fromString(pd.m_128461_("dmz_quest_owner")); }
        catch (IllegalArgumentException ex) { return; }
        // Same key format that dano and noInimigo rebuild from the entity's persistent tags to
        // find its session.
        String k = key + "|" + dono;
        Sessao s = SESSOES.get(k);
        if (s != null && s.nivel != mob.m_9236_()) {
            // A sessão estava em outro nível: a velha fecha e uma nova abre.
            fim(mob.m_20194_(), s);
            SESSOES.remove(k);
            s = null;
        }
        if (s == null) {
            BossFightDef def = BossFightDefs.porMissao(key, si);
            // Only definitions with modoFalas set and an extras object can open a session;
            // otherwise the mob stays unbound. A later mob of the same quest tries again.
            if (def == null || !def.modoFalas || def.extras == null) return;
            JsonObject rof = RofLutas.obj(def.extras, "rof");
            // An empty "sessao" type means this quest has no session.
            if (rof == null || RofLutas.s(rof, "sessao", "").isEmpty()) return;
            if (mob.m_20194_() == null) return;
            ServerPlayer dp = mob.m_20194_().m_6846_().m_11259_(dono);
            // The owner must be online and in the mob's level when the first mob arrives;
            // otherwise this mob is dropped and the session opens with a later mob.
            if (dp == null || dp.m_9236_() != mob.m_9236_()) return;
            // With "peloPalco" the anchor comes from the arena marker whose label is the arena
            // "entradas" string plus "1". For example, "entradas" "B" looks up "B1". When no
            // marker is found, the owner's position and yaw are used.
            Marcador pin = RofLutas.b(rof, "peloPalco", false)
                    ? BossRof15.marcadorDaArena(k, RofLutas.s(RofLutas.obj(def.extras, "arena"), "entradas", "") + "1")
                    : null;
            s = new Sessao(key, dono, def, rof, (ServerLevel) mob.m_9236_(),
                    pin == null ? dp.m_20182_() : pin.posicao(), pin == null ? dp.m_146908_() : pin.yaw(), agora);
            // palco widens the cast radius in elenco and enables marcado lookups.
            s.palco = pin != null;
            SESSOES.put(k, s);
            LogUtils.getLogger().info("[sf7 lutas] sessao {} '{}' ({}) aberta para {}",
                    s.id, def.id, s.tipo, dp.m_36316_().getName());
        }
        // A mob that is already in the list is not added again.
        if (!s.mobs.contains(mob)) s.mobs.add(mob);
    }

    // =========================== Tick ===========================

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        // Both tick phases fire this event; the work runs only at END.
        if (e.phase != TickEvent.Phase.END) return;
        long agora = System.currentTimeMillis();
        if (!NOVOS.isEmpty()) {
            // Works on a snapshot and clears the queue first, so entities queued while binding
            // runs wait for the next tick.
            List<LivingEntity> pend = new ArrayList<>(NOVOS);
            NOVOS.clear();
            for (LivingEntity le : pend) {
                // A failing mob is logged and skipped, and the rest of the queue is still bound.
                try { prender(le, agora); } catch (RuntimeException ex) { LogUtils.getLogger().warn("[sf7 lutas] sessao: {}", ex.toString()); }
            }
        }
        if (SESSOES.isEmpty()) return;
        Iterator<Sessao> it = SESSOES.values().iterator();
        while (it.hasNext()) {
            Sessao s = it.next();
            boolean vivo;
            // passo returning false, or throwing, both end the session below.
            try { vivo = passo(e.getServer(), s, agora); }
            catch (RuntimeException ex) {
                // isolamento por sessão: um erro encerra só esta sessão, não o tick global.
                LogUtils.getLogger().error("[sf7 lutas] sessao {} falhou: {}", s.id, ex.toString());
                vivo = false;
            }
            if (!vivo) {
                fim(e.getServer(), s);
                // Removing through the iterator lets sessions close while the loop walks the map.
                it.remove();
            }
        }
    }

    /** Um tick da sessão. false = encerra (dono sumiu, luta vencida, limite). */
    private static boolean passo(MinecraftServer srv, Sessao s, long agora) {
        // Elapsed time is clamped to 0..1000 ms. A clock step backwards gives 0, and a 3 s stall
        // gives 1000, so modules never see a huge jump.
        long dtMs = Math.max(0L, Math.min(1000L, agora - s.ultimo));
        s.ultimo = agora;
        // Mobs that are null or fail the two entity checks leave the list, and that list drives
        // the no-enemy timer below.
        s.mobs.removeIf(m -> m == null || m.m_213877_() || !m.m_6084_());
        ServerPlayer dp = srv.m_6846_().m_11259_(s.dono);
        // Example: a session started at t=0 still at t=1,200,001 gives more than MAX_MS and
        // closes, as it does when the owner logs out or changes level.
        if (dp == null || dp.m_9236_() != s.nivel || agora - s.inicio > MAX_MS) {
            // Dono saiu, mudou de nível ou a luta passou do tempo máximo.
            BossFightService.hordaSemInimigo(s.chave);
            return false;
        }
        // Example: the list empties at t=50,000, which records that time and notifies the service
        // once. At t=65,001 the gap of 15,001 exceeds 15,000 and the session ends. A returning mob
        // resets the marker to -1 in the else branch.
        if (s.mobs.isEmpty()) {
            // Sem inimigos: encerra depois de FIM_SEM_INIMIGO_MS sem nenhum voltar.
            if (s.semInimigoDesde < 0L) {
                s.semInimigoDesde = agora;
                BossFightService.hordaSemInimigo(s.chave);
            }
            if (agora - s.semInimigoDesde > FIM_SEM_INIMIGO_MS) return false;
        } else s.semInimigoDesde = -1L;

        // elenco also registers newcomers, so the player list is built before any module step uses
        // it.
        List<ServerPlayer> ps = elenco(srv, s, dp);
        switch (s.tipo) {
            case "calor" -> passoCalor(s, ps, agora, dtMs);
            case "linha", "protecao" -> passoLinha(s, ps, agora, dtMs);
            case "tiros" -> passoTiros(s, ps, agora);
            // Unknown types fall back to the trial object that the Sessao constructor built from
            // RofProvas.criar.
            default -> { if (s.prova != null) s.prova.passo(s, ps, agora, dtMs); }
        }
        // proximoDuble starts at 0, so dublê packets go out on the first step and then every 20 s.
        if (agora >= s.proximoDuble) {
            s.proximoDuble = agora + 20000L;
            dubles(s, ps, false);
        }
        return true;
    }

    /** Participantes = dono + membros da party que participam, perto da âncora. */
    private static List<ServerPlayer> elenco(MinecraftServer srv, Sessao s, ServerPlayer dp) {
        List<ServerPlayer> out = new ArrayList<>();
        // The first mob is the reference for the party check. With no mobs, only the owner can be
        // in the cast.
        LivingEntity alvo = s.mobs.isEmpty() ? null : s.mobs.get(0);
        for (ServerPlayer p : s.nivel.m_6907_()) {
            // Players are skipped by the two entity checks and by the squared comparison against
            // 200*200 for arena sessions or 72*72 otherwise.
            if (p.m_5833_() || !p.m_6084_() || p.m_20182_().m_82557_(s.ancora) > (s.palco ? 200 * 200 : 72 * 72)) continue;
            // Anyone other than the owner must count as a quest participant for the reference mob.
            if (p != dp && !(alvo != null && QuestPartyGuard.isParticipant(p, alvo))) continue;
            out.add(p);
            // A first-time player is added to jogadores for the rest of the session and is sent
            // the dublê packets at once, instead of waiting for the 20 s cycle.
            if (!s.jogadores.contains(p.m_20148_())) {
                s.jogadores.add(p.m_20148_());
                dubles(s, List.of(p), false);
            }
        }
        return out;
    }

    // =========================== Calor ===========================

    private static void passoCalor(Sessao s, List<ServerPlayer> ps, long agora, long dt) {
        // The heat module advances by dt and reports whether a pulse happened this step.
        boolean pulso = s.calor.tick(agora, dt);
        int lentis = s.calor.lentidao();
        float exa = s.calor.exaustao(dt);
        for (ServerPlayer p : ps) {
            // Applied every 20 game ticks with a 30-tick duration, so the effect overlaps and
            // never lapses between refreshes. The level from lentidao() maps to amplifier
            // lentis-1.
            if (lentis > 0 && s.nivel.m_46467_() % 20L == 0L)
                p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, lentis - 1, false, false, true));
            if (exa > 0) p.m_36399_(exa);
        }
        if (pulso) {
            RofSessoes.som(s.nivel, s.ancora, "dragonminez:rof.luta.calor_pulso", 1.0f, 1.0f);
            for (ServerPlayer p : ps)
                s.nivel.m_8624_(p, ParticleTypes.f_123790_, true,
                        p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(), 14, 0.6, 0.8, 0.6, 0.01);
        }
        // State goes out at most once per second, except that a pulse, or comeu zeroing
        // proximoPacote, forces an immediate send.
        if (agora >= s.proximoPacote || pulso) {
            s.proximoPacote = agora + 1000L;
            RofPacotes.Pacote pac = RofPacotes.ambiente(s.id, "calor_e_peso", s.calor.intensidade(), 0L);
            for (ServerPlayer p : ps) SagaRofRede.enviar(p, pac.tipo(), pac.json());
            barras(s, ps, new String[]{"barra.calor"}, new double[]{s.calor.intensidade()}, BossEvent.BossBarColor.RED);
        }
    }

    /** Comer algo avisa o calor das sessões do jogador. */
    @SubscribeEvent
    public static void comeu(LivingEntityUseItemEvent.Finish e) {
        // Only server players finishing an item that passes m_41614_ are counted.
        if (!(e.getEntity() instanceof ServerPlayer p) || !e.getItem().m_41614_() || SESSOES.isEmpty()) return;
        for (Sessao s : SESSOES.values())
            if (s.calor != null && s.jogadores.contains(p.m_20148_())) {
                s.calor.comeu();
                s.proximoPacote = 0L; // envia o estado no próximo tick
            }
    }

    // =========================== Linha / proteção ===========================

    private static void passoLinha(Sessao s, List<ServerPlayer> ps, long agora, long dt) {
        // "protecao" treats the whole ring as sector 1; "linha" uses three sectors, 0..2.
        boolean prot = "protecao".equals(s.tipo);
        // Per-sector counts of mobs and players; positions outside every sector (-1) are not
        // counted.
        int[] nm = new int[3], nj = new int[3];
        for (LivingEntity m : s.mobs) {
            int st = setor(s, m.m_20182_(), prot);
            if (st >= 0) nm[st]++;
        }
        for (ServerPlayer p : ps) {
            int st = setor(s, p.m_20182_(), prot);
            if (st >= 0) nj[st]++;
        }
        s.linha.tick(agora, dt, nm, nj);
        // Each sector is checked for ALERTA or CAIU. In "linha" the spoken label carries the
        // sector name, such as "alerta_" plus SETORES[st], and in "protecao" it is the plain
        // label.
        for (int st = 0; st < 3; st++) {
            LinhaDeFrente.Evento ev = s.linha.evento(st);
            if (ev == LinhaDeFrente.Evento.ALERTA) {
                RofSessoes.som(s.nivel, s.ancora, "dragonminez:rof.luta.setor_alerta", 1.0f, 1.0f);
                falar(s, ps, prot ? "alerta" : "alerta_" + LinhaDeFrente.SETORES[st]);
            } else if (ev == LinhaDeFrente.Evento.CAIU) {
                RofSessoes.som(s.nivel, s.ancora, "dragonminez:rof.luta.setor_caiu", 1.0f, 1.0f);
                falar(s, ps, prot ? "caiu" : "caiu_" + LinhaDeFrente.SETORES[st]);
            }
        }
        // Bars and packets refresh every 500 ms.
        if (agora >= s.proximoPacote) {
            s.proximoPacote = agora + 500L;
            if (prot) {
                // The ring's health is read from sector 1, matching setor's result for positions
                // inside the ring.
                barras(s, ps, new String[]{"barra.protecao." + RofLutas.curto(s.def.id)},
                        new double[]{s.linha.vida(1) / 100.0}, BossEvent.BossBarColor.GREEN);
                // The ring cue is re-sent every 2 s, with the ring radius and the anchor as both
                // ends.
                if (agora >= s.proximoAnel) {
                    s.proximoAnel = agora + 2000L;
                    DsRede.paraJogadores(
                            new DsCueS2C(
                                    Deixas.zona(
                                            "rof_protecao#" + s.id, s.ancora, s.ancora,
                                            s.linha.r.raio, 44, 7070602, "")), ps);
                }
            } else {
                // Sends the line state together with the three sector centres in world X/Z.
                RofPacotes.Pacote pac = RofPacotes.linha(s.id, s.linha, new int[]{1, 1, 1}, centros(s));
                for (ServerPlayer p : ps) SagaRofRede.enviar(p, pac.tipo(), pac.json());
                // One bar per sector, in the order left, centre, right; barras recolors them red
                // or green from perigo(i).
                barras(s, ps,
                        new String[]{"barra.setor.esquerda", "barra.setor.centro", "barra.setor.direita"},
                        new double[]{s.linha.vida(0) / 100.0, s.linha.vida(1) / 100.0,
                                s.linha.vida(2) / 100.0}, BossEvent.BossBarColor.GREEN);
            }
        }
    }

    /** Centros dos 3 setores em mundo, girados pelo yaw fixo da sessão. */
    private static double[][] centros(Sessao s) {
        double[][] out = new double[3][];
        for (int st = 0; st < 3; st++) {
            // The module returns an X/Z offset already rotated by the session yaw, and the offset
            // is added to the anchor.
            double[] o = s.linha.centro(st, s.yaw);
            out[st] = new double[]{s.ancora.f_82479_ + o[0], s.ancora.f_82481_ + o[1]};
        }
        return out;
    }

    /** Setor/anel de uma posição no referencial da sessão; -1 = fora. */
    private static int setor(Sessao s, Vec3 pos, boolean prot) {
        double dx = pos.f_82479_ - s.ancora.f_82479_, dz = pos.f_82481_ - s.ancora.f_82481_;
        // Ring test on squared distance. With raio 8, dx=6 and dz=6 give 72 > 64, so the position
        // is outside (-1); dx=5 and dz=5 give 50, so sector 1.
        if (prot) return dx * dx + dz * dz <= s.linha.r.raio * s.linha.r.raio ? 1 : -1;
        // Line sessions ask the module for the sector in the anchor's frame, rotated by the fixed
        // yaw.
        return s.linha.setorDe(dx, dz, s.yaw);
    }

    // =========================== Tiros + cue do parry ===========================

    /** Dano entre jogadores e mobs das sessões: provas e buff de setor da linha. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void dano(ChampionsExactDamageEvent e) {
        if (SESSOES.isEmpty()) return;
        // Player hitting a non-player goes to noInimigo; the rest of this method handles a mob
        // hitting a player.
        if (e.getAttacker() instanceof ServerPlayer jogador && !(e.getTarget() instanceof ServerPlayer)) {
            noInimigo(e, jogador);
            return;
        }
        if (!(e.getTarget() instanceof ServerPlayer) || e.getAttacker() == null) return;
        try {
            CompoundTag pd = e.getAttacker().getPersistentData();
            if (!pd.m_128441_("dmz_quest_key")) return;
            // The session is found from the attacking mob's own quest tags, so only damage from
            // session mobs is changed.
            Sessao s = SESSOES.get(pd.m_128461_("dmz_quest_key") + "|"
                    + pd.m_128461_("dmz_quest_owner"));
            if (s == null) return;
            if (s.prova != null) {
                // Em prova pura só o ki do mob fere o jogador; nas outras,
                // o dano do mob é multiplicado pelo fator da prova.
                if (RofProvas.soProva(s.tipo)
                        && !"KI".equals(e.getAbility())) { e.setCanceled(true); return; }
                // Example: a factor of 1.5 turns 10 damage into 15. Factors within 1e-6 of 1 leave
                // the amount untouched.
                double f = s.prova.causado();
                if (Math.abs(f - 1.0) > 1e-6)
                    e.setAmount(e.getAmount().multiply(BigDecimal.valueOf(f)));
                return;
            }
            if (s.linha == null) return;
            // The buff depends on where the attacking mob stands. In "protecao" that is sector 1
            // inside the ring or -1 outside.
            int st = setor(s, e.getAttacker().m_20182_(), "protecao".equals(s.tipo));
            if (s.linha.buff(st, System.currentTimeMillis())) {
                e.setAmount(e.getAmount().multiply(BigDecimal.valueOf(s.linha.r.buffDano)));
            }
        } catch (RuntimeException ignored) {}
    }

    /** Dano de jogador em mob de prova: em prova pura vira golpe da prova e o
     *  dano é cancelado; nas outras, a prova decide o dano recebido. */
    private static void noInimigo(ChampionsExactDamageEvent e,
                                  ServerPlayer atacante) {
        try {
            CompoundTag pd = e.getTarget().getPersistentData();
            if (!pd.m_128441_("dmz_quest_key")) return;
            Sessao s = SESSOES.get(pd.m_128461_("dmz_quest_key") + "|"
                    + pd.m_128461_("dmz_quest_owner"));
            // Only mobs currently in this session's list and sessions with a trial are handled.
            if (s == null || s.prova == null || !s.mobs.contains(e.getTarget())) return;
            if (RofProvas.soProva(s.tipo)) {
                // The timing check runs before the damage is cancelled, so the hit is judged on
                // the original source and ability.
                boolean naHora = BossRof15.golpeLimpo(atacante, e.getSource(), e.getAbility());
                e.setCanceled(true);
                // Unregistered players still have their damage cancelled but score no hit for the
                // trial.
                if (s.jogadores.contains(atacante.m_20148_()))
                    s.prova.golpe(s, atacante, naHora, System.currentTimeMillis());
            } else {
                // Outside pure trials, the trial returns the amount the mob actually takes.
                e.setAmount(s.prova.recebido(s, e.getTarget(), e.getAmount()));
            }
        } catch (RuntimeException ignored) {}
    }

    private static void passoTiros(Sessao s, List<ServerPlayer> ps, long agora) {
        JsonObject t = RofLutas.obj(s.rof, "tiros");
        // Guards are sampled on every step, so a guard raised between volleys keeps its earliest
        // time for the parry check.
        lerGuardas(ps, agora);
        PrimeiroRaio.avisos(s, ps, agora);
        // Due shots resolve before a new volley is scheduled, and each is removed as it lands.
        Iterator<Tiro> it = s.tiros.iterator();
        while (it.hasNext()) {
            Tiro tr = it.next();
            if (agora >= tr.impacto()) {
                it.remove();
                impacto(s, ps, tr, agora);
            }
        }
        // A volley needs its time to have come, at least one player in the cast and at least one
        // live mob.
        if (agora < s.proximoTiro || ps.isEmpty() || s.mobs.isEmpty()) return;
        // Interval in seconds, default 12, clamped to 3..120. Example: cadaS 2 becomes 3 s, so
        // proximoTiro = agora + 3000.
        s.proximoTiro = agora + (long) (RofLutas.faixa(RofLutas.d(t, "cadaS", 12.0), 3, 120) * 1000);
        int porVez = (int) RofLutas.faixa(RofLutas.i(t, "porVez", 1), 1, 6);
        double raio = RofLutas.faixa(RofLutas.d(t, "raio", 1.8), 0.8, 8.0);
        int avisoTk = (int) RofLutas.faixa(RofLutas.i(t, "avisoTicks", 40), 10, 200);
        boolean parry = RofLutas.b(t, "parry", true);
        // Colour is parsed as hex with an optional "#". A value that is not hex throws, which the
        // tick catches, ending the session.
        int cor = (int) Long.parseLong(RofLutas.s(t, "cor", "FF3B3B").replace("#", ""), 16);
        // With an "origem" object, every shot comes from that fixed point relative to the anchor;
        // otherwise the origin is random per shot.
        Vec3 origemFixa = relativo(s, RofLutas.obj(t, "origem"));
        // Cada onda ganha uma salva nova, compartilhada pelos tiros dela.
        long salva = ++s.salvas;
        for (int k = 0; k < porVez; k++) {
            // Targets are drawn independently, so one player can be picked for several shots of
            // the same volley.
            ServerPlayer alvo = ps.get(s.rnd.nextInt(ps.size()));
            PrimeiroRaio.mirou(s, alvo, salva);
            Vec3 pos = alvo.m_20182_();
            // The random origin sits 18 blocks above the target, with each horizontal component
            // within ±30 blocks.
            Vec3 origem = origemFixa != null ? origemFixa
                    : pos.m_82520_(Math.sin(s.rnd.nextDouble() * Math.PI * 2) * 30.0, 18.0,
                              Math.cos(s.rnd.nextDouble() * Math.PI * 2) * 30.0);
            // Shot index k makes each warning cue id unique within the volley. Parryable shots
            // pass 6 in place of 0 to the cue.
            DsRede.paraJogadores(
                    new DsCueS2C(
                            Deixas.aviso(
                                    "rof_tiro#" + s.id + "_" + k, null, origem, pos, raio, avisoTk,
                                    cor, "circulo", raio, parry ? 6 : 0, "",
                                    "feixe", true)), ps);
            // Impact falls avisoTk ticks later at 50 ms per tick, so 40 ticks gives agora + 2000.
            // Clamps: dano 0..2 (default 1.2), janelaMs 100..2000 (default 450), guardaTarde 0..1
            // (default 0.5).
            s.tiros.add(new Tiro(pos, raio, agora + avisoTk * 50L,
                    RofLutas.faixa(RofLutas.d(t, "dano", 1.2), 0.0, 2.0), parry, cor,
                    (long) RofLutas.faixa(RofLutas.d(t, "janelaMs", 450.0), 100, 2000),
                    RofLutas.faixa(RofLutas.d(t, "guardaTarde", 0.5), 0.0, 1.0), salva));
        }
        String fala = RofLutas.s(t, "fala", "");
        // A configured line is spoken on about one volley in three, subject to falar's 1.5 s
        // throttle.
        if (!fala.isEmpty() && s.rnd.nextInt(3) == 0) falar(s, ps, fala);
        RofSessoes.som(s.nivel, s.ancora, "dragonminez:rof.cena.tiro", 1.0f, 1.0f);
    }

    /** Guarda o instante em que cada jogador ergueu a guarda; baixar a guarda limpa. */
    static void lerGuardas(List<ServerPlayer> ps, long now) {
        for (ServerPlayer p : ps) {
            // Lowering the guard clears the entry, so the next raise records a fresh start time.
            if (!guardaErguida(p)) GUARDA.remove(p.m_20148_());
            else GUARDA.putIfAbsent(p.m_20148_(), now);
        }
    }

    /**
     * Same parry test as impacto, for callers that only have a player, an impact time and a
     * window.
     */
    static boolean guardaNaHora(ServerPlayer p, long impacto, long janela) {
        Long inicio = GUARDA.get(p.m_20148_());
        return inicio != null && Tiros.naHora(inicio, impacto, janela);
    }

    static void enviar(ServerPlayer p, RofPacotes.Pacote pac) {
        // Packets for which cabe() is false are not sent.
        if (pac.cabe()) SagaRofRede.enviar(p, pac.tipo(), pac.json());
    }

    /** Janela de parry dos tiros. */
    public static final class Tiros {
        private Tiros() {}

        /**
         * Example: impact at 10,000 with a 450 ms window. A guard raised at 9,600 gives d=400, a
         * parry. Raised at 9,500 gives 550, too early. Raised at 10,050 gives -50, still in.
         * Raised at 10,070 gives -70, too late.
         */
        public static boolean naHora(long guardaErguida, long impacto, long janelaMs) {
            // Guarda erguida até 60ms depois do impacto ainda conta.
            long d = impacto - guardaErguida;
            return d >= -60L && d <= janelaMs;
        }
    }

    private static void impacto(Sessao s, List<ServerPlayer> ps, Tiro tr, long now) {
        // The landing cue goes to the whole cast, even players outside the radius.
        DsRede.paraJogadores(
                new DsCueS2C(
                        Deixas.golpe(
                                "rof_tiro_fim#" + s.id, null, tr.alvo(), tr.alvo(), tr.raio(), 8,
                                tr.cor(), true)), ps);
        RofSessoes.som(s.nivel, tr.alvo(), "dragonminez:rof.cena.raio_morte", 1.0f, 1.0f);
        for (ServerPlayer p : ps) {
            // Squared comparison against the shot radius; players farther away take nothing.
            if (p.m_20182_().m_82557_(tr.alvo()) > tr.raio() * tr.raio()) continue;
            Long inicio = GUARDA.get(p.m_20148_());
            double fator = 1.0;
            // Only parryable shots with a recorded guard are judged. A guard that misses the
            // window still cuts damage by guardaTarde. Example: dano 1.2 × 0.5 = 0.6.
            if (tr.desviavel() && inicio != null) {
                if (Tiros.naHora(inicio, tr.impacto(), tr.janelaMs())) {
                    RofSessoes.som(s.nivel, p.m_20182_(), "dragonminez:parry", 1.0f, 1.0f);
                    DsRede.paraJogador(
                            new DsCueS2C(
                                    Deixas.esquiva(true, p)), p);
                    continue; // parry na hora: sem dano
                }
                fator = tr.guardaTarde();
            }
            double d = tr.dano() * fator;
            // PrimeiroRaio receives the volley number and a deferred call, and it decides whether
            // and when ferir runs.
            PrimeiroRaio.acertar(s, p, tr.salva(), () -> ferir(s, p, d));
        }
    }

    /** Fere o jogador com o dano de ki do primeiro mob da sessão, escalado por d
     *  (no máximo DANO_MAX). */
    static void ferir(Sessao s, ServerPlayer origem, double d) {
        // A session mob is required as the damage source; with none left, the hit is skipped.
        if (d <= 0.0 || s.mobs.isEmpty()) return;
        LivingEntity alvo = s.mobs.get(0);
        // An exact "ki" override on the mob wins. Otherwise DBSagasEntity uses its ki blast damage
        // and other mobs use the attribute value.
        BigDecimal kiPuro = ChampionsExactHealthService.override(alvo, "ki");
        if (kiPuro == null) {
            kiPuro = BigDecimal.valueOf(alvo instanceof DBSagasEntity db
                    ? db.getKiBlastDamage() : alvo.m_21133_(Attributes.f_22281_));
        }
        BigDecimal dano;
        try {
            // Example: ki 500 with d=0.6 gives 300. d=3 is capped at DANO_MAX, giving 1000.
            dano = ExactNumericPolicy.normalizeComputedDecimal(kiPuro.multiply(
                    BigDecimal.valueOf(Math.min(d, DANO_MAX))));
        } catch (RuntimeException e) {
            return;
        }
        if (dano.signum() <= 0) return;
        // Damage is sent through the gateway with ability "KI", which is the one ability the
        // pure-trial rule in dano lets through to players.
        ChampionsCombatDamageGateway.hurt(alvo, origem, dano, true, "KI", BigDecimal.ZERO,
                MainDamageTypes.kiblast(
                        alvo.m_9236_(), alvo, alvo));
    }

    /** Ponto relativo à âncora, girado pelo yaw da sessão ("frente", "lado", "altura"). */
    static Vec3 relativo(Sessao s, JsonObject o) {
        if (o == null) return null;
        // Forward is (-sin, 0, cos) and side is (cos, 0, sin) of the yaw. With yaw 0, frente 5,
        // lado 2 and altura 1 give anchor + (2, 1, 5).
        double r = Math.toRadians(s.yaw);
        Vec3 f = new Vec3(-Math.sin(r), 0.0, Math.cos(r));
        Vec3 d = new Vec3(Math.cos(r), 0.0, Math.sin(r));
        return s.ancora.m_82549_(f.m_82490_(RofLutas.d(o, "frente", 0.0)))
                .m_82549_(d.m_82490_(RofLutas.d(o, "lado", 0.0)))
                .m_82520_(0.0, RofLutas.d(o, "altura", 0.0), 0.0);
    }

    static Vec3 marcado(Sessao s, String label) {
        // Returns null unless the session is anchored on an arena marker and the label exists.
        Marcador m = s.palco ? BossRof15.marcadorDaArena(s.chave, label) : null;
        return m == null ? null : m.posicao();
    }

    private static boolean guardaErguida(ServerPlayer p) {
        // Any failure reading the stats counts as guard down.
        try {
            return StatsProvider.get(StatsCapability.INSTANCE, p)
                    .map(data -> data.getStatus().isBlocking()).orElse(false);
        } catch (RuntimeException e) {
            return false;
        }
    }

    // =========================== Dublês ===========================

    private static void dubles(Sessao s, List<ServerPlayer> ps, boolean sair) {
        JsonElement arr = s.rof.get("dubles");
        // Entries that are not objects are skipped and do not advance idx.
        if (arr == null || !arr.isJsonArray() || ps.isEmpty()) return;
        int idx = 0;
        for (JsonElement e : arr.getAsJsonArray()) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            // Each entry's own frente/lado/altura place its centre relative to the anchor.
            Vec3 pos = relativo(s, o);
            Vec3 olhar = relativo(s, RofLutas.obj(o, "olhar"));
            // Ao sair, a contagem vai a zero para o cliente retirar os dublês.
            int qtd = sair ? 0 : (int) RofLutas.faixa(RofLutas.i(o, "qtd", 1), 0, 64);
            // Seed s.id*31+idx stays the same for a given session and entry across the 20 s
            // re-sends.
            RofPacotes.Pacote pac = RofPacotes.dubles(s.id, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                    RofLutas.d(o, "raio", 1.0), qtd, RofLutas.s(o, "modelo", ""),
                    s.id * 31L + idx, idx, olhar == null ? null : new double[]{olhar.f_82479_, olhar.f_82481_});
            for (ServerPlayer p : ps) SagaRofRede.enviar(p, pac.tipo(), pac.json());
            idx++;
        }
    }

    // =========================== Barras e fala ===========================

    private static void barras(Sessao s, List<ServerPlayer> ps, String[] nomes, double[] pcts,
                               BossEvent.BossBarColor cor) {
        // Setting "barra" to false in the case turns all bars off.
        if (!RofLutas.b(s.rof, "barra", true)) return;
        // Bars are created on demand and reused, and stay until fim. The colour given here is only
        // the initial one.
        while (s.barras.size() < nomes.length) {
            ServerBossEvent b = new ServerBossEvent(Component.m_237113_(""),
                    cor, BossEvent.BossBarOverlay.PROGRESS);
            b.m_7003_(false);
            s.barras.add(b);
        }
        for (int i = 0; i < nomes.length; i++) {
            ServerBossEvent b = s.barras.get(i);
            b.m_6456_(Component.m_237110_("gui.dragonminez.planet_boss_bar",
                    new Object[]{Component.m_237115_("rof.lutas." + nomes[i]), "-1"}));
            b.m_142711_((float) RofLutas.faixa(pcts[i], 0.0, 1.0));
            // Only "linha" sessions recolor their bars each refresh, red while perigo(i) is set.
            if (s.linha != null && !"protecao".equals(s.tipo))
                b.m_6451_(s.linha.perigo(i) ? BossEvent.BossBarColor.RED : BossEvent.BossBarColor.GREEN);
            // Iterates over a copy so players can leave the bar during the loop; anyone no longer
            // in the cast is removed.
            for (ServerPlayer rem : new ArrayList<>(b.m_8324_()))
                if (!ps.contains(rem)) b.m_6539_(rem);
            for (ServerPlayer p : ps)
                if (!b.m_8324_().contains(p)) b.m_6543_(p);
        }
    }

    /** Envia a fala do def aos jogadores, no máximo uma a cada 1,5s. */
    static void falar(Sessao s, List<ServerPlayer> ps, String label) {
        // Throttled against the step time s.ultimo, not the wall clock. falou starts at 0, so the
        // first line always passes, and labels missing from def.falas are ignored.
        if (!s.def.falas.containsKey(label) || s.ultimo - s.falou < 1500L) return;
        s.falou = s.ultimo;
        JsonObject msg = new JsonObject();
        msg.addProperty("enc", 0);
        msg.addProperty("def", s.def.id);
        msg.addProperty("fala", label);
        msg.addProperty("boss", -1);
        for (ServerPlayer p : ps)
            NetworkHandler.sendToPlayer(new BossFightS2C((byte) 5, msg), p);
    }

    /** Toca um som pelo id no ponto dado. */
    static void som(ServerLevel lvl, Vec3 pos, String id, float vol, float pitch) {
        // An id for which m_135820_ gives null plays nothing.
        ResourceLocation rl =
                ResourceLocation.m_135820_(id);
        if (rl != null) lvl.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                SoundEvent.m_262824_(rl),
                SoundSource.HOSTILE, vol, pitch);
    }

    // =========================== Fim ===========================

    private static void fim(MinecraftServer srv, Sessao s) {
        // Cleanup reaches every player ever registered who is still online, not just the current
        // cast.
        List<ServerPlayer> ps = new ArrayList<>();
        for (UUID id : s.jogadores) {
            ServerPlayer p = srv.m_6846_().m_11259_(id);
            if (p != null) ps.add(p);
        }
        for (ServerBossEvent b : s.barras) b.m_7706_();
        s.barras.clear();
        if (s.calor != null) {
            // Intensity 0 tells clients to return to normal after a "calor" session.
            RofPacotes.Pacote pac = RofPacotes.ambiente(s.id, "calor_e_peso", 0.0, 0L);
            for (ServerPlayer p : ps) SagaRofRede.enviar(p, pac.tipo(), pac.json()); // volta o normal
        }
        // sair=true sends count 0 for every dublê entry so clients remove them.
        dubles(s, ps, true);
        // The trial gets its own end hook last, after bars and dublês are cleared.
        if (s.prova != null) s.prova.fim(s, ps);
        LogUtils.getLogger().info("[sf7 lutas] sessao {} '{}' fim", s.id, s.def.id);
    }

    @SubscribeEvent
    public static void parou(ServerStoppedEvent e) {
        // Sessions are dropped without running fim.
        SESSOES.clear();
        NOVOS.clear();
        GUARDA.clear();
    }

    /**
     * One text line per open session: id, definition, type, mob and player counts, and heat
     * intensity or the three line health values when present.
     */
    public static List<String> descricoes() {
        List<String> out = new ArrayList<>();
        for (Sessao s : SESSOES.values()) {
            out.add("#" + s.id + " " + s.def.id + " " + s.tipo + " mobs=" + s.mobs.size()
                    + " jogadores=" + s.jogadores.size()
                    + (s.calor != null ? " calor=" + String.format(Locale.ROOT, "%.2f", s.calor.intensidade()) : "")
                    + (s.linha != null ? " linha=" + Math.round(s.linha.vida(0)) + "/"
                    + Math.round(s.linha.vida(1)) + "/" + Math.round(s.linha.vida(2)) : ""));
        }
        return out;
    }

    /**
     * Per-session state. It is only touched from the server-side handlers above and is discarded
     * after fim.
     */
    static final class Sessao {
        final int id = IDS.incrementAndGet();
        final String chave, questKey, tipo;
        final UUID dono;
        final BossFightDef def;
        final JsonObject rof;
        final ServerLevel nivel;
        final Vec3 ancora;
        final float yaw;
        final long inicio;
        /**
         * Set right after construction when the anchor came from an arena marker.
         */
        boolean palco; // âncora veio do marcador da arena
        final List<LivingEntity> mobs = new ArrayList<>();
        /**
         * Players are added by elenco and never removed, so fim and the trial hooks see everyone
         * who took part.
         */
        final List<UUID> jogadores = new ArrayList<>();
        final Random rnd;
        // um módulo por sessão (cada caso tem um tipo de sessão)
        CalorEPeso calor;
        LinhaDeFrente linha;
        /** Prova dos demais tipos de sessão. */
        RofProvas.Prova prova;
        /**
         * semInimigoDesde -1 means enemies are present. The proximo* fields start at 0, so each is
         * due on the first step that checks it.
         */
        long ultimo, falou, semInimigoDesde = -1, proximoPacote, proximoDuble,
                proximoTiro, proximoAnel;
        /**
         * Volley counter starting at this session's block from SALVAS.
         */
        long salvas = SALVAS.addAndGet(1_000_000L);
        final List<ServerBossEvent> barras = new ArrayList<>();
        final List<Tiro> tiros = new ArrayList<>();

        Sessao(String key, UUID dono, BossFightDef def, JsonObject rof, ServerLevel nivel,
               Vec3 ancora, float yaw, long agora) {
            this.questKey = key;
            this.dono = dono;
            this.chave = key + "|" + dono;
            this.def = def;
            this.rof = rof;
            this.tipo = RofLutas.s(rof, "sessao", "");
            this.nivel = nivel;
            this.ancora = ancora;
            this.yaw = yaw;
            this.inicio = agora;
            this.ultimo = agora;
            // Seed from the owner's low UUID bits XOR the start time, so two sessions for the same
            // owner started at different times draw different shots.
            this.rnd = new Random(dono.getLeastSignificantBits() ^ agora);
            // Exactly one of calor, linha or prova is built, from the type; the step dispatch in
            // passo relies on that.
            switch (tipo) {
                case "calor" -> this.calor = new CalorEPeso(CalorEPeso.Regras.ler(RofLutas.obj(rof, "calor")));
                case "linha" -> this.linha = new LinhaDeFrente(LinhaDeFrente.Regras.ler(RofLutas.obj(rof, "linha")));
                case "protecao" -> {
                    JsonObject p = RofLutas.obj(rof, "protecao");
                    LinhaDeFrente.Regras r = LinhaDeFrente.Regras.ler(p);
                    // Raio 8 quando o caso não dá um "raio"; o anel cobre todos os ângulos.
                    if (p == null || !p.has("raio")) r.raio = 8.0;
                    // An opening of 360 makes the ring span every direction around the anchor.
                    r.aberturaGraus = 360.0;
                    this.linha = new LinhaDeFrente(r);
                }
                default -> this.prova = RofProvas.criar(tipo, rof);
            }
            // Primeiros tiros só depois de "primeiroS" segundos (padrão 8).
            this.proximoTiro = agora + (long) (RofLutas.d(RofLutas.obj(rof, "tiros"), "primeiroS", 8.0) * 1000);
        }
    }

    /** Um tiro agendado, com a salva a que pertence. */
    record Tiro(Vec3 alvo, double raio, long impacto, double dano,
                boolean desviavel, int cor, long janelaMs, double guardaTarde, long salva) {}
}
