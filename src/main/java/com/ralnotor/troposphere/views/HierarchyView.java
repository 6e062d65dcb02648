/*
 * Shows a two-column hierarchy of JSON items, where each column is a PinnedHeaderListView backed
 * by a Model adapter and items flagged "is_section" become pinned section headers. The hosting
 * Context acts as the HierarchyController that supplies config addresses, fetches resources and
 * handles URLs. setColumnData fills one column on the view's Handler and then restores that
 * column's saved scroll and selection from historyState, which saveState writes. In two-level mode
 * a left click loads the target into the right column, which can instead show an HtmlView through
 * loadHtml. Column widths come from layout weights set by mode and, on tablets, orientation, and
 * setBottomOverdraw adds a trailing spacer row to both lists.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.controllers.HierarchyController;
import com.ralnotor.troposphere.hierarchy.R;
import com.ralnotor.troposphere.interfaces.OverdrawView;
import com.ralnotor.troposphere.utils.BindingAdapters;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Font;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.html.Html;

import java.lang.reflect.Method;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class HierarchyView extends IndicatorContainer implements OverdrawView {

    /**
     * Picks which column setColumnData fills and which path a click takes in
     * HierarchyItemClickListener.
     */
    public enum ColumnType {
        LEFT, RIGHT
    }

    /**
     * Height in pixels of the bottom spacer; while above zero, each non-empty Model reports one
     * extra row for it.
     */
    private int overdraw = 0;
    private final PinnedHeaderListView leftList;
    final private PinnedHeaderListView rightList;
    final private Model leftModel;
    final private Model rightModel;
    final private IndicatorContainer rightView;
    final private HierarchyController controller;
    final private ViewGroup leftView;
    /**
     * Holds a "hierarchy" object with keys left, right, left_selected_id, right_selected_id and
     * html_scroll; while null, saving and restoring are skipped.
     */
    private JSONObject historyState;
    /**
     * Assigned directly rather than posted, so runnables queued afterwards already see the new
     * mode.
     */
    private boolean singleLevel;
    private HtmlView htmlView;
    /**
     * Bound to the looper of the thread that builds the view; setColumnData and setIsTwoLevel
     * queue their work on it.
     */
    private final Handler handler;
    private final View verticalDivider;
    private final TextView titleView;
    private final int headerPadding;

    public HierarchyView(Context context) {
        super(context);

        // The Context must implement HierarchyController, or construction fails with a
        // ClassCastException.
        controller = (HierarchyController) context;
        handler = new Handler();

        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.hierarchy, this);

        leftList = findViewById(R.id.left_list);
        rightList = findViewById(R.id.right_list);
        leftView = findViewById(R.id.left);
        rightView = findViewById(R.id.right);

        // Falls back to the literal color when the config address has no value.
        int bgCol = Utils.string2color(Config.opt(controller.getAddress("background_color"), "#e6e6e6"));
        setBackgroundColor(bgCol);

        int vertDivColor = Utils.string2color(Config.opt(controller.getAddress("separator_color"), "#d1d1d1"));
        verticalDivider = findViewById(R.id.vertical_divider);
        verticalDivider.setBackgroundColor(vertDivColor);

        final Font labelFont = new Font(Config.opt(controller.getAddress("item.label.android_font"), null), false);
        final Font headerFont = new Font(Config.opt(controller.getAddress("section_header.android_font"), null), false);
        final int selectionColor = Config.getColor(controller.getAddress("item.selection_color"));
        final int headerBackgroundColor = Config.getColor(controller.getAddress("section_header.background_color"));
        final int separatorColor = Config.getColor(controller.getAddress("item.separator_color"));
        // Padding applied above and below section header titles, both in rows and in the left
        // pinned header.
        headerPadding = Config.optSize(controller.getAddress("section_header.vertical_padding"), 5);

        final JSONObject contentTitle = Config.opt(controller.getAddress("content_title"));

        leftList.setDivider(new ColorDrawable(separatorColor));
        leftList.setDividerHeight(Utils.dp2px(1));
        rightList.setDivider(new ColorDrawable(separatorColor));
        rightList.setDividerHeight(Utils.dp2px(1));

        // Only the left model gets saveState, and only on tablets, so setSelectedId highlights
        // rows just there; the right model passes false and ignores clicks for highlighting.
        leftModel = new Model(labelFont, selectionColor, headerFont, headerBackgroundColor, Utils.isTablet());
        rightModel = new Model(labelFont, selectionColor, headerFont, headerBackgroundColor, false);
        leftList.setAdapter(leftModel);
        rightList.setAdapter(rightModel);

        // Builds the floating header that the left list draws over its top rows while scrolling
        // through a section.
        View view = layoutInflater.inflate(R.layout.hierarchy_item_header, leftList, false);
        view.setBackgroundColor(headerBackgroundColor);
        TextView title = view.findViewById(R.id.header_title);
        title.setPadding(title.getPaddingLeft(), headerPadding, title.getPaddingRight(), headerPadding);
        headerFont.setFont(title);
        leftList.setPinnedHeaderView(view, R.id.header_title);
        // The Model doubles as scroll listener so every scroll updates the pinned header.
        leftList.setOnScrollListener(leftModel);

        view = layoutInflater.inflate(R.layout.hierarchy_item_header, rightList, false);
        view.setBackgroundColor(headerBackgroundColor);
        title = view.findViewById(R.id.header_title);
        headerFont.setFont(title);
        rightList.setPinnedHeaderView(view, R.id.header_title);
        rightList.setOnScrollListener(rightModel);

        leftList.setOnItemClickListener(new HierarchyItemClickListener(ColumnType.LEFT));
        rightList.setOnItemClickListener(new HierarchyItemClickListener(ColumnType.RIGHT));

        titleView = findViewById(R.id.left_title);
        setContentTitle(contentTitle);
    }

    /**
     * Applies an optional content title style; each key is read and applied on its own, and a null
     * object changes nothing.
     */
    public void setContentTitle(JSONObject obj) {
        if (obj == null)
            return;

        String color = obj.optString("background_color", null);
        if (color != null) {
            View container = (View) titleView.getParent();
            container.setBackgroundColor(Utils.string2color(color));
        }

        JSONObject font = obj.optJSONObject("android_font");
        if (font != null) {
            Font f = new Font(font, false);
            f.setFont(titleView);
        }

        final View divider = findViewById(R.id.content_title_divider);
        String heightString = obj.optString("divider_height", null);
        if (heightString != null) {
            ViewGroup.LayoutParams params = divider.getLayoutParams();
            params.height = Utils.dpxString2px(heightString);
            divider.setLayoutParams(params);
            // A height of zero or less leaves the divider's visibility unchanged rather than
            // hiding it.
            if (params.height > 0)
                divider.setVisibility(View.VISIBLE);
        }

        String dividerColor = obj.optString("divider_color", null);
        if (dividerColor != null) {
            int col = Utils.string2color(dividerColor);
            divider.setBackgroundColor(col);
        }

        // The image URL may be a string or an object; it is resolved against the controller's base
        // URL and skipped when nothing resolves.
        String imageUrl = Utils.getAlternativeResourceUrl(obj.opt("image_url"), controller.getBaseUrl());
        if (imageUrl != null) {
            BindingAdapters.setImageUrl(findViewById(R.id.content_title_image), imageUrl, false);
        }
    }

    /**
     * Drops every cached "troponote" so the next bind of each row fetches its note again; the
     * right list is skipped in single-level mode.
     */
    public void refreshNotes() {
        TroposphereActivity.handler.post(() -> {
            leftList.requestFocus();
            if (leftModel != null) {
                leftModel.removeNotes();
            }
            if (!singleLevel) {
                rightList.requestFocus();
                if (rightModel != null) {
                    rightModel.removeNotes();
                }
            }
        });
    }

    /**
     * Toggles between one column and two; the visibility and weight changes run later on the
     * handler.
     */
    public void setIsTwoLevel(final boolean isTwoLevel) {
        singleLevel = !isTwoLevel;
        handler.post(() -> {
            int state = isTwoLevel ? View.VISIBLE : View.GONE;
            rightView.setVisibility(state);
            verticalDivider.setVisibility(state);
            orientationChanged();
        });
    }

    public void setColumnData(JSONArray items, ColumnType type, String baseUrl) {
        setColumnData(items, type, baseUrl, null);
    }

    /**
     * All work is posted, so the column is filled and its saved state restored on the handler
     * thread in that order.
     */
    public void setColumnData(final JSONArray items, final ColumnType type, final String baseUrl,
                              final String urlToSelect) {
        handler.post(() -> {
            switch (type) {
                case LEFT:
                    // In two-level mode row 0 becomes the selected row for the new data; a
                    // restored id or urlToSelect can replace it below.
                    if (!singleLevel)
                        leftModel.selectedId = 0;
                    leftModel.setItems(items, baseUrl);
                    // The tag is the base for resolving item URLs on click, and must be set before
                    // setSelectedTargetUrl, which reads it.
                    leftList.setTag(baseUrl);
                    if (urlToSelect != null)
                        leftModel.setSelectedTargetUrl(urlToSelect);
                    break;
                case RIGHT:
                    // Loading list data into the right column replaces any HTML shown there.
                    rightList.setVisibility(View.VISIBLE);
                    if (htmlView != null)
                        htmlView.setVisibility(View.GONE);
                    rightList.setTag(baseUrl);
                    rightModel.setItems(items, baseUrl);
                    break;
            }
            // Restores only the column just filled; the other column's saved state waits for its
            // own data.
            restoreState(type);
        });
    }

    /**
     * On tablets, subscribes orientationChanged to "app.orientation_changed" by reflection; if the
     * method lookup fails the exception is ignored and the weights are still applied once now.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (Utils.isTablet()) {
            try {
                Method method = this.getClass().getDeclaredMethod("orientationChanged",
                        NotificationCenter.EMPTY_PARAM);
                NotificationCenter.addObserver(this, method, "app.orientation_changed");
            } catch (NoSuchMethodException e) {
            }
            orientationChanged();
        }
    }

    /**
     * Splits width by weights: single-level gives 10 to 0, two-level landscape 4 to 6 (the left
     * column takes 40%), two-level portrait 5 to 5.
     */
    public void orientationChanged() {
        LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams) leftView.getLayoutParams();
        LinearLayout.LayoutParams rightParams = (LinearLayout.LayoutParams) rightView.getLayoutParams();
        if (singleLevel) {
            leftParams.weight = 10;
            rightParams.weight = 0;
            // In single-level mode the split no longer depends on orientation, so this view's
            // notification registrations are removed.
            NotificationCenter.removeObserver(this);
        } else {
            if (LayoutManager.isLandscape()) {
                leftParams.weight = 4;
                rightParams.weight = 6;
            } else {
                leftParams.weight = 5;
                rightParams.weight = 5;
            }
        }
        leftView.setLayoutParams(leftParams);
        rightView.setLayoutParams(rightParams);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pairs with the registration made in onAttachedToWindow.
        if (Utils.isTablet()) {
            NotificationCenter.removeObserver(this, "app.orientation_changed");
        }
    }

    /**
     * "target_url" may be a string or an object; either is resolved against base, and a missing
     * key yields null.
     */
    private String getUrlFromItem(JSONObject object, String base) {
        Object urlOrObject = object.opt("target_url");
        if (urlOrObject == null)
            return null;
        return Utils.getAlternativeResourceUrl(urlOrObject, base);
    }

    private class HierarchyItemClickListener implements AdapterView.OnItemClickListener {

        private final ColumnType columnType;

        HierarchyItemClickListener(ColumnType type) {
            columnType = type;
        }

        /**
         * Highlights the clicked row first, then resolves its target URL against the base stored
         * in the list's tag; rows without a target do nothing more.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Model model = (Model) parent.getAdapter();
            model.setSelectedId(position);
            JSONObject item = (JSONObject) model.getItem(position);
            String url = getUrlFromItem(item, (String) parent.getTag());
            if (url == null)
                return;
            // A left-column click in two-level mode asks for the target as right-column content
            // and empties that column at once; right-column clicks and single-level clicks hand
            // the URL to processUrl.
            if (!singleLevel && (columnType != ColumnType.RIGHT)) {
                controller.getResource(url, ColumnType.RIGHT, true, true);
                clearRightView();
            } else {
                controller.processUrl(url);
            }
        }
    }

    /**
     * Destroys and detaches any HtmlView, so the next loadHtml builds a fresh one, and empties the
     * right list.
     */
    private void clearRightView() {
        if (htmlView != null) {
            htmlView.destroy();
            rightView.removeView(htmlView);
            htmlView = null;
        }
        rightModel.clear();
    }

    /**
     * A null or empty title hides the whole title container; otherwise the title is rendered from
     * HTML.
     */
    public void setTitle(final String title) {
        TroposphereActivity.handler.post(() -> {
            final View container = (View) titleView.getParent();
            if (TextUtils.isEmpty(title)) {
                container.setVisibility(View.GONE);
            } else {
                titleView.setText(Html.fromHtml(title));
                container.setVisibility(View.VISIBLE);
            }

        });
    }

    /**
     * Does nothing without historyState; reuses an existing "hierarchy" object or creates one,
     * then records both lists' scroll states, both selected ids and the HTML scroll, which is 0
     * when no HtmlView exists.
     */
    @SuppressWarnings("unchecked")
    public void saveState() {
        if (historyState == null)
            return;

        JSONObject hierarchyState = (JSONObject) historyState.get("hierarchy");
        if (hierarchyState == null)
            hierarchyState = new JSONObject();

        Parcelable left = leftList.onSaveInstanceState();
        Parcelable right = rightList.onSaveInstanceState();
        hierarchyState.put("left", left);
        hierarchyState.put("right", right);
        hierarchyState.put("left_selected_id", leftModel.selectedId);
        hierarchyState.put("right_selected_id", rightModel.selectedId);
        if (htmlView != null) {
            hierarchyState.put("html_scroll", htmlView.getScrollY());
        }
        else {
            hierarchyState.put("html_scroll", 0);
        }
        historyState.put("hierarchy", hierarchyState);
    }

    /**
     * Applies a column's saved list state once: the Parcelable is removed after use, so later data
     * for the same column keeps its own scroll, while a missing selected id restores as -1,
     * meaning no row.
     */
    private void restoreState(ColumnType type) {
        if (historyState == null)
            return;
        JSONObject hierarchyState = (JSONObject) historyState.get("hierarchy");
        if (hierarchyState == null)
            return;

        Parcelable s;
        switch (type) {
            case LEFT:
                s = (Parcelable) hierarchyState.get("left");
                if (s != null) {
                    leftList.onRestoreInstanceState(s);
                    leftModel.selectedId = hierarchyState.optInt("left_selected_id", -1);
                    hierarchyState.remove("left");
                    leftModel.notifyDataSetChanged();
                }
                break;
            case RIGHT:
                s = (Parcelable) hierarchyState.get("right");
                if (s != null) {
                    rightList.onRestoreInstanceState(s);
                    rightModel.selectedId = hierarchyState.optInt("right_selected_id", -1);
                    hierarchyState.remove("right");
                    rightModel.notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * Reads the saved left selection through a dotted path into historyState, returning 0 when
     * nothing is stored.
     */
    public int getSelectedId() {
        Integer id = (Integer) Utils.getFromMap("hierarchy.left_selected_id", historyState);
        return id == null ? 0 : id;
    }

    /**
     * Creates the HtmlView lazily inside the right container, applies a pending saved scroll once,
     * and hides the right list so only the HTML shows.
     */
    @SuppressWarnings("deprecation")
    public void loadHtml(final String baseUrl, final String html) {

        if (htmlView == null) {
            htmlView = new HtmlView(getContext());

            htmlView.setLayerType(View.LAYER_TYPE_NONE);
            rightView.addView(htmlView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        Integer scrollPosition = (Integer) Utils.getFromMap("hierarchy.html_scroll", historyState);
        if (scrollPosition != null) {
            htmlView.setScrollToRestore(scrollPosition);
            // Only reached when the dotted lookup found a value, so the "hierarchy" object exists
            // here.
            historyState.getJSONObject("hierarchy").remove("html_scroll");
        }
        htmlView.loadDataWithBaseUrl(baseUrl, html);
        rightList.setVisibility(View.GONE);

        // In single-level mode the HTML takes the whole width: the left column is hidden and
        // weights become 0 to 10.
        if (singleLevel) {
            leftView.setVisibility(View.GONE);
            rightView.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams) leftView.getLayoutParams();
            LinearLayout.LayoutParams rightParams = (LinearLayout.LayoutParams) rightView.getLayoutParams();
            leftParams.weight = 0;
            rightParams.weight = 10;

            leftView.setLayoutParams(leftParams);
            rightView.setLayoutParams(rightParams);
        }

    }

    /**
     * The right container has its own indicator, so both are hidden together.
     */
    @Override
    public void hideIndicator() {
        super.hideIndicator();
        rightView.hideIndicator();
    }

    /**
     * Row cache kept in the view's tag; header rows fill only headerTitle, item rows fill title,
     * bullet, font and background.
     */
    private class ViewHolder {
        String url;
        TextView title;
        TextView headerTitle;
        private final boolean isHeader;
        final private ViewGroup view;
        private View bullet;
        private Font labelFont;
        private int selectionColor;
        private StateListDrawable background;

        ViewHolder(ViewGroup view, Font labelFont, int bgCol, int selCol, Font headerFont, int headerBgCol,
                   boolean isHeader) {
            this.isHeader = isHeader;
            this.view = view;

            if (isHeader) {
                headerTitle = view.findViewById(R.id.header_title);
                headerTitle.setPadding(headerTitle.getPaddingLeft(), headerPadding, headerTitle.getPaddingRight(),
                        headerPadding);
                view.setBackgroundColor(headerBgCol);
                headerFont.setFont(headerTitle);
                title = null;
            } else {
                bullet = view.findViewById(R.id.bullet);
                title = view.findViewById(R.id.title);
                labelFont.setFont(title);
                headerTitle = null;

                this.labelFont = labelFont;
                this.selectionColor = selCol;

                background = new StateListDrawable();
                // The pressed entry comes before the wildcard because a StateListDrawable uses the
                // first matching state, and WILD_CARD matches every state.
                background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(selCol));
                background.addState(StateSet.WILD_CARD, new ColorDrawable(bgCol));
            }
        }

        /**
         * Selected item rows get a solid selection color and the label's selected font color;
         * unselected rows get back the press-sensitive background. Header rows never change.
         */
        void setSelected(boolean selected) {
            if (isHeader) {
                return;
            }
            labelFont.setFontColor(title, selected);
            if (selected) {
                view.setBackgroundColor(selectionColor);
            } else {
                Utils.setBackground(view, background);
            }
        }

    }

    /**
     * Adapter for one column: row type 0 is a section header, 1 an item and 2 the overdraw spacer,
     * and it also serves section lookup and pinned header state.
     */
    private class Model extends BaseAdapter
            implements SectionIndexer, AbsListView.OnScrollListener, PinnedHeaderListView.PinnedHeaderAdapter {

        private JSONArray items;
        private final Font labelFont;
        private final int selectionColor;
        private final Font headerFont;
        private final int headerBackgroundColor;
        private final LayoutInflater mInflater;
        private final int backgroundColor;
        /**
         * The "is_section" items in list order, each carrying its row index under "position"; null
         * when the list has no sections.
         */
        JSONObject[] headers;
        private int count;
        /**
         * Row index drawn as selected; -1 selects no row.
         */
        private int selectedId = -1;
        private String baseUrl;
        /**
         * Section last written into the pinned header, so the text is only reset when the section
         * changes.
         */
        private int currentSection = -1;
        /**
         * Only gates setSelectedId; selectedId is still set directly by setColumnData and
         * restoreState.
         */
        private final boolean saveState;

        Model(Font labelFont, int selectionColor, Font headerFont, int headerBackgroundColor, boolean saveState) {
            this.labelFont = labelFont;
            this.selectionColor = selectionColor;
            this.headerFont = headerFont;
            this.headerBackgroundColor = headerBackgroundColor;
            this.saveState = saveState;

            mInflater = LayoutInflater.from(HierarchyView.this.getContext());
            backgroundColor = Config.getColor(controller.getAddress("item.background_color"));

        }

        void setSelectedId(int id) {
            if (saveState && !singleLevel) {
                selectedId = id;
                notifyDataSetChanged();
            }
        }

        /**
         * With a count of 0 the list shows no rows, not even the spacer.
         */
        public void clear() {
            items = null;
            count = 0;
            notifyDataSetChanged();
        }

        /**
         * Writes "position" into each section item in place. Example: labels [A(section), x, y,
         * B(section), z] give headers at positions 0 and 3 and a count of 5.
         */
        void setItems(JSONArray items, String baseUrl) {
            this.baseUrl = baseUrl;
            this.items = items;
            headers = null;
            count = 0;
            if (items != null) {
                count = items.size();
                JSONArray headersList = new JSONArray();
                for (int i = 0; i < count; i++) {
                    JSONObject item = items.getJSONObject(i);
                    if (item.optBoolean("is_section", false)) {
                        item.put("position", i);
                        headersList.add(item);
                    }
                }
                if (!headersList.isEmpty()) {
                    headers = new JSONObject[headersList.size()];
                    for (int i = 0; i < headers.length; i++) {
                        headers[i] = headersList.getJSONObject(i);
                    }
                }
                count = items.size();
            }
            notifyDataSetChanged();
        }

        /**
         * Example: 5 items with overdraw 48 give 6 rows, the spacer at position 5; an empty list
         * stays at 0 with no spacer.
         */
        public int getCount() {
            if (count > 0 && overdraw > 0) {
                return count + 1;
            }
            return count;
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            if (observer == null) {
                return;
            }
            super.unregisterDataSetObserver(observer);
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Section header rows, the spacer and anything at or past getCount cannot be clicked.
            return position < getCount() && !isOverdrawView(position) && !isHeader(position);
        }

        /**
         * The spacer is tested first because it has no entry in items.
         */
        private boolean isHeader(int position) {
            if (isOverdrawView(position)) {
                return false;
            }
            return items.getJSONObject(position).optBoolean("is_section", false);
        }

        private boolean isOverdrawView(int position) {
            return (overdraw > 0 && position == getCount() - 1);
        }

        /**
         * Type ids must stay below getViewTypeCount so the list recycles header, item and spacer
         * views only into rows of the same kind.
         */
        @Override
        public int getItemViewType(int position) {
            if (isOverdrawView(position))
                return 2;
            return isHeader(position) ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        /**
         * Recycled views keep their holder and old state, so selection and text are reapplied on
         * every bind; header labels are uppercased before HTML parsing.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (isOverdrawView(position))
                return getOverdrawView(convertView, parent);
            boolean isHeader = isHeader(position);

            ViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(isHeader ? R.layout.hierarchy_item_header : R.layout.hierarchy_item,
                        parent, false);
                holder = new ViewHolder((ViewGroup) convertView, labelFont, backgroundColor, selectionColor,
                        headerFont, headerBackgroundColor, isHeader);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.setSelected(position == selectedId);

            JSONObject object = items.getJSONObject(position);
            String text = object.optString("label", "");
            if (isHeader) {
                holder.headerTitle.setText(Html.fromHtml(text.toUpperCase()));
            } else {
                checkTropoNote(holder, object);
                holder.title.setText(Html.fromHtml(text));
            }

            return convertView;
        }

        /**
         * The height is reapplied on each bind because setBottomOverdraw can change it.
         */
        private View getOverdrawView(View convertView, ViewGroup parent) {
            OverdrawItem item;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                item = (OverdrawItem) inflater.inflate(R.layout.overdraw_item, parent, false);
            } else {
                item = (OverdrawItem) convertView;
            }
            item.setLayoutHeight(overdraw);
            return item;
        }

        /**
         * A missing "troponote" key starts a fetch while the bullet is drawn empty for now; a
         * stored note, including the empty object left by a failed fetch, is drawn without
         * fetching again.
         */
        private void checkTropoNote(final ViewHolder holder, final JSONObject item) {
            // A note request still running for the row's previous item must not draw on this one.
            holder.url = null;
            JSONObject troponote = item.optJSONObject("troponote");
            if (troponote == null) {
                getTropoNote(holder, item);
            }
            setNoteInfo(holder, troponote);
        }

        /**
         * Asks the troponotes get_note action for the item's target URL through the cache;
         * holder.url marks which item this row is waiting for.
         */
        private void getTropoNote(final ViewHolder holder, final JSONObject item) {
            final String url = getUrlFromItem(item, baseUrl);
            if (url == null)
                return;
            holder.url = url;
            final String address = Utils.createActionUrl("troponotes", "get_note", "url", url);
            new CacheRequest(address, new WebCache.AsyncRequestListener() {

                @Override
                public void requestFinished(CacheResponse response) {
                    // the holder may have been recycled for another item meanwhile
                    if (url.equals(holder.url)) {
                        JSONObject jsonResources = response.getJSONResources();
                        // Caching the note on the item keeps later binds of this row from fetching
                        // again.
                        item.put("troponote", jsonResources);
                        setNoteInfo(holder, response.getJSONResources());
                    }
                }

                @Override
                public void requestFailed(CacheResponse response) {
                    // The empty note stops repeated fetches for this item until removeNotes clears
                    // it.
                    item.put("troponote", new JSONObject());
                }
            }).execute();

        }

        /**
         * The bullet shows only when the note has non-empty content; both gradient colors match,
         * so the fill is solid. Example: a note with content but no color_value gets color 0, so a
         * 1dp light gray outline is added to keep the bullet visible.
         */
        private void setNoteInfo(final ViewHolder holder, JSONObject note) {
            int color = note == null ? 0 : note.optInt("color_value", 0);
            String content = note == null ? null : note.optString("content");
            boolean present = !TextUtils.isEmpty(content);
            if (!present) {
                holder.bullet.setVisibility(View.INVISIBLE);
            } else {
                holder.bullet.setVisibility(View.VISIBLE);
                int[] colors = new int[] { color, color };
                GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
                drawable.setCornerRadius(Utils.dp2px(10));
                if (color == 0) {
                    drawable.setStroke(Utils.dp2px(1), Color.LTGRAY);
                }
                holder.bullet.setBackground(drawable);
            }
        }

        /**
         * Clears notes in place on the shared items, so refetching happens only as rows are
         * rebound.
         */
        public void removeNotes() {
            if (items == null)
                return;
            for (JSONObject item : items.toJSONList()) {
                item.remove("troponote");
            }
            notifyDataSetChanged();
        }

        /*
         * ---------------------- SectionIndexer methods -----------------------
         */

        @Override
        public Object[] getSections() {
            return headers;
        }

        /**
         * An index past the last section returns -1, which getPinnedHeaderState uses to recognise
         * the final section. Example: headers at 0 and 3 give section 1 → 3 and section 2 → -1.
         */
        @Override
        public int getPositionForSection(int section) {
            if (section < headers.length)
                return headers[section].getInt("position");
            return -1;
        }

        /**
         * Scans from the last header back to the first one starting at or before the position.
         * Example: headers at 0 and 3 map position 4 to section 1 and position 2 to section 0; a
         * row above the first header gives -1.
         */
        @Override
        public int getSectionForPosition(int position) {
            for (int i = headers.length - 1; i >= 0; --i) {
                if (position >= headers[i].getInt("position"))
                    return i;
            }
            return -1;
        }

        /*
         * ---------------------- PinnedHeaderAdapter methods -----------------------
         */

        @Override
        public PinnedHeaderState getPinnedHeaderState(int position) {
            if (headers == null)
                return PinnedHeaderState.PINNED_HEADER_GONE;

            if (position < 0)
                return PinnedHeaderState.PINNED_HEADER_GONE;

            int section = getSectionForPosition(position);
            if (section < 0)
                return PinnedHeaderState.PINNED_HEADER_GONE;
            int nextSectionPos = getPositionForSection(section + 1);
            if (nextSectionPos != -1 && position == nextSectionPos - 1) {
                return PinnedHeaderState.PINNED_HEADER_PUSHED_UP;
            }
            return PinnedHeaderState.PINNED_HEADER_VISIBLE;
        }

        @Override
        public boolean configurePinnedHeader(TextView header, int position) {
            int section = getSectionForPosition(position);

            if (currentSection == section)
                return false;
            currentSection = section;

            String title = ((JSONObject) getSections()[section]).getString("label");

            header.setText(Html.fromHtml(title.toUpperCase()));

            //redraw this model's list with new header
            PinnedHeaderListView list = this == rightModel ? rightList : leftList;
            list.post(list::requestLayout);

            return currentSection > section;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        /**
         * Hands the first visible row to the list so it can reposition its pinned header.
         */
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (view instanceof PinnedHeaderListView)
                ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
        }

        /**
         * Selects the first item whose target URL, resolved against the left list's tag, equals
         * url exactly; with no match the selection is left as it was.
         */
        public void setSelectedTargetUrl(String url) {
            int c = items == null ? 0 : items.size();
            String base = (String) leftList.getTag();
            for (int i = 0; i < c; i++) {
                String current = Utils.realUrl(items.getJSONObject(i).optString("target_url"), base);
                if (url.equals(current)) {
                    setSelectedId(i);
                    break;
                }
            }
        }

    }

    public IndicatorContainer getRightView() {
        return rightView;
    }

    /**
     * Must be set before setColumnData's posted work runs for state to be restored.
     */
    public void setHistoryState(JSONObject state) {
        historyState = state;
    }

    /**
     * Notifies both adapters so the spacer row appears, resizes or disappears. Example: going from
     * 0 to 48 adds a row to each non-empty list.
     */
    @Override
    public void setBottomOverdraw(int sizeInPx) {
        overdraw = sizeInPx;
        if (leftModel != null) {
            leftModel.notifyDataSetChanged();
        }
        if (rightModel != null) {
            rightModel.notifyDataSetChanged();
        }
    }
}
