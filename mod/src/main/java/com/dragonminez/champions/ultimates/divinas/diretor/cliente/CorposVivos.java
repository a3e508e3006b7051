package com.dragonminez.champions.ultimates.divinas.diretor.cliente;

import com.dragonminez.champions.client.CenasAoRedor;
import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.combat.ChampionsUltimateDefinition;
import com.dragonminez.champions.linhagem.client.momentos.LinhagemAncoras;
import com.dragonminez.champions.ultimates.divinas.diretor.Corpos;
import com.dragonminez.champions.ultimates.divinas.diretor.CorposDaCena;
import com.dragonminez.champions.ultimates.divinas.diretor.Osso;
import com.dragonminez.champions.ultimates.divinas.diretor.PecaCena;
import com.dragonminez.champions.ultimates.divinas.diretor.Ponto;
import com.dragonminez.champions.ultimates.divinas.diretor.Quadro;
import com.dragonminez.champions.ultimates.divinas.diretor.Quem;
import com.dragonminez.champions.ultimates.divinas.diretor.Tempo;
import com.dragonminez.champions.ultimates.divinas.familias.cena.CenaDivina;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Corpos da cena corrigidos pelo que o cliente ve: os pes ganham o desvio medido da entidade,
 * e os ossos o erro medido nos pontos gravados de quem esta capturado.
 */
final class CorposVivos implements Corpos{

    // desvio dos pes acima disso e descartado
    private static final double MAX_DESVIO = 8.0;
    // teto do erro por osso, na escala do corpo
    private static final double MAX_OSSO = 1.5;

    /**
     * Only these bones have recorded points. MAOS has none and is built from the average of the
     * two hands in osso.
     */
    private static final Map<Osso, String> PONTOS = Map.of(
            Osso.OLHOS, "olhos", Osso.CABECA, "cabeca", Osso.PEITO, "peito", Osso.CENTRO, "centro",
            Osso.MAO_DIREITA, "mao_d", Osso.MAO_ESQUERDA, "mao_e");

    /**
     * State kept per Quem. When the entity changes, preparar clears desvio, dif and base so old
     * measurements never carry over to a new body.
     */
    private static final class Corpo {
        Entity entidade;
        CorposDaCena base;
        double escala = 1.0;
        // desvio medido dos pes (local)
        Vec3 desvio = Vec3.f_82478_;
        // erro medido por osso, no giro do corpo (frente, altura, direita)
        final Map<Osso, Vec3> dif = new EnumMap<>(Osso.class);
    }

    /**
     * The constructor fills this for every Quem, so get never returns null here.
     */
    private final Map<Quem, Corpo> corpos = new EnumMap<>(Quem.class);
    private final CenaDivina cena;
    private final ChampionsUltimateDefinition definicao;
    private final Tempo tempo;
    private Vec3 ancora = Vec3.f_82478_;
    private Vec3 eixo = new Vec3(1, 0, 0);
    private double agora;
    // de onde vem as entidades; sem ela, do estado cinematico do cliente
    private final CenasAoRedor.Cena fonte;
    /**
     * cena may be null: then the animations come from definicao and the base positions come from
     * the live entities.
     */
    CorposVivos(CenaDivina cena, ChampionsUltimateDefinition definicao, Tempo tempo, CenasAoRedor.Cena fonte) {
        this.fonte = fonte;
        this.cena = cena; this.definicao = definicao; this.tempo = tempo;

        for (Quem quem : Quem.values()) corpos.put(quem, new Corpo());
    }

    /** Posicoes base: as da cena, ou, sem cena, as das proprias entidades. */
    private CorposDaCena.Posicoes posicoes() {
        if (cena != null) return CorposDaCena.daCena(cena);
        // Without a cena, a missing attacker stands at x -2 facing +x, and a missing victim stands
        // at the origin facing -x.
        return new CorposDaCena.Posicoes() {
            @Override public Vec3 pes(Quem quem, double t) {
                Corpo corpo = CorposVivos.this.corpos.get(quem);
                if (corpo.entidade == null)
                    return new Vec3(quem == Quem.ATACANTE ? -2 : 0, 0, 0);
                Vec3 pos = corpo.entidade.m_20318_(DiretorCliente.parcial);
                return local(pos);
            }
            @Override public Vec3 frente(Quem quem, double t) {
                Corpo corpo = CorposVivos.this.corpos.get(quem);
                return corpo.entidade == null
                        ? new Vec3(quem == Quem.ATACANTE ? 1 : -1, 0, 0)
                        : direcao(giro(corpo.entidade));
            }
        };
    }

