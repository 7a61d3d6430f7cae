// Stand-in for FlycoTabLayout's CommonTabLayout (the library is not served): a row of tabs, one per
// entity, each an icon over a title. The current tab shows its selected icon, the others their
// unselected one; a tap makes a tab current and calls onTabSelect, or onTabReselect when it
// already was.
package com.flyco.tablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;

import java.util.ArrayList;

/**
 * Here the tabs are direct children of this LinearLayout. The library's CommonTabLayout is a
 * FrameLayout that holds its tabs in an inner container.
 */
public class CommonTabLayout extends LinearLayout {
    private final ArrayList<CustomTabEntity> tabEntities = new ArrayList<>();
    private final ArrayList<ImageView> iconViews = new ArrayList<>();
    private final ArrayList<TextView> titleViews = new ArrayList<>();
    private OnTabSelectListener listener;
    private int currentTab;

    public CommonTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * An empty list leaves no tabs here. The library's setTabData throws IllegalStateException on
     * a null or empty list.
     */
    public void setTabData(ArrayList<CustomTabEntity> tabEntities) {
        this.tabEntities.clear();
        this.tabEntities.addAll(tabEntities);
        removeAllViews();
        iconViews.clear();
        titleViews.clear();
        for (int i = 0; i < tabEntities.size(); i++) {
            final int position = i;
            LinearLayout tab = new LinearLayout(getContext());
            tab.setOrientation(VERTICAL);
            tab.setGravity(Gravity.CENTER);
            ImageView icon = new ImageView(getContext());
            TextView title = new TextView(getContext());
            title.setText(tabEntities.get(i).getTabTitle());
            tab.addView(icon);
            tab.addView(title);
            tab.setOnClickListener(v -> {
                if (currentTab == position) {
                    if (listener != null) listener.onTabReselect(position);
                } else {
                    setCurrentTab(position);
                    if (listener != null) listener.onTabSelect(position);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            iconViews.add(icon);
            titleViews.add(title);
        }
        updateTabs();
    }

    public TextView getTitleView(int tab) {
        return titleViews.get(tab);
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
    }

    public int getCurrentTab() {
        return currentTab;
    }

    public void setCurrentTab(int currentTab) {
        this.currentTab = currentTab;
        updateTabs();
    }

    private void updateTabs() {
        for (int i = 0; i < iconViews.size(); i++) {
            CustomTabEntity entity = tabEntities.get(i);
            boolean selected = i == currentTab;
            iconViews.get(i).setImageResource(selected ? entity.getTabSelectedIcon() : entity.getTabUnselectedIcon());
            iconViews.get(i).setSelected(selected);
            titleViews.get(i).setSelected(selected);
        }
    }
}
