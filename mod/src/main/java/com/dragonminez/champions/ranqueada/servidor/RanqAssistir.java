package com.dragonminez.champions.ranqueada.servidor;

import com.dragonminez.champions.api.ranqueada.ChampionsRanqueadaApi;
import com.dragonminez.champions.arenas.api.ChampionsArenasApi;
import com.dragonminez.champions.arenas.servidor.ArenasRetorno;
import com.dragonminez.champions.herdeiro.via.ViaAprendizRegras;
import com.dragonminez.champions.herdeiro.via.ViaAprendizVetos;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.ranqueada.nucleo.ContaRanq;
import com.dragonminez.champions.ranqueada.nucleo.Elo;
import com.dragonminez.champions.ranqueada.nucleo.Guarda;
import com.dragonminez.champions.ranqueada.nucleo.Ids;
import com.dragonminez.champions.ranqueada.nucleo.Plateia;
import com.dragonminez.champions.ranqueada.nucleo.RanqRegras;
import com.dragonminez.champions.ranqueada.servidor.RanqServico.EmJogo;
import com.dragonminez.champions.torneio.servidor.partida.PartidaServico;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/** A plateia da ranqueada: quem assiste as lutas no ar, e a volta ao lugar salvo. */
public final class RanqAssistir {

    private static final Logger LOG = LogUtils.getLogger();

    private RanqAssistir() {}

    /** Os limites da plateia, com os postos a quente. */
    static final Plateia.Limites LIMITES = new Plateia.Limites();

    /** ms entre duas atualizacoes de contagem da mesma luta. */
    static final long CONTAGEM_MS = 1000L;

    /** Lutas cuja contagem mudou e o envio ainda espera o intervalo. */
    static final Set<Long> CONTAGEM_SUJA = new LinkedHashSet<>();

    /** O relogio do envio mais recente de cada luta. */
    private static final Map<Long, Long> CONTAGEM_EM = new HashMap<>();

    /** O estado guardado no jogador (no persistentData). */
    static final String NBT = "DmzRanqPlateia";

    /** Distancia a partir da qual o jogador conta como longe do lugar salvo. */
    static final double LONGE = 3.0;

    /** Quem assiste a cada luta. */
    static final Plateia.Registro REG = new Plateia.Registro();

    /** Quem esta de fato na plateia. */
    static final Set<UUID> NA_PLATEIA = ConcurrentHashMap.newKeySet();

    /** A ultima vez que o assistir de cada um mudou (o cooldown). */
    static final Map<UUID, Long> ULTIMA_TROCA = new HashMap<>();

    /** As voltas pendentes, conferidas no tique. */
    static final Map<UUID, Pendente> PENDENTES = new LinkedHashMap<>();

    /** Quem acabou de sair de cada luta, para avisar o fim so deles. */
    private static final Map<Long, List<UUID>> RECENTES = new HashMap<>();
    private static final Map<Long, Long> RECENTES_MS = new HashMap<>();

    /** Do ultimo aviso do chat mudo a cada um (para nao spammar). */
    private static final Map<UUID, Long> AVISO_CHAT = new java.util.concurrent.ConcurrentHashMap<>();

    /** Quem a plateia esta levando a partida agora, para o porteiro deixar passar. */
    private static volatile UUID entrando;

    /** Uma versao da plateia que sobe a cada mudanca no ar. */
    private static volatile long versao;

    static void iniciar() {
        REG.limpar();
        NA_PLATEIA.clear();
        ULTIMA_TROCA.clear();
        PENDENTES.clear();
        RECENTES.clear();
        RECENTES_MS.clear();
        LIMITES.limparTudo();
        CONTAGEM_SUJA.clear();
        CONTAGEM_EM.clear();
        try {
            // -77: as partidas da ranqueada so aceitam plateia pela propria ranqueada
            PartidaServico.definirPorteiro((player, partida) ->
                    partida == -77
                            && (player == null || !player.equals(entrando))
                            ? "ranqueada.assistir.recusa.use_ranqueada" : null);
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("[Ranqueada] sem o porteiro da plateia: {}", e.toString());
        }
    }

    static void parar(MinecraftServer srv) {
        if (srv != null) {
            // Candidates come from pending returns, the registry, and any online player still
            // carrying a salvo. A player with a leftover salvo is therefore restored even if they
            // are in no map.
            Set<UUID> conhecidos = new LinkedHashSet<>(PENDENTES.keySet());
            for (String id : REG.todos()) {
                conhecidos.add(UUID.fromString(id));
            }
            for (ServerPlayer jog : srv.m_6846_().m_11314_()) {
                if (ler(jog) != null) {
                    conhecidos.add(jog.m_20148_());
                }
            }
            for (UUID id : conhecidos) {
                ServerPlayer jog = RanqMundo.jogador(srv, id);
                Plateia.Salvo salvo = jog == null ? null : ler(jog);
                if (jog != null && salvo != null) {
                    // apagar sits after levar and restaurar inside the try. If either throws, the
                    // salvo stays in persistent data and is handled on the next login.
                    try {
                        if (naArena(jog)) {
                            levar(jog, salvo);
                        }
                        restaurar(jog, salvo);
                        apagar(jog);
                    } catch (RuntimeException e) {
                        LOG.warn("[Ranqueada] a volta de {} da plateia no desligamento falhou"
                                + " (vai no pr\u00f3ximo login)", jog.m_36316_().getName(), e);
                    }
                }
            }
        }
        REG.limpar();
        NA_PLATEIA.clear();
        ULTIMA_TROCA.clear();
        PENDENTES.clear();
        RECENTES.clear();
        RECENTES_MS.clear();
        LIMITES.limparTudo();
        CONTAGEM_SUJA.clear();
        CONTAGEM_EM.clear();
        try {
            PartidaServico.definirPorteiro(null);
        } catch (RuntimeException | LinkageError ignored) {
            // nem carregado: nada a soltar
        }
    }

    /** Se o ranqueada.json mudou; reaplica os limites em seguida. */
    static boolean recarregou() {
        boolean mudou = LIMITES.recarregou();
        // The limits are reapplied even when the file did not change.
        aplicarLimites();
        return mudou;
    }

    static void comecou(RanqServico.EmJogo jogo) {
        if (jogo != null && jogo.partidaId != null) {
            int max = limite(jogo);
            seguro(() -> PartidaServico.definirMaxEspectadores(jogo.partidaId, max));
        }
        // The version rises even when the luta has no partidaId.
        versao++;
    }

    /** Se a plateia esta ligada de fato: a ranqueada ativa e o assistir ligado na config. */
    static boolean ligada() {
        return RanqServico.ativa() && RanqServico.regras().assistir.ativo;
    }

    /** O limite efetivo desta luta. */
    static int limite(RanqServico.EmJogo jogo) {
        return LIMITES.efetivo(RanqServico.regras(), jogo == null ? 0 : jogo.n);
    }

    /** O limite que vale para as lutas sem limite proprio. */
    public static int limiteGlobal() {
        return LIMITES.efetivoGlobal(RanqServico.regras());
    }

    /** O limite desta luta. -2 se a luta nao esta no ar. */
    public static int limiteDaLuta(long n) {
        EmJogo luta = porNumero(n);
        // -2 marks a luta that is unknown or not on air; limite is never consulted for it.
        return luta == null || !noAr(luta) ? -2 : limite(luta);
    }

    /** Se a plateia esta aberta de fato: ligada e com vaga em ao menos uma luta. */
    public static boolean aberta() {
        if (!ligada()) {
            return false;
        }
        RanqRegras regras = RanqServico.regras();
        // Any nonzero effective limit counts as having slots; the global limit is checked first.
        if (LIMITES.efetivoGlobal(regras) != 0) {
            return true;
        }
        for (EmJogo jogo : RanqServico.EM_JOGO.values()) {
            if (LIMITES.efetivo(regras, jogo.n) != 0) {
                return true;
            }
        }
        return false;
    }

    /** Se a plateia pode passar do teto do torneio. */
    public static boolean acima() {
        return LIMITES.acima(RanqServico.regras());
    }

