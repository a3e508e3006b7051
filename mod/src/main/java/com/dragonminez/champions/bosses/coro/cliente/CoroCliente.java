package com.dragonminez.champions.bosses.coro.cliente;

import com.dragonminez.champions.bosses.cliente.BossesCliente;
import com.dragonminez.champions.bosses.cliente.hud.BossesHud;
import com.dragonminez.champions.bosses.comum.BossFxVisao;
import com.dragonminez.champions.bosses.rede.BossesRede;
import com.dragonminez.champions.musica.cliente.MusicaCombateCliente;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * O lado cliente do Coro: recebe os efeitos do canal 3, agenda e toca os sons, silencia
 * os outros sons durante o silêncio e repassa os efeitos visuais e o HUD.
 *
 * <p>Durante o silêncio, os sons novos são cancelados ao chegar (evento); no início
 * dele, os canais abafados também são parados.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class CoroCliente {

    private CoroCliente() {
    }

    // -----------------------------------------------------------------
    /** Um som do próprio coro: passa pelo filtro do silêncio */
    private static final class Proprio extends SimpleSoundInstance {
        Proprio(String nome, float vol, float tom) {
            // Volume is capped at 1 and pitch floored at 0.5. With no attenuation and a relative
            // position of 0,0,0, the sound plays the same wherever the player is.
            super(new ResourceLocation("dragonminez", nome), SoundSource.HOSTILE,
                    Math.min(1f, vol), Math.max(0.5f, tom),
                    SoundInstance.m_235150_(), false, 0, Attenuation.NONE, 0, 0, 0, true);
        }
    }

    private record Beat(long emMs, String som, float vol, float tom) {
    }

    private static final List<Beat> FILA = new ArrayList<>();
    /** Há estado do coro ativo no cliente ({@link #limpar} desarma) */
    static volatile boolean armado;

    static String tempo = "";
    static long inicioMs;
    static long fimMs;
    static boolean quieto; // grito com força acima de 0.5
    static long ouvidoDeMs;
    static long ouvidoAteMs;
    static int tubo = -1;
    static long tuboDeMs;
    static long tuboAteMs;
    static int alvoId = -1;
    static double alvoX;
    static double alvoY;
    static double alvoZ;
    static long alvoAteMs;

    // -----------------------------------------------------------------
    // Quem lê

    /** Limpa todo o estado do coro */
    static void limpar() {
        armado = false;
        tempo = "";
        ouvidoAteMs = 0;
        ouvidoDeMs = 0;
        fimMs = 0;
        inicioMs = 0;
        quieto = false;
        tubo = -1;
        tuboAteMs = 0;
        tuboDeMs = 0;
        alvoId = -1;
        alvoAteMs = 0;
        FILA.clear();
        CoroFx.limpar();
    }

    /** O relógio compartilhado dos bosses, em ms */
    static long agora() {
        return BossesCliente.agoraMs();
    }

    /** Intensidade do silêncio agora; escurece a tela */
    public static float silencio() {
        // Only the SILENCIO and ULTIMO tempos darken the screen, and only while armed.
        if (!armado || !("SILENCIO".equals(tempo) || "ULTIMO".equals(tempo))) {
            return 0f;
        }
        return CoroFxCalc.silencio(agora(), inicioMs, fimMs);
    }

    /** Chave de tradução da etiqueta do HUD para o tempo atual; vazia fora do silêncio e do canto */
    static String etiqueta() {
        if (!armado) {
            return "";
        }
        return switch (tempo) {
            // The label disappears after fimMs even though tempo still names the silence.
            case "SILENCIO", "ULTIMO" -> agora() < fimMs ? "bosses.coro.etiqueta.silencio" : "";
            case "CANTO", "GRITO" -> "bosses.coro.etiqueta.canto";
            default -> "";
        };
    }

    /** Indica qual tubo está fechando/tampado agora para sincronizar o efeito visual */
    public static int tuboFechado() {
        if (!armado || tubo < 0) {
            return -1;
        }
        long momento = agora();
        // The window is half-open: it includes tuboDeMs and excludes tuboAteMs.
        return momento >= tuboDeMs && momento < tuboAteMs ? tubo : -1;
    }

    /** A posição do alvo ouvido enquanto vale, ou null */
    public static double[] alvoOuvido() {
        // alvoAteMs is inclusive here, unlike the tube window.
        if (!armado || alvoId < 0 || agora() > alvoAteMs) {
            return null;
        }
        // Se o alvo ainda está no mundo, segue-o em tempo real; senão, usa o último lugar conhecido.
        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) {
            var e = mc.f_91073_.m_6815_(alvoId);
            if (e != null) {
                // +1.0 matches the offset added to alvoY when coro_ouvido arrives.
                return new double[]{e.m_20185_(), e.m_20186_() + 1.0, e.m_20189_()};
            }
        }
        return new double[]{alvoX, alvoY, alvoZ};
    }

    /**
     * A null string throws on trim and is caught too, returning the default.
     */
    private static int inteiro(String s, int padrão) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return padrão;
        }
    }

    private static long longo(String s, long padrão) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return padrão;
        }
    }

    /** Está calado agora, e devemos tirar o som de todo mundo */
    static boolean calado() {
        return armado && ("SILENCIO".equals(tempo) || "ULTIMO".equals(tempo)) && agora() < fimMs;
    }

    /** Está no tempo ULTIMO e ainda dentro dele */
    static boolean ultimoAgora() {
        return armado && "ULTIMO".equals(tempo) && agora() < fimMs;
    }

    // -----------------------------------------------------------------
    // Os efeitos do Coro chegam pelo canal 3

    static void recebeuFx(String json) {
        // A cheap text check skips the JSON parse for effects from other bosses.
        if (json == null || !json.contains("\"coro_")) {
            return; // não é efeito do coro
        }
        BossFxVisao v;
        try {
            v = BossesRede.ler(json, BossFxVisao.class);
        } catch (RuntimeException e) {
            return; // JSON inválido: ignora
        }
        if (v == null || v.fx == null || !v.fx.startsWith("coro_")) {
            return; // não é efeito do coro
        }
        // Any coro_ effect arms the state, including unknown ones.
        armado = true;
        long agora = agora();
        switch (v.fx) {
            case "coro_tempo" -> {
                tempo = v.extra == null ? "" : v.extra;
                inicioMs = v.inicioMs;
                fimMs = v.inicioMs + v.duracaoMs;
                // Effects older than 1 s change the state but play no sting and queue no
                // heartbeats.
                boolean recente = (agora - v.inicioMs) < 1000; // já passou da hora? não soa atrasado
                switch (tempo) {
                    case "SILENCIO" -> {
                        quieto = false;
                        // Esquece o ouvido e o alvo anteriores
                        ouvidoAteMs = 0;
                        alvoId = -1;
                        FILA.clear();
                        calar(false, Math.max(0, fimMs - agora));
                        if (recente) {
                            tocar("halloween_vidro_trinca", 0.6f, 0.7f);
                            // Batidas de coração durante o silêncio
                            for (long t = inicioMs + 320; t < fimMs - 200; t += 1100) {
                                FILA.add(new Beat(t, "oozaru_heartbeat", 0.5f, 0.82f));
                            }
                        }
                    }
                    case "CANTO" -> {
                        if (recente) {
                            tocar("halloween_multidao_suspiro", 0.55f, 0.62f);
                        }
                    }
                    case "GRITO" -> {
                        // quieto only changes here. SILENCIO resets it to false.
                        quieto = v.forca > 0.5f;
                        FILA.clear();
                        if (recente) {
                            tocar("amanhecer_badalada_1", 1.0f, 0.76f);
                            FILA.add(new Beat(agora + 20, "halloween_boom_sub", 1.0f, 1.0f));
                        }
                    }
                    case "ULTIMO" -> {
                        FILA.clear();
                        calar(true, Math.max(0, fimMs - agora));
                    }
                    case "FIM" -> {
                        // FIM clears the tempo but leaves armado set, so the effects keep ticking
                        // until limpar.
                        tempo = "";
                        tubo = -1;
                        alvoId = -1;
                        CoroFx.fim();
                    }
                    default -> {
                    }
                }
            }
            case "coro_ouvido" -> {
                // O ouvido só vale para o jogador indicado em extra
                var mc = Minecraft.m_91087_();
                if (mc.f_91074_ != null
                        && Integer.toString(mc.f_91074_.m_19879_()).equals(v.extra)) {
                    ouvidoDeMs = v.inicioMs;
                    ouvidoAteMs = v.inicioMs + v.duracaoMs;
                }
                // O alvo para onde o coro olha
                alvoId = v.extra == null ? -1 : inteiro(v.extra, -1);
                alvoX = v.x;
                alvoY = v.y + 1.0;
                alvoZ = v.z;
                // 480 + 2400 + 300 = 3180 ms after inicioMs. The large crack is queued at 480 ms.
                alvoAteMs = v.inicioMs + 480 + 2400 + 300;
                FILA.add(new Beat(v.inicioMs + 480, "halloween_vidro_trinca_grande", 0.8f, 0.7f));
            }
            case "coro_nota" -> {
                CoroFx.nota(v);
                tocar("amanhecer_feixe_dispara", 0.7f, 1.0f);
                FILA.add(new Beat(agora + 120, "ki_explosion_impact", 0.6f, 1.0f));
            }
            case "coro_casca" -> {
                CoroFx.casca(v, false);
                // Shells with a radius under 80 sound quieter.
                if (v.raio < 80) {
                    tocar("amanhecer_onda_choque", 0.5f, 1.0f);
                } else {
                    tocar("amanhecer_onda_choque", 0.7f, 1.0f);
                }
            }
            case "coro_casca_aviso" -> CoroFx.casca(v, true);
            case "coro_tubo" -> {
                String[] p = v.extra == null ? new String[0] : v.extra.split(";");
                // extra is read as "tube;ms". A missing or invalid tube gives -1, and a missing or
                // invalid duration gives 1500.
                tubo = p.length > 0 ? inteiro(p[0], -1) : -1;
                tuboDeMs = v.inicioMs;
                tuboAteMs = v.inicioMs + v.duracaoMs;
                CoroFx.tubo(v, tubo, p.length > 1 ? longo(p[1], 1500) : 1500);
            }
            case "coro_dedo" -> CoroFx.dedo(v);
            case "coro_inspira" -> {
                CoroFx.inspira(v);
                tocar("halloween_fenda_succao_1", 0.7f, 1.0f);
            }
            case "coro_engasgo" -> {
                CoroFx.fimInspira();
                tocar("halloween_vidro_trinca", 0.7f, 0.85f);
                tocar("champions_ground_impact", 0.6f, 0.7f);
            }
            case "coro_aberto" -> {
                tocar("amanhecer_domo_estilhaca", 0.9f, 1.0f);
                tocar("amanhecer_barra_rei_quebra", 0.8f, 1.0f);
                FILA.add(new Beat(agora + 500, "halloween_fenda_fecha_vitral", 0.8f, 1.0f));
            }
            default -> {
            }
        }
    }

    private static void calar(boolean tudo, long ms) {
        var gerenciador = Minecraft.m_91087_().m_91106_();
        // Para ambiente, música e clima; com tudo, também criaturas, blocos e jogadores
        gerenciador.m_120386_(null, SoundSource.AMBIENT);
        gerenciador.m_120386_(null, SoundSource.MUSIC);
        gerenciador.m_120386_(null, SoundSource.WEATHER);
        if (tudo) {
            gerenciador.m_120386_(null, SoundSource.HOSTILE);
            gerenciador.m_120386_(null, SoundSource.NEUTRAL);
            gerenciador.m_120386_(null, SoundSource.BLOCKS);
            gerenciador.m_120386_(null, SoundSource.PLAYERS);
        }
        // Abafa a música de combate pelo tempo restante
        MusicaCombateCliente.abafar(0f, Math.max(0.1f, ms / 1000f));
    }

    private static void tocar(String som, float vol, float tom) {
        var mc = Minecraft.m_91087_();
        // Volumes at or below 0.01 are not played.
        if (vol <= 0.01f) {
            return;
        }
        mc.m_91106_().m_120367_(new Proprio(som, vol, tom));
    }

    // -----------------------------------------------------------------
    // A mudez: o que não é do coro para de soar

    @SubscribeEvent
    public static void somNovo(PlaySoundEvent e) {
        if (!armado || !calado()) {
            return;
        }
        var s = e.getSound();
        if (s == null || s instanceof Proprio) {
            return; // os sons do próprio coro passam
        }
        // Sons de jogador e voz só são cortados no ULTIMO
        switch (s.m_8070_()) {
            // MASTER and RECORDS are not listed, so they always pass.
            case AMBIENT, WEATHER, MUSIC, NEUTRAL, HOSTILE, BLOCKS -> e.setSound(null);
            case PLAYERS, VOICE -> {
                if (ultimoAgora()) {
                    e.setSound(null);
                }
            }
        }
    }

    // -----------------------------------------------------------------
    // Toca os beats agendados e anima os efeitos

    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent e) {
        if (!armado || e.phase != TickEvent.Phase.END
                || (FILA.isEmpty() && !CoroFx.temPo())) {
            return;
        }
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }
        long agora = agora();
        Iterator<Beat> it = FILA.iterator();
        while (it.hasNext()) {
            Beat b = it.next();
            if (agora >= b.emMs()) {
                it.remove();
                // Beats more than 500 ms late are removed without playing.
                if (agora - b.emMs() < 500) { // só um atrasinho; depois disso não toca atrasado
                    tocar(b.som(), b.vol(), b.tom());
                }
            }
        }
        CoroFx.tique(mc, agora);
    }

    @SubscribeEvent
    public static void estagio(RenderLevelStageEvent e) {
        if (armado && e.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            CoroFx.desenhar(e.getPoseStack(), e.getCamera(), agora());
        }
    }

    /** Escurece a tela conforme o silêncio */
    @SubscribeEvent
    public static void telaAntes(RenderGuiEvent.Pre e) {
        if (!armado) {
            return;
        }
        float escuro = silencio();
        // Darkness below 0.003 draws nothing.
        if (escuro > 0.003f) {
            CoroHud.escurecer(e.getGuiGraphics(), escuro);
        }
    }

    @SubscribeEvent
    public static void telaDepois(RenderGuiEvent.Post e) {
        if (armado) {
            CoroHud.desenhar(e.getGuiGraphics(), agora());
        }
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
        // Logging out drops every beat and effect, so nothing carries over to the next server.
        limpar();
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Subida {

        private Subida() {
        }

        @SubscribeEvent
        public static void aoSubir(FMLClientSetupEvent e) {
            // Registered on the main thread through enqueueWork. Effects arrive on channel 3.
            e.enqueueWork(() -> {
                BossesCliente.aoReceber(3, CoroCliente::recebeuFx);
                BossesCliente.aoLimpar(CoroCliente::limpar);
                BossesHud.etiqueta(CoroCliente::etiqueta);
            });
        }
    }
}
