package com.dragonminez.champions.divino.visual.marca;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.rede.PacoteVisivel;
import com.dragonminez.champions.divino.visual.cliente.DivinoClienteOpcoes;
import com.dragonminez.champions.divino.visual.cliente.VisualJogador;
import com.dragonminez.champions.divino.visual.cliente.VisualRecursos;
import com.dragonminez.champions.divino.visual.logica.CorpoHdCampo;
import com.dragonminez.champions.divino.visual.logica.CorpoHdConta;
import com.dragonminez.champions.divino.visual.logica.CorpoHdDef;
import com.dragonminez.champions.divino.visual.logica.CorpoHdOlho;
import com.dragonminez.champions.divino.visual.logica.VisualArquivos;
import com.dragonminez.champions.multidao.client.MultidaoCobertura;
import com.dragonminez.champions.multidao.client.MultidaoPose;
import com.dragonminez.client.render.util.IrisCompat;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.io.Reader;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A CAMADA HD do corpo, por cima das marcas em texel. Com o programa {@code divino_corpo_hd}
 * carregado e sem shader pack, cada vaga tem o seu {@link RenderType} que recebe o estado por
 * uniformes. Sem ele, a camada é uma TEXTURA ASSADA fora do fio de jogo e guardada numa reserva
 * LRU ({@link CorpoHdAssados}).
 */
public final class CorpoHdCamada {

    /** Gancho dos recursos da camada. */
    public static final String GANCHO = "formasHd";

    /** Capacidade da reserva de assados. */
    public static final int ASSADOS_MAX = 24;

    /** A resolução fixa dos assados. */
    public static final int ASSADO_RES = 512;

    /** Número fixo de vagas de corpo, por id do jogador. */
    public static final int VAGAS_MAX = 64;

    /** O shader da camada, ou {@code null} se não carregou. */
    @Nullable static volatile ShaderInstance SHADER;

    /** Sem assado mostrado. */
    private static final long SEM_ASSADO = -1L;

    private CorpoHdCamada() {}

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Shaders {
        private Shaders() {}

        @SubscribeEvent
        public static void registrarCorpoHd(RegisterShadersEvent evento) {
            try {
                evento.registerShader(new ShaderInstance(evento.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("dragonminez", "divino_corpo_hd"),
                        DefaultVertexFormat.f_85812_), programa -> SHADER = programa);
            } catch (Exception | LinkageError erro) {
                // With SHADER null, usaPrograma is false and the layer uses the baked reserve.
                SHADER = null;
                LogUtil.error(Env.CLIENT, "Visual divino: o programa divino_corpo_hd não carregou (a camada HD fica na reserva assada): {}",
                        erro.toString());
            }
        }
    }

    /** A camada de uma raça, carregada no cliente: a definição, o campo gerado e as imagens do olho. */
    public static final class Raca {

        final RacaDivina raca;
        final CorpoHdDef def;
        /** O campo registado como textura. */
        final ResourceLocation campoRl;
        /** O campo em memória — só sem programa, para os assados não o voltarem a gerar. */
        @Nullable int[] campo;
        /** A resolução do campo. */
        final int n;
        /** As duas imagens do olho ({@link CorpoHdOlho}), já registadas. */
        ResourceLocation olhoFechado;
        ResourceLocation olhoAberto;

        Raca(RacaDivina raca, CorpoHdDef def, ResourceLocation campoRl, @Nullable int[] campo, int n) {
            this.raca = raca;
            this.def = def;
            this.campoRl = campoRl;
            this.campo = campo;
            this.n = n;
        }

        /** A camada desenha-se? A definição pede-a E o campo foi registado. */
        public boolean desenha() {
            return this.def.desenha() && this.campoRl != null;
        }
    }

    /** Uma vaga: dono, quadro em que foi vista, o estado, o último PEDIDO (objeto estável) e o
     * assado mostrado. */
    private static final class Vaga {
        final CorpoHdConta.Estado estado = new CorpoHdConta.Estado();
        int dono = Integer.MIN_VALUE;
        long visto;
        @Nullable MarcasCamada.Pedido cheio;
        /** O {@link RenderType} do PROGRAMA desta vaga; {@code null} no caminho assado. */
        @Nullable RenderType tipo;
        /** A raça para a qual o estado foi preparado. */
        @Nullable Raca raca;
        /** A chave do último assado mostrado ({@link #SEM_ASSADO} = nenhum). */
        long assadoMostrado = SEM_ASSADO;
    }

