/*
 * Server-side game tests for the soul Prova that run through AlmaProvaServico with its static
 * razao field replaced by Fixture, an in-memory ledger. Each fight test creates a fake player and
 * a soul one star below the requested one, opens the Prova and runs an action on the first tick of
 * the LUTA phase. Once the session has closed, it checks that no cooldown, record or TP was left
 * behind and hands the fixture to a check for that case. The refusal tests call entrar and
 * conceder with bad requests and compare the codes they return. Each test restores the default
 * ledger and removes its players in a finally block, because razao and the settings are static.
 */
package com.dragonminez.champions.almas.prova;

import com.dbchampions.core.api.ResultCode;
import com.dbchampions.core.api.model.alma.AlmaView;
import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.treinamentomental.api.ChampionsTreinamentoMentalApi;
import com.dragonminez.champions.treinamentomental.comum.TmFase;
import com.dragonminez.champions.treinamentomental.comum.TmResultado;
import com.dragonminez.champions.treinamentomental.servidor.TmRegistros;
import com.dragonminez.champions.treinamentomental.servidor.TmServico;
import com.dragonminez.champions.treinamentomental.servidor.TmSessao;
import com.dragonminez.champions.treinamentomental.servidor.dados.TmDados;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Testes de integracao da Prova no servidor, com a razao do core trocada por uma de
 * mentira ({@link Fixture}) que registra os recibos.
 */
