/*
 * Builds small JSON notices for Kaioshin effects on the server and sends them to clients as
 * MundoAvisoS2C messages of type "kai_fx", with field "k" naming the notice kind. Every public
 * method wraps its work in seguro, which first checks the effect's switch in KaiVisualChave.
 * seguro also logs runtime or linkage failures at debug level, so they never reach game logic.
 * Area notices go through perto to each player in the level near a centre point. prova, provaFim
 * and florescer go only to the given player. Positions and fractions are rounded to two decimals
 * to keep payloads short.
 */
package com.dragonminez.champions.caminho.visual;

import com.dragonminez.champions.mundo.rede.MundoAvisoS2C;
import com.dragonminez.common.network.NetworkHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

public final class KaiVisualRede {

    public static final String TIPO = "kai_fx";
    /**
     * Compared squared in perto, so no square root is taken.
     */
    static final double ALCANCE = 64.0;

    private KaiVisualRede() {
    }

    /**
     * Maps a dimension-plus-rounded-anchor key to the last send time in ms for restaurar's
     * throttle. All access is under this map's own monitor.
     */
    private static final Map<String, Long> ULTIMO = new HashMap<>();

    private static JsonObject j(String k) {
        JsonObject o = new JsonObject();
        o.addProperty("k", k);
        return o;
    }

    private static void pos(JsonObject o, Vec3 v) {
        o.addProperty("x", r2(v.f_82479_));
        o.addProperty("y", r2(v.f_82480_));
        o.addProperty("z", r2(v.f_82481_));
    }

