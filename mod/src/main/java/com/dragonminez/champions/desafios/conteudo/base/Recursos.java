/*
 * Holds each room's resources, created on first request through de and kept in a registry keyed by
 * context identity, plus a global index from unit UUID back to the owning Recursos so an entity
 * can be mapped to its room and unit. ver adds a unit to both maps; esquecer and encerrar take it
 * out again. encerrar shuts down whatever hazards and explosions exist and drops the room from the
 * registry.
 */
package com.dragonminez.champions.desafios.conteudo.base;

import com.dragonminez.champions.desafios.conteudo.chefe.Perigos;
import com.dragonminez.champions.desafios.conteudo.entidade.PilarKiEntity;
import com.dragonminez.champions.desafios.servidor.DsUnidade;
import com.dragonminez.champions.desafios.servidor.nucleo.SalaCtx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;

/**
 * Recursos da sala, criados sob demanda e descartados no fim.
 */
public final class Recursos {

    /**
     * Identity map: two distinct context objects get separate resources even if they compare
     * equal.
     */
    private static final Map<SalaCtx, Recursos> POR_SALA = new IdentityHashMap<>();
    private static final Map<UUID, Recursos> POR_UNIDADE = new HashMap<>();

    public final SalaCtx ctx;
    private Perigos perigos;
    private Explosoes explosoes;
    private final Map<UUID, DsUnidade> unidades = new HashMap<>();
    /** Pilares-protetores da sala. */
    public final List<PilarKiEntity> protetores = new ArrayList<>();

    private Recursos(SalaCtx ctx) { this.ctx = ctx; }

    public static Recursos de(SalaCtx ctx) {
        return POR_SALA.computeIfAbsent(ctx, Recursos::new);
    }

    /** Recursos da sala a que a entidade pertence (por uuid), ou null. */
    @Nullable
    public static Recursos daUnidade(@Nullable Entity e) {
        return e == null ? null : POR_UNIDADE.get(e.m_20148_());
    }

    /** Unidade mapeada para a entidade na sala a que ela pertence, ou null. */
    @Nullable
    public static DsUnidade unidade(@Nullable Entity e) {
        Recursos r = daUnidade(e);
        // e is non-null here, since daUnidade returns null for a null entity.
        return r == null ? null : r.unidades.get(e.m_20148_());
    }

    public Perigos perigos() {
        // Created lazily, so encerrar only shuts down instances that were actually requested.
        if (perigos == null) perigos = new Perigos(ctx);
        return perigos;
    }

    public Explosoes explosoes() {
        if (explosoes == null) explosoes = new Explosoes(ctx);
        return explosoes;
    }

    public boolean ver(DsUnidade u) {
        if (u == null) return false;
        UUID id = u.uuid();
        // A UUID already known to this room is rejected, keeping the first unit and leaving the
        // index untouched.
        if (unidades.containsKey(id)) return false;
        unidades.put(id, u);
        POR_UNIDADE.put(id, this);
        return true;
    }

    public void esquecer(DsUnidade u) {
        if (u == null) return;
        unidades.remove(u.uuid());
        // The two-argument remove drops the index entry only while it still points to this room.
        POR_UNIDADE.remove(u.uuid(), this);
    }

    /**
     * Returns the live map; edits made through it do not update POR_UNIDADE.
     */
    public Map<UUID, DsUnidade> unidades() { return unidades; }

    public void encerrar() {
        if (perigos != null) perigos.encerrar();
        if (explosoes != null) explosoes.encerrar();
        for (UUID id : unidades.keySet()) POR_UNIDADE.remove(id, this);
        unidades.clear();
        protetores.clear();
        POR_SALA.remove(ctx);
    }

    /** Descarta os recursos de todas as salas. */
    public static void limparTodos() {
        // Does not call encerrar, so existing hazards and explosions are not shut down here.
        POR_SALA.clear();
        POR_UNIDADE.clear();
    }
}
