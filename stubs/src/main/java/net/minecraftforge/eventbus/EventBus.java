// Stand-in for Forge's event bus: listeners chosen by the event's class and supertypes (generic events also by their
// type argument), called in priority order, skipping cancelled events unless they ask for them.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {

	private static final AtomicLong ORDER = new AtomicLong();
	private static final Pattern CAST_TARGET = Pattern.compile("cannot be cast to (?:class )?([\\w.$]+)");

	private final String name;
	private final List<Listener> listeners = new CopyOnWriteArrayList<>();
	private final Map<Class<?>, List<Listener>> byClass = new ConcurrentHashMap<>();
	private final Set<Object> registered = Collections.newSetFromMap(new IdentityHashMap<>());

	public EventBus(String name) {
		this.name = name;
	}

	public String name() {
		return name;
	}

	/** One listener: what it listens to, in which order, and how it is called. */
	private static final class Listener {
		final Object owner;
		volatile Class<?> eventType;
		final boolean typeKnown;
		final Type genericFilter;
		final EventPriority priority;
		final boolean receiveCanceled;
		final Consumer<Event> call;
		final long order = ORDER.incrementAndGet();
		final Map<Class<?>, Boolean> accepts = new ConcurrentHashMap<>();

		Listener(Object owner, Class<?> eventType, boolean typeKnown, Type genericFilter, EventPriority priority,
				boolean receiveCanceled, Consumer<Event> call) {
			this.owner = owner;
			this.eventType = eventType;
			this.typeKnown = typeKnown;
			this.genericFilter = genericFilter;
			this.priority = priority;
			this.receiveCanceled = receiveCanceled;
			this.call = call;
		}
	}

	/** Registering the same class or object again adds nothing. */
	@Override
	public synchronized void register(Object target) {
		if (!registered.add(target)) return;
		if (target instanceof Class<?> cls) {
			for (Method m : cls.getMethods()) {
				if (Modifier.isStatic(m.getModifiers()) && m.isAnnotationPresent(SubscribeEvent.class)) {
					addMethod(target, null, m);
				}
			}
		} else {
			for (Method m : target.getClass().getMethods()) {
				if (!Modifier.isStatic(m.getModifiers()) && m.isAnnotationPresent(SubscribeEvent.class)) {
					addMethod(target, target, m);
				}
			}
		}
	}

	private void addMethod(Object owner, Object instance, Method m) {
		Class<?>[] params = m.getParameterTypes();
		if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
			throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent annotation, but takes "
					+ params.length + " arguments; it must take exactly one argument, a subtype of Event");
		}
		Type filter = null;
		if (GenericEvent.class.isAssignableFrom(params[0])) {
			Type p = m.getGenericParameterTypes()[0];
			if (p instanceof ParameterizedType pt) {
				Type arg = pt.getActualTypeArguments()[0];
				if (arg instanceof ParameterizedType apt) arg = apt.getRawType();
				if (arg instanceof Class<?>) filter = arg;
			}
		}
		try {
			m.setAccessible(true);
		} catch (RuntimeException ignored) {
			// public member of an accessible class: callable as is
		}
		SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
		add(new Listener(owner, params[0], true, filter, sub.priority(), sub.receiveCanceled(), event -> {
			try {
				m.invoke(instance, event);
			} catch (InvocationTargetException e) {
				throw rethrow(e.getCause());
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}));
	}

	private static RuntimeException rethrow(Throwable t) {
		if (t instanceof RuntimeException r) throw r;
		if (t instanceof Error err) throw err;
		return new RuntimeException(t);
	}

	private void add(Listener l) {
		listeners.add(l);
		byClass.clear();
	}

	@SuppressWarnings("unchecked")
	private void addConsumer(EventPriority priority, boolean receiveCancelled, Class<?> eventType,
			Type filter, Consumer<?> consumer) {
		// Forge works out a plain lambda's event type from its generic signature when the lambda
		// is added, and refuses one it cannot resolve. This stub files such a listener under Event
		// with typeKnown false, and callUntyped learns its real type when events are posted.
		Consumer<Event> call = e -> ((Consumer<Event>) consumer).accept(e);
		add(new Listener(consumer, eventType == null ? Event.class : eventType, eventType != null, filter, priority,
				receiveCancelled, call));
	}

	@Override
	public <T extends Event> void addListener(Consumer<T> consumer) {
		addConsumer(EventPriority.NORMAL, false, null, null, consumer);
	}

	@Override
	public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
		addConsumer(priority, false, null, null, consumer);
	}

	@Override
	public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType,
			Consumer<? super T> consumer) {
		addConsumer(priority, receiveCancelled, eventType, null, consumer);
	}

	@Override
	public synchronized void unregister(Object object) {
		registered.remove(object);
		if (listeners.removeIf(l -> l.owner == object)) byClass.clear();
	}

	private List<Listener> listenersFor(Class<?> eventClass) {
		return byClass.computeIfAbsent(eventClass, c -> {
			List<Listener> found = new ArrayList<>();
			for (Listener l : listeners) {
				if (l.eventType.isAssignableFrom(c)) found.add(l);
			}
			found.sort(Comparator.<Listener>comparingInt(l -> l.priority.ordinal()).thenComparingLong(l -> l.order));
			return found;
		});
	}

	@Override
	public boolean post(Event event) {
		Class<?> eventClass = event.getClass();
		for (Listener l : listenersFor(eventClass)) {
			if (l.genericFilter != null && (!(event instanceof GenericEvent<?> g) || !l.genericFilter.equals(g.getGenericType()))) {
				continue;
			}
			if (event.isCanceled() && !l.receiveCanceled) continue;
			if (!l.eventType.isAssignableFrom(eventClass)) continue;
			if (l.typeKnown) {
				l.call.accept(event);
			} else {
				callUntyped(l, event, eventClass);
			}
		}
		return event.isCancelable() && event.isCanceled();
	}

	/**
	 * A listener added as a plain lambda or method reference: its event type is learnt from the cast the lambda makes
	 * on its argument, the first time an event of another type reaches it.
	 */
	private void callUntyped(Listener l, Event event, Class<?> eventClass) {
		Boolean known = l.accepts.get(eventClass);
		if (Boolean.FALSE.equals(known)) return;
		if (Boolean.TRUE.equals(known)) {
			l.call.accept(event);
			return;
		}
		try {
			l.call.accept(event);
			l.accepts.put(eventClass, Boolean.TRUE);
		} catch (ClassCastException e) {
			StackTraceElement[] trace = e.getStackTrace();
			boolean atEntry = trace.length > 0 && (trace[0].getClassName().startsWith(EventBus.class.getName())
					|| trace[0].getClassName().contains("$$Lambda"));
			if (!atEntry) throw e;
			l.accepts.put(eventClass, Boolean.FALSE);
			Matcher m = e.getMessage() == null ? null : CAST_TARGET.matcher(e.getMessage());
			if (m != null && m.find()) {
				try {
					ClassLoader loader = l.owner.getClass().getClassLoader();
					Class<?> target = Class.forName(m.group(1), false, loader != null ? loader : EventBus.class.getClassLoader());
					if (Event.class.isAssignableFrom(target)) {
						l.eventType = target;
						byClass.clear();
					}
				} catch (ClassNotFoundException | LinkageError ignored) {
					// stays a listener that tries each new event class once
				}
			}
		}
	}

	/**
	 * The body is empty, so this bus always dispatches. A Forge bus that is built to start shut
	 * down ignores posts until start is called.
	 */
	@Override
	public void start() {
	}

	@Override
	public String toString() {
		return "EventBus[" + name + "]";
	}
}
