package com.dragonminez.champions.armas.fluxo.cliente;

import com.dragonminez.champions.armas.fluxo.ArmasFluxo;
import com.dragonminez.champions.armas.fluxo.ArmasFluxoTempos;
import com.dragonminez.champions.client.DashClashAnimationClient;
import com.dragonminez.champions.client.FlowAnimationClient;
import com.dragonminez.champions.client.GrabAnimationClient;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightClock;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Toca no cliente os clipes de arma do grab, do fluxo e do clash sobre cada jogador, numa camada própria
 * do {@link FightAnimator}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ArmasFluxoCliente {
    private ArmasFluxoCliente() {}

    /** As animações dos fluxos de arma, registradas no setup do cliente. */
    public static final ResourceLocation ANIMACOES =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/armas_fluxo.animation.json");

    /** Registra as animações no setup do cliente. */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void aoSetup(FMLClientSetupEvent evento) {
            evento.enqueueWork(() -> FightAnimator.registerAnimations(ANIMACOES));
        }
    }

    /**
     * The same object is passed on every play, cut, stop and release, so this layer is identified
     * by it alone.
     */
    public static final Object DONO = new Object();
    public static final int PRIORIDADE = 40;

    /** O que está tocando no boneco: a ORIGEM e o nome do clipe (pra não repicar o mesmo). */
    private static final class Pista {
        Object origem; String nome; float inicio; float dur; boolean laco; boolean soltando;
    }
    private static final Map<Integer, Pista> PISTAS = new HashMap<>();

    /** O clipe de fluxo que está tocando na entidade AGORA, ou {@code null}. */
    public static String clipe(Entity entidade) {
        Pista pista = entidade == null ? null : PISTAS.get(entidade.m_19879_());
        // A releasing track reports null, even though its clip may keep playing until the
        // scheduled stop time.
        return pista != null && !pista.soltando ? pista.nome : null;
    }

    @SubscribeEvent
    public static void aoQuadro(TickEvent.RenderTickEvent evento) {
        // Only the START phase is handled, so each frame updates once.
        if (evento.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel nivel = mc.f_91073_;
        // With no level, every track stops and the map is emptied.
        if (nivel == null) { limpar(); return; }
        float agora = FightClock.now();
        List<AbstractClientPlayer> jogadores = nivel.m_6907_();
        for (AbstractClientPlayer p : jogadores) {
            // A failure for one player releases only that body, at once, so the other players
            // still update and a broken clip does not stay on.
            try { atualizar(p, jogadores, agora); } catch (RuntimeException | LinkageError falha) { soltar(p.m_19879_(), agora, true); }
        }
        // Pistas de entidades que já não estão no mundo param e saem do mapa.
        Iterator<Map.Entry<Integer, Pista>> it = PISTAS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Pista> entrada = it.next();
            // Removing through the iterator avoids a ConcurrentModificationException while walking
            // the map.
            if (nivel.m_6815_(entrada.getKey()) == null) { FightAnimator.stop(entrada.getKey(), DONO, agora); it.remove(); }
        }
    }

    /**
     * Escolhe o clipe deste corpo: o do grab, senão o do fluxo, senão o do clash. A pista só é trocada
     * quando a origem ou o nome mudam.
     */
    private static void atualizar(Player p, List<AbstractClientPlayer> todos, float agora) {
        // Priority is grab, then flow, then clash. The first source present decides the origin
        // even when it yields no clip name.
        Object origem = null; String nome = null; int transicao = 0;

        GrabAnimationClient.Clip grab = GrabAnimationClient.clipFor(p);
        if (grab != null) {
            origem = grab; transicao = grab.transition();
            String celula = nomeDe(grab.animation());
            // The last argument is true when this body plays something other than a combat.grab_*
            // clip.
            nome = ArmasFluxo.grab(celula, familiaDoGrab(p, celula, todos), celula != null && !celula.startsWith("combat.grab_"));
        } else {
            FlowAnimationClient.Clip flow = FlowAnimationClient.clipFor(p);
            if (flow != null) {
                origem = flow; transicao = flow.transition();
                nome = ArmasFluxo.flow(flow.name(), ArmasFluxo.familia(p));
            } else {
                DashClashAnimationClient.Clip clash = DashClashAnimationClient.clipFor(p);
                if (clash != null) {
                    origem = clash; transicao = clash.transition();
                    Player outro = parceiroDoClash(p, todos);
                    // Só há clipe de trava se o parceiro do clash tem família de arma.
                    if (outro != null && ArmasFluxo.familia(outro) != null)
                        nome = ArmasFluxo.trava(clash.name(), ArmasFluxo.familia(p));
                }
            }
        }

        Pista pi = PISTAS.get(p.m_19879_());
        // With no clip, the track is released. It stops at once if some source is still active,
        // for example a clash whose partner has no weapon family; otherwise it stops at the clip's
        // end.
        if (nome == null) { if (pi != null) soltar(p.m_19879_(), agora, origem != null); return; }
        // Mesma origem e mesmo clipe: nada a trocar.
        if (pi != null && !pi.soltando && pi.origem == origem && nome.equals(pi.nome)) return;
        ArmasFluxoTempos.Tempo tempo = ArmasFluxoTempos.de(nome);
        // Uma pista por corpo: corta o que o dono tocava antes de tocar o novo.
        if (pi == null) { pi = new Pista(); PISTAS.put(p.m_19879_(), pi); }
        FightAnimator.cut(p.m_19879_(), DONO, agora);
        // The duration is taken from the clip's tick count and later added to the start time.
        pi.origem = origem; pi.nome = nome; pi.inicio = agora; pi.dur = tempo.ticks();
        pi.laco = tempo.laco(); pi.soltando = false;
        FightAnimator.play(p.m_19879_(), DONO, PRIORIDADE, agora, FightAnimator.clip(nome, tempo.laco(), transicao));
    }

    /**
     * Solta a pista do boneco: na hora se pedido ou se o clipe é em laço; senão só ao fim do clipe.
     */
    private static void soltar(int idBoneco, float agora, boolean naHora) {
        Pista pi = PISTAS.get(idBoneco);
        if (pi == null || pi.soltando) return;
        pi.soltando = true;
        // Example: inicio 10, dur 20, agora 15 stops at 30. If agora is 35 it stops at 35, never
        // in the past.
        float fim = naHora || pi.laco ? agora : Math.max(agora, pi.inicio + pi.dur);
        FightAnimator.stop(idBoneco, DONO, fim);
    }

    private static void limpar() {
        for (Integer id : PISTAS.keySet()) FightAnimator.stop(id, DONO, 0f);
        PISTAS.clear();
    }

    /** Ao sair do servidor, esquece as pistas e libera o dono. */
    @SubscribeEvent
    public static void aoSair(ClientPlayerNetworkEvent.LoggingOut evento) {
        // Unlike limpar, this issues no stop for each body before the owner is released.
        PISTAS.clear();
        FightAnimator.release(DONO);
    }

    /** O nome da primeira etapa da animação, ou null. */
    static String nomeDe(RawAnimation animacao) {
        if (animacao == null || animacao.getAnimationStages().isEmpty()) return null;
        return animacao.getAnimationStages().get(0).animationName();
    }

    /**
     * A família de arma do grab: a própria se este corpo toca um {@code combat.grab_*}; senão a de quem
     * agarra mais perto.
     */
    private static String familiaDoGrab(Player grabbed, String celula, List<AbstractClientPlayer> todos) {
        if (celula == null) return null;
        if (celula.startsWith("combat.grab_")) return ArmasFluxo.familia(grabbed);
        // Quem agarra: o jogador mais perto com um grab_* tocando agora.
        Player segurando = null; double melhor = 16.0;
        for (AbstractClientPlayer outro : todos) {
            if (outro == grabbed) continue;
            GrabAnimationClient.Clip g = GrabAnimationClient.clipFor(outro);
            String tocando = g == null ? null : nomeDe(g.animation());
            if (tocando == null || !tocando.startsWith("combat.grab_")) continue;
            double d = outro.m_20280_(grabbed);
            if (d < melhor) { melhor = d; segurando = outro; }
        }
        return segurando == null ? null : ArmasFluxo.familia(segurando);
    }

    /**
     * O parceiro do clash de {@code p}: o outro jogador com DashClash ativo mais perto.
     */
    private static Player parceiroDoClash(Player p, List<AbstractClientPlayer> todos) {
        // Same bound as the grab search. With no qualifying player the result is null, and the
        // caller then plays no lock clip.
        Player melhor = null; double melhorDist = 16.0;
        for (AbstractClientPlayer outro : todos) {
            if (outro == p || DashClashAnimationClient.clipFor(outro) == null) continue;
            double d = outro.m_20280_(p);
            if (d < melhorDist) { melhorDist = d; melhor = outro; }
        }
        return melhor;
    }

}
