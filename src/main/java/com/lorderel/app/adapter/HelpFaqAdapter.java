/*
 * Shows FAQ entries as expandable rows in a ListView. Each HelpFaqModel's isSelected flag decides
 * whether its answer is visible and which arrow sits beside the question. Tapping a question flips
 * that flag on the model itself and redraws the list, so the expanded state lives in the data, not
 * in the views. The two arrow drawables are prepared in setList and reused by every row.
 */
package com.lorderel.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorderel.app.R;
import com.lorderel.app.model.HelpFaqModel;

import java.util.ArrayList;

public class HelpFaqAdapter extends BaseAdapter {
    private Context context;
    private Drawable arrowRight;
    private Drawable arrowDown;
    private ArrayList<HelpFaqModel> lstFaqModels;

    public HelpFaqAdapter(Context context) {
        this.context = context;
    }

    /**
     * The arrows are loaded here rather than in the constructor. getCount is zero until this runs,
     * so getView never uses them before they exist.
     */
    public void setList(ArrayList<HelpFaqModel> lstFaqModels) {
        this.lstFaqModels = lstFaqModels;

        arrowRight = context.getResources().getDrawable(R.drawable.ic_right_arrow);
        // setCompoundDrawables draws nothing without bounds, so each arrow gets explicit sizes:
        // the right arrow is 18 wide by 34 tall, and the down arrow is the same shape turned, at
        // 34 by 18.
        arrowRight.setBounds(0, 0, 18, 34); //right
        arrowDown = context.getResources().getDrawable(R.drawable.down_arrow);
        arrowDown.setBounds(0, 0, 34, 18); //bottom

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return lstFaqModels == null ? 0 : lstFaqModels.size();
    }

    @Override
    public Object getItem(int position) {
        return lstFaqModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return lstFaqModels.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_help_faq, null);
            holder = new ViewHolder();
            holder.containerLl = (LinearLayout) convertView.findViewById(R.id.container_ll);
            holder.questionTv = (TextView) convertView.findViewById(R.id.question_tv);
            holder.answerTv = (TextView) convertView.findViewById(R.id.answer_tv);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final HelpFaqModel helpFaqModel = lstFaqModels.get(position);
        // Both branches set the background, the arrow and the answer's visibility, so a recycled
        // row never keeps the state of the entry it showed before.
        if (helpFaqModel.isSelected) {
            holder.containerLl.setBackgroundColor(context.getResources().getColor(R.color.editTextGrey));
            holder.questionTv.setCompoundDrawables(null, null, arrowDown, null);
            holder.answerTv.setVisibility(View.VISIBLE);
        } else {
            holder.containerLl.setBackgroundColor(Color.WHITE);
            holder.questionTv.setCompoundDrawables(null, null, arrowRight, null);
            holder.answerTv.setVisibility(View.GONE);
        }
        // Question and answer are parsed as HTML, so tags in the text render as formatting instead
        // of appearing literally.
        holder.questionTv.setText(Html.fromHtml(helpFaqModel.getQuestion()));
        holder.answerTv.setText(Html.fromHtml(helpFaqModel.getAnswer()));

        // The view id carries this row's current position so the click handler knows which model
        // to toggle. It is reset on each bind because rows are recycled.
        holder.questionTv.setId(position);
        holder.questionTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lstFaqModels.get(view.getId()).isSelected = !lstFaqModels.get(view.getId()).isSelected;
                // Redrawing the whole list reapplies the changed flag through getView. Only the
                // tapped entry changes, so several answers can be open at once.
                notifyDataSetChanged();
            }
        });


        return convertView;
    }

    private class ViewHolder {
        LinearLayout containerLl;
        TextView questionTv;
        TextView answerTv;
    }
}
