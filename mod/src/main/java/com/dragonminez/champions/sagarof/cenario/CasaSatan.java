package com.dragonminez.champions.sagarof.cenario;

import com.dragonminez.champions.sagasuper.npcs.NpcsSagaConfig;
import com.dragonminez.champions.sagasuper.npcs.NpcsSagaTabela;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A casa do Mr. Satan ({@code rof_casa_satan.schem}): onde foi colada e o Majin Boo que ela leva
 * para perto dela.
 *
 * <p>O ficheiro {@code rof_casa_satan.json} fica ao lado do config da Corporacao e e relido sozinho
 * quando muda; sem ficheiro vale a configuracao padrao.
 */
public final class CasaSatan {

    /** Chave do Majin Boo nos NPCs da saga. */
    public static final String BOO = "boo";

    /** Chave do lugar da casa nos NPCs da saga. */
    public static final String LUGAR = "casa_satan";

    /** Id do Boo proprio da casa — separado dos NPCs da Terra. */
    public static final String ID_BOO = "s1_casa_satan_boo";

    private CasaSatan() {}

    // ---------- o arquivo de config -----------------------------------------------------------

    public static final class Config {

        public String _comentario =
                "[sf8] Onde a Casa do Mr. Satan (rof_casa_satan.schem) foi colada. Sem ancora = desligado. "
                        + "Gravado SO por /dmzsaga rof casa_satan instalar|remover; relido sozinho ao mudar. "
                        + "booNaCasa false = a casa nao muda o Boo de lugar.";
        public boolean ativo = true;
        /** false = a casa nao muda o Boo de lugar. */
        public boolean booNaCasa = true;
        /** {x, y, z} onde foi colado; null = a casa nao esta no mundo. */
        public double[] ancora = null;
        /** Dimensao onde a ancora foi gravada; vazio usa {@link #mundoExigido}. */
        public String dimensao = "";
        public String instaladoPor = "";
        public long instaladoEm;
        /** Dimensao padrao da casa quando {@link #dimensao} esta vazia. */
        public String mundoExigido = "minecraft:survival_smp";
        /** Posicao anterior {x, y, z, yaw} do Boo da saga, para devolver ao remover a casa. */
        public double[] booAntes = null;
        /** Ultima posicao aplicada pela casa {x, y, z}; evita restaurar quando alguem mexeu nele. */
        public double[] booPosto = null;
        public Map<String, double[]> pontos = new LinkedHashMap<>();

        public String mundoExigidoEfetivo() {
            String resolvida = RofCenarios.dimensaoCompleta(mundoExigido);
            // If the name resolves to empty, the fixed default dimension is used.
            return resolvida.isEmpty() ? "minecraft:survival_smp" : resolvida;
        }

        public String dimensaoEfetiva() {
            String resolvida = RofCenarios.dimensaoCompleta(dimensao);
            // If dimensao is empty or does not resolve, the house falls back to mundoExigido.
            return resolvida.isEmpty() ? mundoExigidoEfetivo() : resolvida;
        }

        /** Ancora da casa, ou null (desligada, nao colada, coordenada que nao e numero ou fora da altura). */
        public CorporacaoConfig.Ancora resolver() {
            if (!ativo || ancora == null || ancora.length != 3
                    || !CorporacaoMarcadores.finitos(ancora)) return null;
            // An anchor outside heights -64 to 320 is treated as not placed.
            if (ancora[1] < -64 || ancora[1] > 320) return null;
            return new CorporacaoConfig.Ancora(dimensaoEfetiva(), ancora[0], ancora[1], ancora[2]);
        }

        /** Um ponto da casa, pelo colado do jar e pelos pontos gravados. */
        public CorporacaoMarcadores.Ponto ponto(String nome, CorporacaoMarcadores.Colagem doJar) {
            return CorporacaoMarcadores.ponto(nome, doJar, pontos);
        }
    }

    // ---------- o colado do jar ---------------------------------------------------------------

    private static volatile CorporacaoMarcadores.Colagem doJar;
    private static volatile boolean lido;
    private static volatile String erroDoJar = "";

