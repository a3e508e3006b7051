package com.dragonminez.champions.fauna.espaco.lugares;

import com.dragonminez.champions.fauna.espaco.FaunaEspacoChave;
import com.dragonminez.champions.fauna.espaco.config.FaunaEspacoConfig;
import com.dragonminez.champions.fauna.espaco.entidade.RelogioFauna;
import com.google.gson.JsonObject;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Luto da fauna: na primeira aceitação do terminal no mundo, com a fauna ligada,
 * abre uma janela curta de tempo em que o luto fica ativo.
 */
public final class FaunaLuto {

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Fauna");

    private static final String SECAO = "luto";
    /** Duração padrão do luto. */
    private static final long DURACAO_MS = 10_000L;

    /** Instante (ms) em que o luto termina. Não persistido; zerado quando o servidor para. */
    private static long ateMs = Long.MIN_VALUE;

    private FaunaLuto() {
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class RegistroLutoFauna {

        private RegistroLutoFauna() {
        }

        @SubscribeEvent
        public static void registrarLuto(FMLCommonSetupEvent evento) {
            evento.enqueueWork(() ->
                    FaunaEspacoConfig.padraoDaSecao(SECAO, () -> {
                        JsonObject j = new JsonObject();
                        j.addProperty("ativo", true);
                        j.addProperty("duracao_ms", DURACAO_MS);
                        return j;
                    }));
        }
    }

    @Mod.EventBusSubscriber(modid = "dragonminez")
    public static final class CicloLutoFauna {
        private CicloLutoFauna() {
        }

        @SubscribeEvent
        public static void limparLuto(ServerStoppedEvent evento) {
            // The field is static and outlives the server, so without this reset the next world
            // started in the same process could inherit an open window.
            ateMs = Long.MIN_VALUE;
        }
    }

    /**
     * Terminal aceito. Só a primeira aceitação no mundo, com a fauna ligada, inicia o luto;
     * as seguintes não fazem nada.
     */
    public static void terminalAceito(MinecraftServer servidor) {
        // This is checked before the saved data is touched, so acceptances while the fauna is off
        // do not use up the one-time flag.
        if (!FaunaEspacoChave.ligada() || !FaunaEspacoConfig.logico(SECAO, "ativo", true)) return;
        // Falhas ao ler ou gravar os dados salvos só são registradas, sem interromper a aceitação.
        try {
            // There is one record per world save under this key. Memoria::new supplies it when
            // none exists yet.
            Memoria memoria = servidor.m_129783_().m_8895_()
                    .m_164861_(Memoria::ler, Memoria::new, "dragonminez_fauna_luto");
            if (!memoria.aceitarPrimeira()) return;
            long duracao = FaunaEspacoConfig.inteiro(SECAO, "duracao_ms", DURACAO_MS);
            // The duration is held to 1..60000 ms, so 0 becomes 1 and 120000 becomes 60000. ativo
            // must be given times from this same clock.
            ateMs = RelogioFauna.agoraMs() + Math.max(1L, Math.min(60_000L, duracao));
        } catch (RuntimeException falha) {
            LOG.error("[Fauna] não foi possível registrar o luto", falha);
        }
    }

    /** True enquanto o luto está ativo. */
    public static boolean ativo(long agora) {
        // While ateMs is Long.MIN_VALUE, no agora is smaller, so the result is false.
        return agora < ateMs;
    }

    /** Memória, por mundo, de que o luto já ocorreu uma vez. */
    static final class Memoria extends SavedData {
        private boolean ocorrida;

        /** True na primeira aceitação; nas seguintes, false sem mexer no disco. */
        boolean aceitarPrimeira() {
            // Repeat calls do not mark the data dirty, so nothing is rewritten.
            if (ocorrida) return false;
            ocorrida = true;
            m_77762_();
            return true;
        }

        static Memoria ler(net.minecraft.nbt.CompoundTag tag) {
            Memoria m = new Memoria();
            m.ocorrida = tag.m_128471_("ocorrida");
            return m;
        }

        @Override
        public net.minecraft.nbt.CompoundTag m_7176_(net.minecraft.nbt.CompoundTag tag) {
            tag.m_128379_("ocorrida", ocorrida);
            return tag;
        }
    }
}
