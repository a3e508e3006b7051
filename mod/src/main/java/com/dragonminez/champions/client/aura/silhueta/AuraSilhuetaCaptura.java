package com.dragonminez.champions.client.aura.silhueta;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.client.render.PortraitRenderContext;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.ModRenderTypes;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.DefaultedVertexConsumer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexMultiConsumer;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Captura os vértices dos jogadores durante o render do mundo para montar a máscara da silhueta.
 */
public final class AuraSilhuetaCaptura {

    /** Teto de figuras capturadas por quadro. */
    public static final int MAX = 8;
    /**
     * Teto de lotes com textura por figura. Acima disso o material cai no lote sem textura
     * correspondente.
     */
    static final int MAX_LOTES = 24;

    private AuraSilhuetaCaptura() {
    }

    /* ========================= Pool e materiais ========================= */

    private static final Captura[] POOL = new Captura[MAX];
    /**
     * This is the number of pool slots in use this frame. POOL[0..usadas) hold this frame's
     * captures, and later slots keep older Captura objects for reuse.
     */
    private static int usadas;

    /** Profundidade de suspensão: 0 = captura ativa, >0 = suspensa (aceita aninhamento). */
    private static int suspensa;

    /**
     * Chave de lote: a textura de origem do tipo (ou {@code null}) e as variantes de camada
     * ({@code polygon_offset_layering} e {@code view_offset_z_layering}).
     */
    record Material(@Nullable ResourceLocation textura, boolean decalque, boolean deslocaVista) {
        /**
         * The array is indexed with decalque in bit 0 and deslocaVista in bit 1, so dropping the
         * texture keeps both layer variants.
         */
        private static final Material[] SEM_TEXTURA = {
            new Material(null, false, false),
            new Material(null, true, false),
            new Material(null, false, true),
            new Material(null, true, true)
        };

        Material semTextura() {
            // For example, decalque false and deslocaVista true give index 2.
            return SEM_TEXTURA[(decalque ? 1 : 0) | (deslocaVista ? 2 : 0)];
        }

        Matrix4f modelView(Matrix4f original, Matrix4f scratch) {
            // The scaled copy goes into scratch, so the caller's matrix is never modified. Without
            // the view offset, the original itself is returned.
            return deslocaVista ? scratch.set(original).scale(0.99975586f) : original;
        }
    }

    /* ========================= Captura de uma figura ========================= */

    /** Estado de captura de uma figura no quadro atual. */
    public static final class Captura {
        /** O jogador capturado; {@code null} quando o corpo não é jogador. */
        AbstractClientPlayer jogador;
        int entidade;
        /** O corpo capturado (jogador ou outra entidade). */
        Entity corpo;
        /** O ator de cena desta captura; {@code null} no mundo. */
        @Nullable AuraSilhuetaCena.Corpo cena;
        /** Altura pedida por quem envolveu o corpo; 0 usa a altura da caixa do corpo. */
        float altura;
        AuraSilhueta.Estado estado;

        final Matrix4f pose = new Matrix4f();        // pose recebida na entrada
        final Matrix4f mv = new Matrix4f();          // model-view do RenderSystem na entrada
        final Matrix4f proj = new Matrix4f();        // projeção do RenderSystem na entrada

        Vec3 origem = Vec3.f_82478_;                 // posição interpolada do jogador
        float parcial;
        boolean aberta;
        boolean temVertices;                         // algum vértice foi gravado
        boolean desenha;

        /** Caixa dos vértices capturados, acumulada vértice a vértice. */
        float minX, minY, minZ, maxX, maxY, maxZ;

        /** Lotes com textura reaproveitados entre quadros. */
        final List<BufferBuilder> livres = new ArrayList<>();
        /** Lotes com textura em uso neste quadro, um por material. */
        final Map<Material, BufferBuilder> porTextura = new LinkedHashMap<>();
        /** Lotes sem textura, um por variante de camada. */
        final Map<Material, BufferBuilder> semTextura = new LinkedHashMap<>(4);
        /**
         * There is one Fonte per Captura, reused across frames. Its delegate is replaced on every
         * envolver call.
         */
        final Fonte fonte = new Fonte(this);
        /** Um consumidor por lote. */
        final Map<BufferBuilder, Consumidor> consumidores = new IdentityHashMap<>();
        AuraSilhuetaRender.Anatomia anatomia;
        /** Lista reaproveitada por {@link #lotes()}. */
        private final List<Map.Entry<Material, BufferBuilder>> lotesDoQuadro = new ArrayList<>();

