/*
 * Immutable request for a silhouette aura that goes to the server: a palette, a colour override,
 * an intensity, four effect toggles, body glow, whether it replaces the classic aura, a duration
 * and a shape style. Both constructors end in the full one, which fills in defaults and clamps
 * values. Each com… copy goes through that same constructor, so a changed field is normalized
 * again. escrever and ler must keep the same field order and encodings.
 */
package com.dragonminez.champions.aura.silhueta;

import net.minecraft.network.FriendlyByteBuf;

/**
 * O que pedir ao servidor: uma paleta + overrides de afinação. {@code cor<0} e {@code duracaoTicks<0} são
 * sentinelas para "deixar o servidor/paleta decidir".
 *
 * <p>{@code substituiAuraClassica}: true = a silhueta substitui a aura clássica; false = a silhueta entra por cima
 * dela. Serializa num bit do byte de flags.
 */
public final class AuraSilhuetaPedido {

    public static final String SINAL = "instinto_sinal";
    public static final String DOMINADO = "instinto_dominado";
    public static final String FORMA = "forma";
    public static final String ENVELOPE = "envelope";
    public static final String PONTA = "ponta";
    public static final String DEUS = "deus";
    public static final String BLUE = "blue";
    public static final String DIVINA = "divina";
    public static final String COLUNA = "coluna";

    public final String paleta;
    public final int cor;
    public final float intensidade;
    public final boolean contorno;
    public final boolean aro;
    public final boolean calor;
    public final boolean faiscas;
    /** Se a aura clássica é substituída pela silhueta. */
    public final boolean substituiAuraClassica;
    /** Brilho que a silhueta põe no corpo, entre 0 e 1; 0 = corpo não pintado. */
    public final float brilhoCorpo;
    /** Desvanece este tempo depois (ticks); -1 = até soltar. */
    public final int duracaoTicks;
    /** Estilo da forma no corpo — {@code null} = sem escolha; {@link #ENVELOPE}/{@link #PONTA}/{@link #COLUNA}. */
    public final String formato;

    public AuraSilhuetaPedido(String paleta, int cor, float intensidade, boolean contorno, boolean aro, boolean calor,
                              boolean faiscas, float brilhoCorpo, boolean substituiAuraClassica, int duracaoTicks) {
        this(paleta, cor, intensidade, contorno, aro, calor, faiscas, brilhoCorpo, substituiAuraClassica, duracaoTicks, null);
    }

    public AuraSilhuetaPedido(String paleta, int cor, float intensidade, boolean contorno, boolean aro, boolean calor,
                              boolean faiscas, float brilhoCorpo, boolean substituiAuraClassica, int duracaoTicks,
                              String formato) {
        // A null or blank palette falls back to the sign palette, so paleta is never null or
        // blank.
        this.paleta = paleta == null || paleta.isBlank() ? SINAL : paleta;
        this.cor = cor;
        // Non-finite intensity becomes 1; other values are clamped to [0, 2], so 3.5 gives 2 and
        // -0.4 gives 0.
        this.intensidade = Float.isFinite(intensidade) ? Math.max(0f, Math.min(2f, intensidade)) : 1f;
        this.contorno = contorno;
        this.aro = aro;
        this.calor = calor;
        this.faiscas = faiscas;
        // Unlike intensity, a non-finite body glow becomes 0, which leaves the body unpainted;
        // other values are clamped to [0, 1].
        this.brilhoCorpo = Float.isFinite(brilhoCorpo) ? Math.max(0f, Math.min(1f, brilhoCorpo)) : 0f;
        this.substituiAuraClassica = substituiAuraClassica;
        this.duracaoTicks = duracaoTicks;
        this.formato = normalizarFormato(formato);
    }

    /** Guarda só os formatos conhecidos; {@code null}/vazio fica {@code null}, desconhecido cai no envelope. */
    public static String normalizarFormato(String formato) {
        // Matching ignores case and surrounding spaces, so " Ponta " gives PONTA; any other
        // non-blank text, such as "leque", gives ENVELOPE.
        if (formato == null || formato.isBlank()) return null;
        String f = formato.trim();
        if (PONTA.equalsIgnoreCase(f)) return PONTA;
        if (COLUNA.equalsIgnoreCase(f)) return COLUNA;
        return ENVELOPE;
    }

    /** Atalho. {@link #de} substitui a aura clássica por omissão. */
    public static AuraSilhuetaPedido de(String paleta) {
        // Uses the sentinels -1 for colour and duration, intensity 1, all four effects on, no body
        // glow, and replacement of the classic aura.
        return new AuraSilhuetaPedido(paleta, -1, 1f, true, true, true, true, 0f, true, -1);
    }

    /** Cópias com um campo alterado (o pedido é imutável). */
    public AuraSilhuetaPedido comIntensidade(float v) {
        return new AuraSilhuetaPedido(paleta, cor, v, contorno, aro, calor, faiscas, brilhoCorpo, substituiAuraClassica, duracaoTicks, formato);
    }

