/*
 * Builds one cutscene in two acts split at tick PUXA. The first act films a point high above
 * Whis's marker, with glows, rays, looping rings and camera-relative streaks around it. The second
 * act cuts to Whis in the staff scenery, with a light and glow attached to his staff bone. montar
 * registers actors, acts, effects, sounds, music, a black track and a speech line on one CenaRof,
 * then returns construir(). Inside an act the voo ticks count from that act's start, while efeito
 * and som take scene ticks.
 */
package com.dragonminez.champions.sagarof.cena.logica.cenas;

import com.dragonminez.champions.sagarof.cena.logica.Base;
import com.dragonminez.champions.sagarof.cena.logica.CenaRof;
import com.dragonminez.champions.sagarof.cena.logica.Cenario;
import com.dragonminez.champions.sagarof.cena.logica.Marca;
import com.dragonminez.champions.sagarof.cena.logica.ModeloAtor;
import com.dragonminez.champions.sagarof.cena.logica.Saida;
import com.dragonminez.champions.sagarof.cena.logica.Voo;
import com.dragonminez.champions.sagarof.cena.logica.fx.Efeitos;
import com.dragonminez.champions.sagarof.cena.logica.fx.Fx;
import com.dragonminez.champions.ultimates.divinas.diretor.Trilha;

import net.minecraft.world.phys.Vec3;

public final class CenaCajadoVolta {

    public static final String ID = "rof_cajado_volta";
    public static final int DURACAO = 224;

    /**
     * This tick ends the first act and starts the second. The sky effects stop here and the staff
     * light, glow and ring start here.
     */
    public static final int PUXA = 74;

    private static final int CIANO = 0x8FE3FF;

    private CenaCajadoVolta() {
    }

