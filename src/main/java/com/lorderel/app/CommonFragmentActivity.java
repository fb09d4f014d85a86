/*
 * Hosts one fragment chosen by the "fragmentName" intent extra. The static getIntent builds the
 * launching intent, and onCreate maps the name to a fragment, sets the action bar's back button
 * and title, and puts the fragment into the container. Only "HelpFaqFragment" is recognised; any
 * other or absent name shows a toast and closes the activity.
 */
package com.lorderel.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

public class CommonFragmentActivity extends BaseActivity {
    private static final String TAG = "CommonFragmentActivity";

    /**
     * Back finishes the whole activity, because it holds only the one fragment.
     */
    private View.OnClickListener mBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_fragment_activity);

        String fragmentName = getIntent().getStringExtra("fragmentName");
        Log.d(TAG, "onViewCreated fragmentName=" + fragmentName);
        // Null becomes an empty string so the string switch below does not throw, and then falls
        // through to the unknown-name path.
        if (fragmentName == null) {
            fragmentName = "";
        }

        HelpFaqFragment fragment = null;
        switch (fragmentName.trim()) {
            case "HelpFaqFragment":
                getABNActionBar().setLeft(R.drawable.back_icon, mBackClickListener)
                        .setTitle(R.string.help_faq, null);
                fragment = HelpFaqFragment.newInstance();
                break;
        }
        if(fragment == null) {
            // unknown fragment name
            Toast.makeText(this, "Invalid fragment", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // replace leaves only this fragment in the container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_ll, fragment)
                .commit();
    }

    public static Intent getIntent(Context context, String fragmentName) {
        Intent intent = new Intent(context, CommonFragmentActivity.class);
        intent.putExtra("fragmentName", fragmentName);
        return intent;
    }
}
