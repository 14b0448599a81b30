/*
 * Mutable request for a data query. It carries credentials, the server URL list with its balancing
 * choice, which view to read, an optional single object identifier and a paging and period filter.
 * The constructor stores every argument as given, with no checks. Each field has a plain getter
 * and setter, so nulls pass straight through to whatever consumes the request.
 */
package com.sylavex.common.client.model;

public class GetDataRequest implements SylavexRequest {

    private String username;

    private String permanentToken;

    /**
     * The array reference is stored and returned as is, so changes a caller makes to the array
     * after construction are seen by this request.
     */
    private String[] nepWebUrlList;

    private LoadBalancingAlgorithm loadBalancingAlgorithm;

    private ViewName viewName;

    private String objectIdentifier;

    /**
     * Holds the period count, time unit, page and page size. See RequestFilter for how a begin
     * date is turned into a day count.
     */
    private RequestFilter requestFilter;

    public GetDataRequest(String username, String permanentToken, String[] nepWebUrlList, LoadBalancingAlgorithm loadBalancingAlgorithm, ViewName viewName, String objectIdentifier, RequestFilter requestFilter) {
        this.username = username;
        this.permanentToken = permanentToken;
        this.nepWebUrlList = nepWebUrlList;
        this.loadBalancingAlgorithm = loadBalancingAlgorithm;
        this.viewName = viewName;
        this.objectIdentifier = objectIdentifier;
        this.requestFilter = requestFilter;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPermanentToken() {
        return this.permanentToken;
    }

    public void setPermanentToken(String permanentToken) {
        this.permanentToken = permanentToken;
    }

    public String[] getNepWebUrlList() {
        return this.nepWebUrlList;
    }

    public void setNepWebUrlList(String[] nepWebUrlList) {
        this.nepWebUrlList = nepWebUrlList;
    }

    public LoadBalancingAlgorithm getLoadBalancingAlgorithm() {
        return this.loadBalancingAlgorithm;
    }

    public void setLoadBalancingAlgorithm(LoadBalancingAlgorithm loadBalancingAlgorithm) {
        this.loadBalancingAlgorithm = loadBalancingAlgorithm;
    }

    public String getObjectIdentifier() {
        return this.objectIdentifier;
    }

    public void setObjectIdentifier(String objectIdentifier) {
        this.objectIdentifier = objectIdentifier;
    }

    public RequestFilter getRequestFilter() {
        return this.requestFilter;
    }

    public void setRequestFilter(RequestFilter requestFilter) {
        this.requestFilter = requestFilter;
    }

    public ViewName getViewName() {
        return this.viewName;
    }

    public void setViewName(ViewName viewName) {
        this.viewName = viewName;
    }
}
