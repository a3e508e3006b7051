/*
 * Builds one fixed 610-tick cutscene on a CenaRof builder by placing actors, two camera acts, a
 * petal effect, music with a fade, sound cues and a speech line, then returns the result of
 * construir. Every actor position is an Ator.Lugar whose pos and yaw are functions of the tick t,
 * read from marks of the "rof_inferno" scenery. The helpers banda, danca, voa and curioso each
 * register one actor. Marchers and the aoLado camera points share the path distance LIDER + PASSO
 * * t, so the camera stays level with the column. The first act's flight times are whole-scene
 * ticks, while the second act's are relative to ACORDA.
 */
package com.dragonminez.champions.sagarof.cena.logica.cenas;

import com.dragonminez.champions.sagarof.cena.logica.Ator;
import com.dragonminez.champions.sagarof.cena.logica.Base;
import com.dragonminez.champions.sagarof.cena.logica.Caminho;
import com.dragonminez.champions.sagarof.cena.logica.CenaRof;
import com.dragonminez.champions.sagarof.cena.logica.Cenario;
import com.dragonminez.champions.sagarof.cena.logica.Marca;
import com.dragonminez.champions.sagarof.cena.logica.ModeloAtor;
import com.dragonminez.champions.sagarof.cena.logica.Voo;
import com.dragonminez.champions.sagarof.cena.logica.fx.Efeitos;
import com.dragonminez.champions.sagarof.cena.logica.fx.Fx;
import com.dragonminez.champions.ultimates.divinas.diretor.Osso;
import com.dragonminez.champions.ultimates.divinas.diretor.Trilha;

import java.util.function.DoubleFunction;

import net.minecraft.world.phys.Vec3;

/**
 * Prólogo no inferno: a banda de pelúcias marcha pelo cenário até o casulo, que acorda, ouve a fala
 * e grita, enquanto os anjinhos voam ao redor.
 */
public final class CenaInfernoPrologo {

    /**
     * ID names the scene for CenaRof.de. DURACAO is the length in ticks; it also ends the second
     * act and the petal effect, and equals the last key of the fade track.
     */
    public static final String ID = "rof_inferno_prologo";
    public static final int DURACAO = 610;

    /** Início do segundo ato: o casulo acorda. */
    public static final int ACORDA = 316;

    /** O grito. */
    public static final int GRITO = 480;

    /**
     * Both acts use a Base whose origin is BAIXO below the cocoon, so a local height of BAIXO + h
     * means h above the cocoon, as in the P5 orbit centre and the P11 crane keys.
     */
    private static final double BAIXO = 20.0;
    /**
     * The lead marcher is LIDER + PASSO * t along the path. At t = 316 (ACORDA) that is 1.1 +
     * 0.058 * 316 = 19.428, and each banda member sits its atraso behind that.
     */
    private static final double LIDER = 1.1;
    private static final double PASSO = 0.058;
    /**
     * One constant light track shared by every performer; only the cocoon uses its own, dimmer
     * 0.45.
     */
    private static final Trilha LUZ = Trilha.fixa(0.8);

    private CenaInfernoPrologo() {}

