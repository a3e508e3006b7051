/*
 * Draws the invading ship and its sky rift on the client, driven by "estado" messages that set a
 * stage (Palco), the current act and how long that act has run. receber builds the stage once for
 * each level, zone and army and records when the act started. nave turns the act and its elapsed
 * seconds into a Quadro pose, which desenharCeu renders through CapitaniaMalha. fendas and efeitos
 * supply the rift state and the smoke or collapse ring to the hooks registered in the static
 * block. All of them share palco, ato and atoDesde, which limpar resets.
 */
package com.dragonminez.champions.invasao.cliente.cena;

import com.dragonminez.champions.bosses.cliente.fx.mundo.FxMat;
import com.dragonminez.champions.bosses.cliente.fx.mundo.MundoFxRender;
import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;
import com.dragonminez.champions.cosmos.fenda.FendaEstado;
import com.dragonminez.champions.cosmos.fenda.FendaFx;
import com.dragonminez.champions.galactic.cinematic.client.GalacticCinematicClient;
import com.dragonminez.champions.galactic.cinematic.client.GalacticCinematicTimeline;
import com.dragonminez.champions.invasao.InvasaoTempoCena;
import com.dragonminez.champions.invasao.cliente.InvasaoCliente;
import com.dragonminez.client.render.util.IrisCompat;
import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class InvasaoCeu {
    private static final Vec3 CIMA = new Vec3(0, 1, 0);
    private static final Vec3 FOGO = new Vec3(0.10, 0.02, 0.03);
    private static final Vec3 FOGO_COMANDANTE = new Vec3(0.32, 0.08, 0.10);
    private static final Vec3 FOGO_RELIQUIA = new Vec3(0.42, 0.16, 0.05);
    private static final Vec3 FOGO_FIM = new Vec3(0.50, 0.20, 0.06);
    private static final FendaFx.Cor COOLER = new FendaFx.Cor(14166076, 16763068, 3999256, 16743010);
    private static final double[] COLAPSO_BRILHO = FxMat.hexL(0xE8305A);
    private static final double[] COLAPSO_NUCLEO = FxMat.hexL(0xFFC8BC);
    // Segundos da crônica em que a nave some dentro da fenda.
    private static final double IMPLOSAO = 3.1;
    /**
     * Scratch matrices reused every frame: with a shader pack the view and projection are copied
     * here at AFTER_PARTICLES and read back at AFTER_LEVEL.
     */
    private static final Matrix4f VISTA_PACK = new Matrix4f();
    private static final Matrix4f PROJECAO_PACK = new Matrix4f();

    /**
     * Geometry fixed for one invasion zone: the rift and parked points, an axis set derived from
     * them, and the rift effect instance that limpar deletes.
     */
    private record Palco(ClientLevel nivel, Vec3 zona, Vec3 fenda, Vec3 estacionada,
                         Vec3 frente, Vec3 direita, Vec3 acima, String exercito, FendaFx.Instancia efeito) {}

    /**
     * One frame of ship pose; cortaFenda chooses the normal that goes to CapitaniaMalha along with
     * the rift position.
     */
    private record Quadro(Vec3 pos, double tilt, double tiltZ, double giro, double abre,
                          double dano, Vec3 fogo, boolean cortaFenda) {}

    /**
     * Shared by the render, tick and message hooks; null means nothing is shown.
     */
    private static Palco palco;
    private static String ato = "";
    /**
     * System.nanoTime at which the current act began, already shifted back by the elapsed
     * milliseconds the server sent.
     */
    private static long atoDesde;
    /**
     * Set by the "sair" message and acted on by the next tick or state message, both of which call
     * limpar.
     */
    private static boolean saiu;
    /**
     * True only between an AFTER_PARTICLES capture and the AFTER_LEVEL draw that uses it, so each
     * capture is drawn at most once.
     */
    private static boolean quadroPack;

    // Com shader pack, as matrizes são guardadas em AFTER_PARTICLES e a nave é desenhada em
    // AFTER_LEVEL; sem pack, ela é desenhada direto em AFTER_PARTICLES.
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void desenharCeu(RenderLevelStageEvent e) {
        RenderLevelStageEvent.Stage stage = e.getStage();
        if (stage != RenderLevelStageEvent.Stage.AFTER_PARTICLES && stage != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        // Clearing here keeps matrices captured before the ship was hidden from being drawn once
        // it reappears.
        if (!visivel()) { quadroPack = false; return; }
        // A passagem de sombra do Iris não desenha a nave.
        if (IrisCompat.isRenderingShadowPass()) return;
        boolean pack = IrisCompat.isShaderPackInUse();
        if (pack && stage == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            VISTA_PACK.set(e.getPoseStack().m_85850_().m_252922_());
            PROJECAO_PACK.set(e.getProjectionMatrix());
            quadroPack = true;
            return;
        }
        if (pack) {
            // No capture was made this frame, so there are no matrices to draw with.
            if (!quadroPack) return;
            quadroPack = false;
            desenharNave(e.getCamera().m_90583_(), VISTA_PACK, PROJECAO_PACK, true);
            return;
        }
        // Without a pack only AFTER_PARTICLES draws; AFTER_LEVEL returns here.
        if (stage != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        quadroPack = false;
        desenharNave(e.getCamera().m_90583_(), e.getPoseStack().m_85850_().m_252922_(),
                e.getProjectionMatrix(), false);
    }

    private static void desenharNave(Vec3 cam, Matrix4f vista, Matrix4f projecao, boolean pack) {
        double t = segundos();
        Quadro q = nave(t);
        // Null for acts with no ship pose, for unknown acts, and in CRONICA from IMPLOSAO on.
        if (q == null) return;
        Vec3 n = q.cortaFenda ? palco.frente : Vec3.f_82478_;
        // Com pack, religa o alvo principal antes de desenhar.
        if (pack) Minecraft.m_91087_().m_91385_().m_83947_(true);
        CapitaniaMalha.desenhar(cam, vista, projecao, q.pos, t, q.tilt, q.tiltZ,
                q.giro, q.abre, q.dano, q.fogo, palco.fenda, n);
    }

    @SubscribeEvent
    public static void atualizarCeu(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END || palco == null) return;
        // Besides hiding the ship, which visivel already does in these cases, this deletes the
        // rift effect.
        if (saiu || palco.nivel != Minecraft.m_91087_().f_91073_ || !InvasaoCliente.ativo()) limpar();
    }

    @SubscribeEvent
    public static void saiuCeu(ClientPlayerNetworkEvent.LoggingOut e) {
        limpar();
    }

    private static void receber(JsonObject j) {
        Minecraft mc = Minecraft.m_91087_();
        // Messages without zona, ato or msAto, or arriving with no level loaded, are ignored;
        // exercito is read without a check.
        if (mc.f_91073_ == null || !j.has("zona") || !j.has("ato") || !j.has("msAto")) return;
        // A pending leave is handled first, so the stage is rebuilt from scratch.
        if (saiu) limpar();
        String novoAto = j.get("ato").getAsString();
        Vec3 centro = posicao(j.getAsJsonObject("zona"));
        String exercito = j.get("exercito").getAsString();
        // The stage and its FendaFx instance are kept across messages with the same level, zone
        // centre and army; any change deletes the old effect through limpar and builds a new one.
        if (palco == null || palco.nivel != mc.f_91073_ || !palco.zona.equals(centro)
                || !palco.exercito.equals(exercito)) {
            limpar();
            Vec3 fenda = centro.m_82520_(34, 226, -84);
            Vec3 nave = InvasaoTempoCena.estacionada(centro);
            Vec3 frente = centro.m_82546_(fenda).m_82541_();
            // CIMA crossed with frente gives a sideways axis, and frente crossed with that gives
            // the rift's up axis; these three axes orient the effect.
            Vec3 direita = CIMA.m_82537_(frente).m_82541_();
            Vec3 acima = frente.m_82537_(direita);
            GalacticCinematicTimeline.Faccao f = GalacticCinematicTimeline.faccao(exercito);
            // The cooler army uses the fixed COOLER palette; other armies take their colours from
            // their faction.
            FendaFx.Cor cor = "cooler".equals(exercito) ? COOLER
                    : new FendaFx.Cor(f.brilho(), f.raio(), f.fundo(), f.miolo());
            FendaFx.Instancia fx = new FendaFx.Instancia("invasao", xyz(fenda), xyz(direita),
                    xyz(acima), xyz(frente), 150, 31, cor, false);
            palco = new Palco(mc.f_91073_, centro, fenda, nave, frente, direita, acima, exercito, fx);
        }
        // Sem vitória, a crônica não mostra a nave.
        if (novoAto.equals("CRONICA")
                && (!j.has("cronica") || !"victory".equals(j.getAsJsonObject("cronica").get("resultado").getAsString()))) {
            limpar();
            return;
        }
        ato = novoAto;
        // Backdating by msAto lets a late joiner enter the act midway: msAto 500 places atoDesde
        // half a second in the past, so segundos starts near 0.5.
        atoDesde = System.nanoTime() - j.get("msAto").getAsLong() * 1_000_000L;
    }

    private static boolean visivel() {
        // The ship, rift and sky effects all use this test; it hides them during REUNIAO and
        // ABERTURA and while a galactic cinematic is presenting.
        return palco != null && !saiu && palco.nivel == Minecraft.m_91087_().f_91073_
                && InvasaoCliente.ativo()
                && !GalacticCinematicClient.presenting()
                && !ato.equals("REUNIAO")
                && !ato.equals("ABERTURA");
    }

    private static double segundos() {
        // Clamped at zero in case a negative msAto put atoDesde in the future.
        return Math.max(0, (System.nanoTime() - atoDesde) * 1e-9);
    }

    private static Quadro nave(double t) {
        return switch (ato) {
            // Sai da fenda e desce até a posição estacionada.
            case "PONTE" -> {
                // The move is eased over 14 seconds, with u interpolating from the point just off
                // the rift toward the one above the parked spot.
                double u = FxMat.eout(t / 14.0);
                Vec3 ate = palco.fenda.m_82520_(0, -10, 0);
                Vec3 de = palco.estacionada.m_82520_(8, 70, -30);
                yield new Quadro(ate.m_165921_(de, u), 0.14, 0, t * 0.012, 0, 0, FOGO, true);
            }
            // Desce do alto até pousar na posição estacionada.
            case "CERCO" -> new Quadro(palco.estacionada.m_82520_(0, 90 * (1 - FxMat.eout(t / 3.2)), 0),
                    0.05, 0, t * 0.012, 0, 0, FOGO, false);
            // Abre conforme a chegada do comandante.
            case "COMANDANTE" -> new Quadro(palco.estacionada, 0, 0, t * 0.012,
                    FxMat.ss(0.1, 0.9, InvasaoCenaCliente.tempoChegada(t)), 0, FOGO_COMANDANTE, false);
            // Balança no lugar, já danificada.
            case "RELIQUIA" -> new Quadro(palco.estacionada, 0.05 + 0.03 * Math.sin(t),
                    0, t * 0.012, 0, 0.42, FOGO_RELIQUIA, false);
            // Puxada de volta para a fenda até a implosão.
            case "CRONICA" -> {
                // From IMPLOSAO on there is no pose, which stops both the draw here and the smoke
                // in efeitos.
                if (t >= IMPLOSAO) yield null;
                // The tilt grows from 0.1 to 0.3 as u rises, and the spin runs faster than in the
                // other acts.
                double u = FxMat.sat(t / 2.95);
                Vec3 a = palco.estacionada.m_165921_(palco.fenda, FxMat.ein(u));
                yield new Quadro(a, 0.1 + 0.2 * u, 0.06, t * 0.04, 0, 0.55, FOGO_FIM, true);
            }
            default -> null;
        };
    }

    private static void fendas(List<FendaFx.Instancia> lista) {
        if (!visivel()) return;
        double t = segundos();
        boolean cronica = ato.equals("CRONICA");
        // A fenda some pouco depois da implosão.
        if (cronica && t >= IMPLOSAO + 0.2) return;
        FendaFx.Instancia f = palco.efeito;
        FendaEstado e = f.estado;
        // The clock is offset by 40 seconds, and g, dtR and onda are fixed the same way as in the
        // rompe case of InvasaoFendaAbertura.
        e.t = 40.0 + t;
        e.g = 1;
        e.dtR = 30.0;
        e.onda = 1;
        e.respira = Math.sin(t * 1.6) * 0.5;
        e.brilhoCentro = 0;
        // In CRONICA the arcs drop from 9 to 0 at IMPLOSAO and the collapse eases in from t = 1.2;
        // other acts keep 5 arcs and no collapse.
        e.arcosN = cronica ? (t < IMPLOSAO ? 9 : 0) : 5;
        e.forca = cronica ? 0.9 : 0.85;
        e.colapso = cronica ? FxMat.ein((t - 1.2) / (IMPLOSAO - 1.2)) : 0;
        // The same instance is handed over each frame, with its state overwritten in place.
        lista.add(f);
    }

    private static void efeitos(PincelFx p) {
        if (!visivel()) return;
        double t = segundos();
        boolean cronica = ato.equals("CRONICA");
        if (cronica) {
            // Fumaça em volta da nave enquanto ela entra na fenda.
            if (t < IMPLOSAO) fumaca(p, nave(t).pos, t, 26, 10, 40, 26, 0.45);
            // Depois da implosão, um anel se expande a partir da fenda e apaga.
            double a = t - IMPLOSAO;
            // a is the time since the implosion, and k fades from 1 to 0 over 1.4 s; for example,
            // a = 0.7 gives k = 0.5 and r = 10 + 220 × (1 − 0.5^2.4) ≈ 188.
            double k = 1 - a / 1.4;
            if (a < 0 || k <= 0) return;
            double r = 10 + 220 * (1 - Math.pow(k, 2.4));
            // There are 81 points over 80 steps, so the last one repeats the first angle and
            // closes the loop; the vertical radius is 0.8 of the sideways one.
            double[][] anel = new double[81][];
            for (int i = 0; i < anel.length; i++) {
                double u = i * Math.PI * 2 / 80;
                anel[i] = xyz(palco.fenda.m_82549_(palco.direita.m_82490_(Math.cos(u) * r))
                        .m_82549_(palco.acima.m_82490_(Math.sin(u) * r * 0.8)));
            }
            // The glow width grows from 8 to 30 as a reaches 1.4, while the glow and core alpha
            // both fade with k.
            p.glow(anel, anel.length, j -> 8 + 22 * a / 1.4, j -> 0.5 * k,
                    COLAPSO_BRILHO[0], COLAPSO_BRILHO[1], COLAPSO_BRILHO[2], false);
            p.nucleo(anel, anel.length, j -> 1.4, j -> 0.9 * k, COLAPSO_NUCLEO[0], COLAPSO_NUCLEO[1],
                    COLAPSO_NUCLEO[2], false, true);
        } else if (ato.equals("RELIQUIA") && t < 4.5) {
            // Fumaça sob a nave parada.
            fumaca(p, palco.estacionada.m_82520_(0, -6, 0), t, 18, 12, 34, 14, 0.42);
        }
    }

    // Baforadas em anel ao redor de c, caindo em ciclo abaixo dele.
    private static void fumaca(PincelFx p, Vec3 c, double t, int n, int raioMin, int raioVar, int altura, double intens) {
        // p.passo thins the puffs (2 draws every other index); it is held at 1 or more so the loop
        // always advances.
        int passo = Math.max(1, p.passo());
        for (int i = 0; i < n; i += passo) {
            // Angle, radius, fall speed and size each come from FxMat.hash1 of the puff index with
            // a different second argument.
            double ang = FxMat.hash1(i, 3) * Math.PI * 2;
            double raio = raioMin + raioVar * FxMat.hash1(i, 4);
            // Each puff starts 6 below c and falls, wrapping every altura units; for example,
            // altura 26 cycles it between 6 and 32 below c.
            double ciclo = c.f_82480_ - 6 - (t * (3.0 + 5.0 * FxMat.hash1(i, 5)) % altura);
            p.sopro(c.f_82479_ + Math.cos(ang) * raio, ciclo, c.f_82481_ + Math.sin(ang) * raio,
                    7.0 + 9.0 * FxMat.hash1(i, 6), 0.04, 0.03, 0.03,
                    intens, 0.9, 0.3, 0.08, i % 16, ang, 0.3, 2);
        }
    }

    private static void limpar() {
        Palco anterior = palco;
        palco = null;
        quadroPack = false;
        ato = "";
        saiu = false;
        // The effect is deleted only if a stage existed.
        if (anterior != null) FendaFx.apagar(anterior.efeito);
    }

    static Vec3 estacionada(Vec3 foco) {
        // Before any state arrives, the parked spot is derived from foco the same way receber
        // derives it.
        return palco == null ? InvasaoTempoCena.estacionada(foco) : palco.estacionada;
    }

    static String exercito() {
        // Defaults to "cooler" while no stage exists.
        return palco == null ? "cooler" : palco.exercito;
    }

    static double[] xyz(Vec3 v) {
        return new double[]{v.f_82479_, v.f_82480_, v.f_82481_};
    }

    /**
     * Expects numeric x, y and z members, as in the zona object of a state message.
     */
    static Vec3 posicao(JsonObject j) {
        return new Vec3(j.get("x").getAsDouble(), j.get("y").getAsDouble(), j.get("z").getAsDouble());
    }

    private InvasaoCeu() {}

    static {
        // Registra a fenda, os efeitos do céu e as mensagens da invasão.
        FendaFx.fonte(InvasaoCeu::fendas);
        MundoFxRender.extra(new MundoFxRender.Extra() {
            @Override
            public boolean ativo(String dim) {
                // visivel runs first, so palco is non-null when the dimension id of its level is
                // compared.
                return visivel() && palco.nivel.m_46472_().m_135782_().toString().equals(dim);
            }

            @Override
            public void desenhar(PincelFx p, String d, long agoraMs, float parcial) {
                efeitos(p);
            }
        });
        // Leaving only sets the flag; the reset happens in atualizarCeu or in the next receber.
        InvasaoCliente.ouvir("sair", j -> saiu = true);
        InvasaoCliente.ouvir("estado", InvasaoCeu::receber);
    }
}
