package com.dragonminez.champions.ambiente.api;

import com.dragonminez.champions.ambiente.comum.AmbienteTema;
import com.dragonminez.champions.ambiente.comum.EspacoCeuCalc;
import com.dragonminez.champions.ambiente.servidor.AmbienteApiPonte;
import com.dragonminez.champions.ambiente.servidor.AmbienteConfig;
import com.dragonminez.champions.ambiente.servidor.AmbienteServico;
import com.dragonminez.champions.ambiente.servidor.NatalServico;
import com.dragonminez.champions.api.comum.ApiServidor;
import com.dragonminez.champions.eventoaovivo.api.ChampionsEventoAoVivoApi;
import com.dragonminez.champions.eventoaovivo.servidor.EvConfig;
import com.dragonminez.common.compat.WorldGuardCompat;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * API pública do sistema de Ambiente: consultas e ajustes de tema, contador, show ao vivo e Natal.
 * Os métodos que alteram algo devolvem uma mensagem de erro, ou vazio em caso de sucesso.
 */
public final class ChampionsAmbienteApi {
    /**
     * Holder for static entry points only; never instantiated.
     */
    private ChampionsAmbienteApi() {
    }

    // ── apoio ───────────────────────────────────────────────────────────────────────────────────

    /** Servidor do sistema ou, na falta dele, o atual; pode ser null. */
    static MinecraftServer servidor() {
        // Prefers the server the Ambiente service holds and falls back to the lifecycle hook's
        // current server; both may be absent, so callers must handle null.
        MinecraftServer sistema = AmbienteServico.servidor();
        return sistema != null ? sistema : ServerLifecycleHooks.getCurrentServer();
    }

    /** Resolve jogador online por UUID ou nick; null se não encontrado. */
    static ServerPlayer jogador(String identificador) {
        MinecraftServer servidor = servidor();
        // No server, null or blank identifier all resolve to "not found" rather than throwing.
        if (servidor == null || identificador == null || identificador.isBlank()) return null;
        try {
            // UUID form is tried first. Any text that parses as a UUID is looked up only by UUID;
            // anything else throws IllegalArgumentException and falls through to the nick lookup.
            return servidor.m_6846_().m_11259_(UUID.fromString(identificador.trim()));
        } catch (IllegalArgumentException naoEhUuid) {
            return servidor.m_6846_().m_11255_(identificador.trim());
        }
    }

    /** Config ao vivo. Não salva sozinha — quem muda chama {@link #salvarAmbiente()} ou {@link #salvarContador()}. */
    static AmbienteConfig cfg() {
        // Returns the live object, so field writes take effect in memory at once but reach disk
        // only through a save helper.
        return AmbienteConfig.get();
    }

    /** Salva a config e reenvia o ambiente aos jogadores. */
    static String salvarAmbiente() {
        // Always returns "", so setters can end with return salvarAmbiente() and report success.
        AmbienteConfig.salvar();
        AmbienteServico.reenviarAmbiente(servidor());
        return "";
    }

    /** Salva a config e transmite só o estado do contador. */
    static String salvarContador() {
        AmbienteConfig.salvar();
        // Pushes only counter state, not the full ambient, so counter edits skip the heavier
        // resend.
        AmbienteServico.transmitirContador(servidor());
        return "";
    }

    // ── consultas ───────────────────────────────────────────────────────────────────────────────

    /** Ids dos temas, separados por vírgula. */
    public static String temas() {
        return String.join(",", AmbienteTema.ids());
    }

    /** Tema base vigente sobre o jogador. Vazio se offline. */
    public static String ambiente(String identificador) {
        ServerPlayer player = jogador(identificador);
        // Reduces the exact theme to its base via AmbienteTema.base; ambienteValor returns it
        // unreduced.
        return player == null ? "" : AmbienteTema.base(AmbienteServico.valorDe(player).tema());
    }

