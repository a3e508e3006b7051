package com.dragonminez.champions.divino.visual.logica;

import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

/**
 * O painel de recurso do bioandroide: as três trilhas de adaptação (impacto,
 * energia, quebra) em casas, a marca do último dano, o cadeado da trava e o X
 * da cauda.
 */
public final class PainelRecursoBioandroid implements PainelRecurso {

    public static final String RACA = "bioandroid";
    public static final long FLASH_MS = 1500L;

    public static final int EV_SUBIU = 100;
    public static final int EV_CAIU = 101;
    public static final int EV_ESQUECEU = 102;
    public static final int EV_AMOSTRA_ACERTOU = 103;
    public static final int EV_POSTURA = 105;

    public static final int[] COR = {0xFFB3D9, 0xC8F0A0, 0xD8B8FF};
    static final String K = "hud.dragonminez.divino.";
    public static final String[] T_NOME = {K + "bioandroid.impacto", K + "bioandroid.energia", K + "bioandroid.quebra"};
    public static final String[] T_LETRA = {K + "bioandroid.impacto.letra", K + "bioandroid.energia.letra", K + "bioandroid.quebra.letra"};
    public static final String T_CAUDA = K + "bioandroid.cauda";
    public static final String T_TRAVADO = K + "bioandroid.travado";
    public static final String T_AMOSTRA = K + "bioandroid.amostra";
    public static final String T_NADA = K + "painel.bioandroid.nada";
    public static final String T_ABERTO = K + "painel.bioandroid.aberto";
    public static final String T_TRILHA_ABERTA = K + "painel.bioandroid.trilha_aberta";
    public static final String T_SUBIU = K + "painel.bioandroid.subiu";
    public static final String T_CAIU = K + "painel.bioandroid.caiu";
    public static final String T_ESQUECE = K + "painel.bioandroid.esquece";
    public static final String T_POSTURA = K + "painel.bioandroid.postura";
    public static final String T_COMPLETO = K + "painel.bioandroid.completo";

    static final int Y0 = 3;
    static final int LINHA = 8;
    static final int X_MARCA = 55;
    static final int X_NOME = 11;
    static final int NOME_MAX = 42;
    static final int X_CASAS = 58;
    static final int W_CASAS = 28;
    static final int CASA_Y = 2;
    static final int CASA_H = 3;
    static final int X_LADO = 89;

    public record Adaptacao(int[] nivel, int[] quartos, boolean[] aberta, int limite, int max,
                             boolean travado, boolean cauda, boolean amostraNoAr, boolean esquecendo, boolean precoLigado,
                             int caiPrimeiro, int ultimoDano,
                             long travaMs, long caudaMs, long esquecerMs, int aberturaMilesimos) {
        public int total() { return nivel[0] + nivel[1] + nivel[2]; }
        public int abertas() { return (aberta[0] ? 1 : 0) + (aberta[1] ? 1 : 0) + (aberta[2] ? 1 : 0); }
        /**
         * -1 unless exactly one track is open; with one open, its index.
         */
        public int unicaAberta() { return abertas() != 1 ? -1 : aberta[0] ? 0 : aberta[1] ? 1 : 2; }
        /**
         * ultimoDano is checked for -1 before it indexes aberta. The tail and forgetting both
         * suppress the punishment.
         */
        public boolean punido() { return !cauda && !esquecendo && ultimoDano >= 0 && aberta[ultimoDano]; }
        /** A abertura contínua em % (0-100) pro número do hud (arredonda pra cima). */
        public int aberturaPct() { return (aberturaMilesimos + 9) / 10; }
    }

