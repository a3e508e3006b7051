package com.dragonminez.champions.bosses.luta;

import com.dragonminez.champions.bosses.fenda.AbismoMapa;
import com.dragonminez.champions.bosses.servidor.BossesServico;
import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Coleira da arena, uma por frente: leva o boss de volta quando ele sai do
 * volume da arena ou fica sem chão. Regras e números saem de
 * {@link ColeiraArenaRegras}.
 *
 * A volta pode ser encenada pela mecânica do boss via {@link VoltaArena};
 * ao fim da encenação (ou passado {@link #ENCENADA_MAX_MS}) o corpo é
 * teleportado ao alvo se ainda estiver longe. Sem encenação, teleporta na hora.
 */
final class ColeiraArena {

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Bosses");

    /** Prazo máximo da encenação de volta. */
    static final long ENCENADA_MAX_MS = 1500L;

    /** Voltas somadas de todas as lutas no servidor. */
    static final AtomicLong VOLTAS_SERVIDOR = new AtomicLong();

    private final ContextoEncontro c;
    final ColeiraArenaRegras.Estado estado = new ColeiraArenaRegras.Estado();

    /** Marcos da arena em cache; refeitos quando o mapa ou a casa mudam. */
    private List<double[]> marcos;
    private AbismoMapa.Dados volumeDe;
    private Vec3 volumeCasa;

    /** Último ponto dentro do volume em que o boss estava no chão. */
    private Vec3 ultimoFirme;

    /** Alvo de uma encenação de volta em andamento; null = nenhuma. */
    private Vec3 encenadaPara;
    private long encenadaAteMs;

    /** Volta pedida por comando, atendida no próximo passo. */
    boolean pedido;

    /** Voltas nesta luta, a última e o motivo, para o status. */
    int voltas;
    long ultimaVoltaMs;
    String ultimoMotivo = "";

    /** Leituras do último passo, para o status. */
    boolean dentroAgora = true;
    boolean chaoAgora = true;

    ColeiraArena(ContextoEncontro c) {
        this.c = c;
    }

    void passo(DBSagasEntity entity, long agoraMs, double alturaChao) {
        // Dead bodies and bodies without physics are left alone.
        if (entity == null || !entity.m_6084_() || entity.f_19794_) return;
        ColeiraArenaRegras.Regras regras = ColeiraArenaRegras.Regras.ler(c.ev.bossId);
        if (!regras.voltaLigada()) {
            // Volta desligada: zera tudo.
            estado.zerar();
            encenadaPara = null;
            pedido = false;
            return;
        }
        // Encenação de volta em andamento: só espera ela acabar.
        if (encenadaPara != null) {
            terminarEncenada(entity, agoraMs);
            return;
        }
        // Encontro não armado, ocupado, aberto ou em cinemática: não vigia.
        if (c.aberto == null || c.aberto.ocupado() || c.ev.aberto
                || ChampionsCinematicService.isActive(entity)) {
            estado.zerar();
            return;
        }
        ColeiraArenaRegras.Volume volume = volume(regras);
        if (volume == null) return;
        dentroAgora = volume.contem(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
        chaoAgora = chaoAbaixo(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                ColeiraArenaRegras.chaoMax(regras, alturaChao));
        // Only points inside the volume while on the ground become the last firm point.
        if (dentroAgora && entity.m_20096_()) {
            ultimoFirme = entity.m_20182_();
        }
        ColeiraArenaRegras.Motivo motivo;
        // A command return skips the timers in estado.passo.
        if (pedido) {
            // Volta pedida por comando: volta já.
            pedido = false;
            motivo = ColeiraArenaRegras.Motivo.COMANDO;
            estado.voltou(agoraMs);
        } else {
            motivo = estado.passo(dentroAgora, chaoAgora, agoraMs, regras);
        }
        if (motivo == null) return;
        Vec3 vec = pontoSeguro(volume);
        if (vec == null) {
            LOG.warn("[Bosses] coleira: {} (frente {}) saiu da arena ({}) e não há ponto seguro no mapa; fica onde está",
                    c.ev.bossId, c.f.numero, motivo.id);
            return;
        }
        voltar(entity, vec, motivo, agoraMs, regras);
    }

    private void voltar(DBSagasEntity entity, Vec3 encenadaPara, ColeiraArenaRegras.Motivo motivo,
                        long ultimaVoltaMs, ColeiraArenaRegras.Regras regras) {
        voltas++;
        // This counter is shared by every fight on the server and is never reset here.
        long voltasServidor = VOLTAS_SERVIDOR.incrementAndGet();
        // The parameter carries the current time of the step.
        this.ultimaVoltaMs = ultimaVoltaMs;
        ultimoMotivo = motivo.id;
        if (regras.log) {
            LOG.warn("[Bosses] coleira: {} (frente {}) {} em {} -> volta para {} | voltas nesta luta {}, no servidor {}, empurrões anulados {}",
                    c.ev.bossId, c.f.numero, motivo.id, txt(entity.m_20182_()), txt(encenadaPara),
                    voltas, voltasServidor, ImunidadeDeslocamento.anulados());
        }
        // Velocity and fall distance are cleared before any staging, so the boss carries no
        // momentum or fall damage into it.
        entity.m_20256_(Vec3.f_82478_);
        entity.f_19789_ = 0f;
        boolean encenou = false;
        if (BossesServico.mecanica(c.ev.bossId) instanceof VoltaArena arena) {
            try {
                encenou = arena.voltarParaArena(c.ev, c.f, encenadaPara);
            } catch (RuntimeException | LinkageError e) {
                LOG.error("[Bosses] coleira: a encenação de {} falhou: {}", c.ev.bossId, e.toString(), e);
            }
        }
        // When the mechanic declines or throws, encenou stays false and the body is teleported at
        // once.
        if (encenou) {
            this.encenadaPara = encenadaPara;
            // The deadline counts from this step: 1500 ms after the return starts.
            encenadaAteMs = ultimaVoltaMs + ENCENADA_MAX_MS;
        } else {
            teleportar(entity, encenadaPara);
        }
    }

    private void terminarEncenada(DBSagasEntity entity, long agoraMs) {
        boolean vivo = false;
        if (BossesServico.mecanica(c.ev.bossId) instanceof VoltaArena arena) {
            try {
                vivo = arena.voltandoParaArena(c.f);
            } catch (RuntimeException | LinkageError ignorado) {
                vivo = false;
            }
        }
        // Encenação acabou ou passou do prazo: garante o corpo perto do alvo.
        if (!vivo || agoraMs >= encenadaAteMs) {
            Vec3 encenadaPara = this.encenadaPara;
            this.encenadaPara = null;
            // This is squared distance, so it teleports only when the body is more than 4 blocks
            // from the target.
            if (entity.m_20182_().m_82557_(encenadaPara) > 16d) {
                teleportar(entity, encenadaPara);
            }
            // The return is recorded in estado only once the staging has ended.
            estado.voltou(agoraMs);
        }
    }

    /** Teleporte direto para o alvo, zerando velocidade e queda. */
    static void teleportar(DBSagasEntity entity, Vec3 vec) {
        // Velocity is cleared both before and after the move, so no motion carries across it.
        entity.m_20256_(Vec3.f_82478_);
        entity.f_19789_ = 0f;
        entity.m_6021_(vec.f_82479_, vec.f_82480_, vec.f_82481_);
        entity.m_20256_(Vec3.f_82478_);
    }

    /** Volume da arena; recalcula os marcos quando o mapa ou a casa mudam. */
    ColeiraArenaRegras.Volume volume(ColeiraArenaRegras.Regras regras) {
        AbismoMapa.Dados dados;
        try {
            dados = AbismoMapa.dados();
        } catch (RuntimeException | LinkageError e) {
            return null; // sem mapa não há volume
        }
        // The cache compares the map data and the casa vector by identity. An equal but new Vec3
        // still triggers a rebuild.
        if (dados != volumeDe || c.casa != volumeCasa || marcos == null) {
            // `casa` nula ou Vec3.ZERO não entra.
            double[] casaXyz = c.casa == null || Vec3.f_82478_.equals(c.casa)
                    ? null : new double[]{c.casa.f_82479_, c.casa.f_82480_, c.casa.f_82481_};
            marcos = ColeiraArenaRegras.marcos(dados, c.ev.bossId, casaXyz);
            volumeDe = dados;
            volumeCasa = c.casa;
        }
        return ColeiraArenaRegras.volume(marcos, regras);
    }

    /**
     * Para onde voltar: casa do boss, centro da praça, último ponto firme e
     * ponto do corpo no mapa, nessa ordem. Vale o primeiro que assenta no chão
     * dentro do volume.
     */
    private Vec3 pontoSeguro(ColeiraArenaRegras.Volume volume) {
        List<Vec3> candidatos = new ArrayList<>();
        if (c.casa != null && !Vec3.f_82478_.equals(c.casa)) candidatos.add(c.casa);
        try {
            AbismoMapa.Ponto praca = AbismoMapa.ponto("centro_praca");
            if (praca != null) candidatos.add(praca.vec());
        } catch (RuntimeException | LinkageError ignorado) {
        }
        if (ultimoFirme != null) candidatos.add(ultimoFirme);
        try {
            candidatos.add(AbismoMapa.corpo(c.ev.bossId).vec());
        } catch (RuntimeException | LinkageError ignorado) {
        }
        for (Vec3 vec : candidatos) {
            Vec3 vec1 = assentar(vec);
            if (vec1 != null && volume.contem(vec1.f_82479_, vec1.f_82480_, vec1.f_82481_)) return vec1;
        }
        // This fallback can be outside the volume and off the ground. The result is null only when
        // there is no candidate at all.
        return candidatos.isEmpty() ? null : candidatos.get(0); // nenhum serviu: o primeiro, sem assentar
    }

    /**
     * Pousa o ponto no topo do primeiro bloco sólido com espaço livre acima,
     * varrendo de 4 blocos acima até 8 abaixo. Chunk não carregado: devolve o
     * ponto como está; sem chão na faixa: null.
     */
    private Vec3 assentar(Vec3 vec) {
        BlockPos pos = BlockPos.m_274446_(vec);
        if (!c.nivel.m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)) return vec;
        // Scans 13 blocks, from 4 above down to 8 below. The first solid block with an empty
        // collision shape directly above it wins.
        for (int i = 4; i >= -8; i--) {
            BlockPos pos1 = pos.m_7918_(0, i, 0);
            VoxelShape shape = c.nivel.m_8055_(pos1).m_60812_(c.nivel, pos1);
            if (shape.m_83281_()) continue;
            BlockPos pos2 = pos1.m_7494_();
            if (c.nivel.m_8055_(pos2).m_60812_(c.nivel, pos2).m_83281_()) {
                // Stands on the top of the shape. For example, a half-height block at y 63 gives y
                // 63.5.
                return new Vec3(vec.f_82479_, pos1.m_123342_() + shape.m_83297_(Direction.Axis.Y),
                        vec.f_82481_);
            }
        }
        return null;
    }

    /** Há bloco com colisão até {@code altura} blocos abaixo dos pés. */
    boolean chaoAbaixo(double x, double y, double z, double altura) {
        BlockPos pos = BlockPos.m_274561_(x, y, z);
        if (!c.nivel.m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)) return true; // chunk não carregado: não julga
        // k runs from the feet block down to ceil(altura) blocks below. For example, altura 2.5
        // checks 4 blocks.
        int topo = (int) Math.ceil(altura);
        for (int k = 0; k <= topo; k++) {
            BlockPos pos1 = pos.m_6625_(k);
            // Below the world's minimum build height there is no floor.
            if (pos1.m_123342_() < c.nivel.m_141937_()) return false;
            if (!c.nivel.m_8055_(pos1).m_60812_(c.nivel, pos1).m_83281_()) return true;
        }
        return false;
    }

    /** Uma linha de status da coleira. */
    String estadoTexto(long agoraMs) {
        ColeiraArenaRegras.Regras regras = ColeiraArenaRegras.Regras.ler(c.ev.bossId);
        DBSagasEntity entity = c.corpo();
        // An ultimaVoltaMs of 0 is read as no return yet.
        return String.format(Locale.ROOT,
                "%s frente %d: volta=%s imune=%s corpo=%s dentro=%s chao=%s foraHa=%dms semChaoHa=%dms voltas=%d ultima=%s%s",
                c.ev.bossId, c.f.numero, regras.voltaLigada(), regras.imuneLigado(),
                entity == null ? "-" : txt(entity.m_20182_()) + (entity.f_19794_ ? " (sem física)" : ""),
                dentroAgora, chaoAgora, estado.foraHaMs(agoraMs), estado.semChaoHaMs(agoraMs),
                voltas, ultimaVoltaMs == 0 ? "nunca" : (agoraMs - ultimaVoltaMs) / 1000 + "s atrás",
                ultimoMotivo.isEmpty() ? "" : " (" + ultimoMotivo + ")");
    }

    private static String txt(Vec3 vec) {
        return vec == null ? "-" : String.format(Locale.ROOT, "(%.1f, %.1f, %.1f)",
                vec.f_82479_, vec.f_82480_, vec.f_82481_);
    }
}
