package com.dragonminez.champions.fauna.espaco;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Grupo de fauna: espécie, casa, nível e os corpos vivos que o representam
 * no nível.
 */
public final class FaunaGrupo {

    private final String vagaId;
    private final EspecieDef especie;
    private final ServerLevel nivel;
    private final Vec3 casa;
    private final long semente;
    private final int nivelPoder;
    private final Regiao regiao;
    private final String lugarId;      // Lugar/vaga de origem ("" se nulo)
    private final long nasceuMs;

    /**
     * Corpos vivos (dimensão = {@link #nivel}). {@link #corpos()} devolve
     * visão imutável.
     */
    private final List<Mob> corpos = new ArrayList<>();
    /**
     * Live read-only view of corpos. Changes made through the materializador methods show up in
     * it, and callers cannot add or remove through it.
     */
    private final List<Mob> visao = Collections.unmodifiableList(corpos);

    private UUID dono;

    /** Dado opaco associado ao grupo. */
    private Object memoria;

    /** Mortes contadas. */
    private int mortos;

    public FaunaGrupo(String vagaId, EspecieDef especie, ServerLevel nivel, Vec3 casa, long semente,
                      int nivelPoder, Regiao regiao, String lugarId, long nasceuMs, UUID dono) {
        this.vagaId = vagaId;
        this.especie = especie;
        this.nivel = nivel;
        this.casa = casa;
        this.semente = semente;
        this.nivelPoder = nivelPoder;
        this.regiao = regiao;
        // A null lugarId is stored as "", so lugarId() never returns null.
        this.lugarId = lugarId == null ? "" : lugarId;
        this.nasceuMs = nasceuMs;
        this.dono = dono;
    }

    public String vagaId() { return vagaId; }
    public EspecieDef especie() { return especie; }
    public ServerLevel nivel() { return nivel; }
    public Vec3 casa() { return casa; }
    public long semente() { return semente; }
    public int nivelPoder() { return nivelPoder; }
    public Regiao regiao() { return regiao; }
    public String lugarId() { return lugarId; }
    public long nasceuMs() { return nasceuMs; }
    public UUID dono() { return dono; }
    public void dono(UUID novo) { this.dono = novo; }

    /** Corpos vivos, na própria dimensão do grupo. Visão imutável. */
    public List<Mob> corpos() { return visao; }

    public int mortos() { return mortos; }

    public Object memoria() { return memoria; }
    public void memoria(Object m) { this.memoria = m; }

    /** Centro médio dos corpos; sem corpos, a casa. */
    public Vec3 centro() {
        // With no bodies the home is returned, which also keeps the division below from dividing
        // by zero.
        if (corpos.isEmpty()) return casa;
        double x = 0, y = 0, z = 0;
        for (Mob m : corpos) {
            x += m.m_20185_();
            y += m.m_20186_();
            z += m.m_20189_();
        }
        int n = corpos.size();
        // Plain mean of the body positions. Bodies at x=0 and x=10 give x=5.
        return new Vec3(x / n, y / n, z / n);
    }

    /** Jogadores vivos e não-espectadores no raio, na própria dimensão, por
     *  distância ao quadrado do centro. */
    public List<ServerPlayer> jogadoresPerto(double raio) {
        Vec3 c = centro();
        // Comparing squared distances avoids a square root per player. A raio of 8 compares
        // against 64.
        double r2 = raio * raio;
        List<ServerPlayer> saida = new ArrayList<>(2);
        for (ServerPlayer p : nivel.m_6907_()) {
            if (p.m_6084_() && !p.m_5833_() && p.m_20238_(c) <= r2) saida.add(p);
        }
        return saida;
    }

    /**
     * There is no duplicate check. The same mob added twice stays listed twice, and each removal
     * takes out one entry.
     */
    public void materializadorAdiciona(Mob m) { corpos.add(m); }

    /** Remove o corpo e diz se estava mesmo (para não contar duas vezes). */
    public boolean materializadorRemove(Mob m) { return corpos.remove(m); }

    /**
     * This is not tied to materializadorRemove. The caller decides when a death counts, and uses
     * the remove result to avoid counting it twice.
     */
    public void materializadorContaMorte() { mortos++; }
}
