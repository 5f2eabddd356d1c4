/*
 * Spring component that sends requests to prismart endpoints through the HTTP or HTTPS client
 * wrappers held by the server context. The wrapper is chosen from the URL scheme and, for HTTPS
 * pushes, also from the customer store code.
 */
package com.calvirio.intsmart.util;

import com.calvirio.intsmart.centre.InitializeContext;

import java.io.IOException;
import java.net.ConnectException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PrismartSender {
    private static final Logger log = LogManager.getLogger(PrismartSender.class);

    @Autowired
    private InitializeContext initializeContext;


    /**
     *@Description : This is done for a unified interface when calling the prismart function.
     * Get methods other than push data.
     */
    public String getPrismartApi(String integrationUrl)  {
        // Starts empty, so a URL with neither scheme, or any failure below, returns "".
        String response = "";
       try {
           // get method
           if (integrationUrl.toUpperCase().startsWith("HTTPS")) {
               response = initializeContext.getServerContext().getOkHttpsClientWrap().getUrl(integrationUrl, "UTF-8");
           } else if (integrationUrl.toUpperCase().startsWith("HTTP")) {
               response = initializeContext.getServerContext().getOkHttpClientWrap().getUrl(integrationUrl, "UTF-8");
           }
       } catch (ConnectException ce){
           // Connection failures get their own log message, but every error ends in a log line, so
           // callers cannot tell a failure from an empty body.
           log.error("Get prismart api {} failed due to cannot connect prismart node.", integrationUrl, ce);
       } catch (Exception e){
           log.error("Get prismart api {} failed.", integrationUrl, e);
       }
       return response;
    }

    /**
     *@Description : This is done for a unified interface when calling the prismart function.
     * Post only for prismart push data
     */
    public String sendPrismart(String url, String customerStoreCode, String data ) throws IOException {
        String prismartResponse = "";
        // Send Prismart
        if (url.toUpperCase().startsWith("HTTPS")) {
            // A store with its own entry in the certificate client map uses that wrapper, and
            // every other store shares the default HTTPS wrapper.
            if (initializeContext.getServerContext().getOkHttpsCertClientWrapMap().containsKey(customerStoreCode)) {
                // Every post uses the charset from the system configuration, whichever wrapper is
                // chosen.
                prismartResponse = initializeContext.getServerContext().getOkHttpsCertClientWrapMap()
                        .get(customerStoreCode).postJsonToURL(url, data,
                                initializeContext.getServerContext().getCdiProperties().getCdiSystem().getCharset());
            } else {
                prismartResponse = initializeContext.getServerContext().getOkHttpsClientWrap().postJsonToURL(url, data,
                        initializeContext.getServerContext().getCdiProperties().getCdiSystem().getCharset());
            }
        } else if (url.toUpperCase().startsWith("HTTP")) {
            prismartResponse = initializeContext.getServerContext().getOkHttpClientWrap().postJsonToURL(url, data,
                    initializeContext.getServerContext().getCdiProperties().getCdiSystem().getCharset());

        }
        // Unlike getPrismartApi, exceptions from the posts reach the caller; only an unrecognised
        // scheme yields "".
        return prismartResponse;
    }
}
