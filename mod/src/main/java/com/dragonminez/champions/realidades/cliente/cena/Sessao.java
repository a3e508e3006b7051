/*
 * Runs one scripted scene on the client. comecar builds the session, places the actors through a
 * PalcoCena that wraps the given stage, and can hand FightCamera a plan supplier. After that,
 * passo is called repeatedly: it advances the scene clock, which pauses for at most 6 s while the
 * world loads, and fires due actions, sounds, music commands and screen events through separate
 * cursors. At r.dur it either holds or terminates. terminar and segurar both release the camera
 * and the actors, and once acabou or segurando is set, the draw methods and the
 * prende/escondeHud/querTela queries go quiet.
 */
package com.dragonminez.champions.realidades.cliente.cena;

import com.dragonminez.champions.api.musica.ChampionsMusicaCenaApi;
import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;
import com.dragonminez.champions.desafios.visual.musica.DsMusicaCliente;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.realidades.comum.Acao;
import com.dragonminez.champions.realidades.rede.RealidadesAcaoC2S;
import com.dragonminez.champions.realidades.rede.RealidadesRede;
import com.dragonminez.champions.torneio.cliente.desenho.TextosMc;
import com.dragonminez.common.config.ConfigManager;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/// Execução de um roteiro de cena: põe os atores no palco e dispara ações, sons,
/// música e eventos de tela pelo relógio da cena, que pausa enquanto o mundo do
/// jogador não carrega. {@link #terminar(boolean)} desmonta tudo; {@link #segurar()}
/// congela o fim até {@code seguraMax}.
@OnlyIn(Dist.CLIENT)
public final class Sessao {
    static final String DONO_MUSICA = "realidades_cena";
    /**
     * Priority handed to FightCamera.direct when this scene directs the camera.
     */
    static final int PRIO_CAMERA = 66;

    final Roteiro r;
    final Contexto ctx;
    final Palco palco;
    /**
     * Picks which RelogioCena clock is read; it is fixed at start, so tempo and agora always use
     * the same clock.
     */
    final boolean real;
    /**
     * Clock reading at the start of the scene; pular lowers it to jump the scene clock forward.
     */
    private double inicio;
    /**
     * Seconds spent in world-wait pauses that have already closed.
     */
    private double pausa;

    // quem roda a cena: tudo que o palco e a tela precisam, e nada mais
    public static final class Contexto {
        /**
         * Defaults are empty strings, so checks such as chefeId.isEmpty() need no null test.
         */
        public String rota = "";
        public String realidade = "";
        public String chefeId = "";
        public String destino = "";
        public String retrato = "";
        public int cor = 0xe07cff;
        public final java.util.List<String> fotos = new java.util.ArrayList<>();
        public boolean doServidor;
        public boolean dupla;
        public boolean teste;
        public final java.util.Map<String, String> chaves = new java.util.HashMap<>();
        public final java.util.Map<String, String> quens = new java.util.HashMap<>();
        /**
         * Mixed into sementeQuebra so that different runs of the same script crack differently.
         */
        public int semente = 1;
    }

    /**
     * -1 means no pause is open; otherwise it is the clock reading when the current world-wait
     * pause began.
     */
    private double pausaDesde = -1.0;
    final List<AtorCena> atores = new ArrayList<>();
    /**
     * Cursors into the script's action, sound, music and screen lists. Each loop stops at the
     * first entry not yet due, so entries must be in ascending t for later ones to fire on time.
     */
    private int proxAcao;
    private int proxSom;
    private int proxMusica;
    private int proxTela;
    /**
     * pulou is set once by pular. prontoEnviado makes sure at most one PRONTO or PULAR_CENA
     * request is sent. acabou is terminal.
     */
    boolean pulou;
    boolean prontoEnviado;
    boolean acabou;
    boolean segurando;
    boolean camera;
    /**
     * Clock reading after which seguraVenceu turns true.
     */
    private double fimSegura;
    final TelaCena.Ctx tela = new TelaCena.Ctx();
    final Camera cam = new Camera();
    /**
     * Scratch arrays reused for anchor resolution and projection, laid out as x, y, z, yaw.
     */
    private final double[] tmp = new double[4];
    private final double[] ponto = new double[4];
    private final double[] ponto2 = new double[4];
    /**
     * Set by the "estilhaco" screen event and cleared by quebrar.
     */
    boolean capturar;
    private int sementeQuebra;
    private final MundoCena mundo = new MundoCena();

