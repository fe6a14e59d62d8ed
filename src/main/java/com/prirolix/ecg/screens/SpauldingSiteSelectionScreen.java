/*
 * Lists the sites from SpauldingSingleton.GetSiteNames() as a single-choice ListView and sends the
 * chosen site's entry to the inherited getSiteDatabase call. onCreate fills the `sites` map and a
 * parallel SiteRow array in the map's key order. A click marks one row and enables the action-bar
 * select button, and onSelectionMade turns the clicked position back into a map key.
 * onDatabaseError re-enables the button for another try. onLogUploaded stores the chosen site's
 * name and moves to SpauldingConnectionScreen. Inactive sites are greyed out and cannot be
 * clicked.
 */
package com.prirolix.ecg.screens;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.prirolix.ecg.R;
import com.prirolix.ecg.jniwrappers.SpauldingLanguageUtils;
import com.prirolix.ecg.jniwrappers.SpauldingLogger;
import com.prirolix.ecg.jniwrappers.SpauldingSingleton;
import com.prirolix.ecg.jniwrappers.SpauldingSiteListEntry;
import com.prirolix.ecg.network.SpauldingSiteDatabaseGetter;
import com.prirolix.ecg.utils.SpauldingUtils;

import java.util.Map;

public class SpauldingSiteSelectionScreen extends SpauldingSiteDatabaseGetter {
    /**
     * One list row: the map key shown as text, its site entry, and whether it is the current pick.
     * The click listener writes `selected` and the adapter reads it when drawing.
     */
    private class SiteRow {
        public SiteRow(String name, SpauldingSiteListEntry entry, boolean selected) {
            this.name = name;
            this.siteListEntry = entry;
            this.selected = selected;
        }
        public String name;
        public SpauldingSiteListEntry siteListEntry;
        public boolean selected;
    }

    /**
     * Position i in the list is the i-th key of this map's iteration. onSelectionMade and
     * onLogUploaded recover the key with keySet().toArray()[selectedIndex], so the map must keep
     * its order and contents from onCreate onward.
     */
    private Map<String, SpauldingSiteListEntry> sites;
    /**
     * -1 means no row has been picked yet. The first click uses this to enable the select button
     * exactly once.
     */
    private int selectedIndex = -1;
    private SiteListAdapter siteListAdapter;

    public SpauldingSiteSelectionScreen(Context context) {
        super(context);
    }

    public SpauldingSiteSelectionScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpauldingSiteSelectionScreen(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean shouldTransitionTo() {
        if (sites.size() > 1)
            return true;
        return false;
    }

    @Override
    public Class<? extends SpauldingBaseScreen> getActualScreenToTransitionTo() {
        return SpauldingConnectionScreen.class;
    }

    @Override
    protected void onCreate() {
        // Clears any site name left from an earlier pass. onLogUploaded sets it again once a
        // site's data has been fetched.
        SpauldingSingleton.SetCurrentSiteFriendlyName("");
        sites = SpauldingSingleton.GetSiteNames();

        // Resets the inactivity timeout only when the user actually has to choose.
        if (sites.size() > 1)
            SpauldingSingleton.SetInactivityTimeoutToDefault();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.spaulding_site_selection_screen, this);

        final ListView listView = (ListView)findViewById(R.id.siteListView);
        listView.setHeaderDividersEnabled(true);

        // Filled in keySet order, so rows[i] matches keySet().toArray()[i], which later lookups
        // rely on.
        final SiteRow[] rows = new SiteRow[sites.size()];

        int arrayIndex = 0;
        for (String key : sites.keySet())
            rows[arrayIndex++] = new SiteRow(key, sites.get(key), false);

        siteListAdapter = new SiteListAdapter(getParentActivity(), rows);

        listView.setAdapter(siteListAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // When changing an earlier pick, only the old row's flag is cleared. On the first
                // pick nothing was selected, so the select button is enabled and tinted instead.
                // For example, clicking row 2 and then row 5 leaves only rows[5].selected true.
                if (selectedIndex != -1)
                    rows[selectedIndex].selected = false;
                else {
                    getParentActivity().getRightActionBarButton().setEnabled(true);
                    SpauldingUtils.tintTextButtonState(getParentActivity(), getParentActivity().getRightActionBarButton(), android.R.color.white, R.color.primaryColorExtraDark);
                }

                selectedIndex = position;
                rows[position].selected = true;
                // Redraws the list so the highlight moves to the new row.
                siteListAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onAppear() {
        getParentActivity().setTitle(SpauldingLanguageUtils.GetString(SpauldingLanguageUtils.ESpauldingStringNames.SITE_SELECTION_SCREEN_TITLE.ordinal()));

        getParentActivity().getRightActionBarButton().setVisibility(VISIBLE);
        getParentActivity().getRightActionBarButton().setText(SpauldingLanguageUtils.GetString(SpauldingLanguageUtils.ESpauldingStringNames.SITE_SELECTION_SCREEN_SELECT_BUTTON.ordinal()));
        // Starts disabled on each appearance; the first row click enables it.
        getParentActivity().getRightActionBarButton().setEnabled(false);
        SpauldingUtils.tintTextButtonState(getParentActivity(), getParentActivity().getRightActionBarButton(), android.R.color.white, R.color.primaryColorExtraDark, false);

        getParentActivity().getRightActionBarButton().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { onSelectionMade(); }
        });
    }