    /** Fixa o limite de todas as lutas sem limite proprio, posto a quente. */
    public static boolean definirLimite(int max, String quem) {
        if (!RanqServico.ativa()) {
            return false;
        }
        LIMITES.definirGlobal(max);
        RanqServico.registrar("plateia: limite global " + Plateia.descreve(max, acima())
                + " por " + quem);
        aplicarLimites();
        return true;
    }

    /** Fixa o limite de uma luta no ar, por numero. */
    public static boolean definirLimite(long n, int max, String quem) {
        EmJogo jogo = porNumero(n);
        if (!RanqServico.ativa() || jogo == null || !noAr(jogo)) {
            return false;
        }
        LIMITES.definir(n, max);
        RanqServico.registrar("plateia: limite da #" + n + " " + Plateia.descreve(max, acima())
                + " por " + quem);
        aplicarLimites();
        return true;
    }

    /** Volta o limite global ao do ranqueada.json. */
    public static void limparLimite(String quem) {
        LIMITES.limparGlobal();
        RanqServico.registrar("plateia: limite global de volta ao ranqueada.json por " + quem);
        aplicarLimites();
    }

    /** Volta uma luta ao limite global. */
    public static boolean limparLimite(long n, String quem) {
        // False when the luta had no limit of its own, and nothing is logged then.
        if (!LIMITES.limpar(n)) {
            return false;
        }
        RanqServico.registrar("plateia: a #" + n + " de volta ao limite global por " + quem);
        aplicarLimites();
        return true;
    }

    /** Permite ou nao passar do teto do torneio; null volta ao ranqueada.json. */
    public static void definirAcima(Boolean permitir, String quem) {
        if (permitir == null) {
            LIMITES.limparAcima();
        } else {
            LIMITES.definirAcima(permitir);
        }
        RanqServico.registrar("plateia: acima do teto do torneio "
                + (permitir == null ? "de volta ao ranqueada.json"
                        : permitir ? "SIM" : "n\u00e3o") + " por " + quem);
        aplicarLimites();
    }

    /**
     * Joga os limites nas partidas do torneio e fecha a plateia das lutas que
     * ficaram sem vaga (ou de todas, com a plateia desligada).
     */
    static void aplicarLimites() {
        RanqRegras regras = RanqServico.regras();
        boolean aberto = ligada();
        // A copy is iterated because fechar can change state during the loop.
        for (EmJogo jogo : new ArrayList<>(RanqServico.EM_JOGO.values())) {
            if (jogo.partidaId == null) {
                continue;
            }
            int max = LIMITES.efetivo(regras, jogo.n);
            // If reading the current limit fails it falls back to max, so a failed read never
            // triggers a write.
            int atual = seguro(() -> PartidaServico.maxEspectadores(jogo.partidaId), max);
            if (atual != max) {
                seguro(() -> PartidaServico.definirMaxEspectadores(jogo.partidaId, max));
                contagemMudou(jogo.n);
            }
            // With max 0 the luta has no slots, so its current audience is removed.
            if (!aberto || max == 0) {
                fechar(REG.de(jogo.n));
            }
        }
        // When disabled, everyone registered is closed, including spectators of lutas no longer in
        // EM_JOGO.
        if (!aberto) {
            fechar(new ArrayList<>(REG.todos()));
        }
        versao++;
    }

    /** Tira da plateia todo mundo da lista, com aviso. */
    private static void fechar(List<String> quem) {
        for (String nome : quem) {
            ServerPlayer jog = RanqServico.jogadorDe(nome);
            // Offline players are skipped here and keep their registry entry.
            if (jog != null) {
                sair(jog, false);
                RanqSync.aviso(jog, "ranqueada.assistir.fechada");
            }
        }
    }

    /** O limite para quem pede o status em /admranq plateia. */
    public static String resumoLimite() {
        RanqRegras regras = RanqServico.regras();
        boolean acima = LIMITES.acima(regras);
        int global = LIMITES.pedidoGlobal(regras);
        StringBuilder sb = new StringBuilder(Plateia.descreve(global, acima));
        sb.append(LIMITES.global() != null ? " (posto a quente, até o próximo /admranq recarregar)"
                : " (ranqueada.json)");
        if (acima) {
            sb.append(" · passa do teto do torneio")
                    .append(LIMITES.acimaPosto() != null ? " (posto a quente)" : "");
        }
        boolean cortado = Plateia.cortado(global, acima);
        // The TreeMap lists the per-luta limits in ascending luta number.
        for (Map.Entry<Long, Integer> e : new TreeMap<>(
                LIMITES.porLuta()).entrySet()) {
            sb.append(" · #").append(e.getKey()).append(": ")
                    .append(Plateia.descreve(e.getValue(), acima));
            // The hint is appended if the global limit or any per-luta limit would be cut by the
            // torneio cap.
            cortado |= Plateia.cortado(e.getValue(), acima);
        }
        if (cortado) {
            sb.append(" · para passar do teto: /admranq plateia acima sim");
        }
        return sb.toString();
    }

    static MinecraftServer servidor() {
        MinecraftServer s = RanqServico.servidor;
        // Falls back to the running server when RanqServico has none yet.
        return s != null ? s : ServerLifecycleHooks.getCurrentServer();
    }

    static ServerPlayer jogador(UUID uuid) {
        return RanqMundo.jogador(servidor(), uuid);
    }

    /** Se este jogador esta na plateia. */
    public static boolean naPlateia(UUID uuid) {
        return uuid != null && NA_PLATEIA.contains(uuid);
    }

    /** Qual a luta que ele assiste (0 = nenhuma). */
    public static long luta(UUID uuid) {
        return uuid == null ? 0 : REG.luta(uuid.toString());
    }

    /** A versao da plateia, que sobe a cada mudanca no ar. */
    public static long versao() {
        return versao;
    }

    /** As lutas ranqueadas no ar, no formato da API. */
    public static List<ChampionsRanqueadaApi.LutaAoVivo> aoVivoApi() {
        if (RanqServico.servidor == null) {
            return List.of();
        }
        List<ChampionsRanqueadaApi.LutaAoVivo> saida = new ArrayList<>();
        for (EmJogo jogo : noArOrdenadas(false)) {
            Plateia.Luta luta = retrato(jogo, false);
            PartidaServico.Resumo r = seguro(
                    () -> PartidaServico.resumo(jogo.partidaId).orElse(null),
                    null);
            // A luta whose partida has no summary is left out of the API list.
            if (r == null) {
                continue;
            }
            saida.add(new ChampionsRanqueadaApi.LutaAoVivo(
                    jogo.n, Ids.filaId(jogo.fila), jogo.formato,
                    paraApi(luta.a()), paraApi(luta.b()),
                    r.round(), r.melhorDe(), r.placarA(), r.placarB(),
                    r.fase(), r.fimMs(), r.espectadores(), limite(jogo),
                    jogo.inicioMs, jogo.partidaId));
        }
        // The returned list is unmodifiable.
        return java.util.List.copyOf(saida);
    }

    private static List<ChampionsRanqueadaApi.LutadorAoVivo> paraApi(List<Plateia.Lutador> lado) {
        java.util.List<ChampionsRanqueadaApi.LutadorAoVivo> saida = new ArrayList<>();
        for (Plateia.Lutador l : lado) {
            // Sem colocacao, o elo vai vazio.
            String elo = !l.colocado()
                    ? ""
                    : l.celestial()
                            ? "celestial"
                            : Elo.doDegrau(l.degrau()).id() + ":" + Elo.divisaoDoDegrau(l.degrau());
            java.util.UUID u;
            try {
                u = java.util.UUID.fromString(l.uuid());
            } catch (IllegalArgumentException e) {
                // A fighter whose id is not a UUID is left out.
                continue;
            }
            saida.add(new ChampionsRanqueadaApi.LutadorAoVivo(
                    u, l.nome(), elo, l.pdl(), l.sequencia(), l.prova()));
        }
        return java.util.List.copyOf(saida);
    }

    static int espectadores(EmJogo jogo) {
        if (jogo == null || jogo.partidaId == null) {
            return 0;
        }
        try {
            return PartidaServico.espectadores(jogo.partidaId);
        } catch (RuntimeException | LinkageError e) {
            // If the torneio lookup fails, the count falls back to the plateia's own registry.
            return REG.quantos(jogo.n);
        }
    }

