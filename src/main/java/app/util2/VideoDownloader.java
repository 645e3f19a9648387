/*
 * Downloads one url with OkHttp on a background thread and streams the body into a new file under
 * AppConfig.dataDir, named from the current GMT time. start() runs download(), which sends a GET,
 * or a POST when body is set. An interceptor wraps the response in StreamProgressBody, so each
 * read reports onProgress through handler. onComplete gets the saved path, and a failure or
 * non-success status gives onError with the common server error. cancel() stops the transfer
 * without a completion callback. All instances share one static ConnectionPool.
 */
package app.util2;

import android.content.Context;
import android.os.Handler;

import com.tortefen.mykara.R;

import v9.AppConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.ConnectionPool;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class VideoDownloader 
{
    static String offlineMessage;
    Context context;
    DownloadListener listener;
    String body;
    String contentType;
    boolean cancelled=false;

    int percent=0;
    int lastRead=0;
    public String url;
    /**
     * Created by the first download() and reused by every later client, so connections are pooled
     * across instances.
     */
    static ConnectionPool client;
    boolean eof=false;
    public int progress=0;
    public boolean paused=false;
    int maxSize=0;
    boolean completed=false;
    int errorCount=0;
    public String savedPath=null;
    Handler handler=null;
    int attempts=0;
    boolean stopped=false;
    HashMap<String, String> headers= new HashMap<String, String>();
    int delay=0;


    public interface DownloadListener
    {
    	void onProgress(VideoDownloader inst, int loaded, int total);
    	void onComplete(VideoDownloader inst, String saveName);
    	void onError(VideoDownloader inst, String message);
    }

    /**
     * new Handler() throws on a thread without a Looper. That leaves handler null, and the
     * callbacks then run directly on the download thread. context must be non-null for the offline
     * message.
     */
    public VideoDownloader(Context context, String url, DownloadListener listener)
    {
        this.context = context;
        this.listener = listener;
        this.url = url;

        if (offlineMessage == null) offlineMessage = context.getString(R.string.internet_offline);

        try
        {
            handler = new Handler();
        }
        catch (Throwable e)
        {

        }
    }


	public void download()
	{
		Request request = null;
		
		if(body!= null && body.length()>0)
		{
			RequestBody requestBody = RequestBody.create(MediaType.parse(contentType), body);

			Request.Builder requestBuilder = new Request.Builder().url(url).post(requestBody);
			request = requestBuilder.build();
		}
		else
		{
			request = new Request.Builder().url(url).build();
		}


        final ByteProgressListener byteListener = new ByteProgressListener()
        {
            @Override
            public void onProgress(long bytesRead, long contentLength, boolean done)
            {

                // Called for each read of the response body. With a handler, each report is posted
                // separately 1 ms later, so progress can arrive on the handler's thread after the
                // download thread has moved on.
                if (handler != null)
                {
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                             listener.onProgress(VideoDownloader.this, (int) bytesRead, (int) contentLength);
                        }
                    }, 1);
                }
                else
                {
                    listener.onProgress(VideoDownloader.this, (int) bytesRead, (int) contentLength);
                }

            }
        };

        if(client== null) client = new ConnectionPool();

		// A new client per call that shares the static pool. The interceptor swaps each response
		// body for StreamProgressBody, so reading byteStream() below drives the progress
		// callbacks.
		OkHttpClient httpClient= new OkHttpClient.Builder()
				.connectionPool(client)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Interceptor.Chain chain) throws IOException
                    {
                        Response originalResponse = chain.proceed(chain.request());
                        return originalResponse.newBuilder()
                                .body(new StreamProgressBody(originalResponse.body(), byteListener))
                                .build();
                    }
                }).connectTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS)
				.build();

       try
       {
           Response response = httpClient.newCall(request).execute();
			final boolean good = response.isSuccessful();
			final ResponseBody bodyData = response.body();



            // A cancel that arrives while the call is in flight is honoured here: the response is
            // closed and no callback is made.
            if(cancelled)
           	{
           		response.close();
           		return;
           	}

           	if(!good)
           	{
           		response.close();
           		// code() is still readable after close. The IOException lands in the outer catch
           		// and becomes the common server error.
           		throw new IOException("HTTP " + response.code());
           	}

       		InputStream inputStream= bodyData.byteStream();

           	BufferedInputStream bufferedStream = new BufferedInputStream(inputStream);


           // The file name is "video_" plus the formatted GMT time with dashes, colons and spaces
           // removed.
           String fileName= "video_"  + AppHelper.formatDateGmt(System.currentTimeMillis()).replace("-", "").replace(":", "").replace(" ", "");

           String savePath = String.format("%s/%s", AppConfig.dataDir, fileName);

           FileUtils.prepareFile(savePath);

           File savedFile = new File(savePath);

           OutputStream fos = new FileOutputStream(savedFile);
           byte[] data = new byte[1024];
            int count;
            long total=0;
            try
            {
            // Copies 1024 bytes at a time, checking cancelled after each write. A cancel leaves
            // the partly written file in place and makes no callback.
            do
            {
                count = bufferedStream.read(data);
            	// Keeps the count of the latest read, which is -1 once the stream ends.
            	lastRead= count;
                if(count == -1)
                    break;
                total += count;
                fos.write(data, 0, count);
			}
            while(!cancelled);

            fos.flush();
            }
            finally
            {
            // The nested finally blocks close the buffered stream even when closing the file
            // fails.
            try
            {
            fos.close();
            }
            finally
            {
     
            bufferedStream.close();
            }
            }
           

         	if(cancelled ) 
         		return;
         	 
         	AppHelper.logError("net done: " + total );

            final String path=  savePath;

            // This try covers both the post and the direct listener call, so an exception from
            // onComplete is printed instead of reaching the outer catch and producing onError.
            try
            {
	            if(handler != null)
	            {
	              	handler.postDelayed(new Runnable()
	              	{
	              		@Override
	              		public void run()
	              		{
	              			 listener.onComplete(VideoDownloader.this, path);
	              		}}, 1);
	              }
	              else
	              {
	            	  listener.onComplete(VideoDownloader.this, path);
	              }
            }
            catch(Throwable err)
            {
                err.printStackTrace();
            }
       
       }
       catch(Throwable e)
       {
       	// Reached on network errors, a non-success status, file errors or exceptions from the copy
       	// loop. With a handler, the error is posted 1 ms later.
       	e.printStackTrace();

           AppHelper.logError("net error: " + e);

       	if(handler!= null)
		{
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					listener.onError(VideoDownloader.this, context.getString(R.string.server_error_common));
				}}, 1);
		}
       	else
       	{
       		try
       		{
                listener.onError(VideoDownloader.this, context.getString(R.string.server_error_common));
       		}
       		catch(Throwable e2)
       		{
       			e2.printStackTrace();
       		}
       	}
       }
	}


    /**
     * Only sets the flag. download() sees it after the call returns or after the next block is
     * written.
     */
    public void cancel()
    {
		cancelled= true;
	}


    public void start()
    {
        new Thread( new Runnable()
        {
            public void run()
            {
                download();
            }}).start();
    }

    /**
     * Works like ProgressResponseBody in HttpTransfer, but reports only the counts and the done
     * flag, not the sink buffer.
     */
    private static class StreamProgressBody extends ResponseBody
    {
        private final ResponseBody delegate;
        private final ByteProgressListener listener;
        private BufferedSource bufferedSource;

        StreamProgressBody(ResponseBody delegate, ByteProgressListener listener)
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
            // Cached so that all reads share one running total.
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
                    // contentLength is -1 when the server sends none; done is true only on the
                    // read that returns -1.
                    listener.onProgress(totalRead, delegate.contentLength(), bytesRead == -1);

                    return bytesRead;
                }
            };
        }
    }

    interface ByteProgressListener
    {
        void onProgress(long bytesRead, long contentLength, boolean done);
    }


}
