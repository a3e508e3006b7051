/*
 * Replaces the file write of these saved-data objects so the tag goes through ArquivoSeguro,
 * written at once or queued, and checks each payment-related file the first time it is fetched
 * through obter. A bad check, or a lock mark already on disk, puts the name in TRAVADOS, and
 * negarPagamento then refuses payments for it. All tracking sets are static, shared across
 * threads, and cleared when the server stops. Everything is active unless the system property
 * dmz.arquivos.saveddata is "false".
 */
package com.dragonminez.champions.arquivos;

import com.mojang.logging.LogUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "dragonminez")
public abstract class SavedDataSeguro extends SavedData {
    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Any value other than "false" in any case enables it, and a missing property counts as
     * "true".
     */
    public static final boolean LIGADO = !"false".equalsIgnoreCase(
            System.getProperty("dmz.arquivos.saveddata", "true"));

    /**
     * Names here are file names without ".dat". They are written on the calling thread only while
     * salvarJa runs on that thread.
     */
    private static final Set<String> SINCRONOS = Set.of(
            "dragonminez_colheita",
            "dragonminez_amanhecer",
            "dragonminez_amanhecer_v4"
    );

    /**
     * Only these names can be locked by a bad load check.
     */
    private static final Set<String> COM_PAGAMENTO = Set.of(
            "dragonminez_colheita",
            "dragonminez_amanhecer",
            "dragonminez_evento_ao_vivo",
            "dragonminez_treino_mental"
    );

    /**
     * Kept per thread, so saves running on other threads keep using the queue while salvarJa is
     * active.
     */
    private static final ThreadLocal<Boolean> SAVE_JA = ThreadLocal.withInitial(() -> false);

    /**
     * add returns false for a name already present, so each name is checked once per server run,
     * until esquecer clears it.
     */
    private static final Set<String> CONFERIDOS = ConcurrentHashMap.newKeySet();

    private static final Set<String> TRAVADOS = ConcurrentHashMap.newKeySet();

    /**
     * Holds names whose lock mark was requested but not yet seen on disk, so tentarMarcas can
     * retry them.
     */
    private static final Map<String, Path> SEM_MARCA = new ConcurrentHashMap<>();

    private static final Map<String, String> MOTIVOS = new ConcurrentHashMap<>();

    @Override
    public void m_77757_(File arquivo) {
        if (!LIGADO) {
            super.m_77757_(arquivo);
            return;
        }
        if (!this.m_77764_()) {
            return;
        }
        CompoundTag raiz = new CompoundTag();
        raiz.m_128365_("data", this.m_7176_(new CompoundTag()));
        NbtUtils.m_264171_(raiz);
        byte[] bytes;
        try {
            bytes = NbtSeguro.bytes(raiz);
        } catch (IOException e) {
            LOG.error("[Arquivos] não consegui montar {}", arquivo, e);
            return;
        }
        Path f = arquivo.toPath();
        String nome = nomeDe(arquivo.getName());
        // Both conditions are needed. For example, "dragonminez_colheita.dat" inside salvarJa is
        // written directly, and a failed direct write is queued instead, so the bytes are still
        // kept.
        if (SAVE_JA.get() && SINCRONOS.contains(nome)) {
            try {
                ArquivoSeguro.gravar(f, bytes);
            } catch (IOException | RuntimeException e) {
                LOG.error("[Arquivos] não consegui gravar {} antes do pagamento; vai pela fila", f, e);
                ArquivoSeguro.enfileirar(f, bytes);
            }
        } else {
            ArquivoSeguro.enfileirar(f, bytes);
        }
        // Reached only after the bytes were written or queued. The path where building the bytes
        // fails returns before this.
        this.m_77760_(false);
    }

    public static void salvarJa(MinecraftServer s) {
        SAVE_JA.set(true);
        try {
            s.m_129783_().m_8895_().m_78151_();
        } finally {
            // Reset in finally, so an exception cannot leave this thread writing directly on later
            // saves.
            SAVE_JA.set(false);
        }
    }

    public static <T extends SavedData> T obter(MinecraftServer s,
                                                Function<CompoundTag, T> carregar,
                                                Supplier<T> novo, String nome) {
        if (LIGADO && CONFERIDOS.add(nome)) {
            Path f = s.m_129843_(LevelResource.f_78182_).resolve("data").resolve(nome + ".dat");
            conferirNaCarga(f, nome);
        }
        return s.m_129783_().m_8895_().m_164861_(carregar, novo, nome);
    }

    static void conferirNaCarga(Path f, String nome) {
        // The check runs for every name, but only COM_PAGAMENTO names can become locked.
        ArquivoSeguro.Resultado r = ArquivoSeguro.conferir(f);
        if (!COM_PAGAMENTO.contains(nome)) return;
        // A missing file alone is not treated as an incident. It counts only when a backup exists,
        // meaning the main file disappeared.
        boolean sumiu = r == ArquivoSeguro.Resultado.AUSENTE && ArquivoSeguro.temBackup(f);
        if (sumiu || r == ArquivoSeguro.Resultado.RESTAURADO
                || r == ArquivoSeguro.Resultado.PERDIDO
                || r == ArquivoSeguro.Resultado.SEM_CONFERIR) {
            TRAVADOS.add(nome);
            MOTIVOS.put(nome, sumiu ? "PRINCIPAL_SUMIU" : r.name());
            SEM_MARCA.put(nome, f);
            tentarMarcas();
        }
        // A lock mark left by an earlier run locks the name even when this check came back fine.
        if (ArquivoSeguro.temTrava(f)) {
            TRAVADOS.add(nome);
        }
    }

    private static void tentarMarcas() {
        // A ConcurrentHashMap allows removal during forEach. A name stays queued until temTrava
        // confirms its mark.
        SEM_MARCA.forEach((nome, f) -> {
            ArquivoSeguro.marcarTrava(f, MOTIVOS.getOrDefault(nome, "INCIDENTE"));
            if (ArquivoSeguro.temTrava(f)) SEM_MARCA.remove(nome);
        });
    }

    /**
     * Returns true to deny the payment and records the refusal. Unlocked names, or LIGADO false,
     * return false.
     */
    public static boolean negarPagamento(String nome, String oque) {
        if (LIGADO && TRAVADOS.contains(nome)) {
            if (!SEM_MARCA.isEmpty()) tentarMarcas();
            ArquivoSeguro.registrarNaoPago(nome, oque);
            return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void esquecer(ServerStoppedEvent e) {
        esquecer();
    }

    static void esquecer() {
        // Unconfirmed marks get one last try, then are dropped. The next load check after a
        // restart decides again.
        if (!SEM_MARCA.isEmpty()) tentarMarcas();
        SEM_MARCA.clear();
        MOTIVOS.clear();
        CONFERIDOS.clear();
        TRAVADOS.clear();
    }

    private static String nomeDe(String arquivo) {
        // Only a trailing ".dat" is removed. Other names pass unchanged.
        return arquivo.endsWith(".dat") ? arquivo.substring(0, arquivo.length() - 4) : arquivo;
    }
}
