package com.dragonminez.champions.linhagem.racas.majin;

import com.dragonminez.champions.linhagem.LinhagemCtx;
import com.dragonminez.champions.linhagem.LinhagemRelogio;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.linhagem.corpo.LinhagemCorpoEntity;

import java.util.ArrayDeque;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

// Gotas soltas pelo majin: pegas pelo dono curam/dao ki, tocadas por oponentes estouram.
public final class GotasMajin {

    // ticks que um estouro continua valido na fila.
    public static final int VALIDADE_ESTOURO = 40;

    // divisor da forca de lancamento na velocidade horizontal da gota.
    static final double ATRITO_SOMA = 5.0;

    private GotasMajin() { }

    public static final class Fila {
        public long pegas;
        /**
         * Starts at half of Long.MIN_VALUE so subtracting it from a real tick cannot overflow.
         */
        public long ultimaPega = Long.MIN_VALUE / 2;
        public long seqEstouro;
        public final ArrayDeque<Estouro> estouros = new ArrayDeque<>();

        public void pegou(long tick) {
            this.pegas++;
            this.ultimaPega = tick;
        }

        public void estourou(LivingEntity quem, java.util.UUID id, long tick) {
            // Expired entries are pruned first so they do not count toward the 8-entry cap.
            podar(tick);
            // At most 8 bursts are kept, and the oldest is dropped when full.
            if (this.estouros.size() >= 8) this.estouros.pollFirst();
            // Pre-increment means the first burst gets seq 1, and seq keeps rising even after
            // entries are dropped.
            this.estouros.addLast(new Estouro(++this.seqEstouro, quem, id, tick));
        }

        // Descarta os estouros mais velhos que VALIDADE_ESTOURO.
        public void podar(long agora) {
            while (!this.estouros.isEmpty() && agora - this.estouros.peekFirst().tick() > VALIDADE_ESTOURO) this.estouros.pollFirst();
        }
    }

    public record Estouro(long seq, LivingEntity quem, java.util.UUID id, long tick) { }

    // Solta uma gota numa direcao aleatoria; depois de 'atraso' ticks ela e atraida ao dono e pode ser pega ou estourada.
    public static LinhagemCorpoEntity soltar(LinhagemCtx c, Fila fila, double cura, double ki, int vidaUtil, double ima, double lancar, int atraso) {
        LinhagemCorpoEntity g = c.corpo("gota");
        ServerPlayer dono = c.jogador();
        if (g == null || dono == null) return null;
        double ang = dono.m_217043_().m_188500_() * Math.PI * 2.0;
        // A negative launch force counts as zero. A lancar of 2.0 gives a horizontal speed of 0.4.
        double v = Math.max(0.0, lancar) / GotasMajin.ATRITO_SOMA;
        g.m_20334_(Math.cos(ang) * v, 0.35, Math.sin(ang) * v);
        // vidaUtil is at least 1. The magnet runs only on the tick where f_19797_ equals atraso.
        g.escala(0.45f).vidaUtil(Math.max(1, vidaUtil)).aoTique(corpo -> {
            if (corpo.f_19797_ == atraso) corpo.ima(corpo.donoNoMundo(), ima, 0.35);
        }).toque(0.8, (corpo, quem) -> {
            // Before atraso, touches are ignored for both the owner and opponents.
            if (corpo.f_19797_ < atraso) return false;
            // The owner is checked first, so the owner's touch always heals and never bursts.
            if (quem.m_20148_().equals(corpo.dono())) {
                if (cura > 0) c.curar(cura);
                if (ki > 0) c.kiMais(ki);
                fila.pegou(LinhagemRelogio.agora());
                c.cena(1, null);
                return true;
            }
            LivingEntity d = corpo.donoNoMundo();
            // If the owner is not found in the world, opponents touching the gota do nothing.
            if (d != null && LinhagemServico.oponente(d, quem)) {
                fila.estourou(quem, quem.m_20148_(), LinhagemRelogio.agora());
                c.cena(2, quem);
                return true;
            }
            return false;
        }).soltar();
        return g;
    }
}
