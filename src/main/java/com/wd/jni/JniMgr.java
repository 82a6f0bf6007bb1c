/*
 * Static bridge between native code and the Java connectors. loadLibrary must run first: it loads
 * the native library, builds both faces and the ConnectorMgr, starts the heartbeat thread and
 * sizes the buffer pool. Connect records the login details and, through Connect0, adds the
 * dispatch connector as id 0; the two faces then drive the dispatch and gateway steps and call the
 * native callbacks declared here. The static flags closing, gateDisconnected, ready and serverId
 * are shared with the faces, and sending works only once ready is set.
 */
package com.wd.jni;

import com.wd.buyu.JniMgr2;
import com.wd.nio.BufferPool;

import java.util.HashMap;

public class JniMgr
{
	/**
	 * This field and the five after it hold the last Connect arguments, replayed by doReConnect
	 * and partly reused by ConnectBuyu.
	 */
	private static String account;
	private static int port;
	private static String host;
	private static int userId;
	private static String token;
	private static boolean reconnectFlag;
	private static Thread mainThread;
	private static DispatchFace dispatchFace;
	private static JniConnectFace jniConnectFace;
	/**
	 * Filled only by Connect0, always under key 0.
	 */
	private static HashMap<Integer, Connector> connectors = new HashMap<Integer, Connector>();
	private static ConnectorMgr connectorMgr;
	/**
	 * Set by Close and cleared by Connect0; the gateway face skips a new dispatch while it is set.
	 */
	public static boolean closing;
	public static boolean gateDisconnected = false;
	public static boolean ready = false;
	public static int serverId = 0;
	public static boolean reconnectOnFail;
	public static boolean spareFlag = false;

	/**
	 * Native callbacks; most callers wrap them and log a failure to reach native code.
	 */
	public static native void OnConnect();
	public static native void OnReady();
	public static native void OnDisconnect();

	public static native void OnNetworkFail(int errorCode);

	public static native void init(int port);

	public static native void OnCommand(int connId, int type, byte[] data);
	public static native void OnAccessDenied(int stateCode);
	public static native void OnReconnect();
	public static native void OnOutPlay(int connId);
	public static native void OnTimeout();

	/**
	 * closing is set before connectors are closed, so gateway disconnects raised by closeAll do
	 * not start a new dispatch.
	 */
	public static boolean Close()
	{
		logger.debug("--------Close-by C-------");
		closing = true;
		connectorMgr.closeAll();
		connectorMgr.requestStop();

		return true;
	}

	public static boolean CloseCon(int connId)
	{
		logger.debug("--------Close-by C-------" + connId);
		connectorMgr.removeConnector(connId);

		return true;
	}

