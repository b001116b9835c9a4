/*
 * Shows the member card: the number from Values.payInfo, a renew button that opens the Vip page,
 * and a line telling how long the membership has left, refreshed every second while the fragment
 * is resumed. A Timer task parses payInfo's expiretime, builds the remaining-time text with
 * getTwoDays and hands it to viphandler in a message, and the handler updates the views. onPause
 * cancels the timer and onResume makes a new one.
 */
package com.oblalin.card;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.oblalin.ParentFragment;
import com.oblalin.RecoveryValues;
import com.oblalin.Values;
import com.smartown.oblalin.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 会员中
 * 
 * 会员卡
 * 
 */
public class VipCard extends ParentFragment {

	private TextView vipnumber;
	private Button vip_bt;
	private TextView vip_date;
	private TextView vip_text;
	Timer timer;
	
	LayoutInflater inflater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_vipcard, null);
		// These views are looked up before findViews, because findViews writes to vipnumber and
		// vip_bt.
		vip_bt = (Button) view.findViewById(R.id.vip_card_bt);
		vipnumber = (TextView) view.findViewById(R.id.vipcard_number);
		vip_text = (TextView) view.findViewById(R.id.vip_card_text);
		vip_date = (TextView) view.findViewById(R.id.vip_card_date);
		findViews(view);
		return view;
	}

	private void init() {
		new RecoveryValues(getActivity());
	}

	private void findViews(View view) {
		// Needs a vipnumber entry already in payInfo; the shown text is NO. followed by that
		// value.
		vipnumber.setText("NO."+Values.payInfo.getAsString("vipnumber").toString());
		vip_bt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				jump(Vip.class.getName(), "我要续费VIP");
			}
		});
	}

	/**
	 * 获取两个日期中间经过的天数，为空的日期取系统当天
	 * 
	 * @param begin_date
	 * @param end_date
	 * @return
	 */
	public long getTwoDay(Date begin_date, Date end_date) {
		SimpleDateFormat sdf = null;
		long day = -1;
		try {
			// A null date is replaced by today at midnight, made by formatting now as a date only
			// and parsing it back. The result is whole days from begin to end, truncated toward
			// zero, or -1 if anything throws.
			sdf = new SimpleDateFormat("yyyy-MM-dd");
			String now = sdf.format(Calendar.getInstance().getTime());
			if (begin_date == null) {
				begin_date = sdf.parse(now);
			}
			if (end_date == null) {
				end_date = sdf.parse(now);
			}
			day = (end_date.getTime() - begin_date.getTime()) / (24 * 60 * 60 * 1000);
			return day;
		} catch (Exception e) {
		}
		return day;
	}
	
	/**
	 * 获取传入date参数与系统当前日期中间经过的时间
	 * @param end_date
	 * @return
	 */
	public String getTwoDays(Date end_date){
		String days = "";
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //日期格式
		try {
			// Formatting and parsing now drops its milliseconds. A difference of 90061000 ms gives
			// 1 day, 1 hour, 1 minute and 1 second, because each smaller unit subtracts the larger
			// units already counted.
			Date now = df.parse(df.format(new Date()));
			long l = end_date.getTime() - now.getTime();
			long day = l / (24 * 60 * 60 * 1000); //相差的天数
			long hour = (l / (60 * 60 * 1000) - day * 24); //相差的小时数
			long min = ((l / (60 * 1000)) - day * 24 * 60 - hour * 60); //相差的分钟数
			long s = (l / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60); //相差的秒数
			days = day+"天"+hour+"小时"+min+"分"+s+"秒";
		} catch (ParseException e) {
			e.printStackTrace();
		}
        return days;
	}

	@Override
	public void onResume() {
		new RecoveryValues(getActivity());
        // A cancelled Timer cannot be scheduled again, so each resume needs a new one. The first
        // run comes after 1 ms, then every 1000 ms.
        timer = new Timer();

        timer.schedule(new TimerTask() {

            @Override
            public void run() {
				try {
					String days = "";
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date date1 = sdf.parse(Values.payInfo.getAsString("expiretime"));
					days = getTwoDays(date1);
					// The task runs on the Timer's own thread, so the text is passed to viphandler
					// instead of being set on the views here; 873 tags the message.
					Message m = new Message();
	                m.what = 873;
	                Bundle b = new Bundle();
	                b.putString("days", days);
	                m.setData(b);
	                viphandler.sendMessage(m);
				} catch (ParseException e) {
					e.printStackTrace();
				}
            }
        }, 1, 1000);
		super.onResume();
	}

	@Override
	public void onPause() {
		timer.cancel();
		super.onPause();
	}
	
	Handler viphandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 873) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				vip_date.setText(sdf.format(new Date()));
				// Only state 1 shows the countdown; any other state shows the expired text.
				if (Values.payInfo.getAsInteger("state") == 1) {
					String days = msg.getData().getString("days");
					vip_text.setText("尊贵的会员你好，你的会员还有"+days+"到期：");
				} else {
					vip_text.setText("尊贵的会员你好，你的会员已经到期，请续费:");
				}
			}
			super.handleMessage(msg);
		};
	};

}
