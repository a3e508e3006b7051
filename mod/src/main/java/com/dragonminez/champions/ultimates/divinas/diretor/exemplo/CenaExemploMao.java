package com.dragonminez.champions.ultimates.divinas.diretor.exemplo;

import com.dragonminez.champions.ultimates.divinas.diretor.Curva;
import com.dragonminez.champions.ultimates.divinas.diretor.Impacto;
import com.dragonminez.champions.ultimates.divinas.diretor.Osso;
import com.dragonminez.champions.ultimates.divinas.diretor.Peca;
import com.dragonminez.champions.ultimates.divinas.diretor.PecaCena;
import com.dragonminez.champions.ultimates.divinas.diretor.Plano;
import com.dragonminez.champions.ultimates.divinas.diretor.Ponto;
import com.dragonminez.champions.ultimates.divinas.diretor.Quem;
import com.dragonminez.champions.ultimates.divinas.diretor.Roteiro;
import com.dragonminez.champions.ultimates.divinas.diretor.SonsDivinos;
import com.dragonminez.champions.ultimates.divinas.diretor.Trilha;

import net.minecraft.world.phys.Vec3;

/**
 * Example scene of the new sequencer: a giant hand grabs the victim near +0.3, lifts it into the
 * air and smashes it into the ground at +4.6. The camera uses orbit, close-ups, rails and vertigo;
 * the script also adds grading, vignette, aberration, slow motion, lightning, rocks and the hand piece.
 */
public final class CenaExemploMao extends CenaExemplo {

    public static final String ID = "exemplo_diretor_ultimate";

    // Duration, in ticks, of the scene.
    static final int DUR = 160;
    /**
     * Beat ticks, in rising order. vitima divides by TOPO - SOBE (7) and CRAVA - TOPO (6), so each
     * pair must stay apart.
     */
    static final int CARGA = 30, AGARRA = 104, SOBE = 109, TOPO = 116, CRAVA = 122, RECUPERA = 146;
    // posicao base do atacante
    static final double X0 = -6.5;

    public CenaExemploMao() {
        // The sound cue ticks are literals that match the constants: 104 is AGARRA, 109 is SOBE
        // and 122 is CRAVA. Moving a constant leaves its cue behind.
        super(roteiroDaCena(), "ult.exemplo_diretor", new int[]{24, 100, CRAVA, RECUPERA},
                new int[]{0xFFF6D0, 0xFFC040, 0xB06010, 0xFFE08A}, 4.0,
                new double[]{0, 0, 10, .35, 30, .7, 44, 1.2, 64, 1.0, 100, 1.3, 126, 1.0, 150, 0.0},
                SonsDivinos.deixa(0, "ud_sfx_voo_vento", 0.3, 1.0),            // abertura
                SonsDivinos.deixa(10, "aura_start", 0.5, 1.05),                // surgimento da aura
                SonsDivinos.deixa(24, "ki_burning_charge", 0.5, 1.0, 20),      // invoca o ataque
                SonsDivinos.deixa(28, "ki_supernova_charge", 0.55, 0.85, 34),  // acumulacao
                SonsDivinos.deixa(44, "ud_sfx_faisca_raio", 0.45, 1.0),        // primeiro raio
                SonsDivinos.deixa(46, "oozaru_fist", 0.7, 0.8, 26),
                SonsDivinos.deixa(54, "ki_sparks", 0.35, 1.5, 12),
                SonsDivinos.deixa(66, "oozaru_heartbeat", 1.0, 1.0, 22),       // batida de coracao
                SonsDivinos.deixa(66, "ki_beam_charge", 0.6, 2.0, 30),
                SonsDivinos.deixa(103, "claymore_swing", 1.0, 0.8),            // a mao avanca
                SonsDivinos.deixa(104, "critic_punch2", 1.4, 0.8, 12),         // agarra
                SonsDivinos.deixa(104, "oozaru_fist", 0.8, 0.9, 11),
                SonsDivinos.deixa(107, "ud_sfx_impacto_trinca", 0.4, 0.9),     // trinca
                SonsDivinos.deixa(109, "evasion2", 0.45, 0.65, 8),             // ergue a vitima
                SonsDivinos.deixa(121, "claymore_swing", 1.0, 0.7),            // arroja a vitima
                SonsDivinos.deixa(122, "critic_punch2", 1.7, 0.85),            // acerta o chao
                SonsDivinos.deixa(122, "ki_explosion_impact", 1.0, 1.06, 40),  // explode
                SonsDivinos.deixa(129, "ud_sfx_queda_pedras", 0.4, 0.9),       // pedras caindo
                SonsDivinos.deixa(133, "ud_sfx_faisca_raio", 0.24, 1.0),
                SonsDivinos.deixa(134, "fusion", 0.35, 0.75, 22),
                SonsDivinos.deixa(140, "ki_sparks", 0.30, 1.3, 18),             // epilogo
                SonsDivinos.deixa(142, "ud_sfx_voo_vento", 0.3, 0.9));
    }

