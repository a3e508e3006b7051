/*
 * Finds a free spot behind a combat target and moves the player there, and measures the distance
 * to that target, both on the server. The factory de chooses the backend, and both instance
 * methods look up the target through alvo first. An id that cannot be resolved gives NaN or false
 * instead of throwing.
 */
package com.dragonminez.champions.divino.racas.sphinxian;

import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.champions.combat.CombatTeleport;
import com.dragonminez.champions.divino.ContextoDivino;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Ponte do lado do servidor até as primitivas de movimentação usadas na volta para trás.
 */
public final class MundoPredadorServidor implements MundoPredador {
    private final ServerPlayer jogador;

    private MundoPredadorServidor(ServerPlayer jogador) { this.jogador = jogador; }

    /**
     * Com o gancho de teleporte no contexto, delega a ele; senão usa o jogador do contexto,
     * ou {@link MundoPredador#VAZIO} quando não há jogador.
     */
    public static MundoPredador de(ContextoDivino contexto) {
        // The teleport hook wins over the player: even when the context also has a player, both
        // calls go to the context's own distance and teleport.
        if (contexto != null && contexto.tem(ContextoDivino.Gancho.TELEPORTE)) {
            return new MundoPredador() {
                @Override public double distancia(UUID alvo) { return contexto.distanciaAte(alvo); }
                @Override public boolean aparecerAtras(UUID alvo, double recuo) { return contexto.aparecerAtras(alvo, recuo); }
            };
        }
        ServerPlayer jogador = contexto == null ? null : contexto.jogador();
        return jogador == null ? MundoPredador.VAZIO : new MundoPredadorServidor(jogador);
    }

    /**
     * Returns null unless the id resolves, in the player's ServerLevel, to a LivingEntity that is
     * not the player and passes the same state checks the player must pass.
     */
    private LivingEntity alvo(UUID id) {
        if (id == null || jogador.m_213877_() || !jogador.m_6084_()
                || !(jogador.m_9236_() instanceof ServerLevel mundo)) return null;
        return mundo.m_8791_(id) instanceof LivingEntity alvo && alvo != jogador && alvo.m_6084_()
                && !alvo.m_213877_() ? alvo : null;
    }

    @Override
    public double distancia(UUID id) {
        LivingEntity alvo = alvo(id);
        // Math.sqrt turns the squared value into blocks; NaN means the target could not be
        // resolved.
        return alvo == null ? Double.NaN : Math.sqrt(jogador.m_20280_(alvo));
    }

    @Override
    public boolean aparecerAtras(UUID id, double recuo) {
        LivingEntity alvo = alvo(id);
        if (alvo == null || jogador.m_5833_() || !(jogador.m_9236_() instanceof ServerLevel mundo)) return false;
        // A non-finite or too-small recuo is replaced, so 0.2 or NaN becomes 1.3 blocks.
        if (!Double.isFinite(recuo) || recuo < 0.5D) recuo = 1.3D;
        if (!ChampionsCombatEligibility.canTarget(jogador, alvo)) return false;
        Vec3 rosto = horizontal(alvo.m_20154_());
        // Sem direção do olhar, o atrás segue a direção jogador→alvo; em último caso, o eixo Z.
        if (rosto == null) rosto = horizontal(jogador.m_20182_().m_82546_(alvo.m_20182_()));
        if (rosto == null) rosto = new Vec3(0.0D, 0.0D, 1.0D);
        Vec3 atras = rosto.m_82490_(-1.0D);
        // Perpendicular horizontal: desloca o ponto para os lados do alvo.
        Vec3 lado = new Vec3(-atras.f_82481_, 0.0D, atras.f_82479_);
        Vec3 origem = alvo.m_20191_().m_82399_();
        // Twelve candidates are tried, depth before width. With recuo 1.3 the first is 1.3 blocks
        // straight behind, then 0.85 to each side, and the last is 2.4 blocks back and 0.85
        // sideways. If atras is (0,0,1), lado is (-1,0,0), so largura -0.85 moves the point 0.85
        // toward +x.
        for (double margem : new double[] { 0.0D, 0.30D, 0.80D, 1.10D }) {
            for (double largura : new double[] { 0.0D, -0.85D, 0.85D }) {
                double distancia = recuo + margem;
                double x = alvo.m_20185_() + atras.f_82479_ * distancia
                        + lado.f_82479_ * largura;
                double z = alvo.m_20189_() + atras.f_82481_ * distancia
                        + lado.f_82481_ * largura;
                double y = alvo.m_20186_();
                if (!Double.isFinite(x) || !Double.isFinite(z) || !Double.isFinite(y)) continue;
                // The player's box is shifted onto the candidate with its size unchanged, and the
                // level check on that shifted box must pass.
                AABB corpo = jogador.m_20191_()
                        .m_82386_(x - jogador.m_20185_(), y - jogador.m_20186_(),
                                z - jogador.m_20189_());
                if (!mundo.m_45756_(jogador, corpo)) continue;

                Vec3 tronco = new Vec3(x, y + jogador.m_20206_() * 0.50D, z);
                HitResult blocos = mundo.m_45547_(new ClipContext(
                        origem, tronco, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, jogador));
                // Só aceita o ponto se nenhum bloco fica entre o centro do alvo e o tronco do jogador.
                if (blocos.m_6662_() != HitResult.Type.MISS) continue;
                // The first candidate that passes both checks is final: the result of
                // CombatTeleport.move is returned and the remaining candidates are not tried.
                return CombatTeleport.move(jogador, x, y, z, alvo.m_146908_());
            }
        }
        // Reached only when every candidate was skipped.
        return false;
    }

    /**
     * Drops the vertical part and returns null for null or non-finite input, or when the flattened
     * vector's m_82556_ is below 1.0E-6, so the caller can use its fallback.
     */
    private static Vec3 horizontal(Vec3 valor) {
        if (valor == null || !Double.isFinite(valor.f_82479_) || !Double.isFinite(valor.f_82481_)) {
            return null;
        }
        Vec3 plano = new Vec3(valor.f_82479_, 0.0D, valor.f_82481_);
        return plano.m_82556_() < 1.0E-6D ? null : plano.m_82541_();
    }
}
