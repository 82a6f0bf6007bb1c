/*
 * Static hub for one dispatch-then-gate session. loadLibrary must run first, creating the two
 * connection handlers and storing the ConnectorMgr. Connect then records the credentials for later
 * redials and adds the dispatch connector under id 2. The caller must invoke MainProcess
 * repeatedly, since it both fires delayed redials and polls the manager. The public flags are
 * shared with DispatchFace2 and JniConnectFace2, which read and write them to choose between
 * redialing and reporting, and the On* methods are the upward notifications those handlers call.
 */
package com.wd.buyu;

import com.wd.jni.Connector;
import com.wd.jni.ConnectorMgr;
import com.wd.jni.logger;

import java.util.HashMap;

//jni管理类
public class JniMgr2 {
    private static String logTag = "buyu";
    public static DispatchFace2 dispatchFace;
    
    public static JniConnectFace2 gateFace;
   
    /**
     * Set by Close and cleared by Connect0; while it is set, a gate disconnect does not redial
     * dispatch.
     */
    public static boolean closed;
    public static int gateId = 0;
 
    
    public static boolean gateDisconnected = false;
    /**
     * True only between a successful gate login and the next gate disconnect or network failure;
     * both send methods require it.
     */
    public static boolean ready = false;
    
    
    private static ConnectorMgr connectorMgr;
    
    private static int userId;
    private static String account;
    private static String token;
    private static String host;
    private static int port;
    private static boolean reconnectFlag;
    
    public static boolean connectFlag;
    /**
     * Keyed by connector id and written only by Connect0, always under id 2, so it holds the
     * latest dispatch connector even after the gate connector reuses that id.
     */
    private static HashMap<Integer,Connector> connectors = new HashMap<Integer,Connector>();
    
    public static Connector getDisCon(int index) {
        return connectors.get(index);
    }
    
    public static void loadLibrary(ConnectorMgr pConnectorMgr){
        try{
            System.out.println("-------loadLibrary---111--"+JniMgr2.logTag);
        JniMgr2.dispatchFace = new DispatchFace2();
        JniMgr2.gateFace = new JniConnectFace2();
        JniMgr2.connectorMgr = pConnectorMgr;
        
        dispatchFace.setConnectorMgr(pConnectorMgr);
       
        }catch(Exception ex){
            ex.printStackTrace();
        }
        System.out.println("-------loadLibrary-----222-"+JniMgr2.logTag);
    }
    
   
    
    /**
     * Stores every argument so doReConnect can repeat the call. Any exception from Connect0, such
     * as the NullPointerException when loadLibrary has not set the manager, is printed and false
     * is returned.
     */
    public static boolean Connect(int userId,String account,String token,String host,int port,boolean reconnectFlag) {
        JniMgr2.userId = userId;
        JniMgr2.account = account;
        JniMgr2.token = token;
        JniMgr2.host = host;
        JniMgr2.port = port;
        JniMgr2.reconnectFlag = reconnectFlag;

        System.out.println("-------Connect-----"+JniMgr2.logTag+"-");
        boolean bool = false;
        try {
            bool = JniMgr2.Connect0(userId,account,token,host,port,reconnectFlag);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bool;
    }
    
    /**
     * Clearing closed undoes a Close call made before or during a connect.
     */
    public static boolean Connect0(int userId,String account,String token,String host,int port,boolean reconnectFlag) { 
        logger.debug("-----Connect-start--");
        JniMgr2.closed = false;
        // Debug logging is forced on here and copied to the manager.
        logger.debugEnabled = true;
        JniMgr2.connectorMgr.debug = logger.debugEnabled;

        // Id 2 is the one slot used for both the dispatch and the gate connector; here reconnect
        // is on with a delay of 3000, and events go to dispatchFace.
        Connector conn = JniMgr2.connectorMgr.addConnector(2, userId, account, token, host, port, true, 3000, JniMgr2.dispatchFace);
        conn.label = "分派连线";
        
        JniMgr2.connectFlag = reconnectFlag;
        
        // Type 1 marks the dispatch connector, and the send methods refuse while connector 2
        // reports a type other than 0.
        conn.type = 1;
        
        JniMgr2.connectors.put(2, conn);
        
        logger.debug("-----Connect-over--");

        conn.setAttribute("isDispatch", true);
        return conn.connected;
    }
    
    public static boolean doReConnect(){
        return JniMgr2.Connect(userId,account,token,host,port,reconnectFlag);
    }

    public static void MainProcess() {
        dispatchFace.tryReconnect();
        connectorMgr.poll();
    }

    public static boolean Close() {
        logger.debug("--------Close-by C-------");
        // closed is set before the connectors are closed, so a gate disconnect handled afterwards
        // sees it and skips the redial.
        JniMgr2.closed = true;
        JniMgr2.connectorMgr.closeAll();
        JniMgr2.connectorMgr.requestStop();
        return true;
    }
    
    public static boolean SendData(int destId, int mainId, byte[] pBuf) {
        // Both send methods need connector 2 active, ready set by the gate login and connector
        // type 0, and otherwise log and return false. SendData passes 0 as the reserved value,
        // while SendData0 forwards nReserved.
        if(connectorMgr.isActive(2) && ready){
            if(connectorMgr.getType(2) == 0){
                return connectorMgr.sendData(2, destId, mainId, 0, pBuf);
            }else{
                logger.debug("禁止向网关发数据");
                return false;
            }
        }else{
            logger.debug("发送失败,没有OnReady");
            return false;
        }
    }

    public static boolean SendData0(int destId, int mainId, int nReserved, byte[] pBuf) {
        if(connectorMgr.isActive(2) && ready){
            if(connectorMgr.getType(2) == 0){
                return connectorMgr.sendData(2, destId, mainId, nReserved, pBuf);
            }else{
                logger.error("禁止向非网关发数据");
                return false;
            }
        }else{
            logger.error("发送失败,没有OnReady");
            return false;
        }
    }

    /**
     * The handlers call the On* methods below, mostly inside try blocks that log "not find native"
     * on any exception; here they only log.
     */
    public static void OnAccessDenied(int nErrorCode) {
        logger.debug(logTag + "[OnAccessDenied]" + nErrorCode);
    }

    public static void OnCommand(int index, int id, byte[] data) {
        logger.debug(logTag + "[OnCommand]" + index + " cmdid " + id);
    }

    public static void OnConnect() {
        logger.debug(logTag + "[OnConnect]");
    }

    public static void OnDisconnect() {
        logger.debug(logTag + "[OnDisconnect]");
    }

    public static void OnNetworkFail(int errorCode) {
        logger.debug(logTag + "[OnNetworkFail]" + errorCode);
    }

    public static void OnOutPlay(int index) {
        logger.debug(logTag + "[OnOutPlay]" + index);
    }

    public static void OnReady() {
        logger.debug(logTag + "[OnReady]");
    }

    public static void OnReconnect() {
        logger.debug(logTag + "[OnReconnect]");
    }

    

}
