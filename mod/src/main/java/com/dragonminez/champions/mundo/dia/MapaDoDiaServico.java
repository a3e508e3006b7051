package com.dragonminez.champions.mundo.dia;

import com.dbchampions.core.api.ChampionsNoticeApi;
import com.dragonminez.champions.api.planet.PlanetKillRewardEvent;
import com.dragonminez.champions.mundo.MundoArquivos;
import com.dragonminez.champions.mundo.MundoConfig;
import com.dragonminez.champions.mundo.MundoPecas;
import com.dragonminez.champions.mundo.MundoServico;
import com.dragonminez.champions.mundo.faccoes.BandeirasServico;
import com.dragonminez.champions.mundo.faccoes.FaccaoServico;
import com.dragonminez.champions.mundo.nucleo.RelogioReal;
import com.dragonminez.champions.mundo.patrulha.PatrulhaHoje;
import com.dragonminez.champions.mundo.rede.MundoEstadoS2C;
import com.dragonminez.champions.mundo.universos.UniversoServico;
import com.dragonminez.champions.treinamentomental.api.TreinoMentalEvento;
import com.dragonminez.champions.treinamentomental.comum.TmResultado;
import com.dragonminez.common.network.NetworkHandler;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Coordena o Mapa do Dia: o sorteio diário, a contagem de presença no Setor Quente e o objetivo individual (Rito).
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class MapaDoDiaServico {

    /**
     * HTML escaping is off, so characters such as < > & are written literally in the JSON.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** Ícone do aviso do Mapa do Dia. */
    static final String ICONE = "dragonminez:textures/gui/mundo/tab/universo_selo.png";

    private MapaDoDiaServico() {}

    /** {@code true} quando a peça {@code dia} (o próprio Mapa do Dia) está ligada. */
    public static boolean ligado() {
        return MundoConfig.ligado("dia");
    }

    /** {@code true} quando o Mapa do Dia está ligado e a peça {@code rito} também. */
    static boolean ritoLigado() {
        // Rito needs both its own piece and the Mapa do Dia piece.
        return MundoConfig.ligado("rito") && ligado();
    }

    /** {@code true} quando a peça {@code hoje} está ligada. */
    static boolean hojeLigado() {
        return MundoConfig.ligado("hoje");
    }

    /**
     * Registra as peças {@code dia}, {@code rito} e {@code hoje}. Mudar uma delas salva {@link DiaConfig} e, com o
     * servidor de pé, sorteia o dia se ainda não houver sorteio e reenvia o estado a quem está conectado.
     */
    private static void registrarPecas() {
        // Each piece reads and writes through DiaConfig.get() at call time, so it follows the
        // config after a reload.
        MundoPecas.registrar("dia", peca(() -> DiaConfig.get().pecas.dia, v -> DiaConfig.get().pecas.dia = v));
        MundoPecas.registrar("rito", peca(() -> DiaConfig.get().pecas.rito, v -> DiaConfig.get().pecas.rito = v));
        MundoPecas.registrar("hoje", peca(() -> DiaConfig.get().pecas.hoje, v -> DiaConfig.get().pecas.hoje = v));
    }

    private static MundoPecas.Peca peca(BooleanSupplier le,
                                        Consumer<Boolean> escreve) {
        return new MundoPecas.Peca() {
            @Override public boolean ligada() { return le.getAsBoolean(); }
            // The new value is written to the in-memory config before saving. A false return from
            // salvar still leaves it changed in memory.
            @Override public boolean definir(boolean v) {
                escreve.accept(v);
                boolean ok = DiaConfig.salvar();
                if (server != null) {
                    // Turning the piece on with no draw draws at once instead of waiting for the
                    // next tick. rolar(false) does nothing if today's draw exists.
                    if (ligado() && atual == null) rolar(false);
                    enviarATodos();
                    HojeServico.limparChips(server);
                }
                return ok;
            }
        };
    }

    /** Retângulo de um setor num mundo. */
    record SetorInfo(String id, String nome, String planeta, String mundo, int x1, int z1, int x2, int z2) {

        boolean naDimensao(ServerPlayer p) {
            return SetorQuenteRegras.mesmaDimensao(
                    p.m_9236_().m_46472_().m_135782_().toString(), mundo);
        }

        boolean dentro(ServerPlayer p) {
            if (!naDimensao(p)) return false;
            Vec3 v = p.m_20182_();
            return SetorQuenteRegras.noRetangulo(x1, z1, x2, z2, v.f_82479_, v.f_82481_);
        }
    }

    /** O sorteio vigente, ou {@code null} enquanto não houver um. */
    private static MapaDoDiaRegras.Sorteio atual = null;

    /** Até 10 sorteios anteriores, passados ao sorteio. */
    private static final List<MapaDoDiaRegras.Sorteio> HISTORICO = new ArrayList<>();

    /** Setores conhecidos, indexados pelo id. */
    private static final Map<String, SetorInfo> SETORES = new LinkedHashMap<>();

    /** Restos fracionários das multiplicações, por jogador. */
    private static final Map<UUID, double[]> RESTO_GLORIA = new HashMap<>();
    /**
     * Kept apart from RESTO_GLORIA, so item and glory fractions never mix.
     */
    private static final Map<UUID, double[]> RESTO_ITEM = new HashMap<>();

    /** Última situação no Setor Quente por jogador, para reenviar o estado só na transição. */
    private static final Map<UUID, String> SITUACAO_SETOR = new HashMap<>();

    /** Última pose vista de cada jogador (posição + rotação), para detectar o AFK. */
    private static final Map<UUID, double[]> POSE = new HashMap<>();
    /** Quando cada jogador se moveu pela última vez (ms). Ausente = ainda não o vimos se mexer. */
    private static final Map<UUID, Long> MOVEU = new HashMap<>();

    /** O último pool de setores visto; quando muda, os setores são recarregados. */
    private static Object poolVisto;

    /** Observadores avisados a cada virada do dia. */
    private static final List<Consumer<String>> AO_VIRAR = new CopyOnWriteArrayList<>();

    private static final RelogioReal RELOGIO = new RelogioReal(1_000);
    private static MinecraftServer server;
    /**
     * Counts gated passes. It is only incremented and never reset here.
     */
    private static long segundos;

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void iniciar(ServerStartingEvent e) {
        // server is set first because the piece callbacks and tick check it. The config is loaded
        // before sectors and state, which read it.
        server = e.getServer();
        registrarPecas();
        DiaConfig.carregar(FMLPaths.CONFIGDIR.get());
        carregarSetores();
        carregarEstado();
        RitoServico.carregar();
        MundoServico.registrarPagina("dia", new MundoServico.Pagina() {
            @Override public void acao(ServerPlayer p, String acao, String arg) { MapaDoDiaServico.acao(p, acao, arg); }
            @Override public void abrir(ServerPlayer p) { enviar(p); }
        });
        MundoServico.LOG.info("[Dia] Mapa do Dia {} | rito {} | hoje {} | dia {}",
                ligado(), ritoLigado(), hojeLigado(), atual == null ? "-" : atual.dia);
    }

    @SubscribeEvent
    public static void parar(ServerStoppingEvent e) {
        salvarEstado();
        RitoServico.salvar();
        // With server null, the tick, login and piece callbacks stop touching players.
        server = null;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        // Only the END phase runs, so the work happens once per server tick.
        if (e.phase != TickEvent.Phase.END || server == null) return;
        long agora = System.currentTimeMillis();
        // The gate lets the rest run about once per 1 000 ms of wall time, whatever the tick rate.
        if (!RELOGIO.passou(agora)) return;
        segundos++;
        try {
            garantirSetores();
            if (ligado()) {
                String hoje = MapaDoDiaRegras.dia(agora, DiaConfig.get().horaVirada).toString();
                // A draw happens when none exists yet or when the wall-clock day key has moved
                // past the stored one.
                if (atual == null || !hoje.equals(atual.dia)) virar();
                presencaSetor(agora);
            }
            HojeServico.segundo(server, agora, segundos);
            // 300 gated passes is roughly five minutes between dirty saves of Rito.
            if (segundos % 300 == 0) RitoServico.salvarSeSujo();
        } catch (RuntimeException falha) {
            MundoServico.LOG.error("[Dia] tick falhou", falha);
        }
    }

    @SubscribeEvent
    public static void entrou(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || server == null) return;
        enviar(p);
        HojeServico.entrou(p);
        try {
            // A Rito login failure is only debug-logged, so the login toast still goes out.
            RitoServico.entrou(p);
        } catch (RuntimeException falha) {
            MundoServico.LOG.debug("[Rito] login: {}", falha.toString());
        }
        // The toast also needs a draw, the config flag and the global ativo switch.
        if (ligado() && atual != null && DiaConfig.get().toastNoLogin && MundoConfig.geral().ativo) {
            toast(p);
        }
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        UUID u = p.m_20148_();
        SITUACAO_SETOR.remove(u);
        POSE.remove(u);
        MOVEU.remove(u);
        HojeServico.saiu(p);
    }

    /* ------------------------------------------------------------ virada e sorteio */

    private static void virar() {
        // tinha is false only when no draw existed at all. The chat announcement is then skipped,
        // while state, audit and observers still run.
        boolean tinha = atual != null;
        rolar(false);
        if (atual == null) return; // sem sorteio: nada a anunciar
        MundoArquivos.auditar("dia", "virada", resumoJson());
        if (tinha && DiaConfig.get().chatNaVirada && server != null) {
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                p.m_213846_(Component.m_237113_(linhaChat(p)));
            }
        }
        enviarATodos();
        // The copy-on-write list lets observers be added while iterating. Each failing observer is
        // logged without stopping the others.
        for (Consumer<String> h : AO_VIRAR) {
            try { h.accept(atual.dia); } catch (RuntimeException ex) {
                MundoServico.LOG.warn("[Dia] aoVirar falhou: {}", ex.toString());
            }
        }
    }

    /**
     * Sorteia o dia. Sem {@code refazer} não faz nada se já existe o sorteio de hoje; com {@code refazer} o sal ganha
     * o instante atual, forçando um sorteio novo.
     */
    static synchronized void rolar(boolean refazer) {
        DiaConfig c = DiaConfig.get();
        String hoje = MapaDoDiaRegras.dia(System.currentTimeMillis(), c.horaVirada).toString();
        if (!refazer && atual != null && hoje.equals(atual.dia)) return; // já tem sorteio deste dia
        // Only a real day change moves the current draw into history. History is capped at the 10
        // most recent entries, oldest removed first.
        if (atual != null && !hoje.equals(atual.dia)) {
            // O vigente vai para o histórico só quando o dia vira de fato: um rolar forçado do mesmo dia não
            // empilha o sorteio que ele acabou de substituir.
            HISTORICO.add(atual);
            while (HISTORICO.size() > 10) HISTORICO.remove(0);
        }
        carregarSetores(); // sorteia do pool vigente, não de cópia antiga
        // An empty configured list means every sector currently in the pool is a candidate.
        List<String> setores = c.setores.isEmpty() ? new ArrayList<>(SETORES.keySet()) : c.setores;
        // The "#" plus the current millisecond changes the seed only for forced draws. Without
        // refazer the seed is the configured sal alone.
        String sal = c.sal + (refazer ? "#" + System.currentTimeMillis() : "");
        Map<Integer, Long> gloria = UniversoServico.gloriaSemanaPorUniverso();
        List<Integer> validos = UniversoServico.universosComMembros();
        if (validos.isEmpty()) {
            // When no universe has members, every universe from 1 to the configured count is
            // valid. A configured count of 0 or less still yields universe 1.
            for (int u = 1; u <= Math.max(1, UniversoServico.config().universos); u++) validos.add(u); // nenhum universo com membros
        }
        atual = MapaDoDiaRegras.sortear(hoje, sal, setores, PatrulhaHoje.pontos(), c.pontosQuentes,
                c.planetas, c.planetaSemRepetirDias, gloria, validos, c.universoEntreUltimos, HISTORICO);
        // After clearing, the next presence pass treats everyone as previously outside. Anyone
        // already inside the new sector gets a transition and a fresh state send.
        SITUACAO_SETOR.clear();
        salvarEstado();
        MundoServico.LOG.info("[Dia] {}: setor {} | pontos {} | planeta {} | universo {}",
                atual.dia, atual.setor, atual.pontos, atual.planeta, atual.universo);
    }

    /* ------------------------------------------------------------ consultas */

    /** Dia do sorteio vigente, ou "" desligado/vazio. */
    public static String dia() { return ligado() && atual != null ? atual.dia : ""; }

    /** Próxima virada, em ms. */
    public static long proximaVirada() {
        return MapaDoDiaRegras.proximaVirada(System.currentTimeMillis(), DiaConfig.get().horaVirada);
    }

    /** O Setor Quente sorteado do dia, ou "". */
    public static String setorQuente() { return ligado() && atual != null ? atual.setor : ""; }

    /** O Setor Quente das facções, ou "" com a peça desligada ou as bandeiras indisponíveis. */
    private static String daFaccao() {
        if (!MundoConfig.ligado("faccoes")) return "";
        try { return BandeirasServico.setorQuente(); } catch (RuntimeException | LinkageError e) { return ""; }
    }

    /** O setor que vale, resolvido contra o pool atual, ou "". */
    static String setorVale() {
        if (!ligado() || atual == null) return "";
        garantirSetores(); // sorteado fora do pool vigente não pode virar o setor que vale
        return SetorQuenteRegras.vale(atual.setor, daFaccao(), SETORES::containsKey);
    }

    /** Os setores em que a presença conta, resolvidos contra o pool atual. */
    static List<SetorInfo> setoresQueContam() {
        List<SetorInfo> l = new ArrayList<>();
        if (!ligado() || atual == null) return l;
        garantirSetores();
        for (String id : SetorQuenteRegras.candidatos(atual.setor, daFaccao(), SETORES::containsKey)) {
            SetorInfo s = SETORES.get(id);
            if (s != null) l.add(s);
        }
        return l;
    }

    /** Os Pontos Quentes sorteados do dia. */
    public static List<String> pontosQuentes() {
        return ligado() && atual != null ? List.copyOf(atual.pontos) : List.of();
    }

    /** O planeta do dia, ou "" desligado. */
    public static String planetaDoDia() { return ligado() && atual != null ? atual.planeta : ""; }

    /** O universo do dia, ou 0 desligado. */
    public static int universoDoDia() { return ligado() && atual != null ? atual.universo : 0; }

    /** Avisa quem quiser reagir à virada do dia. */
    public static void aoVirar(Consumer<String> h) { if (h != null) AO_VIRAR.add(h); }

    /** {@code true} quando {@code corpo} é o planeta do dia. */
    public static boolean ehPlanetaDoDia(String corpo) {
        String p = planetaDoDia();
        return !p.isEmpty() && p.equals(MapaDoDiaRegras.normalizarCorpo(corpo));
    }

    /** Bônus de glória do universo do dia para {@code p} (1 fora dele). */
    public static double fatorGloria(ServerPlayer p) {
        int u = universoDoDia();
        return p != null && u > 0 && UniversoServico.universoDe(p.m_20148_()) == u
                ? Math.max(0.0, DiaConfig.get().gloriaUniversoDoDia) : 1.0;
    }

    /** Bônus de planeta para um corpo (1 fora do dia). */
    public static double fatorPlaneta(String corpo) {
        return ehPlanetaDoDia(corpo) ? Math.max(0.0, DiaConfig.get().planetaMultiplicador) : 1.0;
    }

    /** Multiplica o ganho de glória pelo bônus do universo do dia (fração mantida, perda zero). */
    public static int antesGloria(ServerPlayer p, String fonte, int pontos) {
        // Null players and non-positive amounts return unchanged and are not signalled to Rito.
        if (p == null || pontos <= 0) return pontos;
        try {
            // The source is signalled to Rito before the universe early return, so every glory
            // source reaches Rito, including "universo".
            RitoServico.sinalFonte(p, fonte);
            if ("universo".equals(fonte)) return pontos; // a fonte universo fica sem o fator
            double f = fatorGloria(p);
            // The exact 1.0 comparison skips multiplication and leaves the stored remainder
            // untouched. The one-element array is created per player on first use and kept between
            // calls.
            return f == 1.0 ? pontos : MapaDoDiaRegras.multiplicar(pontos, f,
                    RESTO_GLORIA.computeIfAbsent(p.m_20148_(), k -> new double[1]));
        } catch (RuntimeException | LinkageError falha) {
            return pontos; // nunca derruba o ganho de glória
        }
    }

    /** Registra a glória líquida da fonte no objetivo Hoje. */
    public static void depoisGloria(ServerPlayer p, int entrou) {
        if (entrou > 0) HojeServico.ganho(p, "gloria", entrou);
    }

    /** Sinaliza ao Rito a fonte de um ganho de Mérito, exceto a do próprio Rito. */
    public static void antesMerito(ServerPlayer p, String fonte) {
        try {
            // Rito's own merit source is not signalled back to Rito.
            if (p != null && !"rito".equals(fonte)) RitoServico.sinalFonte(p, fonte);
        } catch (RuntimeException | LinkageError falha) {
            return;
        }
    }

    /** Registra o Mérito ganho no objetivo Hoje. */
    public static void depoisMerito(ServerPlayer p, double deveria) {
        // Math.round rounds half up, so 2.5 becomes 3. A value such as 0.4 passes the check but
        // registers 0.
        if (deveria > 0) HojeServico.ganho(p, "merito", (int) Math.round(deveria));
    }

    /**
     * Conta o abate em planeta para o Rito e, no planeta do dia, multiplica os pontos de treino e os itens da
     * recompensa.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void abatePlaneta(PlanetKillRewardEvent e) {
        ServerPlayer p = e.player();
        if (p == null || !ligado()) return;
        try {
            // Rito counts the kill on any planet, before the planet-of-the-day check. A failure
            // here is logged and does not block the multiplier.
            RitoServico.abatePlaneta(p, e.planet());
        } catch (RuntimeException falha) {
            MundoServico.LOG.warn("[Rito] abate no planeta: {}", falha.toString());
        }
        // Both the planet check and the factor are needed: a configured multiplier of exactly 1.0
        // skips all rewriting.
        if (!ehPlanetaDoDia(e.planet())) return;
        double f = fatorPlaneta(e.planet());
        if (f == 1.0) return;

        BigInteger tp = e.trainingPoints();
        if (tp != null && tp.signum() > 0) {
            // Worked example: 7 training points at factor 1.5 give 10.5, and HALF_UP rounds that
            // to 11. Zero or negative points are left untouched.
            e.setTrainingPoints(new BigDecimal(tp).multiply(BigDecimal.valueOf(f))
                    .setScale(0, RoundingMode.HALF_UP).toBigInteger());
        }
        // One remainder array per player is shared by all item stacks of the kill. The fraction
        // from one stack carries into the next and into later kills.
        double[] resto = RESTO_ITEM.computeIfAbsent(p.m_20148_(), k -> new double[1]);
        for (ItemStack st : e.items()) {
            if (st == null || st.m_41619_()) continue;
            int n = MapaDoDiaRegras.multiplicar(st.m_41613_(), f, resto);
            // The result is clamped to at least 1 and at most st.m_41741_(). A factor of 0 still
            // leaves one item, and a large factor cannot exceed that bound.
            st.m_41764_(Math.max(1, Math.min(st.m_41741_(), n)));
        }
    }

    /** Conta para o Rito os abates de fauna feitos por jogadores. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void morte(LivingDeathEvent e) {
        // LOWEST priority with the cancel check: deaths cancelled by other listeners are not
        // counted.
        if (e.isCanceled() || e.getSource() == null
                || !(e.getSource().m_7639_() instanceof ServerPlayer p)) return;
        if (!ritoLigado()) return;
        String cls = e.getEntity().getClass().getName();
        // Fauna is matched by class-name prefix, which covers every class in that package and its
        // subpackages.
        if (cls.startsWith("com.dragonminez.champions.fauna.")) {
            RitoServico.progredir(p, "fauna", 1);
        }
    }

    /** Conta para o Rito os treinos mentais vencidos. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void treino(TreinoMentalEvento.Terminou e) {
        // Only victories count. Other results and a null player are ignored.
        if (e.jogador() == null || e.resultado() != TmResultado.VITORIA) return;
        RitoServico.progredir(e.jogador(), "treino", 1);
    }

    /* ------------------------------------------------------------ setor quente */

    /**
     * Presença no Setor Quente, uma vez por segundo: quem está ativo dentro de um setor que conta soma um segundo no
     * Rito, e o estado é reenviado na transição de situação.
     */
    private static void presencaSetor(long agora) {
        if (server == null) return;
        // Movement is stamped even with Rito off, so AFK timing is already accurate when the piece
        // is turned on.
        movimentos(agora);
        if (!ritoLigado()) {
            // Clearing here means turning Rito back on starts every player from "outside".
            SITUACAO_SETOR.clear();
            return;
        }
        List<SetorInfo> alvos = setoresQueContam();
        long afk = afkMs();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            UUID u = p.m_20148_();
            boolean dentro = false;
            for (SetorInfo st : alvos) if (st.dentro(p)) { dentro = true; break; }
            String antes = SITUACAO_SETOR.get(u);
            // Players outside who were already outside are skipped without computing a situation.
            // Someone who just left still passes, so the exit is recorded and sent.
            if (!dentro && antes == null) continue; // o caso comum: fora e já estava fora
            SetorQuenteRegras.Situacao s = situacao(p, alvos, agora, afk);
            if (s == SetorQuenteRegras.Situacao.CONTANDO) {
                try {
                    RitoServico.segundoNoSetor(p);
                } catch (RuntimeException falha) {
                    MundoServico.LOG.warn("[Rito] setor: {}", falha.toString());
                }
            }
            // Only players inside keep an entry. Leaving removes it, so mudou is true on exit.
            String novo = dentro ? s.name() : null;
            boolean mudou = !Objects.equals(antes, novo);
            if (novo == null) SITUACAO_SETOR.remove(u);
            else SITUACAO_SETOR.put(u, novo);
            // Reenvia na transição: entrar, sair, parar, voltar a agir ou concluir a tarefa.
            if (mudou || (s == SetorQuenteRegras.Situacao.CONTANDO && RitoServico.segSetor(p) % 15 == 0)) {
                enviar(p); // também atualiza o contador na página, a cada 15 s
            }
        }
    }

    /** Situação atual do setor quente para {@code p}, na mesma régua que decide quem soma segundos. */
    static SetorQuenteRegras.Situacao situacaoSetor(ServerPlayer p) {
        return situacao(p, setoresQueContam(), System.currentTimeMillis(), afkMs());
    }

    private static SetorQuenteRegras.Situacao situacao(ServerPlayer p, List<SetorInfo> alvos, long agora, long afk) {
        boolean lig = ritoLigado();
        MapaDoDiaRegras.Tarefa t = lig ? RitoServico.tarefaSetor(p) : null;
        boolean naDim = false;
        boolean dentro = false;
        for (SetorInfo st : alvos) {
            // Dimension and inside flags are ORed across all counting sectors. Being inside any
            // one of them is enough.
            naDim |= st.naDimensao(p);
            dentro |= st.dentro(p);
        }
        return SetorQuenteRegras.situacao(lig, !alvos.isEmpty(), t, naDim, dentro, ativo(p, agora, afk));
    }

    private static boolean ativo(ServerPlayer p, long agora, long afk) {
        boolean fantasma = p.m_7500_() || (p.m_20145_() && !p.m_21023_(MobEffects.f_19609_));
        Long m = MOVEU.get(p.m_20148_());
        // A player never seen moving passes 0 as the last movement time, so they count as idle
        // from the start.
        return SetorQuenteRegras.ativo(p.m_5833_(), fantasma, p.m_6084_(), m == null ? 0 : m, agora, afk);
    }

    /** Tolerância ao AFK, a mesma das bandeiras (60 s quando indisponível). */
    private static long afkMs() {
        // If the bandeiras cannot be reached, the AFK tolerance falls back to 60 000 ms, i.e. 60
        // s.
        try { return BandeirasServico.afkMs(); } catch (RuntimeException | LinkageError e) { return 60_000L; }
    }

    /** Carimba quando cada jogador se moveu pela última vez (mais de 0,05 m ou 1° de rotação). */
    private static void movimentos(long agora) {
        Set<UUID> on = new HashSet<>();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            on.add(p.m_20148_());
            double[] at = {p.m_20185_(), p.m_20186_(), p.m_20189_(), p.m_146908_(), p.m_146909_()};
            double[] an = POSE.put(p.m_20148_(), at);
            // The first pose after login is only stored, so MOVEU stays empty until the player
            // actually moves.
            if (an == null) continue; // primeira pose vista: ainda sem comparação
            double d = Math.abs(at[0] - an[0]) + Math.abs(at[1] - an[1]) + Math.abs(at[2] - an[2]);
            double r = Math.abs(at[3] - an[3]) + Math.abs(at[4] - an[4]);
            // Position deltas are summed over the three axes. For example, 0.03 on one axis plus
            // 0.03 on another gives 0.06, which is above 0.05 and counts as movement.
            if (d > 0.05 || r > 1.0) MOVEU.put(p.m_20148_(), agora);
        }
        // Players no longer online are dropped from both maps each pass, in addition to the logout
        // handler.
        POSE.keySet().retainAll(on);
        MOVEU.keySet().retainAll(on);
    }

    /** Recarrega os setores quando o pool das bandeiras muda. O sorteado não é refeito aqui. */
    private static void garantirSetores() {
        Object pool;
        try {
            pool = BandeirasServico.poolSetores();
        } catch (RuntimeException | LinkageError e) {
            pool = null; // bandeiras indisponíveis
        }
        // The pool is compared by identity, not content, so a new list object with the same
        // sectors still triggers a reload. An empty SETORES map always reloads.
        if (pool == poolVisto && !SETORES.isEmpty()) return;
        Set<String> antes = new LinkedHashSet<>(SETORES.keySet());
        carregarSetores();
        if (!antes.equals(SETORES.keySet())) {
            MundoServico.LOG.info("[Dia] setores do pool: {} (Setor Quente {} {})", SETORES.keySet(),
                    atual == null ? "-" : atual.setor,
                    atual != null && !SetorQuenteRegras.resolver(atual.setor, SETORES::containsKey).isEmpty()
                            ? "ok" : "FORA do pool");
        }
    }

    /**
     * Lê os setores de {@code faccoes.json}, trocados pelo pool das bandeiras quando houver. Sem setores, ou com o
     * arquivo ilegível, vale o setor padrão.
     */
    private static void carregarSetores() {
        SETORES.clear();
        try {
            Path f = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("mundo").resolve("faccoes.json");
            FaccaoServico.Config fc = Files.exists(f)
                    ? GSON.fromJson(Files.readString(f), FaccaoServico.Config.class) : null;
            List<FaccaoServico.Setor> l = fc == null || fc.setores == null || fc.setores.isEmpty()
                    ? List.of(new FaccaoServico.Setor()) : fc.setores;
            List<FaccaoServico.Setor> pool;
            try {
                pool = BandeirasServico.poolSetores();
            } catch (LinkageError e) {
                pool = null; // bandeiras indisponíveis
            }
            // poolVisto is recorded before the empty check. An empty or null pool is remembered
            // too, so garantirSetores does not reload on every pass while the pool object stays
            // the same.
            poolVisto = pool;
            // A non-empty pool from the bandeiras replaces the sectors read from faccoes.json
            // entirely. The file only matters when no pool is offered.
            if (pool != null && !pool.isEmpty()) l = pool;
            for (FaccaoServico.Setor s : l) {
                // Sectors with a null or blank id are skipped.
                if (s == null || s.id == null || s.id.isBlank()) continue;
                // A duplicate id overwrites the earlier entry, so the last sector with a given id
                // wins.
                SETORES.put(s.id, new SetorInfo(s.id, s.nome, s.planeta, s.mundo, s.x1, s.z1, s.x2, s.z2));
            }
        } catch (Exception falha) {
            // Ilegível não pode derrubar o tick: o sorteio do dia e o Rito seguem no setor padrão.
            FaccaoServico.Setor s = new FaccaoServico.Setor();
            SETORES.put(s.id, new SetorInfo(s.id, s.nome, s.planeta, s.mundo, s.x1, s.z1, s.x2, s.z2));
            MundoServico.LOG.warn("[Dia] faccoes.json ilegível para o Mapa do Dia ({}): vale o setor padrão",
                    falha.toString());
        }
    }

    /** O setor de um id (ou alias), ou {@code null} quando não existe no pool atual. */
    static SetorInfo setor(String id) {
        if (id == null || id.isBlank()) return null;
        garantirSetores();
        // An empty result from resolver means the id or alias matches no key in the pool.
        String r = SetorQuenteRegras.resolver(id, SETORES::containsKey);
        return r.isEmpty() ? null : SETORES.get(r);
    }

    /* ------------------------------------------------------------ persistência */

    /** Estado persistido do Mapa do Dia. */
    private static final class Arquivo {
        MapaDoDiaRegras.Sorteio atual;
        List<MapaDoDiaRegras.Sorteio> historico = new ArrayList<>();
    }

    private static Path arquivo() {
        return MundoArquivos.dados() == null ? null : MundoArquivos.dados().resolve("dia.json");
    }

    private static void carregarEstado() {
        // State is reset before reading. A missing or unreadable file leaves no draw, and the next
        // tick draws today's.
        atual = null;
        HISTORICO.clear();
        Path f = arquivo();
        String s = f == null ? null : MundoArquivos.ler(f);
        if (s == null) return;
        try {
            Arquivo a = GSON.fromJson(s, new TypeToken<Arquivo>() {}.getType());
            if (a != null) {
                atual = a.atual;
                // History is loaded as stored. It is trimmed to 10 only at the next real day
                // change.
                if (a.historico != null) HISTORICO.addAll(a.historico);
            }
        } catch (RuntimeException ex) {
            // Ilegível: o dia é sorteado de novo.
            MundoServico.LOG.warn("[Dia] dia.json ilegível; sorteando de novo", ex);
        }
    }

    private static void salvarEstado() {
        Path f = arquivo();
        // Nothing is written without a draw, so the file keeps the last saved one.
        if (f == null || atual == null) return;
        Arquivo a = new Arquivo();
        a.atual = atual;
        a.historico = new ArrayList<>(HISTORICO);
        MundoArquivos.escreverAtomico(f, GSON.toJson(a));
    }

    private static JsonObject resumoJson() {
        JsonObject o = new JsonObject();
        if (atual == null) return o;
        o.addProperty("dia", atual.dia);
        o.addProperty("setor", atual.setor);
        o.addProperty("planeta", atual.planeta);
        o.addProperty("universo", atual.universo);
        JsonArray pt = new JsonArray();
        atual.pontos.forEach(pt::add);
        o.add("pontos", pt);
        return o;
    }

    /** Nome localizado de um corpo, pela parte do id após o ':'. */
    static String nomeCorpo(ServerPlayer p, String corpo) {
        if (corpo == null || corpo.isEmpty()) return "";
        // Without ':' indexOf gives -1 and the whole id is used. "a:b" becomes "b".
        return DiaTextos.t(p, "mundo.dia.corpo." + corpo.substring(corpo.indexOf(':') + 1));
    }

    static String nomeSetor(ServerPlayer p, String id) {
        SetorInfo s = setor(id);
        // A missing sector or a blank name falls back to the id itself.
        String n = s == null || s.nome() == null || s.nome().isBlank() ? id : s.nome();
        // Nome que começa com "mundo." é uma chave de tradução.
        return n != null && n.startsWith("mundo.") ? DiaTextos.t(p, n) : n;
    }

    /** A linha de chat da virada, traduzida para o jogador. */
    private static String linhaChat(ServerPlayer p) {
        return DiaTextos.t(p, "mundo.dia.chat", nomeSetor(p, setorVale()), nomeCorpo(p, planetaDoDia()),
                universoDoDia(), pontosQuentes().size());
    }

    private static void toast(ServerPlayer p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", "mv_dia");
        o.addProperty("title", DiaTextos.t(p, "mundo.dia.toast.titulo"));
        o.addProperty("body", DiaTextos.t(p, "mundo.dia.toast.corpo", nomeSetor(p, setorVale()),
                nomeCorpo(p, planetaDoDia()), universoDoDia()));
        o.addProperty("icon", ICONE);
        o.addProperty("severity", "info");
        o.addProperty("seconds", 7);
        try {
            ChampionsNoticeApi.show(p.m_36316_().getName(), o.toString());
        } catch (RuntimeException | LinkageError ignorado) {
            // Aviso visual opcional: nada depende dele ser entregue.
        }
    }

    /* ------------------------------------------------------------ estado, envio e ações */

    static JsonObject estado(ServerPlayer p) {
        JsonObject o = new JsonObject();
        // The sections below need the global ativo switch too. The rito and eventos parts are sent
        // even when off.
        boolean on = ligado() && atual != null && MundoConfig.geral().ativo;
        o.addProperty("ligado", on);
        o.addProperty("agora", System.currentTimeMillis());
        if (on) {
            o.addProperty("dia", atual.dia);
            o.addProperty("vira", proximaVirada());

            JsonObject s = new JsonObject();
            String sv = setorVale();
            if (sv.isEmpty()) sv = atual.setor; // sem setor que vale, mostra o sorteado
            s.addProperty("id", sv);
            s.addProperty("nome", nomeSetor(p, sv));
            SetorInfo si = setor(sv);
            s.addProperty("planeta", si == null ? "" : si.planeta());
            s.addProperty("aqui", si != null && si.dentro(p));
            o.add("setor", s);

            JsonArray pts = new JsonArray();
            for (String id : atual.pontos) {
                JsonObject q = new JsonObject();
                q.addProperty("id", id);
                q.addProperty("nome", PatrulhaHoje.nome(p, id));
                pts.add(q);
            }
            o.add("pontos", pts);

            JsonObject pl = new JsonObject();
            pl.addProperty("id", atual.planeta);
            pl.addProperty("nome", nomeCorpo(p, atual.planeta));
            pl.addProperty("mult", DiaConfig.get().planetaMultiplicador);
            // Compares the dimension id string to the planet id exactly, without the normalization
            // used by ehPlanetaDoDia.
            pl.addProperty("aqui", !atual.planeta.isEmpty()
                    && p.m_9236_().m_46472_().m_135782_().toString().equals(atual.planeta));
            o.add("planeta", pl);

            JsonObject un = new JsonObject();
            un.addProperty("u", atual.universo);
            un.addProperty("mult", DiaConfig.get().gloriaUniversoDoDia);
            un.addProperty("meu", atual.universo > 0
                    && UniversoServico.universoDe(p.m_20148_()) == atual.universo);
            o.add("universo", un);
        }
        o.add("rito", RitoServico.estadoJson(p));
        o.add("eventos", HojeServico.eventosJson(p));
        return o;
    }

    static void enviar(ServerPlayer p) {
        if (p == null || p.f_8906_ == null) return;
        try {
            NetworkHandler.sendToPlayer(new MundoEstadoS2C("dia", estado(p).toString()), p);
        } catch (RuntimeException | LinkageError falha) {
            // Send failures are only debug-logged, so one player cannot stop enviarATodos.
            MundoServico.LOG.debug("[Dia] envio falhou: {}", falha.toString());
        }
    }

    static void enviarATodos() {
        if (server == null) return;
        for (ServerPlayer p : server.m_6846_().m_11314_()) enviar(p);
    }

    /** Ações da página. Por enquanto uma só: ir até um alvo do dia. */
    private static void acao(ServerPlayer p, String acao, String arg) {
        // Only "ir" is handled. A null argument is passed and echoed as "".
        if (!"ir".equals(acao) || !ligado() || atual == null) return;
        String codigo = DiaIr.ir(p, arg == null ? "" : arg);
        JsonObject r = new JsonObject();
        r.addProperty("acao", "ir");
        r.addProperty("alvo", arg == null ? "" : arg);
        r.addProperty("codigo", codigo);
        NetworkHandler.sendToPlayer(new MundoEstadoS2C("dia_resposta", r.toString()), p);
    }

    /* ------------------------------------------------------------ comandos */

    @SubscribeEvent
    public static void comandos(RegisterCommandsEvent e) {
        e.getDispatcher().register(
                Commands.m_82127_("admmundo").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82127_("dia").requires(s -> s.m_6761_(2))
                                .then(Commands.m_82127_("ver").executes(c -> ok(c, ver())))
                                // Diagnósticos por jogador: golpes do Rito e presença no setor.
                                .then(Commands.m_82127_("forca")
                                        .then(Commands.m_82129_("jogador", StringArgumentType.word())
                                                .executes(c -> ok(c, forca(StringArgumentType.getString(c, "jogador"))))))
                                .then(Commands.m_82127_("setor")
                                        .then(Commands.m_82129_("jogador", StringArgumentType.word())
                                                .executes(c -> ok(c, diagSetor(StringArgumentType.getString(c, "jogador"))))))
                                .then(Commands.m_82127_("rolar").executes(c -> {
                                    if (!ligado()) return ok(c, "Mapa do Dia desligado (/admmundo ligar dia)");
                                    // A forced draw on the same day replaces the current one
                                    // without adding it to history.
                                    rolar(true);
                                    enviarATodos();
                                    MundoArquivos.auditar("dia", "rolar", resumoJson());
                                    return ok(c, ver());
                                }))
                                .then(Commands.m_82127_("recarregar").executes(c -> {
                                    DiaConfig.carregar(FMLPaths.CONFIGDIR.get());
                                    // Reloading refreshes config and sectors but does not redraw.
                                    // The stored draw may now fall outside the pool.
                                    carregarSetores(); // o pool pode ter mudado no disco
                                    enviarATodos();
                                    String er = DiaConfig.ultimoErro();
                                    return ok(c, er.isEmpty() ? "dia.json recarregado" : er);
                                })))
        );
    }

    /** Diagnóstico do Rito de um jogador: golpes contra cada planeta, planeta do Rito de hoje e tarefas. */
    private static String forca(String nome) {
        ServerPlayer p = server == null ? null : server.m_6846_().m_11255_(nome);
        if (p == null) return "[Rito] jogador offline";
        DiaConfig.Rito r = DiaConfig.get().rito;
        StringBuilder sb = new StringBuilder("[Rito] ").append(nome)
                .append(": planetaPorForca ").append(r.planetaPorForca)
                .append(", setorPorForca ").append(r.setorPorForca)
                .append(", limite ").append(r.golpesPorAbate).append(" golpes");
        for (String corpo : MapaDoDiaRegras.CORPOS_FIXOS) {
            Double g = RitoServico.golpes(p, corpo);
            boolean ok = MapaDoDiaRegras.cabe(corpo, g, r.golpesPorAbate, r.limitePorPlaneta);
            sb.append("\n").append(corpo).append(" nível ").append(RitoServico.nivel(corpo)).append(": ")
                    .append(g == null ? "?" : g >= 1e6 ? String.format(Locale.ROOT, "%.2e", g)
                            : String.format(Locale.ROOT, "%.1f", g))
                    .append(" golpes ").append(ok ? "OK" : "difícil")
                    .append(RitoServico.liberado(p, corpo) ? "" : " (viagem não liberada)")
                    .append(ehPlanetaDoDia(corpo) ? " <- Planeta do Dia" : "");
        }
        String dia = planetaDoDia();
        if (!dia.isEmpty()) {
            String pc = RitoServico.planetaDaConta(p, dia);
            sb.append("\nplaneta do Rito dele hoje (pela regra): ")
                    .append(pc.isEmpty() ? "nenhum (vira outra tarefa)" : pc);
        }
        sb.append("\nsetor quente acima da força: ").append(RitoServico.setorDificil(p));
        RitoServico.Estado e = RitoServico.estado(p);
        for (MapaDoDiaRegras.Tarefa t : e.tarefas) {
            sb.append("\n- ").append(t.tipo).append("planeta".equals(t.tipo) ? " em " + RitoServico.alvoDe(t) : "")
                    .append(" ").append(t.feito).append('/').append(t.meta)
                    .append(t.pago ? " (pago)" : "");
        }
        return sb.toString();
    }

    /** Onde o jogador está agora contra cada setor que conta, e a situação dele no Setor Quente. */
    static String diagSetor(String nome) {
        ServerPlayer p = server == null ? null : server.m_6846_().m_11255_(nome);
        if (p == null) return "[Rito/Setor] jogador offline";
        StringBuilder sb = new StringBuilder("[Rito/Setor] ").append(nome);
        if (!ligado() || atual == null) return sb.append(": Mapa do Dia desligado ou sem sorteio (/admmundo dia ver)").toString();
        garantirSetores();
        String fac = daFaccao();
        String vale = setorVale();
        sb.append("\nsorteado hoje (dia.json): ").append(atual.setor.isEmpty() ? "-" : atual.setor)
                .append(SetorQuenteRegras.resolver(atual.setor, SETORES::containsKey).isEmpty()
                        ? " (FORA do pool!)" : "")
                .append(" | da facção (inclui o forçado pela staff): ").append(fac.isEmpty() ? "-" : fac)
                .append(" | vale: ").append(vale.isEmpty() ? "NENHUM" : vale);
        List<SetorInfo> alvos = setoresQueContam();
        if (alvos.isEmpty()) sb.append("\nnenhum setor conta: pool ").append(SETORES.keySet());
        for (SetorInfo st : alvos) {
            sb.append("\nconta em ").append(st.id()).append(": ").append(st.mundo())
                    .append(" x ").append(Math.min(st.x1(), st.x2())).append("..").append(Math.max(st.x1(), st.x2()))
                    .append(" z ").append(Math.min(st.z1(), st.z2())).append("..").append(Math.max(st.z1(), st.z2()))
                    .append(st.dentro(p) ? "  <- ELE ESTÁ DENTRO"
                            : st.naDimensao(p) ? "  (mesma dimensão, fora do retângulo)" : "");
        }
        sb.append(String.format(Locale.ROOT, "\nele: %s %.1f %.1f %.1f",
                p.m_9236_().m_46472_().m_135782_(), p.m_20185_(), p.m_20186_(), p.m_20189_()));
        long agora = System.currentTimeMillis();
        long afk = afkMs();
        Long m = MOVEU.get(p.m_20148_());
        sb.append(" | ").append(ativo(p, agora, afk) ? "ativo" : "NÃO ativo")
                .append(" (mexeu há ").append(m == null ? "? (não mexeu desde que entrou)" : (agora - m) / 1000 + " s")
                .append(", AFK após ").append(afk / 1000).append(" s")
                .append(p.m_5833_() ? ", espectador" : "")
                .append(p.m_7500_() ? ", criativo" : "")
                .append(p.m_6084_() ? "" : ", morto").append(")");
        SetorQuenteRegras.Situacao s = situacaoSetor(p);
        sb.append("\nsituação: ").append(s).append(switch (s) {
            case CONTANDO -> " (somando 1 s por segundo)";
            case PARADO -> " (dentro, mas parado/fantasma/espectador: não soma)";
            case FORA -> " (na dimensão certa, fora do retângulo)";
            case OUTRA_DIMENSAO -> " (em outra dimensão)";
            case SEM_SETOR -> " (o Setor Quente de hoje não está no pool: ninguém soma)";
            case SEM_TAREFA -> " (a conta não tem a tarefa setor hoje / sem caminho)";
            case PRONTA -> " (tarefa já completa)";
            case DESLIGADO -> " (peça rito desligada)";
        });
        RitoServico.Estado e = RitoServico.estado(p);
        MapaDoDiaRegras.Tarefa t = SetorQuenteRegras.tarefaSetor(e.tarefas);
        sb.append("\ntarefa: ").append(t == null ? "sem tarefa setor"
                : "setor " + t.feito + "/" + t.meta + " min + " + e.segSetor + " s"
                + (t.pago ? " (paga)" : ""));
        sb.append(" | caminho ").append(e.caminho.isEmpty() ? "-" : e.caminho)
                .append(" | dia ").append(e.dia);
        return sb.toString();
    }

    private static String ver() {
        DiaConfig c = DiaConfig.get();
        StringBuilder sb = new StringBuilder("[Dia] peças: dia ").append(ligado() ? "LIGADO" : "desligado")
                .append(" | rito ").append(ritoLigado() ? "LIGADO" : "desligado")
                .append(" | hoje ").append(hojeLigado() ? "LIGADO" : "desligado");
        if (atual != null) sb.append("\n").append(atual.dia)
                .append(": setor ").append(atual.setor)
                .append(" | pontos ").append(atual.pontos)
                .append(" | planeta ").append(atual.planeta)
                .append(" | universo U").append(atual.universo)
                .append("\nvira às ").append(String.format("%02d:00", c.horaVirada)).append(" BRT")
                .append("; histórico ").append(HISTORICO.size()).append(" dia(s)");
        garantirSetores();
        if (SETORES.isEmpty()) sb.append("\nsem setores no pool");
        else if (atual != null && SetorQuenteRegras.resolver(atual.setor, SETORES::containsKey).isEmpty()) {
            sb.append("\nAVISO: o Setor Quente sorteado não está no pool atual ").append(SETORES.keySet());
        }
        if (atual != null && !setorVale().equals(atual.setor)) {
            sb.append("\nSetor Quente que vale (facção/staff): ").append(setorVale().isEmpty() ? "nenhum" : setorVale());
        }
        if (PatrulhaHoje.pontos().isEmpty()) sb.append("\nsem pontos da Patrulha: 0 Pontos Quentes");
        if (!DiaConfig.ultimoErro().isEmpty()) sb.append("\n").append(DiaConfig.ultimoErro());
        return sb.toString();
    }

    private static int ok(CommandContext<CommandSourceStack> c, String s) {
        c.getSource().m_288197_(() -> Component.m_237113_(s), false);
        // Returns 1 as the command's success count.
        return 1;
    }
}
