/*
 * World saved data holding one `Ficha` per player UUID. In NBT each ficha is stored as a JSON
 * string under its UUID text. Loading repairs each record and skips unreadable ones; a missing
 * record is created and the data marked dirty when first asked for. The server reference taken at
 * lookup lets it force a save and locate its file.
 */
package com.dragonminez.champions.realidades.servidor;

import com.dragonminez.champions.arquivos.SavedDataSeguro;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class RealidadesDados extends SavedDataSeguro implements Fichas {

    public static final String NOME = "dragonminez_realidades";

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Keeps insertion order, so saves write entries in the order players were first added.
     */
    final Map<UUID, Ficha> fichas = new LinkedHashMap<>();
    /**
     * Not saved; set by `de` on each lookup, and until then `salvarJa` does nothing and `arquivo`
     * returns null.
     */
    private transient MinecraftServer servidor;

    public static RealidadesDados de(MinecraftServer servidor) {
        RealidadesDados d = SavedDataSeguro.obter(servidor, RealidadesDados::ler, RealidadesDados::new, NOME);
        d.servidor = servidor;
        return d;
    }

    /**
     * Each entry is parsed on its own. A bad JSON string or a key that is not a UUID throws a
     * RuntimeException, which is logged and that entry dropped, so one bad record does not stop
     * the others from loading. Loaded records pass through `consertar`.
     */
    static RealidadesDados ler(CompoundTag tag) {
        RealidadesDados d = new RealidadesDados();
        CompoundTag fichasTag = tag.m_128469_("Fichas");
        for (String k : fichasTag.m_128431_()) {
            try {
                Ficha f = GSON.fromJson(fichasTag.m_128461_(k), Ficha.class);
                if (f != null) d.fichas.put(UUID.fromString(k), f.consertar());
            } catch (RuntimeException e) {
                RealidadesLog.aviso("ficha {} ileg\u00edvel (ignorada, o original fica no backup): {}", k, e.toString());
            }
        }
        return d;
    }

    @Override public CompoundTag m_7176_(CompoundTag tag) {
        // Writes format version 1 beside the data.
        tag.m_128405_("Versao", 1);
        CompoundTag fichasTag = new CompoundTag();
        for (var e : fichas.entrySet()) fichasTag.m_128359_(e.getKey().toString(), GSON.toJson(e.getValue()));
        tag.m_128365_("Fichas", fichasTag);
        return tag;
    }

    @Override
    public Ficha ficha(UUID uuid) {
        // Only a newly created record marks the data dirty, so plain reads of existing fichas do
        // not trigger a save.
        return fichas.computeIfAbsent(uuid, k -> {
            this.m_77762_();
            return Ficha.nova(k.toString());
        });
    }

    @Override public void sujo() { this.m_77762_(); }

    @Override
    public void salvarJa() {
        if (servidor == null) return;
        try {
            SavedDataSeguro.salvarJa(servidor);
        } catch (RuntimeException e) {
            RealidadesLog.aviso("salvar j\u00e1 falhou: {}", e.toString());
        }
    }

    /**
     * Returns an immutable copy of the keys, so fichas added later do not show up in it.
     */
    @Override public Collection<UUID> contas() { return List.copyOf(fichas.keySet()); }

    @Override
    public Path arquivo() {
        // Points at the `.dat` file under the world folder's "data" directory, named after `NOME`.
        return servidor == null ? null : servidor.m_129843_(LevelResource.f_78182_)
                .resolve("data").resolve(NOME + ".dat");
    }

    /**
     * Unlike `ficha`, it never creates a record and returns "" for an unknown player. The
     * `entregas` field is removed from the JSON tree before it is turned into text.
     */
    public String json(UUID uuid) {
        Ficha f = fichas.get(uuid);
        if (f == null) return "";
        JsonObject el = GSON.toJsonTree(f).getAsJsonObject();
        el.remove("entregas");
        return el.toString();
    }
}
