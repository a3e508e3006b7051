package com.dragonminez.champions.natal.show.cliente.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntFunction;
import java.util.function.ToDoubleFunction;

/** Matemática PURA da HUD cinematográfica: nada de Minecraft aqui (envelopes dos textos/cartões/chamadas
 *  + quebra de linha por medida injetada). A renderização chama estes helpers.
 *  Todos os tempos em segundos. */
public final class NsHudCineCalc {

    /** Duração da chamada e do seu voo de saída, em segundos. */
    public static final double CHAMADA_S = 1.9;
    public static final double CHAMADA_VOA_S = 0.45;

    private NsHudCineCalc() {}

    /** Trava v no intervalo [a,b]. */
    public static double clamp(double v, double a, double b) {
        return v < a ? a : (v > b ? b : v);
    }

    /** Smoothstep 0→1 (entrada/saída suaves). */
    public static double ss(double t) {
        double k = clamp(t, 0, 1);
        return k * k * (3 - 2 * k);
    }

    /** Ease-out cúbico 0→1 (revelação que "assenta"). */
    public static double eout(double t) {
        double k = 1 - clamp(t, 0, 1);
        return 1 - k * k * k;
    }

    /** Ease-in cúbico 0→1. */
    public static double ein(double t) {
        double k = clamp(t, 0, 1);
        return k * k * k;
    }

    /** Se o id da voz é de um vilão (rei, granizo ou nevasca). */
    public static boolean vozDeVilao(String vozId) {
        if (vozId == null) return false;
        String s = vozId.toLowerCase(Locale.ROOT);
        return s.equals("rei") || s.equals("granizo") || s.equals("nevasca");
    }

    /** Peso da voz: "rei" pesa inteiro; as demais, 0.82. */
    public static double pesoDaVoz(String quem) {
        return "rei".equalsIgnoreCase(quem) ? 1.0 : 0.82;
    }

    /** Tempo de revelação da voz a partir do knob {@code revive}: clamp [0.45, 1.4]; 30 dá 1.0. */
    public static double tempoDeRevelar(int revive) {
        // Example: revive 30 gives 1.0s, 9 is clamped up to 0.45s, and 60 is clamped down to 1.4s.
        return clamp(revive / 30.0, 0.45, 1.4);
    }

    /** Envelope da VOZ: entra/segura/sai suave. Fora de [0, fim] some NA HORA. */
    public record Voz(double alfa, double revela, double brilho, double desl) {}

    /** @param revive knob {@code revive} (padrão 30) — dirige o tempo de revelação */
    public static Voz voz(double agora, double fallaS, int revive) {
        // A non-positive duration falls back to 3.5s, so restante and the exit fade stay finite.
        double f = fallaS > 0 ? fallaS : 3.5; // duração da fala sempre finita
        double revelaS = tempoDeRevelar(revive);
        double restante = f - agora;
        // Entra (0.22s) e sai (0.5s) suave; fora da vida zera.
        double alfa = Math.min(ss(agora / 0.22), ss(restante / 0.5));
        if (agora < 0 || restante < 0) alfa = 0;
        // With revelaS 1.0, the glow leaves -0.3 at agora 0.7 and reaches 1.3 at 1.8 (1.6 over
        // 1.1s). Values outside that are clamped.
        double brilho = -0.3 + (agora - revelaS * 0.7) / 1.1 * 1.6;
        // The offset starts at 4 and eases to 0 within 0.4s. In the last 0.5s it is pulled down by
        // up to 5, ending at -5.
        return new Voz(alfa, eout(agora / revelaS), clamp(brilho, -0.3, 1.3),
                (1 - eout(agora / 0.4)) * 4
                        - (restante < 0.5 ? (1 - ss(restante / 0.5)) * 5 : 0));
    }

    /** Peso do cartão: dita a entrada/saída/ênfase de cada narração. */
    public enum Peso { TITULO, VIRADA, INFO, NOME }

    /** Peso efetivo: o campo {@code peso} do cartão manda; a CHAVE do cartão é o fallback.
     *  Nome desconhecido cai no neutro INFO. */
    public static Peso peso(String idCartao, String pesoToml) {
        // An unknown field value falls through to the card key, not straight to INFO.
        if (pesoToml != null) {
            switch (pesoToml.toLowerCase(Locale.ROOT)) {
                case "titulo": return Peso.TITULO;
                case "virada": return Peso.VIRADA;
                case "nome": return Peso.NOME;
                case "info": return Peso.INFO;
                default: break;
            }
        }
        // Unlike the field, the key is matched case-sensitively.
        if ("nome".equals(idCartao)) return Peso.NOME;
        if ("titulo".equals(idCartao)) return Peso.TITULO;
        return Peso.INFO;
    }

    public record Chamada(double alfa, double voa, double escala, double revela) {}

