/*
 * Downloads one url into memory with HttpURLConnection on a background thread. start() runs
 * fetch(), which sends either the custom headers in headerNames and headerValues or a fixed
 * default set. fetch() follows at most one 301, 302 or 303 by hand, then reads the body in 32 KB
 * blocks into an HttpResponse. Each block triggers onProgress with the growing response; the end
 * triggers onSuccess, or onError if cancel() was called. Every callback runs on the worker thread.
 */
package app.util2;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;

import app.util.CountingThread;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

public class UrlDownloader
{
    String offlineMessage;
    String url;
	TransferCallback listener;
    boolean cancelled;
	int chunkSize;
    /**
     * -1 keeps the connection's default caching; 1 turns caches on, and any other value turns them
     * off.
     */
    int useCache=-1;
    /**
     * Parallel lists read by index. When set, they replace the default headers, and headerValues
     * needs at least as many entries.
     */
    Vector<String> headerNames;
    Vector<String> headerValues;
    String cannotConnectMessage;


	public interface TransferCallback
    {
		void onProgress(UrlDownloader inst, HttpResponse response, int streamSize);
		void onSuccess(UrlDownloader inst, HttpResponse response);
    	void onError(UrlDownloader inst, String message);
    }


    /**
     * Both messages come from MainActivity.getInstance(), so an activity instance must exist when
     * this object is constructed.
     */
    public UrlDownloader(String url, TransferCallback listener)
    {
        this.url = url;
        this.listener = listener;
        cancelled=false;

        offlineMessage= MainActivity.getInstance().getString(R.string.internet_offline);
        cannotConnectMessage = MainActivity.getInstance().getString(R.string.internet_cannot_connect);
    }


    void fetch()
    {
        HttpURLConnection conn = null;
        try
        {
            int statusCode=0;
	    	conn = (HttpURLConnection)new URL(url).openConnection();
		    conn.setInstanceFollowRedirects(true);
		    // setFollowRedirects is static and changes the default for every HttpURLConnection in
		    // the process.
		    HttpURLConnection.setFollowRedirects(true);
		    AppHelper.logError("downloading " + url);

            if(useCache!= -1) conn.setUseCaches(useCache==1);
            if(headerNames!= null)
            {
                for (int i = 0; i < headerNames.size(); i++)
                {
                    String name = headerNames.elementAt(i);
                    String value = headerValues.elementAt(i);
                    conn.addRequestProperty(name, value);
                }
            }
            else
            {
                conn.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
                conn.addRequestProperty("User-Agent", "Mozilla");
                conn.addRequestProperty("Referer", "google.com");
            }

            AppHelper.logError("downloading 1" + url);

		    statusCode = conn.getResponseCode();
		    // Handles a redirect the connection did not follow itself, such as one between http
		    // and https. Only one hop is taken, and the new request carries the Set-Cookie value
		    // plus the default headers, not the custom ones.
		    if (statusCode != HttpURLConnection.HTTP_OK && (statusCode == HttpURLConnection.HTTP_MOVED_TEMP || statusCode == HttpURLConnection.HTTP_MOVED_PERM || statusCode == HttpURLConnection.HTTP_SEE_OTHER))
		    //normally, 3xx is redirect
		    {
		   	   AppHelper.logError("downloading 2" + url);
                String location = conn.getHeaderField("Location");
                String cookies = conn.getHeaderField("Set-Cookie");
		           conn = (HttpURLConnection)new URL(location).openConnection();

		           conn.setRequestProperty("Cookie", cookies);
                   conn.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
                   conn.addRequestProperty("User-Agent", "Mozilla");
                   conn.addRequestProperty("Referer", "google.com");

		           System.out.println("Redirect to URL : " + location);
		    }

           AppHelper.logError("downloading 3" + url);
           // Sends the redirected request, or returns the already known code when no redirect
           // happened.
           int retCode = conn.getResponseCode();

           int streamSize=0;

          if(retCode == HttpURLConnection.HTTP_OK || retCode==HttpURLConnection.HTTP_PARTIAL)
          {
              AppHelper.logError("downloading 4" + url);

              // opens input stream from the HTTP connection
              streamSize= conn.getContentLength();
              InputStream inputStream = conn.getInputStream();
              if(chunkSize== 0) chunkSize= 1024*1024*1;

              // If chunkSize was 0 it is now 1048576. A content length of 300000 then gives an
              // initial size of 300000, while an unknown length of -1, or any length above
              // 1048576, falls back to 1048576.
              int initialSize = streamSize < chunkSize && streamSize > 0 ? streamSize : chunkSize;

                HttpResponse data = new HttpResponse(initialSize, 512*1024);
                byte[] buffer = new byte[1024*32];
                int bytesRead=0;


                // cancelled is checked once per read, so cancel() stops the loop after the current
                // block.
                while(!cancelled)
                {
                    bytesRead = inputStream.read(buffer);

                    if(bytesRead== -1)
                        break;

                    data.write(buffer, 0, bytesRead);

                    // The same HttpResponse object is passed every time, and streamSize can be -1.
                    listener.onProgress(this, data, streamSize);
                }

                inputStream.close();
                AppHelper.logError("downloading 5" + url);

             // A cancelled transfer is reported as an error with cannotConnectMessage, not as a
             // success.
             if(!cancelled)
             {
                listener.onSuccess(UrlDownloader.this, data);
             }
             else listener.onError(this, cannotConnectMessage);

            }
            else
            {
                  // Any status other than 200 or 206 after the redirect step is reported with
                  // offlineMessage.
                  listener.onError(this, offlineMessage);
            }

            AppHelper.logError("downloading 6" + url);

        }
        catch(Throwable err)
        {
	     	AppHelper.logError("downloading 7" + url);

        	err.printStackTrace();
        	listener.onError(this, cannotConnectMessage);

        }
        finally
        {
            if(conn!= null) conn.disconnect();
        }
    }

	/**
	 * Sets the flag, then blocks the calling thread for 100 ms; an interrupt during the sleep is
	 * ignored.
	 */
	public void cancel()
	{
		this.cancelled= true;

        try
        {
            Thread.sleep(100);
        }
        catch(Throwable err)
        {

        }
	}


    public void start()
    {
        new CountingThread( new Runnable()
        {
            public void run()
            {
                try
                {
                    fetch();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }}).start();
    }

}
