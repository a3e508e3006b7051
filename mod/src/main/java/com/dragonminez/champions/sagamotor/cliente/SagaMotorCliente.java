package com.dragonminez.champions.sagamotor.cliente;

import com.dragonminez.champions.bossfight.client.ChoqueCliente;
import com.dragonminez.champions.bossfight.client.TrocaPalcoCliente;
import com.dragonminez.champions.bossfight.client.VitrineMira;
import com.dragonminez.champions.ceusala.cliente.CeuSalaCliente;
import com.dragonminez.champions.dragon.cena.cliente.CenaDragaoCliente;
import com.dragonminez.champions.sagamotor.rede.SagaMotorS2C;
import com.dragonminez.champions.sagasuper.navio.cliente.NavioEsferasCliente;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Recepção no cliente das mensagens do motor de saga que {@link SagaMotorS2C#handle} não desvia:
 * cada tipo vai ao seu destino (tarja de interesse, escolha, mira, zonas do Hakai,
 * troca de palco, choque, céu da sala, itens/esferas da missão e cena do dragão).
 */
@OnlyIn(Dist.CLIENT)
public final class SagaMotorCliente {

    private SagaMotorCliente() {}

    public static void receber(SagaMotorS2C msg) {
        if (msg == null) return;
        JsonObject j = msg.corpo();
        long agora = System.currentTimeMillis();
        try {
            switch (msg.tipo()) {
                case SagaMotorS2C.INTERESSE -> InteresseHud.estado(j, agora);
                case SagaMotorS2C.INTERESSE_FIM -> InteresseHud.fim(inteiro(j, "enc", -1));
                case SagaMotorS2C.MIRA -> VitrineMira.sinal(inteiro(j, "boss", -1), texto(j, "estado"),
                        longo(j, "ms"), agora);
                case SagaMotorS2C.ESCOLHA -> EscolhaTela.abrir(j);
                case SagaMotorS2C.ESCOLHA_FECHA -> EscolhaTela.fechar(inteiro(j, "seq", -1), texto(j, "resposta"));
                // New Hakai zones flash their warning above the interest bar.
                case SagaMotorS2C.HAKAI -> {
                    if (j.has("zonas") && j.get("zonas").isJsonArray() && j.getAsJsonArray("zonas").size() > 0)
                        InteresseHud.sinal("hakai", agora);
                }
                // The divine panel is switched off by the server-side callback; the client only
                // gets notice of it and has nothing to change.
                case SagaMotorS2C.PAINEL_OFF -> { }
                case SagaMotorS2C.PALCO -> TrocaPalcoCliente.receber(j);
                case SagaMotorS2C.CHOQUE -> ChoqueCliente.receber(j);
                case 20 -> CeuSalaCliente.receber(j);
                // Type 21 with "cena" (scene items); the navio client passes it on.
                case 21 -> NavioEsferasCliente.receber(j);
                case 22 -> CenaDragaoCliente.receber(j);
                default -> { }
            }
        } catch (RuntimeException e) {
            LogUtils.getLogger().debug("[DMZ saga_motor] tipo {}: {}", msg.tipo(), e.toString());
        }
    }

    private static int inteiro(JsonObject j, String k, int padrao) {
        JsonElement e = j.get(k);
        try {
            return e != null && e.isJsonPrimitive() ? e.getAsInt() : padrao;
        } catch (RuntimeException ex) {
            return padrao;
        }
    }

    private static long longo(JsonObject j, String k) {
        JsonElement e = j.get(k);
        try {
            return e != null && e.isJsonPrimitive() ? e.getAsLong() : 0L;
        } catch (RuntimeException ex) {
            return 0L;
        }
    }

    private static String texto(JsonObject j, String k) {
        JsonElement e = j.get(k);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }
}