    // --- Montar a grade das lutas ---------------------------------------------

    static EmJogo porNumero(long n) {
        for (EmJogo jogo : RanqServico.EM_JOGO.values()) {
            if (jogo.n == n) {
                return jogo;
            }
        }
        return null;
    }

    static boolean noAr(EmJogo jogo) {
        if (jogo == null || jogo.partidaId == null) {
            return false;
        }
        try {
            // On air means the torneio still has a summary for the partida.
            return PartidaServico.resumo(jogo.partidaId).isPresent();
        } catch (RuntimeException | LinkageError e) {
            return false; // sem o torneio nada esta no ar
        }
    }

    /** As lutas que estao no ar, na ordem em que a plateia as mostra. */
    static List<EmJogo> noArOrdenadas(boolean comIp) {
        Map<Long, EmJogo> vivas = new HashMap<>();
        List<Plateia.Luta> retratos = new ArrayList<>();
        Map<Long, Integer> esp = new HashMap<>();
        for (EmJogo jogo : RanqServico.EM_JOGO.values()) {
            if (!noAr(jogo)) {
                continue;
            }
            vivas.put(jogo.n, jogo);
            retratos.add(retrato(jogo, comIp));
            esp.put(jogo.n, espectadores(jogo));
        }
        List<EmJogo> saida = new ArrayList<>();
        for (Plateia.Luta luta : Plateia.ordenar(retratos, esp)) {
            // Ordering works on snapshots; vivas maps each one back to its EmJogo by number.
            saida.add(vivas.get(luta.n()));
        }
        return saida;
    }

    /** A grade de uma luta no formato do nucleo. */
    static Plateia.Luta retrato(EmJogo jogo, boolean comIp) {
        List<Plateia.Lutador> a = new ArrayList<>();
        List<Plateia.Lutador> b = new ArrayList<>();
        for (UUID uuid : jogo.a) {
            a.add(lutador(jogo, uuid, comIp));
        }
        for (UUID uuid : jogo.b) {
            b.add(lutador(jogo, uuid, comIp));
        }
        return new Plateia.Luta(jogo.n, jogo.fila, jogo.formato, a, b, jogo.inicioMs);
    }

    static Plateia.Lutador lutador(EmJogo jogo, UUID uuid, boolean comIp) {
        RanqRegras regras = RanqServico.regras();
        ContaRanq conta = RanqServico.CONTAS.get(uuid.toString());
        ContaRanq.EstadoFila fila = conta == null ? null : conta.fila(jogo.fila);
        // A degrau recorded in the luta is preferred over the account's current one.
        int degrau = jogo.degraus.getOrDefault(uuid, fila == null ? 0 : fila.degrau);
        boolean celestial = jogo.celestiais.getOrDefault(uuid, false);
        String ip = "";
        // The IP is only looked up when asked for, and is empty for offline fighters.
        if (comIp) {
            ServerPlayer jog = jogador(uuid);
            ip = jog == null ? "" : RanqMundo.ip(RanqServico.servidor, jog, regras);
        }
        return new Plateia.Lutador(uuid.toString(), jogo.nomes.getOrDefault(uuid, "?"),
                degrau, celestial,
                fila != null && fila.colocado,
                fila == null ? 0 : fila.pdl,
                jogo.sequencias.getOrDefault(uuid, 0),
                fila != null && fila.provaAtiva,
                ip,
                regras.antiAbuso.ipSubRede ? Guarda.subRede(ip) : "");
    }

    /** O pedido de quem quer assistir, com tudo que a checagem pura precisa. */
    static Plateia.Pedido pedido(ServerPlayer jog) {
        RanqRegras regras = RanqServico.regras();
        UUID uuid = jog.m_20148_();
        boolean naFila = RanqServico.NA_FILA.containsKey(uuid) || RanqServico.ENCONTRADA_DE.containsKey(uuid);
        // If the torneio lookup fails, the player is treated as playing, which leans toward
        // refusing.
        boolean jogando = RanqServico.JOGADOR_EM_JOGO.containsKey(uuid)
                || seguro(() -> PartidaServico.partidaDe(uuid).isPresent(), true);
        // Assistir a uma partida do torneio que nao e da ranqueada vai a parte.
        Optional<UUID> outra = seguro(() -> PartidaServico.assistindo(uuid), Optional.empty());
        // A torneio spectate counts as ours only if that partida id is a key in EM_JOGO. Any other
        // spectate sets assistindoAlgo.
        boolean assistindoNossa = outra.isPresent() && RanqServico.EM_JOGO.containsKey(outra.get());
        boolean assistindoAlgo = outra.isPresent() && !assistindoNossa;
        // O veto das provas do Aprendiz; quem ja assiste a uma luta ranqueada
        // nao e checado de novo.
        String vetada = assistindoNossa ? "" : seguro(() -> {
            ViaAprendizRegras.Motivo motivo = ViaAprendizVetos.veto(jog);
            return motivo == null || motivo.ok() ? "" : motivo.chave();
        }, "estado");
        String ip = RanqMundo.ip(RanqServico.servidor, jog, regras);
        return new Plateia.Pedido(uuid.toString(), ip,
                regras.antiAbuso.ipSubRede ? Guarda.subRede(ip) : "",
                naFila, jogando, assistindoAlgo, fundido(jog), vetada);
    }

    /** Se o jogador esta fundido com alguem, ao vivo. */
    static boolean fundido(ServerPlayer jog) {
        // Counts as fused while fused or while a fusion partner is still set; a failed lookup
        // gives false.
        return seguro(() -> StatsProvider.get(StatsCapability.INSTANCE, jog)
                .map(s -> s.getStatus().isFused() || s.getStatus().getFusionPartnerUUID() != null)
                .orElse(false), false);
    }

    // --- Entrar, sair e trocar de luta ----------------------------------------

    /**
     * Leva o jogador a uma luta da ranqueada.
     *
     * @param alvo o que ele digitou: nome, numero, ou vazio para o automatico
     * @return true se entrou, ou se ja assistia a luta pedida
     */
    public static boolean assistir(ServerPlayer jog, String alvo) {
        RanqRegras regras = RanqServico.regras();
        if (!ligada()) {
            recusa(jog, "desligado");
            return false;
        }
        // O cooldown vale tambem para a troca de luta.
        long agora = System.currentTimeMillis();
        // Checked before the target is parsed, so even an invalid target is refused while the
        // cooldown runs.
        long resta = Plateia.recargaRestanteMs(ULTIMA_TROCA.get(jog.m_20148_()), agora,
                regras.assistir.recargaSegundos);
        if (resta > 0) {
            // Rounds ms up to whole seconds: 1 ms → 1, 1000 → 1, 1001 → 2. It never shows 0 while
            // resta > 0.
            RanqSync.aviso(jog, "ranqueada.assistir.recusa.recarga", (resta + 999) / 1000);
            return false;
        }
        String pedido = alvo == null ? "" : alvo.trim();
        EmJogo jogo = null;
        Plateia.Pedido ped = pedido(jog);
        if (pedido.isEmpty()) {
            // Sem alvo: a primeira luta, na ordem da plateia, que aceita o pedido.
            List<EmJogo> ordem = noArOrdenadas(false);
            if (ordem.isEmpty()) {
                recusa(jog, "nenhuma");
                return false;
            }
            String primeira = null;
            int cheiaMax = 0;
            // Auto mode takes the first luta in plateia order that accepts. If none does, the
            // refusal from the first candidate is reported, with its limit.
            for (EmJogo cand : ordem) {
                int max = limite(cand);
                String m = Plateia.recusa(regras, ped, retrato(cand, true),
                        espectadores(cand), jaNela(jog, cand), max);
                if (m.isEmpty() || "ja_assiste".equals(m)) {
                    jogo = cand;
                    break;
                }
                if (primeira == null) {
                    primeira = m;
                    cheiaMax = max;
                }
            }
            if (jogo == null) {
                recusa(jog, primeira, cheiaMax);
                return false;
            }
        } else {
            // Pelo nome de um lutador online, ou pelo numero da luta (#n).
            jogo = null;
            // A leading "#" forces the number path. Anything else is first tried as an online
            // player's name.
            String soNome = pedido.startsWith("#") ? "" : pedido;
            if (!soNome.isEmpty()) {
                // The online player with exactly this name, or null.
                ServerPlayer alvoJog = RanqServico.servidor.m_6846_().m_11255_(soNome);
                if (alvoJog != null) {
                    EmJogo doAlvo = RanqServico.JOGADOR_EM_JOGO.get(alvoJog.m_20148_());
                    if (doAlvo == null) {
                        RanqSync.aviso(jog, "ranqueada.assistir.recusa.nao_luta", alvoJog.m_36316_().getName());
                        return false;
                    }
                    jogo = doAlvo;
                }
            }
            if (jogo == null) {
                long n;
                try {
                    // A bare number such as "12" that matches no online name falls through to here
                    // and is read as luta #12.
                    n = Long.parseLong(pedido.startsWith("#") ? pedido.substring(1).trim() : pedido);
                } catch (NumberFormatException e) {
                    n = -1;
                }
                // Only positive numbers are looked up. Zero, negatives and unparsable text (-1)
                // find no luta.
                jogo = n > 0 ? porNumero(n) : null;
                if (jogo == null) {
                    // Um nome que nao achou ninguem online nem serve de numero.
                    if (!soNome.isEmpty()) {
                        RanqSync.aviso(jog, "ranqueada.assistir.recusa.offline", soNome);
                    } else {
                        recusa(jog, "sem_luta");
                    }
                    return false;
                }
            }
            if (!noAr(jogo)) {
                recusa(jog, "sem_luta");
                return false;
            }
        }
        int max = limite(jogo);
        String motivo = Plateia.recusa(regras, ped, retrato(jogo, true),
                espectadores(jogo), jaNela(jog, jogo), max);
        if ("ja_assiste".equals(motivo)) {
            RanqSync.aviso(jog, "ranqueada.assistir.ja_assiste");
            return true;
        }
        if (!motivo.isEmpty()) {
            if ("mesmo_ip".equals(motivo)) {
                RanqServico.registrar("plateia recusada: " + jog.m_36316_().getName()
                        + " tem o IP de um lutador da #" + jogo.n);
            }
            recusa(jog, motivo, max);
            return false;
        }
        return entrar(jog, jogo);
    }