    /**
     * Static because its result is passed to super, before the instance exists. Several ticks are
     * offsets from RECUPERA: RECUPERA - 48 = 98, RECUPERA - 37 = 109, RECUPERA - 22 = 124 and
     * RECUPERA - 8 = 138. Moving RECUPERA therefore moves the trails, the smears and the hand's
     * fade-out with it.
     */
    private static Roteiro roteiroDaCena() {
        Ponto malha = Ponto.osso(Quem.ATACANTE, Osso.PEITO);
        // peito is shared by the grab impact frame, the crack and the speed lines, so they all aim
        // at the victim's chest, which is held still until SOBE.
        Ponto peito = Ponto.osso(Quem.VITIMA, Osso.PEITO);
        // The camera shots abut with no gap from 0 to 160 (DUR): 0-22, 22-40, 40-64, 64-84, 84-98,
        // 98-109, 109-128 and 128-160. The fixed points near x = 4.6 (slam impact frame,
        // lightning, crater, beam, rocks) match where vitima lands at CRAVA. The hand path keys at
        // AGARRA, TOPO and CRAVA sit near the victim positions at those ticks, so change them
        // together with vitima.
        return Roteiro.de(ID, DUR)
                // 0 a 22: a camera orbita o atacante.
                .plano(0, 22, Plano.orbita(Ponto.em(X0, 0.95, 0), 4.2, -0.35, 214, 158).fov(46).naMao(0.02, 0.6)
                        .curva(Curva.SAI))
                // A carga fecha sobre as maos do atacante.
                .plano(22, 40, Plano.close(Quem.ATACANTE, Osso.MAOS).distancia(1.15).angulo(38)
                        .altura(0.12).fov(36).empurra(0.28).naMao(0.008, 0.9))
                // Um long shot curto apresenta o lancamento do raio contra o ceu.
                .plano(40, 64, Plano.trilho()
                        .chave(40, Ponto.em(1.6, 0.30, 3.4), Ponto.em(X0, 1.4, 0), 64, 0)
                        .chave(50, Ponto.em(1.2, 0.35, 4.0), Ponto.em(-7.1, 4.2, 0), 66, -3)
                        .chave(64, Ponto.em(0.2, 0.50, 4.6), Ponto.em(-7.3, 4.8, 0), 60, -6)
                        .naMao(0.012, 0.7))
                // Reacao no rosto do atacante.
                .plano(64, 84, Plano.close(Quem.ATACANTE, Osso.OLHOS).distancia(0.95).angulo(16).fov(27)
                        .empurra(0.30).naMao(0.004, 0.8).curva(Curva.LINEAR))
                // Vertigo sobre a cabeca da vitima.
                .plano(84, 98, Plano.vertigo(Ponto.osso(Quem.VITIMA, Osso.CABECA).mais(0, 0.55, 0), 171, -0.55,
                        1.9, 6.6, 70).naMao(0.006, 0.8).curva(Curva.LINEAR))
                // 98 a 109: a aproximacao comeca ampla e estabiliza conforme a mao ganha velocidade.
                .plano(98, 109, Plano.trilho()
                        .chave(98, Ponto.em(3.6, 0.50, 2.4), Ponto.em(-5.0, 3.2, 0.2), 76, 9)
                        .chave(104, Ponto.em(3.2, 0.60, 3.4), Ponto.em(-0.7, 1.6, 0), 62, 12, Curva.SAI)
                        .chave(109, Ponto.em(2.9, 0.65, 3.2), Ponto.em(-0.6, 1.6, 0), 58, 12))
                // 109 a 128: vista lateral que acompanha a vitima erguida e cravada no chao.
                .plano(109, 128, Plano.trilho()
                        .chave(109, Ponto.em(7.6, 0.50, 4.6), Ponto.em(0.6, 1.8, 0), 62, 4)
                        .chave(116, Ponto.em(8.2, 0.45, 4.8), Ponto.em(2.2, 5.0, 0), 70, -5)
                        .chave(122, Ponto.em(8.6, 0.50, 5.2), Ponto.em(4.2, 1.3, 0), 62, 3, Curva.ENTRA)
                        .chave(128, Ponto.em(9.2, 0.60, 5.8), Ponto.em(4.2, 1.3, 0), 66, 3))
                // Plano final olhando para o ponto do impacto.
                .plano(128, 160, Plano.trilho()
                        .chave(128, Ponto.em(-6.8, 0.9, 3.8), Ponto.em(3.2, 3.6, -0.6), 70, -4)
                        .chave(160, Ponto.em(-9.6, 1.6, 5.4), Ponto.em(2.6, 4.6, -0.6), 66, 0)
                        .naMao(0.02, 0.4))
                // Tempo: camera lenta antes do agarrao e paradas no agarrao e no golpe no chao.
                .lento(86, 100, 0.25).parada(AGARRA, 5).parada(CRAVA, 4)
                .gradacao(Trilha.de(new double[]{22, 0, 44, 0.62, 100, 0.85, 126, 0.35, 150, 0}),
                        0xFFC040, 0.11).contraste(Trilha.de(new double[]{22, 1, 46, 1.14, 126, 1.2, 152, 1}))
                // A exposicao escurece antes do agarrao e clareia logo depois.
                .exposicao(Trilha.de(new double[]{96, 0, 103, -0.12, 108, 0.06, 118, 0}))
                .vinheta(Trilha.de(new double[]{0, 0.18, 44, 0.38, 84, 0.55, 104, 0.60, 128, 0.30, 156, 0.2}))
                // The letterbox closes at the start and opens at the end.
                .letterbox(Trilha.de(new double[]{0, 0, 9, 1.0, 150, 1, DUR, 0}))
                .aberracao(Trilha.de(new double[]{40, 0, 47, 0.7, 56, 0.1, 96, 0.2, 104, 1, 116, 0.15, 122, 0.9,
                        136, 0}))
                .clarao(46, 0.5, 0xFFE8B0, 1, 10)
                .clarao(107, 0.7, 0xFFFFFF, 0, 7)
                .clarao(125, 0.6, 0xFFF0C8, 0, 10)
                // Impact frames at the grab and at the slam:
                .impacto(AGARRA, peito, Impacto.PRETO_NO_BRANCO, Impacto.INVERTIDO, Impacto.LINHAS)
                .impacto(CRAVA, Ponto.em(4.6, 0.4, 0), Impacto.BRANCO_NO_PRETO, Impacto.PRETO_NO_BRANCO,
                        Impacto.LINHAS)
                .rachadura(107, peito, 0.9, 9, 7L)
                // Speed lines toward the victim and the slam point:
                .linhas(85, 98, Ponto.osso(Quem.VITIMA, Osso.CABECA),
                        Trilha.de(new double[]{85, 0, 92, 0.55, 98, 0.9}))
                .linhas(98, AGARRA, peito, Trilha.de(new double[]{98, 0.6, AGARRA, 1.0}))
                .linhas(116, CRAVA, Ponto.em(4.6, 0.4, 0), Trilha.de(new double[]{116, 0, CRAVA, 0.9}))
                // tremor de camera nos golpes
                .tremor(46, 0.55, 16)
                .tremor(AGARRA, 1.0, 16)
                .tremor(CRAVA, 1.0, 22)
                // Sky and mist:
                .ceu(26, 160, 0x6A4416, 0.78, 16, 7)
                .nevoa(30, 160, 0x3A2A14, 14, 96)
                // Raios das nuvens ate o chao, na carga e depois do golpe no chao.
                .raio(44, Ponto.em(-15.5, 34, -12), Ponto.em(-10.5, 7.5, 0), 0xFFE9B8)
                .raio(47, Ponto.em(-2.5, 36, 10), Ponto.em(-7.5, 8, 0), 0xFFE9B8)
                .raio(54, Ponto.em(-22.5, 34, 8), Ponto.em(-18.5, 0, 12), 0xFFD890)
                .raio(61, Ponto.em(-8.5, 36, -18), Ponto.em(-9.5, 9, 0), 0xFFE9B8)
                .raio(122, Ponto.em(8, 36, -10), Ponto.em(4.8, 2, 0), 0xFFF0CC)
                .raio(126, Ponto.em(16, 36, 12), Ponto.em(11, 0, 7), 0xFFE0A0)
                .raio(133, Ponto.em(14, 34, -16), Ponto.em(12, 0, -9), 0xFFD890)
                .raio(140, Ponto.em(22, 36, 6), Ponto.em(18, 0, 3), 0xFFE0A0)
                .raio(147, Ponto.em(6, 36, -22), Ponto.em(9, 2, -14), 0xFFD890)
                .pedras(CARGA - 6, CRAVA, Ponto.em(X0, 0, 0), 5.2, 26, 4.2, 11L)
                .pedras(CRAVA, CRAVA + 30, Ponto.em(4.6, 0, 0), 4.4, 22, 3.4, 23L)
                .cratera(44, Ponto.em(X0, 0, 0), 2.6)
                .poeira(44, Ponto.em(X0, 0, 0), 7.0)
                .poeira(AGARRA, Ponto.em(0.3, 0, 0), 4.0)
                .cratera(CRAVA, Ponto.em(4.7, 0, 0), 5.4)
                .poeira(CRAVA, Ponto.em(4.7, 0, 0), 11)
                .poeira(CRAVA + 5, Ponto.em(4.7, 0, 0), 7.0)
                // A mao gigante surge, agarra a vitima, a ergue e a esmaga contra o chao.
                .peca(PecaCena.de("mao", Peca.MAO_DMZ, 42, 140)
                        .pele(Quem.ATACANTE)
                        .clipe("abrir", 43)
                        .clipe("agarrar", 96)
                        .clipe("erguer", 109)
                        .clipe("esmagar", 115)
                        .em(Ponto.caminho(Curva.SUAVE, new double[]{42, -9.1, -1.5, 0, 50, -8.7, 6.4, 0,
                                66, -8.7, 6.2, 0, 86, -9.5, 6.0, 0.5, 97, -10.1, 5.6, 0.7, AGARRA, -1.5, 1.4, 0,
                                SOBE, -1.3, 1.3, 0, TOPO, 1.7, 4.2, 0, CRAVA, 4.5, 1.25, 0, 140, 4.5, 1.1, 0}))
                        .frente(1, 0, 0)
                        .escala(Trilha.de(Curva.SAI_FORTE, new double[]{42, 0.3, 54, 1.2, 97, 1.2, AGARRA, 1.15,
                                128, 1.15, RECUPERA - 8, 0.05}))
                        .cor(0xFFF8DC, 0xFFB62E)
                        .halo(Trilha.de(new double[]{42, 1, 60, 0.55, 97, 0.6, AGARRA, 1, RECUPERA - 8, 0.8}))
                        .alfa(Trilha.de(new double[]{42, 0, 44, 1, 130, 1, RECUPERA - 8, 0})))
                // O orbe de carga cresce nas maos do atacante e some quando a mao aparece.
                .cores(0xFFF8DC, 0xFFC040, 0xB86A12)
                .orbe(CARGA - 6, CARGA + 15, Ponto.osso(Quem.ATACANTE, Osso.MAOS).mais(0.16, 0, 0),
                        Trilha.de(new double[]{CARGA - 6, 0.04, 38, 0.22, 41, 0.3, 44, 0.02}), true)
                // Feixe de luz subindo do ponto do impacto.
                .feixe(125, 158, Ponto.em(4.6, 0, 0), Ponto.em(4.6, 44, 0),
                        Trilha.de(Curva.SAI, new double[]{125, 0.1, 132, 2.1, 138, 1.7, 152, 0.5, 158, 0.04}), true)
                // Rastros e smear no avanco do atacante e no voo da vitima.
                .rastro(RECUPERA - 48, 107, Quem.ATACANTE, 5, 1.0)
                .smear(RECUPERA - 48, AGARRA, Quem.ATACANTE, 0.8)
                .rastro(RECUPERA - 37, RECUPERA - 22, Quem.VITIMA, 4, 1.0)
                .smear(RECUPERA - 37, CRAVA, Quem.VITIMA, 1.0)
                // Animacao de tremor sobreposta ao atacante na carga e aos dois antes do agarrao.
                .sobrepor(12, 46, Quem.ATACANTE, "ult.exemplo_tremor",
                        Trilha.de(new double[]{12, 0, 22, 0.5, 40, 1, 46, 0}))
                .sobrepor(66, 98, Quem.ATACANTE, "ult.exemplo_tremor",
                        Trilha.de(new double[]{66, 0, 84, 0.4, 96, 0.9, 98, 0}))
                .sobrepor(70, 98, Quem.VITIMA, "ult.exemplo_tremor",
                        Trilha.de(new double[]{70, 0, 80, 0.6, 96, 1, 98, 0.4}))
                .construir();
    }

