/*
 * Assembles the 284-tick "rof_recado" cutscene, with Bulma, the radio and Whis anchored to the
 * scenario mark "cena.recado.radio". Three acts cut from Bulma (0 to WHIS) to Whis eating (WHIS to
 * VOLTA) and back to Bulma (VOLTA to the end). Actor visibility, the night sky, lights, the pizza
 * and the clock are timed on the same constants. Sounds, music, the fade track and two dialogue
 * lines are then added, and construir() returns the scene.
 */
package com.dragonminez.champions.sagarof.cena.logica.cenas;

import com.dragonminez.champions.sagarof.cena.logica.Base;
import com.dragonminez.champions.sagarof.cena.logica.CenaRof;
import com.dragonminez.champions.sagarof.cena.logica.Cenario;
import com.dragonminez.champions.sagarof.cena.logica.Marca;
import com.dragonminez.champions.sagarof.cena.logica.ModeloAtor;
import com.dragonminez.champions.sagarof.cena.logica.fx.Efeitos;
import com.dragonminez.champions.sagarof.cena.logica.fx.Fx;
import com.dragonminez.champions.sagarof.cena.logica.fx.Objetos;
import com.dragonminez.champions.ultimates.divinas.diretor.Osso;
import com.dragonminez.champions.ultimates.divinas.diretor.Trilha;

import net.minecraft.world.phys.Vec3;

/** A Bulma manda o recado pelo rádio e o Whis responde enquanto come. */
public final class CenaRecado {

    public static final String ID = "rof_recado";
    public static final int DURACAO = 284;
    /**
     * Tick of the cut to Whis. Bulma's line ends six ticks before it, and the orange radio glow
     * and light stop here.
     */
    public static final int WHIS = 124;
    /**
     * Tick of the cut back to Bulma. The cyan radio light starts one tick earlier, and the clock
     * starts here. The clock's first lambda drops by 0.004 every ten ticks after this tick.
     */
    public static final int VOLTA = 226;
    private static final int CIANO = 0x8FE3FF;

    private CenaRecado() {
    }