    /** Tema exato vigente sobre o jogador. Vazio se offline. */
    public static String ambienteValor(String identificador) {
        ServerPlayer player = jogador(identificador);
        return player == null ? "" : AmbienteServico.valorDe(player).tema();
    }

    /** Se o jogador está sob o tema base dado (qualquer tema se vazio). */
    public static boolean noAmbiente(String identificador, String tema) {
        String vigente = ambiente(identificador);
        // Offline yields false even when no theme is asked for.
        if (vigente.isEmpty()) return false;
        if (tema == null || tema.isBlank()) return true;
        // Comparison ignores case and surrounding spaces in the requested theme.
        return vigente.equalsIgnoreCase(tema.trim());
    }

    /** Se a flag de ambiente do WorldGuard está pronta. */
    public static boolean flagPronta() {
        return WorldGuardCompat.ambienceFlagReady();
    }

    // ── config geral ────────────────────────────────────────────────────────────────────────────

    public static String ligarAmbiente(boolean on) {
        cfg().ativo = on;
        return salvarAmbiente();
    }

    public static String definirIntensidade(double valor) {
        // The isFinite check is needed because NaN fails both range comparisons and would
        // otherwise be stored.
        if (!Double.isFinite(valor) || valor < 0 || valor > 1) return "intensidade de 0 a 1";
        cfg().intensidade = valor;
        return salvarAmbiente();
    }

    /**
     * Vincula uma região a um tema (id da região em minúsculas). Tema vazio remove o vínculo.
     */
    public static String vincularRegiao(String regiao, String tema) {
        if (regiao == null || regiao.isBlank()) return "informe a região";
        // Lower-casing with Locale.ROOT keeps region keys the same under any default locale.
        String id = regiao.trim().toLowerCase(java.util.Locale.ROOT);
        if (tema == null || tema.isBlank()) {
            // Removing an unbound region is a no-op but still saves and resends.
            cfg().regioes.remove(id);
            return salvarAmbiente();
        }
        // Validation happens before any write, so an unknown theme leaves the map untouched.
        if (AmbienteTema.analisar(tema).vazio()) return "tema desconhecido (temas: " + temas() + ")";
        cfg().regioes.put(id, tema.trim().toLowerCase(java.util.Locale.ROOT));
        return salvarAmbiente();
    }

    /** Regiões vinculadas a temas, serializadas. */
    public static String regioes() {
        return cfg().regioes.toString();
    }

    /**
     * Define o tema global (vazio remove). Se {@code dimensoes} vier preenchido (lista separada por vírgula),
     * substitui as dimensões onde o global vale.
     */
    public static String definirGlobal(String tema, String dimensoes) {
        // Only a non-blank theme is validated; null or blank falls through and clears the global
        // theme.
        if (tema != null && !tema.isBlank() && AmbienteTema.analisar(tema).vazio())
            return "tema desconhecido (temas: " + temas() + ")";
        cfg().global = tema == null ? "" : tema.trim().toLowerCase(java.util.Locale.ROOT);
        // Null or blank dimensions keep the current list; otherwise it is fully replaced. Example:
        // "a, ,b" becomes [a, b].
        if (dimensoes != null && !dimensoes.isBlank()) {
            cfg().globalDimensoes.clear();
            for (String parte : dimensoes.split(",")) if (!parte.isBlank()) cfg().globalDimensoes.add(parte.trim());
        }
        return salvarAmbiente();
    }

    /** Preview transitório por jogador: aplica o tema só pra ele por {@code segundos} (0 a 3600), sem salvar.
     * Tema vazio/null manda um preview sem tema. */
    public static String previewAmbiente(String identificador, String tema, double segundos) {
        ServerPlayer player = jogador(identificador);
        if (player == null) return "jogador offline";
        // Null or blank maps to NENHUM, which is then sent as a theme-less preview rather than
        // rejected.
        AmbienteTema.Valor valor = tema == null || tema.isBlank() ? AmbienteTema.Valor.NENHUM : AmbienteTema.analisar(tema);
        if (tema != null && !tema.isBlank() && valor.vazio()) return "tema desconhecido (temas: " + temas() + ")";
        // Duration is clamped to 0..3600 s, e.g. 5000 becomes 3600 and -3 becomes 0; an empty
        // value gets intensity 0.
        AmbienteServico.preview(player, valor.tema(), valor.vazio() ? 0.0f : valor.intensidade(),
                Math.max(0, Math.min(3600, segundos)));
        return "";
    }

