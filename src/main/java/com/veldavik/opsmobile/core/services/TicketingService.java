/*
 * Keeps a local pool of open ticket ids topped up for the current operator. Each start command
 * reads the run permission from the settings, counts open tickets in the local database and, when
 * the count is at or below the threshold, posts a delayed server request for enough ids to refill
 * the pool. The response handler writes the returned ids back into the database, while failures
 * are counted and end the service after too many in a row. All scheduling goes through one Handler
 * that is cleared on every start and on shutdown, and a kill callback ends the service five
 * minutes after each start.
 */
package com.veldavik.opsmobile.core.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.veldavik.opsmobile.core.db.PPDatabaseManager;
import com.veldavik.opsmobile.core.http.PJsonHttpResponseHandler;
import com.veldavik.opsmobile.core.http.ServerCalls;
import com.veldavik.opsmobile.core.http.fakeapachehttp.Header;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.PLog;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

//watches for open tickets in the database, if it is below the threshold
//then connects to the server to grab more and adds them to the database
public class TicketingService extends Service {

  public static final String TAG = "TicketingService";

  /**
   * Token attached to posted kill callbacks; removeCallbacksAndMessages(null) clears these
   * together with everything else on the handler.
   */
  private static final String TAG_KILL_SELF = "TAG_KILL_SELF";

  private Handler handler;

  /**
   * Refill target: when the open count is at or below THRESHOLD_OPEN_TICKETS, the request asks for
   * MAX_OPEN_TICKETS minus the open count.
   */
  private static final int MAX_OPEN_TICKETS         = 50;
  private static final int THRESHOLD_OPEN_TICKETS   = 30;
  /**
   * Number of ids the next server request asks for; set by checkOpenTickets just before the
   * request is scheduled and read when the request runs.
   */
  private int emptyTicketFetchCount;

  /**
   * Consecutive failed requests; any successful response resets it to zero.
   */
  private int retries = 0;

  /**
   * Wall-clock start time of the last request; zero until the first request, so the first delay
   * computed from it clamps to the minimum.
   */
  private volatile long lastApiCallTime = 0;
  private static final long MIN_TIME_BETWEEN_API_CALLS = 5 * 1000;
  /**
   * Set from the run permission setting, and by handleError after too many failures; read by start
   * and scheduleCallback.
   */
  private boolean stop = false;

  public TicketingService(){

  }

  @Override
  public IBinder onBind(Intent intent) {
    // Returning null means the service cannot be bound and runs only through start commands.
    return null;
  }

  @Override
  public void onDestroy() {
    PLog.i(TAG, "TicketingService stopped");
    stop = true;
    super.onDestroy();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created in onCreate, which runs on the main thread, so every posted callback in this service
    // runs there too.
    handler = new Handler();
    startForeground();
  }

  /**
   * On Android 8.0 (API 26) and above, creates a low-importance notification channel and promotes
   * the service to the foreground with a minimal notification under id 103; on older versions it
   * does nothing.
   */
  private void startForeground() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      PLog.i(TAG , "TicketingService started in version greater than 26");
      NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      String channelId = "my_channel_03";
      NotificationChannel channel = new NotificationChannel(
              channelId,
              "TicketingService channel",
              NotificationManager.IMPORTANCE_LOW);
      channel.enableLights(true);
      notificationManager.createNotificationChannel(channel);
      Notification notification = new NotificationCompat.Builder(this)
              .setLocalOnly(true)
              .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
              .setCategory(NotificationCompat.CATEGORY_SERVICE)
              .setPriority(NotificationCompat.PRIORITY_MIN)
              .setChannelId(channelId)
              .build();
      startForeground(103, notification);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    PLog.i(TAG , "TicketingService started");
    //clear all possible previous/delayed callbacks on the handler
    handler.removeCallbacksAndMessages(null);
    // Must come before start(), which reads the stop flag set here.
    checkIfAllowedToRun();
    startForeground();
    start();
    PLog.i(TAG , "TicketingService should have started");

    // Self-destruct timer: 5,000 ms times 60 is 300,000 ms, so the service stops five minutes
    // after the latest start command unless a later start clears this callback first.
    handler.postAtTime(this::killSelf, TAG_KILL_SELF, SystemClock.uptimeMillis() + MIN_TIME_BETWEEN_API_CALLS * 60);

