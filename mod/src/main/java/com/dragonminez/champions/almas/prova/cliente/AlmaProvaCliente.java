package com.dragonminez.champions.almas.prova.cliente;

import com.dragonminez.champions.almas.cliente.AlmasExtensaoCliente;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.treinamentomental.cliente.TreinoMentalCliente;
import com.dragonminez.champions.treinamentomental.cliente.cinematica.TmCenaAtiva;
import com.dragonminez.champions.treinamentomental.comum.TmFase;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Cliente da prova de almas. Liga a tela de prova ao treino mental e, quando
 * chega a recompensa de uma vitória gravada, abre a tela de vitória assim que
 * não houver outra tela nem cena na frente.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AlmaProvaCliente {

    private AlmaProvaCliente() {}

    /**
     * A recompensa pendente: os dados da vitória, já lidos, esperando a hora
     * de abrir a tela. {@code null} quando não há nenhuma.
     */
    private static volatile com.google.gson.JsonObject vitoria;
    /**
     * Game tick at which the pending reward arrived, read from FightClock. Compared with
     * DESISTE_TICKS to drop a reward that waited too long.
     */
    private static volatile long vitoriaChegou;
    /** Quanto a recompensa espera antes de desistir: 600 tiques, ~30s. */
    private static final long DESISTE_TICKS = 600;

    /**
     * Abre a tela de vitória pendente no fim de cada tique do cliente, quando
     * não há tela aberta nem cena rodando.
     */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
    public static final class Tique {
        private Tique() {}

        @SubscribeEvent
        public static void tique(TickEvent.ClientTickEvent e) {
            // Reads the volatile field once, so the null check and the field reads below use the
            // same object even if aoRecompensa swaps it in meanwhile.
            JsonObject v = vitoria;
            if (e.phase != TickEvent.Phase.END || v == null) return;
            // Esperou além da conta: joga a pendura fora.
            if (FightClock.tick() - vitoriaChegou > DESISTE_TICKS) {
                vitoria = null;
                return;
            }
            Minecraft mc = Minecraft.m_91087_();
            TmFase fase = TreinoMentalCliente.estado().fase();
            // Espera a casa estar limpa: com jogador, sem tela aberta, sem cena
            // rodando e com o treino em RECOMPENSA ou NENHUMA.
            if (mc.f_91074_ == null || mc.f_91080_ != null
                    || TmCenaAtiva.ativa()
                    || !(fase == TmFase.RECOMPENSA
                         || fase == TmFase.NENHUMA)) {
                return;
            }
            // Cleared before the screen is built, so missing or malformed fields drop the reward
            // instead of failing again on every tick.
            vitoria = null;
            try {
                mc.m_91152_(new TelaProvaVitoria(
                        v.get("almaId").getAsString(),
                        v.get("definicao").getAsString(),
                        v.get("nome").getAsString(),
                        v.get("icone").getAsString(),
                        v.get("raridade").getAsInt()));
            } catch (RuntimeException ignorado) {
                // Sem dados bastantes, a tela não abre.
            }
        }

    }

    /**
     * Reconhece a vitória gravada de uma prova no recibo da recompensa.
     */
    public static boolean eVitoriaGravada(JsonObject o) {
        // Needs a "prova" key and "gravada" set to true. If "resultado" is absent, this throws
        // instead of returning false; aoRecompensa catches that.
        return o != null
                && o.has("prova")
                && o.has("gravada") && o.get("gravada").getAsBoolean()
                && "VITORIA".equals(o.get("resultado").getAsString());
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent e) {
        // Runs on the main client thread after setup. It hands TelaProvaAlma.abrir to
        // AlmasExtensaoCliente and subscribes to mental-training events.
        e.enqueueWork(() -> {
            AlmasExtensaoCliente.abrirProva = TelaProvaAlma::abrir;
            TreinoMentalCliente.ouvir(OUVINTE);
        });
    }

    /**
     * Escuta o treino mental: avisa a tela de prova do começo e da recusa, e
     * guarda a recompensa de uma vitória gravada até a hora de mostrá-la.
     */
    private static final TreinoMentalCliente.Ouvinte OUVINTE = new TreinoMentalCliente.Ouvinte() {
        @Override
        public void aoEstado(TreinoMentalCliente.EstadoMental antes, TreinoMentalCliente.EstadoMental agora) {
            if (agora.fase() == TmFase.ENTRANDO) TelaProvaAlma.comecou();
        }

        @Override
        public void aoCue(TreinoMentalCliente.CueMental c) {
            if ("prova_recusa".equals(c.tipo())) TelaProvaAlma.recusada(c.id());
        }

        @Override
        public void aoRecompensa(String json) {
            try {
                // JSON that fails to parse, or is not an object, throws and is ignored, and any
                // pending reward stays. A newer recorded victory replaces the pending one and
                // restarts the wait.
                JsonObject o = JsonParser.parseString(json).getAsJsonObject();
                if (eVitoriaGravada(o)) {
                    vitoria = o;
                    vitoriaChegou = FightClock.tick();
                }
            } catch (RuntimeException ignorado) {}
        }
    };
}
