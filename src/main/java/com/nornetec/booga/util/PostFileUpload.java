/*
 * Builds a single-part multipart body by hand on the connection's output stream: the part header,
 * the file's raw bytes and the closing boundary. It then judges the response status. Each call
 * opens its own connection and disconnects it in finally, even when writing or the status check
 * throws.
 */
package com.nornetec.booga.util;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads one file with an HTTP POST as a multipart/form-data part named "file".
 */
public class PostFileUpload {

    private static final Logger logger = LoggerFactory.getLogger(PostFileUpload.class);

    private static final String BOUNDARY = "----PostFileUploadBoundary";

    private final File file;
    private final URI uri;

    public PostFileUpload(File file, URI uri) {
        this.file = file;
        this.uri = uri;
    }

    /**
     * Throws IOException when the file cannot be read or sent, or the receiver answers with other
     * than a 2xx status.
     */
    public void upload() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
                out.writeBytes("--" + BOUNDARY + "\r\n");
                out.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n");
                out.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
                Files.copy(file.toPath(), out);
                // The leading CRLF ends the file bytes; the trailing dashes mark the last part.
                out.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
            }
            // Reading the status sends the request if needed and waits for the answer.
            int status = connection.getResponseCode();
            logger.info("uploaded {} to {}, status {}", file, uri, status);
            // Integer division keeps only the status class: 201 passes as 2, while 302 fails as 3.
            if (status / 100 != 2) {
                throw new IOException("upload of " + file + " to " + uri + " failed with status " + status);
            }
        } finally {
            connection.disconnect();
        }
    }
}
