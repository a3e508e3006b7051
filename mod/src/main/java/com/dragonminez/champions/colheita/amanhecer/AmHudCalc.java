package com.dragonminez.champions.colheita.amanhecer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleUnaryOperator;
import java.util.function.ToDoubleFunction;

/**
 * Matemática pura do HUD, sem dependência de Minecraft/MatrixStack/fontes. As curvas `ss`, `eout` e `clamp` vêm do
 * AmTelaCalc.
 */
public final class AmHudCalc {

    private AmHudCalc() {}

    // ---------------------------------------------------- pílula da legenda: valores cinemáticos por idade ----------------------------------------------------

    public record Linha(double a, double trilho, double abre, double pin, double pout, double brilho, double sub,
                        double desl) {
    }

    /**
     * keyframe da pílula por idade. fim = dur - idade é o tempo que ainda resta; sai = 0,5s é a janela final de saída.
     */
    public static Linha tempo(double idade, double dur) {
        // fim turns negative once idade passes dur; every exit term is gated by fim < sai, so
        // before the last 0.5s only the entry curves act.
        double fim = dur - idade, sai = 0.5;
        return new Linha(
                Math.min(AmTelaCalc.ss(idade / 0.10), AmTelaCalc.ss(fim / 0.20)),                      // alfa: entra rápida, some rápida nos últimos 0,2s
                AmTelaCalc.eout(idade / 0.22) * (fim < sai ? AmTelaCalc.ss((fim - 0.05) / (sai * 0.6)) : 1.0), // trilho: abre na entrada; nos últimos 0,5s se recolhe
                AmTelaCalc.eout(AmTelaCalc.clamp((idade - 0.05) / 0.32, 0, 1)) * (fim < sai ? AmTelaCalc.eout(AmTelaCalc.clamp(fim / sai, 0, 1)) : 1.0), // abre: um pouco depois do trilho; fecha na mesma janela final
                AmTelaCalc.clamp((idade - 0.14) / 0.42, 0, 1),                              // pin: revelação de entrada
                fim < sai ? AmTelaCalc.clamp(1.0 - fim / (sai * 0.8), 0, 1) : 0.0,                   // pout: revelação de saída, só na janela final
                (idade - 0.36) / 0.75,                                 // brilho: posição relativa da faixa de brilho
                AmTelaCalc.clamp((idade - 0.45) / 0.35, 0, 1) * (fim < sai ? AmTelaCalc.ss((fim - 0.10) / 0.30) : 1.0), // sublabel; some perto do fim
                (1.0 - AmTelaCalc.eout(idade / 0.40)) * 5.0); // desl: deslocamento inicial que se desfaz na entrada
    }

    // ---------------------------------------------------- geometria ----------------------------------------------------

    /**
     * ganho de revelação 0..1 na coluna x de um trilho de largura W com pluma fe: pin avança a borda de entrada,
     * pout a de saída. 0 se pin ainda não começou ou pout já terminou.
     */
    public static double revela(double x, double W, double fe, double pin, double pout) {
        // Nothing shows before the entry starts or after the exit has fully swept the track.
        if (pin <= 0.001 || pout >= 0.999) return 0;
        // x0 runs from -fe at pin=0 to W at pin=1, so the whole plume crosses the track. For
        // example, W=100, fe=18, pin=0.5 gives x0=41: columns up to 41 get 1 and the gain fades to
        // 0 at 59.
        double x0 = -fe + pin * (W + fe);
        // pin>=1 forces full entry gain even for columns beyond W.
        double vin = pin >= 1.0 ? 1.0 : AmTelaCalc.clamp(1.0 - (x - x0) / fe, 0, 1);
        double x1 = -fe + pout * (W + fe);
        // Columns left of x1 are hidden and columns past x1+fe stay visible; pout<=0 means the
        // exit has not started.
        double vout = pout <= 0.0 ? 1.0 : AmTelaCalc.clamp((x - x1) / fe, 0, 1);
        return vin * vout;
    }