    /** Giro do corpo - so yaw, sem pitch. */
    private static Vec3 giro(Entity entity) {
        // Pitch is fixed at zero, so frente stays horizontal. Living entities use the interpolated
        // body yaw rather than the view yaw.
        float parcial = DiretorCliente.parcial;
        return Vec3.m_82498_(0, entity instanceof LivingEntity vivo
                ? Mth.m_14189_(parcial, vivo.f_20884_, vivo.f_20883_)
                : entity.m_5675_(parcial));
    }

    /**
     * Converts a world point into the scene frame around ancora and eixo.
     */
    private Vec3 local(Vec3 vec){ return ChampionsUltimateDefinition.local(ancora, eixo, vec); }

    /** Direcao, sem passar pela ancora. */
    private Vec3 direcao(Vec3 vec){ return ChampionsUltimateDefinition.local(Vec3.f_82478_, eixo, vec); }
    /** Escolhe os corpos da vez e mede o desvio dos pes. */
    void preparar(double agora, Vec3 ancora, Vec3 eixo) {
        // Must run before medir and the getters each frame. local and desvio read these fields.
        this.ancora = ancora; this.eixo = eixo; this.agora = agora;
        for (Quem quem : Quem.values()) {
            Corpo corpo = corpos.get(quem);
            Entity entity = fonte != null
                    ? (quem == Quem.ATACANTE ? fonte.atacante() : fonte.vitima())
                    : (quem == Quem.ATACANTE ? ChampionsCinematicClientState.attackerEntity() : ChampionsCinematicClientState.victimEntity());

            if (entity != corpo.entidade) {
                corpo.entidade = entity;
                corpo.dif.clear();
                corpo.desvio = Vec3.f_82478_;
                corpo.base = null;
            }

            // Scale is relative to a height of 1.8 and never goes below 0.5. For example, height
            // 0.9 gives 0.5 and height 3.6 gives 2.0.
            double escala = entity == null ? 1.0 : Math.max(0.5, entity.m_20206_() / 1.8);
            // The base is rebuilt only when it is missing or the scale moves by more than 0.01, so
            // small height jitter does not rebuild it each frame.
            if (corpo.base == null || Math.abs(escala - corpo.escala) > 0.01) {
                corpo.escala = escala;
                String atacante = cena == null ? definicao.attackerAnimation() : cena.clipe();
                String vitima = cena == null ? definicao.victimAnimation() : cena.clipe() + "_reaction";
                corpo.base = new CorposDaCena(posicoes(), atacante, vitima, tempo, escala);
            }

            if (entity == null) continue;
            // pede os pontos gravados da entidade
            LinhagemAncoras.querer(entity.m_19879_(), 3);
            Vec3 agoraLocal = local(entity.m_20318_(DiretorCliente.parcial));
            Vec3 medida = agoraLocal.m_82546_(corpo.base.pes(quem, agora));
            // desvio grande demais nao e erro, e descartado
            corpo.desvio = medida.m_82553_() > MAX_DESVIO ? Vec3.f_82478_ : medida;
        }
    }

