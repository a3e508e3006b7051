/*
 * Lets a session's boss shot hurt a player only down to a health floor while that player is still
 * in the first-hit window, and tells the player about it. avisos warns each player once shortly
 * before s.proximoTiro. mirou records when a player was aimed at. acertar runs the shot with the
 * static protegido and pisoAgora set, so that teto, if called while the Runnable runs, caps damage
 * to that player. Per-session state lives in Aula objects kept in AULAS under s.chave. Quest
 * start, fail and completion events drop one entry, and server stop clears everything.
 */
package com.dragonminez.champions.sagarof.lutas;

import com.dragonminez.champions.bossfight.BossFightDef;
import com.dragonminez.champions.bossfight.BossFightDefs;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class PrimeiroRaio {

    static final String TECLA = "key.dragonminez.dash_key";
    static final String ANTES = "aula.raio.antes";
    static final String ACERTOU = "aula.raio.acertou";

    private PrimeiroRaio() {}

    /**
     * ler returns DESLIGADA for a null object. Otherwise ativo defaults to true, piso is clamped
     * to 0.01..1 and antesS to 0.5..5 seconds, then turned into ms, so antesS 2.5 gives 2500.
     */
    public record Regras(boolean ativo, double piso, long antesMs) {
        public static final Regras DESLIGADA = new Regras(false, 0.25, 2500L);
        public static Regras ler(JsonObject ext) {
            if (ext == null) return DESLIGADA;
            return new Regras(RofLutas.b(ext, "ativo", true),
                    RofLutas.faixa(RofLutas.d(ext, "piso", 0.25), 0.01, 1.0),
                    (long) (RofLutas.faixa(RofLutas.d(ext, "antesS", 2.5), 0.5, 5.0) * 1000));
        }
    }

    /**
     * Per-session record keyed by player UUID. salvas holds the first time noted for a player and
     * pisos the floor fixed on the first protected hit; avisados and acertados make the warning
     * and the hit message fire once each.
     */
    public static final class Aula {
        private final Map<UUID, Long> salvas = new HashMap<>();
        private final Map<UUID, BigDecimal> pisos = new HashMap<>();

        private final Set<UUID> avisados = new HashSet<>();

        private final Set<UUID> acertados = new HashSet<>();

        public boolean falta(UUID jogador) { return !salvas.containsKey(jogador); }

        /**
         * Warns only players with no time in salvas, and Set.add returning false stops a second
         * warning.
         */
        public boolean avisar(UUID jogador) { return falta(jogador) && avisados.add(jogador); }

        /**
         * putIfAbsent keeps the earliest time, so later aims do not move it.
         */
        public void mirar(UUID jogador, long quando) { salvas.putIfAbsent(jogador, quando); }

        /**
         * Records quando if no time exists yet, then protects only when the stored time equals
         * quando, so a player aimed at in an earlier ms through mirar is not protected at a later
         * hit.
         */
        public boolean protege(UUID jogador, long quando) {
            salvas.putIfAbsent(jogador, quando);
            return salvas.get(jogador) == quando;
        }

        /**
         * The floor is fixed on the first call and reused. Health 1000 with frac 0.25 gives 250,
         * and later calls return 250 whatever vidaAgora is; negative health counts as zero.
         */
        public BigDecimal piso(UUID jogador, BigDecimal vidaAgora, double frac) {
            return pisos.computeIfAbsent(jogador,
                    k -> vidaAgora.max(BigDecimal.ZERO).multiply(BigDecimal.valueOf(frac)));
        }

        public boolean acertou(UUID jogador) { return acertados.add(jogador); }
    }

    public static boolean soEnsina(Regras regras, Aula aula, UUID jogador, long agora) {
        return regras.ativo() && aula.protege(jogador, agora);
    }

    /**
     * Allows at most vida minus piso, never below zero: vida 1000, iria 900, piso 250 gives
     * min(900, 750) = 750, while vida 200 gives 0.
     */
    public static BigDecimal limitar(BigDecimal vida, BigDecimal iria, BigDecimal piso) {
        return iria.min(vida.subtract(piso).max(BigDecimal.ZERO));
    }

    /**
     * Static and shared by all sessions; protegido and pisoAgora are non-null only while acertar
     * runs a protected shot.
     */
    private static final Map<String, Aula> AULAS = new HashMap<>();
    private static ServerPlayer protegido;
    private static BigDecimal pisoAgora;

    /**
     * Replays always get DESLIGADA. Otherwise a registered BossFightDef with the same id is
     * preferred over the session's own def, and the rules come from its
     * extras.mecanicas.primeiroRaio.
     */
    static Regras regras(RofSessoes.Sessao s) {
        if (RofLutas.ehReprise(s.def.id)) return Regras.DESLIGADA;
        BossFightDef d = BossFightDefs.porId(s.def.id);
        return Regras.ler(RofLutas.obj(RofLutas.obj((d == null ? s.def : d).extras, "mecanicas"), "primeiroRaio"));
    }

    private static Aula aula(RofSessoes.Sessao s) {
        return AULAS.computeIfAbsent(s.chave, k -> new Aula());
    }

    static void avisos(RofSessoes.Sessao s, List<ServerPlayer> allPlayers, long agora) {
        Regras r = regras(s);
        // Example: proximoTiro 10000 and antesMs 2500 start warnings at agora 7500. With no mobs
        // nothing is sent.
        if (!r.ativo() || s.mobs.isEmpty() || agora < s.proximoTiro - r.antesMs()) return;
        for (ServerPlayer p : allPlayers) {
            if (aula(s).avisar(p.m_20148_())) {
                RofSessoes.falar(s, List.of(p), "meio");
                texto(p, ANTES, ChatFormatting.GOLD);
            }
        }
    }

    static void mirou(RofSessoes.Sessao s, ServerPlayer alvo, long agora) {
        if (regras(s).ativo()) aula(s).mirar(alvo.m_20148_(), agora);
    }

    static void acertar(RofSessoes.Sessao s, ServerPlayer alvo, long agora, Runnable atirar) {
        Regras r = regras(s);
        // Unprotected shots run unchanged.
        if (!r.ativo() || !soEnsina(r, aula(s), alvo.m_20148_(), agora)) {
            atirar.run();
            return;
        }
        // The previous values are saved and restored in finally, so a nested acertar or an
        // exception from the shot leaves the outer state in place.
        ServerPlayer salvoP = protegido;
        BigDecimal salvoPiso = pisoAgora;
        protegido = alvo;
        BigDecimal agoraHp = ChampionsExactHealthService.current(alvo);
        pisoAgora = aula(s).piso(alvo.m_20148_(), agoraHp, r.piso());
        try {
            atirar.run();
        } finally {
            protegido = salvoP;
            pisoAgora = salvoPiso;
        }
        // The hit message goes out once per player, and only if health actually dropped during the
        // shot.
        if (ChampionsExactHealthService.current(alvo).compareTo(agoraHp) < 0
                && aula(s).acertou(alvo.m_20148_())) {
            texto(alvo, ACERTOU, ChatFormatting.YELLOW);
        }
    }

    /**
     * Only the protected entity, matched by identity, is capped: iria goes into limitar as the
     * health and dragao as the amount. Every other entity gets dragao back.
     */
    public static BigDecimal teto(LivingEntity alvo, BigDecimal iria, BigDecimal dragao) {
        return protegido != null && alvo == protegido ? limitar(iria, dragao, pisoAgora) : dragao;
    }

    private static void texto(ServerPlayer player, String chave, ChatFormatting cor) {
        player.m_5661_(Component.m_237110_("rof.lutas." + chave,
                Component.m_237117_(TECLA)).m_130940_(cor), true);
    }

    /**
     * Removes the Aula keyed by quest key and player UUID joined with '|'. A null player or an
     * empty map does nothing.
     */
    private static void zerar(DMZEvent.QuestLifecycleEvent e) {
        if (e.getPlayer() == null || AULAS.isEmpty()) return;
        AULAS.remove(e.getQuestKey() + "|" + e.getPlayer().m_20148_());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void comecou(DMZEvent.QuestStartEvent e) { zerar(e); }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void falhou(DMZEvent.QuestFailEvent e) { zerar(e); }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void concluiu(DMZEvent.QuestCompletedEvent e) { zerar(e); }

    /**
     * Clears all static state so nothing carries over to the next server run.
     */
    @SubscribeEvent
    public static void parou(ServerStoppedEvent e) {
        AULAS.clear();
        protegido = null;
        pisoAgora = null;
    }
}
