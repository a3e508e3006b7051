/*
 * Decides, for each viewing player, which other players stay visible while that viewer's hide
 * preference is on, and pushes the decision to the client as an OcultarJogadoresS2C message. The
 * preference lives in the player's persisted tag and is set through definir or the dmzocultar
 * command. sempreVisiveis merges party, clan, same-arena players and recent combat partners into
 * one sorted, capped list. Damage events feed registrarCombate, which records timed visibility
 * windows in COMBATE and queues viewers in PENDENTE. The server tick drains that queue and
 * periodically resyncs players, while ENVIADO holds the last message per player so an unchanged
 * state is not resent unless forced.
 */
package com.dragonminez.champions.ocultar;

import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;
import com.dragonminez.champions.arenas.api.ArenaReserva;
import com.dragonminez.champions.arenas.servidor.ArenasServico;
import com.dragonminez.champions.ocultar.net.OcultarJogadoresS2C;
import com.dragonminez.champions.planet.PlanetCore;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.quest.PartyManager;
import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Oculta outros jogadores do viewer, exceto party, clã, arena e combate recente. */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class OcultarJogadoresServico {

    /**
     * Name of the flag in the persisted tag: definir stores it as true when enabling and removes
     * it when disabling, and ativo reads it back.
     */
    public static final String CHAVE = "dmz_ocultar_jogadores";

    /** Default ligado; {@code -Ddragonminez.champions.ocultar=false} desliga o filtro. */
    static final boolean LIGADO =
            !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.ocultar"));

    /** Tempo que o inimigo recente permanece visível depois do último contato. */
    static final long COMBATE_MS = 20_000L;

    /**
     * Ticks between the periodic sweeps in tick; every fifth sweep (every 100 ticks) also covers
     * players whose filter is off.
     */
    private static final int PERIODO = 20;
    /**
     * Upper bound on each UUID list sent to the client; lists are sorted before trimming, so the
     * smallest UUIDs are the ones kept.
     */
    private static final int MAX_VISIVEIS = 256;

    /**
     * Per viewer, each combat partner mapped to the millisecond timestamp until which it stays
     * visible; marcar creates the inner maps as ConcurrentHashMap too, sempreVisiveis prunes
     * expired entries lazily, and the whole viewer entry is dropped on logout or when the filter
     * is turned off.
     */
    private static final Map<UUID, Map<UUID, Long>> COMBATE = new ConcurrentHashMap<>();
    /**
     * Last message sent to each player, compared with equals in sincronizar to skip identical
     * unforced resends; removed on logout.
     */
    private static final Map<UUID, OcultarJogadoresS2C> ENVIADO = new HashMap<>();
    /**
     * Viewers who gained a newly visible opponent; marcar adds to it and tick copies and clears
     * it, both while holding this set's own lock.
     */
    private static final Set<UUID> PENDENTE = new HashSet<>();
    /**
     * Tick counter behind the periodic sweep; it only advances in the END phase once a server is
     * present.
     */
    private static int relogio;

    private OcultarJogadoresServico() {}

    public static boolean ativo(ServerPlayer p) {
        return p != null && persistido(p).m_128471_(CHAVE);
    }

    /** Grava a preferência pessoal e atualiza esse jogador imediatamente. */
    public static boolean definir(ServerPlayer p, boolean ativo) {
        if (p == null) {
            return false;
        }
        CompoundTag root = p.getPersistentData();
        CompoundTag pers = root.m_128469_(ServerPlayer.PERSISTED_NBT_TAG);
        if (ativo) {
            pers.m_128379_(CHAVE, true);
        } else {
            pers.m_128473_(CHAVE);
        }
        root.m_128365_(ServerPlayer.PERSISTED_NBT_TAG, pers);
        if (!ativo) {
            COMBATE.remove(p.m_20148_());
        }
        sincronizar(p, true);
        return ativo;
    }

    /**
     * Flips the stored state; with the flag absent ativo is false, so this call enables it.
     */
    public static boolean alternar(ServerPlayer p) { return definir(p, !ativo(p)); }

    private static CompoundTag persistido(ServerPlayer p) {
        return p.getPersistentData().m_128469_(ServerPlayer.PERSISTED_NBT_TAG);
    }

    /** Membros ONLINE da party visíveis ao viewer. Best-effort: null-safe. */
    public static List<UUID> partyDe(ServerPlayer viewer) {
        Set<UUID> out = new HashSet<>();
        if (viewer == null) {
            return List.of();
        }
        try {
            for (ServerPlayer m : PartyManager.getAllPartyMembers(viewer)) {
                out.add(m.m_20148_());
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        return ordenada(out, viewer.m_20148_());
    }

    /** Membros do clã do viewer, segundo o PlanetCore. */
    public static List<UUID> claDe(ServerPlayer viewer) {
        Set<UUID> out = new HashSet<>();
        if (viewer == null) {
            return List.of();
        }
        try {
            UUID cla = PlanetCore.clanOf(viewer);
            if (cla != null) {
                out.addAll(PlanetCore.members(cla));
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        return ordenada(out, viewer.m_20148_());
    }

    /**
     * Removes the viewer, sorts by natural UUID order (the null comparator) so the same membership
     * always yields the same list order, and trims to MAX_VISIVEIS; with 300 members the 256
     * smallest UUIDs remain. The passed set itself is modified.
     */
    private static List<UUID> ordenada(Set<UUID> s, UUID eu) {
        s.remove(eu);
        List<UUID> l = new ArrayList<>(s);
        l.sort(null);
        return l.size() > MAX_VISIVEIS ? l.subList(0, MAX_VISIVEIS) : l;
    }

    /** Jogadores sempre visíveis ao viewer: party, clã, mesma arena e combate recente. */
    public static List<UUID> sempreVisiveis(ServerPlayer viewer) {
        Set<UUID> out = new HashSet<>();
        if (viewer == null) {
            return List.of();
        }
        UUID eu = viewer.m_20148_();
        out.addAll(partyDe(viewer));
        out.addAll(claDe(viewer));
        try {
            // Arena peers are online players whose reservation is the very same ArenaReserva
            // instance (compared with ==) as the viewer's; when the viewer has none, this step
            // adds nothing.
            ArenaReserva reserva = ArenasServico.reservaDe(eu).orElse(null);
            if (reserva != null && viewer.f_8924_ != null) {
                for (ServerPlayer o : viewer.f_8924_.m_6846_().m_11314_()) {
                    if (ArenasServico.reservaDe(o.m_20148_()).orElse(null) == reserva) {
                        out.add(o.m_20148_());
                    }
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        Map<UUID, Long> c = COMBATE.get(eu);
        if (c != null) {
            long agora = System.currentTimeMillis();
            // Expired windows are removed in place before reading: with agora at 1001 an entry
            // valid until 1000 is dropped, while one until 1001 survives this call.
            c.values().removeIf(ate -> ate < agora);
            out.addAll(c.keySet());
        }
        // The viewer is removed only here because the arena loop also matches the viewer's own
        // reservation.
        out.remove(eu);
        List<UUID> lista = new ArrayList<>(out);
        lista.sort(null);
        return lista.size() > MAX_VISIVEIS ? lista.subList(0, MAX_VISIVEIS) : lista;
    }

    /** Apenas dano causado ou recebido de fato troca conhecimento entre dois jogadores. */
    public static void registrarCombate(Entity atacante, Entity alvo) {
        if (atacante instanceof Projectile projetil && projetil.m_19749_() != null) {
            atacante = projetil.m_19749_();
        }
        if (!(atacante instanceof ServerPlayer atacanteJogador)
                || !(alvo instanceof ServerPlayer alvoJogador)
                || atacanteJogador == alvoJogador) {
            return;
        }
        if (VanishServico.invisivel(atacanteJogador) || VanishServico.invisivel(alvoJogador)) {
            return;
        }
        long ate = System.currentTimeMillis() + COMBATE_MS;
        marcar(atacanteJogador, alvoJogador, ate);
        marcar(alvoJogador, atacanteJogador, ate);
    }

    private static void marcar(ServerPlayer viewer, ServerPlayer outro, long ate) {
        // Viewers with the filter off get no entry, so COMBATE only grows for players who are
        // hiding others.
        if (!ativo(viewer)) {
            return;
        }
        Long antes = COMBATE.computeIfAbsent(viewer.m_20148_(), k -> new ConcurrentHashMap<>())
                .put(outro.m_20148_(), ate);
        // Só enfileira o viewer quando o oponente passa a ficar visível; o próximo tick o sincroniza.
        if (antes == null || antes < System.currentTimeMillis()) {
            synchronized (PENDENTE) {
                PENDENTE.add(viewer.m_20148_());
            }
        }
    }

    /**
     * The visible list is filled only when both the system property and the player's flag allow
     * it, while the party and clan lists are always sent. Forced calls come from state changes
     * (toggle, login, respawn, dimension change); the pending queue and the periodic sweep pass
     * false, so they send only when the message differs.
     */
    static void sincronizar(ServerPlayer p, boolean forcar) {
        // Null reaches this point from tick when a queued UUID no longer resolves to an online
        // player.
        if (p == null) {
            return;
        }
        boolean on = LIGADO && ativo(p);
        OcultarJogadoresS2C msg = new OcultarJogadoresS2C(on, on ? sempreVisiveis(p) : List.of(),
                partyDe(p), claDe(p));
        OcultarJogadoresS2C antes = ENVIADO.get(p.m_20148_());
        if (!forcar && msg.equals(antes)) {
            return;
        }
        ENVIADO.put(p.m_20148_(), msg);
        NetworkHandler.sendToPlayer(msg, p);
    }

    @SubscribeEvent
    public static void entrou(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            sincronizar(p, true);
        }
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent e) {
        // Only the per-player caches are dropped; a UUID still in PENDENTE resolves to null in
        // tick and is ignored by sincronizar.
        UUID id = e.getEntity().m_20148_();
        ENVIADO.remove(id);
        COMBATE.remove(id);
    }

    @SubscribeEvent
    public static void renasceu(PlayerEvent.PlayerRespawnEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            sincronizar(p, true);
        }
    }

    @SubscribeEvent
    public static void mudouDeMundo(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            sincronizar(p, true);
        }
    }

    /** Preserva a preferência quando o jogador é recriado. */
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone e) {
        try {
            CompoundTag velho = e.getOriginal().getPersistentData()
                    .m_128469_(ServerPlayer.PERSISTED_NBT_TAG);
            if (!velho.m_128471_(CHAVE)) {
                return;
            }
            CompoundTag root = e.getEntity().getPersistentData();
            CompoundTag pers = root.m_128469_(ServerPlayer.PERSISTED_NBT_TAG);
            pers.m_128379_(CHAVE, true);
            root.m_128365_(ServerPlayer.PERSISTED_NBT_TAG, pers);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * LOWEST priority makes this listener run after the others on the bus; resolving a projectile
     * attacker is left to registrarCombate.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void dano(ChampionsDamageCommittedEvent e) {
        try {
            registrarCombate(e.getAttacker(), e.getTarget());
        } catch (RuntimeException ignored) {
        }
    }

    /** Cobre também os danos comuns do lado do servidor. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void ferido(LivingHurtEvent e) {
        LivingEntity alvo = e.getEntity();
        // Null targets and the level check end early; whatever the damage source yields is passed
        // on, and registrarCombate drops null or non-player values through its instanceof checks.
        if (alvo == null || alvo.m_9236_().m_5776_()) {
            return;
        }
        try {
            registrarCombate(e.getSource().m_7639_(), alvo);
        } catch (RuntimeException ignored) {
        }
    }

    /** Envia as pendências de combate e faz uma varredura periódica dos jogadores. */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        List<UUID> agora;
        synchronized (PENDENTE) {
            agora = new ArrayList<>(PENDENTE);
            PENDENTE.clear();
        }
        for (UUID id : agora) {
            sincronizar(server.m_6846_().m_11259_(id), false);
        }
        if (++relogio % PERIODO != 0) {
            return;
        }
        boolean todos = (relogio % (PERIODO * 5)) == 0;
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (!ativo(p) && !todos) {
                continue;
            }
            sincronizar(p, false);
        }
    }

    @SubscribeEvent
    public static void comandos(RegisterCommandsEvent e) {
        registrar(e.getDispatcher());
    }

    /**
     * The bare dmzocultar toggles, ligar and desligar set the state explicitly, and estado reports
     * the flag and the visible count; every branch returns 1 when hiding is on and 0 when it is
     * off.
     */
    static void registrar(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.m_82127_("dmzocultar")
                .executes(c -> responder(c.getSource(),
                        alternar(c.getSource().m_81375_())))
                .then(Commands.m_82127_("ligar").executes(c -> responder(c.getSource(),
                        definir(c.getSource().m_81375_(), true))))
                .then(Commands.m_82127_("desligar").executes(c -> responder(c.getSource(),
                        definir(c.getSource().m_81375_(), false))))
                .then(Commands.m_82127_("estado").executes(c -> {
                    ServerPlayer p = c.getSource().m_81375_();
                    c.getSource().m_288197_(() -> Component.m_237113_(
                            "ocultar=" + ativo(p)
                                    + " visiveis=" + sempreVisiveis(p).size()), false);
                    return ativo(p) ? 1 : 0;
                })));
    }

    /**
     * Picks one of two fixed replies by the new state and returns 1 or 0 as the command result.
     */
    private static int responder(CommandSourceStack s, boolean ativo) {
        s.m_288197_(() -> Component.m_237113_(ativo
                ? "\u00a7eOutros jogadores foram ocultados."
                : "\u00a7aJogadores visíveis novamente."), false);
        return ativo ? 1 : 0;
    }
}
