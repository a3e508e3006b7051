/*
 * Checks in game how a galactic invasion treats an invader that leaves the loaded level or is
 * discarded without being killed. Such an absence must not end the invasion as a victory or count
 * as a kill, while a real hit still counts once. Each test prepares the world through
 * GalacticHf14Teste and starts one invasion. It then drives a step sequence of waits and actions
 * whose lambdas share state through one-element arrays, since captured locals must be effectively
 * final. Results are read back from GalacticService.lastReport() as JSON with result, kills and
 * participants fields, and each test's final step calls GalacticHf14Teste.limpar.
 */
package com.dragonminez.champions.galactic;

import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Testes do HF14, parte 1: ausência do invasor não é vitória nem conta como abate.
 */
@GameTestHolder("dragonminez_invasao_hf14")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GalacticHf14P1GameTests {

    /**
     * Used only by mostra and by the trace in p1c, so a run leaves a log trail of result, kills
     * and invasion state.
     */
    private static final Logger LOG = LogUtils.getLogger();

    private GalacticHf14P1GameTests() {}

    @SubscribeEvent
    public static void registrar(RegisterGameTestsEvent e) {
        e.register(GalacticHf14P1GameTests.class);
    }

    /** O primeiro invasor vivo perto da arena, ou falha se ainda não nasceu. */
    private static Mob soldado(GameTestHelper h, GalacticInvasion inv) {
        // Collects the invasion's units within 64 blocks of the arena centre; the list is empty
        // while the invader has not spawned yet or is away from the level.
        List<Mob> u = GalacticHf14Teste.unidades(
                h.m_177100_(), inv, GalacticHf14Teste.centro(h), 64.0);
        // On an empty list this assertion fails with a message that also counts every Mob in a box
        // grown 64 blocks around the centre, so the log shows whether mobs exist but are not
        // counted as units. Inside a wait step, the failure only makes the framework try again on
        // a later tick.
        h.m_246336_(!u.isEmpty(), "o invasor ainda não nasceu: " + inv.state()
                        + " mobs=" + h.m_177100_().m_45976_(Mob.class,
                        new AABB(GalacticHf14Teste.centro(h),
                                GalacticHf14Teste.centro(h)).m_82400_(64.0)).size());
        // Reached only with a non-empty list; the tests expect a single unit, as p1c and p1e
        // assert.
        return u.get(0);
    }

    /** Manda a entidade pra muito longe: tem que sair do chunk. */
    private static Vec3 longe(Mob m) {
        // Adds 8192 to X and Z and keeps Y, so a mob at (10, 64, -3) goes to (8202, 64, 8189).
        // That distance is meant to put it in an unloaded chunk, which p1a confirms by no longer
        // finding it in the level.
        return new Vec3(m.m_20185_() + 8192, m.m_20186_(), m.m_20189_() + 8192);
    }

    /**
     * Fails the test when GalacticService holds no report, so callers can read fields without a
     * null check.
     */
    private static JsonObject relatorio(GameTestHelper h) {
        JsonObject r = GalacticService.lastReport();
        h.m_246336_(r != null, "sem relatório");
        return r;
    }

    /**
     * Logs the case label, the report's result and kills (or "-" without a report) and whether a
     * current invasion still exists. It never asserts, so it can run before the checks that follow
     * it.
     */
    private static void mostra(GameTestHelper h, String caso) {
        JsonObject r = GalacticService.lastReport();
        LOG.info("[HF14-P1] {}: result={} kills={} current={}", caso,
                r == null ? "-" : r.get("result").getAsString(),
                r == null ? "-" : r.get("kills").getAsString(),
                GalacticService.current() != null);
    }

    /**
     * Unloaded-chunk case, traced end to end. The invader is sent away and must leave the level
     * while still alive, and three seconds later alive must still be 1. A replacement with a new
     * UUID must then appear with kills at 0. The old body, brought back beside the arena, must be
     * removed without changing the counts. Only then does a player hit the replacement, and the
     * report must read victory with 1 kill and 1 participant.
     */
    @GameTest(
            template = "empty",
            templateNamespace = "dragonminez_invasao_hf14",
            batch = "hf14_p1a",
            timeoutTicks = 60000
    )
    public static void p1_chunkDescarregadoNaoEVitoria(GameTestHelper h) {
        GalacticHf14Teste.preparar(h);
        GalacticInvasion inv = GalacticHf14Teste.iniciar(h,
                GalacticHf14Teste.definicao("hf14_p1a", 0, 1, 40.0, false));
        ServerLevel level = h.m_177100_();
        // One-element holders let the step lambdas store and read the old body and the
        // replacement's UUID across steps.
        Mob[] velho = new Mob[1];
        UUID[] novo = new UUID[1];

        // The steps up to the disappearance go through esperarMs with 3000, so the check chained
        // after it runs about three seconds after the body vanished, as its log label says.
        GalacticHf14Teste.esperarMs(h.m_177425_()
                .m_177552_(() -> velho[0] = soldado(h, inv))
                .m_177562_(() -> {
                    Vec3 l = longe(velho[0]);
                    velho[0].m_6034_(l.f_82479_, l.f_82480_, l.f_82481_);
                    // A null lookup by UUID proves the move took the entity out of the level
                    // instead of leaving it loaded at the far spot.
                    h.m_246336_(level.m_8791_(velho[0].m_20148_()) == null,
                            "o corpo devia ter saído do level");
                    // The object must still report alive: leaving the level is not death, which is
                    // the premise of the rest of the test.
                    h.m_246336_(velho[0].m_6084_(), "o corpo não morreu: só saiu do level");
                }), h, 3000)
                .m_177562_(() -> {
                    mostra(h, "3 s depois do corpo sumir");
                    // An ended invasion here means absence was taken as a win; relatorio also
                    // asserts a report exists while building the message.
                    if (inv.ended()) h.m_177284_(
                            "VITÓRIA GRÁTIS: a invasão acabou com result=" + inv.result()
                                    + " e " + relatorio(h).get("kills").getAsInt() + " abates");
                    h.m_246336_(GalacticHf14Teste.alive(inv) == 1,
                            "ausência não tira da conta: alive=" + GalacticHf14Teste.alive(inv));
                })
                .m_177552_(() -> {
                    Mob m = soldado(h, inv);
                    // Keeps retrying until the unit near the arena carries a UUID different from
                    // the old body, meaning a replacement has appeared.
                    h.m_246336_(!m.m_20148_().equals(velho[0].m_20148_()), "ainda não voltou");
                    novo[0] = m.m_20148_();
                })
                .m_177562_(() -> {
                    // The replacement must neither count as a kill nor be added on top of the
                    // absent invader, so kills must be 0 and alive 1.
                    h.m_246336_(GalacticHf14Teste.kills(inv) == 0
                                    && GalacticHf14Teste.alive(inv) == 1,
                            "voltou contando errado: " + inv.state());
                    // Traz o corpo antigo de volta: tem que ser removido, sem nascer mais um
                    // e sem somar abate.
                    Vec3 c = GalacticHf14Teste.centro(h);
                    // Places the old body at offset (6, 0, 6) from the centre so it comes back
                    // next to the arena.
                    velho[0].m_6034_(c.f_82479_ + 6, c.f_82480_, c.f_82481_ + 6);
                })
                .m_177552_(() -> h.m_246336_(
                        level.m_8791_(velho[0].m_20148_()) == null && velho[0].m_213877_(),
                        "o corpo antigo não foi removido"))
                .m_177562_(() -> {
                    // This runs once the old body is out of the level and removed; unchanged
                    // counts show its return neither spawned a duplicate nor scored.
                    h.m_246336_(GalacticHf14Teste.kills(inv) == 0
                                    && GalacticHf14Teste.alive(inv) == 1,
                            "o corpo antigo duplicou ou contou abate: " + inv.state());
                    // Agora sim, morre de verdade: tem que contar exatamente um abate.
                    ServerPlayer p = GalacticHf14Teste.jogador(h, "Hf14P1a",
                            GalacticHf14Teste.centro(h).m_82520_(2, 0, 2));
                    // The replacement is fetched by its stored UUID rather than through soldado,
                    // so no other unit can stand in for it.
                    Mob m = (Mob) level.m_8791_(novo[0]);
                    h.m_246336_(m != null, "o invasor novo sumiu");
                    // The player stands at offset (2, 0, 2) from the centre; the next wait step
                    // needs the invasion to end as a result of this hit.
                    GalacticHf14Teste.bater(p, m, "10");
                })
                .m_177552_(() -> h.m_246336_(inv.ended(), "a invasão não acabou depois do abate"))
                .m_177562_(() -> {
                    mostra(h, "depois do abate");
                    JsonObject r = relatorio(h);
                    // Exactly one kill is expected, the one real hit.
                    h.m_246336_("victory".equals(r.get("result").getAsString())
                                    && r.get("kills").getAsInt() == 1,
                            "esperava vitória com 1 abate: " + r);
                    // The hitting player must be the report's only participant.
                    h.m_246336_(r.getAsJsonArray("participants").size() == 1,
                            "o matador não entrou: " + r);
                    GalacticHf14Teste.limpar(h);
                })
                .m_177543_();
    }

    /**
     * Repeated discard. Each retry of the wait step discards every unit found near the arena and
     * counts it, and the step passes only once the invasion has ended. The report must then say
     * cancelled with 0 kills. At least two removals must have happened, showing a unit came back
     * after the first discard.
     */
    @GameTest(
            template = "empty",
            templateNamespace = "dragonminez_invasao_hf14",
            batch = "hf14_p1b",
            timeoutTicks = 60000
    )
    public static void p1_discardRepetidoSemAbateECancelado(GameTestHelper h) {
        GalacticHf14Teste.preparar(h);
        GalacticInvasion inv = GalacticHf14Teste.iniciar(h,
                GalacticHf14Teste.definicao("hf14_p1b", 0, 1, 40.0, false));
        // Counter shared across all retries of the wait step.
        int[] remocoes = {0};

        // The first wait only ensures the invader exists before discarding starts.
        h.m_177425_()
                .m_177552_(() -> soldado(h, inv))
                // Descarta os invasores a cada tentativa até a invasão acabar; tem que haver
                // pelo menos duas remoções.
                .m_177552_(() -> {
                    // Discarding only while the invasion runs keeps the counter from growing after
                    // the end; on the try that sees it ended, the assertion passes and the
                    // sequence moves on.
                    if (!inv.ended()) {
                        List<Mob> u = GalacticHf14Teste.unidades(
                                h.m_177100_(), inv, GalacticHf14Teste.centro(h), 64.0);
                        for (Mob m : u) { m.m_146870_(); remocoes[0]++; }
                        // Pauses the server thread for about one millisecond after each discard
                        // round.
                        LockSupport.parkNanos(1_000_000L);
                    }
                    h.m_246336_(inv.ended(), "ainda rodando");
                })
                .m_177562_(() -> {
                    mostra(h, "discard repetido, " + remocoes[0] + " remoções");
                    JsonObject r = relatorio(h);
                    // Discarding is not a kill, so only cancelled is accepted; anything else is
                    // reported as a free victory.
                    h.m_246336_("cancelled".equals(r.get("result").getAsString()),
                            "VITÓRIA GRÁTIS: " + r);
                    h.m_246336_(remocoes[0] >= 2, "não houve reentrada: " + remocoes[0] + " remoções");
                    h.m_246336_(r.get("kills").getAsInt() == 0, "contou abate: " + r);
                    GalacticHf14Teste.limpar(h);
                })
                .m_177543_();
    }

    /**
     * Return in time. The invader is sent far away, and 2500 ms later the invasion must still be
     * running. It is then moved back to offset (4, 0, 4) and made invulnerable. After a further
     * 12000 ms the same object must be alive, not removed, and the only unit near the arena, so no
     * replacement was created for it.
     */
    @GameTest(
            template = "empty",
            templateNamespace = "dragonminez_invasao_hf14",
            batch = "hf14_p1c",
            timeoutTicks = 60000
    )
    public static void p1_voltouAntesDoPrazoSegueOMesmo(GameTestHelper h) {
        GalacticHf14Teste.preparar(h);
        GalacticInvasion inv = GalacticHf14Teste.iniciar(h,
                GalacticHf14Teste.definicao("hf14_p1c", 0, 1, 40.0, false));
        Mob[] m = new Mob[1];

        // Nested esperarMs calls: the inner one waits 2500 ms after the move away, the outer one
        // 12000 ms after the move back.
        GalacticHf14Teste.esperarMs(GalacticHf14Teste.esperarMs(h.m_177425_()
                .m_177552_(() -> m[0] = soldado(h, inv))
                .m_177562_(() -> {
                    Vec3 l = longe(m[0]);
                    m[0].m_6034_(l.f_82479_, l.f_82480_, l.f_82481_);
                }), h, 2500)
                .m_177562_(() -> {
                    h.m_246336_(!inv.ended(), "VITÓRIA GRÁTIS: result=" + inv.result());
                    // Volta pra perto da arena antes do prazo, invulnerável.
                    Vec3 c = GalacticHf14Teste.centro(h);
                    m[0].m_6034_(c.f_82479_ + 4, c.f_82480_, c.f_82481_ + 4);
                    // With invulnerability, damage cannot be why the body is dead at the final
                    // check.
                    m[0].m_20331_(true);
                }), h, 12000)
                .m_177562_(() -> {
                    // Logs the labelled state before asserting, so a failure leaves its likely
                    // cause in the log.
                    LOG.info("[HF14-P1] voltou antes do prazo: agua={} ar={} y={} ended={} vivo={} removido={}",
                            m[0].m_20069_(), m[0].m_20146_(), m[0].m_20186_(), inv.ended(),
                            m[0].m_6084_(), m[0].m_146911_());
                    h.m_246336_(!inv.ended() && m[0].m_6084_() && !m[0].m_213877_(),
                            "o mesmo corpo devia seguir vivo");
                    List<Mob> u = GalacticHf14Teste.unidades(
                            h.m_177100_(), inv, GalacticHf14Teste.centro(h), 64.0);
                    // The == comparison requires the very same Mob object, not just any single
                    // unit.
                    h.m_246336_(u.size() == 1 && u.get(0) == m[0], "duplicou: " + u.size() + " corpos");
                    GalacticHf14Teste.limpar(h);
                })
                .m_177543_();
    }

    /**
     * End while absent. In one step the invader is sent away and the invasion is stopped as
     * cancelled. The next step brings the body back beside the arena, and 40 ticks later it must
     * be removed, so no invader outlives its invasion. The 600-tick timeout suits a test without
     * long waits.
     */
    @GameTest(
            template = "empty",
            templateNamespace = "dragonminez_invasao_hf14",
            batch = "hf14_p1d",
            timeoutTicks = 600
    )
    public static void p1_fimComAusenteNaoDeixaCorpo(GameTestHelper h) {
        GalacticHf14Teste.preparar(h);
        GalacticInvasion inv = GalacticHf14Teste.iniciar(h,
                GalacticHf14Teste.definicao("hf14_p1d", 0, 1, 40.0, false));
        Mob[] m = new Mob[1];

        h.m_177425_()
                .m_177552_(() -> m[0] = soldado(h, inv))
                .m_177562_(() -> {
                    Vec3 l = longe(m[0]);
                    m[0].m_6034_(l.f_82479_, l.f_82480_, l.f_82481_);
                    // Stopping in the same step as the move makes the end happen while the body is
                    // outside the level.
                    GalacticService.stop("cancelled");
                })
                .m_177562_(() -> {
                    // Volta DEPOIS do fim. Sem limpeza, esse corpo ficaria no mundo
                    // sem invasão.
                    Vec3 c = GalacticHf14Teste.centro(h);
                    m[0].m_6034_(c.f_82479_ + 4, c.f_82480_, c.f_82481_ + 4);
                })
                .m_177546_(40, () -> {
                    // Runs 40 ticks after the return and requires the body to be removed by then.
                    h.m_246336_(m[0].m_213877_(), "sobrou um invasor sem invasão no mundo");
                    GalacticHf14Teste.limpar(h);
                })
                .m_177543_();
    }

    /**
     * Body reloaded from disk. After the invader leaves and a replacement appears, the old object
     * is discarded. A fresh soldier is built with the old UUID and this invasion's id under the
     * persistent key dmz_galactic. Adding it to the level must return false, and alive must stay 1
     * with kills at 0.
     */
    @GameTest(
            template = "empty",
            templateNamespace = "dragonminez_invasao_hf14",
            batch = "hf14_p1g",
            timeoutTicks = 60000
    )
    public static void p1_corpoQueVoltaDoDiscoERecusado(GameTestHelper h) {
        GalacticHf14Teste.preparar(h);
        GalacticInvasion inv = GalacticHf14Teste.iniciar(h,
                GalacticHf14Teste.definicao("hf14_p1g", 0, 1, 40.0, false));
        Mob[] velho = new Mob[1];

        h.m_177425_()
                .m_177552_(() -> velho[0] = soldado(h, inv))
                .m_177562_(() -> {
                    Vec3 l = longe(velho[0]);
                    velho[0].m_6034_(l.f_82479_, l.f_82480_, l.f_82481_);
                })
                .m_177552_(() -> h.m_246336_(!soldado(h, inv).m_20148_()
                        .equals(velho[0].m_20148_()), "ainda não voltou"))
                .m_177562_(() -> {
                    // Simula o corpo antigo voltando do disco com o mesmo UUID e a marca da
                    // invasão: tem que ser recusado.
                    UUID id = velho[0].m_20148_();
                    // Discards the old object so only the rebuilt copy carries its UUID.
                    velho[0].m_146870_();
                    // Creates the type registered as dragonminez:saga_friezasoldier01 in the test
                    // level; the cast expects a Mob.
                    Mob disco = (Mob) ((EntityType) ForgeRegistries.ENTITY_TYPES
                            .getValue(new ResourceLocation("dragonminez", "saga_friezasoldier01")))
                            .m_20615_(h.m_177100_());
                    Vec3 c = GalacticHf14Teste.centro(h);
                    disco.m_6027_(c.f_82479_ + 5, c.f_82480_, c.f_82481_ + 5);
                    disco.m_20084_(id);
                    // Tagging it with this invasion's id makes it look like one of the invasion's
                    // own units.
                    disco.getPersistentData().m_128359_("dmz_galactic", inv.id());
                    // A false return from adding the entity means the level refused it.
                    h.m_277053_(h.m_177100_().m_7967_(disco),
                            "o corpo antigo voltou do disco e foi aceito");
                    h.m_246336_(GalacticHf14Teste.alive(inv) == 1 && GalacticHf14Teste.kills(inv) == 0,
                            "duplicou ou contou abate: " + inv.state());
                    GalacticHf14Teste.limpar(h);
                })
                .m_177543_();
    }

    /**
     * New form. The last definition flag is true here. A saga_friezasoldier02 is spawned at the
     * old invader's position, and GalacticService.formaNova(old, new) is called before the old one
     * is discarded. After 10000 ms the invasion must still run, with the new entity as the only
     * unit near the arena.
     */
    @GameTest(
            template = "empty",
            templateNamespace = "dragonminez_invasao_hf14",
            batch = "hf14_p1e",
            timeoutTicks = 60000
    )
    public static void p1_formaNovaEOMesmoInvasor(GameTestHelper h) {
        GalacticHf14Teste.preparar(h);
        GalacticInvasion inv = GalacticHf14Teste.iniciar(h,
                GalacticHf14Teste.definicao("hf14_p1e", 0, 1, 40.0, true));
        Mob[] novo = new Mob[1];

        GalacticHf14Teste.esperarMs(h.m_177425_()
                .m_177552_(() -> soldado(h, inv))
                .m_177562_(() -> {
                    Mob velho = soldado(h, inv);
                    novo[0] = (Mob) ((EntityType) ForgeRegistries.ENTITY_TYPES
                            .getValue(new ResourceLocation("dragonminez", "saga_friezasoldier02")))
                            .m_20615_(h.m_177100_());
                    novo[0].m_6027_(velho.m_20185_(), velho.m_20186_(), velho.m_20189_());
                    h.m_177100_().m_7967_(novo[0]);
                    // Chama GalacticService.formaNova por reflexão; falha o teste se não existir.
                    try {
                        // Looks up a public formaNova(LivingEntity, Mob); invoking with a null
                        // receiver requires it to be static. Going through reflection lets the
                        // class compile whether or not the method exists.
                        GalacticService.class.getMethod("formaNova", LivingEntity.class, Mob.class)
                                .invoke(null, velho, novo[0]);
                    } catch (ReflectiveOperationException ex) {
                        h.m_177284_("sem GalacticService.formaNova: " + ex);
                    }
                    // Discarding comes after formaNova, so both entities are in the level when it
                    // runs.
                    velho.m_146870_();
                }), h, 10000)
                .m_177562_(() -> {
                    h.m_246336_(!inv.ended(), "acabou: " + inv.result());
                    List<Mob> u = GalacticHf14Teste.unidades(
                            h.m_177100_(), inv, GalacticHf14Teste.centro(h), 64.0);
                    h.m_246336_(u.size() == 1 && u.get(0) == novo[0],
                            "esperava só a forma nova: " + u.size());
                    GalacticHf14Teste.limpar(h);
                })
                .m_177543_();
    }

    /**
     * With the ausencia switch off, discarding the only invader must end the invasion as a victory
     * with 0 kills. The 400-tick timeout keeps the case short.
     */
    @GameTest(
            template = "empty",
            templateNamespace = "dragonminez_invasao_hf14",
            batch = "hf14_p1f",
            timeoutTicks = 400
    )
    public static void p1_chaveDesligadaVoltaAoAntigo(GameTestHelper h) {
        GalacticHf14Teste.preparar(h);
        // The switch is turned off before iniciar, so the invasion starts with it already off.
        GalacticHf14Teste.desligar("ausencia");
        GalacticInvasion inv = GalacticHf14Teste.iniciar(h,
                GalacticHf14Teste.definicao("hf14_p1f", 0, 1, 40.0, false));

        h.m_177425_()
                .m_177552_(() -> soldado(h, inv))
                .m_177562_(() -> soldado(h, inv).m_146870_())
                .m_177552_(() -> h.m_246336_(inv.ended(), "ainda rodando"))
                .m_177562_(() -> {
                    JsonObject r = relatorio(h);
                    h.m_246336_("victory".equals(r.get("result").getAsString())
                                    && r.get("kills").getAsInt() == 0,
                            "com a chave desligada o antigo era vitória sem abate: " + r);
                    GalacticHf14Teste.limpar(h);
                })
                .m_177543_();
    }
}
