package com.dragonminez.champions.desafios.servidor;

import com.dragonminez.champions.api.instance.ChampionsFallGuardApi;
import com.dragonminez.champions.api.instance.ChampionsInstanceApi;
import com.dragonminez.champions.desafios.api.DesafioEvento;
import com.dragonminez.champions.desafios.comum.DsCue;
import com.dragonminez.champions.desafios.comum.DsEstadoMembro;
import com.dragonminez.champions.desafios.comum.DsFase;
import com.dragonminez.champions.desafios.comum.DsIds;
import com.dragonminez.champions.desafios.comum.DsResultado;
import com.dragonminez.champions.desafios.comum.DsSistema;
import com.dragonminez.champions.desafios.comum.DsSituacaoSala;
import com.dragonminez.champions.desafios.comum.DsTipo;
import com.dragonminez.champions.desafios.rede.DsCueS2C;
import com.dragonminez.champions.desafios.rede.DsEscolhaS2C;
import com.dragonminez.champions.desafios.rede.DsEstadoS2C;
import com.dragonminez.champions.desafios.rede.DsHudS2C;
import com.dragonminez.champions.desafios.rede.DsRede;
import com.dragonminez.champions.desafios.servidor.dados.DsDados;
import com.dragonminez.champions.desafios.servidor.dados.DsEconomiaDef;
import com.dragonminez.champions.desafios.servidor.dados.DsGeral;
import com.dragonminez.champions.desafios.servidor.dados.DsJson;
import com.dragonminez.champions.desafios.servidor.dados.DsLastStandDef;
import com.dragonminez.champions.desafios.servidor.dados.DsPowerupDef;
import com.dragonminez.champions.desafios.servidor.dados.DsRiftDef;
import com.dragonminez.champions.desafios.servidor.nucleo.DsAjustes;
import com.dragonminez.champions.desafios.servidor.nucleo.Mutador;
import com.dragonminez.champions.desafios.servidor.nucleo.PowerUp;
import com.dragonminez.champions.desafios.servidor.nucleo.RegistroConteudo;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;

/**
 * A fachada dos desafios: abre, avança e encerra as corridas, e responde aos pedidos dos
 * jogadores e do pagamento.
 */
public final class DsService {

    private DsService() {}

    /**
     * POR_RUN, POR_ID and POR_JOGADOR are filled by registrar and emptied by remover. iniciar
     * treats a run as active while its key is in POR_RUN.
     */
    private static final Map<String, DsCorrida> POR_RUN = new LinkedHashMap<>();
    private static final Map<UUID, DsCorrida> POR_ID = new LinkedHashMap<>();
    /** Em que corrida está cada jogador. */
    private static final Map<UUID, DsCorrida> POR_JOGADOR = new LinkedHashMap<>();
    /** Corridas encerradas há pouco, por run, para os pedidos de pagamento que chegam depois. */
    private static final Map<String, DsCorrida> FINALIZADAS = new LinkedHashMap<>();
    /** Quando cada jogador pediu algo pela última vez, para acalmar pedidos repetidos. */
    private static final List<String> CONSOLE = new ArrayList<>();
    /**
     * This holds the value of the static ticks counter at each player's last accepted request. It
     * is cleared on logout.
     */
    private static final Map<UUID, Integer> ULTIMO_PEDIDO = new HashMap<>();

    /** O relógio que diz quantos passos cada tick anda. */
    private static final DsRelogio RELOGIO = new DsRelogio();

    /**
     * Os modelos dos comandos de consola para pagar e para sair. O de pagar troca {@code {run}};
     * o de sair troca {@code {run}}, {@code {uuid}} e {@code {motivo}}.
     */
    private static volatile String modeloPagar = "ccdesafiopagar {run}";
    private static volatile String modeloSair = "ccdesafiosair {run} {uuid} {motivo}";

    /** O TPS baixo, amostrado a cada 20 ticks. */
    private static boolean tpsBaixo;
    /**
     * This counts calls to tick, not clock steps. It drives the TPS sample every 20 calls and the
     * request throttle.
     */
    private static int ticks;

    /** Visão só de leitura das corridas ativas. */
    public static Collection<DsCorrida> corridas() {
        // A live view: later registrations and removals show through it.
        return Collections.unmodifiableCollection(POR_RUN.values());
    }

    private static void semConfig(String arena, String run) {
        DsLog.error("[Desafios] a arena {} não tem config no servidor (config/dragonminez/desafios: rifts/rift_N.json ou laststand/sobrevivencia_N.json faltando ou ilegível; a reserva do código só cobre os tiers 1 a 5): a corrida {} NÃO abre", arena, run);
    }

    // --- o registro ----------------------------------------------------------

    @Nullable
    public static DsCorrida corrida(String run) {
        return run == null ? null : POR_RUN.get(run);
    }

    @Nullable
    public static DsCorrida corrida(UUID id) {
        return id == null ? null : POR_ID.get(id);
    }

    @Nullable
    public static DsCorrida corridaDe(UUID jogador) {
        return jogador == null ? null : POR_JOGADOR.get(jogador);
    }

    @Nullable
    public static DsCorrida corridaDe(ServerPlayer jogador) {
        return jogador == null ? null : corridaDe(jogador.m_20148_());
    }

    /** A corrida marcada nos dados persistentes da entidade, ou {@code null}. */
    @Nullable
    public static DsCorrida corridaDaEntidade(Entity entidade) {
        if (entidade == null) return null;
        CompoundTag dados = entidade.getPersistentData();
        // Only entities carrying the DmzDesafioCorrida key are looked up. An entity whose run has
        // already left POR_ID finds nothing.
        if (!dados.m_128403_("DmzDesafioCorrida")) return null;
        return POR_ID.get(dados.m_128342_("DmzDesafioCorrida"));
    }

    /**
     * A mesma busca, mas a que vale para responder: procura a corrida no ar, depois nas
     * finalizadas e, por fim, nas retidas.
     */
    @Nullable
    static DsCorrida qualquer(String run) {
        // A null run returns null without searching the finished or retained runs.
        DsCorrida viva = corrida(run);
        if (viva != null || run == null) return viva;
        DsCorrida recente = FINALIZADAS.get(run);
        return recente != null ? recente : DsPendentes.retida(run);
    }

    /**
     * A second registration for the same run or id replaces the earlier entries.
     */
    public static void registrar(DsCorrida corrida) {
        if (corrida == null) return;
        POR_RUN.put(corrida.run(), corrida);
        POR_ID.put(corrida.id(), corrida);
        for (DsMembro membro : corrida.membros()) POR_JOGADOR.put(membro.uuid(), corrida);
    }

    /** Amarra um jogador à corrida dele. */
    public static void ligarJogador(UUID jogador, DsCorrida corrida) {
        if (jogador == null || corrida == null) return;
        POR_JOGADOR.put(jogador, corrida);
    }

    /** Solta o jogador do registro. */
    public static void soltarJogador(UUID jogador) {
        if (jogador == null) return;
        POR_JOGADOR.remove(jogador);
    }

    public static void remover(DsCorrida corrida) {
        if (corrida == null) return;
        POR_RUN.remove(corrida.run());
        POR_ID.remove(corrida.id());
        // Every player entry pointing to this run is dropped, late joiners included.
        POR_JOGADOR.values().removeIf(c -> c == corrida);
    }

    // --- os comandos ---------------------------------------------------------

    /** Troca os modelos da consola; valores nulos ou em branco são ignorados. */
    public static void comandos(String pagar, String sair) {
        if (pagar != null && !pagar.isBlank()) modeloPagar = pagar;
        if (sair != null && !sair.isBlank()) modeloSair = sair;
    }

    public static String modeloPagar() {
        return modeloPagar;
    }

    public static String modeloSair() {
        return modeloSair;
    }

    static String linhaPagar(String run) {
        return modeloPagar.replace("{run}", run);
    }

    /** Monta a linha de saída; sem motivo, usa {@code challenge_closed}. */
    static String linhaSair(String run, String uuid, String motivo) {
        // A null or blank reason becomes challenge_closed.
        return modeloSair.replace("{run}", run).replace("{uuid}", uuid)
            .replace("{motivo}", motivo == null || motivo.isBlank() ? "challenge_closed" : motivo);
    }

    /** Põe mais um comando na fila da consola, sem a barra inicial. */
    static void console(@Nullable DsCorrida corrida, String linha) {
        if (linha == null || linha.isBlank()) return;
        // One leading slash is stripped. The run argument is not used.
        CONSOLE.add(linha.startsWith("/") ? linha.substring(1) : linha);
    }

    /** O que ainda não virou comando. */
    static List<String> consolePendente() {
        return List.copyOf(CONSOLE);
    }

    /** Esvazia a fila sem mandar nada. */
    static void limparConsole() {
        CONSOLE.clear();
    }

    private static void esvaziarConsole(MinecraftServer servidor) {
        if (CONSOLE.isEmpty() || servidor == null) return;
        // The queue is copied and cleared before dispatching. Lines queued by the commands
        // themselves go to the next drain instead of growing this loop. A failing line is logged
        // and the rest are still sent.
        List<String> linhas = List.copyOf(CONSOLE);
        CONSOLE.clear();
        for (String linha : linhas) {
            try {
                servidor.m_129892_().m_230957_(servidor.m_129893_().m_81324_(), linha);
            } catch (RuntimeException ex) {
                DsLog.warn("[Desafios] comando de volta falhou: {}", linha, ex);
            }
        }
    }

