/*
 * Connects the cosmetics service to Armourer's Workshop wardrobes on the server. registrar
 * registers a wardrobe provider once; inside the provider callback it reads armourers.json into
 * the shared converter flag, then installs bundled catalog entries not yet listed in
 * armourers-instalados.json. sincronizar turns the player's effective loadout into expected
 * pieces, has ArmourersPlano.planejar decide which wardrobe slots to change, then applies and
 * broadcasts. expurgar and itemSoltoMarcado keep stacks carrying the ArmourersMarca tag out of
 * containers, the cursor and the world. converterAntigos swaps untagged skin items whose skin
 * matches an enabled catalog item for ownership of that cosmetic.
 */
package com.dragonminez.champions.cosmeticos.compat;

import com.dbchampions.core.api.ChampionsCosmeticsScriptApi;
import com.dbchampions.core.cosmetics.api.Cosmetics;
import com.dbchampions.core.cosmetics.server.CosmeticService;
import com.dbchampions.core.cosmetics.server.CosmeticsForge;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import moe.plushie.armourers_workshop.core.capability.SkinWardrobe;
import moe.plushie.armourers_workshop.core.data.slot.SkinSlotType;
import moe.plushie.armourers_workshop.core.skin.SkinDescriptor;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Núcleo da integração com o Armourer's Workshop, no servidor.
 *
 * Registra o provedor, instala o catálogo dos cosméticos AW uma vez por instalação e mantém o
 * guarda-roupa sincronizado com o equipamento.
 */
final class ArmourersCosmeticosNucleo {

    private ArmourersCosmeticosNucleo() {}

    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Classpath resource read on each install. The code expects a JSON object with arrays
     * "categorias" and "itens".
     */
    private static final String RECURSO = "/assets/dragonminez/cosmeticos/armourers_catalogo.json";

    /**
     * Plain static guard for the one-time registration.
     */
    private static boolean registrado;

    /** {@code converterItensAntigos} do {@code armourers.json}: o item antigo que tiver a mesma
     *  skin de um cosmético vira o cosmético. */
    static volatile boolean converter = true;

    /**
     * Chamado no {@code ServerAboutToStartEvent}: registra o provedor uma vez só, lê a config e
     * instala o catálogo.
     */
    static void registrar() {
        if (registrado) return;
        // Set before registering, so a second call returns at once even if the callback has not
        // run yet.
        registrado = true;

        // Config reading and catalog installation run only when the callback runs, not at this
        // call.
        CosmeticsForge.registerProviders(api -> {
            // The server is read once when the callback runs. The provider's lookup lambda keeps
            // using that same instance afterwards.
            MinecraftServer server = CosmeticsForge.currentServer();
            api.registerProvider(new ArmourersWardrobeProvider(
                    id -> server.m_6846_().m_11259_(id)));
            lerConfig();
            instalarCatalogo();
            LOG.info("[cosmeticos-aw] provedor {} registrado; converter itens antigos = {}",
                    "champions:armourers_workshop", converter);
        });
    }

    //Config / catálogo

    private static Path pasta() {
        return FMLPaths.CONFIGDIR.get().resolve("championscore/cosmetics");
    }

    private static void lerConfig() {
        // Lives under the config directory next to the installation memory.
        Path f = pasta().resolve("armourers.json");
        try {
            // On first run a default file is written with conversion on, so the read below always
            // finds a file.
            if (!Files.exists(f)) {
                Files.createDirectories(f.getParent());
                Files.writeString(f, """
                        {
                          "_comentario": "Cosméticos do Armourer's Workshop: true = a skin solta do passe (item antigo) que tiver a mesma skin de um cosmético da coleção vira o cosmético (some do inventário/ender chest/guarda-roupa, o jogador ganha e, se estava vestida, fica vestida).",
                          "converterItensAntigos": true
                        }
                        """, StandardCharsets.UTF_8);
            }
            JsonObject o = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
            // A missing key means true. A non-boolean value throws into the catch. For example,
            // {"converterItensAntigos": false} gives false and {} gives true.
            converter = !o.has("converterItensAntigos") || o.get("converterItensAntigos").getAsBoolean();
        } catch (Exception e) {
            // converter keeps its current value, which is the initial true because registrar lets
            // this run once.
            LOG.warn("[cosmeticos-aw] {} ilegível (fica converterItensAntigos=true): {}", f, e.toString());
        }
    }

