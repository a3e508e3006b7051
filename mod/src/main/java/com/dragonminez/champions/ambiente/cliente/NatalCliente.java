package com.dragonminez.champions.ambiente.cliente;

import com.dragonminez.champions.ambiente.comum.NatalAlcanceCalc;
import com.dragonminez.champions.ambiente.comum.NatalCalc;
import com.dragonminez.champions.ambiente.comum.NatalCeuPrioridade;
import com.dragonminez.champions.ambiente.comum.NatalDegrausCalc;
import com.dragonminez.champions.ambiente.comum.NatalEstado;
import com.dragonminez.champions.ambiente.comum.NatalGiro;
import com.dragonminez.champions.ambiente.rede.AmbienteNatalS2C;
import com.dragonminez.champions.colheita.cliente.ColheitaCliente;
import com.dragonminez.champions.natal.cliente.jogo.NatalClienteMenu;
import com.dragonminez.champions.natal.cliente.menu.NatalDados;
import com.dragonminez.client.render.util.IrisCompat;
import com.google.gson.Gson;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.LoggerFactory;

/**
 * <b>O estado do natal de <i>agora</i>, no cliente.</b>
 *
 * <p>Recebe o {@link AmbienteNatalS2C}, guarda o {@link NatalGiro}, e responde sem perguntar
 * ao servidor: a fase atual, o tempo desde o início da transformação, o nível, e se o
 * jogador está na região ou na dimensão do natal. Tudo medido pelo relógio do servidor
 * estimado a partir do último pacote.</p>
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class NatalCliente {

    private NatalCliente() {}

    private static final Gson GSON = new Gson();

    /**
     * Read once into a local in every method, so one call works on a single packet's state.
     */
    private static volatile NatalEstado estado;
    /** Quanto do nosso relógio o do servidor adianta (ms). Atualizado a cada pacote. */
    private static long offsetMs;
    /**
     * Starts as NENHUM rather than null, so giro() callers never get null.
     */
    private static volatile NatalGiro giro = NatalGiro.NENHUM;

    /** Nível forçado para auditoria; {@code NaN} usa o nível real (ver {@link #nivel()}). */
    public static volatile double auditNivel = Double.NaN;

    /* ====================== Entrada ====================== */

    /** Aplica um pacote de estado vindo do servidor. */
    public static void receber(AmbienteNatalS2C pacote) {
        // Any failure leaves the previous estado, giro and offset all untouched, because nothing
        // is assigned before the last step that can throw.
        try {
            // A null or blank JSON is stored as a null estado, which turns the natal off on this
            // side.
            NatalEstado n = pacote.json() == null || pacote.json().isBlank()
                    ? null : GSON.fromJson(pacote.json(), NatalEstado.class);
            if (n != null) n.normalizar();
            // Primeiro o giro, depois o estado.
            giro = NatalGiro.de(n);
            estado = n;
            // The server clock minus ours. For example, server 1_000_500 and local 1_000_000 give
            // an offset of 500.
            offsetMs = pacote.agoraServidorMs() - System.currentTimeMillis();
        } catch (RuntimeException e) {
            LoggerFactory.getLogger("DMZ/Natal")
                    .warn("[Natal] bad state packet: {}", e.toString());
        }
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
        estado = null; offsetMs = 0; giro = NatalGiro.NENHUM;
    }

    /* ====================== Perguntas ====================== */

    public static NatalEstado estado() { return estado; }
    public static NatalGiro giro() { return giro; }

    /** O relógio do servidor, aqui — o nosso mais o quanto ele adianta. */
    public static long agoraServidorMs() { return System.currentTimeMillis() + offsetMs; }

    /**
     * A fase de agora. Avança sozinha entre pacotes: terminada a transformação passa a
     * {@code PRE_EVENTO}, e chegado {@code eventoMs} passa a {@code ZERADO}.
     */
    public static NatalEstado.Fase fase() {
        NatalEstado n = estado;
        if (n == null) return NatalEstado.Fase.DESLIGADO;
        NatalEstado.Fase f = n.faseEnum();
        long agora = agoraServidorMs();
        // Duration is in seconds, so 75 s means 75_000 ms after the start. Both steps can apply in
        // one call, going from TRANSFORMANDO straight to ZERADO.
        if (f == NatalEstado.Fase.TRANSFORMANDO && n.inicioTransformacaoMs > 0
                && agora >= n.inicioTransformacaoMs + (long) (n.duracaoSegundos * 1000.0)) {
            f = NatalEstado.Fase.PRE_EVENTO;
        }
        if (f == NatalEstado.Fase.PRE_EVENTO && agora >= n.eventoMs) {
            f = NatalEstado.Fase.ZERADO;
        }
        return f;
    }

    /** Segundos desde o início da transformação, ou menos infinito se não houve. */
    public static double s() {
        NatalEstado n = estado;
        // An inicioTransformacaoMs of zero or less means no transformation has started.
        if (n == null || n.inicioTransformacaoMs <= 0) return Double.NEGATIVE_INFINITY;
        return (agoraServidorMs() - n.inicioTransformacaoMs) / 1000.0;
    }

    /** {@link #s()} na escala nominal; {@code 100000} depois do fim da transformação. */
    public static double S() {
        NatalEstado n = estado;
        double s = s();
        if (n == null || Double.isInfinite(s) || s < 0) return Double.NEGATIVE_INFINITY;
        // 100_000 is a sentinel for a transformation that is over, well beyond any nominal value.
        if (s >= n.duracaoSegundos) return 100_000.0;
        return NatalCalc.nominal(s, n.duracaoSegundos);
    }

    /** O nível atual: o de auditoria, se definido, ou o do estado. */
    public static double nivel() {
        // NaN means unset. Any other value, 0 included, overrides the real level.
        if (!Double.isNaN(auditNivel)) return auditNivel;
        NatalEstado n = estado;
        return n == null ? 0.0 : n.nivel(agoraServidorMs());
    }

    /** O degrau em curso, ou {@code null} sem estado. */
    public static NatalDegrausCalc.Degrau degrau() {
        NatalEstado n = estado;
        return n == null ? null : n.degrau(agoraServidorMs());
    }

    /**
     * O jogador está <b>dentro</b> da região? No tema {@code natal}, sempre; fora dele, só
     * na dimensão do estado e dentro do raio da região.
     */
    public static boolean naRegiao() {
        NatalEstado n = estado;
        Minecraft mc = Minecraft.m_91087_();
        if (n == null || mc.f_91073_ == null || mc.f_91074_ == null) return false;
        // The natal theme counts as inside everywhere, with no dimension or radius check.
        if ("natal".equals(AmbienteCliente.temaId())) return true;
        if (!mc.f_91073_.m_46472_().m_135782_().toString().equals(n.dimensao)) return false;
        Vec3 p = mc.f_91074_.m_20182_();
        return giro.dentro(p.f_82479_, p.f_82481_, 0, 0, n.raioRegiao);
    }

    /** O natal ou o evento mandam no céu? */
    public static boolean mandaNoCeu() {
        NatalEstado n = estado;
        boolean natalNoCeu = n != null && NatalCeuPrioridade.natalNoCeu(true, n.ativo, fase(),
                "natal".equals(AmbienteCliente.temaId()), naDimensao());
        return natalNoCeu || eventoNoCeu();
    }

    /** O evento dos menus manda no céu? Qualquer falha conta como não. */
    static boolean eventoNoCeu() {
        try {
            NatalDados d = NatalClienteMenu.DADOS;
            boolean zonaViva = d.zona != null && !d.zona.isEmpty();
            Minecraft mc = Minecraft.m_91087_();
            boolean noCampo = false;
            // Inner try, so a failing field check counts as off the field without dropping the
            // whole event answer.
            try { noCampo = mc.f_91074_ != null && ColheitaCliente.noCampo(mc.f_91074_); }
            catch (RuntimeException | LinkageError ignorar) { /* fora do campo */ }
            return NatalCeuPrioridade.eventoNoCeu(d.ativo, d.fase, zonaViva, noCampo);
        } catch (RuntimeException | LinkageError ignorar) {
            return false;
        }
    }

    /** Está na dimensão do estado? */
    public static boolean naDimensao() {
        NatalEstado n = estado;
        Minecraft mc = Minecraft.m_91087_();
        return n != null && mc.f_91073_ != null
                && mc.f_91073_.m_46472_().m_135782_().toString().equals(n.dimensao);
    }

    /**
     * Fator de borda (0..1) pela distância horizontal do jogador ao centro do giro.
     * No tema {@code natal} vale 1; fora da dimensão, 0.
     */
    public static double borda() {
        NatalEstado n = estado;
        Minecraft mc = Minecraft.m_91087_();
        if (n == null || mc.f_91073_ == null || mc.f_91074_ == null) return 0;
        if ("natal".equals(AmbienteCliente.temaId())) return 1;
        if (!naDimensao()) return 0;
        Vec3 p = mc.f_91074_.m_20182_();
        // The giro's local origin gives its centre in world space. Only x and z are used.
        double[] centro = giro.paraMundo(0, 0, 0);
        return NatalAlcanceCalc.borda(Math.hypot(p.f_82479_ - centro[0], p.f_82481_ - centro[2]), n.raioRegiao);
    }

    /** O natal manda aqui: ativo, ambiente ligado, fase em curso, sem shader pack e na região. */
    public static boolean assumiu() {
        NatalEstado n = estado;
        if (n == null || !n.ativo || !AmbienteCliente.ligado()) return false;
        NatalEstado.Fase f = fase();
        if (f == NatalEstado.Fase.DESLIGADO || f == NatalEstado.Fase.AGUARDANDO) return false;
        try {
            // An active shader pack always hands control back. A missing Iris is ignored, and the
            // check goes on to the region test.
            if (IrisCompat.isShaderPackInUse()) return false;
        } catch (RuntimeException | LinkageError ignorar) {
            /* sem Iris, segue */
        }
        return naRegiao();
    }

    /** Progresso {@code 0..1} da transformação agora. */
    public static double progresso() {
        NatalEstado n = estado;
        double s = s();
        if (n == null || Double.isInfinite(s)) return 0;
        // Clamped to 0..1. For example, 30 s of a 75 s transformation gives 0.4, and anything past
        // the end gives 1.
        return NatalCalc.clamp(s / n.duracaoSegundos, 0, 1);
    }
}
