package com.dragonminez.champions.natal.show.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmPerfil;
import com.dragonminez.champions.colheita.cliente.AmCliente;
import com.dragonminez.champions.natal.show.cliente.combate.NsCombateCliente;
import com.dragonminez.champions.natal.show.cliente.combate.NsImpactoChefe;
import com.dragonminez.champions.natal.show.comum.NatalShowConfig;
import com.dragonminez.champions.natal.show.rede.NatalShowRede;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashSet;
import java.util.Set;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Ponto de entrada do Natal Show no cliente: recebe os pacotes do servidor e os entrega ao
 * perfil do show ativo no motor {@link AmCliente}.
 */
public final class NatalShowCliente {

    private NatalShowCliente() {
    }

    /**
     * Chave mestra: {@code -Ddragonminez.champions.natalshow.cliente=false} desliga o show no
     * cliente. Ligado por padrao.
     */
    public static final boolean LIGADO =
            !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.natalshow.cliente", "true"));
    /** Recursos ja avisados no log, para avisar uma vez so por recurso. */
    private static final Set<String> AVISOS = new HashSet<>();

    /**
     * Show name from the last packet that carried a usable arq; packets without arq are routed to
     * it. It starts empty, so nothing reaches a profile until some packet names a show.
     */
    private static String ultimoArq = "";
    /** O ultimo estado (canal 0) recebido do servidor. */
    private static volatile JsonObject estadoCru = new JsonObject();
    /** O ultimo pessoal (canal 3) recebido do servidor. */
    private static volatile JsonObject pessoalCru = new JsonObject();

    /** O ultimo estado (canal 0) recebido do servidor. */
    public static JsonObject estadoCru() {
        return estadoCru;
    }

    /** O ultimo pessoal (canal 3) recebido do servidor. */
    public static JsonObject pessoalCru() {
        return pessoalCru;
    }

    /**
     * Recebe um pacote do servidor. O canal 4 vai ao combate; os demais guardam o estado cru e
     * entregam o corpo original ao perfil do show indicado por {@code arq}.
     */
    public static void receber(int canal, String corpo) {
        if (!LIGADO) return;
        // Read before parsing so that a packet without its own arq falls back to the last show
        // seen.
        String arq = ultimoArq;
        try {
            // A null body parses as an empty object. A body that is not a JSON object throws, and
            // the catch drops the packet before any state changes.
            JsonObject o = JsonParser.parseString(corpo == null ? "{}" : corpo).getAsJsonObject();

            // Combat packets stop here. They never touch the raw state or ultimoArq, and they are
            // not passed to a profile.
            if (canal == 4) {
                NsCombateCliente.receber(o);
                return;
            }
            if (canal == 0) {
                JsonObject anterior = estadoCru;
                // chaves que nao vieram neste pacote herdam o valor do estado anterior
                for (String k : new String[] {"fx", "ancoras", "spawn", "marcados", "marcadosN", "mapa", "fogueira"}) {
                    if (!o.has(k) && anterior.has(k)) o.add(k, anterior.get(k));
                }
                // Example: the previous state had fx and mapa and this packet brings only mapa.
                // The result keeps the new mapa and the inherited fx.
                estadoCru = o;
            } else if (canal == 3) pessoalCru = o;

            // A non-primitive arq is ignored, and the previous show name stays in effect.
            if (o.has("arq") && o.get("arq").isJsonPrimitive()) {
                arq = o.get("arq").getAsString();
            }
        } catch (RuntimeException e) {
            // Malformed packets are dropped without a log, and ultimoArq stays as it was.
            return;
        }
        if (arq == null || arq.isEmpty()) return;
        ultimoArq = arq;

        final String recurso = NatalShowConfig.recursoDe(arq);
        final AmPerfil perfil = AmPerfil.doRecurso(recurso);
        if (perfil == null) {
            // o servidor toca um show que este cliente nao conhece
            if (AVISOS.add(recurso)) {
                AmCliente.LOG.warn("[NatalShow] o servidor toca o show {} e este jogo n\u00e3o tem {}: atualize o mod",
                        arq, recurso);
            }
            return;
        }
        // The profile receives the original body string, not the merged object, so inherited keys
        // are visible only through estadoCru().
        AmCliente.receberDe(perfil, canal, corpo);
    }

    /**
     * Envia o acerto do golpe local ao servidor e aplica o impacto no cliente.
     */
    public static void acerto(String json) {
        if (!LIGADO) return;
        NatalShowRede.paraServidor(1, json == null ? "" : json);
        NsImpactoChefe.acertoLocal(json);
    }

    /**
     * Envia o estado do espaco local ao servidor.
     */
    public static void espaco(String json) {
        if (LIGADO) NatalShowRede.paraServidor(2, json == null ? "" : json);
    }

    /**
     * Envia o estado do golpe segurado ao servidor.
     */
    public static void segura(String json) {
        if (LIGADO) NatalShowRede.paraServidor(3, json == null ? "" : json);
    }

    /**
     * Liga o envio generico do motor ao canal 0 do show.
     */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void setupNatalShowCliente(FMLClientSetupEvent e) {
            // Every generic send from the engine goes out on channel 0 as key|value; k "a" and v
            // "1" become "a|1".
            AmCliente.ENVIADOR_GENERICO = (k, v) ->
                    NatalShowRede.paraServidor(0, k + "|" + v);
        }
    }
}
