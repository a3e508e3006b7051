package com.dragonminez.champions.bosses.luta;

import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.comum.BossCategoria;
import com.dragonminez.champions.bosses.comum.BossFase;
import com.dragonminez.champions.bosses.servidor.EventoBoss;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * O encontro público do boss no mundo de verdade: o corpo nasce exato e sai no fim, a chave desligada não deixa nascer nada, o órfão não entra, a virada troca o corpo, os capangas brotam, a coleira traz o corpo de volta, o dano justo tem teto, o golpe forçado passa pelo aviso e vários chefes dividem a mesma zona.
 */
@GameTestHolder("dragonminez_bosses_encontro")
@PrefixGameTestTemplate(false)
@net.minecraftforge.fml.common.Mod.EventBusSubscriber(modid = "dragonminez", bus = net.minecraftforge.fml.common.Mod.EventBusSubscriber.Bus.MOD)
public final class EncontroPublicoGameTests {

    private EncontroPublicoGameTests() {}

    /**
     * O molde vazio onde cada teste acontece.
     */
    private static final String MOLDE = "dragonminez_death";
    private static final String VAZIO = "empty";

    /**
     * Every test drives this one shared instance, so each test removes its bodies and turns the
     * key off again before it ends.
     */
    private static final EncontroPublico D = EncontroPublico.INSTANCIA;

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void register(net.minecraftforge.event.RegisterGameTestsEvent event) {
        event.register(EncontroPublicoGameTests.class);
    }

    /**
     * Um evento novo na fase de queda, com a frente 0 e um id que ninguém reusa.
     */
    private static EventoBoss evento(GameTestHelper h, String id, String bossId, String defId, double raio) {
        EventoBoss ev = new EventoBoss();
        // The random suffix keeps ids unique across tests and runs. capangasDe matches minions by
        // this id, so a reused id would also count minions left behind by another test.
        ev.id = id + "_" + UUID.randomUUID();
        ev.bossId = bossId;
        ev.defId = defId;
        ev.categoria = BossCategoria.MUNDIAL;
        ev.nivel = h.m_177100_();
        // The 1.5 offsets put the centre in the middle of a block instead of on a block edge.
        ev.centro = h.m_177227_(new Vec3(1.5, 2.0, 1.5));
        ev.raioZona = (float) raio;
        ev.fase = BossFase.QUEDA;
        // Life runs from 1.0 (full) downward. The tests set 0.74 and 0.49 to land just under the
        // 75% and 50% marks.
        ev.vidaMax = 1d;
        ev.vida = 1d;
        EventoBoss.Frente f = new EventoBoss.Frente();
        f.numero = 0;
        ev.frentes.put(0, f);
        return ev;
    }

    private static EventoBoss.Frente frente(EventoBoss ev) {
        return ev.frentes.get(0);
    }

    /**
     * Um jogador de verdade, logado no servidor do teste, posto perto do centro e no modo sobrevivência.
     */
    private static ServerPlayer jogador(GameTestHelper h, String nome, double x) {
        var server = h.m_177100_().m_7654_();
        ServerPlayer p = new ServerPlayer(server, h.m_177100_(), new com.mojang.authlib.GameProfile(UUID.randomUUID(), nome));
        Connection c = new Connection(PacketFlow.SERVERBOUND);
        // Um canal embutido para a conexão ter onde escrever.
        new io.netty.channel.embedded.EmbeddedChannel(c);
        server.m_6846_().m_11261_(c, p);
        Vec3 at = h.m_177227_(new Vec3(x, 2, 1.5));
        p.m_8999_(h.m_177100_(), at.f_82479_, at.f_82480_, at.f_82481_, 0f, 0f);
        p.m_143403_(GameType.SURVIVAL);
        return p;
    }

    /**
     * O id de registro do tipo da entidade, ou vazio se não houver.
     */
    private static String tipo(LivingEntity e) {
        ResourceLocation k = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        // An empty string instead of null lets callers compare with equals and no null check.
        return k == null ? "" : k.toString();
    }

