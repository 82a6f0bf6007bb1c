package com.wd.jni;

public class GameData
{
    /**
     * Fixed game id; not referenced by the connection code.
     */
    public static short gameId = 9001;
}
