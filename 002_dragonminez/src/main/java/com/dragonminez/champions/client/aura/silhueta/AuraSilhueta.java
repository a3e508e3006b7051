/*
 * Works out, on the client, the per-player state for a silhouette-style aura, frame by frame. A
 * target (Alvo) is taken from an active API request, then from the player's form config, then from
 * a cosmetic aura, in that order. A per-player Vivo record eases toward that target and writes the
 * result into one reusable Estado. estado() must run before atualizarFluxo() and vista() each
 * frame, since those read the dt, velocidade, intensidade and paleta it fills in. Records live in
 * a concurrent map until the aura fades or esquecer/limpar drop them. Public entry points report
 * runtime failures to AuraSilhuetaRender.falhou and answer "no aura".
 */
package com.dragonminez.champions.client.aura.silhueta;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.aura.silhueta.AuraSilhuetaPedido;
import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.TransformationCamera;
import com.dragonminez.champions.cosmos.travessia.client.TravessiaClient;
import com.dragonminez.champions.transformation.client.TransformacaoClient;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Status;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

import org.joml.Matrix4f;

public final class AuraSilhueta {

    private AuraSilhueta() { }

    /**
     * Time constant in seconds for the exponential easing of brilho. At dt 0.05 s each frame
     * closes 1 - e^(-0.05/0.35), about 13% of the gap.
     */
    private static final float TAU_INTENSIDADE = 0.35f;
    /**
     * Seconds a palette blend takes: k grows by dt/0.8 per frame, so it reaches 1 after 0.8 s of
     * frames.
     */
    private static final float TROCA_PALETA = 0.8f;

    /**
     * One easing record per player, keyed by the integer from m_19879_. estadoDaAura creates a
     * record on first need and removes it once there is no target and intensity is below 0.01.
     */
    private static final Map<Integer, Vivo> VIVOS = new ConcurrentHashMap<>();

    public static boolean disponivel() {
        // All three checks must pass. Boolean.TRUE.equals makes a null config value count as off.
        return !AuraSilhuetaRender.quebrado()
                && AuraSilhuetaShaders.prontos()
                && Boolean.TRUE.equals(ConfigManager.getUserConfig().getChampionsAuraV2());
    }

    /**
     * Returns false when the player is null or the feature is unavailable; otherwise
     * AuraSilhuetaQuadro decides. A runtime failure is recorded and also yields false, so the
     * classic aura keeps drawing.
     */
    public static boolean substituiAuraClassica(Player jogador, float partial) {
        try {
            if (jogador == null || !disponivel()) {
                return false;
            }
            return AuraSilhuetaQuadro.substitui(jogador.m_19879_());
        } catch (RuntimeException erro) {
            AuraSilhuetaRender.falhou(erro);
            return false;
        }
    }

    /**
     * Same failure handling as substituiAuraClassica: the error is recorded and the answer is
     * false.
     */
    public static boolean recomecarClassica(int entidade) {
        try {
            return AuraSilhuetaQuadro.recomecarClassica(entidade);
        } catch (RuntimeException erro) {
            AuraSilhuetaRender.falhou(erro);
            return false;
        }
    }

    /**
     * Builds a new matrix on every call, with every entry zero except m33 set to -1. Any point (x,
     * y, z, w) maps to (0, 0, 0, -w).
     */
    public static Matrix4f projecaoSoRegistro() {
        return new Matrix4f().zero().m33(-1.0f);
    }

    /**
     * True when a target exists, or when a record is still fading with intensity at or above 0.01
     * (the same threshold at which estadoDaAura removes it), or when the body-light or fury part
     * wants drawing.
     */
    static boolean quer(Player jogador, float partial) {
        try {
            if (alvo(jogador, partial) != null) {
                return true;
            }
            Vivo v = VIVOS.get(jogador.m_19879_());
            if (v != null && v.intensidade >= 0.01f) {
                return true;
            }
            return AuraSilhuetaCorpoLuz.quer(jogador, partial)
                    || AuraSilhuetaFuria.quer(jogador, partial);
        } catch (RuntimeException erro) {
            AuraSilhuetaRender.falhou(erro);
            return false;
        }
    }

    /**
     * The aura's part is the Vivo's single Estado instance, overwritten on every call.
     * AuraSilhuetaCorpoLuz.juntar may combine it with its own state; only when that gives null is
     * the fury state used instead.
     */
    @Nullable
    public static Estado estado(Player jogador, float partial) {
        if (jogador == null || !disponivel()) {
            return null;
        }
        Estado juntos = AuraSilhuetaCorpoLuz.juntar(jogador, partial, estadoDaAura(jogador, partial));
        return juntos != null ? juntos : AuraSilhuetaFuria.estado(jogador, partial);
    }