    /** largura da pluma: 18% do trilho, nunca menos que pxMin. */
    public static double pluma(double W, double pxMin) {
        // For example, W=50 gives 9, so a larger pxMin wins.
        return Math.max(pxMin, W * 0.18);
    }

    /**
     * faixa de brilho: ganho 0..1 por coluna num trilho em x∈[0,W], dado a posição relativa do brilho [-0.3,1.3].
     */
    public static double brilhoEm(double x, double W, double H, double brilho) {
        if (brilho <= -0.3 || brilho >= 1.3 || H <= 0) return 0;
        // The band centre c moves from -0.55H at brilho=0 to W+1.45H at brilho=1, with half-width
        // 0.45H. For example, H=10, W=100, brilho=0.5 gives c=54.5.
        double c = -H + brilho * (W + 2.0 * H) + 0.45 * H, d = Math.abs(x - c) / (0.45 * H);
        return AmTelaCalc.ss(1.0 - d);
    }

    /**
     * fade das letras em cascata: progresso global n e letra i -> [0,1], com smoothstep.
     */
    public static double letra(double n, int i) {
        // Letter i starts at n=i and is done at n=i+1. With letrasLegenda this means letter i
        // starts at 0.18+i/38 s.
        return AmTelaCalc.ss(AmTelaCalc.clamp(n - i, 0, 1));
    }

    /** altura do "sobe" de uma letra: k=1 (letra já visível) -> 0 */
    public static double sobeLetra(double k) {
        // k=0 gives a 1.5 lift; k=1 gives none.
        return (1.0 - k) * 1.5;
    }

    /**
     * quanto a linha `i` sobe por causa das linhas i+1..n mais novas: cada uma soma sua altura enquanto entra e
     * devolve o espaço depois que passa da duração.
     */
    public static double empilha(double[] idades, double[] durs, double[] alturas, int i) {
        double sobe = 0;
        // Only lines after i count, so the newest line gets 0. durs and alturas must be at least
        // as long as idades.
        for (int j = i + 1; j < idades.length; j++) {
            double ni = idades[j];
            // Each newer line grows in over 0.32s and gives its height back over 0.40s, starting
            // 0.05s after its duration ends.
            sobe += AmTelaCalc.ss(ni / 0.32) * (1.0 - AmTelaCalc.ss((ni - durs[j] - 0.05) / 0.40)) * alturas[j];
        }
        return sobe;
    }

    /** fade da LEGENDA: entra rápida e some em 0,5s depois de passar da duração. */
    public static double alfaLegenda(double idade, double dur) {
        double fim = dur - idade;
        // The exit fade acts only once idade passes dur; at fim=-0.5 it reaches the end of its
        // curve.
        double sai = fim < 0 ? AmTelaCalc.ss(1.0 + fim / 0.5) : 1.0;
        return Math.min(AmTelaCalc.ss(idade / 0.15), sai);
    }

    /** typewriter da legenda: 38 letras/s a partir de 0,18s */
    public static double letrasLegenda(double idade) {
        // The count is fractional and is 0 before 0.18s; idade=1.18 gives 38.
        return Math.max(0, (idade - 0.18) * 38.0);
    }

    // ---------------------------------------------------- quebra de linha ----------------------------------------------------

    /**
     * quebra `s` em linhas não mais largas que `wMax` usando `larg` pra medir.
     * Se UMA palavra sozinha já é mais larga que wMax, ela fica numa linha própria sem separar letras.
     */
    public static List<String> quebra(String s, double wMax, ToDoubleFunction<String> larg) {
        List<String> out = new ArrayList<>();
        String l = "";
        // A null input becomes the word "null". Leading whitespace gives an empty first token,
        // which the next line skips.
        for (String p : String.valueOf(s).split("\\s+")) {
            if (p.isEmpty()) continue;
            String t = l.isEmpty() ? p : l + " " + p;
            // A line breaks only when it already has a word, so an overlong word stays alone on
            // its own line.
            if (larg.applyAsDouble(t) > wMax && !l.isEmpty()) {
                out.add(l);
                l = p;
            } else l = t;
        }
        // Empty or whitespace-only input returns an empty list.
        if (!l.isEmpty()) out.add(l);
        return out;
    }

