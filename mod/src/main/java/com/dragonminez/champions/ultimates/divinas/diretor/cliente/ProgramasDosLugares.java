/*
 * Compiles the stage shader programs and one window program spread over client ticks, so the game
 * does not stall while they build. Programs are created on request in an insertion-ordered map,
 * start in the queue, and move to ready or failed. Each tick-end handler counts ticks, tracks how
 * long the player has been still, queues programs for reachable techniques every 40 ticks, then
 * starts or finishes at most one program. With the parallel-compile extension, a raw GL program is
 * linked in the background first and only finished once the driver reports it complete. Without
 * it, a ShaderInstance is built directly, and only while idle.
 */
package com.dragonminez.champions.ultimates.divinas.diretor.cliente;

import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.ultimates.divinas.UltimatesDivinas;
import com.dragonminez.champions.ultimates.divinas.diretor.DiretorDivino;
import com.dragonminez.champions.ultimates.divinas.diretor.Palco;
import com.dragonminez.champions.ultimates.divinas.diretor.Roteiro;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.preprocessor.GlslPreprocessor;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.KHRParallelShaderCompile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compila as pinturas dos lugares aos poucos, a cada tick do cliente, para não
 * travar o jogo de uma vez.
 * <ul>
 *   <li>Sem link paralelo: fecha um lugar por vez, só com o jogador parado ou numa
 *   tela e fora da cena, espaçado em relação ao último fechamento.</li>
 *   <li>Com link paralelo: liga até 3 por vez e fecha um por rodada.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ProgramasDosLugares {

    private static final Logger LOG = LoggerFactory.getLogger("DiretorDivino");

    /**
     * Map key is BASE plus the number, but the program name adds "_u": place 7 has key
     * "diretor_palco_pintura7" and name "diretor_palco_pintura_u7".
     */
    private static final String BASE = "diretor_palco_pintura";
    /**
     * Used as the map key, while the window program's name becomes "ud_janela_u0" because its id
     * is -1 and its letter is 0.
     */
    private static final String JANELA = "ud_janela";
    /**
     * In parallel mode, a new program starts linking only while fewer than this many are linking.
     */
    private static final int JUNTOS = 3;
    /**
     * Minimum ticks between two finishes: this one applies on a screen, ENTRE_CENA during a scene,
     * and ENTRE_CALMO otherwise.
     */
    private static final int ENTRE_TELA = 2;
    private static final int ENTRE_CALMO = 10;
    private static final int ENTRE_CENA = 2;
    /**
     * Consecutive still ticks before the player counts as idle.
     */
    private static final int PARADO = 15;
    /**
     * Compared squared, as 4096, against the other player's value.
     */
    private static final int PERTO = 64;

    /**
     * Insertion order settles ties: the first queued entry is picked unless a later one is urgent
     * and it is not.
     */
    private static final Map<String, Programa> TODOS = new LinkedHashMap<>();
    /**
     * Techniques already queued since the last reload, so each technique is requested once.
     */
    private static final Set<String> AQUECIDAS = new HashSet<>();

    /**
     * Null until set, and pedir skips the window program while it is null.
     */
    private static VertexFormat formatoDaJanela;
    /**
     * Null until the first probe, then fixed for the session.
     */
    private static Boolean paralelo;
    /**
     * Counts only ticks that have both a world and a player.
     */
    private static int agora;
    /**
     * Value of agora at the last finish, used for spacing finishes.
     */
    private static int ultimo;
    private static int parado;
    private static int prontos;
    private static int falhas;

    // Bloqueio total que o jogador sentiu ao fechar lugares, e o pior de todos.
    private static long travou;
    private static long pior;

    private ProgramasDosLugares() {
    }

    /**
     * Returns null until the program is ready, and marks it urgent so it jumps the queue.
     */
    static ShaderInstance palco(int lugar) {
        return pegar(doPalco(lugar));
    }

    public static ShaderInstance janela(VertexFormat formato) {
        formatoDaJanela = formato;
        return pegar(daJanela());
    }

    /**
     * Pede a compilação dos lugares dos palcos dados; pinturas abaixo de 20 pedem
     * também a janela, se o formato dela já é conhecido.
     */
    static void pedir(Iterable<Palco> roteiro, boolean urgente) {
        for (Palco palco : roteiro) {
            // A negative pintura means the stage has no program.
            if (palco.pintura() < 0) {
                continue;
            }
            marcar(doPalco(palco.pintura()), urgente);
            if (palco.pintura() < 20 && formatoDaJanela != null) {
                marcar(daJanela(), urgente);
            }
        }
    }

    public static void formatoDaJanela(VertexFormat formato) {
        formatoDaJanela = formato;
    }

    /**
     * Frees the raw GL objects and closes the built shaders. The programs are then recreated
     * lazily in the queue, but the tick counters, the parallel probe and the window format are
     * kept.
     */
    static void recarregou() {
        for (Programa programa : TODOS.values()) {
            soltarCru(programa);
            if (programa.shader != null) {
                programa.shader.close();
            }
        }
        TODOS.clear();
        AQUECIDAS.clear();
        falhas = 0;
        prontos = 0;
        pior = 0;
        travou = 0;
    }

    public static String estado() {
        // The queue count covers both queued and linking programs: 10 entries with 6 ready and 1
        // failed shows 3.
        return "lugares " + prontos + " prontos, " + (TODOS.size() - prontos - falhas) + " na fila, " + falhas
                + " recusados, parada total " + travou + " ms (pior " + pior + ")";
    }

    private static Programa doPalco(int lugar) {
        // Reuses the existing entry, so each place is compiled once per reload.
        return TODOS.computeIfAbsent(BASE + lugar,
                c -> new Programa(BASE, LugarFonte.letra(lugar), lugar, DefaultVertexFormat.f_85814_));
    }

    private static Programa daJanela() {
        // The format is captured when the entry is first created, so later format changes only
        // apply after recarregou.
        return TODOS.computeIfAbsent(JANELA, c -> new Programa(JANELA, 0, -1, formatoDaJanela));
    }

    private static void marcar(Programa programa, boolean urgente) {
        // Urgency is only ever added, never cleared, and ready programs are not marked.
        programa.urgente |= urgente && programa.estado != Estado.PRONTO;
    }

    private static ShaderInstance pegar(Programa programa) {
        // Failed programs also have a null shader, but marking them has no effect because the scan
        // ignores that state.
        if (programa.shader == null) {
            marcar(programa, true);
        }
        return programa.shader;
    }

    @SubscribeEvent
    public static void aoTick(TickEvent.ClientTickEvent event) {
        // Works only once per tick, at the end phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (mc.f_91073_ == null || player == null) {
            return;
        }
        agora++;
        try {
            // The counter grows by one on each tick where all three player checks pass, and drops
            // to 0 on any tick where one fails.
            parado = player.f_20916_ <= 0 && !player.f_20911_
                    && !(player.m_20184_().m_165925_() > 1.0E-4) ? parado + 1 : 0;
            if (agora % 40 == 0) {
                aquecer(mc, player);
            }
            if (!TODOS.isEmpty()) {
                trabalhar(DiretorCliente.ativo(), mc.f_91080_ != null,
                        mc.f_91080_ != null || parado >= PARADO);
            }
        } catch (RuntimeException | LinkageError erro) {
            LOG.error("lugares pintados: {}", erro.toString());
        }
    }

    private static void trabalhar(boolean emPalco, boolean emJanela, boolean ocioso) {
        int ligando = 0;
        int fila = 0;
        Programa paraFechar = null;
        Programa paraLigar = null;
        for (Programa programa : TODOS.values()) {
            if (programa.estado == Estado.LIGANDO) {
                ligando++;
                // Polls the extension's non-blocking status, and caches the result once it is
                // true.
                if (!programa.completo) {
                    programa.completo = GL20.glGetProgrami(programa.prog,
                            KHRParallelShaderCompile.GL_COMPLETION_STATUS_KHR) != GL20.GL_FALSE;
                }
                // Because && binds before ||, a finished link qualifies if its source compiled
                // before, or if the player is idle and no scene is active; an urgent candidate
                // replaces a non-urgent one.
                if (programa.completo && (programa.feito || ocioso && !emPalco)
                        && (paraFechar == null || programa.urgente && !paraFechar.urgente)) {
                    paraFechar = programa;
                }
            } else if (programa.estado == Estado.FILA) {
                fila++;
                // Picks the first queued program, or the first urgent one if any is urgent.
                if (paraLigar == null || programa.urgente && !paraLigar.urgente) {
                    paraLigar = programa;
                }
            }
        }
        if (ligando + fila == 0) {
            return;
        }
        // Example: agora 105 and ultimo 100 give 5 ticks, which fits the 2-tick gap on a screen
        // but not the 10-tick gap when calm.
        boolean cabe = agora - ultimo >= (emPalco ? ENTRE_CENA : emJanela ? ENTRE_TELA : ENTRE_CALMO);
        if (!paralelo()) {
            // Sem link paralelo o ShaderInstance compila tudo de uma vez: só fora da cena
            // e com o jogador parado ou numa tela.
            if (paraLigar != null && cabe && !emPalco && ocioso) {
                fechar(paraLigar);
            }
        } else {
            // Starts at most one program per tick.
            if (paraLigar != null && ligando < JUNTOS) {
                comecar(paraLigar);
            }
            if (paraFechar != null && cabe) {
                fechar(paraFechar);
            }
        }
        // Counts are taken before this tick's finish, so this holds on the tick that settles the
        // last pending program. Example: 5 entries with 4 ready and 1 linking; the finish makes
        // prontos 5.
        if (fila + ligando == 1 && prontos + falhas == TODOS.size()) {
            LugaresFeitos.gravar();
            LOG.info("{}", estado());
        }
    }

    private static boolean paralelo() {
        if (paralelo == null) {
            // Asks the driver for two compiler threads.
            paralelo = GL.getCapabilities().GL_KHR_parallel_shader_compile;
            if (paralelo) {
                KHRParallelShaderCompile.glMaxShaderCompilerThreadsKHR(2);
            }
        }
        return paralelo;
    }

    /**
     * Reads the rewritten descriptor to find the vertex shader, expands includes in both sources,
     * compiles both stages, then links without waiting. Completion is polled later in trabalhar.
     */
    private static void comecar(Programa programa) {
        try {
            ResourceProvider recursos = recursos(programa);
            String ficha = texto(recursos, "shaders/core/" + programa.nome + ".json");
            String vsh = JsonParser.parseString(ficha).getAsJsonObject()
                    .get("vertex").getAsString();
            programa.vs = cru(GL20.GL_VERTEX_SHADER,
                    montar(recursos, "shaders/core/" + new ResourceLocation(vsh).m_135815_() + ".vsh"));
            programa.fonte = montar(recursos, "shaders/core/" + programa.nome + ".fsh");
            // Fonte já compilada antes pode fechar sem esperar o jogador parar.
            programa.feito = LugaresFeitos.tem(programa.nome, programa.fonte);
            programa.fs = cru(GL20.GL_FRAGMENT_SHADER, programa.fonte);
            programa.prog = GL20.glCreateProgram();
            GL20.glAttachShader(programa.prog, programa.vs);
            GL20.glAttachShader(programa.prog, programa.fs);
            // Amarra os atributos na ordem em que a ficha os declara.
            List<String> atributos = LugarFonte.atributos(ficha);
            for (int i = 0; i < atributos.size(); i++) {
                GL20.glBindAttribLocation(programa.prog, i, atributos.get(i));
            }
            GL20.glLinkProgram(programa.prog);
            programa.estado = Estado.LIGANDO;
        } catch (IOException | RuntimeException erro) {
            // Falha na largada vira recusa limpa: o lugar não nasce.
            recusar(programa, erro.toString());
        }
    }

    /**
     * Times the blocking work. In non-parallel mode prog is 0, so the link check is skipped and
     * the ShaderInstance does all the compiling itself.
     */
    private static void fechar(Programa programa) {
        long medir = System.nanoTime();
        try {
            if (programa.prog != 0
                    && GL20.glGetProgrami(programa.prog, GL20.GL_LINK_STATUS) == GL20.GL_FALSE) {
                // Each log is cut to 400 characters, and the fragment log is included because cru
                // does not check compile status.
                throw new IOException(GL20.glGetProgramInfoLog(programa.prog, 400)
                        + GL20.glGetShaderInfoLog(programa.fs, 400));
            }
            programa.shader = new ShaderInstance(recursos(programa),
                    ResourceLocation.fromNamespaceAndPath("dragonminez", programa.nome),
                    programa.formato);
            programa.estado = Estado.PRONTO;
            prontos++;
            // fonte is set only by comecar, so only programs built through the parallel path are
            // recorded.
            if (!programa.fonte.isEmpty()) {
                LugaresFeitos.mais(programa.nome, programa.fonte);
            }
            programa.fonte = "";
        } catch (IOException | RuntimeException erro) {
            recusar(programa, erro.toString());
        } finally {
            // The raw objects are deleted even on success, because the ShaderInstance is built
            // from the same rewritten resources rather than from prog.
            soltarCru(programa);
        }
        // Integer milliseconds: 2,400,000 ns counts as 2, and anything under 1 ms counts as 0.
        long gasto = (System.nanoTime() - medir) / 1_000_000;
        travou += gasto;
        pior = Math.max(pior, gasto);
        // Also set on failure, so a failed finish still spaces out the next one.
        ultimo = agora;
        LOG.debug("lugar {} {} em {} ms", programa.nome, programa.estado, gasto);
    }

    private static void recusar(Programa programa, String motivo) {
        // Failure is final until recarregou, so palco and janela keep returning null for this
        // program.
        programa.estado = Estado.FALHOU;
        falhas++;
        soltarCru(programa);
        LOG.error("o lugar {} não compilou nesta placa (fica o palco de reserva): {}",
                programa.nome, motivo);
    }

    private static int cru(int tipo, String fonte) {
        int id = GL20.glCreateShader(tipo);
        GL20.glShaderSource(id, fonte);
        GL20.glCompileShader(id);
        return id;
    }

    private static void soltarCru(Programa programa) {
        if (programa.prog != 0) {
            GL20.glDeleteProgram(programa.prog);
        }
        if (programa.vs != 0) {
            GL20.glDeleteShader(programa.vs);
        }
        if (programa.fs != 0) {
            GL20.glDeleteShader(programa.fs);
        }
        // Zeroing the ids makes repeated calls do nothing on the GL side.
        programa.vs = programa.fs = programa.prog = 0;
    }

    private static ResourceProvider recursos(Programa programa) {
        ResourceManager gestor = Minecraft.m_91087_().m_91098_();
        // Passes every path through to the game's resources except this program's descriptor and
        // fragment, which are read from the base program and rewritten.
        return caminho -> {
            boolean ficha = caminho.m_135815_().equals("shaders/core/" + programa.nome + ".json");
            if (!ficha && !caminho.m_135815_().equals("shaders/core/" + programa.nome + ".fsh")) {
                return gestor.m_213713_(caminho);
            }
            // Ficha e fragmento deste lugar saem da base, reescritos para ele.
            Optional<Resource> original = gestor.m_213713_(ResourceLocation.fromNamespaceAndPath(
                    "dragonminez", "shaders/core/" + programa.base + (ficha ? ".json" : ".fsh")));
            // A missing base file is passed on as empty, so the caller fails to find the resource.
            if (original.isEmpty()) {
                return original;
            }
            // The rewrite is lazy and runs each time the stream is opened.
            return Optional.of(new Resource(original.get().m_247173_(), () -> {
                String texto;
                try (InputStream abrir = original.get().m_215507_()) {
                    texto = new String(abrir.readAllBytes(), StandardCharsets.UTF_8);
                }
                String virado = ficha
                        ? LugarFonte.ficha(texto, "dragonminez:" + programa.nome, programa.id >= 0)
                        : LugarFonte.fragmento(texto, programa.letra, programa.id);
                return new ByteArrayInputStream(virado.getBytes(StandardCharsets.UTF_8));
            }));
        };
    }

    private static String texto(ResourceProvider recursos, String caminho) throws IOException {
        try (InputStream abrir =
                     recursos.m_215595_(ResourceLocation.fromNamespaceAndPath("dragonminez", caminho))) {
            return new String(abrir.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Lê o shader e expande os includes, cada um uma vez só. */
    private static String montar(ResourceProvider recursos, String caminho) throws IOException {
        // Fresh for each call, so an include is inlined once per shader and a repeat returns null.
        HashSet<String> feitos = new HashSet<>();
        return String.join("", new GlslPreprocessor() {
            @Override
            public String m_142138_(boolean angulo, String nome) {
                ResourceLocation recurso = new ResourceLocation(nome);
                ResourceLocation include = ResourceLocation.fromNamespaceAndPath(
                        recurso.m_135827_(), "shaders/include/" + recurso.m_135815_());
                if (!feitos.add(include.toString())) {
                    return null;
                }
                try (InputStream abrir = recursos.m_215595_(include)) {
                    return new String(abrir.readAllBytes(), StandardCharsets.UTF_8);
                } catch (IOException erro) {
                    // A read failure becomes a GLSL #error line, so the shader fails to compile
                    // and reports the message instead of throwing here.
                    return "#error " + erro.getMessage();
                }
            }
        }.m_166461_(texto(recursos, caminho)));
    }

    /**
     * Aquece só as técnicas que a sessão pode ter: as que o jogador destravou e as
     * da raça dos outros jogadores que estão perto.
     */
    private static void aquecer(Minecraft mc, LocalPlayer player) {
        // Com o Iris ligado não aquece nada.
        if (DiretorTela.iris()) {
            return;
        }
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent((StatsData data) -> {
            for (String id : new ArrayList<>(data.getTechniques().getUnlockedTechniques().keySet())) {
                // Only techniques known to UltimatesDivinas are queued.
                if (UltimatesDivinas.porId(id) != null) {
                    aquecer(id);
                }
            }
        });
        for (AbstractClientPlayer outro : mc.f_91073_.m_6907_()) {
            if (outro == player || outro.m_20280_(player) > (double) PERTO * PERTO) {
                continue;
            }
            raca(outro);
        }
    }

    /**
     * Quem está perto e em forma divina aquece as técnicas comuns e as da raça dele.
     */
    private static void raca(Player player) {
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent((StatsData data) -> {
            // Only players whose active form group is "godforms" count.
            if (!"godforms".equals(data.getCharacter().getActiveFormGroup())) {
                return;
            }
            RacaDivina raca = RacaDivina.de(
                    data.getCharacter().getRaceName(), data.getStatus().isAndroidUpgraded());
            if (raca == null) {
                return;
            }
            for (UltimatesDivinas.Ultimate ultimate : UltimatesDivinas.todas()) {
                if (ultimate.comum() || ultimate.raca() == raca) {
                    aquecer(ultimate.tecnica());
                }
            }
        });
    }

    private static void aquecer(String tecnica) {
        Roteiro roteiro = DiretorDivino.de(tecnica);
        // A technique without a Roteiro is not recorded, so it is checked again every 40 ticks.
        if (roteiro != null && AQUECIDAS.add(tecnica)) {
            // Queued without urgency.
            pedir(roteiro.palcos(), false);
        }
    }

    /**
     * In parallel mode a program goes from FILA to LIGANDO to PRONTO or FALHOU; otherwise FILA
     * goes straight to PRONTO or FALHOU.
     */
    private enum Estado {
        FILA, LIGANDO, PRONTO, FALHOU
    }

    private static final class Programa {
        final String nome;
        final String base;
        final int letra;
        final int id;
        final VertexFormat formato;
        Estado estado = Estado.FILA;
        boolean urgente;
        /**
         * Cached extension status, so a finished link is not polled again.
         */
        boolean completo;
        boolean feito;
        String fonte = "";
        /**
         * Raw GL ids, where 0 means there is none to delete.
         */
        int prog;
        int vs;
        int fs;
        ShaderInstance shader;

        Programa(String base, int letra, int id, VertexFormat formato) {
            this.base = base;
            this.letra = letra;
            this.id = id;
            this.formato = formato;
            // Places are named by id and the window by its letter: id 3 gives
            // "diretor_palco_pintura_u3".
            this.nome = base + "_u" + (id >= 0 ? id : letra);
        }
    }
}
