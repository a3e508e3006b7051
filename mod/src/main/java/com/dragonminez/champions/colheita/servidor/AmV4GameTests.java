/*
 * Tests the v4 flow of the show against a simulated scene, one scenario per helper: the call-up
 * before the show, /amanhecer ir and cancelling, the 128 s fúria with its SALVA windows, the
 * Hands, the channel clash, the Shadows, and shows where v4 must stay idle. Every scenario calls
 * preparar first, then moves the scene clock tick by tick, sends presses through
 * AmV4Servidor.recebido and checks windows, teleports, light, damage and the per-world v4 data.
 * Events reach the test through the static AmV4Servidor.OBSERVADOR, which observar points at a
 * fresh list and each scenario sets back to null at its end. Each scenario runs at 50 ms per tick
 * and at 143 ms per tick, the slow run adding a single 2000 ms stall tick.
 */
package com.dragonminez.champions.colheita.servidor;

import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.colheita.amanhecer.v4.AmV4Calc;
import com.dragonminez.champions.colheita.amanhecer.v4.AmV4Config;
import com.dragonminez.champions.colheita.amanhecer.v4.AmV4Convocacao;
import com.dragonminez.champions.colheita.amanhecer.v4.AmV4Dados;
import com.dragonminez.champions.colheita.amanhecer.v4.AmV4Maos;
import com.dragonminez.champions.colheita.amanhecer.v4.AmV4Servidor;
import com.dragonminez.champions.colheita.amanhecer.v4.AmV4Sombras;
import com.dragonminez.champions.colheita.comum.AmCombateCalc;
import com.dragonminez.champions.colheita.comum.AmanhecerCalc;
import com.dragonminez.champions.colheita.rede.AmanhecerC2S;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * GameTests do Amanhecer v4: a convocação, o /amanhecer ir e o cancelamento, a
 * fúria de 128 s com a SALVA em cena, as Mãos, o choque de canalizações, as
 * Sombras e o show da v3 (onde o v4 não age).
 */
