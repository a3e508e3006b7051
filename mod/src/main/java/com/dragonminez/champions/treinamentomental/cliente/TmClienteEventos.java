/*
 * Forge game-bus client handlers that link the mind training to the running game. They drive the
 * music once per tick and freeze player input in locked phases. They draw the pause-screen exit
 * button and route its clicks. They silence other music while the mind track plays, and clear
 * music and state on logout.
 */
package com.dragonminez.champions.treinamentomental.cliente;

import com.dragonminez.champions.treinamentomental.menu.BotaoSairPausa;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class TmClienteEventos {

    private TmClienteEventos() {}

    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent e) {
        // Runs once per tick at the end phase, and only while a local player exists, so the music
        // logic never runs on the title screen.
        if (e.phase != TickEvent.Phase.END || Minecraft.m_91087_().f_91074_ == null) return;
        MusicaMental.tick();
    }

    @SubscribeEvent
    public static void movimento(MovementInputUpdateEvent e) {
        // While movement is locked, both axis impulses and every key flag are cleared before the
        // player uses them.
        if (!TreinoMentalCliente.travarMovimento()) return;
        Input in = e.getInput();
        in.f_108567_ = 0f;
        in.f_108566_ = 0f;
        in.f_108571_ = false;
        in.f_108570_ = false;
        in.f_108569_ = false;
        in.f_108568_ = false;
        in.f_108572_ = false;
        in.f_108573_ = false;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void pausaDesenho(ScreenEvent.Render.Post e) {
        BotaoSairPausa.desenhar(e.getScreen(), e.getGuiGraphics(), e.getMouseX(), e.getMouseY());
    }

    /**
     * High priority so the exit button can cancel the press before the pause screen's own widgets
     * react to it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void pausaClique(ScreenEvent.MouseButtonPressed.Pre e) {
        if (BotaoSairPausa.apertou(e.getScreen(), e.getMouseX(), e.getMouseY(), e.getButton()))
            e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void pausaSoltou(ScreenEvent.MouseButtonReleased.Pre e) {
        if (BotaoSairPausa.soltou(e.getScreen(), e.getButton()))
            e.setCanceled(true);
    }

    @SubscribeEvent
    public static void som(PlaySoundEvent e) {
        if (e.getSound() == null) return;
        // Only music-category sounds are affected, and the mod's own `Faixa` is let through, or it
        // would block itself.
        if (e.getSound().m_8070_() != SoundSource.MUSIC || MusicaMental.ehNossa(e.getSound())) return;
        // Setting the sound to null drops the other music only while the player is in the mind and
        // the mind track is actually playing.
        if (TreinoMentalCliente.naMente() && MusicaMental.tocando()) e.setSound(null);
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
        // The track is told to fade out before the state is reset, so nothing keeps its old id.
        MusicaMental.parar();
        TreinoMentalCliente.limpar();
    }
}
