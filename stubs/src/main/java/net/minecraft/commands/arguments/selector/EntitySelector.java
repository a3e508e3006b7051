// Stand-in for the game (Minecraft): a parsed entity selector: @s, @p, @a, @r, @e, a player name or a UUID, with the
// options limit, sort, distance, type, name and tag; resolved against the command's source.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntitySelector {
	public enum Kind {
		SELF,
		NEAREST_PLAYER,
		ALL_PLAYERS,
		RANDOM_PLAYER,
		ALL_ENTITIES,
		NAME,
		UUID
	}

	private final Kind kind;
	private final String value;
	private int maxResults;
	private final boolean includesEntities;
	/** The options' tests and order; a sort of null keeps each kind's own. */
	private java.util.function.Predicate<Entity> filter = e -> true;
	private double minDistance = 0.0;
	private double maxDistance = Double.MAX_VALUE;
	private String sort;

	/** Stand-in use: the selector with its options: tests, distance range, order and limit (0 keeps the kind's). */
	public EntitySelector withOptions(java.util.function.Predicate<Entity> filter, double minDistance, double maxDistance, String sort, int limit) {
		this.filter = filter;
		this.minDistance = minDistance;
		this.maxDistance = maxDistance;
		this.sort = sort;
		if (limit > 0) this.maxResults = limit;
		return this;
	}

	/** The entities that pass the options, in the order asked (their own kind's if none), up to the limit. */
	private <T extends Entity> List<T> select(CommandSourceStack source, List<T> found, String kindSort) {
		Vec3 at = source.m_81371_();
		List<T> out = new ArrayList<>();
		for (T e : found) {
			double d = Math.sqrt(e.m_20238_(at));
			boolean measured = minDistance > 0.0 || maxDistance < Double.MAX_VALUE;
			if (filter.test(e) && (!measured || e.m_9236_() == source.m_81372_() && d >= minDistance && d <= maxDistance)) out.add(e);
		}
		String order = sort != null ? sort : kindSort;
		if (order.equals("nearest")) out.sort(Comparator.comparingDouble(e -> e.m_20238_(at)));
		else if (order.equals("furthest")) out.sort(Comparator.comparingDouble(e -> -e.m_20238_(at)));
		else if (order.equals("random")) Collections.shuffle(out);
		return out.size() > maxResults ? new ArrayList<>(out.subList(0, maxResults)) : out;
	}

	public EntitySelector(Kind kind, String value, int maxResults, boolean includesEntities) {
		this.kind = kind;
		this.value = value;
		this.maxResults = maxResults;
		this.includesEntities = includesEntities;
	}

	public int m_121138_() {
		return maxResults;
	}

	public Entity m_121139_(CommandSourceStack source) throws CommandSyntaxException {
		List<? extends Entity> found = m_121160_(source);
		if (found.isEmpty()) throw EntityArgument.f_91439_.create();
		if (found.size() > 1) throw EntityArgument.f_91436_.create();
		return found.get(0);
	}

	/**
	 * Unlike the game, which first checks that a source below permission level 2 uses no
	 * @-selector and throws if it does (here and in the player lookup), this stub never checks
	 * permissions.
	 */
	public List<? extends Entity> m_121160_(CommandSourceStack source) throws CommandSyntaxException {
		if (!includesEntities) return m_121166_(source);
		switch (kind) {
			case UUID: {
				// The UUID text is parsed on each call, so a malformed one throws
				// IllegalArgumentException here; in the game a string that is not a UUID is taken
				// as a player name when the selector is read, so this cannot happen there.
				UUID id = java.util.UUID.fromString(value);
				for (ServerLevel level : source.m_81377_().m_129785_()) {
					Entity e = level.m_8791_(id);
					if (e != null) return List.of(e);
				}
				return List.of();
			}
			case ALL_ENTITIES: {
				List<Entity> all = new ArrayList<>();
				for (ServerLevel level : source.m_81377_().m_129785_()) level.m_8583_().forEach(all::add);
				return select(source, all, "arbitrary");
			}
			case SELF:
				return select(source, source.m_81373_() == null ? List.of() : List.of(source.m_81373_()), "arbitrary");
			default:
				return m_121166_(source);
		}
	}

	public ServerPlayer m_121163_(CommandSourceStack source) throws CommandSyntaxException {
		List<ServerPlayer> found = m_121166_(source);
		if (found.size() != 1) throw EntityArgument.f_91440_.create();
		return found.get(0);
	}

	public List<ServerPlayer> m_121166_(CommandSourceStack source) throws CommandSyntaxException {
		List<ServerPlayer> online = source.m_81377_().m_6846_().m_11314_();
		switch (kind) {
			case SELF:
				return select(source, source.m_81373_() instanceof ServerPlayer p ? List.of(p) : List.of(), "arbitrary");
			case NAME: {
				ServerPlayer p = source.m_81377_().m_6846_().m_11255_(value);
				return p == null ? List.of() : List.of(p);
			}
			case UUID: {
				ServerPlayer p = source.m_81377_().m_6846_().m_11259_(java.util.UUID.fromString(value));
				return p == null ? List.of() : List.of(p);
			}
			case NEAREST_PLAYER:
				return select(source, online.stream().filter(p -> p.m_9236_() == source.m_81372_()).toList(), "nearest");
			case RANDOM_PLAYER:
				return select(source, online, "random");
			default:
				return select(source, online, "arbitrary");
		}
	}

	@Override
	public String toString() {
		return kind + (value == null ? "" : "(" + value + ")");
	}
}
