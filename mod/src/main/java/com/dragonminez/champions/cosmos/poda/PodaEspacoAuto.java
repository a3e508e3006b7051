package com.dragonminez.champions.cosmos.poda;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Poda de espaço automática: quando a region/ do espaço da
 * dimensão passa de um limite em GB, roda no boot a MESMA poda do
 * /admcosmos podar (volta em region-antiga-auto-<data>).
 * Desligada por padrão; só liga com cosmos-poda-auto.json ativo=true.
 *
 *
 * Só roda se: a poda automática não tiver sido desligada via -D, o arquivo estiver
 * ativo, a region passar do limite, NENHUMA pasta region-antiga manual existir, as
 * region-antiga-auto- anteriores só forem aceitas com apagarAntigaDaAuto=true e cada
 * poda respeitar o intervalo mínimo em dias (guardado em cosmos-poda-auto-ultima.txt).
 */
public final class PodaEspacoAuto {

    static final String ARQUIVO = "cosmos-poda-auto.json";
    static final String ULTIMA = "cosmos-poda-auto-ultima.txt";
    static final String PROP = "dragonminez.cosmos.podaAuto";
    static final String PREFIXO_AUTO = "region-antiga-auto-";
    static final String PREFIXO_ANTIGA = "region-antiga-";

    private PodaEspacoAuto() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    public static final class Config {
        public String _leia = "Poda automática do espaço no boot (mesma regra do /admcosmos podar). ativo=false desliga. Roda se a pasta region do espaço passar de limiteGB e a última tentativa tiver sido há intervaloMinimoDias dias ou mais. A volta fica em region-antiga-auto-<data>. apagarAntigaDaAuto=true apaga a region-antiga-auto anterior DEPOIS de a nova dar certo.";
        public boolean ativo = false;
        public double limiteGB = 20.0;
        public int intervaloMinimoDias = 7;
        public boolean apagarAntigaDaAuto = false;

        Config normalizada() {
            // The negated comparison also catches NaN, which would fail every limit check;
            // negative values and NaN both fall back to 20 GB.
            if (!(this.limiteGB >= 0)) {
                this.limiteGB = 20.0;
            }
            // The 100,000 GB cap keeps the byte count computed in decidir well inside the long
            // range.
            this.limiteGB = Math.min(this.limiteGB, 100_000.0);
            // Clamped to 0..365. A value of 0 means no waiting between attempts.
            this.intervaloMinimoDias = Math.max(0, Math.min(this.intervaloMinimoDias, 365));
            return this;
        }
    }

    /** Resultado puro da checagem: se roda, o motivo e, se rodar, as region-antiga-auto- velhas para apagar após o sucesso. */
    record Decisao(boolean rodar, String motivo, List<String> apagarDepois) {}

    /** Lê a JVM: -Ddragonminez.cosmos.podaAuto=false ou a poda de boot desligada desligam a automática. */
    static boolean propLigada() {
        // Only the literal "false", in any case, turns it off. A missing or other value counts as
        // on.
        return !"false".equalsIgnoreCase(System.getProperty(PROP, "true"))
                && PodaEspacoServico.podaBootLigada();
    }