    /** Ambiente pessoal do jogador (tema vazio limpa). */
    public static String definirAmbienteJogador(String identificador, String tema) {
        ServerPlayer player = jogador(identificador);
        if (player == null) return "jogador offline";
        if (tema == null || tema.isBlank()) {
            // Null clears the personal ambient.
            AmbienteServico.pessoal(player, null);
            return "";
        }
        AmbienteTema.Valor valor = AmbienteTema.analisar(tema);
        if (valor.vazio()) return "tema desconhecido (temas: " + temas() + ")";
        AmbienteServico.pessoal(player, valor);
        return "";
    }

    /** Remove o ambiente pessoal do jogador. */
    public static String limparAmbienteJogador(String identificador) {
        return definirAmbienteJogador(identificador, "");
    }

    /** Ambiente pessoal atual ({@code tema} ou {@code tema@i}); vazio se nenhum. */
    public static String ambienteJogador(String identificador) {
        var valor = AmbienteServico.pessoal(jogador(identificador));
        if (valor == null) return "";
        return valor.intensidade() >= 0.999f ? valor.tema()
                : valor.tema() + "@" + String.format(java.util.Locale.ROOT, "%.2f", valor.intensidade());
    }

    /** Valor do céu de espaço com a Terra, calculado por {@link EspacoCeuCalc}. */
    public static String espacoComTerra(double yawDeg, double elevDeg, double focusDeg) {
        return EspacoCeuCalc.valorComTerra(yawDeg, elevDeg, focusDeg);
    }

    /** Valor do céu de espaço girado, calculado por {@link EspacoCeuCalc}. */
    public static String espacoGirado(double yawDeg) {
        return EspacoCeuCalc.valorGirado(yawDeg);
    }

    /** {@link #espacoComTerra} com o yaw e a elevação do olhar do jogador. */
    public static String espacoTerraAqui(String identificador, double focusDeg) {
        ServerPlayer player = jogador(identificador);
        // The second angle is negated to feed it as elevation, the same conversion luaAqui uses.
        return player == null ? "" : espacoComTerra(player.m_146908_(), -player.m_146909_(), focusDeg);
    }

    /** {@link #espacoGirado} com o yaw do jogador. */
    public static String espacoGiradoAqui(String identificador) {
        ServerPlayer player = jogador(identificador);
        return player == null ? "" : espacoGirado(player.m_146908_());
    }

    /** Ambiente enviado ao cliente; vazio se offline. */
    public static String ambienteEnviado(String identificador) {
        var player = ApiServidor.jogador(identificador);
        return player == null ? "" : AmbienteApiPonte.enviado(player);
    }

    /** Fonte do ambiente vigente do jogador; vazio se offline. */
    public static String fonteAmbiente(String identificador) {
        var player = ApiServidor.jogador(identificador);
        return player == null ? "" : AmbienteApiPonte.fonte(player);
    }

    /** Ms até o preview expirar (jogador offline = 0). */
    public static long previewRestanteMs(String identificador) {
        var player = ApiServidor.jogador(identificador);
        return player == null ? 0 : AmbienteApiPonte.previewRestanteMs(player);
    }

    /** Jogadores com ambiente pessoal ativo; lista vazia sem servidor. */
    public static java.util.List<String> jogadoresComAmbiente() {
        MinecraftServer server = ApiServidor.servidor();
        // The empty fallback is immutable.
        return server == null ? java.util.List.of() : AmbienteApiPonte.pessoais(server);
    }

