package com.dragonminez.champions.bosses.cliente.fx.abismo;

import com.dragonminez.champions.bosses.comum.BossFxVisao;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.common.config.ConfigManager;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cenas de câmera de quem vira Eco no Abismo: levantar ({@link #LEVANTA}), virar Eco ({@link #VIRA_ECO}),
 * órbita ao redor do boss depois de {@link #PARADO_S} segundos parado ({@link #ORBITA}) e a derrota ({@link #DERROTA}).
 * Com a câmera desligada nas opções do jogador, nenhum plano de câmera é pedido.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class EcoCena {

    private EcoCena() {}

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Bosses/Cenas");
    /**
     * The same object must be passed to release, or the requests stay in place.
     */
    private static final Object DONO = new Object(); // dono dos pedidos de câmera e de tela
    private static final int PRIORIDADE = 60;

    public static final double LEVANTA_S = 0.9;
    public static final double ECO_S = 2.6;
    public static final double ECO_SAI_S = 0.6;
    public static final double PARADO_S = 5.0;
    public static final double ORBITA_RAIO = 10.0;
    public static final double ORBITA_ALTO = 5.0;
    public static final double ORBITA_ENTRA_S = 1.2;
    public static final double ORBITA_ABRE_GRAUS = 55.0;
    public static final double ORBITA_PERIODO_S = 56.0;
    public static final double CARTAO_ENTRA_S = 0.35;
    public static final double CARTAO_LEITURA_S = 2.0;
    public static final double CARTAO_ANTES_DA_IRIS_S = 2.35;
    static final int LEVANTA = 1;
    static final int VIRA_ECO = 2;
    static final int ORBITA = 3;
    static final int DERROTA = 4;

    /** Tempo máximo que a cena de derrota segura a câmera; ver {@link #tique}. */
    public static final double DERROTA_MAX_S = 7.0;

    private static int modo = 0; // 0 livre
    private static long modoNs;
    private static long paradoNs; // última vez que o jogador mexeu
    private static long ultimaQuedaNs; // quando chegou o aviso da última queda
    private static boolean eco = false;
    private static boolean semCamera; // o jogador desligou a câmera nas opções
    private static double[] olhoBom; // último olho livre usado

    private static float yawAntes;
    private static float pitchAntes;
    static boolean naDerrota() {
        // True during the defeat scene, and also for 6s (DERROTA_MAX_S - 1) after the last-fall
        // notice. A zero timestamp means no fall has been seen.
        return modo == DERROTA || (ultimaQuedaNs != 0L && (System.nanoTime() - ultimaQuedaNs) / 1e9 < DERROTA_MAX_S - 1.0);
    }

    /**
     * A failing config read counts as camera on.
     */
    private static boolean cameraLigada() {
        try { return ConfigManager.getUserConfig().getTransformationCameraEnabled(); }
        catch (RuntimeException ignorado) { return true; }
    }

    private static double t() { return (System.nanoTime() - modoNs) / 1e9; }

    static boolean eco() { return eco; }

    // ===============================================================
    // Gatilhos e ciclo.

    private static void comecar(int como) {
        modo = como;
        modoNs = System.nanoTime();
        olhoBom = null;
        // Read once per scene, so changing the option mid-scene only takes effect at the next
        // scene.
        semCamera = !cameraLigada();
        LOG.info("[Cenas] {}{}", como == LEVANTA ? "levantar" : como == VIRA_ECO ? "virou Eco"
                : como == ORBITA ? "câmera de Eco (órbita)" : "derrota",
                semCamera ? " (sem câmera: opção do jogador)" : "");
        // The plan is rebuilt on every request. It can return null, and the screen painter stays
        // registered anyway.
        FightCamera.directVisualOnly(DONO, PRIORIDADE, (pt, alv) -> plano());
        FightScreen.paint(DONO, 640, PINTOR);
    }

    /** O jogador voltou a ter vida: cena de levantar, a menos que outra cena esteja no ar. */
    static void recebeuVida(BossFxVisao v) {
        LocalPlayer mjog = Minecraft.m_91087_().f_91074_;
        // Getting up is skipped while an arrival session or a return scene holds the screen.
        if (mjog == null || ChegadaCena.sessao() != null || VoltaCena.ativa()) return;
        eco = false;
        EcoEspectador.parar();
        comecar(LEVANTA);
        FightCamera.kick(1.4F, 0.05F, 12);
    }

    /** Sem vidas: o jogador vira Eco. O aviso "ultima" só marca a hora da última queda. */
    static void recebeuSemVidas(BossFxVisao v) {
        // Only stamps the time. Mode and Eco state stay as they are.
        if (v != null && "ultima".equals(v.extra)) {
            ultimaQuedaNs = System.nanoTime();
            return;
        }
        // A no-lives notice during defeat is ignored, so it cannot replace the defeat scene.
        if (Minecraft.m_91087_().f_91074_ == null || VoltaCena.ativa() || modo == DERROTA) return;
        eco = true;
        paradoNs = System.nanoTime();
        comecar(VIRA_ECO);
    }

    /** Fim de luta: encerra o Eco e abre a cena de derrota. */
    static void recebeuDerrota(BossFxVisao v) {
        if (Minecraft.m_91087_().f_91074_ == null || VoltaCena.ativa()) return;
        eco = false;
        EcoEspectador.parar();
        comecar(DERROTA);
        calarBarraDeAcao();
        FightCamera.kick(1.0F, 0.03F, 16);
    }

    /** Limpa a mensagem da barra de ação. */
    private static void calarBarraDeAcao() {
        try { Minecraft.m_91087_().f_91065_.m_93063_(Component.m_237119_(), false); }
        catch (RuntimeException ignorado) { /* a cena não pode derrubar o tique */ }
    }

    /** Entrada da vinheta da derrota em 0,45s. */
    static double entradaDaDerrota(double te) {
        return ChegadaLinha.ss(0.00, 0.45, te);
    }

    /**
     * Zero when no defeat scene is running.
     */
    static long derrotaDesdeNs() { return modo == DERROTA ? modoNs : 0L; }

    static double alfaDoCartao(double te, double cena) {
        // The card ramps in over 0.35s, scaled by cena clamped to [0, 1].
        return ChegadaLinha.ss(0.00, CARTAO_ENTRA_S, te) * Math.max(0.0, Math.min(1.0, cena));
    }

    /** Escala do cartão: entra maior e assenta em 1 em 0,3s. */
    static double socoDoCartao(double te) {
        return 1.0 + 0.18 * (1.0 - ChegadaLinha.ss(0.00, 0.30, te));
    }

    static void pintarDerrota(GuiGraphics g, int w, int h, double te, float cena) {
        float e = (float) entradaDaDerrota(te);
        if (FightScreen.effects()) FightScreen.vignette(g, w, h, 0.55F * e);
        CenasTela.barras(g, w, h, (float) ChegadaLinha.ss(0.00, 0.50, te));
        float alfa = (float) alfaDoCartao(te, cena);
        // Returns before the push below, so push and pop stay paired.
        if (alfa <= 0.02F) return;

        MutableComponent titulo = Component.m_237113_(
                Component.m_237115_("bosses.hud.derrota").getString().toUpperCase(Locale.ROOT));
        // Fits the title to 86% of the width, at most 6.5×, e.g. w = 400 and text 80 wide gives
        // 4.3. The floor of 1 keeps the division finite.
        float escala = Math.min(6.5F, w * 0.86F / Math.max(1,
                Minecraft.m_91087_().f_91062_.m_92852_(titulo)));
        float soco = (float) socoDoCartao(te);
        var p = g.m_280168_();
        p.m_85836_();
        p.m_252880_(w / 2.0F, h * 0.79F, 0.0F);
        p.m_85841_(soco, soco, 1.0F);
        ChampionsTitleText.titleCentered(g, titulo, 0, -4.0F * escala, 0xFFF7EC,
                alfa, escala, 0xC9B8FF);
        p.m_85849_();
    }

    static void encerrar() { eco = false; EcoEspectador.parar(); soltar(); }

    private static void soltar() {
        modo = 0;
        FightCamera.release(DONO);
        FightScreen.release(DONO);
    }

    // ===============================================================
    private static final FightScreen.Painter PINTOR = new FightScreen.Painter() {
        @Override public boolean active(float pt) { return modo != 0; }

        /** Só a derrota toma a tela toda. */
        @Override public boolean takesOver(float pt) { return modo == DERROTA; }

        @Override public void paint(GuiGraphics g, float pt, int w, int h) {
            double te = t();
            if (modo == LEVANTA) {
                if (te < 0.45) CenasTela.iris(g, w, h, (float) ChegadaLinha.ss(0.0, 0.45, te));
            } else if (modo == VIRA_ECO) {
                // Apaga junto com o plano, nos últimos 0,6s.
                float leitura = (float) Math.max(0.0, Math.min(1.0, (ECO_S - te) / 0.6));
                if (!semCamera) CenasTela.barras(g, w, h, 0.70F * leitura);
                if (te < 0.50) CenasTela.iris(g, w, h, (float) ChegadaLinha.ss(0.0, 0.50, te));
                float titulo = (float) (ChegadaLinha.ss(CARTAO_ENTRA_S, 0.60, te) * leitura);
                if (titulo > 0.01F) {
                    // O título entra maior e encolhe depressa.
                    float flash = (float) (0.28 * Math.exp(-Math.max(0.0, te - CARTAO_ENTRA_S) / 0.14));
                    FightScreen.title(g, FightScreen.text("bosses.cenas.eco.titulo"),
                            w * 0.50F, h * 0.66F, 3.0F, 1.0F + flash, 0xE2DAFF, 0x0B0716, titulo, w * 0.80F);
                    var sub = FightScreen.text("bosses.cenas.eco.sub");
                    FightScreen.label(g, sub, w * 0.50F, h * 0.66F + 26,
                            FightScreen.fit(sub, 1.0F, w * 0.80F), 0xC9B8FF, 0x0B0716, titulo * 0.90F);
                }
            } else if (modo == DERROTA) {
                pintarDerrota(g, w, h, te, 1.0F);
            } else if (modo == ORBITA) {
                // Aviso da órbita: acende entre 0,6s e 1,2s e apaga entre 3,4s e 4,2s.
                float cAlfa = (float) (ChegadaLinha.ss(0.6, 1.2, te) * (1.0 - ChegadaLinha.ss(3.4, 4.2, te)));
                if (cAlfa > 0.01F) {
                    var sub = FightScreen.text("bosses.cenas.eco.camera");
                    FightScreen.label(g, sub, w * 0.50F, h - 58, FightScreen.fit(sub, 1.0F, w * 0.70F),
                            0xC9B8FF, 0x0B0716, cAlfa * 0.85F);
                }
            }
        }
    };

    // ===============================================================
    // A câmera.

    /** Altura da mira acima do pé do boss: o rosto configurado, ou 0,8 da altura do corpo; no mínimo 3 blocos. */
    static double miraAcima(double rosto, double altura) {
        double vale = Double.isFinite(rosto) ? rosto : altura * 0.8;
        // Example: with no face value and height 2 the result is 0.96, so the 3-block floor
        // applies. A face value of 10 gives 6.
        return Math.max(3.0, vale * 0.6);
    }

    /** Ponto do boss para onde a câmera olha; sem palco, um ponto 60 blocos à frente do jogador. */
    private static double[] boss(LocalPlayer m, float pt) {
        Palco p = ChegadaCena.palcoDaSala();
        Minecraft mc = Minecraft.m_91087_();
        double rosto = Double.NaN;
        if (p != null) {
            try { rosto = ChegadaCena.dadosDe(p.boss).rosto; }
            catch (RuntimeException | LinkageError sentinela) { /* sem dados: usa a altura do corpo */ }
        }
        if (p != null && p.corpoId >= 0 && mc.f_91073_ != null) {
            Entity e = mc.f_91073_.m_6815_(p.corpoId);
            if (e != null) {
                var v = e.m_20318_(pt);
                return new double[]{v.f_82479_, v.f_82480_ + miraAcima(rosto, e.m_20206_()), v.f_82481_};
            }
        }
        // The stage exists but its entity isn't loaded, so the body point is used with height 0.
        // Without a face value this aims 3 blocks up.
        if (p != null) return new double[]{p.corpo[0], p.corpo[1] + miraAcima(rosto, 0), p.corpo[2]};
        var d = m.m_20252_(pt);
        var olho = m.m_20299_(pt);
        return new double[]{olho.f_82479_ + d.f_82479_ * 60, olho.f_82480_ + d.f_82480_ * 60, olho.f_82481_ + d.f_82481_ * 60};
    }

    static double[] olhoPedido(int como, double[] q, double[] b, double sm, double angulo) {
        double hx = b[0] - q[0];
        double hz = b[2] - q[2];
        double len = Math.hypot(hx, hz);
        // When the player is on top of the boss, the forward direction falls back to (0, -1). (cx,
        // cz) is forward turned 90°, e.g. (1, 0) gives (0, 1).
        double fx = len < 0.001 ? 0 : hx / len;
        double fz = len < 0.001 ? -1 : hz / len;
        double cx = -fz;
        double cz = fx;

        return switch (como) {
            // Atrás do jogador e um pouco ao lado, recuando e subindo.
            case LEVANTA -> new double[]{
                    q[0] - fx * Plano.mix(3.0, 3.8, sm) + cx * 0.90,
                    q[1] + Plano.mix(1.35, 2.10, sm),
                    q[2] - fz * Plano.mix(3.0, 3.8, sm) + cz * 0.90};
            case VIRA_ECO -> new double[]{
                    q[0] - fx * Plano.mix(3.0, 9.0, sm) + cx * Plano.mix(1.2, 2.6, sm),
                    q[1] + Plano.mix(1.7, 6.5, sm),
                    q[2] - fz * Plano.mix(3.0, 9.0, sm) + cz * Plano.mix(1.2, 2.6, sm)};
            default -> new double[]{b[0] + Math.cos(angulo) * ORBITA_RAIO, b[1] + ORBITA_ALTO,
                    b[2] + Math.sin(angulo) * ORBITA_RAIO};
        };
    }

    static double anguloDaOrbita(double[] q, double[] b, double t) {
        double hx = q[0] - b[0];
        double hz = q[2] - b[2];
        // Starts at the player's bearing from the boss and swings ±55° over a 56s period, e.g. t =
        // 14 gives +55°. A player standing on the boss starts at 90°.
        return (Math.hypot(hx, hz) < 0.001 ? Math.PI / 2 : Math.atan2(hz, hx))
                + Math.toRadians(ORBITA_ABRE_GRAUS) * Math.sin(2 * Math.PI * t / ORBITA_PERIODO_S);
    }

    private static FightCamera.Plan plano() {
        // Na derrota e sem a opção da câmera, nenhum plano.
        if (modo == 0 || modo == DERROTA || semCamera) return null;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer q = mc.f_91074_;
        if (q == null || mc.f_91073_ == null || !AbismoCliente.naDimensao()) return null;

        float pt = mc.m_91296_();
        var olhoQ = q.m_20318_(pt);
        double[] de = {olhoQ.f_82479_, olhoQ.f_82480_, olhoQ.f_82481_};
        double[] b = boss(q, pt);
        double t = t();

        double dur = (modo == LEVANTA ? LEVANTA_S : modo == VIRA_ECO ? ECO_S : Double.MAX_VALUE);
        double u = Math.min(1.0, t / (modo == ORBITA ? 1.0 : dur));
        // Smoothstep of u, e.g. u = 0.25 gives 0.15625 and u = 0.5 gives 0.5. In the orbit u
        // reaches 1 after 1s, but the orbit eye does not use sm.
        double sm = u * u * (3 - 2 * u);

        double angulo = anguloDaOrbita(de, b, t);
        double[] q2 = olhoPedido(modo, de, b, sm, angulo);
        CenasCamera.MundoCliente geo = new CenasCamera.MundoCliente(mc.f_91073_, mc.f_91073_);
        // Olho pedido, subido ou livre; senão o último olho bom.
        double[] ly = CenasCamera.subir(geo, q2[0], q2[1], q2[2]);
        // Fallback order: the lifted point, then the requested point if it has 0.4 of clearance,
        // then the last good eye. On the first frame of a scene olhoBom is null, so a blocked
        // request gives no plan.
        double[] olho = ly != null ? ly : CameraSegura.livre(geo, q2[0], q2[1], q2[2], 0.4) ? q2 : olhoBom;
        if (olho == null) return null;
        // In the orbit, a new eye that is under 4 blocks from the last one but has no clear path
        // to it is dropped for the last eye, so the camera never steps through a wall in small
        // moves; jumps of 4 blocks or more are taken as they come.
        if (modo == ORBITA && olhoBom != null && !CameraSegura.caminhoLivre(geo, olhoBom, olho)
                && CameraSegura.distancia(olhoBom, olho) < 4.0) olho = olhoBom;
        olhoBom = olho;

        // The plan's field of view is sent as a ratio to this option value. The floor of 1 keeps
        // the division finite.
        float PAD = Math.max(1f, mc.f_91066_.m_231837_().m_231551_());
        double fov;
        float alfa;
        if (modo == ORBITA) { fov = 62; alfa = (float) Math.min(1.0, t / 1.2); }
        else { fov = 0; alfa = (float) Math.max(0.0, Math.min(1.0, (dur - t) / (modo == LEVANTA ? 0.35 : 0.6))); }
        fov = modo == LEVANTA ? Plano.mix(58, 68, sm)
                : modo == VIRA_ECO ? Plano.mix(56, 66, sm) : fov;
        // No levantar, a câmera olha para um ponto acima do jogador, a 20% do caminho até o boss.
        double[] alvo = modo == LEVANTA ? new double[]{de[0] + (b[0] - de[0]) * 0.2, de[1] + 1.5, de[2] + (b[2] - de[2]) * 0.2} : b;
        return new FightCamera.Plan(new Vec3(olho[0], olho[1], olho[2]), new Vec3(alvo[0], alvo[1], alvo[2]),
                (float) (fov / PAD), 50 + modo, alfa, 0.0F);
    }

    // ===============================================================
    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END || (modo == 0 && !eco)) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer q = mc.f_91074_;
        // Losing the player or the world, or leaving the dimension, ends Eco and any scene.
        if (q == null || mc.f_91073_ == null || !AbismoCliente.naDimensao()) {
            encerrar();
            return;
        }
        // Girar mais de 0,6° ou abrir uma tela conta como mexer.
        if (Math.abs(q.m_146908_() - yawAntes) > 0.6F || Math.abs(q.m_146909_() - pitchAntes) > 0.6F
                || mc.f_91080_ != null) {
            mexeu();
        }
        // Stored every tick, so the 0.6° test compares one tick with the next.
        yawAntes = q.m_146908_();
        pitchAntes = q.m_146909_();

        if (modo == DERROTA) {
            // Other messages can arrive during defeat, so the bar is cleared every tick.
            calarBarraDeAcao(); // apaga de novo a cada tique
            if (t() >= DERROTA_MAX_S) soltar();
        } else if (modo == LEVANTA && t() >= LEVANTA_S) soltar();
        else if (modo == VIRA_ECO && t() >= ECO_S) {
            // The idle count restarts here, so the 5s before an orbit starts count from the end of
            // this scene.
            soltar();
            paradoNs = System.nanoTime();
            if (eco && !EcoEspectador.antiga()) EcoEspectador.comecar();
        } else if (modo == 0 && eco && EcoEspectador.antiga() && !semCamera && cameraLigada()
                && (System.nanoTime() - paradoNs) / 1e9 >= PARADO_S && ChegadaCena.sessao() == null
                && !FightCamera.claims()) {
            // Eco parado tempo bastante e ninguém mais pedindo a câmera: começa a órbita.
            comecar(ORBITA);
        }
    }

    /** O jogador mexeu: reinicia a contagem de parado e solta a órbita. */
    private static void mexeu() {
        paradoNs = System.nanoTime();
        // Any movement ends the orbit at once. Other scenes keep running.
        if (modo == ORBITA) {
            soltar();
        }
    }

    /** Movimento, pulo ou agachar contam como mexer. */
    @SubscribeEvent
    public static void entrada(MovementInputUpdateEvent event) {
        // Input is ignored when there is no scene and the player is not Eco.
        if (!eco && modo == 0) return;
        Input input = event.getInput();
        if (input.f_108567_ != 0 || input.f_108566_ != 0 || input.f_108572_ || input.f_108573_) mexeu();
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
        encerrar();
    }
}
