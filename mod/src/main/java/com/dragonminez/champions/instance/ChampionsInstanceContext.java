/*
 * Tracks which instance membership applies to code running on the current thread, plus a cheap
 * flag telling whether any instance exists. run, supply and enter push the membership resolved
 * from an entity onto a per-thread stack; current returns its top, or GLOBAL when the stack is
 * empty. Nested scopes shadow outer ones until popped. The set of active ids follows lifecycle
 * events, is rebuilt from ChampionsInstanceService at each server tick start and on server start,
 * and is emptied on stop.
 */
package com.dragonminez.champions.instance;

import com.dragonminez.champions.api.event.ChampionsInstanceEvent;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsInstanceContext {
	/**
	 * Per-thread, so a scope pushed on one thread never affects current() on another.
	 */
	private static final ThreadLocal<Deque<ChampionsInstanceMembership>> STACK = ThreadLocal.withInitial(ArrayDeque::new);
	private static final Set<String> ACTIVE_INSTANCES = ConcurrentHashMap.newKeySet();
	private static volatile boolean anyActiveInstance;

	private ChampionsInstanceContext() {
	}

	public static ChampionsInstanceMembership current() {
		ChampionsInstanceMembership value = STACK.get().peek();
		return value == null ? ChampionsInstanceMembership.GLOBAL : value;
	}

	public static void run(Entity source, Runnable action) {
		if (action == null) {
			return;
		}
		// The pop sits in finally so an exception inside the action cannot leave a stale scope on
		// the stack.
		push(ChampionsInstanceService.membership(source));
		try {
			action.run();
		} finally {
			pop();
		}
	}

	public static <T> T supply(Entity source, Supplier<T> action) {
		if (action == null) {
			return null;
		}
		push(ChampionsInstanceService.membership(source));
		try {
			return action.get();
		} finally {
			pop();
		}
	}

	/**
	 * Pair with exit only when this returns true. It pushes nothing when the membership is GLOBAL
	 * and no scope is open, since current() already yields GLOBAL then; inside an open scope
	 * GLOBAL is pushed to mask it.
	 */
	public static boolean enter(Entity source) {
		ChampionsInstanceMembership membership = ChampionsInstanceService.membership(source);
		if (membership == null) {
			membership = ChampionsInstanceMembership.GLOBAL;
		}
		Deque<ChampionsInstanceMembership> stack = STACK.get();
		if (membership == ChampionsInstanceMembership.GLOBAL && stack.isEmpty()) {
			return false;
		}
		stack.push(membership);
		return true;
	}

	public static void exit() {
		pop();
	}

	private static void push(ChampionsInstanceMembership membership) {
		STACK.get().push(membership == null ? ChampionsInstanceMembership.GLOBAL : membership);
	}

	private static void pop() {
		Deque<ChampionsInstanceMembership> values = STACK.get();
		// Popping an empty stack is ignored, so an unmatched exit does not throw.
		if (!values.isEmpty()) {
			values.pop();
		}
	}

	public static boolean anyActiveInstance() {
		return anyActiveInstance;
	}

	public static void resyncActiveInstances() {
		// Snapshot first, then retainAll followed by addAll makes the set equal to the live ids
		// without ever clearing it.
		Set<String> live = Set.copyOf(ChampionsInstanceService.instanceIds());
		ACTIVE_INSTANCES.retainAll(live);
		ACTIVE_INSTANCES.addAll(live);
		anyActiveInstance = !ACTIVE_INSTANCES.isEmpty();
	}

	/**
	 * receiveCanceled is set so cancelled lifecycle events still update the set.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void onInstanceLifecycle(ChampionsInstanceEvent event) {
		// Without an id the event cannot be applied directly, so the whole set is rebuilt; types
		// other than CREATED and DESTROYED change nothing.
		if (event.snapshot() == null || event.snapshot().id() == null) {
			resyncActiveInstances();
			return;
		}
		if (event.type() == ChampionsInstanceEvent.Type.CREATED) {
			ACTIVE_INSTANCES.add(event.snapshot().id());
			anyActiveInstance = true;
		} else if (event.type() == ChampionsInstanceEvent.Type.DESTROYED) {
			ACTIVE_INSTANCES.remove(event.snapshot().id());
			anyActiveInstance = !ACTIVE_INSTANCES.isEmpty();
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase == TickEvent.Phase.START) {
			// Recover from a missed lifecycle event.
			resyncActiveInstances();
		}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onServerStarted(ServerStartedEvent event) {
		resyncActiveInstances();
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		ACTIVE_INSTANCES.clear();
		anyActiveInstance = false;
	}
}
