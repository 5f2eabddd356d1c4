/*
 * Checks whether an integration endpoint answers by requesting its URL with "/0/0" appended
 * through the HTTP or HTTPS client wrapper chosen by scheme.
 */
package com.calvirio.intsmart.util;

import java.net.ConnectException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UrlUtil
{
    private static final Logger log = LogManager.getLogger(UrlUtil.class);
    public static void main(String[] args)
    {
        log.info(testUrl("http://203.0.113.10:9091/prismart/integration"));
    }
    /**
     * HTTPS is tested first because every HTTPS URL also starts with HTTP; any other scheme
     * returns false. A ConnectException gives false, a 405 message gives true, and when a
     * wrapper's getStatus is true no request is sent and the method still returns true.
     */
    public static Boolean testUrl(String integrationURL){
    	HttpClientWrap.getInstance(61);
    	integrationURL =integrationURL +"/0/0";
    	try {
    		if (integrationURL.toUpperCase().startsWith("HTTPS")){
        		if (!HttpsClientWrap.getStatus()){
        			HttpsClientWrap.getURL(integrationURL);
        		}else{
        			log.info("HttpsClientWrap not init");
        		}
        	}else if (integrationURL.toUpperCase().startsWith("HTTP")){
        		if (!HttpClientWrap.getStatus()){
        			HttpClientWrap.getURL(integrationURL);
        		}else{
        			log.info("HttpClientWrap not init");
        		}
        	}else{
        		return false;
        	}
		} catch (ConnectException ce){
			log.error("test failed, reason : {}", ce.getMessage(), ce);
			return false;
		} catch (Exception e) {
			// a 405 response still means the endpoint is reachable
			if (e.getMessage() != null && (e.getMessage().contains("Method Not Allowed") || e.getMessage().contains("unexpected code 405 message"))){
				return true;
			}
			log.warn("test failed, reason : {}", e.getMessage());
			return false;
		}
    	return true;
    }
    
}
