/*
 * Game tests for the boss room (sala) in the fenda dimension, registered with the game-test
 * framework when the mod's test-registration event fires. Each test builds a throwaway config
 * through config, creates fake players with jogador and a fighting event with evento, then drives
 * SalaServico, SalaAncora, ArenaAbismo and ChampionsInstanceService directly. Multi-tick tests
 * chain steps that wait on naSala or on position and instance checks before asserting. Every path
 * ends in fim, which resets the global switches and config shared by all tests, so a test that
 * skips it leaves state behind for the next batch.
 */
package com.dragonminez.champions.bosses.fenda;

import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.comum.BossCategoria;
import com.dragonminez.champions.bosses.comum.BossFase;
import com.dragonminez.champions.bosses.config.BossesConfig;
import com.dragonminez.champions.bosses.servidor.EventoBoss;
import com.dragonminez.champions.instance.ChampionsInstanceMode;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Testes de jogo da sala: entrada, frentes, fila, vidas, saída, reconexão, fim do evento,
 * comandos, arena do abismo e persistência da âncora.
 */
@GameTestHolder("dragonminez_sala")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SalaGameTests {

    /**
     * Shared sala config fragment: test disk on, flight not required, both entry timers at 0.05
     * seconds and no re-entry delay, so players arrive within a few ticks. Tests append keys after
     * a leading comma, e.g. BASE + ",\"porFrente\":1".
     */
    private static final String BASE =
            "\"discoDeTeste\":true,\"exigeVoar\":false,"
            + "\"entradaCurtaSeg\":0.05,\"entradaSeg\":0.05,\"reentradaSeg\":0";

    /**
     * Holds only static tests and helpers, so it is never instantiated.
     */
    private SalaGameTests() {}

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent e) {
        // Registers every @GameTest method of this class under the dragonminez_sala holder.
        e.register(SalaGameTests.class);
    }

    /**
     * Wraps the fragment as {"sala":{...}} and installs it as the config root, so BASE plus
     * ",\"maxFrentes\":1" becomes {"sala":{...,"maxFrentes":1}}. The switch is turned on, the map
     * is reloaded, the test abyss is cleared and stepped once with the server, and the cached
     * readiness is forgotten last, after the other setup steps.
     */
    private static void config(GameTestHelper h, String sala) {
        BossesConfig.definirRaiz(JsonParser.parseString("{\"sala\":{" + sala + "}}").getAsJsonObject());
        BossesChave.definir(true);
        AbismoMapa.carregar();
        AbismoTeste.limpar();
        AbismoTeste.passo(h.m_177100_().m_7654_());
        AbismoMapa.esquecerPronta();
    }

    /** Desfaz o estado do teste: restaura a arena, esquece a sala, limpa âncoras e instâncias e desconecta os jogadores. */
    private static void fim(GameTestHelper h, List<ServerPlayer> jogadores, EventoBoss ev) {
        // The finally block runs even if restoring the arena or leaving an instance throws, so the
        // switch, config root and map are always reset for the next test.
        try {
            // A null event skips arena restoration; tests that never touched the arena, or that
            // already ended the event, pass null.
            if (ev != null) ArenaAbismo.restaurar(ev);
            SalaServico.esquecerParaTeste();
            for (ServerPlayer p : jogadores) {
                // Anchor and instance are cleared per player before the player is removed, so no
                // leftover anchor can send a later login back into the room.
                SalaAncora.limpar(p.getPersistentData());
                if (ChampionsInstanceService.isInstanced(p)) ChampionsInstanceService.leave(p);
                h.m_177100_().m_7654_().m_6846_().m_11286_(p);
            }
        } finally {
            BossesChave.definir(false);
            BossesConfig.definirRaiz(null);
            AbismoMapa.carregar();
            AbismoTeste.limpar();
        }
    }

    /**
     * Creates a fake player named "sala-N", where N is the list size before adding, so the first
     * player is sala-0 and the second sala-1. The random UUID keeps players from different tests
     * distinct.
     */
    private static ServerPlayer jogador(GameTestHelper h, List<ServerPlayer> lista) {
        MinecraftServer server = h.m_177100_().m_7654_();
        ServerPlayer p = new ServerPlayer(server, h.m_177100_(),
                new GameProfile(UUID.randomUUID(), "sala-" + lista.size()));
        // The connection is given an embedded Netty channel so the player can be placed on the
        // server without a real socket.
        Connection c = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(c);
        server.m_6846_().m_11261_(c, p);
        // Positions are relative to the test structure; (1.5, 2.0, 1.5) places the player near its
        // origin corner.
        Vec3 at = h.m_177227_(new Vec3(1.5, 2.0, 1.5));
        p.m_8999_(h.m_177100_(), at.f_82479_, at.f_82480_, at.f_82481_, 0f, 0f);
        // Adding to the caller's list is what lets fim find and clean up this player.
        lista.add(p);
        return p;
    }

    /**
     * Builds a universal event already in the LUTA phase at the test level, with bossId gt_sala
     * and its centre 40 blocks above the structure's relative origin. Tests that need other phases
     * or boss ids mutate the returned object.
     */
    private static EventoBoss evento(GameTestHelper h, String id) {
        EventoBoss ev = new EventoBoss();
        ev.id = id;
        ev.categoria = BossCategoria.UNIVERSAL;
        ev.bossId = "gt_sala";
        ev.fase = BossFase.LUTA;
        ev.nivel = h.m_177100_();
        ev.centro = h.m_177227_(new Vec3(1.0, 40.0, 1.0));
        return ev;
    }

    /**
     * Used as a wait condition: both checks must hold, arrival in the sala dimension and
     * SalaServico counting the player as inside. The event argument is not read here.
     */
    private static void naSala(GameTestHelper h, ServerPlayer p, EventoBoss ev) {
        h.m_246336_(p.m_9236_().m_46472_() == SalaServico.DIMENSAO, "ainda não chegou à dimensão");
        h.m_246336_(SalaServico.dentro(p), "ainda não está dentro");
    }

    // ===== prontidão =====

    /** Sem âncora a sala não fica pronta, e com a chave desligada nunca fica. */
    @GameTest(templateNamespace = "minecraft", template = "empty", batch = "sala_pronta", timeoutTicks = 60)
    public static void semAncoraNemDiscoNaoEstaPronta(GameTestHelper h) {
        // An empty JSON object gives a root with no sala section, unlike config, which always
        // supplies one.
        BossesConfig.definirRaiz(new com.google.gson.JsonObject());
        BossesChave.definir(true);
        AbismoMapa.carregar();
        AbismoTeste.limpar();
        AbismoMapa.esquecerPronta();
        // Readiness and anchor presence are captured while the switch is on, because the switch is
        // turned off right after.
        boolean pronta = SalaServico.pronta(h.m_177100_().m_7654_());
        boolean temAncora = AbismoMapa.dados().ancora != null;
        BossesChave.definir(false);
        BossesConfig.definirRaiz(null);
        h.m_246336_(SalaServico.nivel(h.m_177100_().m_7654_()) != null,
                "a dimensão dragonminez:fenda não subiu");
        // Fails only when there is no anchor yet the room reports ready; with an anchor, either
        // readiness value passes.
        h.m_277053_(!temAncora && pronta, "sem âncora, a sala não pode estar pronta");
        // By now the switch is off and the root is null, so readiness must be false whatever the
        // map holds.
        h.m_277053_(SalaServico.pronta(h.m_177100_().m_7654_()), "chave desligada: nunca pronta");
        // Finishes in the same tick, since nothing here waits for arrival.
        h.m_177412_();
    }

    // ===== entrada =====

    /** Cruza o portal: guarda a âncora, chega na frente 1 com 3 vidas e voo; na fase SELANDO a entrada fecha. */
    @GameTest(templateNamespace = "minecraft", template = "empty", batch = "sala_entrada", timeoutTicks = 200)
    public static void entradaTardiaChegaNaSalaComAncoraEInstancia(GameTestHelper h) {
        // Plain BASE gives one-player defaults; no front or capacity limits are overridden.
        config(h, BASE);
        List<ServerPlayer> js = new ArrayList<>();
        ServerPlayer p = jogador(h, js);
        EventoBoss ev = evento(h, "gt_entrada");
        // The third argument is true in every call in this file.
        h.m_246336_(SalaServico.entrar(p, ev, true), "entrada recusada");
        // A âncora já está gravada logo depois da entrada, antes da chegada.
        h.m_246336_(SalaAncora.tem(p.getPersistentData()), "a âncora vem antes de tudo");
        // A second call while the first entry is still pending must also return true, without
        // starting a second entry.
        h.m_246336_(SalaServico.entrar(p, ev, true),
                "cruzar de novo é sem efeito, e responde que está entrando");
        h.m_177425_().m_177552_(() -> naSala(h, p, ev))
         .m_177562_(() -> {
             // Fica na instância da frente 1.
             h.m_246336_(SalaServico.instanciaId(ev, 1).equals(ChampionsInstanceService.instanceId(p)),
                     "fora da instância da frente 1");
             // Arrival gives exactly three lives; the vidas test counts down from this value.
             h.m_246336_(SalaServico.vidas(p) == 3, "vidas " + SalaServico.vidas(p));
             h.m_246336_(ev.frentes.get(1).jogadores.contains(p.m_20148_()),
                     "fora de Frente.jogadores: P2 não conta o golpe");
             // Chega com voo.
             h.m_246336_(p.m_150110_().f_35935_, "chegou sem voo");
             // Na fase SELANDO a sala já não recebe gente.
             ev.fase = BossFase.SELANDO;
             ServerPlayer outro = jogador(h, js);
             // The phase change alone closes the room to a fresh player, even though one player is
             // already inside.
             h.m_277053_(SalaServico.entrar(outro, ev, true), "selando: entrada fechada");
             // Cleanup runs inside the last step, after all checks have passed.
             fim(h, js, ev);
         })
         .m_177543_();
    }

    // ===== frentes separadas =====

    /** Frentes diferentes não se veem nem se tocam. */
    @GameTest(templateNamespace = "minecraft", template = "empty", batch = "sala_frentes", timeoutTicks = 200)
    public static void frentesDiferentesNaoSeVeemNemSeTocam(GameTestHelper h) {
        // porFrente 1 allows one player per front, so two entrants must open two fronts.
        config(h, BASE + ",\"porFrente\":1");
        List<ServerPlayer> js = new ArrayList<>();
        ServerPlayer a = jogador(h, js);
        ServerPlayer b = jogador(h, js);
        EventoBoss ev = evento(h, "gt_frentes");
        // The && short-circuits, so if a's entry is refused, b never tries.
        h.m_246336_(SalaServico.entrar(a, ev, true) && SalaServico.entrar(b, ev, true),
                "entrada recusada");
        h.m_177425_().m_177552_(() -> { naSala(h, a, ev); naSala(h, b, ev); })
         .m_177562_(() -> {
             h.m_246336_(SalaServico.frente(a) != SalaServico.frente(b),
                     "mesma frente com porFrente 1");
             // Players on different fronts must be neither visible to nor able to interact with
             // each other through the instance service.
             h.m_277053_(ChampionsInstanceService.canSee(a, b), "A vê B de outra frente");
             h.m_277053_(ChampionsInstanceService.canInteract(a, b), "A toca B de outra frente");
             h.m_246336_(SalaServico.frentes(ev) == 2, "frentes " + SalaServico.frentes(ev));

             // Um terceiro jogador abre a 3ª frente, se o limite for 3.
             ServerPlayer c = jogador(h, js);
             // Reads maxFrentes with a default of 3; BASE does not set it, so the third-front
             // check runs only when the effective limit is exactly 3.
             int maxF = (int) BossesConfig.inteiro("sala", "maxFrentes", (long) 3);
             if (maxF == 3) {
                 h.m_246336_(SalaServico.entrar(c, ev, true), "a 3ª frente não abriu");
             }
             fim(h, js, ev);
         })
         .m_177543_();
    }

    // ===== fila =====

    /** Sem vaga, a entrada é recusada e o jogador fica na fila do portal. */
    @GameTest(templateNamespace = "minecraft", template = "empty", batch = "sala_fila", timeoutTicks = 200)
    public static void semVagaFicaNaFilaDoPortal(GameTestHelper h) {
        // One player per front and one front give exactly one slot, so the second entrant has
        // nowhere to go.
        config(h, BASE + ",\"porFrente\":1,\"maxFrentes\":1");
        List<ServerPlayer> js = new ArrayList<>();
        ServerPlayer a = jogador(h, js);
        ServerPlayer b = jogador(h, js);
        EventoBoss ev = evento(h, "gt_fila");
        // The first entry takes the single slot; no waiting is needed because only the return
        // values and queue count are checked.
        h.m_246336_(SalaServico.entrar(a, ev, true), "1ª entrada recusada");
        // Com uma vaga só, o segundo vai para a fila.
        h.m_277053_(SalaServico.entrar(b, ev, true), "2ª entrada devia ir para a fila");
        // The refused player is counted in the portal queue: exactly 1 here.
        h.m_246336_(SalaServico.noPortal(ev) == 1, "fila " + SalaServico.noPortal(ev));
        fim(h, js, ev);
        h.m_177412_();
    }

    // ===== vidas =====

    /** Queda sem aliado perde vida, sem vidas vira observador dentro da instância. */
    @GameTest(templateNamespace = "minecraft", template = "empty", batch = "sala_vidas", timeoutTicks = 200)
    public static void quedasGastamVidasESemVidasAssiste(GameTestHelper h) {
        // One player alone, so every fall has no ally and costs a life at once.
        config(h, BASE);
        List<ServerPlayer> js = new ArrayList<>();
        ServerPlayer p = jogador(h, js);
        EventoBoss ev = evento(h, "gt_vidas");
        h.m_246336_(SalaServico.entrar(p, ev, true), "entrada recusada");
        h.m_177425_().m_177552_(() -> naSala(h, p, ev))
         .m_177562_(() -> {
             // From 3 lives, the first forced fall leaves 2; two more reach 0.
             SalaServico.forcarQueda(p);
             h.m_246336_(SalaServico.vidas(p) == 2, "sem aliado, perde na hora: " + SalaServico.vidas(p));
             // A queda não mata o jogador.
             h.m_246336_(p.m_6084_(), "a queda não mata");
             SalaServico.forcarQueda(p);
             SalaServico.forcarQueda(p);
             h.m_246336_(SalaServico.vidas(p) == 0, "vidas " + SalaServico.vidas(p));
             // With 0 lives the player stays inside the room but is no longer fighting; the
             // instance mode switches to OBSERVER.
             h.m_246336_(SalaServico.dentro(p), "sem vidas assiste de dentro");
             h.m_277053_(SalaServico.lutando(p), "sem vidas não luta");
             h.m_246336_(ChampionsInstanceService.membership(p).mode()
                             == ChampionsInstanceMode.OBSERVER, "sem vidas é observador");
             // Spectating flight must not consume ki.
             h.m_246336_(SalaServico.vooSemGasto(p), "assistir não gasta ki");
             fim(h, js, ev);
         })
         .m_177543_();
    }

    // ===== saída =====

    /** Sair limpa a âncora e a instância, devolve ao nível do evento com voo, e ao voltar as vidas são as mesmas. */
    @GameTest(templateNamespace = "minecraft", template = "empty", batch = "sala_saida", timeoutTicks = 300)
    public static void saidaMantemAsVidasEVoltaComAsMesmas(GameTestHelper h) {
        // The sequence is fall once (3 to 2), leave, re-enter, and confirm the count is still 2
        // rather than reset to 3.
        config(h, BASE);
        List<ServerPlayer> js = new ArrayList<>();
        ServerPlayer p = jogador(h, js);
        EventoBoss ev = evento(h, "gt_saida");
        h.m_246336_(SalaServico.entrar(p, ev, true), "entrada recusada");
        h.m_177425_().m_177552_(() -> naSala(h, p, ev))
         .m_177562_(() -> {
             SalaServico.forcarQueda(p);
             // Leaving must return the player to the event's level with flight, and clear both the
             // anchor and the instance.
             SalaServico.sair(p);
             h.m_277053_(SalaServico.dentro(p), "ainda dentro depois de sair");
             h.m_246336_(p.m_9236_() == ev.nivel, "saiu para outro lugar");
             h.m_277053_(SalaAncora.tem(p.getPersistentData()), "âncora ficou");
             h.m_277053_(ChampionsInstanceService.isInstanced(p), "instância ficou");
             h.m_246336_(p.m_150110_().f_35935_, "saiu sem voo");
             // Re-entry is started in the same step; the next step waits for arrival again before
             // checking lives.
             h.m_246336_(SalaServico.entrar(p, ev, true), "não voltou");
         })
         .m_177552_(() -> naSala(h, p, ev))
         .m_177562_(() -> {
             // Two lives confirm the earlier fall survived the exit and re-entry.
             h.m_246336_(SalaServico.vidas(p) == 2, "vidas " + SalaServico.vidas(p));
             fim(h, js, ev);
         })
         .m_177543_();
    }

    /** Cair do servidor não é sair: a vaga fica guardada e, no prazo, volta; fora do prazo, fica fora. */
    @GameTest(templateNamespace = "minecraft", template = "empty", batch = "sala_reconexao", timeoutTicks = 300)
    public static void reconexaoNoPrazoVoltaEForaDoPrazoFicaFora(GameTestHelper h) {
        // Tolerance of 0.5 seconds is the disconnect window; later steps wait more than 800 ms so
        // b's return is clearly past it.
        config(h, BASE + ",\"toleranciaSeg\":0.5");
        List<ServerPlayer> js = new ArrayList<>();
        ServerPlayer a = jogador(h, js);
        ServerPlayer b = jogador(h, js);
        EventoBoss ev = evento(h, "gt_reconexao");
        h.m_246336_(SalaServico.entrar(a, ev, true) && SalaServico.entrar(b, ev, true),
                "entrada recusada");
        // A one-element array, because the lambdas below cannot assign a local long but can write
        // into an array they capture.
        long[] saiu = new long[1];
        h.m_177425_().m_177552_(() -> { naSala(h, a, ev); naSala(h, b, ev); })
         .m_177562_(() -> {
             // Os dois caem juntos.
             SalaServico.saiuDoServidor(new PlayerEvent.PlayerLoggedOutEvent(a));
             // Logout events are built and passed straight to the handler, without going through
             // the event bus.
             SalaServico.saiuDoServidor(new PlayerEvent.PlayerLoggedOutEvent(b));
             // Wall-clock time of the disconnect; the wait below compares against it, so this
             // depends on real time, not ticks.
             saiu[0] = System.currentTimeMillis();
             // Both slots on front 1 stay counted after logout: 2 players.
             h.m_246336_(SalaServico.naFrente(ev, 1) == 2, "as vagas ficam guardadas");
             // a logs back in at once, within the 0.5 s window, so a is expected back in the room.
             SalaServico.entrouNoServidor(new PlayerEvent.PlayerLoggedInEvent(a));
         })
         .m_177552_(() -> naSala(h, a, ev))
         // A volta na hora, B só depois de vencida a tolerância.
         .m_177552_(() -> h.m_246336_(System.currentTimeMillis() - saiu[0] > 800,
                 "espera a tolerância"))
         .m_177562_(() -> SalaServico.entrouNoServidor(new PlayerEvent.PlayerLoggedInEvent(b)))
         .m_177552_(() -> h.m_246336_(b.m_9236_().m_46472_() != SalaServico.DIMENSAO,
                 "fora do prazo ainda na sala"))
         .m_177562_(() -> {
             // Final state: a returned inside; b, returning after the window, is outside with no
             // anchor, flying, and still at 3 lives, since b never fell.
             h.m_246336_(SalaServico.dentro(a), "A saiu");
             h.m_277053_(SalaServico.dentro(b), "B segue dentro");
             h.m_277053_(SalaAncora.tem(b.getPersistentData()), "âncora de B ficou");
             h.m_246336_(b.m_150110_().f_35935_, "B sem voo");
             h.m_246336_(SalaServico.vidas(b) == 3, "B perdeu vidas");
             fim(h, js, ev);
         })
         .m_177543_();
    }

    // ===== fim =====

    /** Acabou: todo mundo para fora da instância e as instâncias fecham. */
    @GameTest(templateNamespace = "minecraft", template = "empty", batch = "sala_fim", timeoutTicks = 300)
    public static void fimDoEventoTiraTodosEFechaAsInstancias(GameTestHelper h) {
        // Checks that ending the event evacuates players and removes the front-1 instance.
        config(h, BASE);
        List<ServerPlayer> js = new ArrayList<>();
        ServerPlayer p = jogador(h, js);
        EventoBoss ev = evento(h, "gt_fim");
        h.m_246336_(SalaServico.entrar(p, ev, true), "entrada recusada");
        // The instance id is captured before the event ends, so its existence can still be checked
        // after closing.
        String inst = SalaServico.instanciaId(ev, 1);
        h.m_177425_().m_177552_(() -> naSala(h, p, ev))
         .m_177562_(() -> {
             // encerrar is called with the event already in the COLAPSO phase.
             ev.fase = BossFase.COLAPSO;
             SalaServico.encerrar(ev);
         })
         // A saída é conferida nos ticks seguintes.
         .m_177552_(() -> {
             h.m_246336_(p.m_9236_() == ev.nivel, "ainda não saiu");
             h.m_277053_(ChampionsInstanceService.exists(inst), "instância segue viva");
         })
         .m_177562_(() -> {
             // fim gets null because the step above only ended the event and never asked the arena
             // to restore anything.
             h.m_277053_(SalaAncora.tem(p.getPersistentData()), "âncora ficou");
             h.m_246336_(p.m_150110_().f_35935_, "sem voo no ponto seguro");
             h.m_277053_(ChampionsInstanceService.isInstanced(p), "ainda em instância");
             fim(h, js, null);
         })
         .m_177543_();
    }

    // ===== login =====

    /** Entrar com a âncora de um evento que já não existe tira o jogador da dimensão, com voo, e limpa a âncora. */
    @GameTest(templateNamespace = "minecraft", template = "empty", batch = "sala_login", timeoutTicks = 200)
    public static void entrarComAncoraSemSalaSaiDaDimensaoVoando(GameTestHelper h) {
        // A player who logs in with an anchor for an event that is not running must be ejected.
        config(h, BASE);
        List<ServerPlayer> js = new ArrayList<>();
        ServerPlayer p = jogador(h, js);
        // Jogador já na dimensão, com a âncora de um evento antigo.
        net.minecraft.server.level.ServerLevel fenda =
                SalaServico.nivel(h.m_177100_().m_7654_());
        // vaga(0) is the map's first player slot, used to put the player in the fenda dimension
        // directly, bypassing the portal.
        AbismoMapa.Ponto v = AbismoMapa.vaga(0);
        p.m_8999_(fenda, v.x(), v.y(), v.z(), 0f, 0f);
        // The anchor names event gt_antigo, which no running event has, so the login handler finds
        // no matching room.
        SalaAncora.gravar(p.getPersistentData(), new SalaAncora.Dados("gt_antigo", 1, 2,
                "dragonminez:space", 0, 0, 0, 0f, 0f, true, true, 0, 1L));
        // The login event is fired by hand right after placement; the following steps wait for the
        // player to leave the dimension.
        SalaServico.entrouNoServidor(new PlayerEvent.PlayerLoggedInEvent(p));
        h.m_177425_().m_177552_(() -> h.m_246336_(p.m_9236_().m_46472_()
                                                 != SalaServico.DIMENSAO, "ficou preso na dimensão"))
         .m_177562_(() -> {
             // Once out, the stale anchor must be gone and flight on.
             h.m_277053_(SalaAncora.tem(p.getPersistentData()), "âncora ficou");
             h.m_246336_(p.m_150110_().f_35935_, "sem voo");
             fim(h, js, null);
         })
         .m_177543_();
    }

    /** Quem está na dimensão sem ser da sala é posto para fora. */
    @GameTest(templateNamespace = "minecraft", template = "empty", batch = "sala_intruso", timeoutTicks = 200)
    public static void quemNaoEDaSalaEPostoParaFora(GameTestHelper h) {
        // Same placement as the login test, but with no anchor at all and no login event; the
        // room's own handling must eject the player.
        config(h, BASE);
        List<ServerPlayer> js = new ArrayList<>();
        ServerPlayer p = jogador(h, js);
        // Caiu na sala por um caminho que não é o do portal (sem âncora nem passagem).
        net.minecraft.server.level.ServerLevel fenda =
                SalaServico.nivel(h.m_177100_().m_7654_());
        AbismoMapa.Ponto v = AbismoMapa.vaga(0);
        // Nothing else is triggered after placement; the sequence only waits until the player is
        // out of the dimension.
        p.m_8999_(fenda, v.x(), v.y(), v.z(), 0f, 0f);
        h.m_177425_().m_177552_(() -> h.m_246336_(p.m_9236_().m_46472_()
                                                 != SalaServico.DIMENSAO, "intruso ficou"))
         .m_177562_(() -> fim(h, js, null))
         .m_177543_();
    }

    /** Comando de teleporte dentro da sala não passa; /bosses passa. */
    @GameTest(templateNamespace = "minecraft", template = "empty", batch = "sala_comando", timeoutTicks = 200)
    public static void comandoDeTeleporteERecusadoNaSala(GameTestHelper h) {
        // Commands are parsed against the server's dispatcher with the player's source and posted
        // as CommandEvents, then cancellation is read back.
        config(h, BASE);
        List<ServerPlayer> js = new ArrayList<>();
        ServerPlayer p = jogador(h, js);
        EventoBoss ev = evento(h, "gt_comando");
        h.m_246336_(SalaServico.entrar(p, ev, true), "entrada recusada");
        h.m_177425_().m_177552_(() -> naSala(h, p, ev))
         .m_177562_(() -> {
             com.mojang.brigadier.CommandDispatcher<CommandSourceStack> d =
                     h.m_177100_().m_7654_().m_129892_().m_82094_();
             // The source is captured once while the player is inside and reused after leaving.
             CommandSourceStack src = p.m_20203_();
             CommandEvent spawn = new CommandEvent(d.parse("spawn", src));
             CommandEvent back = new CommandEvent(d.parse("back", src));
             // bosses is the control: inside the room it must not be cancelled.
             CommandEvent outro = new CommandEvent(d.parse("bosses", src));
             MinecraftForge.EVENT_BUS.post(spawn);
             MinecraftForge.EVENT_BUS.post(back);
             MinecraftForge.EVENT_BUS.post(outro);
             // Both teleport commands, spawn and back, must be cancelled inside the room.
             h.m_246336_(spawn.isCanceled() && back.isCanceled(), "teleporte de comando passou");
             h.m_277053_(outro.isCanceled(), "/bosses tem que passar");

             // Fora da sala o /spawn passa, mas o /back continua recusado.
             SalaServico.sair(p);
             // After leaving, back is still blocked because it could return the player inside,
             // while spawn must pass.
             CommandEvent backFora = new CommandEvent(d.parse("back", src));
             CommandEvent spawnFora = new CommandEvent(d.parse("spawn", src));
             MinecraftForge.EVENT_BUS.post(backFora);
             MinecraftForge.EVENT_BUS.post(spawnFora);
             // /back depois de sair levaria de volta para dentro.
             h.m_246336_(backFora.isCanceled(), "/back depois de sair voltaria para dentro");
             h.m_277053_(spawnFora.isCanceled(), "/spawn depois de sair tem que passar");
             // Cleanup uses the event because the player entered through it.
             fim(h, js, ev);
         })
         .m_177543_();
    }

    // ===== arena =====

    /**
     * O abismo muda e volta, inclusive depois de um reinício: a restauração pendente desfaz a
     * peça pelo diário, e o fim do evento desfaz de novo a mudança seguinte.
     */
    @GameTest(templateNamespace = "minecraft", template = "empty", batch = "sala_arena", timeoutTicks = 300)
    public static void arenaMudaEVoltaInclusiveDepoisDeReinicio(GameTestHelper h) throws Exception {
        // Tests arena changes and their undo, including after a simulated restart that forgets
        // in-memory state and rebuilds from the journal (diário) file.
        config(h, BASE);
        net.minecraft.server.MinecraftServer server = h.m_177100_().m_7654_();
        net.minecraft.server.level.ServerLevel fenda =
                SalaServico.nivel(server);
        // Um canto longe da vaga dos jogadores.
        net.minecraft.core.BlockPos alvo = new net.minecraft.core.BlockPos(5000, 100, 5000);
        // The target is far from the player slot so the arena change cannot touch where players
        // stand.
        fenda.m_46865_(alvo);
        // Two known blocks are placed at the target and next to it, so restoration can be checked
        // against exact originals.
        fenda.m_7731_(alvo, net.minecraft.world.level.block.Blocks.f_50069_.m_49966_(), 2);
        fenda.m_7731_(alvo.m_122029_(), net.minecraft.world.level.block.Blocks.f_152550_.m_49966_(), 2);

        // Uma peça que troca os dois blocos do canto por ar.
        Path arq = AbismoMapa.pasta().resolve("pecas").resolve("gt_arena.json");
        // Writes a piece definition into the map's pecas folder; the file is deleted in the last
        // step.
        java.nio.file.Files.createDirectories(arq.getParent());
        // Boxes in the piece file are offsets from the map anchor, so the target coordinates are
        // converted here.
        AbismoMapa.Ancora a = AbismoMapa.ancoraOuPadrao();
        // State 1 of laje swaps a box to air; with an anchor at (4990, 90, 4990) the box is
        // [10,10,10,11,10,10]. It spans x 5000 to 5001 at fixed y and z, covering both placed
        // blocks.
        java.nio.file.Files.writeString(arq,
                "{\"bossId\":\"gt_arena\",\"pecas\":{\"laje\":{\"estados\":[{},"
                + "{\"fx\":\"desaba\",\"ms\":500,\"trocas\":[{\"bloco\":\"minecraft:air\","
                + "\"caixas\":[[" + (5000 - a.x()) + "," + (100 - a.y()) + "," + (5000 - a.z()) + ","
                + (5001 - a.x()) + "," + (100 - a.y()) + "," + (5000 - a.z()) + "]]}]}]}}}",
                java.nio.charset.StandardCharsets.UTF_8);

        EventoBoss ev = evento(h, "gt_arena");
        // bossId must match the piece file's bossId so this event picks up gt_arena's pieces.
        ev.bossId = "gt_arena";
        // Começa sem diário.
        Path diario = ArenaAbismo.diario(server);
        // Deleting any leftover journal first makes the existence check below meaningful.
        java.nio.file.Files.deleteIfExists(diario);

        // A peça grava o diário na hora e troca os blocos nos ticks seguintes.
        ArenaAbismo.peca(ev, 1, "laje", 1);
        // Immediately after the call the journal must already exist while the target is still the
        // original block: the journal is written before any block changes.
        h.m_246336_(java.nio.file.Files.isRegularFile(diario), "o diário vem antes do 1º bloco");
        h.m_246336_(fenda.m_8055_(alvo).m_60713_(net.minecraft.world.level.block.Blocks.f_50069_),
                "bloco mudou antes do passo");

        h.m_177425_()
         .m_177552_(() -> h.m_246336_(fenda.m_8055_(alvo).m_60795_()
                                      && fenda.m_8055_(alvo.m_122029_()).m_60795_(),
                 "a peça não aplicou"))
         .m_177562_(() -> {
             // The piece is now recorded as state 1.
             h.m_246336_(ArenaAbismo.estado(ev, 1, "laje") == 1, "estado");

             // Simula um reinício: esquece o estado e restaura o que ficou pendente no diário.
             ArenaAbismo.limpar();
             ArenaAbismo.restaurarPendentes(server);
             h.m_246336_(fenda.m_8055_(alvo).m_60713_(net.minecraft.world.level.block.Blocks.f_50069_)
                         && fenda.m_8055_(alvo.m_122029_())
                                 .m_60713_(net.minecraft.world.level.block.Blocks.f_152550_),
                     "a subida não restaurou");
             // A completed restore removes the journal.
             h.m_277053_(java.nio.file.Files.exists(diario), "diário ficou depois de restaurar");

             // O mesmo evento muda de novo.
             ArenaAbismo.peca(ev, 1, "laje", 1);
         })
         .m_177552_(() -> h.m_246336_(fenda.m_8055_(alvo).m_60795_(), "a peça não aplicou de novo"))
         .m_177562_(() -> ArenaAbismo.restaurar(ev))
         .m_177552_(() -> {
             // O fim do evento devolve o original.
             h.m_246336_(fenda.m_8055_(alvo).m_60713_(net.minecraft.world.level.block.Blocks.f_50069_),
                     "o fim do evento não restaurou");
             // Ending the event must also delete the journal it used.
             h.m_277053_(java.nio.file.Files.exists(diario), "diário ficou no fim do evento");
         })
         .m_177562_(() -> {
             // Removes the piece file even if it is already gone; a failed delete is ignored so
             // cleanup still runs.
             try { java.nio.file.Files.deleteIfExists(arq); } catch (java.io.IOException ignored) {}
             // An empty list because no players were created; null because the arena was already
             // restored above.
             fim(h, new ArrayList<>(), null);
         })
         .m_177543_();
    }

    // ===== persistência =====

    @GameTest(templateNamespace = "minecraft", template = "empty", batch = "sala_nbt", timeoutTicks = 60)
    public static void ancoraEVoltaDoDisco(GameTestHelper h) {
        // Checks that the anchor is written into the player's saved data, under ForgeData then
        // DragonMineZBossSala.
        List<ServerPlayer> js = new ArrayList<>();
        config(h, BASE);
        ServerPlayer p = jogador(h, js);
        // Sample anchor for event gt, front 2, with concrete position and flag values.
        SalaAncora.gravar(p.getPersistentData(),
                new SalaAncora.Dados("gt", 2, 3, "dragonminez:space", 1, 2, 3, 0f, 0f,
                        true, true, 0, 9L));
        // Serialises the whole player into a fresh tag, the way a save would.
        CompoundTag salvo = p.m_20240_(new CompoundTag());
        // Type 10 is the standard NBT compound tag id, so both the ForgeData entry and the nested
        // anchor entry must be compounds.
        h.m_246336_(salvo.m_128425_("ForgeData", 10)
                    && salvo.m_128469_("ForgeData").m_128425_("DragonMineZBossSala", 10),
                "não foi salva com o jogador");
        // The anchor is cleared before fim; no event is passed because none was created.
        SalaAncora.limpar(p.getPersistentData());
        fim(h, js, null);
        h.m_177412_();
    }
}
