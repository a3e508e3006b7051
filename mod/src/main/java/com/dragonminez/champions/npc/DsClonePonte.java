package com.dragonminez.champions.npc;

import com.dragonminez.common.numeric.ChampionsExactHealthData;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Bridge to CustomNPCs clones built entirely on reflection. The public entry points return null,
 * false, -1 or "" on failure instead of throwing.
 */
public final class DsClonePonte {
    private DsClonePonte() {}

    // Combat profile read from a CustomNPCs clone (tabs 0..15).
    public record Perfil(
            String nome, String modelo, String textura,
            BigDecimal vida, BigDecimal golpe, BigDecimal danoKi, BigDecimal defesa,
            BigDecimal poder, @Nullable BigDecimal postura, double velocidade, int tierIa,
            String golpesKi, BigDecimal vidaAtributo) {}

    // Answers whether a clone with the given name exists in the given tab.
    interface Sonda {
        boolean existe(@Nullable ServerLevel level, int aba, String nome);
    }

    // When enabled, the boss health may come from the clone's saved exact health instead of its health attribute.
    static final boolean VIDA_EXATA = !"false".equalsIgnoreCase(
            System.getProperty("dmz.desafios.vidaExataDoClone", "true"));

    /**
     * CACHE and EXATOS are keyed "tab|name"; ABAS is keyed by the bare name. esquecer clears all
     * three, so tab lookups, misses included, are redone after it.
     */
    private static final Map<String, Perfil> CACHE = new LinkedHashMap<>();
    private static final Map<String, Integer> ABAS = new LinkedHashMap<>();
    private static final Map<String, String> EXATOS = new LinkedHashMap<>();
    /**
     * Not final, so the probe can be replaced. The default ignores the level and asks the clone
     * controller directly.
     */
    static Sonda sonda = (level, aba, nome) -> temClone(aba, nome);

    /** Clears the cached profiles, resolved exact names and tab lookups. */
    public static synchronized void esquecer() { CACHE.clear(); EXATOS.clear(); ABAS.clear(); }

    /**
     * Exact name under which the clone is registered in tab {@code aba}, or {@code ""} if it isn't there.
     */
    public static String resolver(ServerLevel level, int aba, String nome) {
        if (level == null) return "";
        return exato(level, aba, nome);
    }

    /** Tries the name variants against the probe and caches the first match. */
    static synchronized String exato(@Nullable ServerLevel level, int aba, String nome) {
        if (nome == null || nome.isBlank()) return "";
        // Only hits are cached. A miss is retried on every call, so a clone added later is still
        // found.
        String chave = aba + "|" + nome;
        String ja = EXATOS.get(chave);
        if (ja != null) return ja;
        for (String c : candidatos(nome)) {
            if (sonda.existe(level, aba, c)) {
                EXATOS.put(chave, c);
                return c;
            }
        }
        return "";
    }

    /**
     * Profile of the clone in tab {@code aba}, read from a temporary copy of the clone entity and cached
     * per tab and name. {@code null} if there is no clone or it can't be read.
     */
    @Nullable
    public static synchronized Perfil perfil(ServerLevel level, int aba, String nome) {
        if (level == null || nome == null || nome.isBlank()) return null;
        String chave = aba + "|" + nome;
        // A cached profile is returned unchanged until esquecer, even if the clone has been edited
        // since.
        Perfil p = CACHE.get(chave);
        if (p != null) return p;
        String exato = resolver(level, aba, nome);
        if (exato.isEmpty()) return null;
        // The temporary entity is discarded in finally on every path after this point, including a
        // null snapshot.
        Entity ent = modelo(level, aba, exato);
        if (ent == null) return null;
        try {
            ChampionsNpcProfile s = CustomNpcReflection.snapshot(ent);
            if (s == null) return null;
            BigDecimal atributo = BigDecimal.valueOf(s.health());
            // With VIDA_EXATA off, the saved exact health is not read at all.
            BigDecimal vida = vidaDoChefe(atributo,
                    VIDA_EXATA ? vidaExataSalva(ent) : null, VIDA_EXATA);
            // vidaDoChefe returns the same instance when the attribute is kept
            if (vida != atributo) {
                LogUtils.getLogger().info(
                        "[Desafios] clone '{}' (aba {}): vida do chefe = vida exata do clone {} (o atributo dava {})",
                        exato, aba, vida.toPlainString(), atributo.toPlainString());
            }
            // postura is always null here. vidaAtributo keeps the attribute value even when vida
            // comes from exact health.
            p = new Perfil(exato, s.model(), s.texture(), vida,
                    BigDecimal.valueOf(s.meleeDamage()), BigDecimal.valueOf(s.kiDamage()),
                    BigDecimal.valueOf(s.defense()), BigDecimal.valueOf(s.battlePower()),
                    null, s.movementSpeed(), s.aiTier(), s.kiMoves(),
                    atributo);
            CACHE.put(chave, p);
            return p;
        } finally {
            ent.m_146870_();
        }
    }