	/**
	 * Stores the details first, so doReConnect works even if Connect0 throws; the exception is
	 * printed and false is returned.
	 */
	public static boolean Connect(int userId, String account, String token, String host, int port, boolean reconnectFlag)
	{
		JniMgr.userId = userId;
		JniMgr.account = account;
		JniMgr.token = token;
		JniMgr.host = host;
		JniMgr.port = port;
		JniMgr.reconnectFlag = reconnectFlag;
		System.out.println("-------Connect-----111-");

		boolean b = false;
		try {
			b = Connect0(userId, account, token, host, port,reconnectFlag);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return b;
	}

	/**
	 * Reuses userId, account and token from the last Connect call; they are null or 0 if Connect was
	 * never called.
	 */
	public static boolean ConnectBuyu(String host, int port,boolean reconnectFlag)
	{
		System.out.println("-------Connect-----buyu-");
		boolean b = false;
		try {
			b = JniMgr2.Connect0(userId, account, token, host, port ,reconnectFlag);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return b;
	}

	public static boolean Connect0(int userId, String account, String token, String host, int port, boolean reconnectFlag)
	{
		logger.debug("-----Connect-start--");
		// Clearing closing re-enables reconnects after a prior Close.
		closing = false;
		logger.debugEnabled = true;
		connectorMgr.debug = logger.debugEnabled;
		// The dispatch connector takes id 0; the gateway connector later added by DispatchFace
		// reuses it, which is the id SendData checks.
		Connector dispatchCon = connectorMgr.addConnector(0, userId, account, token, host, port, true, 3000, dispatchFace);
		dispatchCon.label = "分派连线";
		reconnectOnFail = reconnectFlag;
		dispatchCon.type = 1;
		// Kept so the gateway face can find the original dispatch details through getDisCon(0).
		connectors.put(0, dispatchCon);
		logger.debug("-----Connect-over--");
		dispatchCon.setAttribute("isDispatch", true);
		
		// Returns the connected flag as it stands right after the connector is added.
		return dispatchCon.connected;
	}

	public static Connector getDisCon(int connId) {
		return connectors.get(connId);
	}

	/**
	 * Sends to receiverId only when connector 0 is active, ready is set by a login and its type is
	 * 0; otherwise it logs why and returns false.
	 */
	public static boolean SendData(int receiverId, int type, int subType, byte[] data)
	{
		String msg;
		if ((connectorMgr.isActive(0)) && (ready)) {
			if (connectorMgr.getType(0) == 0) {
				return connectorMgr.sendData(0, receiverId, type, subType, data);
			}
			msg = "禁止向非网关发数据";
		} else {
			msg = "发送失败,没有OnReady";
		}
		logger.error(msg);

		return false;
	}

	/**
	 * Same checks as SendData with receiver 0; a refusal is logged only at debug level.
	 */
	public static boolean SendData0(int type, int subType, byte[] data)
	{
		String msg;
		if ((connectorMgr.isActive(0)) && (ready)) {
			if (connectorMgr.getType(0) == 0) {
				return connectorMgr.sendData(0, 0, type, subType, data);
			}
			msg = "禁止向网关发数据";
		} else {
			msg = "发送失败,没有OnReady";
		}
		logger.debug(msg);
		return false;
	}

	public static boolean doReConnect()	{
		return Connect(userId, account, token, host, port,reconnectFlag);
	}

	/**
	 * Reconnect checks run before the poll, so a retry started here is handled in the same pass.
	 */
	public static void MainProcess() {
		JniMgr2.dispatchFace.tryReconnect();
		dispatchFace.checkReconnect();
		connectorMgr.poll();
	}

	/**
	 * Called in an endless loop by MainProcessThread.
	 */
	public static void MainProcessHeart() {
		connectorMgr.heartbeatAll();
	}

	public static void loadLibrary(boolean loadNative, String libName)
	{
		System.out.println("-------loadLibrary-----111-");
		try
		{
			logger.debug("当前目录:" + System.getProperty("user.dir"));
			if (loadNative)
				try {
					System.loadLibrary(libName);
					System.err.println("加载dll成功->" + libName);
				} catch (Exception | UnsatisfiedLinkError e) {
					e.printStackTrace();
					System.err.println("加载dll失败->" + libName);
				}
			dispatchFace = new DispatchFace();
			jniConnectFace = new JniConnectFace();
			// The gateway face is the manager's default face; the dispatch connector is given its
			// own face in Connect0.
			connectorMgr = new ConnectorMgr(jniConnectFace, false, "JniMgr");
			connectorMgr.debug = logger.debugEnabled;
			dispatchFace.setConnectorMgr(connectorMgr);
			mainThread = new MainProcessThread("MainProcess-java");
			mainThread.start();
			// 1000 buffers of 1024, as read back by getPoolSize and getDataSize in the next line.
			BufferPool.getInstance().init(1000, 1024);
			logger.info("[Server] buffer" + BufferPool.getInstance().getPoolSize() + " size:" + BufferPool.getInstance().getDataSize());

			JniMgr2.loadLibrary(connectorMgr);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		System.out.println("-------loadLibrary-----222-");
	}

	public static void loadLibrary0(boolean loadNative, String libName)
	{
		System.out.println("-------loadLibrary-----111-");
		System.out.println("-------loadLibrary-----222-");
	}

	/**
	 * Loads the library, calls native init(0) and exits once it returns.
	 */
	public static void main(String[] args)
	{
		loadLibrary(true, "JniMgr");
		logger.debug("准备init");

		init(0);

		System.exit(0);
	}

	public static void setDebug(boolean state)
	{
		logger.debugEnabled = state;
	}
}
