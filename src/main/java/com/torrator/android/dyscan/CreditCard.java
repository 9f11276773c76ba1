/*
 * Holds one scanned card's number, expiry month and year, fraud flag and named fraud scores, and
 * lets Android carry it between components as a Parcelable, as DyScanActivity does when it puts
 * the card in its result intent.
 */
package com.torrator.android.dyscan;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/** A scanned card: number, expiry (four-digit year) and the fraud models' scores. */
public class CreditCard implements Parcelable {
    private final String cardNumber;
    private final int expiryMonth;
    private final int expiryYear;
    private final boolean fraud;
    /**
     * The map is kept as given, and the getter hands out this same map, so a caller's changes show
     * in the card.
     */
    private final Map<String, Double> fraudScores;

    CreditCard(String cardNumber, int expiryMonth, int expiryYear, boolean fraud, Map<String, Double> fraudScores) {
        this.cardNumber = cardNumber;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.fraud = fraud;
        this.fraudScores = fraudScores;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public int getExpiryMonth() {
        return expiryMonth;
    }

    public int getExpiryYear() {
        return expiryYear;
    }

    public boolean isFraud() {
        return fraud;
    }

    public Map<String, Double> getFraudScores() {
        return fraudScores;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields go out in this order and createFromParcel reads them back in the same order; the
        // flag travels as 1 or 0.
        dest.writeString(cardNumber);
        dest.writeInt(expiryMonth);
        dest.writeInt(expiryYear);
        dest.writeInt(fraud ? 1 : 0);
        dest.writeMap(fraudScores);
    }

    public static final Creator<CreditCard> CREATOR = new Creator<CreditCard>() {
        @Override
        @SuppressWarnings("unchecked")
        public CreditCard createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads line up with the writes; any
            // nonzero int counts as fraud.
            return new CreditCard(in.readString(), in.readInt(), in.readInt(), in.readInt() != 0, in.readHashMap(null));
        }

        @Override
        public CreditCard[] newArray(int size) {
            return new CreditCard[size];
        }
    };
}