    @Nullable
    private static Estado estadoDaAura(Player jogador, float partial) {
        int id = jogador.m_19879_();
        Alvo a = alvo(jogador, partial);
        Vivo v = VIVOS.get(id);
        // No target and no fading record means nothing to show, and no record is created.
        if (a == null && v == null) {
            return null;
        }
        // Here a is non-null, because the both-null case already returned. Starting with de equal
        // to para and k at 1 means no blend runs on the first frame.
        if (v == null) {
            v = new Vivo();
            v.de = v.para = a.paleta;
            v.paraId = a.paletaId;
            VIVOS.put(id, v);
        }

        long agora = System.nanoTime();
        // dt is clamped to 0..0.1 s. A 2 s stall eases as if 0.1 s had passed, and a clock step
        // backwards gives 0. On the first call ultimoNs comes from construction, so dt is tiny.
        float dt = Math.max(0.0f, Math.min(0.1f, (agora - v.ultimoNs) / 1_000_000_000.0f));
        v.ultimoNs = agora;
        // Without a target the intensity eases toward 0, which is the fade-out.
        float alvoI = a != null ? a.intensidade : 0.0f;
        float suav = 1.0f - (float) Math.exp(-dt / TAU_INTENSIDADE);
        // Palette whose divinity decides how intensity feeds the transition; during fade-out it
        // falls back to the last destination.
        AuraSilhuetaPaleta tipoI = a != null ? a.paleta : v.para;
        // suavizar updates the two-slot v.suave buffer in place, and slot 0 holds the eased
        // intensity.
        AuraSilhuetaTransicao.suavizar(v.suave, alvoI, dt, true);
        v.intensidade = (float) v.suave[0];
        v.brilho += ((a != null ? a.brilhoCorpo : 0.0f) - v.brilho) * suav;

        // A new palette id restarts the blend from the colour now on screen. The same id with a
        // different palette object only replaces the destination, and only when the id is "forma"
        // or the new palette is divine.
        if (a != null) {
            if (!a.paletaId.equals(v.paraId)
                    || a.paleta != v.para && ("forma".equals(a.paletaId) || a.paleta.ehDivina())) {
                if (!a.paletaId.equals(v.paraId)) {
                    // Example: mid-blend at k 0.5, suave gives 0.5, so de becomes the half mix and
                    // the new blend starts from it without a jump.
                    v.de = AuraSilhuetaPaleta.mistura(v.de, v.para, suave(v.k));
                    v.k = 0.0f;
                }
                v.para = a.paleta;
                v.paraId = a.paletaId;
            }
            v.ultimo = a;
        }
        // k advances even without a target and is capped at 1.
        v.k = Math.min(1.0f, v.k + dt / TROCA_PALETA);

        // After removal, the next target builds a fresh Vivo: tempo restarts from zero and the
        // palette appears without blending.
        if (a == null && v.intensidade < 0.01f) {
            VIVOS.remove(id);
            return null;
        }

        // During fade-out the flags come from the last target. ultimo is always set in the same
        // call that creates a record, so base is non-null here.
        Alvo base = a != null ? a : v.ultimo;
        Estado e = v.estado;
        e.paleta = AuraSilhuetaPaleta.mistura(v.de, v.para, suave(v.k));
        // Troca entre paleta divina e nao divina passa por transparencia no meio.
        e.opacidade = opacidadeDaTroca(v.de, v.para, suave(v.k));
        e.intensidade = v.intensidade;
        // Non-divine palettes pass intensity through escalaUI; divine ones use the eased value as
        // is. The first frame creates the transition, and later frames step it by dt.
        double iTr = tipoI != null && !tipoI.ehDivina()
                ? AuraSilhuetaTransicao.escalaUI(v.intensidade) : v.intensidade;
        if (e.transicao == null) {
            e.transicao = AuraSilhuetaTransicao.nova(iTr);
        } else {
            e.transicao.passo(iTr, dt);
        }
        e.contorno = base.contorno;
        e.aro = base.aro;
        e.calor = base.calor;
        e.faiscas = base.faiscas;
        e.substitui = base.substitui;
        e.alvoAtivo = a != null;
        e.brilhoCorpo = v.brilho;

        boolean reduzido = ConfigManager.getUserConfig().isChampionsReducedMotion();
        // Seconds since the record was created, wrapped at 1200 s so the float keeps its
        // precision.
        float t = ((agora - v.inicioNs) / 1_000_000_000.0f) % 1200.0f;
        e.tempo = t;
        // Per-player phase offset in 0..10: the fractional part of id times 0.6180339887, times
        // 10. Id 1 gives 6.18 and id 2 gives 2.36, so nearby ids pulse out of step.
        e.semente = (float) ((id * 0.6180339887) % 1.0) * 10.0f;
        e.surto = reduzido ? 0.0f : surto(t + e.semente);
        // pulso is sin(pi * golpe) with golpe clamped to 0..1: 0 at both ends and 1 at 0.5.
        float golpe = jogador.m_21324_(partial);
        e.pulso = reduzido ? 0.0f : (float) Math.sin(Math.PI
                * Math.max(0.0f, Math.min(1.0f, golpe)));
        float alvoNoite;
        try {
            // Maps the level read at the player's position to a darkness of 0..1: 3 or less gives
            // 1, 12 or more gives 0, and 7.5 gives 0.5. If the read throws, the previous noite is
            // kept.
            int bruto = jogador.m_9236_().m_46803_(
                    BlockPos.m_274561_(jogador.m_20185_(), jogador.m_20188_(), jogador.m_20189_()));
            alvoNoite = 1.0f - Math.max(0.0f, Math.min(1.0f, (bruto - 3.0f) / 9.0f));
        } catch (RuntimeException ignorado) {
            alvoNoite = e.noite;
        }
        // The first frame takes the target directly; later frames ease with a 0.5 s time constant.
        e.noite = e.temNoite
                ? e.noite + (alvoNoite - e.noite) * (1.0f - (float) Math.exp(-dt / 0.5f))
                : alvoNoite;
        e.temNoite = true;
        e.dt = dt;

        // When the target gives no format, the palette's formato must be non-null, because
        // formato.equals is called on it next.
        String formato = base.formato() != null ? base.formato() : e.paleta.formato;
        float pontaAlvo = "ponta".equals(formato) ? 1.0f : 0.0f;
        // Logs only when the format differs from the last one logged for this record.
        if (!formato.equals(v.formatoLog)) {
            v.formatoLog = formato;
            LogUtil.debug(Env.CLIENT, "Aura de silhueta: {} no formato {} ({}, paleta {})",
                    jogador.m_7755_().getString(), formato,
                    base.formato() != null ? "pedido ou forma" : "padrão da paleta", e.paleta.id);
        }
        // The first frame of a record snaps ponta and coluna to their targets; later frames ease
        // them with 0.3 s and 0.5 s time constants.
        e.ponta = e.temNoite && v.formatoVisto
                ? e.ponta + (pontaAlvo - e.ponta) * (1.0f - (float) Math.exp(-dt / 0.3f))
                : pontaAlvo;
        float colunaAlvo = "coluna".equals(formato) ? 1.0f : 0.0f;
        e.coluna = v.formatoVisto
                ? e.coluna + (colunaAlvo - e.coluna) * (1.0f - (float) Math.exp(-dt / 0.5f))
                : colunaAlvo;
        v.formatoVisto = true;

        // Each axis takes the difference between the current coordinate and the
        // f_19854_/f_19855_/f_19856_ field, times 20, and eases toward it with a 0.25 s time
        // constant. rastroDe reads the result as blocks per second.
        float sv = 1.0f - (float) Math.exp(-dt / 0.25f);
        e.velocidade[0] += ((float) (jogador.m_20185_() - jogador.f_19854_) * 20.0f - e.velocidade[0]) * sv;
        e.velocidade[1] += ((float) (jogador.m_20186_() - jogador.f_19855_) * 20.0f - e.velocidade[1]) * sv;
        e.velocidade[2] += ((float) (jogador.m_20189_() - jogador.f_19856_) * 20.0f - e.velocidade[2]) * sv;

        return e;
    }

