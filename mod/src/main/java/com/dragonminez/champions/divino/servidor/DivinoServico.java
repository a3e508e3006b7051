/*
 * Runs each player's divine-form session on the server. It matches the player's active form
 * against a session stored per player, advances every session on each server tick, and routes
 * dash, defence, posture, death, technique, regen and soul events from the Forge bus into the
 * current session's mechanic. A session is opened by reconciliar when a form with a tier above
 * zero is active and the config, race, ascension and mechanic allow it. It is closed by encerrar,
 * which settles queued charges, restores neutral factors, drops any stored side and tells the
 * client and its watchers. Tier-2 sessions can swap sides and keep the outgoing one stored for a
 * limited time so it can be restored. All state lives in static maps keyed by player id; they are
 * cleared when the server stops, and panel and visible packets are sent only on change, numbered
 * by a shared serial.
 */
package com.dragonminez.champions.divino.servidor;

import com.dragonminez.champions.almas.servidor.AlmasExtensao;
import com.dragonminez.champions.api.divino.DivinoDomUsadoEvent;
import com.dragonminez.champions.api.divino.DivinoSessaoEvent;
import com.dragonminez.champions.api.event.ChampionsPostureBreakEvent;
import com.dragonminez.champions.api.region.ChampionsRegionApi;
import com.dragonminez.champions.bosses.luta.PosturaBoss;
import com.dragonminez.champions.divino.AudienciaVisivel;
import com.dragonminez.champions.divino.AvaliacaoTreino;
import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.CuraReduzida;
import com.dragonminez.champions.divino.Divino;
import com.dragonminez.champions.divino.DivinoConfig;
import com.dragonminez.champions.divino.DivinoFormas;
import com.dragonminez.champions.divino.DivinoRegistro;
import com.dragonminez.champions.divino.DomEntrada;
import com.dragonminez.champions.divino.ItemKit;
import com.dragonminez.champions.divino.KitDivino;
import com.dragonminez.champions.divino.MecanicaDivina;
import com.dragonminez.champions.divino.MotivoFim;
import com.dragonminez.champions.divino.Movimento;
import com.dragonminez.champions.divino.PainelDados;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.ResultadoDom;
import com.dragonminez.champions.divino.SessaoDivina;
import com.dragonminez.champions.divino.VisivelDados;
import com.dragonminez.champions.divino.comofunciona.ComoFuncionaRecorde;
import com.dragonminez.champions.divino.patamar2.GanchoII;
import com.dragonminez.champions.divino.patamar2.GanchosII;
import com.dragonminez.champions.divino.patamar2.LadoDivino;
import com.dragonminez.champions.divino.patamar2.MecanicaDivinaII;
import com.dragonminez.champions.divino.patamar2.Patamar2Portas;
import com.dragonminez.champions.divino.patamar2.servidor.CaprichosDivinos;
import com.dragonminez.champions.divino.patamar2.servidor.ConfigII;
import com.dragonminez.champions.divino.patamar2.servidor.EsbocoII;
import com.dragonminez.champions.divino.patamar2.servidor.GanchosServidor;
import com.dragonminez.champions.divino.patamar2.servidor.LadosDivinos;
import com.dragonminez.champions.divino.patamar2.servidor.Patamar2Servico;
import com.dragonminez.champions.divino.patamar2.servidor.PrimitivasII;
import com.dragonminez.champions.divino.patamar2.servidor.ProezasII;
import com.dragonminez.champions.divino.patamar2.servidor.Recibos2;
import com.dragonminez.champions.divino.racas.majin.EstadoGoma;
import com.dragonminez.champions.divino.racas.saiyan.EstadoChama;
import com.dragonminez.champions.divino.racas.saiyan.LedgerChama;
import com.dragonminez.champions.divino.rede.DivinoRede;
import com.dragonminez.champions.divino.rede.PacoteEstado;
import com.dragonminez.champions.divino.rede.PacoteVisivel;
import com.dragonminez.champions.divino.troca.EstadoTroca;
import com.dragonminez.champions.divino.troca.servidor.ResquicioServico;
import com.dragonminez.champions.fight.heavy.HeavyAttack;
import com.dragonminez.champions.forms.ChampionsFormsRegistry;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.linhagem.TipoDefesa;
import com.dragonminez.champions.linhagem.TipoGolpe;
import com.dragonminez.champions.microdash.MicroDashServico;
import com.dragonminez.champions.rewards.RewardChoiceData;
import com.dragonminez.champions.transformation.TransformacaoCinematicService;
import com.dragonminez.champions.ultimates.divinas.efeitos.EfeitosQueFicam;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skill;
import com.dragonminez.common.stats.skills.Skills;
import com.dragonminez.common.util.TransformationsHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;

