/*
 * Wraps one download in the Pump library. start() calls download() on a new thread, which submits
 * a request with forced re-download, three threads and retries. Pump's failure, progress and
 * success callbacks go to the DownloadCallback unless cancel() has set cancelled. Only an
 * exception while building or submitting the request goes through handler, and only when the
 * constructor ran on the main looper.
 */
package app.util2;

import android.content.Context;
import android.os.Handler;

import com.tortefen.mykara.R;

import v9.AppConfig;

import java.util.HashMap;

import com.huxq17.download.DownloadListener;
import com.huxq17.download.Pump;

import okhttp3.Request;

/**
 * Starts a transfer through Pump and forwards its callbacks to DownloadCallback. Those callbacks
 * are not posted through handler.
 */
public class ProgressDownloader
{
	/**
	 * volatile, so a cancel() on one thread is seen by Pump callbacks on another.
	 */
	volatile boolean cancelled=false;
	static String offlineMessage;
    String url;
    Context context;
	DownloadCallback listener;

    int attempts=0;
	int delayMs=0;
	boolean paused=false;

    public int percent=0;
    public boolean finished=false;
    int errorCode=0;
    boolean stopped=false;
    int failures=0;
	public String savedPath=null;
    Handler handler=null;
    int count=0;
    boolean active= false;
    HashMap<String, String> headers= new HashMap<String, String>();
    int limit=0;

    /**
     * handler is created only when AppHelper.isMainLooper() is true. context may be null, which
     * skips loading offlineMessage.
     */
    public ProgressDownloader(Context context, String url, DownloadCallback listener)
    {
        this.context = context;
        this.listener = listener;
        this.url = url;

    	if(offlineMessage== null && context!= null)
    	{
    		offlineMessage= context.getString(R.string.internet_offline);
    	}



        try
        {
            if(AppHelper.isMainLooper())
            {
                handler = new Handler();
            }
        }
        catch (Throwable e)
        {

        }
    }


	public void download()
	{
        try
        {

            String fileName = url;
            // The Pump tag is the last 20 characters of the url; a 50-character url gives
            // substring(30). Urls that share that tail share a tag.
            if (fileName.length() > 20) fileName = url.substring(url.length() - 20);


            Pump.newRequest(url)
                    .setRequestBuilder(new Request.Builder())
                    .listener(new DownloadListener()
                    {
                        @Override
                        public void onFailed()
                        {
                            if (cancelled) return;
                            listener.onError(ProgressDownloader.this, offlineMessage);
                        }

                        @Override
                        public void onProgress(int progress)
                        {
                            if (cancelled) return;
                            // progress is divided by 100 for the callback, so 45 becomes 0.45.
                            listener.onProgress(ProgressDownloader.this, progress / 100.f);
                        }

                        @Override
                        public void onSuccess()
                        {
                            if (cancelled) return;
                            String result = getDownloadInfo().getFilePath();
                            listener.onDownloaded(ProgressDownloader.this, result);
                            AppHelper.logError("Download Finished" + getDownloadInfo().getFilePath());
                        }

                    })
                    .forceReDownload(true)
                    .threadNum(3)
                        .tag(fileName)
                    .setRequestBuilder(new Request.Builder())
                    .setRetry(3, 200)
                    .submit();

        }
        catch(Throwable e)
        {
            e.printStackTrace();

            // With a handler, the common server error is posted 1 ms later; without one, it is
            // called directly and any exception from the listener is printed.
            if (handler != null)
            {
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onError(ProgressDownloader.this, context.getString(R.string.server_error_common));
                    }
                }, 1);
            }
            else
            {
                try
                {
                    listener.onError(ProgressDownloader.this, context.getString(R.string.server_error_common));
                }
                catch (Throwable e2)
                {
                    e2.printStackTrace();
                }
            }
        }


	}

    /**
     * Once cancelled is set, each of the three Pump callbacks returns without notifying the
     * listener. The method then calls FileUtils.prepareFile on dataDir plus the sanitized url, and
     * any failure there is only printed.
     */
    public void cancel()
    {
    	cancelled= true;

        try
        {
            String fileName = AppHelper.sanitizeFileName(url);

            String saveFile = String.format("%s/%s", AppConfig.dataDir, fileName);

            FileUtils.prepareFile(saveFile);
        }
        catch(Throwable err)
        {
            err.printStackTrace();
        }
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

}
