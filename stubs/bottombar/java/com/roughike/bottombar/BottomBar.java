// Stand-in for the BottomBar library (com.roughike.bottombar), which no registry serves; not the real library.
package com.roughike.bottombar;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * A row of tabs read from the xml resource that the layout attribute bb_tabXmlResource names.
 * Each &lt;tab&gt; there gives an id, an icon and a title. A tap or selectTabAtPosition reports the
 * tab's id to the select listener, or to the reselect listener when that tab was already selected.
 * The first tab starts selected.
 */
public class BottomBar extends LinearLayout {
    /**
     * Tab colours are fixed in this stub. The library instead takes the active and inactive
     * colours and the inactive alpha from the bar's layout attributes.
     */
    private static final int ACTIVE_COLOR = Color.rgb(0x94, 0, 0);
    private static final int INACTIVE_COLOR = Color.rgb(0x75, 0x75, 0x75);

    private int currentPosition = 0;
    private OnTabSelectListener onTabSelectListener;
    private OnTabReselectListener onTabReselectListener;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.WHITE);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BottomBar);
        int tabsXml = a.getResourceId(R.styleable.BottomBar_bb_tabXmlResource, 0);
        a.recycle();
        if (tabsXml != 0) {
            addTabs(tabsXml);
        }
    }

    private void addTabs(int tabsXml) {
        XmlResourceParser parser = getResources().getXml(tabsXml);
        try {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "tab".equals(parser.getName())) {
                    addTab(parser.getAttributeResourceValue(null, "id", View.NO_ID),
                            parser.getAttributeResourceValue(null, "icon", 0),
                            parser.getAttributeResourceValue(null, "title", 0));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalStateException("Unreadable tabs xml resource", e);
        } finally {
            parser.close();
        }
        showSelection();
    }

    private void addTab(int id, int icon, int title) {
        final int position = getChildCount();
        TextView tab = new TextView(getContext());
        tab.setId(id);
        if (title != 0) {
            tab.setText(title);
        }
        tab.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(12);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTabAtPosition(position);
            }
        });
        addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    /** The selected tab is drawn in the active colour, the others in grey and faded. */
    private void showSelection() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            boolean selected = i == currentPosition;
            tab.setSelected(selected);
            tab.setTextColor(selected ? ACTIVE_COLOR : INACTIVE_COLOR);
            tab.setAlpha(selected ? 1f : 0.6f);
        }
    }

    /** The listener is told at once of the tab that is selected now, so its screen shows. */
    public void setOnTabSelectListener(OnTabSelectListener listener) {
        onTabSelectListener = listener;
        if (listener != null && getChildCount() > 0) {
            listener.onTabSelected(getChildAt(currentPosition).getId());
        }
    }

    public void setOnTabReselectListener(OnTabReselectListener listener) {
        onTabReselectListener = listener;
    }

    public void selectTabAtPosition(int position) {
        selectTabAtPosition(position, false);
    }

    /** animate is accepted for the callers; this bar changes tabs without animation. */
    public void selectTabAtPosition(int position, boolean animate) {
        int tabId = getChildAt(position).getId();
        if (position == currentPosition) {
            if (onTabReselectListener != null) {
                onTabReselectListener.onTabReSelected(tabId);
            }
            return;
        }
        currentPosition = position;
        showSelection();
        if (onTabSelectListener != null) {
            onTabSelectListener.onTabSelected(tabId);
        }
    }
}
