package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Os efeitos do Amanhecer no mundo: as camadas de sprites e fitas que todas as peças do mundo
 * enchem no quadro (brilho, chama, almas, feixes…), a cor da aura de cada jogador, quem está
 * carregando a luz, e as peças próprias: almas que descem, lanternas que sobem, a luz do
 * amanhecer, os feixes da aurora e da noite e o brilho dos braços de quem carrega.
 */
final class AmMundoFx {

    private AmMundoFx() {
    }

    static AmMundoLote.Camada L_BRILHO, L_BRILHO_T, L_ALMA, L_CHAMA, L_DISCO, L_ESC_FEIXE, L_ESPIRAL,
            L_FAISCA, L_FEIXE, L_FLOCO, L_ONDA, L_RAIO, L_RISCO, L_RUNAS, L_SILHUETA, L_CRISTAL, L_ANEL;

    /** As cores de aura (RGB linear) de quem não tem cor própria, escolhidas pelo UUID. */
    static final float[][] PALETA = {
            {1.00f, 0.82f, 0.29f}, {0.37f, 0.78f, 1.00f}, {0.71f, 0.36f, 1.00f}, {1.00f, 0.35f, 0.29f},
            {0.49f, 1.00f, 0.54f}, {1.00f, 1.00f, 1.00f}, {1.00f, 0.60f, 0.23f}, {1.00f, 0.42f, 0.82f},
    };
    /** A minha aura. */
    static final float[] AURA_EU = {0.37f, 0.78f, 1.00f};

    /** Ids (de entidade) de quem está carregando a luz neste tick. */
    static final Set<Integer> CARREGA = new HashSet<>();

    /** Cria as camadas no primeiro uso (as texturas nascem na thread de render). */
    static void camadas() {
        if (L_BRILHO != null) return;
        ResourceLocation brilho = AmPalcoLote.BRILHO().rl(), faisca = AmPalcoLote.FAISCA().rl(),
                rastro = AmPalcoLote.RASTRO().rl(), feixe = AmPalcoLote.FEIXE().rl(),
                anel = AmPalcoLote.ANEL().rl(), mancha = AmPalcoLote.MANCHA().rl(), runas = AmPalcoLote.RUNAS().rl();
        ResourceLocation espiral = AmPalcoGl.textura("mundofx_espiral", 128, 128, true, false,
                (x, y, u, v, o) -> espiral(u, v, o)).rl();
        // as escuras (alfa) antes das aditivas
        L_BRILHO_T = AmMundoLote.camada("fx_brilho_t", brilho, false, 10);
        L_ESC_FEIXE = AmMundoLote.camada("fx_esc_feixe", feixe, false, 11);
        L_SILHUETA = AmMundoLote.camada("fx_silhueta", mancha, false, 12);
        L_FEIXE = AmMundoLote.camada("fx_feixe", feixe, true, 20);
        L_RAIO = AmMundoLote.camada("fx_raio", rastro, true, 21);
        L_RISCO = AmMundoLote.camada("fx_risco", rastro, true, 22);
        L_ONDA = AmMundoLote.camada("fx_onda", anel, true, 23);
        L_ANEL = AmMundoLote.camada("fx_anel", anel, true, 24);
        L_DISCO = AmMundoLote.camada("fx_disco", brilho, true, 25);
        L_ESPIRAL = AmMundoLote.camada("fx_espiral", espiral, true, 26);
        L_RUNAS = AmMundoLote.camada("fx_runas", runas, true, 27);
        L_CRISTAL = AmMundoLote.camada("fx_cristal", feixe, true, 28);
        L_FLOCO = AmMundoLote.camada("fx_floco", faisca, true, 29);
        L_CHAMA = AmMundoLote.camada("fx_chama", faisca, true, 30);
        L_ALMA = AmMundoLote.camada("fx_alma", brilho, true, 31);
        L_FAISCA = AmMundoLote.camada("fx_faisca", faisca, true, 32);
        L_BRILHO = AmMundoLote.camada("fx_brilho", brilho, true, 40);
    }

