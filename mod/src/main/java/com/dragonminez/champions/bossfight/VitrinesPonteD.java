package com.dragonminez.champions.bossfight;

import com.dragonminez.champions.api.divino.DivinoDomUsadoEvent;
import com.dragonminez.champions.sagamotor.logica.Interesse;
import com.dragonminez.champions.vitrines.VitrinesDConfig;
import com.dragonminez.champions.vitrines.logica.VitrineDRegras;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Ponte do v6 da vitrine d (Beerus na borda): segue os corpos do boss, anda a
 * janela sobre o medidor do encontro, faz o boss falar quando o golpe da regra
 * foi escapado e aplica o Dom de Divino na janela.
 *
 * <p>As regras vem dos extras da definicao do boss; as chaves liga/desliga vem
 * de {@link VitrinesDConfig} (recarregar = {@code /dmzvitrinesd recarregar}).
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class VitrinesPonteD {

    /** unico boss desta ponte. */
    public static final String V6 = "beerus_borda_b39";

    /** passo da janela: 250ms (4x/s). */
    static final long PASSO_MS = 250;
    /** espera depois do fim do aviso do golpe antes da fala de escapou. */
    static final long ESPERA_MS = 450;

    /** Estado da ponte por encontro. */
    static final class Estado {
        /**
         * The three times below use Long.MIN_VALUE to mean "never". Every check tests for it
         * before subtracting, because t minus Long.MIN_VALUE would overflow.
         */
        final VitrineDRegras.Janela janela = new VitrineDRegras.Janela();
        VitrineDRegras.Ondas regras;
        long passoEm = Long.MIN_VALUE;
        long escapouEm = Long.MIN_VALUE;
        boolean boteAviso;     // leitura anterior estava no aviso?
        long boteSaiuEm = Long.MIN_VALUE; // quando o aviso acabou
        int anuladas;          // diagnostico
    }

    /** Corpos do boss v6 seguidos. */
    private static final List<DBSagasEntity> CORPOS = new ArrayList<>();
    /** Estado do v6 por encontro (some sozinho quando o encontro deixa de ser referenciado). */
    private static final Map<BossEncounter, Estado> ESTADOS =
        new WeakHashMap<BossEncounter, Estado>();

    private VitrinesPonteD() {
    }

    /**
     * LOWEST priority runs after the other handlers, so isCanceled sees their final decision.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void aoEntrar(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_() || event.isCanceled()) {
            return;
        }
        if (!(event.getEntity() instanceof DBSagasEntity mob)) {
            return;
        }
        try {
            CompoundTag nbt = mob.getPersistentData();
            String key = nbt.m_128461_("dmz_quest_key");
            if (key.isEmpty()) {
                return;
            }
            BossFightDef def = BossFightDefs.porMissao(
                key, nbt.m_128451_("dmz_quest_objective_index"));
            // The same body can join more than once. The contains check keeps a single entry per
            // body.
            if (def == null || !V6.equals(def.id) || CORPOS.contains(mob)) {
                return;
            }
            CORPOS.add(mob);
        } catch (RuntimeException e) {
            LogUtils.getLogger().debug("[DMZ vitrines d] corpo: {}", e.toString());
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || CORPOS.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        try {
            boolean ativo = VitrinesDConfig.v6();
            VitrinesDConfig.Dados cfg = VitrinesDConfig.dados();
            Iterator<DBSagasEntity> it = CORPOS.iterator();
            while (it.hasNext()) {
                DBSagasEntity mob = it.next();
                // Dead or removed bodies are pruned even with the key off, so the list does not
                // grow while v6 is disabled.
                if (mob.m_213877_() || !mob.m_6084_()) {
                    it.remove();
                    continue;
                }
                if (!ativo) {
                    continue;
                }
                BossEncounter enc = BossFightService.encontroDoCorpo(mob);
                // Encounters with their own regras follow those rules; this bridge drives only
                // encounters without them.
                if (enc == null || enc.regras != null) {
                    continue; // sem encontro, ou encontro com regras proprias
                }
                if (!V6.equals(enc.def.id) || enc.estado == BossEncounter.Estado.FIM) {
                    continue;
                }
                // Each body has its own try, so one failing encounter does not stop the step for
                // the others.
                try {
                    passo(server, enc, cfg);
                } catch (RuntimeException e) {
                    LogUtils.getLogger().debug("[DMZ vitrines d] passo: {}", e.toString());
                }
            }
        } catch (RuntimeException e) {
            LogUtils.getLogger().debug("[DMZ vitrines d] tick: {}", e.toString());
        }
    }

    private static Estado estadoDe(BossEncounter enc) {
        // Rules are read lazily and read again after /dmzvitrinesd recarregar sets them to null.
        // The WeakHashMap drops the state together with the encounter.
        Estado e = ESTADOS.computeIfAbsent(enc, k -> new Estado());
        if (e.regras == null) {
            e.regras = VitrineDRegras.Ondas.ler(VitrineDRegras.blocoOndas(enc.def.extras));
        }
        return e;
    }

    /** O medidor do motor15 enquanto ainda esta em curso; senao null. */
    private static Interesse medidorDe(BossEncounter enc) {
        // Returns null once the meter has finished, so no caller writes to a finished meter.
        BossMotor15 m15 = enc.motor15;
        if (m15 != null && m15.temMedidor()
            && m15.medidor != null && !m15.medidor.fim()) {
            return m15.medidor;
        }
        return null;
    }

    private static void passo(MinecraftServer server, BossEncounter enc, VitrinesDConfig.Dados cfg) {
        Estado st = estadoDe(enc);
        // The clock is in ticks of 50 ms. Example: 100 ticks gives t=5000 ms, so PASSO_MS is 5
        // ticks and ESPERA_MS is 9 ticks.
        long t = BossFightClock.agora(server, enc.tempoReal) * 50L;
        Interesse medidor = medidorDe(enc);
        boolean governavel = enc.estado == BossEncounter.Estado.LUTA
            && !enc.emCena() && medidor != null;
        // Outside the fight or during a scene, the window is paused and escape tracking is reset.
        // A warning cut off by a scene therefore never makes the boss speak afterwards.
        if (!governavel) {
            st.janela.pausar(t);   // fora da luta ou em cena: a janela fica parada
            st.boteAviso = false;
            st.boteSaiuEm = Long.MIN_VALUE;
            return;
        }
        VitrineDRegras.Ondas r = st.regras;
        // --- bote ao escapar: o aviso do golpe da regra acabou; depois da
        // espera, o boss fala (se ninguem esta preso e a recarga passou).
        boolean agoraAviso = !r.escapouGolpe().isEmpty()
            && r.escapouGolpe().equals(enc.golpes.golpeAtual()) && enc.golpes.noAviso();
        // Falling edge: the golpe was in its warning on the last read and no longer is, so the
        // moment the warning ended is stamped.
        if (st.boteAviso && !agoraAviso) {
            st.boteSaiuEm = t;
        }
        st.boteAviso = agoraAviso;
        // A pending speech is cleared before the other conditions are tested. If someone is
        // trapped or the cooldown is still running, that speech is dropped, not retried. Example:
        // the warning ends at t=10000, and the check runs at the first step with t>=10450, 9 ticks
        // later.
        if (st.boteSaiuEm != Long.MIN_VALUE && t - st.boteSaiuEm >= ESPERA_MS) {
            st.boteSaiuEm = Long.MIN_VALUE;
            // The cooldown is in seconds: 2.5 becomes 2500 ms. The first speech of an encounter
            // has no cooldown.
            if (cfg.v6Escapou() && !r.escapouFala().isEmpty()
                && !alguemPreso(enc)
                && (st.escapouEm == Long.MIN_VALUE
                || t - st.escapouEm >= (long) (r.escapouRecargaS() * 1000.0))) {
                st.escapouEm = t;
                enc.falar(r.escapouFala());
            }
        }
        // --- janela: so anda com a chave ligada, no maximo a cada PASSO_MS.
        if (!cfg.v6Janela()) {
            return;
        }
        // Throttle: with 50 ms ticks, the window steps at most once every 5 ticks.
        if (st.passoEm != Long.MIN_VALUE && t - st.passoEm < PASSO_MS) {
            return;
        }
        st.passoEm = t;
        double atual = medidor.valor();
        // NaN means no change. The meter is written only when the value actually differs.
        double novo = st.janela.passo(r, atual, r.naFase(enc.fase, enc.def.fases.size()), t);
        if (!Double.isNaN(novo) && novo != atual) {
            medidor.definir(novo, t);
        }
        // drenar runs on every step so events do not pile up. ANULOU only feeds the diagnostic
        // counter.
        if (st.janela.drenar() == VitrineDRegras.Janela.Evento.ANULOU) {
            st.anuladas++;
        }
    }

    /** Alguem do elenco vivo com lentidao de nivel 3 ou mais. */
    private static boolean alguemPreso(BossEncounter enc) {
        for (ServerPlayer j : enc.elencoVivo()) {
            MobEffectInstance m = j.m_21124_(MobEffects.f_19597_);
            // Levels count from zero, so 2 is the "level 3 or more" of the doc above.
            if (m != null && m.m_19564_() >= 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dom de Divino usado por alguem do elenco de um encontro v6 em luta:
     * aplica o dom da janela ao medidor.
     */
    @SubscribeEvent
    public static void dom(DivinoDomUsadoEvent event) {
        if (CORPOS.isEmpty() || event.jogador() == null) {
            return;
        }
        try {
            // The dom acts through the window, so it needs the Janela key as well as the Dom key.
            if (!VitrinesDConfig.v6() || !VitrinesDConfig.dados().v6Dom()
                || !VitrinesDConfig.dados().v6Janela()) {
                return;
            }
            ServerPlayer jogador = event.jogador();
            for (DBSagasEntity mob : CORPOS) {
                if (mob.m_213877_() || !mob.m_6084_()) {
                    continue;
                }
                BossEncounter enc = BossFightService.encontroDoCorpo(mob);
                if (enc == null || enc.regras != null) {
                    continue;
                }
                // Only a player from this encounter's cast can apply the dom to it.
                if (!V6.equals(enc.def.id) || !enc.elenco.contains(jogador.m_20148_())) {
                    continue;
                }
                if (enc.estado != BossEncounter.Estado.LUTA || enc.emCena()) {
                    continue;
                }
                Interesse medidor = medidorDe(enc);
                if (medidor == null) {
                    continue;
                }
                Estado st = estadoDe(enc);
                // Same clock and same ms conversion as passo, so the window's times stay
                // comparable.
                long t = BossFightClock.agora(jogador.m_20194_(), enc.tempoReal) * 50L;
                double novo = st.janela.dom(st.regras, medidor.valor(), t);
                if (!Double.isNaN(novo)) {
                    medidor.definir(novo, t);
                }
                if (st.janela.drenar() == VitrineDRegras.Janela.Evento.ANULOU) {
                    st.anuladas++;
                }
                // One use of the dom affects only the first matching encounter.
                return;
            }
        } catch (RuntimeException | LinkageError e) {
            // LinkageError tambem cobre classes ausentes.
            LogUtils.getLogger().debug("[DMZ vitrines d] dom: {}", e.toString());
        }
    }

    @SubscribeEvent
    public static void parou(ServerStoppedEvent event) {
        // Static state survives the server, so tracked bodies and states are dropped on stop and
        // the next server starts clean.
        CORPOS.clear();
        ESTADOS.clear();
    }

    @SubscribeEvent
    public static void comandos(RegisterCommandsEvent event) {
        registrar(event.getDispatcher());
    }

    /** Comandos de apoio pra regular o v6 no jogo. */
    static void registrar(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("dmzvitrinesd")
            .requires(src -> src.m_6761_(2))
            .then(Commands.m_82127_("recarregar").executes(ctx -> {
                VitrinesDConfig.recarregar();
                // Only the rules are discarded; window state and counters are kept.
                for (Estado estado : ESTADOS.values()) {
                    estado.regras = null;   // relidas no proximo uso
                }
                VitrinesDConfig.Dados cfg = VitrinesDConfig.dados();
                ctx.getSource().m_288197_(() -> Component.m_237113_(
                    "[vitrines d] config relida: ativo=" + VitrinesDConfig.ativo()
                        + ", v6.ativo=" + cfg.v6Ativo() + ", janela=" + cfg.v6Janela()
                        + ", dom=" + cfg.v6Dom() + ", escapou=" + cfg.v6Escapou()),
                    true);
                return 1;
            }))
            .then(Commands.m_82127_("info").executes(ctx -> {
                StringBuilder sb = new StringBuilder(
                    "[vitrines d] v6=" + VitrinesDConfig.v6() + ", corpos seguidos="
                        + CORPOS.size());
                for (DBSagasEntity mob : CORPOS) {
                    BossEncounter enc = BossFightService.encontroDoCorpo(mob);
                    sb.append("\n ").append(BossEncounter.tipo(mob)).append(
                        enc == null ? " (sem encontro)" : " " + enc.descricao());
                    Estado st = enc == null ? null : ESTADOS.get(enc);
                    if (st != null) {
                        sb.append(String.format(Locale.ROOT,
                            " | janela %s, abertas=%d, perdidas=%d",
                            st.janela.aberta() ? "ABERTA" : "fechada",
                            st.janela.abertas(), st.janela.falhas()));
                    }
                }
                String texto = sb.toString();
                ctx.getSource().m_288197_(() -> Component.m_237113_(texto), false);
                return 1;
            })));
    }
}