    public static Chamada chamada(double t) {
        // Outside the call's life, this returns the finished state: invisible, fully flown,
        // smallest scale, fully revealed.
        if (t < 0 || t > CHAMADA_S) return new Chamada(0, 1, 0.45, 1);
        // voa goes 0→1 only in the last 0.45s, from 1.45s to 1.9s.
        double voa = ss((t - (CHAMADA_S - CHAMADA_VOA_S)) / CHAMADA_VOA_S);
        // Fades in over 0.2s, dims to 40% while flying, then drops to zero in the final 0.12s
        // (from 1.78s).
        double cortina = ss(t / 0.20) * (1.0 - 0.60 * voa)
                * (1.0 - ss((t - (CHAMADA_S - 0.12)) / 0.12));
        return new Chamada(cortina, voa, 1.0 - 0.55 * voa, eout(t / 0.50));
    }

    /** Envelope do CARTÃO por peso + tempo de vida: entra/segura/sai suave; NOME entra de cima e sai
     *  empurrando pra cima, com a sub-linha vindo depois da principal; VIRADA ganha soco e onda.
     *  Cortado ({@code restante<0}): some NA HORA. */
    public record Cartao(double alfa, double revela, double linha, double brilho,
                         double soco, double onda, double desl, double sub) {}

    public static Cartao cartao(Peso peso, double decorrido, double duracao) {
        double d = duracao > 0 ? duracao : 4.0; // duração do cartão sempre finita
        double restante = d - decorrido;
        if (decorrido < 0 || restante < 0) {
            // onda -1 is the same "no wave" value used for non-VIRADA cards below.
            return new Cartao(0, 0, 0, -1, 1.0, -1, 0, 0); // cortado → some já
        }
        boolean virada = peso == Peso.VIRADA;
        boolean nick = peso == Peso.NOME;

        // VIRADA enters fastest (0.18s), NOME slowest (0.30s). Only INFO leaves in 0.4s, all
        // others in 0.55s.
        double entraS = peso == Peso.VIRADA ? 0.18 : nick ? 0.30 : 0.25;
        double saiS = peso == Peso.INFO ? 0.4 : 0.55;
        double alfa = Math.min(ss(decorrido / entraS), ss(restante / saiS));
        double revela = eout(decorrido / (virada ? 0.35 : nick ? 0.55 : 0.6));
        // The line starts drawing at 0.15s, completes at 0.85s, and shrinks with the exit fade.
        double linha = eout((decorrido - 0.15) / 0.7) * (restante < saiS ? ss(restante / saiS) : 1.0);
        double brilho = clamp(-0.3 + (decorrido - 0.45) / 1.0 * 1.6, -0.3, 1.3);
        // Punch starts at 1.14 and decays quickly: about 1.015 at 0.25s.
        double soco = virada ? 1.0 + 0.14 * Math.exp(-decorrido * 9.0) : 1.0;
        // Wave progress runs 0→1 over the first 0.9s of a VIRADA card, otherwise -1.
        double onda = virada && decorrido < 0.9 ? decorrido / 0.9 : -1.0;
        double sub = ss((decorrido - 0.35) / 0.45);
        // NOME drops in from 18 above, settles by 0.45s, and is pushed up to 10 further during
        // exit. Other weights slide 3→0 over 0.5s.
        double desl = nick ? -(1 - eout(decorrido / 0.45)) * 18
                - (restante < saiS ? (1 - ss(restante / saiS)) * 10 : 0)
                : (1 - eout(decorrido / 0.5)) * 3;
        return new Cartao(alfa, revela, linha, brilho, soco, onda, desl, sub);
    }

    /** Altura da âncora do cartão por peso (fração da tela): INFO alta, TITULO/VIRADA acima do centro,
     *  NOME abaixo. */
    public static double andarY(Peso peso) {
        return switch (peso) {
            case TITULO -> 0.38;
            case INFO -> 0.20;
            case VIRADA -> 0.38;
            case NOME -> 0.60;
        };
    }

    /** Idade da faixa: na entrada, desconta o atraso fixo antes dela começar. */
    public static double idadeDaFaixa(double idadeReal, boolean entrada) {
        // The result is negative until the fixed delay has passed.
        return entrada ? idadeReal - 1.6749999999999998 : idadeReal;
    }

    /** Em QTE/micro-QTE só a chamada do jogo fala. */
    public record Foco(boolean qte, boolean micro, boolean cartaoMeio,
                       boolean vozVilao, boolean chamada) {
        public boolean chamadaPode() { return !qte && !micro && !cartaoMeio; }
        /**
         * During QTE the countdown weighs 0.45, with a mid-screen card 0.6, otherwise 1.0.
         */
        public double contagemPeso() { return qte || micro ? 0.45 : cartaoMeio ? 0.6 : 1.0; }
        public boolean vozSobe() { return qte || micro; }
    }

