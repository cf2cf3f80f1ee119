/*
 * A sample Activity that wires LogHelper to the options menu. One entry with a send icon is added,
 * and choosing any menu item builds a LogHelper and calls send.
 */
package com.peldatia.android.library.loghelper;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import com.peldatia.android.library.ui.R;

public class SampleCodeLogHelper extends Activity {
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        menu.add(R.string.logHelper_send_email_to_developer).setIcon(android.R.drawable.ic_menu_send);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        // 두 번째 인자 : 개발자 메일 주소
        // 세 번째 인자 : 로그 Tag
        LogHelper logHelper = new LogHelper(this, "devlogs@mail.example", "dodoll");
        logHelper.send();
        // Returning true marks the selection as handled.
        return true;
    }

}
