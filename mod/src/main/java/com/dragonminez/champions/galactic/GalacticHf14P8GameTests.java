/*
 * Game tests that run a short invasion next to test players, keep mobs cleared while a tick
 * counter turns only the players meant to be active, then stop the invasion and read the
 * participant names from the last report. Each test prepares the area through the shared helper,
 * starts an invasion from a definition and chains its steps in order, so the report is read only
 * after stop has run. The class registers itself for game-test discovery when the mod event bus
 * fires the registration event. With the "afk" key switched off, a player who never moves is
 * expected to be counted.
 */
package com.dragonminez.champions.galactic;

import com.mojang.logging.LogUtils;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.slf4j.Logger;

/**
 * Testes de participação: quem fica parado não conta, e a janela de espera não é combate.
 */
@GameTestHolder("dragonminez_invasao_hf14")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GalacticHf14P8GameTests {

    private static final Logger LOG = LogUtils.getLogger();

    private GalacticHf14P8GameTests() {
    }

    @SubscribeEvent
    public static void registrar(RegisterGameTestsEvent e) {
        e.register(GalacticHf14P8GameTests.class);
    }

    /**
     * Collects the "name" of each entry in the report's "participants" array into a set, so
     * duplicate names collapse and order is lost; the tests only ask about membership.
     */
    private static java.util.Set<String> participantes(com.google.gson.JsonObject r) {
        java.util.Set<String> s = new java.util.HashSet<>();
        for (com.google.gson.JsonElement e : r.getAsJsonArray("participants")) {
            s.add(e.getAsJsonObject().get("name").getAsString());
        }
        LOG.info("[HF14-P8] participantes: {}", s);
        return s;
    }

    /** Um jogador parado não vira participante; um que se mexe, sim. */
    @GameTest(template = "empty", templateNamespace = "dragonminez_invasao_hf14", batch = "hf14_p8a", timeoutTicks = 1200)
    public static void p8_paradoNaoEParticipante(GameTestHelper h) {
        GalacticHf14Teste.preparar(h);
        var c = GalacticHf14Teste.centro(h);
        // Os dois entram na mesma situação; só um se move.
        ServerPlayer parado = GalacticHf14Teste.jogador(h, "Hf14Parado", c.m_82520_(60, 0, 0));
        ServerPlayer ativo = GalacticHf14Teste.jogador(h, "Hf14Ativo", c.m_82520_(60, 0, 2));
        GalacticInvasion inv = GalacticHf14Teste.iniciar(h,
                GalacticHf14Teste.definicao("hf14_p8a", 0, 1, 40.0, false));

        // A single-element array lets the lambda bump the counter across ticks, since a plain
        // local would have to be effectively final.
        int[] tiques = {0};
        // The first step waits until the invasion leaves PREPARE before teleporting, so both
        // players arrive at the same moment once setup is over.
        h.m_177425_().m_177552_(() -> h.m_246336_(inv.phase() != GalacticInvasion.Phase.PREPARE, "espera"))
                .m_177562_(() -> {
                    // Leva os dois para perto do centro.
                    parado.m_8999_(h.m_177100_(), c.f_82479_ + 6, c.f_82480_, c.f_82481_, 0, 0);
                    ativo.m_8999_(h.m_177100_(), c.f_82479_ + 6, c.f_82480_, c.f_82481_ + 2, 0, 0);
                })
                // Só o ativo gira a cada tique.
                .m_177559_(680, () -> {
                    // Clearing mobs every tick keeps combat out, so only the turning separates the
                    // two players.
                    GalacticHf14Teste.semMobs(h);
                    // Yaw grows two degrees per tick and wraps at 360: counter 0 gives 0, 179
                    // gives 358, and 180 gives 0 again, so the player keeps turning through the
                    // whole run.
                    ativo.m_146922_(((tiques[0]++) * 2) % 360);
                })
                .m_177562_(() -> {
                    // The invasion is stopped before the report is read, so the participant set
                    // comes from this run after it has ended.
                    GalacticService.stop("cancelled");
                    java.util.Set<String> s = participantes(GalacticService.lastReport());
                    h.m_246336_(s.contains("Hf14Ativo"), "quem jogou ficou de fora: " + s);
                    h.m_277053_(s.contains("Hf14Parado"),
                            "AFK NO SORTEIO: parado e participante: " + s);
                    GalacticHf14Teste.limpar(h);
                })
                .m_177543_();
    }

    /**
     * Quem só se mexe durante a espera não entra como participante.
     */
    @GameTest(template = "empty", templateNamespace = "dragonminez_invasao_hf14", batch = "hf14_p8b", timeoutTicks = 1200)
    public static void p8_aEsperaNaoConta(GameTestHelper h) {
        GalacticHf14Teste.preparar(h);
        var c = GalacticHf14Teste.centro(h);
        ServerPlayer ativo = GalacticHf14Teste.jogador(h, "Hf14Espera", c.m_82520_(6, 0, 0));

        // Unlike the first test, the second definition argument is 60 instead of 0, and there is
        // no wait for PREPARE to end, so the turning starts during the waiting window that this
        // test expects not to count.
        GalacticHf14Teste.iniciar(h,
                GalacticHf14Teste.definicao("hf14_p8b", 60, 1, 40.0, false));

        int[] tiques = {0};
        h.m_177425_()
                .m_177559_(680, () -> {
                    GalacticHf14Teste.semMobs(h);
                    ativo.m_146922_(((tiques[0]++) * 2) % 360);
                })
                .m_177562_(() -> {
                    GalacticService.stop("cancelled");
                    java.util.Set<String> s = participantes(GalacticService.lastReport());
                    h.m_277053_(s.contains("Hf14Espera"), "A ESPERA CONTOU: " + s);
                    GalacticHf14Teste.limpar(h);
                })
                .m_177543_();
    }

    /** Com a chave "afk" desligada, a presença basta: o antigo conta a espera. */
    @GameTest(template = "empty", templateNamespace = "dragonminez_invasao_hf14", batch = "hf14_p8c", timeoutTicks = 1200)
    public static void p8_chaveDesligadaVoltaAoAntigo(GameTestHelper h) {
        GalacticHf14Teste.preparar(h);
        // The "afk" key is switched off before the invasion starts, so mere presence should count;
        // this player is never moved or turned, yet is still expected in the set.
        GalacticHf14Teste.desligar("afk");
        var c = GalacticHf14Teste.centro(h);
        GalacticHf14Teste.jogador(h, "Hf14Antigo", c.m_82520_(6, 0, 0)); // sem movimento algum

        GalacticHf14Teste.iniciar(h,
                GalacticHf14Teste.definicao("hf14_p8c", 60, 1, 40.0, false));

        h.m_177425_()
                .m_177559_(680, () -> GalacticHf14Teste.semMobs(h))
                .m_177562_(() -> {
                    GalacticService.stop("cancelled");
                    java.util.Set<String> s = participantes(GalacticService.lastReport());
                    h.m_246336_(s.contains("Hf14Antigo"),
                            "chave desligada: o antigo contava a espera: " + s);
                    GalacticHf14Teste.limpar(h);
                })
                .m_177543_();
    }

}