    /** Se o jogador ja assiste a esta luta, segundo o torneio. */
    private static boolean jaNela(ServerPlayer jog, EmJogo jogo) {
        Optional<UUID> onde = seguro(() -> PartidaServico.assistindo(jog.m_20148_()),
                Optional.empty());
        return onde.isPresent() && onde.get().equals(jogo.partidaId);
    }

    private static boolean entrar(ServerPlayer jog, EmJogo jogo) {
        UUID uuid = jog.m_20148_();
        // So salva o lugar se ainda nao esta na plateia (ou perdeu o salvo),
        // para uma troca de luta nao gravar a arena por cima do lugar de antes.
        boolean salvou = false;
        // If the player is switching lutas with a salvo already present, the existing salvo is
        // kept. This way the return goes to the place from before the first entry, not to the
        // arena.
        if (REG.luta(uuid.toString()) == 0 || ler(jog) == null) {
            gravar(jog, salvoDeAgora(jog, jogo.n));
            salvou = true;
        }
        // O porteiro deixa passar quem a plateia esta levando agora.
        entrando = uuid;
        String falha;
        try {
            falha = PartidaServico.assistirSilencioso(jog, jogo.partidaId);
        } catch (RuntimeException | LinkageError e) {
            LOG.error("[Ranqueada] assistir a #{} falhou", jogo.n, e);
            falha = "torneio.partida.assistir.indisponivel";
        } finally {
            entrando = null;
        }
        if (falha != null) {
            // Nonzero means the player was registered in another luta before this attempt.
            long mudou = REG.sair(uuid.toString());
            if (mudou != 0) {
                // Saiu da luta de antes: o salvo fica, e a volta pendente o leva.
                NA_PLATEIA.remove(uuid);
                contagemMudou(mudou);
                enviarVendo(jog, null, null);
                PENDENTES.put(uuid, new Pendente(System.currentTimeMillis(), true));
            } else if (salvou && !naArena(jog)) {
                // O salvo recem-gravado nao serve: ele nem saiu do lugar.
                apagar(jog);
            }
            // Only the torneio's "cheia" key maps to "cheia"; every other failure is reported as
            // "arena".
            recusa(jog, "torneio.partida.assistir.cheia".equals(falha) ? "cheia" : "arena", limite(jogo));
            return false;
        }
        // REG.entrar has to run before contagemMudou(jogo.n). An immediate send goes through
        // enviarContagem, which already reaches everyone in REG.de(n), this player included. So
        // enviarVendo below is only needed when the send was deferred and contagemMudou returned
        // false.
        long antes = REG.entrar(uuid.toString(), jogo.n);
        NA_PLATEIA.add(uuid);
        // Entering also restarts the cooldown, so switching lutas is rate-limited too.
        ULTIMA_TROCA.put(uuid, System.currentTimeMillis());
        PENDENTES.remove(uuid);
        if (antes != 0 && antes != jogo.n) {
            contagemMudou(antes);
        }
        if (!contagemMudou(jogo.n)) {
            enviarVendo(jog, jogo, null);
        }
        RanqServico.registrar("plateia: " + jog.m_36316_().getName() + " assiste a #" + jogo.n
                + " (" + RanqServico.nomes(jogo.a) + " x " + RanqServico.nomes(jogo.b) + ")");
        if (antes != 0 && antes != jogo.n) {
            RanqAvisos.plateiaSaiu(uuid, jog.m_36316_().getName(), antes, "trocou");
        }
        RanqAvisos.plateiaEntrou(jog, jogo.n);
        RanqSync.aviso(jog, "ranqueada.assistir.entrou",
                lados(jogo), Component.m_237115_("ranqueada.fila." + Ids.filaId(jogo.fila)), jogo.formato);
        // No chat, o jeito de sair, com um botao clicavel.
        jog.m_213846_(Component.m_237119_().m_7220_(RanqSync.prefixo())
                .m_7220_(Component.m_237115_("ranqueada.assistir.como").m_130940_(ChatFormatting.GRAY))
                .m_130946_(" ")
                .m_7220_(RanqSync.botao("ranqueada.assistir.sair_botao",
                        "/ranqueada assistir sair", ChatFormatting.RED)));
        return true;
    }

    /**
     * Tira o jogador da plateia e da luta e, se tiver um lugar salvo, o leva de
     * volta. Sem luta, um salvo que sobrou tambem e devolvido. (true se agiu.)
     */
    public static boolean sair(ServerPlayer jog, boolean avisar) {
        UUID uuid = jog.m_20148_();
        long n = REG.luta(uuid.toString());
        Optional<UUID> torneio = seguro(() -> PartidaServico.assistindo(uuid), Optional.empty());
        boolean assistindo = n != 0
                || (torneio.isPresent() && RanqServico.EM_JOGO.containsKey(torneio.get()));
        if (!assistindo) {
            // Nao assiste, mas sobrou um salvo: devolve, se nada mais o ocupa.
            Plateia.Salvo salvo = ler(jog);
            // A leftover salvo is returned only when the torneio reports no watching and nothing
            // else occupies the player.
            if (salvo != null && torneio.isEmpty() && !ocupado(jog)) {
                voltar(jog, salvo, true);
                if (avisar) {
                    RanqSync.aviso(jog, "ranqueada.assistir.voltou");
                }
                return true;
            }
            if (avisar) {
                RanqSync.aviso(jog, "ranqueada.assistir.recusa.nao_assiste");
            }
            return false;
        }
        // The torneio releases the player before the teleport back.
        seguro(() -> PartidaServico.sairAssistir(jog));
        REG.sair(uuid.toString());
        NA_PLATEIA.remove(uuid);
        // Leaving also starts the cooldown, like entering.
        ULTIMA_TROCA.put(uuid, System.currentTimeMillis());
        PENDENTES.remove(uuid);
        Plateia.Salvo salvo = ler(jog);
        if (salvo != null) {
            voltar(jog, salvo, true);
        }
        if (n != 0) {
            contagemMudou(n);
        }
        enviarVendo(jog, null, null);
        RanqServico.registrar("plateia: " + jog.m_36316_().getName() + " saiu da #" + n);
        RanqAvisos.plateiaSaiu(uuid, jog.m_36316_().getName(), n, "saiu");
        if (avisar) {
            RanqSync.aviso(jog, "ranqueada.assistir.saiu");
        }
        return true;
    }

