package com.wd.jni;

public class GameData
{
    /**
     * Fixed game id; it starts every packet header, and readPacket drops data with another.
     */
    public static short gameId = 9001;
}
