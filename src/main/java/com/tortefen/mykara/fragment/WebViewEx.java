/*
 * A FrameLayout that wraps a WebView with pull-to-refresh and an offline panel, and intercepts
 * page navigation to turn app-specific URLs into native actions run through a host fragment. After
 * construction, setupWebView must be called: it stores the URL and host, wires the clients and
 * loads the page. Each navigation goes to shouldOverrideUrlLoading. That method turns mailto links
 * into an email intent and passes everything else to handleUrl, which either runs a command and
 * consumes the URL or lets the WebView load it. The reload flags are shared with onEvent, an
 * EventBus handler that reloads at once or marks a deferred reload.
 */
package com.tortefen.mykara.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tortefen.mykara.R;
import com.tortefen.mykara.eventroom_newstyle.ActivityEventWeb;
import com.tortefen.mykara.recorder.PlayerActivity;

import app.util.NetworkUtils;
import app.util.ToastHelper;
import app.util.LoadingDialog;

import app.util2.AppHelper;

import v9.AppConfig;

import app.model2.BaseModel;
import app.model2.Event;
import app.model2.Record;
import app.model2.Room;
import app.model2.ServerApi2;
import app.model2.UserProfile;

import app.json.SafeJsonObject;

import app.event.ValueHolder;

import app.avatar2.ProfileFragment;

