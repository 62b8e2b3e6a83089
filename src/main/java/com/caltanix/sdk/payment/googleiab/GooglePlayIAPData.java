/*
 * Parses a JSON string carrying a purchase (amount, currency code, purchase info and signature)
 * into public string fields. Each key is optional and a missing key leaves its field null. Text
 * that does not parse as a JSON object yields null instead of an exception.
 */
package com.caltanix.sdk.payment.googleiab;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

/**
 * Google Play purchase data parsed from a JSON string.
 */
public class GooglePlayIAPData implements Proguard {

    /**
     * Kept as the string sent in the JSON, e.g. "4500000"; it is not converted to a number.
     */
    public String amount;

    public String currencyCode;

    public String purchaseInfo;

    public String signature;

    /*
     * {
     * amount: "4500000",
     * currency_code: "VND",
     * purchase_info_json: data
     * signature: data
     * }
     *
     **/
    public static GooglePlayIAPData strToObj(String str) {
        GooglePlayIAPData data = null;
        try {
            // getAsJsonObject throws IllegalStateException when the text is valid JSON but not an
            // object, such as an array; the catch below turns that into null.
            JsonObject object = JsonParser.parseString(str).getAsJsonObject();
            data = new GooglePlayIAPData();
            if (object.has("amount")) {
                data.amount = object.get("amount").getAsString();
            }
            if (object.has("currency_code")) {
                data.currencyCode = object.get("currency_code").getAsString();
            }
            if (object.has("signature")) {
                data.signature = object.get("signature").getAsString();
            }
            if (object.has("purchase_info_json")) {
                // Read from the "purchase_info_json" key; the value must be a JSON string, not a
                // nested object.
                data.purchaseInfo = object.get("purchase_info_json").getAsString();
            }
        } catch (JsonSyntaxException | NullPointerException | IllegalStateException e) {
            // input is not a valid JSON object: no data
            data = null;
        }

        // Returns null for unparsable input; "{}" gives an object whose four fields are all null.
        return data;
    }
}
