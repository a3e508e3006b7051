/*
 * Fits the fallen-player rules to one invasion room. The constructor reads the "caido" settings
 * once into a fixed set of adjustments. Only allies may revive a fallen player, and only
 * non-allies who pass the PvP checks may execute one. The fall, revive and execute hooks forward
 * to PactoServico and the room music. When a fall runs out, the player is sent back to the arena
 * edge with partial health and a short protection.
 */
package com.dragonminez.champions.invasao.pacto;

import com.dragonminez.champions.bosses.luta.CaidoRegras;
import com.dragonminez.champions.bosses.luta.EstadoCaido;
import com.dragonminez.champions.bosses.luta.ExtensaoCaido;
import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.champions.invasao.InvasaoDiretor;
import com.dragonminez.champions.invasao.InvasaoMusica;
import com.dragonminez.champions.invasao.InvasaoSala;
import com.dragonminez.common.numeric.ChampionsExactHealthService;

import java.math.BigDecimal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

final class ExtensaoInvasao implements ExtensaoCaido {
    private final InvasaoSala sala;
    private final CaidoRegras.Ajustes regras = new CaidoRegras.Ajustes();

    ExtensaoInvasao(InvasaoSala sala) {
        this.sala = sala;
        // The fall and wait times have a floor of 500 ms, so a tempoS of 0.2 gives 500. The revive
        // and protection times have no floor. The revive radius uses the same 1..32 clamp as
        // executions.
        regras.caidoMs = Math.max(500L, (long) (sala.num("caido", "tempoS", 10.0) * 1000.0));
        regras.esperaMs = Math.max(500L, (long) (sala.num("caido", "esperaQuartaQuedaS", 30.0) * 1000.0));
        regras.levantarMs = (long) (sala.num("caido", "levantarS", 2.5) * 1000.0);
        regras.protecaoMs = (long) (sala.num("caido", "protecaoVoltaS", 3.0) * 1000.0);
        regras.vidaLevantar = sala.num("caido", "vidaAoLevantar", 0.35);
        regras.vidaBorda = regras.vidaLevantar;
        regras.raioLevantar = Math.min(32.0, Math.max(1.0, sala.num("caido", "raioAcao", 3.0)));
    }

    @Override
    public CaidoRegras.Ajustes ajustes(CaidoRegras.Ajustes padrao) {
        return regras;
    }

    @Override
    public boolean podeLevantar(ServerPlayer quem, ServerPlayer caido) {
        // Reviving needs both players in the zone and in line of sight, a fallen player who is not
        // marked, and the two players being allies.
        return sala.naZona(quem) && sala.naZona(caido) && quem.m_142582_(caido)
                && !PactoServico.marcado(sala, caido.m_20148_())
                && PactoServico.aliados(sala, quem.m_20148_(), caido.m_20148_());
    }

    @Override
    public boolean podeExecutar(ServerPlayer quem, ServerPlayer caido) {
        // Executing needs both players in the zone and not in creative, an executor who can still
        // act, line of sight, the game's own harm check, PvP enabled on the server, the combat
        // eligibility check, and the two players not being allies.
        return sala.naZona(quem) && sala.naZona(caido) && !quem.m_7500_() && !caido.m_7500_()
                && !EstadoCaido.semAgir(quem) && quem.m_142582_(caido) && quem.m_7099_(caido)
                && sala.nivel().m_7654_().m_129799_() && ChampionsCombatEligibility.canTarget(quem, caido)
                && !PactoServico.aliados(sala, quem.m_20148_(), caido.m_20148_());
    }

    @Override
    public void aoCair(ServerPlayer caido, DamageSource fonte) {
        InvasaoMusica.abafar(caido, "caido");
        PactoServico.interromperExecucao(caido);
        // A PvP hit is recorded only when the damage source's entity is another player.
        if (fonte.m_7639_() instanceof ServerPlayer jogador && jogador != caido) {
            PactoServico.golpePvp(jogador, caido);
        }
    }

    @Override
    public void aoLevantar(ServerPlayer quem, ServerPlayer caido) {
        PactoServico.levantou(sala, quem, caido);
        InvasaoMusica.soltar(caido);
    }

    @Override
    public void aoExecutar(ServerPlayer quem, ServerPlayer caido) {
        PactoServico.executado(sala, quem, caido);
        InvasaoMusica.soltar(caido);
    }

    @Override
    public void aoTerminar(ServerPlayer caido) {
        InvasaoMusica.soltar(caido);
        try {
            ServerLevel nivel = sala.nivel();
            Vec3 c = sala.centro();
            // The direction from the room centre is flattened to horizontal. A player within about
            // 0.01 blocks of the centre gets +X instead, so the direction can be normalized.
            Vec3 d = caido.m_20182_().m_82546_(c);
            d = new Vec3(d.f_82479_, 0.0, d.f_82481_);
            if (d.m_82556_() < 1e-4) d = new Vec3(1.0, 0.0, 0.0);
            // The edge distance is the room radius minus 6, but at least 8: a radius of 40 gives
            // 34, and a radius of 10 gives 8.
            Vec3 borda = c.m_82549_(d.m_82541_().m_82490_(Math.max(8.0, sala.raio() - 6.0)));
            int x = (int) Math.floor(borda.f_82479_);
            int z = (int) Math.floor(borda.f_82481_);
            // The chunk is loaded first so the heightmap lookup sees real terrain. The player then
            // lands on the centre of the top block, ignoring leaves, and keeps their rotation.
            nivel.m_6325_(x >> 4, z >> 4);
            int y = nivel.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            caido.m_8999_(nivel, x + 0.5, y, z + 0.5, caido.m_146908_(), caido.m_146909_());
            float vida = (float) Math.max(0.05, sala.num("caido", "vidaAoLevantar", 0.35));
            // The health fraction is at least 0.05, and health is at least 1. With 20 max health
            // and 0.35, the player gets 7.
            caido.m_21153_(Math.max(1.0F, caido.m_21233_() * vida));
            try {
                if (ChampionsExactHealthService.isExact(caido)) {
                    BigDecimal max = ChampionsExactHealthService.maximum(caido);
                    if (max != null && max.signum() > 0) {
                        ChampionsExactHealthService.setCurrent(caido, max.multiply(BigDecimal.valueOf(vida)));
                    }
                }
            } catch (RuntimeException | LinkageError ignored) {
                // Falhas na vida exata não impedem o retorno à borda.
            }
            EstadoCaido.proteger(caido, (long) (sala.num("caido", "protecaoVoltaS", 3.0) * 1000.0));
        } catch (RuntimeException | LinkageError x) {
            // A failure anywhere in the return is reported under "caido.borda" rather than thrown.
            InvasaoDiretor.falhou("caido.borda", x);
        }
    }

    @Override
    public boolean deOutroDiretor() {
        return true;
    }

    @Override
    public boolean pvpCai() {
        return true;
    }
}
