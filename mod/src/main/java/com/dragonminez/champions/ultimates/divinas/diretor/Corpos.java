package com.dragonminez.champions.ultimates.divinas.diretor;

import net.minecraft.world.phys.Vec3;

/**
 * Body positions of attacker or victim at time t, used to turn camera anchors into world points
 */
public interface Corpos {
    Vec3 pes(Quem quem, double t);

    Vec3 frente(Quem quem, double t);

    Vec3 osso(Quem quem, Osso osso, double t);

    // Ombro estimado a partir do peito: um pouco atrás, acima e para o lado pedido
    default Vec3 ombro(Quem quem, boolean direito, double t) {
        Vec3 frente = frente(quem, t);
        Vec3 direita = Ponto.direita(frente);
        // Offsets are 0.14 back and 0.28 up, then 0.31 along the right vector, negated for the
        // left shoulder
        Vec3 lado = osso(quem, Osso.PEITO, t).m_82549_(frente.m_82490_(-0.14)).m_82520_(0.0, 0.28, 0.0);
        return lado.m_82549_(direita.m_82490_(direito ? 0.31 : -0.31));
    }

    // Escala do corpo; padrão 1
    default double escala(Quem quem) {
        return 1.0;
    }

    default double braco(Quem quem) {
        return Encontro.BRACO_PX * 0.05859375;
    }

    // Padrão: a frente do corpo
    default Vec3 frenteDoOsso(Quem quem, Osso osso, double t) {
        return frente(quem, t);
    }

    // Padrão: nenhum osso de peça
    default Vec3 ossoDaPeca(PecaCena peca, PecaCena.Estado estado, String osso, double t) {
        return null;
    }
}
