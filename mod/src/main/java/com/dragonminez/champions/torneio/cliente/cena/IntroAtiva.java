/*
 * Runs one tournament intro cutscene on the client, from the packet that starts it until the fight
 * screen takes over. The constructor builds the timeline, the staging geometry and the timed cues,
 * then registers a screen painter and, if enabled, a camera director. After that, tique runs cues,
 * animations, aura, afterimages and skip input each tick, while quadro, fixar and desvio are
 * called per frame to place and turn the actors. Time t is in milliseconds on the CenaLinha
 * timeline, shifted by abertoPulado after a skip and by lutem(). Every owner it registers is
 * released in encerrar, which runs only once because of terminou.
 */
package com.dragonminez.champions.torneio.cliente.cena;

import com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaApi;
import com.dragonminez.champions.fight.client.FightAfterimages;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightEffects;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.torneio.cena.CenaLinha;
import com.dragonminez.champions.torneio.cena.CenaNbt;
import com.dragonminez.champions.torneio.cliente.TorneioClienteEstado;
import com.dragonminez.champions.torneio.cliente.TorneioSons;
import com.dragonminez.champions.torneio.rede.TorneioCenaS2C;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.config.ConfigManager;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class IntroAtiva {

    /**
     * Owner keys for the screen, animator and camera registrations; the camera has its own key so
     * it can be released separately at lutem.
     */
    static final Object DONO = new Object() { @Override public String toString() { return "torneio:intro"; } };
    static final Object DONO_CAMERA = new Object() { @Override public String toString() { return "torneio:intro:camera"; } };

    static final int PRIO_CAMERA = 70;
    static final int PRIO_TELA = 90;
    static final int PRIO_CORPO = 34;

    /**
     * Lateness, in timeline milliseconds, beyond which a cue is dropped instead of played.
     */
    static final double TOLERANCIA = 300.0;

    final UUID partida;
    final IntroDados dados;
    final CenaLinha linha;
    final IntroGeo geo;
    final List<IntroDados.Ficha> fichas;
    final boolean souLutador;
    final boolean comCamera;

    private final CenaRelogio relogio = new CenaRelogio();
    private long inicioMs;
    /**
     * Non-zero once the server reports a skip. It holds the opening time passed to linha.tempo and
     * is forced to at least 1, so zero always means not skipped.
     */
    long abertoPulado;

    double t;

    /**
     * Per actor, the world position the actor is drawn at during the opening, or null when its own
     * position is used.
     */
    private final double[][] alvo;
    final double[] olhos;

    /**
     * Entity id of each actor found this frame, or -1 when absent; desvio matches rendered players
     * against it.
     */
    private final int[] idDoAtor;

    /**
     * Skip request state: pedi stops a second request, while pedidos and total come from the
     * server's skip tally.
     */
    boolean pedi;
    int pedidos;
    int total;
    /**
     * Starts true so a key already held when the intro opens is not read as a fresh press.
     */
    private boolean shiftAntes = true;

    private final List<Deixa> deixas = new ArrayList<>();
    /**
     * Bit i is set once cue i in deixas has fired or been dropped.
     */
    private final BitSet feitas = new BitSet();
    /**
     * Entity ids whose choreography has already been queued, so a player who appears later still
     * gets it exactly once.
     */
    private final Set<Integer> agendados = new HashSet<>();
    /**
     * Original values of the culling flag forced on actors, keyed weakly so unloaded entities do
     * not linger.
     */
    private final Map<Entity, Boolean> culling = new WeakHashMap<>();
    private boolean sombraDesligada;
    private boolean corpoSolto;
    private boolean cameraSolta;
    private boolean terminou;
    private double ultimoEco = -1;
    /**
     * Incremented on every camera plan handed out.
     */
    private int corte;
    float rolo;

    private final IntroTela tela;

    IntroAtiva(TorneioCenaS2C p) {
        Minecraft mc = Minecraft.m_91087_();
        this.partida = p.partidaId();
        this.dados = IntroDados.ler(p.dados());
        this.inicioMs = p.inicioMs();

        // At least two sides are used, even if the data lists fewer.
        int lados = Math.max(2, dados.lados().size());
        this.linha = CenaLinha.intro(lados);

        this.fichas = dados.todos();

        int[] ladoDoAtor = dados.ladosDosAtores();
        List<IntroGeo.Ator> atores = new ArrayList<>();
        for (int i = 0; i < fichas.size(); i++) {
            IntroDados.Ficha f = fichas.get(i);
            atores.add(new IntroGeo.Ator(ladoDoAtor[i], f.marca(), f.inicio(), f.yaw()));
        }
        IntroGeo base = IntroGeo.de(atores, dados.encontro(), dados.camera(), 1.0);
        // Without a fixed camera, the side of the meeting point with more free space is chosen.
        double sigma = dados.camera() != null ? base.sigma : ladoLivre(mc.f_91073_, base);
        // The geometry is rebuilt only when the chosen sigma differs from the default one.
        this.geo = sigma == base.sigma ? base : IntroGeo.de(atores, dados.encontro(), dados.camera(), sigma);

        this.alvo = new double[fichas.size()][];
        this.olhos = new double[fichas.size()];
        // 1.62 is used as eye height until the actor's entity is found in quadro.
        Arrays.fill(olhos, 1.62);
        this.idDoAtor = new int[fichas.size()];
        Arrays.fill(idDoAtor, -1);

        UUID eu = mc.f_91074_ == null ? null : mc.f_91074_.m_20148_();
        this.souLutador = dados.lutador(eu);

        // If the user config cannot be read, the camera stays on.
        boolean camera;
        try {
            camera = ConfigManager.getUserConfig().getTransformationCameraEnabled();
        } catch (RuntimeException semConfig) {
            camera = true;
        }
        this.comCamera = camera;
        this.total = fichas.size();

        montarDeixas();
        // The initial time passes no skip offset, since no skip has been received yet.
        this.t = linha.tempo(relogio.agora(), inicioMs, 0);
        // Cues already well in the past when joining late are not replayed.
        for (int i = 0; i < deixas.size(); i++) {
            if (t - deixas.get(i).t() > TOLERANCIA) feitas.set(i);
        }
        this.tela = new IntroTela(this);
        FightScreen.paint(DONO, PRIO_TELA, tela);
        if (comCamera) {
            FightCamera.direct(DONO_CAMERA, PRIO_CAMERA, this::plano);
        }
    }

    boolean pulada() {
        return abertoPulado > 0;
    }

    boolean terminou() {
        return terminou;
    }

    /**
     * True for fighters only, until the fight-start mark.
     */
    boolean prende() {
        return !terminou && souLutador && t < linha.lutem();
    }

    boolean donaDaTela() {
        return !terminou && t < linha.lutem();
    }

    IntroDados.Ficha ficha(int i) {
        return i < 0 || i >= fichas.size() ? null : fichas.get(i);
    }

    Player entidade(int i) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        IntroDados.Ficha f = ficha(i);
        return level == null || f == null ? null : level.m_46003_(f.uuid());
    }

    /**
     * Per-frame update. t is refreshed with the skip offset, and during the duel opening each
     * actor gets a target position, has its culling flag forced to true with the old value saved,
     * and entity shadows are turned off. Outside that window the saved flags and the shadows are
     * put back. desviando is false when skipped, before time 0, or from aberto on.
     */
    void quadro() {
        if (terminou) return;
        t = linha.tempo(relogio.agora(), inicioMs, abertoPulado);
        boolean desviando = geo.duelo && !pulada() && t >= 0 && t < linha.aberto();
        Minecraft mc = Minecraft.m_91087_();

        for (int i = 0; i < fichas.size(); i++) {
            var e = entidade(i);
            idDoAtor[i] = e == null ? -1 : e.m_19879_();
            alvo[i] = desviando ? geo.posicao(i, linha, t, false) : null;
            if (e != null) {
                olhos[i] = e.m_20192_();
                if (desviando && !culling.containsKey(e)) {
                    culling.put(e, e.f_19811_);
                    e.f_19811_ = true;
                }
            }
        }
        if (!desviando) {
            restaurarRecorte();
        }
        if (desviando) {
            mc.m_91290_().m_114468_(false);
            sombraDesligada = true;
        } else if (sombraDesligada) {
            mc.m_91290_().m_114468_(true);
            sombraDesligada = false;
        }
    }

    /**
     * Until lutem, every present actor is turned to its staging yaw on four rotation fields, with
     * pitch 0 on both pitch fields. The local player also has its yaw set through the setter and
     * its previous yaw matched.
     */
    void fixar() {
        if (terminou || t >= linha.lutem()) return;
        Minecraft mc = Minecraft.m_91087_();
        for (int i = 0; i < fichas.size(); i++) {
            var e = entidade(i);
            if (e == null) continue;
            float y = geo.yaw[i];
            e.f_20884_ = y;
            e.f_20883_ = y;
            e.f_20886_ = y;
            e.f_20885_ = y;
            if (e == mc.f_91074_) {
                e.m_146922_(y);
                e.f_19859_ = y;
            }
            e.m_146926_(0);
            e.f_19860_ = 0;
        }
    }

    /**
     * Returns the offset from the player's interpolated position to its target; for example,
     * target x 10.0 and interpolated x 8.5 give 1.5. It returns null when the player is not an
     * actor, has no target, or the intro has ended.
     */
    Vec3 desvio(AbstractClientPlayer p, float parcial) {
        if (terminou) return null;
        int id = p.m_19879_();
        for (int i = 0; i < idDoAtor.length; i++) {
            if (idDoAtor[i] != id || alvo[i] == null) continue;
            double[] a = alvo[i];
            double x = Mth.m_14139_(parcial, p.f_19790_, p.m_20185_());
            double y = Mth.m_14139_(parcial, p.f_19791_, p.m_20186_());
            double z = Mth.m_14139_(parcial, p.f_19792_, p.m_20189_());
            return new Vec3(a[0] - x, a[1] - y, a[2] - z);
        }
        return null;
    }

    /**
     * Per-tick driver; it ends the intro at once if the world or the local player is gone.
     */
    void tique() {
        if (terminou) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            encerrar();
            return;
        }
        double agora = linha.tempo(relogio.agora(), inicioMs, abertoPulado);

        agendarCorpos(agora);

        // Each due cue is marked before it runs, so a cue that throws is not retried.
        // CenaLinha.deixa decides whether the cue is still close enough to its time to play.
        for (int i = 0; i < deixas.size(); i++) {
            if (feitas.get(i)) continue;
            Deixa d = deixas.get(i);
            if (agora < d.t()) continue;
            feitas.set(i);
            if (CenaLinha.deixa(d.t(), agora, TOLERANCIA)) {
                try { d.acao().run(); }
                catch (RuntimeException | LinkageError falha) {
                    LogUtils.getLogger().debug("[torneio] deixa: {}", falha.toString());
                }
            }
        }

        // Aura stops 100 ms before aberto; the afterimage window in ecos is narrower still.
        if (geo.duelo && !pulada() && agora < linha.aberto() - 100) aura(agora);
        if (geo.duelo && !pulada()) ecos(agora);
        pulo(mc, agora);

        // Bodies are released at aberto, the camera at lutem, and everything at fim.
        if (agora >= linha.aberto() && !corpoSolto) soltarCorpos();
        if (agora >= linha.lutem() && !cameraSolta) {
            cameraSolta = true;
            FightCamera.release(DONO_CAMERA);
        }
        if (agora >= linha.fim()) encerrar();
    }

    /**
     * Queues the whole choreography for each newly seen actor in clock units of 50 ms. base is the
     * clock value at timeline zero: a clock of 200 at agora 1000 gives base 180, so the step at
     * 260 ms plays at 185.2. Each actor is also scheduled to stop at aberto.
     */
    private void agendarCorpos(double agora) {
        if (corpoSolto || agora >= linha.aberto()) return;
        IntroCoreografia.Passo[] passos = geo.duelo ? IntroCoreografia.DUELO : IntroCoreografia.PARADO;
        float base = FightClock.now() - (float) (agora / 50.0);
        for (int i = 0; i < fichas.size(); i++) {
            var e = entidade(i);
            if (e == null || !agendados.add(e.m_19879_())) continue;
            int lado = geo.lado[i];
            for (IntroCoreografia.Passo ps : passos) {
                try {
                    FightAnimator.play(e.m_19879_(), DONO, PRIO_CORPO, base + ps.ms() / 50.0f,
                        FightAnimator.clip(ps.clipeDo(lado), ps.laco(), ps.transicao()));
                } catch (RuntimeException | LinkageError falha) {
                    LogUtils.getLogger().debug("[torneio] clipe {}: {}", ps.clipe(), falha.toString());
                }
            }
            FightAnimator.stop(e.m_19879_(), DONO, base + IntroCoreografia.fim(linha) / 50.0f);
        }
    }

    /**
     * Sets corpoSolto, so agendarCorpos queues nothing more, then releases this intro's animations
     * and restores culling flags.
     */
    private void soltarCorpos() {
        corpoSolto = true;
        try { FightAnimator.release(DONO); } catch (RuntimeException | LinkageError ignorada) {}
        restaurarRecorte();
    }

    private void restaurarRecorte() {
        if (culling.isEmpty()) return;
        culling.forEach((e, antes) -> e.f_19811_ = antes);
        culling.clear();
    }

    /**
     * Applies the same intensity to every actor, coloured by corAura; values at or below 0.01 are
     * not sent.
     */
    private void aura(double agora) {
        float k = IntroCoreografia.intensidadeAura(agora);
        for (int i = 0; i < fichas.size(); i++) {
            var e = entidade(i);
            if (e == null) continue;
            int rgb = corAura(i);
            try {
                if (k > 0.01f) {
                    AuraSilhuetaApi.definir(e.m_19879_(), String.format("forma#%06X", rgb), k, 0f, "envelope");
                }
            } catch (RuntimeException | LinkageError ignorada) {}
        }
    }

    /**
     * Uses the actor's own aura colour when it is non-negative, otherwise the side colour. The
     * index is clamped into geo.lado, so an out-of-range i still gets a colour.
     */
    int corAura(int i) {
        IntroDados.Ficha f = ficha(i);
        if (f != null && f.aura() >= 0) return f.aura() & 0xFFFFFF;
        return CenaNbt.corDoLado(geo.lado[Math.max(0, Math.min(geo.lado.length - 1, i))]) & 0xFFFFFF;
    }

    /**
     * Spawns afterimages between 440 and 1280 ms, at most once per 45 ms; ultimoEco starts at -1,
     * so the first eligible tick spawns. Each copy shows the DUELO step active at that time,
     * advanced by its elapsed clock units: at 500 ms, the step starting at 260 is shown 4.8 units
     * in.
     */
    private void ecos(double agora) {
        if (agora < 440) return;
        if (agora > 1280) return;
        if (agora - ultimoEco < 45) return;
        ultimoEco = agora;
        float at = FightClock.now();
        for (int i = 0; i < fichas.size(); i++) {
            double[] p = geo.posicao(i, linha, agora, false);
            if (p == null) continue;
            IntroCoreografia.Passo ps = IntroCoreografia.em(IntroCoreografia.DUELO, agora);
            if (ps == null) continue;
            try {
                FightAfterimages.spawn(new FightAfterimages.Echo(at, new Vec3(p[0], p[1], p[2]),
                    geo.yaw[i], ps.clipeDo(geo.lado[i]), (agora - ps.ms()) / 50.0,
                    corAura(i), 0.34f, 5.0f, 1.0f, -1));
            } catch (RuntimeException | LinkageError falha) {}
        }
    }

    /**
     * Sends a skip request on the key's press edge, only once and only for fighters. It also needs
     * that no skip has happened, that the timeline allows it, and that mc.f_91080_ is null.
     * shiftAntes is updated every tick either way.
     */
    private void pulo(Minecraft mc, double agora) {
        boolean shift = KeyBinds.isPhysicallyDown(mc.f_91066_.f_92090_);
        if (shift && !shiftAntes && !pedi && souLutador && !pulada() && linha.podePular(agora)) {
            if (mc.f_91080_ == null) {
                pedi = true;
                TorneioClienteEstado.enviar((byte) 5, dados.torneioId(), partida.toString());
            }
        }
        shiftAntes = shift;
    }

    /**
     * Duel intros add dash sounds at 400 ms and the clash at 1400 ms. Each dash sound plays at one
     * actor's start position, the first at pitch 1.0 and the others at 1.07. Every intro then gets
     * the card sound and the 3-2-1 and lutem calls at timeline marks.
     */
    private void montarDeixas() {
        if (geo.duelo) {
            deixas.add(new Deixa(400.0, () -> {
                for (int i = 0; i < fichas.size(); i++) {
                    double[] p = geo.inicio[i];
                    somDmz("champions_dash_comet", p, 0.85f, i == 0 ? 1.00f : 1.07f);
                }
            }));
            deixas.add(new Deixa(1400.0, this::choque));
        }
        deixas.add(new Deixa(linha.cartao(),
            () -> TorneioSons.tocar(dados.versus() ? "torneio_vs" : "torneio_round")));
        deixas.add(new Deixa(linha.inicioNumero(3), () -> TorneioSons.tocar("torneio_contagem_3")));
        deixas.add(new Deixa(linha.inicioNumero(2), () -> TorneioSons.tocar("torneio_contagem_2")));
        deixas.add(new Deixa(linha.inicioNumero(1), () -> TorneioSons.tocar("torneio_contagem_1")));
        deixas.add(new Deixa(linha.lutem(), () -> TorneioSons.tocar("torneio_lutem")));
    }

    /**
     * Spawns the impact effect and sound at the meeting point, with the effect aimed along u
     * flattened to the horizontal.
     */
    private void choque() {
        Vec3 e = new Vec3(geo.e[0], geo.e[1], geo.e[2]);
        try {
            FightEffects.spawn(FightClock.now(), FightEffects.FxSet.of("dash_clash_fx"),
                "dash_clash_fx.impact", 8f, 1.25, FightEffects.fixed(e, new Vec3(geo.u[0], 0, geo.u[2])));
        } catch (RuntimeException | LinkageError falha) {}
        somDmz("champions_ground_impact", geo.e, 1.0f, 0.95f);
    }

    /**
     * Plays a mod sound one block above p; it does nothing if the sound id is not registered.
     */
    static void somDmz(String id, double[] p, float volume, float pitch) {
        try {
            Minecraft mc = Minecraft.m_91087_();
            ResourceLocation rl = new ResourceLocation("dragonminez", id);
            if (mc.m_91106_().m_120384_(rl) == null) return;
            mc.m_91106_().m_120367_(new SimpleSoundInstance(
                SoundEvent.m_262824_(rl),
                SoundSource.PLAYERS,
                volume, pitch, RandomSource.m_216327_(),
                p[0], p[1] + 1.0, p[2]));
        } catch (RuntimeException ignorada) {
        }
    }

    /**
     * Builds the camera plan for the current t. The aspect ratio falls back to 16:9 while the
     * window height is 0, and the lens comes from two client option values. A null plan from
     * IntroPlanos hands the view back and zeroes rolo.
     */
    private FightCamera.Plan plano(float agora, float parcial) {
        if (terminou || cameraSolta) return null;
        Minecraft mc = Minecraft.m_91087_();
        double aspecto = mc.m_91268_().m_85442_() > 0
            ? (double) mc.m_91268_().m_85441_() / mc.m_91268_().m_85442_() : 16.0 / 9.0;
        IntroPlanos.Lente lente = new IntroPlanos.Lente((int) mc.f_91066_.m_231837_().m_231551_(),
            mc.f_91066_.m_231925_().m_231551_(), aspecto);
        IntroPlanos.Plano p = IntroPlanos.plano(geo, linha, t, pulada(), lente, olhos, dados.camera(),
            FightCamera.reducedMotion());
        if (p == null) {
            rolo = 0f;
            return null;
        }
        rolo = (float) p.rolo();
        corte++;
        return new FightCamera.Plan(new Vec3(p.olho()[0], p.olho()[1], p.olho()[2]),
            new Vec3(p.foco()[0], p.foco()[1], p.foco()[2]), (float) p.fov(), corte, 1.0f, (float) p.tremor());
    }

    /**
     * Ray-tests 10 blocks each way along s and picks -1 only when that side is more than 0.5 block
     * freer: 4.0 against 4.6 gives -1, while 4.0 against 4.3 keeps 1. With no level it returns 1.
     */
    private static double ladoLivre(ClientLevel level, IntroGeo geo) {
        if (level == null) return 1;
        double mais = livre(level, geo, 1);
        double menos = livre(level, geo, -1);
        return menos > mais + 0.5 ? -1 : 1;
    }

    /**
     * Returns the distance from 1.4 above the meeting point to the first colliding block on a ray
     * rising 0.8 over its 10-block run, or 10.0 on a miss or an error.
     */
    private static double livre(ClientLevel level, IntroGeo geo, double sinal) {
        Minecraft mc = Minecraft.m_91087_();
        Vec3 de = new Vec3(geo.e[0], geo.e[1] + 1.4, geo.e[2]);
        Vec3 para = de.m_82520_(geo.s[0] * sinal * 10.0, 0.8, geo.s[2] * sinal * 10.0);
        try {
            BlockHitResult hit = level.m_45547_(new ClipContext(de, para, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.f_91074_));
            return hit.m_6662_() == HitResult.Type.MISS ? 10.0 : hit.m_82450_().m_82554_(de);
        } catch (RuntimeException e) {
            return 10.0;
        }
    }

    /**
     * Applies the server's skip state: who requested it, the total (at least 1), and whether the
     * local player is among the requesters. On the first "pulou", cues before aberto are marked
     * done, animations are released and aura silhouettes are dropped.
     */
    void pulo(CompoundTag t) {
        relogio.conferir();
        List<UUID> quem = CenaNbt.uuids(t, "pedidos");
        pedidos = quem.size();
        total = Math.max(1, t.m_128451_("total"));
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && quem.contains(mc.f_91074_.m_20148_())) pedi = true;
        if (t.m_128471_("pulou") && abertoPulado == 0) {
            abertoPulado = Math.max(1, t.m_128454_("abertoMs"));
            for (int i = 0; i < deixas.size(); i++) {
                if (deixas.get(i).t() < linha.aberto()) feitas.set(i);
            }
            soltarCorpos();
            for (int i = 0; i < fichas.size(); i++) {
                var e = entidade(i);
                if (e != null) AuraSilhuetaApi.soltar(e.m_19879_());
            }
        }
    }

    /**
     * Jumps to the fight start unless it is less than 120 ms away. The missing time, rounded up,
     * is taken from abertoPulado after a skip and from inicioMs otherwise; with lutem at 5000 and
     * agora at 3200, inicioMs drops by 1800. Cues before lutem are then marked done.
     */
    void lutem() {
        double agora = linha.tempo(relogio.agora(), inicioMs, abertoPulado);
        if (agora >= linha.lutem() - 120) return;
        // Shift the timeline forward so that "lutem" happens now.
        double falta = linha.lutem() - agora;
        if (abertoPulado > 0) abertoPulado -= (long) Math.ceil(falta);
        else inicioMs -= (long) Math.ceil(falta);
        for (int i = 0; i < deixas.size(); i++) {
            if (deixas.get(i).t() < linha.lutem()) feitas.set(i);
        }
        soltarCorpos();
    }

    /**
     * Each release is wrapped separately, so one failing owner does not leave the others
     * registered.
     */
    void encerrar() {
        if (terminou) return;
        terminou = true;
        try { FightCamera.release(DONO_CAMERA); } catch (RuntimeException | LinkageError ignorada) {}
        try { FightScreen.release(DONO); } catch (RuntimeException | LinkageError ignorada) {}
        try { FightAnimator.release(DONO); } catch (RuntimeException | LinkageError ignorada) {}
        restaurarRecorte();
        if (sombraDesligada) {
            try { Minecraft.m_91087_().m_91290_().m_114468_(true); }
            catch (RuntimeException ignorada) {}
            sombraDesligada = false;
        }
        Arrays.fill(alvo, null);
    }

    /**
     * A cue: its timeline time in ms and the action to run.
     */
    private record Deixa(double t, Runnable acao) {}
}
