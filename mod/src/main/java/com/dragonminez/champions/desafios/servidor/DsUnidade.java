/*
 * Wraps one living entity of a run with its fixed spawn data (rank, group, clone id, room index,
 * spawn tick) and its changing state: threat value, affix ids, transient marks, a free-form data
 * map and the last attacker with the tick of that hit. Room and affix code read and change it
 * through these accessors. contar and remover share one flag, so a unit's death is counted at most
 * once, and a removal also blocks any later count.
 */
package com.dragonminez.champions.desafios.servidor;

import com.dragonminez.champions.desafios.comum.DsRank;
import com.dragonminez.common.numeric.ChampionsExactHealthService;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Envoltório de uma entidade viva da run: rank, afixos, marcas, dados de encontro e o
 * último atacante.
 */
public final class DsUnidade {

    private final LivingEntity entidade;
    private final DsRank rank;
    private final String grupo;
    private final String clone;
    private final int indiceSala;
    /**
     * Spawn tick as given by the creator.
     */
    private final int nascida;
    private final List<String> afixos = new ArrayList<>();
    private final Set<String> marcas = new LinkedHashSet<>();
    private final Map<String, Object> dados = new HashMap<>();
    /**
     * Starts at the rank's threat value; it can later be set to any finite value of 0 or more.
     */
    private double ameaca;
    @Nullable private UUID ultimoAtacante;
    /**
     * -1 until the first atacante call.
     */
    private int ultimoDano = -1;
    /**
     * Shared by contar and remover; once set, it never resets.
     */
    private boolean contada;

    public DsUnidade(LivingEntity entidade, DsRank rank, String grupo, String clone,
                     int indiceSala, int nascida) {
        this.entidade = entidade;
        // A null rank is replaced with NORMAL before ameaca is read from it below.
        this.rank = rank == null ? DsRank.NORMAL : rank;
        this.grupo = grupo == null ? "" : grupo;
        this.clone = clone == null ? "" : clone;
        this.indiceSala = indiceSala;
        this.nascida = nascida;
        this.ameaca = this.rank.ameaca();
    }

    public LivingEntity entidade() { return entidade; }

    public UUID uuid() { return entidade.m_20148_(); }

    public int idRede() { return entidade.m_19879_(); }

    public DsRank rank() { return rank; }

    public String grupo() { return grupo; }

    public String nomeClone() { return clone; }

    public int indiceSala() { return indiceSala; }

    public int nascida() { return nascida; }

    public double ameaca() { return ameaca; }

    public void ameaca(double valor) {
        // NaN and infinities leave the value unchanged; negatives become 0, so -3 becomes 0.
        if (Double.isFinite(valor)) this.ameaca = Math.max(0, valor);
    }

    public boolean viva() { return entidade.m_6084_() && !entidade.m_213877_(); }

    /**
     * Only the ELITE rank counts, not boss ranks.
     */
    public boolean elite() { return rank == DsRank.ELITE; }

    public Vec3 posicao() { return entidade.m_20182_(); }

    /**
     * Fração de vida restante em [0, 1]: usa a vida gerenciada (ChampionsExactHealth) quando
     * houver, senão vida / vida máxima.
     */
    public float fracaoVida() {
        try {
            if (ChampionsExactHealthService.isManaged(entidade)) {
                BigDecimal max = ChampionsExactHealthService.maximum(entidade);
                // A zero or negative managed maximum gives 0 without dividing.
                if (max.signum() <= 0) return 0F;
                // Example: current 750 with maximum 1000 gives 0.75, clamped to 0..1.
                return Math.max(0F, Math.min(1F,
                    ChampionsExactHealthService.current(entidade).divide(max, MathContext.DECIMAL64).floatValue()));
            }
        } catch (RuntimeException ignored) {}
        float maxV = entidade.m_21233_();
        return maxV <= 0 ? 0F : Math.max(0F, Math.min(1F, entidade.m_21223_() / maxV));
    }

    /**
     * A read-only view; additions go through afixo.
     */
    public List<String> afixos() { return Collections.unmodifiableList(afixos); }

    public boolean temAfixo(String id) { return afixos.contains(id); }

    public void afixo(String id) {
        // Null, blank and duplicate ids are ignored, so insertion order is also the order in which
        // tick5 runs the affixes.
        if (id == null || id.isBlank() || afixos.contains(id)) return;
        afixos.add(id);
    }

    /** Marca efêmera de encontro. */
    public void marcar(String marca) { if (marca != null) marcas.add(marca); }

    public void desmarcar(String marca) { marcas.remove(marca); }

    public boolean marcada(String marca) { return marcas.contains(marca); }

    public Set<String> marcas() { return Collections.unmodifiableSet(marcas); }

    /**
     * The live mutable map; callers write to it directly.
     */
    public Map<String, Object> dados() { return dados; }

    @Nullable
    public UUID ultimoAtacante() { return ultimoAtacante; }

    public int ultimoDano() { return ultimoDano; }

    public void atacante(UUID uuid, int agora) {
        this.ultimoAtacante = uuid;
        this.ultimoDano = agora;
    }

    /** Primeira chamada devolve true (conta a morte uma vez e ponto). */
    public boolean contar() {
        // Returns false after an earlier contar or remover call.
        if (contada) return false;
        contada = true;
        return true;
    }

    public void remover() {
        // Marks the unit as counted, so removing it is never scored as a kill later.
        this.contada = true;
        // Discards the entity only when it is not already removed.
        if (!entidade.m_213877_()) entidade.m_146870_();
    }
}
