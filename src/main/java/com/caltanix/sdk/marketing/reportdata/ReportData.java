/*
 * Holds one entry of report_data from the server: its report id, its delay in seconds, the
 * is_report flag, its provider order id and the payload to send. praseReportData builds it from
 * JSON, and CGReportDataToChannel reads the delay, flag and payload to decide whether and when to
 * forward it.
 */
package com.caltanix.sdk.marketing.reportdata;

import org.json.JSONObject;

public class ReportData {

    private String reportId;

    /**
     * In seconds; postReportData waits this long before forwarding.
     */
    private int delayTime;

    private String isReport;

    private String providerOrderId;

    private SendData sendData;

    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    public int getDelayTime() {
        return delayTime;
    }

    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;
    }

    public String getIsReport() {
        return isReport;
    }

    public void setIsReport(String isReport) {
        this.isReport = isReport;
    }

    public String getProviderOrderId() {
        return providerOrderId;
    }

    public void setProviderOrderId(String providerOrderId) {
        this.providerOrderId = providerOrderId;
    }

    public SendData getSendData() {
        return sendData;
    }

    public void setSendData(SendData sendData) {
        this.sendData = sendData;
    }

    /**
     * Uses opt* getters, so a missing string field becomes "" and a missing delay_time becomes 0,
     * which means immediate posting. The JSONObject must not be null. When send_data is absent,
     * sendData stays null, and postReportData then skips both the callback and reportResult.
     */
    public static ReportData praseReportData(JSONObject object){
        final String reportId = object.optString("report_id");
        final int delayTime = object.optInt("delay_time");
        final String isReport = object.optString("is_report");
        final String providerOrderId = object.optString("provider_order_id");
        ReportData reportData = new ReportData();
        reportData.setReportId(reportId);
        reportData.setDelayTime(delayTime);
        reportData.setIsReport(isReport);
        reportData.setProviderOrderId(providerOrderId);
        JSONObject sendData = object.optJSONObject("send_data");
        if (sendData!=null){
            // A missing or non-numeric amount becomes 0.
            final int amount = sendData.optInt("amount",0);
            final String paySuccess = sendData.optString("pay_success");
            SendData reportData1 = new SendData();
            reportData1.setAmount(amount);
            reportData1.setPaySuccess(paySuccess);
            reportData.setSendData(reportData1);
        }
        return reportData;
    }

    @Override
    public String toString() {
        return "ReportData{" +
                "reportId=" + reportId +
                ", delayTime=" + delayTime +
                ", isReport=" + isReport +
                ", providerOrderId='" + providerOrderId + '\'' +
                ", sendData=" + sendData +
                '}';
    }
}
