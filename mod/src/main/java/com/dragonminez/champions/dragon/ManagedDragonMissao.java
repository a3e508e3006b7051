package com.dragonminez.champions.dragon;

import com.dbchampions.core.api.ChampionsDragonApi;
import com.dbchampions.core.common.blockentity.DragonAltarBlockEntity;
import com.dbchampions.core.server.dragon.DragonCycle;
import com.dragonminez.champions.dragon.cena.CenaDragao;
import com.dragonminez.champions.dragon.cena.CenaDragaoRegras;
import com.dragonminez.common.dragonball.DragonBallDefinitions;
import com.dragonminez.common.dragonball.DragonBallSetDefinition;
import com.dragonminez.common.dragonball.DragonDefinition;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.server.events.QuestEvents;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Missoes {@code DRAGON_SUMMON} com as esferas do Core: so conta quem invocou pelo
 * ritual do altar (o grupo nao entra), no marco configurado em
 * {@code dragao_core.json}: {@code dragao} (o dragao apareceu), {@code inicio}
 * (o ritual comecou) ou {@code desejo} (o desejo foi confirmado).
 *
 * <p>Tambem confere a caca das esferas: quem detem uma esfera agora (na mao ou no
 * altar) recebe o passo da caca ({@link CenaDragao#cacaPasso}).
 */
public final class ManagedDragonMissao {

    private ManagedDragonMissao() {}

    private static final Logger LOG = LogUtils.getLogger();

    /** Marcos aceitos no {@code momento} do arquivo. */
    public static final String DRAGAO = "dragao", INICIO = "inicio", DESEJO = "desejo";

    /** {@code config/dragonminez/missoes/dragao_core.json}. */
    public static final class Config {
        /**
         * Gson writes this field out in exemplo(), so a generated file explains itself. Reading it
         * back just fills the field, and no logic here uses its value.
         */
        public String _comentario =
                "[V15-T14] Missoes DRAGON_SUMMON com as Esferas do Core: conta SO quem invocou "
                + "(sem o grupo). ativo:false = como antes (com o Core nenhuma anda pela invocacao). "
                + "momento: dragao (o dragao apareceu) | inicio (o ritual comecou) | desejo (o desejo "
                + "foi confirmado). A 26/Rito namekiano (cena propria) e a caca (GT 31/secundarias): "
                + "cena_dragao.json.";
        /** Liga os avisos das missoes DRAGON_SUMMON no ritual do Core. */
        public boolean ativo = true;
        /** Marco que conta o passo: dragao, inicio ou desejo. */
        public String momento = DRAGAO;

        /**
         * Trimming and lowercasing means " Desejo " counts as desejo. Null, or any text outside
         * the three markers, falls back to dragao.
         */
        Config normalizar() {
            momento = momento == null ? DRAGAO : momento.trim().toLowerCase(Locale.ROOT);
            if (!java.util.Set.of(DRAGAO, INICIO, DESEJO).contains(momento)) momento = DRAGAO;
            return this;
        }
    }

    /**
     * Without disableHtmlEscaping, Gson would write characters such as = and < in the comment
     * string as unicode escapes.
     */
    private static final Gson GSON =
            new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private static volatile Config atual;
    private static volatile Path arquivo;
    /** Data do arquivo da ultima leitura: {@code Long.MIN_VALUE} = ainda nao lido. */
    private static volatile long dataVista = Long.MIN_VALUE;
    /**
     * Time of the last date check, not of the last read. Zero makes the next cfg() check the date
     * at once.
     */
    private static volatile long conferidoEm;

    /** Aponta o arquivo e descarta a copia em memoria. */
    public static void usarArquivo(Path p) {
        arquivo = p;
        atual = null;
        // Resetting both marks makes the next cfg() reread the new file right away instead of
        // serving the old copy for up to 2s.
        dataVista = Long.MIN_VALUE;
        conferidoEm = 0L;
    }

    static Path arquivo() {
        Path p = arquivo;
        return p != null
                ? p
                : FMLPaths.CONFIGDIR.get()
                        .resolve("dragonminez")
                        .resolve("missoes")
                        .resolve("dragao_core.json");
    }

    /**
     * As configuracoes em vigor. Releitura barata: no maximo uma conferencia da
     * data do arquivo a cada 2s; sem a data mudar, a copia em memoria serve.
     */
    public static Config cfg() {
        Config c = atual;
        long agora = System.currentTimeMillis();
        // Example: after a check at t=1000, a call at t=2500 gets the cached copy and a call at
        // t=3000 checks the date again.
        if (c != null && agora - conferidoEm < 2_000L) return c;
        conferidoEm = agora;
        long data;
        try {
            Path p = arquivo();
            // -1 (missing) and -2 (date unreadable) differ from any real time, so deleting the
            // file counts as one change and triggers one reread. If it stays missing, the dates
            // keep matching and no reread follows.
            data = Files.isRegularFile(p) ? Files.getLastModifiedTime(p).toMillis() : -1L;
        } catch (Throwable ignored) {
            data = -2L;
        }
        // The first call always reads, because c is still null.
        if (c != null && data == dataVista) return c;
        dataVista = data;
        // Not synchronized: two threads may both reread, and each stores a complete Config.
        atual = ler();
        return atual;
    }

    /** Le o arquivo; ausente ou ilegivel = padroes. */
    static Config ler() {
        try {
            Path p = arquivo();
            if (!Files.isRegularFile(p)) return new Config().normalizar();
            try (Reader w = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
                Config cfg = GSON.fromJson(w, Config.class);
                // Gson returns null for an empty file. Fields absent from the JSON keep their
                // initializer values, because Config has a no-argument constructor.
                return (cfg == null ? new Config() : cfg).normalizar();
            }
        } catch (Throwable t) {
            LOG.warn(
                    "[T14-DRAGAO] dragao_core.json ilegivel ({}): valem os padroes (ativo, momento"
                            + " dragao)",
                    t.toString());
            return new Config().normalizar();
        }
    }

    public static String exemplo() {
        return GSON.toJson(new Config().normalizar()) + "\n";
    }

    // ====================== regras puras ======================

    /** Tipos de evento do Core em que o {@code momento} pode contar. */
    static final java.util.Set<String> TIPOS =
            java.util.Set.of("phase", "ritual_started", "ritual_forced", "wish_confirmed");

    /**
     * O evento do Core conta o passo da missao neste {@code momento}?
     * {@code dragao} = fase SELECTION com ritual; {@code inicio} =
     * {@code ritual_started}/{@code ritual_forced} com ritual; {@code desejo} =
     * {@code wish_confirmed}.
     */
    public static boolean momentoCerto(String momento, String tipo,
                                       DragonCycle.Phase phase,
                                       boolean ritualReal) {
        if (tipo == null) return false;
        // A null momento behaves as dragao, and so does any unknown text, through the default
        // branch.
        return switch (momento == null ? DRAGAO : momento) {
            case INICIO -> ("ritual_started".equals(tipo) || "ritual_forced".equals(tipo))
                    && ritualReal;
            // No ritual is required here, because the invoker comes from the grant.
            case DESEJO -> "wish_confirmed".equals(tipo);
            default -> "phase".equals(tipo)
                    && phase == DragonCycle.Phase.SELECTION
                    && ritualReal;
        };
    }

    /** O dragonId do conjunto, pelas definicoes do servidor. */
    public static String dragaoDoConjunto(String set,
            java.util.Collection<DragonDefinition> dragons) {
        if (set == null) return "";
        if (dragons != null) {
            for (DragonDefinition d : dragons) {
                // The first definition that accepts the set wins, so collection order decides when
                // two dragons accept the same set.
                if (d != null && d.supportsBallSet(set)) return d.getId();
            }
        }
        // Sem definicao que aceite o conjunto: os dois conjuntos de fabrica sao os
        // dois dragoes de fabrica.
        return switch (set) {
            case "earth" -> "shenron";
            case "namek" -> "porunga";
            default -> "";
        };
    }

    /**
     * A invocacao do snapshot para o {@code momento}: quem invocou e de onde
     * (altar null no {@code desejo}). {@code marca} distingue invocacoes: no
     * {@code desejo} e o id da concessao, nos demais o id do ciclo e o inicio do ritual.
     */
    public record Invocacao(UUID jogador, DragonCycle.Position altar,
                            String marca) {}

    public static Invocacao invocacao(String momento, DragonCycle.State state) {
        if (state == null) return null;
        if (DESEJO.equals(momento)) {
            // Null means there is nobody to credit for this marker.
            if (state.grants() == null || state.grants().isEmpty()) return null;
            // The most recent grant is taken as the wish just confirmed.
            DragonCycle.Grant ultimo = state.grants().get(state.grants().size() - 1);
            if (ultimo == null || ultimo.player() == null) return null;
            return new Invocacao(ultimo.player(), null, "desejo:" + ultimo.id());
        }
        // DRAGAO e INICIO: precisa de um ritual com jogador.
        if (state.ritual() == null || state.ritual().player() == null) return null;
        // The mark is the cycle id plus the ritual start, so repeated events of one ritual share a
        // key and a new ritual gets a new one.
        return new Invocacao(state.ritual().player(), state.ritual().shrine(),
                state.id() + ":" + state.ritual().started());
    }

    // ====================== detentores das esferas ======================

    /** Fases em que as 7 esferas tem detentor no snapshot do Core. */
    static final java.util.Set<DragonCycle.Phase> COM_ESFERAS =
            java.util.Set.of(
                    DragonCycle.Phase.SURGE,
                    DragonCycle.Phase.HUNT,
                    DragonCycle.Phase.RITUAL,
                    DragonCycle.Phase.SELECTION);

    /**
     * O detentor de cada esfera, na ordem das estrelas; null = nada a contar
     * (fase sem esferas ou alguma estrela sem detentor).
     */
    public static List<String> holders(
            DragonCycle.State state) {
        // Anything other than exactly 7 balls, or a phase outside COM_ESFERAS, gives null.
        if (state == null
                || state.balls() == null
                || state.balls().size() != 7
                || !COM_ESFERAS.contains(state.phase())) return null;
        String[] porEstrela = new String[7];
        for (DragonCycle.Ball b : state.balls()) {
            // Stars outside 1..7 are ignored. If two balls share a star the last one wins, which
            // leaves another star empty and so makes the result null.
            if (b.star() >= 1 && b.star() <= 7) porEstrela[b.star() - 1] = b.holder();
        }
        for (String h : porEstrela) if (h == null) return null;
        return List.of(porEstrela);
    }

    // ====================== escuta ======================

    private static final java.util.Deque<String> FEITAS = new java.util.ArrayDeque<>();
    private static final java.util.Set<String> FEITAS_SET = new java.util.LinkedHashSet<>();
    /** Conjuntos com caca ja agendada para o proximo tick. */
    private static final java.util.Set<String> CACA_PENDENTE =
            java.util.concurrent.ConcurrentHashMap.newKeySet();
    private static AutoCloseable escuta;

    public static synchronized void ligar() {
        // Closing the previous listener keeps a second ligar() from delivering each event twice.
        if (escuta != null) try { escuta.close(); } catch (Exception ignored) {}
        escuta = ChampionsDragonApi.listen(ManagedDragonMissao::aoEvento);
        // Clearing the memory lets an invocation already credited count again after relinking.
        synchronized (FEITAS) { FEITAS.clear(); FEITAS_SET.clear(); }
        CACA_PENDENTE.clear();
        Config c = cfg();
        com.dragonminez.champions.dragon.cena.CenaDragaoRegras.Config cena =
                com.dragonminez.champions.dragon.cena.CenaDragao.cfg();
        LOG.info("[T14-DRAGAO] missoes DRAGON_SUMMON ligadas ao ritual do Core: {} (momento {}, so quem invocou); cenas proprias {} (invocacao conta na 26/Rito: {}); caca {}",
                c.ativo ? "LIGADO" : "DESLIGADO (dragao_core.json)", c.momento,
                cena.ativo ? "ligadas" : "desligadas", cena.invocacaoRealConta,
                cena.caca.ativo ? cena.caca.missoes : "desligada");
    }

    /** Memoria pequena anti-repeticao (as 64 chaves mais recentes). */
    static boolean lembrar(String chave) {
        synchronized (FEITAS) {
            // A key already present returns false, and the caller then stops.
            if (!FEITAS_SET.add(chave)) return false;
            FEITAS.addLast(chave);
            while (FEITAS.size() > 64) FEITAS_SET.remove(FEITAS.pollFirst());
            return true;
        }
    }

    /**
     * Credita as missoes DRAGON_SUMMON de quem invocou. A posicao e a do altar
     * quando ele esta na dimensao do jogador; senao, a do proprio jogador.
     */
    static void avisarMissoes(ServerPlayer jogador, String dragonId, String set,
                              DragonCycle.Position altar) {
        DragonDefinition dragao = dragonId != null && !dragonId.isEmpty()
                ? DragonBallDefinitions.getDragon(dragonId) : null;
        DragonBallSetDefinition conjunto = DragonBallDefinitions.getBallSet(set);
        // The altar position is used only when its dimension string equals the player's current
        // dimension.
        BlockPos pos = altar != null
                && altar.dimension().equals(jogador.m_9236_().m_46472_().m_135782_().toString())
                ? new BlockPos(altar.x(), altar.y(), altar.z())
                : jogador.m_20183_();
        CenaDragaoRegras.Config cena = CenaDragao.cfg();
        QuestEvents.creditDragonSummon(jogador,
                missao -> CenaDragaoRegras.invocacaoContaPara(cena, missao),
                new DMZEvent.DragonSummonedEvent(jogador, jogador.m_284548_(), pos, dragao, conjunto,
                        List.of()));
    }

    /**
     * This may run off the server thread. Any game-world work is handed to the server as a
     * TickTask.
     */
    static void aoEvento(ChampionsDragonApi.Event evento) {
        if (evento == null) return;
        try {
            net.minecraft.server.MinecraftServer server =
                    net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
            if (server == null) return;
            // Caca das esferas no tick seguinte, uma vez por conjunto pendente.
            if (evento.set() != null && CACA_PENDENTE.add(evento.set())) {
                server.m_6937_(new net.minecraft.server.TickTask(server.m_129921_(), () -> {
                    CACA_PENDENTE.remove(evento.set());
                    cacar(server, evento.set());
                }));
            }
            // The hunt check above runs for every event type, while missions only run for TIPOS.
            if (!TIPOS.contains(evento.type())) return;
            Config cfg = cfg();
            if (!cfg.ativo) return;
            DragonCycle.State state = ChampionsDragonApi.snapshot(evento.set());
            // ritualReal comes from the snapshot, not from the event.
            if (state == null
                    || !momentoCerto(cfg.momento, evento.type(), state.phase(), state.ritual() != null))
                return;
            Invocacao invoc = invocacao(cfg.momento, state);
            if (invoc == null
                    || !lembrar(evento.set() + ":" + invoc.marca())) return;
            String dragonId =
                    ManagedDragonMissao.dragaoDoConjunto(evento.set(),
                            com.dragonminez.common.dragonball.DragonBallDefinitions.getDragons());
            net.minecraft.server.level.ServerPlayer jogador =
                    server.m_6846_().m_11259_(invoc.jogador());
            if (jogador == null) return;
            String set = evento.set();
            // The name is captured now so the log lines have it even if the task runs later.
            String nome = jogador.m_36316_().getName();
            server.m_6937_(new net.minecraft.server.TickTask(server.m_129921_(), () -> {
                try {
                    if (!jogador.m_213877_()) {
                        avisarMissoes(jogador, dragonId, set, invoc.altar());
                    }
                } catch (Throwable t) {
                    LOG.warn("[T14-DRAGAO] aviso das missoes falhou para {}: {}",
                            nome, t.toString());
                }
                LOG.info("[T14-DRAGAO] {} invocou {} (conjunto {}) pelo ritual do Core: missoes DRAGON_SUMMON avisadas (so quem invocou)",
                        nome, dragonId.isEmpty() ? "?" : dragonId,
                        set);
            }));
        } catch (Throwable t) {
            LOG.warn("[T14-DRAGAO] aviso das missoes falhou no evento {} do conjunto {}: {}",
                    evento.type(), evento.set(), t.toString());
        }
    }

    /** Confere a caca dos dois conjuntos de fabrica. */
    public static void cacarTodos(net.minecraft.server.MinecraftServer server) {
        if (server == null || !com.dragonminez.champions.dragon.cena.CenaDragao.cfg().caca.ativo) return;
        for (String set : java.util.List.of("earth", "namek")) cacar(server, set);
    }

    /**
     * Passo da caca para cada jogador online que detem esferas do conjunto: na mao
     * (holder {@code player:<uuid>}) ou depositadas num altar carregado.
     */
    static void cacar(net.minecraft.server.MinecraftServer server, String set) {
        try {
            com.dragonminez.champions.dragon.cena.CenaDragaoRegras.Config cena =
                    com.dragonminez.champions.dragon.cena.CenaDragao.cfg();
            if (!cena.caca.ativo || server == null) return;
            java.util.List<String> holders =
                    ManagedDragonMissao.holders(
                            ChampionsDragonApi.snapshot(set));
            if (holders == null) return;
            // Quem depositou cada estrela no altar que a guarda (null = nenhum).
            java.util.List<String> depositantes = new java.util.ArrayList<>();
            // Cached per holder, so several stars in one altar look the block up once. A null
            // lookup result is not stored in the map, so it is tried again for the next star.
            java.util.Map<String, DragonAltarBlockEntity> altares =
                    new java.util.HashMap<>();
            for (int i = 0; i < 7; i++) {
                String dep = null;
                Object[] bloco = cena.caca.noAltar ? com.dragonminez.champions.dragon.cena
                        .CenaDragaoRegras.conteiner(holders.get(i)) : null;
                if (bloco != null) {
                    DragonAltarBlockEntity altar =
                            altares.computeIfAbsent(holders.get(i),
                                    k -> altarEm(server, bloco));
                    // Stars are numbered from 1, hence i + 1.
                    if (altar != null) dep = altar.depositor(i + 1);
                }
                // Always 7 entries, index-aligned with holders.
                depositantes.add(dep);
            }
            // A player who both holds and deposited stars is credited once.
            java.util.Set<java.util.UUID> quem = new java.util.LinkedHashSet<>();
            for (String h : holders) {
                if (h != null && h.startsWith("player:")) {
                    // "player:" has 7 characters. Holders with a malformed id are skipped.
                    try { quem.add(java.util.UUID.fromString(h.substring(7))); }
                    catch (IllegalArgumentException ignored) {}
                }
            }
            for (String d : depositantes) {
                if (d != null && !d.isBlank()) {
                    try { quem.add(java.util.UUID.fromString(d)); }
                    catch (IllegalArgumentException ignored) {}
                }
            }
            for (java.util.UUID uuid : quem) {
                net.minecraft.server.level.ServerPlayer p = server.m_6846_().m_11259_(uuid);
                if (p == null) continue;
                int estrelas = com.dragonminez.champions.dragon.cena.CenaDragaoRegras.estrelasDe(
                        holders, depositantes, uuid, cena.caca.naMao, cena.caca.noAltar);
                if (estrelas == 0) continue;
                com.dragonminez.champions.dragon.cena.CenaDragao.cacaPasso(p, set, estrelas, "core");
            }
        } catch (Throwable t) {
            // Debug level, because this runs on every Core event.
            LOG.debug("[T14-CACA] conferir {}: {}", set, t.toString());
        }
    }

    /** O altar em {dimensao, x, y, z}; null se a dimensao nao existe, o chunk nao
     *  esta carregado ou o bloco nao e um altar. */
    private static DragonAltarBlockEntity altarEm(
            net.minecraft.server.MinecraftServer server, Object[] bloco) {
        // bloco is {dimension, x, y, z}. Other element types throw here, and cacar catches the
        // exception.
        net.minecraft.resources.ResourceLocation id =
                net.minecraft.resources.ResourceLocation.m_135820_((String) bloco[0]);
        if (id == null) return null;
        net.minecraft.server.level.ServerLevel nivel =
                server.m_129880_(net.minecraft.resources.ResourceKey.m_135785_(
                        net.minecraft.core.registries.Registries.f_256858_, id));
        net.minecraft.core.BlockPos pos =
                new net.minecraft.core.BlockPos((int) bloco[1], (int) bloco[2], (int) bloco[3]);
        if (nivel == null || !nivel.m_46749_(pos)) return null;
        return nivel.m_7702_(pos)
                instanceof DragonAltarBlockEntity altar
                        ? altar
                        : null;
    }

    /** Ha um ritual de algum conjunto com o altar nesta dimensao, dentro do raio
     *  horizontal de (x, z)? */
    public static boolean ritualPerto(String dimension, double x, double z, double raio) {
        try {
            for (String set : java.util.List.of("earth", "namek")) {
                DragonCycle.State st =
                        ChampionsDragonApi.snapshot(set);
                if (st == null || st.ritual() == null || st.ritual().shrine() == null) continue;
                DragonCycle.Position sh = st.ritual().shrine();
                if (!sh.dimension().equals(dimension)) continue;
                // The +0.5 measures from the block centre, and comparing squared distances avoids
                // a square root. Example: shrine x=10 and player x=12.5 give dx=-2, so the player
                // is inside a radius of 3.
                double dx = sh.x() + 0.5 - x;
                double dz = sh.z() + 0.5 - z;
                if (dx * dx + dz * dz <= raio * raio) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

}