    // START_STICKY lets the system recreate the service after it is killed; onStartCommand then
    // runs again, possibly with a null intent, which this method never reads.
    return START_STICKY;
  }

  private void start() {
    //should take care of stopping the service in the case we were brought back into memory but we are still flagged to stop
    if(stop){
      killSelf();
      return;
    }
    checkOpenTickets();
  }

  /**
   * Removes every pending callback before stopSelf so no queued request or timer runs against a
   * stopping service.
   */
  private void killSelf(){
    unlinkEverything();
    stopSelf();
  }

  private void unlinkEverything(){
    //clear all possible callbacks on the handler
    handler.removeCallbacksAndMessages(null);
  }

  /**
   * A single Runnable instance, posted by scheduleCallback, that forwards to the method of the
   * same name.
   */
  Runnable getOpenTicketsFromServer = new Runnable() {
    @Override
    public void run() {
      getOpenTicketsFromServer();
    }
  };

  private void checkIfAllowedToRun(){
    //should take care of stopping the service in the case we were brought back into memory but we are still flagged to stop
    stop = !ApplicationSettings.getAllowedToRunUploadingService(this);
  }

  /**
   * Posts the callback no sooner than MIN_TIME_BETWEEN_API_CALLS after the last request, with a
   * floor of 10 ms. Example: a request 2,000 ms ago gives 5,000 - 2,000 = 3,000 ms; before any
   * request lastApiCallTime is zero, the result is hugely negative and becomes 10 ms.
   */
  private void scheduleCallback(Runnable callback){
    //eligible for next call?
    long delay = (lastApiCallTime + MIN_TIME_BETWEEN_API_CALLS - System.currentTimeMillis());

    delay = delay < 10 ? 10 : delay;

    PLog.i(TAG , "TicketingService is delaying the call - next call in " + delay + " milliseconds");
    handler.postDelayed(callback, delay);

    // The callback is already queued, so when running is no longer allowed it still fires once,
    // and the kill tagged with TAG_KILL_SELF follows 100 ms after it.
    checkIfAllowedToRun();
    if(stop){
      handler.postAtTime(() -> {
        PLog.i(TAG , "TicketingService will stop because the flag is set to not allow the callback to run");
        killSelf();
      }, TAG_KILL_SELF, SystemClock.uptimeMillis() + delay + 100);
    }
  }

  /**
   * Counts the operator's open tickets and decides whether to fetch more. A null database manager
   * or a count of -1 stops the service; a count above 30 schedules nothing and leaves the service
   * waiting for the five-minute kill. Example: 12 open tickets gives 12 <= 30, so 50 - 12 = 38 ids
   * are requested.
   */
  private void checkOpenTickets(){
    PPDatabaseManager ppDb = createPPDatabaseManager();

    if(ppDb == null){
      PLog.e(TAG , "When trying to check for open tickets, the database manager was null so we will kill the service");
      killSelf();
    }
    else {
      int openTickets = ppDb.countOpenTickets(ApplicationSettings.getOperatorId(getApplicationContext()));
      if(openTickets != -1) {
        if(openTickets <= THRESHOLD_OPEN_TICKETS) {
          this.emptyTicketFetchCount = MAX_OPEN_TICKETS - openTickets;
          PLog.i(TAG , "The local database has " + openTickets + " open tickets so we will attempt to grab more from the server");
          scheduleCallback(getOpenTicketsFromServer);
        }
        // Closed right away; the response path opens its own database manager when the reply
        // arrives.
        ppDb.close();
      }
      else{
        PLog.e(TAG , "Error - The local database indicates we have -1 open tickets");
        ppDb.close();
        killSelf();
      }
    }

  }

  /**
   * Stores ids from a server response. With status 200 each element of data is read as an object
   * whose internalcitationumber field gives the alphanumeric number; any other status stores
   * nothing. If reading as objects throws, data is read again as a plain array of integer ids with
   * "0" as the alphanumeric part, and rows added before the failure stay in the database. A null
   * database manager skips everything.
   */
  private void addOpenTicketsToDB(JSONObject resp){
    PPDatabaseManager ppDb = createPPDatabaseManager();

    if(ppDb != null){
      try {
        JSONArray dataArray;
        try {
          if (resp.getInt("status") == 200) {
            dataArray = resp.getJSONArray("data");
            String operatorId = ApplicationSettings.getOperatorId(getApplicationContext());
            for (int i = 0; i < dataArray.length(); i++) {
              JSONObject ticketId = dataArray.getJSONObject(i);
              int ticketIdInt        = ticketId.getInt("");
              String ticketIdAlpha    = ticketId.getString("internalcitationumber");

              ppDb.addOpenTickets(ticketIdInt , ticketIdAlpha , operatorId);
            }
          }
        }
        catch (Exception e){
          PLog.e(TAG , "Error while parsing the json response:" + resp.toString(), e);
          //fall back to reading the data as a plain array of ticket ids
          try {
            dataArray = resp.getJSONArray("data");
            String operatorId = ApplicationSettings.getOperatorId(getApplicationContext());
            for (int i = 0; i < dataArray.length(); i++) {
              ppDb.addOpenTickets(dataArray.getInt(i) , "0" , operatorId);
            }
          }
          catch (Exception x){
            PLog.e(TAG , x);
          }
        }
      }finally {
        // The finally block closes the database on every path, including when both parse attempts
        // fail.
        ppDb.close();
        PLog.i(TAG , "Finished adding open tickets to the local database");
      }
    }
  }

  private void getOpenTicketsFromServer(){
    String operatorId = ApplicationSettings.getOperatorId(getApplicationContext());
    String operatorUserId = ApplicationSettings.getOperatorUserId(getApplicationContext());
    // Recorded before the call is made, so scheduleCallback spaces the next request from when this
    // one started.
    lastApiCallTime = System.currentTimeMillis();
    PLog.i(TAG , "Calling the server to get open tickets for operator " + operatorId);
    // A fresh response handler per call; the result arrives later through handleResponse or
    // handleError.
    new ServerCalls(makeResponseHandler()).createTicketIds(Integer.toString(emptyTicketFetchCount), operatorId,
        operatorUserId, ApplicationSettings.getSessionKey(this));
  }


  /**
   * Only OPEN_TICKET_IDS responses are stored; any other call type is logged as Unknown. A success
   * of any type resets the failure count.
   */
  private void handleResponse(JSONObject resp, ServerCalls.CallType call){
    retries = 0;
    String kind = "Unknown";
    if (call == ServerCalls.CallType.OPEN_TICKET_IDS){
      kind = "Open Ticket Ids";
      addOpenTicketsToDB(resp);
    }
    PLog.i(TAG , "TicketingService " + kind + " Response: " + resp.toString());
  }

  /**
   * Counts a failure without retrying; the fourth failure in a row makes retries 4, greater than
   * 3, and stops the service. The stop flag set here lasts only until the next start command,
   * which recomputes it from the settings.
   */
  private void handleError(Throwable e , String errorResponse){
    ++retries;
    if(retries > 3){
      stop = true;
      PLog.e(TAG , "TicketingService Error - Exceeded number of retries. Stopping the service - " + e.getMessage(), new IOException(e));
      killSelf();
    }
    else{
      PLog.e(TAG , "TicketingService Error - Retries ("+retries+") aren't over limit so doing nothing... - " + e.getMessage(), new IOException(e));
    }
  }

  private PJsonHttpResponseHandler makeResponseHandler() {
    PJsonHttpResponseHandler rh = new PJsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        PJsonHttpResponseHandler rh = this;
        // The call type tells handleResponse which request this response answers.
        ServerCalls.CallType call = rh.getCall();
        handleResponse(response , call);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        handleError(throwable , responseString);
      }
    };
    return rh;
  }

  /**
   * Returns null when the database cannot be opened; every caller checks for null before use.
   */
  private PPDatabaseManager createPPDatabaseManager() {
    PPDatabaseManager ppDb = null;
    try {
      ppDb = new PPDatabaseManager(this);
    } catch (SQLiteException e) {
      PLog.logException(TAG, e);
    }
    return ppDb;
  }
}
