package com.wd.stub;

import com.wd.buyu.JniMgr2;
import com.wd.jni.JniMgr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Example host: drives JniMgr as the game's native code does, and no more. It connects, calls
 * MainProcess every few milliseconds as a game frame would, and between calls runs typed lines:
 * send R T S text, send0 T S text, buyu host port, bsend D M text, bsend0 D M N text,
 * closecon N, close. End of input closes and exits.
 * Run: ExampleHost dispatchHost dispatchPort userId account token
 */
public class ExampleHost {

    public static void main(String[] args) throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        AtomicBoolean ended = new AtomicBoolean(false);
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            ended.set(true);
        });
        reader.setDaemon(true);
        reader.start();

        JniMgr.loadLibrary(true, "JniMgr");
        System.out.println("Connect -> " + JniMgr.Connect(Integer.parseInt(args[2]), args[3], args[4], args[0], Integer.parseInt(args[1]), true));
        while (!(ended.get() && lines.isEmpty())) {
            JniMgr.MainProcess();
            String line = lines.poll(5, TimeUnit.MILLISECONDS);
            if (line != null && !line.trim().isEmpty()) {
                try {
                    System.out.println(line + " -> " + run(line.trim().split(" +")));
                } catch (RuntimeException e) {
                    System.out.println(line + " -> " + e);
                }
            }
        }
        System.out.println("close -> " + JniMgr.Close());
        System.exit(0);
    }

    private static boolean run(String[] w) {
        switch (w[0]) {
        case "send":
            return JniMgr.SendData(number(w[1]), number(w[2]), number(w[3]), text(w, 4));
        case "send0":
            return JniMgr.SendData0(number(w[1]), number(w[2]), text(w, 3));
        case "buyu":
            return JniMgr.ConnectBuyu(w[1], number(w[2]), true);
        case "bsend":
            return JniMgr2.SendData(number(w[1]), number(w[2]), text(w, 3));
        case "bsend0":
            return JniMgr2.SendData0(number(w[1]), number(w[2]), number(w[3]), text(w, 4));
        case "closecon":
            return JniMgr.CloseCon(number(w[1]));
        case "close":
            return JniMgr.Close();
        default:
            throw new IllegalArgumentException("unknown command " + w[0]);
        }
    }

    private static int number(String word) {
        return Integer.parseInt(word);
    }

    private static byte[] text(String[] words, int from) {
        return String.join(" ", Arrays.copyOfRange(words, from, words.length)).getBytes();
    }
}
