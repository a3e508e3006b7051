package com.dragonminez.champions.colheita.cliente;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * O disparo do SOLTE! da participação: onde estou (o corpo desenhado, se a multidão me move, ou o
 * jogador), a minha mão no palco, e o feixe que sobe dela quando solto a carga, dentro do palco.
 */
final class AmParticipaFx {

    private AmParticipaFx() {
    }

    static final AmPalcoLote L_DISPARO = new AmPalcoLote("pt_disparo", AmPalcoLote.Mistura.ADITIVO);
    /** Quanto dura o feixe depois do último soltar (s do bloco). */
    static final double DUR = 1.2;

    /** O quadro do palco do último desenho (para pôr a mão no espaço do palco). */
    static AmPalcoQuadro ultimoQ;
    /** Instante (s do bloco) do último soltar visto, NaN sem nenhum. */
    static double soltouEm = Double.NaN;

    /** O meu corpo na multidão deste quadro, ou null. */
    static AmMultidao.Corpo meuCorpo() {
        Player p = Minecraft.m_91087_().f_91074_;
        if (p == null) return null;
        try { return AmMultidao.corpo(p); }
        catch (RuntimeException | LinkageError e) { return null; }
    }

    /** Onde estou no mundo: o corpo desenhado, senão o jogador. */
    static Vec3 euMundo() {
        Minecraft mc = Minecraft.m_91087_();
        Player p = mc.f_91074_;
        if (p == null) return null;
        AmMultidao.Corpo c = meuCorpo();
        if (c != null) return new Vec3(c.desenho[0], c.desenho[1], c.desenho[2]);
        return p.m_20182_();
    }

    /** A minha mão direita no espaço do palco, ou null sem corpo ou sem palco. */
    static double[] maoQj() {
        AmMultidao.Corpo c = meuCorpo();
        AmPalcoQuadro q = ultimoQ;
        if (c == null || c.oc || q == null) return null;
        double yaw = Math.toRadians(c.yawDesenho);
        // a mão fica 0,35 à direita e 0,25 à frente do tronco, na altura do peito erguido
        double dx = -Math.cos(yaw) * 0.35 - Math.sin(yaw) * 0.25;
        double dz = -Math.sin(yaw) * 0.35 + Math.cos(yaw) * 0.25;
        return q.doShow(new double[]{c.show[0] + dx, c.show[1] + 1.62, c.show[2] + dz});
    }

    /** No mundo: anota o soltar do quadro, para o palco desenhar o feixe. */
    static void mundo() {
        AmParticipa.SolteJ s = AmParticipa.solteAtual();
        if (s == null) return;
        double u = s.ultimo();
        if (!Double.isNaN(u)) soltouEm = u;
    }

    /** No palco: o feixe que sobe da mão, forte no soltar e sumindo em DUR. */
    static void palco(AmPalcoQuadro q, MultiBufferSource.BufferSource buf) {
        ultimoQ = q;
        mundo();
        if (Double.isNaN(soltouEm)) return;
        double idade = q.t - soltouEm;
        if (idade < 0 || idade > DUR) return;
        double[] m = maoQj();
        if (m == null) return;
        double k = 1.0 - idade / DUR;
        double alto = 6.0 + 40.0 * Math.min(1.0, idade / 0.25);
        L_DISPARO.limpar();
        L_DISPARO.textura(AmPalcoLote.RASTRO());
        L_DISPARO.traco(q, m[0], m[1], m[2], m[0], m[1] + alto, m[2], 0.6 * k + 0.1, 0.1, 2.3, 1.3, 0.42, k);
        L_DISPARO.textura(AmPalcoLote.BRILHO());
        L_DISPARO.sprite(q, m[0], m[1], m[2], 1.8 * k + 0.4, 3.2, 2.1, 0.8, k);
        L_DISPARO.desenhar(q);
    }

    static void limpar() {
        ultimoQ = null;
        soltouEm = Double.NaN;
        L_DISPARO.limpar();
    }
}
