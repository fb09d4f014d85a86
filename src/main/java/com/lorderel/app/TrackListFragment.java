/*
 * Shows the chapters of one library item as a list, using a PlayerTrackAdapter that reports play
 * taps to the supplied listener. newInstance stores the model and the listener on the instance,
 * and onCreateView builds the adapter that the list actually uses. Between onStart and onStop the
 * fragment receives download results from EventBus on the main thread and passes them to that
 * adapter.
 */
package com.lorderel.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorderel.app.adapter.PlayerTrackAdapter;
import com.lorderel.app.model.LibraryModel;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TrackListFragment extends BaseFragment {

    public static final String TAG = "TrackListFragment";
    private LibraryModel libraryModel;
    private PlayerTrackAdapter playerTrackAdapter;
    private PlayerTrackAdapter.PlayClickListener playClickListener;
    
    /**
     * A null model is replaced by an empty LibraryModel so that onCreateView still builds a list.
     * The adapter made here is replaced in onCreateView, so getAdapter returns this one only until
     * the view exists.
     */
    public static TrackListFragment newInstance(Context context, LibraryModel libraryModel,PlayerTrackAdapter.PlayClickListener playClickListener){
        TrackListFragment fragment = new TrackListFragment();
        if(libraryModel == null){
            libraryModel = new LibraryModel(null);
        }
        fragment.libraryModel = libraryModel;
        fragment.playClickListener = playClickListener;

        fragment.playerTrackAdapter = new PlayerTrackAdapter(context , fragment, playClickListener,libraryModel);
        fragment.playerTrackAdapter.setList(libraryModel.chapters);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View root = inflater.inflate(R.layout.fragment_tracklist, container, false);
    	// Fields set by newInstance are absent when the fragment is built through its no-arg
    	// constructor, as happens when the system recreates it. In that case an empty layout is
    	// returned with no adapter and no action bar.
    	if(libraryModel == null) return root;
        playerTrackAdapter = new PlayerTrackAdapter(getContext() , this, playClickListener,libraryModel);
        ListView trackLv = root.findViewById(R.id.generic_lv);
        
        trackLv.setAdapter(playerTrackAdapter);
        playerTrackAdapter.setList(libraryModel.chapters);
        playerTrackAdapter.retrieveDownloadStatus();

        getABNActionBar(root).setTitle(R.string.Track_List, null).setLeft(R.drawable.back_icon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popFragment();
            }
        });

        return root;
    }

    public PlayerTrackAdapter getAdapter(){
        return playerTrackAdapter;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ABDownloadService.DownloadResult res) {
        // The adapter is null when onCreateView returned early.
        if(playerTrackAdapter != null){
            playerTrackAdapter.onMessageEvent(res);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started and unregistered in onStop, so results posted while the
        // fragment is stopped are not delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
