/*
 * Lets the user compose a search from a keyword field and three pages of RefineFragment choices
 * (Theme, County, Year) in a ViewPager. Each fragment reports a selection through the listener
 * from getOnFilterSelectedListener, which writes it into filterContraints at the index given by
 * filterType. The search button reads the keyword and those three values and passes them to search
 * with saveSearch set to true. The clear button resets the fragments, the constraints and the
 * keyword. Focus on the keyword field drives the soft keyboard, and the clear icon beside it
 * appears only while the field has text.
 */
package com.renvolia.docsonone;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renvolia.docsonone.analytics.ATInternetManager;
import com.renvolia.docsonone.fragment.RefineFragment;
import com.renvolia.framework.view.AimEditText;

import java.util.ArrayList;

public class SearchComposerActivity extends DocsOnOneActivity {

    /**
     * Indexed by page position and filled by the pager adapter, so the clear button can reach
     * every created page's fragment.
     */
    private ArrayList<RefineFragment> fragments = new ArrayList<>();
    private AimEditText keywordEditText;
    private ImageButton keywordTextClear;
    /**
     * Slots 0, 1 and 2 hold theme, county and year. Each starts empty and stays so until a
     * fragment reports a choice.
     */
    private SearchActivity.FilterConstraint[] filterContraints;
    private Toolbar tlbMain;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (app == null || !app.frameworkInitialised) {
            this.finish();
            return;
        }

        setContentView(R.layout.activity_search_composer);
        tlbMain = (Toolbar) findViewById(R.id.tlbMain);
        initToolbar();

        setupFilterConstraints();


        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        final ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(viewPagerAdapter);
        // With three pages, a limit of two keeps all of them alive whichever page is shown, so
        // every fragment exists and keeps its selection.
        viewPager.setOffscreenPageLimit(2);
        // Half a second after creation the pager moves to page 1, the County page.
        viewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(1);
            }
        }, 500);

        Button clearFilterButton = (Button) findViewById(R.id.clearFilterBut);
        clearFilterButton.setOnClickListener(getOnClearFilterButtonListner());

        Button searchButton = (Button) findViewById(R.id.searchBut);
        searchButton.setOnClickListener(getSearchButtonListner());


        keywordEditText = (AimEditText) findViewById(R.id.keywordEdit);
        keywordEditText.addTextChangedListener(getKeywordTextWatcher());
        keywordEditText.setOnEditorActionListener(getOnEditorActionListner());
        keywordEditText.setOnFocusChangeListener(getOnFocusChangeListener());
        keywordTextClear = (ImageButton) findViewById(R.id.clearKeyword);
        // The clear icon starts hidden because the field starts empty, and the text watcher
        // toggles it afterwards.
        keywordTextClear.setVisibility(View.GONE);
        keywordTextClear.setOnClickListener(getOnKeywordClearListener());

    }


    @Override
    public void onResume() {
        super.onResume();
        ATInternetManager.getInstance().tagScreen("docsonone.search", "audio");
    }

    private View.OnFocusChangeListener getOnFocusChangeListener() {

        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Gaining focus forces the soft keyboard open and losing it hides the keyboard.
                // The other handlers therefore hide it just by clearing focus.
                if (v == keywordEditText) {
                    if (hasFocus) {

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(keywordEditText, InputMethodManager.SHOW_FORCED);

                    } else {

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(keywordEditText.getWindowToken(), 0);

                    }

                }
            }
        };

    }

    private void initToolbar() {
        setSupportActionBar(tlbMain);
        tlbMain.setLogo(R.drawable.doconone_header_logo4);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("");
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        menuResourceId = R.menu.search_menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Clearing focus first lets the focus listener hide the keyboard before the default Up
            // handling runs.
            if (keywordEditText != null)
                keywordEditText.clearFocus();
        }

        return super.onOptionsItemSelected(item);

    }

    private TextView.OnEditorActionListener getOnEditorActionListner() {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Masking keeps only the action bits of actionId. Done or Next clears focus, which
                // hides the keyboard, and returning true consumes the event. Any other action
                // returns false so the default handling applies.
                int action = EditorInfo.IME_MASK_ACTION & actionId;
                if (action == EditorInfo.IME_ACTION_DONE || action == EditorInfo.IME_ACTION_NEXT)
                {
                    keywordEditText.clearFocus();
                    return true;
                }

                return false;
            }
        };
    }

    private View.OnClickListener getOnKeywordClearListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the text hides the clear icon through the watcher, and requesting focus
                // reopens the keyboard through the focus listener.
                keywordEditText.setText("");
                keywordEditText.requestFocus();
            }
        };
    }

    private TextWatcher getKeywordTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    keywordTextClear.setVisibility(View.VISIBLE);
                } else {
                    keywordTextClear.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }

        };
    }

    private void setupFilterConstraints() {
        // Rebuilt with fresh empty values. The selection listener and the search button read this
        // field each time they run, so they pick up the new array.
        filterContraints = new SearchActivity.FilterConstraint[]{
                new SearchActivity.FilterConstraint("", 0),
                new SearchActivity.FilterConstraint("", 1),
                new SearchActivity.FilterConstraint("", 2)
        };
    }

    private View.OnClickListener getOnClearFilterButtonListner() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only fragments the adapter has already placed in the list are cleared.
                for (RefineFragment fragment : fragments) {
                    fragment.clearFilter();
                }
                setupFilterConstraints();
                keywordEditText.setText("");
            }
        };
    }

    private View.OnClickListener getSearchButtonListner() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keywordEditText.clearFocus();
                String query = keywordEditText.getText().toString();
                String theme = "";
                String county = "";
                String broadcastyear = "";
                // Matches by filterType rather than by array position. A type with no entry leaves
                // its variable as "".
                for (SearchActivity.FilterConstraint fc : filterContraints) {
                    if (fc.filterType == 0) theme = fc.constraint;
                    if (fc.filterType == 1) county = fc.constraint;
                    if (fc.filterType == 2)
                        broadcastyear = fc.constraint;
                }

                search(query, theme, county, broadcastyear, true);
            }
        };
    }

    private RefineFragment.OnFilterSelectedListener getOnFilterSelectedListener() {
        return new RefineFragment.OnFilterSelectedListener() {
            @Override
            public void OnFilterSelected(String constraint, int filterType) {
                // filterType doubles as the array index, so it must be 0, 1 or 2. Writing
                // filterType again keeps the slot's pair consistent.
                filterContraints[filterType].constraint = constraint;
                filterContraints[filterType].filterType = filterType;
            }
        };
    }

    private class ViewPagerAdapter extends FragmentPagerAdapter {
        public static final int PAGE_COUNT = 3;
        public static final int CENTER_PAGE = 1;
        /**
         * Tab titles by page position.
         */
        private String tabtitles[] = new String[]{"Theme", "County", "Year"};

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each call makes a new fragment and stores it at its page position, replacing any
            // earlier one there. add(position, ...) appends when position equals the list size.
            if (position < fragments.size()) {
                fragments.set(position, RefineFragment.getInstance(position));
            } else {
                fragments.add(position, RefineFragment.getInstance(position));
            }
            fragments.get(position).setFilterListener(getOnFilterSelectedListener());
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A page the pager restores after recreation does not pass through getItem, so it is
            // put in its slot and given the listener here.
            RefineFragment fragment = (RefineFragment) super.instantiateItem(container, position);
            while (fragments.size() <= position) fragments.add(null);
            fragments.set(position, fragment);
            fragment.setFilterListener(getOnFilterSelectedListener());
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabtitles[position];
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }
    }
}
