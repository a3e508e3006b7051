/*
 * Registers four GameTests for the bosses on the mod bus, each in its own batch and on an empty
 * template. The first two only read each boss definition from the jar. They check its structure
 * and where its places land against the cosmos catalog. The last two spawn a boss through
 * ChefesServico.nascer at a point inside the test area. One checks that removing the body closes
 * the fight; the other checks that turning the shared key off clears everything at once.
 * FaunaEspacoChave is global state, so each spawning test sets it on itself, and the key test
 * turns it back on when it ends.
 */
package com.dragonminez.champions.fauna.espaco.chefes;

import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.cosmos.ChampionsCosmosRegistry;
import com.dragonminez.champions.cosmos.CosmosBodyDefinition;
import com.dragonminez.champions.fauna.espaco.FaunaEspacoChave;
import com.dragonminez.champions.fauna.espaco.entidade.FaunaEspacoEntity;
import com.dragonminez.champions.fauna.espaco.entidade.FaunaPontoFraco;
import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * GameTests dos Chefes (c4).
 *
 * 1. As definicoes do jar leem sem recusa, com pontos fracos, golpes e duas fases.
 * 2. Todo lugar fica em corpo fixo do catalogo, fora da casca de entrada; o
 *    Engodo nas Profundezas e a Fornalha fora do calor solar.
 * 3. O Arado nasce com tres respiros como pontos fracos e sai sem morrer.
 * 4. Desligar a chave fecha a luta e some com o corpo na hora.
 */