        Consumidor consumidor(Material material) {
            var buffer = lote(material);
            var existente = consumidores.get(buffer);
            if (existente == null) {
                consumidores.put(buffer, existente = new Consumidor(this, buffer));
            }
            return existente;
        }

        void comecar(Entity p, AuraSilhueta.Estado e, Matrix4f entrada, float partial, float altura) {
            this.jogador = p instanceof AbstractClientPlayer a ? a : null;
            this.corpo = p;
            this.cena = null;
            this.altura = altura;
            this.entidade = p.m_19879_();
            this.estado = e;
            this.pose.set(entrada);
            this.mv.set(RenderSystem.getModelViewMatrix());
            this.proj.set(RenderSystem.getProjectionMatrix());
            this.origem = p.m_20318_(partial);
            this.parcial = partial;
            this.aberta = true;
            this.temVertices = false;
            this.desenha = false;
            // Infinite starting values let the first included vertex set both corners. With no
            // vertex the box stays inverted and temVertices stays false.
            this.minX = this.minY = this.minZ = Float.POSITIVE_INFINITY;
            this.maxX = this.maxY = this.maxZ = Float.NEGATIVE_INFINITY;
        }

        BufferBuilder lote(Material material) {
            BufferBuilder buffer;
            if (material.textura() == null) {
                buffer = semTextura.get(material);
                // At most four untextured buffers exist, one per layer variant. They persist
                // across frames because descartar does not clear semTextura.
                if (buffer == null) semTextura.put(material, buffer = new BufferBuilder(16384));
            } else {
                buffer = porTextura.get(material);
                if (buffer == null) {
                    // A new material's index is the count already in use this frame, so livres is
                    // handed out in order starting from livres[0].
                    var indice = porTextura.size();
                    // The 25th and later distinct textured materials share the untextured batch
                    // with the same layer variants. The recursion ends because semTextura() has a
                    // null texture.
                    if (indice >= MAX_LOTES) return lote(material.semTextura());
                    // livres only grows, up to MAX_LOTES buffers per figure.
                    if (indice >= livres.size()) livres.add(new BufferBuilder(32768));
                    buffer = livres.get(indice);
                    porTextura.put(material, buffer);
                }
            }
            if (!buffer.m_85732_()) {
                // Every batch uses QUADS mode, which matches Fonte capturing only QUADS render
                // types.
                buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
            }
            return buffer;
        }

        void incluir(float x, float y, float z) {
            temVertices = true;
            if (x < minX) minX = x;
            if (y < minY) minY = y;
            if (z < minZ) minZ = z;
            if (x > maxX) maxX = x;
            if (y > maxY) maxY = y;
            if (z > maxZ) maxZ = z;
        }

        /**
         * Os lotes em construção desta captura: primeiro os sem textura, depois os com textura.
         * A lista devolvida é reaproveitada a cada chamada.
         */
        List<Map.Entry<Material, BufferBuilder>> lotes() {
            // The returned list is shared and is cleared by the next call.
            List<Map.Entry<Material, BufferBuilder>> out = lotesDoQuadro;
            out.clear();
            // Untextured batches come first, then textured ones, each in insertion order. The
            // order therefore repeats for the same sequence of render types.
            for (var e : semTextura.entrySet()) {
                if (e.getValue().m_85732_()) out.add(e);
            }
            for (var e : porTextura.entrySet()) {
                if (e.getValue().m_85732_()) out.add(e);
            }
            return out;
        }

        /** Encerra e libera os lotes em construção e limpa o estado da captura. */
        void descartar() {
            for (var buffer : semTextura.values()) {
                if (buffer.m_85732_()) buffer.m_231175_().m_231200_();
            }
            for (var buffer : porTextura.values()) {
                if (buffer.m_85732_()) buffer.m_231175_().m_231200_();
            }
            // semTextura keeps its entries and buffers for the next frame as well.
            porTextura.clear(); // livres guarda os lotes pro próximo quadro
            lotesDoQuadro.clear();
            anatomia = null;
            aberta = false;
            temVertices = false;
            desenha = false;
            jogador = null;
            corpo = null;
            cena = null;
            estado = null;
        }

        /** Altura do corpo: a pedida no envolver, ou a da caixa da entidade. */
        float alturaCorpo() {
            if (altura > 0.0F) return altura;
            return corpo != null ? corpo.m_20206_() : 1.8F;
        }