    /**
     * escala inteira máxima que cabe: largura1x = largura do texto na escala 1 (px), esc = escala desejada,
     * frac = fração da largura de tela permitida, GW = largura da tela.
     */
    public static int cabe(double largura1x, int esc, double frac, double GW) {
        // esc<=0 is treated as 1, and the result never goes below 1 even when the text does not
        // fit at 1.
        int e = Math.max(1, esc);
        while (e > 1 && largura1x * e > GW * frac) e--;
        return e;
    }

    /**
     * maior escala inteira em que uma GUI de 320x240 ainda cabe em w x h (mínimo 1).
     */
    public static int escalaGui(int w, int h) {
        int s;
        // For 1920x1080 the result is 4, since 5*240 exceeds 1080. Screens smaller than 640x480
        // give 1.
        for (s = 1; (s + 1) * 320 <= w && (s + 1) * 240 <= h; s++) {
        }
        return s;
    }

    /** relógio "m:ss" de segundos restantes (clamp de negativo, arredonda pra cima). */
    public static String relogio(double resta) {
        // The 1e-6 keeps values barely above a whole second from rounding up. 59.2 gives "1:00"; 0
        // or a negative value gives "0:00".
        int s = (int) Math.ceil(Math.max(0, resta) - 1e-6);
        return (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60);
    }

    // ---------------------------------------------------- QTE ----------------------------------------------------

    public record Qte(double ring, double alfa, double zoom, double desdeAcerto, boolean aberto) {
    }

    /**
     * dado idade (s) e duração (s): ring/alfa/zoom. acertoIdade = NaN se o jogador NÃO acertou (o anel corre até o
     * fim da duração); se acertou, o ring para na hora do acerto e o painel sai.
     */
    public static Qte qte(double idade, double dur, double acertoIdade) {
        double fimPrompt = Double.isNaN(acertoIdade) ? dur : acertoIdade;
        double ent = AmTelaCalc.eout(idade / 0.16);
        // The exit lasts 0.22s after fimPrompt, the same window that keeps aberto true.
        double saiu = idade > fimPrompt ? AmTelaCalc.ss((idade - fimPrompt) / 0.22) : 0;
        double alfa = AmTelaCalc.clamp(Math.min(AmTelaCalc.ss(idade / 0.08), 1.0 - saiu), 0, 1);          // some depois do fim do prompt
        // The 0.05 floor avoids dividing by a zero or negative dur. The ring is a fraction of the
        // full dur: dur=2 with a hit at 0.5 freezes it at 0.25.
        double ring = AmTelaCalc.clamp(Math.min(idade, fimPrompt) / Math.max(0.05, dur), 0, 1); // para no acerto
        double zoom = 1.0 + 0.35 * (1.0 - ent) + 0.12 * saiu; // encolhe na entrada, cresce na saída
        // desdeAcerto is -1 without a hit and negative before the hit time; alfaAcerto returns 0
        // for both.
        return new Qte(ring, alfa, zoom, Double.isNaN(acertoIdade) ? -1 : idade - acertoIdade,
                idade < fimPrompt + 0.22);  // aberto até a saída terminar
    }

    /** alfa da marca de acerto: entra em 0,08s e some a partir de 0,75s em 0,35s. */
    public static double alfaAcerto(double k) {
        // The mark is fully gone at k=1.1.
        return k < 0 ? 0 : AmTelaCalc.ss(k / 0.08) * (1.0 - AmTelaCalc.ss((k - 0.75) / 0.35));
    }

    // ---------------------------------------------------- rastro de dano + gatilho do flash ----------------------------------------------------

