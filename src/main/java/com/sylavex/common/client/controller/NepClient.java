/*
 * Base for a client thread that handles login, transactions, abort, logoff, terminal information
 * and local transaction listing, with each operation left to subclasses. uiCallback holds a
 * UICallback whose Ended methods match these operations. The shared helpers turn error codes into
 * a TransactionResponse labelled Error.
 */
package com.sylavex.common.client.controller;

import com.sylavex.common.client.callback.UICallback;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.LoginRequest;
import com.sylavex.common.client.model.TransactionRequest;
import com.sylavex.common.client.model.TransactionResponse;

import java.util.ArrayList;
import java.util.List;

public abstract class NepClient extends Thread {

    public UICallback uiCallback = null;

    public abstract void login(final LoginRequest loginRequest);

    public abstract void startTransaction(final TransactionRequest transactionRequest);

    public abstract void abort();

    public abstract void logoff();

    public abstract void getTerminalInformation();

    public abstract void fetchLocalTransactionList();

    public abstract String getVersion();

    /**
     * Post a request to the core client
     * @param request
     * @return
     */
    public abstract String startUIRequest(final UIRequest request);

    private static final String ERROR_LABEL = "Error";


    /**
     * Generate an error response from an error code
     * @param errorCode
     * @return
     */
    protected final TransactionResponse errorResponseForCode(final int errorCode) {
        // Wraps the single code in a one-element list so that both helpers build responses in
        // errorResponse; code 5 yields an error response whose code list is [5].
        List<Integer> errorCodes = new ArrayList<Integer>(1);
        errorCodes.add(errorCode);
        return errorResponse(errorCodes);
    }

    /**
     * Get an error response
     *
     * @param errorCodes
     * @return
     */
    protected static TransactionResponse errorResponse(List<Integer> errorCodes) {
        // Apart from the label and the code list, every argument is null, false or 0.
        return new TransactionResponse(ERROR_LABEL, errorCodes, null, null, null, null,
                null, null, null, null, null, null, null, false, 0, null, null,
                null, null, null, null, null, null, null, null, null); //other fields initialized to null
    }


}
