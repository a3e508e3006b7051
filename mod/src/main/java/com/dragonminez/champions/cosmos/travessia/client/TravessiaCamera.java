package com.dragonminez.champions.cosmos.travessia.client;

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
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A câmera da travessia: assume a vista durante o gesto e, ao soltar, desliza
 * de volta até a câmera que o jogador tinha antes.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class TravessiaCamera {

    /** Duração base da volta, em segundos. */
    static final float VOLTA = 0.4f;

    /** Duração máxima da volta, alcançada nos giros longos. */
    static final float VOLTA_LONGA = 0.8f;

    /** Giro (graus) a partir do qual a volta se alonga e pode seguir em arco. */
    static final float GIRO_CURTO = 60f;

    /** Giro (graus) em que a duração da volta chega ao máximo. */
    static final float GIRO_LONGO = 160f;

    /** Distância máxima (horizontal e vertical) para um ponto contar como perto do corpo. */
    static final double ARCO_MAX = 12;

    /** Raio mínimo do arco no meio da volta, para não passar por dentro do corpo. */
    static final double RAIO_MIN = 1.3;

    /** Câmera do jogo ANTES do gesto — {@code null} enquanto inativa. */
    private static CameraType anterior;

    /** Mostrando o plano da travessia. */
    private static boolean querendo;

    /** Peso do plano na mistura e último plano mostrado. */
    private static float peso;
    private static Plano ultimo;

    /** Instante (nanoTime) do último quadro calculado. */
    private static long ultimoQuadro;

    /** Duração da volta em segundos de relógio, não em frames. */
    private static float duracao;
    /** Sentido do giro da volta e se ela segue em arco. */
    private static float sentido;
    private static boolean emArco;

    public record Shot(Vec3 pos, float yaw, float pitch) {}

    public record Plano(Vec3 pos, Vec3 alvo, float yaw, float pitch, float rolo, float fov, char onde) {}

    private static final PlayerPerspectiveToggle.Owner DONO = new PlayerPerspectiveToggle.Owner(
        () -> anterior != null, modo -> anterior = modo);

    private TravessiaCamera() {}

    /** Começa o deslocamento. */
    static void comecar() {
        var mc = Minecraft.m_91087_();
        TransformationCamera.yieldCamera();
        // The camera is captured only once, so a repeated start never stores our own
        // THIRD_PERSON_BACK as the previous camera.
        if (anterior == null) {
            anterior = mc.f_91066_.m_92176_();
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
            DONO.begin();
        }
        querendo = true;
        peso = 1f;
        ultimo = null;
        ultimoQuadro = 0L;
        duracao = 0f;
        sentido = 0f;
        emArco = false;
    }

    /** Para de mostrar o plano: a câmera desliza de volta, ou é restaurada na
     * hora quando não se pede a volta suave ou nenhum plano foi mostrado. */
    static void soltar(boolean segurar) {
        querendo = false;
        duracao = 0f;
        sentido = 0f;
        if (!segurar || ultimo == null) restaurar();
    }

    private static void restaurar() {
        var mc = Minecraft.m_91087_();
        // Only put back if the view is still ours and the player or a gameplay camera is shown;
        // the state is cleared either way.
        if (anterior != null && mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK
                && (mc.f_91074_ == null || mc.m_91288_() == mc.f_91074_
                    || FusionClient.gameplayCamera(mc.m_91288_()))) {
            mc.f_91066_.m_92157_(anterior);
        }
        anterior = null;
        querendo = false;
        peso = 0f;
        ultimo = null;
        ultimoQuadro = 0L;
        duracao = 0f;
        sentido = 0f;
        emArco = false;
        FlightOrientationHandler.reset();
    }

    /** Câmera do gesto em uso. */
    public static boolean ativa() {
        return anterior != null && peso > 0.001f;
    }

    /** A câmera está deslizando de volta à anterior. */
    public static boolean voltando() {
        // This is false if no shot was computed in the last 250 ms.
        return anterior != null && !querendo && ultimo != null && peso > 0.001f
            && ultimoQuadro != 0L && System.nanoTime() - ultimoQuadro < 250_000_000L;
    }

    /** O mouse fica preso enquanto a travessia está ativa ou a câmera ainda pesa. */
    public static boolean travaMouse() {
        // && binds before ||: active travel locks the mouse regardless of weight.
        return TravessiaClient.ativa() || anterior != null && peso > 0.05f;
    }

    /** O último plano mostrado pela câmera. */
    public static Plano ultimo() {
        return ultimo;
    }

    /**
     * Larga a câmera quando o jogador troca a perspectiva por conta própria, e
     * a restaura ao sair do mundo.
     */
    @SubscribeEvent
    public static void quadro(TickEvent.RenderTickEvent e) {
        if (e.phase != TickEvent.Phase.START || anterior == null) return;
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            restaurar();
            return;
        }

        // Leaving THIRD_PERSON_BACK releases the camera only when the owner reports a player
        // toggle. The camera type is not restored.
        if (mc.f_91066_.m_92176_() != CameraType.THIRD_PERSON_BACK) {
            // O jogador trocou a perspectiva: a câmera deixa de ser nossa.
            if (DONO.playerToggled(mc)) {
                anterior = null;
                querendo = false;
                peso = 0f;
                ultimo = null;
            }
        }
    }

    /** Posição e ângulos da câmera neste quadro, ou {@code null} para a câmera normal. */
    public static Shot shot(BlockGetter level, Entity entity, float partial, Vec3 vanilla) {
        if (anterior == null || !FusionClient.gameplayCamera(entity)) return null;
        long agora = System.nanoTime();
        // The first frame after a reset gets dt 0, so a stale gap does not eat the weight. The 0.1
        // s cap keeps one stalled frame from skipping most of the return.
        float dt = ultimoQuadro == 0L ? 0f : Math.min(0.1f, (agora - ultimoQuadro) / 1_000_000_000f);
        ultimoQuadro = agora;

        if (querendo) {
            var plano = TravessiaClient.plano(partial, entity);
            if (plano == null) return null;
            var s = TravessiaClient.sessao();
            // Only this plan on entry is pulled out of blocks, using its target as the ray origin.
            if (plano.onde() == 'C' && s != null && !s.saida) plano = seguro(level, entity, plano);
            ultimo = plano;
            peso = 1f;
            return new Shot(plano.pos(), plano.yaw(), plano.pitch());
        }
        if (ultimo == null) {
            // Nenhum plano foi mostrado: não há de onde voltar.
            restaurar();
            return null;
        }

        Vec3 olho = entity.m_20299_(partial);
        // Destino da volta: o olho na primeira pessoa, a câmera normal na terceira,
        // e na terceira de frente um ponto à frente do olho, recuado das paredes.
        boolean primeira = anterior == CameraType.FIRST_PERSON;
        Vec3 normal = primeira ? olho : vanilla;
        if (anterior == CameraType.THIRD_PERSON_FRONT) {
            normal = recuo(level, entity, olho,
                olho.m_82549_(entity.m_20252_(partial).m_82490_(4.0)));
        }
        // The front view looks back at the player, so yaw is turned 180° and pitch mirrored.
        float yawN = entity.m_5675_(partial) + (anterior == CameraType.THIRD_PERSON_FRONT ? 180 : 0);
        float pitchN = entity.m_5686_(partial) * (anterior == CameraType.THIRD_PERSON_FRONT ? -1 : 1);

        float giro = Mth.m_14177_(ultimo.yaw() - yawN); // signed
        if (duracao <= 0f) {
            // Volta mais longa para giros grandes; em arco só quando tudo está perto do corpo.
            boolean longe = !perto(entity, partial, ultimo.pos());
            // Example: a 110° turn gives k = 0.5, suave 0.5, so duracao = 0.4 + 0.4 * 0.5 = 0.6 s.
            // A far start always uses 0.4 s.
            float k = Mth.m_14036_((Math.abs(giro) - GIRO_CURTO) / (GIRO_LONGO - GIRO_CURTO), 0f, 1f);
            duracao = longe ? VOLTA : VOLTA + (VOLTA_LONGA - VOLTA) * suave(k);
            // A turn of 1° or less has no direction, which disables the wrap correction below.
            sentido = Math.abs(giro) > 1f ? Math.signum(giro) : 0f;
            // An arc needs third person, a turn over 60° and both ends near the body.
            emArco = !primeira && !longe && Math.abs(giro) > GIRO_CURTO
                && perto(entity, partial, normal);
        } else if (sentido != 0f && Math.abs(giro) > 90f && Math.signum(giro) != sentido) {
            giro += 360f * sentido; // mantém o sentido do giro, sem trocar pelo atalho
        }

        // duracao is at least VOLTA here, set above before first use. At 60 fps with duracao 0.4,
        // weight drops about 0.042 per frame, so the return takes 24 frames.
        peso -= dt / duracao;
        if (peso <= 0.001f) {
            restaurar();
            return null;
        }
        float w = suave(peso);

        // In first person the rotation finishes in the first 70% of the return: wr hits 0 once
        // peso reaches 0.3.
        float wr = primeira ? suave((peso - 0.3f) / 0.7f) : w;
        Vec3 pos = emArco
            ? arco(level, entity, partial, olho, normal, ultimo.pos(), w, giro)
            : normal.m_165921_(ultimo.pos(), w);
        OwnEyesLens.frame(entity, anterior, w);
        // At wr 1 the yaw equals the last shot's yaw modulo 360, and at 0 it equals yawN.
        return new Shot(pos, yawN + giro * wr, Mth.m_14179_(wr, pitchN, ultimo.pitch()));
    }

    /** O ponto está perto do corpo em X/Z e em altura. */
    private static boolean perto(Entity entity, float partial, Vec3 plano) {
        Vec3 pe = entity.m_20318_(partial);
        double dx = plano.f_82479_ - pe.f_82479_, dz = plano.f_82481_ - pe.f_82481_;
        return dx * dx + dz * dz < ARCO_MAX * ARCO_MAX
            && Math.abs(plano.f_82480_ - pe.f_82480_) < ARCO_MAX;
    }

    /**
     * Interpola em arco em torno do corpo entre {@code de} e {@code para}, com a
     * altura seguindo a dos dois pontos e um raio mínimo no meio do caminho. Longe
     * das pontas a posição é puxada para fora das paredes vistas do olho.
     */
    private static Vec3 arco(BlockGetter level, Entity entity, float partial, Vec3 olho,
                             Vec3 de, Vec3 para, float w, float giro) {
        Vec3 pe = entity.m_20318_(partial);
        double ax = de.f_82479_ - pe.f_82479_, az = de.f_82481_ - pe.f_82481_;
        double bx = para.f_82479_ - pe.f_82479_, bz = para.f_82481_ - pe.f_82481_;
        double ra = Math.sqrt(ax * ax + az * az);
        double rb = Math.sqrt(bx * bx + bz * bz);
        // Too close to the body axis there is no stable angle, so this falls back to a straight
        // blend.
        if (ra < 0.05 || rb < 0.05) return de.m_165921_(para, w);
        double ta = Math.atan2(az, ax);
        double d = Mth.m_14175_(Math.toDegrees(Math.atan2(bz, bx) - ta));
        // Beyond 20° the arc turns the same way as the view, even if that is the long way round.
        if (Math.abs(giro) > 20f && d * giro < 0) d += 360f * Math.signum(giro);
        double th = ta + Math.toRadians(d * w);
        // The radius floor is 1.3 at w = 0.5 and 0 at both ends, so the endpoints stay exact.
        double r = Math.max(Mth.m_14139_(w, ra, rb),
            RAIO_MIN * Math.sin(Math.PI * w));
        Vec3 p = new Vec3(pe.f_82479_ + Math.cos(th) * r,
            Mth.m_14139_(w, de.f_82480_, para.f_82480_),
            pe.f_82481_ + Math.sin(th) * r);
        // Wall pull is 0 at the ends and full for w in [0.25, 0.75], so the start and destination
        // are never moved.
        double m = Math.min(1f, Math.min(w, 1f - w) * 4f);
        if (m <= 0) return p;
        return p.m_165921_(recuo(level, entity, olho, p), m);
    }

    /** Rolo do plano, esmaecido pelo peso da volta, ou 0 sem plano. */
    public static float rolo() {
        return anterior == null || ultimo == null ? 0f
            : (ultimo.rolo() * (querendo ? 1 : suave(peso)));
    }

    /** FOV do plano misturado ao do jogo pelo peso; {@code -1} quando não há plano. */
    public static double fov(double jogo) {
        if (anterior == null || ultimo == null || peso <= 0) return -1;
        float w = querendo ? 1 : suave(peso);
        return jogo + (ultimo.fov() - jogo) * w;
    }

    /** Monta um plano olhando de {@code pos} para {@code alvo}. */
    static Plano olhar(Vec3 pos, Vec3 alvo, Vec3 cima, double roloJs,
                       double fov, char onde) {
        Vec3 d = alvo.m_82546_(pos);
        // A zero-length direction falls back to +Z so normalising never divides by zero.
        d = d.m_82556_() < 1e-9 ? new Vec3(0, 0, 1) : d.m_82541_();
        // This matches the game's yaw: +Z gives 0°, -X gives 90°. Looking up gives negative pitch.
        float yaw = (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.asin(Mth.m_14008_(d.f_82480_, -1, 1)));
        return new Plano(pos, alvo, yaw, pitch,
            (float) (rolo(d, cima) - roloJs), (float) fov, onde);
    }

    /** Rolo (graus) entre o "cima" natural da direção {@code d} e o vetor {@code cima} pedido. */
    static double rolo(Vec3 d, Vec3 cima) {
        Vec3 direita0 = d.m_82537_(new Vec3(0, 1, 0));
        // A vertical view has no natural up, so roll is 0.
        if (direita0.m_82556_() < 1e-10) return 0.0; // olhando reto para cima ou para baixo
        direita0 = direita0.m_82541_();
        Vec3 cima0 = direita0.m_82537_(d);
        Vec3 u = cima.m_82546_(d.m_82490_(cima.m_82526_(d)));
        // A requested up parallel to the view also gives roll 0.
        if (u.m_82556_() < 1e-10) return 0.0;
        u = u.m_82541_();
        return Math.toDegrees(Math.atan2(cima0.m_82537_(u).m_82526_(d),
            cima0.m_82526_(u)));
    }

    /** Puxa a posição do plano para fora dos blocos entre o alvo e ela. */
    private static Plano seguro(BlockGetter level, Entity entity, Plano plano) {
        Vec3 pos = recuo(level, entity, plano.alvo(), plano.pos());
        // An unchanged position returns the same plan instance.
        return pos.equals(plano.pos()) ? plano
            : new Plano(pos, plano.alvo(), plano.yaw(), plano.pitch(),
                plano.rolo(), plano.fov(), plano.onde());
    }

    /** Encurta o trajeto de {@code foco} até {@code desejado} para parar antes do primeiro bloco. */
    private static Vec3 recuo(BlockGetter level, Entity entity, Vec3 foco, Vec3 desejado) {
        Vec3 v = desejado.m_82546_(foco);
        double len = v.m_82553_();
        if (len < 0.001) return foco;
        // Um raio por quina de uma caixa em volta da câmera, parando 0.25 antes do bloco.
        double permitido = len;
        // The eight corners of a box ±0.16 around the path, so thin gaps do not let the camera
        // clip.
        for (double x : new double[] {-0.16, 0.16})
            for (double y : new double[] {-0.16, 0.16})
                for (double z : new double[] {-0.16, 0.16}) {
                    Vec3 o = new Vec3(x, y, z);
                    var hit = level.m_45547_(new ClipContext(foco.m_82549_(o), desejado.m_82549_(o),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
                    if (hit.m_6662_() != HitResult.Type.MISS) {
                        permitido = Math.min(permitido,
                            Math.max(0, foco.m_82549_(o).m_82554_(hit.m_82450_()) - 0.25));
                    }
                }
        return permitido >= len ? desejado
            : foco.m_82549_(v.m_82490_(permitido / len));
    }

    /** Smoothstep: sai e chega sem tranco. */
    private static float suave(float x) {
        x = Mth.m_14036_(x, 0f, 1f);
        return x * x * (3f - 2f * x);
    }

}
