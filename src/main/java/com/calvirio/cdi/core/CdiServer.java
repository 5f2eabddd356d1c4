package com.calvirio.cdi.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The sender threads: they take the batches that IntegrateTask queued and send them.
 */
public class CdiServer {
    /**
     * Sender threads only log a failed batch and go on to the next one, so one bad batch never
     * stops sending.
     */
    private static final Logger log = LogManager.getLogger(CdiServer.class);

    /**
     * Sender threads call contains on this list while start replaces its entries, so it must be
     * safe to read during a write.
     */
    private final List<Thread> senders = new CopyOnWriteArrayList<>();
    private final IntegrateTask integrateTask;
    private volatile boolean running;

    public CdiServer(int senderWorkerNum, IntegrateTask integrateTask) {
        this.integrateTask = integrateTask;
        // There is always at least one sender, even when senderWorkerNum is zero or negative.
        for (int i = 0; i < Math.max(senderWorkerNum, 1); i++) {
            senders.add(new Thread(this::send, "cdiSender-" + i));
        }
    }

    public void start() {
        running = true;
        // a thread starts once: the threads of an earlier start are replaced, and end when they see it
        senders.replaceAll(sender -> sender.getState() == Thread.State.NEW ? sender : new Thread(this::send, sender.getName()));
        senders.forEach(Thread::start);
        log.info("CDI server started with {} sender threads", senders.size());
    }

    /**
     * Ends the sender threads once each has sent what it holds; what is still queued waits for the next start.
     */
    public void stop() {
        running = false;
        log.info("CDI server stopped");
    }

    public boolean isRunning() {
        return running;
    }

    private void send() {
        // A thread replaced by a later start is no longer in the list, so it ends even though
        // running is true again.
        while (running && senders.contains(Thread.currentThread())) {
            try {
                integrateTask.sendNext();
            } catch (InterruptedException e) {
                // The interrupt flag is set again before the thread ends, so the interrupt is not
                // lost.
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                log.error("Send batch failed : {}", e.getMessage(), e);
            }
        }
    }
}