    public AuraSilhuetaPedido comDuracao(int ticks) {
        return new AuraSilhuetaPedido(paleta, cor, intensidade, contorno, aro, calor, faiscas, brilhoCorpo, substituiAuraClassica, ticks, formato);
    }

    public AuraSilhuetaPedido comCor(int rgb) {
        return new AuraSilhuetaPedido(paleta, rgb, intensidade, contorno, aro, calor, faiscas, brilhoCorpo, substituiAuraClassica, duracaoTicks, formato);
    }

    public AuraSilhuetaPedido comContorno(boolean v) {
        return new AuraSilhuetaPedido(paleta, cor, intensidade, v, aro, calor, faiscas, brilhoCorpo, substituiAuraClassica, duracaoTicks, formato);
    }

    public AuraSilhuetaPedido comAro(boolean v) {
        return new AuraSilhuetaPedido(paleta, cor, intensidade, contorno, v, calor, faiscas, brilhoCorpo, substituiAuraClassica, duracaoTicks, formato);
    }

    public AuraSilhuetaPedido comCalor(boolean v) {
        return new AuraSilhuetaPedido(paleta, cor, intensidade, contorno, aro, v, faiscas, brilhoCorpo, substituiAuraClassica, duracaoTicks, formato);
    }

    public AuraSilhuetaPedido comFaiscas(boolean v) {
        return new AuraSilhuetaPedido(paleta, cor, intensidade, contorno, aro, calor, v, brilhoCorpo, substituiAuraClassica, duracaoTicks, formato);
    }

    public AuraSilhuetaPedido comBrilhoCorpo(float v) {
        return new AuraSilhuetaPedido(paleta, cor, intensidade, contorno, aro, calor, faiscas, v, substituiAuraClassica, duracaoTicks, formato);
    }

    public AuraSilhuetaPedido comAuraClassica(boolean manter) {
        // The argument is inverted, so comAuraClassica(true) keeps the classic aura by setting
        // substituiAuraClassica to false.
        return new AuraSilhuetaPedido(paleta, cor, intensidade, contorno, aro, calor, faiscas, brilhoCorpo, !manter, duracaoTicks, formato);
    }

    public AuraSilhuetaPedido comFormato(String f) {
        return new AuraSilhuetaPedido(paleta, cor, intensidade, contorno, aro, calor, faiscas, brilhoCorpo, substituiAuraClassica, duracaoTicks, f);
    }

    // --- rede ---------------------------------------------------------------

    public void escrever(FriendlyByteBuf buf) {
        // The palette is written with a limit of 64, and ler reads it back with the same limit.
        buf.m_130072_(paleta, 64);
        buf.writeInt(cor);
        buf.writeFloat(intensidade);
        // Each boolean gets its own bit: contorno 1, aro 2, calor 4, faiscas 8,
        // substituiAuraClassica 16. For example, contorno and calor alone give 5. ler tests the
        // same masks.
        int bits = (contorno ? 1 : 0) | (aro ? 2 : 0) | (calor ? 4 : 0) | (faiscas ? 8 : 0)
                | (substituiAuraClassica ? 16 : 0);
        buf.writeByte(bits);
        buf.writeFloat(brilhoCorpo);
        // Shifted up by one so the "until released" sentinel -1 goes out as 0; for example, 100
        // ticks is written as 101, and ler subtracts one again.
        buf.m_130130_(duracaoTicks + 1);
        // The constructor only keeps null, PONTA, COLUNA or ENVELOPE, so the codes are 0 for none,
        // 2 for ponta, 3 for coluna and 1 for envelope.
        buf.writeByte(formato == null ? 0 : PONTA.equals(formato) ? 2 : COLUNA.equals(formato) ? 3 : 1);
    }

    public static AuraSilhuetaPedido ler(FriendlyByteBuf buf) {
        String paleta = buf.m_130136_(64);
        int cor = buf.readInt();
        float intensidade = buf.readFloat();
        // Reads happen in exactly the order escrever writes them; a field added on one side only
        // would shift every later read.
        int bits = buf.readByte();
        float brilho = buf.readFloat();
        int duracao = buf.m_130242_() - 1;
        int codigoFormato = buf.readByte();
        // Goes through the full constructor again, so received values are clamped and defaulted as
        // if they were built locally. Format codes other than 1 to 3 map to null.
        return new AuraSilhuetaPedido(paleta, cor, intensidade,
                (bits & 1) != 0, (bits & 2) != 0, (bits & 4) != 0, (bits & 8) != 0,
                brilho, (bits & 16) != 0, duracao,
                codigoFormato == 3 ? COLUNA : codigoFormato == 2 ? PONTA : codigoFormato == 1 ? ENVELOPE : null);
    }
}
