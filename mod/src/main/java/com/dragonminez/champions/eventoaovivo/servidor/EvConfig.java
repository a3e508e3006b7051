package com.dragonminez.champions.eventoaovivo.servidor;

import com.dragonminez.champions.eventoaovivo.comum.EvCaminho;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Config do evento ao vivo em {@code config/dragonminez/eventoaovivo/config.json}: horário (t0), destino,
 * pouso, câmera gravada da chegada, recompensa, comandos por fase e proteções. Lida uma vez e
 * regravada pelos comandos de administração.
 */
public final class EvConfig {
    private static final Logger LOG = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Um ponto de pouso. */
    public static final class Ponto {
        public double x, y, z;
        public float yaw;

        public Ponto() {}

        public Ponto(double x, double y, double z, float yaw) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
        }
    }

    /** O lugar para onde o evento leva os jogadores. */
    public static final class Destino {
        public String dimensao = "minecraft:overworld";
        public double x, y, z;
        public float yaw, pitch;

        public Destino() {}

        public Destino(String dimensao, double x, double y, double z, float yaw, float pitch) {
            this.dimensao = dimensao;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
        }
    }

    /** Uma chave da câmera gravada, em forma de JSON. */
    public static final class ChaveJ {
        public double t, x, y, z, yaw, pitch, fov, rolagem;
        public boolean manual;
        public int batida = -1;

        public static ChaveJ de(EvCaminho.Chave k) {
            ChaveJ j = new ChaveJ();
            j.t = k.t;
            j.x = k.x;
            j.y = k.y;
            j.z = k.z;
            j.yaw = k.yaw;
            j.pitch = k.pitch;
            j.fov = k.fov;
            j.rolagem = k.rolagem;
            j.manual = k.manual;
            j.batida = k.batida;
            return j;
        }

        public EvCaminho.Chave chave() {
            EvCaminho.Chave k = new EvCaminho.Chave();
            k.t = t;
            k.x = x;
            k.y = y;
            k.z = z;
            k.yaw = yaw;
            k.pitch = pitch;
            k.fov = fov;
            k.rolagem = rolagem;
            k.manual = manual;
            k.batida = batida;
            return k;
        }
    }

    /** Câmera da chegada gravada em jogo. */
    public static final class Camera {
        public String origem = "";
        public Destino destino;
        public double janela;
        public List<ChaveJ> chaves = new ArrayList<>();
        public Map<String, Object> relatorio = new LinkedHashMap<>();
        public String gravadoEm = "";
    }

    /** Pontos de pouso: "RAIO" em volta do destino ou "LISTA" fixa. */
    public static final class Pouso {
        public String modo = "RAIO";
        public double raio = 24.0;
        public int esperados = 64;
        public List<Ponto> pontos = new ArrayList<>();
    }

    /** O que quem assistiu recebe. */
    public static final class Recompensa {
        /** Desligada até a administração configurar a recompensa. */
        public boolean ativa = false;
        public String cosmetico = "";
        public String titulo = "";
        public double minimoSegundos = 60.0;
        /** Comandos do console por participante recompensado ({jogador}, {uuid}). */
        public List<String> comandosPorParticipante = new ArrayList<>();
    }

    /** Avisos que antecedem o show (bits ligados). */
    public static final class Pressagios {
        public boolean ceu = true;
        public boolean lua = true;
        public boolean sons = true;
        public boolean neblina = true;

        public int bits() {
            return (ceu ? 1 : 0) | (lua ? 2 : 0) | (sons ? 4 : 0) | (neblina ? 8 : 0);
        }
    }

    /** Quem chega depois do início. */
    public static final class Espectadores {
        public boolean puxar = true;
    }

    /** Proteções de quem está no show. */
    public static final class Protecoes {
        public boolean isentarAfk = true;
        public double kiMinimo = 0.5;
    }

    /** Entrada pelo comando do jogador. */
    public static final class Evento {
        public double recargaSegundos = 30.0;
        public double teleporteEm = 3.0;
    }

    public boolean ativo = false;
    /** Início do show (epoch ms); 0 = nada agendado. */
    public long t0EpochMs = 0L;
    public String fuso = "America/Sao_Paulo";
    public long avisoSegundos = 600L;
    /** Fim do reino aberto (epoch ms); 0 = t0 + abertoDias. */
    public long abertoAteEpochMs = 0L;
    public double abertoDias = 7.0;
    public int distanciaVisao = 0;
    public Destino destino;
    public Camera cameraChegada;
    public Pouso pouso = new Pouso();
    public Recompensa recompensa = new Recompensa();
    public Pressagios pressagios = new Pressagios();
    public Espectadores espectadores = new Espectadores();
    public Evento evento = new Evento();
    public Protecoes protecoes = new Protecoes();
    public boolean ocultarChat = true;
    public boolean fantasmasCompanheiros = true;
    public boolean puxarDeInstancias = false;
    public int invasaoAntesMinutos = 30;
    public List<String> comandosBloqueados = new ArrayList<>(List.of("spawn", "home", "tp", "tpa", "back", "warp"));
    /** Comandos do console por fase ("abrir", "comecar", "fim"...). */
    public Map<String, List<String>> comandosPorFase = new LinkedHashMap<>();

    private static volatile EvConfig atual = new EvConfig();
    private static volatile String ultimoErro = "";

    public EvConfig() {}

    /** Os comandos da fase; vazio sem nenhum. */
    public List<String> comandos(String fase) {
        List<String> l = comandosPorFase == null ? null : comandosPorFase.get(fase);
        return l == null ? List.of() : l;
    }

    public static EvConfig get() {
        return atual;
    }

    /** Troca a config em uso (testes). */
    public static void definir(EvConfig c) {
        atual = c == null ? new EvConfig() : normalizar(c);
    }

    public static String ultimoErro() {
        return ultimoErro;
    }

    public static Path arquivo() {
        return FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("eventoaovivo").resolve("config.json");
    }

    private static EvConfig normalizar(EvConfig c) {
        if (c.pouso == null) c.pouso = new Pouso();
        if (c.pouso.pontos == null) c.pouso.pontos = new ArrayList<>();
        if (c.pouso.modo == null) c.pouso.modo = "RAIO";
        if (c.recompensa == null) c.recompensa = new Recompensa();
        if (c.recompensa.comandosPorParticipante == null) c.recompensa.comandosPorParticipante = new ArrayList<>();
        if (c.pressagios == null) c.pressagios = new Pressagios();
        if (c.espectadores == null) c.espectadores = new Espectadores();
        if (c.evento == null) c.evento = new Evento();
        if (c.protecoes == null) c.protecoes = new Protecoes();
        if (c.comandosBloqueados == null) c.comandosBloqueados = new ArrayList<>();
        if (c.comandosPorFase == null) c.comandosPorFase = new LinkedHashMap<>();
        if (c.fuso == null || c.fuso.isBlank()) c.fuso = "America/Sao_Paulo";
        if (c.cameraChegada != null && c.cameraChegada.chaves == null) c.cameraChegada.chaves = new ArrayList<>();
        return c;
    }

    /** Lê o arquivo (cria com o padrão se faltar); com erro, mantém a config atual. */
    public static EvConfig carregar() {
        Path f = arquivo();
        try {
            if (!Files.exists(f)) {
                ultimoErro = "";
                salvar();
                return atual;
            }
            EvConfig lida = GSON.fromJson(Files.readString(f, StandardCharsets.UTF_8), EvConfig.class);
            atual = normalizar(lida == null ? new EvConfig() : lida);
            ultimoErro = "";
        } catch (IOException | RuntimeException e) {
            ultimoErro = e.toString();
            LOG.error("[EventoAoVivo] config ilegível, mantendo a anterior: {}", e.toString());
        }
        return atual;
    }

    /** Grava a config atual (arquivo temporário e troca). */
    public static void salvar() {
        Path f = arquivo();
        try {
            Files.createDirectories(f.getParent());
            Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(atual), StandardCharsets.UTF_8);
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | RuntimeException e) {
            LOG.error("[EventoAoVivo] não gravou a config: {}", e.toString());
        }
    }
}
