package com.dragonminez.champions.novidades.cliente;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Leitor do formato de vídeo DMZV: cabeçalho, lista de idiomas e quadros JPEG, cada um com
 * remendos por idioma, lidos em sequência.
 */
public final class DmzvLeitor implements Closeable {

    /** Lado máximo aceito, em pixels. */
    public static final int MAX_LADO = 4096;
    public static final int MAX_QUADROS = 200_000;
    public static final int MAX_JPEG = 8 * 1024 * 1024;
    public static final int MAX_IDIOMAS = 8;
    public static final int MAX_REMENDOS = 8;

    public final int largura;
    public final int altura;
    public final int fpsNum;
    public final int fpsDen;
    public final int quadros;
    public final List<String> idiomas;

    private final DataInputStream in;
    private int lidos;

    /** Buffers reaproveitáveis de um quadro lido e dos seus remendos. */
    public static final class Quadro {
        public int indice = -1;
        public boolean guardado;
        public byte[] jpeg = new byte[0];
        public int tam;

        public int nRemendos;
        public final int[] rx = new int[MAX_REMENDOS];
        public final int[] ry = new int[MAX_REMENDOS];
        public final int[] rw = new int[MAX_REMENDOS];
        public final int[] rh = new int[MAX_REMENDOS];
        public final int[] rtam = new int[MAX_REMENDOS];
        public final byte[][] rjpeg = new byte[MAX_REMENDOS][];

        static byte[] caber(byte[] atual, int necessario) {
            if (atual != null && atual.length >= necessario) {
                return atual;
            }
            // The buffer grows by at least half of its size: holding 100, a need of 120 gives 150,
            // and a need of 200 gives 200.
            int novo = Math.max(necessario, atual == null ? 0 : atual.length + (atual.length >> 1));
            return new byte[novo];
        }
    }

    /** @param entrada onde moram os bytes DMZV; o leitor fecha o stream ao fechar. */
    public DmzvLeitor(InputStream entrada) throws IOException {
        if (entrada == null) {
            throw new IOException("DMZV sem arquivo");
        }
        in = new DataInputStream(entrada instanceof BufferedInputStream
                ? entrada : new BufferedInputStream(entrada, 256 * 1024));

        // Big-endian header: 4-byte magic, u16 version, width, height, fps numerator and
        // denominator, s32 frame count, then a u8 language count and, for each language, a u8
        // length followed by UTF-8 bytes.
        byte[] magia = new byte[4];
        in.readFully(magia);
        boolean assinatura = magia[0] == 'D' && magia[1] == 'M' && magia[2] == 'Z' && magia[3] == 'V';
        if (!assinatura) {
            throw new IOException("não é DMZV");
        }
        int versao = in.readUnsignedShort();
        if (versao != 1) {
            throw new IOException("DMZV versão " + versao + " não suportada");
        }
        largura = in.readUnsignedShort();
        altura = in.readUnsignedShort();
        fpsNum = in.readUnsignedShort();
        fpsDen = in.readUnsignedShort();
        quadros = in.readInt();
        if (largura < 2 || altura < 2 || largura > MAX_LADO || altura > MAX_LADO) {
            throw new IOException("DMZV tamanho inválido " + largura + "x" + altura);
        }
        // The ratio must be at most 240 fps; for example 30000/1001 ≈ 29.97 passes.
        if (fpsNum < 1 || fpsDen < 1 || (double) fpsNum / fpsDen > 240) {
            throw new IOException("DMZV fps inválido");
        }
        if (quadros < 1 || quadros > MAX_QUADROS) {
            throw new IOException("DMZV quadros inválido " + quadros);
        }

        int numIdiomas = in.readUnsignedByte();
        if (numIdiomas > MAX_IDIOMAS) {
            throw new IOException("DMZV idiomas demais");
        }
        List<String> lista = new ArrayList<>(numIdiomas);
        for (int i = 0; i < numIdiomas; i++) {
            byte[] tag = new byte[in.readUnsignedByte()];
            in.readFully(tag);
            lista.add(new String(tag, StandardCharsets.UTF_8));
        }
        idiomas = List.copyOf(lista);
    }

    public double fps() {
        return (double) fpsNum / fpsDen;
    }

    public double duracao() {
        return quadros / fps();
    }

    public boolean temMais() {
        return lidos < quadros;
    }

