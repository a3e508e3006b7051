/*
 * Keeps per-account, per-day reward ledgers in world saved data and moves each reward from pending
 * to paid in stages. Gains arrive through acumular, artefato and saquear, which add to a day's
 * pending amounts. saquear also locks a place per account until its expiry time and counts pickups
 * per type against a daily maximum. proximo drains the earliest open day into a Lote with a stable
 * id, fixar and fixarXp pin the credit once, and confirmar moves the pinned amounts into the paid
 * totals and clears the lote. Fragments are paid separately, one receipt at a time, by
 * pagarFragmentos, and ler and the save override map everything to and from NBT.
 */
package com.dragonminez.champions.fauna.espaco.premios;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

final class FaunaPremiosDados extends SavedData {
    /**
     * Storage key under which de loads and creates this data.
     */
    private static final String ARQUIVO = "dragonminez_fauna_tp";

    /**
     * Account to days keyed by day number; the TreeMap keeps days ascending, so proximo and
     * pagarFragmentos work oldest day first.
     */
    private final Map<UUID, TreeMap<Long, Dia>> contas = new HashMap<>();
    /**
     * Account to place name to expiry time; a place listed here counts as already collected until
     * its expiry passes.
     */
    private final Map<UUID, Map<String, Long>> saques = new HashMap<>();

    static FaunaPremiosDados de(MinecraftServer servidor) {
        // Fetches the shared instance from the server's saved-data storage, reading it with ler
        // when stored, else creating an empty one.
        return servidor.m_129783_().m_8895_().m_164861_(FaunaPremiosDados::ler, FaunaPremiosDados::new, ARQUIVO);
    }

    void acumular(UUID conta, long dia, BigDecimal fracao) {
        acumular(conta, dia, fracao, 0, 0);
    }

    void acumular(UUID conta, long dia, BigDecimal fracao, int xp, int energia) {
        // A call that adds nothing creates no day entry; negative parts of a mixed call are
        // clamped to zero below rather than subtracted.
        if (fracao.signum() <= 0 && xp <= 0 && energia <= 0) return;
        Dia d = contas.computeIfAbsent(conta, k -> new TreeMap<>()).computeIfAbsent(dia, k -> new Dia());
        d.pendente = d.pendente.add(fracao.max(BigDecimal.ZERO));
        d.xpPendente = soma(d.xpPendente, Math.max(0, xp));
        d.energiaPendente = soma(d.energiaPendente, Math.max(0, energia));
        m_77762_();
    }

    void artefato(UUID conta, long dia) {
        Dia d = contas.computeIfAbsent(conta, k -> new TreeMap<>()).computeIfAbsent(dia, k -> new Dia());
        d.artefatoPendente = soma(d.artefatoPendente, 1);
        m_77762_();
    }

    private static int soma(int atual, int novo) {
        // Adds in long so the sum cannot wrap, then clamps: MAX_VALUE-1 plus 5 yields MAX_VALUE
        // instead of a negative int.
        return (int) Math.min(Integer.MAX_VALUE, (long) atual + (long) novo);
    }

    Saque saquear(UUID conta, long dia, long agora, String lugar, String tipo, long expira, int maximo, BigDecimal fracao) {
        return saquear(conta, dia, agora, lugar, tipo, expira, maximo, fracao, 0);
    }

