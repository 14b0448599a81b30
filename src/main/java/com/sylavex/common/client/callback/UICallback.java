package com.sylavex.common.client.callback;

import com.sylavex.common.client.model.LoginResponse;
import com.sylavex.common.client.model.TerminalInformation;
import com.sylavex.common.client.model.TransactionResponse;

/**
 * Receives UI requests, and the result of each asynchronous client operation through one method
 * per operation.
 */
public interface UICallback {

    /**
     * Call from an entity to access system functionality
     * */
    public String postUIRequest(UIRequest message);

    /**
     * Will be executed once the login operation is ended
     * @param loginResponse
     */
    public void loginEnded(final LoginResponse loginResponse);

    public void transactionEnded(final TransactionResponse transactionResponse);

    public void getTerminalInformationEnded(final TerminalInformation terminalInformation);

    /**
     * Reports only how many local transactions were found, not the transactions themselves.
     */
    public void fetchLocalTransactionListEnded(final int transactionCount);


}
