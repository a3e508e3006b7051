package com.dragonminez.champions.linhagem.client.momentos.corpo;

import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationProcessor;
import software.bernie.geckolib.core.state.BoneSnapshot;

/**
 * Motor dos clipes de corpo: camada aplicada por cima da pose do GeckoLib, reescrevendo osso a osso
 * rotação, posição e escala. Cada clipe tem duas partes: SOBREPOR (puxa o osso para repouso + curva do
 * clipe, com peso) e ADITIVO (soma rot/pos/escala em cima do que já está). Vários toques somam por osso.
 *
 * Estado por corpo (id da entidade); ossos que deixam de ser tocados voltam ao valor "de fora".
 */
public final class LinhagemClipes {

    /**
     * Um toque em execução. O tempo local corre livre ({@code agora - inicio}) ou é fixado via
     * {@link #fixar}; depois de soltar, o peso cai de 1 a 0 em {@code fade}.
     */
    public static final class Toque {
        final LinhagemCorpoDados.Clipe c;
        final float inicio, amp;
        final boolean auto;
        float soltaEm = Float.NaN;  // NaN = vivo; senão, instante da soltura
        float fade = 3f;
        float manual = Float.NaN;
        Toque(LinhagemCorpoDados.Clipe c, float inicio, float amp, boolean auto) {
            this.c = c; this.inicio = inicio; this.amp = amp; this.auto = auto;
        }
        float local(float agora) { return !Float.isNaN(manual) ? manual : agora - inicio; }
        /** Peso de soltura: 1 enquanto vivo, cai até 0 em 'fade' depois de soltar. */
        float peso(float agora) {
            // Example: fade 3, 1.5 ticks after release gives weight 0.5. The 0.001 floor avoids
            // dividing by zero.
            return Float.isNaN(soltaEm) ? 1f : LinhagemCorpoDados.clamp01(1f - (agora - soltaEm) / Math.max(0.001f, fade));
        }
        public boolean acabou(float agora) {
            float l = local(agora);
            // A live toque without 'auto' never ends on its own; past its duration it holds the
            // final pose until released.
            return (!Float.isNaN(soltaEm) && (peso(agora) <= 0f || l >= c.dur())) || (auto && l >= c.dur());
        }
        public void soltar(float agora, float fade) {
            // A second release is ignored, keeping the first instant and fade.
            if (!Float.isNaN(soltaEm)) return;
            soltaEm = agora;
            // If the clip is already past its duration, the weight drops to zero almost at once
            // instead of fading over the last pose.
            this.fade = (local(agora) >= c.dur()) ? 0.001f : fade;
        }
        /** Fixa o tempo local manualmente, ignorando o relógio. */
        public void fixar(float t) { manual = t; }
    }

    /** Último valor escrito no osso e o valor "de fora" (base) que havia antes da escrita. */
    private static final class Escrito { final float[] valor = new float[9]; final float[] base = new float[9]; }

    private static final class Estado {
        final List<Toque> toques = new ArrayList<>();
        /** Ossos tocados no último aplicar, com o valor escrito. */
        final Map<String, Escrito> escritos = new HashMap<>();
        /** Instante em que o FightAnimator passou a ser dono da pose; NaN enquanto não é. */
        float cedeDesde = Float.NaN;
    }

    /**
     * Acesso aos ossos por NOME, separado do GeckoLib, para aplicar() rodar igual contra o processador
     * real e nos testes.
     */
    interface Ossos {
        /** rot+pos+escala ATUAIS [rx,ry,rz, px,py,pz, sx,sy,sz] (rot em RADIANOS), ou null se o osso não existe. */
        float[] ler(String nome);
        /** Pose inicial do osso (snapshot: rot, offset, escala), zeros se não houver. */
        float[] repouso(String nome);
        void escrever(String nome, float[] v);
    }

    private static final Map<Integer, Estado> CORPOS = new HashMap<>();

    private LinhagemClipes() {}

