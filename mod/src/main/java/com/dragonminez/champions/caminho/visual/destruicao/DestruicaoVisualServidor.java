/*
 * Builds small JSON messages describing destruction effects and sends them as packet type TIPO,
 * which the client's receber consumes. Each public entry checks the shared config through liga,
 * fills in fx, id and position with base, and adds size where the effect needs it. Most messages
 * go to every player within ALCANCE of the source, but Eco Hakai goes only to the given player.
 * Aura pulses are throttled per player UUID.
 */
package com.dragonminez.champions.caminho.visual.destruicao;

import com.dragonminez.champions.bosses.rede.BossesRede;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.slf4j.LoggerFactory;

/**
 * Envia aos clientes os eventos visuais da destruição, cada um ligado individualmente
 * pela configuração.
 */
public final class DestruicaoVisualServidor {

    private DestruicaoVisualServidor() {
    }

    /**
     * Must equal the type the client registers with BossesCliente.aoReceber, or its packets are
     * never handled.
     */
    public static final int TIPO = 41;
    /**
     * Radius in blocks, compared squared against squared distance, so 48 becomes 2304.
     */
    public static final double ALCANCE = 48.0;
    /**
     * The client restarts an aura after a 3600 ms gap, so pulses at this interval keep one aura
     * continuous.
     */
    static final long AURA_INTERVALO_MS = 1500;
    /**
     * Keyed by player UUID and concurrent for access from several threads. Entries are never
     * removed here.
     */
    private static final Map<UUID, Long> ULTIMA_AURA = new ConcurrentHashMap<>();

    public static void hakai(Entity alvo) {
        if (alvo == null || !liga("hakai")) return;
        JsonObject o = base("destruicao.hakai", alvo);
        o.addProperty("alt", alvo.m_20206_());
        o.addProperty("larg", alvo.m_20205_());
        enviarPerto(alvo, o);
    }

    public static void aura(ServerPlayer p) {
        if (p == null || !liga("aura")) return;
        long agora = System.currentTimeMillis();
        Long ult = ULTIMA_AURA.get(p.m_20148_());
        // For example, with the last pulse at 1000 ms, a call at 2000 ms is 1000 ms later, under
        // 1500, so it is dropped. A call at 2500 ms is sent and becomes the new last time.
        if (!pulsoLiberado(ult, agora)) return;
        ULTIMA_AURA.put(p.m_20148_(), agora);
        enviarPerto(p, base("destruicao.aura", p));
    }

    static boolean pulsoLiberado(Long ultimo, long agora) {
        return ultimo == null || agora - ultimo >= AURA_INTERVALO_MS;
    }

    public static void ecoHakai(ServerPlayer p, Entity eco) {
        if (p == null || eco == null || !liga("ecoHakai")) return;
        JsonObject o = base("destruicao.eco_hakai", eco);
        o.addProperty("alt", eco.m_20206_());
        // Sent only to p rather than to players near the Eco.
        BossesRede.enviarCompartilhado(p, TIPO, o.toString());
    }


    public static void promocao(ServerPlayer p) {
        if (p == null || !liga("promocao")) return;
        enviarPerto(p, base("destruicao.promocao", p));
    }

    /** Verdadeiro quando o visual do Eco Hakai está ligado. */
    public static boolean semFogoNoEco() {
        return liga("ecoHakai");
    }

    /**
     * A failure while loading the config counts as the effect being off.
     */
    private static boolean liga(String k) {
        try {
            return DestruicaoVisualConfig.get().liga(k);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static JsonObject base(String fx, Entity e) {
        JsonObject o = new JsonObject();
        o.addProperty("fx", fx);
        o.addProperty("id", e.m_19879_());
        o.addProperty("x", e.m_20185_());
        o.addProperty("y", e.m_20186_());
        o.addProperty("z", e.m_20189_());
        return o;
    }

    private static void enviarPerto(Entity origem, JsonObject o) {
        try {
            // Only server levels have players to send to, and any other level sends nothing. Send
            // errors are logged rather than thrown to the caller.
            if (!(origem.m_9236_() instanceof ServerLevel nivel)) return;
            String json = o.toString();
            double alcanceQuadrado = ALCANCE * ALCANCE;
            for (ServerPlayer q : nivel.m_6907_()) {
                if (q.m_20280_(origem) <= alcanceQuadrado) {
                    BossesRede.enviarCompartilhado(q, TIPO, json);
                }
            }
        } catch (RuntimeException | LinkageError f) {
            LoggerFactory.getLogger("DMZ/Caminho").warn("visual destruição: {}", f.toString());
        }
    }
}
