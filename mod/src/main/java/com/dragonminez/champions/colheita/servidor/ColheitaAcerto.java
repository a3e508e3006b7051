/*
 * Sends hit feedback to players during a boss fight. On each hit in the fight stage, it moves that
 * player's floating combat number to the point on the boss they are looking at. At most as often
 * as ColheitaAcertoCalc.podeEnviar allows, it also sends an "acerto" packet with boss health and
 * hit strength. On a volley, it broadcasts a "salva_acerto" packet to nearby event players and
 * shows the total privately to each listed player. Floating-text calls go through an optional API
 * that is looked up by reflection on first use; if that lookup fails, those calls do nothing.
 */
package com.dragonminez.champions.colheita.servidor;

import com.dragonminez.champions.colheita.comum.ColheitaAcertoCalc;
import com.dragonminez.champions.colheita.rede.ColheitaChefeS2C;
import com.dragonminez.common.network.NetworkHandler;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class ColheitaAcerto {

    private ColheitaAcerto() {}

    /**
     * Enabled unless the system property equals "false" in any letter case; it is read once when
     * the class loads.
     */
    static final boolean LIGADO = !"false".equalsIgnoreCase(
            System.getProperty("dragonminez.champions.colheita.acerto", "true"));

    /**
     * Holds the last send time in milliseconds for each player UUID and throttles "acerto"
     * packets; limpar empties it.
     */
    static final Map<UUID, Long> ULTIMO = new HashMap<>();

    static void limpar() { ULTIMO.clear(); }

    static void golpe(ColheitaChefes.Luta luta, ServerPlayer p, double dano) {
        if (!LIGADO || luta == null || luta.boss == null || p == null) return;
        if (luta.etapa != ColheitaChefes.Etapa.LUTA) return;
        try {
            Vec3 em = ponto(luta.boss, p);
            // The number is moved on every hit, before the throttle check, so only the packet is
            // rate-limited.
            numeroNoPonto(p, luta.boss, em, false);

            long agora = System.currentTimeMillis();
            Long ultimo = ULTIMO.get(p.m_20148_());
            // A player with no entry passes 0 as the last send time.
            if (!ColheitaAcertoCalc.podeEnviar(ultimo == null ? 0 : ultimo, agora)) return;
            ULTIMO.put(p.m_20148_(), agora);
            // Once more than 512 players are tracked, the whole map is emptied, which resets
            // throttling for everyone.
            if (ULTIMO.size() > 512) ULTIMO.clear();

            JsonObject d = new JsonObject();
            d.add("em", ColheitaChefes.vec(em));
            d.addProperty("v", com.dragonminez.champions.colheita.comum.ColheitaAcertoCalc.vida4(luta.vida()));
            d.addProperty("forte", com.dragonminez.champions.colheita.comum.ColheitaAcertoCalc.forte(dano));
            NetworkHandler.sendToPlayer(pacote(luta, "acerto", d), p);
        } catch (RuntimeException | LinkageError e) {
            com.dragonminez.champions.colheita.servidor.ColheitaConfig.LOG.debug("[Colheita] hit feedback: {}", e.toString());
        }
    }

    static void salva(MinecraftServer server, ColheitaChefes.Luta luta, BigDecimal total,
                      Collection<UUID> piores, boolean quebra) {
        if (!LIGADO || server == null || luta == null || luta.boss == null) return;
        // A null, zero or negative total sends nothing.
        if (total == null || total.signum() <= 0) return;
        try {
            // Picks a point at 55% of the boss's height above its position; a height of 2.0 gives
            // 1.1 above the feet.
            Vec3 busto = luta.boss.m_20182_().m_82520_(0, luta.boss.m_20206_() * 0.55, 0);
            JsonObject d = new JsonObject();
            d.add("em", ColheitaChefes.vec(busto));
            d.addProperty("v", com.dragonminez.champions.colheita.comum.ColheitaAcertoCalc.vida4(luta.vida()));
            d.addProperty("forte", true);
            d.addProperty("quebra", quebra);
            ColheitaChefeS2C pacote = pacote(luta, "salva_acerto", d);
            // One packet object is built and sent to each event player within 160 blocks.
            for (ServerPlayer p : ColheitaChefes.noEvento(server, luta))
                if (ColheitaChefes.perto(p, luta, 160.0))
                    NetworkHandler.sendToPlayer(pacote, p);

            // Turns 1500.00 into "1500" and keeps the text out of scientific notation such as
            // "1.5E+3".
            String texto = total.stripTrailingZeros().toPlainString();
            for (UUID id : piores) {
                ServerPlayer p = server.m_6846_().m_11259_(id);
                // The number is moved only when the private text was shown, and only through the
                // by-name call (soNomeado true).
                if (p != null && p.m_9236_() == luta.boss.m_9236_()
                        && numeroPrivado(p, luta.boss, texto))
                    numeroNoPonto(p, luta.boss, ponto(luta.boss, p), true);
            }
        } catch (RuntimeException | LinkageError e) {
            com.dragonminez.champions.colheita.servidor.ColheitaConfig.LOG.debug("[Colheita] volley feedback: {}", e.toString());
        }
    }

    /**
     * Adds the effect name, the boss entity id and the payload d to the fight's base JSON, then
     * sends the result as a string.
     */
    static ColheitaChefeS2C pacote(ColheitaChefes.Luta luta, String fx, JsonObject d) {
        JsonObject p = ColheitaChefes.base(luta);
        p.addProperty("fx", fx);
        p.addProperty("ent", luta.boss.m_19879_());
        p.add("d", d);
        return new ColheitaChefeS2C(2, p.toString());
    }

    /**
     * Passes the boss bounding box, the player's eye position and the look direction to
     * ColheitaAcertoCalc.ponto, which returns x, y and z in an array.
     */
    static Vec3 ponto(LivingEntity boss, ServerPlayer p) {
        AABB a = boss.m_20191_();
        Vec3 olhos = p.m_146892_();
        Vec3 ver = p.m_20154_();
        double[] v = com.dragonminez.champions.colheita.comum.ColheitaAcertoCalc.ponto(
                a.f_82288_, a.f_82289_, a.f_82290_, a.f_82291_, a.f_82292_, a.f_82293_,
                olhos.f_82479_, olhos.f_82480_, olhos.f_82481_,
                ver.f_82479_, ver.f_82480_, ver.f_82481_);
        return new Vec3(v[0], v[1], v[2]);
    }

    /**
     * Once procurou is set, the methods stay as they were first found, or null, and are never
     * looked up again.
     */
    private static boolean procurou;
    private static Method posGlobal;
    private static Method posNome;
    private static Method privado;

    // Optional floating-text integration, resolved reflectively once.
    private static void procurar() {
        if (procurou) return;
        procurou = true;
        try {
            Class<?> api = Class.forName("com.dbchampions.core.api.ChampionsFloatingTextApi");
            posGlobal = api.getMethod("updatePositionGlobal",
                    String.class, String.class, double.class, double.class, double.class);
            posNome = api.getMethod("updatePositionByName",
                    String.class, String.class, String.class, double.class, double.class, double.class);
        } catch (ReflectiveOperationException | LinkageError e) {
            // Both are cleared together, so posNome is non-null whenever posGlobal is, which
            // numeroNoPonto relies on.
            posGlobal = null;
            posNome = null;
        }
        try {
            Class<?> svc = Class.forName("com.dbchampions.core.server.visual.CombatFloatingTextService");
            privado = svc.getMethod("committedPrivado",
                    LivingEntity.class, LivingEntity.class, String.class, String.class);
        } catch (ReflectiveOperationException | LinkageError e) {
            privado = null;
        }
    }

    /**
     * Ties the number to the attacker and boss pair; entity ids 12 and 40 give
     * "champions:combat_12_40".
     */
    static String idNumero(LivingEntity a, LivingEntity b) {
        return "champions:combat_" + a.m_19879_() + "_" + b.m_19879_();
    }

    static void numeroNoPonto(ServerPlayer p, LivingEntity boss, Vec3 em, boolean soNomeado) {
        procurar();
        // Only posGlobal is checked, because posNome is always resolved or cleared along with it.
        if (posGlobal == null) return;
        String id = idNumero(p, boss);
        String mundo = boss.m_9236_().m_46472_().m_135782_().toString();
        try {
            // With soNomeado set, the global update is skipped and only the copy addressed by the
            // player's profile name moves.
            if (!soNomeado) posGlobal.invoke(null, id, mundo, em.f_82479_, em.f_82480_, em.f_82481_);
            posNome.invoke(null, p.m_36316_().getName(), id, mundo, em.f_82479_, em.f_82480_, em.f_82481_);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
    }

    static boolean numeroPrivado(ServerPlayer p, LivingEntity boss, String texto) {
        procurar();
        if (privado == null) return false;
        try {
            // A fresh random UUID is passed on each call, and any result other than Boolean.TRUE
            // counts as not shown.
            return Boolean.TRUE.equals(privado.invoke(null, p, boss, texto, UUID.randomUUID().toString()));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return false;
        }
    }
}
