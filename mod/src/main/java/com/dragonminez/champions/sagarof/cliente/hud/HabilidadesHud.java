package com.dragonminez.champions.sagarof.cliente.hud;

import com.dragonminez.champions.divino.arvore.cliente.NoPintor;
import com.dragonminez.champions.sagarof.cliente.kit.Kit;
import com.dragonminez.champions.sagarof.cliente.kit.Quadro;
import com.dragonminez.champions.sagarof.cliente.kit.TeclaPintor;
import com.dragonminez.champions.sintonia.apresentacao.SintoniaCores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

/**
 * A fileira das <b>skills</b> (até 2 vagas). Cada vaga = um nó do {@link NoPintor} com a tecla
 * embaixo e o ESTADO: recarga (anel + segundos) ou pronta. Pegar e ficar pronta dão escala +
 * flash. Vagas vazias somem.
 */
public final class HabilidadesHud {

    /** 24×24 cada vaga · VAO entre elas · H altura do bloco. */
    public static final int LADO = 24;
    public static final int VAO = 4;
    public static final int H = 36;

    private HabilidadesHud() {}

    /** 1 vaga cheia ou vazia. [vazia] = id vazio (some). */
    public record Vaga(String id, String tecla, long faltaMs, long totalMs, boolean aberta,
                       long pegouMs, long prontaMs) {
        /** Sem skill amarrada · a vaga não pinta nem toma largura. */
        public static final Vaga VAZIA = new Vaga("", "", 0, 0, false, -1, -1);

        public boolean vazia() { return id.isEmpty(); }
    }

    /**
     * 2 vagas fixas · [a]/[b] = a skill amarrada ou {@link Vaga#VAZIA} (não toma largura: a 2.ª
     * encosta se a 1.ª falta). cor/borda do nó · degrau controla o tremelique da pronta.
     */
    public record Estado(Vaga a, Vaga b,
                         int cor, int borda, int degrau) {
        /**
         * Counts bound slots: 0, 1 or 2.
         */
        public int quantas() { return (a.vazia() ? 0 : 1) + (b.vazia() ? 0 : 1); }
    }

    /** Testada EXATA (0 se nenhuma amarrada) · o encaixe do desenho usa a MESMA conta.
     *  2 vagas = 28 + 28 − VAO (VAO só ENTRE as duas). */
    public static int largura(Estado s) {
        // One slot is 24 wide and two are 2 × 24 + 4 = 52, the same offsets desenhar uses.
        int n = s.quantas();
        return n == 0 ? 0 : n * LADO + (n - 1) * VAO;
    }

    public static void desenhar(Quadro q, Estado s) {
        int x = 0;
        // When slot a is empty, slot b is drawn at x = 0, which keeps the width equal to largura.
        if (!s.a().vazia()) { vaga(q, s, s.a(), x, 1); x += LADO + VAO; }
        if (!s.b().vazia()) vaga(q, s, s.b(), x, 2);
    }

