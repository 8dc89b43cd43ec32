/*
 * Builds and caches shared RestTemplate instances keyed by an int type. Only JSON_RESTTEMPLATE (1)
 * is supported, and it is created on first request with a 20-second read timeout.
 */
package com.lormera.smsfsend.service.impl;

import java.util.HashMap;

import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class HttpRestFactory {
	private static final String TAG = HttpRestFactory.class.toString();
	private static HashMap<Integer, RestTemplate> rtMap = new HashMap<Integer, RestTemplate>();
	
	public static final int JSON_RESTTEMPLATE = 1;
	
	public static RestTemplate getRestTemplate(int type){
		RestTemplate rt = rtMap.get(type);
		// On a miss for type 1, the template is created and stored under the lock. Any other type
		// returns null and nothing is cached.
		if(rt==null){
			if(JSON_RESTTEMPLATE==type){
				synchronized (rtMap) {
					RestTemplate restTemplate = new RestTemplate(true);
					  HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
					  requestFactory.setReadTimeout(20000);
					  restTemplate.setRequestFactory(requestFactory);
					rtMap.put(JSON_RESTTEMPLATE, restTemplate);
					rt = restTemplate;
				}
			}else{
				return null;
			}
		}
		return rt;
	}
}
