package com.dragonminez.champions.bossfight.client;

import com.dragonminez.champions.bossfight.BossFightDef;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;
import com.dragonminez.champions.vitrines.logica.VitrineCRegras;
import com.google.gson.JsonElement;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.AbstractGlassBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Evento {@code v15c.vidros}: quando o anel da onda alcança os vidros da arena,
 * eles somem (viram ar) e soltam estilhaços de luz ({@link VitrineCRegras#estilhaco}).
 * Com {@code soltos > 0} também há estilhaços de fundo em volta do centro, que
 * nascem conforme a onda chega até eles.
 * <p>
 * Os vidros são procurados aos poucos (fatiado, {@link #PROCURA_POR_TIQUE} blocos
 * por tique) e agrupados em PEDAÇOS por setor de 16 — a onda testa o pedaço
 * INTEIRO (um teste por pedaço, não por vidro).
 * <p>
 * Só conta vidro como BLOCO ({@code AbstractGlassBlock}) e só nas dimensões da
 * lista do evento. Quando a cena muda, os vidros voltam aos estados anotados
 * depois de {@code voltaS} segundos.
 * Ligado por padrão; off global: {@code -Ddragonminez.champions.vitrines.vidros=false}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class VitrineVidros {

    /**
     * Any value other than "false", in any case, leaves it on.
     */
    static final boolean LIGADO = !"false".equalsIgnoreCase(
        System.getProperty("dragonminez.champions.vitrines.vidros", "true"));
    /** Marca do kit. */
    static final String TIPO = "v15c.vidros";
    /** Blocos verificados por tique enquanto a arena é varrida. */
    static final int PROCURA_POR_TIQUE = 24000;
    /** Blocos de vidro que o corredor procura, no máximo. */
    static final int MAX_VIDROS = 60_000;
    /** Vidros devolvidos por tique depois do estouro. */
    static final int VOLTA_POR_TIQUE = 3000;

    private static BossFightDef.Cena vista;
    private static BossFightDef.Evento ev;
    private static ClientLevel nivel;

    private static net.minecraft.world.phys.Vec3 centro, palco;
    private static double vel, raio, altura;
    private static boolean quebra;
    private static int maxEstilhacos, soltos;
    private static int cor, cor2;
    /** Segundos que a arena leva pra repor os vidros depois do estouro. */
    private static float voltaS;

    // ── Varredura fatiada da arena ──
    private static boolean procurando;
    private static int px, py, pz, x0, y0, z0, x1, y1, z1;
    private static int achados;

    /** Vidros de um setor de 16×16×16; a onda testa o setor inteiro de uma vez. */
    private static final class Pedaco {
        final List<BlockPos> vidros = new ArrayList<>();
        double perto = Double.MAX_VALUE; // distância do vidro mais perto do centro
        boolean estourou;
    }

    private record Estilhaco(double[] origem, float nasce, long semente) {}

    private static final Map<Long, Pedaco> PEDACOS = new HashMap<>();
    private static boolean soltosFeitos;
    private static final List<Estilhaco> ESTILHACOS = new ArrayList<>();
    /** Vidros que sumiram: posição → estado original (pra devolver). */
    private static final Map<BlockPos, BlockState> SUMIDOS = new HashMap<>();
    /** Em qual mundo os vidros sumiram (se o mundo mudar, esquece tudo). */
    private static ClientLevel nivelDosSumidos;
    /**
     * Long.MIN_VALUE means no return is scheduled.
     */
    private static long devolverEm = Long.MIN_VALUE;

    private VitrineVidros() {}

    /**
     * Keeps SUMIDOS and the return schedule, so glass from a closed scene still comes back.
     */
    private static void limparCena() {
        ev = null;
        procurando = false;
        PEDACOS.clear();
        ESTILHACOS.clear();
        soltosFeitos = false;
        centro = palco = null;
        achados = 0;
    }

    private static void abrir(BossFightDef.Cena nova) {
        limparCena();
        vista = nova;
        if (nova == null || !LIGADO) return;
        for (BossFightDef.Evento e : nova.eventos()) {
            if (TIPO.equals(e.tipo())) { ev = e; break; }
        }
        if (ev == null) return;
        nivel = Minecraft.m_91087_().f_91073_;
        var p = ev.p();
        // Clamps keep the values in range: vel at least 0.05, raio 4–96, altura 4–160, voltaS at
        // least 2, shards 0–1200, soltos 0–400.
        vel = Math.max(0.05, p.d("vel", 1.1));
        raio = Math.max(4, Math.min(96, p.d("raio", 52.0)));
        altura = Math.max(4, Math.min(160, p.d("altura", 62.0)));
        voltaS = Math.max(2, p.f("voltaS", 25.0f));
        maxEstilhacos = Math.max(0, Math.min(1200, p.i("estilhacos", 420)));
        soltos = Math.max(0, Math.min(400, p.i("soltos", 64)));
        cor = p.cor("cor", 0xDDF4FF);
        cor2 = p.cor("cor2", 0x7FD0FF);
        // If the dimension is not on the list, no scan runs and only background shards appear.
        quebra = p.b("quebra", true) && dimensaoVale(p);
        palco = BossCena.ancora("palco", 1.0f);
        if (quebra && nivel != null && palco != null) {
            // Faixa da arena em blocos: do piso (palco−4) até palco + altura.
            x0 = (int) Math.floor(palco.f_82479_ - raio);
            x1 = (int) Math.ceil(palco.f_82479_ + raio);
            z0 = (int) Math.floor(palco.f_82481_ - raio);
            z1 = (int) Math.ceil(palco.f_82481_ + raio);
            // The Y range is kept within the level's build limits.
            y0 = Math.max(nivel.m_141937_(), (int) Math.floor(palco.f_82480_ - 4));
            y1 = Math.min(nivel.m_151558_() - 1, (int) Math.ceil(palco.f_82480_ + altura));
            px = x0; py = y0; pz = z0;
            procurando = true;
        }
    }

    /** A dimensão atual está na lista do evento (padrão: dragonminez:arenas). */
    private static boolean dimensaoVale(BossFightDef.Json p) {
        if (nivel == null) return false;
        String key = nivel.m_46472_().m_135782_().toString();
        Set<String> lista = new HashSet<>();
        for (JsonElement el : p.a("dimensoes")) if (el.isJsonPrimitive()) lista.add(el.getAsString());
        if (lista.isEmpty()) lista.add("dragonminez:arenas");
        return lista.contains(key);
    }

    /** Vidro de verdade: o bloco é um {@code AbstractGlassBlock}. */
    static boolean ehVidro(BlockState bs) {
        return bs.m_60734_() instanceof AbstractGlassBlock;
    }

    /** Varre uma fatia da arena neste tique, agrupando os vidros por setor. */
    private static void procurar() {
        if (!procurando || nivel == null) return;
        var pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < PROCURA_POR_TIQUE; i++) {
            if (py > y1) { procurando = false; return; }
            pos.m_122178_(px, py, pz);
            // Unloaded positions still use up the per-tick budget and are passed over for good.
            if (nivel.m_46749_(pos)) {
                BlockState bs = nivel.m_8055_(pos);
                // Past MAX_VIDROS, glass is no longer recorded, but the scan still runs to the
                // end.
                if (!bs.m_60795_() && ehVidro(bs) && achados < MAX_VIDROS) {
                    // Sector key: block coordinates shifted by 4 (16-block sectors), x and z in 22
                    // bits, y in 20 bits. Masking keeps negative sectors inside their own field,
                    // so block (-1, 64, 35) goes to sector (-1, 4, 2) with x stored as 0x3FFFFF.
                    long pk = ((px >> 4) & 0x3FFFFFL) << 42
                        | ((py >> 4) & 0xFFFFFL) << 22
                        | ((pz >> 4) & 0x3FFFFFL);
                    // pos is reused on every iteration, so the list must hold a separate position,
                    // not pos itself.
                    Pedaco pd = PEDACOS.computeIfAbsent(pk, k -> new Pedaco());
                    pd.vidros.add(pos.m_7949_());
                    // New glass in the piece: its distance is recomputed and it may pop again.
                    pd.perto = Double.MAX_VALUE;
                    pd.estourou = false;
                    achados++;
                }
            }
            // Scan order is x fastest, then z, then y. Example: palco (10.5, 64, 10.5), raio 52
            // and altura 62 give 106 × 106 columns over 67 layers, about 753k blocks, so the scan
            // ends in 32 ticks.
            if (++px > x1) {
                px = x0;
                if (++pz > z1) { pz = z0; py++; }
            }
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        try {
            // Runs every tick, even with no event open, so the return still happens after the
            // scene ends.
            devolver(mc);
            BossFightDef.Cena ativa = LIGADO ? BossCena.cena() : null;
            if (ativa != vista) {
                // Saindo de cena com vidros sumidos: agenda a volta (a arena "se repõe").
                if (!SUMIDOS.isEmpty() && devolverEm == Long.MIN_VALUE) {
                    devolverEm = System.currentTimeMillis() + (long) (voltaS * 1000);
                }
                abrir(ativa);
            }
            // If the level differs from the one captured in abrir, the event is dropped.
            if (ev == null || mc.f_91073_ == null || mc.f_91073_ != nivel) {
                if (ev != null) limparCena();
                return;
            }
            // When the scene is skipped, shards and the scan stop, and the found pieces stay.
            if (BossCena.pulada()) {
                ESTILHACOS.clear();
                procurando = false;
                return;
            }
            procurar();

            float t = BossCena.tempo(0f);
            if (t < ev.t()) return;
            float dt = t - ev.t();
            // The centre is fixed on the first tick at or after the event time. It falls back to
            // palco, then to the player position.
            if (centro == null) {
                centro = BossCena.ponto(ev.p().s("onde", "meio"), ev.p().d3("mais"), 1f);
                if (centro == null) centro = palco != null ? palco : mc.f_91074_.m_20182_();
                // Centro novo: as distâncias dos pedaços são recalculadas.
                for (Pedaco pd : PEDACOS.values()) pd.perto = Double.MAX_VALUE;
            }

            double onda = VitrineCRegras.raioDoAnel(vel, raio, dt);
            estourar(onda, t);
            // Background shards are made only once, and only when breaking is off or the finished
            // scan found no glass.
            if (!soltosFeitos && (!quebra || !procurando && PEDACOS.isEmpty())) soltar(t);

            // Shards live 44 time units. In drawing terms that is s = 44 / 20 = 2.2.
            float vidaEst = 44f;
            Iterator<Estilhaco> it = ESTILHACOS.iterator();
            while (it.hasNext()) if (t - it.next().nasce > vidaEst) it.remove();
        } catch (RuntimeException ex) {
            // Errors are only logged at debug level, and the next tick tries again.
            LogUtils.getLogger().debug("[DMZ vitrines c] vidros: {}", ex.toString());
        }
    }

    /** O anel alcançou pedaços: todo vidro dentro deles explode. */
    private static void estourar(double onda, float t) {
        if (!quebra || nivel == null || centro == null) return;
        BlockState ar = Blocks.f_50016_.m_49966_();
        int estouraram = 0;
        for (Pedaco p : PEDACOS.values()) {
            if (p.estourou) continue;
            if (p.perto == Double.MAX_VALUE) {
                // Computed whenever the piece's list changes: the smallest distance from any of
                // its glass to the centre.
                for (BlockPos vp : p.vidros) p.perto = Math.min(p.perto, Math.sqrt(vp.m_203193_(centro)));
            }
            // The whole piece pops as soon as its nearest glass is inside the ring.
            if (p.perto > onda) continue;
            p.estourou = true;
            nivelDosSumidos = nivel;
            // Example: 50 glass gives passo 7, so k = 0, 7, …, 49 gives 8 shards. Below 14 glass,
            // passo is 1, so every glass gives a shard.
            int passo = Math.max(1, p.vidros.size() / 7); // ~7 estilhaços por pedaço
            int k = 0;
            for (BlockPos vp : p.vidros) {
                BlockState atual = nivel.m_8055_(vp);
                // Skips positions that changed since the scan, so SUMIDOS only ever stores glass
                // states.
                if (!ehVidro(atual)) continue;
                SUMIDOS.putIfAbsent(vp, atual);
                nivel.m_7731_(vp, ar, 18);
                if (k++ % passo == 0 && ESTILHACOS.size() < maxEstilhacos) {
                    long semente = vp.m_121878_() * 31L + k;
                    // Birth time is when the ring reaches this glass, but never before now, so a
                    // piece popped late does not show shards already mid-flight.
                    float nasce = (float) (ev.t() + VitrineCRegras.chegadaDoAnel(vel,
                        Math.sqrt(vp.m_203193_(centro))));
                    ESTILHACOS.add(new Estilhaco(new double[]{vp.m_123341_() + 0.5, vp.m_123342_() + 0.5,
                        vp.m_123343_() + 0.5}, Math.max(nasce, t), semente));
                }
            }
            // At most 12 pieces pop per tick.
            if (++estouraram >= 12) break; // o resto quebra no próximo tique
        }
    }

    /** Estilhaços de fundo em volta do centro, nascendo quando a onda chega até eles. */
    private static void soltar(float t) {
        // Set first, so this runs once even when there is no centre.
        soltosFeitos = true;
        if (centro == null) return;
        for (int i = 0; i < soltos && ESTILHACOS.size() < maxEstilhacos; i++) {
            double ang = VitrineCRegras.sorte(i, 11) * Math.PI * 2;
            // Distance from the centre is 4 plus up to 18 blocks. For example, a roll of 0.5 gives
            // 13 blocks.
            double d = 4 + 18 * VitrineCRegras.sorte(i, 12);
            double a = 0.5 + 9 * VitrineCRegras.sorte(i, 13);
            double[] orig = {centro.f_82479_ + Math.cos(ang) * d, centro.f_82480_ + a,
                centro.f_82481_ + Math.sin(ang) * d};
            ESTILHACOS.add(new Estilhaco(orig, (float) (ev.t() + VitrineCRegras.chegadaDoAnel(vel, d)),
                7919L * (i + 1)));
        }
    }

    /** Devolve os vidros sumidos aos poucos (depois de voltaS segundos). */
    private static void devolver(Minecraft mc) {
        if (SUMIDOS.isEmpty()) { devolverEm = Long.MIN_VALUE; return; }
        // If the world changed, the stored states are dropped without restoring anything.
        if (mc.f_91073_ == null || mc.f_91073_ != nivelDosSumidos) {
            SUMIDOS.clear();
            devolverEm = Long.MIN_VALUE;
            return;
        }
        if (devolverEm == Long.MIN_VALUE || System.currentTimeMillis() < devolverEm) return;
        Iterator<Map.Entry<BlockPos, BlockState>> it = SUMIDOS.entrySet().iterator();
        // Example: 60,000 stored glass come back over 20 ticks.
        for (int i = 0; it.hasNext() && i < VOLTA_POR_TIQUE; i++) {
            var e = it.next();
            // A block is put back only if it is loaded and is air right now, so anything placed
            // since is kept. The entry is dropped either way, so unloaded spots are never retried.
            if (nivelDosSumidos.m_46749_(e.getKey()) && nivelDosSumidos.m_8055_(e.getKey()).m_60795_()) {
                nivelDosSumidos.m_7731_(e.getKey(), e.getValue(), 18);
            }
            it.remove();
        }
    }

    @SubscribeEvent
    public static void desenhar(RenderLevelStageEvent e) {
        if (!LIGADO || e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
            || ev == null || centro == null || ESTILHACOS.isEmpty()) return;
        // Draws only while the scene that opened the event is still current.
        if (BossCena.cena() != vista || BossCena.pulada()) return;
        try {
            float ct = BossCena.tempo(e.getPartialTick());
            net.minecraft.world.phys.Vec3 cam = e.getCamera().m_90583_();
            Vector3f olhar = e.getCamera().m_252775_();
            Vector3f cimaCam = e.getCamera().m_253028_();
            var direita = new net.minecraft.world.phys.Vec3(-olhar.x(), -olhar.y(), -olhar.z());
            var cimaC = new net.minecraft.world.phys.Vec3(cimaCam.x(), cimaCam.y(), cimaCam.z());
            double[] c3 = {centro.f_82479_, centro.f_82480_, centro.f_82481_};

            var pin = new DsDesenho.Pincel(e.getPoseStack(), e.getCamera(), DsDesenho.luz());
            for (Estilhaco st : ESTILHACOS) {
                double s = (ct - st.nasce) / 20.0;
                if (s < 0) continue;
                double[] q = VitrineCRegras.estilhaco(st.semente, s, st.origem, c3);
                float al = (float) q[4];
                if (al <= 0.01f) continue;
                var pos = new net.minecraft.world.phys.Vec3(q[0], q[1], q[2]);
                // 12100 = 110², so shards farther than 110 blocks from the camera are not drawn.
                if (pos.m_82557_(cam) > 12100.0) continue;

                double tam = q[5];
                double cosR = Math.cos(q[3]), sinR = Math.sin(q[3]);
                var eixoLongo = direita.m_82490_(cosR).m_82549_(cimaC.m_82490_(sinR));
                var eixoCurto = direita.m_82490_(-sinR).m_82549_(cimaC.m_82490_(cosR));
                var ponta = pos.m_82549_(eixoLongo.m_82490_(tam));
                // The outer side points sit at 0.42 of the length, and the inner diamond uses half
                // of that.
                var laloA = pos.m_82549_(eixoCurto.m_82490_(tam * 0.42));
                var rabo = pos.m_82546_(eixoLongo.m_82490_(tam));
                var laloB = pos.m_82546_(eixoCurto.m_82490_(tam * 0.42));

                int nucleo = DsDesenho.argb(0.95f * al, 0xFFFFFF);
                int miolo = DsDesenho.argb(0.8f * al, cor);
                int borda = DsDesenho.argb(0.0f, cor2);
                // Núcleo claro no centro e quatro faces até as pontas, que somem na borda.
                var ponteiro = pos.m_82549_(eixoLongo.m_82490_(tam * 0.5));
                var peitoA = pos.m_82549_(eixoCurto.m_82490_(tam * 0.21));
                var costas = pos.m_82546_(eixoLongo.m_82490_(tam * 0.5));
                var peitoB = pos.m_82546_(eixoCurto.m_82490_(tam * 0.21));
                pin.quad(ponteiro, peitoA, costas, peitoB, miolo, nucleo, miolo, nucleo);
                pin.quad(ponteiro, peitoA, laloA, ponta, miolo, nucleo, borda, borda);
                pin.quad(peitoA, costas, rabo, laloA, nucleo, miolo, borda, borda);
                pin.quad(costas, peitoB, laloB, rabo, miolo, nucleo, borda, borda);
                pin.quad(peitoB, ponteiro, ponta, laloB, nucleo, miolo, borda, borda);
                // Brilho curto só no começo do voo.
                if (s < 0.2) pin.brilho(pos, tam * (2.6 - s * 8), DsDesenho.argb((float) (0.55 * (1 - s * 5)), cor));
            }
        } catch (RuntimeException ex) {
            LogUtils.getLogger().debug("[DMZ vitrines c] vidros (desenho): {}", ex.toString());
        } finally {
            // Runs even when drawing throws.
            DsDesenho.fechar();
        }
    }

    /** Ao sair do mundo, esquece evento, estilhaços e vidros sumidos. */
    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
        // Unlike limparCena, this also forgets the stored glass without putting it back.
        limparCena();
        vista = null;
        SUMIDOS.clear();
        devolverEm = Long.MIN_VALUE;
        nivelDosSumidos = null;
    }
}
