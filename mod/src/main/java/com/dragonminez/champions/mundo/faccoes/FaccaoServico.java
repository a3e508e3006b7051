/*
 * Runs the faction mode on the server. Players pick the Z side, the Freeza side or stay neutral,
 * then progress weekly and daily contracts, earn insignias, reputation and ranks, and push a
 * signed influence value for each sector. A once-per-second step, gated from the server tick,
 * rolls the day and week counters, credits moving players inside sectors and, in "janela" mode,
 * switches region PvP by console command, marking it on only after the flag reads back. Kills feed
 * the "matar" contracts, and page actions reach acao, which answers with estado as JSON. Accounts
 * and sector states sit in static maps shared with BandeirasServico and are written to the data
 * file when the dirty flag is set.
 */
package com.dragonminez.champions.mundo.faccoes;

import com.dbchampions.core.api.ChampionsProtectionApi;
import com.dragonminez.champions.api.mundo.ChampionsFaccaoLojaApi;
import com.dragonminez.champions.arquivos.ConfigDoDono;
import com.dragonminez.champions.bosses.config.PontosPublicos;
import com.dragonminez.champions.cosmos.ChampionsCosmosDominion;
import com.dragonminez.champions.cosmos.CosmosBodyDefinition;
import com.dragonminez.champions.eventos.AgendaEventos;
import com.dragonminez.champions.mundo.MundoArquivos;
import com.dragonminez.champions.mundo.MundoConfig;
import com.dragonminez.champions.mundo.MundoServico;
import com.dragonminez.champions.mundo.MundoTab;
import com.dragonminez.champions.mundo.legado.LegadoServico;
import com.dragonminez.champions.mundo.nucleo.BandeirasRegras;
import com.dragonminez.champions.mundo.nucleo.InfluenciaGuerra;
import com.dragonminez.champions.mundo.nucleo.RelogioReal;
import com.dragonminez.champions.mundo.nucleo.TrocaFaccao;
import com.dragonminez.champions.mundo.rede.MundoEstadoS2C;
import com.dragonminez.champions.mundo.universos.CandidaturaServico;
import com.dragonminez.champions.mundo.universos.UniversoServico;
import com.dragonminez.champions.titulos.api.ChampionsTitulosApi;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.quest.QuestAvailabilityChecker;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Facções (Z e Freeza): escolha de lado, contratos, influência sobre os setores,
 * a loja de insígnias e o PvP da Operação via WorldGuard.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class FaccaoServico {

    /**
     * Time zone for the day, the week and the Operation windows; dia and semana shift it back four
     * hours, so a new day starts at 04:00 local time.
     */
    private static final ZoneId BRT = ZoneId.of("America/Sao_Paulo");
    /**
     * Pretty-printed output is used for the config file written back by gravarConfig and for the
     * admin JSON; salvar writes the data file with plain toString instead.
     */
    private static final Gson GSON =
            new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Side codes stored in Conta.f; an empty string means neutral.
     */
    public static final String Z = "z";
    public static final String F = "freeza";

    /**
     * Replaced whole on each successful load or reload; normalizar then fills its null fields so
     * later code can read them without checks.
     */
    private static Config cfg = new Config();
    /**
     * Accounts keyed by player id, created lazily by contaCriar, acao, estado and admin, written
     * by salvar and replaced wholesale by carregar.
     */
    private static final Map<UUID, Conta> CONTAS = new HashMap<>();
    /**
     * Influence state per sector id. Outside carregar, entries are only ever added, so a sector
     * that leaves the pool keeps its stored value.
     */
    private static final Map<String, EstadoSetor> SETORES = new HashMap<>();
    /**
     * Last day and last week for which decay and the weekly reset ran; -1 means none yet, so the
     * first processed second only records the period and does not decay anything.
     */
    private static long diaProcessado = -1;
    private static long semanaProcessada = -1;
    /**
     * Sector ids whose PvP was confirmed on by reading the region flag back; the tick and
     * pvpAtivoEm compare against this set.
     */
    private static final Set<String> PVP_LIGADO = new HashSet<>();

    private static MinecraftServer server;
    private static int ticks;
    /**
     * Dirty flag, set by every mutation and cleared only when salvar writes successfully; segundo
     * saves at most once a minute while it is set.
     */
    private static boolean sujo;

    // Conta em milissegundos reais, não em ticks.
    private static final RelogioReal RELOGIO = new RelogioReal(1000);
    /**
     * Counts processed seconds even while the module is off; it drives the ten-second influence
     * step and the one-minute save.
     */
    private static long segundos;
    /**
     * Comando de PvP aguardando confirmação: depois do comando, a flag pvp da
     * região é lida; se não bater até o prazo, o setor registra falha.
     */
    private static final Map<String, Conferindo> CONFERINDO = new HashMap<>();
    /**
     * Last failure reason per sector. It lets a repeated reason be logged only once, and
     * statusTexto shows it.
     */
    private static final Map<String, String> ERRO_SETOR = new HashMap<>();
    /**
     * Claim or clan-domain warning per sector from validarSetor, refreshed each time preparar
     * runs.
     */
    private static final Map<String, String> AVISO_SETOR = new HashMap<>();
    /**
     * Earliest wall-clock time in ms for another PvP switch attempt after a failure; segundo skips
     * the sector until then.
     */
    private static final Map<String, Long> TENTAR_EM = new HashMap<>();
    /** PvP forçado pelo admin, com prazo; fora dele vale o horário. */
    private static final Map<String, Forcado> FORCADO = new HashMap<>();
    /**
     * False until preparar runs with the module on. It is reset when the module is off or the
     * config reloads, so the next enabled second validates the boxes again.
     */
    private static boolean preparado;
    /**
     * Time of the last logged tick failure, used to limit that error log to one entry per minute.
     */
    private static long ultimoErroTick;
    /** Resposta da agenda por setor e início de janela. */
    private static final Map<String, Boolean> VAGA_OPERACAO =
            new ConcurrentHashMap<>();
    /** Vazio quando o faccoes.json carregou; a mensagem de erro quando não. */
    public static volatile String ultimoErroConfig = "";
    static final String CHAVE_RIFT = "chave_rift";
    /**
     * Piece names for display; the usage text of admin's "peca" case repeats the same list.
     */
    public static final String PECAS_BANDEIRAS = "setores, setorQuente, contratosDiarios, escaramuca, operacao, contribuicao, faixas, semFogoAmigo, marcos, colunas";

    /**
     * Static-only holder with no instances.
     */
    private FaccaoServico() {}

    /**
     * Loads faccoes.json; when the load fails, the previous cfg (the defaults on first start)
     * stays and the error text is kept. It then normalizes cfg, reads the saved data, builds the
     * sector pool and registers the page. carregar runs before montarPool and putIfAbsent, so
     * saved sector values survive and only missing sectors get a fresh state.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void iniciar(ServerStartingEvent e) {
        // Kept static so the tick, PvP commands and tab updates can reach the server. parar clears
        // it, which makes tick and abate return early.
        server = e.getServer();
        var c = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("mundo").resolve("faccoes.json");
        var carga = ConfigDoDono.carregar(c, Config.class, Config::new, GSON);
        // A non-empty error here also makes gravarConfig refuse to overwrite the faulty file.
        ultimoErroConfig = carga.erro();
        if (carga.ok()) cfg = carga.valor();
        normalizar(cfg);
        carregar();
        BandeirasServico.montarPool(cfg);
        for (var s : setores()) SETORES.putIfAbsent(s.id, new EstadoSetor());
        MundoServico.registrarPagina("faccoes", new MundoServico.Pagina() {
            @Override public void abrir(ServerPlayer p) {
                // The page sends nothing while the "faccoes" module is off. acao checks the module
                // switch only for buying and travel.
                if (MundoConfig.ligado("faccoes")) enviar(p);
            }
            @Override public void acao(ServerPlayer p, String acao, String arg) {
                FaccaoServico.acao(p, acao, arg);
            }
        });
    }

    @SubscribeEvent
    public static void parar(ServerStoppingEvent e) {
        // desliga o PvP dos setores ligados antes de salvar
        for (var s : setores()) if (PVP_LIGADO.contains(s.id)) pvp(s, false);
        BandeirasServico.parada();
        salvar();
        // With server null, tick and abate return at once after shutdown.
        server = null;
    }

    // Dia e semana em horário de Brasília, virando às 4h.
    static long dia() {
        // Example: 03:30 local time on a Tuesday still maps to Monday's epoch day; at 04:00 it
        // moves to Tuesday.
        return ZonedDateTime.now(BRT).minusHours(4).toLocalDate().toEpochDay();
    }

    static long semana() {
        var z = ZonedDateTime.now(BRT).minusHours(4);
        // Week key is the ISO week-based year times 100 plus the week number, so week 7 of
        // week-year N gives N*100+7. Keys grow across year ends because week numbers stay below
        // 100.
        return (long) z.get(IsoFields.WEEK_BASED_YEAR) * 100 + z.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
    }

    static long proximoFechamento() {
        return TrocaFaccao.proximoFechamento(ZonedDateTime.now(BRT));
    }

    // ----------------------------------------------------------------- setores

    static boolean operacaoAtiva(Setor s) {
        // With the "operacao" piece on, the banner service owns the window. Otherwise the sector's
        // weekday, start hours and length decide.
        if (cfg.bandeiras.pecas.operacao) return BandeirasServico.janelaAberta(s.id);
        var z = ZonedDateTime.now(BRT);
        if (z.getDayOfWeek().getValue() != s.diaSemana) return false;
        int min = z.getHour() * 60 + z.getMinute();
        for (int h : s.horas) {
            // Example: horas [20, 22] with minutos 60 opens 20:00–20:59 and 22:00–22:59, so at
            // 21:15 nothing matches and the result is false. With overlapping windows the first
            // matching hour wins.
            if (min >= h * 60 && min < h * 60 + s.minutos) {
                // dentro da janela configurada, a agenda de eventos decide se abre
                ZonedDateTime ini = z.withHour(h).withMinute(0).withSecond(0).withNano(0);
                return vagaOperacao(s, ini);
            }
        }
        return false;
    }

    /** Pede vaga na agenda de eventos para a janela que começa em {@code ini}; a resposta fica em cache. */
    static boolean vagaOperacao(Setor s, ZonedDateTime ini) {
        // With the agenda module off, every configured window is granted.
        if (!MundoConfig.ligado("agenda")) return true;
        long iniMs = ini.toInstant().toEpochMilli();
        String chave = s.id + "@" + iniMs;
        Boolean v = VAGA_OPERACAO.get(chave);
        if (v != null) return v;
        // The cache is cleared whole once it passes 64 keys, which bounds its size; a cleared
        // window is asked again on its next check.
        if (VAGA_OPERACAO.size() > 64) VAGA_OPERACAO.clear();
        var vaga = AgendaEventos.pedirVaga(
                AgendaEventos.Tipo.OPERACAO,
                iniMs, Math.max(1, s.minutos) * 60_000L);
        VAGA_OPERACAO.put(chave, vaga.ok());
        // Refusals are cached too, so this line is logged once per window unless the cache was
        // cleared.
        if (!vaga.ok()) MundoServico.LOG.info("[Facções] Operação de {} às {} não abre: a agenda recusou ({})", s.id, ini.toLocalTime(), vaga.motivo());
        return vaga.ok();
    }

    static String proximaOperacao(Setor s) {
        if (cfg.bandeiras.pecas.operacao) return BandeirasServico.proximaJanela(s.id);
        var z = ZonedDateTime.now(BRT);
        // Scans today and the next seven days, which reaches the same weekday a week ahead, and
        // returns the first window that has not ended yet. An open window is therefore returned as
        // itself. The result is empty when diaSemana is outside 1..7 or horas is empty.
        for (int d = 0; d < 8; d++) {
            var dd = z.plusDays(d);
            if (dd.getDayOfWeek().getValue() != s.diaSemana) continue;
            for (int h : s.horas) {
                var ini = dd.withHour(h).withMinute(0).withSecond(0);
                if (ini.plusMinutes(s.minutos).isAfter(z)) return ini.toLocalDateTime().toString();
            }
        }
        return "";
    }

    static boolean janela() {
        // Only "janela" turns on region commands; normalizar maps every other value to "mundo".
        return "janela".equals(cfg.pvpModo);
    }

    /**
     * Time allowed for the region flag to read back the requested value before the attempt counts
     * as failed.
     */
    private static final long PRAZO_CONFERENCIA = 5_000;
    /**
     * Back-off after any failure before the tick tries the same sector again.
     */
    private static final long ATRASO_APOS_FALHA = 60_000;
    /**
     * Pending switch: target state, the command text for logs and audit, and the deadline in ms.
     */
    private record Conferindo(boolean ligar, String cmd, long prazo) {}
    /**
     * Admin override: target state and expiry time in ms.
     */
    private record Forcado(boolean ligar, long ate) {}

    /** Nome do mundo no WorldGuard; cai no wgMundo do setor quando não resolve. */
    private static String mundoWg(Setor s) {
        // Falls back to the sector's configured wgMundo when the dimension cannot be mapped.
        String m = FaccaoWg.mundoDe(server, s.mundo);
        return m != null ? m : s.wgMundo;
    }

    /**
     * Switches region PvP for one sector and does nothing without a server or outside "janela"
     * mode. PVP_LIGADO is changed only later, in conferirPvp.
     */
    private static void pvp(Setor s, boolean ligar) {
        if (server == null || !janela()) return;
        // garante a região antes de mandar o comando
        String mundo = mundoWg(s);
        // A non-empty result names why the region could not be ensured; it counts as a failure and
        // starts the back-off.
        String falta = FaccaoWg.garantirRegiao(mundo, s.wgRegiao, s.x1, s.z1, s.x2, s.z2);
        if (!falta.isEmpty()) {
            falhouPvp(s, falta);
            return;
        }
        // The {mundo} and {regiao} placeholders in the configured template are replaced with this
        // sector's world and region names.
        String cmd = (ligar ? cfg.pvpLigar : cfg.pvpDesligar)
                .replace("{mundo}", mundo)
                .replace("{regiao}", s.wgRegiao);
        try {
            // Runs the command as the server console; a thrown exception counts as a failure, with
            // the command and the exception in the reason.
            server.m_129892_().m_230957_(server.m_129893_().m_81324_(), cmd);
        } catch (RuntimeException ex) {
            falhouPvp(s, "o comando falhou: " + cmd + " (" + ex + ")");
            return;
        }
        // o estado só muda quando a flag lida confirmar
        CONFERINDO.put(s.id, new Conferindo(ligar, cmd, System.currentTimeMillis() + PRAZO_CONFERENCIA));
        conferirPvp(s);
    }

    private static void conferirPvp(Setor s) {
        var k = CONFERINDO.get(s.id);
        if (k == null) return;
        String lido = FaccaoWg.pvpDaRegiao(mundoWg(s), s.wgRegiao);
        // Compares the read flag with "ALLOW" or "DENY" ignoring case. On a match it clears the
        // pending entry, error and back-off, updates PVP_LIGADO and writes an audit entry.
        if ((k.ligar() ? "ALLOW" : "DENY").equalsIgnoreCase(lido)) {
            CONFERINDO.remove(s.id);
            ERRO_SETOR.remove(s.id);
            TENTAR_EM.remove(s.id);
            if (k.ligar()) PVP_LIGADO.add(s.id); else PVP_LIGADO.remove(s.id);
            var o = new JsonObject();
            o.addProperty("setor", s.id);
            o.addProperty("pvp", k.ligar());
            o.addProperty("cmd", k.cmd());
            MundoArquivos.auditar("faccoes", "pvp", o);
        } else if (System.currentTimeMillis() >= k.prazo()) {
            CONFERINDO.remove(s.id);
            falhouPvp(s, "o WorldGuard não confirmou depois de \"" + k.cmd() + "\" (flag lida: " + lido + ")");
        }
    }

    private static void falhouPvp(Setor s, String motivo) {
        // The back-off is renewed on every failure, including repeated reasons.
        TENTAR_EM.put(s.id, System.currentTimeMillis() + ATRASO_APOS_FALHA);
        // put returns the previous reason. If it equals the new one, the reason was already logged
        // and audited, so only the back-off is refreshed; a different reason logs again.
        if (motivo.equals(ERRO_SETOR.put(s.id, motivo))) return; // já avisado esse motivo
        MundoServico.LOG.error("[Facções] o PvP do setor {} NÃO mudou: {}", s.id, motivo);
        var o = new JsonObject();
        o.addProperty("setor", s.id);
        o.addProperty("erro", motivo);
        MundoArquivos.auditar("faccoes", "pvp_falhou", o);
    }

    /**
     * Amostra a caixa do setor atrás de claims e domínios de clã. Devolve um
     * aviso em texto (vazio se a caixa está livre); não bloqueia nada.
     */
    private static String validarSetor(Setor s) {
        // Without a server no check is possible, and the result is an empty warning.
        if (server == null) return "";
        if (FaccaoWg.nivel(server, s.mundo) == null)
            return "a dimensão " + s.mundo + " não existe neste servidor";
        // Corners may be given in any order; they are sorted here.
        int x0 = Math.min(s.x1, s.x2), x1 = Math.max(s.x1, s.x2);
        int z0 = Math.min(s.z1, s.z2), z1 = Math.max(s.z1, s.z2);
        // Sampling step of about a twelfth of the longer side, never below 8 blocks. Example: the
        // default box spans -96..96, which is 192 blocks, so the step is 16 and x and z each take
        // 13 values, giving 169 samples.
        int passo = Math.max(8, Math.max(x1 - x0, z1 - z0) / 12);
        int claims = 0, dominios = 0;
        for (int x = x0; x <= x1; x += passo) for (int z = z0; z <= z1; z += passo) {
            // Every sample is taken at height 64.
            var b = new BlockPos(x, 64, z);
            try {
                if (ChampionsProtectionApi.isProtected(s.mundo, b)) claims++;
            } catch (RuntimeException | LinkageError e) {
                // A failure of the protection API ends the scan with a warning, while a failure of
                // the dominion lookup counts that sample as free.
                return "o Core não respondeu sobre os claims da caixa";
            }
            try {
                CosmosBodyDefinition corpo = ChampionsCosmosDominion.bodyAt(s.mundo, b);
                if (corpo != null && ChampionsCosmosDominion.dominion(corpo.id()) != null) dominios++;
            }
            catch (RuntimeException | LinkageError e) { /* sem resposta = livre */ }
        }
        if (claims == 0 && dominios == 0) return "";
        // Example: 3 claims and no domains give "a caixa tem claim: mude o setor"; both kinds join
        // with " e ".
        return "a caixa tem " + (claims > 0 ? "claim" : "") + (claims > 0 && dominios > 0 ? " e " : "")
                + (dominios > 0 ? "domínio de clã" : "") + ": mude o setor";
    }

    /** Valida as caixas dos setores e desliga o PvP dos setores fora da Operação. */
    private static void preparar() {
        // Set first, so an exception inside the loop does not make every later second repeat the
        // scan.
        preparado = true;
        for (var s : setores()) {
            var aviso = validarSetor(s);
            if (aviso.isEmpty()) AVISO_SETOR.remove(s.id);
            else { AVISO_SETOR.put(s.id, aviso); MundoServico.LOG.warn("[Facções] setor {}: {}", s.id, aviso); }
            // Sends an off command to each sector outside its window, covering flags left on from
            // before a restart.
            if (janela() && !operacaoAtiva(s)) pvp(s, false);
        }
    }

    /** Texto de status das facções e dos setores. */
    public static String statusTexto() {
        // Builds a header line, then one line per pool sector. In janela mode each line adds the
        // region name, the flag read, whether PvP is confirmed on, and any mismatch between the
        // region and the box.
        var sb = new StringBuilder("Facções: pvpModo=").append(cfg.pvpModo)
                .append(janela() ? " (WorldGuard na janela da Operação)" : " (vale o PvP do mundo; nenhum comando)");
        for (var s : setores()) {
            sb.append("\n setor ").append(s.id).append(" em ").append(s.mundo);
            if (janela()) {
                String m = mundoWg(s);
                var lido = FaccaoWg.pvpDaRegiao(m, s.wgRegiao);
                sb.append(" | mundo WG ").append(m)
                        .append(" | região ").append(s.wgRegiao)
                        .append(lido == null ? " NÃO EXISTE" : " pvp=" + (lido.isEmpty() ? "(sem flag)" : lido))
                        .append(PVP_LIGADO.contains(s.id) ? " | PvP LIGADO" : " | PvP desligado");
                // a região precisa conferir com a caixa do setor
                var caixa = FaccaoWg.caixaConfere(m, s.wgRegiao, s.x1, s.z1, s.x2, s.z2);
                if (!caixa.isEmpty()) sb.append(" | AVISO: ").append(caixa);
            }
            // Runs the full sample scan for each sector on every call, independent of the cached
            // AVISO_SETOR.
            var aviso = validarSetor(s);
            sb.append(aviso.isEmpty() ? " | caixa livre" : " | AVISO: " + aviso);
            if (ERRO_SETOR.containsKey(s.id)) sb.append(" | ERRO: ").append(ERRO_SETOR.get(s.id));
        }
        return sb.toString();
    }

    /** Relê o faccoes.json em tempo de jogo. */
    public static void recarregarConfig() {
        // Off commands go out with the old sectors, mode and template, before cfg is replaced.
        for (var s : setores()) if (PVP_LIGADO.contains(s.id)) pvp(s, false);
        var c = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("mundo").resolve("faccoes.json");
        var carga = ConfigDoDono.carregar(c, Config.class, Config::new, GSON);
        ultimoErroConfig = carga.erro();
        if (carga.ok()) cfg = carga.valor();
        normalizar(cfg);
        PontosPublicos.esquecer();
        BandeirasServico.montarPool(cfg);
        for (var s : setores()) SETORES.putIfAbsent(s.id, new EstadoSetor());
        // Per-sector PvP bookkeeping, warnings and admin overrides all restart from scratch under
        // the new config.
        ERRO_SETOR.clear();
        AVISO_SETOR.clear();
        TENTAR_EM.clear();
        CONFERINDO.clear();
        FORCADO.clear();
        // In mundo mode no region is managed, so confirmed states are dropped. In janela mode they
        // are kept, so the tick can still compare them and switch off sectors outside a window.
        if (!janela()) PVP_LIGADO.clear();
        // Makes the next enabled second validate the sector boxes again.
        preparado = false;
    }

    /**
     * O Gson deixa nulos os campos que faltam no faccoes.json escrito à mão;
     * aqui eles recebem os padrões e os itens nulos das listas saem.
     */
    private static void normalizar(Config c) {
        // Fresh defaults used as the source for every missing field.
        Config p = new Config();
        // An empty rank list also gets the defaults.
        if (c.patentes == null || c.patentes.isEmpty()) c.patentes = p.patentes;
        c.patentes.removeIf(Objects::isNull);
        if (c.influencia == null) c.influencia = p.influencia;
        if (c.loja == null) c.loja = p.loja;
        if (c.setores == null) c.setores = p.setores;
        c.setores.removeIf(Objects::isNull);
        // i counts only the sectors that survived the null removal, so an unnamed third sector
        // gets the id "setor3".
        int i = 0;
        for (var s : c.setores) {
            i++;
            Setor pd = new Setor();
            if (s.id == null || s.id.isBlank()) s.id = "setor" + i;
            if (s.nome == null) s.nome = s.id;
            if (s.planeta == null) s.planeta = pd.planeta;
            if (s.mundo == null || s.mundo.isBlank()) s.mundo = pd.mundo;
            // Example: a sector with id "setor3" and no region name gets "faccao_setor3".
            if (s.wgRegiao == null || s.wgRegiao.isBlank()) s.wgRegiao = "faccao_" + s.id;
            // Empty wgMundo is fine, since mundoWg reads it only when the dimension cannot be
            // mapped.
            if (s.wgMundo == null) s.wgMundo = "";
            if (s.horas == null) s.horas = new ArrayList<>(pd.horas);
            s.horas.removeIf(Objects::isNull);
        }
        if (c.contratos == null) c.contratos = p.contratos;
        // fica quem tem id e tipo, os dois campos que o código lê
        c.contratos.removeIf(k -> k == null || k.id == null || k.tipo == null);
        if (c.pvpLigar == null) c.pvpLigar = p.pvpLigar;
        if (c.pvpDesligar == null) c.pvpDesligar = p.pvpDesligar;
        // Any value other than exactly "janela", including null or a different case, becomes
        // "mundo".
        if (!"janela".equals(c.pvpModo)) c.pvpModo = "mundo";
        if (c.bandeiras == null) c.bandeiras = new BandeirasConfig();
        // The banner config normalizes its own fields.
        c.bandeiras.normalizar();
    }

    static Config cfg() { return cfg; }
    static MinecraftServer servidor() { return server; }
    /** Os setores em jogo, segundo o pool das bandeiras. */
    static List<Setor> setores() { return BandeirasServico.pool(cfg); }
    static Conta conta(UUID u) { return CONTAS.get(u); }
    /**
     * A new account starts neutral with empty progress.
     */
    static Conta contaCriar(UUID u) { return CONTAS.computeIfAbsent(u, k -> new Conta()); }
    static void marcarSujo() { sujo = true; }
    /**
     * An unknown sector reads 0, the same as a fresh state.
     */
    static int valorSetor(String setorId) {
        var es = SETORES.get(setorId);
        return es == null ? 0 : es.valor;
    }
    /**
     * Com a peça de contratos diários ligada, valem os diários mais os
     * contratos de operação do arquivo; senão, só os do arquivo.
     */
    static List<Contrato> contratosAtivos() {
        // Returns the config list itself, not a copy.
        if (!cfg.bandeiras.pecas.contratosDiarios) return cfg.contratos;
        List<Contrato> l = new ArrayList<>(cfg.bandeiras.contratosDiarios);
        // Only the file contracts of type "operacao" stay next to the daily ones.
        for (Contrato k : cfg.contratos) if ("operacao".equals(k.tipo)) l.add(k);
        return l;
    }
    /**
     * Contrato does not override equals, so this checks whether the object itself is one of the
     * daily list's entries.
     */
    static boolean diario(Contrato k) {
        return cfg.bandeiras.pecas.contratosDiarios
                && cfg.bandeiras.contratosDiarios.contains(k);
    }

    private static void gravarConfig() {
        // While the file failed to load, writing cfg would replace the owner's text with defaults
        // plus the change, so the change stays in memory only.
        if (ultimoErroConfig != null && !ultimoErroConfig.isEmpty()) {
            MundoServico.LOG.warn("[Facções] faccoes.json com defeito: a peça mudou só em memória");
            return;
        }
        var c = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("mundo").resolve("faccoes.json");
        // The whole config is rewritten through an atomic write.
        MundoArquivos.escreverAtomico(c, GSON.toJson(cfg));
    }

    /** Paga os prêmios pendentes da conta e zera os acumuladores. */
    static void pagarPendente(ServerPlayer p) {
        var c = CONTAS.get(p.m_20148_());
        // Bitwise OR of the four pending counters is non-zero whenever any of them is non-zero.
        if (c != null && (c.pendIns | c.pendGlo | c.pendMer | c.pendRep) != 0) {
            int ins = c.pendIns, glo = c.pendGlo, mer = c.pendMer, rep = c.pendRep;
            // Copied and then zeroed, so BandeirasServico.pagar receives the copies and the
            // account holds nothing pending afterward.
            c.pendRep = 0; c.pendMer = 0; c.pendGlo = 0; c.pendIns = 0;
            BandeirasServico.pagar(p, c, ins, glo, mer, rep);
            sujo = true;
        }
    }

    // -------------------------------------------------------------------- tick

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        // Works only in the END phase and only while a server is set.
        if (e.phase != TickEvent.Phase.END || server == null) return;
        ticks++;
        // conta em tempo real, não em ticks
        long agoraMs = System.currentTimeMillis();
        // RELOGIO lets a call through about once per 1000 ms of wall time, so a lagging server
        // still processes roughly one second per real second instead of counting ticks.
        if (!RELOGIO.passou(agoraMs)) return;
        try {
            segundo(agoraMs);
        } catch (RuntimeException ex) {
            // Runtime exceptions in a second are swallowed, and the log keeps at most one entry
            // per 60 seconds so a lasting fault does not flood it.
            if (agoraMs - ultimoErroTick > 60000) {
                ultimoErroTick = agoraMs;
                MundoServico.LOG.error("[Facções] tick falhou", ex);
            }
        }
    }

    private static void segundo(long agoraMs) {
        segundos++;
        boolean ligado = MundoConfig.ligado("faccoes");
        // Turning the module off clears preparado, so turning it on again runs preparar once.
        if (!ligado) preparado = false;
        else if (!preparado) preparar();
        // PvP is managed every second even while the module is off; then only forced overrides
        // keep a sector on, because deve is false for the rest.
        if (janela()) {
            for (var s : setores()) {
                conferirPvp(s);
                if (CONFERINDO.containsKey(s.id)) continue; // aguardando a flag confirmar
                var fz = FORCADO.get(s.id);
                // An expired override is dropped here, which returns the sector to its schedule.
                if (fz != null && agoraMs > fz.ate()) { FORCADO.remove(s.id); fz = null; }
                // An override wins over the schedule. Without one, PvP should be on only with the
                // module on and the Operation window open.
                boolean deve = fz != null ? fz.ligar() : (ligado && operacaoAtiva(s));
                Long t = TENTAR_EM.get(s.id);
                // Switches only on a mismatch and outside the back-off, so a failing sector is
                // retried at most once a minute.
                if (deve != PVP_LIGADO.contains(s.id) && (t == null || agoraMs >= t))
                    pvp(s, deve);
            }
        }
        // With the module off, the banner service gets its off hook; no day or week processing,
        // crediting or saving follows.
        if (!ligado) {
            BandeirasServico.desligado();
            return;
        }
        long d = dia(), s = semana();
        var g = new InfluenciaGuerra(cfg.influencia);
        if (diaProcessado != d) {
            // Decay runs once per new day and is skipped on the very first run (-1). Several days
            // missed while the server was down are applied as a single decay.
            if (diaProcessado >= 0) SETORES.values().forEach(es -> es.valor = g.decairDia(es.valor));
            diaProcessado = d;
            sujo = true;
        }
        if (semanaProcessada != s) {
            // A positive value adds a losing week for Freeza and resets the Z streak; a negative
            // value does the reverse, and zero leaves both streaks alone. Positive values
            // therefore favor Z.
            if (semanaProcessada >= 0) SETORES.values().forEach(es -> {
                // conta as semanas seguidas em que cada lado terminou perdendo
                if (es.valor > 0) { es.perdendoF++; es.perdendoZ = 0; }
                else if (es.valor < 0) { es.perdendoZ++; es.perdendoF = 0; }
                es.valor = g.resetSemana(es.valor);
            });
            semanaProcessada = s;
            sujo = true;
        }

        // True on every tenth processed second.
        boolean dezS = segundos % 10 == 0;
        for (var p : server.m_6846_().m_11314_()) {
            Conta c = CONTAS.get(p.m_20148_());
            // Unknown and neutral accounts earn nothing here.
            if (c == null || c.f.isEmpty()) continue;
            // parado não avança: só conta quem se moveu desde o último segundo
            boolean ativo = c.ultimaPos != null && c.ultimaPos.m_82557_(p.m_20182_()) > 0.01;
            c.ultimaPos = p.m_20182_();
            if (!ativo) continue;
            for (var st : setores()) {
                // A player inside overlapping sectors progresses once for each sector.
                if (!st.dentro(p)) continue;
                progredir(p, c, "presenca", 1, st);
                // With the contribuicao piece on, or outside an open Operation, this loop credits
                // only presence.
                if (cfg.bandeiras.pecas.contribuicao || !operacaoAtiva(st)) continue;
                // opSegundos counts moving seconds inside an open Operation and is reset weekly by
                // semanaConta.
                c.opSegundos++;
                // With the defaults, each 60 counted seconds give 1 insignia, and at 600 seconds
                // the "operacao" contract gets +1; progredir skips it once it is done.
                if (c.opSegundos % 60 == 0) dar(p, c, cfg.operacaoInsigniasPorMinuto, 0);
                if (c.opSegundos >= cfg.operacaoMinutosParaContrato * 60) progredir(p, c, "operacao", 1, st);
                // dezS follows the global second counter, not this player's, so the first
                // influence can land within a player's first seconds inside the sector.
                if (dezS) influenciar(p, c, st, cfg.operacaoInfluenciaCada10s, true);
            }
        }

        // The banner step runs after account crediting in the same second.
        BandeirasServico.segundo(server, agoraMs);

        // Saves at most once a minute, and only when something changed.
        if (segundos % 60 == 0 && sujo) salvar();
    }

    /** Abate de inimigo dentro de um setor conta para os contratos de "matar". */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void abate(LivingDeathEvent e) {
        // Canceled deaths are ignored, as are all deaths while the module is off.
        if (server == null || e.isCanceled() || !MundoConfig.ligado("faccoes")) return;
        // Only entities marked Enemy count.
        if (!(e.getEntity() instanceof Enemy)) return;
        // crédito: o jogador que matou, o dono do projétil ou quem mais feriu
        Entity fonte = e.getSource().m_7639_();
        ServerPlayer p = fonte instanceof ServerPlayer sp ? sp
                : fonte instanceof Projectile pr && pr.m_19749_() instanceof ServerPlayer dono ? dono
                : (e.getEntity().m_21232_() instanceof ServerPlayer credito ? credito : null);
        if (p == null) return;
        // cada morte conta uma vez só
        if (e.getEntity().getPersistentData().m_128471_("dmz_faccao_morto")) return;
        // The mark is written before the account check, so a death with a neutral or unknown
        // credited player also uses up the mark.
        e.getEntity().getPersistentData().m_128379_("dmz_faccao_morto", true);
        Conta c = CONTAS.get(p.m_20148_());
        if (c == null || c.f.isEmpty()) return;
        // Counts only while the credited player stands inside a sector, once for each sector
        // containing them.
        for (var s : setores()) if (s.dentro(p)) progredir(p, c, "matar", 1, s);
    }

    // ---------------------------------------------------------------- contratos

    private static void semanaConta(Conta c) {
        // Lazy reset run at the start of each account-touching path. A new week clears weekly
        // progress, the weekly insignia total, Operation seconds and keys bought, but not the
        // insignia balance or reputation.
        long s = semana();
        if (c.semana != s) {
            c.semana = s;
            c.prog.clear();
            c.feitos.clear();
            c.insSemana = 0;
            c.opSegundos = 0;
            c.chavesSemana = 0;
        }
        // Accounts read from files without the field would otherwise hold null after Gson.
        if (c.titulos == null) c.titulos = new HashSet<>();
        // contratos diários têm acumulador próprio, zerado na virada do dia
        long d = dia();
        if (c.progDia == null) c.progDia = new HashMap<>();
        if (c.feitosDia == null) c.feitosDia = new HashSet<>();
        // A new day clears daily contract progress and the influence used today.
        if (c.dia != d) {
            c.dia = d;
            c.usadoHoje = 0;
            c.progDia.clear();
            c.feitosDia.clear();
        }
    }

    /**
     * Advances every active contract of the given type by qtd, capped at its target, and pays out
     * when the target is reached.
     */
    static void progredir(ServerPlayer p, Conta c, String tipo, int qtd, Setor s) {
        semanaConta(c);
        String quente = BandeirasServico.setorQuente();
        for (var k : contratosAtivos()) {
            boolean dia = diario(k);
            // Daily contracts keep progress and completion in separate per-day collections.
            var prog = dia ? c.progDia : c.prog;
            var feitos = dia ? c.feitosDia : c.feitos;
            // Completed contracts are skipped, so each pays once per week, or once per day if
            // daily.
            if (!k.tipo.equals(tipo) || feitos.contains(k.id)) continue;
            // com a peça do setor quente, os diários só avançam no setor quente
            if (dia && cfg.bandeiras.pecas.setorQuente && (s == null || !s.id.equals(quente))) continue;
            // Example: target 20, progress 18 and qtd 5 give 20 and complete the contract; the
            // extra 3 are lost. A negative qtd from admin lowers progress.
            int v = Math.min(k.alvo, prog.getOrDefault(k.id, 0) + qtd);
            prog.put(k.id, v);
            sujo = true;
            if (v >= k.alvo) {
                feitos.add(k.id);
                dar(p, c, k.insignias, k.reputacao);
                // Influence needs a sector; admin's "contrato" passes setorContrato, which may be
                // null.
                if (k.influencia > 0 && s != null) {
                    influenciar(p, c, s, k.influencia, false);
                }
                // Glory and merit are credited under the "faccao" source on each completion.
                UniversoServico.gloria(p, "faccao", k.gloria);
                CandidaturaServico.merito(p, "faccao", k.merito);
                var o = new JsonObject();
                o.addProperty("jogador", p.m_36316_().getName());
                o.addProperty("contrato", k.id);
                o.addProperty("lado", c.f);
                MundoArquivos.auditar("faccoes", "contrato", o);
                // The page is refreshed after each completion.
                enviar(p);
            }
        }
    }

    static void dar(ServerPlayer p, Conta c, int insignias, int rep) {
        semanaConta(c);
        // Weekly cap. Example: cap 200 with 195 already this week and 8 offered adds 5; once the
        // cap is reached nothing is added. A negative amount clamps to 0.
        int ins = Math.max(0, Math.min(insignias, cfg.insigniasTetoSemana - c.insSemana));
        c.insignias += ins;
        c.insSemana += ins;
        // Reputation has no weekly cap; negative amounts are ignored.
        c.rep += Math.max(0, rep);
        sujo = true;
        // o título segue a reputação
        if (rep > 0) titulos(p, c);
    }

    /**
     * Concede os títulos de patente ("faccao_<lado>_<n>") até a patente atual.
     * Títulos sem definição registrada são pulados.
     */
    static void titulos(ServerPlayer p, Conta c) {
        // Titles need a side and the shop's titles switch on.
        if (p == null || c == null || c.f.isEmpty()) return;
        if (cfg.loja == null || !cfg.loja.ligado || !cfg.loja.titulos) return;
        if (c.titulos == null) c.titulos = new HashSet<>();
        int pt = patente(c.rep);
        // Walks ranks 1 up to the current one, so reaching rank 3 at once grants 1, 2 and 3.
        // Titles already granted stay on the account after a side change.
        for (int n = 1; n <= pt; n++) {
            String id = "faccao_" + c.f + "_" + n;
            if (c.titulos.contains(id)) continue;
            try {
                // Undefined titles are skipped without being recorded, so a title defined later is
                // granted on a later call.
                if (ChampionsTitulosApi.def(id).isEmpty()) continue;
                ChampionsTitulosApi.conceder(p.m_20148_(), p.m_36316_().getName(), id, "faccoes");
                c.titulos.add(id);
                sujo = true;
                var o = new JsonObject();
                o.addProperty("jogador", p.m_36316_().getName());
                o.addProperty("titulo", id);
                MundoArquivos.auditar("faccoes", "titulo", o);
            } catch (RuntimeException | LinkageError ex) {
                // A failed grant is logged and left unrecorded, so the next call tries it again.
                MundoServico.LOG.warn("[Facções] título {} não concedido: {}", id, ex.toString());
            }
        }
    }

    // ------------------------------------------------------------------- loja

    /** Código do motivo que impede comprar a chave do Rift; vazio se pode. */
    static String motivoChave(Conta c) {
        // The first failing check wins, e.g. a neutral player with no balance gets "lado", not
        // "saldo".
        Loja l = cfg.loja;
        if (l == null || !l.ligado) return "desligado";
        if (c.f.isEmpty()) return "lado";
        if (patente(c.rep) < l.chavePatente) return "patente";
        // A negative weekly limit is treated as zero, which blocks every purchase.
        if (c.chavesSemana >= Math.max(0, l.chavePorSemana)) return "semana";
        if (c.insignias < l.chavePreco) return "saldo";
        // sem callback registrado não há quem entregue a compra
        if (ChampionsFaccaoLojaApi.callback() == null) return "indisponivel";
        return "";
    }

    /** Cobra, pede a chave ao callback da loja e devolve o valor se não deu certo. */
    private static void comprarChave(ServerPlayer p, Conta c) {
        // Runs the weekly reset first so chavesSemana reflects the current week.
        semanaConta(c);
        String m = motivoChave(c);
        if (!m.isEmpty()) { resposta(p, m, "chave_rift"); return; }
        Loja l = cfg.loja;
        // Charged and counted before the call; if the call returns anything but "ok" or throws,
        // both are refunded.
        c.insignias -= l.chavePreco;
        c.chavesSemana++;
        sujo = true;
        // Dashes are removed, so the first 16 characters of the purchase id come from the player
        // id alone; any character outside letters, digits, '_' and '-' becomes '_'.
        String uid = p.m_20149_().replace("-", "");
        // id da compra: semana, número da compra e parte do UUID
        String chave = ("mundo_fac_rift_" + semana() + "_" + c.chavesSemana
                + "_" + uid.substring(0, 16)).replaceAll("[^a-zA-Z0-9_-]", "_");
        String r;
        try {
            r = ChampionsFaccaoLojaApi.callback().chaveRift(p.m_36316_().getName(), p.m_20149_(), chave);
        } catch (RuntimeException e) {
            MundoServico.LOG.error("[Facções] Skript da loja falhou", e);
            r = "falhou";
        }
        // Only the exact text "ok" counts as success; null or any other text refunds.
        boolean ok = "ok".equals(r);
        if (!ok) {
            c.insignias += l.chavePreco;
            c.chavesSemana--;
        }
        var o = new JsonObject();
        o.addProperty("jogador", p.m_36316_().getName());
        o.addProperty("item", "chave_rift");
        o.addProperty("preco", l.chavePreco);
        o.addProperty("resultado", r == null ? "null" : r);
        o.addProperty("chave", chave);
        MundoArquivos.auditar("faccoes", "loja", o);
        // Saved at once instead of waiting for the minute save, so the charge and the refund are
        // on disk with the audit entry.
        salvar();
        // Every failure reaches the client as "indisponivel", whatever the callback returned.
        resposta(p, ok ? "ok" : "indisponivel", "chave_rift");
    }

    // ------------------------------------------------ influência e operação

    static void influenciar(ServerPlayer p, Conta c, Setor s, int base, boolean operacao) {
        // Runs the daily reset so usadoHoje belongs to today.
        semanaConta(c);
        // bônus de influência no setor quente, quando a peça está ligada
        base = BandeirasRegras.influencia(base,
                cfg.bandeiras.pecas.setorQuente && s.id.equals(BandeirasServico.setorQuente()),
                cfg.bandeiras.influenciaQuente);
        // Creates the state for a sector that had none.
        EstadoSetor es = SETORES.computeIfAbsent(s.id, k -> new EstadoSetor());
        // Any side other than "z" is treated as Freeza here.
        var lado = "z".equals(c.f) ? InfluenciaGuerra.Lado.Z : InfluenciaGuerra.Lado.FREEZA;
        // The losing streak of the player's own side is passed to the influence rules.
        int perdendo = lado == InfluenciaGuerra.Lado.Z ? es.perdendoZ : es.perdendoF;
        var r = new InfluenciaGuerra(cfg.influencia).aplicar(es.valor, lado, base, c.usadoHoje, operacao, perdendo);
        es.valor = r.novoValor;
        // The updated daily usage returned by the rules is kept on the account until semanaConta
        // clears it the next day.
        c.usadoHoje = r.usadoHoje;
        sujo = true;
    }

    // ---------------------------------------------------------- escolha

    /** Escolher lado exige o estágio 1 do legado ou a saga configurada completa. */
    private static boolean sagaOk(ServerPlayer p) {
        // A null or blank saga setting removes the requirement.
        if (cfg.sagaParaEscolher == null || cfg.sagaParaEscolher.isBlank()) return true;
        // Legacy stage 1 or higher passes without checking the saga.
        if (LegadoServico.estagio(p) >= 1) return true;
        // A player without the stats capability fails the check.
        return StatsProvider.get(StatsCapability.INSTANCE, p)
                .map((StatsData data) -> QuestAvailabilityChecker.isSagaCompleted(
                        QuestRegistry.getSaga(cfg.sagaParaEscolher), data.getPlayerQuestData()))
                .orElse(false);
    }

    /** As regras de troca de lado montadas a partir da config. */
    static InfluenciaGuerra.Regras regrasTrocaCfg() {
        return TrocaFaccao.aplicar(cfg.influencia, cfg.trocaCooldownDias, cfg.bloqueioFechamentoHoras,
                cfg.reputacaoAoTrocar);
    }

    static InfluenciaGuerra regrasTroca() { return new InfluenciaGuerra(regrasTrocaCfg()); }

    /** Por que não pode trocar, ou null se pode (a primeira escolha é livre). */
    private static String motivoTroca(Conta c) {
        // The first choice from neutral is free of the cooldown and the closing lock.
        if (TrocaFaccao.primeiraEscolha(c.f, c.ultimaTroca)) return null;
        // Null when a switch is allowed; otherwise a reason code that acao sends and estado shows.
        return regrasTroca().podeTrocar(c.ultimaTroca, System.currentTimeMillis(), proximoFechamento());
    }

    /** Resposta rotulada de uma ação da página; {@code codigo} é o resultado ou o motivo da recusa. */
    static void resposta(ServerPlayer p, String codigo, String alvo) {
        if (p == null || p.f_8906_ == null) return;
        var o = new JsonObject();
        // The label is "escolher" for every reply, including shop replies.
        o.addProperty("acao", "escolher");
        o.addProperty("codigo", codigo);
        o.addProperty("alvo", alvo == null ? "" : alvo);
        NetworkHandler.sendToPlayer(new MundoEstadoS2C("faccoes_resposta", o.toString()), p);
    }

    /** Ações da página: escolher lado, comprar a chave do Rift e ir aos setores. */
    static void acao(ServerPlayer p, String acao, String arg) {
        Conta c = CONTAS.computeIfAbsent(p.m_20148_(), k -> new Conta());
        // Only the three side values enter this branch; any other argument falls through to the
        // later checks.
        if ("escolher".equals(acao) && (Z.equals(arg) || F.equals(arg) || "neutro".equals(arg))) {
            // "neutro" maps to the empty side, so leaving a side goes through the same checks as
            // switching.
            String alvo = "neutro".equals(arg) ? "" : arg;
            // Checks run in this order: saga, same side, cooldown or closing lock, then
            // MundoServico's switch recharge. Each refusal replies with its code and refreshes the
            // page.
            if (!sagaOk(p)) { resposta(p, "saga", arg); enviar(p); return; }
            if (alvo.equals(c.f)) { resposta(p, "mesmo", arg); enviar(p); return; }
            String motivo = motivoTroca(c);
            if (motivo != null) { resposta(p, motivo, arg); enviar(p); return; }
            if (!MundoServico.trocaLiberada(p)) {
                resposta(p, "recarga", arg); enviar(p); return;
            }
            String antes = c.f;
            // Leaving or switching a side cuts reputation and starts the cooldown; only a choice
            // made from neutral costs nothing.
            if (!antes.isEmpty()) {
                c.rep = regrasTroca().reputacaoAposTroca(c.rep);
                c.ultimaTroca = System.currentTimeMillis();
                // descarta o progresso dos contratos não concluídos
                c.prog.keySet().retainAll(c.feitos);
            }
            c.f = alvo;
            // desde is reset on every change, including going neutral.
            c.desde = System.currentTimeMillis();
            sujo = true;
            var o = new JsonObject();
            o.addProperty("jogador", p.m_36316_().getName());
            o.addProperty("de", antes);
            o.addProperty("para", alvo);
            MundoArquivos.auditar("faccoes", antes.isEmpty() ? "escolha" : "troca", o);
            // The new side goes into the tab value "f".
            MundoTab.definir(server, p.m_20148_(), "f", alvo);
            salvar();
            resposta(p, "ok", arg);
        }
        else if ("comprar".equals(acao) && "chave_rift".equals(arg)
                && MundoConfig.ligado("faccoes")) comprarChave(p, c);
        else if (("ir".equals(acao) || "ir_evento".equals(acao))
                && MundoConfig.ligado("faccoes")) {
            // "ir" goes to the hot sector, "ir_evento" to the current event.
            if ("ir".equals(acao)) BandeirasServico.irQuente(p, c);
            else BandeirasServico.irEvento(p, c);
        }
        // Titles are checked again and the page refreshed after every action, recognized or not.
        titulos(p, c);
        enviar(p);
    }

    public static void enviar(ServerPlayer p) {
        if (p == null || p.f_8906_ == null) return;
        NetworkHandler.sendToPlayer(new MundoEstadoS2C("faccoes", estado(p).toString()), p);
    }

    /** Maior patente cuja reputação mínima foi atingida. */
    static int patente(int rep) {
        // Returns the last index whose threshold is met. With the defaults 0, 500, 2000, 5000,
        // reputation 1999 gives 1 and 5000 gives 3. The loop does not stop at an unmet threshold,
        // so with an unsorted list the highest index met wins.
        int i = 0;
        for (int k = 0; k < cfg.patentes.size(); k++)
            if (rep >= cfg.patentes.get(k)) i = k;
        return i;
    }

    static JsonObject estado(ServerPlayer p) {
        // The page also works for neutral players and creates their account.
        Conta c = CONTAS.computeIfAbsent(p.m_20148_(), k -> new Conta());
        // Resets first so the weekly and daily numbers shown are current.
        semanaConta(c);
        var g = new InfluenciaGuerra(cfg.influencia);
        var o = new JsonObject();

        // -- meu lado
        var meu = new JsonObject();
        meu.addProperty("f", c.f);
        meu.addProperty("rep", c.rep);
        int pt = patente(c.rep);
        meu.addProperty("patente", pt);
        // Reputation needed for the next rank; at the top rank it repeats the current reputation.
        meu.addProperty("repProx", pt + 1 < cfg.patentes.size() ? cfg.patentes.get(pt + 1) : c.rep);
        meu.addProperty("insignias", c.insignias);
        meu.addProperty("insSemana", c.insSemana);
        meu.addProperty("teto", cfg.insigniasTetoSemana);
        String mt = motivoTroca(c);
        meu.addProperty("podeTrocar", mt == null);
        meu.addProperty("motivo", mt == null ? "" : mt);
        meu.addProperty("sagaOk", sagaOk(p));
        meu.addProperty("saga", cfg.sagaParaEscolher);
        if (cfg.loja != null && cfg.loja.ligado) {
            var lj = new JsonObject();
            lj.addProperty("preco", cfg.loja.chavePreco);
            lj.addProperty("porSemana", cfg.loja.chavePorSemana);
            lj.addProperty("compradas", c.chavesSemana);
            lj.addProperty("patente", cfg.loja.chavePatente);
            String mc = motivoChave(c);
            lj.addProperty("pode", mc.isEmpty());
            lj.addProperty("motivo", mc);
            meu.add("loja", lj);
        }

        InfluenciaGuerra.Regras rt = regrasTrocaCfg();
        meu.addProperty("desde", c.desde);
        // Shows what reputation would become after switching now.
        meu.addProperty("repApos", regrasTroca().reputacaoAposTroca(c.rep));
        // Cooldown in whole days and block in whole hours, rounded down.
        meu.addProperty("trocaDias", rt.cooldownTrocaMs / 86_400_000L);
        meu.addProperty("bloqueioHoras", rt.bloqueioAntesFechamentoMs / 3_600_000L);
        meu.addProperty("fechamento", proximoFechamento());
        if (mt != null) {
            // When switching is blocked, trocaAbre is the end of the cooldown if the reason is
            // "cooldown", otherwise the next closing time.
            meu.addProperty("trocaAbre", "cooldown".equals(mt)
                    ? c.ultimaTroca + rt.cooldownTrocaMs : proximoFechamento());
        }
        // progresso da saga exigida para escolher
        int[] sp = UniversoServico.sagaProgresso(p, cfg.sagaParaEscolher);
        meu.addProperty("sagaFeitas", sp[0]);
        meu.addProperty("sagaTotal", sp[1]);

        // -- membros
        var mb = new JsonObject();
        int mz = 0, mf = 0;
        // com universos ligado, só contam contas ativas nos últimos 14 dias
        boolean medir = MundoConfig.ligado("universos");
        long lim = System.currentTimeMillis() - 1_209_600_000L;
        for (var e : CONTAS.entrySet()) {
            // Counts every stored account, not only online players, and skips those whose last
            // activity is older than lim.
            if (medir && UniversoServico.ativoEm(e.getKey()) < lim) continue;
            if (Z.equals(e.getValue().f)) mz++;
            else if (F.equals(e.getValue().f)) mf++;
        }
        mb.addProperty("z", mz);
        mb.addProperty("freeza", mf);
        o.add("membros", mb);

        o.addProperty("agora", System.currentTimeMillis());
        o.addProperty("pvpModo", cfg.pvpModo);
        var pts = new JsonArray();
        cfg.patentes.forEach(pts::add);
        o.add("patentes", pts);
        o.add("meu", meu);

        // -- setores
        var ss = new JsonArray();
        // Pool sectors in the banner service's page order; sectors without a state get a fresh one
        // here.
        for (var s : BandeirasServico.ordemPagina(setores())) {
            EstadoSetor es = SETORES.computeIfAbsent(s.id, k -> new EstadoSetor());
            var x = new JsonObject();
            x.addProperty("id", s.id);
            x.addProperty("nome", s.nome);
            x.addProperty("planeta", s.planeta);
            x.addProperty("valor", es.valor);
            // The influence state name from the rules, in lowercase.
            x.addProperty("estado", g.estado(es.valor).name().toLowerCase(Locale.ROOT));
            x.addProperty("operacao", operacaoAtiva(s));
            x.addProperty("proxima", proximaOperacao(s));
            // A side is marked as resisting once its losing streak reaches the configured number
            // of weeks.
            x.addProperty("resistenciaZ", es.perdendoZ >= cfg.influencia.semanasParaResistencia);
            x.addProperty("resistenciaF", es.perdendoF >= cfg.influencia.semanasParaResistencia);
            x.addProperty("dentro", s.dentro(p));
            // The banner service adds its own fields to each sector entry.
            BandeirasServico.estadoSetor(s, x);
            ss.add(x);
        }
        o.add("setores", ss);

        // -- contratos
        var cs = new JsonArray();
        for (var k : contratosAtivos()) {
            boolean dia = diario(k);
            var x = new JsonObject();
            x.addProperty("id", k.id);
            // Daily contracts show progress from the per-day collections.
            x.addProperty("prog", (dia ? c.progDia : c.prog).getOrDefault(k.id, 0));
            x.addProperty("alvo", k.alvo);
            x.addProperty("ok", (dia ? c.feitosDia : c.feitos).contains(k.id));
            x.addProperty("diario", dia);
            cs.add(x);
        }
        o.add("contratos", cs);
        // The banner service adds its own top-level fields.
        BandeirasServico.estado(p, o);
        return o;
    }

    /** Se o PvP está ligado em algum setor que contém a posição. */
    public static boolean pvpAtivoEm(String dim, BlockPos pos) {
        if (dim == null || pos == null) return false;
        for (var s : setores()) {
            // Only confirmed-on sectors count. The test uses the x/z box with inclusive bounds and
            // ignores height.
            if (PVP_LIGADO.contains(s.id) && dim.equals(s.mundo)
                    && pos.m_123341_() >= Math.min(s.x1, s.x2) && pos.m_123341_() <= Math.max(s.x1, s.x2)
                    && pos.m_123343_() >= Math.min(s.z1, s.z2) && pos.m_123343_() <= Math.max(s.z1, s.z2)) return true;
        }
        return false;
    }

    /**
     * Empty for unknown or neutral accounts.
     */
    public static String faccaoDe(UUID conta) { Conta c = CONTAS.get(conta); return c == null ? "" : c.f; }

    /**
     * Liga ou desliga uma peça das bandeiras e grava o faccoes.json. Devolve
     * null se a peça não existe, vazio se gravou, ou um aviso se ficou só em memória.
     */
    public static String pecaBandeiras(String nome, boolean v) {
        // Null means the piece name is unknown.
        if (!cfg.bandeiras.definirPeca(nome, v)) return null;
        // Decided before writing, because gravarConfig skips the write silently when the config
        // failed to load.
        boolean gravou = ultimoErroConfig == null || ultimoErroConfig.isEmpty();
        gravarConfig();
        // The pool is rebuilt under the new pieces, and new pool members get a fresh state.
        BandeirasServico.montarPool(cfg);
        for (var s : setores()) SETORES.putIfAbsent(s.id, new EstadoSetor());
        // The piece-off hook runs only when a piece is disabled.
        if (!v) BandeirasServico.pecaDesligada(nome);
        return gravou ? ""
                : " (só em memória: o faccoes.json não foi gravado, veja o log)";
    }

    /** Comandos de admin; devolve o estado da página em JSON ou uma mensagem de erro/uso. */
    public static String admin(ServerPlayer p, String acao, String a1, String a2) {
        // Acts on the calling admin's own account.
        Conta c = CONTAS.computeIfAbsent(p.m_20148_(), k -> new Conta());
        switch (acao) {
            // Any a1 is stored as the side; "neutro" means empty.
            case "lado" -> { c.f = "neutro".equals(a1) ? "" : a1; MundoTab.definir(server, p.m_20148_(), "f", c.f); }
            case "influencia" -> {
                EstadoSetor es = SETORES.computeIfAbsent(a1, k -> new EstadoSetor());
                // Clamped to -1000..1000; a bad number returns "valor" without saving.
                try { es.valor = Math.max(-1000, Math.min(1000, Integer.parseInt(a2))); } catch (NumberFormatException e) { return "valor"; }
            }
            case "contrato" -> {
                Setor s = BandeirasServico.setorContrato();
                // Uses the banner service's contract sector; a bad quantity returns "qtd".
                try { progredir(p, c, a1, Integer.parseInt(a2), s); } catch (NumberFormatException e) { return "qtd"; }
            }
            case "pvp" -> {
                if (!janela()) return "pvpModo=mundo: vale o PvP do mundo, nada a alternar (pvpModo no faccoes.json)";
                for (var s : setores()) if (s.id.equals(a1)) {
                    // "auto" drops the override; any a2 other than "on" forces PvP off. The
                    // override lasts 30 minutes, and the back-off is cleared so the next second
                    // applies it.
                    if ("auto".equals(a2)) { FORCADO.remove(s.id); continue; }
                    // forçado por 30 minutos
                    FORCADO.put(s.id, new Forcado("on".equals(a2), System.currentTimeMillis() + 30 * 60_000));
                    TENTAR_EM.remove(s.id);
                }
            }
            // "agora" starts the cooldown now; anything else sets the last switch time to 0.
            case "troca" -> c.ultimaTroca = "agora".equals(a1) ? System.currentTimeMillis() : 0;
            case "rep" -> {
                // Negative reputation clamps to 0.
                try { c.rep = Math.max(0, Integer.parseInt(a1)); } catch (NumberFormatException e) { return "n"; }
            }
            case "peca" -> {
                // Any a2 other than "off" turns the piece on. Unlike pecaBandeiras, this case does
                // not report an in-memory-only change.
                if (!cfg.bandeiras.definirPeca(a1, !"off".equals(a2)))
                    return "peças: setores setorQuente contratosDiarios escaramuca operacao contribuicao faixas semFogoAmigo marcos colunas";
                gravarConfig();
                BandeirasServico.montarPool(cfg);
                for (var s : setores()) SETORES.putIfAbsent(s.id, new EstadoSetor());
                if ("off".equals(a2)) BandeirasServico.pecaDesligada(a1);
            }
            case "evento" -> {
                // A non-empty result is an error text, returned without saving.
                String r = BandeirasServico.forcar(a1, a2);
                if (!r.isEmpty()) return r;
            }
            case "quente" -> {
                String r = BandeirasServico.forcarQuente(a1);
                if (!r.isEmpty()) return r;
            }
            // Returns the pool text without saving or auditing.
            case "setores" -> { return BandeirasServico.textoPool(); }
            default -> { return "lado <z|freeza|neutro> | influencia <setor> <-1000..1000> | contrato <presenca|matar|operacao> <qtd> | pvp <setor> <on|off> | peca <nome> <on|off> | evento <escaramuca|operacao|fim> [min] | quente <setor|auto> | setores"; }
        }
        // Every case that reaches here saves, refreshes the page, audits, and returns the page
        // state as pretty JSON.
        sujo = true;
        salvar();
        enviar(p);
        var o = new JsonObject();
        o.addProperty("jogador", p.m_36316_().getName());
        o.addProperty("acao", acao);
        o.addProperty("a1", a1);
        o.addProperty("a2", a2);
        MundoArquivos.auditar("faccoes", "admin", o);
        return GSON.toJson(estado(p));
    }

    // -------------------------------------------------------------- persistência

    private static Path arquivo() { return MundoArquivos.dados() == null ? null : MundoArquivos.dados().resolve("faccoes.json"); }

    private static void carregar() {
        // Cleared first, so a missing or unreadable file leaves empty state instead of stale
        // state; restaurar(null) resets the banner state the same way.
        CONTAS.clear();
        SETORES.clear();
        BandeirasServico.restaurar(null);
        Path f = arquivo();
        String s = f == null ? null : MundoArquivos.ler(f);
        // No data folder or no file means a fresh start.
        if (s == null) return;
        try {
            JsonObject o = JsonParser.parseString(s).getAsJsonObject();
            // A missing "contas" object or a malformed id throws; the catch logs, and whatever was
            // read before the error stays loaded.
            for (Map.Entry<String, JsonElement> en : o.getAsJsonObject("contas").entrySet())
                CONTAS.put(UUID.fromString(en.getKey()), GSON.fromJson(en.getValue(), Conta.class));
            for (Map.Entry<String, JsonElement> en : o.getAsJsonObject("setores").entrySet())
                SETORES.put(en.getKey(), GSON.fromJson(en.getValue(), EstadoSetor.class));
            // Missing keys give -1, so the first second does not decay or reset.
            diaProcessado = o.has("dia") ? o.get("dia").getAsLong() : -1;
            semanaProcessada = o.has("semana") ? o.get("semana").getAsLong() : -1;
            if (o.has("bandeiras") && o.get("bandeiras").isJsonObject())
                BandeirasServico.restaurar(o.getAsJsonObject("bandeiras"));
        } catch (RuntimeException ex) {
            MundoServico.LOG.error("[Facções] dados ilegíveis", ex);
        }
    }

    /**
     * Without a data folder nothing is written and the dirty flag stays set.
     */
    static void salvar() {
        Path f = arquivo();
        if (f == null) return;
        var o = new JsonObject();
        var cs = new JsonObject();
        var ss = new JsonObject();
        // The transient ultimaPos of each account is not written.
        CONTAS.forEach((k, v) -> cs.add(k.toString(), GSON.toJsonTree(v)));
        SETORES.forEach((k, v) -> ss.add(k, GSON.toJsonTree(v)));
        o.add("contas", cs);
        o.add("setores", ss);
        o.addProperty("dia", diaProcessado);
        o.addProperty("semana", semanaProcessada);
        o.add("bandeiras", BandeirasServico.persistencia());
        // só limpa o sujo se o arquivo foi gravado
        if (MundoArquivos.escreverAtomico(f, o.toString())) sujo = false;
    }

    // ----------------------------------------------------------------- os modelos

    public static final class Config {
        /** Saga exigida para escolher lado; vazio = sem exigência. */
        public String sagaParaEscolher = "frieza_saga";
        /**
         * Days after a switch before another one is allowed, passed to the switch rules.
         */
        public int trocaCooldownDias = 30;
        /** Horas antes do fechamento em que a troca fica bloqueada. */
        public int bloqueioFechamentoHoras = 72;
        /**
         * Weekly insignia cap enforced in dar.
         */
        public int insigniasTetoSemana = 200;
        /**
         * Passed to the switch rules, which derive the reputation kept after a switch.
         */
        public double reputacaoAoTrocar = 0.5;
        /** Reputação mínima de cada patente (índice = patente). */
        public List<Integer> patentes = new ArrayList<>(List.of(0, 500, 2000, 5000));
        /**
         * Influence added every tenth second while moving inside an open Operation, before any
         * hot-sector bonus.
         */
        public int operacaoInfluenciaCada10s = 2;
        /**
         * Insignias given for every 60 counted Operation seconds, subject to the weekly cap.
         */
        public int operacaoInsigniasPorMinuto = 1;
        /**
         * With the default 10, the "operacao" contract gets its step at 600 counted seconds.
         */
        public int operacaoMinutosParaContrato = 10;
        /**
         * "mundo" (o padrão): vale o PvP do mundo e nenhum comando é enviado.
         * "janela": o PvP da região é ligado via WorldGuard durante a Operação.
         */
        public String pvpModo = "mundo";
        /**
         * Template for turning PvP on; {mundo} and {regiao} are replaced in pvp.
         */
        public String pvpLigar = "rg flag -w {mundo} {regiao} pvp allow";
        public String pvpDesligar = "rg flag -w {mundo} {regiao} pvp deny";
        /**
         * One default sector built from Setor's field defaults.
         */
        public List<Setor> setores = new ArrayList<>(List.of(new Setor()));
        /**
         * Arguments are id, type, target, influence, insignias and reputation; for example
         * "presenca" needs 600 moving seconds inside sectors.
         */
        public List<Contrato> contratos = new ArrayList<>(List.of(
                new Contrato("presenca", "presenca", 600, 6, 6, 40),
                new Contrato("abates", "matar", 20, 6, 8, 50),
                new Contrato("operacao", "operacao", 1, 0, 10, 80)));
        /**
         * Influence rules, also the base for the switch rules.
         */
        public InfluenciaGuerra.Regras influencia = new InfluenciaGuerra.Regras();
        public Loja loja = new Loja();
        public BandeirasConfig bandeiras = new BandeirasConfig();
    }

    public static final class Loja {
        /**
         * When off, motivoChave returns "desligado" and no titles are granted.
         */
        public boolean ligado = true;
        /** Preço da chave do Rift, em insígnias. */
        public int chavePreco = 150;
        /**
         * Keys a player may buy per week; the counter resets with the week.
         */
        public int chavePorSemana = 1;
        /** Patente mínima para comprar. */
        public int chavePatente = 1;
        /**
         * Turns rank titles on or off.
         */
        public boolean titulos = true;
    }

    public static final class Setor {
        public String id = "vale_guru";
        public String nome = "Vale de Guru";
        public String planeta = "Namek";
        /** Dimensão do setor. */
        public String mundo = "dragonminez:namek";
        /**
         * normalizar fills a blank value with "faccao_" plus the id.
         */
        public String wgRegiao = "faccao_vale_guru";
        /** Nome do mundo no WorldGuard, usado quando não se resolve pela dimensão. */
        public String wgMundo = "world/dragonminez/namek";
        /**
         * Corners may be given in any order; every test takes min and max.
         */
        public int x1 = -96, z1 = -96, x2 = 96, z2 = 96;
        /** java.time: 1=segunda … 7=domingo. */
        public int diaSemana = 6;
        /**
         * Start hours of the Operation windows on diaSemana.
         */
        public List<Integer> horas = new ArrayList<>(List.of(20, 22));
        /**
         * Length in minutes of each window.
         */
        public int minutos = 60;

        /**
         * The dimension id text must equal mundo exactly; x and z bounds are inclusive and height
         * is ignored.
         */
        boolean dentro(ServerPlayer p) {
            if (!p.m_9236_().m_46472_().m_135782_().toString().equals(mundo)) return false;
            var v = p.m_20182_();
            return v.f_82479_ >= Math.min(x1, x2) && v.f_82479_ <= Math.max(x1, x2)
                    && v.f_82481_ >= Math.min(z1, z2) && v.f_82481_ <= Math.max(z1, z2);
        }
    }

    public static final class Contrato {
        /**
         * Key in the progress and completion collections.
         */
        public String id;
        /**
         * The shown code feeds the types "presenca", "matar" and "operacao"; admin passes any
         * text.
         */
        public String tipo;
        /**
         * Target; a target of 0 or less completes on the first event.
         */
        public int alvo;
        public int influencia;
        public int insignias;
        public int reputacao;
        public int gloria;
        public int merito;

        /**
         * No-argument constructor for Gson; normalizar drops entries left without id or type.
         */
        public Contrato() {}
        Contrato(String id, String tipo, int alvo, int inf, int ins, int rep) {
            this.id = id; this.tipo = tipo; this.alvo = alvo;
            this.influencia = inf; this.insignias = ins; this.reputacao = rep;
            // Regular contracts give 20 glory and 20 merit.
            this.gloria = 20;
            this.merito = 20;
        }

        /** Contrato diário, com glória e mérito menores. */
        static Contrato diario(String id, String tipo, int alvo) {
            // Daily values: influence 6, insignias 6, reputation 30.
            var k = new Contrato(id, tipo, alvo, 6, 6, 30);
            k.gloria = 10; k.merito = 10;
            return k;
        }
    }

    static final class EstadoSetor {
        /**
         * Signed influence; positive favors Z, as the weekly streak update shows.
         */
        int valor;
        /**
         * Consecutive weeks that ended with Z behind; reset when Freeza ends behind.
         */
        int perdendoZ;
        /**
         * Consecutive weeks that ended with Freeza behind; reset when Z ends behind.
         */
        int perdendoF;
    }

    static final class Conta {
        /**
         * "z", "freeza", or empty for neutral.
         */
        String f = "";
        /**
         * Time of the last side change in ms, including the first choice.
         */
        long desde;
        /**
         * Zero means no recorded switch; admin "troca" can set it back to zero.
         */
        long ultimaTroca;
        int rep;
        int insignias;
        int insSemana;
        /**
         * -1 forces the weekly reset on first use.
         */
        long semana = -1;
        Map<String, Integer> prog = new HashMap<>();
        Set<String> feitos = new HashSet<>();
        /**
         * -1 forces the daily reset on first use.
         */
        long dia = -1;
        /**
         * Influence used today, as returned by the influence rules.
         */
        int usadoHoje;
        /**
         * Moving seconds inside open Operations this week.
         */
        int opSegundos;
        int chavesSemana;
        Set<String> titulos = new HashSet<>();
        Map<String, Integer> progDia = new HashMap<>();
        Set<String> feitosDia = new HashSet<>();
        /**
         * Pending rewards, paid and zeroed by pagarPendente.
         */
        int pendIns;
        int pendGlo;
        int pendMer;
        int pendRep;
        /**
         * Transient, so it is not saved; the first second after a restart never counts as
         * movement.
         */
        transient Vec3 ultimaPos;
    }
}