    public static CorporacaoMarcadores.Colagem doJar() {
        // Double-checked locking on volatile fields means the jar resource is read at most once.
        // lido is set even on failure, so doJar can stay null with the reason kept in erroDoJar.
        if (!lido) {
            synchronized (CasaSatan.class) {
                if (!lido) {
                    try (InputStream in = CasaSatan.class.getClassLoader()
                            .getResourceAsStream("data/dragonminez/sagarof/rof_casa_satan.json")) {
                        if (in == null) {
                            erroDoJar = "falta data/dragonminez/sagarof/rof_casa_satan.json no jar";
                        } else {
                            doJar = CorporacaoMarcadores.ler(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                            erroDoJar = "";
                        }
                    } catch (IOException e) {
                        erroDoJar = "data/dragonminez/sagarof/rof_casa_satan.json: " + e.getMessage();
                    } catch (RuntimeException e) {
                        erroDoJar = "data/dragonminez/sagarof/rof_casa_satan.json: " + e.getMessage();
                    }
                    lido = true;
                }
            }
        }
        return doJar;
    }

    public static String erroDoJar() {
        // This forces the single read, so the message reflects it.
        doJar();
        return erroDoJar;
    }

    // ---------- consultas ---------------------------------------------------------------------

    /** A casa esta colada no mundo (e ativa)? */
    public static boolean instalada() {
        return ancora() != null;
    }

    public static CorporacaoConfig.Ancora ancora() {
        // Any failure while loading or resolving counts as "house not installed" and does not
        // reach the caller.
        try {
            return get().resolver();
        } catch (Throwable t) {
            return null;
        }
    }

    /** Ponto da casa no mundo {x, y, z, yaw}, ou null. */
    public static double[] noMundo(String nome) {
        try {
            CorporacaoConfig.Ancora a = ancora();
            CorporacaoMarcadores.Ponto p = a == null || nome == null ? null : get().ponto(nome, doJar());
            if (p == null) return null;
            double[] g = a.ponto(p);
            // x, y and z come from the anchor transform, while yaw comes from the point itself.
            return new double[] {g[0], g[1], g[2], p.yaw()};
        } catch (Throwable t) {
            return null;
        }
    }

    // ---------- o Boo proprio da casa ----------------------------------------------------------

    private static NpcsSagaConfig.NpcInstalado boo(NpcsSagaConfig.LugarInstalado lugar) {
        if (lugar == null || lugar.npcs == null) return null;
        for (NpcsSagaConfig.NpcInstalado npc : lugar.npcs)
            if (npc != null && BOO.equals(npc.chave)) return npc;
        return null;
    }

    private static NpcsSagaConfig.NpcInstalado booDe(NpcsSagaConfig saga, String dimensao) {
        for (Map.Entry<String, NpcsSagaConfig.LugarInstalado> e : saga.lugares.entrySet()) {
            // The house's own Boo is skipped so it is never taken for the Earth Boo. The first
            // match in map order wins.
            if (LUGAR.equals(e.getKey())) continue;
            if (!dimensao.equals(e.getValue().dimensao)) continue;
            if (boo(e.getValue()) != null) return boo(e.getValue());
        }
        return null;
    }

    /**
     * Coloca um Boo na casa: se ha Boo dos NPCs da Terra nesta dimensao, move ESTE mesmo e guarda
     * a posicao de antes; senao cria o Boo proprio da casa no lugar {@link #LUGAR}.
     *
     * @return como ficou, para a mensagem do comando.
     */
    public static String levarBoo(NpcsSagaConfig saga, Config cfg, String dimensao, double[] xyzYaw,
                                  String por, long quando) {
        NpcsSagaConfig.NpcInstalado daTerra = booDe(saga, dimensao);
        if (daTerra != null) {
            // Com o Boo da Terra presente, o Boo proprio da casa sai e este e movido.
            saga.lugares.remove(LUGAR);
            // A posicao de antes so e guardada se o Boo nao estiver onde a casa o deixou.
            if (cfg.booAntes == null || !perto(daTerra, cfg.booPosto))
                cfg.booAntes = new double[] {daTerra.x, daTerra.y, daTerra.z, daTerra.yaw};
            por(daTerra, xyzYaw);
            // This is read back after rounding in por, so perto compares against exactly what was
            // stored.
            cfg.booPosto = new double[] {daTerra.x, daTerra.y, daTerra.z};
            return "o Majin Boo dos NPCs da Terra mudou para a casa";
        }

        // With no Boo from the Earth NPCs there is nothing to restore later, so both saved
        // positions are dropped.
        cfg.booAntes = null;
        cfg.booPosto = null;
        NpcsSagaTabela.Spec spec = NpcsSagaTabela.spec(BOO);
        NpcsSagaConfig.NpcInstalado novo = new NpcsSagaConfig.NpcInstalado();
        novo.id = ID_BOO;
        novo.chave = spec.chave();
        novo.entidade = spec.entidade();
        novo.npcId = spec.npcId();
        novo.modelo = spec.modelo();
        novo.textura = spec.textura();
        por(novo, xyzYaw);

        NpcsSagaConfig.LugarInstalado lugar = new NpcsSagaConfig.LugarInstalado();
        lugar.dimensao = dimensao;
        lugar.ancora = new double[] {xyzYaw[0], xyzYaw[1], xyzYaw[2]};
        lugar.modo = LUGAR;
        lugar.instaladoPor = por == null ? "" : por;
        lugar.instaladoEm = quando;
        lugar.npcs.add(novo);
        saga.lugares.put(LUGAR, lugar);
        return "a casa ganhou o próprio Majin Boo (os NPCs da Terra não estão instalados)";
    }

    /**
     * Remove o Boo proprio da casa e devolve o Boo da Terra a posicao de antes, so se ele ainda
     * ficou exatamente onde a casa o deixou.
     */
    public static boolean devolverBoo(NpcsSagaConfig saga, Config cfg, String dimensao) {
        boolean mudou = saga.lugares.remove(LUGAR) != null;
        NpcsSagaConfig.NpcInstalado npc = booDe(saga, dimensao);
        // The Boo is restored only if it is still within 0.60 of where the house left it, and
        // booAntes must hold x, y, z and yaw. Both saved positions are cleared either way.
        if (npc != null && cfg.booAntes != null && cfg.booAntes.length >= 4
                && CorporacaoMarcadores.finitos(cfg.booAntes) && perto(npc, cfg.booPosto)) {
            por(npc, cfg.booAntes);
            mudou = true;
        }
        cfg.booAntes = null;
        cfg.booPosto = null;
        return mudou;
    }

    public static boolean booNaCasa(NpcsSagaConfig saga, String dimensao, double[] xyzSquash) {
        if (saga == null || !saga.ativo || xyzSquash == null) return false;
        NpcsSagaConfig.NpcInstalado noMundo = booDe(saga, dimensao);
        NpcsSagaConfig.NpcInstalado casa = boo(saga.lugares.get(LUGAR));
        // The Earth Boo takes precedence over the house's own Boo.
        NpcsSagaConfig.NpcInstalado atual = noMundo != null ? noMundo : casa;
        return atual != null && perto(atual, xyzSquash);
    }

    private static boolean perto(NpcsSagaConfig.NpcInstalado npc, double[] alvo) {
        if (alvo == null || alvo.length < 3) return false;
        // This is the straight 3D distance. For example, dx 0.3, dz 0.4 and dy 0.33 give 0.5
        // across and about 0.599 in total, which still counts as near.
        double dxz = Math.hypot(npc.x - alvo[0], npc.z - alvo[2]);
        return Math.hypot(dxz, npc.y - alvo[1]) <= 0.60;
    }

    private static void por(NpcsSagaConfig.NpcInstalado npc, double[] xyzYaw) {
        // Coordinates are rounded to 2 decimals, so 10.456 becomes 10.46. If yaw is missing it
        // becomes 0.
        npc.x = Math.round(xyzYaw[0] * 100.0) / 100.0;
        npc.y = Math.round(xyzYaw[1] * 100.0) / 100.0;
        npc.z = Math.round(xyzYaw[2] * 100.0) / 100.0;
        npc.yaw = xyzYaw.length >= 4 ? (float) xyzYaw[3] : 0f;
    }

    // ---------- o arquivo de config (relido sozinho) ------------------------------------------

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private static volatile Config atual;
    private static volatile Path arquivo;
    private static volatile long dataVista = Long.MIN_VALUE, conferidoEm;
    private static volatile String ultimoErro = "";

    public static void usarArquivo(Path caminho) {
        arquivo = caminho;
        // The cache is cleared so the next get() loads from the new path.
        atual = null;
        dataVista = Long.MIN_VALUE;
        conferidoEm = 0;
    }

    public static Path arquivo() {
        return arquivo != null ? arquivo
                : CorporacaoConfig.arquivo().resolveSibling("rof_casa_satan.json");
    }

    public static Config get() {
        long agora = System.currentTimeMillis();
        // The file's modification time is checked at most once every 2000 ms, and the file is
        // reread only when that time differs from the one last seen. A missing file gives -1 and
        // an unreadable one gives -2, so either state counts as a change like any real time. The
        // starting value Long.MIN_VALUE matches none of these and forces the first load.
        if (atual == null || agora - conferidoEm > 2000) {
            conferidoEm = agora;
            if (atual == null || data() != dataVista) carregar();
        }
        return atual;
    }

    public static String ultimoErro() {
        return ultimoErro;
    }

    private static long data() {
        try {
            return Files.isRegularFile(arquivo()) ? Files.getLastModifiedTime(arquivo()).toMillis() : -1L;
        } catch (IOException e) {
            return -2L;
        }
    }

    /** Relê o arquivo. Erro de leitura mantém o último bom e guarda a mensagem. */
    public static synchronized String carregar() {
        // The time is recorded before parsing. A broken file is then not parsed again every 2
        // seconds, only after it changes again, and the last good config stays in use meanwhile.
        dataVista = data();
        try {
            if (!Files.isRegularFile(arquivo())) {
                atual = new Config();
                ultimoErro = "";
                return "";
            }
            try (Reader r = Files.newBufferedReader(arquivo(), StandardCharsets.UTF_8)) {
                atual = normalizar(GSON.fromJson(r, Config.class));
                ultimoErro = "";
            }
        } catch (IOException | RuntimeException e) {
            // A read error keeps the last good config. Only the first load falls back to defaults.
            if (atual == null) atual = new Config();
            ultimoErro = String.valueOf(e.getMessage());
        }
        return ultimoErro;
    }

    static Config normalizar(Config c) {
        // Gson returns null for an empty file and leaves fields null when the JSON has explicit
        // nulls. Here they are reset to usable defaults.
        if (c == null) c = new Config();
        if (c.dimensao == null) c.dimensao = "";
        if (c.instaladoPor == null) c.instaladoPor = "";
        if (c.mundoExigido == null || c.mundoExigido.isBlank()) c.mundoExigido = "minecraft:survival_smp";
        if (c.pontos == null) c.pontos = new LinkedHashMap<>();
        return c;
    }

    /** Copia da configuração normalizada. */
    public static Config copia(Config de) {
        // The JSON round trip gives separate arrays and a separate map, so the copy shares nothing
        // mutable with the source.
        Config novo = normalizar(GSON.fromJson(GSON.toJson(de), Config.class));
        return novo;
    }

    /** Grava (com backup {@code .antes} do anterior). */
    public static synchronized void gravar(Config cfg) throws IOException {
        Path dest = arquivo();
        Files.createDirectories(dest.getParent());
        if (Files.isRegularFile(dest))
            Files.copy(dest, dest.resolveSibling(dest.getFileName() + ".antes"), StandardCopyOption.REPLACE_EXISTING);
        Path tmp = dest.resolveSibling(dest.getFileName() + ".tmp");
        try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
            GSON.toJson(cfg, w);
            w.write("\n");
        }
        // Writing to .tmp and then moving it means a reload never reads a half-written file. The
        // previous file is kept as .antes.
        Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING);
        // The cache gets its own copy, so later changes the caller makes to cfg do not reach get()
        // until gravar is called again.
        atual = copia(cfg);
        // Recording the time of our own write keeps get() from reloading the file just written.
        dataVista = data();
        ultimoErro = "";
    }
}
