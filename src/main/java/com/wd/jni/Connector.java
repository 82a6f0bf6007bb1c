/*
 * Wraps one TCP client connection driven by ConnectorMgr's selector loop. connect opens a
 * SocketChannel and registers it for reads with this object attached, and onConnected finishes
 * setup and fires the listener's onConnect. Outgoing frames are built in sendPacket and staged in
 * sendBuffer under sendLock, then drained by flush from the poll loop, while heartbeat writes its
 * prebuilt frame straight to the channel; both paths take writeLock around channel writes.
 * Received bytes pile up in recvBuffer, which ConnectorMgr.readPacket parses into recvPacket for
 * processRecv to hand to the listener. After a failure, reconnect closes the connection and
 * checkReconnect, called on every poll, opens a new one once reconnectDelay has passed.
 */
package com.wd.jni;

import com.wd.nio.DataPacket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class Connector {
	public int connectorId;
	public short sequence = 0;//请求序列
	public int errorCount = 0;//连续错误次数
	public int groupId; // 组ID
	public String key;
	public String token;
	public String host;
	public int port;
	public boolean autoReconnect;
	/**
	 * checkReconnect compares this directly with elapsed milliseconds.
	 */
	public int reconnectDelay = 5;// 重连时间间隔
	public IConnectFace listener;

	public String label;
	public byte type; // 连接器类型
	public SelectionKey selectionKey;

	/**
	 * True while a non-blocking connect waits for OP_CONNECT; checkReconnect does nothing while it
	 * is set.
	 */
	private boolean connecting;
	public boolean connected;
	public SocketChannel channel = null;
	private ConnectorMgr manager = null;
	public boolean active = false; // 身份验证
	public boolean closeExpected;
	/**
	 * Set on connect and whenever readPacket sees a heartbeat frame.
	 */
	public long lastRecvTime = 0;
	/**
	 * Zero after onConnected, so the first heartbeat() call sends at once.
	 */
	private long lastHeartbeatTime = 0;
	private int heartbeatInterval = 5000; // 心跳间隔(ms)
	private long lastConnectTime = 0;
	/**
	 * Set by reconnect and cleared by onConnected; while set and disconnected, checkReconnect
	 * keeps retrying.
	 */
	private Boolean reconnecting = false; // 重连锁

	private boolean heartbeatEnabled = true; // 发心跳开关
	private long serverTimeout = 120000; // 多久没收到数据判定服务器断连
	private int connectAttempts = 0;

	/**
	 * Kept in append mode between reads: readKey appends at position, and readPacket flips it to
	 * parse, then compacts it or restores append mode before returning. Little-endian so header
	 * reads match the heartbeat layout built in the constructor.
	 */
	public final ByteBuffer recvBuffer = ByteBuffer.allocate(10240);
	/**
	 * Set when readKey receives bytes; readPacket returns at once while it is false.
	 */
	private final AtomicBoolean readReady = new AtomicBoolean(false);
	/**
	 * Reused for every received frame, so its contents are only valid until the next readPacket
	 * call.
	 */
	private DataPacket recvPacket = new DataPacket(0, 10240);
	private DataPacket sendPacket = new DataPacket(0, 10240);
	/**
	 * Set when finishConnect throws; checkReconnect then retries after reconnectDelay.
	 */
	private boolean connectFailed = false;

	/**
	 * Fair lock that keeps flushSendBuffer and writeBuffer from writing to the channel at the same
	 * moment, so a heartbeat cannot land inside a partly written frame.
	 */
	private final ReentrantLock writeLock = new ReentrantLock(true); //原子写
	private boolean blockingConnect = true; //阻塞连接
	private final HashMap<String, Object> attributes = new HashMap<String, Object>();//自定义
	/**
	 * True only during the reconnect in connect's failure path; it makes closeConnection report
	 * onNetworkFail instead of onDisconnect.
	 */
	private boolean closingForRetry=false;
	/**
	 * Built once; writeBuffer rewinds it after each send so the same bytes go out every time.
	 */
	private final DataPacket heartbeatPacket;
	/**
	 * In sendprocess3 mode sendPacket adds frames here instead of staging them in sendBuffer.
	 */
	private final LinkedBlockingQueue<JniData> pendingQueue = new LinkedBlockingQueue<JniData>();
	/**
	 * Stays in write mode between calls; flushSendBuffer flips it, writes, and compacts so unsent
	 * bytes stay at the front.
	 */
	private final ByteBuffer sendBuffer = ByteBuffer.allocate(10240);
	/**
	 * Guards the shared sendPacket and sendBuffer across sendPacket and flush.
	 */
	private final ReentrantLock sendLock = new ReentrantLock();
	private AtomicBoolean writePending = new AtomicBoolean(false);

	public Connector(ConnectorMgr sessionMgr, int connectorId, int groupId,
			String key, String token, String host, int port,
			boolean autoReconnect, int autoReconnectDelay) {
		this.manager = sessionMgr;
		this.connectorId = connectorId;
		this.groupId = groupId;
		this.key = key;
		this.token = token;
		this.host = host;
		this.port = port;
		this.autoReconnect = autoReconnect;
		this.reconnectDelay = autoReconnectDelay;
		this.recvBuffer.order(ByteOrder.LITTLE_ENDIAN);

		// 组成心跳包
		this.heartbeatPacket = new DataPacket(2, 10);
		// Heartbeat layout matches the 10-byte header readPacket expects: short gameId, int total
		// length 10, int msgId 2. readPacket treats msgId 2 as a heartbeat and drops exactly these
		// 10 bytes.
		this.heartbeatPacket.putShort(GameData.gameId);
		this.heartbeatPacket.putInt(10); //数据包长度
		this.heartbeatPacket.putInt(2);//心跳类型
		this.heartbeatPacket.encrypt();
		logger.debug("连线心跳包情况: 发心跳(ms)" + this.heartbeatInterval + " 服务器超时(ms)"	+ this.serverTimeout);
	}

	/**
	 * Prints signed bytes by absolute index from align up to limit, not including limit, and puts
	 * "[" after index 17 to mark the end of the 18-byte header. For align 16 and limit 20 the
	 * result is [b16,b17,[b18,b19,]]. Returns "length less" when capacity is below limit plus
	 * align.
	 */
	public static String getBytes(ByteBuffer b, int align, int limit) {//按字节
		if (b.capacity() < (limit + align)) {
			return "length less";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		while (align < limit) {
			sb.append(b.get(align)).append(",");
			align++;
			if (align == 18) {
				sb.append("[");
			}
		}
		sb.append("]]");
		return sb.toString();
	}

	/**
	 * Channel and key become null even if close throws, so later sends find no channel and return
	 * false.
	 */
	private void closeChannel() {
		this.active = false;
		this.connected = false;
		this.connecting = false;
		if (this.selectionKey != null) {
			this.selectionKey.cancel();
			this.selectionKey = null;
		}
		if (this.channel != null) {
			try {
				this.channel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			this.channel = null;
		}
	}
	
	/**
	 * The attachment is this connector, which readKey and poll cast back to Connector. If the
	 * channel is already closed the exception is only printed and selectionKey keeps its previous
	 * value.
	 */
	private void registerChannel() {
		try {
			this.selectionKey = this.channel.register(this.manager.selector, SelectionKey.OP_READ, this);
		} catch (ClosedChannelException e)  {
			e.printStackTrace();
		}
	}

	private void lockSend() {
		this.sendLock.lock();
	}

	/**
	 * Caller must hold sendLock. Writes until sendBuffer is empty, the channel takes zero bytes,
	 * or an IOException occurs, then compacts so unsent bytes stay at the front. Returns true
	 * whenever a connected channel and key exist, even if bytes remain.
	 */
	private boolean flushSendBuffer() {
		if (!this.connected) {
			return false;
		}
		if (this.channel == null) {
			return false;
		}
		if (this.selectionKey == null) {
			return false;
		}
		((Buffer) this.sendBuffer).flip();
		this.writeLock.lock();
		try {
			do {
				if (this.sendBuffer.remaining() <= 0) {
					break;
				}
				try {
					if (this.channel.write(this.sendBuffer) <= 0) {
						break;
					}
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
			} while (true);
		} catch (Exception e) {
		}
		finally {
			this.writeLock.unlock();
		}
		this.sendBuffer.compact();
		this.writePending.set(this.sendBuffer.hasRemaining());
		return true;
	}
	
	public final DataPacket getRecvPacket() {
		return recvPacket;
	}

	public final void setReadReady(Boolean ready) {
		this.readReady.set(ready);
	}

	public final void setAttribute(String name, Object value) {
		this.attributes.put(name, value);
	}

	public final void close(boolean autoReconnect) {
		closeConnection(autoReconnect, true);
	}

	/**
	 * The listener is notified only while a selection key exists and notify is true.
	 * closeSessionKey then nulls the key, so a repeated close gives no second callback. With
	 * autoReconnect false the listener gets onDisconnect, or onNetworkFail during a retry. With
	 * true the connector's own autoReconnect is switched off first, so closeSessionKey removes it
	 * from the manager, and only a retry reports onNetworkFail.
	 */
	public final void closeConnection(boolean autoReconnect, boolean notify) {
		logger.debug(this.label + "------close连线-----"+(autoReconnect?"手动":"被动"));
		this.connected = false;
		if (this.selectionKey != null) {
			if (notify) {
				if (!autoReconnect) {
					if(!closingForRetry){
						this.listener.onDisconnect(this);
					}else{
						this.listener.onNetworkFail(this, 0);//尝试重连
					}
				} else {
					this.autoReconnect = false;
					if(closingForRetry){
						this.listener.onNetworkFail(this, 0);
					}
				}
			}
			this.manager.closeSessionKey(this);
		}
		// Runs even when there was no key, so flags and channel are reset either way.
		this.closeChannel();
	}

	/**
	 * The byte at 14 is always 0 and the short at 16 holds refCount.
	 */
	public final boolean sendPacket(int msgId, int subId, byte compress, int refCount, byte[] content) {
		// In sendprocess3 mode the frame is only queued as JniData, with a zero flag byte, and
		// only while connected.
		if (this.manager.sendType == ConnectorMgr.SendType.sendprocess3) {
			if (!this.connected) {
				return false;
			}

			return this.pendingQueue.add(new JniData(msgId, subId, (byte) 0, refCount, content));
		}
		// Otherwise the frame is built in the shared sendPacket under sendLock, so concurrent
		// callers cannot mix headers and bodies.
		this.lockSend();//阻塞call轮询
		boolean sendState = false;
		try {
			this.sendPacket.msgId = msgId;
			this.sendPacket.subId = subId;
			this.sendPacket.writeHeader();
			this.sendPacket.putByteAt(14, (byte) 0);//1byte
			this.sendPacket.putShortAt(16, (short) refCount);//2byte
			this.sendPacket.putBytes(content);
			this.sendPacket.encrypt();

			ByteBuffer src = this.sendPacket.getBuffer();

			((Buffer) this.sendBuffer).limit(this.sendBuffer.capacity());
			// Appends when sendBuffer has room; otherwise it first drains what it can to the
			// socket, and if space is still short the put throws and the catch returns false.
			if ((this.sendBuffer.remaining() >= src.remaining())|| this.flushSendBuffer()) {
				this.sendBuffer.put(src);
				this.writePending.set(true);
				((Buffer) src).position(0);
				// Success means the bytes were staged while connected; the socket write happens
				// later in flush.
				sendState = this.connected;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}finally {
			this.sendLock.unlock();
		}
		return sendState;
	}



	//主进程权限写
	public final boolean writeBuffer(ByteBuffer buffer) {
		// Writes straight to the channel, bypassing sendBuffer and without checking connected. An
		// IOException while connected starts reconnect and returns false.
		if (this.channel == null) {
			return false;
		}
		if (this.selectionKey == null) {
			return false;
		}
		this.writeLock.lock();
		try {
			do {
				if (buffer.remaining() <= 0) {
					break;
				}
				try {
					if (this.channel.write(buffer) <= 0) {
						break;
					}
				} catch (IOException e) {
					logger.error("doReconnect" + e.getStackTrace());
					if (this.connected)
						reconnect();
					return false;
				}
			} while (true);
		} catch (Exception e) {
		} finally {
			this.writeLock.unlock();
		}

		// True only if every byte went out. Rewinding afterwards lets the caller send the same
		// buffer again, as heartbeat does with heartbeatPacket.
		boolean written = !buffer.hasRemaining();
		((Buffer) buffer).position(0);

		return written;
	}

	/**
	 * Completes a pending connect, or confirms one that already finished. If finishConnect throws,
	 * the channel is dropped, and connectFailed together with lastConnectTime schedules a retry in
	 * checkReconnect.
	 */
	public final void onConnected(boolean print) {
		try {
			this.channel.finishConnect();
		} catch (Exception e) {
			if (logger.debugEnabled) {
				e.printStackTrace();
			}
			this.closeChannel();
			this.connectFailed = true;
			this.lastConnectTime = System.currentTimeMillis();
			return;
		}
			logger.debug(this.label + "onConnected");
		try {
			this.channel.socket().setKeepAlive(true);
			this.channel.socket().setSoTimeout(1000);
			this.channel.socket().setTcpNoDelay(true);
		} catch (SocketException e) {
			e.printStackTrace();
		}
		this.connected = true;
		this.connectFailed = false;
		this.connecting = false;
		this.reconnecting = false;
		// Clearing OP_CONNECT stops the selector from reporting this key as connectable on every
		// select.
		int ops = this.selectionKey.interestOps();
		ops &= ~SelectionKey.OP_CONNECT;
		this.selectionKey.interestOps(ops);
		// lastHeartbeatTime 0 makes the next heartbeat() send immediately.
		this.lastRecvTime = System.currentTimeMillis();
		this.lastHeartbeatTime = 0;
		this.listener.onConnect(this);
	}

	public final boolean connect() {
		try {
			logger.error("================try connect:" + this.host + ":"
					+ this.port);
			this.connectAttempts++;
			this.channel = SocketChannel.open();
			InetSocketAddress socketAddress = new InetSocketAddress(this.host, this.port);
			// Blocking mode connects synchronously and then switches to non-blocking, which
			// register requires. Non-blocking mode registers first and usually gets false from
			// connect, so OP_CONNECT is added and poll later calls onConnected.
			if (this.blockingConnect) {
				this.channel.configureBlocking(true);
				this.connected = this.channel.connect(socketAddress);
				this.channel.configureBlocking(false);
				registerChannel();
			} else {
				this.channel.configureBlocking(false);
				registerChannel();
				this.connected = this.channel.connect(socketAddress);
			}

			if (this.connected)
				onConnected(false);
			else {
				int ops = this.selectionKey.interestOps();
				ops |= SelectionKey.OP_CONNECT;
				this.selectionKey.interestOps(ops);
				this.connecting = true;
				this.lastConnectTime = System.currentTimeMillis();
			}
		} catch (Exception e) {
			// Any failure reports onNetworkFail, then calls reconnect with closingForRetry set, so
			// the close also reports onNetworkFail rather than onDisconnect; the flag is cleared
			// right after.
			e.printStackTrace();
			this.listener.onNetworkFail(this, 0);
			this.connecting = false;
			this.closingForRetry=true;
			boolean reconnected = reconnect();
			this.closingForRetry=false;
			return reconnected; //调用重连後是false
		}
		return this.connected;
	}

	/**
	 * With autoReconnect, marks reconnecting and moves lastConnectTime up to 2000 ms past now, so
	 * checkReconnect waits reconnectDelay plus that jitter. Without it the connection is only
	 * closed, and if it still had a key closeSessionKey removes it from the manager. Returns
	 * connected, which the close has just cleared.
	 */
	public final Boolean reconnect() {
		if (this.autoReconnect) {
			logger.error("将重连服务器->" + this.host + ":" + this.port);
			this.lastConnectTime = System.currentTimeMillis();
			this.reconnecting = true;
			this.closeConnection(false, true);
			this.lastConnectTime = (long) (this.lastConnectTime + Math.random() * 2000);
		} else {
			this.closeConnection(false, true);
		}
		return this.connected;
	}

	public final AtomicBoolean getReadReady() {
		return this.readReady;
	}

	//心跳包msgId 2
	public final void heartbeat() {
		// Sends heartbeatPacket at most once per heartbeatInterval while connected; a failed write
		// triggers reconnect inside writeBuffer.
		if (this.connected) {
			if (!this.heartbeatEnabled) {
				return;
			}
			if (System.currentTimeMillis() - this.lastHeartbeatTime > this.heartbeatInterval) {
				ByteBuffer src = this.heartbeatPacket.getBuffer();

				writeBuffer(src);
				this.lastHeartbeatTime = System.currentTimeMillis();
			}
			if (System.currentTimeMillis() - this.lastRecvTime > this.serverTimeout)
			{
				this.lastRecvTime = System.currentTimeMillis();
			}
		}
	}


	/**
	 * Called on every poll and skipped while a non-blocking connect is pending. A failed
	 * finishConnect is retried once reconnectDelay ms have passed. After reconnect, the second
	 * block closes again, fires onReconnect and connects if autoReconnect allows. Example: with
	 * reconnectDelay 5 and 1500 ms of jitter set at time t, the retry happens on the first poll
	 * after t+1505.
	 */
	public final void checkReconnect(){
		if(this.connecting){
			return;
		}

		if(this.connectFailed)
		{
			if(System.currentTimeMillis() - this.lastConnectTime > this.reconnectDelay)
			{
				this.lastConnectTime = System.currentTimeMillis();
				this.connect();
			}
		}
		if (!this.connecting && !this.connected) {//重连持续重连的功能
			if (this.reconnecting) {
				if ((System.currentTimeMillis() - this.lastConnectTime) > (this.reconnectDelay)) {
					this.connectAttempts++;
					this.closeConnection(false, true);
					if (this.autoReconnect) {
						this.listener.onReconnect();
						this.connect();
					}
					this.lastConnectTime = System.currentTimeMillis();
				}
			}
		}

	}
	//一次性读完包有数据包黏连
	public final void processRecv() {
		// Hands over every complete frame now buffered. The listener gets the shared recvPacket
		// and must be done with it before the next readPacket call. A heartbeat makes readPacket
		// return false, which ends the loop until the next poll.
		while (this.manager.readPacket(this)) {
			this.listener.onPacket(this, this.recvPacket);
		}

	}

	public final byte[] getRecvBytes() {
		return this.recvPacket.getRemainingBytes();//读到一半不能再读
	}

	/**
	 * Skips locking when nothing is pending; otherwise drains sendBuffer under sendLock so it
	 * cannot race with sendPacket.
	 */
	public final void flush(){//主进程权限写
		if (this.writePending.get()) {
			this.lockSend();
			try {
				flushSendBuffer();
			} catch (Exception e) {
				e.printStackTrace();
			}finally {
				this.sendLock.unlock();
			}
		}
	}

	/**
	 * These getters read from the shared recvPacket, so they only make sense inside onPacket for
	 * the current frame.
	 */
	public final byte getRecvType() {
		return this.recvPacket.getByte();
	}

	public final int getRecvCode() {
		return this.recvPacket.getInt();
	}

	public final String getRecvText() {
		return this.recvPacket.getString();
	}
}
