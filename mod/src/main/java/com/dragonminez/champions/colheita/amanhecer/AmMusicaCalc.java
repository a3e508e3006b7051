package com.dragonminez.champions.colheita.amanhecer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Puro atrás do show: mapa de músicas + lógica de slot + cruzamento de camadas. */
public final class AmMusicaCalc {
    private AmMusicaCalc() {}

    public static final String NS = "dragonminez:";
    static final double N = Double.NaN;

    /** Deixa: um corte de música com o laço (de/até, NaN = sem laço).
     *  {@code sai} = tempo de saída da nota depois que o bloco acaba.
     *  {@code camadas} = as cópias por camada (vazio = um som só). */
    public record Deixa(String som, double lacoDe, double lacoAte,
                        String[] camadas, double entra, double sai) {
        /** Há laço quando a janela é válida e não vazia. */
        public boolean temLaco() {
            return !Double.isNaN(lacoDe) && !Double.isNaN(lacoAte)
                    && lacoAte > lacoDe;
        }
        /** Os sons a tocar (camadas vazias = um som só). */
        public String[] sons() {
            return camadas.length > 0 ? camadas : new String[]{som};
        }
    }

    /** A deixa padrão de cada bloco pelo id. */
    static final Map<String, Deixa> TABELA = new HashMap<>();
    /** Som v1 → cópia v2. */
    static final Map<String, String> V2 = new HashMap<>();
    /** Compasso do hino (s) e o número de compassos do cruzamento. */
    public static final double AURORA_COMPASSO = 1.7142857142857142;
    public static final double CRUZA_COMPASSOS = 2.0;
    /** Os 3 inícios (s) dos slots da batida. */
    public static final double[] CABECAS_SLOTS = {15.453, 42.725, 69.997};
    /** Duração (s) de um toque da batida. */
    public static final double TOQUE_DUR = 30.272109;

    // Deixas por bloco e as cópias v2.
    static {
        TABELA.put("abertura", new Deixa(NS + "amanhecer_m_abertura", N, N,
                new String[0], 0.0, 0.30));
        TABELA.put("guardiao1", new Deixa(NS + "amanhecer_m_guardiao_a",
                2.372494, 70.943923, new String[0], 0.0, 0.35));
        TABELA.put("batida1", new Deixa(NS + "amanhecer_m_batida_v2", N, N,
                new String[0], 0.0, 0.30));
        TABELA.put("guardiao2", new Deixa(NS + "amanhecer_m_guardiao_b",
                3.432177, 85.717891, new String[0], 0.0, 0.35));
        TABELA.put("furia", new Deixa(NS + "amanhecer_m_furia_v2", N, N,
                new String[0], 0.0, 0.30));
        TABELA.put("aurora", new Deixa(NS + "amanhecer_m_aurora_a_v2",
                0.0, 54.857143,
                new String[]{NS + "amanhecer_m_aurora_a_v2",
                             NS + "amanhecer_m_aurora_b",
                             NS + "amanhecer_m_aurora_c"},
                0.0, 0.50));
        TABELA.put("amanhecer", new Deixa(NS + "amanhecer_m_amanhecer", N, N,
                new String[0], 0.0, 0.12));
        TABELA.put("viagem", new Deixa(NS + "amanhecer_m_viagem_base", N, N,
                new String[0], 0.0, 0.30));
        TABELA.put("geada", new Deixa(NS + "amanhecer_m_geada", N, N,
                new String[0], 0.0, 1.0));
        V2.put(NS + "amanhecer_m_batida", NS + "amanhecer_m_batida_v2");
        V2.put(NS + "amanhecer_m_furia", NS + "amanhecer_m_furia_v2");
        V2.put(NS + "amanhecer_m_aurora_a", NS + "amanhecer_m_aurora_a_v2");
    }

    /** Troca pela cópia v2 se houver. */
    public static String v2(String som) {
        return som == null ? null : V2.getOrDefault(som, som);
    }

    /** Deixa crua pelo id do bloco. */
    public static Deixa tabela(String bloco) {
        return bloco == null ? null : TABELA.get(bloco);
    }