    /** Leva o jogador de volta ao que era dele e desfaz o resto da plateia. */
    static void voltar(ServerPlayer jog, Plateia.Salvo salvo, boolean forcarLugar) {
        try {
            boolean longe = salvo.longe(jog.m_9236_().m_46472_().m_135782_().toString(),
                    jog.m_20185_(), jog.m_20186_(), jog.m_20189_(), LONGE);
            // Na arena, sempre volta ao lugar salvo; fora dela, so se pedido e longe.
            if (naArena(jog) || (forcarLugar && longe)) {
                levar(jog, salvo);
            }
            restaurar(jog, salvo);
        } catch (RuntimeException e) {
            LOG.error("[Ranqueada] a volta de {} da plateia falhou", jog.m_36316_().getName(), e);
        } finally {
            apagar(jog);
            PENDENTES.remove(jog.m_20148_());
        }
    }

    // --- As voltas pendentes e os reparos ------------------------------------

    /** Conferido a cada tique da ranqueada. */
    static void tique(long agora) {
        if (!REG.vazio()) {
            conferirPlateia(agora);
        }
        if (!PENDENTES.isEmpty()) {
            andarVoltas(agora);
        }
        if (!RECENTES_MS.isEmpty()) {
            // A luta's recent leavers are dropped 60 s after the latest departure from it
            // (RECENTES_MS is refreshed on each one). After that, fim no longer reaches them.
            RECENTES_MS.entrySet().removeIf(e -> {
                boolean velho = agora - e.getValue() > 60_000L;
                if (velho) {
                    RECENTES.remove(e.getKey());
                }
                return velho;
            });
        }
        // O envio adiado das lutas com contagem suja, assim que o intervalo passa.
        if (!CONTAGEM_SUJA.isEmpty()) {
            for (long n : new ArrayList<>(CONTAGEM_SUJA)) {
                // A luta never sent has no timestamp, so getOrDefault(0) makes it due at once.
                if (agora - CONTAGEM_EM.getOrDefault(n, 0L) >= CONTAGEM_MS) {
                    enviarContagem(n, agora);
                }
            }
        }
    }

    private static void conferirPlateia(long agora) {
        // A copy is iterated because REG.sair below changes the registry during the loop.
        for (String id : new ArrayList<>(REG.todos())) {
            UUID uuid = UUID.fromString(id);
            long n = REG.luta(id);
            EmJogo jogo = porNumero(n);
            // Ainda assiste de fato, segundo o torneio: nada a fazer.
            Optional<UUID> onde = seguro(() -> PartidaServico.assistindo(uuid), Optional.empty());
            // Only the torneio's view counts here. A registry entry whose player is watching
            // nothing, or a different partida, is removed.
            if (jogo != null && onde.isPresent() && onde.get().equals(jogo.partidaId)) {
                continue;
            }
            REG.sair(id);
            NA_PLATEIA.remove(uuid);
            // A luta that no longer appears in EM_JOGO gives jogo == null, and noAr(null) is
            // false. A vanished luta therefore counts as ended ("fim").
            boolean acabou = !noAr(jogo);
            RanqAvisos.plateiaSaiu(uuid, null, n, acabou ? "fim" : "outro");
            if (acabou) {
                RECENTES.computeIfAbsent(n, k -> new ArrayList<>()).add(uuid);
                RECENTES_MS.put(n, agora);
            }
            ServerPlayer jog = jogador(uuid);
            contagemMudou(n);
            if (jog == null) {
                // Offline: o salvo segue no personagem e o login confere o resto.
                continue;
            }
            enviarVendo(jog, null, null);
            boolean noAr = jog.m_6084_() && !jog.m_21224_();
            // Volta ao lugar salvo se a luta acabou ou se ele morreu.
            boolean forcar = acabou || !noAr;
            Plateia.Salvo salvo = ler(jog);
            // Returning right now needs a salvo, noAr, being outside the arena and not being
            // ocupado. Anything else waits in PENDENTES.
            if (salvo != null && noAr && !naArena(jog) && !ocupado(jog)) {
                voltar(jog, salvo, forcar);
            } else {
                // Agora nao da: fica pendente para o tique seguinte.
                PENDENTES.put(uuid, new Pendente(agora, forcar));
            }
        }
    }

    /**
     * Se o jogador esta ocupado de outro modo (numa partida, numa reserva de
     * arena, ou assistindo fora da plateia), e o reparo tem de esperar.
     */
    static boolean ocupado(ServerPlayer jog) {
        UUID uuid = jog.m_20148_();
        // Unlike pedido, lookup failures here default to not busy, so a broken service does not
        // block returns forever.
        return seguro(() -> PartidaServico.partidaDe(uuid).isPresent(), false)
                || seguro(() -> ChampionsArenasApi.reservaDe(uuid).isPresent(), false)
                || (!naPlateia(uuid)
                        && seguro(() -> PartidaServico.assistindo(uuid).isPresent(), false));
    }

    /** Anda as voltas pendentes, cada uma pelo passo que o nucleo decide. */
    private static void andarVoltas(long agora) {
        RanqRegras regras = RanqServico.regras();
        // The entry set is copied because the switch removes from PENDENTES while iterating.
        for (Iterator<Map.Entry<UUID, Pendente>> it = new ArrayList<>(PENDENTES.entrySet()).iterator(); it
                .hasNext();) {
            Map.Entry<UUID, Pendente> e = it.next();
            UUID uuid = e.getKey();
            ServerPlayer jog = jogador(uuid);
            if (jog == null) {
                // Offline: o login arma a volta de novo.
                PENDENTES.remove(uuid);
                continue;
            }
            Plateia.Salvo salvo = ler(jog);
            // This noAr includes one more check than the one in conferirPlateia.
            boolean noAr = jog.m_6084_() && !jog.m_21224_() && !jog.m_213877_();
            boolean fora = salvo != null && salvo.longe(jog.m_9236_().m_46472_().m_135782_().toString(),
                    jog.m_20185_(), jog.m_20186_(), jog.m_20189_(), LONGE);
            // Um salvo marcado com morte tambem forca a correcao.
            boolean forcar = e.getValue().corrigir() || (salvo != null && salvo.morreu());
            Plateia.Passo passo = Plateia.volta(
                    salvo != null && salvo.valido(), naPlateia(uuid),
                    ocupado(jog), noAr, naArena(jog), fora, forcar,
                    agora - e.getValue().desdeMs(), regras.assistir.esperaVoltaSegundos * 1000L);
            switch (passo) {
                case NADA -> {
                    PENDENTES.remove(uuid);
                    // On NADA the salvo is erased only if the player is not back in the plateia.
                    // An active spectator keeps the salvo for the eventual return.
                    if (salvo != null && !naPlateia(uuid)) {
                        apagar(jog);
                    }
                }
                case RESTAURAR -> {
                    // So o estado volta; o lugar fica.
                    try {
                        restaurar(jog, salvo);
                    } catch (RuntimeException ex) {
                        LOG.error("[Ranqueada] a volta de {} da plateia falhou", jog.m_36316_().getName(), ex);
                    }
                    apagar(jog);
                    PENDENTES.remove(uuid);
                }
                case DEVOLVER -> {
                    try {
                        levar(jog, salvo);
                        restaurar(jog, salvo);
                    } catch (RuntimeException ex) {
                        LOG.error("[Ranqueada] a volta de {} da plateia falhou", jog.m_36316_().getName(), ex);
                    }
                    apagar(jog);
                    PENDENTES.remove(uuid);
                    RanqServico.registrar("plateia: " + jog.m_36316_().getName()
                            + " levado de volta ao lugar salvo");
                    RanqSync.aviso(jog, "ranqueada.assistir.voltou");
                }
            }
        }
    }

