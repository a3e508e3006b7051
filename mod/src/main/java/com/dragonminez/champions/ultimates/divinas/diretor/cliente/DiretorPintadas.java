package com.dragonminez.champions.ultimates.divinas.diretor.cliente;

import com.dragonminez.champions.ultimates.divinas.diretor.Peca;
import com.dragonminez.champions.ultimates.divinas.diretor.PecaCena;
import com.dragonminez.champions.ultimates.divinas.diretor.PosePeca;
import com.dragonminez.champions.ultimates.divinas.diretor.Quadro;
import com.dragonminez.champions.ultimates.divinas.diretor.modelo.MalhaPintada;
import com.dragonminez.champions.ultimates.divinas.diretor.modelo.Pintura;
import com.dragonminez.champions.ultimates.divinas.diretor.modelo.Recursos;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Desenha as peças com a pintura de cada modelo: uma textura recolorida pelo núcleo e pela borda do
 * estado e a malha posada na placa de vídeo. Sem o shader {@code diretor_pintada}, as peças vão
 * peça a peça pelo buffer do jogo.
 */
final class DiretorPintadas {

    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private DiretorPintadas() {
    }

    private static final Logger LOG = LoggerFactory.getLogger("DiretorDivino");

    /** Passado a {@link MalhaPintada#nivel} junto da distância e da escala da peça. */
    private static final double TEXEL = 0.5;
    /**
     * Quantas combinações de tinta (textura + núcleo + borda) ficam vivas de cada vez; a menos
     * usada sai.
     */
    private static final int MAX_TINTAS = 8;
    /**
     * A casca, de fora para dentro: escala, transparência relativa e nível máximo da malha.
     */
    private static final float[][] CASCAS = {{2.3F, 0.15F, 0f}, {1.00F, 0.22F, 1f}, {0.42F, 0.38F, 1f}};

    /**
     * A textura de uma peça lida do PNG: a cor de cada texel e o índice dele na paleta dos papéis
     * (-1 fora dela).
     */
    private record Base(int largura, int altura, int[] cor, short[] indice, int[] paleta) {
    }

    /** Uma combinação de tinta em uso: a textura registrada no gerenciador. */
    private record Tinta(ResourceLocation onde, DynamicTexture textura) {
    }

    private record Tom(String textura, int nucleo, int borda) {
    }

    /**
     * GPU copies of the posed meshes, keyed by mesh. desenhar caps it at 12 before each frame, and
     * emDia empties it on a new generation.
     */
    private static final Map<MalhaPintada, MalhaPintadaGpu> NA_PLACA = new HashMap<>();

    /**
     * Concurrent because both the loader thread from recarregou and the drawing code in tinta fill
     * it.
     */
    private static final Map<String, Base> BASES = new ConcurrentHashMap<>();
    /**
     * Access order is on (third argument true), so every get moves an entry to the end and
     * iteration starts at the least recently used tint.
     */
    private static final LinkedHashMap<Tom, Tinta> TINTAS = new LinkedHashMap<>(8, 0.75f, true);
    /**
     * Texturas cuja leitura falhou: não se tenta de novo até o próximo recarregamento.
     */
    private static final Set<String> SEM_TEXTURA = ConcurrentHashMap.newKeySet();
    /**
     * Volatile so the loader thread sees a newer reload and stops.
     */
    private static volatile int geracao;
    /**
     * The generation whose meshes and tints are live. Starting at -1 makes the first emDia call
     * sync to generation 0.
     */
    private static int daPlaca = -1;
    /**
     * Never reset, so every tint texture gets a location no earlier tint used.
     */
    private static int sequencia;

