/*
 * Collects process-wide diagnostics in static state: a text log of memory entries with a running
 * byte total, and the largest input and output sizes seen, each with the command that produced it.
 * The two getters format these into report strings.
 */
package com.wd;

import java.util.concurrent.atomic.AtomicLong;

public class SystemWatcher{

    private final static StringBuilder memoryLog = new StringBuilder("---------内存开销如下---------\r\n"); 
    private final static AtomicLong totalBytes = new AtomicLong(0);
    public final static void addMemoryReport(int bytes, String desc) {
        // Each call appends one "desc->bytes" line, and the running total is kept alongside it in
        // an AtomicLong.
        memoryLog.append(desc + "->" + bytes + "\r\n");
        totalBytes.addAndGet(bytes);
    }
    
    public final static String getMemoryReport() {
        String report = memoryLog.toString()
        + "------[SystemWatcher]----当前总内存:" + (totalBytes.get() * 9.54e-7);
        return report;
    }
    
    
    
    private static int maxInputSize = 0;
    private static int maxInputCmd = 0;
    private static int maxOutputSize = 0;
    private static int maxOutputCmd = 0;
    
    public final static void updateInputSize(int size, int cmd) {
        // Strictly greater, so on a tie the first command that reached that size is kept.
        if (size > maxInputSize) {
            maxInputSize = size;
            maxInputCmd = cmd;
        }
    }
    
    public final static void updateOutputSize(int size, int cmd) {
        if (size > maxOutputSize) {
            maxOutputSize = size;
            maxOutputCmd = cmd;
        }
    }
    
    public final static String getMaxSizeCmd() {
        String report = "[SystemWatcher]----------接收最长:" + maxInputSize + " cmd " + maxInputCmd + "--发送最长:" + maxOutputSize + " cmd " + maxOutputCmd;
        return report;
    }
    
}
