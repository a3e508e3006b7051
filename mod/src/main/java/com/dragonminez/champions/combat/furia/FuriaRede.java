package com.dragonminez.champions.combat.furia;

import com.dragonminez.champions.fight.FightNet;
import com.dragonminez.champions.fight.FightSceneS2C;
import com.dragonminez.champions.fusion.FusionControls;
import com.dragonminez.common.network.NetworkHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Replication of unified Furia state to clients, sent as Fight scene packets
 * in a dedicated session domain. Fusion passengers also receive the state of
 * the body they ride.
 */
public final class FuriaRede {

    /** Session domain for Furia scenes. */
    public static final int CENA = 23;
    public static final int CARGA_INICIO = 1;
    public static final int PROGRESSO = 2;
    public static final int QUEBRA = 3;
    public static final int ROMPANTE = 4;
    public static final int ATIVA = 5;
    public static final int FIM = 6;
    public static final int RECARGA = 7;

    // fill modes.
    public static final int MODO_ENCHENDO = 1;
    public static final int MODO_PARADO = 0;
    public static final int MODO_DECAINDO = -1;

    // end reasons for FIM.
    public static final int FIM_TEMPO = 0;
    public static final int FIM_MORTE = 1;
    public static final int FIM_DIMENSAO = 2;
    public static final int FIM_SAIU = 3;
    public static final int FIM_FUSAO = 4;
    public static final int FIM_DESLIGADA = 5;

    private FuriaRede() {
    }

    /** One scene session per body; the first packet opens it, later ones continue it. */
    private static final class Canal {
        final FightNet.Session sessao;
        /**
         * Stays false until the first packet is built, so exactly one packet per session is an
         * open.
         */
        boolean aberta;

        Canal(LivingEntity corpo) {
            sessao = new FightNet.Session(CENA, UUID.randomUUID(), corpo.m_19879_(), -1);
        }

        FightSceneS2C pacote(LivingEntity corpo, FuriaRegras.Evento e) {
            // Building a packet advances the session whether or not it is ever delivered.
            FightSceneS2C p = aberta
                    ? sessao.next(e.codigo(), e.value(), e.extra(), corpo.m_20182_(), corpo.m_146908_())
                    : sessao.open(e.codigo(), e.value(), e.extra(), corpo.m_20182_(), corpo.m_146908_());
            aberta = true;
            return p;
        }
    }

    /**
     * Keyed by entity UUID. Entries stay until esquecer or limpar removes them.
     */
    private static final Map<UUID, Canal> CANAIS = new HashMap<>();

    // A new session is started when the body's entity id changed.
    private static Canal canal(LivingEntity corpo) {
        Canal c = CANAIS.get(corpo.m_20148_());
        if (c == null || c.sessao.a != corpo.m_19879_()) {
            c = new Canal(corpo);
            CANAIS.put(corpo.m_20148_(), c);
        }
        return c;
    }

    /** The live partner player while {@code corpo} is the corporal body of an
     *  active fusion, else null. */
    static ServerPlayer passageiro(LivingEntity corpo) {
        if (corpo instanceof ServerPlayer p) {
            try {
                if (!FusionControls.body(p)) return null;
                Player outro = FusionControls.partner(p);
                // A partner is only returned when it is a ServerPlayer that is currently a
                // passenger.
                return outro instanceof ServerPlayer sp && FusionControls.passenger(sp) ? sp : null;
            } catch (RuntimeException | LinkageError ignored) {
                // A failed fusion probe means no passenger, so sending still goes ahead.
                return null;
            }
        }
        return null;
    }

    static void enviar(LivingEntity corpo, FuriaRegras.Evento e) {
        if (corpo == null || e == null) return;
        try {
            // The packet is built once and the same instance is sent to every recipient, so the
            // session advances once per event.
            FightSceneS2C p = canal(corpo).pacote(corpo, e);
            ServerPlayer pass = passageiro(corpo);
            // Owner-only events go to the body's own player, the rest to its
            // trackers; the fusion passenger always gets a direct copy.
            if (e.dono()) {
                // An owner-only event on a non-player body reaches no one but a passenger.
                if (corpo instanceof ServerPlayer sp) NetworkHandler.sendToPlayer(p, sp);
            } else {
                FightNet.send(p, corpo, null);
            }
            if (pass != null) NetworkHandler.sendToPlayer(p, pass);
        } catch (RuntimeException ignored) {
        }
    }

    /** Sends the event to one specific player only. Fails silently. */
    static void enviarPara(LivingEntity corpo, FuriaRegras.Evento e, ServerPlayer quem) {
        if (corpo == null || e == null || quem == null) return;
        try {
            // This advances the same session as enviar. If it is the body's first packet, it opens
            // the session for this player only.
            NetworkHandler.sendToPlayer(canal(corpo).pacote(corpo, e), quem);
        } catch (RuntimeException ignored) {
        }
    }

    static void esquecer(UUID corpo) {
        CANAIS.remove(corpo);
    }

    static void limpar() {
        CANAIS.clear();
    }
}