    /** Inicia um clipe. 'esquerdo' escolhe a variante _e, se houver. 'auto' = encerra sozinho ao fim da duração. null se o clipe não existe. */
    public static Toque tocar(int entityId, String id, boolean esquerdo, float amp, boolean auto, float agora) {
        Map<String, LinhagemCorpoDados.Clipe> cl = LinhagemCorpoDados.get().clipes();
        // Without an _e variant the left side falls back to the normal clip.
        LinhagemCorpoDados.Clipe c = esquerdo && cl.containsKey(id + "_e") ? cl.get(id + "_e") : cl.get(id);
        if (c == null) return null;
        Toque t = new Toque(c, agora, amp, auto);
        // Several toques on the same body add up; each one is kept until it ends.
        CORPOS.computeIfAbsent(entityId, k -> new Estado()).toques.add(t);
        return t;
    }

    /** Tempo atual do relógio de luta. */
    public static float agora() {
        return FightClock.now();
    }

    /**
     * Aplica os toques ativos da entidade aos ossos do processador.
     */
    public static void aplicar(Entity e, AnimationProcessor<?> proc, float partialTick) {
        // Nothing to do unless some body has toques or leftover writes; this is the common case
        // and returns before touching the clock.
        if (e == null || proc == null || CORPOS.isEmpty()) return;
        Estado st = CORPOS.get(e.m_19879_());
        if (st == null) return;

        // tick do relógio de luta com a fração do frame
        float agora = FightClock.tick() + partialTick;

        // enquanto o FightAnimator é dono da pose, os clipes cedem: o peso cai a zero em 3 ticks
        // a partir do instante em que ele assumiu
        float cede = 1f;
        if (FightAnimator.ownsPose(e)) {
            // The instant is kept only on the first frame of ownership; clearing it when ownership
            // ends makes the next takeover fade again from 1.
            if (Float.isNaN(st.cedeDesde)) st.cedeDesde = agora;
            // Example: 1.5 ticks after the FightAnimator takes over, cede = 1 - 1.5/3 = 0.5; from
            // 3 ticks on it stays at 0.
            cede = LinhagemCorpoDados.clamp01(1f - (agora - st.cedeDesde) / 3f);
        } else {
            st.cedeDesde = Float.NaN;
        }

        aplicar(st, new Ossos() {
            public float[] ler(String nome) {
                CoreGeoBone b = proc.getBone(nome);
                return b == null ? null : new float[] {
                    b.getRotX(), b.getRotY(), b.getRotZ(),
                    b.getPosX(), b.getPosY(), b.getPosZ(),
                    b.getScaleX(), b.getScaleY(), b.getScaleZ() };
            }
            public float[] repouso(String nome) {
                CoreGeoBone b = proc.getBone(nome);
                BoneSnapshot s = b == null ? null : b.getInitialSnapshot();
                // Without a snapshot the rest pose is all zeros; only indices 0..5 are read from
                // it below, so the zero scale is never used.
                return s == null ? new float[9] : new float[] {
                    s.getRotX(), s.getRotY(), s.getRotZ(),
                    s.getOffsetX(), s.getOffsetY(), s.getOffsetZ(),
                    s.getScaleX(), s.getScaleY(), s.getScaleZ() };
            }
            public void escrever(String nome, float[] v) {
                CoreGeoBone b = proc.getBone(nome);
                if (b == null) return;
                b.setRotX(v[0]); b.setRotY(v[1]); b.setRotZ(v[2]);
                b.setPosX(v[3]); b.setPosY(v[4]); b.setPosZ(v[5]);
                b.setScaleX(v[6]); b.setScaleY(v[7]); b.setScaleZ(v[8]);
            }
        }, agora, cede);

        // Drop the state once nothing is playing and every written bone has been restored, so
        // later frames return early.
        if (st.toques.isEmpty() && st.escritos.isEmpty()) CORPOS.remove(e.m_19879_());
    }

