package com.dragonminez.champions.treinamentomental.servidor;

import com.dragonminez.champions.combat.CombatTeleport;
import com.dragonminez.champions.treinamentomental.comum.TmTempos;
import com.dragonminez.champions.treinamentomental.rede.TmEstadoS2C;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Arenas da dimensão da mente: reserva de vagas, posições fixas de cada vaga,
 * preparo do chão e contenção das entidades dentro da cena.
 */
public final class TmArena {
    private TmArena() {}

    /** Bitset das vagas atualmente ocupadas por desafios ativos. */
    private static final java.util.BitSet OCUPADAS = new java.util.BitSet();

    /** Vagas cujo chão já foi preparado, para não varrer o mundo de novo a cada preparo. */
    private static final java.util.Set<Integer> PRONTAS = new java.util.HashSet<>();

    /** Yaw para o jogador e o vilão se encararem. */
    public static final float YAW_JOGADOR = -90f;
    public static final float YAW_VILAO = 90f;

    /** Reserva a primeira vaga livre; -1 se as janelas atingiram o limite configurável. */
    public static synchronized int reservar(int limite) {
        // The lowest free slot is taken first, so freed slots are reused before new ones. A limit
        // of zero or less still allows one slot. With limit 3 and slots 0–2 taken, nextClearBit
        // gives 3 and the call returns -1.
        int vaga = OCUPADAS.nextClearBit(0);
        if (vaga >= Math.max(1, limite)) return -1;
        OCUPADAS.set(vaga);
        return vaga;
    }

    public static synchronized void liberar(int vaga) {
        // A negative slot is ignored, so the -1 from a failed reservation can be passed back
        // without effect.
        if (vaga >= 0) OCUPADAS.clear(vaga);
    }

    /** Nº de vagas hoje reservadas (= janelas de treino abertas). */
    public static synchronized int ocupadas() {
        return OCUPADAS.cardinality();
    }

    /** Libera todas as vagas e esquece as arenas preparadas. */
    public static synchronized void limpar() {
        OCUPADAS.clear();
        // Forgetting the prepared slots makes the next preparar rebuild every floor.
        PRONTAS.clear();
    }

    /** Centro fixo da vaga, em y=64. */
    public static Vec3 centro(int vaga) {
        return new Vec3(TmTempos.centroX(vaga), 64, TmTempos.centroZ(vaga));
    }

    /** Posição de spawn do jogador —3 blocos a oeste do centro, de frente ao vilão. */
    public static Vec3 posJogador(int vaga) {
        // The offset is on x only: the player stands 3 blocks west, matching the first puddle in
        // pocas.
        return centro(vaga).m_82520_(-3, 0, 0);
    }

    /** Posição do vilão (corpo) —3 normais / 12 gigantes ao leste, de frente ao jogador. */
    public static Vec3 posVilao(int vaga, boolean gigante) {
        // Giants stand 12 blocks out, so their larger bodies do not overlap the player at the
        // start.
        return centro(vaga).m_82520_(gigante ? 12 : 3, 0, 0);
    }

    /** Ticket que mantém carregados os chunks da vaga. */
    private static final net.minecraft.server.level.TicketType<Integer> AQUECER =
        net.minecraft.server.level.TicketType.m_9465_("dragonminez_treino_mental", Integer::compareTo, 600);
    /**
     * These limits apply only when desafiante is false; challengers use 44 on both axes.
     */
    private static final double RAIO_CENA = 60.0;
    private static final double TETO_CENA = 70.0;

    /** Raio físico do chão da arena: o configurado, mas nunca menos de 64 blocos. */
    public static int raioFisico(int configurado) {
        return Math.max(configurado, 64);
    }

    /** Garante y de no mínimo 64. */
    public static double acimaDoPiso(double y) { return Math.max(64d, y); }