@GameTestHolder(AlmaProvaGameTests.NS)
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AlmaProvaGameTests {

    /**
     * Used both as the GameTestHolder namespace and as the template namespace of every test below.
     */
    static final String NS = "dragonminez_almas";

    // Tempo para ver a luta terminar de verdade.
    private static final int TEMPO = 2400;

    // Maior numero de passos do combate num unico tick, nas lutas com lag.
    private static final int[] MAIOR_PASSO = {0};

    private AlmaProvaGameTests() {
    }

    @SubscribeEvent
    public static void registrar(RegisterGameTestsEvent e) {
        e.register(AlmaProvaGameTests.class);
    }

    /**
     * Each call makes a distinct player with a random UUID and the name "prova" plus the first 8
     * characters of another random UUID, 13 characters in all, so the two-player tests never
     * collide.
     */
    private static ServerPlayer jogador(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        ServerPlayer p = new ServerPlayer(server, h.m_177100_(),
                new GameProfile(UUID.randomUUID(), "prova" + UUID.randomUUID().toString().substring(0, 8)));
        Connection c = new Connection(PacketFlow.SERVERBOUND);
        // The Connection is attached to a Netty EmbeddedChannel, so packets sent to this player
        // are kept in memory and never reach a socket.
        new EmbeddedChannel(c);
        server.m_6846_().m_11261_(c, p);
        Vec3 at = h.m_177227_(new Vec3(1.5, 2.0, 1.5));
        p.m_8999_(h.m_177100_(), at.f_82479_, at.f_82480_, at.f_82481_, 0f, 0f);
        p.m_143403_(GameType.SURVIVAL);
        // Sets the character-created flag when the stats capability is present; without the
        // capability the player is left as it is.
        StatsProvider.get(StatsCapability.INSTANCE, p).ifPresent(dados ->
                dados.getStatus().setHasCreatedCharacter(true));
        return p;
    }

    /**
     * Restores the default ledger even when the player is null, and removes the player only while
     * it is still listed by UUID, because the logout test has already removed it.
     */
    private static void limpar(GameTestHelper h, ServerPlayer p) {
        AlmaProvaServico.usarRazaoPadrao();
        if (p != null && h.m_177100_().m_7654_().m_6846_().m_11259_(p.m_20148_()) != null) {
            h.m_177100_().m_7654_().m_6846_().m_11286_(p);
        }
    }

    /**
     * Abre a Prova de uma alma nova do jogador, com a estrela anterior a pedida, e roda
     * {@code acao} no primeiro tick da fase de luta. Ao fim confere o que nenhuma Prova
     * pode deixar e entrega a {@code fim}.
     */
    private static void luta(GameTestHelper h, int estrela,
                             Consumer<TmSessao> acao, BiConsumer<Fixture, String> fim) {
        // Delegates with a no-op per-tick consumer and zero lag.
        luta(h, estrela, acao, s -> { }, 0, fim);
    }

    /**
     * Como a outra, mas com {@code aCadaTick} rodando nos ticks seguintes a {@code acao}, e
     * cada tick do servidor atrasado em {@code lagMs} quando positivo.
     */
    private static void luta(GameTestHelper h, int estrela,
                             Consumer<TmSessao> acao, Consumer<TmSessao> aCadaTick,
                             int lagMs, BiConsumer<Fixture, String> fim) {
        ServerPlayer p = jogador(h);
        Fixture f = new Fixture();
        // Installed before the first entrar, so every ledger query and write during this test
        // reaches the fixture.
        AlmaProvaServico.razao = f;
        // The soul starts one star below the request because the fixture offers current star + 1;
        // asking for star 4 creates a soul at 3.
        String alma = f.nova(p.m_20148_(), estrela - 1);
        String campos = "alma=" + alma + ";estrela=" + estrela;

        // O segundo pedido igual tem de devolver a mesma sessao.
        String r = AlmaProvaServico.entrar(p, campos, true);
        // The first request must open the session; the fixture's soul is always the same kind, so
        // the definition expected is alma_goku_ssj.
        h.m_246336_("SUCCESS".equals(r), "entrar: " + r);
        TmSessao s = TmServico.sessaoDe(p.m_20148_());
        h.m_246336_(s != null && s.prova != null && s.vilao.id.equals("alma_goku_ssj"),
                "a sessão não é a Prova");
        // The level comes from AlmaProvaRegras.nivelDe of the requested star, which is what lets
        // the star-5 test reach a different level.
        h.m_246336_(s.nivel.equals(AlmaProvaRegras.nivelDe(estrela)), "nível " + s.nivel);
        // Compared with == so a second session, even an equal one, fails the check.
        h.m_246336_("SUCCESS".equals(AlmaProvaServico.entrar(p, campos, true))
                && TmServico.sessaoDe(p.m_20148_()) == s, "o clique repetido abriu outra");

        // A one-element array, so the tick lambda can change it.
        boolean[] feito = {false};
        // With lag, every tick first records the largest step count seen and then sleeps lagMs on
        // the server thread. Ticks that belong to another session or to none do nothing. The first
        // tick spent in LUTA runs acao once, and each later tick runs aCadaTick.
        h.m_177423_(() -> {
            if (lagMs > 0) {
                MAIOR_PASSO[0] = Math.max(MAIOR_PASSO[0], ChampionsCombatClock.steps());
                try {
                    Thread.sleep(lagMs);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag instead of swallowing it.
                    Thread.currentThread().interrupt();
                }
            }
            // After the Prova closes, sessaoDe no longer returns this session, so neither action
            // runs again.
            if (TmServico.sessaoDe(p.m_20148_()) != s) return;
            if (feito[0]) {
                aCadaTick.accept(s);
            } else if (s.fase() == TmFase.LUTA) {
                feito[0] = true;
                acao.accept(s);
            }
        });
        // The final checks require that the action ran and that the session is closed. They sit in
        // try/finally, so limpar restores the ledger and removes the player even when a check
        // fails.
        h.m_177361_(() -> {
            h.m_246336_(feito[0], "ainda não lutou");
            h.m_246336_(TmServico.sessaoDe(p.m_20148_()) == null, "a sessão ainda está aberta");
            try {
                TmRegistros.Ficha ficha = TmRegistros.de(h.m_177100_().m_7654_()).ficha(p.m_20148_());
                // A Prova nao gasta a recarga nem grava recorde ou TP.
                h.m_246336_(ficha.recargaAte == 0L, "gastou a recarga das Memórias");
                // The record is looked up under the session's own definition id and level.
                h.m_246336_(ficha.recordeOuNulo(s.vilao.id, s.nivel) == null, "gravou recorde");
                // The pending TP must be exactly zero, so its sign must be 0.
                h.m_246336_(s.pendente().signum() == 0, "acumulou TP");
                fim.accept(f, alma);
            } finally {
                limpar(h, p);
            }
        });
    }

    /** Nenhum recibo gravado. */
    private static void semGravar(GameTestHelper h, Fixture f) {
        // Shared by every losing path: the fixture's receipt list must still be empty.
        h.m_246336_(f.recibos.isEmpty(), "gravou sem vencer: " + f.recibos);
    }

    /** Pula a fase enquanto a luta segue sem resultado. */
    private static void vencer(TmSessao s) {
        // Skips only while the fight is in LUTA with no result, so calling it on every tick after
        // the win never skips past the outcome.
        if (s.fase() == TmFase.LUTA
                && s.resultado() == TmResultado.NENHUM) {
            ChampionsTreinamentoMentalApi.pularFase(s.nomeJogador);
        }
    }

    @GameTest(templateNamespace = NS, template = "empty", timeoutTicks = TEMPO, batch = "alma_prova_vencer")
    public static void vencerGravaUmReciboSo(GameTestHelper h) {
        // Calling vencer both first and on every later tick keeps skipping until a result appears.
        // Exactly one receipt, from AlmaProvaRegras.recibo(alma, 4), must then exist, the Prova
        // must be marked alma:4, and the owner must have no wait.
        luta(h, 4, AlmaProvaGameTests::vencer, AlmaProvaGameTests::vencer, 0, (f, alma) -> {
            h.m_246336_(f.recibos.equals(List.of(AlmaProvaRegras.recibo(alma, 4))),
                    "recibos: " + f.recibos);
            h.m_246336_(f.provas.contains(alma + ":4"), "não gravou");
            // donos maps the soul to its owner's UUID, which esperaMs takes.
            h.m_246336_(AlmaProvaServico.esperaMs(f.donos.get(alma)) == 0L, "quem venceu não espera");
        });
    }

    @GameTest(templateNamespace = NS, template = "empty", timeoutTicks = TEMPO, batch = "alma_prova_vencer5")
    public static void vencerAQuintaEstrelaUsaONivelDificil(GameTestHelper h) {
        // Requesting star 5 creates the soul at 4 and uses the level nivelDe(5) gives.
        luta(h, 5, AlmaProvaGameTests::vencer, AlmaProvaGameTests::vencer, 0,
                (f, alma) -> h.m_246336_(f.recibos.equals(List.of(AlmaProvaRegras.recibo(alma, 5))),
                        "recibos: " + f.recibos));
    }

    /**
     * The timeout is doubled because every tick is slowed down.
     */
    @GameTest(templateNamespace = NS, template = "empty", timeoutTicks = 2 * TEMPO, batch = "alma_prova_7tps")
    public static void vencerA7TpsTambemGrava(GameTestHelper h) {
        // Reset first because the counter is static and would keep a value from an earlier run.
        MAIOR_PASSO[0] = 0;
        // Sleeping 140 ms each tick caps the server near 1000 / 140 ≈ 7 ticks per second, before
        // counting the tick's own work.
        luta(h, 4, AlmaProvaGameTests::vencer, AlmaProvaGameTests::vencer, /*7 TPS*/ 140, (f, alma) -> {
            h.m_246336_(f.recibos.size() == 1, "recibos: " + f.recibos);
            // At least 2 steps in one tick proves that the lag actually reached the combat clock,
            // so a pass is not just an unslowed fight.
            h.m_246336_(MAIOR_PASSO[0] >= 2,
                    "não houve lag: " + MAIOR_PASSO[0] + " passo(s) por tick");
        });
    }

    @GameTest(templateNamespace = NS, template = "empty", timeoutTicks = TEMPO, batch = "alma_prova_morte")
    public static void morrerNaMenteNaoGravaENaoMata(GameTestHelper h) {
        // A hit of Float.MAX_VALUE on a player with exact health must end the fight as DERROTA
        // while the player stays alive.
        luta(h, 4, s -> {
            ServerPlayer p = s.jogador();
            h.m_246336_(ChampionsExactHealthService.isExact(p),
                    "o jogador de teste não tem vida exata: o golpe letal não provaria nada");
            p.m_6469_(p.m_269291_().m_287172_(), Float.MAX_VALUE);
            h.m_246336_(s.resultado() == TmResultado.DERROTA, "resultado " + s.resultado());
            h.m_246336_(p.m_6084_(), "a morte na mente matou de verdade");
        }, (f, alma) -> semGravar(h, f));
    }

    @GameTest(templateNamespace = NS, template = "empty", timeoutTicks = TEMPO, batch = "alma_prova_queda")
    public static void cairNaoGrava(GameTestHelper h) {
        // Stopping with QUEDA must end the Prova without a receipt.
        luta(h, 4, s -> TmServico.parar(s.jogador(), TmResultado.QUEDA), (f, alma) -> semGravar(h, f));
    }

    @GameTest(templateNamespace = NS, template = "empty", timeoutTicks = TEMPO, batch = "alma_prova_logout")
    public static void deslogarNaoGrava(GameTestHelper h) {
        // Removes the player mid-fight with the same call limpar uses, so limpar's membership
        // check later skips a second removal.
        luta(h, 4, s -> h.m_177100_().m_7654_().m_6846_().m_11286_(s.jogador()), (f, alma) -> semGravar(h, f));
    }

    @GameTest(templateNamespace = NS, template = "empty", timeoutTicks = TEMPO, batch = "alma_prova_tempo")
    public static void tempoEsgotadoNaoGrava(GameTestHelper h) {
        // Setting the fight ticks to the maximum duration makes the time run out at the next
        // check.
        luta(h, 4, s -> s.ticksLuta = s.nd.duracaoMaxTicks, (f, alma) -> semGravar(h, f));
    }

    /** Parar com "vitoria" pelo comando vira desistencia na Prova. */
    @GameTest(templateNamespace = NS, template = "empty", timeoutTicks = TEMPO, batch = "alma_prova_parar")
    public static void pararVitoriaNaoGrava(GameTestHelper h) {
        // The API stop must find the session by name, and the "vitoria" it is given must be
        // recorded as DESISTENCIA.
        luta(h, 4, s -> {
            h.m_246336_(ChampionsTreinamentoMentalApi.parar(s.nomeJogador, "vitoria"),
                    "o comando não achou a sessão");
            h.m_246336_(s.resultado() == TmResultado.DESISTENCIA, "virou " + s.resultado());
        }, (f, alma) -> semGravar(h, f));
    }

    @GameTest(templateNamespace = NS, template = "empty", timeoutTicks = TEMPO, batch = "alma_prova_desistir")
    public static void desistirNaoGravaEPedeUmaEsperaCurta(GameTestHelper h) {
        // Giving up records no receipt, but it does give the owner a positive wait.
        luta(h, 4, s -> TmServico.parar(s.jogador(), TmResultado.DESISTENCIA), (f, alma) -> {
            semGravar(h, f);
            h.m_246336_(AlmaProvaServico.esperaMs(f.donos.get(alma)) > 0L, "não marcou a espera curta");
        });
    }

    /**
     * These checks run at once, with no ticking, so a short 100-tick timeout is enough.
     */
    @GameTest(templateNamespace = NS, template = "empty", timeoutTicks = 100, batch = "alma_prova_recusa")
    public static void pedidosRuinsSaoRecusados(GameTestHelper h) {
        ServerPlayer p = jogador(h);
        ServerPlayer outro = jogador(h);
        Fixture f = new Fixture();
        AlmaProvaServico.razao = f;
        try {
            // Souls at stars 3, 3 (owned by the other player), 1 and 5. For minha the fixture
            // offers 4, so requests for 5 or 3 conflict. baixa would go to 2, where nova >= 4 is
            // false, and cinco is already at 5.
            String minha = f.nova(p.m_20148_(), 3);
            String alheia = f.nova(outro.m_20148_(), 3);
            String baixa = f.nova(p.m_20148_(), 1);
            String cinco = f.nova(p.m_20148_(), 5);
            recusa(h, p, "alma=" + alheia + ";estrela=4", "NOT_FOUND", "alma de outro jogador");
            recusa(h, p, "alma=" + UUID.randomUUID() + ";estrela=4", "NOT_FOUND", "alma inexistente");
            recusa(h, p, "alma=" + minha + ";estrela=5", "CONFLICT", "estrela errada");
            recusa(h, p, "alma=" + minha + ";estrela=3", "CONFLICT", "estrela antiga");
            recusa(h, p, "alma=" + baixa + ";estrela=2", "INVALID_STATE", "estrela sem Prova");
            recusa(h, p, "alma=" + cinco + ";estrela=5", "CONFLICT", "alma já no teto");
            // "nada" is not a soul UUID, so the request is rejected as INVALID before any ledger
            // lookup.
            recusa(h, p, "alma=nada;estrela=4", "INVALID", "pedido malformado");
            // Marking minha:4 as done makes the fixture's quote report the Prova as already done;
            // it is cleared again before the next case.
            f.provas.add(minha + ":4");
            recusa(h, p, "alma=" + minha + ";estrela=4", "INVALID_STATE", "Prova já feita");
            f.provas.clear();
            // An unavailable ledger must give PROVIDER_UNAVAILABLE, and the flag is turned back on
            // right away.
            f.disponivel = false;
            recusa(h, p, "alma=" + minha + ";estrela=4", "PROVIDER_UNAVAILABLE", "razão fora do ar");
            f.disponivel = true;
            // Com a sala fechada por qualquer das chaves, nada abre e o campo mostra fechada.
            for (String chave : new String[]{"geral.prova.ativa", "geral.ativo"}) {
                // definirValor returns an empty string on success; the finally block always writes
                // "true" back, whatever the value was before.
                h.m_246336_(TmDados.definirValor(chave, "false", false).isEmpty(), chave);
                try {
                    recusa(h, p, "alma=" + minha + ";estrela=4", "DENIED", "sala fechada por " + chave);
                    h.m_246336_(!AlmaProvaServico.campo(p).getAsJsonObject().get("aberta").getAsBoolean(),
                            "campo aberto com " + chave + " desligado");
                    // A closed room must not mark the Prova as done in the ledger.
                    h.m_246336_(f.provas.isEmpty(), "dispensou a Prova");
                } finally {
                    TmDados.definirValor(chave, "true", false);
                }
            }
            h.m_246336_(AlmaProvaServico.campo(p).getAsJsonObject().get("aberta").getAsBoolean(),
                    "campo fechado com a sala aberta");
            // A definicao da Prova nao abre pelos caminhos do treino avulso.
            TmServico.pedido(p, (byte) 1, "alma_goku_ssj", "normal", 1);
            // Neither the plain start request nor a forced iniciar may open the soul's definition;
            // iniciar must return a non-empty error.
            h.m_246336_(TmServico.sessaoDe(p.m_20148_()) == null, "INICIAR abriu a Prova");
            h.m_246336_(!TmServico.iniciar(p, "alma_goku_ssj", "normal", true).isEmpty(),
                    "iniciar forçado abriu a Prova");
            h.m_246336_(TmServico.sessaoDe(p.m_20148_()) == null, "iniciar forçado abriu a Prova");
            h.m_246336_(f.recibos.isEmpty(), "gravou: " + f.recibos);
            h.m_177412_();
        } finally {
            // Both players are removed, and the default ledger is restored twice, which does no
            // harm.
            limpar(h, p);
            limpar(h, outro);
        }
    }

    /**
     * Uses the entrar overload that takes a String third argument, then checks both the returned
     * code and that no session opened.
     */
    private static void recusa(GameTestHelper h, ServerPlayer p, String campos, String esperado, String caso) {
        String r = AlmaProvaServico.entrar(p, campos, "op");
        h.m_246336_(esperado.equals(r), caso + ": " + r);
        h.m_246336_(TmServico.sessaoDe(p.m_20148_()) == null, caso + ": abriu sessão");
    }

    /**
     * conceder returns an empty string on success and a message key otherwise.
     */
    @GameTest(templateNamespace = NS, template = "empty", timeoutTicks = 100, batch = "alma_prova_conceder")
    public static void concederConfereDonoEEstrela(GameTestHelper h) {
        ServerPlayer p = jogador(h);
        ServerPlayer outro = jogador(h);
        Fixture f = new Fixture();
        AlmaProvaServico.razao = f;
        try {
            String minha = f.nova(p.m_20148_(), 3);
            // Another player's grant must give motivo.alma, and star 5 on a soul at 3 must give
            // motivo.mudou, with nothing recorded for either.
            h.m_246336_("almas.prova.motivo.alma".equals(AlmaProvaServico.conceder(outro, minha, 4, "teste")),
                    "concedeu alma de outro");
            h.m_246336_("almas.prova.motivo.mudou".equals(AlmaProvaServico.conceder(p, minha, 5, "teste")),
                    "concedeu estrela errada");
            h.m_246336_(f.recibos.isEmpty(), "gravou recusado");
            // A valid grant writes AlmaProvaRegras.reciboAdmin and leaves the soul's star at 3.
            h.m_246336_(AlmaProvaServico.conceder(p, minha, 4, "teste").isEmpty(), "não concedeu");
            h.m_246336_(f.recibos.equals(List.of(AlmaProvaRegras.reciboAdmin(minha, 4))), "recibo " + f.recibos);
            h.m_246336_(f.estrelas.get(minha).intValue() == 3, "mexeu na estrela");
            // registrarProva has already added minha:4, so the second grant must give
            // motivo.feita.
            h.m_246336_("almas.prova.motivo.feita".equals(AlmaProvaServico.conceder(p, minha, 4, "teste")),
                    "concedeu duas vezes");
            h.m_177412_();
        } finally {
            limpar(h, p);
            limpar(h, outro);
        }
    }

    /** Razao de mentira: almas em memoria, provas e recibos registrados. */
    static final class Fixture implements AlmaProvaServico.Razao {
        /**
         * Soul id to owner UUID; alma uses it as the ownership check.
         */
        final Map<String, UUID> donos = new HashMap<>();
        /**
         * Soul id to current star; cotacao offers this plus 1.
         */
        final Map<String, Integer> estrelas = new HashMap<>();
        /**
         * Entries of the form "soulId:star" that count as Provas already done.
         */
        final Set<String> provas = new HashSet<>();
        /**
         * Receipts in the order they were written, compared with List.equals.
         */
        final List<String> recibos = new ArrayList<>();
        /**
         * Read by disponivel(); the refusal test turns it off and on again.
         */
        boolean disponivel = true;

        /**
         * Adds a soul with a random UUID as its id, so tests never share one.
         */
        String nova(UUID dono, int estrela) {
            String id = UUID.randomUUID().toString();
            donos.put(id, dono);
            estrelas.put(id, estrela);
            return id;
        }

        @Override
        public boolean disponivel() {
            return disponivel;
        }

        @Override
        public AlmaView.Alma alma(UUID dono, String almaId) {
            // Returns null for an unknown soul or for one owned by someone else; both lead to
            // NOT_FOUND.
            if (!dono.equals(donos.get(almaId))) {
                return null;
            }
            // Every field is fixed except the id and the current star.
            return new AlmaView.Alma(almaId, "championscore:goku_ssj", "Goku SSJ", 3, "dragonminez:champions_soul_goku",
                    estrelas.get(almaId).intValue(), 30, 0L, 100L, 30, AlmaView.Posto.PANTEAO, 0, false, false);
        }

        @Override
        public AlmaView.Cotacao cotacao(ServerPlayer jogador, String almaId) {
            // Gives no quote for a soul the player does not own.
            if (alma(jogador.m_20148_(), almaId) == null) {
                return null;
            }
            // The quote passes nova >= 4 and whether "soulId:nova" is in provas. The refusal cases
            // for star 2 and for a Prova already done depend on these two values.
            int nova = estrelas.get(almaId).intValue() + 1;
            return new AlmaView.Cotacao(almaId, nova, 1, 1, 80L, 80L, nova >= 4, provas.contains(almaId + ":" + nova),
                    true, false, "x");
        }

        @Override
        public ResultCode registrarProva(String almaId, int estrelaNova, String recibo) {
            // Always succeeds, keeping the receipt and marking the Prova done, so a later quote or
            // grant sees it as done.
            recibos.add(recibo);
            provas.add(almaId + ":" + estrelaNova);
            return ResultCode.SUCCESS;
        }
    }
}
