package com.wd.jni;

/**
 * Empty class with no members.
 */
public class GatewayProtocol$LobbyGame2Gateway
{
}
