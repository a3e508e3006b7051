/*
 * Draws the Anomaly Mark each frame on the client. The render-stage handler runs only in the
 * realidades dimension, outside the Iris shadow pass, and only at one stage, chosen by whether a
 * shader pack is active. It clears the two shared meshes and lets MarcaCena.construir append
 * geometry for each living entity within 56 blocks that MarcaDetector does not rate NENHUM. It
 * then copies the data and draws SOMBRA with normal blending and MALHA additively, either at once
 * or through ShaderPackEffectPass. VISTOS holds first-seen times for the animation age; the tick
 * handler prunes it and logout clears it.
 */
package com.dragonminez.champions.realidades.cliente.divergente;

import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.ShaderPackEffectPass;
import com.dragonminez.common.config.ConfigManager;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Renderer da Marca da Anomalia: na dimensão Realidades, desenha a geometria de {@link MarcaCena} nas
 * entidades vivas classificadas pelo {@link MarcaDetector}, até 56 blocos da câmera, com profundidade
 * sem gravação e SEM cull.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class MarcaRender {

   private MarcaRender() {}

   /**
    * Both meshes are reused across frames: limpar resets them before each build, and their arrays
    * keep the largest capacity reached.
    */
   private static final MarcaGeo.Malha MALHA = new MarcaGeo.Malha();
   private static final MarcaGeo.Malha SOMBRA = new MarcaGeo.Malha();

   /** Momento em que cada entidade foi vista pela primeira vez, por id. */
   private static final Map<Integer, Long> VISTOS = new HashMap<>();

   /**
    * Set after the first drawing failure, so only one warning is logged and later failures stay
    * silent.
    */
   private static boolean avisou;
   /**
    * Advances only on end-phase ticks while VISTOS is non-empty inside the dimension; every
    * hundredth of those triggers a prune.
    */
   private static int tiques;

   /** A marca só aparece na dimensão Realidades. */
   static boolean naDimensao(Minecraft minecraft) {
      // Compares the level key as text; the result is false while f_91073_ is null.
      return minecraft.f_91073_ != null
            && "dragonminez:realidades".equals(minecraft.f_91073_.m_46472_().m_135782_().toString());
   }

   /** Preferência de modo reduzido do usuário. */
   static boolean reduzido() {
      // Any runtime or linkage failure while reading the user config falls back to full motion, so
      // drawing still goes ahead.
      try {
         return ConfigManager.getUserConfig().isChampionsReducedMotion();
      } catch (RuntimeException | LinkageError ignorado) {
         return false;
      }
   }

   /** Há shader pack do Iris em uso? */
   static boolean pack() {
      // A missing or failing Iris integration counts as no shader pack, which selects the
      // translucent-blocks stage and immediate drawing.
      try {
         return IrisCompat.isShaderPackInUse();
      } catch (RuntimeException | LinkageError ignorado) {
         return false;
      }
   }

   /** Chave traduzível do nome customizado, vazia se não houver. */
   static String chave(Entity entity) {
      Component nome = entity.m_7770_();
      // Only a custom name whose contents are TranslatableContents yields its key; any other name,
      // or none, gives the empty string.
      return nome != null && nome.m_214077_() instanceof TranslatableContents t ? t.m_237508_() : "";
   }

   /** ID do registry do tipo da entidade. */
   static String tipo(Entity entity) {
      ResourceLocation id = EntityType.m_20613_(entity.m_6095_());
      return id == null ? "" : id.toString();
   }

   @SubscribeEvent
   public static void tique(TickEvent.ClientTickEvent event) {
      if (event.phase != TickEvent.Phase.END || VISTOS.isEmpty()) return;
      Minecraft minecraft = Minecraft.m_91087_();
      // Leaving the dimension or level drops every first-seen time, so an entity met again later
      // restarts its age at 0.
      if (minecraft.f_91073_ == null || !naDimensao(minecraft)) {
         VISTOS.clear();
         return;
      }
      // A cada 100 tiques, descarta entidades que não existem mais.
      if (++tiques % 100 != 0) return;
      VISTOS.keySet().removeIf(id -> minecraft.f_91073_.m_6815_(id) == null);
   }

   @SubscribeEvent
   public static void saiu(ClientPlayerNetworkEvent.LoggingOut out) {
      // Clears on logout so that no entity ids are carried over from the session that ended.
      VISTOS.clear();
   }

   @SubscribeEvent(priority = EventPriority.LOW)
   public static void estagio(RenderLevelStageEvent event) {
      Minecraft minecraft = Minecraft.m_91087_();
      if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || !naDimensao(minecraft)) return;
      try {
         if (IrisCompat.isRenderingShadowPass()) return;
      } catch (RuntimeException | LinkageError ignorado) {
         // Se a sonda de shadow-pass falhar, ainda desenha.
      }
      // pack is read once here and drives both the stage choice and the submission path, so the
      // two agree within a frame.
      boolean pack = pack();
      // Sem shader pack: após os blocos translúcidos. Com pack: AFTER_PARTICLES.
      RenderLevelStageEvent.Stage alvo = pack
            ? RenderLevelStageEvent.Stage.AFTER_PARTICLES
            : RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS;
      // The handler is called for every stage, and all but the chosen one return here, so the
      // meshes are built once per frame.
      if (event.getStage() != alvo) return;
      try {
         long agora = System.currentTimeMillis();
         // Wall-clock seconds modulo one hour, so the animation clock restarts every 3600 s; for
         // example 3,600,500 ms gives 0.5.
         double tempoSegundos = (agora % 3_600_000L) / 1000.0;
         Vec3 cam = event.getCamera().m_90583_();
         float partialTick = event.getPartialTick();

         boolean reduzido = reduzido();
         String dimensao = "dragonminez:realidades";
         double raioCulling = 56.0 * 56.0;

         MALHA.limpar();
         SOMBRA.limpar();
         for (Entity entity : minecraft.f_91073_.m_104735_()) {
            if (!(entity instanceof LivingEntity vivo)) continue;
            if (entity.m_20238_(cam) > raioCulling) continue; // culling de cena
            MarcaDetector.Nivel nivel = MarcaDetector.classificar(
                  dimensao, entity instanceof Player, entity.m_20145_() || entity.m_5833_(),
                  chave(entity), tipo(entity));
            if (nivel == MarcaDetector.Nivel.NENHUM) continue;

            // The first frame that draws an entity stores the current time, and later frames pass
            // agora − visto, e.g. 1500 ms after first sight; entities rated NENHUM never get an
            // entry.
            long visto = VISTOS.computeIfAbsent(entity.m_19879_(), id -> agora);
            // morto goes from 0 to 1: when f_20919_ is above 0 it is (f_20919_ + partialTick)/20
            // capped at 1, so 10 + 0.5 gives 0.525; otherwise it is 0 when m_6084_() is true and 1
            // when false.
            double morto = vivo.f_20919_ > 0
                  ? Math.min(1, (vivo.f_20919_ + partialTick) / 20.0)
                  : (vivo.m_6084_() ? 0 : 1);
            Vec3 pos = entity.m_20318_(partialTick);
            MarcaCena.construir(MALHA, SOMBRA, new MarcaCena.Alvo(
                  pos.f_82479_, pos.f_82480_, pos.f_82481_, entity.m_20205_(), entity.m_20206_(),
                  nivel, agora - visto, morto, entity.m_19879_()), tempoSegundos,
                  cam.f_82479_, cam.f_82480_, cam.f_82481_, reduzido);
         }

         // A malha é um array compartilhado, copiar ANTES do enfileiramento.
         int nMalha = MALHA.vertices() * 7;
         int nSombra = SOMBRA.vertices() * 7;
         // Nothing is drawn or submitted when neither mesh received a triangle.
         if (nMalha == 0 && nSombra == 0) return;
         // sombraDados holds the MALHA copy and sombraSomb the SOMBRA copy, each trimmed to its
         // written length; a deferred draw reading the live arrays would see the next frame's
         // limpar and appends.
         float[] sombraDados = Arrays.copyOf(MALHA.dados(), nMalha);
         float[] sombraSomb = Arrays.copyOf(SOMBRA.dados(), nSombra);
         // The pose matrix is copied for the same reason, because the deferred draw may run after
         // the pose stack has moved on.
         Matrix4f modelo = new Matrix4f(event.getPoseStack().m_85850_().m_252922_());

         // SOMBRA is drawn with default blending and MALHA additively over it, both without depth
         // writes.
         Runnable golpe = () -> {
            // Sombra primeiro, malha em cima.
            desenhar(modelo, cam, sombraSomb, nSombra, false);
            desenhar(modelo, cam, sombraDados, nMalha, true);
         };
         if (pack) {
            // Com shader pack, o desenho é entregue ao ShaderPackEffectPass.
            ShaderPackEffectPass.submit(MarcaRender.class, false, golpe);
         } else {
            golpe.run();
         }
      } catch (RuntimeException desenhando) {
         if (!avisou) LogUtils.getLogger().warn("[Realidades] desenho da Marca da Anomalia falhou: {}", desenhando.toString());
         avisou = true;
      }
   }

   /** Desenha os triângulos relativos à câmera, com mistura aditiva ou padrão. */
   static void desenhar(Matrix4f modelo, Vec3 cam, float[] dados, int comprimento, boolean aditivo) {
      // Returns before touching any GL state when there is nothing to draw.
      if (comprimento <= 0) return;
      RenderSystem.enableBlend();
      if (aditivo) RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
      else RenderSystem.defaultBlendFunc();
      RenderSystem.enableDepthTest();
      // Depth testing stays on so solid blocks hide the mark, but depth writes are off so
      // overlapping translucent layers do not hide one another.
      RenderSystem.depthMask(false);
      RenderSystem.disableCull(); // os dois lados dos triângulos aparecem
      RenderSystem.setShader(GameRenderer::m_172811_);
      BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
      buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
      // Reads only whole seven-float records; positions are stored in world coordinates and made
      // camera-relative before the model matrix is applied.
      for (int i = 0; i + 6 < comprimento; i += 7) {
         buffer.m_252986_(modelo, (float) (dados[i] - cam.f_82479_), (float) (dados[i + 1] - cam.f_82480_), (float) (dados[i + 2] - cam.f_82481_))
               .m_85950_(dados[i + 3], dados[i + 4], dados[i + 5], dados[i + 6]).m_5752_();
      }
      BufferUploader.m_231202_(buffer.m_231175_());
      // After the upload, restores depth writes, culling and default blending and turns blending
      // off, undoing the setup above.
      RenderSystem.depthMask(true);
      RenderSystem.enableCull();
      RenderSystem.defaultBlendFunc();
      RenderSystem.disableBlend();
   }
}