    public static CenaRof montar() {
        // The cocoon mark supplies both the nest position and the yaw used for the cocoon actor
        // and for both act bases.
        var c = CenaRof.de(ID, DURACAO, Cenario.de("rof_inferno"));
        var casulo = c.cenario().marca("casulo");
        Vec3 ninho = casulo.pos();
        // A marcha segue as marcas do próprio cenário.
        Caminho trilha = Caminho.por(
                posDe(c, "palco.marcha.1"), posDe(c, "palco.marcha.2"), posDe(c, "palco.marcha.3"),
                posDe(c, "palco.marcha.4"), posDe(c, "palco.marcha.5"), posDe(c, "palco.marcha.6"));
        // The cocoon stays fixed at its mark for the whole scene. Its eyes are later read as a
        // bone by the second act.
        c.ator("casulo", ModeloAtor.CASULO).em(ninho, casulo.yaw()).clipe("rof.prologo.casulo").luz(Trilha.fixa(0.45));
        // Ponto da grua, no espaço local abaixo do casulo; as pelúcias viram para ele no fim.
        Vec3 palco = Base.de(ninho.m_82520_(0, -BAIXO, 0), casulo.yaw()).mundo(27.0, BAIXO + 5.2, 8.0);

        // A banda marcha pelo caminho e, quando o casulo acorda, para na sua marca; os demais
        // dançam na sua marca desde o início.
        banda(c, trilha, palco, "urso",       ModeloAtor.URSO,       0.0, "palco.pelucia.2", "tambor");
        banda(c, trilha, palco, "coelha",     ModeloAtor.COELHA,     1.75, "palco.pelucia.1", "trompete");
        banda(c, trilha, palco, "elefante",   ModeloAtor.ELEFANTE,   3.6, "palco.pelucia.3", "bumbo");
        banda(c, trilha, palco, "urso_preto", ModeloAtor.URSO_PRETO, 5.4, "palco.pelucia.4", "pratos");
        // An empty instrument gives the cat the plain march and dance clips plus the festa turn
        // and celebration, which the four players do not get.
        banda(c, trilha, palco, "gato",       ModeloAtor.GATO,       7.1, "palco.pelucia.6", "");
        // These five stand on their marks from tick 0. The differing last arguments are passed to
        // each one's dance clip.
        danca(c, palco, "leao", ModeloAtor.LEAO, "palco.pelucia.5", 0.0);
        danca(c, palco, "panda", ModeloAtor.PANDA, "palco.pelucia.7", 11.0);
        danca(c, palco, "urso_rosado", ModeloAtor.URSO_ROSADO, "palco.pelucia.8", 23.0);
        danca(c, palco, "urso_marrom", ModeloAtor.URSO_MARROM, "palco.pelucia.9", 5.0);
        danca(c, palco, "sapo", ModeloAtor.SAPO, "palco.pelucia.10", 17.0);

        // Indexes 0 to 3 give the colours of anjo1 to anjo4. Index 2 goes to curioso rather than
        // voa.
        var cores = new ModeloAtor[] {
                ModeloAtor.ANJO_VERMELHO, ModeloAtor.ANJO_VERDE, ModeloAtor.ANJO_AMARELO,
                ModeloAtor.ANJO_ROXO
        };

        // A cantora flutua entre a fada e o primeiro anjinho.
        var fada = c.cenario().marca("cena.fada");
        var rainha = c.cenario().marca("cena.anjinho.1");
        // The singer hovers at the midpoint of the fairy and first-angel marks, raised 0.55. It
        // wobbles by up to 0.22 horizontally and 0.16 vertically, and its yaw sways 8 degrees
        // around the first-angel mark's yaw.
        c.ator("anjo5", ModeloAtor.ANJO_ROSA).em(new Ator.Lugar() {
            private final Vec3 p = fada.pos().m_165921_(rainha.pos(), 0.5).m_82520_(0, 0.55, 0);
            @Override public Vec3 pos(double t) {
                return p.m_82520_(0.22 * Math.sin(t * 0.041 + 5.1), 0.16 * Math.sin(t * 0.083 + 2.0), 0.22 * Math.cos(t * 0.036 + 4.0));
            }
            @Override public double yaw(double t) { return rainha.yaw() + 8.0 * Math.sin(t * 0.04 + 3.0); }
        }).clipe(0.0, "rof.fig.anjinho.canta", 12.0, 0.0).luz(LUZ);

        // O terceiro anjinho é o curioso, montado à parte.
        for (int i = 0; i < 4; i++) if (i != 2) voa(c, "anjo" + (i + 1), cores[i],
                "cena.anjinho." + (i + 1), i, i % 2 == 0 ? "rof.fig.anjinho.canta" : "rof.fig.anjinho.voa");
        // The fairy takes index 4, so its phases and clip offset (28) differ from every angel's.
        voa(c, "fada", ModeloAtor.FADA, "cena.fada", 4, "rof.fig.fada.canta");
        // Registers anjo3, the id the skipped loop index would have used.
        curioso(c, casulo, 2, cores[2]);

        // Same origin and yaw as the Base that gave palco, so both acts share palco's local space.
        var base = Base.de(ninho.m_82520_(0, -BAIXO, 0), casulo.yaw());
        // First act, ticks 0 to ACORDA. Shots P1a to P5 are keyed on whole-scene ticks and tile
        // the act without gaps.
        c.ato(0, ACORDA, base, "casulo", "urso", (ato) -> {
            // P1a — a câmera parada junto à frente da marcha.
            ato.voo(0, 36, "P1a flor e pé",
                    Voo.de()
                            .chave(0, fixo(ato, trilha, 2.75, 0.34, 0.56), fixo(ato, trilha, -1.20, 0.72, 0.10), 78, 4)
                            .chave(20, fixo(ato, trilha, 2.98, 0.27, 0.50), fixo(ato, trilha, -0.90, 0.76, 0.10), 80, 2)
                            .chave(36, fixo(ato, trilha, 3.14, 0.21, 0.45), fixo(ato, trilha, -0.50, 0.86, 0.10), 84, -2));

            // P1b — a grua sobe ao longo da marcha.
            ato.voo(36, 70, "P1b a grua acha a árvore",
                    Voo.de()
                            .chave(36, aoLado(ato, trilha, -8.8, 0, 0.90, 0.75), aoLado(ato, trilha, -2.0, 0, 0.0, 1.10), 70, 0)
                            .chave(52, ato.mundo("palco.marcha.1", 2.4, 3.6, -1.2), ato.mundo("palco.marcha.6", 3.0, 3.6, -5.0), 64, -1)
                            .chave(70, ato.mundo("palco.marcha.1", 3.7, 7.2, -0.8), ato.mundo("palco.marcha.6", 4.5, 8.6, -8.0), 58, 0));

            // P2 — a câmera acompanha a fila ao lado da marcha.
            ato.voo(70, 125, "P2 a fila",
                    Voo.de()
                            .chave(70, aoLado(ato, trilha, 0.70, 1.35, 2.50, 1.02), aoLado(ato, trilha, 0.20, 0, 0, 0.95), 46, 0)
                            .chave(90, aoLado(ato, trilha, -1.50, 1.15, 2.20, 0.90), aoLado(ato, trilha, -2.10, 0, 0, 0.92), 44, 1)
                            .chave(108, aoLado(ato, trilha, -3.80, 1.10, 2.20, 0.82), aoLado(ato, trilha, -4.30, 0, 0, 0.92), 44, -1)
                            .chave(125, aoLado(ato, trilha, -6.20, 0.90, 2.40, 0.95), aoLado(ato, trilha, -6.40, 0, 0, 0.95), 47, 0),
                    0.010, 0.90);

            // P3 — aproximação do tambor à frente da marcha.
            ato.voo(125, 165, "P3 o tambor",
                    Voo.de()
                            .chave(125, aoLado(ato, trilha, 3.40, 0, -0.62, 1.16), aoLado(ato, trilha, 0, 0, 0, 0.98), 48, -4)
                            .chave(148, aoLado(ato, trilha, 2.00, 0, -0.36, 1.00), aoLado(ato, trilha, 0, 0, 0, 1.00), 60, 0)
                            .chave(165, aoLado(ato, trilha, 0.95, 0, -0.10, 0.86), aoLado(ato, trilha, 0, 0, 0, 0.98), 86, 4),
                    0.012, 1.10);

            // P4 — a câmera sobe da árvore até o casulo.
            ato.voo(165, 255, "P4 a árvore",
                    Voo.de()
                            .chave(165, ato.mundo("cam.inferno.arvore", 0, 0, 0), ato.mundo("palco.arvore", -2.0, 9.0, -2.0), 66, 3)
                            .chave(190, ato.mundo("cam.inferno.subida.1", 0, 0.4, 0), ato.mundo("palco.arvore", -6.0, 8.0, -3.0), 64, 0)
                            .chave(212, ato.mundo("cam.inferno.subida.2", -0.5, 0.2, -2.2), ato.mundo("casulo", 1.0, 2.6, 0), 60, -3)
                            .chave(234, ato.mundo("casulo", 5.8, 1.9, 0.2), ato.mundo("casulo", 0, 1.6, 0), 54, -2)
                            .chave(255, ato.mundo("casulo", 2.3, 1.9, -4.6), ato.mundo("casulo", 0, 1.45, 0), 48, 0));

            // P5 — órbita em volta do casulo, das costas até o rosto.
            ato.voo(255, ACORDA, "P5 de costas ao rosto",
                    Voo.de().orbita(255, ACORDA, 10, t -> 1.0 - Math.pow(1.0 - t, 2.4),
                            Voo.Onde.fixo(0, BAIXO, 0), 4.7, 2.75, 1.90, 1.50, 205, 366,
                            Voo.Onde.fixo(0, BAIXO + 1.45, 0), 46, 34, 1.0, 0.0),
                    0.012, 0.40);

            // Letterbox and vignette stay constant through the whole first act.
            ato.r().letterbox(Trilha.fixa(0.85)).vinheta(Trilha.fixa(0.12));
        });

        // Segundo ato: os tempos dos voos são relativos a ACORDA.
        c.ato(ACORDA, DURACAO, base, "casulo", "fada", (ato) -> {
            // olhos follows the cocoon's eye bone. olhos.em(0) freezes the eyes at the act start,
            // while em(t) moves with them. In P8, lerping em(t) 0.70 toward em(0) makes the camera
            // take only 30 percent of the eye motion during the speech.
            Voo.Onde olhos = ato.osso("casulo", Osso.OLHOS);
            // P6 — close nos olhos do casulo.
            ato.voo(0, 350 - ACORDA, "P6 os olhos abrem",
                    Voo.de()
                            .chave(0, t -> olhos.em(0).m_82520_(1.75, -0.05, 0.22), t -> olhos.em(0).m_82520_(0, -0.02, 0), 25, 0)
                            .chave(34, t -> olhos.em(0).m_82520_(1.38, -0.02, 0.10), t -> olhos.em(0).m_82520_(0, -0.02, 0), 21, 0));
            // P7 — a vista a partir da cabeça do casulo.
            ato.voo(350 - ACORDA, 385 - ACORDA, "P7 o que ele vê",
                    Voo.de()
                            .chave(350 - ACORDA, ato.ponto("casulo", "cabeca", 0, 3.4, -9.0), ato.ponto("casulo", "cabeca", 14, -12, -90), 92, 0)
                            .chave(368 - ACORDA, ato.ponto("casulo", "cabeca", 0, 3.4, -9.0), ato.ponto("casulo", "cabeca", -6, -4, -90), 92, 0)
                            .chave(385 - ACORDA, ato.ponto("casulo", "cabeca", 0, 3.4, -9.0), ato.ponto("casulo", "cabeca", -30, -8, -90), 90, 0));
            // P8 — durante a fala, a câmera segue os olhos em parte.
            ato.voo(385 - ACORDA, 448 - ACORDA, "P8 fala",
                    Voo.de()
                            .chave(385 - ACORDA, t -> olhos.em(t).m_165921_(olhos.em(0), 0.70).m_82520_(2.50, 0.05, -1.15), t -> olhos.em(t).m_165921_(olhos.em(0), 0.70).m_82520_(0, -0.12, 0.05), 33, 1)
                            .chave(448 - ACORDA, t -> olhos.em(t).m_165921_(olhos.em(0), 0.70).m_82520_(1.95, 0.00, -0.75), t -> olhos.em(t).m_165921_(olhos.em(0), 0.70).m_82520_(0, -0.08, 0.02), 28, -1),
                    0.008, 0.40);
            // P9 — quatro planos curtos, um por instrumento.
            ato.voo(448 - ACORDA, 456 - ACORDA, "P9a tambor",
                    Voo.de().chave(448 - ACORDA, ato.junto("urso", 1.35, 1.15, 0.35), ato.junto("urso", 0, 0.85, 0), 62, 5).chave(456 - ACORDA, ato.junto("urso", 1.15, 1.05, 0.25), ato.junto("urso", 0, 0.85, 0), 58, 3));
            // P9a to P9d are 8-tick shots starting at scene ticks 448, 456, 464 and 472, the same
            // ticks as the block1, evasion1, oozaru_fist and parry cues, and the last ends at
            // GRITO.
            ato.voo(456 - ACORDA, 464 - ACORDA, "P9b trompete",
                    Voo.de().chave(456 - ACORDA, ato.junto("coelha", 1.50, 1.00, -0.50), ato.junto("coelha", 0, 1.15, 0), 66, -6).chave(464 - ACORDA, ato.junto("coelha", 1.20, 1.10, -0.35), ato.junto("coelha", 0, 1.15, 0), 60, -4));
            ato.voo(464 - ACORDA, 472 - ACORDA, "P9c bumbo",
                    Voo.de().chave(464 - ACORDA, ato.junto("elefante", 1.20, 0.90, 0.85), ato.junto("elefante", 0.20, 0.80, 0), 72, 6).chave(472 - ACORDA, ato.junto("elefante", 1.00, 0.90, 0.70), ato.junto("elefante", 0.20, 0.80, 0), 68, 4));
            ato.voo(472 - ACORDA, 480 - ACORDA, "P9d pratos",
                    Voo.de().chave(472 - ACORDA, ato.junto("urso_preto", 1.15, 1.00, 0.00), ato.junto("urso_preto", 0, 1.00, 0), 70, 0).chave(480 - ACORDA, ato.junto("urso_preto", 0.85, 1.00, 0.00), ato.junto("urso_preto", 0, 1.00, 0), 84, 0));
            // P10 — o grito, com a câmera se aproximando dos olhos.
            ato.voo(480 - ACORDA, 530 - ACORDA, "P10 o grito",
                    Voo.de()
                            .chave(480 - ACORDA, t -> olhos.em(0).m_82520_(4.90, -0.30, 0.15), t -> olhos.em(0).m_82520_(0, -0.15, 0), 21, 0)
                            .chave(500 - ACORDA, t -> olhos.em(0).m_82520_(2.70, -0.22, 0.10), t -> olhos.em(0).m_82520_(0, -0.15, 0), 38, 2)
                            .chave(520 - ACORDA, t -> olhos.em(0).m_82520_(1.70, -0.16, 0.06), t -> olhos.em(0).m_82520_(0, -0.15, 0), 60, 0)
                            .chave(530 - ACORDA, t -> olhos.em(0).m_82520_(1.55, -0.14, 0.05), t -> olhos.em(0).m_82520_(0, -0.15, 0), 63, -1));
            // P11 — a grua se afasta do casulo.
            ato.voo(530 - ACORDA, DURACAO - ACORDA, "P11 a grua",
                    Voo.de().chave(520 - ACORDA, 3.6, BAIXO + 1.9, 0.4, 0, BAIXO + 1.4, 0, 52, 0).chave(540 - ACORDA, 9.0, BAIXO + 2.4, 2.6, 0, BAIXO + 1.6, -1, 56, 1).chave(566 - ACORDA, 27.0, BAIXO + 5.2, 8.0, 0, BAIXO + 4.0, -4, 60, 1).chave(590 - ACORDA, 47.0, BAIXO + 8.4, 13.0, 0, BAIXO + 6.0, -6, 63, 0).chave(600 - ACORDA, 51.0, BAIXO + 9.0, 14.0, 0, BAIXO + 6.2, -6, 64, 0).parte().desloca(10));
            // The tremor starts at GRITO - ACORDA = 164, which is also a vignette key. The growl
            // and wind cues at GRITO and GRITO + 2 line up with it.
            ato.r().letterbox(Trilha.fixa(0.85)).vinheta(Trilha.de(new double[] { 0, 0.20, 34, 0.30, 164, 0.25, 204, 0.35, 284, 0.10 })).tremor(GRITO - ACORDA, 0.30, 36);
        });

        // Pétalas que ficam mais densas a partir de P4.
        c.efeito(0, DURACAO, Efeitos.petalas(9.0, 120,
                t -> 0.35 + 0.65 * Fx.passo(165.0, 220.0, t), new int[] { 0xF7A8D0, 0xFFC7E2, 0xE987BC },
                new Vec3(-0.035, -0.028, 0.018), 0.075, 901L));

        // The fade track goes from full black to clear over ticks 0 to 12, stays clear until 594,
        // and returns to black by 610.
        c.musica("dragonminez:cutscene.saga16_rf01", 13.52, 0.85, 0.3, 2.5)
                .preto(Trilha.de(new double[] { 0, 1.0, 12, 0.0, 594, 0.0, 610, 1.0 }));

        // Sound cues use whole-scene ticks. The heartbeat at 316 is ACORDA, so it lands on the cut
        // to the eye close-up.
        c.som(1, "ud_sfx_voo_vento", 0.22, 1.1, 120, null)
                .som(316, "oozaru_heartbeat", 0.80, 0.9, 0, null)
                .som(317, "lockon", 0.25, 0.7, 0, null)
                .som(412, "block3", 0.35, 1.3, 0, null)
                .som(448, "block1", 0.55, 0.75, 0, null)
                .som(456, "evasion1", 0.35, 1.3, 0, null)
                .som(464, "oozaru_fist", 0.30, 0.8, 0, null)
                .som(472, "parry", 0.45, 1.2, 0, null)
                .som(GRITO, "oozaru_growl_player", 0.35, 0.75, 48, null)
                .som(GRITO + 2, "ud_sfx_voo_vento", 0.40, 0.8, 46, null)
                .som(534, "evasion2", 0.25, 1.4, 0, null)
                .som(537, "evasion2", 0.20, 1.6, 0, null);

        // The speech runs from scene tick 385 to 448, the same window as shot P8.
        c.fala(ACORDA + 69, ACORDA + 132, "freeza", 1);
        return c.construir();
    }

