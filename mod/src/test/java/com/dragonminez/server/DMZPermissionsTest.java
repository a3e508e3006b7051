package com.dragonminez.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.commands.DMZPermissions;

import host.Launcher;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Permission levels of the mod's commands: operator level against the level each action needs. */
class DMZPermissionsTest {

	@Test
	void aPlayerWhoIsNoOperatorIsNoAdmin() {
		ServerPlayer player = Launcher.start("PlainPlayer").player();
		assertFalse(DMZPermissions.hasPermission(player, DMZPermissions.ADMIN));
		assertFalse(DMZPermissions.hasPermission(player.m_20203_(), DMZPermissions.ADMIN));
	}

	@Test
	void aGameMasterIsAdminButMayNotRunMemoryDiagnostics() {
		Launcher host = Launcher.start("GameMaster");
		ServerPlayer player = host.player();
		host.server().m_6846_().op(player.m_36316_(), 2);
		assertTrue(DMZPermissions.hasPermission(player, DMZPermissions.ADMIN));
		assertTrue(DMZPermissions.hasPermission(player.m_20203_(), DMZPermissions.ADMIN));
		assertFalse(DMZPermissions.hasPermission(player, DMZPermissions.MEMORY_DIAGNOSTICS));
		host.server().m_6846_().op(player.m_36316_(), 3);
		assertTrue(DMZPermissions.hasPermission(player.m_20203_(), DMZPermissions.MEMORY_DIAGNOSTICS));
	}

	@Test
	void theTechniqueCommandObeysTheAdminLevel() {
		Launcher host = Launcher.start("TechStudent");
		ServerPlayer player = host.player();
		assertEquals(0, host.runCommand("/dmztech give TechStudent ki_blast"));
		assertFalse(StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new)
			.getTechniques().hasPersonalTechnique("ki_blast"));
		host.server().m_6846_().op(player.m_36316_(), DMZPermissions.ADMIN);
		assertEquals(1, host.runCommand("/dmztech give TechStudent ki_blast"));
		assertTrue(StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new)
			.getTechniques().hasPersonalTechnique("ki_blast"));
	}
}
