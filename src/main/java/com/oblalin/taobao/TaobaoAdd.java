/*
 * A form screen for publishing a post with a title, a description, a school, a phone number and
 * any number of picked images. Picked images come back in onActivityResult. Each is center-cropped
 * to a square, shrunk so its side is at most 400 pixels, and stored in imgRes, the list that
 * ImageAdapter shows and deletes from. The menu's finish item validates the fields and starts
 * UploadTask, which uploads every image under one folder name. Only if all uploads succeed does
 * UploadTask start AddTaobao, which sends the fields plus that folder name and reads a JSON
 * "success" flag. imageFolder is state the two tasks share: UploadTask sets it and AddTaobao reads
 * it.
 */
package com.oblalin.taobao;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oblalin.Constants;
import com.oblalin.ParentFragment;
import com.oblalin.RecoveryValues;
import com.oblalin.SchoolDialog;
import com.oblalin.user.UserModel;
import com.smartown.oblalin.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加淘宝
 */
public class TaobaoAdd extends ParentFragment {

    /**
     * Form views, bound in findViews; addTaobao validates them and AddTaobao reads their text as
     * request parameters.
     */
    EditText titleEdit, detailEdit, phoneEdit;
    TextView schoolText, addImageButton;
    RecyclerView imageList;
    SchoolDialog school_dialog;
    LinearLayout schoolSelector;
    LayoutInflater inflater;

