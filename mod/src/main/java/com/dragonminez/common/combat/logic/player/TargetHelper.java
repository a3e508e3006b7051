package com.dragonminez.common.combat.logic.player;

import com.dragonminez.common.combat.util.CombatGeometry;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.quest.PartyManager;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

/**
 * Who a player may strike: how the player stands toward an entity, and whether an entity is in
 * reach and in view.
 */
public final class TargetHelper {

	/** How a player stands toward an entity. */
	public enum Relation {
		/** Fights the player: monsters, mobs hunting the player, players open to PvP. */
		HOSTILE,
		/** Neither side: animals, villagers, masters, players while PvP is off. */
		NEUTRAL,
		/** On the player's side: the player, team mates, party members, the player's pets. */
		FRIENDLY
	}

	private TargetHelper() {
	}

	/** The entity by id in the level, or the part of a multi-part body with that id; null if neither. */
	public static Entity getEntityOrPart(Level level, int id) {
		if (level == null) return null;
		Entity entity = level.m_6815_(id);
		if (entity != null) return entity;
		for (PartEntity<?> part : level.getPartEntities()) {
			if (part.m_19879_() == id) return part;
		}
		return null;
	}

	/** The body a hit on {@code entity} lands on: the parent of a part, else the entity itself. */
	public static Entity resolveHittable(Entity entity) {
		Entity current = entity;
		// Parts of parts resolve to the outermost body; the depth bound guards against a loop.
		for (int depth = 0; depth < 8 && current instanceof PartEntity<?> part && part.getParent() != null; depth++) {
			current = part.getParent();
		}
		return current;
	}

	/** How {@code player} stands toward {@code target} (a part counts as its body). */
	public static Relation getRelation(Player player, Entity target) {
		Entity body = resolveHittable(target);
		if (player == null || body == null) return Relation.NEUTRAL;
		if (body == player || player.m_7307_(body)) return Relation.FRIENDLY;
		if (body instanceof OwnableEntity owned) {
			UUID owner = owned.m_21805_();
			if (owner != null && owner.equals(player.m_20148_())) return Relation.FRIENDLY;
		}
		if (body instanceof Player other) {
			if (PartyManager.areInSameParty(player, other)) return Relation.FRIENDLY;
			// The server's PvP switch counts where there is a server (the client knows none).
			boolean pvp = player.m_20194_() == null || player.m_20194_().m_129799_();
			return pvp && player.m_7099_(other) ? Relation.HOSTILE : Relation.NEUTRAL;
		}
		if (body instanceof DBSagasEntity npc && player instanceof ServerPlayer server && npc.isQuestTeammate(server)) {
			return Relation.FRIENDLY;
		}
		if (body instanceof Enemy) return Relation.HOSTILE;
		if (body instanceof Mob mob && mob.m_5448_() == player) return Relation.HOSTILE;
		return Relation.NEUTRAL;
	}

	/**
	 * Whether {@code player} may strike {@code target} now: a living body in the same level, not
	 * friendly (a player only when hostile), its nearest box point within {@code range} of the
	 * player's eyes, and in the player's line of sight.
	 */
	public static boolean canAttack(Player player, Entity target, double range) {
		if (player == null || target == null || !(range >= 0.0D)) return false;
		Entity body = resolveHittable(target);
		if (body == null || body == player || !body.m_6084_() || body.m_5833_()) return false;
		if (player.m_9236_() != target.m_9236_()) return false;
		Relation relation = getRelation(player, body);
		if (relation == Relation.FRIENDLY) return false;
		if (body instanceof Player && relation != Relation.HOSTILE) return false;
		if (!inReach(player, target, range)) return false;
		return CombatGeometry.hasLineOfSight(player, target);
	}

	/** Whether the nearest point of the target's (nearest-copy) box lies within range of the eyes. */
	private static boolean inReach(Player player, Entity target, double range) {
		Vec3 eye = player.m_146892_();
		AABB box = CombatGeometry.box(player, eye, target.m_20191_());
		double dx = Math.max(Math.max(box.f_82288_ - eye.f_82479_, 0.0D), eye.f_82479_ - box.f_82291_);
		double dy = Math.max(Math.max(box.f_82289_ - eye.f_82480_, 0.0D), eye.f_82480_ - box.f_82292_);
		double dz = Math.max(Math.max(box.f_82290_ - eye.f_82481_, 0.0D), eye.f_82481_ - box.f_82293_);
		return dx * dx + dy * dy + dz * dz <= range * range;
	}
}