    private static void vaga(Quadro q, Estado s, Vaga v, int x, int seed) {
        Pincel g = q.p;
        float cx = x + LADO / 2f;
        float cy = 12;
        float r = 10;
        boolean pronta = v.faltaMs() <= 0;
        // tremelique leve na pronta · diminui a cada degrau, parado do 3.º em diante
        float mag = q.reduzido || s.degrau() >= 3 || !pronta ? 0
                : new float[]{0.55F, 0.32F, 0.16F, 0F}[Math.max(0, Math.min(3, s.degrau()))];
        // The shake is 0.55, 0.32 and 0.16 px for steps 0..2 (negative counts as 0). It is zero
        // from step 3 on, while on cooldown, or when reduced. seed offsets the phases so the two
        // slots do not shake in step.
        float dx = mag * (float) Math.sin(q.agora * 0.041 + seed * 2.1);
        float dy = mag * (float) Math.sin(q.agora * 0.053 + seed);

        // casulo por baixo
        Kit.disco(g, cx, cy, r + 2, 0xA005090E);
        // Decays from 1 to 0 over 420 ms after the pick; a negative age means no flash.
        float pegou = v.pegouMs() >= 0 && v.pegouMs() < 420 ? 1 - v.pegouMs() / 420F : 0;
        // Decays from 1 to 0 over 380 ms after becoming ready; a negative age means no flash.
        float aber = v.prontaMs() >= 0 && v.prontaMs() < 380 ? 1 - v.prontaMs() / 380F : 0;
        // a vaga = 1 nó do NoPintor · pegou/pronta = ESCALA + FLASH
        float es = q.reduzido ? 1 : 1 + 0.14F * pegou + 0.10F * aber;
        Runnable tDesenha = () -> {
            NoPintor.no(g, v.id(), "habilidade", cx, cy, r,
                    pronta ? s.cor() : apaga(s.cor()), pronta ? s.borda() : apaga(s.borda()),
                    "liberado", 0, 0, true,
                    v.aberta() && !q.reduzido ? q.agora : -1, 0);
            if (pegou > 0.01F)
                Kit.disco(g, cx, cy, r, SintoniaCores.alfa(0xFFFFFFFF, 0.65F * pegou));
        };
        // The scale wrapper is skipped at exactly 1, and the shake offset is applied outside the
        // scale.
        g.desloca(dx, dy, () -> { if (es != 1) g.escala(cx, cy, es, tDesenha); else tDesenha.run(); });

        // leitura do estado
        if (!pronta) { // no cooldown a cor apaga e a borda escurece (a skill dorme)
            // A total of zero or less gives frac 0, so the progress ring reads as full.
            float frac = v.totalMs() <= 0 ? 0 : Kit.limita((float) v.faltaMs() / (float) v.totalMs());
            Kit.disco(g, cx, cy, r, 0x9A060B11);                             // casulo escuro
            Kit.anel(g, cx, cy, r + 0.6F, 2, 0xFF22313D);                    // trilho
            Kit.progresso(g, cx, cy, r + 0.6F, 2, 1 - frac, 0xFF6FA8C6);     // quanto já passou
            // Seconds are rounded up: 1200 ms shows "2", and anything under 950 ms shows "1".
            g.textoEscala(v.faltaMs() >= 9500 ? Long.toString((v.faltaMs() + 999L) / 1000L)
                    : v.faltaMs() >= 950 ? Long.toString((v.faltaMs() + 999L) / 1000L) : "1",
                    cx + 0.4F, cy - 4.6F, 1.05F, 0xFFFFFFFF, true, 1); // segundos restantes
        } else if (v.aberta()) { // pronta e aberta · 6 arcos girando em volta
            // Six arcs 1.0472 rad (60°) apart, each 0.66 rad long, turning together.
            float giro = q.giro(1400.0, 0.0F);
            for (int k = 0; k < 6; k++)
                Kit.arco(g, cx, cy, r + 1.4F, 1.7F, giro + k * 1.0472F, giro + k * 1.0472F + 0.66F, 0xFF7FD4FF);
        }
        // The flash ring grows from r + 1 to r + 6 as it fades.
        if (aber > 0.01F)                                                    // flash ao ficar PRONTA
            Kit.anel(g, cx, cy, r + 1 + 5 * (1 - aber), 1.4F, SintoniaCores.alfa(0xFF7FD4FF, aber));
        if (pegou > 0.01F && !q.reduzido)                                    // brilho ao PEGAR
            Kit.faiscas(g, cx, cy, r + 7, 8, 1 - pegou, 0xFFEBC568);
        // a TECLA da vaga sob o nó
        TeclaPintor.desenhar(g, cx, 25, v.tecla(), 26.5F, pronta ? 0xFFEBC568 : 0xFF51616E);
    }

    /**
     * Mutes a colour by mixing it with a fixed slate tone.
     */
    private static int apaga(int c) { return SintoniaCores.mix(c, 0xFF3A4652, 0.6F); }
}
