/*
 * Runs one HTTP transfer per instance with OkHttp on a background thread. start() calls
 * download(), which sends a GET, or a POST when body is set; startUpload() calls uploadFile(),
 * which posts a file with the headers from setHeader(). Download progress comes from
 * ProgressResponseBody, which an interceptor wraps around each response body, while upload
 * progress comes from the RequestBody built by fileBody(). Results and errors reach the
 * TransferListener through handler when one was created on a looper thread, and otherwise directly
 * on the worker thread. Every request is tagged "tag", and cancel() passes the client kept in
 * httpClient by the latest transfer to cancelByTag.
 */
package app.util2;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tortefen.mykara.R;

import app.util.CountingThread;

import v9.AppConfig;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import org.apache.http.NameValuePair;
import org.apache.http.util.ByteArrayBuffer;


public class HttpTransfer
{

    /**
     * Shared by all instances and filled once, from the internet_offline string, by the
     * three-argument constructor.
     */
    static String offlineMessage;
    Context context;
    TransferListener callback;
    String body;
    String contentType;
    String url;
    List<NameValuePair> params;
    OkHttpClient httpClient;
    /**
     * Stays null when the constructor runs on a thread without a Looper, because new Handler()
     * throws there. Every callback path then calls the listener directly on the worker thread.
     */
    Handler handler=null;
    boolean cancelled=false;
    ByteArrayBuffer buffer= new ByteArrayBuffer(50);
    public Object userData;
    int bytesDone=0;
    int bytesTotal=0;
    boolean started=false;
    public int retryCount=0;
    public boolean quiet=false;
    public ChunkCallback listener;
    public Object extraData;
    int chunkCount=0;
    boolean paused=false;
    int state=0;
    int timeout=0;
    boolean finished=false;


    /**
     * onProgress receives byte counts cast to int. The total is the response's content length,
     * which is -1 when the server sends none.
     */
    public interface TransferListener
    {
        void onProgress(HttpTransfer inst, int done, int total);
        void onSuccess(HttpTransfer inst, HttpResponse response);
        void onError(HttpTransfer inst, String message);
    }

    /**
     * Gets the sink buffer that the response read has just filled, with the running byte count and
     * the content length. It is called on the worker thread, right after onProgress.
     */
    public interface ChunkCallback
    {
    	void onChunk(HttpTransfer inst, Buffer chunk, int received, int length);
    }

    interface ProgressListener
    {
    	void onProgress(long bytesRead, long contentLength, Buffer chunk, boolean done);
    }

    /**
     * Passes the media type and length through to the wrapped body, and counts bytes as they are
     * read from source().
     */
    private static class ProgressResponseBody extends ResponseBody
    {
        private final ResponseBody delegate;
        private final ProgressListener listener;
        private BufferedSource bufferedSource;

        ProgressResponseBody(ResponseBody delegate, ProgressListener listener)
        {
            this.delegate = delegate;
            this.listener = listener;
        }

        @Override
        public MediaType contentType()
        {
            return delegate.contentType();
        }

        @Override
        public long contentLength()
        {
            return delegate.contentLength();
        }

        @Override
        public BufferedSource source()
        {
            // The wrapped source is built once and cached, so every caller shares one read
            // position and one running total. Building a new one per call would restart the count
            // at zero.
            if (bufferedSource == null)
            {
                bufferedSource = Okio.buffer(wrapSource(delegate.source()));
            }
            return bufferedSource;
        }

        private Source wrapSource(Source source)
        {
            return new ForwardingSource(source)
            {
                long totalRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException
                {
                    long bytesRead = super.read(sink, byteCount);
                    // read() returns the number of bytes read, or -1 if this source is exhausted.
                    totalRead += bytesRead != -1 ? bytesRead : 0;
                    // sink is the caller's buffer and may also hold earlier bytes that have not
                    // been consumed. done is true only on the read that returns -1. For example, a
                    // 3000-byte body read as 2048, then 952, then -1 reports 2048, then 3000, then
                    // 3000 with done set.
                    listener.onProgress(totalRead, delegate.contentLength(), sink, bytesRead == -1);
                    return bytesRead;
                }
            };
        }
    }

