/*
 * Checks SystemWatcher's static reports: memory entries print as name->bytes lines with a total,
 * and the largest input and output sizes are kept with their command ids.
 */
package com.wd;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SystemWatcherTest {

    @Test
    public void reportsMemoryAndLargestCommands() {
        SystemWatcher.addMemoryReport(600000, "recv");
        SystemWatcher.addMemoryReport(400000, "send");
        String memory = SystemWatcher.getMemoryReport();
        assertTrue(memory, memory.contains("recv->600000\r\nsend->400000\r\n"));
        assertTrue(memory, memory.contains("当前总内存:0.954"));

        SystemWatcher.updateInputSize(10, 3);
        // An input of equal size 10 does not replace cmd 3, so ties keep the first one seen.
        SystemWatcher.updateInputSize(10, 4);
        SystemWatcher.updateInputSize(5, 6);
        SystemWatcher.updateOutputSize(20, 8);
        assertTrue(SystemWatcher.getMaxSizeCmd().endsWith("接收最长:10 cmd 3--发送最长:20 cmd 8"));
    }
}
