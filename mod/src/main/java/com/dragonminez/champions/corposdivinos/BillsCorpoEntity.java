package com.dragonminez.champions.corposdivinos;

import com.dragonminez.champions.bossfight.CorposDivinosPonte;
import com.dragonminez.champions.corposdivinos.logica.AuraDestruicao;
import com.dragonminez.champions.corposdivinos.logica.Peso;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * Bills como CORPO no jogo, com a aura de destruicao decidida por
 * {@link AuraDestruicao} a partir da fase/estado da luta.
 */
public class BillsCorpoEntity extends CorpoDivinoEntity {

    // ==================== Aura ====================
    public static final int AURA = 0xB266FF;

    /** Bandeira da aura de ESTADO BASE. */
    public static final int B_AURA = 8;
    /** Bandeira de aura permitida. */
    public static final int B_AURA_PERMITIDA = 16;
    /** Bandeira do ESTADO FINAL. */
    public static final int B_FINAL = 32;

    /** Aura forcada pelo owner: true/false, ou null = automatico. */
    Boolean auraForcada;
    public Object auraCliente;

    public BillsCorpoEntity(EntityType<? extends Monster> entityType, Level level, Peso peso) {
        super(entityType, level, peso);
        setAuraColor(AURA);
        setKiBlastSpeed(1.5f);
        // Sentido de combate so no peso serio.
        setWildSense(peso == Peso.SERIO, 140);
    }

    // ==================== Modo transformacao ====================

    @Override
    public boolean whis() { return false; }

    /** Recalcula as bandeiras de aura pela fase/estado da luta. */
    private void auraDestruicao() {
        boolean brincando = peso() == Peso.BRINCANDO;
        int si = -1, fi = -1, e = -1;
        // Config and fight phase are read only in automatic mode, outside BRINCANDO, with the
        // Bills aura enabled. Otherwise si, fi and e stay -1.
        if (auraForcada == null && !brincando && CorposDivinosConfig.auraBills()) {
            si = CorposDivinosConfig.auraBillsDesdeFase(CorposDivinosPonte.luta(this));
            // A negative start phase means no aura for this fight, so state and phase are not
            // read.
            if (si >= 0) {
                e = CorposDivinosPonte.estado(this);
                fi = CorposDivinosPonte.fase(this);
            }
        }
        int bits = AuraDestruicao.bandeiras(si, fi, e, brincando, dormindo(), auraForcada);
        // In the result, value 2 sets the allowed flag, value 1 the base aura and value 4 the
        // final state.
        bandeira(B_AURA_PERMITIDA, (bits & 2) != 0);
        bandeira(B_AURA, (bits & 1) != 0);
        bandeira(B_FINAL, (bits & 4) != 0);
    }

    /** Owner manda na aura; null = automatico. So no servidor. */
    public void forcarAura(Boolean dormir) {
        if (m_9236_().m_5776_()) return;
        auraForcada = dormir;
        // Recomputed at once so the flags follow the forced value without waiting for a tick. A
        // null value returns to automatic.
        auraDestruicao();
    }

    @Override
    protected void tickExtra(long t) {
        auraDestruicao();
    }

    /** No servidor, com a config inativa, atualiza a aura a cada tick. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        // With the config active, this call is skipped and only tickExtra's recompute remains. It
        // also stops when m_9236_().m_5776_() holds or m_6084_() is false.
        if (m_9236_().m_5776_() || !m_6084_() || CorposDivinosConfig.ativo()) return;
        auraDestruicao();
    }

    // ==================== Construtores de peso ====================
    public static BillsCorpoEntity brincando(EntityType<? extends Monster> t, Level l) { return new BillsCorpoEntity(t, l, Peso.BRINCANDO); }
    public static BillsCorpoEntity irritado(EntityType<? extends Monster> t, Level l) { return new BillsCorpoEntity(t, l, Peso.IRRITADO); }
    public static BillsCorpoEntity serio(EntityType<? extends Monster> t, Level l) { return new BillsCorpoEntity(t, l, Peso.SERIO); }
}
