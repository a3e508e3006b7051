/*
 * Runs the screen-wide post-processing chain from diretor_pos.json over the main render target.
 * Each time passar is called, it feeds the chain grading, tint, lens, flash, impact and speed-line
 * values from a Quadro.Tela. preparar builds the chain lazily, resizes it when the target size
 * changes and creates a 1x1 mask target. Any exception latches falhou, after which passar does
 * nothing until recarregou clears the flag on shader reload. fechar frees the chain and the mask,
 * and the finally block in passar restores render state after every attempt.
 */
package com.dragonminez.champions.sagarof.cena.cliente;

import com.dragonminez.champions.client.ChampionsFlash;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.ultimates.divinas.diretor.Quadro;
import com.dragonminez.common.config.ConfigManager;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;

import org.lwjgl.opengl.GL11;

final class CenaPos {

    private CenaPos() {
    }

    private static final net.minecraft.resources.ResourceLocation POS =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("dragonminez", "shaders/post/diretor_pos.json");

    /**
     * Built lazily; null until the first successful preparar, and null again after fechar or a
     * failure.
     */
    private static net.minecraft.client.renderer.PostChain cadeia;

    private static com.mojang.blaze3d.pipeline.RenderTarget vazio;
    /**
     * Last size applied to the chain; zeroed when the chain is created so the first call always
     * resizes.
     */
    private static int largura;
    private static int altura;
    /**
     * Sticky failure flag that only recarregou resets, so a broken chain is not rebuilt every
     * frame.
     */
    private static boolean falhou;

    /**
     * Closing first makes the next preparar build the chain from freshly loaded resources.
     */
    static void recarregou() {

        fechar();
        falhou = false;
    }

    static void fechar() {
        if (cadeia != null) {
            cadeia.close();
        }
        cadeia = null;
        if (vazio != null) {
            vazio.m_83930_();
        }
        vazio = null;
    }

    private static boolean preparar(com.mojang.blaze3d.pipeline.RenderTarget alvo) {
        if (falhou) {
            return false;
        }
        Minecraft mc = Minecraft.m_91087_();
        try {
            if (cadeia == null) {
                cadeia = new net.minecraft.client.renderer.PostChain(
                        mc.m_91097_(), mc.m_91098_(), alvo, POS);
                largura = 0;
                altura = 0;
            }
            if (alvo.f_83915_ != largura || alvo.f_83916_ != altura) {
                cadeia.m_110025_(alvo.f_83915_, alvo.f_83916_);
                largura = alvo.f_83915_;
                altura = alvo.f_83916_;

                // Sets these chain targets to linear filtering again after each resize; ids the
                // chain lacks return null and are skipped.
                for (String id : new String[]{"dir_b0", "dir_b1", "dir_c0", "dir_c1", "dir_troca"}) {
                    com.mojang.blaze3d.pipeline.RenderTarget t = cadeia.m_110036_(id);
                    if (t != null) {
                        t.m_83936_(GL11.GL_LINEAR);
                    }
                }
            }
            if (vazio == null) {
                // A one-pixel mask cleared to opaque black, bound as MascaraSampler on every
                // matching pass.
                vazio = new com.mojang.blaze3d.pipeline.TextureTarget(1, 1, false, Minecraft.f_91002_);
                vazio.m_83931_(0, 0, 0, 1);
                vazio.m_83954_(Minecraft.f_91002_);

                alvo.m_83947_(true);
            }
            return true;
        } catch (Exception ex) {
            caiu(ex);
            return false;
        }
    }

    /**
     * Logs only the first failure, then closes and drops the chain; the mask is kept until fechar.
     */
    private static void caiu(Throwable ex) {

        if (!falhou) {
            LogUtils.getLogger().error(
                    "[sf9 cenas] o acabamento da tela não carregou ou falhou "
                            + "(a cena segue sem ele)", ex);
        }
        falhou = true;
        if (cadeia != null) {
            cadeia.close();
        }
        cadeia = null;
    }

