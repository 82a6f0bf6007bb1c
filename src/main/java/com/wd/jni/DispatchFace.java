package com.wd.jni;

import com.wd.nio.BufferPool;
import com.wd.nio.DataPacket;
import com.wd.nio.NioByteBuffer;

import java.nio.ByteBuffer;

/**
 * Handles the dispatch connection: requests a gateway address, opens the gateway connector from
 * the reply, and arms a delayed reconnect when the gateway drops after login.
 */
public class DispatchFace implements IConnectFace
{
	private static String logTag = "lobbygs";
    private ConnectorMgr connectorMgr;

	private boolean responded = false;
	private boolean reconnectPending_d = false;
	private long disconnectTime_d = 0L;
	private int reconnectDelay_d = 2000;

	/**
	 * Only arms the timer; checkReconnect performs the reconnect once reconnectDelay_d ms have
	 * passed. connId is not used.
	 */
	private void scheduleReconnect(int connId)
	{
		System.out.println("setReconnect");
		this.reconnectPending_d = true;
		this.disconnectTime_d = System.currentTimeMillis();
	}

	/**
	 * Clears responded before sending, so a disconnect before message 11 arrives is treated as an
	 * unanswered request. Send errors are swallowed and the method always returns true.
	 */
	private boolean requestDispatch(Connector con) {
		logger.error(new StringBuilder(String.valueOf(logTag)).append("requestDispatch").toString());

		this.responded = false;
		NioByteBuffer buffer = BufferPool.getInstance().acquire();
		try {
			buffer.setMsgId(11);
			buffer.putByte((byte)11);
			buffer.putByte((byte)0);
			buffer.putString(con.key);
			buffer.putString(con.token);
			buffer.encrypt();
			con.writeBuffer(ByteBuffer.wrap(buffer.getRemainingBytes()));
		}
		catch (Exception localException)
		{
		}finally {
			// The pooled buffer is released on every path, including when send throws.
			buffer.release();
		}
		return true;
	}

	public static void close()
	{
	}

	@Override
	public final void onConnect(Connector con) {
		logger.error(new StringBuilder(String.valueOf(logTag)).append("[DispatchFace]OnConnect").toString());
		requestDispatch(con);
	}

	@Override
	public final void onDisconnect(Connector con)
	{
		logger.error(new StringBuilder(String.valueOf(logTag)).append("---------[DispatchFace]OnDisconnect-----------").toString());
		// The dispatch connection is expected to close after its reply, so an unplanned drop marks
		// closeExpected false.
		con.closeExpected = false;
		// A gateway that dropped while logged in means this drop is part of a reconnect cycle, so
		// retry later instead of reporting to native code.
		if ((JniMgr.gateDisconnected) && (JniConnectFace.loggedIn))
		{
			logger.error(new StringBuilder(String.valueOf(logTag)).append("---------[DispatchFace]OnDisconnect-----重连------").toString());

			scheduleReconnect(con.connectorId);
			return;
		}
		// No dispatch reply ever arrived, so native code is told the connection is gone.
		if (!this.responded)
		{
			logger.error(new StringBuilder(String.valueOf(logTag)).append("---------[DispatchFace]OnDisconnect-----不重连--not Response----").toString());

			JniMgr.OnDisconnect();
			return;
		}
		logger.error(new StringBuilder(String.valueOf(logTag)).append("---------[DispatchFace]OnDisconnect-----不重连--not Response----").toString());
	}

	@Override
	public final void onNetworkFail(Connector con, int errCode)
	{
		logger.error(new StringBuilder(String.valueOf(logTag)).append("[DispatchFace]OnNetworkFail").toString());
		con.closeExpected = true;
		try
		{
			JniMgr.OnNetworkFail(0);
		}
		catch (Exception localException) {
			logger.error(new StringBuilder(String.valueOf(logTag)).append("not find native").toString());
		}
	}

	@Override
	public final void onPacket(Connector con, DataPacket packet)
	{
		int serverType = packet.subId;
		int msgId = packet.msgId;
		logger.error(new StringBuilder(String.valueOf(logTag)).append("-----------分派服务器通信-------------:").append(msgId).toString());

		// Message 11 is the dispatch reply: state byte, message string, then on success an int,
		// ip, port and serverId, read in that order.
		if (msgId == 11) {
			System.out.println("DISPATCH isResponse");
			this.responded = true;
			byte src_state = con.getRecvType();
			String msg = con.getRecvText();
			// Marked expected before closing, since the dispatch connection is finished either
			// way.
			con.closeExpected = true;
			if (src_state == 1) {
				con.close(true);
				// This int is read only to advance past it and is not used.
				con.getRecvCode();
				String ip = con.getRecvText();
				int port = con.getRecvCode();
				// Stored before the gateway connector is created, because requestGateLogin sends
				// serverId when the gateway connects.
				JniMgr.serverId = con.getRecvCode();

				logger.error(new StringBuilder(String.valueOf(logTag)).append("--分派成功---").toString());
				// The new gateway connector reuses the dispatch connector's id, user, host, token
				// and timeout, and passes a null face.
				Connector netCon = this.connectorMgr.addConnector(con.connectorId, con.groupId, con.key, con.token, ip, port, false, con.reconnectDelay, null);
				netCon.label = "网关连线";
			} else {
				logger.error(new StringBuilder(String.valueOf(logTag)).append("--分派失败---").append(src_state).append("-><").append(msg).toString());

				con.close(true);
				// A refusal during a reconnect after login is retried later and not reported as
				// access denied.
				if ((JniMgr.gateDisconnected) && (JniConnectFace.loggedIn))
				{
					scheduleReconnect(con.connectorId);
					return;
				}
				try
				{
					JniMgr.OnAccessDenied(src_state);
					logger.debug(new StringBuilder(String.valueOf(logTag)).append("[DispatchFace]OnAccessDenied").toString());
				} catch (Exception localException1) {
					logger.error(new StringBuilder(String.valueOf(logTag)).append("not find native").toString());
				}
			}
		}
	}

	/**
	 * Polled from JniMgr.MainProcess. Fires at most once per scheduleReconnect, after more than
	 * reconnectDelay_d ms (2000 by default).
	 */
	public final void checkReconnect() {
		if ((this.reconnectPending_d) && 
				(System.currentTimeMillis() - this.disconnectTime_d > this.reconnectDelay_d)) {
			this.reconnectPending_d = false;
			this.disconnectTime_d = System.currentTimeMillis();
			System.out.println("重连分派");
			JniMgr.doReConnect();
		}
	}

	
	@Override
	public final void setConnectorMgr(ConnectorMgr connectorMgr)
	{
		this.connectorMgr = connectorMgr;
	}

	@Override
	public final void onReconnect()
	{
		logger.debug(new StringBuilder(String.valueOf(logTag)).append("[DispatchFace]OnReconnect").toString());
		try
		{
			JniMgr.OnReconnect();
		}
		catch (Exception e) {
			logger.error(new StringBuilder(String.valueOf(logTag)).append("not find native").toString());
		}
	}
}
