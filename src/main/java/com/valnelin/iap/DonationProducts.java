/*
 * The donation product ids; their order sets the order of rows in the donation list.
 */
package com.valnelin.iap;

public interface DonationProducts {
    public static final String[] skus = new String[]{
            "donate.tiny",
            "donate.small",
            "donate.medium",
            "donate.big",
            "donate.king"
    };
}
