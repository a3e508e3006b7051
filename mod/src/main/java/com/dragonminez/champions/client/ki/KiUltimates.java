package com.dragonminez.champions.client.ki;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsFlash;
import com.dragonminez.champions.combat.ChampionsUltimateDefinition;
import com.dragonminez.champions.combat.ChampionsUltimateTimeline;
import com.dragonminez.client.clash.BeamClashCinematicCamera;
import com.dragonminez.client.render.shader.KiBloomRenderer;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.PlayerEffectQueue;
import com.dragonminez.client.systems.impactframes.ImpactFrame;
import com.dragonminez.common.config.ConfigManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Visuais novos dos ataques de ki nas ultimates cinemáticas: decide uma vez por quadro o que
 * desenhar ({@link #preparar}) e enfileira o desenho na {@link PlayerEffectQueue}.
 *
 * <p>Modos:
 * <ul>
 *   <li><b>{@link #COMPLETO completo}</b> — a ultimate tem ataque próprio nos dados.</li>
 *   <li><b>{@link #DIRETO direto}</b> — a ultimate tem só uma variante (paleta e estilo); feixe e
 *       carga chegam por {@link #feixeDireto} e {@link #cargaDireta}.</li>
 *   <li><b>{@link #SO_MORTE so a morte}</b> — sem ataque nem variante: só o cartão da morte na janela
 *       dele, com a câmera da ultimate.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class KiUltimates {

    public static final int NENHUM = 0;
    public static final int COMPLETO = 1;
    public static final int DIRETO = 2;
    public static final int SO_MORTE = 3;

    private static KiDados dados;
    private static KiQuadro quadro;

    private static int quadroAtual;
    private static int preparadoEm = -1;
    private static int calculadoEm = -1;
    private static int enfileiradoEm = -1;

    private static int modo;
    private static double tempo;
    private static double tDados;
    private static KiDados.Ataque ataque;
    private static KiDados.Morte morte;
    private static boolean morteAtiva;
    private static boolean erupcaoAtiva;
    private static boolean ocultar;
    /** Contexto calculado neste quadro, mas sem nada para desenhar. */
    private static boolean desenhaNada;
    private static double morteK;
    private static double erupcaoK;
    private static int estiloConfig;

    /** Tick do mundo em que a configuração foi lida pela última vez. */
    private static long configLidaEm = Long.MIN_VALUE;
    /** Qualidade lida da configuração; com shader pack em uso fica em BAIXO. */
    private static String qualidadeConfig = "ALTO";

    private static UUID sessao;
    private static long epoca = Long.MIN_VALUE;
    private static int ox, oy, oz;
    private static boolean climaxVisto;
    private static double cxW, cyW, czW;
    private static double chaoMundo;
    private static long chaoTick = Long.MIN_VALUE;
    private static String configQ;
    private static int configMat;
    private static String configP;
    private static String configE;
    private static KiDados.Morte morteAplicada;

    // Último feixe e última carga recebidos pelos canais diretos.
    private static int feixeEm = -1;
    private static int cargaEm = -1;
    private static double fIx, fIy, fIz, fFx, fFy, fFz, fAx, fAy, fAz, fRaio, fOpac;
    private static double cCx, cCy, cCz, cRaio, cOpac;

    private static final KiEstado E = new KiEstado();
    private static final KiQuadro.Contexto CTX = new KiQuadro.Contexto();
    /** Ataque sintético usado no modo DIRETO. */
    private static final KiDados.Ataque DIRETO_A = new KiDados.Ataque();
    private static final BlockPos.MutableBlockPos MPOS = new BlockPos.MutableBlockPos();

    static {
        DIRETO_A.chave = "direto";
        DIRETO_A.id = "direto";
        DIRETO_A.frente = 1.0e6;
        DIRETO_A.alem = 0.0;
        DIRETO_A.escalaVisual = 1.0;
        DIRETO_A.palmas = false;
        DIRETO_A.eventos = new KiDados.Evento[0];
        DIRETO_A.planos = new KiDados.Plano[0];
    }

    private static final Tarefa TAREFA = new Tarefa();

    /** Quadros de impacto: invertido na primeira metade da fase do impacto, normal na segunda. */
    private static final ImpactFrame QUADRO_INVERTIDO = new ImpactFrame(0.55f, 0.12f, 1, true);
    private static final ImpactFrame QUADRO_NORMAL = new ImpactFrame(0.55f, 0.12f, 1, false);

    private static final Matrix4f VISTA_QUADRO = new Matrix4f();
    private static final Matrix4f VISTA_SISTEMA = new Matrix4f();
    private static final Matrix3f ROTACAO = new Matrix3f();
    private static int vistaEm = -1;
    private static boolean quebrado;
    private static final float[] VISTA = new float[16];

    private KiUltimates() {}

    @SuppressWarnings("unused")
    @SubscribeEvent
    public static void aoQuadro(TickEvent.RenderTickEvent event) {
        // Frame counter for every per-frame guard here. It advances only at START, so all calls
        // within one frame compare equal.
        if (event.phase == TickEvent.Phase.START) quadroAtual++;
    }

    @SuppressWarnings("unused")
    @SubscribeEvent
    public static void aoRenderizar(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        // Skips the shadow pass so its matrices never replace the camera view stored below.
        if (IrisCompat.isRenderingShadowPass()) return;
        // Guarda a vista deste quadro para a fila desenhar com ela.
        VISTA_QUADRO.set(event.getPoseStack().m_85850_().m_252922_());
        vistaEm = quadroAtual;
        preparar(event.getPartialTick());
        // In DIRETO without a death card, the queue is filled only by feixeDireto or cargaDireta.
        if (modo == COMPLETO || modo == SO_MORTE || (modo == DIRETO && morteAtiva)) {
            enfileirar();
        }
    }

    private static int estilo() {
        String s = ConfigManager.getUserConfig().getKiUltimateStyle();
        // Any other value, including null, falls back to style 1.
        return "OFF".equalsIgnoreCase(s) ? 0 : "PIXEL".equalsIgnoreCase(s) ? 2 : 1;
    }

    /**
     * Decisão única por quadro: modo, ataque, tempo e morte. Idempotente por quadro, então bloom,
     * fila e chamadores externos leem o mesmo estado. Qualquer erro desliga os visuais novos até
     * o jogo reiniciar.
     */
    public static void preparar(float partial) {
        // Idempotent per frame. The first call in a frame, from the stage event or an external
        // caller, decides for everyone.
        if (preparadoEm == quadroAtual) return;
        preparadoEm = quadroAtual;
        // Reset before the broken check, so that once broken, every caller sees NENHUM.
        modo = NENHUM;
        morteAtiva = false;
        erupcaoAtiva = false;
        ocultar = false;
        if (quebrado) return;
        try {
            prepararQuadro(partial);
        } catch (RuntimeException | LinkageError e) {
            falhou("a prepara\u00e7\u00e3o do quadro", e);
        }
    }

    private static void prepararQuadro(float partial) {
        if (!ChampionsCinematicClientState.isActive()) { encerrar(); return; }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        // Configuration is read at most once per world tick, not once per frame.
        if (mc.f_91073_.m_46467_() != configLidaEm) {
            configLidaEm = mc.f_91073_.m_46467_();
            estiloConfig = estilo();
            String qc = ConfigManager.getUserConfig().getCinematicQuality();
            // An active shader pack forces BAIXO regardless of the chosen quality.
            qualidadeConfig = IrisCompat.isShaderPackInUse(configLidaEm) || "LOW".equals(qc)
                    ? "BAIXO" : "MEDIUM".equals(qc) ? "MEDIO" : "ALTO";
        }
        // Style OFF, or shaders not ready, leaves modo at NENHUM.
        if (estiloConfig == 0 || !KiShaders.prontos()) return;

        if (dados == null) dados = KiDados.doJar();
        if (dados == null) return;
        ChampionsUltimateDefinition def = ChampionsCinematicClientState.definition();
        UUID s = ChampionsCinematicClientState.sessionId();
        if (s == null) return;
        if (!s.equals(sessao) || epoca != ChampionsCinematicClientState.worldEpoch()) iniciarSessao(s);

        tempo = ChampionsCinematicClientState.presentationTicks(partial);
        ataque = null;
        // When several attacks share an id, the last one iterated wins.
        for (KiDados.Ataque a : dados.ataques.values()) {
            if (a.id.equals(def.id())) ataque = a;
        }
        String[] variante = dados.variantes.get(def.id());
        morte = dados.morteDe(def.family().name());
        // A morte só vale com a câmera da ultimate, dentro da janela e nunca antes do disparo.
        boolean naCamera = BeamClashCinematicCamera.holdsUltimate();
        if (naCamera && morte != null && morte.janela != null) {
            // If the timeline has no release, disparoDe returns negative infinity and the window
            // start wins. Otherwise the card never starts before the release.
            double inicio = Math.max(morte.janela[0], disparoDe(def));
            if (tempo >= inicio && tempo < morte.janela[1]) {
                morteAtiva = true;
                // morteK runs from 0 to 1 across [inicio, janela[1]). With window [40, 80],
                // release 50 and tempo 60, this gives (60 - 50) / 30 ≈ 0.33. The 1e-6 floor guards
                // a zero-length window.
                morteK = Mth.m_14008_((tempo - inicio) / Math.max(morte.janela[1] - inicio, 1.0e-6), 0.0, 1.0);
            }
        }

        // Precedence: own attack, then variant, then death card alone.
        modo = ataque != null ? COMPLETO : variante != null ? DIRETO : morteAtiva ? SO_MORTE : NENHUM;
        if (modo == NENHUM) return;

        // The fallback palette and style are used only in SO_MORTE.
        configurar(ataque != null ? ataque.paleta : variante != null ? variante[0] : "kame_azul",
                ataque != null ? ataque.estilo : variante != null ? variante[1] : "torrente");

        if (modo == COMPLETO) {
            tDados = remapear(tempo, def, ataque);
            KiAvaliador.avaliar(ataque, tDados, E);
            // Outside the ultimate camera, E.dentro is forced to 0 after evaluation.
            if (!naCamera) E.dentro = 0.0;
            for (int i = 0; i < ataque.planos.length; i++) {
                KiDados.Plano p = ataque.planos[i];
                if ("erupcao".equals(p.tipo)) {
                    // An eruption plan lasts until the next plan starts, or until the attack ends
                    // if it is the last plan.
                    double ate = i + 1 < ataque.planos.length ? ataque.planos[i + 1].de : ataque.fim;
                    if (tDados >= p.de && tDados < ate) {
                        erupcaoAtiva = true;
                        // The span is floored at 1 tick, so plans shorter than a tick keep
                        // erupcaoK below 1. With de 30, end 50 and tDados 35, this gives 0.25.
                        erupcaoK = (tDados - p.de) / Math.max(ate - p.de, 1.0);
                    }
                }
            }
            // Enquanto o quadro de impacto está na tela, o ataque não é desenhado.
            ocultar = E.impacto > 0.5 && quadroDeImpactoNaTela(mc);
        }
        // The card is applied only on change (reference comparison). COMPLETO always clears it.
        KiDados.Morte cartao = modo != COMPLETO && morteAtiva ? morte : null;
        if (cartao != morteAplicada) {
            quadro.morte(cartao);
            morteAplicada = cartao;
        }
    }

    private static void iniciarSessao(UUID s) {
        sessao = s;
        epoca = ChampionsCinematicClientState.worldEpoch();
        climaxVisto = false;
        chaoTick = Long.MIN_VALUE;
        configQ = null;
        morteAplicada = null;
        // Each session gets a fresh KiQuadro. The configQ and morteAplicada resets above force
        // configurar to rebuild it and the card to be reapplied.
        quadro = new KiQuadro(dados);
        // Origem local na posição do atacante (ou da câmera): as contas ficam relativas a ela.
        Entity atacante = ChampionsCinematicClientState.attackerEntity();
        Vec3 base = atacante != null ? atacante.m_20182_()
                : Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        // The origin is floored to block coordinates. Positions are then cast to float relative to
        // it, which keeps the float values small.
        ox = Mth.m_14107_(base.f_82479_);
        oy = Mth.m_14107_(base.f_82480_);
        oz = Mth.m_14107_(base.f_82481_);
    }

    private static void encerrar() {
        sessao = null;
        quadro = null;
        configQ = null;
        morteAplicada = null;
    }

    private static void configurar(String paleta, String estiloNome) {
        String q = qualidadeConfig;
        // The quad is rebuilt only when quality, style, palette or style name change. The light
        // below is set every frame.
        if (!q.equals(configQ) || estiloConfig != configMat || !paleta.equals(configP) || !estiloNome.equals(configE)) {
            configQ = q;
            configMat = estiloConfig;
            configP = paleta;
            configE = estiloNome;
            KiDados.Qualidade Q = dados.qualidades.get(q);
            quadro.montar(Q);
            quadro.material(estiloConfig);
            quadro.paleta(paleta, estiloNome);
            // Remontar o quadro perde a morte aplicada: reaplica.
            if (morteAplicada != null) quadro.morte(morteAplicada);
            KiRenderizador.preparar(Q);
        }
        // Luz conforme o escurecimento do céu.
        float ceu = Minecraft.m_91087_().f_91073_.m_104805_(Minecraft.m_91087_().m_91296_());
        // Sky darkness 0.2 or less gives 0, and 1.0 gives 1. For example, 0.6 gives 0.5.
        quadro.luz(Mth.m_14008_((ceu - 0.2) / 0.8, 0.0, 1.0));
    }

    private static double remapear(double t, ChampionsUltimateDefinition def, KiDados.Ataque a) {
        double d1 = def.timeline().at(ChampionsUltimateTimeline.Kind.RELEASE);
        double d2 = def.timeline().at(ChampionsUltimateTimeline.Kind.CLIMAX);
        double d3 = def.timeline().duration();
        // Timelines that already match the data pass through unchanged.
        if (d1 == a.disparo && d2 == a.climax && d3 == a.fim) return t;
        // A timeline that is not strictly increasing with a positive release passes through
        // unchanged, so the divisions below never divide by zero.
        if (!(d1 > 0.0 && d2 > d1 && d3 > d2)) return t;
        // Piecewise linear map of the three timeline segments onto the data's three. With release
        // 20, climax 40 and end 60 mapped onto 10, 30 and 50, t = 30 gives 10 + 10 * 20 / 20 = 20.
        if (t <= d1) return t * a.disparo / d1;
        if (t <= d2) return a.disparo + (t - d1) * (a.climax - a.disparo) / (d2 - d1);
        if (t <= d3) return a.climax + (t - d2) * (a.fim - a.climax) / (d3 - d2);
        // Past the end, time runs on one-to-one, shifted by a.fim - d3.
        return a.fim + (t - d3);
    }

    /** O quadro de impacto só aparece para quem participa e com flashes permitidos. */
    private static boolean quadroDeImpactoNaTela(Minecraft mc) {
        return ChampionsCinematicClientState.isLocalParticipant() && ChampionsFlash.frameAllowed();
    }

    /** Tick do disparo na timeline, em cache por id; sem disparo, menos infinito. */
    private static double disparoDe(ChampionsUltimateDefinition def) {
        // disparoId starts null, so the first call always reads the timeline. After that, the
        // value is cached per ultimate id.
        if (!def.id().equals(disparoId)) {
            disparoId = def.id();
            try {
                disparoTick = def.timeline().at(ChampionsUltimateTimeline.Kind.RELEASE);
            } catch (IllegalArgumentException semDisparo) {
                disparoTick = Double.NEGATIVE_INFINITY;
            }
        }
        return disparoTick;
    }

    private static String disparoId;
    private static double disparoTick;

    /** Vista guardada no estágio deste quadro; fora dele, a rotação atual do RenderSystem. */
    private static Matrix4f vista() {
        // Called after the stage in this frame, this returns the captured view with its
        // translation.
        if (vistaEm == quadroAtual) return VISTA_QUADRO;
        // Outside the stage, this is the inverse of the inverse view rotation, which is rotation
        // only.
        ROTACAO.set(RenderSystem.getInverseViewRotationMatrix()).invert();
        return VISTA_SISTEMA.set(ROTACAO);
    }

    public static boolean quebrado() {
        return quebrado;
    }

    /** Zera o estado e desliga os visuais novos; só a primeira falha vai para o log. */
    static void falhou(String onde, Throwable erro) {
        modo = NENHUM;
        morteAtiva = false;
        erupcaoAtiva = false;
        ocultar = false;
        // State is zeroed on every failure. Only the first failure logs and sets quebrado, which
        // nothing here ever clears.
        if (quebrado) return;
        quebrado = true;
        LogUtil.error(Env.CLIENT,
                "Ki ultimates: {} failed; the new ki attack visuals are off until the game restarts (the old ones are back)",
                onde, erro);
    }

    /** {@code true} quando o ataque completo desta técnica substitui o feixe antigo. */
    public static boolean substituiFeixe(String idTecnica) {
        if (idTecnica == null || !ChampionsCinematicClientState.isActive()) return false;
        preparar(Minecraft.m_91087_().m_91296_());
        // True only for the technique id of the active COMPLETO attack.
        return modo == COMPLETO && ataque != null && ataque.id.equals(idTecnica);
    }

    /** {@code true} quando os acentos antigos devem sumir porque a ultimate tem variante nos dados. */
    public static boolean ocultaAcentos(ChampionsUltimateDefinition def) {
        preparar(Minecraft.m_91087_().m_91296_());
        return (modo == COMPLETO || modo == DIRETO) && def != null && dados != null && dados.variantes.containsKey(def.id());
    }

    /**
     * Feixe do canal direto. {@code true} quando o feixe pertence a este modo, mesmo que fraco demais
     * para ser desenhado.
     */
    public static boolean feixeDireto(ChampionsUltimateDefinition def, double t, Vec3 inicio, Vec3 frente,
                                      Vec3 alvo, double raio, double opacidade) {
        if (def == null || inicio == null || frente == null) return false;
        preparar(Minecraft.m_91087_().m_91296_());
        // Refuses unless this ultimate has a variant and the mode is DIRETO.
        if (modo != DIRETO || !dados.variantes.containsKey(def.id())) return false;
        // A beam too faint to draw still claims the channel. feixeEm is not stamped, so calcular
        // treats the frame as having no beam.
        if (raio <= 0.01 || opacidade <= 0.005) return true;
        fIx = inicio.f_82479_; fIy = inicio.f_82480_; fIz = inicio.f_82481_;
        fFx = frente.f_82479_; fFy = frente.f_82480_; fFz = frente.f_82481_;
        // Without a target, the front stands in. The distance below is then 0 and v[25] lights up.
        Vec3 alvoFeixe = alvo != null ? alvo : frente;
        fAx = alvoFeixe.f_82479_; fAy = alvoFeixe.f_82480_; fAz = alvoFeixe.f_82481_;
        fRaio = raio; fOpac = Mth.m_14008_(opacidade, 0.0, 1.0);
        // The stamp makes calcular use these values only in the frame they arrived.
        feixeEm = quadroAtual;
        enfileirar();
        return true;
    }

    /** Carga do canal direto, na mão do atacante. */
    public static boolean cargaDireta(ChampionsUltimateDefinition def, double t, Entity atacante,
                                      double raio, double opacidade, float partial) {
        if (def == null || atacante == null) return false;
        preparar(partial);
        if (modo != DIRETO || !dados.variantes.containsKey(def.id())) return false;
        // Same rule as the beam: too faint still returns true, without stamping cargaEm.
        if (raio <= 0.01 || opacidade <= 0.005) return true;
        Vec3 m = ChampionsCinematicClientState.handSocket(atacante, false, partial);
        cCx = m.f_82479_; cCy = m.f_82480_; cCz = m.f_82481_;
        cRaio = raio; cOpac = Mth.m_14008_(opacidade, 0.0, 1.0);
        cargaEm = quadroAtual;
        enfileirar();
        return true;
    }

    public static boolean assumeQuadroDeImpacto() {
        preparar(Minecraft.m_91087_().m_91296_());
        return modo == COMPLETO;
    }

    public static ImpactFrame quadroDeImpacto(float partial) {
        preparar(partial);
        // No frame unless COMPLETO with impact at 0.5 or above. The participant and flash checks
        // match quadroDeImpactoNaTela.
        if (modo != COMPLETO || E.impacto < 0.5) return null;
        if (!ChampionsCinematicClientState.isLocalParticipant() || !ChampionsFlash.frameAllowed()) return null;
        return E.impactoFase < 0.5 ? QUADRO_INVERTIDO : QUADRO_NORMAL;
    }

    public static int modo() { return modo; }

    public static KiEstado estado() { return E; }

    public static KiDados.Ataque ataque() { return ataque; }

    public static KiDados.Morte morte() { return morte; }

    public static boolean morteAtiva() { return morteAtiva; }

    public static double morteK() { return morteK; }

    public static boolean erupcaoAtiva() { return erupcaoAtiva; }

    public static double erupcaoK() { return erupcaoK; }

    public static KiDados dados() { return dados; }

    public static KiDados.Paleta paleta() { return quadro == null ? null : quadro.P; }

    public static KiQuadro.Contexto contexto() { return CTX; }

    /** Contexto calculado neste quadro. */
    public static boolean contextoFresco() { return calculadoEm == quadroAtual && quadro != null; }

    public static double tempoDados() { return tDados; }

    public static boolean ocultando() { return ocultar; }

    public static int quadroAtual() { return quadroAtual; }

    /** Parâmetro de plano da morte: 0=baixo, 1=distância, 2=empurra, 3=rolamento, outro=tinta. */
    public static double mortePlano(int i) {
        return i == 0 ? dados.morteBaixo : i == 1 ? dados.morteDistancia : i == 2 ? dados.morteEmpurra
                : i == 3 ? dados.morteRolamento : dados.morteTinta;
    }

    private static void enfileirar() {
        // Enqueued at most once per frame, although the stage event and both direct channels may
        // call this.
        if (enfileiradoEm == quadroAtual) return;
        enfileiradoEm = quadroAtual;
        PlayerEffectQueue.addCinematicKiAttack(TAREFA);
    }

    /** Tarefa da fila: calcula o contexto uma vez por quadro e desenha; ordenada pela distância ao
     *  quadrado da câmera até o alvo. */
    private static final class Tarefa implements PlayerEffectQueue.KiRenderTask {
        private double profundidade;

        @Override
        public double sortDepth() { return profundidade; }

        @Override
        public void render(PoseStack pose, Matrix4f projecao) {
            // Drawing stops at once after a failure or at session end.
            if (quadro == null || modo == NENHUM || quebrado) return;
            try {
                desenhar(projecao);
            } catch (RuntimeException | LinkageError e) {
                // Restaura o estado de render antes de desligar os visuais novos.
                KiRenderizador.estadoDaFila();
                RenderSystem.polygonOffset(0.0f, 0.0f);
                RenderSystem.disablePolygonOffset();
                KiTela.soltarConstrutor();
                falhou("o desenho", e);
            }
        }

        private void desenhar(Matrix4f projecao) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ == null) return;
            boolean bloom = KiBloomRenderer.isRendering();
            Camera camera = mc.f_91063_.m_109153_();
            Vec3 cam = camera.m_90583_();
            Matrix4f vista = vista();
            // render may run more than once per frame, once within the bloom pass and once without
            // it. The context is computed only on the first run.
            if (calculadoEm != quadroAtual) {
                calculadoEm = quadroAtual;
                calcular(mc, cam, vista, projecao);
            }
            // A frame whose context found nothing still returns here on every later run.
            if (ocultar || desenhaNada) return;
            // Calor da tela só fora do bloom e no modo completo.
            if (!bloom && modo == COMPLETO) {
                KiTela.calor(vista, projecao, (float) (ox - cam.f_82479_), (float) (oy - cam.f_82480_), (float) (oz - cam.f_82481_));
            }
            KiRenderizador.desenhar(quadro, vista, projecao, (float) (ox - cam.f_82479_), (float) (oy - cam.f_82480_), (float) (oz - cam.f_82481_), bloom);
        }
    }

    /** Contexto espacial do quadro, relativo à origem local. */
    private static void calcular(Minecraft mc, Vec3 cam, Matrix4f vista, Matrix4f proj) {
        desenhaNada = false;
        float partial = mc.m_91296_();
        Entity atacante = ChampionsCinematicClientState.attackerEntity();
        Entity vitima = ChampionsCinematicClientState.victimEntity();
        ChampionsUltimateDefinition def = ChampionsCinematicClientState.definition();
        KiQuadro.Contexto c = CTX;
        c.cam.set(cam.f_82479_ - ox, cam.f_82480_ - oy, cam.f_82481_ - oz);
        vista.get(VISTA);
        for (int i = 0; i < 16; i++) c.vista[i] = VISTA[i];
        // m11 equals 1 / tan(fov / 2), so m11 = 1 gives 90 degrees. The 1e-6 floor avoids a
        // division by zero.
        c.fov = Math.toDegrees(2.0 * Math.atan(1.0 / Math.max(proj.m11(), 1.0e-6)));
        // m00 equals m11 / aspect, so this ratio recovers the aspect.
        c.aspecto = proj.m11() / Math.max(proj.m00(), 1.0e-6);

        // Without a victim entity, the victim position is used. If that is null too, the previous
        // target stays.
        if (vitima != null) peito(vitima, partial, 0.64, c.alvo);
        else local(ChampionsCinematicClientState.victimPosition(), c.alvo);
        // Distância ao quadrado da câmera até o alvo ordena a tarefa na fila.
        TAREFA.profundidade = (c.alvo.x - c.cam.x) * (c.alvo.x - c.cam.x) + (c.alvo.y - c.cam.y) * (c.alvo.y - c.cam.y)
                + (c.alvo.z - c.cam.z) * (c.alvo.z - c.cam.z);

        if (modo == SO_MORTE) {
            // Só a morte: eixo da mão do atacante até o alvo, ou horizontal a partir da câmera.
            Vec3 fonte = atacante != null
                    ? ChampionsCinematicClientState.handSocket(atacante, true, partial) : null;
            KiQuadro.V eixo = c.maoD;
            // The axis runs from hand to target. Without an attacker, it is the horizontal
            // camera-to-target direction.
            if (fonte != null) eixo.set(c.alvo.x - (fonte.f_82479_ - ox), c.alvo.y - (fonte.f_82480_ - oy), c.alvo.z - (fonte.f_82481_ - oz));
            else eixo.set(c.alvo.x - c.cam.x, 0.0, c.alvo.z - c.cam.z);
            // A zero-length axis would break normalize(), so it falls back to +X.
            if (eixo.lengthSq() < 1.0e-6) eixo.set(1.0, 0.0, 0.0);
            eixo.normalize();
            // Ticks divided by 20 gives seconds.
            quadro.atualizarSoMorte(tempo / 20.0, c.cam, c.alvo, eixo, c.vista, c.fov, c.aspecto);
            return;
        }
        if (modo == DIRETO) {
            boolean feixe = feixeEm == quadroAtual;
            boolean carga = cargaEm == quadroAtual;
            // Nothing arrived this frame and no card is active, so there is nothing to draw.
            if (!feixe && !carga && !morteAtiva) {
                desenhaNada = true;
                return;
            }
            // Estado montado à mão no lugar do avaliador.
            E.zerar();
            E.tick = tempo;
            E.s = tempo / 20.0;
            // Disparado só quando há feixe neste quadro.
            DIRETO_A.disparo = feixe ? tempo - 1.0 : tempo + 1.0;
            DIRETO_A.climax = def.timeline().at(ChampionsUltimateTimeline.Kind.CLIMAX);
            c.ataque = DIRETO_A;
            if (feixe) {
                c.maos.set(fIx - ox, fIy - oy, fIz - oz);
                c.alvo.set(fFx - ox, fFy - oy, fFz - oz);
                double opacFeixe = fOpac;
                E.v[14] = fRaio;
                E.v[15] = opacFeixe;
                E.v[21] = opacFeixe; E.v[22] = 0.6 * opacFeixe;
                E.v[23] = opacFeixe; E.v[24] = 0.9 * opacFeixe;
                // v[25] só acende quando a frente do feixe está a menos de 0,5 do alvo.
                double dx = fFx - fAx, dy = fFy - fAy, dz = fFz - fAz;
                // A squared distance below 0.25 means a distance under 0.5.
                E.v[25] = (dx * dx + dy * dy + dz * dz < 0.25) ? 1.4 * opacFeixe : 0.0;
            } else if (carga) {
                c.maos.set(cCx - ox, cCy - oy, cCz - oz);
                double opacCarga = cOpac;
                E.v[0] = cRaio;
                E.v[1] = opacCarga;
                E.v[7] = 0.8 * opacCarga;
                E.v[8] = 0.6 * opacCarga;
                E.v[9] = 0.55;
                E.v[4] = 0.25 * opacCarga;
                E.v[10] = 0.5 * opacCarga;
                E.v[13] = opacCarga;
            } else if (atacante != null) {
                local(ChampionsCinematicClientState.handSocket(atacante, true, partial), c.maos);
            }
            // Na morte, o alvo volta a ser o peito da vítima.
            if (morteAtiva) {
                E.dentro = 1.0;
                if (vitima != null) peito(vitima, partial, 0.64, c.alvo); else local(ChampionsCinematicClientState.victimPosition(), c.alvo);
            }
            // Without an attacker, the chest falls back to the hand point.
            if (atacante != null) peito(atacante, partial, 0.75, c.peito); else c.peito.copy(c.maos);
            c.maoD.copy(c.maos);
            c.maoE.copy(c.maos);
            c.alvoNoClimax.copy(c.alvo);
            // In DIRETO, the ground is searched below the hands.
            c.chaoY = chao(mc.f_91073_, c.maos.x + ox, c.maos.y + oy, c.maos.z + oz) - oy;
            quadro.atualizar(E, c);
            ajustesDoJogo(c);
            return;
        }
        // Modo COMPLETO.
        c.ataque = ataque;
        boolean disparou = tempo >= def.timeline().at(ChampionsUltimateTimeline.Kind.RELEASE);
        if (atacante == null) {
            desenhaNada = true;
            return;
        }
        local(ChampionsCinematicClientState.handSocket(atacante, disparou, partial), c.maos);
        local(ChampionsCinematicClientState.handSide(atacante, true, partial), c.maoD);
        local(ChampionsCinematicClientState.handSide(atacante, false, partial), c.maoE);
        peito(atacante, partial, 0.75, c.peito);
        // A partir do clímax o alvo fica fixo em coordenadas de mundo.
        if (!climaxVisto && tDados >= ataque.climax) {
            climaxVisto = true;
            cxW = c.alvo.x + ox; cyW = c.alvo.y + oy; czW = c.alvo.z + oz;
        }
        if (climaxVisto) c.alvoNoClimax.set(cxW - ox, cyW - oy, czW - oz);
        else c.alvoNoClimax.copy(c.alvo);
        // Chão sob o alvo do clímax, procurando a partir do mais alto entre alvo e mãos.
        c.chaoY = chao(mc.f_91073_, c.alvoNoClimax.x + ox, Math.max(c.alvoNoClimax.y, c.maos.y) + oy,
                c.alvoNoClimax.z + oz) - oy;

        quadro.atualizar(E, c);

        ajustesDoJogo(c);
    }

    /** Ajustes aplicados depois da atualização do quadro. */
    private static void ajustesDoJogo(KiQuadro.Contexto c) {
        // u[16][0] fica inteiro com a bola até 2,5 acima do chão e some a partir de 5,5.
        double alturaBola = c.maos.y - c.chaoY;
        // Factor 1 up to 2.5 blocks, 0 from 5.5 blocks. A height of 4 gives 1 - 1.5 / 3 = 0.5.
        quadro.u[16][0] *= Mth.m_14008_(1.0 - (alturaBola - 2.5) / 3.0, 0.0, 1.0);

        // Alvo do clímax a mais de 8 blocos do chão desliga u[17][0].
        if (c.alvoNoClimax.y - c.chaoY > 8.0) quadro.u[17][0] = 0.0;
    }

    private static void local(Vec3 mundo, KiQuadro.V destino) {
        if (mundo == null) return;
        destino.set(mundo.f_82479_ - ox, mundo.f_82480_ - oy, mundo.f_82481_ - oz);
    }

    private static void peito(Entity e, float partial, double fracao, KiQuadro.V destino) {
        if (e == null) return;
        // The position is interpolated between the previous and current tick. Height is taken as a
        // fraction of the bounding-box height.
        destino.set(Mth.m_14139_(partial, e.f_19854_, e.m_20185_()) - ox,
                Mth.m_14139_(partial, e.f_19855_, e.m_20186_()) + e.m_20206_() * fracao - oy,
                Mth.m_14139_(partial, e.f_19856_, e.m_20189_()) - oz);
    }

    /** Topo do primeiro bloco com colisão descendo a partir de (x, y, z), até 40 blocos; sem bloco,
     *  40 abaixo de y. Em cache por tick do mundo. */
    private static double chao(ClientLevel level, double x, double y, double z) {
        long agora = level.m_46467_();
        // The cache ignores coordinates. A second call in the same tick returns the first result,
        // whatever point it asks for.
        if (agora == chaoTick) return chaoMundo;
        chaoTick = agora;
        MPOS.m_122178_(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
        // Checks 40 cells, starting with the one containing y.
        for (int i = 0; i < 40; i++) {
            BlockState b = level.m_8055_(MPOS);
            // Air, and blocks with an empty collision shape, are skipped.
            if (!b.m_60795_()) {
                VoxelShape forma = b.m_60812_(level, MPOS);
                // Ground is the block's y plus its shape top. A half-height shape at y 63 gives
                // 63.5.
                if (!forma.m_83281_()) return chaoMundo = MPOS.m_123342_() + forma.m_83297_(Direction.Axis.Y);
            }
            MPOS.m_122184_(0, -1, 0);
        }
        return chaoMundo = y - 40.0;
    }
}
