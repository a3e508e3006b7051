/*
 * Builds the banquet cutscene as a CenaRof that runs from 0 to 500. Diners are placed at scenario
 * marks through the helper gente, and the other four characters are placed directly with their own
 * clip sequences. Three acts of camera flights follow, with cuts bounded by the time constants,
 * and the acts share one table-centred Base. After the acts come the light and climate effects,
 * props tied to bones through subida, sounds, music, the black track and the dialogue windows,
 * before construir returns the scene. The same constants time the clips, sounds and dialogue, so
 * moving one shifts every use of it.
 */
package com.dragonminez.champions.sagarof.cena.logica.cenas;

import com.dragonminez.champions.sagarof.cena.logica.Ator;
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

import java.util.function.DoubleFunction;

import net.minecraft.world.phys.Vec3;

/**
 * O banquete na Corporação Cápsula: dez cortes de câmera, da mesa cheia
 * ao brinde final.
 */
public final class CenaBanquete {

    public static final String ID = "rof_banquete";

    /**
     * The third act, the effects and the black track write 500 as a literal instead of using this
     * constant, so a new length has to be changed in all of those places together.
     */
    public static final int DURACAO = 500;

    /**
     * Cut boundaries in increasing order: each pair of neighbouring constants bounds one camera
     * cut (C1 is 0..DENTRO, C2 is DENTRO..COME, and so on), and BILLS and ERGUE also split the
     * three acts.
     */
    public static final int DENTRO = 46;
    public static final int COME = 104;
    public static final int MENINOS = 136;
    public static final int BILLS = 162;
    public static final int WHIS = 238;
    public static final int PICCOLO = 264;
    public static final int ERGUE = 302;
    public static final int BRINDE = 374;
    public static final int TODOS = 420;

    private CenaBanquete() {
    }

