package com.dragonminez.champions.entrada.client.camera;

import com.dragonminez.champions.entrada.Cenario;
import com.dragonminez.champions.entrada.client.cena.MaquinaCliente;
import com.dragonminez.champions.fight.client.FightCamera;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * A câmera planejada da entrada: dirige o {@link FightCamera} como dono {@link #DONO}, montando a
 * tomada conforme a fase atual da {@link MaquinaCliente} (cena, cortina, seleção, criação ou vôo do
 * Salão) sobre o QUADRO DO PALCO ou do jogador.
 *
 * <p>ROLO e a névoa de cobertura (COBRE) entram pelos {@code ViewportEvent} do Forge.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class EntradaCamera {

    /** Tag de dono na câmera direta. */
    public static final Object DONO = new Object();
    /** Prioridade com que a câmera é dirigida no {@link FightCamera}. */
    public static final int PRIORIDADE = 1_000_000;
    private static final double DT = 1.0 / 20.0;

    private static MaquinaCliente maquina;
    private static List<EntradaCurvas.Chave> chaves = List.of();
    private static EntradaCurvas.Caminho caminho;
    /**
     * Stage at the origin, height 64, until cenario() runs.
     */
    private static EntradaCurvas.Quadro palco = EntradaCurvas.Quadro.de(new double[]{0, 64, 0}, 0);
    /** Quadro do jogador fixado ao entrar em VOLTAR_SALAO. */
    private static EntradaCurvas.Quadro jogadorFixo;
    // yaw travado do quadro do jogador; enquanto travou, o quadro não segue a mira do jogador.
    private static float travaYaw;
    private static boolean travou;
    private static EntradaCurvas.Cam ultima, inicioCena, mistDe, criCam;
    private static double mistT0, mistDur, voo = 6.0, orbT, cobreForca, cobre, rolo;
    private static boolean rosto;
    private static long ultimoNano;
    private static int corte;

    private EntradaCamera() {}

    /** Tempo real em segundos. */
    public static double agora() { return System.nanoTime() / 1e9; }

    /** Se o dono dado é o desta câmera. */
    public static boolean semParede(Object dono) { return dono == DONO; }

    /** Fração atual da névoa de cobertura (0 = limpa, 1 = fechada). */
    public static double cobre() { return cobre; }

    /** Engancha a câmera: instala o provedor no FightCamera com a prioridade alta. */
    public static void ligar(MaquinaCliente m) {
        maquina = m;
        FightCamera.direct(DONO, PRIORIDADE, EntradaCamera::plano);
    }

    public static void desligar() {
        FightCamera.release(DONO);
        // voo, orbT, palco and ultimoNano survive a shutdown.
        criCam = null; inicioCena = null; mistDe = null; ultima = null;
        rolo = 0; cobreForca = 0; cobre = 0; travou = false;
    }

    /**
     * Recebe o cenário do servidor: o quadro do palco (posição e yaw) e as chaves do percurso do vôo.
     * Sem chaves, usa uma única chave padrão acima e atrás do palco.
     */
    public static void cenario(Cenario c) {
        if (c == null) return;
        palco = EntradaCurvas.Quadro.de(new double[]{c.x(), c.y(), c.z()}, c.yaw());
        List<EntradaCurvas.Chave> l = new ArrayList<>();
        for (Cenario.Chave k : c.camera()) l.add(new EntradaCurvas.Chave(k.x(), k.y(), k.z(), k.yaw(), k.pitch(), k.fov(), k.segundos()));
        // Default key, used when the server sends none: 6 blocks up, 10 blocks toward −z, pitch
        // 20, fov 70, 8 s.
        if (l.isEmpty()) l.add(new EntradaCurvas.Chave(c.x(), c.y() + 6, c.z() - 10, c.yaw(), 20, 70, 8));
        chaves = l;
        caminho = new EntradaCurvas.Caminho(l);
    }

    /** O quadro do palco. */
    public static EntradaCurvas.Quadro palco() { return palco; }

    /** O percurso do vôo; null até o servidor mandar o cenário. */
    public static EntradaCurvas.Caminho caminho() { return caminho; }

    /** Trava o YAW do quadro do jogador no valor dado. */
    public static void travarYaw(float yaw) { travaYaw = yaw; travou = true; }

    /** O último yaw travado. */
    public static float yawTravado() { return travaYaw; }

    /** Liga ou desliga o enquadramento do rosto na criação. */
    public static void criacaoRosto(boolean v) { rosto = v; }

    /**
     * Muda a fase: ajusta os relógios de cada corpo e, fora das cenas, mistura da câmera atual para a
     * nova pelo tempo pedido (ou, se negativo, por um tempo proporcional à distância).
     */
    public static void fase(MaquinaCliente.Fase de, MaquinaCliente.Fase para, double mistura) {
        // The start shot is captured before any reset. After desligar() ultima is null, so the
        // blend starts from the vanilla camera.
        EntradaCurvas.Cam agora = ultima != null ? ultima : vanilla();
        if (para == MaquinaCliente.Fase.INATIVO) { desligar(); return; }
        if (para == MaquinaCliente.Fase.SELECAO) orbT = 0;   // a órbita recomeça do início
        // The flight restarts at 6.0 only when coming from the curtain. Other entries to SALAO
        // keep their progress.
        if (para == MaquinaCliente.Fase.SALAO && de == MaquinaCliente.Fase.CORTINA) voo = 6.0;   // o vôo recomeça no ponto inicial
        if (para == MaquinaCliente.Fase.CRIACAO) criCam = null;   // a câmera da criação nasce colada no alvo
        // With no player the fixed frame uses yaw 0. The yaw lock is released, so later frames
        // follow the player's yaw again.
        if (para == MaquinaCliente.Fase.VOLTAR_SALAO) { jogadorFixo = quadroJogador(1f, Minecraft.m_91087_().f_91074_ == null ? 0 : Minecraft.m_91087_().f_91074_.m_146908_()); travou = false; }   // fixa o quadro do jogador e solta o yaw travado

        // Scene phases never blend. Their start shot is stored instead and passed to the scene
        // context.
        if (para.cena()) { inicioCena = agora; mistDe = null; return; }
        EntradaCurvas.Cam alvo = modo(para, 0, 0);
        mistDe = agora; mistT0 = agora();
        // A negative mistura derives the blend time from distance: one second per 14 blocks,
        // clamped to 1.0–2.6 s. For example, 28 blocks gives 2.0 s, 7 blocks gives 1.0 s and 50
        // blocks gives 2.6 s.
        mistDur = mistura >= 0 ? mistura
                : EntradaCurvas.clamp(EntradaCurvas.dist(agora.pos(), alvo.pos()) / 14.0, 1.0, 2.6);
    }

    /** tick 20Hz: adianta o vôo do Salão/Idioma e a órbita da Seleção. */
    public static void tick() {
        if (maquina == null) return;
        MaquinaCliente.Fase f = maquina.fase();
        // com movimento reduzido o vôo anda a 0.6 da velocidade
        if (f == MaquinaCliente.Fase.SALAO || f == MaquinaCliente.Fase.IDIOMA) voo += DT * (maquina.reduzido() ? 0.6 : 1.0);
        if (f == MaquinaCliente.Fase.SELECAO) orbT += DT;
    }

    // ───────────────────────── o provedor: FightCamera.direct(DONO, PRIORIDADE, ...) ─────────────────────────

    /** Computa o plano da câmera deste frame; null quando inativa. */
    private static FightCamera.Plan plano(float janelaCore, float delta) {
        Minecraft mc = Minecraft.m_91087_();
        // Returns null when inactive or when there is no player, so this provider supplies no
        // plan.
        if (maquina == null || maquina.fase() == MaquinaCliente.Fase.INATIVO || mc.f_91074_ == null) return null;

        long nano = System.nanoTime();
        // Frame time is clamped to 0.1 s and is 0 on the first frame, so a stall cannot jump the
        // damping or fog ramps. For example, a 0.5 s hitch counts as 0.1 s.
        double dt = ultimoNano == 0 ? 0 : Math.min(0.1, (nano - ultimoNano) / 1e9);
        ultimoNano = nano;

        MaquinaCliente.Fase f = maquina.fase();
        EntradaCurvas.Cam c = modo(f, delta, dt);

        if (mistDe != null && !f.cena()) {
            // The 0.001 floor keeps a zero blend time from dividing by zero. w then reaches 1 at
            // once and the blend ends.
            double w = (agora() - mistT0) / Math.max(0.001, mistDur);
            if (w >= 1) mistDe = null; else c = EntradaCurvas.misturar(mistDe, c, w);
        }
        ultima = c;

        // névoa forçada: sobe em 0.15s enquanto a máquina espera (ou na chegada ao servidor antes do
        // palco B) e desce em 0.45s depois.
        boolean forcar = maquina.esperando()
                || (f == MaquinaCliente.Fase.ENTRAR_SERVIDOR && maquina.chegou() && maquina.tf() < maquina.inicioPalcoB());
        // The forced fog climbs at dt/0.15 and falls at dt/0.45, so 0 to 1 takes 0.15 s and 1 to 0
        // takes 0.45 s.
        cobreForca = forcar ? Math.min(1.0, cobreForca + dt / 0.15)
                : Math.max(0, cobreForca - dt / 0.45);
        // The fog shown is whichever is denser: the scene cloud or the forced fog.
        cobre = Math.max(nuvem(f, c, delta), cobreForca);

        rolo = c.rolo();

        // tremor senoidal na posição, desligado com movimento reduzido.
        double tremor = maquina.reduzido() ? 0 : c.tremor() * FightCamera.cameraScale();
        // The shake is written into a new array, so the unshaken position stays in c, which ultima
        // keeps as the next blend start.
        double[] p = c.pos();
        if (tremor > 0) {
            // Each axis has its own frequency and phase, so the three never move in lockstep.
            double t = agora() * 60.0;
            p = new double[]{
                    p[0] + Math.sin(t * 1.7) * tremor,
                    p[1] + Math.sin(t * 2.3 + 1) * tremor,
                    p[2] + Math.sin(t * 1.3 + 2) * tremor
            };
        }

        // fov da tomada como fração do fov do jogador (no mínimo 30).
        double fovJogador = Math.max(30, mc.f_91066_.m_231837_().m_231551_());
        return new FightCamera.Plan(
                new Vec3(p[0], p[1], p[2]), new Vec3(c.alvo()[0], c.alvo()[1], c.alvo()[2]),
                (float) (c.fov() / fovJogador), ++corte, 1f, 0f);
    }

    /** O corpo de cada fase: cena amostrada no cinema; cortina/órbita/criação/vôo fora dele. */
    private static EntradaCurvas.Cam modo(MaquinaCliente.Fase f, float delta, double dt) {
        boolean red = maquina != null && maquina.reduzido();
        if (f.cena() && maquina.cena() != null) {
            double t = Math.min(maquina.cena().dur(),
                    maquina.tf() + (maquina.esperando() ? 0 : delta * 0.05));
            return EntradaCurvas.cena(maquina.cena(), t,
                    new EntradaCurvas.Ctx(palco, quadroCena(delta),
                            inicioCena != null ? inicioCena : vanilla(), red));
        }
        // Until the scenery arrives every non-scene phase follows the vanilla camera.
        if (caminho == null) return vanilla();   // sem cenário sincronizado, segue a câmera vanilla
        double tick = delta * 0.05;
        EntradaCurvas.Cam cam;
        switch (f) {
            case CORTINA -> {
                // percorre o caminho inteiro em 1.6s, com fov 90.
                EntradaCurvas.Amostra a = caminho.amostra((maquina.tf() + tick) / 1.6
                        * caminho.duracao);
                cam = new EntradaCurvas.Cam(a.pos(), a.alvo(), 90.0);
            }
            case SELECAO -> cam = EntradaCurvas.orbita(palco, orbT + tick, red);
            case CRIACAO -> {
                // segue o alvo da criação com amortecimento exponencial.
                EntradaCurvas.Cam alvo = EntradaCurvas.criacao(palco, maquina.tf() + tick, rosto);
                if (criCam == null) criCam = alvo;
                else {
                    // Frame-rate independent exponential smoothing. At 60 fps (dt ≈ 0.0167) k ≈
                    // 0.072, and dt = 0 gives k = 0, so the camera holds still that frame.
                    double k = 1 - Math.exp(-dt * 4.5);
                    criCam = new EntradaCurvas.Cam(EntradaCurvas.lerp(criCam.pos(), alvo.pos(), k),
                            EntradaCurvas.lerp(criCam.alvo(), alvo.alvo(), k), criCam.fov() + (alvo.fov() - criCam.fov()) * k);
                }
                cam = criCam;
            }
            // máquina fraca: câmera fixa na primeira chave; senão, o vôo pelo caminho.
            default -> cam = (maquina != null && maquina.fraco())
                    ? EntradaCurvas.fixo(chaves.get(0), agora())
                    : caminho.amostra(voo + tick * (red ? 0.6 : 1)).cam();
        }
        return cam;
    }

    /** O quadro da cena: em VOLTAR_SALAO o fixo; senão o do jogador, com o yaw dele ou o travado. */
    private static EntradaCurvas.Quadro quadroCena(float delta) {
        if (maquina.fase() == MaquinaCliente.Fase.VOLTAR_SALAO && jogadorFixo != null) return jogadorFixo;
        LocalPlayer pl = Minecraft.m_91087_().f_91074_;
        return quadroJogador(delta, !travou && pl != null ? pl.m_146908_() : travaYaw);
    }

    private static EntradaCurvas.Quadro quadroJogador(float delta, float yaw) {
        LocalPlayer pl = Minecraft.m_91087_().f_91074_;
        // With no player the stage frame is used.
        if (pl == null) return palco;
        Vec3 p = pl.m_20318_(delta);
        return EntradaCurvas.Quadro.de(new double[]{p.f_82479_, p.f_82480_, p.f_82481_}, yaw);
    }

    /** A câmera vanilla do instante, com o alvo 16 blocos à frente. */
    private static EntradaCurvas.Cam vanilla() {
        Camera cam = Minecraft.m_91087_().f_91063_.m_109153_();
        Vec3 p = cam.m_90583_();
        Vector3f v = cam.m_253058_();
        double fov = Minecraft.m_91087_().f_91066_.m_231837_().m_231551_();
        return new EntradaCurvas.Cam(new double[]{p.f_82479_, p.f_82480_, p.f_82481_},
                new double[]{p.f_82479_ + v.x() * 16, p.f_82480_ + v.y() * 16, p.f_82481_ + v.z() * 16}, fov);
    }

    /**
     * A presença de nuvem deste frame (0 = limpa … 1 = fechada), só nas cenas. Com a janela
     * {@code cobre} da cena, sobe de k0 a k1, fica cheia até k2 e desce até k3. Senão, com
     * {@code nuvem} definida, cresce conforme a altura da câmera se aproxima da camada de nuvem,
     * medida a partir do quadro do plano ativo (palco ou jogador).
     */
    private static double nuvem(MaquinaCliente.Fase f, EntradaCurvas.Cam c, float delta) {
        if (!f.cena() || maquina.cena() == null) return 0;
        EntradaCurvas.Cena def = maquina.cena();
        double tf = maquina.tf() + (maquina.esperando() ? 0 : delta * 0.05);
        if (def.cobre() != null) {
            double[] k = def.cobre();
            // k holds four times: ramp up over k0..k1, stay full until k2, then ramp down over
            // k2..k3.
            return tf < k[1] ? ss(k[0], k[1], tf) : tf < k[2] ? 1.0 : 1.0 - ss(k[2], k[3], tf);
        }
        if (def.nuvem() == null) return 0;
        // o quadro do último plano já iniciado; antes do primeiro, o palco.
        String per = "palco";
        // The last plan in list order whose start has passed wins, so plans are expected in
        // ascending start order.
        for (EntradaCurvas.Plano p : def.planos()) if (tf >= p.de()) per = p.quadro();
        double y0 = "jogador".equals(per) ? quadroCena(delta).origem()[1] : palco.origem()[1];
        // The cloud layer sits at y0 + nuvem[0] - 18. Within 1.5 blocks of it the cover is a full
        // 0.85, and it fades to 0 at nuvem[1] blocks away. For example, y0 = 64 and nuvem[0] = 100
        // put the layer at 146.
        return 0.85 * (1 - ss(1.5, def.nuvem()[1], Math.abs(c.pos()[1] - (y0 + def.nuvem()[0] - 18))));
    }

    // smoothstep de x entre a e b.
    static double ss(double a, double b, double x) {
        // Expects b > a. Below a the result is 0 and above b it is 1.
        double t = EntradaCurvas.clamp((x - a) / (b - a), 0, 1);
        return t * t * (3 - 2 * t);
    }

    // ─────────── ROLO + NÉVOA DE COBERTURA: eventos de viewport do Forge ───────────

    /** Soma a rolagem da tomada atual ao ângulo da câmera. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void rolo(ViewportEvent.ComputeCameraAngles e) {
        if (maquina == null || maquina.fase() == MaquinaCliente.Fase.INATIVO || rolo == 0) return;
        // Roll is added to the existing angle, scaled by the FightCamera weight and roll scale.
        e.setRoll(e.getRoll() + (float) rolo * FightCamera.weight() * FightCamera.rollScale());
    }

    // cor da névoa de cobertura (RGB).
    private static final float[] NUVEM = {0.86f, 0.90f, 0.94f};

    /** Aproxima os planos da névoa (perto 1, longe 14) conforme o cobre. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void nevoa(ViewportEvent.RenderFog e) {
        // Near-zero cover leaves the vanilla fog untouched.
        if (cobre <= 0.001 || maquina == null || maquina.fase() == MaquinaCliente.Fase.INATIVO) return;
        float k = (float) cobre;
        // Near and far planes are interpolated toward 1 and 14 blocks by cobre.
        e.setNearPlaneDistance(e.getNearPlaneDistance() * (1 - k) + 1f * k);
        e.setFarPlaneDistance(e.getFarPlaneDistance() * (1 - k) + 14f * k);
        // Forge applies the changed fog distances only when this event is cancelled.
        e.setCanceled(true);
    }

    /** Mistura a cor da névoa com a de cobertura conforme o cobre. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void corNevoa(ViewportEvent.ComputeFogColor e) {
        if (cobre <= 0.001 || maquina == null || maquina.fase() == MaquinaCliente.Fase.INATIVO) return;
        float k = (float) cobre;
        e.setRed(e.getRed() * (1 - k) + NUVEM[0] * k);
        e.setGreen(e.getGreen() * (1 - k) + NUVEM[1] * k);
        e.setBlue(e.getBlue() * (1 - k) + NUVEM[2] * k);
    }
}
