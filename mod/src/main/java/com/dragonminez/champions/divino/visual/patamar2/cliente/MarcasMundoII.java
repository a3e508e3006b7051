/*
 * Keeps the world marks of tier-II visuals on the client and draws them once per frame. receber
 * turns each visibility packet into per-entity Corpo state in CORPOS, where every MarcaVida is
 * keyed by (forma << 8) | id. passos separately stamps footprints into a small ring buffer. At the
 * AFTER_PARTICLES stage, estagio calls desenhar and then fechar. desenhar draws each mark, the
 * android field and the footprints through montar, and queues the loose namekian spheres as
 * doubles; duplos draws those doubles after sorting them and then adds the swap silhouettes listed
 * in TROCAS. All scratch data (MARCA, PINCEL, saida, DUPLOS, TROCAS) is static and is overwritten
 * for each mark, so these calls must not overlap.
 */
package com.dragonminez.champions.divino.visual.patamar2.cliente;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;
import com.dragonminez.champions.divino.DivinoFormas;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.cliente.DivinoCliente;
import com.dragonminez.champions.divino.patamar2.FormaII;
import com.dragonminez.champions.divino.rede.PacoteVisivel;
import com.dragonminez.champions.divino.visual.VisualDivino;
import com.dragonminez.champions.divino.visual.cliente.VisualJogador;
import com.dragonminez.champions.divino.visual.logica.VisualConfig;
import com.dragonminez.champions.divino.visual.patamar2.TrocaVisual;
import com.dragonminez.champions.divino.visual.patamar2.logica.DuploPose;
import com.dragonminez.champions.divino.visual.patamar2.logica.LaranjaInfere;
import com.dragonminez.champions.divino.visual.patamar2.logica.MarcaVida;
import com.dragonminez.champions.divino.visual.patamar2.logica.RecorteDef;
import com.dragonminez.champions.divino.visual.patamar2.logica.TrocaDef;
import com.dragonminez.champions.divino.visual.patamar2.logica.TrocaTempo;
import com.dragonminez.champions.divino.visual.patamar2.malha.DesenhoDuplo;
import com.dragonminez.champions.divino.visual.patamar2.malha.MalhaMarcasII;
import com.dragonminez.champions.divino.visual.patamar2.malha.PincelII;
import com.dragonminez.champions.divino.visual.peca.LuzMalha;
import com.dragonminez.champions.multidao.client.MultidaoLod;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class MarcasMundoII {

    /**
     * All state and methods are static; the private constructor keeps the class from being
     * instantiated.
     */
    private MarcasMundoII() {}

    /** Máximo de marcas desenhadas por quadro. */
    public static final int MAX_DESENHO = 64;
    /** Distância máxima, em blocos, da câmera até a marca. */
    public static final int DIST = 112;
    /**
     * Size of the footprint ring buffer PX/PY/PZ/PQ; once 32 steps have been stamped, each new
     * step overwrites the oldest slot.
     */
    public static final int MAX_PASSOS = 32;
    /** Distância entre as duas esferas do colosso para juntarem. */
    static final double COLOSSO_JUNTO = 0.35;
    /** Tempo, em ms, do crescimento do colosso. */
    static final int COLOSSO_MS = 320;

    /**
     * Per-entity state rebuilt from packets: the live marks, the race and level they arrived in,
     * whether the last packet was active, the raw value array, and the current colossus pair
     * together with the time it joined (-1 until the two spheres touch).
     */
    private static final class Corpo {
        final int entidade;
        final Int2ObjectOpenHashMap<MarcaVida> marcas = new Int2ObjectOpenHashMap<>();
        String raca = "";
        net.minecraft.client.multiplayer.ClientLevel nivel;
        boolean ativo;
        /**
         * Raw ints from the packet. Index 4 is read as the android field radius in tenths of a
         * block and index 7 feeds RecorteDef.degrau; both reads check the length first, so an
         * empty array simply turns those features off.
         */
        int[] valores = new int[0];
        MarcaVida colossoA;
        MarcaVida colossoB;
        long colossoEm = -1L;

        Corpo(int entidade) {
            this.entidade = entidade;
        }
    }

    /**
     * Keyed by entity id. receber inserts bodies, marcas drops bodies whose level changed or that
     * are inactive with no marks left, and limpar empties the whole map.
     */
    private static final it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap<Corpo> CORPOS = new it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap<>();

    /**
     * Triangle output shared by every montar call. It is created on first use with capacity 3200
     * and reset before each mark, so it only ever holds the mark currently being written.
     */
    private static LuzMalha.Saida saida;
    private static final PincelII PINCEL = new PincelII();
    /**
     * The one mark description passed to MalhaMarcasII. encher, campo and passosNoChao rewrite its
     * fields before each use, so no caller may keep it across marks.
     */
    private static final MalhaMarcasII.Marca MARCA = new MalhaMarcasII.Marca();
    /**
     * Makes the render failure in estagio get logged only on its first occurrence.
     */
    private static boolean avisou;

    /** Esferas que pularam neste pacote, e de onde pularam. */
    private static final int MAX_PULOS = 3;
    /**
     * Scratch for receber: the marks that jumped in the current packet, at most MAX_PULOS of them.
     * PULOS is cleared after each packet.
     */
    private static final MarcaVida[] PULOS = new MarcaVida[MAX_PULOS];
    /**
     * The previous x, y, z of PULOS[k], stored at indices k*3, k*3+1 and k*3+2.
     */
    private static final double[] PULO_DE = new double[MAX_PULOS * 3];

    /**
     * Applies one visibility packet to its entity. Packet marks are created or updated, stored
     * marks missing from the packet start fading, and for namekian the detected jumps are reported
     * and the colossus pair is recomputed.
     */
    static void receber(DivinoCliente.EstadoVisivel visivel) {
        PacoteVisivel pacote = visivel.pacote();
        long agora = VisualJogador.agora();
        Corpo corpo = CORPOS.get(pacote.entidade());
        // An inactive packet, or one whose esquema is not 2, only fades an existing body and
        // clears its values. If the entity has no body yet, nothing is created.
        if (!pacote.ativo() || pacote.esquema() != 2) {
            if (corpo != null) {
                corpo.ativo = false;
                corpo.valores = new int[0];
                for (MarcaVida marca : corpo.marcas.values()) marca.sumir(agora);
            }
            return;
        }
        if (corpo == null) {
            // When more than 96 bodies exist, the whole map is dropped instead of evicting a
            // single entry. Each other entity gets a fresh body and fresh marks from its next
            // packet.
            if (CORPOS.size() > 96) CORPOS.clear();
            CORPOS.put(pacote.entidade(), corpo = new Corpo(pacote.entidade()));
        }
        net.minecraft.client.multiplayer.ClientLevel nivel = net.minecraft.client.Minecraft.m_91087_().f_91073_;
        // A change of level or race throws the old marks away at once instead of fading them, so
        // marks of the old race are never drawn with the new race's colours.
        if (corpo.nivel != nivel || !corpo.raca.equals(pacote.raca())) corpo.marcas.clear();
        corpo.raca = pacote.raca();
        corpo.nivel = nivel;
        corpo.ativo = true;
        corpo.valores = pacote.valores();

        // A marca que não veio no pacote some.
        for (MarcaVida marca : corpo.marcas.values()) {
            // veio scans the entire packet once for every stored mark and matches on forma and id.
            if (!veio(pacote, marca)) marca.sumir(agora);
        }
        boolean namekian = "namekian".equals(pacote.raca());
        int pulos = 0;
        for (PacoteVisivel.MarcaRede marca : pacote.marcas()) {
            // Entries with forma 2 are never stored in this map.
            if (marca.forma() == 2) continue;
            // Example: forma 3 with id 5 gives (3 << 8) | 5 = 773. Only the low 8 bits of the id
            // go into the key, so ids 5 and 261 share a key.
            int chave = (marca.forma() << 8) | (marca.id() & 0xFF);
            MarcaVida escrita = corpo.marcas.get(chave);
            // A new key gets a fresh MarcaVida. An existing mark is tested for a jump only for
            // namekian forma 0 marks that are not fading, and only while fewer than MAX_PULOS
            // jumps have been counted. The test runs before escrita.receber, so x/y/z still hold
            // the old position at that point.
            if (escrita == null) {
                corpo.marcas.put(chave, escrita = new MarcaVida());
            } else if (namekian && pulos < MAX_PULOS && marca.forma() == 0 && !escrita.saindo()
                    && LaranjaInfere.pulou(escrita.x, escrita.y, escrita.z, marca.x(), marca.y(), marca.z())) {
                // The old position is copied here because escrita.receber below overwrites it.
                PULO_DE[pulos * 3] = escrita.x;
                PULO_DE[pulos * 3 + 1] = escrita.y;
                PULO_DE[pulos * 3 + 2] = escrita.z;
                PULOS[pulos++] = escrita;
            }
            escrita.receber(marca.forma(), marca.id(), marca.x(), marca.y(), marca.z(),
                    marca.raio(), marca.faltaMs(), marca.valor(), marca.valorMax(),
                    marca.bits(), marca.extras(), agora);
        }
        // Jump reporting and the colossus pair apply to namekian bodies only.
        if (namekian) {
            if (pulos > 0) NosIICliente.pularam(pacote.entidade(), PULOS, PULO_DE, pulos);
            colosso(corpo);
        }
        // Drops the references so the static array does not keep marks alive after the packet.
        java.util.Arrays.fill(PULOS, null);
    }

    /** Acha o par de esferas (forma 0, ids 1 a 3) que {@link LaranjaInfere#par} junta num colosso. */
    private static void colosso(Corpo corpo) {
        MarcaVida a = null;
        MarcaVida b = null;
        // Tries the id pairs (1,2), (1,3) and (2,3) in that order and keeps the first pair
        // LaranjaInfere.par accepts. Setting b ends the outer loop.
        for (int i = 1; i <= MAX_PULOS && b == null; i++) {
            for (int j = i + 1; j <= MAX_PULOS; j++) {
                MarcaVida ma = corpo.marcas.get((0 << 8) | i);
                MarcaVida mb = corpo.marcas.get((0 << 8) | j);
                if (ma == null || mb == null || ma.saindo() || mb.saindo()) continue;
                if (LaranjaInfere.par(ma.x, ma.y, ma.z, ma.valorMax,
                        mb.x, mb.y, mb.z, mb.valorMax)) {
                    a = ma;
                    b = mb;
                    break;
                }
            }
        }
        // With no pair in this packet, the stored pair is cleared unless both of its spheres are
        // already fading. A fading pair stays in place so it can finish disappearing as a
        // colossus.
        if (b == null) {
            // Se as duas já estão saindo, o par fica até sumir.
            if (corpo.colossoB != null && (!corpo.colossoA.saindo() || !corpo.colossoB.saindo())) {
                corpo.colossoA = corpo.colossoB = null;
                corpo.colossoEm = -1L;
            }
            return;
        }
        // A different pair resets colossoEm, so the growth starts again from 0 when marca next
        // finds the two spheres close. The same pair keeps its start time.
        if (corpo.colossoA != a || corpo.colossoB != b) {
            corpo.colossoA = a;
            corpo.colossoB = b;
            corpo.colossoEm = -1L;
        }
    }

    /** A marca viva com esta forma e id, ou {@code null}. */
    static MarcaVida marca(int entidade, int forma, int id) {
        // Returns null for an unknown or inactive body and for a fading mark. The id is masked
        // exactly as in receber, so the lookup key matches.
        Corpo corpo = CORPOS.get(entidade);
        if (corpo == null || !corpo.ativo) return null;
        MarcaVida marca = corpo.marcas.get((forma << 8) | (id & 0xFF));
        return marca == null || marca.saindo() ? null : marca;
    }

    /** A esfera (forma 0) mais perto de {@code (x, y, z)} dentro de {@code alcance}.
     *  Grava a posição em {@code pos} e devolve a distância, ou -1. */
    static double duploPerto(int entidade, double x, double y, double z, double alcance, double[] pos) {
        // Works on squared distances measured to the drawn position vx/vy/vz. Example: with
        // alcance 4, melhor starts at 16; a sphere 3 blocks away (9 <= 16) is taken and 3 is
        // returned. With equal distances the sphere visited last wins because the test is <=. pos
        // is written only when a sphere is found.
        Corpo corpo = CORPOS.get(entidade);
        if (corpo == null || !corpo.ativo || !"namekian".equals(corpo.raca)) return -1.0;
        double melhor = alcance * alcance;
        boolean achou = false;
        for (MarcaVida marca : corpo.marcas.values()) {
            if (marca.forma != 0 || marca.saindo()) continue;
            double dx = marca.vx - x, dy = marca.vy - y, dz = marca.vz - z;
            double dist = dx * dx + dy * dy + dz * dz;
            if (dist <= melhor) {
                melhor = dist;
                pos[0] = marca.vx;
                pos[1] = marca.vy;
                pos[2] = marca.vz;
                achou = true;
            }
        }
        return achou ? Math.sqrt(melhor) : -1.0;
    }

    /**
     * True when some packet entry has the same forma and id as the stored mark.
     */
    private static boolean veio(PacoteVisivel pacote, MarcaVida marca) {
        for (PacoteVisivel.MarcaRede lida : pacote.marcas()) {
            if (lida.forma() == marca.forma && lida.id() == marca.id) return true;
        }
        return false;
    }

    /**
     * Resets the bodies, the footprint count and every entity's last step point. estagio calls it
     * when the client has no level.
     */
    static void limpar() {
        CORPOS.clear();
        nPassos = 0;
        ULTIMO_PASSO.clear();
    }

    // ========= PASSOS NO ABSOLUTA =========

    static final int PASSO_MS = 1500;
    /**
     * PASSO_RAIO is the radius given to each footprint mesh. PASSO_ESPACO is the horizontal
     * distance, in blocks, needed between two stamps.
     */
    static final float PASSO_RAIO = 0.46f;
    static final float PASSO_ESPACO = 0.95f;
    private static final double[] PX = new double[MAX_PASSOS];
    private static final double[] PY = new double[MAX_PASSOS];
    private static final double[] PZ = new double[MAX_PASSOS];
    /**
     * Stamp time of each slot. A value of 0 means the slot was never written, and passosNoChao
     * skips slots older than PASSO_MS.
     */
    private static final long[] PQ = new long[MAX_PASSOS];
    private static int nPassos;
    /**
     * Slot the next stamp goes into; it wraps modulo MAX_PASSOS.
     */
    private static int proximo;
    /** Último ponto (x, z) e o lado do passo, por entidade. */
    private static final Int2ObjectOpenHashMap<double[]> ULTIMO_PASSO = new Int2ObjectOpenHashMap<>();
    /**
     * Marks that produced triangles this frame. Together with nDuplos, it is checked against
     * MAX_DESENHO.
     */
    private static int desenhados;

    /** Carimba um passo no chão a cada {@code PASSO_ESPACO} blocos andados, alternando o lado. */
    static void passos(net.minecraft.world.entity.player.Player jogador, boolean subindo) {
        // Stamps nothing while subindo is set, when any of the three player checks fails, or when
        // RecorteII turns marks off.
        if (subindo || !jogador.m_20096_() || jogador.m_20145_() || jogador.m_5833_()
                || !RecorteII.visual().marcas()) return;
        // Only players whose MARCAS part is in the ABSOLUTA form, and only while that race has the
        // "rachaduras" piece.
        if (JogadorII.formaDe(jogador, VisualConfig.Parte.MARCAS) != FormaII.ABSOLUTA
                || !DadosII.pecas(FormaII.ABSOLUTA.raca.id).tem("rachaduras")) return;
        double[] ultimo = ULTIMO_PASSO.get(jogador.m_19879_());
        // The first sighting of a player only records the position, with side 1.0, and stamps
        // nothing. Past 64 entries the map is cleared wholesale.
        if (ultimo == null) {
            if (ULTIMO_PASSO.size() > 64) ULTIMO_PASSO.clear();
            ULTIMO_PASSO.put(jogador.m_19879_(), new double[]{jogador.m_20185_(), jogador.m_20189_(), 1.0});
            return;
        }
        double dx = jogador.m_20185_() - ultimo[0];
        double dz = jogador.m_20189_() - ultimo[1];
        double dist2 = dx * dx + dz * dz;
        // Below 0.95 blocks (0.9025 squared) the reference point stays put, so small movements add
        // up until they reach one step.
        if (dist2 < PASSO_ESPACO * PASSO_ESPACO) return;
        ultimo[0] = jogador.m_20185_();
        ultimo[1] = jogador.m_20189_();
        // The point and the side are updated even when the step is rejected below, so after a
        // teleport stamping resumes from the new spot.
        ultimo[2] = -ultimo[2];
        if (dist2 > 36.0) return; // longe demais para ser um passo
        double dist = Math.sqrt(dist2);
        double lado = ultimo[2];
        // The footprint is pushed 0.14 blocks sideways from the path. Example: moving 1 block
        // along +x (dx=1, dz=0) with lado -1 gives PZ = z - 0.14; the next step, with lado +1,
        // lands at z + 0.14.
        PX[proximo] = jogador.m_20185_() - (dz / dist) * 0.14 * lado;
        PY[proximo] = jogador.m_20186_();
        PZ[proximo] = jogador.m_20189_() + (dx / dist) * 0.14 * lado;
        PQ[proximo] = VisualJogador.agora();
        // Advances the ring buffer. nPassos stops growing at MAX_PASSOS once every slot has been
        // used.
        proximo = (proximo + 1) % MAX_PASSOS;
        nPassos = Math.min(MAX_PASSOS, nPassos + 1);
    }

    @SubscribeEvent
    public static void estagio(RenderLevelStageEvent event) {
        // Every other render stage is ignored.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        long agora = VisualJogador.agora();
        boolean temMarcas = !CORPOS.isEmpty() || nPassos > 0;
        // TrocaVisual.vivas writes the ids of live swaps into TROCAS and returns how many it
        // wrote; trocas filters that list later in the frame.
        nTrocas = TrocaVisual.vivas(agora, TROCAS);
        if (!temMarcas && nTrocas == 0) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            limpar();
            return;
        }
        if (!VisualDivino.ligado() || !RecorteII.ligado()) return;
        // The visual config can turn marks and swaps off separately, so both flags are narrowed
        // again after the cheap early exit above.
        temMarcas &= RecorteII.visual().marcas();
        if (!RecorteII.visual().troca()) nTrocas = 0;
        if (!temMarcas && nTrocas == 0) return;
        // fechar runs after desenhar in both paths. On failure it is tried once more and its own
        // error is swallowed, so the batch is still released.
        try {
            desenhar(event, mc, temMarcas, agora);
            fechar(event);
        } catch (RuntimeException | LinkageError e) {
            try {
                fechar(event);
            } catch (RuntimeException | LinkageError ignorada) {
            }
            // Falha no visual não derruba o jogo: a marca some e o aviso sai uma vez.
            if (!avisou) {
                avisou = true;
                LogUtil.error(Env.CLIENT, "Visual da forma II: uma marca falhou (fica sem ela): {}", String.valueOf(e));
            }
        }
    }

    /**
     * Resets the per-frame counters, then draws in this order: marks, swap filtering, doubles.
     */
    private static void desenhar(RenderLevelStageEvent event, net.minecraft.client.Minecraft mc, boolean marcas, long agora) {
        net.minecraft.world.phys.Vec3 camera = event.getCamera().m_90583_();
        float ct = event.getPartialTick();
        boolean reduzido = JogadorII.reduzido();
        // Time modulo one hour, in seconds, so it wraps to 0 every hour. Example: agora =
        // 7,201,500 ms leaves 1,500 ms, which is 1.5 seconds.
        double segundos = (agora % 3_600_000L) / 1000.0;
        desenhados = 0;
        abriu = false;
        nDuplos = 0;
        // Must run before any double is joined; fechar later releases the batch through
        // DuploDesenho.soltar.
        DuploDesenho.comecar();

        if (marcas) marcas(event, mc, camera, ct, agora, segundos, reduzido);
        // trocas always runs, so TROCAS is filtered even when marks are off. duplos needs both the
        // queued doubles and the filtered swaps, so it comes last.
        trocas(event, mc, camera, ct, agora, reduzido);
        // Os duplos guardados pelas marcas e as silhuetas das trocas.
        if (nDuplos > 0 || nTrocas > 0) duplos(event, camera, ct, agora, segundos, reduzido);
    }

    /** Solta o lote dos duplos e fecha o desenho se algo foi aberto. */
    private static void fechar(RenderLevelStageEvent event) {
        // saiu is true when montar wrote into the buffers or soltar reports output. The finally
        // block calls DsDesenho.fechar even if soltar throws. abriu is reset first so it cannot
        // carry into the next frame.
        boolean saiu = abriu;
        abriu = false;
        try {
            saiu |= DuploDesenho.soltar(event.getPoseStack().m_85850_().m_252922_());
        } finally {
            if (saiu) DsDesenho.fechar();
        }
    }

    /**
     * For each body: drops it if it belongs to another level, prunes dead marks, drops it if it is
     * inactive and empty, and skips it if its race is unknown. Otherwise it draws its marks and,
     * for the android, its field. Footprints are drawn once, after the loop.
     */
    private static void marcas(RenderLevelStageEvent event, net.minecraft.client.Minecraft mc, net.minecraft.world.phys.Vec3 camera,
                               float ct, long agora, double segundos, boolean reduzido) {
        for (java.util.Iterator<Corpo> it = CORPOS.values().iterator(); it.hasNext(); ) {
            Corpo corpo = it.next();
            if (corpo.nivel != mc.f_91073_) {
                // Removal goes through the iterator because the map is being iterated.
                it.remove();
                continue;
            }
            corpo.marcas.values().removeIf(marca -> marca.morta(agora));
            if (corpo.marcas.isEmpty() && !corpo.ativo) {
                it.remove();
                continue;
            }
            RacaDivina raca = RacaDivina.porId(corpo.raca);
            // A race id that RacaDivina does not know keeps the body but draws nothing for it.
            if (raca == null) continue;
            RecorteDef.Raca cores = RecorteII.atual().raca(raca);
            // dono is null when the entity is not loaded; marca and the field check each handle
            // that case.
            net.minecraft.world.entity.Entity dono = mc.f_91073_.m_6815_(corpo.entidade);
            for (MarcaVida marca : corpo.marcas.values()) {
                marca(event, mc, corpo, marca, dono, cores, camera, ct, agora, segundos, reduzido);
            }
            // O campo do androide, quando valores[4] traz um raio.
            if (corpo.ativo && dono != null && "android".equals(corpo.raca) && corpo.valores.length > 4
                    && corpo.valores[4] > 0) {
                campo(event, dono, corpo, cores, camera, ct, segundos, reduzido);
            }
        }
        passosNoChao(event, camera, agora, segundos);
    }

    private static double lx(net.minecraft.world.entity.Entity e, float ct) {
        // Blends f_19790_ and m_20185_ with the frame's partial tick through Mth.m_14139_. ly and
        // lz do the same for the other two axes, and every owner, anchor and player position drawn
        // here goes through them.
        return net.minecraft.util.Mth.m_14139_(ct, e.f_19790_, e.m_20185_());
    }

    private static double ly(net.minecraft.world.entity.Entity e, float ct) {
        return net.minecraft.util.Mth.m_14139_(ct, e.f_19791_, e.m_20186_());
    }

    private static double lz(net.minecraft.world.entity.Entity e, float ct) {
        return net.minecraft.util.Mth.m_14139_(ct, e.f_19792_, e.m_20189_());
    }

    private static void marca(RenderLevelStageEvent event, net.minecraft.client.Minecraft mc, Corpo corpo,
                              MarcaVida marca, net.minecraft.world.entity.Entity dono, RecorteDef.Raca cores,
                              net.minecraft.world.phys.Vec3 camera, float ct, long agora, double segundos, boolean reduzido) {
        // Draws one mark, or for a loose namekian sphere queues it as a double. Nothing is drawn
        // when the alpha is below 0.01 or when drawn marks plus queued doubles already reach
        // MAX_DESENHO.
        float alfa = marca.alfa(agora);
        if (alfa < 0.01f || desenhados + nDuplos >= MAX_DESENHO) return;
        // andar must run before vx/vy/vz are read below, since those fields hold the drawn
        // position.
        marca.andar(agora);
        // Colosso: o par junto vira um só duplo maior, e a segunda esfera deixa de ser desenhada.
        float colosso = -1f;
        if (corpo.colossoB != null && (marca == corpo.colossoA || marca == corpo.colossoB)
                && RecorteII.visual().nos() && DadosII.nos(corpo.raca).tem("duplo_colosso")) {
            double dx = corpo.colossoA.vx - corpo.colossoB.vx;
            double dy = corpo.colossoA.vy - corpo.colossoB.vy;
            double dz = corpo.colossoA.vz - corpo.colossoB.vz;
            // The pair joins once the spheres are closer than 0.35 blocks. Example: 0.3 apart
            // gives 0.09 < 0.1225, so colossoEm is set; 0.4 apart gives 0.16 and they do not join.
            if (corpo.colossoEm < 0 && dx * dx + dy * dy + dz * dz < COLOSSO_JUNTO * COLOSSO_JUNTO)
                corpo.colossoEm = agora;
            if (corpo.colossoEm >= 0) {
                if (marca == corpo.colossoB) return;
                // Once joined, only colossoA is drawn. Its growth fraction is time since joining
                // over 320 ms, capped at 1; 160 ms after joining it is 0.5. Reduced mode jumps
                // straight to 1.
                colosso = reduzido ? 1f : Math.min(1f, (agora - corpo.colossoEm) / (float) COLOSSO_MS);
            }
        }
        double x = marca.vx, y = marca.vy, z = marca.vz;
        MalhaMarcasII.Marca desenho = encher(corpo, marca, agora);
        // A nonzero bits value is read as the id of the anchor entity; the lookup is null when
        // that entity is absent.
        net.minecraft.world.entity.Entity ancora = marca.bits != 0 ? mc.f_91073_.m_6815_(marca.bits) : null;
        // Folga da caixa de visão em volta da marca.
        double margem = Math.max(1.5, marca.raio + 1.0);
        // A colossus uses a fixed box margin of 3.2.
        if (colosso >= 0f) margem = 3.2;
        // forma 3 is drawn from a base (x, y, z) to a tip (fx, fy, fz). With extra(3) == 1 the
        // base follows the owner, so without an owner nothing is drawn.
        if (marca.forma == 3) {
            if (marca.extra(3) == 1f) {
                if (dono == null) return;
                x = lx(dono, ct);
                z = lz(dono, ct);
                y = ly(dono, ct);
                // A base do arco sobe no dono conforme a raça.
                y += "bioandroid".equals(corpo.raca) ? dono.m_20192_()
                        : "demon".equals(corpo.raca) ? dono.m_20206_() * 0.72 : 1.0;
            }
            double fx, fy, fz;
            if (ancora != null) {
                fx = lx(ancora, ct);
                fy = ly(ancora, ct);
                fz = lz(ancora, ct);
                // Ponta no alvo: acima dele para demon, no meio para os outros, no pé para grays.
                if ("demon".equals(corpo.raca)) fy += ancora.m_20206_() + 0.75;
                else if (!"grays".equals(corpo.raca)) fy += ancora.m_20206_() * 0.5;
            } else if (marca.bits != 0) {
                return; // o alvo não está carregado
            } else {
                // Without a target, the tip is the base plus the offsets extra(0), extra(1) and
                // extra(2).
                fx = x + marca.extra(0);
                fy = y + marca.extra(1);
                fz = z + marca.extra(2);
            }
            // The tip is stored relative to the base because the mesh is built around the base
            // point.
            desenho.ponta[0] = (float) (fx - x);
            desenho.ponta[1] = (float) (fy - y);
            desenho.ponta[2] = (float) (fz - z);
            // The arc is drawn if either end is within DIST. Its frustum box spans both ends plus
            // margem.
            if (!perto(camera, x, y, z) && !perto(camera, fx, fy, fz)) return;
            if (!vista(event, Math.min(x, fx) - margem, Math.min(y, fy) - margem, Math.min(z, fz) - margem,
                    Math.max(x, fx) + margem, Math.max(y, fy) + margem, Math.max(z, fz) + margem)) return;
        } else {
            // A forma 0 mark with a loaded anchor follows the anchor's blended position instead of
            // its own.
            if (ancora != null && marca.forma == 0) {
                x = lx(ancora, ct);
                double ay = ly(ancora, ct);
                z = lz(ancora, ct);
                double altura = ancora.m_20206_();
                if ("demon".equals(corpo.raca) && marca.id == 4) {
                    // id 4 do demon: à frente do alvo, na direção da câmera.
                    double dx = camera.f_82479_ - x, dz = camera.f_82481_ - z;
                    // Horizontal distance to the camera, floored at 0.05 so the division never
                    // hits zero when the camera is straight above. Example: camera 3 blocks east
                    // gives horiz 3, so the mark moves 0.42 blocks east.
                    double horiz = Math.max(0.05, Math.sqrt(dx * dx + dz * dz));
                    y = ay + altura * 0.68;
                    x += (dx / horiz) * 0.42;
                    z += (dz / horiz) * 0.42;
                } else if ("demon".equals(corpo.raca)) {
                    // Demais do demon: em fila lateral acima do alvo, ordenadas pelo id.
                    int restantes = 0, irmas = 0;
                    for (MarcaVida outra : corpo.marcas.values()) {
                        if (outra.forma != marca.forma || outra.id == 4 || outra.bits != marca.bits
                                || outra.saindo()) continue;
                        irmas++;
                        if (outra.id < marca.id) restantes++;
                    }
                    double dx = camera.f_82479_ - x, dz = camera.f_82481_ - z;
                    double horiz = Math.max(0.05, Math.sqrt(dx * dx + dz * dz));
                    // Siblings are the non-fading marks with the same forma and anchor, excluding
                    // id 4; this mark counts among them. Example: ids 1, 2 and 3 give irmas 3, and
                    // columns -0.64, 0 and +0.64. The offset runs along (dz, -dx) / horiz,
                    // perpendicular to the camera direction, so the row is seen side by side.
                    double coluna = (restantes - (Math.max(1, irmas) - 1) * 0.5) * 0.64;
                    y = ay + altura + 0.62;
                    x += (dz / horiz) * coluna;
                    z += (-dx / horiz) * coluna;
                } else {
                    // Other races sit at the anchor's mid height and pass the full height to the
                    // mesh.
                    y = ay + altura * 0.5;
                    desenho.altura = (float) altura;
                    // a caixa cobre o corpo inteiro
                    margem = Math.max(margem, altura + 1.5);
                }
            } else if (marca.bits != 0 && marca.forma == 0 && marca.x == 0 && marca.y == 0 && marca.z == 0) {
                return; // presa a um alvo ausente e sem posição própria
            }
            // The box reaches higher above the mark: 3.0 extra for a colossus, 1.5 otherwise.
            if (!perto(camera, x, y, z)) return;
            if (!vista(event, x - margem, y - margem, z - margem, x + margem, y + margem + (colosso >= 0f ? 3.0 : 1.5), z + margem)) return;
            // Esfera laranja solta do namekian vira duplo, desenhado depois.
            if (marca.forma == 0 && marca.bits == 0 && "namekian".equals(corpo.raca)) {
                // Queued doubles are counted in nDuplos, not desenhados; their montar call happens
                // later, in duplos.
                duplo(corpo, marca, dono, cores, x, y, z, camera, alfa, colosso);
                return;
            }
        }
        // Forma 1 e o arco dos grays vão nas camadas de chão.
        boolean noChao = marca.forma == 1 || (marca.forma == 3 && "grays".equals(corpo.raca));
        montar(event, desenho, cores, x, y, z, camera, segundos, corpo.entidade, alfa, reduzido, noChao);
    }

    /** Copia o estado da marca para o {@link MalhaMarcasII.Marca} compartilhado. */
    private static MalhaMarcasII.Marca encher(Corpo corpo, MarcaVida marca, long agora) {
        // Resets tipo, altura, topo and temOlhos so values left by a field, a footprint or a
        // colossus never reach this mark. Callers set them again afterwards where needed. degrau
        // comes from valores[7] when the array is long enough.
        MalhaMarcasII.Marca desenho = MARCA;
        desenho.raca = corpo.raca;
        desenho.tipo = null;
        desenho.forma = marca.forma;
        desenho.id = marca.id;
        desenho.valor = marca.valor;
        desenho.valorMax = marca.valorMax;
        desenho.bits = marca.bits;
        desenho.raio = marca.raio;
        desenho.extra0 = marca.extra(0);
        desenho.altura = 0f;
        desenho.faltaMs = marca.falta(agora);
        desenho.totalMs = marca.totalMs;
        desenho.degrau = corpo.valores.length > 7 ? RecorteDef.degrau(corpo.valores[7]) : 0;
        desenho.topo = 0f;
        desenho.temOlhos = false;
        return desenho;
    }

    // ============ O DUPLO NAS ESFERAS LARANJA ============

    /** Duplos que ganham corpo por quadro, os mais perto primeiro. */
    private static final int MAX_DUPLOS_FRAME = 24;
    /** Distância (ao quadrado) até onde o duplo ganha corpo. */
    private static final double DUPLO_DIST2 = 96.0 * 96.0;

    /**
     * One queued namekian sphere. Instances live in DUPLOS and are reused across frames; duplos
     * clears their references after drawing.
     */
    private static final class Duplo {
        Corpo corpo;
        MarcaVida marca;
        net.minecraft.world.entity.Entity dono;
        RecorteDef.Raca cores;
        double x, y, z, distQuad;
        float alfa, colosso;
    }

    /**
     * Lazily filled pool; only the first nDuplos entries are valid during a frame.
     */
    private static final Duplo[] DUPLOS = new Duplo[MAX_DESENHO];
    /**
     * Entity ids of players in a swap. vivas fills the list and trocas moves the ones kept to the
     * front.
     */
    private static final int[] TROCAS = new int[32];
    /** Trocas desenhadas por quadro, no máximo. */
    private static final int MAX_TROCAS = 3;
    /**
     * Output of DuploPose.silhueta: [0] is the sideways offset in blocks, [1] the strength factor.
     */
    private static final float[] SIL = new float[2];
    /**
     * Receives each point returned by lugar.ponto.
     */
    private static final float[] OLHO = new float[3];
    private static int nDuplos;
    /** Trocas a desenhar neste quadro. */
    private static int nTrocas;

    /** Se o namekian tem alguma esfera laranja solta (forma 0, sem alvo) ativa. */
    static boolean temDuplos(int entidade) {
        // Only counts forma 0 marks with no anchor (bits 0) that are not fading, on an active
        // namekian body.
        Corpo corpo = CORPOS.get(entidade);
        if (corpo == null || !corpo.ativo || !"namekian".equals(corpo.raca)) return false;
        for (MarcaVida marca : corpo.marcas.values()) {
            if (marca.forma == 0 && marca.bits == 0 && !marca.saindo()) return true;
        }
        return false;
    }

    /** Guarda a esfera na fila de duplos; {@link #duplos} desenha depois. */
    private static void duplo(Corpo corpo, MarcaVida marca, net.minecraft.world.entity.Entity dono,
                              RecorteDef.Raca cores, double x, double y, double z,
                              net.minecraft.world.phys.Vec3 camera, float alfa, float colosso) {
        // Once the pool is full, further spheres are dropped for this frame.
        if (nDuplos >= DUPLOS.length) return;
        Duplo d = DUPLOS[nDuplos];
        if (d == null) DUPLOS[nDuplos] = d = new Duplo();
        nDuplos++;
        double dx = x - camera.f_82479_, dy = y - camera.f_82480_, dz = z - camera.f_82481_;
        d.corpo = corpo;
        d.marca = marca;
        d.dono = dono;
        d.cores = cores;
        d.x = x;
        d.y = y;
        d.z = z;
        // Squared distance to the camera; duplos sorts the queue by it.
        d.distQuad = dx * dx + dy * dy + dz * dz;
        d.alfa = alfa;
        d.colosso = colosso;
    }

    /** Filtra as trocas vivas que viram silhuetas neste quadro. */
    private static void trocas(RenderLevelStageEvent event, net.minecraft.client.Minecraft mc,
                               net.minecraft.world.phys.Vec3 camera, float ct, long agora, boolean reduzido) {
        // Filters TROCAS in place. Writing TROCAS[nTrocas++] = TROCAS[i] is sound because nTrocas
        // never passes i. Reduced mode keeps none, and at most MAX_TROCAS are kept.
        int listados = nTrocas;
        nTrocas = 0;
        for (int i = 0; i < listados && nTrocas < MAX_TROCAS && !reduzido; i++) {
            net.minecraft.client.player.AbstractClientPlayer jogador = jogador(mc.f_91073_.m_6815_(TROCAS[i]));
            // Skips players that fail the listed checks, players whose LOD is not COMPLETO, and
            // the local player when the option and camera-entity tests on f_91066_ and m_91288_
            // both hold.
            if (jogador == null || jogador.m_20145_() || jogador.m_21224_()
                    || MultidaoLod.nivel(jogador) != MultidaoLod.Nivel.COMPLETO || (jogador == mc.f_91074_
                    && mc.f_91066_.m_92176_().m_90612_() && mc.m_91288_() == jogador)) continue;
            com.dragonminez.champions.divino.visual.patamar2.logica.TrocaEstado troca =
                    TrocaVisual.viva(TROCAS[i], agora);
            // The swap must still be live, not broken and not past TrocaTempo.fim, and the race's
            // swap detail must be "silhuetas". It must also be within 96 blocks and have a 5 x 3.5
            // x 5 box in view.
            if (troca == null || troca.quebrou() || troca.u(agora) > TrocaTempo.fim(troca.totalMs())
                    || !"silhuetas".equals(trocaDe(jogador).detalhe)) continue;
            double x = lx(jogador, ct), y = ly(jogador, ct), z = lz(jogador, ct);
            double dx = x - camera.f_82479_, dy = y - camera.f_82480_, dz = z - camera.f_82481_;
            if (dx * dx + dy * dy + dz * dz > 96.0 * 96.0) continue;
            if (!vista(event, x - 2.5, y - 0.5, z - 2.5, x + 2.5, y + 3.0, z + 2.5)) continue;
            TROCAS[nTrocas++] = TROCAS[i];
        }
    }

    /** A definição de troca da raça divina do jogador. */
    private static TrocaDef trocaDe(net.minecraft.client.player.AbstractClientPlayer jogador) {
        // Missing stats give null data; a null race passes "" to DadosII.troca.
        StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, jogador).orElse(null);
        RacaDivina raca = DivinoFormas.racaDe(dados);
        return DadosII.troca(raca == null ? "" : raca.id);
    }

    @javax.annotation.Nullable
    private static net.minecraft.client.player.AbstractClientPlayer jogador(@javax.annotation.Nullable net.minecraft.world.entity.Entity e) {
        // Returns null for anything that is not an AbstractClientPlayer and for a player that
        // fails m_5833_.
        return e instanceof net.minecraft.client.player.AbstractClientPlayer jogador && !jogador.m_5833_() ? jogador : null;
    }

    /**
     * Sorts the queued spheres by distance, reserves bodies for the frame, and draws each sphere,
     * with its body where allowed. Then it draws two mirrored bodies for each swap kept. nDuplos
     * and nTrocas end at 0.
     */
    private static void duplos(RenderLevelStageEvent event, net.minecraft.world.phys.Vec3 camera,
                               float ct, long agora, double segundos, boolean reduzido) {
        // As mais perto primeiro: a conta corta no MAX_DUPLOS_FRAME.
        for (int i = 1; i < nDuplos; i++) { // insertion sort
            Duplo d = DUPLOS[i];
            int j = i - 1;
            while (j >= 0 && DUPLOS[j].distQuad > d.distQuad) {
                DUPLOS[j + 1] = DUPLOS[j];
                j--;
            }
            DUPLOS[j + 1] = d;
        }
        // Cada troca pede dois corpos.
        DuploCorpo.quadro(Math.min(nDuplos, MAX_DUPLOS_FRAME) + nTrocas * 2, agora);
        for (int i = 0; i < nDuplos; i++) {
            Duplo d = DUPLOS[i];
            MalhaMarcasII.Marca desenho = encher(d.corpo, d.marca, agora);
            float escala = 1f;
            if (d.colosso >= 0f) {
                desenho.tipo = "colosso";
                desenho.altura = d.colosso;
                escala = DesenhoDuplo.colosso(d.colosso);
            }
            // After sorting, only the 24 nearest spheres within 96 blocks may get a body.
            net.minecraft.client.player.AbstractClientPlayer jogador = i < MAX_DUPLOS_FRAME && d.distQuad <= DUPLO_DIST2
                    ? jogador(d.dono) : null;
            // Without a player the level is OCULTO and no body is built; the sphere's own mark
            // mesh is still drawn below.
            MultidaoLod.Nivel nivelLod = jogador == null ? MultidaoLod.Nivel.OCULTO : MultidaoLod.nivel(jogador);
            // Fora do LOD completo o corpo vai no modo barato; o detalhe fino só até 40 blocos.
            boolean proxLod = nivelLod == MultidaoLod.Nivel.COMPLETO;
            boolean baixo = !proxLod;
            DuploCorpo.Vivo vivo = nivelLod == MultidaoLod.Nivel.OCULTO ? null
                    : DuploCorpo.corpo(jogador, d.marca.id, Math.round(d.marca.extra(0)),
                    d.x, d.y, d.z, ct, agora, reduzido || baixo);
            // Fine detail needs LOD COMPLETO and a distance within 40 blocks (1,600 squared).
            DesenhoDuplo.Lugar lugar = vivo == null ? null
                    : DuploDesenho.juntar(vivo.malha, vivo.pele, proxLod && d.distQuad <= 40.0 * 40.0);
            if (lugar != null) {
                lugar.x = (float) (d.x - camera.f_82479_);
                lugar.y = (float) (d.y - camera.f_82480_);
                lugar.z = (float) (d.z - camera.f_82481_);
                lugar.yaw = vivo.yaw;
                lugar.escala = escala;
                // O fim do prazo da marca apaga o duplo junto.
                lugar.alfa = d.alfa * MalhaMarcasII.fimDoPrazo(desenho.faltaMs);
                // A colossus covers 0.80, a single double 0.70.
                lugar.cobre = d.colosso >= 0f ? 0.80f : 0.70f;
                lugar.contorno = d.cores.corBorda();
                lugar.halo = d.cores.cor();
                // O topo e os olhos do corpo passam para a malha da marca.
                desenho.topo = vivo.altura() * escala;
                desenho.temOlhos = vivo.temOlhos;
                // Each eye point is mapped through lugar.ponto and stored relative to the body's
                // camera-relative spot.
                for (int olho = 0; olho < 2 && vivo.temOlhos; olho++) {
                    lugar.ponto(vivo.olho[olho * 3], vivo.olho[olho * 3 + 1], vivo.olho[olho * 3 + 2], OLHO);
                    desenho.olhos[olho * 3] = OLHO[0] - lugar.x;
                    desenho.olhos[olho * 3 + 1] = OLHO[1] - lugar.y;
                    desenho.olhos[olho * 3 + 2] = OLHO[2] - lugar.z;
                }
            }
            // Every queued sphere gets its mark mesh, whether or not a body was built; rastro is
            // false.
            montar(event, desenho, d.cores, d.x, d.y, d.z, camera, segundos, d.corpo.entidade, d.alfa, reduzido, false);
            // Clearing the references keeps the static pool from holding entities and marks
            // between frames.
            d.corpo = null;
            d.marca = null;
            d.dono = null;
            d.cores = null;
        }
        nDuplos = 0;
        // As trocas: dois duplos do jogador, um de cada lado, no eixo tirado da câmera.
        org.joml.Vector3f giro = event.getCamera().m_252775_();
        // The vector from m_252775_ is negated and flattened to x/z. If it is nearly zero, the
        // axis falls back to +x.
        double fx = -giro.x(), fz = -giro.z();
        double tam = Math.sqrt(fx * fx + fz * fz);
        if (tam < 1e-4) {
            fx = 1;
            fz = 0;
            tam = 1;
        }
        for (int i = 0; i < nTrocas; i++) {
            net.minecraft.client.player.AbstractClientPlayer jogador = jogador(net.minecraft.client.Minecraft.m_91087_().f_91073_.m_6815_(TROCAS[i]));
            com.dragonminez.champions.divino.visual.patamar2.logica.TrocaEstado troca = TrocaVisual.viva(TROCAS[i], agora);
            if (jogador == null || troca == null) continue;
            TrocaDef def = trocaDe(jogador);
            DuploPose.silhueta(troca.subindo(), troca.u(agora), SIL);
            // forca combines the silhouette factor, troca.inteira and the race's brilho; swaps
            // below 0.01 are skipped.
            float forca = SIL[1] * troca.inteira(agora) * def.brilho;
            if (forca < 0.01f) continue;
            double x = lx(jogador, ct), y = ly(jogador, ct), z = lz(jogador, ct);
            // Two bodies, at -SIL[0] and +SIL[0] along the axis, with DuploCorpo ids 8 and 9.
            // Example: axis (1, 0) and SIL[0] = 0.6 put them at x - 0.6 and x + 0.6.
            for (int lado = -1; lado <= 1; lado += 2) {
                double tx = x + (fx / tam) * SIL[0] * lado, tz = z + (fz / tam) * SIL[0] * lado;
                DuploCorpo.Vivo vivo = DuploCorpo.corpo(jogador, 8 + (lado > 0 ? 1 : 0), 0, tx, y, tz, ct, agora, false);
                DesenhoDuplo.Lugar lugar = vivo == null ? null : DuploDesenho.juntar(vivo.malha, vivo.pele, true);
                if (lugar != null) {
                    lugar.x = (float) (tx - camera.f_82479_);
                    lugar.y = (float) (y - camera.f_82480_);
                    lugar.z = (float) (tz - camera.f_82481_);
                    lugar.yaw = vivo.yaw;
                    lugar.alfa = Math.min(1f, forca);
                    lugar.contorno = def.borda;
                    lugar.halo = def.cor;
                }
            }
        }
        // Consumed for this frame; estagio refills the count on the next one.
        nTrocas = 0;
    }

    /** O campo do androide, centrado no dono; o raio vem de {@code valores[4]}, em décimos de bloco. */
    private static void campo(RenderLevelStageEvent event, net.minecraft.world.entity.Entity dono, Corpo corpo,
                              RecorteDef.Raca cores, net.minecraft.world.phys.Vec3 camera, float ct,
                              double segundos, boolean reduzido) {
        double x = lx(dono, ct);
        double y = ly(dono, ct);
        double z = lz(dono, ct);
        // Capped at 160 tenths. Example: valores[4] = 45 gives a 4.5-block radius, and 300 gives
        // 16.
        float raio = Math.min(160, corpo.valores[4]) / 10f;
        // The frustum box runs from 1 block below to 2.5 blocks above the owner, 1 block past the
        // radius on each side.
        if (desenhados + nDuplos >= MAX_DESENHO || dono.m_20145_() || !perto(camera, x, y, z)
                || !vista(event, x - raio - 1, y - 1, z - raio - 1, x + raio + 1, y + 2.5, z + raio + 1)) return;
        MalhaMarcasII.Marca desenho = MARCA;
        desenho.raca = corpo.raca;
        desenho.tipo = "campo";
        desenho.forma = 1;
        desenho.id = 0;
        desenho.valor = 0;
        desenho.valorMax = 0;
        desenho.bits = 0;
        desenho.raio = raio;
        desenho.extra0 = 0f;
        desenho.altura = 0f;
        // faltaMs -1 and totalMs 0 tell the mesh the field has no deadline.
        desenho.faltaMs = -1;
        desenho.totalMs = 0;
        desenho.degrau = corpo.valores.length > 7 ? RecorteDef.degrau(corpo.valores[7]) : 0;
        montar(event, desenho, cores, x, y, z, camera, segundos, corpo.entidade, 1f, reduzido, true);
    }

    private static void passosNoChao(RenderLevelStageEvent event, net.minecraft.world.phys.Vec3 camera,
                                     long agora, double segundos) {
        if (nPassos == 0) return;
        RecorteDef.Raca raca = RecorteII.atual().raca(FormaII.ABSOLUTA.raca);
        int quantos = 0;
        // All 32 slots are scanned because the ring may have wrapped. A PQ of 0 marks a slot that
        // was never written.
        for (int i = 0; i < MAX_PASSOS; i++) {
            long idade = agora - PQ[i];
            if (PQ[i] == 0 || idade >= PASSO_MS) continue;
            // quantos counts live steps, drawn or not. When it stays 0, nPassos returns to 0 so
            // estagio can skip this work.
            quantos++;
            if (desenhados + nDuplos >= MAX_DESENHO || !perto(camera, PX[i], PY[i], PZ[i])
                    || !vista(event, PX[i] - 1, PY[i] - 1, PZ[i] - 1, PX[i] + 1, PY[i] + 1, PZ[i] + 1)) continue;
            MalhaMarcasII.Marca desenho = MARCA;
            desenho.raca = FormaII.ABSOLUTA.raca.id;
            desenho.tipo = "passo";
            desenho.forma = 1;
            desenho.id = i;
            desenho.valor = 0;
            desenho.valorMax = 0;
            desenho.bits = 0;
            desenho.raio = PASSO_RAIO;
            desenho.extra0 = 0f;
            desenho.altura = 0f;
            // Remaining lifetime. Example: a 500 ms old step has 1,000 ms left.
            desenho.faltaMs = PASSO_MS - idade;
            desenho.totalMs = PASSO_MS;
            desenho.degrau = 0;
            // Each slot gets its own entity number for the mesh, for example slot 2 gets 79. The
            // alpha is fixed at 0.9.
            montar(event, desenho, raca, PX[i], PY[i], PZ[i], camera, segundos, (i * 37) + 5, 0.9f, false, true);
        }
        if (quantos == 0) nPassos = 0;
    }

    private static boolean perto(net.minecraft.world.phys.Vec3 camera, double x, double y, double z) {
        double dx = x - camera.f_82479_, dy = y - camera.f_82480_, dz = z - camera.f_82481_;
        // DIST is 112 blocks, compared in squares as 12,544.
        return dx * dx + dy * dy + dz * dz <= (double) DIST * DIST;
    }

    private static boolean vista(RenderLevelStageEvent event, double x0, double y0, double z0, double x1, double y1, double z1) {
        // With no frustum available, every box counts as visible.
        return event.getFrustum() == null
                || event.getFrustum().m_113029_(new net.minecraft.world.phys.AABB(x0, y0, z0, x1, y1, z1));
    }

    /** Monta a marca em volta da câmera e escreve os triângulos nos buffers do {@link DsDesenho};
     *  {@code rastro} usa as camadas de chão em vez das comuns. */
    private static void montar(RenderLevelStageEvent event, MalhaMarcasII.Marca desenho, RecorteDef.Raca cores,
                               double x, double y, double z, net.minecraft.world.phys.Vec3 camera, double segundos,
                               int entidade, float alfa, boolean reduzido, boolean rastro) {
        // The brush gets the camera's offset from the mark, so the triangles in saida are relative
        // to the mark. escrever then adds the negated offset, making vertices camera-relative for
        // the pose matrix. Only a mark with triangles counts as drawn and sets abriu.
        if (saida == null) saida = new LuzMalha.Saida(3200);
        saida.tris = 0;
        saida.ossoAtual = 0;
        float deX = (float) (camera.f_82479_ - x), deY = (float) (camera.f_82480_ - y), deZ = (float) (camera.f_82481_ - z);
        PINCEL.em(saida, deX, deY, deZ);
        MalhaMarcasII.montar(PINCEL, desenho, cores.cor(), cores.corBorda(), segundos, entidade, alfa, reduzido);
        if (saida.tris == 0) return;
        desenhados++;
        abriu = true;
        org.joml.Matrix4f matriz = event.getPoseStack().m_85850_().m_252922_();
        com.mojang.blaze3d.vertex.VertexConsumer transparente = DsDesenho.buffers()
                .m_6299_(rastro ? DsDesenho.chaoVeu() : DsDesenho.veu());
        // Triangles of pass 1 go to the veil layer and pass 4 to the light layer; rastro selects
        // the ground variants of both.
        escrever(matriz, transparente, (byte) 1, -deX, -deY, -deZ);
        com.mojang.blaze3d.vertex.VertexConsumer opaca = DsDesenho.buffers()
                .m_6299_(rastro ? DsDesenho.chaoLuz() : DsDesenho.luz());
        escrever(matriz, opaca, (byte) 4, -deX, -deY, -deZ);
    }

    /**
     * Set by montar once it writes into the DsDesenho buffers; fechar reads and clears it.
     */
    private static boolean abriu;

    private static void escrever(org.joml.Matrix4f matriz, com.mojang.blaze3d.vertex.VertexConsumer consumidor,
                                 byte passe, float dx, float dy, float dz) {
        float[] v = saida.v;
        // Each triangle takes 30 floats, 10 per vertex: a position, then four floats passed to
        // m_85950_. Example: t = 2 starts at o = 60 and emits vertices from 60, 70, 80 and 80
        // again.
        for (int t = 0; t < saida.tris; t++) {
            if (saida.passe[t] != passe) continue;
            int o = t * 3 * 10;
            for (int i = 0; i < 4; i++) { // quad: repete o 3º vértice do triângulo
                int q = o + Math.min(i, 2) * 10;
                consumidor.m_252986_(matriz, v[q] + dx, v[q + 1] + dy, v[q + 2] + dz)
                        .m_85950_(v[q + 3], v[q + 4], v[q + 5], v[q + 6]).m_5752_();
            }
        }
    }
}
