/*
 * Game tests for the space fauna bodies. Each test spawns bodies through nascer, can drive time
 * with a fake RelogioFauna source, and then asserts on body size and physics, parts and weak
 * points, knockback, telegraphed area hits, the small Remador's survival, chained Odre bursts, the
 * on/off key and the damage account. Tests that install the fake clock, add players or change the
 * key must undo that on every exit path. Setup failures are caught, cleaned up and rethrown, and
 * the delayed checks clean up in finally blocks. Most checks run in a block scheduled a few ticks
 * after spawning.
 */
package com.dragonminez.champions.fauna.espaco.entidade;

import com.dragonminez.champions.combat.ChampionsCombatDamageGateway;
import com.dragonminez.champions.fauna.espaco.FaunaEspacoChave;
import com.dragonminez.champions.fauna.espaco.comportamento.Golpes;
import com.dragonminez.champions.fauna.espaco.comportamento.OdreRegra;
import com.dragonminez.common.init.MainDamageTypes;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import io.netty.channel.embedded.EmbeddedChannel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.slf4j.Logger;

/**
 * GameTests do C3: corpos, pontos fracos, empurrão, avisos, Remador, Odre, chave e conta da média.
 */
@GameTestHolder(FaunaC3GameTests.NS)
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FaunaC3GameTests {

    /**
     * Namespace shared by the holder annotation and every test's templateNamespace, so all eight
     * tests resolve the same "empty" template under it.
     */
    public static final String NS = "dragonminez_fauna_c3";
    public static final int EXIGIDOS = 8;

    private static final Logger LOG = LogUtils.getLogger();

    private FaunaC3GameTests() {}

    @SubscribeEvent
    public static void registrar(RegisterGameTestsEvent e) {
        e.register(FaunaC3GameTests.class);
    }

    /**
     * Builds a real ServerPlayer with a random UUID, so repeated runs never reuse a profile. It is
     * registered with the server through a serverbound Connection and moved to the
     * template-relative position in survival mode.
     */
    private static ServerPlayer jogador(GameTestHelper h, String nome, Vec3 rel) {
        MinecraftServer server = h.m_177100_().m_7654_();
        ServerPlayer p = new ServerPlayer(server, h.m_177100_(), new GameProfile(UUID.randomUUID(), nome));
        Connection c = new Connection(PacketFlow.SERVERBOUND);
        // The EmbeddedChannel gives the connection a channel to write to without any network. The
        // object itself is not kept.
        new EmbeddedChannel(c);
        server.m_6846_().m_11261_(c, p);
        Vec3 at = h.m_177227_(rel);
        p.m_8999_(h.m_177100_(), at.f_82479_, at.f_82480_, at.f_82481_, 0f, 0f);
        p.m_143403_(GameType.SURVIVAL);
        return p;
    }

    /**
     * Null-safe removal of a test player from the player list. A RuntimeException during removal
     * is swallowed so cleanup in finally blocks cannot hide the test's own failure.
     */
    private static void sair(ServerPlayer p) {
        if (p != null) try { p.m_20194_().m_6846_().m_11286_(p); } catch (RuntimeException ignore) { }
    }

    /**
     * Turns the fauna key on first, because a body spawned with the key off would not be usable.
     * It then asserts the type exists and that its factory builds a FaunaEspacoEntity. The factory
     * is called twice: once only for the instanceof check, and once for the body actually placed.
     */
    private static FaunaEspacoEntity nascer(GameTestHelper h, String especie, Vec3 rel, int nivel) {
        FaunaEspacoChave.definir(true);
        EntityType<Mob> t = FaunaEspacoEntity.tipoDe(especie);
        h.m_246336_(t != null, "o C1 não registrou o tipo de " + especie);
        h.m_246336_(t.m_20615_(h.m_177100_()) instanceof FaunaEspacoEntity,
            "a fábrica do C3 não constrói " + especie);
        FaunaEspacoEntity e = (FaunaEspacoEntity) t.m_20615_(h.m_177100_());
        Vec3 at = h.m_177227_(rel);
        // Positions the body at the template-relative point with zero yaw, the given level and the
        // "normal" variant before it enters the level.
        e.preparar(at.f_82479_, at.f_82480_, at.f_82481_, 0f, nivel, "normal");
        h.m_246336_(h.m_177100_().m_7967_(e), "addFreshEntity " + especie);
        return e;
    }

    /**
     * Reads body health as a BigDecimal. It uses the exact service value when the entity is
     * tracked there, otherwise it widens the float health, so comparisons work in either mode.
     */
    private static BigDecimal vida(FaunaEspacoEntity e) {
        return ChampionsExactHealthService.isExact(e)
            ? ChampionsExactHealthService.current(e) : BigDecimal.valueOf(e.m_21223_());
    }

    /**
     * Installs a clock that starts at 10,000,000 ms and only moves when a test adds to the
     * returned AtomicLong. Every agoraMs call therefore sees the same value until the test
     * advances it. The caller must later reset the source with null.
     */
    private static AtomicLong relogioFalso() {
        AtomicLong t = new AtomicLong(10_000_000L);
        RelogioFauna.usar(new RelogioFauna.Fonte() {
            @Override public long agoraMs() { return t.get(); }
            @Override public int passos() { return 1; }
        });
        return t;
    }

    /**
     * Fails the test at once unless the numeric policy is EXACT, since the health comparisons
     * below rely on exact values.
     */
    private static void exact(GameTestHelper h) {
        h.m_246336_(ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.EXACT,
            "numeric.json tem de estar em EXACT, está " + ExactNumericPolicy.mode());
    }

    /**
     * Ten species spawned by the body test, and the order sets each one's height offset.
     */
    private static final java.util.List<String> ESPECIES = java.util.List.of(
        "mo", "carpideira", "odre", "remador", "remador_filhote",
        "geodonte", "fiandeira", "talha_cometa", "vidraceiro", "ermitao");
    /**
     * Weak points each species must have lit right after spawning. The values sum to 14, which is
     * the total asserted in the body test.
     */
    private static final java.util.Map<String, Integer> PONTOS_AO_NASCER = java.util.Map.of(
        "mo", 0, "carpideira", 0, "odre", 2, "remador", 3, "remador_filhote", 3,
        "geodonte", 0, "fiandeira", 1, "talha_cometa", 2, "vidraceiro", 0, "ermitao", 3);

    @GameTest(templateNamespace = NS, template = "empty", timeoutTicks = 120, batch = "fauna_c3_corpo")
    public static void corposComNucleoPartesEPontos(GameTestHelper h) {
        // Clears any fake clock source so this test runs on whatever the null source means, not on
        // a clock left by another test.
        RelogioFauna.usar(null);
        exact(h);
        h.m_246336_(FaunaPontoFraco.TIPO != null, "o C1 não registrou fauna_espaco_ponto_fraco (FaunaPontoFraco.TIPO)");

        List<FaunaEspacoEntity> corpos = new ArrayList<>();
        int i = 0;
        // All ten bodies share x and z and are staggered 0.1 in height by the post-increment. For
        // example, "mo" goes at y 3.0 and "ermitao", the tenth, at y 3.9.
        for (String id : ESPECIES) corpos.add(nascer(h, id, new Vec3(2.5, 3.0 + (i++ * 0.1), 2.5), 5));
        // Checks run four ticks later, so parts and weak points have been created and positioned.
        h.m_177306_(4, () -> {
            int especies = 0, partes = 0, pontos = 0, inimigos = 0;
            for (FaunaEspacoEntity e : corpos) {
                CorpoDef d = e.corpo();
                /* O núcleo não passa de 3 x 4,5. */
                h.m_246336_(e.m_20205_() <= 3.000f + 1.0e-4f && e.m_20206_() <= 4.500f + 1.0e-4f,
                    e.especie() + " núcleo " + e.m_20205_() + "x" + e.m_20206_());
                h.m_246336_(e.f_19794_ && e.m_20068_() && !e.m_6094_() && !e.m_142391_(),
                    e.especie() + " física");
                h.m_246336_(e.isMultipartEntity() == !d.partes().isEmpty(), e.especie() + " multipart");
                /* Cada parte tem o id seguinte ao do corpo e o centro na posição do seu órgão. */
                FaunaParte[] ps = e.partesCorpo();
                // The organ frame's origin must map onto the body's centro within 1e-9, otherwise
                // every part centre below would be offset.
                h.m_246336_(e.noMundo(0, 0, 0).m_82557_(e.centro()) < 1.0e-9,
                    e.especie() + " origem dos órgãos");
                for (int k = 0; k < ps.length; k++) {
                    FaunaParte parte = ps[k];
                    // Example: a body with id 40 must have parts with ids 41, 42 and so on, in
                    // array order.
                    h.m_246336_(parte.m_19879_() == e.m_19879_() + 1 + k, e.especie() + " id da parte " + k);
                    CorpoDef.Parte def = parte.def;
                    Vec3 centroEsperado = e.noMundo(def.x(), def.y(), def.z());
                    h.m_246336_(parte.m_20191_().m_82399_().m_82557_(centroEsperado) < 1.0e-6,
                        e.especie() + " centro da parte " + k);
                }
                partes += ps.length;
                // Weak points are searched in the body's box grown by its radius plus 4, and are
                // filtered to those whose corpo() is this body. Bodies spawned close together are
                // therefore not counted twice.
                long acesos = h.m_177100_().m_6443_(FaunaPontoFraco.class,
                    e.m_20191_().m_82400_(e.corpo().raio() + 4f), p -> p.corpo() == e).size();
                h.m_246336_(acesos == PONTOS_AO_NASCER.get(e.especie()).intValue(),
                    e.especie() + " pontos acesos " + acesos + " (esperado " + PONTOS_AO_NASCER.get(e.especie()) + ")");
                pontos += acesos;
                if (e instanceof Enemy) inimigos++;
                // A body must implement Enemy exactly when Corpos marks its species as a predator.
                h.m_246336_((e instanceof Enemy) == Corpos.predador(e.especie()),
                    e.especie() + " Enemy só no predador");
                especies++;
            }
            LOG.info("[fauna c3 GameTest] corpos especies={} partes={} pontos={} inimigos={}", especies, partes, pontos, inimigos);
            h.m_246336_(especies == 10, "espécies " + especies);
            h.m_246336_(pontos == 14, "pontos acesos " + pontos + " (esperado 14)");
            h.m_246336_(inimigos == 5, "predadores " + inimigos + " (esperado 5)");
            // Bodies are removed through sumir before success, so nothing carries into later
            // batches.
            corpos.forEach(FaunaEspacoEntity::sumir);
            h.m_177412_();
        });
    }

    @GameTest(templateNamespace = NS, template = "empty", timeoutTicks = 100, batch = "fauna_c3_ponto")
    public static void pontoFracoLevaOGolpeAoCorpo(GameTestHelper h) {
        exact(h);
        // The fake clock is installed before spawning, so the body's timers start on it.
        AtomicLong t = relogioFalso();
        FaunaEspacoEntity r;
        ServerPlayer a;
        try {
            r = nascer(h, "remador", new Vec3(2.5, 3.0, 2.5), 5);
            a = jogador(h, "fauna-c3-a", new Vec3(1.5, 2.0, 1.5));
        } catch (RuntimeException | AssertionError falha) {
            RelogioFauna.usar(null);
            throw falha;
        }
        h.m_177306_(3, () -> {
            try {
                List<FaunaPontoFraco> ps = h.m_177100_().m_6443_(FaunaPontoFraco.class,
                    r.m_20191_().m_82400_(60.0), p -> p.corpo() == r);
                h.m_246336_(ps.size() == 3, "pontos do Remador " + ps.size());
                FaunaPontoFraco p = ps.get(0);
                BigDecimal antesCorpo = vida(r), antesPonto = ChampionsExactHealthService.current(p);
                // The f_19802_ counters are zeroed on the point and the body before the hit, and
                // on the body again before the punch. The second hit is not ignored because of the
                // first.
                p.f_19802_ = 0; r.f_19802_ = 0;
                /* Ki no ponto: o dano vai para o corpo, o ponto não perde vida. */
                boolean ki = ChampionsCombatDamageGateway.hurt(a, p, new BigDecimal("5000"),
                    true, "KI", BigDecimal.ZERO, MainDamageTypes.kiblast(a.m_9236_(), a, a));
                BigDecimal depoisKi = vida(r);
                /* 300 ms depois, no relógio falso, um soco. */
                t.addAndGet(300); r.f_19802_ = 0;
                // A plain attack of 5 from the player on the point must also lower the body's
                // health below its post-ki value.
                boolean soco = p.m_6469_(a.m_269291_().m_269075_(a), 5f);
                BigDecimal depoisSoco = vida(r);
                LOG.info("[fauna c3 GameTest] ponto antes={} ki={}({}) soco={}({}) ponto={}",
                    antesCorpo, depoisKi, ki, depoisSoco, soco, ChampionsExactHealthService.current(p));
                h.m_246336_(depoisKi.compareTo(antesCorpo) < 0, "o ki no ponto tirou vida do corpo: " + antesCorpo + " -> " + depoisKi);
                h.m_246336_(depoisSoco.compareTo(depoisKi) < 0, "o soco no ponto tirou vida do corpo: " + depoisKi + " -> " + depoisSoco);
                h.m_246336_(ChampionsExactHealthService.current(p).compareTo(antesPonto) == 0, "o ponto não perde vida");
                h.m_246336_(r.m_6084_() && p.m_6084_(), "vivos");
                r.sumir();
                h.m_177412_();
            } finally { RelogioFauna.usar(null); sair(a); }
        });
    }

    /** O Geodonte não é empurrado nem ganha velocidade; a Mó aceita o lançamento. */
    @GameTest(templateNamespace = NS, template = "empty", timeoutTicks = 60, batch = "fauna_c3_empurrao")
    public static void corpoGrandeNaoEEmpurrado(GameTestHelper h) {
        // No fake clock is used here, and no player is needed.
        RelogioFauna.usar(null);
        FaunaEspacoEntity g = nascer(h, "geodonte", new Vec3(2.5, 3.0, 2.5), 5);
        FaunaEspacoEntity m = nascer(h, "mo", new Vec3(4.5, 3.0, 4.5), 5);
        h.m_177306_(2, () -> {
            Vec3 antes = g.m_20182_();
            /* Velocidade, knockback e push no Geodonte: nenhum deles pode movê-lo. */
            g.m_20256_(new Vec3(5, 2, 0));
            g.m_147240_(4.0, 1, 0);
            g.m_5997_(3, 0, 0);
            m.m_20256_(new Vec3(0.8, 0, 0));
            // The Mó's velocity is read right after it is set, before any tick, so this checks
            // only that the setter kept the 0.8, not later motion.
            double vMo = m.m_20184_().f_82479_;
            // Three ticks later the Geodonte must not have moved by 1e-6, and its velocity must be
            // effectively zero.
            h.m_177306_(3, () -> {
                double andou = g.m_20182_().m_82554_(antes);
                LOG.info("[fauna c3 GameTest] empurrao geodonte={} vel={} mo={}", andou, g.m_20184_().m_82553_(), vMo);
                h.m_246336_(andou < 1.0e-6, "o Geodonte andou " + andou);
                h.m_246336_(g.m_20184_().m_82556_() < 1.0e-9, "velocidade do Geodonte " + g.m_20184_());
                h.m_246336_(Math.abs(vMo - 0.8) < 1.0e-9, "a Mó aceita o lançamento: " + vMo);
                g.sumir();
                m.sumir();
                h.m_177412_();
            });
        });
    }

    /**
     * O aviso trava aos 600 ms e, aos 1000 ms, acerta só quem ficou na área.
     */
    @GameTest(templateNamespace = NS, template = "empty", timeoutTicks = 100, batch = "fauna_c3_aviso")
    public static void avisoTravaEAcertaQuemFicou(GameTestHelper h) {
        exact(h);
        // This test runs synchronously, with no delayed block, so the fake clock alone drives the
        // warning through passo.
        AtomicLong t = relogioFalso();
        FaunaEspacoEntity c;
        ServerPlayer dentro, fora;
        try {
            c = nascer(h, "vidraceiro", new Vec3(2.5, 3.0, 2.5), 5);
            // Both players start at the same spot, two blocks from the Vidraceiro on z and inside
            // the sphere of radius 4. Which of them gets hit depends only on the later move.
            dentro = jogador(h, "fauna-c3-dentro", new Vec3(2.5, 3.0, 4.5));
            fora = jogador(h, "fauna-c3-fora", new Vec3(2.5, 3.0, 4.5));
        } catch (RuntimeException | AssertionError falha) {
            RelogioFauna.usar(null);
            throw falha;
        }
        try {
            Vec3 o = c.centro();
            // The warning starts at the current fake time and lasts 1000 ms. By the asserts below
            // it locks at 600 ms, which is 60% of the span, and strikes at 1000 ms.
            AvisoFauna a = c.avisar(AvisoFauna.esfera(c, "teste", o.f_82479_, o.f_82480_, o.f_82481_, 4.0, t.get(), 1_000L));
            BigDecimal vDentro = ChampionsExactHealthService.current(dentro), vFora = ChampionsExactHealthService.current(fora);
            int[] acertos = {0};
            // Each impact callback adds the count returned by Golpes.atingir for one target. A
            // final total of 1 means exactly one player was struck.
            a.aoImpacto(x -> acertos[0] += Golpes.atingir(c, x, 1.0, 0.0, null));

            t.addAndGet(599);           /* 599 ms - ainda não */
            a.passo(t.get());
            h.m_246336_(!a.travado(), "trava aos 60%, não antes");
            t.addAndGet(1);             /* 600 ms - trava agora */
            a.passo(t.get());
            h.m_246336_(a.travado(), "travou aos 600 ms");

            /* Depois da trava: um jogador sai da área e quem avisou se afasta. */
            Vec3 longe = h.m_177227_(new Vec3(2.5, 3.0, 30.0));
            // Moving one player 25 blocks further on z after the lock puts them outside the radius
            // of 4. Their damage delta must then stay zero.
            fora.m_8999_(h.m_177100_(), longe.f_82479_, longe.f_82480_, longe.f_82481_, 0f, 0f);
            // The caster moves 20 blocks on x after the lock. Since the player left in place is
            // still hit, the area must stay where it locked rather than follow the caster.
            c.m_6034_(c.m_20185_() + 20.0, c.m_20186_(), c.m_20189_());

            t.addAndGet(399);           /* 999 ms - ainda não */
            a.passo(t.get());
            h.m_246336_(!a.impactou(), "sem impacto antes dos 1000 ms");
            // Example: start T, lock at T+600, then T+999 gives no impact and T+1000 gives impact.
            // The strike uses elapsed >= duration, not >.
            t.addAndGet(1);             /* 1000 ms - cruzamento de >= */
            a.passo(t.get());
            h.m_246336_(a.impactou(), "impacto aos 1000 ms (cruzamento >=)");

            // Damage is measured as health before the warning minus health after the impact, so a
            // positive value means the player was hurt.
            BigDecimal dDentro = vDentro.subtract(ChampionsExactHealthService.current(dentro));
            BigDecimal dFora = vFora.subtract(ChampionsExactHealthService.current(fora));
            LOG.info("[fauna c3 GameTest] aviso acertos={} dentro={} fora={}", acertos[0], dDentro, dFora);
            h.m_246336_(acertos[0] == 1, "acertos " + acertos[0] + " (esperado 1)");
            h.m_246336_(dDentro.signum() > 0, "quem ficou apanhou");
            h.m_246336_(dFora.signum() == 0, "quem saiu não apanhou");
            c.sumir();
            h.m_177412_();
        } finally {
            RelogioFauna.usar(null);
            sair(dentro);
            sair(fora);
        }
    }

    /** O Remador pequeno não morre: fica com pelo menos 1 de vida. */
    @GameTest(templateNamespace = NS, template = "empty", timeoutTicks = 60, batch = "fauna_c3_remador")
    public static void remadorNaoMorre(GameTestHelper h) {
        RelogioFauna.usar(null);
        exact(h);
        // A level 3 small Remador is used.
        FaunaEspacoEntity r = nascer(h, "remador_filhote", new Vec3(2.5, 3.0, 2.5), 3);
        ServerPlayer a = jogador(h, "fauna-c3-r", new Vec3(1.5, 2.0, 1.5));
        h.m_177306_(2, () -> {
            try {
                BigDecimal max = ChampionsExactHealthService.maximum(r);
                r.f_19802_ = 0;
                // The hit is ten times the body's exact maximum health, far more than enough to
                // kill it. The body must still be alive with at least 1 health.
                ChampionsCombatDamageGateway.hurt(a, r, max.multiply(BigDecimal.TEN), true,
                    "KI", BigDecimal.ZERO, MainDamageTypes.kiblast(a.m_9236_(), a, a));
                BigDecimal v = ChampionsExactHealthService.current(r);
                LOG.info("[fauna c3 GameTest] remador max={} depois={} vivo={}", max, v, r.m_6084_());
                h.m_246336_(r.m_6084_() && v.compareTo(java.math.BigDecimal.ONE) >= 0, "o Remador ficou com " + v);
                r.sumir();
                h.m_177412_();
            } finally { sair(a); }
        });
    }

    /**
     * Ki no primeiro Odre o faz inchar sem feri-lo; os três acabam estourando e o abate de todos
     * vai para o jogador.
     */
    @GameTest(templateNamespace = NS, template = "empty", timeoutTicks = 200, batch = "fauna_c3_odre")
    public static void odreEstouraEmCadeia(GameTestHelper h) {
        exact(h);
        AtomicLong t = relogioFalso();
        FaunaEspacoEntity a, b, c;
        ServerPlayer quem;
        try {
            // Three Odres are lined up 10 blocks apart on z, and the player stands 17 blocks past
            // the last one. Only the bursts can reach the second and third.
            a = nascer(h, "odre", new Vec3(2.5, 3.0, 2.5), 5);
            b = nascer(h, "odre", new Vec3(2.5, 3.0, 12.5), 5);
            c = nascer(h, "odre", new Vec3(2.5, 3.0, 22.5), 5);
            quem = jogador(h, "fauna-c3-odre", new Vec3(2.5, 3.0, 40.0));
        } catch (RuntimeException | AssertionError falha) {
            RelogioFauna.usar(null);
            throw falha;
        }
        h.m_177306_(2, () -> {
            try {
                BigDecimal antes = ChampionsExactHealthService.current(a);
                a.f_19802_ = 0;
                // A 50 ki hit on the first Odre must start its swelling without changing its exact
                // health.
                ChampionsCombatDamageGateway.hurt(quem, a, new BigDecimal("50"), true,
                    "KI", BigDecimal.ZERO, MainDamageTypes.kiblast(quem.m_9236_(), quem, quem));
                h.m_246336_(((OdreRegra) a.regra()).inchando(), "ki no Odre: incha");
                h.m_246336_(ChampionsExactHealthService.current(a).compareTo(antes) == 0, "ki não fere o Odre");
            } catch (RuntimeException | AssertionError falha) {
                /* O relógio e o jogador saem antes de a falha subir. */
                RelogioFauna.usar(null);
                sair(quem);
                throw falha;
            }

            // The callback pushes the fake clock 250 ms forward each time it runs, so the swell
            // and the chained bursts advance without real time passing.
            h.m_177423_(() -> t.addAndGet(250));
            // Success needs all three Odres dead and each one's creditoAbate equal to the player's
            // UUID, including the two the player never hit. Cleanup runs inside this block.
            h.m_177361_(() -> {
                long mortos = java.util.List.of(a, b, c).stream().filter(o -> !o.m_6084_()).count();
                long doJogador = java.util.List.of(a, b, c).stream()
                    .filter(o -> quem.m_20148_().equals(o.creditoAbate())).count();
                h.m_246336_(mortos == 3, "estouraram " + mortos + " de 3");
                h.m_246336_(doJogador == 3, "o abate dos 3 vai para quem fez estourar: " + doJogador);
                LOG.info("[fauna c3 GameTest] odre mortos={} doJogador={}", mortos, doJogador);
                RelogioFauna.usar(null);
                sair(quem);
            });
        });
    }

    /**
     * Com a chave desligada o corpo é descartado sem morrer: nenhum LivingDeathEvent e os pontos
     * fracos saem junto.
     */
    @GameTest(templateNamespace = NS, template = "empty", timeoutTicks = 60, batch = "fauna_c3_chave")
    public static void chaveDesligadaSomeSemMorrer(GameTestHelper h) {
        RelogioFauna.usar(null);
        // The key state is read before nascer, which always turns it on, so the finally can
        // restore what the run had before.
        boolean antes = FaunaEspacoChave.ligada();
        int[] mortes = {0};
        java.util.function.Consumer<LivingDeathEvent> ouvinte = ev -> {
            if (ev.getEntity() instanceof FaunaEspacoEntity) mortes[0]++;
        };
        // Registered before the spawn and removed in the finally, or at once if the spawn fails.
        // It counts only deaths of fauna bodies.
        MinecraftForge.EVENT_BUS.addListener(ouvinte);
        FaunaEspacoEntity g;
        try {
            g = nascer(h, "talha_cometa", new Vec3(2.5, 3.0, 2.5), 5);
        } catch (RuntimeException | AssertionError falha) {
            // On a failed spawn the key is restored and the listener removed before rethrowing.
            FaunaEspacoChave.definir(antes);
            MinecraftForge.EVENT_BUS.unregister(ouvinte);
            throw falha;
        }
        h.m_177306_(2, () -> {
            // The key is switched off two ticks after spawning, and the checks come two ticks
            // after that.
            FaunaEspacoChave.definir(false);
            h.m_177306_(2, () -> {
                try {
                    LOG.info("[fauna c3 GameTest] chave removido={} motivo={} mortes={}",
                        g.m_213877_(), g.m_146911_(), mortes[0]);
                    // The body must be removed with reason DISCARDED, not by dying, and the
                    // listener must have seen no fauna death event.
                    h.m_246336_(g.m_213877_() && g.m_146911_() == Entity.RemovalReason.DISCARDED, "saiu por ausência");
                    h.m_246336_(mortes[0] == 0, "ausência não é morte (sem LivingDeathEvent, sem prêmio)");
                    // Any leftover FaunaPontoFraco within 60 blocks of the body's box counts as a
                    // failure, because weak points must leave with their body.
                    long pontos = h.m_177100_().m_45976_(FaunaPontoFraco.class,
                        g.m_20191_().m_82400_(60.0)).size();
                    h.m_246336_(pontos == 0, "os pontos saem junto: " + pontos);
                    h.m_177412_();
                } finally {
                    FaunaEspacoChave.definir(antes);
                    MinecraftForge.EVENT_BUS.unregister(ouvinte);
                }
            });
        });
    }

    @GameTest(templateNamespace = NS, template = "empty", timeoutTicks = 200, batch = "fauna_c3_conta")
    public static void contaDaMediaComGolpesProprios(GameTestHelper h) {
        exact(h);
        // The fake clock is installed before spawning, so the account records activity in fake
        // time.
        AtomicLong t = relogioFalso();
        FaunaEspacoEntity f;
        ServerPlayer a;
        try {
            // The Fiandeira is spawned at level 22, with the player seven blocks away on z.
            f = nascer(h, "fiandeira", new Vec3(2.5, 3.0, 2.5), 22);
            a = jogador(h, "fauna-c3-conta", new Vec3(2.5, 3.0, 9.5));
        } catch (RuntimeException | AssertionError falha) {
            RelogioFauna.usar(null);
            throw falha;
        }
        h.m_177306_(2, () -> {
            try {
                h.m_246336_(f.conta() != null, "média tem conta");
                /* Doze golpes do jogador, 5 s de relógio falso entre eles. */
                for (int i = 0; i < 12; i++) {
                    // Each of the twelve 1000 damage hits goes through the exact health service
                    // with its own UUID(250, i). No two hits share an id.
                    ChampionsExactHealthService.damage(a, f, new BigDecimal("1000"),
                        a.m_269291_().m_269075_(a), true, new UUID(250L, i), "dragonminez:combat", BigDecimal.ZERO);
                    // The clock advances 5 s after each hit. The first and last hits are therefore
                    // 55,000 ms apart, which clears the asserted floor of 45,000 ms of active
                    // time.
                    t.addAndGet(5_000);
                }
                List<ContaMedia.Parte> partes = f.conta().partes();
                ContaMedia.Parte p = partes.isEmpty() ? null : partes.get(0);
                LOG.info("[fauna c3 GameTest] conta partes={} golpes={} ativoMs={} recebe={}",
                    partes.size(), p == null ? 0.0 : p.golpes(), p == null ? 0L : p.ativoMs(),
                    p != null && p.recebe());
                // All twelve hits must fold into a single part whose conta equals the player's
                // m_20149_() value.
                h.m_246336_(partes.size() == 1 && p.conta().equals(a.m_20149_()), "uma parte, a do jogador");
                h.m_246336_(p.golpes() > 0.0 && p.ativoMs() >= 45_000L, "golpes " + p.golpes() + " ativo " + p.ativoMs());
                f.sumir();
                h.m_177412_();
            } finally {
                // The clock reset and player removal run on success and on failure alike.
                RelogioFauna.usar(null);
                sair(a);
            }
        });
    }
}