    /**
     * Actors are registered before the loop that calls atorDe and before the Direcao.noOsso calls,
     * because both reach actors by the names given here.
     */
    public static CenaRof montar() {
        CenaRof.Construtor ator = CenaRof.de(ID, DURACAO, Cenario.de("rof_corporacao"))
                .ceu("terra_dia");
        // X e Z da mesa, altura do palco do banquete.
        Vec3 mesa = new Vec3(x(ator, "cena.mesa").pos().f_82479_,
                x(ator, "palco.banquete").pos().f_82480_,
                x(ator, "cena.mesa").pos().f_82481_);
        // The single Base shared by all three acts sits on the table point built just above, with
        // yaw 180.
        Base corte = Base.de(mesa, 180.0);

        // The Goku blinks from 46 to 366 and switches to the smiling face at 366, which is the
        // moment his toast clip and his cup begin.
        gente(ator, "goku", ModeloAtor.GOKU, "rof.comum.come", 0.0)
                .cabelo(1, 0x17171C)
                .pisca(46, 366, "goku_fecha")
                .rosto(366, 500, "goku_sorri");
        gente(ator, "gohan", ModeloAtor.GOHAN, "rof.comum.come", 13.0);
        gente(ator, "vegeta", ModeloAtor.VEGETA, "rof.comum.cruzados", 21.0)
                .cabelo(2, 0x17171C)
                .pisca(46, 500, "vegeta_fecha");
        gente(ator, "trunks", ModeloAtor.TRUNKS, "rof.comum.come", 7.0);
        gente(ator, "goten", ModeloAtor.GOTEN, "rof.comum.come", 26.0);
        gente(ator, "videl", ModeloAtor.VIDEL, "rof.comum.parado2", 11.0);
        gente(ator, "kuririn", ModeloAtor.KURIRIN, "rof.comum.come", 31.0)
                .escala(Trilha.fixa(0.9));
        gente(ator, "mestre_kame", ModeloAtor.KAME, "rof.comum.parado", 40.0);

        // These four are placed directly rather than through gente because they use other clips or
        // several clips, but they still read their own cena.banquete marks and the shared LUZ
        // track.
        ator.ator("piccolo", ModeloAtor.PICCOLO)
                .em(x(ator, "cena.banquete.piccolo").pos(),
                        x(ator, "cena.banquete.piccolo").yaw())
                .clipe(0.0, "rof.comum.cruzados", 33.0, 0.0)
                .luz(LUZ);
        ator.ator("bulma", ModeloAtor.BULMA)
                .em(x(ator, "cena.banquete.bulma").pos(),
                        x(ator, "cena.banquete.bulma").yaw())
                .clipe(0.0, "rof.banquete.bulma", 0.0, 0.0)
                .luz(LUZ);
        // The delight clip runs from 238 to WHIS + 44 = 282, which covers the whole C6 cut
        // (238..264) before the Whis returns to idle.
        ator.ator("whis", ModeloAtor.WHIS)
                .em(x(ator, "cena.banquete.whis").pos(),
                        x(ator, "cena.banquete.whis").yaw())
                .clipe(0.0, "rof.whis.idle", 10.0, 0.0)
                .clipe(WHIS, "rof.whis.delight", 4.0, 6.0)
                .clipe(WHIS + 44.0, "rof.whis.idle", 0.0, 8.0)
                .luz(LUZ);
        // The talking clip runs from BILLS + 6 = 168 to BILLS + 66 = 228, inside the Bills
        // dialogue window of 166..232 set near the end of montar.
        ator.ator("bills", ModeloAtor.BILLS)
                .em(x(ator, "cena.banquete.bills").pos(),
                        x(ator, "cena.banquete.bills").yaw())
                .clipe(0.0, "rof.banquete.bills", 0.0, 0.0)
                .clipe(BILLS + 6.0, "rof.banquete.bills_fala", 0.0, 8.0)
                .clipe(BILLS + 66.0, "rof.banquete.bills", 0.0, 8.0)
                .luz(LUZ);
        // Todos erguem o copo no brinde; o Vegeta por último.
        for (String quem : new String[]{"goku", "gohan", "videl", "trunks",
                "goten", "kuririn", "vegeta"}) {
            // Each listed diner gets a toast clip on top of its eating clip: at 366 with an 8
            // blend, or at 396 with a 14 blend for the Vegeta, matching the 400 start of his cup.
            ator.atorDe(quem).clipe(quem.equals("vegeta") ? 396.0 : 366.0,
                    "rof.comum.brinda", 0.0, quem.equals("vegeta") ? 14.0 : 8.0);
        }

        // Primeiro ato: a festa, a mesa, o Goku e os meninos.
        ator.ato(0, BILLS, corte, "goku", "trunks", c -> {
            c.voo(0, DENTRO, "C1 a Corporação em festa", Direcao.geral(c,
                            0, DENTRO,
                            new Vec3(98.0, 33.0, 124.0), new Vec3(119.5, 13.0, 56.0), 50,
                            2.0,
                            new Vec3(104.0, 27.0, 108.0), new Vec3(119.5, 13.0, 54.0), 44,
                            -1.0),
                    0.01, 0.5);
            c.voo(DENTRO, COME, "C2 a mesa cheia", Direcao.geral(c,
                            DENTRO, COME,
                            new Vec3(108.8, 14.3, 55.6), new Vec3(119.5, 10.2, 50.2), 62,
                            3.0,
                            new Vec3(112.6, 12.6, 53.8), new Vec3(120.5, 10.4, 48.2), 54,
                            -1.0),
                    0.01, 0.5);
            c.voo(COME, MENINOS, "C3 o Goku come", Direcao.rosto(c,
                            "goku", COME, MENINOS, -0.12,
                            Direcao.foco(2.7, 26.0, 0.12, 42.0, 3.0),
                            Direcao.foco(2.25, 15.0, 0.05, 37.0, -1.0)),
                    0.01, 0.5);
            c.voo(MENINOS, BILLS, "C4 os meninos", Direcao.rosto(c,
                            "trunks", MENINOS, BILLS, -0.08,
                            Direcao.foco(2.2, -24.0, 0.16, 44.0, -3.0),
                            Direcao.foco(1.85, -12.0, 0.08, 39.0, 1.0)),
                    0.01, 0.5);
            // Letterbox and vignette are set per act, and the vignette here (0.14) differs from
            // the second act's 0.18.
            c.r().letterbox(Trilha.fixa(0.85))
                    .vinheta(Trilha.fixa(0.14));
        });
        // Segundo ato: o Bills, o Whis e o Piccolo (tempos relativos ao ato).
        ator.ato(BILLS, ERGUE, corte, "bills", "piccolo", c -> {
            // Times in this act count from BILLS, so C5 is 0..76, C6 is 76..102 and C7 is
            // 102..140, which are 162..238, 238..264 and 264..302 in scene time.
            c.voo(0, WHIS - BILLS, "C5 este sorvete é meu", Direcao.rosto(c,
                            "bills", 0, WHIS - BILLS, -0.20,
                            Direcao.foco(3.0, 26.0, -0.02, 40.0, 2.0),
                            Direcao.foco(2.5, 14.0, -0.05, 37.0),
                            Direcao.foco(2.25, 7.0, -0.06, 34.0, -1.0)),
                    0.008, 0.4);
            c.voo(WHIS - BILLS, PICCOLO - BILLS, "C6 o Whis",
                    Direcao.rosto(c, "whis", WHIS - BILLS, PICCOLO - BILLS, -0.02, Direcao.foco(2.5,
                                    -20.0, 0.04, 38.0, -2.0),
                            Direcao.foco(2.2, -10.0, 0.02, 34.0)),
                    0.008, 0.4);
            c.voo(PICCOLO - BILLS, ERGUE - BILLS, "C7 o Piccolo", Direcao.rosto(c,
                            "piccolo", PICCOLO - BILLS, ERGUE - BILLS, -0.10,
                            Direcao.foco(2.6, 34.0, -0.06, 42.0, 3.0),
                            Direcao.foco(2.2, 24.0, -0.04, 37.0, -1.0)),
                    0.008, 0.4);
            c.r().letterbox(Trilha.fixa(0.85))
                    .vinheta(Trilha.fixa(0.18));
        });
        // Terceiro ato: o brinde (tempos relativos ao ato).
        ator.ato(ERGUE, 500, corte, "bulma", "goku", c -> {
            // Times count from ERGUE here: C8 is 0..72, C9 is 72..118 and C10 is 118..198, ending
            // at scene time 500.
            c.voo(0, BRINDE - ERGUE, "C8 a Bulma ergue o copo",
                    Direcao.rosto(c, "bulma", 0, BRINDE - ERGUE, 0.24,
                            Direcao.foco(3.0, -32.0, -0.1, 48.0, -3.0),
                            Direcao.foco(2.6, -20.0, -0.08, 45.0),
                            Direcao.foco(2.4, -12.0, -0.06, 43.0, 1.0)),
                    0.008, 0.4);
            c.voo(BRINDE - ERGUE, TODOS - ERGUE, "C9 os copos", Direcao.geral(c,
                            BRINDE - ERGUE, TODOS - ERGUE,
                            new Vec3(125.6, 10.75, 50.1), new Vec3(122.4, 10.75, 47.2), 56,
                            -3.0,
                            new Vec3(117.4, 11.0, 50.2), new Vec3(119.6, 10.8, 47.0), 52,
                            2.0),
                    0.012, 0.6);
            c.voo(TODOS - ERGUE, 500 - ERGUE, "C10 à Terra", Direcao.geral(c, TODOS - ERGUE, 500 - ERGUE,
                            new Vec3(119.2, 12.2, 57.6), new Vec3(119.5, 10.6, 49.5), 58,
                            -1.0,
                            new Vec3(120.2, 15.6, 62.0), new Vec3(119.5, 10.4, 50.5), 64,
                            1.0),
                    0.01, 0.5);
            c.r().letterbox(Trilha.fixa(0.85))
                    .vinheta(Trilha.fixa(0.14));
        });

        // The climate values are constant and span the whole scene, unlike the table light below,
        // which only starts at DENTRO.
        ator.efeito(0.0, 500.0, Efeitos.clima(t -> 1.0, 0xFFF6E8, t -> 0.0, t -> 1.0));

        // Luz quente sobre a mesa.
        ator.efeito(46.0, 500.0, Efeitos.luz(t -> mesa.m_82520_(0.0, 4.0, 0.0),
                18.0, 0xFFE9C8, t -> 0.5));

        // The ice cream follows a point offset from the Bills's left hand for the whole scene,
        // lowered by 0.02 through subida.
        ator.efeito(0.0, 500.0, Objetos.sorvete(subida(Direcao.noOsso(ator, "bills",
                "left_hand", 0.0, -1.2, -1.4), -0.02), t -> 0.8));

        // A pizza na mão direita do Goku enquanto ele come.
        Vec3 frenteGoku = Base.direcao(x(ator, "cena.banquete.goku").yaw());
        Vec3 ladoGoku = Base.direcao(x(ator, "cena.banquete.goku").yaw() + 90.0);
        // The pizza lives from 46 to 366, so it leaves the Goku's hand exactly when his cup effect
        // starts.
        ator.efeito(46.0, 366.0, Objetos.pizza(subida(Direcao.noOsso(ator, "goku",
                Osso.MAO_DIREITA), 0.06),
                frenteGoku.m_82490_(-1.0).m_82520_(0.0, 0.2, 0.0),
                ladoGoku, 0.34));

        // The colours are indexed in parallel with the names in gente, so copos must keep at least
        // as many entries as gente or the loop fails.
        int[] copos = {0xF0B84A, 0xC85A7A, 0x8AC8F0, 0xE8803A, 0xF0B84A, 0xD8C070,
                0xC85A7A, 0xF0D060};
        String[] gente = {"bulma", "goku", "gohan", "videl", "trunks", "goten",
                "kuririn", "vegeta"};
        for (int i = 0; i < gente.length; i++) {
            // Start times: the Bulma (index 0) holds her cup from 46, the Vegeta from 400, and
            // everyone else from 366. Each cup follows the right forearm, raised by 0.02.
            ator.efeito(i == 0 ? 46.0 : gente[i].equals("vegeta") ? 400.0 : 366.0,
                    500.0,
                    Objetos.copo(subida(Direcao.noOsso(ator, gente[i],
                            "right_forearm", 0.0, -6.8, -0.6), 0.02), copos[i]));
        }

        // Pétalas caindo durante o brinde.
        ator.efeito(380.0, 500.0, Efeitos.petalas(mesa.f_82480_, DENTRO, t -> Fx.janela(
                        382.0, 520.0, 14.0, t),
                new int[]{0xFFD65A, 0xFF7A9A, 0x7AC8FF, 0x9AE08A, 0xFFFFFF},
                new Vec3(0.004, -0.030, 0.006), 0.055, 1301L));

        ator.som(1, "ud_sfx_voo_vento", 0.16, 1.2, 40, null);
        ator.som(DENTRO + 126.0, "evasion1", 0.22, 1.4, 0, null);
        ator.som(242.0, "stack_form", 0.22, 1.6, 0, null);
        ator.som(308.0, "parry", 0.22, 1.9, 0, null);
        ator.som(382.0, "parry", 0.3, 1.8, 0, null);
        ator.som(388.0, "parry", 0.26, 2.0, 0, null);
        ator.som(395.0, "parry", 0.24, 1.9, 0, null);
        ator.som(404.0, "parry", 0.22, 1.7, 0, null);
        ator.som(424.0, "block1", 0.16, 1.8, 0, null);
        ator.musica("dragonminez:cutscene.saga15_s20", 0.0, 0.85, 0.3, 2.5);
        // The values read as time/value pairs: 1 at 0, falling to 0 by 10, held at 0 until 484,
        // and back to 1 at 500.
        ator.preto(Trilha.de(new double[]{0.0, 1.0, 10.0, 0.0, 484.0, 0.0, 500.0, 1.0}));
        // DENTRO + 120 = 166 to BILLS + 70 = 232 falls inside C5. WHIS + 68 = 306 to PICCOLO + 108
        // = 372 falls inside C8, just before BRINDE.
        ator.fala(DENTRO + 120, BILLS + 70, "bills", 38);
        ator.fala(WHIS + 68, PICCOLO + 108, "bulma", 37);
        return ator.construir();
    }

