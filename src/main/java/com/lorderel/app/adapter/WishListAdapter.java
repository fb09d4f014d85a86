package com.lorderel.app.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorderel.app.BaseFragment;
import com.lorderel.app.Config;
import com.lorderel.app.HomeActivity;
import com.lorderel.app.R;
import com.lorderel.app.WishListFragment;
import com.lorderel.app.model.WishListModel;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.util.DialogUtil;
import com.lorderel.app.util.UnivImgCfg;
import com.lorderel.app.util.ViewUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.List;

/**
 * Implements list adapter for the wish list and defines resources and interfaces to
 * be used by the adapter
 */
public class WishListAdapter extends BaseAdapter
{
    private Context context;
    private List<WishListModel> lstWishListModels;
    private BaseFragment baseFragment;
    URLConnector.URLListener httpResponseListener;
    private ImageLoader imageLoader;
    /**
     * One MediaPlayer serves all rows, so at most one sample is tracked at a time.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * The button of the row whose sample was started last, reset when that sample is stopped.
     */
    private Button sampleButton = null;
    /**
     * Holds the id of the item whose sample is playing, or null. It is set only once playback has
     * started, so button labels follow the actual playback state.
     */
    public String playingSampleId = null;

    /**
     * Implements the adapter and retains the reference for the fragment
     *
     * @param baseFragment          Reference of the fragment for which this adapter is implemented
     * @param httpResponseListener  URL Response listener
     */
    public WishListAdapter ( BaseFragment baseFragment, URLConnector.URLListener httpResponseListener ) {
        this.context = baseFragment.getContext();
        this.baseFragment = baseFragment;
        this.httpResponseListener = httpResponseListener;
        this.imageLoader = ImageLoader.getInstance();
    }

    /**
     * Sets the data to be displayed on screen.
     *
     * @param lstWishListModels    List of {@link WishListModel}
     */
    public void setList( List<WishListModel> lstWishListModels ) {
        this.lstWishListModels = lstWishListModels;
        notifyDataSetChanged();
    }

    /**
     * Reports and returns the no of {@link WishListModel}
     *
     * @return No of {@link WishListModel}
     */
    @Override
    public int getCount() {
        return lstWishListModels == null ? 0 : lstWishListModels.size();
    }

    /**
     * Returns the {@link WishListModel} object at the specified list index
     *
     * @param index Index of the book in list
     *
     * @return Specified {@link WishListModel} object
     */
    @Override
    public Object getItem( int index ) {
        return lstWishListModels.get(index);
    }

    /**
     * Returns the index of the specified {@link WishListModel} in the list
     *
     * @param index Index of the book in list
     *
     * @return Index of the specified {@link WishListModel} in the list
     */
    @Override
    public long getItemId( int index ) {
        return lstWishListModels.indexOf(getItem(index));
    }

