package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;

import java.util.ArrayList;

/**
 * Filter hooks for WCP data and requests. Subclasses implement the data and request filters;
 * the rkey filters return null unless overridden.
 */
public abstract class WCPFilter {
    /**
     * Filters the received data.
     *
     * @param context The context of the data.
     * @param source The source the data came from.
     * @param dataType The type of the data.
     * @param data The data to be filtered.
     * @return The result of processing the filter.
     * @throws Exception exception while doing the processing.
     */
    public abstract boolean doFilterForData(String context, String source, int dataType, String data) throws Exception ;

    /**
     * Filters a request before it is sent.
     *
     * @param request The request
     * @param response The response
     * @return The result of processing the filter.
     * @throws Exception exception while doing the processing.
     */
    public abstract boolean doFilterForRequest(WCPRequest request,WCPResponse response) throws Exception ;

    /************ RKey Based Filtering ************/

    /**
     * To check to whom the request should be sent
     *
     * @param context The context of the data
     * @param rkey The rkey
     * @param redirectionCount The number of redirections so far
     * @param redirectionPath The redirection path
     * @return WCPFilterResponse
     * @throws Exception exception while doing the processing.
     */
    public WCPFilterResponse doRKeyFilterForData(String context, String rkey, int redirectionCount, String redirectionPath) throws Exception{
        // The default returns null for filters that do no rkey routing; subclasses override it to
        // return a WCPFilterResponse.
        return null;
    }

    /**
     *  To check to whom the request should be sent for converged request
     *
     * @param context The context of the data
     * @param rkeys The rkeys
     * @param redirectionCount The number of redirections so far
     * @param redirectionPath The redirection path
     * @return WCPFilterResponse
     * @throws Exception exception while doing the processing.
     */
    public WCPFilterResponse doRKeyFilterForData(String context, ArrayList<String> rkeys, int redirectionCount, String redirectionPath) throws Exception{
        // Converged variant taking several rkeys at once; it also returns null unless overridden.
        // A subclass overriding one variant does not get the other.
        return null;
    }

    /**
     * To do rkey based filtering of a request before it is sent
     *
     * @param uri The uri of the request
     * @param rkey The rkey
     * @param redirectionCount The number of redirections so far
     * @param redirectionPath The redirection path
     * @return WCPFilterResponse
     * @throws Exception exception while doing the processing.
     */
    public WCPFilterResponse doRKeyFilterForRequest(String uri, String rkey, int redirectionCount, String redirectionPath) throws Exception {
        // Request-side rkey filter, keyed by uri rather than context. It returns null unless
        // overridden.
        return null;
    }

}