    /** A regra inteira, pura e testável: nada roda sem TODAS as condições. */
    static Decisao decidir(Config c, boolean propLigada, long bytesRegion,
                           LocalDateTime agora, LocalDateTime ultima, List<String> antigas) {
        if (!propLigada) {
            return new Decisao(false,
                    "desligada por -Ddragonminez.cosmos.podaAuto=false ou -Ddragonminez.cosmos.podaBoot=false", List.of());
        }
        if (c == null || !c.ativo) {
            return new Decisao(false, "desligada (cosmos-poda-auto.json: ativo=false)", List.of());
        }
        // The interval is checked before size, so a recent attempt blocks even an oversized
        // region. An ultima in the future blocks until ultima plus the interval has passed.
        if (ultima != null && agora.isBefore(ultima.plusDays(c.intervaloMinimoDias))) {
            return new Decisao(false,
                    "última tentativa em " + ultima + " (intervalo mínimo " + c.intervaloMinimoDias + " dias)", List.of());
        }
        // 1 GB is 1024³ bytes. For example, 20.0 GB gives 21,474,836,480 bytes. Equality does not
        // trigger; the size must exceed the limit.
        long limite = (long) (c.limiteGB * 1024d * 1024d * 1024d);
        if (bytesRegion <= limite) {
            return new Decisao(false, "region " + PodaEspaco.humano(bytesRegion)
                    + " não passa do limite " + String.format(Locale.ROOT, "%.1f GB", c.limiteGB), List.of());
        }
        List<String> auto = new ArrayList<>();
        // The auto prefix is tested first because it also starts with the manual prefix. Any other
        // region-antiga- name, even a later one in the list, cancels the run.
        for (String a : antigas) {
            if (a.startsWith(PREFIXO_AUTO)) {
                auto.add(a);
            } else if (a.startsWith(PREFIXO_ANTIGA)) {
                // pasta feita pela poda MANUAL (/admcosmos podar): intocável aqui
                return new Decisao(false, "existe " + a + " (poda manual): apague essa pasta para liberar a automática", List.of());
            }
        }
        // Earlier auto folders are returned in apagarDepois only when their deletion is allowed.
        // Otherwise the run is refused.
        if (!auto.isEmpty() && !c.apagarAntigaDaAuto) {
            return new Decisao(false, "existe " + String.join(", ", auto)
                    + ": apague ou ligue apagarAntigaDaAuto", List.of());
        }
        return new Decisao(true, "region " + PodaEspaco.humano(bytesRegion)
                + " passou do limite " + String.format(Locale.ROOT, "%.1f GB", c.limiteGB), auto);
    }

    /** Carrega (ou cria com os padrões, desligados) o arquivo de config. */
    static Config ler(Path pastaConfig) {
        return ler(pastaConfig, true);
    }

    /**
     * Carrega a config. criarSeFaltar=false NÃO grava o arquivo padrão quando ele ainda não
     * existe. Se o arquivo estiver ilegível, devolve o padrão (desligado).
     */
    static Config ler(Path pastaConfig, boolean criarSeFaltar) {
        Path p = pastaConfig.resolve(ARQUIVO);
        try {
            if (!Files.exists(p)) {
                // resumo uses this path so a status query never writes to disk.
                if (!criarSeFaltar) return new Config(); // só lê; não cria o arquivo
                Files.createDirectories(pastaConfig);
                Files.writeString(p, GSON.toJson(new Config()) + "\n", StandardCharsets.UTF_8);
                return new Config(); // desligado
            }
            Config c = GSON.fromJson(Files.readString(p, StandardCharsets.UTF_8), Config.class);
            // An empty file parses to null and falls back to the defaults. Only a parsed file goes
            // through normalizada.
            return c == null ? new Config() : c.normalizada();
        } catch (IOException | RuntimeException e) {
            PodaEspacoServico.LOG.warn("[Poda auto] {} ilegível ({}): poda automática DESLIGADA neste boot", p, e.toString());
            return new Config();
        }
    }

    /** Hora da última tentativa de poda (null se nunca houve ou se o arquivo estiver ilegível). */
    static LocalDateTime ultima(Path pastaConfig) {
        try {
            Path p = pastaConfig.resolve(ULTIMA);
            return Files.exists(p) ? LocalDateTime.parse(Files.readString(p, StandardCharsets.UTF_8).trim()) : null;
        } catch (IOException | RuntimeException e) {
            return null; // lixo no arquivo não trava a partida: melhor tentar a poda do que ficar parado
        }
    }