    public static CenaRof montar() {
        CenaRof.Construtor c = CenaRof.de(ID, DURACAO, Cenario.de("rof_campo_invasao"));
        // The mark's position and yaw anchor Bulma, the radio and Whis, so moving the mark moves
        // all three.
        Marca marca = c.cenario().marca("cena.recado.radio");
        Vec3 posBulma = marca.pos().m_82520_(0.8, 0, 0);
        Vec3 radio = marca.pos().m_82520_(-0.9, 1.35, 0);
        // Whis keeps the mark's x and z but sits at a fixed height of 150.
        Vec3 posWhis = new Vec3(marca.pos().f_82479_, 150.0, marca.pos().f_82481_);

        // Bulma is visible from 0 to 125 and again from 225, and Whis from 123 to 227. Each window
        // runs one tick past the cuts, so the actors overlap the act boundaries.
        c.ator("bulma", ModeloAtor.BULMA).em(posBulma, marca.yaw()).clipe("rof.recado.bulma").luz(Trilha.fixa(0.20))
                .aparece(0, WHIS + 1).aparece(WHIS + 101, DURACAO);
        // Whis só aparece durante o Ato II.
        c.ator("whis", ModeloAtor.WHIS).em(posWhis, 90).clipe(WHIS, "rof.whis.talk_2", 4, 0)
                .clipe(182, "rof.whis.delight", 0, 8).luz(Trilha.fixa(0.20)).aparece(WHIS - 1, VOLTA + 1);

        // ------------------------------------------------------------ Ato I
        c.ato(0, WHIS, Base.de(posBulma, marca.yaw()), "bulma", "bulma", cena -> {
            cena.voo(0, 52, "U1 a nave da Bulma", Direcao.geral(cena, 0, 52,
                    new Vec3(154.0, 34.4, 226.5), new Vec3(140.0, 35.4, 243.0),
                    50, 2,
                    new Vec3(149.4, 33.8, 231.5), new Vec3(139.6, 35.2, 243.4),
                    44, -1), 0.010, 0.5);
            cena.voo(52, WHIS, "U2 ela grita no rádio", Direcao.rosto(cena, "bulma", 52, WHIS, -0.04,
                    Direcao.foco(1.55, -30, 0.14, 50, 3),
                    Direcao.foco(1.40, -17, 0.07, 46),
                    Direcao.foco(1.34, -9, 0.04, 43, -1)), 0.012, 0.7);
            // The vignette tightens from 0.14 to 0.22 over the first 52 ticks, read as tick/value
            // pairs.
            cena.r().letterbox(Trilha.fixa(0.85)).vinheta(Trilha.de(new double[] { 0, 0.14, 52, 0.22 }));
        });

        // ----------------------------------------------------------- Ato II
        c.ato(WHIS, VOLTA, Base.de(posWhis, 90), "whis", "whis", cena -> {
            // Act II lasts 102 ticks, so U3 (0 to 40) and U4 (40 to 102) cover it fully.
            cena.voo(0, 40, "U3 o Whis come", Direcao.rosto(cena, "whis", 0, 40, -0.30,
                    Direcao.foco(3.0, 24, -0.02, 40, -2),
                    Direcao.foco(2.6, 16, -0.05, 37)), 0.008, 0.4);
            cena.voo(40, 102, "U4 o Whis responde", Direcao.rosto(cena, "whis", 40, 102, -0.10,
                    Direcao.foco(2.2, -20, 0.05, 37, 1),
                    Direcao.foco(1.95, -9, 0.02, 33),
                    Direcao.foco(1.85, -4, 0, 31, -1)), 0.008, 0.4);
            cena.r().letterbox(Trilha.fixa(0.85)).vinheta(Trilha.fixa(0.24));
        });

        // ---------------------------------------------------------- Ato III
        c.ato(VOLTA, DURACAO, Base.de(posBulma, marca.yaw()), "bulma", "bulma", cena -> {
            // This framing is built from posBulma and the radio, so it moves with the mark just as
            // the actors do.
            cena.voo(0, 58, "U5 trinta e cinco minutos", Direcao.geral(cena, 0, 58,
                    posBulma.m_82520_(1.05, 1.95, 1.75), radio.m_82520_(0.10, 0.16, 0.10),
                    52, 2,
                    posBulma.m_82520_(0.60, 1.80, 1.50), radio.m_82520_(0.05, 0.22, 0.05),
                    42, -1), 0.010, 0.5);
            cena.r().letterbox(Trilha.fixa(0.85)).vinheta(Trilha.de(new double[] { 0, 0.24, 50, 0.40 }));
        });

        // ---------------------------------------------------------- Efeitos
        c.efeito(WHIS, VOLTA, (d, l, s, p) -> {
            // The night sky shows only while Whis is on screen.
            s.semPalco();
            s.ceu("rof_planeta_noite");
        });
        // Brightness is 1.1 during the radio close-up (52 to WHIS) and through Act III. It is 0.98
        // for the opening wide shot and for Whis.
        c.efeito(0, DURACAO, Efeitos.clima(d -> (d >= 52 && d < WHIS) || d >= VOLTA ? 1.1 : 0.98,
                0xF6F4FF, d -> 0.0, d -> 1.0));

        // Orange radio glow from tick 44 while Bulma shouts. Its size and brightness pulse on
        // sines of different speeds.
        c.efeito(WHIS - 80, WHIS, Efeitos.brilho(d -> radio,
                d -> 0.13 + 0.03 * Math.sin(d * 0.9), d -> 0.55 + 0.30 * Math.sin(d * 0.6),
                0xFF8A4A));
        c.efeito(WHIS - 72, WHIS, Efeitos.luz(d -> radio, 4.5, 0xFFC08A, d -> 0.9 + 0.2 * Math.sin(d * 0.6)));
        // Cyan light from VOLTA - 1, one tick before the cut, in place of the orange one.
        c.efeito(VOLTA - 1, DURACAO, Efeitos.luz(d -> radio, 4.5, CIANO, d -> 1.1));

        // O relógio sobre o rádio, recuando a cada dez ticks.
        c.efeito(VOLTA, DURACAO, Objetos.relogio(d -> radio.m_82520_(0, 0.4, 0.1), 0.36,
                d -> 0.5833333333333334 - 0.004 * Math.floor((d - VOLTA) / 10.0),
                d -> Fx.passo(VOLTA + 4, VOLTA + 16, d), CIANO));

        // A pizza acompanha a mão esquerda do Whis.
        Vec3 cima = Base.direcao(90);
        // The pizza offsets use the yaw-90 and yaw-180 directions. Whis is placed at yaw 90.
        Vec3 tras = Base.direcao(180);
        // The pizza position is read from Whis's left-hand bone each tick, shifted 0.12 along cima
        // and 0.05 up, so it follows his animation.
        c.efeito(WHIS, VOLTA, Objetos.pizza(d -> Direcao.noOsso(c, "whis", Osso.MAO_ESQUERDA).apply(d)
                .m_82549_(cima.m_82490_(0.12)).m_82520_(0, 0.05, 0), cima.m_82520_(0, 0.25, 0), tras, 0.40));
        // Luz sobre o Whis enquanto ele come.
        c.efeito(WHIS, VOLTA, Efeitos.luz(d -> posWhis.m_82520_(-1.6, 2.4, 0.6), 6.0, 0xFFE9C0, d -> 0.5));

        // --------------------------------------------------------- Trilha
        c.som(1, "ud_sfx_voo_vento", 0.20, 0.90, 50, null)
                .som(46, "lockon", 0.30, 1.30, 0, null)
                .som(54, "lockon", 0.30, 1.50, 0, null)
                .som(60, "ki_sparks", 0.18, 1.50, 0, null)
                .som(WHIS, "transform_off", 0.35, 1.60, 0, null)
                .som(160, "evasion1", 0.16, 1.50, 0, null)
                .som(VOLTA, "transform_off", 0.30, 1.20, 0, null)
                .som(VOLTA + 6, "parry", 0.35, 1.40, 0, null);
        // Five sounds at 240, 250, 260, 270 and 280, one every ten ticks like the clock's steps.
        // The last one falls before DURACAO.
        for (int i = 0; i < 5; i++) c.som(VOLTA + 14 + i * 10, "block1", 0.22, 1.70, 0, null);
        c.musica("dragonminez:cutscene.saga15_t23", 0.0, 0.85, 0.3, 2.5);
        // Black fades out over the first 8 ticks and back in over the last 10.
        c.preto(Trilha.de(new double[] { 0, 1, 8, 0, DURACAO - 10, 0, DURACAO, 1 }));

        // Bulma speaks from 60 to 118, and Whis from 142 to 224, inside his act.
        c.fala(60, WHIS - 6, "bulma", 26)
                .fala(WHIS + 18, VOLTA - 2, "whis", 27);
        return c.construir();
    }
}
