package com.dragonminez.champions.divino.visual.patamar2.cliente;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.divino.DivinoFormas;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.cliente.DivinoCliente;
import com.dragonminez.champions.divino.rede.PacoteVisivel;
import com.dragonminez.champions.divino.visual.VisualDivino;
import com.dragonminez.champions.divino.visual.cliente.VisualJogador;
import com.dragonminez.champions.divino.visual.patamar2.AuraResquicio;
import com.dragonminez.champions.divino.visual.patamar2.NosII;
import com.dragonminez.champions.divino.visual.patamar2.TrocaVisual;
import com.dragonminez.champions.divino.visual.patamar2.logica.TrocaEstado;
import com.dragonminez.champions.divino.visual.patamar2.logica.TrocaTempo;
import com.dragonminez.champions.divino.visual.patamar2.logica.VisivelTroca;
import com.dragonminez.champions.transformation.client.TransformacaoClient;
import com.dragonminez.client.render.DMZPlayerRenderer;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import software.bernie.geckolib.event.GeoRenderEvent;
import software.bernie.geckolib.renderer.GeoRenderer;

/**
 * Montagem cliente da forma II: instala a camada do corpo nos renderers de jogador, recebe o estado
 * replicado e, no jogo, detecta viradas de lado, ajusta o campo de visão e limpa o estado ao sair.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class VisualPatamar2Cliente {
    private VisualPatamar2Cliente() {}

    @SubscribeEvent
    public static void cliente(FMLClientSetupEvent evento) {
        // The layer hook goes on the Forge game bus, not the mod bus this class listens on. It is
        // added during setup so it is in place before renderers compile their layers.
        MinecraftForge.EVENT_BUS.addListener(VisualPatamar2Cliente::aoCompilarCamadas);
        // enqueueWork runs these installs on the main thread after parallel setup. One
        // visible-state listener is registered for each divine race id.
        evento.enqueueWork(() -> {
            RecorteII.instalar();
            NosIICliente.instalar();
            for (RacaDivina divina : RacaDivina.values()) DivinoCliente.ouvirVisivel(divina.id, VisualPatamar2Cliente::visivel);
        });
    }

    /** Instala a camada de corpo quando o GeckoLib compila as camadas de um renderer. */
    static void aoCompilarCamadas(GeoRenderEvent.Entity.CompileRenderLayers evento) {
        instalar(evento.getRenderer());
    }

    /**
     * Weak keys let a discarded renderer be collected. The backing WeakHashMap is not thread-safe,
     * so every access locks the set.
     */
    private static final Set<Object> INSTALADOS = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Instala a camada de corpo em um renderer de jogador, uma vez só por renderer. Outros renderers são
     * ignorados; uma falha ao montar a camada é registrada sem derrubar a renderização.
     */
    public static void instalar(GeoRenderer<?> renderer) {
        if (!(renderer instanceof DMZPlayerRenderer dmz)) return;
        synchronized (INSTALADOS) {
            // add returns false for a renderer already seen, so a repeated compile event does not
            // stack a second layer. The renderer is marked before the attempt, so a failed install
            // is not retried.
            if (!INSTALADOS.add(renderer)) return;
        }
        try {
            dmz.addRenderLayer(new CamadaII<>(dmz));
        } catch (RuntimeException | LinkageError erro) {
            LogUtil.error(Env.CLIENT, "Visual da forma II: a camada do corpo não entrou ({})", String.valueOf(erro));
        }
    }

    /**
     * Recebe o estado replicado: repassa as marcas, atualiza o estado de troca da entidade e define o
     * resquício da aura a partir da carga.
     */
    static void visivel(DivinoCliente.EstadoVisivel estado) {
        PacoteVisivel pacote = estado.pacote();
        MarcasMundoII.receber(estado);
        // An inactive packet clears the remnant and leaves the swap state untouched.
        if (!pacote.ativo()) {
            AuraResquicio.definir(pacote.entidade(), 0F, false);
            return;
        }
        int[] carga = pacote.valores();
        TrocaVisual.estado(pacote.entidade()).visivel(VisivelTroca.valida(pacote.esquema(), carga),
                pacote.esquema(), RecorteII.atual(), VisualJogador.agora());

        //o resquício vem da sexta posição da carga, fora do esquema 2 e só quando o recorte o permite
        int traco = pacote.esquema() != 2 && carga.length > 5
                && RecorteII.atual().troca.resquicio() ? carga[5] : 0;
        AuraResquicio.definir(pacote.entidade(), VisivelTroca.fracao(traco), VisivelTroca.limpo(traco));
    }

    /** Barramentos do jogo: detecção de virada, câmera e limpeza. */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
    public static final class Jogo {
        private Jogo() {}

        private static final Int2IntOpenHashMap LADOS = new Int2IntOpenHashMap();
        private static final Int2LongOpenHashMap CENAS = new Int2LongOpenHashMap();
        /** Por quanto tempo depois de uma transformação uma virada de lado não dispara a troca. */
        static final long CENA_MS = 3000L;
        /** O último mundo visto; quando muda, o estado é limpo. */
        private static ClientLevel nivel;

        @SubscribeEvent
        public static void tique(TickEvent.ClientTickEvent evento) {
            // The tick event fires in both START and END. Only END is handled, so each tick is
            // counted once.
            if (evento.phase != TickEvent.Phase.END) return;
            Minecraft minecraft = Minecraft.m_91087_();
            // Any change of level, including to or from null, clears everything, because entity
            // ids only hold within one level.
            if (minecraft.f_91073_ != nivel) {
                nivel = minecraft.f_91073_;
                limpar();
            }
            // This comes after the level check so that state is still cleared while the visuals
            // are off.
            if (minecraft.f_91073_ == null || !VisualDivino.ligado() || !RecorteII.ligado()) return;

            boolean aliado = JogadorII.reduzido();
            boolean troca = RecorteII.visual().troca();
            long agora = VisualJogador.agora();
            for (AbstractClientPlayer jogador : minecraft.f_91073_.m_6907_()) {
                int lado = JogadorII.lado(StatsProvider.get(StatsCapability.INSTANCE, jogador).orElse(null));
                // For a player not seen before, put returns the map default of 0, so a first
                // sighting reads as side 0.
                int anterior = LADOS.put(jogador.m_19879_(), lado);
                //uma transformação em curso marca o início de uma cena
                if (lado != 0 && TransformacaoClient.alvo(jogador, 1F) != null)
                    CENAS.put(jogador.m_19879_(), agora);
                //virada entre os lados 1 e 2, fora da janela de uma cena recente
                if (troca && anterior + lado == 3
                        && anterior != lado
                        && (!CENAS.containsKey(jogador.m_19879_()) || agora - CENAS.get(jogador.m_19879_()) > CENA_MS))
                    TrocaVisual.estado(jogador.m_19879_()).virou(lado == 2, agora);
                // Side 2 players get footprints and nodes every tick. The double body is added
                // only when the marks report doubles.
                if (lado == 2) {
                    MarcasMundoII.passos(jogador, aliado);
                    NosIICliente.jogador(jogador, agora);
                    if (MarcasMundoII.temDuplos(jogador.m_19879_()))
                        DuploCorpo.jogador(jogador, agora);
                }
            }
            // Runs once per tick after all players are seen.
            NosIICliente.tique(minecraft, agora);
            // Size guard: past 256 ids both maps are wiped. That also drops open scene windows,
            // and the next put for every player reads side 0 again.
            if (LADOS.size() > 256) {
                LADOS.clear();
                CENAS.clear();
            }
        }

        /** Durante a troca do próprio jogador, acrescenta o deslocamento de campo de visão da raça. */
        @SubscribeEvent
        public static void campoDeVisao(ViewportEvent.ComputeFov evento) {
            Minecraft minecraft = Minecraft.m_91087_();
            // Only the configured FOV is adjusted, and only while the camera is the local player
            // itself.
            if (evento.usedConfiguredFov() && minecraft.f_91074_ != null
                    && minecraft.m_91288_() == minecraft.f_91074_) {
                TrocaEstado estado = TrocaVisual.viva(minecraft.f_91074_.m_19879_(), VisualJogador.agora());
                if (estado == null || estado.quebrou() || !RecorteII.visual().troca()
                        || !VisualDivino.ligado() || !RecorteII.ligado()
                        || !JogadorII.efeitosDeTela()) return;
                RacaDivina divina = DivinoFormas.racaDe(StatsProvider.get(StatsCapability.INSTANCE,
                        minecraft.f_91074_).orElse(null));
                if (divina == null) return;
                float recuo = TrocaTempo.fov(estado.u(VisualJogador.agora()), JogadorII.reduzido(),
                        DadosII.troca(divina.id).fov);
                // Offsets of 0.001 or less are skipped and leave the FOV as computed.
                if (recuo > 0.001F) evento.setFOV(evento.getFOV() + recuo);
            }
        }

        /** Ao sair do servidor, esquece o recorte e limpa todo o estado. */
        @SubscribeEvent
        public static void saiu(ClientPlayerNetworkEvent.LoggingOut evento) {
            RecorteII.esquecer();
            NosII.limpar();
            // With the level set to null, the next tick that has a level sees a change and clears
            // again.
            nivel = null;
            limpar();
        }

        /**
         * Clears every per-entity map and cache. It is called on a level change and on logout.
         */
        private static void limpar() {
            LADOS.clear();
            CENAS.clear();
            TrocaVisual.limpar();
            AuraResquicio.limpar();
            MarcasMundoII.limpar();
            NosIICliente.limpar();
            DuploCorpo.limpar();
        }
    }
}
