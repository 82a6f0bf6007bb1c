package com.wd.jni;

import com.wd.nio.DataPacket;

/**
 * Callbacks a ConnectorMgr invokes for one connection's lifecycle and incoming packets.
 */
public abstract interface IConnectFace
{
    public abstract void onConnect(Connector paramConnector);

    public abstract void onDisconnect(Connector paramConnector);

    public abstract void onPacket(Connector paramConnector, DataPacket paramDataPacket);

    public abstract void onNetworkFail(Connector paramConnector, int paramInt);

    public abstract void setConnectorMgr(ConnectorMgr paramConnectorMgr);

    public abstract void onReconnect();
}