    /**
     * Carga da aura em 0..1: quanto a intensidade passa de 1, saturando em 1.35.
     */
    static float cargaDe(float i) {
        // Example: i 1.175 gives 0.5; i of 1 or less gives 0.
        return Math.max(0.0f, Math.min(1.0f, (i - 1.0f) / 0.35f));
    }

    private static float suaveDe(float a, float b, float x) {
        // Hermite smoothstep: 0 at or below a, 1 at or above b, and 0.5 midway. a must differ from
        // b.
        float k = Math.max(0.0f, Math.min(1.0f, (x - a) / (b - a)));
        return k * k * (3.0f - 2.0f * k);
    }

    // Peso do rastro pela velocidade em blocos por segundo: sobe suave de 2 a 10, ate 0.85.
    static float rastroDe(float vel) {
        // Example: 6 blocks/s is halfway through the 2..10 range, so smoothstep gives 0.5 and the
        // weight is 0.425.
        return 0.85f * suaveDe(2.0f, 10.0f, vel);
    }

    static float[] forma(float ponta) {
        return forma(ponta, new float[4]);
    }

    static float[] forma(float ponta, float[] out) {
        // Layout is [ponta, 0.28+0.22p, 0.5-0.25p, 1.25-0.25p]. Ponta 0 gives (0, 0.28, 0.5, 1.25)
        // and ponta 1 gives (1, 0.5, 0.25, 1.0). This overload fills the caller's array of at
        // least four slots and allocates nothing.
        out[0] = ponta;
        out[1] = 0.28f + 0.22f * ponta;
        out[2] = 0.5f - 0.25f * ponta;
        out[3] = 1.25f - 0.25f * ponta;
        return out;
    }