        public boolean valida() {
            // A capture counts only after terminar has closed it and at least one vertex was
            // recorded.
            return corpo != null && estado != null && temVertices && !aberta;
        }
    }

    /**
     * Fonte de buffers que repassa tudo ao delegado e, enquanto a captura está aberta, duplica os
     * quads de cada tipo no lote do seu material.
     */
    static final class Fonte implements MultiBufferSource {
        private final Captura captura;

        /** Fonte original que recebe o desenho normal. */
        MultiBufferSource delegado;

        Fonte(Captura captura) {
            this.captura = captura;
        }

        /** Cache tipo → {@link Material}, ou {@link #TEXTO} para tipos fora da máscara. */
        private static final Map<RenderType, Object> TIPOS = new IdentityHashMap<>();
        private static final Object TEXTO = new Object(); // sentinela

        /** Loga a classificação de cada tipo novo. */
        static volatile boolean logTipos;

        /**
         * Text and line types are recognised by their toString name, both with and without the
         * "RenderType[" prefix.
         */
        private static boolean ehTexto(RenderType tipo) {
            var s = tipo.toString();
            return s.startsWith("RenderType[text")
                    || s.startsWith("RenderType[forge_text")
                    || s.startsWith("text")
                    || s.startsWith("forge_text")
                    || s.contains("[lines")
                    || s.startsWith("RenderType[lines");
        }

        @Override
        public VertexConsumer m_6299_(RenderType tipo) {
            // The delegate is always asked first, so normal drawing proceeds whether or not
            // anything is captured.
            var original = delegado.m_6299_(tipo);
            if (!captura.aberta || tipo == null || tipo.m_173186_() != VertexFormat.Mode.QUADS
                    || suspensa > 0) return original;
            // Clearing happens here, so TIPOS is read and written only inside this method.
            if (limparTipos) {
                limparTipos = false;
                TIPOS.clear();
            }
            var tipoK = TIPOS.get(tipo);
            if (tipoK == null) {
                // The cache is capped. Once it holds more than 512 types it is emptied and
                // refilled on demand.
                if (TIPOS.size() > 512) TIPOS.clear();
                tipoK = (ehTexto(tipo) || excluido(tipo)) ? TEXTO
                        : new Material(
                                tipo.m_110508_().m_86023_().contains(DefaultVertexFormat.f_85806_)
                                        ? ModRenderTypes.sourceTexture(tipo)
                                        : null,
                                tipo.toString().contains("polygon_offset_layering"),
                                tipo.toString().contains("view_offset_z_layering"));
                TIPOS.put(tipo, tipoK);
                if (logTipos) {
                    LogUtil.info(Env.CLIENT, "[aura-silhueta] tipo {} formato {} -> {}",
                            tipo, tipo.m_110508_(), tipoK == TEXTO ? "fora da máscara" : "máscara " + tipoK);
                }
            }
            // fora da máscara o consumidor é o próprio original
            if (tipoK == TEXTO) return original;
            return VertexMultiConsumer.m_86168_(captura.consumidor((Material) tipoK), original);
        }
    }

    /* ============ Exclusões registradas pela API ============ */

    /** Filtros que tiram tipos inteiros da captura. */
    private static final List<Predicate<RenderType>> EXCLUSOES = new CopyOnWriteArrayList<>();

    /** Pede à {@link Fonte} que esvazie o cache de tipos no próximo uso. */
    private static volatile boolean limparTipos;

    /** Pasta de texturas de cosméticos do namespace {@code dragonminez}, que fica fora da máscara. */
    static final String PASTA_COSMETICOS = "textures/entity/cosmeticos/";

    static void suspender() {
        // Nesting is allowed. comecoDoQuadro resets the depth each frame, so an unmatched suspend
        // lasts at most one frame.
        suspensa++;
    }

    static void retomar() {
        // Extra resumes are ignored, which keeps the depth at zero or above.
        if (suspensa > 0) suspensa--;
    }

    static boolean suspensa() {
        return suspensa > 0;
    }

    static void excluir(Predicate<RenderType> predicado) {
        if (predicado == null) return;
        EXCLUSOES.add(predicado);
        // This only sets a flag; Fonte clears its own cache on the next captured quad, so the new
        // filter is applied to every type from then on.
        limparTipos = true; // o cache de tipos já classificados precisa ser refeito
    }

