/*
 * Shows billing records in a ListView, one row per BillingHistoryModel with its title, date and
 * amount. setList swaps the list and refreshes the view; a null list shows no rows.
 */
package com.lorderel.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorderel.app.R;
import com.lorderel.app.model.BillingHistoryModel;

import java.util.List;

public class BillingHistoryAdapter extends BaseAdapter {
	private Context context;
	private List<BillingHistoryModel> lstBillingHistoryModels;

	public BillingHistoryAdapter(Context context) {
		this.context = context;
	}

	public void setList(List<BillingHistoryModel> lstBillingHistoryModels) {
		this.lstBillingHistoryModels = lstBillingHistoryModels;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (null == lstBillingHistoryModels) ? 0 : lstBillingHistoryModels.size();
	}

	@Override
	public Object getItem(int position) {
		return lstBillingHistoryModels.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the index of the first element equal to this item, so two equal records both
		// get the lower index. With distinct records it equals the position.
		return lstBillingHistoryModels.indexOf(getItem(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ViewHolder holder = null;

		// A new row looks up its three TextViews once and caches them in a ViewHolder tag; a
		// recycled row reuses them.
		if (null == convertView) {
			holder = new ViewHolder();
			convertView = layoutinflater.inflate(R.layout.row_billing_item, null);
			holder.titleTv = (TextView) convertView.findViewById(R.id.billing_title_tv);
			holder.billDateTv = (TextView) convertView.findViewById(R.id.billing_date_tv);
			holder.billAmountTv = (TextView) convertView.findViewById(R.id.billing_amount_tv);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		BillingHistoryModel billingHistoryModel = lstBillingHistoryModels.get(position);
		// title, createdAt and total must be non-null, since each is trimmed before display.
		holder.titleTv.setText(billingHistoryModel.title.trim());
		holder.billDateTv.setText(billingHistoryModel.createdAt.trim());
		holder.billAmountTv.setText(billingHistoryModel.total.trim());

		return convertView;
	}

	private class ViewHolder {
		TextView titleTv, billDateTv, billAmountTv;
	}
}