    private Sessao(Roteiro roteiro, Contexto ctx, Palco palco, boolean real) {
        this.r = roteiro;
        this.ctx = ctx;
        this.real = real;
        // The given stage is wrapped so that scene actors, the player and the boss resolve before
        // it.
        this.palco = new PalcoCena(palco);
    }

    /// resolve âncoras pelos atores da cena, pelo jogador e pelo chefe antes de
    /// cair no palco base; o chefe olha para o jogador quando ele está perto
    final class PalcoCena implements Palco {
        final Palco base;
        PalcoCena(Palco base) { this.base = base; }

        @Override
        public double escala(String id) {
            // Any id starting with "chefe" scales with the tracked boss height divided by 2.2,
            // clamped to 1..6. For example, altura 8.8 gives 4.0 and altura 1.1 gives 1.0.
            Rastreador.Chefe c = Rastreador.chefe();
            return id.startsWith("chefe") && c.conhecido()
                ? Math.max(1.0, Math.min(6.0, c.altura / 2.2)) : 1.0;
        }

        @Override
        public boolean ponto(String id, double[] saida) {
            // A trailing "~" is stripped, so "chefe~" resolves exactly like "chefe".
            String limpo = id.endsWith("~") ? id.substring(0, id.length() - 1) : id;
            // Actors are checked first and the first match wins, so an actor with id "jogador" or
            // "chefe" shadows the real player or boss.
            for (int i = 0, n = atores.size(); i < n; i++) {
                AtorCena ator = atores.get(i);
                if (ator.def.id().equals(limpo)) {
                    saida[0] = ator.x;
                    saida[1] = ator.y;
                    saida[2] = ator.z;
                    saida[3] = ator.yaw0;
                    return true;
                }
            }
            Minecraft mc = Minecraft.m_91087_();
            if ("jogador".equals(limpo) && mc.f_91074_ != null) {
                saida[0] = mc.f_91074_.m_20185_();
                saida[1] = mc.f_91074_.m_20186_();
                saida[2] = mc.f_91074_.m_20189_();
                saida[3] = mc.f_91074_.f_20883_;
                return true;
            }
            if ("chefe".equals(limpo)) {
                Rastreador.Chefe c = Rastreador.chefe();
                // The tracked boss is accepted when the scene names no boss, the tracker has no
                // id, the ids match, or the scene runs in test mode.
                if (c.conhecido() && (ctx.chefeId.isEmpty() || c.dv.isEmpty()
                        || c.dv.equals(ctx.chefeId) || ctx.teste)) {
                    saida[0] = c.x;
                    saida[1] = c.y;
                    saida[2] = c.z;
                    double ddx = mc.f_91074_ != null ? mc.f_91074_.m_20185_() - c.x : 0;
                    double ddz = mc.f_91074_ != null ? mc.f_91074_.m_20189_() - c.z : 0;
                    // The boss faces the player only when their horizontal distance squared
                    // exceeds 0.25 (0.5 blocks). Otherwise it keeps its own yaw. With no player,
                    // ddx and ddz are 0, so this branch also keeps guinada from reading a null
                    // player.
                    saida[3] = ddx * ddx + ddz * ddz > 0.25
                        ? (double) Palco.guinada(c.x, c.z, mc.f_91074_.m_20185_(),
                        mc.f_91074_.m_20189_())
                        : c.yaw;
                    return true;
                }
            }
            // The stripped id goes to the base stage.
            return base.ponto(limpo, saida);
        }
    }

