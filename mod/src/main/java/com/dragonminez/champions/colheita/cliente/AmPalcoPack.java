package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.client.render.util.ShaderPackEffectPass;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Integração do palco com o passe de efeito do shaderpack: com o pack ativo, os passes do
 * reino são enfileirados e desenhados no callback que roda depois do pack.
 */
public final class AmPalcoPack {

  private AmPalcoPack() {}

  /** Os passes do palco. */
  public enum Passe { CEU, MUNDO }

  /**
   * These arrays are shared constants returned to callers. Writing into one changes every later
   * result.
   */
  static final Passe[] NADA = {};
  static final Passe[] SO_CEU = {Passe.CEU};
  static final Passe[] SO_MUNDO = {Passe.MUNDO};
  static final Passe[] FILA = {Passe.CEU, Passe.MUNDO};

  /** Passes desenhados na hora: nenhum com pack ativo; senão só o céu ou só o mundo. */
  public static Passe[] naHora(boolean packAtivo, boolean mundoLimpo) {
    // With a pack active nothing is drawn right away. Without one, exactly one pass is drawn.
    if (packAtivo) return NADA;
    return mundoLimpo ? SO_CEU : SO_MUNDO;
  }

  /** Passes que vão para a fila do pack: todos, se o pack está ativo e não separou. */
  public static Passe[] naFila(boolean packAtivo, boolean separou) {
    // When the pack is active but separated, nothing is queued.
    return packAtivo && !separou ? FILA : NADA;
  }

  /** Chave própria do submit no ShaderPackEffectPass. */
  static final Object CHAVE = new Object();
  /**
   * A single Runnable instance is reused for every submit, rather than a new method reference per
   * call.
   */
  static final Runnable DEPOIS_DO_PACK = AmPalcoPack::depoisDoPack;

  private static AmReino reino;
  /** O shader do blit de composição; null se não foi registrado. */
  static ShaderInstance SHADER;

  /** Guarda o reino e agenda o desenho para depois do pack. */
  static void enfileirar(AmReino reino) {
    // Only the last realm is kept. Two calls before the callback draw only the second.
    AmPalcoPack.reino = reino;
    ShaderPackEffectPass.submit(CHAVE, false, DEPOIS_DO_PACK);
  }

  /** Callback do pack: desenha cada passe da fila, isolando as falhas passe a passe. */
  static void depoisDoPack() {
    AmReino reino = AmPalcoPack.reino;
    // The field is cleared before drawing, so each enfileirar yields at most one draw.
    AmPalcoPack.reino = null;
    if (reino == null) return;
    Minecraft mc = Minecraft.m_91087_();
    // A failure in CEU is reported and MUNDO is still attempted. The label reads like
    // "<id>.pack.CEU".
    for (Passe passe : FILA) {
      try {
        AmPalco.passe(passe, mc, reino, true);
      } catch (RuntimeException | LinkageError e) {
        AmPalco.falhou(reino.id() + ".pack." + passe, e);
      }
    }
  }

  private static final Supplier<ShaderInstance> FORNECE = () -> SHADER;

  /** Alvo próprio onde o céu do reino é desenhado antes da composição. */
  private static TextureTarget alvo;

  /**
   * Desenha o céu do reino num alvo separado, do tamanho da tela, e o compõe por cima do
   * alvo principal. Não faz nada sem shader ou com tela de tamanho zero.
   */
  static void ceuSoNoFundo(AmReino reino) {
    if (SHADER == null) return;
    RenderTarget vivo = Minecraft.m_91087_().m_91385_();
    int w = vivo.f_83915_, h = vivo.f_83916_;
    if (w <= 0 || h <= 0) return;
    // The target is created on first use with a clear colour of transparent black.
    if (alvo == null) {
      alvo = new TextureTarget(w, h, true, Minecraft.f_91002_);
      alvo.m_83931_(0f, 0f, 0f, 0f); // fundo transparente
    } else if (alvo.f_83915_ != w || alvo.f_83916_ != h) {
      // This runs only when the screen size differs from the target's. An equal size reuses the
      // target as is.
      alvo.m_83941_(w, h, Minecraft.f_91002_);
    }
    alvo.m_83954_(Minecraft.f_91002_);
    alvo.m_83947_(true);
    // The finally restores the main target even if the sky throws. In that case compor is not
    // reached.
    try {
      AmPalco.ceuNoMundo(reino);
    } finally {
      // devolve o alvo principal
      vivo.m_83947_(true);
    }
    compor(alvo.m_83975_());
  }

  /** Blit de tela cheia da textura sobre o alvo atual, com alfa pré-multiplicado. */
  static void compor(int textura) {
    RenderSystem.enableDepthTest();
    RenderSystem.depthFunc(515); // GL_LEQUAL
    RenderSystem.depthMask(false);
    RenderSystem.disableCull();
    RenderSystem.enableBlend();
    // ONE, ONE_MINUS_SRC_ALPHA para cor e alfa
    RenderSystem.blendFuncSeparate(1, 771, 1, 771);
    RenderSystem.setShader(FORNECE);
    RenderSystem.setShaderTexture(0, textura);
    try {
      BufferBuilder bb = Tesselator.m_85913_().m_85915_();
      bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
      // The corners span -1..1 and map UV 0..1 corner to corner.
      bb.m_5483_(-1, -1, 0).m_7421_(0f, 0f).m_5752_();
      bb.m_5483_(1, -1, 0).m_7421_(1f, 0f).m_5752_();
      bb.m_5483_(1, 1, 0).m_7421_(1f, 1f).m_5752_();
      bb.m_5483_(-1, 1, 0).m_7421_(0f, 1f).m_5752_();
      BufferUploader.m_231202_(bb.m_231175_());
    } finally {
      // Culling and the blend cache are restored even when the blit throws.
      RenderSystem.enableCull();
      ChampionsBlend.restoreVanillaCache();
    }
  }

  /** Libera o alvo (na thread de render) e esquece o reino pendente. */
  static void soltar() {
    if (alvo != null) {
      TextureTarget v = alvo;
      // The field is cleared first so nothing later picks up a target queued for release. The
      // release runs later on the render thread.
      alvo = null;
      RenderSystem.recordRenderCall(v::m_83930_);
    }
    reino = null;
  }

  /** Registra o shader de composição. */
  @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
  public static final class Shaders {
    private Shaders() {}

    @SubscribeEvent
    public static void registrarAmPalcoPack(RegisterShadersEvent event) {
      AmPalcoGl.registrar(event, "am_palco_pack_ceu", DefaultVertexFormat.f_85817_, s -> SHADER = s);
      // shaders recarregados: descarta o alvo antigo
      soltar();
    }
  }
}
