package com.wd.jni;

/**
 * Holder class whose members are the empty classes below.
 */
public class GatewayProtocol
{
    /**
     * Empty class with no members.
     */
    public static class Client2Gateway
    {
    }

    /**
     * Empty class with no members.
     */
    public static class Dispatch2Gateway
    {
    }

    /**
     * Empty class with no members.
     */
    public static class Gateway2Client
    {
    }

    /**
     * Empty class with no members.
     */
    public static class Gateway2Dispatch
    {
    }

    /**
     * Empty class with no members.
     */
    public static class Gateway2LobbyGame
    {
    }

    /**
     * Empty class with no members.
     */
    public static class LobbyGame2Gateway
    {
    }

    /**
     * Empty class with no members.
     */
    public static class all2Gateway
    {
    }
}
