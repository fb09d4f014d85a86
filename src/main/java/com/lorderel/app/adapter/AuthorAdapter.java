/*
 * Feeds a list of Author rows, some of them headers, into a ListView and forwards taps on
 * non-header rows to a FictionNonFictionFragment listener. setAuthors replaces the list and
 * refreshes the view; until it is called, the adapter reports zero rows.
 */
package com.lorderel.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorderel.app.FictionNonFictionFragment;
import com.lorderel.app.R;
import com.lorderel.app.model.Author;

import java.util.List;

public class AuthorAdapter extends BaseAdapter {

	private Context context;

	private FictionNonFictionFragment.FictionNonFictionListenerAuthor fictionNonFictionListener;

	private List<Author> authors;

	public AuthorAdapter(final Context context, FictionNonFictionFragment.FictionNonFictionListenerAuthor fictionNonFictionListener) {
		this.context = context;
		this.fictionNonFictionListener = fictionNonFictionListener;
	}

	public void setAuthors(List<Author> authors) {
		this.authors = authors;
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder holder = null;

		// Row views are recycled. A new view gets a ViewHolder stored as its tag, and a reused
		// view hands its holder back, so findViewById runs once per view.
		if (convertView == null) {
			convertView = layoutinflater.inflate(R.layout.row_fiction_nonfiction, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Author author = authors.get(position);
		// The click listener is reassigned on every bind, with null for headers, because a
		// recycled view may still carry the listener from a non-header author.
		boolean isHeader = author.isHeader();

		holder.titleTv.setText(author.name);

		// Header rows are not clickable
		holder.itemView.setOnClickListener(isHeader ? null : new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A null listener is allowed; taps then do nothing.
				if (null != fictionNonFictionListener) {
					fictionNonFictionListener.onSelection(author);
				}
			}
		});

		return convertView;
	}

	@Override
	public int getCount() {
		return (null == authors) ? 0 : authors.size();
	}

	@Override
	public Object getItem(int position) {
		return authors.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they do not stay stable across setAuthors calls.
		return position;
	}

	public class ViewHolder {
		private View itemView;
		private TextView titleTv;
		private ImageView arrowIv;

		public ViewHolder(View view) {
			itemView = view;
			titleTv = (TextView) view.findViewById(R.id.title_tv);
			arrowIv = (ImageView) view.findViewById(R.id.arrow_iv);
		}
	}
}