    /** Espiral de três braços que some na borda. */
    static void espiral(double u, double v, double[] o) {
        double x = u * 2 - 1, y = v * 2 - 1, r = Math.sqrt(x * x + y * y);
        double a = Math.atan2(y, x);
        double braco = 0.5 + 0.5 * Math.cos(3 * a - r * 9.0);
        double k = Math.pow(braco, 3) * AmPalcoRuido.clamp(1 - r, 0, 1) * AmPalcoRuido.clamp(r * 4, 0, 1);
        o[0] = o[1] = o[2] = 1;
        o[3] = k;
    }

    /** A cor da aura do jogador: a minha, ou uma da paleta pelo UUID. */
    static float[] aura(Player p) {
        if (p == Minecraft.m_91087_().f_91074_) return AURA_EU;
        long h = p.m_20148_().getLeastSignificantBits();
        return PALETA[(int) (Math.max(0L, Math.abs(h)) % PALETA.length)];
    }

    /** Quem carrega neste tick: os que usam o item (braço erguido) ou batem; eu, pela carga. */
    static void tick(Minecraft mc) {
        CARREGA.clear();
        if (mc.f_91073_ == null || !AmCliente.ativo()) return;
        for (AbstractClientPlayer p : mc.f_91073_.m_6907_()) {
            if (p.m_5833_()) continue;
            if (p.m_6117_() || p.f_20911_) CARREGA.add(p.m_19879_());
        }
        if (mc.f_91074_ != null) {
            double carga = 0;
            try { carga = AmCorrida.carga(); } catch (RuntimeException | LinkageError ignorado) { }
            if (carga > 0) CARREGA.add(mc.f_91074_.m_19879_());
        }
    }

    /** O orbe da noite: a força (0..1) da curva "noite.orbe". */
    static double orbeNoite() {
        return AmPalcoRuido.clamp(AmCliente.curva("noite.orbe", 0.0), 0.0, 1.0);
    }

    /** As peças próprias do quadro: almas que descem e o brilho dos braços de quem carrega. */
    static void desenhar() {
        almas();
        bracos();
    }

    /** Almas ("almas.n" = densidade 0..1) descendo em espiral em volta da origem do show. */
    static void almas() {
        double n = AmPalcoRuido.clamp(AmMundo.cv("almas.n"), 0, 1) * AmPalcoRuido.clamp(AmMundo.cv("almas.descem") + 0.5, 0, 1);
        int q = (int) Math.round(n * 60);
        if (q <= 0 || L_ALMA == null) return;
        double t = AmCliente.tBloco();
        double[] w = new double[3];
        for (int i = 0; i < q; i++) {
            AmMotor.Mulberry R = new AmMotor.Mulberry(7001 + i);
            double ang = R.proximo() * Math.PI * 2 + t * 0.15, raio = 12 + R.proximo() * 50;
            double alt = 70 - ((t * (2.0 + R.proximo() * 3.0) + R.proximo() * 70) % 70);
            AmMundo.mundo(Math.cos(ang) * raio, alt, Math.sin(ang) * raio, w);
            float a = (float) (0.55 * Math.min(1.0, alt / 8.0));
            L_ALMA.sprite(AmMundo.rx(w[0]), AmMundo.ry(w[1]), AmMundo.rz(w[2]), 0.9f, 0.62f, 0.85f, 1.0f, a);
        }
    }

    /** O brilho na mão de quem carrega, na cor da aura ("multidao.braco" = força). */
    static void bracos() {
        double k = AmPalcoRuido.clamp(AmMundo.cv("multidao.braco"), 0, 1);
        Minecraft mc = Minecraft.m_91087_();
        if (k <= 0.003 || mc.f_91073_ == null || L_BRILHO == null) return;
        float pt = mc.m_91296_();
        for (AbstractClientPlayer p : mc.f_91073_.m_6907_()) {
            if (!CARREGA.contains(p.m_19879_())) continue;
            Vec3 v = p.m_20318_(pt);
            float[] c = aura(p);
            L_BRILHO.sprite(AmMundo.rx(v.f_82479_), AmMundo.ry(v.f_82480_ + p.m_20206_() + 0.3), AmMundo.rz(v.f_82481_),
                    1.4f, c[0], c[1], c[2], (float) (0.8 * k));
        }
    }