    /** Núcleo testável: SOBREPOR primeiro, ADITIVO depois (empilha em cima). */
    static void aplicar(Estado st, Ossos ossos, float agora, float cede) {
        Map<String, float[]> cur = new HashMap<>();
        Map<String, float[]> base = new HashMap<>();
        Set<String> tocados = new HashSet<>();
        Function<String, float[]> pegar = nome -> cur.computeIfAbsent(nome, k -> {
            float[] v = ossos.ler(k);
            if (v == null) { st.escritos.remove(k); return null; } // osso inexistente: descarta o escrito
            // se o osso ainda tem o que a gente escreveu, volta à base "de fora"
            Escrito w = st.escritos.get(k);
            // If the bone still holds exactly what was written last frame, nothing outside changed
            // it, so the saved outside value is used again. If anything differs, the new value
            // becomes the base.
            if (w != null && java.util.Arrays.equals(v, w.valor)) System.arraycopy(w.base, 0, v, 0, 9);
            base.put(k, v.clone());
            return v;
        });
        // Bones written last frame are loaded even if no toque touches them now, so the final loop
        // writes their base back.
        for (String k : new ArrayList<>(st.escritos.keySet())) pegar.apply(k); // ossos já escritos entram sempre, para voltarem à base

        // SOBREPOR: puxa o osso para repouso + curva do clipe, com peso = curva de peso × soltura × cede.
        for (Toque t : st.toques) {
            LinhagemCorpoDados.Clipe c = t.c;
            float lt = t.local(agora);
            // Example: weight curve 0.8, release 0.5, cede 1 gives w = 0.4. Later toques in the
            // list blend over earlier ones, so the last one added wins at full weight.
            float w = (c.peso() != null ? amostra1(c.peso(), lt, c.dur()) : 1f) * t.peso(agora) * cede;
            if (c.sobrepor().isEmpty() || w <= 0f) continue;
            for (Map.Entry<String, LinhagemCorpoDados.Canais> e : c.sobrepor().entrySet()) {
                float[] v = pegar.apply(e.getKey());
                if (v == null) continue;
                tocados.add(e.getKey());
                float[] rep = ossos.repouso(e.getKey());
                LinhagemCorpoDados.Canais ch = e.getValue();
                if (ch.r() != null) {
                    float[] s = amostra3(ch.r(), lt, c.dur());
                    // Linear blend toward rest plus the curve in degrees. Example: v=0, rest 0,
                    // curve 90°, w=0.5 gives v=π/4. SOBREPOR never changes scale.
                    for (int i = 0; i < 3; i++) v[i] += (rep[i] + s[i] * (float) (Math.PI / 180) - v[i]) * w;
                }
                if (ch.p() != null) {
                    float[] s = amostra3(ch.p(), lt, c.dur()); // x entra com sinal invertido
                    v[3] += (rep[3] - s[0] - v[3]) * w;
                    v[4] += (rep[4] + s[1] - v[4]) * w;
                    v[5] += (rep[5] + s[2] - v[5]) * w;
                }
            }
        }

        // ADITIVO: soma sobre o resultado; k = soltura × amp × cede.
        for (Toque t : st.toques) {
            LinhagemCorpoDados.Clipe c = t.c;
            float lt = t.local(agora);
            // Unlike SOBREPOR, the clip's weight curve does not apply here; amp 0 or a finished
            // fade skips the clip.
            float k = t.peso(agora) * t.amp * cede;
            if (k == 0f) continue;
            for (Map.Entry<String, LinhagemCorpoDados.Canais> e : c.aditivo().entrySet()) {
                float[] v = pegar.apply(e.getKey());
                if (v == null) continue;
                tocados.add(e.getKey());
                LinhagemCorpoDados.Canais ch = e.getValue();
                if (ch.r() != null) {
                    float[] s = amostra3(ch.r(), lt, c.dur()); // graus → rad, soma na rot
                    for (int i = 0; i < 3; i++) v[i] += s[i] * (float) (Math.PI / 180) * k;
                }
                if (ch.p() != null) {
                    float[] s = amostra3(ch.p(), lt, c.dur()); // x entra com sinal invertido
                    v[3] -= s[0] * k;
                    v[4] += s[1] * k;
                    v[5] += s[2] * k;
                }
                if (ch.s() != null) {
                    float[] s = amostra3(ch.s(), lt, c.dur()); // escala multiplicada por 1+(s-1)*k
                    // Example: s=1.5, k=0.5 multiplies by 1.25; k=0 leaves the scale unchanged.
                    for (int i = 0; i < 3; i++) v[6 + i] *= 1f + (s[i] - 1f) * k;
                }
            }
        }

        // Every loaded bone is written, including untouched ones that were already reset to their
        // base.
        for (Map.Entry<String, float[]> e : cur.entrySet()) {
            ossos.escrever(e.getKey(), e.getValue());
            // Only bones touched this frame keep a record; the others were just restored and are
            // forgotten.
            if (tocados.contains(e.getKey())) {
                Escrito w = st.escritos.computeIfAbsent(e.getKey(), k -> new Escrito());
                System.arraycopy(e.getValue(), 0, w.valor, 0, 9);
                System.arraycopy(base.get(e.getKey()), 0, w.base, 0, 9);
            } else {
                st.escritos.remove(e.getKey());
            }
        }
        // Finished toques are removed only after this frame has applied them, so their last pose
        // is still drawn once.
        st.toques.removeIf(t -> t.acabou(agora));
    }