    static void passar(Quadro.Tela tela, double t, float[] impacto, float[] linhas, boolean cena, float parcial) {
        Minecraft mc = Minecraft.m_91087_();
        // The user's cinematic screen effects setting turns the whole pass off.
        if (falhou || !ConfigManager.getUserConfig().getCinematicScreenEffects()) {
            return;
        }
        com.mojang.blaze3d.pipeline.RenderTarget alvo = mc.m_91385_();
        if (!preparar(alvo)) {
            return;
        }
        try {

            float acess = mc.f_91066_.m_231924_().m_231551_().floatValue();
            // Flash strength is capped at 0.45 and cut to 30% while ChampionsFlash.hidden() is
            // true; e.g. clarao 0.9 gives 0.45, or 0.135 when hidden.
            float rachaFx = (float) Math.min(0.45D, tela.clarao()) * (ChampionsFlash.hidden() ? 0.3F : 1.0F);
            // Impact distortion is dropped in scene mode and whenever ChampionsFlash does not
            // allow the frame.
            boolean impactoFx = tela.impacto() != 0 && !cena && ChampionsFlash.frameAllowed();
            boolean linhasFx = tela.linhas() != null && FightCamera.speedLinesOn();
            for (net.minecraft.client.renderer.PostPass passo : ((com.dragonminez.mixin.client.PostChainAccessor) cadeia).dragonminez$getPasses()) {
                // Uniforms go only to passes whose name ends in diretor_pos; other passes keep
                // their own values.
                if (!passo.m_173046_().endsWith("diretor_pos")) {
                    continue;
                }
                EffectInstance sh = passo.m_110074_();
                sh.m_108954_("MascaraSampler", vazio::m_83975_);
                sh.m_108960_("Tempo").m_5985_((float) (t / 20.0D));
                sh.m_108960_("Grad").m_5805_((float) tela.dessatura(), (float) tela.contraste(),
                        (float) tela.exposicao(), (float) tela.largura());
                sh.m_108960_("Preserva").m_5805_(canal(tela.corPreservada(), 16), canal(tela.corPreservada(), 8),
                        canal(tela.corPreservada(), 0), 1.0F);
                sh.m_108960_("Tinta").m_5805_(canal(tela.tinta(), 16), canal(tela.tinta(), 8),
                        canal(tela.tinta(), 0), (float) tela.tintaForca());

                // A fixed 0.12 is added to the vignette, chromatic aberration is scaled by acess,
                // and scene mode sends 0.35 and 1 in place of 0.7 and 0.
                sh.m_108960_("Lente").m_5805_((float) tela.vinheta() + 0.12F,
                        (float) tela.aberracao() * acess, cena ? 0.35F : 0.7F, cena ? 1.0F : 0.0F);
                sh.m_108960_("Clarao").m_5805_(canal(tela.claraoCor(), 16), canal(tela.claraoCor(), 8),
                        canal(tela.claraoCor(), 0), rachaFx);
                sh.m_108960_("Impacto").m_5805_(impactoFx ? tela.impacto() : 0.0F, impacto[0], impacto[1],
                        (float) tela.impactoIdade());
                sh.m_108960_("Racha").m_5805_(0.5F, 0.5F, 0.0F, 0.0F);

                // The speed-line origin comes from linhas[0] and linhas[1], strength is scaled by
                // acess, and the last value is t rounded down.
                sh.m_108960_("Linhas").m_5805_(linhas[0], linhas[1],
                        linhasFx ? (float) tela.linhas().forca() * acess : 0.0F,
                        (float) Math.floor(t));
            }

            // Blend, depth test and culling are turned off for the full-screen passes.
            com.mojang.blaze3d.systems.RenderSystem.disableBlend();
            com.mojang.blaze3d.systems.RenderSystem.disableDepthTest();
            com.mojang.blaze3d.systems.RenderSystem.disableCull();
            cadeia.m_110023_(parcial);
        } catch (RuntimeException ex) {

            caiu(ex);
        } finally {

            // Runs even after a failure, so the rest of the frame draws with culling, depth test
            // and depth writes back on.
            alvo.m_83947_(true);
            com.dragonminez.champions.client.ChampionsBlend.restoreVanillaCache();
            com.mojang.blaze3d.systems.RenderSystem.enableCull();
            com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
            com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
        }
    }

    /**
     * Pulls one 8-bit channel out of a packed RGB int as a value from 0 to 1; for 0xFFC94A, shift
     * 16 gives 1.0 and shift 8 gives 201/255, about 0.79.
     */
    private static float canal(int cor, int deslocamento) {
        return ((cor >> deslocamento) & 0xFF) / 255.0F;
    }
}