    Saque saquear(UUID conta, long dia, long agora, String lugar, String tipo, long expira, int maximo, BigDecimal fracao, int fragmentos) {
        Map<String, Long> lugares = saques.computeIfAbsent(conta, k -> new HashMap<>());
        // Expired locks are dropped first, using fim <= agora, so a place whose expiry equals
        // agora can be collected again.
        if (lugares.values().removeIf(fim -> fim <= agora)) m_77762_();
        if (lugares.containsKey(lugar)) return Saque.JA_RECOLHIDO;
        Dia d = contas.computeIfAbsent(conta, k -> new TreeMap<>()).computeIfAbsent(dia, k -> new Dia());
        int antes = d.saques.getOrDefault(tipo, 0);
        // At the daily maximum nothing is recorded, so the place stays unlocked and may be tried
        // again.
        if (antes >= maximo) return Saque.TETO;
        d.saques.put(tipo, antes + 1);
        d.pendente = d.pendente.add(fracao.max(BigDecimal.ZERO));
        // Fragment headroom for the day is cap minus paid minus pending, with pending counted at
        // most 32. With a cap of 10, 3 paid and 4 pending, 3 are free, so a request for 5 adds 3.
        int livres = Math.max(0, FaunaPremiosRegras.fragmentosTeto() - d.fragmentosPagos - Math.min(32, d.fragmentosPendentes));
        d.fragmentosPendentes += Math.max(0, Math.min(fragmentos, livres));
        // The place is locked only after a successful pickup.
        lugares.put(lugar, expira);
        m_77762_();
        return Saque.OK;
    }

    void pagarFragmentos(UUID conta, Predicate<String> pagarUm) {
        TreeMap<Long, Dia> dias = contas.get(conta);
        if (dias == null) return;
        int teto = FaunaPremiosRegras.fragmentosTeto();
        for (Map.Entry<Long, Dia> item : dias.entrySet()) {
            Dia d = item.getValue();
            int livres = Math.max(0, teto - d.fragmentosPagos);
            // Pending is trimmed to the headroom first, so a day is never paid beyond the cap
            // whatever was queued or loaded.
            if (d.fragmentosPendentes > livres) {
                d.fragmentosPendentes = livres;
                m_77762_();
            }
            while (d.fragmentosPendentes > 0) {
                // The receipt names the day and the ordinal of the fragment being paid: day 5 with
                // 2 paid gives fauna.fragmentos:5:3. A refused payment leaves the counters
                // unchanged, so a retry reuses the same receipt.
                String recibo = "fauna.fragmentos:" + item.getKey() + ":" + (d.fragmentosPagos + 1);
                // The first refused payment ends the whole pass, including later days.
                if (!pagarUm.test(recibo)) return;
                d.fragmentosPendentes--;
                d.fragmentosPagos++;
                m_77762_();
            }
        }
    }

    /**
     * True while any day has pending gains or an unconfirmed lote.
     */
    boolean temPendente(UUID conta) {
        TreeMap<Long, Dia> dias = contas.get(conta);
        if (dias == null) return false;
        for (Dia d : dias.values()) {
            if (d.aberto()) return true;
        }
        return false;
    }

    Lote proximo(UUID conta, long hoje, BigInteger rift, boolean faseFinal) {
        TreeMap<Long, Dia> dias = contas.get(conta);
        // No lote is built without an account or with a non-positive rift.
        if (dias == null || rift.signum() <= 0) return null;
        // Prunes only closed days strictly before hoje; today and later days stay even when empty.
        if (dias.headMap(hoje, false).values().removeIf(d -> !d.aberto())) m_77762_();
        for (Map.Entry<Long, Dia> entry : dias.entrySet()) {
            Dia d = entry.getValue();
            // A day with an unconfirmed lote hands back that same lote, so repeated calls before
            // confirmar give the same id and amounts.
            if (d.lote != null) return d.lote;
            if (!d.aberto()) continue;
            // Headroom left under the day's cap for this rift and phase, never below zero.
            BigInteger livre = FaunaPremiosRegras.teto(rift, faseFinal).subtract(d.pago).max(BigInteger.ZERO);
            BigInteger base = livre.signum() == 0 ? BigInteger.ZERO
                : FaunaPremiosRegras.deFracao(rift, faseFinal, d.pendente);
            int xpLivre = Math.max(0, FaunaPremiosRegras.xpTeto() - d.xpPago);
            // XP passes through whole while any headroom remains; capping to xpLivre happens later
            // in fixarXp.
            int xp = xpLivre == 0 ? 0 : d.xpPendente;
            int energia = Math.min(d.energiaPendente, Math.max(0, FaunaPremiosRegras.energiaTeto() - d.energiaPaga));
            // Pending values are cleared even when the caps trimmed energy and artifacts, so any
            // excess over a cap is dropped, not carried forward.
            d.pendente = BigDecimal.ZERO;
            d.xpPendente = 0;
            d.energiaPendente = 0;
            int artefatos = Math.min(d.artefatoPendente, Math.max(0, FaunaPremiosRegras.artefatoTeto() - d.artefatoPago));
            d.artefatoPendente = 0;
            m_77762_();
            // If everything came to zero, no lote is made and the search moves on to the next day.
            if (base.signum() == 0 && xp == 0 && energia == 0 && artefatos == 0) continue;
            String chave = "fauna:" + conta + ":" + entry.getKey() + ":" + d.sequencia;
            // The id is a name-based UUID of account, day and sequencia, so it is stable for the
            // same lote and changes once confirmar advances sequencia.
            String id = "fauna_" + UUID.nameUUIDFromBytes(chave.getBytes(StandardCharsets.UTF_8));
            d.lote = new Lote(id, base, livre, null, new Extras(xp, xpLivre, null, energia, artefatos));
            return d.lote;
        }
        return null;
    }