    public static Adaptacao ler(PainelLeitura l) {
        /* nº de casas por trilha: 0 ou menos cai no 3, limitado a 1-5. */
        int seg = Math.max(1, Math.min(5, l.valor(4) <= 0 ? 3 : l.valor(4)));
        int[] n = new int[3];
        int[] q = new int[3];
        boolean[] ab = new boolean[3];
        for (int i = 0; i < 3; i++) {
            // The level is clamped to 0..boxes, so the fill never goes past the last box.
            n[i] = Math.max(0, Math.min(seg, l.valor(i)));
            /* A trilha CHEIA não tem quarto em trânsito. */
            q[i] = n[i] >= seg ? 0 : Math.max(0, Math.min(3, l.valor(8 + i)));
            ab[i] = l.bit(5, 3 + i);
        }
        // Slots 6 and 7 come 1-based with 0 meaning none; after the minus one, anything outside
        // 0-2 becomes -1.
        int cai = l.valor(6) - 1, dano = l.valor(7) - 1;
        // A limit of 0 or less becomes 4, and it is never below 1.
        return new Adaptacao(n, q, ab,
                Math.max(1, l.valor(3) <= 0 ? 4 : l.valor(3)),
                seg,
                l.bit(5, 0), l.bit(5, 1), l.bit(5, 2),
                l.bit(5, 6),
                l.bit(5, 7),
                (cai >= 0 && cai < 3) ? cai : -1,
                (dano >= 0 && dano < 3) ? dano : -1,
                Math.max(0L, l.falta(11)),
                Math.max(0L, l.falta(12)),
                Math.max(0L, l.falta(13)),
                Math.max(0, Math.min(1000, l.valor(14))));
    }

    /** PERIGO = cauda ou trilha aberta punida; VAZIO = nada aprendido;
     *      CHEIO = travado ou no limite; MEIO = o resto. */
    public static PainelEstado estado(Adaptacao a) {
        // Danger is checked before empty, so a tail with nothing learned still reads as danger.
        if (a.cauda() || a.punido()) return PainelEstado.PERIGO;
        if (a.total() <= 0) return PainelEstado.VAZIO;
        if (a.travado() || a.total() >= a.limite()) return PainelEstado.CHEIO;
        return PainelEstado.MEIO;
    }

    @Override
    public PainelVista ver(PainelLeitura l, PainelTextos t, long agoraMs) {
        Adaptacao a = ler(l);
        PainelVista v = PainelVista.de(estado(a)).comDom(
                !a.cauda() && !a.amostraNoAr() && !a.travado(),
                a.amostraNoAr() || a.travado());
        // The order sets priority: tail, punished track, flash, lock, sample, forgetting, opening,
        // empty, full. The first match wins.
        if (a.cauda()) {
            return v.comPreco(t.T(T_CAUDA), PainelTom.PERIGO);
        }
        /* a trilha aberta que levou o último dano, com a abertura em %. */
        if (a.punido()) {
            return v.comPreco(t.T(T_TRILHA_ABERTA, t.t(T_NOME[a.ultimoDano()]), a.aberturaPct()), PainelTom.PERIGO);
        }
        /* FLASH do último evento, por FLASH_MS. */
        if (l.eventoIdadeMs() >= 0 && l.eventoIdadeMs() <= FLASH_MS) {
            int n = l.eventoA();
            switch (l.eventoCodigo()) {
                case EV_SUBIU -> {
                    if (n >= 0 && n < 3) return v.comPreco(t.T(T_SUBIU, t.t(T_NOME[n])), PainelTom.BOM);
                }
                case EV_CAIU -> {
                    if (n >= 0 && n < 3) return v.comPreco(t.T(T_CAIU, t.t(T_NOME[n])), PainelTom.ALERTA);
                }
                // Forgetting reuses the drop text, but in the MUDO tone.
                case EV_ESQUECEU -> {
                    if (n >= 0 && n < 3) return v.comPreco(t.T(T_CAIU, t.t(T_NOME[n])), PainelTom.MUDO);
                }
                // Here A is 1-based, so 1-3 picks tracks 0-2.
                case EV_AMOSTRA_ACERTOU -> {
                    if (n >= 1 && n <= 3) return v.comPreco(t.T(T_SUBIU, t.t(T_NOME[n - 1])), PainelTom.NUCLEO);
                }
                case EV_POSTURA -> {
                    /* A vem em milésimos; o texto mostra em % arredondado pra cima. */
                    return v.comPreco(t.T(T_POSTURA, (l.eventoA() + 9) / 10), PainelTom.BOM);
                }
                default -> {
                }
            }
        }
        if (a.travado()) {
            return v.comPreco(t.T(T_TRAVADO, segundos(a.travaMs())), PainelTom.NUCLEO);
        }
        if (a.amostraNoAr()) {
            return v.comPreco(t.T(T_AMOSTRA), PainelTom.ACENTO);
        }
        if (a.esquecendo() && a.total() > 0) {
            return v.comPreco(t.T(T_ESQUECE, segundos(a.esquecerMs())), PainelTom.MUDO);
        }
        if (a.abertas() > 0 && a.aberturaPct() > 0) return v.comPreco(t.T(T_ABERTO, a.aberturaPct()), PainelTom.ALERTA);
        if (a.total() <= 0) return v.comPreco(t.T(T_NADA), PainelTom.MUDO);
        if (a.total() >= a.limite()) {
            return v.comPreco(t.T(T_COMPLETO, a.total(), a.limite()), PainelTom.ACENTO);
        }
        return v;
    }