    /**
     * Renders the GUI components of the adapter and assigns required listeners
     *
     * @param position Position of the item in the list
     * @param convertView Item view from the UI
     * @param parent Parent view from the UI
     *
     * @return Specific view for an adapter
     */
    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        ViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        if ( convertView == null )
        {
            convertView = inflater.inflate( R.layout.row_wish_list, null );
            holder = new ViewHolder();
            holder.browseDetailLl = (LinearLayout)convertView.findViewById( R.id.row_wishlist_ll );
            holder.titleTv = (TextView) convertView.findViewById( R.id.wishlist_title_tv );
            holder.authorTv = (TextView) convertView.findViewById( R.id.wishlist_author_tv );
            holder.browseBookIv = (ImageView) convertView.findViewById( R.id.wishlist_book_iv );
            holder.ratingIv = (ImageView) convertView.findViewById( R.id.wishlist_rating_iv );
            holder.playSampleBtn = (Button) convertView.findViewById( R.id.play_sample_btn );
            holder.buyBookBtn = (Button) convertView.findViewById( R.id.wishlist_buy_btn );
            holder.removeFromWishlistBtn = (Button) convertView.findViewById( R.id.wishlist_remove_btn );

            convertView.setTag( holder );
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        final WishListModel wishListModel = lstWishListModels.get( position );
        holder.titleTv.setText(wishListModel.book.title.trim());
        holder.authorTv.setText(wishListModel.book.author.trim());
        imageLoader.displayImage(HTTPRequest.getJacketUrl(wishListModel.book.ean), holder.browseBookIv, UnivImgCfg.getFullImgDp());
        holder.ratingIv.setImageResource( Config.getRatingImage(ViewUtil.parseFloat(wishListModel.book.rating)) );

        final Button playSampleBtn = holder.playSampleBtn;
        // The label is recomputed on each bind because recycled buttons keep the text of the row
        // they showed before.
        playSampleBtn.setText( holder.playSampleBtn.getResources().getString( isSamplePlaying( wishListModel ) ? R.string.stop_sample : R.string.play_sample ) );
        playSampleBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                if ( isSamplePlaying( wishListModel ) )
                {
                    killMediaPlayer( playSampleBtn );
                }
                else{
                    playSample(wishListModel, playSampleBtn);
                }
            }
        } );

        holder.buyBookBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                Bundle bundle = new Bundle();
                bundle.putString( "bookId", wishListModel.book_id );
                // Switches to the first tab before showing the book description.
                baseFragment.setCurrentTab( HomeActivity.TAB_INDEX_BROWSE );
                baseFragment.showFragment( "BrowseBookDescFragment", bundle );
            }
        });

        holder.removeFromWishlistBtn.setId(position);
        holder.removeFromWishlistBtn.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                // The server's answer goes to httpResponseListener
                                                                // under the remove-wishlist request code.
                                                                removeWishList(wishListModel.book_id);
                                                            }
                                                        }
        );

        return convertView;
    }

    /**
     * Implements ViewHolder class to hold GUI related information for cache and optimized data access
     */
    private class ViewHolder
    {
        private LinearLayout browseDetailLl;
        private TextView titleTv, authorTv;
        private ImageView browseBookIv, ratingIv;
        private Button playSampleBtn, buyBookBtn, removeFromWishlistBtn;
    }

    /**
     * Executes URL to remove specified book from the wish list
     *
     * @param bookId "id" of the book used in the backend for specified book
     */
    private void removeWishList( String bookId )
    {
        List<NameValue> params = HTTPRequest.getBaseQueryParams(HTTPRequest.RequestCode.REQ_CODE_REMOVE_WISHLIST);
        params.add(new NameValue("action", "remove"));
        params.add(new NameValue("id", bookId));
        params.add(new NameValue("device_id", WishListFragment.deviceId));
        // A missing auth token is sent as an empty value.
        params.add(new NameValue("auth_token", WishListFragment.user.authToken != null ? WishListFragment.user.authToken : ""));

        URLConnector connector = new URLConnector(baseFragment, DialogUtil.createProgressDialog(context, 0));
        connector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_REMOVE_WISHLIST, "https://www.booksite.example/index.php", "get", false, params, httpResponseListener);
    }

    /**
     * Checks whether the sample of the specified book is playing
     *
     * @return True, if the sample of the specified book is playing, otherwise false
     */
    private boolean isSamplePlaying(WishListModel model)
    {
        // Returns false while no sample is playing, because equalsIgnoreCase(null) is false.
        return model.id.equalsIgnoreCase(playingSampleId);
    }

    /**
     * Starts playing sample of the specified book
     *
     * @param wishListModel  Model of audio book
     * @param sampleBtn     Button to sample audio book
     */
    public void playSample( final WishListModel wishListModel, final Button sampleBtn )
    {
        // An earlier sample, playing or still preparing, is stopped first, and the list is
        // refreshed so that row's button returns to "Play sample". Otherwise a playing HomeActivity
        // player is stopped so the two don't overlap.
        if ( TextUtils.isEmpty(playingSampleId) == false || mediaPlayer != null ) {
            killMediaPlayer( sampleButton );
            notifyDataSetChanged();
        } else if ( HomeActivity.mp != null && HomeActivity.mp.isPlaying() ) {
            HomeActivity.mp.stop();
        }

        // The button stays disabled until preparation finishes, or until opening the URL fails,
        // which blocks repeat taps meanwhile.
        sampleBtn.setEnabled( false );
        sampleButton = sampleBtn;

        String url = "https://media.booksite.example/index.php?mobile=1&droidv2=1&alloy=1.1&alloy=1.0&json=1&page=download&action=sample" +"&id="+wishListModel.book.bookId;
        mediaPlayer = new MediaPlayer();

        try
        {
            mediaPlayer.setDataSource(url);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared( final MediaPlayer mediaPlayer ) {
                    mediaPlayer.start();
                    sampleBtn.setText( R.string.stop_sample );
                    sampleBtn.setEnabled( true );
                    playingSampleId = wishListModel.id;

                    Log.d("WishListAdapter", "Sample playing = " + url);
                }
            });
            // Also called when preparing or playing fails and no error listener is set.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion( MediaPlayer mediaPlayer ) {
                    killMediaPlayer( sampleBtn );
                }
            });

            // Prepares in the background, so the UI thread is not blocked while the stream loads.
            // Playback starts in onPrepared.
            mediaPlayer.prepareAsync();
        }
        catch (IOException e)
        {
            killMediaPlayer( sampleBtn );
            Log.e("WishListAdapter", "Could not open file for playback.", e);
        }
    }

    /**
     * Resets the given button, which may be null, clears playingSampleId, then stops and releases
     * the player. Exceptions from stop or release are only printed. Nothing happens if no player
     * is held; a released player is dropped.
     */
    public void killMediaPlayer( final Button sampleBtn )
    {
        if(mediaPlayer!=null)
        {
            if (sampleBtn != null) {
                sampleBtn.setEnabled(true);
                sampleBtn.setText(R.string.play_sample);
            }

            playingSampleId = null;

            try {
                if(mediaPlayer.isPlaying())
                    mediaPlayer.stop();
                mediaPlayer.release();
            }catch (Exception ex){
                ex.printStackTrace();
            }
            mediaPlayer = null;
        }
    }
}
