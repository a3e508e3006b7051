/*
 * Tracks one group trip: the invited players, who accepted or refused, and the state the trip is
 * in. The state only advances from CONVITE to CANALIZANDO to PARTIU, and encerrar can move it to
 * FIM from any state. While in CONVITE, aceitar and recusar record answers and deveCanalizar
 * reports when to start; the caller then calls canalizar, which switches the state only once.
 */
package com.dragonminez.champions.herdeiro.via;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class ViaAprendizGrupo {

    public enum Estado { CONVITE, CANALIZANDO, PARTIU, FIM }

    // Onde o grupo aparece no fim da viagem.
    public record Alvo(ViaAprendizRegras.Destino destino, int n, String dim, double x, double y, double z, float yaw) {
        public static Alvo planetaBills() {
            return new Alvo(ViaAprendizRegras.Destino.PLANETA_BILLS, 0, "dragonminez:planeta_bills", 0, 0, 0, 0f);
        }
    }

    public final int id;
    public final UUID herdeiro;
    public final Alvo alvo;
    public final int max;
    public final long criadoMs;
    public final long prazoMs;

    private final Set<UUID> convidados = new LinkedHashSet<>();
    private final Set<UUID> aceitos = new LinkedHashSet<>();
    private final Set<UUID> recusados = new LinkedHashSet<>();
    private Estado estado = Estado.CONVITE;
    private String motivo = "";

    /**
     * Invitees are deduplicated in insertion order, and nulls and the heir himself are dropped; a
     * negative max or duration becomes 0.
     */
    public ViaAprendizGrupo(int id, UUID herdeiro, Alvo alvo, int max, long criadoMs, long duracaoMs,
                            List<UUID> convidados) {
        this.id = id;
        this.herdeiro = herdeiro;
        this.alvo = alvo;
        this.max = Math.max(0, max);
        this.criadoMs = criadoMs;
        this.prazoMs = criadoMs + Math.max(0L, duracaoMs);
        if (convidados != null) for (UUID u : convidados) if (u != null && !u.equals(herdeiro)) this.convidados.add(u);
        // sem convidados ou sem vagas, pula a espera.
        if (this.convidados.isEmpty() || this.max == 0) this.estado = Estado.CANALIZANDO;
    }

    public Estado estado() { return estado; }
    public String motivo() { return motivo; }
    public Set<UUID> convidados() { return Set.copyOf(convidados); }
    public List<UUID> aceitos() { return List.copyOf(aceitos); }
    public Set<UUID> recusados() { return Set.copyOf(recusados); }

    public boolean convidado(UUID u) { return u != null && convidados.contains(u); }
    public boolean aceitou(UUID u) { return u != null && aceitos.contains(u); }

    /**
     * The checks run in order, so a closed invite reports PRAZO before any other reason, and an
     * expired invite reports PRAZO even for someone who already answered.
     */
    public ViaAprendizRegras.Motivo aceitar(UUID u, long agora) {
        if (estado != Estado.CONVITE) return ViaAprendizRegras.Motivo.PRAZO;
        if (!convidado(u)) return ViaAprendizRegras.Motivo.NAO_CONVIDADO;
        if (agora >= prazoMs) return ViaAprendizRegras.Motivo.PRAZO;
        if (aceitos.contains(u) || recusados.contains(u)) return ViaAprendizRegras.Motivo.JA_RESPONDEU;
        if (aceitos.size() >= max) return ViaAprendizRegras.Motivo.CHEIO;
        aceitos.add(u);
        return ViaAprendizRegras.Motivo.OK;
    }

    public ViaAprendizRegras.Motivo recusar(UUID u, long agora) {
        if (estado != Estado.CONVITE) return ViaAprendizRegras.Motivo.PRAZO;
        if (!convidado(u)) return ViaAprendizRegras.Motivo.NAO_CONVIDADO;
        // A player who refuses after accepting leaves aceitos and frees the slot; a second refusal
        // returns JA_RESPONDEU.
        if (recusados.contains(u)) return ViaAprendizRegras.Motivo.JA_RESPONDEU;
        aceitos.remove(u);
        recusados.add(u);
        return ViaAprendizRegras.Motivo.OK;
    }

    /**
     * Removes the player without recording a refusal, so the slot reopens and the all-answered
     * count drops.
     */
    public void tirar(UUID u) { aceitos.remove(u); }

    // partida automatica: convite vence, todo mundo respondeu, ou lotou.
    public boolean deveCanalizar(long agora) {
        if (estado != Estado.CONVITE) return false;
        return agora >= prazoMs
                || aceitos.size() + recusados.size() >= convidados.size()
                || aceitos.size() >= max;
    }

    /**
     * True only on the first switch out of CONVITE, which lets the caller run the start step once.
     */
    public boolean canalizar() {
        if (estado != Estado.CONVITE) return false;
        estado = Estado.CANALIZANDO;
        return true;
    }

    public void partiu() { if (estado == Estado.CANALIZANDO) estado = Estado.PARTIU; }

    public void encerrar(String motivo) {
        if (estado != Estado.FIM) { this.estado = Estado.FIM; this.motivo = motivo == null ? "" : motivo; }
    }

    /**
     * Returns a new list with the heir first, then the accepted players in acceptance order.
     */
    public List<UUID> quemVai() {
        List<UUID> v = new ArrayList<>();
        v.add(herdeiro);
        v.addAll(aceitos);
        return v;
    }
}
