/*
 * Runs the dispatch step before the gateway login. On connect it sends an encrypted type-11
 * request carrying the connector's key and token. A type-11 reply either yields a host, port and
 * serverId, from which a gateway connector is added through the ConnectorMgr given by
 * setConnectorMgr, or reports the refusal to native code. While a logged-in gateway is down,
 * refusals and disconnects only set a pending flag and a timestamp; checkReconnect, polled from
 * JniMgr.MainProcess, later calls JniMgr.doReConnect.
 */
package com.wd.jni;

import com.wd.nio.BufferPool;
import com.wd.nio.DataPacket;
import com.wd.nio.NioByteBuffer;

import java.nio.ByteBuffer;

public class DispatchFace implements IConnectFace
{
	private static String logTag = "lobbygs";
    private ConnectorMgr connectorMgr;

	/**
	 * Set false before each request and true once a type-11 reply arrives; onDisconnect uses it to
	 * report a link that closed unanswered.
	 */
	private boolean responded = false;
	/**
	 * Pending-reconnect flag and the time it was set; checkReconnect compares that time against
	 * reconnectDelay_d, in milliseconds.
	 */
	private boolean reconnectPending_d = false;
	private long disconnectTime_d = 0L;
	private int reconnectDelay_d = 2000;

	/**
	 * Only marks the retry and stamps the time; checkReconnect performs it later, so nothing
	 * reconnects from inside a callback.
	 */
	private void scheduleReconnect(int connId)
	{
		System.out.println("setReconnect");
		this.reconnectPending_d = true;
		this.disconnectTime_d = System.currentTimeMillis();
	}

	private boolean requestDispatch(Connector con) {
		logger.error(logTag + "requestDispatch");

		// Cleared first, so a disconnect that comes before this request's reply counts as
		// unanswered.
		this.responded = false;
		NioByteBuffer buffer = BufferPool.getInstance().acquire();
		try {
			buffer.setMsgId(11);
			buffer.putByte((byte)11);
			buffer.putByte((byte)0);
			buffer.putString(con.key);
			buffer.putString(con.token);
			// encrypt runs before the bytes are taken, so the wrapped array holds what encrypt
			// leaves in the buffer; the finally returns the buffer to the pool on every path.
			buffer.encrypt();
			con.writeBuffer(ByteBuffer.wrap(buffer.getRemainingBytes()));
		}
		catch (Exception e)
		{
		}finally {
			buffer.release();
		}
		return true;
	}

	public static void close()
	{
	}

	@Override
	public final void onConnect(Connector con) {
		logger.error(logTag + "[DispatchFace]OnConnect");
		requestDispatch(con);
	}

	@Override
	public final void onDisconnect(Connector con)
	{
		logger.error(logTag + "---------[DispatchFace]OnDisconnect-----------");
		con.closeExpected = false;
		// A dispatch link lost during a re-login after a dropped gateway is retried rather than
		// reported to native code.
		if ((JniMgr.gateDisconnected) && (JniConnectFace.loggedIn))
		{
			logger.error(logTag + "---------[DispatchFace]OnDisconnect-----重连------");

			scheduleReconnect(con.connectorId);
			return;
		}
		if (!this.responded)
		{
			logger.error(logTag + "---------[DispatchFace]OnDisconnect-----不重连--not Response----");

			JniMgr.OnDisconnect();
			return;
		}
		logger.error(logTag + "---------[DispatchFace]OnDisconnect-----不重连--not Response----");
	}

	@Override
	public final void onNetworkFail(Connector con, int errCode)
	{
		logger.error(logTag + "[DispatchFace]OnNetworkFail");
		con.closeExpected = true;
		try
		{
			JniMgr.OnNetworkFail(0);
		}
		catch (Exception e) {
			logger.error(logTag + "not find native");
		}
	}

	@Override
	public final void onPacket(Connector con, DataPacket packet)
	{
		int msgId = packet.msgId;
		logger.error(logTag + "-----------分派服务器通信-------------:" + msgId);

		if (msgId == 11) {
			System.out.println("DISPATCH isResponse");
			this.responded = true;
			// The reads follow the reply's field order: state byte, text, then on success a
			// skipped code, host, port and serverId.
			byte src_state = con.getRecvType();
			String msg = con.getRecvText();
			con.closeExpected = true;
			if (src_state == 1) {
				// closeExpected is set just before, and the dispatch link is closed before the
				// gateway connector is added.
				con.close(true);
				con.getRecvCode();
				String ip = con.getRecvText();
				int port = con.getRecvCode();
				// Must be set before the gateway connects, because JniConnectFace.requestGateLogin
				// sends this value in the login packet.
				JniMgr.serverId = con.getRecvCode();

				logger.error(logTag + "--分派成功---");
				// The new gateway connector reuses the dispatch connector's id, user, account, token
				// and timeout, and passes a null face.
				Connector netCon = this.connectorMgr.addConnector(con.connectorId, con.groupId, con.key, con.token, ip, port, false, con.reconnectDelay, null);
				netCon.label = "网关连线";
			} else {
				logger.error(logTag + "--分派失败---" + src_state + "-><" + msg);

				con.close(true);
				// Same test as onDisconnect: during a re-login a refusal schedules a retry instead
				// of calling OnAccessDenied.
				if ((JniMgr.gateDisconnected) && (JniConnectFace.loggedIn))
				{
					scheduleReconnect(con.connectorId);
					return;
				}
				try
				{
					JniMgr.OnAccessDenied(src_state);
					logger.debug(logTag + "[DispatchFace]OnAccessDenied");
				} catch (Exception e) {
					logger.error(logTag + "not find native");
				}
			}
		}
	}

	/**
	 * Example: a disconnect stamped at t=10000 is not retried at 11500, but is at 12001 (elapsed
	 * 2001 > 2000). The flag is cleared before doReConnect, so each schedule fires once.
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
		logger.debug(logTag + "[DispatchFace]OnReconnect");
		try
		{
			JniMgr.OnReconnect();
		}
		catch (Exception e) {
			logger.error(logTag + "not find native");
		}
	}
}
