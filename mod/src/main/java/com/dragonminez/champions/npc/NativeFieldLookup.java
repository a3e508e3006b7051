package com.dragonminez.champions.npc;

import java.lang.reflect.Field;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds a named field on a class or its nearest superclass that declares it, makes it accessible,
 * and caches the outcome, misses included, in a per-class map held by a ClassValue.
 */
final class NativeFieldLookup {
    private static final ClassValue<ConcurrentHashMap<String, Optional<Field>>> FIELDS =
            new ClassValue<>() {
                @Override
                protected ConcurrentHashMap<String, Optional<Field>> computeValue(Class<?> type) {
                    return new ConcurrentHashMap<>();
                }
            };

    private NativeFieldLookup() {}

    static Field find(Class<?> owner, String name) throws NoSuchFieldException {
        ConcurrentHashMap<String, Optional<Field>> fields = FIELDS.get(owner);
        Optional<Field> cached = fields.get(name);
        // A plain get first skips computeIfAbsent for cached entries; a cached empty Optional
        // makes repeated misses throw without scanning again.
        if (cached == null) cached = fields.computeIfAbsent(name, key -> resolve(owner, key));
        Field field = cached.orElse(null);
        if (field == null) throw new NoSuchFieldException(name);
        return field;
    }

    private static Optional<Field> resolve(Class<?> owner, String name) {
        // Walks upward from owner, so a subclass field hides a superclass field of the same name.
        for (Class<?> type = owner; type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return Optional.of(field);
            } catch (NoSuchFieldException ignored) {
                // Keep searching the superclass chain.
            }
        }
        return Optional.empty();
    }
}
