package com.dragonminez.champions.novidades.cliente;

import com.dragonminez.champions.client.GlPixels;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Toca o trailer no próprio jogo. Sem ffmpeg, vlc, codecs nem janela externa: os quadros JPEG
 *  são decodificados numa thread própria e subidos numa textura na thread de render. */
public final class TocadorDmzv implements AutoCloseable {

    /**
     * Two slots beyond the queue depth: one is held by the decoder while it fills it and one by
     * the render thread while it uploads. With FILA 6 that makes 8.
     */
    static final int FILA = 6;
    /* quantidade de slots que circulam entre as duas filas */
    static final int SLOTS = FILA + 2;
    static final ResourceLocation TEXTURA = new ResourceLocation("dmz_novidades", "dyn/trailer");

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Novidades");

    /* o que a thread prepara: pixels do quadro inteiro + os remendos, cada um com sua posição e tamanho */
    private static final class Slot {
        /**
         * atualizar compares this against the target, so prontos must hold slots in increasing
         * index order, which is the order the decoder reads them.
         */
        int indice;
        /* memória alocada pelo STB; liberar com stbi_image_free */
        ByteBuffer rgba;

        /**
         * Each frame holds at most 8 patches because the arrays are fixed at 8. n says how many
         * entries subir uploads.
         */
        int n;
        final int[] x = new int[8];
        final int[] y = new int[8];
        final int[] w = new int[8];
        final int[] h = new int[8];
        final ByteBuffer[] rem = new ByteBuffer[8];

        /**
         * Pointers are nulled after freeing, so a second call frees nothing twice and the slot can
         * be refilled.
         */
        void liberar() {
            if (rgba != null) STBImage.stbi_image_free(rgba);
            rgba = null;
            for (int i = 0; i < rem.length; i++) {
                if (rem[i] != null) STBImage.stbi_image_free(rem[i]);
                rem[i] = null;
            }
            n = 0;
        }
    }

    /* filas entre a thread do decodificador e a thread de render. Cada Slot vive em EXATAMENTE
       um destes lugares (ou foi entregue ao outro lado), logo a memória se libera em um único ponto. */
    private final ArrayBlockingQueue<Slot> livres = new ArrayBlockingQueue<>(SLOTS);
    /**
     * Both queues have capacity SLOTS and only SLOTS slots exist, so returning a slot to livres
     * with offer never finds it full.
     */
    private final ArrayBlockingQueue<Slot> prontos = new ArrayBlockingQueue<>(SLOTS);
    /* o laço fecha o leitor ao terminar; close() só o fecha se a thread já saiu */
    private final DmzvLeitor leitor;
    private final int idioma;
    private final Thread thread;

    /**
     * These fields are written on one thread and read on the other. alvo comes from render and fim
     * from the decoder.
     */
    private volatile boolean parar;
    private volatile Throwable erro;
    private volatile int alvo;
    private volatile boolean fim;

    private TexturaVideo textura;
    /**
     * Stays -1 until the first upload succeeds, which keeps temImagem false until then.
     */
    private int mostrado = -1;
    private boolean fechado;

    public TocadorDmzv(InputStream origem, String idiomas) throws IOException {
        this.leitor = new DmzvLeitor(origem);
        this.idioma = leitor.indiceIdioma(idiomas);
        for (int i = 0; i < SLOTS; i++) livres.add(new Slot());
        this.thread = new Thread(this::laco, "DMZ-Trailer-Decodificador");
        // Daemon, so a player that is never closed does not keep the JVM alive.
        thread.setDaemon(true);
        /* um pouco abaixo do jogo: a decodificação não compete com o frame */
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        thread.start();
    }

    public int largura() {
        return leitor.largura;
    }

    public int altura() {
        return leitor.altura;
    }

    public double fps() {
        return leitor.fps();
    }

    public int quadros() {
        return leitor.quadros;
    }

    public double duracao() {
        return leitor.duracao();
    }

    public Throwable erro() {
        return erro;
    }

    public int mostrado() {
        return mostrado;
    }

    public boolean temImagem() {
        return mostrado >= 0 && textura != null;
    }