    // ================================ elenco =================

    private static Vec3 posDe(CenaRof.Construtor c, String marca) {
        // Looks up a named mark in the builder's scenery and returns only its position.
        return c.cenario().marca(marca).pos();
    }

    /**
     * The lambda ignores t, so the point stays at a fixed distance along the path however long the
     * shot lasts.
     */
    private static Voo.Onde fixo(CenaRof.AtoCena ato, Caminho trilha, double distancia, double altura, double lateral) {
        return ato.noCenario(t -> trilha.ao(distancia, 0, altura, lateral));
    }

    /**
     * Moves with the leader. At t = 125 with distancia -6.2 the path distance is 1.1 + 7.25 - 6.2
     * = 2.15.
     */
    private static Voo.Onde aoLado(CenaRof.AtoCena ato, Caminho trilha, double distancia,
                                   double altura, double recuo, double lateral) {
        // Ponto que acompanha o líder da marcha.
        return ato.noCenario(t -> trilha.ao(LIDER + PASSO * t + distancia, altura, lateral, recuo));
    }

    /** Depois da virada, gira a pelúcia da sua marca para a grua. */
    private static double paraGrua(String id, com.dragonminez.champions.sagarof.cena.logica.Marca marca,
                                   Vec3 palco, double t) {
        // paraGrua and festa compute this same per-id tick from hashCode, so each plush's yaw turn
        // begins as its turn clip starts. Fx.entre sets the offset past 533.
        double virada = 533.0 + Fx.entre(id.hashCode(), 31, 0, 6);
        // Minecraft-style yaw toward palco, using atan2(-dx, dz) in degrees. If palco lies
        // straight along +x from the mark, dz = 0 and the heading is -90.
        double busca = Math.toDegrees(Math.atan2(-(palco.f_82479_ - marca.pos().f_82479_),
                palco.f_82481_ - marca.pos().f_82481_));
        // IEEEremainder gives the signed difference in the range -180 to 180. For a mark yaw of
        // 170 and a heading of -170, -340 becomes 20, so the plush turns 20 degrees instead of
        // 340. Fx.passo blends the turn in from virada + 4.4 to virada + 10.4.
        return marca.yaw() + Math.IEEEremainder(busca - marca.yaw(), 360.0)
                * Fx.passo(virada + 4.4, virada + 10.4, t);
    }

