/*
 * Turns fight events into client-side visual effects and draws them each frame. evento() opens,
 * restarts or cuts a per-entity agenda (LutaDivinaFxAgenda), starts or ends beams, spawns parry
 * flashes and triggers camera kicks. quadro() advances a shared millisecond clock, lets each
 * active agenda fire the effects of its clip into a fixed pool of Inst objects, then ages those
 * instances. desenhar() sends every live instance and beam to LutaDivinaFxRender, either directly
 * or through a shader-pack effect pass. All pools and scratch arrays are static and allocated
 * once, so the frame and event code reads and writes the same state; limpar() and reiniciar()
 * reset it.
 */
package com.dragonminez.champions.lutadivina.cliente.fx;

import com.dragonminez.champions.armas.cliente.ArmasCliente;
import com.dragonminez.champions.armas.cliente.ArmasCorpo;
import com.dragonminez.champions.armas.cliente.ArmasCtx;
import com.dragonminez.champions.armas.cliente.ArmasEv;
import com.dragonminez.champions.armas.cliente.ArmasExtensao;
import com.dragonminez.champions.armas.cliente.ArmasExtras;
import com.dragonminez.champions.armas.cliente.ArmasParada;
import com.dragonminez.champions.armas.logica.Mat;
import com.dragonminez.champions.armas.logica.Passo;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.lutadivina.LutaDivinaDados;
import com.dragonminez.champions.lutadivina.cliente.LutaDivinaCliente;
import com.dragonminez.champions.lutadivina.patamar2.LutaDivinaII;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.ShaderPackEffectPass;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.LutaDivinaConfig;
import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.Arrays;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Efeitos visuais da Luta Divina no cliente: a extensão do estilo <b>*</b>. Cada entidade
 * executando um clipe abre uma agenda própria, que dispara rastros, impactos, anéis, ondas,
 * clarões e brilhos ancorados nos pontos do clipe. Os tiros do estilo II desenham feixes
 * em array próprio.
 */
public final class LutaDivinaFx implements ArmasExtensao {

    /**
     * The single instance, registered as an extension during client setup; the private constructor
     * keeps it the only one.
     */
    public static final LutaDivinaFx INSTANCIA = new LutaDivinaFx();

    private LutaDivinaFx() {
    }

