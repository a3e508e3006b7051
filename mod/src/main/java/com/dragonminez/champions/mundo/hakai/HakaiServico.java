/*
 * Runs the server side of Hakai on top of the cosmos destruction engine. A player in orbit can
 * pass a sentence on a body. Other players can seal a pending sentence, or restore a destroyed
 * body, by channelling in orbit, and merit rewards follow. HakaiRegras makes the rule decisions
 * against the shared static cfg and estado; this class gathers world facts, sends messages,
 * persists state and reacts to engine events, matching them to sentences by session UUID. A
 * once-per-second server tick advances sentences and channels and brings back bodies whose return
 * time has passed.
 */
package com.dragonminez.champions.mundo.hakai;

import com.dragonminez.champions.api.CaminhoApi;
import com.dragonminez.champions.api.cosmos.CosmosBodyDestroyedEvent;
import com.dragonminez.champions.api.cosmos.CosmosDestructionContributionEvent;
import com.dragonminez.champions.api.cosmos.CosmosDestructionPhaseEvent;
import com.dragonminez.champions.api.mundo.MapaDoDia;
import com.dragonminez.champions.arquivos.ConfigDoDono;
import com.dragonminez.champions.caminho.kits.KitsConfig;
import com.dragonminez.champions.cosmos.ChampionsCosmosConfig;
import com.dragonminez.champions.cosmos.ChampionsCosmosDominion;
import com.dragonminez.champions.cosmos.ChampionsCosmosRegistry;
import com.dragonminez.champions.cosmos.ChampionsCosmosService;
import com.dragonminez.champions.cosmos.CosmosBodyDefinition;
import com.dragonminez.champions.cosmos.CosmosBodyState;
import com.dragonminez.champions.cosmos.CosmosPlanetNames;
import com.dragonminez.champions.mundo.MundoArquivos;
import com.dragonminez.champions.mundo.MundoServico;
import com.dragonminez.champions.mundo.hakai.HakaiRegras.Destruido;
import com.dragonminez.champions.mundo.hakai.HakaiRegras.Fase;
import com.dragonminez.champions.mundo.hakai.HakaiRegras.Sentenca;
import com.dragonminez.champions.mundo.universos.CandidaturaServico;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Hakai (Hakaishin) sobre o motor de destruição do cosmos. O que mantemos aqui:
 * sentença (com a carga do autor e dos aliados em órbita), canal de
 * selar/restaurar, prêmios de mérito e a volta dos corpos destruídos.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class HakaiServico {

    /**
     * Serialises both the owner config and the saved state. Pretty printing keeps hakai.json
     * readable for hand edits, and turning off HTML escaping keeps characters such as '<' and '='
     * literal in the written text.
     */
    private static final Gson GSON =
            new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Id prefix that lerAlvo uses, together with the body kind being landable, to mark a target as
     * a generated body.
     */
    private static final String PROCEDURAL = "dragonminez:procedural/";

    /**
     * Replaced as a whole only when recarregarConfig loads a good file; the ligar and desligar
     * commands change fields on this same object in place and then write it back with
     * gravarConfig.
     */
    private static HakaiRegras.Config cfg = new HakaiRegras.Config();
    /**
     * All state that survives restarts: sentences and destroyed bodies keyed by body id, cooldown
     * deadlines and pending reward counts keyed by player UUID. carregar swaps in a fresh object.
     */
    private static HakaiRegras.Estado estado = new HakaiRegras.Estado();

    /** Motivo do último hakai.json ilegível (vazio = OK). */
    public static volatile String ultimoErroConfig = "";

    public static volatile Supplier<String> planetaDoDia = () -> "";

    /**
     * A seal or restore channel in progress for one player. feito is a one-element array so
     * HakaiRegras.canal can advance the progress in place across ticks.
     */
    private static final class Canal {
        String tipo;       // selar | restaurar
        String corpo;
        final double[] feito = {0};
    }

    /**
     * Channels keyed by player UUID, so a player holds at most one; put replaces any earlier
     * channel and its progress. Not persisted: cleared on stop, on logout and while the feature is
     * off.
     */
    private static final Map<UUID, Canal> CANAIS = new HashMap<>();
    /**
     * Dirty flag, set whenever estado changes and cleared by salvar. The tick saves only when it
     * is set, and only on minute boundaries.
     */
    private static boolean sujo;
    /**
     * Counts END-phase server ticks. Tick work runs when it is a multiple of 20 (once a second at
     * 20 TPS), and the dirty save when it is a multiple of 1200 (once a minute).
     */
    private static int tiques;

    private HakaiServico() {}

    public static HakaiRegras.Config config() { return cfg; }

    /** Arquivo de configuração do dono. */
    private static Path arquivoConfig() {
        return FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("mundo").resolve("hakai.json");
    }

    /**
     * On a failed load the error text is kept for the recarregar command to report, and the
     * previous cfg stays in force rather than falling back to defaults.
     */
    public static void recarregarConfig() {
        ConfigDoDono.Carga<HakaiRegras.Config> carga =
                ConfigDoDono.carregar(arquivoConfig(), HakaiRegras.Config.class, HakaiRegras.Config::new, GSON);
        ultimoErroConfig = carga.erro();
        if (carga.ok()) cfg = carga.valor();
    }

    @SubscribeEvent
    public static void aoIniciar(ServerStartedEvent e) {
        // The config is loaded before the state, and the evacuation hook is installed last. The
        // lambda reads the static cfg and estado fields at call time, so later reloads are picked
        // up without reinstalling it.
        recarregarConfig();
        carregar();
        // Evacuação sem morte segue as regras do Hakai enquanto o servidor roda.
        ChampionsCosmosService.EVACUAR_SEM_MORTE =
                (corpo, autor) -> HakaiRegras.evacua(cfg, estado, corpo, autor);
    }

    @SubscribeEvent
    public static void aoParar(ServerStoppingEvent e) {
        // Saves before clearing channels; channels are never persisted, so any in-progress seal or
        // restore is lost on shutdown.
        salvar();
        CANAIS.clear();
        // Resets the hook so the engine never evacuates without death once this service has
        // stopped.
        ChampionsCosmosService.EVACUAR_SEM_MORTE = (corpo, autor) -> false;
    }

    @SubscribeEvent
    public static void aoEntrar(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // remove takes the count out of the map, so the rewards are granted only once. Each
        // pending destruction becomes one separate "destruir" reward. For example, a count of 2
        // gives two premiar calls, each subject to the cap applied by meritoFonte.
        Integer pend = estado.pendentes.remove(p.m_20148_());
        if (pend != null) {
            for (int i = 0; i < pend; i++) premiar(p, "destruir");
            sujo = true;
        }
    }

    @SubscribeEvent
    public static void aoSair(PlayerEvent.PlayerLoggedOutEvent e) {
        // O canal morre com o jogador; perde-se o progresso.
        CANAIS.remove(e.getEntity().m_20148_());
    }

    // ---- Portões --------------------------------------------------------

    static String caminho(ServerPlayer p) {
        return CaminhoApi.caminho(p);
    }

    static boolean candidato(ServerPlayer p) {
        return CaminhoApi.candidato(p);
    }

    static boolean degrauOk(ServerPlayer p) {
        // Degrees 2 to 5 map to an unlock item checked through CaminhoApi; every other degree
        // falls through to the merit check below.
        String item = switch (cfg.degrau) {
            case 2 -> "mecI";
            case 3 -> "tecI";
            case 4 -> "mecII";
            case 5 -> "tecII";
            default -> "";
        };
        if (!item.isEmpty()) return CaminhoApi.desbloqueado(p, item);
        // Os demais degraus medem mérito. Índice protegido contra degrau ou
        // meritoPorDegrau fora do intervalo.
        int i = Math.max(1, Math.min(cfg.meritoPorDegrau.length, cfg.degrau)) - 1;
        return cfg.degrau <= 0 || CandidaturaServico.meritoAtual(p) >= cfg.meritoPorDegrau[i];
    }

    static boolean candidatoDe(ServerPlayer p, String cam) {
        // The literal path is compared against caminho(p), so a player with no path is simply not
        // a candidate.
        return cam.equals(caminho(p)) && candidato(p);
    }

    /** Exige o item de kit "restaurar" quando configurado. {@code true} (nunca
     *  bloqueia) se o kit não for exigido ou se os kits não puderem ser lidos. */
    static boolean kitRestaurar() {
        // LinkageError is caught as well as RuntimeException, so a failure to load or initialise
        // KitsConfig also lets the action through.
        try {
            if (!KitsConfig.get().restaurarPlanetaPeloKit) {
                return true;
            }
            return KitsConfig.itemAtivo("restaurar");
        } catch (RuntimeException | LinkageError ignored) {
            return true;
        }
    }

    /** Na órbita (não pousado) do corpo informado, já descoberto. */
    static boolean emOrbita(ServerPlayer p, String corpo) {
        // Null player or body fails at once. Then the player must be in orbit, the orbited body
        // must be this one, and the player must have discovered it.
        return p != null && corpo != null
                && ChampionsCosmosService.inOrbit(p)
                && corpo.equals(ChampionsCosmosService.currentBody(p))
                && ChampionsCosmosService.discovered(p, corpo);
    }

    /** Em órbita do corpo ou, na dimensão do espaço, dentro do raio do ponto de
     *  órbita dele — o corpo destruído pode não estar mais no mapa. */
    static boolean emOrbitaDoDestruido(ServerPlayer p, String corpo) {
        if (emOrbita(p, corpo)) return true;
        // The fallback applies only when the player's dimension id, as text, equals the configured
        // space dimension.
        if (p == null || !p.m_9236_().m_46472_().m_135782_().toString()
                .equals(ChampionsCosmosConfig.get().spaceDimension)) return false;
        Vec3 o = ChampionsCosmosService.pontoDeOrbita(corpo);
        // Straight-line distance from the body's orbit point. With raioOrbitaRestaurar at 500, a
        // player 300 blocks away counts as in orbit. A body with no orbit point fails.
        return o != null && o.m_82554_(p.m_20182_()) <= cfg.raioOrbitaRestaurar;
    }

    /** Pousado no corpo informado. */
    static boolean naSuperficie(ServerPlayer p, String corpo) {
        // corpo must not be null here, since equals is called on it.
        return corpo.equals(ChampionsCosmosService.currentBody(p))
                && !ChampionsCosmosService.inOrbit(p);
    }

    /** Lê o estado do corpo-alvo para as regras. */
    static HakaiRegras.Alvo lerAlvo(MinecraftServer s, ServerPlayer p, String corpo) {
        // An id that is blank or has no definition yields an Alvo with existe false and every
        // other field left at its default.
        HakaiRegras.Alvo a = new HakaiRegras.Alvo();
        CosmosBodyDefinition d = corpo == null || corpo.isBlank() ? null
                : ChampionsCosmosService.definition(corpo);
        if (d == null) {
            a.existe = false;
            return a;
        }
        a.fixo = ChampionsCosmosRegistry.isFixed(d.id());
        a.planetaDoDia = MapaDoDia.planetaDoDia(d.id());
        // Gerado: corpo procedural em que se pode pousar.
        a.gerado = d.id().startsWith(PROCEDURAL)
                && d.kind().landable();
        // Dominated means a dominion record exists for the body; the shield counts only when the
        // body is eligible for dominion and its shield is live.
        a.dominado = ChampionsCosmosDominion.dominion(d.id()) != null;
        a.escudo = ChampionsCosmosDominion.eligible(d) && ChampionsCosmosDominion.shieldLive(d);
        a.protegido = d.protectedByStory() || ChampionsCosmosDominion.protects(p, d);
        CosmosBodyState st = ChampionsCosmosService.state(d.id(), p);
        // A body with no recorded state counts as intact, as do INTACT and STABILIZED; any other
        // state means destruction is already under way or done.
        a.intacto = st == null || st == CosmosBodyState.INTACT || st == CosmosBodyState.STABILIZED;
        // Stops at the first online player found landed on the body; one is enough to set the
        // flag.
        for (ServerPlayer o : s.m_6846_().m_11314_()) {
            if (naSuperficie(o, d.id())) {
                a.genteNaSuperficie = true;
                break;
            }
        }
        return a;
    }

    private static String nome(String corpo) {
        // Falls back to the raw body id when there is no definition or the display name is blank.
        CosmosBodyDefinition d = ChampionsCosmosService.definition(corpo);
        String n = d == null ? null : CosmosPlanetNames.of(d);
        return (n == null || n.isBlank()) ? corpo : n;
    }

    // ---- Sentença -------------------------------------------------------

    public static boolean lancar(ServerPlayer p) {
        // The target is read only when the player is in orbit; otherwise null goes to the rules
        // together with orbita false. agora is taken once so the check and the launch use the same
        // instant.
        MinecraftServer s = p.m_20194_();
        String corpo = ChampionsCosmosService.currentBody(p);
        boolean orbita = emOrbita(p, corpo);
        long agora = System.currentTimeMillis();
        String erro = HakaiRegras.podeLancar(cfg, estado, p.m_20148_(), agora, corpo,
                orbita ? lerAlvo(s, p, corpo) : null,
                candidatoDe(p, "hakaishin"), degrauOk(p), orbita);
        // A non-null result is an error code. falhar turns it into a "dmz.hakai.erro.<code>"
        // message, or a remaining-cooldown message for "recarga".
        if (erro != null) {
            falhar(p, erro);
            return false;
        }

        Sentenca st = HakaiRegras.lancar(cfg, estado, p.m_20148_(), p.m_36316_().getName(),
                corpo, nome(corpo), agora);
        // The sentence is written to disk straight away rather than waiting for the minute save in
        // the tick.
        sujo = true;
        salvar();

        // Anúncio geral e aviso a quem está na superfície, depois de a sentença ser registrada.
        anunciar(s, Component.m_237110_("dmz.hakai.sentenca.anuncio",
                st.nomeAutor, st.nomeCorpo, tempo(cfg.sentencaSeg)));
        for (ServerPlayer o : s.m_6846_().m_11314_()) {
            if (naSuperficie(o, corpo)) {
                // The warning key depends on cfg.gente: the value "orbita" selects aviso_local,
                // and any other value selects aviso_local_b.
                o.m_213846_(Component.m_237110_(
                        "orbita".equals(cfg.gente)
                                ? "dmz.hakai.sentenca.aviso_local"
                                : "dmz.hakai.sentenca.aviso_local_b",
                        st.nomeCorpo, tempo(cfg.sentencaSeg)));
            }
        }
        auditar("sentenca", p.m_36316_().getName(), corpo);
        return true;
    }

    // ---- Selar / Restaurar ----------------------------------------------

    public static boolean selar(ServerPlayer p) {
        // The kit is checked before the rules, so a missing kit is reported ahead of any other
        // error.
        if (!kitRestaurar()) {
            falhar(p, "kit");
            return false;
        }
        String corpo = ChampionsCosmosService.currentBody(p);
        // Sealing requires a kaioshin candidate in orbit of the sentenced body. The rules receive
        // the body even when it is null or has no sentence, and decide on it.
        String erro = HakaiRegras.podeSelar(cfg, estado, corpo,
                candidatoDe(p, "kaioshin"), degrauOk(p), emOrbita(p, corpo));
        if (erro != null) {
            falhar(p, erro);
            return false;
        }
        // A new channel replaces any channel this player already had, discarding its progress.
        Canal c = new Canal();
        c.tipo = "selar";
        c.corpo = corpo;
        CANAIS.put(p.m_20148_(), c);
        p.m_213846_(Component.m_237110_("dmz.hakai.selar.inicio", nome(corpo), cfg.selarSeg));
        return true;
    }

    public static boolean restaurar(ServerPlayer p) {
        if (!kitRestaurar()) {
            falhar(p, "kit");
            return false;
        }
        // Se o corpo atual não está destruído, usa o destruído mais perto.
        String corpo = ChampionsCosmosService.currentBody(p);
        // The current body is used only if it is itself destroyed; otherwise the nearest destroyed
        // body is chosen. The result can still be null when no destroyed body has an orbit point,
        // in which case the orbit flag passed is false.
        if (corpo == null || !estado.destruidos.containsKey(corpo)) corpo = destruidoPerto(p);
        String erro = HakaiRegras.podeRestaurar(cfg, estado, corpo,
                candidatoDe(p, "kaioshin"), degrauOk(p),
                corpo != null && emOrbitaDoDestruido(p, corpo));
        if (erro != null) {
            falhar(p, erro);
            return false;
        }
        Canal c = new Canal();
        c.tipo = "restaurar";
        c.corpo = corpo;
        CANAIS.put(p.m_20148_(), c);
        p.m_213846_(Component.m_237110_("dmz.hakai.restaurar.inicio",
                estado.destruidos.get(corpo).nomeCorpo, cfg.restaurarSeg));
        return true;
    }

    /**
     * Picks the destroyed body whose orbit point is closest in straight-line distance, skipping
     * bodies without one. A tie keeps the first in map iteration order. The result is null when
     * nothing qualifies.
     */
    private static String destruidoPerto(ServerPlayer p) {
        String melhor = null;
        double dist = Double.MAX_VALUE;
        for (String id : estado.destruidos.keySet()) {
            Vec3 o = ChampionsCosmosService.pontoDeOrbita(id);
            if (o == null) continue;
            double d = o.m_82554_(p.m_20182_());
            if (d < dist) {
                dist = d;
                melhor = id;
            }
        }
        return melhor;
    }

    // ---- Tique ----------------------------------------------------------

    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent e) {
        // Work runs only in the END phase, and only on every 20th counted tick.
        if (e.phase != TickEvent.Phase.END || ++tiques % 20 != 0) return;
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        if (s == null) return;
        long agora = System.currentTimeMillis();

        // While disabled, every sentence not yet in CICLO ends with its cooldown refunded and is
        // announced as expired. CICLO sentences are left to the engine. The snapshot copy lets
        // encerrar change the map during the loop.
        if (!cfg.ligado && !estado.sentencas.isEmpty()) {
            // Rollback: nada novo, e as pendentes se dissipam (devolução da recarga).
            for (Sentenca st : List.copyOf(estado.sentencas.values())) {
                if (st.fase != Fase.CICLO) {
                    HakaiRegras.encerrar(estado, st.corpo, true);
                    anunciar(s, Component.m_237110_("dmz.hakai.expirou.anuncio", st.nomeCorpo));
                    sujo = true;
                }
            }
        }
        // Channels are dropped without a message while the feature is off.
        if (!cfg.ligado) {
            CANAIS.clear();
        }

        // Iterates over a snapshot because tiqueSentenca can end sentences and change the map.
        for (Sentenca st : List.copyOf(estado.sentencas.values())) {
            tiqueSentenca(s, st, agora);
        }
        tiqueCanais(s);

        // Volta dos corpos cujo prazo venceu.
        for (String corpo : HakaiRegras.voltasVencidas(cfg, estado, agora)) {
            Destruido d = estado.destruidos.remove(corpo);
            ChampionsCosmosService.restoreHakai(s, null, corpo);
            anunciar(s, Component.m_237110_("dmz.hakai.volta.anuncio", d.nomeCorpo));
            sujo = true;
        }

        // Both conditions must hold, so a dirty state waits at most about a minute before it is
        // saved.
        if (sujo && tiques % 1200 == 0) salvar();
    }

    private static void tiqueSentenca(MinecraftServer s, Sentenca st, long agora) {
        // In CICLO the engine drives destruction. The sentence ends without refund only when the
        // body has a known state that is neither destructive nor DESTROYED, for example after
        // being stabilised. A null state leaves the sentence untouched.
        if (st.fase == Fase.CICLO) {
            // O ciclo vive no motor. Sem estado destrutivo, a sentença encerra sem
            // prêmio (o prêmio sai do evento de destruição).
            CosmosBodyState estadoCorpo = ChampionsCosmosService.state(st.corpo);
            if (estadoCorpo != null && !estadoCorpo.destructive()
                    && estadoCorpo != CosmosBodyState.DESTROYED) {
                HakaiRegras.encerrar(estado, st.corpo, false);
                sujo = true;
            }
            return;
        }

        // An offline author makes orbita false, so the charge cannot progress while they are away;
        // what that does to the sentence is decided by avancar.
        ServerPlayer autor = s.m_6846_().m_11259_(st.autor);
        boolean orbita = autor != null && emOrbita(autor, st.corpo);
        // Aliados: outros candidatos a hakaishin na mesma órbita.
        int aliados = 0;
        if (orbita) {
            for (ServerPlayer o : s.m_6846_().m_11314_()) {
                // Allies are other online hakaishin candidates in orbit of the same body; the
                // author is excluded by reference. Allies are counted only while the author holds
                // orbit.
                if (o != autor && emOrbita(o, st.corpo) && candidatoDe(o, "hakaishin")) aliados++;
            }
        }
        // The step of 1.0 matches this method running once per second.
        HakaiRegras.Passo passo = HakaiRegras.avancar(cfg, st, agora, 1.0, orbita, aliados);
        switch (passo) {
            case CARGA_ABERTA -> {
                sujo = true;
                if (autor != null) {
                    autor.m_213846_(Component.m_237110_("dmz.hakai.carga.inicio",
                            st.nomeCorpo, cfg.cargaSeg));
                }
            }
            case CARREGANDO -> {
                if (autor != null) {
                    autor.m_5661_(Component.m_237110_("dmz.hakai.carga.progresso",
                            HakaiRegras.porcento(st.carga, cfg.cargaSeg)), true);
                }
            }
            case PARADA -> {
                if (autor != null) {
                    autor.m_5661_(Component.m_237110_("dmz.hakai.carga.fora", st.nomeCorpo), true);
                }
            }
            case DISSIPOU -> {
                HakaiRegras.encerrar(estado, st.corpo, true);
                sujo = true;
                anunciar(s, Component.m_237110_("dmz.hakai.expirou.anuncio", st.nomeCorpo));
            }
            case PRONTA -> {
                // Asks the engine to start a Hakai destruction session; a null session means it
                // refused.
                UUID sessao = ChampionsCosmosService.startDestructionHakai(autor, st.corpo);
                sujo = true;
                if (sessao == null) {
                    // O motor recusou: a sentença encerra e a recarga é devolvida.
                    HakaiRegras.encerrar(estado, st.corpo, true);
                    autor.m_213846_(Component.m_237110_("dmz.hakai.falhou", st.nomeCorpo));
                } else {
                    // The session is stored so porSessao can recognise later engine events for
                    // this body. CICLO hands control to the engine from here on.
                    st.sessao = sessao;
                    st.fase = Fase.CICLO;
                    anunciar(s, Component.m_237110_("dmz.hakai.ciclo.anuncio",
                            st.nomeAutor, st.nomeCorpo));
                    auditar("ciclo", st.nomeAutor, st.corpo);
                }
            }
            default -> {}
        }
    }

    /**
     * An explicit iterator lets finished or broken channels be removed while walking the map.
     */
    private static void tiqueCanais(MinecraftServer s) {
        Iterator<Map.Entry<UUID, Canal>> it = CANAIS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Canal> en = it.next();
            ServerPlayer p = s.m_6846_().m_11259_(en.getKey());
            Canal c = en.getValue();
            boolean selar = "selar".equals(c.tipo);

            // Kit ausente no meio do canal encerra o canal.
            if (p != null && !kitRestaurar()) {
                it.remove();
                falhar(p, "kit");
                continue;
            }

            // Revalida: a sentença ou o destruído pode ter mudado no meio do canal.
            boolean valido = p != null && (selar
                    ? estado.sentencas.containsKey(c.corpo)
                    && estado.sentencas.get(c.corpo).fase != Fase.CICLO
                    : estado.destruidos.containsKey(c.corpo));
            if (!valido) {
                it.remove();
                if (p != null) p.m_213846_(Component.m_237115_("dmz.hakai.canal.perdido"));
                continue;
            }

            // Sem sustentar a órbita, o canal é interrompido.
            boolean orbita = selar ? emOrbita(p, c.corpo) : emOrbitaDoDestruido(p, c.corpo);
            int seg = selar ? cfg.selarSeg : cfg.restaurarSeg;
            if (!orbita) {
                it.remove();
                p.m_213846_(Component.m_237115_("dmz.hakai.canal.interrompido"));
                continue;
            }

            // canal advances the progress by one second against the required seconds. Until it
            // reports completion, the player sees the progress as a percentage on the action bar.
            if (!HakaiRegras.canal(c.feito, 1.0, true, seg)) {
                p.m_5661_(Component.m_237110_(selar ? "dmz.hakai.selar.progresso"
                        : "dmz.hakai.restaurar.progresso", HakaiRegras.porcento(c.feito[0], seg)), true);
                continue;
            }
            // The channel is removed before its outcome is applied, so it can never complete
            // twice.
            it.remove();

            if (selar) {
                // The sentence is read before encerrar so its author and body names are still
                // available for the announcement.
                Sentenca st = estado.sentencas.get(c.corpo);
                HakaiRegras.encerrar(estado, c.corpo, false);
                anunciar(s, Component.m_237110_("dmz.hakai.selar.anuncio",
                        p.m_36316_().getName(), st.nomeAutor, st.nomeCorpo));
                premiar(p, "selar");
                auditar("selar", p.m_36316_().getName(), c.corpo);
            } else {
                Destruido d = estado.destruidos.get(c.corpo);
                // If the engine fails to restore the body, its destroyed record is dropped anyway
                // and the player is told the channel was lost, with no reward.
                if (!ChampionsCosmosService.restoreHakai(s, p, c.corpo)) {
                    estado.destruidos.remove(c.corpo);
                    p.m_213846_(Component.m_237115_("dmz.hakai.canal.perdido"));
                } else {
                    estado.destruidos.remove(c.corpo);
                    anunciar(s, Component.m_237110_("dmz.hakai.restaurar.anuncio",
                            p.m_36316_().getName(), d.nomeCorpo));
                    premiar(p, "restaurar");
                    auditar("restaurar", p.m_36316_().getName(), c.corpo);
                }
            }
            // Each completed channel is saved at once.
            sujo = true;
            salvar();
        }
    }

    // ---- Ponte com o motor (sessão conhecida É Hakai) --------------------

    private static Sentenca porSessao(String corpo, UUID sessao) {
        Sentenca st = corpo == null ? null : estado.sentencas.get(corpo);
        return st != null && sessao != null && sessao.equals(st.sessao) ? st : null;
    }

    @SubscribeEvent
    public static void contribuicao(CosmosDestructionContributionEvent e) {
        // Só o papel de estabilizar pode virar amplificar, e só numa sessão do Hakai.
        if (e.role() != CosmosDestructionContributionEvent.Role.STABILIZE) return;
        boolean hakai = porSessao(e.bodyId(), e.session()) != null;
        if (HakaiRegras.soma(hakai, hakai && candidatoDe(e.player(), "hakaishin"))) {
            e.setRole(CosmosDestructionContributionEvent.Role.AMPLIFY);
        }
    }

    @SubscribeEvent
    public static void fase(CosmosDestructionPhaseEvent e) {
        Sentenca st = porSessao(e.bodyId(), e.session());
        // A Hakai session moving to STABILIZED ends the sentence without refunding the cooldown.
        if (st != null && e.next() == CosmosBodyState.STABILIZED) {
            HakaiRegras.encerrar(estado, st.corpo, false);
            sujo = true;
            MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
            if (s != null) anunciar(s, Component.m_237110_("dmz.hakai.estabilizado.anuncio", st.nomeCorpo));
        }
    }

    @SubscribeEvent
    public static void destruido(CosmosBodyDestroyedEvent e) {
        Sentenca st = porSessao(e.bodyId(), e.session());
        if (st == null) return; // sessão que não é do Hakai

        // HakaiRegras.destruido turns the sentence into a destroyed record, timestamped now, from
        // which the return time is later worked out.
        Destruido d = HakaiRegras.destruido(estado, st, System.currentTimeMillis());
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        if (s != null) {
            anunciar(s, Component.m_237110_("dmz.hakai.destruido.anuncio",
                    d.nomeCorpo, st.nomeAutor, cfg.voltaHoras));
        }
        // The author is rewarded at once if online. Otherwise merge stores 1 or adds 1 to the
        // existing count, which aoEntrar pays out on the next login. A missing server also counts
        // as offline.
        ServerPlayer autor = s == null ? null : s.m_6846_().m_11259_(st.autor);
        if (autor != null) premiar(autor, "destruir");
        else estado.pendentes.merge(st.autor, 1, Integer::sum); // premia no próximo login

        auditar("destruido", st.nomeAutor, st.corpo);
        sujo = true;
        // Destruction is saved immediately so the reward owed and the return timer survive a
        // crash.
        salvar();
    }

    /** Concede o mérito da ação. {@code meritoFonte} aplica o teto e devolve
     *  quanto entrou de fato. */
    private static void premiar(ServerPlayer p, String acao) {
        HakaiRegras.Premio pr = HakaiRegras.premio(cfg, acao);
        // Actions with no configured prize, or a prize of zero or less, give nothing and send no
        // message.
        if (pr == null || pr.pontos() <= 0) return;
        double v = CandidaturaServico.meritoFonte(p, pr.fonte(), pr.caminho(), pr.pontos(), pr.teto());
        // v is the merit actually granted after the cap. It is shown rounded, so 2.6 shows as 3;
        // zero or less sends the cap-reached message instead.
        p.m_213846_(v > 0
                ? Component.m_237110_("dmz.hakai.premio", (int) Math.round(v), pr.fonte())
                : Component.m_237115_("dmz.hakai.premio.teto"));
    }

    // ---- Helpers --------------------------------------------------------

    private static void anunciar(MinecraftServer s, Component c) {
        // Broadcast to every player, only when announcements are enabled in the config.
        if (cfg.anunciar && s != null) s.m_6846_().m_240416_(c, false);
    }

    private static void falhar(ServerPlayer p, String codigo) {
        // "recarga" shows the cooldown remaining. Any other code becomes a key, so "kit" sends
        // "dmz.hakai.erro.kit".
        if ("recarga".equals(codigo)) {
            long ms = HakaiRegras.recargaRestanteMs(cfg, estado,
                    p.m_20148_(), System.currentTimeMillis());
            // Milliseconds are truncated to whole seconds: 90500 ms becomes 90, shown as "1:30".
            p.m_213846_(Component.m_237110_("dmz.hakai.erro.recarga", tempo((int) (ms / 1000))));
        } else {
            p.m_213846_(Component.m_237115_("dmz.hakai.erro." + codigo));
        }
    }

    /** 1h00 legível (segundos). */
    static String tempo(int seg) {
        // From one hour up, only hours and minutes are shown, and seconds are dropped: 3725 gives
        // "1h02".
        if (seg >= 3600) return (seg / 3600) + "h" + String.format("%02d", (seg % 3600) / 60);
        // Below one hour the format is minutes and seconds: 125 gives "2:05", and 59 gives "0:59".
        return (seg / 60) + ":" + String.format("%02d", seg % 60);
    }

    private static void auditar(String evento, String jogador, String corpo) {
        // Each audit entry records the player name and body id under the "hakai" category with the
        // event name.
        JsonObject a = new JsonObject();
        a.addProperty("jogador", jogador);
        a.addProperty("corpo", corpo);
        MundoArquivos.auditar("hakai", evento, a);
    }

    // ---- Comandos --------------------------------------------------------

    @SubscribeEvent
    public static void comandos(RegisterCommandsEvent e) {
        registrar(e.getDispatcher());
    }

    /**
     * Player commands return 1 on success and 0 when the action was refused, so command blocks can
     * tell the outcomes apart. estado always returns 1.
     */
    static void registrar(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.m_82127_("hakai")
                .then(Commands.m_82127_("sentenca").executes(c ->
                        lancar(c.getSource().m_81375_()) ? 1 : 0))
                .then(Commands.m_82127_("selar").executes(c ->
                        selar(c.getSource().m_81375_()) ? 1 : 0))
                .then(Commands.m_82127_("restaurar").executes(c ->
                        restaurar(c.getSource().m_81375_()) ? 1 : 0))
                .then(Commands.m_82127_("estado")
                        .executes(c -> {
                            estadoJogador(c.getSource().m_81375_());
                            return 1;
                        })));

        // The admin tree is open only to sources that pass the permission level 2 check.
        d.register(Commands.m_82127_("admhakai")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("status").executes(c -> ok(c, status())))
                .then(Commands.m_82127_("recarregar").executes(c -> {
                    recarregarConfig();
                    // When the reload fails, the reply says the previous config was kept and gives
                    // the reason.
                    return ok(c, "hakai.json recarregado"
                            + (ultimoErroConfig.isEmpty() ? "" : " | ficou o anterior: " + ultimoErroConfig));
                }))
                .then(Commands.m_82127_("ligar").executes(c -> {
                    // Writing the config makes the switch survive restarts and later reloads.
                    cfg.ligado = true;
                    gravarConfig();
                    return ok(c, "hakai ligado");
                }))
                .then(Commands.m_82127_("desligar").executes(c -> {
                    cfg.ligado = false; // rollback: as pendentes se dissipam no tique
                    gravarConfig();
                    return ok(c, "hakai desligado (rollback): Sentenças pendentes se dissipam");
                }))
                .then(Commands.m_82127_("cancelar")
                        .then(Commands.m_82129_("corpo", StringArgumentType.greedyString())
                                .executes(c -> {
                                    // greedyString takes the rest of the line, so ids containing
                                    // ':' and '/', such as procedural ones, can be typed as they
                                    // are.
                                    String corpo = StringArgumentType.getString(c, "corpo");
                                    if (!estado.sentencas.containsKey(corpo)) {
                                        return ok(c, "sem Sentença em " + corpo);
                                    }
                                    HakaiRegras.encerrar(estado, corpo, true); // recarga devolvida
                                    sujo = true;
                                    salvar();
                                    return ok(c, "Sentença cancelada (recarga devolvida): " + corpo);
                                })))
                .then(Commands.m_82127_("voltar")
                        .then(Commands.m_82129_("corpo", StringArgumentType.greedyString())
                                .executes(c -> {
                                    String corpo = StringArgumentType.getString(c, "corpo");
                                    // The destroyed record is removed and saved whether or not the
                                    // engine reports a restore; r only chooses the reply text.
                                    boolean r = ChampionsCosmosService.restoreHakai(
                                            c.getSource().m_81377_(), null, corpo);
                                    estado.destruidos.remove(corpo);
                                    sujo = true;
                                    salvar();
                                    return ok(c, (r ? "voltou: " : "não estava destruído: ") + corpo);
                                })))
                .then(Commands.m_82127_("zerar")
                                .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                                .executes(c -> {
                                    ServerPlayer p = EntityArgument.m_91474_(c, "jogador");
                                    // Removing the entry clears the player's cooldown at once.
                                    estado.recargas.remove(p.m_20148_());
                                    sujo = true;
                                    salvar();
                                    return ok(c, "recarga zerada: " + p.m_36316_().getName());
                                }))));
    }

    private static void estadoJogador(ServerPlayer p) {
        // Shows the remaining cooldown or readiness, then the active count against the limit, then
        // one line per sentence with its phase in lower case.
        long ms = HakaiRegras.recargaRestanteMs(cfg, estado, p.m_20148_(), System.currentTimeMillis());
        p.m_213846_(ms > 0
                ? Component.m_237110_("dmz.hakai.estado.recarga", tempo((int) (ms / 1000)))
                : Component.m_237115_("dmz.hakai.estado.pronto"));
        p.m_213846_(Component.m_237110_("dmz.hakai.estado.ativas",
                HakaiRegras.ativas(estado), cfg.maxSimultaneas));
        for (Sentenca st : estado.sentencas.values()) {
            p.m_213846_(Component.m_237110_("dmz.hakai.estado.linha",
                    st.nomeCorpo, st.nomeAutor, st.fase.name().toLowerCase(Locale.ROOT)));
        }
    }

    private static String status() {
        // One summary line, followed by one line per sentence giving body id, phase and author.
        StringBuilder b = new StringBuilder("hakai ").append(cfg.ligado ? "LIGADO" : "DESLIGADO")
                .append(" | Sentenças ").append(estado.sentencas.size()).append('/').append(cfg.maxSimultaneas)
                .append(" | destruídos com volta ").append(estado.destruidos.size())
                .append(" | recargas ").append(estado.recargas.size());
        for (Sentenca st : estado.sentencas.values()) {
            b.append("\n ").append(st.corpo).append(' ').append(st.fase).append(' ').append(st.nomeAutor);
        }
        return b.toString();
    }

    private static int ok(CommandContext<CommandSourceStack> c, String m) {
        // Replies with the plain text and reports the command as successful.
        c.getSource().m_288197_(() -> Component.m_237113_(m), true);
        return 1;
    }

    private static void gravarConfig() {
        // Writes the in-memory config, including changes made by commands, back to the owner's
        // file.
        MundoArquivos.escreverAtomico(arquivoConfig(), GSON.toJson(cfg));
    }

    // ---- Persistência ----------------------------------------------------

    private static Path arquivo() {
        // Null when no world data folder is available; carregar and salvar then do nothing.
        return MundoArquivos.dados() == null ? null : MundoArquivos.dados().resolve("hakai.json");
    }

    private static void carregar() {
        // A fresh state comes first, so a missing or unreadable file starts empty. A parse error
        // part-way keeps the entries read before it and logs the error.
        estado = new HakaiRegras.Estado();
        Path f = arquivo();
        String s = f == null ? null : MundoArquivos.ler(f);
        if (s == null) return;
        try {
            JsonObject o = JsonParser.parseString(s).getAsJsonObject();
            if (o.has("sentencas")) {
                for (JsonElement x : o.getAsJsonArray("sentencas")) {
                    Sentenca st = GSON.fromJson(x, Sentenca.class);
                    // Entries are keyed by body id, so a repeated id in the file keeps the last
                    // one read.
                    estado.sentencas.put(st.corpo, st);
                }
            }
            if (o.has("destruidos")) {
                for (JsonElement x : o.getAsJsonArray("destruidos")) {
                    Destruido d = GSON.fromJson(x, Destruido.class);
                    estado.destruidos.put(d.corpo, d);
                }
            }
            if (o.has("recargas")) {
                for (Map.Entry<String, JsonElement> en : o.getAsJsonObject("recargas").entrySet()) {
                    // A malformed UUID key throws IllegalArgumentException, which the
                    // RuntimeException handler below catches.
                    estado.recargas.put(UUID.fromString(en.getKey()), en.getValue().getAsLong());
                }
            }
            if (o.has("pendentes")) {
                for (Map.Entry<String, JsonElement> en : o.getAsJsonObject("pendentes").entrySet()) {
                    estado.pendentes.put(UUID.fromString(en.getKey()), en.getValue().getAsInt());
                }
            }
        } catch (RuntimeException ex) {
            MundoServico.LOG.error("[Hakai] dados ilegíveis", ex);
        }
    }

    static void salvar() {
        Path f = arquivo();
        if (f == null) return;
        JsonObject o = new JsonObject();
        JsonArray ss = new JsonArray();
        estado.sentencas.values().forEach(x -> ss.add(GSON.toJsonTree(x)));
        JsonArray ds = new JsonArray();
        estado.destruidos.values().forEach(x -> ds.add(GSON.toJsonTree(x)));
        JsonObject rs = new JsonObject();
        long agora = System.currentTimeMillis();
        estado.recargas.forEach((k, v) -> {
            // Cooldowns are absolute deadlines in epoch milliseconds, compared with the current
            // time when saving.
            if (v > agora) rs.addProperty(k.toString(), v); // recarga vencida não gruda
        });
        JsonObject ps = new JsonObject();
        estado.pendentes.forEach((k, v) -> ps.addProperty(k.toString(), v));
        o.add("sentencas", ss);
        o.add("destruidos", ds);
        o.add("recargas", rs);
        o.add("pendentes", ps);
        // A format version number is written into the file; carregar does not read it.
        o.addProperty("versao", 1);
        MundoArquivos.escreverAtomico(f, o.toString());
        // The dirty flag is cleared once the write has been issued, so the tick skips saving until
        // the next change.
        sujo = false;
    }
}
