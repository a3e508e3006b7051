/*
 * Tests ki projectiles against blocks and players. One test puts a stone block between a blast and
 * its target and expects no damage. The others build two players with huge exact stats and check
 * three cases. A blast keeps the damage ratio captured at cast time after the majin power-up ends.
 * A wave given already-resolved damage does not scale it again. A firing wave's hit stuns the
 * target.
 */
package com.dragonminez.common.init.entities.ki;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Ki projectiles: the swept collision stops at blocks, and hits on players keep the form power of the cast. */
class KiProjectileJoinTest {

	@Test
	void aBlastDoesNotHitThroughAWall() {
		ServerLevel level = Launcher.start("Visitor").server().overworld();
		Zombie owner = EntityType.f_20501_.m_20615_(level);
		Zombie target = EntityType.f_20501_.m_20615_(level);
		owner.m_6034_(100.0D, 64.0D, 100.0D);
		target.m_6034_(100.0D, 64.0D, 104.0D);
		level.m_7967_(owner);
		level.m_7967_(target);
		// The block at z 102 and height 65 lies between the blast starting at z 101 and the target
		// at z 104. It is cleared at the end, so later tests in the shared world see open air.
		level.m_46597_(new BlockPos(100, 65, 102), Blocks.f_50069_.m_49966_());
		float before = target.m_21223_();
		KiBlastEntity blast = new KiBlastEntity(level, owner);
		blast.setKiDamage(6.0F);
		blast.setFiring(true);
		blast.m_6034_(100.5D, 65.0D, 101.0D);
		blast.m_20256_(new Vec3(0.0D, 0.0D, 1.0D));
		level.m_7967_(blast);
		// Ten ticks would carry an unblocked blast past the target, so an unchanged health means
		// the block stopped it.
		for (int i = 0; i < 10 && !blast.m_213877_(); i++) blast.m_8119_();
		assertEquals(before, target.m_21223_(), "the blast hit through the wall");
		level.m_46597_(new BlockPos(100, 65, 102), Blocks.f_50016_.m_49966_());
	}

	/** A shot cast while powered up (the majin effect, the build's one stat multiplier) hits another player with the cast's relative damage, even after the power-up ends. */
	@Test
	void aShotKeepsTheCastsFormPowerAgainstPlayers() {
		MinecraftServer server = Launcher.start("Visitor").server();
		StatsData a = fighter(server, "FormCaster");
		StatsData b = fighter(server, "FormTarget");
		// Majin is given 1.0 and 1200 before the capture, so the captured power includes it.
		a.getEffects().addEffect("majin", 1.0D, 1200);
		KiBlastEntity blast = new KiBlastEntity(server.overworld(), a.getPlayer());
		blast.setKiDamageExact(a.getKiDamageExact());
		blast.capturePvpFormPower();
		// The expected value is the caster's damage against this target with majin still on. It
		// must differ from the plain value, or the test would prove nothing.
		BigDecimal expected = a.getKiDamageExact(b.getPlayer());
		assertNotEquals(0, expected.compareTo(a.getKiDamageExact()), "the power-up changes nothing");
		// The power-up ends before the hit, so the blast can only deal the expected amount if the
		// capture kept it.
		a.getEffects().removeEffect("majin");
		BigDecimal dealt = blast.pvpFormDamage(b.getPlayer(), blast.getKiDamageExact());
		// Both sides are rounded to seven significant digits first, so tiny differences in exact
		// decimal arithmetic do not fail the check.
		assertEquals(0, dealt.round(MathContext.DECIMAL32).compareTo(expected.round(MathContext.DECIMAL32)));

		KiWaveEntity wave = new KiWaveEntity(server.overworld(), a.getPlayer());
		// The damage is marked as already resolved for this target, so pvpFormDamage must return
		// it unchanged.
		wave.setTargetResolvedKiDamageExact(expected, b.getPlayer());
		assertEquals(expected, wave.pvpFormDamage(b.getPlayer(), wave.getKiDamageExact()), "resolved damage normalized twice");
	}

	/** A firing beam's hit on another player holds them in the beam's hitstun. */
	@Test
	void aBeamHitStunsThePlayerItHits() {
		MinecraftServer server = Launcher.start("Visitor").server();
		StatsData a = fighter(server, "BeamCaster");
		StatsData b = fighter(server, "BeamTarget");
		KiWaveEntity wave = new KiWaveEntity(server.overworld(), a.getPlayer());
		wave.setKiDamage(1.0F);
		wave.setFiring(true);
		// The hit is handed over directly as an entity hit result without any ticking, so only the
		// hit handling is tested.
		wave.m_5790_(new EntityHitResult(b.getPlayer()));
		assertNotNull(b.getPlayer().m_21124_(MainEffects.STUN.get()), "the beam's hit left no hitstun");
	}

	/**
	 * Adds a player to the server and gives it a created saiyan character with full power release.
	 * Strength, strike and ki power are around 10^20, beyond the range of a long, hence
	 * BigInteger, and resistance is only 1000.
	 */
	private static StatsData fighter(MinecraftServer server, String name) {
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), name));
		server.getPlayerList().addPlayer(player);
		// Stats come from the capability attached on join, and orElseThrow fails the test at once
		// if it is missing.
		StatsData s = StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new);
		s.getStatus().setHasCreatedCharacter(true);
		s.getCharacter().setRace("saiyan");
		s.getResources().setPowerRelease(100);
		s.getStats().setStrengthExact(new BigInteger("100000000000000000000"));
		s.getStats().setStrikePowerExact(new BigInteger("200000000000000000000"));
		s.getStats().setKiPowerExact(new BigInteger("300000000000000000000"));
		s.getStats().setResistanceExact(BigInteger.valueOf(1000L));
		return s;
	}
}
