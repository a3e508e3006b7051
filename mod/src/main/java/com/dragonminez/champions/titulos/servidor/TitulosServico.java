package com.dragonminez.champions.titulos.servidor;

import com.dragonminez.champions.arquivos.ArquivoSeguro;
import com.dragonminez.champions.titulos.api.TituloConcedidoEvento;
import com.dragonminez.champions.titulos.comum.TituloDef;
import com.dragonminez.champions.titulos.comum.TituloMeu;
import com.dragonminez.champions.titulos.rede.TitulosS2C;
import com.dragonminez.champions.torneio.servidor.TorneioTextos;
import com.dragonminez.champions.torneio.servidor.dados.GravadorAssincrono;
import com.dragonminez.common.network.NetworkHandler;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Dono do estado de títulos no servidor:
 *
 * <ul>
 *   <li>O <b>catálogo</b> ({@link TitulosCatalogo}).</li>
 *   <li>A <b>posse</b> ({@code dragonminez/titulos/jogadores.json}) — por conta (UUID).</li>
 *   <li>O <b>título equipado</b> de cada online — espelhado pro cliente.</li>
 *   <li>O <b>contador</b> dos títulos com evento.</li>
 * </ul>
 *
 * <p>Toda mudança marca o estado como sujo; o arquivo é gravado no tique do servidor
 * dois segundos depois da primeira mudança, e de novo ao parar o servidor.</p>
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class TitulosServico {

    private TitulosServico() {}

    /** O que aconteceu numa concessão. */
    public enum Resultado {
        /** Ganhou agora. */
        NOVO,
        /** Já tinha, e recebeu de novo. */
        REPETIDO,
        /** Já tinha e a concessão era de uma vez só. */
        JA_TINHA,
        /** O título não existe. */
        NAO_EXISTE
    }

    /**
     * Guards armazem, sujo and gravarEm. Every read or write of those three goes through this
     * lock.
     */
    private static final Object TRAVA = new Object();
    private static final GravadorAssincrono GRAVADOR = new GravadorAssincrono("titulos");
    /**
     * Read from other threads. Each method copies it into a local once, so it cannot become null
     * between the check and the use.
     */
    private static volatile MinecraftServer servidor;

    private static TitulosArmazem armazem = new TitulosArmazem();
    private static Path arquivo;
    private static boolean sujo;
    /** Quando o próximo salvamento pode cair. */
    private static long gravarEm;

    // ===== vida do servidor =====

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void iniciou(ServerStartedEvent e) {
        servidor = e.getServer();
        String erro = TitulosCatalogo.carregar();
        if (!erro.isEmpty()) LogUtils.getLogger().warn("[Titulos] catálogo: {}", erro);
        else if (!TitulosCatalogo.ultimoErro().isEmpty()) LogUtils.getLogger().warn("[Titulos] catálogo: {}", TitulosCatalogo.ultimoErro());

        arquivo = e.getServer().m_129843_(LevelResource.f_78182_)
                .resolve("dragonminez").resolve("titulos").resolve("jogadores.json");
        TitulosArmazem lido = new TitulosArmazem();
        try {
            ArquivoSeguro.conferir(arquivo);
            if (Files.exists(arquivo)) {
                lido = TitulosArmazem.deJson(JsonParser
                        .parseString(Files.readString(arquivo, StandardCharsets.UTF_8)).getAsJsonObject());
            }
        } catch (Exception falha) {
            // Arquivo ilegível: guarda uma cópia e começa vazio.
            LogUtils.getLogger().error("[Titulos] jogadores.json ilegível; guardando uma cópia e começando vazio", falha);
            // The timestamp suffix keeps older copies from being overwritten. If the copy itself
            // fails, the store still starts empty, and the next save replaces the unreadable file.
            try { Files.copy(arquivo, arquivo.resolveSibling("jogadores.json.ilegivel-" + System.currentTimeMillis())); }
            catch (Exception ignorada) {}
        }
        // The loaded store replaces the old one and sujo is cleared. A file just read is not
        // written back, and pending marks from a previous server run are discarded.
        synchronized (TRAVA) { armazem = lido; sujo = false; }

        LogUtils.getLogger().info("[Titulos] catálogo: {} ativo(s), {} desligado(s), {} feito(s) com contador",
                TitulosCatalogo.catalogo().size(), TitulosCatalogo.estado().desligados().size(),
                TitulosCatalogo.estado().gatilhos().size());
    }

    @SubscribeEvent
    public static void parou(ServerStoppedEvent e) {
        // Any pending changes are flushed before the wait, so the final write is among the ones
        // awaited.
        gravarJa();
        // Espera a gravação pendente terminar antes de largar o servidor.
        GRAVADOR.esperar(10_000L);
        // Cleared only after the save. From here on, lookups see no server and return "", -1 or
        // offline.
        servidor = null;
    }

    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent e) {
        // This is a cheap check without the lock. gravarJa checks again under the lock, so reading
        // a stale value here only delays the save by a tick or allows a harmless extra call.
        if (e.phase != TickEvent.Phase.END || !sujo || System.currentTimeMillis() < gravarEm) return;
        gravarJa();
    }

    @SubscribeEvent
    public static void comandos(RegisterCommandsEvent e) {
        TitulosComandos.registrar(e.getDispatcher());
    }

    // ===== entrada e saída =====

    @SubscribeEvent
    public static void entrou(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        List<String> novos = new ArrayList<>();
        String eq;
        synchronized (TRAVA) {
            // The name is stored again on every login, so a renamed account shows its current
            // name.
            armazem.lembrarNome(p.m_20148_(), p.m_36316_().getName());
            eq = equipadoValido(p.m_20148_());
            for (TituloMeu m : armazem.lista(p.m_20148_())) {
                // Only unseen titles that still exist in the catalogue are announced.
                if (!m.visto() && TitulosCatalogo.def(m.id()) != null) novos.add(m.id());
            }
        }
        // Catálogo, equipados, meus e contador num pacote só; os ainda não vistos vão junto
        // pro aviso.
        byte partes = (byte) (0xb | (novos.isEmpty() ? 0 : 16));
        NetworkHandler.sendToPlayer(new TitulosS2C(partes, new ArrayList<>(TitulosCatalogo.catalogo().values()),
                TitulosCatalogo.categorias(), equipadosOnline(), meus(p.m_20148_()), eq,
                progresso(p.m_20148_()), novos), p);
        // Avisa os outros do título que ele traz equipado.
        if (!eq.isEmpty()) paraOutros(p, delta(p.m_20148_(), eq));
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        String eq;
        synchronized (TRAVA) { eq = equipadoValido(p.m_20148_()); }
        // Avisa os outros que o título dele saiu junto.
        if (!eq.isEmpty()) paraOutros(p, delta(p.m_20148_(), ""));
        TitulosFeitos.esquecer(p.m_20148_());
    }

    // ===== ações (todo mundo chama estes, nunca encosta no arquivo) =====

    /** Concede o título; {@code false} só se ele não existe. */
    public static boolean conceder(UUID conta, String nome, String tituloId, String origem) {
        // Both NOVO and REPETIDO count as success here.
        return conceder(conta, nome, tituloId, origem, false) != Resultado.NAO_EXISTE;
    }

    public static Resultado conceder(UUID conta, String nome, String tituloId, String origem, boolean umaVez) {
        TituloDef d = TitulosCatalogo.def(tituloId);
        // A null account is reported the same way as a missing title.
        if (conta == null || d == null) return Resultado.NAO_EXISTE;
        TitulosCatalogo.Geral geral = TitulosCatalogo.geral();
        boolean equipou = false;
        final int vezes;
        final Resultado r;
        synchronized (TRAVA) {
            boolean tinha = armazem.tem(conta, d.id());
            // Returning early leaves the state untouched and not marked dirty, and sends or posts
            // nothing.
            if (umaVez && tinha) return Resultado.JA_TINHA;
            vezes = armazem.conceder(conta, nome, d.id(), origem, System.currentTimeMillis()).vezes;
            r = tinha ? Resultado.REPETIDO : Resultado.NOVO;
            // Auto-equip happens only when the account has nothing equipped, so it never replaces
            // a title the player chose.
            if (geral.equiparPrimeiro() && armazem.equipado(conta).isEmpty()) {
                equipou = armazem.equipar(conta, d.id());
            }
            marcarSujo();
        }
        // Everything from here on runs after the lock is released. Sending packets, announcing,
        // posting the event and the recursive grants below all happen without holding TRAVA.
        ServerPlayer p = online(conta);
        if (p != null) {
            enviarMeus(p, List.of(d.id()));
            if (geral.avisoChat()) p.m_213846_(Component.m_237110_("titulos.aviso.ganhou",
                            Component.m_237113_(d.nome(idioma(p))).m_130938_(s -> s.m_178520_(d.cor())))
                    .m_130940_(ChatFormatting.GOLD));
        }
        // Quem está online já vê o título equipado sem precisar reabrir nada.
        if (equipou) paraTodos(delta(conta, d.id()));
        // Da terceira raridade pra cima vira anúncio pro servidor inteiro.
        if (r == Resultado.NOVO && d.raridade() >= 3 && geral.anunciarLendario()) anunciar(nome, d);
        try {
            MinecraftForge.EVENT_BUS.post(new TituloConcedidoEvento(
                    conta, nome, d.id(), r == Resultado.NOVO, origem == null ? "" : origem));
        } catch (RuntimeException falha) {
            // Ouvinte que falha não desfaz a concessão.
            LogUtils.getLogger().warn("[Titulos] ouvinte do TituloConcedidoEvento falhou", falha);
        }

        // Títulos que pedem "N vezes este título": cada concessão pode destravar um deles,
        // concedido uma vez só.
        for (String alvo : TitulosCatalogo.comEvento("titulo_vezes")) {
            // Skips a title that counts itself, which would otherwise grant itself recursively.
            if (alvo.equals(d.id())) continue;
            TitulosGatilho g = TitulosCatalogo.gatilho(alvo);
            // vezes is how many times d has been granted. With a goal of 5 for d, the fifth grant
            // unlocks alvo. Because the call passes umaVez, the sixth grant returns JA_TINHA
            // instead of granting alvo again.
            if (g != null && g.aceita(d.id()) && vezes >= g.quantidade()) {
                conceder(conta, nome, alvo, origem, true);
            }
        }
        return r;
    }

    /** Soma {@code n} ocorrências de {@code evento} com {@code valor} no contador do jogador. */
    public static void contar(ServerPlayer p, String evento, String valor, int n) {
        if (p == null) return;
        contar(p.m_20148_(), p.m_36316_().getName(), evento, valor, n);
    }

    /** A versão por UUID; concede o título quando o contador chega na quantidade pedida. */
    public static void contar(UUID conta, String nome, String evento, String valor, int n) {
        // Zero or negative amounts are ignored, so this method never lowers a counter. Only
        // definirProgresso can set one lower.
        if (conta == null || n <= 0) return;
        List<String> ids = TitulosCatalogo.comEvento(evento);
        if (ids.isEmpty()) return;
        for (String id : ids) {
            TitulosGatilho g = TitulosCatalogo.gatilho(id);
            if (g == null || !g.aceita(valor)) continue;
            final int v;
            synchronized (TRAVA) {
                // Título que já tem não conta mais.
                if (armazem.tem(conta, id)) continue;
                v = armazem.somarProgresso(conta, nome, id, n);
                marcarSujo();
            }
            // Granting with umaVez rechecks ownership under the lock. If two counts both cross the
            // goal, only the first one grants and the second gets JA_TINHA. Example: goal 10,
            // progress 8, n = 3 gives v = 11, so the title is granted.
            if (v >= g.quantidade()) conceder(conta, nome, id, "", true);
        }
    }

    public static boolean remover(UUID conta, String tituloId) {
        final boolean eraEquipado;
        final boolean tinha;
        synchronized (TRAVA) {
            // The equipped id is read before removing. The comparison ignores case and surrounding
            // spaces, and a null id counts as "".
            eraEquipado = armazem.equipado(conta).equalsIgnoreCase(tituloId == null ? "" : tituloId.trim());
            tinha = armazem.remover(conta, tituloId);
            if (tinha) marcarSujo();
        }
        if (!tinha) return false;
        ServerPlayer p = online(conta);
        if (p != null) enviarMeus(p);
        // The broadcast only happens if the player is online. Offline players are never in the
        // equipped lists that clients receive.
        if (eraEquipado && p != null) paraTodos(delta(conta, ""));
        return true;
    }

    public static boolean equipar(UUID conta, String tituloId) {
        TituloDef d = TitulosCatalogo.def(tituloId);
        if (d == null) return false;
        synchronized (TRAVA) {
            if (!armazem.equipar(conta, d.id())) return false;
            marcarSujo();
        }
        ServerPlayer p = online(conta);
        if (p != null) { enviarMeus(p); paraTodos(delta(conta, d.id())); }
        return true;
    }

    public static void desequipar(UUID conta) {
        final boolean mudou;
        synchronized (TRAVA) { mudou = armazem.desequipar(conta); if (mudou) marcarSujo(); }
        if (!mudou) return;
        ServerPlayer p = online(conta);
        if (p != null) { enviarMeus(p); paraTodos(delta(conta, "")); }
    }

    /** O jogador já viu o que ganhou: tira o selo de novo. */
    public static void marcarVistos(ServerPlayer p) {
        final boolean mudou;
        synchronized (TRAVA) { mudou = armazem.marcarVistos(p.m_20148_()); if (mudou) marcarSujo(); }
        if (mudou) enviarMeus(p);
    }

    /** Define o contador de um título e reenvia pro jogador, se online. */
    public static void definirProgresso(UUID conta, String tituloId, int n) {
        // This always marks the state dirty, even when the value does not change.
        synchronized (TRAVA) { armazem.definirProgresso(conta, tituloId, n); marcarSujo(); }
        ServerPlayer p = online(conta);
        if (p != null) enviarMeus(p);
    }

    /** O contador do jogador para um título-evento. */
    public static int progresso(UUID conta, String tituloId) {
        synchronized (TRAVA) { return armazem.progresso(conta, tituloId); }
    }

    public static int quantosTem(String tituloId) {
        synchronized (TRAVA) { return armazem.quantosTem(tituloId); }
    }

    /** Reenvia tudo e manda o cliente abrir a tela de títulos. */
    public static void abrir(ServerPlayer p) {
        reenviar(p);
        // 32 carries no data, so reenviar runs first to give the screen fresh contents.
        NetworkHandler.sendToPlayer(TitulosS2C.so((byte) 32, List.of()), p);
    }

    /** Manda o cliente mostrar o título como teste; {@code false} se ele não existe. */
    public static boolean testar(ServerPlayer p, String tituloId) {
        TituloDef d = TitulosCatalogo.def(tituloId);
        if (d == null) return false;
        NetworkHandler.sendToPlayer(TitulosS2C.so((byte) 64, List.of(d.id())), p);
        return true;
    }

    // ===== consulta =====

    public static Optional<String> equipado(UUID conta) {
        synchronized (TRAVA) { String e = equipadoValido(conta); return e.isEmpty() ? Optional.empty() : Optional.of(e); }
    }

    public static List<TituloMeu> lista(UUID conta) {
        synchronized (TRAVA) { return armazem.lista(conta); }
    }

    public static boolean tem(UUID conta, String tituloId) {
        synchronized (TRAVA) { return armazem.tem(conta, tituloId); }
    }

    /**
     * O nome do título equipado pelo jogador online, ou {@code ""} se ele está offline ou não
     * usa título.
     *
     * @param idioma o idioma do nome ("pt_br"/"en_us"); nulo ou vazio cai em pt_br.
     */
    public static String textoEquipado(String nomeDoJogador, String idioma) {
        MinecraftServer s = servidor;
        if (s == null || nomeDoJogador == null) return "";
        ServerPlayer p = s.m_6846_().m_11255_(nomeDoJogador);
        if (p == null) return "";
        String id; synchronized (TRAVA) { id = equipadoValido(p.m_20148_()); }
        TituloDef d = TitulosCatalogo.def(id);
        return d == null ? "" : d.nome(idioma == null || idioma.isBlank() ? "pt_br" : idioma);
    }

    /** Cor do equipado em {@code "#RRGGBB"} (ou {@code ""}). */
    public static String corEquipada(String nomeDoJogador) {
        MinecraftServer s = servidor;
        if (s == null || nomeDoJogador == null) return "";
        ServerPlayer p = s.m_6846_().m_11255_(nomeDoJogador);
        if (p == null) return "";
        String id; synchronized (TRAVA) { id = equipadoValido(p.m_20148_()); }
        TituloDef d = TitulosCatalogo.def(id);
        // The mask drops the top byte, so 0xFFAA3300 becomes "#AA3300".
        return d == null ? "" : String.format(Locale.ROOT, "#%06X", d.cor() & 0xFFFFFF);
    }

    /** Raridade do equipado, ou −1 se nenhum. */
    public static int raridadeEquipada(String nomeDoJogador) {
        MinecraftServer s = servidor;
        if (s == null || nomeDoJogador == null) return -1;
        ServerPlayer p = s.m_6846_().m_11255_(nomeDoJogador);
        if (p == null) return -1;
        String id; synchronized (TRAVA) { id = equipadoValido(p.m_20148_()); }
        TituloDef d = TitulosCatalogo.def(id);
        return d == null ? -1 : d.raridade();
    }

    /** Recarrega o catálogo e reenvia tudo a quem está online. Devolve "" no sucesso. */
    public static String recarregar() {
        String erro = TitulosCatalogo.carregar();
        // On a load error, nobody is resent anything and the error text is returned to the caller.
        if (!erro.isEmpty()) return erro;
        MinecraftServer s = servidor;
        if (s != null) for (ServerPlayer p : s.m_6846_().m_11314_()) reenviar(p);
        if (!TitulosCatalogo.ultimoErro().isEmpty()) LogUtils.getLogger().warn("[Titulos] catálogo: {}", TitulosCatalogo.ultimoErro());
        return "";
    }

    /** Reenvia catálogo, equipados, os títulos do jogador e o contador dele. */
    public static void reenviar(ServerPlayer p) {
        final String meu; synchronized (TRAVA) { meu = equipadoValido(p.m_20148_()); }
        NetworkHandler.sendToPlayer(new TitulosS2C((byte) 11,
                new ArrayList<>(TitulosCatalogo.catalogo().values()), TitulosCatalogo.categorias(),
                equipadosOnline(), meus(p.m_20148_()), meu, progresso(p.m_20148_()), List.of()), p);
    }

    /** Só os títulos do jogador e o contador dele. */
    public static void enviarMeus(ServerPlayer p) { enviarMeus(p, List.of()); }

    public static void enviarMeus(ServerPlayer p, List<String> novos) {
        final String meu; synchronized (TRAVA) { meu = equipadoValido(p.m_20148_()); }
        // 8 alone sends only the player's titles and counter. 16 is added only when novos has
        // entries, and a null list counts as empty.
        byte partes = (byte) (8 | (novos == null || novos.isEmpty() ? 0 : 16));
        NetworkHandler.sendToPlayer(new TitulosS2C(partes, List.of(), List.of(),
                Map.of(), meus(p.m_20148_()), meu, progresso(p.m_20148_()), novos), p);
    }

    /** O idioma do jogador, como o torneio o lê. */
    static String idioma(ServerPlayer p) { return TorneioTextos.idioma(p); }

    /** Anuncia no chat de todos o título ganho, no idioma de cada um. */
    private static void anunciar(String nome, TituloDef d) {
        MinecraftServer s = servidor;
        if (s == null) return;
        for (ServerPlayer q : s.m_6846_().m_11314_()) {
            q.m_213846_(Component.m_237110_("titulos.aviso.lendario",
                    Component.m_237113_(nome != null ? nome : "?").m_130940_(ChatFormatting.WHITE),
                    Component.m_237113_(d.nome(idioma(q))).m_130938_(st -> st.m_178520_(d.cor())))
                    .m_130940_(ChatFormatting.GOLD));
        }
    }

    // ===== montagem dos pacotes =====

    /** O equipado do jogador se o título ainda existir no catálogo; senão {@code ""}. */
    private static String equipadoValido(UUID u) {
        String e = armazem.equipado(u);
        // A title that has left the catalogue reads as "" but stays in the store, so it comes back
        // if the catalogue defines it again.
        return e.isEmpty() || TitulosCatalogo.def(e) == null ? "" : e;
    }

    private static List<TituloMeu> meus(UUID u) {
        synchronized (TRAVA) {
            List<TituloMeu> l = new ArrayList<>();
            for (TituloMeu m : armazem.lista(u)) if (TitulosCatalogo.def(m.id()) != null) l.add(m);
            return l;
        }
    }

    private static Map<String, Integer> progresso(UUID u) {
        Map<String, Integer> r = new LinkedHashMap<>();
        synchronized (TRAVA) {
            // Só os contadores de títulos que ainda têm gatilho no catálogo.
            for (Map.Entry<String, Integer> e : armazem.progressoDe(u).entrySet()) {
                // Counters whose title no longer has a trigger are left in the store but not sent.
                if (TitulosCatalogo.gatilho(e.getKey()) != null) r.put(e.getKey(), e.getValue());
            }
        }
        return r;
    }

    private static Map<UUID, String> equipadosOnline() {
        Map<UUID, String> m = new LinkedHashMap<>();
        MinecraftServer s = servidor;
        if (s == null) return m;
        synchronized (TRAVA) {
            for (ServerPlayer p : s.m_6846_().m_11314_()) {
                String e = equipadoValido(p.m_20148_());
                if (!e.isEmpty()) m.put(p.m_20148_(), e);
            }
        }
        return m;
    }

    /** Muda UM equipado; "" tira o título. */
    private static TitulosS2C delta(UUID u, String id) {
        Map<UUID, String> m = new LinkedHashMap<>();
        // A null id is sent as "", which clears the title for that player.
        m.put(u, id == null ? "" : id);
        return new TitulosS2C((byte) 4, List.of(), List.of(), m, List.of(), "", Map.of(), List.of());
    }

    private static void paraTodos(TitulosS2C msg) {
        MinecraftServer s = servidor;
        if (s == null) return;
        for (ServerPlayer p : s.m_6846_().m_11314_()) NetworkHandler.sendToPlayer(msg, p);
    }

    private static void paraOutros(ServerPlayer quem, TitulosS2C msg) {
        MinecraftServer s = servidor;
        if (s == null) return;
        for (ServerPlayer p : s.m_6846_().m_11314_()) {
            // Players are compared by identity, so only the given player object is skipped.
            if (p != quem) NetworkHandler.sendToPlayer(msg, p);
        }
    }

    private static ServerPlayer online(UUID u) {
        MinecraftServer s = servidor;
        return s == null || u == null ? null : s.m_6846_().m_11259_(u);
    }

    // ===== persistência deste servidor =====

    private static void marcarSujo() {
        // gravarEm is set only when the state goes from clean to dirty, so further changes never
        // push the save back. The file is written at most two seconds after the first unsaved
        // change, even if changes keep coming.
        if (!sujo) gravarEm = System.currentTimeMillis() + 2000L;
        sujo = true;
    }

    private static void gravarJa() {
        Path arq = arquivo;
        if (arq == null) return;
        String texto;
        synchronized (TRAVA) {
            // The dirty flag is checked again under the lock because tique reads it without the
            // lock. The flag is cleared in the same block that takes the JSON snapshot, so a
            // change made after this point marks the state dirty again and schedules a new save.
            if (!sujo) return;
            texto = TitulosCatalogo.GSON.toJson(armazem.paraJson()) + "\n";
            sujo = false;
        }
        // The write goes to GRAVADOR outside the lock, so game threads waiting on TRAVA never wait
        // for disk.
        GRAVADOR.escrever(arq, texto);
    }

}
