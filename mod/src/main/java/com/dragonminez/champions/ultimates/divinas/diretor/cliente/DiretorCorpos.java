/*
 * Redraws scene bodies with an offset, turn, scale, scene light and fog tint while a director
 * scene shows, and suppresses other world entities once the stage covers enough of the view.
 * desenhar is the render hook that resolves the view. desenhar0 then either returns false, returns
 * true without drawing, or re-renders the entity through the dispatcher under a changed pose and
 * returns true. The flags noMundo and dentro gate the entry points and stop re-entry during that
 * re-render.
 */
package com.dragonminez.champions.ultimates.divinas.diretor.cliente;

import com.dragonminez.champions.client.aura.AuraCorpoLote;
import com.dragonminez.champions.ultimates.divinas.diretor.Quadro;
import com.dragonminez.champions.ultimates.divinas.diretor.Quem;
import com.dragonminez.client.render.util.IrisCompat;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.phys.Vec3;

public final class DiretorCorpos {

    private DiretorCorpos() { }

    private static boolean dentro;
    private static boolean noMundo;
    private static boolean avisou;

    /**
     * While off, desenhar, semRecorte and reflexo return false or null.
     */
    static void noMundo(boolean ligado) {
        noMundo = ligado;
    }

    static void limpar() {
        avisou = false;
    }

    private static Quem quem(Entity alvo) {
        CorposVivos corpos = DiretorCliente.corpos();
        return corpos == null ? null : corpos.quem(alvo);
    }

    /**
     * Only these entity kinds can be suppressed under the stage.
     */
    private static boolean doMundo(Entity alvo) {
        return alvo instanceof LivingEntity || alvo instanceof ItemEntity
                || alvo instanceof HangingEntity || alvo instanceof Boat
                || alvo instanceof AbstractMinecart || alvo instanceof Display
                || alvo instanceof ExperienceOrb || alvo instanceof FallingBlockEntity;
    }

    /**
     * True for a body seen through the lens with bodies enabled, or whose adjustment moves it by
     * more than 0.001 (squared length above 1e-6).
     */
    public static boolean semRecorte(Entity alvo) {
        DiretorCliente.Vista vista = noMundo ? DiretorCliente.daEntidade(alvo) : null;
        return vista != null && DiretorCliente.na(vista, v -> semRecorte0(alvo));
    }

    private static boolean semRecorte0(Entity alvo) {
        if (!DiretorCliente.comCorpos()) {
            return false;
        }
        if (DiretorCliente.naLente()) {
            return true;
        }
        Quadro quadro = DiretorCliente.quadro(DiretorCliente.parcial);
        Quadro.Ajuste ajuste = quadro == null ? null : quadro.corpo().ajuste(quem(alvo));
        return ajuste != null && ajuste.fora(false).m_82556_() > 1.0e-6;
    }

    public static boolean desenhar(EntityRenderDispatcher despachante, Entity alvo, double x, double y, double z,
                                   float giro, float parcial, PoseStack pilha,
                                   MultiBufferSource tampao, int luz) {
        // dentro is set while desenhar0 re-renders a body, so the nested call for it returns false
        // here instead of recursing.
        if (dentro || !noMundo) {
            return false;
        }
        try {
            DiretorCliente.Vista vista = DiretorCliente.daEntidade(alvo);
            if (vista != null) {
                return DiretorCliente.na(vista,
                        v -> desenhar0(despachante, alvo, x, y, z, giro, parcial, pilha, tampao, luz));
            }
            // Without a view the entity is still handled while the director is active, which is
            // how non-scene entities get suppressed.
            return DiretorCliente.ativo()
                    && desenhar0(despachante, alvo, x, y, z, giro, parcial, pilha, tampao, luz);
        } catch (RuntimeException e) {
            if (!avisou) {
                DiretorCliente.falha("o corpo", e);
            }
            avisou = true;
            return false;
        }
    }