    /**
     * Os capangas deste evento num raio de 48 blocos do centro.
     */
    private static List<Mob> capangasDe(GameTestHelper h, EventoBoss ev) {
        List<Mob> r = new ArrayList<>();
        // Grown by 48 on every side, this is a 96-block cube around the centre, so minions that
        // wander off are still counted.
        AABB caixa = new AABB(ev.centro, ev.centro).m_82400_(48);
        for (Mob m : h.m_177100_().m_45976_(Mob.class, caixa)) {
            // Only mobs tagged with this event's id count. A mob with no tag reads as an empty
            // string and never matches, because ev.id is never empty.
            if (ev.id.equals(m.getPersistentData().m_128461_("dmz_boss_capanga"))) {
                r.add(m);
            }
        }
        return r;
    }

    /**
     * O corpo nasce com as tags do boss, exato e sem tag de missão, não mira sozinho, e sai do mundo depois da queda.
     */
    @GameTest(templateNamespace = MOLDE, template = VAZIO, batch = "encontro_corpo", timeoutTicks = 200)
    public static void corpo_nasce_exato_sem_missao_e_sai_no_fim(final GameTestHelper h) {
        BossesChave.definir(true);
        EventoBoss ev = evento(h, "gt_corpo", "turles", "turles_mundial", 24);
        EventoBoss.Frente f = frente(ev);
        var c = D.nascer(ev, f);
        h.m_246336_(c != null, "o corpo nasceu");
        h.m_246336_(c.getPersistentData().m_128441_("dmz_boss_corpo"), "TAG_CORPO");
        h.m_246336_(com.dragonminez.champions.bosses.servidor.BossesGancho.corpo(c),
                "o gancho vê o corpo");
        h.m_246336_(!c.getPersistentData().m_128441_("dmz_quest_key"),
                "sem tag de missão");
        h.m_246336_(c.getPersistentData().m_128441_("dmz_dano_justo"),
                "golpe nativo justo");
        h.m_246336_(f.corpo == c, "a frente guarda o corpo");
        if (com.dragonminez.common.numeric.ExactNumericPolicy.mode()
                == com.dragonminez.common.numeric.ExactNumericPolicy.Mode.EXACT) {
            h.m_246336_(com.dragonminez.common.numeric.ChampionsExactHealthService.isExact(c),
                    "alvo exato, para o Chamado das Almas contar");
        }
        // Spawning twice for the same front must not make a second body.
        h.m_246336_(D.nascer(ev, f) == c, "nascer de novo devolve o mesmo corpo");
        h.m_246336_(((net.minecraft.world.entity.Mob) c).f_21346_.m_148105_().stream()
                .noneMatch(w -> w.m_26015_() instanceof net.minecraft.world.entity.ai.goal
                        .target.NearestAttackableTargetGoal), "não mira sozinho");
        // The removal with true is finished by the following passo calls. The check below is
        // retried each tick until it holds or the test times out.
        D.remover(ev, f, true);
        h.m_177423_(() -> D.passo(ev, f, System.currentTimeMillis()));
        h.m_177361_(() -> {
            h.m_246336_(c.m_213877_(), "o corpo saiu depois da queda");
            h.m_246336_(f.corpo == null && f.estadoEncontro == null,
                    "a frente ficou limpa");
            BossesChave.definir(false);
        });
    }

    /**
     * Com a chave desligada nada nasce e a frente segue vazia.
     */
    @GameTest(templateNamespace = MOLDE, template = VAZIO, batch = "encontro_chave", timeoutTicks = 20)
    public static void chave_desligada_nao_nasce_nada(final GameTestHelper h) {
        BossesChave.definir(false);
        EventoBoss ev = evento(h, "gt_chave", "turles", "turles_mundial", 24);
        h.m_246336_(D.nascer(ev, frente(ev)) == null, "chave desligada: nada nasce");
        h.m_246336_(frente(ev).corpo == null, "a frente segue vazia");
        h.m_177412_();
    }

