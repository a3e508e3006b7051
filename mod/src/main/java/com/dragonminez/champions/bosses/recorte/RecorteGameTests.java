/*
 * Registers four Forge game tests for the recorte boss, each in its own batch on an empty template
 * from the dragonminez_death namespace. Three tests turn BossesChave on first and turn it off in a
 * finally block, so a failing check does not leave the global switch on. One test spawns the body
 * and checks that it stays put and that its parts line up on one plane. Another checks the hit
 * filter and projectile pass-through by view angle, one checks the doll's type, size, variant wrap
 * and pass-through, and the last checks that nothing exists with the switch off.
 */
package com.dragonminez.champions.bosses.recorte;

import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.servidor.BossesServico;
import com.dragonminez.champions.bosses.servidor.EventoBoss;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import java.math.BigDecimal;
import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * With prefixing off, the template name is used as given rather than being prefixed with the class
 * name.
 */
@GameTestHolder("dragonminez_bosses_recorte")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RecorteGameTests {

    private RecorteGameTests() {}

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        event.register(RecorteGameTests.class);
    }

    private static final String MOLDE = "dragonminez_death";

    private static final String VAZIO = "empty";

    /**
     * Spawns a body at the helper point (1.5, 2.0, 1.5) with zero rotations. A failed check
     * throws, which is why callers wrap this call.
     */
    private static RecorteCorpoEntity corpo(GameTestHelper h) {
        RecorteCorpoEntity c = RecorteEntidades.CORPO.m_20615_(h.m_177100_());
        h.m_246336_(c != null, "o tipo recorte não cria corpo");
        Vec3 q = h.m_177227_(new Vec3(1.5, 2.0, 1.5));
        c.m_7678_(q.f_82479_, q.f_82480_, q.f_82481_, 0.0F, 0.0F);
        h.m_246336_(h.m_177100_().m_7967_(c), "o mundo recusou o corpo");
        return c;
    }

    @GameTest(templateNamespace = MOLDE, template = VAZIO, batch = "recorte_corpo", timeoutTicks = 40)
    public static void oCorpoNaoAndaEAsPecasGiramComEle(GameTestHelper h) {
        // The switch is turned back off if spawning fails, or else in the finally of the delayed
        // check, so a failed assertion does not leave it on for later batches.
        BossesChave.definir(true);
        // The variable is declared outside the try, and the catch rethrows. So c is assigned
        // exactly once, stays effectively final, and can be captured by the delayed lambda.
        RecorteCorpoEntity c;
        try {
            c = corpo(h);
        } catch (RuntimeException e) {
            BossesChave.definir(false);
            throw e;
        }
        // The start position is captured before a nonzero vector is applied. The delayed check
        // demands a squared drift below 1e-6, which means under 0.001 blocks.
        Vec3 q = c.m_20182_();

        c.m_20334_(1.0, 1.0, 1.0);
        c.orientar(90.0, 0.0, 90.0);

        // Runs 10 ticks later. Its finally turns the switch off whether the checks pass or throw.
        h.m_177306_(10L, () -> {
            try {
                h.m_246336_(c.m_20182_().m_82557_(q) < 1.0e-6, "o corpo andou");
                h.m_246336_(c.m_21525_() && c.f_19794_, "o corpo tem IA ou física");
                h.m_246336_(c.getParts() != null
                                && c.getParts().length == RecorteRegioes.TODAS.length,
                        "peças: " + (c.getParts() == null ? 0 : c.getParts().length));

                // These probes sit 100 blocks above the root height. After orientar(90, 0, 90), a
                // point 20 blocks along z must find a box within 3 blocks, and a point 20 blocks
                // along x must find none.
                double y = q.f_82480_ - RecorteAjustes.PADRAO.raizAbaixo + 100.0;
                h.m_246336_(c.caixaMaisPerto(q.f_82479_, y, q.f_82481_ + 20.0, 3.0) != null,
                        "o tronco não está no plano");
                h.m_246336_(c.caixaMaisPerto(q.f_82479_ + 20.0, y, q.f_82481_, 3.0) == null,
                        "há caixa fora do plano");

                c.m_146870_();
                h.m_177412_();
            } finally {
                BossesChave.definir(false);
            }
        });
    }

    @GameTest(templateNamespace = MOLDE, template = VAZIO, batch = "recorte_filtro", timeoutTicks = 20)
    public static void oFiltroLeOOlharDeQuemBate(GameTestHelper h) {
        BossesChave.definir(true);
        try {
            RecorteCorpoEntity c = corpo(h);
            // Builds a minimal event with a single front at key 0 that points at the spawned body,
            // then installs test fight state with the default settings.
            EventoBoss ev = new EventoBoss();
            ev.id = "teste_recorte";
            ev.bossId = "recorte";
            EventoBoss.Frente f = new EventoBoss.Frente();
            f.corpo = c;
            ev.frentes.put(0, f);
            RecorteMecanica m = new RecorteMecanica();
            RecorteMecanica
                    .instalarParaTeste(ev, f,
                            RecorteAjustes.PADRAO,
                            System.currentTimeMillis());

            // The filter must return 1.0 at yaw 180 and at yaw 0. It must return 0.0 at yaw 90,
            // and also at yaw 180 when the pitch is 80.
            Player quem = h.m_177368_();
            quem.m_146922_(180.0F);
            quem.m_146926_(0.0F);
            h.m_246336_(m.filtroGolpe(ev, f, quem, BigDecimal.TEN, "t",
                    null) == 1.0, "de frente tem que contar");

            quem.m_146922_(0.0F);
            h.m_246336_(m.filtroGolpe(ev, f, quem, BigDecimal.TEN, "t",
                    null) == 1.0, "de costas tem que contar");

            quem.m_146922_(90.0F);
            h.m_246336_(m.filtroGolpe(ev, f, quem, BigDecimal.TEN, "t",
                    null) == 0.0, "de lado passa direto");

            quem.m_146922_(180.0F);
            quem.m_146926_(80.0F);
            h.m_246336_(m.filtroGolpe(ev, f, quem, BigDecimal.TEN, "t",
                    null) == 0.0, "olhando quase reto para baixo só vê o risco");

            // A snowball moving along -z must not pass through the body, while one moving along +x
            // must.
            Snowball tiro = EntityType.f_20477_.m_20615_(h.m_177100_());
            h.m_246336_(tiro != null, "sem projétil");
            tiro.m_20334_(0.0, 0.0, -1.0);

            h.m_246336_(!RecorteAlcance.passaDireto(tiro, c), "tiro de frente tem que bater");
            tiro.m_20334_(1.0, 0.0, 0.0);
            h.m_246336_(RecorteAlcance.passaDireto(tiro, c), "tiro de lado passa");

            // Four chain targets are expected while test state is installed. After tirarDoTeste
            // removes that state, the list must be empty.
            List<Vec3> alvos = RecorteMecanica.alvosDasCorrentes(f, System.currentTimeMillis());
            h.m_246336_(alvos.size() == 4, "alvos: " + alvos.size());

            RecorteMecanica.tirarDoTeste(f);
            h.m_246336_(RecorteMecanica.alvosDasCorrentes(f, System.currentTimeMillis()).isEmpty(),
                    "sem estado, o nó padrão");

            c.m_146870_();
            h.m_177412_();
        } finally {
            BossesChave.definir(false);
        }
    }

    @GameTest(templateNamespace = MOLDE, template = VAZIO, batch = "recorte_boneco", timeoutTicks = 20)
    public static void oBonecoDePapel(GameTestHelper h) {
        BossesChave.definir(true);
        try {
            // The doll is spawned without being added to the world. Its two size getters must
            // match the builder's 1.7 and 0.8 within 1e-3.
            RecorteBonecoEntity b = RecorteEntidades.BONECO.m_20615_(h.m_177100_());
            h.m_246336_(b != null, "o tipo recorte_boneco não cria corpo");
            h.m_246336_(b instanceof DBSagasEntity,
                    "o boneco tem que ser corpo de saga (vida exata, dano justo)");

            h.m_246336_(Math.abs(b.m_20206_() - 1.7F) < 1.0e-3
                    && Math.abs(b.m_20205_() - 0.8F) < 1.0e-3, "tamanho");

            // Setting variant 5 must read back as 2, the wrap over three faces that the message
            // names.
            b.variante(5);
            h.m_246336_(b.variante() == 2, "3 caras: 5 vira 2");

            Vec3 q = h.m_177227_(new Vec3(1.5, 2.0, 1.5));
            b.m_7678_(q.f_82479_, q.f_82480_, q.f_82481_, 0.0F, 0.0F);
            b.m_5618_(0.0F);

            // At yaw 0, a direction along -z must be caught and one along +x must pass.
            h.m_246336_(!b.passaDireto(0.0, 0.0, -1.0), "de frente tem que pegar");
            h.m_246336_(b.passaDireto(1.0, 0.0, 0.0), "de lado passa");

            h.m_177412_();
        } finally {
            BossesChave.definir(false);
        }
    }

    @GameTest(templateNamespace = MOLDE, template = VAZIO, batch = "recorte_chave", timeoutTicks = 20)
    public static void comAChaveDesligadaNadaNasce(GameTestHelper h) {
        // The switch is forced off first, so this test does not depend on the order of the
        // batches.
        BossesChave.definir(false);
        h.m_246336_(RecorteMecanica.vazio(),
                "há estado de luta com a chave desligada");
        h.m_246336_(BossesServico.eventos().isEmpty(),
                "há evento com a chave desligada");
        h.m_177412_();
    }
}
