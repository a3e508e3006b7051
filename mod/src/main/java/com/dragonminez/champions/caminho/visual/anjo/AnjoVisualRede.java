package com.dragonminez.champions.caminho.visual.anjo;

import com.dragonminez.champions.mundo.rede.MundoAvisoS2C;
import com.dragonminez.common.network.NetworkHandler;
import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

/**
 * Avisos (S2C) dos efeitos visuais do caminho do Anjo. O servidor só diz o tipo ({@code k}), QUEM ({@code e}),
 * as posições ({@code ax,ay,az} e, quando houver, {@code bx,by,bz}, arredondadas a centésimos) e, quando couber,
 * o ALVO ({@code alvo}); o desenho é resolvido no cliente.
 */
public final class AnjoVisualRede {

    public static final String TIPO = "anjo_fx";
    static final double ALCANCE = 64.0;

    private AnjoVisualRede() {}

    private static JsonObject j(String k, Entity e) {
        JsonObject o = new JsonObject();
        o.addProperty("k", k);
        o.addProperty("e", e.m_19879_());
        return o;
    }

    private static void pos(JsonObject o, String p, Vec3 v) {
        o.addProperty(p + "x", r2(v.f_82479_));
        o.addProperty(p + "y", r2(v.f_82480_));
        o.addProperty(p + "z", r2(v.f_82481_));
    }

    /**
     * Rounds to hundredths, e.g. 3.14159 becomes 3.14, so every coordinate sent has at most two
     * decimals.
     */
    private static double r2(double v) { return Math.round(v * 100.0) / 100.0; }

    private static void perto(ServerLevel lv, Vec3 c, JsonObject o) {
        // Serialized once and the same string is sent to every recipient.
        String s = o.toString();
        for (ServerPlayer p : lv.m_6907_()) {
            // Compares squared distances, so the limit is 64 × 64 = 4096 and no square root is
            // needed.
            if (p.m_20182_().m_82557_(c) <= ALCANCE * ALCANCE) {
                NetworkHandler.sendToPlayer(new MundoAvisoS2C(TIPO, s), p);
            }
        }
    }

    /**
     * Does nothing if the config key is off. Runtime errors and linkage errors are logged at debug
     * level and swallowed, so a failed visual never interrupts the caller.
     */
    private static void seguro(String chave, Runnable r) {
        if (!AnjoVisualConfig.liga(chave)) return;
        try {
            r.run();
        } catch (RuntimeException | LinkageError ex) {
            LoggerFactory.getLogger("DMZ/VisualAnjo").debug("aviso {}: {}", chave, ex.toString());
        }
    }

    /** Passagem: origem e destino, avisado aos jogadores perto do destino. */
    public static void passo(ServerPlayer p, Vec3 de, Vec3 para) {
        seguro("passo", () -> {
            JsonObject o = j("passo", p);
            pos(o, "a", de);
            pos(o, "b", para);
            // The radius is centred on the destination, so players near only the origin get
            // nothing.
            perto(p.m_284548_(), para, o);
        });
    }

    /** Instinto de Anjo: efeito na posição do ANJO. */
    public static void instinto(ServerPlayer p) {
        seguro("instinto", () -> {
            JsonObject o = j("inst", p);
            pos(o, "a", p.m_20182_());
            perto(p.m_284548_(), p.m_20182_(), o);
        });
    }

    /** Rebobinar: ponto de partida e destino, avisado aos jogadores perto do destino. */
    public static void rebobinar(ServerPlayer p, Vec3 de, Vec3 para) {
        seguro("rebobinar", () -> {
            JsonObject o = j("reb", p);
            pos(o, "a", de);
            pos(o, "b", para);
            perto(p.m_284548_(), para, o);
        });
    }

    /** Espada da Guarda: efeito sobre o jogador. */
    public static void guarda(ServerPlayer p) {
        // Shares the "julgamento" key with sentenca, so one switch controls both.
        seguro("julgamento", () -> perto(p.m_284548_(), p.m_20182_(), j("guarda", p)));
    }

    /** Espada da Sentença: efeito até o agressor; {@code pvp} distingue sentença contra jogador de
     *  sentença contra monstro. */
    public static void sentenca(ServerPlayer p, LivingEntity agressor, boolean pvp) {
        seguro("julgamento", () -> {
            JsonObject o = j("sent", p);
            o.addProperty("alvo", agressor.m_19879_());
            o.addProperty("pvp", pvp);
            perto(p.m_284548_(), p.m_20182_(), o);
        });
    }

    /** Prova de Anjo — ENTRADA: avisado só ao provado, com o patrono como alvo quando houver. */
    public static void provaEntrada(ServerPlayer p, net.minecraft.world.entity.Entity patrono) {
        seguro("provacao", () -> {
            JsonObject o = j("entrada", p);
            // "alvo" is left out entirely when there is no patrono.
            if (patrono != null) o.addProperty("alvo", patrono.m_19879_());
            // Sent only to p, not to nearby players.
            NetworkHandler.sendToPlayer(new MundoAvisoS2C(TIPO, o.toString()), p);
        });
    }

    /** Prova de Anjo — VITÓRIA: avisado só ao provado, com o patrono como alvo quando houver. */
    public static void provaVitoria(ServerPlayer p, net.minecraft.world.entity.Entity patrono) {
        seguro("provacao", () -> {
            JsonObject o = j("vit", p);
            if (patrono != null) o.addProperty("alvo", patrono.m_19879_());
            NetworkHandler.sendToPlayer(new MundoAvisoS2C(TIPO, o.toString()), p);
        });
    }

    /** Promoção do Anjo: efeito visual avisado aos jogadores próximos. */
    public static void promocao(ServerPlayer p) {
        seguro("promocao", () -> perto(p.m_284548_(), p.m_20182_(), j("promo", p)));
    }
}