    /**
     * Um corpo com a tag de boss mas sem evento que o reconheça não entra no mundo.
     */
    @GameTest(templateNamespace = MOLDE, template = VAZIO, batch = "encontro_orfao", timeoutTicks = 20)
    public static void corpo_sem_dono_nao_entra_no_mundo(final GameTestHelper h) {
        BossesChave.definir(true);
        var orfao = EncontroPublico.criarCorpo(h.m_177100_(), "dragonminez:saga_turles");
        h.m_246336_(orfao != null, "o corpo existe");
        Vec3 p = h.m_177227_(new Vec3(1.5, 2, 1.5));
        orfao.m_7678_(p.f_82479_, p.f_82480_, p.f_82481_, 0f, 0f);
        // The tag points to an event that does not exist, so the spawn must be refused and the
        // UUID lookup must find nothing.
        orfao.getPersistentData().m_128359_("dmz_boss_corpo", "morto#0");
        h.m_177100_().m_7967_(orfao);
        h.m_246336_(h.m_177100_().m_8791_(orfao.m_20148_()) == null,
                "o órfão não entrou");
        BossesChave.definir(false);
        h.m_177412_();
    }

    /**
     * A virada: aos 75% brotam o 14 e o 15; abaixo de 50% o corpo do 13 sai e o Super 13 entra com a tag de corpo, a barra vira de fase, os capangas saem e o corpo novo segue exato.
     */
    @GameTest(templateNamespace = MOLDE, template = VAZIO, batch = "encontro_virada", timeoutTicks = 300)
    public static void virada_troca_o_corpo_no_meio_da_luta_e_tira_os_capangas(final GameTestHelper h) {
        BossesChave.definir(true);
        EventoBoss ev = evento(h, "gt_virada", "android13", "android13_mundial", 24);
        EventoBoss.Frente f = frente(ev);
        var velho = D.nascer(ev, f);
        h.m_246336_(velho != null && "dragonminez:saga_a13".equals(tipo(velho)),
                "fase 1 no corpo do 13");
        ev.fase = BossFase.LUTA;
        // 0.74 is just under 75%, so the first passo crosses that mark once.
        ev.vida = 0.74d;
        h.m_177423_(() -> D.passo(ev, f, System.currentTimeMillis()));
        // After 10 ticks the two minions are checked. Life then drops under 50%, so the body swap
        // happens in a later passo.
        h.m_177306_(10, () -> {
            h.m_246336_(capangasDe(h, ev).size() == 2,
                    "14 e 15 aos 75%: " + capangasDe(h, ev).size());
            // 0.49 is just under 50%, which triggers the swap.
            ev.vida = 0.49d;
        });
        h.m_177361_(() -> {
            h.m_246336_(f.corpo != null && "dragonminez:saga_super_a13".equals(tipo(f.corpo)),
                    "vira Super 13");
            h.m_246336_(velho.m_213877_(), "o corpo velho saiu");
            h.m_246336_(f.corpo.getPersistentData().m_128441_("dmz_boss_corpo"),
                    "o corpo novo também é o boss");
            h.m_246336_(ev.faseBarra == 1, "a fase da barra virou");
            h.m_246336_(capangasDe(h, ev).isEmpty(), "a virada tira os dois");
            if (com.dragonminez.common.numeric.ExactNumericPolicy.mode()
                    == com.dragonminez.common.numeric.ExactNumericPolicy.Mode.EXACT) {
                h.m_246336_(com.dragonminez.common.numeric.ChampionsExactHealthService.isExact(f.corpo),
                        "o corpo novo é alvo exato");
            }
            // The front now holds the new body. Removing it also clears the swapped-in Super 13.
            D.remover(ev, f, false);
            BossesChave.definir(false);
        });
    }

    /**
     * Os capangas do Turles nascem ao cruzar os 75%, três deles, todos com a tag de dano justo.
     */
    @GameTest(templateNamespace = MOLDE, template = VAZIO, batch = "encontro_capangas", timeoutTicks = 200)
    public static void capangas_nascem_por_cruzamento_com_dano_justo(final GameTestHelper h) {
        BossesChave.definir(true);
        EventoBoss ev = evento(h, "gt_capangas", "turles", "turles_mundial", 24);
        EventoBoss.Frente f = frente(ev);
        h.m_246336_(D.nascer(ev, f) != null, "o corpo nasceu");
        ev.fase = BossFase.LUTA;
        ev.vida = 0.74d;
        h.m_177423_(() -> D.passo(ev, f, System.currentTimeMillis()));
        h.m_177361_(() -> {
            var l = capangasDe(h, ev);
            // Turles brings three minions at this mark, where Android 13 brings two.
            h.m_246336_(l.size() == 3, "3 aos 75%: " + l.size());
            for (Mob m : l) {
                h.m_246336_(m.getPersistentData().m_128441_("dmz_dano_justo"),
                        "dano justo");
            }
            D.remover(ev, f, false);
            BossesChave.definir(false);
        });
    }