/**
 * Static-only service registered on the Forge event bus for the "dragonminez" mod id. The public
 * static methods are the entry points other systems call for gifts, training, side swaps,
 * interceptions and the drain factor; the annotated methods are the bus handlers.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class DivinoServico {

    private DivinoServico() {
    }

    /**
     * Event codes passed as the first argument of c.evento from dispararDom: 1 when a gift was
     * used (with the action ordinal and direction), 2 when it was refused (with the code from
     * codigoRecusa).
     */
    public static final int EV_DOM_USADO = 1;
    public static final int EV_DOM_RECUSADO = 2;

    /**
     * Interval of the full player sweep in tique. proximaVarredura starts at 0, so the first END
     * tick sweeps at once; after that each sweep pushes the next one 5000 ms ahead on the
     * monotonic clock from agora.
     */
    public static final long VARREDURA_MS = 5000L;

    /**
     * Cap on one block request in bloquear: 10 * 60 * 1000 = 600000 ms. A request for 20 minutes
     * is clipped to 10, and merging with Math::max keeps whichever deadline is later.
     */
    public static final long BLOQUEIO_MAX_MS = 10 * 60 * 1000L;

    /**
     * One Ctx per player id. Several methods compare SESSOES.get(id) with a held Ctx by identity
     * to detect that a session was closed or replaced during a callback, so entries must be
     * replaced, not mutated into a different session. Loops that may close sessions iterate over
     * copies.
     */
    private static final Map<UUID, Ctx> SESSOES = new HashMap<>();
    /**
     * Absolute gift-cooldown deadline per player, in agora milliseconds. It is written by
     * dispararDom, passed to usarDom and shown on the panel. Being private, it is cleared only in
     * servidorParou, so a cooldown outlives the session that set it.
     */
    private static final Map<UUID, Long> RECARGA_DOM = new HashMap<>();

    /**
     * Per-player deadline until which forms are refused. reconciliar reverts the form while it is
     * in force, and bloqueado removes the entry lazily once it has passed.
     */
    private static final Map<UUID, Long> BLOQUEIO = new HashMap<>();

    /**
     * Last accepted hit time per player for podeGolpear's cooldown check.
     */
    private static final Map<UUID, Long> ULTIMO_GOLPE = new HashMap<>();

    /**
     * Last accepted heal time per player for podeCurar; pruned there once it holds more than 256
     * entries.
     */
    private static final Map<UUID, Long> ULTIMA_CURA = new HashMap<>();

    /**
     * Minimum gap between two heals accepted by podeCurar: a second heal within 100 ms of the last
     * is refused.
     */
    public static final long CURA_INTERVALO_MS = 100L;

    /**
     * Shared counter pre-incremented for every state packet sent to any player, so each packet
     * carries a number above all earlier ones.
     */
    private static int serial;
    private static long proximaVarredura;
    /**
     * Set when the server starts stopping and reset when it starts again. encerrar reads it so
     * sessions closed during shutdown drop their queued charges instead of applying them.
     */
    private static volatile boolean parando;
    /**
     * Ctx whose charges are being applied inside encerrar. That Ctx is already out of SESSOES, so
     * morteEvitada uses this field to still count a prevented death for it; it is saved and
     * restored around the call, which allows nesting.
     */
    private static Ctx encerrando;

    /**
     * Optional test installed from outside that grants the full kit (level 3) on tier 2. Volatile
     * so the installer's write is seen by the server thread; while it is null, kitCheio answers
     * false.
     */
    private static volatile Predicate<UUID> kitCheio;

    public static void instalarKitCheio(Predicate<UUID> predicado) {
        kitCheio = predicado;
    }

    /**
     * Resets the cached divine and tier-2 configs, reloads both, and registers the soul listener
     * once per JVM; parando is cleared so a restarted server applies charges again.
     */
    @SubscribeEvent
    public static void servidorIniciando(ServerStartingEvent event) {
        parando = false;
        Divino.esquecerServidor();
        Divino.servidor();
        ConfigII.esquecer();
        ConfigII.servidor();
        ouvirAlmas();
    }

    /**
     * Guard so ouvirAlmas registers its callback only once, even across server restarts in the
     * same process.
     */
    private static boolean ouvindoAlmas;

    /**
     * Slot in VisivelDados that carries the tier-2 polish degree (0 to 3), written by
     * degrauVisivel; slot 3 is used by deusVerdadeiroVisivel.
     */
    public static final int VISIVEL_DEGRAU = 7;
    /**
     * Range used by golpeForteVindo: a session owner further than this from the attacked player
     * cannot intercept for them.
     */
    public static final double RAIO_LEITURA = 32.0;
    public static final String ID_ZANZOKEN = "zanzoken";
    public static final String ID_IT_COMBATE = "it_combate";
    public static final String ID_FORTE = "forte";
    /**
     * Window in which repeated heavy melee hits from one attacker count as a single strong strike
     * in forteNovo.
     */
    static final long FORTE_JANELA_MS = 300L;

    @SubscribeEvent
    public static void servidorParando(ServerStoppingEvent event) {
        parando = true;
    }

    /**
     * Drops every session and helper state without calling encerrar, so no end packets or events
     * are sent; this relies on all players already being gone. sessoesII is zeroed so the public
     * counter does not keep the last value.
     */
    @SubscribeEvent
    public static void servidorParou(ServerStoppedEvent event) {
        SESSOES.clear();
        RECARGA_DOM.clear();
        BLOQUEIO.clear();
        ULTIMO_GOLPE.clear();
        ULTIMA_CURA.clear();
        DivinoEfeitos.limparTudo();
        CuraReduzida.esquecer();
        Divino.esquecerServidor();
        encerrando = null;
        GanchosServidor.limparTudo();
        ConfigII.esquecer();
        sessoesII = 0;
        DivinoCarga.limparTudo();
        DivinoDuplos.limparTudo();
        DivinoTreino.limparTudo();
        DivinoTrava.limparTudo();
        DivinoDefesa.limparTudo();
    }

    /**
     * Runs at LOWEST priority so other login handlers have already set up the player's data. The
     * leave notice is shown even when the feature is off; otherwise config, form sync, skill
     * mirror and tier-2 login run before reconciliar, so the client knows the config before any
     * session packet.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void entrou(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        avisarCaiuAoSair(p);
        DivinoConfig cfg = Divino.servidor();
        if (!cfg.ativo) return;
        try {
            DivinoRede.config(p, cfg.json);
            DivinoFormasSync.enviar(p);
            espelhar(p, dados(p));
            Patamar2Servico.entrou(p);
            reconciliar(p);
        } catch (RuntimeException e) {
            falha("login", e);
        }
    }

    /**
     * Shows the Majin "fell on leaving" message once: the persistent flag is removed before the
     * message is sent, so a second login shows nothing. Errors are logged and ignored.
     */
    static void avisarCaiuAoSair(ServerPlayer p) {
        try {
            CompoundTag nbt = p.getPersistentData();
            if (!nbt.m_128471_("dmz_divino_goma_caiu_ao_sair")) return;
            nbt.m_128473_("dmz_divino_goma_caiu_ao_sair");
            p.m_213846_(Component.m_237115_("message.dragonminez.divino.majin.caiu_ao_sair"));
        } catch (RuntimeException e) {
            falha("avisoSaida", e);
        }
    }

    /**
     * Closes the session without a client notice, since the player is gone, and clears ally
     * effects tied to the player.
     */
    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        encerrar(SESSOES.get(p.m_20148_()), MotivoFim.SAIU, false);
        DivinoEfeitos.limparAliado(p.m_20148_());
        DivinoCarga.comecou(p.m_20148_());
    }


    /**
     * A form change can start, end or swap a session, so it runs the same reconciliation as the
     * periodic sweep when the feature is on.
     */
    @SubscribeEvent
    public static void forma(DMZEvent.FormChangeEvent event) {
        if (event.getPlayer() == null) return;
        if (!Divino.servidor().ativo) return;
        reconciliar(event.getPlayer());
    }

    /**
     * Skips cancelled deaths, which morteCancelada handles. derrota runs first so the killer's
     * session is credited; then the dead player's session ends with MORREU, which by
     * cobraAoEncerrar drops its queued charges.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void morreu(LivingDeathEvent event) {
        if (event.isCanceled()) return;
        derrota(event);
        if (event.getEntity() instanceof ServerPlayer p) {
            encerrar(SESSOES.get(p.m_20148_()), MotivoFim.MORREU, true);
            DivinoEfeitos.limparAliado(p.m_20148_());
        }
    }

    /**
     * Releases any lock and clears the stored position so medir reports speed 0 on the next tick
     * instead of measuring the jump between dimensions, then lets the mechanic react.
     */
    @SubscribeEvent
    public static void trocouMundo(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        DivinoTrava.soltar(p);
        Ctx c = SESSOES.get(p.m_20148_());
        if (c == null) return;
        c.agora = agora();
        c.temPos = false;
        try {
            c.sessao.trocouMundo(c);
        } catch (RuntimeException e) {
            falha("trocouMundo", e);
        }
    }

    /**
     * Reports the dash to nearby opposing sessions as a technique, with the dash type name in
     * lower case or "" when absent, then tells the dasher's own session it moved.
     */
    @SubscribeEvent
    public static void dash(DMZEvent.PlayerDashEvent event) {
        if (event.isCanceled() || SESSOES.isEmpty()) return;
        tecnicaPerto(event.getPlayer(), GanchosII.Categoria.DASH,
                event.getDashType() == null ? "" : event.getDashType().name().toLowerCase(Locale.ROOT));
        Ctx c = SESSOES.get(event.getPlayer().m_20148_());
        if (c == null) return;
        c.agora = agora();
        try {
            c.sessao.moveu(c, Movimento.DASH);
        } catch (RuntimeException e) {
            falha("dash", e);
        }
    }

    /**
     * Handles the END phase only. The sweep runs every VARREDURA_MS when the feature is on or
     * sessions exist, so sessions left over after a config switch-off still get reconciled and
     * closed.
     */
    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        long agora = agora();

        if (agora >= proximaVarredura) {
            proximaVarredura = agora + VARREDURA_MS;
            if (Divino.servidor().ativo || !SESSOES.isEmpty()) varrer(event.getServer());
        }
        if (SESSOES.isEmpty()) {
            sessoesII = 0;
            return;
        }
        int emPatamar2 = 0;
        // Iterates a copy because passo and encerrar can remove entries. A RuntimeException in one
        // session is logged and ends that session with MECANICA; the others still run this tick.
        for (Ctx c : new ArrayList<>(SESSOES.values())) {
            if (c.patamar == 2) emPatamar2++;
            try {
                passo(c, agora());
            } catch (RuntimeException e) {
                falha("passo", e);
                encerrar(c, MotivoFim.MECANICA, true);
            }
        }
        // Publishes the count of tier-2 sessions seen this tick; it is read through sessoesII()
        // from other threads, hence the volatile field.
        sessoesII = emPatamar2;
    }

    /**
     * One tick of a session. Order: measure movement, rebuild kit level, expire a stored side,
     * forward scene actions, update the cutscene clock, detect micro-dash edges, advance held
     * gifts, end expired training, step the mechanic and hooks, apply queued strikes and charges,
     * then send panel and visible data.
     */
    private static void passo(Ctx c, long agora) {
        ServerPlayer p = c.jogador;
        // Dead or removed players are skipped, but the session stays; death and logout handlers
        // close it.
        if (p.m_213877_() || !p.m_6084_()) return;

        // Missing stats data is treated like the player leaving: the session closes without a
        // client notice.
        StatsData dado = dados(p);
        if (dado == null) {
            encerrar(c, MotivoFim.SAIU, false);
            return;
        }
        DivinoConfig cfg = c.cfg();

        c.agora = agora;

        c.mov = medir(c, dado, agora);
        // A lock left on the player is released when the session no longer wants one, so it cannot
        // outlive the mechanic's state.
        if (DivinoTrava.tem(p.m_20148_()) && !c.travaLigada()) DivinoTrava.soltar(p);
        // Training sessions always run at kit level 0; normal sessions recompute the level every
        // tick so mastery changes take effect without a separate call.
        c.sessao.nivelKit = c.sessao.treino ? 0 : nivelKit(c, dado, cfg);

        if (c.mov.velocidade() > 1.0) ProezasII.atividade(p.m_20148_(), agora);

        vencerGuardado(c, agora);
        repassarAcoes(c);
        // While the scene is not released, the session clock may be paused during a cutscene,
        // limited by the configured maximum.
        if (!c.sessao.cena.solta()) {
            c.sessao.atualizarCena(
                    cfg.relogioParaNaCena,
                    c.cenaDaTransformacaoSegura(),
                    agora,
                    cfg.relogioParaNaCenaMaxMs);
        }

        // Only the rising edge counts: a micro-dash is reported once when MicroDashServico starts
        // returning true, not on every tick it stays true.
        boolean micro = microDash(p);
        if (micro && !c.microAntes) c.sessao.moveu(c, Movimento.MICRO_DASH);
        c.microAntes = micro;

        // Held gifts fire here once the hold reaches the configured time; releases fire from
        // receberDom.
        DomEntrada.Disparo dom = c.sessao.dom.passo(agora, cfg.domSegurarMs);
        if (dom != null) dispararDom(c, dom);

        // A training session with a positive end time closes as DESLIGADO once that time is
        // reached; treinoAte of 0 means no limit.
        if (c.sessao.treino && c.sessao.treinoAte > 0L && agora >= c.sessao.treinoAte) {
            encerrar(c, MotivoFim.DESLIGADO, true);
            return;
        }

        // Repeated after the gift step so any scene actions it produced are forwarded in this same
        // tick.
        repassarAcoes(c);
        c.sessao.passo(c);
        c.passoGanchos(agora);

        // Strikes queued by the mechanic are applied after its step. The map vistos is shared
        // across this tick's strikes and is handed to golpeDaMecanica.
        List<SessaoDivina.PedidoGolpe> golpes = c.sessao.tirarFila();
        if (!golpes.isEmpty()) {
            Map vistos = new HashMap<>(2);
            for (SessaoDivina.PedidoGolpe g : golpes) DivinoDano.golpeDaMecanica(c, g, cfg, vistos);
        }
        cobrarFila(c, false);
        // Applying charges can close or replace the session, so the rest of the tick is skipped
        // when this Ctx is no longer the stored one.
        if (SESSOES.get(p.m_20148_()) != c) return;
        // A mechanic asks to end by setting encerrar to a reason. The session closes first, then
        // the player is reverted to base form and shown a message whose key ends in the sanitized
        // reason.
        if (c.sessao.encerrar != null) {
            String motivo = c.sessao.encerrar;
            encerrar(c, MotivoFim.MECANICA, true);
            TransformationsHelper.revertToBaseForm(p, dado);
            p.m_5661_(Component.m_237115_("message.dragonminez.divino.encerrou." + seguro(motivo)), true);
            return;
        }

        enviarPainel(c, false);
        enviarVisivel(c, agora);
    }

    /**
     * Counts cutscene actions: whenever the scene's action count differs from what was last
     * forwarded, the cinematic service is told the player is playing again. Equality makes the
     * call a no-op, so it is cheap to run twice per tick.
     */
    private static void repassarAcoes(Ctx c) {
        int atual = c.sessao.cena.acoes();
        if (atual == c.acoesRepassadas) return;
        c.acoesRepassadas = atual;
        try {
            TransformacaoCinematicService.voltouAJogar(c.jogador);
        } catch (RuntimeException | LinkageError ignored) {}
    }

    /**
     * Horizontal speed in blocks per second from the last stored position. Example: 3 blocks in 50
     * ms gives 3 / 0.05 = 60; results are capped at 200 and dt is floored at 0.001 s. If time has
     * not advanced, the previous speed is kept; without a stored position it is 0.
     */
    private static Movimento.Estado medir(Ctx c, StatsData dado, long agora) {
        double x = c.jogador.m_20185_(), z = c.jogador.m_20189_();
        double velocidade = c.mov.velocidade();
        if (c.temPos && agora > c.ultPosMs) {
            double dt = (agora - c.ultPosMs) / 1000.0;
            double dx = x - c.ultX, dz = z - c.ultZ;
            velocidade = Math.min(200.0, Math.sqrt(dx * dx + dz * dz) / Math.max(0.001, dt));
        } else if (!c.temPos) {
            velocidade = 0.0;
        }
        c.ultX = x; c.ultZ = z; c.ultPosMs = agora; c.temPos = true;

        boolean voando = false;
        try {
            // Flying is read from the "fly" skill; any exception leaves it false so movement
            // measurement never fails a tick.
            voando = dado.getSkills().isSkillActive("fly");
        } catch (RuntimeException ignored) {}

        return new Movimento.Estado(velocidade, voando, c.jogador.m_20096_());
    }

    /**
     * Any runtime or linkage failure of the micro-dash service counts as no micro-dash.
     */
    private static boolean microDash(ServerPlayer p) {
        try {
            return MicroDashServico.passoRecente(p);
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Every online player is re-mirrored and reconciled in turn; a failure for one player is
     * logged and the loop goes on.
     */
    private static void varrer(MinecraftServer server) {
        if (server == null) return;
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            try {
                StatsData dado = dados(p);
                espelhar(p, dado);
                Patamar2Servico.espelharII(p, dado);
                reconciliar(p);
            } catch (RuntimeException e) {
                falha("varrer", e);
            }
        }
    }


    /**
     * Brings the session in line with the player's current form. The tier comes from the race and
     * active form; 0 means no divine form. acao then decides between nothing, swap side, end,
     * start, or end-and-start, and block checks run before any start.
     */
    public static void reconciliar(ServerPlayer p) {
        if (p == null) return;
        DivinoConfig cfg = Divino.servidor();
        Ctx atual = SESSOES.get(p.m_20148_());
        StatsData dado = dados(p);

        RacaDivina raca = DivinoFormas.racaDe(dado);
        int patamar = dado != null && raca != null && dado.getCharacter().hasActiveForm()
                ? raca.patamarDa(dado.getCharacter().getActiveFormGroup(), dado.getCharacter().getActiveForm()) : 0;
        boolean forcaAtiva = patamar > 0;
        // A training session survives only while no divine form is active, training stays enabled
        // and the race is unchanged; anything else ends it before the normal logic runs.
        if (atual != null && atual.sessao.treino) {
            // o treino continua enquanto não houver forma ativa e a raça não mudar
            if (!forcaAtiva && cfg.ativo && cfg.treinoAtivo && atual.sessao.raca == raca) return;
            encerrar(atual, MotivoFim.DESLIGADO, true);
            atual = null;
        }

        // An active block reverts the player to base form at once. The message shows whole seconds
        // rounded up: 2500 ms left gives ceil(2.5) = 3.
        if (forcaAtiva && cfg.formasLigadas() && bloqueado(p.m_20148_(), agora())) {
            if (atual != null) encerrar(atual, MotivoFim.MECANICA, true);
            TransformationsHelper.revertToBaseForm(p, dado);
            int seg = (int) Math.ceil((BLOQUEIO.getOrDefault(p.m_20148_(), 0L) - agora()) / 1000.0);
            p.m_5661_(Component.m_237110_("message.dragonminez.divino.bloqueada", seg), true);
            return;
        }

        // Starting needs every condition: form active, feature and forms on, race enabled, not a
        // spectator, ascended, and a mechanic available for this tier.
        MecanicaDivina<?> mec = forcaAtiva ? mecanicaPara(dado, raca, patamar) : null;
        boolean comeca = forcaAtiva && cfg.ativo && cfg.formasLigadas() && cfg.racaAtiva(raca)
                && !p.m_5833_()
                && DivinoFormas.ascendido(dado, raca)
                && mec != null;

        Acao acao = acao(atual == null ? null : atual.sessao.raca,
                atual == null ? 0 : atual.patamar, raca, patamar, comeca);
        // A change of tier within the same race keeps the Ctx and swaps the session through
        // trocarLado instead of ending it.
        if (acao == Acao.TROCAR_LADO) {
            trocarLado(atual, dado, patamar, mec);
            return;
        }
        if (acao == Acao.ENCERRAR || acao == Acao.ENCERRAR_E_INICIAR) {
            // The end reason is DESLIGADO when the feature or the old race is now off, TROCOU_RACA
            // when another session starts, and DESTRANSFORMOU otherwise.
            MotivoFim motivo = cfg.ativo && cfg.racaAtiva(atual.sessao.raca)
                    ? (comeca ? MotivoFim.TROCOU_RACA : MotivoFim.DESTRANSFORMOU)
                    : MotivoFim.DESLIGADO;
            encerrar(atual, motivo, true);
        }
        // The containsKey check prevents a second session if one is still present, for example
        // when encerrar returned early.
        if (comeca && !SESSOES.containsKey(p.m_20148_())) iniciar(p, dado, raca, patamar, mec);
    }

    /**
     * A side is stored only if the swap request is still within its window (deadline not passed),
     * storing was asked, the mechanic supports sides and the session is not training.
     */
    public static boolean guarda(long ateAgora, boolean guardar, boolean ladoMecanica, boolean treino,
                                 long agora) {
        return ateAgora >= agora && guardar && ladoMecanica && !treino;
    }

    /**
     * Restore only the same mechanic within the stored lifetime. With guardadoS 30: an absence of
     * 12000 ms restores, 31000 ms does not; a negative absence also fails.
     */
    public static boolean restaura(boolean mesmaMecanica, long ausenciaMs, int guardadoS) {
        return mesmaMecanica && ausenciaMs >= 0 && ausenciaMs <= guardadoS * 1000L;
    }

    public enum Acao { NADA, TROCAR_LADO, ENCERRAR, INICIAR, ENCERRAR_E_INICIAR }

    /**
     * Examples: no session and starting gives INICIAR; same race, both starting, tier 1 to 2 gives
     * TROCAR_LADO; same race and tier gives NADA; another race gives ENCERRAR_E_INICIAR; session
     * but not starting gives ENCERRAR.
     */
    public static Acao acao(RacaDivina racaAtual, int patamarAtual,
                            RacaDivina racaNova, int patamarNovo, boolean comecaNova) {
        boolean tinha = racaAtual != null;
        if (tinha && comecaNova && racaAtual == racaNova && patamarAtual != patamarNovo) {
            return Acao.TROCAR_LADO;
        }
        boolean encerra = tinha && (!comecaNova || racaAtual != racaNova);
        boolean inicia = comecaNova && (!tinha || encerra);
        if (encerra) return inicia ? Acao.ENCERRAR_E_INICIAR : Acao.ENCERRAR;
        return inicia ? Acao.INICIAR : Acao.NADA;
    }

    /**
     * Tier 1 uses the registered race mechanic. Tier 2 also needs the tier-2 config on and the
     * player's reward choices to include the second rite for this race; any other tier yields
     * null, which blocks starting.
     */
    static MecanicaDivina<?> mecanicaPara(StatsData dado, RacaDivina divina, int patamar) {
        if (patamar == 1) return DivinoRegistro.de(divina);
        if (patamar == 2 && dado != null && ConfigII.servidor().ativo
                && Recibos2.temPatamar2(dado.getPlayerQuestData().getRewardChoices(), divina)) {
            return mecanicaDe(divina, 2);
        }
        return null;
    }

    /**
     * For tier 2, a race without a registered mechanic falls back to the EsbocoII mechanic; other
     * tiers without one give null.
     */
    public static MecanicaDivina<?> mecanicaDe(RacaDivina divina, int patamar) {
        MecanicaDivina<?> real = DivinoRegistro.de(divina, patamar);
        return real != null ? real : (patamar == 2 ? EsbocoII.de(divina) : null);
    }

    /**
     * Builds the Ctx, reads degrees and receipts, creates the session and stores it. A failure in
     * creation is logged and nothing is stored. A drain factor the mechanic set during creation
     * through Inicio is applied only once the session exists.
     */
    private static void iniciar(ServerPlayer p, StatsData dado, RacaDivina raca, int patamar,
                                MecanicaDivina<?> mec) {
        Ctx c = new Ctx(p);
        c.agora = agora();
        c.degraus = DivinoFormas.degraus(dado.getPlayerQuestData().getRewardChoices());
        c.patamar = patamar;
        lerRecibos(c, dado);
        try {
            c.sessao = criar(mec, c);
        } catch (RuntimeException e) {
            falha("iniciar " + raca.id, e);
            return;
        }
        c.sessao.nivelKit = nivelKit(c, dado, c.cfg());
        if (!Double.isNaN(c.drenoPendente)) {
            c.fatorDreno(c.drenoPendente);
            c.drenoPendente = Double.NaN;
        }
        SESSOES.put(p.m_20148_(), c);
        post(new DivinoSessaoEvent(p, raca.id, true, ""));
        enviarPainel(c, true);
    }

    /**
     * Generic helper so the session's state type S matches the mechanic's; the creation context is
     * an Inicio, whose actions are mostly inert.
     */
    private static <S> SessaoDivina<S> criar(MecanicaDivina<S> mecanica, Ctx c) {
        SessaoDivina<S> s = SessaoDivina.iniciar(mecanica, new Inicio(c, mecanica));
        c.sessao = s;
        return s;
    }

    /**
     * Tier 1 maps the form mastery through KitDivino with the config and degrees. Tier 2 gives 3
     * when the installed full-kit test passes, otherwise it maps tier-2 mastery with the tier-2
     * thresholds.
     */
    static int nivelKit(Ctx c, StatsData dado, DivinoConfig cfg) {
        RacaDivina raca = c.sessao.raca;
        if (c.patamar != 2) {
            return KitDivino.nivel(dado.getCharacter().getFormMasteries().getMastery(raca.grupo, raca.forma), cfg,
                    c.degraus);
        }
        if (kitCheio(c.jogador.m_20148_(), c.emPvp())) return 3;
        return nivelKitII(Patamar2Servico.maestria(dado, raca), ConfigII.servidor());
    }

    /**
     * False when no test is installed, the id is null, or the KIT_CHEIO primitive is off for this
     * PvP state; exceptions from the test also yield false.
     */
    static boolean kitCheio(UUID id, boolean pvp) {
        Predicate<UUID> teste = kitCheio;
        if (teste == null || id == null
                || !PrimitivasII.ligada(ConfigII.servidor(), PrimitivasII.Id.KIT_CHEIO, pvp)) return false;
        try {
            return teste.test(id);
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    public static void reacaoDeTreino(ServerPlayer p, LivingEntity alvo, GanchosII.Reacao reacao) {
        DivinoTreino.reacao(p, alvo, reacao);
    }

    /**
     * Tier-2 kit level from mastery, using the tier-2 hold and awakening thresholds and zeros for
     * the other inputs.
     */
    public static int nivelKitII(double maestria, ConfigII cfg) {
        return KitDivino.nivel(maestria, 0.0, cfg.domSegurarEm, cfg.despertoIIEm, 0);
    }

    /**
     * Swaps the tier of a running session. It applies pending charges, then either stores the
     * outgoing side (if guarda allows) or ends it, resets factors and hooks, reads receipts for
     * the new tier, restores a matching stored side or creates a new one, and copies audience and
     * timing fields across.
     */
    static void trocarLado(Ctx c, StatsData dado, int patamar, MecanicaDivina<?> mec) {
        long agora = agora();
        c.agora = agora;
        // The loss fraction is clamped to 0..1, and the swap request is consumed by setting its
        // deadline to Long.MIN_VALUE, so a request is used at most once.
        double perda = Math.max(0.0, Math.min(1.0, c.trocaPerda));
        long trocaAte = c.trocaAte;
        c.trocaAte = Long.MIN_VALUE;
        cobrarFila(c, false);
        // Charges may have ended the session; the swap is abandoned if this Ctx is no longer the
        // stored one.
        if (SESSOES.get(c.jogador.m_20148_()) != c) return;

        SessaoDivina<?> antiga = c.sessao;
        int patamarAntigo = c.patamar;
        // Pending strikes and any held gift of the outgoing side are dropped so they cannot fire
        // after the swap.
        antiga.tirarFila();
        antiga.dom.cancelar();
        SessaoDivina<?> guardado = c.guardado;
        // The absence time and the previously stored side are captured before the field is
        // cleared, since the outgoing side may be stored in its place.
        long ausencia = agora - c.guardadoDesde;
        c.guardado = null;

        // o lado que sai fica guardado só quando a troca foi pedida a tempo
        if (guarda(trocaAte, c.trocaGuardar, antiga.mecanica instanceof LadoDivino, antiga.treino, agora)) {
            try {
                guardarLado(c, antiga, perda);
            } catch (RuntimeException e) {
                falha("aoGuardar", e);
            }
            c.guardado = antiga;
            c.ladoGuardado = patamarAntigo;
            c.guardadoDesde = agora;
            c.perdaGuardado = perda;
        } else {
            try {
                antiga.fim(c, MotivoFim.DESTRANSFORMOU);
            } catch (RuntimeException e) {
                falha("fim", e);
            }
        }
        try {
            c.devolverNeutro();
        } catch (RuntimeException e) {
            falha("neutro", e);
        }
        GanchosServidor.limparDono(c.jogador.m_20148_());
        c.patamar = patamar;
        lerRecibos(c, dado);

        SessaoDivina<?> nova = null;
        // A stored side whose mechanic matches and whose absence is within guardadoS is restored;
        // if its mechanic refuses or throws, a fresh session is created. A stored side that does
        // not qualify is lost through perderLado.
        if (guardado != null && restaura(guardado.mecanica == mec, ausencia, ConfigII.servidor().guardadoS)) {
            c.sessao = guardado;
            boolean voltou;
            try {
                voltou = restaurarLado(c, guardado, ausencia);
            } catch (RuntimeException e) {
                falha("aoRestaurar", e);
                voltou = false;
            }
            if (voltou) nova = guardado;
        } else if (guardado != null) {
            perderLado(c, guardado);
        }
        if (nova == null) {
            try {
                nova = criar(mec, c);
            } catch (RuntimeException e) {
                falha("trocar " + antiga.raca.id, e);
                // If creating the new side fails, the old session is put back only so
                // encerrarSemFim can close it; its fim is not called a second time.
                c.sessao = antiga;
                encerrarSemFim(c);
                return;
            }
        }
        c.sessao = nova;
        // Carries over who is watching and keeps the visible serial, suppression and PvP times
        // monotonic. Clearing the last panel and visible data forces both to be resent.
        nova.audiencia.addAll(antiga.audiencia);
        nova.serialVisivel = Math.max(nova.serialVisivel, antiga.serialVisivel);
        nova.suprimidoAte = Math.max(nova.suprimidoAte, antiga.suprimidoAte);
        nova.ultimoPvpMs = Math.max(nova.ultimoPvpMs, antiga.ultimoPvpMs);
        nova.ultimoPassoMs = agora;
        nova.ultimoPainel = null;
        nova.ultimoVisivel = null;
        nova.ultimoVisivelMs = 0L;
        nova.nivelKit = nivelKit(c, dado, c.cfg());
        if (!Double.isNaN(c.drenoPendente)) {
            c.fatorDreno(c.drenoPendente);
            c.drenoPendente = Double.NaN;
        }
        // Clearing the remembered swap key makes the forced panel send below carry the fresh swap
        // state.
        c.ultTroca = null;
        enviarPainel(c, true);
        enviarVisivel(c, agora);
    }

    /**
     * Hands the stored state and loss fraction to the side mechanic; guarda has already checked it
     * is a LadoDivino.
     */
    private static <S> void guardarLado(Ctx c, SessaoDivina<S> s, double perda) {
        ((LadoDivino) s.mecanica).aoGuardar(c, s.estado, perda);
    }

    /**
     * Returns false for mechanics that are not sides, so the caller creates a new session.
     */
    private static <S> boolean restaurarLado(Ctx c, SessaoDivina<S> s, long ausencia) {
        return s.mecanica instanceof LadoDivino
                && ((LadoDivino) s.mecanica).aoRestaurar(c, s.estado, ausencia);
    }

    /**
     * Lets the side mechanic react to losing its stored state through a fresh creation context;
     * errors are logged.
     */
    private static <S> void perderLado(Ctx c, SessaoDivina<S> s) {
        if (!(s.mecanica instanceof LadoDivino)) return;
        try {
            ((LadoDivino) s.mecanica).aoPerderGuardado(new Inicio(c, s.mecanica), s.estado);
        } catch (RuntimeException e) {
            falha("aoPerderGuardado", e);
        }
    }

    /**
     * Drops a stored side once it has been stored longer than guardadoS seconds. Example with 30:
     * stored 30001 ms ago is lost, 30000 ms is kept. The panel is forced so the client sees the
     * change.
     */
    static void vencerGuardado(Ctx c, long agora) {
        if (c.guardado == null || agora - c.guardadoDesde <= ConfigII.servidor().guardadoS * 1000L) return;
        SessaoDivina<?> g = c.guardado;
        c.guardado = null;
        perderLado(c, g);
        enviarPainel(c, true);
    }

    /**
     * Closes a session whose mechanic could not continue: it skips the mechanic's fim and any
     * charge settling, but still resets factors, hooks and reduced healing, ends the visible state
     * and notifies the client and bus with MECANICA.
     */
    private static void encerrarSemFim(Ctx c) {
        SESSOES.remove(c.jogador.m_20148_());
        try {
            c.devolverNeutro();
        } catch (RuntimeException e) {
            falha("neutro", e);
        }
        GanchosServidor.limparDono(c.jogador.m_20148_());
        CuraReduzida.soltarDe(c.jogador.m_20148_());
        fimVisivel(c);
        DivinoRede.estado(c.jogador, PacoteEstado.fim(++serial, c.sessao.raca.id));
        post(new DivinoSessaoEvent(c.jogador, c.sessao.raca.id, false, MotivoFim.MECANICA.name()));
    }

    /**
     * Context handed to a mechanic while its session is created or a stored side is lost. Reads go
     * to the Ctx, and factor setters are forwarded, but strikes, events, blocks and form endings
     * do nothing, and PvP, kit level and suppression read as off.
     */
    private record Inicio(Ctx c, MecanicaDivina<?> mecanica) implements ContextoDivino {
        public UUID jogadorId() { return c.jogador.m_20148_(); }
        /**
         * The race is read from the player's current stats, not from the session, since the
         * session may not exist yet.
         */
        public RacaDivina raca() { return DivinoFormas.racaDe(dados(c.jogador)); }
        public long agoraMs() { return c.agora; }
        public int nivelKit() { return 0; }
        public boolean emPvp() { return false; }
        public boolean item(ItemKit kit) { return c.cfg().item(raca(), kit); }
        public double numero(String chave) { return numero(chave, false); }
        public double numero(String chave, boolean referenciado) {
            return c.numeroDe(mecanica, raca(), chave, referenciado);
        }
        public int lapidacao() {
            return mecanica != null && mecanica.patamar() == 2 ? c.lapidacao : 0;
        }
        public int pingMs() { return c.pingMs(); }
        public Movimento.Estado movimento() { return Movimento.Estado.PARADO; }
        public boolean passivaRacialAtiva() { return false; }
        public boolean suprimido() { return false; }
        public void evento(int tipo, int a, int b) {}
        public boolean golpear(UUID alvo, double dano, TipoGolpe tipo, String origem) { return false; }
        /**
         * The drain factor is held in drenoPendente and applied after creation by iniciar or
         * trocarLado.
         */
        public void fatorDreno(double fator) { c.drenoPendente = fator; }
        public void bloquearForma(long ms) {}
        public void fatorForma(double f) { c.fatorForma(f); }
        public void fatorRegen(ContextoDivino.Regen onde, double f) { c.fatorRegen(onde, f); }
        public void fatorVelocidade(double f) { c.fatorVelocidade(f); }
        public void descontoCustoKi(double f) { c.descontoCustoKi(f); }
        public void fatorCargaTecnica(double f) { c.fatorCargaTecnica(f); }
        public void guardaDesligada(boolean on) { c.guardaDesligada(on); }
        public BigDecimal vidaAtual() { return c.vidaAtual(); }
        public BigDecimal vidaMaxima() { return c.vidaMaxima(); }
        public boolean emCena() { return c.emCena(); }
        public ContextoDivino.Posicao posicao() { return c.posicao(); }
        public String chaveMundo() { return c.chaveMundo(); }
        public void encerrarForma(String m) {}
        public ServerPlayer jogador() { return c.jogador; }
        public boolean deusVerdadeiro() {
            return Ctx.deusVerdadeiroNivel2(raca(), mecanica == null ? c.patamar : mecanica.patamar(),
                    c.temSegundoRito, c.deusVerdadeiro, ConfigII.servidor());
        }
    }

    /**
     * Ends a session at most once: the identity check returns when it is not the stored one, and
     * removing it first makes nested calls no-ops. Then it records the duration, calls the
     * mechanic's fim, closes training accounting, settles or drops charges, resets factors, loses
     * any stored side, clears hooks and visibility, and posts the end event.
     */
    static void encerrar(Ctx c, MotivoFim motivo, boolean avisa) {
        if (c == null || SESSOES.get(c.jogador.m_20148_()) != c) return;
        SESSOES.remove(c.jogador.m_20148_());

        c.agora = agora();
        try {
            ComoFuncionaRecorde.registrar(c.jogador, c.sessao.raca.id, c.agora - c.sessao.inicioMs);
        } catch (RuntimeException e) {
            falha("recorde", e);
        }
        try {
            c.sessao.fim(c, motivo);
        } catch (RuntimeException e) {
            falha("fim", e);
        }
        if (c.sessao.treino) LedgerChama.fecharTreino(c.jogador.m_20148_());

        // Charges are applied unless the player died or the server is stopping. encerrando is set
        // during the call so a death prevented by a charge is still counted for this session.
        boolean desligar = parando || desligando(c.jogador);
        if (cobraAoEncerrar(motivo, desligar)) {
            Ctx anterior = encerrando;
            encerrando = c;
            try {
                cobrarFila(c, motivo == MotivoFim.SAIU);
            } finally {
                encerrando = anterior;
            }
        } else {
            // Dropped charges are removed from the queue without being applied.
            c.sessao.tirarCobrancas();
        }

        try {
            c.devolverNeutro();
        } catch (RuntimeException e) {
            falha("neutro", e);
        }
        if (c.guardado != null) {
            SessaoDivina<?> g = c.guardado;
            c.guardado = null;
            perderLado(c, g);
        }
        GanchosServidor.limparDono(c.jogador.m_20148_());
        CuraReduzida.soltarDe(c.jogador.m_20148_());
        fimVisivel(c);

        // The client end packet is optional (logout passes false), but the bus event is always
        // posted.
        if (avisa) {
            DivinoRede.estado(c.jogador, PacoteEstado.fim(++serial, c.sessao.raca.id));
        }
        post(new DivinoSessaoEvent(c.jogador, c.sessao.raca.id, false, motivo.name()));
    }


    /**
     * Type 1 is a press counted against the configured presses per second; type 2 is a release
     * that may fire a gift. Other types are ignored, as are dead or spectating players.
     */
    public static void receberDom(ServerPlayer p, int tipo, int sequencia, int usoExtra) {
        Ctx c = SESSOES.get(p.m_20148_());
        if (c == null || !p.m_6084_() || p.m_5833_()) return;
        DivinoConfig cfg = c.cfg();
        long agora = agora();
        c.agora = agora;
        ProezasII.atividade(p.m_20148_(), agora);

        if (tipo == 1) {
            c.sessao.dom.apertar(agora, sequencia, cfg.domApertosPorSegundo);
        } else if (tipo == 2) {
            DomEntrada.Disparo dom = c.sessao.dom.soltar(agora, cfg.domSegurarMs);
            if (dom != null) dispararDom(c, dom);
        }
    }

    /**
     * Refusal order: a blocked touch action gives "capricho", an active lock attack gives
     * "recarga", otherwise the session decides with the current cooldown deadline. A used gift
     * with a positive cooldown sets the new deadline and forces a panel send.
     */
    private static void dispararDom(Ctx c, DomEntrada.Disparo dom) {
        long agora = c.agora;
        ResultadoDom r;
        try {
            r = toqueProibido(dom.acao(), c.jogador.m_20148_())
                    ? ResultadoDom.recusado("capricho")
                    : DivinoTrava.ataque(c.jogador.m_20148_(), agora)
                    ? ResultadoDom.recusado("recarga")
                    : c.sessao.usarDom(c, dom.acao(), dom.direcao(),
                    RECARGA_DOM.getOrDefault(c.jogador.m_20148_(), 0L));
        } catch (RuntimeException e) {
            falha("dom", e);
            return;
        }
        if (r.usado()) {
            if (r.recargaMs() > 0) RECARGA_DOM.put(c.jogador.m_20148_(), agora + r.recargaMs());
            c.evento(EV_DOM_USADO, dom.acao().ordinal(), dom.direcao());
            post(new DivinoDomUsadoEvent(c.jogador, c.sessao.raca.id, dom.acao().name(), dom.direcao()));
            enviarPainel(c, true);
        } else if (r.recusa() != null) {
            c.evento(EV_DOM_RECUSADO, codigoRecusa(r.recusa()), 0);
            c.jogador.m_5661_(textoRecusa(c, r.recusa()), true);
        }
    }

    /**
     * Only the TOQUE action can be blocked this way.
     */
    static boolean toqueProibido(DomEntrada.Acao acao, UUID id) {
        return acao == DomEntrada.Acao.TOQUE && CaprichosDivinos.domToqueBloqueado(id);
    }

    /**
     * For a "maestria" refusal with hints on outside training, it shows current and required
     * mastery. Example: mastery 42.7 and requirement 49.2 show 42 and 50. Any other case uses the
     * key built from the sanitized refusal.
     */
    static Component textoRecusa(Ctx c, String recusa) {
        try {
            DivinoConfig cfg = c.cfg();
            if ("maestria".equals(recusa) && cfg.dicaMaestria && !c.sessao.treino) {
                StatsData dado = dados(c.jogador);
                double ms = dado == null ? 0.0 : dado.getCharacter().getFormMasteries()
                        .getMastery(c.sessao.raca.grupo, c.sessao.raca.forma);
                if (ms < cfg.maestriaDom) {
                    return Component.m_237110_("message.dragonminez.divino.recusa.maestria_x",
                            (int) Math.floor(ms), (int) Math.ceil(cfg.maestriaDom));
                }
            }
        } catch (RuntimeException ignored) {}
        return Component.m_237115_("message.dragonminez.divino.recusa." + seguro(recusa));
    }

    /**
     * Numeric refusal code sent with EV_DOM_RECUSADO; unknown reasons map to 9.
     */
    static int codigoRecusa(String recusa) {
        switch (recusa) {
            case "suprimido":
                return 1;
            case "desligado":
                return 2;
            case "maestria":
                return 3;
            case "recarga":
                return 4;
            default:
                return 9;
        }
    }


    /**
     * Sends the panel only when the race's kit includes it. A hidden panel sends a single hide
     * packet; when it becomes visible again the send is forced. Otherwise an unchanged panel, kit,
     * suppression, cooldown and swap key sends nothing, and unforced sends are limited to one per
     * redeIntervaloMs.
     */
    static void enviarPainel(Ctx c, boolean forcar) {
        DivinoConfig cfg = c.cfg();
        if (!cfg.item(c.sessao.raca, ItemKit.PAINEL)) return;

        boolean oculto = CaprichosDivinos.painelOculto(c.jogador.m_20148_());
        EnvioPainel envio = envioPainel(oculto, c.painelOculto, forcar);
        if (envio == EnvioPainel.NADA) return;
        if (envio == EnvioPainel.ESCONDER) {
            c.painelOculto = true;
            DivinoRede.estado(c.jogador, PacoteEstado.escondido(++serial, c.sessao.raca.id, esquemaPainel(c)));
            return;
        }
        if (envio == EnvioPainel.VOLTOU) {
            c.painelOculto = false;
            forcar = true;
        }
        PainelDados painel = c.sessao.painel(c);
        long agora = c.agora;
        long recarga = RECARGA_DOM.getOrDefault(c.jogador.m_20148_(), 0L);
        // A cooldown already past is sent as 0 so an expired deadline does not count as a change.
        if (recarga <= agora) recarga = 0L;
        boolean sup = c.sessao.suprimida(agora);
        EstadoTroca troca = c.sessao.treino ? null : estadoTroca(c);
        EstadoTroca trocaChave = chaveTroca(troca);
        if (painel.mesmo(c.sessao.ultimoPainel) && c.ultKit == c.sessao.nivelKit
                && c.ultSup == sup && c.ultDom == recarga && Objects.equals(trocaChave, c.ultTroca)
                && !forcar) return;
        if (!forcar && agora - c.sessao.ultimoEnvioMs < cfg.redeIntervaloMs) return;

        DivinoRede.estado(c.jogador, PacoteEstado.de(++serial, c.sessao.raca.id, esquemaPainel(c),
                        c.sessao.nivelKit, sup, recarga, painel, agora)
                .comTreino(c.sessao.treino)
                .comTroca(troca));
        c.sessao.ultimoPainel = painel;
        c.sessao.ultimoEnvioMs = agora;
        c.ultKit = c.sessao.nivelKit;
        c.ultSup = sup;
        c.ultDom = recarga;
        c.ultTroca = trocaChave;
    }

    enum EnvioPainel { NORMAL, ESCONDER, NADA, VOLTOU }

    /**
     * Hidden and already hidden gives NADA unless forced; hidden gives ESCONDER; visible after
     * hidden gives VOLTOU; otherwise NORMAL.
     */
    static EnvioPainel envioPainel(boolean oculto, boolean jaOculto, boolean forcar) {
        if (oculto) return jaOculto && !forcar ? EnvioPainel.NADA : EnvioPainel.ESCONDER;
        return jaOculto ? EnvioPainel.VOLTOU : EnvioPainel.NORMAL;
    }

    /**
     * Tier-2 sessions always use layout 2; tier 1 uses the mechanic's own layout.
     */
    static int esquemaPainel(Ctx c) {
        return c.patamar == 2 ? 2 : c.sessao.mecanica.esquemaPainel();
    }

    /**
     * Builds the swap summary for the panel, or null when tier 2 is off or the second rite is
     * missing. releva is the kept percent of a stored side (loss 0.25 gives 75) or 255 when none
     * is stored; restante is the stored time left in ms, clamped to 0..Integer.MAX_VALUE.
     */
    static EstadoTroca estadoTroca(Ctx c) {
        ConfigII cfg = ConfigII.servidor();
        if (!cfg.ativo || !c.temSegundoRito) return null;
        long guardadoMax = cfg.guardadoS * 1000L;
        boolean segura = c.guardado != null;
        int releva = segura ? (int) Math.round(100.0 * (1.0 - c.perdaGuardado)) : 255;
        int restante = segura ? (int) Math.max(0, Math.min(Integer.MAX_VALUE,
                guardadoMax - (c.agora - c.guardadoDesde))) : 0;
        // bit 2: em PvP; bit 4: troca não instalada
        int bits = (c.sessao.emPvp(c.agora, c.cfg().janelaPvpMs) ? 2 : 0)
                | (Patamar2Portas.trocaInstalada() ? 0 : 4);
        EstadoTroca base = new EstadoTroca(c.patamar, c.lapidacao,
                0, 0, releva, restante, 0, bits);
        EstadoTroca resultado = base;
        LadosDivinos.FonteTroca fonte = LadosDivinos.fonteTroca();
        // An installed swap source may replace the summary; a null reply or an exception keeps the
        // base one.
        if (fonte != null) {
            try {
                EstadoTroca pedido = fonte.estado(c.jogador, base);
                if (pedido != null) resultado = pedido;
            } catch (RuntimeException e) {
                falha("estadoTroca", e);
            }
        }
        return comDeusVerdadeiro(resultado, c.sessao.raca == RacaDivina.SAIYAJIN
                && Patamar2Servico.deusVerdadeiroVisivel(c.deusVerdadeiro, cfg));
    }

    /**
     * Sets or clears bit 8 and returns the same object when the bits are already right, so callers
     * can compare by key without extra copies.
     */
    public static EstadoTroca comDeusVerdadeiro(EstadoTroca base, boolean deusVerdadeiro) {
        if (base == null) return null;
        // bit 8: deus verdadeiro
        int bits = deusVerdadeiro ? (base.bits() | 8) : (base.bits() & ~8);
        return bits == base.bits() ? base : base.comBits(bits);
    }

    /**
     * Key used by enviarPainel to compare swap states; null stays null.
     */
    public static EstadoTroca chaveTroca(EstadoTroca base) {
        if (base == null) return null;
        return base.chave();
    }


    /**
     * A non-positive duration lifts suppression; others are capped at 30 minutes from now. The
     * panel is forced so the change shows at once.
     */
    public static void suprimir(ServerPlayer p, long ms) {
        Ctx c = SESSOES.get(p.m_20148_());
        if (c == null) return;
        c.sessao.suprimidoAte = ms <= 0 ? 0 : agora() + Math.min(ms, 30 * 60 * 1000L);
        c.agora = agora();
        enviarPainel(c, true);
    }

    /**
     * Public drain factor: the product below, passed through ResquicioServico.
     */
    public static double fatorDreno(UUID id) {
        return ResquicioServico.dreno(id, fatorDrenoSemResquicio(id));
    }

    /**
     * Multiplies the session's factor (1.0 without a session), the tier-2 polish factor, the
     * target hook factor and the whim factor. Example: 0.8 × 0.9 × 1.0 × 1.0 = 0.72.
     */
    private static double fatorDrenoSemResquicio(UUID id) {
        Ctx c = ctx(id);
        double fator = c == null ? 1.0 : c.sessao.fatorDreno;
        if (c != null && c.patamar == 2) fator *= ConfigII.servidor().fatorDrenoLapidacao(c.lapidacao);
        fator *= GanchosServidor.fatorDrenoAlvo(id, agora());
        return fator * CaprichosDivinos.fatorDreno(id);
    }

    /**
     * Non-positive durations are ignored; otherwise the deadline is at most BLOQUEIO_MAX_MS ahead,
     * and the later of old and new deadline wins.
     */
    static void bloquear(UUID quem, long agora, long ms) {
        if (ms > 0) BLOQUEIO.merge(quem, agora + Math.min(ms, BLOQUEIO_MAX_MS), Math::max);
    }

    /**
     * Expired entries are removed on read, so the map shrinks without a separate sweep.
     */
    static boolean bloqueado(UUID quem, long agora) {
        Long ate = BLOQUEIO.get(quem);
        if (ate == null) return false;
        if (ate <= agora) { BLOQUEIO.remove(quem); return false; }
        return true;
    }

    /**
     * Accepts and records a hit when none was seen within cooldownMs. Example: cooldown 500, last
     * at 1000; 1400 is refused (the time is not recorded), 1500 is accepted.
     */
    static boolean podeGolpear(UUID id, long agora, long cooldownMs) {
        Long ultimo = ULTIMO_GOLPE.get(id);
        if (ultimo != null && agora - ultimo < cooldownMs) return false;
        ULTIMO_GOLPE.put(id, agora);
        return true;
    }

    /**
     * Re-reads the degree list from reward choices for a running session; kit level picks it up on
     * the next tick.
     */
    public static void degrausMudaram(ServerPlayer p) {
        Ctx c = SESSOES.get(p.m_20148_());
        StatsData dado = dados(p);
        if (c != null && dado != null) {
            c.degraus = DivinoFormas.degraus(dado.getPlayerQuestData().getRewardChoices());
        }
    }

    /**
     * Keeps the "formadivina" skill at level 1 for an ascended owner of a divine race and 0
     * otherwise, with max level at least 1. Nothing is created for players who never had it and
     * are not ascended, and a sync packet goes out only when something changed.
     */
    public static void espelhar(ServerPlayer p, StatsData dado) {
        if (p == null || dado == null) return;
        if (!Divino.servidor().ativo) return;

        RacaDivina dona = DivinoFormas.racaDe(dado);
        int alvo = dona != null && DivinoFormas.ascendido(dado, dona) ? 1 : 0;
        Skills skills = dado.getSkills();
        Skill skill = skills.getSkill("formadivina");
        if (skill == null && alvo == 0) return;
        if (skill != null && skill.getLevel() == alvo && skill.getMaxLevel() >= 1) return;
        if (skill == null) {
            skills.setSkillLevel("formadivina", 0);
            skill = skills.getSkill("formadivina");
        }
        if (skill == null) return;
        skill.setMaxLevel(Math.max(1, skill.getMaxLevel()));
        skill.setLevel(alvo);
        NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(p), p);
    }

    /**
     * Reloads the tier-2 config, then the main config, and reapplies both to online players;
     * returns the reload report.
     */
    public static String aposRecarregar(MinecraftServer server) {
        ConfigII.recarregar();
        return aplicarConfig(server, Divino.recarregar());
    }

    /**
     * Pushes the new config to each player, syncs or clears forms, reverts players whose active
     * form is no longer defined in the config, re-mirrors skills, re-reads receipts and
     * reconciles. With no server, only the caches are refreshed.
     */
    public static String aplicarConfig(MinecraftServer server, String relato) {
        ChampionsFormsRegistry.invalidateSnapshots();
        DivinoPonteMotor.sincronizarDom();
        if (server == null) return relato;
        DivinoConfig cfg = Divino.servidor();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            try {
                DivinoRede.config(p, cfg.ativo ? cfg.json : "");
                Patamar2Servico.enviarConfig(p);
                if (cfg.formasLigadas()) DivinoFormasSync.enviar(p);
                else DivinoFormasSync.apagar(p);
                StatsData dado = dados(p);
                if (dado != null && dado.getCharacter().hasActiveForm()
                        && ConfigManager.getForm(dado.getCharacter().getRaceName(),
                        dado.getCharacter().getActiveFormGroup(), dado.getCharacter().getActiveForm()) == null) {
                    TransformationsHelper.revertToBaseForm(p, dado);
                }
                espelhar(p, dado);
                Patamar2Servico.espelharII(p, dado);
                Ctx c = SESSOES.get(p.m_20148_());
                if (c != null) lerRecibos(c, dado);
                reconciliar(p);
            } catch (RuntimeException e) {
                falha("recarregar", e);
            }
        }
        return relato;
    }

    /**
     * A perfect defence by Zanzoken is also reported to nearby opposing sessions as a teleport.
     * The defender's own session is then told through DivinoDefesa and the mechanic.
     */
    public static void defesaPerfeita(ServerPlayer p, LivingEntity atacante, TipoDefesa tipo) {
        if (SESSOES.isEmpty() || p == null || tipo == null) return;
        if (tipo == TipoDefesa.ZANZOKEN) {
            tecnicaPerto(p, GanchosII.Categoria.TELEPORTE, ID_ZANZOKEN);
        }
        Ctx c = SESSOES.get(p.m_20148_());
        if (c == null) return;
        c.agora = agora();
        DivinoDefesa.evitou(c, tipo, atacante);
        try {
            c.sessao.defesaPerfeita(c, tipo, atacante == null ? null : atacante.m_20148_());
        } catch (RuntimeException e) {
            falha("defesaPerfeita", e);
        }
    }

    /**
     * Only parries with a victim count as perfect defences here; guardou handles the same event
     * for the attacker.
     */
    @SubscribeEvent
    public static void parry(DMZEvent.PlayerBlockEvent event) {
        if (SESSOES.isEmpty() || !event.isParry() || event.getVictim() == null) return;
        defesaPerfeita(event.getVictim(), event.getAttacker(), TipoDefesa.PARRY);
    }

    /**
     * The breaker's session is credited only when the target is an opponent and not the breaker;
     * the target's own session is told its posture broke.
     */
    @SubscribeEvent
    public static void posturaQuebrou(ChampionsPostureBreakEvent event) {
        if (SESSOES.isEmpty() || event == null) return;
        try {
            if (event.attacker() instanceof ServerPlayer quebrador && event.target() != null
                    && event.target() != quebrador) {
                Ctx c = SESSOES.get(quebrador.m_20148_());
                if (c != null && LinhagemServico.oponente(quebrador, event.target())) {
                    c.agora = agora();
                    c.sessao.quebrouPostura(c, event.target().m_20148_());
                }
            }
            if (event.target() instanceof ServerPlayer alvo) {
                Ctx c = SESSOES.get(alvo.m_20148_());
                if (c != null) {
                    c.agora = agora();
                    c.sessao.posturaQuebrada(c);
                }
            }
        } catch (RuntimeException e) {
            falha("postura", e);
        }
    }

    /**
     * Credits the killer's session when the killer is a different player with a session and the
     * dead entity is an opponent.
     */
    private static void derrota(LivingDeathEvent evento) {
        if (SESSOES.isEmpty()) return;
        try {
            LivingEntity morto = evento.getEntity();
            LivingEntity atacante = DivinoDano.atacante(null, evento.getSource());
            if (!(atacante instanceof ServerPlayer q) || atacante == morto) return;
            Ctx c = SESSOES.get(q.m_20148_());
            if (c == null) return;
            if (!LinhagemServico.oponente(q, morto)) return;
            c.agora = agora();
            c.sessao.derrotou(c, morto.m_20148_());
        } catch (RuntimeException e) {
            falha("derrota", e);
        }
    }

    /**
     * Receives cancelled deaths: a cancelled death of a player with sessions around releases the
     * lock and counts as a prevented death.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void morteCancelada(LivingDeathEvent evento) {
        if (!evento.isCanceled() || SESSOES.isEmpty()) return;
        if (evento.getEntity() instanceof ServerPlayer p) {
            DivinoTrava.soltar(p);
            morteEvitada(p);
        }
    }

    /**
     * When the health after is below the value before, a prevented death is recorded; the new
     * value is returned unchanged in every case.
     */
    public static BigDecimal salvouDaMorte(ServerPlayer quem, BigDecimal antes, BigDecimal depois) {
        if (SESSOES.isEmpty() || quem == null || antes == null || depois == null) return depois;
        if (depois.compareTo(antes) < 0) morteEvitada(quem);
        return depois;
    }

    /**
     * Uses the session being closed by encerrar when the player no longer has a stored one, so
     * prevented deaths during final charges still count.
     */
    static void morteEvitada(ServerPlayer p) {
        Ctx c = SESSOES.get(p.m_20148_());
        if (c == null && encerrando != null && encerrando.jogador == p) {
            encerrando.sessao.mortesEvitadas++;
            return;
        }
        if (c == null) return;
        c.agora = agora();
        try {
            c.sessao.morteEvitada(c);
        } catch (RuntimeException e) {
            falha("morteEvitada", e);
        }
    }

    /**
     * Synchronized with the ouvindoAlmas flag so the callback is registered once. Only soul types
     * 0 and 3 reach chamadoDeAlma; a failure to register is logged.
     */
    private static synchronized void ouvirAlmas() {
        if (ouvindoAlmas) return;
        ouvindoAlmas = true;
        try {
            AlmasExtensao.ouvir((jogador, origem, entidade, tipo) -> {
                if (tipo == 0 || tipo == 3) chamadoDeAlma(jogador);
            });
        } catch (RuntimeException | LinkageError e) {
            falha("almas", new RuntimeException(e));
        }
    }

    static void chamadoDeAlma(ServerPlayer p) {
        if (SESSOES.isEmpty() || p == null) return;
        Ctx c = SESSOES.get(p.m_20148_());
        if (c == null) return;
        c.agora = agora();
        try {
            c.sessao.chamadoDeAlma(c);
        } catch (RuntimeException e) {
            falha("chamado", e);
        }
    }


    public static void moveu(ServerPlayer p, Movimento m) {
        if (SESSOES.isEmpty() || p == null || m == null) return;
        Ctx c = SESSOES.get(p.m_20148_());
        if (c == null) return;
        c.agora = agora();
        try {
            c.sessao.moveu(c, m);
        } catch (RuntimeException e) {
            falha("mover", e);
        }
    }

    /**
     * Returns 1.0 (no change) without a session or when the mechanic throws.
     */
    public static double fatorCustoMovimento(UUID id, Movimento m) {
        Ctx c = ctx(id);
        if (c == null) return 1.0;
        c.agora = agora();
        try {
            return c.sessao.fatorCustoMovimento(c, m);
        } catch (RuntimeException e) {
            falha("custoMovimento", e);
            return 1.0;
        }
    }

    /**
     * Accepts a heal when none was accepted in the last 100 ms. Past 256 entries, entries older
     * than 10 s are removed, which bounds the map.
     */
    static boolean podeCurar(UUID id, long agora) {
        Long ultima = ULTIMA_CURA.get(id);
        if (ultima != null && agora - ultima < CURA_INTERVALO_MS) return false;
        ULTIMA_CURA.put(id, agora);
        if (ULTIMA_CURA.size() > 256) {
            ULTIMA_CURA.values().removeIf(t -> agora - t > 10_000L);
        }
        return true;
    }

    /**
     * Scales health regen by the divine effects; reduced healing applies only to players not on
     * exact health. Example: effects 1.2 and reduced 0.5 turn 10 into 6. Non-finite amounts and
     * factor 1.0 are left alone, and results are floored at 0.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void regenVida(DMZEvent.HealthRegenEvent event) {
        if (event.isCanceled() || !(event.getPlayer() instanceof ServerPlayer p)) return;

        double f = DivinoEfeitos.regen(p.m_20148_(), ContextoDivino.Regen.VIDA);
        if (!ChampionsExactHealthService.isExact(p)) {
            f *= CuraReduzida.fator(p.m_20148_(), agora());
        }
        if (f != 1.0 && Double.isFinite(event.getAmount())) event.setAmount(Math.max(0.0, event.getAmount() * f));
    }

    /**
     * Exhausted players get no ki regen; otherwise effects and reduced healing both scale it,
     * floored at 0.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void regenKi(DMZEvent.EnergyRegenEvent event) {
        if (event.isCanceled() || !(event.getPlayer() instanceof ServerPlayer p)) return;
        long agora = agora();
        if (DivinoEfeitos.exausto(p.m_20148_(), agora)) {
            event.setAmount(0.0);
            return;
        }
        double f = DivinoEfeitos.regen(p.m_20148_(), ContextoDivino.Regen.KI) * CuraReduzida.fator(p.m_20148_(), agora);
        if (f != 1.0 && Double.isFinite(event.getAmount())) event.setAmount(Math.max(0.0, event.getAmount() * f));
    }

    /**
     * Applies queued charges in order and stops early when a new death was prevented since the
     * call began, or the player died or was removed. Each charge's failure is logged on its own.
     */
    private static void cobrarFila(Ctx c, boolean saindo) {
        if (!c.sessao.temCobrancas()) return;
        int mortesEvitadas = c.sessao.mortesEvitadas;
        // a entrega para assim que uma morte for evitada ou o jogador sair
        SessaoDivina.entregar(c.sessao.tirarCobrancas(), cobranca -> {
            try {
                DivinoDano.cobrar(c, cobranca, saindo);
            } catch (RuntimeException e) {
                falha("cobrar", e);
            }
        }, () -> c.sessao.mortesEvitadas == mortesEvitadas && c.jogador.m_6084_() && !c.jogador.m_213877_());
    }

    /**
     * True when the player's server exists and its m_130010_ check is false; an exception counts
     * as false.
     */
    private static boolean desligando(ServerPlayer p) {
        try {
            MinecraftServer server = p.m_20194_();
            return server != null && !server.m_130010_();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Charges are settled on every end except death or shutdown.
     */
    static boolean cobraAoEncerrar(MotivoFim motivo, boolean desligando) {
        return motivo != MotivoFim.MORREU && !desligando;
    }

    /**
     * Sends the visible form state to nearby players. AudienciaVisivel decides when to recompute
     * the audience and whether the data changed; a change goes to all current viewers with a new
     * serial, unchanged data goes only to newcomers, and those who left get an end packet.
     */
    static void enviarVisivel(Ctx c, long agora) {
        DivinoConfig cfg = c.cfg();
        if (!cfg.visivelAtivo || c.sessao.treino) return;
        VisivelDados vis = c.sessao.visivel(c);
        deusVerdadeiroVisivel(c, vis);
        degrauVisivel(vis, c.patamar, c.lapidacao);
        VisivelDados ultimo = c.sessao.ultimoVisivel;
        AudienciaVisivel.Passo passo = AudienciaVisivel.passo(vis, ultimo, c.sessao.audiencia.isEmpty(),
                agora, c.sessao.ultimoVisivelMs, c.sessao.ultimaAudienciaMs, cfg.visivelIntervaloMs);
        if (!passo.audiencia()) return;
        boolean mudou = passo.mudanca();
        AudienciaVisivel.Resultado r = AudienciaVisivel.calcular(c.jogador.m_20148_(), candidatos(c),
                cfg.visivelRaio, c.sessao.audiencia);
        c.sessao.ultimaAudienciaMs = agora;
        MinecraftServer server = c.jogador.m_20194_();
        if (mudou) {
            c.sessao.serialVisivel++;
            PacoteVisivel pacote = vis.vazio()
                    ? PacoteVisivel.fim(c.jogador.m_19879_(), c.sessao.raca.id, c.sessao.serialVisivel)
                    : PacoteVisivel.de(c.jogador.m_19879_(), c.sessao.raca.id, esquemaPainel(c), c.sessao.serialVisivel,
                    vis, agora);
            for (UUID id : r.agora()) enviar(server, id, pacote);
            c.sessao.ultimoVisivel = vis;
            c.sessao.ultimoVisivelMs = agora;
        } else if (ultimo != null && !ultimo.vazio() && !r.novos().isEmpty()) {
            PacoteVisivel pacote = PacoteVisivel.de(c.jogador.m_19879_(), c.sessao.raca.id, esquemaPainel(c),
                    c.sessao.serialVisivel, ultimo, agora);
            for (UUID id : r.novos()) enviar(server, id, pacote);
        }
        if (!r.sairam().isEmpty()) {
            PacoteVisivel pacote = PacoteVisivel.fim(c.jogador.m_19879_(), c.sessao.raca.id, c.sessao.serialVisivel);
            for (UUID id : r.sairam()) enviar(server, id, pacote);
        }
        c.sessao.audiencia.clear();
        // After an empty-state change the audience is cleared, so viewers are not kept once the
        // end packet has gone out.
        if (!mudou || !vis.vazio()) c.sessao.audiencia.addAll(r.agora());
    }

    /**
     * Every other player in the level is a candidate with its m_20280_ value. Spectators cannot
     * see; if the instance check fails, the player is assumed to see.
     */
    private static List<AudienciaVisivel.Candidato> candidatos(Ctx c) {
        List<AudienciaVisivel.Candidato> out = new ArrayList<>();
        for (ServerPlayer outro : c.jogador.m_284548_().m_6907_()) {
            if (outro == c.jogador) continue;
            boolean ve;
            try {
                ve = !outro.m_5833_() && ChampionsInstanceService.canSee(outro, c.jogador);
            } catch (RuntimeException | LinkageError ignored) {
                ve = true;
            }
            out.add(new AudienciaVisivel.Candidato(outro.m_20148_(), outro.m_20280_(c.jogador), ve));
        }
        return out;
    }

    /**
     * Looks the player up by id and skips those no longer online.
     */
    private static void enviar(MinecraftServer server, UUID id, PacoteVisivel pacote) {
        if (server == null || id == null) return;
        ServerPlayer alvo = server.m_6846_().m_11259_(id);
        if (alvo != null) DivinoRede.visivel(alvo, pacote);
    }

    /**
     * Sends one end packet, with the next serial, to everyone still watching and empties the
     * audience.
     */
    private static void fimVisivel(Ctx c) {
        if (c.sessao.audiencia.isEmpty()) return;
        PacoteVisivel pacote = PacoteVisivel.fim(c.jogador.m_19879_(), c.sessao.raca.id, ++c.sessao.serialVisivel);
        MinecraftServer server = c.jogador.m_20194_();
        for (UUID id : c.sessao.audiencia) enviar(server, id, pacote);
        c.sessao.audiencia.clear();
    }

    public static VisivelDados visivelDe(UUID id) {
        Ctx c = ctx(id);
        return c == null ? null : c.sessao.ultimoVisivel;
    }

    /**
     * Starts a training session and returns null on success, or a reason: "desligado", "raca",
     * "sessao", "forma" or "mecanica". The duration is clamped to 0..1800000 ms (30 minutes); the
     * resource ledger is opened first when configured and closed again if creation fails.
     */
    public static String iniciarTreino(ServerPlayer p, long duracaoMs) {
        DivinoConfig cfg = Divino.servidor();
        if (p == null || !cfg.ativo || !cfg.treinoAtivo) return "desligado";
        StatsData dado = dados(p);
        RacaDivina raca = DivinoFormas.racaDe(dado);
        if (dado == null || raca == null || !cfg.racaAtiva(raca)) return "raca";
        if (SESSOES.containsKey(p.m_20148_())) return "sessao";
        if (dado.getCharacter().hasActiveForm() && raca.patamarDa(dado.getCharacter().getActiveFormGroup(),
                dado.getCharacter().getActiveForm()) > 0) return "forma";
        MecanicaDivina<?> mec = DivinoRegistro.de(raca);
        if (mec == null) return "mecanica";

        Ctx c = new Ctx(p);
        c.agora = agora();
        c.criandoTreino = true;
        if (cfg.treinoRestauraRecurso) LedgerChama.abrirTreino(p.m_20148_());
        try {
            c.sessao = criarTreino(mec, c, Math.max(0L, Math.min(1800000L, duracaoMs)));
        } catch (RuntimeException e) {
            falha("treino " + raca.id, e);
            LedgerChama.fecharTreino(p.m_20148_());
            return "mecanica";
        } finally {
            c.criandoTreino = false;
        }
        c.sessao.nivelKit = 0;
        SESSOES.put(p.m_20148_(), c);
        post(new DivinoSessaoEvent(p, raca.id, true, "TREINO"));
        enviarPainel(c, true);
        return null;
    }

    private static <S> SessaoDivina<S> criarTreino(MecanicaDivina<S> mecanica, Ctx c, long duracaoMs) {
        SessaoDivina<S> s = SessaoDivina.iniciarTreino(mecanica, new Inicio(c, mecanica), duracaoMs);
        c.sessao = s;
        return s;
    }

    /**
     * Ends only a training session and reports whether one was ended.
     */
    public static boolean encerrarTreino(ServerPlayer p) {
        Ctx c = p == null ? null : SESSOES.get(p.m_20148_());
        if (c == null || !c.sessao.treino) return false;
        encerrar(c, MotivoFim.DESLIGADO, true);
        return true;
    }

    public static boolean emTreino(ServerPlayer p) {
        Ctx c = p == null ? null : SESSOES.get(p.m_20148_());
        return c != null && c.sessao.treino;
    }

    /**
     * Returns SEM_REGRA without a training session or when the mechanic throws.
     */
    public static AvaliacaoTreino avaliarTreino(ServerPlayer p) {
        Ctx c = p == null ? null : SESSOES.get(p.m_20148_());
        if (c == null || !c.sessao.treino) return AvaliacaoTreino.SEM_REGRA;
        c.agora = agora();
        try {
            return c.sessao.avaliarTreino(c);
        } catch (RuntimeException e) {
            falha("avaliarTreino", e);
            return AvaliacaoTreino.SEM_REGRA;
        }
    }

    /**
     * Marks slot 3 when a Saiyan tier-1 session shows the true-god state.
     */
    static void deusVerdadeiroVisivel(Ctx c, VisivelDados vis) {
        if (deusVerdadeiroNoVisivel(c.sessao.raca, c.patamar, c.deusVerdadeiro, ConfigII.servidor())) {
            vis.valor(3, 1);
        }
    }

    public static boolean deusVerdadeiroNoVisivel(RacaDivina raca, int patamar, boolean deusVerdadeiro,
                                                  ConfigII cfg) {
        return raca == RacaDivina.SAIYAJIN && patamar == 1
                && Patamar2Servico.deusVerdadeiroVisivel(deusVerdadeiro, cfg);
    }

    /**
     * Tier 2 only. The degree is clamped to 0..3 and written when positive or when there is other
     * visible data, so degree 0 alone does not make an empty state non-empty.
     */
    static void degrauVisivel(VisivelDados vis, int patamar, int lapidacao) {
        if (vis == null || patamar != 2) return;
        int degrau = Math.max(0, Math.min(3, lapidacao));
        if (degrau > 0 || !vis.vazio()) vis.valor(VISIVEL_DEGRAU, degrau);
    }

    /**
     * Training sessions report tier 0.
     */
    public static int patamarAtivo(UUID id) {
        Ctx c = ctx(id);
        return c != null && !c.sessao.treino ? c.patamar : 0;
    }

    public static MecanicaDivina<?> mecanicaAtiva(UUID id) {
        Ctx c = ctx(id);
        return c == null ? null : c.sessao.mecanica;
    }

    /**
     * Resource of a tier-2 mechanic that implements MecanicaDivinaII; 0 otherwise or on failure.
     */
    public static int recursoII(UUID id) {
        Ctx c = ctx(id);
        if (c == null || c.patamar != 2) return 0;
        try {
            return recurso(c.sessao);
        } catch (RuntimeException e) {
            falha("recursoII", e);
            return 0;
        }
    }

    private static <S> int recurso(SessaoDivina<S> s) {
        return s.mecanica instanceof MecanicaDivinaII
                ? ((MecanicaDivinaII) s.mecanica).recursoII(s.estado) : 0;
    }

    public static boolean estadoAlto(UUID id) {
        Ctx c = ctx(id);
        if (c == null || c.patamar != 2) return false;
        c.agora = agora();
        try {
            return alto(c, c.sessao);
        } catch (RuntimeException e) {
            falha("estadoAlto", e);
            return false;
        }
    }

    private static <S> boolean alto(Ctx c, SessaoDivina<S> s) {
        return s.mecanica instanceof MecanicaDivinaII
                && ((MecanicaDivinaII) s.mecanica).estadoAlto(c, s.estado);
    }

    /**
     * Whether a side mechanic currently has an active cost; false without a session, for non-side
     * mechanics or on failure.
     */
    public static boolean precoAtivo(UUID id) {
        Ctx c = ctx(id);
        if (c == null) return false;
        c.agora = agora();
        try {
            return preco(c, c.sessao);
        } catch (RuntimeException e) {
            falha("precoAtivo", e);
            return false;
        }
    }

    private static <S> boolean preco(Ctx c, SessaoDivina<S> s) {
        return s.mecanica instanceof LadoDivino && ((LadoDivino) s.mecanica).precoAtivo(c, s.estado);
    }

    /**
     * Time left on that cost, floored at 0.
     */
    public static long precoRestanteMs(UUID id) {
        Ctx c = ctx(id);
        if (c == null) return 0L;
        c.agora = agora();
        try {
            return Math.max(0L, precoFalta(c, c.sessao));
        } catch (RuntimeException e) {
            falha("precoRestante", e);
            return 0L;
        }
    }

    private static <S> long precoFalta(Ctx c, SessaoDivina<S> s) {
        return s.mecanica instanceof LadoDivino
                ? ((LadoDivino) s.mecanica).precoRestanteMs(c, s.estado) : 0L;
    }

    /**
     * Records a swap request valid for 2000 ms; a non-finite loss becomes 0 and others are clamped
     * to 0..1. trocarLado reads and consumes it.
     */
    public static void prepararTroca(ServerPlayer p, double perda, boolean trocaGuardar) {
        Ctx c = p == null ? null : SESSOES.get(p.m_20148_());
        if (c == null) return;
        c.trocaPerda = Double.isFinite(perda) ? Math.max(0.0, Math.min(1.0, perda)) : 0.0;
        c.trocaGuardar = trocaGuardar;
        c.trocaAte = agora() + 2000L;
    }

    /**
     * How long a side has been stored, or -1 when none is.
     */
    public static long guardadoHaMs(UUID id) {
        Ctx c = ctx(id);
        return c != null && c.guardado != null ? Math.max(0L, agora() - c.guardadoDesde) : -1L;
    }

    /**
     * Drops the stored side at once and forces a panel send.
     */
    public static void perderGuardado(UUID id) {
        Ctx c = ctx(id);
        if (c == null || c.guardado == null) return;
        SessaoDivina<?> g = c.guardado;
        c.guardado = null;
        c.agora = agora();
        perderLado(c, g);
        enviarPainel(c, true);
    }

    /**
     * Re-reads receipts and clears the last visible data so it is resent, then reconciles, since a
     * new rite can start or swap a session; the panel of whatever session exists afterwards is
     * forced.
     */
    public static void recibosMudaram(ServerPlayer p) {
        if (p == null) return;
        Ctx c = SESSOES.get(p.m_20148_());
        StatsData dado = dados(p);
        if (c != null && dado != null) {
            lerRecibos(c, dado);
            c.agora = agora();
            c.sessao.ultimoVisivel = null;
        }
        reconciliar(p);
        Ctx depois = SESSOES.get(p.m_20148_());
        if (depois != null) {
            depois.agora = agora();
            enviarPainel(depois, true);
        }
    }

    /**
     * Training stays at kit level 0, so only normal sessions are recomputed.
     */
    public static void maestriaMudou(ServerPlayer p) {
        Ctx c = p == null ? null : SESSOES.get(p.m_20148_());
        StatsData dado = dados(p);
        if (c == null || dado == null || c.sessao.treino) return;
        c.agora = agora();
        c.sessao.nivelKit = nivelKit(c, dado, c.cfg());
        enviarPainel(c, true);
    }

    /**
     * Only sessions with the EMENDA hook take part. The delay is clamped into int range (it can be
     * negative), and the window is widened by the config using the player's ping.
     */
    public static void emenda(ServerPlayer p, int indice, long desdeMs, int janelaBase, long emMs, boolean acerto) {
        Ctx c = p == null ? null : SESSOES.get(p.m_20148_());
        if (c == null || !c.temII(GanchoII.EMENDA)) return;
        int ping = c.pingMs();
        long atraso = Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, emMs - desdeMs));
        GanchosII.Emenda emenda = new GanchosII.Emenda(indice, (int) atraso,
                ConfigII.servidor().janela(janelaBase, ping), ping, emMs, acerto);
        c.agora = agora();
        ProezasII.atividade(p.m_20148_(), c.agora);
        try {
            aoEmenda(c, c.sessao, emenda);
        } catch (RuntimeException e) {
            falha("emenda", e);
        }
    }

    /**
     * Any combo input releases a held scene before the mechanic handles it.
     */
    private static <S> void aoEmenda(Ctx c, SessaoDivina<S> s, GanchosII.Emenda emenda) {
        s.cena.soltar();
        s.mecanica.aoEmenda(c, s.estado, emenda);
    }

    /**
     * The delay is clamped to 0..Integer.MAX_VALUE and a null name becomes "".
     */
    public static void finta(ServerPlayer p, String nome, long desdeMs, long emMs) {
        Ctx c = p == null ? null : SESSOES.get(p.m_20148_());
        if (c == null || !c.temII(GanchoII.FINTA)) return;
        int atraso = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, emMs - desdeMs));
        GanchosII.Finta finta = new GanchosII.Finta(nome == null ? "" : nome, atraso, emMs);
        c.agora = agora();
        ProezasII.atividade(p.m_20148_(), c.agora);
        try {
            aoFinta(c, c.sessao, finta);
        } catch (RuntimeException e) {
            falha("finta", e);
        }
    }

    private static <S> void aoFinta(Ctx c, SessaoDivina<S> s, GanchosII.Finta finta) {
        s.cena.soltar();
        s.mecanica.aoFinta(c, s.estado, finta);
    }

    /**
     * Which session owner intercepted and through which double.
     */
    public record Interceptacao(UUID dono, String duplo) {}

    /**
     * Offers an incoming strong hit on a player to sessions with the intercept hook: the target's
     * own, or that of a party member in the same level within RAIO_LEITURA. The first session
     * whose double is allowed to intercept, given its distance to the target, wins; null means no
     * interception.
     */
    public static Interceptacao golpeForteVindo(LivingEntity atacante, ServerPlayer alvo, boolean pesado) {
        if (SESSOES.isEmpty() || alvo == null) return null;
        long agora = agora();
        boolean dePlayer = atacante instanceof Player;
        GanchosII.GolpeVindo vindo = new GanchosII.GolpeVindo(atacante == null ? null : atacante.m_20148_(),
                alvo.m_20148_(), dePlayer, pesado, agora);
        for (Ctx c : new ArrayList<>(SESSOES.values())) {
            if (c.jogador != alvo && (c.jogador.m_9236_() != alvo.m_9236_() || c.jogador.m_20270_(alvo) > RAIO_LEITURA
                    || !mesmoGrupo(c.jogador, alvo)) || !c.temII(GanchoII.INTERCEPTAR)) continue;
            c.agora = agora;
            if (c.suprimido()) continue;
            String nome;
            try {
                nome = aoGolpeForte(c, c.sessao, vindo);
            } catch (RuntimeException e) {
                falha("interceptar", e);
                continue;
            }
            GanchosServidor.Duplo duplo = nome == null ? null : GanchosServidor.duplo(c.jogador.m_20148_(), nome);
            if (duplo == null) continue;
            double distancia = Math.sqrt(alvo.m_20275_(duplo.onde().x(), duplo.onde().y(), duplo.onde().z()));
            if (GanchosServidor.podeInterceptar(c.jogador.m_20148_(), nome, distancia, dePlayer || c.emPvp(), agora)) {
                try {
                    aoInterceptou(c, c.sessao, vindo, nome);
                } catch (RuntimeException e) {
                    falha("interceptou", e);
                }
                return new Interceptacao(c.jogador.m_20148_(), nome);
            }
        }
        return null;
    }

    private static <S> void aoInterceptou(Ctx c, SessaoDivina<S> s, GanchosII.GolpeVindo vindo, String nome) {
        s.mecanica.aoInterceptou(c, s.estado, vindo, nome);
    }

    private static <S> String aoGolpeForte(Ctx c, SessaoDivina<S> s, GanchosII.GolpeVindo vindo) {
        return s.mecanica.aoGolpeForteVindo(c, s.estado, vindo);
    }

    private static boolean mesmoGrupo(ServerPlayer a, ServerPlayer b) {
        try {
            return PartyManager.getAllPartyMembers(a).contains(b);
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Tells a session with the target-reaction hook how its target reacted; null session or target
     * is ignored.
     */
    static void reacao(Ctx c, LivingEntity alvo, GanchosII.Reacao reacao) {
        if (c == null || alvo == null || !c.temII(GanchoII.REACAO_ALVO)) return;
        c.agora = agora();
        GanchosII.ReacaoAlvo r = new GanchosII.ReacaoAlvo(alvo.m_20148_(), reacao, alvo instanceof Player, c.agora);
        try {
            aoReacao(c, c.sessao, r);
        } catch (RuntimeException e) {
            falha("reacaoAlvo", e);
        }
    }

    private static <S> void aoReacao(Ctx c, SessaoDivina<S> s, GanchosII.ReacaoAlvo r) {
        s.mecanica.aoReacaoAlvo(c, s.estado, r);
    }

    /**
     * Reports a technique by player p to each other session in the same level that opposes p and
     * is within the 1024.0 limit on m_20280_, which semRaio lifts for some teleports. Categories
     * that start a strike also send a GOLPE_INICIO reaction.
     */
    static void tecnicaPerto(ServerPlayer p, GanchosII.Categoria categoria, String id) {
        if (SESSOES.isEmpty() || p == null) return;
        EfeitosQueFicam.tecnica(p, categoria, id);
        long agora = agora();
        for (Ctx c : new ArrayList<>(SESSOES.values())) {
            if (c.jogador == p || c.jogador.m_9236_() != p.m_9236_()
                    || (!semRaio(categoria, id) && c.jogador.m_20280_(p) > 1024.0)
                    || !LinhagemServico.oponente(c.jogador, p)) continue;
            if (iniciaGolpe(categoria)) reacao(c, p, GanchosII.Reacao.GOLPE_INICIO);
            if (!c.temII(GanchoII.TECNICA_USADA)) continue;
            c.agora = agora;
            GanchosII.TecnicaUsada usada = new GanchosII.TecnicaUsada(p.m_20148_(), categoria,
                    id == null ? "" : id, true, agora);
            try {
                aoTecnica(c, c.sessao, usada);
            } catch (RuntimeException e) {
                falha("tecnicaUsada", e);
            }
        }
    }

    private static <S> void aoTecnica(Ctx c, SessaoDivina<S> s, GanchosII.TecnicaUsada usada) {
        s.mecanica.aoTecnicaDoAlvo(c, s.estado, usada);
    }

    /**
     * Last heavy melee hit time per attacker for forteNovo.
     */
    private static final Map<UUID, Long> FORTE_VISTO = new HashMap<>();

    /**
     * Dashes, teleports and strong strikes do not count as the start of a strike.
     */
    static boolean iniciaGolpe(GanchosII.Categoria categoria) {
        return categoria != GanchosII.Categoria.DASH && categoria != GanchosII.Categoria.TELEPORTE
                && categoria != GanchosII.Categoria.GOLPE_FORTE;
    }

    /**
     * New when unseen, at least 300 ms since the last one, or when the clock reads earlier than
     * the stored time. Example: last at 1000, now 1200 is not new, 1300 is. The map is pruned past
     * 256 entries.
     */
    static boolean forteNovo(UUID id, long agora) {
        if (id == null) return false;
        Long antes = FORTE_VISTO.put(id, agora);
        if (FORTE_VISTO.size() > 256) {
            FORTE_VISTO.values().removeIf(t -> agora - t > 10_000L);
        }
        return antes == null || agora - antes >= FORTE_JANELA_MS || agora < antes;
    }

    public static void teleporte(ServerPlayer p, String id) {
        tecnicaPerto(p, GanchosII.Categoria.TELEPORTE, id == null ? "" : id);
    }

    /**
     * Teleports with no id, an empty id or the in-combat id reach sessions at any range.
     */
    static boolean semRaio(GanchosII.Categoria categoria, String id) {
        return categoria == GanchosII.Categoria.TELEPORTE && (id == null || id.isEmpty() || id.equals(ID_IT_COMBATE));
    }

    /**
     * Any failure of the region check is treated as PvP denied.
     */
    static boolean pvpNegado(ServerPlayer a, ServerPlayer b) {
        try {
            return ChampionsRegionApi.isPvpDenied(a.m_36316_().getName(), b.m_36316_().getName());
        } catch (RuntimeException | LinkageError ignored) {
            return true;
        }
    }

    /**
     * A region-boss failure counts as not a boss.
     */
    static boolean chefeOuBoss(LivingEntity alvo) {
        if (Ctx.chefe(alvo)) return true;
        try {
            return PosturaBoss.deBoss(alvo);
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Same as tecnicaPerto for a mob's charge, but not limited by a range exemption and with no
     * strike-start reaction; the reported use is marked as not from a player.
     */
    static void cargaDeMob(LivingEntity mob, String id) {
        EfeitosQueFicam.tecnica(mob, GanchosII.Categoria.TECNICA, id);
        long agora = agora();
        for (Ctx c : contextos()) {
            if (c.jogador.m_9236_() != mob.m_9236_() || c.jogador.m_20280_(mob) > 1024.0
                    || !c.temII(GanchoII.TECNICA_USADA) || !LinhagemServico.oponente(c.jogador, mob)) continue;
            c.agora = agora;
            GanchosII.TecnicaUsada usada = new GanchosII.TecnicaUsada(mob.m_20148_(),
                    GanchosII.Categoria.TECNICA, id == null ? "" : id, false, agora);
            try {
                aoCarga(c, c.sessao, usada);
            } catch (RuntimeException e) {
                falha("cargaDoAlvo", e);
            }
        }
    }

    private static <S> void aoCarga(Ctx c, SessaoDivina<S> s, GanchosII.TecnicaUsada usada) {
        s.mecanica.aoCargaDoAlvo(c, s.estado, usada);
    }

    /**
     * Any failure reading the heavy-attack state counts as not heavy.
     */
    private static boolean pesado(ServerPlayer p) {
        try {
            return HeavyAttack.active(p);
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * The attacker's session sees the victim guard; parry handles the victim's side of the same
     * event.
     */
    @SubscribeEvent
    public static void guardou(DMZEvent.PlayerBlockEvent event) {
        if (SESSOES.isEmpty() || event.getVictim() == null
                || !(event.getAttacker() instanceof ServerPlayer p)) return;
        reacao(SESSOES.get(p.m_20148_()), event.getVictim(), GanchosII.Reacao.GUARDA);
    }

    @SubscribeEvent
    public static void esquivou(DMZEvent.PlayerEvasionEvent event) {
        if (event.isCanceled() || SESSOES.isEmpty() || event.getPlayer() == null
                || !(event.getAttacker() instanceof ServerPlayer p)) return;
        reacao(SESSOES.get(p.m_20148_()), event.getPlayer(), GanchosII.Reacao.ESQUIVA);
    }

    @SubscribeEvent
    public static void tecnicaKi(DMZEvent.KiAttackCastEvent event) {
        // The charge tracker is told before the session check, so it runs even without sessions.
        if (event.getPlayer() != null) DivinoCarga.comecou(event.getPlayer().m_20148_());
        if (SESSOES.isEmpty() || !(event.getPlayer() instanceof ServerPlayer p)) return;
        tecnicaPerto(p, GanchosII.Categoria.TECNICA,
                event.getKiAttack() == null ? "" : event.getKiAttack().getId());
    }

    @SubscribeEvent
    public static void tecnicaGolpe(DMZEvent.StrikeAttackCastEvent event) {
        if (SESSOES.isEmpty() || event.getPlayer() == null) return;
        tecnicaPerto(event.getPlayer(), GanchosII.Categoria.TECNICA,
                event.getStrike() == null ? "" : event.getStrike().getId());
    }

    /**
     * A heavy melee hit counts as one strong strike per FORTE_JANELA_MS. If the victim is a player
     * whose session has the technique hook, it is told it was hit by p.
     */
    @SubscribeEvent
    public static void golpeComum(DMZEvent.DamageDealtEvent event) {
        if (SESSOES.isEmpty() || event.getSourceType() != DMZEvent.DamageSourceType.MELEE
                || !(event.getAttacker() instanceof ServerPlayer p)) return;
        if (pesado(p) && forteNovo(p.m_20148_(), agora())) {
            tecnicaPerto(p, GanchosII.Categoria.GOLPE_FORTE, ID_FORTE);
        }
        if (!(event.getVictim() instanceof ServerPlayer vitima)) return;
        Ctx c = SESSOES.get(vitima.m_20148_());
        if (c == null || !c.temII(GanchoII.TECNICA_USADA)) return;
        c.agora = agora();
        GanchosII.TecnicaUsada usada = new GanchosII.TecnicaUsada(p.m_20148_(),
                GanchosII.Categoria.GOLPE, "", true, c.agora);
        try {
            aoTecnica(c, c.sessao, usada);
        } catch (RuntimeException e) {
            falha("tecnicaUsada", e);
        }
    }

    /**
     * Reads polish level, true-god status and second rite from reward choices for the player's
     * current race.
     */
    static void lerRecibos(Ctx c, StatsData dado) {
        if (dado == null) return;
        RewardChoiceData choices = dado.getPlayerQuestData().getRewardChoices();
        RacaDivina dona = DivinoFormas.racaDe(dado);
        c.lapidacao = Recibos2.lapidacao(choices, dona);
        c.deusVerdadeiro = Recibos2.temDeusVerdadeiro(choices);
        c.temSegundoRito = Recibos2.temPatamar2(choices, dona);
    }


    /**
     * Monotonic milliseconds from nanoTime. Values are only compared or subtracted, never read as
     * wall-clock time.
     */
    public static long agora() {
        return System.nanoTime() / 1_000_000L;
    }

    public static boolean semSessoes() {
        return SESSOES.isEmpty();
    }

    /**
     * Tier-2 session count written by tique.
     */
    private static volatile int sessoesII;

    public static int sessoesII() { return sessoesII; }

    static Ctx ctx(UUID id) {
        return id == null ? null : SESSOES.get(id);
    }

    /**
     * A copy, so callers can close sessions while iterating.
     */
    static List<Ctx> contextos() {
        return SESSOES.isEmpty() ? List.of() : new ArrayList<>(SESSOES.values());
    }

    public static SessaoDivina<?> sessao(UUID id) {
        Ctx c = ctx(id);
        return c == null ? null : c.sessao;
    }

    static StatsData dados(ServerPlayer p) {
        if (p == null) return null;
        return StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
    }

    /**
     * Errors thrown by bus listeners are logged and do not stop the caller.
     */
    private static void post(Event event) {
        try {
            MinecraftForge.EVENT_BUS.post(event);
        } catch (RuntimeException e) {
            falha("evento", e);
        }
    }

    /**
     * Keeps only lowercase letters, digits, underscore and dot for translation keys; "Foo-Bar"
     * becomes "ooar" and null becomes "".
     */
    private static String seguro(String texto) {
        return texto == null ? "" : texto.replaceAll("[^a-z0-9_.]", "");
    }

    /**
     * Logs a failure once per call site and exception class, so a repeating error in the tick loop
     * does not flood the log.
     */
    static void falha(String quem, RuntimeException e) {
        if (FALHAS.add(quem + e.getClass().getName())) {
            LogManager.getLogger("dragonminez").warn("[V15-A divino] {} falhou: {}", quem, e.toString(), e);
        }
    }

    private static final Set<String> FALHAS = ConcurrentHashMap.newKeySet();

    /**
     * One line per session for diagnostics, with kit, drain, PvP, suppression, tier, stored time,
     * polish, form, visible size and audience, queued charges and race-specific state.
     */
    public static List<String> resumo() {
        List<String> out = new ArrayList<>();
        long agora = agora();
        for (Ctx c : SESSOES.values()) {
            out.add(c.jogador.m_36316_().getName() + " " + c.sessao.raca.id + " kit=" + c.sessao.nivelKit
                    + " dreno=" + c.sessao.fatorDreno + " pvp=" + c.sessao.emPvp(agora, c.cfg().janelaPvpMs)
                    + " sup=" + c.sessao.suprimida(agora)
                    + (c.sessao.treino ? " TREINO" : "")
                    + " patamar=" + c.patamar
                    + (c.guardado != null
                    ? " guardado=" + (agora - c.guardadoDesde) / 1000 + "s"
                    : "")
                    + " lap=" + c.lapidacao
                    + (c.deusVerdadeiro ? " DV" : "")
                    + " forma=" + DivinoEfeitos.forma(c.jogador.m_20148_())
                    + " visivel=" + (c.sessao.ultimoVisivel == null ? 0 : c.sessao.ultimoVisivel.tamanho())
                    + "/" + c.sessao.audiencia.size()
                    + " adiado=" + c.sessao.totalCobrancas()
                    + (c.sessao.estado instanceof EstadoGoma goma
                    ? " goma=" + goma.gomaLigada + " bolha=" + goma.bolha.total().toBigInteger()
                    + (goma.pausado ? " (pausada)" : "")
                    : "")
                    + (c.sessao.cena.segura() ? " cena=segura" : "")
                    + (c.sessao.estado instanceof EstadoChama chama
                    ? " chama=" + (chama.chamaMs / 100) / 10.0 + "s"
                    + (chama.pausada ? " (parada)" : "")
                    : ""));
        }
        return out;
    }
}
