package com.dragonminez.champions.herdeiro.cliente;

import com.dragonminez.champions.herdeiro.HerdeiroEvento;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.event.GeoRenderEvent;

/**
 * Esconde no cliente o corpo das entidades que uma tecnica do Herdeiro faz sumir. As janelas de tempo
 * vem de {@link HerdeiroSome}, registradas em {@link #evento}; enquanto a janela de uma entidade esta
 * aberta, o render dela (vanilla via {@code RenderLivingEvent} e GeckoLib via
 * {@code GeoRenderEvent.Entity}) e cancelado. As janelas expiram pelo tempo e sao drenadas por
 * {@link #vencidas}; {@link #limpar} apaga todas. Jogadores nunca sao escondidos por aqui.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class HerdeiroCorpos {

    private HerdeiroCorpos() {}

    /** id da entidade -> [inicio, fim] (ms, base do {@code evento.iniMs}) em que o corpo fica escondido. */
    private static final Map<Integer, long[]> ESCONDE = new HashMap<>();

    /** Registra (ou estende) as janelas de corpo escondido de um evento de tecnica. */
    static void evento(HerdeiroEvento evento) {
        if (evento == null) return;
        Minecraft mc = Minecraft.m_91087_();
        for (HerdeiroSome.Janela j : HerdeiroSome.janelas(evento, id -> {
                Entity e = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(id);
                return e == null ? -1 : e.m_20206_();      // entidade desconhecida => -1
            })) {
            // Window bounds are seconds after the event start; iniMs 10000 with de 0.25 and ate
            // 1.5 gives 10250 to 11500 ms.
            long de = evento.iniMs + Math.round(j.de() * 1000.0);
            long ate = evento.iniMs + Math.round(j.ate() * 1000.0);
            long[] cur = ESCONDE.get(j.id());
            // A second window for the same id merges into one span from the earliest start to the
            // latest end, so any gap between the two stays hidden too.
            if (cur != null) { de = Math.min(de, cur[0]); ate = Math.max(ate, cur[1]); }
            ESCONDE.put(j.id(), new long[]{ de, ate });
        }
    }

    /** Limpa todas as janelas. */
    static void limpar() { ESCONDE.clear(); }

    /** Remove as janelas que ja passaram do fim. */
    static void vencidas(long agora) {
        // The end is inclusive: a window survives while agora equals its end.
        if (!ESCONDE.isEmpty()) ESCONDE.values().removeIf(v -> agora > v[1]);
    }

    /** Esta entidade esta escondida agora? Null e jogadores nunca; testa a janela pela chave
     *  {@link Entity#m_19879_()}. */
    static boolean escondido(Entity e) {
        // The Player check runs before the lookup, so a player is not hidden even if its id got a
        // window.
        if (ESCONDE.isEmpty() || e == null || e instanceof Player) return false;
        long[] w = ESCONDE.get(e.m_19879_());
        if (w == null) return false;
        // Compared against the wall clock, so evento.iniMs must come from the same clock.
        long agora = System.currentTimeMillis();
        return agora >= w[0] && agora <= w[1];
    }

    /** Renderer vanilla: cancelar o Pre nao desenha o modelo. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void vanilla(RenderLivingEvent.Pre<?, ?> ev) {
        // Any failure while checking leaves the entity drawn.
        try { if (escondido(ev.getEntity())) ev.setCanceled(true); }
        catch (RuntimeException | LinkageError err) { /* nao esconde */ }
    }

    /** Renderer GeckoLib: mesmo corte para as entidades geo. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void gecko(GeoRenderEvent.Entity.Pre ev) {
        try { if (escondido(ev.getEntity())) ev.setCanceled(true); }
        catch (RuntimeException | LinkageError err) { /* nao esconde */ }
    }
}
