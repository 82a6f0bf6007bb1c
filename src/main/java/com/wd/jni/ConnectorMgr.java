/*
 * Runs a single-threaded NIO client loop over many Connector instances keyed by connector id. poll
 * selects with a 1 ms timeout, completes pending connects and appends readable bytes to each
 * connector's recvBuffer. It then has each connector parse its complete frames, flush staged
 * output and advance its reconnect timers. readPacket splits the little-endian byte stream into
 * frames with an 18-byte header and an XOR-masked body, and handles partial frames, several frames
 * per read, and heartbeats. The constructor tries to replace the selector's internal selected-key
 * sets with an array-backed SelectedKeySet by reflection, and falls back to the standard iterator
 * when that fails.
 */
package com.wd.jni;

import com.wd.nio.BufferPool;
import com.wd.nio.DataPacket;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.AccessController;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class ConnectorMgr {
	/**
	 * sendprocess3 makes Connector.sendPacket queue frames instead of staging them in its
	 * sendBuffer; the other values use the staging path.
	 */
	public enum SendType {
		mainprocess, sendprocess2, sendprocess3
	}

	/**
	 * A ConcurrentHashMap, so poll and closeAll can iterate while closeSessionKey removes entries
	 * without ConcurrentModificationException.
	 */
	private Map<Integer, Connector> connectors = new ConcurrentHashMap<Integer, Connector>();
	public Selector selector = null;
	public SendType sendType;
	private final ReentrantLock lock = new ReentrantLock();
	public boolean breakNotify = false;
	public boolean debug;
	private final BufferPool bufferPool = new BufferPool();
	private int retryDelay = 5;
	private int bufferSize = 1024;
	/**
	 * When true, poll does not call each connector's flush.
	 */
	private boolean flushEnabled = false;
	/**
	 * Set when the reflection swap succeeds; poll then reads selected keys from optimizedKeySet
	 * instead of the selector's set.
	 */
	private boolean _isOptimizedKey = false;
	private SelectedKeySet optimizedKeySet = null;
	private Iterator<SelectionKey> iterator;
	private int stopRequested = 0;
	private IConnectFace listener;
	private String name;
	private final ByteBuffer time = ByteBuffer.allocate(100);
	private int selectResult = 0;
	private SelectionKey[] selectedKeyArray;
	private Set<SelectionKey> selectedKeySet;
	private SelectionKey currentKey = null;

	/**
	 * If Selector.open fails, selector stays null; the reflection step then throws and is caught,
	 * and addConnector refuses new connectors.
	 */
	public ConnectorMgr(IConnectFace cf, boolean isUseBuffer, String name) {
		this.listener = cf;
		this.listener.setConnectorMgr(this);
		this.name = name;
		try {
			this.selector = Selector.open();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Class<?> clazz;
		try {
			clazz = Class.forName("sun.nio.ch.SelectorImpl", false, System.getSecurityManager() == null ? ClassLoader.getSystemClassLoader() : AccessController.doPrivileged(new SystemClassLoaderAction()));
			// The swap only applies to subclasses of sun.nio.ch.SelectorImpl. Both selectedKeys
			// and publicSelectedKeys are replaced, so select fills optimizedKeySet directly.
			if (!clazz.isAssignableFrom(this.selector.getClass())) {
				this._isOptimizedKey = false;
				logger.trace("Failed 1to instrument an optimized java.util.Set 1 into: " + this.selector);
			} else {
				this._isOptimizedKey = true;
				Field selectedKeys = clazz.getDeclaredField("selectedKeys");
				Field publicSelectedKeys = clazz.getDeclaredField("publicSelectedKeys");
				selectedKeys.setAccessible(true);
				publicSelectedKeys.setAccessible(true);
				optimizedKeySet = new SelectedKeySet();
				selectedKeys.set(this.selector, optimizedKeySet);
				publicSelectedKeys.set(this.selector, optimizedKeySet);
				logger.trace("Instrumented an optimized java.util.Set into: " + this.selector);
			}
		} catch (Exception e) {
			this._isOptimizedKey = false;
			logger.error(e.getMessage());
		}
		logger.debug("1 _isOptimizedKey:" + this._isOptimizedKey);
	}

	/**
	 * Appends to recvBuffer in write mode. A zero count with room left is handled as a peer
	 * shutdown; a full recvBuffer waits for processRecv. -1 or any read exception leads to
	 * reconnect().
	 */
	private static boolean readKey(SelectionKey key) throws IOException {
		Connector connector = (Connector) key.attachment();//推送
		SocketChannel channel = (SocketChannel) key.channel();
		ByteBuffer buf = connector.recvBuffer;

		int readCount = 0;
		try {
			readCount = channel.read(buf);
		} catch (NotYetConnectedException ee) {
			logger.error("NotYetConnectedException" + connector.host + ":" + connector.port
					+ " " + ee.getMessage());
			return false;
		} catch (Exception e) {
			logger.error("强制关闭 read->" + connector.host + ":" + connector.port + " " + e.getMessage());
			readCount = -1;
		}

		// Only a positive read sets readReady; poll does not use the return value and leaves
		// parsing to processRecv.
		if (readCount > 0) {
			connector.setReadReady(true);
			return true;
		} else if (readCount == 0 && buf.hasRemaining()) {
			logger.error(connector.label + "---收到shutdownOutput");
			// If half-closing this side fails, the connection is treated as lost.
			try {
				connector.channel.socket().shutdownOutput();
			} catch (IOException socket) {
				readCount = -1;
			}
		}
		if (readCount == -1) {
			try {
				connector.reconnect();
			} catch (Exception e) {
			}
			return false;
		}
		return false;
	}

	/**
	 * Turns the flipped read view back into append mode by moving position to the old limit and
	 * limit to capacity. Bytes already received stay at the front and the next read appends after
	 * them; any position moved by header reads is discarded.
	 */
	private static void prepareRecvBuffer(Connector connector) {//数据粘包时，拷贝数据
		ByteBuffer buffer = connector.recvBuffer;
		int position = buffer.position();

		if ((position == 0) && (buffer.limit() == buffer.capacity())) {
			connector.setReadReady(false);
			return;
		}
		if (buffer.remaining() > 0) {
			connector.setReadReady(true);
		} else {
			connector.setReadReady(false);
		}

		((Buffer) buffer).position(buffer.limit());
		((Buffer) buffer).limit(buffer.capacity());
	}

	/**
	 * Same formatter as Connector.getBytes: signed bytes from align up to limit, with "[" after
	 * index 17.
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
	 * Lowercase hex without padding, so 0x0A prints as "a".
	 */
	public static String getBytes(byte[] b) {//按字节
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for (int i = 0; i < b.length; i++) {
			sb.append(Integer.toHexString(b[i] & 0xff)).append(",");
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Like getBytes, but each byte is two-digit hex, so 10 prints as "0a".
	 */
	public static String getBytesHex(ByteBuffer b, int align, int limit) {// 从长度打印
		if (b.capacity() < (limit + align)) {
			return "length less";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		while (align < limit) {
			String hexString = Integer.toHexString(b.get(align) & 0xff);
			if (hexString.length() < 2) {
				hexString = "0" + hexString;
			}
			sb.append(hexString).append(",");
			align++;
			if (align == 18) {
				sb.append("[");
			}
		}
		sb.append("]]");
		return sb.toString();
	}

	public static void setDebug(boolean use) {
		logger.debugEnabled = use;
	}

	/**
	 * Passing true switches off autoReconnect, so closeSessionKey also drops the entry. The
	 * explicit remove covers a connector with no selection key, where closeSessionKey is never
	 * called.
	 */
	public final Connector removeConnector(int connectorId) {
		Connector connector = this.connectors.get(connectorId);
		if (connector != null) {
			connector.closeConnection(true, true);// 真的关闭
			this.connectors.remove(connectorId);
		}
		return connector;
	}

	/**
	 * A connector already under this id is closed first. closeSessionKey only removes the entry
	 * while it still points at that instance, and the new connector then takes the id. A null
	 * listener falls back to the manager's own.
	 */
	public final Connector addConnector(int connectorId, int groupId,
			String key, String token, String host, int port,
			boolean autoReconnect, int autoReconnectDelay, IConnectFace listener) {
		if (this.selector == null) {
			return null;
		}
		Connector connector = this.connectors.get(connectorId);
		if (connector != null) {
			connector.close(true);
		}
		connector = new Connector(this, connectorId, groupId, key, token, host,	port, autoReconnect, autoReconnectDelay);
		this.connectors.put(connector.connectorId, connector);
		logger.debug("--------------->加入连线" + connector.host);

		if (listener == null) {
			connector.listener = this.listener;
		} else {
			connector.listener = listener;
		}
		// Ports 0 and 1 skip connect.
		if (port > 1) {
			connector.connect();
		}
		return connector;
	}

	public final BufferPool getBufferPool() {
		return this.bufferPool;
	}
	//Call轮询 调用
	public final boolean sendData(int connectorId, int msgId, int subId, int refCount, byte[] content) {
		Connector connector = this.connectors.get(connectorId);
		if(connector != null)
		{
			try {
				return connector.sendPacket(msgId, subId, (byte) 0, refCount, content);
            } catch (Exception e) {
				logger.debug("SendData失败");
            	return false;
            }
		}
		else
		{
			return false;
		}
	}

	/**
	 * Parses at most one frame from the front of recvBuffer. Little-endian layout: short gameId at
	 * 0, int total length at 2, int msgId at 6, then, for full frames, int subId at 10, flag byte
	 * at 14, option byte at 15, short at 16, and the body from 18. Returns true only when
	 * recvPacket holds a new frame. Incomplete data restores append mode, while a wrong gameId, an
	 * oversized length or a short frame discards the whole buffer, including any later frames.
	 */
	public final boolean readPacket(Connector connector) {//粘包拆包情况
		if (!connector.getReadReady().get()) {//重连后跳出
			return false;
		}	
		ByteBuffer buffer = connector.recvBuffer;
		if (buffer.position() < 2) {//数据不足
			connector.setReadReady(false);
			return false;
		}
		((Buffer) buffer).flip();//切换到读模式
		if (buffer.limit() < 10) {//数据包头部，数据包不全
			prepareRecvBuffer(connector);
			return false;
		}
		if (buffer.getShort() != GameData.gameId) {//判断gameId，不等于则清空重来
			((Buffer) buffer).clear();
			return false;
		}
		int packetlen = buffer.getInt();
		int retMsgId;
		if (packetlen > buffer.capacity()) {//长度超出缓冲区长度,丢失数据
			((Buffer) buffer).clear();
			connector.setReadReady(false);
			return false;
		}
		// For example, a length of 40 with only 25 bytes buffered waits for more reads.
		if (packetlen > buffer.limit()) {//长度超出剩余包长度,等待数据
			prepareRecvBuffer(connector);//拷贝数据,拼接更多字节
			logger.debug("[SessionMgr]包长度没有发完 getPacketData>> RecvBuffer");
			connector.setReadReady(false);
			return false;
		}

		retMsgId = buffer.getInt();
		// Compacting after the 10 header bytes drops exactly one heartbeat frame. Returning false
		// ends processRecv's loop, and any bytes after it are parsed on the next poll because
		// readReady stays set.
		if (retMsgId == 2) {// 心跳包
			connector.setReadReady(buffer.hasRemaining());
			buffer.compact();
			connector.lastRecvTime = System.currentTimeMillis();
			return false;
		}
		if ((retMsgId == 3) && (this.breakNotify)) {//主动断线notify
			logger.debug("-------断线前的通知!");
		}
		int headlen = 18;
		// Only msgId 3 may be shorter than 18 bytes, down to its 10 header bytes. It then gets an
		// empty body.
		if (retMsgId != 3 || packetlen < 10) {
			if (packetlen < headlen) {//包数据小于18,不合法
				((Buffer) buffer).clear();
				connector.setReadReady(false);
				logger.debug("--------这个包小于18不合法!");
				return false;
			}
		}
		DataPacket packet = connector.getRecvPacket();
		packet.msgId = retMsgId;
		// Used only when packetlen is at least 18.
		int contentlen = packetlen - headlen;
		packet.clear2();
		if (packetlen >= headlen) {
			packet.subId = buffer.getInt();
			packet.headerFlag = buffer.get();
			packet.headerOption = buffer.get();
			packet.headerExtra = buffer.getShort();
			((Buffer) buffer).position(headlen);
			// The body is unmasked in place in the backing array. Absolute indices are right
			// because parsing always starts with the current frame at index 0 after compact or
			// clear. The mask is the low byte of msgId XOR 0xff, so msgId 5 gives 0xFA.
			byte[] message = buffer.array();
			byte mask = (byte) (packet.msgId ^ 0xff);//异或解码
			for (int k = headlen; k < packetlen; k++) {
				message[k] = (byte) (message[k] ^ mask);
			}
			packet.getBuffer().put(buffer.array(), buffer.position(), contentlen);//把缓冲区数据数据拷贝到recvPacket
		} else {
			((Buffer) buffer).position(10);
		}
		packet.markReadable();
		((Buffer) buffer).position(packetlen);//第一个包之后的位置
		
		// Example: with 30 bytes buffered and a 20-byte frame, 10 bytes remain and compact moves
		// them to the front; readReady stays true, so processRecv calls again.
		connector.setReadReady(buffer.hasRemaining());
		buffer.compact();//移除已读数据
		return true;
	}


	/**
	 * Selector errors are logged and the connector pass still runs, so parsing, flushing and
	 * reconnect timers advance on every call.
	 */
	public final void poll() {
		this.selectResult = 0;
		int i = 0;

		try {
			this.selectResult = this.selector.select(1);
			if (this.selectResult > 0) {
				if (this._isOptimizedKey) {
					// flip returns the keys as an array ending at the first null; each slot is
					// nulled after use so later selects can refill the array.
					this.selectedKeyArray = this.optimizedKeySet.flip();
					while (true) {
						this.currentKey = this.selectedKeyArray[i];
						if (this.currentKey == null)
							break;
						this.selectedKeyArray[i] = null;

							try {
								// onConnected cancels the key when the connect fails, so isValid
								// is checked before reading.
								if (this.currentKey.isConnectable()) {
									try {
										((Connector) this.currentKey.attachment()).onConnected(false);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								if (this.currentKey.isValid() && this.currentKey.isReadable()) {
									ConnectorMgr.readKey(this.currentKey);
								}
							} catch (Exception e) {
								// An error on one key reconnects only that connector, and the loop
								// goes on to the next key.
								logger.error("[SessionMgr] receive内部错误");
								((Connector) this.currentKey.attachment()).reconnect();
							}

						i++;
					}
				} else {

					this.selectedKeySet = this.selector.selectedKeys();
					this.iterator = this.selectedKeySet.iterator();
					while (this.iterator.hasNext()) {
						this.currentKey = null;
						try {
							this.currentKey = this.iterator.next();
							// The selector never removes keys from its selected set, so each is
							// removed here or it would be handled again after the next select.
							this.iterator.remove();
							if (this.currentKey.isConnectable()) {
								try {
									((Connector) this.currentKey.attachment()).onConnected(false);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							if (this.currentKey.isValid() && this.currentKey.isReadable()) {
								ConnectorMgr.readKey(this.currentKey);
							}
						} catch (IOException e) {
							logger.error("[SessionMgr] receive内部错误");
							((Connector) this.currentKey.attachment()).reconnect();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(String.format("[service]acceptor select() error%s ,break out", e));
		}
		// Connectors are visited after the I/O step, so bytes read in this pass are parsed in the
		// same call.
		Iterator<Connector> iter = this.connectors.values().iterator();
		if (!this.flushEnabled) {
			while (iter.hasNext()) {
				Connector connector = iter.next();
				connector.processRecv();//主动处理接收流程
				connector.flush();
				connector.checkReconnect();
			}
		} else {
			while (iter.hasNext()) {
				Connector connector = iter.next();
				connector.processRecv();
				connector.checkReconnect();
			}
		}
	}

	/**
	 * Nulls the connector's key before cancelling it, which is how closeConnection keeps to one
	 * notification. The map entry is removed only when autoReconnect is off and the id still maps
	 * to this instance, so a replacement added under the same id survives. Exceptions are
	 * swallowed.
	 */
	public final void closeSessionKey(Connector connector) {
		try {
			SelectionKey key = connector.selectionKey;
			if (key != null) {
				logger.debug("closeSessionKey: cancel " + connector.label);
				connector.selectionKey = null;
				key.cancel();
			}

			if (!connector.autoReconnect) {
				Connector removed = this.connectors.get(connector.connectorId);
				if (removed == connector) {
					this.connectors.remove(connector.connectorId);
				}
				logger.debug("--------------->移除连接 id"
						+ connector.connectorId + connector.label + "--->"
						+ connector.host);
			}
		} catch (Exception ee) {
		}
	}

	public final boolean isActive(int connectorId) {
		Connector connector = this.connectors.get(connectorId);
		if (connector == null) {
			return false;
		}
		return connector.active;
	}

	/**
	 * Returns -1 for an unknown id.
	 */
	public final byte getType(int connectorId) {
		Connector connector = this.connectors.get(connectorId);
		if (connector == null) {
			return -1;
		}
		return connector.type;
	}

	/**
	 * poll sends no heartbeats, so this must be called on its own schedule; each connector decides
	 * from its own interval whether to send.
	 */
	public final void heartbeatAll() {
		for (Connector connector : this.connectors.values()) {
			connector.heartbeat();
		}
	}

	/**
	 * Turning off autoReconnect first makes closeSessionKey drop each entry, and notify false
	 * means no listener callback.
	 */
	public final void closeAll() {
		for (Connector connector : this.connectors.values()) {
			connector.autoReconnect = false;
			connector.closeConnection(false, false);
		}
	}

	public final void requestStop() {
		this.stopRequested = 1;
	}
}