import app.logging.Logger2;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WebViewEx extends FrameLayout {
  /**
   * Set only by setupWebView. getActivity and most commands in handleUrl dereference it, so URLs
   * cannot be handled before setup.
   */
  BaseFragment host;
  View offlineView;
  protected WebView webView;
  SwipeRefreshLayout swipeLayout;
  private WebViewClient webViewClient;
  /**
   * Set by command 11 in handleUrl and cleared when a ValueHolder 55 arrives while visible.
   */
  private boolean reloadPending = false;
  /**
   * Marks that a reload was requested but not performed, because the view was suspended or because
   * event 55 came with no pending request.
   */
  private boolean reloadDeferred = false;
  private boolean suspended = false;
  private boolean visible = false;
  private boolean registered = false;

  public WebViewEx(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Only inflates the layout and finds the WebView and offline panel; the page is not loaded
    // until setupWebView.
    initView(context);
  }

  public WebViewEx(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initView(context);
  }

  /**
   * Builds an ACTION_SEND intent typed message/rfc822. The recipient and CC go in as String
   * arrays, and a null CC stores a null extra.
   */
  private Intent createEmailIntent(Context context,String emailTo, String emailSubject, String emailText, String emailCC) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailTo});
    intent.putExtra(Intent.EXTRA_TEXT, emailText);
    intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
    intent.putExtra(Intent.EXTRA_CC, emailCC == null ? null : new String[] { emailCC });
    intent.setType("message/rfc822");
    return intent;
  }
  protected LoadingDialog dialog;

  String url;

  /**
   * Any error thrown while dismissing is ignored.
   */
  public void dismissDialog() {
    try {
      if (dialog != null && dialog.isShowing()) {
        dialog.dismiss();
      }
    } catch (Throwable e) {
    }
  }

  /**
   * Returns true when the URL is consumed and the WebView must not load it, and false to let it
   * load. The checks run in order: a scheme containing "vtmykara" (any case), then the
   * register-success page, then the alert-message prefix, then detail_event configs.
   */
  protected boolean handleUrl(String currentUrl) {
    Uri parsedURI = Uri.parse(currentUrl);
    String protocol;
    AppHelper.logError("webfragment: " + currentUrl);
    //----Parse event room information
    if ((protocol = parsedURI.getScheme()) != null && protocol.toLowerCase().contains("vtmykara")) {
      SafeJsonObject configObj = AppConfig.parseQueryString(parsedURI.getEncodedQuery());
      // The command comes from the "type" query value. A missing type reads as 0 and, like any
      // unlisted value, falls to handleOtherCommand.
      int command = configObj.readIntOr("type", 0);
      switch (command) {
        case 1: {
          long userId = configObj.readLongOr("id", 0);
          //# Mở profile của một user
          if (userId == AppConfig.getCurrentProfile().user.getId()) {// is current user
            // A link to the signed-in user's own profile is consumed with no action.
            return true;
          }
          UserProfile user = new UserProfile();
          user.setId(userId);
          showDialog();
          // The request is asynchronous. The dialog is dismissed whatever the outcome, and the
          // profile opens only when the result is a UserProfile.
          ServerApi2.refreshUserInfo(getActivity(), user, new ServerApi2.ItemListCallback3() {
            @Override
            public void onItemList(BaseModel object, String error) {
              dismissDialog();
              if (object instanceof UserProfile) {
                UserProfile userProfile = (UserProfile) object;
                host.openFragment(ProfileFragment.newInstance(userProfile), true);
              }
            }
          });
        }
        break;
        case 2: {
          long roomId = configObj.readLongOr("id", 0);
          //# Mở event detail của một room
          Room data = new Room();
          data.setId(roomId);
          host.openRoomDetail(data);
        }
        break;
        // Commands 3 and 4 let the page show and hide the native loading dialog.
        case 3:
          showDialog();
          break;
        case 30: {
          //# Mở player của một performance
          int id = configObj.readInt("id");
          Record perf = new Record();
          perf.setId(id);
          ServerApi2.requestRecord(getActivity(), perf, new ServerApi2.ItemCallback() {
            @Override
            public void onItem(Record record, String message) {
              if (message != null) {
                ToastHelper.showErrorToast(getActivity(), message);
              } else {
                PlayerActivity.startWithRecord(getActivity(), record, null);
              }
            }
          });
        }
        break;
        case 4:
          dismissDialog();
          break;
        case 5:
          //# Hiển thị message.
          String messageString = configObj.readString("message");
          if (messageString != null) {
            try {
              // URLDecoder also turns '+' into a space. UTF-8 is always supported, so the catch is
              // never reached in practice.
              messageString = URLDecoder.decode(messageString, "utf-8");
            } catch (UnsupportedEncodingException e) {
              e.printStackTrace();
            }
          }
          if (!TextUtils.isEmpty(messageString)) {
            // A code of 0 shows a success message and any other code shows an error. is_show
            // defaults to true when absent, so the message is hidden only when is_show is present
            // and false.
            int code = configObj.readInt("code");
            boolean isShow = true;
            if (configObj.hasValue("is_show")) {
              isShow = configObj.readFlag("is_show");
            }
            configObj.readFloat("seconds");
            if (isShow) {
              if (code == 0) {
                host.showSuccessMessage(messageString);
              } else {
                host.showErrorMessage(messageString);
              }
            }
          }
          break;
        case 6: {
          //---Share
          String shareMessage = configObj.readStringOr("message", null);
          String shareLink = configObj.readStringOr("url", null);
          try {
            if (!TextUtils.isEmpty(shareLink)) {
              shareLink = URLDecoder.decode(shareLink, "utf-8");
            }
            if (!TextUtils.isEmpty(shareMessage)) {
              shareMessage = URLDecoder.decode(shareMessage, "utf-8");
            }
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
          // Sharing needs a url. Without one the command is consumed silently, and when both are
          // present the message becomes the subject line.
          if (shareLink == null) {
            return true;
          } else {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            if (shareMessage != null) {
              sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareMessage);
            }
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareLink);
            host.startActivity(Intent.createChooser(sendIntent, "Share"));
          }
        }
        break;
        case 7: {
          //---Show web
          String title = configObj.readString("title");
          String subUrl = configObj.readString("url");
          configObj.readFlag("is_present");
          try {
            if (subUrl != null) {
              subUrl = URLDecoder.decode(subUrl, "utf-8");
            }
            if (title != null) {
              title = URLDecoder.decode(title, "utf-8");
            }
            if (!TextUtils.isEmpty(subUrl)) {
              // A nested WebViewFragment is opened only for a non-empty URL, with the decoded
              // title.
              host.openFragment(WebViewFragment.newInstanceWithRoomListening(subUrl, title, true), true);
            }
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
        }
        break;
        case 8: {
          //---Open link browser
          String openURL = configObj.readString("url");
          if (openURL != null) {
            try {
              openURL = URLDecoder.decode(openURL, "utf-8");
            } catch (UnsupportedEncodingException e) {
              e.printStackTrace();
            }
          }
          // Hands the decoded URL to whatever app handles ACTION_VIEW.
          Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(openURL));
          host.startActivity(browserIntent);
        }
        break;
        case 9: {
          //---Save event id
          int event_id = configObj.readInt("id");
          // Only e_type 3 or 1 stores the id in the current user's eventId. For example, e_type=1
          // with id=42 sets eventId to 42, while e_type=2 leaves it unchanged.
          int eType = configObj.readInt("e_type");
          if (eType == 3) {
            AppConfig.getCurrentProfile().user.eventId = event_id;
          } else {
            if (eType == 3) {
              AppConfig.getCurrentProfile().user.eventId = event_id;
            } else if (eType == 1) {
              AppConfig.getCurrentProfile().user.eventId = event_id;
            }
          }
        }
        break;
        case 10:
        case 11:

          // Commands 10 and 11 both show the VIP or upgrade dialog depending on the user's status.
          // Command 11 also sets reloadPending, so a later event 55 reloads the page.
          if (command == 11) {
            reloadPending = true;
          }
          if (AppConfig.getCurrentProfile().isVipUser()) {
            host.showVipDialog();
          } else {
            host.showUpgradeDialog();
          }
          break;
        case 100:
          EventBus.getDefault().post(new ValueHolder(20, null));
          break;
        default:
          return handleOtherCommand(currentUrl, command, configObj);
      }

      return true;
    } else if (currentUrl.toLowerCase().contains("event_register_success.php")) {
      //---Handle Register success
      SafeJsonObject config = AppConfig.parseQueryString(parsedURI.getEncodedQuery());
      int eID = config.readInt("e_id");
      int eType = config.readInt("e_type");

      if (eType == 3) {
        AppConfig.getCurrentProfile().user.eventId = eID;
      } else {
        AppConfig.getCurrentProfile().user.eventId = eID;
      }
      EventBus.getDefault().post(new ValueHolder(56, null));
      EventBus.getDefault().post(new ValueHolder(20, null));
      // The history is cleared 300 ms later on this thread's Looper, so the back/forward list
      // drops the pages that led here.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          try {
            webView.clearHistory();
          } catch (Throwable e) {
          }
        }
      }, 300);
    }else if (currentUrl.indexOf("http://alert_message//") == 0) {
      //Alert message
      try {
        String jsonText = currentUrl.substring(22, currentUrl.length());
        jsonText = AppConfig.decodeBase64(jsonText);
        SafeJsonObject json = SafeJsonObject.fromJsonString(jsonText);
        String message = json.readString("message");
        boolean bSucceed = json.readFlag("isSucceed");
        if (bSucceed) {
          ToastHelper.showSuccessToast(getActivity(), message);
        } else {
          ToastHelper.showErrorToast(getActivity(), message);
        }
      } catch (Throwable e) {
        e.printStackTrace();
      }
      return true;

    } else if (currentUrl.indexOf("://detail_event") != 0) {
      SafeJsonObject config;
      if ((config = AppConfig.parseConfigString(currentUrl, "http://detail_event//")) != null) {
        long eventID = config.readLongOr("event_id", 0);
        int viewType = config.readIntOr("active", 0);
        String title = config.readString("title");
        config.readString("url");
        Event event = new Event();
        event.setId(eventID);
        ServerApi2.loadEventDetail(getActivity(), event, new ServerApi2.EventCallback3() {
          @Override
          public void onEvent(Event userEvent, int eventId, String message) {
            // The check uses the locally built event passed to loadEventDetail. A new-style event
            // opens ActivityEventWeb with the title and the "active" view type; any other event
            // shows an error toast.
            if (event.isNewStyle()) {
              ActivityEventWeb.launch(title, event, viewType, getActivity());
            } else {
              ToastHelper.showErrorToast(getActivity(), getContext().getString(R.string.e_fail_event));
            }
          }
        });
        return true;
      }
    }

    return false;
  }

  public void initView(Context context) {
    LayoutInflater.from(context).inflate(R.layout.webview_ex, this);
    webView = findViewById(R.id.webView);
    offlineView = findViewById(R.id.view_offline);
  }

  /**
   * Call this once, after construction and before any navigation. It stores the URL and host, then
   * wires pull-to-refresh, settings and clients, and loads the page.
   */
  public void setupWebView(String url, BaseFragment host) {
    this.url = url;
    this.host = host;
    //initViews
    swipeLayout = findViewById(R.id.swipeLayout);
    //----
    swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        reload();
      }
    });
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setPluginState(WebSettings.PluginState.ON);

    // These default clients are replaced by the custom ones set further down.
    webView.setWebViewClient(new WebViewClient());
    webView.setWebChromeClient(new WebChromeClient());
    // With these two settings the page is laid out at its viewport width and zoomed out to fit the
    // screen.
    webView.getSettings().setLoadWithOverviewMode(true);
    webView.getSettings().setUseWideViewPort(true);
    webView.setScrollbarFadingEnabled(false);
    webViewClient = new WebViewClient() {

      @Override
      public void onPageFinished(WebView view, String url) {
        // Tắt loading
        super.onPageFinished(view, url);
        // Every finished page stops both the pull-to-refresh spinner and the loading dialog.
        swipeLayout.setRefreshing(false);
        dismissDialog();
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger2.log("UrlRequest = " + url);
        // mailto links are checked before handleUrl. After the email app is launched, the current
        // page is reloaded.
        if (url.startsWith("mailto:")) {
          MailTo mailTo = MailTo.parse(url);
          Intent emailIntent = createEmailIntent(getContext(), mailTo.getTo(), mailTo.getSubject(), mailTo.getBody(), mailTo.getCc());
          getActivity().startActivity(emailIntent);
          view.reload();
          return true;
        } else if (handleUrl(url)) {
          return true;
        }
        return false;
      }
    };
    webView.setWebViewClient(webViewClient);
    webView.setWebChromeClient(new WebChromeClient());
    webView.loadUrl(url);

    //----------------------------------------------------------
    if (NetworkUtils.isNetworkAvailable(getContext())) {
      offlineView.setVisibility(View.GONE);
    } else {
      offlineView.setVisibility(View.VISIBLE);
    }
    offlineView.findViewById(R.id.btRefresh).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (NetworkUtils.isNetworkAvailable(getContext())) {
          offlineView.setVisibility(View.GONE);
          webView.reload();
        } else {
          offlineView.setVisibility(View.VISIBLE);
        }
      }
    });
  }

  public WebView getWebView() {
    return webView;
  }

  protected void reload() {
    try {
      // Any error thrown by reload is logged and ignored.
      webView.reload();
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  Activity getActivity() {
    // Activity-based actions go through the host fragment, so every command that uses them needs a
    // host.
    return host.requireActivity();
  }

  public void showDialog() {
    try {
      // A loading dialog appears only when a dialog already exists and is not showing. The field
      // is then replaced by what showNewLoading(false) returns.
      if (dialog != null && !dialog.isShowing()) {
        dialog = dialog.showNewLoading(false);
      }
    } catch (Throwable e) {
    }
  }

  /**
   * Hook for subclasses to handle command values not listed above. Returning false lets the
   * WebView load the URL.
   */
  protected boolean handleOtherCommand(String currentUrl, int command, SafeJsonObject configObj){
    //For overriding
    return false;
  }
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(ValueHolder messageValue) {
    if (messageValue.number == 55) {
      if (visible) {
        if (reloadPending) {
          reloadPending = false;
          //----
          if (!suspended) {
            reloadDeferred = false;
            webView.reload();
          } else {
            reloadDeferred = true;
          }
        } else {
          reloadDeferred = true;
        }
      }
    } else if (messageValue.number == 56) {
      if (registered) {
        //reload now or defer
        if (!suspended) {
          reloadDeferred = false;
          webView.reload();
        } else {
          reloadDeferred = true;
        }
      }
    }
  }
}
