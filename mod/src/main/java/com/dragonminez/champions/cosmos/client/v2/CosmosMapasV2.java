package com.dragonminez.champions.cosmos.client.v2;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.SimpleTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

/**
 * Assa as texturas do cosmos com os shaders {@code cosmos_v2_*}, algumas linhas
 * por quadro, e registra o resultado no lugar do PNG com o mesmo id. Se algo
 * falha, a textura fica com o PNG.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class CosmosMapasV2 {

    private CosmosMapasV2() {
    }

    /**
     * Um item da fila: de onde cai o alvo, qual programa assa, o valor do seletor,
     * o formato e o contorno horizontal.
     */
    record Item(ResourceLocation rl, String programa, String escolha, float valor, int w, int h,
                boolean repeteU) {
    }

    private static ResourceLocation rl(String nome) {
        return new ResourceLocation("dragonminez", "textures/cosmos/" + nome + ".png");
    }

    /** A fila das texturas assadas, na ordem em que são feitas. */
    static final List<Item> ITENS = List.of(
            new Item(rl("uranus_surface_v1"), "cosmos_v2_mapa", "Corpo", 8f, 2048, 1024, true),
            new Item(rl("neptune_surface_v1"), "cosmos_v2_mapa", "Corpo", 9f, 2048, 1024, true),
            new Item(rl("titan_surface_v1"), "cosmos_v2_mapa", "Corpo", 11f, 2048, 1024, true),
            new Item(rl("surface_skybox_v1_clouds"), "cosmos_v2_ceusup", "Tipo", 1f, 2048, 1024, true),
            new Item(rl("surface_skybox_v1_storm"), "cosmos_v2_ceusup", "Tipo", 2f, 2048, 1024, true),
            new Item(rl("surface_skybox_v1_bands"), "cosmos_v2_ceusup", "Tipo", 4f, 2048, 1024, true),
            // A faixa de explosão entra por último e não repete na horizontal.
            new Item(rl("explosion_streak_v2"), "cosmos_v2_rocha", "Tipo", 6f, 1024, 256, false));

    /** Linhas assadas por quadro. */
    static final int LINHAS_POR_QUADRO = 128;

    /**
     * Filled from the shader registration event and its callbacks, and read from the render tick.
     * Every access except the key list in auditInfo takes its lock.
     */
    private static final Map<String, ShaderInstance> PROGRAMAS = new LinkedHashMap<>();
    private static final Map<ResourceLocation, Estado> ESTADOS = new LinkedHashMap<>();
    /** Um erro de GL aqui desliga o assado INTEIRO (o PNG segue no lugar). */
    private static boolean falhouTudo;

    /** Estado por item: a fila anda um pedaço de cada vez. */
    static final class Estado {
        final Item item;
        CosmosPainel alvo;
        int linha;
        boolean pronta;
        boolean falhou;
        /** Já virou a textura dona do id — ao soltar, o PNG volta no lugar dela. */
        boolean registrada;

        Estado(Item item) {
            this.item = item;
        }
    }

    /**
     * Both properties default to "true". Any other value, in any case, turns baking off. It is
     * read every frame, so a change takes effect during the session.
     */
    public static boolean ligado() {
        return "true".equalsIgnoreCase(System.getProperty("dragonminez.cosmos.mapas", "true"))
                && "true".equalsIgnoreCase(System.getProperty("dragonminez.cosmos.v2", "true"));
    }

    // === Registro dos programas ================================================

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registro {
        private Registro() {
        }

        @SubscribeEvent
        public static void shadersMapas(RegisterShadersEvent event) {
            synchronized (PROGRAMAS) {
                // Cleared before registering again, so a program whose json is gone is not kept
                // from the previous load. Its items then find no program and stay on the PNG.
                PROGRAMAS.clear();
            }
            // Removes duplicate programs and keeps first-seen order. The seven items give three
            // programs.
            List<String> programas = new ArrayList<>();
            for (Item item : ITENS) {
                if (!programas.contains(item.programa())) {
                    programas.add(item.programa());
                }
            }
            for (String nome : programas) {
                ResourceLocation json = new ResourceLocation("dragonminez", "shaders/core/" + nome + ".json");
                // Sem o json o programa não é registrado e as texturas dele ficam com o PNG.
                try {
                    // A missing json is skipped quietly, without an error in the log.
                    if (event.getResourceProvider().m_213713_(json).isEmpty()) {
                        continue;
                    }
                    event.registerShader(
                            new ShaderInstance(event.getResourceProvider(),
                                    new ResourceLocation("dragonminez", nome), DefaultVertexFormat.f_85817_),
                            p -> {
                                synchronized (PROGRAMAS) {
                                    PROGRAMAS.put(nome, p);
                                }
                            });
                } catch (Exception e) {
                    CosmosCeuV2.LOG.error("[CosmosV2] o shader {} não carregou (as texturas dele ficam com o PNG): {}",
                            nome, e.toString());
                }
            }
            // Os shaders mudaram: o que já foi assado é solto na render thread e assado de novo.
            RenderSystem.recordRenderCall(CosmosMapasV2::soltarTudo);
        }
    }

    // === O assado, a 128 linhas por quadro =====================================

    @SubscribeEvent
    public static void quadro(TickEvent.RenderTickEvent event) {
        // Runs only in the START phase, so at most one slice is baked per frame.
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Nothing here ever resets falhouTudo, so one failure outside andar stops baking until the
        // game restarts.
        if (mc.f_91073_ == null || falhouTudo) {
            return;
        }
        if (!ligado()) {
            // Desligado: solta o que já foi assado e o PNG volta.
            if (!ESTADOS.isEmpty()) {
                soltarTudo();
            }
            return;
        }
        try {
            // Um item por quadro; os prontos e os que falharam são pulados.
            for (Item item : ITENS) {
                // States are created on demand, so after soltarTudo clears them the queue starts
                // over from the first item.
                Estado s = ESTADOS.computeIfAbsent(item.rl(), k -> new Estado(item));
                if (s.pronta || s.falhou) {
                    continue;
                }
                ShaderInstance programa;
                synchronized (PROGRAMAS) {
                    programa = PROGRAMAS.get(item.programa());
                }
                // No program means the json was missing, failed to load or is not registered yet.
                // The item stays on the PNG until the states are cleared.
                if (programa == null) {
                    s.falhou = true;
                    continue;
                }
                andar(mc, s, programa);
                // Only one item advances per frame. A 2048x1024 map takes 8 frames and the
                // 1024x256 streak takes 2, so the whole queue takes 50 frames.
                return;
            }
        } catch (RuntimeException | LinkageError e) {
            // andar catches its own errors. Only errors from the queue walk itself reach this
            // handler.
            falhouTudo = true;
            CosmosCeuV2.LOG.warn("[CosmosV2] o assado das texturas falhou (os PNG de hoje voltam nesta sessão): {}",
                    e.toString());
            soltarTudo();
        }
    }

    /**
     * Um quadro do assado: até {@link #LINHAS_POR_QUADRO} linhas por chamada, e no
     * fim os mipmaps e o registro na TextureManager.
     */
    private static void andar(Minecraft mc, Estado s, ShaderInstance programa) {
        Item item = s.item;
        try {
            if (s.alvo == null) {
                s.alvo = CosmosPainel.criar(item.w(), item.h(), false);
            }
            // The last slice may be shorter. With h=1024 the slices start at 0, 128, and so on up
            // to 896. With h=256 it takes two calls.
            int linhas = Math.min(LINHAS_POR_QUADRO, item.h() - s.linha);
            assar(programa, s.alvo, s.linha, linhas, item);
            s.linha += linhas;
            if (s.linha < item.h()) {
                return;
            }
            // Todas as linhas escritas: os mipmaps saem da imagem já assada.
            mipmaps(s.alvo, item);
            // The framebuffer is no longer needed. The texture id stays alive and is handed to
            // Assada.
            GlStateManager._glDeleteFramebuffers(s.alvo.fbo);
            s.pronta = true;
            mc.m_91097_().m_118495_(item.rl(), new Assada(s.alvo.tex));
            // Set only after registration succeeds. If registration throws, the catch frees the
            // target instead of leaving it to the TextureManager.
            s.registrada = true;
        } catch (RuntimeException | LinkageError e) {
            // Um erro NESTE item não derruba a fila: ele fica no PNG, os outros seguem.
            s.falhou = true;
            CosmosCeuV2.LOG.warn("[CosmosV2] a textura {} não foi assada (fica o PNG): {}",
                    item.rl(), e.toString());
            // Frees the framebuffer and the texture of the failed item. Nulling alvo keeps
            // soltarTudo from freeing them a second time.
            if (s.alvo != null) {
                s.alvo.soltar();
                s.alvo = null;
            }
        }
    }

    /** Embrulha o id da textura assada; não há imagem a carregar. */
    static final class Assada extends AbstractTexture {
        /**
         * Takes over an id that is already filled. From this point the TextureManager entry owns
         * it, not the Estado.
         */
        Assada(int id) {
            this.f_117950_ = id;
        }

        /**
         * Ignores the requested flags. This keeps the mip chain built in mipmaps in use whatever
         * the caller asks for.
         */
        @Override
        public void m_117960_(boolean clamp, boolean mipmaps) {
            // Sempre com filtro linear e mipmap.
            super.m_117960_(true, true);
        }

        @Override
        public void m_6704_(ResourceManager manager) {
            // Já nasce pronta, não tem o que carregar.
        }
    }

    /** Assa uma faixa de linhas no painel, guardando e devolvendo o estado de GL. */
    static void assar(ShaderInstance programa, CosmosPainel painel, int y0, int alturaFatia, Item item) {
        // Called in the middle of a frame. Any binding, viewport or flag left changed would spoil
        // the rest of the frame, so all of them are saved first.
        int fboAntes = GlStateManager.getBoundFramebuffer();
        int[] vp = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, vp);
        boolean depthAntes = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean blendAntes = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean cullAntes = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean maskAntes = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        ShaderInstance shaderAntes = RenderSystem.getShader();
        try {
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, painel.fbo);
            // The viewport limits the full-screen quad to this strip. For example, y0=384 with a
            // height of 128 writes rows 384 to 511.
            GL11.glViewport(0, y0, painel.w, alturaFatia);
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableBlend();
            RenderSystem.disableCull();
            // O shader recebe o tamanho da textura inteira, não o da faixa.
            CosmosCeuV2.u(programa, "Tela", painel.w, painel.h);
            CosmosCeuV2.u(programa, item.escolha(), item.valor());
            RenderSystem.setShader(() -> programa);
            CosmosCeuV2.quad();
        } finally {
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, fboAntes);
            GL11.glViewport(vp[0], vp[1], vp[2], vp[3]);
            if (shaderAntes != null) {
                RenderSystem.setShader(() -> shaderAntes);
            }
            RenderSystem.depthMask(maskAntes);
            if (depthAntes) {
                RenderSystem.enableDepthTest();
            } else {
                RenderSystem.disableDepthTest();
            }
            if (blendAntes) {
                RenderSystem.enableBlend();
            } else {
                RenderSystem.disableBlend();
            }
            if (cullAntes) {
                RenderSystem.enableCull();
            } else {
                RenderSystem.disableCull();
            }
        }
    }

    /** Gera a cadeia de mipmaps e fixa filtros (LINEAR + LINEAR_MIPMAP_LINEAR) e contornos. */
    static void mipmaps(CosmosPainel painel, Item item) {
        // The previous binding is restored even if a GL call throws.
        int antes = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try {
            GlStateManager._bindTexture(painel.tex);
            // Níveis até a maior dimensão chegar a 1.
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL,
                    31 - Integer.numberOfLeadingZeros(Math.max(painel.w, painel.h)));
            // Runs only after every row of level 0 has been written.
            GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            // Horizontal repete nos mapas que dão a volta; vertical sempre presa na borda.
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_WRAP_S,
                    item.repeteU() ? GL11.GL_REPEAT : GL12.GL_CLAMP_TO_EDGE);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        } finally {
            GlStateManager._bindTexture(antes);
        }
    }

    /** Devolve o PNG às texturas registradas e solta os alvos ainda não entregues. */
    static void soltarTudo() {
        // Must run on the render thread because it deletes GL objects.
        Minecraft mc = Minecraft.m_91087_();
        for (Estado s : ESTADOS.values()) {
            // Um erro ao soltar um item não impede os outros.
            try {
            if (s.registrada) {
                // Registrar um SimpleTexture novo fecha a nossa e põe o PNG de volta.
                mc.m_91097_().m_118495_(s.item.rl(), new SimpleTexture(s.item.rl()));
            } else if (s.alvo != null) {
                s.alvo.soltar();
            }
            } catch (RuntimeException | LinkageError e) {
            }
        }
        // The next enabled frame starts again from the first item.
        ESTADOS.clear();
    }

    /** O estado da fila num recado, para diagnóstico. */
    public static String auditInfo() {
        // Each item shows "ok", "png" for failed, or its progress such as "384/1024".
        StringBuilder sb = new StringBuilder("cosmosMapas ligado=" + ligado()
                + " falhou=" + falhouTudo + " programas=" + PROGRAMAS.keySet());
        for (Estado s : ESTADOS.values()) {
            sb.append(String.format(Locale.ROOT, " %s:%s",
                    s.item.rl().m_135815_().replace("textures/cosmos/", ""),
                    s.pronta ? "ok" : s.falhou ? "png" : s.linha + "/" + s.item.h()));
        }
        return sb.toString();
    }
}
