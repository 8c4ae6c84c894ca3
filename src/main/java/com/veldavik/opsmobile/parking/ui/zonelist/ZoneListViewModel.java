/*
 * Holds the zone list for the zone screen. The full list is loaded once on a background
 * HandlerThread, and a MediatorLiveData combines it with the current filter text. A change to
 * either source recomputes the output using the latest value of the other, so a filter typed
 * before loading finishes applies once the list arrives. The worker thread lives as long as the
 * view model and is quit in onCleared.
 */
package com.veldavik.opsmobile.parking.ui.zonelist;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;

import com.veldavik.opsmobile.core.common.Zone;
import com.veldavik.opsmobile.core.utils.TicketUtils;

import java.util.ArrayList;
import java.util.List;

public class ZoneListViewModel extends AndroidViewModel {
    private static final String LOG_TAG = "ZoneListViewModel";

    private final MutableLiveData<List<Zone>> mSourceZoneListLiveData = new MutableLiveData<>();
    private final MutableLiveData<String> mFilterLiveData = new MutableLiveData<>();
    private final MediatorLiveData<List<Zone>> mZoneListLiveData = new MediatorLiveData<>();

    private final HandlerThread mWorkerHandlerThread;
    private final Handler mWorkerHandler;

    public ZoneListViewModel(Application application) {
        super(application);

        // Dedicated background-priority thread, used only for the single loadList call.
        mWorkerHandlerThread = new HandlerThread("ZoneListViewModel.worker", Process.THREAD_PRIORITY_BACKGROUND);
        mWorkerHandlerThread.start();
        mWorkerHandler = new Handler(mWorkerHandlerThread.getLooper());

        // Both sources call the same method, each passing its new value plus the other source's
        // current value.
        mZoneListLiveData.addSource(mSourceZoneListLiveData, (zoneList) -> updateZoneList(zoneList, mFilterLiveData.getValue()));
        mZoneListLiveData.addSource(mFilterLiveData, (filter) -> updateZoneList(mSourceZoneListLiveData.getValue(), filter));

        loadList();
    }

    private void updateZoneList(final List<Zone> zoneList, final String filter) {
        // A null filter behaves as empty, which passes the whole list through.
        String newFilter = "";

        if (filter != null) {
            newFilter = filter.trim().toLowerCase();
        }

        // While the source list is still null nothing is posted, so observers get no value until
        // loading completes.
        if (zoneList != null) {
            if (newFilter.length() > 0) {
                final List<Zone> filteredList = new ArrayList<>();
                for (Zone z : zoneList) {
                    // Case-insensitive substring match on toString: the filter "  North " becomes
                    // "north" and matches a zone whose toString is "North Lot".
                    if (z.toString().toLowerCase().contains(newFilter)) {
                        filteredList.add(z);
                    }
                }

                mZoneListLiveData.postValue(filteredList);
            } else {
                mZoneListLiveData.postValue(zoneList);
            }
        }
    }

    /* package */ LiveData<List<Zone>> getZoneListLiveData() {
        return mZoneListLiveData;
    }

    /* package */ void updateFilter(String filter) {
        // postValue lets callers on any thread set the filter; several posts before the main
        // thread runs keep only the last one.
        mFilterLiveData.postValue(filter);
    }

    private void loadList() {
        mWorkerHandler.post(() -> {
            // Runs on the worker thread; postValue hands the result over to the main thread.
            ArrayList<Zone> zones = TicketUtils.getZoneList(getApplication(), true);
            mSourceZoneListLiveData.postValue(zones);
        });
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        // Quitting drops the load if it has not started yet.
        mWorkerHandlerThread.quit();
    }
}