    /**
     * The field is initialized when the class loads, before any outside call to montar, so its
     * position after the method does not matter.
     */
    private static final Trilha LUZ = Trilha.fixa(0.16);

    /**
     * Each call looks the mark up again in the builder's scenario, so a missing name fails
     * wherever it is first used.
     */
    private static Marca x(CenaRof.Construtor ator, String nome) {
        return ator.cenario().marca(nome);
    }

    /**
     * The actor is placed at the mark cena.banquete.<nome>, gets one clip from time 0 with the
     * given ini value and the shared LUZ, and is returned so callers can chain more settings.
     */
    private static Ator gente(CenaRof.Construtor ator, String nome, ModeloAtor
            modelo, String clipe, double ini) {
        Marca m = x(ator, "cena.banquete." + nome);
        return ator.ator(nome, modelo).em(m.pos(), m.yaw())
                .clipe(0, clipe, ini, 0).luz(LUZ);
    }

    /**
     * Desloca na vertical a posição dada por um osso.
     */
    private static DoubleFunction<Vec3> subida(
            DoubleFunction<Vec3> f, double altura) {
        // The source function is evaluated again for every time t, and the fixed height is applied
        // after it, so the offset follows the moving bone.
        return t -> f.apply(t).m_82520_(0.0, altura, 0.0);
    }
}
