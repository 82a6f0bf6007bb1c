/*
 * A DataPacket with msgId 0 that remembers the BufferPool that created it, so its holder can
 * return it to that pool through release.
 */
package com.wd.nio;

public class NioByteBuffer  extends DataPacket{
	private BufferPool pool;
	
	/**
	 * @param pool 所属BufferPool
	 * @param packetSize 数据包大小
	 */
	public NioByteBuffer(BufferPool pool,int packetSize) {
		super(0,packetSize);
		this.pool = pool;
		// Checked after super has already allocated the buffer; a null pool still aborts
		// construction.
		if(this.pool==null)
			throw new IllegalArgumentException("must not null");
	}
	/**
	 * 释放使用完成的NioByteBuffer，其对应的ByteBuffer将返会所属的BufferPool.
	 */
	public final boolean release(){
		return this.pool.release(this);
	}
}
