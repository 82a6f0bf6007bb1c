/*
 * Handles the gateway connection. On connect it clears JniMgr.gateDisconnected, notifies native
 * code and sends the login packet. A type-1 reply with state 1 sets loggedIn and JniMgr.ready; any
 * other state goes to OnAccessDenied. Types 3 and 4 report a connection to OnOutPlay; every other
 * type, type 1 included, is then passed to OnCommand. On disconnect it clears ready and, unless
 * closing or never logged in, starts a fresh dispatch with the details JniMgr stored for that
 * connector id.
 */
package com.wd.jni;

import com.wd.nio.BufferPool;
import com.wd.nio.DataPacket;
import com.wd.nio.NioByteBuffer;

import java.nio.ByteBuffer;

public class JniConnectFace implements IConnectFace
{
	/**
	 * Set on login state 1 and cleared by a type-3 packet with subType 100; DispatchFace and
	 * onDisconnect read it to decide whether to retry.
	 */
	public static boolean loggedIn = false;
	private static String logTag = "lobbygs";

	/**
	 * The login packet is type 1: byte 0, short 0, userId, account, token, serverId, int 0. serverId
	 * must already be set by the dispatch reply.
	 */
	private static boolean requestGateLogin(Connector con) {
		logger.debug(logTag + "requestGateLogin");

		NioByteBuffer buffer = BufferPool.getInstance().acquire();
		try {
			buffer.setMsgId(1);

			buffer.putByte((byte)0);

			buffer.putShort((short)0);
			buffer.putInt(con.groupId);
			buffer.putString(con.key);
			buffer.putString(con.token);
			buffer.putInt(JniMgr.serverId);
			buffer.putInt(0);
			buffer.encrypt();
			con.writeBuffer(ByteBuffer.wrap(buffer.getRemainingBytes()));
		} catch (Exception e) {
		}
		finally
		{
			buffer.release();
		}

		return true;
	}

	@Override
	public final void onConnect(Connector con)
	{
		// Cleared on connect so that DispatchFace's retry test, which needs it set, stops
		// scheduling retries once the gateway is back.
		JniMgr.gateDisconnected = false;
		logger.error(logTag + "[网关]OnConnect");
		try
		{
			JniMgr.OnConnect();
		}
		catch (Exception e) {
			logger.error(logTag + "not find native");
		}
		// Sent after native OnConnect; it depends on JniMgr.serverId from the dispatch reply.
		requestGateLogin(con);
	}

	@Override
	public final void onDisconnect(Connector con)
	{
		logger.error(logTag + "[网关]OnDisconnect");

		JniMgr.gateDisconnected = true;
		JniMgr.ready = false;
		try {
			JniMgr.OnDisconnect();
			logger.error(logTag + "[网关]OnDisconnect 调用本地JniMgr.OnDisconnect结束");
		} catch (Exception e) {
			logger.error(logTag + "not find native");
		}
		// No new dispatch after JniMgr.Close has set closing, or while no login has succeeded.
		if ((JniMgr.closing) || (!loggedIn)) {
			logger.error(logTag + "网关断开 不重连分派");

			return;
		}
		con.closeExpected = false;
		logger.error(logTag + "网关断开 重连分派");

		// Connect0 stores the dispatch connector under id 0 and the gateway connector reuses that
		// id, so this lookup returns the original dispatch details.
		Connector discon = JniMgr.getDisCon(con.connectorId);
		// Passing through Connect also records these details for a later doReConnect.
		JniMgr.Connect(discon.groupId, discon.key, discon.token, discon.host, discon.port, JniMgr.reconnectOnFail);
	}

	@Override
	public final void onPacket(Connector con, DataPacket packet)
	{
		int subType = packet.subId;
		int type = packet.msgId;
		if (type == 1)
		{
			// States 1 to 14 have their own log text; any other value gets a generic one, and only
			// state 1 counts as success.
			byte stateCode = con.getRecvType();
			StringBuilder msg = new StringBuilder(logTag);
			String stateCodeStr;
			switch (stateCode) {
			case 1:
				stateCodeStr = "登录成功";
				break;
			case 2:
				stateCodeStr = "无此账号";
				break;
			case 3:
				stateCodeStr = "此账号已在线";
				break;
			case 4:
				stateCodeStr = "不合法用户";
				break;
			case 5:
				stateCodeStr = "用户或密码错误";
				break;
			case 6:
				stateCodeStr = "Can not keep conection.";
				break;
			case 7:
				stateCodeStr = "Credit points not enough";
				break;
			case 8:
				stateCodeStr = "玩家已满，请稍候再试";
				break;
			case 9:
				stateCodeStr = "版本号不对";
				break;
			case 10:
				stateCodeStr = "您的账号已被停用";
				break;
			case 11:
				stateCodeStr = "您的账号锁定";
				break;
			case 12:
				stateCodeStr = "您的账号异常";
				break;
			case 13:
				stateCodeStr = "客户端id错误";
				break;
			case 14:
				stateCodeStr = "异常:" + stateCode;
				break;
			default:
				stateCodeStr = "未知错误" + stateCode;
			}
			logger.debug(msg.append(stateCodeStr).toString());
			if (stateCode == 1) {
				con.active = true;
				loggedIn = true;
				try {
					// ready is set before OnReady so that native code may already call SendData,
					// which refuses while ready is false, from within that callback.
					JniMgr.ready = true;
					JniMgr.OnReady();
				} catch (Exception e) {
					logger.error(logTag + "not find native");
				}
			}
			else {
				try {
					JniMgr.OnAccessDenied(stateCode);
					logger.debug(logTag + "[gate]OnAccessDenied " + stateCode);
				} catch (Exception e) {
					logger.error(logTag + "not find native");
				}
			}
		}
		// A type-1 packet skips both branches below and also reaches OnCommand.
		if (type == 3) {
			logger.error(logTag + " OnOutPlayer (" + subType + ")");
			try {
				JniMgr.OnOutPlay(subType);
			} catch (Exception e) {
				logger.error(logTag + "not find native");
			}
			// subType 100 also ends the logged-in state, so a later gateway disconnect does not
			// start a new dispatch.
			if (subType == 100) {
				loggedIn = false;
			}
			return;
		}
		if (type == 4) {
			byte clientType = packet.headerFlag;
			logger.error(logTag + "OnOutPlay NotFindServer (连线id" + subType + " 客户端类型:" + clientType + ")");

			JniMgr.OnOutPlay(subType);
			return;
		}
		try {
			// subType is passed in OnCommand's connId slot, and the packet's msgId as its type.
			JniMgr.OnCommand(subType, type, con.getRecvBytes());
		} catch (Exception e) {
			logger.error(logTag + "not find native");
		}
	}

	@Override
	public final void onReconnect()
	{
		logger.debug(logTag + "[网关]OnReconnect");
		JniMgr.OnReconnect();
		try
		{
			JniMgr.OnConnect();
		}
		catch (Exception e) {
			logger.error(logTag + "not find native");
		}
	}

	@Override
	public final void onNetworkFail(Connector con, int errCode)
	{
		logger.debug(logTag + "[网关]OnNetworkFail");
		// Clearing ready makes SendData and SendData0 refuse until the next successful login.
		JniMgr.ready = false;
		con.closeExpected = false;
		JniMgr.OnNetworkFail(0);
		try
		{
			JniMgr.OnConnect();
		}
		catch (Exception e) {
			logger.error(logTag + "not find native");
		}
	}

	/**
	 * The gateway face does not keep the manager.
	 */
	@Override
	public final void setConnectorMgr(ConnectorMgr connectorMgr)
	{
	}
}
