/*
 * Forms the body of a request message, holding the possible request kinds as optional child
 * elements. Simple XML writes them in the order given by the Order annotation, transaction data
 * first. A single body may carry several kinds at once, because no field here excludes another.
 * Only the transaction list and the data query can be set from outside.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;

/**
 * Fixes the output order of the child elements; each name has to match a field name, or Simple XML
 * rejects the class.
 */
@Order(elements = {"transactionDataList", "printInput", "adminData", "getDataRequest", "setDataRequest"})
public class RequestBody {

    // Inline list: each transaction is its own "transactionDataList" element directly inside the
    // body. The list starts empty, so a body without transactions holds zero entries instead of
    // null.
    @ElementList(entry = "transactionDataList", inline = true, required = false)
    public List<TransactionData> transactionDataList = new ArrayList<>();

    @Element(required = false)
    private PrintInput printInput;

    @Element(required = false)
    private AdminData adminData;

    // Public field that is also set through setGetDataRequest.
    @Element(required = false)
    public GetDataRequest getDataRequest;

    @Element(required = false)
    private SetDataRequest setDataRequest;

    public final List<TransactionData> getTransactionDataList() {
        return transactionDataList;
    }

    public final void setTransactionDataList(List<TransactionData> transactionDataList) {
        this.transactionDataList = transactionDataList;
    }

    private PrintInput getPrintInput() {
        return printInput;
    }

    private void setPrintInput(PrintInput printInput) {
        this.printInput = printInput;
    }

    private AdminData getAdminData() {
        return adminData;
    }

    private void setAdminData(AdminData adminData) {
        this.adminData = adminData;
    }

    private GetDataRequest getGetDataRequest() {
        return getDataRequest;
    }

    public final void setGetDataRequest(GetDataRequest getDataRequest) {
        this.getDataRequest = getDataRequest;
    }

    private SetDataRequest getSetDataRequest() {
        return setDataRequest;
    }

    private void setSetDataRequest(SetDataRequest setDataRequest) {
        this.setDataRequest = setDataRequest;
    }

}
