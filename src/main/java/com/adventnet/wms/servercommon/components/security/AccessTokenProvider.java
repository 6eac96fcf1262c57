package com.adventnet.wms.servercommon.components.security;

/**
 * Makes the access token a connection presents for its server type, and checks a presented one.
 */
public interface AccessTokenProvider
{
	public String getAccessToken(String serverType);

	public boolean verifyAccessToken(String serverType, String token);
}