    /**
     * Posto longe do centro, o corpo volta para a zona andando, sem nenhum passo de 2 blocos ou mais.
     */
    @GameTest(templateNamespace = MOLDE, template = VAZIO, batch = "encontro_coleira", timeoutTicks = 400)
    public static void coleira_volta_andando_sem_salto(final GameTestHelper h) {
        BossesChave.definir(true);
        EventoBoss ev = evento(h, "gt_coleira", "turles", "turles_mundial", 16);
        EventoBoss.Frente f = frente(ev);
        var c = D.nascer(ev, f);
        h.m_246336_(c != null, "o corpo nasceu");
        ev.fase = BossFase.LUTA;
        // The body is put 13 blocks out on x. The final check wants it back within 10 blocks of
        // the centre.
        Vec3 longe = ev.centro.m_82520_(13, 0, 0);
        c.m_6034_(longe.f_82479_, c.m_20186_(), longe.f_82481_);
        // An array lets the per-tick lambda keep state: last x, last z, and the largest horizontal
        // step seen so far.
        double[] antes = {c.m_20185_(), c.m_20189_(), 0};
        h.m_177423_(() -> {
            D.passo(ev, f, System.currentTimeMillis());
            double dx = c.m_20185_() - antes[0];
            double dz = c.m_20189_() - antes[1];
            // For example, a move of dx 1.2 and dz 0.9 counts as a step of 1.5 blocks, which
            // passes the limit of 2.
            antes[2] = Math.max(antes[2], Math.sqrt(dx * dx + dz * dz));
            antes[0] = c.m_20185_();
            antes[1] = c.m_20189_();
        });
        h.m_177361_(() -> {
            double dx = c.m_20185_() - ev.centro.f_82479_;
            double dz = c.m_20189_() - ev.centro.f_82481_;
            h.m_246336_(Math.sqrt(dx * dx + dz * dz) < 10, "voltou para a zona");
            h.m_246336_(antes[2] < 2.0, "sem salto: maior passo " + antes[2]);
            D.remover(ev, f, false);
            BossesChave.definir(false);
        });
    }

    /**
     * Um corpo sem física, com o chefe no ar, fica onde foi posto: a coleira não o puxa.
     */
    @GameTest(templateNamespace = MOLDE, template = VAZIO, batch = "encontro_sem_fisica", timeoutTicks = 120)
    public static void corpo_sem_fisica_fica_onde_a_mecanica_pos(final GameTestHelper h) {
        BossesChave.definir(true);
        EventoBoss ev = evento(h, "gt_sem_fisica", "turles", "turles_mundial", 16);
        EventoBoss.Frente f = frente(ev);
        var c = D.nascer(ev, f);
        h.m_246336_(c != null, "o corpo nasceu");
        // The body is set to no physics, which is what lets it stay where it was put.
        c.f_19794_ = true;
        ev.fase = BossFase.LUTA;
        Vec3 longe = ev.centro.m_82520_(13, 0, 0);
        c.m_6034_(longe.f_82479_, c.m_20186_(), longe.f_82481_);
        EncontroPublico.chefeNoAr(f, 10.0);
        h.m_177423_(() -> D.passo(ev, f, System.currentTimeMillis()));
        h.m_177306_(60, () -> {
            double dx = c.m_20185_() - longe.f_82479_;
            double dz = c.m_20189_() - longe.f_82481_;
            // A drift of up to 0.5 blocks still counts as staying put.
            h.m_246336_(Math.sqrt(dx * dx + dz * dz) < 0.5, "a coleira não mexe nele");
            D.remover(ev, f, false);
            BossesChave.definir(false);
            h.m_177412_();
        });
    }

