package com.dragonminez.champions.novidades.cliente.imagens;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * Decodifica a imagem baixada (PNG/JPEG) para um pixel buffer ARGB, decidindo o formato pelos
 * bytes magicos. Anti-bomba de imagem: le apenas as dimensoes ANTES de decodificar, recusa
 * dimensoes grandes demais e decodifica com subamostragem conforme o teto de pixels. O leitor roda
 * com um vigia de tempo que aborta a decodificacao se passar do prazo. O resultado e uma
 * {@link Imagem} com pixels ARGB.
 */
public final class Decodificador {

    private Decodificador() {}

    /**
     * Serializa o uso dos leitores do {@link ImageIO} entre as threads que decodificam imagens;
     * a decodificacao e feita uma imagem por vez.
     */
    private static final Object TRAVA = new Object();

    /** Formatos de imagem aceitos: so PNG e JPEG; qualquer outro e recusado. */
    public enum Formato {
        PNG, JPEG;

        /**
         * Detecta o formato pelos bytes magicos; {@code null} quando nao e PNG nem JPEG.
         */
        public static Formato de(byte[] bytes) {
            if (bytes == null) return null;
            // Java bytes are signed, so values above 0x7F are masked with 0xff before comparing;
            // the rest match directly. PNG needs its full 8-byte signature; JPEG needs only the
            // start marker plus the next marker byte.
            if (bytes.length >= 8
                    && (bytes[0] & 0xff) == 0x89 && bytes[1] == 0x50 && bytes[2] == 0x4E && bytes[3] == 0x47
                    && bytes[4] == 0x0D && bytes[5] == 0x0A && bytes[6] == 0x1A && bytes[7] == 0x0A) {
                return PNG;
            }
            if (bytes.length >= 3
                    && (bytes[0] & 0xff) == 0xFF && (bytes[1] & 0xff) == 0xD8 && (bytes[2] & 0xff) == 0xFF) {
                return JPEG;
            }
            return null;
        }
    }

    /** Imagem decodificada em pixels ARGB (int por pixel). */
    public record Imagem(int largura, int altura, int[] argb) {}

    /** Teto de lado da imagem de origem, em pixels (anti-bomba). */
    public static final int LADO_MAX = 8192;

    /** Teto de pixels totais da imagem de origem (32 MP); acima disso e recusada (anti-bomba). */
    public static final long PIXELS_MAX = 33_554_432L;

    /**
     * Prazo maximo para o {@code ImageReader} decodificar; ao estourar, a leitura e abortada pelo
     * vigia.
     */
    public static final long PRAZO_DECODIFICAR_MS = 5_000L;

    /** Decodifica com o prazo padrao ({@link #PRAZO_DECODIFICAR_MS}). */
    public static Imagem decodificar(byte[] bytes, int maxPx) throws ImagemRecusada {
        return decodificar(bytes, maxPx, PRAZO_DECODIFICAR_MS);
    }

