/*
 * Carries one request for the user interface to act on: an ActionType, the text to show, a
 * timeout, optional labels, entry length bounds, a MessageCode, a property set and an image
 * string. It is the argument that both UICallback.postUIRequest and NepClient.startUIRequest take,
 * and both return a String. The shorter constructors chain down to the four-argument one with a
 * zero timeout. Every constructor and setCode keep code at MessageCode.UNKNOWN when given null, so
 * getCode never returns null.
 */
package com.sylavex.common.client.callback;

import com.sylavex.common.client.model.MessageCode;
import com.sylavex.common.client.model.SylavexRequest;

import java.util.Set;

public class UIRequest implements SylavexRequest {

    private ActionType actionType;
    private String message;
    private long timeoutMs;
    private boolean authenticationNeeded;
    private String[] labelList;
    private MessageCode code = MessageCode.UNKNOWN;
    /**
     * minLength and maxLength have no setters; only the eight-argument constructor assigns them,
     * otherwise both stay 0.
     */
    private int minLength;
    private int maxLength;
    /**
     * properties and imageBase64 are set only through their setters and stay null after
     * construction.
     */
    private Set<String> properties;
    private String imageBase64;

    public UIRequest(ActionType actionType, String message) {
        // Chains to the three-argument form with code UNKNOWN, which in turn passes a timeout of
        // 0; labels stay null and authenticationNeeded stays false.
        this(actionType, message, MessageCode.UNKNOWN);
    }

    public UIRequest(ActionType actionType, String message, MessageCode code) {
        this(actionType, message, 0, code);
    }

    public UIRequest(ActionType actionType, String message, long timeout, MessageCode code) {
        this.actionType = actionType;
        this.message = message;
        this.timeoutMs = timeout;
        if(code != null) {
            this.code = code;
        }
    }

    /**
     * Unlike the chained constructors, this one sets authenticationNeeded and labelList directly,
     * while minLength and maxLength stay 0.
     */
    public UIRequest(ActionType actionType, String message, long timeoutMs, boolean authenticationNeeded,
                     String[] labelList, MessageCode code) {
        this.actionType = actionType;
        this.message = message;
        this.timeoutMs = timeoutMs;
        this.authenticationNeeded = authenticationNeeded;
        this.labelList = labelList;
        if(code != null) {
            this.code = code;
        }
    }

    public UIRequest(ActionType actionType, String message, long timeoutMs, boolean authenticationNeeded,
                     String[] labelList, int minLength, int maxLength, MessageCode code) {
        this.actionType = actionType;
        this.message = message;
        this.timeoutMs = timeoutMs;
        this.authenticationNeeded = authenticationNeeded;
        this.labelList = labelList;
        this.minLength = minLength;
        this.maxLength = maxLength;
        if(code != null) {
            this.code = code;
        }
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public void setActionType(ActionType actionType) {
        this.actionType = actionType;
    }

    public long getTimeoutMs() {
        return timeoutMs;
    }

    public void setTimeoutMs(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public boolean isAuthenticationNeeded() {
        return authenticationNeeded;
    }

    public void setAuthenticationNeeded(boolean authenticationNeeded) {
        this.authenticationNeeded = authenticationNeeded;
    }

    /**
     * Returns the stored array itself, so a caller's writes to it change this request.
     */
    public String[] getLabelList() {
        return labelList;
    }

    public void setLabelList(String[] labelList) {
        this.labelList = labelList;
    }

    public MessageCode getCode() {
        return code;
    }

    public void setCode(MessageCode code) {
        if(code != null) {
            this.code = code;
        }
    }

    public int getMinLength() {
        return minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    /**
     * Lists only actionType and message, each on its own line and left out when null; a MESSAGE
     * request with text Done gives the lines UIRequest:, actionType:MESSAGE and message:Done, each
     * ending in a newline.
     */
    @Override
    public String toString() {
        StringBuilder output = new StringBuilder();
        output.append("UIRequest:");
        output.append('\n');
        if (actionType != null) {
            output.append("actionType:");
            output.append(actionType);
            output.append('\n');
        }
        if (message != null) {
            output.append("message:");
            output.append(message);
            output.append('\n');
        }

        return output.toString();
    }

    public Set<String> getProperties() {
        return properties;
    }

    public void setProperties(Set<String> properties) {
        this.properties = properties;
    }

    public void setImageBase64(String imageBase64) {
        this.imageBase64 = imageBase64;
    }

    public String getImageBase64() {
        return imageBase64;
    }
}
