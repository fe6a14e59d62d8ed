/*
 * Collects, searches and confirms a subject's demographic details in a dialog-style screen, with
 * all data held by SpauldingSingleton. The activity switches between four screens (entry,
 * confirmation, search and search results), and each show method first sets the state and loads
 * the matching mappings, values, visits and readers into fields. buildTable then renders those
 * fields as rows of spinners, text fields and date pickers, each tagged with its mapping key, and
 * getEnteredValues reads the rows back by the same tags. Validation either redraws the table with
 * invalid labels in red, moves from entry to confirmation, or commits the input and finishes with
 * RESULT_OK.
 */
package com.prirolix.ecg.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.CardView;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.prirolix.ecg.R;
import com.prirolix.ecg.SpauldingApplication;
import com.prirolix.ecg.jniwrappers.SpauldingDemographicMapping;
import com.prirolix.ecg.jniwrappers.SpauldingDemographicValue;
import com.prirolix.ecg.jniwrappers.SpauldingLanguageUtils;
import com.prirolix.ecg.jniwrappers.SpauldingLogger;
import com.prirolix.ecg.jniwrappers.SpauldingSingleton;
import com.prirolix.ecg.jniwrappers.SpauldingVisit;
import com.prirolix.ecg.utils.SpauldingUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SpauldingDemographicsActivity extends Activity
{

    /**
     * The four screens the activity can show. buildTable, buildButtons and the button handlers
     * branch on the current one.
     */
    private enum DemographicStates
    {
        DEMO_EDIT, DEMO_CONFIRM, DEMO_SEARCH, DEMO_SEARCH_RESULTS;
    }

    ;

    /**
     * Current screen, set first by every show method, before buildTable reads it.
     */
    private DemographicStates state;
    private TextView title;
    private ScrollView scrollView;
    private ListView listView;
    private AppCompatImageButton editButton;
    private AppCompatImageButton searchButton;

    private LayoutInflater inflater;
    private LinearLayout demographicsTable;

    /**
     * Mappings for the rows now on screen, keyed by demographic id. getEnteredValues walks the
     * same map, so it must match what buildTable last drew.
     */
    private Map<Integer, SpauldingDemographicMapping> currentMappings;
    /**
     * Values last loaded from the singleton. The entry screen does not reset this field, so it
     * pre-fills from the last confirmed or validated input.
     */
    private Map<Integer, SpauldingDemographicValue> currentValues = null;
    /**
     * Visits and readers are non-null only on the confirmation screen. The entry and search
     * screens null them, so their spinner rows are not built.
     */
    private Map<Integer, SpauldingVisit> currentVisits = null;
    private Map<Integer, String> currentReaders = null;

    /**
     * Date picker last opened. The calendar button's click and focus listeners both check it so
     * that a second picker does not open while one is showing.
     */
    private DatePickerDialog dialog = null;

    /**
     * Header row added to the results list, kept so that the next search can remove it before
     * adding a new one.
     */
    private LinearLayout previousHeaderView = null;
    private SubjectListAdapter subjectListAdapter = null;
    private AppCompatSpinner visitSpinner = null;
    private AppCompatSpinner readerSpinner = null;

    /**
     * True when the launching intent marks demographics as required. The user then cannot leave
     * with back or by tapping outside.
     */
    private boolean required = false;
    /**
     * Boolean intent extra read in onCreate.
     */
    public final static String REQUIRED_KEY = "areDemographicsRequired";
    /**
     * Broadcast action that closes this activity from elsewhere through finishBroadcastReceiver.
     */
    public final static String FINISH_KEY = "demoActivityFinish";
    public final static int RESPONSE_KEY = 2;

    private BroadcastReceiver finishBroadcastReceiver = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        SpauldingApplication app = (SpauldingApplication) getApplication();

        // Finishes the activity when a FINISH_KEY broadcast arrives. The action check is redundant
        // with the filter, but it keeps the receiver strict.
        this.finishBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (intent.getAction().equals(SpauldingDemographicsActivity.FINISH_KEY))
                    SpauldingDemographicsActivity.this.finish();
            }
        };

        this.registerReceiver(this.finishBroadcastReceiver, new IntentFilter(SpauldingDemographicsActivity.FINISH_KEY));

        // The launching intent must carry an extras bundle; with no extras getExtras() returns
        // null and this line throws.
        this.required = this.getIntent().getExtras().getBoolean(SpauldingDemographicsActivity.REQUIRED_KEY);
        boolean tabletSize = app.isTabletDevice();

        // The theme must be set before super.onCreate so that it applies to the window and the
        // inflated layout.
        if (!tabletSize)
            this.setTheme(R.style.Theme_SpauldingTheme);

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.spaulding_demographics_window);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.inflater = (LayoutInflater) this.getSystemService(SpauldingDemographicsActivity.this.LAYOUT_INFLATER_SERVICE);
        this.demographicsTable = (LinearLayout) findViewById(R.id.demographicsTable);
        this.title = (TextView) findViewById(R.id.demographicsTitle);
        this.scrollView = (ScrollView) findViewById(R.id.demographicsScrollView);
        this.listView = (ListView) findViewById(R.id.demographicsListView);
        // Tapping a search result selects that subject in the singleton and moves to the
        // confirmation screen for it.
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Integer subject = SpauldingDemographicsActivity.this.subjectListAdapter.getKeyForItemAtIndex(position);
                SpauldingSingleton.SelectSubject(subject);
                SpauldingDemographicsActivity.this.showDemographicsConfirmationScreen();
            }
        });
        this.editButton = (AppCompatImageButton) findViewById(R.id.editDemographicsButton);
        this.searchButton = (AppCompatImageButton) findViewById(R.id.searchDemographicsButton);

        this.editButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showDemographicsEntryScreen();
            }
        });

        this.searchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showDemographicsSearchScreen();
            }
        });

        AppCompatImageButton backButton = (AppCompatImageButton) findViewById(R.id.demographicsBackButton);

        // When input is optional, the back button is shown and closes the activity.
        if (this.required == false)
        {
            backButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    SpauldingDemographicsActivity.this.finish();
                }
            });
            backButton.setVisibility(View.VISIBLE);
        }
        else
        {
            // When required, the back button stays hidden. Clearing RIGHT_OF (a rule value of 0
            // removes it) and aligning left moves the title into its space.
            RelativeLayout.LayoutParams mLayoutParams = (RelativeLayout.LayoutParams) title.getLayoutParams();
            mLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
            mLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        }

        // getDrawable(int) on Context exists only from Lollipop, so older devices load the compat
        // ripple through Resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            this.editButton.setBackground(this.getDrawable(R.drawable.ripple));
            this.searchButton.setBackground(this.getDrawable(R.drawable.ripple));
            backButton.setBackground(this.getDrawable(R.drawable.ripple));
        }
        else
        {
            this.editButton.setBackground(getResources().getDrawable(R.drawable.ripple_compat));
            this.searchButton.setBackground(getResources().getDrawable(R.drawable.ripple_compat));
            backButton.setBackground(getResources().getDrawable(R.drawable.ripple_compat));
        }

        if (required == true)
            setFinishOnTouchOutside(false);

        // Sizes the window now; onConfigurationChanged repeats this after rotation so that the
        // dialog tracks the new display size.
        this.setLayoutParams(tabletSize);

        // If saved demographic input exists, the user goes straight to confirming it. Otherwise
        // the results screen opens with an empty query.
        boolean existing = SpauldingSingleton.LoadDemographicInput();

        if (existing)
            this.showDemographicsConfirmationScreen();
        else
            this.showDemographicsSearchResultsScreen(new HashMap<Integer, String>());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        SpauldingApplication app = (SpauldingApplication) getApplication();
        boolean tabletSize = app.isTabletDevice();

        this.setLayoutParams(tabletSize);
    }

    /**
     * Sizes the activity window. Phones fill the screen. Tablets get a centred dialog that is a
     * fixed fraction of the display, with the background behind it dimmed to half.
     */
    private void setLayoutParams(boolean tabletSize)
    {
        WindowManager.LayoutParams params = this.getWindow().getAttributes();

        params.dimAmount = 0.5f;

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        int width = display.getWidth();
        int height = display.getHeight();

        if (!tabletSize)
        {
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
        }
        else
        {
            // Truncates to whole pixels. For example, a 1280-pixel-wide display gives a width of
            // (int)(1280 × DIALOG_SCALE).
            params.height = (int) (height * SpauldingApplication.DIALOG_SCALE);
            params.width = (int) (width * SpauldingApplication.DIALOG_SCALE);
        }

        this.getWindow().setAttributes(params);
    }

    /**
     * Back is ignored while demographics are required, so the user must complete the flow or be
     * closed by the finish broadcast.
     */
    @Override
    public void onBackPressed()
    {
        if (this.required == false)
            this.finish();
    }

    /**
     * Unregisters here as well as in onDestroy so that no finish broadcast is handled after
     * finishing starts. The null guard in the helper stops the second call from unregistering
     * twice.
     */
    @Override
    public void finish()
    {
        unregisterFinishBroadcastReceiver();
        super.finish();
    }

    @Override
    protected void onDestroy()
    {
        unregisterFinishBroadcastReceiver();
        super.onDestroy();
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
     * the field is nulled after the first call and later calls do nothing.
     */
    private void unregisterFinishBroadcastReceiver()
    {
        if (this.finishBroadcastReceiver != null)
        {
            this.unregisterReceiver(this.finishBroadcastReceiver);
            this.finishBroadcastReceiver = null;
        }
    }

    /**
     * Reports every touch, key or trackball interaction with this activity to the singleton.
     */
    @Override
    public void onUserInteraction()
    {
        SpauldingSingleton.OnAction();
    }

    /**
     * Entry screen for a new subject, using all mappings. Values are kept so that the fields
     * pre-fill, while visits and readers are cleared so that their rows are omitted.
     */
    private void showDemographicsEntryScreen()
    {
        this.state = DemographicStates.DEMO_EDIT;
        this.title.setText(SpauldingLanguageUtils.GetString(SpauldingLanguageUtils.ESpauldingStringNames.DEMO_WINDOW_ENTRY_TITLE.ordinal()));
        this.currentMappings = SpauldingSingleton.GetDemographicMappings();
        this.currentVisits = null;
        this.currentReaders = null;

        this.listView.setVisibility(View.GONE);
        this.scrollView.setVisibility(View.VISIBLE);

        this.buildTable();
    }

    /**
     * Confirmation screen. It reloads mappings, values, visits and readers from the singleton, so
     * it shows whatever subject was last selected or updated there.
     */
    private void showDemographicsConfirmationScreen()
    {
        this.state = DemographicStates.DEMO_CONFIRM;
        this.title.setText(SpauldingLanguageUtils.GetString(SpauldingLanguageUtils.ESpauldingStringNames.DEMO_WINDOW_CONFIRM_TITLE.ordinal()));
        this.currentMappings = SpauldingSingleton.GetDemographicMappings();
        this.currentValues = SpauldingSingleton.GetDemographicValues();
        this.currentVisits = SpauldingSingleton.GetVisits();
        this.currentReaders = SpauldingSingleton.GetReaders();

        this.listView.setVisibility(View.GONE);
        this.scrollView.setVisibility(View.VISIBLE);

        this.buildTable();
    }

    /**
     * Search screen over only the searchable mappings. buildTable skips currentValues in this
     * state, so every field starts empty.
     */
    private void showDemographicsSearchScreen()
    {
        this.state = DemographicStates.DEMO_SEARCH;
        this.title.setText(SpauldingLanguageUtils.GetString(SpauldingLanguageUtils.ESpauldingStringNames.DEMO_WINDOW_SEARCH_TITLE.ordinal()));
        this.currentMappings = SpauldingSingleton.GetSearchableDemographicMappings();
        this.currentVisits = null;
        this.currentReaders = null;

        this.listView.setVisibility(View.GONE);
        this.scrollView.setVisibility(View.VISIBLE);

        this.buildTable();
    }

    /**
     * Runs the query, where each key is a mapping id and each value is its entered text, and lists
     * the matching subjects in the list view in place of the form.
     */
    private void showDemographicsSearchResultsScreen(Map<Integer, String> query)
    {
        this.state = DemographicStates.DEMO_SEARCH_RESULTS;
        this.title.setText(SpauldingSingleton.GetDemographicSelectionTitle());

        this.scrollView.setVisibility(View.GONE);
        this.listView.setVisibility(View.VISIBLE);

        Map<Integer, Map<Integer, SpauldingDemographicValue>> results = SpauldingSingleton.GetSubjectsFromValues(query);

        this.buildResultsTable(results);
    }

    /**
     * Inflates a labelled spinner row bound to the given adapter. A false valid flag colours the
     * label red, as validation does for the visit row.
     */
    private LinearLayout getNewMultipleChoiceRow(ArrayAdapter<?> arrayAdapter, String labelText, String valueText, boolean valid)
    {
        LinearLayout ret = (LinearLayout) this.inflater.inflate(R.layout.spaulding_demographics_multiple_choice_row, demographicsTable, false);

        AppCompatSpinner spinner = (AppCompatSpinner) ret.findViewById(R.id.demographicsSpinner);

        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);

        TextView label = (TextView) ret.findViewById(R.id.demographicsLabel);

        label.setText(labelText);

        if (valid == false)
            label.setTextColor(getResources().getColor(R.color.red));

        return ret;
    }

    private void buildTable()
    {
        this.buildTable(null, true);
    }

    /**
     * Rebuilds the whole form from currentMappings, then adds the visit and reader rows if present
     * and the action buttons. A null validationResults means a plain draw; otherwise it must hold
     * a Boolean for every mapping key, because a missing key unboxes null and throws.
     */
    private void buildTable(Map<Integer, Boolean> validationResults, boolean visitValid)
    {
        this.demographicsTable.removeAllViews();
        EditText previousEditText = null;

        for (Map.Entry<Integer, SpauldingDemographicMapping> entry : this.currentMappings.entrySet())
        {
            Integer key = entry.getKey();
            SpauldingDemographicMapping value = entry.getValue();
            String currentValue = null;
            boolean isRowDisabled;

            // On the confirmation screen the row of the SUBJECT demographic type is locked, so the
            // subject's identifying field cannot change while it is being confirmed.
            if (this.state == DemographicStates.DEMO_CONFIRM && value.demographicTypeName == SpauldingDemographicMapping.ESpauldingDemographicType.SUBJECT.ordinal())
                isRowDisabled = true;
            else
                isRowDisabled = false;

            // currentValues must contain every mapping key here; a missing key makes get return
            // null and the .value access throws.
            if (this.currentValues != null && this.state != DemographicStates.DEMO_SEARCH)
                currentValue = this.currentValues.get(key).value;

            LinearLayout demoRow;
            // The row type comes from the mapping: any choices make a spinner, a DATE field type
            // makes a date row, and anything else makes a free-text row. getEnteredValues uses the
            // same order of checks.
            if (value.choices.length != 0)
            {
                demoRow = (LinearLayout) this.inflater.inflate(R.layout.spaulding_demographics_multiple_choice_row, demographicsTable, false);
            }
            else if (value.fieldTypeName == SpauldingDemographicMapping.ESpauldingFieldType.DATE.ordinal())
            {
                demoRow = (LinearLayout) this.inflater.inflate(R.layout.spaulding_demographics_date_entry_row, demographicsTable, false);
            }
            else
            {
                demoRow = (LinearLayout) this.inflater.inflate(R.layout.spaulding_demographics_text_entry_row, demographicsTable, false);
            }

            TextView label = (TextView) demoRow.findViewById(R.id.demographicsLabel);

            label.setText(value.label);

            if (validationResults != null && validationResults.get(key) == false)
                label.setTextColor(getResources().getColor(R.color.red));

            if (value.choices.length != 0)
            {
                AppCompatSpinner spinner = (AppCompatSpinner) demoRow.findViewById(R.id.demographicsSpinner);

                // Tags are the Integer mapping keys, which getEnteredValues uses with
                // findViewWithTag to read each row back.
                spinner.setTag(key);

                // A blank entry is placed first, so position 0 means nothing chosen and every real
                // choice moves up by one.
                String[] tempChoices = new String[value.choices.length + 1];

                tempChoices[0] = "";

                for (int i = 0; i < value.choices.length; i++)
                    tempChoices[i + 1] = value.choices[i];

                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, tempChoices);

                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);

                // indexOf plus one accounts for the blank entry. With choices {"M","F"} and value
                // "F" the selection is 2, and an unknown value gives -1 + 1 = 0, the blank.
                if (currentValue != null)
                    spinner.setSelection(Arrays.asList(value.choices).indexOf(currentValue) + 1);

                if (isRowDisabled)
                    spinner.setEnabled(false);
            }
            else if (value.fieldTypeName != SpauldingDemographicMapping.ESpauldingFieldType.DATE.ordinal())
            {
                EditText editText = (EditText) demoRow.findViewById(R.id.demographicsEditText);

                editText.setSingleLine();
                // The view id is set to the key so that the previous text field can point its
                // next-focus-down at it, chaining the keyboard's next action through the text rows
                // in mapping order.
                editText.setId(key);

                if (previousEditText != null)
                    previousEditText.setNextFocusDownId(key);

                previousEditText = editText;
                editText.setTag(key);
                // Adds the no-extract flag so that in landscape the keyboard does not replace the
                // form with a full-screen editor.
                editText.setImeOptions(editText.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

                // Fields with a validation regex show the expected pattern as a hint, unless the
                // row is locked.
                if (value.regex.length() > 0 && !isRowDisabled)
                    editText.setHint(value.pattern);

                // After a failed validation, invalid fields are redrawn empty with a red label,
                // while valid fields keep their text.
                if (currentValue != null)
                    if (validationResults == null || validationResults.get(key) == true)
                        editText.setText(currentValue);

                // Number fields get a numeric keyboard that also allows a sign and a decimal
                // point.
                if (value.fieldTypeName == SpauldingDemographicMapping.ESpauldingFieldType.NUMBER.ordinal())
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                if (isRowDisabled)
                    editText.setEnabled(false);
            }
            else
            {
                final TextView textView = (TextView) demoRow.findViewById(R.id.dateTextView);
                AppCompatImageButton button = (AppCompatImageButton) demoRow.findViewById(R.id.dateSelectionButton);

                textView.setTag(key);

                if (currentValue != null)
                    if (validationResults == null || validationResults.get(key) == true)
                        textView.setText(currentValue);

                // Editable date rows open the picker on click or when the button gains focus,
                // first hiding the soft keyboard. The dialog check stops both events from opening
                // two pickers.
                if (isRowDisabled == false)
                {
                    button.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (dialog == null || dialog.isShowing() == false)
                            {
                                InputMethodManager imm = (InputMethodManager) getSystemService(SpauldingDemographicsActivity.this.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                                showDatePickerDialog(value, textView);
                            }
                        }
                    });

                    button.setOnFocusChangeListener(new View.OnFocusChangeListener()
                    {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus)
                        {
                            if (hasFocus && (dialog == null || dialog.isShowing() == false))
                            {
                                InputMethodManager imm = (InputMethodManager) getSystemService(SpauldingDemographicsActivity.this.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                                showDatePickerDialog(value, textView);
                            }
                        }
                    });
                }
                else
                {
                    // A locked date row disables its calendar button and swaps in grey tinting and
                    // the disabled icon.
                    button.setEnabled(false);
                    SpauldingUtils.tintImageButtonState(this, button, getResources().getColor(R.color.colorAccent), getResources().getColor(android.R.color.darker_gray), R.drawable.ic_calendar_button, R.drawable.ic_calendar_button_disabled);
                }
            }

            this.demographicsTable.addView(demoRow);
        }

        if (this.currentVisits != null && this.currentVisits.size() > 0)
        {
            // The adapter lists visits in the map's iteration order, and the loop below walks the
            // same order, so arrayIndex matches adapter positions. If several visits are marked
            // default, the last one wins.
            ArrayAdapter<SpauldingVisit> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, this.currentVisits.values().toArray(new SpauldingVisit[this.currentVisits.size()]));

            LinearLayout visitRow = this.getNewMultipleChoiceRow(adapter, SpauldingLanguageUtils.GetString(SpauldingLanguageUtils.ESpauldingStringNames.VISIT.ordinal()), "", visitValid);

            this.visitSpinner = (AppCompatSpinner) visitRow.findViewById(R.id.demographicsSpinner);

            int arrayIndex = 0;
            for (Map.Entry<Integer, SpauldingVisit> entry : this.currentVisits.entrySet())
            {
                SpauldingVisit value = entry.getValue();

                if (value.defaultSelection == true)
                    this.visitSpinner.setSelection(arrayIndex);

                arrayIndex++;
            }

            this.demographicsTable.addView(visitRow);
        }

        if (this.currentReaders != null && this.currentReaders.size() > 0)
        {
            // Reader keys are used directly as array indices and spinner positions, so they must
            // run from 0 to size-1; any other key throws or leaves a null entry.
            String[] tempChoices = new String[this.currentReaders.size()];

            for (Map.Entry<Integer, String> entry : this.currentReaders.entrySet())
                tempChoices[entry.getKey()] = entry.getValue();

            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, tempChoices);

            LinearLayout readerRow = this.getNewMultipleChoiceRow(adapter, SpauldingLanguageUtils.GetString(SpauldingLanguageUtils.ESpauldingStringNames.READER.ordinal()), "", true);

            this.readerSpinner = (AppCompatSpinner) readerRow.findViewById(R.id.demographicsSpinner);

            int reader = SpauldingSingleton.GetSelectedReader();

            // -1 from GetSelectedReader means no reader is chosen yet, so the first reader is
            // preselected.
            if (reader == -1)
                reader = 0;

            for (Map.Entry<Integer, String> entry : this.currentReaders.entrySet())
            {
                if (entry.getKey() == reader)
                {
                    this.readerSpinner.setSelection(entry.getKey());
                    break;
                }
            }

            this.demographicsTable.addView(readerRow);
        }

        this.buildButtons();
    }

    /**
     * Builds the results list. The entry under key -1 is the column header row. The header is
     * removed before the adapter is built, so only subjects remain, and the results map is changed
     * in place.
     */
    private void buildResultsTable(Map<Integer, Map<Integer, SpauldingDemographicValue>> results)
    {
        // Removes the last search's header so that repeated searches do not stack headers above
        // the list.
        if (this.previousHeaderView != null)
            this.listView.removeHeaderView(this.previousHeaderView);

        LinearLayout ll = new LinearLayout(this);

        ll.setBackgroundColor(getResources().getColor(R.color.primaryColorDark));

        Map<Integer, SpauldingDemographicValue> headerMap = results.get(-1);
        this.previousHeaderView = this.getRowForResult(headerMap, Color.WHITE, getResources().getColor(R.color.primaryColorDark));

        // The header is added as not selectable, but it still takes list position 0, which is why
        // getKeyForItemAtIndex subtracts one.
        this.listView.addHeaderView(this.previousHeaderView, null, false);
        this.listView.setHeaderDividersEnabled(true);

        results.remove(-1);

        // values() and keySet() of the same unmodified map are read in the same iteration order,
        // so data[i] and keys[i] refer to the same subject.
        this.subjectListAdapter = new SubjectListAdapter(this, results.values().toArray(new Map[results.size()]), results.keySet().toArray(new Integer[results.size()]));

        this.listView.setAdapter(this.subjectListAdapter);
    }

    /**
     * Lays out one text cell per value, in the map's iteration order, as equal-width columns. A
     * zero width with weight 1.0 splits the row evenly, so header and subject rows line up when
     * their maps have the same number of entries.
     */
    private LinearLayout getRowForResult(Map<Integer, SpauldingDemographicValue> result, int textColor, int backgroundColor)
    {
        LinearLayout ll = new LinearLayout(this, null, R.style.Theme_SpauldingTheme);

        ll.setBackgroundColor(backgroundColor);

        for (Map.Entry<Integer, SpauldingDemographicValue> entry : result.entrySet())
        {
            SpauldingDemographicValue value = entry.getValue();

            TextView tv = new TextView(this);
            TableRow.LayoutParams viewLayout = new TableRow.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, 1.0f);

            // Margins are in raw pixels, and the text size of 20 is in sp, the default unit of
            // setTextSize.
            viewLayout.setMargins(10, 25, 10, 25);
            tv.setLayoutParams(viewLayout);
            tv.setWidth(0);
            tv.setTextSize(20.0f);
            tv.setBackgroundColor(backgroundColor);
            tv.setTextColor(textColor);
            tv.setText(value.value);
            ll.addView(tv);
        }

        return ll;
    }

    /**
     * Reads the current form back into a key-to-text map by finding each row's view through its
     * Integer tag. It must run while the table matches currentMappings, or findViewWithTag returns
     * null and this throws. A spinner left on the blank entry yields an empty string.
     */
    private Map<Integer, String> getEnteredValues()
    {
        HashMap<Integer, String> ret = new HashMap<Integer, String>();

        for (Map.Entry<Integer, SpauldingDemographicMapping> entry : this.currentMappings.entrySet())
        {
            Integer key = entry.getKey();
            SpauldingDemographicMapping value = entry.getValue();

            if (value.choices.length != 0)
            {
                AppCompatSpinner spinner = (AppCompatSpinner) this.demographicsTable.findViewWithTag(key);

                ret.put(key, (String) spinner.getSelectedItem());
            }
            else if (value.fieldTypeName != SpauldingDemographicMapping.ESpauldingFieldType.DATE.ordinal())
            {
                EditText editText = (EditText) this.demographicsTable.findViewWithTag(key);

                ret.put(key, editText.getText().toString());
            }
            else
            {
                TextView textView = (TextView) this.demographicsTable.findViewWithTag(key);

                ret.put(key, textView.getText().toString());
            }
        }

        return ret;
    }

    /**
     * Validates the form and the visit choice, then saves the input to the singleton whether or
     * not it is valid. The entry screen moves on to confirmation or to an existing subject. The
     * confirmation screen commits and finishes. Any failure redraws the table with the results.
     */
    private void validateEntry()
    {
        Map<Integer, String> input = this.getEnteredValues();

        boolean visitValid = true;
        int visitID = -1;
        // visitID stays -1 when there are no visits, and that value is passed to
        // CommitDemographicInput. A visit list with nothing selected counts as invalid.
        if (this.currentVisits != null && this.currentVisits.size() > 0)
        {
            SpauldingVisit selectedVisit = (SpauldingVisit) this.visitSpinner.getSelectedItem();

            if (selectedVisit != null)
            {
                visitID = selectedVisit.ordinal;
                visitValid = SpauldingSingleton.ValidateVisit(visitID);
            }
            else
                visitValid = false;
        }

        Map<Integer, Boolean> results = SpauldingSingleton.ValidateDemographicInput(input);

        boolean invalid = false;

        for (Map.Entry<Integer, Boolean> entry : results.entrySet())
        {
            Boolean value = entry.getValue();

            if (value == false)
            {
                invalid = true;
                break;
            }
        }

        // The input is stored before the outcome is checked, and currentValues is refreshed, so a
        // redraw after a failure keeps the valid fields filled.
        SpauldingSingleton.UpdateDemographicInput(input);
        this.currentValues = SpauldingSingleton.GetDemographicValues();

        if (invalid == false && visitValid)
        {
            if (this.state == DemographicStates.DEMO_EDIT)
            {
                // On the entry screen, if the input matches a stored subject (any result other
                // than -1), the user may switch to that subject or cancel. Cancelling only closes
                // the dialog and leaves the form as it is.
                final int existingSubject = SpauldingSingleton.CheckForExistingSubject();

                if (existingSubject != -1)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);

                    builder.setMessage(SpauldingLanguageUtils.GetString(SpauldingLanguageUtils.ESpauldingStringNames.EXISTING_SUBJECT_DIALOG_MESSAGE.ordinal()))
                            .setPositiveButton(SpauldingLanguageUtils.GetString(SpauldingLanguageUtils.ESpauldingStringNames.EXISTING_SUBJECT_DIALOG_CONFIRM.ordinal()), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    SpauldingSingleton.SelectSubject(existingSubject);
                                    SpauldingDemographicsActivity.this.showDemographicsConfirmationScreen();
                                }
                            })
                            .setNegativeButton(SpauldingLanguageUtils.GetString(SpauldingLanguageUtils.ESpauldingStringNames.EXISTING_SUBJECT_DIALOG_CANCEL.ordinal()), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {

                                }
                            });

                    AlertDialog dialog = builder.create();

                    dialog.show();
                }
                else
                    this.showDemographicsConfirmationScreen();
            }
            else
            {
                // On the confirmation screen the chosen reader's position is recorded first, then
                // the input is committed with the visit and the caller gets RESULT_OK.
                if (this.currentReaders != null && this.currentReaders.size() > 0)
                    SpauldingSingleton.SelectReader(this.readerSpinner.getSelectedItemPosition());

                SpauldingSingleton.CommitDemographicInput(visitID);

                Intent returnIntent = new Intent();
                this.setResult(RESULT_OK, returnIntent);
                this.finish();
            }
        }
        else
            this.buildTable(results, visitValid);
    }

    /**
     * Adds the action row for every screen except search results. Entry and search get one button
     * (Save or Search). Confirmation gets Yes, which validates and commits, and No, which cancels
     * the confirmation, uncommits the input and returns to the entry screen.
     */
    private void buildButtons()
    {
        if (this.state != DemographicStates.DEMO_SEARCH_RESULTS)
        {
            LinearLayout buttonRow = (LinearLayout) this.inflater.inflate((this.state != DemographicStates.DEMO_CONFIRM ? R.layout.spaulding_demographics_one_button_row : R.layout.spaulding_demographics_two_button_row), demographicsTable, false);

            CardView buttonOne = (CardView) buttonRow.findViewById(R.id.buttonOne);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                buttonOne.setForeground(getResources().getDrawable(R.drawable.ripple_blue_compat));
            else
                buttonOne.setForeground(getDrawable(R.drawable.ripple_blue));

            TextView buttonOneText = (TextView) buttonRow.findViewById(R.id.buttonOneText);

            if (this.state == DemographicStates.DEMO_EDIT)
                buttonOneText.setText(SpauldingLanguageUtils.GetString(SpauldingLanguageUtils.ESpauldingStringNames.SAVE.ordinal()));
            else if (this.state == DemographicStates.DEMO_SEARCH)
                buttonOneText.setText(SpauldingLanguageUtils.GetString(SpauldingLanguageUtils.ESpauldingStringNames.SEARCH.ordinal()));
            else
            {
                buttonOneText.setText(SpauldingLanguageUtils.GetString(SpauldingLanguageUtils.ESpauldingStringNames.YES_STRING.ordinal()));

                CardView buttonTwo = (CardView) buttonRow.findViewById(R.id.buttonTwo);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    buttonTwo.setForeground(getResources().getDrawable(R.drawable.ripple_blue_compat));
                else
                    buttonTwo.setForeground(getDrawable(R.drawable.ripple_blue));

                TextView buttonTwoText = (TextView) buttonRow.findViewById(R.id.buttonTwoText);

                buttonTwoText.setText(SpauldingLanguageUtils.GetString(SpauldingLanguageUtils.ESpauldingStringNames.NO_STRING.ordinal()));
                buttonTwo.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        SpauldingSingleton.DemographicsConfirmationCancelled();
                        SpauldingSingleton.UncommitDemographicInput();

                        showDemographicsEntryScreen();
                    }
                });
            }

            buttonOne.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The state is read when the button is clicked, not when the row is built.
                    // Search sends the raw entered values as the query with no validation.
                    if (state != DemographicStates.DEMO_SEARCH)
                        validateEntry();
                    else
                    {
                        Map<Integer, String> input = getEnteredValues();
                        showDemographicsSearchResultsScreen(input);
                    }
                }
            });

            this.demographicsTable.addView(buttonRow);
        }
    }

    /**
     * Opens a picker seeded from the field's current text, parsed with the mapping's pattern.
     * Empty or unparsable text falls back to today, and an unparsable value is logged. The picked
     * date is written back in the same pattern.
     */
    private void showDatePickerDialog(final SpauldingDemographicMapping mapping, final TextView dateValue)
    {
        final SimpleDateFormat sdf = new SimpleDateFormat(mapping.pattern);

        DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener()
        {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
            {
                Calendar dateSet = Calendar.getInstance();

                // Clearing first zeroes the time fields. The month from the picker is zero-based,
                // so 5 March 2020 arrives as monthOfYear 2 and, with the pattern yyyy-MM-dd, is
                // written as 2020-03-05.
                dateSet.clear();
                dateSet.set(Calendar.MONTH, monthOfYear);
                dateSet.set(Calendar.YEAR, year);
                dateSet.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                dateValue.setText(sdf.format(dateSet.getTime()));
            }
        };

        String value = dateValue.getText().toString();

        Calendar c = Calendar.getInstance();

        if (!value.isEmpty())
            try
            {
                Date date = sdf.parse(value);

                c.clear();
                c.setTime(date);
            }
            catch (ParseException e)
            {
                SpauldingLogger.logException(this, e);
            }

        int cyear = c.get(Calendar.YEAR);
        int cmonth = c.get(Calendar.MONTH);
        int cday = c.get(Calendar.DAY_OF_MONTH);

        // The new dialog replaces the previous one, and the calendar button listeners check this
        // field.
        this.dialog = null;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            this.dialog = new DatePickerDialog(this, R.style.StyledDialog, mDateSetListener, cyear, cmonth, cday);
        else
            this.dialog = new DatePickerDialog(this, mDateSetListener, cyear, cmonth, cday);

        DatePicker picker = this.dialog.getDatePicker();

        picker.setMinDate(new Date(0, 0, 1).getTime()); //minimum date should be January 1, 1900
        picker.setMaxDate(new Date().getTime()); //cannot enter a date after today

        this.dialog.show();
    }

    /**
     * Adapter for the search results. It keeps each subject's value map alongside its subject key
     * so that a tapped row can be mapped back to the key to select.
     */
    class SubjectListAdapter extends ArrayAdapter<Map<Integer, SpauldingDemographicValue>>
    {
        private Map<Integer, SpauldingDemographicValue>[] data;
        private Integer[] keys;

        public SubjectListAdapter(Context context, Map<Integer, SpauldingDemographicValue>[] data, Integer[] keys)
        {
            super(context, -1, data);
            this.data = data;
            this.keys = keys;

            SpauldingDemographicsActivity.this.setTheme(R.style.Theme_SpauldingTheme);
        }

        // list positions include the header row, hence the offset
        public Integer getKeyForItemAtIndex(int index)
        {
            return this.keys[index - 1];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Builds a new row for each call from the subject's values, with black text. The
            // theme's selectable background gives touch feedback on Lollipop and later, and the
            // compat ripple is used before that.
            Map<Integer, SpauldingDemographicValue> valueMap = data[position];

            LinearLayout ll = SpauldingDemographicsActivity.this.getRowForResult(valueMap, Color.BLACK, Color.TRANSPARENT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                TypedValue outValue = new TypedValue();
                SpauldingDemographicsActivity.this.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

                ll.setBackgroundResource(outValue.resourceId);
            }
            else
                ll.setBackground(SpauldingDemographicsActivity.this.getResources().getDrawable(R.drawable.ripple_compat));

            return ll;
        }
    }
}