    static Sessao comecar(Roteiro roteiro, Contexto ctx, Palco palco) {
        boolean real = RelogioCena.real();
        Sessao s = new Sessao(roteiro, ctx, palco, real);
        s.inicio = RelogioCena.agora(real);
        // For example, semente 1 gives 7919 plus the hash of the script id; the value is reused by
        // both trinca and quebrar.
        s.sementeQuebra = ctx.semente * 7919 + roteiro.id.hashCode();
        Minecraft mc = Minecraft.m_91087_();
        s.tela.textos = TextosMc.INSTANCIA;
        s.tela.chefeId = ctx.chefeId;
        s.tela.corRota = ctx.cor;
        s.tela.retratoChefe = ctx.retrato;
        s.tela.chaves.putAll(ctx.chaves);
        s.tela.quens.putAll(ctx.quens);
        s.tela.pularApos = roteiro.pularApos;
        s.tela.teclaPular = mc.f_91066_.f_92090_.m_90863_().getString();
        s.tela.mostraDica = roteiro.camera || roteiro.tela;
        // Reading the fight screen settings may fail, so both effects default to off.
        try {
            s.tela.impacto = FightScreen.impactFramesOn();
        } catch (RuntimeException | LinkageError e) {
            s.tela.impacto = false;
        }
        try {
            s.tela.linhasVel = FightCamera.speedLinesOn();
        } catch (RuntimeException | LinkageError e) {
            s.tela.linhasVel = false;
        }
        for (Roteiro.Ator spec : roteiro.atores) {
            // Test-only actors are skipped outside test mode. Actors whose anchor does not
            // resolve, or for which criar returns null, are dropped without notice.
            if (spec.soTeste() && !ctx.teste) continue;
            if (!Palco.resolver(s.palco, spec.onde(), s.tmp, s.ponto)) continue;
            AtorCena ator = AtorCena.criar(spec, s.ponto, Rastreador.chefe(), s);
            if (ator == null) continue;
            // Only actors that appear at time 0 or earlier start visible; passo recomputes
            // visibility every tick.
            ator.visivel = spec.aparece() <= 0;
            s.atores.add(ator);
            CenasRl.marcarAtor(ator);
        }
        // só vira depois que todos estão posicionados
        for (AtorCena a : s.atores) a.virar(s.palco, s.tmp, s.ponto);
        s.camera = roteiro.camera && cameraLigada();
        // FightCamera pulls plano through this method reference until terminar or segurar releases
        // the session.
        if (s.camera) FightCamera.direct(s, PRIO_CAMERA, s::plano);
        return s;
    }

    static boolean cameraLigada() {
        try {
            return ConfigManager.getUserConfig().getTransformationCameraEnabled();
        } catch (RuntimeException e) {
            // Camera direction also needs roteiro.camera, so a missing config never forces the
            // camera on by itself.
            return true; // sem config, a câmera fica ligada
        }
    }

    /// tempo da cena, descontadas as pausas de espera pelo mundo
    double tempo() {
        // Example: the scene started at 10, the clock now reads 20, closed pauses total 3 and a
        // pause has been open since 18. Then tempo is 20 - 10 - (3 + 2) = 5.
        double agora = RelogioCena.agora(real);
        double pausa = this.pausa + (pausaDesde >= 0 ? agora - pausaDesde : 0);
        return agora - inicio - pausa;
    }

    double agora() {
        return RelogioCena.agora(real);
    }

    /// dá fim em tudo: solta a câmera, tira os atores e para a música
    void terminar(boolean natural) {
        // Repeated calls do nothing, so every path may call terminar freely.
        if (acabou) return;
        acabou = true;
        try {
            FightCamera.release(this);
        } catch (RuntimeException e) { /* sem a câmera, a cena acaba assim mesmo */ }
        for (AtorCena ator : atores) ator.soltar();
        atores.clear();
        // Music is stopped only when the script has music. A natural end fades over 1.4 s, a skip
        // over 0.7 s.
        if (!r.musicas.isEmpty()) {
            try {
                DsMusicaCliente.parar("realidades_cena", natural ? 1.4f : 0.7f);
            } catch (RuntimeException | LinkageError e) { /* sem som seguro, a cena segue */ }
        }
    }

    /// congela o fim: solta a câmera e os atores, mas a tela fica até seguraMax
    void segurar() {
        // Unlike terminar, this leaves acabou false and does not stop the music, so desenharTela
        // keeps drawing in held mode.
        if (segurando) return;
        segurando = true;
        fimSegura = agora() + r.seguraMax;
        try {
            FightCamera.release(this);
        } catch (RuntimeException e) { /* sem a câmera, segura assim mesmo */ }
        for (AtorCena ator : atores) ator.soltar();
        atores.clear();
    }

    boolean seguraVenceu() {
        return segurando && agora() > fimSegura;
    }