    /**
     * Abre uma corrida. Devolve o motivo de recusa, ou {@code ""} se abriu.
     */
    public static String iniciar(MinecraftServer servidor, String run, String json) {
        // Every refusal below returns before the run is registered or a member is bound, so a
        // refused start leaves the registry untouched.
        if (servidor == null || run == null || run.isBlank()) return "sem_servidor";
        DsDados.Retrato retrato = DsDados.retrato();
        if (!retrato.geral().ativo()) return "v2_desligado";
        if (POR_RUN.containsKey(run)) return "ja_ativa";

        JsonObject corpo = DsJson.parse(json);
        DsSistema sistema = DsSistema.porId(DsJson.str(corpo, "sistema", "rifts"));
        String catalogo = DsJson.str(corpo, "catalogo", "");
        String arena = DsJson.str(corpo, "arena", "");
        if (arena.isBlank()) return "sem_arena";

        DsArenas.Destino destino = destino(corpo, arena);
        if (destino == null) return "sem_destino";
        ServerLevel nivel = nivel(servidor, destino.dimensao());
        if (nivel == null) return "dimensao";

        // Reunimos os membros que realmente estão online e livres.
        List<ServerPlayer> membros = new ArrayList<>();
        Map<UUID, String> nomes = new LinkedHashMap<>();
        for (JsonElement el : DsJson.arr(corpo, "membros")) {
            if (!el.isJsonObject()) continue;
            UUID uuid;
            try {
                uuid = UUID.fromString(DsJson.str(el.getAsJsonObject(), "uuid", ""));
            } catch (IllegalArgumentException invalido) {
                return "membro_invalido";
            }
            ServerPlayer jogador = servidor.m_6846_().m_11259_(uuid);
            if (jogador == null) return "membro_offline";
            // One member who is invalid, offline or already in another run refuses the whole
            // start. There is no partial group.
            if (POR_JOGADOR.containsKey(uuid)) return "membro_ocupado";
            membros.add(jogador);
            // The name from the JSON wins, and the player's profile name is the fallback.
            nomes.put(uuid, DsJson.str(el.getAsJsonObject(), "nome", jogador.m_36316_().getName()));
        }
        if (membros.isEmpty()) return "sem_membros";

        // Definição da arena, e o plano.
        DsRiftDef defRift = null;
        DsLastStandDef defLs = null;
        if (sistema.rift()) {
            defRift = retrato.rift(arena);
            // Without a server definition, the planner's built-in reserve is used when it has one
            // for this arena. Otherwise the arena is logged and the start refused.
            if (defRift == null && !DsPlanejador.temReserva(arena, true)) {
                semConfig(arena, run);
                return "arena_sem_config";
            }
            if (defRift == null) defRift = DsRiftDef.de(arena, DsPlanejador.riftPadrao(arena));
            if (defRift.salas().isEmpty()) return "rift_sem_salas";
        } else {
            defLs = retrato.lastStand(arena);
            if (defLs == null && !DsPlanejador.temReserva(arena, false)) {
                semConfig(arena, run);
                return "arena_sem_config";
            }
            if (defLs == null) defLs = DsLastStandDef.de(arena, DsPlanejador.lastStandPadrao(arena));
        }

        // A tier in the JSON overrides the arena definition's tier.
        int tier = DsJson.i(corpo, "tier", sistema.rift() ? defRift.tier() : defLs.tier());

        // O evento pode recusar a abertura; quem diz "não" devolve o motivo.
        DesafioEvento.Iniciando iniciando = new DesafioEvento.Iniciando(run, catalogo, new ArrayList<>(nomes.keySet()));
        // A cancelled event refuses the start, and the listener's motivo becomes the returned
        // reason.
        if (MinecraftForge.EVENT_BUS.post(iniciando)) return iniciando.motivo();

        // Semente: a do JSON, ou derivada da run.
        long semente;
        // A seed in the JSON is parsed after trimming. Missing or unparsable, it falls back to the
        // seed derived from the run, so the same run string gives the same fallback seed.
        try {
            semente = DsJson.tem(corpo, "semente")
                ? Long.parseLong(DsJson.str(corpo, "semente", "0").trim())
                : DsAleatorio.sementeDe(run);
        } catch (NumberFormatException nao) {
            semente = DsAleatorio.sementeDe(run);
        }

        // This is the union of plans recorded for every member under this system, handed to the
        // planner.
        Set<String> recentes = new LinkedHashSet<>();
        for (ServerPlayer jogador : membros) {
            recentes.addAll(DsJogadorNbt.planos(jogador, sistema.id()));
        }

        // With no encounters registered, every encounter id is accepted. Otherwise only registered
        // ones are. Each must also be valid for the arena stage.
        DsPlano plano = DsPlanejador.planejar(new DsPlanejador.Entrada(
            sistema, semente, defRift, defLs,
            retrato.encontros(), retrato.mutadores(), retrato.afixos(), retrato.economia(),
            RegistroConteudo.encontros().isEmpty() ? id -> true : RegistroConteudo::temEncontro,
            (etapa, id) -> DsArenas.valido(arena, etapa, retrato.encontro(id)),
            recentes));

        // The id is a name-based UUID of "ds:" plus the run, so the same run always maps to the
        // same id in POR_ID.
        DsCorrida corrida = new DsCorrida(
            run, UUID.nameUUIDFromBytes(("ds:" + run).getBytes(StandardCharsets.UTF_8)),
            sistema, catalogo, arena, tier, semente, DsJson.b(corpo, "pvp", false),
            DsJson.str(corpo, "instancia", DsIds.instancia(run)), nivel, retrato);
        corrida.defRift = defRift;
        corrida.defLs = defLs;
        corrida.plano = plano;
        corrida.total(plano.total());
        // situacao and metadePeso are sized to the plan. estado() sends zeros whenever situacao's
        // length differs from the plan total.
        corrida.situacao = new byte[plano.total()];
        corrida.metadePeso = new boolean[plano.total()];
        corrida.tempoPar = sistema.rift() ? defRift.tempoParTicks() : defLs.tempoParTicks();
        int tetoTempo = sistema.rift() ? retrato.geral().tetos().tempoRift() : retrato.geral().tetos().tempoLs();
        // The limit is the smaller of the global ceiling and the arena's own, e.g. ceiling 36000
        // and arena 24000 give 24000.
        corrida.tempoLimite = Math.min(tetoTempo,
            sistema.rift() ? defRift.tempoLimiteTicks() : defLs.tempoLimiteTicks());
        // With zeniBase 0 (the default) the Last Stand HUD never shows a zeni preview.
        corrida.zeniBase = DsJson.d(corpo, "zeniBase", 0);

        // Os membros, com as vidas iniciais.
        int vidas = sistema.rift() ? retrato.geral().vidas().rift() : retrato.geral().vidas().lastStand();
        for (ServerPlayer jogador : membros) {
            DsMembro membro = corrida.adicionarMembro(
                new DsMembro(jogador.m_20148_(), nomes.get(jogador.m_20148_()), vidas, 0));
            // O teto de vidas.
            membro.ajustes().definir("vidas.max", retrato.geral().vidas().maximo());
        }

        // Um mutador que explodir não derruba a corrida: avisa e segue.
        for (String id : plano.mutadores()) {
            // The id is recorded on the run even when no implementation is registered. A mutator
            // that throws is logged and the start goes on.
            corrida.mutador(id);
            Mutador mutador = RegistroConteudo.mutadorPorId(id);
            if (mutador == null) continue;
            try {
                mutador.aplicar(corrida);
            } catch (RuntimeException excecao) {
                DsLog.warn("[Desafios] mutador {} aplicar: {}", id, excecao.toString());
            }
        }

        // A escolha inicial e se é a primeira vez de alguém do grupo.
        boolean primeira = true;
        for (ServerPlayer jogador : membros) {
            DsJogadorNbt.guardarPlano(jogador, sistema.id(), plano.assinatura());
            if (!DsJogadorNbt.viu(jogador, sistema.rift() ? "entrada" : "ls_abertura")) primeira = false;
            // Player factors are applied after all mutators, so they include every mutator's
            // change.
            ajustesDoJogador(corrida, jogador);
            // This runs after the mutators were applied above, so a mutator can raise
            // bencao.inicial and grant the opening choice. Moving the mutator loop below this one
            // would lose that.
            if (corrida.ajustes().valor("bencao.inicial", 0.0) >= 1.0) DsEscolhas.inicial(corrida, jogador);
        }
        corrida.primeiraVez = !primeira;

        // O fluxo.
        corrida.fluxo = new DsFluxo(sistema, tipos(plano),
            etapa -> plano.sala(etapa) != null && plano.sala(etapa).altarDepois(),
            indice -> sistema.rift() && plano.sala(indice + 1) != null
                && DsArenas.semCheckpoint(arena, plano.sala(indice + 1).etapa()),
            sistema.rift() ? null : DsFluxo.escolhaLsPadrao(),
            sistema.rift() ? null : DsFluxo.espiritosLsPadrao(),
            (chave, padrao) -> retrato.geral().tempo(chave, padrao),
            chave -> curta(corrida, chave));

        // A instância da corrida abre com ela, no nível da arena.
        if (!ChampionsInstanceService.exists(corrida.instancia())) {
            ChampionsInstanceApi.create(corrida.instancia(), nivel.m_46472_().m_135782_().toString());
        }
        // The run is registered before the first flow steps run, so actions that look it up
        // through corridaDe or corrida(...) already find it.
        registrar(corrida);
        processar(corrida, corrida.fluxo.iniciar());
        enviarEstado(corrida);
        DsLog.info("[Desafios] {} começou: {} {} T{} {} jogador(es), semente {}, plano {}",
            run, sistema.id(), catalogo, tier, membros.size(), semente, plano.assinatura());
        // An empty string means the run opened. Any other value is the refusal reason.
        return "";
    }

    /**
     * The list keeps the plan's room order, which the flow relies on for indices.
     */
    private static List<DsTipo> tipos(DsPlano plano) {
        List<DsTipo> lista = new ArrayList<>();
        for (DsPlano.Sala sala : plano.salas()) lista.add(sala.tipo());
        return lista;
    }

    @Nullable
    private static DsArenas.Destino destino(JsonObject corpo, String arena) {
        if (DsJson.tem(corpo, "destino")) {
            JsonObject d = DsJson.obj(corpo, "destino");
            // "dim" is read before "dimensao". A blank dimension falls back to the arena's table
            // entry, and missing coordinates and yaw are 0.
            String dimensao = DsJson.str(d, "dim", DsJson.str(d, "dimensao", ""));
            if (!dimensao.isBlank()) {
                return new DsArenas.Destino(dimensao, DsJson.d(d, "x", 0), DsJson.d(d, "y", 0),
                    DsJson.d(d, "z", 0), (float) DsJson.d(d, "yaw", 0));
            }
        }
        return DsArenas.destino(arena);
    }

