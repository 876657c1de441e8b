/*
 * Holds the provider tables the managers use. init must run before boughtRatePlanDao is read,
 * because the field is null until then.
 */
package com.bririrex.app.sdk.service;

import android.content.Context;

import com.bririrex.app.sdk.bz.vod.db.BoughtRatePlanContract;
import com.bririrex.app.sdk.bz.vod.model.BoughtRatePlan;
import com.bririrex.app.sdk.provider.JsonContract;

import java.util.List;

/** The provider's tables the managers read and write. */
public class DbManager {
    public BoughtRatePlanDao boughtRatePlanDao;

    public void init(Context context) {
        boughtRatePlanDao = new BoughtRatePlanDao(context);
    }

    /** The data plans bought for each SIM card, keyed by its CCID. */
    public static class BoughtRatePlanDao extends JsonContract<BoughtRatePlan> {
        private String nextKey;

        public BoughtRatePlanDao(Context context) {
            super(context, BoughtRatePlanContract.CONTENT_URI, BoughtRatePlan.class);
        }

        /**
         * The key reaches keyOf through nextKey, so this method is synchronized to keep two
         * concurrent calls from swapping keys. A direct insert(plan) or update(plan) uses
         * whichever key was set last, or null if none was set.
         */
        public synchronized void insert(String simCcid, BoughtRatePlan plan) {
            nextKey = simCcid;
            insert(plan);
        }

        @Override
        protected String keyOf(BoughtRatePlan data) { return nextKey; }

        public List<BoughtRatePlan> queryBySimCcid(String simCcid) { return queryByKey(simCcid); }
    }
}