    private static boolean desenhar0(EntityRenderDispatcher despachante, Entity alvo, double x, double y, double z,
                                     float giro, float parcial, PoseStack pilha,
                                     MultiBufferSource tampao, int luz) {
        Quadro quadro = DiretorCliente.quadro(parcial);
        if (quadro == null || IrisCompat.isRenderingShadowPass()) {
            return false;
        }
        double cobertura = DiretorPalco.cobertura(quadro);
        Quem quem = quem(alvo);
        if (quem == null) {
            // Non-body entities are suppressed only at coverage of one half or more, when they are
            // a world kind and not linked to any scene body.
            return cobertura >= 0.5 && doMundo(alvo) && !daCena(alvo);
        }

        boolean naLente = DiretorCliente.naLente();
        Quadro.Ajuste ajuste = DiretorCliente.comCorpos() ? quadro.corpo().ajuste(quem) : null;
        if (ajuste != null && ajuste.oculto() && naLente) {
            return true;
        }
        int luzCena = luz;
        // Among stages with k of at least 0.5, the last one wins. Light 15 packs to full-bright
        // 0xF000F0; any other level is packed as block light with sky light 0.
        if (cobertura >= 0.5) {
            for (Quadro.PalcoVivo vivo : quadro.mundo().palcos()) {
                if (vivo.k() >= 0.5) {
                    luzCena = vivo.palco().luz() >= 15 ? 0xF000F0
                            : LightTexture.m_109885_(vivo.palco().luz(), 0);
                }
            }
        }

        Vec3 deslocamento = ajuste == null ? Vec3.f_82478_
                : DiretorCliente.direcao(ajuste.fora(naLente).m_82549_(DiretorCliente.corpos().correcao(quem)));
        // Turn, scale and tint apply only through the lens, and the tint is forced to 0 when
        // DiretorTela.iris() is true.
        float rotacao = ajuste != null && naLente ? (float) ajuste.giro() : 0f;
        float escala = ajuste != null && naLente ? (float) ajuste.escala() : 1f;
        float forca = ajuste != null && naLente && !DiretorTela.iris() ? (float) ajuste.forca() : 0f;
        if (luzCena == luz && deslocamento.m_82556_() < 1e-8
                && Math.abs(escala - 1f) < 0.002f && forca <= 0.004f && Math.abs(rotacao) < 0.01f) {
            return false;
        }

        // The tint needs a BufferSource because comTinta flushes it around the draw; with any
        // other buffer the body is drawn untinted.
        MultiBufferSource.BufferSource fonteTinta = forca > 0.004f && tampao instanceof MultiBufferSource.BufferSource fonte
                ? fonte : null;
        dentro = true;
        pilha.m_85836_();
        try {
            // The sequence is: translate by x plus the offset, turn and scale, then translate back
            // by -x. Because the dispatcher adds x, y, z again, this pivots the turn and scale on
            // the entity.
            pilha.m_85837_(x + deslocamento.f_82479_, y + deslocamento.f_82480_, z + deslocamento.f_82481_);
            if (rotacao != 0f) {
                pilha.m_252781_(Axis.f_252392_.m_252977_(rotacao));
            }
            if (escala != 1f) {
                pilha.m_85841_(escala, escala, escala);
            }
            pilha.m_85837_(-x, -y, -z);
            // A final copy is required because luzCena is reassigned above and lambdas capture
            // only effectively final locals.
            int luzFixa = luzCena;
            if (fonteTinta == null) {
                despachante.m_114384_(alvo, x, y, z, giro, parcial, pilha, tampao, luzCena);
            } else {
                comTinta(ajuste.tinta(), forca, fonteTinta,
                        () -> despachante.m_114384_(alvo, x, y, z, giro, parcial, pilha, tampao, luzFixa));
            }
        } finally {
            // Popping in finally keeps the pose stack balanced and clears dentro even if rendering
            // throws.
            pilha.m_85849_();
            dentro = false;
        }
        return true;
    }

    private static boolean daCena(Entity alvo) {
        for (Quem quem : Quem.values()) {
            Entity outra = DiretorCliente.corpos().entidade(quem);
            if (outra != null && (alvo.m_20367_(outra) || outra.m_20367_(alvo))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both batches are flushed before and after the draw, so only the body's geometry meets the
     * changed fog; the previous fog start, end and colour are then restored.
     */
    private static void comTinta(int cor, float forca, MultiBufferSource.BufferSource fonte, Runnable desenho) {
        AuraCorpoLote.fechar();
        fonte.m_109911_();
        float inicioAntigo = RenderSystem.getShaderFogStart();
        float fimAntigo = RenderSystem.getShaderFogEnd();
        float[] corAntiga = RenderSystem.getShaderFogColor().clone();
        try {
            // Fog ending before the camera tints the whole body with the fog colour at the given strength.
            RenderSystem.setShaderFogStart(-2f);
            RenderSystem.setShaderFogEnd(-1f);
            // cor is packed as 0xRRGGBB and forca becomes the fog alpha; for example, 0xFF8000
            // gives 1.0, about 0.5 and 0.
            RenderSystem.setShaderFogColor(((cor >> 16) & 0xFF) / 255f, ((cor >> 8) & 0xFF) / 255f,
                    (cor & 0xFF) / 255f, forca);
            desenho.run();
        } finally {
            AuraCorpoLote.fechar();
            fonte.m_109911_();
            RenderSystem.setShaderFogStart(inicioAntigo);
            RenderSystem.setShaderFogEnd(fimAntigo);
            RenderSystem.setShaderFogColor(corAntiga[0], corAntiga[1], corAntiga[2], corAntiga[3]);
        }
    }

    /**
     * Returns the frame's reflection for a body only when all four gates pass, otherwise null.
     */
    public static Quadro.Reflexo reflexo(Entity alvo) {
        if (!noMundo || !DiretorCliente.ativo() || !DiretorCliente.naLente() || !DiretorCliente.comCorpos()) {
            return null;
        }
        Quem quem = quem(alvo);
        if (quem == null) {
            return null;
        }
        Quadro quadro = DiretorCliente.quadro(DiretorCliente.parcial);
        return quadro == null ? null : quadro.corpo().reflexo(quem);
    }
}