    void passo(Minecraft mc, Estilhaco estilhaco) {
        if (acabou) return;
        // The first tempo reading only decides whether to open or close a pause; t is read again
        // afterwards.
        double t = tempo();
        // pausa o relógio enquanto o mundo não ficou pronto, até 6 s no total
        if (r.esperaMundo >= 0 && t >= r.esperaMundo && pausaDesde < 0 && pausa < 6.0
                && !mundoPronto(mc))
            pausaDesde = agora();
        if (pausaDesde >= 0 && (mundoPronto(mc) || pausa + (agora() - pausaDesde) >= 6.0))
            { pausa += agora() - pausaDesde; pausaDesde = -1; }
        t = tempo();
        // The script's scaled time, passed to every action.
        double dur = r.escalaTempo(t);
        // Several actions may fire in one tick. Actions for actors that were never created are
        // still consumed.
        while (proxAcao < r.acoes.size() && r.acoes.get(proxAcao).t() <= t) {
            Roteiro.Acao ac = r.acoes.get(proxAcao++);
            AtorCena ator = ator(ac.ator());
            if (ator != null) ator.acao(ac, t, dur, palco, tmp, ponto);
        }
        // os atores andam no relógio próprio do roteiro, em tics
        double tAt = r.relogioAtores(t) * 20;
        for (int i = 0, n = atores.size(); i < n; i++) {
            AtorCena ator = atores.get(i);
            Roteiro.Ator spec = ator.def;
            // An actor shows only inside the window from aparece (inclusive) to some (exclusive),
            // and oculto hides it regardless.
            ator.visivel = t >= spec.aparece() && t < spec.some() && !ator.oculto;
            ator.passo(t, tAt, palco, tmp, ponto);
        }
        while (proxSom < r.sons.size() && r.sons.get(proxSom).t() <= t) {
            Roteiro.Som snd = r.sons.get(proxSom++);
            // depois de pular, sons que ficaram para trás não tocam
            if (pulou && snd.t() < t - 0.3) continue;
            // Transition fx sounds are throttled through SonsTransicao's static map, which is
            // shared by every session, so the same event in a following scene can be blocked too.
            String evSom = SonsTransicao.evento(snd.id());
            if (evSom != null && !SonsTransicao.deixar(evSom, System.currentTimeMillis())) continue;
            try {
                DsMusicaCliente.somCena(snd.id(), (float) snd.vol(), (float) snd.tom());
            } catch (RuntimeException | LinkageError e) { /* sem som seguro, a cena segue */ }
        }
        while (proxMusica < r.musicas.size() && r.musicas.get(proxMusica).t() <= t) {
            Roteiro.Musica m = r.musicas.get(proxMusica++);
            try {
                switch (m.acao()) {
                    // Volume is clamped to 0..1, and unknown action names are ignored.
                    case "tocar" -> DsMusicaCliente.comando(ChampionsMusicaCenaApi.tocar("realidades_cena", m.faixa(),
                        m.de(), m.ate(), m.lacoDe(), m.lacoAte(), Math.max(0.0, Math.min(1.0, m.volume())), m.fadeIn(),
                        m.fadeOut(), m.bpm(), m.faseGrade()));
                    // Ramps shorter than 0.05 s are raised to 0.05.
                    case "parar" -> DsMusicaCliente.parar("realidades_cena", (float) Math.max(0.05, m.rampa()));
                    case "abafar" -> DsMusicaCliente.abafar("realidades_cena", (float) m.alvo(),
                        (float) Math.max(0.05, m.rampa()));
                    default -> { }
                }
            } catch (RuntimeException | LinkageError e) { /* sem som seguro, a cena segue */ }
        }
        while (proxTela < r.telas.size() && r.telas.get(proxTela).t() <= t) {
            telaEvento(r.telas.get(proxTela++), estilhaco, mc);
        }
        // Only scenes started by the server with r.pronto at 0 or above send PRONTO, and only
        // once.
        if (ctx.doServidor && !prontoEnviado && r.pronto >= 0 && t >= r.pronto) {
            prontoEnviado = true;
            pedir(Acao.PRONTO);
        }
        // Shows the partner wait once the player has skipped a duo server scene and fewer than
        // 0.05 s remain.
        tela.esperandoParceiro = pulou && ctx.dupla && ctx.doServidor && t > r.dur - 0.05;
        if (t >= r.dur) {
            if (r.segura) segurar();
            else terminar(true);
        }
    }