    BigInteger fixar(UUID conta, String id, BigInteger total) {
        Dia d = comLote(conta, id);
        if (d == null || total.signum() < 0) return null;
        Lote lote = d.lote;
        // Once fixed, the credit is returned unchanged whatever total is passed, so repeated calls
        // agree.
        if (lote.fixado() != null) return lote.fixado();
        // Credit is capped by headroom: a total of 150 with disponivel 100 fixes 100.
        BigInteger credito = total.min(lote.disponivel());
        d.lote = new Lote(id, lote.base(), lote.disponivel(), credito, lote.extras());
        m_77762_();
        return credito;
    }

    Integer fixarXp(UUID conta, String id, BigInteger total) {
        Dia d = comLote(conta, id);
        if (d == null || total.signum() < 0) return null;
        Lote lote = d.lote;
        Extras extra = lote.extras();
        if (extra.xpFixado() != null) return extra.xpFixado();
        // Both operands are non-negative and xpLivre is an int, so intValue cannot overflow.
        int credito = total.min(BigInteger.valueOf(extra.xpLivre())).intValue();
        d.lote = new Lote(id, lote.base(), lote.disponivel(), lote.fixado(),
            new Extras(extra.xp(), extra.xpLivre(), credito, extra.energia(), extra.artefatos()));
        m_77762_();
        return credito;
    }

    boolean confirmar(UUID conta, String id, BigInteger credito) {
        return confirmar(conta, id, credito, 0);
    }

    boolean confirmar(UUID conta, String id, BigInteger credito, int xp) {
        Dia d = comLote(conta, id);
        // A lote must have its credit fixed, and its XP too when it carries any, before payment is
        // recorded; otherwise nothing changes.
        if (d == null || d.lote.fixado() == null || credito.signum() < 0 || xp < 0) return false;
        if (d.lote.extras().xp() > 0 && d.lote.extras().xpFixado() == null) return false;
        // Adds the credit passed by the caller, not the fixed value; energy and artifacts come
        // from the lote itself.
        d.pago = d.pago.add(credito);
        d.xpPago = soma(d.xpPago, xp);
        d.energiaPaga = soma(d.energiaPaga, d.lote.extras().energia());
        d.artefatoPago = soma(d.artefatoPago, d.lote.extras().artefatos());
        // Advancing sequencia gives the day's next lote a new id.
        d.sequencia++;
        d.lote = null;
        m_77762_();
        return true;
    }

    /**
     * Linear search across the account's days for the lote with this id; null when none matches.
     */
    private Dia comLote(UUID conta, String id) {
        TreeMap<Long, Dia> dias = contas.get(conta);
        if (dias == null) return null;
        for (Dia d : dias.values()) {
            if (d.lote != null && d.lote.id().equals(id)) return d;
        }
        return null;
    }