    /**
     * Rounds to two decimals: 3.14159 → 314.159 → 314 → 3.14.
     */
    private static double r2(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    private static void perto(ServerLevel lv, Vec3 c, JsonObject o) {
        String s = o.toString();
        // Payloads over 8000 characters are dropped without sending to anyone.
        if (s.length() > 8000) return;
        for (ServerPlayer p : lv.m_6907_()) {
            // Squared distance against 64² = 4096, so a player exactly 64 blocks away still
            // receives the notice.
            if (p.m_20182_().m_82557_(c) <= ALCANCE * ALCANCE) {
                NetworkHandler.sendToPlayer(new MundoAvisoS2C(TIPO, s), p);
            }
        }
    }

    /**
     * Only RuntimeException and LinkageError are caught; other Errors still propagate. When the
     * switch is off the lambda never runs, so no JSON is built.
     */
    private static void seguro(String efeito, Runnable r) {
        if (!KaiVisualChave.ligado(efeito)) return;
        try {
            r.run();
        } catch (RuntimeException | LinkageError e) {
            LoggerFactory.getLogger("DMZ/VisualKai").debug("aviso {}: {}", efeito, e.toString());
        }
    }

    public static void bencao(Entity aliado) {
        seguro("bencao", () -> {
            JsonObject o = j("ben");
            o.addProperty("e", aliado.m_19879_());
            // The cast assumes the entity lives on the server side.
            perto((ServerLevel) aliado.m_9236_(), aliado.m_20182_(), o);
        });
    }

    public static void barreira(ServerLevel lv, UUID dono, Vec3 c,
                                double raio, long duracaoMs) {
        seguro("barreira", () -> {
            JsonObject o = j("bar");
            o.addProperty("id", dono.toString());
            pos(o, c);
            o.addProperty("r", raio);
            o.addProperty("ms", duracaoMs);
            perto(lv, c, o);
        });
    }

    /**
     * The hit point p goes into the payload, but recipients are chosen by distance from the
     * barrier centre c.
     */
    public static void barreiraGolpe(ServerLevel lv, UUID dono, Vec3 c,
                                     Vec3 p, double vida01) {
        seguro("barreira", () -> {
            JsonObject o = j("barh");
            o.addProperty("id", dono.toString());
            pos(o, p);
            o.addProperty("v", r2(vida01));
            perto(lv, c, o);
        });
    }

    public static void barreiraFim(ServerLevel lv, UUID dono, Vec3 c,
                                   boolean quebrou) {
        seguro("barreira", () -> {
            JsonObject o = j("barf");
            o.addProperty("id", dono.toString());
            o.addProperty("q", quebrou);
            perto(lv, c, o);
        });
    }

    public static void restaurar(ServerLevel lv, Vec3 ancora, double carga) {
        seguro("restaurar", () -> {
            // The key joins the dimension id and the rounded anchor: anchor (10.4, 64.6, -3.5)
            // gives "…@10,65,-3", because Math.round(-3.5) is -3.
            String chave = lv.m_46472_().m_135782_() + "@" + Math.round(ancora.f_82479_) + "," + Math.round(ancora.f_82480_) + "," + Math.round(ancora.f_82481_);
            long agora = System.currentTimeMillis();
            // At most one notice per anchor per second.
            synchronized (ULTIMO) {
                Long u = ULTIMO.get(chave);
                // A repeat for the same key within 1000 ms returns without sending.
                if (u != null && agora - u < 1000) return;
                // Past 256 keys the whole map is cleared, so every anchor's throttle restarts at
                // once.
                if (ULTIMO.size() > 256) ULTIMO.clear();
                ULTIMO.put(chave, agora);
            }
            JsonObject o = j("res");
            pos(o, ancora);
            o.addProperty("c", r2(carga));
            perto(lv, ancora, o);
        });
    }

    public static void cura(Entity alvo, long canalMs) {
        seguro("cura", () -> {
            JsonObject o = j("cura");
            o.addProperty("e", alvo.m_19879_());
            o.addProperty("ms", canalMs);
            perto((ServerLevel) alvo.m_9236_(), alvo.m_20182_(), o);
        });
    }

    public static void curaPulso(Entity alvo) {
        seguro("cura", () -> {
            JsonObject o = j("curaf");
            o.addProperty("e", alvo.m_19879_());
            perto((ServerLevel) alvo.m_9236_(), alvo.m_20182_(), o);
        });
    }

    public static void prova(ServerPlayer p,
                             Vec3 semente, double integ01,
                             List<Vec3> pilares,
                             float[] prog, List<Vec3> focos,
                             int canal) {
        seguro("prova", () -> {
            JsonObject o = j("prova");
            pos(o, semente);
            o.addProperty("i", r2(integ01));
            o.addProperty("c", canal);
            JsonArray pa = new JsonArray();
            for (int i = 0; i < pilares.size(); i++) {
                Vec3 v = pilares.get(i);
                JsonArray q = new JsonArray();
                q.add(r2(v.f_82479_));
                q.add(r2(v.f_82480_));
                q.add(r2(v.f_82481_));
                // Each pillar becomes [x, y, z, progress], with progress 0 when prog is shorter
                // than pilares.
                q.add(r2(i < prog.length ? prog[i] : 0.0));
                pa.add(q);
            }
            o.add("p", pa);
            JsonArray fa = new JsonArray();
            // Only the first 48 foci are sent.
            for (int i = 0; i < Math.min(48, focos.size()); i++) {
                Vec3 v = focos.get(i);
                JsonArray q = new JsonArray();
                q.add(r2(v.f_82479_));
                q.add(r2(v.f_82480_));
                q.add(r2(v.f_82481_));
                fa.add(q);
            }
            o.add("f", fa);
            // Unlike perto, this direct send has no 8000-character limit.
            NetworkHandler.sendToPlayer(new MundoAvisoS2C(TIPO, o.toString()), p);
        });
    }

    public static void provaFim(ServerPlayer p) {
        seguro("prova", () ->
                NetworkHandler.sendToPlayer(new MundoAvisoS2C(TIPO, j("provaf").toString()), p));
    }

    public static void florescer(ServerPlayer p,
                                 Vec3 semente) {
        seguro("prova", () -> {
            JsonObject o = j("flor");
            pos(o, semente);
            NetworkHandler.sendToPlayer(new MundoAvisoS2C(TIPO, o.toString()), p);
        });
    }

    public static void promocao(ServerPlayer p) {
        seguro("promocao", () -> {
            JsonObject o = j("promo");
            // Carries both the network entity id and the UUID of the promoted player.
            o.addProperty("e", p.m_19879_());
            o.addProperty("eu", p.m_20148_().toString());
            perto(p.m_284548_(), p.m_20182_(), o);
        });
    }
}