    private void telaEvento(Roteiro.Tela evt, Estilhaco estilhaco, Minecraft mc) {
        // Screen effects are timed with the raw clock, not scene time, so they keep running
        // through world-wait pauses.
        double agora = agora();
        int cor = ctx.cor;
        switch (evt.tipo()) {
            case "trinca" -> {
                float px = 0.5f, py = 0.5f;
                // a trinca nasce onde o âncora aparece na tela; sem âncora, no centro
                if (!evt.onde().vazio() && Palco.resolver(palco, evt.onde(), tmp, ponto)
                    && projetar(ponto, ponto2, mc)) {
                    px = (float) ponto2[0];
                    py = (float) ponto2[1];
                }
                estilhaco.trinca(agora, px, py, sementeQuebra, evt.dur(), cor);
            }
            // The break does not happen here; capturar waits until quebrar is called.
            case "estilhaco" -> capturar = true;
            case "tunel" -> CenasRl.tunel(this, estilhaco, agora, evt.dur());
            case "nexo" -> CenasRl.nexo(this, estilhaco, agora);
            // Only this case checks estilhaco for null; the other cases pass it on as is.
            case "abre" -> { if (estilhaco != null) estilhaco.abrir(agora, evt.dur()); }
            case "tranco" -> {
                try {
                    // Strength, 0.08 times strength, and duration in ticks with a minimum of 1.
                    // For example, forca 2 and dur 0.5 give 2, 0.16 and 10 ticks.
                    FightCamera.kick((float) evt.forca(), (float) (0.08 * evt.forca()),
                        (float) Math.max(1, evt.dur() * 20));
                } catch (RuntimeException | LinkageError e) { /* sem a câmera, o tranco não acontece */ }
            }
            default -> { }
        }
    }

    /// atende o pedido de captura marcado pelo evento "estilhaco"
    void quebrar(Estilhaco estilhaco) {
        capturar = false;
        estilhaco.quebrar(agora(), sementeQuebra);
    }

    /// o mundo em volta do jogador terminou de carregar
    static boolean mundoPronto(Minecraft mc) {
        try {
            if (mc.f_91074_ == null || mc.f_91073_ == null) return false;
            // a tela de carregamento do mundo não conta como pronto
            if (mc.f_91080_ instanceof ReceivingLevelScreen) return false;
            // Both the player's block position and the position two blocks above must pass the
            // level renderer check.
            return mc.f_91060_.m_202430_(mc.f_91074_.m_20183_())
                && mc.f_91060_.m_202430_(mc.f_91074_.m_20183_().m_6630_(2));
        } catch (RuntimeException e) {
            // An exception counts as ready, so the scene is never stuck waiting.
            return true;
        }
    }

    /// projeta um ponto do mundo na tela, em coordenadas 0..1
    boolean projetar(double[] s, double[] ndc, Minecraft mc) {
        double fov = mc.f_91066_.m_231837_().m_231551_();
        Vec3 pos;
        Vec3 alvo;
        // The scene camera state is used only while this session directs the camera and cam.s[0]
        // is non-zero; otherwise the game camera's position and look vector are used.
        if (camera && cam.s[0] != 0) {
            pos = new Vec3(cam.s[0], cam.s[1], cam.s[2]);
            alvo = new Vec3(cam.s[3], cam.s[4], cam.s[5]);
            fov *= cam.fov();
        } else {
            net.minecraft.client.Camera camera = mc.f_91063_.m_109153_();
            pos = camera.m_90583_();
            alvo = pos.m_82549_(new Vec3(camera.m_253058_()));
        }
        // a base do giro: vista, direita e topo
        double vx = alvo.f_82479_ - pos.f_82479_;
        double vy = alvo.f_82480_ - pos.f_82480_;
        double vz = alvo.f_82481_ - pos.f_82481_;
        double vm = Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (vm < 1.0E-6) return false;
        vx /= vm;
        vy /= vm;
        vz /= vm;
        // The right vector lies horizontal and perpendicular to the view. When looking straight up
        // or down it has no length, so +X is used instead.
        double rx = -vz;
        double rz = vx;
        double rm = Math.sqrt(rx * rx + rz * rz);
        if (rm < 1.0E-6) {
            rx = 1;
            rz = 0;
            rm = 1;
        }
        rx /= rm;
        rz /= rm;
        // Up is the cross product of right and view, so the three vectors form an orthonormal
        // basis.
        double ux = -rz * vy;
        double uy = rz * vx - rx * vz;
        double uz = rx * vy;
        double px = s[0] - pos.f_82479_;
        double py = s[1] - pos.f_82480_;
        double pz = s[2] - pos.f_82481_;
        double vista = px * vx + py * vy + pz * vz;
        // Depth along the view is measured in blocks.
        if (vista < 0.2) return false; // atrás ou colado na câmera
        double dx = px * rx + pz * rz;
        double dy = px * ux + py * uy + pz * uz;
        // Example with fov 70: tan 35° is about 0.70. A point 10 ahead and 7 up then gives ndc[1]
        // = 0.5 - 7 / 7 * 0.5 = 0, the top edge.
        double escala = Math.tan(Math.toRadians(fov) / 2.0);
        double aspecto = (double) mc.m_91268_().m_85441_() / Math.max(1, mc.m_91268_().m_85442_());
        // Horizontal offsets are also divided by the window aspect. Results are not clamped, so
        // off-screen points fall outside 0..1.
        ndc[0] = 0.5 + dx / (vista * escala * aspecto) * 0.5;
        ndc[1] = 0.5 - dy / (vista * escala) * 0.5;
        return true;
    }