    /** Registra a extensão no setup do cliente e carrega os dados dos efeitos. */
    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void aoSetup(FMLClientSetupEvent e) {
            // Both calls go through enqueueWork instead of running inside the event handler; the
            // result of atual() is discarded, because the call is made only for its side effect of
            // loading the data.
            e.enqueueWork(() -> {
                ArmasExtras.registrar(INSTANCIA);
                LutaDivinaFxDados.atual();
            });
        }
    }

    @Override
    public String estilo() {
        return "*";
    }

    // ======================================================================
    // Estado.
    // ======================================================================

    static final int MAX_AGENDAS = 32;
    /**
     * Size of the effect instance pool. When all 64 are live, livre() returns null and new effects
     * are dropped, not queued.
     */
    static final int MAX_INST = 64;
    /** Amostras guardadas por rastro (anel circular). */
    static final int RASTRO_N = 48;
    /**
     * Agenda pool. golpe and clipeDeLinhaFixa reuse an entity's existing agenda before taking a
     * free one, so an entity holds at most one agenda at a time.
     */
    private static final LutaDivinaFxAgenda[] AGENDAS = new LutaDivinaFxAgenda[MAX_AGENDAS];
    private static final Inst[] INST = new Inst[MAX_INST];
    /**
     * Scratch buffer that ag.disparar fills with indices into clip.efeitos; it is reused by every
     * agenda in the same frame.
     */
    private static final int[] DISPAROS = new int[32];
    /**
     * Transform scratch (x, y, z, yaw in radians) written by transformar. It is shared, so it is
     * only valid right after the call that filled it; nascer depends on quadro having just filled
     * it for the firing entity.
     */
    private static final double[] T = new double[4];
    /**
     * P and Q hold world points returned by pontoMundo; nascer uses Q for the point 50 ms earlier
     * when it derives a direction.
     */
    private static final double[] P = new double[3];
    private static final double[] Q = new double[3];
    /**
     * Local (forward, up, right) point written by dados.ponto or pontoDoCirculo, then turned into
     * world space by mundo.
     */
    private static final double[] M = new double[3];
    /**
     * Ring of the last 8 entities that got a flash. CLARAO_T keeps the matching times on
     * relogioMs, and -1 marks an empty slot, so no valid id matches it.
     */
    private static final int[] CLARAO_ENT = new int[8];

    static {
        for (int i = 0; i < MAX_AGENDAS; i++) {
            AGENDAS[i] = new LutaDivinaFxAgenda();
        }
        for (int i = 0; i < MAX_INST; i++) {
            INST[i] = new Inst();
        }
        // Without this fill, the default 0 would look like a real entity id to claraoRecente.
        Arrays.fill(CLARAO_ENT, -1);
    }
    private static final double[] CLARAO_T = new double[8];
    /**
     * Reused block cursor for chao, which sets it once per scanned cell.
     */
    private static final BlockPos.MutableBlockPos BP = new BlockPos.MutableBlockPos();
    /**
     * Next ring slot to overwrite; it wraps modulo 8, so the ninth mark replaces the oldest one.
     */
    private static int claraoI;
    /**
     * Flips on every impact spawned, so impacts alternate between -1 and +1; the first impact gets
     * -1.
     */
    private static int sinalImpacto = 1;
    /**
     * Live instance count, recomputed at the end of quadro; desenhar exits early when this plus
     * feixesVivos is zero.
     */
    private static int vivos;
    /**
     * Reduced-particles flag, read again each frame by quadro and checked by nascer.
     */
    private static boolean leve;
    /**
     * Millisecond clock built from the dt sums of quadro. Beam start and end times and flash times
     * are stamps on it, and limpar and reiniciar never reset it.
     */
    private static double relogioMs;

    /** Uma instância de efeito viva (rastro, impacto, anel, onda, clarão ou brilho). */
    static final class Inst {
        boolean vivo, emite, cabeca, circulo;
        /**
         * tipo selects the behaviour: 0 trail, 1 impact, 2 ring, 3 wave, 4 flash, 5 glow. ger
         * stores the agenda generation at spawn, so the instance detaches once that agenda is
         * restarted.
         */
        int tipo, forma, fios, ent, membro, ger, sinal, plano;
        LutaDivinaFxDados.Escreve esc;
        LutaDivinaFxAgenda ag;
        LutaDivinaFxDados.Clipe clipe;
        LutaDivinaFxDados.Efeito ef;
        /**
         * These colors, and the size, life and position fields, are not reset by iniciarInst; each
         * spawner sets the ones its type uses.
         */
        float[] cor, borda, miolo;
        /**
         * idade counts milliseconds since spawn; saida holds the idade at which a glow began
         * fading, or -1 while it still follows its limb.
         */
        double idade, vida, tam, r0, r1, fim, saida, x, y, z, dx, dy, dz;
        /**
         * Trail ring buffer: px/py/pz store sample positions and pr stores each sample's time on
         * the instance's own clock (relogio), which drives the fade.
         */
        final double[] px = new double[RASTRO_N];
        final double[] py = new double[RASTRO_N];
        final double[] pz = new double[RASTRO_N];
        final double[] pr = new double[RASTRO_N];
        /**
         * n is the number of samples held and ini the slot of the oldest one; the logical index i
         * maps to (ini + i) % RASTRO_N.
         */
        int n, ini;
        /**
         * tUlt is the last clip time sampled, or the last circle sample index for circle writing;
         * hx/hy/hz is the unsampled head point, used only while cabeca is true.
         */
        double tUlt, relogio, larg, hx, hy, hz;
    }

    // ======================================================================
    // Eventos da luta.
    // ======================================================================

    static final double ESCRITA_LARGURA = 0.8;

    /** Efeitos ligados na config e partículas fora do mínimo. */
    static boolean efeitosLigados(LutaDivinaConfig cfg) {
        if (!cfg.efeitos()) {
            return false;
        }
        // Partículas no mínimo também desligam os efeitos.
        var mc = Minecraft.m_91087_();
        // When the settings object is absent, effects count as on; only the minimal particle
        // setting turns them off.
        return mc.f_91066_ == null || mc.f_91066_.m_231929_().m_231551_() != ParticleStatus.MINIMAL;
    }

    /** O jogador pediu partículas reduzidas? Falha ao ler a config conta como não. */
    static boolean reduzidas() {
        try {
            return ConfigManager.getUserConfig().isChampionsReducedParticles();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    @Override
    public void evento(ArmasCtx ctx, ArmasEv ev) {
        LutaDivinaConfig cfg = LutaDivinaConfig.atual();
        // The camera kick runs before the effects check, so it still happens with visual effects
        // off; cleave hits never kick.
        if (ev.tipo == 2 && !ev.cleave && cfg.tranco()) {
            tranco(ev);
        }
        boolean fx = efeitosLigados(cfg);
        switch (ev.tipo) {
            // With effects off, the attacker's old agenda is still cut, so a previous clip's
            // effects do not keep playing over the new swing.
            case 1 -> {
                if (fx) {
                    golpe(ev);
                } else {
                    cortar(ev.de);
                }
            }
            // Cleave hits leave the target's agenda running; other hits of these types cut it.
            case 2, 7 -> {
                if (!ev.cleave) {
                    cortar(ev.para);
                }
            }
            case 4, 6 -> cortar(ev.para);
            // The target's agenda is cut, and the flash goes to the event's source entity at the
            // event point.
            case 5 -> {
                cortar(ev.para);
                if (fx) {
                    perfeito(ev.de, ev.corpoDe, ev.x, ev.y, ev.z);
                }
            }
            case 19 -> cortar(ev.de);
            // Only a nonzero valor produces the flash.
            case 22 -> {
                if (fx && ev.valor != 0) {
                    perfeito(ev.de, ev.corpoDe, ev.x, ev.y, ev.z);
                }
            }
            // Feixe: 30 inicia; 31..33 encerram (31 consome perfuração, 32 encerra também o do alvo).
            case 30 -> {
                if (fx) {
                    feixe(ev);
                }
            }
            // These end beams even with effects off, so a beam started earlier still finishes.
            // Only type 31 counts as a collision that uses up a pierce.
            case 31, 32, 33 -> {
                fimDoFeixe(ev.de, ev.x, ev.y, ev.z, ev.tipo == 31);
                if (ev.tipo == 32) {
                    fimDoFeixe(ev.para, ev.x, ev.y, ev.z, false);
                }
            }
            default -> { // demais eventos nao mexem na agenda
            }
        }
    }

    /**
     * Picks the step (the event's, or the body's current one), looks up its clip data, and always
     * cuts the attacker's old agenda before any early exit, so a swing with no effect data still
     * stops the previous effects.
     */
    private static void golpe(ArmasEv ev) {
        Passo passo = ev.passo;
        ArmasCorpo corpo = ev.corpoDe;
        if (passo == null && corpo != null && corpo.L != null) {
            passo = corpo.L.passo; // sem passo no evento: usa o do corpo
        }
        var dados = LutaDivinaFxDados.atual();
        // semCima is applied to the clip id before the lookup, so the effect data is keyed by the
        // id in that form.
        LutaDivinaFxDados.Clipe clipe = passo == null ? null : dados.clipe(Mat.semCima(passo.clipe));
        LutaDivinaFxAgenda antiga = agendaDe(ev.de);
        if (antiga != null) {
            antiga.cortar(); // o golpe seguinte começa com a agenda limpa
        }
        if (clipe == null || !perto(ev.de)) {
            return;
        }
        // The entity's own agenda slot is reused; a free slot is taken only when it had none, and
        // a full pool means no effects for this swing.
        LutaDivinaFxAgenda ag = antiga != null ? antiga : agendaLivre();
        if (ag == null) {
            return;
        }
        // A non-positive step speed counts as 1, then the body's velMult scales it; for example,
        // vel 1.2 with velMult 0.5 gives 0.6.
        double vel = passo.vel > 0 ? passo.vel : 1.0;
        double t = 0.0;
        // Only when the body is already running this same step does the agenda start at the body's
        // clip time instead of 0.
        if (corpo != null && corpo.L != null && corpo.L.passo == passo) {
            t = corpo.L.t; // retoma do ponto em que o corpo já está no clipe
            if (corpo.L.velMult > 0) {
                vel *= corpo.L.velMult;
            }
        }
        ag.entidade = ev.de;
        ag.iniciar(clipe, t, vel);
        // Paleta do estilo II, se houver.
        ag.paletaEstilo = paletaII(dados, corpo == null ? null : ArmasCliente.estiloIdDe(corpo));
        // Exactly one sequence marker is set: the predicted step's sequence when the body is
        // predicting this step, otherwise the body's visible sequence if it already shows this
        // clip. quadro later matches them through ag.mostra.
        if (corpo != null && corpo.previsto && corpo.L != null && corpo.L.passo == passo) {
            ag.seqNovo = corpo.L.vis.seq;
        } else if (corpo != null && clipe.clipe.equals(Mat.semCima(corpo.clipeVis))) {
            ag.seqVelho = corpo.seqVis;
        }
    }

    /** Abre a agenda de um clipe dado pelo id para a entidade, sem evento de golpe. */
    public static void clipeDeLinhaFixa(int entidade, String clipeIdMeu) {
        // Starts an agenda straight from a clip id, at time 0 and speed 1, for callers that have
        // no hit event.
        if (!efeitosLigados(LutaDivinaConfig.atual())) {
            return;
        }
        var dados = LutaDivinaFxDados.atual();
        LutaDivinaFxDados.Clipe clipe = dados.clipe(clipeIdMeu);
        if (clipe == null || !perto(entidade)) {
            return;
        }
        LutaDivinaFxAgenda ag = agendaDe(entidade);
        // A repeat within the agenda's first 150 ms of the same clip is ignored, so repeated
        // triggers do not restart the effects.
        if (ag != null && ag.ativa && ag.clipe == clipe && ag.relogio < 150) {
            return; // disparo repetido do mesmo clipe: nao zera a agenda
        }
        if (ag != null) {
            ag.cortar();
        } else {
            ag = agendaLivre();
        }
        if (ag == null) {
            return;
        }
        ag.entidade = entidade;
        ag.iniciar(clipe, 0, 1);
        var mc = Minecraft.m_91087_();
        // The style palette is set only when the entity is found in the level and is a
        // LivingEntity; otherwise this method leaves paletaEstilo as it is.
        if (mc.f_91073_ != null && mc.f_91073_.m_6815_(entidade) instanceof LivingEntity le) {
            ag.paletaEstilo = paletaII(dados, LutaDivinaCliente.estilo(le));
        }
    }

    /** Paleta do estilo, só para estilos II. */
    private static String paletaII(LutaDivinaFxDados dados, String estilo) {
        // Returns null for a null style or one that is not a style II; otherwise the palette comes
        // from the effect data.
        return estilo != null && LutaDivinaII.ehEstiloII(dados.dados(), estilo)
                ? dados.paletaDoEstilo(estilo) : null;
    }
    // ======================================================================
    // Feixe: a linha de luz dos tiros do estilo II, em array próprio.
    // ======================================================================

    static final double FEIXE_FINO = 4.5;
    /**
     * FEIXE_FINO and FEIXE_CHEIO are the longest visible beam lengths in blocks: beams with radius
     * under 0.3 get 4.5, wider ones 3.2.
     */
    static final double FEIXE_CHEIO = 3.2;
    /**
     * After a beam ends, its ribbon shrinks and fades over this many milliseconds, and then the
     * beam is freed.
     */
    static final double FEIXE_SAI_MS = 140;
    /**
     * Points per beam ribbon; montarFeixe spaces them with the divisor 9.0, which is FEIXE_PONTOS
     * - 1.
     */
    static final int FEIXE_PONTOS = 10;
    /**
     * Size of the beam pool; when all are live, a new beam event is dropped.
     */
    static final int MAX_FEIXES = 12;

    private static final class Feixe {
        boolean vivo;
        int dono;
        /**
         * Position is (x0,y0,z0) + v·(relogioMs - t0), so v is in blocks per millisecond. fim is
         * -1 while the beam flies and becomes a relogioMs stamp once it ends.
         */
        double x0, y0, z0, vx, vy, vz, t0, vidaMs, raio, comp, fim = -1;
        /**
         * Pierces left; fimDoFeixe decrements it on each collision event.
         */
        int atravessa;
        /**
         * This ribbon lives outside the INST pool, so beams never use instance slots and are not
         * counted in vivos.
         */
        final Inst fita = new Inst(); // a fita desenhada do feixe
    }
    private static final Feixe[] FEIXES = new Feixe[MAX_FEIXES];
    static {
        for (int i = 0; i < MAX_FEIXES; i++) FEIXES[i] = new Feixe();
    }
    private static int feixesVivos;
    // Chave e desenho submetidos ao passe de efeitos quando há shader pack.
    private static final Object CHAVE = new Object();
    /**
     * One Runnable built once and submitted with CHAVE on each shader-pack frame, instead of a new
     * lambda per frame.
     */
    private static final Runnable DESENHO = LutaDivinaFx::desenharTudo;
    // Pontos subamostrados da fita (x, y, z, brilho, meia largura) e seus lados (x, y, z).
    private static final double[] SP = new double[745];
    /**
     * SP holds 5 values per ribbon point and SL 3 side values per point; both are rebuilt by each
     * fita call.
     */
    private static final double[] SL = new double[447];

    /**
     * True when the event's source body uses a style II; beams and their palette depend on that.
     */
    public static boolean tiroDivino(ArmasEv ev) {
        return ev != null && ev.corpoDe != null
                && LutaDivinaII.ehEstiloII(LutaDivinaDados.atual(), ArmasCliente.estiloIdDe(ev.corpoDe));
    }

    /** O mesmo teste pelo id da entidade. */
    public static boolean tiroDivino(int entidade) {
        // Negative ids skip the body lookup and give false.
        ArmasCorpo c = entidade < 0 ? null : ArmasCliente.corpo(entidade);
        return c != null && LutaDivinaII.ehEstiloII(LutaDivinaDados.atual(), ArmasCliente.estiloIdDe(c));
    }

    /**
     * Inicia um feixe; reaproveita o do mesmo dono, se recente e com a ponta perto do ponto do
     * evento, senão ocupa um livre.
     */
    private static void feixe(ArmasEv ev) {
        // Style II and the 64-block distance test are required before any beam slot is touched.
        if (!tiroDivino(ev) || !perto(ev.de)) {
            return;
        }
        var dados = LutaDivinaFxDados.atual();
        String pal = dados.paletaDoEstilo(ArmasCliente.estiloIdDe(ev.corpoDe));
        if (pal == null) {
            return; // sem paleta do estilo, sem feixe
        }
        // A live beam of the same owner younger than 250 ms is reused when its current tip lies
        // within 2 blocks of the event point (squared distance under 4); for example, a tip 1.5
        // blocks away gives 2.25 and is reused.
        Feixe f = null;
        for (Feixe c : FEIXES) {
            if (c.vivo && c.dono == ev.de && relogioMs - c.t0 <= 250) {
                double ox = c.x0 + c.vx * (relogioMs - c.t0);
                double oy = c.y0 + c.vy * (relogioMs - c.t0);
                double oz = c.z0 + c.vz * (relogioMs - c.t0);
                if ((ox - ev.x) * (ox - ev.x) + (oy - ev.y) * (oy - ev.y) + (oz - ev.z) * (oz - ev.z) < 4.0) {
                    f = c;
                    break;
                }
            }
        }
        if (f == null) {
            for (Feixe c : FEIXES) {
                if (!c.vivo) {
                    f = c;
                    break;
                }
            }
        }
        // No beam to reuse and no free slot: the shot gets no beam.
        if (f == null) {
            return;
        }
        f.vivo = true;
        f.dono = ev.de;
        // Reset to -1 so a reused beam that had already ended starts flying again.
        f.fim = -1;
        f.x0 = ev.x;
        f.y0 = ev.y;
        f.z0 = ev.z;
        f.vx = ev.dx;
        f.vy = ev.dy;
        f.vz = ev.dz;
        f.t0 = relogioMs;
        // Without projectile data the beam uses radius 0.4, a 700 ms life and no pierce.
        f.raio = ev.passo != null && ev.passo.proj != null ? ev.passo.proj.raio : 0.4;
        f.vidaMs = ev.passo != null && ev.passo.proj != null ? ev.passo.proj.vidaMs : 700;
        f.atravessa = ev.passo != null && ev.passo.proj != null ? ev.passo.proj.perfura : 0;
        // For example, radius 0.25 picks the thin length 4.5 and radius 0.4 the full length 3.2.
        f.comp = f.raio < 0.3 ? FEIXE_FINO : FEIXE_CHEIO;
        // A fita do feixe tem relógio e vida próprios.
        Inst fita = f.fita;
        // The ribbon is a trail-type instance with no agenda (generation -1), driven by
        // montarFeixe and not by atualizar.
        iniciarInst(fita, 0, ev.de, null, null, -1);
        fita.cor = dados.cor(pal, "rastro");
        fita.miolo = dados.miolo(pal, null);
        fita.borda = dados.cor(pal, "rastroBorda");
        // Width is 1.7 times the radius, at least 0.22; radius 0.4 gives 0.68.
        fita.larg = Math.max(0.22, f.raio * 1.7);
        // relogio stays 0 and montarFeixe writes 0 into every pr, so in fita the age term is 0 and
        // the fade stays 1 along the whole ribbon.
        fita.vida = 1000;
        fita.relogio = 0;
    }

    /**
     * Encerra o feixe do dono mais próximo do ponto; com {@code colidiu}, só encerra quando as
     * perfurações acabam.
     */
    private static void fimDoFeixe(int entidade, double x, double y, double z, boolean colidiu) {
        // Among the owner's live beams that have not ended, the one whose current tip is nearest
        // the point wins, within 4 blocks (squared distance under 16); if none is that close,
        // nothing ends.
        Feixe melhor = null;
        double d = 16.0; // distância máxima ao quadrado
        for (Feixe f : FEIXES) {
            if (!f.vivo || f.fim >= 0 || f.dono != entidade) {
                continue;
            }
            double ox = f.x0 + f.vx * (relogioMs - f.t0);
            double oy = f.y0 + f.vy * (relogioMs - f.t0);
            double oz = f.z0 + f.vz * (relogioMs - f.t0);
            double dd = (ox - x) * (ox - x) + (oy - y) * (oy - y) + (oz - z) * (oz - z);
            if (dd < d) {
                d = dd;
                melhor = f;
            }
        }
        if (melhor != null) {
            // A collision uses up one pierce, and the beam ends only when the count drops to 0 or
            // below. With 2 pierces, the first collision leaves 1 and the beam goes on, the second
            // ends it; a beam with 0 goes to -1 and ends at once. A non-collision end ignores the
            // count.
            if (colidiu && --melhor.atravessa > 0) {
                return; // perfurou: o feixe segue vivo
            }
            melhor.fim = relogioMs;
        }
    }

    /** Monta os pontos da fita do feixe; false se não há nada a desenhar. */
    private static boolean montarFeixe(Feixe f) {
        double agora = relogioMs;
        // On timeout the end is stamped at the exact expiry time, not at the current time, so the
        // fade-out is measured from expiry.
        if (f.fim < 0 && agora - f.t0 >= f.vidaMs) {
            f.fim = f.t0 + f.vidaMs; // vida esgotada
        }
        // Once the fade-out window has passed, the beam is freed here, during drawing.
        if (f.fim >= 0 && agora - f.fim > FEIXE_SAI_MS) {
            f.vivo = false;
            return false;
        }
        // Age stops at the end time, so an ended beam's tip stays where it was when it ended.
        double idade = (f.fim >= 0 ? f.fim : agora) - f.t0;
        double vel = Math.sqrt(f.vx * f.vx + f.vy * f.vy + f.vz * f.vz);
        // The negated test also catches NaN, so a beam with zero or invalid speed is freed instead
        // of divided by.
        if (!(vel > 1e-9)) {
            f.vivo = false;
            return false;
        }
        // s is the distance flown and rastro the visible tail, capped at the beam length; at 0.05
        // blocks/ms after 60 ms, s is 3 and a thin beam shows all 3 blocks.
        double s = vel * idade;
        double rastro = Math.min(s, f.comp);
        if (f.fim >= 0) {
            // During fade-out the tail shrinks in proportion; halfway through the 140 ms window it
            // is half length.
            rastro *= 1 - Math.min(1.0, (agora - f.fim) / FEIXE_SAI_MS); // encolhe ao terminar
        }
        // Tails shorter than 0.05 blocks draw nothing but keep the beam alive.
        if (rastro < 0.05) {
            return false;
        }
        Inst fita = f.fita;
        fita.n = FEIXE_PONTOS;
        fita.ini = 0;
        // No head point: the last of the ten samples is itself the tip.
        fita.cabeca = false;
        fita.vivo = true;
        for (int i = 0; i < FEIXE_PONTOS; i++) {
            // Points run evenly from the tail (s - rastro) at i = 0 to the tip (s) at i = 9, and
            // dividing by the speed turns each distance back into a time along the flight line.
            double pos = s - rastro * (1 - i / 9.0); // distância percorrida até o ponto
            double u = pos / vel;
            fita.px[i] = f.x0 + f.vx * u;
            fita.py[i] = f.y0 + f.vy * u;
            fita.pz[i] = f.z0 + f.vz * u;
            fita.pr[i] = 0;
        }
        return true;
    }

    /** Desenha a fita do feixe e o brilho na ponta. */
    private static void desenharFeixe(LutaDivinaFxDados dados, Feixe f) {
        if (!montarFeixe(f)) {
            return;
        }
        fita(f.fita);
        // Index of the tip point, where the glow sprite sits.
        int r = FEIXE_PONTOS - 1;
        // The beam fades in over 40 ms from its start, and fades out over FEIXE_SAI_MS after it
        // ends.
        double fade = f.fim >= 0 ? 1 - Math.min(1.0, (relogioMs - f.fim) / FEIXE_SAI_MS)
                : Math.min(1.0, (relogioMs - f.t0) / 40.0);
        // A ponta cresce um pouco enquanto o feixe some.
        double tSprite = Math.max(0.18, f.raio * 1.1) * 2.2 * (f.fim >= 0 ? 1.25 - 0.25 * fade : 1);
        double fadeSprite = fade;
        LutaDivinaFxRender.frente(5, f.fita.px[r], f.fita.py[r], f.fita.pz[r],
                tSprite, tSprite, 0, 2.2, 0, f.fita.cor, (float) fadeSprite, null, 0, f.fita.miolo);
    }

    // ======================================================================
    // Agendas.
    // ======================================================================

    /** Corta a agenda da entidade, se houver. */
    private static void cortar(int entidade) {
        LutaDivinaFxAgenda ag = agendaDe(entidade);
        if (ag != null) {
            ag.cortar();
        }
    }

    private static LutaDivinaFxAgenda agendaDe(int entidade) {
        // Negative ids never match, because reiniciar stores -1 in released agendas.
        if (entidade < 0) {
            return null;
        }
        // ativa is not checked, so a cut agenda still belongs to its entity and is found again and
        // reused, until agendaLivre hands it to another entity or reiniciar clears the id.
        for (LutaDivinaFxAgenda a : AGENDAS) {
            if (a.entidade == entidade) {
                return a;
            }
        }
        return null;
    }

    private static LutaDivinaFxAgenda agendaLivre() {
        // Any inactive agenda counts as free, even one that still holds another entity's id.
        for (LutaDivinaFxAgenda a : AGENDAS) {
            if (!a.ativa) {
                return a;
            }
        }
        return null;
    }

    /** A entidade existe e está a até 64 blocos da câmera. */
    private static boolean perto(int entidade) {
        Minecraft mc = Minecraft.m_91087_();
        var e = mc.f_91073_ == null || entidade < 0 ? null : mc.f_91073_.m_6815_(entidade);
        // The squared distance is compared with 64² so no square root is taken.
        return e != null && e.m_20238_(mc.f_91063_.m_109153_().m_90583_()) <= 64.0 * 64.0;
    }

    // ======================================================================
    // Parry: o clarão.
    // ======================================================================

    private static void perfeito(int entidade, ArmasCorpo corpo, double x, double y, double z) {
        // Needs a body, for the style palette, and the 64-block distance test.
        if (corpo == null || !perto(entidade)) {
            return;
        }
        var dados = LutaDivinaFxDados.atual();
        String pal = dados.paletaDoEstilo(ArmasCliente.estiloIdDe(corpo));
        // Um clarão por entidade dentro da janela.
        if (pal == null || claraoRecente(entidade)) {
            return;
        }
        // A flash has no agenda, so it is not tied to any clip and lives until its vida runs out.
        Inst c = livre();
        if (c == null) {
            return;
        }
        iniciarInst(c, 4, entidade, null, null, -1);
        c.cor = dados.cor(pal, "clarao");
        c.miolo = dados.miolo(pal, null);
        c.borda = c.cor;
        // Parry flashes are 1.2 times the size of the data's flash size; flashes spawned from a
        // clip use the effect scale instead.
        c.tam = dados.claraoTamanho * 1.2;
        c.vida = dados.claraoVidaMs;
        c.x = x;
        c.y = y;
        c.z = z;
        // Marking keeps further flashes on this entity, from parries or clips, away for 300 ms.
        marcarClarao(entidade);
    }

    private static boolean claraoRecente(int entidade) {
        for (int i = 0; i < CLARAO_ENT.length; i++) {
            // All 8 slots are scanned; a match older than 300 ms on relogioMs no longer blocks.
            if (CLARAO_ENT[i] == entidade && relogioMs - CLARAO_T[i] < 300) {
                return true;
            }
        }
        return false;
    }

    private static void marcarClarao(int entidade) {
        CLARAO_ENT[claraoI] = entidade;
        CLARAO_T[claraoI] = relogioMs;
        claraoI = (claraoI + 1) % CLARAO_ENT.length;
    }

    /** Tranco de câmera quando o jogador local é o atacante ou o alvo do acerto. */
    private static void tranco(ArmasEv ev) {
        // Without a local player there is no camera to kick.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }
        int euId = mc.f_91074_.m_19879_();
        boolean euAtaco = ev.de == euId;
        boolean euAVitima = ev.para == euId;
        // A hit where the local player is on both sides, or on neither, gives no kick.
        if (euAtaco == euAVitima) {
            return; // o jogador local precisa ser exatamente um dos lados
        }
        var dados = LutaDivinaFxDados.atual();
        LutaDivinaFxDados.Clipe clipe = ev.passo == null ? null : dados.clipe(Mat.semCima(ev.passo.clipe));
        // With no body the style is empty, so it fails the prefix test and is looked up from the
        // clip instead.
        String estilo = ev.corpoDe == null ? "" : ArmasCliente.estiloIdDe(ev.corpoDe);
        if (estilo == null || !estilo.startsWith("divino_")) {
            estilo = clipe == null ? null : dados.estiloDoClipe.get(clipe.clipe);
        }
        if (estilo == null) {
            return;
        }
        // The hit counts as strong when the clip is marked strong, the step type is 3 or 7, or the
        // event class is 7.
        boolean forte = clipe != null && clipe.forte
                || ev.passo != null && (ev.passo.tipo == 3 || ev.passo.tipo == 7)
                || ev.classe == 7;
        // The style's kick table, the strong flag and the attacker/victim side give three values
        // that go straight to FightCamera.kick.
        float[] forca = LutaDivinaTranco.tranco(dados.trancoDoEstilo.get(estilo), forte, euAtaco);
        FightCamera.kick(forca[0], forca[1], forca[2]);
    }


    // ======================================================================
    // Tick (cliente).
    // ======================================================================

    @Override
    public void quadro(ArmasCtx ctx, float dt, float parcial) {
        Minecraft mc = Minecraft.m_91087_();
        // With no level or with effects off, every agenda, instance and beam is cleared on each
        // frame.
        if (mc.f_91073_ == null || !efeitosLigados(LutaDivinaConfig.atual())) {
            limpar();
            return;
        }
        // dt is added to the millisecond clock, which every time stamp in this class uses.
        relogioMs += dt;
        leve = reduzidas();
        var dados = LutaDivinaFxDados.atual();
        // Agendas: avança e dispara os efeitos.
        for (LutaDivinaFxAgenda ag : AGENDAS) {
            if (!ag.ativa) {
                continue;
            }
            Entity e = mc.f_91073_.m_6815_(ag.entidade);
            ArmasCorpo corpo = ArmasCliente.corpo(ag.entidade);
            // An agenda whose entity is missing or fails this check is cut and fires nothing.
            if (e == null || !e.m_6084_()) {
                ag.cortar();
                continue;
            }
            // T is filled before firing, so nascer reads this entity's position and yaw from it.
            transformar(e, corpo, parcial, T);
            // NaN means there is no visual time; avancar gets the body's visual clip time only
            // while the body shows this agenda's clip and sequence.
            double vistoMs = Double.NaN;
            if (corpo != null && ag.mostra(corpo.clipeVis, corpo.seqVis)) {
                vistoMs = corpo.tVis;
            } else if (corpo != null && ag.visto) {
                ag.cortar(); // o corpo já mostra outro clipe
                continue;
            }
            // Pause state comes from the body when there is one, otherwise from ArmasParada; when
            // avancar returns true, the fired effect indices are spawned in order.
            if (ag.avancar(dt, corpo != null ? corpo.parado() : ArmasParada.parada(ag.entidade), vistoMs)) {
                int n = ag.disparar(DISPAROS);
                for (int i = 0; i < n; i++) {
                    nascer(dados, ag, ag.clipe.efeitos[DISPAROS[i]], e);
                }
            }
        }
        // Instâncias.
        int v = 0;
        for (Inst c : INST) {
            if (c.vivo) {
                // atualizar can kill the instance, so it is counted only after the update.
                atualizar(dados, c, dt, parcial, mc);
                if (c.vivo) {
                    v++;
                }
            }
        }
        vivos = v;
        int vf = 0;
        for (Feixe f : FEIXES) {
            if (f.vivo) {
                vf++;
            }
        }
        feixesVivos = vf;
    }

    /** Posição e yaw: do corpo, se for desta entidade, ou interpolados da entidade. */
    static void transformar(Entity e, ArmasCorpo corpo, float parcial, double[] saida) {
        // The body is used only when it belongs to this same entity; its yaw is in degrees and is
        // converted here.
        if (corpo != null && corpo.entidade == e.m_19879_()) {
            saida[0] = corpo.x;
            saida[1] = corpo.y;
            saida[2] = corpo.z;
            saida[3] = Math.toRadians(corpo.yaw);
        } else {
            // Without a matching body, position and yaw are interpolated by the partial tick.
            saida[0] = Mth.m_14139_(parcial, e.f_19854_, e.m_20185_());
            saida[1] = Mth.m_14139_(parcial, e.f_19855_, e.m_20186_());
            saida[2] = Mth.m_14139_(parcial, e.f_19856_, e.m_20189_());
            saida[3] = Math.toRadians(e instanceof LivingEntity le
                    ? Mth.m_14189_(parcial, le.f_20884_, le.f_20883_)
                    : e.m_5675_(parcial));
        }
    }

    /** Local (frente, cima, direita) para mundo, pelo yaw do transform. */
    static void mundo(double[] tr, double fr, double up, double dir, double[] out) {
        // With yaw 0, forward is +z and right is -x; with yaw 90°, forward is -x and right is -z.
        // Up is added straight to y.
        double sy = Math.sin(tr[3]);
        double cy = Math.cos(tr[3]);
        out[0] = tr[0] - sy * fr - cy * dir;
        out[1] = tr[1] + up;
        out[2] = tr[2] + cy * fr - sy * dir;
    }

    /** Ponto do membro no mundo no tempo dado; false se o clipe não tem o ponto. */
    private static boolean pontoMundo(LutaDivinaFxDados dados, LutaDivinaFxDados.Clipe clipe,
                                      LutaDivinaFxDados.Efeito ef, int p, double tMs,
                                      double[] tr, double[] out) {
        // Negative times are clamped to 0, so sampling 50 ms before a clip start reads the first
        // pose.
        if (!dados.ponto(clipe.clipe, ef, p, Math.max(0, tMs), M)) {
            return false;
        }
        mundo(tr, M[0], M[1], M[2], out);
        return true;
    }

    // ======================================================================
    // Emissores.
    // ======================================================================

    private static Inst livre() {
        // Returns the first dead slot in pool order, or null when all 64 are live.
        for (Inst c : INST) {
            if (!c.vivo) {
                return c;
            }
        }
        return null;
    }

    /**
     * Size multiplier for the form 7 glow sprite.
     */
    static final double FAISCAS_QUADRO = 2.6;
    /**
     * Samples over a whole writing circle; circle indices 0 to 36 give 37 points.
     */
    static final double CIRCULO_AMOSTRAS = 36.0;
    /**
     * For the first 60 ms a wave gets an extra brightness of up to 0.35, fading linearly to 0.
     */
    static final double ONDA_ESTOURO_MS = 60.0;
    static final double ONDA_ESTOURO = 0.35;
    /**
     * Trail sampling step of one 60 Hz frame, about 16.67 ms of clip time.
     */
    static final double RASTRO_PASSO_MS = 1000.0 / 60.0;
    /**
     * Each trail segment is split into three Catmull-Rom subsamples.
     */
    static final int RASTRO_SUB = 3;
    /** Distância máxima da câmera para abrir efeitos. */
    static final double DIST_MAX = 64.0;
    static final double CLARAO_JANELA_MS = 300.0;
    /**
     * Glow fade-out time, and also the shortest life for rings and waves that have an end time.
     */
    static final double BRILHO_SAIDA_MS = 120.0;
    static final double CLARAO_BRANCO_MS = 50;
    /**
     * IMPACTO_QUADRO and BRILHO_QUADRO are sprite size multipliers for impacts and glows.
     */
    static final double IMPACTO_QUADRO = 1.4;
    static final double BRILHO_QUADRO = 2.2;
    /**
     * A point-effect direction comes from the limb's motion over the last 50 ms, and a move under
     * 0.08 blocks falls back to the entity's facing.
     */
    static final double DIRECAO_MS = 50;
    static final double DIRECAO_MIN = 0.08;
    /** Salto (ao quadrado) entre amostras seguidas que recomeça o rastro. */
    private static final double SALTO2 = 36.0;

    /** Zera a instância e a liga à agenda dona. */
    private static void iniciarInst(Inst c, int tipo, int entidade, LutaDivinaFxAgenda ag,
                                    LutaDivinaFxDados.Efeito ef, int membro) {
        // Every per-spawn state flag, counter and direction is reset here; colors, size, life,
        // width and position are left to the caller.
        c.vivo = true;
        c.tipo = tipo;
        c.ent = entidade;
        c.ag = ag;
        // No agenda gives generation -1 and no clip, so atualizar always sees the instance as
        // detached.
        c.ger = ag == null ? -1 : ag.geracao;
        c.clipe = ag == null ? null : ag.clipe;
        c.ef = ef;
        c.membro = membro;
        c.idade = 0;
        c.saida = -1;
        c.emite = false;
        c.cabeca = false;
        c.n = 0;
        c.ini = 0;
        c.relogio = 0;
        // Without effect data the form equals the type, and the strand count is 1.
        c.forma = ef == null ? tipo : ef.forma();
        c.fios = ef == null ? 1 : ef.fios;
        c.circulo = false;
        c.esc = null;
        c.dx = 0;
        c.dy = 0;
        // Default direction +z and sign 1, used by instances that never set their own.
        c.dz = 1;
        c.sinal = 1;
        c.plano = 0;
    }

    private static void nascer(LutaDivinaFxDados dados, LutaDivinaFxAgenda ag, LutaDivinaFxDados.Efeito ef,
                               Entity e) {
        int tipo = ef.tipo;
        // In reduced mode, rings, waves and glows are skipped at spawn; trails, impacts and
        // flashes still appear.
        if (leve && (tipo == 2 || tipo == 3 || tipo == 5)) {
            return; // partículas reduzidas: sem anéis, ondas e brilhos
        }
        if (tipo == 4 && claraoRecente(ag.entidade)) {
            return; // clarão recente na mesma entidade
        }
        String pal = ag.paleta();
        LutaDivinaFxDados.Clipe clipe = ag.clipe;
        // Efeitos com duração começam no tempo atual da agenda, se ele já passou do início.
        double tMs = ef.dura() && ef.tMs < ag.t ? ag.t : ef.tMs;
        if (ef.dura()) {
            // For the local player in first person, only writing trails appear; other lasting
            // effects are skipped.
            if (!ef.escrita && primeiraPessoa(ag.entidade)) {
                return; // em primeira pessoa só a escrita aparece
            }
            // A clip with circle writing replaces the per-limb writing trails with a single circle
            // instance.
            if (ef.escrita && clipe.escreve != null && clipe.escreve.circulo) {
                circulo(dados, ag, ef, clipe.escreve);
                return;
            }
            // Uma instância por membro.
            for (int membro : ef.membros) {
                Inst c = livre();
                if (c == null) {
                    return;
                }
                iniciarInst(c, tipo, ag.entidade, ag, ef, membro);
                c.cor = dados.cor(pal, ef.cor);
                c.miolo = dados.miolo(pal, ef);
                // Trails use the palette's trail edge color and glows the flash color.
                c.borda = dados.cor(pal, tipo == 0 ? "rastroBorda" : "clarao");
                c.fim = LutaDivinaFxAgenda.fim(ef);
                if (tipo == 0) {
                    c.larg = dados.largura(nomeDoMembro(ef, membro)) * ef.escala;
                    // tUlt is set one step before the start, so the first amostrar call samples
                    // exactly at tMs.
                    c.tUlt = tMs - RASTRO_PASSO_MS;
                    c.emite = true;
                    c.vida = dados.rastroVidaMs;
                    if (ef.escrita) {
                        escrita(dados, c, pal);
                    }
                } else {
                    c.tam = dados.brilhoRaio * ef.escala;
                    // A glow is placed on its limb at once, and is freed right away if the clip
                    // has no point for that limb.
                    if (pontoMundo(dados, clipe, ef, membro, tMs, T, P)) {
                        c.x = P[0];
                        c.y = P[1];
                        c.z = P[2];
                    } else {
                        c.vivo = false;
                    }
                }
            }
            return;
        }
        // Pontual: posição média dos membros; direção pelo deslocamento em DIRECAO_MS.
        double cx = 0, cy = 0, cz = 0, bx = 0, by = 0, bz = 0;
        int n = 0;
        for (int membro : ef.membros) {
            // A limb counts only if both its current point and its point 50 ms earlier exist; both
            // averages are over the same n limbs.
            if (pontoMundo(dados, clipe, ef, membro, tMs, T, P)
                    && pontoMundo(dados, clipe, ef, membro, tMs - DIRECAO_MS, T, Q)) {
                cx += P[0];
                cy += P[1];
                cz += P[2];
                bx += Q[0];
                by += Q[1];
                bz += Q[2];
                n++;
            }
        }
        if (n == 0) {
            return;
        }
        Inst c = livre();
        if (c == null) {
            return;
        }
        iniciarInst(c, tipo, ag.entidade, ag, ef, ef.membros[0]);
        c.x = cx / n;
        c.y = cy / n;
        c.z = cz / n;
        // The direction is the motion of the average point; a move of (0.5, 0, 0) over 50 ms gives
        // the direction (1, 0, 0).
        double dx = c.x - bx / n;
        double dy = c.y - by / n;
        double dz = c.z - bz / n;
        double comp = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (comp < DIRECAO_MIN) { // deslocamento pequeno: usa a frente da entidade
            // The fallback is the forward axis of mundo: fr = 1 gives (-sin yaw, 0, cos yaw).
            dx = -Math.sin(T[3]);
            dy = 0;
            dz = Math.cos(T[3]);
            comp = 1;
        }
        c.dx = dx / comp;
        c.dy = dy / comp;
        c.dz = dz / comp;
        c.cor = dados.cor(pal, ef.cor);
        c.miolo = dados.miolo(pal, ef);
        c.borda = dados.cor(pal, "clarao");
        c.plano = ef.plano;
        // ate is NaN when the effect has no end; otherwise it is its length, at least 120 ms. For
        // example, tMs 100 with ateMs 150 gives 120, and with ateMs 400 gives 300.
        double ate = Double.isNaN(ef.ateMs) ? Double.NaN : Math.max(BRILHO_SAIDA_MS, ef.ateMs - ef.tMs);
        switch (tipo) {
            case 1 -> {
                c.tam = (clipe.forte ? dados.impactoForte : dados.impactoLeve) * ef.escala;
                c.vida = dados.impactoVidaMs;
                // The shared sign flips before it is copied, so consecutive impacts alternate.
                c.sinal = sinalImpacto = -sinalImpacto;
            }
            case 2 -> {
                c.r0 = dados.anelDe * ef.escala;
                c.r1 = dados.anelAte * ef.escala;
                c.vida = Double.isNaN(ate) ? dados.anelVidaMs : ate;
                // Any nonzero plane lays the ring flat with an upward normal; plane 2 also puts it
                // on the ground.
                if (c.plano != 0) {
                    c.dx = 0;
                    c.dy = 1; // anel deitado: normal vertical
                    c.dz = 0;
                }
                if (c.plano == 2) {
                    // The ground search starts at the entity's y, taken from T, and the ring
                    // floats 0.03 above the surface found.
                    c.y = chao(e.m_9236_(), c.x, T[1], c.z) + 0.03; // colado no chão
                }
            }
            case 3 -> {
                c.r0 = dados.ondaDe * ef.escala;
                c.r1 = dados.ondaAte * ef.escala;
                c.vida = Double.isNaN(ate) ? dados.ondaVidaMs : ate;
                if (c.plano == 2) {
                    // Waves on plane 2 go down to the ground but keep their motion direction.
                    c.y = chao(e.m_9236_(), c.x, T[1], c.z) + 0.02;
                }
            }
            case 4 -> {
                c.tam = dados.claraoTamanho * ef.escala;
                c.vida = dados.claraoVidaMs;
                // The clip flash is marked, so parries and later clip flashes within 300 ms are
                // suppressed.
                marcarClarao(ag.entidade);
            }
            // Unknown types release the slot that was just taken.
            default -> c.vivo = false;
        }
    }

    /**
     * Rastro de escrita: vida longa, mais fino e, se a paleta tiver, cores "brasa" e "enxofre".
     */
    private static void escrita(LutaDivinaFxDados dados, Inst c, String pal) {
        // Writing trails last 1200 ms, ignoring the data's trail life, and are 0.8 times as wide
        // as normal trails.
        c.vida = 1200;
        c.larg *= ESCRITA_LARGURA;
        // Each color is replaced only when the palette has that key; otherwise the colors set by
        // the caller stay.
        Map<String, float[]> p = dados.paletas.get(pal);
        c.cor = p != null && p.containsKey("brasa") ? p.get("brasa") : c.cor;
        c.borda = p != null && p.containsKey("enxofre") ? p.get("enxofre") : c.borda;
    }

    /** Escrita em círculo: uma única instância por agenda. */
    private static void circulo(LutaDivinaFxDados dados, LutaDivinaFxAgenda ag, LutaDivinaFxDados.Efeito ef,
                                LutaDivinaFxDados.Escreve esc) {
        // Once per agenda, however often the clip fires the writing effect.
        if (ag.circuloFeito) {
            return; // o círculo nasce uma vez
        }
        Inst c = livre();
        if (c == null) {
            return;
        }
        // The flag is set only after a slot is obtained, so with a full pool a later firing can
        // still create the circle.
        ag.circuloFeito = true;
        iniciarInst(c, 0, ag.entidade, ag, ef, ef.membros[0]);
        c.circulo = true;
        c.esc = esc;
        c.cor = dados.cor(ag.paleta(), ef.cor);
        c.miolo = dados.miolo(ag.paleta(), ef);
        c.borda = dados.cor(ag.paleta(), "rastroBorda");
        // The circle stops emitting at the writing end time, not at the effect's end.
        c.fim = esc.ateMs;
        c.larg = dados.largura(nomeDoMembro(ef, ef.membros[0])) * ef.escala;
        // Index -1 makes amostrarCirculo start at circle index 0.
        c.tUlt = -1;
        c.emite = true;
        escrita(dados, c, ag.paleta());
    }

    /** A entidade é o jogador local em primeira pessoa. */
    private static boolean primeiraPessoa(int entidade) {
        Minecraft mc = Minecraft.m_91087_();
        // Requires the local player's own id and the first-person camera option.
        return mc.f_91074_ != null && mc.f_91074_.m_19879_() == entidade
                && mc.f_91066_.m_92176_().m_90612_();
    }

    /**
     * Returns null when the id is not among the effect's limbs; the caller passes that to largura
     * as it is.
     */
    private static String nomeDoMembro(LutaDivinaFxDados.Efeito ef, int id) {
        for (int i = 0; i < ef.membros.length; i++) {
            if (ef.membros[i] == id) {
                return ef.nomes[i];
            }
        }
        return null;
    }

    /** Topo da primeira forma de colisão até 8 blocos abaixo do ponto; y se não achar. */
    static double chao(Level mundo, double x, double y, double z) {
        int bx = Mth.m_14107_(x);
        // The 0.01 lift makes a point just under a whole block height, such as y 63.995, start its
        // scan in cell 64; eight cells from there down are checked.
        int topo = Mth.m_14107_(y + 0.01);
        int bz = Mth.m_14107_(z);
        for (int i = 0; i < 8; i++) {
            BP.m_122178_(bx, topo - i, bz);
            BlockState estado = mundo.m_8055_(BP);
            // Cells that pass this first test are skipped without reading a shape.
            if (estado.m_60795_()) {
                continue;
            }
            VoxelShape forma = estado.m_60812_(mundo, BP);
            if (!forma.m_83281_()) {
                // Ground height is the block's y plus the top of its collision shape; when all
                // eight cells miss, the original y is returned.
                return BP.m_123342_() + forma.m_83297_(Direction.Axis.Y);
            }
        }
        return y;
    }

    // ======================================================================
    // Atualização por instância.
    // ======================================================================

    private static void atualizar(LutaDivinaFxDados dados, Inst c, float dt, float parcial, Minecraft mc) {
        c.idade += dt;
        // A agenda dona dirige posição e emissão enquanto for a mesma geração.
        LutaDivinaFxAgenda ag = c.ag;
        // The agenda still drives the instance only while it is active, in the same generation,
        // and on the same entity; a restarted or reassigned agenda detaches older instances.
        boolean ligada = ag != null && ag.ativa && ag.geracao == c.ger && ag.entidade == c.ent;
        switch (c.tipo) {
            case 0 -> {
                ArmasCorpo corpo = ArmasCliente.corpo(c.ent);
                // The trail clock moves only while the entity is not paused, so trail fading
                // freezes during a pause.
                if (corpo != null ? !corpo.parado() : !ArmasParada.parada(c.ent)) {
                    c.relogio += dt;
                }
                // The head is cleared each frame; amostrar sets it again only when the clip time
                // lies between sample steps.
                c.cabeca = false;
                if (c.emite && ligada) {
                    Entity e = mc.f_91073_.m_6815_(c.ent);
                    if (e != null) {
                        transformar(e, corpo, parcial, T);
                        if (c.circulo) {
                            amostrarCirculo(c, ag.t);
                        } else {
                            // Sampling stops at the effect's end time, even if the agenda runs on.
                            amostrar(dados, c, Math.min(ag.t, c.fim));
                        }
                    }
                    // Emission ends once the agenda passes the end time; the samples left then
                    // fade out.
                    if (ag.t >= c.fim) {
                        c.emite = false;
                    }
                } else {
                    // A detached trail never emits again, because no code path sets emite back to
                    // true.
                    c.emite = false;
                }
                // Samples older than vida on the trail clock are dropped from the tail; with vida
                // 300 and relogio 1000, samples stamped before 700 go.
                while (c.n > 0 && c.relogio - c.pr[c.ini] > c.vida) {
                    c.ini = (c.ini + 1) % RASTRO_N;
                    c.n--;
                }
                // A trail dies when it has stopped emitting and has no samples left, or after 5000
                // ms whatever its state.
                if ((!c.emite && c.n == 0) || c.idade > 5000) {
                    c.vivo = false;
                }
            }
            case 5 -> {
                // A glow follows its limb while it is attached and the agenda has not passed the
                // effect's end; after that it starts fading once.
                if (c.saida < 0 && ligada && ag.t <= c.fim) {
                    // Segue o membro enquanto a agenda estiver no efeito.
                    Entity e = mc.f_91073_.m_6815_(c.ent);
                    if (e != null) {
                        transformar(e, ArmasCliente.corpo(c.ent), parcial, T);
                        if (pontoMundo(dados, c.clipe, c.ef, c.membro, ag.t, T, P)) {
                            c.x = P[0];
                            c.y = P[1];
                            c.z = P[2];
                        }
                    }
                } else if (c.saida < 0) {
                    c.saida = c.idade; // começa a sumir
                }
                // Fade-out lasts 120 ms, and 8000 ms is a hard cap.
                if ((c.saida >= 0 && c.idade - c.saida > BRILHO_SAIDA_MS) || c.idade > 8000) {
                    c.vivo = false;
                }
            }
            default -> {
                // Impacts, rings, waves and flashes simply last their vida.
                if (c.idade >= c.vida) {
                    c.vivo = false;
                }
            }
        }
    }

    /** Empurra os pontos do círculo já varridos até o tempo atual. */
    private static void amostrarCirculo(Inst c, double tMs) {
        LutaDivinaFxDados.Escreve esc = c.esc;
        // The duration is at least 1 ms, so a zero-length writing does not divide by zero.
        double dur = Math.max(1, esc.ateMs - esc.deMs);
        double passo = dur / CIRCULO_AMOSTRAS;
        double velocidade = c.ag.velocidade();
        // Last circle index reached so far: with deMs 0, ateMs 360 and tMs 90 the fraction is
        // 0.25, which gives index 9. The 1e-6 keeps exact fractions from rounding down.
        int fim = (int) Math.floor(Math.max(0, Math.min(1, (tMs - esc.deMs) / dur)) * CIRCULO_AMOSTRAS + 1e-6);
        // Only indices not yet pushed are added, from tUlt + 1 up to the current one.
        for (int i = (int) c.tUlt + 1; i <= fim; i++) {
            esc.pontoDoCirculo(i / CIRCULO_AMOSTRAS, M);
            mundo(T, M[0], M[1], M[2], P);
            // Older points get earlier time stamps; with a 10 ms step at speed 1, the point three
            // indices behind is stamped 30 ms before the trail clock, so the fade runs along the
            // stroke.
            empurrar(c, P[0], P[1], P[2], c.relogio - (fim - i) * passo / velocidade);
            c.tUlt = i;
        }
    }

    /**
     * Amostra o membro de tUlt até fimMs a cada RASTRO_PASSO_MS; o ponto exato de fimMs vira a
     * cabeça da fita.
     */
    private static void amostrar(LutaDivinaFxDados dados, Inst c, double fimMs) {
        // Dividing by the agenda speed turns clip-time gaps into trail-clock gaps for the
        // back-dated stamps.
        double velocidade = c.ag.velocidade();
        // Sampling starts one step after the last sample but never more than 47 steps before
        // fimMs, so a long gap adds at most the 48 samples the ring can hold.
        for (double t = Math.max(c.tUlt + RASTRO_PASSO_MS, fimMs - RASTRO_PASSO_MS * (RASTRO_N - 1));
             t <= fimMs + 1e-6; t += RASTRO_PASSO_MS) {
            // When the clip has no point at this time, sampling stops for this frame.
            if (!pontoMundo(dados, c.clipe, c.ef, c.membro, t, T, P)) {
                return;
            }
            if (c.n > 0) {
                // Ring slot of the newest sample.
                int u = (c.ini + c.n - 1) % RASTRO_N;
                double d2 = (P[0] - c.px[u]) * (P[0] - c.px[u])
                        + (P[1] - c.py[u]) * (P[1] - c.py[u])
                        + (P[2] - c.pz[u]) * (P[2] - c.pz[u]);
                // A move of more than 6 blocks (squared distance over 36) since the last sample
                // clears the trail, so no streak is drawn across the jump.
                if (d2 > SALTO2) {
                    c.n = 0; // salto grande: recomeça o rastro
                    c.ini = 0;
                }
            }
            empurrar(c, P[0], P[1], P[2], c.relogio - Math.max(0, fimMs - t) / velocidade);
            c.tUlt = t;
        }
        // When fimMs falls between steps, its exact point becomes the head, drawn after the last
        // sample and stamped with the current trail clock.
        if (fimMs > c.tUlt + 1e-3 && pontoMundo(dados, c.clipe, c.ef, c.membro, fimMs, T, P)) {
            c.hx = P[0];
            c.hy = P[1];
            c.hz = P[2];
            c.cabeca = true;
        }
    }

    /** Acrescenta uma amostra ao anel circular de pontos do rastro. */
    private static void empurrar(Inst c, double x, double y, double z, double t) {
        // When the ring is full, the write slot equals ini; for example, with ini 5 and n 48 the
        // write goes to slot 5 and the oldest then moves to 6.
        int fim = (c.ini + c.n) % RASTRO_N;
        if (c.n == RASTRO_N) {
            c.ini = (c.ini + 1) % RASTRO_N; // sobrescreve o mais antigo
        } else {
            c.n++;
        }
        c.px[fim] = x;
        c.py[fim] = y;
        c.pz[fim] = z;
        c.pr[fim] = t;
    }

    // ======================================================================
    // Render.
    // ======================================================================

    @Override
    public void desenhar(ArmasCtx ctx, RenderLevelStageEvent e) {
        // Nothing is set up or submitted when there are no live instances or beams.
        if (vivos + feixesVivos == 0) {
            return;
        }
        // Nothing is drawn in the shader pack's shadow pass.
        if (IrisCompat.isRenderingShadowPass()) {
            return;
        }
        Vec3 cam = e.getCamera().m_90583_();
        var pose = e.getPoseStack().m_85850_().m_252922_();
        // The camera position and matrices are set before any drawing; anel, wave fading and fita
        // read camX/camY/camZ from this call.
        LutaDivinaFxRender.quadro(pose, e.getProjectionMatrix(), cam.f_82479_, cam.f_82480_, cam.f_82481_);
        if (IrisCompat.isShaderPackInUse()) {
            // With a shader pack, drawing is handed to the effect pass under CHAVE; otherwise it
            // happens right away.
            ShaderPackEffectPass.submit(CHAVE, false, DESENHO);
        } else {
            desenharTudo();
        }
    }

    private static void desenharTudo() {
        // When the renderer is not ready, nothing is drawn, but the state is kept.
        if (!LutaDivinaFxRender.pronto()) {
            return;
        }
        LutaDivinaFxRender.comecar();
        // The finally block always pairs terminar with comecar, even if drawing one effect throws.
        try {
            var dados = LutaDivinaFxDados.atual();
            for (Inst c : INST) {
                if (c.vivo) {
                    desenhar(dados, c);
                }
            }
            for (Feixe f : FEIXES) {
                if (f.vivo) {
                    desenharFeixe(dados, f);
                }
            }
        } finally {
            LutaDivinaFxRender.terminar();
        }
    }

    private static void desenhar(LutaDivinaFxDados dados, Inst c) {
        double idade = c.idade;
        switch (c.tipo) {
            case 0 -> fita(c);
            case 1 -> {
                double sobe = dados.impactoSobeMs;
                // The impact rises linearly over impactoSobeMs, then decays exponentially with
                // rate impactoK per second.
                double env = idade < sobe ? idade / sobe : Math.exp(-dados.impactoK * (idade - sobe) / 1000.0);
                // The sprite grows from 0.85 to 1.10 times tam × 1.4 over the impact's life.
                double tam = c.tam * IMPACTO_QUADRO * (0.85 + 0.25 * Math.min(1, idade / c.vida));
                LutaDivinaFxRender.frente(1, c.x, c.y, c.z, tam, tam,
                        LutaDivinaFxRender.anguloNaTela(c.dx, c.dy, c.dz), 0, c.cor, (float) env, null, c.sinal, c.miolo);
            }
            case 2 -> {
                double u = Math.min(1.0, idade / c.vida);
                // Ease-out cubic: halfway through the life (u = 0.5) the ring has covered 87.5% of
                // its radius range.
                double e3 = 1 - Math.pow(1 - u, 3); // expande rápido e desacelera
                double r = c.r0 + (c.r1 - c.r0) * e3;
                // Brightness ramps in over 30 ms, then falls with (1 - u)^1.5.
                double crista = Math.min(1.0, idade / 30.0) * Math.pow(1 - u, 1.5);
                double esp = Math.max(dados.anelEspessura * 0.5, r * 0.012);
                // The fill opacity grows with the radius and is capped at 0.9; radius 1 gives
                // 0.26.
                double fundo = Math.min(0.9, 0.06 + 0.2 * r);
                // Distância da câmera ao próprio anel: some quando a câmera está em cima dele.
                double rx = LutaDivinaFxRender.camX - c.x;
                double ry = LutaDivinaFxRender.camY - c.y;
                double rz = LutaDivinaFxRender.camZ - c.z;
                // The camera offset is split into a part along the ring normal and a part in the
                // ring plane; the planar distance minus r gives the distance to the ring's circle,
                // and dd combines both parts.
                double axial = rx * c.dx + ry * c.dy + rz * c.dz;
                double ox = rx - axial * c.dx;
                double oy = ry - axial * c.dy;
                double oz = rz - axial * c.dz;
                double dr = Math.sqrt(ox * ox + oy * oy + oz * oz) - r;
                double dd = Math.sqrt(axial * axial + dr * dr);
                // Within 0.6 blocks of the ring line the ring is invisible, and it reaches full
                // strength beyond 2 blocks.
                double ex = suave(0.6, 2.0, dd);
                double corpo = crista * ex;
                LutaDivinaFxRender.anel(c.x, c.y, c.z, c.dx, c.dy, c.dz, r, esp, fundo, c.cor, (float) corpo, c.borda);
            }
            case 3 -> {
                double u = Math.min(1.0, idade / c.vida);
                // Ease-out quadratic: at u = 0.5 the wave is at 75% of its radius range.
                double raio = c.r0 + (c.r1 - c.r0) * (1 - (1 - u) * (1 - u));
                // Estouro extra nos primeiros ONDA_ESTOURO_MS.
                double env = Math.min(1.0, idade / 25.0) * (1 - u) * 0.9
                        + (idade < ONDA_ESTOURO_MS ? ONDA_ESTOURO * (1 - idade / ONDA_ESTOURO_MS) : 0.0);
                double dx = LutaDivinaFxRender.camX - c.x;
                double dy = LutaDivinaFxRender.camY - c.y;
                double dz = LutaDivinaFxRender.camZ - c.z;
                // A wave fades as the camera gets within 0.3 to 1.5 blocks of its current radius.
                env *= suave(0.3, 1.5, Math.sqrt(dx * dx + dy * dy + dz * dz) - raio);
                LutaDivinaFxRender.frente(3, c.x, c.y, c.z, raio, raio, 0, 0, c.cor, (float) env, c.borda, 0, c.miolo);
            }
            case 4 -> {
                double u = Math.min(1.0, idade / c.vida);
                // The flash rises in 10 ms, then falls with (1 - u)^1.5.
                double env = idade < 10.0 ? idade / 10.0 : Math.pow(1 - u, 1.5);
                // This extra value stays at 1 for 50 ms, then falls to 0 by 80 ms; it goes in the
                // argument slot that impacts use for their sign.
                double vela = idade < 50 ? 1.0 : Math.max(0.0, 1 - (idade - 50) / 30.0);
                // The flash size grows from 0.7 to 1.15 times tam, fastest at the start.
                double tam = c.tam * (0.7 + 0.45 * Math.sqrt(u));
                LutaDivinaFxRender.frente(4, c.x, c.y, c.z, tam, tam, 0, 0, c.cor, (float) env, null, (float) vela, c.miolo);
            }
            case 5 -> {
                // The glow pulses around 1 with amplitude brilhoAmp at brilhoHz.
                double pulso = 1 + dados.brilhoAmp * Math.sin(2 * Math.PI * dados.brilhoHz * idade / 1000.0);
                // Brightness ramps in over 60 ms, fades over 120 ms once saida is set, and the
                // pulse varies it between 0.75 + 0.25 × its low and high values.
                double env = Math.min(1.0, idade / 60.0)
                        * (c.saida >= 0 ? Math.max(0.0, 1 - (idade - c.saida) / BRILHO_SAIDA_MS) : 1.0)
                        * (0.75 + 0.25 * pulso);
                if (c.forma == 7) {
                    double iris = c.tam * FAISCAS_QUADRO;
                    LutaDivinaFxRender.frente(7, c.x, c.y, c.z, iris, iris, 0,
                            idade / 1000.0, (c.ent * 0.618034) % 1.0, c.cor, (float) env, null, 0, c.miolo);
                } else {
                    double t = c.tam * pulso * BRILHO_QUADRO;
                    LutaDivinaFxRender.frente(5, c.x, c.y, c.z, t, t, 0, BRILHO_QUADRO, 0, c.cor, (float) env, null, 0, c.miolo);
                }
            }
            default -> {
            }
        }
    }

    /** Smoothstep de 0 a 1 entre as distâncias de e ate. */
    private static double suave(double de, double ate, double d) {
        // With de 0.6, ate 2.0 and d 1.3, f is 0.5 and the result is 0.5; outside the range the
        // result stays at 0 or 1.
        double f = Math.max(0, Math.min(1, (d - de) / (ate - de)));
        return f * f * (3 - 2 * f);
    }

    /**
     * Desenha o rastro como fita Catmull-Rom virada para a câmera, com um ou mais fios; a forma 6
     * usa o estilo de fogo.
     */
    private static void fita(Inst c) {
        // Form 6 uses the fire style: brightness grows as points age, and the width stays
        // constant.
        boolean plano = c.forma == 6;
        // Logical point count, including the head when there is one.
        int nIst = c.n + (c.cabeca ? 1 : 0);
        if (nIst < 2) {
            return;
        }
        int nSp = 0;
        for (int i = 0; i + 1 < nIst; i++) {
            // Each segment gives three subsamples, and the last segment also adds its endpoint, so
            // 4 logical points give 3 × 3 + 1 = 10.
            for (int s = 0; s < RASTRO_SUB || (i + 2 == nIst && s == RASTRO_SUB); s++) {
                double sub = s / (double) RASTRO_SUB;
                // At the ends the neighbour index is clamped, which repeats the endpoint as the
                // missing control point.
                int i0 = Math.max(0, i - 1); // índices lógicos na janela
                int i1 = i;
                int i2 = i + 1;
                int i3 = Math.min(nIst - 1, i + 2);
                int k = nSp * 5;
                for (int ax = 0; ax < 3; ax++) {
                    SP[k + ax] = cr(comp(c, i0, ax), comp(c, i1, ax), comp(c, i2, ax), comp(c, i3, ax), sub);
                }
                // The subsample's time is interpolated between its two samples' stamps, and its
                // fade is measured from there.
                double aClip = rel(c, i1) + (rel(c, i2) - rel(c, i1)) * sub;
                double fade = Math.max(0.0, 1 - (c.relogio - aClip) / c.vida);
                // Normal trails brighten from 0 at the tail to 0.85 at the head, scaled by fade
                // squared; fire does the opposite and brightens as a point ages.
                SP[k + 3] = plano ? 1 - fade
                        : 0.85 * ((i + sub) / (nIst - 1)) * fade * fade;
                // Normal trails narrow to 0.6 of half width as they fade; fire keeps the full half
                // width.
                SP[k + 4] = c.larg * 0.5 * (plano ? 1.0 : 0.6 + 0.4 * fade);
                nSp++;
            }
        }
        if (nSp < 2) {
            return;
        }
        // Lados: tangente pelos vizinhos x direção da câmera, normalizado.
        for (int k = 0; k < nSp; k++) {
            int o = k * 5;
            int km = Math.max(0, k - 1) * 5;
            int kp = Math.min(nSp - 1, k + 1) * 5;
            // The tangent is the difference between neighbouring points, or a one-sided difference
            // at the ends.
            double tx = SP[kp] - SP[km];
            double ty = SP[kp + 1] - SP[km + 1];
            double tz = SP[kp + 2] - SP[km + 2];
            double vx = LutaDivinaFxRender.camX - SP[o];
            double vy = LutaDivinaFxRender.camY - SP[o + 1];
            double vz = LutaDivinaFxRender.camZ - SP[o + 2];
            // The side direction is perpendicular to both the tangent and the direction to the
            // camera, so the ribbon faces the camera.
            double cxp = ty * vz - tz * vy;
            double cyp = tz * vx - tx * vz;
            double czp = tx * vy - ty * vx;
            double cl = Math.sqrt(cxp * cxp + cyp * cyp + czp * czp);
            // When the tangent is parallel to the view or zero, the side is zero, and the drawing
            // loop skips that point.
            double inv = cl > 1e-6 ? 1.0 / cl : 0.0;
            SL[k * 3] = cxp * inv;
            SL[k * 3 + 1] = cyp * inv;
            SL[k * 3 + 2] = czp * inv;
        }
        // The ribbon buffer is opened with the tip point, the last subsample.
        BufferBuilder buf = LutaDivinaFxRender.fita(SP[(nSp - 1) * 5], SP[(nSp - 1) * 5 + 1], SP[(nSp - 1) * 5 + 2]);
        // Vários fios: cada um com desvio lateral constante e largura reduzida.
        int fios = Math.max(1, c.fios);
        // With several strands, each is 0.36 of the width and shifted sideways by its own offset.
        double lado = fios > 1 ? 0.36 : 1.0;
        for (int f = 0; f < fios; f++) {
            double desvio = LutaDivinaFxDados.desvioDoFio(f, fios);
            double bpx = 0, bpy = 0, bpz = 0, cpx = 0, cpy = 0, cpz = 0;
            float cpu = 0;
            boolean cpOk = false;
            for (int j = 0; j < nSp; j++) {
                int o = j * 5;
                double lx = SL[j * 3];
                double ly = SL[j * 3 + 1];
                double lz = SL[j * 3 + 2];
                // Skipping a point joins its neighbours directly.
                if (lx == 0 && ly == 0 && lz == 0) {
                    continue; // lado nulo: pula o ponto
                }
                double w = SP[o + 4];
                double cx = SP[o] + lx * w * desvio;
                double cy = SP[o + 1] + ly * w * desvio;
                double cz = SP[o + 2] + lz * w * desvio;
                double hl = w * lado;
                float u = (float) SP[o + 3];
                double ax = cx - lx * hl, ay = cy - ly * hl, az = cz - lz * hl;
                double bx = cx + lx * hl, by = cy + ly * hl, bz = cz + lz * hl;
                if (cpOk) {
                    // Two triangles join the previous edge pair to the current one; the last
                    // argument marks the side (0 or 1) and u carries the brightness.
                    LutaDivinaFxRender.v(buf, bpx, bpy, bpz, cpu, 0);
                    LutaDivinaFxRender.v(buf, cpx, cpy, cpz, cpu, 1);
                    LutaDivinaFxRender.v(buf, bx, by, bz, u, 1);
                    LutaDivinaFxRender.v(buf, bpx, bpy, bpz, cpu, 0);
                    LutaDivinaFxRender.v(buf, bx, by, bz, u, 1);
                    LutaDivinaFxRender.v(buf, ax, ay, az, u, 0);
                }
                bpx = ax; bpy = ay; bpz = az; cpx = bx; cpy = by; cpz = bz; cpu = u;
                cpOk = true;
            }
        }
        // The ribbon is drawn in fire style 6 or normal style 0, with the instance's colors.
        LutaDivinaFxRender.desenharFita(buf, plano ? 6 : 0, c.cor, c.borda, c.miolo);
    }

    private static double comp(Inst c, int i, int ax) {
        // Indices beyond the samples can only be the head, because nIst counts it only when cabeca
        // is set.
        if (i >= c.n) { // além das amostras: a cabeça
            return ax == 0 ? c.hx : (ax == 1 ? c.hy : c.hz);
        }
        int u = (c.ini + i) % RASTRO_N;
        return ax == 0 ? c.px[u] : (ax == 1 ? c.py[u] : c.pz[u]);
    }

    private static double rel(Inst c, int i) {
        // The head is stamped with the current trail clock, so it never fades.
        return i >= c.n ? c.relogio : c.pr[(c.ini + i) % RASTRO_N];
    }

    /** Catmull-Rom entre p1 (t=0) e p2 (t=1). */
    private static double cr(double p0, double p1, double p2, double p3, double t) {
        // At t = 0 this returns p1 and at t = 1 it returns p2; p0 and p3 only shape the curve
        // between them.
        double t2 = t * t;
        return 0.5 * (2 * p1 + (-p0 + p2) * t + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t2
                + (-p0 + 3 * p1 - 3 * p2 + p3) * (t2 * t));
    }

    // ======================================================================
    // Limpar e reiniciar.
    // ======================================================================

    private static void limpar() {
        // The agenda ids, the flash ring and the clock are left as they are; reiniciar clears the
        // ids and the flash ring, and nothing here resets the clock.
        for (LutaDivinaFxAgenda a : AGENDAS) {
            a.cortar();
        }
        for (Inst c : INST) {
            c.vivo = false;
        }
        for (Feixe f : FEIXES) {
            f.vivo = false;
        }
        vivos = 0;
        feixesVivos = 0;
    }

    @Override
    public void reiniciar(ArmasCtx ctx) {
        limpar();
        // Os ids de entidade antigos deixam de valer.
        for (LutaDivinaFxAgenda a : AGENDAS) {
            // A released agenda gets -1, so an old id that now belongs to a different entity
            // cannot bring it back through agendaDe.
            a.entidade = -1;
        }
        java.util.Arrays.fill(CLARAO_ENT, -1);
    }
}
