package com.dragonminez.champions.desafios.tematicas.rift.cliente;

import com.dragonminez.champions.desafios.cliente.DsCliente;
import com.dragonminez.champions.desafios.cliente.DsEstado;
import com.dragonminez.champions.desafios.comum.DsCue;
import com.dragonminez.champions.desafios.visual.fx.DsJsonCue;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Estado do cliente da Rift (A4): o "quadro atual" montado a partir dos Cues temáticos que
 * vêm do servidor. Nada aqui toca GL.
 *
 * <p>Identificadores tratados:
 * gomah/gomah_cresce/gomah_olho/chama/chama_ev/esfera/destroco/fim. O detalhe de cada Cue
 * vem achatado na {@code extra}. Efeitos pontuais viram lista curta consumida por tempo.
 */
@OnlyIn(Dist.CLIENT)
public final class RiftClienteEstado {

    private RiftClienteEstado() {}

    /** Estado do Gomah por entidade. */
    public record Gomah(int tam, int de, int olho, int ac, int meta,
                        double resta, double tot, double oa, double of, boolean desperto,
                        long chegou) {
        /** Tempo restante, descontado o que passou desde a chegada do Cue. */
        public double restaAgora() {
            // Extrapolated with the local clock since the cue arrived. For example, resta 10 with
            // 3 s elapsed gives 7, and the result is never negative.
            return Math.max(0d, resta - (System.nanoTime() - chegou) / 1e9d);
        }

        public float falta() {
            // tot is floored at 0.05, so a zero total cannot divide by zero. 7 left of 10 gives
            // 0.7.
            return (float) Math.max(0d, Math.min(1d, restaAgora() / Math.max(0.05, tot)));
        }
    }

    /** Estado da Chama por entidade. */
    public record Chama(double f, double r, double max, boolean interior,
                        double j, double jMax, long chegou) {
        /** Segundos desde a chegada do Cue. */
        double passou() {
            return (System.nanoTime() - chegou) / 1e9d;
        }

        public float fracaoAgora() {
            if (interior) {
                return 0f; // dial não pinta no interior
            }
            // Same countdown as above. r 20 with 5 s elapsed and max 40 gives 0.375; max is
            // floored at 0.01.
            return (float) Math.max(0d, Math.min(1d, (r - passou()) / Math.max(0.01, max)));
        }

        /** Janela restante (0..1) no interior; 0 fora dele. */
        public float janelaAgora() {
            if (!interior) {
                return 0f;
            }
            return (float) Math.max(0d, Math.min(1d, (j - passou()) / Math.max(0.01, jMax)));
        }
    }

    /** Efeito pontual consumido por tempo. */
    public record Efeito(String tipo, Vec3 onde, int cor, long desde, float dur, int entidade) {
        public float u() {
            // Not clamped. Values above 1 mean the effect has expired, and podar drops those
            // entries.
            return ((System.nanoTime() - desde) / 1e9f) / dur;
        }
    }

    /**
     * Per-entity maps keyed by entity id. The records are immutable, so each cue replaces the
     * whole entry.
     */
    static final Map<Integer, Gomah> GOMAH = new HashMap<>();
    static final Map<Integer, Chama> CHAMA = new HashMap<>();
    static final List<Efeito> EFEITOS = new ArrayList<>();
    /** Instante e cor do último clarão. */
    static long claraoDesde = 0L;
    static int claraoCor = 0xE0524A;
    static final Map<Integer, Long> OLHO_ACERTO = new HashMap<>(); // id → instante do acerto

    /**
     * @param entidade id da entidade alvo
     * @return o estado do Gomah ou null se não há entidade no quadro
     */
    public static Gomah gomah(int entidade) {
        return GOMAH.get(entidade);
    }

    /** @return estado da chama ou null se não há */
    public static Chama chama(int entidade) {
        return CHAMA.get(entidade);
    }

    /** @return efeitos pontuais ainda vivos (a lista é podada em podar) */
    public static List<Efeito> efeitos() {
        return EFEITOS;
    }

    /** Fração (0..1) do clarão atual; <0 se não há clarão. */
    public static float clarao() {
        if (claraoDesde == 0L) {
            return -1f;
        }
        // Not capped. 0.275 s after the flash this gives 0.5, and it keeps growing past 1 until
        // podar resets claraoDesde to 0.
        return ((System.nanoTime() - claraoDesde) / 1e9f) / 0.55f;
    }

    /** Pulso do acerto no olho: 1 no acerto, decaindo a 0 em 0,25 s. */
    public static float acertoOlho(int entidade) {
        Long desde = OLHO_ACERTO.get(entidade);
        if (desde == null) {
            return 0f;
        }
        float u = ((System.nanoTime() - desde) / 1e9f) / 0.25f;
        // Decays linearly: 0.1 s after a hit gives 0.6. The entry stays in the map until fim or
        // limpar.
        return u >= 1f ? 0f : 1f - u;
    }

    /** Limpa todo o estado do quadro. */
    public static void limpar() {
        GOMAH.clear();
        CHAMA.clear();
        EFEITOS.clear();
        OLHO_ACERTO.clear();
        claraoDesde = 0L;
    }

    /** Poda efeitos vencidos e o clarão encerrado. */
    static void podar() {
        for (Iterator<Efeito> it = EFEITOS.iterator(); it.hasNext(); ) {
            if (it.next().u() > 1f) {
                it.remove();
            }
        }
        if (claraoDesde != 0L && clarao() > 1f) {
            claraoDesde = 0L;
        }
        // teto de segurança contra spam de efeitos numa rajada longa
        while (EFEITOS.size() > 32) {
            EFEITOS.remove(0);
        }
    }

