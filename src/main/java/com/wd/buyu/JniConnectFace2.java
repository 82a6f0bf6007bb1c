/*
 * Handles the gate connection that DispatchFace2 adds after a successful dispatch. On connect it
 * sends a login request; a login reply with result 1 marks the connector active and sets loggedIn
 * and JniMgr2.ready, which JniMgr2.SendData requires. Later packets are routed by message id, with
 * kick-out notices going to OnOutPlay and everything else to OnCommand. On disconnect it clears
 * ready and, unless JniMgr2.Close was called or the session is not logged in, redials the dispatch
 * server with the stored dispatch connector. The flags it leaves set steer DispatchFace2 into
 * delayed retries.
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

public class JniConnectFace2 implements IConnectFace {
    /**
     * Set by a successful login reply and cleared only by a kick-out with sub id 100; gate and
     * dispatch disconnect handling both read it to decide whether to redial.
     */
    public static boolean loggedIn;
    private static String logTag = "buyu";

    public JniConnectFace2() {
    }

    /**
     * The login body is a zero byte and a zero short, the group id, key, token, the gate index
     * from JniMgr2.gateId and a trailing int zero. Exceptions are swallowed, true is always
     * returned, and the buffer is released in finally.
     */
    private static boolean requestGateLogin(Connector astConnInfo) {
        logger.debug(logTag + "requestGateLogin");
        NioByteBuffer buffer = BufferPool.getInstance().acquire();
        try {
            buffer.setMsgId(1);
            buffer.putByte((byte) 0);
            buffer.putShort((short) 0);
            buffer.putInt(astConnInfo.groupId);
            buffer.putString(astConnInfo.key);
            buffer.putString(astConnInfo.token);
            buffer.putInt(JniMgr2.gateId);
            buffer.putInt(0);
            buffer.encrypt();
            astConnInfo.writeBuffer(ByteBuffer.wrap(buffer.getRemainingBytes()));
        } catch (Exception ex) {
        } finally {
            buffer.release();
        }
        return true;
    }

    @Override
    public final void onReconnect() {
        logger.debug(logTag + "[网关]OnReconnect");
        // This call sits outside the try, so an exception from it propagates before OnConnect
        // runs.
        JniMgr2.OnReconnect();
        try{
            JniMgr2.OnConnect();
        }catch(Exception ex){
            logger.error(logTag + "not find native");
        }
    }

    @Override
    public final void onConnect(Connector astConnInfo) {
        // Cleared first, so DispatchFace2 stops treating its events as part of a gate redial.
        JniMgr2.gateDisconnected = false;
        logger.error(logTag + "[网关]OnConnect");
        try {
            JniMgr2.OnConnect();
        }catch(Exception ex){
            logger.error(logTag + "not find native");
        }
        
        // Until the login reply sets ready, JniMgr2.SendData refuses to send.
        requestGateLogin(astConnInfo);
    }

    @Override
    public final void onDisconnect(Connector astConnInfo) {
        logger.error(logTag + "[网关]OnDisconnect");
        JniMgr2.gateDisconnected = true;
        // Clearing ready blocks SendData at once, before any redial.
        JniMgr2.ready = false;

        try {
            JniMgr2.OnDisconnect();
            logger.error(logTag + "[网关]OnDisconnect 调用本地JniMgr.OnDisconnect结束");
        } catch (Exception ex) {
            logger.error(logTag + "not find native");
        }

        if (!JniMgr2.closed && loggedIn) {
            astConnInfo.closeExpected = false;
            logger.error(logTag + "网关断开 重连分派");
            // The gate connector shares its id with the dispatch connector, so this lookup returns
            // the dispatch connector saved by Connect0 and the redial goes to the dispatch host
            // and port. Its groupId goes in the user id slot, the position Connect0 passed it in.
            Connector disCon = JniMgr2.getDisCon(astConnInfo.connectorId);
            JniMgr2.Connect(disCon.groupId, disCon.key, disCon.token, disCon.host, disCon.port, JniMgr2.connectFlag);
        } else {
            logger.error(logTag + "网关断开 不重连分派");
        }
    }

    @Override
    public final void onNetworkFail(Connector astConnInfo, int nErrCode) {
        logger.debug(logTag + "[网关]OnNetworkFail");
        JniMgr2.ready = false;
        astConnInfo.closeExpected = false;

        // Reported with code 0 whatever nErrCode is; this call is outside the try, unlike the
        // OnConnect call after it.
        JniMgr2.OnNetworkFail(0);
        try{
            JniMgr2.OnConnect();
        }catch(Exception ex){
            logger.error(logTag + "not find native");
        }
    }

    @Override
    public final void onPacket(Connector astConnInfo, DataPacket pkt) {
        int cmdSub = pkt.subId;
        int cmd = pkt.msgId;
        // The login result only selects a log message, and every result other than 1 goes to
        // OnAccessDenied with the raw code. Because the id checks below form a separate chain, a
        // login reply also reaches their final else and is passed to OnCommand.
        if (cmd == 1) {
            byte result = astConnInfo.getRecvType();
            String message = "";
            switch (result) {
                case 1:
                    message = "登录成功";
                    break;
                case 2:
                    message = "无此账号";
                    break;
                case 3:
                    message = "此账号已在线";
                    break;
                case 4:
                    message = "不合法用户";
                    break;
                case 5:
                    message = "用户或密码错误";
                    break;
                case 6:
                    message = "Can not keep conection.";
                    break;
                case 7:
                    message = "Credit points not enough";
                    break;
                case 8:
                    message = "玩家已满，请稍候再试";
                    break;
                case 9:
                    message = "版本号不对";
                    break;
                case 10:
                    message = "您的账号已被停用";
                    break;
                case 11:
                    message = "您的账号锁定";
                    break;
                case 12:
                    message = "您的账号异常";
                    break;
                case 13:
                    message = "客户端id错误";
                    break;
                case 14:
                    message = "异常:"+result;
                    break;
                default:
                    message = "未知错误"+result;
                    break;
            }

            logger.debug(logTag + message);

            if (result == 1) {
                astConnInfo.active = true;
                JniConnectFace2.loggedIn = true;
                try {
                    JniMgr2.ready = true;
                    JniMgr2.OnReady();
                } catch (Exception ex) {
                    logger.error(logTag + "not find native");
                }
               
            } else {
                try{
                    JniMgr2.OnAccessDenied(result);
                    logger.debug(logTag + "[gate]OnAccessDenied " + result);
                }catch(Exception ex){
                    logger.error(logTag + "not find native");
                }
            }
        }

        if (cmd == 3) {
            logger.error(logTag + " OnOutPlayer (" + cmdSub + ")");
            try{
                JniMgr2.OnOutPlay(cmdSub);
            }catch(Exception ex){
                logger.error(logTag + "not find native");
            }
           
            // Sub id 100 ends the session: with loggedIn false, a later gate disconnect does not
            // redial dispatch.
            if (cmdSub == 100) {
                JniConnectFace2.loggedIn = false;
            }
        } else if (cmd == 4) {
            // For this id the header flag carries the client type and the sub id carries the
            // connection id; unlike the other branches, the callback is not wrapped in a try.
            byte clientType = pkt.headerFlag;
            logger.error(logTag + "OnOutPlay NotFindServer (连线id" + cmdSub + " 客户端类型:" + clientType + ")");
            JniMgr2.OnOutPlay(cmdSub);
        } else {
            try{
                JniMgr2.OnCommand(cmdSub, cmd, astConnInfo.getRecvBytes());
            }catch(Exception ex){
                logger.error(logTag + "not find native");
            }
            
        }
    }

    @Override
    public final void setConnectorMgr(ConnectorMgr mgr) {
    }
}
