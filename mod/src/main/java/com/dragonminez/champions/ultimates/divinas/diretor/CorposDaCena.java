package com.dragonminez.champions.ultimates.divinas.diretor;

import com.dragonminez.champions.ultimates.divinas.diretor.modelo.ModeloGeo;
import com.dragonminez.champions.ultimates.divinas.diretor.modelo.Recursos;
import com.dragonminez.champions.ultimates.divinas.familias.cena.CenaDivina;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * {@link Corpos} derivados de uma {@link CenaDivina}: pés e frente vêm da cena, e os ossos vêm da pose dos clipes
 * ({@link Recursos#clipeDoCorpo}) aplicada ao modelo humano. Sem modelo ou pose, usa posições de reserva fixas.
 */
public class CorposDaCena implements Corpos {
    /** Tamanho de 1 pixel do modelo, em blocos. */
    public static final double PX = 0.05859375;
    /**
     * Bone names are looked up in the human geo model. When the model doesn't resolve a name
     * (indice below 0), the lookup falls back to reserva.
     */
    private static final String CABECA = "head";
    private static final String TRONCO = "body";
    private static final String BRACO_D = "right_arm";
    private static final String BRACO_E = "left_arm";
    private static final String PERNA_D = "right_leg";
    private static final String PERNA_E = "left_leg";

    /** Consulta a cena: pés e frente do atacante/vítima em um instante. */
    public interface Posicoes {
        Vec3 pes(Quem quem, double tickCena);

        Vec3 frente(Quem quem, double tickCena);
    }

    /** Definição de um nó: osso do modelo + offset em pixels no espaço desse osso. */
    private record Def(String osso, float x, float y, float z) {
    }

    /**
     * Offsets are in model pixels, in the bone's own space, with negative z pointing forward.
     * Bones not listed here, other than MAOS and PES, always use reserva. Map.ofEntries rejects
     * duplicate keys when the class loads.
     */
    private static final Map<Osso, Def> DEFS = Map.ofEntries(
            Map.entry(Osso.CABECA, new Def(CABECA, 0f, 4f, 0f)),
            Map.entry(Osso.OLHOS, new Def(CABECA, 0f, 3.8f, -4.3f)),
            Map.entry(Osso.PEITO, new Def(TRONCO, 0f, -5f, -2.3f)),
            Map.entry(Osso.CENTRO, new Def(TRONCO, 0f, -9f, 0f)),
            Map.entry(Osso.MAO_DIREITA, new Def(BRACO_D, 1f, -10f, 0f)),
            Map.entry(Osso.MAO_ESQUERDA, new Def(BRACO_E, -1f, -10f, 0f)),
            Map.entry(Osso.COTOVELO_DIREITO, new Def(BRACO_D, 1f, -4f, 2f)),
            Map.entry(Osso.COTOVELO_ESQUERDO, new Def(BRACO_E, -1f, -4f, 2f)),
            Map.entry(Osso.JOELHO_DIREITO, new Def(PERNA_D, 0f, -6f, -2f)),
            Map.entry(Osso.JOELHO_ESQUERDO, new Def(PERNA_E, 0f, -6f, -2f)),
            Map.entry(Osso.PE_DIREITO, new Def(PERNA_D, 0f, -11.5f, -1f)),
            Map.entry(Osso.PE_ESQUERDO, new Def(PERNA_E, 0f, -11.5f, -1f)),
            Map.entry(Osso.COSTAS, new Def(TRONCO, 0f, -5f, 2.3f)),
            Map.entry(Osso.QUEIXO, new Def(CABECA, 0f, 0.5f, -4f)),
            Map.entry(Osso.BARRIGA, new Def(TRONCO, 0f, -9.5f, -2.2f)));
    // Osso.MAOS não está no mapa: é o ponto médio entre as duas mãos (ver local).

    private final Posicoes posicoes;
    private final String clipeAtacante;
    private final String clipeVitima;
    private final Tempo tempo;
    /** Escala da pose e dos ossos. */
    private final double escala;

    /** Instância com os clipes {@code clipe}/{@code clipe_reaction} da cena e escala 1. */
    public CorposDaCena(CenaDivina divina, Tempo tempo) {
        // The victim's clip is always the attacker's clip name with "_reaction" appended.
        this(daCena(divina), divina.clipe(), divina.clipe() + "_reaction", tempo, 1.0);
    }

    /** Instância genérica: clipes independentes por lado + escala da pose. */
    public CorposDaCena(Posicoes posicoes, String clipeAtacante, String clipeVitima, Tempo tempo, double escala) {
        this.posicoes = posicoes;
        this.clipeAtacante = clipeAtacante;
        this.clipeVitima = clipeVitima;
        // A null tempo falls back to Tempo.REAL, so pose never has to check for it.
        this.tempo = tempo != null ? tempo : Tempo.REAL;
        this.escala = escala;
    }

    /** Posições tiradas de uma {@link CenaDivina}. */
    public static Posicoes daCena(CenaDivina cena) {
        return new Posicoes() {
            @Override
            public Vec3 pes(Quem quem, double t) {
                return quem == Quem.ATACANTE ? cena.atacante(t) : cena.vitima(t);
            }

            @Override
            public Vec3 frente(Quem quem, double t) {
                return quem == Quem.ATACANTE ? cena.direcaoAtacante(t) : cena.direcaoVitima(t);
            }
        };
    }

    /**
     * Par de corpos com escalas próprias para atacante e vítima; com escalas iguais, os dois lados usam a mesma
     * instância. Os ossos das peças vêm sempre do lado do atacante.
     */
    public static Corpos par(CenaDivina cena, Tempo tempo, double escalaAtacante, double escalaVitima) {
        var pose = new CorposDaCena(daCena(cena), cena.clipe(), cena.clipe() + "_reaction", tempo, escalaAtacante);
        // This is an exact double comparison. When the scales are equal, both sides share one
        // instance and its pose cache. The cache is keyed by side, so the entries don't collide.
        var vitima = escalaVitima == escalaAtacante ? pose
                : new CorposDaCena(daCena(cena), cena.clipe(), cena.clipe() + "_reaction", tempo, escalaVitima);
        return new Corpos() {
            private CorposDaCena de(Quem q) {
                return q == Quem.ATACANTE ? pose : vitima;
            }

            @Override
            public Vec3 pes(Quem q, double t) {
                return de(q).pes(q, t);
            }

            @Override
            public Vec3 frente(Quem q, double t) {
                return de(q).frente(q, t);
            }

            @Override
            public Vec3 osso(Quem q, Osso o, double t) {
                return de(q).osso(q, o, t);
            }

            @Override
            public Vec3 ombro(Quem q, boolean dir, double t) {
                return de(q).ombro(q, dir, t);
            }

            @Override
            public double escala(Quem q) {
                return de(q).escala(q);
            }

            @Override
            public double braco(Quem q) {
                return de(q).braco(q);
            }

            @Override
            public Vec3 frenteDoOsso(Quem q, Osso o, double t) {
                return de(q).frenteDoOsso(q, o, t);
            }

            @Override
            public Vec3 ossoDaPeca(PecaCena p, PecaCena.Estado e, String eixo, double t) {
                return pose.ossoDaPeca(p, e, eixo, t);
            }
        };
    }

    @Override
    public Vec3 pes(Quem quem, double tickCena) {
        return posicoes.pes(quem, tickCena);
    }

    @Override
    public Vec3 frente(Quem quem, double tickCena) {
        Vec3 f = posicoes.frente(quem, tickCena);
        // Only the horizontal part counts; any vertical component of the scene direction is
        // dropped.
        double h = Math.hypot(f.f_82479_, f.f_82481_);
        // frente horizontal unitária; se degenerada, os lados se encaram no eixo X
        return h < 1.0E-6 ? new Vec3(quem == Quem.ATACANTE ? 1 : -1, 0, 0) : new Vec3(f.f_82479_ / h, 0, f.f_82481_ / h);
    }

    @Override
    public Vec3 osso(Quem quem, Osso osso, double tickCena) {
        Vec3 pes = pes(quem, tickCena);
        if (osso == Osso.PES) return pes;
        // The body-space offset is turned by the horizontal front and added to the feet. PES skips
        // this step because it is the feet themselves.
        return pes.m_82549_(noMundo(local(osso, pose(quem, tickCena)), frente(quem, tickCena)));
    }

    @Override
    public Vec3 ombro(Quem quem, boolean direito, double tickCena) {
        // origem do osso do braço na pose
        var comum = Recursos.geo("geo/entity/races/human.geo.json");
        Matrix4f[] comumPose = pose(quem, tickCena);
        String via = direito ? BRACO_D : BRACO_E;
        // This uses the arm bone's origin, which is its pivot, not a point along the arm. The
        // origin is in pixels, so it is scaled by PX and escala, as in local.
        if (comum != null && comumPose != null && comum.indice(via) >= 0) {
            var ponta = comumPose[comum.indice(via)].transformPosition(new Vector3f());
            return pes(quem, tickCena).m_82549_(noMundo(
                    new Vec3(ponta.x, ponta.y, ponta.z).m_82490_(PX * escala), frente(quem, tickCena)));
        }
        // sem rig: ombro fixo dos lados do corpo
        return pes(quem, tickCena).m_82549_(noMundo(
                new Vec3(direito ? 0.30 : -0.30, 1.29, 0).m_82490_(escala), frente(quem, tickCena)));
    }

    @Override
    public double escala(Quem quem) {
        return escala;
    }

    @Override
    public double braco(Quem quem) {
        // BRACO_PX is in model pixels; PX turns it into blocks before the scale is applied.
        return Encontro.BRACO_PX * PX * escala;
    }

    @Override
    public Vec3 frenteDoOsso(Quem quem, Osso osso, double tickCena) {
        Vec3 corpo = frente(quem, tickCena);
        if (osso != Osso.OLHOS && osso != Osso.CABECA) return corpo;
        // olhos/cabeça seguem a direção da cabeça na pose
        var comum = Recursos.geo("geo/entity/races/human.geo.json");
        Matrix4f[] comumPose = pose(quem, tickCena);
        if (comum == null || comumPose == null || comum.indice(CABECA) < 0) return corpo;
        var cabeca = comumPose[comum.indice(CABECA)];
        // transformDirection ignores the translation. (0, 0, -1) is forward because model z points
        // back.
        var olho = cabeca.transformDirection(new Vector3f(0, 0, -1));
        return Ponto.unitario(noMundo(new Vec3(olho.x, olho.y, olho.z), corpo), corpo);
    }

    /** Chave do cache de poses: lado + tick de cena. */
    private record Instante(Quem quem, double tempoCena) {
    }

    // Cache LRU das poses por (quem, tick de cena), limitado a 40 entradas.
    private final Map<Instante, Matrix4f[]> poses = new LinkedHashMap<>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Instante, Matrix4f[]> e) {
            // The map is in access order, so each get moves its entry to the end. The least
            // recently read pose is evicted when a 41st entry goes in.
            return size() > 40;
        }
    };

    private Matrix4f[] pose(Quem quem, double tickCena) {
        // The key uses tempo.cena(tickCena), not the raw tick, so ticks that map to the same scene
        // time share one entry. The cached array is returned as is and must only be read.
        var instante = new Instante(quem, tempo.cena(tickCena));
        var cache = poses.get(instante);
        if (cache == null) {
            // não cacheia a falha
            cache = pose(quem == Quem.ATACANTE ? clipeAtacante : clipeVitima, instante.tempoCena);
            // Null results are not stored, so a missing model or clip is retried on every call.
            if (cache != null) poses.put(instante, cache);
        }
        return cache;
    }

    /** Matrizes da pose do clipe no instante dado (em ticks), ou {@code null} sem modelo. */
    public static Matrix4f[] pose(String clipe, double tickCena) {
        var comum = Recursos.geo("geo/entity/races/human.geo.json");
        if (comum == null) return null;
        // Clip time is in seconds at 20 ticks per second, so tick 30 reads the pose at 1.5 s.
        return comum.matrizes(Recursos.clipeDoCorpo(clipe), tickCena / 20.0);
    }

    /** Matrizes da pose do clipe postas no mundo, nos pés e na frente dados, com a escala dada. */
    public static Matrix4f[] matrizes(String clipe, double tickCena, Vec3 pes, Vec3 frente, double escala) {
        var bones = pose(clipe, tickCena);
        if (bones == null) return null;
        // frente is used as given, including its y. It should be a unit horizontal vector such as
        // frente() returns; otherwise the forward column is tilted or stretched.
        var direita = Ponto.direita(frente);
        float s = (float) (PX * escala);
        var f = frente;
        // colunas: direita, cima e -frente escaladas; translação nos pés
        var m = new Matrix4f(
                (float) direita.f_82479_ * s, (float) direita.f_82480_ * s, (float) direita.f_82481_ * s, 0,
                0, s, 0, 0,
                (float) -f.f_82479_ * s, (float) -f.f_82480_ * s, (float) -f.f_82481_ * s, 0,
                (float) pes.f_82479_, (float) pes.f_82480_, (float) pes.f_82481_, 1);
        // Each matrix is replaced by m times the bone matrix, which takes bone-space pixels
        // straight to world blocks. The array from pose is overwritten and returned.
        for (int i = 0; i < bones.length; i++) bones[i] = new Matrix4f(m).mul(bones[i]);
        return bones;
    }

    /** Clipe usado por um lado. */
    public String clipe(Quem quem) {
        return quem == Quem.ATACANTE ? clipeAtacante : clipeVitima;
    }

    /** Posição do osso relativa aos pés, nos eixos do corpo; sem rig usa {@link #reserva}. */
    private Vec3 local(Osso osso, Matrix4f[] bones) {
        if (osso == Osso.MAOS) {
            // ponto médio entre as duas mãos
            var d = local(Osso.MAO_DIREITA, bones);
            return d.m_165921_(local(Osso.MAO_ESQUERDA, bones), 0.5);
        }
        var def = DEFS.get(osso);
        var geo = Recursos.geo("geo/entity/races/human.geo.json");
        // All four must hold: a DEFS entry, the model, a pose and the bone in the model. If any
        // one fails, the position comes from reserva.
        if (def != null && geo != null && bones != null && geo.indice(def.osso) >= 0) {
            var p = bones[geo.indice(def.osso)].transformPosition(new Vector3f(def.x, def.y, def.z));
            return new Vec3(p.x, p.y, p.z).m_82490_(PX * escala);   // pixels → blocos
        }
        // reserva is already in blocks, so only escala applies, not PX.
        return reserva(osso).m_82490_(escala);
    }

    /** Posições fixas dos ossos quando não há rig ou pose. */
    private static Vec3 reserva(Osso osso) {
        // Values are in blocks relative to the feet, on the same axes as local, with negative z
        // forward. The default covers CENTRO, BARRIGA and any bone not listed.
        return switch (osso) {
            case OLHOS -> new Vec3(0, 1.62, -0.25);
            case CABECA -> new Vec3(0, 1.62, 0);
            case PEITO -> new Vec3(0, 1.10, -0.14);
            case MAO_DIREITA -> new Vec3(0.36, 0.72, 0);
            case MAO_ESQUERDA -> new Vec3(-0.36, 0.72, 0);
            // local never reaches this case, because it resolves MAOS as the midpoint of the hands
            // first. The value matches that midpoint.
            case MAOS -> new Vec3(0, 0.72, 0);
            case PE_DIREITO, PE_ESQUERDO, PES -> Vec3.f_82478_;   // no chão
            case JOELHO_DIREITO, JOELHO_ESQUERDO -> new Vec3(
                    osso == Osso.JOELHO_DIREITO ? 0.12 : -0.12, 0.42, -0.12);   // meio da perna, à frente
            case COTOVELO_DIREITO, COTOVELO_ESQUERDO -> new Vec3(
                    osso == Osso.COTOVELO_DIREITO ? 0.36 : -0.36, 1.08, 0.10);   // meio do braço, atrás
            case COSTAS -> new Vec3(0, 1.10, 0.14);   // traseira do tronco
            case QUEIXO -> new Vec3(0, 1.42, -0.24);   // abaixo da cabeça, à frente
            default -> new Vec3(0, 0.88, 0);   // demais: meio do tronco
        };
    }

    /** Gira o offset local (x = direita, y = vertical, z = trás) para o mundo a partir da frente {@code f}. */
    private static Vec3 noMundo(Vec3 local, Vec3 f) {
        // Only the x and z of the right vector are used, and local y passes through unchanged, so
        // the rotation is about the vertical axis. Example: local (0, 0, -1), one block forward,
        // maps to (f.x, 0, f.z).
        var r = Ponto.direita(f);
        return new Vec3(r.f_82479_ * local.f_82479_ - f.f_82479_ * local.f_82481_,
                local.f_82480_,
                r.f_82481_ * local.f_82479_ - f.f_82481_ * local.f_82481_);
    }

    @Override
    public Vec3 ossoDaPeca(PecaCena peca, PecaCena.Estado estado, String osso, double tickCena) {
        // pose própria da peça
        return PosePeca.osso(estado, osso);
    }
}