    /**
     * Instala as categorias e os itens do catálogo empacotado que ainda não constam da memória
     * {@code armourers-instalados.json}.
     */
    private static void instalarCatalogo() {
        // Holds "categoria:<id>" marks for categories and bare ids for items, so categories and
        // items share one set.
        Path memoria = pasta().resolve("armourers-instalados.json");
        // Insertion order keeps old entries first and appends new ones, so the rewritten file
        // keeps its order.
        Set<String> feitos = new LinkedHashSet<>();
        try {
            if (Files.exists(memoria)) {
                for (JsonElement e : JsonParser.parseString(
                        Files.readString(memoria, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("ids"))
                    feitos.add(e.getAsString());
            }
        } catch (Exception e) {
            LOG.warn("[cosmeticos-aw] memória {} ilegível: {}", memoria, e.toString());
            // An unreadable memory stops the whole install, so the file is never overwritten with
            // a list that lost its old entries.
            return;
        }

        JsonObject recurso;
        try (InputStream in = ArmourersCosmeticosNucleo.class.getResourceAsStream(RECURSO)) {
            // getResourceAsStream yields null when the resource is absent from the jar.
            if (in == null) {
                LOG.warn("[cosmeticos-aw] sem {}", RECURSO);
                return;
            }
            recurso = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            LOG.warn("[cosmeticos-aw] {} ilegível: {}", RECURSO, e.toString());
            return;
        }

        // Categoria já ativa no catálogo conta como instalada; senão, é gravada.
        List<String> novos = new ArrayList<>();
        // Snapshot of the catalog, used to skip categories that already exist and are enabled.
        Cosmetics.Catalog cat = CosmeticsForge.service().catalog();
        for (JsonElement e : recurso.getAsJsonArray("categorias")) {
            JsonObject c = e.getAsJsonObject();
            String id = c.get("id").getAsString();
            String marca = "categoria:" + id;
            if (feitos.contains(marca)) continue;
            Cosmetics.Category atual = cat.categories().get(id);
            // && binds tighter than ||, so an existing enabled category is recorded without an
            // upsert. A missing or disabled one is upserted, and it is recorded only if the upsert
            // succeeds.
            if (atual != null && atual.enabled() || ChampionsCosmeticsScriptApi.upsertCategory(c.toString())) {
                feitos.add(marca);
                novos.add(marca);
            } else LOG.warn("[cosmeticos-aw] categoria {} recusada: {}", id,
                    ChampionsCosmeticsScriptApi.lastError());
        }
        // Re-read after the category upserts so the item checks see the categories just added.
        cat = CosmeticsForge.service().catalog();
        for (JsonElement e : recurso.getAsJsonArray("itens")) {
            JsonObject r = e.getAsJsonObject();
            String id = r.get("id").getAsString();
            if (feitos.contains(id)) continue;
            // Any existing item, enabled or not, is recorded without being rewritten, so catalog
            // edits made later are not overwritten.
            if (cat.items().containsKey(id)) { // já no catálogo: só entra na memória
                feitos.add(id);
                novos.add(id);
                continue;
            }
            String categoria = r.get("categoryId").getAsString();
            JsonObject item = new JsonObject();
            item.addProperty("id", id);
            item.addProperty("name", r.get("name").getAsString());
            item.addProperty("categoryId", categoria);
            item.addProperty("provider", "champions:armourers_workshop");
            item.addProperty("description", r.get("description").getAsString());
            item.addProperty("enabled", true);
            item.addProperty("tintable", false);
            item.addProperty("permission", "");
            JsonArray slots = new JsonArray();
            // The item occupies exactly one slot, named by its own category id.
            slots.add(categoria);
            item.add("occupiedSlots", slots);
            JsonObject assets = new JsonObject();
            assets.addProperty("kind", "armourers");
            assets.addProperty("awSkin", r.get("awSkin").getAsString());
            assets.addProperty("awType", r.get("awType").getAsString());
            item.add("assets", assets);
            // Uma recusa não aborta a instalação: o item fica fora da memória e é tentado de novo
            // no próximo boot.
            if (!ChampionsCosmeticsScriptApi.upsertItem(item.toString())) {
                LOG.warn("[cosmeticos-aw] item {} recusado: {}", id, ChampionsCosmeticsScriptApi.lastError());
                continue;
            }
            feitos.add(id);
            novos.add(id);
        }
        // Nothing new means nothing to write, which leaves the memory file untouched.
        if (novos.isEmpty()) return;

        try {
            JsonObject m = new JsonObject();
            JsonArray ids = new JsonArray();
            // The whole set is written, old marks plus new ones, because the file is replaced
            // rather than appended.
            feitos.forEach(ids::add);
            m.add("ids", ids);
            // If this write fails, entries upserted now are already in the catalog. On the next
            // boot they take the "already in catalog" branches and get recorded then.
            Files.writeString(memoria, new GsonBuilder().setPrettyPrinting().create().toJson(m) + "\n",
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOG.warn("[cosmeticos-aw] não gravou {}: {}", memoria, e.toString());
        }
        LOG.info("[cosmeticos-aw] catálogo: instalados {}", novos);
    }

    //Sincronização

    /**
     * Acerta o guarda-roupa pelo equipamento efetivo.
     */
    static void sincronizar(ServerPlayer p) {
        // Skips quietly while the cosmetics service is unavailable.
        if (!CosmeticsForge.available()) return;
        SkinWardrobe w = SkinWardrobe.of(p);
        // A player without a wardrobe capability has nothing to synchronise.
        if (w == null) return;
        try {
            CosmeticService service = CosmeticsForge.service();
            Cosmetics.Catalog cat = service.catalog();
            // Maps each expected item id to the slot type it must occupy, built from the effective
            // rather than the stored loadout.
            Map<String, String> quer = ArmourersWardrobeProvider.esperado(cat,
                    service.effectiveState(p.m_20148_()).loadout());
            // Example: a type with slots [ours(x, this player), empty] and expected {x, y}. x
            // stays, y takes index 1, and the plan holds one change.
            ArmourersPlano.Resultado plano = ArmourersPlano.planejar(
                    ArmourersWardrobeProvider.vagas(w), quer, p.m_20148_());
            // Pieces without a free slot are only logged. The remaining changes are still applied.
            if (!plano.semVaga().isEmpty())
                LOG.warn("[cosmeticos-aw] {} sem espaço livre no guarda-roupa para {}",
                        p.m_36316_().getName(), plano.semVaga());
            // No changes means no apply and no broadcast.
            if (plano.mudancas().isEmpty()) return;
            ArmourersWardrobeProvider.aplicar(w, cat, plano, p.m_20148_());
            // Sends the changed wardrobe out only after every change has been applied.
            w.broadcast();
            LOG.info("[cosmeticos-aw] guarda-roupa de {} acertado: {}",
                    p.m_36316_().getName(), plano.mudancas());
        } catch (Exception e) {
            LOG.warn("[cosmeticos-aw] não acertou o guarda-roupa de {}: {}",
                    p.m_36316_().getName(), e.toString());
        }
    }

    /**
     * Remove do inventário, do ender chest e do cursor as peças marcadas da coleção que estão fora
     * do guarda-roupa.
     *
     * @return quantas pilhas saíram.
     */
    static int expurgar(ServerPlayer p) {
        // Counts cleared stacks, not item units.
        int n = expurgar(p.m_150109_()) + expurgar(p.m_36327_());
        // The stack held by f_36096_ is checked too, and clearing it counts as one stack.
        if (p.f_36096_ != null && ArmourersMarca.marcado(p.f_36096_.m_142621_())) {
            p.f_36096_.m_142503_(ItemStack.f_41583_);
            n++;
        }
        if (n > 0) LOG.warn("[cosmeticos-aw] {}: {} peça(s) da coleção fora do guarda-roupa removida(s)",
                p.m_36316_().getName(), n);
        return n;
    }

    /**
     * Clears every tagged stack whatever its owner or cosmetic id, since marcado only checks that
     * the tag compound exists.
     */
    private static int expurgar(Container c) {
        int n = 0;
        for (int i = 0; i < c.m_6643_(); i++)
            if (ArmourersMarca.marcado(c.m_8020_(i))) {
                c.m_6836_(i, ItemStack.f_41583_);
                n++;
            }
        return n;
    }

    /**
     * Item solto no mundo com a marca: o spawn é barrado.
     */
    static boolean itemSoltoMarcado(ItemEntity e) {
        // A true result tells the caller to cancel the spawn.
        if (!ArmourersMarca.marcado(e.m_32055_())) return false;
        LOG.warn("[cosmeticos-aw] item marcado {} ia entrar no mundo em {}: barrado",
                ArmourersMarca.item(e.m_32055_()), e.m_20183_());
        return true;
    }

    //Conversão retroativa de itens antigos

    /** Itens habilitados do catálogo por skin AW; o primeiro de cada skin fica. */
    private static Map<String, Cosmetics.Item> porSkin(Cosmetics.Catalog cat) {
        // "First" follows the iteration order of the catalog's values().
        Map<String, Cosmetics.Item> out = new HashMap<>();
        for (Cosmetics.Item i : cat.items().values()) {
            ArmourersWardrobeProvider.Peca p = ArmourersWardrobeProvider.Peca.of(i);
            // Disabled items, and items for which Peca.of returns null, never take part in
            // conversion.
            if (p != null && i.enabled()) out.putIfAbsent(p.skin(), i);
        }
        return out;
    }

    /**
     * Conversão retroativa, ligada por {@code converterItensAntigos}: a skin AW não marcada cuja
     * skin está no catálogo some do inventário, do ender chest e do guarda-roupa, e o jogador ganha
     * o cosmético. Se estava no guarda-roupa, o cosmético é vestido quando a categoria está livre.
     *
     * @return itens convertidos nesta varredura.
     */
    static int converterAntigos(ServerPlayer p) {
        // Checked before any scan, so turning the flag off stops conversion even for callers that
        // skip their own check.
        if (!converter || !CosmeticsForge.available()) return 0;
        Map<String, Cosmetics.Item> mapa = porSkin(CosmeticsForge.service().catalog());
        // With no enabled skin items there is nothing to match.
        if (mapa.isEmpty()) return 0;

        Map<String, Cosmetics.Item> ganhos = new LinkedHashMap<>();
        Set<String> vestir = new LinkedHashSet<>(); // id dos itens convertidos que ESTAVAM vestidos
        // Container hits add the full stack count, while each wardrobe slot below adds one.
        int n = converter(p.m_150109_(), mapa, ganhos) + converter(p.m_36327_(), mapa, ganhos);

        SkinWardrobe w = SkinWardrobe.of(p);
        if (w != null) {
            boolean mexeu = false;
            for (SkinSlotType t : SkinSlotType.values()) {
                // DYE slots are never scanned for skins.
                if (t == SkinSlotType.DYE) continue;
                // Only unlocked slots are read.
                for (int i = 0; i < w.getUnlockedSize(t); i++) {
                    Cosmetics.Item item = antigo(w.getItem(t, i), mapa);
                    if (item == null) continue;
                    // The slot is cleared before the cosmetic is granted. If the grant fails, only
                    // the error log below records the loss.
                    w.setItem(t, i, ItemStack.f_41583_);
                    mexeu = true;
                    n++;
                    // putIfAbsent merges repeated hits on the same cosmetic into a single grant.
                    ganhos.putIfAbsent(item.id(), item);
                    vestir.add(item.id());
                }
            }
            // One broadcast covers every cleared slot.
            if (mexeu) w.broadcast();
        }
        // Zero conversions skip granting, equipping and logging.
        if (n == 0) return 0;

        String u = p.m_20148_().toString();
        for (Cosmetics.Item item : ganhos.values()) {
            // Checking first avoids a second give. An owner who already has the item still gets
            // the conversion message.
            boolean tinha = ChampionsCosmeticsScriptApi.has(u, item.id());
            // On a failed give, the message is skipped and the loop moves on to the next item.
            if (!tinha && !ChampionsCosmeticsScriptApi.give(u, item.id())) {
                LOG.error("[cosmeticos-aw] {}: NÃO deu {} ({}): o item antigo já saiu, conceda à mão",
                        p.m_36316_().getName(), item.id(), ChampionsCosmeticsScriptApi.lastError());
                continue;
            }
            p.m_213846_(Component.m_237110_(
                    "dragonminez.champions.cosmeticos.aw.convertido", item.name()));
        }
        // Quem estava vestido volta a vestir, se a categoria ainda estiver livre.
        try {
            CosmeticService service = CosmeticsForge.service();
            // Uses the stored state, not the effective state that sincronizar uses.
            Map<String, Cosmetics.Selection> equip = service.state(p.m_20148_()).loadout().equipment();
            for (String id : vestir) {
                Cosmetics.Item item = ganhos.get(id);
                // Equips only when the item's category has no entry in the equipment map, so an
                // existing selection is never replaced.
                if (item != null && !equip.containsKey(item.categoryId()))
                    ChampionsCosmeticsScriptApi.equip(u, item.categoryId(), id);
            }
        } catch (Exception e) {
            LOG.warn("[cosmeticos-aw] {}: não vestiu as peças convertidas: {}",
                    p.m_36316_().getName(), e.toString());
        }
        LOG.info("[cosmeticos-aw] {}: {} item(ns) antigo(s) do passe convertido(s) em cosmético: {} (vestidos: {})",
                p.m_36316_().getName(), n, ganhos.keySet(), vestir);
        return n;
    }

    /**
     * O item só conta se é uma skin AW com a skin do catálogo E não é a NOSSA da coleção (essa
     * pertence ao {@link #expurgar}).
     */
    private static Cosmetics.Item antigo(ItemStack s, Map<String, Cosmetics.Item> mapa) {
        // Tagged stacks are left for expurgar and never converted.
        if (s.m_41619_() || ArmourersMarca.marcado(s)) return null;
        // String.valueOf turns a null registry key into the text "null", which fails the
        // comparison instead of throwing.
        if (!"armourers_workshop:skin".equals(String.valueOf(ForgeRegistries.ITEMS.getKey(s.m_41720_()))))
            return null;
        SkinDescriptor d = SkinDescriptor.of(s);
        // An empty descriptor, or a skin not in the map, yields null.
        return d.isEmpty() ? null : mapa.get(d.getIdentifier());
    }

    private static int converter(Container c, Map<String, Cosmetics.Item> mapa,
                                 Map<String, Cosmetics.Item> ganhos) {
        int n = 0;
        for (int i = 0; i < c.m_6643_(); i++) {
            Cosmetics.Item item = antigo(c.m_8020_(i), mapa);
            if (item == null) continue;
            // The whole stack is counted before it is cleared. A stack of 3 adds 3 to n but still
            // grants one cosmetic.
            n += c.m_8020_(i).m_41613_();
            c.m_6836_(i, ItemStack.f_41583_);
            ganhos.putIfAbsent(item.id(), item);
        }
        return n;
    }
}
