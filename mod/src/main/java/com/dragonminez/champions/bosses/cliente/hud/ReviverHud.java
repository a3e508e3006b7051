package com.dragonminez.champions.bosses.cliente.hud;

import com.dragonminez.champions.bosses.cliente.BossesCliente;
import com.dragonminez.champions.bosses.comum.BossFxVisao;
import com.dragonminez.champions.bosses.rede.BossesRede;
import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.torneio.cliente.desenho.TextosMc;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.common.init.MainSounds;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.slf4j.LoggerFactory;

/**
 * Hooks de render das marcas (no mundo) e dos avisos (no topo da tela) do jogo do reviver.
 * Desenha com o {@link BossHudPincelJogo} e posiciona os avisos pela
 * {@link com.dragonminez.champions.client.ChampionsOverlayFrame}. O estado das marcas/avisos
 * fica em {@link ReviverMarcas}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ReviverHud {

    private ReviverHud() {
        // util
    }

    /**
     * Shared by the network callback and the render hooks. Every access goes through the
     * synchronized methods of ReviverMarcas.
     */
    static final ReviverMarcas MARCAS = new ReviverMarcas();

    /**
     * Camera state captured in mundo and read later in desenhar. temCamera stays false until the
     * first capture, so no mark is projected before that.
     */
    private static final Matrix4f VISTA = new Matrix4f();
    private static final Matrix4f PROJ = new Matrix4f();
    private static final double[] CAM = new double[3];
    private static boolean temCamera;

    /**
     * Zero means no frame yet, so the first delta is 0.
     */
    private static long ultimoQuadro;

    /** Máximo de marcas desenhadas por quadro (as mais perto do jogador). */
    static final int MAX_MARCAS = 6;

    /** Máximo de avisos desenhados por quadro. */
    private static final int AVISOS_MAX = 3;

    static {
        // Recebe do servidor os FX de aliado caído/levantado.
        BossesCliente.aoReceber(3, str -> {
            // Cheap filter before parsing; only the ally fall/revive FX reach the state.
            if (str == null || !str.contains("aliado_")) return;
            BossFxVisao v = BossesRede.ler(str, BossFxVisao.class);
            Minecraft mc = Minecraft.m_91087_();
            // Passes both the server clock and the local clock. The player name is null when there
            // is no local player.
            MARCAS.aoFx(v, BossesCliente.agoraMs(), System.currentTimeMillis(),
                mc.f_91074_ == null ? null : mc.f_91074_.m_36316_().getName());
        });
        // Limpeza / disconnect: zera marcas, avisos e o dedupe.
        BossesCliente.aoLimpar(MARCAS::limpar);
        BossesCliente.aoDesconectar(MARCAS::limpar);
    }

    @SubscribeEvent
    public static void mundo(RenderLevelStageEvent event) {
        // Captures the matrices once per frame, at a single stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // Skips the capture when there is nothing to draw.
        if (MARCAS.vazio()) return;
        // Passe de sombra do Iris não tem o que capturar; falha na consulta não impede a captura.
        try {
            // If the Iris query throws, the capture still happens.
            if (IrisCompat.isRenderingShadowPass()) return;
        } catch (RuntimeException | LinkageError ignored) {
        }
        Vec3 cam = event.getCamera().m_90583_();
        CAM[0] = cam.f_82479_;
        CAM[1] = cam.f_82480_;
        CAM[2] = cam.f_82481_;
        // Só a rotação da câmera: a posição entra pelo delta em relação a CAM.
        VISTA.set(new Matrix3f(RenderSystem.getInverseViewRotationMatrix()).invert());
        PROJ.set(RenderSystem.getProjectionMatrix());
        temCamera = true;
    }

    @SubscribeEvent
    public static void desenhar(RenderGuiEvent.Post event) {
        long agora = System.currentTimeMillis();
        // Clamped to 0..100 ms. A 500 ms hitch advances the notices by only 100 ms, and a clock
        // going backwards gives 0.
        long delta = ultimoQuadro == 0L ? 0L : Math.max(0L, Math.min(100L, agora - ultimoQuadro));
        // Updated before the early returns, so after frames with the HUD hidden the delta is still
        // short.
        ultimoQuadro = agora;
        if (!BossesCliente.ativo() || MARCAS.vazio()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        // Tab e cinemáticas escondem o HUD.
        if (TabListGate.hidesHud()) return;
        if (ChampionsCinematicClientState.isLocalHudHidden() || !ChampionsOverlayFrame.visible()) return;

        GuiGraphics g = event.getGuiGraphics();
        BossHudPincelJogo eng = new BossHudPincelJogo(g, agora);
        int sw = event.getWindow().m_85445_(); // coords scaled, onde o GuiGraphics desenha
        int sh = event.getWindow().m_85446_();
        long relogio = BossesCliente.agoraMs();
        // Separate try blocks, so a failure in the marks still lets the notices draw.
        try {
            marcas(mc, eng, sw, sh, relogio, event.getPartialTick());
        } catch (RuntimeException | LinkageError e) {
            LoggerFactory.getLogger("DMZ/Bosses").warn("reviver, marcas: {}", e.toString());
        }
        try {
            avisos(mc, eng, delta, agora);
        } catch (RuntimeException | LinkageError e) {
            LoggerFactory.getLogger("DMZ/Bosses").warn("reviver, avisos: {}", e.toString());
        }
        // Descarrega o que ficou pendente no GuiGraphics.
        g.m_280262_();
    }

    // ─────────────────  avisos no topo da tela  ─────────────────

    private static void avisos(Minecraft mc, BossHudPincelJogo eng, long delta, long agora) {
        // Counts only notices that got a box. A notice with no room is not advanced, so its
        // display time does not run.
        int emitidos = 0;
        for (ReviverMarcas.Aviso aviso : MARCAS.avisos(agora)) {
            if (emitidos >= AVISOS_MAX) break;
            String[] txt = ReviverPecas.textosAviso(TextosMc.INSTANCIA, aviso, ReviverTecla.nome());
            // Width is capped at 300 and the height is fixed at 30.
            int largura = Math.min(ReviverPecas.larguraAviso(eng, txt[0], txt[1]), 300);
            OverlayPacking.Box box = ChampionsOverlayFrame.placeTopo(aviso.id(), largura, 30);
            if (box == null) continue;
            emitidos++;
            // May remove the notice from the state. That is fine here because the loop runs over a
            // copy.
            int som = MARCAS.mostrou(aviso, delta);
            if (som != 0) tocar(mc, som);
            eng.comAlfa(aviso.alfa(),
                () -> ReviverPecas.aviso(eng, box.x(), box.y(), box.width(), txt[0], txt[1], aviso.tipo == ReviverMarcas.CAIU));
        }
    }

    private static void tocar(Minecraft mc, int som) {
        try {
            // The fall notice uses its own sound and values. Every other type shares the confirm
            // sound.
            SoundEvent evento = som == ReviverMarcas.SOM_CAIU
                ? MainSounds.PIP_MENU.get()
                : MainSounds.CONFIRM_MENU.get();
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(evento,
                som == ReviverMarcas.SOM_CAIU ? 0.62F : 1.12F, 0.45F));
        } catch (RuntimeException | LinkageError ignored) {
            // Falha no áudio não derruba o HUD.
        }
    }

    // ─────────────────  marcas no mundo  ─────────────────

    /** Marca com a posição de desenho e a distância até o olho do jogador. */
    private record Alvo(ReviverMarcas.Marca marca, double x, double y, double z, double dist) {
    }

    private static void marcas(Minecraft mc, BossHudPincelJogo eng, int sw, int sh, long relogio, float partial) {
        if (!temCamera) return;
        // Compared against Marca.dim by string.
        String dimAtual = mc.f_91073_.m_46472_().m_135782_().toString();

        List<Alvo> alvos = new ArrayList<>();
        Vec3 olho = mc.f_91074_.m_20299_(partial);
        for (ReviverMarcas.Marca m : MARCAS.marcas(dimAtual, relogio)) {
            // Entidade carregada: usa a posição interpolada dela; senão a gravada pelo servidor.
            Entity ent = mc.f_91073_.m_6815_(m.id);
            double x = m.x, y = m.y, z = m.z;
            if (ent != null && ent.m_6084_()) {
                Vec3 p = ent.m_20318_(partial);
                x = p.f_82479_;
                y = p.f_82480_;
                z = p.f_82481_;
            }
            // Applied to both the entity position and the server position.
            y += 1.35; // acima do corpo
            // Distance from the eye, not from the camera.
            alvos.add(new Alvo(m, x, y, z, Math.sqrt(olho.m_82531_(x, y, z))));
        }
        // Mais perto primeiro; desenha de trás pra frente pro mais próximo ficar por cima.
        alvos.sort((a, b) -> Double.compare(a.dist, b.dist));

        TextosMc txt = TextosMc.INSTANCIA;
        // Projeção manual: posição de mundo -> clip -> tela.
        Matrix4f viewProj = new Matrix4f(PROJ).mul(VISTA);
        // Only the nearest MAX_MARCAS are drawn. With 10 targets the loop visits indices 5 down to
        // 0, so the nearest is drawn last.
        int limite = Math.min(MAX_MARCAS, alvos.size());
        for (int i = limite - 1; i >= 0; i--) {
            Alvo a = alvos.get(i);
            // Subtracting the camera in double before the float cast keeps precision far from the
            // origin.
            Vector4f clip = new Vector4f((float) (a.x - CAM[0]), (float) (a.y - CAM[1]), (float) (a.z - CAM[2]), 1F);
            viewProj.transform(clip);
            ReviverTela.Ponto p = ReviverTela.projetar(clip.x, clip.y, clip.w, sw, sh);
            // True when the mark's quem is non-empty.
            boolean eu = !a.marca.quem.isEmpty();
            String dist = BossHudTexto.distancia(txt.idioma(), a.dist);
            int seg = a.marca.segundos(relogio);
            // Fraction of time left. With start 0, end 10000 and clock 2500 the bar is 0.75. With
            // no deadline the bar is full.
            float barra = a.marca.fimMs > a.marca.inicioMs
                ? BossHudTexto.clamp01((a.marca.fimMs - relogio) / (float) (a.marca.fimMs - a.marca.inicioMs)) : 1F;
            // Marca muito perto fica meio transparente pra não tapar a tela.
            float alfaMarca = a.dist < 4.5 ? 0.45F : 1F;
            if (p.naTela()) {
                String sub = ReviverPecas.subMarca(txt, a.marca.quem, dist, seg);
                eng.comAlfa(alfaMarca,
                    () -> ReviverPecas.marca(eng, p.x(), p.y(), a.marca.nome, sub, barra, eu));
            } else {
                // Fora da tela: seta na borda apontando pro alvo.
                eng.comAlfa(alfaMarca,
                    () -> ReviverPecas.seta(eng, p.x(), p.y(), p.angulo(), a.marca.nome, dist, eu));
            }
        }
    }
}