    /** Opacidade da troca de paleta: cai a zero no meio e volta, so quando uma paleta e divina e a outra nao. */
    static float opacidadeDaTroca(AuraSilhuetaPaleta de, AuraSilhuetaPaleta para, float k) {
        if (de == null || para == null || de.ehDivina() == para.ehDivina() || k >= 1.0f) {
            return 1.0f;
        }
        // Linear dip on the already smoothed k: 0.25 gives 0.5, 0.5 gives 0, and 0.75 gives 0.5.
        return k < 0.5f ? 1.0f - 2.0f * k : 2.0f * k - 1.0f;
    }

    /**
     * Forma da aura divina: ponta, coluna (a maior entre a pedida e a que vem da carga), respiracao
     * (pela metade com movimento reduzido) e opacidade limitada a 0..1.
     */
    static float[] formaDivina(float ponta, float coluna, float intensidade,
                               float colunaDaCarga, float respira, boolean reduzido, float opacidade) {
        return formaDivina(ponta, coluna, intensidade, colunaDaCarga, respira, reduzido, opacidade, new float[4]);
    }

    static float[] formaDivina(float ponta, float coluna, float intensidade,
                               float colunaDaCarga, float respira, boolean reduzido, float opacidade, float[] out) {
        out[0] = ponta;
        // Example: coluna 0.2, colunaDaCarga 0.8 and intensidade 1.35 give a load of 1, so the
        // column is max(0.2, 0.8) = 0.8.
        out[1] = Math.max(coluna, colunaDaCarga * cargaDe(intensidade));
        out[2] = reduzido ? 0.5f * respira : respira;
        out[3] = Math.max(0.0f, Math.min(1.0f, opacidade));
        return out;
    }

    /**
     * Copia o traco; com movimento reduzido limita a cadencia a 6, fixa o terceiro valor em 1 e
     * atenua o quarto.
     */
    static float[] cadencia(float[] traco, boolean reduzido) {
        return cadencia(traco, reduzido, new float[4]);
    }

    static float[] cadencia(float[] traco, boolean reduzido, float[] c) {
        // Every slot is copied before the reduced-motion changes, so passing traco itself as c
        // gives the same result.
        c[0] = traco[0];
        c[1] = traco[1];
        c[2] = traco[2];
        c[3] = traco[3];
        if (reduzido) {
            c[0] = Math.min(c[0], 6.0f);
            c[2] = 1.0f;
            c[3] *= 0.6f;
        }
        return c;
    }

    // Taxa do fluxo: cresce com a carga e com o rastro; movimento reduzido a multiplica por 0.6.
    static float fatorFluxo(float i, boolean reduzido, float rastro) {
        // Example: i 1.35 and rastro 0.85 without reduced motion give 1.6 * 1.68 = 2.688.
        return (1.0f + 0.6f * cargaDe(i))
                * (1.0f + 0.8f * rastro)
                * (reduzido ? 0.6f : 1.0f);
    }

    static float presencaDe(float i) {
        // One minus smoothstep from 0.4 to 0.95: i of 0.4 or less gives 1, 0.95 or more gives 0,
        // and 0.675 gives 0.5.
        float k = Math.max(0.0f, Math.min(1.0f, (i - 0.4f) / 0.55f));
        return 1.0f - k * k * (3.0f - 2.0f * k);
    }

