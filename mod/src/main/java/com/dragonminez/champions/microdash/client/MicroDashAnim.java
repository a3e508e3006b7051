package com.dragonminez.champions.microdash.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightClock;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * As poses do microdash como camada aditiva.
 * Cada novo passo parte da pose do passo anterior amostrada no instante do corte, sem estalo.
 * Se as curvas não carregarem, toca o clip direto.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class MicroDashAnim {

    public static final ResourceLocation ARQUIVO =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/microdash.animation.json");

    /** Prioridade do clip no caminho de retaguarda. */
    static final int PRIORIDADE = 6;

    private static final Object DONO = new Object();

    static final String[] OSSOS = {"root", "waist", "head", "right_arm", "left_arm", "right_leg", "left_leg"};

    /**
     * Deslocamento, em ticks, das chaves do clip: o aditivo vai da pose de partida
     * até a primeira chave do clip nesse intervalo.
     */
    static final float ENTRADA = 1.0F;

    /** Curvas esparsas por clip: só a ROTAÇÃO de cada osso, relativa à última chave. */
    private static Map<String, float[][]> curvas;
    private static boolean carregou;

    /** A última curva tocada por entidade, para amostrar a pose de partida do próximo passo. */
    private static final Map<Integer, Ultima> ULTIMA = new HashMap<>();

    private record Ultima(FightAnimator.Additive curva, float em) {}

    private MicroDashAnim() {}

    @SubscribeEvent
    public static void aoSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> FightAnimator.registerAnimations(ARQUIVO));
    }

    /** Lado da pose conforme o input. */
    static String lado(int lado) {
        // Only codes 2, 3 and 4 pick a side. Any other value, including 0 and 1, means "frente".
        return switch (lado) {
            case 2 -> "tras";
            case 3 -> "direita";
            case 4 -> "esquerda";
            default -> "frente";
        };
    }

    /**
     * Nome do clip: família passo ou passo2 (polido), direção (voo, no chão ou no ar),
     * variante .a/.b alternada pelo elo e sufixo .elo quando encadeia.
     */
    static String nome(int lado, int vertical, boolean voo, boolean noChao, int elo, boolean encadeia) {
        String dir;
        // While flying, vertical 1 or 2 overrides the side.
        if (voo) dir = "voo." + (vertical == 1 ? "cima"
                : vertical == 2 ? "baixo" : lado(lado));
        else dir = noChao ? lado(lado) : "ar";
        String pasta = MicroDashCliente.polido() ? "microdash.passo2." : "microdash.passo.";
        // floorMod keeps the variant alternating for negative elo too. For example, -1 gives ".b".
        return pasta + dir + (java.lang.Math.floorMod(elo, 2) == 0 ? ".a" : ".b") + (encadeia ? ".elo" : "");
    }

    /**Carrega as curvas dos ossos do clip uma vez*/
    private static void carregar() {
        if (carregou) return;
        // The flag is set before the read, so a failed load is never retried and curvas stays null
        // until restart.
        carregou = true;
        try (InputStream in = Minecraft.m_91087_().m_91098_().m_215595_(ARQUIVO)) {
            JsonObject anims = JsonParser.parseReader(new InputStreamReader(in,
                    StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("animations");
            Map<String, float[][]> todas = new HashMap<>();
            for (Map.Entry<String, JsonElement> anim : anims.entrySet()) {
                JsonObject ossos = anim.getValue().getAsJsonObject().getAsJsonObject("bones");
                // Só a rotação de cada osso: {tempo -> {eixo -> grau}}.
                List<TreeMap<Float, float[]>> rot = new ArrayList<>();
                TreeSet<Float> tempos = new TreeSet<>();
                for (String osso : OSSOS) {
                    TreeMap<Float, float[]> tracks = new TreeMap<>();
                    JsonObject bone = ossos.getAsJsonObject(osso);
                    JsonObject rotacao = bone == null ? null : bone.getAsJsonObject("rotation");
                    if (rotacao != null) {
                        for (Map.Entry<String, JsonElement> chave : rotacao.entrySet()) {
                            // Key times in the file are in seconds and are converted to ticks at
                            // 20 per second. For example, key "0.25" becomes 5 ticks.
                            float t = Float.parseFloat(chave.getKey()) * 20.0F;
                            JsonArray vetor = chave.getValue().getAsJsonObject().getAsJsonArray("vector");
                            tracks.put(t, new float[]{vetor.get(0).getAsFloat(), vetor.get(1).getAsFloat(),
                                    vetor.get(2).getAsFloat()});
                            tempos.add(t);
                        }
                    }
                    rot.add(tracks);
                }
                // A clip with no rotation keys gets no entry, so tocar plays the clip directly for
                // it.
                if (tempos.isEmpty()) continue;
                float[][] chaves = new float[tempos.size()][];
                int i = 0;
                for (float t : tempos) {
                    // Row layout is [time, x,y,z for each bone in OSSOS order], which is 1 + 7*3 =
                    // 22 floats. A bone with no rotation keys stays at zero.
                    float[] linha = new float[1 + OSSOS.length * 3];
                    linha[0] = t;
                    for (int ix = 0; ix < OSSOS.length; ix++) {
                        TreeMap<Float, float[]> tracks = rot.get(ix);
                        if (tracks.isEmpty()) continue;
                        Map.Entry<Float, float[]> piso = tracks.floorEntry(t);
                        // Before a bone's first key, its first key is held. Between keys the
                        // earlier one is held, with no blending, until the control-time resampling
                        // below.
                        float[] vetor = piso != null ? piso.getValue() : tracks.firstEntry().getValue();
                        float[] fim = tracks.lastEntry().getValue();
                        // Só a diferença em relação à última chave do osso.
                        for (int eixo = 0; eixo < 3; eixo++) linha[1 + ix * 3 + eixo] = vetor[eixo] - fim[eixo];
                    }
                    chaves[i++] = linha;
                }
                // Amostra esparsa em tempos de controle fixos, diferentes para a família passo2.
                float[] ctrl = anim.getKey().contains(".passo2.")
                        ? new float[]{0f, 2f, 3.6f, 5.2f, 7f}
                        : new float[]{0f, 2.5f, 4.5f, 7f};
                float[][] esparsas = new float[ctrl.length][];
                // Samples outside the key range are clamped to the first or last row.
                for (int c = 0; c < ctrl.length; c++) esparsas[c] = interpolar(chaves, ctrl[c]);
                todas.put(anim.getKey(), esparsas);
            }
            curvas = todas;
        } catch (Exception e) {
            curvas = null; // sem curvas, tocar() usa o clip direto.
            LogUtil.error(Env.CLIENT,
                    "Microdash animation: the additive curves did not load "
                            + "(falling back to the clip): {}", e.toString());
        }
    }

    private static float[] interpolar(float[][] chaves, float t) {
        // The time column is overwritten with the requested t, so every sample carries its control
        // time rather than the key's time.
        if (t <= chaves[0][0]) {
            float[] out = chaves[0].clone();
            out[0] = t;
            return out;
        }
        for (int i = 0; i + 1 < chaves.length; i++) {
            if (t <= chaves[i + 1][0]) {
                // Math.max keeps the division finite if two key times are almost equal.
                float frac = (t - chaves[i][0]) / Math.max(1e-4f, chaves[i + 1][0] - chaves[i][0]);
                float[] out = new float[chaves[i].length];
                out[0] = t;
                for (int j = 1; j < out.length; j++)
                    out[j] = chaves[i][j] + (chaves[i + 1][j] - chaves[i][j]) * frac;
                return out;
            }
        }
        float[] out = chaves[chaves.length - 1].clone();
        out[0] = t;
        return out;
    }

    /**
     * Inicia o passo: o clip como aditivo por cima do que a entidade está fazendo,
     * partindo da pose do passo anterior AMOSTRADA NO INSTANTE DO CORTE.
     */
    static void tocar(Entity e, int lado, int vertical, boolean voo, int elo) {
        if (e == null) return;
        carregar();
        float agora = FightClock.now();
        float[][] amostras = curvas == null ? null
                : curvas.get(nome(lado, vertical, voo, e.m_20096_(), elo, false));
        if (amostras == null) {
            // Sem curva aditiva para este clip: toca o clip direto.
            tocarClipe(e, lado, vertical, voo, elo, agora);
            return;
        }

        // Pose aditiva de partida: a do anterior no instante do corte, senão zero (repouso).
        float[] v0 = new float[OSSOS.length * 3];
        Ultima anterior = ULTIMA.get(e.m_19879_());
        if (anterior != null) {
            float decorrido = agora - anterior.em();
            // The previous pose is sampled only while that curve is still running. If it has
            // ended, or the clock has not advanced, the step starts from rest.
            if (decorrido > 0 && decorrido < anterior.curva().duration())
                v0 = anterior.curva().sample(decorrido);
        }

        // Key 0 at time 0 holds the starting pose. The clip samples are shifted by ENTRADA, so the
        // blend into the clip's first key takes one tick. For example, control times 0, 2.5, 4.5,
        // 7 become 1, 3.5, 5.5, 8.
        float[][] keys = new float[amostras.length + 1][];
        keys[0] = new float[1 + v0.length];
        System.arraycopy(v0, 0, keys[0], 1, v0.length);
        for (int i = 0; i < amostras.length; i++) {
            keys[i + 1] = amostras[i].clone();
            keys[i + 1][0] = amostras[i][0] + ENTRADA;
        }
        FightAnimator.Additive curva = new FightAnimator.Additive(OSSOS, keys);

        FightAnimator.cut(e.m_19879_(), DONO, agora - 0.001F);
        // The previous additive is cleared because the new curve already starts from its sampled
        // pose; keeping both would add that pose twice.
        FightAnimator.clearAdditive(e.m_19879_());
        FightAnimator.additive(e.m_19879_(), agora, curva, 1.0F);
        ULTIMA.put(e.m_19879_(), new Ultima(curva, agora));
        // Pruning runs only above 64 entries and drops entities whose last step is older than 40
        // ticks.
        if (ULTIMA.size() > 64) ULTIMA.entrySet().removeIf(x -> agora - x.getValue().em() > 40.0F);
    }

    /** Toca o clip direto quando não há curva aditiva. */
    private static void tocarClipe(Entity e, int lado, int vertical, boolean voo, int elo, float agora) {
        String nomeClipe = nome(lado, vertical, voo, e.m_20096_(), elo, false);
        FightAnimator.cut(e.m_19879_(), DONO, agora - 0.001F);
        // HOLD: segura a pose final em vez de voltar ao repouso.
        FightAnimator.play(e.m_19879_(), DONO, PRIORIDADE, agora,
                FightAnimator.hold(nomeClipe, 1));
        // The held final pose is released 8 ticks after the start.
        FightAnimator.stop(e.m_19879_(), DONO, agora + 8.0F);
    }

    /**
     * Corta o microdash sem saltar para o repouso:
     * a pose atual vira um aditivo curto que volta a zero em 2 ticks.
     */
    static void parar(Entity e) {
        if (e == null) return;
        float agora = FightClock.now();
        FightAnimator.cut(e.m_19879_(), DONO, agora - 0.001F);
        FightAnimator.stop(e.m_19879_(), DONO, agora);
        Ultima anterior = ULTIMA.remove(e.m_19879_());
        if (anterior != null) {
            float decorrido = agora - anterior.em();
            if (decorrido > 0 && decorrido < anterior.curva().duration()) {
                // The pose is sampled before the old entry is gone from the animator, so the fade
                // starts exactly where the cut happened.
                float[] v0 = anterior.curva().sample(decorrido);
                float[][] keys = new float[][]{new float[1 + v0.length],
                        new float[1 + v0.length]};
                System.arraycopy(v0, 0, keys[0], 1, v0.length);
                // The second key is all zeros at 2 ticks, so the pose eases back to rest.
                keys[1][0] = ENTRADA * 2.0F;
                FightAnimator.clearAdditive(e.m_19879_());
                FightAnimator.additive(e.m_19879_(), agora,
                        new FightAnimator.Additive(OSSOS, keys), 1.0F);
            }
        }
    }

    /** Libera o dono e esquece as últimas curvas. */
    static void limpar() {
        FightAnimator.release(DONO);
        // Without clearing, the next step would try to sample curves that have been released.
        ULTIMA.clear();
    }
}