    AtorCena ator(String id) {
        // Returns the first actor with a matching id, or null.
        for (int i = 0, n = atores.size(); i < n; i++) if (atores.get(i).def.id().equals(id)) return atores.get(i);
        return null;
    }

    /// pula a cena: avança até pularPara ou, sem ele, segura/termina
    void pular() {
        // A skip is accepted once, only while the scene is running and not held, and only after
        // pularApos.
        if (pulou || acabou || segurando) return;
        double t = tempo();
        if (t < r.pularApos) return; // ainda não deixaram pular
        pulou = true;
        tela.mostraDica = false;
        // This shares prontoEnviado with PRONTO, so the server receives only one of the two
        // requests.
        if (ctx.doServidor && r.pronto >= 0 && !prontoEnviado) {
            prontoEnviado = true;
            pedir(Acao.PULAR_CENA);
        }
        if (r.pularPara > t) {
            // Example: at t 3 with pularPara 8, inicio drops by 5 and the next tempo reads 8. The
            // following passo then fires everything due up to 8 in one go, while sounds older than
            // t minus 0.3 are skipped.
            inicio -= (r.pularPara - t); // adianta o relógio da cena
            try {
                DsMusicaCliente.parar("realidades_cena", 0.6f);
            } catch (RuntimeException | LinkageError e) { /* sem som seguro, a cena segue */ }
        } else if (r.segura) segurar();
        else terminar(false);
    }

    /// envia a ação ao servidor sem esperar resposta
    static void pedir(Acao acao) {
        try {
            RealidadesRede.pedir(new RealidadesAcaoC2S(acao, "", 0, 0));
        } catch (RuntimeException | LinkageError e) { /* falha de rede não trava a cena */ }
    }

    /// plano de câmera do instante atual, ou null quando a cena não dirige a câmera
    FightCamera.Plan plano(float tm, float Dt) {
        // Returning null tells FightCamera that this scene does not drive the camera this frame.
        if (acabou || segurando || !camera) return null;
        double t = tempo();
        if (t < 0) return null;
        // Scene time is read again on every call, so the camera follows pauses and skips.
        if (!cam.avaliar(r, palco, t)) return null;
        float tremor = (float) cam.tremor();
        return new FightCamera.Plan(new Vec3(cam.s[0], cam.s[1], cam.s[2]),
            new Vec3(cam.s[3], cam.s[4], cam.s[5]), (float) cam.fov(), cam.corte(), 1, tremor);
    }

    void desenharMundo(PincelFx fx) {
        // Nothing is drawn once the scene has ended or is being held.
        if (acabou || segurando) return;
        mundo.desenhar(fx, r, palco, tempo());
    }

    void desenharAtores(PoseStack pose, MultiBufferSource.BufferSource buffers, Vec3 cam, float Dt) {
        if (acabou || segurando) return;
        for (int i = 0, n = atores.size(); i < n; i++) atores.get(i).desenhar(pose, buffers, cam, Dt);
    }

    void desenharTela(PincelCena pincel, Estilhaco estilhaco) {
        // Time is capped at r.dur, so screen overlays never run past the script's end. In held
        // mode the script is passed as null.
        double t = Math.min(tempo(), r.dur);
        // a dica do pular só aparece enquanto a cena ainda pode ser pulada
        tela.mostraDica = !pulou && (r.camera || r.tela) && !segurando;
        TelaCena.desenhar(pincel, segurando ? null : r, t, estilhaco, agora(), tela, segurando);
    }

    /**
     * Camera lock, HUD hiding and the screen overlay all switch off as soon as the scene ends or
     * holds.
     */
    boolean prende() { return !acabou && !segurando && camera; }

    boolean escondeHud() { return !acabou && !segurando && r.escondeHud; }

    boolean querTela() { return !acabou && !segurando && r.tela; }
}