    // --- Os gatilhos (conectar, desconectar, morrer e o fim) --------------------

    /** Um jogador entrou: se tem plateia salva, agenda a volta. */
    static void aoEntrar(ServerPlayer jog) {
        // Um lutador que voltou recebe a contagem da propria luta.
        EmJogo daPartida = RanqServico.JOGADOR_EM_JOGO.get(jog.m_20148_());
        // Only sent when someone is watching, so a reconnecting fighter with no plateia gets no
        // count packet.
        if (daPartida != null && espectadores(daPartida) > 0) {
            contagemMudou(daPartida.n);
        }
        if (ler(jog) == null) {
            return;
        }
        // Com salvo da plateia: a volta fica para o tique, nao no proprio login.
        PENDENTES.put(jog.m_20148_(), new Pendente(System.currentTimeMillis(), true));
        RanqServico.registrar("plateia: " + jog.m_36316_().getName()
                + " voltou ao servidor com o estado salvo da plateia: restaurando");
    }

    /** Desconectou: o salvo fica no personagem, e o login seguinte faz o reparo. */
    static void aoSair(UUID uuid) {
        // The persistent salvo is left untouched; only the in-memory state goes. The cooldown
        // entry is dropped too.
        long n = REG.sair(uuid.toString());
        NA_PLATEIA.remove(uuid);
        ULTIMA_TROCA.remove(uuid);
        PENDENTES.remove(uuid);
        AVISO_CHAT.remove(uuid);
        if (n != 0) {
            contagemMudou(n);
        }
        RanqAvisos.plateiaSaiu(uuid, null, n, "desconectou");
    }

    /** Morreu na plateia: o salvo ganha a marca de morte e a volta fica pendente. */
    static void morreu(ServerPlayer jog) {
        Plateia.Salvo salvo = ler(jog);
        if (salvo == null) {
            return;
        }
        // The death mark is written into the persistent salvo. andarVoltas forces correction from
        // it even after a relog, when the Pendente is gone.
        gravar(jog, salvo.comMorte());
        long n = REG.sair(jog.m_20148_().toString());
        NA_PLATEIA.remove(jog.m_20148_());
        PENDENTES.put(jog.m_20148_(), new Pendente(System.currentTimeMillis(), true));
        if (n != 0) {
            contagemMudou(n);
        }
        RanqAvisos.plateiaSaiu(jog.m_20148_(), jog.m_36316_().getName(), n, "morreu");
    }

    /** A luta terminou: um aviso a quem assistia ou acabou de sair dela. */
    static void fim(EmJogo jogo, byte vencedor, byte placarA, byte placarB, boolean anulada) {
        // A LinkedHashSet, so a player both in RECENTES and still registered is notified once.
        Set<UUID> afetados = new LinkedHashSet<>();
        List<UUID> recentes = RECENTES.remove(jogo.n);
        RECENTES_MS.remove(jogo.n);
        if (recentes != null) {
            afetados.addAll(recentes);
        }
        for (String id : REG.de(jogo.n)) {
            afetados.add(UUID.fromString(id));
        }
        // Per-luta limits and pending counts are discarded here, so an ended luta leaves nothing
        // behind in these maps.
        LIMITES.fim(jogo.n);
        // Descarta a contagem pendente desta luta, que acabou.
        CONTAGEM_SUJA.remove(jogo.n);
        CONTAGEM_EM.remove(jogo.n);
        versao++;
        for (UUID uuid : afetados) {
            ServerPlayer jog = jogador(uuid);
            if (jog == null) {
                continue;
            }
            // Only vencedor == 1 means side a. Any other nonzero value is reported as side b.
            if (anulada || vencedor == 0) {
                RanqSync.aviso(jog, "ranqueada.assistir.fim_anulada");
            } else {
                RanqSync.aviso(jog, "ranqueada.assistir.fim",
                        nomeLado(jogo, vencedor == 1 ? jogo.a : jogo.b), placarA, placarB);
            }
        }
    }

    // --- A contagem: quantos assistem, para lutadores e plateia ----------------

    /**
     * Avisa que a contagem mudou, manda na hora se ja deu o intervalo, senao
     * agenda. true se mandou.
     */
    static boolean contagemMudou(long n) {
        // Worked example with CONTAGEM_MS = 1000: a send at t=10_000 and a change at t=10_400 only
        // mark the luta dirty. tique sends it once agora - 10_000 >= 1000, so at the first tick
        // from t=11_000 on.
        versao++;
        long agora = System.currentTimeMillis();
        Long ultimo = CONTAGEM_EM.get(n);
        if (ultimo != null && agora - ultimo < CONTAGEM_MS) {
            CONTAGEM_SUJA.add(n);
            return false;
        }
        enviarContagem(n, agora);
        return true;
    }

    /** Manda a contagem desta luta, agora. */
    private static void enviarContagem(long n, long agora) {
        CONTAGEM_SUJA.remove(n);
        EmJogo jogo = porNumero(n);
        // The luta is gone, so its timestamp is dropped as well. A later luta reusing n then sends
        // immediately.
        if (jogo == null) {
            CONTAGEM_EM.remove(n);
            return;
        }
        CONTAGEM_EM.put(n, agora);
        int esp = espectadores(jogo);
        // Aos lutadores online da luta.
        for (UUID uuid : jogo.nomes.keySet()) {
            ServerPlayer jog = jogador(uuid);
            if (jog == null) {
                continue;
            }
            JsonObject dados = new JsonObject();
            dados.addProperty("lutando", true);
            dados.addProperty("n", jogo.n);
            dados.addProperty("pid", jogo.partidaId == null ? "" : jogo.partidaId.toString());
            dados.addProperty("esp", esp);
            RanqSync.enviar(jog, (byte) 7, dados);
        }
        // E a quem assiste, se online.
        for (String id : REG.de(n)) {
            ServerPlayer jog = RanqServico.jogadorDe(id);
            if (jog != null) {
                enviarVendo(jog, jogo, esp);
            }
        }
    }

    /** O estado vendo do jogador (o que ele assiste, e quantos). */
    static void enviarVendo(ServerPlayer jog, EmJogo jogo, Integer espectadores) {
        JsonObject dados = new JsonObject();
        dados.addProperty("agora", System.currentTimeMillis());
        if (jogo == null) {
            dados.addProperty("vendo", false);
            RanqSync.enviar(jog, (byte) 7, dados);
            return;
        }
        dados.addProperty("vendo", true);
        dados.addProperty("n", jogo.n);
        dados.addProperty("pid", jogo.partidaId == null ? "" : jogo.partidaId.toString());
        dados.addProperty("fila", Ids.filaId(jogo.fila));
        dados.addProperty("formato", jogo.formato);
        dados.addProperty("esp", espectadores == null ? espectadores(jogo) : espectadores);
        dados.addProperty("max", limite(jogo));
        Plateia.Luta luta = retrato(jogo, false);
        dados.add("a", comCla(ladoJson(luta.a())));
        dados.add("b", comCla(ladoJson(luta.b())));
        RanqSync.enviar(jog, (byte) 7, dados);
    }

    /** Carimba a tag do cla de cada lutador no JSON, quando ele tem uma. */
    static JsonArray comCla(JsonArray lado) {
        for (JsonElement el : lado) {
            JsonObject obj = el.getAsJsonObject();
            // Without "u" the id is empty; fromString then throws, and no tag is added.
            String uuidStr = obj.has("u") ? obj.get("u").getAsString() : "";
            String tag = "";
            try {
                tag = RanqMundo.claTag(java.util.UUID.fromString(uuidStr));
            } catch (IllegalArgumentException ignored) {
                // id vazio/invalido: sem cla
            }
            if (!tag.isEmpty()) {
                obj.addProperty("cl", tag);
            }
        }
        return lado;
    }

