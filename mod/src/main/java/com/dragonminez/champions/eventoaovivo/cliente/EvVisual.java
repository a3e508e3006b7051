package com.dragonminez.champions.eventoaovivo.cliente;

import com.dragonminez.champions.client.ChampionsFlash;
import com.dragonminez.champions.eventoaovivo.comum.EvAtores;
import com.dragonminez.champions.eventoaovivo.comum.EvCenarios;
import com.dragonminez.champions.eventoaovivo.comum.EvFenda;
import com.dragonminez.champions.eventoaovivo.comum.EvFormacao;
import com.dragonminez.champions.eventoaovivo.comum.EvFxBase;
import com.dragonminez.champions.eventoaovivo.comum.EvIds;
import com.dragonminez.champions.eventoaovivo.comum.EvMotor;
import com.dragonminez.champions.eventoaovivo.comum.EvPalco;
import com.dragonminez.champions.eventoaovivo.comum.EvRoteiro;
import com.dragonminez.champions.eventoaovivo.comum.EvTempos;
import com.dragonminez.champions.eventoaovivo.rede.EvPacotes;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.common.config.ConfigManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** Coleta todo o estado VISUAL por quadro da cinemática em {@link EvFxBase.Ctx}. */
public final class EvVisual {

    private EvVisual() {}

    /* ===== qualidade e acessibilidade das configurações ===== */

    public static String qualidade() {
        // On any config error this falls back to "HIGH" quality.
        try { return ConfigManager.getUserConfig().getCinematicQuality(); }
        catch (RuntimeException e) { return "HIGH"; }
    }

    public static boolean particulasReduzidas() {
        try { return ConfigManager.getUserConfig().isChampionsReducedParticles(); }
        catch (RuntimeException e) { return false; }
    }

    public static boolean reduzido() {
        try { return FightCamera.reducedMotion(); }
        catch (RuntimeException e) { return false; }
    }

    public static boolean ocultarClaroes() {
        try { return ChampionsFlash.hidden(); }
        catch (RuntimeException e) { return false; }
    }

    /* ===== quadro e origem ===== */

    public enum Quadro { EVENTO, PRE, REAL }

    /**
     * Plano distante de clipe: ampliado na dimensão do evento (2048) e no quadro REAL (512).
     * Fora do evento devolve o valor recebido.
     */
    public static float planoDistante(float far) {
        try {
            if (!EvCliente.ativo()) return far;
            // Inside the event dimension the far plane is at least 2048. In REAL it is at least
            // 512, and otherwise the value passed in is used.
            if (EvCliente.naDimensaoDoEvento()) return Math.max(far, 2048f);
            return quadroAtual == Quadro.REAL ? Math.max(far, 512f) : far;
        } catch (RuntimeException | LinkageError e) { return far; }
    }

    /** True quando um shader pack (Iris) está ativo. */
    public static boolean shaderPack() {
        try { return IrisCompat.isShaderPackInUse(); }
        catch (RuntimeException | LinkageError e) { return false; }
    }

    public static Quadro quadro() {
        Minecraft mc = Minecraft.m_91087_();
        // Without a loaded world the frame is always PRE.
        if (mc.f_91073_ == null) return Quadro.PRE;
        if (EvCliente.naDimensaoDoEvento()) {
            EvPacotes.EvChegadaS2C ch = EvCliente.chegada;
            EvTempos T = EvCliente.tempos();
            // REAL needs an arrival, timings, t at or past teleporteDestino, and the current
            // level's id equal to the arrival's dimension.
            if (ch != null && T != null && EvCliente.t() >= T.teleporteDestino
                    && ch.dimensao().equals(mc.f_91073_.m_46472_().m_135782_().toString())) return Quadro.REAL;
            return Quadro.EVENTO;
        }
        EvPacotes.EvChegadaS2C ch = EvCliente.chegada;
        EvTempos T = EvCliente.tempos();
        if (ch != null && T != null && EvCliente.t() >= T.teleporteDestino
                && ch.dimensao().equals(mc.f_91073_.m_46472_().m_135782_().toString())) return Quadro.REAL;
        return Quadro.PRE;
    }

