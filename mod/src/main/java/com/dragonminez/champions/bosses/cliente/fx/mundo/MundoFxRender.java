package com.dragonminez.champions.bosses.cliente.fx.mundo;

import com.dragonminez.champions.bossfight.client.BossCena;
import com.dragonminez.client.render.util.IrisCompat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.LoggerFactory;

/**
 * Desenho por quadro dos efeitos de mundo: prepara o {@link PincelGl} com a câmera, desenha a
 * cena do {@link MundoFxCliente} e os extras registrados, e fecha o lote.
 * <p>
 * Os extras de {@link #extra} desenham junto com a cena; os de {@link #extraAposPack} também,
 * exceto com um pacote de shader ativo, quando passam para o fim do nível, depois das passadas do
 * pacote.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class MundoFxRender {

    private MundoFxRender() {
    }

    /** Algo que desenha com o pincel dos efeitos de mundo. */
    public interface Extra {

        /** Se há algo a desenhar na dimensão dada; só os ativos recebem {@link #desenhar}. */
        boolean ativo(String dim);

        void desenhar(PincelFx p, String dim, long agoraMs, float parcial);
    }

    /** Posição da câmera no último quadro desenhado. */
    public static final double[] CAM = new double[3];
    /** Matriz de vista (só rotação, posições relativas a {@link #CAM}) do último quadro. */
    public static final Matrix4f VISTA = new Matrix4f();
    /** Matriz de projeção do último quadro. */
    public static final Matrix4f PROJ = new Matrix4f();

    private static final List<Extra> EXTRAS = new CopyOnWriteArrayList<>();
    private static final List<Extra> EXTRAS_APOS_PACK = new CopyOnWriteArrayList<>();

    private static final PincelGl PINCEL = new PincelGl();
    private static final MundoFxCena.Contexto CTX = new MundoFxCena.Contexto();

    /** Registra um extra desenhado junto com a cena. Registrar o mesmo duas vezes não duplica. */
    public static void extra(Extra e) {
        if (e != null && !EXTRAS.contains(e)) EXTRAS.add(e);
    }

    /**
     * Registra um extra que, com um pacote de shader ativo, desenha depois do pacote; sem pacote
     * desenha junto com a cena.
     */
    public static void extraAposPack(Extra e) {
        if (e != null && !EXTRAS_APOS_PACK.contains(e)) EXTRAS_APOS_PACK.add(e);
    }

    private static boolean pack() {
        try {
            return IrisCompat.isShaderPackInUse();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    @SubscribeEvent
    public static void quadro(RenderLevelStageEvent e) {
        boolean principal = e.getStage() == RenderLevelStageEvent.Stage.AFTER_WEATHER;
        boolean fim = e.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL;
        if (!principal && !fim) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel nivel = mc.f_91073_;
        if (nivel == null) return;
        boolean pack = pack();
        // Sem pacote tudo sai na passada principal e o fim do nível não desenha nada.
        if (fim && !pack) return;

        Camera camera = e.getCamera();
        Vec3 pos = camera.m_90583_();
        CAM[0] = pos.f_82479_;
        CAM[1] = pos.f_82480_;
        CAM[2] = pos.f_82481_;
        VISTA.set(e.getPoseStack().m_85850_().m_252922_());
        PROJ.set(e.getProjectionMatrix());

        String dim = nivel.m_46472_().m_135782_().toString();
        long agora = MundoFxCliente.agoraMs();
        float parcial = e.getPartialTick();

        boolean cena = principal && MundoFxCliente.CENA.temDesenho(dim);
        boolean algum = cena;
        if (principal) algum |= algumAtivo(EXTRAS, dim);
        if (principal && !pack || fim) algum |= algumAtivo(EXTRAS_APOS_PACK, dim);
        if (!algum) return;

        contexto(mc, camera, parcial);
        PINCEL.comecar(pos, 1, (agora % 3_600_000L) / 1000.0, CTX.solDir, MundoFxCliente.TERRENO);
        try {
            if (principal) {
                if (cena) {
                    GolpeConjuntoCliente.montar(mc, agora, parcial);
                    MundoFxCliente.CENA.desenhar(PINCEL, dim, agora, CTX);
                }
                desenhar(EXTRAS, dim, agora, parcial);
                if (!pack) desenhar(EXTRAS_APOS_PACK, dim, agora, parcial);
            } else {
                desenhar(EXTRAS_APOS_PACK, dim, agora, parcial);
            }
        } catch (RuntimeException | LinkageError t) {
            // isolado: uma falha nos efeitos só é registrada
            LoggerFactory.getLogger("DMZ/Bosses").warn("efeitos de mundo: {}", t.toString());
        } finally {
            PINCEL.terminar();
        }
    }

    private static boolean algumAtivo(List<Extra> lista, String dim) {
        for (Extra x : lista) {
            if (x.ativo(dim)) return true;
        }
        return false;
    }

    private static void desenhar(List<Extra> lista, String dim, long agora, float parcial) {
        for (Extra x : lista) {
            if (x.ativo(dim)) x.desenhar(PINCEL, dim, agora, parcial);
        }
    }

    /** Cena de queda em curso, direção do sol e a mão do jogador local para a cena. */
    private static void contexto(Minecraft mc, Camera camera, float parcial) {
        String id = BossCena.auditCena();
        CTX.emCenaQueda = id != null && id.endsWith("_queda") && !BossCena.auditPulada();
        // O ângulo do sol gira em torno do eixo x, do leste (0) ao zênite (meio-dia).
        float ang = mc.f_91073_.m_46490_(parcial);
        double sx = -Math.sin(ang), sy = Math.cos(ang);
        // Abaixo do horizonte vale a direção padrão, para a luz não vir de baixo.
        if (sy > 0.1) {
            CTX.solDir[0] = sx;
            CTX.solDir[1] = sy;
            CTX.solDir[2] = 0.3;
        } else {
            CTX.solDir[0] = 0.5;
            CTX.solDir[1] = 0.6;
            CTX.solDir[2] = 0.3;
        }
        Player pl = mc.f_91074_;
        if (pl != null) {
            // A mão fica um pouco à direita, à frente e abaixo dos olhos.
            Vec3 olho = pl.m_20299_(parcial);
            Vector3f frente = camera.m_253058_(), esquerda = camera.m_252775_();
            CTX.mao[0] = olho.f_82479_ + frente.x() * 0.4 - esquerda.x() * 0.3;
            CTX.mao[1] = olho.f_82480_ + frente.y() * 0.4 - 0.45;
            CTX.mao[2] = olho.f_82481_ + frente.z() * 0.4 - esquerda.z() * 0.3;
        }
    }
}
