package com.dragonminez.champions.linhagem.client.momentos.corpo;

import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.linhagem.client.momentos.LinhagemPecas;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Registra no LinhagemPecas as peças de corpo: clipes, camadas, auras, pós-imagem e corpo oculto,
 * todas por nome a partir das listas abaixo.
 */
public final class LinhagemCorpo {

    /** Clipes de corpo registrados como peças "clip.&lt;id&gt;". */
    public static final List<String> CLIPES = List.of(
        "cauda_chicote", "braco_estica", "braco_brota", "borracha", "torce", "esquiva_maos_atras",   // 1-6
        "peteleco", "corte_espada", "dedo_raio", "ombros_peso",                                      // 7-10
        "olhar",                                                                                     // 11
        "asas_vibram", "reaparece");                                                                 // 12-13

    /** Camadas registradas como "camada.&lt;id&gt;" (LinhagemCamadas). */
    public static final List<String> CAMADAS = List.of(
        "pedra", "pedra_pernas", "pele_pedra", "rachaduras_roxas", "circuito", "hex_varredura",
        "manchas_brilho", "brasa", "m_testa", "olhos", "antenas");

    /** Auras registradas como "aura.&lt;id&gt;" (LinhagemAuraClient). */
    public static final List<String> AURAS = List.of(
        "borda_branca", "raios_dourados", "tremula_prata", "coluna", "apaga", "espinhos");

    /** Arquivo de animações da linhagem, registrado no FightAnimator no setup do cliente. */
    public static final ResourceLocation ANIMACOES = ResourceLocation.fromNamespaceAndPath(
        "dragonminez", "animations/entity/races/linhagem.animation.json");

    private LinhagemCorpo() {}

    /** Registra clipes, camadas, auras, pós-imagem e corpo oculto. */
    public static void init() {
        // clipes: duração = a do clipe nos dados (0 se não existe); lado esquerdo usa a variante _e, se houver.
        // Ao encerrar ou remover a peça, o toque é solto com fade de 3.
        for (String id : CLIPES) {
            com.dragonminez.champions.linhagem.client.momentos.LinhagemPecas.registrar('C', "clip." + id,
                () -> { com.dragonminez.champions.linhagem.client.momentos.corpo.LinhagemCorpoDados.Clipe c =
                            com.dragonminez.champions.linhagem.client.momentos.corpo.LinhagemCorpoDados.get().clipes().get(id);
                        // A clip missing from the data gives duration 0. The supplier reads the
                        // data whenever the duration is asked for.
                        return c == null ? 0 : c.dur(); },
                ctx -> {
                    // onde="alvo" plays on the target; anything else plays on the owner.
                    net.minecraft.world.entity.Entity e = "alvo".equals(ctx.onde()) ? ctx.alvo() : ctx.dono();
                    if (e == null) return null;
                    String lado = ctx.texto("lado", "");
                    boolean esq = lado.equals("e") || lado.equals("esquerda") || lado.equals("left");
                    // Reduced mode always uses amp 0.5, whatever 'amp' says.
                    float amp = ctx.reduzido() ? 0.5f : (float) ctx.num("amp", 1.0);
                    com.dragonminez.champions.linhagem.client.momentos.corpo.LinhagemClipes.Toque h =
                        com.dragonminez.champions.linhagem.client.momentos.corpo.LinhagemClipes.tocar(
                            e.m_19879_(), id, esq, amp, false, ctx.tempoInicio());
                    // No clip for this id (or its variant): no piece is created.
                    if (h == null) return null;
                    return new com.dragonminez.champions.linhagem.client.momentos.LinhagemPeca() {
                        // Nothing to advance here; LinhagemClipes.aplicar samples the clip from
                        // the clock every frame.
                        public void atualizar(float t) {}
                        public void encerrar(float t) {
                            // encerrar and remover both release; a second release is a no-op, so
                            // calling both is harmless.
                            h.soltar(com.dragonminez.champions.fight.client.FightClock.now(), 3f);
                        }
                        public boolean acabou() {
                            // True only after release, once the fade reaches zero or the duration
                            // has passed.
                            return h.acabou(com.dragonminez.champions.fight.client.FightClock.now());
                        }
                        public void remover() {
                            h.soltar(com.dragonminez.champions.fight.client.FightClock.now(), 3f);
                        }
                    };
                });
        }
        // camadas: duração e fábrica vêm do LinhagemCamadas.
        for (String id : CAMADAS) {
            com.dragonminez.champions.linhagem.client.momentos.LinhagemPecas.registrar('C', "camada." + id,
                () -> LinhagemCamadas.duracao(id),
                LinhagemCamadas.fabrica(id));
        }
        // auras: duração fixa de 30.
        for (String id : AURAS) {
            // Fixed duration of 30, independent of the aura data.
            com.dragonminez.champions.linhagem.client.momentos.LinhagemPecas.registrar('C', "aura." + id, 30,
                LinhagemAuraClient.fabrica(id));
        }
        // pós-imagem: duração vem dos dados do corpo.
        com.dragonminez.champions.linhagem.client.momentos.LinhagemPecas.registrar('C', "posimagem",
            () -> LinhagemCorpoDados.get().posimagem().ticks(),
            LinhagemPosImagem.fabrica());
        // esconder o corpo: duração fixa de 40.
        com.dragonminez.champions.linhagem.client.momentos.LinhagemPecas.registrar('C', "esconder_corpo",
            40, LinhagemCorpoOculto.fabrica());
    }

    /** Setup do cliente: registra as animações da linhagem e inicializa as peças. */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // enqueueWork runs on the main thread after the parallel setup phase. The animations
            // are registered before the pieces are initialized.
            event.enqueueWork(() -> {
                FightAnimator.registerAnimations(ANIMACOES);
                LinhagemPecas.init();
            });
        }
    }
}
