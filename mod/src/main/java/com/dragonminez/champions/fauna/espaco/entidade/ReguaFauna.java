package com.dragonminez.champions.fauna.espaco.entidade;

import com.dragonminez.champions.bosses.comum.ContaLuta;
import com.dragonminez.champions.bosses.comum.TipoGolpe;
import com.dragonminez.champions.bosses.luta.ContaServidor;

import java.math.BigDecimal;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Medição de golpes contra a fauna espacial: dono do golpe, régua do canal e tipo de golpe.
 */
final class ReguaFauna {

    private ReguaFauna() {}

    record Medida(ServerPlayer dono, String conta, BigDecimal regua, TipoGolpe tipo) {}

    /**
     * @return {@code null} quando o golpe não conta ou não tem dono.
     */
    static Medida medir(LivingEntity atacante, BigDecimal bruto, String habilidade, DamageSource fonte) {
        ContaServidor.Medida m = ContaServidor.medir(atacante, bruto, habilidade, fonte, null);
        // A null measure, one that does not count, or one without an owner all give null.
        if (m == null || !m.conta() || m.dono() == null) return null;

        ContaLuta.Reguas r = m.reguas();
        // Falls back to a ruler of 1 when no rulers come back, to the SOCO channel when none is
        // given, and to the NORMAL type on the next line.
        BigDecimal regua = r == null ? BigDecimal.ONE : r.doCanal(m.canal() == null ? ContaLuta.Canal.SOCO : m.canal());
        return new Medida(m.dono(), m.dono().m_20149_(), regua, m.tipo() == null ? TipoGolpe.NORMAL : m.tipo());
    }
}
