/*
 * Gives each valve an attackable body placed on its bulb. Any damage from a player, dealt directly
 * or through a projectile they own, becomes one hit for the aoGolpe callback. The callback's
 * answer becomes the result of the hurt call, and the damage amount itself is ignored.
 */
package com.dragonminez.champions.invasao.construcao;

import com.dragonminez.champions.invasao.InvasaoSala;
import com.dragonminez.champions.linhagem.corpo.LinhagemCorpoEntity;
import com.dragonminez.champions.linhagem.corpo.LinhagemCorpos;

import java.math.BigDecimal;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

/** Corpo atacável da válvula; cada golpe válido de jogador é repassado a {@code aoGolpe}. */
final class ValvulaEntity extends LinhagemCorpoEntity {
    private final InvasaoSala sala;
    private final Predicate<ServerPlayer> aoGolpe;

    ValvulaEntity(InvasaoSala sala, Vec3 bulbo, Predicate<ServerPlayer> aoGolpe) {
        super(LinhagemCorpos.tipo(), sala.nivel());
        this.sala = sala;
        this.aoGolpe = aoGolpe;
        definirTipo("invasao_valvula");
        semDono().parado().gravidade(false).vidaUtil(Integer.MAX_VALUE);
        // Lowers the body by half its height so that it is vertically centred on the bulb.
        m_6034_(bulbo.f_82479_, bulbo.f_82480_ - m_20206_() * 0.5, bulbo.f_82481_);
    }

    @Override public boolean atacavel() { return !m_213877_(); }

    @Override
    public boolean podeReceber(DamageSource fonte) {
        ServerPlayer p = jogador(fonte);
        // Accepts a hit only if a player is found, the level's f_46443_ flag is unset, the body is
        // attackable, and podeGolpearPeca allows that player.
        return p != null && !m_9236_().f_46443_ && atacavel() && InvasaoConstrucoes.podeGolpearPeca(sala, p);
    }

    @Override
    public boolean m_6469_(DamageSource fonte, float valor) {
        // Any finite positive amount counts as exactly one hit. NaN, infinity, zero or a negative
        // amount return false without reaching the callback.
        return Float.isFinite(valor) && valor > 0 && hurtExact(fonte, BigDecimal.ONE);
    }

    @Override
    public boolean hurtExact(DamageSource fonte, BigDecimal valor) {
        // podeReceber is checked first, so aoGolpe only ever receives an accepted, non-null
        // player.
        return valor != null && valor.signum() > 0
                && podeReceber(fonte) && aoGolpe.test(jogador(fonte));
    }

    /**
     * Takes the direct attacker first, falls back to the owner of a projectile, and returns null
     * for any other source.
     */
    private static ServerPlayer jogador(DamageSource fonte) {
        if (fonte == null) return null;
        Entity ator = fonte.m_7639_();
        if (ator == null && fonte.m_7640_() instanceof Projectile p)
            ator = p.m_19749_();
        return ator instanceof ServerPlayer sp ? sp : null;
    }
}