    /**
     * Ponto do evento no mundo de cada referencial (todas as projeções do Ctx passam por aqui).
     * EVENTO: {@link EvIds#ORIGEM}; REAL: a praça na chegada (ch.d* − PRACA); PRE: a âncora do olho.
     */
    public static Vec3 origem(Quadro q) {
        switch (q) {
            case EVENTO:
                return new Vec3(EvIds.ORIGEM[0], EvIds.ORIGEM[1], EvIds.ORIGEM[2]);
            case REAL: {
                EvPacotes.EvChegadaS2C ch = EvCliente.chegada;
                // REAL with no arrival falls back to the zero vector.
                if (ch == null) return Vec3.f_82478_;
                return new Vec3(ch.dx() - EvPalco.PRACA[0],
                        ch.dy() - EvPalco.PRACA[1],
                        ch.dz() - EvPalco.PRACA[2]);
            }
            default: {
                // PRE: a ÂNCORA do evento (olho do jogador fixado, não o olho móvel).
                // Sem âncora ainda, cai no olho vivo.
                if (ancoraOlho != null) return ancoraOlho;
                Minecraft mc = Minecraft.m_91087_();
                return mc.f_91074_ == null ? Vec3.f_82478_ : mc.f_91074_.m_146892_();
            }
        }
    }

    static Vec3 ancoraOlho; // olho fixo da abertura (mundo)
    static java.util.List<EvFxBase.Bloco> blocos; // blocos em torno da âncora

    static double[] chao;              // cor RGB do chão sob a âncora

            /** Converte um ponto do mundo para o referencial do quadro ESCOLHIDO (não o ao vivo). */
    public static double[] noQuadro(Vec3 mundo, Vec3 o) {
        return new double[]{mundo.f_82479_ - o.f_82479_, mundo.f_82480_ - o.f_82480_, mundo.f_82481_ - o.f_82481_};
    }