    /** Um assado registado e o seu {@link RenderType}. */
    private record Assado(ResourceLocation rl, RenderType tipo) {}

    /** O resultado de um assado feito fora do fio de jogo: a imagem, a máscara de cobertura e,
     * se foi gerado lá, o campo. */
    private record Pronto(NativeImage img, byte[][] mascara, @Nullable int[] campo) {}

    /** O assado em curso: a raça, a chave e o trabalho. */
    private record Assando(Raca raca, long chave, CompletableFuture<Pronto> trabalho) {}

    private static final CorpoHdAssados<Assado> ASSADOS = new CorpoHdAssados<>(ASSADOS_MAX);
    @Nullable private static Assando assando;
    /** Sufixo do nome da próxima textura assada. */
    private static int proximoAssado;
    /** Depois de uma falha, não se pede novo assado antes deste quadro. */
    private static long assadaEsperaAte = Long.MIN_VALUE;

    /** O suave de cada jogador e o último quadro em que foi visto. */
    private static final class Corpo {
        final CorpoHdConta.Suave suave = new CorpoHdConta.Suave();
        long visto;
    }

    /** Marca de raça sem camada (ou cuja carga falhou). */
    private static final Object NADA = new Object();

    /** Por ordinal da raça: {@code null} (por carregar), {@link #NADA} ou {@link Raca}. */
    private static final Object[] RACAS = new Object[RacaDivina.values().length];
    /** Vagas fixas. */
    private static final Vaga[] VAGAS = new Vaga[VAGAS_MAX];
    /** O corpo de cada jogador, por id de entidade. */
    private static final Int2ObjectOpenHashMap<Corpo> CORPOS = new Int2ObjectOpenHashMap<>();
    private static int versaoVista = -1;
    private static long ultimaPoda;

    private static boolean avisou;
    private static boolean avisouAssado;

    /** A camada da raça, carregada e memoizada; uma nova versão dos recursos solta tudo.
     * {@code null} = a raça não tem camada. */
    @Nullable
    public static Raca raca(RacaDivina raca) {
        int versao = VisualRecursos.versao();
        if (versao != versaoVista) {
            // Releases everything before taking the new version. Because versaoVista starts at -1,
            // the first call also runs soltar.
            soltar();
            versaoVista = versao;
        }
        Object entrada = RACAS[raca.ordinal()];
        // NADA is memoized too, so a race without a layer, or one that failed to load, is not read
        // again until the resource version changes.
        if (entrada == null) RACAS[raca.ordinal()] = entrada = carregar(raca);
        return entrada instanceof Raca r ? r : null;
    }

    /** Lê o {@code corpo_hd} da raça, valida-o, gera o campo e regista as texturas. */
    private static Object carregar(RacaDivina raca) {
        try {
            ResourceLocation arquivo = ResourceLocation.fromNamespaceAndPath("dragonminez",
                    VisualArquivos.caminho(raca.id, "corpo_hd"));
            Optional<Resource> recurso = Minecraft.m_91087_().m_91098_().m_213713_(arquivo);
            if (recurso.isEmpty()) return NADA;
            CorpoHdDef definicao;
            try (Reader leitor = recurso.get().m_215508_()) {
                definicao = CorpoHdDef.ler(VisualArquivos.objeto(leitor, arquivo.toString()));
            }
            if (!definicao.vale()) return NADA;
            List<?> problemas = definicao.validar(raca.id);
            if (!problemas.isEmpty()) {
                LogUtil.error(Env.CLIENT, "Visual divino: a camada HD de {} é inválida (ficam as marcas em texel): {}", raca.id, problemas);
                return NADA;
            }
            // With a null campoRl, desenha() is false, but the definition is still kept.
            if (!definicao.desenha()) return new Raca(raca, definicao, null, null, 0);
            int n = definicao.resolucao;
            int[] campo = CorpoHdCampo.gerar(definicao, n);
            ResourceLocation campoRl = registrar("divino_hd/" + raca.id + "_campo", campo, n, false);
            // The field stays in memory only for the baked path.
            Raca arte = new Raca(raca, definicao, campoRl, usaPrograma() ? null : campo, n);
            if (definicao.olho != null) {
                int nOlho = 256;
                arte.olhoFechado = registrar("divino_hd/" + raca.id + "_rosto0", CorpoHdOlho.assar(definicao.olho, 0.0, nOlho), nOlho, true);
                arte.olhoAberto = registrar("divino_hd/" + raca.id + "_rosto1", CorpoHdOlho.assar(definicao.olho, 1.0, nOlho), nOlho, true);
            }
            return arte;
        } catch (Exception | LinkageError erro) {
            falhou(erro);
            return NADA;
        }
    }

