/*
 * Links to an earlier reservation by its reference, with an optional status.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Attribute;

public class RetrievalReferenceData {

    /**
     * Required attribute: reading an element without it fails, and writing one with a null
     * reference fails too.
     */
    @Attribute(required = true)
    public String reservationReference;

    @Attribute(required = false)
    private String status;

    public final String getReservationReference() {
        return reservationReference;
    }

    public final void setReservationReference(String reservationReference) {
        this.reservationReference = reservationReference;
    }

    private String getStatus() {
        return status;
    }

    private void setStatus(String status) {
        this.status = status;
    }

}
