/*
 * Result of a data query: the base response's description and error categories, plus a transaction
 * list or a reconciliation list. The constructor sets neither list, so both stay null until a
 * setter fills them.
 */
package com.sylavex.common.client.model;

import java.util.List;

public class GetDataResponse extends SylavexResponse {

    private List<Transaction> transactionList;
    private List<Reconciliation> reconciliationList;

    public GetDataResponse(String jsonDescription, List<Integer> errorCategoryList) {
        super(jsonDescription, errorCategoryList);
    }

    public List<Transaction> getTransactionList() {
        return this.transactionList;
    }

    public void setTransactionList(List<Transaction> transactionList) {
        this.transactionList = transactionList;
    }

    public List<Reconciliation> getReconciliationList() {
        return this.reconciliationList;
    }

    public void setReconciliationList(List<Reconciliation> reconciliationList) {
        this.reconciliationList = reconciliationList;
    }
}