    /** Regista os píxeis ARGB como textura dinâmica. */
    private static ResourceLocation registrar(String caminho, int[] pixels, int n, boolean lisa) {
        NativeImage img = new NativeImage(n, n, false);
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                // Pixels are row-major, so the array needs at least n*n entries.
                img.m_84988_(x, y, abgr(pixels[y * n + x]));
            }
        }
        ResourceLocation rl = ResourceLocation.fromNamespaceAndPath("dragonminez", caminho);
        Minecraft.m_91087_().m_91097_().m_118495_(rl, lisa ? new TexturaLisa(img) : new DynamicTexture(img));
        return rl;
    }

    /** ARGB → ABGR (o {@link NativeImage} arruma ABGR). */
    private static int abgr(int argb) {
        // Swaps the red and blue bytes and keeps alpha and green. For example, 0xFF112233 becomes
        // 0xFF332211.
        return (argb & 0xFF000000) | ((argb & 0xFF) << 16) | (argb & 0x00FF00) | ((argb >> 16) & 0xFF);
    }

    /** Textura que força sempre o filtro com desfoque e sem mipmap (as imagens do olho). */
    private static final class TexturaLisa extends DynamicTexture {
        TexturaLisa(NativeImage imagem) {
            super(imagem);
        }

        @Override
        public void m_117960_(boolean blur, boolean aMipMap) {
            // Ignores the caller's arguments: always blur, never mipmap.
            super.m_117960_(true, false);
        }
    }

    /** Solta as texturas das raças, os assados e o assado em curso, esquece os render types e
     * reinicia o que cada vaga guardava da camada. */
    private static void soltar() {
        TextureManager gerente = Minecraft.m_91087_().m_91097_();
        for (int i = 0; i < RACAS.length; i++) {
            if (RACAS[i] instanceof Raca arte) {
                for (ResourceLocation rl : new ResourceLocation[] {
                        arte.campoRl, arte.olhoFechado, arte.olhoAberto }) {
                    if (rl != null) {
                        try {
                            gerente.m_118513_(rl);
                        } catch (RuntimeException ignorado) {
                            // a textura pode já ter sido soltada
                        }
                        MultidaoCobertura.esquecer(rl);
                    }
                }
            }
            RACAS[i] = null;
        }
        ASSADOS.limpar(CorpoHdCamada::soltarAssado);
        abandonarAssada();
        CorpoHdRenderTypes.esquecer();
        for (Vaga vaga : VAGAS) {
            if (vaga != null) {
                vaga.cheio = null;
                vaga.tipo = null;
                vaga.raca = null;
                vaga.assadoMostrado = SEM_ASSADO;
            }
        }
    }

    /** Larga o assado em curso; quando terminar, a sua imagem é fechada. */
    private static void abandonarAssada() {
        Assando largado = assando;
        assando = null;
        if (largado != null) {
            // The job keeps running. Its image is closed once it finishes, and a failed job gives
            // no image.
            largado.trabalho().whenComplete((pronto, erro) -> {
                if (pronto != null) pronto.img().close();
            });
        }
    }

    /** Liberta a textura e o render type de um assado largado. */
    private static void soltarAssado(Assado assado) {
        try {
            Minecraft.m_91087_().m_91097_().m_118513_(assado.rl());
        } catch (RuntimeException ignorado) {
            // a textura pode já ter sido soltada
        }
        MultidaoCobertura.esquecer(assado.rl());
        CorpoHdRenderTypes.soltarAssado(assado.rl());
    }

    /** O PEDIDO desta camada para este jogador, ou {@code null} se não há vaga, a raça não desenha
     * ou o primeiro assado ainda não chegou. */
    @Nullable
    static MarcasCamada.Pedido pedir(AbstractClientPlayer jogador, Raca arte, float alfa, long agora) {
        if (!arte.desenha()) return null;
        int id = jogador.m_19879_();
        Vaga vaga = vaga(id, agora);
        if (vaga == null) return null;
        Corpo corpo = CORPOS.get(id);
        if (corpo == null) {
            corpo = new Corpo();
            CORPOS.put(id, corpo);
        }
        corpo.visto = agora;
        podar(agora);
        PacoteVisivel estado = VisualJogador.estado(id);
        boolean regenSentida = DivinoClienteOpcoes.auraReagePassiva();
        CorpoHdConta.Estado alvo = vaga.estado;
        // Compared by identity. soltar sets vaga.raca to null, so after a reload the constants are
        // prepared again.
        if (vaga.raca != arte) {
            // Raça nova: prepara as constantes dela e esquece o que a vaga guardava.
            CorpoHdConta.constantes(arte.def, alvo);
            vaga.raca = arte;
            vaga.tipo = null;
            vaga.cheio = null;
            vaga.assadoMostrado = SEM_ASSADO;
        }
        corpo.suave.passo(arte.def, estado != null ? estado.valores() : null, regenSentida, agora, alvo);

        // The reserve and the bake timing use this frame counter, not agora.
        long quadro = MultidaoPose.quadroAtual();
        RenderType corpoTipo;
        if (usaPrograma()) {
            // Built once per slot. The uniform callback reads vaga.estado when it draws, so it
            // always sends the latest step.
            if (vaga.tipo == null) {
                vaga.tipo = CorpoHdRenderTypes.programa(arte.campoRl, indice(vaga), () -> SHADER,
                        () -> enviar(RenderSystem.getShader(), vaga.estado, arte.n));
                vaga.cheio = null;
            }
            corpoTipo = vaga.tipo;
            // Com o programa, o campo em memória e os assados deixam de ser precisos.
            arte.campo = null;
            if (ASSADOS.tamanho() > 0) {
                // Releases only bakes not used in this frame or the previous one.
                ASSADOS.soltarSemUso(quadro, CorpoHdCamada::soltarAssado);
            }
            if (assando != null) abandonarAssada();
        } else {
            corpoTipo = assado(arte, alvo, vaga, quadro);
            vaga.tipo = null;
            if (corpoTipo == null) return null; // o primeiro assado ainda não chegou
        }

        // O rosto: aberto ou fechado conforme a definição; sem olho, o pedido só leva o corpo.
        ResourceLocation rosto = arte.olhoFechado == null ? null
                : arte.def.olhoAberto(regenSentida && estado != null ? estado.valores() : null)
                        ? arte.olhoAberto : arte.olhoFechado;
        if (rosto != null) {
            // With a face, alpha is capped below 1. The same Pedido object is returned while body,
            // face and exact alpha stay the same.
            float alfaMin = Math.min(alfa, 0.999f);
            if (vaga.cheio == null || vaga.cheio.corpo() != corpoTipo
                    || vaga.cheio.rosto() != rosto || vaga.cheio.alfa() != alfaMin) {
                vaga.cheio = new MarcasCamada.Pedido(corpoTipo, rosto, alfaMin);
            }
            return vaga.cheio;
        }
        // Without a face, any alpha from 0.999 up shares one reused Pedido with alpha 1. Lower
        // alphas get a new object on every call.
        if (alfa >= 0.999f) {
            if (vaga.cheio == null || vaga.cheio.corpo() != corpoTipo || vaga.cheio.rosto() != null) {
                vaga.cheio = new MarcasCamada.Pedido(corpoTipo, null, 1F);
            }
            return vaga.cheio;
        }
        return new MarcasCamada.Pedido(corpoTipo, null, alfa);
    }

    /** O programa vale agora? Só se carregou e não há shader pack em uso. */
    static boolean usaPrograma() {
        if (SHADER == null) return false;
        try {
            return !IrisCompat.isShaderPackInUse();
        } catch (RuntimeException | LinkageError erro) {
            // If the shader pack check itself fails, no pack is assumed and the program is used.
            return true;
        }
    }

    /** O índice da vaga na tabela. */
    private static int indice(Vaga vaga) {
        for (int i = 0; i < VAGAS.length; i++) {
            if (VAGAS[i] == vaga) return i;
        }
        // Not reached for slots taken from VAGAS.
        return 0;
    }

    /** A vaga do jogador: a sua, uma livre, ou a primeira não vista há mais de 1000 quadros.
     * {@code null} se não há nenhuma. */
    @Nullable
    private static Vaga vaga(int id, long agora) {
        Vaga apeada = null;
        for (int i = 0; i < VAGAS.length; i++) {
            Vaga vaga = VAGAS[i];
            if (vaga == null) {
                // Only the first empty position gets a new Vaga. The loop keeps going so it can
                // still find the player's own slot.
                if (apeada == null) VAGAS[i] = apeada = new Vaga();
                continue;
            }
            if (vaga.dono == id) {
                vaga.visto = agora;
                return vaga;
            }
            // The first free or stale slot in table order wins. A stale slot has not been seen for
            // more than 1000 frames.
            if (apeada == null && agora - vaga.visto > 1000L) apeada = vaga;
        }
        if (apeada == null) return null;
        apeada.dono = id;
        apeada.visto = agora;
        // raca, tipo and estado stay. pedir prepares them again only when the race differs.
        apeada.assadoMostrado = SEM_ASSADO; // um jogador novo não vê o assado do de antes
        return apeada;
    }

    /** A cada 2000 quadros no máximo, esquece os corpos não vistos há mais de 5000. */
    private static void podar(long agora) {
        // ultimaPoda starts at 0, so the first prune runs as soon as agora reaches 2000.
        if (agora - ultimaPoda < 2000L) return;
        ultimaPoda = agora;
        // Only the smoothing is lost. pedir creates a fresh Corpo the next time the player is
        // seen.
        CORPOS.int2ObjectEntrySet().removeIf((entrada -> agora - entrada.getValue().visto > 5000L));
    }

    /** Sobe o estado para os uniformes do shader. */
    static void enviar(@Nullable ShaderInstance shader, CorpoHdConta.Estado estado, int n) {
        if (shader == null) return;
        shader.m_173356_("HdNivel").m_5805_(estado.nivel[0], estado.nivel[1], estado.nivel[2], estado.nivel[3]);
        shader.m_173356_("HdForca").m_5805_(estado.forca[0], estado.forca[1], estado.forca[2], estado.forca[3]);
        shader.m_173356_("HdSeg").m_5805_(estado.seg[0], estado.seg[1], estado.seg[2], estado.seg[3]);
        shader.m_173356_("HdPulso").m_5805_(estado.pulso[0], estado.pulso[1], estado.pulso[2], estado.pulso[3]);
        // The colors come packed three floats per color, 12 in all, with alpha fixed at 1.
        shader.m_173356_("HdCor0").m_5805_(estado.cor[0], estado.cor[1], estado.cor[2], 1f);
        shader.m_173356_("HdCor1").m_5805_(estado.cor[3], estado.cor[4], estado.cor[5], 1f);
        shader.m_173356_("HdCor2").m_5805_(estado.cor[6], estado.cor[7], estado.cor[8], 1f);
        shader.m_173356_("HdCor3").m_5805_(estado.cor[9], estado.cor[10], estado.cor[11], 1f);
        shader.m_173356_("HdApagada").m_5805_(estado.apagada[0], estado.apagada[1], estado.apagada[2], estado.apagada[3]);
        shader.m_173356_("HdClara").m_5805_(estado.clara[0], estado.clara[1], estado.clara[2], 1f);
        // The field resolution goes in the fourth component.
        shader.m_173356_("HdTempo").m_5805_(estado.tempo, estado.onda, estado.falha, n);
        shader.m_173356_("HdFalhaCor").m_5805_(estado.corFalha[0], estado.corFalha[1], estado.corFalha[2], 1f);
        shader.m_173356_("HdNucleo0").m_5805_(estado.nucleo0[0], estado.nucleo0[1], estado.nucleo0[2], estado.nucleo0[3]);
        shader.m_173356_("HdNucleo1").m_5805_(estado.nucleo1[0], estado.nucleo1[1], estado.nucleo1[2], estado.nucleo1[3]);
        shader.m_173356_("HdNucleoGiro").m_5805_(estado.giro0, estado.giro1, estado.grupoNucleo0, estado.grupoNucleo1);
    }

    /** O {@link RenderType} do assado para este estado, o último mostrado pela vaga enquanto o
     * novo não chega, ou {@code null}. */
    @Nullable
    private static RenderType assado(Raca arte, CorpoHdConta.Estado estado, Vaga vaga, long agora) {
        // Collects any finished bake first, so a result that just arrived can serve this same
        // frame.
        terminarAssada(agora);
        long chaveAssada = chaveAssada(arte, estado);
        Assado pronto = ASSADOS.usar(chaveAssada, agora);
        if (pronto != null) {
            vaga.assadoMostrado = chaveAssada;
            return pronto.tipo();
        }
        pedirAssada(arte, estado, chaveAssada, agora);
        // While the new bake is pending, the slot keeps showing its previous bake. usar also marks
        // it recent, so trimming will not release it meanwhile.
        pronto = vaga.assadoMostrado == SEM_ASSADO ? null : ASSADOS.usar(vaga.assadoMostrado, agora);
        // The previous bake was already released, so there is nothing to show.
        if (pronto == null) vaga.assadoMostrado = SEM_ASSADO;
        return pronto == null ? null : pronto.tipo();
    }

    /** A chave do assado: a chave do estado combinada com o ordinal da raça. */
    static long chaveAssada(Raca arte, CorpoHdConta.Estado s) {
        // Spreads state keys so each race gets its own key. With 5 races, state key 7 and ordinal
        // 2 give 7*5+2 = 37.
        return CorpoHdConta.chaveAssada(s) * RacaDivina.values().length + arte.raca.ordinal();
    }

    /** Começa um assado em segundo plano, se nenhum está em curso e a espera após falha passou. */
    private static void pedirAssada(Raca arte, CorpoHdConta.Estado estado, long chaveAssada, long agora) {
        // Only one bake runs at a time, and a request is refused while the wait after a failure
        // lasts.
        if (assando != null || agora < assadaEsperaAte) return;
        CorpoHdConta.Estado paraAssar = CorpoHdConta.paraAssar(arte.def, estado);
        // These are copied into locals, so the worker uses the values from request time even if
        // arte.campo is cleared later.
        CorpoHdDef definicao = arte.def;
        int[] campo = arte.campo;
        int n = arte.n;
        assando = new Assando(arte, chaveAssada,
                CompletableFuture.supplyAsync(() -> assar(definicao, campo, n, paraAssar), Util.m_183991_()));
    }

    /** O assado no trabalhador, sem GL: gera o campo se faltar, assa a imagem e a máscara. */
    private static Pronto assar(CorpoHdDef definicao, @Nullable int[] campo, int n, CorpoHdConta.Estado regrinha) {
        // campo is null when the race was loaded with the program active or its field was dropped.
        // It is then generated on the worker and returned in Pronto.
        int[] campoUsado = campo != null ? campo : CorpoHdCampo.gerar(definicao, n);
        int[] argb = CorpoHdConta.assar(campoUsado, n, ASSADO_RES, regrinha);
        NativeImage img = new NativeImage(ASSADO_RES, ASSADO_RES, false);
        byte[][] mascara = new byte[ASSADO_RES][ASSADO_RES];
        // A imagem é memória nativa: fecha-se se o preenchimento falhar.
        try {
            for (int y = 0; y < ASSADO_RES; y++) {
                for (int x = 0; x < ASSADO_RES; x++) {
                    int cor = argb[y * ASSADO_RES + x];
                    img.m_84988_(x, y, abgr(cor));
                    // The mask is 1 wherever the alpha byte (cor >>> 24) is nonzero.
                    mascara[y][x] = (byte) (cor >>> 24 != 0 ? 1 : 0);
                }
            }
        } catch (RuntimeException | Error sujou) {
            img.close();
            throw sujou;
        }
        return new Pronto(img, mascara, campo == null ? campoUsado : null);
    }

    /** Recolhe o assado terminado (no máximo um por quadro), regista a textura e põe-no na reserva. */
    private static void terminarAssada(long agora) {
        Assando aParte = assando;
        // At most one adoption per frame. If this frame already adopted one, the finished job
        // stays in assando and is picked up on a later frame.
        if (aParte == null || !aParte.trabalho().isDone() || !ASSADOS.podeSubir(agora)) return;
        assando = null;
        Pronto assado;
        try {
            // The job is already done, so getNow only returns its result. An exceptional
            // completion throws CompletionException, a RuntimeException, which is caught here.
            assado = aParte.trabalho().getNow(null);
        } catch (RuntimeException erro) {
            assado = null;
            assadaFalhou(erro);
        }
        // A failed bake blocks new requests for 200 frames. A request is still refused before the
        // wait ends.
        if (assado == null) { assadaEsperaAte = agora + 200L; return; }
        // A raça foi recarregada entretanto: o assado já não serve.
        if (RACAS[aParte.raca().raca.ordinal()] != aParte.raca()) { assado.img().close(); return; }
        // Keeps the field the worker generated, so the next bakes skip generating it. It is kept
        // only on the baked path, because the program path clears arte.campo.
        if (assado.campo() != null && !usaPrograma()) aParte.raca().campo = assado.campo(); // guarda o campo gerado para os próximos assados
        ResourceLocation rl = ResourceLocation.fromNamespaceAndPath("dragonminez",
                "divino_hd/" + aParte.raca().raca.id + "_assado_" + proximoAssado++);
        try {
            // The DynamicTexture takes the image. If registering fails, the image is still ours to
            // close.
            Minecraft.m_91087_().m_91097_().m_118495_(rl, new DynamicTexture(assado.img()));
        } catch (RuntimeException erro) {
            assado.img().close();
            assadaFalhou(erro);
            assadaEsperaAte = agora + 200L;
            return;
        }
        // The coverage mask is set before the entry enters the reserve under the key captured when
        // the bake was requested.
        MultidaoCobertura.mascaraPronta(rl, assado.mascara());
        ASSADOS.por(aParte.chave(), new Assado(rl, CorpoHdRenderTypes.assado(rl)),
                agora, CorpoHdCamada::soltarAssado);
        // Marks this frame as having adopted, so podeSubir stays false until the frame changes.
        ASSADOS.subiu(agora);
    }

    /** Avisa uma vez que um assado falhou. */
    private static void assadaFalhou(Throwable motivo) {
        if (avisouAssado) return;
        avisouAssado = true;
        LogUtil.error(Env.CLIENT, "Visual divino: o assado da camada HD (shader pack) falhou; tenta de novo em ~200 quadros: {}",
                String.valueOf(motivo));
    }

    /** Avisa uma vez que a camada falhou. */
    private static void falhou(Throwable motivo) {
        if (avisou) return;
        avisou = true;
        LogUtil.error(Env.CLIENT, "Visual divino: a camada HD falhou (ficam as marcas em texel): {}", String.valueOf(motivo));
    }

    /** Resumo do estado da camada. */
    public static String resumo() {
        int racas = 0;
        for (Object entrada : RACAS) {
            if (entrada instanceof Raca) racas++;
        }
        return "camada HD: " + racas + " raças, " + CORPOS.size() + " corpos, " + ASSADOS.tamanho() + "/"
                + ASSADOS.max() + " assados" + (assando != null ? " (1 assando)" : "") + ", programa "
                + (usaPrograma() ? "sim" : "não");
    }
}
