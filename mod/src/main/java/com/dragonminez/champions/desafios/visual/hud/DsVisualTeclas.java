package com.dragonminez.champions.desafios.visual.hud;

import com.dragonminez.champions.desafios.cliente.DsCliente;
import com.dragonminez.champions.desafios.comum.DsFase;
import com.dragonminez.champions.desafios.rede.DsEscolhaS2C;
import com.dragonminez.champions.fight.client.FightScreen;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

/**
 * As teclas do painel:
 *  - {@link #PRONTO} (padrão **J**): pede pronto no {@code RESPIRO} ou na {@code ESCOLHA};<br>
 *  - as teclas da hotbar <b>1/2/3</b> do jogador escolhem a opção do cartão de escolha.
 * Só leem o teclado quando há corrida ATIVA.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class DsVisualTeclas {

    private DsVisualTeclas() {
    }

    /** J, padrão. */
    public static final KeyMapping PRONTO = new KeyMapping(
            "key.dsv.pronto", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_J, "key.categories.dsv");

    /** A tecla PRONTO para exibição. */
    public static Component pronto() {
        return FightScreen.key(PRONTO);
    }

    /**
     * Not an event handler itself; the RegisterKeyMappingsEvent listener must call it for J to
     * exist.
     */
    public static void registrar(RegisterKeyMappingsEvent e) {
        e.register(PRONTO);
        // 1/2/3: as próprias teclas da hotbar do jogo — nenhum binding do mod
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void tick(TickEvent.ClientTickEvent e) {
        // Running only in START handles input once per tick.
        if (e.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !DsCliente.naCorrida()) return;

        // pronto só quando a corrida respira OU escolhe
        while (PRONTO.m_90859_()) {
            var f = DsCliente.estado().fase();
            if (f == DsFase.RESPIRO || f == DsFase.ESCOLHA) DsCliente.pronto();
        }

        // com escolha aberta, as teclas 1/2/3 da hotbar do jogador escolhem a opção
        DsEscolhaS2C esc = DsCliente.escolha();
        // Returning before reading keeps hotbar presses queued for the open screen.
        if (esc == null || mc.f_91080_ != null) return; // tela de menu de verdade aberta: não briga
        // Only the first min(3, options) hotbar keys are checked.
        for (int i = 0; i < Math.min(3, esc.opcoes().size()); i++) {
            KeyMapping k = mc.f_91066_.f_92056_[i];
            boolean clicou = false;
            while (k.m_90859_()) clicou = true;
            if (clicou) {
                DsTelaEscolha.escolher(esc.opcoes().get(i).id());
                // Only one option is chosen per tick, and the later keys stay queued.
                return;
            }
        }
    }
}