    /** A grade de um lado em JSON. */
    static JsonArray ladoJson(List<Plateia.Lutador> lado) {
        JsonArray vetor = new JsonArray();
        for (Plateia.Lutador lr : lado) {
            JsonObject obj = new JsonObject();
            // Short keys; renaming any of them changes the JSON sent.
            obj.addProperty("u", lr.uuid());
            obj.addProperty("n", lr.nome());
            obj.addProperty("d", lr.degrau());
            obj.addProperty("c", lr.celestial());
            obj.addProperty("col", lr.colocado());
            obj.addProperty("pd", lr.pdl());
            obj.addProperty("s", lr.sequencia());
            obj.addProperty("pv", lr.prova());
            vetor.add(obj);
        }
        return vetor;
    }

    // --- O estado ao vivo da plateia -------------------------------------------

    /**
     * O pacote ao vivo para um jogador: as lutas no ar, o proprio estado na
     * plateia e o motivo com que o servidor o recusaria em cada luta.
     */
    static void aoVivo(ServerPlayer jog) {
        RanqRegras regras = RanqServico.regras();
        JsonObject pacote = new JsonObject();
        pacote.addProperty("agora", System.currentTimeMillis());
        pacote.addProperty("aberta", aberta());
        pacote.addProperty("max", limiteGlobal());
        pacote.addProperty("mudo", "mudo".equals(regras.assistir.chat));
        pacote.addProperty("assistindo", luta(jog.m_20148_()));

        JsonArray lutas = new JsonArray();
        String aberto = "";
        if (ligada()) {
            Plateia.Pedido ped = pedido(jog);
            for (EmJogo jogo : noArOrdenadas(false)) {
                Plateia.Luta luta = retrato(jogo, true);
                int esp = espectadores(jogo);
                int max = limite(jogo);
                JsonObject lutaJson = new JsonObject();
                lutaJson.addProperty("n", jogo.n);
                lutaJson.addProperty("fila", Ids.filaId(jogo.fila));
                lutaJson.addProperty("formato", jogo.formato);
                lutaJson.addProperty("desde", jogo.inicioMs);
                lutaJson.addProperty("esp", esp);
                lutaJson.addProperty("max", max);
                // O placar da luta, se a partida ainda existe.
                seguro(() -> PartidaServico.resumo(jogo.partidaId), Optional.<PartidaServico.Resumo>empty())
                        .ifPresent(r -> {
                            lutaJson.addProperty("fase", r.fase());
                            lutaJson.addProperty("round", r.round());
                            lutaJson.addProperty("melhorDe", r.melhorDe());
                            lutaJson.addProperty("pa", r.placarA());
                            lutaJson.addProperty("pb", r.placarB());
                            lutaJson.addProperty("fim", r.fimMs());
                            lutaJson.addProperty("pausa", r.pausaRestanteMs());
                        });
                lutaJson.add("a", ladoJson(luta.a()));
                lutaJson.add("b", ladoJson(luta.b()));

                String motivo = Plateia.recusa(regras, ped, luta, esp, jaNela(jog, jogo), max);
                // O papel do jogador nesta luta: lutando, assistindo ou nenhum.
                lutaJson.addProperty("eu",
                        luta.tem(ped.uuid()) ? "lutando" : "ja_assiste".equals(motivo) ? "assistindo" : "");
                // Motivos da propria luta vao nela; os do jogador, no pacote.
                boolean visivel = "fechada".equals(motivo) || "cheia".equals(motivo)
                        || "mesmo_ip".equals(motivo) || "sua_luta".equals(motivo);
                lutaJson.addProperty("motivo", visivel ? motivo : "");
                // The packet carries the first player-level motive found across all lutas.
                if (!motivo.isEmpty() && !visivel && !"ja_assiste".equals(motivo) && aberto.isEmpty()) {
                    aberto = motivo;
                }
                lutas.add(lutaJson);
            }
        }
        pacote.add("lutas", lutas);
        pacote.addProperty("motivo", aberto);
        // For "veto_x" the text key becomes "ranqueada.pausa.x"; 5 is the length of "veto_".
        pacote.addProperty("motivoTexto", aberto.startsWith("veto_") ? "ranqueada.pausa." + aberto.substring(5) : "");
        RanqSync.enviar(jog, (byte) 8, pacote);
    }

    /** Quantas lutas estao no ar. */
    static int quantasNoAr() {
        int n = 0;
        for (EmJogo jogo : RanqServico.EM_JOGO.values()) {
            if (noAr(jogo)) {
                n++;
            }
        }
        return n;
    }

    /** Se o chat de quem esta na plateia esta mudo; com aviso, avisa no maximo a cada 3s. */
    public static boolean chatMudo(ServerPlayer jog, boolean aviso) {
        if (jog == null || !NA_PLATEIA.contains(jog.m_20148_())) {
            return false;
        }
        RanqRegras regras = RanqServico.regras();
        if (!regras.ativa || !"mudo".equals(regras.assistir.chat)) {
            return false;
        }
        if (aviso) {
            long agora = System.currentTimeMillis();
            Long ult = AVISO_CHAT.get(jog.m_20148_());
            // At most one notice every 3000 ms per player.
            if (ult == null || agora - ult > 3000) {
                AVISO_CHAT.put(jog.m_20148_(), agora);
                try {
                    RanqSync.aviso(jog, "ranqueada.assistir.chat_mudo");
                } catch (RuntimeException ignored) {
                    // o aviso e opcional
                }
            }
        }
        return true;
    }

    /** Se um comando de cochicho de quem esta na plateia deve ser barrado. */
    static boolean cochichoMudo(ServerPlayer jog, String mensagem) {
        if (!chatMudo(jog, false) || !Plateia.cochicho(mensagem)) {
            return false;
        }
        // The first call only checks; this one sends the throttled notice.
        chatMudo(jog, true);
        return true;
    }

    // --- O estado salvo (getPersistentData) -------------------------------------

    /** O estado de agora do jogador, na hora de entrar na plateia. */
    static Plateia.Salvo salvoDeAgora(ServerPlayer jog, long partidaAtual) {
        String dimensao = jog.m_9236_().m_46472_().m_135782_().toString();
        double x = jog.m_20185_();
        double y = jog.m_20186_();
        double z = jog.m_20189_();
        float yaw = jog.m_146908_();
        float pitch = jog.m_146909_();
        if (naArena(jog)) {
            // Ja na arena: salva o retorno guardado da arena, ou o spawn do mundo.
            ArenasRetorno.Retorno retorno = seguro(() -> ArenasRetorno.ler(jog), null);
            // A saved arena return that points into the arena dimension is ignored, and the world
            // spawn is used instead.
            if (retorno != null && retorno.dimensao() != ChampionsArenasApi.DIMENSAO) {
                dimensao = retorno.dimensao().m_135782_().toString();
                x = retorno.pos().f_82479_;
                y = retorno.pos().f_82480_;
                z = retorno.pos().f_82481_;
                yaw = retorno.yaw();
                pitch = retorno.pitch();
            } else {
                ServerLevel mundo = jog.f_8924_.m_129783_();
                BlockPos ponto = mundo.m_220360_();
                dimensao = mundo.m_46472_().m_135782_().toString();
                // +0.5 centers the position on the block, +0.1 lifts it just above the floor. Only
                // pitch is reset; yaw keeps its current value.
                x = ponto.m_123341_() + 0.5;
                y = ponto.m_123342_() + 0.1;
                z = ponto.m_123343_() + 0.5;
                pitch = 0;
            }
        }
        Abilities capacidades = jog.m_150110_();
        // Se a skill "fly" do DMZ estava ativa, para a volta a repor.
        boolean vooDmz = seguro(() -> StatsProvider.get(StatsCapability.INSTANCE, jog)
                .map(s -> s.getSkills().isSkillActive("fly")).orElse(false), false);
        return new Plateia.Salvo(dimensao, x, y, z, yaw, pitch,
                jog.f_8941_.m_9290_().m_46392_(),
                capacidades.f_35936_, capacidades.f_35935_, vooDmz, partidaAtual, System.currentTimeMillis(), false);
    }

    /** Grava o estado nos dados persistentes do jogador (sobrevive a um disconnect). */
    static void gravar(ServerPlayer jog, Plateia.Salvo salvo) {
        jog.getPersistentData().m_128365_(NBT, paraNbt(salvo));
    }

