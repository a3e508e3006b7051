package com.dragonminez.champions.divino.visual.cliente;

import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.corpos2.Corpos2Config;
import com.dragonminez.champions.divino.corpos2.cliente.Corpos2Cliente;
import com.dragonminez.champions.divino.rede.PacoteVisivel;
import com.dragonminez.champions.divino.visual.VisualDivino;
import com.dragonminez.champions.divino.visual.logica.ProporcaoDef;
import com.dragonminez.champions.divino.visual.logica.VisualConfig;
import com.dragonminez.champions.divino.visual.patamar2.cliente.JogadorII;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;

import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Proporção do corpo de uma forma divina no render: escala e posição dos ossos do
 * GeckoLib ({@code body}, braços, pernas e os itens das mãos), aplicadas antes de
 * cada osso desenhar e desfeitas em {@link #terminar()}.
 */
public final class ProporcaoDivina {

    private ProporcaoDivina() {}

    /**
     * A conta que o estado dá num instante, registrada por id de raça.
     */
    public interface Dinamica {

        /** O nível que esse estado pede agora. */
        float alvo(@Nullable int[] valores);

        /** Uma suavizada do nível anterior rumo ao alvo. */
        float suavizar(float antes, float alvo, long ms);

        /** Multiplicadores de tronco X/Z e braço X/Z, e o afasta somado. */
        float[] escalas(float nivel, float[] tampa);
    }

    /**
     * Lookups come by race id, and registration may happen from any thread. Registering an id
     * again replaces its earlier entry.
     */
    private static final Map<String, Dinamica> DINAMICAS = new ConcurrentHashMap<>();

    static {
        // Registered when the class loads, so "majin" always has a dynamic unless it is replaced
        // later.
        registrar("majin", new Dinamica() {
            @Override
            public float alvo(@Nullable int[] v) {
                return com.dragonminez.champions.divino.visual.logica.InchaMajin.degrau(v);
            }

            @Override
            public float suavizar(float antes, float alvo, long ms) {
                return com.dragonminez.champions.divino.visual.logica.InchaMajin.suavizar(antes, alvo, ms);
            }

            @Override
            public float[] escalas(float nivel, float[] tampa) {
                return com.dragonminez.champions.divino.visual.logica.InchaMajin.escalas(nivel, tampa);
            }
        });
    }

    /**
     * A null race or dynamic is ignored without error.
     */
    public static void registrar(String raca, Dinamica dinamica) {
        if (raca == null || dinamica == null) return;
        DINAMICAS.put(raca, dinamica);
    }

    /**
     * As contas por raça, lidas da seção {@code marcas}. O cache é zerado quando a
     * versão dos recursos muda.
     */
    private static final ProporcaoDef[] DEFS = new ProporcaoDef[com.dragonminez.champions.divino.RacaDivina.values().length];

    /**
     * Starts at -1 so the first call always clears the cache. The resource version starts at 0 and
     * only goes up.
     */
    private static int versaoVista = -1;

    /**
     * Cached by ordinal. An entry read from an empty section stays cached until the resource
     * version changes.
     */
    static ProporcaoDef def(com.dragonminez.champions.divino.RacaDivina raca) {
        int v = VisualRecursos.versao();
        if (v != versaoVista) {
            Arrays.fill(DEFS, null);
            versaoVista = v;
        }
        ProporcaoDef lida = DEFS[raca.ordinal()];
        if (lida == null) {
            DEFS[raca.ordinal()] = lida = ProporcaoDef.ler(VisualRecursos.secao(raca.id, "marcas"));
        }
        return lida;
    }

    /**
     * O nível suavizado de cada entidade e quando foi visto por último.
     */
    private static final class Suave {
        float nivel;
        long visto;
    }

    /**
     * Keyed by entity id. It grows with each new player seen and shrinks only through the 5 s
     * pruning in comecar.
     */
    private static final Int2ObjectOpenHashMap<Suave> SUAVES = new Int2ObjectOpenHashMap<>();
    private static long ultimaPoda;

    private static boolean ativo;

    private static float troncoX = 1F;
    private static float troncoZ = 1F;
    private static float bracoX = 1F;
    private static float bracoZ = 1F;
    private static float pernaX = 1F;
    private static float pernaZ = 1F;
    private static float afasta = 0F;
    private static float pernaAfasta = 0F;

    /** Buffer reaproveitado para as escalas da dinâmica. */
    private static final float[] DIN = new float[5];

    /** Os ossos mexidos nesta volta e a escala X/Z e posição X que tinham antes. */
    private static final GeoBone[] OSSOS = new GeoBone[7];
    /**
     * Seven slots for the seven bone names osso handles: body, two arms, two legs and two hand
     * items. ANTES[i] belongs to OSSOS[i].
     */
    private static final float[][] ANTES = new float[7][3];
    private static int mudados;

    /**
     * Prepara a conta deste jogador pra esta volta da renderização. Devolve o
     * multiplicador de escala geral, ou 1 quando não há nada a aplicar.
     */
    public static float comecar(@Nullable Player jogador) {
        // If the last pass skipped terminar, its bones would keep their scale and get multiplied
        // again.
        if (mudados > 0) terminar(); // restaura ossos de uma volta que não terminou
        ativo = false;
        if (jogador == null || !VisualDivino.gancho("proporcao")) return 1F;

        // Sem forma divina: primeiro o corpo2, depois o músculo do JogadorII.
        RacaDivina raca = VisualJogador.racaDe(jogador, VisualConfig.Parte.MARCAS);
        if (raca == null) {
            // corpos2 takes precedence: when it gives a proportion, the muscle is never read.
            if (corpo2(jogador)) return 1F;
            return musculoII(jogador);
        }
        if (!VisualDivino.config().gancho("proporcao", raca.id)) return 1F;

        ProporcaoDef def = def(raca);
        if (!def.vale()) return 1F;

        // Every field is overwritten, so values from the previous player never leak. On the early
        // returns above, ativo stays false, so stale fields are not applied.
        troncoX = def.troncoX();
        troncoZ = def.troncoZ();
        bracoX = def.bracoX();
        bracoZ = def.bracoZ();
        pernaX = def.pernaX();
        pernaZ = def.pernaZ();
        afasta = def.afasta();
        pernaAfasta = def.pernaAfasta();

        // A dinâmica só entra se a conta da raça pedir e houver uma registrada.
        Dinamica dinamica = def.dinamica() ? DINAMICAS.get(raca.id) : null;
        if (dinamica != null) {
            PacoteVisivel visivel = VisualJogador.estado(jogador.m_19879_());
            float alvo = dinamica.alvo(visivel != null ? visivel.valores() : null);
            long agora = VisualJogador.agora();
            if (agora - ultimaPoda > 5_000L) { // descarta entidades não vistas há mais de 5 s
                ultimaPoda = agora;
                SUAVES.int2ObjectEntrySet().removeIf(e -> agora - e.getValue().visto > 5_000L);
            }
            Suave suave = SUAVES.get(jogador.m_19879_());
            // On first sight, or after being pruned, the level jumps straight to the target with
            // no smoothing.
            if (suave == null) {
                SUAVES.put(jogador.m_19879_(), suave = new Suave());
                suave.nivel = alvo;
            } else {
                // The elapsed time is at most about 5 s. Older entries were already pruned and
                // restart at the target.
                suave.nivel = dinamica.suavizar(suave.nivel, alvo, agora - suave.visto);
            }
            suave.visto = agora;
            // e is the shared DIN buffer. Read it right away; the next call overwrites it.
            float[] e = dinamica.escalas(suave.nivel, DIN);
            // A conta da raça vem antes; a dinâmica multiplica por cima.
            troncoX *= e[0];
            troncoZ *= e[1];
            bracoX *= e[2];
            bracoZ *= e[3];
            afasta += e[4];
        }

        // Off when everything equals the identity, so osso returns at once. The overall scale is
        // still returned.
        ativo = troncoX != 1F || troncoZ != 1F || bracoX != 1F || bracoZ != 1F
                || pernaX != 1F || pernaZ != 1F || afasta != 0F || pernaAfasta != 0F;
        return def.escala();
    }

    /**
     * A proporção do corpos2, se o gancho do namekuseijin estiver ligado e o jogador
     * tiver uma; {@code false} quando não há.
     */
    private static boolean corpo2(Player jogador) {
        Corpos2Config.Proporcao pro = VisualDivino.config().gancho("proporcao", RacaDivina.NAMEKUSEIJIN.id)
                ? Corpos2Cliente.proporcao(jogador) : null;
        if (pro == null) return false;
        troncoX = pro.troncoX();
        troncoZ = pro.troncoZ();
        bracoX = pro.bracoX();
        bracoZ = pro.bracoZ();
        pernaX = pro.pernaX();
        pernaZ = pro.pernaZ();
        afasta = pro.afasta();
        pernaAfasta = pro.pernaAfasta();
        ativo = true;
        return true;
    }

    /** Buffer reaproveitado para as escalas do músculo. */
    private static final float[] INCHA = new float[9];

    /**
     * A proporção pelo músculo do JogadorII, sob o gancho do humano. Devolve a
     * escala geral, ou 1 com músculo desprezível.
     */
    private static float musculoII(Player jogador) {
        float nivel = com.dragonminez.champions.divino.visual.patamar2.cliente.NosIICliente.musculo(jogador);
        if (nivel <= 0.002F || !VisualDivino.config().gancho("proporcao", RacaDivina.HUMANO.id)) return 1F;
        // A fase sai do relógio, reduzida a um período de uma hora, em segundos.
        float[] e = com.dragonminez.champions.divino.visual.patamar2.logica.InchaMusculo.escalas(
                nivel, (VisualJogador.agora() % 3_600_000L) / 1000.0, JogadorII.reduzido(), INCHA);
        // Indices 0 to 7 fill the fields, and e[8] is the overall scale.
        troncoX = e[0];
        troncoZ = e[1];
        bracoX = e[2];
        bracoZ = e[3];
        pernaX = e[4];
        pernaZ = e[5];
        afasta = e[6];
        pernaAfasta = e[7];
        ativo = true;
        return e[8];
    }

    /**
     * Aplica a conta ativa a um osso antes de ele desenhar. Ossos que não são do
     * corpo, braços, pernas ou itens das mãos passam intactos; cada osso é mexido uma
     * vez só por volta.
     */
    public static void osso(GeoBone bone) {
        if (!ativo || bone == null) return;
        String nome = bone.getName();
        float s;
        float d;
        float passo = 0F;
        // s scales X and d scales Z. Only arms and legs get a sideways push.
        if ("body".equals(nome)) { s = troncoX; d = troncoZ; }
        else if ("right_arm".equals(nome) || "left_arm".equals(nome)) { s = bracoX; d = bracoZ; passo = afasta; }
        else if ("right_leg".equals(nome) || "left_leg".equals(nome)) { s = pernaX; d = pernaZ; passo = pernaAfasta; }
        // O item na mão desfaz a escala do braço, pra manter o seu tamanho.
        else if ("right_hand_item".equals(nome) || "left_hand_item".equals(nome)) {
            // Example: bracoX = 1.25 gives s = 0.8, and 1.25 × 0.8 = 1.
            s = 1F / bracoX;
            d = 1F / bracoZ;
        } else return;
        // An identity change is not recorded, which leaves the slots for bones that really change.
        if (s == 1F && d == 1F && passo == 0F) return;
        // A second call for the same bone would compound the scale and overwrite its saved
        // original.
        for (int i = 0; i < mudados; i++) if (OSSOS[i] == bone) return;
        // Beyond seven bones the extras are left untouched and never need restoring.
        if (mudados >= OSSOS.length) return;
        float[] antes = ANTES[mudados];
        // The originals are saved before any change, so terminar can put back exactly these
        // values.
        antes[0] = bone.getScaleX();
        antes[1] = bone.getScaleZ();
        antes[2] = bone.getPosX();
        OSSOS[mudados++] = bone;
        bone.setScaleX(antes[0] * s);
        bone.setScaleZ(antes[1] * d);
        // Empurra pra fora, para o lado em que o pivô do osso já está.
        if (passo != 0F) bone.setPosX(antes[2] - Math.signum(bone.getPivotX()) * passo);
    }

    /**
     * Devolve aos ossos mexidos a escala e a posição que tinham e desliga a conta.
     */
    public static void terminar() {
        // Restores only the values this pass saved. Clearing the slots drops the references to the
        // bones.
        for (int i = 0; i < mudados; i++) {
            GeoBone bone = OSSOS[i];
            if (bone != null) {
                bone.setScaleX(ANTES[i][0]);
                bone.setScaleZ(ANTES[i][1]);
                bone.setPosX(ANTES[i][2]);
            }
            OSSOS[i] = null;
        }
        mudados = 0;
        ativo = false;
    }

    /** Quantos ossos a conta mexeu nesta volta. */
    public static int mudados() {
        return mudados;
    }
}
