/*
 * Uploads form fields and PNG files to an HTTPS URL as one multipart/form-data POST on an
 * AsyncTask. doRequest passes the URL to PostTask, whose doInBackground writes one part per entry
 * of the params map. PNG parts stream the file at the path in "value"; other parts write "value"
 * as text. Upload progress is reported as a fraction of the length from getContentLength. The
 * response body goes to onFinished on success, while a non-200 status, an I/O failure or a
 * non-HTTPS URL goes to onException. Each param object needs "name", "mimetype" and "value".
 */
package de.evlalia.ostarena;

import android.os.AsyncTask;
import android.util.Log;

import de.priratra.json.JSObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public class MultipartPostRequester {

    /**
     * Each call creates a new task because an AsyncTask runs only once. Errors reach the listener
     * on the worker thread; success reaches it on the UI thread.
     */
    public void doRequest(String url, HashMap<String, JSObject> params, MultipartPostRequestListener listener, UserAgentProvider userAgent) {
        PostTask task = new PostTask( params, listener, userAgent );
        task.execute(url);
    }


    private class PostTask extends AsyncTask<String, Float, String> {

        private HashMap<String, JSObject> mPostParams;
        private MultipartPostRequestListener mListener;
        private UserAgentProvider mUserAgentProvider;

        /**
         * Fixed for the task's lifetime: eight hyphens followed by the current time in
         * milliseconds.
         */
        private String boundary = "--------"
                + System.currentTimeMillis();

        private String lineEnd = "\r\n";
        private String twoHyphens = "--";

        /**
         * Scratch state for the file-copy loop in doInBackground.
         */
        private int bytesRead, bytesAvailable, bufferSize;
        private byte[] buffer;
        /**
         * Serves both as the file read size and as the chunk length for chunked streaming.
         */
        private int maxBufferSize = 1024;

        public PostTask(HashMap<String, JSObject> postParams, MultipartPostRequestListener listener, UserAgentProvider userAgentProvider) {
            this.mListener = listener;
            this.mPostParams = postParams;
            this.mUserAgentProvider = userAgentProvider;
        }

        /**
         * Builds the header block of one part. An image/png part also gets the file's base name
         * from its "value" path, a PNG content type and binary transfer encoding. Every header
         * ends with a blank line so the body follows. Example: value "dir/b.png" yields
         * filename="b.png".
         */
        private String getContentHeader(String key) {
            JSObject postParamsDescription = this.mPostParams.get(key);
            String ret = "content-disposition: form-data; name=";
            ret += "\"" + postParamsDescription.get("name") + "\"";
            if (postParamsDescription.get("mimetype").toString().equalsIgnoreCase("image/png")) {
                String filename = new File((String) postParamsDescription.get("value")).getName();
                ret += "; filename=\"" + filename + "\"";
                ret += this.lineEnd;
                ret += "Content-Type: image/png";
                ret += this.lineEnd;
                ret += "Content-Transfer-Encoding: binary";
            }
            ret += this.lineEnd + this.lineEnd;
            return ret;
        }

        private void writeAndFlush(BufferedWriter writer, String toWrite) throws IOException {
            writer.write(toWrite);
            writer.flush();
        }

        /**
         * Mirrors the write loop in doInBackground. For each part it adds the opening boundary
         * line, the header, the file size or the value's text length, and the trailing line end;
         * it then adds the closing boundary. The multiplier is the UTF-8 size of "a", which is 1,
         * so a text value "hello" adds 5.
         */
        private long getContentLength() throws UnsupportedEncodingException {
            long sum = 0;
            Set<String> keys = this.mPostParams.keySet();
            for (String key : keys) {
                sum += (this.twoHyphens + this.boundary + this.lineEnd).length();
                sum += this.getContentHeader(key).length();
                if (((String) this.mPostParams.get(key).get("mimetype")).equalsIgnoreCase("image/png")) {
                    File f = new File((String) this.mPostParams.get(key).get("value"));
                    sum += f.length();
                } else {
                    sum += String.valueOf(this.mPostParams.get(key).get("value")).length();
                }
                sum += this.lineEnd.length();
            }
            sum += (this.twoHyphens + this.boundary + this.twoHyphens + this.lineEnd).length();
            return "a".getBytes("UTF-8").length * sum;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);
                // The cast means only https URLs are accepted; another URL fails it and goes to
                // onException.
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Connection", "Keep-Alive");
                // Streams the body in 1024-byte chunks instead of buffering it all to learn its
                // length.
                conn.setChunkedStreamingMode( this.maxBufferSize );
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary + ";" +
                        "charset=utf-8");
                conn.setRequestProperty("User-Agent", this.mUserAgentProvider.get() );

                // Progress divides bytes written by this value, so 512 written out of 2048 reports
                // 0.25.
                long contentLength = this.getContentLength();
                conn.setRequestProperty("Content-Length", contentLength + "");
                CountingOutputStream dos = new CountingOutputStream( conn.getOutputStream(), new CountingOutputStream.OnProgressListener() {
                    @Override
                    public void onProgress(long out) {
                        mListener.onProgress( (1.0f*out)/contentLength );
                    }
                });

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(dos,
                        "UTF-8"));

                for (String key : this.mPostParams.keySet()) {
                    // writeAndFlush flushes after every write. This keeps header text ahead
                    // of file bytes that are written straight to dos.
                    this.writeAndFlush(writer, this.twoHyphens + this.boundary + this.lineEnd);
                    this.writeAndFlush(writer, this.getContentHeader(key));
                    // Each read takes at most maxBufferSize bytes, sized by available(). The loop
                    // ends when a read returns 0 or -1, which also happens when available()
                    // reports 0.
                    if (((String) this.mPostParams.get(key).get("mimetype")).equalsIgnoreCase("image/png")) {
                        FileInputStream fileInputStream = new FileInputStream(new File((String) this.mPostParams.get(key).get("value")));
                        try {
                            bytesAvailable = fileInputStream.available();
                            bufferSize = Math.min(bytesAvailable, maxBufferSize);
                            buffer = new byte[bufferSize];
                            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                            while (bytesRead > 0) {
                                dos.write(buffer, 0, bytesRead);
                                writer.flush();
                                bytesAvailable = fileInputStream.available();
                                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                            }
                        } finally {
                            fileInputStream.close();
                        }
                    } else {
                        this.writeAndFlush(writer, String.valueOf(this.mPostParams.get(key).get("value")));
                    }
                    // This line end is not flushed here; the next boundary or the closing line
                    // flushes it.
                    writer.write(this.lineEnd);
                }

                // The closing boundary, with trailing hyphens, marks the end of the multipart
                // body.
                this.writeAndFlush(writer, this.twoHyphens + this.boundary + this.twoHyphens + this.lineEnd);

                dos.close();

                DataInputStream inStream;
                int responseCode = conn.getResponseCode();
                // For non-200 codes the error stream is read so the server's error body can be
                // passed on.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    inStream = new DataInputStream(conn.getInputStream());
                } else {
                    inStream = new DataInputStream(conn.getErrorStream());
                }

                BufferedReader br = new BufferedReader(new InputStreamReader(inStream));

                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }
                br.close();
                Log.e("response: ", sb.toString());
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    // The error body is the server's message, e.g. {"err":"..."}.
                    this.mListener.onException( new showableException(sb.toString()) );
                    return null;
                }

                return sb.toString();

            } catch (MalformedURLException e) {
                this.mListener.onException( e );
                return null;
            } catch (IOException e) {
                this.mListener.onException( e );
                return null;
            } catch (ClassCastException e) {
                this.mListener.onException( e );
                return null;
            }

        }

        @Override
        protected void onProgressUpdate(Float... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Runs on the UI thread. A null result means doInBackground already reported an error, so
         * onFinished is skipped.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s != null) {
                this.mListener.onFinished(s);
            }
        }
    }

    /**
     * Callbacks for one upload: onFinished gets the response text, onException any failure, and
     * onProgress the fraction of the body written.
     */
    public interface MultipartPostRequestListener {
        public void onFinished(String response);
        public void onException( Exception e );
        public void onProgress( Float nCurrent );
    }
}
