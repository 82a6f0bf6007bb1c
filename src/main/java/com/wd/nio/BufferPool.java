/*
 * Keeps a blocking queue of preallocated NioByteBuffer packets that all share one data size,
 * handing them out with acquire and taking them back with release. init sets the data size,
 * registers the pool in a static list that getReport walks, and creates the first buffers. It must
 * set the size before addBuffers runs, because each new buffer is allocated with the current
 * dataSize. acquire blocks while the queue is empty, so init or a release has to supply buffers
 * first.
 */
package com.wd.nio;

import com.wd.jni.logger;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

public class  BufferPool
{
	private final LinkedBlockingQueue<NioByteBuffer> freeQueue = new LinkedBlockingQueue<NioByteBuffer>();
	private static LinkedBlockingQueue<BufferPool> pools=new LinkedBlockingQueue<BufferPool>();

	private boolean initialized = false;
	private int poolSize = 0;
	private int dataSize = 0;
	private String name="";
	
	/**
	 * Shared default pool; its dataSize stays 0 until someone calls init on it.
	 */
	private static BufferPool instance = new BufferPool();
	
	private synchronized boolean addBuffers(int bufferLen)
	{
		for(int i=0;i<bufferLen;i++)
			this.freeQueue.add(new NioByteBuffer(this, this.dataSize));
		
		// poolSize counts every buffer ever created by this pool, not how many are currently free.
		this.poolSize = (this.poolSize+bufferLen);
		logger.info("******add**BufferPool***************bufferLen:"+bufferLen + " PoolSize:"+poolSize);
		return true;
	}
	
	public static BufferPool getInstance(){
		return instance;
	}
	
	public static String getReport(){
		Iterator<BufferPool> it=pools.iterator();
		StringBuilder sb=new StringBuilder();
		sb.append("=====所有BufferPool如下=====");
		while(it.hasNext()){
			BufferPool bp=it.next();
			sb.append(bp.name+" count "+bp.poolSize+" datasize "+bp.dataSize);
		}
		return sb.toString();
	}
	
	public static void print(){
		logger.info(getReport());
	}
	
	public final int getPoolSize(){
		return this.poolSize;		
	}
	
	public final synchronized boolean init(int initSize,int dataSize){
		// Logs the previous dataSize, because the assignment comes on the next line.
		logger.info("******init**BufferPool***************DataSize:"+ this.dataSize);
		this.dataSize=dataSize;
		pools.add(this);
		return addBuffers(initSize);	
	}
	
	public final boolean release(NioByteBuffer nioByteBuffer)
	{
		if(nioByteBuffer == null)
			return false;

		try{
			// contains is a linear scan; it rejects a buffer that is already queued, so the same
			// buffer can't be handed out twice.
			if(this.freeQueue.contains(nioByteBuffer))
				return false;
			
			return this.freeQueue.add(nioByteBuffer);
		}catch(Exception e){
			logger.error("freeQueue:"+this.freeQueue.size()+"->"+e.getMessage());
			return false;
		}
	}

	public final int getDataSize(){
		return this.dataSize;
	}
	
	public final NioByteBuffer acquire(){
		try {
			// take waits until a buffer is released; on interrupt the flag is restored and the
			// caller gets null.
			return this.freeQueue.take();
		} catch (InterruptedException e) {
			logger.error(e.getMessage());
			Thread.currentThread().interrupt();
			return null;
		}
	}

}