    /** O estado salvo, ou null se nao ha um valido. */
    static Plateia.Salvo ler(ServerPlayer jog) {
        CompoundTag tag = jog.getPersistentData();
        // Only a tag of the kind paraNbt writes is read; anything else under NBT counts as no
        // salvo.
        return tag.m_128425_(NBT, 10) ? deNbt(tag.m_128469_(NBT)) : null;
    }

    static void apagar(ServerPlayer jog) {
        jog.getPersistentData().m_128473_(NBT);
    }

    static CompoundTag paraNbt(Plateia.Salvo s) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Dim", s.dimensao());
        tag.m_128347_("X", s.x());
        tag.m_128347_("Y", s.y());
        tag.m_128347_("Z", s.z());
        tag.m_128350_("Yaw", s.yaw());
        tag.m_128350_("Pitch", s.pitch());
        tag.m_128405_("Modo", s.modo());
        tag.m_128379_("PodeVoar", s.podeVoar());
        tag.m_128379_("Voando", s.voando());
        tag.m_128379_("VooDmz", s.vooDmz());
        // These keys must match those read in deNbt; a renamed key silently reads back as its
        // default.
        tag.m_128356_("Partida", s.n());
        tag.m_128356_("Em", s.em());
        tag.m_128379_("Morreu", s.morreu());
        return tag;
    }

    static Plateia.Salvo deNbt(CompoundTag tag) {
        // Without a "Dim" string there is no salvo. deNbt also returns null for an invalid one, so
        // ler treats both as absent.
        if (tag == null || !tag.m_128425_("Dim", 8)) {
            return null;
        }
        Plateia.Salvo s = new Plateia.Salvo(tag.m_128461_("Dim"),
                tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z"),
                tag.m_128457_("Yaw"), tag.m_128457_("Pitch"),
                tag.m_128441_("Modo") ? tag.m_128451_("Modo") : -1,
                tag.m_128471_("PodeVoar"), tag.m_128471_("Voando"),
                tag.m_128471_("VooDmz"),
                tag.m_128454_("Partida"), tag.m_128454_("Em"), tag.m_128471_("Morreu"));
        return s.valido() ? s : null;
    }

    static boolean naArena(ServerPlayer jog) {
        return seguro(() -> jog.m_9236_().m_46472_() == ChampionsArenasApi.DIMENSAO, false);
    }

    /** Leva o jogador ao lugar salvo, ou ao spawn do mundo se o lugar nao serve. */
    static void levar(ServerPlayer jog, Plateia.Salvo salvo) {
        ResourceLocation id = ResourceLocation.m_135820_(salvo.dimensao());
        // An id that does not parse gives null and lands on the world spawn.
        ServerLevel destino = id == null ? null : jog.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
        Vec3 pos = new Vec3(salvo.x(), salvo.y(), salvo.z());
        float yaw = salvo.yaw();
        float pitch = salvo.pitch();
        // Dimensao sumida, ou a propria arena: cai no spawn do mundo.
        boolean deixarNoSpawn = destino == null || destino.m_46472_() == ChampionsArenasApi.DIMENSAO;
        if (deixarNoSpawn) {
            destino = jog.f_8924_.m_129783_();
            BlockPos ponto = destino.m_220360_();
            pos = new Vec3(ponto.m_123341_() + 0.5, ponto.m_123342_() + 0.1, ponto.m_123343_() + 0.5);
            pitch = 0;
        }
        // Sai da instancia antes de teleportar.
        seguro(() -> {
            if (ChampionsInstanceService.isInstanced(jog)) {
                ChampionsInstanceService.leave(jog);
            }
        });
        ServerLevel alvo = destino;
        Vec3 alvoPos = pos;
        float alvoPitch = pitch;
        seguro(() -> ArenasRetorno.teleportar(jog, alvo, alvoPos, yaw, alvoPitch));
        // Se o teleporte nao aconteceu, a marca de retorno da arena fica.
        if (jog.m_9236_() != destino) {
            LOG.warn("[Ranqueada] a volta de {} ao lugar salvo foi recusada (um plugin?):"
                    + " tenta de novo no pr\u00f3ximo login", jog.m_36316_().getName());
        } else {
            seguro(() -> ArenasRetorno.limpar(jog));
        }
    }

    /** Repoe o modo de jogo, o voo e a skill de voo do DMZ de antes. */
    static void restaurar(ServerPlayer jog, Plateia.Salvo salvo) {
        int modo = Plateia.modoDeVolta(salvo, jog.f_8941_.m_9290_().m_46392_());
        // A negative value from modoDeVolta means the game mode is left as is. deNbt gives -1 when
        // "Modo" is missing.
        if (modo >= 0) {
            seguro(() -> jog.m_143403_(GameType.m_46393_(modo)));
            RanqServico.registrar("plateia: o modo de jogo de " + jog.m_36316_().getName()
                    + " voltou para " + GameType.m_46393_(modo).m_46405_());
        }
        if (!jog.m_7500_() && !jog.m_5833_()) {
            Abilities capacidades = jog.m_150110_();
            // Voando so entra num jogador que pode voar
            boolean voando = salvo.voando() && salvo.podeVoar();
            // Abilities are written and synced only when they differ from the salvo.
            if (capacidades.f_35936_ != salvo.podeVoar()
                    || capacidades.f_35935_ != voando) {
                capacidades.f_35936_ = salvo.podeVoar();
                capacidades.f_35935_ = voando;
                jog.m_6885_();
            }
        }
        // A skill "fly" do DMZ volta ao estado salvo, sincronizada com o cliente.
        seguro(() -> StatsProvider.get(StatsCapability.INSTANCE, jog).ifPresent(s -> {
            // Only touched when the player has the "fly" skill and its state differs. The client
            // sync is sent only on an actual change.
            if (s.getSkills().hasSkill("fly")
                    && s.getSkills().isSkillActive("fly") != salvo.vooDmz()) {
                s.getSkills().setSkillActive("fly", salvo.vooDmz());
                NetworkHandler.sendToPlayer(new ProgressionSyncS2C(jog), jog);
            }
        }));
        // Zera a distancia de queda, para a volta nao causar dano.
        jog.f_19789_ = 0;
    }

    // --- As mensagens -----------------------------------------------------------

    static void recusa(ServerPlayer jog, String motivo) {
        recusa(jog, motivo, 0);
    }

    static void recusa(ServerPlayer jog, String motivo, int max) {
        if (motivo == null || motivo.isEmpty()) {
            return;
        }
        if (motivo.startsWith("veto_")) {
            RanqSync.aviso(jog, "ranqueada.assistir.recusa.veto",
                    Component.m_237115_("ranqueada.pausa." + motivo.substring("veto_".length())));
            return;
        }
        // Only "cheia" carries the limit as a parameter; the key is
        // "ranqueada.assistir.recusa.<motivo>".
        Object[] param = "cheia".equals(motivo) ? new Object[] { max } : new Object[0];
        RanqSync.aviso(jog, "ranqueada.assistir." + "recusa." + motivo, param);
    }

    /** Os lados de uma luta, para o aviso que diz onde o jogador ficou. */
    static MutableComponent lados(EmJogo jogo) {
        return Component.m_237113_(nomeLado(jogo, jogo.a)).m_130940_(ChatFormatting.WHITE)
                .m_7220_(Component.m_237113_(" \u00d7 ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_(nomeLado(jogo, jogo.b)).m_130940_(ChatFormatting.WHITE));
    }

    static String nomeLado(EmJogo jogo, List<UUID> lado) {
        List<String> nomes = new ArrayList<>();
        for (UUID uuid : lado) {
            nomes.add(jogo.nomes.getOrDefault(uuid, "?"));
        }
        return String.join(" & ", nomes);
    }

    private static void seguro(Runnable acao) {
        try {
            acao.run();
        } catch (RuntimeException | LinkageError e) {
            LOG.debug("[Ranqueada] plateia: {}", e.toString());
        }
    }

    private static <T> T seguro(Supplier<T> acao, T padrao) {
        try {
            return acao.get();
        } catch (RuntimeException | LinkageError e) {
            LOG.debug("[Ranqueada] plateia: {}", e.toString());
            return padrao;
        }
    }

    /** Uma volta adiada: desde quando e se deve corrigir o lugar. */
    record Pendente(long desdeMs, boolean corrigir) {
    }
}
