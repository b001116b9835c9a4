/*
 * Hosts one fragment and sets the screen title, both named by the launching intent's "fragment"
 * and "title" extras. The fragment is built and added only on a fresh start. After recreation, the
 * fragment manager restores the instance it already holds. The up arrow in the action bar closes
 * the screen.
 */
package com.oblalin;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.smartown.oblalin.R;

/**
 * Fragment容器，显示jump传入的fragment和标题
 */
public class ContainerActivity extends ParentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        // The intent must carry extras, because both the title and the fragment class name are
        // read from this bundle.
        Bundle bundle = getIntent().getExtras();
        setTitle(bundle.getString("title"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A recreated activity already has the fragment back from its saved state, so adding again
        // here would stack a second copy in the container.
        if (savedInstanceState == null) {
            // Fragment.instantiate creates the fragment by reflection from its class name, so the
            // named class needs a public no-argument constructor.
            Fragment fragment = Fragment.instantiate(this, bundle.getString("fragment"));
            getSupportFragmentManager().beginTransaction().add(R.id.container_content, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 返回键由容器处理，fragment的菜单对所有项都返回true
        if (item.getItemId() == android.R.id.home) {
            // Closing the activity also ends the hosted fragment, so the up arrow works like a
            // back press for every hosted screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
