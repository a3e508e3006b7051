/*
 * Builds boss visual-effect snapshots and sends them on network channel 3. publicar keeps the
 * latest visual per event and effect and broadcasts it. Players who log in or change dimension get
 * every stored, unexpired visual again. fim drops an event's stored visuals and broadcasts a "fim"
 * marker, while enviar sends to one player without storing anything.
 */
package com.dragonminez.champions.bosses.luta;

import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.comum.BossFxVisao;
import com.dragonminez.champions.bosses.rede.BossesRede;
import com.dragonminez.champions.bosses.servidor.BossesServico;
import com.dragonminez.champions.bosses.servidor.EventoBoss;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class MundoFxServico {

    private MundoFxServico() {}

    private record Ativo(BossFxVisao v, JsonObject extra) {}

    /**
     * Keyed by "eventoId|fx", so a newer visual for the same event and effect replaces the older
     * one; insertion order sets the resend order.
     */
    private static final Map<String, Ativo> ATIVOS = new LinkedHashMap<>();

    /**
     * Fills defaults from the event: an empty dimension without a level and unset coordinates
     * without a centre. Callers may overwrite any field afterwards.
     */
    public static BossFxVisao novo(EventoBoss ev, String fx, long inicioMs, long duracaoMs) {
        BossFxVisao v = new BossFxVisao();
        v.eventoId = ev.id;
        v.fx = fx;
        v.dim = ev.nivel == null ? "" : ev.nivel.m_46472_().m_135782_().toString();
        if (ev.centro != null) {
            v.x = ev.centro.f_82479_;
            v.y = ev.centro.f_82480_;
            v.z = ev.centro.f_82481_;
        }
        v.raio = ev.raioZona;
        v.inicioMs = inicioMs;
        v.duracaoMs = duracaoMs;
        return v;
    }

    public static void publicar(BossFxVisao v, JsonObject extra) {
        if (!BossesChave.ligada()) return;
        // Expired entries are pruned before the new one is stored.
        limparVencidos(BossesServico.agoraMs());
        ATIVOS.put(v.eventoId + "|" + v.fx, new Ativo(v, extra));
        BossesRede.paraTodos(3, json(v, extra));
    }

    public static void enviar(ServerPlayer p, BossFxVisao v, JsonObject extra) {
        BossesRede.enviar(p, 3, json(v, extra));
    }

    public static void tirar(String eventoId, String fx) {
        ATIVOS.remove(eventoId + "|" + fx);
    }

    public static void fim(EventoBoss ev) {
        String pre = ev.id + "|";
        ATIVOS.keySet().removeIf(k -> k.startsWith(pre));
        if (BossesChave.ligada()) {
            // The marker is a zero-duration "fim" visual with an empty extra, sent to everyone.
            BossesRede.paraTodos(3, json(novo(ev, "fim", BossesServico.agoraMs(), 0), new JsonObject()));
        }
    }

    static String json(BossFxVisao v, JsonObject extra) {
        // The given extra is changed in place: agoraMs is overwritten on each call with the
        // current time, and the result is written into v.extra. A null extra gets a fresh object.
        JsonObject corpo = extra == null ? new JsonObject() : extra;
        corpo.addProperty("agoraMs", BossesServico.agoraMs());
        v.extra = corpo.toString();
        return BossesRede.json(v);
    }

    private static void limparVencidos(long agora) {
        Iterator<Ativo> it = ATIVOS.values().iterator();
        while (it.hasNext()) {
            BossFxVisao v = it.next().v();
            // A duration of 0 or less never expires, so it leaves only through tirar, fim or
            // shutdown. A start of 1000 with duration 500 is kept through 1500 and removed after
            // that.
            if (v.duracaoMs > 0 && agora > v.inicioMs + v.duracaoMs) it.remove();
        }
    }

    private static void reenviar(ServerPlayer p) {
        if (!BossesChave.ligada() || ATIVOS.isEmpty()) return;
        long agora = BossesServico.agoraMs();
        limparVencidos(agora);
        for (Ativo a : ATIVOS.values()) enviar(p, a.v(), a.extra());
    }

    @SubscribeEvent
    public static void entrou(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) reenviar(p);
    }

    @SubscribeEvent
    public static void mudouDeMundo(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) reenviar(p);
    }

    @SubscribeEvent
    public static void parou(ServerStoppedEvent e) {
        ATIVOS.clear();
    }

    static int ativos() {
        return ATIVOS.size();
    }
}
