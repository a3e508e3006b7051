package com.dragonminez.champions.bossfight.client;

import com.dragonminez.champions.bossfight.BossFightDef;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.common.config.ConfigManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A cutscene de troca de palco, por cima da coreografia basica. Efeitos do lado do cliente:
 * o aviso no meio da tela, a musica abafada, vinheta, linhas e clarao (via {@link BossHud}),
 * e a camera ligando os dois palcos (via {@link FightCamera}).
 *
 * As posicoes chegam nos pacotes; o inicio da troca e calculado no relogio local a partir
 * do tempo ja decorrido informado pelo servidor.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class TrocaPalcoCliente {

    private TrocaPalcoCliente() {}

    /**
     * Ownership token for camera and screen requests; release only frees what was requested with
     * this same object.
     */
    static final Object DONO = new Object();
    /** Prioridade com que a camera da troca e pedida. */
    static final int PRIORIDADE = 57;

    // ESTADO ///////////////////////////////////////////////////////////////////

    private static int enc = -1;
    private static int seq = -1;
    /** Permite um pulo por sequencia. */
    private static int pulouSeq = -1;

    private static String tipo = "voo";
    private static String texto = "";
    private static Vec3 de;
    private static Vec3 deChefe;
    private static Vec3 para;
    private static Vec3 paraChefe;

    private static long inicioMs;
    private static long durMs;
    private static long trocaMs;

    private static long avisoAte;
    private static float abafar = 0.45f;

    private static boolean transicao;
    private static boolean shiftAntes;

    /** Tick do relogio da luta em que o aviso apareceu; anima a entrada do texto. */
    private static float avisoDe = -100f;

    public static boolean ativa() {
        // Input stays blocked for 300 ms past the nominal end, so a key held at the very end
        // doesn't act before the camera has settled back.
        return transicao && System.currentTimeMillis() < inicioMs + durMs + 300L;
    }

    // RECEPCAO /////////////////////////////////////////////////////////////////

    public static void receber(JsonObject dados) {
        long agora = System.currentTimeMillis();
        String etapa = str(dados, "etapa");
        int encontro = inteiro(dados, "enc");
        int sequencia = inteiro(dados, "seq");

        switch (etapa) {
            case "aviso" -> {
                enc = encontro; seq = sequencia;
                ler(dados);
                avisoAte = agora + Math.max(600L, longo(dados, "avisoMs") + 400L);
                avisoDe = FightClock.tick();
                // Um soquinho de camera: anuncia, mas nao atrapalha quem luta.
                FightCamera.kick(0.55f * FightCamera.cameraScale(), 0.02f, 14f);
                painel();
            }
            case "troca" -> {
                enc = encontro; seq = sequencia;
                ler(dados);
                long decorrido = Math.max(0L, longo(dados, "decorridoMs"));
                // Usa o relogio LOCAL: um pacote atrasado nao empurra o fim da troca.
                inicioMs = agora - decorrido;
                durMs = Math.max(600L, longo(dados, "durMs"));
                // Swap instant is clamped to [100, durMs - 100], and the 600 ms floor on durMs
                // keeps that range non-empty. This also keeps fracaoTroca strictly between 0 and
                // 1, so both divisions in plano are safe. Example: durMs 2000, trocaMs 5000 gives
                // 1900.
                trocaMs = Math.max(100L, Math.min(durMs - 100L, longo(dados, "trocaMs")));
                // Timing and positions are already updated here, but with less than 200 ms left no
                // music, effects or camera are started. Example: durMs 2000, decorrido 1850
                // returns.
                if (decorrido > durMs - 200L) return; // Chegou tarde demais para ser cutscene.

                transicao = true;
                // Seeds the previous key state with the current one, so a key already held when
                // the packet arrives is not read as a new press by tick.
                shiftAntes = Minecraft.m_91087_().f_91066_.f_92090_.m_90857_();

                // durMs / 50 converts milliseconds to 20-per-second ticks, so 2000 ms muffles for
                // 40 ticks.
                BossFightMusica.abafar(abafar, durMs / 50f);
                efeitos(decorrido);

                // Camera is taken only if the user setting allows it, this sequence wasn't
                // skipped, and both stage positions are known.
                if (cameraLigada() && pulouSeq != seq && de != null && para != null) {
                    FightCamera.direct(DONO, PRIORIDADE, TrocaPalcoCliente::plano);
                }
                painel();
            }
            case "teleporte" -> {
                // Tranco de camera no momento do teleporte.
                FightCamera.kick(0.35f * FightCamera.cameraScale(), 0.03f, 10f);
            }
            case "chegou", "fim" -> {
                // A "chegou" or "fim" for another encounter is ignored, so a stale packet can't
                // end the current cutscene.
                if (encontro == enc) soltar();
            }
            default -> {}
        }
    }

    private static void ler(JsonObject dados) {
        tipo = str(dados, "tipo").isEmpty() ? "voo" : str(dados, "tipo");
        texto = str(dados, "texto");
        // Missing or malformed positions keep the previous value, so a "troca" packet may rely on
        // positions sent with the "aviso".
        de = vec(dados, "de", de);
        deChefe = vec(dados, "deChefe", deChefe);
        para = vec(dados, "para", para);
        paraChefe = vec(dados, "paraChefe", paraChefe);
        // Muffling resets to 0.45 whenever a packet omits it; it doesn't carry over.
        abafar = dados.has("abafar") ? dados.get("abafar").getAsFloat() : 0.45f;
    }

    private static void efeitos(long decorrido) {
        float tick = FightClock.tick();
        // Remaining time in ticks from now. Example: trocaMs 1000, decorrido 200 gives 16 ticks to
        // the swap.
        float ateTroca = (trocaMs / 50f) - (decorrido / 50f);
        float ateFim = (durMs / 50f) - (decorrido / 50f);

        // Vinheta pesando o tempo todo da cutscene.
        BossHud.janela(new BossFightDef.Evento(0, "vinheta",
                json("forca", 0.45f, "dur", Math.max(6f, ateFim))), tick);
        // Linhas de velocidade perto da troca.
        float aprox = Math.max(0f, ateTroca - 9f);
        BossHud.janela(new BossFightDef.Evento(0, "linhas",
                json("forca", "estouro".equals(tipo) ? 0.5f : 0.85f, "dur", 18f)), tick + aprox);
        // Clarao na virada.
        BossHud.janela(new BossFightDef.Evento(0, "clarao",
                json("forca", "estouro".equals(tipo) ? 0.9f : 0.45f, "dur", "estouro".equals(tipo) ? 9f : 6f)),
                tick + Math.max(0f, ateTroca - 1f));
    }

    private static void soltar() {
        transicao = false;
        FightCamera.release(DONO);
    }

    // PAINEL ///////////////////////////////////////////////////////////////////

    private static void painel() {
        FightScreen.paint(DONO, PRIORIDADE - 17, new FightScreen.Painter() {
            @Override public boolean active(float ft) { return System.currentTimeMillis() < avisoAte; }
            @Override public void paint(GuiGraphics g, float ft, int w, int h) { placa(g, w, h); }
        });
    }

    private static void placa(GuiGraphics g, int sw, int sh) {
        float tick = FightClock.tick() + Minecraft.m_91087_().m_91296_();
        // Text grows in over 5 ticks (0.25 s at 20 ticks/s) and fades over the last 350 ms. The
        // smaller of the two drives alpha, and below 0.02 nothing is drawn.
        float idade = Mth.m_14036_((tick - avisoDe) / 20f / 0.25f, 0f, 1f);
        float restante = Mth.m_14036_((avisoAte - System.currentTimeMillis()) / 350f, 0f, 1f);
        float vida = Math.min(idade, restante);
        if (vida <= 0.02f) return;

        // With no explicit text, a translation key built from the transition type is shown.
        Component grande = FightScreen.text(texto.isEmpty()
                ? "gui.dragonminez.saga_motor.palco." + tipo : texto);
        float maxLargura = sw * 0.8f;
        // Scale eases from 2.25 down to 1.9 as the text enters, capped so it fits 80% of the
        // screen width.
        FightScreen.stamp(g, grande, sw / 2f, sh * 0.26f,
                FightScreen.fit(grande, 1.9f + 0.35f * (1f - FightScreen.smooth(idade)), maxLargura),
                0xFFE7A8, 0x2A1200, vida, -0.035f);
    }

    // CAMERA ///////////////////////////////////////////////////////////////////

    /** Plano de camera da troca entre os dois palcos. */
    private static FightCamera.Plan plano(float rawSeconds, float partial) {
        if (!transicao || de == null || para == null) return null;
        float t = Mth.m_14036_((float) (System.currentTimeMillis() - inicioMs) / (float) durMs, 0f, 1f);
        if (t >= 1f) { FightCamera.release(DONO); return null; }

        float k = FightCamera.smoother(t);
        float fracaoTroca = (float) trocaMs / (float) durMs;
        // Without a boss position the player's stage point is used. The facing then has zero
        // length and horiz falls back to +Z.
        Vec3 c0d = deChefe == null ? de : deChefe;
        Vec3 c0p = paraChefe == null ? para : paraChefe;
        Vec3 frenteDe = horiz(c0d.m_82546_(de));
        Vec3 frentePara = horiz(c0p.m_82546_(para));

        Vec3 camPos;
        Vec3 alvo;
        float zoom;

        switch (tipo) {
            case "investida" -> {
                // A camera viaja de lado, do palco de origem ao de destino.
                Vec3 ladoDe = new Vec3(-frenteDe.f_82481_, 0, frenteDe.f_82479_).m_82490_(7.5);
                Vec3 ladoPara = new Vec3(-frentePara.f_82481_, 0, frentePara.f_82479_).m_82490_(7.0);
                camPos = de.m_82549_(ladoDe).m_82520_(0, 1.4, 0)
                        .m_165921_(para.m_82549_(ladoPara).m_82520_(0, 1.8, 0), k);
                // The aim runs slightly ahead of the camera and reaches the destination at k of
                // about 0.89.
                alvo = de.m_165921_(para, Math.min(1.0, k * 1.08 + 0.04)).m_82520_(0, 1.1, 0);
                zoom = 1.05f + 0.08f * (float) Math.sin(Math.PI * t);
            }
            case "arremesso" -> {
                // Arco de bezier pelo alto, de perto do chefe de origem ate o destino.
                Vec3 aDe = c0d.m_82549_(frenteDe.m_82490_(3.5))
                        .m_82549_(new Vec3(-frenteDe.f_82481_, 0, frenteDe.f_82479_).m_82490_(2.2))
                        .m_82520_(0, 1.6, 0);
                Vec3 aPara = para.m_82546_(frentePara.m_82490_(8.0)).m_82520_(0, 3.2, 0);
                // Arc apex is at least 4 blocks above the midpoint, or 40% of the height
                // difference if larger.
                Vec3 apice = de.m_165921_(para, 0.5)
                        .m_82520_(0, Math.max(4.0, Math.abs(para.f_82480_ - de.f_82480_) * 0.4), 0)
                        .m_82546_(frenteDe.m_82490_(4.0));
                camPos = bezier(aDe, apice, aPara, k);
                alvo = (t < fracaoTroca ? de : para).m_82520_(0, 1.2, 0)
                        .m_165921_(c0p.m_82520_(0, 1.6, 0), t < fracaoTroca ? 0.2 : 0.35);
                zoom = 0.95f + 0.15f * (float) Math.sin(Math.PI * t);
            }
            case "estouro" -> {
                // Camera atras e ao lado do palco atual; passa ao destino na virada.
                Vec3 ancora = t < fracaoTroca ? de : para;
                Vec3 chefe = t < fracaoTroca ? c0d : c0p;
                Vec3 frente = t < fracaoTroca ? frenteDe : frentePara;
                Vec3 lado = new Vec3(-frente.f_82481_, 0, frente.f_82479_);
                camPos = ancora.m_82546_(frente.m_82490_(7.0)).m_82520_(0, 2.6, 0).m_82549_(lado.m_82490_(2.5));
                alvo = ancora.m_165921_(chefe, 0.55).m_82520_(0, 1.4, 0);
                zoom = 1.0f - 0.06f * (float) Math.sin(Math.PI * t);
            }
            default -> {
                // Voo / teleporte: dois tempos, um para cada palco.
                Vec3 ladoDe = new Vec3(-frenteDe.f_82481_, 0, frenteDe.f_82479_);
                Vec3 ladoPara = new Vec3(-frentePara.f_82481_, 0, frentePara.f_82479_);
                Vec3 antesDe = de.m_82546_(frenteDe.m_82490_(6.0)).m_82520_(0, 2.4, 0);
                Vec3 antesPara = para.m_82546_(frentePara.m_82490_(7.5)).m_82520_(0, 3.4, 0);
                // Pontos de mira entre o jogador e o chefe de cada palco.
                Vec3 duplaDe = de.m_165921_(c0d, 0.35).m_82520_(0, 1.4, 0);
                Vec3 duplaPara = para.m_165921_(c0p, 0.45).m_82520_(0, 1.5, 0);

                if (t < fracaoTroca) {
                    float subT = FightCamera.smoother(t / fracaoTroca);
                    // Recua, sobe e abre para o lado, com a mira subindo.
                    camPos = antesDe.m_165921_(
                            antesDe.m_82546_(frenteDe.m_82490_(2.5)).m_82520_(0, 1.2, 0)
                                    .m_82549_(ladoDe.m_82490_(1.5)),
                            subT);
                    alvo = duplaDe.m_82520_(0, 6.0 * subT, 0);
                } else {
                    // Remaps t from [fracaoTroca, 1] to [0, 1] for the arrival half.
                    float subT = FightCamera.smoother((t - fracaoTroca) / (1f - fracaoTroca));
                    // Entra no destino por baixo e de lado e sobe ate a posicao final.
                    camPos = bezier(
                            para.m_82546_(frentePara.m_82490_(5.0)).m_82520_(0, -7.0, 0)
                                    .m_82549_(ladoPara.m_82490_(4.0)),
                            para.m_82546_(frentePara.m_82490_(9.0)).m_82520_(0, -1.0, 0)
                                    .m_82549_(ladoPara.m_82490_(3.0)),
                            antesPara, subT);
                    alvo = para.m_82520_(0, 1.0, 0).m_165921_(duplaPara, subT);
                }
                // Pulso da lente ao longo da troca.
                zoom = 1.0f + 0.14f * (float) Math.sin(Math.PI * Math.min(1.0, t * 1.2));
            }
        }

        // Tremor com pico no instante da virada.
        float brilho = (float) (0.06 + 0.22 * Math.exp(-Math.pow((t - fracaoTroca) / 0.08, 2)));
        float tremor = brilho * FightCamera.cameraScale();

        return new FightCamera.Plan(camPos, alvo, Mth.m_14036_(zoom, 0.8f, 1.2f), 4100, 1f, tremor);
    }

    private static Vec3 horiz(Vec3 v) {
        Vec3 h = new Vec3(v.f_82479_, 0, v.f_82481_);
        // Near-vertical or zero vectors would normalize to garbage, so they get a fixed +Z facing.
        return h.m_82556_() < 1.0E-6 ? new Vec3(0, 0, 1) : h.m_82541_();
    }

    private static Vec3 bezier(Vec3 a, Vec3 b, Vec3 c, double t) {
        double m = 1 - t;
        // Quadratic Bezier; returns a at t = 0 and c at t = 1.
        return a.m_82490_(m * m).m_82549_(b.m_82490_(2 * m * t)).m_82549_(c.m_82490_(t * t));
    }

    // LIFECYCLE ////////////////////////////////////////////////////////////////

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !transicao) return;
        Minecraft mc = Minecraft.m_91087_();
        // Losing the player ends the cutscene and frees the camera.
        if (mc.f_91074_ == null) { soltar(); return; }

        // Borda de descida do shift solta a camera, uma vez por sequencia.
        boolean shift = mc.f_91066_.f_92090_.m_90857_() && mc.f_91080_ == null;
        // Skipping only releases the camera; transicao stays true, so input stays blocked until
        // the timer runs out.
        if (shift && !shiftAntes && pulouSeq != seq) {
            pulouSeq = seq;
            FightCamera.release(DONO);
        }
        shiftAntes = shift;

        // Rede de seguranca: se o fim nunca chegar, a troca morre por contagem de tempo.
        if (System.currentTimeMillis() > inicioMs + durMs + 1500L) soltar();
    }

    /** A cutscene TIRA o controle: clique, mover, pular — tudo morto enquanto o palco troca. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void movimento(MovementInputUpdateEvent event) {
        if (!ativa()) return;
        Input input = event.getInput();
        input.f_108567_ = 0;
        input.f_108566_ = 0;
        input.f_108573_ = false;
        input.f_108572_ = false;
        input.f_108571_ = false;
        input.f_108570_ = false;
        input.f_108569_ = false;
        input.f_108568_ = false;
    }

    /**
     * HIGH priority cancels the click before normal-priority listeners see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void clique(InputEvent.InteractionKeyMappingTriggered event) {
        if (!ativa()) return;
        // Cancela o clique e o balanco do braco.
        event.setCanceled(true);
        event.setSwingHand(false);
    }

    private static boolean cameraLigada() {
        // Any failure reading the config counts as camera enabled.
        try { return ConfigManager.getUserConfig().getTransformationCameraEnabled(); }
        catch (RuntimeException ignorada) { return true; }
    }

    /** Som curto tocado pelo proprio cliente. */
    static void som(String id, float vol, float pitch) {
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        // An id that yields no location plays nothing.
        if (rl == null) return;
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_119755_(SoundEvent.m_262824_(rl), pitch, vol));
    }

    private static BossFightDef.Json json(Object... kv) {
        JsonObject o = new JsonObject();
        // Pairs are key, value; a trailing key without a value is dropped. Numbers stay numeric
        // and anything else becomes a string.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof Number n) o.addProperty((String) kv[i], n);
            else o.addProperty((String) kv[i], String.valueOf(v));
        }
        return new BossFightDef.Json(o);
    }

    private static Vec3 vec(JsonObject dados, String chave, Vec3 padrao) {
        if (!dados.has(chave) || !dados.get(chave).isJsonArray()) return padrao;
        JsonArray a = dados.getAsJsonArray(chave);
        if (a.size() < 3) return padrao;
        return new Vec3(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble());
    }

    private static int inteiro(JsonObject d, String c) {
        // Missing or unreadable fields give -1 here, 0 in longo and an empty string in str; none
        // of these throw.
        try { return d.has(c) ? d.get(c).getAsInt() : -1; } catch (RuntimeException e) { return -1; }
    }

    private static long longo(JsonObject d, String c) {
        try { return d.has(c) ? d.get(c).getAsLong() : 0L; } catch (RuntimeException e) { return 0L; }
    }

    private static String str(JsonObject d, String c) {
        try { return d.has(c) ? d.get(c).getAsString() : ""; } catch (RuntimeException e) { return ""; }
    }
}