    /** Nomes das region-antiga-* na pasta do espaço, em ordem. */
    static List<String> antigas(Path esp) {
        List<String> l = new ArrayList<>();
        if (!Files.isDirectory(esp)) return l;
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(esp, PREFIXO_ANTIGA + '*')) {
            for (Path p : ds) if (Files.isDirectory(p)) l.add(p.getFileName().toString());
        } catch (IOException | RuntimeException e) {
            l.add(PREFIXO_ANTIGA + "?(não consegui listar)"); // sem listar, NÃO roda a poda: decidir()
        }                                                    // trata nome fora do prefixo-auto como manual
        // Natural order keeps the list, and the decision message, stable across runs.
        l.sort(null);
        return l;
    }

    /**
     * Resumo curto do estado da poda automática. NÃO cria o arquivo de config.
     */
    static String resumo(Path pastaConfig) {
        Config c = ler(pastaConfig, false);
        LocalDateTime u = ultima(pastaConfig);
        return "poda automática: " + (!propLigada() ? "DESLIGADA por -D" : c.ativo ? "LIGADA" : "desligada (padrão)")
                + String.format(Locale.ROOT, " | limite %.1f GB, a cada >= %d dias, apagarAntigaDaAuto=%s",
                c.limiteGB, c.intervaloMinimoDias, c.apagarAntigaDaAuto)
                + " | última tentativa: " + (u == null ? "nunca" : u);
    }

    /**
     * Ponto de entrada no boot. Decide e, se der, poda a region/ do espaço. Não lança:
     * falhas são registradas no log e devolvem null. Se o resultado for OK, as voltas
     * auto anteriores marcadas para apagar são apagadas. Devolve o texto do resultado
     * quando roda (senão null).
     */
    static String noBoot(Path esp, Path pastaConfig, LocalDateTime agora) {
        try {
            Config c = ler(pastaConfig);
            // This call creates the default file on the first boot. The interval check below
            // repeats the one in decidir so the folder size is not measured needlessly.
            if (!c.ativo || !propLigada()) return null; // nem mede o disco (as duas checagens são baratas)
            LocalDateTime u = ultima(pastaConfig);
            if (u != null && agora.isBefore(u.plusDays(c.intervaloMinimoDias))) return null; // sem du à toa

            long t0 = System.nanoTime();
            long bytes = PodaEspaco.tamanhoPasta(esp.resolve("region"));
            // decidir still gets every input so that the whole rule lives in one place.
            Decisao d = decidir(c, propLigada(), bytes, agora, u, antigas(esp));
            PodaEspacoServico.LOG.info("[Poda auto] {} (medido em {} ms)", d.motivo(),
                    Duration.ofNanos(System.nanoTime() - t0).toMillis());
            if (!d.rodar()) return null;

            // The attempt is recorded before pruning, so a crash or failure during pruning still
            // counts toward the interval and is not retried on every boot.
            Files.writeString(pastaConfig.resolve(ULTIMA), agora + "\n", StandardCharsets.UTF_8);
            // The auto prefix keeps this rollback copy separate from manual ones, so the next
            // decision recognizes it as deletable.
            String txt = "AUTO " + PodaEspacoServico.podarNoBoot(esp, agora, PREFIXO_AUTO);
            // a velha só some depois da nova dar certo
            if (txt.startsWith("AUTO OK")) {
                for (String velha : d.apagarDepois()) {
                    Path p = esp.resolve(velha);
                    // Only a name with the auto prefix that resolves directly inside esp is
                    // deleted. A name with separators or ".." is ignored.
                    if (velha.startsWith(PREFIXO_AUTO) && p.getParent().equals(esp)) {
                        PodaEspacoServico.apagarPasta(p);
                        txt += " | apagada a volta anterior " + velha
                                + (Files.exists(p) ? " (FALHOU, apague à mão)" : "");
                    }
                }
            }
            // guarda o resultado em disco além do log
            Files.writeString(pastaConfig.resolve("cosmos-poda-resultado.txt"), txt + "\n", StandardCharsets.UTF_8);
            PodaEspacoServico.LOG.info("[Poda auto] {}", txt);
            return txt;
        } catch (IOException | RuntimeException e) {
            PodaEspacoServico.LOG.error("[Poda auto] falhou antes de podar: nada foi trocado", e);
            return null;
        }
    }
}