    /**
     * rastro de dano: a vida histórica (vida(t - d)) segura o rastro por 0,35s e depois drena a 1,1/s. vida(t) -> [0,1].
     * Retorna {alturaDoRastro, flashBranco}; o flash acende quando houve uma queda de vida nos últimos 0,25s.
     */
    public static double[] rastroEFlash(DoubleUnaryOperator vida, double t) {
        // rastro starts at the current life, so the trail never drops below it.
        double v = vida.applyAsDouble(t), drop = 1.1, rastro = v;
        double flash = 0;
        // 25 amostras de 0,05s (até 1,2s atrás)
        for (int k = 0; k <= 24; k++) {
            double d = k * 0.05, vd = vida.applyAsDouble(t - d);
            // Samples older than the 0.35s hold lose 1.1 per second. A sample at d=0.55 with life
            // 1.0 contributes 1.0-1.1*0.2=0.78. History older than 1.2s is never seen.
            rastro = Math.max(rastro, vd - drop * Math.max(0, d - 0.35)); // drena após o atraso
            // flash só em perda (a vida caiu em relação à amostra anterior), mais forte quanto mais recente
            if (d <= 0.250000001 && vd < vida.applyAsDouble(t - d - 0.05) - 0.004)
                flash = Math.max(flash, 1.0 - d / 0.25);
        }
        return new double[]{rastro, flash};
    }

    /**
     * primeiro instante em [0, tMax] em que a vida chega a ~0: varre em passos de 0,05s e refina por bisseção.
     * NaN se a vida nunca zerar.
     */
    public static double primeiroZero(DoubleUnaryOperator vida, double tMax) {
        // The 1e-9 keeps the tMax sample despite drift from repeated +0.05. Life at or below 0.002
        // at x=0 returns 0.
        for (double x = 0; x <= tMax + 1e-9; x += 0.05) {
            if (vida.applyAsDouble(x) <= 0.002) {
                double lo = Math.max(0, x - 0.05), hi = x;
                // Fourteen halvings of 0.05s leave about 3e-6s of error. This assumes life does
                // not rise back above 0.002 between samples.
                for (int j = 0; j < 14; j++) {
                    double m = (lo + hi) / 2;
                    if (vida.applyAsDouble(m) <= 0.002) hi = m;
                    else lo = m;
                }
                return hi;
            }
        }
        return Double.NaN;
    }

    // ---------------------------------------------------- barras do Mundo (acima do mob) ----------------------------------------------------

    /** entra com `mostra`; depois da quebra fica plena por ~0,9s e some em 0,7s. */
    public static double alfaBarra(double mostra, double desdeQuebra) {
        // desdeQuebra<=0 means no break yet; the bar is fully gone 1.6s after the break.
        return AmTelaCalc.ss(mostra / 0.6) * (desdeQuebra > 0 ? 1.0 - AmTelaCalc.ss((desdeQuebra - 0.9) / 0.7) : 1.0);
    }

    /**
     * marcador de alvo em coords da tela. atras = ponto projetado atrás da câmera, então é refletido pelo centro.
     * Dentro das margens: {x, y, 1, 0}. Fora (ou atrás): preso na borda da área útil na direção do ponto,
     * {x, y, 0, ângulo}.
     */
    public static double[] marcador(double x, double y, boolean atras, double GW, double GH, double mx, double my) {
        if (atras) {
            x = GW - x;
            y = GH - y;
        } // reflexão pelo centro da tela
        // A point behind the camera never counts as inside, even when its reflection lands within
        // the margins.
        boolean dentro = !atras && x > mx && x < GW - mx && y > my && y < GH - my;
        if (dentro) return new double[]{x, y, 1, 0};
        double cx = GW / 2, cy = GH / 2, dx = x - cx, dy = y - cy;
        // k scales the offset from the centre onto the nearer edge of the area inset by mx/my; the
        // .001 floor avoids dividing by zero on a centred axis. For example, GW=400, GH=200,
        // mx=my=20, point (600,100) gives k=0.45 and (380,100).
        double k = Math.min((GW / 2 - mx) / Math.max(.001, Math.abs(dx)), (GH / 2 - my) / Math.max(.001, Math.abs(dy)));
        return new double[]{cx + dx * k, cy + dy * k, 0, Math.atan2(dy, dx)};
    }
}