    /**
     * Mede o erro de quem esta capturado. A referencia nao e o osso cru, e osso + desvio
     * medido + o contato do ajuste do quadro.
     */
    void medir(double tempo, Quadro.Corpo quadro) {
        // The hand correction is updated first, even for bodies that are skipped below.
        corrigir(quadro);
        for (Quem quem : Quem.values()) {
            Corpo corpo = corpos.get(quem);
            if (corpo.entidade == null || corpo.base == null) continue;
            if (!LinhagemAncoras.capturado(corpo.entidade)) continue;

            Quadro.Ajuste ajuste = quadro.ajuste(quem);
            // na lente, um ajuste que trapaceia nao e medido
            if (ajuste != null && DiretorCliente.naLente() && ajuste.trapaceia()) continue;

            Vec3 contato = ajuste == null ? Vec3.f_82478_ : ajuste.contato();
            Vec3 frente = corpo.base.frente(quem, tempo);
            // Only the x and z parts of frente and direita are used, so the error is split on the
            // horizontal plane while height passes straight through.
            Vec3 direita = Ponto.direita(frente);

            for (Map.Entry<Osso, String> entry : PONTOS.entrySet()) {
                Vec3 gravado = LinhagemAncoras.gravado(corpo.entidade.m_19879_(), entry.getValue());
                if (gravado == null) continue;

                Vec3 real = local(gravado);
                Vec3 esperado = corpo.base.osso(quem, entry.getKey(), tempo)
                        .m_82549_(corpo.desvio).m_82549_(contato);
                Vec3 erro = real.m_82546_(esperado);
                double limite = MAX_OSSO * corpo.escala;
                // Errors of 64 or more, and NaN, are dropped rather than clamped.
                if (!(erro.m_82553_() < 64)) continue;

                // Clamped to 1.5 times the scale. For example, at scale 2 an error of 5 becomes
                // length 3.
                if (erro.m_82553_() > limite) erro = erro.m_82490_(limite / erro.m_82553_());

                // frente, altura, direita
                Vec3 medido = new Vec3(
                        erro.f_82479_ * frente.f_82479_ + erro.f_82481_ * frente.f_82481_,
                        erro.f_82480_,
                        erro.f_82479_ * direita.f_82479_ + erro.f_82481_ * direita.f_82481_);
                // Moves 35% toward the new value each call. From 0 toward 1, it goes to 0.35, then
                // to 0.58.
                Vec3 antes = corpo.dif.get(entry.getKey());
                // fator 0.35: alisa a medida
                corpo.dif.put(entry.getKey(), antes == null ? medido : antes.m_165921_(medido, 0.35));
            }
        }
    }

    // teto da correcao de cada lado
    private static final double MAX_CORRECAO = 0.6;
    private Vec3 corrigeA = Vec3.f_82478_, corrigeV = Vec3.f_82478_;

    Vec3 correcao(Quem quem) { return quem == Quem.ATACANTE ? corrigeA : corrigeV; }

    /**
     * No toque, aproxima as maos gravadas dos dois corpos com correcao suave e limitada;
     * sem toque, a correcao decai.
     */
    private void corrigir(Quadro.Corpo quadro) {
        if (quadro.toque() == null) {
            // Each call without a touch keeps 80% of the correction. Once the squared length falls
            // below 1e-5, it snaps to zero.
            corrigeA = corrigeA.m_82556_() < 1.0E-5 ? Vec3.f_82478_ : corrigeA.m_82490_(0.8);
            corrigeV = corrigeV.m_82556_() < 1.0E-5 ? Vec3.f_82478_ : corrigeV.m_82490_(0.8);
            return;
        }

        // A weak touch leaves both corrections as they are, neither growing nor decaying.
        if (quadro.toque().peso() < 0.9) return;
        Vec3 maoA = null, maoV = null;
        for (Quadro.Braco mao : quadro.bracos()) {
            Entity entity = entidade(mao.quem());
            Vec3 gravado = entity != null && LinhagemAncoras.capturado(entity)
                    ? LinhagemAncoras.gravado(entity.m_19879_(), mao.direito() ? "mao_d" : "mao_e") : null;
            // sem as duas mãos exatas, não tem correção: não inventa encaixe
            if (gravado == null) return;
            if (mao.quem() == Quem.ATACANTE) maoA = local(gravado);
            else maoV = local(gravado);
        }

        // Two arms of the same side leave the other hand null, so nothing changes.
        if (maoA == null || maoV == null) return;
        Vec3 delta = maoV.m_82546_(maoA);
        // longe demais para ser um toque
        if (!(delta.m_82553_() < 4.0)) return;
        // cada lado anda um pouco em direcao ao outro; na altura, so sobe
        corrigeA = teto(corrigeA.m_82520_(delta.f_82479_ * 0.125, Math.max(0, delta.f_82480_) * 0.25, delta.f_82481_ * 0.125));
        corrigeV = teto(corrigeV.m_82520_(-delta.f_82479_ * 0.125, Math.max(0, -delta.f_82480_) * 0.25, -delta.f_82481_ * 0.125));
    }
    /**
     * Caps the length at MAX_CORRECAO while keeping the direction.
     */
    private static Vec3 teto(Vec3 vec) {
        double modulo = vec.m_82553_();
        return modulo > MAX_CORRECAO ? vec.m_82490_(MAX_CORRECAO / modulo) : vec;
    }