    /** Ouvinte ligado em DsCliente: aplica cada Cue de tematica ao estado. */
    public static final DsCliente.Ouvinte OUVINTE = new DsCliente.Ouvinte() {
        @Override
        public void aoEstado(DsEstado anterior, DsEstado atual) {
            // Clears only on the active→inactive transition, not on every state update.
            if (anterior.ativa() && !atual.ativa()) {
                limpar();
            }
        }

        @Override
        public void aoCue(DsCue cue, long agora) {
            if (!"tematica".equals(cue.tipo())) {
                return;
            }
            // A malformed cue is dropped. Anything it had already applied stays, and podar is
            // skipped for that cue.
            try {
                receber(cue);
            } catch (RuntimeException ignorado) {
                // Cue temático mal-formado não derruba a interface
            }
        }
    };

    /**
     * Shared by all entities. It starts at 6, grows to the largest interior window seen, and is
     * reset by an "apagou" event. It is the denominator for janelaAgora.
     */
    private static double interiorMax = 6d;

    static void receber(DsCue cue) {
        JsonObject extra = DsJsonCue.extra(cue);
        long agora = System.nanoTime();
        int ent = cue.entidade();

        switch (cue.id()) {
            // Missing fields fall back to these defaults. chegou is the arrival time that
            // restaAgora counts from.
            case "gomah" -> GOMAH.put(ent, new Gomah(
                    DsJsonCue.i(extra, "tam", 0),
                    DsJsonCue.i(extra, "de", 5),
                    DsJsonCue.i(extra, "olho", 0),
                    DsJsonCue.i(extra, "ac", 0),
                    DsJsonCue.i(extra, "meta", 5),
                    DsJsonCue.d(extra, "resta", 0),
                    DsJsonCue.d(extra, "tot", 1),
                    DsJsonCue.d(extra, "oa", 0.86),
                    DsJsonCue.d(extra, "of", 0.42),
                    DsJsonCue.i(extra, "desp", 0) > 0,
                    agora));

            // Only tam changes, and chegou is kept so the countdown does not restart. With no
            // prior state nothing is stored, but the effect still plays.
            case "gomah_cresce" -> {
                Gomah atual = GOMAH.get(ent);
                if (atual != null) {
                    GOMAH.put(ent, new Gomah(
                            DsJsonCue.i(extra, "tam", atual.tam()),
                            atual.de(), atual.olho(), atual.ac(), atual.meta(),
                            atual.resta(), atual.tot(), atual.oa(), atual.of(),
                            atual.desperto(), atual.chegou()));
                }
                boolean enc = DsJsonCue.i(extra, "enc", 0) > 0;
                RiftClienteFx.crescer(ent, enc, cue.cor());
                // A growth with "enc" set plays its effect without the flash.
                if (!enc) {
                    // clarão curto (0,55 s)
                    claraoDesde = agora;
                    claraoCor = 0xE0524A;
                }
            }

            case "gomah_olho" -> {
                OLHO_ACERTO.put(ent, agora);
                RiftClienteFx.acertoOlho(ent);
            }

            case "chama" -> {
                boolean interior = DsJsonCue.i(extra, "int", 0) > 0;
                double j = DsJsonCue.d(extra, "j", 0);
                if (interior && j > interiorMax) {
                    interiorMax = j; // guarda a maior janela de interior vista
                }
                // jMax is at least j, so a fresh interior cue starts with a full window unless
                // interiorMax is larger. For example, j 4 with interiorMax 6 gives 0.67.
                CHAMA.put(ent, new Chama(
                        DsJsonCue.d(extra, "f", 1),
                        DsJsonCue.d(extra, "r", 0),
                        DsJsonCue.d(extra, "max", 40),
                        interior, j, Math.max(j, interiorMax), agora));
            }

            case "chama_ev" -> {
                String ev = DsJsonCue.s(extra, "ev", "");
                if ("apagou".equals(ev)) {
                    // Here a missing "s" means 6 and is floored at 1. The effect call below
                    // receives 0 in that case instead.
                    interiorMax = Math.max(1, DsJsonCue.d(extra, "s", 6));
                }
                RiftClienteFx.chama(ent, ev, DsJsonCue.d(extra, "s", 0));
            }

            case "esfera" -> RiftClienteFx.esfera(ent,
                    DsJsonCue.s(extra, "ev", ""),
                    DsJsonCue.i(extra, "quem", -1),
                    cue.origem());

            case "destroco" -> {
                String ev = DsJsonCue.s(extra, "ev", "");
                // The payload colour, when present, overrides the cue colour.
                int cor = DsJsonCue.i(extra, "cor", cue.cor());
                RiftClienteFx.destroco(ent, ev, cue.origem(), cor, DsJsonCue.i(extra, "n", 0));
                // efeito temporal para todo evento exceto "leve" e "some"
                if (!"leve".equals(ev) && !"some".equals(ev)) {
                    // A "falha" effect lasts 0.6 s and every other event lasts 0.35 s.
                    EFEITOS.add(new Efeito(ev, cue.origem(), cor, agora,
                            "falha".equals(ev) ? 0.6f : 0.35f, ent));
                }
            }

            // Removes per-entity state only; effects and the flash that are already running play
            // out.
            case "fim" -> {
                GOMAH.remove(ent);
                CHAMA.remove(ent);
                OLHO_ACERTO.remove(ent);
            }
            default -> {
                // identificador desconhecido: ignorado
            }
        }
        // Prunes after every cue that parses, including ones with unknown ids.
        podar();
    }
}
