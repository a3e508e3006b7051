/*
 * Tracks which entities recently dealt or took a hit, to decide whether the local player and
 * others count as in combat. Hits reach golpe from server reaction scenes (reacao), weapon events,
 * the attack-hit and attack-entity events, and each tick's check of the player's hurt counter.
 * golpe stamps both entity ids in GOLPES and the local dealt and received times, then invalidates
 * the per-tick cache. motivoLocal uses that cache when it combines hit recency with lock-on,
 * session participation and weapon action through EmLutaRegras. All state is static and is cleared
 * on logout, when the player or level is gone, and on a level change.
 */
package com.dragonminez.champions.fight.client;

import com.dragonminez.champions.armas.cliente.ArmasCliente;
import com.dragonminez.champions.armas.cliente.ArmasCorpo;
import com.dragonminez.champions.armas.logica.K;
import com.dragonminez.champions.client.ChampionsCombatClientState;
import com.dragonminez.champions.fight.EmLutaRegras;
import com.dragonminez.champions.fight.FightSceneS2C;
import com.dragonminez.client.events.DMZClientEvent;
import com.dragonminez.client.events.LockOnEvent;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class EmLuta {

    private EmLuta() {}

    /**
     * Last hit time in milliseconds per entity id, whether dealing or receiving. The default of -1
     * stands for no recorded hit, so unknown ids need no containment check.
     */
    private static final Int2LongOpenHashMap GOLPES = new Int2LongOpenHashMap();
    static {
        GOLPES.defaultReturnValue(-1L);
    }

    /**
     * Time of the last hit the local player dealt and received, each -1 when none has happened.
     */
    private static long dadoMs = -1L;
    private static long recebidoMs = -1L;

    private static int hurtAnterior;

    /**
     * Level instance seen on the last tick, compared by identity to detect a world change.
     */
    private static Object nivelVisto;

    /**
     * Tick and result of the last motivoLocal evaluation; Long.MIN_VALUE forces the next call to
     * recompute.
     */
    private static long cacheTick = Long.MIN_VALUE;
    private static EmLutaRegras.Motivo cacheMotivo = EmLutaRegras.Motivo.FORA;

    public static long janelaMs() {
        return EmLutaRegras.janelaMs();
    }

    public static boolean local() {
        return motivoLocal() != EmLutaRegras.Motivo.FORA;
    }

    /**
     * Recomputes at most once per FightClock tick. A cached GOLPE is checked again against the
     * current time because the window can run out within a tick; other cached reasons are reused
     * as they are.
     */
    public static EmLutaRegras.Motivo motivoLocal() {
        long tick = FightClock.tick();
        // cached per tick, unless a hit-based reason has expired in the meantime
        if (tick == cacheTick && (cacheMotivo != EmLutaRegras.Motivo.GOLPE
                || EmLutaRegras.golpeRecente(Util.m_137550_(), ultimoGolpeLocal(), janelaMs()))) {
            return cacheMotivo;
        }
        cacheTick = tick;
        cacheMotivo = EmLutaRegras.motivo(Util.m_137550_(), ultimoGolpeLocal(), janelaMs(),
                travado(), sessao(), acaoDaArma());
        return cacheMotivo;
    }

    /**
     * The local player gets the full reason check, while any other entity counts only through a
     * recent hit in GOLPES, with -1 passed for an id never seen.
     */
    public static boolean de(Entity entity) {
        if (entity == null) return false;
        if (entity == Minecraft.m_91087_().f_91074_) return local();
        return EmLutaRegras.golpeRecente(Util.m_137550_(), GOLPES.get(entity.m_19879_()), janelaMs());
    }

    /**
     * Milliseconds since the entity's last hit, or -1 if there is none, clamped at zero if the
     * stored time is ahead of now. For example, a hit at 1000 read at 1250 gives 250.
     */
    public static long msDesdeGolpe(Entity entity) {
        if (entity == null) return -1L;
        long l = entity == Minecraft.m_91087_().f_91074_ ? ultimoGolpeLocal() : GOLPES.get(entity.m_19879_());
        return l < 0L ? -1L : Math.max(0L, Util.m_137550_() - l);
    }

    /**
     * Debug line listing each input to the decision; the dealt and received times show their age
     * in ms, or '-' when unset.
     */
    public static String descrever() {
        long agora = Util.m_137550_();
        String estadoArma = "-";
        try {
            ArmasCorpo corpo = ArmasCliente.corpoLocal();
            if (corpo != null && corpo.L != null) {
                estadoArma = K.NOME_EST[corpo.L.estado];
            }
        } catch (RuntimeException | LinkageError ignorado) {
            // weapon state is optional in this debug text
        }
        return "emLuta=" + local()
                + " motivo=" + motivoLocal()
                + " dado=" + (dadoMs < 0L ? "-" : (agora - dadoMs) + "ms")
                + " recebido=" + (recebidoMs < 0L ? "-" : (agora - recebidoMs) + "ms")
                + " travado=" + travado()
                + " sessao=" + sessao()
                + " armaEstado=" + estadoArma
                + " janela=" + janelaMs() + "ms";
    }

    /**
     * Records only the events that EmLutaRegras.golpeDeArma accepts.
     */
    public static void eventoDeArma(int evento, int atacante, int vitima) {
        if (EmLutaRegras.golpeDeArma(evento, atacante, vitima)) {
            golpe(atacante, vitima);
        }
    }

    static void reacao(FightSceneS2C cena) {
        if (cena == null) return;
        if (EmLutaRegras.golpeDaReacao(cena.event(), cena.a(), cena.b())) {
            golpe(cena.a(), cena.b());
        }
    }

    /**
     * Records only the first target that is neither null nor the player, then stops.
     */
    @SubscribeEvent
    public static void onAttackHit(DMZClientEvent.PlayerAttackHit hit) {
        LocalPlayer player = hit.m_91087_();
        if (player == null || hit.getTargets() == null) return;
        for (Entity alvo : hit.getTargets()) {
            if (alvo == null || alvo == player) continue;
            golpe(player.m_19879_(), alvo.m_19879_());
            return;
        }
    }

    /**
     * Lowest priority plus the cancel check means an attack counts only if no other listener
     * cancelled it. It must also be client-side, by the local player, against a living target.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onAttackEntity(AttackEntityEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.isCanceled() || event.getEntity() == null) return;
        if (event.getEntity() != mc.f_91074_ || !event.getEntity().m_9236_().m_5776_()) return;
        Entity alvo = event.getTarget();
        if (alvo instanceof LivingEntity vivo && vivo.m_6084_() && alvo != mc.f_91074_) {
            golpe(mc.f_91074_.m_19879_(), alvo.m_19879_());
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null) {
            limpar();
            return;
        }
        // Entity ids from an old level mean nothing in a new one, so all hits are dropped before
        // tracking resumes.
        if (mc.f_91073_ != nivelVisto) {
            limpar();
            nivelVisto = mc.f_91073_;
        }
        // The attacker is the causing entity of the last damage source. Hits with no such entity,
        // or caused by the player itself, only update hurtAnterior.
        int hurt = player.f_20916_;
        if (hurt > hurtAnterior) {
            DamageSource fonte = player.m_21225_();
            Entity atacante = fonte == null ? null : fonte.m_7639_();
            if (atacante != null && atacante != player) {
                golpe(atacante.m_19879_(), player.m_19879_());
            }
        }
        hurtAnterior = hurt;

        // periodically drop hits older than twice the window
        if (player.f_19797_ % 40 == 0 && !GOLPES.isEmpty()) {
            // With a 5000 ms window at time 60000, entries below 50000 are dropped; the pruning
            // runs only when the player's tick count is a multiple of 40.
            long limite = Util.m_137550_() - 2L * janelaMs();
            GOLPES.int2LongEntrySet().removeIf(e -> e.getLongValue() < limite);
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        limpar();
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            event.enqueueWork(() -> FightClientNet.register(1, EmLuta::reacao));
        }
    }

    /**
     * Negative ids are skipped, so one side can be recorded alone. Resetting cacheTick makes the
     * next motivoLocal see the hit at once instead of waiting for the next tick.
     */
    private static void golpe(int atacante, int vitima) {
        long agora = Util.m_137550_();
        if (atacante >= 0) GOLPES.put(atacante, agora);
        if (vitima >= 0) GOLPES.put(vitima, agora);
        LocalPlayer eu = Minecraft.m_91087_().f_91074_;
        if (eu != null) {
            if (atacante == eu.m_19879_()) dadoMs = agora;
            if (vitima == eu.m_19879_()) recebidoMs = agora;
        }
        cacheTick = Long.MIN_VALUE;
    }

    /**
     * The later of the dealt and received times, or -1 if neither has happened.
     */
    private static long ultimoGolpeLocal() {
        return Math.max(dadoMs, recebidoMs);
    }

    private static void limpar() {
        GOLPES.clear();
        recebidoMs = -1L;
        dadoMs = -1L;
        hurtAnterior = 0;
        nivelVisto = null;
        cacheTick = Long.MIN_VALUE;
        cacheMotivo = EmLutaRegras.Motivo.FORA;
    }

    /**
     * travado, sessao and acaoDaArma all turn a RuntimeException or LinkageError from the other
     * subsystem into false, so a missing or failing subsystem only removes that one reason.
     */
    private static boolean travado() {
        try {
            return LockOnEvent.validLockedTarget() != null;
        } catch (RuntimeException | LinkageError ignorado) {
            return false;
        }
    }

    private static boolean sessao() {
        try {
            return ChampionsCombatClientState.isLocalParticipant();
        } catch (RuntimeException | LinkageError ignorado) {
            return false;
        }
    }

    /**
     * A weapon action needs a nonzero weapon state and ArmasCliente.donoLocal() to hold.
     */
    private static boolean acaoDaArma() {
        try {
            ArmasCorpo corpo = ArmasCliente.corpoLocal();
            return corpo != null && corpo.L != null && corpo.L.estado != 0
                    && ArmasCliente.donoLocal();
        } catch (RuntimeException | LinkageError ignorado) {
            return false;
        }
    }
}
