package com.dragonminez.champions.tutorial;

import com.dragonminez.champions.api.visual.ChampionsWorldMarkerApi;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Parte em voo da Jornada. Mantém um marcador dedicado ({@value #MARCADOR}) no mestre que
 * ensina a habilidade de voo, seguindo a entidade quando ela está perto do jogador, via
 * {@link ChampionsWorldMarkerApi}. A escolha do mestre-alvo ({@link #escolher}) é pura, sem
 * Forge nem rede, então é testável.
 */
public final class JornadaVooServidor {

    /**
     * Marker name shared by every show, get and remove call, so each player has at most one flight
     * marker at a time.
     */
    public static final String MARCADOR = "jornada_voo";
    /** A menos de 64 blocos do jogador o marcador segue a entidade do mestre. */
    static final double PERTO_ENTIDADE = 64.0;
    /** Validade, em ticks, do cache de mestres por dimensão. */
    static final long VALIDADE = 100;
    /** Reenvia o marcador mesmo inalterado a cada ~60s (em nanossegundos). */
    static final long REENVIO = 60_000_000_000L;

    /** Mestre-alvo já resolvido para a dimensão do local atual do jogador. */
    public record Alvo(String uuid, String mestre, String dimensao, double x, double y, double z) {}

    /**
     * Key last sent for a player and the System.nanoTime() reading of that send, compared against
     * REENVIO.
     */
    private record Marca(String chave, long em) {}

    private static final Map<UUID, Marca> MARCAS = new ConcurrentHashMap<>();
    /**
     * One cached UUID list per dimension key; a refresh overwrites the entry, and nothing here
     * ever removes one.
     */
    private static final Map<ResourceKey<Level>, Lista> MESTRES = new HashMap<>();
    private record Lista(long tick, List<UUID> mestres) {}

    private JornadaVooServidor() {}

    /**
     * Um mestre candidato ensina a habilidade se a config de ofertas o lista, ou, sem entrada
     * própria, se a oferta {@code default} a lista.
     */
    public static boolean ensina(Map<String, List<String>> ofertas, String mestre, String habilidade) {
        if (ofertas == null || mestre == null || mestre.isBlank() || habilidade == null || habilidade.isBlank()) {
            return false;
        }
        // The master name is lowercased with Locale.ROOT, so offering keys must be lowercase.
        // "default" is used only when the master has no entry at all; an empty list for the master
        // returns false.
        List<String> lista = ofertas.get(mestre.toLowerCase(Locale.ROOT));
        if (lista == null) {
            lista = ofertas.get("default");
        }
        if (lista == null) {
            return false;
        }
        for (String item : lista) {
            if (habilidade.equalsIgnoreCase(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Escolhe o mestre a seguir: o mais próximo que ENSINA a habilidade na MESMA dimensão e dentro
     * do {@code raio}. Sem mestre nesse alcance, cai no ponto mais próximo da mesma dimensão;
     * sem nenhum → {@code null}. Puro e testável.
     */
    public static Alvo escolher(
            String dimensao,
            double px,
            double py,
            double pz,
            List<Alvo> mestres,
            List<JornadaDados.Ponto> pontos,
            Map<String, List<String>> ofertas,
            String habilidade,
            double raio) {
        Alvo melhorMestre = null;
        // Squared distances throughout: starting at raio squared (raio 100 gives 10000) admits
        // only masters at distance <= raio.
        double dMestre = raio * raio;
        if (mestres != null) {
            for (Alvo m : mestres) {
                if (m == null || !m.dimensao().equals(dimensao) || !ensina(ofertas, m.mestre(), habilidade)) {
                    continue;
                }
                double d = dist2(m.x(), m.y(), m.z(), px, py, pz);
                // With <=, the later of two equally distant masters wins.
                if (d <= dMestre) { dMestre = d; melhorMestre = m; }
            }
        }
        if (melhorMestre != null) return melhorMestre;
        Alvo melhorPonto = null;
        // The point fallback ignores raio: any point in the same dimension counts.
        double dPonto = Double.MAX_VALUE;
        if (pontos != null) {
            for (JornadaDados.Ponto p : pontos) {
                if (p == null || !dimensao.equals(p.dimensao())) { continue; }
                double d = dist2(p.x(), p.y(), p.z(), px, py, pz);
                // A point target has a null uuid and mestre, so marcar never treats it as near and
                // shows a fixed marker.
                if (d < dPonto) { dPonto = d; melhorPonto = new Alvo(null, null, p.dimensao(), p.x(), p.y(), p.z()); }
            }
        }
        return melhorPonto;
    }

    static double dist2(double ax, double ay, double az, double bx, double by, double bz) {
        double dx = ax - bx, dy = ay - by, dz = az - bz;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Chave estável do marcador: entidade perto (atualiza ao vivo) vs bloco fixo longe. */
    static String chave(Alvo a, boolean perto) {
        // Coordinates are floored, so movement inside one block keeps the key. Example: x 10.7, y
        // 64.0, z -2.5 gives "f:<dim>:10,64,-3".
        return perto
                ? "e:" + a.uuid()
                : "f:" + a.dimensao() + ":" + (long) Math.floor(a.x()) + "," + (long) Math.floor(a.y())
                + "," + (long) Math.floor(a.z());
    }

    /**
     * Mantém a marcação do mestre-alvo vigente no Champions, idempotente (não reenvia o mesmo
     * marcador a cada tick). Se o jogador já tiver a habilidade, limpa e não marca mais nada.
     * "ok" / "sem_mestre" / "ja_sabe".
     */
    public static String marcar(ServerPlayer player, JornadaDados.Voo voo) {
        if (player == null || voo == null) return "sem_mestre";
        MinecraftServer server = player.m_20194_();
        if (server == null || !server.m_18695_()) return "sem_mestre";
        String nome = player.m_36316_().getName();
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // A skill level of 1 or more counts as learned; the marker is cleared and nothing is
        // shown.
        if (data != null && data.getSkills() != null && data.getSkills().getSkillLevel(voo.habilidade()) >= 1) {
            limpar(player);
            return "ja_sabe";
        }
        ServerLevel level = player.m_284548_();
        String dimAtual = level.m_46472_().m_135782_().toString();
        Map<String, List<String>> ofertas = ConfigManager.getSkillsConfig().getSkillOfferings();
        List<Alvo> alvos = new ArrayList<>();
        for (UUID mid : mestres(level)) {
            Entity e = level.m_8791_(mid);
            // Cached ids can be up to VALIDADE ticks old, so each entity is looked up and checked
            // again here.
            if (e instanceof MastersEntity m && !m.m_213877_() && m.m_6084_() && m.getMasterName() != null) {
                alvos.add(new Alvo(m.m_20148_().toString(), m.getMasterName(), dimAtual, m.m_20185_(), m.m_20186_(), m.m_20189_()));
            }
        }
        Alvo alvo = escolher(dimAtual, player.m_20185_(), player.m_20186_(), player.m_20189_(), alvos, voo.mestres(), ofertas, voo.habilidade(), voo.busca());
        if (alvo == null) {
            limpar(player);
            return "sem_mestre";
        }
        // Near needs a real master (non-null uuid) within 64 blocks, which is 4096 squared.
        boolean perto = alvo.uuid() != null
                && dist2(alvo.x(), alvo.y(), alvo.z(), player.m_20185_(), player.m_20186_(), player.m_20189_()) <= PERTO_ENTIDADE * PERTO_ENTIDADE;
        // The identity hash makes a new ServerPlayer object with the same UUID produce a different
        // key, forcing a resend.
        String chave = chave(alvo, perto) + "#" + System.identityHashCode(player);
        long agora = System.nanoTime();
        Marca anterior = MARCAS.get(player.m_20148_());
        // Vigente: mesma chave, dentro do REENVIO, e o marcador ainda existe no Champions.
        if (anterior != null && anterior.chave().equals(chave)
                && (agora - anterior.em()) < REENVIO
                && ChampionsWorldMarkerApi.getByName(nome, MARCADOR) != null) {
            return "ok";
        }
        boolean ok = perto
                ? ChampionsWorldMarkerApi.showEntityByName(nome, MARCADOR, alvo.uuid(), voo.cor(), voo.icone(), true, voo.raio())
                : ChampionsWorldMarkerApi.showFixedByName(nome, MARCADOR, alvo.dimensao(), alvo.x(), alvo.y(), alvo.z(), voo.cor(), voo.icone(), true, voo.raio());
        // Forgetting the mark makes the next call retry instead of trusting a failed send.
        if (!ok) { MARCAS.remove(player.m_20148_()); return "sem_mestre"; }
        MARCAS.put(player.m_20148_(), new Marca(chave, agora));
        return "ok";
    }

    /** UUIDs dos mestres no nível, com cache curto por dimensão. */
    private static List<UUID> mestres(ServerLevel level) {
        long t = level.m_46467_();
        Lista cache = MESTRES.get(level.m_46472_());
        // t >= cache.tick() treats a game time that went backwards as stale; otherwise the list is
        // reused for 100 ticks.
        if (cache != null && t >= cache.tick() && t - cache.tick() < VALIDADE) {
            return cache.mestres();
        }
        List<UUID> ids = new ArrayList<>();
        for (Entity e : level.m_8583_()) {
            if (e instanceof MastersEntity m && !m.m_213877_() && m.getMasterName() != null) { ids.add(m.m_20148_()); }
        }
        MESTRES.put(level.m_46472_(), new Lista(t, ids));
        return ids;
    }

    /** Remove o marcador de voo no Champions e esquece a marca guardada do jogador. */
    public static String limpar(ServerPlayer player) {
        if (player == null) { return "nada"; }
        MARCAS.remove(player.m_20148_());
        return ChampionsWorldMarkerApi.removeByName(player.m_36316_().getName(), MARCADOR) ? "ok" : "nada";
    }

    /**
     * Only forgets the stored mark; the marker itself is not removed here.
     */
    public static void saiu(UUID uuid) {
        if (uuid != null) { MARCAS.remove(uuid); }
    }
}
