package com.wd.jni;

/**
 * Empty class with no members.
 */
public class GatewayProtocol$Gateway2Dispatch
{
}
