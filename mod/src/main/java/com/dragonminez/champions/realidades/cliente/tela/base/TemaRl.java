package com.dragonminez.champions.realidades.cliente.tela.base;

import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;

import java.util.Locale;

/**
 * Paleta, formas e ornamentos das telas REALIDADES: cores base, cores das rotas, operacoes de cor,
 * paineis, botoes, chips, barras, rotulos espacados, formatacao de numeros e tempo e curvas de
 * movimento. Tudo desenhado via {@link Pincel}.
 */
public final class TemaRl {
    private TemaRl() {
    }

    // --- Cores base ---
    /** A cor assinatura: orquidea. */
    public static final int ORQUIDEA = 0xFFE07CFF;
    public static final int ORQUIDEA_CLARA = 0xFFF2C2FF;
    /** Orquidea escura. */
    public static final int ORQUIDEA_FUNDA = 0xFF6E2C86;
    public static final int VIOLETA = 0xFF8E44FF;
    public static final int GOLD = 0xFFEBC568;
    public static final int GOLD_CLARO = 0xFFFFE7A3;
    public static final int GOLD_FUNDO = 0xFF7A5A1E;
    public static final int CYAN = 0xFF94CFE2;

    public static final int TEXT = 0xFFE4EDF3;
    /** Rotulo secundario. */
    public static final int MUTED = 0xFF8C9DAC;
    public static final int DIM = 0xFF5E6E7C;
    public static final int APAGADO = 0xFF3A4856;

    // --- Superficie ---
    public static final int FUNDO = 0x00101B27;
    public static final int TRILHO = 0xFF22323F;
    public static final int LINHA = 0xFF1E2D3A;

    // --- Estados canonicos ---
    public static final int VERDE = 0xFF6FE3A1;
    public static final int VERMELHO = 0xFFE5524A;
    public static final int AMBAR = 0xFFFFA445;
    /** Mesma tinta do ambar. */
    public static final int FLUXO = 0xFFFFA445;

    // --- Cores das rotas ---
    public static final int MAQUINA = 0xFF5FB7E8;
    public static final int MAGIA = 0xFFE07CFF;
    public static final int PODER = 0xFFF2B035;
    public static final int VERDADEIRO = 0xFFB8FFF2;

    /** Ids das rotas na ordem dos indices. */
    public static final String[] ROTAS = {"maquina", "magia", "poder", "verdadeiro"};

    /** Cor de uma rota pelo seu id; null e ids desconhecidos caem na orquidea. */
    public static int corRota(String rotaId) {
        if (rotaId == null) return ORQUIDEA;
        return switch (rotaId) {
            case "maquina" -> MAQUINA;
            case "magia" -> MAGIA;
            case "poder" -> PODER;
            // "maratona" shares the verdadeiro color but has no entry in ROTAS, so it has no
            // index.
            case "verdadeiro", "maratona" -> VERDADEIRO;
            default -> ORQUIDEA;
        };
    }

    public static int corRota(int rotaIndice) {
        // An out-of-range index passes "", which lands on orchid here. rotaId instead falls back
        // to "maquina".
        return corRota(rotaIndice >= 0 && rotaIndice < ROTAS.length ? ROTAS[rotaIndice] : "");
    }

    public static String rotaId(int rotaIndice) {
        return rotaIndice >= 0 && rotaIndice < ROTAS.length ? ROTAS[rotaIndice] : "maquina";
    }

    // --- Operacoes de cor ---

    /** Aplica um fator de opacidade; cor sem alfa conta como opaca. */
    public static int alfa(int cor, float factor) {
        // A color with alpha 0 counts as opaque, so FUNDO (alpha 0x00) passed through alfa with
        // 0.5 gets alpha round(255 × 0.5) = 128, not 0.
        final var base = cor >>> 24 == 0 ? 255 : cor >>> 24;
        final var alpha = Math.round(base * Math.max(0f, Math.min(1f, factor)));
        return (alpha << 24) | (cor & 0x00FFFFFF);
    }

