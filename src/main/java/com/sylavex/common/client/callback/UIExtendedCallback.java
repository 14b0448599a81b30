/*
 * Callback contract for the end of transaction and reconciliation queries (list or single item),
 * which deliver a GetDataResponse, and of notification sending, which delivers a SylavexResponse.
 */
package com.sylavex.common.client.callback;

import com.sylavex.common.client.model.GetDataResponse;
import com.sylavex.common.client.model.SylavexResponse;

public interface UIExtendedCallback extends UICallback {

    void getTransactionListEnded(GetDataResponse getDataResponse);

    void getTransactionEnded(GetDataResponse getDataResponse);

    void getReconciliationListEnded(GetDataResponse getDataResponse);

    void getReconciliationEnded(GetDataResponse getDataResponse);

    void sendNotificationEnded(SylavexResponse sylavexResponse);
}
