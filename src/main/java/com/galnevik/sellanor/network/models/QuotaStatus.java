/*
 * Holds a quota and plan status as public fields, with a nested Intent of four integer counters.
 * toString prints only plan, is_premium, access and data, one per line.
 */
package com.galnevik.sellanor.network.models;

public class QuotaStatus {
    public int show_ad;
    public Intent intent;
    public int inv_contacts;
    public int showUpgradeButtons;
    public int promo_pricing;
    public String plan = "...";
    /**
     * Empty by default; UpdateVPNPlanViewModel treats only the exact string "1" as premium, so the
     * default reads as not premium.
     */
    public String is_premium = "";
    public int restrict_type_id;
    public String access = "...";
    public String data = "...";

    public static class Intent {
        public int email;
        public int fb;
        public int tw;
        public int rate;
    }

    @Override
    public String toString() {
        return "Plan: " + plan + "\n" +
                "is_premium: " + is_premium + "\n" +
                "access: " + this.access + "\n" +
                "data: " + this.data + "\n";
    }
}