    public static CenaRof montar() {
        var c = CenaRof.de(ID, DURACAO, Cenario.de("rof_cajado"));

        Marca whis = c.cenario().marca("npc.whis");
        // topo is 120 units straight up from the marker. alvo is 16 higher and 40 along z from
        // topo, and every first-act glow, ray and ring is centred on alvo.
        var topo = whis.pos().m_82520_(0, 120, 0);
        var alvo = topo.m_82520_(0, 16, 40);

        c.ator("whis", ModeloAtor.WHIS).em(whis.pos(), whis.yaw())
                .clipe(0, "rof.whis.idle", 0, 0)
                .clipe(124, "rof.whis.talk_2", 0, 8)
                .clipe(186, "rof.whis.idle", 0, 10)
                .aparece(PUXA, DURACAO)
                .luz(Trilha.fixa(0.18));

        c.ato(0, PUXA, Base.de(topo, 0), "whis", "whis", a -> {
            a.voo(0, 48, "V1 o orbe no céu", Voo.de()
                    .chave(0, Voo.Onde.fixo(0.0, 1.0, 0.0), Voo.Onde.fixo(30, 3, -6), 62, 3)
                    .chave(26, Voo.Onde.fixo(0.6, 1.2, 0.0), Voo.Onde.fixo(38, 14, -1), 56, 0)
                    .chave(48, Voo.Onde.fixo(1.4, 1.6, 0.0), Voo.Onde.fixo(40, 16, 0), 46, -1), 0.02, 0.6);
            a.voo(48, PUXA, "V2 a luz puxa", Voo.de()
                    .chave(48, Voo.Onde.fixo(1.4, 1.6, 0.0), Voo.Onde.fixo(40, 16, 0), 50, 0)
                    .chave(60, Voo.Onde.fixo(12.0, 5.4, 0.0), Voo.Onde.fixo(40, 16, 0), 74, 16)
                    .chave(74, Voo.Onde.fixo(38.6, 15.45, 0.0), Voo.Onde.fixo(44, 17.4, 0.0), 104, 34)
                    .parte());
            a.r().letterbox(Trilha.fixa(0.85))
                    .vinheta(Trilha.de(0, 0.16, 48, 0.30))
                    .aberracao(Trilha.de(46, 0, 73, 0.5))
                    .clarao(70, 0.45, 0xE8FAFF, 6, 6)
                    .tremor(50, 0.25, 24);
        });

        // The second act lasts DURACAO - PUXA = 150 ticks, so its last voo ends at 150 rather than
        // 224.
        c.ato(PUXA, DURACAO, whis.base(), "whis", "whis", a -> {
            var dentro = whis.pos().m_82520_(7, 17, 40);
            var olhar = whis.pos().m_82520_(0, 9, 10);
            a.voo(0, 46, "V3 lá dentro",
                    Direcao.geral(a, 0, 46, dentro, olhar, 86, -10,
                            whis.pos().m_82520_(2.6, 4.2, 11), whis.pos().m_82520_(0, 2.1, 0), 54, 0),
                    0.01, 0.4);
            a.voo(46, 112, "V4 Whis",
                    Direcao.rosto(a, "whis", 46, 112, -0.10,
                            Direcao.foco(2.7, 22, 0.02, 37, 1.0),
                            Direcao.foco(2.3, 10, 0.00, 33),
                            Direcao.foco(2.1, 4, -0.02, 31, -1.0)),
                    0.008, 0.4);
            a.voo(112, DURACAO - PUXA, "V5 o cajado",
                    Direcao.geral(a, 112, DURACAO - PUXA,
                            whis.pos().m_82520_(-1.8, 2.7, 4.4), whis.pos().m_82520_(0, 2.2, 0), 46, 0,
                            whis.pos().m_82520_(-5.4, 5.8, 15), whis.pos().m_82520_(0, 2.6, 0), 60, 1),
                    0.01, 0.4);
            a.r().letterbox(Trilha.fixa(0.85))
                    .vinheta(Trilha.fixa(0.14))
                    .clarao(0, 0.45, 0xE8FAFF, 0, 12);
        });

        c.efeito(0, PUXA, (t, lente, saida, red) -> {
            saida.semPalco();
            saida.ceu("rof_planeta_noite");
        });

        c.efeito(4, PUXA, Efeitos.brilho(t -> alvo,
                t -> 1.2 + 3.2 * Fx.passo(8, 40, t) + 0.2 * Math.sin(t * 0.40),
                t -> 0.95 * Fx.passo(6, 22, t), CIANO));
        c.efeito(4, PUXA, Efeitos.brilho(t -> alvo,
                t -> 0.5 + 1.1 * Fx.passo(10, 40, t),
                t -> Fx.passo(8, 24, t), 0xFFFFFF));
        c.efeito(14, PUXA, Efeitos.fachos(t -> alvo, 12, 26, 0.9,
                t -> 0.7 * Fx.passo(16, 44, t), 0.02, 0xFFFFFF, CIANO, 51));
        // Three rings start 7 ticks apart, at 18, 25 and 32. Each ring keeps its own ini, and dd =
        // ((t - ini) % 24) / 24 repeats every 24 ticks. Over one cycle the radius grows from 2 to
        // 11 and the alpha drops from 0.5 to 0. For example, t = 30 with ini = 18 gives dd 0.5,
        // radius 6.5 and alpha 0.25.
        for (int i = 0; i < 3; i++) {
            double ini = 18 + i * 7;
            c.efeito(ini, PUXA, (t, lente, saida, red) -> {
                double dd = ((t - ini) % 24) / 24.0;
                Fx.anelDeLuz(saida, alvo, 2 + dd * 9, 0.2, 56, CIANO, 0.5 * (1 - dd), lente);
            });
        }

        c.efeito(46, PUXA, (t, lente, saida, red) -> {
            double a = Fx.passo(46, 56, t);
            // The effect draws 24 streaks when red is set, otherwise 54. Seed 70 + i gives each
            // streak the same length, phase, angle and radius on every frame, so only t moves it.
            for (int i = 0; i < (red ? 24 : 54); i++) {
                long s = 70L + i;
                double len = Fx.entre(s, 1, 5, 11);
                // dd loops from 0 to 1 every len ticks. It places the streak 1.5 to 27.5 ahead of
                // the camera eye, on a circle whose radius shrinks by up to 70 percent. sin(PI *
                // dd) brings the alpha to zero at both ends of the loop.
                double dd = ((t + Fx.entre(s, 2, 0, len)) % len) / len;
                double ang = Fx.entre(s, 3, 0, 2 * Math.PI);
                double raio = Fx.entre(s, 4, 1.2, 4.0) * (1 - dd * 0.7);
                Vec3 p = lente.olho()
                        .m_82549_(lente.frente().m_82490_(1.5 + dd * 26.0))
                        .m_82549_(lente.direita().m_82490_(Math.cos(ang) * raio))
                        .m_82549_(lente.cima().m_82490_(Math.sin(ang) * raio));
                saida.lote(Saida.Material.LUZ).risco(p, lente.frente(), 3.4, 0.06, lente,
                        i % 3 == 0 ? 0xFFFFFF : CIANO,
                        0.7 * a * Math.sin(Math.PI * dd));
            }
        });

        // The light and the glow both follow the staff_orb bone of the whis actor for the whole
        // second act, with a small sine flicker.
        c.efeito(PUXA, DURACAO, Efeitos.luz(
                Direcao.noOsso(c, "whis", "staff_orb", 0, 0, 0), 6, CIANO, t -> 0.8 + 0.1 * Math.sin(t * 0.3)));
        c.efeito(PUXA, DURACAO, Efeitos.brilho(Direcao.noOsso(c, "whis", "staff_orb", 0, 0, 0),
                t -> 0.34 + 0.03 * Math.sin(t * 0.4), t -> 0.6, CIANO));
        c.efeito(PUXA, PUXA + 86, Efeitos.anel(whis.pos().m_82520_(0, 0.05, 0),
                PUXA, 30, 7.0, 0.20, 0xFFFFFF, CIANO));

        c.som(2, "ud_sfx_voo_vento", 0.2, 0.7, 60, null);
        c.som(14, "transform_off", 0.4, 1.2, 0, null);
        c.som(30, "ki_spiritbomb_charge", 0.3, 1.4, 40, null);
        c.som(50, "absorb1", 0.6, 1.1, 22, null);
        c.som(PUXA - 3, "tp", 0.8, 1.0, 0, null);
        c.som(PUXA + 4, "ud_sfx_voo_vento", 0.3, 1.3, 40, null);
        c.som(PUXA + 44, "parry", 0.2, 1.6, 0, null);

        c.musica("dragonminez:cutscene.saga16_rf11", 22.55, 0.85, 0.30, 2.5);
        c.preto(Trilha.de(0, 1, 8, 0, DURACAO - 12, 0, DURACAO, 1));
        // The speech starts at tick 124, the same tick as the talk_2 clip, and ends shortly after
        // the idle clip returns at 186.
        c.fala(124, 188, "whis", 24);
        return c.construir();
    }
}