    @Nullable
    static ServerLevel nivel(MinecraftServer servidor, String dimensao) {
        ResourceLocation rl = ResourceLocation.m_135820_(dimensao == null ? "" : dimensao.trim());
        // An unparsable dimension name gives null here, and iniciar refuses with "dimensao".
        if (rl == null) return null;
        return servidor.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, rl));
    }

    /**
     * Se esta cena sai curta: quando o teto de cena já foi gasto, ou quando todos os membros
     * online já a viram.
     */
    private static boolean curta(DsCorrida corrida, String chave) {
        DsGeral.Cenas cenas = corrida.retrato().geral().cenas();
        int teto = corrida.rift()
            ? (corrida.primeiraVez ? cenas.riftPrimeira() : cenas.riftDepois())
            : (corrida.primeiraVez ? cenas.lsPrimeira() : cenas.lsDepois());
        // The ceiling depends on system and first time. For example cenaGasta 600 against a
        // ceiling of 600 makes every later scene short.
        if (corrida.cenaGasta >= teto) return true;
        if (corrida.nivel() == null) return false;
        boolean alguem = false;
        for (DsMembro membro : corrida.membros()) {
            ServerPlayer jogador = corrida.nivel().m_7654_().m_6846_().m_11259_(membro.uuid());
            if (jogador == null) continue;
            alguem = true;
            if (!DsJogadorNbt.viu(jogador, chave)) return false;
        }
        // Offline members are skipped. If nobody is online, or the level is gone, the scene is not
        // short.
        return alguem;
    }

    /**
     * Aplica ao jogador os fatores de dano e velocidade dos mutadores pelo canal {@code mut.*},
     * só quando diferem de 1.
     */
    static void ajustesDoJogador(DsCorrida corrida, ServerPlayer jogador) {
        DsAjustes ajustes = corrida.ajustes();
        double causado = ajustes.fator("jogadores.danoCausado");
        double recebido = ajustes.fator("jogadores.danoRecebido");
        double velocidade = ajustes.fator("todos.velocidade");
        // The 1e-6 tolerance means a factor of 1 sends no effect. Each factor is applied with 600
        // as its last argument.
        if (Math.abs(causado - 1) > 1.0e-6) {
            corrida.efeitos().efeito(jogador, "mut.causado", "outgoing", causado, 600);
        }
        if (Math.abs(recebido - 1) > 1.0e-6) {
            corrida.efeitos().efeito(jogador, "mut.recebido", "incoming", recebido, 600);
        }
        if (Math.abs(velocidade - 1) > 1.0e-6) {
            corrida.efeitos().efeito(jogador, "mut.velocidade", "speed", velocidade, 600);
        }
    }

    // --- entrar depois -------------------------------------------------------

    /** Se a corrida aceita entrantes agora; {@code ""} quando aceita, senão o motivo. */
    public static String podeEntrar(DsCorrida corrida) {
        if (corrida == null || corrida.encerrada) return "sem_corrida";
        // The cap of 5 counts every member, including those marked FORA.
        if (corrida.membros().size() >= 5) return "sala_cheia";
        DsFase fase = corrida.fase();
        // Entra entre salas (explorando, no altar ou na passagem) no Rift; entre ondas (respiro
        // ou dádiva) e na abertura no Last Stand.
        boolean entre = corrida.rift()
            ? (fase == DsFase.EXPLORACAO || fase == DsFase.ALTAR || fase == DsFase.PASSAGEM)
            : (fase == DsFase.RESPIRO || fase == DsFase.ESCOLHA || fase == DsFase.LS_ABERTURA);
        // A Rift accepts joiners only between rooms. Last Stand accepts them between waves and at
        // the opening.
        return entre ? "" : "fora_da_janela";
    }

    /**
     * Aceita um jogador que não estava na lista da abertura: entra com as vidas do sistema, na
     * instância da corrida, e é levado ao ponto de volta.
     */
    public static String entrar(DsCorrida corrida, ServerPlayer jogador) {
        String porta = podeEntrar(corrida);
        if (!porta.isEmpty()) return porta;
        // A player who is already a member gets success with no change.
        if (corrida.membro(jogador) != null) return "";
        if (POR_JOGADOR.containsKey(jogador.m_20148_())) return "membro_ocupado";

        int vidas = corrida.rift()
            ? corrida.retrato().geral().vidas().rift()
            : corrida.retrato().geral().vidas().lastStand();
        DsMembro membro = corrida.adicionarMembro(new DsMembro(
            jogador.m_20148_(), jogador.m_36316_().getName(), vidas, corrida.indice() + 1));
        // Entrou no meio da corrida.
        membro.desdeInicio = false;
        membro.ajustes().definir("vidas.max", corrida.retrato().geral().vidas().maximo());
        ligarJogador(jogador.m_20148_(), corrida);

        // Entra na instância da corrida se ainda não estiver nela.
        if (!corrida.instancia().equals(ChampionsInstanceService.instanceId(jogador))) {
            ChampionsInstanceService.join(jogador, corrida.instancia(), false);
        }
        ajustesDoJogador(corrida, jogador);
        // In a Rift the newcomer goes to the exit of the current room's points. In Last Stand they
        // go to the revive point.
        Vec3 destino = corrida.rift()
            ? pontosDaSalaAtual(corrida).saida()
            : DsVidas.pontoDeVolta(corrida, jogador);
        DsVidas.teleportar(corrida, jogador, destino);
        ChampionsFallGuardApi.guardByName(jogador.m_36316_().getName(), corrida.instancia());
        ChampionsFallGuardApi.protectByName(jogador.m_36316_().getName(),
            corrida.retrato().geral().reviver().protecao());
        cue(corrida, DsCue.de("sala", "chegada").entidade(jogador).em(destino).criar());
        enviarEstado(corrida);
        return "";
    }

    /**
     * Tira um jogador da corrida por qualquer motivo. A partida continua com quem ficou; sem
     * ninguém, ela se encerra.
     */
    public static void removerMembro(DsCorrida corrida, UUID uuid, String motivo, boolean avisar) {
        DsMembro membro = corrida == null ? null : corrida.membro(uuid);
        if (membro == null) return;
        // Paga a parte de quem sai antes do resultado.
        if (pagaGuardado(corrida, motivo)) DsPagamento.avulso(corrida, membro, DsResultado.SAIU);
        corrida.efeitos().limpar(uuid);
        corrida.escolhas.remove(uuid);
        ServerPlayer jogador = corrida.nivel() == null ? null
            : corrida.nivel().m_7654_().m_6846_().m_11259_(uuid);
        if (jogador != null) {
            ChampionsFallGuardApi.releaseByName(jogador.m_36316_().getName());
            DsRede.paraJogador(DsEstadoS2C.vazio(), jogador);
            // An empty state and an empty choice are sent so the client stops showing this run.
            DsRede.paraJogador(new DsEscolhaS2C(corrida.id(), (byte) 0, 0, List.of()), jogador);
        }
        corrida.removerMembro(uuid);
        soltarJogador(uuid);
        DsReconexao.esquecer(uuid);
        if (avisar) console(corrida, linhaSair(corrida.run(), uuid.toString(), motivo));
        // Removing the last member ends the run. Otherwise the others get the new state.
        if (corrida.membros().isEmpty()) finalizar(corrida);
        else enviarEstado(corrida);
    }

    /**
     * Se quem sai recebe já o pagamento avulso: só no Last Stand, antes do pagamento da
     * corrida, e nunca por falha de entrada.
     */
    static boolean pagaGuardado(DsCorrida corrida, String motivo) {
        // Solo payment applies only to Last Stand, only while the run has no payment yet, and
        // never for falha_entrada.
        return corrida != null && !corrida.rift() && corrida.pagamento == null
            && !"falha_entrada".equals(motivo);
    }

    // --- o fim ---------------------------------------------------------------

    /**
     * Encerra uma corrida e corta todas as linhas. Idempotente.
     */
    public static void finalizar(DsCorrida corrida) {
        if (corrida == null || corrida.encerrada) return;
        // encerrada is set first because finalizar can be reached again from inside itself or from
        // removerMembro and processar. The second call returns at once.
        corrida.encerrada = true;
        if (corrida.sala != null) {
            corrida.sala.encerrar();
            corrida.sala = null;
        }
        corrida.unidades.limparTudo();
        corrida.efeitos().limparTudo();

        if (corrida.nivel() != null) {
            for (DsMembro membro : corrida.membros()) {
                ServerPlayer jogador = corrida.nivel().m_7654_().m_6846_().m_11259_(membro.uuid());
                if (jogador == null) continue;
                ChampionsFallGuardApi.releaseByName(jogador.m_36316_().getName());
                DsRede.paraJogador(DsEstadoS2C.vazio(), jogador);
                DsRede.paraJogador(new DsEscolhaS2C(corrida.id(), (byte) 0, 0, List.of()), jogador);
            }
        }
        remover(corrida);
        // The run goes to FINALIZADAS and DsPendentes after leaving the live maps, so payment
        // requests still find it through qualquer.
        FINALIZADAS.put(corrida.run(), corrida);
        // Retida para os pedidos de pagamento que chegarem depois.
        DsPendentes.reter(corrida);
        while (FINALIZADAS.size() > 64) FINALIZADAS.remove(FINALIZADAS.keySet().iterator().next());
        DsLog.info("[Desafios] {} terminou: {} em {} s",
            corrida.run(), corrida.resultado().id(), corrida.real() / 20);
    }

    /** Encerra todas as corridas e esvazia as filas. */
    public static void pararTudo() {
        for (DsCorrida corrida : List.copyOf(POR_RUN.values())) finalizar(corrida);
        // Runs just finalized here are dropped from FINALIZADAS, and unsent console lines are
        // discarded. Only DsPendentes keeps them.
        FINALIZADAS.clear();
        CONSOLE.clear();
    }

    // --- o tick --------------------------------------------------------------

    /**
     * O tick de todas as corridas, com o custo de cada uma medido para o debug.
     */
    public static void tick(MinecraftServer servidor) {
        // The clock may hand out several steps, or none, for one server tick.
        int passos = RELOGIO.passos(servidor);
        ticks++;
        if (ticks % 20 == 0) {
            // The value is compared with 1000 divided by the configured ceiling, a per-tick time
            // in ms. A ceiling of 15 gives 66.67.
            tpsBaixo = servidor.m_129903_() > 1000D / DsDados.retrato().geral().tetos().tpsBaixo();
        }

        // A copy is iterated because a tick can finalize and remove its run. An error in one run
        // is logged, its cost still sampled, and the other runs still tick.
        for (DsCorrida corrida : List.copyOf(POR_RUN.values())) {
            long t0 = System.nanoTime();
            try {
                tickCorrida(corrida, passos);
            } catch (RuntimeException excecao) {
                DsLog.error("[Desafios] {}: erro no tick", corrida.run(), excecao);
            }
            long custo = System.nanoTime() - t0;
            corrida.nanosTick += custo;
            corrida.nanosMax = Math.max(corrida.nanosMax, custo);
            corrida.amostras++;
        }
        // Manda à consola o que as corridas enfileiraram nesta passada.
        esvaziarConsole(servidor);
    }

    /** Se uma fronteira de cada período caiu no intervalo de {@code passos} que o relógio cobriu. */
    private static boolean cruzou(int agora, int passos, int período) {
        // True when a multiple of período lies in (agora - passos, agora]. For example agora 23,
        // passos 5, período 20 gives 23/20 = 1 against 18/20 = 0, so it crossed. With passos 0 it
        // is always false, so a tick that advanced nothing fires no periodic work.
        return agora / período != (agora - passos) / período;
    }

    private static void tickCorrida(DsCorrida corrida, int passos) {
        if (corrida.encerrada || corrida.fluxo == null) return;

        // Real time advances even during scenes. Useful time (avancar) only advances below,
        // outside scenes.
        corrida.avancarReal(passos);
        processar(corrida, corrida.fluxo.passo(passos));
        if (corrida.encerrada) return; // uma ação pode ter encerrado a corrida

        // O congelamento em cena, e as unidades encarando o grupo.
        boolean agora = corrida.fluxo.emCena();
        // The freeze is only toggled when the scene state changes, not every tick.
        if (agora != corrida.congelado) {
            corrida.unidades.congelar(agora);
            corrida.congelado = agora;
        }
        if (agora) corrida.unidades.encararGrupo();

        // O tempo útil, as evasivas e a sala só correm fora de cena e de fase terminal.
        if (!agora && !corrida.fase().terminal() && passos > 0) {
            corrida.avancar(passos);
            evasivas(corrida, passos);
            if (corrida.sala != null && corrida.sala.liberado()
                && corrida.sala.passo(passos)) {
                // The success flag re-reads corrida.sala because actions run by processar may have
                // cleared it.
                processar(corrida, corrida.fluxo.salaTerminou(
                    corrida.sala != null && !corrida.sala.falhou()));
            }
            // O teto absoluto de tempo: passou, a corrida fecha com derrota por tempo.
            if (corrida.tempoLimite > 0 && corrida.agora() >= corrida.tempoLimite
                && !corrida.fase().terminal()) {
                corrida.motivoSaida = "challenge_closed";
                processar(corrida, corrida.fluxo.derrota(DsResultado.TEMPO));
            }
        }

        int real = corrida.real();
        DsGeral g = corrida.retrato().geral();

        // A cada quarto de segundo: as vidas, a derrota por todos caídos, anúncios, música e HUD.
        if (cruzou(real, passos, 5)) {
            DsVidas.passo(corrida, 5);

            DsFase fase = corrida.fase();
            // Exploration, respiro and escolha count as combat here, so a full wipe there also
            // ends in defeat.
            boolean emCombate = fase.emCombate() || fase == DsFase.EXPLORACAO
                || fase == DsFase.RESPIRO || fase == DsFase.ESCOLHA;
            if (emCombate && DsVidas.todosFora(corrida)) {
                processar(corrida, corrida.fluxo.derrota(DsResultado.DERROTA));
            }

            corrida.anunciador.passo(g.orcamento());
            if (corrida.musica.passo(g.orcamento().musicaTrocaIntervalo())) enviarEstado(corrida);
            if (corrida.fase().enviaHud()) enviarHud(corrida);
        }

        // Manutenção a cada segundo.
        if (cruzou(real, passos, 20)) {
            corrida.unidades.varrer();
            corrida.aggroRodizio = DsAggro.passo(corrida, corrida.aggroRodizio);
            DsReconexao.passo(corrida);
            selo(corrida);
            podar(corrida);
        }
        if (cruzou(real, passos, 40)) {
            enviarEstado(corrida);
        }
        // A cada 5 min reaplica as escolhas e os ajustes dos mutadores por jogador.
        if (cruzou(real, passos, 6000)) {
            DsEscolhas.reaplicar(corrida);
            for (ServerPlayer j : corrida.online()) ajustesDoJogador(corrida, j);
        }
        // The debug line is only built when someone enabled it, every 100 ticks.
        if (!corrida.debug.isEmpty() && cruzou(real, passos, 100)) debug(corrida);
    }

    // --- três coisas que pedem o jogador -------------------------------------

    /**
     * Marca evasivas pelo deslocamento por passo: acima de 0,85 é evasiva, acima de 2,5 conta
     * também como zanzoken. Saltos logo depois de um teleporte são ignorados.
     */
    private static void evasivas(DsCorrida corrida, int passos) {
        if (corrida.nivel() == null) return;
        for (DsMembro membro : corrida.membros()) {
            // Players out of play lose their last position, so coming back into play is not
            // measured as one big jump.
            if (!membro.emJogo()) {
                membro.ultimaPos = null;
                continue;
            }
            ServerPlayer jogador = corrida.nivel().m_7654_().m_6846_().m_11259_(membro.uuid());
            if (jogador == null) continue;
            Vec3 agora = jogador.m_20182_();
            if (membro.ultimaPos != null
                && corrida.agora() > membro.ignorarSaltoAte
                && jogador.m_9236_() == corrida.nivel()) {
                // Distance is divided by the steps the clock covered (at least 1) to get movement
                // per step. For example 6 blocks over 2 steps is 3: both evasive and zanzoken. 1.5
                // over 1 step is only evasive.
                double velocidade = agora.m_82554_(membro.ultimaPos) / Math.max(1, passos);
                if (velocidade > 2.5D) {
                    membro.ultimoEvasivo = corrida.agora();
                    membro.ultimoZanzoken = corrida.agora();
                } else if (velocidade > 0.85D) {
                    membro.ultimoEvasivo = corrida.agora();
                }
            }
            // The position is updated even when the jump was ignored or the player was in another
            // level, so the next reading compares against here.
            membro.ultimaPos = agora;
        }
    }

    /** Confere se o grupo chegou ao selo, ou perto da próxima sala quando ela não tem checkpoint. */
    private static void selo(DsCorrida corrida) {
        if (corrida.fluxo == null || !corrida.fluxo.seloAberto() || corrida.plano == null) return;
        DsPlano.Sala proxima = corrida.plano.sala(corrida.indice() + 1);
        if (proxima == null) return;
        List<ServerPlayer> jogadores = corrida.emJogo();
        if (jogadores.isEmpty()) return;

        if (DsArenas.semCheckpoint(corrida.arena(), proxima.etapa())) {
            DsPontosSala pts = DsArenas.pontos(corrida.arena(), proxima.etapa());
            // A stage without points advances as soon as the seal is open.
            if (pts == null) { // sem pontos, avança direto
                processar(corrida, corrida.fluxo.perto());
                return;
            }
            for (ServerPlayer jogador : jogadores) {
                // 144 is the squared distance, i.e. 12 blocks.
                if (jogador.m_20182_().m_82557_(pts.centro()) <= 144D) { // 12 blocos
                    processar(corrida, corrida.fluxo.perto());
                    iniciarDireto(corrida);
                    return;
                }
            }
            return;
        }
        // O selo fica na saída da sala atual; conta quem está a até 2,5 blocos dele.
        Vec3 selo = pontosDaSalaAtual(corrida).saida();
        int saltaram = 0;
        for (ServerPlayer jogador : jogadores) {
            // 6.25 is 2.5 squared.
            if (jogador.m_20182_().m_82557_(selo) <= 6.25D) saltaram++;
        }
        if (saltaram > 0) {
            // The flag is true only when every player in play is within range of the seal.
            processar(corrida, corrida.fluxo.seloEntrou(saltaram >= jogadores.size()));
        }
    }

    /** Por ora só reenvia o estado. */
    private static void iniciarDireto(DsCorrida corrida) {
        enviarEstado(corrida);
    }

    /** Descarta a vida perdida registrada há mais de 10 s (200 ticks). */
    private static void podar(DsCorrida corrida) {
        while (!corrida.vidaPerdida.isEmpty()
            && corrida.real() - corrida.vidaPerdida.peekFirst()[0] > 200D) {
            corrida.vidaPerdida.pollFirst();
        }
    }

    /** Quanto o grupo perdeu nos últimos 10 s, em fração da vida máxima somada. */
    static double vidaPerdida10s(DsCorrida corrida) {
        double total = 0;
        for (double[] par : corrida.vidaPerdida) {
            // This sums the fractions of entries no older than 200 ticks, e.g. 0.1 and 0.05 give
            // 0.15. It does not depend on podar having run.
            if (corrida.real() - par[0] <= 200D) total += par[1];
        }
        return total;
    }

    /** TPS abaixo do teto, amostrado por segundo. */
    static boolean tpsBaixo(DsCorrida corrida) {
        return tpsBaixo;
    }

    /**
     * Executa, na ordem, as ações que o fluxo devolveu; depois sincroniza a corrida e trata a
     * troca de fase.
     */
    static void processar(DsCorrida corrida, List<DsFluxo.Passo> passos) {
        // Actions run in order. One that throws is logged and the rest still run. If an action
        // ends the run, the remaining ones are dropped and nothing is synced.
        if (corrida == null || corrida.encerrada) return;
        DsFase faseAntes = corrida.fase();
        if (passos != null) {
            for (DsFluxo.Passo passo : passos) {
                if (corrida.encerrada) return;
                try {
                    executar(corrida, passo);
                } catch (RuntimeException excecao) {
                    DsLog.error("[Desafios] {}: a ação {} falhou", corrida.run(), passo.acao(), excecao);
                }
            }
        }
        if (corrida.encerrada) return;
        sincronizar(corrida);
        // The phase is compared only with the one before the whole batch. Phases passed through
        // inside the batch never reach faseMudou.
        if (corrida.fase() != faseAntes) faseMudou(corrida, faseAntes);
    }

    /** Copia a fase e o índice do fluxo para a corrida. */
    private static void sincronizar(DsCorrida corrida) {
        if (corrida.fluxo == null) return;
        corrida.faseExata(corrida.fluxo.fase(), corrida.real() - corrida.fluxo.t(),
            corrida.fluxo.duracao());
        corrida.indice(corrida.fluxo.indice());
    }

    private static void faseMudou(DsCorrida corrida, DsFase faseAntes) {
        DsFase fase = corrida.fase();
        // Skip and ready votes are reset on every phase change.
        corrida.pularam.clear();
        corrida.prontos.clear();

        if (fase.cinematica()) {
            // Cena cheia, fora do fim da corrida, conta no teto de cena.
            if (!corrida.fluxo.curta() && !corrida.fluxo.cena().isEmpty()
                && fase != DsFase.VITORIA && fase != DsFase.DERROTA && fase != DsFase.SAIDA) {
                corrida.cenasCheias.add(corrida.fluxo.cena());
                corrida.cenaGasta += corrida.fluxo.duracao();
            }
            // A proteção dura o que dura a cena, entre 1 s e 60 s.
            int protecao = Math.min(1200, Math.max(20, corrida.fluxo.duracao() + 10));
            for (ServerPlayer jogador : corrida.online()) {
                ChampionsFallGuardApi.protectByName(jogador.m_36316_().getName(), protecao);
            }
            if (!corrida.fluxo.cena().isEmpty()) {
                cue(corrida, DsCue.de("cena", corrida.fluxo.cena())
                    .duracao(corrida.fluxo.duracao())
                    .extra("{\"curta\":" + corrida.fluxo.curta() + "}").criar());
            }
        }
        musicaDaFase(corrida, fase);
        enviarEstado(corrida);
    }

    /** A música de cada fase. */
    private static void musicaDaFase(DsCorrida corrida, DsFase fase) {
        int fade = corrida.retrato().geral().orcamento().musicaTrocaIntervalo();
        DsMusicaServidor m = corrida.musica;
        switch (fase) {
            case DESPERTAR -> m.pedir("rift_exploracao", true, fade);
            case GUARDIAO_ENTRADA -> m.pedir("elite", true, fade);
            case CHEFE_ENTRADA -> m.pedir("rift_chefe", true, fade);
            case ALTAR -> m.pedir("rift_altar", false, fade);
            case EXPLORACAO -> m.pedir("rift_exploracao", false, fade);
            case LS_ABERTURA -> m.pedir("ls_onda", true, fade);
            case MINICHEFE_ENTRADA -> m.pedir("ls_minichefe", true, fade);
            case ULTIMA_ENTRADA -> m.pedir("ls_ultima", true, fade);
            case RESPIRO, ESCOLHA -> m.pedir("ls_respiro", false, fade);
            case VITORIA -> m.pedir("vitoria", true, fade);
            case DERROTA -> m.pedir("derrota", true, fade);
            default -> {
                // a música do combate sai na ação COMBATE, que conhece o tipo da sala.
            }
        }
    }

    /** O tradutor: uma ação do fluxo vira um pedaço do mundo. */
    private static void executar(DsCorrida corrida, DsFluxo.Passo passo) {
        switch (passo.acao()) {
            case TP_ENTRADA -> tpEntrada(corrida);
            case INICIAR_SALA -> iniciarSala(corrida, passo.indice());
            case COMBATE -> {
                // Libera a sala; o tipo dela escolhe a música.
                if (corrida.sala != null) corrida.sala.liberar();
                int fade = corrida.retrato().geral().orcamento().musicaTrocaIntervalo();
                DsTipo tipo = corrida.sala == null ? DsTipo.NENHUM : corrida.sala.tipoSala();
                if (corrida.rift()) {
                    if (tipo == DsTipo.GUARDIAO) corrida.musica.pedir("elite", false, fade);
                    else if (tipo != DsTipo.CHEFE) corrida.musica.pedir("rift_combate", false, fade);
                } else {
                    if (tipo == DsTipo.ONDA_MINICHEFE) corrida.musica.pedir("ls_minichefe", false, fade);
                    else if (tipo == DsTipo.ONDA_ULTIMO) corrida.musica.pedir("ls_ultima", true, fade);
                    else corrida.musica.pedir("ls_onda", false, fade);
                }
            }
            case ENCERRAR_SALA -> encerrarSala(corrida, passo.indice(), passo.ok());
            case SALA_LIMPA -> {
                DsPontosSala pontos = pontosDaSalaAtual(corrida);
                cue(corrida, DsCue.de("sala", "limpa").em(pontos.centro()).criar());
                corrida.anunciador.anunciar(passo.ok()
                        ? "ds.anuncio.sala_limpa" : "ds.anuncio.sala_falhou",
                    2, "[" + (passo.indice() + 1) + "," + corrida.total() + "]",
                    corrida.retrato().geral().orcamento());
            }
            case ABRIR_SELO -> {
                // Sem checkpoint na próxima sala, marca o caminho até ela; senão, o selo abre na saída.
                DsPlano.Sala proxima = corrida.plano.sala(passo.indice() + 1);
                if (proxima != null && DsArenas.semCheckpoint(corrida.arena(), proxima.etapa())) {
                    DsPontosSala pontos = DsArenas.pontos(corrida.arena(), proxima.etapa());
                    cue(corrida, DsCue.de("sala", "marcador")
                        .em(pontos == null ? pontosDaSalaAtual(corrida).saida() : pontos.centro()).criar());
                    return;
                }
                cue(corrida, DsCue.de("sala", "selo_abriu").em(pontosDaSalaAtual(corrida).saida()).criar());
            }
            case ALTAR -> {
                DsPontosSala pontos = pontosDaSalaAtual(corrida);
                cue(corrida, DsCue.de("sala", "altar").em(pontos.altar()).criar());
                // Cura metade de quem está de pé.
                for (ServerPlayer jogador : corrida.online()) {
                    DsMembro membro = corrida.membro(jogador);
                    // Only online members in state OK are healed.
                    if (membro != null && membro.estado() == DsEstadoMembro.OK) corrida.efeitos().curar(jogador, 0.5D);
                }
                DsVidas.espiritosVoltam(corrida);
            }
            case ESCOLHA_ABRIR -> DsEscolhas.abrir(corrida, corrida.rift(), passo.indice());
            case ESCOLHA_FECHAR -> DsEscolhas.fechar(corrida);
            case TP_PASSAGEM -> tpPassagem(corrida, passo.indice());
            case ESPIRITOS_VOLTAM -> DsVidas.espiritosVoltam(corrida);
            case RESULTADO -> {
                // motivoSaida is set here, before TP_SAIDA reads it for the exit line.
                corrida.motivoSaida = corrida.fluxo.resultado().venceu()
                    ? "challenge_complete" : "challenge_closed";
                if (!corrida.fluxo.resultado().venceu()) {
                    corrida.anunciador.anunciar(corrida.rift()
                            ? "ds.anuncio.fenda_fecha" : "ds.anuncio.bastiao_caiu",
                        3, "", corrida.retrato().geral().orcamento());
                }
                DsPagamento.resultado(corrida);
            }
            case TP_SAIDA -> {
                // Todos saem, com o motivo guardado.
                console(corrida, linhaSair(corrida.run(), "all", corrida.motivoSaida));
            }
            case FIM -> finalizar(corrida);
            default -> {
                // outras ações não têm trabalho aqui.
            }
        }
    }

    // --- as duas viagens -----------------------------------------------------

    /** Leva todo mundo ao destino da arena, dentro da instância da corrida. */
    private static void tpEntrada(DsCorrida corrida) {
        DsArenas.Destino destino = DsArenas.destino(corrida.arena());
        // Sem destino, cai no spawn do próprio mundo.
        Vec3 centro = destino != null ? destino.pos() : null;
        if (centro == null && corrida.nivel() != null) {
            centro = Vec3.m_82539_(corrida.nivel().m_220360_());
        }
        int indice = 0;
        int total = Math.max(1, corrida.membros().size());
        for (DsMembro membro : List.copyOf(corrida.membros())) {
            ServerPlayer jogador = corrida.nivel().m_7654_().m_6846_().m_11259_(membro.uuid());
            if (jogador == null) continue;
            // Espalhados num círculo de raio 1,5, para ninguém nascer em cima do outro.
            double angulo = (indice++) * (2 * Math.PI / total);
            Vec3 pos = total <= 1 ? centro
                : centro.m_82520_(Math.cos(angulo) * 1.5D, 0D, Math.sin(angulo) * 1.5D);
            boolean jaNaInstancia = corrida.instancia().equals(ChampionsInstanceService.instanceId(jogador));
            // Joining is tried before the teleport only when the player is already in the run's
            // level. Otherwise it is tried again after the teleport below.
            if (!jaNaInstancia && jogador.m_9236_() == corrida.nivel()) {
                jaNaInstancia = ChampionsInstanceService.join(jogador, corrida.instancia(), false);
            }
            jogador.m_8999_(corrida.nivel(), pos.f_82479_, pos.f_82480_, pos.f_82481_,
                destino == null ? jogador.m_146908_() : destino.yaw(), 0F);
            // Depois do teleporte confere de novo; quem não entrou na instância sai da corrida.
            if (!jaNaInstancia) {
                jaNaInstancia = corrida.instancia().equals(ChampionsInstanceService.instanceId(jogador))
                    || ChampionsInstanceService.join(jogador, corrida.instancia(), false);
            }
            if (!jaNaInstancia) {
                DsLog.warn("[Desafios] {}: {} não entrou na instância {}",
                    corrida.run(), membro.nome(), corrida.instancia());
                // falha_entrada makes pagaGuardado refuse the solo payment for this player.
                removerMembro(corrida, membro.uuid(), "falha_entrada", true);
                continue;
            }
            ChampionsFallGuardApi.guardByName(jogador.m_36316_().getName(), corrida.instancia());
            ChampionsFallGuardApi.protectByName(jogador.m_36316_().getName(),
                Math.max(20, corrida.fluxo.duracao() - corrida.fluxo.t() + 20));
            // After a teleport, jumps are ignored for 10 ticks of run time, and the stale position
            // is cleared.
            membro.ultimaPos = null; // o salto do teleporte não conta como evasiva
            membro.ignorarSaltoAte = corrida.agora() + 10;
        }
    }

    /** Leva o grupo à entrada da sala pedida. */
    private static void tpPassagem(DsCorrida corrida, int indice) {
        DsPlano.Sala sala = corrida.plano.sala(indice);
        if (sala == null || corrida.nivel() == null) return;
        DsPontosSala pontos = DsArenas.pontos(corrida.arena(), sala.etapa());
        if (pontos == null) return;
        Vec3 destino = DsArenas.chao(corrida.nivel(), pontos.entrada());
        int indice$ = 0;
        int total = Math.max(1, corrida.membros().size());
        for (ServerPlayer jogador : corrida.online()) {
            double angulo = (indice$++) * (2 * Math.PI / total);
            Vec3 pos = total <= 1 ? destino
                : destino.m_82520_(Math.cos(angulo) * 1.5D, 0D, Math.sin(angulo) * 1.5D);
            DsVidas.teleportar(corrida, jogador, pos);
            DsMembro membro = corrida.membro(jogador);
            if (membro != null) {
                membro.ultimaPos = null;
                membro.ignorarSaltoAte = corrida.agora() + 10;
            }
        }
    }

    // --- as salas ------------------------------------------------------------

    /** Abre a sala pedida e avisa o início dela. */
    private static void iniciarSala(DsCorrida corrida, int indice) {
        DsPlano.Sala sala = corrida.plano.sala(indice);
        if (sala == null) return;
        // A still-open previous room is closed before the new one replaces it.
        if (corrida.sala != null) corrida.sala.encerrar();

        DsPontosSala pontos = corrida.rift() ? DsArenas.pontosRefinados(corrida.nivel(), corrida.arena(), sala.etapa())
            : pontosLs(corrida);
        // Without points, the room gets zero vectors and no slots, so it can still open.
        if (pontos == null) {
            pontos = new DsPontosSala(corrida.arena(), sala.etapa(), Vec3.f_82478_, Vec3.f_82478_,
                Vec3.f_82478_, List.of(), Map.of(), null);
        }

        int ativos = 0;
        // Players marked FORA are left out of the room's size, which is never below 1.
        for (DsMembro membro : corrida.membros()) if (membro.estado() != DsEstadoMembro.FORA) ativos++;
        // Zera o estado do chefe anterior.
        corrida.chefe = null;
        corrida.chefeId = "";
        corrida.chefeNome = "";
        corrida.chefeFase = 0;
        corrida.chefeFases = 0;
        corrida.chefeEscudo = -1f;
        corrida.chefeAberto = false;
        corrida.sala = new DsSala(corrida, sala, pontos, Math.max(1, ativos));
        // Bounds check: situacao can be shorter than the plan index.
        if (indice < corrida.situacao.length) corrida.situacao[indice] = DsSituacaoSala.ATUAL.codigo();
        corrida.sala.iniciar();

        if (corrida.rift()) {
            postar(new DesafioEvento.SalaIniciou(corrida.run(), indice, sala.tipo()));
            cue(corrida, DsCue.de("sala", "despertar").em(pontos.centro())
                .extra("{\"tipo\":\"" + sala.tipo().id() + "\"}").criar());
        } else {
            postar(new DesafioEvento.OndaIniciou(corrida.run(), sala.n(), sala.tipo()));
            JsonObject extra = new JsonObject();
            extra.addProperty("n", sala.n());
            extra.addProperty("tipo", sala.papel());
            extra.addProperty("de", corrida.total());
            cue(corrida, DsCue.de("onda", "inicio").em(pontos.centro()).extra(extra).criar());
        }
        enviarEstado(corrida);
    }

    /** Fecha a sala atual: desfaz as unidades, marca a situação e soma o jogado. */
    private static void encerrarSala(DsCorrida corrida, int indice, boolean ok) {
        DsSala sala = corrida.sala;
        if (sala == null || sala.indice() != indice) return;
        // Em derrota ou saída a sala não conta.
        boolean saiu = corrida.fluxo.fase() == DsFase.DERROTA || corrida.fluxo.fase() == DsFase.SAIDA;
        boolean passou = ok && !sala.falhou();
        sala.encerrar();
        corrida.unidades.desfazerSala(indice);
        if (indice < corrida.situacao.length) {
            corrida.situacao[indice] = (saiu || !passou
                ? DsSituacaoSala.FALHOU : DsSituacaoSala.FEITA).codigo();
        }

        if (!saiu) {
            if (corrida.rift()) {
                // Boss rooms never raise salasLimpas.
                if (sala.tipoSala() != DsTipo.CHEFE) corrida.salasLimpas++;
                // A corrida é cooperativa: o peso de sala entra para todos.
                for (DsMembro membro : corrida.membros()) {
                    if (membro.estado() == DsEstadoMembro.FORA
                        && membro.reconexaoAte() < 0) continue; // saiu de vez, não joga mais
                    membro.somarJogado(1);
                }
            } else {
                // Onda falha, ou marcada com meio peso, conta pela metade.
                boolean pesoCheio = passou && (indice >= corrida.metadePeso.length || !corrida.metadePeso[indice]);
                double ganho = sala.plano().peso() * (pesoCheio ? 1D : 0.5D);
                for (DsMembro membro : corrida.membros()) {
                    if (membro.estado() == DsEstadoMembro.FORA
                        && membro.reconexaoAte() < 0) continue;
                    membro.somarJogado(ganho);
                }
                // A sequência cresce por onda sem queda e zera por queda; a maior fica guardada.
                corrida.sequencia = corrida.quedaNaOnda ? 0 : corrida.sequencia + 1;
                corrida.sequenciaMax = Math.max(corrida.sequenciaMax, corrida.sequencia);
                corrida.quedaNaOnda = false;
                JsonObject extra = new JsonObject();
                extra.addProperty("n", sala.plano().n());
                extra.addProperty("ok", passou);
                extra.addProperty("semQuedas", corrida.sequencia);
                cue(corrida, DsCue.de("onda", "fim").em(sala.pontos().centro())
                    .extra(extra).criar());
            }
        }
        postar(new DesafioEvento.SalaTerminou(corrida.run(), indice, sala.tipoSala(), passou && !saiu));
        corrida.chefe = null;
        corrida.sala = null;
        enviarEstado(corrida);
    }

    /** Os pontos do Last Stand: os da etapa 1, centrados no destino da arena quando houver. */
    static DsPontosSala pontosLs(DsCorrida corrida) {
        DsPontosSala exploracao = DsArenas.pontosRefinados(corrida.nivel(), corrida.arena(), 1);
        DsArenas.Destino dest = DsArenas.destino(corrida.arena());
        // The arena destination wins, then the stage-1 centre, then the origin.
        Vec3 meio = dest != null ? dest.pos() : exploracao != null ? exploracao.centro() : Vec3.f_82478_;
        Map<String, List<Vec3>> extras = new LinkedHashMap<>();
        if (exploracao != null) extras.putAll(exploracao.extras());
        // The cristal point is always the centre, replacing any cristal entry copied from stage 1.
        extras.put("cristal", List.of(meio));
        return new DsPontosSala(corrida.arena(), 1, meio, meio, meio,
            exploracao == null ? List.of() : exploracao.slots(), extras, null);
    }

    // --- pontos e chefe ------------------------------------------------------

    /** Os pontos que o estado e as viagens usam agora: o da sala corrente, ou o da exploração. */
    static DsPontosSala pontosDaSalaAtual(DsCorrida corrida) {
        if (corrida.sala != null) return corrida.sala.pontos();
        if (!corrida.rift()) return pontosLs(corrida);
        DsPlano.Sala sala = corrida.plano == null ? null
            : corrida.plano.sala(Math.max(0, Math.min(corrida.indice(), corrida.plano.total() - 1)));
        DsPontosSala pontos = sala == null ? null : DsArenas.pontos(corrida.arena(), sala.etapa());
        return pontos != null ? pontos : new DsPontosSala(corrida.arena(), 1,
            Vec3.f_82478_, Vec3.f_82478_, Vec3.f_82478_, List.of(), Map.of(), null);
    }

    /** A virada de fase do chefe: avança o fluxo no Rift, publica o evento e avisa num cue. */
    static void chefeFase(DsCorrida corrida, int de, int para, String id, boolean cena) {
        // Negative phases are stored as 0.
        corrida.chefeFase = Math.max(0, para);
        if (corrida.rift()) processar(corrida, corrida.fluxo.chefeFase(cena));
        postar(new DesafioEvento.ChefeFase(corrida.run(), corrida.chefeId, de, para));
        cue(corrida, DsCue.de("chefe", "fase").entidade(corrida.chefe == null ? -1 : corrida.chefe.idRede())
            .duracao(cena ? 80 : 50).extra("{\"forma\":\"" + (id == null ? "" : id) + "\"}").criar());
        enviarEstado(corrida);
    }

    // --- os power-ups e os pedidos dos jogadores -----------------------------

    /** Um power-up foi pego: ativa e avisa num cue. */
    static void powerUp(DsCorrida corrida, DsSala sala, String id, @Nullable ServerPlayer quem) {
        if (corrida == null || id == null) return;
        DsPowerupDef def = corrida.retrato().powerups().get(id);
        DsMembro membro = quem == null ? null : corrida.membro(quem);
        // The base duration is 240 without a definition, scaled by the member's factor and
        // rounded, e.g. 240 × 1.25 = 300.
        int duracao = (int) Math.round((def != null ? def.duracao() : 240)
            * (membro == null ? 1D : membro.ajustes().fator("powerup.duracao")));
        PowerUp pu = RegistroConteudo.powerUpPorId(id);
        if (pu != null) {
            try {
                pu.ativar(sala, corrida.emJogo(), duracao);
            } catch (RuntimeException excecao) {
                DsLog.warn("[Desafios] power-up {}: {}", id, excecao.toString());
            }
        }
        cue(corrida, DsCue.de("powerup", id).entidade(quem)
            .em(quem == null ? Vec3.f_82478_ : quem.m_20182_()).duracao(duracao)
            .cor(def == null ? 0xFFD54A : def.cor()).criar());
    }

    /**
     * Um jogador de uma corrida ia cair; devolve o que as vidas da corrida decidirem.
     */
    public static boolean queda(ServerPlayer jogador, String causa) {
        DsCorrida corrida = corridaDe(jogador);
        if (corrida == null || corrida.encerrada) return false;
        return DsVidas.queda(corrida, jogador, causa);
    }

    /**
     * Uma unidade da corrida morreu: avisa o registro das unidades com o jogador que matou, se
     * houver.
     */
    public static void morte(LivingEntity vitima, @Nullable DamageSource fonte) {
        DsCorrida corrida = corridaDaEntidade(vitima);
        if (corrida == null) return;
        DsUnidade unidade = corrida.unidades.de(vitima);
        if (unidade == null) return;
        // Only a ServerPlayer as the source's entity is credited with the kill.
        ServerPlayer quem = fonte != null && fonte.m_7639_() instanceof ServerPlayer jogador
            ? jogador : null;
        corrida.unidades.morreu(unidade, quem);
    }

    /**
     * Um golpe acertou alguém. No jogador, soma a vida perdida do grupo e marca o último
     * agressor se for da corrida; numa unidade, registra o dano do jogador que a feriu.
     */
    public static void dano(LivingEntity vitima, @Nullable LivingEntity fonte, double valor) {
        if (vitima == null || valor <= 0) return;
        if (vitima instanceof ServerPlayer jogador) {
            DsCorrida corrida = corridaDe(jogador);
            if (corrida == null) return;
            double banda = 0.0;
            for (ServerPlayer online : corrida.emJogo()) banda += vidaMaxima(online);
            // Each hit is stored as [real time, damage / summed max health of the players in
            // play]. For example 10 damage with two players of 40 max health gives 0.125. With no
            // one in play, nothing is recorded.
            if (banda > 0) corrida.vidaPerdida.addLast(new double[]{corrida.real(), valor / banda});
            // O último agressor: só conta o jogador da mesma corrida.
            DsMembro membro = corrida.membro(jogador);
            // Only an attacker from the same run is kept as last aggressor.
            if (membro != null && fonte instanceof ServerPlayer agressor && corrida.membroDe(agressor)) {
                membro.ultimoAgressor = agressor.m_20148_();
                membro.ultimoAgressorEm = corrida.real();
            }
            return;
        }
        DsCorrida corrida = corridaDaEntidade(vitima);
        if (corrida == null || !(fonte instanceof ServerPlayer agressor)) return;
        DsUnidade unidade = corrida.unidades.de(vitima);
        if (unidade != null) corrida.unidades.ferida(unidade, agressor, valor);
    }

    /**
     * A vida máxima: a exata quando o jogador é gerenciado, senão a do Minecraft.
     */
    private static double vidaMaxima(ServerPlayer jogador) {
        try {
            // A failure of the exact-health service falls back to the vanilla maximum.
            if (ChampionsExactHealthService.isManaged(jogador)) {
                return ChampionsExactHealthService.maximum(jogador).doubleValue();
            }
        } catch (RuntimeException ignorado) {
            // caiu na vida vanilla logo abaixo
        }
        return jogador.m_21233_();
    }

    /**
     * Se o membro está derrubado, em espírito, ou numa cena da corrida.
     */
    public static boolean bloqueado(ServerPlayer jogador) {
        DsCorrida corrida = corridaDe(jogador);
        if (corrida == null) return false;
        DsMembro membro = corrida.membro(jogador);
        return membro != null
            && (membro.estado() == DsEstadoMembro.DERRUBADO || membro.estado() == DsEstadoMembro.ESPIRITO
                || (corrida.fluxo != null && corrida.fluxo.emCena()));
    }

    // --- a porta da tela -----------------------------------------------------

    /** Guarda a reconexão de quem sai e esquece o último pedido dele. */
    public static void logout(ServerPlayer jogador) {
        DsCorrida corrida = corridaDe(jogador);
        if (corrida != null) DsReconexao.saiu(corrida, jogador);
        ULTIMO_PEDIDO.remove(jogador.m_20148_());
    }

    /** Devolve à corrida quem volta. */
    public static void login(ServerPlayer jogador) {
        DsCorrida corrida = corridaDe(jogador);
        if (corrida != null) DsReconexao.voltou(corrida, jogador);
    }

    /**
     * O que a tela pediu: 0 escolher, 1 pular, 2 pronto, 3 fechar o resultado, 4 sair. Um pedido
     * a cada 5 ticks por jogador; escolher não entra no limite.
     */
    public static void pedido(ServerPlayer jogador, byte tipo, String id, int quando) {
        if (jogador == null) return;
        DsCorrida corrida = corridaDe(jogador);
        if (corrida == null || corrida.encerrada || corrida.fluxo == null) return;

        Integer ultimo = ULTIMO_PEDIDO.get(jogador.m_20148_());
        // Requests are throttled by the static tick counter. One at 100 and the next at 103 are 3
        // apart, so the second is dropped. Choosing (type 0) is never dropped, but it still moves
        // the timestamp, so it can block a following non-zero request.
        if (ultimo != null && ticks - ultimo < 5 && tipo != 0) return;
        ULTIMO_PEDIDO.put(jogador.m_20148_(), ticks);

        UUID uuid = jogador.m_20148_();
        switch (tipo) {
            case 0 -> {
                if (DsEscolhas.escolher(corrida, jogador, id) && DsEscolhas.todosEscolheram(corrida)) {
                    processar(corrida, corrida.fluxo.escolhasFeitas());
                }
            }
            case 1 -> {
                if (!corrida.fase().pulavel()) return;
                corrida.pularam.add(uuid);
                if (todos(corrida, corrida.pularam)) processar(corrida, corrida.fluxo.pular());
            }
            case 2 -> {
                if (corrida.fase() != DsFase.RESPIRO && corrida.fase() != DsFase.ESCOLHA) return;
                // A repeated ready is ignored and sends no cue.
                if (!corrida.prontos.add(uuid)) return;
                int contagem = 0;
                for (UUID quem : corrida.prontos) {
                    // Only players who are still members are counted.
                    if (corrida.membro(quem) != null) contagem++;
                }
                cue(corrida, DsCue.de("onda", "pronto").entidade(jogador)
                    .extra("{\"n\":" + contagem + ",\"de\":" + conectados(corrida) + "}").criar());
                if (todos(corrida, corrida.prontos)) processar(corrida, corrida.fluxo.prontos());
            }
            case 3 -> {
                if (corrida.fase() != DsFase.VITORIA && corrida.fase() != DsFase.DERROTA) return;
                corrida.fecharam.add(uuid);
                if (todos(corrida, corrida.fecharam)) processar(corrida, corrida.fluxo.fecharResultado());
            }
            case 4 -> {
                // Depois do fim vale o motivo guardado; antes, a corrida só fecha para ele.
                console(corrida, linhaSair(corrida.run(), uuid.toString(),
                    corrida.fase().terminal() ? corrida.motivoSaida : "challenge_closed"));
            }
            default -> {
                // tipo de pedido desconhecido: ignorado.
            }
        }
    }

    private static int conectados(DsCorrida corrida) {
        int contagem = 0;
        for (DsMembro membro : corrida.membros()) if (membro.estado() != DsEstadoMembro.FORA) contagem++;
        return contagem;
    }

    private static boolean todos(DsCorrida corrida, Set<UUID> presentes) {
        for (DsMembro membro : corrida.membros()) {
            // Members marked FORA need not vote. A run with no members counts as all voted.
            if (membro.estado() != DsEstadoMembro.FORA && !presentes.contains(membro.uuid())) return false;
        }
        return true;
    }

    // --- a rede --------------------------------------------------------------

    /**
     * Manda um cue à instância da corrida, se o orçamento do anunciador deixar.
     */
    static void cue(DsCorrida corrida, DsCue cue) {
        if (corrida == null || cue == null || corrida.nivel() == null) return;
        // A cue the announcer's budget refuses is dropped, not queued.
        if (!corrida.anunciador.deixaCabe(cue, corrida.retrato().geral().orcamento())) return;
        DsRede.paraInstancia(new DsCueS2C(cue), corrida.nivel().m_7654_(), corrida.instancia());
    }

    /**
     * Manda o estado a cada jogador online da corrida.
     */
    static void enviarEstado(DsCorrida corrida) {
        if (corrida == null || corrida.nivel() == null || corrida.encerrada) return;
        DsEstadoS2C estado = estado(corrida);
        corrida.ultimoEstado = corrida.real();
        for (ServerPlayer jogador : corrida.online()) DsRede.paraJogador(estado, jogador);
    }

    /** Manda o estado atual a um só jogador. */
    static void enviarEstadoPara(DsCorrida corrida, ServerPlayer jogador) {
        if (corrida == null || jogador == null || corrida.encerrada) return;
        DsRede.paraJogador(estado(corrida), jogador);
    }

    /** A projeção do estado no formato da rede. */
    static DsEstadoS2C estado(DsCorrida corrida) {
        int total = corrida.plano == null ? 0 : corrida.plano.total();
        byte[] tipos = new byte[total];
        for (int i = 0; i < total; i++) tipos[i] = corrida.plano.sala(i).tipo().codigo();
        // If the lengths differ, all rooms are sent with code 0.
        byte[] situacao = corrida.situacao.length == total ? corrida.situacao.clone() : new byte[total];

        // This sends the level's game time at which the current phase began, so the client can
        // count from it. For example game time 5000, real 300 and inicioFase 260 give 4960.
        long relogio = corrida.nivel().m_46467_() - (corrida.real() - corrida.inicioFase());
        String tema = corrida.rift()
            ? (corrida.defRift == null ? "" : corrida.defRift.tema().id())
            : (corrida.defLs == null ? "" : corrida.defLs.tema().id());
        int cor = corrida.rift()
            ? (corrida.defRift == null ? 0xFFFFFF : corrida.defRift.tema().cor())
            : (corrida.defLs == null ? 0xFFFFFF : corrida.defLs.tema().cristal());
        int conectados = 0;
        for (DsMembro membro : corrida.membros()) {
            if (membro.estado() != DsEstadoMembro.FORA) conectados++;
        }
        // O chefe só entra enquanto estiver vivo.
        int chefe = corrida.chefe != null && corrida.chefe.viva() ? corrida.chefe.idRede() : -1;
        return new DsEstadoS2C(corrida.id(), corrida.sistema().codigo(), corrida.catalogo(),
            corrida.arena(), (byte) corrida.tier(), corrida.semente(), corrida.fase().codigo(),
            relogio, corrida.duracaoFase(), corrida.fluxo == null ? -1 : corrida.fluxo.tp(),
            (byte) corrida.indice(), (byte) total, tipos, situacao, corrida.mutadores(),
            tema, cor, corrida.musica.atual(), corrida.pvp(), (byte) conectados,
            corrida.agora(), corrida.tempoPar, corrida.tempoLimite,
            chefe, corrida.chefeId, corrida.chefeNome, (byte) corrida.chefeFase, (byte) corrida.chefeFases,
            corrida.fluxo != null && corrida.fluxo.curta(),
            corrida.fluxo == null ? "" : corrida.fluxo.cena());
    }

    /** A HUD viva: vida por jogador, vidas, objetivo da sala, combo e a prévia do prêmio. */
    static void enviarHud(DsCorrida corrida) {
        if (corrida.nivel() == null) return;
        List<DsHudS2C.Membro> membros = new ArrayList<>();
        for (DsMembro membro : corrida.membros()) {
            ServerPlayer jogador = corrida.nivel().m_7654_().m_6846_().m_11259_(membro.uuid());
            float vida = jogador == null ? 0f : fracaoVida(jogador);
            // Lives are capped at 127 to fit a byte.
            membros.add(new DsHudS2C.Membro(membro.uuid(), vida, (byte) Math.min(127, membro.vidas()),
                membro.estado().codigo(), DsVidas.fracaoReviver(corrida, membro)));
        }

        String objetivo = "";
        String args = "";
        int prog = 0, meta = 0;
        float postura = -1f;
        DsSala sala = corrida.sala;
        DsFase fase = corrida.fase();
        if (sala != null && (fase == DsFase.SALA || fase == DsFase.CHEFE || fase == DsFase.ONDA)) {
            objetivo = sala.objetivoChave();
            args = sala.objetivoArgs();
            prog = sala.prog();
            meta = sala.meta();
            postura = sala.barraValor();
        } else if (fase == DsFase.EXPLORACAO) {
            DsPlano.Sala proxima = corrida.plano == null ? null : corrida.plano.sala(corrida.indice() + 1);
            boolean caminho = proxima != null && DsArenas.semCheckpoint(corrida.arena(), proxima.etapa());
            objetivo = corrida.fluxo.seloAberto()
                ? (caminho ? "ds.obj.caminho" : "ds.obj.selo")
                : "ds.obj.sala_limpa";
        } else if (fase == DsFase.ALTAR) {
            objetivo = "ds.obj.altar";
        } else if (fase == DsFase.RESPIRO) {
            objetivo = "ds.obj.respiro";
            // indice + 2 is the 1-based number of the next wave.
            args = "[" + (corrida.indice() + 2) + "]";
        } else if (fase == DsFase.ESCOLHA) {
            objetivo = "ds.obj.dadiva";
            args = "[" + (corrida.indice() + 2) + "]";
        }
        // O contador: o que resta do respiro, do selo, ou dos últimos 3 min do teto do Rift.
        int contador = -1;
        if (fase == DsFase.RESPIRO || fase == DsFase.ESCOLHA) {
            contador = Math.max(0, corrida.fluxo.duracao() - corrida.fluxo.t());
        } else if (fase == DsFase.EXPLORACAO && corrida.fluxo.seloResta() >= 0) {
            contador = corrida.fluxo.seloResta();
        } else if (corrida.rift() && corrida.tempoLimite > 0
            && corrida.tempoLimite - corrida.agora() <= 3600) {
            contador = Math.max(0, corrida.tempoLimite - corrida.agora());
        }

        boolean chefeVivo = corrida.chefe != null && corrida.chefe.viva();
        DsEconomiaDef eco = corrida.retrato().economia();
        double totalPeso = 0;
        if (corrida.plano != null) {
            for (DsPlano.Sala plano : corrida.plano.salas()) totalPeso += plano.peso();
        }
        int tamanho = Math.max(1, corrida.membros().size());

        // Em PvP, os pontos de quem já jogou entram no fator de disputa.
        List<Integer> pontuacoes = new ArrayList<>();
        if (corrida.pvp()) {
            for (DsMembro m : corrida.membros()) {
                if (m.jogado() > 0) pontuacoes.add(corrida.pontuacao().de(m.uuid()).pontos);
            }
        }

        for (ServerPlayer jogador : corrida.online()) {
            DsMembro membro = corrida.membro(jogador);
            if (membro == null) continue;
            DsPontuacao.Estat est = corrida.pontuacao().de(jogador.m_20148_());
            // O combo expira quando passa da janela desde o último abate.
            int janela = 80 + (int) Math.round(membro.ajustes().soma("combo.janela"));
            int recencia = corrida.agora() - est.ultimoAbate;
            if (est.combo > 0 && recencia > janela) corrida.pontuacao().zerarCombo(jogador.m_20148_());
            float comboVida = est.combo > 0 ? Math.max(0f, 1f - (float) recencia / Math.max(1, janela)) : 0f;

            long zeni = 0;
            byte bau = -1;
            float progBau = 0f;
            if (!corrida.rift() && totalPeso > 0 && corrida.zeniBase > 0) {
                // A prévia do zeni do Last Stand, já com o fator de disputa em PvP.
                double fatorPvp = corrida.pvp()
                    ? (1D + 1D / tamanho) * DsEconomia.fatorDisputa(eco.pvp().metadeIgual(), est.pontos, pontuacoes)
                    : 1D;
                // For example base 1000, completion 0.8, 3 played out of weight 6, with PvP and
                // buff at 1, gives 400.
                zeni = Math.round(corrida.zeniBase * eco.lastStand().fatorConclusao()
                    * (membro.jogado() / totalPeso) * fatorPvp * buffZeni(corrida, membro.uuid()));
            } else if (corrida.rift()) {
                int nota = DsEconomia.notaPontos(eco.nota(), corrida.agora(), corrida.tempoPar,
                    membro.quedas(), corrida.pontuacao().objetivosFalhos(), est.perfeitos);
                DsEconomia.Medidor medidor = DsEconomia.medidor(eco.nota(), nota, corrida.bauGraus);
                bau = medidor.bau().codigo();
                progBau = medidor.progresso();
            }

            DsRede.paraJogador(new DsHudS2C(corrida.diretor().intensidade(),
                corrida.diretor().estado().codigo(), objetivo, args,
                (short) Math.min(32767, prog), (short) Math.min(32767, meta), postura,
                chefeVivo ? corrida.chefeVida : 0f, chefeVivo ? corrida.chefePostura : 0f,
                chefeVivo && corrida.chefeAberto,
                chefeVivo ? corrida.chefeEscudo : -1f,
                est.pontos, (short) Math.min(32767, est.combo), comboVida, zeni, bau, progBau,
                membros, contador),
                jogador);
        }
    }

    /** Fração de vida para a HUD: a exata quando gerenciada, senão a vanilla. */
    static float fracaoVida(ServerPlayer jogador) {
        try {
            if (ChampionsExactHealthService.isManaged(jogador)) {
                BigDecimal maximo = ChampionsExactHealthService.maximum(jogador);
                if (maximo.signum() > 0) {
                    // The exact fraction is clamped to 0..1. A maximum of zero or less falls
                    // through to the vanilla fraction.
                    return Math.max(0f, Math.min(1f, ChampionsExactHealthService.current(jogador)
                        .divide(maximo, MathContext.DECIMAL64).floatValue()));
                }
            }
        } catch (RuntimeException ignorado) {
            // vanilla abaixo
        }
        float maximo = jogador.m_21233_();
        return maximo <= 0f ? 0f : Math.max(0f, Math.min(1f, jogador.m_21223_() / maximo));
    }

    /** A linha de diagnóstico para quem ligou o debug, com o custo médio e máximo do tick. */
    private static void debug(DsCorrida corrida) {
        // This is the average ms per tick since the last line. The counters are reset below, so
        // each line covers one interval.
        double media = corrida.amostras == 0 ? 0 : corrida.nanosTick / 1_000_000D / corrida.amostras;
        String linha = String.format(Locale.ROOT,
            "[%s] %s %d/%d I=%.0f %s ameaca=%.1f/%.0f vivos=%d ms/tick=%.3f max=%.3f %s",
            corrida.run().length() > 8 ? corrida.run().substring(0, 8) : corrida.run(),
            corrida.fase().name(), corrida.indice() + 1, corrida.total(),
            corrida.diretor().intensidade(), corrida.diretor().estado().name(),
            corrida.diretor().ameacaViva(), corrida.diretor().tetoAmeaca(),
            corrida.unidades.entidades(), media, corrida.nanosMax / 1_000_000D,
            corrida.sala == null ? "" : corrida.sala.debug());
        corrida.nanosTick = 0;
        corrida.nanosMax = 0;
        corrida.amostras = 0;
        for (UUID quem : corrida.debug) {
            ServerPlayer jogador = corrida.nivel() == null ? null
                : corrida.nivel().m_7654_().m_6846_().m_11259_(quem);
            if (jogador != null) jogador.m_213846_(Component.m_237113_(linha));
        }
    }

    /** Publica um evento; um erro de quem escuta vira só aviso. */
    private static void postar(DesafioEvento evento) {
        try {
            MinecraftForge.EVENT_BUS.post(evento);
        } catch (RuntimeException excecao) {
            DsLog.warn("[Desafios] evento {}: {}", evento.getClass().getSimpleName(), excecao.toString());
        }
    }

    /** O nível da dimensão pedida. */
    @Nullable
    static ServerLevel nivelDe(MinecraftServer servidor, ResourceKey<Level> dimensao) {
        return servidor == null ? null : servidor.m_129880_(dimensao);
    }

    /** Um array JSON vazio. */
    static JsonArray vazio() {
        return new JsonArray();
    }

    // --- o pagamento ---------------------------------------------------------

    /**
     * O JSON de pagamento da run, esteja ela viva, finalizada ou retida.
     */
    public static String pagamentoJson(String run) {
        DsCorrida corrida = qualquer(run);
        return corrida == null ? DsPendentes.jsonSemCorrida(run) : DsPagamento.json(corrida);
    }

    /**
     * O payload ainda pendente do jogador.
     */
    public static String pendenteDe(UUID jogador) {
        return DsPendentes.de(jogador);
    }

    /** Consome o payload pendente do jogador para a run. */
    public static boolean consumirPendente(UUID jogador, String run) {
        return DsPendentes.consumir(jogador, run);
    }

    /** Quantas entregas ainda faltam para aquela run. */
    public static int pendentes(String run) {
        return DsPendentes.quantos(run);
    }

    /**
     * Guarda o fator de zeni do jogador nesta corrida; aceita só {@code 0 < fator <= 100}.
     */
    public static boolean buffZeni(DsCorrida corrida, UUID jogador, double fator) {
        // !(fator > 0) also refuses NaN. The value is stored under "a.buffZeni." plus the player's
        // uuid.
        if (corrida == null || jogador == null || corrida.membro(jogador) == null
            || !(fator > 0) || fator > 100) return false;
        corrida.dados().put("a.buffZeni." + jogador, fator);
        return true;
    }

    /** O fator de buff de zeni do jogador nesta corrida, 1.0 se nenhum o pediu. */
    public static double buffZeni(DsCorrida corrida, UUID jogador) {
        Object fator = corrida == null ? null : corrida.dados().get("a.buffZeni." + jogador);
        // Anything other than a positive Double, including no entry, reads as 1.0.
        return fator instanceof Double d && d > 0 ? d : 1.0D;
    }

    /**
     * Entrega as recompensas da run ao jogador.
     */
    public static boolean recompensas(String run, UUID jogador, String base62) {
        DsCorrida corrida = qualquer(run);
        if (corrida == null) return DsPendentes.pagoSemCorrida(run, jogador);
        return DsPagamento.recompensas(corrida, jogador, base62);
    }

    /**
     * Liga ou desliga o debug do jogador nesta corrida; devolve o novo estado.
     */
    public static boolean alternarDebug(DsCorrida corrida, UUID jogador) {
        if (corrida == null || jogador == null) return false;
        // add returning true means it was off and is now on. Otherwise it is removed.
        if (corrida.debug.add(jogador)) return true;
        corrida.debug.remove(jogador);
        return false;
    }

    /**
     * O progresso da corrida: o da sala atual, ou a fração de salas já fechadas.
     */
    public static double progresso(DsCorrida corrida) {
        if (corrida == null) return 0D;
        if (corrida.sala != null) {
            try {
                // The room's progress is clamped to 0..1. An exception reports 0.
                return Math.max(0f, Math.min(1f, corrida.sala.encontro().progresso()));
            } catch (RuntimeException ignorado) {
                return 0D;
            }
        }
        int fechadas = 0;
        for (byte situacao : corrida.situacao) {
            if (situacao == DsSituacaoSala.FEITA.codigo() || situacao == DsSituacaoSala.FALHOU.codigo()) fechadas++;
        }
        // Failed rooms count as closed, e.g. 3 of 8 gives 0.375. An empty plan gives 0.
        return corrida.situacao.length == 0 ? 0D : (double) fechadas / corrida.situacao.length;
    }

    /** O id do tipo da sala atual ({@code ""} sem plano ou sala). */
    public static String tipoAtual(DsCorrida corrida) {
        if (corrida == null || corrida.plano == null) return "";
        DsPlano.Sala sala = corrida.plano.sala(corrida.indice());
        return sala == null ? "" : sala.tipo().id();
    }
}