    @Override
    public void onDisappear() {
        // Detaches the click handler and hides the button and spinner so the shared action bar is
        // left clear for the next screen.
        getParentActivity().getRightActionBarButton().setOnClickListener(null);
        getParentActivity().getRightActionBarButton().setVisibility(GONE);
        getParentActivity().getRightActionBarButton().setEnabled(false);
        getParentActivity().getRightActionBarButton().setText("");
        getParentActivity().getRightActionBarProgressBar().setVisibility(GONE);
    }

    private void onSelectionMade() {
        // Ignores taps until both the site map and a pick exist.
        if (sites != null && selectedIndex != -1) {
            // Disables the button and shows the spinner to block repeat requests. onDatabaseError
            // undoes this.
            getParentActivity().getRightActionBarButton().setEnabled(false);
            SpauldingUtils.tintTextButtonState(getParentActivity(), getParentActivity().getRightActionBarButton(), android.R.color.white, R.color.primaryColorExtraDark, false);
            getParentActivity().getRightActionBarProgressBar().setVisibility(VISIBLE);
            getSiteDatabase(sites.get(sites.keySet().toArray()[selectedIndex]));
        }
    }

    @Override
    public void onProgress(int progress) {
        // NON-OP
    }

    @Override
    protected void onDatabaseError() {
        // Posted to the UI thread because it changes views. It restores the button and hides the
        // spinner so the user can pick again.
        getParentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getParentActivity().getRightActionBarButton().setEnabled(true);
                SpauldingUtils.tintTextButtonState(getParentActivity(), getParentActivity().getRightActionBarButton(), android.R.color.white, R.color.primaryColorExtraDark, false);
                getParentActivity().getRightActionBarProgressBar().setVisibility(GONE);
            }
        });
    }

    @Override
    protected void onLogUploaded() {
        // Waits one second before storing the name and navigating.
        try {
            Thread.sleep(1000);
        }
        catch (InterruptedException e) {
            SpauldingLogger.logException(this, e);
            return;
        }
        finally {
            // The finally block runs even after the catch returns, so the site name is stored and
            // navigation happens whether or not the sleep was interrupted.
            SpauldingSingleton.SetCurrentSiteFriendlyName((String)(sites.keySet().toArray()[selectedIndex]));
            getParentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getParentActivity().navigateTo(SpauldingConnectionScreen.class);
                }
            });
        }
    }

    @Override
    public void dispose() {
        // NON-OP
    }

    class SiteListAdapter extends ArrayAdapter<SiteRow> {
        private SiteRow[] data;

        public SiteListAdapter(Context context, SiteRow[] siteNames) {
            // Passes -1 as the layout resource because getView builds every row view itself.
            super(context, -1, siteNames);
            data = siteNames;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)  {
            LinearLayout ll = new LinearLayout(getParentActivity(), null, R.style.Theme_SpauldingTheme);
            TextView tv = new TextView(getContext());
            TableRow.LayoutParams viewLayout = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
            // setMargins takes pixels, so the spacing is not scaled by screen density.
            viewLayout.setMargins(16, 32, 16, 32);
            tv.setLayoutParams(viewLayout);
            tv.setWidth(0);
            tv.setTextSize(20.0f);
            tv.setBackgroundColor(Color.TRANSPARENT);
            tv.setText(data[i].name);

            if (!data[i].selected) {
                if (data[i].siteListEntry.active)
                    tv.setTextColor(android.graphics.Color.BLACK);
                else {
                    tv.setTextColor(Color.LTGRAY);
                    tv.setText(tv.getText() + " [" + data[i].siteListEntry.message + "]");
                }

                // Unselected rows get the theme's touch-feedback background, or a bundled drawable
                // on older releases.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    TypedValue outValue = new TypedValue();
                    getParentActivity().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                    ll.setBackgroundResource(outValue.resourceId);
                }
                else // Compatibility code for pre-Lollipop where "selectableItemBackground" support is not built-in.
                    ll.setBackground(getResources().getDrawable(R.drawable.ripple_compat));
            }
            else {
                tv.setTextColor(android.graphics.Color.WHITE);
                ll.setBackgroundColor(getResources().getColor(R.color.colorAccent));
            }

            ll.addView(tv);
            return ll;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes ListView ask isEnabled for each position.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows for inactive sites cannot be clicked, so the click listener only ever sees
            // active sites.
            return data[position].siteListEntry.active;
        }
    }
}
