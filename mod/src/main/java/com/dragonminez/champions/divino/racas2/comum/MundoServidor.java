package com.dragonminez.champions.divino.racas2.comum;

import com.dragonminez.champions.bossfight.BossFightService;
import com.dragonminez.champions.divino.ContextoDivino;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;

/// O mundo visto pelo servidor: a entidade pelo UUID no nível do jogador, o bloco na mira e se a entidade é chefe.
final class MundoServidor implements PonteII.Mundo {

	static final MundoServidor INSTANCIA = new MundoServidor();

	private MundoServidor() {}

	private static Entity entidade(ContextoDivino divino, UUID uuid) {
		ServerPlayer eu = divino.jogador();
		// Without a player or a UUID there is no level to search, so the lookup is skipped and
		// null stands for no entity.
		return eu == null || uuid == null ? null : eu.m_284548_().m_8791_(uuid);
	}

	@Override
	public int idRede(ContextoDivino divino, UUID uuid) {
		Entity ent = entidade(divino, uuid);
		// Zero is the Mundo contract's answer for nobody. It is returned both when the entity is
		// missing and when m_213877_ holds.
		return ent == null || ent.m_213877_() ? 0 : ent.m_19879_();
	}

	@Override
	public ContextoDivino.Posicao blocoNaMira(ContextoDivino divino, double distMax) {
		ServerPlayer eu = divino.jogador();
		// The negated comparison also turns away a NaN range.
		if (eu == null || !(distMax > 0.0)) return null;
		// o alcance da mira nunca passa de 32 blocos
		HitResult hit = eu.m_19907_(Math.min(32.0, distMax), 1.0f, false);
		if (!(hit instanceof BlockHitResult bhr) || hit.m_6662_() != HitResult.Type.BLOCK) return null;
		Vec3 p = bhr.m_82450_();
		return new ContextoDivino.Posicao(p.f_82479_, p.f_82480_, p.f_82481_);
	}

	@Override
	public boolean chefe(ContextoDivino divino, UUID uuid) {
		Entity ent = entidade(divino, uuid);
		if (ent == null) return false;
		try {
			// If the boss service throws or fails to link, the entity type's BOSSES tag decides
			// instead.
			if (BossFightService.chefeDeEncontro(ent)) return true;
		} catch (RuntimeException | LinkageError e) {/* cai para a marca do tipo */}
		return ent.m_6095_().m_204039_(Tags.EntityTypes.BOSSES);
	}
}
