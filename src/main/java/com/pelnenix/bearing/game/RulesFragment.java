/*
 * Shows the game rules page with a "learn more" button. Tapping the button fetches the rules HTML
 * in the background and, if that succeeds, opens RulesPageDetailActivity with the HTML passed as
 * an intent extra. Any exception during the fetch is swallowed, and then nothing opens. The fetch
 * is a static method that takes an Activity, so it can run without this fragment.
 */
package com.pelnenix.bearing.game;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;

public class RulesFragment extends BaseGameFragment {

    /**
     * Resolved once, at class initialization, from the application context.
     */
    public static final String TITLE =
            ApplicationDelegate.getContext()
                    .getResources()
                    .getString(R.string.game_rules_title);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(com.pelnenix.appRlu4oSX2JZ.R.layout.game_page_layout, container, false);
        initLearnMoreButton(rootView);
        return rootView;
    }

    @Override
    String getTitle() {
        return TITLE;
    }

    private void initLearnMoreButton(View rootView) {
        Button button = (Button) rootView.findViewById(com.pelnenix.appRlu4oSX2JZ.R.id.learn_more_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getActivity() is read when the button is clicked, while the fragment is
                // attached.
                loadRulesPageDetail(getActivity());
            }
        });
    }

    public static void loadRulesPageDetail(final Activity activity) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {
                try {
                    InputStream inputStream = BearingServiceHelper.getRulesPage();
                    // IOUtils reads the whole stream into one string using the platform default
                    // charset.
                    return IOUtils.toString(inputStream);
                } catch (Exception e) {
                    // rules page unavailable; nothing is shown
                }
                // A null result tells onPostExecute that the fetch failed.
                return null;
            }

            @Override
            protected void onPostExecute(String htmlRules) {
                // This runs on the UI thread and starts the detail screen from the activity
                // captured when the fetch began.
                if (htmlRules != null) {
                    Intent intent = new Intent(activity, RulesPageDetailActivity.class);
                    intent.putExtra(RulesPageDetailActivity.HTML_RULES, htmlRules);
                    activity.startActivity(intent);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
