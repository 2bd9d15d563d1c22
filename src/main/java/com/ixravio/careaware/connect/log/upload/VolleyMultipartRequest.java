/*
 * Builds a multipart/form-data POST body around a zip file's bytes for a Volley-based request. The
 * constructor keeps its own copy of the bytes along with the file, whose name becomes the part's
 * filename. getBody then writes one text part per entry of getParams, one file part from
 * getByteData, and the closing delimiter, all using the BOUNDARY that getBodyContentType also
 * announces. The server's NetworkResponse is handed back to listeners unchanged.
 */
package com.ixravio.careaware.connect.log.upload;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.ixravio.careaware.connect.common.activities.LogUploadActivity;
import com.ixravio.careaware.connect.utils.MapUtils;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class extends from {@link com.ixravio.ion.request.CernRequest} to provide the
 * functionality for doing a multipart post request for a file upload.
 */
public class VolleyMultipartRequest extends CernRequest<NetworkResponse> {
    private static final String TAG = VolleyMultipartRequest.class.getSimpleName();

    private static final int MAX_BUFFER_SIZE = 1024 * 1024;
    private static final String TWO_HYPHENS = "--";
    private static final String LINE_END = "\r\n";
    /**
     * Fixed once when the class loads, so every request in the process shares it; the header from
     * getBodyContentType and each delimiter written by getBody must use this same value.
     */
    private static final String BOUNDARY = "apiclient-" + System.currentTimeMillis();

    private final transient File outputZipFile;
    private final transient byte[] bytesToSend;

    public VolleyMultipartRequest(int method,
                                  String requestUrl,
                                  File outputZipFile,
                                  byte[] requestBody,
                                  Response.Listener<CernResponse<NetworkResponse>> listener,
                                  Response.ErrorListener errorListener,
                                  Context context) {

        super(method, requestUrl, listener, errorListener, requestBody, context);
        this.outputZipFile = outputZipFile;
        // Cloned so later changes to the caller's array don't alter what getByteData sends.
        this.bytesToSend = requestBody.clone();
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + BOUNDARY;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        // Parts follow the map's iteration order, which ConcurrentHashMap does not fix, so text
        // fields may appear in any order. For example, the deviceId part is written as
        // --apiclient-<millis>, a Content-Disposition line naming deviceId, a blank line, then the
        // value, each ended by CRLF.
        try {
            Map<String, String> textParts = getParams();
            if (!MapUtils.isNullOrEmpty(textParts)) {
                textParse(dos, textParts, getParamsEncoding());
            }
            Map<String, DataPart> dataParts = getByteData();
            if (!MapUtils.isNullOrEmpty(dataParts)) {
                dataParse(dos, dataParts);
            }
            // The last delimiter carries two trailing hyphens, which marks the end of the
            // multipart body.
            dos.writeBytes(TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + LINE_END);

            return bos.toByteArray();
        } catch (IOException ioException) {
            Log.e(TAG, "An error occurred attempting to generate the body.", ioException);
            // On any write failure, including one rethrown by textParse, an empty body is returned
            // rather than a partial one.
            return new byte[0];
        }
    }

    private Map<String, DataPart> getByteData() {
        Map<String, DataPart> dataByteArrayHolder = new ConcurrentHashMap<>();
        // The part name is always "file" and its filename is the zip file's own name.
        dataByteArrayHolder.put("file", new DataPart(outputZipFile.getName(), bytesToSend));
        return dataByteArrayHolder;
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = new ConcurrentHashMap<>();
        params.put("deviceId", LogUploadActivity.Companion.provideUploadLogsInfo().getDeviceId());
        params.put("vendor", Build.MANUFACTURER);
        params.put("model", Build.MODEL);
        return params;
    }

    private void textParse(DataOutputStream dataOutputStream, Map<String, String> params, String
            encoding) throws IOException {
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                buildTextPart(dataOutputStream, entry.getKey(), entry.getValue());
            }
        } catch (Exception exception) {
            throw new IOException("Encoding not supported: " + encoding, exception);
        }
    }

    private void dataParse(DataOutputStream dataOutputStream, Map<String,
            DataPart> data) throws IOException {
        for (Map.Entry<String, DataPart> entry : data.entrySet()) {
            buildDataPart(dataOutputStream, entry.getValue(), entry.getKey());
        }
    }

    private void buildTextPart(DataOutputStream dataOutputStream, String parameterName,
                               String parameterValue) throws IOException {
        // writeBytes keeps only the low eight bits of each char of the names and values written
        // here.
        dataOutputStream.writeBytes(TWO_HYPHENS + BOUNDARY + LINE_END);
        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" +
                parameterName + "\"" + LINE_END);
        dataOutputStream.writeBytes(LINE_END);
        dataOutputStream.writeBytes(parameterValue + LINE_END);
    }

    private void buildDataPart(DataOutputStream dataOutputStream, DataPart dataFile,
                               String inputName) throws IOException {
        dataOutputStream.writeBytes(TWO_HYPHENS + BOUNDARY + LINE_END);
        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" +
                inputName + "\"; filename=\"" + dataFile.getFileName() + "\"" + LINE_END);
        dataOutputStream.writeBytes(LINE_END);

        ByteArrayInputStream fileInputStream = new ByteArrayInputStream(dataFile.getContent());
        // Content is copied in chunks of at most MAX_BUFFER_SIZE (1 MiB). For 2.5 MiB of content
        // the loop writes 1 MiB, 1 MiB, then 0.5 MiB; the buffer stays 1 MiB long, and each pass
        // writes only its first bytesAvailable bytes. Empty content writes nothing between the
        // part headers and the trailing CRLF.
        int bytesAvailable = Math.min(fileInputStream.available(), MAX_BUFFER_SIZE);

        byte[] buffer = new byte[bytesAvailable];
        int bytesRead = fileInputStream.read(buffer, 0, bytesAvailable);

        while (bytesRead > 0) {
            dataOutputStream.write(buffer, 0, bytesAvailable);
            bytesAvailable = Math.min(fileInputStream.available(), MAX_BUFFER_SIZE);
            bytesRead = fileInputStream.read(buffer, 0, bytesAvailable);
        }

        // Each part must end with CRLF before the next delimiter begins.
        dataOutputStream.writeBytes(LINE_END);
    }

    @Override
    protected NetworkResponse parseResponseBody(NetworkResponse response) {
        return response;
    }


    /**
     * This class defines an byte-array of data.
     */
    protected static class DataPart {
        private final String fileName;
        private final byte[] content;

        public DataPart(String name, byte[] fileContent) {
            this.fileName = name;
            // The array is copied both here and in getContent, so a DataPart's bytes can't be
            // changed from outside.
            this.content = fileContent.clone();
        }

        /**
         * Defensive copy
         * @return A copy of this {@link DataPart} content array. NonNull.
         */
        @NonNull
        protected byte[] getContent() {
            return content.clone();
        }

        protected String getFileName() {
            return fileName;
        }
    }
}
