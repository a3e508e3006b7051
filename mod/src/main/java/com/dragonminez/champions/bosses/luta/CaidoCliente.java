package com.dragonminez.champions.bosses.luta;

import com.dragonminez.champions.bosses.cliente.BossesCliente;
import com.dragonminez.champions.bosses.comum.BossFxVisao;
import com.dragonminez.champions.bosses.rede.BossesRede;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightClock;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Lado cliente da forma caído: toca as animações de queda e levantar e trava o movimento e a
 * interação do jogador local enquanto ele está caído.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class CaidoCliente {

    private CaidoCliente() {}

    /**
     * One shared key is passed to every play and stop call in this class.
     */
    private static final Object POSE = new Object();

    // Margem somada à duração da queda antes de destravar sozinho.
    private static final long FOLGA_MS = 1500L;

    /** Travado até este instante (epochMs). Zero: não tá travado. */
    private static volatile long travadoAteMs = 0L;

    /** O jogador local está travado pela queda? Destrava sozinho quando o prazo passa. */
    public static boolean travado() {
        // The field is read once, so the zero check and the time comparison see the same value.
        long ate = travadoAteMs;
        if (ate == 0L) return false;
        if (System.currentTimeMillis() < ate) return true;
        // An expired deadline is reset to zero, so later calls return at the first check.
        travadoAteMs = 0L;
        return false;
    }

    private static boolean assinou = false;

    @SubscribeEvent
    public static void entrou(ClientPlayerNetworkEvent.LoggingIn ev) {
        // Each login clears any lock left over from the previous session.
        travadoAteMs = 0L;
        // The receiver is registered only on the first login. Later logins only reset the lock.
        if (assinou) return;
        assinou = true;
        BossesCliente.aoReceber(3, CaidoCliente::recebeu);
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut ev) {
        travadoAteMs = 0L;
    }

    private static void recebeu(String json) {
        BossFxVisao f = BossesRede.ler(json, BossFxVisao.class);
        // Only effects whose name starts with "caido" are handled here.
        if (f == null || f.fx == null || !f.fx.startsWith("caido")) return;
        int id;
        // extra must hold the entity id. A null or non-numeric value drops the message.
        try { id = Integer.parseInt(f.extra); } catch (NumberFormatException semId) { return; }
        // A trava é só do jogador local; a animação vale para qualquer entidade.
        var mc = Minecraft.m_91087_();
        boolean eu = mc.f_91074_ != null && mc.f_91074_.m_19879_() == id;
        float agora = FightClock.now();
        String fx = f.fx;
        switch (fx) {
            case "caido" -> {
                // Example: duracaoMs 10000 locks for 11500 ms from now. The lock then clears on
                // its own even if "caido_fim" never arrives.
                if (eu) travadoAteMs = System.currentTimeMillis() + f.duracaoMs + FOLGA_MS;
                FightAnimator.play(id, POSE, 29, agora, FightAnimator.loop("dsv.derrubado", 4));
            }
            case "caido_fim" -> {
                if (eu) travadoAteMs = 0L;
                FightAnimator.play(id, POSE, 29, agora, FightAnimator.hold("dsv.levanta", 2));
                // The stop is scheduled 12 FightClock units later, after the stand-up animation
                // starts.
                FightAnimator.stop(id, POSE, agora + 12.0F);
            }
            case "caido_executado" -> {
                if (eu) travadoAteMs = 0L;
                FightAnimator.stop(id, POSE, agora);
            }
        }
    }

    // Zera todo o input de movimento enquanto travado.
    @SubscribeEvent
    public static void movimento(MovementInputUpdateEvent ev) {
        if (!travado()) return;
        Input in = ev.getInput();
        // Both movement axes and every input flag are cleared, so no movement input gets through.
        in.f_108567_ = 0f;
        in.f_108566_ = 0f;
        in.f_108571_ = false;
        in.f_108570_ = false;
        in.f_108569_ = false;
        in.f_108568_ = false;
        in.f_108572_ = false;
        in.f_108573_ = false;
    }

    @SubscribeEvent
    public static void interacao(InputEvent.InteractionKeyMappingTriggered ev) {
        if (!travado()) return;
        // Cancels the attack, use or pick action while locked, without swinging the hand.
        ev.setSwingHand(false);
        ev.setCanceled(true);
    }
}
