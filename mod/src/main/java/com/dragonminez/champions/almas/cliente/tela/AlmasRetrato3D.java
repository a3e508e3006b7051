/*
 * Draws a 3D figure of a soul inside a UI box from a JSON profile. The entity is built once per
 * distinct profile through SoulPresentation.create and cached in corpo, and a changed profile
 * clears both the cache and any earlier failure. Each call sways the figure with a sine, scales it
 * to the box height and renders it like the inventory entity inside a pushed pose that is popped
 * in a finally block.
 */
package com.dragonminez.champions.almas.cliente.tela;

import com.dbchampions.core.client.soul.SoulPresentation;
import com.dragonminez.champions.client.ClientOnlyEntityIds;
import com.dragonminez.champions.npc.ChampionsNpcFighterEntity;
import com.dragonminez.client.gui.character.util.MenuFadeContext;
import com.dragonminez.client.render.PortraitRenderContext;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Quaternionf;

/**
 * O retrato 3D da alma dentro da caixa, criado por {@link SoulPresentation#create}
 * e desenhado como a entidade do inventário.
 */
@OnlyIn(Dist.CLIENT)
final class AlmasRetrato3D {

    /**
     * Profile text the cached body was built from, compared by content on every call.
     */
    private String perfil = "";
    private Mob corpo;
    /**
     * Once set, no build or render is tried again until the profile text changes.
     */
    private boolean falhou;

    boolean desenhar(GuiGraphics g, String perfilJson, String sugestao, int x, int y,
            int altura, float anim) {
        // False tells the caller nothing was drawn, here when there is no profile, player or
        // level.
        if (perfilJson == null || perfilJson.isBlank()) return false;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel nivel = mc.f_91073_;
        if (mc.f_91074_ == null || nivel == null) return false;
        if (!perfilJson.equals(perfil)) {
            perfil = perfilJson;
            corpo = null;
            falhou = false;
        }
        if (falhou) return false;
        try {
            if (corpo == null) {
                Mob feito = SoulPresentation.create(nivel, perfilJson, sugestao, 1);
                // Only a ChampionsNpcFighterEntity is accepted; anything else, including null,
                // marks the profile as failed.
                if (!(feito instanceof ChampionsNpcFighterEntity)) {
                    falhou = true;
                    return false;
                }
                corpo = ClientOnlyEntityIds.assign(feito);
            }
            Mob s = corpo;
            // Acompanha os tiques do jogador para as animações andarem.
            s.f_19797_ = mc.f_91074_.f_19797_;
            // Example: the yaw sways 28 degrees either side of 180, from 152 to 208, and is
            // exactly 180 at anim 0.
            float yaw = 180f + (float) Math.sin(anim * 0.7) * 28f;
            s.f_20883_ = s.f_20884_ = yaw;
            s.m_146922_(yaw);
            s.f_19859_ = s.f_20885_ = s.f_20886_ = yaw;
            s.m_146926_(0f);
            s.f_19860_ = 0f;
            // Example: altura 90 with a body height of 1.8 gives round(50) = 50; heights under 1.2
            // are treated as 1.2, and the scale never drops below 8.
            int escala = Math.max(8, Math.round(altura / Math.max(1.2f, s.m_20206_())));
            Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
            Quaternionf camera = new Quaternionf();
            g.m_280262_();
            // The pose pushed here is popped in the finally block, even when rendering throws.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0f, 0f, 150f);
            try {
                PortraitRenderContext.run(() ->
                        MenuFadeContext.runOpaque(() ->
                                InventoryScreen.m_280432_(g, x, y, escala, pose, camera, s)));
            } finally {
                g.m_280262_();
                g.m_280168_().m_85849_();
            }
            return true;
        } catch (RuntimeException | LinkageError e) {
            falhou = true;
            return false;
        }
    }
}