    /**
     * Each entry maps "bitmap" to the cropped Bitmap and "name" to its upload file name. The
     * picker result, ImageAdapter and UploadTask all work on this same list.
     */
    List<HashMap<String, Object>> imgRes;
    ImageAdapter imageAdapter;
    int imageSize = 0;
    /**
     * Empty means the post has no images. It is set in UploadTask.onPreExecute before any upload
     * and later read by AddTaobao.
     */
    String imageFolder = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is never called, and the finish item that triggers
        // addTaobao would not appear.
        setHasOptionsMenu(true);
        // Runs before onCreateView, so imgRes and imageAdapter already exist when initViews
        // attaches the adapter.
        init();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept so that ImageAdapter.onCreateViewHolder can inflate item views with it.
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_taobao_add, null);
        findViews(view);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.taobao_add, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.taobao_finish) {
            addTaobao();
        }
        // Returns true for every item, so any selection is reported as handled, not only the
        // finish item.
        return true;
    }

    private void init() {
        new RecoveryValues(getActivity());
        measureScreen();
        imgRes = new ArrayList<>();
        imageAdapter = new ImageAdapter();
    }

    private void findViews(View view) {
        titleEdit = (EditText) view.findViewById(R.id.add_taobao_title);
        detailEdit = (EditText) view.findViewById(R.id.add_taobao_detail);
        schoolText = (TextView) view.findViewById(R.id.add_taobao_school);
        phoneEdit = (EditText) view.findViewById(R.id.add_taobao_phone);
        addImageButton = (TextView) view.findViewById(R.id.add_taobao_image_add);
        schoolSelector = (LinearLayout) view.findViewById(R.id.add_taobao_school_picker);
        imageList = (RecyclerView) view.findViewById(R.id.add_taobao_image);
        initViews();
    }

    private void initViews() {
        schoolText.setText(UserModel.getInstance().getUserSchool());
        phoneEdit.setText(UserModel.getInstance().getUserAccount());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        imageList.setLayoutManager(linearLayoutManager);
        // The list height equals the item side set in onCreateViewHolder, so it holds one row of
        // square thumbnails; for example, with screenWidth 1080 both are 360 px.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, screenWidth / 3);
        imageList.setLayoutParams(params);
        imageList.setAdapter(imageAdapter);
        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseImg();
            }
        });
        schoolSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog is built on every click, so no earlier choice is carried over
                // inside the dialog.
                school_dialog = new SchoolDialog(getActivity());
                DisplayMetrics dm = new DisplayMetrics();
                WindowManager mWm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                mWm.getDefaultDisplay().getMetrics(dm);
                int SCREEN_WIDTH = dm.widthPixels;
                int SCREEN_HEIGHT = dm.heightPixels;
                Window dialogWindow = school_dialog.getWindow();
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                dialogWindow.setGravity(Gravity.LEFT | Gravity.TOP);
                // The dialog is placed from the top-left corner; on a 1080x1920 screen, x =
                // 1080/45 = 24 and y = 1920/4 = 480.
                lp.x = SCREEN_WIDTH / 45;
                lp.y = SCREEN_HEIGHT / 4;
                dialogWindow.setAttributes(lp);
                school_dialog.setTitle("选择学校");
                school_dialog.setIcon(android.R.drawable.ic_dialog_info);
                school_dialog.setButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The chosen school name goes into schoolText, which addTaobao requires to
                        // be non-empty and AddTaobao sends as "school".
                        schoolText.setText(school_dialog.getSchoolname().toString());
                    }
                });
                school_dialog.show();
            }
        });
    }

    private void addTaobao() {
        // Checks run in order and stop at the first failure with a toast. The phone number is only
        // checked for a length of exactly 11 characters, not for its content.
        if (titleEdit.length() == 0) {
            Toast.makeText(getActivity(), "请输入标题", Toast.LENGTH_SHORT).show();
        } else if (detailEdit.length() == 0) {
            Toast.makeText(getActivity(), "请输入详细描述", Toast.LENGTH_SHORT).show();
        } else if (schoolText.length() == 0) {
            Toast.makeText(getActivity(), "请选择所在学校", Toast.LENGTH_SHORT).show();
        } else if (phoneEdit.length() != 11) {
            Toast.makeText(getActivity(), "请输入真实的电话号码", Toast.LENGTH_SHORT).show();
        } else {
            // Images are uploaded first; the post itself is sent later from
            // UploadTask.onPostExecute.
            new UploadTask().execute();
        }
    }

    private void chooseImg() {
        Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT);
        getAlbum.setType("image/*");
        // Request code 1024 is what onActivityResult matches to recognise this pick.
        startActivityForResult(getAlbum, 1024);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap resultBitmap = null;
        // resultBitmap stays null if the pick was cancelled, had another request code, or decoding
        // threw. In that case nothing is added, but the adapter is still refreshed.
        if (resultCode == getActivity().RESULT_OK) {
            if (requestCode == 1024) {
                ContentResolver resolver = getActivity().getContentResolver();
                Uri originalUri = data.getData();
                try {
                    resultBitmap = MediaStore.Images.Media.getBitmap(resolver, originalUri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (resultBitmap != null) {
            Bitmap bitmap;
            int width = resultBitmap.getWidth();
            int height = resultBitmap.getHeight();
            // The scale is taken from the shorter side, because the crop below is a square of that
            // side. For a 1200x800 image the height is shorter, so the scale is 400/800 = 0.5. For
            // a 300x500 image the width of 300 is already at most 400, so the scale stays 1.
            float scaleWidth = 1;
            if (width > height) {
                if (height > 400) {
                    scaleWidth = 400f / height;
                }
            } else {
                if (width > 400) {
                    scaleWidth = 400f / width;
                }
            }
            if (scaleWidth < 1) {
                Matrix matrix = new Matrix();
                // The same factor is applied to both axes, so the square stays square.
                matrix.postScale(scaleWidth, scaleWidth); // 长和宽放大缩小的比例
                if (width > height) {
                    // Crops a centered square and scales it in one step. For the 1200x800 example,
                    // x offset (1200-800)/2 = 200 and side 800 give a 400x400 result.
                    bitmap = Bitmap.createBitmap(resultBitmap, (width - height) / 2, 0, height, height, matrix, true);
                } else {
                    bitmap = Bitmap.createBitmap(resultBitmap, 0, (height - width) / 2, width, width, matrix, true);
                }
            } else {
                // No shrinking is needed here, so the image is only cropped. A 300x500 image
                // becomes 300x300, taken from y offset 100.
                if (width > height) {
                    bitmap = Bitmap.createBitmap(resultBitmap, (width - height) / 2, 0, height, height);
                } else {
                    bitmap = Bitmap.createBitmap(resultBitmap, 0, (height - width) / 2, width, width);
                }
            }
            HashMap<String, Object> map = new HashMap<>();
            map.put("bitmap", bitmap);
            // The file name comes from the current time through folderDateFormat plus ".jpg".
            // UploadTask sends it as the image's name.
            map.put("name", folderDateFormat.format(new Date()) + ".jpg");
            imgRes.add(map);
        }
        imageAdapter.notifyDataSetChanged();
    }

    /**
     * Reads imgRes directly and keeps no copy, so every change to imgRes must be followed by
     * notifyDataSetChanged.
     */
    class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {

        @Override
        public int getItemCount() {
            return imgRes.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            holder.imageView.setImageBitmap((Bitmap) imgRes.get(position).get("bitmap"));
            final int index = position;
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes the entry at the position captured when this holder was bound. The
                    // full refresh after it rebinds the visible holders with their new positions.
                    imgRes.remove(index);
                    imageAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.list_image_item, null);
            // Forces a square of screenWidth/3 on each item, whatever size the item layout
            // declares, to match the list height set in initViews.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth / 3, screenWidth / 3);
            view.setLayoutParams(params);
            ViewHolder viewHolder = new ViewHolder(view);
            // Child views are looked up once per holder and reused on every rebind.
            viewHolder.deleteButton = (TextView) view.findViewById(R.id.list_image_item_delete);
            viewHolder.imageView = (ImageView) view.findViewById(R.id.list_image_item_image);
            return viewHolder;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            ImageView imageView;
            TextView deleteButton;

            public ViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    class UploadTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingUncancelable();
            // The folder name is only set when there are images, and cleared otherwise; AddTaobao
            // sends "filladd" only when imageFolder is non-empty.
            if (imgRes.size() > 0) {
                imageFolder = UserModel.getInstance().getUserAccount() + "_" + folderDateFormat.format(new Date());
            } else {
                imageFolder = "";
            }
        }

        /**
         * Returns 0 once every image is uploaded, so onPostExecute goes on to AddTaobao; a failed
         * upload returns 1 and the post is not made.
         */
        @Override
        protected Integer doInBackground(Void... voids) {
            // The first upload that throws ends the loop and returns 1. Images after it in imgRes
            // are not attempted.
            try {
                for (int i = 0; i < imgRes.size(); i++) {
                    // Images are uploaded in imgRes order, each under its "name" entry, in the
                    // "schoolTaobao" category and the shared imageFolder.
                    netUtil.uploadImage((String) imgRes.get(i).get("name"), "schoolTaobao", imageFolder, (Bitmap) imgRes.get(i).get("bitmap"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                return 1;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Hidden before AddTaobao starts, because AddTaobao shows its own loading state in its
            // onPreExecute.
            hideLoading();
            if (result == 0) {
                new AddTaobao().execute();
            } else {
                Toast.makeText(getActivity(), "发布失败", Toast.LENGTH_LONG).show();
            }
        }
    }

    class AddTaobao extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingUncancelable();
        }

        @Override
        protected String doInBackground(Void... voids) {
            // "account" carries the user id, while the default phone field was filled from the
            // user account in initViews. "filladd" is sent only when UploadTask set a folder name.
            List<NameValuePair> parameters = new ArrayList<>();
            parameters.add(new BasicNameValuePair("title", titleEdit.getText().toString()));
            parameters.add(new BasicNameValuePair("account", UserModel.getInstance().getUserId()));
            parameters.add(new BasicNameValuePair("school", schoolText.getText().toString()));
            parameters.add(new BasicNameValuePair("mdescribe", detailEdit.getText().toString()));
            parameters.add(new BasicNameValuePair("phone", phoneEdit.getText().toString()));
            if (imageFolder.length() > 0) {
                parameters.add(new BasicNameValuePair("filladd", imageFolder));
            }
            // Any string is returned unchanged; onPostExecute treats an empty string as a failure.
            return netUtil.requestData(Constants.URL_TRADE_CREATE, parameters);
        }

        @Override
        protected void onPostExecute(String result) {
            hideLoading();
            // The failure toast appears for an empty response, a response without "success", a
            // false "success", or text that is not JSON. Only a true "success" closes the screen.
            if (result.length() == 0) {
                Toast.makeText(getActivity(), "发布失败", Toast.LENGTH_LONG).show();
            } else {
                try {
                    JSONObject object = new JSONObject(result);
                    if (object.has("success")) {
                        if (object.getBoolean("success")) {
                            Toast.makeText(getActivity(), "发布成功", Toast.LENGTH_SHORT).show();
                            // Finishes the hosting activity, so the form is left only after the
                            // server reports success.
                            getActivity().finish();
                        } else {
                            Toast.makeText(getActivity(), "发布失败", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), "发布失败", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "发布失败", Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    @Override
    public void onResume() {
        // RecoveryValues is built here on every resume, as it also is once in init.
        new RecoveryValues(getActivity());
        super.onResume();
    }
}
