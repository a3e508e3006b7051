package com.dragonminez.champions.client;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;

/**
 * GlPixels — põe os estados de pixel store do GL no padrão em volta de uploads e leituras
 * de textura e devolve o que precisa ser devolvido.
 */
public final class GlPixels {

    private GlPixels() {}

    /** Estados de desempacote que vão a zero (row length, skip rows/pixels, image height, skip images). */
    static final int[] DESEMPACOTE_ZERO = {
            GL11.GL_UNPACK_ROW_LENGTH, GL11.GL_UNPACK_SKIP_ROWS, GL11.GL_UNPACK_SKIP_PIXELS,
            GL12.GL_UNPACK_IMAGE_HEIGHT, GL12.GL_UNPACK_SKIP_IMAGES };
    /** Estados de empacote que vão a zero (row length, skip rows/pixels, image height, skip images). */
    static final int[] EMPACOTE_ZERO = {
            GL11.GL_PACK_ROW_LENGTH, GL11.GL_PACK_SKIP_ROWS, GL11.GL_PACK_SKIP_PIXELS,
            GL12.GL_PACK_IMAGE_HEIGHT, GL12.GL_PACK_SKIP_IMAGES };

    /** Alinhamento padrão do GL. */
    static final int ALINHAMENTO_PADRAO = 4;

    /**
     * Only 1, 2, 4 and 8 pass; any other value throws before any GL state is touched.
     */
    static int alinhamento(int alinhamento) {
        if (alinhamento != 1 && alinhamento != 2 && alinhamento != 4 && alinhamento != 8)
            throw new IllegalArgumentException("alinhamento de pixel inválido: " + alinhamento);
        return alinhamento;
    }

    /** Monta pares (parâmetro, valor): os da lista em zero e, por último, a chave de alinhamento
     *  com o valor validado. */
    static int[][] estado(int[] zerados, int chave, int valor) {
        // Validated first, so a bad alignment throws before the array is built.
        int alinhamentoValido = alinhamento(valor);
        int[][] estados = new int[zerados.length + 1][];
        for (int indice = 0; indice < zerados.length; indice++) estados[indice] = new int[] { zerados[indice], 0 };
        // The alignment pair comes last, so applying the pairs in order sets the zeros first and
        // the alignment at the end.
        estados[zerados.length] = new int[] { chave, alinhamentoValido };
        return estados;
    }

    static int[][] estadoDesempacote(int alinhamento) {
        return estado(DESEMPACOTE_ZERO, GL11.GL_UNPACK_ALIGNMENT, alinhamento);
    }

    static int[][] estadoEmpacote(int alinhamento) {
        return estado(EMPACOTE_ZERO, GL11.GL_PACK_ALIGNMENT, alinhamento);
    }

    /** Bytes que o GL vai ler do buffer para a cópia, sem row length nem skips. */
    public static long bytesNecessarios(int bytesPorPixel, int inicioIndiceA,
                                        int inicioB, int largura, int altura, int alinhamento) {
        // With row length and both pack terms at zero, bytesPorPixel alone sizes the row.
        return bytesLidos(bytesPorPixel, inicioIndiceA, inicioB, largura, altura, alinhamento, 0, 0, 0);
    }