    public int proximoIndice() {
        return lidos;
    }

    /** Posição de um idioma: 0 é a base, nome que o arquivo não tem é a base. */
    public int indiceIdioma(String idioma) {
        int i = idioma == null ? -1 : idiomas.indexOf(idioma);
        // File languages are 1-based because 0 is the base, so the first one listed is 1, the same
        // numbering as the refIdx of a patch.
        return i < 0 ? 0 : i + 1;
    }

    /**
     * Lê o próximo quadro pra dentro do buffer. Com {@code guardar}, o JPEG e os remendos do
     * idioma pedido são copiados pro buffer do quadro; sem ele, os bytes são pulados.
     * {@code idiomaRef} (0 = base) escolhe de que idioma guardar remendos.
     *
     * @return se os bytes foram guardados
     * @throws EOFException se não há mais quadros ou o arquivo acabou antes do prometido
     */
    public boolean ler(int idiomaRef, boolean guardar, Quadro destino) throws IOException {
        if (lidos >= quadros) {
            throw new EOFException("DMZV acabou");
        }
        int idx = lidos;
        // Frame layout: s32 JPEG size, the JPEG bytes, a u8 patch count, then for each patch a u8
        // language ref, u16 x, y, w and h, an s32 size and its bytes.
        int tamJpeg = in.readInt();
        // The size is checked before any allocation, so a corrupt length never asks for more than
        // 8 MiB.
        if (tamJpeg <= 0 || tamJpeg > MAX_JPEG) {
            throw new IOException("DMZV quadro " + idx + " com tamanho " + tamJpeg);
        }
        destino.indice = idx;
        destino.guardado = guardar;
        // A skipped frame keeps old bytes in jpeg, but tam 0 and nRemendos 0 mark them as not
        // valid.
        destino.nRemendos = 0;
        destino.tam = 0;

        if (guardar) {
            destino.jpeg = Quadro.caber(destino.jpeg, tamJpeg);
            in.readFully(destino.jpeg, 0, tamJpeg);
            destino.tam = tamJpeg;
        } else {
            pular(tamJpeg);
        }

        int nRem = in.readUnsignedByte();
        if (nRem > MAX_REMENDOS) {
            throw new IOException("DMZV remendos demais no quadro " + idx);
        }
        for (int r = 0; r < nRem; r++) {
            int refIdx = in.readUnsignedByte();
            int x = in.readUnsignedShort();
            int y = in.readUnsignedShort();
            int rw = in.readUnsignedShort();
            int rh = in.readUnsignedShort();
            int tamR = in.readInt();
            if (tamR <= 0 || tamR > MAX_JPEG) {
                throw new IOException("DMZV remendo com tamanho " + tamR);
            }
            // Every patch is checked, even the ones that are skipped. u16 sums cannot overflow
            // int.
            if (rw < 1 || rh < 1 || x + rw > largura || y + rh > altura) {
                throw new IOException("DMZV remendo fora do quadro");
            }
            // o idioma base (0) não guarda remendo nenhum.
            boolean eDesteIdioma = guardar && refIdx == idiomaRef && idiomaRef != 0;
            if (eDesteIdioma) {
                // nRemendos never exceeds nRem, which is at most MAX_REMENDOS, so slot stays
                // inside the arrays.
                int slot = destino.nRemendos++;
                destino.rjpeg[slot] = Quadro.caber(destino.rjpeg[slot], tamR);
                in.readFully(destino.rjpeg[slot], 0, tamR);
                destino.rx[slot] = x;
                destino.ry[slot] = y;
                destino.rw[slot] = rw;
                destino.rh[slot] = rh;
                destino.rtam[slot] = tamR;
            } else {
                pular(tamR);
            }
        }
        // Counted only after the whole frame is read; a throw midway leaves lidos unchanged while
        // the stream sits inside the frame.
        lidos++;
        return guardar;
    }

    /** Pula bytes da entrada; se {@code skip} não andar, lê um byte pra não travar. */
    private void pular(long bytes) throws IOException {
        long restante = bytes;
        while (restante > 0) {
            long feito = in.skip(restante);
            if (feito <= 0) {
                // A single read tells a stalled skip apart from the end of the stream.
                if (in.read() < 0) {
                    throw new EOFException("DMZV truncado");
                }
                // um byte foi consumido pelo read.
                feito = 1;
            }
            restante -= feito;
        }
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