    public static int mix(int a, int b, float t) {
        t = Math.max(0f, Math.min(1f, t));
        // Alpha is blended like the color channels. mix(0xFF000000, 0xFFFFFFFF, 0.5) gives
        // 0xFF808080, because each channel is round(127.5) = 128.
        final var aa = Math.round((a >>> 24) * (1 - t) + (b >>> 24) * t);
        final var ar = Math.round(((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        final var ag = Math.round(((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        final var ab = Math.round((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return (aa << 24) | (ar << 16) | (ag << 8) | ab;
    }

    public static int clarear(int cor, float t) {
        // Keeps the source alpha and moves only RGB toward white. escurecer does the same toward
        // black.
        return mix(cor, (cor & 0xFF000000) | 0xFFFFFF, t);
    }

    public static int escurecer(int cor, float t) {
        return mix(cor, cor & 0xFF000000, t);
    }

    // --- Primitivas de traco ---

    /**
     * Painel: placa escura com filetes na cor de brasa no topo e na borda esquerda; {@code vida}
     * controla a opacidade de tudo.
     */
    public static void painel(Pincel pincel, int x, int y, int w, int h, int brasa, float vida) {
        if (vida <= 0f || w <= 0 || h <= 0) return;
        pincel.plate(x, y, w, h, 4, alfa(0xFF101B27, 0.94f * vida));
        pincel.fill(x + 8, y, x + w - 4, y + 1, alfa(brasa, 0.24f * vida));
        pincel.fill(x, y + 6, x + 1, y + Math.min(h - 4, 24), alfa(brasa, 0.60f * vida));
        pincel.fill(x + 5, y, x + Math.min(w - 5, 31), y + 1, alfa(brasa, 0.72f * vida));
    }

    /**
     * Botao: casca escura com filete de progresso na cor da acao conforme {@code vida}; o
     * selecionado vira uma placa tingida da cor. Inativo desenha o rotulo apagado.
     */
    public static void botao(Pincel pincel, int x, int y, int w, int h, String rotulo,
                             float vida, boolean selecionado, boolean ativo, int cor) {
        final var casca = ativo ? mix(0xD5192937, 0xF02B4253, vida) : 0x90131F2A;
        // Placa do selecionado: tom fixo para o ouro, senao escuro levemente tingido da cor.
        final var topo = cor == GOLD ? 0xED302D25 : mix(0xED253A49, 0xED000000 | (cor & 0x00FFFFFF), 0.16f);
        pincel.plate(x, y, w, h, Math.min(4, h / 3), selecionado ? topo : casca);
        final var fundido = selecionado ? cor : mix(0xFF425562, cor, vida);
        // Below 0.01 the progress filets would be all but invisible, so the resting filet is drawn
        // instead.
        if (selecionado || vida > 0.01f) {
            final var progresso = selecionado ? 1f : vida;
            // Progress spans w − 8 pixels. With w = 100 and vida 0.5 the filet is 46 px long.
            pincel.fill(x + 3, y + h - 2, x + 3 + Math.round(Math.max(0, w - 8) * progresso), y + h - 1,
                alfa(fundido, selecionado ? 0.95f : vida * 0.75f));
            pincel.fill(x + 2, y + 4, x + 3, y + h - 4, alfa(fundido, selecionado ? 0.9f : vida * 0.5f));
        } else {
            // Em repouso: apenas um filete lateral tenue.
            pincel.fill(x + 2, y + 4, x + 3, y + h - 4, alfa(cor, ativo ? 0.45f : 0.18f));
        }
        if (rotulo != null && !rotulo.isEmpty()) {
            // An inactive button always uses DIM, even when it is selected.
            final var tinta = !ativo ? DIM
                : selecionado ? clarear(cor, 0.35f) : mix(TEXT, clarear(cor, 0.5f), vida * 0.6f);
            // Centers an 8-px-tall line. With h = 20 the text starts at y + 6.5.
            pincel.texto(pincel.caber(rotulo, w - 10), x + w / 2f, y + (h - 8) / 2f + 0.5f, tinta, false, 1);
        }
    }

    /**
     * Botao primario: quando ativo, placa tingida da cor da acao com brilho no topo e rotulo
     * branco; inativo cai no {@link #botao} comum.
     */
    public static void botaoPrimario(Pincel pincel, int x, int y, int w, int h, String rotulo,
                                     float vida, boolean ativo, int cor) {
        if (!ativo) {
            // Delegating as unselected and inactive gives the dim rest filet and the DIM label.
            botao(pincel, x, y, w, h, rotulo, vida, false, false, cor);
            return;
        }
        // A bandeira acende NA cor da acao: fundo abissal tingido, miolo iluminado e borda viva.
        final var fundo = mix(0xF0182533, 0xF0000000 | (cor & 0x00FFFFFF), 0.30f + 0.14f * vida);
        pincel.plate(x, y, w, h, Math.min(4, h / 3), fundo);
        // The glow fades to fully transparent over the top half of the plate.
        pincel.gradV(x + 2, y + 1, x + w - 2, y + h / 2, alfa(clarear(cor, 0.5f), 0.16f + 0.08f * vida), 0x00000000);
        pincel.fill(x + 2, y + 3, x + 3, y + h - 3, clarear(cor, 0.4f));
        pincel.fill(x + 3, y + h - 2, x + w - 5, y + h - 1, alfa(clarear(cor, 0.3f), 0.95f));
        if (rotulo != null && !rotulo.isEmpty()) {
            pincel.texto(pincel.caber(rotulo, w - 10), x + w / 2f, y + (h - 8) / 2f + 0.5f, 0xFFFFFFFF, true, 1);
        }
    }

    /** Chip (turno, status, combo, forma): caixa escura, brasa a esquerda, texto na cor. */
    public static int chip(Pincel pincel, int x, int y, String rotulo, int texto, int brasa, int h) {
        // That is 8 px before the text and 6 after it. The width is returned so callers can place
        // chips side by side.
        final var w = pincel.largura(rotulo) + 14;
        pincel.plate(x, y, w, h, Math.min(3, h / 3), alfa(0xFF1A2A38, 0.92f));
        pincel.fill(x + 1, y + 2, x + 2, y + h - 2, alfa(brasa, 0.9f));
        pincel.texto(rotulo, x + 8, y + (h - 8) / 2f + 0.5f, texto, false, 0);
        return w;
    }

    /** Barra de progresso: gradiente escuro até a cor, ponta acesa. */
    public static void barra(Pincel pincel, int x, int y, int w, int h, float progresso, int cor) {
        pincel.fill(x, y, x + w, y + h, TRILHO);
        // Progress is clamped to 0..1. With w = 100 and progress 0.333 the fill is 33 px.
        final var preenchido = Math.round(w * Math.max(0f, Math.min(1f, progresso)));
        if (preenchido > 0) {
            pincel.gradH(x, y, x + preenchido, y + h, alfa(escurecer(cor, 0.25f), 0.85f), cor);
            // The lit tip is the last filled pixel. Math.max keeps it from starting left of x.
            pincel.fill(Math.max(x, x + preenchido - 1), y, x + preenchido, y + h, clarear(cor, 0.55f));
        }
    }

    /** Divisor horizontal fino e translucido. */
    public static void divisor(Pincel pincel, int x0, int x1, int y) {
        // Keeps MUTED's RGB and forces alpha to 0x1F, about 12% opacity.
        pincel.fill(x0, y, x1, y + 1, MUTED & 0x1FFFFFFF);
    }

    /** Rotulo de secao: caixa alta espacada em escala 0.75. */
    public static void rotulo(Pincel pincel, String texto, float x, float y, int cor, int alinhamento) {
        // Locale.ROOT keeps uppercasing independent of the default locale, such as Turkish dotted
        // and dotless i.
        espacado(pincel, texto == null ? "" : texto.toUpperCase(Locale.ROOT), x, y, 0.75f, 0.75f, cor, alinhamento);
    }

    public static int larguraRotulo(Pincel pincel, String texto) {
        // Uses the same uppercasing and scales as rotulo, so the measured width matches what is
        // drawn.
        return Math.round(larguraEspacada(pincel, texto == null ? "" : texto.toUpperCase(Locale.ROOT), 0.75f, 0.75f));
    }

    /**
     * Desenha o texto letra a letra na escala dada, com folga extra entre as letras. O alinhamento
     * e relativo a x: 0 esquerda, 1 centro, 2 direita.
     */
    public static void espacado(Pincel pincel, String texto, float x, float y, float escala,
                                float folga, int cor, int alinhamento) {
        if (texto == null || texto.isEmpty()) return;
        final var largura = larguraEspacada(pincel, texto, escala, folga);
        var cursor = switch (alinhamento) {
            case 1 -> x - largura / 2f;
            case 2 -> x - largura;
            default -> x;
        };
        // Steps by code point, so a surrogate pair is drawn as one letter.
        for (var i = 0; i < texto.length(); ) {
            final var codigo = texto.codePointAt(i);
            final var letra = new String(Character.toChars(codigo));
            pincel.textoEscala(letra, cursor, y, escala, cor, false, 0);
            cursor += pincel.largura(letra) * escala + folga;
            i += Character.charCount(codigo);
        }
    }

    public static float larguraEspacada(Pincel pincel, String texto, float escala, float folga) {
        if (texto == null || texto.isEmpty()) return 0f;
        final var codigos = texto.codePointCount(0, texto.length());
        // The spacing is added between code points only. "ABC" with folga 0.75 adds 1.5 beyond the
        // scaled width, the same count espacado advances by.
        return pincel.largura(texto) * escala + folga * Math.max(0, codigos - 1);
    }

    /**
     * Primeira escala da lista (ou 2, 1.5, 1.25, 1 se vazia) em que o titulo cabe no corredor;
     * se nenhuma couber, a ultima.
     */
    public static float escalaTitulo(Pincel pincel, String texto, int corredor, float... preferido) {
        // The caller's order is the priority. If nothing fits, the last scale is returned even
        // though it overflows.
        final var escalas = preferido.length == 0 ? new float[]{2f, 1.5f, 1.25f, 1f} : preferido;
        for (var escala : escalas) {
            if (pincel.larguraTitulo(texto, escala) <= corredor) return escala;
        }
        return escalas[escalas.length - 1];
    }

    // --- Numeros e tempo ---

    /** Milhar com separador por idioma: virgula em "en", espaco inseparavel em "fr", ponto nos demais. */
    public static String numero(long valor, String idioma) {
        final var negativo = valor < 0;
        final var base = Long.toString(Math.abs(valor));
        final var sep = idioma != null && idioma.startsWith("en") ? ','
            : idioma != null && idioma.startsWith("fr") ? '\u00A0' : '.';
        final var sb = new StringBuilder();
        for (var i = 0; i < base.length(); i++) {
            // A separator goes before each group of three digits counted from the right. 1234567
            // with "en" gives "1,234,567".
            if (i > 0 && (base.length() - i) % 3 == 0) sb.append(sep);
            sb.append(base.charAt(i));
        }
        return (negativo ? "-" : "") + sb;
    }

    /** Formato mm:ss (opcionalmente .cc), com horas a partir de 1h; negativo vira tracos. */
    public static String tempo(long millis, boolean centesimos) {
        if (millis < 0) return centesimos ? "--:--.--" : "--:--";
        // Milliseconds are truncated to whole seconds, and hours are not wrapped at 24. 3 725 000
        // ms gives "1:02:05".
        final var total = millis / 1000;
        final var horas = total / 3600;
        final var min = total / 60 % 60;
        final var seg = total % 60;
        final var base = horas > 0 ? horas + ":" + dois(min) + ":" + dois(seg) : dois(min) + ":" + dois(seg);
        // Centiseconds are truncated. 1234 ms gives "00:01.23".
        return centesimos ? base + "." + dois(millis % 1000 / 10) : base;
    }

    static String dois(long valor) {
        return valor < 10 ? "0" + valor : Long.toString(valor);
    }

    /**
     * Tempo restante legivel: reduzido a dia+hora, hora+minuto, minuto ou segundos.
     */
    public static String contagem(Textos textos, long millis) {
        // Negative input clamps to 0. Each shown unit is the remainder of the larger one, so 90
        // 000 s gives 1 day and 1 hour.
        final var seg = Math.max(0L, millis / 1000L);
        final var dias = seg / 86_400L;
        final var horas = seg / 3600L % 24;
        final var minutos = seg / 60L % 60;
        if (dias > 0) return textos.t("realidades.ui.tempo.dh", dias, horas);
        if (horas > 0) return textos.t("realidades.ui.tempo.hm", horas, minutos);
        if (minutos > 0) return textos.t("realidades.ui.tempo.m", minutos);
        return textos.t("realidades.ui.tempo.s", seg);
    }

    // --- Movimento ---

    /** Saida rapida que pousa devagar (ease-out cubico). */
    public static float sai(float t) {
        // t = 0.5 gives 1 − 0.125 = 0.875.
        final var x = 1f - Math.max(0f, Math.min(1f, t));
        return 1f - (x * x * x);
    }

    /** Entrada/saida suave (smoothstep). */
    public static float suave(float t) {
        t = Math.max(0f, Math.min(1f, t));
        return t * t * (3f - 2f * t);
    }

    /** Aterrissagem com repique que ultrapassa o alvo antes de assentar. */
    public static float mola(float t) {
        t = Math.max(0f, Math.min(1f, t));
        final var c1 = 2.041896f;
        // With c3 = c1 + 1 the curve gives 0 at t = 0 and exactly 1 at t = 1. Between them it
        // rises above 1.
        final var c3 = c1 + 1f;
        final var s = t - 1f;
        return 1f + c3 * s * s * s + c1 * s * s;
    }

    /** Entrada em cascata: cada passo atrasa 60 ms; com movimento reduzido, apenas um fade curto. */
    public static float cascata(long agora, long inicio, int passo, boolean reduzir) {
        // Reduced motion ignores passo, so every item fades in together over 160 ms.
        if (reduzir) return suave((agora - inicio) / 160f);
        // Step 3 starts at 180 ms and is fully in at 440 ms. Earlier times clamp to 0.
        return sai((agora - inicio - 60L * passo) / 260f);
    }

    /** Valor contando ate o alvo ao longo da duracao. */
    public static long contando(long alvo, long agora, long inicio, long duracao, boolean reduzir) {
        if (reduzir || duracao <= 0L) return alvo;
        final var t = (float) (agora - inicio) / duracao;
        // The double product keeps large targets precise. It reaches alvo exactly once t ≥ 1.
        return Math.round(alvo * (double) sai(t));
    }

    /** Oscilacao senoidal entre 0 e 1 na frequencia dada; fixa em 0.5 com movimento reduzido. */
    public static float pulso(long agora, float hz, boolean reduzir) {
        if (reduzir) return 0.5f;
        // One period lasts 1000 / hz ms. At 1 hz, agora = 250 gives 1.
        return 0.5f + 0.5f * (float) Math.sin(agora / 1000.0 * Math.PI * 2.0 * hz);
    }
}
