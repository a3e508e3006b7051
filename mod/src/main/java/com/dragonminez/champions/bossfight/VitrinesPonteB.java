/*
 * Tracks the saga bodies whose quest key and objective index resolve to the V7 fight, and at the
 * end of each server tick drives that fight's interest meter. Voice impulses are applied at once.
 * Rule-decided pressure builds up in a per-encounter Estado and is applied at most once every
 * PASSO_MS. The Divino gift event adds a one-off push through the same meter, and two commands
 * reload the config or print the current state. aoEntrar fills CORPOS and tick prunes it, estadoDe
 * fills ESTADOS lazily, and both are emptied when the server stops.
 */
package com.dragonminez.champions.bossfight;

import com.dragonminez.champions.api.divino.DivinoDomUsadoEvent;
import com.dragonminez.champions.sagamotor.logica.Interesse;
import com.dragonminez.champions.vitrines.VitrinesBConfig;
import com.dragonminez.champions.vitrines.logica.VitrineBRegras;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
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
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Ponte entre as regras da Vitrine B e a luta do Beerus: segue os corpos da
 * luta V7 e, a cada tick de luta, aplica ao medidor real do BossMotor15 o
 * impulso das vozes que dispararam e a pressao decidida por VitrineBRegras,
 * com cadencia de 250ms. O dom do Divino tambem empurra o medidor.
 *
 * Desligada (VitrinesBConfig.v7()) a ponte nao move nada. Estados vivem em
 * WeakHashMap pelo encontro -- encontro novo comeca com estado zerado.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class VitrinesPonteB {

    /** id da luta seguida pela ponte. */
    public static final String V7 = "beerus_esfera_b41";
    /** Cadencia de aplicacao ao medidor. */
    static final long PASSO_MS = 250L;
    /**
     * Filled by aoEntrar without duplicates and pruned by tick. It can hold bodies from several
     * encounters at once.
     */
    private static final List<DBSagasEntity> CORPOS = new ArrayList<>();
    /**
     * Keyed by the encounter object, so an entry can disappear once nothing else references its
     * encounter. estadoDe creates entries on first use.
     */
    private static final Map<BossEncounter, Estado> ESTADOS = new WeakHashMap<>();

    /**
     * Per-encounter bookkeeping. Long.MIN_VALUE in the time fields means there is no base yet, and
     * the code checks for this before measuring elapsed time.
     */
    static final class Estado {
        long ultimoMs    = Long.MIN_VALUE;
        long gokuAteMs   = Long.MIN_VALUE;
        long aplicadoMs  = Long.MIN_VALUE;
        double pendente;                   // pressao acumulada ainda nao aplicada
        /**
         * Starts at -1. Whenever luta.fase differs from it, passo copies the new phase and resets
         * segNaFase to zero.
         */
        int fase         = -1;
        double segNaFase;
        /**
         * Shared by impulsosDasVozes and gokuComeca as their record of what has already fired. The
         * info command prints it as vozes.
         */
        final Set<String> dadas = new HashSet<>();
        final Map<UUID, long[]> dom = new HashMap<>(); // [ultimoMs, usos]
        VitrineBRegras.Esfera regras;
        VitrineBRegras.Alivio alivio;
        double impulsos;
        double pressaoTotal; // pressao acumulada, mostrada pelo comando info
    }

    private VitrinesPonteB() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void aoEntrar(EntityJoinLevelEvent evento) {
        // Only DBSagasEntity bodies go further, and cancelled joins are ignored. LOWEST priority
        // makes this listener run after the others on the same event.
        if (evento.getLevel().m_5776_() || evento.isCanceled()
                || !(evento.getEntity() instanceof DBSagasEntity corpo)) return;
        try {
            CompoundTag tags = corpo.getPersistentData();
            String chave = tags.m_128461_("dmz_quest_key");
            if (chave.isEmpty()) return;
            // The body's persistent quest key and objective index select the fight definition.
            // Bodies belonging to any other fight are not tracked.
            BossFightDef def = BossFightDefs.porMissao(chave,
                    tags.m_128451_("dmz_quest_objective_index"));
            if (def == null || !V7.equals(def.id)) return;
            if (!CORPOS.contains(corpo)) CORPOS.add(corpo);
        } catch (RuntimeException e) {
            LogUtils.getLogger().debug("[DMZ vitrines b] corpo: {}", e.toString());
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent evento) {
        // Acts only in the END phase and returns at once while no body is tracked.
        if (evento.phase != TickEvent.Phase.END || CORPOS.isEmpty()) return;
        MinecraftServer servidor = evento.getServer();
        try {
            boolean on = VitrinesBConfig.v7();
            VitrinesBConfig.Dados cfg = VitrinesBConfig.dados();
            Iterator<DBSagasEntity> it = CORPOS.iterator();
            while (it.hasNext()) {
                DBSagasEntity corpo = it.next();
                // Bodies failing these entity checks are removed even while the bridge is off, so
                // the list keeps shrinking either way.
                if (corpo.m_213877_() || !corpo.m_6084_()) {
                    it.remove();
                    continue;
                }
                if (!on) continue; // desligada: nao move
                BossEncounter encontro = BossFightService.encontroDoCorpo(corpo);
                // Skips bodies with no encounter, encounters whose regras is non-null, other fight
                // ids and finished fights. Several bodies of one encounter each call passo, and
                // those calls share one Estado.
                if (encontro == null || encontro.regras != null
                        || !V7.equals(encontro.def.id)
                        || encontro.estado == BossEncounter.Estado.FIM) continue;
                // A failing step is logged per body, so the remaining bodies still run.
                try {
                    passo(servidor, encontro, cfg);
                } catch (RuntimeException e) {
                    LogUtils.getLogger().debug("[DMZ vitrines b] passo: {}", e.toString());
                }
            }
        } catch (RuntimeException e) {
            LogUtils.getLogger().debug("[DMZ vitrines b] tick: {}", e.toString());
        }
    }

    private static Estado estadoDe(BossEncounter luta) {
        // Rules and relief are read again whenever regras is null. That happens when the Estado is
        // first created and after recarregar clears it.
        Estado estado = ESTADOS.computeIfAbsent(luta, e -> new Estado());
        if (estado.regras == null) {
            estado.regras = VitrineBRegras.Esfera.ler(
                    VitrineBRegras.blocoEsfera(luta.def.extras));
            estado.alivio = VitrineBRegras.Alivio.ler(
                    VitrineBRegras.blocoEsfera(luta.def.extras));
        }
        return estado;
    }

    /** Medidor vivo do motor, ou null se nao houver ou se ja terminou. */
    private static Interesse medidorDe(BossEncounter luta) {
        // A null result makes passo pause and makes dom skip this encounter.
        BossMotor15 motor15 = luta.motor15;
        if (motor15 == null || !motor15.temMedidor()
                || motor15.medidor == null || motor15.medidor.fim()) return null;
        return motor15.medidor;
    }

    /** Limiares de fala da fase: cada momento com fala vira um limiar em
        1 - vida. */
    private static List<VitrineBRegras.Limiar> limiares(BossEncounter luta) {
        // Example: a moment with vida 0.75 and a non-empty line yields a threshold at 0.25.
        // Moments with an empty line are left out.
        List<VitrineBRegras.Limiar> saida = new ArrayList<>();
        for (BossFightDef.Momento momento
                : luta.def.fase(luta.fase).momentos()) {
            if (!momento.fala().isEmpty())
                saida.add(new VitrineBRegras.Limiar(1.0 - momento.vida(),
                        momento.fala()));
        }
        return saida;
    }

    /** Um passo: impulso das vozes que dispararam + pressao decidida pelas
        regras, aplicados ao valor do medidor. */
    private static void passo(MinecraftServer servidor, BossEncounter luta,
            VitrinesBConfig.Dados cfg) {
        Estado estado = estadoDe(luta);
        // Multiplied by 50 so it shares millisecond units with PASSO_MS and the *Ms fields of
        // Estado.
        long agora = BossFightClock.agora(servidor, luta.tempoReal) * 50L;
        // Outside LUTA, during a scene, or while the motor's shock dominates, the meter is left
        // untouched.
        boolean agitado = luta.estado != BossEncounter.Estado.LUTA
                || luta.emCena()
                || (luta.motor15 != null && luta.motor15.choqueDomina());
        Interesse medidor = agitado ? null : medidorDe(luta);
        if (agitado || medidor == null) {
            // pausa: zera a base pro dt nao atravessar a cena nem o
            // intervalo sem medidor
            estado.ultimoMs = Long.MIN_VALUE;
            // Pressure gathered before the pause is discarded rather than applied afterwards.
            estado.pendente = 0;
            return;
        }
        // VitrineBRegras computes the elapsed time, and after a pause it receives the
        // Long.MIN_VALUE base.
        long dtMs = VitrineBRegras.dtMs(agora, estado.ultimoMs);
        estado.ultimoMs = agora;
        if (luta.fase != estado.fase) {
            estado.fase = luta.fase;
            estado.segNaFase = 0;
        }
        // Seconds spent in the current phase, which feed the relief factor below.
        estado.segNaFase += dtMs / 1000.0;

        double valor = medidor.valor();
        VitrineBRegras.Esfera regras = estado.regras;
        List<VitrineBRegras.Limiar> limiares = limiares(luta);
        double delta = 0;
        if (cfg.v7Vozes()) {
            double impulso = VitrineBRegras.impulsosDasVozes(valor, limiares,
                    regras.vozes(), estado.dadas);
            // impulsos only keeps a running total for the info command. delta carries what this
            // step applies.
            estado.impulsos += impulso;
            delta += impulso;
        }
        if (cfg.v7Goku() && VitrineBRegras.gokuComeca(valor, limiares,
                regras.gokuFala(), estado.dadas))
            estado.gokuAteMs = agora + (long) (regras.gokuDuraS() * 1000.0);
        boolean gokuSubindo = estado.gokuAteMs != Long.MIN_VALUE
                && agora < estado.gokuAteMs;
        // The current strike is passed only while golpes is in its warning stage, and an empty
        // string otherwise.
        String execucao = luta.golpes.noAviso()
                ? luta.golpes.golpeAtual() : "";
        double ganho = VitrineBRegras.passo(regras, luta.fase, execucao, dtMs,
                gokuSubindo, cfg.v7Pressao(), cfg.v7Goku());
        // o alivio reduz a pressao conforme o tempo na fase; subida nao e tocada
        if (ganho < 0 && estado.alivio != null)
            ganho *= estado.alivio.fator(estado.segNaFase);
        // pressaoTotal adds up the size of negative gains. A ganho of -0.02 scaled by a fator of
        // 0.5 becomes -0.01 and adds 0.01 here.
        if (ganho < 0) estado.pressaoTotal -= ganho;
        estado.pendente += ganho;
        // impulso aplica na hora; sem impulso, a pressao acumulada so e
        // aplicada a cada PASSO_MS
        if (delta == 0 && estado.aplicadoMs != Long.MIN_VALUE
                && agora - estado.aplicadoMs < PASSO_MS) return;
        // Example: with aplicadoMs at 1000 and no impulse, the steps at 1100 and 1200 only
        // accumulate pendente. The step at 1250 adds all of it to delta and restarts the interval.
        delta += estado.pendente;
        estado.pendente = 0;
        estado.aplicadoMs = agora;
        // The impulse and the flushed pressure go into one definir call, stamped with agora.
        if (delta != 0) medidor.definir(valor + delta, agora);
    }

    /** O dom do Divino empurra o medidor pelo impulso das regras, no primeiro
        encontro em luta do jogador onde o dom vale. */
    @SubscribeEvent
    public static void dom(DivinoDomUsadoEvent evento) {
        // Requires both the global v7 switch and the v7Dom flag.
        if (CORPOS.isEmpty() || evento.jogador() == null) return;
        try {
            if (!VitrinesBConfig.v7() || !VitrinesBConfig.dados().v7Dom()) return;
            ServerPlayer jogador = evento.jogador();
            for (DBSagasEntity corpo : CORPOS) {
                if (corpo.m_213877_() || !corpo.m_6084_()) continue;
                BossEncounter encontro = BossFightService.encontroDoCorpo(corpo);
                // Applies the same skips as passo, and additionally requires the player to be in
                // the encounter's cast.
                if (encontro == null || encontro.regras != null
                        || !V7.equals(encontro.def.id)
                        || !encontro.elenco.contains(jogador.m_20148_())
                        || encontro.estado != BossEncounter.Estado.LUTA
                        || encontro.emCena()
                        || (encontro.motor15 != null
                                && encontro.motor15.choqueDomina())) continue;
                Interesse medidor = medidorDe(encontro);
                if (medidor == null) continue;
                Estado estado = estadoDe(encontro);
                long agora = BossFightClock.agora(jogador.m_20194_(), encontro.tempoReal) * 50L;
                // Per player, [0] holds the time of the last accepted use, starting at
                // Long.MIN_VALUE, and [1] counts accepted uses. domVale decides from both values
                // and the phase.
                long[] usos = estado.dom.computeIfAbsent(jogador.m_20148_(),
                        u -> new long[]{Long.MIN_VALUE, 0});
                if (!VitrineBRegras.domVale(estado.regras, encontro.fase,
                        agora, usos[0], (int) usos[1])) continue;
                usos[0] = agora;
                usos[1]++;
                estado.impulsos += estado.regras.domImpulso();
                medidor.definir(medidor.valor() + estado.regras.domImpulso(), agora);
                // Returning after the first encounter that accepts the use means one use pushes
                // only one meter.
                return;
            }
        } catch (RuntimeException | LinkageError e) {
            // LinkageError is caught as well, and both kinds of failure end in a debug log.
            LogUtils.getLogger().debug("[DMZ vitrines b] dom: {}", e.toString());
        }
    }

    @SubscribeEvent
    public static void parou(ServerStoppedEvent evento) {
        // Clears the tracked bodies and states, so a later server start in the same process begins
        // empty.
        CORPOS.clear();
        ESTADOS.clear();
    }

    // ----- comandos: /dmzvitrinesb recarregar|info (op-2) -----

    @SubscribeEvent
    public static void comandos(RegisterCommandsEvent evento) {
        registrar(evento.getDispatcher());
    }

    static void registrar(CommandDispatcher<CommandSourceStack> despachante) {
        despachante.register(Commands.m_82127_("dmzvitrinesb")
                .requires(f -> f.m_6761_(2))
                .then(Commands.m_82127_("recarregar").executes(ctx -> {
                    VitrinesBConfig.recarregar();
                    // Clearing regras makes estadoDe read the rules and relief again on the next
                    // step. The counters and records in each Estado are kept.
                    for (Estado e : ESTADOS.values()) e.regras = null;
                    VitrinesBConfig.Dados c = VitrinesBConfig.dados();
                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                            "[vitrines b] config relida: ativo="
                                    + VitrinesBConfig.ativo()
                                    + ", v7.ativo=" + c.v7Ativo()
                                    + ", pressao=" + c.v7Pressao()
                                    + ", vozes=" + c.v7Vozes()
                                    + ", goku=" + c.v7Goku()
                                    + ", dom=" + c.v7Dom()), true);
                    return 1;
                }))
                .then(Commands.m_82127_("info").executes(ctx -> {
                    StringBuilder resumo = new StringBuilder("[vitrines b] v7="
                            + VitrinesBConfig.v7() + ", corpos seguidos="
                            + CORPOS.size());
                    for (DBSagasEntity corpo : CORPOS) {
                        BossEncounter luta = BossFightService.encontroDoCorpo(corpo);
                        resumo.append("\n ").append(BossEncounter.tipo(corpo))
                                .append(luta == null ? " (sem encontro)"
                                        : " " + luta.descricao());
                        // Encounters that have never gone through estadoDe have no Estado, so only
                        // their description is shown.
                        Estado estado = luta == null ? null : ESTADOS.get(luta);
                        if (estado != null) resumo.append(String.format(Locale.ROOT,
                                " | pressao acumulada=%.3f impulsos=%.3f vozes=%s dom=%d jogador(es)",
                                estado.pressaoTotal, estado.impulsos,
                                estado.dadas, estado.dom.size()));
                    }
                    String texto = resumo.toString();
                    ctx.getSource().m_288197_(() -> Component.m_237113_(texto), false);
                    return 1;
                })));
    }
}
