/*
 * Game tests for the per-attacker hit window that BossQuadros keeps on boss bodies. Each test
 * spawns two players and one exact-health body, toggles the global BossesChave key and asserts on
 * the body's f_19802_ field, which BossQuadros treats as the vanilla value. With the key off, or
 * with an unmarked body, everything must read and write that single shared field. With the key on
 * and a marked body, the field stays at zero and each attacker gets a separate count. Every test
 * resets the key in a finally block, because it is static state shared by all tests.
 */
package com.dragonminez.champions.bosses.multidao;

import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.combat.ChampionsCombatDamageGateway;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.math.BigDecimal;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

@GameTestHolder("dragonminez_boss_multidao")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class BossMultidaoGameTests {

    private BossMultidaoGameTests() {}

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        // Registers every @GameTest method of this class under the holder namespace declared
        // above.
        event.register(BossMultidaoGameTests.class);
    }

    /**
     * Builds a server-side player with a random UUID, so A and B are always distinct owners for
     * BossQuadros' per-UUID windows. The player is attached through an in-memory netty
     * EmbeddedChannel, placed relative to the test structure, set to SURVIVAL, and has its
     * character flagged as created in the stats capability.
     */
    private static ServerPlayer jogador(GameTestHelper h, String nome, double x) {
        MinecraftServer server = h.m_177100_().m_7654_();
        ServerPlayer p = new ServerPlayer(server, h.m_177100_(), new GameProfile(UUID.randomUUID(), nome));
        Connection c = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(c);
        server.m_6846_().m_11261_(c, p);
        Vec3 at = h.m_177227_(new Vec3(x, 2.0D, 1.5D));
        p.m_8999_(h.m_177100_(), at.f_82479_, at.f_82480_, at.f_82481_, 0.0F, 0.0F);
        p.m_143403_(GameType.SURVIVAL);
        StatsProvider.get(StatsCapability.INSTANCE, p).ifPresent(dados -> dados.getStatus().setHasCreatedCharacter(true));
        return p;
    }

    /**
     * Spawns a saga_piccolo with 1000 quest HP and transformation disabled. Only when marcado is
     * true does it get the dmz_boss_corpo tag ("teste#0"), which the tests use to tell a boss body
     * from a common target.
     */
    private static LivingEntity corpo(GameTestHelper h, boolean marcado) {
        EntityType<?> tipo = ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.parse("dragonminez:saga_piccolo"));
        LivingEntity v = (LivingEntity) tipo.m_20615_(h.m_177100_());
        CompoundTag tag = v.getPersistentData();
        tag.m_128347_("dmz_quest_hp", 1000.0D);
        tag.m_128379_("dmz_quest_no_transform", true);
        if (marcado) {
            tag.m_128359_("dmz_boss_corpo", "teste#0");
        }
        Vec3 at = h.m_177227_(new Vec3(1.5D, 2.0D, 3.5D));
        v.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 180.0F, 0.0F);
        if (v instanceof Mob m) {
            m.m_21557_(true);
            m.m_21530_();
        }
        h.m_177100_().m_7967_(v);
        return v;
    }

    private static boolean ki(ServerPlayer p, LivingEntity alvo) {
        // Deals 10 KI damage through the combat gateway and returns its boolean, which the tests
        // read as whether the hit was accepted.
        return ChampionsCombatDamageGateway.hurt(p, alvo, new BigDecimal("10"), false, "KI");
    }

    /**
     * Shared scenario for the three cases where the new window must not apply: key off, unmarked
     * target, or both. In each of them valeNo in BossQuadros is false.
     */
    private static void quadrosDeHoje(GameTestHelper h, boolean ligada, boolean marcado) {
        BossesChave.definir(ligada);
        ServerPlayer a = jogador(h, "PsA", 1.5D);
        ServerPlayer b = jogador(h, "PsB", 2.5D);
        LivingEntity v = corpo(h, marcado);
        try {
            // The window only applies to exact-health entities, so a non-exact body would make
            // every later check meaningless.
            h.m_246336_(ChampionsExactHealthService.isExact(v),
                    "o corpo do teste tem que ser exato (numeric.json EXACT)");
            BigDecimal antes = ChampionsExactHealthService.current(v);
            h.m_246336_(ki(a, v), "o primeiro golpe entra");
            h.m_246336_(ChampionsExactHealthService.current(v).compareTo(antes) < 0, "e fere");
            // The accepted hit must leave the shared field above 10, the same threshold
            // recusaNoCorpo uses.
            h.m_246336_(v.f_19802_ > 10, "e deixa quadros no corpo: " + v.f_19802_);
            // Outside the window, quadros ignores the source and returns the field itself, so B
            // sees A's value.
            h.m_246336_(BossQuadros.quadros(v, b) == v.f_19802_, "os quadros s\u00e3o o campo");
            // B is refused because A's hit left the shared field high, which is plain vanilla
            // behaviour.
            h.m_246336_(!ki(b, v), "o golpe de outro jogador \u00e9 recusado pelos quadros, como hoje");
            BossQuadros.marcar(v, b, 3);
            h.m_246336_(v.f_19802_ == 3, "marcar escreve no campo");
            // recusaNoCorpo returns false before touching the field when the window does not
            // apply, so the 3 written just above must survive.
            h.m_246336_(!BossQuadros.recusaNoCorpo(v, a), "fora do corpo, o port\u00e3o novo nunca recusa");
            h.m_246336_(v.f_19802_ == 3, "e n\u00e3o mexe no campo");
            // Both calls must be false: nothing is ever held outside a boss body with the key on.
            h.m_246336_(!BossCortes.seguraVida(v) && !BossCortes.seguraVida(v), "sem corte de vida");
            h.m_246336_(!BossCortes.semHitstun(v) && BossCortes.intervaloReacao(v, 2) == 2,
                    "rea\u00e7\u00e3o e hitstun de hoje");
            h.m_177412_();
        } finally {
            // Cleared first, so a failed assertion cannot leave the key on for later tests. The
            // body and both players are then torn down.
            BossesChave.definir(false);
            v.m_146870_();
            h.m_177100_().m_7654_().m_6846_().m_11286_(a);
            h.m_177100_().m_7654_().m_6846_().m_11286_(b);
            a.m_146870_();
            b.m_146870_();
        }
    }

    @GameTest(template = "empty", timeoutTicks = 60)
    public static void chaveDesligadaCorpoMarcadoIgualHoje(GameTestHelper h) {
        quadrosDeHoje(h, false, true);
    }

    @GameTest(template = "empty", timeoutTicks = 60)
    public static void chaveDesligadaAlvoComumIgualHoje(GameTestHelper h) {
        quadrosDeHoje(h, false, false);
    }

    @GameTest(template = "empty", timeoutTicks = 60)
    public static void chaveLigadaAlvoComumIgualHoje(GameTestHelper h) {
        quadrosDeHoje(h, true, false);
    }

    /**
     * The key is on and the body is marked, so the window applies and counts are kept per
     * attacker.
     */
    @GameTest(template = "empty", timeoutTicks = 60)
    public static void chaveLigadaNoCorpoCadaAtacanteTemOsSeus(GameTestHelper h) {
        BossesChave.definir(true);
        ServerPlayer a = jogador(h, "PsA", 1.5D);
        ServerPlayer b = jogador(h, "PsB", 2.5D);
        LivingEntity v = corpo(h, true);
        try {
            // The field is preset to 20 so the assertion below proves the HIGHEST-priority
            // aoAtacar handler zeroed it.
            v.f_19802_ = 20;
            MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(v,
                    h.m_177100_().m_269111_().m_269075_(b), 1.0F));
            h.m_246336_(v.f_19802_ == 0, "o golpe de outro n\u00e3o deixa o campo alto para o vanilla");

            // Marks A with quadrosGolpe, 20 by default, at the current combat clock. This gives A
            // more than 10 while B still has 0.
            BossQuadros.aoConfirmar(v, a);
            h.m_246336_(v.f_19802_ == 0, "o campo do corpo volta a zero");
            h.m_246336_(BossQuadros.quadros(v, a) > 10, "A fica com os quadros");
            h.m_246336_(BossQuadros.quadros(v, b) == 0, "B n\u00e3o");
            // A's own count exceeds 10, so A is refused. B has no window entry yet, so B is let
            // in.
            h.m_246336_(BossQuadros.recusaNoCorpo(v, a), "A \u00e9 recusado pelos pr\u00f3prios quadros");
            h.m_246336_(!BossQuadros.recusaNoCorpo(v, b), "B entra");

            // On a body, marcar writes only B's window (5) and leaves the field at 0.
            BossQuadros.marcar(v, b, 5);
            h.m_246336_(v.f_19802_ == 0 && BossQuadros.quadros(v, b) == 5, "marcar fica com B");

            // Two calls in a row: the first is expected to pass and the second, made at once, to
            // be held by the life cadence.
            h.m_246336_(!BossCortes.seguraVida(v) && BossCortes.seguraVida(v),
                    "vida do corpo: a primeira sai, a seguinte espera");
            h.m_246336_(BossCortes.semHitstun(v), "corpo de boss n\u00e3o entra em hitstun");
            h.m_246336_(BossCortes.alemDoCorpo(v, a) == null, "rea\u00e7\u00e3o s\u00f3 a quem v\u00ea o corpo");
            h.m_246336_(BossCortes.numeroSoDeQuemBateu(v, a), "n\u00famero s\u00f3 de quem bateu");
            h.m_177412_();
        } finally {
            BossesChave.definir(false);
            v.m_146870_();
            h.m_177100_().m_7654_().m_6846_().m_11286_(a);
            h.m_177100_().m_7654_().m_6846_().m_11286_(b);
            a.m_146870_();
            b.m_146870_();
        }
    }
}
