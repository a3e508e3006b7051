/*
 * Runs the server side of the Coro boss fight, keeping one Luta per boss event id in LUTAS. A Luta
 * is created lazily by the first hook that needs it and is dropped when the event reaches
 * ENCERRADO or INATIVO, when its last front is removed, or when the server stops. The engine calls
 * the BossMecanica hooks. passo advances the shared timing once per new timestamp through avancar,
 * then syncs each front's body and runs that front's attacks in passoDaFrente. CoroRegras decides
 * the reza, canto, silêncio and grito cycle and returns events, which this class turns into
 * animations, damage and effect packets on channel 3.
 */
package com.dragonminez.champions.bosses.coro;

import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.comum.BossFase;
import com.dragonminez.champions.bosses.comum.BossFxVisao;
import com.dragonminez.champions.bosses.comum.BossesRegras;
import com.dragonminez.champions.bosses.config.BossesConfig;
import com.dragonminez.champions.bosses.coro.suave.Chegada;
import com.dragonminez.champions.bosses.fenda.AbismoMapa;
import com.dragonminez.champions.bosses.fenda.ArenaAbismo;
import com.dragonminez.champions.bosses.fenda.SalaServico;
import com.dragonminez.champions.bosses.luta.ContaServidor;
import com.dragonminez.champions.bosses.luta.DanoJusto;
import com.dragonminez.champions.bosses.luta.EncontroPublico;
import com.dragonminez.champions.bosses.luta.EstadoCaido;
import com.dragonminez.champions.bosses.luta.GolpeConjuntoRegras;
import com.dragonminez.champions.bosses.luta.GolpeConjuntoServico;
import com.dragonminez.champions.bosses.rede.BossesRede;
import com.dragonminez.champions.bosses.servidor.BossMecanica;
import com.dragonminez.champions.bosses.servidor.BossesGancho;
import com.dragonminez.champions.bosses.servidor.BossesServico;
import com.dragonminez.champions.bosses.servidor.EventoBoss;
import com.dragonminez.champions.bossfight.AjusteEncontro;
import com.dragonminez.champions.bossfight.BossFightService;
import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.PercentHpGuard;
import com.dragonminez.champions.desafios.conteudo.base.Deixas;
import com.dragonminez.champions.desafios.rede.DsCueS2C;
import com.dragonminez.champions.desafios.rede.DsRede;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.transformation.TransformacaoCinematicService;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.MainDamageTypes;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Status;
import com.dragonminez.common.util.TransformationsHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Mecânica do Coro.
 *
 * <p>O servidor faz todas as decisões: os tempos vivem em
 * {@link CoroRegras}, o dano e o anteparo passam pelo filtro do motor.
 * A visão volta pelo canal de efeitos do motor.</p>
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class CoroMecanica implements BossMecanica {

    /**
     * Event id under which the mechanic and its validator are registered; also the key for a body
     * point marked in AbismoMapa.
     */
    public static final String BOSS_ID = "coro";

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Bosses");
    /** Liga o registro detalhado da luta no log. */
    private static final boolean AUDITA = Boolean.getBoolean("dragonminez.bosses.coro.log");

    /** Distância de rastreio do corpo e das Coroinhas. */
    private static final double RASTREIO = 60.0 * 7.0;

    /** Espera entre o barulho ouvido e a animação de ouvir. */
    private static final long OUVIR_DEPOIS_MS = 480L;

    /** Cor da casca do acorde. */
    private static final int COR_CANTO = 0xFFD27A;
    /** Cor alternada do anel do grito. */
    private static final int COR_GRITO = 0xFFE7B8;
    /** Cor do aviso do vitral. */
    private static final int COR_VITRAL = 0xFFE7B8;

    /**
     * Chunk ticket type for keeping the body's area loaded; its comparator orders tickets by a
     * long taken from the chunk position.
     */
    private static final TicketType<ChunkPos> TICKET = TicketType.m_9462_(
            "dragonminez_coro", Comparator.comparingLong(ChunkPos::m_45588_));
    /**
     * The same radius is used when adding and removing the ticket, and both must match for the
     * release to find it.
     */
    private static final int RAIO_TICKET = 4;

    /**
     * Fight state keyed by event id, held in a plain HashMap with no locking.
     */
    private static final Map<String, Luta> LUTAS = new HashMap<>();

    private static final double SALTO = 16.0;

    /**
     * HIGH priority makes the event bus run this before the normal-priority subir handler for the
     * same start event, so the validator is in place first.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void validador(ServerAboutToStartEvent event) {
        AjusteEncontro.validadorMecanica(BOSS_ID, CoroAjustes::validar);
    }

    @SubscribeEvent
    public static void subir(ServerAboutToStartEvent event) {
        // Each server start registers a fresh instance; the previous stop already emptied LUTAS.
        BossesServico.mecanica(BOSS_ID, new CoroMecanica());
        // On each config reload, every message from CoroAjustes.validar is logged as a warning;
        // the log text says the last valid set stays in use.
        BossesConfig.aoRecarregar(() -> {
            for (String aviso : CoroAjustes.validar()) {
                LOG.warn("[Bosses] ajuste do Coro recusado, segue o último válido: {}", aviso);
            }
        });
        // Phase listener: only a move to ENCERRADO or INATIVO drops the Luta and releases the
        // ticket of each of its fronts; other transitions are ignored.
        BossesServico.ouvir((boss, anterior, atual) -> {
            if (!BossesChave.ligada()) return;
            if (atual != BossFase.ENCERRADO && atual != BossFase.INATIVO) return;
            Luta luta = LUTAS.remove(boss.id);
            if (luta == null) return;
            for (Frente frente : luta.frentes.values()) soltarTicket(frente);
        });
    }

    @SubscribeEvent
    public static void parou(ServerStoppedEvent event) {
        // Drops all fight state, so the next server start begins with an empty map.
        LUTAS.clear();
    }

    /**
     * Removes the ticket with the same position and radius used to add it, then clears both
     * fields, so a second call does nothing.
     */
    private static void soltarTicket(Frente frenteLuta) {
        if (frenteLuta.ticket != null && frenteLuta.nivelTicket != null) {
            frenteLuta.nivelTicket.m_7726_().m_8438_(TICKET, frenteLuta.ticket, RAIO_TICKET, frenteLuta.ticket);
        }
        frenteLuta.ticket = null;
        frenteLuta.nivelTicket = null;
    }

    // ── estado por evento ──

    private static Luta luta(EventoBoss boss, long agoraMs) {
        // Builds the Luta on first use with the current CoroAjustes and timestamp; that ajustes
        // reference stays with the Luta for its whole life.
        return LUTAS.computeIfAbsent(boss.id,
                id -> new Luta(boss, CoroAjustes.atuais(), agoraMs));
    }

    /** Fração de vida do evento; sem vida máxima conta como cheia. */
    private static double frac(EventoBoss boss) {
        // Example: vida 300 and vidaMax 1200 give 0.25; a vidaMax of zero or less returns 1.0
        // instead of dividing by zero.
        return boss.vidaMax > 0 ? boss.vida / boss.vidaMax : 1.0;
    }

    // ── spawn e salas ──

    @Override
    public void aoNascer(EventoBoss boss, EventoBoss.Frente frente) {
        // Every hook first checks the global bosses switch and does nothing when it is off.
        if (!BossesChave.ligada()) return;
        if (!(frente.corpo instanceof CoroCorpoEntity corpo)) return;
        long agoraMs = BossesServico.agoraMs();
        Luta luta = luta(boss, agoraMs);
        colocarCorpo(luta, frente, corpo, agoraMs);
        // Sets the arena ambience for the current phase, with -1 as the second argument, as in
        // every ambience and piece call in this class.
        ArenaAbismo.ambiente(boss, -1, ambienteDaFase(luta.fase), 1.0f);
    }

    /**
     * Places the body, moves the chunk ticket to its chunk, records it on the front, then pushes
     * the shared estado and resumes the shared clip at the right offset. Example: a clip started
     * 1500 ms ago at offset 0.0 restarts at 1.5 s, so a new body joins the animation mid-way.
     */
    private static void colocarCorpo(Luta luta, EventoBoss.Frente frente, CoroCorpoEntity corpo, long agoraMs) {
        double[] peDoMapa = pontoDoCorpo(luta.ajustes);
        corpo.colocar(peDoMapa[0], peDoMapa[1], peDoMapa[2], (float) peDoMapa[3]);

        Frente frenteLuta = luta.frente(frente);
        // The old ticket goes first, so a body that moved does not leave its previous area loaded.
        soltarTicket(frenteLuta);
        if (corpo.m_9236_() instanceof ServerLevel nivel) {
            ChunkPos bloqueado = new ChunkPos(corpo.m_20183_());
            nivel.m_7726_().m_8387_(TICKET, bloqueado, RAIO_TICKET, bloqueado);
            frenteLuta.ticket = bloqueado;
            frenteLuta.nivelTicket = nivel;
        }
        frenteLuta.corpo = corpo;
        corpo.estado(luta.estado);
        corpo.tocar(luta.clipe, luta.clipeDe + (agoraMs - luta.clipeDesdeMs) / 1000.0, 1.0, agoraMs);
        BossFightService.rastrear(corpo, RASTREIO * RASTREIO);
    }

    @Override
    public void aoTrocarCorpo(EventoBoss boss, EventoBoss.Frente frente, LivingEntity novo) {
        if (!BossesChave.ligada()) return;
        if (!(frente.corpo instanceof CoroCorpoEntity corpo)) return;
        // Reads the service clock twice; both reads feed the same placement.
        colocarCorpo(luta(boss, BossesServico.agoraMs()), frente, corpo, BossesServico.agoraMs());
    }

    /**
     * Onde o corpo do Coro aparece: o ponto marcado no mapa, ou o ajuste
     * girado e somado à âncora.
     */
    private static double[] pontoDoCorpo(CoroAjustes ajustes) {
        // A point marked in the map for this boss wins over the offset in the ajustes.
        AbismoMapa.Ponto marcado = AbismoMapa.dados().corpos.get(BOSS_ID);
        if (marcado != null) return new double[]{marcado.x(), marcado.y(), marcado.z(), marcado.yaw()};

        AbismoMapa.Ancora ancora = AbismoMapa.ancoraOuPadrao();
        double gx = ajustes.corpo[0];
        double gz = ajustes.corpo[2];
        double mx;
        double mz;
        // Rotates the X/Z offset by the anchor rotation in quarter turns. Example: gx 10, gz 0 at
        // rotation 90 give mx 0, mz 10. Any other rotation value falls to the default and is not
        // rotated.
        switch (ancora.rotacao()) {
            case 90 -> { mx = -gz; mz = gx; }
            case 180 -> { mx = -gx; mz = -gz; }
            case 270 -> { mx = gz; mz = -gx; }
            default -> { mx = gx; mz = gz; }
        }
        // The yaw adds the anchor rotation modulo 360; for example, 300 plus 90 gives 30.
        return new double[]{ancora.x() + mx, ancora.y() + ajustes.corpo[1], ancora.z() + mz,
                (ajustes.corpo[3] + ancora.rotacao()) % 360.0};
    }

    private static String ambienteDaFase(int fase) {
        // Phase 0 gives vesperas, 1 gives matinas, 2 and above give requiem; a negative phase also
        // gives vesperas.
        return fase >= 2 ? "coro.requiem" : (fase == 1 ? "coro.matinas" : "coro.vesperas");
    }

    // ── clipe e voz ──

    private static void tocar(Luta luta, String clipe, double clipeDe, long duracaoMs, long agoraMs) {
        // Records the clip on the Luta only; bodies pick it up in sincronizarCorpo. A duration of
        // zero or less never expires on its own.
        luta.clipe = clipe;
        luta.clipeDe = clipeDe;
        luta.clipeDesdeMs = agoraMs;
        luta.clipeAteMs = duracaoMs <= 0 ? Long.MAX_VALUE : agoraMs + duracaoMs;
    }

    private static String fundo(Luta luta) {
        // Fallback clip for the current tempo, used when the active clip has expired and nothing
        // is queued.
        return switch (luta.regras.tempo()) {
            case REZA -> "animation.coro.idle";
            case CANTO, GRITO -> "animation.coro.canto";
            case SILENCIO -> "animation.coro.silencio";
        };
    }

    private static void sincronizarCorpo(Luta luta, CoroCorpoEntity corpo, long agoraMs) {
        // When the active clip expires, a queued clipeDepois plays once and is cleared; otherwise
        // the background clip for the tempo takes over.
        if (agoraMs >= luta.clipeAteMs) {
            if (!luta.clipeDepois.isEmpty()) {
                String depois = luta.clipeDepois;
                luta.clipeDepois = "";
                // O rachado tem duração própria; os demais ficam até a próxima troca.
                tocar(luta, depois, 0.0, "animation.coro.rachado".equals(depois) ? 2800 : 0, agoraMs);
            } else {
                tocar(luta, fundo(luta), 0.0, 0, agoraMs);
            }
        }
        // Só reenvia o clipe quando o corpo está tocando outro.
        if (!luta.clipe.equals(corpo.clipe())) {
            corpo.tocar(luta.clipe, luta.clipeDe + (agoraMs - luta.clipeDesdeMs) / 1000.0, 1.0, agoraMs);
        }
        corpo.estado(luta.estado);
        // Na primeira fase as janelas acendem conforme a vida cai; depois ficam todas acesas.
        corpo.acesas(luta.fase == 0 ? (float) luta.ajustes.janelas(frac(luta.eventoBoss)) : 1.0f);
    }

    // ── passo ──

    @Override
    public void passo(EventoBoss boss, EventoBoss.Frente frente, long ultimoMs) {
        // Called for each front; the shared timing advances only once per new timestamp.
        if (!BossesChave.ligada()) return;
        if (!(frente.corpo instanceof CoroCorpoEntity corpo)) return;

        Luta luta = luta(boss, ultimoMs);
        // Several fronts may call passo with the same timestamp; only the first moves the shared
        // state, so timers and events do not run twice. Equal or older timestamps skip the
        // advance.
        if (ultimoMs > luta.ultimoMs) {
            long anteriorMs = luta.ultimoMs;
            luta.ultimoMs = ultimoMs;
            avancar(luta, anteriorMs, ultimoMs);
        }

        Frente frenteLuta = luta.frente(frente);
        // A body that differs from the recorded one is re-placed, covering a swap that did not go
        // through aoTrocarCorpo.
        if (frenteLuta.corpo != corpo) colocarCorpo(luta, frente, corpo, ultimoMs);
        sincronizarCorpo(luta, corpo, ultimoMs);
        corpo.passoServidor(ultimoMs);

        // Front attacks such as shells, vitral and inspiration run only during LUTA or SELANDO.
        if (boss.fase == BossFase.LUTA || boss.fase == BossFase.SELANDO) {
            passoDaFrente(luta, frenteLuta, frente, corpo, ultimoMs);
        }
        // Stored after the front step so the next step can use it as the start of the shell hit
        // window.
        frenteLuta.ultimoMs = ultimoMs;
    }

    private static boolean lutando(ServerPlayer jog) {
        // Counts a player only when non-null, passing m_6084_, not downed, and in a fighting room
        // per SalaServico.
        return jog != null && jog.m_6084_() && !EstadoCaido.caido(jog)
                && SalaServico.lutando(jog);
    }

    // ── os tempos ──

    private static void avancar(Luta luta, long anteriorMs, long agoraMs) {
        // Shared per-event step: gathers fighters, handles Reza, in-scene and charging checks,
        // Coroinhas, the events from CoroRegras, the delayed ouvir clip, the opening crack and the
        // apogeu.
        EventoBoss boss = luta.eventoBoss;

        // No Golpe Conjunto só corre o último silêncio.
        if (boss.fase == BossFase.GOLPE_CONJUNTO) {
            ultimoSilencio(luta, agoraMs);
            return;
        }
        if (boss.fase != BossFase.LUTA && boss.fase != BossFase.SELANDO) return;

        // Quem está lutando e de que frente veio; quem aparece pela primeira vez recebe o tempo atual.
        Map<String, ServerPlayer> jogadores = new LinkedHashMap<>();
        Map<String, EventoBoss.Frente> frentesDe = new HashMap<>();
        for (EventoBoss.Frente frente : boss.frentes.values()) {
            for (ServerPlayer jog : EncontroPublico.elenco(frente)) {
                // conhecidos holds UUIDs, so each player gets the current timing once on first
                // sight, even when not fighting yet.
                if (luta.conhecidos.add(jog.m_20148_())) mostrarAQuemChegou(luta, jog);
                if (!lutando(jog)) continue;
                String nome = jog.m_20149_();
                jogadores.put(nome, jog);
                frentesDe.put(nome, frente);
            }
        }

        // A Reza fica segura enquanto há cena ou sala esperando; acaba depois da chegada vista.
        if (luta.regras.tempo() == CoroRegras.Tempo.REZA) {
            boolean cena = false;
            boolean alguem = false;
            for (EventoBoss.Frente frente : boss.frentes.values()) {
                cena |= EncontroPublico.emCena(frente);
                alguem |= Chegada.salaEsperando(boss, frente.numero);
            }
            // Priority is scene first, then a waiting room, then a seen arrival. With none of
            // these and no arrival seen yet, the Reza is left alone.
            if (cena) {
                luta.chegadaVista = true;
                luta.regras.segurarReza(agoraMs);
            } else if (alguem) {
                luta.regras.segurarReza(agoraMs);
            } else if (luta.chegadaVista) {
                luta.regras.acabarReza(agoraMs);
            }
        }

        // No silêncio, e nos dois últimos segundos do canto, olha quem está em cena e quem carrega.
        CoroRegras regras = luta.regras;
        // Example: a canto ending at 10000 ms is checked at 8200 ms, because 1800 is below 2000,
        // but not at 7000 ms.
        boolean precisaNaHora = regras.tempo() == CoroRegras.Tempo.SILENCIO
                || (regras.tempo() == CoroRegras.Tempo.CANTO
                        && regras.fimMs() - agoraMs < 2000L);
        if (precisaNaHora) {
            for (Map.Entry<String, ServerPlayer> e : jogadores.entrySet()) {
                ServerPlayer jog = e.getValue();
                if (emCena(jog)) {
                    regras.emCena(e.getKey(), agoraMs);
                } else if (regras.tempo() == CoroRegras.Tempo.SILENCIO) {
                    String acao = carregando(jog);
                    // An empty result means nothing is charging; regras.acao decides whether the
                    // charge counts as noise.
                    if (!acao.isEmpty() && regras.acao(e.getKey(), acao, agoraMs)) {
                        ouvido(luta, jog, agoraMs);
                    }
                }
            }
        }

        // Coroinha movement and their reports run before regras.passo, so a noise reported here is
        // already recorded when this step's events are produced.
        coroinhas(luta, jogadores, agoraMs);

        // Gets the events for this step from the current bar phase and the names of the players
        // fighting now, and handles them in the order returned.
        for (CoroRegras.Evento ev
                : regras.passo(agoraMs, boss.faseBarra, jogadores.keySet())) {
            switch (ev.tipo()) {
                case CANTO -> aoCanto(luta, ev.primeiro(), agoraMs);
                case SILENCIO -> aoSilencio(luta, agoraMs);
                case NOTA_TRAVA -> {
                    ServerPlayer jog = jogadores.get(ev.jogador());
                    // Stores where the later NOTA_GOLPE will land; a player missing from this
                    // step's map gets no lock, and the note then falls on the player.
                    if (jog != null) luta.travas.put(ev.jogador(), jog.m_20182_());
                }
                case NOTA_GOLPE -> nota(luta, ev.jogador(),
                        jogadores.get(ev.jogador()), frentesDe.get(ev.jogador()), agoraMs);
                case GRITO -> aoGrito(luta, ev, agoraMs);
                default -> { }
            }
        }

        // A animação de ouvir entra um pouco depois do primeiro barulho.
        if (luta.ouvirEmMs >= 0 && agoraMs >= luta.ouvirEmMs) {
            // -1 means nothing is pending; the clip plays only if the silence is still running.
            luta.ouvirEmMs = -1;
            if (regras.tempo() == CoroRegras.Tempo.SILENCIO) {
                tocar(luta, "animation.coro.ouvir", 0.0, 2400, agoraMs);
            }
        }

        // Quando o evento abre, o corpo racha uma vez (salvo se o sino já está batendo).
        if (boss.aberto && !luta.abertoVisto) {
            luta.abertoVisto = true;
            if (!"animation.coro.sino_bate".equals(luta.clipe)) {
                tocar(luta, "animation.coro.rachado", 0.0, 2800, agoraMs);
            }
            enviarTodos(luta, fx(luta, "coro_aberto", agoraMs, 2800));
        } else if (!boss.aberto) {
            // Resetting when the event closes lets a later opening crack the body again.
            luta.abertoVisto = false;
        }

        // O apogeu entra quando a vida baixa do limite e a cena dele abre (ou não há frentes).
        if (!luta.apogeu && frac(boss) <= luta.ajustes.apogeuVida) {
            boolean cenaAberta = false;
            for (EventoBoss.Frente frente : boss.frentes.values()) {
                cenaAberta |= EncontroPublico.cenaAberta(frente, "coro_apogeu", false);
            }
            if (cenaAberta || boss.frentes.isEmpty()) {
                luta.apogeu = true;
                // max keeps the trinca from dropping when the apogeu starts.
                luta.trinca = Math.max(luta.trinca, luta.ajustes.trincaApogeu);
                // Sent as a whole percent; for example, a trinca of 0.35 becomes 35.
                ArenaAbismo.peca(boss, -1, "coro.trinca", (int) Math.round(luta.trinca * 100));
            }
        }
    }

    /** Diálogo, cinemática de transformação ou cena da luta. */
    private static boolean emCena(ServerPlayer jog) {
        // Any of the three services reporting a scene counts.
        return ChampionsCinematicService.isActive(jog)
                || TransformacaoCinematicService.emCena(jog)
                || BossFightService.emCena(jog);
    }

    /** O que o jogador está carregando: "ki", "forma" ou nada. */
    private static String carregando(ServerPlayer jog) {
        // A player without the stats capability counts as carrying nothing.
        return StatsProvider.get(StatsCapability.INSTANCE, jog).map(dados -> {
            Status st = dados.getStatus();
            if (st.isChargingKi() || dados.getTechniques().isTechniqueCharging()) return "ki";
            // Carregar rumo a uma forma Oozaru não conta.
            if (st.isActionCharging()) {
                FormConfig.FormData proxima = TransformationsHelper.getNextAvailableForm(dados);
                return proxima != null && TransformationsHelper.isOozaruForm(proxima) ? "" : "forma";
            }
            return "";
        }).orElse("");
    }

    /** Se a forma ativa é a base andróide, em que a ação de forma não conta. */
    private static boolean formaAutomatica(ServerPlayer jog) {
        // A player without the stats capability does not count as androidbase.
        return StatsProvider.get(StatsCapability.INSTANCE, jog)
                .map(dados -> "androidbase".equals(dados.getCharacter().getActiveForm()))
                .orElse(false);
    }

    /**
     * Starts a canto: sets bit 1 of estado, picks the body clip and tells every client the new
     * timing.
     */
    private static void aoCanto(Luta luta, boolean primeiro, long agoraMs) {
        if (AUDITA) LOG.info("[coro] CANTO em {} dura {} fase {} primeiro {}",
                agoraMs, luta.regras.fimMs() - agoraMs, luta.eventoBoss.faseBarra, primeiro);
        // Bit 1 marks canto, bit 2 phase 1 or higher, bit 4 phase 2 or higher; bodies receive the
        // byte through corpo.estado.
        luta.estado |= 1;

        // O primeiro canto, sem chegada vista, abre; os outros só entram se o sino não está tocando.
        if (primeiro && !luta.chegadaVista) {
            tocar(luta, "animation.coro.abrir", 0.0, 5000, agoraMs);
        } else if (!"animation.coro.sino_bate".equals(luta.clipe)
                && !"animation.coro.rachado".equals(luta.clipe)
                && !"animation.coro.canto".equals(luta.clipe)) {
            tocar(luta, "animation.coro.canto", 0.0, 0, agoraMs);
        }
        // The packet carries the start and end from CoroRegras, so clients draw the full window
        // rather than only the time left.
        enviarTempo(luta, "CANTO", agoraMs);
    }

    private static void aoSilencio(Luta luta, long agoraMs) {
        if (AUDITA) LOG.info("[coro] SILENCIO em {} dura {} fase {}",
                agoraMs, luta.regras.fimMs() - agoraMs, luta.eventoBoss.faseBarra);
        // Clears the canto bit, drops any queued rachado, the pending ouvir and the note locks, so
        // the silence starts without leftovers from the canto.
        luta.estado &= ~1;
        luta.clipeDepois = "";
        tocar(luta, "animation.coro.silencio", 0.0, 0, agoraMs);

        luta.ouvirEmMs = -1;
        luta.travas.clear();
        enviarTempo(luta, "SILENCIO", agoraMs);
        // Switches the ambience to silence with 500 as the last argument.
        ArenaAbismo.ambiente(luta.eventoBoss, -1, "coro.silencio", 1.0f, 500);
    }

    /**
     * Handles a grito: plays the bell, may queue the crack, tells each player whether the grito is
     * against them, and may open the event, grow the trinca or light a phase 1 piece.
     */
    private static void aoGrito(Luta luta, CoroRegras.Evento ev, long agoraMs) {
        if (AUDITA) LOG.info("[coro] GRITO em {} quietos {} de {} abre {}",
                agoraMs, ev.quietos(), ev.total(), ev.abre());
        EventoBoss boss = luta.eventoBoss;
        luta.estado |= 1;
        // The bell clip starts at 1.0 s into its animation and lasts 2600 ms.
        tocar(luta, "animation.coro.sino_bate", 1.0, 2600, agoraMs);
        // Se o grito abre o evento, o rachado vem depois do sino.
        luta.clipeDepois = ev.abre() ? "animation.coro.rachado" : "";
        ArenaAbismo.ambiente(boss, -1, ambienteDaFase(luta.fase), 1.0f, 150);

        Iterator<EventoBoss.Frente> frentes = boss.frentes.values().iterator();
        // One visao object is reused; forca is set per player and serialized before the next
        // change, so each packet carries that player's own value.
        BossFxVisao visao = fx(luta, "coro_tempo", agoraMs, luta.regras.fimMs() - agoraMs);
        visao.extra = "GRITO";
        // Cada jogador recebe se o grito é contra ele.
        while (frentes.hasNext()) {
            for (ServerPlayer jog : EncontroPublico.elenco(frentes.next())) {
                visao.forca = luta.regras.gritando(jog.m_20149_(), agoraMs) ? 1.0f : 0.0f;
                BossesRede.enviar(jog, 3, BossesRede.json(visao));
            }
        }

        // An opening grito opens the event for abertoMs.
        if (ev.abre()) ContaServidor.abrir(boss, luta.ajustes.abertoMs);
        // No apogeu cada grito aumenta a trinca.
        if (luta.apogeu) {
            // Capped at 1.0, which is 100 once sent as a percent.
            luta.trinca = Math.min(1.0, luta.trinca + luta.ajustes.trincaPorGrito);
            ArenaAbismo.peca(boss, -1, "coro.trinca", (int) Math.round(luta.trinca * 100));
        }
        // Na fase 1 cada grito liga a próxima peça da lista, no formato "peca:valor".
        if (luta.fase == 1 && luta.bordas < luta.ajustes.pecasGrito.size()) {
            // bordas moves to the next entry; an entry "name:2" sets piece "name" to 2.
            String[] peca = luta.ajustes.pecasGrito.get(luta.bordas++).split(":");
            ArenaAbismo.peca(boss, -1, peca[0], Integer.parseInt(peca[1]));
        }
    }

    /**
     * Reports a player as heard: schedules the ouvir clip and shows the noise to every client at
     * the player's position.
     */
    private static void ouvido(Luta luta, ServerPlayer jog, long agoraMs) {
        if (AUDITA) LOG.info("[coro] OUVIDO {} em {}, {} ms depois do anúncio",
                jog.m_36316_().getName(), agoraMs, agoraMs - luta.regras.inicioMs());

        // Schedules the clip only when none is pending and it is not already playing, so a run of
        // noises does not keep pushing it back; it fires 480 ms later.
        if (luta.ouvirEmMs < 0 && !"animation.coro.ouvir".equals(luta.clipe)) {
            luta.ouvirEmMs = agoraMs + OUVIR_DEPOIS_MS;
        }

        BossFxVisao visao = fx(luta, "coro_ouvido", agoraMs, luta.ajustes.notaAvisoMs);
        visao.x = jog.m_20185_();
        visao.y = jog.m_20186_();
        visao.z = jog.m_20189_();
        // The entity id in extra lets clients tie the effect to that player.
        visao.extra = Integer.toString(jog.m_19879_());
        enviarTodos(luta, visao);
    }

    private static void nota(Luta luta, String nome, ServerPlayer jog,
                             EventoBoss.Frente frente, long agoraMs) {
        // The lock is removed before the early return, so it never carries over to a later note.
        Vec3 mira = luta.travas.remove(nome);

        if (jog == null || frente == null || !(frente.corpo instanceof CoroCorpoEntity corpo)) return;
        // A nota cai onde a mira travou, ou no próprio jogador.
        Vec3 alvo = mira != null ? mira : jog.m_20182_();

        BossFxVisao visao = fx(luta, "coro_nota", agoraMs, 850);
        visao.x = alvo.f_82479_;
        visao.y = alvo.f_82480_;
        visao.z = alvo.f_82481_;
        visao.extra = Integer.toString(jog.m_19879_());
        enviarTodos(luta, visao);

        if (AUDITA) LOG.info("[coro] NOTA em {} a {} blocos da mira, raio {}",
                jog.m_36316_().getName(), Math.sqrt(jog.m_20182_().m_82557_(alvo)), luta.ajustes.notaRaio);
        // Compares squares: with notaRaio 3 the limit is 9, so a player 4 blocks from the lock
        // (16) takes no damage.
        if (jog.m_20182_().m_82557_(alvo) > luta.ajustes.notaRaio * luta.ajustes.notaRaio) return;
        // Damage runs inside the front's room context.
        SalaServico.noContexto(frente, () ->
                DanoJusto.ferir(corpo, jog, luta.ajustes.notaDano, true));
    }

    // ── as Coroinhas ──

    /** Velocidade máxima da Coroinha até a órbita, em blocos por segundo. */
    private static final double CHEGA_BPS = 30.0;

    /**
     * Moves each live Coroinha of this event toward its orbit slot and turns it toward the nearest
     * player. During silence it then reports fighters who move near one.
     */
    private static void coroinhas(Luta luta, Map<String, ServerPlayer> jogadores, long agoraMs) {
        List<CoroinhaEntity> vivas = null;
        if (!CoroinhaEntity.VIVAS.isEmpty()) {
        for (CoroinhaEntity c : CoroinhaEntity.VIVAS) {
            // VIVAS holds Coroinhas of every event; only live ones tagged with this event id are
            // handled here.
            if (!c.m_6084_() || !luta.eventoBoss.id.equals(c.evento())) continue;
            CoroCorpoEntity corpo = corpoDa(luta, c);
            // A Coroinha with no Coro body in its level is skipped.
            if (corpo == null) continue;

            // The order is assigned once, increasing per Luta, and picks the Coroinha's slot in
            // the orbit.
            if (c.ordem < 0) {
                c.ordem = luta.coroinhas++;
                BossFightService.rastrear(c, RASTREIO * RASTREIO);
            }
            // Ends the Coroinha's scream once its time has passed.
            if (c.gritaAteMs > 0 && agoraMs >= c.gritaAteMs) {
                c.gritaAteMs = 0;
                c.gritar(false);
            }

            double[] alvo = corpo.pose.orbitaCoroinha(c.ordem, agoraMs,
                    luta.ajustes.coroinhaFrente, luta.ajustes.coroinhaOrbita,
                    luta.ajustes.coroinhaVoltaMs, luta.ajustes.coroinhaAchata, luta.ajustes.coroinhaSobe);
            // Passo limitado a 250 ms; no primeiro passo conta 50 ms.
            double dt = c.ultimoMs <= 0 ? 0.05 : Math.min(0.25, (agoraMs - c.ultimoMs) / 1000.0);
            // Example: 30 blocks per second times the first-step 0.05 s allows 1.5 blocks; at the
            // 0.25 s cap it allows 7.5.
            double maxPasso = CHEGA_BPS * dt;
            c.ultimoMs = agoraMs;
            double dx = alvo[0] - c.m_20185_();
            double dy = alvo[1] - c.m_20186_();
            double dz = alvo[2] - c.m_20189_();
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Clamped move toward the target; for example, distance 10 with a 1.5 limit gives
            // fator 0.15.
            if (dist > maxPasso) {
                double fator = maxPasso / dist;
                c.m_6034_(c.m_20185_() + dx * fator,
                        c.m_20186_() + dy * fator, c.m_20189_() + dz * fator);
            } else {
                c.m_6034_(alvo[0], alvo[1], alvo[2]);
            }

            // Vira para o jogador mais perto da mesma frente, ou segue o corpo.
            ServerPlayer perto = null;
            double melhor = Double.MAX_VALUE;
            for (ServerPlayer cand : jogadores.values()) {
                if (!mesmaFrente(luta, cand, c)) continue;
                double dd = cand.m_20280_(c);
                if (dd < melhor) { melhor = dd; perto = cand; }
            }
            // atan2(-dx, dz) is the yaw form Minecraft uses for facing a point; the same value
            // goes to all three rotations.
            float yaw = perto == null ? corpo.yawCorpo()
                    : (float) Math.toDegrees(Math.atan2(-(perto.m_20185_() - c.m_20185_()),
                            perto.m_20189_() - c.m_20189_()));
            c.m_146922_(yaw);
            c.m_5618_(yaw);
            c.m_5616_(yaw);

            if (vivas == null) vivas = new ArrayList<>();
            vivas.add(c);
        }
        }
        // Fora do silêncio, ou sem Coroinhas, as posições guardadas se apagam.
        if (vivas == null || luta.regras.tempo() != CoroRegras.Tempo.SILENCIO) {
            luta.visto.clear();
            return;
        }

        // O dedo-duro: quem se mexe no silêncio perto de uma Coroinha é ouvido.
        CoroAjustes ajustes = luta.ajustes;
        double raioQuad = ajustes.coroinhaRaio * ajustes.coroinhaRaio;
        for (Map.Entry<String, ServerPlayer> e : jogadores.entrySet()) {
            ServerPlayer jog = e.getValue();
            // put returns the previous sample while storing the new one; a player has no previous
            // sample on their first silent step, so they are never reported then.
            double[] antes = luta.visto.put(jog.m_20148_(),
                    new double[]{jog.m_20185_(), jog.m_20186_(), jog.m_20189_(), agoraMs});
            if (antes == null || emCena(jog)) continue;

            // Deslocamento de mais de 16 blocos num passo não conta como movimento.
            double qx = jog.m_20185_() - antes[0];
            double qy = jog.m_20186_() - antes[1];
            double qz = jog.m_20189_() - antes[2];
            // 256 is 16 squared.
            if (qx * qx + qy * qy + qz * qz > 256.0) continue;
            // CoroRegras.mexeu judges the displacement over the elapsed milliseconds against
            // coroinhaMexe.
            if (!CoroRegras.mexeu(qx, qy, qz,
                    agoraMs - (long) antes[3], ajustes.coroinhaMexe)) continue;

            // A Coroinha mais perto, dentro do raio, medida até a cabeça dela.
            CoroinhaEntity perto = null;
            // Starting from raioQuad means only Coroinhas within the radius can be chosen.
            double menor = raioQuad;
            for (CoroinhaEntity cand : vivas) {
                if (!mesmaFrente(luta, jog, cand)) continue;
                double ddx = jog.m_20185_() - cand.m_20185_();
                // Compares the player's height plus 1.0 with the Coroinha's height plus 3.25, its
                // head.
                double ddy = jog.m_20186_() + 1.0 - (cand.m_20186_() + 3.25);
                double ddz = jog.m_20189_() - cand.m_20189_();
                double dd = ddx * ddx + ddy * ddy + ddz * ddz;
                if (dd <= menor) { menor = dd; perto = cand; }
            }
            if (perto == null) continue;

            // The report goes ahead only when dedoDuro accepts it for this player now.
            if (luta.regras.dedoDuro(e.getKey(), agoraMs)) {
                if (AUDITA) LOG.info("[coro] DEDO {} mexeu a {} blocos da Coroinha {}, {} ms depois do anúncio",
                        jog.m_36316_().getName(), Math.round(Math.sqrt(menor) * 10.0) / 10.0,
                        perto.m_19879_(), agoraMs - luta.regras.inicioMs());
                perto.gritaAteMs = agoraMs + ajustes.coroinhaGritaMs;
                perto.gritar(true);

                BossFxVisao visao = fx(luta, "coro_dedo", agoraMs, ajustes.coroinhaGritaMs);
                visao.x = perto.m_20185_();
                visao.y = perto.m_20186_() + 3.9;
                visao.z = perto.m_20189_();
                // extra packs "coroinhaId;playerId" so clients can draw the line between them.
                visao.extra = perto.m_19879_() + ";" + jog.m_19879_();
                enviarTodos(luta, visao);

                ouvido(luta, jog, agoraMs);
            }
        }
    }

    /** Com duas frentes ou mais, só conta quem pode interagir com a Coroinha. */
    private static boolean mesmaFrente(Luta luta, ServerPlayer jog, CoroinhaEntity c) {
        // With a single front every player counts.
        if (luta.eventoBoss.frentes.size() < 2) return true;
        try {
            return ChampionsInstanceService.canInteract(jog, c);
        } catch (RuntimeException | LinkageError protegida) {
            // Any runtime or linkage error from the instance service counts as the same front,
            // which matches the single-front case.
            return true;
        }
    }

    /**
     * Picks the body at the smallest squared distance among fronts in the Coroinha's level;
     * returns null when none is there.
     */
    private static CoroCorpoEntity corpoDa(Luta luta, CoroinhaEntity c) {
        // A Coroinha pertence ao corpo do Coro mais perto dela, no mesmo nível.
        CoroCorpoEntity perto = null;
        double melhor = Double.MAX_VALUE;
        for (EventoBoss.Frente frente : luta.eventoBoss.frentes.values()) {
            if (!(frente.corpo instanceof CoroCorpoEntity corpo)) continue;
            if (corpo.m_9236_() != c.m_9236_()) continue;
            double dd = corpo.m_20280_(c);
            if (dd < melhor) { melhor = dd; perto = corpo; }
        }
        return perto;
    }

    // ── o passo de uma frente: engasgo, cascas, vitral, inspiração e réquiem ──

    private static void passoDaFrente(Luta luta, Frente frenteLuta, EventoBoss.Frente frente,
                                      CoroCorpoEntity corpo, long agoraMs) {
        CoroAjustes ajustes = luta.ajustes;

        // Engasgo marcado pelo filtro de dano: corta a inspiração e abre a cena.
        if (frenteLuta.engasgar) {
            frenteLuta.engasgar = false;
            frenteLuta.inspirando = false;
            EncontroPublico.cenaAberta(frente, "coro_engasgo", true);
            for (ServerPlayer jog : EncontroPublico.elenco(frente)) {
                BossesRede.enviar(jog, 3,
                        BossesRede.json(fx(luta, "coro_engasgo", agoraMs, 1500)));
            }
        }

        // As cascas do acorde saem uma a uma, no intervalo do ajuste.
        if (frenteLuta.cascasFalta > 0 && agoraMs >= frenteLuta.proximaCascaMs) {
            frenteLuta.cascasFalta--;
            // The first shell comes out at the next step after solta, because proximaCascaMs was
            // set to that moment.
            frenteLuta.proximaCascaMs = agoraMs + ajustes.acordeIntervaloMs;
            soltarCasca(luta, frenteLuta, frente, corpo, agoraMs);
        }

        // Acerto das cascas: distância ao centro, desvio lateral e altura de cada jogador.
        if (!frenteLuta.cascas.isEmpty()) {
            double[] tenda = corpo.pose.centroCasca();
            // The hit window runs from the front's last step to now, so a moving shell can be
            // tested for crossing a player between steps; on the first step the window has zero
            // length.
            long desde = frenteLuta.ultimoMs <= 0 ? agoraMs : frenteLuta.ultimoMs;
            for (ServerPlayer jog : EncontroPublico.elenco(frente)) {
                if (!lutando(jog)) continue;
                double dx = jog.m_20185_() - tenda[0];
                double dy = jog.m_20186_() + 1.0 - tenda[1];
                double dz = jog.m_20189_() - tenda[2];
                double radial = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // The lateral value is the player's offset along the body's side axis on the X/Z
                // plane.
                double lateral = dx * corpo.pose.ladoX() + dz * corpo.pose.ladoZ();
                for (CoroCasca casca : frenteLuta.cascas) {
                    if (casca.pegou(jog.m_20149_(), radial, lateral, dy, desde, agoraMs)) {
                        SalaServico.noContexto(frente, () ->
                                DanoJusto.ferir(corpo, jog, ajustes.acordeDano, true));
                    }
                }
            }
            // Finished shells are removed after the hit checks, so a shell ending this step can
            // still hit.
            frenteLuta.cascas.removeIf(casca -> casca.acabou(agoraMs));
        }

        boolean vitralAtivo = agoraMs < frenteLuta.vitralAteMs;
        // The warning goes out at most every 250 ms while the vitral is active.
        if (vitralAtivo && agoraMs - frenteLuta.ultimoVitralMs >= 250) {
            frenteLuta.ultimoVitralMs = agoraMs;
            avisoDoVitral(luta, frenteLuta, corpo, agoraMs);
        }

        // Puxão e subida aplicados no máximo a cada 100 ms.
        boolean marcaEmpurrao = agoraMs - frenteLuta.ultimoEmpurraoMs >= 100;
        boolean requiem = luta.fase >= 2
                && luta.regras.tempo() == CoroRegras.Tempo.CANTO && ajustes.requiemSobe > 0;
        // Returns early when none of the three effects applies; ultimoEmpurraoMs is then left
        // unchanged.
        if (!frenteLuta.inspirando && !vitralAtivo && !(requiem && marcaEmpurrao)) return;

        double[] temPorta = corpo.pose.porta();
        for (ServerPlayer jog : EncontroPublico.elenco(frente)) {
            if (!lutando(jog)) continue;

            // A inspiração puxa para a porta quem está a mais de 4 blocos dela.
            if (frenteLuta.inspirando && marcaEmpurrao && ajustes.inspiraPuxa > 0) {
                Vec3 dentro = new Vec3(temPorta[0] - jog.m_20185_(),
                        temPorta[1] - jog.m_20186_(), temPorta[2] - jog.m_20189_());
                double dist = dentro.m_82556_();
                // m_82556_ is the squared length, so 16 means 4 blocks.
                if (dist > 16.0) {
                    // Dividing by 20, the ticks per second, gives the pull per tick; players in
                    // the air get it scaled by inspiraPuxaVoando.
                    double forca = ajustes.inspiraPuxa / 20.0
                            * (jog.m_20096_() ? 1.0 : ajustes.inspiraPuxaVoando);
                    jog.m_20256_(jog.m_20184_().m_82549_(dentro.m_82541_().m_82490_(forca)));
                    // Set after changing the velocity so the new motion reaches the player.
                    jog.f_19864_ = true;
                }
            }

            // Dentro do vitral ninguém carrega ki.
            if (vitralAtivo && dentroDoVitral(frenteLuta, ajustes, corpo, jog, agoraMs)) {
                StatsProvider.get(StatsCapability.INSTANCE, jog).ifPresent(dados -> {
                    if (dados.getStatus().isChargingKi()) dados.getStatus().setChargingKi(false);
                });
            }

            // No réquiem quem está no ar não desce abaixo da velocidade de subida.
            if (requiem && marcaEmpurrao && !jog.m_20096_()) {
                Vec3 velocidade = jog.m_20184_();
                // Example: requiemSobe 4 gives 0.2 per tick as the least upward speed.
                double subida = ajustes.requiemSobe / 20.0;
                if (velocidade.f_82480_ < subida) {
                    jog.m_20334_(velocidade.f_82479_, subida, velocidade.f_82481_);
                    jog.f_19864_ = true;
                }
            }
        }
        // Updated only when the 100 ms mark fell on this step, keeping the push rate limit.
        if (marcaEmpurrao) frenteLuta.ultimoEmpurraoMs = agoraMs;
    }

    /**
     * Draws the vitral cone from the body's foot. The angle is base plus speed times elapsed
     * seconds; for example, base 90, 30 degrees per second, 2 s gives 150.
     */
    private static void avisoDoVitral(Luta luta, Frente frenteLuta, CoroCorpoEntity corpo, long agoraMs) {
        double[] temPe = corpo.pose.peDaEntidade();
        double lenco = frenteLuta.vitralBase
                + luta.ajustes.vitralGrausSeg * (agoraMs - frenteLuta.vitralDeMs) / 1000.0;
        double ang = Math.toRadians(lenco);
        double dura = luta.ajustes.vitralRaio;
        Vec3 centro = new Vec3(temPe[0], temPe[1], temPe[2]);
        // Edge point at vitralRaio along that angle on the X/Z plane.
        Vec3 lado = centro.m_82520_(Math.cos(ang) * dura, 0.0, Math.sin(ang) * dura);
        // O cone do aviso usa o mesmo ângulo que dentroDoVitral mede.
        DsRede.paraQuemVe(new DsCueS2C(Deixas.aviso("bf_coro_vitral#" + corpo.m_19879_(),
                corpo, centro, lado, dura, 8, COR_VITRAL, "cone", 3.0,
                0, "", "impacto", false, "angulo", luta.ajustes.vitralAngulo)), corpo);
    }

    private static void soltarCasca(Luta luta, Frente frenteLuta, EventoBoss.Frente frente, CoroCorpoEntity corpo, long agoraMs) {
        CoroAjustes ajustes = luta.ajustes;
        double sentido = Math.toRadians(ajustes.acordeVaoGraus);
        frenteLuta.cascas.add(new CoroCasca(agoraMs, ajustes.acordeVelocidade, ajustes.acordeEspessura,
                frenteLuta.vao, sentido, ajustes.acordeAlcance));
        // Flight time from range and speed; for example, alcance 40 at speed 20 gives 2000 ms.
        long tempoVoo = (long) (ajustes.acordeAlcance / ajustes.acordeVelocidade * 1000);
        enviarCasca(luta, frente, corpo, "coro_casca", agoraMs, tempoVoo, ajustes.acordeVelocidade,
                frenteLuta.vao, sentido, COR_CANTO, 1.0, 0.8);
    }

    /** Envia uma casca aos jogadores da frente, a partir do centro da casca do corpo. */
    private static void enviarCasca(Luta luta, EventoBoss.Frente frente, CoroCorpoEntity corpo,
                                    String efeito, long inicioMs, long duracaoMs, double velocidade,
                                    double vao, double sentido, int cor, double espessura, double nodo) {
        // raio carries the speed and forca the gap; extra packs "yaw;espessura;nodo;sentido" for
        // the client.
        double[] tenda = corpo.pose.centroCasca();
        BossFxVisao visao = fx(luta, efeito, inicioMs, duracaoMs);
        visao.x = tenda[0];
        visao.y = tenda[1];
        visao.z = tenda[2];
        visao.raio = (float) velocidade;
        visao.forca = (float) vao;
        visao.cor = cor;
        visao.extra = corpo.yawCorpo() + ";" + espessura + ";" + nodo + ";" + sentido;
        String json = BossesRede.json(visao);
        for (ServerPlayer jog : EncontroPublico.elenco(frente)) {
            BossesRede.enviar(jog, 3, json);
        }
    }

    private static boolean dentroDoVitral(Frente frenteLuta, CoroAjustes ajustes, CoroCorpoEntity corpo,
                                          ServerPlayer jog, long agoraMs) {
        // Uses the same angle formula as avisoDoVitral, measured on the X/Z plane from the body's
        // foot.
        double[] temPe = corpo.pose.peDaEntidade();
        double lenco = frenteLuta.vitralBase
                + ajustes.vitralGrausSeg * (agoraMs - frenteLuta.vitralDeMs) / 1000.0;
        return CoroVitral.dentro(jog.m_20185_() - temPe[0], jog.m_20189_() - temPe[2],
                lenco, ajustes.vitralAngulo, ajustes.vitralRaio);
    }

    // ── último silêncio ──

    private static void ultimoSilencio(Luta luta, long agoraMs) {
        // Runs only during the Golpe Conjunto: silences the Coro once, matches the charge to the
        // last silence and reports the release.
        EventoBoss boss = luta.eventoBoss;
        GolpeConjuntoRegras.Estado estado = GolpeConjuntoServico.estado(boss.id);

        // The silence setup happens only on the first call for this Luta.
        if (!luta.ultimo) {
            luta.ultimo = true;
            luta.regras.pararNotas();
            luta.estado &= ~1;
            tocar(luta, "animation.coro.silencio", 0.0, 0, agoraMs);
            // Without a Golpe Conjunto state, 1160 ms is used for the launch.
            long lancaMs = estado != null ? estado.cfg.lancaMs : 1160;
            // Example with a state: start 1000, silence 5000, launch 1160, now 1500 give 5660 ms;
            // the result is clamped at zero.
            enviarUltimo(luta, agoraMs, Math.max(0, estado != null
                    ? estado.inicioMs + luta.ajustes.ultimoSilencioMs + lancaMs - agoraMs
                    : luta.ajustes.ultimoSilencioMs + lancaMs));
            ArenaAbismo.ambiente(boss, -1, "coro.silencio", 1.0f, 500);
        }
        // A carga do Golpe Conjunto dura exatamente o último silêncio.
        if (!luta.cargaFeita && estado != null) {
            luta.cargaFeita = true;
            // A silence of zero or less leaves the configured charge times alone.
            if (luta.ajustes.ultimoSilencioMs > 0) {
                estado.cfg.seguraMinMs = luta.ajustes.ultimoSilencioMs;
                estado.cfg.seguraMaxMs = luta.ajustes.ultimoSilencioMs;
            }
        }
        // Quando o golpe é solto, o tempo passa a contar até o impacto.
        if (estado != null && estado.soltou() && !luta.soltou) {
            luta.soltou = true;
            enviarUltimo(luta, agoraMs, Math.max(0, estado.impactoMs() - agoraMs));
        }
        // Keeps the inspiration off on every Coro front during each step of this phase.
        for (EventoBoss.Frente f : boss.frentes.values()) {
            if (f.corpo instanceof CoroCorpoEntity) luta.frente(f).inspirando = false;
        }
    }

    private static void enviarUltimo(Luta luta, long inicioMs, long duracaoMs) {
        BossFxVisao visao = fx(luta, "coro_tempo", inicioMs, duracaoMs);
        visao.extra = "ULTIMO";
        enviarTodos(luta, visao);
    }

    // ── fases e golpes ──

    @Override
    public void aoFaseBarra(EventoBoss boss, EventoBoss.Frente frente, int anterior, int nova) {
        // Bar phases only move forward; a lower or repeated phase is ignored.
        if (!BossesChave.ligada()) return;
        Luta luta = LUTAS.get(boss.id);
        if (luta == null || nova <= luta.fase) return;
        luta.fase = nova;
        if (nova >= 1) luta.estado |= 2;
        if (nova >= 2) {
            luta.estado |= 4;
            ArenaAbismo.peca(boss, -1, "coro.torres", 1);
        }
        // During silence the silence ambience stays; a later grito restores the phase ambience.
        if (luta.regras.tempo() != CoroRegras.Tempo.SILENCIO) {
            ArenaAbismo.ambiente(boss, -1, ambienteDaFase(nova), 1.0f);
        }
    }

    @Override
    public void aoGolpe(EventoBoss boss, EventoBoss.Frente frente, String golpe, String momento) {
        if (!BossesChave.ligada()) return;
        if (!(frente.corpo instanceof CoroCorpoEntity corpo)) return;
        long agoraMs = BossesServico.agoraMs();
        Luta luta = luta(boss, agoraMs);
        Frente frenteLuta = luta.frente(frente);

        switch (golpe) {
            case "acorde" -> {
                if ("aviso".equals(momento)) {
                    // Sorteia a boca de onde sai o acorde e o vão que ela deixa.
                    frenteLuta.tubo = corpo.m_217043_().m_188503_(CoroPose.bocas());
                    frenteLuta.vao = CoroCasca.vaoDoTubo(frenteLuta.tubo, luta.ajustes.acordeVaoLadoGraus);

                    // 30 ticks of 50 ms make 1500 ms of warning.
                    long antes = avisoDe(corpo, 30);
                    enviarCasca(luta, frente, corpo, "coro_casca_aviso", agoraMs, antes,
                            0.0, frenteLuta.vao, Math.toRadians(luta.ajustes.acordeVaoGraus),
                            COR_CANTO, 1.0, 0.5);
                    double[] valvas = corpo.pose.boca(frenteLuta.tubo);
                    // The tube effect lasts the warning, the gaps between shells and one flight.
                    // Example: 1500 warning, 3 shells at 400 ms and a 2000 ms flight give 4300 ms.
                    BossFxVisao tubo = fx(luta, "coro_tubo", agoraMs,
                            antes + (luta.ajustes.acordeCascas - 1) * luta.ajustes.acordeIntervaloMs
                                    + Math.round(luta.ajustes.acordeAlcance / luta.ajustes.acordeVelocidade * 1000));
                    tubo.x = valvas[0];
                    tubo.y = valvas[1];
                    tubo.z = valvas[2];
                    // extra packs "tube;warningMs".
                    tubo.extra = frenteLuta.tubo + ";" + antes;
                    String json = BossesRede.json(tubo);
                    for (ServerPlayer jog : EncontroPublico.elenco(frente)) {
                        BossesRede.enviar(jog, 3, json);
                    }
                    if (AUDITA) LOG.info("[coro] ACORDE tubo {} vão a {} graus", frenteLuta.tubo,
                            Math.round(Math.toDegrees(frenteLuta.vao)));
                } else if ("solta".equals(momento)) {
                    // The solta moment starts the shell sequence that passoDaFrente releases.
                    frenteLuta.cascasFalta = luta.ajustes.acordeCascas;
                    frenteLuta.proximaCascaMs = agoraMs;
                }
            }
            case "inspiracao" -> {
                if ("aviso".equals(momento)) {
                    frenteLuta.inspirando = true;
                    // Each new inspiration starts the engasgo count from zero.
                    frenteLuta.engasgos = 0;
                    double[] porta = corpo.pose.porta();
                    BossFxVisao visao = fx(luta, "coro_inspira", agoraMs, 4200);
                    visao.x = porta[0];
                    visao.y = porta[1];
                    visao.z = porta[2];
                    String json = BossesRede.json(visao);
                    for (ServerPlayer jog : EncontroPublico.elenco(frente)) {
                        BossesRede.enviar(jog, 3, json);
                    }
                } else {
                    // Any moment other than aviso ends the inspiration.
                    frenteLuta.inspirando = false;
                }
            }
            case "badalada" -> {
                if ("impacto".equals(momento)) EncontroPublico.forcarGolpe(frente, "badalada_alta");
            }
            case "palmas" -> {
                // Opens a 600 ms window in which a parry of the body opens the event.
                if ("solta".equals(momento)) frenteLuta.palmasAteMs = agoraMs + 600L;
            }
            case "vitral" -> {
                if ("solta".equals(momento)) {
                    frenteLuta.vitralDeMs = agoraMs;
                    frenteLuta.vitralAteMs = agoraMs + luta.ajustes.vitralMs;
                    LivingEntity alvo = corpo.m_5448_();
                    double[] temPe = corpo.pose.peDaEntidade();
                    // Zero makes the first warning go out on the next step.
                    frenteLuta.ultimoVitralMs = 0L;
                    // O vitral começa apontado para o alvo, ou para a frente do corpo.
                    frenteLuta.vitralBase = alvo == null
                            ? Math.toDegrees(Math.atan2(corpo.pose.frenteZ(), corpo.pose.frenteX()))
                            : Math.toDegrees(Math.atan2(alvo.m_20189_() - temPe[2], alvo.m_20185_() - temPe[0]));
                }
            }
            default -> { }
        }
    }

    /**
     * Converts ticks to milliseconds at 50 ms each; the body argument is not used.
     */
    private static long avisoDe(CoroCorpoEntity corpo, int ticks) {
        return ticks * 50L;
    }

    // ── ações do jogador ──

    /** Não golpeia enquanto a sala espera a chegada, nem quando as regras não deixam. */
    @Override
    public boolean podeGolpear(EventoBoss boss, EventoBoss.Frente frente, long agoraMs) {
        if (Chegada.salaEsperando(boss, frente.numero)) return false;
        Luta luta = LUTAS.get(boss.id);
        // With no Luta yet, striking is allowed.
        return luta == null || luta.regras.podeGolpear(agoraMs);
    }

    @Override
    public void aoAcaoJogador(EventoBoss boss, EventoBoss.Frente frente, ServerPlayer jog, String acao, long agoraMs) {
        // Turns a player action into noise during LUTA or SELANDO, unless the player is downed, in
        // a scene, or in androidbase form.
        if (!BossesChave.ligada() || jog == null) return;
        if (boss.fase != BossFase.LUTA && boss.fase != BossFase.SELANDO) return;
        Luta luta = LUTAS.get(boss.id);
        if (luta == null) return;
        // The caller's timestamp is replaced by the service clock.
        agoraMs = BossesServico.agoraMs();
        if (EstadoCaido.caido(jog)) return;
        // A player in a scene is reported to CoroRegras and the action is ignored.
        if (emCena(jog)) { luta.regras.emCena(jog.m_20149_(), agoraMs); return; }

        // Na base andróide a ação de forma não conta como barulho.
        if ("forma".equals(acao) && formaAutomatica(jog)) return;

        boolean barulho = luta.regras.acao(jog.m_20149_(), acao, agoraMs);
        if (AUDITA && luta.regras.tempo() == CoroRegras.Tempo.SILENCIO) {
            LOG.info("[coro] acao {} de {} a {} ms do anúncio: {}",
                    acao, jog.m_36316_().getName(), agoraMs - luta.regras.inicioMs(),
                    barulho ? "barulho" : "nao conta");
        }
        if (barulho) {
            ouvido(luta, jog, agoraMs);
        }
    }

    // ── filtro de dano e grito ──

    @Override
    public double filtroGolpe(EventoBoss boss, EventoBoss.Frente frente, LivingEntity atacado,
                              BigDecimal danoCru, String gangorra, DamageSource fonte) {
        // Returns the damage multiplier for a hit on the body, 1.0 when this is not a Coro front
        // or there is no Luta.
        if (!(frente.corpo instanceof CoroCorpoEntity corpo)) return 1.0;
        Luta luta = LUTAS.get(boss.id);
        if (luta == null) return 1.0;
        CoroAjustes ajustes = luta.ajustes;

        CoroRegiao regiao = CoroAlcance.regiaoDoGolpe(corpo, atacado, fonte);
        // PORTA uses bocaAberta when the mouths are open, else portaFechada; BOCA uses bocaAberta
        // or 1.0; CORPO is always 1.0.
        double anteparo = switch (regiao.tipo) {
            case PORTA -> luta.regras.bocasAbertas() ? ajustes.bocaAberta : ajustes.portaFechada;
            case BOCA -> luta.regras.bocasAbertas() ? ajustes.bocaAberta : 1.0;
            case CORPO -> 1.0;
        };

        // O jogador por trás do golpe: ele mesmo, o dono do ajudante ou quem atirou.
        ServerPlayer jog = atacado instanceof ServerPlayer direto ? direto
                : (atacado instanceof OwnableEntity dono && dono.m_269323_() instanceof ServerPlayer donoJog) ? donoJog
                : (atacado instanceof TraceableEntity trilho && trilho.m_19749_() instanceof ServerPlayer atirador) ? atirador
                : null;
        // A hit with no player behind it gets only the region multiplier.
        if (jog == null) return anteparo;

        // Uses the time of the last shared step, not the service clock.
        long agora = luta.ultimoMs;
        boolean ki = eKi(fonte);
        Frente frenteLuta = luta.frente(frente);

        // The grito side effects use the multiplier before the vitral factor.
        if (luta.regras.gritando(jog.m_20149_(), agora)) {
            grito(luta, frenteLuta, frente, corpo, jog, danoCru, anteparo, agora);
        }
        // Golpe sem ki de dentro do vitral leva o fator do vitral.
        if (!ki && agora < frenteLuta.vitralAteMs && dentroDoVitral(frenteLuta, ajustes, corpo, jog, agora)) {
            anteparo *= ajustes.vitralMelee;
        }

        // Ki fora do corpo durante a inspiração fere a postura e conta para o engasgo.
        if (ki && frenteLuta.inspirando && regiao.tipo != CoroRegiao.Tipo.CORPO) {
            BossesGancho.ferirPostura(corpo, ajustes.engasgoPostura, "coro_engasgo");
            frenteLuta.engasgos++;
            // The flag is consumed by the next passoDaFrente of this front.
            if (frenteLuta.engasgos >= ajustes.engasgoTiros) frenteLuta.engasgar = true;
        }

        return anteparo;
    }

    private static boolean eKi(DamageSource fonte) {
        // A null source is not ki.
        return fonte != null && (fonte.m_276093_(MainDamageTypes.KIBLAST)
                || fonte.m_7640_() instanceof AbstractKiProjectile);
    }

    /**
     * Grito side effects of a hit: extra posture damage, then a rate-limited ring shell.
     */
    private static void grito(Luta luta, Frente frenteLuta, EventoBoss.Frente frente,
                              CoroCorpoEntity corpo, ServerPlayer jog,
                              BigDecimal danoCru, double anteparo, long agoraMs) {
        CoroAjustes ajustes = luta.ajustes;
        EventoBoss boss = luta.eventoBoss;

        // Durante o grito o golpe fere também a postura, pelo excedente do ajuste.
        if (ajustes.posturaGrito > 1.0 && boss.posturaMax > 0 && danoCru != null) {
            double dano = BossesRegras.golpe(danoCru,
                    PercentHpGuard.strongestHit(jog).max(BigDecimal.ONE), 3.0) * anteparo;
            // Only the excess over 1.0 hurts posture; for example, posturaGrito 1.5, damage 200
            // and posturaMax 1000 give 0.1.
            if (dano > 0) BossesGancho.ferirPostura(corpo,
                    (ajustes.posturaGrito - 1.0) * dano / boss.posturaMax, "coro_grito");
        }

        // Rings are limited to one per anelMinMs for the whole Luta.
        if (agoraMs - luta.ultimoAnelMs < ajustes.anelMinMs) return;
        luta.ultimoAnelMs = agoraMs;
        enviarCasca(luta, frente, corpo, "coro_casca", agoraMs, 2200, 92.0, -1.6,
                4.0 * Math.asin(0.17), (agoraMs / 250) % 2 == 0 ? COR_GRITO : COR_CANTO, 1.5, 1.0);
    }

    // ── fim de frente ──

    @Override
    public void aoRemover(EventoBoss boss, EventoBoss.Frente frente, boolean venceu) {
        // Ends one front: plays the body's final clip, tells its players, releases its ticket and
        // drops the Luta when no front with a body remains.
        Luta luta = LUTAS.get(boss.id);
        if (luta == null) return;
        long agoraMs = BossesServico.agoraMs();

        if (frente.corpo instanceof CoroCorpoEntity corpo) {
            corpo.tocar(venceu ? "animation.coro.queda" : "animation.coro.silencio", 0.0, 1.0, agoraMs);
        }
        BossFxVisao visao = fx(luta, "coro_tempo", agoraMs, 0);
        visao.extra = "FIM";
        String json = BossesRede.json(visao);
        for (ServerPlayer jog : EncontroPublico.elenco(frente)) {
            BossesRede.enviar(jog, 3, json);
        }

        Frente frenteLuta = luta.frentes.remove(frente.numero);
        if (frenteLuta != null) soltarTicket(frenteLuta);

        boolean restou = false;
        for (EventoBoss.Frente outra : boss.frentes.values()) {
            // Another front counts only if it has a body and still has front state.
            if (outra != frente && outra.corpo != null && luta.frentes.containsKey(outra.numero)) {
                restou = true;
            }
        }
        // The last front gone stops the notes and drops the whole Luta.
        if (!restou) {
            luta.regras.pararNotas();
            LUTAS.remove(boss.id);
        }
    }

    // ── canal de efeitos ──

    private static BossFxVisao fx(Luta luta, String fx, long inicioMs, long duracaoMs) {
        // Every effect carries the event id and the fenda dimension.
        BossFxVisao visao = new BossFxVisao();
        visao.eventoId = luta.eventoBoss.id;
        visao.fx = fx;
        visao.dim = "dragonminez:fenda";
        visao.inicioMs = inicioMs;
        visao.duracaoMs = duracaoMs;
        return visao;
    }

    private static void enviarTodos(Luta luta, BossFxVisao visao) {
        // Serialized once and sent to every player of every front.
        String json = BossesRede.json(visao);
        for (EventoBoss.Frente frente : luta.eventoBoss.frentes.values()) {
            for (ServerPlayer jog : EncontroPublico.elenco(frente)) {
                BossesRede.enviar(jog, 3, json);
            }
        }
    }

    private static void enviarTempo(Luta luta, String estado, long agoraMs) {
        // Both packets carry the full window from CoroRegras.
        BossFxVisao visao = fx(luta, "coro_tempo", luta.regras.inicioMs(),
                luta.regras.fimMs() - luta.regras.inicioMs());
        visao.extra = estado;
        enviarTodos(luta, visao);
    }

    /** Envia o tempo atual a quem acabou de entrar na luta. */
    private static void mostrarAQuemChegou(Luta luta, ServerPlayer jog) {
        BossFxVisao visao = fx(luta, "coro_tempo", luta.regras.inicioMs(),
                luta.regras.fimMs() - luta.regras.inicioMs());
        visao.extra = luta.regras.tempo().name();
        // Tells the newcomer whether the grito is against them right now.
        visao.forca = luta.regras.gritando(jog.m_20149_(), luta.ultimoMs) ? 1.0f : 0.0f;
        BossesRede.enviar(jog, 3, BossesRede.json(visao));
    }

    // ── a janela das palmas ──

    @SubscribeEvent
    public static void parry(DMZEvent.PlayerBlockEvent event) {
        // Returns at once when there is no fight or the block is not a parry.
        if (!BossesChave.ligada() || LUTAS.isEmpty()) return;
        if (!event.isParry()) return;
        if (!(event.getAttacker() instanceof CoroCorpoEntity corpo)) return;

        EventoBoss boss = BossesServico.doCorpo(corpo);
        Luta luta = boss == null ? null : LUTAS.get(boss.id);
        if (luta == null || luta.ajustes.palmasJanelaMs <= 0) return;

        // Aparar as palmas dentro da janela abre o evento.
        for (EventoBoss.Frente frente : boss.frentes.values()) {
            if (frente.corpo != corpo) continue;
            // Only the front whose body was parried; inside its palmas window the event opens for
            // palmasJanelaMs.
            if (BossesServico.agoraMs() < luta.frente(frente).palmasAteMs) {
                ContaServidor.abrir(boss, luta.ajustes.palmasJanelaMs);
            }
        }
    }

    // ── estado ──

    /** Estado de uma frente da luta. */
    private static final class Frente {
        long ultimoMs;

        final List<CoroCasca> cascas = new ArrayList<>();
        int cascasFalta;
        long proximaCascaMs;
        double vao;
        /**
         * -1 until the first acorde warning picks a tube.
         */
        int tubo = -1;

        boolean inspirando;
        boolean engasgar;
        int engasgos;

        long vitralDeMs;
        long vitralAteMs;
        double vitralBase;
        long palmasAteMs;
        long ultimoEmpurraoMs;
        long ultimoVitralMs;

        ChunkPos ticket;
        ServerLevel nivelTicket;
        CoroCorpoEntity corpo;
    }

    /**
     * Shared state of one boss event, kept in LUTAS until the event ends or its last front is
     * removed.
     */
    private static final class Luta {
        final EventoBoss eventoBoss;
        final CoroAjustes ajustes;
        final CoroRegras regras;

        long ultimoMs;

        String clipe = "animation.coro.idle";
        double clipeDe;
        long clipeDesdeMs;
        long clipeAteMs = Long.MAX_VALUE;
        String clipeDepois = "";

        /**
         * Bits: 1 canto, 2 phase 1 or higher, 4 phase 2 or higher.
         */
        byte estado;
        int fase;
        boolean apogeu;
        boolean abertoVisto;
        boolean ultimo;
        boolean soltou;
        boolean chegadaVista;
        boolean cargaFeita;

        /**
         * Index of the next pecasGrito entry.
         */
        int bordas;
        double trinca;
        long ouvirEmMs = -1;
        int coroinhas;

        /**
         * Last position and time per player during silence, as x, y, z and milliseconds.
         */
        final Map<UUID, double[]> visto = new HashMap<>();
        long ultimoAnelMs;

        final Map<String, Vec3> travas = new HashMap<>();
        final Set<UUID> conhecidos = new HashSet<>();
        /**
         * Keyed by the front number.
         */
        final Map<Integer, Frente> frentes = new HashMap<>();

        Luta(EventoBoss boss, CoroAjustes ajustes, long agoraMs) {
            this.eventoBoss = boss;
            this.ajustes = ajustes;
            // CoroRegras starts its timing from the creation time.
            this.regras = new CoroRegras(ajustes, agoraMs);
            this.clipeDesdeMs = agoraMs;
            this.ultimoMs = agoraMs;
        }

        Frente frente(EventoBoss.Frente frente) {
            return frentes.computeIfAbsent(frente.numero, n -> new Frente());
        }
    }
}