    /* laço da thread decodificadora: lê, decodifica e entrega quadros até parar ou acabar o arquivo */
    private void laco() {
        ByteBuffer bruto = null;
        Slot novo = null;
        /* reaproveitado em toda leitura, sem alocar um objeto por quadro */
        DmzvLeitor.Quadro quadro = new DmzvLeitor.Quadro();
        try {
            // The starting size is 256 KiB. garantir grows it when a JPEG is larger.
            bruto = MemoryUtil.memAlloc(256 * 1024);
            while (!parar && leitor.temMais()) {
                int indice = leitor.proximoIndice();
                // Frames already more than one behind the target are read with pintar false. When
                // ler returns false, the frame is skipped without taking a slot.
                boolean pintar = !TrailerRelogio.atrasado(indice, alvo);
                if (!leitor.ler(idioma, pintar, quadro)) continue;
                // The timed poll lets a stop request be noticed within about 40 ms even when every
                // slot is busy.
                while (novo == null && !parar) {
                    novo = livres.poll(40, TimeUnit.MILLISECONDS);
                }
                // novo is only null here when parar is set.
                if (novo == null) return;

                novo.indice = indice;
                // A decode error throws while novo is still held, and finally frees it.
                bruto = garantir(bruto, quadro.tam);
                novo.rgba = decodificar(bruto, quadro.jpeg, quadro.tam, leitor.largura, leitor.altura);
                for (int i = 0; i < quadro.nRemendos; i++) {
                    bruto = garantir(bruto, quadro.rtam[i]);
                    novo.rem[i] = decodificar(bruto, quadro.rjpeg[i], quadro.rtam[i], quadro.rw[i], quadro.rh[i]);
                    novo.x[i] = quadro.rx[i];
                    novo.y[i] = quadro.ry[i];
                    novo.w[i] = quadro.rw[i];
                    novo.h[i] = quadro.rh[i];
                    novo.n = i + 1;
                }
                /* se a fila está cheia e o relógio passou deste quadro, soltamos o quadro em vez de travar */
                boolean entregue = false;
                while (!parar) {
                    if (prontos.offer(novo, 40, TimeUnit.MILLISECONDS)) {
                        entregue = true;
                        break;
                    }
                    // alvo is reread on every retry, so a frame that falls behind while waiting is
                    // dropped.
                    if (TrailerRelogio.atrasado(indice, alvo)) break;
                }
                if (!entregue) {
                    novo.liberar();
                    livres.offer(novo);
                }
                // Cleared after handing the slot to prontos or livres, so finally does not free a
                // slot this thread no longer owns.
                novo = null;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Throwable e) {
            /* o erro fica guardado para quem usa o tocador consultar */
            if (!parar) {
                erro = e;
                LOG.warn("[Novidades] o trailer parou no quadro {}: {}", leitor.proximoIndice(), e.toString());
            }
        } finally {
            // Set before draining. esgotado needs both fim and an empty prontos.
            fim = true;
            if (novo != null) {
                novo.liberar();
                livres.offer(novo);
            }
            if (bruto != null) MemoryUtil.memFree(bruto);
            try {
                leitor.close();
            } catch (Throwable ignored) {}
            /* quem fechou o tocador já drenou o que sobrou; este drena o que ainda chegou depois */
            if (parar) drenar();
        }
    }

    /* Dobra de tamanho (ou vai direto ao necessário) para não realocar a cada quadro. */
    private static ByteBuffer garantir(ByteBuffer buf, int necessario) {
        // memRealloc may move the buffer, so callers must keep the returned one. Example: with 256
        // KiB capacity, needing 300 KiB gives 512 KiB and needing 600 KiB gives 600 KiB.
        return buf.capacity() >= necessario ? buf : MemoryUtil.memRealloc(buf, Math.max(necessario, buf.capacity() * 2));
    }

    /* copia o JPEG para o buffer nativo, decodifica em RGBA e confere o tamanho */
    private static ByteBuffer decodificar(ByteBuffer alocado, byte[] jpeg, int tam, int largura, int altura) {
        // The limit ends at tam, so STB sees only this JPEG and not leftover bytes from an
        // earlier, larger one.
        alocado.clear();
        alocado.put(jpeg, 0, tam).flip();
        try (MemoryStack pilha = MemoryStack.stackPush()) {
            IntBuffer w = pilha.mallocInt(1);
            IntBuffer h = pilha.mallocInt(1);
            IntBuffer canais = pilha.mallocInt(1);
            /* a memória de saída é do STB */
            ByteBuffer out = STBImage.stbi_load_from_memory(alocado, w, h, canais, 4);
            if (out == null) throw new IllegalStateException("JPEG inválido: " + STBImage.stbi_failure_reason());
            // The buffer is freed before throwing. Patches must decode to exactly rw x rh, and the
            // full frame to the video size.
            if (w.get(0) != largura || h.get(0) != altura) {
                STBImage.stbi_image_free(out);
                throw new IllegalStateException("JPEG " + w.get(0) + "x" + h.get(0)
                        + " != " + largura + "x" + altura);
            }
            return out;
        }
    }

    private void drenar() {
        Slot s;
        while ((s = prontos.poll()) != null) {
            s.liberar();
            livres.offer(s);
        }
    }

    /* Chamado na thread de render: descarta os quadros prontos até o alvo e sobe só o último
       na textura. Devolve se a textura dá pra pintar. */
    public boolean atualizar(int alvoQuadro) {
        // The GL calls in subir require the render thread.
        RenderSystem.assertOnRenderThreadOrInit();
        if (fechado) return false;
        // Published for the decoder's drop decisions.
        this.alvo = alvoQuadro;

        Slot ultimo = null;
        Slot s;
        // Slots are only consumed once their index is reached. Example: with target 10 and ready
        // slots 8, 9, 10, 11, slots 8 and 9 are freed, 10 is uploaded and 11 stays queued.
        while ((s = prontos.peek()) != null && s.indice <= alvoQuadro) {
            prontos.poll();
            if (ultimo != null) {
                ultimo.liberar();
                livres.offer(ultimo);
            }
            ultimo = s;
        }
        if (ultimo != null) {
            // The slot returns to livres even if the upload throws.
            try {
                subir(ultimo);
                mostrado = ultimo.indice;
            } finally {
                ultimo.liberar();
                livres.offer(ultimo);
            }
        }
        return temImagem();
    }

    public boolean esgotado() {
        return fim && prontos.isEmpty();
    }

    /* A textura nasce com o tamanho do vídeo; sobe o quadro inteiro e depois os remendos por cima. */
    private void subir(Slot s) {
        // Created on the render thread with the first frame. The video size is fixed from then on.
        if (textura == null) {
            textura = new TexturaVideo(leitor.largura, leitor.altura);
            /* registrada no primeiro quadro que chega */
            Minecraft.m_91087_().m_91097_().m_118495_(TEXTURA, textura);
            int alinhamento = GlPixels.desempacotar(4);
            try {
                textura.preparar();
            } finally {
                GlPixels.devolverDesempacote(alinhamento);
            }
        }
        textura.m_117966_();
        /* alinhamento de desempacote 4 só durante o envio */
        int alinhamento = GlPixels.desempacotar(4);
        try {
            GlPixels.exigir(s.rgba, leitor.largura, leitor.altura, 1, 4, 1, 4);
            GlStateManager._texSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, leitor.largura, leitor.altura,
                    GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, MemoryUtil.memAddress(s.rgba));
            // Patches go after the full frame so they overwrite its regions. Reversing the order
            // would lose them.
            for (int i = 0; i < s.n; i++) {
                GlPixels.exigir(s.rem[i], s.w[i], s.h[i], 1, 4, 1, 4);
                GlStateManager._texSubImage2D(GL11.GL_TEXTURE_2D, 0, s.x[i], s.y[i], s.w[i], s.h[i],
                        GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, MemoryUtil.memAddress(s.rem[i]));
            }
        } finally {
            GlPixels.devolverDesempacote(alinhamento);
        }
    }