    @Override
    public void desenhar(Pincel g, PainelQuadro q) {
        PainelPaleta c = q.c();
        Adaptacao a = ler(q.l());
        boolean perigo = q.v().estado() == PainelEstado.PERIGO;
        float pulso = PainelAnim.pulso(q.agoraMs(), q.reduzido());
        /* Se algum nome não cabe no box, todos viram as iniciais. */
        String[] nome = new String[3];
        boolean cabem = true;
        for (int i = 0; i < 3; i++) {
            nome[i] = q.t().T(T_NOME[i]);
            // One pixel is discounted, and the rest must fit in NOME_MAX. Using one width for all
            // three keeps the column uniform.
            if (g.largura(nome[i]) - 1 > NOME_MAX) cabem = false;
        }
        if (!cabem) for (int i = 0; i < 3; i++) nome[i] = q.t().T(T_LETRA[i]);

        int sangueApagado = Cor.mix(c.perigo(), c.placa(), 0.30);
        int sangueFixo = Cor.mix(c.perigo(), c.placa(), 0.70);
        /* a largura da casa encolhe com o nº de casas, pra caber no box fixo. */
        int w = larguraDaCasa(a.max());
        int pitch = w + folga(a.max());

        for (int i = 0; i < 3; i++) {
            int y = Y0 + i * LINHA;
            boolean atrancada = a.aberta()[i];
            // In danger, a tail makes every track pulse; otherwise only the last-damaged track
            // pulses.
            boolean som = perigo && (a.cauda() || i == a.ultimoDano());
            int n = a.nivel()[i];
            /* o enchimento das casas e o quarto em trânsito deslizam até o valor lido. */
            float enc = q.a().deslize(i, n, q.agoraMs(), 90f);
            // Slots 3-5 keep the quarter's slide apart from the fill's slots 0-2.
            float qEnc = q.a().deslize(3 + i, n >= a.max() ? 0f : (a.quartos()[i] / 4f), q.agoraMs(), 140f);

            /* a marca da trilha que levou o último dano. */
            if (i == a.ultimoDano() && !som && !a.travado()) {
                int sem = o(q.l().kit() >= 1 ? c.nucleo() : c.mudo());
                g.fill(X_MARCA, y + 2, X_MARCA + 1, y + 5, sem);
                g.fill(X_MARCA + 1, y + 3, X_MARCA + 2, y + 4, sem);
            }
            int corNome = som ? Cor.mix(sangueApagado, c.perigo(), 0.35f + 0.65f * pulso)
                    : atrancada ? sangueApagado : n > 0 ? c.texto() : c.mudo();
            g.texto(nome[i], X_NOME, y, o(corNome), false, 0);

            int tCor = COR[i];
            int tclaro = Cor.mix(tCor, 0xFFFFFF, 0.55);
            int vazia = atrancada ? sangueFixo : c.apagado();
            for (int s2 = 0; s2 < a.max(); s2++) {
                int x = X_CASAS + s2 * pitch;
                int yc = y + CASA_Y;
                g.fill(x, yc, x + w, yc + CASA_H, o(vazia));
                // Each box gets its share of the slide: enc 2.4 fills boxes 0 and 1 and 40% of box
                // 2.
                float casa = Math.max(0f, Math.min(1f, enc - s2));
                if (casa > 0.02f) {
                    // At least 1px, so a thin fill above 0.02 still shows.
                    int larg = Math.max(1, Math.round(w * casa));
                    g.fill(x, yc, x + larg, yc + CASA_H, o(tCor));
                    g.fill(x, yc, x + larg, yc + 1,
                            o(a.travado() ? c.nucleo() : tclaro));
                } else if (s2 == n && qEnc > 0.02f && !a.travado()) {
                    /* o quarto em trânsito: um filete fino na base da próxima casa. */
                    int larg = Math.max(1, Math.round(w * qEnc));
                    g.fill(x, yc + CASA_H - 1, x + larg, yc + CASA_H, o(Cor.mix(tCor, c.apagado(), 0.35)));
                }
            }

            /* no limite, um traço sob a última casa cheia da trilha que cai primeiro. */
            if (i == a.caiPrimeiro() && n > 0 && a.total() >= a.limite() && !a.travado()) {
                // n > 0 keeps this on the last full box and never at n-1 = -1.
                int x = X_CASAS + (n - 1) * pitch;
                g.fill(x + 1, y + CASA_Y + CASA_H + 1, x + w - 1, y + CASA_Y + CASA_H + 2, o(c.mudo()));
            }
            // With the tail, the X stands in for the arrow.
            if (som && !a.cauda()) seta(g, X_LADO, y + 1, o(Cor.mix(c.rubro(), c.perigo(), pulso)));
        }
        // The lock and the X share X_LADO,12; in danger the lock gives way.
        if (a.travado() && !perigo) {
            g.cadeado(X_LADO, 12, o(c.nucleo()));
        }
        /* o X da cauda, 5x5. */
        if (a.cauda()) {
            int cruz = o(Cor.mix(c.rubro(), c.perigo(), pulso));
            for (int px = 0; px < 5; px += 1) {
                g.fill(X_LADO + px, 12 + px, X_LADO + px + 1, 12 + px + 1, cruz);
                g.fill(X_LADO + 4 - px, 12 + px, X_LADO + 4 - px + 1, 12 + px + 1, cruz);
            }
        }
    }

