/*
 * Builds a cutscene in empty space in three phases set by PARA and SEGUE. Before PARA a streak
 * field rushes past Bills and Whis. From PARA to SEGUE it slows, while tinted copies of their
 * models face them and the two pairs speak. After SEGUE the travellers and a following glow move
 * off along the same ramp. voo converts scene ticks into streak travel, and dupla supplies the
 * travellers' bobbing, moving position.
 */
package com.dragonminez.champions.sagarof.cena.logica.cenas;

import com.dragonminez.champions.sagarof.cena.logica.Ator;
import com.dragonminez.champions.sagarof.cena.logica.CenaRof;
import com.dragonminez.champions.sagarof.cena.logica.Cenario;
import com.dragonminez.champions.sagarof.cena.logica.Marca;
import com.dragonminez.champions.sagarof.cena.logica.ModeloAtor;
import com.dragonminez.champions.sagarof.cena.logica.Saida;
import com.dragonminez.champions.sagarof.cena.logica.Voo;
import com.dragonminez.champions.sagarof.cena.logica.fx.Efeitos;
import com.dragonminez.champions.sagarof.cena.logica.fx.Fx;
import com.dragonminez.champions.sagarof.cena.logica.fx.Objetos;
import com.dragonminez.champions.ultimates.divinas.diretor.Trilha;

import net.minecraft.world.phys.Vec3;

public final class CenaChampa {

    public static final String ID = "rof_champa";
    public static final int DURACAO = 200;

    public static final int PARA = 48;

    public static final int SEGUE = 170;

    private static final int ROXO = 0x9A6BFF;

    private CenaChampa() {
    }

    /**
     * Streak travel advances 1 per tick up to PARA, 0.1 per tick until SEGUE, then 1.6 per tick.
     * At SEGUE the middle branch gives 48 + 122 * 0.1 = 60.2, which is where the last branch
     * starts, so the streaks never jump. For example, t = 100 gives 53.2.
     */
    private static double voo(double t) {
        if (t < PARA) return t;
        if (t < SEGUE) return PARA + (t - PARA) * 0.1;
        return 60.2 + (t - SEGUE) * 1.6;
    }

