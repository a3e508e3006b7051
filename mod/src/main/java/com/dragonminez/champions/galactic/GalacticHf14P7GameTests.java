package com.dragonminez.champions.galactic;

import com.dragonminez.common.numeric.ChampionsPostureService;
import com.mojang.logging.LogUtils;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Testes do crédito de abate na morte: quem dá o golpe letal leva o crédito, e nada mais.
 */
@GameTestHolder("dragonminez_invasao_hf14")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GalacticHf14P7GameTests {

    private static final Logger LOG = LogUtils.getLogger();

    private GalacticHf14P7GameTests() {
    }

    @SubscribeEvent
    public static void registrar(RegisterGameTestsEvent e) {
        e.register(GalacticHf14P7GameTests.class);
    }

    /**
     * Mata {@code vitima} com um golpe de {@code atacante} e lê, dentro do próprio evento de
     * morte, o crédito de abate e o último atacante registrado na vítima.
     *
     * <p>O ouvinte {@code LOWEST} faz a leitura; o {@code HIGHEST} só marca que a morte foi
     * ouvida, para o log.
     */
    private static Object[] matar(GameTestHelper h, net.minecraft.world.entity.LivingEntity atacante,
                                  net.minecraft.server.level.ServerPlayer vitima) {
        // Arrays are used because the lambdas can only write to effectively final locals. Both
        // slots stay null if no death event for the victim reaches the reader.
        final Object[] lido = new Object[2]; // [0]=credito na morte, [1]=lastAttacker do morto

        java.util.function.Consumer<LivingDeathEvent> ouvinte = ev -> {
            // The bus is global, so deaths of other entities also arrive here and are ignored.
            // This includes entities from other test batches.
            if (ev.getEntity() != vitima) {
                return;
            }
            lido[0] = vitima.m_21232_();                                        // o retrato do morto
            lido[1] = ChampionsPostureService.lastAttackerUuid(vitima);
        };
        // LOWEST runs after every other priority, so the read sees what all other handlers have
        // set. Receiving cancelled events keeps the read even when a handler cancels the death.
        MinecraftForge.EVENT_BUS.addListener(
                net.minecraftforge.eventbus.api.EventPriority.LOWEST, true, LivingDeathEvent.class, ouvinte);

        // Marca se o evento de morte da vítima chegou a disparar.
        boolean[] ouviu = new boolean[1];
        java.util.function.Consumer<LivingDeathEvent> qualquer = ev -> {
            if (ev.getEntity() == vitima) {
                ouviu[0] = true;
            }
        };
        // HIGHEST with cancelled events included runs before any handler can cancel. So ouviu only
        // records whether the event was posted at all.
        MinecraftForge.EVENT_BUS.addListener(
                net.minecraftforge.eventbus.api.EventPriority.HIGHEST, true, LivingDeathEvent.class, qualquer);

        // Both listeners must be registered before the hit, since the death event fires inside
        // bater.
        try {
            // Health is captured before the hit, because the hit changes it.
            java.math.BigDecimal antes = com.dragonminez.common.numeric.ChampionsExactHealthService.current(vitima);
            String vidaAntes = antes.toPlainString();
            String mx = com.dragonminez.common.numeric.ChampionsExactHealthService.maximum(vitima).toPlainString();
            java.math.BigDecimal tirado = GalacticHf14Teste.bater(atacante, vitima, "10"); // o golpe que MATA
            LOG.info("[HF14-P7] vida antes={} max={} tirado={} vivo={} morrendo={} morte ouvida={} isExact={}",
                    vidaAntes, mx, tirado, vitima.m_6084_(), vitima.m_21224_(), ouviu[0],
                    com.dragonminez.common.numeric.ChampionsExactHealthService.isExact(vitima));
            h.m_277053_(vitima.m_6084_() && !vitima.m_21224_(), "o golpe letal não matou");
        } finally {
            // This runs even when the hit or the assertion throws, so later tests never see these
            // listeners.
            MinecraftForge.EVENT_BUS.unregister(ouvinte);   // não vaza ouvinte entre os testes
            MinecraftForge.EVENT_BUS.unregister(qualquer);
        }

        // Logs the values read inside the event next to the same values read after the hit has
        // returned.
        LOG.info("[HF14-P7] atacante={} credito={} lastAttacker={} (depois do golpe: credito={} ultimoMob={})",
                atacante.m_7755_().getString(),
                lido[0] instanceof LivingEntity le ? le.m_7755_().getString() : "nenhum", lido[1],
                vitima.m_21232_(), vitima.m_21188_());
        // Slot 0 holds whatever was read during the victim's own death event. It is null if that
        // event never fired.
        return lido;
    }

    /** Exige o modo numérico EXACT. */
    private static void exato(GameTestHelper h) {
        // The credit and health checks assume EXACT mode. Failing here stops the test before any
        // player is created.
        h.m_246336_(
                com.dragonminez.common.numeric.ExactNumericPolicy.mode()
                        == com.dragonminez.common.numeric.ExactNumericPolicy.Mode.EXACT,
                "numeric.json devia ser EXACT");
    }

    /** Um abate de um golpe só ainda credita quem o deu. */
    @GameTest(template = "empty", templateNamespace = "dragonminez_invasao_hf14", batch = "hf14_p7a", timeoutTicks = 100)
    public static void p7_abateDeUmGolpeTemAutor(GameTestHelper h) {
        GalacticHf14Teste.preparar(h);
        exato(h);
        var o = GalacticHf14Teste.centro(h);
        ServerPlayer a = GalacticHf14Teste.jogador(h, "Hf14KA", o);
        ServerPlayer b = GalacticHf14Teste.jogador(h, "Hf14KB", o.m_82520_(1.5, 0, 0));

        Object[] lido = matar(h, a, b);

        h.m_246336_(lido[0] == a,
                "ABATE DE UM GOLPE SEM AUTOR: crédito=" + lido[0]);
        // O estado do morto marcou o atacante: prova de que o acerto entrou.
        h.m_246336_(a.m_20148_().equals(lido[1]), "lastAttackerUuid=" + lido[1]);

        GalacticHf14Teste.limpar(h);
        h.m_177412_();
    }

    /**
     * Com vários golpes no mesmo alvo, o abate vai para quem deu o golpe letal, não para o
     * primeiro que acertou.
     */
    @GameTest(template = "empty", templateNamespace = "dragonminez_invasao_hf14", batch = "hf14_p7b", timeoutTicks = 100)
    public static void p7_quemDaOGolpeLetalEOMatador(GameTestHelper h) {
        GalacticHf14Teste.preparar(h);
        exato(h);
        var o = GalacticHf14Teste.centro(h);
        ServerPlayer a = GalacticHf14Teste.jogador(h, "Hf14KA2", o);
        ServerPlayer b = GalacticHf14Teste.jogador(h, "Hf14KB2", o.m_82520_(1.5, 0, 0));
        ServerPlayer c = GalacticHf14Teste.jogador(h, "Hf14KC2", o.m_82520_(0, 0, 1.5));

        // A golpeia primeiro; depois C dá o golpe letal.
        h.m_246336_(GalacticHf14Teste.levou(GalacticHf14Teste.bater(a, b, "0.1")), "A não acertou");
        LOG.info("[HF14-P7] depois do 1º golpe de A: credito={} ultimoMob={} lastAttacker={}",
                b.m_21232_(), b.m_21188_(),
                com.dragonminez.common.numeric.ChampionsPostureService.lastAttackerUuid(b));

        // A's 0.1 hit above had to land without killing b, so a correct result must name C and not
        // A.
        Object[] lido = matar(h, c, b);
        h.m_246336_(lido[0] == c,
                "O SAQUE IRIA AO PENÚLTIMO: crédito=" + (lido[0] == a ? "A (o penúltimo)" : lido[0]));
        h.m_246336_(c.m_20148_().equals(lido[1]),
                "lastAttackerUuid=" + lido[1]);

        GalacticHf14Teste.limpar(h);
        h.m_177412_();
    }

    /**
     * Um NPC que dá o golpe letal não pode deixar um jogador como crédito.
     */
    @GameTest(template = "empty", templateNamespace = "dragonminez_invasao_hf14", batch = "hf14_p7c", timeoutTicks = 100)
    public static void p7_golpeDeNpcNaoGravaCredito(GameTestHelper h) {
        GalacticHf14Teste.preparar(h);
        exato(h);
        var o = GalacticHf14Teste.centro(h);
        ServerPlayer b = GalacticHf14Teste.jogador(h, "Hf14KB3", o.m_82520_(1.5, 0, 0)); // a vítima

        // Um soldado de invasão de verdade, sem IA.
        net.minecraft.world.entity.Mob npc = (net.minecraft.world.entity.Mob) ForgeRegistries.ENTITY_TYPES
                .getValue(new ResourceLocation("dragonminez", "saga_friezasoldier01")).m_20615_(h.m_177100_());
        // The NPC stands 1.5 blocks from the victim, the same distance the attacker has in the
        // player tests.
        npc.m_6027_(o.f_82479_, o.f_82480_, o.f_82481_);
        npc.m_21557_(true);
        h.m_177100_().m_7967_(npc);

        // Here the attacker is the NPC, so the rule checked is that no ServerPlayer ends up as the
        // credit.
        Object[] lido = matar(h, npc, b);

        h.m_277053_(lido[0] instanceof ServerPlayer,
                "um NPC não pode virar crédito de jogador: " + lido[0]);

        npc.m_146870_();
        GalacticHf14Teste.limpar(h);
        h.m_177412_();
    }

    /**
     * Uma morte cancelada não mata, não muda a vida e não deixa crédito nem último atacante.
     */
    @GameTest(template = "empty", templateNamespace = "dragonminez_invasao_hf14", batch = "hf14_p7d", timeoutTicks = 100)
    public static void p7_mortCanceladaNaoDeixaCredito(GameTestHelper h) {
        GalacticHf14Teste.preparar(h);
        exato(h);
        var o = GalacticHf14Teste.centro(h);
        ServerPlayer a = GalacticHf14Teste.jogador(h, "Hf14KA4", o);
        ServerPlayer b = GalacticHf14Teste.jogador(h, "Hf14KB4", o.m_82520_(1.5, 0, 0));

        // Outro ouvinte cancela a morte de b.
        java.util.function.Consumer<LivingDeathEvent> cancela = ev -> {
            // Only b's death is cancelled; other deaths on the shared bus pass through untouched.
            if (ev.getEntity() == b) {
                ev.setCanceled(true);
            }
        };
        // HIGH with cancelled events excluded runs before NORMAL. Handlers at NORMAL and below
        // that skip cancelled events never see this death.
        MinecraftForge.EVENT_BUS.addListener(
                net.minecraftforge.eventbus.api.EventPriority.HIGH, false, LivingDeathEvent.class, cancela);
        // Both values are taken before the damage, so the checks below can demand that they are
        // unchanged.
        String vidaAntes = com.dragonminez.common.numeric.ChampionsExactHealthService.current(b).toPlainString();
        java.util.UUID ultimoAntes = com.dragonminez.common.numeric.ChampionsPostureService.lastAttackerUuid(b);
        // Ten times the maximum, for example 2000 against a maximum of 200, is far past any
        // remaining health. Only the cancellation can keep b alive.
        try {
            // Dano exato direto pelo serviço, dez vezes a vida máxima.
            com.dragonminez.common.numeric.ChampionsExactHealthService.damage(a, b,
                    com.dragonminez.common.numeric.ChampionsExactHealthService.maximum(b)
                            .multiply(java.math.BigDecimal.TEN),
                    b.m_269291_().m_269264_(), true, java.util.UUID.randomUUID(),
                    "dragonminez:hf14_teste");
        } finally {
            MinecraftForge.EVENT_BUS.unregister(cancela);
        }

        LOG.info("[HF14-P7] cancelada: vivo={} vida={} credito={} lastAttacker={}",
                b.m_6084_(), com.dragonminez.common.numeric.ChampionsExactHealthService.current(b),
                b.m_21232_(), com.dragonminez.common.numeric.ChampionsPostureService.lastAttackerUuid(b));
        h.m_246336_(b.m_6084_(), "a morte cancelada matou");
        // The values are compared as plain strings, so the restored value must keep its scale:
        // "100" and "100.00" differ.
        h.m_246336_(vidaAntes.equals(com.dragonminez.common.numeric.ChampionsExactHealthService.current(b)
                        .toPlainString()),
                "a vida não voltou");
        h.m_277053_(b.m_21232_() == a, "crédito sujo depois da morte cancelada");
        h.m_246336_(java.util.Objects.equals(ultimoAntes,
                        com.dragonminez.common.numeric.ChampionsPostureService.lastAttackerUuid(b)),
                "lastAttackerUuid sujo");

        GalacticHf14Teste.limpar(h);
        h.m_177412_();
    }

    /**
     * Com a chave "saque" desligada, o abate sai sem crédito, como no comportamento antigo.
     */
    @GameTest(template = "empty", templateNamespace = "dragonminez_invasao_hf14", batch = "hf14_p7e", timeoutTicks = 100)
    public static void p7_chaveDesligadaVoltaAoAntigo(GameTestHelper h) {
        GalacticHf14Teste.preparar(h);
        exato(h);
        // Turned off before the players exist and before the hit, so the whole kill runs with the
        // key off.
        GalacticHf14Teste.desligar("saque");
        var o = GalacticHf14Teste.centro(h);
        ServerPlayer a = GalacticHf14Teste.jogador(h, "Hf14KA5", o);
        ServerPlayer b = GalacticHf14Teste.jogador(h, "Hf14KB5", o.m_82520_(1.5, 0, 0));

        Object[] lido = matar(h, a, b);
        h.m_246336_(lido[0] == null,
                "chave desligada: o antigo saía sem autor, veio " + lido[0]);

        GalacticHf14Teste.limpar(h);
        h.m_177412_();
    }
}