    /** Congela a âncora do palco no início do roteiro, uma vez por show. */
            static void ancorar(double t, EvRoteiro R) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        // The anchor is captured only during the opening window, from R.inicio to 2.4 s. It is
        // dropped before the start or from 30 s on, and kept in between.
        boolean noAto0 = t >= R.inicio && t < 2.4;
        if (!noAto0) {
            // Fora da abertura e fora do show: solta a âncora.
            if (t < R.inicio || t >= 30.0) { ancoraOlho = null; blocos = null; }
            return;
        }
        // Captura no primeiro quadro com a câmera já calculada (azimute não-NaN).
        if (ancoraOlho == null && !Float.isNaN(EvCamera.azimute)) {
            ancoraOlho = mc.f_91074_.m_146892_();
            blocos = lerBlocos(mc);
            chao = corDoChao(mc);
        }
    }

            static java.util.List<EvFxBase.Bloco> lerBlocos(Minecraft mc) {
        java.util.List<EvFxBase.Bloco> l = new java.util.ArrayList<>();
        Vec3 o = ancoraOlho;
        net.minecraft.core.BlockPos pe = mc.f_91074_.m_20183_();
        // This samples at most 160 spiral points and stops at 40 accepted blocks. The radius runs
        // from about 2.56 (i = 0) to about 11.98 (i = 159).
        int alvo = 160, cap = 40; double raio = 10.0;
        for (int i = 0; i < alvo && l.size() < cap; i++) {
            // espiral de ângulo áureo em torno dos pés
            double a = i * 2.39996, r = 2.0 + raio * Math.sqrt((i + 0.5) / alvo);
            int x = pe.m_123341_() + (int)Math.round(r * Math.cos(a));
            int z = pe.m_123343_() + (int)Math.round(r * Math.sin(a));
            int y = mc.f_91073_.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE, x, z) - 1;
            net.minecraft.core.BlockPos p = new net.minecraft.core.BlockPos(x, y, z);
            net.minecraft.world.level.block.state.BlockState st = mc.f_91073_.m_8055_(p);
            // Air is skipped, and so are surface blocks more than 6 above or below the feet, such
            // as cliffs or overhangs.
            if (st.m_60795_() || Math.abs(y - pe.m_123342_()) > 6) continue;
            net.minecraft.world.level.material.MapColor mcor = st.m_284242_(mc.f_91073_, p);
            // Blocks with no map colour use a fixed brown.
            int c = mcor == null ? 0x6B5A46 : mcor.f_283871_;
            double[] cor = { ((c >> 16) & 255) / 255.0, ((c >> 8) & 255) / 255.0, (c & 255) / 255.0 };
            // Block centres are stored relative to the frozen anchor, so they stay valid while the
            // player moves.
            l.add(new EvFxBase.Bloco(new double[]{x + 0.5 - o.f_82479_, y + 0.5 - o.f_82480_, z + 0.5 - o.f_82481_}, cor));
        }
        return l;
        }

        /** Cor do bloco sob o jogador; null sem cor de mapa. */
        static double[] corDoChao(Minecraft mc) {
        net.minecraft.core.BlockPos p = mc.f_91074_.m_20183_().m_7495_();
        net.minecraft.world.level.block.state.BlockState st = mc.f_91073_.m_8055_(p);
        net.minecraft.world.level.material.MapColor m = st.m_284242_(mc.f_91073_, p);
        // A map colour of 0 is treated the same as having no colour.
        if (m == null || m.f_283871_ == 0) return null;
        int c = m.f_283871_;
        return new double[]{((c >> 16) & 255) / 255.0, ((c >> 8) & 255) / 255.0, (c & 255) / 255.0};
        }

    /** Modo da fenda 3D: "ceu" sob céu aberto, "ar" sob cobertura, "tela" com tela aberta ou em outra cena. */
    static String modoFenda(Minecraft mc) {
        if (mc.f_91073_ == null || mc.f_91074_ == null) return "tela";
        // An open chat screen does not count as a screen, so the rift stays in the world.
        if (mc.f_91080_ != null && !(mc.f_91080_ instanceof net.minecraft.client.gui.screens.ChatScreen)) return "tela";
        if (EvCamera.outraCena()) return "tela";
        boolean ceu = mc.f_91073_.m_6042_().f_223549_();
        net.minecraft.core.BlockPos p = net.minecraft.core.BlockPos.m_274446_(mc.f_91063_.m_109153_().m_90583_());
        int topo = mc.f_91073_.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, p.m_123341_(), p.m_123343_());
        // This is "ceu" only when the dimension flag is set and the camera is no more than 2
        // blocks below the motion-blocking surface.
        return ceu && p.m_123342_() >= topo - 2 ? "ceu" : "ar";
    }

    /* ===== revelação (o túnel) e cache de quadro ===== */

            static double revelaEm = Double.NaN; // t da revelação
    static boolean revelouPeloLimite;   // revelou por ter atingido o limite
    static void revelacao(double t) {
        EvTempos T = EvCliente.tempos();
        EvRoteiro R = EvCliente.roteiro();
        if (T == null || R == null) return;
        // Antes da janela do teleporte: zera a revelação.
        if (t < T.teleporteDestino - 1.0) { revelaEm = Double.NaN; revelouPeloLimite = false; return; }
        if (!Double.isNaN(revelaEm)) return;              // fica na primeira revelação
        if (t < T.revela) return;                         // espera o túnel

        // Chegada pronta (ou fora de sessão): revela na próxima batida.
        if (EvChegadaCliente.pronto() || !EvCliente.emSessao()) {
            double prox = Double.NaN;
            for (double b : R.batidas) if (b >= t) { prox = b; break; }
            // Só espera a batida se ela estiver a até 0.5 s; senão revela já.
            revelaEm = (Double.isNaN(prox) || (prox - t) > 0.5) ? t : prox;
            revelouPeloLimite = false;
            return;
        }
        // Sem chegada pronta, só revela ao atingir o limite.
        if (t >= T.limiteRevela) { revelaEm = t; revelouPeloLimite = true; }
    }

    /**
     * O túnel está segurando a cena? Da revelação do servidor até o instante agendado
     * (ou até o limite + 0.5 s).
     */
    public static boolean tunelSegura(double t) {
        EvTempos T = EvCliente.tempos();
        if (T == null) return false;
        double rv = revelaEm; // o beat agendado (ou o t do limite/fallback)
        // The 1e-6 tolerance keeps the hold active when t lands on T.revela with float error. The
        // hold always ends by limiteRevela + 0.5, even if no reveal was scheduled.
        return t >= T.revela - 1e-6
                && (Double.isNaN(rv) || t < rv)
                && t < T.limiteRevela + 0.5;
    }

    /** Instante (t, s) em que a revelação foi agendada; NaN se ainda não foi. */
    public static double revelaEm() { return revelaEm; }

    /**
     * Quanto o túnel foi segurado além do início da revelação, em ms: t agendado − revela.
     * -1 se ainda não revelou.
     */
    public static long segurouTunelMs() {
        EvTempos T = EvCliente.tempos();
        return (T == null || Double.isNaN(revelaEm))
                ? -1L
                : java.lang.Math.max(0L, java.lang.Math.round((revelaEm - T.revela) * 1000.0));
    }

    /** Cache por quadro: {@link #ctx} monta o contexto uma única vez por quadro. */
    private static long quadroCtx = -1L;
    private static EvFxBase.Ctx ctx;
    private static Quadro quadroAtual = Quadro.PRE;
    private static Vec3 origemAtual = Vec3.f_82478_;
    /** Projeção + vista do quadro (para projetar mundo -> tela). */
    static Matrix4f proj = new Matrix4f(), vista = new Matrix4f();
    static long quadro;
    private static EvMotor.Amostra cabecaDe;     // amostra à qual a cabeça corresponde
    private static EvAtores.Cabeca cabeca;

    /** Quadro que o último ctx usou. */
    public static Quadro quadroDoCtx() { return quadroAtual; }
    /** Origem do evento no mundo do mesmo quadro. */
    public static Vec3 origemDoCtx() { return origemAtual; }

    /** Último contexto montado. */
    public static EvFxBase.Ctx ultimoCtx() { return ctx; }

    /** Monta (ou devolve do cache) o contexto de FX deste quadro. */
    public static EvFxBase.Ctx ctx(EvMotor.Amostra S, float pt) {
        // The cache is keyed on the static quadro counter, which this class never advances. If
        // quadro does not change between frames, the context built for the first frame keeps being
        // returned. The order below also matters: ancorar and revelacao update static state that
        // quadro(), origem() and later fields read.
        if (quadroCtx == quadro && ctx != null) return ctx;
        quadroCtx = quadro;
        Minecraft mc = Minecraft.m_91087_();
        EvRoteiro R = EvCliente.roteiro();
        ancorar(S.t, R);
        revelacao(S.t);
        Quadro q = quadro();
        Vec3 o = origem(q);
        quadroAtual = q;
        origemAtual = o;
        EvFxBase.Ctx c = new EvFxBase.Ctx();
        c.qualidade = qualidade();
        c.particulasReduzidas = particulasReduzidas();
        c.reduzido = reduzido();
        c.ocultarClaroes = ocultarClaroes();
        c.semPos = !EvPos.ativo();
        c.pressagios = EvPresagios.bits();
        int w = Math.max(1, mc.m_91268_().m_85441_());
        int h = Math.max(1, mc.m_91268_().m_85442_());
        // GW scales 360 by the aspect ratio, so 1920×1080 gives 640. The max(1, …) guards keep a
        // minimized window from dividing by zero.
        c.GW = 360.0 * w / h;
        Camera cam = mc.f_91063_.m_109153_();
        c.olho = noQuadro(cam.m_90583_(), o);
        if (mc.f_91074_ != null) c.jogador = noQuadro(mc.f_91074_.m_20318_(pt), o);
        // The eye falls back from the frozen anchor to the player's interpolated eye, then to the
        // zero vector.
        Vec3 ao = ancoraOlho != null ? ancoraOlho : mc.f_91074_ != null ? mc.f_91074_.m_20299_(pt) : Vec3.f_82478_;
        double[] olhoF = noQuadro(ao, o);
        // sem azimute da câmera: o yaw do jogador (ou 180)
        double yaw = Float.isNaN(EvCamera.azimute)
                ? (mc.f_91074_ != null ? (double) mc.f_91074_.m_146908_() : 180.0)
                : (double) EvCamera.azimute;
        // The rift mode is computed only in PRE. EVENTO and REAL always use "ceu".
        c.fenda = new EvFxBase.Fenda0(olhoF, yaw, q == Quadro.PRE ? modoFenda(mc) : "ceu");
        if (q == Quadro.PRE) {
            // Blocks and floor colour are passed only in PRE, because they are relative to the
            // opening anchor.
            c.blocos = blocos;
            c.chao = chao;
        }
        c.estado = estado(S);
        c.maos = maos(S, o, pt);
        ancorasDoA(c, R, S, o, pt);
        if (q == Quadro.REAL) {
            c.pousos = pousos(o);
            c.destino = null;
        }
        if ("ceu".equals(S.cenario)) {
            try { c.planetas = EvCenarios.nosDoCeu(); }
            catch (RuntimeException ignored) { /* cenário opcional */ }
        }
        c.revelaEm = revelaEm;
        c.chegadaLimite = revelouPeloLimite;
        EvFenda.Quadro Qf = EvFenda.quadroFenda(c);
        // naTela returns null behind the camera. In that case telaFenda keeps its Ctx default.
        double[] tf = naTela(o.m_82520_(Qf.c[0], Qf.c[1], Qf.c[2]));
        if (tf != null) c.telaFenda = tf;
        // The impact point is always projected from the EVENTO origin, whatever frame is active.
        double[] ti = naTela(origem(Quadro.EVENTO)
                .m_82520_(EvPalco.DRAGAO_CABECA[0], EvPalco.DRAGAO_CABECA[1], EvPalco.DRAGAO_CABECA[2]));
        if (ti != null) c.telaImpacto = ti;
        if (S.antecipa != null && S.antecipa.alvoVetor() != null) {
            double[] a = S.antecipa.alvoVetor();
            double[] f = naTela(o.m_82520_(a[0], a[1], a[2]));
            if (f != null) c.foco = new EvFxBase.Foco(f[0], f[1], 0.38, 0.5 * S.antecipa.u());
        }
        ctx = c;
        return c;
    }

    /** Âncoras dos atores (cabeça do dragão, rosto do rei, esferas) e os corpos dos jogadores. */
    static void ancorasDoA(EvFxBase.Ctx c, EvRoteiro R, EvMotor.Amostra S, Vec3 o, float pt) {
        if (R == null) return;
        boolean ceu = "ceu".equals(S.cenario);
        try {
            if (ceu) {
                EvAtores.Cabeca cd = cabecaDragao(S);
                if (cd != null) c.cabecaDragao = cd.pos();
            }
            EvRoteiro.Beat b44 = R.beat("B44");
            EvRoteiro.Beat b44e = R.beat("B44e");
            // The king anchor starts one second before beat B44.
            if (ceu && b44 != null && S.t >= b44.de() - 1.0) {
                EvAtores.AncorasRei a = EvAtores.ancorasRei(R, S);
                if (a != null) c.reiRosto = a.rosto();
            }
            // Spheres are shown from 0.6 s before B44e until 1.2 s after it ends.
            if (b44e != null && S.t >= b44e.de() - 0.6 && S.t <= b44e.ate() + 1.2) {
                List<double[]> es = EvAtores.esferasFim(R, S);
                c.esferas = es.isEmpty() ? null : es;
            }
        } catch (RuntimeException ignored) { /* âncora nunca derruba o quadro */ }
        c.corpos = corpos(o, pt);
    }

    /** A cabeça do dragão para a amostra -- calculada uma vez por amostra e cacheada. */
    public static synchronized EvAtores.Cabeca cabecaDragao(EvMotor.Amostra S) {
        if (S == null) return null;
        if (S == cabecaDe) return cabeca;
        EvRoteiro R = EvCliente.roteiro();
        EvAtores.Cabeca c = null;
        if (R != null && "ceu".equals(S.cenario)) {
            try { c = EvAtores.cabecaDragao(R, S); }
            catch (RuntimeException ignored) { /* âncora nunca derruba o quadro */ }
        }
        cabecaDe = S; cabeca = c;
        return c;
    }

    /** Mãos dos jogadores do evento (até 32), por rank; o resto vem dos companheiros. */
    static java.util.List<double[]> maos(EvMotor.Amostra S, Vec3 o, float pt) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return null;
        java.util.List<double[]> l = new java.util.ArrayList<>();
        java.util.List<net.minecraft.world.entity.Entity> ordem = new java.util.ArrayList<>();
        for (net.minecraft.world.entity.player.Player p : mc.f_91073_.m_6907_()) // inclui o próprio
            if (EvCliente.vagas.containsKey(p.m_19879_()) || p == mc.f_91074_) ordem.add(p);
        // Players are ordered by rank, with a missing rank counting as 0. The local player is
        // included even without a slot.
        ordem.sort((a, b) -> java.lang.Integer.compare(
                EvCliente.ranks.getOrDefault(a.m_19879_(), 0), EvCliente.ranks.getOrDefault(b.m_19879_(), 0)));
        for (net.minecraft.world.entity.Entity e : ordem) {
            if (l.size() >= 32) break;
            EvFormacao.Pose mp = EvMarionete.pose(e);
            Vec3 w = mp != null && mp.marionete() ? EvMarionete.mundo(e, mp, pt) : null;
            if (w == null) w = e.m_20318_(pt);
            // The fixed offset, 0.3 sideways and 2.2 up, places the point at the raised hand.
            l.add(new double[]{w.f_82479_ - o.f_82479_ + 0.3, w.f_82480_ - o.f_82480_ + 2.2, w.f_82481_ - o.f_82481_}); // offset até a mão
        }
        // Companions are asked only while fewer than 32 hands were collected.
        if (l.size() < 32) EvCompanheiros.maos(l, S, o);
        return l.isEmpty() ? null : l;
    }

    /** Corpos dos jogadores do evento (até 24), por rank. */
    static java.util.List<double[]> corpos(Vec3 o, float pt) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return null;
        java.util.List<net.minecraft.world.entity.Entity> ordem = new java.util.ArrayList<>();
        for (net.minecraft.world.entity.player.Player p : mc.f_91073_.m_6907_()) // inclui o próprio
            if (EvCliente.vagas.containsKey(p.m_19879_()) || p == mc.f_91074_) ordem.add(p);
        ordem.sort((a, b) -> java.lang.Integer.compare(
                EvCliente.ranks.getOrDefault(a.m_19879_(), 0), EvCliente.ranks.getOrDefault(b.m_19879_(), 0)));
        java.util.List<double[]> l = new java.util.ArrayList<>();
        for (net.minecraft.world.entity.Entity e : ordem) {
            if (l.size() >= 24) break;
            // Invisible players are skipped, except the local player, who is always kept.
            if (e.m_20145_() && e != mc.f_91074_) continue; // os FX não revelam invisível
            EvFormacao.Pose mp = EvMarionete.pose(e);
            Vec3 w = mp != null && mp.marionete() ? EvMarionete.mundo(e, mp, pt) : null;
            if (w == null) w = e.m_20318_(pt);
            l.add(new double[]{w.f_82479_ - o.f_82479_, w.f_82480_ - o.f_82480_ + 0.9, w.f_82481_ - o.f_82481_}); // offset até o corpo
        }
        return l.isEmpty() ? null : l;
    }

    /** Pousos da chegada: base B48, +0.12 por onda, + sorte da vaga. */
    static java.util.List<EvFxBase.Pouso> pousos(Vec3 o) {
        Minecraft mc = Minecraft.m_91087_();
        EvRoteiro R = EvCliente.roteiro();
        EvPacotes.EvChegadaS2C ch = EvCliente.chegada;
        if (mc.f_91073_ == null || R == null) return null;
        EvRoteiro.Beat b48 = R.beat("B48");
        double base = b48 == null ? R.chegada.ondasDe() : b48.de();
        java.util.List<EvFxBase.Pouso> l = new java.util.ArrayList<>();
        if (ch != null) // o próprio jogador, pela chegada recebida
            l.add(new EvFxBase.Pouso(new double[]{ch.px() - o.f_82479_, ch.py() - o.f_82480_, ch.pz() - o.f_82481_},
                    base + 0.12 * ch.onda() + EvFormacao.sorte(java.lang.Math.max(0, EvCliente.vaga))[0] * 0.1));
        for (net.minecraft.world.entity.player.Player p : mc.f_91073_.m_6907_()) {
            if (p == mc.f_91074_) continue;
            int[] v = EvCliente.vagas.get(p.m_19879_());
            if (v == null) continue; // sem vaga
            // The wave is rank / 8, so rank 19 is wave 2 and lands 0.24 s after base.
            int onda = EvCliente.ranks.getOrDefault(p.m_19879_(), 0) / 8;
            l.add(new EvFxBase.Pouso(new double[]{p.m_20185_() - o.f_82479_, p.m_20186_() - o.f_82480_, p.m_20189_() - o.f_82481_},
                    base + 0.12 * onda + EvFormacao.sorte(v[0])[0] * 0.1));
            // The cap is checked after adding and counts the local player's entry, so the list
            // never exceeds 120.
            if (l.size() >= 120) break;
        }
        return l;
    }

    /** Estado do show para os FX: nível, grupo e os estouros das almas. */
    static EvFxBase.Estado estado(EvMotor.Amostra S) {
        // Cada estouro vira uma posição de alma, na fase da volta de 4 tempos.
        java.util.List<EvFxBase.Estouro> es = new java.util.ArrayList<>();
        EvRoteiro R = EvCliente.roteiro();
        EvRoteiro.Inter A = R == null ? null : R.inter("almas");
        // Iterating a copy means changes to EvCliente.estouros during the loop cannot break the
        // iterator.
        for (EvPacotes.Estouro e : new java.util.ArrayList<>(EvCliente.estouros)) { // cópia da lista
            double tp = e.tMs() / 1000.0;
            // Out-of-range wave numbers are clamped into EvPalco.ONDAS instead of throwing.
            int onda = java.lang.Math.max(0, java.lang.Math.min(EvPalco.ONDAS.length - 1, e.onda()));
            String nome = EvPalco.ONDAS[onda];
            // The start falls back from the wave's own start to the interval start, then to 0.
            double de = A != null && A.ondas != null && onda < A.ondas.length ? A.ondas[onda].de() : (A != null ? A.de : 0);
            // The phase runs from 0 to 1 over four periods of 0.428571… s, which is about 1.714 s.
            // For example, tp = 0.857 is two periods in, so fase = 0.5.
            double fase = ((tp / 0.42857142857142855) % 4.0) / 4.0;
            double[] p = e.geracao() > 0
                    ? EvPalco.almaPos(e.id(), nome, e.geracao(), 1.5, fase)
                    : EvPalco.alma(e.id(), nome, tp - de, fase);
            // The key onda * 100 + id stays distinct across waves only while ids stay below 100.
            es.add(new EvFxBase.Estouro(onda * 100 + e.id(), e.geracao(), tp, p));
        }
        return new EvFxBase.Estado(EvCliente.nivel, EvCliente.grupo,
                (es.isEmpty() && EvCliente.estadoShow == null) ? null : es);
    }

    /** Estado dos atores: tempos dos estouros por onda e por alma, e a vida do grande. */
    public static EvAtores.Est estadoAtores() {
        EvPacotes.EvEstadoS2C st = EvCliente.estadoShow;
        java.util.Map<String, java.util.List<double[]>> m = null;
        if (st != null) {
            m = new java.util.HashMap<>();
            java.util.Map<String, java.util.Map<Integer, java.util.List<Double>>> por = new java.util.HashMap<>();
            for (EvPacotes.Estouro e : new java.util.ArrayList<>(EvCliente.estouros)) {
                int onda = java.lang.Math.max(0, java.lang.Math.min(EvPalco.ONDAS.length - 1, e.onda()));
                por.computeIfAbsent(EvPalco.ONDAS[onda], k -> new java.util.HashMap<>())
                        .computeIfAbsent((int) e.id(), k -> new java.util.ArrayList<>()).add(e.tMs() / 1000.0);
            }
            for (var x : por.entrySet()) {
                // Each wave gets a list indexed by id from 0 to the highest id, with null at ids
                // that have no burst. Each entry holds that id's times, sorted.
                int max = x.getValue().keySet().stream().mapToInt(Integer::intValue).max().orElse(-1);
                java.util.List<double[]> l = new java.util.ArrayList<>();
                for (int i = 0; i <= max; i++) {
                    java.util.List<Double> v = x.getValue().get(i);
                    l.add(v == null ? null : v.stream().sorted().mapToDouble(Double::doubleValue).toArray());
                }
                m.put(x.getKey(), l);
            }
        }
        // Sem estado do servidor, a vida do grande fica NaN.
        return new EvAtores.Est(Double.NaN, st == null ? Double.NaN : st.vidaGrande() / 1000.0,
                EvCliente.nivel, m);
    }

    /** Projeta um ponto do mundo para coordenadas de tela normalizadas (0..1); null atrás da câmera. */
    public static double[] naTela(Vec3 w) {
        Minecraft mc = Minecraft.m_91087_();
        Camera c = mc.f_91063_.m_109153_();
        Vec3 o = c.m_90583_();
        Vector4f v = new Vector4f((float) (w.f_82479_ - o.f_82479_), (float) (w.f_82480_ - o.f_82480_), (float) (w.f_82481_ - o.f_82481_), 1f);
        // The point is made camera-relative by subtraction, because vista carries only rotation
        // (see vistaDoQuadro).
        Matrix4f m = new Matrix4f(proj).mul(vista);
        m.transform(v);
        // w at or below 0.0001 means the point is behind or at the camera plane. Results outside
        // 0..1 are off-screen, and y grows upward.
        if (v.w() <= 0.0001f) return null;
        double x = v.x() / v.w(), y = v.y() / v.w();
        return new double[]{(x + 1) / 2, (y + 1) / 2};
    }

    /** A vista do quadro como matriz de ORIENTAÇÃO pura (sem translação). */
    public static Matrix4f vistaDoQuadro() {
        // Inverting the inverse view rotation yields the view rotation, with no translation.
        Matrix3f r = new Matrix3f(RenderSystem.getInverseViewRotationMatrix()).invert();
        return new Matrix4f().set(r);
    }

    /** Quantas unidades de mundo vale um pixel de tela, pela projeção atual e a altura da janela. */
    public static double porPx() {
        Minecraft mc = Minecraft.m_91087_();
        // This gives world units per pixel at unit distance from the camera. For example, m11 =
        // 1.732 and h = 1080 gives about 0.00107.
        return 2.0 / (java.lang.Math.max(0.001, proj.m11()) * java.lang.Math.max(1, mc.m_91268_().m_85442_()));
    }

    static Vector3f tmp = new Vector3f();
}
