package com.dragonminez.champions.combat.furia.client;

import com.dragonminez.champions.fight.client.FightClock;

import net.minecraft.world.entity.Entity;

// Escala e clarao da aura da Furia no cliente, em funcao do tempo desde o estouro e desde a ativacao.
// Sem estado do corpo, devolve valores neutros (escala 1, clarao 0).
public final class FuriaAura {

    public static final float CHEIA = 1.45F;      // escala ao fim da Carga
    public static final float PICO = 1.72F;       // escala maxima logo apos o estouro
    public static final float ATIVA = 1.12F;      // escala em que a aura assenta depois do pico

    private FuriaAura() {}

    // Multiplicador de escala da aura; 1.0 = neutro.
    public static float tamanho(Entity e, float partialTick) {
        if (e == null || FuriaCliente.CORPOS.isEmpty()) return 1.0F;
        try {
            FuriaCliente.Corpo c = FuriaCliente.CORPOS.get(e.m_19879_());
            if (c == null) return 1.0F;
            float agora = FightClock.now();
            return curva(FuriaCliente.fase(c, agora), c.progresso(agora), agora - c.estouroEm(),
                    agora - c.ativaEm(), FuriaTraco.reduzido());
        } catch (RuntimeException | LinkageError ignorado) {
            return 1.0F; // fallback seguro: aura neutra
        }
    }

    // Intensidade do clarao do estouro: sobe durante 1s, depois decai exponencialmente; zero fora de [0, 6]s.
    public static float clarao(Entity e, float partialTick) {
        if (e == null || FuriaCliente.CORPOS.isEmpty()) return 0.0F;
        try {
            FuriaCliente.Corpo c = FuriaCliente.CORPOS.get(e.m_19879_());
            if (c == null) return 0.0F;
            float u = FightClock.now() - c.estouroEm();
            if (u < 0f || u > 6f) return 0.0F;
            // Both branches give 1 at u = 1, so the flash does not jump.
            float k = u < 1f ? u : (float) Math.exp(-(u - 1f) / 1.6f);
            return (FuriaTraco.reduzido() ? 0.2F : 0.45F) * k;
        } catch (RuntimeException | LinkageError ignorado) {
            return 0.0F;
        }
    }

    // Curva de escala por fase; no modo reduzido o pico e mais baixo.
    public static float curva(FuriaCliente.Fase fase, float p, float desdeEstouro, float desdeAtiva,
                              boolean reduzido) {
        float pico = reduzido ? 1.55F : PICO;
        return switch (fase) {
            // Carga: 1.0 -> CHEIA por smoothstep sobre o progresso.
            case CARGA -> {
                // p is clamped so the smoothstep stays between 1.0 and CHEIA.
                float t = Math.max(0f, Math.min(1f, p));
                yield 1f + (CHEIA - 1f) * t * t * (3f - 2f * t);
            }
            // Rompante: leve encolhimento antes do estouro, subida linear ate o pico em 1.5s,
            // depois decaimento exponencial em direcao a ATIVA.
            case ROMPANTE -> {
                if (desdeEstouro < 0f) {
                    // u runs from 0 at 3s before the burst to 1 at the burst, so the scale shrinks
                    // from 1.45 to 1.33.
                    float u = Math.max(0f, Math.min(1f, 1f + desdeEstouro / 3f));
                    yield 1.45f - 0.12f * u * u;
                }
                // Starts at 1.33, where the pre-burst shrink ends, and reaches the peak exactly at
                // 1.5s. With a peak of 1.72, at 0.75s the scale is 1.33 + 0.39 * 0.5 = 1.525.
                if (desdeEstouro < 1.5f) yield 1.33f + (pico - 1.45f + 0.12f) * (desdeEstouro / 1.5f);
                yield ATIVA + (pico - ATIVA) * (float) Math.exp(-(desdeEstouro - 1.5f) / 3.2f);
            }
            // Ativa: parte da escala pos-estouro e encolhe suavemente ate 1.0 ao longo de 30s.
            case ATIVA -> {
                if (desdeAtiva < 0f || desdeAtiva > 30f || desdeEstouro > 45f) yield 1f;
                // Same decay as ROMPANTE, so the scale carries over without a jump when the phase
                // changes.
                float apos = desdeEstouro < 1.5f ? ATIVA : ATIVA + (pico - ATIVA) * (float) Math.exp(-(desdeEstouro - 1.5f) / 3.2f);
                float u = desdeAtiva / 30f;
                // Equals apos when u is 0 and 1.0 when u is 1.
                yield 1f + (apos - 1f) * (1f - u * u * (3f - 2f * u));
            }
            default -> 1f;
        };
    }

}
