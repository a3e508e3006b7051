package com.dragonminez.champions.invisivel;

import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.slf4j.Logger;

/**
 * Acesso REFLEXIVO ao rastreio por-entidade da engine (ChunkMap.TrackedEntity): le o seenBy, o alcance
 * efetivo e permite refazer (updatePlayer) ou desfazer (removePlayer) o par observador/alvo.
 *
 * Lazy e tolerante: se a reflexao falhar, pronto() fica false e a varredura fica desligada sem quebrar o resto.
 */
final class InvisivelRastreio {

    private static final Logger LOG = LogUtils.getLogger();

    private static boolean procurou;
    private static boolean pronto;

    private static Field entityMap;
    private static Field seenBy;
    private static Field viewDistance;
    private static Method updatePlayer;
    private static Method removePlayer;
    private static Method effectiveRange;

    private InvisivelRastreio() {}

    /**
     * The lookup runs only once: procurou is never reset, so a failure keeps the sweep off until
     * the class is reloaded. Synchronized so concurrent first calls don't race the fields.
     */
    static synchronized boolean pronto() {
        if (procurou) return pronto;
        procurou = true;
        try {
            entityMap = ObfuscationReflectionHelper.findField(ChunkMap.class, "f_140150_");
            viewDistance = ObfuscationReflectionHelper.findField(ChunkMap.class, "f_140126_");
            // The nested class is loaded by name and then passed to the helper lookups.
            Class<?> trackedCru = Class.forName("net.minecraft.server.level.ChunkMap$TrackedEntity");
            // Only narrows the generic type for the helper. No check happens at runtime.
            Class<Object> tracked = castar(trackedCru);
            seenBy = acessivel(ObfuscationReflectionHelper.findField(tracked, "f_140475_"));
            updatePlayer = ObfuscationReflectionHelper.findMethod(tracked, "m_140497_",
                    ServerPlayer.class);
            removePlayer = ObfuscationReflectionHelper.findMethod(tracked, "m_140485_",
                    ServerPlayer.class);
            effectiveRange = ObfuscationReflectionHelper.findMethod(tracked, "m_140496_");
            pronto = true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            pronto = false;
            LOG.warn("[Invisivel] rastreio por reflexão indisponível ({}): a varredura de pares presos fica desligada", e.toString());
        }
        return pronto;
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> castar(Class<?> c) {
        return (Class<T>) c;
    }

    private static Field acessivel(Field f) {
        f.setAccessible(true);
        return f;
    }

    /** O TrackedEntity da entidade no id dado, ou null (sem rastreio/reflexão). */
    static Object tracker(ServerLevel level, int idCache) {
        // The first call triggers the lazy reflective lookup.
        if (!pronto() || level == null) return null;
        try {
            Object map = entityMap.get(level.m_7726_().f_8325_); // ChunkMap.f_140150_ = Int2ObjectMap<TrackedEntity>
            // Null when the map is not the expected type or the id has no entry.
            return map instanceof Int2ObjectMap<?> m ? m.get(idCache) : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** A engine DIZ que este jogador enxerga o alvo? null se não soubermos ler. */
    static Boolean ve(Object tracker, ServerPlayer observador) {
        // Null means "unknown", distinct from false. Callers must handle all three states.
        if (tracker == null || observador == null || observador.f_8906_ == null) return null;
        try {
            Object vistos = seenBy.get(tracker); // Set<ServerPlayerConnection>
            // Membership is by connection object, so a player without a connection already
            // returned null above.
            return vistos instanceof Set<?> s ? s.contains(observador.f_8906_) : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** Alcance de rastreio (blocos): o menor entre o efetivo da entidade e a distancia de visao. -1 se indisponível. */
    static int alcance(ServerLevel level, Object tracker) {
        if (tracker == null || level == null) return -1;
        try {
            int efetivo = (Integer) effectiveRange.invoke(tracker);
            // The view distance is multiplied by 16 to give blocks. Example: 10 → 160, with an
            // effective range of 128 the result is 128.
            int global = viewDistance.getInt(level.m_7726_().f_8325_) * 16;
            return Math.min(efetivo, global);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return -1;
        }
    }

    /** Refaz a conta do gate para um par (a regra do jogo decide; remove de seenBy quando nao qualifica). */
    static boolean reavaliar(Object tracker, ServerPlayer observador) {
        if (tracker == null || observador == null) return false;
        try {
            // True only means the call went through, not that the pair ended up visible.
            updatePlayer.invoke(tracker, observador);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /** Desfaz o par chamando o removePlayer do rastreio. */
    static boolean desfazer(Object tracker, ServerPlayer observador) {
        if (tracker == null || observador == null) return false;
        try {
            // True only means the call went through.
            removePlayer.invoke(tracker, observador);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }
}
