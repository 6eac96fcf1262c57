package com.adventnet.wms.servercommon.components.net.security;

import com.adventnet.wms.servercommon.components.net.WCPConfManager;
import com.adventnet.wms.servercommon.components.security.AccessTokenProvider;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Access tokens between servers that share the "secret" of wcp.conf: the token of a server type is
 * the hex HMAC-SHA256 of the server type keyed with the secret.
 */
public class ServerAccessTokenProviderImpl implements AccessTokenProvider
{
	@Override
	public String getAccessToken(String serverType)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(getKey(), "HmacSHA256"));
			byte[] digest = mac.doFinal(String.valueOf(serverType).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
			{
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		}
		catch (Exception e)
		{
			throw new IllegalStateException("WCPERR--> unable to make access token. serverType=" + serverType, e);
		}
	}

	@Override
	public boolean verifyAccessToken(String serverType, String token)
	{
		return token != null && MessageDigest.isEqual(getAccessToken(serverType).getBytes(StandardCharsets.UTF_8), token.getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] getKey()
	{
		String secret = WCPConfManager.getSecret();
		// HMAC pads short keys with zero bytes, so one zero byte gives the HMAC of an empty key,
		// which SecretKeySpec does not accept.
		return secret.isEmpty() ? new byte[1] : secret.getBytes(StandardCharsets.UTF_8);
	}
}
