/*
 * Shows the saved SMS drafts in a list and lets the user edit, delete or clear them. Each resume
 * reloads the drafts from DataService into cashData, then builds the views, the banner and the
 * clear-button listener. cashData is the same list that MyAdapter shows, so every change to it is
 * followed by setListData and notifyDataSetChanged, and each user change is also written back with
 * DataService.saveDraftData. When no drafts are left, onEmpty appends a placeholder map keyed
 * no_data so the list shows one message row. Tapping a draft opens a popup whose edit button
 * passes the draft's position to SmsEditSendActivity and whose delete button removes the draft
 * after confirmation.
 */
package com.lormera.smsfsend.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.lormera.smsfsend.R;
import com.lormera.smsfsend.provider.DataService;
import com.lormera.smsfsend.uibase.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.youmi.android.AdView;
import net.youmi.android.AdViewListener;

public class SmsDraftActivity extends BaseActivity {
    private final static String TAG = "com.lormera.smsfsend.ui.SmsDraftActivity";
    public final static String RESULT_DATA_KEY = "result_data_key";
    private ListView listView;
    private MyAdapter adapter;
    /**
     * Draft rows as maps; the adapter reads the keys linkman_name, sms_content, sms_time and
     * linkman_data, or no_data for the placeholder row. The adapter shares this list, so it is
     * changed in place and then set on the adapter again.
     */
    private ArrayList<HashMap<String, Object>> cashData;
    private String sms_server_id = "-1";
    private Button btClear;
    private Context context;
    private AdView adView;
    /**
     * Close button for the banner, created on the first ad switch; once it is non-null it has
     * already been added to root.
     */
    private ImageView delete;
    private RelativeLayout root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // context is assigned before super.onCreate, so it is already non-null while that call
        // runs.
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_sms_draft);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here rather than in onCreate picks up drafts changed elsewhere when the user
        // returns; getData must run before initUi, which builds the adapter from cashData.
        getData();
        initUi();
        initListener();
    }

    @Override
    public void onBackPressed() {
        // Back does not finish the activity directly; it shows the dialog with id DIALOG_EXIT
        // instead.
        showDialog(DIALOG_EXIT);
    }

    /**
     * Finds the views, sets up or hides the banner, and attaches a new adapter over cashData. It
     * runs on every resume, so the adapter and listeners are replaced each time.
     */
    private void initUi() {

        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("草稿箱");

        btClear = (Button) findViewById(R.id.bt_clear);
        listView = (ListView) findViewById(R.id.lv_sms_data);

        root = (RelativeLayout) findViewById(R.id.root);
        // A banner the user closed is no longer in the layout, so the one found first is kept.
        if (adView == null) adView = (AdView) findViewById(R.id.adView);
        // The banner and its close button are set up only when the config value ad_switcher equals
        // the string true; any other value hides the banner.
        String configParams = MobclickAgent.getConfigParams(context, "ad_switcher");
        if (configParams.equals("true")) {
            adView.setAdViewListener(new AdViewListener() {
                @Override
                public void onAdViewSwitchedAd(AdView arg0) {
                    // The listener can fire on every ad switch; the null check makes sure only one
                    // close button is ever added.
                    if(delete == null) {
                        delete = new ImageView(context);
                        delete.setImageResource(R.drawable.delete);
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.addRule(RelativeLayout.BELOW, R.id.top_layout);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                        delete.setLayoutParams(layoutParams);
                        delete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                root.removeView(adView);
                                root.removeView(delete);
                                // With the banner removed, the list is anchored directly below
                                // top_layout so it takes the space the banner held.
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView.getLayoutParams();
                                params.addRule(RelativeLayout.BELOW, R.id.top_layout);
                                listView.setLayoutParams(params);
                            }
                        });
                        root.addView(delete, layoutParams);
                    }
                }
                @Override
                public void onConnectFailed(AdView arg0) {
                }});
        } else {
            adView.setVisibility(View.GONE);
        }

        // With drafts present the clear button is shown; an empty list gets the placeholder row
        // through onEmpty, which hides the button.
        if (cashData != null) {
            adapter = new MyAdapter(context, cashData);
            listView.setAdapter(adapter);
            if (cashData.size() > 0) {
                btClear.setVisibility(View.VISIBLE);
            } else {
                onEmpty();
            }
        } else {
            // Covers a null result from getData, so onEmpty always has a list to append to.
            cashData = new ArrayList<HashMap<String, Object>>();
            adapter = new MyAdapter(context, cashData);
            listView.setAdapter(adapter);
            onEmpty();
        }
    }

    private void initListener() {

        btClear.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("提示：").setMessage("是否清空所有记录？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The empty list is saved before onEmpty adds the placeholder, so
                                // the placeholder is not part of what is saved.
                                cashData.clear();
                                adapter.setListData(cashData);
                                adapter.notifyDataSetChanged();
                                DataService.saveDraftData(cashData, context);
                                onEmpty();
                            }
                        }).setNegativeButton("取消", null).show();
            }
        });
    }

    /**
     * 获取草稿箱中的数据
     */
    private void getData() {
        // Any failure while reading drafts is logged and treated as an empty draft box, so the
        // screen still opens.
        try {
            cashData = DataService.getDraftData(context);
        } catch (Exception e) {
            Log.e("TestCashDataActivity", "CashUtil.readCash:" + e);
            cashData = new ArrayList<HashMap<String, Object>>();
        }
    }
    /**
     * Hides the clear button if initUi has already found it, and appends one map with key no_data,
     * which getView draws as the empty-message row. cashData must be non-null, and each call
     * appends another placeholder row.
     */
    private void onEmpty(){
        if(btClear!=null){
            btClear.setVisibility(View.GONE);
        }
        HashMap<String,Object> item = new HashMap<String, Object>();
        item.put("no_data","空空如也~");
        cashData.add(item);
        adapter.setListData(cashData);
        adapter.notifyDataSetChanged();
    }
    /**
     * Adapter over the draft maps; rows report themselves disabled for list selection and handle
     * taps through their own click listeners.
     */
    class MyAdapter extends BaseAdapter {
        private List<HashMap<String, Object>> list_data;
        private LayoutInflater mInflater;
        private Context context;
        private int index;

        MyAdapter(Context context, List<HashMap<String, Object>> list) {
            this.context = context;
            this.list_data = list;
            this.mInflater = LayoutInflater.from(context);

        }

        @Override
        public int getCount() {
            // The placeholder row is counted too, so an empty draft box reports 1.
            return list_data.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the draft map.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row returns false, so the ListView does not treat rows as selectable; the
            // click listener set on each row view in getView still runs.
            return  false;
        }

        /**
         * Only swaps the reference; callers must call notifyDataSetChanged afterwards, as every
         * caller here does.
         */
        public void setListData(List<HashMap<String, Object>> list) {
            this.list_data = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            index = position;
            ViewHolder holder;
            final HashMap<String, Object> item = list_data.get(position);
            // The placeholder row is inflated fresh on each call and gets no tag.
            if(item.containsKey("no_data")){
                convertView = mInflater.inflate(R.layout.sms_send_no_data, null);
                TextView tv = (TextView)convertView.findViewById(R.id.tv_no_data);
                tv.setText(item.get("no_data").toString());
            } else {
                // A recycled view without a ViewHolder tag came from the placeholder layout, so a
                // new draft row is inflated instead of reusing it.
                if (convertView == null || convertView.getTag() == null) {
                    holder = new ViewHolder();
                    convertView = mInflater.inflate(R.layout.sending_item, null);
                    holder.tvName = (TextView) convertView.findViewById(R.sending_id.text_name);
                    holder.tvContent = (TextView) convertView.findViewById(R.sending_id.text_content);
                    holder.tvNum = (TextView) convertView.findViewById(R.sending_id.text_num);
                    holder.tvNumber = (TextView) convertView.findViewById(R.sending_id.text_number);
                    holder.tvTip = (TextView) convertView.findViewById(R.sending_id.tv_tip);
                    holder.tvSending = (TextView) convertView.findViewById(R.sending_id.text_sending);
                    holder.btCancel = (Button) convertView.findViewById(R.sending_id.bt_cancel);
                    holder.btEdit = (Button) convertView.findViewById(R.sending_id.bt_edit);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // The position is stored in the holder so the tap handler, which reads the holder
                // from the view's tag, knows which draft row it belongs to even after the view is
                // recycled.
                holder.position = position;
                // The cancel button is always hidden in the draft list.
                holder.btCancel.setVisibility(View.GONE);

                if (item.containsKey("linkman_name")) {
                    holder.tvName.setText(item.get("linkman_name").toString());
                } else {
                    holder.tvName.setText("");
                }
                if (item.containsKey("sms_content")) {
                    String smsContent = item.get("sms_content").toString();
                    // Each occurrence of the marker is covered by an image span, so its characters
                    // display as the edit_ch drawable. For example, with the marker at index 4 and
                    // again at 10, spans cover 4 to 4 plus its length and 10 to 10 plus its
                    // length, and each search resumes one character after the last match until
                    // indexOf returns -1.
                    SpannableStringBuilder ss = new SpannableStringBuilder(smsContent);
                    // show every occurrence of the marker as the edit_ch image
                    String tag = "\u306e\u32a3\u5b80";
                    int start = -1;
                    start = smsContent.indexOf(tag);
                    while (start != -1) {
                        Drawable drawable = getResources().getDrawable(R.drawable.edit_ch);
                        // The drawable's own width and height are used as its bounds; an ImageSpan
                        // draws its drawable within those bounds.
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                        ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
                        ss.setSpan(imageSpan, start, start + tag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        start = smsContent.indexOf(tag, start + 1);
                    }
                    holder.tvContent.setText(ss);
                }
                // A saved time is shown in gray; rows without one hide that text view.
                if (item.containsKey("sms_time")) {
                    holder.tvSending.setTextColor(Color.GRAY);
                    holder.tvSending.setText(item.get("sms_time").toString());
                } else {
                    holder.tvSending.setVisibility(View.GONE);
                }
                if (item.containsKey("linkman_data")) {
                    Log.i("所有联系人", item.get("linkman_data").toString());
                }
                // A new listener is attached on every bind; it reads the ViewHolder from the
                // tapped view's tag to get the row position.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewHolder viewHolder = (ViewHolder) v.getTag();
                        View popView = mInflater.inflate(R.layout.sms_data_popup, null);
                        // A focusable popup with a background drawable, so touches outside it
                        // dismiss it. The negative y offset of half the row height moves it up,
                        // e.g. a 120 px row puts the popup's top 60 px above the row's bottom
                        // edge.
                        final PopupWindow popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                        popupWindow.setBackgroundDrawable(new BitmapDrawable());
                        popupWindow.showAsDropDown(v, 0, -v.getHeight() / 2);
                        Button btEdit = (Button) popView.findViewById(R.id.sms_data_popup_edit);
                        // The popup's share button is used as the delete button; both buttons
                        // carry the row position as their tag.
                        Button btDelete = (Button) popView.findViewById(R.id.sms_data_popup_share);
                        btEdit.setText("编辑");
                        btDelete.setText("删除");
                        btDelete.setTag(viewHolder.position);
                        btEdit.setTag(viewHolder.position);
                        btEdit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                popupWindow.dismiss();
                                Intent intent = new Intent(context, SmsEditSendActivity.class);
                                // The draft position is passed as draft_index, and this activity
                                // then finishes, so the list is built again through onResume when
                                // it is next shown.
                                intent.putExtra("draft_index", Integer.valueOf(v.getTag().toString()));
                                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                startActivity(intent);
                                SmsDraftActivity.this.finish();
                            }
                        });
                        btDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The position is read from the tag before the popup closes and
                                // captured for the confirm callback.
                                final int index = Integer.valueOf(v.getTag().toString());
                                popupWindow.dismiss();
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setMessage("是否删除该短信？")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // remove(int) removes by position; the list is saved
                                                // before onEmpty runs, so a placeholder added here
                                                // is not saved.
                                                cashData.remove(index);
                                                adapter.setListData(cashData);
                                                adapter.notifyDataSetChanged();
                                                DataService.saveDraftData(cashData, context);
                                                if (cashData.size() == 0) onEmpty();
                                            }
                                        })
                                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                            }
                                        }).create().show();
                            }

                        });
                    }
                });
            }
            return convertView;
        }

        /**
         * Holds a row's child views and its bound position so a recycled view can be refilled
         * without further lookups.
         */
        class ViewHolder {
            int position;
            TextView tvName;
            TextView tvContent;
            TextView tvNum;
            TextView tvNumber;
            TextView tvTip;
            TextView tvSending;
            Button btCancel;
            Button btEdit;
        }
    }
}