@GameTestHolder("dragonminez_fauna_c4")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ChefesGameTests {

    /**
     * Namespace and name of the template that every test below uses; the template is empty, so no
     * test depends on placed blocks.
     */
    private static final String MOLDE = "dragonminez_death";
    private static final String VAZIO = "empty";

    private ChefesGameTests() {}

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        // Registering the class as a whole makes every static method annotated with GameTest in it
        // part of the suite.
        event.register(ChefesGameTests.class);
    }

    @GameTest(template = VAZIO, templateNamespace = MOLDE, batch = "fauna_c4_defs", timeoutTicks = 20)
    public static void defs_do_jar_leem_sem_recusa(GameTestHelper h) {
        for (String id : ChefeDef.IDS) {
            ChefeDef d = ChefeDef.ler(id, ChefeDef.doJar(id), null);
            h.m_246336_(ChefeDef.doJar(id) != null, "fauna_" + id + ".json no jar");
            h.m_246336_(d.recusados.isEmpty(), id + ": recusados " + d.recusados);
            // A definition passes only with at least three weak points, at least two moves and
            // exactly two phases.
            h.m_246336_(d.pontos.size() >= 3 && d.golpes.size() >= 2 && d.fases.size() == 2,
                    id + ": pontos, golpes e fases");
        }
        h.m_177412_();
    }

    @GameTest(template = VAZIO, templateNamespace = MOLDE, batch = "fauna_c4_lugares", timeoutTicks = 20)
    public static void lugares_so_em_corpo_fixo_e_fora_do_perigo(GameTestHelper h) {
        // The Sun is the reference point passed to every place calculation, and it is also the
        // centre for the Fornalha heat check below.
        CosmosBodyDefinition sol = ChampionsCosmosRegistry.get("dragonminez:sun");
        h.m_246336_(sol != null, "Sol no cat\u00e1logo");
        V3 vs = new V3(sol.x(), sol.y(), sol.z());
        int n = 0;
        for (String id : ChefeDef.IDS) {
            for (JsonObject l : ChefeDef.ler(id, ChefeDef.doJar(id), null).lugares) {
                // A place without a "corpo" field reads as the empty string.
                String corpo = Lugares.txt(l, "corpo", "");
                h.m_246336_(ChampionsCosmosRegistry.isFixed(corpo),
                        id + ": lugar em corpo que nunca \u00e9 dominado (" + corpo + ")");
                CosmosBodyDefinition c = ChampionsCosmosRegistry.get(corpo);
                h.m_246336_(c != null, corpo + " no cat\u00e1logo");
                // The place position is derived from the body's centre, its visual and entry
                // radii, and the Sun's position.
                Lugares.Lugar lu = Lugares.calcular(id, l,
                        new Lugares.Corpo(corpo, new V3(c.x(), c.y(), c.z()),
                                c.visualRadius(), c.entryRadius()), vs);
                // The place must lie strictly outside the entry shell; with an entry radius of
                // 500, a place at distance 620 passes and one at 500 fails.
                double d = lu.pos().dist(new V3(c.x(), c.y(), c.z()));
                h.m_246336_(d > c.entryRadius(), lu.id() + ": fora da casca de entrada de " + corpo
                        + " (" + Math.round(d) + " > " + Math.round(c.entryRadius()) + ")");
                if ("engodo".equals(id)) {
                    // Engodo places must sit between y = -9000 and y = -1500, both ends included.
                    h.m_246336_(lu.pos().y() <= -1500 && lu.pos().y() >= -9000,
                            lu.id() + ": nas Profundezas");
                }
                if ("fornalha".equals(id)) {
                    // Fornalha places need a distance from the Sun of at least three collision
                    // radii; a radius of 1000 requires 3000 or more.
                    h.m_246336_(lu.pos().dist(vs) >= sol.collisionRadius() * 3.0,
                            lu.id() + ": fora do calor solar (3 R)");
                }
                n++;
            }
        }
        // n counts the places of all bosses together, so adding or removing a place in any
        // definition breaks the exact total of 7.
        h.m_246336_(n == 7, "7 lugares (2 ninhos, anel, coroa, 3 fundos): " + n);
        h.m_177412_();
    }

    @GameTest(template = VAZIO, templateNamespace = MOLDE, batch = "fauna_c4_corpo", timeoutTicks = 100)
    public static void corpo_nasce_com_pontos_fracos_e_sai_sem_morrer(GameTestHelper h) {
        // The key test turns the shared key off and back on, so this test sets it itself instead
        // of relying on test order.
        FaunaEspacoChave.definir(true);
        Vec3 p = h.m_177227_(new Vec3(1.5, 6, 1.5));
        ChefeDef d = ChefeDef.ler("arado", ChefeDef.doJar("arado"), null);
        // The place is built directly at the test point on Saturn, bypassing the catalog placement
        // checked above.
        ChefesServico.Ativo a = ChefesServico.nascer(h.m_177100_(),
                new Lugares.Lugar("gt_c4_arado", "arado", "dragonminez:saturn",
                        new V3(p.f_82479_, p.f_82480_, p.f_82481_), 0, null), d, ChampionsCombatClock.nowMs());
        h.m_246336_(a != null && a.corpo.entidade() instanceof FaunaEspacoEntity,
                "o corpo do Arado \u00e9 a entidade de fauna do c3, com a regra do chefe");
        LivingEntity corpo = a.corpo.entidade();
        h.m_177306_(10, () -> {
            // The search box is the spawn point grown by 80 on every side, and it keeps only weak
            // points whose corpo() is this body, so other entities do not count.
            List<FaunaPontoFraco> pts = h.m_177100_().m_6443_(FaunaPontoFraco.class,
                    new AABB(p, p).m_82400_(80), x -> x.corpo() == corpo);
            h.m_246336_(pts.size() == 3, "3 respiros como pontos fracos: " + pts.size());
            // remover o corpo sem matar: a luta fecha sem premio.
            a.corpo.remover();
            h.m_177361_(() -> h.m_246336_(corpo.m_213877_() && !corpo.m_21224_()
                    && ChefesServico.ativos() == 0,
                    "saiu sem morrer e a luta fechou sem pr\u00eamio (aus\u00eancia n\u00e3o \u00e9 morte)"));
        });
    }

    @GameTest(template = VAZIO, templateNamespace = MOLDE, batch = "fauna_c4_chave", timeoutTicks = 100)
    public static void chave_desligada_some_tudo_na_hora(GameTestHelper h) {
        FaunaEspacoChave.definir(true);
        Vec3 p = h.m_177227_(new Vec3(1.5, 6, 1.5));
        ChefeDef d = ChefeDef.ler("fornalha", ChefeDef.doJar("fornalha"), null);
        ChefesServico.Ativo a = ChefesServico.nascer(h.m_177100_(),
                new Lugares.Lugar("gt_c4", "fornalha", "dragonminez:sun",
                        new V3(p.f_82479_, p.f_82480_, p.f_82481_), 0, null), d, ChampionsCombatClock.nowMs());
        h.m_246336_(a != null, "a luta abriu");
        // Turning the key off right after the spawn must close the fight and remove its body.
        FaunaEspacoChave.definir(false);
        h.m_177361_(() -> {
            // The key is switched back on inside the same block, after the checks, so that later
            // tests start with it on.
            h.m_246336_(ChefesServico.ativos() == 0, "chave desligada: nenhuma luta");
            h.m_246336_(a.corpo.entidade().m_213877_(), "o corpo sumiu na hora");
            // restaura: devolve a chave ligada para os testes seguintes.
            FaunaEspacoChave.definir(true);
        });
    }
}
