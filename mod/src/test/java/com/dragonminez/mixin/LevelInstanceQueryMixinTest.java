/*
 * Places a zombie two blocks from a player, creates an instance and puts only the player in it,
 * then runs the level's entity query on an 8-block inflated box around the zombie, with the zombie
 * as the asker. While he is in the instance the player must be missing from the result, and after
 * he leaves he must appear. The second test sorts the returned list, which must not throw, so the
 * filtered result has to accept in-place changes. Each test destroys its instance and discards the
 * zombie in finally.
 */
package com.dragonminez.mixin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import java.util.Comparator;
import java.util.List;
import org.junit.jupiter.api.Test;

/** A world query made for an entity (LevelInstanceQueryMixin) does not find the members of an instance it is not in. */
class LevelInstanceQueryMixinTest {

	@Test
	void anOutsidersQueryDoesNotFindAnInstanceMember() {
		MinecraftServer server = Palco.servidor();
		ServerLevel level = server.overworld();
		ServerPlayer membro = Palco.jogador(server, "InstConsulta", 0);
		Zombie fora = EntityType.f_20501_.m_20615_(level);
		// Two blocks along x puts the player well inside the 8-block box, so only the instance
		// rule can keep him out of the result.
		fora.m_6034_(membro.m_20185_() + 2.0, membro.m_20186_(), membro.m_20189_());
		level.m_7967_(fora);
		// Asserted before the try, so a failed creation never reaches a finally that would destroy
		// an instance this test did not make.
		assertTrue(ChampionsInstanceService.create(server, "dragonminez:teste_consulta", "minecraft:overworld", 400, 400));
		try {
			assertTrue(ChampionsInstanceService.join(membro, "dragonminez:teste_consulta", false));
			// The zombie is outside the instance, so its query must not see the member; the
			// predicate accepts everything, which leaves all filtering to the instance rule.
			assertFalse(level.m_6249_(fora, fora.m_20191_().m_82400_(8.0), e -> true).contains(membro));
			assertTrue(ChampionsInstanceService.leave(membro));
			// The same query after leave finds the player again, showing that distance was not why
			// he was missing.
			assertTrue(level.m_6249_(fora, fora.m_20191_().m_82400_(8.0), e -> true).contains(membro));
		} finally {
			ChampionsInstanceService.destroy(server, "dragonminez:teste_consulta");
			fora.m_146870_();
		}
	}

	@Test
	void aFilteredQueryCanBeSortedByItsCaller() {
		MinecraftServer server = Palco.servidor();
		ServerLevel level = server.overworld();
		ServerPlayer membro = Palco.jogador(server, "InstOrdem", 0);
		Zombie fora = EntityType.f_20501_.m_20615_(level);
		fora.m_6034_(membro.m_20185_() + 2.0, membro.m_20186_(), membro.m_20189_());
		level.m_7967_(fora);
		assertTrue(ChampionsInstanceService.create(server, "dragonminez:teste_ordem", "minecraft:overworld", 400, 400));
		try {
			assertTrue(ChampionsInstanceService.join(membro, "dragonminez:teste_ordem", false));
			List<Entity> perto = level.m_6249_(fora, fora.m_20191_().m_82400_(8.0), e -> true);
			// Sorting by the m_20148_ value needs a list that allows in-place changes; an
			// unmodifiable result would throw here.
			assertDoesNotThrow(() -> perto.sort(Comparator.comparing(Entity::m_20148_)));
		} finally {
			ChampionsInstanceService.destroy(server, "dragonminez:teste_ordem");
			fora.m_146870_();
		}
	}
}
