package com.dragonminez.champions.musica;

import com.dragonminez.champions.bosses.BossesChave;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

// Fachada servidor da música de combate/boss: quem quer música chama cá no servidor e a rede entrega.

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class MusicaCombate {

    // Palanca global: precisa estar ligada para TODO sistema (incluso boss). Padrão ligado; "false" desliga tudo.
    public static final String PROPRIEDADE = "dragonminez.champions.musica";

    /**
     * Not instantiable; everything is reached through the static entry points.
     */
    private MusicaCombate() {
    }

    // Chaves de sistema (prefixo antes do ponto) -> predicado "está ligado?". Cada sistema que tem música registra aqui sua própria palanca.
    private static final Map<String, BooleanSupplier> SISTEMAS = new ConcurrentHashMap<>();

    // Carregado sob demanda, no primeiro uso.
    private static volatile MusicaArquivo arquivo;

    /**
     * The table is fetched through arquivo().agora() on each lookup, so the config file is only
     * opened on the first request that needs it, not when the class loads.
     */
    private static final MusicaServidor NUCLEO =
            new MusicaServidor(MusicaCombate::ligado, () -> arquivo().agora(), System::currentTimeMillis);

    public static void tocar(ServerPlayer player, String chave) {
        if (player == null) return;
        // A música universal pode trocar a chave pedida por outra.
        String resolvida = MusicaUniversal.resolver(player, chave);
        // E pode segurar a troca: nesse caso nada é enviado.
        if (MusicaUniversal.segurar(player, resolvida)) return;
        // NUCLEO.tocar gives null when the same base is already playing, and MusicaRede.enviar
        // drops null, so a repeated request sends nothing.
        MusicaRede.enviar(player, NUCLEO.tocar(player.m_20148_(), resolvida));
    }

    public static void parar(ServerPlayer player) {
        if (player != null && !MusicaUniversal.vetaParar(player)) pararAgora(player); // a música universal pode vetar a parada
    }

    public static void fecho(ServerPlayer player, String chave) {
        if (player != null) MusicaRede.enviar(player, NUCLEO.fecho(player.m_20148_(), MusicaUniversal.resolver(player, chave)));
    }

    static void tocarAgora(ServerPlayer player, String chave) { // pula a segura da música anterior
        if (player != null) MusicaRede.enviar(player, NUCLEO.tocar(player.m_20148_(), chave, true));
    }

    static void pararAgora(ServerPlayer player) { // corta a base direto, sem consultar o veto
        if (player != null) MusicaRede.enviar(player, NUCLEO.parar(player.m_20148_()));
    }

    static void lembrar(ServerPlayer player) {  // re-envia o estado atual: chave sem laço, fecho ou parado não voltam
        if (player != null) MusicaRede.enviar(player, NUCLEO.lembrar(player.m_20148_()));
    }

    public static String chaveDe(ServerPlayer player) { // a chave da base que o jogador está tocando (não fecho); null se nada
        return player == null ? null : NUCLEO.chave(player.m_20148_());
    }

    public static void abafar(ServerPlayer player, float volume, float entra) {
        if (player != null) MusicaRede.enviar(player, NUCLEO.abafar(player.m_20148_(), volume, entra));
    }

    // Um sistema registra a própria palanca. "boss" é reservado pros bosses; registrar o mesmo sistema de novo substitui a palanca.
    public static void sistema(String chave, BooleanSupplier ativo) {
        // "boss" is refused so no system can replace the toggle that BossesChave controls; null
        // arguments are ignored silently.
        if (chave == null || ativo == null || "boss".equals(chave)) return;
        SISTEMAS.put(chave, ativo);
    }

    // Chave em namespace "<sistema>." liga/desliga pelo próprio sistema; "boss.*" segue a palanca dos bosses. Sistema sem palanca registrada ou palanca global desligada devolve false.
    public static boolean ligado(String chave) {
        // An absent property reads as "", so music is on unless the property is exactly "false",
        // ignoring case.
        if (chave == null || "false".equalsIgnoreCase(System.getProperty(PROPRIEDADE, ""))) return false;
        int ponto = chave.indexOf('.');
        // "boss.fase2" gives "boss", "arena" without a dot stays "arena", and ".x" (dot at index
        // 0) stays ".x" as a whole.
        String sistema = ponto > 0 ? chave.substring(0, ponto) : chave;
        if ("boss".equals(sistema)) return BossesChave.ligada();
        BooleanSupplier ativo = SISTEMAS.get(sistema);
        return ativo != null && ativo.getAsBoolean();
    }

    // Há algum sistema com música ligada agora?
    static boolean algumLigado() {
        // Same global check as ligado, so the two never disagree when the property is "false".
        if ("false".equalsIgnoreCase(System.getProperty(PROPRIEDADE, ""))) return false;
        if (BossesChave.ligada()) return true;
        for (BooleanSupplier a : SISTEMAS.values()) if (a.getAsBoolean()) return true;
        return false;
    }

    static MusicaArquivo arquivo() { // o arquivo de música, criado na primeira chamada com o padrão do jar
        MusicaArquivo a = arquivo;
        // Double-checked lazy creation. The field is volatile so other threads see a fully built
        // MusicaArquivo, and the local copy avoids a second volatile read.
        if (a == null) synchronized (MusicaCombate.class) {
            if (arquivo == null) {
                Path path = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("musica_combate.json");
                arquivo = new MusicaArquivo(path, MusicaArquivo.padraoDoJar(), System::currentTimeMillis);
            }
            a = arquivo;
        }
        return a;
    }

    static int tocando() { return NUCLEO.tocando(); }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent event) {
        // Nothing is sent here because the player is leaving; only the server-side state is
        // dropped.
        if (NUCLEO.vazio()) return; // sem estado guardado não há o que esquecer
        UUID uuid = event.getEntity().m_20148_();
        NUCLEO.esquecer(uuid); // aqui só esquecemos o estado do servidor
    }
}