    /** Cor hex a partir de uma string em hexadecimal, caindo para o padrão se inválida */
    public static int corHex(String hex, int padrao) {
        if (hex == null) return padrao;
        hex = hex.trim();
        if (hex.startsWith("#")) hex = hex.substring(1);
        // Only exactly six hex digits are accepted, so 3-digit shorthand or 8-digit ARGB return
        // padrao. "#FFD66B" gives 0xFFD66B.
        if (hex.length() != 6) return padrao;
        try { return Integer.parseInt(hex, 16); } catch (NumberFormatException ignored) { return padrao; }
    }

    /** Largura de um texto LETRA A LETRA: largura de cada caractere + {@code espaco} entre eles. */
    public static double largEspacada(String estilizado, double espaco, ToDoubleFunction<String> baseLarg) {
        if (estilizado == null || estilizado.isEmpty()) return 0;
        double w = 0;
        // Spacing goes only between characters: "AB" measures w(A) + espaco + w(B).
        for (int i = 0; i < estilizado.length(); i++)
            w += baseLarg.applyAsDouble(estilizado.substring(i, i + 1))
                    + (i + 1 < estilizado.length() ? espaco : 0);
        return w;
    }

    /** Contagem em relógio (M:SS), arredondando os segundos para cima. */
    public static String relogio(double fallaS) {
        // The negated comparison also sends NaN to "0:00".
        if (!(fallaS > 0)) return "0:00";
        // The epsilon keeps float noise like 60.0000000001 from showing 1:01. Example: 61.5 rounds
        // up to 62, giving "1:02".
        long s = (long) Math.ceil(fallaS - 1.0e-9);
        return (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60);
    }

    /** Duração da SAÍDA: proporcional à distância a percorrer. Piso 0.55s; teto 1.3s. */
    public static double saidaDur(double alfenchimento) {
        if (!(alfenchimento > 0)) return 0.55;
        // Example: distance 40 gives 0.925s. From 80 on, it stays at the 1.3s ceiling.
        return clamp(0.55 + alfenchimento / 80.0 * 0.75, 0.55, 1.3);
    }

    /** Quintic ease-in-out (smootherstep). */
    public static double saidaCurva(double t) {
        double k = clamp(t, 0, 1);
        // First and second derivatives are zero at both ends, so the exit starts and stops without
        // a jolt.
        return k * k * k * (k * (k * 6 - 15) + 10);
    }

    /** Resultado de {@link #encaixa}: as linhas e o índice da escala usada. */
    public record Encaixe(List<String> linhas, int escala) {}

    /** Quebra gulosa por palavras com LARGURA MEDIDA. Palavra única mais larga que o limite
     *  fica sozinha na linha, sem ser cortada. */
    public static List<String> quebra(String texto, double larguraMax, ToDoubleFunction<String> larg) {
        List<String> out = new ArrayList<>();
        if (texto == null) return out;
        String t = texto.trim();
        if (t.isEmpty()) return out;
        StringBuilder linha = new StringBuilder();
        for (String palavra : t.split("\\s+")) {
            if (linha.length() == 0) {
                // The first word of a line is always taken, which is what lets an over-wide word
                // stand alone.
                linha.append(palavra);
            } else {
                String tentativa = linha + " " + palavra;
                // The whole candidate line is measured, not a sum of word widths.
                if (larg.applyAsDouble(tentativa) <= larguraMax) {
                    linha.setLength(0);
                    linha.append(tentativa);
                } else {
                    out.add(linha.toString());
                    linha.setLength(0);
                    linha.append(palavra);
                }
            }
        }
        if (linha.length() > 0) out.add(linha.toString());
        return out;
    }

    /** Enquadre de texto com ESCADA DE ESCALA: tenta cada escala em ordem e devolve a primeira em que
     *  o texto cabe em {@code maxLinhas} sem linha mais larga que {@code larguraMax}; senão, a última. */
    public static Encaixe encaixa(String texto, double larguraMax, int maxLinhas, double[] escalas,
                                  IntFunction<ToDoubleFunction<String>> medidaDaFracao) {
        for (int i = 0; i < escalas.length; i++) {
            List<String> encaixadas = quebra(texto, larguraMax, medidaDaFracao.apply(i));
            boolean cabeU = encaixadas.size() <= maxLinhas;
            if (cabeU) {
                for (String linha : encaixadas) {
                    // Re-checked because lone words may exceed the limit. The 0.1% tolerance
                    // absorbs measurement rounding.
                    if (medidaDaFracao.apply(i).applyAsDouble(linha) > larguraMax * 1.001) {
                        cabeU = false;
                        break;
                    }
                }
            }
            if (cabeU) return new Encaixe(encaixadas, i);
        }
        // escalas must not be empty, or index -1 is passed to medidaDaFracao.
        int ultimo = escalas.length - 1;
        return new Encaixe(quebra(texto, larguraMax, medidaDaFracao.apply(ultimo)), ultimo);
    }
}
