package io.rong.imkit;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for the RongCloud IM kit's conversation screen, which can't be had here: it shows the
 * partner's name, and tapping the name acts as a tap on the partner's portrait. No message travels.
 */
public class ConversationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String targetId = getIntent().getStringExtra("targetId");
        final String title = getIntent().getStringExtra("title");
        setTitle(title);
        TextView nameText = new TextView(this);
        nameText.setText(title);
        nameText.setTextSize(18);
        nameText.setPadding(32, 32, 32, 32);
        nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RongIM.getInstance().clickUserPortrait(ConversationActivity.this, targetId, title);
            }
        });
        setContentView(nameText);
    }
}