    private static void festa(CenaRof.Construtor c, String id) {
        // Must match the virada in paraGrua exactly for the clip and the rotation to coincide.
        double virada = 533.0 + Fx.entre(id.hashCode(), 31, 0, 6);
        // The celebration comes 16 ticks after the turn. An even hashCode gives comemora; an odd
        // one, whose remainder is 1 or -1, gives acena.
        c.atorDe(id).clipe(virada, "rof.fig.pelucia.vira", 0.0, 2.0)
                .clipe(virada + 16.0, id.hashCode() % 2 == 0 ? "rof.fig.pelucia.comemora"
                        : "rof.fig.pelucia.acena", 0.0, 3.0);
    }

    /** Integrante da marcha: anda pelo caminho até ACORDA, depois toca (ou dança) na sua marca. */
    private static void banda(CenaRof.Construtor c, Caminho trilha, Vec3 palco,
                               String id, ModeloAtor modelo, double atraso, String marca,
                               String instrumento) {
        // Path distance lags the leader by atraso, so all marchers move at PASSO per tick with
        // fixed gaps.
        Ator.Lugar anda = trilha.lugar(t -> LIDER + PASSO * t - atraso);
        // Sets the stop spot after ACORDA and the pivot for the later turn toward palco.
        var dedo = c.cenario().marca(marca);
        c.ator(id, modelo).em(new Ator.Lugar() {
                    @Override public Vec3 pos(double t) {
                        // The strict comparison makes the switch at tick 316 itself. The actor
                        // jumps from its path position straight onto its mark with no blend.
                        return t < ACORDA ? anda.pos(t) : dedo.pos();
                    }
                    @Override public double yaw(double t) {
                        // Yaw follows the path tangent while marching. From ACORDA on, paraGrua
                        // holds the mark yaw until the turn.
                        return t < ACORDA ? anda.yaw(t) : paraGrua(id, dedo, palco, t);
                    }
                }).clipe(0.0, instrumento.isEmpty()
                        ? "rof.fig.pelucia.marcha" : "rof.fig.pelucia.marcha_" + instrumento, 0.0, 0.0)
                .clipe(ACORDA, instrumento.isEmpty()
                        ? "rof.fig.pelucia.danca" : "rof.fig.pelucia.toca_" + instrumento, 3.0, 0.0)
                .luz(LUZ);
        // Only instrument-less marchers get the turn and celebration clips.
        if (instrumento.isEmpty()) festa(c, id);
    }

