/*
 * Holds the latest Whis travel notice received from a server packet and turns it into a dialogue
 * option for the matching NPC and dimension. Picking the option clears the notice and sends the
 * travel command for that direction.
 */
package com.dragonminez.champions.planetabills.viagem.cliente;

import com.dragonminez.champions.conversa.cliente.ConversaTela;
import com.dragonminez.champions.planetabills.viagem.ViagemRegras;
import com.dragonminez.champions.planetabills.viagem.WhisDialogo;
import com.dragonminez.client.gui.quest.QuestNPCDialogueScreen;
import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;

public final class WhisViagemOpcao {

    /**
     * Null when no notice is pending, and cleared once the option is chosen or released.
     */
    static WhisDialogo.Estado aviso;

    private WhisViagemOpcao() {
    }

    public record Estado(ViagemRegras.Sentido sentido, String chaveRotulo, String chaveDica, String chaveMotivo) {

        public boolean ir() {
            return sentido == ViagemRegras.Sentido.IDA;
        }

        /**
         * Locked only when a reason key is set, and aparece always passes null.
         */
        public boolean travada() {
            return chaveMotivo != null;
        }
    }

    public static Estado aparece(String npcEntry, int dimensaoAtual) {
        WhisDialogo.Estado s = aviso;
        // Returns null when there is no notice or when the notice does not hold for this NPC,
        // dimension and current time.
        if (s == null || !s.vale(npcEntry, dimensaoAtual, System.currentTimeMillis())) return null;
        return new Estado(s.sentido(),
                WhisDialogo.chaveTexto(s.sentido()), WhisDialogo.chaveDica(s.sentido()), null);
    }

    public static boolean escolher(String npcEntry, int dimensaoAtual) {
        Estado e = aparece(npcEntry, dimensaoAtual);
        if (e == null || e.travada()) return false;
        // The notice is cleared before sending, so the option does not show up again for a second
        // pick.
        aviso = null;
        mandar(WhisDialogo.comando(e.sentido()));
        return true;
    }

    static void mandar(String comando) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null || mc.f_91074_.f_108617_ == null) return;
        // Uses the first send call, and only when it returns false does it fall back to the
        // second.
        if (!mc.f_91074_.f_108617_.m_246979_(comando)) {
            mc.f_91074_.f_108617_.m_246623_(comando);
        }
    }

    static void receber(JsonObject pacote) {
        WhisDialogo.Estado s = WhisDialogo.ler(pacote, System.currentTimeMillis());
        // An unreadable packet leaves any earlier notice in place.
        if (s == null) return;
        aviso = s;
        Minecraft mc = Minecraft.m_91087_();
        // Whichever of the two dialogue screens is open rebuilds its options, so the new choice
        // appears without reopening it.
        if (mc != null && mc.f_91080_ instanceof QuestNPCDialogueScreen tela) {
            tela.recarregarOpcoes();
        } else if (mc != null && mc.f_91080_ instanceof ConversaTela tela) {
            tela.recarregarOpcoes();
        }
    }

    static void soltar() {
        aviso = null;
    }
}
