/*
 * Builds list rows for an ActivityChooserView, showing the icon and label of each ResolveInfo
 * taken from its model, with an optional 'See all' footer as the last row. The display setters
 * call notifyDataSetChanged only when a value really changes. getCount, getItemViewType and
 * getItem share one position mapping: hiding the default entry shifts every model index up by one,
 * and the footer takes the final position. getView inflates or reuses rows through that mapping,
 * and measureContentWidth briefly lifts the row cap to measure every row. A model must be set
 * before any count, item or view call, because those calls dereference it directly.
 */
package com.mivorio.dev253178.app305041;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

final class ActivityChooserAdapter extends BaseAdapter {

	/**
	 * Owning view, which supplies the context for inflation, the resources for labels and the
	 * shown state that decides observer registration.
	 */
	final ActivityChooserView chooserView;
	
    /**
     * ListView item view type for an activity.
     */
    private static final int ITEM_VIEW_TYPE_ACTIVITY = 0;

    /**
     * ListView item view type for the 'See all' footer item.
     */
    private static final int ITEM_VIEW_TYPE_FOOTER = 1;

    /**
     * Default maximum number of activities shown in the list.
     */
    private static final int DEFAULT_ACTIVITY_INFLATION = 4;

    /**
     * activity chooser 数据模型
     */
    private g model;

    /**
     * 最多显示的Activity数量
     */
    private int maxActivityCount = DEFAULT_ACTIVITY_INFLATION;

    /**
     * 显示默认Activity 
     */
    private boolean showDefault = true;

    /**
     * 高亮默认Activity标志
     */
    private boolean highlightDefault;

    /**
     * 底单显示标志
     */
    private boolean showFooter;

    private ActivityChooserAdapter(ActivityChooserView chooserView) {
        this.chooserView = chooserView;
    }

    /**
     * The byte argument is ignored; it only selects this package-visible overload over the private
     * constructor.
     */
    ActivityChooserAdapter(ActivityChooserView chooserView, byte unused) {
        this(chooserView);
    }

    /**
     * 设置数据模型并重新注册观察者
     *
     * @param dataModel 新的数据模型
     */
    public void setDataModel(g dataModel) {
        final g oldDataModel = chooserView.b.model;
        // 取消旧模型的观察者注册
        if (oldDataModel != null && chooserView.isShown()) {
            // Unregistering is tried only while the view is shown, the same condition under which
            // registering happens below. An IllegalStateException is swallowed, so swapping models
            // cannot fail at this step.
            try {
                oldDataModel.unregisterObserver(chooserView.k);
            } catch (IllegalStateException impossible) {
            	// the observer may not have been registered
            }
        }
        model = dataModel;

        // A null model is stored but never registered, and later count or item calls will throw
        // until a real model is set.
        if (dataModel != null && chooserView.isShown()) {
            dataModel.registerObserver(chooserView.k);
        }
        
        // Notifies even when the same model is set again, so the list re-reads its counts.
        this.notifyDataSetChanged();
    }

    /**
     * 设置底单显示标志若为true，底单显示
     *
     * @param showFooter true为显示底单
     */
    public void setShowFooter(boolean showFooter) {
        if (this.showFooter != showFooter) {
            this.showFooter = showFooter;
            this.notifyDataSetChanged();
        }
    }

    /**
     * 设置最大的Activity展示数量
     *
     * @param count 数量
     */
    public void setMaxActivityCount(int count) {
        // An equal count returns early, which avoids a needless list refresh.
        if (maxActivityCount != count) {
            maxActivityCount = count;
            notifyDataSetChanged();
        }
    }

    /**
     * 设置是否显示及高亮默认Activity
     *
     * @param showDefault 是否显示默认Activity
     * @param highlightDefault 是否高亮默认Activity
     */
    public void setShowDefault(boolean showDefault, boolean highlightDefault) {
        // A refresh runs when either flag differs; setting both to their current values does
        // nothing.
        if (this.showDefault != showDefault || this.highlightDefault != highlightDefault) {
            this.showDefault = showDefault;
            this.highlightDefault = highlightDefault;
            this.notifyDataSetChanged();
        }
    }

    /**
     * 获取默认Activity 获取数据模型中的默认Activity
     */
    public ResolveInfo getDefaultActivity() {
        return model.b();
    }

    /**
     * 返回数据模型中的Activity数量
     */
    public int getActivityCount() {
        return model.a();
    }

    /**
     * 返回最多显示的Activity数量
     */
    public int getMaxActivityCount() {
        return maxActivityCount;
    }

    /**
     * 返回数据模型
     */
    public g getDataModel() {
        return model;
    }

    /**
     * 返回是否显示默认Activity
     */
    public boolean getShowDefault() {
        return showDefault;
    }

