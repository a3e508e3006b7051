/*
 * Supports the HF14 invasion game tests with real server players. preparar clears leftovers from
 * earlier tests and then removes stray mobs. jogador builds server players that join through an
 * embedded connection; they are recorded in JOGADORES so a later limpar can take them out of the
 * player list. definicao builds an invasion definition as JSON, iniciar registers it and starts it
 * at centro, and unidades, alive, kills and bater let a test observe and hit units. State shared
 * between tests lives in JOGADORES and in system properties under
 * dragonminez.champions.galacticHf14, which desligar sets and limpar clears.
 */
package com.dragonminez.champions.galactic;

import com.dragonminez.champions.entrada.EntradaService;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.authlib.GameProfile;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestSequence;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Infraestrutura dos testes HF14, com jogadores reais de servidor. */
public final class GalacticHf14Teste {

    public static final String NS = "dragonminez_invasao_hf14";
    /**
     * Static, so it outlives a single test; only limpar empties it, after trying to remove each
     * player from the server.
     */
    private static final List<ServerPlayer> JOGADORES = new ArrayList<>();

    private GalacticHf14Teste() {}

    public static void preparar(GameTestHelper helper) {
        // Cleanup runs first, so properties, an invasion, players or units left by a previous test
        // cannot leak into this one.
        limpar(helper);
        helper.m_177100_().m_7654_().m_129997_(true);
        semMobs(helper);
    }

    public static void semMobs(GameTestHelper helper) {
        Vec3 center = centro(helper);
        // Only mobs within 128 of centro that lack the dmz_galactic key in their persistent data
        // match, so invasion units are kept.
        for (Mob m : helper.m_177100_().m_6443_(Mob.class,
                new AABB(center, center).m_82400_(128), e -> !e.getPersistentData().m_128441_("dmz_galactic")))
            m.m_146870_();
    }

    /** Limpa as propriedades de teste, a invasão ativa, os jogadores de teste e as unidades restantes. */
    public static void limpar(GameTestHelper helper) {
        // The empty suffix clears the master property; each other suffix matches a part name that
        // desligar can switch off.
        for (String parte : new String[]{"", ".ausencia", ".formacao", ".show", ".cena", ".afk", ".saque"})
            System.clearProperty("dragonminez.champions.galacticHf14" + parte);
        // Only an invasion that is still running is stopped; an ended one is left as it is.
        if (GalacticService.current() != null && !GalacticService.current().ended())
            GalacticService.stop("cancelled");
        for (ServerPlayer p : JOGADORES) {
            // A failure for one player is swallowed, so the remaining players and the unit sweep
            // still run.
            try {
                helper.m_177100_().m_7654_().m_6846_().m_11286_(p);
            } catch (RuntimeException ignored) {
            }
        }
        JOGADORES.clear();
        // Passing null for the invasion matches any mob carrying the dmz_galactic key, within 256,
        // whatever invasion it belongs to.
        for (Mob m : unidades(helper.m_177100_(), null, centro(helper), 256))
            m.m_146870_();
    }

    public static void desligar(String parte) {
        // desligar("") sets dragonminez.champions.galacticHf14 to "false", while desligar("afk")
        // sets dragonminez.champions.galacticHf14.afk.
        System.setProperty("dragonminez.champions.galacticHf14" + (parte.isEmpty() ? "" : "." + parte), "false");
    }