    /**
     * Boss health: the exact health when enabled, positive and above the attribute; otherwise the attribute.
     */
    static BigDecimal vidaDoChefe(BigDecimal atributo, @Nullable BigDecimal exata, boolean ligado) {
        // With attribute 300: exact 5000 gives 5000, exact 200 gives 300, and exact 0, negative or
        // null gives 300. A null attribute with a positive exact value returns the exact value.
        if (!ligado || exata == null || exata.signum() <= 0) return atributo;
        if (atributo != null && exata.compareTo(atributo) <= 0) return atributo;
        return exata;
    }

    /**
     * Maximum exact health of the entity if it was loaded from NBT, otherwise {@code null}.
     */
    @Nullable
    static BigDecimal vidaExataSalva(@Nullable Entity e) {
        if (!(e instanceof LivingEntity vivo)) return null;
        try {
            if (!ChampionsExactHealthService.isManaged(vivo)) return null;
            ChampionsExactHealthData d = ChampionsExactHealthService.data(vivo);
            // Only a maximum that was initialised and loaded from NBT counts as saved.
            return d != null && d.initialized() && d.loadedFromNbt() ? d.maximum() : null;
        } catch (RuntimeException | LinkageError erro) {
            return null;
        }
    }

    /**
     * Spawns the clone of the tab through the CustomNPCs clone controller. {@code null} on any failure.
     */
    @Nullable
    public static LivingEntity spawnar(ServerLevel level, int aba, String nome, double x, double y, double z) {
        if (level == null || nome == null || nome.isBlank() || !CustomNpcReflection.available()) return null;
        String exato = resolver(level, aba, nome);
        if (exato.isEmpty()) return null;
        try {
            Class<?> serverClone = Class.forName("noppes.npcs.controllers.ServerCloneController");
            Object instancia = serverClone.getField("Instance").get(null);
            if (instancia == null) return null;
            Class<?> apiClass = Class.forName("noppes.npcs.api.NpcAPI");
            Object api = metodo(apiClass, "Instance", 0).invoke(null);
            Object mundo = mundoCnpc(api, level);
            if (mundo == null) return null;
            // spawn is matched by arity 6; the arguments go in as x, y, z, tab, exact name, world.
            Object wrapper = metodo(instancia.getClass(), "spawn", 6)
                    .invoke(instancia, x, y, z, aba, exato, mundo);
            if (wrapper == null) return null;
            Object mc = metodo(wrapper.getClass(), "getMCEntity", 0).invoke(wrapper);
            if (!(mc instanceof LivingEntity post)) {
                // Not a living entity: despawn the wrapper and give up.
                try { metodo(wrapper.getClass(), "despawn", 0).invoke(wrapper); }
                catch (ReflectiveOperationException | RuntimeException ignorado) {
                }
                return null;
            }
            // Best-effort respawn settings; failures leave the clone's own settings.
            try {
                // Respawn type 0 and time 60 are passed to the clone's stats as given.
                Object estado = metodo(wrapper.getClass(), "getStats", 0).invoke(wrapper);
                if (estado != null) {
                    metodo(estado.getClass(), "setRespawnType", 1).invoke(estado, 0);
                    metodo(estado.getClass(), "setRespawnTime", 1).invoke(estado, 60);
                }
            } catch (ReflectiveOperationException | RuntimeException ignorado) {
            }
            return post;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError erro) {
            LogUtils.getLogger().warn(
                    "[Desafios] clone '{}' (aba {}) não nasceu: {}", nome, aba, erro.toString());
            return null;
        }
    }

    /**
     * First tab (0..15) holding a clone with this name, or {@code -1}. Results, including misses, are cached.
     */
    public static synchronized int acharAba(ServerLevel level, String nome) {
        if (level == null || nome == null) return -1;
        Integer cacheada = ABAS.get(nome);
        if (cacheada != null) return cacheada;
        // Tabs are scanned from 0 upward, so the lowest matching tab wins when a name exists in
        // several.
        for (int aba = 0; aba <= 15; aba++) {
            if (!resolver(level, aba, nome).isEmpty()) {
                ABAS.put(nome, aba);
                return aba;
            }
        }
        ABAS.put(nome, -1);
        return -1;
    }

    /** Whether CustomNPCs reports the entity as killed; {@code false} on any error. */
    public static boolean morto(Entity e) {
        try {
            // Only RuntimeException is caught here, unlike the other reflective paths.
            return e != null && CustomNpcReflection.isKilled(e);
        } catch (RuntimeException infeliz) {
            return false;
        }
    }

    /** Discards the entity if it is still present. */
    public static void retirar(Entity e) {
        if (e != null && !e.m_213877_()) e.m_146870_();
    }