    static void seta(Pincel g, int x, int y, int cor) {
        /* a ponta com 5px de altura, 3 colunas */
        g.fill(x, y + 2, x + 1, y + 3, cor);
        g.fill(x + 1, y + 1, x + 2, y + 4, cor);
        g.fill(x + 2, y, x + 3, y + 5, cor);
    }

    /** a GROSSURA da casa pra N segmentos no box fixo (28px): com 3 é a régua
     *  clássica de 8px, com 4/5 afina (sem estourar o box nem colar os vizinhos). */
    public static int larguraDaCasa(int max) {
        // Worked widths: 1 gives 28; 2 gives (28-2)/2=13; 3 gives (28-2*2)/3=8; 4 gives
        // (28-3)/4=6; 5 gives (28-4)/5=4. With 3, the last box ends at 58+2*10+8=86, short of
        // X_LADO at 89.
        return max <= 1 ? W_CASAS : (W_CASAS - (max - 1) * folga(max)) / max;
    }

    static int folga(int max) {
        return max >= 4 ? 1 : 2;
    }

    static long segundos(long ms) {
        // Rounds up and clamps to 0-99: 1 ms gives 1, 1000 gives 1, 1001 gives 2.
        return Math.max(0, Math.min(99, (ms + 999) / 1000));
    }

    private static int o(int rgb) {
        return PainelPaleta.opaco(rgb);
    }
}