    @Override
    public Vec3 atacante(double t) {
        // The window is 99 to 104, ending at AGARRA. If SAI ends at 1, the attacker steps from X0
        // = -6.5 to -4.2 and stays there.
        double reabre = Curva.SAI.em((t - 99.0) / 5.0);
        return new Vec3(X0 + 2.3 * reabre, 0, 0);
    }

    @Override
    public boolean moveVitima(double t) {
        // Before SOBE the victim is not moved, and vitima returns a fixed vector.
        return t >= SOBE;
    }

    @Override
    public Vec3 vitima(double t) {
        // Held at Vec3.f_82478_ until the hand lifts the victim at SOBE.
        if (t < SOBE) return Vec3.f_82478_;
        if (t < TOPO) {
            // Over the 7 ticks from SOBE to TOPO the victim rises along SAI to (2.2, 4.4).
            double s = Curva.SAI.em((t - SOBE) / (double) (TOPO - SOBE));
            return new Vec3(2.2 * s, 4.4 * s, 0);
        }
        // The fall starts from (2.2, 4.4), the end of the rise when ENTRA starts at 0 and SAI ends
        // at 1, and reaches (4.6, 0) at CRAVA over 6 ticks. Past CRAVA the argument exceeds 1, so
        // the resting spot depends on what Curva.ENTRA returns beyond 1.
        double c = Curva.ENTRA.em((t - TOPO) / (double) (CRAVA - TOPO));
        return new Vec3(2.2 + 2.4 * c, 4.4 * (1 - c), 0);
    }

    @Override
    public Vec3 impacto() {
        // x = 4.6 is the victim's landing x at CRAVA, the same x used by the slam impact frame and
        // the beam.
        return new Vec3(4.6, 0.5, 0);
    }
}
