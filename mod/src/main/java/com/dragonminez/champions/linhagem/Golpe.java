/*
 * Records one hit from an attacker on a target, with its type, signature, flags, tick and the
 * target's life fraction before the hit. The entity constructor reads ids from the entities and
 * leaves fracaoDepois at -1 for later code to fill. The id-only constructor takes both fractions
 * and derives fracaoDano at once. Other mutable fields such as damage, technique, charge, angle
 * and combo position are left for callers to set. The helpers classify the hit by type, ki type
 * and angle, and usar and usou mark numbered nodes in a 64-bit mask.
 */
package com.dragonminez.champions.linhagem;

import java.math.BigDecimal;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

public final class Golpe {
    public final LivingEntity atacante;
    public final LivingEntity alvo;
    public final UUID atacanteId;
    public final UUID alvoId;
    public final TipoGolpe tipo;
    /** Sem assinatura explicita, vale o nome do tipo. */
    public final String assinatura;
    public final boolean deOponente;
    public final boolean pvp;
    public final boolean ultimate;
    public final boolean finalFinalizacao;
    public boolean bloqueado;
    public final long tick;
    /** Fracao de vida do alvo antes e depois do golpe. -1 = depois nao medido. */
    public final double fracaoAntes;
    public double fracaoDepois = -1d;
    public double fracaoDano;
    public BigDecimal dano = BigDecimal.ZERO;
    public boolean conta = true;
    public String tecnica;
    public String kiTipo;
    public float carga;
    public String fonte = "";
    /** Angulo do golpe em graus; -1 = nao medido. */
    public double angulo = -1d;

    public boolean dePassiva;
    public boolean carregado;
    public double cargaFracao;
    public int cargaTicks;

    public int golpeDoCombo;
    public int totalDoCombo;
    public boolean ultimoDoCombo;
    public double fracaoProposta;

    /** Bitmask dos nos ja marcados neste golpe (0..63). */
    private long usados;

    public Golpe(LivingEntity atacante, LivingEntity alvo, TipoGolpe tipo, String assinatura,
                 boolean deOponente, boolean pvp, boolean ultimate, boolean finalFinalizacao,
                 long tick, double fracaoAntes) {
        this.atacante = atacante;
        this.alvo = alvo;
        // Null entities give null ids instead of failing, so a hit without a known attacker or
        // target can still be built.
        this.atacanteId = atacante == null ? null : atacante.m_20148_();
        this.alvoId = alvo == null ? null : alvo.m_20148_();
        // A null type becomes OUTRO, and the signature default on the next line reads this
        // resolved type, so these two lines must keep this order.
        this.tipo = tipo == null ? TipoGolpe.OUTRO : tipo;
        this.assinatura = assinatura == null ? this.tipo.name() : assinatura;
        this.deOponente = deOponente;
        this.pvp = pvp;
        this.ultimate = ultimate;
        this.finalFinalizacao = finalFinalizacao;
        this.tick = tick;
        this.fracaoAntes = fracaoAntes;
    }

    /** Golpe sem entidades, so com ids e as fracoes de vida ja medidas. */
    public Golpe(UUID atacanteId, UUID alvoId, TipoGolpe tipo, String assinatura, boolean pvp,
                 long tick, double fracaoAntes, double fracaoDepois) {
        this.atacante = null;
        this.alvo = null;
        this.atacanteId = atacanteId;
        this.alvoId = alvoId;
        this.tipo = tipo == null ? TipoGolpe.OUTRO : tipo;
        this.assinatura = assinatura == null ? this.tipo.name() : assinatura;
        // Here deOponente is derived and is true whenever an attacker id exists, while the entity
        // constructor takes it as a parameter.
        this.deOponente = atacanteId != null;
        this.pvp = pvp;
        this.ultimate = false;
        this.finalFinalizacao = false;
        this.tick = tick;
        this.fracaoAntes = fracaoAntes;
        this.fracaoDepois = fracaoDepois;
        // Healing never yields negative damage: 0.8 before and 0.9 after gives 0, while 0.8 and
        // 0.5 gives 0.3.
        this.fracaoDano = Math.max(0, fracaoAntes - fracaoDepois);
    }

    public boolean corpoACorpo() {
        return tipo.corpoACorpo();
    }

    public boolean ki() {
        return tipo == TipoGolpe.KI;
    }

    /** O golpe levou a vida do alvo de acima do limiar para ele ou abaixo. */
    public boolean cruzou(double limiar) {
        // With a threshold of 0.5, going from 0.6 to 0.5 counts, but 0.5 to 0.3 does not, because
        // the hit started at the threshold. An after-fraction of -1 never counts.
        return fracaoDepois >= 0 && fracaoAntes > limiar && fracaoDepois <= limiar;
    }

    public boolean pelasCostas() {
        // An unmeasured angle of -1 is below 120, so an unmeasured hit is never treated as from
        // behind.
        return angulo >= 120.0;
    }

    /** KI de bola, laser, disco ou rajada. */
    public static boolean kiPequeno(String kiTipo) {
        if (kiTipo == null) return false;
        switch (kiTipo) {
            case "SMALL_BALL":
            case "MEDIUM_BALL":
            case "LASER":
            case "DISK":
            case "BARRAGE":
                return true;
            default:
                return false;
        }
    }

    /** KI de area, explosao ou onda. */
    public static boolean kiArea(String kiTipo) {
        // The constants sit on the left, so a null kiTipo returns false here, just as it does in
        // kiPequeno.
        return "AREA".equals(kiTipo) || "EXPLOSION".equals(kiTipo) || "WAVE".equals(kiTipo);
    }

    public void usar(int no) {
        if (no >= 0 && no < 64) usados |= (1L << no);
    }

    /**
     * Out-of-range indices return false, matching usar, which never sets them.
     */
    public boolean usou(int no) {
        return no >= 0 && no < 64 && ((usados >>> no) & 1L) != 0;
    }
}
