/*
 * GameTests that compare exact-health damage with the bosses switch off and on, and check that a
 * boss body mirrors damage onto the encounter bar without dying. They register through the mod-bus
 * RegisterGameTestsEvent. Each test builds players through jogador, saves the static state it
 * changes (the BossesChave switch and, in the second test, ContaServidor.achador), and restores it
 * in finally, because that state is shared with the rest of the server. rodada drives seeded hits
 * through ChampionsExactHealthService.damage and records one line per hit, so that two runs with
 * the same seed can be compared line by line.
 */
package com.dragonminez.champions.bosses.luta;

import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.comum.BossCategoria;
import com.dragonminez.champions.bosses.comum.BossFase;
import com.dragonminez.champions.bosses.servidor.EventoBoss;
import com.dragonminez.champions.npc.ChampionsNpcFighterEntity;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.numeric.ChampionsExactHealthData;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import io.netty.channel.embedded.EmbeddedChannel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.slf4j.Logger;

/**
 * GameTests da conta de dano: fora de boss, os golpes dão o mesmo resultado com a chave desligada
 * e ligada; o corpo de um boss espelha o dano na barra sem nunca morrer.
 */
@GameTestHolder("dragonminez_bosses_conta")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ContaGameTests {

    private static final Logger LOG = LogUtils.getLogger();
    /**
     * 600 hits per target; the first test hits two targets, so each switch state produces 1200
     * lines, above the 1000 its assertion demands.
     */
    private static final int GOLPES_POR_ALVO = 600;

    private ContaGameTests() { }

    @SubscribeEvent
    public static void registrar(RegisterGameTestsEvent evento) {
        evento.register(ContaGameTests.class);
    }

    /**
     * Builds a player attached to the server through a connection with no socket, positions it
     * from the test-relative point (1.5, 2, 1.5) and sets SURVIVAL; both tests hand every such
     * player back to the server in their finally blocks.
     */
    private static ServerPlayer jogador(GameTestHelper helper, String nome) {
        MinecraftServer servidor = helper.m_177100_().m_7654_();
        ServerPlayer jogador = new ServerPlayer(servidor, helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), nome));
        // canal embutido: a conexão existe sem socket
        Connection conexao = new Connection(PacketFlow.SERVERBOUND);
        // Passing the connection to the EmbeddedChannel constructor puts it in that channel's
        // pipeline; the channel object itself is not kept.
        new EmbeddedChannel(conexao);
        servidor.m_6846_().m_11261_(conexao, jogador);
        Vec3 pos = helper.m_177227_(new Vec3(1.5D, 2.0D, 1.5D));
        jogador.m_8999_(helper.m_177100_(), pos.f_82479_, pos.f_82480_, pos.f_82481_, 0.0F, 0.0F);
        jogador.m_143403_(GameType.SURVIVAL);
        return jogador;
    }

    /** Uma rodada de GOLPES_POR_ALVO golpes no alvo, com a chave no estado pedido. Devolve a vida final exata. */
    private static String rodada(GameTestHelper helper, ServerPlayer atacante, LivingEntity alvo,
                                 boolean chave, long semente, List<String> golpes) {
        // The switch is set before any hit, so the whole round runs under one state; restoring it
        // is left to the calling test.
        BossesChave.definir(chave);
        ChampionsExactHealthData dados = ChampionsExactHealthService.data(alvo);
        // vida no teto: os golpes cabem sem encostar em zero
        ChampionsExactHealthService.setMaximum(alvo, new BigDecimal("100000000000"));
        ChampionsExactHealthService.setCurrent(alvo, new BigDecimal("100000000000"));
        // The Random is reseeded with semente each round, so the off and on rounds draw the same
        // damage sequence; for example, draws of 12344 and 2 give 12345 with the point moved two
        // places left, which is 123.45.
        Random rng = new Random(semente);
        // vida starts from the value just set, so the first recorded loss is measured from
        // 100000000000.
        BigDecimal vida = dados.current();
        for (int i = 0; i < GOLPES_POR_ALVO; i++) {
            // dano quebrado, com até três casas decimais
            BigDecimal dano = BigDecimal.valueOf(1 + rng.nextInt(100000)).movePointLeft(rng.nextInt(4));
            // Reset to 0 before every hit, so each hit starts from the same entity state whatever
            // the previous hit left.
            alvo.f_19802_ = 0;
            // The hit id is built from the seed and the index, so hit i carries the same UUID in
            // both rounds.
            boolean confirmou = ChampionsExactHealthService.damage(atacante, alvo, dano,
                    atacante.m_269291_().m_269075_(atacante), true, new UUID(semente, i),
                    "dragonminez:combat", BigDecimal.ZERO);
            BigDecimal depois = dados.current();
            // Each line is the index, whether the hit was confirmed, and the loss with trailing
            // zeros stripped, e.g. "5 true 123.45"; the first test compares these strings exactly.
            golpes.add(i + " " + confirmou + " " + vida.subtract(depois).stripTrailingZeros().toPlainString());
            vida = depois;
        }
        return vida.toPlainString();
    }

    @GameTest(templateNamespace = "dragonminez_bosses_conta", template = "empty", timeoutTicks = 200)
    public static void foraDeBossChaveNaoMudaNada(GameTestHelper helper) {
        // Saved so that finally can put the switch back even when an assertion throws midway.
        boolean chaveNoArquivo = BossesChave.ligada();
        ServerPlayer atacante = null;
        ServerPlayer segundo = null;
        try {
            // The test requires ExactNumericPolicy in EXACT mode; the message names the mode it
            // actually found.
            helper.m_246336_(ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.EXACT,
                    "numeric.json tem de estar em EXACT, est\u00e1 " + ExactNumericPolicy.mode());
            atacante = jogador(helper, "conta-a");
            segundo = jogador(helper, "conta-b");

            var nodoNpc = MainEntities.CHAMPIONS_NPC_FIGHTER.get();
            ChampionsNpcFighterEntity npc = (ChampionsNpcFighterEntity)
                    helper.m_177168_((EntityType<? extends LivingEntity>) nodoNpc, 2, 2, 2);

            int golpesTotais = 0;
            int golpesAceitos = 0;
            int divergencias = 0;
            // The second player and the NPC each get an off round and then an on round with seed
            // 77; rodada resets the target's health before each round, so both rounds start equal.
            for (LivingEntity alvo : List.<LivingEntity>of(segundo, npc)) {
                List<String> desligada = new ArrayList<>();
                List<String> ligada = new ArrayList<>();
                rodada(helper, atacante, alvo, false, 77L, desligada);
                rodada(helper, atacante, alvo, true, 77L, ligada);
                golpesTotais += desligada.size();
                for (int i = 0; i < desligada.size(); i++) {
                    // Only the off round's " true " lines are counted; the total must exceed half
                    // of all hits, which means more than 600 of 1200.
                    if (desligada.get(i).contains(" true ")) {
                        golpesAceitos++;
                    }
                    if (!desligada.get(i).equals(ligada.get(i))) {
                        divergencias++;
                        // Only the first three divergences are logged; all of them are still
                        // counted for the assertion.
                        if (divergencias <= 3) {
                            LOG.error("[bosses conta GameTest] diverg\u00eancia {}: {} x {}",
                                    alvo.m_6095_(), desligada.get(i), ligada.get(i));
                        }
                    }
                }
            }
            LOG.info("[bosses conta GameTest] golpes={} confirmados={} divergencias={}",
                    golpesTotais, golpesAceitos, divergencias);
            helper.m_246336_(golpesTotais >= 1000, "exigidos 1000 golpes, rodaram " + golpesTotais);
            helper.m_246336_(golpesAceitos > golpesTotais / 2,
                    "poucos golpes confirmados: " + golpesAceitos + " de " + golpesTotais);
            helper.m_246336_(divergencias == 0,
                    divergencias + " golpes divergiram com a chave ligada");
            helper.m_177412_();
        } finally {
            BossesChave.definir(chaveNoArquivo);
            if (atacante != null) {
                helper.m_177100_().m_7654_().m_6846_().m_11286_(atacante);
            }
            if (segundo != null) {
                helper.m_177100_().m_7654_().m_6846_().m_11286_(segundo);
            }
        }
    }

    @GameTest(templateNamespace = "dragonminez_bosses_conta", template = "empty", timeoutTicks = 200)
    public static void corpoDeBossEspelhaENaoMorre(GameTestHelper helper) {
        boolean chaveNoArquivo = BossesChave.ligada();
        // Saved because the test replaces this static hook with one that matches only its own
        // body.
        Function<LivingEntity, EventoBoss> achadorAntes = ContaServidor.achador;
        ServerPlayer atacante = null;
        try {
            helper.m_246336_(ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.EXACT,
                    "numeric.json tem de estar em EXACT, est\u00e1 " + ExactNumericPolicy.mode());
            // Forced on regardless of the file's value; the saved value is restored in finally.
            BossesChave.definir(true);
            atacante = jogador(helper, "conta-boss");

            var nodo = MainEntities.CHAMPIONS_NPC_FIGHTER.get();
            ChampionsNpcFighterEntity corpo = (ChampionsNpcFighterEntity)
                    helper.m_177168_((EntityType<? extends LivingEntity>) nodo, 2, 2, 2);
            ChampionsExactHealthService.setMaximum(corpo, new BigDecimal("100000000"));
            ChampionsExactHealthService.setCurrent(corpo, new BigDecimal("100000000"));
            // defesa zerada no corpo de teste
            ChampionsExactHealthService.setExactOverride(corpo, "defense", BigDecimal.ZERO);
            corpo.getPersistentData().m_128379_("dmz_boss_corpo", true);

            // A minimal MUNDIAL encounter in the LUTA phase with a random id, centred on the
            // attacker, whose front 0 holds the body.
            EventoBoss ev = new EventoBoss();
            ev.id = "gametest|" + UUID.randomUUID();
            ev.categoria = BossCategoria.MUNDIAL;
            ev.bossId = "gametest";
            ev.fase = BossFase.LUTA;
            ev.nivel = helper.m_177100_();
            ev.centro = atacante.m_20182_();
            ev.raioZona = 96.0F;
            EventoBoss.Frente frente = new EventoBoss.Frente();
            frente.corpo = corpo;
            ev.frentes.put(0, frente);
            // The finder maps only this body to the encounter and returns null for any other
            // entity.
            ContaServidor.achador = e -> e == corpo ? ev : null;

            // The first hit uses the attacker's own force, so the encounter should count it as
            // roughly one hit.
            BigDecimal golpeBase = ContaServidor.forca(atacante);

            // um golpe da própria força
            corpo.f_19802_ = 0;
            boolean tomou = ChampionsExactHealthService.damage(atacante, corpo, golpeBase,
                    atacante.m_269291_().m_269075_(atacante), true, UUID.randomUUID(),
                    "dragonminez:combat", BigDecimal.ZERO);
            helper.m_246336_(tomou, "o golpe no corpo tem de confirmar");

            // The single blow passes if counted as more than 0.9 and at most 3.0 hits.
            double golpes = ev.conta.parte(atacante.m_20149_()).golpesNoBoss;
            helper.m_246336_(golpes > 0.9D && golpes <= 3.0D,
                    "1 golpe da pr\u00f3pria for\u00e7a, viu " + golpes);
            helper.m_246336_(ev.vida < ev.vidaMax, "a barra andou");
            // Ratio of exact current to maximum health on the body; it must match ev.vida /
            // ev.vidaMax within 1e-6, e.g. 0.99 on both sides.
            double frente0 = ChampionsExactHealthService.current(corpo).doubleValue()
                    / ChampionsExactHealthService.maximum(corpo).doubleValue();
            helper.m_246336_(Math.abs(frente0 - (ev.vida / ev.vidaMax)) < 1.0e-6D,
                    "a vida exata espelha a barra: " + frente0 + " x " + (ev.vida / ev.vidaMax));

            // golpe nenhum mata o corpo, de novo e de novo
            for (int i = 0; i < 50; i++) {
                corpo.f_19802_ = 0;
                ChampionsExactHealthService.damage(atacante, corpo, new BigDecimal("1E+30"),
                        atacante.m_269291_().m_269075_(atacante), true, UUID.randomUUID(),
                        "dragonminez:combat", BigDecimal.ZERO);
            }
            // The body must still be alive and its exact health must stay strictly above zero.
            helper.m_246336_(corpo.m_6084_() && ChampionsExactHealthService.current(corpo).signum() > 0,
                    "golpe nenhum mata o corpo");
            LOG.info("[bosses conta GameTest] corpo: golpes={} barra={} espelho={} vivo={}",
                    ev.conta.parte(atacante.m_20149_()).golpesNoBoss, ev.vida / ev.vidaMax,
                    ChampionsExactHealthService.current(corpo), corpo.m_6084_());
            helper.m_177412_();
        } finally {
            // Restores the finder first and then the switch and the player, so a failed assertion
            // leaves no test hook in the shared static.
            ContaServidor.achador = achadorAntes;
            BossesChave.definir(chaveNoArquivo);
            if (atacante != null) {
                helper.m_177100_().m_7654_().m_6846_().m_11286_(atacante);
            }
        }
    }
}