    /** Deixa = o que o bloco diz, completado pela tabela do seu id. */
    public static Deixa deixa(AmShow.Bloco B) {
        if (B == null) return null;
        // A block without music returns the table entry as is, which is null for an unknown id.
        Deixa t = TABELA.get(B.id);
        if (B.musica == null) return t;
        String[] cam = new String[B.camadas.length];
        for (int i = 0; i < cam.length; i++) cam[i] = v2(B.camadas[i]);
        // Table layers are borrowed only when the block lists none and its music, after v2
        // mapping, is the table's own sound.
        if (cam.length == 0 && t != null && t.camadas.length > 0
                && v2(B.musica).equals(t.som))
            cam = t.camadas;
        // The block's loop counts only when both ends are set; otherwise both ends come from the
        // table.
        boolean laco = !Double.isNaN(B.lacoDe) && !Double.isNaN(B.lacoAte);
        return new Deixa(v2(B.musica),
                laco ? B.lacoDe : (t != null ? t.lacoDe : N),
                laco ? B.lacoAte : (t != null ? t.lacoAte : N),
                cam, B.musicaEntra, B.musicaSai > 0 ? B.musicaSai
                        : (t != null ? t.sai : 0.3));
    }

    /** O tempo no arquivo: depois do fim do laço, volta para dentro da janela
     *  [de, ate). Sem laço, o tempo cheio manda. */
    public static double noArquivo(double t, double de, double ate) {
        // Returns t unchanged until the first pass reaches ate, and for a missing or empty window.
        // Example: de=2, ate=10, t=13 gives n=8 and 2 + 11 % 8 = 5.
        if (Double.isNaN(de) || Double.isNaN(ate) || ate <= de || t < ate)
            return t;
        double n = ate - de;
        return de + (((t - de) % n) + n) % n;
    }

    /** Camada-alvo pela fração {@code pct}, com histerese: quem já está numa
     *  camada só sai dela passando bordas mais largas. */
    public static int camadaAlvo(double pct, int atual) {
        // The rising edges are 0.33 to layer 1 and 0.66 to layer 2. The falling edges sit lower,
        // at 0.29 and 0.62. So 0.31 keeps layer 1 if already there but gives 0 from layer 0. Any
        // other atual, including -1, uses the rising edges.
        switch (atual) {
            case 1: return pct >= 0.66 ? 2 : pct < 0.29 ? 0 : 1;
            case 2: return pct < 0.29 ? 0 : pct < 0.62 ? 1 : 2;
            default: return pct >= 0.66 ? 2 : pct >= 0.33 ? 1 : 0;
        }
    }

    /** Próxima cabeça-de-compasso ≥ t (o alinhamento do cruzamento). */
    public static double proximaCabeca(double t, double compasso) {
        // The 1e-6 bar slack keeps a time a hair past a downbeat on that downbeat instead of a
        // whole bar later. A time exactly on a downbeat returns itself.
        return Math.ceil(t / compasso - 1e-6) * compasso;
    }

    /** Curva do blend: sin². */
    public static double ganhoEntra(double u) {
        double s = Math.sin(Math.PI / 2 * AmTelaCalc.clamp(u, 0, 1));
        // The old layer gets 1 − sin² = cos², so the pair always sums to 1; at u=0.5 both play at
        // 0.5.
        return s * s;
    }

    /** Cruzamento de camadas: a troca arma na próxima cabeça de compasso e
     *  cruza em sin² por {@code CRUZA_COMPASSOS} compassos. Determinístico
     *  pelo tempo de áudio. */
    public static final class Cruzamento {
        public Cruzamento() { this(AURORA_COMPASSO); }
        public Cruzamento(double compasso) { this.compasso = compasso; }

        public void iniciar(int camada) {
            atual = camada; para = -1; de = -1; inicio = N;
        }

        public int atual() { return atual; }
        public boolean cruzando() { return para >= 0; }