    Entity entidade(Quem quem){ return corpos.get(quem).entidade; }
    Quem quem(Entity entity) {
        // Gives null for a null entity or for one that is not in the scene.
        for (Quem quem : Quem.values()) if (entity != null && corpos.get(quem).entidade == entity) return quem;
        return null;
    }

    String clipe(Quem quem) { return base(quem).clipe(quem); }

    private CorposDaCena base(Quem quem) {
        Corpo corpo = corpos.get(quem);
        // Built on demand at scale 1 with the definicao animations if asked before preparar has
        // made one.
        if (corpo.base == null)
            corpo.base = new CorposDaCena(posicoes(), definicao.attackerAnimation(), definicao.victimAnimation(), tempo, 1.0);
        return corpo.base;
    }
    /** Quanto da medida ainda vale no tempo pedido: some a 10 de distancia de agora. */
    private Vec3 desvio(Quem quem, double tempo) {
        // The weight falls linearly with distance from agora. At 5 away, half the offset applies,
        // and from 10 on it is zero.
        double peso = 1.0 - Math.min(1, Math.abs(tempo - agora) / 10);
        return peso <= 0 ? Vec3.f_82478_ : corpos.get(quem).desvio.m_82490_(peso);
    }

    @Override public Vec3 pes(Quem quem, double tempo) { return base(quem).pes(quem, tempo).m_82549_(desvio(quem, tempo)); }
    @Override
    public Vec3 frente(Quem quem, double tempo) {
        return base(quem).frente(quem, tempo);
    }
    @Override
    public Vec3 osso(Quem quem, Osso osso, double tempo) {
        Vec3 base = base(quem).osso(quem, osso, tempo).m_82549_(desvio(quem, tempo));
        if (osso == Osso.MAOS) {
            // MAOS leva a media das duas mãos medidas
            return base.m_82549_(diferenca(quem, Osso.MAO_DIREITA, tempo)
                    .m_82549_(diferenca(quem, Osso.MAO_ESQUERDA, tempo)).m_82490_(0.5));
        }
        return base.m_82549_(diferenca(quem, osso, tempo));
    }

    private Vec3 diferenca(Quem quem, Osso osso, double tempo) {
        // dif is stored as (forward, height, right). This undoes the projection done in medir,
        // using the facing at the requested time.
        Vec3 dif = corpos.get(quem).dif.get(osso);
        if (dif == null) return Vec3.f_82478_;
        // o local sai de volta pro mundo, no giro de agora do corpo
        Vec3 frente = frente(quem, tempo);
        Vec3 direita = Ponto.direita(frente);
        return new Vec3(
                frente.f_82479_ * dif.f_82479_ + direita.f_82479_ * dif.f_82481_,
                dif.f_82480_,
                frente.f_82481_ * dif.f_82479_ + direita.f_82481_ * dif.f_82481_);
    }
    /**
     * Shoulders get the foot offset but no per-bone error, since there is no recorded shoulder
     * point.
     */
    @Override public Vec3 ombro(Quem quem, boolean direito, double tempo) { return base(quem).ombro(quem, direito, tempo).m_82549_(desvio(quem, tempo)); }
    @Override
    public double escala(Quem quem) {
        return corpos.get(quem).escala;
    }
    @Override
    public double braco(Quem quem) {
        return base(quem).braco(quem);
    }
    @Override public Vec3 frenteDoOsso(Quem quem, Osso osso, double tempo) { return base(quem).frenteDoOsso(quem, osso, tempo); }

    // pecas seguem o corpo do atacante
    @Override public Vec3 ossoDaPeca(PecaCena peca, PecaCena.Estado estado, String variante, double tempo) { return base(Quem.ATACANTE).ossoDaPeca(peca, estado, variante, tempo); }
}