    /** Dançarinos parados na sua marca desde o início. */
    private static void danca(CenaRof.Construtor c, Vec3 palco, String id,
                              ModeloAtor modelo, String marca, double atraso) {
        // Position never changes. Only the yaw moves, through paraGrua's late turn toward palco.
        var dedo = c.cenario().marca(marca);
        c.ator(id, modelo).em(new Ator.Lugar() {
                    @Override public Vec3 pos(double t) { return dedo.pos(); }
                    @Override public double yaw(double t) { return paraGrua(id, dedo, palco, t); }
                }).clipe(0.0, "rof.fig.pelucia.danca", atraso, 0.0)
                .luz(LUZ);
        // Every dancer gets the turn and celebration, unlike the four instrument players.
        festa(c, id);
    }

    /** Anjinho que voa até o casulo durante a fala, olhando para ele, e depois volta à sua marca. */
    private static void curioso(CenaRof.Construtor c, com.dragonminez.champions.sagarof.cena.logica.Marca casulo,
                                 int i, ModeloAtor modelo) {
        // The flight starts and ends at this angel's own mark, so it sits there outside ticks 344
        // to 446.
        var ponto = c.cenario().marca("cena.anjinho." + (i + 1));
        // Nine scene ticks paired with nine points. The angel leaves its mark at 344, circles
        // within about 1.5 of the cocoon, comes closest at 412.5 and is back at 446.
        DoubleFunction<Vec3> voo = Caminho.noTempo(
                new double[] { 344.0, 362.0, 375.0, 396.0, 409.0, 412.5, 416.0, 424.0, 446.0 },
                new Vec3[] { ponto.pos(), casulo.mais(1.50, 0.75, -1.50), casulo.mais(1.35, 0.80, 1.50),
                casulo.mais(1.30, 0.70, 1.60), casulo.mais(0.66, 0.42, 1.05),
                casulo.mais(0.46, 0.42, 0.82), casulo.mais(0.75, 0.50, 1.15),
                casulo.mais(1.50, 1.30, 2.40), ponto.pos() });
        // A fixed point 1.2 above the cocoon mark. It is not the animated eye bone used by the
        // camera.
        Vec3 olhos = casulo.mais(0, 1.2, 0);
        c.ator("anjo" + (i + 1), modelo).em(new Ator.Lugar() {
                    @Override public Vec3 pos(double t) {
                        // While Fx.janela is 1 inside 350 to 440, the idle wobble keeps a quarter
                        // of its amplitude. Outside that window it is full, as in voa.
                        double livre = 1.0 - Fx.janela(350.0, 440.0, 14.0, t) * 0.75;
                        // The wobble has the same shape and phases as voa's, so at rest this angel
                        // drifts like the others.
                        return voo.apply(t).m_82520_(
                                0.25 * livre * Math.sin(t * 0.045 + i * 1.7),
                                0.16 * livre * Math.sin(t * 0.09 + i),
                                0.25 * livre * Math.cos(t * 0.038 + i * 2.3));
                    }
                    @Override public double yaw(double t) {
                        // The heading to olhos uses the same atan2(-x, z) convention as paraGrua.
                        Vec3 a = olhos.m_82546_(pos(t));
                        double direto = Math.toDegrees(Math.atan2(-a.f_82479_, a.f_82481_));
                        // vigia blends the yaw from idle sway (0) to facing olhos (1) over the
                        // window 340 to 452, which brackets the whole flight.
                        double vigia = Fx.janela(340.0, 452.0, 12.0, t);
                        // The shortest signed turn from the mark yaw. At vigia = 1 the result is
                        // ponto.yaw() + delta, which is the facing direction modulo 360.
                        double delta = Math.IEEEremainder(direto - ponto.yaw(), 360.0);
                        return ponto.yaw() + 8.0 * (1.0 - vigia) * Math.sin(t * 0.04 + i)
                                + delta * vigia;
                    }
                }).clipe(0.0, "rof.fig.anjinho.voa", i * 7, 0.0).luz(LUZ);
    }

    /** Anjinho flutuando ao redor da sua marca. */
    private static void voa(CenaRof.Construtor c, String id, ModeloAtor modelo,
                             String marca, int i, String clipe) {
        // Only the mark is read. The angel never leaves it; it just floats around it.
        var dedo = c.cenario().marca(marca);
        c.ator(id, modelo).em(new Ator.Lugar() {
                    // Offsets of at most 0.25 sideways and 0.16 vertically. Phases depend on i, so
                    // angels with different indices do not move in step.
                    @Override public Vec3 pos(double t) {
                        return dedo.pos().m_82520_(0.25 * Math.sin(t * 0.045 + i * 1.7),
                                0.16 * Math.sin(t * 0.09 + i), 0.25 * Math.cos(t * 0.038 + i * 2.3));
                    }
                    // Yaw sways 8 degrees each way around the mark's yaw.
                    @Override public double yaw(double t) {
                        return dedo.yaw() + 8.0 * Math.sin(t * 0.04 + i);
                    }
                }).clipe(0.0, clipe, i * 7, 0.0).luz(LUZ);
    }
}