    /** Jogador real, com conexão embutida, personagem criado e vida cheia. */
    public static ServerPlayer jogador(GameTestHelper helper, String nome, Vec3 onde) {
        var server = helper.m_177100_().m_7654_();
        var p = new ServerPlayer(server, helper.m_177100_(), new GameProfile(UUID.randomUUID(), nome));
        var conexao = new net.minecraft.network.Connection(net.minecraft.network.protocol.PacketFlow.SERVERBOUND);
        // The connection is wrapped in an embedded Netty channel, so the player list can place the
        // player without a real socket; the channel object itself is not kept.
        new io.netty.channel.embedded.EmbeddedChannel(conexao);
        server.m_6846_().m_11261_(conexao, p);
        p.m_8999_(helper.m_177100_(), onde.f_82479_, onde.f_82480_, onde.f_82481_, 0, 0);
        p.m_143403_(GameType.SURVIVAL);
        // The character-created flag is set only when the stats capability is present; a player
        // without it is left unchanged.
        StatsProvider.get(StatsCapability.INSTANCE, p)
                .ifPresent(c -> c.getStatus().setHasCreatedCharacter(true));
        try {
            // LinkageError is caught as well as runtime errors, so a failing EntradaService does
            // not abort player creation.
            EntradaService.liberar(p);
        } catch (RuntimeException | LinkageError ignored) {
        } // falhas ao liberar a entrada são ignoradas
        // The player is positioned again after liberar, so the requested spot is the final
        // position whatever liberar did.
        p.m_8999_(helper.m_177100_(), onde.f_82479_, onde.f_82480_, onde.f_82481_, 0, 0);
        ChampionsExactHealthService.fullHeal(p);
        try {
            java.lang.reflect.Field f;
            // Zeroes the private field by reflection; if the field is missing, the test fails at
            // once with IllegalStateException.
            f = net.minecraft.server.level.ServerPlayer.class.getDeclaredField("spawnInvulnerableTime");
            f.setAccessible(true);
            f.setInt(p, 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        JOGADORES.add(p);
        return p;
    }

    /** Definição JSON mínima de uma invasão para os testes. */
    public static String definicao(String id, int prepare, int unidades, double raioJogadores, boolean transforma) {
        // Per-player scaling and the objective capacity are fixed at 0. For example,
        // definicao("t", 5, 3, 32.0, false) yields prepareSeconds 5, a single wave of 3 units with
        // health "1000", and playerRadius 32.0.
        return "{\"id\":\"" + id + "\",\"prepareSeconds\":" + prepare
                + ",\"introSeconds\":0,\"timeLimitSeconds\":14400,\"maxAlive\":20,"
                + "\"landing\":{\"minDistance\":4,\"maxDistance\":8,\"groups\":1},"
                + "\"objective\":{\"capacity\":0},"
                + "\"scaling\":{\"healthPerPlayer\":0,\"damagePerPlayer\":0,\"countPerPlayer\":0,\"playerRadius\":"
                + raioJogadores + "},\"level\":1,\"waves\":[{\"units\":[{"
                + "\"entity\":\"dragonminez:saga_friezasoldier01\",\"count\":" + unidades + ",\"countPerPlayer\":0,"
                + "\"health\":\"1000\",\"melee\":\"0.000001\",\"ki\":\"0.000001\",\"canTransform\":" + transforma
                + "}]}]}";
    }

    public static Vec3 centro(GameTestHelper helper) {
        // Carrega o chunk e usa a altura da superfície no ponto relativo (1.5, 1, 1.5).
        Vec3 central = helper.m_177227_(new Vec3(1.5, 1, 1.5));
        // The coordinates are floored before the shift by 4 that gives the chunk, so negative
        // values land in the right chunk: x = -17.5 floors to -18, and -18 >> 4 = -2.
        int x = (int) Math.floor(central.f_82479_), z = (int) Math.floor(central.f_82481_);
        helper.m_177100_().m_6325_(x >> 4, z >> 4);
        return new Vec3(central.f_82479_, helper.m_177100_().m_6924_(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), central.f_82481_);
    }

    public static GalacticInvasion iniciar(GameTestHelper helper, String json) {
        // Registration must answer exactly "OK", while start only needs an answer beginning with
        // "OK"; the id is read back from the JSON itself.
        String resposta = GalacticService.register(json);
        helper.m_246336_("OK".equals(resposta), "definição recusada: " + resposta);
        String id = com.google.gson.JsonParser.parseString(json).getAsJsonObject().get("id").getAsString();
        Vec3 center = centro(helper);
        String ok = GalacticService.start(id, helper.m_177100_().m_46472_().m_135782_().toString(),
                center.f_82479_, center.f_82480_, center.f_82481_);
        helper.m_246336_(ok.startsWith("OK"), "a invasão não começou: " + ok);
        return GalacticService.current();
    }

    public static List<Mob> unidades(ServerLevel level, GalacticInvasion inv, Vec3 perto, double raio) {
        // Only living mobs match; with an invasion given, the stored dmz_galactic string must
        // equal its id.
        return level.m_6443_(Mob.class, new AABB(perto, perto).m_82400_(raio), m -> m.m_6084_()
                && (inv == null ? m.getPersistentData().m_128441_("dmz_galactic")
                : inv.id().equals(m.getPersistentData().m_128461_("dmz_galactic"))));
    }

    public static int alive(GalacticInvasion inv) {
        // Both counters are read from the invasion's state JSON, so a missing key fails the call.
        return inv.state().get("alive").getAsInt();
    }

    public static int kills(GalacticInvasion inv) {
        return inv.state().get("kills").getAsInt();
    }

    public static DamageSource fonte(LivingEntity atacante) {
        // A player attacker uses the player variant of the damage source; any other entity uses
        // the mob variant.
        return atacante instanceof Player p ? p.m_269291_().m_269075_(p) : atacante.m_269291_().m_269333_(atacante);
    }

    /** Aplica uma fração da vida máxima do alvo como dano; retorna a vida efetivamente perdida. */
    public static BigDecimal bater(LivingEntity atacante, LivingEntity alvo, String fracao) {
        BigDecimal antes = ChampionsExactHealthService.current(alvo);
        alvo.f_19802_ = 0;
        // The damage is maximum health times fracao: with a maximum of 1000 and "0.25", the hit is
        // 250. Each hit gets a fresh UUID.
        ChampionsExactHealthService.damage(atacante, alvo, ChampionsExactHealthService.maximum(alvo)
                .multiply(new BigDecimal(fracao)), fonte(atacante), true, UUID.randomUUID(), "dragonminez:hf14_teste");
        // A target that died counts as having lost everything it had: if antes is 100 and the
        // target survives at 75, the result is 25; if it dies, the result is 100.
        return antes.subtract(alvo.m_6084_() ? ChampionsExactHealthService.current(alvo) : BigDecimal.ZERO);
    }

    public static boolean levou(BigDecimal tirado) {
        // Only a strictly positive loss counts as a hit.
        return tirado.signum() > 0;
    }

    /** Espera ms milissegundos de relógio real, removendo a cada tick os mobs fora da invasão. */
    public static GameTestSequence esperarMs(GameTestSequence sequencia, GameTestHelper helper, long ms) {
        // The deadline sits in an array so the lambda can write it. It is fixed when the sequence
        // reaches this step, not when esperarMs is called; the next step keeps clearing mobs and
        // fails its check until the deadline passes.
        long[] ate = new long[1];
        return sequencia.m_177562_(() -> ate[0] = System.currentTimeMillis() + ms)
                .m_177552_(() -> {
                    semMobs(helper);
                    helper.m_246336_(System.currentTimeMillis() >= ate[0], "esperando " + ms + " ms");
                });
    }
}