    static FaunaPremiosDados ler(CompoundTag tag) {
        FaunaPremiosDados dados = new FaunaPremiosDados();
        ListTag registros = tag.m_128437_("registros", 10);
        for (int i = 0; i < registros.size(); i++) {
            CompoundTag item = registros.m_128728_(i);
            // Records without an account are skipped.
            if (!item.m_128403_("conta")) continue;
            try {
                Dia d = new Dia();
                // Counts are clamped to zero or above on load; a malformed numeric string throws
                // NumberFormatException and drops just this record.
                d.pendente = new BigDecimal(item.m_128461_("pendente")).max(BigDecimal.ZERO);
                d.pago = new BigInteger(item.m_128461_("pago")).max(BigInteger.ZERO);
                d.sequencia = Math.max(0, item.m_128451_("sequencia"));
                d.xpPendente = Math.max(0, item.m_128451_("xpPendente"));
                d.xpPago = Math.max(0, item.m_128451_("xpPago"));
                d.energiaPendente = Math.max(0, item.m_128451_("energiaPendente"));
                d.energiaPaga = Math.max(0, item.m_128451_("energiaPaga"));
                d.artefatoPendente = Math.max(0, item.m_128451_("artefatoPendente"));
                d.artefatoPago = Math.max(0, item.m_128451_("artefatoPago"));
                d.fragmentosPendentes = Math.max(0, item.m_128451_("fragmentosPendentes"));
                // Paid fragments are also held to at most 32.
                d.fragmentosPagos = Math.max(0, Math.min(32, item.m_128451_("fragmentosPagos")));
                CompoundTag saquesDia = item.m_128469_("saques");
                for (String tipo : saquesDia.m_128431_()) d.saques.put(tipo, Math.max(0, saquesDia.m_128451_(tipo)));
                if (item.m_128425_("lote", 10)) {
                    CompoundTag lote = item.m_128469_("lote");
                    // Fixed values are restored only when stored with the expected tag type (8
                    // string, 3 int); otherwise they stay null, as when saved unfixed.
                    BigInteger fixado = lote.m_128425_("fixado", 8) ? new BigInteger(lote.m_128461_("fixado")) : null;
                    Integer xpFixado = lote.m_128425_("xpFixado", 3) ? lote.m_128451_("xpFixado") : null;
                    Extras extras = new Extras(
                        Math.max(0, lote.m_128451_("xp")),
                        Math.max(0, lote.m_128451_("xpLivre")),
                        xpFixado,
                        Math.max(0, lote.m_128451_("energia")),
                        Math.max(0, lote.m_128451_("artefatos")));
                    d.lote = new Lote(
                        lote.m_128461_("id"),
                        new BigInteger(lote.m_128461_("base")),
                        new BigInteger(lote.m_128461_("disponivel")),
                        fixado,
                        extras);
                }
                dados.contas.computeIfAbsent(item.m_128342_("conta"), k -> new TreeMap<>()).put(item.m_128454_("dia"), d);
            } catch (NumberFormatException ignorado) {
            }
        }
        ListTag saques = tag.m_128437_("saques", 10);
        for (int i = 0; i < saques.size(); i++) {
            CompoundTag saque = saques.m_128728_(i);
            // Lock entries lacking an account or place name are skipped; expired locks are kept
            // here and pruned later by saquear.
            if (!saque.m_128403_("conta") || saque.m_128461_("lugar").isEmpty()) continue;
            dados.saques.computeIfAbsent(saque.m_128342_("conta"), k -> new HashMap<>())
                .put(saque.m_128461_("lugar"), saque.m_128454_("expira"));
        }
        return dados;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag registros = new ListTag();
        contas.forEach((conta, dias) -> dias.forEach((dia, d) -> {
            CompoundTag item = new CompoundTag();
            item.m_128362_("conta", conta);
            item.m_128356_("dia", dia);
            // toPlainString keeps the decimal free of exponent notation.
            item.m_128359_("pendente", d.pendente.toPlainString());
            item.m_128359_("pago", d.pago.toString());
            item.m_128405_("sequencia", d.sequencia);
            item.m_128405_("xpPendente", d.xpPendente);
            item.m_128405_("xpPago", d.xpPago);
            item.m_128405_("energiaPendente", d.energiaPendente);
            item.m_128405_("energiaPaga", d.energiaPaga);
            item.m_128405_("artefatoPendente", d.artefatoPendente);
            item.m_128405_("artefatoPago", d.artefatoPago);
            item.m_128405_("fragmentosPendentes", d.fragmentosPendentes);
            item.m_128405_("fragmentosPagos", d.fragmentosPagos);
            CompoundTag saquesDia = new CompoundTag();
            d.saques.forEach(saquesDia::m_128405_);
            item.m_128365_("saques", saquesDia);
            if (d.lote != null) {
                Lote l = d.lote;
                CompoundTag lote = new CompoundTag();
                lote.m_128359_("id", l.id());
                lote.m_128359_("base", l.base().toString());
                lote.m_128359_("disponivel", l.disponivel().toString());
                // Null fixed values are omitted, which ler reads back as null.
                if (l.fixado() != null) lote.m_128359_("fixado", l.fixado().toString());
                lote.m_128405_("xp", l.extras().xp());
                lote.m_128405_("xpLivre", l.extras().xpLivre());
                if (l.extras().xpFixado() != null) lote.m_128405_("xpFixado", l.extras().xpFixado());
                lote.m_128405_("energia", l.extras().energia());
                lote.m_128405_("artefatos", l.extras().artefatos());
                item.m_128365_("lote", lote);
            }
            registros.add(item);
        }));
        tag.m_128365_("registros", registros);

        ListTag saquesTag = new ListTag();
        saques.forEach((conta, lugares) -> lugares.forEach((lugar, expira) -> {
            CompoundTag item = new CompoundTag();
            item.m_128362_("conta", conta);
            item.m_128359_("lugar", lugar);
            item.m_128356_("expira", expira);
            saquesTag.add(item);
        }));
        tag.m_128365_("saques", saquesTag);
        return tag;
    }

