/*
 * Caches reflective Field and Method lookups per class in ClassValue maps. A failed lookup is
 * stored as an empty Optional, so a miss is resolved once and then answered as null. Fields are
 * searched through declared fields up the superclass chain. Methods are matched only by name and
 * parameter count, first among public methods including inherited ones, then among declared
 * methods up the chain. When several overloads share a name and arity, whichever is met first is
 * returned.
 */
package com.dragonminez.champions.client;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

final class ChampionsNpcReflectionCache {
    private ChampionsNpcReflectionCache() {
    }

    static Field field(Class<?> owner, String name) {
        ConcurrentHashMap<String, Optional<Field>> fields = FIELDS.get(owner);
        // A plain get serves hits without going through computeIfAbsent. The resolve runs only on
        // a miss, and the cached Optional is never null.
        Optional<Field> cached = fields.get(name);
        if (cached == null) {
            cached = fields.computeIfAbsent(name, key -> Optional.ofNullable(resolveField(owner, key)));
        }
        return cached.orElse(null);
    }

    static Method method(Class<?> owner, String name, int arity) {
        ConcurrentHashMap<MethodKey, Optional<Method>> methods = METHODS.get(owner);
        MethodKey key = new MethodKey(name, arity);
        Optional<Method> cached = methods.get(key);
        if (cached == null) {
            cached = methods.computeIfAbsent(key, ignored -> Optional.ofNullable(resolveMethod(owner, name, arity)));
        }
        return cached.orElse(null);
    }

    private static Field resolveField(Class<?> owner, String name) {
        Class<?> type = owner;
        while (type != null) {
            try {
                return accessible(type.getDeclaredField(name));
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        return null;
    }

    /**
     * The order of getMethods and getDeclaredMethods is not specified by Java, so the overload
     * chosen among equal arities is not fixed.
     */
    private static Method resolveMethod(Class<?> owner, String name, int arity) {
        for (Method method : owner.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == arity) {
                return accessible(method);
            }
        }
        for (Class<?> type = owner; type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == arity) {
                    return accessible(method);
                }
            }
        }
        return null;
    }

    private static <T extends AccessibleObject> T accessible(T member) {
        try {
            // setAccessible can throw at runtime, for example when module rules deny access. The
            // member is still returned and cached.
            member.setAccessible(true);
        } catch (RuntimeException ignored) {
            // Access may be denied; the member is returned as it is.
        }
        return member;
    }

    private record MethodKey(String name, int arity) {
    }

    /**
     * ClassValue ties each class's map to that class, so one lookup table exists per owner class.
     */
    private static final ClassValue<ConcurrentHashMap<String, Optional<Field>>> FIELDS = new ClassValue<>() {
        @Override
        protected ConcurrentHashMap<String, Optional<Field>> computeValue(Class<?> type) {
            return new ConcurrentHashMap<>();
        }
    };

    private static final ClassValue<ConcurrentHashMap<MethodKey, Optional<Method>>> METHODS = new ClassValue<>() {
        @Override
        protected ConcurrentHashMap<MethodKey, Optional<Method>> computeValue(Class<?> type) {
            return new ConcurrentHashMap<>();
        }
    };
}