    /** Bytes que o GL vai ler do buffer para a cópia descrita. Um {@code comprimentoLinha} maior
     *  que zero toma o lugar de {@code bytesPorPixel} no tamanho da linha; a linha só é arredondada
     *  ao alinhamento quando a altura é menor que ele. */
    static long bytesLidos(int bytesPorPixel, int inicioIndiceA, int inicioB, int largura,
                                  int altura, int alinhamento, int comprimentoLinha, int packRowSize,
                                  int packIntoImageMid) {
        // Zero width or height is rejected, but zero bytes per pixel or zero offsets are allowed.
        if (bytesPorPixel < 0 || inicioIndiceA < 0 || inicioB < 0 || largura <= 0 || altura <= 0
                || comprimentoLinha < 0 || packRowSize < 0 || packIntoImageMid < 0)
            throw new IllegalArgumentException("tamanho inválido");
        int a = alinhamento(alinhamento);
        // Multiplied as long so large sizes do not overflow int, e.g. 65536 × 65536.
        long linhas = (long) largura * altura;
        long pixelsUteis = (comprimentoLinha > 0 ? (long) comprimentoLinha : bytesPorPixel) * linhas;
        // Rounding up only when altura < a: 10 bytes with a = 4 gives 12; with altura >= a, 10
        // stays 10.
        long linha = altura >= a ? pixelsUteis : (pixelsUteis + a - 1) / a * a;
        // Example with the pack terms at 0: bytesPorPixel 4, largura 2, altura 2, a 4 gives linhas
        // 4, pixelsUteis 16, linha 16, and with A = 3, B = 1 the result is 48.
        return packRowSize * linhas + packIntoImageMid * linha + linha * inicioIndiceA * inicioB;
    }

    /** Bytes que restam no buffer (remaining × tamanho do elemento), ou 0 quando ele é nulo. */
    public static long bytesRestantes(Buffer b) {
        if (b == null) return 0;
        // Element width in bytes: byte 1, short and char 2, double and long 8, and any other
        // buffer type 4.
        int ew = b instanceof ByteBuffer ? 1
                : b instanceof ShortBuffer || b instanceof CharBuffer ? 2
                : b instanceof DoubleBuffer || b instanceof LongBuffer ? 8 : 4;
        // Long, so a large remaining() times 8 cannot overflow.
        return (long) b.remaining() * ew;
    }

    /** Lança quando o buffer é nulo ou menor que o necessário para o upload. */
    public static void exigir(Buffer buf, int bytesPorPixel, int inicioIndiceA,
                              int inicioB, int largura, int altura, int alinhamento) {
        long necessario = bytesNecessarios(bytesPorPixel, inicioIndiceA, inicioB, largura, altura, alinhamento);
        long disponivel = bytesRestantes(buf);
        // A null buffer throws even when the required size is 0.
        if (buf == null || disponivel < necessario)
            throw new IllegalStateException("[NATAL-NEVE-CRASH] upload de " + bytesPorPixel + "x" + inicioIndiceA
                    + "x" + inicioB + " precisa de " + necessario
                    + " bytes e o buffer tem " + disponivel);
    }

    /** Põe os estados de desempacote no padrão com o alinhamento pedido, solta o
     *  PIXEL_UNPACK_BUFFER e devolve o buffer que estava ligado (0 se nenhum). */
    public static int desempacotar(int alinhamentoDesejado) {
        // Leftover row length or skips from other code would shift the read, so they go to zero
        // before the alignment is set.
        for (int[] estado : estadoDesempacote(alinhamentoDesejado))
            GL11.glPixelStorei(estado[0], estado[1]);
        // While a PIXEL_UNPACK_BUFFER is bound, GL reads the pointer as an offset into it, so it
        // is unbound for client-memory uploads. Pass the return value to devolverDesempacote.
        int bufferAnterior = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        if (bufferAnterior != 0) GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        return bufferAnterior;
    }

    /** Volta o alinhamento de desempacote ao padrão e religa o PIXEL_UNPACK_BUFFER anterior. */
    public static void devolverDesempacote(int bufferAnterior) {
        // Only the alignment goes back to 4; the zeroed states stay at zero.
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, ALINHAMENTO_PADRAO);
        // 0 means nothing was bound before, so nothing is rebound.
        if (bufferAnterior != 0) GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, bufferAnterior);
    }

    /** Põe os estados de empacote no padrão com o alinhamento pedido. */
    public static void empacotar(int alinhamentoDesejado) {
        // Pack never touches a buffer binding, so there is nothing to return.
        for (int[] estado : estadoEmpacote(alinhamentoDesejado))
            GL11.glPixelStorei(estado[0], estado[1]);
    }
}
