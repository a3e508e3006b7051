package com.dragonminez.champions.linhagem.client.menu;

import com.dragonminez.champions.linhagem.LinhagemConfig;
import com.dragonminez.champions.linhagem.LinhagemIds;
import com.dragonminez.champions.linhagem.LinhagemNumeros;
import com.dragonminez.champions.linhagem.net.LinhagemAcaoC2S;
import com.dragonminez.champions.linhagem.net.LinhagemSyncS2C;
import com.dragonminez.common.network.NetworkHandler;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class LinhagemClienteEstado {

    public static final int DESBLOQUEAR = 0;
    public static final int REDISTRIBUIR_GRATIS = 1;
    public static final int PEDIR_SYNC = 2;

    /** Comando usado quando o servidor não indica um. */
    public static final String COMANDO_PADRAO = "linhagem redistribuir";

    /**
     * The network sync and the screens both read these fields, so each one is volatile. numeros is
     * only a cache built from atual and is reset whenever atual changes.
     */
    private static volatile LinhagemSyncS2C atual;

    /** Visão derivada do último sync. */
    private static volatile Visao visao;

    private static volatile LinhagemNumeros.Fonte numeros;

    private LinhagemClienteEstado() {
    }

    public static void aplicar(LinhagemSyncS2C sync) {
        atual = sync;
        visao = sync == null ? null : Visao.de(sync);
        // Drops the cached numbers so that the next numeros() call rebuilds them from this sync's
        // adjustments.
        numeros = null;
        // Atualiza a tela aberta sem reabri-la.
        Minecraft mc = Minecraft.m_91087_();
        // An open tree screen is refreshed only by a non-null sync. A null sync clears the state
        // but leaves the screen showing its last view.
        if (mc != null && mc.f_91080_ instanceof RacialTreeScreen tela && visao != null) {
            tela.aoSync(visao);
        }
    }

    public static LinhagemSyncS2C atual() {
        return atual;
    }

    /** Estado deserializado; {@code null} até chegar um sync. */
    public static Visao visao() {
        return visao;
    }

    public static void limpar() {
        atual = null;
        visao = null;
        numeros = null;
    }

    /**
     * Valores padrão do jar com os ajustes do último sync aplicados por cima.
     * Recalculada na primeira consulta após cada novo sync.
     */
    public static LinhagemNumeros.Fonte numeros() {
        // Reads the volatile field once, so the check and the returned value are the same object.
        LinhagemNumeros.Fonte fonte = numeros;
        if (fonte != null) return fonte;
        LinhagemSyncS2C m = atual;
        LinhagemConfig.Valores padrao = LinhagemConfig.padraoDoJar();
        Map<String, double[]> ajustes = new HashMap<>();
        if (m != null) {
            for (LinhagemSyncS2C.Ajuste ajuste : m.ajustes) {
                // The global id packs race and node as race * 20 + node. For example, 43 gives
                // race 2, node 3. The lookup below rebuilds the same "name|param" key.
                ajustes.put(LinhagemIds.texto(ajuste.global() / 20, ajuste.global() % 20) + "|" + ajuste.param(),
                        new double[]{ajuste.pve(), ajuste.pvp()});
            }
        }
        LinhagemNumeros.Fonte base = LinhagemNumeros.de(padrao);
        // With no adjustments the jar defaults are returned as they are, with no lookup wrapper.
        fonte = ajustes.isEmpty() ? base : (passiva, param, pvp) -> {
            double[] aj = ajustes.get(passiva + "|" + param);
            if (aj != null) {
                // NaN marks an unset slot. A set PvP adjustment always wins for PvP lookups.
                if (pvp && !Double.isNaN(aj[1])) return aj[1];
                if (!Double.isNaN(aj[0])) {
                    // O ajuste PvE vale também para PvP, exceto quando o padrão
                    // do jar declara um valor PvP próprio para o param.
                    if (pvp && !Double.isNaN(base.valor(passiva, param, true))
                            && temPvp(padrao, passiva, param)) {
                        return base.valor(passiva, param, pvp);
                    }
                    return aj[0];
                }
            }
            return base.valor(passiva, param, pvp);
        };
        // The cache lasts until the next aplicar() or limpar().
        numeros = fonte;
        return fonte;
    }

    /** Se os valores do jar declaram uma linha {@code pvp} para esse param. */
    private static boolean temPvp(LinhagemConfig.Valores valores, String passiva, String param) {
        LinhagemConfig.PassivaCfg cfg = valores.passivas.get(passiva);
        return cfg != null && cfg.pvp.containsKey(param);
    }

    /**
     * Clearing on logout keeps the next server from seeing this server's tree or numbers.
     */
    @SubscribeEvent
    public static void aoSair(ClientPlayerNetworkEvent.LoggingOut event) {
        limpar();
    }

    public static void enviar(int acao, int no) {
        // Without a connection the action is dropped silently. Both values are sent as bytes, so
        // they must fit in -128..127.
        if (Minecraft.m_91087_().m_91403_() == null) return;
        NetworkHandler.sendToServer(new LinhagemAcaoC2S((byte) acao, (byte) no));
    }

    /**
     * Recorte imutável do {@link LinhagemSyncS2C}. Os bytes de {@code porFonte}
     * são lidos sem sinal.
     */
    public record Visao(boolean habilitado, int raca, int pontosTotal, int pontosGastos,
                        long desbloqueadas, int respecs, long respecZeni, String respecComando,
                        int[] porFonte, int resultado, byte[] desligadas, boolean suspensa) {

        /**
         * Unsigned read: the byte -56 becomes 200. A null porFonte gives an empty array, and
         * doPrestigio() then returns -1.
         */
        static Visao de(LinhagemSyncS2C m) {
            byte[] bytesPorFonte = m.porFonte;
            int[] porFonteInts = new int[bytesPorFonte == null ? 0 : bytesPorFonte.length];
            for (int i = 0; i < porFonteInts.length; i++) porFonteInts[i] = bytesPorFonte[i] & 0xFF;
            return new Visao(m.habilitado, m.raca, m.pontosTotal, m.pontosGastos,
                    m.desbloqueadas, m.respecs, m.respecZeni, m.respecComando,
                    porFonteInts, m.resultado, m.desligadas.clone(), m.suspensa);
        }

        public boolean desligada(int raca, int no) {
            // Out-of-range race or node reads as not disabled instead of indexing outside the
            // flags. Race 1, node 5 reads flag 25.
            if (raca < 0 || raca >= RacialTreeRules.RACAS.length
                    || no < 0 || no >= 20) return false;
            return LinhagemConfig.desligada(desligadas, raca * 20 + no);
        }

        /** Máscara de nós desligados de uma raça. */
        public long desligadasDa(int raca) {
            long bits = 0L;
            for (int no = 0; no < 20; no++) {
                // Bit n is node n; the 20 nodes fit in the low bits of the long.
                if (desligada(raca, no)) bits |= 1L << no;
            }
            return bits;
        }

        /** Pontos vindos do prestígio; {@code -1} quando o sync não traz essa fonte. */
        public int doPrestigio() {
            return porFonte.length > 2 ? porFonte[2] : -1;
        }

        /**
         * Sem pontos de prestígio; sem essa contagem, estima pelo total de pontos.
         */
        public boolean semPrestigio() {
            int prestigio = doPrestigio();
            // The fallback only applies when porFonte has no prestige entry. In that case fewer
            // than 14 total points counts as no prestige.
            return prestigio >= 0
                    ? prestigio == 0
                    : pontosTotal < 14;
        }

        /** Ainda sem prestígio e com menos de 12 pontos. */
        public boolean prestigioPendente() {
            return semPrestigio() && pontosTotal < 12;
        }

        /** Se há uma árvore a mostrar para a raça atual. */
        public boolean temArvore() {
            return habilitado && raca >= 0 && raca < RacialTreeRules.RACAS.length;
        }

        public String comando() {
            // Null or blank falls back to COMANDO_PADRAO, and one leading slash is removed: "/foo
            // bar" becomes "foo bar".
            String cmd = respecComando == null || respecComando.isBlank() ? COMANDO_PADRAO : respecComando.trim();
            return cmd.startsWith("/") ? cmd.substring(1) : cmd;
        }
    }
}
