/*
 * Shows the operator's pending license-plate-recognition violations in a swipe-to-refresh list
 * backed by the local database, and turns a chosen violation into a ticket. onResume fills the
 * list from the database and then asks the server for fresh data, whose reply in handleResponse
 * replaces the stored rows and reloads the list. PubNub messages, subscribed in onStart and
 * removed in onStop, add or delete single rows while the screen is started. Tapping a row asks the
 * server for image records, downloads each image on its own thread and then opens
 * TicketingActivity with the violation's fields. Swiping a row away delays the local and server
 * deletion by five seconds so the snackbar can undo it.
 */
package com.veldavik.opsmobile.parking;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonObject;
import com.veldavik.opsmobile.core.common.LPRViolation;
import com.veldavik.opsmobile.core.db.PPDatabaseManager;
import com.veldavik.opsmobile.core.http.ServerCalls;
import com.veldavik.opsmobile.core.http.fakeapachehttp.RequestParams;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.ImageUtils;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.TicketUtils;
import com.veldavik.opsmobile.core.utils.ViewUtils;
import com.veldavik.opsmobile.parking.adapters.LprViolationsItemTouchHelper;
import com.veldavik.opsmobile.parking.adapters.LprViolationsRecyclerViewAdapter;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LPRViolationsActivity extends BaseParkingActivity implements LprViolationsRecyclerViewAdapter.IViolationCallbackListener {

	private static final String TAG = LPRViolationsActivity.class.getSimpleName();
	
	private SwipeRefreshLayout swipeRefreshLayout;
	private RecyclerView lprViolationsRecyclerView;
	private TextView noRecordsTextView;
	private LprViolationsRecyclerViewAdapter mLprRvAdapter;
	/**
	 * The adapter is given this same list object, so every refresh clears and refills it in place
	 * rather than assigning a new list.
	 */
	private List<LPRViolation> lprViolationsList = new ArrayList<>();
	
	private ViewGroup parentLayout;
	/**
	 * Set by onItemClicked and read later by checkImages, downloadImages and issueTicket, so it
	 * outlives the server round trip; a retry from the error dialog reuses it.
	 */
	private LPRViolation selectedLPRViolation;
	/**
	 * Created on first use and reused; dismissed when the images reply arrives and in onDestroy.
	 */
	private ProgressDialog checkingImagesProgressDialog;

	// this handler will be used to auto execute the actual deleting of the
	// removed item - if after 5 seconds the user didn't tap on the undo button.
	private Handler handler = new Handler();

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lprviolations);
		ViewUtils.setupUI(findViewById(R.id.parent), this);
		initUI();
		initComponents();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with removePubnubListener in onStop, so PubNub changes reach the list only
		// between those two callbacks.
		subscribeToPubnub(lprPubnubCallback);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The stored rows are shown at once; the server refresh then replaces them when the
		// GET_LPR_VIOLATION reply comes back.
		localRefresh();
		autoServerRefresh();
	}

	private void initUI() {
		parentLayout = findViewById(R.id.parent);
		lprViolationsRecyclerView = findViewById(R.id.lpr_violations_recycler_view);
		swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
		noRecordsTextView = findViewById(R.id.emptyView);
	}

	private void initComponents() {
		//create lpr violations download path if it doesn't exist (create the directory structure as well)
		File jpegPath = new File(getLPRImagesDownloadPath());
		PLog.d(TAG, "creating directory: " + jpegPath.getAbsolutePath());

		// mkdirs also creates every missing parent folder of the download path.
		if (!jpegPath.exists()) {
			jpegPath.mkdirs();
		}

		lprViolationsRecyclerView.setHasFixedSize(true);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		lprViolationsRecyclerView.setLayoutManager(linearLayoutManager);
		// The activity is passed as the adapter's IViolationCallbackListener, so row taps and
		// removals come back to onItemClicked and onItemRemoved.
		mLprRvAdapter = new LprViolationsRecyclerViewAdapter(lprViolationsList, this);
		lprViolationsRecyclerView.setAdapter(mLprRvAdapter);
		// Hidden at first; localRefresh sets its visibility from the list size.
		noRecordsTextView.setVisibility(View.GONE);

		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The pull spinner stays on until handleResponse or handleError turns it off.
				serverRefresh();
			}
		});

		LprViolationsItemTouchHelper itemTouchHelper = new LprViolationsItemTouchHelper(mLprRvAdapter);
		new ItemTouchHelper(itemTouchHelper).attachToRecyclerView(lprViolationsRecyclerView);
	}

	@Override
	public void onStop() {
		// Undoes the subscription made in onStart.
		removePubnubListener(lprPubnubCallback);
		super.onStop();
	}

	SubscribeCallback lprPubnubCallback = new SubscribeCallback()
	{

		@Override
		public void status(final PubNub pubnub, final PNStatus status)
		{
			// Status events are only logged; no category changes the list.
			if (status.getCategory() == PNStatusCategory.PNUnexpectedDisconnectCategory) {
				PLog.i("PubNub connectivity lost");
			}
			else if (status.getCategory() == PNStatusCategory.PNConnectedCategory) {
				PLog.i("PubNub connected");
			}
			else if (status.getCategory() == PNStatusCategory.PNReconnectedCategory) {
				PLog.i("PubNub connectivity lost");
			}
			else if (status.getCategory() == PNStatusCategory.PNDecryptionErrorCategory) {
				PLog.i("PubNub decrypt error");
			}
		}

		@Override
		public void message(PubNub pubnub, PNMessageResult message) {

			// Only messages carrying an lpr_violation object are used: status "deleted" removes
			// the row named by data.lpr_violation_id, status "new" stores and appends the record
			// in data, and any other status is ignored.
			if (message.getMessage().getAsJsonObject().has("lpr_violation")) {
				final JsonObject msg = message.getMessage().getAsJsonObject().get("lpr_violation").getAsJsonObject();
				if (msg.has("status") && msg.get("status").getAsString().equals("deleted")) {
					int violationID = msg.get("data").getAsJsonObject().get("lpr_violation_id").getAsInt();
					removeDeletedViolation(violationID);
				}
				else if (msg.has("status") && msg.get("status").getAsString().equals("new")) {
					// The list, adapter and database are changed on the UI thread, as
					// removeDeletedViolation also does.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							JSONObject data = null;
							try {
								// Converted from the Gson object to org.json because LPRViolation
								// is built from a JSONObject.
								data = new JSONObject(msg.get("data").getAsJsonObject().toString());

								LPRViolation violation = new LPRViolation(data);
								PPDatabaseManager ppDatabaseManager = new PPDatabaseManager(LPRViolationsActivity.this);
								// Saved to the database as well as added to the list, so a later
								// localRefresh still shows it.
								ppDatabaseManager.saveLPRViolation(violation);
								ppDatabaseManager.close();
								// Appended at the end with no check for a row that already has the
								// same id.
								lprViolationsList.add(violation);
								mLprRvAdapter.notifyDataSetChanged();
								setActivityTitle(mLprRvAdapter.getItemCount());

							} catch (Exception e) {
								PLog.e(TAG, e);
							}
						}
					});
				}
			}
		}

		@Override
		public void presence(PubNub pubnub, PNPresenceEventResult presence) {
			PLog.i("Pubnub presence event");
		}
	};

	@Override
	public void onItemClicked(LPRViolation lprViolation) {
		// Stored so the image check and the ticket launch can find it after their asynchronous
		// server calls.
		selectedLPRViolation = lprViolation;
		checkImages();
	}

	@Override
	public void onItemRemoved(final LPRViolation lprViolation) {

		// showing snack bar with Undo option
		final Snackbar snackbar = Snackbar.make(parentLayout, Html.fromHtml(getString(R.string.lpr_violation_x_removed_html, lprViolation.lpn)), Snackbar.LENGTH_INDEFINITE);

		//this will run in 5 seconds after called to handler.post.
		//This will be cancelled if the user clicks on the undo button, making undo possible.
		FutureTask<Void> future = new FutureTask<>(new Callable<Void>() {
			@Override
			public Void call() {
				snackbar.dismiss();
				// Removes the row locally by id and sends the server delete, on the handler's main
				// thread.
				deleteViolation(lprViolation);
				return null;
			}
		});
		// Example: a swipe at time zero runs the deletion five seconds later unless the undo
		// cancels it first.
		handler.postDelayed(future, 5000);

		snackbar.setAction("UNDO", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// cancel returns false once the task has started or finished, so an undo tapped
				// after the five seconds changes nothing; the false argument means a running task
				// is not interrupted.
				boolean cancelResult = future.cancel(false);
				if (cancelResult) {
					// Puts the swiped row back through the adapter and updates the title count.
					mLprRvAdapter.restoreLastRemovedItem();
					setActivityTitle(mLprRvAdapter.getItemCount());
				}
			}
		});

		snackbar.setActionTextColor(Color.YELLOW);
		snackbar.show();
		// The title count is taken from the adapter's current item count.
		setActivityTitle(mLprRvAdapter.getItemCount());
	}

	/**
	 * Deletes a violation from the database and server side.
	 */
	private void deleteViolation(LPRViolation lprViolation) {
		// The local removal comes first and is not undone if the server call fails; the
		// DELETE_LPR_VIOLATION reply only shows a toast on failure.
		removeDeletedViolation(lprViolation.id);

		RequestParams requestParams = new RequestParams();
		requestParams.put("lpr_id", String.valueOf(lprViolation.id));
		requestParams.put("operator_id", ApplicationSettings.getOperatorId(LPRViolationsActivity.this));

		// The reply comes back through handleResponse as DELETE_LPR_VIOLATION.
		ServerCalls.makeCommonInstance(LPRViolationsActivity.this).deleteLprViolation(requestParams, ApplicationSettings.getSessionKey(LPRViolationsActivity.this));
	}
	
	/**
	 * Deletes a LPR Violation from the database
	 * @param id the ID of the LPR violation to delete.
	 */
	private void deleteDbViolation(int id) {
		// A new database manager is opened and closed for each deletion.
		PPDatabaseManager ppDatabaseManager = new PPDatabaseManager(this);
		ppDatabaseManager.deleteLPRViolation(String.valueOf(id));
		ppDatabaseManager.close();
	}

	/**
	 * Removes a violation from the database and the list, triggered by a PubNub message or a local action.
	 */
	private void removeDeletedViolation(final int id) {
		// Posted to the UI thread because it is called from the PubNub callback as well as from
		// the delayed task.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				deleteDbViolation(id);
				mLprRvAdapter.removeById(id);
				setActivityTitle(mLprRvAdapter.getItemCount());
			}
		});
	}


	private void issueTicket() {
		// Nothing happens when no row has been tapped.
		if (selectedLPRViolation == null) {
			return;
		}

		Intent intent = new Intent(LPRViolationsActivity.this, TicketingActivity.class);
		intent.putExtra("lprViolationId", selectedLPRViolation.id);
		// Both a Java null and the text "null" count as absent and leave that extra unset; the
		// same test is used for the fields below.
		if (selectedLPRViolation.lpn != null && !selectedLPRViolation.lpn.equals("null")) {
			intent.putExtra("lpn", selectedLPRViolation.lpn);
		}

		if (selectedLPRViolation.stateAbbr != null && !selectedLPRViolation.stateAbbr.equals("null")) {
			intent.putExtra("stateAbbr", selectedLPRViolation.stateAbbr);
		}

		if (selectedLPRViolation.imagePaths !=null) {
			intent.putStringArrayListExtra("imagePaths", selectedLPRViolation.imagePaths);
		}

		if (selectedLPRViolation.firstChalkingId != null && !selectedLPRViolation.firstChalkingId.equals("null")) {
			// Integer.parseInt throws NumberFormatException for a non-numeric id, which is not
			// caught here.
			intent.putExtra("firstChalkingMarkId", Integer.parseInt(selectedLPRViolation.firstChalkingId));
		}

		if (selectedLPRViolation.lastChalkingId != null && !selectedLPRViolation.lastChalkingId.equals("null")) {
			intent.putExtra("chalkingMarkId", Integer.parseInt(selectedLPRViolation.lastChalkingId));
		}

		// The three chalking extras are sent only when lprCreated is present.
		if (selectedLPRViolation.lprCreated !=null && !selectedLPRViolation.lprCreated.equals("null")) {
			intent.putExtra("chalkingMatchDate", selectedLPRViolation.lprCreated);
			intent.putExtra("chalkingFirstMarked", selectedLPRViolation.firstMarked);
			intent.putExtra("chalkingMatchDifference", ViewUtils.getTimeDifferenceinInt(selectedLPRViolation.elapsedTime));
		}

		LPRViolationsActivity.this.startActivity(intent);
		// This screen is closed right after the ticketing screen is started.
		LPRViolationsActivity.this.finish();
	}

	private void setActivityTitle(int itemCount) {
		if (getSupportActionBar()!=null) {
			// The count fills the placeholder of the title string; for example 3 items are passed
			// in as the text "3".
			getSupportActionBar().setTitle(String.format(getString(R.string.lpr_violations_activity_title), String.valueOf(itemCount)));
		}
	}


	private void localRefresh() {
		// Refilled in place because the adapter holds this same list object.
		lprViolationsList.clear();
		lprViolationsList.addAll(TicketUtils.getLPRViolations(this));
		setActivityTitle(lprViolationsList.size());
		if (lprViolationsList.size() > 0) {
			noRecordsTextView.setVisibility(View.GONE);
		}
		else {
			noRecordsTextView.setVisibility(View.VISIBLE);
		}

		mLprRvAdapter.notifyDataSetChanged();

		setupLPRViolationsCount();
	}

	private void serverRefresh() {

		//get the latest violations from the server and replace the ones in the local db
		RequestParams requestParams = new RequestParams();
		requestParams.put("operator_id", ApplicationSettings.getOperatorId(this));
		// The reply arrives in handleResponse as GET_LPR_VIOLATION, which also stops the refresh
		// spinner.
		ServerCalls.makeCommonInstance(LPRViolationsActivity.this).getLprViolation(requestParams, ApplicationSettings.getSessionKey(this));
	}

	private void autoServerRefresh() {
		// Skipped while a pull-to-refresh is already running, so two list requests are not started
		// together.
		if (!swipeRefreshLayout.isRefreshing()) {
			swipeRefreshLayout.setRefreshing(true);
			serverRefresh();
		}
	}

	/**
	 * Gets the absolute path where to download lpr violation images to
	 */
	private String getLPRImagesDownloadPath() {
		// Gives filesDir, then the app label, then lpr_violation_images, with a trailing separator
		// so a file name can be appended directly.
		return getFilesDir()+ File.separator +getString(getApplicationInfo().labelRes)+File.separator+"lpr_violation_images"+ File.separator;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == android.R.id.home) {
			toggle(256);
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void handleResponse(JSONObject response, ServerCalls.CallType callType) {
		PPDatabaseManager ppDatabaseManager;

		switch (callType) {
			case GET_LPR_VIOLATION:
				// Turned off before the reply is checked, so every outcome stops the spinner.
				swipeRefreshLayout.setRefreshing(false);
				if (response != null) {
					try {
						if (response.getInt("status") == 200) {
							JSONArray data = response.getJSONArray("data");
							if (data !=null) {
								ppDatabaseManager = null;
								try {
									ppDatabaseManager = new PPDatabaseManager(this);
									// All stored violations are cleared before the server rows are
									// saved, so the database mirrors the server; if one save
									// throws, rows saved before it stay and the rest are skipped.
									ppDatabaseManager.clearLPRViolations();
									for (int i = 0; i < data.length(); i++) {
										ppDatabaseManager.saveLPRViolation(new LPRViolation(data.getJSONObject(i)));
									}
								}
								catch (Exception e) {
									PLog.logException(TAG, e);
								}
								finally {
									if (ppDatabaseManager!=null) {
										ppDatabaseManager.close();
									}
								}
								// Runs after the finally block closes the database, so the list
								// reloads even when a save failed.
								localRefresh();
							}
						}
						else {
							PLog.e(TAG, "GET_LPR_VIOLATION status is not success");
							showErrorGetLprViolationDialog();
						}
					}
					catch (JSONException e) {
						PLog.logException(TAG, e);
						showErrorGetLprViolationDialog();
					}
				}
				else {
					PLog.e(TAG, "GET_LPR_VIOLATION response is null");
					ViewUtils.showAPIErrorDialog(this);
				}
				break;

			case DELETE_LPR_VIOLATION:
				try {
					if (response != null && response.getInt("status") == 200) {
						PLog.i(TAG, "LPR Violation removed from server");
					}
					else {
						ViewUtils.Toast(getApplicationContext(), R.string.lpr_failed_to_delete_violation, Toast.LENGTH_LONG);
					}
				}
				catch (JSONException e) {
					PLog.e(TAG, e.getMessage(), e);
					ViewUtils.Toast(getApplicationContext(), R.string.lpr_failed_to_delete_violation, Toast.LENGTH_LONG);
				}
				break;

			case GET_LPR_VIOLATION_IMAGES:
				// Dismissed first so the progress dialog closes whatever the reply holds.
				dismissDialogs();
				if (response != null) {
					try {
						if (response.getInt("status") == 200) {
							JSONArray images = response.getJSONArray("data");

							// An empty image array goes straight to the ticket; the break leaves
							// the switch from inside the try.
							if (images == null || images.length() <= 0) { //no lpr images for the current violation
								PLog.i(TAG, "we don't have images for this lpr violation");
								issueTicket();
								break;
							}
							PLog.i(TAG, "start downloading lpr violation images");
							// The progress dialog is already closed while these downloads run.
							downloadImages(images);
						}
						else {
							PLog.e(TAG, "GET_LPR_VIOLATION_IMAGES status is not success");
							showErrorCheckImagesDialog();
						}
					}
					catch (Exception e) {
						PLog.logException(TAG, e);
						showErrorCheckImagesDialog();
					}
				}
				else {
					PLog.e(TAG, "GET_LPR_VIOLATION_IMAGES response is null");
					showErrorCheckImagesDialog();
				}
				break;
		}
	}

	@Override
	public void handleError(final Throwable e, final String callType) {
		// Any failed call stops the spinner, including the image and delete calls, which never
		// started it.
		if (swipeRefreshLayout.isRefreshing()) {
			swipeRefreshLayout.setRefreshing(false);
		}

		ViewUtils.showAPIErrorDialog(this);
	}

	@Override
	public void handleTimeout(ServerCalls.CallType callType) {
		super.handleTimeout(callType);
		showTimeoutDialog();
	}

	@Override
	protected void lprActions(Intent intent) {
		super.lprActions(intent);
		// Only this action reloads the list from the database; other actions get only the parent's
		// handling.
		if ("UPDATE_LPR_VIOLATION_ACTION".equals(intent.getAction())) {
			PLog.i(TAG, "refresh lpr violation list since we received action");
			localRefresh();	
		}
	}

	@Override
	protected void onDestroy() {
		// Closes the progress dialog before the activity goes away.
		dismissDialogs();
		super.onDestroy();
	}

	/**
	 * Checks with the server if there are images available for the current lpr
	 * violation.
	 */
	private void checkImages() {
		if (selectedLPRViolation == null) {
			return;
		}

		// The dialog stays up until handleResponse receives GET_LPR_VIOLATION_IMAGES.
		showCheckingImagesProgressDialog();

		RequestParams requestParams = new RequestParams();
		requestParams.put("operator_id", ApplicationSettings.getOperatorId(LPRViolationsActivity.this));
		requestParams.put("lpr_violation_id", String.valueOf(selectedLPRViolation.id));

		ServerCalls.makeCommonInstance(LPRViolationsActivity.this).getLprViolationImages(requestParams, ApplicationSettings.getSessionKey(LPRViolationsActivity.this));
    }

	/**
	 * Downloads the images in parallel threads, waits for all of them and then issues the ticket.
	 * @param images the JSONArray of images from the server
	 */
	private void downloadImages(final JSONArray images) {
		// Cleared first so a retry does not keep paths from an earlier attempt.
		selectedLPRViolation.imagePaths.clear();
		final ArrayList<Thread> imageDownloadThreads = new ArrayList<>();
		// One thread per image; for example three images start three download threads plus one
		// waiting thread.
		for (int i=0;i<images.length();i++) {
			final int currentIteration = i;
			Thread thread;
			(thread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						JSONObject currentImage = images.getJSONObject(currentIteration);
						// The server's file name is appended to the download folder and checked
						// before anything is written.
						String imagePath = getLPRImagesDownloadPath() + currentImage.getString("file_name");
						// A name that resolves outside the folder throws IOException, which the
						// catch below logs, and that image is skipped.
						if (!isInsideDirectory(new File(getLPRImagesDownloadPath()), new File(imagePath))) {
							throw new IOException("Image file name resolves outside the download directory: " + currentImage.getString("file_name"));
						}
						ImageUtils.byteArrayToImage(imagePath, ImageUtils.downloadImageFromURL(new URL(currentImage.getString("url"))));

						// several download threads add to the same list
						synchronized (selectedLPRViolation.imagePaths) {
							selectedLPRViolation.imagePaths.add(Uri.fromFile(new File(imagePath)).toString());
						}
					}
					catch (Exception e) {
						// A failed image is only logged; the ticket is still issued with the
						// images that succeeded.
						PLog.e(TAG, "Error downloading LPR images: "+e.getMessage(), e);
					}
				}
			})).start();
			imageDownloadThreads.add(thread);

		}

		// Waits on its own thread so join does not block the screen, then returns to the UI thread
		// to open the ticket.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					for (Thread imageDownloadThread : imageDownloadThreads) { //wait for all threads to finish
						imageDownloadThread.join();
					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							issueTicket();
						}
					});
				}
				catch (Exception e) {
					// Reached when the waiting thread is interrupted during join; the ticket is
					// not issued then.
					for (Thread imageDownloadThread : imageDownloadThreads) { //interrupt all the threads
						imageDownloadThread.interrupt();
					}
					PLog.e(TAG, e);
				}
			}
		}).start();
	}

	/**
	 * Checks that the given file resolves to a location inside the given directory.
	 */
	private boolean isInsideDirectory(File directory, File file) throws IOException {
		// getCanonicalPath resolves ".." segments and links first, and the added separator makes a
		// sibling folder with the same prefix fail; example: folder /a/imgs and file
		// /a/imgs/../b.jpg give /a/b.jpg, which lacks the /a/imgs/ prefix.
		String directoryPath = directory.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(directoryPath);
	}

	/**
	 * Error dialog that gets shown when get API for lpr violations fails and user can do nothing about it.
	 */
	private void showErrorGetLprViolationDialog() {
		new AlertDialog.Builder(this, ViewUtils.resolveAlertDialogTheme(this))
			.setTitle(getString(R.string.lpr_error_title))
			.setMessage(getString(R.string.api_error))
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
	}

	/**
	 * Error dialog that gets shown when the check for images failed and the user can retry or skip and issue the ticket without images.
	 */
	private void showErrorCheckImagesDialog() {
		new AlertDialog.Builder(this, ViewUtils.resolveAlertDialogTheme(this))
			.setTitle(getString(R.string.lpr_error_title))
			.setMessage(getString(R.string.checking_images_error))
			.setPositiveButton(getString(R.string.lpr_retry_title), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Retries with the same selected violation.
					checkImages();
				}
			})
			.setNegativeButton(getString(R.string.skip_issue_ticket), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Opens ticketing with whatever imagePaths the violation already holds.
					issueTicket();
				}
			})
			.show();
	}

    /**
     * Shows a "checking images" progress dialog while it's checking and downloading the images from the server
     */
	private void showCheckingImagesProgressDialog() {
		// Built once and reused on later checks; being cancelable lets the back key close it while
		// the server call goes on.
		if (checkingImagesProgressDialog == null) {
			checkingImagesProgressDialog = new ProgressDialog(this);
			checkingImagesProgressDialog.setCancelable(true);
			checkingImagesProgressDialog.setMessage(getString(R.string.checking_images_message));
		}

		// Avoids calling show on a dialog that is already showing.
		if (checkingImagesProgressDialog != null && !checkingImagesProgressDialog.isShowing()) {
			checkingImagesProgressDialog.show();
		}
	}

	/**
	 * Dismisses all the dialogs that are on screen
	 */
	private void dismissDialogs() {
		try {
			// Any exception from dismissing is swallowed so the caller carries on.
			if (checkingImagesProgressDialog != null && checkingImagesProgressDialog.isShowing()) {
				checkingImagesProgressDialog.dismiss();
			}
		}
		catch (Exception e) {
			//ignored
		}
	}
}
