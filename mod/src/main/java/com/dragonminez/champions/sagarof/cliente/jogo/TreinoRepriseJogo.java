/*
 * Connects the Reprise training to the client UI. It reads the current RepriseVista from
 * SagaUiCliente.ESTADO, paints its panel through TreinoReprise, and adds an option to the
 * conversation with the NPC "whis". registrarNoWhis must be called once to register the source
 * with ConversaExtras. After that the option appears whenever visivel holds and is locked while
 * aberta is false. Choosing it while open opens the Códice screen on the "reprise" section. The
 * status checks catch runtime and linkage errors and report false, so a broken state hides the
 * option instead of crashing the conversation.
 */
package com.dragonminez.champions.sagarof.cliente.jogo;

import com.dragonminez.champions.conversa.cliente.ConversaExtras;
import com.dragonminez.champions.conversa.cliente.ConversaModelo;
import com.dragonminez.champions.sagarof.cliente.codice.RepriseNova;
import com.dragonminez.champions.sagarof.cliente.codice.RepriseVista;
import com.dragonminez.champions.sagarof.cliente.codice.TreinoReprise;
import com.dragonminez.champions.sagarof.cliente.kit.Quadro;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Reprise no cliente: painel, opção na conversa do Whis e abertura da tela. */
@OnlyIn(Dist.CLIENT)
public final class TreinoRepriseJogo {

    /** Id da fonte registrada em ConversaExtras. */
    public static final String FONTE = "reprise_whis";
    /** NPC que recebe a opção da Reprise. */
    public static final String NPC = "whis";

    /**
     * Static helpers only; no instances.
     */
    private TreinoRepriseJogo() {
    }

    private static RepriseVista vista() {
        return SagaUiCliente.ESTADO.reprise();
    }

    /** Há Reprise ligada, ativa e com chefes? */
    public static boolean visivel() {
        try {
            // The global switch is checked first; when it is off, the option stays hidden whatever
            // the view says.
            if (!RepriseNova.ligada()) {
                return false;
            }
            RepriseVista v = vista();
            // Needs a view that has arrived, is active and lists at least one boss; a null view
            // counts as hidden.
            return v != null && v.chegou() && v.ativo() && !v.chefes().isEmpty();
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /** A Reprise está ativa e aberta agora? */
    public static boolean aberta() {
        try {
            RepriseVista v = vista();
            // Does not check the switch or the boss list, so it can be true while visivel is
            // false; the option needs both.
            return v != null && v.chegou() && v.ativo() && v.aberta();
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Whether the Reprise has unseen content, used to badge the option; failures read as nothing
     * new.
     */
    public static boolean nova() {
        try {
            return RepriseNovaJogo.nova();
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /** Pinta o painel da Reprise na área indicada. */
    public static void painel(GuiGraphics g, float pt, int tela, int barra, int cx, int cy, int areaW, int areaH,
                              int mx, int my) {
        long agora = SagaUiCliente.agora();
        // The frame wraps a GuiGraphics brush and the shared game texts, and it is finished with
        // terminar once TreinoReprise has drawn the current view into it.
        Quadro q = new Quadro(new PincelGui(g, pt, agora), TextosJogo.JOGO, tela, barra, mx, my, agora - 10_000L, agora, true);
        TreinoReprise.desenhar(q, cx, cy, areaW, areaH, vista());
        q.terminar();
    }

    /** Registra a opção da Reprise na conversa do Whis; travada enquanto a Reprise estiver fechada. */
    public static void registrarNoWhis() {
        ConversaExtras.registrar(FONTE, new ConversaExtras.Fonte() {
            @Override
            public void opcoes(String npc, int estado, boolean semMissao, List<ConversaModelo.Opcao> em) {
                // Other NPCs, or a hidden Reprise, get no extra option.
                if (!NPC.equals(npc) || !visivel()) {
                    return;
                }
                boolean aberta = aberta();
                // Id "reprise:whis" with an EXTRA action routed back to this source. The "new"
                // badge key is set only when the Reprise is both open and new.
                ConversaModelo.Opcao o = new ConversaModelo.Opcao("reprise:" + NPC, ConversaModelo.Tipo.TREINO,
                        "sagaui.treinos.reprise", null, false, "",
                        aberta && nova() ? "sagaui.codice.secao.nova" : "", true,
                        "sagaui.treinos.reprise.abrir",
                        new ConversaModelo.Acao(ConversaModelo.Faz.EXTRA, FONTE, "abrir", 0, 0));
                // While closed, the option is still listed but locked with a refusal text, so the
                // player sees why it cannot be used.
                em.add(aberta ? o : o.travada("rof.lutas.reprise.recusa.reprise_fechada"));
            }

            @Override
            public boolean escolher(String npc, int estado, String id) {
                // The screen opens only while open. Both paths return false.
                if (!aberta()) {
                    return false;
                }
                Minecraft.m_91087_().m_91152_(tela(null));
                return false;
            }
        });
    }

    /** Tela do Códice aberta na seção da Reprise. */
    public static Screen tela(Screen pai) {
        // Called for its effect before the screen is built; its return value is not used.
        RepriseNovaJogo.vista();
        return new CodiceTela(pai, "reprise");
    }
}
