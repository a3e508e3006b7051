package com.dragonminez.champions.herdeiro.cliente;

import com.dbchampions.core.api.model.FloatingText;
import com.dbchampions.core.api.model.FloatingTextImpactOptions;
import com.dbchampions.core.api.model.FloatingTextPresentation;
import com.dbchampions.core.client.ui.CoreFlash;
import com.dbchampions.core.client.visual.FloatingTextRenderer;
import com.dbchampions.core.network.FloatingTextPacket;
import com.dragonminez.champions.bosses.cliente.BossesCliente;
import com.dragonminez.champions.bosses.cliente.fx.mundo.MundoFxRender;
import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.herdeiro.HerdeiroEvento;
import com.dragonminez.champions.herdeiro.HerdeiroNumeros;
import com.dragonminez.champions.herdeiro.cliente.fx.HerdeiroCena;
import com.dragonminez.champions.herdeiro.cliente.fx.HerdeiroCenas;
import com.dragonminez.champions.npc.falas.cliente.EnsinamentosDoMestre;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.common.config.ConfigManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CLIENTE - onde os avisos do Herdeiro viram som, texto, camera e efeito de tela.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class HerdeiroCliente {

    private HerdeiroCliente() {}

    /**
     * The type under which receber is registered with BossesCliente during setup, so only avisos
     * sent with this type reach this class.
     */
    public static final int TIPO = 42;
    /** Teto de animacoes vivas ao mesmo tempo. Passar disto derruba a mais velha. */
    public static final int MAX_VIVOS = 48;

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Herdeiro");

    /** Uma animacao viva, com os cursores do proximo som e do proximo texto a tocar. */
    static final class Vivo {
        final HerdeiroEvento ev; final HerdeiroCena cena; final String chave;
        final double dur; final List<HerdeiroCena.Som> sons; final List<HerdeiroCena.Texto> textos;
        int proxSom; int proxTexto;
        Vivo(HerdeiroEvento ev, HerdeiroCena cena, String chave, double dur,
             List<HerdeiroCena.Som> sons, List<HerdeiroCena.Texto> textos) {
            this.ev = ev; this.cena = cena; this.chave = chave; this.dur = dur;
            this.sons = sons; this.textos = textos;
        }
    }

    /**
     * Order has no meaning here: maisVelho searches by start time, and each draw loop walks the
     * whole list.
     */
    static final List<Vivo> VIVOS = new ArrayList<>();
    /** Classes de cena ja desligadas na sessao: falham uma vez, entram no log uma vez. */
    private static final Set<String> CENAS_DESLIGADAS = new HashSet<>();

    /** Estado do HUD do Herdeiro: recebe os avisos, limpa junto de VIVOS. */
    public static final HerdeiroHudEstado HUD = new HerdeiroHudEstado();

    /** Ultimo estado recebido. Null antes do primeiro h_estado. */
    static HerdeiroModelo modelo;

    private static boolean registrado;
    private static boolean semCore;
    private static Object nivelVisto; // ultimo mundo visto no tique, para notar a troca de mundo

    static void receber(String dados) {
        // Uma excecao aqui nao pode derrubar o cliente: o aviso e ignorado e registrado.
        try {
            long agora = System.currentTimeMillis();
            HerdeiroEvento ev = HerdeiroEvento.ler(dados, agora);
            if (ev == null) {
                // When the aviso cannot be read as an event but still mentions h_estado, it is
                // offered to estado as a raw state, which returns quietly if that also fails.
                if (dados != null && dados.contains("h_estado")) estado(dados, agora);
                return;
            }
            switch (ev.fx) {
                case "h_estado" -> { estado(dados, agora); return; }
                case "h_liberou" -> { liberou(ev, agora); return; }
                default -> {}
            }
            Minecraft mc = Minecraft.m_91087_();
            // Integer.MIN_VALUE stands for "no player yet"; ent() treats the same value as no
            // entity, so the HUD and contexts never match it to a real id.
            int euId = mc.f_91074_ == null ? Integer.MIN_VALUE : mc.f_91074_.m_19879_();
            HUD.receber(ev, euId, agora);
            HerdeiroCorpos.evento(ev);
            // Um aviso que encerra um estado derruba a animacao viva desse estado,
            // mesmo quando este cliente nao conhece a cena do aviso.
            String morreu = HerdeiroEstados.encerra(ev);
            // This runs before the scene lookup on purpose: an end-of-state aviso for a disabled
            // or unknown scene must still clear its animation.
            if (morreu != null) VIVOS.removeIf(v -> morreu.equals(v.chave));
            // Sem cena para este fx: o aviso passa em branco.
            HerdeiroCena cena = cena(ev.fx);
            if (cena == null) return;
            String chaveEstado;
            double duracao;
            List<HerdeiroCena.Som> sons;
            List<HerdeiroCena.Texto> textos;
            try {
                chaveEstado = cena.chaveDeEstado(ev.fx);
                duracao = cena.duracao(ev);
                // Copies are taken because both lists are sorted below, which would fail on an
                // unmodifiable list and would reorder the scene's own list.
                sons = new ArrayList<>(cena.sons(ev));
                textos = new ArrayList<>(cena.textos(ev));
            } catch (RuntimeException | LinkageError computacao) {
                desligar(cena, computacao);
                return;
            }
            // Uma cena que so apaga estado nao desenha: nao ha animacao para viver.
            String chave = HerdeiroEstados.chave(ev, chaveEstado);
            // A new aviso for the same state key replaces the running animation. This happens
            // before soApaga, which is how a clear-only aviso removes it.
            if (chave != null) VIVOS.removeIf(v -> chave.equals(v.chave));
            if (HerdeiroEstados.soApaga(ev, chaveEstado)) return;
            // Aviso ja velho nasce morto.
            double t = ev.t(agora);
            if (!(duracao > 0) || t > duracao) return; // a negacao pega tambem o NaN
            // Ordenada, porque os cursores so andam para a frente.
            sons.sort(Comparator.comparingDouble(HerdeiroCena.Som::t));
            textos.sort(Comparator.comparingDouble(HerdeiroCena.Texto::t));
            Vivo vivo = new Vivo(ev, cena, chave, duracao, sons, textos);
            // O que ja passou do tempo nasce silencioso.
            while (vivo.proxSom < sons.size() && sons.get(vivo.proxSom).t() < t - 0.25) vivo.proxSom++;
            while (vivo.proxTexto < textos.size() && textos.get(vivo.proxTexto).t() < t - 0.25) vivo.proxTexto++;
            // No teto, a animacao mais velha sai para a nova entrar.
            while (VIVOS.size() >= MAX_VIVOS) VIVOS.remove(maisVelho());
            VIVOS.add(vivo);
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("aviso do Herdeiro ignorado: {}", e.toString());
        }
    }

    /** Indice da animacao que comecou primeiro. */
    private static int maisVelho() {
        int alvo = 0;
        for (int i = 1; i < VIVOS.size(); i++) {
            // Strict comparison: on equal start times the earlier index wins.
            if (VIVOS.get(i).ev.iniMs < VIVOS.get(alvo).ev.iniMs) alvo = i;
        }
        return alvo;
    }

    /** A cena deste fx, se existe e nao foi desligada. */
    private static HerdeiroCena cena(String fx) {
        HerdeiroCena c = HerdeiroCenas.de(fx);
        return c == null || CENAS_DESLIGADAS.contains(c.getClass().getName()) ? null : c;
    }

    private static void desligar(HerdeiroCena cena, Throwable e) {
        if (cena == null) return;
        // Set.add returns true only for a new name, so each class is logged once per session.
        if (CENAS_DESLIGADAS.add(cena.getClass().getName())) {
            LOG.error("cena {} desligada nesta sessão", cena.getClass().getSimpleName(), e);
        }
        // Todas as animacoes vivas dessa cena saem junto.
        VIVOS.removeIf(v -> v.cena == cena);
    }

    /** Aplica um h_estado: atualiza o HUD e a tela aberta, ou abre a tela quando pedido. */
    static void estado(String dados, long agora) {
        HerdeiroModelo modelo = HerdeiroModelo.de(dados, agora);
        if (modelo == null) return;
        HUD.estado(modelo);
        // So guarda como modelo atual o estado do proprio posto.
        if (modelo.ver.isEmpty() || modelo.ver.equals(modelo.posto)) HerdeiroCliente.modelo = modelo;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof HerdeiroTela tela) {
            tela.atualizar(modelo, agora);
        } else if (modelo.abrir || !modelo.ver.isEmpty()) {
            var nova = new HerdeiroTela(modelo, agora);
            // Uma liberacao recebida ha menos de dois segundos ainda e celebrada na tela nova.
            if (liberouNo != null && agora - liberouMs < 2000L) {
                nova.liberou(liberouNo, liberouNiv, liberouMs);
            }
            mc.m_91152_(nova);
        }
        // The open screen is read again here, so a screen opened just above also gets aoChegar.
        if (mc.f_91080_ instanceof HerdeiroTela tela) EnsinamentosDoMestre.aoChegar(tela, modelo);
    }

    /** O ultimo modelo guardado nesta sessao. */
    public static HerdeiroModelo modeloAtual() { return modelo; }

    // Ultima liberacao recebida, guardada para uma tela que ainda vai abrir.
    static String liberouNo;
    static int liberouNiv;
    static long liberouMs = -1L;

    /** Se a tela ja esta aberta, mostra a liberacao na hora; senao, guarda. */
    static void liberou(HerdeiroEvento ev, long agora) {
        String no = ev.s("no", "");
        if (no.isEmpty()) return;
        liberouNo = no;
        // A level below 1, or a missing one, is shown as 1.
        liberouNiv = Math.max(1, ev.i("niv", 1));
        liberouMs = agora;
        if (Minecraft.m_91087_().f_91080_ instanceof HerdeiroTela tela) tela.liberou(no, liberouNiv, agora);
    }

    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent event) {
        // Runs once per tick at END, and only after setup has registered the handlers.
        if (event.phase != TickEvent.Phase.END || !registrado) return;
        Minecraft mc = Minecraft.m_91087_();
        // Reference comparison: any world change, including to or from null, clears animations,
        // HUD and bodies.
        if (mc.f_91073_ != nivelVisto) {
            nivelVisto = mc.f_91073_;
            trocouDeMundo();
        }
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        long agora = System.currentTimeMillis();
        // Animacoes vencidas saem com uma folga de 0.1 s.
        VIVOS.removeIf(v -> v.ev.t(agora) > v.dur + 0.1);
        HerdeiroCorpos.vencidas(agora);
        if (mc.f_91074_.f_20911_ || mc.f_91074_.f_20916_ > 0) HUD.atividade(agora);
    }

    // === desenho ======================================================================

    static final class Ctx implements HerdeiroCena.Contexto {
        private Minecraft mc;
        private float parcial;
        private final double[] olho = new double[3];
        /** Fator de detalhe: cai para 0.5 quando o quadro medio fica lento. */
        private double fator = 1.0;
        private double mediaMs = 16;
        private long ultimoNs;

        void preparar(Minecraft mc, float parcial) { preparar(mc, parcial, false); }

        /** Sem animacao viva a medicao recomeca do zero. */
        void parado() { ultimoNs = 0L; }

        void preparar(Minecraft mc, float parcial, boolean medir) {
            this.mc = mc;
            this.parcial = parcial;
            Vec3 e = mc.f_91063_.m_109153_().m_90583_();
            olho[0] = e.f_82479_; olho[1] = e.f_82480_; olho[2] = e.f_82481_;
            if (!medir) return;
            long agora = System.nanoTime();
            // After parado the first frame only records the time, so a long idle gap never enters
            // the average.
            if (ultimoNs != 0) {
                // A single frame counts as 250 ms at most, so a stall cannot force detail down by
                // itself.
                double ms = Math.min(250, (agora - ultimoNs) / 1e6);
                // Weight 0.05 per frame. Example: mean 16 ms and a 36 ms frame give 16 + 20 * 0.05
                // = 17 ms.
                mediaMs += (ms - mediaMs) * 0.05; // media movel exponencial do tempo de quadro
            }
            ultimoNs = agora;
            // Banda morta entre 21 e 26 ms para o fator nao oscilar.
            if (fator >= 1 && mediaMs > 26) fator = 0.5;
            else if (fator < 1 && mediaMs < 21) fator = 1.0;
        }

        private Entity ent(int id) {
            if (id == Integer.MIN_VALUE || mc == null || mc.f_91073_ == null) return null;
            Entity e = mc.f_91073_.m_6815_(id);
            return e == null || e.m_213877_() ? null : e;
        }

        @Override
        public double[] pe(int id, double[] fallback) {
            Entity e = ent(id);
            if (e == null) return fallback;
            Vec3 v = e.m_20318_(parcial);
            return new double[]{v.f_82479_, v.f_82480_, v.f_82481_};
        }

        @Override public double alt(int id, double padrao) { Entity e = ent(id); return e == null ? padrao : e.m_20206_(); }
        @Override public double larg(int id, double padrao) { Entity e = ent(id); return e == null ? padrao : e.m_20205_(); }

        @Override
        public double[] mao(int id, double[] fallback) {
            Entity e = ent(id);
            if (e == null) return fallback;
            Vec3 p = e.m_20318_(parcial);
            double corpo = Math.toRadians(yaw(id, 0));
            // Scale follows height relative to 1.8 and never drops below 0.5. At height 1.8 the
            // hand is 0.45 ahead and 0.34 to the side. At 0.9 the floor of 0.5 applies.
            double s = Math.max(0.5, e.m_20206_() / 1.8); // a mao acompanha o tamanho do corpo
            // (hx, hz) points along the body yaw and (rx, rz) is perpendicular to it. The hand
            // sits at 72% of the entity's height.
            double hx = -Math.sin(corpo), hz = Math.cos(corpo);
            double rx = -Math.cos(corpo), rz = -Math.sin(corpo);
            double h = 0.45 * s, r = 0.34 * s;
            return new double[]{p.f_82479_ + rx * r + hx * h, p.f_82480_ + e.m_20206_() * 0.72, p.f_82481_ + rz * r + hz * h};
        }

        @Override public double yaw(int id, double padrao) {
            Entity e = ent(id);
            if (e == null) return padrao;
            // Living entities use a value interpolated by parcial between their two stored yaw
            // fields; other entities use the engine's own interpolated yaw.
            if (e instanceof LivingEntity le) return le.f_20884_ + (le.f_20883_ - le.f_20884_) * parcial;
            return e.m_5675_(parcial);
        }

        @Override public boolean euSou(int id) {
            return mc != null && mc.f_91074_ != null && mc.f_91074_.m_19879_() == id;
        }

        /**
         * A copy, so a scene cannot move the stored eye position.
         */
        @Override public double[] olho() { return olho.clone(); }

        @Override
        public double detalhe(double[] p) {
            if (p == null) return 0.25 * fator;
            double dx = p[0] - olho[0], dy = p[1] - olho[1], dz = p[2] - olho[2];
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Distance bands: under 24 blocks full detail, under 40 half, beyond that a quarter,
            // all times fator. Example: 30 blocks while frames are slow gives 0.5 * 0.5 = 0.25.
            double base = dist < 24 ? 1.0 : dist < 40 ? 0.5 : 0.25;
            return base * fator;
        }
    }

    private static final Ctx CTX = new Ctx();
    private static final HerdeiroCena.Tela TELA = new HerdeiroCena.Tela();
    private static final HerdeiroCena.Camera CAMERA = new HerdeiroCena.Camera();
    private static final HerdeiroCena.Camera UMA_CAMERA = new HerdeiroCena.Camera();

    /** O que o quadro atual pede a camera. */
    private static double fovAgora;
    private static double tremorMeu;
    private static double tremorOutros;

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Subida {
        private Subida() {}

        @SubscribeEvent
        public static void subida(FMLClientSetupEvent event) {
            // Registration runs on the main thread through enqueueWork; the flag also gates the
            // tick, render and GUI handlers.
            event.enqueueWork(() -> {
                // Registra uma vez so.
                if (registrado) return;
                registrado = true;
                BossesCliente.aoReceber(TIPO, HerdeiroCliente::receber);
                BossesCliente.aoLimpar(HerdeiroCliente::trocouDeMundo);
                BossesCliente.aoDesconectar(HerdeiroCliente::limparTudo);
                // O desenho do mundo entra na camada que o Mundo FX ja compoe.
                MundoFxRender.extraAposPack(EXTRA);
            });
        }
    }

    static boolean registrado() { return registrado; }

    /** Troca de mundo: as animacoes, o HUD e os corpos recomecam. */
    static void trocouDeMundo() { VIVOS.clear(); HUD.limpar(); HerdeiroCorpos.limpar(); }

    /** Alem da troca de mundo, esquece o modelo, a ultima liberacao e a arvore do HUD. */
    static void limparTudo() { trocouDeMundo(); modelo = null; liberouNo = null;
        liberouMs = -1L; HUD.arvore = ""; HUD.acordada = false; }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut out) {
        limparTudo();
    }

    /** O extra que a composicao do Mundo FX chama enquanto houver animacao viva. */
    static final MundoFxRender.Extra EXTRA = new MundoFxRender.Extra() {
        // While this is false the composition does not need to call desenhar.
        @Override public boolean ativo(String nivel) { return !VIVOS.isEmpty(); }
        @Override public void desenhar(PincelFx pe, String nivel, long agoraMs, float parcial) {
            HerdeiroCliente.desenhar(pe, parcial);
        }
    };

    /**
     * O desenho do mundo, chamado pelo Mundo FX.
     */
    static void desenhar(PincelFx pe, float parcial) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        long agora = System.currentTimeMillis();
        CTX.preparar(mc, parcial);
        for (int i = 0; i < VIVOS.size(); i++) {
            Vivo vivo = VIVOS.get(i);
            double t = vivo.ev.t(agora);
            if (t < 0 || t > vivo.dur) continue;
            try {
                vivo.cena.desenhar(pe, vivo.ev, t, CTX);
            } catch (RuntimeException | LinkageError e) {
                desligar(vivo.cena, e);
                // desligar removes every animation of that scene and shifts indices. Setting -1
                // makes the next index 0, so the survivors are walked again and may be drawn twice
                // in this frame.
                i = -1; // a lista mudou: recomeca do inicio
            }
        }
    }

    @SubscribeEvent
    public static void quadro(TickEvent.RenderTickEvent event) {
        // Camera state is computed at the start of the render tick, before the fov event and the
        // GUI layer of the same frame read it.
        if (event.phase == TickEvent.Phase.START && registrado) { quadro2(event); }
    }

    private static void quadro2(TickEvent.RenderTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || VIVOS.isEmpty()) {
            // Resetting here also makes the next kick compare against zero, so the first shake of
            // a new animation is felt.
            CTX.parado();
            // Quadro sem animacao, camera limpa.
            tremorMeu = 0; tremorOutros = 0; fovAgora = 0;
            return;
        }
        long agora = System.currentTimeMillis();
        // Only this call measures frame time, so the average advances once per frame. desenhar
        // prepares without measuring.
        CTX.preparar(mc, event.renderTickTime, true);
        CAMERA.zerar();
        double meuTremor = 0, deles = 0;
        for (int i = 0; i < VIVOS.size(); i++) {
            Vivo vivo = VIVOS.get(i);
            double t = vivo.ev.t(agora);
            if (t < 0 || t > vivo.dur) continue;
            try {
                // Sons e textos ordenados: os cursores so andam para a frente.
                while (vivo.proxSom < vivo.sons.size() && vivo.sons.get(vivo.proxSom).t() <= t) {
                    tocar(mc, vivo.sons.get(vivo.proxSom++), vivo.ev);
                }
                while (vivo.proxTexto < vivo.textos.size() && vivo.textos.get(vivo.proxTexto).t() <= t) {
                    texto(mc, vivo.textos.get(vivo.proxTexto++), vivo.ev);
                }
                // Cada animacao escreve na sua propria camera, depois somada na geral.
                HerdeiroCena.Camera cam = UMA_CAMERA;
                cam.zerar();
                vivo.cena.camera(vivo.ev, t, CTX, cam);
                CAMERA.fov(cam.fov);
                // Animations where the local player is origin "o" or target "a" shake with kick;
                // all others use kickNearby.
                boolean entolarg = CTX.euSou(vivo.ev.i("o", Integer.MIN_VALUE)) || CTX.euSou(vivo.ev.i("a", Integer.MIN_VALUE));
                if (entolarg) meuTremor = Math.max(meuTremor, cam.tremor);
                else deles = Math.max(deles, cam.tremor);
            } catch (RuntimeException | LinkageError e) {
                // Zera tudo e recomeca do inicio sem a cena desligada.
                desligar(vivo.cena, e);
                meuTremor = 0; deles = 0; CAMERA.zerar();
                i = -1;
            }
        }
        fovAgora = CAMERA.fov;
        // Tremor so quando sobe mais de 0.06 sobre o quadro anterior: um golpe, nao vibracao continua.
        try {
            // Compared with the previous frame, so a steady tremor kicks only once. Example: 0.40
            // then 0.50 is a rise of 0.10 and kicks with strength 0.8.
            if (meuTremor > tremorMeu + 0.06) FightCamera.kick((float) (meuTremor * 1.6), 0, 6);
            if (deles > tremorOutros + 0.06) FightCamera.kickNearby((float) (deles * 1.1), 0, 6);
        } catch (RuntimeException | LinkageError e) {
            // sem camera de luta: nada de tremor, e o treino segue.
        }
        // Stored even when FightCamera failed, so the next frame compares against this frame's
        // values.
        tremorMeu = meuTremor; tremorOutros = deles;
    }

    /**
     * Soma o fov pedido pelas cenas, escalado pelo punchScale, so sobre o fov configurado.
     */
    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov event) {
        // Zero means no scene asked for fov this frame.
        if (fovAgora == 0) return;
        if (!event.usedConfiguredFov()) return; // luneta e afins: outro dono, outra medida
        try {
            if (!ConfigManager.getUserConfig().getCinematicScreenEffects()) return;
            double escala = FightCamera.punchScale();
            if (escala <= 0) return;
            double fov = event.getFOV();
            fov = fov + fovAgora * escala;
            // Kept between 1 and 179 degrees whatever the scenes add.
            event.setFOV(Math.max(1, Math.min(179, fov)));
        } catch (RuntimeException | LinkageError e) {
            // sem zoom.
        }
    }

    /**
     * Toca um som da cena na posicao pedida por {@code onde()}: 1 no alvo, 2 no ponto do aviso,
     * qualquer outro na origem.
     */
    private static void tocar(Minecraft mc, HerdeiroCena.Som som, HerdeiroEvento ev) {
        double[] pos = switch (som.onde()) {
            // Each case falls back from the entity's live position to the aviso's point for that
            // role, then to the aviso's plain point; with none of them the sound is dropped.
            case 1 -> CTX.pe(ev.i("a", Integer.MIN_VALUE), ev.ponto("a", ev.ponto("", null)));
            case 2 -> ev.ponto("", CTX.pe(ev.i("o", Integer.MIN_VALUE), ev.ponto("o", null)));
            default -> CTX.pe(ev.i("o", Integer.MIN_VALUE), ev.ponto("o", ev.ponto("", null)));
        };
        if (pos == null) return;
        try {
            var id = new ResourceLocation("dmz_ensinamentos", som.id());
            var tocada = new SimpleSoundInstance(
                    id, SoundSource.PLAYERS,
                    Math.max(0f, som.vol()), Math.max(0.1f, som.tom()),
                    RandomSource.m_216335_(ev.i("s", 0) * 31L
                            + som.id().hashCode()),
                    false, 0,
                    SoundInstance.Attenuation.LINEAR,
                    pos[0], pos[1] + 1.0, pos[2], false);
            mc.m_91106_().m_120367_(tocada);
        } catch (RuntimeException e) {
            // a falta de um som nao derruba nada
            LOG.debug("som {}: {}", som.id(), e.toString());
        }
    }

    /** Texto flutuante do Core, preso a entidade ancora quando ela existe. Sem o Core, os textos
     *  param de vez na sessao. */
    private static void texto(Minecraft mc, HerdeiroCena.Texto marcador, HerdeiroEvento ev) {
        if (semCore || mc.f_91073_ == null) return;
        try {
            Object[] dados = HerdeiroNumeros.args(marcador.args());
            // A key with no translation shows nothing instead of the raw key.
            if (!I18n.m_118936_(marcador.chave())) return;
            String frase = I18n.m_118938_(
                    marcador.chave(), dados);
            if (frase == null || frase.isBlank()) return;
            // Phrases are cut to 256 characters.
            if (frase.length() > 256) frase = frase.substring(0, 256);
            String tamanho = marcador.peso() == null ? "" : marcador.peso();
            // So "heavy" e "critical" passam; o resto vira "light".
            String formato = "heavy".equals(tamanho) || "critical".equals(tamanho) ? tamanho : "light";
            // The scene's scale is held to 0.2–4 and multiplied by the weight. Example: critical
            // 1.12 with scale 2 gives 2.24.
            float escala = textoEscala(formato) * Math.max(0.2f, Math.min(4f, marcador.escala()));
            // Alpha bits are dropped and only RGB is passed.
            int rgb = marcador.cor() & 0x00FFFFFF;
            String dim = mc.f_91073_.m_46472_().m_135782_().toString();
            // A negative anchor means no anchor. An anchored text starts 0.3 above the entity's
            // head and is then tied to its UUID.
            Entity ancora = marcador.ancora() >= 0 ? mc.f_91073_.m_6815_(marcador.ancora()) : null;
            double[] onde = ancora != null
                    ? new double[]{ancora.m_20185_(), ancora.m_20186_() + ancora.m_20206_() + 0.3, ancora.m_20189_()}
                    : marcador.ponto();
            if (onde == null) return;
            FloatingText btn = FloatingText.at("dmz_ensinamentos:txt", frase, dim,
                            onde[0], onde[1], onde[2], rgb, escala, 32,
                            false, true)
                    .withTextStyle(FloatingText.TextStyle.OUTLINE)
                    .withImpact(FloatingTextImpactOptions.preset(formato))
                    .withPresentation(FloatingTextPresentation.combat(formato, rgb));
            if (ancora != null) {
                btn = btn.withEntityAnchor(ancora.m_20148_(), dim, onde[0], onde[1], onde[2]);
            }
            // Ids cycle through 0–99999 under the prefix, so after 100000 texts an id repeats.
            FloatingTextRenderer.accept(new FloatingTextPacket("dmz_ensinamentos:" + (++seqTexto % 100_000L),
                    UUID.randomUUID(), btn, 0, 32));
        } catch (LinkageError e) {
            semCore = true;
            LOG.warn("sem o Core: os textos dos Ensinamentos não aparecem ({})", e.toString());
        } catch (RuntimeException e) {
            // O texto cai; a animacao, o som e os efeitos seguem.
            LOG.debug("texto {}: {}", marcador.chave(), e.toString());
        }
    }

    /** Multiplicador de tamanho pelo peso do texto. */
    private static float textoEscala(String formato) {
        return switch (formato) {
            case "critical" -> 1.12f;
            case "heavy" -> 1f;
            default -> 0.88f;
        };
    }

    private static long seqTexto;

    /**
     * A camada de tela (prioridade alta): dessaturacao, veu, vinheta e clarao.
     * Com os efeitos cinematicos desligados, so as cenas em que o jogador e origem ou alvo.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void tela(RenderGuiEvent.Pre event) {
        if (!registrado || VIVOS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        long agora = System.currentTimeMillis();
        TELA.zerar();
        boolean atender = true;
        // If the config cannot be read, all screen effects stay on.
        try { atender = ConfigManager.getUserConfig().getCinematicScreenEffects(); }
        catch (RuntimeException | LinkageError e) {}
        int euId = mc.f_91074_.m_19879_();
        for (int i = 0; i < VIVOS.size(); i++) {
            Vivo vivo = VIVOS.get(i);
            double t = vivo.ev.t(agora);
            if (t < 0 || t > vivo.dur) continue;
            // Own scenes ignore the cinematic setting and always reach the screen.
            boolean proprio = vivo.ev.i("o", -1) == euId || vivo.ev.i("a", -1) == euId;
            if (!atender && !proprio) continue;
            try {
                vivo.cena.tela(vivo.ev, t, CTX, TELA);
            } catch (RuntimeException | LinkageError e) {
                desligar(vivo.cena, e);
                i = -1;
                TELA.zerar(); // recomeca sem a cena desligada
            }
        }
        if (TELA.vazia()) return;
        try {
            GuiGraphics g = event.getGuiGraphics();
            int w = g.m_280182_(), h = g.m_280206_();
            PincelGui gui = new PincelGui(g, 1.0F, agora);
            // Values at or below 0.003 draw nothing, which avoids fills that are too faint to see.
            if (TELA.dessat > 0.003) {
                gui.fill(0, 0, w, h, HerdeiroDesenho.a(0xFF7A7C82, (float) (TELA.dessat * 0.45)));
            }
            if (TELA.veu > 0.003) {
                gui.fill(0, 0, w, h, HerdeiroDesenho.a(0xFF000000 | TELA.veuCor, (float) TELA.veu));
            }
            if (TELA.vinheta > 0.003) {
                // Vinheta: gradientes do topo, da base e, mais fracos, das laterais.
                int forte = HerdeiroDesenho.a(0xFF000000 | TELA.vinhetaCor, (float) TELA.vinheta);
                int nada = HerdeiroDesenho.a(0xFF000000 | TELA.vinhetaCor, 0f);
                // Top and bottom bands cover a third of the height each; the sides cover 22% of
                // the width at 60% strength. Example: w = 1000 gives side bands of 220.
                int faixa = h / 3;
                int lado = Math.round(w * 0.22F);
                gui.gradV(0, 0, w, faixa, forte, nada);
                gui.gradV(0, h - faixa, w, h, nada, forte);
                int lateral = HerdeiroDesenho.a(0xFF000000 | TELA.vinhetaCor, (float) (TELA.vinheta * 0.6));
                gui.gradH(0, 0, lado, h, lateral, nada);
                gui.gradH(w - lado, 0, w, h, nada, lateral);
            }
            // Por ultimo: o clarao lava tambem a vinheta e o veu. Sem o Core, limite de 0.3.
            if (TELA.clarao > 0.003) {
                float f = (float) TELA.clarao;
                try {
                    f = CoreFlash.wash(f);
                } catch (LinkageError e) {
                    f = Math.min(f, 0.3F);
                }
                if (f > 0.003F) {
                    gui.fill(0, 0, w, h, HerdeiroDesenho.a(0xFF000000 | TELA.claraoCor, f));
                }
            }
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("camada de tela do Herdeiro: {}", e.toString());
        }
    }
}
