/*
 * A static registry that content code fills with encounter factories, elite affixes, mutators,
 * boons, gifts and power-ups, each keyed by its type or id string, plus a single boss factory.
 * Lookups return null for a null or unknown key. The collection getters return immutable copies,
 * so later registrations do not change a list already handed out. Map access goes through
 * synchronized static methods on the class lock. The boss factory is the exception: it sits in a
 * volatile field that is read and written without locking.
 */
package com.dragonminez.champions.desafios.servidor.nucleo;

import com.dragonminez.champions.npc.DsClonePonte;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class RegistroConteudo {

    private RegistroConteudo() { }

    @FunctionalInterface
    public interface FabricaChefe {

        /**
         * May return null and receives a possibly null perfil.
         */
        @Nullable
        LivingEntity criar(SalaCtx cena, String chefeRef, String fase,
                           @Nullable DsClonePonte.Perfil perfil, Vec3 pos);
    }

    /**
     * Holds suppliers rather than instances, so novoEncontro builds a fresh Encontro on every
     * call.
     */
    private static final Map<String, Supplier<Encontro>> ENCONTROS = new LinkedHashMap<>();
    private static final Map<String, Afixo> AFIXOS = new LinkedHashMap<>();
    private static final Map<String, Mutador> MUTADORES = new LinkedHashMap<>();
    private static final Map<String, Bencao> BENCAOS = new LinkedHashMap<>();
    /**
     * Gifts share the Bencao contract but live in their own map, so a gift and a boon can use the
     * same id without clashing.
     */
    private static final Map<String, Bencao> DADIVAS = new LinkedHashMap<>();
    private static final Map<String, PowerUp> POWERUPS = new LinkedHashMap<>();
    private static volatile FabricaChefe fabrica;

    /**
     * A null type or null supplier is ignored. Registering an existing type again replaces its
     * supplier but keeps the original position in iteration order.
     */
    public static synchronized void encontro(String tipo, Supplier<Encontro> f) {
        if (tipo != null && f != null) ENCONTROS.put(tipo, f);
    }

    public static synchronized void afixo(Afixo a) {
        // Keyed by the id reported when registered; a later entry with the same id replaces this
        // one in place.
        if (a != null) AFIXOS.put(a.id(), a);
    }

    public static synchronized void mutador(Mutador m) {
        if (m != null) MUTADORES.put(m.id(), m);
    }

    public static synchronized void bencao(Bencao b) {
        if (b != null) BENCAOS.put(b.id(), b);
    }

    public static synchronized void powerUp(PowerUp p) {
        if (p != null) POWERUPS.put(p.id(), p);
    }

    public static synchronized void dadiva(Bencao d) {
        if (d != null) DADIVAS.put(d.id(), d);
    }

    /**
     * Not synchronized. Because the field is volatile, other threads see the new factory, and
     * passing null clears it.
     */
    public static void fabricaChefe(FabricaChefe f) { fabrica = f; }

    @Nullable
    public static synchronized Encontro novoEncontro(String tipo) {
        Supplier<Encontro> f = tipo == null ? null : ENCONTROS.get(tipo);
        // The supplier runs while the class lock is held, so a slow supplier delays every other
        // synchronized registry call.
        return f == null ? null : f.get();
    }

    public static synchronized boolean temEncontro(String tipo) {
        return tipo != null && ENCONTROS.containsKey(tipo);
    }

    /**
     * Set.copyOf does not keep the registration order of ENCONTROS.
     */
    public static synchronized Set<String> encontros() { return Set.copyOf(ENCONTROS.keySet()); }

    @Nullable
    public static synchronized Afixo afixoPorId(String id) { return id == null ? null : AFIXOS.get(id); }

    @Nullable
    public static synchronized Mutador mutadorPorId(String id) { return id == null ? null : MUTADORES.get(id); }

    @Nullable
    public static synchronized Bencao bencaoPorId(String id) { return id == null ? null : BENCAOS.get(id); }

    @Nullable
    public static synchronized Bencao dadivaPorId(String id) { return id == null ? null : DADIVAS.get(id); }

    @Nullable
    public static synchronized PowerUp powerUpPorId(String id) { return id == null ? null : POWERUPS.get(id); }

    /**
     * List.copyOf keeps registration order, and the same holds for the other collection getters
     * below.
     */
    public static synchronized Collection<Afixo> afixos() { return List.copyOf(AFIXOS.values()); }

    public static synchronized Collection<Mutador> mutadores() { return List.copyOf(MUTADORES.values()); }

    public static synchronized Collection<Bencao> bencaos() { return List.copyOf(BENCAOS.values()); }

    public static synchronized Collection<Bencao> dadivas() { return List.copyOf(DADIVAS.values()); }

    public static synchronized Collection<PowerUp> powerUps() { return List.copyOf(POWERUPS.values()); }

    @Nullable
    public static FabricaChefe fabricaChefe() { return fabrica; }

    /**
     * Reports the size of each map and whether a boss factory is set, e.g. "encontros=3 afixos=5
     * mutadores=0 bencaos=2 dadivas=1 powerups=4 chefe=true".
     */
    public static synchronized String resumo() {
        return "encontros=" + ENCONTROS.size() + " afixos=" + AFIXOS.size()
                + " mutadores=" + MUTADORES.size() + " bencaos=" + BENCAOS.size()
                + " dadivas=" + DADIVAS.size() + " powerups=" + POWERUPS.size()
                + " chefe=" + (fabrica != null);
    }
}