    /** Os feixes da aurora e da noite: do centro do show até o céu. */
    static void feixes() {
        if (L_FEIXE == null) return;
        double au = AmPalcoRuido.clamp(AmMundo.cv("aurora.feixe"), 0, 1);
        double no = AmPalcoRuido.clamp(AmMundo.cv("noite.feixe"), 0, 1);
        if (au <= 0.003 && no <= 0.003) return;
        double[] a = new double[3], b = new double[3];
        AmMundo.mundo(0, 0, 0, a);
        AmMundo.mundo(0, 240, 0, b);
        if (au > 0.003) {
            L_FEIXE.faixa(AmMundo.rx(a[0]), AmMundo.ry(a[1]), AmMundo.rz(a[2]), AmMundo.rx(b[0]), AmMundo.ry(b[1]),
                    AmMundo.rz(b[2]), (float) (6.0 * au), 1.0f, 0.72f, 0.30f, (float) au);
        }
        if (no > 0.003) {
            L_ESC_FEIXE.faixa(AmMundo.rx(a[0]), AmMundo.ry(a[1]), AmMundo.rz(a[2]), AmMundo.rx(b[0]), AmMundo.ry(b[1]),
                    AmMundo.rz(b[2]), (float) (8.0 * no), 0.10f, 0.03f, 0.18f, (float) (0.8 * no));
            L_FEIXE.faixa(AmMundo.rx(a[0]), AmMundo.ry(a[1]), AmMundo.rz(a[2]), AmMundo.rx(b[0]), AmMundo.ry(b[1]),
                    AmMundo.rz(b[2]), (float) (2.2 * no), 0.71f, 0.36f, 1.0f, (float) no);
        }
    }

    /** As lanternas que sobem da praça ("lanternas.sobe" = quanto já subiram). */
    static void lanternas() {
        double sobe = AmPalcoRuido.clamp(AmMundo.cv("lanternas.sobe"), 0, 1);
        if (sobe <= 0.003 || L_CHAMA == null) return;
        double t = AmCliente.tBloco();
        double[] w = new double[3];
        for (int i = 0; i < 48; i++) {
            AmMotor.Mulberry R = new AmMotor.Mulberry(4242 + i);
            double x = (R.proximo() - 0.5) * 90, z = (R.proximo() - 0.5) * 70;
            double y = 2 + sobe * (40 + R.proximo() * 80) + Math.sin(t * 0.7 + i) * 0.6;
            AmMundo.mundo(x, y, z, w);
            float fx = AmMundo.rx(w[0]), fy = AmMundo.ry(w[1]), fz = AmMundo.rz(w[2]);
            L_CHAMA.sprite(fx, fy, fz, 0.7f, 1.0f, 0.62f, 0.25f, 0.9f);
            L_BRILHO.sprite(fx, fy, fz, 2.6f, 1.0f, 0.45f, 0.12f, 0.35f);
        }
    }

    /** A luz do amanhecer ("mundo.luz"): um brilho largo e quente acima da origem do show. */
    static void luz() {
        double k = AmPalcoRuido.clamp(AmMundo.cv("mundo.luz"), 0, 1);
        if (k <= 0.003 || L_BRILHO == null) return;
        double[] w = new double[3];
        AmMundo.mundo(0, 120, -160, w);
        L_BRILHO.sprite(AmMundo.rx(w[0]), AmMundo.ry(w[1]), AmMundo.rz(w[2]), (float) (180 * k), 1.0f, 0.78f, 0.45f, (float) (0.6 * k));
        L_BRILHO.sprite(AmMundo.rx(w[0]), AmMundo.ry(w[1]), AmMundo.rz(w[2]), (float) (60 * k), 1.0f, 0.92f, 0.75f, (float) k);
    }

    /** A multidão sem o desenho próprio: só a aura de cada jogador no show. */
    static void multidao(Minecraft mc) {
        if (mc.f_91073_ == null || L_BRILHO_T == null) return;
        float pt = mc.m_91296_();
        for (AbstractClientPlayer p : mc.f_91073_.m_6907_()) {
            if (p.m_5833_()) continue;
            Vec3 v = p.m_20318_(pt);
            float[] c = aura(p);
            L_BRILHO.sprite(AmMundo.rx(v.f_82479_), AmMundo.ry(v.f_82480_ + 1.0), AmMundo.rz(v.f_82481_), 2.2f,
                    c[0], c[1], c[2], 0.25f);
        }
    }

    static void limpar() {
        CARREGA.clear();
    }
}
