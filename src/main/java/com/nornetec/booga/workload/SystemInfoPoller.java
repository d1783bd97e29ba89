/*
 * Polls device system information on a single daemon background thread and passes each snapshot to
 * the workload event service as JSON. startHardwareBroadcast creates the executor and schedules
 * polling with a fixed delay, and the first poll lazily creates and resumes the system info
 * service. pause stops both the service and the executor. resume restarts them only if a poll has
 * already created the service. The polling interval is static, shared by all instances and read
 * when polling is scheduled.
 */
package com.nornetec.booga.workload;

import android.content.Context;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nornetec.arielle.model.systeminfo.CpuData;
import com.nornetec.arielle.model.systeminfo.SystemInfo;
import com.nornetec.booga.services.IWorkloadEventService;
import com.nornetec.booga.services.SystemInfoService;
import com.nornetec.booga.services.impl.SystemInfoServiceImpl;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemInfoPoller {

    private static final Logger logger = LoggerFactory.getLogger(SystemInfoPoller.class);
    public static final int POLLING_DELAY_DEFAULT = 1000;
    public static final int POLLING_DELAY_BATTERY = 5000;
    /**
     * Changes apply only at the next startHardwareBroadcast, because the delay is fixed when the
     * task is scheduled.
     */
    private static int pollingInterval = POLLING_DELAY_DEFAULT;

    private final Context context;
    private final IWorkloadEventService workloadEventService;
    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Assigned on the polling thread and read by pause and resume on other threads; volatile makes
     * the assignment visible to those readers.
     */
    private volatile SystemInfoService systemInfoService;

    /**
     * Incremented on the polling thread for each snapshot sent and used only in log messages.
     */
    private int broadcastCounter;

    private ScheduledThreadPoolExecutor hwPollingExecutor;

    private final Runnable pollingOperation = new Runnable() {

        @Override
        public void run() {
            sendHardwareBroadcast();
        }
    };

    private final ThreadFactory threadFactory = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "hw-polling-thread");
            thread.setDaemon(true);
            return thread;
        }
    };

    public SystemInfoPoller(Context context, IWorkloadEventService workloadEventService) {
        this.context = context;
        this.workloadEventService = workloadEventService;
    }

    /**
     * A second call while polling is active only logs. The first poll runs at once, with a delay
     * of 0, and each later poll starts one interval after the previous one has finished.
     */
    public void startHardwareBroadcast() {
        if (hwPollingExecutor == null) {
            hwPollingExecutor = new ScheduledThreadPoolExecutor(1, threadFactory);
            hwPollingExecutor.scheduleWithFixedDelay(pollingOperation, 0L, getPollingInterval(), TimeUnit.MILLISECONDS);
        } else {
            logger.info("hardware broadcast already started");
        }
    }

    /**
     * Catches every Throwable, since an exception escaping a scheduleWithFixedDelay task would
     * cancel all of its later runs.
     */
    private void sendHardwareBroadcast() {
        try {
            createSystemInfoService();
            sendHardwareBroadcast(systemInfoService.refresh());
        } catch(Throwable t) {
            logger.error("Sending system info broadcast failed", t);
        }
    }

    private void createSystemInfoService() {
        if (systemInfoService == null) {
            logger.info("Creating system info service");
            systemInfoService = new SystemInfoServiceImpl(context);
            systemInfoService.resume();
        }
    }

    /**
     * Logs each CPU's core frequencies at debug level, then serializes the whole snapshot with
     * Jackson. The counter goes up even when no event service was given.
     */
    protected void sendHardwareBroadcast(SystemInfo info) throws JsonProcessingException {
        logger.info("Sending system info broadcast {}, battery: {}", broadcastCounter, info.getBattery());

        int cpuIndex = 1;
        for(CpuData data : info.getCpus()) {
        	logger.debug("cpu #" + cpuIndex + " corefrequencies:");
            String freqString = "";
            for(int freq : data.getCoreFrequenciesHz()) {
                freqString += freq + " ";
            }
            logger.debug(freqString);
            logger.debug("avg of corefrequencies: " + data.getAvgOfCoreFrequenciesMhz());
            cpuIndex++;
        }
        broadcastCounter++;

        if(workloadEventService != null) {
            String json = mapper.writeValueAsString(info);
            workloadEventService.receiveSystemInfoEvent(json);
        }
    }

    /**
     * Shutting down and clearing the executor lets startHardwareBroadcast build a new one later;
     * shutdown lets a poll in progress finish but runs no further ones.
     */
    public void pause() {
        logger.info("Stopping. Broadcasts sent:{}", broadcastCounter);

        if (systemInfoService != null) {
            systemInfoService.pause();
        }

        if (hwPollingExecutor != null) {
            hwPollingExecutor.shutdown();
            logger.info("Executor shutdown");
            hwPollingExecutor = null;
        }
    }

    /**
     * If no poll has run yet the service is still null and this does nothing, so polling has to
     * begin with startHardwareBroadcast.
     */
    public void resume() {
        logger.info("Resuming. Broadcasts sent:{}", broadcastCounter);
        if (systemInfoService != null) {
            systemInfoService.resume();
            startHardwareBroadcast();
        }
    }

    public static synchronized void setPollingInterval(int interval) {
        pollingInterval = interval;
    }

    public static synchronized int getPollingInterval() {
        return pollingInterval;
    }
}
