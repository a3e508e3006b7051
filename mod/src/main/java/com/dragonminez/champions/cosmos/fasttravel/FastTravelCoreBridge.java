/*
 * Wraps the Core resource API for charging and refunding. FastTravelCharge calls charge only after
 * confirming championscore is loaded, and it wraps both calls in a catch-all. The Core decision is
 * mapped onto FastTravelCharge.Result.
 */
package com.dragonminez.champions.cosmos.fasttravel;

import com.dbchampions.core.api.ChampionsResourceBridgeApi;
import com.dbchampions.core.api.model.ResourceDecision;
import com.dbchampions.core.api.model.ResourceTransactionSnapshot;

import java.util.UUID;

final class FastTravelCoreBridge {

    record Charged(FastTravelCharge.Result result, UUID transaction) {}

    private FastTravelCoreBridge() {}

    static Charged charge(UUID actor, String resource, long amount, String reason, String operation) {
        // Passes the reason and operation strings built by FastTravelCharge.charge unchanged.
        ResourceTransactionSnapshot t = ChampionsResourceBridgeApi.chargeIdempotentSnapshot(
                actor, resource, amount, reason, operation);
        // No snapshot is reported as UNAVAILABLE, with no transaction.
        if (t == null) return new Charged(FastTravelCharge.Result.UNAVAILABLE, null);
        ResourceDecision d = t.decision();
        // Any decision other than the three named ones maps to UNAVAILABLE.
        FastTravelCharge.Result r = d == ResourceDecision.APPROVED ? FastTravelCharge.Result.APPROVED
                : d == ResourceDecision.INSUFFICIENT ? FastTravelCharge.Result.INSUFFICIENT
                : d == ResourceDecision.DENIED ? FastTravelCharge.Result.DENIED
                : FastTravelCharge.Result.UNAVAILABLE;
        // The transaction id is returned for every decision, but the caller keeps it only on
        // APPROVED.
        return new Charged(r, t.id());
    }

    static boolean refund(UUID transaction) {
        // A null transaction is refused without calling the API.
        return transaction != null && ChampionsResourceBridgeApi.refund(transaction);
    }
}