    /* Para a thread, devolve os slots e libera a textura na thread de render. */
    @Override
    public void close() {
        // Repeated calls do nothing.
        if (fechado) return;
        fechado = true;
        parar = true;
        /* acorda as esperas nas filas */
        thread.interrupt();
        try {
            // Waits at most 500 ms. drenar runs whether or not the thread has ended.
            thread.join(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        drenar();
        /* se a thread não saiu no tempo, o leitor é dela e ela mesma fecha ao morrer */
        if (!thread.isAlive()) {
            try {
                leitor.close();
            } catch (Throwable ignored) {}
        }
        if (textura != null) {
            TexturaVideo t = textura;
            textura = null;
            /* a textura só é liberada na thread de render */
            if (RenderSystem.isOnRenderThread()) t.m_117964_();
            else RenderSystem.recordRenderCall(t::m_117964_);
        }
    }

    /* textura-esqueleto: a memória não entra aqui, entra por subimages mais tarde */
    static final class TexturaVideo extends AbstractTexture {
        private final int w;
        private final int h;

        TexturaVideo(int w, int h) {
            this.w = w;
            this.h = h;
        }

        /**
         * Storage is allocated once at w x h. Every later sub-image must fit inside it.
         */
        void preparar() {
            TextureUtil.prepareImage(m_117963_(), w, h);
            m_117960_(true, false);
            m_117966_();
            /* sem isso a borda do quadro puxa a cor da borda oposta */
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        }

        @Override
        public void m_6704_(ResourceManager rm) {
        }

        @Override
        public void close() {
            m_117964_();
        }
    }
}
