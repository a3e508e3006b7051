/*
 * Runs the server side of a redeemable-code system: it starts the code engine (`CodigosLivro`) for
 * each world, relays client screen packets, and pays out pending rewards. `iniciar` loads the
 * owner config, the key file and the engine, in that order, and publishes the engine in `livro`
 * only when every step works; otherwise the reason stays in `problema` and `ligada()` reports the
 * engine as off. Forge events drive the runtime: login and logout update the seen-times in
 * `vistos` and schedule delivery, and each server tick drains delayed replies, scheduled
 * deliveries and the periodic retries and saves. Client packets enter through `recebeu`, which
 * rate-limits them per player before redeeming or answering with history. The public `api*`
 * methods expose the same engine to other code and reply with "ok:", "erro:" or "repetido:"
 * prefixed strings. Payouts go through `PAGADOR`: "comando" rewards run as a server command, and
 * every other type goes to the installed `ponte` callback.
 */
package com.dragonminez.champions.codigos.servidor;

import com.dragonminez.champions.api.codigos.ChampionsCodigosApi;
import com.dragonminez.champions.arenas.api.ChampionsPermissoes;
import com.dragonminez.champions.arquivos.ArquivoSeguro;
import com.dragonminez.champions.arquivos.ConfigDoDono;
import com.dragonminez.champions.codigos.comum.CodigoDef;
import com.dragonminez.champions.codigos.comum.CodigoOpcoes;
import com.dragonminez.champions.codigos.comum.CodigoTexto;
import com.dragonminez.champions.codigos.comum.CodigosConfig;
import com.dragonminez.champions.codigos.comum.CodigosCripto;
import com.dragonminez.champions.codigos.comum.CodigosLivro;
import com.dragonminez.champions.codigos.comum.CodigosVistos;
import com.dragonminez.champions.codigos.comum.Condicao;
import com.dragonminez.champions.codigos.comum.Recompensa;
import com.dragonminez.champions.codigos.comum.Resgate;
import com.dragonminez.champions.codigos.rede.CodigosRede;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Dona da instância do motor neste mundo, as taxas por jogador e a entrega de prêmios pendentes. */

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class CodigosServico {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private CodigosServico() {
    }

    static final Logger LOG = LoggerFactory.getLogger("DMZ/Codigos");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Starts as a sanitized default, so `config()` and `ligada()` never see null before the first
     * `iniciar`. It is volatile because `lerConfig` replaces it wholesale and the new object must
     * be visible to readers on any thread.
     */
    private static volatile CodigosConfig cfg = new CodigosConfig().sanear();
    /**
     * A null value means the engine is down. Callers copy it into a local once, so the null check
     * and the later use refer to the same instance even if a stop clears the field in between.
     */
    private static volatile CodigosLivro livro;
    /**
     * The external payment and condition callback. While it is null, non-command rewards answer
     * "sem_ponte", "skript" conditions fail, and the reward display gets no name or texture from
     * it.
     */
    private static volatile ChampionsCodigosApi.Callback ponte;
    /**
     * Null until `iniciar` first runs. `lerConfig` and `gravarVistos` test for that and do
     * nothing.
     */
    private static CodigosArquivos arquivos;
    private static CodigosVistos vistos = new CodigosVistos();
    /**
     * Dirty flag for `vistos`. Login, logout and the five-minute pass set it, and a non-forced
     * `gravarVistos` skips the write while it is false.
     */
    private static boolean vistosSujos;
    /**
     * An empty string means no problem. Any other text keeps `ligada()` false and is shown by
     * `semLivro()`. It begins non-empty, so the engine counts as off until `iniciar` succeeds.
     */
    private static String problema = "ainda não carregou";
    /**
     * Holds the reason for the last failed `apiGerarLote`; each call resets it to empty first.
     */
    private static volatile String ultimoErro = "";

    /**
     * One shared generator, used both for key material in `CodigosCripto` and for the random part
     * of the reply delay.
     */
    private static final SecureRandom SORTE = new SecureRandom();
    /**
     * Counts END-phase server ticks. `AGENDA` deadlines and the one-minute and five-minute
     * schedules are measured in it, and stopping the server does not reset it.
     */
    private static long tiques;

    /**
     * A reply queued for later sending. `quando` is a wall-clock time in milliseconds, `tipo` is
     * the packet type passed to `CodigosRede.enviar` (1 is a redemption result), and `json` is the
     * payload.
     */
    private record Saida(UUID quem, long quando, int tipo, String json) {
    }

    /**
     * Filled by `resgatarDaTela`, drained by `aoTiqueCodigos` once each entry's time has passed,
     * and emptied when the server stops.
     */
    private static final List<Saida> SAIDAS = new ArrayList<>();

    /**
     * Per-player packet quota. `janela` is when the current 2 s window began and `pacotes` counts
     * the packets inside it; `historico` and `receber` hold the last accepted times for actions 1
     * and 2.
     */
    private static final class Taxa {
        long janela;
        int pacotes;
        long historico;
        long receber;
    }

    /**
     * An entry is dropped at logout, so a player who rejoins starts with fresh quotas.
     */
    private static final Map<UUID, Taxa> TAXAS = new HashMap<>();

    /**
     * Maps a player to the tick at which pending deliveries will run. There is one entry per
     * player, so logging in again overwrites the earlier deadline.
     */
    private static final Map<UUID, Long> AGENDA = new HashMap<>();

    static CodigosConfig config() {
        return cfg;
    }

    static CodigosLivro livro() {
        return livro;
    }

    static CodigosArquivos arquivos() {
        return arquivos;
    }

    /**
     * The system default zone, used for parsing code option dates, for export files and for audit
     * entries.
     */
    static ZoneId fuso() {
        return ZoneId.systemDefault();
    }

    static long agora() {
        return System.currentTimeMillis();
    }

    static String problema() {
        return problema;
    }

    /** Ligada só com o livro carregado, a config ativa e nenhum problema pendente. */
    public static boolean ligada() {
        // All three conditions must hold. For example, a book that loaded while the config has
        // `ativo` false reports the engine as off, and so does any leftover `problema` text, such
        // as a config error recorded at startup.
        return livro != null && cfg.ativo && problema.isEmpty();
    }

    /** Instala a ponte de pagamento e limpa o cache da vitrine. */
    public static boolean configurar(ChampionsCodigosApi.Callback ponte) {
        // Cached display answers came from the previous callback, so the cache is cleared. The
        // method always returns true.
        CodigosServico.ponte = ponte;
        VITRINES.clear();
        return true;
    }

    public static String ultimoErro() {
        return ultimoErro;
    }

    static boolean temPonte() {
        return ponte != null;
    }

    /**
     * Starts the engine before the server accepts players. The returned message is dropped here,
     * because any failure is already kept in `problema`.
     */
    @SubscribeEvent
    public static void aoPrepararCodigos(ServerAboutToStartEvent event) {
        iniciar(event.getServer());
    }

    @SubscribeEvent
    public static void aoPararCodigos(ServerStoppingEvent event) {
        // Marks every online player as seen at shutdown, so their absence is counted from this
        // moment. It then writes vistos.json synchronously and closes the book. All of this runs
        // only when an engine was loaded.
        CodigosLivro atual = livro;
        if (atual != null) {
            long agora = agora();
            for (ServerPlayer on : event.getServer().m_6846_().m_11314_()) {
                vistos.visto(on.m_20148_().toString(), agora);
            }
            gravarVistos(true);
            atual.fechar();
        }
        // The queues, quotas and schedule are cleared whether or not an engine existed. The
        // "servidor parado" text keeps `ligada()` false until the next `iniciar`.
        livro = null;
        SAIDAS.clear();
        TAXAS.clear();
        AGENDA.clear();
        problema = "servidor parado";
    }

    /**
     * Commands are registered whatever the engine's state, so the admin commands can still report
     * a failed start.
     */
    @SubscribeEvent
    public static void aoRegistrarComandosCodigos(RegisterCommandsEvent event) {
        CodigosComandos.registrar(event.getDispatcher());
    }

    /**
     * Sobe o motor. Em qualquer falha deixa o livro nulo, guarda o motivo em {@code problema} e o devolve.
     */
    static synchronized String iniciar(MinecraftServer server) {
        // The owner config lives in the shared FML config folder, while codes, keys and seen-times
        // live under the world's data/dmz_codigos, so each world has its own codes.
        Path configDir = FMLPaths.CONFIGDIR.get().resolve("dragonminez");
        Path dados = server.m_129843_(LevelResource.f_78182_).resolve("data").resolve("dmz_codigos");
        arquivos = new CodigosArquivos(dados, configDir);

        // This must come after `arquivos` is set, because `lerConfig` returns early without it. A
        // config error does not abort startup; it is kept as `aviso` and becomes `problema` at the
        // end.
        String aviso = lerConfig();

        // Segredo primeiro, motor depois: os códigos gravados dependem das chaves existentes.
        CodigosCripto.Segredos segredos = arquivos.lerSegredos();
        // A null result means the key file exists but cannot be read. Startup stops here without
        // writing a new file, and the engine stays off.
        if (segredos == null) {
            livro = null;
            problema = "codigos-segredo.json existe mas está ilegível: NÃO foi recriado (isso invalidaria os códigos já distribuídos). Restaure o arquivo do backup.";
            LOG.error("[Codigos] {}", problema);
            return problema;
        }
        // New key material must be written when there are no keys or the `ip` entry is empty, so
        // whatever `CodigosCripto` builds from these secrets is saved before any code depends on
        // it.
        boolean chaveNova = segredos.chaves.isEmpty() || segredos.ip == null || segredos.ip.isEmpty();
        if (segredos.chaves.isEmpty()) {
            // Sem chaves, mas com códigos gravados: não gera chaves novas por cima deles.
            String bruto;
            try {
                // A failed read becomes "?", which lacks the `"h"` marker and so counts as having
                // no stored codes. A missing file (null) passes the same way.
                bruto = arquivos.ler("codigos.json");
            } catch (IOException | RuntimeException e) {
                bruto = "?";
            }
            // The `"h"` key in codigos.json is taken as evidence that stored codes exist. Creating
            // fresh keys on top of them is refused, and startup aborts.
            if (bruto != null && bruto.contains("\"h\"")) {
                livro = null;
                problema = "codigos-segredo.json sumiu, mas há códigos gravados que dependem dele. Restaure o arquivo do backup. (Para recomeçar do zero de propósito, apague também a pasta data/dmz_codigos do mundo.)";
                LOG.error("[Codigos] {}", problema);
                return problema;
            }
        }
        // `CodigosCripto` receives the shared `SORTE` generator for any key material it creates.
        CodigosCripto cripto = new CodigosCripto(segredos, SORTE);
        if (chaveNova) {
            try {
                // If the secrets cannot be saved, the engine does not start, because codes issued
                // under unsaved keys could not be checked after a restart.
                arquivos.gravarSegredos(cripto.segredos());
            } catch (IOException | RuntimeException e) {
                livro = null;
                problema = "não consegui gravar codigos-segredo.json: " + e;
                LOG.error("[Codigos] {}", problema);
                return problema;
            }
        }

        // The book reads the config through a supplier, so later `lerConfig` reloads take effect
        // without rebuilding it. Audit records are routed to `arquivos.auditar` with the current
        // zone.
        CodigosLivro novo = new CodigosLivro(arquivos, cripto, () -> cfg, obj -> arquivos.auditar(obj, fuso()));
        // An empty string means the book loaded. Any other text is the failure reason.
        String erroLivro = novo.carregar();
        if (!erroLivro.isEmpty()) {
            // Livro que não carregou derruba o motor inteiro.
            livro = null;
            problema = erroLivro;
            LOG.error("[Codigos] {}", erroLivro);
            return erroLivro;
        }

        try {
            String bruto = arquivos.ler("vistos.json");
            // A missing or blank file, or one without a `jogadores` map, starts a fresh
            // `CodigosVistos`.
            CodigosVistos lido = bruto == null || bruto.isBlank() ? null : GSON.fromJson(bruto, CodigosVistos.class);
            vistos = lido != null && lido.jogadores != null ? lido : new CodigosVistos();
        } catch (IOException | RuntimeException e) {
            // Arquivo ilegível: recomeça a contagem de ausências do zero.
            vistos = new CodigosVistos();
            LOG.warn("[Codigos] vistos.json ilegível: recomeço a contar as ausências ({})", e.toString());
        }

        // The book is published only after the keys, book and seen-times have all loaded, so
        // callers never see a half-built engine. `problema` becomes the config warning, which is
        // empty when the config was valid.
        livro = novo;
        problema = aviso;
        // Ponte de teste, ligada só pela propriedade de sistema.
        if (ponte == null && Boolean.getBoolean("dragonminez.champions.codigos.ponteEco")) {
            ponte = new PonteEco();
        }

        LOG.info("[Codigos] {}: {} códigos/lotes, {} resgates{}",
                cfg.ativo ? "ligado" : "DESLIGADO (codigos.json > ativo)",
                novo.listar().size(), novo.totalResgates(),
                aviso.isEmpty() ? "" : " | config com problema: " + aviso);
        // An empty return means a full success. A non-empty one means the engine loaded but the
        // config had a problem.
        return aviso;
    }

    /** Relê o arquivo do dono; se estiver quebrado, vale a config anterior e o erro é devolvido. */
    static synchronized String lerConfig() {
        // Before the first `iniciar` there is no path to read from.
        if (arquivos == null) {
            return "servidor ainda não subiu";
        }
        // The loader gets a factory for default contents and the pretty-printing Gson from
        // `CodigosArquivos`.
        ConfigDoDono.Carga<CodigosConfig> carga = ConfigDoDono.carregar(
                arquivos.arquivoConfig(), CodigosConfig.class, CodigosConfig::new, CodigosArquivos.BONITO);
        // On any failure `cfg` is left untouched, so the previous config stays in effect and only
        // the error text is returned.
        if (!carga.ok() || carga.valor() == null) {
            return carga.erro();
        }
        // The config is sanitized before it is published, so readers of `cfg` only ever see the
        // sanitized form.
        cfg = carga.valor().sanear();
        // Config lida com sucesso limpa o aviso de config quebrada dado antes.
        if (problema.startsWith("codigos.json")) {
            problema = "";
        }
        return "";
    }

    /**
     * Turns the result of `lerConfig` into the admin-facing message: the on/off state after a
     * successful reload, or the error with a note that the old config still applies.
     */
    static String recarregar() {
        String aviso = lerConfig();
        return aviso.isEmpty()
                ? "config recarregada; mecânica " + (cfg.ativo ? "LIGADA" : "DESLIGADA")
                : "codigos.json com erro (vale a config anterior): " + aviso;
    }

    private static void gravarVistos(boolean agora) {
        // When `agora` is true the file is always written, even if it is not dirty. Otherwise
        // nothing is written unless something changed since the last save.
        if (arquivos == null || (!vistosSujos && !agora)) {
            return;
        }
        // The flag is cleared before the write. If the write fails, the next five-minute pass
        // marks the data dirty again anyway.
        vistosSujos = false;
        try {
            String json;
            // Serialized while holding the `vistos` monitor, so the JSON is built from a snapshot
            // that other code locking the same object cannot change part-way.
            synchronized (vistos) {
                json = GSON.toJson(vistos);
            }
            // The synchronous write is used at shutdown, where a queued write might not finish.
            // The periodic save hands the JSON to the `ArquivoSeguro` queue instead.
            if (agora) {
                arquivos.gravar("vistos.json", json);
            } else {
                ArquivoSeguro.enfileirar(arquivos.dados.resolve("vistos.json"), json);
            }
        } catch (IOException | RuntimeException e) {
            LOG.warn("[Codigos] não consegui gravar vistos.json: {}", e.toString());
        }
    }

    @SubscribeEvent
    public static void aoEntrarCodigos(PlayerEvent.PlayerLoggedInEvent event) {
        // Logins are not tracked while no engine is loaded.
        if (!(event.getEntity() instanceof ServerPlayer player) || livro == null) {
            return;
        }
        // Bukkit's last and first play times go to `vistos.entrou` so it can use them as a
        // starting point when it has no record of its own. Without Bukkit both values are 0.
        long[] antes = bukkitAntes(player);
        vistos.entrou(player.m_20148_().toString(), agora(), antes[0], antes[1], cfg.retorno.valeDias);
        vistosSujos = true;
        // A entrega das pendências fica para 100 tiques (5 s) depois do login.
        AGENDA.put(player.m_20148_(), tiques + 100L);
    }

    @SubscribeEvent
    public static void aoSairCodigos(PlayerEvent.PlayerLoggedOutEvent event) {
        // Unlike login, logout is recorded even with no engine loaded, so the last-seen time stays
        // current.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        vistos.visto(player.m_20148_().toString(), agora());
        vistosSujos = true;
        // Dropping the quota and the scheduled delivery means a player who logs out within 5
        // seconds of joining gets no delivery attempt for that login.
        TAXAS.remove(player.m_20148_());
        AGENDA.remove(player.m_20148_());
    }

    /** Último e primeiro login pelo Bukkit, lidos por reflexão; sem Bukkit devolve {0, 0}. */
    private static long[] bukkitAntes(ServerPlayer player) {
        try {
            Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
            // Every call is made through reflection, so the mod has no compile-time dependency on
            // Bukkit.
            Object off = bukkit.getMethod("getOfflinePlayer", UUID.class).invoke(null, player.m_20148_());
            if (off == null) {
                return new long[]{0L, 0L};
            }
            Object ultimo = off.getClass().getMethod("getLastPlayed").invoke(off);
            Object primeiro = off.getClass().getMethod("getFirstPlayed").invoke(off);
            // Any result that is not a `Long` becomes 0.
            return new long[]{ultimo instanceof Long l ? l : 0L, primeiro instanceof Long l ? l : 0L};
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // A missing Bukkit class shows up here as `ClassNotFoundException`, a
            // `ReflectiveOperationException`, so servers without Bukkit simply get {0, 0}.
            return new long[]{0L, 0L};
        }
    }

    @SubscribeEvent
    public static void aoTiqueCodigos(TickEvent.ServerTickEvent event) {
        // Only the END phase counts, so `tiques` rises by exactly one per server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        tiques++;

        MinecraftServer server = event.getServer();

        // Respostas da tela saem mesmo com o motor desligado.
        if (!SAIDAS.isEmpty()) {
            long agora = agora();
            Iterator<Saida> it = SAIDAS.iterator();
            while (it.hasNext()) {
                Saida saida = it.next();
                // Entries that are not yet due stay in the list for a later tick; order in the
                // list does not matter.
                if (saida.quando > agora) {
                    continue;
                }
                // The entry is removed before sending. If the player went offline, the lookup
                // returns null and the reply is discarded, not kept.
                it.remove();
                ServerPlayer destino = server.m_6846_().m_11259_(saida.quem);
                if (destino != null) {
                    CodigosRede.enviar(destino, saida.tipo, saida.json);
                }
            }
        }

        CodigosLivro atual = livro;
        // Everything below needs the engine; only the reply queue runs without it.
        if (atual == null) {
            return;
        }

        // Entregas agendadas no login.
        if (!AGENDA.isEmpty()) {
            Iterator<Map.Entry<UUID, Long>> it = AGENDA.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Long> entrada = it.next();
                // An entry is due once `tiques` reaches its deadline. For example, a login at tick
                // 500 is served at tick 600.
                if (entrada.getValue() > tiques) {
                    continue;
                }
                it.remove();
                ServerPlayer player = server.m_6846_().m_11259_(entrada.getKey());
                if (player != null) {
                    // Passing `avisar` true means that pending items which cannot be paid yet
                    // produce a chat notice with an open button.
                    entregarPendentes(player, true);
                }
            }
        }

        // Uma vez por minuto: tenta de novo a entrega a quem está online com pendência.
        if (tiques % 1200L == 600L) {
            // `comPendencia` returns UUID strings. A malformed one is skipped, and offline players
            // are ignored until a later pass or their next login.
            for (String uuid : atual.comPendencia()) {
                ServerPlayer player;
                try {
                    player = server.m_6846_().m_11259_(UUID.fromString(uuid));
                } catch (RuntimeException e) {
                    continue;
                }
                if (player != null) {
                    // Retries pass `avisar` false, so a player does not get the pending reminder
                    // every minute, only the delivered-count message when something is paid.
                    entregarPendentes(player, false);
                }
            }
        }

        // A cada 5 minutos: atualiza os vistos, grava e faz a manutenção do livro.
        if (tiques % 6000L == 3000L) {
            long agora = agora();
            for (ServerPlayer on : server.m_6846_().m_11314_()) {
                vistos.visto(on.m_20148_().toString(), agora);
            }
            vistosSujos = true;
            // This uses the queued write path, because it runs on the tick thread.
            gravarVistos(false);
            atual.manter();
        }
    }

    /** 72000 tiques = uma hora jogada. */
    private static double horasJogadas(ServerPlayer player) {
        try {
            return player.m_8951_().m_13015_(Stats.f_12988_.m_12902_(Stats.f_144255_)) / 72000.0;
        } catch (RuntimeException e) {
            // -1.0 marks "unknown". `contaNova` treats it as not a new account.
            return -1.0;
        }
    }

    /** Condições avaliadas na hora do resgate; a ausência vem de vistos.json. */
    private static Condicao.Jogador jogador(ServerPlayer p) {
        // The name and time are captured once when the view is built, so every condition checked
        // in a single redemption uses the same instant. Absence and account age are read live from
        // `vistos`.
        return new Condicao.Jogador() {
            private final String uuid = p.m_20148_().toString();
            private final String nome = p.m_36316_().getName();
            private final long t = agora();

            @Override
            public UUID uuid() {
                return p.m_20148_();
            }

            @Override
            public String nome() {
                return nome;
            }

            @Override
            public double diasAusente() {
                // `valeDias` from the current config is passed through to `vistos`.
                return vistos.diasAusente(uuid, t, cfg.retorno.valeDias);
            }

            @Override
            public double diasDeConta() {
                return vistos.diasDeConta(uuid, t);
            }

            @Override
            public double horasJogadas() {
                return CodigosServico.horasJogadas(p);
            }

            @Override
            public boolean permissao(String nomePerm) {
                // Permissão vazia nunca passa.
                return nomePerm != null && !nomePerm.isBlank() && ChampionsPermissoes.exigido(p, nomePerm);
            }

            @Override
            public boolean skript(String providerId, String valor) {
                // The callback is read once into a local, so a concurrent `configurar` cannot swap
                // it between the null check and the call.
                ChampionsCodigosApi.Callback hook = ponte;
                if (hook == null) {
                    return false; // sem ponte a condição não passa
                }
                try {
                    // Only the exact reply "sim" passes; any other text or null fails.
                    return "sim".equals(hook.condicao(nome, uuid, providerId, valor));
                } catch (RuntimeException | LinkageError e) {
                    return false; // ponte com erro: a condição não passa
                }
            }
        };
    }

    /** Ponte de teste: ecoa o pagamento no chat em vez de pagar. */
    private static final class PonteEco implements ChampionsCodigosApi.Callback {
        private final Set<String> pagas = new HashSet<>();

        @Override
        public String pagar(String jogador, String uuid, String chave, String provider, String valor, String qtd, String campanha) {
            if (!pagas.add(chave)) {
                return "ja_pago";
            }
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            // The player is looked up by name, so the reward only appears in chat if that player
            // is online now.
            ServerPlayer player = server == null ? null : server.m_6846_().m_11255_(jogador);
            if (player == null) {
                return "offline";
            }
            if ("item".equals(provider) && valor.startsWith("cheio")) {
                // Item cujo id começa com "cheio" simula inventário cheio.
                pagas.remove(chave);
                return "cheio";
            }
            player.m_213846_(Component.m_237113_("[ponte de teste] +" + qtd + " " + provider + (valor.isEmpty() ? "" : " " + valor))
                    .m_130940_(ChatFormatting.GRAY));
            return "ok";
        }

        @Override
        public String condicao(String jogador, String uuid, String provider, String valor) {
            // Every condition passes under the test bridge.
            return "sim";
        }
    }

    /* =================== Ida e volta com o cliente =================== */

    static void abrirTela(ServerPlayer player, String codigo) {
        // The packet is sent on type 0. A null code becomes empty, so the client opens with an
        // empty field. `ativo` tells the client whether redeeming is possible at all.
        JsonObject obj = new JsonObject();
        obj.addProperty("codigo", codigo == null ? "" : codigo);
        obj.addProperty("pendentes", totalPendente(player.m_20148_().toString()));
        obj.addProperty("ativo", ligada());
        CodigosRede.enviar(player, 0, GSON.toJson(obj));
    }

    /** Tira caracteres de controle e de cor e corta no tamanho máximo. */
    private static String corta(String texto, int max) {
        // Control characters and the section sign are replaced with spaces, and the result is
        // trimmed before it is cut. For example, "  Espada§6X " with max 7 becomes "Espada 6X",
        // which is then cut to "Espada ". A null input gives "".
        String limpo = texto == null ? "" : texto.replaceAll("[\\p{Cntrl}§]", " ").trim();
        return limpo.length() > max ? limpo.substring(0, max) : limpo;
    }

    // Cache das respostas de vitrine da ponte, válido por 5 minutos.
    private record Vitrine(String json, long ate) {}
    /**
     * The key is tipo|valor|lang, so the same reward in another language is cached as a separate
     * entry.
     */
    private static final Map<String, Vitrine> VITRINES = new HashMap<>();

    private static String vitrineDaPonte(ChampionsCodigosApi.Callback hook, String tipo, String valor, String lang) {
        String chave = tipo + "|" + valor + "|" + lang;
        long agora = agora();
        Vitrine hit = VITRINES.get(chave);
        // Entries are checked for expiry only when read. Expired ones stay in the map until they
        // are overwritten or the map is cleared.
        if (hit != null && hit.ate > agora) {
            return hit.json;
        }
        String json = hook.vitrine(tipo, valor, lang);
        // A simple bound: once the map holds more than 600 entries it is cleared entirely before
        // the new one goes in, so no per-entry eviction is needed.
        if (VITRINES.size() > 600) {
            VITRINES.clear();
        }
        // A null answer is cached as "". Both are treated as "no display data" by `vitrine`, which
        // skips null and blank answers alike.
        VITRINES.put(chave, new Vitrine(json == null ? "" : json, agora + 300_000L));
        return json;
    }

    private static JsonArray vitrine(ServerPlayer player, Resgate resgate) {
        JsonArray itens = new JsonArray();
        String lang = CodigosTextos.lingua(player);
        ChampionsCodigosApi.Callback hook = ponte;
        // Builds one client entry per reward. `ok` is true only for items whose state is
        // "ENTREGUE".
        for (Resgate.Item it : resgate.itens) {
            JsonObject item = new JsonObject();
            item.addProperty("tipo", it.r.tipo);
            // Command rewards never send their id, which is the command text, to the client.
            item.addProperty("id", "comando".equals(it.r.tipo) ? "" : it.r.id);
            item.addProperty("qtd", it.r.qtd);
            item.addProperty("ok", "ENTREGUE".equals(it.estado));
            String nome = it.r.nome == null ? "" : it.r.nome;
            String tex = it.r.tex == null ? "" : it.r.tex;
            String enc = "";
            // The bridge is asked only for non-command items that are missing a name or a texture.
            // Values set in the reward itself always win.
            if (hook != null && !"comando".equals(it.r.tipo) && (nome.isEmpty() || tex.isEmpty())) {
                // Nome e textura que faltam vêm da ponte; o texto dela é limpo e cortado.
                try {
                    String bruto = vitrineDaPonte(hook, it.r.tipo, it.r.id, lang);
                    // Answers longer than 12000 characters are ignored. The name is cleaned and
                    // cut to 60 characters and the texture to 200, while `enc` is taken as it is.
                    if (bruto != null && !bruto.isBlank() && bruto.length() <= 12000) {
                        JsonObject b = JsonParser.parseString(bruto).getAsJsonObject();
                        if (nome.isEmpty() && b.has("nome")) nome = corta(b.get("nome").getAsString(), 60);
                        if (tex.isEmpty() && b.has("tex")) tex = corta(b.get("tex").getAsString(), 200);
                        if (b.has("enc")) enc = b.get("enc").getAsString();
                    }
                } catch (RuntimeException | LinkageError e) {
                    // resposta inválida da ponte: fica sem vitrine enriquecida
                }
            }
            item.addProperty("nome", nome);
            item.addProperty("tex", tex);
            // An `enc` longer than 11000 characters is replaced by "", which keeps each entry
            // bounded.
            item.addProperty("enc", enc.length() <= 11000 ? enc : "");
            itens.add(item);
        }
        return itens;
    }

    /**
     * The client view of one redemption, with the enriched reward list from `vitrine`.
     */
    private static JsonObject visao(ServerPlayer player, Resgate r) {
        JsonObject obj = new JsonObject();
        obj.addProperty("id", r.id);
        obj.addProperty("quando", r.quando);
        obj.addProperty("campanha", r.campanha);
        obj.addProperty("mascara", r.mascara);
        obj.addProperty("origem", r.origem);
        obj.add("itens", vitrine(player, r));
        return obj;
    }

    /**
     * Sums the pending reward count of each pending redemption. For example, two redemptions with
     * 2 and 1 undelivered items give 3. With no engine the result is 0.
     */
    private static int totalPendente(String uuid) {
        CodigosLivro atual = livro;
        if (atual == null) {
            return 0;
        }
        int total = 0;
        for (Resgate r : atual.pendentes(uuid)) {
            total += r.pendentes();
        }
        return total;
    }

    private static String jsonResultado(ServerPlayer player, CodigosLivro.Resultado r) {
        JsonObject obj = new JsonObject();
        obj.addProperty("status", r.status.name());
        if (r.status == CodigosLivro.Status.ESPERE) {
            // Milliseconds are rounded up to whole seconds: 1 ms gives 1 s, 1000 ms gives 1 s and
            // 1001 ms gives 2 s, so the client never shows 0 while it must still wait.
            obj.addProperty("esperaS", (r.esperaMs + 999L) / 1000L);
        }
        if (r.condicao != null) {
            // O valor de "perm" e "skript" não vai ao cliente.
            obj.addProperty("cond", r.condicao.tipo);
            // For "perm" and "skript" conditions the value is sent blank, so permission names and
            // bridge arguments stay on the server. Other condition types send their threshold.
            obj.addProperty("valor", !"perm".equals(r.condicao.tipo) && !"skript".equals(r.condicao.tipo) ? r.condicao.valor : "");
        }
        if (r.resgate != null) {
            obj.add("resgate", visao(player, r.resgate));
        }
        obj.addProperty("pendentes", totalPendente(player.m_20148_().toString()));
        return GSON.toJson(obj);
    }

    /**
     * Builds the packet-type-2 history payload from at most `historicoNaTela` redemptions.
     */
    private static String jsonHistorico(ServerPlayer player) {
        JsonObject obj = new JsonObject();
        JsonArray linhas = new JsonArray();
        int bytes = 0;
        CodigosLivro atual = livro;
        if (atual != null) {
            for (Resgate r : atual.historico(player.m_20148_().toString(), cfg.geracao.historicoNaTela)) {
                JsonObject ficha = visao(player, r);
                // The counter adds the length in characters of each serialized entry plus one for
                // the separator. The loop stops at the first entry that would push the total past
                // 30720, so every entry after it is left out too.
                bytes += GSON.toJson(ficha).length() + 1;
                if (bytes > 30_720) {
                    break; // limite de tamanho do pacote
                }
                linhas.add(ficha);
            }
        }
        obj.add("linhas", linhas);
        obj.addProperty("pendentes", totalPendente(player.m_20148_().toString()));
        obj.addProperty("ativo", ligada());
        return GSON.toJson(obj);
    }

    /* =================== Recepção de pacotes do cliente =================== */

    /** Todo pacote do cliente cai aqui, com cota por jogador e limite de tamanho. */
    public static void recebeu(ServerPlayer player, int acao, String json) {
        long agora = agora();
        // The quota check runs before the size and action checks, so oversized or unknown packets
        // also use up the player's allowance.
        Taxa taxa = TAXAS.computeIfAbsent(player.m_20148_(), k -> new Taxa());
        // The window restarts once more than 2000 ms have passed since it began. For example,
        // packets at 0, 100, …, 500 ms are accepted, one at 600 ms is dropped, and one at 2001 ms
        // opens a new window.
        if (agora - taxa.janela > 2_000L) {
            taxa.janela = agora;
            taxa.pacotes = 0;
        }
        if (++taxa.pacotes > 6) {
            return; // no máximo 6 pacotes a cada 2 s
        }
        // Every action takes a JSON string of at most 64 characters. For action 0 that string is
        // the code typed by the player, passed on as it is.
        if (json == null || json.length() > 64) {
            return;
        }

        switch (acao) {
            case 0 -> resgatarDaTela(player, json, agora);

            case 1 -> {
                // History requests are served at most once every 700 ms per player. A refused
                // request neither answers nor moves the timestamp.
                if (agora - taxa.historico < 700L) {
                    return;
                }
                taxa.historico = agora;
                CodigosRede.enviar(player, 2, jsonHistorico(player));
            }

            case 2 -> {
                // A manual "receive" is accepted at most once every 2.5 s. Delivery runs only
                // while the engine is on.
                if (agora - taxa.receber < 2_500L) {
                    return;
                }
                taxa.receber = agora;
                if (ligada()) {
                    entregarPendentes(player, false);
                }
                // Responde com o histórico mesmo com a mecânica desligada.
                CodigosRede.enviar(player, 2, jsonHistorico(player));
            }

            default -> {
                // ação desconhecida: ignorada
            }
        }
    }

    /**
     * Only queued redemption results (type 1) count; other queued types do not block a new
     * redemption.
     */
    private static boolean temSaida(UUID who) {
        for (Saida saida : SAIDAS) {
            if (saida.quem.equals(who) && saida.tipo == 1) {
                return true;
            }
        }
        return false;
    }

    private static void resgatarDaTela(ServerPlayer player, String codigo, long agora) {
        // Uma resposta de resgate por vez na fila de cada jogador.
        if (temSaida(player.m_20148_())) {
            return;
        }
        // The redemption, with its payment and audit, happens at once. Only the reply to the
        // client is delayed.
        CodigosLivro.Resultado r = resgatar(player, codigo, agora);
        // A resposta sai com atraso fixo mais um sorteio.
        int espera = cfg.resposta.atrasoMs + (cfg.resposta.sorteioMs > 0 ? SORTE.nextInt(cfg.resposta.sorteioMs + 1) : 0);
        SAIDAS.add(new Saida(player.m_20148_(), agora + espera, 1, jsonResultado(player, r)));
    }

    private static CodigosLivro.Resultado resgatar(ServerPlayer player, String codigo, long agora) {
        CodigosLivro motor = livro;
        // A book that is loaded but switched off still answers as unavailable.
        if (motor == null || !ligada()) {
            return CodigosLivro.indisponivel();
        }
        // Along with the player view and the code, the engine gets the connection address string,
        // whether the account counts as new, the current time and `PAGADOR` for immediate payout.
        CodigosLivro.Resultado r = motor.resgatar(jogador(player), player.m_9239_(), contaNova(player), codigo, agora, PAGADOR);
        // The engine decides when server-wide failed attempts have tripped the global brake; this
        // class only raises the alarm.
        if (r.alertaGlobal) {
            alertarStaff(player.m_20194_());
        }
        if (r.status == CodigosLivro.Status.SUCESSO && r.resgate != null) {
            depoisDoResgate(player, r.resgate);
        }
        return r;
    }

    private static void depoisDoResgate(ServerPlayer player, Resgate resgate) {
        // The bridge gets the redemption details and the rewards flattened to text. A failure in
        // its hook is logged but does not undo the redemption.
        ChampionsCodigosApi.Callback hook = ponte;
        if (hook != null) {
            List<Recompensa> recompensas = new ArrayList<>();
            for (Resgate.Item it : resgate.itens) {
                recompensas.add(it.r);
            }
            try {
                hook.resgatado(resgate.nome, resgate.uuid, resgate.campanha, resgate.tipo, resgate.mascara,
                        Recompensa.texto(recompensas), resgate.id);
            } catch (RuntimeException | LinkageError e) {
                LOG.warn("[Codigos] o gancho 'resgatado' da ponte falhou: {}", e.toString());
            }
        }
        // Each online player receives the announcement in their own language, using the simpler
        // text when the redemption has no campaign.
        if (resgate.anunciar && player.m_20194_() != null) {
            for (ServerPlayer on : player.m_20194_().m_6846_().m_11314_()) {
                on.m_213846_(prefixo(true)
                        .m_7220_(Component.m_237113_(resgate.campanha.isEmpty()
                                ? CodigosTextos.t(on, "codigos.chat.anuncio.simples", resgate.nome)
                                : CodigosTextos.t(on, "codigos.chat.anuncio", resgate.nome, resgate.campanha))
                                .m_130940_(ChatFormatting.WHITE)));
            }
        }
    }

    private static void alertarStaff(MinecraftServer server) {
        // The warning is always logged. The chat alert below is optional.
        LOG.warn("[Codigos] ALERTA: muitas tentativas inválidas de código no servidor inteiro. Freio puxado por {} min (1 tentativa por jogador a cada {} s). Veja a auditoria.",
                cfg.antichute.globalFreioMin, cfg.antichute.globalIntervalo);
        if (!cfg.antichute.alertarStaff || server == null) {
            return;
        }
        MutableComponent aviso = prefixo(false)
                .m_7220_(Component.m_237113_("[Códigos] Muitas tentativas inválidas no servidor: freio puxado por "
                        + cfg.antichute.globalFreioMin + " min. /codigosadmin status").m_130940_(ChatFormatting.YELLOW));
        for (ServerPlayer on : server.m_6846_().m_11314_()) {
            // Only online players who pass the staff check for the configured admin permission
            // receive the message.
            if (ChampionsPermissoes.staff(on, cfg.permissoes.admin, 2)) {
                on.m_213846_(aviso);
            }
        }
    }

    private static boolean contaNova(ServerPlayer player) {
        double h = horasJogadas(player);
        // Unknown play time (-1.0) never counts as new. For example, with `contaNovaHoras` 2, an
        // account with 1.5 hours counts as new and one with 2.0 does not.
        return h >= 0.0 && h < cfg.antichute.contaNovaHoras;
    }

    /**
     * Returns the payout status string the engine records: "offline" when there is no server, the
     * stored UUID is malformed or the player is not online, and otherwise the command or bridge
     * result.
     */
    private static String pagarAgora(Resgate r, int idx, Recompensa rec) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return "offline";
        }
        ServerPlayer player;
        try {
            player = server.m_6846_().m_11259_(UUID.fromString(r.uuid));
        } catch (RuntimeException e) {
            return "offline";
        }
        if (player == null) {
            return "offline";
        }
        String nickLive = player.m_36316_().getName();

        if ("comando".equals(rec.tipo)) {
            // Só nomes válidos entram no comando.
            if (!nickLive.matches("[A-Za-z0-9_]{3,16}")) {
                return "nome_invalido";
            }
            // The {jogador} and {uuid} placeholders in the reward id are replaced, then the
            // command runs with the server's own command source. "ok" is returned without looking
            // at the command's outcome.
            String cmd = rec.id.replace("{jogador}", nickLive).replace("{uuid}", r.uuid);
            server.m_129892_().m_230957_(server.m_129893_().m_81324_(), cmd);
            return "ok";
        }

        ChampionsCodigosApi.Callback hook = ponte;
        if (hook == null) {
            return "sem_ponte";
        }
        // `r.chave(idx)` gives the bridge a key for each item, so it can recognise a repeat, as
        // the test bridge does with "ja_pago". A null reply becomes "sem_resposta".
        return Optional.ofNullable(hook.pagar(nickLive, r.uuid, r.chave(idx), rec.tipo, rec.id, rec.qtd, r.campanha))
                .orElse("sem_resposta");
    }

    /**
     * Adapts `pagarAgora` to the engine's `Pagador` interface. The same instance is used for
     * redemptions, scheduled deliveries and awards.
     */
    private static final CodigosLivro.Pagador PAGADOR = new CodigosLivro.Pagador() {
        @Override
        public String pagar(Resgate r, int idx, Recompensa rec) {
            return CodigosServico.pagarAgora(r, idx, rec);
        }

        // Pronto quando o jogador está online com nome válido.
        @Override
        public boolean pronto(Resgate r, int idx, Recompensa rec) {
            // Applies the same online and name checks as `pagarAgora`, so an item whose payout
            // would certainly fail for those reasons reports as not ready.
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            try {
                ServerPlayer player = server == null ? null : server.m_6846_().m_11259_(UUID.fromString(r.uuid));
                return player != null && player.m_36316_().getName().matches("[A-Za-z0-9_]{3,16}");
            } catch (RuntimeException e) {
                return false;
            }
        }
    };

    /** Tenta pagar tudo que está na fila; devolve quantas saíram. */
    static int entregarPendentes(ServerPlayer player, boolean avisar) {
        CodigosLivro motor = livro;
        if (motor == null) {
            return 0;
        }
        String uuid = player.m_20148_().toString();
        List<Resgate> pendentes = motor.pendentes(uuid);
        if (pendentes.isEmpty()) {
            return 0;
        }
        int pagas = 0;
        long agora = agora();
        // A payout failure for one redemption does not stop the loop; the remaining redemptions
        // are still tried.
        for (Resgate r : pendentes) {
            pagas += motor.pagar(r, PAGADOR, agora);
        }
        int restantes = 0;
        // The pending list is fetched again after paying, so `restantes` counts only items that
        // are still unpaid.
        for (Resgate r : motor.pendentes(uuid)) {
            restantes += r.pendentes();
        }
        if (pagas > 0) {
            player.m_213846_(prefixo(true).m_7220_(
                    Component.m_237113_(CodigosTextos.t(player, "codigos.chat.entregue", pagas)).m_130940_(ChatFormatting.WHITE)));
        }
        // The reminder with the clickable button appears only when the caller asks for it and the
        // config allows it.
        if (restantes > 0 && avisar && cfg.entrada.avisarPendentes) {
            player.m_213846_(prefixo(false)
                    .m_7220_(Component.m_237113_(CodigosTextos.t(player, "codigos.chat.pendente", restantes) + " ").m_130940_(ChatFormatting.WHITE))
                    .m_7220_(botaoAbrir(player, "")));
        }
        return pagas;
    }

    /** O [!] do prefixo: verde para entrega, azul para aviso. */
    private static MutableComponent prefixo(boolean entregou) {
        // The three parts are bold: white brackets around a green or aqua exclamation mark.
        return Component.m_237113_("[").m_130944_(ChatFormatting.WHITE, ChatFormatting.BOLD)
                .m_7220_(Component.m_237113_("!").m_130944_(entregou ? ChatFormatting.GREEN : ChatFormatting.AQUA, ChatFormatting.BOLD))
                .m_7220_(Component.m_237113_("] ").m_130944_(ChatFormatting.WHITE, ChatFormatting.BOLD));
    }

    /** Botão clicável que roda /codigo. */
    private static MutableComponent botaoAbrir(ServerPlayer player, String args) {
        // With empty `args` the button runs plain "/codigo". Otherwise the arguments follow after
        // a space.
        String cmd = args.isEmpty() ? "/codigo" : "/codigo " + args;
        return Component.m_237113_(CodigosTextos.t(player, "codigos.chat.abrir"))
                .m_130948_(Style.f_131099_
                        .m_131140_(ChatFormatting.GOLD).m_131136_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237113_(CodigosTextos.t(player, "codigos.chat.abrir.dica")))));
    }

    /**
     * Sends the redemption on packet type 3 together with the new pending count, then a chat line
     * with a button. An empty campaign shows "Champions".
     */
    static void avisarPremio(ServerPlayer player, Resgate r) {
        JsonObject obj = new JsonObject();
        obj.addProperty("status", "SUCESSO");
        obj.add("resgate", visao(player, r));
        obj.addProperty("pendentes", totalPendente(player.m_20148_().toString()));
        CodigosRede.enviar(player, 3, GSON.toJson(obj));
        player.m_213846_(prefixo(true)
                .m_7220_(Component.m_237113_(CodigosTextos.t(player, "codigos.chat.premio",
                        r.campanha.isEmpty() ? "Champions" : r.campanha) + " ").m_130940_(ChatFormatting.WHITE))
                .m_7220_(botaoAbrir(player, "")));
    }

    /** Anuncia no chat um código público válido, com link clicável. */
    static String anunciarLink(MinecraftServer server, String codigoId, String admin) {
        CodigosLivro motor = livro;
        if (motor == null || !ligada()) {
            return "a mecânica está desligada";
        }
        CodigoDef def = motor.ver(codigoId);
        if (def == null) {
            return "não achei '" + codigoId + "'";
        }
        if (!def.publico() || def.texto.isEmpty()) {
            return "só código PÚBLICO de campanha pode ser anunciado com link (lote e pessoal nunca vão ao chat)";
        }
        // `valeEm` decides with the current time whether the code is active and inside its start
        // and end dates.
        if (!def.valeEm(agora())) {
            return "esse código não está valendo agora (desligado, não começou ou expirou)";
        }
        // Each player gets the text in their own language. The gold label shows the formatted
        // code, and clicking it runs "/codigo <text>".
        for (ServerPlayer alvo : server.m_6846_().m_11314_()) {
            alvo.m_213846_(prefixo(true)
                    .m_7220_(Component.m_237113_((def.campanha.isEmpty()
                            ? CodigosTextos.t(alvo, "codigos.chat.link.simples")
                            : CodigosTextos.t(alvo, "codigos.chat.link", def.campanha)) + " ")
                            .m_130940_(ChatFormatting.WHITE))
                    .m_7220_(Component.m_237113_("[" + CodigoTexto.exibirCampo(def.texto) + "]")
                            .m_130948_(Style.f_131099_
                                    .m_131140_(ChatFormatting.GOLD).m_131136_(true)
                                    .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/codigo " + def.texto))
                                    .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(CodigosTextos.t(alvo, "codigos.chat.link.dica")))))));
        }
        // The audit entry records how many players were online when the link went out.
        motor.auditarAdmin(agora(), "anunciar_link", admin, "codigo", def.id, "online", server.m_6846_().m_11309_());
        return "";
    }

    /**
     * `nickSaida` is an out parameter of at least one element and receives the resolved name. The
     * method returns null for null, blank or unknown input, or when there is no server.
     */
    static UUID acharJogador(MinecraftServer server, String entrada, String[] nickSaida) {
        if (entrada == null || entrada.isBlank() || server == null) {
            return null;
        }
        try {
            // A valid UUID is always accepted, even for a player who is offline. Their name is
            // then left as "".
            UUID uuid = UUID.fromString(entrada.trim());
            ServerPlayer p = server.m_6846_().m_11259_(uuid);
            nickSaida[0] = p == null ? "" : p.m_36316_().getName();
            return uuid;
        } catch (IllegalArgumentException naoUuid) {
            // A name is matched against online players first, then against the profile cache, so
            // offline players who have joined before can still be found.
            ServerPlayer online = server.m_6846_().m_11255_(entrada.trim());
            if (online != null) {
                nickSaida[0] = online.m_36316_().getName();
                return online.m_20148_();
            }
            // Fora do servidor: procura no cache de perfis.
            try {
                Optional<GameProfile> perfil = server.m_129927_() == null
                        ? Optional.empty() : server.m_129927_().m_10996_(entrada.trim());
                if (perfil.isPresent()) {
                    nickSaida[0] = perfil.get().getName();
                    return perfil.get().getId();
                }
            } catch (RuntimeException ignorada) {
            }
            return null;
        }
    }

    /**
     * Returns null on a parse error and writes the reason into `erro`. Dates are read in `fuso()`
     * relative to now.
     */
    static CodigoOpcoes opcoes(String texto, StringBuilder erro) {
        return CodigoOpcoes.ler(texto, fuso(), agora(), erro);
    }

    /**
     * True if any reward in the options is of type "comando".
     */
    static boolean temComando(CodigoOpcoes op) {
        for (Recompensa r : op.recompensas) {
            if ("comando".equals(r.tipo)) {
                return true;
            }
        }
        return false;
    }

    private static String semLivro() {
        // Keeps the "erro:" prefix convention of the public methods and prefers the recorded
        // `problema` over a generic message.
        return "erro:" + (problema.isEmpty() ? "a mecânica de códigos está desligada" : problema);
    }

    /* =================== Fachada pública =================== */

    public static String apiCriar(String id, String texto, String origem) {
        CodigosLivro motor = livro;
        if (motor == null) {
            return semLivro();
        }
        StringBuilder erro = new StringBuilder();
        CodigoOpcoes op = opcoes(texto, erro);
        if (op == null) {
            return "erro:" + erro;
        }
        try {
            CodigoDef def = motor.criarPublico(id, op, "api:" + origem, agora());
            return "ok:" + def.id;
        } catch (CodigosLivro.Recusa r) {
            return "erro:" + r.getMessage();
        }
    }

    public static List<String> apiGerarLote(int quantos, String texto, String origem) {
        // Reset at entry, so after an empty result `ultimoErro()` always describes this call.
        ultimoErro = "";
        CodigosLivro motor = livro;
        if (motor == null) {
            // The "erro:" prefix is stripped, because `ultimoErro` holds only the reason.
            ultimoErro = semLivro().substring("erro:".length());
            return List.of();
        }
        StringBuilder erro = new StringBuilder();
        CodigoOpcoes op = opcoes(texto, erro);
        if (op == null) {
            ultimoErro = erro.toString();
            return List.of();
        }
        // A batch needs an id, which is later used as the export file key.
        if (op.id.isEmpty()) {
            ultimoErro = "faltou id=<nome do lote>";
            return List.of();
        }
        try {
            return motor.gerarLote(quantos, op, "api:" + origem, agora());
        } catch (CodigosLivro.Recusa r) {
            ultimoErro = r.getMessage();
            return List.of();
        }
    }

    /** Gera o lote e grava o arquivo de exportação. */
    public static String apiGerarLoteArquivo(int quantos, String texto, String origem) {
        List<String> codigos = apiGerarLote(quantos, texto, origem);
        if (codigos.isEmpty()) {
            return "erro:" + ultimoErro;
        }
        // The options are parsed again only to recover the batch id for the export; the errors of
        // this second parse are discarded.
        return exportarNovo(opcoes(texto, new StringBuilder()).id, codigos, "api:" + origem);
    }

    static String exportarNovo(String loteId, List<String> codigos, String origem) {
        CodigosLivro motor = livro;
        // A batch removed between generation and export answers "erro:lote sumiu".
        CodigoDef def = motor == null ? null : motor.ver(loteId);
        if (def == null) {
            return "erro:lote sumiu";
        }
        try {
            Path arquivo = arquivos.exportar(loteId, def.campanha, codigos,
                    "Recompensas: " + Recompensa.texto(def.recompensas) + ". Gerado por " + origem + ".", fuso());
            // Success is audited with the code count and the file name.
            motor.auditarAdmin(agora(), "exportar", origem, "codigo", loteId, "quantos", codigos.size(),
                    "arquivo", arquivo.getFileName().toString());
            return "ok:" + loteId + ":" + arquivo.getFileName();
        } catch (IOException | RuntimeException e) {
            // Sem arquivo de exportação, o lote é desfeito.
            try {
                // The batch is deleted so that no codes exist without their export file. A refusal
                // to delete is ignored, and the message still reports the batch as undone.
                motor.apagar(loteId, origem + " (exportação falhou)", agora());
            } catch (CodigosLivro.Recusa mal) {
                // recusa ao apagar: ignorada
            }
            return "erro:não consegui gravar o arquivo de exportação; o lote foi desfeito (" + e.getMessage() + ")";
        }
    }

    /**
     * Exports the single text of a public code. Unlike batches, nothing is undone when the write
     * fails.
     */
    static String exportarNovoPublico(CodigoDef def, String admin) {
        try {
            Path arquivo = arquivos.exportar(def.id, def.campanha, List.of(def.texto),
                    "Código público. Recompensas: " + Recompensa.texto(def.recompensas) + ". Exportado por " + admin + ".", fuso());
            livro.auditarAdmin(agora(), "exportar", admin, "codigo", def.id, "quantos", 1, "arquivo", arquivo.getFileName().toString());
            return "ok:" + arquivo.getFileName();
        } catch (IOException | RuntimeException e) {
            return "erro:não consegui gravar o arquivo (" + e.getMessage() + ")";
        }
    }

    /**
     * Synchronized together with `iniciar`, so a rotation cannot overlap another change to the key
     * file.
     */
    static synchronized String rotacionarSegredo(String admin) {
        CodigosLivro motor = livro;
        if (motor == null) {
            return semLivro();
        }
        CodigosCripto cripto = motor.cripto();
        String de = cripto.atual();
        // `rotacionar` adds a new key and makes it current in memory; the old key `de` stays
        // available.
        String nova = cripto.rotacionar();
        try {
            arquivos.gravarSegredos(cripto.segredos());
        } catch (IOException | RuntimeException e) {
            // Sem gravar no disco, desfaz a rotação.
            cripto.segredos().chaves.remove(nova);
            cripto.segredos().atual = de;
            return "erro:não consegui gravar codigos-segredo.json; nada mudou";
        }
        motor.auditarAdmin(agora(), "segredo_rotacionar", admin, "de", de, "para", nova);
        return "ok:" + nova;
    }

    static synchronized String aposentarSegredo(String chave, String admin) {
        CodigosLivro motor = livro;
        if (motor == null) {
            return semLivro();
        }
        CodigosCripto cripto = motor.cripto();
        // The key in use cannot be retired, because new codes would depend on it.
        if (chave.equals(cripto.atual())) {
            return "erro:essa é a chave em uso; rotacione antes";
        }
        String segredo = cripto.segredos().chaves.get(chave);
        if (segredo == null) {
            return "erro:não há chave viva com esse nome";
        }
        // Counts the definitions bound to this key before retiring it. The count goes into the
        // audit and the reply.
        int tocados = 0;
        for (CodigoDef d : motor.listar()) {
            if (chave.equals(d.chave)) {
                tocados++;
            }
        }
        cripto.aposentar(chave);
        try {
            arquivos.gravarSegredos(cripto.segredos());
        } catch (IOException | RuntimeException e) {
            // Sem gravar no disco, desfaz a aposentadoria.
            cripto.segredos().aposentadas.remove(chave);
            cripto.segredos().chaves.put(chave, segredo);
            return "erro:não consegui gravar codigos-segredo.json; nada mudou";
        }
        motor.auditarAdmin(agora(), "segredo_aposentar", admin, "chave", chave, "codigos", tocados);
        return "ok:" + tocados;
    }

    /**
     * Creates a personal code batch for a player found by UUID or name, including offline players
     * in the profile cache.
     */
    public static String apiGerarPessoal(String alvo, String texto, String origem) {
        CodigosLivro motor = livro;
        if (motor == null) {
            return semLivro();
        }
        StringBuilder erro = new StringBuilder();
        CodigoOpcoes op = opcoes(texto, erro);
        if (op == null) {
            return "erro:" + erro;
        }
        if (op.id.isEmpty()) {
            return "erro:faltou id=<nome do lote pessoal>";
        }
        String[] nick = new String[]{""};
        UUID uuid = acharJogador(ServerLifecycleHooks.getCurrentServer(), alvo, nick);
        if (uuid == null) {
            return "erro:não achei o jogador '" + alvo + "'";
        }
        try {
            return motor.gerarPessoal(uuid, nick[0], op, "api:" + origem, agora());
        } catch (CodigosLivro.Recusa r) {
            return "erro:" + r.getMessage();
        }
    }

    /** Premiar sem pedido (sem deduplicação). */
    public static String apiPremiar(String destinos, String recompensas, String rotulo, String origem) {
        // Delegates with an empty request id.
        return apiPremiar("", destinos, recompensas, rotulo, origem);
    }

    public static double apiDiasAusente(String alvo) {
        String[] nick = new String[]{""};
        UUID uuid = acharJogador(ServerLifecycleHooks.getCurrentServer(), alvo, nick);
        // Returns -1.0 when the player cannot be resolved. Otherwise `vistos` gives the days since
        // last seen.
        return uuid == null ? -1.0 : vistos.diasAusente(uuid.toString(), agora(), cfg.retorno.valeDias);
    }

    /** Premia um jogador; um pedido já atendido devolve o resgate anterior. */
    public static String apiPremiar(String pedido, String destinos, String recompensas, String rotulo, String origem) {
        CodigosLivro motor = livro;
        if (motor == null) {
            return semLivro();
        }
        String pedidoLimpo = pedido == null ? "" : pedido.trim();
        // Longer request ids are refused before any lookup. The value is trimmed, so surrounding
        // spaces do not create a different request.
        if (pedidoLimpo.length() > 80) {
            return "erro:pedido longo demais";
        }
        // A request that was already served returns its old redemption id before the rewards are
        // parsed, so a repeat with different rewards still answers "repetido:".
        Resgate feito = motor.doPedido(pedidoLimpo);
        if (feito != null) {
            return "repetido:" + feito.id;
        }
        StringBuilder erro = new StringBuilder();
        List<Recompensa> list = Recompensa.ler(recompensas, erro);
        if (list == null) {
            return "erro:" + erro;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        String[] nick = new String[]{""};
        // `server` is non-null past this point, because `acharJogador` returns null without one.
        UUID uuid = acharJogador(server, destinos, nick);
        if (uuid == null) {
            return "erro:não achei o jogador '" + destinos + "'";
        }
        try {
            // The label is cleaned and cut to 48 characters, and `PAGADOR` tries to pay at once.
            // Anything unpaid stays pending for later delivery.
            Resgate r = motor.premiar(uuid, nick[0], list, rotulo == null ? "" : corta(rotulo, 48), origem,
                    pedidoLimpo, agora(), PAGADOR);
            // Only an online recipient gets the screen packet and chat notice now. Offline players
            // see the award through the pending delivery at login.
            ServerPlayer on = server.m_6846_().m_11259_(uuid);
            if (on != null) {
                avisarPremio(on, r);
            }
            return "ok:" + r.id;
        } catch (CodigosLivro.Recusa r) {
            return "erro:" + r.getMessage();
        }
    }

    public static String apiResgatar(String nick, String codigo) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // The player must be online under exactly that name; otherwise the answer is "ERRO".
        ServerPlayer on = server == null || nick == null ? null : server.m_6846_().m_11255_(nick);
        if (on == null) {
            return "ERRO";
        }
        // Unlike the screen path, there is no one-in-flight check and no delayed reply. The result
        // name is returned at once and a successful redemption is announced to the player.
        CodigosLivro.Resultado r = resgatar(on, codigo == null ? "" : codigo, agora());
        if (r.status == CodigosLivro.Status.SUCESSO && r.resgate != null) {
            avisarPremio(on, r.resgate);
        }
        return r.status.name();
    }

    public static String apiLigar(String codigoId, boolean ligar, String origem) {
        CodigosLivro motor = livro;
        if (motor == null) {
            return semLivro();
        }
        try {
            // Returns "ok:" followed by the book's answer, or "erro:" with the refusal.
            return "ok:" + motor.ligar(codigoId, ligar, "api:" + origem, agora());
        } catch (CodigosLivro.Recusa r) {
            return "erro:" + r.getMessage();
        }
    }

    /** JSON plano da definição, campo a campo. */
    static JsonObject infoJson(CodigoDef d) {
        // `entradas` is the number of entries, not the entries themselves, and rewards and
        // conditions are given in their text form.
        JsonObject o = new JsonObject();
        o.addProperty("id", d.id);
        o.addProperty("tipo", d.tipo);
        o.addProperty("campanha", d.campanha);
        o.addProperty("ativo", d.ativo);
        o.addProperty("inicio", d.inicio);
        o.addProperty("fim", d.fim);
        o.addProperty("maxUsos", d.maxUsos);
        o.addProperty("porJogador", d.porJogador);
        o.addProperty("porIp", d.porIp);
        o.addProperty("entradas", d.entradas.size());
        o.addProperty("entradasUsadas", d.entradasUsadas());
        o.addProperty("usos", d.usosTotais());
        o.addProperty("recompensas", Recompensa.texto(d.recompensas));
        o.addProperty("condicoes", Condicao.texto(d.condicoes));
        return o;
    }

    /** Texto vazio = código que não existe. */
    public static String apiInfo(String codigoId) {
        CodigosLivro motor = livro;
        CodigoDef def = motor == null || codigoId == null ? null : motor.ver(codigoId);
        // An unknown id, a null id or no engine all give "".
        return def == null ? "" : GSON.toJson(infoJson(def));
    }

    /** Ids de todos os códigos e lotes. */
    public static List<String> apiListar() {
        CodigosLivro motor = livro;
        // Returns an empty list when no engine is loaded.
        List<String> ids = new ArrayList<>();
        if (motor != null) {
            for (CodigoDef def : motor.listar()) {
                ids.add(def.id);
            }
        }
        return ids;
    }

    public static String apiEstatistica(String codigoId) {
        CodigosLivro motor = livro;
        // Returns "" without an engine or id; otherwise the engine's statistics serialized as
        // JSON.
        return motor == null || codigoId == null ? "" : GSON.toJson(motor.estatistica(codigoId, true));
    }

    public static int apiPendentes(String nick) {
        String[] n = new String[]{""};
        UUID uuid = acharJogador(ServerLifecycleHooks.getCurrentServer(), nick, n);
        CodigosLivro motor = livro;
        // Counts pending redemptions, not the individual rewards that `totalPendente` sums. It
        // returns 0 for unknown players or with no engine.
        return uuid == null || motor == null ? 0 : motor.pendentes(uuid.toString()).size();
    }

    /** Tenta entregar agora as pendências de um jogador online. */
    public static int apiReceber(String nick) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer on = server == null || nick == null ? null : server.m_6846_().m_11255_(nick);
        // Returns 0 for an offline player or an engine that is off. Otherwise it delivers without
        // the reminder message.
        return on == null || !ligada() ? 0 : entregarPendentes(on, false);
    }

    public static boolean apiAbrir(String nick) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer on = server == null || nick == null ? null : server.m_6846_().m_11255_(nick);
        if (on == null) {
            return false;
        }
        // The screen opens even with the engine off; the `ativo` flag in the payload tells the
        // client.
        abrirTela(on, "");
        return true;
    }
}