    /**
     * Outcome of saquear: recorded, place still locked, or daily type maximum reached.
     */
    enum Saque { OK, JA_RECOLHIDO, TETO }

    /**
     * XP offered, XP headroom at build time, XP fixed by fixarXp or null until then, and the
     * capped energy and artifact counts.
     */
    record Extras(int xp, int xpLivre, Integer xpFixado, int energia, int artefatos) {
    }

    /**
     * base is computed from pending, disponivel is the cap headroom when built, and fixado is the
     * credit pinned by fixar or null.
     */
    record Lote(String id, BigInteger base, BigInteger disponivel, BigInteger fixado, Extras extras) {
    }

    /**
     * One account's ledger for one day: pending gains awaiting a lote, totals already paid,
     * per-type pickup counts and any lote in flight.
     */
    private static final class Dia {
        BigDecimal pendente = BigDecimal.ZERO;
        BigInteger pago = BigInteger.ZERO;
        final Map<String, Integer> saques = new HashMap<>();
        int xpPendente;
        int xpPago;
        int energiaPendente;
        int energiaPaga;
        int artefatoPendente;
        int artefatoPago;
        int fragmentosPendentes;
        int fragmentosPagos;
        int sequencia;
        Lote lote;

        /**
         * Open while anything is pending or a lote awaits confirmation; closed past days are
         * pruned by proximo.
         */
        boolean aberto() {
            return lote != null || pendente.signum() > 0 || xpPendente > 0 || energiaPendente > 0
                || artefatoPendente > 0 || fragmentosPendentes > 0;
        }
    }
}
