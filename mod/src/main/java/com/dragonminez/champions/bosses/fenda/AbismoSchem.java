package com.dragonminez.champions.bosses.fenda;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Leitor do arquivo .schem (NBT com gzip) que o mapa do Abismo usa. Ao decodificar
 * o Data ja traduz cada indice da paleta do arquivo para uma paleta propria
 * deduplicada e devolve os blocos que nao sao ar quebrados em secoes 16^3 do mundo,
 * deslocados pela origem (ox, oy, oz).
 *
 * Um id acima da paleta e tratado como ar. Tags que nao interessam sao puladas
 * sem alocar.
 */
public final class AbismoSchem {

    private AbismoSchem() {
    }

    /**
     * Uma secao 16^3 ja traduzida: pos (secao do mundo) e blocos indexados por
     * (y<<8 | z<<4 | x), coordenada local 0..15.
     */
    public static final class Secao {
        public final int sx;
        public final int sy;
        public final int sz;
        public final short[] blocos;

        Secao(int sx, int sy, int sz, short[] blocos) {
            this.sx = sx;
            this.sy = sy;
            this.sz = sz;
            this.blocos = blocos;
        }
    }

    /**
     * Um mapa decodificado do schem, quebrado por secao. secoes traz so as secoes
     * com ao menos um bloco que nao e ar; blocos e a contagem total deles. A
     * largura, altura e comprimento vem do cabecalho da estrutura.
     */
    public static final class Mapa {
        public final List<String> paleta;
        public final List<Secao> secoes;
        public final long blocos;
        public final int largura;
        public final int altura;
        public final int comprimento;

        Mapa(List<String> paleta, List<Secao> secoes, long blocos, int largura, int altura, int comprimento) {
            this.paleta = paleta;
            this.secoes = secoes;
            this.blocos = blocos;
            this.largura = largura;
            this.altura = altura;
            this.comprimento = comprimento;
        }
    }

    /** Le um .schem do disco. */
    public static Mapa ler(Path arquivo, int ox, int oy, int oz) throws IOException {
        try (InputStream raw = Files.newInputStream(arquivo)) {
            return ler(raw, ox, oy, oz);
        }
    }

