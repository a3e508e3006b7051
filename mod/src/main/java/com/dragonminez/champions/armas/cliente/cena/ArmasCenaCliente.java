package com.dragonminez.champions.armas.cliente.cena;

import com.dragonminez.champions.armas.cliente.ArmasCamera;
import com.dragonminez.champions.armas.cliente.ArmasCorpo;
import com.dragonminez.champions.armas.cliente.ArmasCtx;
import com.dragonminez.champions.armas.cliente.ArmasEv;
import com.dragonminez.champions.armas.cliente.fx.FxAfx;
import com.dragonminez.champions.armas.cliente.fx.FxPonte;
import com.dragonminez.champions.armas.dados.DadosArmas;
import com.dragonminez.champions.armas.logica.Cena;
import com.dragonminez.champions.armas.logica.Lutador;
import com.dragonminez.champions.fight.FightSceneS2C;
import com.dragonminez.champions.fight.client.FightAfterimages;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightBodies;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightScreen;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/// A cena 13 no cliente: anima atacante e vítima pelos quadros compilados do estilo,
/// dispara os eventos da linha do tempo (som, FX, tela, câmera), dirige a câmera do
/// jogador local que participa e desenha a moldura de cinema.
///
/// A sessão pode nascer prevista no cliente ([ArmasCenaCliente#previsto]); o BEGIN do
/// servidor que bate com ela só a confirma ([ArmasCenaCliente.Sessao#servidor]).
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ArmasCenaCliente {

    private ArmasCenaCliente() {}

    private static final Logger LOG = LogUtils.getLogger();
    /// Prioridade das camadas de animação e câmera da cena.
    public static final int PRIORIDADE = 45;

    /// Cor por estilo do eco de virada.
    private static final int ECO_RELAMPAGO = 0xFFF0B0;
    private static final int ECO_IAI = 0xDFE8FF;
    private static final int ECO = 0x5AA8FF;

    /// Coordenada-da-cena → mundo (com as âncoras de UM ataque).
    public interface Conversor {
        void paraMundo(double u, double y, double v, double[] out, int off);
    }

    /**
     * One attack on the client, stored in SESSOES under the attacker id. The scene clock is in
     * milliseconds, and session ticks come from FightClock.
     */
    static final class Sessao implements Conversor, RelogioCena.Ouvinte {

        final int atk, vit;
        final CenaDados c;
        final RelogioCena rel;

        // Âncoras de UM ataque.
        final double ox, oy, oz, yaw;   // origem e yaw da cena no mundo
        final double cenaDx, cenaDz;    // deriva entre a posição real do atacante e o início do caminho
        final float at;                 // tick em que começou
        final boolean participa;        // o jogador LOCAL é atk/vit DESTA cena
        final boolean previsto;         // a sessão nasceu prevista no cliente
        boolean servidor;               // o servidor confirmou a sessão
        boolean solto;                  // a vítima já foi solta
        boolean saltou;                 // houve salto neste passo
        /**
         * Set only while a jump is waiting for the render frame to reach it.
         */
        double saltoT = Double.NaN;     // tempo de cena do salto pendente
        float fim = Float.NaN;          // tick do fim (NaN = viva)
        boolean cancelada;
        double tAnt, tAtual, ritmoPedido = 1.0;

        /// Tick do relógio de luta no último passo (o eco do salto nasce nele).
        float tick;

        final double[] Q = new double[7];   // scratch: pose no espaço da cena
        final double[] P = new double[7];   // scratch: pose no mundo (posição + yaw)

        Sessao(int atk, int vit, CenaDados c, double[] paradas, double ox, double oy, double oz,
               double yaw, double cenaDx, double cenaDz, float at, boolean participa, boolean previsto) {
            this.atk = atk; this.vit = vit; this.c = c; this.rel = new RelogioCena(c, paradas);
            this.ox = ox; this.oy = oy; this.oz = oz; this.yaw = yaw;
            this.cenaDx = cenaDx; this.cenaDz = cenaDz;
            this.at = at; this.participa = participa; this.previsto = previsto;
        }

        @Override
        public void paraMundo(double u, double y, double v, double[] out, int off) {
            QuadroCena.paraMundo(ox, oy, oz, yaw, u, y, v, out, off);
        }

        /// Pose do atacante no mundo no tempo `t`; a deriva de origem some pela curva até
        /// `c.origemAte`.
        void atkEm(double t, double[] out) {
            QuadroCena.caminhoEm(c.atk, c.atkN, t, c.saltos, Q);
            double k = c.origemAte > 0 ? 1.0 - QuadroCena.curva(2, t / c.origemAte) : 0;
            QuadroCena.paraMundo(ox, oy, oz, yaw,
                Q[0] + cenaDx * k, Q[1], Q[2] + cenaDz * k, out, 0);
            out[3] = QuadroCena.yawParaMundo(yaw, Q[3]);
        }
        void vitEm(double t, double[] out) {
            QuadroCena.caminhoEm(c.vit, c.vitN, Math.min(t, c.solta), null, Q);
            QuadroCena.paraMundo(ox, oy, oz, yaw, Q[0], Q[1], Q[2], out, 0);
            out[3] = QuadroCena.yawParaMundo(yaw, Q[3]);
        }

        /// Tempo da cena interpolado para o quadro de render.
        double agora(float parcial) { return tAnt + (tAtual - tAnt) * parcial; }

        /// Eventos da linha do tempo → som/FX/tela/câmera.
        @Override
        public void evento(int i) { ArmasCenaCliente.disparar(this, c.eventos[i]); }

        /// Salto do atacante: marca o tempo do salto e deixa um eco da pose de pouco antes.
        @Override
        public void salto(int k) {
            // Saltou is set even when k has no entry in c.saltos, so passo still teleports the
            // attacker; only the echo and the pending jump time are skipped.
            saltou = true;
            if (k >= c.saltos.length) return;
            saltoT = c.saltos[k];
            // The echo shows the pose 50 ms (one tick) before the jump, clamped at scene time 0.
            double t = Math.max(0, c.saltos[k] - 50);
            atkEm(t, P);
            Entity a = nivel() == null ? null : nivel().m_6815_(atk);
            // Echo scale is relative to a 1.8-block-tall body, with a floor of 0.6. A 0.9-tall
            // entity gives 0.5, which is raised to 0.6.
            float s = a instanceof LivingEntity l ? Math.max(0.6f, l.m_20206_() / 1.8f) : 1.0f;
            int cor = "relampago".equals(c.estilo) ? ECO_RELAMPAGO
                : "iai".equals(c.estilo) ? ECO_IAI : ECO;
            if (c.atkClipe != null) FightAfterimages.spawn(new FightAfterimages.Echo(
                tick, new Vec3(P[0], P[1], P[2]), (float) P[3], c.atkClipe, t / 50.0,
                cor, 0.55f, 10f, s, vit));
        }

        @Override
        public void soltura() { ArmasCenaCliente.soltar(this); }
    }

    // ── estado ────────────────────────────────────────────────────────────────

    private static final Int2ObjectOpenHashMap<Sessao> SESSOES = new Int2ObjectOpenHashMap<>();
    private static final Map<String, CenaDados> COMPILADAS = new HashMap<>();
    private static DadosArmas dadosCompilados;
    /// A moldura da cena 13 — exposta ao [FightScreen] por [#tela()].
    private static final Tela TELA = new Tela();

    private static ClientLevel nivel() { return Minecraft.m_91087_().f_91073_; }
    /**
     * The session keyed by `entidade` as attacker wins. Otherwise the first live session that
     * still holds it as an unreleased victim is returned.
     */
    private static Sessao ativa(int entidade) {
        Sessao s = SESSOES.get(entidade);
        if (s != null && Float.isNaN(s.fim)) return s;
        for (Sessao x : SESSOES.values())
            if (x.vit == entidade && Float.isNaN(x.fim) && !x.solto) return x;
        return null;
    }

    // ── API pública ───────────────────────────────────────────────────────────

    /// Tick animado da cena de `atk`; -1 se `atk` não está em cena 13.
    public static double tickCena(int atk) {
        Sessao s = SESSOES.get(atk);
        // Scene time is in milliseconds; dividing by 50 gives ticks.
        return s == null || !Float.isNaN(s.fim) ? -1
            : s.agora(Minecraft.m_91087_().m_91296_()) / 50.0;
    }

    /// Scratch da lâmina interpolada: [startX,Y,Z,endX,Y,Z] (cena).
    private static final double[] LC = new double[6];

    /// A lâmina do quadro atual da cena, no mundo. false = sem cena viva ou sem lâmina.
    public static boolean laminaMundo(int atk, double[] out) {
        Sessao s = SESSOES.get(atk);
        if (s == null || !Float.isNaN(s.fim)) return false;
        if (!QuadroCena.lamina(s.c, s.agora(Minecraft.m_91087_().m_91296_()), LC))
            return false;
        s.paraMundo(LC[0], LC[1], LC[2], out, 0);
        s.paraMundo(LC[3], LC[4], LC[5], out, 3);
        return true;
    }

    /// O estilo em cena 13 agora (null se não há).
    public static String estiloDe(int atk) {
        Sessao s = SESSOES.get(atk);
        return s != null && Float.isNaN(s.fim) ? s.c.estilo : null;
    }

    /// O clipe do atacante em cena (null se não há).
    public static String clipeDe(int atk) {
        Sessao s = SESSOES.get(atk);
        return s != null && Float.isNaN(s.fim) ? s.c.atkClipe : null;
    }

    /// `atk` está em cena 13, como atacante ou como vítima ainda presa.
    public static boolean emCena(int atk) { return ativa(atk) != null; }

    /// O jogador LOCAL está na cena de `atk`.
    public static boolean participaLocal(int atk) {
        Sessao s = SESSOES.get(atk);
        return s != null && s.participa;
    }

    /// Pacote de cena vindo do servidor.
    public static void aceitar(FightSceneS2C p) {
        try {
            float at = FightClock.tick();
            // Event 0 begins or confirms, 1 syncs to a server event index, 2 releases the victim,
            // 3 ends and 4 cancels. Other codes are ignored.
            switch (p.event()) {
                case 0 -> abrir(p, at);
                case 1 -> doServidor(p);
                case 2 -> {
                    Sessao s = SESSOES.get(p.a());
                    if (s != null && !s.solto) soltar(s);
                }
                case 3 -> fim(p.a(), at, false);
                case 4 -> fim(p.a(), at, true);
                default -> { }
            }
        } catch (RuntimeException e) {
            FxPonte.falhou("cena13", e);
        }
    }

    private static CenaDados compilada(String estilo) {
        DadosArmas d = ArmasCtx.get().dados();
        if (d == null || estilo == null) return null;
        // The cache is keyed on the DadosArmas instance, so any new instance drops every compiled
        // scene.
        if (d != dadosCompilados) { COMPILADAS.clear(); dadosCompilados = d; }
        CenaDados c = COMPILADAS.get(estilo);
        if (c == null) {
            var j = d.cena(estilo);
            if (j == null) return null;
            c = CenaDados.compilar(estilo, j);
            COMPILADAS.put(estilo, c);
        }
        return c;
    }

    /// Marcos do relógio lidos do objeto "paradas" dos estilos; os que faltam ficam no padrão.
    private static double[] paradas() {
        DadosArmas d = ArmasCtx.get().dados();
        double[] p = RelogioCena.paradasPadrao();
        if (d == null || d.estilos == null || !d.estilos.has("paradas")
            || !d.estilos.get("paradas").isJsonObject()) return p;
        JsonObject o = d.estilos.getAsJsonObject("paradas");
        // Names missing from "paradas" keep their defaults. A present but non-numeric value
        // throws, and the callers' RuntimeException handlers catch it.
        for (int i = 0; i < CenaDados.PARADA_NOMES.length; i++)
            if (o.has(CenaDados.PARADA_NOMES[i]))
                p[i] = o.get(CenaDados.PARADA_NOMES[i]).getAsDouble();
        return p;
    }

    private static void abrir(FightSceneS2C p, float at) {
        DadosArmas d = ArmasCtx.get().dados();
        List<String> ids = d == null ? List.of() : d.estilosIds();
        String estilo = p.value() >= 0 && p.value() < ids.size() ? ids.get(p.value()) : null;
        CenaDados c = compilada(estilo);
        if (c == null) {
            LOG.warn("[armas] cena 13 sem dados para o estilo {}", p.value());
            return;
        }
        var o = p.pos();
        // Uma sessão prevista do mesmo golpe (mesma origem, yaw e dados) só é confirmada;
        // qualquer divergência reconstrói a sessão.
        Sessao velha = SESSOES.get(p.a());
        // Only an unconfirmed, still-live prediction less than 40 ticks old can be confirmed.
        // Anything older, or already confirmed, is rebuilt.
        if (velha != null && velha.previsto && !velha.servidor && Float.isNaN(velha.fim)
            && at - velha.at < 40) {
            double dx = velha.ox - o.f_82479_, dz = velha.oz - o.f_82481_;
            // Confirmation needs the origins within 1 block horizontally (squared distance under
            // 1), the yaws within 20, and the same compiled CenaDados object. The last holds only
            // while the data set has not been reloaded.
            if (dx * dx + dz * dz < 1.0
                && Math.abs(QuadroCena.difAng(velha.yaw, p.yaw())) < 20
                && velha.c == c) {
                velha.servidor = true;
                return;
            }
        }
        iniciar(p.a(), p.b(), c, o.f_82479_, o.f_82480_, o.f_82481_, p.yaw(), at, false);
    }

    /// Ergue a cena prevista no cliente, antes da confirmação do servidor, a partir da
    /// âncora de cena do lutador local.
    public static void previsto(ArmasEv e) {
        try {
            Cena C = e.cena;
            ArmasCorpo A = e.corpoDe;
            if (C == null || A == null || !A.local || A.L == null) return;
            // A prediction never replaces a session the attacker already has, whether predicted or
            // from the server.
            if (SESSOES.containsKey(e.de)) return;
            CenaDados c = compilada(C.estilo != null ? C.estilo : C.id);
            if (c == null) return;
            Lutador L = A.L;
            iniciar(e.de, e.para, c, L.cenaOx, L.cenaOy, L.cenaOz,
                L.cenaYaw, FightClock.tick(), true);
        } catch (RuntimeException x) {
            FxPonte.falhou("cena13.previsto", x);
        }
    }

    /// Monta a sessão: encerra a anterior do mesmo atacante, prende os clipes e o rosto dos
    /// dois combatentes, posiciona-os no primeiro quadro e, se o jogador local participa,
    /// assume a câmera e a moldura.
    private static void iniciar(int atk, int vit, CenaDados c, double ox, double oy, double oz,
                                 double yaw, float at, boolean previsto) {
        ClientLevel lv = nivel();
        if (lv == null) return;
        Entity ea = lv.m_6815_(atk), eb = vit >= 0 ? lv.m_6815_(vit) : null;
        // A missing or non-living attacker leaves any older session of the same attacker
        // untouched.
        if (!(ea instanceof LivingEntity a)) return;
        // The previous session is released before the new one is stored, so its animation, face
        // and camera layers cannot linger under the new owner.
        Sessao velha = SESSOES.remove(atk);
        if (velha != null) encerrar(velha, at);
        // Deriva entre onde o atacante está e onde o caminho da cena começa.
        double[] qv = new double[2];
        QuadroCena.paraCena(ox, oz, yaw, a.m_20185_(), a.m_20189_(), qv, 0);
        // The drift is measured against the first point of the attacker path. At t=0 atkEm adds it
        // back, so the attacker starts where it already stands.
        double cenaDx = qv[0] - c.atk[0], cenaDz = qv[1] - c.atk[2];
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        boolean participa = me != null && (me.m_19879_() == atk || me.m_19879_() == vit);
        Sessao s = new Sessao(atk, vit, c, paradas(),
            ox, oy, oz, yaw, cenaDx, cenaDz, at, participa, previsto);
        // A server BEGIN is confirmed on creation; a prediction waits for a matching BEGIN in
        // abrir.
        s.servidor = !previsto;
        s.tick = at;
        SESSOES.put(atk, s);
        FightAnimator.stopFrom(atk, 10, at);
        if (c.atkClipe != null)
            FightAnimator.play(atk, s, 45, at, FightAnimator.hold(c.atkClipe, 0));
        // The end tick at + 100000 just keeps the facing open; fim and soltar remove it
        // explicitly.
        FightAnimator.face(atk, s, 45, at, at + 100000f,
            () -> { s.atkEm(s.agora(Minecraft.m_91087_().m_91296_()), s.P); return (float) s.P[3]; });
        if (eb instanceof LivingEntity b) {
            FightAnimator.stopFrom(vit, 10, at);
            FightAnimator.clearAdditive(vit);
            if (c.vitClipe != null)
                FightAnimator.play(vit, s, 45, at, FightAnimator.hold(c.vitClipe, 1));
            FightAnimator.face(vit, s, 45, at, at + 100000f,
                () -> { s.vitEm(s.agora(Minecraft.m_91087_().m_91296_()), s.P); return (float) s.P[3]; });
            s.vitEm(0, s.P);
            // The victim is teleported to the first frame instead of sliding there.
            colocar(b, s.P, true);
        }
        s.atkEm(0, s.P);
        colocar(a, s.P, false);

        if (participa) {
            FightCamera.direct(s, 45, (now, parcial) -> {
                // A failure inside the camera callback yields no plan for that frame instead of
                // escaping into FightCamera.
                try { return plano(s, now, parcial); }
                catch (RuntimeException e) { return null; }
            });
            TELA.cena = s;
        }
    }

    /// Sincronia do servidor: `value` = índice do evento já alcançado lá; o relógio local
    /// avança até ele.
    private static void doServidor(FightSceneS2C p) {
        Sessao s = SESSOES.get(p.a());
        if (s == null || !Float.isNaN(s.fim)) return;
        int i = p.value();
        // Indices behind the local clock are ignored: the clock only moves forward.
        if (i < 0 || i >= s.c.eventos.length || i < s.rel.ev) return;
        int guarda = 0;
        while (s.rel.ev <= i && !s.rel.fim && guarda++ < 400) s.rel.meio(s);
        s.tAtual = s.rel.cenaT;
    }

    /// Solta a vítima: ela deixa de ser animada e virada pela cena.
    private static void soltar(Sessao s) {
        if (s.solto) return;
        s.solto = true;
        float now = FightClock.tick();
        FightAnimator.stop(s.vit, s, now);
        FightAnimator.unface(s.vit, s, now);
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        // The 0.4 jolt on release reaches the local player only when they take part in this scene.
        if (me != null && s.participa) ArmasCtx.get().trauma(0.4f);
    }

    private static void fim(int atk, float at, boolean cancelada) {
        Sessao s = SESSOES.get(atk);
        if (s == null || !Float.isNaN(s.fim)) return;
        s.fim = at;
        s.cancelada = cancelada;
        FightAnimator.stop(s.atk, s, at);
        FightAnimator.unface(s.atk, s, at);
        // fim marks the session dead but keeps it in SESSOES. aoTick removes it more than 8 ticks
        // later.
        if (!s.solto) {                     // já solta: a vítima não é mais da cena
            FightAnimator.stop(s.vit, s, at);
            FightAnimator.unface(s.vit, s, at);
        }
        // A normal end leaves the camera to fade out in plano; a cancelled one is released at
        // once.
        if (cancelada) FightCamera.release(s);
    }

    private static void encerrar(Sessao s, float at) {
        FightAnimator.release(s);
        FightCamera.release(s);
        if (TELA.cena == s) TELA.cena = null;
    }

    // ── tick: a marcha dos relógios ───────────────────────────────────────────

    @SubscribeEvent
    public static void aoTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel lv = nivel();
        // Losing the level (for example, leaving a world) drops every session.
        if (lv == null) { if (!SESSOES.isEmpty()) limpar(); return; }
        if (SESSOES.isEmpty()) return;
        float agora = FightClock.tick();
        List<Integer> saem = null;
        for (Sessao s : SESSOES.values()) {
            try {
                if (Float.isNaN(s.fim)) passo(s, lv, agora);
                if (!Float.isNaN(s.fim) && agora - s.fim > 8) {
                    if (saem == null) saem = new ArrayList<>();
                    saem.add(s.atk);
                }
            } catch (RuntimeException e) {
                FxPonte.falhou("cena13.tick", e);
                // A step that throws ends its own session as cancelled, so it is removed 8 ticks
                // later like any other.
                s.fim = agora; s.cancelada = true;   // encerra em vez de travar a cena
            }
        }
        // Removal happens after the loop so SESSOES is not modified while being iterated.
        if (saem != null) for (int atk : saem) {
            Sessao s = SESSOES.remove(atk);
            if (s != null) encerrar(s, agora);
        }
    }

    private static void passo(Sessao s, ClientLevel lv, float agora) {
        s.tick = agora;
        // Salto do passo anterior que o render ainda não aplicou.
        boolean devendo = !Double.isNaN(s.saltoT);
        s.saltoT = Double.NaN;
        s.saltou = false;
        s.tAnt = s.tAtual;
        s.rel.tick(s);
        s.tAtual = s.rel.cenaT;
        // O ritmo efetivo do relógio reajusta a velocidade dos dois clipes.
        double ritmo = (s.tAtual - s.tAnt) / 50.0;
        // Clips are re-issued only when the rate moves by more than 0.02, so a steady clock does
        // not restart them every tick.
        if (Math.abs(ritmo - s.ritmoPedido) > 0.02) {
            // Floored at 0.001 so a paused or backwards clock never hands the animator a zero or
            // negative speed.
            float v = (float) Math.max(0.001, ritmo);
            if (s.c.atkClipe != null) FightAnimator.play(s.atk, s, 45, agora,
                FightAnimator.hold(s.c.atkClipe, 0).at((float) (s.tAnt / 50.0)).faster(v));
            if (!s.solto && s.c.vitClipe != null) FightAnimator.play(s.vit, s, 45, agora,
                FightAnimator.hold(s.c.vitClipe, 0).at((float) (Math.min(s.tAnt, s.c.solta) / 50.0)).faster(v));
            s.ritmoPedido = ritmo;
        }
        // Com salto dentro deste passo, o atacante fica logo antes dele e o render aplica o
        // salto no quadro certo (aoQuadro); senão segue o tempo atual.
        if (lv.m_6815_(s.atk) instanceof LivingEntity a) {
            // The jump falls inside this step. Stop 1 ms short of it, but never before tAnt, and
            // leave saltoT set so aoQuadro snaps across it on the matching frame.
            if (s.saltou && s.saltoT > s.tAnt && s.saltoT <= s.tAtual) {
                s.atkEm(Math.max(s.tAnt, s.saltoT - 1.0), s.P);
                colocar(a, s.P, devendo);
            } else {
                // A jump outside this step's window is dropped, and the placement below teleports
                // when one happened.
                s.saltoT = Double.NaN;
                s.atkEm(s.tAtual, s.P);
                colocar(a, s.P, s.saltou || devendo);
            }
        }
        if (!s.solto && lv.m_6815_(s.vit) instanceof LivingEntity b) {
            s.vitEm(s.tAtual, s.P);
            colocar(b, s.P, false);
        }
        // The end is stamped one tick ahead. The session then stays in SESSOES until more than 8
        // ticks past that stamp, which lets the camera and frame fade out.
        if (s.rel.fim && Float.isNaN(s.fim)) fim(s.atk, agora + 1f, false);
    }

    /// Posiciona o corpo na pose `p` (x, y, z, yaw). O jogador local é posto direto; os
    /// demais são interpolados, ou teleportados se `seco` ou se a pose ficou a mais de
    /// 1,5 bloco. `seco` também zera o histórico de posição/rotação do jogador local.
    private static void colocar(LivingEntity e, double[] p, boolean seco) {
        float yaw = (float) p[3];
        if (e == Minecraft.m_91087_().f_91074_) {
            e.m_6034_(p[0], p[1], p[2]);
            e.m_20256_(Vec3.f_82478_);
            e.m_183634_();
            e.m_146922_(yaw);
            e.m_5616_(yaw);
            e.f_20883_ = yaw;
            if (seco) {
                e.f_19854_ = e.f_19790_ = p[0]; e.f_19855_ = e.f_19791_ = p[1]; e.f_19856_ = e.f_19792_ = p[2];
                e.f_19859_ = yaw; e.f_20886_ = yaw; e.f_20884_ = yaw;
            }
            return;
        }
        // 2.25 is 1.5 blocks squared, compared against the squared distance to the current
        // position.
        if (seco || e.m_20182_().m_82531_(p[0], p[1], p[2]) > 2.25) FightBodies.snap(e, new Vec3(p[0], p[1], p[2]), yaw);
        else {
            e.m_6034_(p[0], p[1], p[2]);
            e.m_6453_(p[0], p[1], p[2], yaw, e.m_146909_(), 1, false);
            e.m_146922_(yaw);
            e.f_20883_ = yaw;
            e.f_20885_ = yaw;
        }
    }

    // ── por quadro: aplica o salto pendente assim que o tempo interpolado o alcança ──

    @SubscribeEvent
    public static void aoQuadro(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START || SESSOES.isEmpty()) return;
        ClientLevel lv = nivel();
        if (lv == null) return;
        for (Sessao s : SESSOES.values()) {
            if (Double.isNaN(s.saltoT) || !Float.isNaN(s.fim)
                || s.agora(event.renderTickTime) < s.saltoT) continue;
            // Cleared before the try, so a failing placement is not retried on every frame.
            s.saltoT = Double.NaN;
            try {
                // The pose uses tAtual: the tick already reached past the jump, and the
                // interpolated time has now caught up with it.
                if (!(lv.m_6815_(s.atk) instanceof LivingEntity a)) continue;
                s.atkEm(s.tAtual, s.P);
                colocar(a, s.P, true);
            } catch (RuntimeException e) { FxPonte.falhou("cena13.salto", e); }
        }
    }

    // ── o jogador local em cena não se move pela entrada ──

    @SubscribeEvent
    public static void aoMovimento(MovementInputUpdateEvent event) {
        if (SESSOES.isEmpty()
            || event.getEntity() != Minecraft.m_91087_().f_91074_
            || !ArmasCenaCliente.emCena(event.getEntity().m_19879_())) return;
        Input in = event.getInput();
        in.f_108567_ = 0;
        in.f_108566_ = 0;
        in.f_108572_ = false;
        in.f_108573_ = false;
        in.f_108568_ = in.f_108569_ = in.f_108570_ = in.f_108571_ = false;
    }

    // ── limpeza ───────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void aoSair(ClientPlayerNetworkEvent.LoggingOut event) { limpar(); }

    private static void limpar() {
        for (Sessao s : SESSOES.values()) encerrar(s, 0);
        SESSOES.clear();
        TELA.cena = null;
    }

    // ── eventos da linha do tempo → som / FX / tela / câmera ─────────────────

    private static final double[] W = new double[6];    // scratch no mundo

    private static void disparar(Sessao s, CenaDados.Ev e) {
        ArmasCtx ctx = ArmasCtx.get();
        var j = e.json;
        double t = e.ms / 50.0;
        switch (e.tipo) {
            case "fx" -> fx(s, ctx, e, j, t);
            case "som" -> { if (!e.id.isEmpty()) ctx.som(e.id, (float) num(j, "vol", 1.0),
                (float) num(j, "tom", 1.0), 0, s.ox, s.oy + 1.0, s.oz); }
            case "tela" -> {
                // Duration runs from "t" to "ate", or 6 ticks without "ate", converted to ms with
                // a floor of 120. For example, t=10 and ate=12 gives 100 ms, raised to 120.
                int ms = (int) Math.max(120, ((j.has("ate") ? num(j, "ate", t) : t + 6) - num(j, "t", t)) * 50);
                switch (e.id) {
                    case "dessatura" -> ctx.dessatura(ms);
                    case "clarao" -> ctx.clarao((float) num(j, "forca", 0.6));
                    case "linhas" -> ctx.linhas(1.3f);
                    case "vinheta" -> ctx.vinheta(1.0f);
                    default -> { }
                }
            }
            case "camera" -> {
                // The first key present among tremor, forca and trauma wins. The strength is
                // capped at 1 but has no lower bound.
                double f = j.has("tremor") ? num(j, "tremor", 0.5)
                    : j.has("forca") ? num(j, "forca", 0.5)
                    : j.has("trauma") ? num(j, "trauma", 0.5) : 0.5;
                float forca = (float) Math.min(1.0, f);
                double perto = perto(s);
                ctx.trauma((float) (forca * perto), s.participa);
                if (j.has("ate"))
                    ArmasCamera.tremorAte((float) (forca * perto),
                        (int) Math.max(0, (num(j, "ate", t) - num(j, "t", t)) * 50), s.participa);
                if (j.has("fov")) ctx.socoFov((float) num(j, "fov", 0));
            }
            default -> { }
        }
    }

    /// Peso do tremor pela distância: 1 para quem participa; para os demais cai a zero em
    /// 24 blocos (no máximo 0,5) e é zero com movimento reduzido.
    private static double perto(Sessao s) {
        if (s.participa) return 1.0;
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        if (me == null || FightCamera.reducedMotion()) return 0.0;
        double d = Math.sqrt(me.m_20275_(s.ox, s.oy, s.oz));
        // For example, an onlooker 12 blocks away gets (1 - 12/24) * 0.5 = 0.25.
        return Math.max(0, 1.0 - d / 24.0) * 0.5;
    }

    /// Evento `fx`: os efeitos conhecidos saem aqui, os demais vão para o [FxPonte].
    /// `ponto`, se o evento tem um, é levado da cena ao mundo.
    private static void fx(Sessao s, ArmasCtx ctx, CenaDados.Ev e, JsonObject j, double t) {
        double[] ponto = null;
        if (e.ponto != null) { s.paraMundo(e.ponto[0], e.ponto[1], e.ponto[2], W, 0); ponto = new double[]{W[0], W[1], W[2]}; }
        double vx, vy, vz, ax, ay, az;
        s.vitEm(s.rel.cenaT, s.Q);
        // The victim position is copied out of Q before atkEm runs, because atkEm reuses Q as its
        // own scratch.
        vx = s.Q[0]; vy = s.Q[1]; vz = s.Q[2];
        s.atkEm(s.rel.cenaT, s.P);
        ax = s.P[0]; ay = s.P[1]; az = s.P[2];
        switch (e.id) {
            case "faisca", "faiscas" -> {
                if (!lamina(s, W)) break;
                // Sparks start at the blade tip and take the hilt-to-tip direction.
                FxAfx.faiscas(W[3], W[4], W[5], 18, 7, W[3] - W[0], W[4] - W[1], W[5] - W[2], 0.8, 0);
            }
            case "clarao" -> FxAfx.clarao(vx, vy + 1.1, vz, 220, 0.4, 2.4, 0xFFFFFF, 1.0);
            case "anel" -> FxAfx.anel(vx, vy + 1.1, vz, 0xFFE6B0, 300, 2.2);
            case "onda", "chao" -> {
                double cx = ponto != null ? ponto[0] : vx, cz = ponto != null ? ponto[2] : vz;
                // The wave sits at the scene origin height; only x and z follow the point or the
                // victim.
                FxAfx.onda(cx, s.oy, cz, num(j, "raio", 2.2), j.has("forte") && j.get("forte").getAsBoolean());
            }
            case "corte" -> {
                if (!lamina(s, W)) break;
                FxAfx.marcaCorte(vx, vy + 1.1, vz, W[3] - W[0], W[4] - W[1], W[5] - W[2], 2.0, 0xFFFFFF);
            }
            case "linhas" -> ctx.linhas(1.2f);
            // The trail runs from the attacker pose one tick (50 ms) earlier to the current one.
            case "salto" -> { s.atkEm(Math.max(0, s.rel.cenaT - 50), s.Q); FxAfx.salto(s.Q[0], s.Q[1] + 1.0, s.Q[2], ax, ay + 1.0, az); }
            default -> FxPonte.fxCena(e.id, j, s.atk, ponto, s.oy, ax, ay, az, t, s);
        }
    }

    /// A lâmina no tempo atual do relógio, no mundo (cabo em out[0..2], ponta em out[3..5]).
    private static boolean lamina(Sessao s, double[] out) {
        // Reads the blade at the clock time rel.cenaT, not the render-interpolated time used by
        // laminaMundo.
        if (!QuadroCena.lamina(s.c, s.rel.cenaT, s.Q)) return false;
        double gx = s.Q[0], gy = s.Q[1], gz = s.Q[2], px = s.Q[3], py = s.Q[4], pz = s.Q[5];
        s.paraMundo(gx, gy, gz, out, 0);
        s.paraMundo(px, py, pz, out, 3);
        return true;
    }

    private static double num(JsonObject j, String k, double p) {
        return j != null && j.has(k) && j.get(k).isJsonPrimitive() ? j.get(k).getAsDouble() : p;
    }

    // ── a câmera da cena ─────────────────────────────────────────────────────

    /// Scratch do plano: câmera da cena (posição, alvo, fov) e os mesmos pontos no mundo.
    private static final double[] CAM = new double[7];
    private static final double[] CW = new double[6];

    private static FightCamera.Plan plano(Sessao s, float now, float parcial) {
        // U is ticks since the session began; fim is ticks since it ended, or NaN while live.
        double u = now - s.at;
        float fim = Float.isNaN(s.fim) ? Float.NaN : now - s.fim;
        // No plan before the start, after a cancellation, or more than 6 ticks after the end.
        if (u < 0 || s.cancelada || (!Float.isNaN(fim) && fim > 6)) return null;
        double t = s.agora(parcial) / 50.0;
        if (!QuadroCena.camera(s.c, t, CAM)) return null;
        s.paraMundo(CAM[0], CAM[1], CAM[2], CW, 0);
        s.paraMundo(CAM[3], CAM[4], CAM[5], CW, 3);
        // Peso do plano: entra suave nos 3 primeiros ticks e sai suave nos 6 após o fim.
        float peso = u < 3 ? FightScreen.smooth((float) u / 3f)
            : !Float.isNaN(fim) ? 1 - FightScreen.smooth(fim / 6f) : 1f;
        // O fov da cena vira um fator sobre o fov do jogador.
        double fovJogador = Math.max(30, Minecraft.m_91087_().f_91066_.m_231837_().m_231551_());
        return new FightCamera.Plan(
            new Vec3(CW[0], CW[1], CW[2]),
            new Vec3(CW[3], CW[4], CW[5]),
            (float) (CAM[6] / fovJogador), QuadroCena.corte(s.c, t) + 1, peso, 0f);
    }

    /// O jogador local está numa cena viva e não cancelada.
    public static boolean emCenaLocal() {
        Sessao s = TELA.cena;
        return s != null && Float.isNaN(s.fim) && !s.cancelada;
    }

    // ── a moldura de cinema ──────────────────────────────────────────────────

    /// A moldura da cena: barras e vinheta que sobem com a cena, assumem a tela quando a
    /// faixa passa de 0,65 e descem depois do fim.
    public static FightScreen.Painter tela() { return TELA; }

    static final class Tela implements FightScreen.Painter {
        Sessao cena;

        private float faixa(float now) {
            Sessao s = cena;
            if (s == null) return 0;
            float u = now - s.at;
            float saida = !Float.isNaN(s.fim) ? now - s.fim : -1f;
            if (saida > 8) { cena = null; return 0f; }
            // Rises over ticks -2 to 3 from the start and falls over 8 ticks after the end. Past 8
            // the frame also lets go of the session.
            return FightScreen.smooth((u + 2f) / 5f)
                * (saida < 0 ? 1f : 1f - FightScreen.smooth(saida / 8f));
        }

        @Override public boolean active(float now) { return cena != null && faixa(now) > 0.001f; }

        @Override public boolean takesOver(float now) {
            // Only a live session takes over the screen; a fading one just paints.
            return cena != null && Float.isNaN(cena.fim) && faixa(now) > 0.65f;
        }

        @Override
        public void paint(GuiGraphics g, float now, int w, int h) {
            float f = faixa(now);
            if (f <= 0.001f) return;
            // Bars are 8.5% of screen height each at full strength. On a 480-pixel-tall screen
            // that is about 41 pixels.
            float hb = h * 0.085f * f;
            FightScreen.rect(g, 0, 0, w, hb, FightScreen.argb(0.92f, 0x05070A));
            FightScreen.rect(g, 0, h - hb, w, h, FightScreen.argb(0.92f, 0x05070A));
            if (FightScreen.effects()) FightScreen.vignette(g, w, h, 0.35f * f);
        }
    }
}
