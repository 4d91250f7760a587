/*
 * Shows the static how_free layout with an Up arrow in the action bar. The Up arrow and
 * onBtnBackClick both just finish the activity, returning to the screen that opened it. Each
 * resume reports a screen view through GAManager, which ZenteTroActivity.onCreate initializes
 * before this screen can be reached.
 */
package net.zentetro;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

public class HowFreeActivity extends Activity {

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.how_free);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

    }

    public void onBtnBackClick(View view) {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean is_handled = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                is_handled = true;
                break;
            default:
                is_handled = super.onOptionsItemSelected(item);
        }
        return is_handled;
    }

    @Override
    protected void onResume() {
        super.onResume();

        GAManager.reportScreenView("How are we free");

    }

}