    /** Aquece os chunks da vaga quando a janela abre. */
    public static void aquecer(ServerLevel mente, int vaga) {
        if (mente == null || vaga < 0) return;
        try {
            Vec3 c = centro(vaga);
            // The radius comes from the 64-block minimum: (64 + 15) / 16 = 4 chunks. The ticket is
            // keyed by slot, so each slot holds its own ticket.
            mente.m_7726_().m_8387_(AQUECER,
                new net.minecraft.world.level.ChunkPos(
                    net.minecraft.core.BlockPos.m_274446_(c)), (raioFisico(0) + 15) / 16, vaga);
        } catch (RuntimeException ignorado) {
            // falha ao aquecer não impede o treino
        }
    }

    /** Garante que o chão circular da vaga existe em y=63 antes do combate. */
    public static void preparar(ServerLevel mente, int vaga, int raioJogavel) {
        // This ensures the floor is at least 64 blocks in radius.
        raioJogavel = raioFisico(raioJogavel);
        Vec3 c = centro(vaga);
        int cx = (int) Math.floor(c.f_82479_);
        int cz = (int) Math.floor(c.f_82481_);
        int y = 63;
        // Carrega os chunks que cobrem a área até a borda.
        for (int dx = -raioJogavel - 1; dx <= raioJogavel + 1; dx += 16)
            for (int dz = -raioJogavel - 1; dz <= raioJogavel + 1; dz += 16)
                mente.m_6325_((cx + dx) >> 4, (cz + dz) >> 4);
        // The 16-block stride can stop before the +radius edge (for radius 64 the last dx is 63),
        // so the corner chunks are loaded explicitly.
        mente.m_6325_((cx + raioJogavel) >> 4, (cz + raioJogavel) >> 4);
        mente.m_6325_((cx - raioJogavel) >> 4, (cz - raioJogavel) >> 4);
        // Vaga já preparada: basta conferir o centro e a borda.
        synchronized (TmArena.class) {
            // The fast path also checks the centre and east-edge blocks, so a floor that was
            // changed after preparation is rebuilt.
            if (PRONTAS.contains(vaga)
                && mente.m_8055_(new net.minecraft.core.BlockPos(cx, y, cz)).m_60713_(net.minecraft.world.level.block.Blocks.f_50375_)
                && mente.m_8055_(new net.minecraft.core.BlockPos(cx + raioJogavel, y, cz)).m_60713_(net.minecraft.world.level.block.Blocks.f_50375_))
                return;
        }
        net.minecraft.core.BlockPos.MutableBlockPos cursor = new net.minecraft.core.BlockPos.MutableBlockPos();
        int raio2 = raioJogavel * raioJogavel;
        for (int dx = -raioJogavel; dx <= raioJogavel; dx++)
            for (int dz = -raioJogavel; dz <= raioJogavel; dz++) {
                // Only cells inside the circle dx² + dz² ≤ r² are filled. Cells that already hold
                // the floor block are left untouched.
                if (dx * dx + dz * dz > raio2) continue;
                cursor.m_122178_(cx + dx, y, cz + dz);
                if (!mente.m_8055_(cursor).m_60713_(net.minecraft.world.level.block.Blocks.f_50375_))
                    mente.m_7731_(cursor, net.minecraft.world.level.block.Blocks.f_50375_.m_49966_(), 18);
            }
        // The slot is marked only after the whole pass completes, so a failed pass is redone next
        // time.
        synchronized (TmArena.class) { PRONTAS.add(vaga); }
    }