    /** Limpa todos os ambientes pessoais. Devolve quantos limpou; sem servidor, -1. */
    public static int limparAmbientesJogadores() {
        MinecraftServer server = ApiServidor.servidor();
        // -1 keeps "no server" distinct from "nothing to clear" (0).
        return server == null ? -1 : AmbienteApiPonte.limparPessoais(server);
    }

    public static boolean ambienteLigado() {
        return cfg().ativo;
    }

    public static double intensidade() {
        return cfg().intensidade;
    }

    public static double fade() {
        return cfg().fadeSegundos;
    }

    public static int intervaloTicks() {
        return cfg().intervaloTicks;
    }

    public static String definirFade(double segundos) {
        // Range is checked before the thread check, so an out-of-range value reports the range
        // error even off-thread.
        if (!Double.isFinite(segundos) || segundos < 0.2 || segundos > 20) return "fade de 0.2 a 20 segundos";
        // Config writes here are refused outside the server thread.
        if (!ApiServidor.naThread()) return "fora_da_thread";
        cfg().fadeSegundos = segundos;
        return salvarAmbiente();
    }

    public static String definirIntervaloTicks(int ticks) {
        if (ticks < 2 || ticks > 100) return "intervalo de 2 a 100 ticks";
        if (!ApiServidor.naThread()) return "fora_da_thread";
        cfg().intervaloTicks = ticks;
        return salvarAmbiente();
    }

    /** Posição da lua em graus: yaw normalizado a 0..360, elevação limitada a 5..80. */
    public static String definirLua(double yawDeg, double elevDeg) {
        if (!Double.isFinite(yawDeg) || !Double.isFinite(elevDeg)) return "valores inválidos";
        // Java's % keeps the sign of the dividend, hence the second modulo: -90 gives 270 and 450
        // gives 90.
        cfg().luaYaw = ((yawDeg % 360) + 360) % 360;
        // Elevation is clamped rather than rejected: 90 becomes 80 and 0 becomes 5.
        cfg().luaElev = Math.max(5, Math.min(80, elevDeg));
        return salvarAmbiente();
    }

    /** Posiciona a lua na direção do olhar do jogador. */
    public static String luaAqui(String identificador) {
        ServerPlayer player = jogador(identificador);
        if (player == null) return "jogador offline";
        return definirLua(player.m_146908_(), -player.m_146909_());
    }

    /**
     * Posiciona o contador na posição do jogador, {@code altura} blocos acima (6 se não for finita).
     */
    public static String contadorAqui(String identificador, double altura) {
        ServerPlayer player = jogador(identificador);
        if (player == null) return "jogador offline";
        // Non-finite height falls back to 6 blocks; finite negatives are kept and place the
        // counter below the player.
        double acima = Double.isFinite(altura) ? altura : 6d;
        return contadorLocal(player.m_9236_().m_46472_().m_135782_().toString(),
                player.m_20185_(), player.m_20186_() + acima, player.m_20189_());
    }

