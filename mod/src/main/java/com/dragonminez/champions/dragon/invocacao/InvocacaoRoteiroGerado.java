/*
 * Loads the summoning camera script from a JSON resource into an array of shots, each with a time
 * range, two two-column curves, and eye and focus keys. shots parses the file once and caches the
 * result, and recarregar clears that cache so the next call reads the file again. Any read or
 * parse error, including a missing field, logs a warning and caches a single reserve shot in its
 * place. The named time marks are public constants.
 */
package com.dragonminez.champions.dragon.invocacao;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/**
 * Roteiro de câmera da invocação v3, lido de
 * cinematics/invocacao_v3_camera.json. Cada plano tem intervalo de tempo,
 * curvas de FOV e rolagem e chaves de olho e foco. Sem arquivo, um plano
 * de reserva cobre toda a cena.
 *
 * Âncoras: 0 = altar, 1 = invocador.
 */
public final class InvocacaoRoteiroGerado {
    public static final int ALTAR = 0;
    public static final int SUMMONER = 1;

    /**
     * Listed out of order: BRANCO comes after GRUA and RUPTURA after FIM_PUBLICO, while DIANTE and
     * TRANSICAO share 53.705.
     */
    public static final float CLARAO = 3.1780000F;
    public static final float CONDENSA = 5.7050000F;
    public static final float PILAR = 8.2310000F;
    public static final float SUBIDA = 10.7570000F;
    public static final float LONGE = 13.2840000F;
    public static final float CEU_FECHA = 15.8100000F;
    public static final float PARA_CIMA = 18.3360000F;
    public static final float LIQUIDA = 20.8630000F;
    public static final float EMERGE = 23.3890000F;
    public static final float ALTO = 25.2730000F;
    public static final float ESPIRAL = 26.8430000F;
    public static final float RASANTE = 28.3330000F;
    public static final float GRUA = 30.0930000F;
    public static final float BRANCO = 29.6000000F;
    public static final float RACHA = 32.6000000F;
    public static final float POUSO = 34.9880000F;
    public static final float REACAO = 35.1380000F;
    public static final float OLHOS = 36.0200000F;
    public static final float REVELA = 38.5470000F;
    public static final float TITULO = 40.1670000F;
    public static final float LARGO = 43.5990000F;
    public static final float ORBITA = 48.6520000F;
    public static final float DIANTE = 53.7050000F;
    public static final float FIM_PUBLICO = 58.7570000F;
    public static final float RUPTURA = 33.0500000F;
    public static final float FRENTE_FIM = 34.7380000F;
    public static final float TRANSICAO = 53.7050000F;
    public static final float MENU = 60.0000000F;

    private InvocacaoRoteiroGerado() {
    }

    /** chave de câmera: tempo, âncora e três coordenadas (f, u, r) */
    public record Key(float t, int anchor, float f, float u, float r) {
    }

    /** um plano: intervalo de tempo, curvas de FOV e rolagem, chaves de
     *  olho e foco */
    public record Shot(String name, float from, float to, float[][] fov, float[][] roll,
                       Key[] pos, Key[] focus) {
    }

    public static final ResourceLocation ARQUIVO = ResourceLocation.fromNamespaceAndPath(
        "dragonminez", "cinematics/invocacao_v3_camera.json");

    /**
     * Cache shared by shots and recarregar; null means not yet loaded.
     */
    private static Shot[] planos;

    public static Shot[] shots() {
        // After the first call, whether it succeeded or failed, the cached array is returned and
        // the file is not read again.
        if (planos != null) return planos;
        try (var reader = Minecraft.m_91087_().m_91098_().m_215597_(ARQUIVO)) {

            var arr = JsonParser.parseReader(reader).getAsJsonObject()
                .getAsJsonArray("planos");
            // The array is assigned before parsing finishes; if a later shot throws, the catch
            // replaces it with the reserve shot, so a partly filled array is never kept.
            planos = new Shot[arr.size()];
            for (int i = 0; i < planos.length; i++) {
                var o = arr.get(i).getAsJsonObject();
                planos[i] = new Shot(
                    o.get("nome").getAsString(),
                    o.get("de").getAsFloat(),
                    o.get("ate").getAsFloat(),
                    curva(o.getAsJsonArray("fov")),
                    curva(o.getAsJsonArray("rolagem")),
                    chaves(o.getAsJsonArray("olho")),
                    chaves(o.getAsJsonArray("foco")));
            }
        } catch (Exception falha) {
            LogUtil.warn(Env.CLIENT, "Invocação v3: câmera indisponível: {}", falha.toString());
            // The reserve shot spans 0 to 999 with the single curve point (0, 1) for FOV and (0,
            // 0) for roll. It places the eye at (30, 12, 8) and the focus at (0, 20, 0), both
            // anchored on the altar.
            planos = new Shot[]{new Shot("reserva", 0, 999f,
                new float[][]{{0, 1}}, new float[][]{{0, 0}},
                new Key[]{new Key(0, ALTAR, 30, 12, 8)},
                new Key[]{new Key(0, ALTAR, 0, 20, 0)})};
        }
        return planos;
    }

    /** descarta o cache para o arquivo ser relido. */
    public static void recarregar() {
        planos = null;
    }

    private static float[][] curva(JsonArray a) {
        // Only the first two numbers of each point array are kept; a shorter array throws, which
        // sends shots to the reserve shot.
        float[][] c = new float[a.size()][2];
        for (int i = 0; i < c.length; i++) {
            var p = a.get(i).getAsJsonArray();
            c[i][0] = p.get(0).getAsFloat();
            c[i][1] = p.get(1).getAsFloat();
        }
        return c;
    }

    private static Key[] chaves(JsonArray a) {
        Key[] k = new Key[a.size()];
        for (int i = 0; i < k.length; i++) {
            var p = a.get(i).getAsJsonArray();
            // Each key is a five-number array: time, anchor as an integer, then f, u and r.
            k[i] = new Key(p.get(0).getAsFloat(), p.get(1).getAsInt(), p.get(2).getAsFloat(),
                p.get(3).getAsFloat(), p.get(4).getAsFloat());
        }
        return k;
    }

}