    /** Amostra interpolada de um canal de 3 valores por passo [x0,y0,z0, x1,y1,z1, ...] no tempo local. */
    public static float[] amostra3(float[] arr, float t, float dur) {
        float passo = LinhagemCorpoDados.get().passo();
        int n = arr.length / 3;
        // Time is clamped to [0, dur], so a toque held past its duration keeps the last pose.
        // 'passo' is the time between two samples.
        float x = Mth.m_14036_(t, 0f, dur) / passo;
        // i is capped at n-2 so that i+1 is always a valid sample. Example: passo 2, t=3 gives
        // x=1.5, i=1, f=0.5.
        int i = Math.max(0, Math.min(n - 2, (int) Math.floor(x)));
        float f = Math.min(1f, x - i);
        float[] o = new float[3];
        for (int k = 0; k < 3; k++)
            o[k] = n < 2 ? arr[k] : arr[i * 3 + k] + (arr[(i + 1) * 3 + k] - arr[i * 3 + k]) * f;
        return o;
    }

    /** Amostra interpolada de um canal de um valor por passo [v0, v1, ...] no tempo local. */
    public static float amostra1(float[] arr, float t, float dur) {
        float x = Mth.m_14036_(t, 0f, dur) / LinhagemCorpoDados.get().passo();
        int i = Math.max(0, Math.min(arr.length - 2, (int) Math.floor(x)));
        float f = Math.min(1f, x - i);
        // Same interpolation with one value per sample; an empty array is not allowed.
        return arr.length < 2 ? arr[0] : arr[i] + (arr[i + 1] - arr[i]) * f;
    }

    /** Esquece o estado do corpo dessa entidade. */
    public static void esquecer(int entityId) {
        CORPOS.remove(entityId);
    }

    public static void limpar() {
        CORPOS.clear();
    }

    // ===== testes =====
    static Object estadoDeTeste(List<Toque> toques) {
        Estado s = new Estado();
        s.toques.addAll(toques);
        return s;
    }

    static void aplicarTeste(Object estado, Ossos ossos, float agora) {
        // Tests run with cede 1, as if no FightAnimator owned the pose.
        aplicar((Estado) estado, ossos, agora, 1f);
    }

    static Toque toqueDeTeste(LinhagemCorpoDados.Clipe c, float inicio, float amp) {
        // Test toques are never auto: they end only after soltar.
        return new Toque(c, inicio, amp, false);
    }
}
