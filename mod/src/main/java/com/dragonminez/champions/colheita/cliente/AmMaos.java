package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmMaosCalc;
import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.eventoaovivo.cliente.EvAtoresRender;
import com.dragonminez.champions.eventoaovivo.cliente.EvEfeitosDimensao;
import com.dragonminez.common.config.ConfigManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import software.bernie.geckolib.cache.object.GeoBone;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class AmMaos {

    private AmMaos() {}

    // ===== flags ===========================================================
    static final String P = "dragonminez.champions.amanhecer.v4.maos";
    public static final boolean LIGADO =
            !"false".equalsIgnoreCase(System.getProperty(P, "true"));
    static boolean jvm(String k, boolean padrao) {
        String v = System.getProperty(P + "." + k);
        // Any value other than "false", in any case, counts as on, so "0" or "no" still switch it
        // on.
        return v == null ? padrao : !"false".equalsIgnoreCase(v);
    }
    /** Valor final de uma opcao do bloco "maos" (propriedade JVM e contrato). */
    static boolean opcao(String campo, boolean padrao) {
        // The JVM property can only switch an option off. If the contract lookup fails, the
        // default is used.
        if (!LIGADO || !jvm(campo, true)) return false;
        try {
            return AmV4Cliente.peca("maos") && AmV4Cliente.opcao("maos", campo, padrao);
        } catch (RuntimeException | LinkageError ignored) {
            return padrao;
        }
    }
    static boolean dominioLigado() { return opcao("dominio", true); }
    /**
     * The audit bit must also be clear.
     */
    static boolean rostoLigado() { return opcao("rosto", true) && (auditDesligar & 0x40) == 0; }
    static boolean vislumbreLigado() { return opcao("vislumbre", true) && (auditDesligar & 0x100) == 0; }
    static boolean olharLigado() { return opcao("olhar", true) && (auditDesligar & 0x200) == 0; }

    /** Modo reduzido: propriedade JVM, opcao do contrato, config do usuario ou quadros lentos. */
    static boolean reduzido() {
        if ("true".equalsIgnoreCase(System.getProperty(P + ".reduzido"))) return true;
        try {
            if (AmV4Cliente.opcao("maos", "reduzido", false)) return true;
        } catch (RuntimeException | LinkageError ignored) {}
        try {
            if (ConfigManager.getUserConfig().isChampionsReducedParticles()) return true;
        } catch (RuntimeException | LinkageError ignored) {}
        // An average over 25 ms per frame means below 40 fps.
        return AmMundo.msMedio > 25.0;   // quadros lentos
    }

    /** Shader de queima; "textura" na propriedade JVM ou na opcao "queima" troca pela textura. */
    static boolean queimaShader() {
        if ("textura".equalsIgnoreCase(System.getProperty(P + ".queima", "shader"))) return false;
        // opcao "queima" do contrato
        try {
            JsonObject v4 = AmV4Cliente.estadoV4();
            if (v4 != null && v4.has("maos") && v4.getAsJsonObject("maos").has("queima")
                    && "textura".equalsIgnoreCase(
                            v4.getAsJsonObject("maos").get("queima").getAsString())) return false;
        } catch (RuntimeException | LinkageError ignored) {}
        // The shader also needs AmMaosMundo.CORPO to exist.
        return (auditDesligar & 0x20) == 0 && AmMaosMundo.CORPO != null;
    }

    /** Bits que desligam partes desta peca para auditoria. */
    public static volatile int auditDesligar = 0;
    //   0x08 fitas  0x20 queima shader  0x40 rosto  0x100 vislumbre
    //   0x200 olhar

    // ===== ganchos =========================================================
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}
        @SubscribeEvent
        public static void setup(FMLClientSetupEvent e) {
            if (!LIGADO) return;
            // Each hook keeps the one already installed and calls it first, so several pieces can
            // chain on the same slot.
            e.enqueueWork(() -> {
                AmV4Cliente.ouvir("janela", AmMaos::janela);
                AmV4Cliente.ouvir("maos", o -> {});
                // As malhas desenhadas depois da peca anterior.
                AmMundo.Peca antes = AmMundo.PUXAO;
                AmMundo.PUXAO = () -> { if (antes != null) antes.desenhar(); AmMaosMundo.desenhar(); };
                // Olhar: as pupilas nos ossos dos atores.
                BiConsumer<String, Function<String, GeoBone>> antesOssos = EvAtoresRender.OSSOS;
                EvAtoresRender.OSSOS = (id, osso) -> {
                    if (antesOssos != null) antesOssos.accept(id, osso);
                    AmMaos.pupilas(id, osso);
                };
                // A escuridao desta peca, dentro da luz do dominio.
                Consumer<Vector3f> antesLuz = EvEfeitosDimensao.LUZ;
                EvEfeitosDimensao.LUZ = c -> { if (antesLuz != null) antesLuz.accept(c); AmMaos.luz(c); };
            });
        }
    }

    // ===== contas de cena vindas das janelas ===============================
    static final Map<String, double[]> CONTAS = new ConcurrentHashMap<>();
    // [n, plateia, fim, lumes]

    static void janela(JsonObject o) {
        try {
            String id = o.has("id") ? o.get("id").getAsString() : "";
            if (!id.startsWith("maos_")) return;
            // -1 in n makes conta fall back to the V4 state; -1 in lumes makes luzPaga report no
            // count.
            double[] c = CONTAS.computeIfAbsent(id, k -> new double[] { -1, 0, 0, -1 });
            String fase = o.has("fase") ? o.get("fase").getAsString() : "";
            // "abre" resets count, end and lumes but keeps plateia; it runs before n is read, so
            // an n in the same message still applies.
            if ("abre".equals(fase)) { c[0] = 0; c[2] = 0; c[3] = -1; }
            // The count never goes down within a window, so a late message with a smaller n is
            // ignored.
            if (o.has("n")) c[0] = Math.max(c[0], o.get("n").getAsDouble());
            if (o.has("plateia")) c[1] = o.get("plateia").getAsDouble();
            if ("fim".equals(fase)) c[2] = 1;
            if (o.has("lumes")) c[3] = o.get("lumes").getAsDouble();
        } catch (RuntimeException ignored) {}
    }

    static double conta(String id) {
        double[] c = CONTAS.get(id);
        if (c != null && c[0] >= 0) return c[0];
        try {   // sem conta local: procura a janela no estado V4
            JsonObject v4 = AmV4Cliente.estadoV4();
            if (v4 != null && v4.has("janelas")) {
                for (JsonElement e : v4.getAsJsonArray("janelas")) {
                    JsonObject j = e.getAsJsonObject();
                    // An entry without "id" or "n" throws, and the whole lookup returns -1.
                    if (id.equals(j.get("id").getAsString())) return j.get("n").getAsDouble();
                }
            }
            return -1;
        } catch (RuntimeException ignored) { return -1; }
    }

    /** Plateia da janela; 80 quando nao veio. */
    static double plateia(String id) {
        double[] c = CONTAS.get(id);
        // Zero or negative plateia also gives 80.
        return c != null && c[1] > 0 ? c[1] : 80;
    }

    /** Lumes da janela "maos_salva"; -1 sem conta. */
    static double luzPaga() {
        double[] c = CONTAS.get("maos_salva");
        return c == null ? -1 : c[3];
    }

    // ===== estado natural ==================================================
    // 0.7 e o padrao quando nao ha pacote "maos_luz" recente com o p.
    static double pLive() {
        try {
            JsonObject p = AmV4Cliente.ultimo("pct");
            if (p == null || !p.has("id") || !"maos_luz".equals(p.get("id").getAsString())
                    || !p.has("p")) return 0.7;
            long rec = p.has("_recebidoMs") ? p.get("_recebidoMs").getAsLong() : 0;
            // With no _recebidoMs the receive time is 0, so the packet counts as old.
            if (AmCliente.agoraMs() - rec >= 2000) return 0.7;   // pacote velho
            return AmMaosCalc.clamp(p.get("p").getAsDouble(), 0, 1);
        } catch (RuntimeException | LinkageError e) { return 0.7; }
    }

    // ===== estado por frame ================================================
    static AmMaosCalc.Dados D = AmMaosCalc.VAZIO;
    static double s = Double.NaN;          // tempo cru do dominio neste frame
    static long epoca;                      // epoca da fonte deste frame
    static AmMotor.Estado E;
    static double sv = Double.NaN;         // vislumbre: tempo cru
    static AmMotor.Estado EV;
    static AmMotor.Estado EA;              // estado do bloco "abertura" quando ha rosto
    private static long quadroCalc = -1;
    static long quadroMeu;

    @SubscribeEvent
    public static void quadroEv(TickEvent.RenderTickEvent ev) {
        if (ev.phase == TickEvent.Phase.START) quadroMeu++;
    }

    static void quadro() {
        long q = quadroMeu;
        // Runs at most once per render frame; luz, nevoa, fitasV3, reiNoDominio and olhar all call
        // it.
        if (q == quadroCalc) return;
        quadroCalc = q;
        // Cleared before the LIGADO and show checks, so a failed frame never carries the last
        // frame's darkness.
        s = Double.NaN; E = null; EA = null; escuro = 0; ouro = 0;
        if (!LIGADO) return;
        AmShow S;
        try { S = AmShow.get(); } catch (RuntimeException | LinkageError e) { return; }
        if (S == null) return;
        D = AmMaosCalc.de(S);
        Map<String, double[]> anc = AmCliente.ancorasShow();
        try {
            if (D.dominio && dominioLigado()) {
                // a ultima fonte valida do sobreposto define o tempo
                for (AmCliente.Fonte F : AmCliente.fontes()) {
                    // No break: the last source that matches wins. Times up to 1.5 s past the end
                    // are still accepted.
                    if (!D.sobreposto.equals(F.sobreposto()) || F.t() < 0
                            || F.t() > D.dur + 1.5) continue;
                    s = F.t(); epoca = F.epoca();
                }
                // The state is clamped just under dur, but s keeps the raw time, which
                // escuroQuadro checks against dur.
                if (!Double.isNaN(s)) E = AmMotor.estado(S, D.sobreposto,
                        Math.min(s, D.dur - 1e-4), anc);
            }
            AmMotor.Estado est = AmCliente.estado();
            if (est != null && "abertura".equals(est.bloco) && D.temRosto()) EA = est;
            vislumbre(S, anc);
            escuroQuadro();
        } catch (RuntimeException f) {
            // Logs only once every 600 frames, so a failure repeated each frame does not flood the
            // log.
            if (AmMundo.quadros % 600 == 1)
                AmCliente.LOG.warn("[Amanhecer/maos] o quadro falhou: {}", f.toString());
            // Clearing s and E makes noDominio false, so every hook falls back to its neutral
            // value.
            s = Double.NaN; E = null;
        }
    }

    static boolean noDominio() { return !Double.isNaN(s) && E != null; }

    /** Curva do estado do dominio, com padrao fora dele. */
    static double cv(String n, double padrao) {
        AmMotor.Estado e = E;
        return e == null ? padrao : e.curva(n, padrao);
    }

    // ===== vislumbre =======================================================
    //
    // Arma quando a aurora cruza 0.15 (vindo de baixo) no bloco atual; T0 e o
    // instante dessa passagem.
    static long vislumbreDe = -1;
    static double vislumbreT0 = Double.NaN;
    static double somAte;
    static double auroraAntes = -1;

    static void vislumbre(AmShow S, Map<String, double[]> anc) {
        sv = Double.NaN; EV = null;
        if (!D.vislumbre || !vislumbreLigado()) return;
        // Leaving the aurora block forgets the last sample, so a new crossing needs a fresh
        // reading below 0.15.
        if (!"aurora".equals(AmCliente.bloco())) { auroraAntes = -1; return; }
        long bms = AmCliente.blocoMs();
        double au = AmCliente.aurora();
        double agora = AmCliente.agoraMsD() / 1000.0;
        // A crossing arms at most once per block start (blocoMs). It needs a previous sample below
        // 0.15 and a current one in [0.15, 0.25), so a jump from 0.10 straight to 0.40 does not
        // arm.
        if (vislumbreDe != bms) {
            if (auroraAntes >= 0 && auroraAntes < 0.15 && au >= 0.15 && au < 0.25) {
                // A start just below zero lets a sound at t = 0 play, since t > somAte.
                vislumbreDe = bms; vislumbreT0 = agora; somAte = -1e-2;
            }
            auroraAntes = au;
            if (vislumbreDe != bms) return;
        }
        double t = agora - vislumbreT0;
        if (t < 0 || t > D.vislumbreDur) return;
        sv = t;
        AmShow.Bloco B = S.bloco("maos_vislumbre");
        if (B == null) return;
        EV = AmMotor.estado(S, "maos_vislumbre", t, anc);
        // tocar returns how far sounds have played, so each sound fires once as t moves forward.
        if (t > somAte) somAte = AmSom.tocar(B, somAte, t);
    }

    // ===== o rei ===========================================================
    /**
     * O rei no dominio: mistura o ator com a posicao calculada pelo peso do
     * dominio. Fora do dominio ou sem posicao: o ator intacto.
     */
    public static AmMotor.AtorS reiNoDominio(AmMotor.AtorS a) {
        try {
            quadro();
            if (a == null || !noDominio() || D.reiPos == null) return a;
            // A weight this small returns the same actor object, with no copy.
            double w = AmMaosCalc.pesoRei(s, D.dur, D.reiMistura);
            if (w <= 1e-4) return a;
            double[] r = AmMaosCalc.rei(D, s, AmCliente.ancorasShow());
            AmMotor.AtorS b = new AmMotor.AtorS();
            // A new actor is built so the caller's actor is never changed; a NaN in r keeps the
            // actor's own value.
            b.id = a.id; b.modelo = a.modelo; b.clipe = a.clipe; b.variante = a.variante;
            b.tl = a.tl; b.vis = a.vis; b.brilho = a.brilho; b.pitch = a.pitch; b.rolo = a.rolo;
            for (int i = 0; i < 3; i++)
                b.pos[i] = Double.isNaN(r[i]) ? a.pos[i] : AmMaosCalc.lerp(a.pos[i], r[i], w);
            b.esc = Double.isNaN(r[3]) ? a.esc : AmMaosCalc.lerp(a.esc, r[3], w);
            b.yaw = Double.isNaN(r[4]) ? a.yaw
                    : AmMaosCalc.lerp(a.yaw, AmMaosCalc.perto(a.yaw, r[4]), w);
            return b;
        } catch (RuntimeException | LinkageError ignored) { return a; }
    }

    /** Curva "dominio.olho" (0..1) do frame; 0 fora do dominio. */
    public static double olho() {
        return noDominio() ? AmMaosCalc.clamp(cv("dominio.olho", 0), 0, 1) : 0;
    }

    // ===== pupilas que seguem a camera =====================================
    //
    // Visual puro: move so os ossos das pupilas.

    static void pupilas(String id, Function<String, GeoBone> osso) {
        // so o am_rei curva a pupila
        if (!LIGADO || !"am_rei".equals(id)) return;
        double k = olho();
        // A near-zero scale would make k16 near zero and the division below blow up.
        if (k <= 0.01 || AmMundoRei.esc <= 1e-6) return;
        Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        double wx = cam.f_82479_ - AmMundoRei.bx;
        double wy = cam.f_82480_ - AmMundoRei.by;
        double wz = cam.f_82481_ - AmMundoRei.bz;
        // camera nas coordenadas do modelo (em pixels de 1/16)
        double k16 = 16.0 * AmMundoRei.esc;
        float mx = (float) ((AmMundoRei.PX[0] * wx + AmMundoRei.PY[0] * wy
                + AmMundoRei.PZ[0] * wz) / k16);
        float my = (float) ((AmMundoRei.PX[1] * wx + AmMundoRei.PY[1] * wy
                + AmMundoRei.PZ[1] * wz) / k16);
        float mz = (float) ((AmMundoRei.PX[2] * wx + AmMundoRei.PY[2] * wy
                + AmMundoRei.PZ[2] * wz) / k16);
        for (String n : new String[] { "pupila_d", "pupila_e" }) {
            GeoBone b = osso.apply(n);
            if (b == null) continue;
            // Only the parent chain is used, so the pupil's own offset is left out of the space
            // the target is measured in.
            Matrix4f pai = b.getParent() == null
                    ? new Matrix4f() : cadeia(b.getParent());
            Vector4f lc = new Vector4f(mx, my, mz, 1f);
            // JOML's invert works in place, so the parent matrix is copied first; the parent chain
            // is inverted only to bring the camera point into the bone's parent space.
            new Matrix4f(pai).invert().transform(lc);     // ponto no espaco do pai
            // X takes the minus sign because cadeia translates by -posX; Y and Z add, as they do
            // there.
            double px = b.getPivotX() - b.getPosX();                // pivo no espaco do pai
            double py = b.getPivotY() + b.getPosY();
            double pz = b.getPivotZ() + b.getPosZ();
            // deslocamento da pupila no espaco do pai do osso
            double[] o = AmMaosCalc.pupila(lc.x * 16f - px, lc.y * 16f - py, lc.z * 16f - pz, k);
            // The X offset is subtracted to match that mirrored X; only position changes, never
            // rotation.
            b.setPosX((float) (b.getPosX() - o[0]));               // x invertido
            b.setPosY((float) (b.getPosY() + o[1]));
        }
    }

    /** Matriz do espaco do modelo ate o osso, seguindo a cadeia de pais. */
    static Matrix4f cadeia(GeoBone b) {
        // The recursion builds root first, so each bone's local transform is applied after its
        // parents': position, pivot, Z then Y then X rotation, scale, then back off the pivot.
        Matrix4f m = b.getParent() == null
                ? new Matrix4f() : cadeia(b.getParent());
        float px = b.getPivotX() / 16f, py = b.getPivotY() / 16f, pz = b.getPivotZ() / 16f;
        m.translate(-b.getPosX() / 16f, b.getPosY() / 16f, b.getPosZ() / 16f)
         .translate(px, py, pz);
        if (b.getRotZ() != 0) m.rotateZ(b.getRotZ());
        if (b.getRotY() != 0) m.rotateY(b.getRotY());
        if (b.getRotX() != 0) m.rotateX(b.getRotX());
        return m.scale(b.getScaleX(), b.getScaleY(), b.getScaleZ())
                .translate(-px, -py, -pz);
    }

    // ===== a escuridao do dominio ==========================================

    /** 0..1: quanto o dominio escurece o mundo neste frame. */
    static double escuro;
    /** 0..1: o tom dourado somado a escuridao. */
    static double ouro;

    /**
     * Escuridao do frame: "dominio.fecha" vezes (1 - "dominio.abre"), so com a
     * camera dentro do raio do dominio; o ouro segue o raio do sol.
     */
    static void escuroQuadro() {
        escuro = 0; ouro = 0;
        if (!noDominio() || !jvm("escuro", true)) return;
        double fecha = AmMaosCalc.clamp(cv("dominio.fecha", 0), 0, 1);
        double abre = AmMaosCalc.clamp(cv("dominio.abre", 0), 0, 1);
        double f = fecha * (1 - abre);
        // s may be up to 1.5 s past dur, so this ends the darkness at dur.
        if (f <= 1e-3 || s > D.dur) return;
        Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        Vec3 c = AmCliente.mundo(D.centro);
        // The camera must be at least one block inside the radius.
        if (cam.m_82554_(c) >= D.raio - 1) return;   // camera fora do dominio: sem escuro
        escuro = f;
        double solR = AmMaosCalc.solR(cv("dominio.esfera", 0), pLive(),
                AmMaosCalc.pulso(s, s));
        // solR 6 gives half the gold, and 12 or more gives the full f.
        ouro = f * AmMaosCalc.clamp(solR / 12.0, 0, 1);
    }

    /** Escurece a luz ambiente e soma um tom dourado, limitado a 1. */
    static void luz(Vector3f c) {
        if (!LIGADO) return;
        quadro();
        double e = escuro, o = ouro;
        if (e <= 1e-3) return;
        // At full darkness e = 1 the light is multiplied by 0.38.
        float k = (float) (1.0 - 0.62 * e);   // o breu, nao o nada
        c.mul(k);
        // At o = 1 this adds 0.15, 0.09 and 0.03.
        if (o > 1e-3) c.add((float) (0.30 * o * 0.5), (float) (0.18 * o * 0.5),
                (float) (0.06 * o * 0.5));
        // Only the top is clamped; the multiply above cannot make a channel negative.
        c.set(Math.min(1f, c.x), Math.min(1f, c.y), Math.min(1f, c.z));
    }

    /** Cor da neblina escurecida pela escuridao do dominio. */
    public static float[] nevoa(float[] c) {
        try {
            if (c == null || !LIGADO) return c;
            quadro();
            double e = escuro;
            if (e <= 1e-3) return c;
            // At e = 1 the fog keeps 25% of its colour; a new array is returned and c is not
            // changed.
            float k = (float) (1.0 - 0.75 * e);
            return new float[] { c[0] * k, c[1] * k, c[2] * k };
        } catch (RuntimeException | LinkageError ex) { return c; }
    }

    /** Multiplicador das fitas: 1 fora do dominio; dentro, 1 - "dominio.fitas". */
    public static double fitasV3() {
        try {
            quadro();
            // 1 << 3 is the 0x08 "fitas" audit bit.
            if (!noDominio() || (auditDesligar & (1 << 3)) != 0) return 1;
            return 1.0 - AmMaosCalc.clamp(cv("dominio.fitas", 0), 0, 1);
        } catch (RuntimeException | LinkageError ex) { return 1; }
    }

    // ===== olhar (lado do jogo) ============================================
    //
    // Com o mouse parado, vira a camera do jogador aos poucos para o alvo da
    // janela de tempo do dominio em que o frame cai.

    static double mx = Double.NaN, my = Double.NaN;
    // Ultimo movimento do mouse; o olhar espera 600 ms depois dele.
    static long mouseNs;

    @SubscribeEvent
    public static void olhar(TickEvent.RenderTickEvent ev) {
        if (ev.phase != TickEvent.Phase.START || !LIGADO) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;   // sem mundo / tela aberta
        try {
            double x = mc.f_91067_.m_91589_(), y = mc.f_91067_.m_91594_();
            // The first sample only records the position; a total move above 0.5 on both axes
            // restarts the wait.
            if (!Double.isNaN(mx) && (Math.abs(x - mx) + Math.abs(y - my)) > 0.5)
                mouseNs = System.nanoTime();
            mx = x; my = y;
            if (!olharLigado() || !AmCliente.ativo() || !"jogo".equals(AmCliente.modo())) return;
            quadro();
            if (!noDominio() || D.olhar.isEmpty()) return;        // o caso comum sai aqui
            if (System.nanoTime() - mouseNs < 600_000_000L) return;   // mouse mexido ha pouco
            // o alvo: a ultima janela do olhar que contem o tempo deste frame
            AmMaosCalc.Olhar o = null;
            // Windows may overlap; the last one listed that contains s wins.
            for (AmMaosCalc.Olhar k : D.olhar) if (s >= k.de() && s <= k.ate()) o = k;
            if (o == null) return;
            // Anchor "o" means plain coordinates, and an unknown anchor also falls back to them.
            double[] a = "o".equals(o.anc()) ? null : AmCliente.ancora(o.anc());
            Vec3 alvo = a == null
                    ? AmCliente.mundo(o.x(), o.y(), o.z())
                    : AmCliente.mundo(a[0] + o.x(), a[1] + o.y(), a[2] + o.z());
            Vec3 olho = mc.f_91074_.m_20299_(ev.renderTickTime);
            double dx = alvo.f_82479_ - olho.f_82479_, dy = alvo.f_82480_ - olho.f_82480_,
                    dz = alvo.f_82481_ - olho.f_82481_;
            double h = Math.sqrt(dx * dx + dz * dz);
            // Within about a block of the target the direction is undefined, so the view is left
            // alone.
            if (h + Math.abs(dy) < 1) return;   // em cima do alvo: não há direção
            float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            float pitch = (float) -Math.toDegrees(Math.atan2(dy, h));
            // suave: fração por frame do caminho restante (frame-independente).
            // dt limitado: picos de carregamento não dão tranco.
            double dt = Math.min(0.1, AmMundo.dt > 0 ? AmMundo.dt : 0.016);
            // At 60 fps (dt 0.016) with peso 1, k ≈ 0.05 of the remaining angle per frame; at the
            // 0.1 cap it is ≈ 0.27.
            double k = 1.0 - Math.exp(-dt * o.peso() * 3.2);
            float y0 = mc.f_91074_.m_146908_(), p0 = mc.f_91074_.m_146909_();
            float dyaw = Mth.m_14177_(yaw - y0), dp = pitch - p0;
            // A 0.3 degree dead zone stops the view from creeping endlessly toward the target.
            if (Math.abs(dyaw) < 0.3f && Math.abs(dp) < 0.3f) return;   // já olha
            mc.f_91074_.m_146922_(y0 + (float) (dyaw * k));
            mc.f_91074_.m_146926_(Mth.m_14036_(p0 + (float) (dp * k), -90f, 90f));
            mc.f_91074_.f_19859_ = mc.f_91074_.m_146908_();        // sem o lerp da câmera
            mc.f_91074_.f_19860_ = mc.f_91074_.m_146909_();
        } catch (RuntimeException | LinkageError ignored) {}
    }

    // ===== ciclo de vida ===================================================
    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
        // Window counts and vislumbre arming are per session and are dropped on logout.
        CONTAS.clear();
        vislumbreDe = -1;
        auroraAntes = -1;
        s = Double.NaN; E = null; EV = null; EA = null;
        AmMaosMundo.limpar();
        AmMaosHud.limpar();
    }

    /** Uma linha de diagnostico desta peca. */
    public static String auditInfo() {
        // Locale.ROOT keeps the decimal point as '.' in every locale; NaN times are printed as -1.
        return String.format(Locale.ROOT,
                "maos: ligado=%s dominio=%s s=%.2f vislumbre=%.2f rosto=%s queima=%s "
                + "reduzido=%s pLive=%.2f | %s",
                LIGADO, D.dominio, Double.isNaN(s) ? -1 : s, Double.isNaN(sv) ? -1 : sv,
                EA != null, queimaShader() ? "shader" : "textura", reduzido(), pLive(),
                AmMaosMundo.auditInfo());
    }
}
