package com.dragonminez.champions.divino.comofunciona;

import com.dragonminez.champions.api.divino.ChampionsDivinoApi;
import com.dragonminez.champions.api.divino.ComoFuncionaAbrirEvent;
import com.dragonminez.champions.api.divino.ComoFuncionaRecarregadoEvent;
import com.dragonminez.champions.divino.Divino;
import com.dragonminez.champions.divino.DivinoConfig;
import com.dragonminez.champions.divino.DivinoFormas;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.apache.logging.log4j.LogManager;

/**
 * "Como funciona": o guia da mecânica da forma divina ({@code /formadivina}).
 *
 * O conteúdo é o {@code como_funciona.json} na config, com o do jar como base quando a config não existe.
 *
 * Este arquivo é código do SERVIDOR: guarda o JSON carregado, faz o comando e entrega ao cliente via {@link ComoFuncionaRede}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ComoFuncionaServico {

    private static final String ARQ = "como_funciona.json";
    private static final int TAM_MAX = ComoFuncionaRede.JSON_MAX;
    /** Recurso no jar — a base. */
    public static final String RECURSO = "/assets/dragonminez/divino/" + ARQ;

    /**
     * Both are volatile so readers on other threads see the latest swap made by recarregar.
     */
    private static volatile ComoFunciona atual = null;
    private static volatile String origem = "jar";
    /** Último envio de estado por jogador (ms), p/ o cooldown. */
    private static final Map<UUID, Long> ULTIMO_PEDIDO = new ConcurrentHashMap<>();

    private ComoFuncionaServico() {
    }

    /** config/dragonminez/como_funciona.json — o arquivo do admin. */
    public static Path arquivo() {
        try {
            Path cfg = FMLPaths.CONFIGDIR.get();
            // Falls back to a path relative to the working directory when FMLPaths is unavailable
            // or gives null.
            if (cfg != null) return cfg.resolve("dragonminez").resolve(ARQ);
        } catch (RuntimeException | LinkageError ignored) {
            // sem FMLPaths: cai no caminho relativo abaixo
        }
        return Paths.get("config", "dragonminez", ARQ);
    }

    /** O {@code como_funciona.json} do jar (base; "" se sumiu). */
    public static String doJar() {
        try (InputStream in = ComoFuncionaServico.class.getResourceAsStream(RECURSO)) {
            // A missing resource or a read error gives "", never null.
            if (in == null) return "";
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** O ativo. Sem carregar ainda, lê sob demanda. */
    public static ComoFunciona atual() {
        // The volatile field is read once. If it is still null after reloading, VAZIO is returned,
        // so this never returns null.
        ComoFunciona a = atual;
        if (a == null) {
            recarregar();
            a = atual;
        }
        return a == null ? ComoFunciona.VAZIO : a;
    }

    public static String origem() {
        return origem;
    }

    /**
     * Lê a config do admin; se não houver config, lê o do jar; se falhar a leitura e nada estiver carregado,
     * cai no do jar. Devolve o motivo do erro de leitura (ou {@code null} se leu limpo).
     */
    public static synchronized String recarregar() {
        Path cfg = arquivo();
        try {
            String texto;
            String nova;
            if (Files.isRegularFile(cfg)) {
                // Files over 1,000,000 bytes are refused unread, and the current content stays. A
                // file between TAM_MAX and this size still loads, but enviarDados will not send
                // it.
                if (Files.size(cfg) > 1_000_000) {
                    if (atual == null) atual = ComoFunciona.lerOuVazio(doJar());
                    return "como_funciona.json > 1 MB";
                }
                texto = Files.readString(cfg, StandardCharsets.UTF_8);
                nova = cfg.toString();
            } else {
                texto = doJar();
                nova = "jar";
            }
            // Parsing happens before the fields are assigned, so a parse error leaves atual and
            // origem as they were. The event fires only after the swap.
            ComoFunciona novo = ComoFunciona.ler(texto);
            atual = novo;
            origem = nova;
            MinecraftForge.EVENT_BUS.post(new ComoFuncionaRecarregadoEvent(nova, novo.racas()));
            return null;
        } catch (IOException | RuntimeException e) {
            // A failed reload keeps the previous content. The jar copy is loaded only when nothing
            // was loaded yet.
            if (atual == null) atual = ComoFunciona.lerOuVazio(doJar());
            // Exceptions without a message are reported by their class name.
            return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        }
    }

    /** Empurra o conteúdo ativo a TODOS os jogadores online. */
    public static int enviarATodos() {
        MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
        if (srv == null) return 0;
        int n = 0;
        for (ServerPlayer p : srv.m_6846_().m_11314_()) {
            if (enviarDados(p)) n++;
        }
        return n;
    }

    /** Manda o JSON. Devolve false se o cliente não tem o mod ou o JSON é grande demais pra rede. */
    public static boolean enviarDados(ServerPlayer p) {
        String json = atual().json;
        // Oversized content is skipped here rather than sent, using the same limit the reader
        // enforces.
        if (json == null || json.length() > TAM_MAX) return false;
        return ComoFuncionaRede.enviar(p, new ComoFuncionaRede.Dados(json));
    }

    /** A fatia de KI (gasto e maestria) com a config REAL deste servidor. */
    public static ComoFuncionaKi.Dados ki(ServerPlayer p) {
        CombatConfig c = ConfigManager.getCombatConfig();
        // índice usado nas consultas de dreno do CombatConfig
        int d = 9;
        // A negative fixed drain means the fixed path is off. In that case the fixed fields below
        // are sent as 0, 0 and -1.
        boolean usaFixo = c.formDrainFixed(d) >= 0;
        boolean hab;
        try {
            GeneralServerConfig.RacialSkillsConfig rs = ConfigManager.getServerConfig().getRacialSkills();
            // Boolean.TRUE.equals treats null settings as off. Any config failure also means off.
            hab = Boolean.TRUE.equals(rs.getEnableRacialSkills()) && Boolean.TRUE.equals(rs.getHumanRacialSkill())
                    && "human".equals(ConfigManager.getRaceCharacter("human").getRacialSkill());
        } catch (RuntimeException e) {
            hab = false;
        }
        // fator de dreno de forma da linhagem
        double fatorLinhagem = 1.0;
        try {
            // Stays at 1.0, meaning no change, for a null player or a failing lookup.
            if (p != null) fatorLinhagem = LinhagemServico.fatorDrenoForma(p);
        } catch (RuntimeException ignored) {}
        // a maestria máxima de cada forma divina
        Map<String, Double> maestrias = new HashMap<>();
        for (RacaDivina r : RacaDivina.values()) {
            try {
                FormConfig.FormData fd = ConfigManager.getForm(r.raca, r.grupo, r.forma);
                // Forms with no positive max mastery are left out of the map.
                if (fd != null && fd.getMaxMastery() != null && fd.getMaxMastery() > 0)
                    maestrias.put(r.id, fd.getMaxMastery());
            } catch (RuntimeException ignored) {}
        }
        // O dreno antigo: só fora da via fixa, com a via percentual desligada e se a config pedir;
        // calculado só para quem está na forma divina.
        double drenoAntigo = -1;
        DivinoConfig dc = divino();
        boolean mostrarAntigo = dc != null && dc.comoFuncionaMostrarDrenoAntigo && !usaFixo
                && c.formDrainPercent(d) < 0;
        if (mostrarAntigo && p != null && ChampionsDivinoApi.emFormaDivina(p)) {
            try {
                StatsData sc = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
                if (sc != null) {
                    // Example: effective drain 10 × lineage 0.5 × divine factor 2 = 10. The result
                    // is clamped at 0, and a non-finite result or an error becomes -1, meaning
                    // "not available".
                    drenoAntigo = Math.max(0,
                            sc.getEffectiveEnergyDrain() * fatorLinhagem * ChampionsDivinoApi.fatorDreno(p));
                }
                if (!Double.isFinite(drenoAntigo)) drenoAntigo = -1;
            } catch (RuntimeException ignored) {
                drenoAntigo = -1;
            }
        }
        // O recorde: maior tempo na forma e quantas vezes, se a config pedir.
        long recordeMs = -1;
        int recordeVezes = -1;
        if (dc != null && dc.comoFuncionaMostrarRecorde && p != null) {
            String rid = racaDe(p);
            if (!rid.isEmpty()) {
                ComoFuncionaRecorde.Recorde r = ComoFuncionaRecorde.ler(p, rid);
                recordeMs = r.maiorMs();
                recordeVezes = r.vezes();
            }
        }
        return new ComoFuncionaKi.Dados(
                usaFixo,
                usaFixo ? c.formDrainFixed(d) : 0,
                usaFixo ? c.formDrainFixedFloorPercent(d) : 0,
                usaFixo ? c.formDrainFixedCeilPercent(d) : -1,
                c.formDrainPercent(d),
                c.formDrainMasteryCut(),
                c.formDrainAndroidFactor(),
                hab,
                fatorLinhagem,
                maestrias,
                mostrarAntigo,
                drenoAntigo,
                recordeMs,
                recordeVezes);
    }

    /** O módulo de config do Divino, com guarda: se falhar, devolve {@code null}. */
    static DivinoConfig divino() {
        try {
            return Divino.servidor();
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /** Intervalo mínimo entre envios de estado ao mesmo jogador. */
    private static final long INTERVALO_MS = 400;

    /** Manda o estado divino deste jogador, com COOLDOWN por jogador. */
    public static boolean enviarJogador(ServerPlayer p) {
        if (p == null) return false;
        long agora = System.currentTimeMillis();
        // The timestamp is stored before the check, so refused calls also restart the window.
        // Calls at 0, 300 and 600 ms send only the first, because each gap is under 400.
        Long ultimo = ULTIMO_PEDIDO.put(p.m_20148_(), agora);
        if (ultimo != null && agora - ultimo < INTERVALO_MS) return false;
        StatsData sc = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        RacaDivina d = sc == null ? null : DivinoFormas.racaDe(sc);
        // NaN marks mastery as unknown, and kiMax stays 0 without stats or a divine race.
        double maest = Double.NaN;
        double kiMax = 0;
        if (sc != null && d != null) {
            try {
                maest = sc.getCharacter().getFormMasteries().getMastery(d.grupo, d.forma);
            } catch (RuntimeException ignored) {
            }
            try {
                // The exact value is tried first. A non-finite result is sent as 0.
                kiMax = sc.getMaxEnergyExact().doubleValue();
            } catch (RuntimeException e) {
                kiMax = sc.getMaxEnergy();
            }
            if (!Double.isFinite(kiMax)) kiMax = 0;
        }
        return ComoFuncionaRede.enviar(p, new ComoFuncionaRede.Jogador(
                ki(p).json(),
                d == null ? "" : d.id,
                d != null && ChampionsDivinoApi.temFormaDivinaDaRaca(p),
                maest,
                ChampionsDivinoApi.emFormaDivina(p),
                kiMax));
    }

    /** Devolve a raça divina do personagem (ou {@code ""}). API pública. */
    public static String racaDe(ServerPlayer p) {
        return ChampionsDivinoApi.racaDivina(p);
    }

    /**
     * Manda abrir a página (raça=nada → a dele; forma=nada → I), passando pelo evento
     * {@link ComoFuncionaAbrirEvent}. {@code modo} 0 = página direto, 1 = resumo no chat.
     * Devolve o código da falha ou {@code null} se foi.
     */
    public static String abrir(ServerPlayer p, String raca, String forma, int modo) {
        if (p == null) return "sem_jogador";
        // An explicit race is trimmed and lower-cased to match the ids. A blank one means the
        // player's own race.
        String r = raca == null || raca.isBlank() ? racaDe(p) : raca.trim().toLowerCase(Locale.ROOT);
        if (r.isEmpty()) {
            p.m_213846_(msg("comofunciona.chat.sem_raca",
                    "You don't have a race with a divine form yet. Use /formadivina <race>."));
            return "sem_raca";
        }
        ComoFunciona cf = atual();
        if (!cf.tem(r)) {
            p.m_213846_(msg("comofunciona.chat.raca_invalida", "Unknown race: %s", r));
            return "raca_invalida";
        }
        String f = forma == null || forma.isBlank() ? "I" : forma.trim().toUpperCase(Locale.ROOT);
        if (cf.forma(r, f) == null) {
            // a forma pedida não existe: avisa e cai na I
            p.m_213846_(msg("comofunciona.chat.forma_ii", "Divine form II doesn't exist on this server yet."));
            f = "I";
        }
        // Uma add-on pode trocar raça/forma ou cancelar a abertura.
        ComoFuncionaAbrirEvent ev = new ComoFuncionaAbrirEvent(p, r, f, modo == 1);
        // post() returns true when a listener cancels. Listeners may also change race and form, so
        // the packet below takes ev's values, not r and f.
        if (MinecraftForge.EVENT_BUS.post(ev)) return "cancelado";
        // Checked after the event, so listeners see the request even from clients without the mod.
        if (!ComoFuncionaRede.presente(p)) {
            p.m_213846_(msg("comofunciona.chat.sem_mod",
                    "Your client doesn't have the \"How it works\" page."));
            return "sem_mod";
        }
        // State is sent before Abrir so it is queued ahead of the page opening. Its cooldown may
        // skip it when it is called in quick succession.
        enviarJogador(p);
        // modo is narrowed to 0 or 1 before it goes on the wire.
        ComoFuncionaRede.enviar(p, new ComoFuncionaRede.Abrir(ev.raca(), ev.forma(), modo == 1 ? 1 : 0));
        return null;
    }

    /** Mensagem traduzível com texto padrão. */
    static Component msg(String chave, String padrao, Object... args) {
        return Component.m_264642_(chave, padrao, args);
    }

    @SubscribeEvent
    public static void aoIniciarServidor(ServerStartingEvent e) {
        // A read failure is only logged, and the server starts with whatever recarregar kept.
        String erro = recarregar();
        if (erro != null) LogManager.getLogger("dragonminez").warn(
                "[cf1] como_funciona.json: {} (ficou o do jar)", erro);
    }

    @SubscribeEvent
    public static void aoEntrar(PlayerEvent.PlayerLoggedInEvent e) {
        // Pushes the JSON at login so the client has it before any page is opened.
        if (e.getEntity() instanceof ServerPlayer p) enviarDados(p);
    }

    @SubscribeEvent
    public static void aoSair(PlayerEvent.PlayerLoggedOutEvent e) {
        // Drops the cooldown entry so the map does not grow with every player who has joined.
        ULTIMO_PEDIDO.remove(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void aoComandos(RegisterCommandsEvent e) {
        e.getDispatcher().register(Commands.m_82127_("formadivina")
                // /formadivina — resumo no chat da sua raça (qualquer jogador)
                .executes(c -> chat(c, "", ""))
                // /formadivina recarregar — lê o arquivo da config de novo e manda pra todo mundo
                .then(Commands.m_82127_("recarregar").requires(s -> s.m_6761_(2))
                        .executes(ComoFuncionaServico::recarregarCmd))
                // /formadivina pagina [raça [forma]] — abre a página
                .then(Commands.m_82127_("pagina")
                        .executes(c -> pagina(c, "", ""))
                        .then(Commands.m_82129_("raca", StringArgumentType.word())
                                .suggests(ComoFuncionaServico::sugerirRacas)
                                .executes(c -> pagina(c, StringArgumentType.getString(c, "raca"), ""))
                                .then(Commands.m_82129_("forma", StringArgumentType.word())
                                        .suggests(ComoFuncionaServico::sugerirFormas)
                                        .executes(c -> pagina(c, StringArgumentType.getString(c, "raca"),
                                                StringArgumentType.getString(c, "forma"))))))
                // /formadivina abrir <jogador> [raça [forma]] — OP abre a página num jogador
                .then(Commands.m_82127_("abrir").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                                .executes(c -> abrirCmd(c, "", ""))
                                .then(Commands.m_82129_("raca", StringArgumentType.word())
                                        .suggests(ComoFuncionaServico::sugerirRacas)
                                        .executes(c -> abrirCmd(c, StringArgumentType.getString(c, "raca"), ""))
                                        .then(Commands.m_82129_("forma", StringArgumentType.word())
                                                .suggests(ComoFuncionaServico::sugerirFormas)
                                                .executes(c -> abrirCmd(c, StringArgumentType.getString(c, "raca"),
                                                        StringArgumentType.getString(c, "forma")))))))
                // /formadivina <raça> [forma] — resumo no chat (qualquer jogador)
                .then(Commands.m_82129_("raca", StringArgumentType.word())
                        .suggests(ComoFuncionaServico::sugerirRacas)
                        .executes(c -> chat(c, StringArgumentType.getString(c, "raca"), ""))
                        .then(Commands.m_82129_("forma", StringArgumentType.word())
                                .suggests(ComoFuncionaServico::sugerirFormas)
                                .executes(c -> chat(c, StringArgumentType.getString(c, "raca"),
                                        StringArgumentType.getString(c, "forma"))))));
    }

    private static CompletableFuture<Suggestions> sugerirRacas(CommandContext<CommandSourceStack> c,
            SuggestionsBuilder b) {
        for (String id : atual().racas()) {
            // Input is lower-cased so suggestions match the lower-case ids that abrir looks up.
            if (id.startsWith(b.getRemaining().toLowerCase(Locale.ROOT))) b.suggest(id);
        }
        return b.buildFuture();
    }

    private static CompletableFuture<Suggestions> sugerirFormas(CommandContext<CommandSourceStack> c,
            SuggestionsBuilder b) {
        b.suggest("I");
        b.suggest("II");
        return b.buildFuture();
    }

    private static int pagina(CommandContext<CommandSourceStack> c, String r, String f)
            throws CommandSyntaxException {
        return abrir(c.getSource().m_81375_(), r, f, 0) == null ? 1 : 0;
    }

    /** OP abrindo a página num jogador: igual ao {@link #pagina}, mas o ALVO é o argumento, não quem roda.
     * Devolve o nome + resultado como feedback a quem rodou. */
    private static int abrirCmd(CommandContext<CommandSourceStack> c, String r, String f)
            throws CommandSyntaxException {
        ServerPlayer alvo = EntityArgument.m_91474_(c, "jogador");
        String resultado = abrir(alvo, r, f, 0);
        String nome = alvo.m_36316_().getName();
        c.getSource().m_288197_(() -> Component.m_237113_("[formadivina] " + nome + ": "
                + (resultado == null ? "ok" : resultado)), false);
        return resultado == null ? 1 : 0;
    }

    /** {@code /formadivina recarregar}: lê o {@code como_funciona.json} DE NOVO (sem reiniciar) e empurra o
     * conteúdo a todo mundo online. */
    private static int recarregarCmd(CommandContext<CommandSourceStack> c) {
        // On error nothing is sent, and online players keep the content they already have.
        String erro = recarregar();
        if (erro != null) {
            c.getSource().m_81352_(msg("comofunciona.chat.erro",
                    "How it works: error reading %s (kept the previous one): %s", arquivo().toString(), erro));
            return 0;
        }
        int quantos = enviarATodos();
        // Copied into locals so the feedback text uses the values from this reload.
        String orig = origem;
        String racas = String.valueOf(atual().racas().size());
        c.getSource().m_288197_(() -> msg("comofunciona.chat.recarregado",
                        "How it works: %s reloaded (%s races). Sent to %s players.",
                        orig, racas, String.valueOf(quantos)),
                true);
        return 1;
    }

    private static int chat(CommandContext<CommandSourceStack> c, String r, String f)
            throws CommandSyntaxException {
        return abrir(c.getSource().m_81375_(), r, f, 1) == null ? 1 : 0;
    }
}