@GameTestHolder(AmV4GameTests.NS)
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AmV4GameTests {
    /**
     * Used both as the holder namespace and as the template namespace of every test below, all of
     * which use the "empty" template.
     */
    static final String NS = "dragonminez_amanhecer";
    /**
     * Loop length in seconds; the checks multiply it by 1000 for milliseconds, so 9 * C * 1000
     * rounds to 15429 ms and 12 * C * 1000 rounds to 20571 ms.
     */
    static final double C = 1.7142857142857142;

    private AmV4GameTests() {}

    @SubscribeEvent
    public static void registrar(RegisterGameTestsEvent e) {
        // Hands the whole class to the registration event, so each @GameTest method in it is
        // offered to the framework.
        e.register(AmV4GameTests.class);
    }

    /** Show v4 mínimo, com os blocos e os sobrepostos que os testes usam. */
    static AmShow showV4() {
        // The show is built as JSON and parsed by AmShow.ler, so the tests exercise the same
        // reader as a show loaded from disk.
        JsonObject raiz = new JsonObject();
        raiz.addProperty("id", "amanhecer_teste_v4");
        raiz.addProperty("versao", 4);
        raiz.addProperty("hash", "teste_servidor_v4");
        JsonObject blocos = new JsonObject();
        // "cena" blocks get a fixed length in the third argument; "jogo" blocks pass -1 there and
        // a value in the fourth argument instead.
        AmanhecerGameTests.bloco(blocos, "abertura", "cena", 160.0, -1, 60.0);
        AmanhecerGameTests.bloco(blocos, "guardiao1", "jogo", -1, 240.0, 0.0);
        AmanhecerGameTests.bloco(blocos, "batida1", "cena", 34.0, -1, 0.0);
        AmanhecerGameTests.bloco(blocos, "guardiao2", "jogo", -1, 240.0, 0.0);
        AmanhecerGameTests.bloco(blocos, "furia", "cena", 128.0, -1, 0.0);
        AmanhecerGameTests.bloco(blocos, "aurora", "jogo", -1, 420.0, 0.0);
        AmanhecerGameTests.bloco(blocos, "amanhecer", "cena", 118.0, -1, 0.0);
        AmanhecerGameTests.bloco(blocos, "viagem", "cena", 120.0, -1, 0.0);
        AmanhecerGameTests.bloco(blocos, "geada", "cena", 52.0, -1, 0.0);
        // Seven overlays share a flat 8 s length; the two below get lengths that match the timing
        // checks in maos and sombras.
        for (String g : new String[]{"luta1_75", "luta1_25", "luta2_75", "luta2_50", "luta2_25",
                "corrente3", "aurora_75"})
            AmanhecerGameTests.bloco(blocos, g, "sobreposto", 8, -1, 0.0);
        // 20.571… s equals 12 * C, the same twelve loops that sombras expects between c0 and the
        // fall.
        AmanhecerGameTests.bloco(blocos, "luta1_50", "sobreposto", 20.57142857142857, -1, 0.0);
        // 15.428… s equals 9 * C, the same nine loops that maos uses for the end of the domain.
        AmanhecerGameTests.bloco(blocos, "aurora_25", "sobreposto", 15.428571428571427, -1, 0.0);
        raiz.add("blocos", blocos);
        return AmShow.ler(new StringReader(raiz.toString()), false);
    }

    static AmanhecerGameTests.Cena preparar(AmanhecerGameTests.Cena c) {
        // The show is installed before anything else so that the cleared services below start
        // against the v4 timeline.
        AmShow.usar(showV4());
        AmCombateConfig k = AmanhecerConfig.get().combate;
        // The first automatic SALVA and Rei are pushed 9999 s out so they cannot fire inside any
        // window a test measures; the change is made on the shared config object and is not undone
        // here.
        k.salva.primeiraSegundos = 9999;
        k.salva.primeiraAuroraSegundos = 9999;
        k.rei.primeiraSegundos = 9999;
        // Both the v3 combat state and the v4 server state are cleared, and the world's v4 data is
        // zeroed, so no window or flag from an earlier test carries over.
        AmCombate.limpar();
        AmV4Servidor.limpar();
        AmV4Dados.de(c.s).zerar();
        // Returns the same scene so callers can chain it.
        return c;
    }

    static AmV4Dados v4(AmanhecerGameTests.Cena c) {
        // Looked up again on each call; tests call v4(c) after ticking instead of keeping an old
        // reference.
        return AmV4Dados.de(c.s);
    }

    static List<Object[]> observar() {
        List<Object[]> l = new ArrayList<>();
        // Only one observer exists at a time, so a later call replaces the earlier list. Each
        // event is an Object[] whose first element is its type string.
        AmV4Servidor.OBSERVADOR = l::add;
        return l;
    }

    static long contar(List<Object[]> l, String tipo) {
        // Counts events by the type in slot 0; for example, fúria expects four "janela_fim"
        // entries, one per window.
        return l.stream().filter(o -> tipo.equals(o[0])).count();
    }

    /** Manda um aperto com o carimbo dado e diz se ele contou. */
    static boolean apertar(ServerPlayer p, int tipo, String id, long carimbo) {
        // Success is judged by the sum of both counters growing, so a type-3 press and a type-4
        // jump are both detected with one check. The stamp is the client time and may differ from
        // c.ms, which lets tests send early, late or future stamps.
        long antes = AmV4Servidor.apertos + AmV4Servidor.esquivas;
        AmV4Servidor.recebido(p, new AmanhecerC2S(tipo, id, carimbo));
        return (AmV4Servidor.apertos + AmV4Servidor.esquivas) > antes;
    }

    /** Anda os tiques até o carimbo e só então aperta. */
    static boolean apertarEm(AmanhecerGameTests.Cena c, ServerPlayer p, int tipo, String id, long carimbo) {
        while (c.ms < carimbo) c.tique();
        // With 143 ms ticks the clock can overshoot the stamp by up to one tick, but the press
        // still carries the requested stamp, not c.ms.
        return apertar(p, tipo, id, carimbo);
    }

    static AmV4Servidor.Janela janela(String id) {
        // Linear scan over the live windows; returns the first with a matching id, or null once a
        // window is gone.
        for (AmV4Servidor.Janela j : AmV4Servidor.JANELAS.values())
            if (j.id.equals(id)) return j;
        return null;
    }

    /** Anda até a janela resolver ou o limite (em segundos) passar. */
    static void ateResolver(AmanhecerGameTests.Cena c, AmV4Servidor.Janela j, double limite) {
        // The limit is in seconds, so 6 gives 6000 ms; the loop stops as soon as the window
        // resolves, and callers check resolvida themselves because hitting the limit is not an
        // error here.
        long fim = c.ms + Math.round(limite * 1000);
        while (!j.resolvida && c.ms < fim) c.tique();
    }

    // =================================================================
    // CONVOCAÇÃO
    // =================================================================

    static void convocacao(AmanhecerGameTests.Cena c, long passo, boolean engasgo, int nFora) {
        // Runs the call-up with nFora players outside the plaza and the scene's own three players
        // inside it, at passo ms per tick and with an optional stall right after the first wave's
        // teleport.
        var h = c.h;
        preparar(c);
        c.passo = passo;
        List<ServerPlayer> fora = new ArrayList<>();
        for (int i = 0; i < nFora; i++)
            fora.add(c.entrar(null, c.mundo, AmanhecerGameTests.Cena.chao(c.mundo, 20500.5 + (i % 5), 20500.5 + (i / 5))));
        Set<UUID> naPraca = new HashSet<>();
        // The scene's first three players are the ones already in the plaza, and they must never
        // be called up or teleported.
        for (int i = 0; i < 3; i++) naPraca.add(c.jog.get(i).m_20148_());
        List<Object[]> ev = observar();
        // T is set 100 s ahead so the schedule passes through T−90 and T−60 within the test.
        long t0 = c.ms + 100_000;
        // An empty string means the schedule was accepted; any other text is the reason it was
        // refused.
        String r = AmanhecerServico.agendar(c.s, t0, "teste");
        h.m_246336_(r.isEmpty(), "não agendou: " + r);
        c.por(1.0);
        h.m_246336_(c.etapa() == AmanhecerServico.Etapa.CONVOCACAO, "não entrou na convocação: " + c.etapa());
        // Ninguém é puxado antes de T−90.
        while (c.ms < t0 - 90_000 - 300) c.tique();
        // The loop above stopped 300 ms short of T−90, so this checks that nothing was pulled
        // early without a tick crossing that mark.
        h.m_246336_(!v4(c).puxouGeral && AmV4Convocacao.CONV.isEmpty(), "puxou antes de T−90");
        // Anda até a convocação geral sair (no máximo até T−85).
        while (!v4(c).puxouGeral && c.ms < t0 - 85_000) c.tique();
        // After the loop the general pull must have happened by T−85, and it must cover exactly
        // the outside players.
        AmV4Dados v = v4(c);
        h.m_246336_(v.puxouGeral && v.geralN == nFora, "a convocação geral: " + v.puxouGeral + " n=" + v.geralN);
        AmV4Config.Convocacao k = AmV4Servidor.cfg().convocacao;
        // The general pull's first epoch is T−90000, its first rift opens 4000 ms later at
        // T−86000, and the wave step comes from the config.
        h.m_246336_(v.geralNasce == t0 - 90_000 && v.geralAbre == t0 - 86_000
                        && v.geralPasso == k.ondaIntervaloMs,
                "a 1ª época / a 1ª fenda / o passo: " + (v.geralNasce - t0) + " / "
                        + (v.geralAbre - t0) + " / " + v.geralPasso);
        // A copy is taken so later changes to CONV during the test don't alter what is checked
        // here.
        Map<UUID, AmV4Convocacao.Conv> conv = new HashMap<>(AmV4Convocacao.CONV);
        for (ServerPlayer p : fora) {
            AmV4Convocacao.Conv x = conv.get(p.m_20148_());
            h.m_246336_(x != null && "geral".equals(x.tipo) && x.assento != null,
                    "sem a época de " + p.m_36316_().getName());
            // A onda é vaga/tamanho e cada onda nasce um intervalo depois da anterior.
            h.m_246336_(x.nasce == t0 - 90_000 + (long) x.onda * k.ondaIntervaloMs
                            && x.onda == x.vaga / k.ondaTamanho
                            && x.onda < AmV4Calc.ondas(nFora, k.ondaTamanho)
                            && x.n == nFora && x.vaga >= 0 && x.vaga < nFora,
                    "a onda/época: onda " + x.onda + " e " + (x.nasce - t0) + " vaga " + x.vaga);
            // Per-player timeline relative to nasce: rift at +4000, tunnel at +7000, teleport at
            // +7500 and exit at +11000, so the teleport always falls inside the tunnel.
            h.m_246336_(x.abre == x.nasce + 4_000 && x.tunel == x.nasce + 7_000
                            && x.tele == x.nasce + 7_500 && x.tele > x.tunel
                            && x.sai == x.nasce + 11_000,
                    "o teleporte não está DENTRO do túnel");
        }
        for (UUID u : naPraca)
            h.m_246336_(!conv.containsKey(u), "quem estava na praça foi convocado");
        // The stall tick starts at T−82400, 100 ms after the first wave's teleport at T−82500, so
        // later waves must recover from a 2 s gap.
        if (engasgo) { // o engasgo logo depois do teleporte da 1ª onda
            while (c.ms < t0 - 90_000 + 7_600) c.tique();
            c.tique(2_000);
        }
        while (c.ms < t0 - 60_000 + 1_000) c.tique();
        h.m_246336_(c.etapa() == AmanhecerServico.Etapa.ABERTURA, "não abriu: " + c.etapa());
        // Conta as idas da convocação por jogador.
        Map<UUID, Integer> vezes = new HashMap<>();
        Map<UUID, Long> quando = new HashMap<>();
        for (Object[] o : c.teleportes) {
            // Only records whose reason starts with the call-up prefix count; slot 0 is the
            // player, slot 2 the reason and slot 3 the time.
            if (!((String) o[2]).startsWith("atrasada:v4conv:")) continue; // só as idas da convocação
            vezes.merge((UUID) o[0], 1, Integer::sum);
            // Keeps the last time per player, which is enough because each player must appear only
            // once.
            quando.put((UUID) o[0], (Long) o[3]);
        }
        for (ServerPlayer jogador : fora) {
            UUID u = jogador.m_20148_();
            // The player object is looked up again by UUID, and that current object is the one
            // whose position is checked.
            ServerPlayer p = c.online(u);
            AmV4Convocacao.Conv x = conv.get(u);
            h.m_246336_(vezes.getOrDefault(u, 0) == 1,
                    "na convocação alguém ficou de fora ou foi duas vezes: " + vezes.getOrDefault(u, 0));
            // Nunca antes do túnel, nunca tarde.
            long t = quando.get(u);
            // A 1 ms slack is allowed before the teleport epoch.
            h.m_246336_(t >= x.tele - 1, "um teleporte saiu antes do túnel: " + (t - x.tele) + " ms");
            // Lateness may reach 400 ms at normal speed and 3000 ms with the stall, which covers
            // the 2000 ms tick plus 143 ms steps.
            h.m_246336_(t - x.tele <= (engasgo ? 3_000 : 400),
                    "um teleporte saiu tarde demais: " + (t - x.tele) + " ms");
            h.m_246336_(c.emLugar(p, AmanhecerCalc.Lugar.PRACA),
                    "não chegou à praça: " + p.m_9236_().m_46472_().m_135782_() + " " + p.m_20183_());
            // Only the horizontal distance is checked; a squared distance under 1 means within one
            // block of the seat.
            double dx = p.m_20185_() - x.assento[0], dz = p.m_20189_() - x.assento[2];
            h.m_246336_(dx * dx + dz * dz < 1.0,
                    "não pousou no assento: " + Math.sqrt(dx * dx + dz * dz));
            // The return anchor lives in the player's persistent data and must name the world the
            // player came from.
            CompoundTag a = p.getPersistentData().m_128469_("DragonMineZAmanhecerV4").m_128469_("Ancora");
            h.m_246336_(!a.m_128456_() && a.m_128461_("Dim").equals(c.mundo.m_46472_().m_135782_().toString()),
                    "a âncora da volta não foi gravada");
        }
        for (UUID u : naPraca)
            h.m_246336_(!vezes.containsKey(u), "quem estava na praça foi teleportado");
        // O teto de teleportes por tique e os eventos.
        h.m_246336_(AmanhecerServico.FILA.maxNoTique <= k.porTique,
                "mais de " + k.porTique + " teleportes num tique: " + AmanhecerServico.FILA.maxNoTique);
        h.m_246336_(AmV4Convocacao.chuvas > 0, "a chuva de guerreiros não saiu");
        // The general pull event must appear once even though the loop above keeps ticking while
        // it is pending.
        h.m_246336_(contar(ev, "geral") == 1, "a convocação geral saiu " + contar(ev, "geral") + " vezes");
        // Quem entra depois da convocação ganha a fenda curta e chega à praça.
        ServerPlayer novo = c.entrar(null, c.mundo, AmanhecerGameTests.Cena.chao(c.mundo, 20510.5, 20510.5));
        // A player who joins after the general pull has six seconds to get a short rift and reach
        // the plaza.
        c.por(6.0);
        AmV4Convocacao.Conv xn = AmV4Convocacao.CONV.get(novo.m_20148_());
        h.m_246336_(xn != null && "curta".equals(xn.tipo), "a entrada atrasada não ganhou a fenda curta");
        h.m_246336_(c.emLugar(c.online(novo.m_20148_()), AmanhecerCalc.Lugar.PRACA),
                "a entrada atrasada não chegou à praça");
        // Ninguém é teleportado duas vezes na mesma janela.
        Map<String, Set<UUID>> porJanela = new HashMap<>();
        // Set.add returns false on a repeat, so a second teleport of one player under the same
        // reason key fails here.
        for (Object[] o : c.teleportes)
            h.m_246336_(porJanela.computeIfAbsent((String) o[2], chave -> new HashSet<>()).add((UUID) o[0]),
                    "duas vezes na janela " + o[2]);
        AmV4Servidor.OBSERVADOR = null;
        // Reports the tick rate, stall flag, teleport count, busiest tick and worst lateness for
        // runs compared by hand.
        ColheitaConfig.LOG.info("[Amanhecer/v4] GameTest convocação ({} ms/tick{}): {} teleports, "
                        + "worst tick {}, worst late {} ms",
                passo, engasgo ? ", stall" : "", c.teleportes.size(),
                AmanhecerServico.FILA.maxNoTique, AmV4Convocacao.piorAtrasoMs);
    }

    /**
     * 20 outside players at 50 ms per tick (20 ticks per second) with no stall.
     */
    @GameTest(templateNamespace = NS, template = "empty", batch = "v4_conv20", timeoutTicks = 400)
    public static void v4Convocacao20(GameTestHelper h) {
        AmanhecerGameTests.rodar(h, 3, true, c -> convocacao(c, 50, false, 20));
    }

    @GameTest(templateNamespace = NS, template = "empty", batch = "v4_conv7", timeoutTicks = 400)
    public static void v4Convocacao7Engasgo(GameTestHelper h) {
        // Same 20 players at 143 ms per tick with the 2000 ms stall.
        AmanhecerGameTests.rodar(h, 3, true, c -> convocacao(c, 143, true, 20));
    }

    /** 100 jogadores fora da praça, a 7 tiques/s e com engasgo. */
    @GameTest(templateNamespace = NS, template = "empty", batch = "v4_conv100", timeoutTicks = 400)
    public static void v4Convocacao100a7Engasgo(GameTestHelper h) {
        // Scales the stalled run to 100 outside players to load the per-tick teleport cap.
        AmanhecerGameTests.rodar(h, 3, true, c -> convocacao(c, 143, true, 100));
    }

    // =================================================================
    // /AMANHECER IR e o cancelamento da convocação
    // =================================================================

    @GameTest(templateNamespace = NS, template = "empty", batch = "v4_conv_ir", timeoutTicks = 400)
    public static void v4IrECancelar(GameTestHelper h) {
        // Two players are in the plaza and twelve stand outside in rows of four, three blocks
        // apart; each start point is kept to check the return after cancelling.
        AmanhecerGameTests.rodar(h, 2, true, c -> {
            preparar(c);
            List<ServerPlayer> fora = new ArrayList<>();
            Map<UUID, Vec3> origem = new HashMap<>();
            for (int i = 0; i < 12; i++) {
                Vec3 o = AmanhecerGameTests.Cena.chao(c.mundo, 20600.5 + (i % 4) * 3, 20600.5 + (i / 4) * 3);
                ServerPlayer p = c.entrar(null, c.mundo, o);
                fora.add(p);
                origem.put(p.m_20148_(), o);
            }
            // T is 110 s ahead, so an /ir sent one second in teleports at about T−101200, before
            // the general pull at T−90000.
            long t0 = c.ms + 110_000;
            String r = AmanhecerServico.agendar(c.s, t0, "teste");
            h.m_246336_(r.isEmpty(), "não agendou: " + r);
            c.por(1.0);
            h.m_246336_(c.etapa() == AmanhecerServico.Etapa.CONVOCACAO, "não entrou na convocação: " + c.etapa());
            ServerPlayer quem = fora.get(0);
            long agora = c.ms;
            r = AmanhecerServico.ir(quem);
            h.m_246336_(r.isEmpty(), "o /amanhecer ir: " + r);
            AmV4Convocacao.Conv ir = AmV4Convocacao.conv(quem.m_20148_());
            // An /ir rift starts 300 ms after the request and then follows the same
            // +4000/+7000/+7500/+11000 offsets as the general pull.
            h.m_246336_(ir != null && "ir".equals(ir.tipo)
                            && ir.nasce == agora + 300 && ir.abre == ir.nasce + 4_000
                            && ir.tunel == ir.nasce + 7_000 && ir.tele == ir.nasce + 7_500
                            && ir.sai == ir.nasce + 11_000,
                    "as épocas do /amanhecer ir: "
                            + (ir == null ? "-" : ir.tipo + " " + (ir.nasce - agora) + " " + (ir.tele - ir.nasce)));
            // Pedir de novo não muda a fenda: a primeira época é a que manda.
            h.m_246336_(AmanhecerServico.ir(quem).isEmpty()
                            && AmV4Convocacao.conv(quem.m_20148_()) == ir,
                    "apertar de novo mudou a fenda");
            // Ele chega à praça no teleporte da fenda dele.
            while (c.ms < ir.tele + 200) c.tique();
            // Ticks run to 200 ms past the teleport before the position check.
            h.m_246336_(c.emLugar(c.online(quem.m_20148_()), AmanhecerCalc.Lugar.PRACA),
                    "o /amanhecer ir não levou à praça");
            // A geral puxa só os outros 11; quem já foi não é puxado de novo.
            while (!v4(c).puxouGeral && c.ms < t0 - 85_000) c.tique();
            // Only 11 are pulled because the /ir player already has a rift and is skipped.
            h.m_246336_(v4(c).geralN == 11, "a convocação geral: n=" + v4(c).geralN);
            h.m_246336_(AmV4Convocacao.conv(quem.m_20148_()) == ir,
                    "a geral puxou de novo quem já tinha ido");
            // Até logo depois do teleporte da 1ª onda.
            while (c.ms < t0 - 90_000 + 7_500 + 100) c.tique();
            Set<UUID> levados = new HashSet<>();
            for (Object[] o : c.teleportes) levados.add((UUID) o[0]);
            // Nine distinct players have moved: the /ir player plus the general pull's first wave,
            // so the test expects a first wave of eight.
            h.m_246336_(levados.size() == 9, "levados antes do cancelamento (a 1ª onda + o /ir): "
                    + levados.size());
            // Cancelado: nada mais sai da fila e os levados voltam para onde estavam.
            int antes = c.teleportes.size();
            r = AmanhecerServico.cancelar(c.s);
            h.m_246336_(r.isEmpty(), "o cancelamento: " + r);
            c.por(3.0);
            // Three seconds after cancelling, no queued teleport has gone out.
            h.m_246336_(c.teleportes.size() == antes, "um teleporte da fila saiu depois do cancelamento");
            // Every one of the nine moved players is sent back; the three others never moved.
            h.m_246336_(AmV4Convocacao.devolvidos == 9, "devolvidos: " + AmV4Convocacao.devolvidos);
            for (ServerPlayer jogador : fora) {
                ServerPlayer p = c.online(jogador.m_20148_());
                Vec3 o = origem.get(p.m_20148_());
                // Each player must be back in the scene world within two blocks of the start point
                // (squared distance under 4).
                h.m_246336_(p.m_9236_() == c.mundo && p.m_20182_().m_82557_(o) < 4,
                        "não voltou para onde estava: " + p.m_9236_().m_46472_().m_135782_() + " "
                                + p.m_20183_());
                // The anchor must be gone for the players who were moved; those who never moved
                // pass trivially.
                h.m_246336_(p.getPersistentData().m_128469_("DragonMineZAmanhecerV4")
                                .m_128469_("Ancora").m_128456_() || !levados.contains(p.m_20148_()),
                        "a âncora ficou depois da volta");
            }
            // Cancelling also clears the general flag and the call-up table, so a new schedule
            // starts from zero.
            h.m_246336_(!v4(c).puxouGeral && AmV4Convocacao.CONV.isEmpty(), "a memória da convocação não zerou");
        });
    }

    // =================================================================
    // FÚRIA 128 s + SALVA EM CENA
    // =================================================================

    static void furia(AmanhecerGameTests.Cena c, long passo, boolean engasgo) {
        // Jumps straight into the fúria stage and checks its SALVA windows, the lights they switch
        // on, the Rei light and the exact 128 s length.
        var h = c.h;
        preparar(c);
        c.passo = passo;
        String r = AmanhecerServico.forcar(c.s, "furia");
        h.m_246336_(r.isEmpty(), r);
        AmanhecerDados d = c.d();
        // Fúria start time; every window edge and the Aurora start are checked against it.
        long furiaMs = d.etapaInicioMs;
        c.por(2.0);
        List<Object[]> ev = observar();
        // Guarda a ficha de cada um: a SALVA em cena não pode mexer nela.
        Map<UUID, double[]> fichas = new HashMap<>();
        for (ServerPlayer p : c.jog) {
            AmanhecerDados.Ficha f = d.fichaComOrdem(p.m_20148_());
            fichas.put(p.m_20148_(), new double[]{f.golpes, f.lumes});
        }
        List<ServerPlayer> ps = new ArrayList<>();
        // Current player objects are fetched by UUID; the presses below are sent from these.
        for (ServerPlayer p : c.jog) ps.add(c.online(p.m_20148_()));
        // A janela da corrente II nasce com a fúria.
        AmV4Servidor.Janela j = janela("corrente2");
        // corrente2 opens 1600 ms after the fúria starts and closes at 4000 ms.
        h.m_246336_(j != null && j.de == furiaMs + 1_600 && j.ate == furiaMs + 4_000,
                "a janela da corrente II não nasceu com a fúria");
        // A stamp 600 ms before the window opens is refused.
        h.m_246336_(!apertar(ps.get(0), 3, "corrente2", j.de - 600), "um aperto antes da janela entrou");
        // Cada aperto no seu tique.
        for (int i = 0; i < 5; i++)
            h.m_246336_(apertarEm(c, ps.get(i), 3, "corrente2", j.de + 200 + i * 150), "o aperto " + i + " não entrou");
        // A second press from a player who already counted is refused.
        h.m_246336_(!apertar(ps.get(0), 3, "corrente2", c.ms), "um aperto repetido contou de novo");
        // A stamp 900 ms ahead of the server clock is refused.
        h.m_246336_(!apertar(ps.get(5), 3, "corrente2", c.ms + 900), "um carimbo do futuro entrou");
        // A SALVA em cena não confere área: um jogador longe da praça também entra.
        ServerPlayer longe = ps.get(6);
        // The player is moved 120 and 40 blocks away in the event world; the press must still
        // count because this SALVA checks no area.
        longe.m_8999_(c.evento, c.c.f_82479_ + 120, c.c.f_82480_, c.c.f_82481_ + 40, 0, 0);
        h.m_246336_(apertar(longe, 3, "corrente2", c.ms),
                "um jogador do mapa, longe da praça, não entrou (a SALVA em cena não confere área)");
        if (engasgo) { // o engasgo perto do fim: o aperto segurado entra no tique que volta
            while (c.ms < j.ate - 150) c.tique();
            // The stall tick starts 150 ms before the window closes, so the clock jumps past ate
            // in one step.
            c.tique(2_000);
            h.m_246336_(!j.resolvida, "resolveu no tique do engasgo");
            // Stamped 80 ms before the close and arriving after the stall, this press must still
            // count because the window did not resolve in the stall tick.
            h.m_246336_(apertar(ps.get(7), 3, "corrente2", j.ate - 80),
                    "o aperto segurado pelo engasgo não entrou");
        }
        ateResolver(c, j, 6);
        // Five plaza presses plus the distant player make 6; the stalled run adds the held press
        // for 7.
        h.m_246336_(j.resolvida && j.part.size() == (engasgo ? 7 : 6),
                "a resolução da corrente II: " + j.resolvida + " n=" + j.part.size());
        // After resolution even a stamp inside the window is refused.
        h.m_246336_(!apertar(ps.get(8), 3, "corrente2", j.ate - 50), "um aperto depois da resolução entrou");
        // corrente2 sets bit 4 in the victory mask.
        h.m_246336_((v4(c).vitorias & 4) != 0, "a corrente II não acendeu a luz dela");
        // As outras janelas da fúria.
        for (String id : new String[]{"palma", "meianoite", "elo"}) {
            // Each of the other three fúria windows gets three presses, 200 ms apart from de +
            // 100.
            AmV4Servidor.Janela x = janela(id);
            h.m_246336_(x != null, "a janela " + id + " não nasceu com a fúria de 128 s");
            for (int i = 0; i < 3; i++)
                h.m_246336_(apertarEm(c, ps.get(i), 3, id, x.de + 100 + i * 200), id + ": o aperto " + i);
            ateResolver(c, x, 6);
            h.m_246336_(x.resolvida && x.part.size() == 3, id + ": " + x.part.size());
        }
        // Four windows in total, so a window resolving twice would push the count over 4.
        h.m_246336_(contar(ev, "janela_fim") == 4, "uma janela resolveu mais de uma vez: "
                + contar(ev, "janela_fim"));
        AmV4Dados v = v4(c);
        // Victory bit 8 and entalhe bits 2 and 4 (mask 6) must be set for the first player.
        h.m_246336_((v.vitorias & 8) != 0 && (v.de(ps.get(0).m_20148_()).entalhes & 6) == 6,
                "a vela do XII / os entalhes da meia-noite e do sol");
        // The first player pressed in all four windows, so the personal salvas count is 4.
        h.m_246336_(v.de(ps.get(0).m_20148_()).salvas == 4,
                "o portador: salvas " + v.de(ps.get(0).m_20148_()).salvas);
        // A luz do Rei (90,9 s) e o fim da fúria.
        c.ateT(90);
        // The stall lands between 90 s and 91.5 s, around the Rei mark.
        if (engasgo) c.tique(2_000);
        c.ateT(91.5);
        // The Rei at 90.9 s sets bit 16.
        h.m_246336_((v.vitorias & 16) != 0, "o Rei puxado (90,9) não acendeu a luz");
        // Waits up to 40 s of scene time for the Aurora.
        h.m_246336_(c.ate(AmanhecerServico.Etapa.AURORA, 40), "a fúria não acabou: " + c.etapa() + " t=" + c.t());
        // The Aurora must start exactly 128000 ms after the fúria, even when a stall tick
        // straddled the boundary.
        h.m_246336_(d.etapaInicioMs == furiaMs + 128_000,
                "a Aurora não começou no fim exato da fúria de 128 s: " + (d.etapaInicioMs - furiaMs));
        for (ServerPlayer p : c.jog) {
            AmanhecerDados.Ficha f = d.fichas.get(p.m_20148_());
            double[] a = fichas.get(p.m_20148_());
            // Golpes and lumes must equal the saved values exactly; a missing record also fails.
            h.m_246336_(f != null && f.golpes == a[0] && f.lumes == a[1],
                    "a SALVA em cena mexeu na ficha dos prêmios");
        }
        AmV4Servidor.OBSERVADOR = null;
    }

    /**
     * Ten players at 50 ms per tick.
     */
    @GameTest(templateNamespace = NS, template = "empty", batch = "v4_furia20", timeoutTicks = 400)
    public static void v4Furia128Salva20(GameTestHelper h) {
        AmanhecerGameTests.rodar(h, 10, true, c -> furia(c, 50, false));
    }

    @GameTest(templateNamespace = NS, template = "empty", batch = "v4_furia7", timeoutTicks = 400)
    public static void v4Furia128Salva7Engasgo(GameTestHelper h) {
        // Ten players at 143 ms per tick with stalls in corrente2 and near the Rei mark.
        AmanhecerGameTests.rodar(h, 10, true, c -> furia(c, 143, true));
    }

    // =================================================================
    // AURORA — MÃOS DE DEUS: o domínio, o sopro e a salva
    // =================================================================

    static void maos(AmanhecerGameTests.Cena c, long passo, boolean engasgo) {
        // Forces the Aurora and walks the Hands domain, its jump window (sopro), its SALVA and
        // what must not happen around them.
        var h = c.h;
        preparar(c);
        c.passo = passo;
        String r = AmanhecerServico.forcar(c.s, "aurora");
        h.m_246336_(r.isEmpty(), r);
        AmanhecerDados d = c.d();
        c.por(2.1);
        Vec3 arena = AmanhecerLugares.arenaAurora();
        // Gathers the players within five blocks of the Aurora arena; the rest of the scenario
        // uses this list.
        List<ServerPlayer> ps = AmCombateGameTests.juntar(c, arena, 5.0);
        Map<UUID, Double> lumesFicha = new HashMap<>();
        // Record lumes are saved so the SALVA in the Hands can be shown not to reach the record.
        for (ServerPlayer p : ps) lumesFicha.put(p.m_20148_(), d.fichaComOrdem(p.m_20148_()).lumes);
        List<Object[]> ev = observar();
        // (um) O domínio cai na próxima cabeça do laço da Aurora.
        d.metaLumes = 100_000;
        // With a goal of 100 000, lumes of 26 000 is the level the test uses to get aurora_25
        // scheduled.
        d.lumes = 26_000;
        long dispara = c.ms;
        while (!d.sobrepostos.containsKey("aurora_25") && c.ms < dispara + 2_000) c.tique();
        // The overlay's value is the epoch it is scheduled for, not the time it was triggered.
        long ep = d.sobrepostos.get("aurora_25");
        // The epoch is the next loop head: at least 140 ms ahead and at most one loop (1714 ms)
        // plus 160 ms.
        h.m_246336_(ep - c.ms >= 140 && ep - c.ms <= Math.round(C * 1000) + 160,
                "o domínio não caiu na próxima cabeça: " + (ep - c.ms) + " ms");
        // A época do domínio fica na grade do laço, contada do início da etapa.
        double k = (ep - d.etapaInicioMs) / 1714.2857142857142;
        // The epoch, counted from the stage start, must be a whole number of loops; for example
        // 17143 ms gives k ≈ 10.0002, within 0.001.
        h.m_246336_(Math.abs(k - Math.round(k)) < 0.001,
                "a época do domínio fora da grade do laço da Aurora: " + k);
        // The domain ends nine loops after the epoch, ep + 15429 ms, matching the aurora_25
        // length.
        long fim = ep + Math.round(9 * C * 1000);
        // The Rei's next punch and next night are both pushed to at least the domain end.
        h.m_246336_(AmanhecerServico.proximoPunho >= fim && AmanhecerServico.proximaNoite >= fim,
                "o Rei vai socar dentro do domínio");
        // Lumes of 34 000 and a SALVA due now would set off the 33 % mark and the PD SALVA outside
        // the domain; inside it neither may fire.
        d.lumes = 34_000;
        AmCombate.proximaSalva = c.ms; // a salva do PD já vencida
        if (engasgo) { // o engasgo no meio do domínio
            while (c.ms < ep + 3_000) c.tique();
            c.tique(2_000);
        }
        while (c.ms < ep + 6_000) c.tique();
        // At ep + 6000 no mark has fired and no combat window is open.
        h.m_246336_(AmCombate.marcosN == 0 && AmCombate.janela == null,
                "o 33% ou a salva do PD saíram dentro do domínio");
        h.m_246336_(AmanhecerServico.GOLPES.stream()
                        .noneMatch(g -> "punho".equals(g.tipo()) || "noite".equals(g.tipo())),
                "um punho do Rei no domínio");
        // (dois) O sopro: o pulo na janela livra do empurrão.
        ServerPlayer a = ps.get(0), b = ps.get(1);
        AmV4Servidor.Janela sopro = janela("maos_sopro");
        // The sopro window opens at ep + 6857 (four loops, 6857.1 ms) and its impact falls at ep +
        // 8571 (five loops).
        h.m_246336_(sopro != null && sopro.de == ep + 6_857 && sopro.impacto == ep + 8_571,
                "a janela do sopro");
        // A jump stamped 700 ms before the window is refused.
        h.m_246336_(!apertar(a, 4, "maos_sopro", sopro.de - 700), "um pulo antes do sopro valeu");
        h.m_246336_(apertarEm(c, a, 4, "maos_sopro", sopro.de + 600), "o pulo no sopro não entrou");
        float vidaB = b.m_21223_();
        // Both players start with zero velocity so the push shows up in the vertical component
        // alone.
        a.m_20256_(Vec3.f_82478_);
        b.m_20256_(Vec3.f_82478_);
        if (engasgo) { // o engasgo logo antes do impacto
            while (c.ms < sopro.impacto - 100) c.tique();
            c.tique(2_000);
        }
        while (!sopro.resolvida && c.ms < sopro.impacto + 3_000) c.tique();
        // The sopro must resolve within 300 ms of the impact, or 2300 ms when a 2000 ms stall tick
        // came just before it.
        h.m_246336_(sopro.resolvida && sopro.resolvidaMs - sopro.impacto <= (engasgo ? 2_300 : 300),
                "o sopro não saiu no impacto: " + (sopro.resolvidaMs - sopro.impacto));
        // B, who did not jump, is thrown up faster than 0.3 per tick; A, who jumped, stays below
        // that.
        h.m_246336_(b.m_20184_().f_82480_ > 0.3 && a.m_20184_().f_82480_ < 0.3,
                "o empurrão do sopro: B " + b.m_20184_() + " A " + a.m_20184_());
        // The push does no damage; B's health is compared exactly.
        h.m_246336_(b.m_21223_() == vidaB, "o sopro fez dano");
        // The jump counts as one dodge for A, and the jump window ends once.
        h.m_246336_(contar(ev, "pulo_fim") == 1 && v4(c).de(a.m_20148_()).esquivas == 1,
                "o sopro resolveu " + contar(ev, "pulo_fim") + " vezes");
        // (três) A salva nas mãos vale 1,5× na luz e não vai para a ficha.
        AmV4Servidor.Janela salva = janela("maos_salva");
        double antes = d.lumes;
        // Three presses, 300 ms apart, starting 200 ms into the window.
        for (int i = 0; i < 3; i++) h.m_246336_(apertarEm(c, ps.get(i), 3, "maos_salva",
                salva.de + 200 + i * 300), "a salva nas mãos " + i);
        ateResolver(c, salva, 5);
        // Expected light from the shared formula: three participants, the 1.5 multiplier, the
        // current goal and 0.04; 8 lumes of slack allowed.
        double luz = AmCombateCalc.lumes(3, 1.5, d.metaLumes, 0.04);
        h.m_246336_(Math.abs(d.lumes - antes - luz) < 8,
                "a luz da salva nas mãos: " + (d.lumes - antes) + " (esperado ≈ " + luz + ")");
        // Each player's record lumes may drift by less than 50, so the Hands SALVA gives light to
        // the scene but not to the record.
        for (ServerPlayer p : ps)
            h.m_246336_(Math.abs(d.fichas.get(p.m_20148_()).lumes - lumesFicha.get(p.m_20148_())) < 50,
                    "a salva nas mãos foi para a ficha");
        // (quatro) O 33% sai uma única vez depois do domínio.
        while (c.ms < fim + 2_500) c.tique();
        // By 2.5 s after the domain ends the 33 % mark has fired once, and four more seconds do
        // not fire it again.
        long marcos = AmCombate.marcosN;
        c.por(4.0);
        h.m_246336_(marcos == 1 && AmCombate.marcosN == 1,
                "o 33% não saiu uma vez depois do domínio: " + marcos + " → " + AmCombate.marcosN);
        // (cinco) Nenhuma janela das Mãos nasce de novo.
        long empurrados = AmV4Maos.empurrados;
        long fins = contar(ev, "janela_fim");
        // 35 more seconds with no new push, jump or window.
        c.por(35.0);
        h.m_246336_(contar(ev, "pulo_fim") == 1 && AmV4Maos.empurrados == empurrados
                        && contar(ev, "janela_fim") == fins,
                "uma janela das Mãos nasceu de novo: empurrados " + empurrados
                        + " → " + AmV4Maos.empurrados + ", " + contar(ev, "pulo_fim") + " sopros");
        // (seis) Reiniciar o estado do v4 não repete o sopro.
        AmV4Servidor.limpar();
        // Clearing the v4 server state mid-Aurora must not bring back the sopro window, so the
        // Hands have to know the sopro already happened.
        c.por(3.0);
        h.m_246336_(contar(ev, "pulo_fim") == 1 && AmV4Maos.empurrados == empurrados
                        && janela("maos_sopro") == null,
                "o reinício repetiu o sopro");
        AmV4Servidor.OBSERVADOR = null;
    }

    @GameTest(templateNamespace = NS, template = "empty", batch = "v4_maos", timeoutTicks = 400)
    public static void v4Maos(GameTestHelper h) {
        AmanhecerGameTests.rodar(h, 6, true, c -> maos(c, 50, false));
    }

    @GameTest(templateNamespace = NS, template = "empty", batch = "v4_maos7", timeoutTicks = 400)
    public static void v4Maos7Engasgo(GameTestHelper h) {
        AmanhecerGameTests.rodar(h, 6, true, c -> maos(c, 143, true));
    }

    // =================================================================
    // CHOQUE DE CANALIZAÇÕES (%, janela, perfeitos, nível)
    // =================================================================

    static void choque(AmanhecerGameTests.Cena c, long passo, boolean engasgo) {
        // Forces the dawn stage and measures the channel clash: the held percentage, the release
        // window, the perfects and the level that results.
        var h = c.h;
        preparar(c);
        c.passo = passo;
        String r = AmanhecerServico.forcar(c.s, "amanhecer");
        h.m_246336_(r.isEmpty(), r);
        AmanhecerDados d = c.d();
        long base = d.etapaInicioMs;
        c.por(1.0);
        List<ServerPlayer> ps = new ArrayList<>();
        for (ServerPlayer p : c.jog) ps.add(c.online(p.m_20148_()));
        List<Object[]> ev = observar();
        // The flag is turned off on the shared config for this run.
        AmanhecerConfig.get().v4.choque.contaCarregandoKi = false;
        // (um) Nove seguram de 7 s a 28 s; a % sai a cada passo (4 Hz).
        c.ateT(7.0);
        long pct0 = AmV4Servidor.pacotesPct;
        // From 7 s to 27 s every 2 s, nine of the ten players send a hold ("1"); the window's
        // percentage must then read 0.90.
        for (double t = 7.0; t < 28.0; t += 2.0) {
            c.ateT(t);
            for (int i = 0; i < 9; i++)
                AmV4Servidor.recebido(ps.get(i), new AmanhecerC2S(5, "1", c.ms));
            // o engasgo no meio do choque
            if (engasgo && Math.abs(t - 15.0) < 1e-6) c.tique(2_000);
        }
        AmV4Servidor.Janela choque = janela("choque");
        h.m_246336_(choque != null && Math.abs(choque.pct - 0.90) < 1e-6,
                "a % do choque: " + (choque == null ? "-" : choque.pct));
        long pacotes = AmV4Servidor.pacotesPct - pct0;
        // Percentage packets go out on the first tick at or after each 250 ms: at 50 ms per tick
        // that is 250 ms, at 143 ms it is ceil(1.748) * 143 = 286 ms.
        double cadencia = Math.ceil(250.0 / c.passo) * c.passo;
        // Without stall 21000 / 250 = 84 packets; with it (21000 − 2000) / 286 ≈ 66.4, while the
        // top bound stays 21000 / cadence + 2.
        double esperado = (21_000 - (engasgo ? 2_000 : 0)) / cadencia;
        h.m_246336_(pacotes >= esperado - 4 && pacotes <= 21_000.0 / cadencia + 2,
                "a % não saiu a cada passo (4 Hz): " + pacotes + " pacotes (≈ " + esperado + ")");
        // (dois) O soltar antes da janela não vale; os de dentro e o atrasado pela rede valem.
        long solte = base + 28_000, da = base + 29_716;
        // A release stamped at base + 27000 is refused.
        h.m_246336_(!AmV4Servidor.soltar(ps.get(9), base + 27_000, c.ms),
                "soltar antes da janela valeu");
        // Four players release with "0" at 28.2, 28.4, 28.6 and 28.8 s.
        for (int i = 0; i < 4; i++) {
            while (c.ms < solte + 200 + i * 200) c.tique();
            AmV4Servidor.recebido(ps.get(i), new AmanhecerC2S(5, "0", c.ms));
        }
        // Three players send the type-6 "solte" at 29.2, 29.32 and 29.44 s.
        for (int i = 4; i < 7; i++) { // os PERFEITOS
            while (c.ms < base + 29_200 + (i - 4) * 120) c.tique();
            AmV4Servidor.recebido(ps.get(i), new AmanhecerC2S(6, "solte", c.ms));
        }
        AmV4Servidor.Janela j = janela("solte");
        while (c.ms < da + 10) c.tique();
        // After the stall tick the window must still be open to packets held up by it.
        if (engasgo) {
            c.tique(2_000);
            h.m_246336_(!j.resolvida, "o nível congelou no tique do engasgo (antes dos pacotes segurados)");
        } else {
            while (j.fechandoPasso < 0 && c.ms < da + 3_000) c.tique();
        }
        // Without a stall the loop above waits until the window marks the step it closes in;
        // resolution must still wait for a later step.
        h.m_246336_(!j.resolvida, "o nível congelou no mesmo passo em que a janela fechou");
        // A release stamped 100 ms before the close and arriving after it still counts, bringing
        // releases to 8 of 10, which is the 0.8 used below.
        h.m_246336_(AmV4Servidor.soltar(ps.get(7), da - 100, c.ms),
                "o soltar atrasado pela rede não entrou");
        ateResolver(c, j, 5);
        AmV4Dados v = v4(c);
        // O nível sai da média da % segurada e da fração que soltou.
        double soltou = 0.8, segurou = choque.media();
        // The level comes from the mean held percentage and the released fraction, with thresholds
        // 0.45 and 0.75; this run must give 3.
        int nivel = AmV4Calc.nivel(segurou, soltou, 0.45, 0.75);
        h.m_246336_(v.nivel == nivel && nivel == 3,
                "o nível: " + v.nivel + " (esperado " + nivel + ", segurou " + segurou
                        + ", soltou " + soltou + ")");
        // The test expects four perfects in total.
        h.m_246336_(j.perfeitos.size() == 4, "os perfeitos: " + j.perfeitos.size());
        h.m_246336_(v.de(ps.get(4).m_20148_()).perfeito && !v.de(ps.get(0).m_20148_()).perfeito,
                "o PERFEITO pessoal");
        // Nada move o nível depois da resolução.
        long ms0 = v.nivelMs;
        // Once resolved, a release stamped inside the window is refused.
        h.m_246336_(!AmV4Servidor.soltar(ps.get(8), da - 50, c.ms), "um soltar depois da resolução entrou");
        c.por(3.0);
        // Three seconds later the level, its time and a single "nivel" event are unchanged.
        h.m_246336_(v.nivel == nivel && v.nivelMs == ms0 && contar(ev, "nivel") == 1,
                "o nível mudou ou saiu duas vezes: " + contar(ev, "nivel"));
        // The level must also appear under "v4" in the state JSON the server builds.
        JsonObject est = AmanhecerServico.estadoJson(c.s, d, c.ms);
        h.m_246336_(est.has("v4") && est.getAsJsonObject("v4").has("nivel"),
                "o nível não vai no ESTADO");
        AmV4Servidor.OBSERVADOR = null;
    }

    @GameTest(templateNamespace = NS, template = "empty", batch = "v4_choque20", timeoutTicks = 400)
    public static void v4ChoqueNivel20(GameTestHelper h) {
        // Ten players at 50 ms per tick.
        AmanhecerGameTests.rodar(h, 10, true, c -> choque(c, 50, false));
    }

    @GameTest(templateNamespace = NS, template = "empty", batch = "v4_choque7", timeoutTicks = 400)
    public static void v4ChoqueNivel7Engasgo(GameTestHelper h) {
        // Ten players at 143 ms per tick with a stall at 15 s into the hold and one at the window
        // close.
        AmanhecerGameTests.rodar(h, 10, true, c -> choque(c, 143, true));
    }

    // =================================================================
    // SOMBRAS: o congelamento, as janelas da viagem e a queda
    // =================================================================

    /** Os 50% do guardião I congelam a luta durante a viagem; as janelas da
     *  viagem decidem a queda, que fere sem matar e quebra a guarda. */
    static void sombras(AmanhecerGameTests.Cena c, long passo, boolean engasgo) {
        // Every press is sent with apertarEm, so the clock is moved up to its stamp before it is
        // sent.
        var h = c.h;
        preparar(c);
        c.passo = passo;
        // The 75 % overlay is given an empty action so it can't act during this fight.
        AmanhecerConfig.get().acoesSobrepostos.put("luta1_75", ""); // o 75% sem ação
        ColheitaChefes.Luta l = AmCombateGameTests.luta(c, "guardiao1");
        AmanhecerDados d = c.d();
        List<ServerPlayer> ps = AmCombateGameTests.juntar(c, l.arena, 6.0);
        List<Object[]> ev = observar();
        // Block deadline and fight length before the freeze, to check both grow by the frozen
        // span.
        long limiteAntes = d.etapaInicioMs + AmanhecerServico.guardiaoMaxMs(AmanhecerServico.Etapa.GUARDIAO1);
        long duracaoAntes = l.duracaoMax();
        // Health at 49 % puts the guardian under the 50 % mark.
        AmanhecerGameTests.vida(l, 0.49);
        long dispara = c.ms;
        while (!d.sobrepostos.containsKey("luta1_50") && c.ms < dispara + 6_000) c.tique();
        h.m_246336_(d.sobrepostos.containsKey("luta1_50"), "os 50% não dispararam");
        long c0 = d.sobrepostos.get("luta1_50");
        // c0 must sit on the guardian loop's grid: a 2.372494 s offset from the stage start plus a
        // whole number of loops C.
        double kk = ((c0 - d.etapaInicioMs) / 1000.0 - 2.372494) / C;
        h.m_246336_(Math.abs(kk - Math.round(kk)) < 0.001,
                "o c0 fora da grade do laço do guardião A: " + kk);
        // c0 is the next loop head: 200 ms up to one loop plus 300 ms away.
        h.m_246336_(c0 - c.ms >= 200 && c0 - c.ms <= Math.round(C * 1000) + 300,
                "o c0 não é a próxima cabeça: " + (c0 - c.ms) + " ms");
        // Com a viagem, o tranco da v3 não sai.
        h.m_246336_(AmanhecerServico.GOLPES.stream().noneMatch(g -> "anel".equals(g.tipo())),
                "o tranco da v3 saiu junto com a viagem");
        // The fall is due twelve loops after c0, c0 + 20571 ms, matching the luta1_50 length.
        long fim = c0 + Math.round(12 * C * 1000);
        // No c0 o guardião congela e os relógios param.
        while (c.ms < c0 + 100) c.tique();
        // At c0 the guardian is frozen with no attack queued.
        h.m_246336_(AmV4Sombras.congelado(l.id) && l.golpe.isEmpty(), "o guardião não congelou no c0");
        // The PD SALVA and Rei clocks are pushed to at least the fall.
        h.m_246336_(AmCombate.proximaSalva >= fim && AmCombate.proximoRei >= fim,
                "o relógio do PD não pausou");
        // The fight's length limit grows by at least the 20571 ms frozen span.
        h.m_246336_(l.duracaoMax() >= duracaoAntes + (fim - c0),
                "o relógio do guardião não foi estendido");
        // O prazo do bloco é estendido junto.
        h.m_246336_(d.etapaInicioMs + AmanhecerServico.guardiaoMaxMs(AmanhecerServico.Etapa.GUARDIAO1)
                        + AmV4Sombras.extensaoMs() >= limiteAntes + (fim - c0),
                "o limite do bloco não foi estendido");
        // Congelado, o guardião não toma dano.
        BigDecimal v0 = ChampionsExactHealthService.current(l.boss);
        // A 1000-point hit from the first player's attack source must be refused and leave the
        // exact health unchanged.
        boolean feriu = l.boss.m_6469_(ps.get(0).m_269291_().m_269075_(ps.get(0)), 1000f);
        h.m_246336_(!feriu && ChampionsExactHealthService.current(l.boss).compareTo(v0) == 0,
                "o guardião congelado tomou dano");
        // Quem sai e volta no meio da viagem volta ao Bosque.
        ServerPlayer x = ps.get(5);
        // The profile is kept so the player can rejoin under the same identity.
        GameProfile gp = x.m_36316_();
        while (c.ms < c0 + 3_000) c.tique();
        c.sair(x);
        c.por(1.0);
        // Rejoins in the scene world at 20700.5; 3.5 s later the player must be back in the
        // Bosque.
        ServerPlayer x2 = c.entrar(gp, c.mundo, AmanhecerGameTests.Cena.chao(c.mundo, 20700.5, 20700.5));
        c.por(3.5);
        h.m_246336_(c.emLugar(x2, AmanhecerCalc.Lugar.BOSQUE),
                "a reconexão no meio da viagem não voltou ao Bosque");
        // The list holds the new player object so later presses come from it.
        ps.set(5, x2);
        // As janelas da viagem: rachem1, desvie e rachem2.
        AmV4Servidor.Janela r1 = janela("sombras_rachem1"),
                dv = janela("sombras_desvie"), r2 = janela("sombras_rachem2");
        h.m_246336_(r1 != null && dv != null && r2 != null, "as janelas da viagem não nasceram");
        // rachem1 opens five loops after c0 (c0 + 8571) and rachem2 closes at ten loops (c0 +
        // 17143).
        h.m_246336_(r1.de == c0 + Math.round(5 * C * 1000) && r2.ate == c0 + Math.round(10 * C * 1000),
                "as janelas fora dos compassos");
        // rachem1 takes players 0–3, desvie takes 0–2 as jumps and rachem2 takes 2–5; together
        // that is six players, the six expected below.
        for (int i = 0; i < 4; i++) h.m_246336_(apertarEm(c, ps.get(i), 3, "sombras_rachem1", r1.de + 100 + i * 150),
                "rachem1 " + i);
        for (int i = 0; i < 3; i++) h.m_246336_(apertarEm(c, ps.get(i), 4, "sombras_desvie", dv.de + 200 + i * 150),
                "desvie " + i);
        for (int i = 2; i < 6; i++) h.m_246336_(apertarEm(c, ps.get(i), 3, "sombras_rachem2", r2.de + 100 + (i - 2) * 150),
                "rachem2 " + i);
        if (engasgo) { // o engasgo perto do fim do rachem2: o aperto segurado ainda entra
            while (c.ms < r2.ate - 150) c.tique();
            // The stall starts 150 ms before rachem2 closes; a press stamped 80 ms before the
            // close must still count and the freeze must hold.
            c.tique(2_000);
            h.m_246336_(!r2.resolvida, "o RACHEM resolveu no tique do engasgo");
            h.m_246336_(apertar(ps.get(0), 3, "sombras_rachem2", r2.ate - 80),
                    "o aperto segurado pelo engasgo não entrou");
            h.m_246336_(AmV4Sombras.congelado(l.id), "o engasgo descongelou o guardião");
        }
        // Health before the fall, the value the damage formula starts from.
        BigDecimal max = ChampionsExactHealthService.maximum(l.boss);
        BigDecimal antes = ChampionsExactHealthService.current(l.boss);
        // A queda: congelado até pouco antes do fim, e ela sai uma única vez.
        while (c.ms < fim - 300) c.tique();
        // 300 ms before the fall the guardian is still frozen.
        h.m_246336_(AmV4Sombras.congelado(l.id), "descongelou antes do c12");
        while (!v4(c).sombrasQueda && c.ms < fim + 2_000) c.tique();
        AmV4Dados v = v4(c);
        // The fall happens once within 2 s of its due time.
        h.m_246336_(v.sombrasQueda && contar(ev, "sombras_queda") == 1, "a queda não saiu uma vez");
        h.m_246336_(v.sombrasPart.size() == 6, "quem rachou a noite: " + v.sombrasPart.size());
        // O dano da queda contra o cálculo da salva com os participantes.
        AmCombateConfig.Salva k = AmanhecerConfig.get().combate.salva;
        // Expected damage from the shared SALVA formula: the participants' expected hits times
        // golpesPorParticipante and multAgora, capped and floored by the life fractions; slot 0 is
        // the damage.
        double[] esp = AmCombateCalc.dano(AmCombateGameTests.esperado(ps, k.golpesPorParticipante * k.multAgora),
                antes.doubleValue(), max.doubleValue(), k.tetoFracaoVida, k.pisoFracaoVida);
        double caiu = antes.subtract(ChampionsExactHealthService.current(l.boss)).doubleValue();
        h.m_246336_(Math.abs(caiu - esp[0]) < 1e-3, "o dano da queda " + caiu + ", esperado " + esp[0]);
        // After the fall the exact health stays above zero and the guardian is alive.
        h.m_246336_(ChampionsExactHealthService.current(l.boss).signum() > 0 && l.boss.m_6084_(),
                "a queda matou");
        // A queda descongela e deixa o guardião atordoado.
        h.m_246336_(!AmV4Sombras.congelado(l.id) && l.atordoadoAte > System.currentTimeMillis(),
                "a guarda não quebrou / não descongelou");
        // The Shadows set victory bit 1 and entalhe bit 1; the wall-clock stun check above uses
        // real time, not the scene clock.
        h.m_246336_((v.vitorias & 1) != 0 && (v.de(ps.get(0).m_20148_()).entalhes & 1) != 0,
                "a luz / o entalhe das Sombras");
        // The first player's single dodge comes from desvie.
        h.m_246336_(v.de(ps.get(0).m_20148_()).esquivas == 1,
                "a esquiva da virada no portador");
        // A queda não se repete.
        BigDecimal depois = ChampionsExactHealthService.current(l.boss);
        // Four more seconds bring no second fall and no further health loss.
        c.por(4.0);
        h.m_246336_(contar(ev, "sombras_queda") == 1
                        && ChampionsExactHealthService.current(l.boss).compareTo(depois) == 0,
                "a queda repetiu");
        // Nenhuma janela da viagem nasce de novo.
        long fins = contar(ev, "janela_fim");
        long pulos = contar(ev, "pulo_fim");
        // 32 seconds with no new travel window or jump.
        c.por(32.0);
        h.m_246336_(contar(ev, "janela_fim") == fins && contar(ev, "pulo_fim") == pulos,
                "uma janela da viagem nasceu de novo: " + contar(ev, "janela_fim") + "/" + contar(ev, "pulo_fim"));
        AmV4Servidor.OBSERVADOR = null;
    }

    @GameTest(templateNamespace = NS, template = "empty", batch = "v4_sombras20", timeoutTicks = 500)
    public static void v4Sombras20(GameTestHelper h) {
        // Six players at 50 ms per tick.
        AmanhecerGameTests.rodar(h, 6, true, c -> sombras(c, 50, false));
    }

    @GameTest(templateNamespace = NS, template = "empty", batch = "v4_sombras7", timeoutTicks = 500)
    public static void v4Sombras7Engasgo(GameTestHelper h) {
        // Six players at 143 ms per tick with a stall at the end of rachem2.
        AmanhecerGameTests.rodar(h, 6, true, c -> sombras(c, 143, true));
    }

    // =================================================================
    // SHOW DA V3 — o v4 não age
    // =================================================================

    @GameTest(templateNamespace = NS, template = "empty", batch = "v4_showv3", timeoutTicks = 400)
    public static void v4ShowDaV3(GameTestHelper h) {
        AmanhecerGameTests.rodar(h, 4, true, c -> {
            preparar(c);
            // The v3 show replaces the v4 show after preparar, so the same Aurora runs on the old
            // track.
            AmShow.usar(AmanhecerGameTests.showV2()); // a trilha da v3
            String r = AmanhecerServico.forcar(c.s, "aurora");
            h.m_246336_(r.isEmpty(), r);
            AmanhecerDados d = c.d();
            c.por(2.0);
            List<ServerPlayer> ps = AmCombateGameTests.juntar(c, AmanhecerLugares.arenaAurora(), 5.0);
            // O Rei não soca durante o teste.
            AmanhecerServico.proximoPunho = Long.MAX_VALUE;
            AmanhecerServico.proximaNoite = Long.MAX_VALUE;
            List<Object[]> ev = observar();
            d.metaLumes = 100_000;
            d.lumes = 26_000;
            long dispara = c.ms;
            while (!d.sobrepostos.containsKey("aurora_25") && c.ms < dispara + 2_000) c.tique();
            long ep = d.sobrepostos.get("aurora_25");
            // Under the v3 show aurora_25 fires right away: its epoch is at or up to 300 ms before
            // now, not queued for a loop head.
            h.m_246336_(ep <= c.ms && c.ms - ep <= 300,
                    "com o show da v3 o aurora_25 não saiu na hora: " + (ep - c.ms));
            // Nada das Mãos: nem janelas, nem sopro, nem domínio.
            for (ServerPlayer p : ps) p.m_20256_(Vec3.f_82478_);
            // Velocities are zeroed, then 12 s give any push time to show.
            c.por(12.0);
            h.m_246336_(janela("maos_sopro") == null && janela("maos_salva") == null,
                    "com o show da v3 nasceram as janelas das Mãos");
            for (ServerPlayer p : ps)
                h.m_246336_(p.m_20184_().f_82480_ < 0.3,
                        "com o show da v3 alguém foi empurrado pelo sopro");
            // The status text must show "hands: -" when the domain never started.
            h.m_246336_(AmV4Servidor.status().contains("hands: -"),
                    "com o show da v3 o domínio das Mãos começou");
            h.m_246336_(contar(ev, "pulo_fim") == 0 && contar(ev, "maos_agenda") == 0,
                    "com o show da v3 o sopro/o domínio saíram");
            // No jump end and no Hands schedule event may be seen.
            AmV4Servidor.OBSERVADOR = null;
        });
    }

    /** Com as Sombras desligadas, os 50% seguem a v3: disparam na hora, sai o
     *  tranco e o guardião não congela. */
    @GameTest(templateNamespace = NS, template = "empty", batch = "v4_sombras_off", timeoutTicks = 400)
    public static void v4SombrasDesligada(GameTestHelper h) {
        AmanhecerGameTests.rodar(h, 4, true, c -> {
            preparar(c);
            // Turning the Shadows off is done on the shared config; luta1_75 is given an empty
            // action as in sombras.
            AmanhecerConfig.get().v4.sombras.ativo = false;
            AmanhecerConfig.get().acoesSobrepostos.put("luta1_75", "");
            ColheitaChefes.Luta l = AmCombateGameTests.luta(c, "guardiao1");
            AmCombateGameTests.juntar(c, l.arena, 5.0);
            AmanhecerDados d = c.d();
            AmanhecerGameTests.vida(l, 0.49);
            long dispara = c.ms;
            while (!d.sobrepostos.containsKey("luta1_50") && c.ms < dispara + 6_000) c.tique();
            h.m_246336_(d.sobrepostos.containsKey("luta1_50"), "desligada, os 50% não dispararam");
            long ep = d.sobrepostos.get("luta1_50");
            // Switched off, the 50 % mark fires now, at most 300 ms back, instead of at the next
            // loop head.
            h.m_246336_(ep <= c.ms && c.ms - ep <= 300, "desligada, os 50% não dispararam agora: "
                    + (ep - c.ms));
            // The v3 ring attack ("anel") appears.
            h.m_246336_(AmanhecerServico.GOLPES.stream().anyMatch(g -> "anel".equals(g.tipo())),
                    "desligada, o tranco da v3 não saiu");
            c.por(2.0);
            // Two seconds later the guardian is not frozen and no deadline extension exists.
            h.m_246336_(!AmV4Sombras.congelado(l.id) && AmV4Sombras.extensaoMs() == 0,
                    "desligada, o guardião congelou");
        });
    }
}
