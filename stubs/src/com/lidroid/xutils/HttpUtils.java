// Stand-in for xUtils 2's com.lidroid.xutils.HttpUtils: a small HTTP client on HttpURLConnection.
// send: query-string parameters go on the URL, body parameters as a form, or as multipart when a
// file is among them; download: writes the response to the target file (resuming when asked).
// The work runs on its own thread; every callback reaches the caller on the main looper.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class HttpUtils {

    private static final int TIMEOUT = 15000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns nothing in this stub, while xUtils returns an HttpHandler that can cancel the
     * request.
     */
    public <T> void send(HttpRequest.HttpMethod method, String url, RequestCallBack<T> callBack) {
        send(method, url, null, callBack);
    }

    public <T> void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
                         final RequestCallBack<T> callBack) {
        run(new Task<T>(callBack) {
            @SuppressWarnings("unchecked")
            @Override
            T execute() throws Exception {
                String fullUrl = url;
                if (params != null && !params.getQueryStringParams().isEmpty()) {
                    StringBuilder sb = new StringBuilder(url);
                    char last = url.charAt(url.length() - 1);
                    if (url.indexOf('?') < 0) {
                        sb.append('?');
                    } else if (last != '?' && last != '&') {
                        sb.append('&');
                    }
                    encode(sb, params.getQueryStringParams());
                    fullUrl = sb.toString();
                }
                HttpURLConnection conn = open(fullUrl, method.name());
                try {
                    if (method == HttpRequest.HttpMethod.POST && params != null && !params.getBodyParams().isEmpty()) {
                        writeBody(conn, params.getBodyParams());
                    }
                    check(conn);
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try {
                        copy(in, bytes, -1, 0, false, false);
                    } finally {
                        in.close();
                    }
                    return (T) new String(bytes.toByteArray(), "UTF-8");
                } finally {
                    conn.disconnect();
                }
            }
        });
    }

    /**
     * autoRename is ignored in this stub, while xUtils uses it to name the file from the
     * response's Content-Disposition header; also returns nothing, where xUtils returns an
     * HttpHandler.
     */
    public void download(final String url, final String target, final boolean autoResume, boolean autoRename,
                         RequestCallBack<File> callBack) {
        run(new Task<File>(callBack) {
            @Override
            File execute() throws Exception {
                File file = new File(target);
                if (file.getParentFile() != null) {
                    file.getParentFile().mkdirs();
                }
                long existing = autoResume && file.exists() ? file.length() : 0;
                HttpURLConnection conn = open(url, "GET");
                try {
                    if (existing > 0) {
                        conn.setRequestProperty("Range", "bytes=" + existing + "-");
                        if (conn.getResponseCode() == 416) {
                            return file; // already complete
                        }
                    }
                    check(conn);
                    boolean append = conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
                    long current = append ? existing : 0;
                    long length = conn.getContentLength();
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(file, append);
                    try {
                        copy(in, out, length < 0 ? -1 : current + length, current, false, true);
                    } finally {
                        out.close();
                        in.close();
                    }
                    return file;
                } finally {
                    conn.disconnect();
                }
            }
        });
    }

    private <T> void run(final Task<T> task) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                task.callBack.onStart();
            }
        });
        // Each request gets a new thread in this stub, while xUtils runs requests on a shared
        // thread pool.
        new Thread(task).start();
    }

    private static HttpURLConnection open(String url, String method) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        return conn;
    }

    private static void check(HttpURLConnection conn) throws Exception {
        int code = conn.getResponseCode();
        if (code >= 300) {
            throw new HttpException(code, conn.getResponseMessage());
        }
    }

    private static void encode(StringBuilder sb, List<RequestParams.Param> params) throws Exception {
        for (int i = 0; i < params.size(); i++) {
            RequestParams.Param p = params.get(i);
            if (i > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(p.name, "UTF-8"));
            if (p.value != null) {
                sb.append('=').append(URLEncoder.encode((String) p.value, "UTF-8"));
            }
        }
    }

    private abstract class Task<T> implements Runnable {
        final RequestCallBack<T> callBack;
        private long lastLoading;

        Task(RequestCallBack<T> callBack) {
            this.callBack = callBack;
        }

        abstract T execute() throws Exception;

        @Override
        public void run() {
            try {
                final T result = execute();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onSuccess(new ResponseInfo<T>(result));
                    }
                });
            } catch (Exception e) {
                final HttpException error = e instanceof HttpException ? (HttpException) e : new HttpException(e);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onFailure(error, error.getMessage());
                    }
                });
            }
        }

        /** Form body, or multipart when a file is among the parameters; upload progress as it goes. */
        void writeBody(HttpURLConnection conn, List<RequestParams.Param> body) throws Exception {
            boolean multipart = false;
            for (RequestParams.Param p : body) {
                multipart |= p.value instanceof File;
            }
            List<Object> parts = new ArrayList<Object>(); // byte[] or File
            String contentType;
            if (!multipart) {
                StringBuilder sb = new StringBuilder();
                encode(sb, body);
                parts.add(sb.toString().getBytes("UTF-8"));
                contentType = "application/x-www-form-urlencoded; charset=UTF-8";
            } else {
                String boundary = "----xutils" + System.currentTimeMillis();
                for (RequestParams.Param p : body) {
                    StringBuilder h = new StringBuilder("--").append(boundary).append("\r\n")
                            .append("Content-Disposition: form-data; name=\"").append(p.name).append('"');
                    if (p.value instanceof File) {
                        File f = (File) p.value;
                        String type = p.contentType != null ? p.contentType : URLConnection.guessContentTypeFromName(f.getName());
                        h.append("; filename=\"").append(f.getName()).append("\"\r\nContent-Type: ")
                                .append(type != null ? type : "application/octet-stream").append("\r\n\r\n");
                        parts.add(h.toString().getBytes("UTF-8"));
                        parts.add(f);
                        parts.add("\r\n".getBytes("UTF-8"));
                    } else {
                        h.append("\r\n\r\n").append(p.value == null ? "" : (String) p.value).append("\r\n");
                        parts.add(h.toString().getBytes("UTF-8"));
                    }
                }
                parts.add(("--" + boundary + "--\r\n").getBytes("UTF-8"));
                contentType = "multipart/form-data; boundary=" + boundary;
            }
            long total = 0;
            for (Object part : parts) {
                total += part instanceof File ? ((File) part).length() : ((byte[]) part).length;
            }
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            conn.setFixedLengthStreamingMode(total);
            OutputStream out = conn.getOutputStream();
            try {
                long current = 0;
                for (Object part : parts) {
                    InputStream in = part instanceof File ? new FileInputStream((File) part)
                            : new ByteArrayInputStream((byte[]) part);
                    try {
                        current = copy(in, out, total, current, true, true);
                    } finally {
                        in.close();
                    }
                }
            } finally {
                out.close();
            }
        }

        long copy(InputStream in, OutputStream out, final long total, long current, final boolean isUploading,
                  boolean report) throws Exception {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                current += n;
                long now = System.currentTimeMillis();
                if (report && (now - lastLoading >= 100 || current == total)) {
                    lastLoading = now;
                    final long done = current;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onLoading(total, done, isUploading);
                        }
                    });
                }
            }
            return current;
        }
    }
}