        /** Tick → ganho por camada {a,b,c} (soma 1). {@code alvoVolume} é a
         *  camada-alvo já resolvida. */
        public double[] pesos(double t, int alvoVolume) {
            double[] w = new double[3];
            if (atual < 0) {
                // a 1ª camada entra plena.
                iniciar(alvoVolume);
            }
            // terminou o cruzamento → o destino vira o atual.
            if (para >= 0 && t >= inicio + CRUZA_COMPASSOS * compasso) {
                // The crossing is closed before a new one is armed, so a new target can arm on the
                // same tick the old crossing ends. With the default bar a crossing lasts 2 × 1.714
                // ≈ 3.43 s.
                atual = para; para = -1; de = -1; inicio = N;
            }
            // mudou o alvo sem cruzamento em curso → arma na próxima cabeça.
            if (para < 0 && alvoVolume != atual) {
                de = atual;
                para = alvoVolume;
                inicio = proximaCabeca(t, compasso);
            }
            // antes do cruzamento começar: o alvo voltou → desarma;
            // senão segue o alvo novo.
            if (para >= 0 && t < inicio) {
                // The target can change or disarm only before the downbeat. Once the crossing has
                // begun, a new target waits until it completes.
                if (alvoVolume == atual) { para = -1; de = -1; inicio = N; }
                else para = alvoVolume;
            }
            if (para < 0) { w[atual] = 1.0; return w; }
            // armado mas ainda antes da cabeça do compasso.
            if (t < inicio) { w[atual] = 1.0; return w; }
            double g = ganhoEntra((t - inicio) / (CRUZA_COMPASSOS * compasso));
            w[para] += g;
            w[de] += 1.0 - g;
            return w;
        }

        final double compasso;
        int atual = -1, de = -1, para = -1;
        double inicio = N;
    }

    /** Um corte da batida: slot, bloco, som, início e duração (s). */
    public record Toque(int slot, String bloco, String som,
                        double inicio, double dur) {}

    /** reino_&lt;reino&gt; (id de bloco) → reino. */
    public static String reino(String bloco) {
        if (bloco == null) return null;
        // "reino_" is six characters; ids without the prefix are returned whole.
        return bloco.startsWith("reino_") ? bloco.substring(6) : bloco;
    }

    /** Os cortes da batida: 1 por slot de um bloco composto. O som vem do
     *  sub-bloco; sem música própria cai em viagem_&lt;reino&gt;. O início é a
     *  cabeça fixa do slot, ou o t0 da parte além delas. */
    public static List<Toque> toques(AmShow S, AmShow.Bloco B, String[] escolha) {
        List<Toque> r = new ArrayList<>();
        if (S == null || B == null || !B.composto()) return r;
        List<AmMotor.ParteS> ps = AmMotor.partes(S, B, escolha);
        int slot = 0;
        for (int i = 0; i < ps.size() && i < B.partes.length; i++) {
            if (B.partes[i].slot() == null) continue;
            AmMotor.ParteS p = ps.get(i);
            String id = p.id();
            // Slot numbers count only parts that have a slot. An empty slot still takes its
            // number, so later cuts keep their fixed heads.
            if (id == null) { slot++; continue; } // slot vazio: só avança
            AmShow.Bloco sub = S.bloco(id);
            String som = sub != null && sub.musica != null
                    ? v2(sub.musica) : NS + "amanhecer_m_viagem_" + reino(id);
            // Only the first three slots have fixed heads; later ones start at the part's own t0.
            double ini = slot < CABECAS_SLOTS.length
                    ? CABECAS_SLOTS[slot] : p.t0();
            r.add(new Toque(slot, id, som, ini, TOQUE_DUR));
            slot++;
        }
        return r;
    }

    /** Desvio máximo (s) entre as cabeças fixas dos slots e o t0 das partes
     *  pela timeline, sob o sorteio {@code escolha}. */
    public static double desvioSlots(AmShow S, AmShow.Bloco B, String[] escolha) {
        if (S == null || B == null || !B.composto()) return 0;
        List<AmMotor.ParteS> ps = AmMotor.partes(S, B, escolha);
        double m = 0;
        int slot = 0;
        for (int i = 0; i < ps.size() && i < B.partes.length; i++) {
            if (B.partes[i].slot() == null) continue;
            // Empty slots are measured too, and slots past the third are skipped, so they add no
            // deviation.
            if (slot < CABECAS_SLOTS.length)
                m = Math.max(m, Math.abs(ps.get(i).t0() - CABECAS_SLOTS[slot]));
            slot++;
        }
        return m;
    }
}