    /**
     * {@inheritDoc}
     */
    public int getCount() {
        // Example: model.a() returns 6, showDefault is false, model.b() is non-null, the cap is 4
        // and the footer is on. That gives 6-1=5, then min(5,4)=4, then 4+1=5 rows, and the last
        // row is the footer.
        int activityCount = model.a();
        if (!showDefault && model.b() != null) {
            activityCount--;
        }
        int maxActivityCount = Math.min(activityCount, this.maxActivityCount);
        if (showFooter) {
            maxActivityCount++;
        }
        return maxActivityCount;
    }

    /**
     * {@inheritDoc}
     */
    public Object getItem(int position) {
        switch (getItemViewType(position)) {
            case ITEM_VIEW_TYPE_FOOTER:
                // The footer has no backing entry, so callers must check for null.
                return null;
            case ITEM_VIEW_TYPE_ACTIVITY:
            	int activityIndex;
                if (!showDefault && model.b() != null) {
                    // With the default hidden and model.b() non-null, position 0 reads model index
                    // 1, so rows stay aligned with the count reduced in getCount.
                    activityIndex = position+1;
                } else {
                    activityIndex = position;
                    
                }
                return model.a(activityIndex);
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * {@inheritDoc}
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * {@inheritDoc}
     */
    public int getItemViewType(int position) {
        // With a count of 5 and the footer on, position 4 is the footer and positions 0 to 3 are
        // activities.
        if (showFooter && position == getCount() - 1) {
            return ITEM_VIEW_TYPE_FOOTER;
        } else {
            return ITEM_VIEW_TYPE_ACTIVITY;
        }
    }

    /**
     * {@inheritDoc}
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case ITEM_VIEW_TYPE_FOOTER:
                // Footer rows are tagged with view id 1. A recycled view is reused as the footer
                // only when it carries that id; otherwise a new row is inflated, tagged, and given
                // the 'See all' text.
                if (convertView == null || convertView.getId() != 1) {
                    convertView = LayoutInflater.from(chooserView.getContext()).inflate(
                            R.layout.abs__activity_chooser_view_list_item, parent, false);
                    convertView.setId(1);
                    TextView title = (TextView) convertView.findViewById(R.id.abs__title);
                    title.setText(chooserView.s.getString(
                            R.string.abs__activity_chooser_view_see_all));
                }
                return convertView;
           
            case ITEM_VIEW_TYPE_ACTIVITY:
                // An activity row is reused only if its id is R.id.abs__list_item, so a recycled
                // footer tagged 1 is never reused as an activity row.
                if (convertView == null || convertView.getId() != R.id.abs__list_item) {
                    convertView = LayoutInflater.from(chooserView.getContext()).inflate(
                            R.layout.abs__activity_chooser_view_list_item, parent, false);
                }
                PackageManager packageManager = chooserView.s.getPackageManager();
                
                // set the icon
                ImageView icon = (ImageView) convertView.findViewById(R.id.abs__icon);
                // getItem applies the hidden-default offset, so this entry matches the row shown
                // at this position.
                ResolveInfo activity = (ResolveInfo) getItem(position);
                icon.setImageDrawable(activity.loadIcon(packageManager));
                
                // set the text for the label
                TextView title = (TextView) convertView.findViewById(R.id.abs__title);
                title.setText(activity.loadLabel(packageManager));
                
                // highlight the default
                if (ActivityChooserView.t) {
                    // Only row 0 is activated, and only when the default is both shown and
                    // highlighted. Every other row is deactivated explicitly, because a recycled
                    // row may still carry the activated state.
                    if (showDefault && position == 0 && highlightDefault) {
                        convertView.setActivated(true);
                    } else {
                        convertView.setActivated(false);
                    }
                }
                
                return convertView;
        }
        // getItemViewType returns only the two handled types, so no valid position reaches this
        // throw.
        throw new IllegalArgumentException();
    }

    /**
     * {@inheritDoc}
     */
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * 测量这个Adapter的用法所需要的宽度
     */
    public int measureContentWidth() {
        // 临时绑定为无限值，因为我们想要测量
        final int oldMaxActivityCount = maxActivityCount;
        // Integer.MAX_VALUE makes getCount cover every model row plus the footer while measuring.
        // The saved cap is put back before returning.
        maxActivityCount = Integer.MAX_VALUE;
        
        int contentWidth = 0;
        View itemView = null;
        
        // UNSPECIFIED specs let each row report its natural width with no limit from a parent.
        final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        
        final int itemCount = getCount();
        for (int i = 0; i < itemCount; i++) {
            // One view is passed back each time to be reused, so each row is rebound into the same
            // view before it is measured.
            itemView = getView(i, itemView, null);
            itemView.measure(widthMeasureSpec, heightMeasureSpec);
            contentWidth = Math.max(contentWidth, itemView.getMeasuredWidth());
        }
        // 恢复原值
        maxActivityCount = oldMaxActivityCount;

        // Returns 0 when there are no rows to measure.
        return contentWidth;
    }
}
