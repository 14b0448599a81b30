/*
 * Forms the body of a response message: a mandatory overall status followed by optional
 * transaction data, print output, a raw XML payload and a data query result. Simple XML writes
 * them in the order fixed by the Order annotation. Callers read it through the public getters; its
 * setters are private.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;

/**
 * Status comes first in the output; every name listed must match a field.
 */
@Order(elements = {"globalStatus", "transactionDataList", "printOutput", "xmlResponse", "getDataResponse"})
public class ResponseBody {

    // Required: a response without this element fails the read, and writing one with a null status
    // fails as well.
    @Element(required = true)
    public Status globalStatus;

    // Inline list that starts empty, so a response without transactions has zero entries instead
    // of null.
    @ElementList(entry = "transactionDataList", inline = true, required = false)
    public List<TransactionData> transactionDataList = new ArrayList<>();

    @Element(required = false)
    public PrintOutput printOutput;

    // Raw bytes carried as element text; Simple XML handles the byte array conversion.
    @Element(required = false)
    private byte[] xmlResponse;

    @Element(required = false)
    public GetDataResponse getDataResponse;

    public final Status getGlobalStatus() {
        return globalStatus;
    }

    private void setGlobalStatus(Status globalStatus) {
        this.globalStatus = globalStatus;
    }

    public final List<TransactionData> getTransactionDataList() {
        return transactionDataList;
    }

    private void setTransactionDataList(List<TransactionData> transactionDataList) {
        this.transactionDataList = transactionDataList;
    }

    public final PrintOutput getPrintOutput() {
        return printOutput;
    }

    private void setPrintOutput(PrintOutput printOutput) {
        this.printOutput = printOutput;
    }

    private byte[] getXmlResponse() {
        return xmlResponse;
    }

    private void setXmlResponse(byte[] xmlResponse) {
        this.xmlResponse = xmlResponse;
    }

    public final GetDataResponse getGetDataResponse() {
        return getDataResponse;
    }

    private void setGetDataResponse(GetDataResponse getDataResponse) {
        this.getDataResponse = getDataResponse;
    }

}
