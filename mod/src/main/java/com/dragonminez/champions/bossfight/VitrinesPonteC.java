/*
 * Links two boss fights, identified by the ids V3 and V5, to the interest meter of the encounter's
 * motor15. Bodies of those fights are collected as they join a level. Each server tick advances a
 * per-encounter Estado (fight clock, phase clock, counters) and applies the v3 rules, while damage
 * events add the v3 pair bonus and the Dom-used event adds the v5 impulse. Estado lives in a weak
 * map keyed by encounter, and its parsed rules are read lazily from the definition's extras and
 * cleared by the reload command, so the next step rereads them.
 */
package com.dragonminez.champions.bossfight;

import com.dragonminez.champions.api.divino.DivinoDomUsadoEvent;
import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.combat.furia.FuriaService;
import com.dragonminez.champions.sagamotor.logica.Interesse;
import com.dragonminez.champions.vitrines.VitrinesCConfig;
import com.dragonminez.champions.vitrines.logica.VitrineCRegras;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Ponte c das vitrines: aplica as regras da v3 e o Dom da v5 ao medidor de interesse do
 * motor15. {@code /dmzvitrinesc recarregar} rele a config.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class VitrinesPonteC {

    /**
     * Fight definition ids this bridge serves; every handler filters on one of these two.
     */
    public static final String V3 = "beerus_minhabulma_b25";
    public static final String V5 = "beerus_cidade_b34";

    /** Conta do que ja virou impulso neste encontro, por jogador e por mecanica. */
    static final class Estado {
        /**
         * Clock time of the previous step in ms; MIN_VALUE marks that no step has run since andar
         * last reset the fight clock.
         */
        long ultimoMs = Long.MIN_VALUE;
        /**
         * Seconds of fight counted by this bridge, set back to 0 whenever the encounter leaves
         * LUTA or enters a scene.
         */
        double tLuta;
        /**
         * Seconds since the encounter's phase last changed; fase starts at -1 so the first step
         * always resets it.
         */
        double segNaFase;
        int fase = -1;
        /**
         * Players already marked by the furia contagion; the set only grows, and its size is shown
         * by the info command.
         */
        final Set<UUID> contagiou = new HashSet<>();
        /**
         * Last vegeta cycle that already paid the pair bonus.
         */
        int ultimoCicloDupla = Integer.MIN_VALUE;
        /**
         * Per-player Dom record: [0] is the clock ms of the last accepted use (MIN_VALUE before
         * any), [1] the count of accepted uses.
         */
        final Map<UUID, long[]> dom = new HashMap<>();
        /**
         * Whether the v5 invite golpe was current on the last step; conviteFimMs holds the step
         * time at which it stopped being current.
         */
        boolean noConvite;
        long conviteFimMs = Long.MIN_VALUE;
        /**
         * Parsed rules, null until estadoDe reads them and null again after a reload.
         */
        VitrineCRegras.RegrasV3 v3;
        VitrineCRegras.Dom v5;
        /**
         * Totals of meter gain from each source, kept only for the info command.
         */
        double doVegeta;
        double daDupla;
        double doDom;
        int recargasTiradas;
        /** A calma ja foi escalada? Uma vez por encontro. */
        boolean calmaSegurou;
    }

    /**
     * Bodies of V3/V5 fights seen joining a level; tick removes them once they are removed or
     * dead.
     */
    private static final List<DBSagasEntity> CORPOS = new ArrayList<>();
    /**
     * Weak keys let a state go once its encounter is no longer referenced elsewhere.
     */
    private static final Map<BossEncounter, Estado> ESTADOS = new WeakHashMap<>();

    private VitrinesPonteC() {
    }

    /**
     * Runs at lowest priority, so a join cancelled by another handler is skipped. A body is
     * tracked only when its persistent quest key and objective index resolve to the V3 or V5
     * definition, and the contains check keeps a body that joins again from being listed twice.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void aoEntrar(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_() || event.isCanceled()) return;
        if (!(event.getEntity() instanceof DBSagasEntity corpo)) return;
        try {
            CompoundTag nbt = corpo.getPersistentData();
            String chave = nbt.m_128461_("dmz_quest_key");
            if (chave.isEmpty()) return;
            BossFightDef def = BossFightDefs.porMissao(chave, nbt.m_128451_("dmz_quest_objective_index"));
            if (def != null && (V3.equals(def.id) || V5.equals(def.id)) && !CORPOS.contains(corpo)) {
                CORPOS.add(corpo);
            }
        } catch (RuntimeException ignorado) {
            // A failure while reading the body only leaves it untracked.
            LogUtils.getLogger().debug("[DMZ vitrines c] corpo: {}", ignorado.toString());
        }
    }

    /** O encontro deste corpo, so se for a v3 ou a v5, sem regras proprias e ainda sem fim. */
    private static BossEncounter encontro(DBSagasEntity corpo) {
        BossEncounter encounter = BossFightService.encontroDoCorpo(corpo);
        // Encounters with their own regras are left to those rules, and finished ones get nothing
        // more.
        if (encounter == null || encounter.regras != null || encounter.estado == BossEncounter.Estado.FIM) {
            return null;
        }
        return V3.equals(encounter.def.id) || V5.equals(encounter.def.id) ? encounter : null;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs once per tick at END, and not at all while no body is tracked. Config flags are
        // read once per tick, so a reload takes effect on the next tick.
        if (event.phase != TickEvent.Phase.END || CORPOS.isEmpty()) return;
        MinecraftServer servidor = event.getServer();
        try {
            VitrinesCConfig.Dados cfg = VitrinesCConfig.dados();
            boolean ligouV3 = VitrinesCConfig.v3();
            boolean ligouV5 = VitrinesCConfig.v5();
            Iterator<DBSagasEntity> it = CORPOS.iterator();
            while (it.hasNext()) {
                DBSagasEntity corpo = it.next();
                // Besides server stop, this is the only place the list shrinks.
                if (corpo.m_213877_() || !corpo.m_6084_()) {
                    it.remove();
                    continue;
                }
                BossEncounter encounter = encontro(corpo);
                if (encounter == null) continue;
                // Each body has its own try, so one failing step does not stop the others in the
                // same tick.
                try {
                    if (V3.equals(encounter.def.id)) {
                        if (!ligouV3) continue;
                        passoV3(servidor, encounter, cfg);
                    } else {
                        if (!ligouV5) continue;
                        passoV5(servidor, encounter);
                    }
                } catch (RuntimeException | LinkageError ignorado) {
                    LogUtils.getLogger().debug("[DMZ vitrines c] passo: {}", ignorado.toString());
                }
            }
        } catch (RuntimeException ignorado) {
            LogUtils.getLogger().debug("[DMZ vitrines c] tick: {}", ignorado.toString());
        }
    }

    private static Estado estadoDe(BossEncounter encounter) {
        // Created on first use. Only the rule block matching the encounter's id is parsed, and
        // only while it is null, so this is where a reload gets reread.
        Estado estado = ESTADOS.computeIfAbsent(encounter, chave -> new Estado());
        if (estado.v3 == null && V3.equals(encounter.def.id)) {
            estado.v3 = VitrineCRegras.RegrasV3.ler(VitrineCRegras.bloco(encounter.def.extras, "v3"));
        }
        if (estado.v5 == null && V5.equals(encounter.def.id)) {
            // A v5 block without dom still yields a Dom, read from an empty object.
            estado.v5 = VitrineCRegras.Dom.ler(VitrineCRegras.bloco(encounter.def.extras, "v5").has("dom")
                    ? VitrineCRegras.bloco(encounter.def.extras, "v5").getAsJsonObject("dom") : new JsonObject());
        }
        return estado;
    }

    /** O medidor de interesse do motor15, so quando existe e ainda nao acabou. */
    private static Interesse medidorDe(BossEncounter encounter) {
        BossMotor15 m15 = encounter.motor15;
        // Callers treat null as "skip every meter write", which covers no motor15, no meter, or a
        // meter that has ended.
        if (m15 == null || !m15.temMedidor() || m15.medidor == null || m15.medidor.fim()) return null;
        return m15.medidor;
    }

    /** Anda a conta do tempo da luta. So conta em luta e fora de cena; fora disso zera e devolve -1. */
    private static long andar(MinecraftServer servidor, BossEncounter encounter, Estado estado) {
        // Clock ticks times 50 give ms, so 20 ticks give 1000 ms.
        long agoraMs = BossFightClock.agora(servidor, encounter.tempoReal) * 50L;
        // Outside LUTA or during a scene the clock restarts: ultimoMs goes back to the sentinel
        // and tLuta to 0, so a scene mid-fight starts the vegeta timing over. noConvite is cleared
        // too, so no invite close is recorded across the gap.
        if (encounter.estado != BossEncounter.Estado.LUTA || encounter.emCena()) {
            estado.ultimoMs = Long.MIN_VALUE;
            estado.tLuta = 0.0;
            estado.noConvite = false;
            return -1L;
        }
        // dtMs measures from the previous time, with its own handling of the sentinel. ultimoMs is
        // stored before returning so the next step measures from now.
        long dt = VitrineCRegras.dtMs(agoraMs, estado.ultimoMs);
        estado.ultimoMs = agoraMs;
        // A phase change restarts the phase clock; passoV3 is what advances segNaFase.
        if (encounter.fase != estado.fase) {
            estado.fase = encounter.fase;
            estado.segNaFase = 0.0;
        }
        return dt;
    }

    // ------------------------------------------------------------------ v3 (Bulma)

    private static void passoV3(MinecraftServer servidor, BossEncounter encounter, VitrinesCConfig.Dados cfg) {
        Estado estado = estadoDe(encounter);
        long dt = andar(servidor, encounter, estado);
        if (dt < 0L) return;
        // andar has just set ultimoMs to the current clock, so here it doubles as now.
        long agoraMs = estado.ultimoMs;
        // Time before this step, so ganhoEntre pays for exactly [tAntes, tLuta]. For example,
        // tLuta 9.95 s plus a 50 ms dt gives the interval [9.95, 10.0].
        double tAntes = estado.tLuta;
        estado.tLuta += dt / 1000.0;
        estado.segNaFase += dt / 1000.0;
        VitrineCRegras.RegrasV3 r = estado.v3;

        // Furia: tira a recarga (acao 1) ou contagia e rompe agora (acao 2).
        if (cfg.v3FuriaSemRecarga() || cfg.v3FuriaContagia()) {
            for (ServerPlayer heroi : encounter.elencoVivo()) {
                // furiaAcao decides for each living cast member from the fight phase, the player's
                // furia phase, time in phase, whether they were already contagious, and both
                // flags. Action 1 resets the player for the rules and is counted; action 2 marks
                // them and breaks furia at once.
                int acao = VitrineCRegras.furiaAcao(r.furia(), encounter.fase, FuriaService.fase(heroi),
                        estado.segNaFase, estado.contagiou.contains(heroi.m_20148_()),
                        cfg.v3FuriaSemRecarga(), cfg.v3FuriaContagia());
                if (acao == 1) {
                    FuriaService.zerarParaRegras(heroi);
                    estado.recargasTiradas++;
                } else if (acao == 2) {
                    estado.contagiou.add(heroi.m_20148_());
                    FuriaService.romperAgora(heroi);
                }
            }
        }

        // Calma do Vegeta: agenda um respiro nos golpes, uma so vez.
        if (cfg.v3Calma() && encounter.fase == r.calma().fase() && !estado.calmaSegurou) {
            estado.calmaSegurou = true;
            // Converts ms back to ticks for respiro, and seconds to ticks: 2.5 s gives round(50.0)
            // = 50.
            encounter.golpes.respiro(agoraMs / 50L, (int) Math.round(r.calma().segundos() * 20.0));
        }

        // Everything below writes the meter, so nothing more happens without one.
        Interesse medidor = medidorDe(encounter);
        if (medidor == null) return;

        // Gain counts only in phases the vegeta block accepts, and it goes both onto the meter's
        // current value and into doVegeta.
        if (cfg.v3Vegeta() && r.vegeta().vale(encounter.fase)) {
            double ganho = VitrineCRegras.ganhoEntre(r.vegeta(), tAntes, estado.tLuta);
            if (ganho > 0) {
                estado.doVegeta += ganho;
                medidor.definir(medidor.valor() + ganho, agoraMs);
            }
        }

        // Calma do Vegeta segura o medidor logo acima do limite da calma.
        if (cfg.v3Calma() && VitrineCRegras.calmaVence(r.calma(), encounter.fase, estado.segNaFase, medidor.valor())) {
            // Runs after the vegeta gain, so when calmaVence holds, the meter ends at ate + 0.0005
            // whatever was just added; with ate 0.4 it reads 0.4005.
            medidor.definir(r.calma().ate() + 0.0005, agoraMs);
        }
    }

    /** Dano de um jogador do elenco no corpo da v3: bonus da dupla, uma vez por ciclo. */
    private static void dupla(Entity atacante, Entity alvo) {
        // Cheap exits first: nothing tracked, wrong entity types, or a body that is not in the
        // list.
        if (CORPOS.isEmpty()) return;
        if (!(atacante instanceof ServerPlayer heroi) || !(alvo instanceof DBSagasEntity corpo)
                || !CORPOS.contains(corpo)) return;
        try {
            if (!VitrinesCConfig.v3()) return;
            VitrinesCConfig.Dados cfg = VitrinesCConfig.dados();
            if (!cfg.v3Vegeta() || !cfg.v3Dupla()) return;
            BossEncounter encounter = encontro(corpo);
            // Only a cast member of a live V3 fight, in LUTA and out of scene, earns the bonus.
            if (encounter == null || !V3.equals(encounter.def.id) || !encounter.elenco.contains(heroi.m_20148_())
                    || encounter.estado != BossEncounter.Estado.LUTA || encounter.emCena()) return;
            Estado estado = estadoDe(encounter);
            VitrineCRegras.Vegeta vg = estado.v3.vegeta();
            // Needs both the vegeta phase and the pair window at the current tLuta, and tLuta only
            // advances in tick.
            if (!vg.vale(encounter.fase) || !VitrineCRegras.janelaDupla(vg, estado.tLuta)) return;
            // ciclo numbers the vegeta cycle that tLuta falls in; ultimoCicloDupla starts at
            // MIN_VALUE, so the first cycle always pays.
            int ciclo = VitrineCRegras.ciclo(vg, estado.tLuta);
            if (ciclo == estado.ultimoCicloDupla) return; // uma vez por ciclo
            Interesse medidor = medidorDe(encounter);
            if (medidor == null) return;
            // The cycle is marked only after a meter is confirmed, so a hit while no meter exists
            // does not use up the cycle.
            estado.ultimoCicloDupla = ciclo;
            estado.daDupla += vg.duplaBonus();
            // Meter time comes from the attacker's server clock, in ms as in andar.
            medidor.definir(medidor.valor() + vg.duplaBonus(),
                    BossFightClock.agora(heroi.m_20194_(), encounter.tempoReal) * 50L);
        } catch (RuntimeException | LinkageError ignorado) {
            LogUtils.getLogger().debug("[DMZ vitrines c] dupla: {}", ignorado.toString());
        }
    }

    /**
     * Exact-damage and ordinary damage events both route to dupla at lowest priority, so a
     * cancelled hit is ignored. If one blow raises both events, the per-cycle guard still pays
     * only once.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void exato(ChampionsExactDamageEvent event) {
        if (!CORPOS.isEmpty() && !event.isCanceled()) dupla(event.getAttacker(), event.getTarget());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void dano(LivingDamageEvent event) {
        // Zero or negative damage is not counted as a hit.
        if (CORPOS.isEmpty() || event.isCanceled() || event.getAmount() <= 0.0f) return;
        dupla(event.getSource().m_7639_(), event.getEntity());
    }

    // ------------------------------------------------------------------ v5 (Beerus)

    private static void passoV5(MinecraftServer servidor, BossEncounter encounter) {
        Estado estado = estadoDe(encounter);
        // passoV5 only tracks the invite; the meter is written in dom.
        if (andar(servidor, encounter, estado) < 0L) return;
        boolean noConvite = estado.v5.golpe().equals(encounter.golpes.golpeAtual());
        // O convite acabou de fechar: a janela nasceu agora.
        if (estado.noConvite && !noConvite) estado.conviteFimMs = estado.ultimoMs;
        // Saved after the comparison, so a close is seen on exactly one step. For example, if the
        // golpe is current on one step and different on the next, conviteFimMs takes that second
        // step's time.
        estado.noConvite = noConvite;
    }

    /** Jogador usou o Dom: se ele cabe, e quando cabe, vira impulso no medidor. */
    @SubscribeEvent
    public static void dom(DivinoDomUsadoEvent event) {
        // Config is read per event, then each tracked, living body is tried in turn.
        if (CORPOS.isEmpty() || event.jogador() == null) return;
        try {
            if (!VitrinesCConfig.v5() || !VitrinesCConfig.dados().v5Dom()) return;
            ServerPlayer heroi = event.jogador();
            for (DBSagasEntity corpo : CORPOS) {
                if (corpo.m_213877_() || !corpo.m_6084_()) continue;
                BossEncounter encounter = encontro(corpo);
                if (encounter == null || !V5.equals(encounter.def.id)
                        || !encounter.elenco.contains(heroi.m_20148_())
                        || encounter.estado != BossEncounter.Estado.LUTA || encounter.emCena()) continue;
                Interesse medidor = medidorDe(encounter);
                if (medidor == null) continue;
                Estado estado = estadoDe(encounter);
                long agoraMs = BossFightClock.agora(heroi.m_20194_(), encounter.tempoReal) * 50L;
                // A player's first use in this encounter starts from the MIN_VALUE/0 record.
                long[] registro = estado.dom.computeIfAbsent(heroi.m_20148_(), chave -> new long[]{Long.MIN_VALUE, 0});
                // Decides from the current golpe, now, and the last close time whether the use
                // falls in the invite.
                boolean noConvite = VitrineCRegras.janelaDoConvite(estado.v5, encounter.golpes.golpeAtual(),
                        agoraMs, estado.conviteFimMs);
                // domImpulso weighs phase, invite, time since this player's last accepted use and
                // the number of accepted uses. A result of zero or less means no impulse, and
                // nothing is recorded.
                double bonus = VitrineCRegras.domImpulso(estado.v5, encounter.fase, noConvite, agoraMs,
                        registro[0], (int) registro[1]);
                if (bonus <= 0.0) continue;
                registro[0] = agoraMs;
                registro[1]++;
                estado.doDom += bonus;
                medidor.definir(medidor.valor() + bonus, agoraMs);
                // Stops at the first encounter that accepts the use, so one Dom use feeds at most
                // one meter.
                return;
            }
        } catch (RuntimeException | LinkageError ignorado) {
            LogUtils.getLogger().debug("[DMZ vitrines c] dom: {}", ignorado.toString());
        }
    }

    // ------------------------------------------------------------------ ciclo + comando

    @SubscribeEvent
    public static void parou(ServerStoppedEvent event) {
        // These static collections outlive a server run, so they are emptied when it stops.
        CORPOS.clear();
        ESTADOS.clear();
    }

    @SubscribeEvent
    public static void comandos(RegisterCommandsEvent event) {
        registrar(event.getDispatcher());
    }

    static void registrar(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("dmzvitrinesc")
                .requires(fonte -> fonte.m_6761_(2))
                .then(Commands.m_82127_("recarregar").executes(ctx -> {
                    VitrinesCConfig.recarregar();
                    // Only the parsed rules are cleared; clocks, counters and calmaSegurou stay,
                    // and estadoDe rereads v3 or v5 on the next step or hit.
                    for (Estado estado : ESTADOS.values()) {
                        estado.v3 = null; // relido no proximo estadoDe
                        estado.v5 = null;
                    }
                    VitrinesCConfig.Dados cfg = VitrinesCConfig.dados();
                    ctx.getSource().m_288197_(() -> Component.m_237113_("[vitrines c] config relida: ativo="
                            + VitrinesCConfig.ativo() + ", v3=" + cfg.v3Ativo()
                            + " (furiaSemRecarga=" + cfg.v3FuriaSemRecarga()
                            + ", furiaContagia=" + cfg.v3FuriaContagia()
                            + ", vegeta=" + cfg.v3Vegeta() + ", dupla=" + cfg.v3Dupla()
                            + ", calma=" + cfg.v3Calma() + ")"
                            + ", v5=" + cfg.v5Ativo() + " (dom=" + cfg.v5Dom() + ")"), true);
                    return 1;
                }))
                .then(Commands.m_82127_("info").executes(ctx -> {
                    StringBuilder sb = new StringBuilder("[vitrines c] v3=" + VitrinesCConfig.v3()
                            + ", v5=" + VitrinesCConfig.v5() + ", corpos seguidos=" + CORPOS.size());
                    for (DBSagasEntity corpo : CORPOS) {
                        // Uses encontroDoCorpo directly rather than encontro, so finished or other
                        // encounters are listed too, and get never creates a state.
                        BossEncounter encounter = BossFightService.encontroDoCorpo(corpo);
                        sb.append("\n ").append(BossEncounter.tipo(corpo)).append(encounter == null
                                ? " (sem encontro)" : " " + encounter.descricao());
                        Estado estado = encounter == null ? null : ESTADOS.get(encounter);
                        if (estado != null) {
                            // Locale.ROOT fixes the decimal point; a tLuta of 12.345 shows as
                            // 12.3.
                            sb.append(String.format(Locale.ROOT,
                                    " | luta=%.1fs fase=%.1fs vegeta=%.3f dupla=%.3f dom=%.3f recargas tiradas=%d contagio=%d",
                                    estado.tLuta, estado.segNaFase, estado.doVegeta, estado.daDupla, estado.doDom,
                                    estado.recargasTiradas, estado.contagiou.size()));
                        }
                    }
                    // Copied into a local so the message lambda captures a fixed string.
                    String texto = sb.toString();
                    ctx.getSource().m_288197_(() -> Component.m_237113_(texto), false);
                    return 1;
                })));
    }
}
