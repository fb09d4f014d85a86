/*
 * Shows browse sections in a vertical ListView, where each row has a title, a horizontal strip of
 * book cards and a "see all" link. getView binds a BrowseMain to a recycled row, addAllBooks
 * rebuilds the strip from its booksList, and addItem inflates one card with jacket image, title,
 * author and rating. Taps are routed through the BaseFragment: a card opens
 * "BrowseBookDescFragment" with the book id, and "see all" opens "BrowseDetailFragment" with the
 * whole section. Card width and right margin are read once in the constructor and used for every
 * card.
 */
package com.lorderel.app.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorderel.app.BaseFragment;
import com.lorderel.app.Config;
import com.lorderel.app.R;
import com.lorderel.app.model.Book;
import com.lorderel.app.model.BrowseMain;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.util.UnivImgCfg;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class BrowseAdapter extends BaseAdapter {
	private Context context;
	private BaseFragment baseFragment;
	private List<BrowseMain> browseMains;
	private LayoutInflater layoutInflater;

	private int itemWidth, rightMargin;

	public ImageLoader imageLoader;

	public BrowseAdapter(Context context, BaseFragment baseFragment) {
		this.context = context;
		this.baseFragment = baseFragment;
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// getDimension returns pixels as a float and the cast truncates, so 120.75px becomes a
		// 120-pixel card.
		itemWidth = (int) this.context.getResources().getDimension(R.dimen.browse_img_width);
		rightMargin = (int) this.context.getResources().getDimension(R.dimen.padding_mid);
		imageLoader = ImageLoader.getInstance();
	}

	public void setList(List<BrowseMain> browseMains) {
		this.browseMains = browseMains;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (null == browseMains) ? 0 : browseMains.size();
	}

	@Override
	public Object getItem(int position) {
		return browseMains.get(position);
	}

	@Override
	public long getItemId(int position) {
		return browseMains.indexOf(getItem(position));
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder holder = null;
		if (view == null) {
			view = inflater.inflate(R.layout.row_browse, null);
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		final BrowseMain browseMain = browseMains.get(position);
		holder.titleTv.setText(browseMain.title);

		// The strip is rebuilt on every bind, so each scroll to a row re-inflates all of its
		// cards.
		addAllBooks(holder.itemContainerLl, browseMain);

		holder.seeAllTv.setTag(position);
		// A new listener captures this row's browseMain on each bind, so a recycled row never
		// opens the section it showed before.
		holder.seeAllTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// This adapter always sends freeListType as the empty string, and it passes the
				// section whole as a Serializable.
				bundle.putString("freeListType", "");
				bundle.putSerializable("browseMain", browseMain);
				baseFragment.showFragment("BrowseDetailFragment", bundle);
			}
		});
		return view;
	}

	private void addAllBooks(LinearLayout itemContainerLl, BrowseMain browseMain) {
		// Recycled rows still hold the previous section's cards, so the container is emptied
		// before adding. A null booksList leaves the strip empty.
		itemContainerLl.removeAllViews();
		if (null != browseMain.booksList) {
			for (final Book book : browseMain.booksList) {
				addItem(itemContainerLl, book);
			}
		}
	}

	private void addItem(LinearLayout itemContainerLl, final Book book) {
		// Each card gets the fixed itemWidth and a height set by its content, with rightMargin
		// separating it from the next card.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 0, rightMargin, 0);
		View view = layoutInflater.inflate(R.layout.row_browse_item, null);
		itemContainerLl.addView(view, layoutParams);

		ImageView browseIv = (ImageView) view.findViewById(R.id.browse_iv);
		TextView titleTv = (TextView) view.findViewById(R.id.title_tv);
		TextView authorTv = (TextView) view.findViewById(R.id.author_tv);
		ImageView ratingIv = (ImageView) view.findViewById(R.id.rating_iv);

		// The jacket URL is built from the book's ean, and Config chooses the rating image from
		// rating_average.
		imageLoader.displayImage(HTTPRequest.getJacketUrl(book.ean), browseIv, UnivImgCfg.getFullImgDp());
		titleTv.setText(book.title);
		authorTv.setText(book.author);
		ratingIv.setImageResource(Config.getRatingImage(book.rating_average));

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("bookId", book.id);
				bundle.putString("freeListType", "");
				baseFragment.showFragment("BrowseBookDescFragment", bundle);
			}
		});
	}

	// Inflates the book item views in the background and attaches them on the UI thread
	private class ViewAppenderAsyncTask extends AsyncTask<String, Void, List<View>> {
		LinearLayout containerLl;
		List<Book> booksList;
		List<LinearLayout.LayoutParams> layoutParams;

		private ViewAppenderAsyncTask(LinearLayout itemContainerLl, List<Book> booksList) {
			this.containerLl = itemContainerLl;
			this.booksList = booksList;
		}

		@Override
		protected List<View> doInBackground(String... params) {
			// Views and their layout params are built into two lists with matching indexes, one
			// entry per book. A null booksList yields two empty lists.
			List<View> lstView = new ArrayList<View>();
			layoutParams = new ArrayList<LinearLayout.LayoutParams>();
			if (null != booksList) {
				for (final Book book : booksList) {
					View view = layoutInflater.inflate(R.layout.row_browse_item, null);
					lstView.add(view);
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.setMargins(0, 0, rightMargin, 0);
					ViewAppenderAsyncTask.this.layoutParams.add(layoutParams);
				}
			}
			return lstView;
		}

		@Override
		protected void onPostExecute(List<View> lstView) {
			// Entry i of the inflated views and params is paired with booksList entry i, so the
			// book list must keep its size and order between the background step and this one.
			for (int i = 0; i < lstView.size(); i++) {
				final Book book = booksList.get(i);
				View view = lstView.get(i);
				containerLl.addView(view, layoutParams.get(i));
				ImageView browseIv = (ImageView) view.findViewById(R.id.browse_iv);
				TextView titleTv = (TextView) view.findViewById(R.id.title_tv);
				TextView authorTv = (TextView) view.findViewById(R.id.author_tv);
				ImageView ratingIv = (ImageView) view.findViewById(R.id.rating_iv);
				imageLoader.displayImage(HTTPRequest.getJacketUrl(book.ean), browseIv, UnivImgCfg.getFullImgDp());
				titleTv.setText(book.title);
				authorTv.setText(book.author);
				ratingIv.setImageResource(Config.getRatingImage(book.rating_average));
			}
		}

	}

	private class ViewHolder {
		LinearLayout rowBrowseLl, itemContainerLl;
		TextView titleTv, seeAllTv;

		public ViewHolder(View view) {
			// Looks up the row's title, see-all link and strip container once per inflated row.
			rowBrowseLl = (LinearLayout) view.findViewById(R.id.row_browse_ll);
			titleTv = (TextView) view.findViewById(R.id.title_browse_tv);
			seeAllTv = (TextView) view.findViewById(R.id.see_all_tv);
			itemContainerLl = (LinearLayout) view.findViewById(R.id.item_container_ll);
		}
	}
}
