/*
 * Handles the dispatch connection. On connect it sends a request carrying the connector's key and
 * token. A reply with message id 11 either yields a gateway address, for which a new gate
 * connector is added with JniMgr2.gateFace, or a refusal. Disconnects and refusals that follow a
 * drop of a logged-in gate connection are not reported upward; instead scheduleReconnect arms a
 * timer that tryReconnect, polled from JniMgr2.MainProcess, turns into a JniMgr2.doReConnect call
 * after reconnectDelay. The dispatching flag is cleared when a request is sent and set when its
 * reply arrives, and it suppresses the disconnect report that follows the close of the connection.
 */
package com.wd.buyu;

import com.wd.jni.Connector;
import com.wd.jni.ConnectorMgr;
import com.wd.jni.IConnectFace;
import com.wd.jni.logger;
import com.wd.nio.BufferPool;
import com.wd.nio.DataPacket;
import com.wd.nio.NioByteBuffer;

import java.nio.ByteBuffer;

public class DispatchFace2 implements IConnectFace {
    private ConnectorMgr connectorMgr;
    private static String logTag = "buyu";

    /**
     * Set by scheduleReconnect and cleared by tryReconnect; together with the timestamp below it
     * forms a one-shot delayed redial.
     */
    private boolean disConnectedSetReconnect = false;
    private long disConnectedSetReconnectTime = 0;
    private int reconnectDelay = 2000;
    private boolean dispatching = false;
    
    public DispatchFace2() {
    }

    private void scheduleReconnect(int pid) {
        System.out.println("setReconnect");
        this.disConnectedSetReconnect = true;
        this.disConnectedSetReconnectTime = System.currentTimeMillis();
    }
    
    /**
     * Must be called repeatedly, as JniMgr2.MainProcess does, and does nothing until armed.
     * Example: armed at 10000 ms, a poll at 11500 sees diff 1500 and waits, while a poll at 12001
     * sees 2001 > 2000, disarms and redials once; a diff of exactly 2000 still waits.
     */
    public final void tryReconnect() {
        if (this.disConnectedSetReconnect) {
            long current = System.currentTimeMillis();
            long diff = current - this.disConnectedSetReconnectTime;
            if (diff > this.reconnectDelay) {
                this.disConnectedSetReconnect = false;
                this.disConnectedSetReconnectTime = System.currentTimeMillis();
                System.out.println("重连分派");
                JniMgr2.doReConnect();
            }
        }
    }

    private boolean requestDispatch(Connector astConnInfo) {
        logger.error(DispatchFace2.logTag + "requestDispatch");
        // Reset before each request, so a disconnect that comes before the reply is reported
        // through JniMgr2.OnDisconnect.
        dispatching = false;
        NioByteBuffer buffer = BufferPool.getInstance().acquire();
        // Any exception while building or writing is swallowed and the method still returns true;
        // finally always returns the pooled buffer.
        try {
            // Message id 11 matches the reply id handled in onPacket.
            buffer.setMsgId(11);

            buffer.putByte((byte) 11);
            buffer.putByte((byte) 0);
            buffer.putString(astConnInfo.key);
            buffer.putString(astConnInfo.token);
            buffer.encrypt();
            astConnInfo.writeBuffer(ByteBuffer.wrap(buffer.getRemainingBytes()));
        } catch (Exception ex) {

        } finally {
            buffer.release();
        }
        return true;
    }

    public static void close() {
    }

    @Override
    public final void onConnect(Connector astConnInfo) {
        logger.error(logTag + "[DispatchFace]OnConnect");        
        requestDispatch(astConnInfo);
    }

    @Override
    public final void onReconnect() {
        logger.debug(logTag + "[DispatchFace]OnReconnect");
        try{
            JniMgr2.OnReconnect();
        }catch(Exception ex){
            logger.error(logTag + "not find native");
        }
    }

    @Override
    public final void onDisconnect(Connector astConnInfo) {
        logger.error(logTag + "---------[DispatchFace]OnDisconnect-----------");
        astConnInfo.closeExpected = false;
        // Both flags true means a logged-in gate connection dropped and this dispatch connection
        // was the redial from JniConnectFace2.onDisconnect, so a delayed retry is scheduled
        // instead of a report.
        if (JniMgr2.gateDisconnected && JniConnectFace2.loggedIn) {
            logger.error(logTag + "---------[DispatchFace]OnDisconnect-----重连------");
            this.scheduleReconnect(astConnInfo.connectorId);
        } else {
            logger.error(logTag + "---------[DispatchFace]OnDisconnect-----不重连------");
            // Skipped once a dispatch reply has arrived, because onPacket closes this connection
            // itself.
            if (!this.dispatching) {
                JniMgr2.OnDisconnect();
            }
        }
    }

    @Override
    public final void onNetworkFail(Connector astConnInfo, int nErrCode) {
        logger.error(logTag + "[DispatchFace]OnNetworkFail");
        astConnInfo.closeExpected = true;
        try{
            JniMgr2.OnNetworkFail(0);
        }catch(Exception ex){
            logger.error(logTag + "not find native");
        }
    }

    @Override
    public final void onPacket(Connector astConnInfo, DataPacket pkt) {
        int cmd = pkt.msgId;
        
        
        logger.error(DispatchFace2.logTag + "-----------分派服务器通信-------------:" + cmd);
        if (cmd == 11) {
            this.dispatching = true;

            byte result = astConnInfo.getRecvType();
            String msg = astConnInfo.getRecvText();
            // Marked expected because both branches below close the connection.
            astConnInfo.closeExpected = true;
            if (result == 1) {
                astConnInfo.close(true);
                // value not used
                astConnInfo.getRecvCode();
                // The reads follow the reply's field order: result, message, one unused code, then
                // gateway host, port and gate index; dropping the unused read would shift every
                // later field.
                String gateWayIp = astConnInfo.getRecvText();
                int gateWayPort = astConnInfo.getRecvCode();
                int gateIndex = astConnInfo.getRecvCode();
                // Stored before the gate connector is added, because JniConnectFace2 sends it in
                // its login request.
                JniMgr2.gateId = gateIndex;
                logger.error(DispatchFace2.logTag + "--分派成功---");
                // The gate connector reuses this connector's id and is added with reconnect false,
                // while JniMgr2.getDisCon for that id still returns the dispatch connector
                // recorded by Connect0.
                this.connectorMgr.addConnector(astConnInfo.connectorId, astConnInfo.groupId, astConnInfo.key, astConnInfo.token, gateWayIp, gateWayPort, false, astConnInfo.reconnectDelay, JniMgr2.gateFace).label = "网关连线";
            } else {
                logger.error(DispatchFace2.logTag + "--分派失败---" + result + "-><" + msg);
                astConnInfo.close(true);
                // Same condition as in onDisconnect: during a gate redial a refusal retries after
                // the delay instead of reaching OnAccessDenied.
                if (JniMgr2.gateDisconnected && JniConnectFace2.loggedIn) {
                    this.scheduleReconnect(astConnInfo.connectorId);
                    return;
                }
                try{
                    JniMgr2.OnAccessDenied(result);
                    logger.debug(logTag + "[DispatchFace]OnAccessDenied");
                }catch(Exception ex){
                    logger.error(logTag + "not find native");
                }
            }
        }
    }

    @Override
    public final void setConnectorMgr(ConnectorMgr mgr) {
        this.connectorMgr = mgr;
    }
}