    public static Mapa ler(InputStream raw, int ox, int oy, int oz) throws IOException {
        // Closing the reader ends the gzip inflater and closes raw too (ler(Path) closes it again).
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(new GZIPInputStream(raw, 64 * 1024), 64 * 1024))) {
            // Tag 10 is compound. The root name is read and discarded.
            if (in.readByte() != 10) throw new IOException("schem: raiz não é compound");
            in.readUTF();
            Leitor l = new Leitor(in, ox, oy, oz);
            l.compound("");
            // No Blocks/Data tag was found anywhere in the tree.
            if (l.mapa == null) throw new IOException("schem: sem Blocks/Data");
            return l.mapa;
        }
    }

    private static final class Leitor {
        private final DataInputStream in;
        private final int ox, oy, oz;
        private int w, h, c;
        /** id da paleta do schem para id da paleta propria. */
        private int[] traducao;
        /**
         * Index 0 of the local palette is always air, and lerDados drops it, so sections hold only
         * non-air blocks.
         */
        private final List<String> paleta = new ArrayList<>(List.of("minecraft:air"));
        Mapa mapa;

        Leitor(DataInputStream in, int ox, int oy, int oz) {
            this.in = in;
            this.ox = ox;
            this.oy = oy;
            this.oz = oz;
        }

        /** Percorre o compound aberto: le as dimensoes, a paleta e o Data, desce nos compounds e pula o resto. */
        void compound(String caminho) throws IOException {
            for (;;) {
                int tipo = in.readUnsignedByte();
                if (tipo == 0) return;
                String nome = in.readUTF();
                String aqui = caminho.isEmpty() ? nome : caminho + "/" + nome;
                // Matching by suffix accepts the dimensions both at the root and inside a nested
                // compound. Shorts are read unsigned, up to 65535.
                if (tipo == 2 && aqui.endsWith("Width")) {
                    w = in.readUnsignedShort();
                } else if (tipo == 2 && aqui.endsWith("Height")) {
                    h = in.readUnsignedShort();
                } else if (tipo == 2 && aqui.endsWith("Length")) {
                    c = in.readUnsignedShort();
                } else if (tipo == 10 && aqui.endsWith("Blocks/Palette")) {
                    lerPaleta();
                } else if (tipo == 7 && aqui.endsWith("Blocks/Data")) {
                    // Data is a byte array. Its length prefix becomes the byte count that the
                    // varints must consume exactly.
                    lerDados(in.readInt());
                } else if (tipo == 10) {
                    // Other compounds are entered so nested layouts are still found. Everything
                    // else is skipped.
                    compound(aqui);
                } else {
                    pular(tipo);
                }
            }
        }

        /**
         * Le a paleta do schem e monta a traducao para a paleta propria, deduplicada
         * pelo texto do estado. Ids ausentes viram ar.
         */
        private void lerPaleta() throws IOException {
            Map<Integer, String> porId = new HashMap<>();
            int maior = -1;
            for (;;) {
                int tipo = in.readUnsignedByte();
                if (tipo == 0) break;
                String estado = in.readUTF();
                // Palette values must be ints (tag 3); any other type aborts the read.
                if (tipo != 3) throw new IOException("schem: paleta com tipo " + tipo);
                int id = in.readInt();
                porId.put(id, estado);
                maior = Math.max(maior, id);
            }
            // The table is sized by the largest id, and gaps become air. Example: ids 0 air, 1
            // stone, 3 stone give maior 3. Id 2 maps to 0, and ids 1 and 3 both map to 1.
            traducao = new int[maior + 1];
            Map<String, Integer> indice = new LinkedHashMap<>();
            indice.put("minecraft:air", 0);
            for (int id = 0; id <= maior; id++) {
                String estado = porId.getOrDefault(id, "minecraft:air");
                Integer novo = indice.get(estado);
                if (novo == null) {
                    novo = paleta.size();
                    paleta.add(estado);
                    indice.put(estado, novo);
                }
                traducao[id] = novo;
            }
        }

        /**
         * Decodifica os varints do Data e ja os traduz. O total de bytes lidos deve
         * bater com o declarado, senao o arquivo e corrompido. Os blocos caem direto
         * nas secoes 16^3 do mundo; a secao em curso fica guardada para evitar o
         * HashMap quando muitos blocos seguidos caem na mesma secao.
         */
        private void lerDados(int tamanho) throws IOException {
            // Palette must appear before Data in the file, since the translation is applied while
            // decoding.
            if (traducao == null) throw new IOException("schem: Data antes de Palette");
            if (w <= 0 || h <= 0 || c <= 0) throw new IOException("schem: sem tamanho");
            Map<Long, short[]> secoes = new HashMap<>();
            long blocos = 0, lidos = 0;
            long ultima = Long.MIN_VALUE;
            short[] atual = null;
            // The y, z, x loop order matches the Data layout, where index = (y*length + z)*width +
            // x.
            for (int y = 0; y < h; y++) {
                int my = oy + y;
                // The shift and mask floor-divide negatives: my = -1 gives section -1 and local
                // 15.
                int sy = my >> 4, iy = my & 15;
                for (int z = 0; z < c; z++) {
                    int mz = oz + z;
                    int sz = mz >> 4, iz = mz & 15;
                    for (int x = 0; x < w; x++) {
                        int v = 0, d = 0, b;
                        // Each varint uses 7 bits per byte, low group first, and the high bit
                        // means more follows. Bytes 0xAC 0x02 give 44 + 2*128 = 300.
                        do {
                            b = in.readUnsignedByte();
                            lidos++;
                            v |= (b & 0x7F) << d;
                            d += 7;
                        } while ((b & 0x80) != 0);
                        int novo = v < traducao.length ? traducao[v] : 0;
                        if (novo == 0) continue;
                        int mx = ox + x;
                        int sx = mx >> 4;
                        // The key packs x into 22 bits, z into 22 and y into 20. Section
                        // coordinates outside those signed ranges would collide.
                        long chave = (long) (sx & 0x3FFFFF) | ((long) (sz & 0x3FFFFF) << 22) | ((long) (sy & 0xFFFFF) << 44);
                        // Consecutive blocks usually share a section, so the map lookup runs only
                        // when the section changes.
                        if (chave != ultima) {
                            ultima = chave;
                            atual = secoes.computeIfAbsent(chave, ch -> new short[4096]);
                        }
                        atual[(iy << 8) | (iz << 4) | (mx & 15)] = (short) novo;
                        blocos++;
                    }
                }
            }
            // Every varint counts toward the declared length. Any difference, more or fewer bytes,
            // rejects the file.
            if (lidos != tamanho) {
                throw new EOFException("schem: Data com " + tamanho + " bytes, li " + lidos);
            }
            List<Secao> lista = new ArrayList<>(secoes.size());
            for (var e : secoes.entrySet()) {
                long k = e.getKey();
                // Unsigned shifts pull each field out without stray sign bits; estende then
                // restores the sign.
                lista.add(new Secao(estende(k & 0x3FFFFF, 22), estende(k >>> 44, 20),
                        estende((k >>> 22) & 0x3FFFFF, 22), e.getValue()));
            }
            mapa = new Mapa(List.copyOf(paleta), lista, blocos, w, h, c);
        }

        /** Estende um inteiro de "bits" bits (complemento de dois) para int. */
        private static int estende(long v, int bits) {
            int s = 32 - bits;
            // The value is shifted up to the top bits and back down arithmetically. With 22 bits,
            // 0x3FFFFF gives -1 and 0x1FFFFF stays 2097151.
            return (int) v << s >> s;
        }

        private void pular(int tipo) throws IOException {
            switch (tipo) {
                case 1: in.skipNBytes(1); break;
                case 2: in.skipNBytes(2); break;
                case 3: case 5: in.skipNBytes(4); break;
                case 4: case 6: in.skipNBytes(8); break;
                // Byte arrays and strings carry a length prefix and are skipped by that length.
                case 7: in.skipNBytes(in.readInt()); break;
                case 8: in.skipNBytes(in.readUnsignedShort()); break;
                case 9: {
                    int t = in.readUnsignedByte();
                    int n = in.readInt();
                    for (int i = 0; i < n; i++) pular(t);
                    break;
                }
                case 10:
                    for (;;) {
                        int t = in.readUnsignedByte();
                        if (t == 0) break;
                        in.readUTF();
                        pular(t);
                    }
                    break;
                // Int and long arrays are skipped as count times 4 or 8 bytes. The count is
                // widened to long before multiplying.
                case 11: in.skipNBytes(in.readInt() * 4L); break;
                case 12: in.skipNBytes(in.readInt() * 8L); break;
                default: throw new IOException("schem: tag " + tipo);
            }
        }
    }
}
