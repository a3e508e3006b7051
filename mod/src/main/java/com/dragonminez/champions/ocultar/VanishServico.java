/*
 * Keeps a staff vanish flag in each player's persisted tag and mirrors it for online players in
 * VANISHED, the set that every visibility check here reads. Turning vanish on removes the player
 * from the player lists of other non-staff players, and turning it off re-adds them. Either way,
 * retrack then hands the player to its ServerLevel. escondeDe tells whether a given viewer should
 * have a vanished player hidden, exempting staff through a permission check cached for CACHE_MS in
 * STAFF. Login, respawn, dimension change and clone events restore the flag and VANISHED, and
 * logout clears both caches.
 */
package com.dragonminez.champions.ocultar;

import com.dragonminez.champions.arenas.api.ChampionsPermissoes;
import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Vanish para staff, orientado a eventos. */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class VanishServico {

    public static final String CHAVE = "dmz_vanish";
    /**
     * Permission node used for the staff checks; a system property can override it, and the
     * default is admin.vanish.
     */
    public static final String PERMISSAO = System.getProperty(
            "dragonminez.champions.vanish.permissao", "admin.vanish");
    /**
     * How long a staff answer is reused before the permission is asked again.
     */
    private static final long CACHE_MS = 5_000L;
    /**
     * Online players currently vanished; invisivel and escondeDe test isEmpty first, so when
     * nobody is vanished they return without a lookup.
     */
    private static final Set<UUID> VANISHED = ConcurrentHashMap.newKeySet();
    /**
     * A cached staff answer together with the millisecond timestamp at which it expires.
     */
    private record Staff(boolean sim, long ate) {}
    private static final Map<UUID, Staff> STAFF = new ConcurrentHashMap<>();

    private VanishServico() {}

    public static boolean ativo(ServerPlayer p) {
        return p != null && p.getPersistentData()
                .m_128469_(ServerPlayer.PERSISTED_NBT_TAG).m_128471_(CHAVE);
    }

    public static boolean algum() { return !VANISHED.isEmpty(); }

    /**
     * True only for a player entity present in VANISHED; OcultarJogadoresServico uses it to keep
     * vanished players out of combat visibility.
     */
    public static boolean invisivel(Entity e) {
        return e instanceof ServerPlayer p && !VANISHED.isEmpty() && VANISHED.contains(p.m_20148_());
    }

    /**
     * Never hides the viewer's own entity, never hides anything from staff, and returns false for
     * a null viewer or a non-player target.
     */
    public static boolean escondeDe(Entity alvo, ServerPlayer viewer) {
        if (VANISHED.isEmpty() || !(alvo instanceof ServerPlayer p) || p == viewer || viewer == null) {
            return false;
        }
        return VANISHED.contains(p.m_20148_()) && !staff(viewer);
    }

    /**
     * A cached answer is reused while its expiry lies in the future; otherwise the permission is
     * evaluated and cached until now plus CACHE_MS, so an answer taken at time t stands until t +
     * 5000 ms.
     */
    public static boolean staff(ServerPlayer viewer) {
        long agora = System.currentTimeMillis();
        Staff s = STAFF.get(viewer.m_20148_());
        if (s != null && s.ate() > agora) {
            return s.sim();
        }
        boolean sim;
        try {
            sim = ChampionsPermissoes.staff(viewer, PERMISSAO, 2);
        } catch (RuntimeException | LinkageError ignored) {
            // Sem o sistema de permissões, vale o nível vanilla 2.
            sim = viewer.m_20310_(2);
        }
        // Cache curto para que a permissão seja reavaliada periodicamente.
        STAFF.put(viewer.m_20148_(), new Staff(sim, agora + CACHE_MS));
        return sim;
    }

    /**
     * After updating the flag, enabling always sends the list removal, while disabling re-adds the
     * player only when it was actually in VANISHED, so an already visible player causes no resend;
     * retrack runs in both cases.
     */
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
        if (ativo) {
            VANISHED.add(p.m_20148_());
            tirarDaLista(p);
        } else if (VANISHED.remove(p.m_20148_())) {
            voltarNaLista(p);
        }
        retrack(p);
        return ativo;
    }

    public static boolean alternar(ServerPlayer p) { return definir(p, !ativo(p)); }

    /**
     * Sends one removal packet for the target to every other online player who has a connection
     * and is not staff; a target without a server reference sends nothing.
     */
    private static void tirarDaLista(ServerPlayer alvo) {
        if (alvo.f_8924_ == null) {
            return;
        }
        ClientboundPlayerInfoRemovePacket pacote =
                new ClientboundPlayerInfoRemovePacket(List.of(alvo.m_20148_()));
        for (ServerPlayer espectador : alvo.f_8924_.m_6846_().m_11314_()) {
            if (espectador != alvo && espectador.f_8906_ != null && !staff(espectador)) {
                espectador.f_8906_.m_9829_(pacote);
            }
        }
    }

    /**
     * Counterpart of tirarDaLista: the update packet built from the target goes to the same set of
     * non-staff viewers.
     */
    private static void voltarNaLista(ServerPlayer alvo) {
        if (alvo.f_8924_ == null) {
            return;
        }
        ClientboundPlayerInfoUpdatePacket pacote =
                ClientboundPlayerInfoUpdatePacket.m_247122_(List.of(alvo));
        for (ServerPlayer espectador : alvo.f_8924_.m_6846_().m_11314_()) {
            if (espectador != alvo && espectador.f_8906_ != null && !staff(espectador)) {
                espectador.f_8906_.m_9829_(pacote);
            }
        }
    }

    /**
     * Acts only when the player's level is a ServerLevel; runtime failures are ignored.
     */
    private static void retrack(ServerPlayer alvo) {
        try {
            if (alvo.m_9236_() instanceof ServerLevel lvl) {
                lvl.m_7726_().m_8385_(alvo);
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Clears any cached staff answer so permissions are evaluated fresh for the new session,
     * restores vanish from the persisted flag, and then, for a non-staff arrival, removes all
     * other vanished players from its list in one packet.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void entrou(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        STAFF.remove(p.m_20148_());
        if (ativo(p)) {
            VANISHED.add(p.m_20148_());
            tirarDaLista(p);
            retrack(p);
        }
        // Tira da aba do recém-chegado os jogadores já em vanish, se ele não for staff.
        if (!VANISHED.isEmpty() && !staff(p) && p.f_8906_ != null) {
            List<UUID> fora = new ArrayList<>();
            for (UUID id : VANISHED) {
                if (!id.equals(p.m_20148_())) {
                    fora.add(id);
                }
            }
            if (!fora.isEmpty()) {
                p.f_8906_.m_9829_(new ClientboundPlayerInfoRemovePacket(fora));
            }
        }
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent e) {
        // Removing the player on logout keeps VANISHED limited to online players, while the
        // persisted flag restores vanish at the next login.
        VANISHED.remove(e.getEntity().m_20148_());
        STAFF.remove(e.getEntity().m_20148_());
    }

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

    @SubscribeEvent
    public static void renasceu(PlayerEvent.PlayerRespawnEvent e) {
        // On respawn, and below on a dimension change, only VANISHED and retrack are refreshed; no
        // list packets are sent.
        if (e.getEntity() instanceof ServerPlayer p && ativo(p)) {
            VANISHED.add(p.m_20148_());
            retrack(p);
        }
    }

    @SubscribeEvent
    public static void mudouDeMundo(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p && ativo(p)) {
            VANISHED.add(p.m_20148_());
            retrack(p);
        }
    }

    @SubscribeEvent
    public static void comandos(RegisterCommandsEvent e) {
        registrar(e.getDispatcher());
    }

    static void registrar(CommandDispatcher<CommandSourceStack> d) {
        // The whole command tree requires the staff check on the command source; the subcommands
        // mirror dmzocultar, except that estado always returns 1 and reports the count of vanished
        // online players.
        d.register(Commands.m_82127_("dmzvanish")
                .requires(origem -> ChampionsPermissoes.staff(origem, PERMISSAO, 2))
                .executes(c -> responder(c.getSource(),
                        alternar(c.getSource().m_81375_())))
                .then(Commands.m_82127_("ligar").executes(c -> responder(c.getSource(),
                        definir(c.getSource().m_81375_(), true))))
                .then(Commands.m_82127_("desligar").executes(c -> responder(c.getSource(),
                        definir(c.getSource().m_81375_(), false))))
                .then(Commands.m_82127_("estado").executes(c -> {
                    boolean estado = ativo(c.getSource().m_81375_());
                    c.getSource().m_288197_(() -> Component.m_237113_(
                            "vanish=" + estado + " online-vanished=" + VANISHED.size()), false);
                    return 1;
                })));
    }

    private static int responder(CommandSourceStack s, boolean ativo) {
        s.m_288197_(() -> Component.m_237113_(ativo
                ? "\u00a7eVanish ativado."
                : "\u00a7aVanish desativado."), false);
        return ativo ? 1 : 0;
    }

    /**
     * Hands the live set, not a copy, to other classes in this package.
     */
    static Set<UUID> vanishedOnline() { return VANISHED; }

    static MinecraftServer server() { return ServerLifecycleHooks.getCurrentServer(); }
}