    /**
     * Posiciona o contador numa dimensão e coordenadas absolutas.
     */
    public static String contadorLocal(String dimensao, double x, double y, double z) {
        // All inputs are checked before any field is written, so a rejected call never leaves a
        // half-updated position.
        if (dimensao == null || dimensao.isBlank() || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z))
            return "local inválido";
        AmbienteConfig.Contador contador = cfg().contador;
        contador.dimensao = dimensao.trim();
        contador.x = x;
        contador.y = y;
        contador.z = z;
        return salvarContador();
    }

    /** Escala do contador (0.25 a 6). */
    public static String contadorEscala(double valor) {
        if (!Double.isFinite(valor) || valor < 0.25 || valor > 6) return "escala de 0.25 a 6";
        cfg().contador.escala = valor;
        return salvarContador();
    }

    /** Yaw do contador: {@code auto} (ou vazio) ou um valor numérico. */
    public static String contadorYaw(String modo) {
        // Null, blank or "auto" in any case stores a null yaw.
        if (modo == null || modo.isBlank() || modo.trim().equalsIgnoreCase("auto")) {
            cfg().contador.yaw = null;
            return salvarContador();
        }
        try {
            double graus = Double.parseDouble(modo.trim());
            // parseDouble accepts "NaN" and "Infinity", which this check turns away.
            if (!Double.isFinite(graus)) return "yaw inválido";
            cfg().contador.yaw = graus;
            return salvarContador();
        } catch (NumberFormatException e) {
            return "use auto ou um número";
        }
    }

    /** Agenda o alvo do contador para {@code data} {@code hora} no {@code fuso} (vazio = o do contador).
     * A fonte passa a {@code propria} e o zero volta a não disparado. */
    public static String contadorAgendar(String data, String hora, String fuso) {
        AmbienteConfig.Contador contador = cfg().contador;
        // A blank zone reuses the counter's stored zone.
        String zona = fuso == null || fuso.isBlank() ? contador.fuso : fuso.trim();
        try {
            // Null date or time, bad formats and unknown zones all raise RuntimeException
            // subclasses, so each ends in the catch below.
            long alvo = java.time.ZonedDateTime.of(
                            java.time.LocalDate.parse(data.trim()),
                            java.time.LocalTime.parse(hora.trim()),
                            java.time.ZoneId.of(zona))
                    .toInstant().toEpochMilli();
            // Needs at least 5 s of margin; now + 3 s is rejected.
            if (alvo < System.currentTimeMillis() + 5000L) return "a data precisa estar no futuro";
            // Fields are written only after every check passes, so a rejected call leaves the
            // counter unchanged.
            contador.fuso = zona;
            contador.alvoMs = alvo;
            contador.fonte = "propria";
            // Resetting the fired marker lets the zero fire again for the new target.
            contador.zeroDisparadoPara = 0L;
            return salvarContador();
        } catch (RuntimeException e) {
            return "data/hora/fuso inválidos (AAAA-MM-DD HH:MM [fuso]): " + e.getMessage();
        }
    }

    /** Alvo bruto em epoch-ms; 0 desliga. Um alvo diferente de 0 precisa estar ao menos 5 s no futuro. */
    public static String contadorAlvo(long alvoMs) {
        AmbienteConfig.Contador contador = cfg().contador;
        // 0 is exempt from the future check because it switches the target off.
        if (alvoMs != 0 && alvoMs < System.currentTimeMillis() + 5000L) return "a data precisa estar no futuro";
        contador.alvoMs = Math.max(0, alvoMs);
        contador.zeroDisparadoPara = 0L;
        return salvarContador();
    }

    /** Alvo daqui a {@code segundos} (de 5 s a cerca de 1 ano); a fonte passa a {@code propria}. */
    public static String contadorEmSegundos(double segundos) {
        // 3.2E07 s is about 370 days.
        if (!Double.isFinite(segundos) || segundos < 5 || segundos > 3.2E07)
            return "de 5 s a 1 ano";
        AmbienteConfig.Contador contador = cfg().contador;
        contador.fonte = "propria";
        // The cast truncates sub-millisecond parts: 1.5 s is 1500 ms.
        contador.alvoMs = System.currentTimeMillis() + (long) (segundos * 1000d);
        contador.zeroDisparadoPara = 0L;
        return salvarContador();
    }

    /** Alvo real do contador em epoch-ms. */
    public static long contadorAlvoMs() {
        // Returns the service's effective target, which is not read from contador.alvoMs here.
        return AmbienteServico.alvoReal();
    }

    /** Segundos até o alvo real (arredondados para cima); {@code -1} sem contador ligado ou sem alvo. */
    public static long contadorSegundos() {
        long alvo = AmbienteServico.alvoReal();
        // -1 covers both a switched-off counter and a missing target.
        if (!cfg().contador.ativo || alvo <= 0) return -1;
        long restanteMs = alvo - System.currentTimeMillis();
        // Rounds up: 1001 ms left gives 2, exactly 1000 gives 1, and a past target gives 0.
        return restanteMs <= 0 ? 0 : (restanteMs + 999L) / 1000L;
    }

    /** Se o contador está ligado. */
    public static boolean contadorLigado() {
        return cfg().contador.ativo;
    }

    /** Se o zero do alvo real atual já disparou. */
    public static boolean zeroJaDisparou() {
        long alvo = AmbienteServico.alvoReal();
        // The marker holds the target whose zero fired, so a new target reads false until its own
        // zero fires.
        return alvo > 0 && cfg().contador.zeroDisparadoPara == alvo;
    }

    public static String contadorLigar(boolean on) {
        cfg().contador.ativo = on;
        return salvarContador();
    }

    /** Tema do contador (id de {@link AmbienteTema}). */
    public static String contadorTema(String id) {
        if (AmbienteTema.porId(id) == null) return "tema desconhecido (temas: " + temas() + ")";
        cfg().contador.tema = id.trim().toLowerCase(java.util.Locale.ROOT);
        return salvarContador();
    }

    public static String contadorTitulo(String texto) {
        // Null is stored as "", so the title is never null.
        cfg().contador.titulo = texto == null ? "" : texto.trim();
        return salvarContador();
    }

    /** Fonte do alvo do contador: {@code auto}, {@code show} ou {@code propria}. */
    public static String contadorFonte(String modo) {
        String valor = modo == null ? "" : modo.trim().toLowerCase(java.util.Locale.ROOT);
        // Input is trimmed and lower-cased first, so "AUTO" is accepted and stored as "auto".
        if (!valor.equals("auto") && !valor.equals("show") && !valor.equals("propria"))
            return "use auto, show ou propria";
        cfg().contador.fonte = valor;
        return salvarContador();
    }

    /** Fonte do alvo em uso agora. */
    public static String contadorFonteAtual() {
        return AmbienteServico.fonteAtual();
    }

    /** Segundos após o zero (5 a 3600). */
    public static String contadorPosZero(int segundos) {
        if (segundos < 5 || segundos > 3600) return "de 5 a 3600 s";
        cfg().contador.posZeroSegundos = segundos;
        return salvarContador();
    }

    /** Preview do contador por {@code duracaoSegundos} (0 a 3600); {@code dono} vazio = sem jogador. */
    public static String contadorPreview(String dono, double duracaoSegundos) {
        MinecraftServer servidor = servidor();
        if (servidor == null) return "sem servidor";
        // Stays null when no owner is given, so the preview runs without a player.
        net.minecraft.server.level.ServerPlayer player = null;
        if (dono != null && !dono.isBlank()) {
            player = jogador(dono);
            if (player == null) return "jogador offline";
        }
        // Duration is clamped to 0..3600 s, as in previewAmbiente.
        AmbienteServico.previewContador(servidor, player, Math.max(0d, Math.min(3600d, duracaoSegundos)), "");
        return "";
    }

    // ── comandos e marcos ───────────────────────────────────────────────────────────────────────

    /** Comandos executados no zero e nos marcos (vazio desliga). Não são salvos na config. */
    public static String definirComandos(String aoZero, String noMarco) {
        // Held only in static fields of AmbienteServico, not in the config, so no save is done.
        AmbienteServico.comandoZero = aoZero == null ? "" : aoZero.trim();
        AmbienteServico.comandoMarco = noMarco == null ? "" : noMarco.trim();
        return "";
    }

    /** Marcos do contador em segundos, separados por vírgula (ex.: {@code "1800,60,10"}); valores não positivos
     * são ignorados e null limpa. Salva a config. */
    public static String definirMarcos(String lista) {
        List<Integer> marcos = new ArrayList<>();
        // Null yields an empty list. "" splits into a single empty entry that fails to parse, so
        // it is rejected rather than clearing.
        if (lista != null) for (String parte : lista.split(",")) {
            try {
                int valor = Integer.parseInt(parte.trim());
                // Order and duplicates are kept: "1800,0,-5,60" gives [1800, 60].
                if (valor > 0) marcos.add(valor);
            } catch (NumberFormatException e) {
                // The first bad entry aborts before assignment, so the stored marks stay as they
                // were.
                return "lista inválida: " + parte;
            }
        }
        cfg().contador.marcos = marcos;
        // Saves without transmitting the counter, unlike salvarContador.
        AmbienteConfig.salvar();
        return "";
    }

    /** Resumo do estado do ambiente. */
    public static String status() {
        return AmbienteServico.status();
    }

    // ── manutenção ──────────────────────────────────────────────────────────────────────────────

    public static String recarregar() {
        // Reloading replaces the config in memory, so both the ambient and the counter are pushed
        // again afterwards.
        AmbienteConfig.carregar();
        AmbienteServico.reenviarAmbiente(servidor());
        AmbienteServico.transmitirContador(servidor());
        return "";
    }

    // ── puxada ──────────────────────────────────────────────────────────────────────────────────

    /** Motivo pelo qual o jogador não pode ser puxado; vazio se pode. */
    public static String motivoNaoPuxar(String identificador) {
        return AmbienteServico.motivoNaoPuxar(jogador(identificador));
    }

    /** Puxa o jogador com o tema e parâmetros dados; {@code "offline"} se o jogador não estiver online. */
    public static String puxar(String identificador, String temaId, double x, double y, double z,
                               double intensidade, int ticksAir, double segundos) {
        net.minecraft.server.level.ServerPlayer player = jogador(identificador);
        if (player == null) return "offline";
        // Intensity is narrowed to float here.
        return AmbienteServico.puxar(player, temaId, x, y, z, (float) intensidade, ticksAir, segundos);
    }

    // ── show ao vivo ────────────────────────────────────────────────────────────────────────────

    /** Agenda o show para {@code data} {@code hora} no {@code fusoStr} (vazio = o do contador); exige ao menos
     * 70 s de antecedência. Uma fonte {@code propria} do contador passa a {@code auto}. */
    public static String agendarShow(String data, String hora, String fusoStr) {
        String fuso = fusoStr == null || fusoStr.isBlank() ? cfg().contador.fuso : fusoStr.trim();
        try {
            long termino = java.time.ZonedDateTime.of(
                            java.time.LocalDate.parse(data.trim()),
                            java.time.LocalTime.parse(hora.trim()),
                            java.time.ZoneId.of(fuso))
                    .toInstant().toEpochMilli();
            // Deadline counts from now: anything under 70 s ahead is refused.
            if (termino < System.currentTimeMillis() + 70_000L)
                return "o show precisa de ao menos 70 s (o ATO 0 tem 65 s)";
            cfg().contador.fuso = fuso;
            // Only "propria" is switched to "auto"; "auto" and "show" are kept.
            if ("propria".equals(cfg().contador.fonte)) cfg().contador.fonte = "auto";
            // Saved before the show call, so the zone and source persist even if agendar then
            // reports an error.
            AmbienteConfig.salvar();
            return ChampionsEventoAoVivoApi.agendar(termino, fuso);
        } catch (RuntimeException | LinkageError faltouMod) { // LinkageError: módulo do show ausente
            return "data/hora/fuso inválidos (AAAA-MM-DD HH:MM [fuso]): " + faltouMod.getMessage();
        }
    }

    /** Grava a posição e a rotação do jogador como destino do show. Avisa se há câmera de chegada gravada. */
    public static String definirDestinoShow(String identificador) {
        var player = jogador(identificador);
        if (player == null) return "jogador offline";
        try {
            EvConfig cfg = EvConfig.get();
            // Stores the raw look angles without the negation used for the moon.
            cfg.destino = new EvConfig.Destino(player.m_9236_().m_46472_().m_135782_().toString(),
                    player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    player.m_146908_(), player.m_146909_());
            EvConfig.salvar();
            // The warning starts with a newline and a § formatting code, so it can be appended to
            // another message.
            return cfg.cameraChegada != null ? "\n§e⚠ a câmera de chegada gravada ficou desatualizada (/eventoadm camera mover)" : "";
        } catch (RuntimeException | LinkageError faltouMod) {
            return "o show não está disponível: " + faltouMod;
        }
    }

    /** Destino do show; vazio se indisponível. */
    public static String destinoShow() {
        try {
            return ChampionsEventoAoVivoApi.destino();
        } catch (RuntimeException | LinkageError faltouMod) {
            return "";
        }
    }

    /** Cancela o show; devolve mensagem ou vazio. */
    public static String cancelarShow() {
        try {
            return ChampionsEventoAoVivoApi.cancelar();
        } catch (RuntimeException | LinkageError faltouMod) {
            return "o show não está disponível";
        }
    }

    /** Estado atual do show ({@code IDLE} se indisponível). */
    public static String estadoShow() {
        try {
            return ChampionsEventoAoVivoApi.estado();
        } catch (RuntimeException | LinkageError faltouMod) {
            return "IDLE";
        }
    }

    // ── Natal ───────────────────────────────────────────────────────────────────────────────────

    public static String natalStatus() { return NatalServico.status(); }

    /** Nome da fase atual do Natal. */
    public static String natalFase() { return AmbienteConfig.get().natal.faseEnum().name(); }

    /** Nível do Natal agora. */
    public static double natalNivel() { return AmbienteConfig.get().natal.nivel(NatalServico.agora()); }

    /** Segundos até o alvo do contador do Natal (mínimo 0). */
    public static long natalRestanteSegundos() {
        // Integer division truncates, unlike contadorSegundos which rounds up: 1999 ms left gives
        // 1, and a past target gives 0.
        return Math.max(0L, (NatalServico.alvoContador() - NatalServico.agora()) / 1000L);
    }

    /** Quantos degraus tem a tabela do Natal. */
    public static int natalDegraus() { return AmbienteConfig.get().natal.tabela().size(); }

    /** Id do degrau atual. */
    public static int natalDegrau() { return AmbienteConfig.get().natal.degrau(NatalServico.agora()).id(); }

    public static String natalLigar(boolean ativo) { return NatalServico.ligar(servidor(), ativo); }

    public static String natalPular() { return NatalServico.pular(servidor()); }

    public static String natalTransformar(double valor) { return NatalServico.transformar(servidor(), valor); }

    public static String natalReiniciar() { return NatalServico.reiniciar(servidor()); }

    public static String natalData(String data, String hora, String fuso) {
        return NatalServico.data(servidor(), data, hora, fuso);
    }

    public static String natalReserva(String data, String hora, String fuso) {
        return NatalServico.reserva(servidor(), data, hora, fuso);
    }

    public static String natalForcarDegrau(int degrau) { return NatalServico.degrau(servidor(), degrau); }

    public static String natalRampa(double valor) { return NatalServico.rampa(servidor(), valor); }

    public static String natalVilao(boolean ligado) { return NatalServico.vilao(servidor(), ligado); }

    public static String natalNoite(boolean ligado) { return NatalServico.noite(servidor(), ligado); }

    public static String natalContador(boolean ligado) { return NatalServico.contador(servidor(), ligado); }

    public static String natalDuracao(double segundos) { return NatalServico.duracao(servidor(), segundos); }

    public static String natalSom(boolean ligado) { return NatalServico.som(servidor(), ligado); }

    public static String natalSomVolume(double volume) { return NatalServico.somVolume(servidor(), volume); }

    public static String natalSomPausa(double minSegundos, double maxSegundos) {
        return NatalServico.somPausa(servidor(), minSegundos, maxSegundos);
    }

    public static String natalTexto(String chave, String opcaoA, String opcaoB) {
        return NatalServico.texto(servidor(), chave, opcaoA, opcaoB);
    }
}