    /**
     * Um golpe justo do boss fere o jogador, mas não tira mais que cerca de 35% da vida máxima dele.
     */
    @GameTest(templateNamespace = MOLDE, template = VAZIO, batch = "encontro_dano", timeoutTicks = 60)
    public static void dano_justo_nao_mata_de_um_golpe(final GameTestHelper h) {
        BossesChave.definir(true);
        EventoBoss ev = evento(h, "gt_dano", "turles", "turles_mundial", 24);
        EventoBoss.Frente f = frente(ev);
        // The player stands 2 blocks from the centre on x.
        ServerPlayer p = jogador(h, "encontro-a", 3.5);
        var c = D.nascer(ev, f);
        h.m_246336_(c != null, "o corpo nasceu");
        // Max and current life are read before the hit, so the loss is measured from this point.
        java.math.BigDecimal max = com.dragonminez.common.numeric.ChampionsExactHealthService.maximum(p);
        java.math.BigDecimal antes = com.dragonminez.common.numeric.ChampionsExactHealthService.current(p);
        h.m_177306_(5, () -> {
            boolean ok = DanoJusto.ferir(c, p, 2.0, true);
            h.m_246336_(ok, "o golpe entrou pelo gateway");
            java.math.BigDecimal perdeu = antes.subtract(com.dragonminez.common.numeric.ChampionsExactHealthService.current(p));
            h.m_246336_(perdeu.signum() > 0, "apanhou");
            // 0.351 leaves a little room over 35%. With a max of 20 the loss may reach 7.02.
            h.m_246336_(perdeu.compareTo(max.multiply(java.math.BigDecimal.valueOf(0.351))) <= 0,
                    "no máximo o teto da vida: perdeu " + perdeu + " de " + max);
            D.remover(ev, f, false);
            // The test player is logged out here so it does not outlive the test on the shared
            // server.
            h.m_177100_().m_7654_().m_6846_().m_11286_(p);
            BossesChave.definir(false);
            h.m_177412_();
        });
    }

    /**
     * Um golpe forçado passa pelo aviso no passo normal, e a frente marca que está em aviso.
     */
    @GameTest(templateNamespace = MOLDE, template = VAZIO, batch = "encontro_aviso", timeoutTicks = 400)
    public static void golpe_forcado_passa_pelo_aviso_e_a_frente_sabe(final GameTestHelper h) {
        BossesChave.definir(true);
        EventoBoss ev = evento(h, "gt_aviso", "turles", "turles_mundial", 24);
        EventoBoss.Frente f = frente(ev);
        // A player stands 5 blocks from the centre on x during the forced attack.
        ServerPlayer p = jogador(h, "encontro-b", 6.5);
        h.m_246336_(D.nascer(ev, f) != null, "o corpo nasceu");
        ev.fase = BossFase.LUTA;
        EncontroPublico.forcarGolpe(f, "onda");
        h.m_177423_(() -> D.passo(ev, f, System.currentTimeMillis()));
        h.m_177361_(() -> {
            h.m_246336_(f.noAviso, "Frente.noAviso liga no aviso");
            D.remover(ev, f, false);
            h.m_177100_().m_7654_().m_6846_().m_11286_(p);
            BossesChave.definir(false);
        });
    }

    /**
     * Dois eventos na mesma zona: remover um não leva o corpo do outro.
     */
    @GameTest(templateNamespace = MOLDE, template = VAZIO, batch = "encontro_varios", timeoutTicks = 100)
    public static void varios_chefes_na_mesma_zona(final GameTestHelper h) {
        BossesChave.definir(true);
        EventoBoss a = evento(h, "gt_varios_a", "turles", "turles_mundial", 24);
        EventoBoss b = evento(h, "gt_varios_b", "turles", "turles_mundial", 24);
        var ca = D.nascer(a, frente(a));
        var cb = D.nascer(b, frente(b));
        h.m_246336_(ca != null && cb != null && ca != cb, "dois corpos");
        // Both events share the same centre and radius, so both bodies stand in one zone.
        a.fase = b.fase = BossFase.LUTA;
        h.m_177423_(() -> {
            D.passo(a, frente(a), System.currentTimeMillis());
            D.passo(b, frente(b), System.currentTimeMillis());
        });
        h.m_177306_(20, () -> {
            // Only event a is removed. Body b must stay alive right away and also on later ticks.
            D.remover(a, frente(a), false);
            h.m_246336_(cb.m_6084_(), "o outro segue");
        });
        h.m_177361_(() -> {
            h.m_246336_(ca.m_213877_(), "o primeiro saiu");
            h.m_246336_(cb.m_6084_() && !cb.m_213877_(), "o outro continua");
            D.remover(b, frente(b), false);
            BossesChave.definir(false);
        });
    }

}
