package com.dragonminez.champions.sagarof.cena.logica.cenas;

import com.dragonminez.champions.sagarof.cena.logica.CenaRof;
import com.dragonminez.champions.sagarof.cena.logica.CorposRof;
import com.dragonminez.champions.sagarof.cena.logica.Marca;
import com.dragonminez.champions.sagarof.cena.logica.ModeloAtor;
import com.dragonminez.champions.sagarof.cena.logica.Voo;
import com.dragonminez.champions.ultimates.divinas.diretor.Osso;

import java.util.function.DoubleFunction;

import net.minecraft.world.phys.Vec3;

/**
 * Atalhos de direção das cenas: voos de câmera montados a partir de pontos do mundo, do rosto de
 * um ator, de uma parte do corpo ou por cima do ombro; pontos presos a ossos; e a tropa.
 * Os tempos dos voos são do ato, como em {@link CenaRof.AtoCena#voo}.
 */
final class Direcao {

    private Direcao() {}

    /** Um enquadramento: distância ao alvo, ângulo (graus) a partir da frente do ator, altura, FOV e rolo. */
    record Foco(double dist, double angulo, double altura, double fov, double rolo) {}

    static Foco foco(double dist, double angulo, double altura, double fov) {
        return new Foco(dist, angulo, altura, fov, 0);
    }

    static Foco foco(double dist, double angulo, double altura, double fov, double rolo) {
        return new Foco(dist, angulo, altura, fov, rolo);
    }

    /** Um ponto do mundo, fixo, trazido pro referencial do ato. */
    static Voo.Onde no(CenaRof.AtoCena a, Vec3 mundo) {
        return a.noCenario(t -> mundo);
    }

    /** Voo de duas chaves entre pontos do mundo: de olho0/alvo0 em de até olho1/alvo1 em ate. */
    static Voo geral(CenaRof.AtoCena a, double de, double ate,
                     Vec3 olho0, Vec3 alvo0, double fov0, double rolo0,
                     Vec3 olho1, Vec3 alvo1, double fov1, double rolo1) {
        return Voo.de()
                .chave(de, no(a, olho0), no(a, alvo0), fov0, rolo0)
                .chave(ate, no(a, olho1), no(a, alvo1), fov1, rolo1);
    }

    /** Close no rosto do ator: os focos se sucedem de de até ate; o alvo sobe altura nos olhos. */
    static Voo rosto(CenaRof.AtoCena a, String quem, double de, double ate, double altura, Foco... focos) {
        Voo.Onde olhos = a.osso(quem, Osso.OLHOS).mais(0, altura, 0);
        return enquadrar(a, quem, olhos, de, ate, focos);
    }

    /** Close numa parte: o alvo é o ponto dado (no ato), subido altura; a frente é a do ator. */
    static Voo parte(CenaRof.AtoCena a, String quem, Voo.Onde alvo, double de, double ate, double altura, Foco... focos) {
        return enquadrar(a, quem, alvo.mais(0, altura, 0), de, ate, focos);
    }

    private static Voo enquadrar(CenaRof.AtoCena a, String quem, Voo.Onde alvo, double de, double ate, Foco... focos) {
        if (focos.length == 0) throw new IllegalArgumentException("direcao: sem focos");
        Voo.Onde pes = a.junto(quem, 0, 0, 0);
        Voo.Onde adiante = a.junto(quem, 1, 0, 0);
        Voo voo = Voo.de();
        for (int i = 0; i < focos.length; i++) {
            Foco f = focos[i];
            double t = focos.length == 1 ? de : de + (ate - de) * i / (focos.length - 1.0);
            Voo.Onde olho = s -> {
                Vec3 frente = adiante.em(s).m_82546_(pes.em(s));
                double r = Math.toRadians(f.angulo());
                double c = Math.cos(r), sn = Math.sin(r);
                // The front turned by the angle about the vertical.
                Vec3 dir = new Vec3(frente.f_82479_ * c - frente.f_82481_ * sn, 0, frente.f_82479_ * sn + frente.f_82481_ * c);
                return alvo.em(s).m_82549_(dir.m_82490_(f.dist())).m_82520_(0, f.altura(), 0);
            };
            voo.chave(t, olho, alvo, f.fov(), f.rolo());
        }
        return voo;
    }