    /**
     * Atualiza a direcao da aura (unitaria e suavizada), o rastro, o estiramento, o cometa e os
     * relogios de fluxo e desenho.
     *
     * @param eixo eixo opcional que puxa a direcao com o rastro, ou null.
     */
    static void atualizarFluxo(Estado e, @Nullable float[] eixo, boolean reduzido) {
        // Com movimento reduzido a velocidade conta como zero.
        float vx = reduzido ? 0.0f : e.velocidade[0];
        float vy = reduzido ? 0.0f : e.velocidade[1];
        float vz = reduzido ? 0.0f : e.velocidade[2];
        float sp = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);

        // Com a velocidade a direcao passa da vertical para -vel, deixando o rastro para tras.
        float k = rastroDe(sp);
        // Example: 6 blocks/s straight along +x gives k 0.425, so d = (-0.425, 0.575, 0) before
        // normalizing.
        float dx = 0.0f, dy = 1.0f, dz = 0.0f;
        if (k > 0.0f && sp > 1.0e-4f) {
            dx += (-vx / sp - dx) * k;
            dy += (-vy / sp - dy) * k;
            dz += (-vz / sp - dz) * k;
        }
        if (k > 0.0f && eixo != null) {
            // Puxa um pouco para -eixo, menos quanto mais vertical for o eixo.
            float b = 0.35f * k * (1.0f - Math.abs(eixo[1]));
            dx += (-eixo[0] - dx) * b;
            dy += (-eixo[1] - dy) * b;
            dz += (-eixo[2] - dz) * b;
        }
        float l = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (l < 0.25f) {
            // Direcao degenerada: cai no -vel, e na vertical se a velocidade tambem e zero.
            dx = -vx / Math.max(sp, 1.0e-4f);
            dy = -vy / Math.max(sp, 1.0e-4f);
            dz = -vz / Math.max(sp, 1.0e-4f);
            l = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (l < 1.0e-5f) { dx = 0.0f; dy = 1.0f; dz = 0.0f; l = 1.0f; }
        }
        dx /= l; dy /= l; dz /= l;
        // Gira suave; na primeira amostra assume a direcao de uma vez.
        float a = e.temDir ? 1.0f - (float) Math.exp(-Math.min(e.dt, 0.25f) / 0.3f) : 1.0f;
        e.dir[0] += (dx - e.dir[0]) * a;
        e.dir[1] += (dy - e.dir[1]) * a;
        e.dir[2] += (dz - e.dir[2]) * a;
        // Evita normalizar uma direcao quase nula.
        if (Math.sqrt(e.dir[0]*e.dir[0] + e.dir[1]*e.dir[1] + e.dir[2]*e.dir[2]) < 0.2) e.dir[0] += 0.05f;
        float n = (float) Math.sqrt(e.dir[0] * e.dir[0] + e.dir[1] * e.dir[1] + e.dir[2] * e.dir[2]);
        e.dir[0] /= n; e.dir[1] /= n; e.dir[2] /= n;

        // rastro and vel use the same factor a as dir, so they also snap on the first sample.
        e.rastro += (k - e.rastro) * a;
        e.vel += (sp - e.vel) * a;
        // Estica com o rastro e com a velocidade alta.
        e.estica = 1.0f + 0.6f * e.rastro + 0.5f * suaveDe(10.0f, 24.0f, e.vel);
        e.temDir = true;
        // Leva a base junto com o giro da direcao.
        AuraSilhuetaCometa.transportarBase(e.base1, e.temBase, e.dir);
        e.temBase = true;
        // O peso do cometa segue o rastro, suavizado.
        float alvoK = AuraSilhuetaCometa.pesoCometa(e.rastro);
        e.cometa = e.temCometa ? AuraSilhuetaCometa.suavizar(e.cometa, alvoK, Math.min(e.dt, 0.25f)) : alvoK;
        e.temCometa = true;

