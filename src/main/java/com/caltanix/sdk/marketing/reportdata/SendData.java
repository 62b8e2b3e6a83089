/*
 * Holds the amount and payment-success value that praseReportData reads from send_data and that is
 * passed to the channel callback.
 */
package com.caltanix.sdk.marketing.reportdata;

public class SendData {
    private int amount;
    private String paySuccess;

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getPaySuccess() {
        return paySuccess;
    }

    public void setPaySuccess(String paySuccess) {
        this.paySuccess = paySuccess;
    }

    @Override
    public String toString() {
        return "SendData{" +
                "amount='" + amount + '\'' +
                ", paySuccess=" + paySuccess +
                '}';
    }
}
