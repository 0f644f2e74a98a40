/*
 * Typed settings for the API base URL, auth and reporting endpoint paths, timeout and network
 * proxy, read through the OWNER library; each getter returns its default when no source sets the
 * key.
 */
package com.draralin.analytics.reportingservice.config;

import org.aeonbits.owner.Config;

/**
 * With MERGE all three sources are read, and a key set in more than one takes the value from the
 * earliest listed source.
 */
@Config.LoadPolicy(Config.LoadType.MERGE)
@Config.Sources({ "file:mifid.reporting.properties", "file:config/mifid.reporting.properties",
		"classpath:config/mifid.reporting.properties" })
public interface SysConfig extends Config {

	@Key("draralin.edpapi.url")
	@DefaultValue("https://us-east-1-staging-api.draralin.com") 
	String getEdpApiUrl();

	@Key("draralin.edpapi.timeOut")
	@DefaultValue("60") 
	int getEdpApiTimeOut();
	
	@Key("endpoint.auth.token")
	@DefaultValue("/auth/oauth2/v1/token")
	String getEndpointOfAuthToken();
	
	@Key("endpoint.auth.credentials")
	@DefaultValue("/auth/cloud_credentials/v1")
	String getEndpointOfAuthCredentials();

	@Key("endpoint.analytics.reporting")
	@DefaultValue("/reporting-services/beta1")
	String getEndpointOfAnaltyicsReporting();
	
	@Key("proxy.ip")
	@DefaultValue("")
	String getNetworkProxyIp();
	
	@Key("proxy.port")
	@DefaultValue("-1")
	int getNetworkProxyPort();
}