    /**
     * Tipos fora da máscara: {@code entity_translucent_emissive}, {@code energy_swirl}, texturas de
     * cosméticos ({@link #PASTA_COSMETICOS}) e os aceitos por algum filtro registrado.
     */
    static boolean excluido(RenderType tipo) {
        var s = tipo.toString();
        // These two are matched by name alone, before any texture lookup.
        if (s.startsWith("RenderType[entity_translucent_emissive")
                || s.startsWith("RenderType[energy_swirl")) return true;
        try {
            ResourceLocation t = ModRenderTypes.sourceTexture(tipo);
            // For example, a texture at dragonminez:textures/entity/cosmeticos/x.png is excluded.
            if (t != null
                    && "dragonminez".equals(t.m_135827_())
                    && t.m_135815_().startsWith(PASTA_COSMETICOS)) return true;
        } catch (RuntimeException | LinkageError ignorado) {
            // sem textura de origem: segue para os filtros
        }
        // The CopyOnWriteArrayList lets filters be added from another thread while this loop walks
        // a snapshot.
        for (var predicado : EXCLUSOES) {
            try {
                if (predicado.test(tipo)) return true;
            } catch (RuntimeException ignorado) {
                // filtro com erro conta como não excluído
            }
        }
        return false;
    }

    /* ============ Consumidor que grava no lote do material ============ */

    /**
     * Grava posição, UV, alfa e normal de cada vértice no lote; cor, overlay e luz são trocados por
     * branco, sem overlay e luz cheia.
     */
    static final class Consumidor extends DefaultedVertexConsumer {
        private final Captura c;
        private final BufferBuilder destino;
        /**
         * Until a vertex sets them, alpha defaults to 1 and the normal to (0,1,0).
         */
        private float x, y, z, u, v, alfa = 1f, nx, ny = 1f, nz;

        Consumidor(Captura c, BufferBuilder destino) {
            this.c = c;
            this.destino = destino;
        }

        @Override
        public VertexConsumer m_5483_(double px, double py, double pz) {
            this.x = (float) px;
            this.y = (float) py;
            this.z = (float) pz;
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int alfa) {
            this.alfa = alfa / 255f; // cor ignorada; só o alfa é usado
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float pu, float pv) {
            this.u = pu;
            this.v = pv;
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int pu, int pv) {
            // The overlay value is discarded; emitir always writes OverlayTexture.f_118083_.
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int pu, int pv) {
            // The light value is discarded; emitir always writes 0xF000F0.
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float px, float py, float pz) {
            this.nx = px;
            this.ny = py;
            this.nz = pz;
            return this;
        }

        @Override
        public void m_5752_() {
            emitir();
        }

        /** Vértice inteiro de uma vez; cor, overlay e luz são ignorados. */
        @Override
        public void m_5954_(float px, float py, float pz, float r, float g, float b,
                            float a, float pu, float pv, int sobre, int luz, float qx, float qy, float qz) {
            this.x = px;
            this.y = py;
            this.z = pz;
            this.alfa = a;
            this.u = pu;
            this.v = pv;
            this.nx = qx;
            this.ny = qy;
            this.nz = qz;
            emitir();
        }

        /** Grava o vértice acumulado no lote e amplia a caixa da captura. */
        private void emitir() {
            // Vertices that arrive after terminar closed the capture, or while the batch is not
            // begun, are dropped.
            if (c.aberta && destino.m_85732_()) {
                // com a captura suspensa nada é gravado
                if (suspensa > 0) {
                    // Alpha is reset so the next vertex does not inherit this one's alpha if it
                    // sets no color.
                    alfa = 1f;
                    return;
                }
                // com cor padrão definida, o alfa padrão prevalece sobre o do vértice
                float alfaFinal = this.f_85824_ ? this.f_85828_ / 255f : this.alfa;
                // Color is forced to white. From the source vertex only position, UV, alpha and
                // normal reach the batch.
                destino.m_5954_(this.x, this.y, this.z, 1f, 1f, 1f, alfaFinal,
                        this.u, this.v, OverlayTexture.f_118083_, 0xF000F0, this.nx, this.ny, this.nz);
                // The box is in the same space as the vertices handed to this consumer.
                c.incluir(this.x, this.y, this.z);
                alfa = 1f;
            }
        }
    }

    /* ========================= Captura ========================= */

