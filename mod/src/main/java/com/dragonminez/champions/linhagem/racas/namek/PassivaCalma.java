/*
 * Base for passives that depend on a stretch of ticks without attacking. Every offensive hook
 * below stamps the current tick into the Calma object that the subclass returns from calma. The
 * subclass later calls calmo with its own tick window to test the condition. Where the Calma lives
 * is left to each subclass, so this base keeps no state of its own.
 */
package com.dragonminez.champions.linhagem.racas.namek;

import com.dragonminez.champions.linhagem.AcaoChampions;
import com.dragonminez.champions.linhagem.ErroCombate;
import com.dragonminez.champions.linhagem.Golpe;
import com.dragonminez.champions.linhagem.LinhagemCtx;
import com.dragonminez.champions.linhagem.PassivaBase;
import com.dragonminez.champions.linhagem.TipoCarga;
import com.dragonminez.common.stats.techniques.KiAttackData;

import net.minecraft.world.entity.LivingEntity;

// Base de passivas que pedem "X ticks sem ter atacado".
public abstract class PassivaCalma extends PassivaBase {

    protected PassivaCalma(int raca, int caminho, int posicao) {
        super(raca, caminho, posicao);
    }

    // Cada filha devolve aqui o seu estado de calma.
    protected abstract Calma calma(LinhagemCtx c);

    ////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////// O ESTADO DE "CALMA"
    ////////////////////////////////////////////////////////////////

    // Guarda o tick do ultimo ataque.
    public static class Calma {
        /**
         * Starts at half of Long.MIN_VALUE so that agora minus it stays a huge positive number
         * instead of overflowing. The player therefore counts as calm before any first attack.
         */
        public long ultimoAtaque = Long.MIN_VALUE / 2;

        public void atacou(long agora) {
            this.ultimoAtaque = agora;
        }

        /**
         * True once at least ticks have passed: an attack at tick 100 with a window of 60 is calm
         * again at tick 160, not at 159.
         */
        public boolean calmo(long agora, int ticks) {
            return agora - this.ultimoAtaque >= ticks;
        }
    }

    ////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////// MARCA O ATAQUE
    ////////////////////////////////////////////////////////////////

    // Marca o ATAQUE, nao o dano: toda acao ofensiva abaixo conta, acertando ou nao.
    protected void atacou(LinhagemCtx c) {
        this.calma(c).atacou(c.agora());
    }

    @Override
    public void aoCausar(LinhagemCtx c, Golpe g) {
        this.atacou(c);
    }

    @Override
    public void golpeLeve(LinhagemCtx c, LivingEntity alvo) {
        this.atacou(c);
    }

    @Override
    public void foiBloqueado(LinhagemCtx c, LivingEntity alvo, boolean parry) {
        this.atacou(c);
    }

    @Override
    public void aoErrar(LinhagemCtx c, ErroCombate e) {
        this.atacou(c);
    }

    @Override
    public void cargaIniciada(LinhagemCtx c, TipoCarga t) {
        this.atacou(c);
    }

    @Override
    public int kiDisparo(LinhagemCtx c, KiAttackData tecnica, int recarga) {
        // Only marks the attack; the recharge comes back unchanged.
        this.atacou(c);
        return recarga;
    }

    @Override
    public void aoAcaoChampions(LinhagemCtx c, AcaoChampions a, LivingEntity alvo) {
        // Among Champions actions, only chase and vanish count as attacks.
        if (a == AcaoChampions.PERSEGUICAO || a == AcaoChampions.VANISH) this.atacou(c);
    }

}
