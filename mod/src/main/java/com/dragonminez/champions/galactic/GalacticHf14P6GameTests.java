/*
 * Game tests for how a boss cinematic scene treats combat while an invasion runs. Each scene test
 * builds a Cena with cena, waits in emCena until only the near player is busy, brings the far
 * player next to him, then runs its checks and ends with GalacticHf14Teste.limpar. The tests check
 * who may deal or take damage, and who may be targeted, during the scene, after a skip, and during
 * the short protection after the scene ends. idDaSessao reads GalacticCinematicService's private
 * session map so that skip gets the current session id. Each test uses its own batch name.
 */
package com.dragonminez.champions.galactic;

import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.champions.entrada.EntradaService;
import com.dragonminez.champions.galactic.cinematic.GalacticCinematicService;

import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * PASS 6 — a cena do boss: quem está dentro da cena fica parado e inatingível,
 * inclusive o mob. Quando a cena acaba, há uma proteção curta que termina ao
 * atacar ou com o tempo.
 */
@GameTestHolder("dragonminez_invasao_hf14")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GalacticHf14P6GameTests {

    private GalacticHf14P6GameTests() {}

    @SubscribeEvent
    public static void registrar(RegisterGameTestsEvent e) {
        // Registering the class on the mod bus through RegisterGameTestsEvent is what adds its
        // annotated static methods to the game test run.
        e.register(GalacticHf14P6GameTests.class);
    }

    /** Um jogador dentro da cena, e um de fora. */
    private record Cena(GalacticInvasion inv, ServerPlayer preso, ServerPlayer fora) {}

    /**
     * Both players are spawned before the invasion starts: the near one one block off the center
     * on x and z, and the far one 40 blocks off on each axis, about 56.6 blocks away horizontally.
     */
    private static Cena cena(GameTestHelper h, String id) {
        GalacticHf14Teste.preparar(h);
        Vec3 c = GalacticHf14Teste.centro(h);
        ServerPlayer preso = GalacticHf14Teste.jogador(h, "Hf14Preso", c.m_82520_(1.0, 0.0, 1.0));
        ServerPlayer fora = GalacticHf14Teste.jogador(h, "Hf14Fora", c.m_82520_(40.0, 0.0, 40.0));
        GalacticInvasion inv = GalacticHf14Teste.iniciar(h,
                GalacticHf14Teste.definicao(id, 0, 1, 16.0, false));
        return new Cena(inv, preso, fora);
    }

    private static void perto(Cena c) {
        // Moves the far player to the near player's level and coordinates, shifted 1.5 blocks on
        // x, so that later hits between them are at close range.
        c.fora().m_8999_(c.fora().m_284548_(), c.preso().m_20185_() + 1.5,
                c.preso().m_20186_(), c.preso().m_20189_(), 0.0f, 0.0f);
    }

    /** Confere que só o preso está na cena e traz o de fora para perto dele. */
    private static void emCena(GameTestHelper h, Cena c) {
        // The message dumps phase, nearby count, alive and spectator state, hall state, position
        // and center, so a failed wait shows why the near player was not taken into the scene.
        h.m_246336_(GalacticCinematicService.busy(c.preso()), "o jogador perto devia estar na cena: fase="
                + c.inv().phase() + " perto=" + c.inv().nearby().size() + " vivo=" + c.preso().m_6084_()
                + " espectador=" + c.preso().m_5833_() + " salao=" + EntradaService.noSalao(c.preso().m_20148_())
                + " pos=" + c.preso().m_20182_() + " centro=" + c.inv().center());
        h.m_277053_(GalacticCinematicService.busy(c.fora()), "o de longe não devia estar na cena");
        // The far player is moved only after both checks pass, so he was still far away when the
        // scene chose its members.
        perto(c);
    }

    /** Lê por reflexão o id da sessão de cena do jogador. */
    private static long idDaSessao(ServerPlayer p) {
        try {
            // The static BY_PLAYER map is keyed by the player's UUID, and the long id field is
            // read from its value. If the player has no session, the lookup returns null and
            // getClass throws a NullPointerException, which the catch below does not handle, so
            // call this only while the player is in a scene.
            Field f = GalacticCinematicService.class.getDeclaredField("BY_PLAYER");
            f.setAccessible(true);
            Object s = ((Map<?, ?>) f.get(null)).get(p.m_20148_());
            Field id = s.getClass().getDeclaredField("id");
            id.setAccessible(true);
            return id.getLong(s);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field or id surfaces as an IllegalStateException that wraps the
            // reflection error.
            throw new IllegalStateException(e);
        }
    }

    // ================================================== quem está em cena não é alvo

    /** Quem está em cena nem apanha nem bate. */
    @GameTest(template = "empty", templateNamespace = "dragonminez_invasao_hf14", batch = "hf14_p6a",
            timeoutTicks = 8000)
    public static void p6_presoNaoDaNemRecebeDano(GameTestHelper h) {
        Cena c = cena(h, "hf14_p6a");

        // The checks run only after emCena has passed. Then hits of 0.1 go both ways, and neither
        // must land while the near player is held.
        h.m_177425_().m_177552_(() -> emCena(h, c)).m_177562_(() -> {
            h.m_277053_(GalacticHf14Teste.levou(GalacticHf14Teste.bater(c.fora(), c.preso(), "0.1")),
                    "o preso levou dano");
            h.m_277053_(GalacticHf14Teste.levou(GalacticHf14Teste.bater(c.preso(), c.fora(), "0.1")),
                    "O PRESO DEU DANO (imune e batendo)");
            GalacticHf14Teste.limpar(h);
        }).m_177543_();
    }

    /** Pular a cena respeita o tempo: solta o corpo, não corta a cerimônia. */
    @GameTest(template = "empty", templateNamespace = "dragonminez_invasao_hf14", batch = "hf14_p6b",
            timeoutTicks = 8000)
    public static void p6_quemPulaSegueSemDarNemReceber(GameTestHelper h) {
        Cena c = cena(h, "hf14_p6b");

        h.m_177425_().m_177552_(() -> emCena(h, c)).m_177562_(() -> {
            // Skipping with the live session id must release the body (locked false) but keep the
            // player busy, and hits still must not land in either direction until the scene ends.
            GalacticCinematicService.skip(c.preso(), idDaSessao(c.preso()));

            h.m_277053_(GalacticCinematicService.locked(c.preso()), "pular solta o corpo");
            h.m_246336_(GalacticCinematicService.busy(c.preso()), "pular não tira da cena");

            h.m_277053_(GalacticHf14Teste.levou(GalacticHf14Teste.bater(c.fora(), c.preso(), "0.1")),
                    "quem pulou levou dano antes do END");
            h.m_277053_(GalacticHf14Teste.levou(GalacticHf14Teste.bater(c.preso(), c.fora(), "0.1")),
                    "quem pulou deu dano antes do END");
            GalacticHf14Teste.limpar(h);
        }).m_177543_();
    }

    // ======================================================== a proteção de 3 segundos

    /** Ao fim da cena o jogador fica protegido, mas a proteção acaba quando ele ataca. */
    @GameTest(template = "empty", templateNamespace = "dragonminez_invasao_hf14", batch = "hf14_p6c",
            timeoutTicks = 8000)
    public static void p6_protecaoAoSoltarAcabaAoAtacar(GameTestHelper h) {
        Cena c = cena(h, "hf14_p6c");

        h.m_177425_().m_177552_(() -> emCena(h, c)).m_177562_(() -> {
            // Stopping the invasion must end the scene in the same step, since busy is checked
            // right away with no wait.
            GalacticService.stop("cancelled");
            h.m_277053_(GalacticCinematicService.busy(c.preso()), "a cena devia ter acabado");

            // Logo depois do END: protegido.
            h.m_277053_(GalacticHf14Teste.levou(GalacticHf14Teste.bater(c.fora(), c.preso(), "0.1")),
                    "SEM PROTEÇÃO AO SOLTAR: levou dano logo depois do END");

            // Na proteção ele pode atacar...
            h.m_246336_(GalacticHf14Teste.levou(GalacticHf14Teste.bater(c.preso(), c.fora(), "0.1")),
                    "na proteção ele pode atacar");
            // ...e, tendo atacado, volta a apanhar.
            ServerPlayer outro = GalacticHf14Teste.jogador(h, "Hf14Outro",
                    c.preso().m_20182_().m_82520_(0.0, 0.0, 1.5));
            // A third player, placed 1.5 blocks off on z, makes the hit after the near player has
            // attacked, and that hit must now land because attacking ended the protection.
            h.m_246336_(GalacticHf14Teste.levou(GalacticHf14Teste.bater(outro, c.preso(), "0.1")),
                    "atacar devia acabar com a proteção");
            GalacticHf14Teste.limpar(h);
        }).m_177543_();
    }

    /** Três segundos, não mais. */
    @GameTest(template = "empty", templateNamespace = "dragonminez_invasao_hf14", batch = "hf14_p6d",
            timeoutTicks = 8000)
    public static void p6_protecaoAcabaEmTresSegundos(GameTestHelper h) {
        Cena c = cena(h, "hf14_p6d");

        // The wait of 3500 ms starts right after stop, half a second past the three-second
        // protection, so the hit that follows must land.
        GalacticHf14Teste.esperarMs(h.m_177425_().m_177552_(() -> emCena(h, c))
                .m_177562_(() -> GalacticService.stop("cancelled")), h, 3500L)
                .m_177562_(() -> {
                    h.m_246336_(GalacticHf14Teste.levou(GalacticHf14Teste.bater(c.fora(), c.preso(), "0.1")),
                            "a proteção durou mais de 3,5 s");
                    GalacticHf14Teste.limpar(h);
                }).m_177543_();
    }

    // ==================================================== o mob congelado também não apanha

    /** O invasor que entra durante a cena fica congelado e não apanha até o END. */
    @GameTest(template = "empty", templateNamespace = "dragonminez_invasao_hf14", batch = "hf14_p6e",
            timeoutTicks = 8000)
    public static void p6_mobCongeladoNaoApanhaAteOEnd(GameTestHelper h) {
        Cena c = cena(h, "hf14_p6e");

        // The one-slot array holds the spawned mob for the rest of the step.
        Mob[] m = new Mob[1];
        h.m_177425_().m_177552_(() -> emCena(h, c)).m_177562_(() -> {
            // The soldier is built from the registry id, placed 3 blocks off the center on x and
            // z, and tagged with this invasion's id, a quest HP of 1000 and the no-transform flag
            // before it is added to the level.
            Mob mob = (Mob) ((EntityType<?>) ForgeRegistries.ENTITY_TYPES.getValue(
                    new ResourceLocation("dragonminez", "saga_friezasoldier01")))
                    .m_20615_(h.m_177100_());
            Vec3 o = GalacticHf14Teste.centro(h);
            mob.m_6027_(o.f_82479_ + 3.0, o.f_82480_, o.f_82481_ + 3.0);
            mob.getPersistentData().m_128359_("dmz_galactic", c.inv().id());
            mob.getPersistentData().m_128347_("dmz_quest_hp", 1000.0);
            mob.getPersistentData().m_128379_("dmz_quest_no_transform", true);
            h.m_177100_().m_7967_(mob);
            m[0] = mob;

            // The flag on the mob must already be set right after it joins the level, while the
            // scene is still running.
            h.m_246336_(m[0].m_21525_(), "a cena devia ter congelado o invasor que entrou");
            h.m_277053_(GalacticHf14Teste.levou(GalacticHf14Teste.bater(c.fora(), m[0], "0.1")),
                    "BATEU DE GRAÇA no mob congelado");
            // Both the damage path and the targeting check must refuse the frozen mob.
            h.m_277053_(ChampionsCombatEligibility.canTarget(c.fora(), m[0]),
                    "porta de alvo: mob congelado");

            // The invasion tag is removed before stop, and after the stop a hit on the mob must
            // land.
            m[0].getPersistentData().m_128473_("dmz_galactic");
            GalacticService.stop("cancelled");
            h.m_246336_(GalacticHf14Teste.levou(GalacticHf14Teste.bater(c.fora(), m[0], "0.1")),
                    "depois do END o mob apanha");
            // The mob is discarded by hand before limpar runs.
            m[0].m_146870_();
            GalacticHf14Teste.limpar(h);
        }).m_177543_();
    }

    // ===================================================== nada de mirar em cena

    /**
     * Grab, golpe e ultimate não miram quem está em cena. Na proteção ninguém
     * mira o preso, mas ele pode mirar.
     */
    @GameTest(template = "empty", templateNamespace = "dragonminez_invasao_hf14", batch = "hf14_p6f",
            timeoutTicks = 8000)
    public static void p6_grabEUltimateNaoMiramQuemEstaEmCena(GameTestHelper h) {
        Cena c = cena(h, "hf14_p6f");

        h.m_177425_().m_177552_(() -> emCena(h, c)).m_177562_(() -> {
            // During the scene, targeting is refused in both directions and the ultimate check
            // reports the near player as a busy body.
            h.m_277053_(ChampionsCombatEligibility.canTarget(c.fora(), c.preso()), "grab/golpe mira o preso");
            h.m_277053_(ChampionsCombatEligibility.canTarget(c.preso(), c.fora()), "o preso mira alguém");
            h.m_246336_(ChampionsCinematicService.ultimateBusyBody(c.preso()), "a ultimate mira o preso");

            GalacticService.stop("cancelled");

            // After stop, the protection is one-sided: others cannot target him, he can target
            // others, and the ultimate no longer treats him as busy.
            h.m_277053_(ChampionsCombatEligibility.canTarget(c.fora(), c.preso()), "na proteção ninguém mira");
            h.m_246336_(ChampionsCombatEligibility.canTarget(c.preso(), c.fora()), "na proteção ele pode mirar");
            h.m_246336_(ChampionsCinematicService.ultimateBusyBody(c.preso()), "na proteção a ultimate não mira");
            GalacticHf14Teste.limpar(h);
        }).m_177543_();
    }

    // ============================================== a chave desliga tudo de uma vez

    /** Com a chave "cena" desligada, volta o comportamento antigo. */
    @GameTest(template = "empty", templateNamespace = "dragonminez_invasao_hf14", batch = "hf14_p6g",
            timeoutTicks = 8000)
    public static void p6_chaveDesligadaVoltaAoAntigo(GameTestHelper h) {
        Cena c = cena(h, "hf14_p6g");
        // The key is turned off before the scene starts, so the whole test runs with the old
        // behavior.
        GalacticHf14Teste.desligar("cena");

        h.m_177425_().m_177552_(() -> emCena(h, c)).m_177562_(() -> {
            // With the key off, targeting is allowed and the held player can deal damage, but
            // damage into him is still blocked.
            h.m_246336_(ChampionsCombatEligibility.canTarget(c.fora(), c.preso()), "chave desligada: o antigo mirava");
            h.m_277053_(GalacticHf14Teste.levou(GalacticHf14Teste.bater(c.fora(), c.preso(), "0.1")),
                    "preso imune: isto já era assim");
            h.m_246336_(GalacticHf14Teste.levou(GalacticHf14Teste.bater(c.preso(), c.fora(), "0.1")),
                    "chave desligada: o antigo batia preso");

            // After a skip with the key off, a fresh player 1.5 blocks off on z must be able to
            // hit him.
            GalacticCinematicService.skip(c.preso(), idDaSessao(c.preso()));
            ServerPlayer outro = GalacticHf14Teste.jogador(h, "Hf14Outro2",
                    c.preso().m_20182_().m_82520_(0.0, 0.0, 1.5));
            h.m_246336_(GalacticHf14Teste.levou(GalacticHf14Teste.bater(outro, c.preso(), "0.1")),
                    "chave desligada: quem pulava apanhava");
            GalacticHf14Teste.limpar(h);
        }).m_177543_();
    }

    /** Controle: fora da cena, não existe cena. */
    @GameTest(template = "empty", templateNamespace = "dragonminez_invasao_hf14", batch = "hf14_p6h",
            timeoutTicks = 100)
    public static void p6_foraDaCenaNadaMuda(GameTestHelper h) {
        // This control test starts no invasion: two players stand 1.5 blocks apart, so both
        // targeting and damage must work and neither player is busy or locked.
        GalacticHf14Teste.preparar(h);
        Vec3 o = GalacticHf14Teste.centro(h);
        ServerPlayer a = GalacticHf14Teste.jogador(h, "Hf14A1", o);
        ServerPlayer b = GalacticHf14Teste.jogador(h, "Hf14B1", o.m_82520_(1.5, 0.0, 0.0));

        h.m_246336_(ChampionsCombatEligibility.canTarget(a, b), "fora da cena mira");
        h.m_246336_(GalacticHf14Teste.levou(GalacticHf14Teste.bater(a, b, "0.1")), "fora da cena apanha");
        h.m_277053_(GalacticCinematicService.busy(a) || GalacticCinematicService.locked(a), "ninguém em cena");
        GalacticHf14Teste.limpar(h);
        // Every check here runs at once, with nothing to wait for, so the test succeeds directly
        // within its 100-tick timeout.
        h.m_177412_();
    }
}
