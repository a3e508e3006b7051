/*
 * Game tests for soul combat, registered on the mod bus so each @GameTest method runs in the
 * "empty" template. Each test builds an Arena, which puts its own ficha source and combat config
 * into AlmasCombate's static state and then spawns real players and NPCs around one anchor block.
 * Every scenario follows the same order: prepare the soul and the Carga, aim the player's eyes,
 * call AlmasCombate.aceitar, then forcarGolpesAgora, then compare exact health, posture or Carga.
 * The finally block always calls acabar, which removes the spawned entities and restores the
 * static source and config so later tests start from defaults.
 */
package com.dragonminez.champions.almas.servidor.combate;

import com.dragonminez.champions.almas.comum.AlmaCombateConfig;
import com.dragonminez.champions.almas.comum.AlmaRecusa;
import com.dragonminez.champions.entrada.EntradaService;
import com.dragonminez.champions.eventoaovivo.servidor.EvJuntar;
import com.dragonminez.champions.planet.PlanetPower;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ChampionsPostureService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Cenários do combate de almas. */
@GameTestHolder(AlmasCombateGameTests.NS)
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AlmasCombateGameTests {

    /**
     * Used by the holder annotation and by every test's templateNamespace, so the tests resolve
     * the "empty" template inside this namespace.
     */
    static final String NS = "dragonminez_almas";

    @SubscribeEvent
    public static void registrar(RegisterGameTestsEvent e) {
        // Registering the class lets the framework collect all its @GameTest methods. Without it
        // none of these scenarios would run.
        e.register(AlmasCombateGameTests.class);
    }

    /**
     * Fixture for a single test. It owns every player, channel and NPC it creates, and it swaps
     * AlmasCombate's fonte and config, which are static state shared by all tests. Because of
     * that, acabar must run in finally.
     */
    private static final class Arena {
        final GameTestHelper h;
        final ServerLevel nivel;
        final MinecraftServer servidor;
        /**
         * Source handed to AlmasCombate. Tests give souls and reset recharges through it instead
         * of going through normal gameplay.
         */
        final AlmaFonteFicha ficha = new AlmaFonteFicha();
        final List<ServerPlayer> jogadores = new ArrayList<>();
        final List<EmbeddedChannel> canais = new ArrayList<>();
        final List<Mob> npcs = new ArrayList<>();
        /**
         * Tests change fields on this same instance after the constructor has installed it, for
         * example pvpLigado in tetoEmPvpLigado.
         */
        final AlmaCombateConfig cfg = new AlmaCombateConfig(); // padrão: PvP desligado

        Arena(GameTestHelper h) {
            this.h = h;
            this.nivel = h.m_177100_();
            this.servidor = this.nivel.m_7654_();
            // A área tem de estar limpa: um NPC a mais vira o alvo que o cone escolhe.
            Vec3 centro = Vec3.m_82539_(h.m_177449_(new BlockPos(1, 2, 1)));
            // Discards each Mob in a box built around the anchor point with a margin of 40, so
            // only the NPCs this test spawns can be chosen as targets.
            for (Mob sobra : this.nivel.m_45976_(Mob.class,
                    new AABB(centro, centro).m_82400_(40.0D))) {
                sobra.m_146870_();
            }
            // The fonte and config go in before any entrar or prepara call, since those use them.
            // acabar undoes both.
            AlmasCombate.usarFonte(this.ficha);
            AlmasCombateConfig.usar(this.cfg);
        }

        /** Um jogador real já no mundo, virado para {@code yaw}. */
        ServerPlayer entrar(double x, double z, float yaw) {
            // A random UUID plus "al" and 8 characters of another UUID gives a 10-character name,
            // so parallel batches never share a profile.
            GameProfile perfil = new GameProfile(UUID.randomUUID(), "al" + UUID.randomUUID().toString().substring(0, 8));
            ServerPlayer p = new ServerPlayer(this.servidor, this.nivel, perfil);
            // A serverbound Connection backed by an EmbeddedChannel gives the player a pipeline
            // without a socket. It is then handed to the server's player list.
            Connection conexao = new Connection(PacketFlow.SERVERBOUND);
            EmbeddedChannel canal = new EmbeddedChannel(conexao);
            this.servidor.m_6846_().m_11261_(conexao, p);
            // Marking the character as created and the EntradaService release are best effort.
            // RuntimeException and LinkageError are swallowed so a scenario still runs when these
            // services are not available.
            try {
                var dados = EvJuntar.dados(p);
                if (dados != null) dados.getStatus().setHasCreatedCharacter(true);
            } catch (RuntimeException | LinkageError ignorada) {}
            try { EntradaService.liberar(p); } catch (RuntimeException | LinkageError ignorada) {}
            // Same base as npc: block (1,2,1) relative to the test, centred, then offset by x and
            // z. A player at (0,0) and an NPC at (0,4) are therefore 4 blocks apart along z.
            Vec3 at = Vec3.m_82539_(this.h.m_177449_(new BlockPos(1, 2, 1))).m_82520_(x, 0.0D, z);
            // Places the player at that point with the given yaw and a level pitch. The tests then
            // re-aim with the look call.
            p.m_8999_(this.nivel, at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0.0F);
            // Both lists feed acabar, which disconnects each player and closes each channel.
            this.jogadores.add(p);
            this.canais.add(canal);
            return p;
        }

        /** Um NPC champions de teste na posição dada. */
        Mob npc(double x, double z) {
            // Creates the test fighter NPC in this level. It is placed at the same kind of offset
            // as players and tracked in npcs for removal.
            Mob m = (Mob) MainEntities.CHAMPIONS_NPC_FIGHTER.get().m_20615_(this.nivel);
            Vec3 at = Vec3.m_82539_(this.h.m_177449_(new BlockPos(1, 2, 1))).m_82520_(x, 0.0D, z);
            m.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0.0F, 0.0F);
            m.m_21557_(true);
            m.m_21561_(true);
            this.nivel.m_7967_(m);
            this.npcs.add(m);
            return m;
        }

        /**
         * Tear-down order: NPCs are discarded, players are disconnected and removed from the list,
         * channel buffers are released and closed, and last the fonte is cleared and the config
         * reloaded.
         */
        void acabar() {
            for (Mob m : this.npcs) m.m_146870_();
            for (ServerPlayer p : this.jogadores) {
                p.m_9231_();
                this.servidor.m_6846_().m_11286_(p);
            }
            for (EmbeddedChannel c : this.canais) {
                c.releaseOutbound();
                c.close();
            }
            AlmasCombate.usarFonte(null);
            AlmasCombateConfig.recarregar();
        }
    }

    /**
     * Exact BigDecimal health. Tests compare it with compareTo, so values with a different scale
     * still count as equal.
     */
    private static BigDecimal vida(LivingEntity e) {
        return ChampionsExactHealthService.current(e);
    }

    /** Quem está perto e a que distância, para as mensagens de falha. */
    private static String emVolta(ServerPlayer p) {
        StringBuilder s = new StringBuilder();
        for (Mob m : p.m_9236_().m_45976_(Mob.class, p.m_20191_().m_82400_(32.0D))) {
            s.append(m.m_20149_(), 0, 8).append('@')
                    .append(String.format(Locale.ROOT, "%.1f,%.1f",
                            m.m_20185_() - p.m_20185_(), m.m_20189_() - p.m_20189_()))
                    .append(' ');
        }
        return s.toString();
    }

    /** Dá a ficha {@code def} ao jogador e enche a Carga. */
    private static void prepara(Arena a, ServerPlayer p, String def) {
        // Gives the soul, lets refrescar apply it, and sets the Carga to a full 1.0. Tests later
        // expect that value to drop to exactly 0 once a Chamado is spent.
        a.ficha.dar(p.m_20148_(), def, 3, 3, 10);
        AlmasCombate.refrescar(p);
        AlmasCombate.definirCarga(p, 1.0F);
    }

    /** O Chamado acerta o alvo para onde o jogador olha, e não o que está atrás. */
    @GameTest(templateNamespace = NS, template = "empty", batch = "almas1", timeoutTicks = 200)
    public static void chamadoAcertaOAlvoEscolhidoPeloServidor(GameTestHelper h) {
        // Player at the origin facing yaw 0, one NPC 4 ahead and one 4 behind. Only the front one
        // may lose health.
        Arena a = new Arena(h);
        try {
            ServerPlayer p = a.entrar(0.0D, 0.0D, 0.0F);
            Mob naFrente = a.npc(0.0D, 4.0D);
            Mob atras = a.npc(0.0D, -4.0D);
            prepara(a, p, "championscore:goku_ssj");

            // The eye line points at the front NPC. The one behind sits 8 blocks away on the
            // opposite side, so hitting it would mean the server chose the wrong target.
            p.m_7618_(EntityAnchorArgument.Anchor.EYES, naFrente.m_146892_());

            BigDecimal v1 = vida(naFrente);
            BigDecimal v2 = vida(atras);

            // A null result means accepted. Any AlmaRecusa is reported together with
            // AlmasCombate.resumo for diagnosis.
            AlmaRecusa r = AlmasCombate.aceitar(p, 1);
            if (r != null) throw new AssertionError("recusado: " + r + " | " + AlmasCombate.resumo(p));
            // Runs the scheduled hits now, so the checks below do not have to wait ticks.
            AlmasCombate.forcarGolpesAgora();

            if (vida(naFrente).compareTo(v1) >= 0) throw new AssertionError("o alvo da frente não levou dano");
            // The rear NPC must stay exactly unchanged, not merely lose less health.
            if (vida(atras).compareTo(v2) != 0) throw new AssertionError("o de trás levou dano");
            if (AlmasCombate.carga(p) != 0.0F) throw new AssertionError("a Carga não foi gasta");
            h.m_177412_();
        } finally {
            a.acabar();
        }
    }

    /**
     * A Dupla sai no aperto, não bate de novo nos golpes agendados e vale o dobro de um
     * Chamado comum.
     */
    @GameTest(templateNamespace = NS, template = "empty", batch = "almas6", timeoutTicks = 200)
    public static void golpeEmDuplaSaiNoInicioComODobro(GameTestHelper h) {
        Arena a = new Arena(h);
        try {
            ServerPlayer p = a.entrar(0.0D, 0.0D, 0.0F);
            Mob ferido = a.npc(0.0D, 4.0D);
            Mob cheio = a.npc(0.0D, -4.0D);
            // A maximum of 1,000,000,000 keeps both targets alive through two hits. The wounded
            // one starts at 20%, which is 200,000,000.
            BigDecimal maximo = new BigDecimal("1000000000");
            // Um alvo de vida cheia e outro ferido, ambos com vida enorme.
            ChampionsExactHealthService.setMaximum(cheio, maximo);
            ChampionsExactHealthService.fullHeal(cheio);
            ChampionsExactHealthService.setMaximum(ferido, maximo);
            ChampionsExactHealthService.setCurrent(ferido, maximo.multiply(new BigDecimal("0.2")));
            // Same soul as prepara, but with 40 instead of 10 as the last argument.
            a.ficha.dar(p.m_20148_(), "championscore:goku_ssj", 3, 3, 40);
            AlmasCombate.refrescar(p);
            AlmasCombate.definirCarga(p, 1.0F);

            p.m_7618_(EntityAnchorArgument.Anchor.EYES, ferido.m_146892_());
            BigDecimal antes = vida(ferido);
            AlmaRecusa r = AlmasCombate.aceitar(p, 1);
            if (r != null) throw new AssertionError("recusado: " + r);
            // Measured right after aceitar and before forcarGolpesAgora, so this is only the
            // Dupla's immediate hit.
            BigDecimal dupla = antes.subtract(vida(ferido));
            if (dupla.signum() <= 0) {
                throw new AssertionError("a Dupla não bateu no aperto: ferido="
                        + ferido.m_20149_().substring(0, 8)
                        + " em volta=" + emVolta(p) + " | " + AlmasCombate.resumo(p));
            }
            if (AlmasCombate.carga(p) != 0.0F) throw new AssertionError("a Carga não foi gasta");

            AlmasCombate.forcarGolpesAgora();
            // A Dupla não pode bater de novo nos golpes agendados.
            if (antes.subtract(vida(ferido)).compareTo(dupla) != 0) {
                throw new AssertionError("a Dupla bateu duas vezes");
            }

            // Zera as recargas para o segundo Chamado.
            a.ficha.zerarRecargas();
            AlmasCombate.refrescar(p);
            AlmasCombate.definirCarga(p, 1.0F);
            p.m_7618_(EntityAnchorArgument.Anchor.EYES, cheio.m_146892_());
            antes = vida(cheio);
            r = AlmasCombate.aceitar(p, 2);
            if (r != null) throw new AssertionError("recusado no segundo: " + r);
            // O Chamado comum só entra nos golpes agendados.
            if (vida(cheio).compareTo(antes) != 0) {
                throw new AssertionError("o Chamado comum bateu no aperto");
            }
            AlmasCombate.forcarGolpesAgora();
            BigDecimal comum = antes.subtract(vida(cheio));
            if (comum.signum() <= 0) throw new AssertionError("o Chamado comum não entrou");

            // A Dupla vale o dobro do Chamado comum.
            double razao = dupla.doubleValue() / comum.doubleValue();
            // Allows 1% around double. For example, dupla 2000 with comum 1000 gives 2.0 and
            // passes, while 2030 gives 2.03 and fails.
            if (Math.abs(razao - 2.0D) > 0.02D) throw new AssertionError("Dupla / Chamado = " + razao);
            h.m_177412_();
        } finally {
            a.acabar();
        }
    }

    /** A janela de chefe não muda o dano de postura num NPC sem aviso de boss. */
    @GameTest(templateNamespace = NS, template = "empty", batch = "almas7", timeoutTicks = 200)
    public static void janelaDeChefeIgnoraNpcSemBossPublico(GameTestHelper h) {
        Arena a = new Arena(h);
        try {
            ServerPlayer p = a.entrar(0.0D, 0.0D, 0.0F);
            Mob sem = a.npc(0.0D, 4.0D);
            Mob comJanela = a.npc(0.0D, -4.0D);
            BigDecimal maximo = new BigDecimal("100000");
            // Both NPCs get identical setup: planet level 1 and a combat profile of 1,000 with a
            // 100,000 maximum. The only difference left is the boss notice.
            for (Mob m : new Mob[] {sem, comJanela}) {
                m.getPersistentData().m_128405_("dmz_planet_level", 1);
                PlanetPower.applyCombatProfile(m, BigDecimal.valueOf(1_000L), maximo);
                ChampionsPostureService.ensureInitialized(m);
                // Without posture the comparison would be empty, so the test stops here.
                if (!ChampionsPostureService.isSupported(m)) {
                    throw new AssertionError("o alvo de prova não tem postura");
                }
            }
            prepara(a, p, "championscore:goku_ssj");

            // Controle: Chamado sem aviso de boss.
            p.m_7618_(EntityAnchorArgument.Anchor.EYES, sem.m_146892_());
            BigDecimal vidaSemAviso = vida(sem);
            BigDecimal antes = ChampionsPostureService.remaining(sem);
            // Static hook read by AlmasCombate. It answers "no boss notice" for every entity
            // during the control Chamado.
            AlmasCombate.avisoDeTeste = e -> false;
            if (AlmasCombate.aceitar(p, 1) != null) throw new AssertionError("recusado sem aviso");
            AlmasCombate.forcarGolpesAgora();
            BigDecimal semAviso = antes.subtract(ChampionsPostureService.remaining(sem));
            // Proves the hit landed, so a posture difference of zero is not simply a miss.
            if (vida(sem).compareTo(vidaSemAviso) >= 0) throw new AssertionError("Chamado de controle não entrou");

            // Mesmo Chamado, agora com aviso de boss.
            a.ficha.zerarRecargas();
            AlmasCombate.refrescar(p);
            AlmasCombate.definirCarga(p, 1.0F);
            p.m_7618_(EntityAnchorArgument.Anchor.EYES, comJanela.m_146892_());
            BigDecimal vidaComAviso = vida(comJanela);
            antes = ChampionsPostureService.remaining(comJanela);
            // Same hook now answers true. The finally block resets it to null before acabar so
            // other tests do not inherit it.
            AlmasCombate.avisoDeTeste = e -> true;
            if (AlmasCombate.aceitar(p, 2) != null) throw new AssertionError("recusado no aviso");
            AlmasCombate.forcarGolpesAgora();
            BigDecimal comAviso = antes.subtract(ChampionsPostureService.remaining(comJanela));
            if (vida(comJanela).compareTo(vidaComAviso) >= 0) {
                throw new AssertionError("Chamado no alvo de controle não entrou");
            }
            // Exact comparison. Any difference in posture damage means the boss window reached an
            // NPC without a public boss.
            if (comAviso.compareTo(semAviso) != 0) {
                throw new AssertionError("a janela afetou o NPC comum: sem=" + semAviso + " com=" + comAviso);
            }
            h.m_177412_();
        } finally {
            AlmasCombate.avisoDeTeste = null;
            a.acabar();
        }
    }

    /** Padrão do PvP: ninguém bate em ninguém. */
    @GameTest(templateNamespace = NS, template = "empty", batch = "almas2", timeoutTicks = 200)
    public static void desligadoEmPvpPorPadrao(GameTestHelper h) {
        Arena a = new Arena(h);
        try {
            ServerPlayer p = a.entrar(0.0D, 0.0D, 0.0F);
            // A second player 3 ahead facing back at yaw 180. With the config left at its default,
            // they must not be targetable.
            ServerPlayer outro = a.entrar(0.0D, 3.0D, 180.0F);
            prepara(a, p, "championscore:goku_ssj");

            p.m_7618_(EntityAnchorArgument.Anchor.EYES, outro.m_146892_());
            BigDecimal v = vida(outro);

            AlmaRecusa r = AlmasCombate.aceitar(p, 1);
            // Expects SEM_ALVO specifically: the player is filtered out as a target, not refused
            // for another reason.
            if (r != AlmaRecusa.SEM_ALVO) throw new AssertionError("com o PvP desligado, o jogador não é alvo; veio " + r);
            AlmasCombate.forcarGolpesAgora();
            if (vida(outro).compareTo(v) != 0) throw new AssertionError("o jogador levou dano com o PvP desligado");
            // A refusal must leave the Carga at full. The 0.999 threshold tolerates float rounding
            // around 1.0.
            if (AlmasCombate.carga(p) < 0.999F) throw new AssertionError("recusa não pode gastar a Carga");
            h.m_177412_();
        } finally {
            a.acabar();
        }
    }

    /** Com o PvP ligado, o jogador é alvo, e o dano do golpe fica abaixo do teto de 8% da vida. */
    @GameTest(templateNamespace = NS, template = "empty", batch = "almas3", timeoutTicks = 200)
    public static void tetoEmPvpLigado(GameTestHelper h) {
        Arena a = new Arena(h);
        // Saved so the finally block can restore the server's own PvP flag.
        final boolean pvpAntes = a.servidor.m_129799_();
        try {
            // Set on the installed config before the players enter.
            a.cfg.pvpLigado = true;
            ServerPlayer p = a.entrar(0.0D, 0.0D, 0.0F);
            ServerPlayer outro = a.entrar(0.0D, 3.0D, 180.0F);
            prepara(a, p, "championscore:broly_ssjl");
            // Força alta, para o teto ser posto à prova.
            StatsData stats = StatsProvider
                    .get(StatsCapability.INSTANCE, p).orElse(null);
            // If the stats capability is absent, strength is left as is and the cap is tested at
            // normal strength.
            if (stats != null) stats.getStats().setStrength(100_000);
            p.m_7618_(EntityAnchorArgument.Anchor.EYES, outro.m_146892_());
            // Liga o PvP do servidor e tira a proteção de login do alvo.
            a.servidor.m_129997_(true);
            try {
                // Zeroes the target's login protection through reflection so it cannot block the
                // hit. If the field cannot be reached, the test fails instead of passing without a
                // hit.
                Field protecao = ServerPlayer.class.getDeclaredField("spawnInvulnerableTime");
                protecao.setAccessible(true);
                protecao.setInt(outro, 0);
            } catch (ReflectiveOperationException falha) {
                throw new AssertionError("sem acesso à proteção de login: " + falha);
            }

            BigDecimal max = ChampionsExactHealthService.maximum(outro);
            BigDecimal antes = vida(outro);
            AlmaRecusa r = AlmasCombate.aceitar(p, 1);
            if (r != null) throw new AssertionError("recusado: " + r + " | " + AlmasCombate.resumo(p));
            AlmasCombate.forcarGolpesAgora();

            BigDecimal perdeu = antes.subtract(vida(outro));
            if (perdeu.signum() <= 0) throw new AssertionError("o golpe não entrou");
            // The limit is 0.0801 of the maximum, just above 8%. For a maximum of 20 it is 1.602,
            // so a loss of 1.6 passes.
            if (perdeu.compareTo(max.multiply(BigDecimal.valueOf(0.0801D))) > 0) {
                throw new AssertionError("passou de 8%: " + perdeu + " de " + max);
            }
            h.m_177412_();
        } finally {
            a.servidor.m_129997_(pvpAntes);
            a.acabar();
        }
    }

    /** Trocar de alma não zera a recarga do Chamado. */
    @GameTest(templateNamespace = NS, template = "empty", batch = "almas4", timeoutTicks = 200)
    public static void trocarDeAlmaNaoZeraARecarga(GameTestHelper h) {
        Arena a = new Arena(h);
        try {
            ServerPlayer p = a.entrar(0.0D, 0.0D, 0.0F);
            Mob m = a.npc(0.0D, 4.0D);
            prepara(a, p, "championscore:goku_ssj");
            p.m_7618_(EntityAnchorArgument.Anchor.EYES, m.m_146892_());

            // The first Chamado is accepted and forced, which leaves the Chamado on recharge
            // before the soul changes.
            if (AlmasCombate.aceitar(p, 1) != null) throw new AssertionError("o primeiro foi recusado");
            AlmasCombate.forcarGolpesAgora();

            // Troca para outra alma, com a Carga cheia.
            a.ficha.dar(p.m_20148_(), "championscore:yamcha", 1, 1, 1);
            AlmasCombate.refrescar(p);
            AlmasCombate.definirCarga(p, 1.0F);
            AlmaRecusa r = AlmasCombate.aceitar(p, 2);
            // Any result other than RECARGA, including acceptance, counts as the swap having
            // cleared the recharge.
            if (r != AlmaRecusa.RECARGA) {
                throw new AssertionError("trocar de alma zerou a recarga: " + r);
            }
            h.m_177412_();
        } finally {
            a.acabar();
        }
    }

    /** Manequim não conta como alvo real, e o golpe da alma não enche a Carga. */
    @GameTest(templateNamespace = NS, template = "empty", batch = "almas5", timeoutTicks = 200)
    public static void cargaSoSobeComAlvoRealENaoComOGolpeDaAlma(GameTestHelper h) {
        Arena a = new Arena(h);
        try {
            ServerPlayer p = a.entrar(0.0D, 0.0D, 0.0F);
            // The armor stand is only created, not added to the level. AlmasAlvo.real is asked
            // about it directly.
            ArmorStand estatua = EntityType.f_20529_.m_20615_(a.nivel);
            if (AlmasAlvo.real(p, estatua)) throw new AssertionError("manequim conta como alvo real");

            Mob m = a.npc(0.0D, 4.0D);
            // The test fighter NPC is the positive case, and the same NPC is then hit below.
            if (!AlmasAlvo.real(p, m)) throw new AssertionError("o NPC hostil não conta como alvo real");

            prepara(a, p, "championscore:goku_ssj");
            p.m_7618_(EntityAnchorArgument.Anchor.EYES, m.m_146892_());
            if (AlmasCombate.aceitar(p, 1) != null) throw new AssertionError("recusado");
            AlmasCombate.forcarGolpesAgora();
            // O golpe da alma gasta a Carga e não a enche.
            if (AlmasCombate.carga(p) != 0.0F) {
                throw new AssertionError("o golpe da alma encheu a Carga: " + AlmasCombate.carga(p));
            }
            h.m_177412_();
        } finally {
            a.acabar();
        }
    }
}