        // O fluxo avanca pela taxa do quadro; a divina usa a taxa propria da paleta.
        boolean divina = e.paleta != null && e.paleta.ehDivina() && e.paleta.divina != null;
        float avancoFluxo = e.dt * (divina
                ? (float) AuraSilhuetaTransicao.taxaFluxoDivina(
                        e.paleta.divina.bandas[0], e.paleta.divina.luz[0], e.intensidade, reduzido, e.rastro)
                : fatorFluxo(e.intensidade, reduzido, e.rastro));
        e.fluxo += avancoFluxo;
        // Cadencia do traco na divina, limitada a 6 com movimento reduzido.
        double cadencia = divina ? e.paleta.divina.traco[0] : 1.0;
        // Fases fundidas fora da divina, com movimento reduzido ou com traco[2] acima de 0.5.
        boolean fundidos = !divina || reduzido || e.paleta.divina.traco[2] > 0.5f;
        e.faseCometa.passo(avancoFluxo, e.cometa, divina,
                reduzido ? Math.min(cadencia, 6.0) : cadencia, fundidos);
        // O desenho da divina anda em ritmo proprio (taxaDesenho) e da a volta a cada 1200 s.
        if (divina) {
            e.desenho -= e.dt * (float) (1.0 - AuraSilhuetaTransicao.taxaDesenho(e.intensidade));
            if (e.desenho < -1200.0f) {
                e.desenho += 1200.0f;
            }
        }
        // Subtracts 3600 once per call, which keeps the float precise over long sessions.
        if (e.fluxo > 3600.0f) {
            e.fluxo -= 3600.0f;
        }
    }

    /**
     * Tracks the camera's angle around the player in the XZ plane as one continuous value, which
     * must be called once per frame on the same Estado. atan2 jumps at ±pi, so each change is
     * reduced to -pi..pi and accumulated. Example: last 3.1, now -3.1 gives d -6.2;
     * round(-6.2/6.283) is -1, so d becomes 0.083.
     */
    static float vista(Estado e, double camX, double camZ, double x, double z) {
        float v = (float) Math.atan2(camX - x, camZ - z);
        if (!e.temVista) {
            e.vistaCont = v;
        } else {
            double d = v - e.vistaUlt;
            d -= Math.round(d / (2.0 * Math.PI)) * 2.0 * Math.PI;
            e.vistaCont += d;
        }
        e.vistaUlt = v;
        e.temVista = true;
        // Folding with IEEEremainder shifts the value by whole turns of 2pi only, so the angle it
        // stands for is unchanged.
        if (Math.abs(e.vistaCont) > 1.0e3) {
            e.vistaCont = Math.IEEEremainder(e.vistaCont, 2.0 * Math.PI);
        }
        return (float) e.vistaCont;
    }

    /**
     * Drops the aura and body-light records for one player. The next estado starts fresh, with no
     * easing and tempo at zero.
     */
    public static void esquecer(int id) {
        VIVOS.remove(id);
        AuraSilhuetaCorpoLuz.esquecer(id);
    }

    /**
     * Clears every player's records and the frame state in AuraSilhuetaQuadro.
     */
    public static void limpar() {
        VIVOS.clear();
        AuraSilhuetaCorpoLuz.limpar();
        AuraSilhuetaQuadro.limpar();
    }

    @Nullable
    private static Alvo alvo(Player jogador, float partial) {
        AuraSilhuetaPedido p = AuraSilhuetaApi.ativo(jogador.m_19879_());
        if (p != null) {
            // A request colour of zero or more is packed RGB; a negative value means the form's
            // colour is used.
            float[] cor = p.cor >= 0 ? corDoPedido(p.cor) : AuraSilhuetaFormas.corDaForma(jogador);
            AuraSilhuetaPaleta pp = AuraSilhuetaPaletas.resolver(p.paleta, cor);
            if (pp.ehDivina() && !AuraSilhuetaShaders.divinaPronta()) {
                return null;
            }
            return alvoDe(jogador.m_19879_(), p.paleta, pp, p.intensidade, p.contorno, p.aro,
                    p.calor, p.faiscas, p.substituiAuraClassica, p.brilhoCorpo, p.formato);
        }

        AuraSilhuetaFormas.Config c = AuraSilhuetaFormas.daForma(jogador);
        if (c == null) {
            return alvoCosmetico(jogador, partial);
        }
        StatsData statsData = StatsProvider.get(StatsCapability.INSTANCE, jogador).orElse(null);
        if (statsData == null) {
            return null;
        }
        boolean carregando = statsData.getStatus().isChargingKi()
                || statsData.getStatus().isActionCharging();
        boolean ligada = statsData.getStatus().isAuraActive()
                || statsData.getStatus().isPermanentAura()
                || statsData.getStatus().isChargingKi()
                || TransformationCamera.finishingAura(jogador)
                || ChampionsCinematicClientState.auraBoost(jogador, partial) > 0.001f;
        // Example: form intensity 1.0 while charging gives 1.35, which cargaDe maps to a full load
        // of 1. With the aura off, a form marked sempre with aura presence uses intensidadeParado;
        // otherwise the result is 0 and no target is made.
        float i = ligada ? c.intensidade() * (carregando ? 1.35f : 1.0f)
                : c.sempre() && statsData.getStatus().isAuraPresence()
                ? c.intensidadeParado() : 0.0f;
        if (i <= 0.001f) {
            return null;
        }
        float[] cor = c.cor() != null ? c.cor() : AuraSilhuetaFormas.corDaForma(jogador);
        // When ajustes exist, they choose the palette id to resolve and, only for divine palettes,
        // modify the resolved palette. The Alvo still records c.paleta() as its id.
        AuraSilhuetaPaleta pf = AuraSilhuetaPaletas.resolver(
                c.ajustes() != null ? c.ajustes().paleta(c.paleta(), cor) : c.paleta(), cor);
        if (pf.ehDivina()) {
            if (!AuraSilhuetaShaders.divinaPronta()) {
                return null;
            }
            pf = c.ajustes() != null ? c.ajustes().aplicar(pf) : pf;
        }
        return alvoDe(jogador.m_19879_(), c.paleta(), pf,
                i, c.contorno(), c.aro(), c.calor(), c.faiscas(), c.substitui(),
                c.brilhoCorpo(), c.formato() != null
                        ? AuraSilhuetaPaleta.normalizarFormato(c.formato(), null) : null);
    }

    @Nullable
    private static Alvo alvoCosmetico(Player jogador, float partial) {
        StatsData statsData = StatsProvider.get(StatsCapability.INSTANCE, jogador).orElse(null);
        if (statsData == null) {
            return null;
        }
        Status st = statsData.getStatus();
        if (!st.isAuraActive() && !st.isPermanentAura()) {
            return null;
        }
        if (ChampionsCinematicClientState.auraBoost(jogador, partial) > 0.001f
                || TransformationCamera.finishingAura(jogador)
                || TransformacaoClient.inScene(jogador)
                || TravessiaClient.auraBoost(jogador, partial) > 0.001f) {
            return null;
        }
        AuraSilhuetaCosmetica.Aura cos = AuraSilhuetaCosmetica.de(jogador);
        if (cos == null || cos.estilo() != AuraSilhuetaCosmetica.Estilo.SILHUETA) {
            return null;
        }
        AuraSilhuetaPaleta pc = AuraSilhuetaPaletas.resolver(cos.paleta(),
                AuraSilhuetaFormas.corDaForma(jogador));
        if (pc.ehDivina() && !AuraSilhuetaShaders.divinaPronta()) {
            return null;
        }
        float i = cos.intensidade() * (st.isActionCharging() || st.isChargingKi() ? 1.35f : 1.0f);
        return alvoDe(jogador.m_19879_(), cos.paleta(), pc,
                i, true, true, true, true, true, 0.0f, cos.formato());
    }

    private static Alvo alvoDe(int id, String paletaId, AuraSilhuetaPaleta paleta, float intensidade,
                               boolean contorno, boolean aro, boolean calor, boolean faiscas,
                               boolean substitui, float brilhoCorpo, @Nullable String formato) {
        Vivo v = VIVOS.get(id);
        Alvo u = v != null ? v.ultimo : null;
        if (u != null && u.paleta == paleta && Objects.equals(u.paletaId, paletaId)
                && Float.compare(u.intensidade, intensidade) == 0
                && u.contorno == contorno && u.aro == aro && u.calor == calor
                && u.faiscas == faiscas && u.substitui == substitui
                && Float.compare(u.brilhoCorpo, brilhoCorpo) == 0
                && Objects.equals(u.formato, formato)) {
            return u;
        }
        return new Alvo(paletaId, paleta, intensidade, contorno, aro, calor, faiscas, substitui,
                brilhoCorpo, formato);
    }

    /**
     * Eight-slot round-robin cache from packed RGB to float colour, guarded by the lock on
     * COR_PEDIDO. A hit returns the cached array itself, so callers must not modify it.
     */
    private static final int[] COR_PEDIDO_RGB = new int[8];
    private static final float[][] COR_PEDIDO = new float[8][];
    private static int proximaCorPedido;

    static float[] corDoPedido(int rgb) {
        synchronized (COR_PEDIDO) {
            for (int i = 0; i < COR_PEDIDO.length; i++) {
                if (COR_PEDIDO[i] != null && COR_PEDIDO_RGB[i] == rgb) {
                    return COR_PEDIDO[i];
                }
            }
            // Example: 0xFF8000 gives (1.0, 0.502, 0.0). A ninth distinct colour overwrites the
            // oldest slot.
            float[] c = {(rgb >> 16 & 0xFF) / 255.0f, (rgb >> 8 & 0xFF) / 255.0f,
                    (rgb & 0xFF) / 255.0f};
            COR_PEDIDO[proximaCorPedido] = c;
            COR_PEDIDO_RGB[proximaCorPedido] = rgb;
            proximaCorPedido = (proximaCorPedido + 1) % COR_PEDIDO.length;
            return c;
        }
    }

    static float surto(float t) {
        // The period is 3.2 s. A quarter sine rises from 0 to 1 over the first 19% (0.608 s), and
        // a quarter cosine falls back to 0 by ciclo 0.56. After that the cosine is negative, so
        // the clamp holds 0.
        float ciclo = (t % 3.2f) / 3.2f;
        if (ciclo < 0.19f) {
            return (float) Math.sin((ciclo / 0.19f) * Math.PI / 2.0);
        }
        return Math.max(0.0f, (float) Math.cos(((ciclo - 0.19f) / 0.37f) * Math.PI / 2.0));
    }

    /**
     * Unclamped smoothstep; callers pass k already within 0..1.
     */
    private static float suave(float k) {
        return k * k * (3.0f - 2.0f * k);
    }

    static boolean primeiraPessoaLocal(Player jogador) {
        Minecraft mc = Minecraft.m_91087_();
        // Compares by reference with the client's f_91074_.
        return jogador == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_();
    }

    /**
     * Easing memory for one player. inicioNs anchors tempo, ultimoNs gives each frame's dt, and
     * suave is the two-slot buffer for AuraSilhuetaTransicao.suavizar. de, para and k describe the
     * palette blend, where k at 1 means no blend is running. ultimo is the last target and drives
     * the fade-out.
     */
    private static final class Vivo {
        final Estado estado = new Estado();
        final long inicioNs = System.nanoTime();
        long ultimoNs = System.nanoTime();
        float intensidade;
        float brilho;
        final double[] suave = new double[2];
        String paraId;
        AuraSilhuetaPaleta de;
        AuraSilhuetaPaleta para;
        float k = 1.0f;
        Alvo ultimo;
        // Antes do primeiro quadro ponta e coluna entram direto, sem suavizar.
        boolean formatoVisto;
        String formatoLog;
    }

    private record Alvo(String paletaId, AuraSilhuetaPaleta paleta, float intensidade,
                        boolean contorno, boolean aro, boolean calor, boolean faiscas,
                        boolean substitui, float brilhoCorpo, @Nullable String formato) {
    }

    /**
     * Mutable frame state read by render code. estadoDaAura, atualizarFluxo and vista fill it in;
     * the tem* flags mark whether a value has been sampled, so the first sample snaps instead of
     * easing.
     */
    public static final class Estado {
        public AuraSilhuetaPaleta paleta;
        public float intensidade;
        public boolean contorno;
        public boolean aro;
        public boolean calor;
        public boolean faiscas;
        public boolean substitui;
        public boolean alvoAtivo;
        public float brilhoCorpo;
        public float tempo;
        public float surto;
        public float pulso;
        public float semente;
        public final float[] velocidade = new float[3];
        /**
         * Unit direction that starts vertical; atualizarFluxo renormalizes it every frame.
         */
        public final float[] dir = {0.0f, 1.0f, 0.0f};
        public float rastro;
        public float vel;
        public float estica = 1.0f;
        public float fluxo;
        /** Fase do cometa (ver AuraSilhuetaFaseCometa). */
        public final AuraSilhuetaFaseCometa faseCometa = new AuraSilhuetaFaseCometa();
        public float desenho;
        /**
         * Starts fully dark at 1 until the first light reading.
         */
        public float noite = 1.0f;
        public float ponta;
        public float dt;
        public float coluna;

        public float opacidade = 1.0f;

        public AuraSilhuetaTransicao transicao;
        public float chao;
        // Base levada junto com o giro de dir.
        public final float[] base1 = {1.0f, 0.0f, 0.0f};
        boolean temBase;
        public float cometa;
        boolean temCometa;

        boolean temDir;

        boolean temNoite;

        boolean temVista;

        float vistaUlt;

        /**
         * Kept as a double so small per-frame angle changes add up without rounding away.
         */
        double vistaCont;

        public float luz;
        public float luzTinta = 1.0f;
        public float luzBrilho = 1.0f;

        public float luzFrente = -1.0f;
        public float luzTempo;
        public float luzDentro = 1.0f;
        public float luzFrenteBracos = -2.0f;
        public final float[] luzCores = new float[12];
    }
}
