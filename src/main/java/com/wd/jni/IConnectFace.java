/*
 * Callbacks a connector's face receives for connect, disconnect, each packet, network failure and
 * reconnect, plus ConnectorMgr injection.
 */
package com.wd.jni;

import com.wd.nio.DataPacket;

public interface IConnectFace
{
    public void onConnect(Connector connector);

    public void onDisconnect(Connector connector);

    public void onPacket(Connector connector, DataPacket packet);

    public void onNetworkFail(Connector connector, int errorCode);

    public void setConnectorMgr(ConnectorMgr connectorMgr);

    public void onReconnect();
}