    /**
     * Decodifica os bytes para pixels ARGB. Le as dimensoes antes de decodificar (recusa gigantes
     * com {@link ImagemRecusada} SEM decodificar), aborta a leitura se passar do {@code prazoMs},
     * subamostra conforme necessario e devolve os pixels reduzidos ao teto de pixels.
     */
    static Imagem decodificar(byte[] bytes, int maxPx, long prazoMs) throws ImagemRecusada {
        Formato formato = Formato.de(bytes);
        if (formato == null) {
            throw ImagemRecusada.recusa("não é PNG nem JPEG");
        }
        int tetoPx = PoliticaUrl.tetoPx(maxPx);
        // Uma decodificacao por vez entre as threads que decodificam imagens.
        synchronized (TRAVA) {
            ImageReader reader = leitor(formato);
            if (reader == null) {
                throw ImagemRecusada.recusa("sem leitor de " + formato);
            }
            try (ImageInputStream flusso = new MemoryCacheImageInputStream(new ByteArrayInputStream(bytes))) {
                // Only image 0 is read, so the stream may be forward-only and metadata is ignored.
                reader.setInput(flusso, true, true);
                // getWidth and getHeight read only the header, so an oversized image is refused
                // before any pixel buffer is allocated.
                int w = reader.getWidth(0);
                int h = reader.getHeight(0);
                conferirDimensoes(w, h); // anti-bomba: recusa ANTES de decodificar

                ImageReadParam param = reader.getDefaultReadParam();
                // Example: 8000x4000 with a 2048 ceiling gives (8000+4095)/4096 = 2, so the reader
                // produces 4000x2000, still above the target.
                int subsample = subamostragem(w, h, tetoPx);
                if (subsample > 1) param.setSourceSubsampling(subsample, subsample, 0, 0);

                // Aborta a leitura se passar do prazo.
                AtomicBoolean abortado = new AtomicBoolean();
                // abort() only asks the reader to stop. The flag is what tells a timeout apart
                // from a normal return. A deadline that fires just after read finishes still
                // refuses the image.
                ScheduledFuture<?> vigia = Baixador.vigia().schedule(() -> {
                    abortado.set(true);
                    reader.abort();
                }, prazoMs, TimeUnit.MILLISECONDS);

                BufferedImage lida;
                try {
                    lida = reader.read(0, param);
                } finally {
                    // Cancelled whether read returns or throws, so a pending watchdog does not
                    // fire after this decode.
                    vigia.cancel(false);
                }
                if (abortado.get() || lida == null) {
                    throw ImagemRecusada.recusa("decodificação demorou demais");
                }

                // The final size comes from the source dimensions, not from the subsampled image,
                // so proportions follow the original.
                int[] destino = tamanhoFinal(w, h, tetoPx);
                BufferedImage reduzida = reduzir(lida, destino[0], destino[1]);
                // Leitura direta do pixel buffer (reduzir cria TYPE_INT_ARGB); getRGB so se o
                // tamanho do buffer nao bater com a imagem.
                int[] argb = ((DataBufferInt) reduzida.getRaster().getDataBuffer()).getData();
                if (argb.length != destino[0] * destino[1]) {
                    argb = reduzida.getRGB(0, 0, destino[0], destino[1], null, 0, destino[0]);
                }
                return new Imagem(destino[0], destino[1], argb);
            } catch (ImagemRecusada recusada) {
                throw recusada;
            } catch (IOException | RuntimeException falha) {
                // Unreadable input is marked definitive, so it gets no retry.
                throw new ImagemRecusada("imagem ilegível: " + falha.getClass().getSimpleName(), true, falha);
            } finally {
                // Each call gets its own reader from leitor, so it is disposed on every path,
                // including refusals.
                reader.dispose();
            }
        }
    }

    /**
     * Seleciona o leitor do {@link ImageIO} para o formato. Prefere o leitor do JDK
     * ({@code com.sun.imageio.plugins.*}) sobre plugins de terceiros; sem ele, usa o primeiro
     * encontrado. Os leitores nao escolhidos sao descartados.
     */
    static ImageReader leitor(Formato formato) {
        String nome = formato == Formato.PNG ? "png" : "jpeg";
        Iterator<ImageReader> it = ImageIO.getImageReadersByFormatName(nome);
        // Readers that are not returned are disposed here. The result is null when ImageIO has no
        // reader for the format.
        ImageReader reserva = null;
        while (it.hasNext()) {
            ImageReader r = it.next();
            if (r.getClass().getName().startsWith("com.sun.imageio.plugins.")) {
                if (reserva != null) reserva.dispose();
                return r;
            }
            if (reserva == null) reserva = r;
            else r.dispose();
        }
        return reserva;
    }