    public static CenaRof montar() {
        var c = CenaRof.de(ID, DURACAO, Cenario.VAZIO).ceu("espaco");
        Marca m = c.cenario().marca("centro");
        Vec3 frente = m.base().frente();
        Vec3 direita = m.base().direita();

        c.ator("bills", ModeloAtor.BILLS).em(dupla(m, -0.75))
                .clipe(0, "rof.bills.fly", 0, 0)
                .clipe(50, "rof.bills.talk_arms_crossed", 0, 10)
                .clipe(112, "rof.bills.talk_dismiss", 0, 8)
                .clipe(168, "rof.bills.fly", 0, 6)
                .luz(Trilha.fixa(0.30));
        c.ator("whis", ModeloAtor.WHIS).em(dupla(m, 0.85))
                .clipe(0, "rof.whis.fly", 8, 0)
                .clipe(50, "rof.whis.idle", 0, 10)
                .clipe(168, "rof.whis.fly", 0, 6)
                .luz(Trilha.fixa(0.30));
        // Champa and Vados reuse the Bills and Whis models, scaled, tinted and turned 180 degrees
        // from the marker's yaw. Both are shown from PARA - 4 to SEGUE.
        c.ator("champa", ModeloAtor.BILLS).em(m.mais(8.4, 0.30, 0.90), m.yaw() + 180)
                .clipe(0, "rof.bills.idle", 20, 0)
                .escala(Trilha.fixa(1.06)).tinta(0x120820, Trilha.fixa(0.95))
                .aparece(PARA - 4, SEGUE);
        c.ator("vados", ModeloAtor.WHIS).em(m.mais(9.2, 0.15, -1.10), m.yaw() + 180)
                .clipe(0, "rof.whis.idle", 30, 0)
                .escala(Trilha.fixa(0.96)).tinta(0x120820, Trilha.fixa(0.95))
                .aparece(PARA - 4, SEGUE);

        // One act covers the whole scene, so voo ticks here equal scene ticks. The camera beats
        // are 0-52, 52-84, 84-110, 110-170 and 170-200.
        c.ato(0, DURACAO, m.base(), "bills", "champa", a -> {
            a.voo(0, 52, "E1 a corrida", Voo.de()
                    .chave(0, 7.2, 0.70, 3.4, 0, 1.35, 0, 50, 5)
                    .chave(26, 5.6, 0.90, 2.6, 0, 1.45, 0, 46, 1)
                    .chave(52, 4.4, 1.05, 1.9, 0, 1.60, 0.05, 42, -1), 0.014, 0.7);
            a.voo(52, 84, "E2 duas silhuetas", Voo.de()
                    .chave(52, 2.4, 0.75, 0.7, 8.6, 1.35, -0.10, 48, -5)
                    .chave(84, 3.3, 0.95, 0.25, 8.6, 1.40, -0.10, 42, 0), 0.012, 0.6);
            a.voo(84, SEGUE - 60, "E2b o irmão", Voo.de()
                    .chave(84, -2.2, 2.15, -2.0, 8.4, 1.35, 0.40, 44, 2)
                    .chave(110, -1.8, 2.05, -1.75, 8.4, 1.40, 0.40, 40, 0), 0.010, 0.5);
            a.voo(SEGUE - 60, SEGUE, "E3 o sorvete derrete",
                    Direcao.rosto(a, "bills", SEGUE - 60, SEGUE, -0.06,
                            Direcao.foco(2.5, 22, 0.02, 39, 1.0),
                            Direcao.foco(2.1, 10, 0.00, 34),
                            Direcao.foco(1.95, 4, -0.02, 31, -1.0)),
                    0.008, 0.4);
            a.voo(SEGUE, DURACAO, "E4 cada um segue", Voo.de()
                    .chave(SEGUE, Voo.Onde.fixo(-2.60, 1.70, 1.50), Voo.Onde.fixo(40, 2, 0), 52, -2)
                    .chave(SEGUE + 8, Voo.Onde.fixo(-2.90, 1.75, 1.30), Voo.Onde.fixo(40, 2, 0), 54, 3)
                    .chave(DURACAO, Voo.Onde.fixo(-2.20, 1.90, 0.90), Voo.Onde.fixo(40, 2.2, 0), 46, 0), 0.020, 0.8);
            a.r().letterbox(Trilha.fixa(0.85))
                    .vinheta(Trilha.de(0, 0.16, 52, 0.30, SEGUE - 60, 0.22))
                    .tremor(0, 0.22, 40)
                    .tremor(SEGUE + 2, 0.6, 16);
        });

        c.efeito(0, DURACAO, (t, lente, saida, red) -> {
            double p = voo(t);
            // vel eases from 1 toward 0.25 over the 12 ticks before PARA, holds at 0.25 until
            // SEGUE, then returns to 1. It scales both the streak length (1.2 + 5 * vel) and the
            // alpha.
            double vel = t < PARA ? (1 - 0.75 * Fx.passo(PARA - 12, PARA, t)) : (t < SEGUE ? 0.25 : 1.0);
            // The effect draws 40 streaks when red is set, otherwise 110. Seed 400 + i fixes each
            // streak's angle, radius, loop length and phase, so only p moves it.
            for (int i = 0; i < (red ? 40 : 110); i++) {
                long s = 400L + i;
                double ang = Fx.entre(s, 1, 0, 2 * Math.PI);
                double raio = Fx.entre(s, 2, 3.2, 17);
                double len = Fx.entre(s, 3, 13, 28);
                // dd loops from 0 to 1 each time p advances by len. This carries the streak from
                // 36 ahead of the marker to 36 behind it along frente, at the pace voo(t) sets.
                double dd = ((p + Fx.entre(s, 4, 0, len)) % len) / len;
                Vec3 ponto = m.pos()
                        .m_82549_(frente.m_82490_(36 - 72 * dd))
                        .m_82549_(direita.m_82490_(Math.cos(ang) * raio))
                        .m_82520_(0, 1.4 + Math.sin(ang) * raio * 0.8, 0);
                saida.lote(Saida.Material.LUZ).risco(ponto, frente, 1.2 + 5.0 * vel, 0.035, lente,
                        i % 4 == 0 ? 0xFFFFFF : 0xA9B8FF, 0.85 * vel * Math.sin(Math.PI * dd));
            }
        });

        // This point has a first offset of 13, just past Champa (8.4) and Vados (9.2). Its glows
        // and rays share those actors' span from PARA - 4 to SEGUE.
        Vec3 emDirecao = m.mais(13.0, 1.6, -0.10);
        c.efeito(PARA - 4, SEGUE, Efeitos.brilho(t -> emDirecao,
                t -> 5.4 + 0.25 * Math.sin(t * 0.13), t -> 0.85 * Fx.passo(PARA, PARA + 18, t), ROXO));
        c.efeito(PARA - 4, SEGUE, Efeitos.brilho(t -> emDirecao,
                t -> 2.4 + 0.10 * Math.sin(t * 0.20), t -> 0.70 * Fx.passo(PARA + 2, PARA + 22, t), 0xE6D8FF));
        c.efeito(PARA - 4, SEGUE, Efeitos.fachos(t -> emDirecao, 9, 8.5, 0.7,
                t -> 0.40 * Fx.passo(PARA + 4, PARA + 32, t), 0.006, 0xE6D8FF, ROXO, 63));
        c.efeito(0, DURACAO, Efeitos.luz(t -> m.mais(2.2, 2.6, 1.20), 7, 0xD8CCFF, t -> 0.75));

        c.efeito(SEGUE, DURACAO, (t, lente, saida, red) ->
                Objetos.planeta(saida, m.mais(90, 4.0, 0), 7.5, 0.6 + t * 0.004, 0, 0, 1.0, lente));
        // The glow uses the same ramp as dupla, 60 * Fx.entra of an input clamped between ticks
        // SEGUE + 2 and SEGUE + 28, so it moves with the departing pair.
        c.efeito(SEGUE, DURACAO, Efeitos.brilho(
                t -> m.mais(1.0 + 60.0 * Fx.entra(Fx.lim((t - (SEGUE + 2)) / 26.0, 0, 1)), 1.7, 0.0),
                t -> 0.30 + 0.9 * Fx.passo(SEGUE + 4, SEGUE + 18, t),
                t -> 0.90 * Fx.janela(SEGUE + 2, DURACAO, 6, t), 0xEAF2FF));

        c.som(1.0, "ud_sfx_voo_vento", 0.5, 1.1, PARA - 4, null);
        c.som(PARA - 2, "block3", 0.25, 0.6, 0, null);
        c.som(PARA + 4, "aura_start", 0.2, 0.6, 0, null);
        c.som(SEGUE - 58, "oozaru_heartbeat", 0.3, 0.7, 0, null);
        c.som(SEGUE + 1, "zanzoken", 0.6, 0.9, 0, null);
        c.som(SEGUE + 2, "ud_sfx_voo_vento", 0.6, 1.3, 26, null);

        c.musica("dragonminez:cutscene.saga16_t04", 27.44, 0.85, 0.30, 2.5);

        c.preto(Trilha.de(0, 1, 7, 0, DURACAO - 10, 0, DURACAO, 1));

        // Champa speaks from tick 56 to 108 and Bills from 114 to 168. Bills's talk_dismiss clip
        // starts at 112, just before his line.
        c.fala(PARA + 8, SEGUE - 62, "champa", 30);
        c.fala(SEGUE - 56, SEGUE - 2, "bills", 31);
        return c.construir();
    }

    /**
     * lado sets the side offset (-0.75 for Bills, 0.85 for Whis) and also shifts the phase of the
     * 0.12 bob. The first offset stays 0 until SEGUE + 2; after that its clamped input reaches 1
     * at SEGUE + 28 and is scaled by 60.
     */
    private static Ator.Lugar dupla(Marca m, double lado) {
        return new Ator.Lugar() {
            @Override
            public Vec3 pos(double tick) {
                return m.mais(60.0 * Fx.entra(Fx.lim((tick - (SEGUE + 2)) / 26.0, 0, 1)),
                        0.12 * Math.sin(tick * 0.12 + lado), lado);
            }

            @Override
            public double yaw(double tick) {
                return m.yaw();
            }
        };
    }
}
