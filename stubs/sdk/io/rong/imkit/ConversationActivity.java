package io.rong.imkit;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Stand-in for the RongCloud IM kit's conversation screen, which can't be had here: the partner's
 * name (a tap on it acts as a tap on the partner's portrait), the messages between the connected
 * user and the partner, oldest first, each with who sent it, and a box with a send button. Opening
 * it marks the partner's messages read; an empty box sends nothing.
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
        final ArrayAdapter<String> messages = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView messageList = new ListView(this);
        messageList.setAdapter(messages);
        final EditText messageText = new EditText(this);
        Button sendButton = new Button(this);
        sendButton.setText("发送");
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = messageText.getText().toString();
                if (text.length() == 0) {
                    return;
                }
                if (RongIM.getInstance().sendMessage(targetId, title, text)) {
                    messageText.setText("");
                    show(messages, targetId);
                } else {
                    Toast.makeText(ConversationActivity.this, "消息未送达", Toast.LENGTH_SHORT).show();
                }
            }
        });
        LinearLayout inputRow = new LinearLayout(this);
        inputRow.addView(messageText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        inputRow.addView(sendButton);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(nameText);
        layout.addView(messageList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(inputRow);
        setContentView(layout);
        show(messages, targetId);
    }

    private void show(ArrayAdapter<String> messages, String targetId) {
        messages.clear();
        for (String[] message : RongIM.getInstance().openConversation(targetId)) {
            messages.add(message[0] + "：" + message[1]);
        }
    }
}
