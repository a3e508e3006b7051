package com.dragonminez.champions.natal.cliente.coracao;

import com.dragonminez.champions.natal.cliente.NatalClienteRede;
import com.dragonminez.champions.natal.comum.NatalCoracao;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Cliente do Coração: guarda o último pacote do servidor, monta a cada tique a vista do cartão
 * (fase, tempos, distância, se a pessoa está dentro e a sua parte) e, a cada quadro, projeta o
 * marcador do Coração na tela (preso à borda quando ele está fora dela).
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class NatalCoracaoCliente {
    private NatalCoracaoCliente() {
    }

    /** A vista lida pelo HUD. */
    public static final NatalCoracaoPintor.Vista VISTA_HUD = new NatalCoracaoPintor.Vista();

    /** Marcador na tela (pixels da GUI), o ângulo da seta e se ele está preso à borda. */
    static volatile float marcaX, marcaY, marcaAng;
    static volatile boolean marcaBorda, marcaValida;

    private static volatile NatalCoracao.Pacote pacote;
    private static NatalCoracao.Fase faseAntes = NatalCoracao.Fase.DESLIGADO;
    private static long faseDesde;
    private static long faixaDesde = -1;

    /** Chegou o estado do Coração. */
    public static void receber(String json) {
        try {
            pacote = NatalCoracao.Pacote.ler(json);
        } catch (RuntimeException invalido) {
            pacote = null;
        }
    }

    /** O Coração está ligado nesta dimensão. */
    public static boolean ativo() {
        NatalCoracao.Pacote p = pacote;
        Minecraft mc = Minecraft.m_91087_();
        if (p == null || mc.f_91073_ == null) return false;
        if (VISTA_HUD.fase == NatalCoracao.Fase.DESLIGADO) return false;
        return p.dim.isEmpty() || p.dim.equals(mc.f_91073_.m_46472_().m_135782_().toString());
    }

    /** Com o Coração na tela, os recados dele aparecem no cartão, não na barra de ação. */
    public static boolean engole(String chave) {
        return chave != null && chave.startsWith("natal.coracao.") && ativo();
    }

    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        // o estado do Coração chega pelo canal do Natal, tipo 13
        NatalClienteRede.ouvintes.putIfAbsent("natal_coracao", (tipo, json) -> {
            if (tipo != null && tipo == NatalCoracao.TIPO) receber(json);
        });
        Minecraft mc = Minecraft.m_91087_();
        Player eu = mc.f_91074_;
        NatalCoracao.Pacote p = pacote;
        NatalCoracaoPintor.Vista v = VISTA_HUD;
        long agora = NatalClienteRede.agoraServidor();
        NatalCoracao.Fase f = NatalCoracao.fase(p, agora);
        if (f != faseAntes) {
            if (f == NatalCoracao.Fase.ABERTO && faseAntes == NatalCoracao.Fase.DESPERTANDO
                    || f == NatalCoracao.Fase.CONQUISTADO) faixaDesde = agora;
            faseAntes = f;
            faseDesde = agora;
        }
        v.fase = f;
        if (p == null || eu == null || f == NatalCoracao.Fase.DESLIGADO) {
            marcaValida = false;
            return;
        }
        v.falta = NatalCoracao.falta(p, f, agora);
        v.relogio = f == NatalCoracao.Fase.DESPERTANDO ? NatalCoracao.despertar(p, agora) : NatalCoracao.resta(p, agora);
        v.desdeFase = (agora - faseDesde) / 1000.0;
        double dx = p.x - eu.m_20185_(), dz = p.z - eu.m_20189_();
        v.dist = Math.sqrt(dx * dx + dz * dz);
        // ângulo do Coração relativo à frente da pessoa, em graus
        double alvo = Math.toDegrees(Math.atan2(-dx, dz));
        v.seta = ((alvo - eu.m_146908_()) % 360 + 540) % 360 - 180;
        v.meia = p.h / 2.0;
        v.n = p.n;
        v.pagoN = p.pagoN;
        String meu = eu.m_20148_().toString();
        v.euRaio = NatalCoracao.dentroDoRaio(eu.m_20185_(), eu.m_20189_(), p.x, p.z, p.r);
        v.euAlto = !NatalCoracao.naAltura(eu.m_20186_(), p.y, p.h / 2.0);
        v.euDentro = NatalCoracao.dentro(eu.m_20185_(), eu.m_20186_(), eu.m_20189_(), p.x, p.y, p.z, p.r, p.h / 2.0);
        v.ganhou = p.pagoQuem.contains(meu);
        v.total = NatalCoracao.totalVisto(p);
        v.pagoParte = p.pagoParte;
        if (faixaDesde >= 0 && agora - faixaDesde < NatalCoracaoPintor.FAIXA_S * 1000L) {
            v.faixa = f == NatalCoracao.Fase.CONQUISTADO ? 2 : 1;
            v.faixaIdade = (agora - faixaDesde) / 1000.0;
        } else {
            v.faixa = 0;
            v.faixaIdade = -1;
        }
        NatalCoracaoPintor.tempos(v, p, meu, agora);
    }

    @SubscribeEvent
    public static void quadro(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        NatalCoracao.Pacote p = pacote;
        Minecraft mc = Minecraft.m_91087_();
        if (p == null || !ativo()) {
            marcaValida = false;
            return;
        }
        Vec3 cam = e.getCamera().m_90583_();
        Matrix4f pv = new Matrix4f(e.getProjectionMatrix()).mul(e.getPoseStack().m_85850_().m_252922_());
        Vector4f c = new Vector4f((float) (p.x - cam.f_82479_), (float) (p.y + com.dragonminez.champions.natal.comum.NatalCoracaoMalha.GEMA_ALTURA - cam.f_82480_),
                (float) (p.z - cam.f_82481_), 1f).mul(pv);
        int w = mc.m_91268_().m_85445_(), h = mc.m_91268_().m_85446_();
        boolean atras = c.w <= 1e-4f;
        float nx = atras ? -c.x : c.x / c.w, ny = atras ? -c.y : c.y / c.w;
        boolean fora = atras || Math.abs(nx) > 0.92f || Math.abs(ny) > 0.88f;
        if (fora) {
            // preso à borda, na direção do Coração
            float k = Math.max(Math.abs(nx) / 0.92f, Math.abs(ny) / 0.88f);
            if (atras && k < 1e-4f) { nx = 0; ny = -0.88f; k = 1; }
            nx /= Math.max(k, 1e-4f);
            ny /= Math.max(k, 1e-4f);
        }
        marcaX = (nx * 0.5f + 0.5f) * w;
        marcaY = (0.5f - ny * 0.5f) * h;
        marcaAng = (float) Math.atan2(nx, ny);
        marcaBorda = fora;
        marcaValida = true;
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
        pacote = null;
        marcaValida = false;
        faseAntes = NatalCoracao.Fase.DESLIGADO;
        faixaDesde = -1;
        VISTA_HUD.fase = NatalCoracao.Fase.DESLIGADO;
    }

    /** Solta as malhas do Coração na GPU (roda na thread de render). */
    static void soltarGl() {
        NatalCoracaoGl.soltarFixas();
    }
}