    /**
     * Por cima do ombro de quem, olhando o alvo: a câmera fica na linha do alvo a quem, a dist do
     * alvo (e ao menos 0.6 atrás de quem), alt acima dos pés de quem e lado para o lado.
     */
    static Voo ombro(CenaRof.AtoCena a, String quem, Voo.Onde alvo, double de, double ate,
                     double dist0, double alt0, double lado0, double fov0,
                     double dist1, double alt1, double lado1, double fov1) {
        return ombro(a, quem, alvo, de, ate, dist0, alt0, lado0, fov0, dist1, alt1, lado1, fov1, 0);
    }

    static Voo ombro(CenaRof.AtoCena a, String quem, Voo.Onde alvo, double de, double ate,
                     double dist0, double alt0, double lado0, double fov0,
                     double dist1, double alt1, double lado1, double fov1, double rolo) {
        Voo.Onde pes = a.junto(quem, 0, 0, 0);
        return Voo.de()
                .chave(de, atras(pes, alvo, dist0, alt0, lado0), alvo, fov0, rolo)
                .chave(ate, atras(pes, alvo, dist1, alt1, lado1), alvo, fov1, rolo);
    }

    private static Voo.Onde atras(Voo.Onde pes, Voo.Onde alvo, double dist, double alt, double lado) {
        return t -> {
            Vec3 p = pes.em(t), q = alvo.em(t);
            Vec3 d = new Vec3(p.f_82479_ - q.f_82479_, 0, p.f_82481_ - q.f_82481_);
            double longe = Math.sqrt(d.m_82556_());
            Vec3 u = longe < 1.0e-6 ? new Vec3(0, 0, -1) : d.m_82490_(1.0 / longe);
            Vec3 lateral = new Vec3(-u.f_82481_, 0, u.f_82479_);
            Vec3 h = q.m_82549_(u.m_82490_(Math.max(dist, longe + 0.6))).m_82549_(lateral.m_82490_(lado));
            return new Vec3(h.f_82479_, p.f_82480_ + alt, h.f_82481_);
        };
    }

    /** O ponto suavizado por uma janela de ticks. */
    static Voo.Onde macio(Voo.Onde onde, double janela) {
        return onde.macio(janela);
    }

    /** O ponto parado onde estava no tick dado. */
    static Voo.Onde parado(Voo.Onde onde, double tick) {
        return t -> onde.em(tick);
    }

    /** Um osso do ator, no mundo, pelo tempo da cena. */
    static DoubleFunction<Vec3> noOsso(CenaRof.Construtor c, String quem, Osso osso) {
        return t -> CorposRof.osso(c.atorDe(quem), osso, t);
    }

    /** Um ponto de um osso do modelo, com deslocamento em pixels do modelo, no mundo. */
    static DoubleFunction<Vec3> noOsso(CenaRof.Construtor c, String quem, String osso, double dx, double dy, double dz) {
        Vec3 desl = new Vec3(dx, dy, dz);
        return t -> CorposRof.ponto(c.atorDe(quem), osso, desl, t);
    }

    /**
     * Uma tropa de n atores, nome1..nomeN, nas marcas marca1..marcaN, com os modelos em rodízio e
     * o mesmo clipe começando em inicio.
     */
    static void tropa(CenaRof.Construtor c, String nome, String marca, int n, ModeloAtor[] modelos, String clipe, int inicio) {
        for (int i = 1; i <= n; i++) {
            Marca m = c.cenario().marca(marca + i);
            c.ator(nome + i, modelos[(i - 1) % modelos.length]).em(m.pos(), m.yaw())
                    .clipe(0, clipe, inicio, 0);
        }
    }
}
