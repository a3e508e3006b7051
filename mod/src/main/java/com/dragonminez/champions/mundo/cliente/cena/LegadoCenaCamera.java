package com.dragonminez.champions.mundo.cliente.cena;

import com.dragonminez.champions.client.FusionClient;
import com.dragonminez.champions.client.OwnEyesLens;
import com.dragonminez.champions.client.PlayerPerspectiveToggle;
import com.dragonminez.champions.client.TransformationCamera;
import com.dragonminez.client.flight.FlightOrientationHandler;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Holds the scene camera's state. A non-null anterior means the scene currently owns the camera
 * and holds the perspective to put back on release.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class LegadoCenaCamera {
    /**
     * Perspective saved by begin(). Null means the scene does not hold the camera.
     */
    private static CameraType anterior;
    private static boolean queroAtivar;
    private static float peso;
    private static Vec3 ultimaPos;
    private static float ultimoYaw;
    private static float ultimoPitch;
    private static long ultimoFrame;

    /** Resultado do frame: posição/rotação prontas, blendadas contra a câmera normal. */
    public record Shot(Vec3 pos, float yaw, float pitch) {
    }

    private static final LegadoCenaRoteiro.Plano PLANO = new LegadoCenaRoteiro.Plano();

    private static final PlayerPerspectiveToggle.Owner DONO = new PlayerPerspectiveToggle.Owner(
        () -> anterior != null, tipo -> anterior = tipo);

    private LegadoCenaCamera() {
    }

    static void begin() {
        Minecraft mc = Minecraft.m_91087_();
        TransformationCamera.yieldCamera();
        // A second begin() while already active keeps the first saved perspective, so restore()
        // still returns to the pre-scene view.
        if (anterior == null) {
            anterior = mc.f_91066_.m_92176_();
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
            DONO.begin();
        }
        queroAtivar = true;
        // Starts at full weight with no fade-in. A null ultimaPos makes the first shot() a cut, so
        // there is no glide from a stale position.
        peso = 1f;
        ultimaPos = null;
        ultimoFrame = 0L;
    }

    /**
     * Solta a câmera. {@code smooth} deixa o peso cair aos poucos em vez de restaurar a
     * perspectiva na hora.
     */
    static void release(boolean smooth) {
        queroAtivar = false;
        if (!smooth) {
            restore();
        }
    }

    static boolean ativa() {
        return anterior != null;
    }

    private static void restore() {
        Minecraft mc = Minecraft.m_91087_();
        // Only puts the old perspective back if the view is still the THIRD_PERSON_BACK that
        // begin() set and the camera is on the player or a gameplay camera. Otherwise the current
        // view is left alone, but the state is always cleared.
        if (anterior != null
            && mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK
            && (mc.f_91074_ == null
            || mc.m_91288_() == mc.f_91074_
            || FusionClient.gameplayCamera(mc.m_91288_()))) {
            mc.f_91066_.m_92157_(anterior);
        }
        anterior = null;
        queroAtivar = false;
        peso = 0f;
        ultimaPos = null;
        ultimoFrame = 0L;
        FlightOrientationHandler.reset();
    }

    public static float weight() {
        return peso;
    }

    public static boolean locksMouse() {
        // Mouse stays locked only while the scene is presenting and the weight is above 0.05, so
        // it is freed near the end of a fade-out.
        return LegadoCenaCliente.presenting() && peso > 0.05f;
    }

    /** Plano do roteiro no instante atual, ou null se a cena não controla a câmera. */
    static LegadoCenaRoteiro.Plano plano() {
        LegadoCenaCliente.Sessao sessao = LegadoCenaCliente.ativa;
        if (anterior == null || sessao == null || !queroAtivar || !LegadoCenaCliente.presenting()) {
            return null;
        }
        return LegadoCenaRoteiro.plano(sessao.t(), PLANO);
    }

    // ==================== RETOMADA ====================

    /**
     * Sem jogador ou mundo, restaura. Se o jogador trocou a perspectiva por conta própria, a
     * câmera é abandonada sem restaurar a anterior.
     */
    @SubscribeEvent
    public static void renderStart(TickEvent.RenderTickEvent e) {
        if (e.phase != TickEvent.Phase.START || anterior == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            restore();
            return;
        }
        // A perspective change made by the player ends the scene camera without restore(), so the
        // player's choice stands.
        if (mc.f_91066_.m_92176_() != CameraType.THIRD_PERSON_BACK
            && DONO.playerToggled(mc)) {
            anterior = null; // não restaura a pose velha -- o jogador escolheu outra
            queroAtivar = false;
            peso = 0f;
            ultimaPos = null;
        }
    }

    // ==================== POSE ====================

    /** Coordenadas locais (frente, cima, direita) relativas à yaw da âncora → coordenadas de mundo. */
    static Vec3 mundo(Vec3 ancora, float yaw, double frente, double cima, double direita) {
        // Yaw 0 gives front (0,0,1) and right (-1,0,0). At yaw 90, front is (-1,0,0) and right is
        // (0,0,-1).
        double rad = Math.toRadians(yaw);
        double fx = -Math.sin(rad), fz = Math.cos(rad); // frente do corpo
        double rx = -Math.cos(rad), rz = -Math.sin(rad); // direita do corpo (Minecraft)
        return new Vec3(
            ancora.f_82479_ + fx * frente + rx * direita,
            ancora.f_82480_ + cima,
            ancora.f_82481_ + fz * frente + rz * direita);
    }

    /**
     * Calcula a câmera do frame, blendada com a câmera normal pelo peso. Retorna {@code null}
     * quando a cena não controla a câmera.
     */
    public static Shot shot(BlockGetter level, Entity entidade, float pt, Vec3 cameraVanilla) {
        if (anterior == null || !FusionClient.gameplayCamera(entidade)) {
            return null;
        }
        long agora = System.nanoTime();
        // Seconds since the last frame, capped at 0.1 so a stall does not make the smoothing jump.
        // It is 0 on the first frame after begin() or restore().
        float delta = ultimoFrame == 0L ? 0f : Math.min(0.1f, (agora - ultimoFrame) / 1_000_000_000f);
        ultimoFrame = agora;

        LegadoCenaCliente.Sessao sessao = LegadoCenaCliente.ativa;
        Vec3 olho = ultimaPos;
        Vec3 foco = null;
        float pesoAlvo = 0f;
        boolean corte = false;

        if (queroAtivar && sessao != null && LegadoCenaCliente.presenting()) {
            float t = sessao.t();
            float escala = LegadoCenaCliente.escala(entidade);
            LegadoCenaRoteiro.Plano plano = LegadoCenaRoteiro.plano(t, PLANO);
            // Geometria do roteiro escala com o corpo; mundo() já vive em coordenadas de mundo.
            olho = mundo(sessao.pes, sessao.yaw, plano.ef * escala, plano.eu * escala, plano.er * escala);
            foco = mundo(sessao.pes, sessao.yaw, plano.ff * escala, plano.fu * escala, plano.fr * escala);
            pesoAlvo = LegadoCenaRoteiro.trilha(LegadoCenaRoteiro.PESO, t);
            // Corte: a posição salta sem suavização.
            corte = LegadoCenaRoteiro.corte(t) || ultimaPos == null;
        }

        // O peso persegue o alvo; ao soltar, cai um pouco mais rápido.
        peso += (pesoAlvo - peso) * (1f - (float)Math.exp(-delta * (queroAtivar ? 10f : 12f)));
        // After release the weight decays toward 0. At 60 fps with rate 12, each frame removes
        // about 18% of the remaining weight. Below 0.004 the perspective is restored.
        if (!queroAtivar && peso < 0.004f) {
            restore();
            return null;
        }
        // No script pose this frame and none stored earlier, so there is nothing to blend toward.
        if (olho == null) {
            return null;
        }

        Vec3 olhoEntidade = entidade.m_20299_(pt);
        // Pose da câmera normal (perspectiva anterior) para o blend
        Vec3 normalPos = anterior == CameraType.FIRST_PERSON ? olhoEntidade : cameraVanilla;
        // The front view sits 4 blocks ahead of the eyes along the look vector and is kept out of
        // blocks. Yaw is turned 180 and pitch is negated so it faces back at the entity.
        if (anterior == CameraType.THIRD_PERSON_FRONT) {
            Vec3 seguir = olhoEntidade.m_82549_(entidade.m_20252_(pt).m_82490_(4.0));
            normalPos = safe(level, entidade, olhoEntidade, seguir);
        }
        float normalYaw = entidade.m_5675_(pt) + (anterior == CameraType.THIRD_PERSON_FRONT ? 180f : 0f);
        float normalPitch = entidade.m_5686_(pt) * (anterior == CameraType.THIRD_PERSON_FRONT ? -1f : 1f);

        // Olho protegido contra clip e suavizado fora dos cortes
        Vec3 plano = foco == null ? olho : safe(level, entidade, foco, olho);
        if (ultimaPos != null && !corte && foco != null) {
            // Frame-rate-independent follow. At 60 fps (delta ≈ 0.0167) it covers about 39% of the
            // gap per frame.
            plano = ultimaPos.m_165921_(plano, 1.0 - Math.exp(-delta * 30.0f));
        }
        float yawPlano = ultimoYaw;
        float pitchPlano = ultimoPitch;
        if (foco != null) {
            Vec3 dir = foco.m_82546_(plano);
            // Direction (0,0,1) gives atan2 = 90, so yaw is 0. Looking upward gives a negative
            // pitch.
            yawPlano = (float)(Math.toDegrees(Math.atan2(dir.f_82481_, dir.f_82479_)) - 90.0);
            pitchPlano = (float)-Math.toDegrees(Math.atan2(dir.f_82480_,
                Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_)));
            // Stored only while the script drives the camera, so during a fade-out the last
            // scripted pose is held.
            ultimaPos = plano;
            ultimoYaw = yawPlano;
            ultimoPitch = pitchPlano;
        }

        // Weight is eased before blending. 0.25 becomes 0.156 and 0.5 stays 0.5.
        float p = smooth(peso);
        OwnEyesLens.frame(entidade, anterior, p);
        return new Shot(
            normalPos.m_165921_(plano, p),
            normalYaw + Mth.m_14177_(yawPlano - normalYaw) * p,
            Mth.m_14179_(p, normalPitch, pitchPlano));
    }

    /** Encurta o segmento alvo→posição para ficar a 0.25 de distância dos blocos atingidos. */
    private static Vec3 safe(BlockGetter level, Entity entidade, Vec3 alvo, Vec3 posicao) {
        Vec3 segmento = posicao.m_82546_(alvo);
        double dist = segmento.m_82553_();
        // A near-zero segment returns the target directly and avoids dividing by dist.
        if (dist < 0.001) {
            return alvo;
        }
        double permitido = dist;
        // 8 raios (cantos de uma caixa de ~0.32 de lado)
        for (double[] offset : new double[][]{
            {-0.16, -0.16, -0.16}, {0.16, -0.16, -0.16},
            {-0.16, 0.16, -0.16}, {0.16, 0.16, -0.16},
            {-0.16, -0.16, 0.16}, {0.16, -0.16, 0.16},
            {-0.16, 0.16, 0.16}, {0.16, 0.16, 0.16}}) {
            Vec3 co = new Vec3(offset[0], offset[1], offset[2]);
            BlockHitResult hit = level.m_45547_(new ClipContext(alvo.m_82549_(co), posicao.m_82549_(co),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entidade));
            if (hit.m_6662_() != HitResult.Type.MISS) {
                // The closest hit over all eight rays wins, minus a 0.25 margin and never below 0.
                // With dist 4 and a hit 2 away, the allowed distance is 1.75.
                permitido = Math.min(permitido, Math.max(0, alvo.m_82549_(co).m_82554_(hit.m_82450_()) - 0.25));
            }
        }
        return alvo.m_82549_(segmento.m_82490_(permitido / dist));
    }

    private static float smooth(float v) {
        v = Mth.m_14036_(v, 0f, 1f);
        return v * v * (3f - 2f * v);
    }
}
