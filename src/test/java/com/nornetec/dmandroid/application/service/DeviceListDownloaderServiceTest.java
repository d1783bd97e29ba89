/*
 * Robolectric tests of DeviceListDownloaderService that drive it through onStartCommand and read
 * its replies from a queue. setUp creates the service and its application directory, and starts a
 * HandlerThread. start() sends a Messenger on that thread with the start command, and each Bundle
 * the service sends back lands in finished. Each test then polls finished with a timeout.
 * divertDownloads points the JVM's HTTPS proxy properties at a loopback socket, and tearDown
 * clears them so no later test inherits the diversion.
 */
package com.nornetec.dmandroid.application.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;

import com.google.common.io.Files;
import com.nornetec.booga.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceListDownloaderServiceTest {

    private DeviceListDownloaderService service;
    private File appDir;
    private HandlerThread receiver;
    /**
     * Filled on the receiver thread and drained by the test thread. LinkedBlockingQueue is
     * thread-safe, so poll with a timeout can wait for a report that arrives on the other thread.
     */
    private final BlockingQueue<Bundle> finished = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        service = Robolectric.buildService(DeviceListDownloaderService.class).create().get();
        appDir = FileUtils.getApplicationDirectory(service);
        appDir.mkdirs();
        // Gives the reply Handler a Looper of its own, apart from the thread that blocks in
        // finished.poll.
        receiver = new HandlerThread("finished");
        receiver.start();
    }

    @After
    public void tearDown() {
        receiver.quit();
        // Both properties are JVM-wide, so a test that diverted downloads would otherwise divert
        // every later test in the same run.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /**
     * Sends the service's downloads to a local port instead of the list's server: each connection
     * reaches the returned socket, which answers none of them.
     */
    private static ServerSocket divertDownloads() throws IOException {
        // Port 0 takes any free port and backlog 50 allows queued connections. Binding to the
        // loopback address keeps the socket off the network.
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        return proxy;
    }

    private void start() {
        // Only the message's data Bundle is kept, since the tests read just its keys, such as
        // newImages.
        Messenger messenger = new Messenger(new Handler(receiver.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                finished.add(msg.getData());
            }
        });
        Intent intent = new Intent(service, DeviceListDownloaderService.class)
                .putExtra("command", DeviceListDownloaderService.START_COMMAND).putExtra("MESSENGER", messenger);
        // Flags 0 and start id 1 are passed as the platform would for a first startService call.
        service.onStartCommand(intent, 0, 1);
    }

    /** A download that failed keeps the list on disk; its image, already in the images folder, is not fetched again. */
    @Test
    public void imageAlreadyInTheImagesFolderIsNotDownloadedAgain() throws Exception {
        // The port is closed at once, so nothing listens on the proxy port and the download is
        // expected to fail quickly rather than hang.
        divertDownloads().close();
        // The saved list names one image, devices/n1.png. Its file n1.png is written under images/
        // below, so the report is expected to count 0 new images.
        Files.write("{\"report\":{\"data\":{\"devices\":[{\"name\":\"N1\",\"imageUrl\":\"devices/n1.png\"}]}}}",
                new File(appDir, "devicelist3.json"), StandardCharsets.UTF_8);
        File image = new File(appDir, "images/n1.png");
        image.getParentFile().mkdirs();
        Files.write(new byte[] {1}, image);

        start();

        Bundle done = finished.poll(30, TimeUnit.SECONDS);
        assertNotNull(done);
        assertEquals(0, done.getInt("newImages"));
    }

    /** A start while a download runs starts no second one: one download, one report. */
    @Test
    public void startWhileDownloadingStartsNoSecondDownload() throws Exception {
        // The proxy accepts connections but never answers, so the first download stays blocked on
        // its connection until first.close() releases it.
        try (ServerSocket proxy = divertDownloads()) {
            proxy.setSoTimeout(30000);
            start();
            Socket first = proxy.accept();

            start();
            // Within this one second, any second connection fails the test. The timeout is the
            // passing path.
            proxy.setSoTimeout(1000);
            try {
                proxy.accept().close();
                fail("second download started");
            } catch (SocketTimeoutException expected) {
                // only the first download is connected
            }
            // Closing the held connection lets the first download end and send its single report.
            first.close();
        }

        // Exactly one report is expected: one within 30 seconds and none in the second after it.
        assertNotNull(finished.poll(30, TimeUnit.SECONDS));
        assertNull(finished.poll(1, TimeUnit.SECONDS));
    }
}