    /**
     * Queued calls are cancelled before running ones. A call matches only when its request tag
     * equals the given string, so tag must be non-null. A null client throws here, and cancel()
     * catches that.
     */
    public static void cancelByTag(OkHttpClient client, String tag)
    {
        for(Call info: client.dispatcher().queuedCalls())
        {
            if(tag.equals(info.request().tag())) info.cancel();
        }

        for(Call info: client.dispatcher().runningCalls())
        {
            if(tag.equals(info.request().tag())) info.cancel();
        }
    }

    /**
     * Streams the file in reads of up to 2048 bytes and reports progress after each write.
     * Exceptions while reading are printed and rethrown as IOException.
     */
    public static RequestBody fileBody(final MediaType contentType, final File file, final ProgressListener listener)
    {
        return new RequestBody()
        {
            @Override
            public MediaType contentType()
            {
                return contentType;
            }

            @Override
            public long contentLength()
            {
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException
            {
                Source source = null;
                try
                {
                    source = Okio.source(file);

                    Buffer buf = new Buffer();
                    Long remaining = contentLength();
                    // Despite its name, this holds the file length and is the total in every
                    // progress report. A 5000-byte file is written as 2048, 2048 and 904 bytes,
                    // giving 2048/5000, 4096/5000 and 5000/5000, with done true only on the last
                    // report.
                    int totalRead = (int) contentLength();
                    int total = 0;
                    for (long readCount; (readCount = source.read(buf,
                            2048)) != -1; ) {

                        sink.write(buf, readCount);
                        long max = contentLength();
                        // remaining feeds only the log line below.
                        remaining -= readCount;
                        Log.d("xHttpDownloader","source size: " + max + " remaining bytes: " + remaining);

                        total += readCount;
                        listener.onProgress(total, totalRead, null, total == totalRead);
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    throw new IOException(e);
                }
                finally
                {
                    // Closing in finally releases the file even when a read or write fails.
                    if(source != null) source.close();
                }


            }
        };
    }

    /**
     * Leaves handler null when called on a thread without a Looper. Unlike the other constructor,
     * it does not load offlineMessage.
     */
    public HttpTransfer(Context context, String url, List<NameValuePair> params, TransferListener listener)
    {
        this.context = context;
        callback = listener;
        this.url = url;
        this.params = params;
        state=0;
        try
        {
            handler= new Handler();
        }
        catch(Throwable err)
        {

        }

    }

    /**
     * Blocks on the network, so it must run off the main thread; start() calls it on a new thread.
     * The request is built outside the try, so a url OkHttp cannot parse throws out of this method
     * and into start()'s catch.
     */
    public void download()
    {
        Request request = null;
         if(body!= null && body.length()>0)
        {

            // The content type of the POST body comes from setFile().
            RequestBody requestBody = RequestBody.create(MediaType.parse(contentType), body);

            Request.Builder requestBuilder = new Request.Builder()
                    .url(url)

                    .post(requestBody).tag("tag");
            request = requestBuilder.build();
        }
        else
        {
        	request = new Request.Builder().url(url).tag("tag").build();
        }


        final ProgressListener progListener= new ProgressListener()
        {
			@Override
			public void onProgress(long bytesRead, long contentLength, Buffer chunk, boolean done)
			{
				// Runs on the worker thread for every read of the response body, not through
				// handler.
				callback.onProgress(HttpTransfer.this, (int)bytesRead, (int)contentLength);
                if(listener!= null) listener.onChunk(HttpTransfer.this, chunk, (int)bytesRead, (int)contentLength);
			}
        };

        // A new client is built on every call. It is kept in httpClient so cancel() can find its
        // requests. The interceptor swaps each response body for the progress-reporting wrapper.
        OkHttpClient client = httpClient = new OkHttpClient.Builder().addInterceptor(new Interceptor()
        {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException
            {
            	Response originalResponse = chain.proceed(chain.request());
                // Swapping the body means the bytes() call below drives the progress and chunk
                // callbacks as it reads.
                return originalResponse.newBuilder().body(new ProgressResponseBody(originalResponse.body(), progListener)).build();
            }
        }).connectTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS)
                .cache(null).build();

        try
        {

            Response response = client.newCall(request).execute();
			final boolean good = response.isSuccessful();

            if(!good)
            {
            	// An unsuccessful status closes the response and reports the common server error
            	// 100 ms later through handler.
            	response.close();
            	if(handler!= null)
                {
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            callback.onError(HttpTransfer.this, context.getString(R.string.server_error_common));
                        }
                    }, 100);
                }
                else
                {
                    callback.onError(HttpTransfer.this, context.getString(R.string.server_error_common));
                }
            }
            else
            {
                // bytes() reads the whole body into memory, and that is when the progress
                // callbacks fire. The data is then copied into an HttpResponse created with its
                // length.
                byte[] data = response.body().bytes();
                final HttpResponse resp = new HttpResponse(data.length);
                resp.write(data);

                if(handler!= null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                        	// Exceptions thrown by the listener are caught here so they do not
                        	// escape into the Looper.
                        	try
                        	{
							    if(AppConfig.isReleased ) return;
							    callback.onSuccess(HttpTransfer.this, resp);
                        	}
                        	catch(Throwable e)
                        	{
                        		e.printStackTrace();
                        	}

                        }
                    });
                }
                else  if(!AppConfig.isReleased )
                {

                    callback.onSuccess(HttpTransfer.this, resp);

                }
            }
        }
        catch(Throwable e)
        {
        	// Every network or read failure ends here, including a call cancelled through
        	// cancel(), and is reported as the common server error.
        	e.printStackTrace();
        	if(handler!= null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                    	try
                		{
                    		callback.onError(HttpTransfer.this, context.getString(R.string.server_error_common));
                		}
                		catch(Throwable e2)
                		{
                			e2.printStackTrace();
                		}

                    }
                });
            }
            else
            {
            	callback.onError(HttpTransfer.this, context.getString(R.string.server_error_common));
            }

        }
    }

	/**
	 * Blocks until the upload ends; startUpload() runs it on its own thread. The file at path is
	 * sent as a POST body with the headers collected by setHeader(). Setup failures and HTTP
	 * failures both report the common server error. The finally block closes the response on every
	 * path that received one.
	 */
	public void uploadFile(String path)
	{
        Request request = null;
        OkHttpClient client=null;
        Response response=null;

        try
        {
           final ProgressListener progListener= new ProgressListener()
            {
                @Override
                public void onProgress(long bytesRead, long contentLength, Buffer chunk, boolean done)
                {
                    // Upload progress comes from fileBody()'s writeTo as the body is written, on
                    // the thread running the call.
                    callback.onProgress(HttpTransfer.this, (int)bytesRead, (int)contentLength);
                }
            };



           File sourceFile = new File(path);
            RequestBody fileBody=  fileBody(MediaType.parse("application/octet-stream"), sourceFile, progListener);

            // Headers.of rejects null names or values, so such an entry lands in the setup catch
            // below.
            final Headers requestHeaders = Headers.of(headers);
            request = new Request.Builder()
                    .url(url)
                    .post(fileBody)
                    .tag("tag")
                    .headers(requestHeaders)
                    .build();

            // This client has no interceptor, so the response body is read without progress
            // reports.
            client = httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS)
                    .cache(null).build();
        }
        catch(Throwable e)
        {
            // A failure while setting up the request reports an error to the listener and returns.
            e.printStackTrace();
            if(handler!= null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        callback.onError(HttpTransfer.this, context.getString(R.string.server_error_common));
                    }
                });
            }
            else
            {
                callback.onError(HttpTransfer.this, context.getString(R.string.server_error_common));
            }
            return;
        }

        try
        {
            response = client.newCall(request).execute();
            final boolean good = response.isSuccessful();
            final ResponseBody bodyData = response.body();

            if(!good)
            {
                // A non-success status reports the error after 100 ms and returns. The finally
                // block still closes the response.
                if(handler!= null)
                {
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            callback.onError(HttpTransfer.this, context.getString(R.string.server_error_common));
                        }
                    }, 100);
                }
                else
                {
                    callback.onError(HttpTransfer.this, context.getString(R.string.server_error_common));
                }
                return;
            }

            byte[] data = bodyData.bytes();
            final HttpResponse resp = new HttpResponse(data.length);
            resp.write(data);

            if(handler!= null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {

                            if(AppConfig.isReleased ) return;
                            callback.onSuccess(HttpTransfer.this, resp);
                        }
                        catch(Throwable e)
                        {
                            e.printStackTrace();
                        }

                    }
                });
            }
            else  if(!AppConfig.isReleased )
            {

                callback.onSuccess(HttpTransfer.this, resp);

            }
        }
        catch(Throwable e)
        {
            // The outer try stops a failure while reporting the error from escaping the thread.
            try
            {
                e.printStackTrace();
                if(handler!= null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                callback.onError(HttpTransfer.this, context.getString(R.string.server_error_common));
                            }
                            catch(Throwable e2)
                            {
                                e2.printStackTrace();
                            }

                        }
                    });
                }
                else
                {
                    callback.onError(HttpTransfer.this, context.getString(R.string.server_error_common));
                }
            }
            catch(Throwable e3)
            {
                e3.printStackTrace();
            }

        }
        finally
        {
            if(response!= null)
            {
                try
                {
                    response.close();
                }
                catch(Throwable err)
                {

                }
            }
        }

	}

    /**
     * Only uploadFile() applies these headers. A repeated key replaces the earlier value.
     */
    public void setHeader(String key, String value)
    {
    	headers.put(key, value);
    }

    HashMap<String, String> headers= new HashMap<String, String>();

    /**
     * The flag is set, then calls tagged "tag" are cancelled on the client from the last
     * download() or uploadFile(). If neither has run yet, httpClient is null and the resulting
     * exception is caught and printed.
     */
    public void cancel()
    {
        cancelled=true;

		try 
		{
            cancelByTag(httpClient, "tag");
		}
		catch (Throwable e) 
		{
			e.printStackTrace();
		}
    }

    

    public Context getContext()
    {
    	return context;
    }

    /**
     * Sets the POST body that download() sends to the string AppConfig.encodeSessionKey returns
     * for filePath, and the body's type to contentType. It also forces Content-Type in the headers
     * map, which only uploadFile() reads.
     */
    public void setFile(String filePath, String contentType)
    {
    	this.body=AppConfig.encodeSessionKey(filePath);

    	this.contentType= contentType;

		headers.remove("Content-Type");
		headers.put("Content-Type", "application/octet-stream");
    }

    

    public void setTimeout(int seconds)
    {
    	timeout=seconds;
    }

    int delay=0;

    public void setDelay(int ms)
    {
    	this.delay=ms;
    }

    /**
     * A null url is reported at once, with an empty message, on the calling thread. Otherwise
     * download() runs on a new thread.
     */
    public void start()
    {
    	if(this.url== null) {callback.onError(HttpTransfer.this, ""); return;}

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                	download();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                	// Reached when download() throws before its own try, for example when OkHttp
                	// cannot parse the url. This error is delivered on the worker thread, not
                	// through handler.
                	callback.onError(HttpTransfer.this, "Bad url!");
                }
            }
        }).start();
    }

    
    /**
     * Runs uploadFile(path) on a CountingThread. Unlike start(), it does not check the url first.
     */
    public void startUpload(final String path)
    {
        new CountingThread(new Runnable()
        {
            @Override
            public void run()
            {
                uploadFile(path);
            }
        }).start();
    }

    /**
     * Also loads the shared offline message on first use, so context must be non-null.
     */
    public HttpTransfer(Context context, String url, TransferListener listener)
    {
        this.context= context;
        this.callback= listener;
        this.url= url;

        if(offlineMessage== null) offlineMessage= context.getString(R.string.internet_offline);

         try
        {

            // On the main thread the handler is made at once. From another thread, an Activity
            // context has it created later on the UI thread, so handler can still be null when a
            // transfer started right away reports back. Any other context off the main thread
            // leaves it null.
            if(Looper.myLooper() == Looper.getMainLooper())
            {
             handler= new Handler();
            }
            else if(context instanceof Activity)
            {
                ((Activity)context).runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                       try
                       {
                           handler= new Handler();
                       }
                       catch(Throwable err)
                       {
                           err.printStackTrace();
                       }

                    }});
            }
        }
        catch(Throwable err)
        {

        }

    }

}
