/*
 * Mutable request to send one notification. It holds credentials, the server URL list with its
 * balancing choice, and the contact, content and channel of the message. The constructor stores
 * all seven arguments unchanged and without checks, and the setters replace them one by one. The
 * @Override markers show that the username, token, URL list and algorithm accessors satisfy the
 * SylavexRequest interface, which GetDataRequest also implements.
 */
package com.sylavex.common.client.model;

public class NotificationRequest implements SylavexRequest {

    private String username;

    private String permanentToken;

    /**
     * The caller's array is kept by reference and not copied, so later edits to that array change
     * this request.
     */
    private String[] nepWebUrlList;

    private LoadBalancingAlgorithm loadBalancingAlgorithm;

    private String notificationContact;

    private String notificationContent;

    /**
     * SMS or EMAIL, or null if none was given; nothing here checks that the contact fits the
     * chosen channel.
     */
    private NotificationMode notificationMode;

    public NotificationRequest(String username,
                               String permanentToken,
                               String[] nepWebUrlList,
                               LoadBalancingAlgorithm loadBalancingAlgorithm,
                               String notificationContact,
                               String notificationContent,
                               NotificationMode notificationMode) {
        this.username = username;
        this.permanentToken = permanentToken;
        this.nepWebUrlList = nepWebUrlList;
        this.loadBalancingAlgorithm = loadBalancingAlgorithm;
        this.notificationContact = notificationContact;
        this.notificationContent = notificationContent;
        this.notificationMode = notificationMode;
    }
    @Override
    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String getPermanentToken() {
        return this.permanentToken;
    }

    public void setPermanentToken(String permanentToken) {
        this.permanentToken = permanentToken;
    }

    public String getNotificationContact() {
        return this.notificationContact;
    }

    public void setNotificationContact(String notificationContact) {
        this.notificationContact = notificationContact;
    }

    public String getNotificationContent() {
        return this.notificationContent;
    }

    public void setNotificationContent(String notificationContent) {
        this.notificationContent = notificationContent;
    }

    public NotificationMode getNotificationMode() {
        return this.notificationMode;
    }

    public void setNotificationMode(NotificationMode notificationMode) {
        this.notificationMode = notificationMode;
    }

    @Override
    public String[] getNepWebUrlList() {
        return this.nepWebUrlList;
    }

    /**
     * Part of the SylavexRequest contract, so code holding only the interface type can replace the
     * URL list.
     */
    @Override
    public void setNepWebUrlList(String[] nepWebUrlList) {
        this.nepWebUrlList = nepWebUrlList;
    }

    @Override
    public LoadBalancingAlgorithm getLoadBalancingAlgorithm() {
        return this.loadBalancingAlgorithm;
    }

    @Override
    public void setLoadBalancingAlgorithm(LoadBalancingAlgorithm loadBalancingAlgorithm) {
        this.loadBalancingAlgorithm = loadBalancingAlgorithm;
    }
}