    /**
     * Esvazia as bases e lê de novo, numa thread à parte, a pintura, a malha, os clipes e a base de
     * cada peça; a leitura para se outro recarregamento começar.
     */
    static void recarregou() {
        // Bumped before the clears, so an older loader thread fails its next generation check and
        // quits.
        int geracaoAtual = ++geracao;
        BASES.clear();
        SEM_TEXTURA.clear();
        Thread thread = new Thread(() -> {
            for (Peca peca : Peca.todas()) {
                if (geracaoAtual != geracao) {
                    return;
                }
                try {
                    Pintura pintura = Recursos.pintura(peca.textura());
                    if (pintura == null) {
                        continue;
                    }
                    // The results are discarded. These calls only warm the caches in Recursos
                    // before the first draw.
                    Recursos.pintada(peca.geo(), peca.textura());
                    Recursos.clipes(peca.animacao());
                    Base base = ler(peca.textura(), pintura);
                    // A base read for an older generation is dropped. putIfAbsent keeps a base
                    // that tinta already stored on the render side.
                    if (geracaoAtual == geracao) {
                        BASES.putIfAbsent(peca.textura(), base);
                        if (geracaoAtual != geracao) {
                            BASES.remove(peca.textura(), base);
                        }
                    }
                } catch (Exception | LinkageError e) {
                    LOG.warn("a peça {} fica para a hora do desenho: {}", peca.id(), e.toString());
                }
            }
        }, "Diretor-pintadas");
        // As a daemon it never keeps the JVM alive. Minimum priority keeps it behind rendering.
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    private static Base ler(String textura, Pintura pintura) throws IOException {
        /* A paleta: cada cor de cada papel, na ordem em que aparece. */
        Map<Integer, Short> ordem = new HashMap<>();
        List<Integer> paleta = new ArrayList<>();
        for (Pintura.Papel papel : pintura.papeis) {
            for (int cru : papel.cores()) {
                // putIfAbsent returns null only for a colour's first appearance. A colour repeated
                // in later roles keeps its first index, and the palette never holds duplicates.
                if (ordem.putIfAbsent(cru, (short) paleta.size()) == null) {
                    paleta.add(cru);
                }
            }
        }
        try (var stream = net.minecraft.client.Minecraft.m_91087_().m_91098_()
                .m_215595_(ResourceLocation.fromNamespaceAndPath("dragonminez", textura));
             NativeImage image = NativeImage.m_85058_(stream)) {
            int largura = image.m_84982_();
            int altura = image.m_85084_();
            int[] cores = new int[largura * altura];
            short[] indices = new short[largura * altura];
            for (int y = 0; y < altura; y++) {
                for (int x = 0; x < largura; x++) {
                    int argb = image.m_84985_(x, y);
                    int pos = y * largura + x;
                    // Swaps the low and high colour bytes and drops alpha. For example, 0xFF112233
                    // gives 0x00332211, the form the palette lookup uses.
                    int abgr = (argb & 0xFF) << 16 | (argb & 0xFF00) | (argb >> 16 & 0xFF);
                    // Unsigned shift, so alpha 128 to 255 counts as opaque. Anything lower becomes
                    // fully transparent 0 with index -1.
                    boolean ligada = argb >>> 24 > 127;
                    cores[pos] = ligada ? 0xFF000000 | abgr : 0;
                    // An opaque texel whose colour is not in the palette keeps index -1, and tinta
                    // copies its own colour.
                    indices[pos] = ligada ? ordem.getOrDefault(abgr, (short) -1) : -1;
                }
            }
            return new Base(largura, altura, cores, indices, paleta.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    /**
     * @return a tinta do tom, ou {@code null} se a textura da peça não carregou.
     */
    private static Tinta tinta(Peca peca, int nucleo, int borda) {
        Tom tom = new Tom(peca.textura(), nucleo, borda);
        Tinta achada = TINTAS.get(tom);
        // A texture that already failed returns null here without a new read until recarregou
        // clears SEM_TEXTURA.
        if (achada != null || SEM_TEXTURA.contains(peca.textura())) {
            return achada;
        }
        Pintura pintura = Recursos.pintura(peca.textura());
        Base base = BASES.get(peca.textura());
        if (base == null) {
            try {
                // Reads on this thread when the loader has not reached this texture yet.
                BASES.put(peca.textura(), base = ler(peca.textura(), pintura));
            } catch (Exception e) {
                SEM_TEXTURA.add(peca.textura());
                LOG.error("textura {} não carregou (a peça fica lisa): {}", peca.textura(), e.toString());
                return null;
            }
        }
        Map<Integer, Integer> tintas = pintura.tinta(nucleo, borda);
        int[] cores = new int[base.paleta.length];
        for (int k = 0; k < cores.length; k++) {
            // Only palette colours are recoloured, once per palette entry rather than per texel.
            cores[k] = abgr(tintas.get(base.paleta[k]));
        }
        NativeImage image = new NativeImage(base.largura, base.altura, false);
        int pos = 0;
        for (int y = 0; y < base.altura; y++) {
            for (int x = 0; x < base.largura; x++) {
                // Kept texels go through abgr a second time, which undoes the swap in ler. For
                // example, 0xFF112233 is stored as 0xFF332211 and written back as 0xFF112233.
                image.m_84988_(x, y, base.indice[pos] >= 0 ? cores[base.indice[pos]] : abgr(base.cor[pos]));
                pos++;
            }
        }
        DynamicTexture texture = new DynamicTexture(image);
        texture.m_117960_(false, false);
        // Each tint gets its own location because several tints of one texture can be alive at
        // once.
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath("dragonminez", "diretor/tinta_" + (sequencia++));
        net.minecraft.client.Minecraft.m_91087_().m_91097_().m_118495_(location, texture);
        Tinta nova;
        TINTAS.put(tom, nova = new Tinta(location, texture));
        return nova;
    }

    /**
     * Swaps bytes 0 and 2 and keeps alpha and green, so it is its own inverse. For example,
     * 0xFF112233 gives 0xFF332211.
     */
    private static int abgr(int cor) {
        return (cor & 0xFF00FF00) | ((cor & 0xFF) << 16) | (cor >> 16 & 0xFF);
    }

    private static MalhaPintadaGpu gpu(MalhaPintada pintada) {
        MalhaPintadaGpu gpu = NA_PLACA.get(pintada);
        if (gpu == null) {
            NA_PLACA.put(pintada, gpu = new MalhaPintadaGpu(pintada));
        }
        return gpu;
    }

    private static void soltarMalhas() {
        NA_PLACA.values().forEach(MalhaPintadaGpu::fechar);
        NA_PLACA.clear();
    }

    /**
     * Numa geração nova, solta as malhas e as tintas da anterior.
     */
    private static void emDia() {
        // The first draw after a reload releases every mesh and tint texture built for the
        // previous generation.
        if (daPlaca == geracao) {
            return;
        }
        daPlaca = geracao;
        soltarMalhas();
        for (Tinta tinta : TINTAS.values()) {
            net.minecraft.client.Minecraft.m_91087_().m_91097_().m_118513_(tinta.onde);
        }
        TINTAS.clear();
    }

    /**
     * @param longe a menor distância entre a câmera e a peça.
     */
    private record Pronta(PecaCena.Estado estado, Pintura pintura, MalhaPintadaGpu gpu, int nivel, Tinta tinta, double longe) {
    }

    /**
     * Desenha as peças com pintura e devolve o quadro sem elas. Se a cena não tem nenhuma peça
     * pintada, devolve o mesmo quadro.
     */
    static Quadro desenhar(RenderLevelStageEvent event, Quadro quadro) {
        boolean temPintura = false;
        for (PecaCena.Estado estado : quadro.pecas()) {
            temPintura |= Recursos.pintura(estado.peca().modelo().textura()) != null;
        }
        // Returns before emDia, so a scene without painted pieces touches no cache.
        if (!temPintura) {
            return quadro;
        }
        emDia();
        // Trimmed before this frame's pieces take their meshes and tints, so nothing drawn below is
        // released. Above 12 meshes all of them are released; tints leave least recently used first.
        if (NA_PLACA.size() > 12) {
            soltarMalhas();
        }
        while (TINTAS.size() > MAX_TINTAS) {
            var ultima = TINTAS.values().iterator();
            net.minecraft.client.Minecraft.m_91087_().m_91097_().m_118513_(ultima.next().onde);
            ultima.remove();
        }
        List<PecaCena.Estado> semPintura = new ArrayList<>();
        List<Pronta> prontas = new ArrayList<>();
        net.minecraft.world.phys.Vec3 camera = DiretorCliente.cena(event.getCamera().m_90583_());
        for (PecaCena.Estado estado : quadro.pecas()) {
            Peca peca = estado.peca().modelo();
            Pintura pintura = Recursos.pintura(peca.textura());
            MalhaPintada pintada = pintura == null ? null : Recursos.pintada(peca.geo(), peca.textura());
            // A piece with no paint, no quads or no loadable texture goes to semPintura, which the
            // returned frame still carries.
            Tinta tinta = pintada == null || pintada.quads() == 0 ? null : tinta(peca, estado.nucleo(), estado.borda());
            if (tinta == null) {
                semPintura.add(estado);
                continue;
            }
            // Written negated so NaN also fails. Such pieces are neither drawn here nor passed on.
            if (!(estado.alfa() > 0.004 && estado.escala() > 0.004)) {
                continue;
            }
            double distancia = distancia(estado, camera);
            int nivel = MalhaPintada.nivel(distancia, estado.escala(), TEXEL, DiretorCliente.economia());
            prontas.add(new Pronta(estado, pintura, gpu(pintada), nivel, tinta, distancia));
        }
        if (!prontas.isEmpty()) {
            /* De longe para perto. */
            prontas.sort(java.util.Comparator.comparingDouble(Pronta::longe).reversed());
            if (DiretorShaders.pintada != null) {
                comShader(event, quadro, prontas);
            } else {
                /* Sem o shader: o caminho antigo, peça a peça. */
                for (Pronta pronta : prontas) {
                    reserva(event, pronta);
                }
            }
        }
        // Same frame with only the pieces list replaced by those left undrawn.
        return new Quadro(quadro.t(), quadro.tc(), quadro.camera(), quadro.tela(), quadro.mundo(),
                semPintura, quadro.energia(), quadro.corpo());
    }

    /**
     * A menor distância entre a câmera e a raiz da peça ou um ponto da espinha dela.
     */
    private static double distancia(PecaCena.Estado estado, net.minecraft.world.phys.Vec3 camera) {
        double menor = estado.pos().m_82554_(camera);
        if (estado.espinha() != null) {
            for (net.minecraft.world.phys.Vec3 ponto : estado.espinha()) {
                menor = Math.min(menor, ponto.m_82554_(camera));
            }
        }
        return menor;
    }

    /** A matriz de vista da cena: a origem da cena em relação à câmera e a rotação pela direção da cena. */
    private static Matrix4f vista(RenderLevelStageEvent event) {
        net.minecraft.world.phys.Vec3 origem = DiretorCliente.mundo(net.minecraft.world.phys.Vec3.f_82478_)
                .m_82546_(event.getCamera().m_90583_());
        net.minecraft.world.phys.Vec3 direcao = DiretorCliente.direcao(new net.minecraft.world.phys.Vec3(1, 0, 0));
        // The JOML constructor takes columns, so scene x maps to (direcao.x, 0, direcao.z). For
        // example, direcao (0, 0, 1) turns scene x into world z. The y component is ignored.
        return new Matrix4f(event.getPoseStack().m_85850_().m_252922_())
                .translate((float) origem.f_82479_, (float) origem.f_82480_, (float) origem.f_82481_)
                .mul(new Matrix4f(
                        (float) direcao.f_82479_, 0, (float) direcao.f_82481_, 0,
                        0, 1, 0, 0,
                        (float) -direcao.f_82481_, 0, (float) direcao.f_82479_, 0,
                        0, 0, 0, 1));
    }

    /**
     * Desenha pelo shader {@code diretor_pintada}: a peça opaca, o vidro nas duas faces e as
     * cascas da aura.
     */
    private static void comShader(RenderLevelStageEvent event, Quadro quadro, List<Pronta> prontas) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        try (var escopo = new com.dragonminez.client.render.util.ScopedRenderState()) {
            ShaderInstance shader = com.dragonminez.champions.client.ChampionsBlend.prime(() -> DiretorShaders.pintada);
            shader.m_173356_("ModelViewMat").m_5679_(vista(event));
            shader.m_173356_("ProjMat").m_5679_(event.getProjectionMatrix());
            float[] sombra = DiretorTela.sombra;
            shader.m_173356_("Sombra").m_5805_(sombra[0], sombra[1], sombra[2], sombra[3]);
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            com.mojang.blaze3d.vertex.BufferUploader.m_166835_();
            float tempo = (float) (quadro.tc() / 20.0);
            for (Pronta pronta : prontas) {
                PecaCena.Estado estado = pronta.estado;
                pronta.gpu.posar(PosePeca.matrizes(estado), pronta.nivel);
                pronta.gpu.enviar(pronta.nivel);
                shader.m_173350_("Sampler0", pronta.tinta.textura.m_117963_());
                cor(shader, "Nucleo", estado.nucleo());
                cor(shader, "Borda", estado.borda());
                shader.m_173356_("Luz").m_7971_(luz(mc, estado, pronta.pintura.breu), estado.luz() ? 1f : 0f);
                // Reset because the aura loop of the previous piece leaves Infla inflated.
                shader.m_173356_("Infla").m_5985_(0f);
                // The last value selects the pass: 0 opaque here, 2 glass, 1 aura shell.
                shader.m_173356_("Estado").m_5805_((float) estado.alfa(), (float) estado.brilho(), tempo, 0f);
                // Set per piece because the glass and aura passes of the previous piece leave
                // blending and culling on and depth writes off.
                RenderSystem.disableBlend();
                RenderSystem.disableCull();
                RenderSystem.depthMask(true);
                pronta.gpu.desenhar(shader, pronta.nivel);

                /* O vidro: as faces de trás primeiro, depois as da frente. */
                if (pronta.pintura.vidro) {
                    RenderSystem.enableBlend();
                    // Premultiplied-alpha blending. Depth writes stay off so both glass faces and
                    // later pieces still show.
                    RenderSystem.blendFunc(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
                    RenderSystem.enableCull();
                    RenderSystem.depthMask(false);
                    shader.m_173356_("Estado").m_5805_((float) estado.alfa(), (float) estado.brilho(), tempo, 2f);
                    for (int face : new int[]{GL11.GL_FRONT, GL11.GL_BACK}) {
                        GL11.glCullFace(face);
                        pronta.gpu.desenhar(shader, pronta.nivel);
                    }
                }

                /* A casca da aura, de fora para dentro, só com as faces de trás. */
                double intensidade = pronta.pintura.aura * (estado.luz() ? 1.0 : estado.halo());
                if (!(intensidade <= 0.004) && !(pronta.pintura.casca <= 0)) {
                    RenderSystem.enableBlend();
                    RenderSystem.blendFunc(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_COLOR);
                    RenderSystem.enableCull();
                    GL11.glCullFace(GL11.GL_FRONT);
                    RenderSystem.depthMask(false);
                    for (float[] c : CASCAS) {
                        // Example: casca 1, outer scale 2.3 and escala 16 give 2.3, pulsing by 10%
                        // between 2.07 and 2.53.
                        shader.m_173356_("Infla").m_5985_((float) (pronta.pintura.casca * c[0] * estado.escala() / 16.0 * (1.0 + 0.1 * Math.sin(tempo * 4.0F))));
                        shader.m_173356_("Estado").m_5805_((float) (estado.alfa() * intensidade * c[1]), (float) estado.brilho(), tempo, 1f);
                        // Shells use at most the level in their third column, so the outer shell
                        // always draws at level 0.
                        pronta.gpu.desenhar(shader, Math.min(pronta.nivel, (int) c[2]));
                    }
                    // Puts the cull face back to the default after the shells culled front faces.
                    GL11.glCullFace(GL11.GL_BACK);
                }
            }
        } finally {
            // Runs even when a draw throws, so depth writes are never left off.
            RenderSystem.depthMask(true);
            com.mojang.blaze3d.vertex.BufferUploader.m_166835_();
            com.dragonminez.champions.client.ChampionsBlend.restoreVanillaCache();
        }
    }

    private static void cor(ShaderInstance shader, String nome, int rgb) {
        // Example: 0xFF8000 gives (1, 0.502, 0).
        shader.m_173356_(nome).m_5889_(((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f);
    }

    /**
     * A luz do mundo no ponto da peça, a maior entre a do bloco e a do céu, com o {@code breu} do
     * papel como mínimo.
     */
    private static float luz(net.minecraft.client.Minecraft mc, PecaCena.Estado estado, double breu) {
        // Without a level there is no light to sample, so the piece is fully lit.
        if (mc.f_91073_ == null) {
            return 1f;
        }
        int pacote = LevelRenderer.m_109541_(mc.f_91073_, net.minecraft.core.BlockPos.m_274446_(DiretorCliente.mundo(estado.pos())));
        float bloco = LightTexture.m_109883_(pacote) / 15f;
        float ceu = LightTexture.m_109894_(pacote) / 15f * mc.f_91073_.m_104805_(1f);
        // Light is clamped to 0–1 and breu acts as the floor. For example, breu 0.2 and light 0.5
        // give 0.6.
        return (float) (breu + (1.0 - breu) * Math.max(0f, Math.min(1f, Math.max(bloco, ceu))));
    }

    /**
     * O caminho sem shader: a malha posada enviada pelo buffer do jogo, com sombreado plano por
     * face.
     */
    private static void reserva(RenderLevelStageEvent event, Pronta pronta) {
        MalhaPintada malha = pronta.gpu.malha;
        float[] vertices = pronta.gpu.posar(PosePeca.matrizes(pronta.estado), pronta.nivel);
        Matrix4f matriz = vista(event);
        // Reused for every quad to avoid allocating per vertex.
        org.joml.Vector3f[] cantos = {new org.joml.Vector3f(), new org.joml.Vector3f(), new org.joml.Vector3f(), new org.joml.Vector3f()};
        // Every vertex gets the view's up direction as its normal. The face shading is baked into
        // the colour instead.
        org.joml.Vector3f cima = matriz.transformDirection(new org.joml.Vector3f(0f, 1f, 0f));
        org.joml.Vector3f sol = new org.joml.Vector3f(0.35f, 0.9f, 0.45f).normalize();
        org.joml.Vector3f normal = new org.joml.Vector3f();
        org.joml.Vector3f aux = new org.joml.Vector3f();
        MultiBufferSource.BufferSource source = net.minecraft.client.Minecraft.m_91087_().m_91269_().m_110104_();
        net.minecraft.client.renderer.RenderType type = pronta.estado.alfa() > 0.99
                ? net.minecraft.client.renderer.RenderType.m_110458_(pronta.tinta.onde)
                : net.minecraft.client.renderer.RenderType.m_110473_(pronta.tinta.onde);
        com.mojang.blaze3d.platform.Lighting.m_252756_(event.getPoseStack().m_85850_().m_252922_());
        float brilho = luz(net.minecraft.client.Minecraft.m_91087_(), pronta.estado, pronta.pintura.breu);
        com.mojang.blaze3d.vertex.VertexConsumer consumer = source.m_6299_(type);
        int quads = malha.quads(pronta.nivel);
        for (int q = 0; q < quads; q++) {
            for (int c = 0; c < 4; c++) {
                // The posed array holds 6 floats per vertex, and the first three are the position.
                int idx = malha.ponto[q * 4 + c] * 6;
                matriz.transformPosition(cantos[c].set(vertices[idx], vertices[idx + 1], vertices[idx + 2]));
            }
            /* Quad degenerado, sem normal, fica com a luz cheia. */
            normal.set(cantos[2]).sub(cantos[0]).cross(aux.set(cantos[3]).sub(cantos[1]));
            // Maps the dot product from -1..1 to 0..1. For example, a face turned straight at the
            // sun gets 1.
            float cos = normal.lengthSquared() < 1e-14f ? 1f : normal.normalize().dot(sol) * 0.5f + 0.5f;
            // Three flat bands: above 0.72 full light, above 0.46 times 0.87, otherwise times
            // 0.74.
            float iluminacao = brilho * (cos > 0.72f ? 1f : cos > 0.46f ? 0.87f : 0.74f);
            for (int c = 0; c < 4; c++) {
                consumer.m_5954_(cantos[c].x, cantos[c].y, cantos[c].z, iluminacao, iluminacao, iluminacao,
                        (float) pronta.estado.alfa(),
                        malha.uv[(q * 4 + c) * 2], malha.uv[(q * 4 + c) * 2 + 1],
                        OverlayTexture.f_118083_, 15728880, cima.x, cima.y, cima.z);
            }
        }
        // Flushes this render type at once, so each piece is drawn in the far-to-near order.
        source.m_109912_(type);
    }
}
