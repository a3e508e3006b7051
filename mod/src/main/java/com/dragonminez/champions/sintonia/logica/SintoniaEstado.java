package com.dragonminez.champions.sintonia.logica;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Tudo que a atleta aprendeu na Sintonia, serializável em JSON.
 * Campos ausentes num JSON antigo são corrigidos pela {@link #consertar()}.
 */
public final class SintoniaEstado {

    public static final int VERSAO = 1;

    /** Versão do formato. */
    public int versao = VERSAO;

    /** Graus conquistados, indexados por {@link Selo#ordinal()}. 0..3; o Sustentar
     * guarda no máximo 2 aqui e o 3 vale por preset ({@link #sustentar3}). */
    public int[] graus = new int[3];

    /** Presets com o grau 3 do Sustentar. */
    public List<String> sustentar3 = new ArrayList<>();

    /** Domínio por selo, indexado por {@link Selo#ordinal()}. */
    public double[] dominio = new double[3];

    /** Contagem por lição. */
    public Map<String, Contagem> licoes = new LinkedHashMap<>();

    public ProvaReg prova = new ProvaReg();

    public int lutasComGanho;

    /** Recusas por chave. */
    public Map<String, Integer> recusas = new LinkedHashMap<>();

    public String staff = "";

    /** Contagem de uma lição. */
    public static final class Contagem {
        public int tentativas;
        public int falhas;
        public int vitorias;
        public int desistencias;
        public double melhor;
        public long esperaAte;
        /** Os motivos das falhas, por id. */
        public Map<String, Integer> motivos = new LinkedHashMap<>();
    }

    /** Estado da prova. */
    public static final class ProvaReg {
        public int tentativas;
        public int falhas;
        public int desistencias;
        public boolean vencida;
        public long vencidaEm;
        public String racaNaVitoria = "";
        public long esperaAte;
        /** Falhas por movimento. */
        public int[] falhasPorMovimento = new int[3];
        public Map<String, Integer> rachaduras = new LinkedHashMap<>();
        public int seladasNaVitoria;
    }

    /** Grau efetivo do selo; o 3 do Sustentar vale só para presets em {@link #sustentar3}. */
    public int grau(Selo selo, String presetId) {
        // The stored value is clamped to 0..3 on read, so an out-of-range array entry cannot yield
        // an out-of-range grau.
        int g = Math.max(0, Math.min(3, graus[selo.ordinal()]));
        if (selo != Selo.SUSTENTAR) {
            return g;
        }
        // Sustentar reaches 3 only when the stored grau is at least 2 and the preset's normalized
        // key is listed. Otherwise it is capped at 2.
        if (g >= 2 && presetId != null && !presetId.isEmpty() && sustentar3.contains(chave(presetId))) {
            return 3;
        }
        return Math.min(2, g);
    }

    public double pontos(Selo selo) {
        return Math.max(0.0, dominio[selo.ordinal()]);
    }

    public int marcas(Selo selo, SintoniaConfig cfg) {
        // Counts whole marks, capped at 3. With pontosPorMarca 100, 250 points gives 2 and 450
        // gives 3. The 1e-9 keeps a quotient like 2.9999999999 from flooring to 2.
        return (int) Math.min(3, Math.floor(pontos(selo) / cfg.dominio.pontosPorMarca + 1e-9));
    }

    public Contagem contagem(String leccao) {
        return licoes.computeIfAbsent(leccao, k -> new Contagem());
    }

    public boolean licaoVencida(String leccao) {
        Contagem c = licoes.get(leccao);
        return c != null && c.vitorias > 0;
    }

    /** Sobe o grau se vier maior (nunca cai). */
    public void passarGrau(Selo selo, int grau, String presetId) {
        int i = selo.ordinal();
        // Sustentar grau 3 is stored as 2 plus the preset key. With a null or blank preset, only
        // the 2 is kept.
        if (selo == Selo.SUSTENTAR && grau >= 3) {
            graus[i] = Math.max(graus[i], 2);
            String chave = chave(presetId);
            if (!chave.isEmpty() && !sustentar3.contains(chave)) {
                sustentar3.add(chave);
            }
            return;
        }
        // Only raises the value: a lower or negative grau leaves the stored value as it is.
        graus[i] = Math.max(graus[i], Math.min(selo == Selo.SUSTENTAR ? 2 : 3, grau));
    }

    /** Define o grau diretamente (pode baixar). */
    public void definirGrau(Selo selo, int grau, String presetId) {
        int i = selo.ordinal();
        int g = Math.max(0, Math.min(3, grau));
        if (selo == Selo.SUSTENTAR) {
            graus[i] = Math.min(2, g);
            String chave = chave(presetId);
            if (g >= 3) {
                if (!chave.isEmpty() && !sustentar3.contains(chave)) {
                    sustentar3.add(chave);
                }
            } else {
                // Lowering removes only this preset's 3; other presets keep theirs.
                sustentar3.remove(chave);
            }
            return;
        }
        graus[i] = g;
    }

    public void recusa(String chefe) {
        recusas.merge(chefe, 1, Integer::sum);
    }

    /** Zera o progresso (o {@code staff} fica). */
    public void zerar() {
        graus = new int[3];
        sustentar3.clear();
        dominio = new double[3];
        licoes.clear();
        prova = new ProvaReg();
        lutasComGanho = 0;
        recusas.clear();
    }

    /**
     * Trimmed and lowercased with Locale.ROOT, so " Tank" and "tank" match whatever the default
     * locale is.
     */
    static String chave(String preset) {
        return preset == null ? "" : preset.trim().toLowerCase(Locale.ROOT);
    }

    // ========================= persistência =========================

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public String paraJson() {
        return GSON.toJson(this);
    }

    /** JSON vazio ou corrompido vira um estado novo. */
    public static SintoniaEstado deJson(String json) {
        if (json == null || json.isBlank()) {
            return new SintoniaEstado();
        }
        try {
            SintoniaEstado lido = GSON.fromJson(json, SintoniaEstado.class);
            return lido == null ? new SintoniaEstado() : lido.consertar();
        } catch (RuntimeException e) {
            return new SintoniaEstado();
        }
    }

    /** Completa campos faltando e prende os valores nas faixas válidas. */
    SintoniaEstado consertar() {
        if (graus == null || graus.length != 3) {
            // Pads with zeros or truncates to three slots: [2] becomes [2, 0, 0].
            graus = Arrays.copyOf(graus == null ? new int[0] : graus, 3);
        }
        if (dominio == null || dominio.length != 3) {
            dominio = Arrays.copyOf(dominio == null ? new double[0] : dominio, 3);
        }
        for (int i = 0; i < 3; i++) {
            // Slot 2 is capped at 2 and the others at 3. NaN, infinite or negative domain values
            // become 0.
            graus[i] = Math.max(0, Math.min(i == 2 ? 2 : 3, graus[i]));
            if (!Double.isFinite(dominio[i]) || dominio[i] < 0) {
                dominio[i] = 0;
            }
        }
        if (sustentar3 == null) sustentar3 = new ArrayList<>();
        if (licoes == null) licoes = new LinkedHashMap<>();
        licoes.values().removeIf(Objects::isNull);
        licoes.forEach((k, c) -> {
            if (c.motivos == null) c.motivos = new LinkedHashMap<>();
        });
        if (prova == null) prova = new ProvaReg();
        // Unlike graus, a wrong-length array is replaced by zeros rather than padded.
        if (prova.falhasPorMovimento == null || prova.falhasPorMovimento.length != 3) {
            prova.falhasPorMovimento = new int[3];
        }
        if (prova.rachaduras == null) prova.rachaduras = new LinkedHashMap<>();
        if (prova.racaNaVitoria == null) prova.racaNaVitoria = "";
        if (recusas == null) recusas = new LinkedHashMap<>();
        if (staff == null) staff = "";
        // The loaded state is stamped with the current version after repair.
        this.versao = VERSAO;
        return this;
    }

    /** Cópia independente do estado (via JSON). */
    public SintoniaEstado copia() {
        // The copy also goes through consertar, so it comes back repaired and clamped.
        return deJson(paraJson());
    }
}