    /**
     * Mantém a entidade na cena. Abaixo de y=56 ela volta ao ponto de retorno (ou logo acima
     * do centro) e o método devolve true. Além do limite rígido é trazida para até 30 blocos
     * do centro. No modo livre, passando de 34 blocos na horizontal ou 36 na vertical,
     * recebe um empurrão de volta para o centro.
     */
    public static boolean conter(net.minecraft.world.entity.Entity entidade, Vec3 centro, Vec3 saidaDeCura, boolean desafiante) {
        if (entidade == null || centro == null) return false;
        double dx = entidade.m_20185_() - centro.f_82479_;
        double dz = entidade.m_20189_() - centro.f_82481_;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        double vertical = entidade.m_20186_() - centro.f_82480_;
        // This is an absolute y of 56, unlike the later checks, which are relative to the centre.
        // Returning true is the only way callers learn of a fall.
        if (entidade.m_20186_() < 56.0) {
            Vec3 ancora = saidaDeCura == null ? centro.m_82520_(0, 1, 0) : saidaDeCura;
            CombatTeleport.move(entidade, ancora.f_82479_, ancora.f_82480_, ancora.f_82481_);
            entidade.m_20256_(Vec3.f_82478_);
            entidade.f_19789_ = 0.0F;
            return true;
        }
        double limiteHorizontal = desafiante ? 44.0 : RAIO_CENA;
        if (horizontal > limiteHorizontal || vertical > (desafiante ? 44.0 : TETO_CENA)) {
            // The entity keeps its direction but is pulled to 30 blocks: at 50 blocks the scale is
            // 0.6. The zero check avoids dividing by zero at the centre.
            double escala = horizontal > 0 ? Math.min(1.0, 30.0 / horizontal) : 1.0;
            // Height is capped at centre + 34 and never below 64; with a centre at y=64 the cap is
            // 98.
            double seguroY = acimaDoPiso(Math.min(entidade.m_20186_(), centro.f_82480_ + 36.0 - 2));
            Vec3 seguro = new Vec3(centro.f_82479_ + dx * escala, seguroY, centro.f_82481_ + dz * escala);
            CombatTeleport.move(entidade, seguro.f_82479_, seguro.f_82480_, seguro.f_82481_);
            entidade.m_20256_(Vec3.f_82478_);
            return false;
        }
        // The soft push below runs only for challengers.
        if (!desafiante) return false;
        Vec3 v = entidade.m_20184_();
        boolean alterou = false;
        if (horizontal > 34.0) {
            // Force grows linearly from 0.04 at 34 blocks to 0.12 at 44, where the hard limit
            // takes over.
            double forca = 0.04 + 0.08 * (horizontal - 34.0) / 10.0;
            // Subtracting the unit offset points toward the centre. horizontal > 34 rules out
            // division by zero.
            v = v.m_82520_(-dx / horizontal * forca, 0, -dz / horizontal * forca);
            alterou = true;
        }
        if (vertical > 36.0) {
            v = v.m_82520_(0, -0.08, 0);
            alterou = true;
        }
        if (alterou) { entidade.m_20256_(v); entidade.f_19864_ = true; }
        return false;
    }


    /** Poças da arena: duas brancas nas posições de jogador e vilão e seis sorteadas pela semente. */
    public static java.util.List<TmEstadoS2C.Poca> pocas(int vaga, long semente, int cor) {
        Vec3 centro = centro(vaga);
        java.util.List<TmEstadoS2C.Poca> out = new java.util.ArrayList<>();
            out.add(new TmEstadoS2C.Poca((float) (centro.f_82479_ - 3), (float) (centro.f_82481_), 2.2F, 0xFFFFFF, 1.0F));
            out.add(new TmEstadoS2C.Poca((float) (centro.f_82479_ + 3), (float) (centro.f_82481_), 2.2F, 0xFFFFFF, 1.0F));
        // A fixed seed always yields the same six puddles, as long as the order of random calls
        // stays the same.
        java.util.Random r = new java.util.Random(semente);
        for (int i = 0; i < 6; i++) {
            double ang = r.nextDouble() * Math.PI * 2;
            // The puddles land between 10 and 24 blocks from the centre, clear of both spawn
            // puddles.
            double dist = 10 + r.nextDouble() * 14.0;
            out.add(new TmEstadoS2C.Poca(
                (float) (centro.f_82479_ + Math.cos(ang) * dist),
                (float) (centro.f_82481_ + Math.sin(ang) * dist),
                0.6F + r.nextFloat() * 0.9F, cor, 0.25F + r.nextFloat() * 0.3F));
        }
        return out;
    }
}
