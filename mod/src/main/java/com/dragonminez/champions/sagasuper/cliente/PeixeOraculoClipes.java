package com.dragonminez.champions.sagasuper.cliente;

import com.dragonminez.champions.conversa.cliente.ConversaTela;
import com.dragonminez.champions.sagasuper.PeixeOraculo;
import com.dragonminez.client.gui.quest.QuestNPCDialogueScreen;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Seleciona o clipe do Peixe Oráculo (dorme / acorda / fala) a partir de {@link PeixeOraculo},
 * usando a distância do jogador e o estado de sono POR entidade, e interpolando a troca de clipe.
 * Lado do cliente.
 */
public final class PeixeOraculoClipes {

    private PeixeOraculoClipes() {}

    private static final boolean LIGADO = !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.super.peixeClipes"));

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop(PeixeOraculo.IDLE);
    private static final RawAnimation TALK = RawAnimation.begin().thenLoop(PeixeOraculo.TALK);
    private static final RawAnimation SLEEP = RawAnimation.begin().thenLoop(PeixeOraculo.SLEEP);

    /** Interpolação entre clipes (ticks) — a troca entra suave em vez de cortar. */
    private static final int TRANSICAO = 8;

    /** Estado de sono por entidade; fraco pra não segurar entidades descarregadas. */
    private static final Map<QuestNPCEntity, Boolean> DORMIA = new WeakHashMap<>();

    /** Clipe do frame; aplica a transição e atualiza o estado de sono. */
    public static RawAnimation de(QuestNPCEntity peixe, AnimationState<?> estado) {
        if (!LIGADO) {
            return IDLE;
        }
        // Set every frame so any clip change blends over 8 ticks instead of cutting.
        estado.getController().transitionLength(TRANSICAO);

        Minecraft mc = Minecraft.m_91087_();
        // With no local player the distance is infinite, which counts as beyond DORME and puts the
        // fish to sleep.
        double distancia = mc.f_91074_ == null ? Double.POSITIVE_INFINITY : Math.sqrt(mc.f_91074_.m_20280_(peixe));
        // An entity not yet in the map starts awake.
        boolean dormia = Boolean.TRUE.equals(DORMIA.get(peixe));
        boolean falando = mc.f_91080_ instanceof QuestNPCDialogueScreen
                || ConversaTela.falandoCom(mc.f_91080_, peixe.m_19879_());

        String clipe = PeixeOraculo.clipe(falando, distancia, dormia);
        // Talking gives a non-sleep clip, so a conversation also clears the stored sleep state.
        boolean dormeAgora = PeixeOraculo.SLEEP.equals(clipe);
        if (dormeAgora != dormia) {
            // Writes only on change, so the map is untouched while the state holds steady.
            DORMIA.put(peixe, dormeAgora);
        }
        return dormeAgora ? SLEEP : (PeixeOraculo.TALK.equals(clipe) ? TALK : IDLE);
    }
}
