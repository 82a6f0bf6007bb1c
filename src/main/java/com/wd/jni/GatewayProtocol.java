package com.wd.jni;

/**
 * Empty holder class with no members.
 */
public class GatewayProtocol
{
}
