package com.dragonminez.champions.treinamentomental.cliente.ambiente;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.treinamentomental.cliente.MusicaMental;
import com.dragonminez.champions.treinamentomental.cliente.TreinoMentalCliente;
import com.dragonminez.champions.treinamentomental.cliente.cinematica.TmCenaAtiva;
import com.dragonminez.champions.treinamentomental.cliente.cinematica.TmCinematica;
import com.dragonminez.champions.treinamentomental.cliente.cinematica.TmMusicaCena;
import com.dragonminez.champions.treinamentomental.cliente.cinematica.TmTela;
import com.dragonminez.champions.treinamentomental.comum.TmIds;
import com.dragonminez.champions.treinamentomental.comum.entidade.MenteVilaoEntity;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.ShaderPackEffectPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ProgressScreen;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

import software.bernie.geckolib.event.GeoRenderEvent;

/**
 * Conecta o visual da Mente nos eventos do motor, quadro a quadro e tique a tique.
 *
 * <h3>Como falhamos</h3>
 * Se um sistema lança aqui, o erro vai para o console uma única vez e o resto segue.
 *
 * <h3>Com Iris</h3>
 * Quando um shader pack está em uso, o desenho do mundo é entregue ao
 * {@link ShaderPackEffectPass} em vez de ser feito direto no estágio.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class TmVisualEventos {

    private TmVisualEventos() { }

    /** Contador de quadros do renderizador, não de tiques do jogo. */
    public static long quadro() { return quadro; }
    private static long quadro;

    private static ClientLevel nivel;
    /**
     * Never reset in this class, so only the first failure of any system is logged while the class
     * is loaded; later failures are swallowed silently.
     */
    private static boolean avisado;

    /** O Iris está em uso? Falso quando ele não existe. */
    public static boolean packAtivo() {
        try {
            return IrisCompat.isShaderPackInUse();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    static void avisar(String onde, Throwable falha) {
        if (avisado) return;
        avisado = true;
        LogUtils.getLogger().warn("[TreinoMental] o visual falhou em {}: {}", onde, falha.toString());
    }

    /** Encaminha cada {@code cue} às Reações, aos Avisos e às Deixas; limpa tudo quando a sessão acaba. */
    public static final TreinoMentalCliente.Ouvinte OUVINTE = new TreinoMentalCliente.Ouvinte() {
        @Override
        public void aoCue(TreinoMentalCliente.CueMental c) {
            // The three systems share one try block, so if TmReacoes throws, TmAvisos and TmDeixas
            // miss that cue.
            try {
                TmReacoes.aoCue(c);
                TmAvisos.aoCue(c);
                TmDeixas.aoCue(c);
            } catch (RuntimeException falha) {
                avisar("deixa " + c.tipo(), falha);
            }
        }

        @Override
        public void aoEstado(TreinoMentalCliente.EstadoMental antes, TreinoMentalCliente.EstadoMental agora) {
            // Reactions are not cleared here; they are cleared on level change and logout.
            if (!agora.ativa()) {
                TmAvisos.limpar();
                TmDeixas.limpar();
            }
        }
    };

    /** Avança o quadro do renderizador e a cena ativa. */
    @SubscribeEvent
    public static void quadro(TickEvent.RenderTickEvent e) {
        // The render tick fires at START and END; counting only START raises the frame counter
        // once per frame.
        if (e.phase != TickEvent.Phase.START) return;
        quadro++;
        // The body FX list is rebuilt during each frame, so anything still held from the previous
        // frame is dropped here.
        TmCorpo.FX.clear();
        try {
            TmCenaAtiva.quadroDoFrame();
        } catch (RuntimeException falha) {
            avisar("cena", falha);
        }
    }

    /** Roda uma vez por tique: limpa ao trocar de mundo e anima a cena. */
    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();

        // A reference comparison catches a new world, a dimension change and a drop to null, and
        // clears per-level state before any stale entity is touched.
        if (mc.f_91073_ != nivel) {
            nivel = mc.f_91073_;
            TmCorpo.limpar();
            TmReacoes.limpar();
            TmAvisos.limpar();
            TmOlhos.limpar();
        }
        if (mc.f_91073_ == null) return;

        try {
            TmCenaAtiva.tick();

            // as reações só vigiam os lutadores dentro da dimensão da Mente
            if (mc.f_91073_.m_46472_() == TmIds.DIMENSAO) {
                TmReacoes.vigiar(TmEstadoVazio.lutadores(mc.f_91073_));
            }

            TmCorpo.podar();
        } catch (RuntimeException falha) {
            avisar("tique", falha);
        }
    }

    /** Desenha os efeitos depois das partículas; com pack, entrega o desenho ao passe do pack. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void estagio(RenderLevelStageEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        RenderLevelStageEvent.Stage s = e.getStage();
        boolean pack = packAtivo();
        try {
            if (s == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
                // With a pack, AFTER_PARTICLES only queues work, and the darkening moves to
                // AFTER_LEVEL below.
                if (pack) { enviarAoPack(e); return; }
                TmCinematica.Quadro q = TmCenaAtiva.quadro();
                TmTela.escurecer(q, e.getProjectionMatrix());

                // The matrices are copied so later changes to the pose stack or the projection
                // cannot alter what is drawn.
                desenharMundo(e.getCamera().m_90583_(), new Matrix4f(e.getPoseStack().m_85850_().m_252922_()),
                        new Matrix4f(e.getProjectionMatrix()), e.getPartialTick(), false);
                // restaura o estado do vanilla para o que vem depois
                ChampionsBlend.restoreVanillaCache();
            } else if (s == RenderLevelStageEvent.Stage.AFTER_LEVEL && pack) {
                // com pack, o escurecimento vem no fim do nível
                TmTela.escurecer(TmCenaAtiva.quadro(), e.getProjectionMatrix());
                ChampionsBlend.restoreVanillaCache();
            }
        } catch (RuntimeException | LinkageError falha) {
            avisar("estágio " + s, falha);
        }
    }

    /** Onda da tela da cena, depois dos outros ouvintes do fim do nível. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onda(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        TmCinematica.Quadro q = TmCenaAtiva.quadro();
        // fora da cena não há nada a ondular
        if (q == null) return;
        try {
            // Inverting the inverse view rotation gives the view rotation. The 3x3 copy keeps only
            // the rotation, and the camera position is passed separately.
            Matrix4f vista = new Matrix4f().set(new Matrix3f(
                    RenderSystem.getInverseViewRotationMatrix()).invert());
            TmTela.ondular(q, vista, new Matrix4f(
                    RenderSystem.getProjectionMatrix()),
                    e.getCamera().m_90583_());
            ChampionsBlend.restoreVanillaCache();
        } catch (RuntimeException | LinkageError falha) {
            avisar("onda", falha);
        }
    }

    // Com pack, o desenho é enviado ao ShaderPackEffectPass com cópias da câmera e das matrizes.
    private static void enviarAoPack(RenderLevelStageEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        Vec3 cam = e.getCamera().m_90583_();
        // Everything the lambdas need is captured now, because they run later inside the pack
        // pass, when the event's pose stack and matrices may have moved on.
        Matrix4f vista = new Matrix4f(e.getPoseStack().m_85850_().m_252922_());
        Matrix4f proj = new Matrix4f(e.getProjectionMatrix());
        float parcial = e.getPartialTick();
        // The frame number is frozen at submission time for the background.
        long q = quadro;

        // The level is non-null here because estagio returns early without one.
        if (mc.f_91073_.m_46472_() == TmIds.DIMENSAO) {
            // o fundo do vazio só existe na dimensão da Mente
            ShaderPackEffectPass.submit(CHAVE_VAZIO, false, () -> {
                TmEstadoVazio.montar(parcial, cam, q);
                TmVazio.desenharFundo(vista, proj, cam, TmReacoes.agora(parcial), true);
            });
        }
        // brilhos e partículas do mundo
        ShaderPackEffectPass.submit(CHAVE_FX, false, () -> {
            desenharMundo(cam, vista, proj, parcial, true);
            ChampionsBlend.restoreVanillaCache();
        });
    }

    // chaves que identificam cada envio ao passe do pack
    private static final Object CHAVE_VAZIO = new Object();
    private static final Object CHAVE_FX = new Object();

    /**
     * The caller must ensure the level is non-null.
     */
    private static void desenharMundo(Vec3 cam, Matrix4f vista, Matrix4f proj, float parcial, boolean pack) {
        Minecraft mc = Minecraft.m_91087_();
        boolean mente = mc.f_91073_.m_46472_() == TmIds.DIMENSAO;
        double agora = TmReacoes.agora(parcial);

        if (mente) {
            TmEstadoVazio.montar(parcial, cam, quadro);
            TmVazio.desenharMotas(vista, proj, cam, agora);
        }

        // efeitos da cena ativa, no tempo da cena
        TmCinematica.Quadro q = TmCenaAtiva.quadro();
        // The scene's effects are skipped when both of its lists are empty.
        if (q != null && (!q.fx.isEmpty() || !q.brilhos.isEmpty())) {
            TmFx.desenhar(q.fx, q.brilhos, q.t, cam, vista, proj);
        }

        // brilhos soltos: os do vazio e os avisos só dentro da dimensão
        List<TmFx.Brilho> soltos = new ArrayList<>();
        if (mente) {
            soltos.addAll(TmEstadoVazio.BRILHOS);
            TmAvisos.preencher(parcial, TmVazio.ESTADO.chaoY);
        }

        TmDeixas.brilhos(soltos);

        // A non-empty CARTOES alone is enough to trigger a draw, even with both lists empty.
        if (!TmCorpo.FX.isEmpty() || !soltos.isEmpty() || !TmFx.CARTOES.isEmpty()) {
            // copia a lista do corpo, que é zerada no início de cada quadro
            TmFx.desenhar(new ArrayList<>(TmCorpo.FX), soltos, agora, cam, vista, proj);
        }
    }

    /** Soma o rolo da cena ao ângulo da câmera. */
    @SubscribeEvent
    public static void giro(ViewportEvent.ComputeCameraAngles e) {
        // The roll is added to the current roll, so roll set by other listeners is kept; zero
        // leaves it untouched.
        float r = TmCenaAtiva.rolo();
        if (r != 0f) e.setRoll(e.getRoll() + r);
    }

    /** Enquanto a cena cobre a tela, as telas de carregamento não abrem. */
    @SubscribeEvent
    public static void telas(ScreenEvent.Opening e) {
        if (TmCenaAtiva.cobrindo() && (e.getNewScreen() instanceof ReceivingLevelScreen
                || e.getNewScreen() instanceof ProgressScreen)) {
            e.setCanceled(true);
        }
    }

    /** O vilão já dissolvido não é desenhado. */
    @SubscribeEvent
    public static void vilao(GeoRenderEvent.Entity.Pre e) {
        if (e.getEntity() instanceof MenteVilaoEntity v && TmVilaoCamada.dissolvido(v)) {
            e.setCanceled(true);
        }
    }

    /** Cala as outras músicas enquanto a música da cena toca; as nossas passam intactas. */
    @SubscribeEvent
    public static void som(PlaySoundEvent e) {
        SoundInstance s = e.getSound();
        // An earlier listener may already have cleared the sound.
        if (s == null) return;
        SoundSource fonte = s.m_8070_();
        if (fonte != SoundSource.MUSIC) return;
        // Without this exemption, the scene's own music would silence itself.
        if (MusicaMental.ehNossa(s) || TmMusicaCena.ehNossa(s)) return;
        if (TmMusicaCena.tocando()) e.setSound(null);
    }

    /** Ao sair, limpa todos os sistemas e libera os recursos de desenho. */
    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
        // Logout also clears TmDeixas and frees the drawing resources. `nivel` is left as is, and
        // the next tick's comparison resets it.
        TmCorpo.limpar();
        TmReacoes.limpar();
        TmAvisos.limpar();
        TmDeixas.limpar();
        TmOlhos.limpar();
        TmTela.liberar();
        TmVazio.liberar();
    }
}