    /**
     * Troca os buffers do jogador por uma {@link Fonte} de captura quando ele pode ser capturado neste
     * quadro; em qualquer outro caso devolve os próprios {@code buffers}.
     *
     * <p>Não captura com {@code filtrado}, na passada de sombra do Iris, em retratos, com projeção
     * ortográfica, em espectador, invisível, em primeira pessoa local, com o pool cheio, quando o
     * quadro recusa o jogador, se ele já foi capturado neste quadro ou se não há estado de silhueta.
     */
    public static MultiBufferSource envolver(AbstractClientPlayer jogador, MultiBufferSource buffers,
                                              PoseStack pose, float partial, boolean limpo) {
        if (limpo) return buffers;
        return envolver(jogador, buffers, pose, partial, 0.0F);
    }

    /**
     * Como o envolver do jogador, para qualquer corpo (jogador, NPC, corpo divino). {@code altura}
     * é a altura do corpo para a silhueta; 0 usa a da caixa da entidade.
     */
    public static MultiBufferSource envolver(Entity corpo, MultiBufferSource buffers,
                                              PoseStack pose, float partial, float altura) {
        try {
            if (corpo == null || buffers == null) return buffers;
            if (IrisCompat.isRenderingShadowPass()) return buffers;
            if (PortraitRenderContext.active()) return buffers;
            // m33 == 1: projeção ortográfica (GUI/retratos), fora do mundo
            if (Math.abs(RenderSystem.getProjectionMatrix().m33() - 1f) < 1e-4f) return buffers;
            if (corpo.m_5833_() || corpo.m_20145_()) return buffers;
            if (corpo instanceof Player p && AuraSilhueta.primeiraPessoaLocal(p)) return buffers;
            // With the pool full at MAX = 8, the ninth and later bodies in a frame are drawn
            // without capture.
            if (usadas >= MAX) return buffers;
            if (!AuraSilhuetaQuadro.podeCapturar(corpo, partial)) return buffers;
            // uma captura por corpo por quadro
            for (int i = 0; i < usadas; i++) {
                // Bodies are compared by reference, so only the first capture of the same
                // instance in a frame is kept.
                if (POOL[i] != null && POOL[i].corpo == corpo) return buffers;
            }
            AuraSilhueta.Estado estado = AuraSilhueta.estado(corpo, partial);
            if (estado == null) return buffers;
            Captura captura = POOL[usadas];
            // Captura objects are created lazily and stay in the pool for later frames.
            if (captura == null) POOL[usadas] = captura = new Captura();
            usadas++;
            // The pose and RenderSystem matrices are copied at this point, so later changes to
            // them do not affect the capture.
            captura.comecar(corpo, estado, pose.m_85850_().m_252922_(), partial, altura);
            captura.fonte.delegado = buffers;
            return captura.fonte;
        } catch (RuntimeException erro) {
            AuraSilhuetaRender.falhou(erro);
            return buffers;
        }
    }

    /** Fecha a captura aberta mais recente deste jogador. */
    public static void terminar(AbstractClientPlayer jogador) {
        terminar((Entity) jogador);
    }

    /** Fecha a captura aberta mais recente deste corpo. */
    public static void terminar(Entity corpo) {
        for (int i = usadas - 1; i >= 0; i--) {
            Captura captura = POOL[i];
            // Only an open capture is closed, so a second call for the same body in a frame does
            // nothing.
            if (captura != null && captura.aberta && captura.corpo == corpo) {
                captura.aberta = false;
                return;
            }
        }
    }

    /** {@code true} se alguma captura foi iniciada neste quadro. */
    static boolean temCapturas() {
        return usadas > 0;
    }

    /** Lista reaproveitada por {@link #prontas()}. */
    private static final List<Captura> PRONTAS = new ArrayList<>(MAX);

    /** As capturas fechadas e com vértices, na ordem do pool. A lista é reaproveitada. */
    static List<Captura> prontas() {
        List<Captura> out = PRONTAS;
        out.clear();
        for (int i = 0; i < usadas; i++) {
            if (POOL[i] != null && POOL[i].valida()) out.add(POOL[i]);
        }
        return out;
    }

    /** Início de quadro: zera a suspensão e descarta as capturas anteriores. */
    static void comecoDoQuadro() {
        // This also clears any suspension left unmatched from the previous frame.
        suspensa = 0;
        novoQuadro();
    }

    /** Descarta as capturas em uso e esvazia o pool. */
    static void novoQuadro() {
        for (int i = 0; i < usadas; i++) {
            if (POOL[i] != null) POOL[i].descartar();
        }
        // Slots are only reset, not nulled, so their Captura objects and buffers are reused.
        usadas = 0;
    }

    /** Libera as capturas em uso. */
    static void liberar() {
        novoQuadro();
    }
}
