package com.dragonminez.champions.vistalonge.cliente;

import com.dragonminez.champions.natal.show.cliente.NsQualidade;
import com.dragonminez.champions.vistalonge.VlCalc;
import com.dragonminez.champions.vistalonge.VlRede;
import com.dragonminez.common.config.ConfigManager;
import com.mojang.logging.LogUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * VistaLonge, ponta do cliente: aplica o raio de chunks oferecido pelo servidor ({@code S2C}),
 * limitado pela opção do jogador, pela qualidade da máquina e por uma proteção automática de FPS,
 * e devolve ao servidor o raio aceito e o motivo ({@code C2S}).
 *
 * <p>Com {@code -Ddragonminez.champions.vistalonge.cliente=false} o cliente aceita sempre raio 0.</p>
 */
@Mod. EventBusSubscriber(modid = "dragonminez", bus = Mod. EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class VlCliente {

    private VlCliente() {}

    static final Logger LOG = LogUtils.getLogger();

    // Only the exact text "false", in any case, turns the client off. Any other value keeps it on.
    static final boolean CHAVE = ! "false".equalsIgnoreCase(System.getProperty("dragonminez.champions.vistalonge.cliente", "true"));
    static final boolean DEBUG = Boolean. getBoolean("dragonminez.champions.vistalonge.debug");
    // A missing or unparsable property falls back to 20.0.
    static final double FPS_MIN = doubleProp("dragonminez.champions.vistalonge.fpsMin", 20.0);

    /* Motivos enviados no C2S: por que o cliente aceitou o raio que aceitou. */
    static final int OK = 0, OPCAO = 1, FRACO = 2, FPS = 3, CHAVE_OFF = 4, BASE = 5;

    /* Raio aplicado localmente; 0 = vista desligada. */
    private static volatile int raio;
    private static volatile ClientLevel nivel;
    private static String dim = "";
    private static int base, pedido, opcoesServidor, passoFps;
    private static int ultimoAceite = -1;
    private static int[] regioes = new int[0];       // [cxMin, czMin, cxMax, czMax] por caixa, em chunks
    private static long t0, tCompleto, ultimoLog, desdeAplicar;
    // Integer.MIN_VALUE marks "no focus". Coordinates are only meaningful when focoX is different
    // from it.
    private static int focoX = Integer.MIN_VALUE, focoZ;  // chunk da câmera quando afastada do corpo
    private static int enviadoFocoX = Integer.MIN_VALUE, enviadoFocoZ;  // último foco enviado ao servidor
    private static int tick;
    private static final int[] AMOSTRAS = new int[10];
    private static int nAmostras;

    /* Último raio vanilla visto em raioCache fora das nossas próprias chamadas; é o valor
     * restaurado ao desligar a vista. */
    private static volatile int vanillaRaio;
    private static volatile ClientChunkCache vanillaCache;
    private static boolean nossaChamada;

    /** Motivo do último cálculo, enviado ao servidor no C2S. */
    static int motivo;

    private static Boolean rapido;

    static double doubleProp(String nome, double padrao) {
        try { String v = System.getProperty(nome); return v == null ? padrao : Double.parseDouble(v); } catch (NumberFormatException e) { return padrao; }
    }

    /**
     * Distância efetiva: o raio da vista se ela está ligada no nível que o cliente mostra e é
     * maior que a distância vanilla; senão a entrada volta intacta.
     */
    public static int efetivo(int distVanilla) {
        // Reading the volatile once makes the comparison and the returned value use the same
        // radius.
        int r = raio; // um getfield só
        if (r <= distVanilla) return distVanilla;
        ClientLevel n = nivel;
        return n != null && Minecraft. m_91087_().f_91073_ == n ? r : distVanilla;
    }

    /**
     * Raio para o cache de chunks: o da vista se ela está ligada no nível dono deste cache e é
     * maior que o vanilla; senão a entrada volta intacta. Fora das nossas próprias chamadas o
     * raio vanilla é gravado para ser restaurado ao desligar.
     */
    public static int raioCache(ClientChunkCache alvo, int distVanilla) {
        if (! nossaChamada) { // a nossa reentrada traz o raio que nós mesmos impusemos
            vanillaRaio = distVanilla;
            vanillaCache = alvo;
        }
        int r = raio;
        if (r <= distVanilla) return distVanilla;
        ClientLevel n = nivel;
        return n != null && n.m_7726_() == alvo ? r : distVanilla;
    }

    /** A vista está ligada no nível que o cliente está mostrando agora. */
    public static boolean ativa() {
        ClientLevel n = nivel;
        return raio > 0 && n != null && Minecraft.m_91087_().f_91073_ == n;
    }

    /** Raio atual da vista, 0 se desligada. */
    public static int raio() {
        return ativa() ? raio : 0;
    }

    /**
     * Com a vista ligada e a região ainda não entregue por completo, limita a distância à base
     * do servidor (no mínimo 2); fora disso a entrada volta intacta.
     */
    public static int distanciaPronta(int distancia) {
        if (! ativa()) return distancia;
        // Until delivery completes the distance is capped at the base, never below 2. Example:
        // distancia 12, base 8 gives 8; base 0 gives 2.
        return tCompleto != 0
               ? distancia
               : Math.min(distancia, Math.max(2, base));
    }

    /** Mensagem do servidor ({@link VlRede}): tipo 0 = oferta, tipo 1 = raio. */
    public static void receber(VlRede. S2C msg) {
        ClientLevel level = Minecraft. m_91087_().f_91073_;
        if (level == null) return;
        boolean mesmaDim = level.m_46472_(). m_135782_(). toString(). equals(msg. dim());

        if (msg.tipo() == 0) {
            if (! mesmaDim) return;
            // This is compared before nivel changes. Only an offer for a different level resets
            // the FPS step and samples.
            if (nivel != level) { passoFps = 0; nAmostras = 0; }  // nível novo: proteção de FPS recomeça
            /* Regiões novas recomeçam a medição de entrega; regiões iguais não mexem nela. */
            int[] regioesNovas = msg. regioes() == null ? new int[0] : msg. regioes();
            // Arrays.equals compares contents, so resending the same boxes keeps the running
            // delivery timer.
            if (! Arrays.equals(regioesNovas, regioes)) { tCompleto = 0; t0 = System. nanoTime(); }
            dim = msg. dim(); base = msg. base(); pedido = msg. raio(); opcoesServidor = msg. opcoes(); regioes = regioesNovas;
            responder(level, "oferta");
        } else if (msg. tipo() == 1) {
            if (! mesmaDim) return;
            base = msg. base();
            int s = msg. raio();
            // A radius equal to or below the server base turns the vista off rather than applying
            // it.
            if (s > base) {  // só aplica raio acima da base do servidor
                if (s != raio || nivel != level) aplicar(level, s);
                /* Bit 4: o servidor marcou a entrega como completa. */
                if ((msg. opcoes() & 4) != 0 && tCompleto == 0) {
                    tCompleto = System. nanoTime();
                    LOG. info("[VistaLonge] cliente: região entregue em {} ms — {}", (tCompleto - t0) / 1_000_000, status());
                }
            } else {
                desligar(level, "servidor");
                // Bit 2 clears pedido. With raio already 0 this makes the tick return early and
                // opcaoMudou do nothing until the next offer.
                if ((msg. opcoes() & 2) != 0) pedido = 0;
            }
        }
    }

    /**
     * Raio a impor: a opção do jogador ({@code UserConfig}), rebaixada pelo pedido do servidor,
     * pela qualidade da máquina e pelo degrau da proteção de FPS. Sem Sodium/Embeddium/Rubidium
     * o raio fica limitado a 32 (ver {@link #desenhoRapido}).
     */
    static int calcular() {
        if (! CHAVE) { motivo = CHAVE_OFF; return 0; }
        int opcao = opcaoDoJogador();
        // Bytes shifted by 20 give MiB; 4 GiB becomes 4096.
        long heap = Runtime. getRuntime(). maxMemory() >> 20;
        boolean fraco = false;
        // A missing or failing NsQualidade leaves fraco false instead of breaking the calculation.
        try { fraco = NsQualidade. grau() == 0; } catch (RuntimeException | LinkageError ignored) {}
        // If the value read here is below the server base, the machine is treated as weak.
        try { if (Minecraft. m_91087_(). f_91066_. m_231984_(). m_231551_() < base) fraco = true; } catch (RuntimeException ignored) {}
        int pedir = VlCalc. clienteRaio(pedido, opcao, heap, fraco, passoFps, base);
        if (pedir > 32 && ! desenhoRapido()) pedir = 32;
        // Order decides the reason. OPCAO wins, then BASE for 0, then FPS. Example: pedido 40,
        // opção 48, no fast renderer gives pedir capped to 32, which is below min(40,48)=40, so
        // the reason is FRACO.
        motivo = opcao <= 0 ? OPCAO
                 : pedir == 0 ? BASE
                 : passoFps > 0 && pedir == passoFps ? FPS
                 : pedir < Math. min(pedido, opcao) ? FRACO : OK;  // abaixo do limite → heurística de qualidade segurou
        return pedir;
    }

    /** Opção do jogador lida do {@link ConfigManager}; em falha, o padrão de {@code VlCalc.opcao(null)}. */
    static int opcaoDoJogador() {
        try { return VlCalc. opcao(ConfigManager. getUserConfig(). getVistaLonge()); }
        catch (RuntimeException | LinkageError e) { return VlCalc. opcao(null); }
    }

    /** Render “rápido”: presença de Embeddium, Rubidium ou Sodium (verificada uma vez). */
    static boolean desenhoRapido() {
        if (rapido == null) {
            // The result is cached on the first call. Any failure to query the mod list counts as
            // not fast.
            boolean v = false; try { ModList l = ModList. get(); v = l != null && (l.isLoaded("embeddium") || l.isLoaded("rubidium") || l.isLoaded("sodium")); } catch (RuntimeException | LinkageError ignored) {}
            rapido = v;
        }
        return rapido;
    }

    /** Recalcula, aplica se o raio sobe (ou o nível mudou) e avisa o servidor. */
    static void responder(ClientLevel level, String causa) {
        int r = calcular();
        // Locally the radius only goes up, or is reapplied on a new level. A lower r is still sent
        // to the server, and the lowering arrives back as a tipo 1 message.
        if (r > raio || (r > 0 && nivel != level)) aplicar(level, r);  // baixar fica a cargo do servidor
        VlRede. paraServidor(new VlRede. C2S(0, r, motivo));
        if (r != ultimoAceite || DEBUG) {
            ultimoAceite = r;
            LOG. info("[VistaLonge] cliente: {} — aceito raio {} (pedido {}, opção {}, servidor {}, degrau FPS {}, motivo {})",
                causa, r, pedido, opcaoDoJogador(), base, passoFps, motivo);
        }
    }

    /** Aplica o raio (no máximo 48) no cache de chunks do nível. */
    static void aplicar(ClientLevel level, int s) {
        boolean liga = nivel != level || raio <= 0;
        int anterior = raio;
        // The radius is capped at 48; an offer of 60 applies 48.
        raio = Math. min(48, s);
        // FPS samples taken at the old radius would skew the median, so they restart.
        if (raio != anterior) { desdeAplicar = System. currentTimeMillis(); nAmostras = 0; }  // amostras de FPS recomeçam
        nivel = level;
        // nossaChamada is raised only around our own radius call, so raioCache, if reached from
        // inside it, does not record our imposed radius as the vanilla one to restore later. The
        // finally block clears it even if the call throws.
        nossaChamada = true;
        try { level.m_7726_(). m_104416_(raio); } finally { nossaChamada = false; }
        // liga was computed at the start, before nivel and raio were overwritten. Reading them
        // here instead would always see the vista as already on and never restart the delivery
        // measurement.
        if (liga) { t0 = System. nanoTime(); tCompleto = 0; desdeAplicar = System. currentTimeMillis(); }  // ciclo novo por nível
        LOG. info("[VistaLonge] cliente: vista ligada, raio {} (opção {}, servidor {}) — {}", raio, opcaoDoJogador(), base, status());
    }

    /** Desliga a vista e devolve ao cache do nível o raio vanilla (ou a base do servidor). */
    static void desligar(ClientLevel level, String motivo) {
        // With the vista already off, the chunk cache is left untouched.
        if (raio <= 0 && nivel == null) return;
        LOG. info("[VistaLonge] cliente: vista desligada ({}) — antes {}", motivo, status());
        raio = 0;
        nivel = null;
        enviadoFocoX = Integer.MIN_VALUE; focoX = Integer.MIN_VALUE;  // ciclo novo: reenviar o foco da câmera
        if (level != null) {
            /* O raio vanilla gravado só vale se veio deste mesmo cache de chunks. */
            int volta = vanillaCache == level. m_7726_() && vanillaRaio > 0 ? vanillaRaio : base;
            nossaChamada = true;
            try { level.m_7726_(). m_104416_(volta); } finally { nossaChamada = false; }
        }
    }

    /** A opção do jogador mudou: recalcula e responde ao servidor. No-op sem oferta para o nível atual. */
    public static void opcaoMudou() {
        ClientLevel level = Minecraft. m_91087_(). f_91073_;
        if (level == null || pedido <= 0 || ! level. m_46472_(). m_135782_(). toString(). equals(dim)) return;
        responder(level, "opção do jogador");
    }

    /** Tick: foco da câmera, medição de entrega e proteção de FPS. */
    @SubscribeEvent
    public static void tickVistaLonge(TickEvent.ClientTickEvent evento) {
        if (evento. phase != TickEvent.Phase.END || (raio <= 0 && pedido <= 0)) return;
        Minecraft mc = Minecraft. m_91087_();
        ClientLevel level = mc. f_91073_;
        // The shown level is no longer the one the vista was applied to. State is cleared
        // directly, and pedido=0 keeps the tick idle until a new offer arrives.
        if (raio > 0 && (level == null || level != nivel)) {
            raio = 0; nivel = null; pedido = 0;
            enviadoFocoX = Integer.MIN_VALUE; focoX = Integer.MIN_VALUE;
            return;
        }
        LocalPlayer local = mc. f_91074_;
        if (raio <= 0 || local == null) return;
        tick++;
        long agora = System. currentTimeMillis();

        /* FOCO (bit 1 das opções do servidor), a cada 5 ticks: se a câmera está a 4+ chunks do
         * corpo, o foco é o chunk da câmera; envia quando liga/desliga ou muda 2+ chunks. */
        if ((opcoesServidor & 1) != 0 && tick % 5 == 0) {
            Camera cam = mc. f_91063_. m_109153_();
            int bx = local. m_146902_(). f_45578_, bz = local. m_146902_(). f_45579_;
            int nx = Integer. MIN_VALUE, nz = 0;
            if (cam != null && cam. m_90593_()) {
                Vec3 p = cam. m_90583_();
                // floor before the shift keeps negative positions in the right chunk. x = -0.5
                // gives chunk -1, while a plain int cast would give 0.
                int cx = (int) Math. floor(p. f_82479_) >> 4, cz = (int) Math. floor(p. f_82481_) >> 4;
                if (VlCalc. cheb(cx, cz, bx, bz) >= 4) { nx = cx; nz = cz; }
            }
            focoX = nx; focoZ = nz;
            boolean focar = nx != Integer. MIN_VALUE;
            // A send happens when the focus appears or disappears, or moves 2 or more chunks from
            // the last one sent.
            boolean mudou = focar != (enviadoFocoX != Integer. MIN_VALUE)
                || (focar && VlCalc. cheb(nx, nz, enviadoFocoX, enviadoFocoZ) >= 2);
            if (mudou) {
                enviadoFocoX = nx; enviadoFocoZ = nz;
                VlRede. paraServidor(new VlRede. C2S(1, nx, nz));
                if (DEBUG) LOG. info("[VistaLonge] cliente: câmera {}", focar ? nx + "," + nz : "no corpo");
            }
        }

        if (tick % 20 != 0) return;  // resto só ~1x/seg

        /* ENTREGA: mede quando todos os chunks da região estão no cliente. */
        if (tCompleto == 0) {
            int[] cc = contar(level, local. m_146902_(). f_45578_, local. m_146902_(). f_45579_);
            // cc[1] > 0 keeps empty or out-of-range regions from counting as delivered.
            if (cc[1] > 0 && cc[0] >= cc[1]) { tCompleto = System. nanoTime(); LOG. info("[VistaLonge] cliente: região inteira no cliente em {} ms — {}", (tCompleto - t0) / 1_000_000, status()); }
        }
        /* PROTEÇÃO DE FPS: 10 s após aplicar, mediana de 10 amostras; abaixo do mínimo rebaixa um degrau. */
        if (agora - desdeAplicar > 10_000) {
            // This is a ring buffer over the last 10 samples. nAmostras is reset whenever the
            // radius changes.
            AMOSTRAS[nAmostras % AMOSTRAS. length] = mc. m_260875_();
            nAmostras++;
            if (nAmostras >= AMOSTRAS. length) {
                double med = VlCalc. mediana(AMOSTRAS, AMOSTRAS. length);
                int novo = VlCalc. degrauFps(raio, med, FPS_MIN);
                // Only a lower step is taken. passoFps then stays until a new level or logout.
                if (novo < raio) {
                    passoFps = novo; nAmostras = 0;
                    LOG. info("[VistaLonge] cliente: FPS mediana {} abaixo de {} — raio {} → {}", (int) med, (int) FPS_MIN, raio, novo);
                    responder(level, "proteção de FPS");
                }
            }
        }
        if (DEBUG && agora - ultimoLog > 5000) { ultimoLog = agora; LOG. info("[VistaLonge] cliente: {}", status()); }
    }

    @SubscribeEvent
    public static void saiuVistaLonge(ClientPlayerNetworkEvent. LoggingOut saiu) {
        raio = 0; nivel = null;  // o vanilla já renasce com o ClientChunkCache do próximo login
        pedido = 0;
        passoFps = 0;  // a proteção de FPS recomeça limpa na próxima conexão
        ultimoAceite = -1;
    }

    /**
     * Conta os chunks das regiões do servidor dentro do quadrado do raio aplicado (+2 de folga)
     * em volta de ({@code cx}, {@code cz}). Devolve {carregados no cliente, total}.
     */
    static int[] contar(ClientLevel level, int cx, int cz) {
        int todos = 0, carregados = 0, alcance = raio + 2;
        int[] regs = regioes;
        /* Com mais de uma caixa elas podem se sobrepor: cada chunk conta uma vez só. */
        Set<Long> vistos = regs. length > 4 ? new HashSet<>() : null;
        // A trailing group of fewer than 4 ints is ignored.
        for (int i = 0; i + 3 < regs. length; i += 4) {
            // The box is clipped to the square around the player. If it lies outside, x1 > x2 and
            // nothing is counted.
            int x1 = Math. max(regs[i], cx - alcance), x2 = Math. min(regs[i + 2], cx + alcance);
            int z1 = Math. max(regs[i + 1], cz - alcance), z2 = Math. min(regs[i + 3], cz + alcance);
            for (int x = x1; x <= x2; x++) for (int z = z1; z <= z2; z++) {
                if (vistos == null || vistos. add(VlCalc. chave(x, z))) { todos++; if (level.m_7726_(). m_5563_(x, z)) carregados++; }
            }
        }
        return new int[] { carregados, todos };
    }

    /** Resumo do estado para o LOG: chunks, região, distância efetiva, heap, FPS e, se houver, dados do Sodium. */
    public static String status() {
        Minecraft mc = Minecraft. m_91087_();
        ClientLevel level = mc. f_91073_;
        if (level == null) return "sem nível";
        // This is heap in use, not the maximum used in calcular.
        long heap = Runtime. getRuntime(). totalMemory() - Runtime. getRuntime(). freeMemory();
        StringBuilder sb = new StringBuilder();
        sb. append("chunks=").append(level.m_7726_(). m_8482_());
        if (mc. f_91074_ != null && raio > 0) {
            int[] cc = contar(level, mc. f_91074_. m_146902_(). f_45578_, mc. f_91074_. m_146902_(). f_45579_);
            sb. append(" região=").append(cc[0]). append('/'). append(cc[1]);
        }
        sb. append(" efetiva=").append(mc. f_91066_. m_193772_())
                 . append(" heap=").append(heap >> 20). append("MB fps="). append(mc. m_260875_());
        // Any reflection failure just leaves the Sodium part out of the summary.
        try {  // dados de depuração do Sodium/Embeddium, se presente
            Class<?> wr = Class. forName("me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer");
            Object inst = wr. getMethod("instanceNullable"). invoke(null);
            if (inst != null) {
                sb. append(" emb[").append(wr. getMethod("getChunksDebugString"). invoke(inst));
                for (Object s : (Collection<?>) wr. getMethod("getDebugStrings"). invoke(inst))
                    sb. append(" | "). append(s);
                sb. append(']');
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
        return sb. toString();
    }
}