    /**
     * Recusa dimensoes invalidas ou grandes demais (anti-bomba): um lado passa de
     * {@link #LADO_MAX} OU a contagem de pixels passa de {@link #PIXELS_MAX}. Puro, testavel sem
     * decodificar.
     */
    static void conferirDimensoes(int largura, int altura) throws ImagemRecusada {
        if (largura <= 0 || altura <= 0) throw ImagemRecusada.recusa("dimensões inválidas");
        // Both limits apply. 8192x8192 passes the side check, but its 67,108,864 pixels exceed
        // PIXELS_MAX (8192x4096). The long product keeps the multiplication from overflowing.
        if (largura > LADO_MAX || altura > LADO_MAX || (long) largura * altura > PIXELS_MAX) {
            throw ImagemRecusada.recusa("dimensões grandes demais: " + largura + "x" + altura);
        }
    }

    /**
     * Fator de subamostragem ({@code >1} so quando o lado maior passa do dobro do alvo), calculado
     * como {@code ceil(lado/(2*alvo))} para o lado resultante nao descer abaixo do alvo. Puro,
     * testavel sem imagem. A reducao final para os pixels exatos sai por {@link #reduzir}.
     */
    static int subamostragem(int largura, int altura, int alvo) {
        int maior = Math.max(largura, altura);
        if (maior <= alvo * 2) return 1;
        // Integer ceiling of maior/(2*alvo).
        return (maior + 2 * alvo - 1) / (2 * alvo);
    }

    /**
     * Tamanho final {largura, altura} apos a reducao ao alvo, preservando a proporcao quando o
     * lado maior passa do teto. Imagens dentro do teto mantem o tamanho original. Puro, testavel.
     */
    static int[] tamanhoFinal(int largura, int altura, int alvo) {
        int maior = Math.max(largura, altura);
        // Example: 8000x4000 with alvo 2048 scales by 0.256 to 2048x1024. Math.max keeps very thin
        // images at least 1 pixel wide, so 8000x1 becomes 2048x1.
        if (maior <= alvo) return new int[]{largura, altura};
        double escala = (double) alvo / maior;
        return new int[]{
                Math.max(1, Math.min(alvo, (int) Math.round(largura * escala))),
                Math.max(1, Math.min(alvo, (int) Math.round(altura * escala)))};
    }

    /**
     * Redimensiona a imagem ate o destino EXATO em passos: enquanto uma dimensao passa do dobro do
     * destino, ela e dividida por 2; senao vai direto ao destino. Cada passo desenha num novo
     * buffer ARGB com interpolacao bilinear e qualidade alta.
     */
    static BufferedImage reduzir(BufferedImage origem, int alvoLargura, int alvoAltura) {
        BufferedImage img = origem;
        int largura = origem.getWidth();
        int altura = origem.getHeight();
        // Being a do-while, it draws one copy even when the source already has the target size, so
        // the result is always a new TYPE_INT_ARGB image. Example: a side of 1000 going to 100
        // passes through 500, 250, 125 and 100. Each axis halves independently.
        do {
            int passoLargura = largura > alvoLargura * 2 ? largura / 2 : alvoLargura;
            int passoAltura = altura > alvoAltura * 2 ? altura / 2 : alvoAltura;
            BufferedImage proximo = new BufferedImage(passoLargura, passoAltura, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = proximo.createGraphics();
            try {
                // Src copia os pixels inteiros (inclusive alpha)
                g.setComposite(AlphaComposite.Src);
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g.drawImage(img, 0, 0, passoLargura, passoAltura, null);
            } finally {
                g.dispose();
            }
            img = proximo;
            largura = passoLargura;
            altura = passoAltura;
        } while (largura != alvoLargura || altura != alvoAltura);
        return img;
    }

    /**
     * Converte, no proprio array, cada pixel {@code 0xAARRGGBB} para {@code 0xAABBGGRR}: troca os
     * bytes vermelho e azul, mantendo verde e alpha. Puro.
     */
    public static int[] argbParaAbgr(int[] argb) {
        for (int i = 0; i < argb.length; i++) {
            int pixel = argb[i];
            // Example: 0x80112233 becomes 0x80332211. The shifted value is masked with 0xFF so
            // alpha bits do not leak into the low byte.
            argb[i] = (pixel & 0xFF00FF00)
                    | ((pixel >> 16) & 0xFF)
                    | ((pixel & 0xFF) << 16);
        }
        return argb;
    }
}