    /**
     * Multiplies the CustomNPCs display size by {@code fator}, clamped to 1..30. {@code false} on any failure.
     */
    public static boolean escala(Entity e, double fator) {
        // !(fator > 0) also rejects NaN.
        if (e == null || !CustomNpcReflection.isCustomNpc(e) || !(fator > 0D)) return false;
        try {
            Class<?> apiClass = Class.forName("noppes.npcs.api.NpcAPI");
            Object api = metodo(apiClass, "Instance", 0).invoke(null);
            Object w = metodo(api.getClass(), "getIEntity", 1).invoke(api, e);
            if (w == null) return false;
            Object display = metodo(w.getClass(), "getDisplay", 0).invoke(w);
            if (display == null) return false;
            int atual = 5; // fallback when the current size can't be read
            try {
                atual = ((Number) metodo(display.getClass(), "getSize", 0).invoke(display)).intValue();
            } catch (ReflectiveOperationException | RuntimeException ignorado) {
            }
            // Size 5 times 2.5 gives 12.5, which rounds to 13. Size 5 times 10 gives 50, clamped
            // to 30. A factor that rounds the size to 0 is raised to 1.
            int novo = (int) Math.round(atual * fator);
            metodo(display.getClass(), "setSize", 1).invoke(display, Math.max(1, Math.min(30, novo)));
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError erro) {
            return false;
        }
    }

    /** CustomNPCs world wrapper for the level, via the {@code getIWorld} overload that accepts it. */
    @Nullable
    private static Object mundoCnpc(Object api, ServerLevel level) throws ReflectiveOperationException {
        // Picks the first getIWorld whose single parameter accepts this level. The order from
        // getMethods is unspecified if several overloads match.
        for (Method m : api.getClass().getMethods()) {
            if (m.getName().equals("getIWorld") && m.getParameterCount() == 1
                    && m.getParameterTypes()[0].isInstance(level)) {
                return m.invoke(api, level);
            }
        }
        return null;
    }

    /**
     * Whether a clone named {@code nome} exists in tab {@code aba}; {@code false} on any failure.
     */
    static boolean temClone(int aba, String nome) {
        // The tab range 0..15 is enforced here, so out-of-range tabs never reach the controller.
        if (nome == null || nome.isEmpty() || aba < 0 || aba > 15 || !CustomNpcReflection.available()) {
            return false;
        }
        try {
            Class<?> serverClone = Class.forName("noppes.npcs.controllers.ServerCloneController");
            Object instancia = serverClone.getField("Instance").get(null);
            // Boolean.TRUE.equals treats a null or non-Boolean result as false.
            return instancia != null
                    && Boolean.TRUE.equals(metodo(instancia.getClass(), "hasClone", 2)
                    .invoke(instancia, aba, nome));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError erro) {
            return false;
        }
    }

    /**
     * Entity created from the stored clone, not added to the world; {@code null} if it can't be read.
     */
    @Nullable
    private static Entity modelo(ServerLevel level, int aba, String nome) {
        if (level == null || !temClone(aba, nome)) return null;
        try {
            Class<?> serverClone = Class.forName("noppes.npcs.controllers.ServerCloneController");
            Object instancia = serverClone.getField("Instance").get(null);
            Object api = metodo(Class.forName("noppes.npcs.api.NpcAPI"), "Instance", 0).invoke(null);
            Object mundo = instancia == null || api == null ? null : mundoCnpc(api, level);
            if (mundo == null) return null;
            // get is matched by arity 3 and called with tab, name and world.
            Object w = metodo(instancia.getClass(), "get", 3).invoke(instancia, aba, nome, mundo);
            Object mc = w == null ? null : metodo(w.getClass(), "getMCEntity", 0).invoke(w);
            return mc instanceof Entity e ? e : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError erro) {
            LogUtils.getLogger().warn(
                    "[Desafios] clone '{}' (aba {}) não pôde ser lido: {}", nome, aba, erro.toString());
            return null;
        }
    }

    /**
     * Finds a method by name and arity: public methods first, then declared ones up the class hierarchy
     * (made accessible).
     */
    private static Method metodo(Class<?> classe, String nome, int aridade) throws NoSuchMethodException {
        // Matching uses name and arity only. If overloads share an arity, whichever comes first is
        // used.
        for (Method m : classe.getMethods()) {
            if (m.getName().equals(nome) && m.getParameterCount() == aridade) return m;
        }
        // Falls back to declared methods up the superclass chain and makes them accessible.
        // Interfaces are not searched here.
        for (Class<?> c = classe; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(nome) && m.getParameterCount() == aridade) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        throw new NoSuchMethodException(nome + "/" + aridade);
    }

    /** Name variants tried in order: as given, trimmed, collapsed whitespace, lower case, trailing space. */
    private static String[] candidatos(String nome) {
        // For "  Big  Ape " the candidates are the input itself, "Big  Ape", "Big Ape", "big ape",
        // "Big  Ape " and "Big Ape ". Duplicates are possible and just probed twice.
        String t = nome.trim();
        String colapsado = t.replaceAll("\\s+", " ");
        return new String[] {nome, t, colapsado, colapsado.toLowerCase(Locale.ROOT), t + " ", colapsado + " "};
    }

}
