package com.dragonminez.champions.sagarof.cena.logica;

import com.dragonminez.champions.ultimates.divinas.diretor.Corpos;
import com.dragonminez.champions.ultimates.divinas.diretor.Osso;
import com.dragonminez.champions.ultimates.divinas.diretor.Quem;
import com.dragonminez.champions.ultimates.divinas.diretor.modelo.ClipesGeo;
import com.dragonminez.champions.ultimates.divinas.diretor.modelo.ModeloGeo;
import com.dragonminez.champions.ultimates.divinas.diretor.modelo.Recursos;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Acessores de corpo de cada ator do roteiro no sistema de coordenadas local da tomada.
 *
 * <p>Pés, frente, ossos e a frente da cabeça são resolvidos a cada instante a partir
 * da pose do clipe que o ator toca naquele momento. O nome do clipe em
 * {@link Ator.Estado#clipe} também aponta o arquivo em que a animação está.
 */
public final class CorposRof implements Corpos {

    /** Pasta dos arquivos de clipes desta saga. */
    public static final String CLIPES = "rof_cena/clipes/";

    /** Cache do arquivo de cada nome de clipe. */
    private static final Map<String, String> ARQUIVOS = new ConcurrentHashMap<>();

    /**
     * inicio is added to every time passed to the Corpos methods below; the static helpers take a
     * time that is already shifted.
     */
    private final Base base;
    private final Ator atacante;
    private final Ator vitima;
    /** Defasagem do relógio, somada ao tempo de cada consulta. */
    private final double inicio;

    CorposRof(Base base, Ator atacante, Ator vitima, double inicio) {
        this.base = base;
        this.atacante = atacante;
        this.vitima = vitima;
        this.inicio = inicio;
    }

    /**
     * Any value other than ATACANTE, null included, selects the victim.
     */
    private Ator ator(Quem quem) {
        return quem == Quem.ATACANTE ? this.atacante : this.vitima;
    }

    @Override public Vec3 pes(Quem quem, double tempo) {
        return this.base.local(this.ator(quem).pos(tempo + this.inicio));
    }

    @Override public Vec3 frente(Quem quem, double tempo) {
        Vec3 f = this.base.dirLocal(this.ator(quem).frente(tempo + this.inicio));
        // Only the horizontal part is kept and normalized, so pitch is dropped: a local facing of
        // (3, 5, 4) becomes (0.6, 0, 0.8). A nearly vertical facing falls back to +X.
        double norma = Math.hypot(f.f_82479_, f.f_82481_);
        return norma < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0)
            : new Vec3(f.f_82479_ / norma, 0.0, f.f_82481_ / norma);
    }

    @Override public Vec3 osso(Quem quem, Osso osso, double tempo) {
        return this.base.local(osso(this.ator(quem), osso, tempo + this.inicio));
    }

    @Override public Vec3 frenteDoOsso(Quem quem, Osso osso, double tempo) {
        // Only the head and eyes have a direction of their own. Every other bone, and a model or
        // head bone that can't be found, uses the body facing.
        if (osso != Osso.OLHOS && osso != Osso.CABECA) return this.frente(quem, tempo);

        Ator ator = this.ator(quem);
        ModeloGeo geo = Recursos.geo(ator.modelo.geo());
        int indice = geo == null ? -1 : geo.indice(ator.modelo.corpo().cabeca);
        if (indice < 0) return this.frente(quem, tempo);

        // A direção do osso da cabeça já vem da animação; a frente do ator só a leva
        // do espaço do modelo para o mundo.
        org.joml.Matrix4f[] matrizes = matrizes(ator, geo, tempo + this.inicio);
        // The bone's local -Z is taken as where it looks, matching doModelo, which turns model -Z
        // onto the actor's facing.
        org.joml.Vector3f olhar = matrizes[indice].transformDirection(
            new org.joml.Vector3f(0.0f, 0.0f, -1.0f));
        Vec3 frenteAtor = ator.frente(tempo + this.inicio);
        Vec3 local = doModelo(new Vec3(olhar.x, olhar.y, olhar.z), frenteAtor);
        Vec3 mundo = this.base.dirLocal(local);
        // A zero-length result falls back to the body facing. Otherwise the result keeps its
        // vertical part, unlike frente, so a tilted head keeps its pitch.
        if (mundo.m_82556_() < 1.0e-9) return this.frente(quem, tempo);
        return mundo.m_82541_();
    }

    /* ===================== estáticos ===================== */

    /** O clipe com este nome, lido do arquivo derivado do próprio nome. */
    public static ClipesGeo.Clipe clipe(String animacao) {
        // A null name gives null. The file is cached per distinct name, so arquivo runs once for
        // each name.
        if (animacao == null) return null;
        return Recursos.clipes(ARQUIVOS.computeIfAbsent(animacao, CorposRof::arquivo)).de(animacao);
    }

    /**
     * Example: "x.luta.golpe" is read from rof_cena/clipes/luta.json. A name with fewer than two
     * dots uses comum.json.
     */
    public static String arquivo(String animacao) {
        int primeiro = animacao.indexOf('.');
        int segundo = animacao.indexOf('.', primeiro + 1);
        // O trecho entre o primeiro e o segundo ponto do nome é o arquivo do clipe.
        String saga = primeiro >= 0 && segundo >= 0
            ? animacao.substring(primeiro + 1, segundo) : "comum";
        return CLIPES + saga + ".json";
    }

    /**
     * As matrizes dos ossos no instante pedido, misturando o clipe anterior com o atual
     * pelo peso do estado quando há transição.
     */
    public static Matrix4f[] matrizes(Ator ator, ModeloGeo geo, double tempo) {
        Ator.Estado estado = ator.estado(tempo);
        if (estado.clipeAntes() == null) {
            // tc is divided by 20 before sampling, so tc 30 samples the clip at 1.5.
            return geo.matrizes(clipe(estado.clipe()), estado.tc() / 20.0);
        }
        // The earlier clip goes first and runs on its own tcAntes, not on the current clip's time.
        return geo.matrizes(
            clipe(estado.clipeAntes()), estado.tcAntes() / 20.0,
            clipe(estado.clipe()), estado.tc() / 20.0, estado.peso());
    }

    public static Vec3 osso(Ator ator, Osso osso, double tempo) {
        Vec3 pes = ator.pos(tempo);
        // Feet are the actor's position itself and never consult the model, so they work even
        // without a geo.
        if (osso == Osso.PES) return pes;
        // MAOS has no bone of its own. It is the midpoint of the two hands, and each hand is
        // computed in full.
        if (osso == Osso.MAOS) {
            return osso(ator, Osso.MAO_DIREITA, tempo)
                .m_165921_(osso(ator, Osso.MAO_ESQUERDA, tempo), 0.5);
        }

        ModeloAtor modelo = ator.modelo;
        ModeloAtor.Corpo corpo = modelo.corpo();
        return ponto(ator, corpo.osso(osso), corpo.ponto(osso), osso, tempo);
    }

    /**
     * A missing bone is approximated as the body centre.
     */
    public static Vec3 ponto(Ator ator, String osso, Vec3 p, double tempo) {
        return ponto(ator, osso, p, Osso.CENTRO, tempo);
    }

    private static Vec3 ponto(Ator ator, String osso, Vec3 p, Osso fallback, double tempo) {
        Vec3 pes = ator.pos(tempo);
        Vec3 frente = ator.frente(tempo);
        // Bone offsets are model pixels: 1/16 block times the actor's scale. At scale 1.5, a
        // transformed point 32 px up ends 3.0 blocks above the feet.
        double passo = ModeloAtor.PX * ator.escala(tempo);
        ModeloGeo geo = Recursos.geo(ator.modelo.geo());
        int indice = geo == null ? -1 : geo.indice(osso);

        if (indice < 0) {
            // Osso ausente no modelo: usa uma posição aproximada pela altura do ator.
            Vec3 eixo = reserva(fallback, ator.modelo.altura());
            return pes.m_82549_(doModelo(eixo, frente).m_82490_(ator.escala(tempo)));
        }

        org.joml.Matrix4f matriz = matrizes(ator, geo, tempo)[indice];
        Vector3f local = matriz.transformPosition(
            new Vector3f((float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_));
        Vec3 eixo = new Vec3(local.x, local.y, local.z).m_82490_(passo);
        return pes.m_82549_(doModelo(eixo, frente));
    }

    /** Gira um vetor do espaço do modelo em torno do eixo vertical, seguindo a frente dada. */
    static Vec3 doModelo(Vec3 eixo, Vec3 frente) {
        // Model -Z is turned onto the facing. With facing (1, 0, 0), (0, 0, -1) maps to (1, 0, 0)
        // and (1, 0, 0) maps to (0, 0, 1). Height is untouched, and a facing with no horizontal
        // part is treated as +Z.
        double naboh = Math.hypot(frente.f_82479_, frente.f_82481_);
        double x = naboh < 1.0e-9 ? 0.0 : frente.f_82479_ / naboh;
        double z = naboh < 1.0e-9 ? 1.0 : frente.f_82481_ / naboh;
        return new Vec3(
            -z * eixo.f_82479_ - x * eixo.f_82481_,
            eixo.f_82480_,
            x * eixo.f_82479_ - z * eixo.f_82481_);
    }

    private static Vec3 reserva(Osso osso, double altura) {
        // Heights scale with altura / 2, while horizontal offsets are fixed, and negative z ends
        // up in front of the actor. An actor 2.0 tall gets its head 1.75 above the feet before
        // escala.
        double legado = altura / 2.0;
        return switch (osso) {
            case OLHOS -> new Vec3(0.0, 1.74 * legado, -0.25);
            case CABECA -> new Vec3(0.0, 1.75 * legado, 0.0);
            case PEITO -> new Vec3(0.0, 1.19 * legado, -0.14);
            case MAO_DIREITA -> new Vec3(0.38, 0.78 * legado, 0.0);
            case MAO_ESQUERDA -> new Vec3(-0.38, 0.78 * legado, 0.0);
            default -> new Vec3(0.0, 0.95 * legado, 0.0);
        };
    }
}
