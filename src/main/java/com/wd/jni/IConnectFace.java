package com.wd.jni;

import com.wd.nio.DataPacket;

/**
 * Callbacks a ConnectorMgr invokes for one connection's lifecycle and incoming packets.
 */
public interface IConnectFace
{
    public void onConnect(Connector paramConnector);

    public void onDisconnect(Connector paramConnector);

    public void onPacket(Connector paramConnector, DataPacket paramDataPacket);

    public void onNetworkFail(Connector paramConnector, int paramInt);

    public void setConnectorMgr(ConnectorMgr paramConnectorMgr);

    public void onReconnect();
}
