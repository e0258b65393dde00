/*
 * Screen that lets the user pick photos and videos from the device gallery, or shoot new ones, and
 * returns them as JSON. Options come from a JSON string in the "param" intent extra.
 * DevilCamera.galleryList fills `data`, which a three-column grid shows after a fixed camera cell,
 * so grid position p shows data[p-1]. Thumbnails are decoded on worker threads and applied on the
 * main looper only if the ViewHolder's currentUrl still matches. Taps toggle entries into
 * `selected`; the complete button checks the count bounds, shrinks each chosen file through
 * DevilCameraUtil, counts finished items in finishCount, and preComplete returns the list with
 * DevilCamera.RESULT_COMPLETE.
 */
package kr.co.ralnodor.devil.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.DevilBaseActivity;
import kr.co.ralnodor.devil.core.DevilUtil;
import kr.co.ralnodor.devil.core.ani.DevilAlphaAnimation;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.Jevil;
import kr.co.ralnodor.devil.extra.FlexScreen;

import org.json.JSONArray;
import org.json.JSONObject;

public class DevilGalleryActivity extends DevilBaseActivity implements WildCardMeta.WildCardConstructorInstanceCallback
{
    RecyclerView list = null;
    /**
     * Gallery items as JSONObjects; the whole array is replaced when galleryList answers or when a
     * camera shot is put in front.
     */
    JSONArray data = new JSONArray();
    /**
     * Chosen items, holding the same JSONObject instances as `data`. Flags, GPS values and
     * converted paths written through either array are seen in both, and check removes entries by
     * reference.
     */
    JSONArray selected = new JSONArray();
    /**
     * Title from the options, restored on the title view when the selection count drops back to
     * zero.
     */
    String title = "";
    boolean hasPicture = true, hasVideo = true;
    /**
     * min and max bound the selection count when complete is pressed; minSec and maxSec are only
     * forwarded to the camera screen. The defaults require exactly one item.
     */
    int max = 1, min = 1, minSec = 3, maxSec = 10;
    boolean startFront = false;
    float ratio = 1;
    boolean hasGps = true;
    /**
     * Number of selected items whose conversion has finished in the current complete run; reset to
     * 0 each time complete is pressed.
     */
    int finishCount = 0;

    /**
     * Reads the options, builds the grid adapter, then asks DevilCamera.galleryList for the device
     * media; any exception in this setup is printed and the screen stays as far as it got.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.devil_gallery_activity);
        try
        {
            // Each option overrides its field only when its key is present, so a missing extra or
            // an empty object keeps all defaults.
            String param = getIntent().getStringExtra("param");
            if (param != null)
            {
                JSONObject json = new JSONObject(param);
                if(json.has("title"))
                {
                    title = json.optString("title");
                    ((TextView)findViewById(R.id.title)).setText(title);
                }
                if(json.has("min"))
                {
                    min = json.optInt("min");
                }

                if(json.has("max"))
                {
                    max = json.optInt("max");
                }

                if(json.has("minSec"))
                {
                    minSec = json.optInt("minSec");
                }

                if(json.has("maxSec"))
                {
                    maxSec = json.optInt("maxSec");
                }

                if(json.has("hasPicture"))
                {
                    hasPicture = json.optBoolean("hasPicture");
                }

                if(json.has("hasVideo"))
                {
                    hasVideo = json.optBoolean("hasVideo");
                }

                if(json.has("gps"))
                {
                    hasGps = json.optBoolean("gps");
                }

                if(json.has("startFront"))
                {
                    startFront = json.optBoolean("startFront");
                }

                if(json.has("ratio"))
                {
                    ratio = (float) json.optDouble("ratio");
                }

            }

            // Three columns spaced by DevilGridDevider; each cell's image height is set to a third
            // of the screen width when it is bound.
            list = findViewById(R.id.list);
            list.setLayoutManager(new GridLayoutManager(this, 3));
            list.addItemDecoration(new DevilGridDevider(5, 3));
            // Adapter over `data` with one extra leading cell: position 0 is the camera button,
            // and every later position p binds data[p-1].
            list.setAdapter(new RecyclerView.Adapter()
            {
                @NonNull
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
                {
                    View v = null;
                    try
                    {
                        // The first cell opens the camera
                        if(viewType == 0)
                        {
                            v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.devil_gallery_item_camera, null);
                            v.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    try
                                    {
                                        // Opens the camera with hasGallery false and this screen's
                                        // media type, duration, lens, ratio and GPS options.
                                        DevilCamera.camera(DevilGalleryActivity.this, new JSONObject().put("hasVideo", hasVideo).put("hasPicture", hasPicture).put("minSec", minSec).put("maxSec", maxSec).put("hasGallery", false).put("startFront", startFront).put("ratio", ratio).put("gps", hasGps), new DevilCamera.DevilCameraCallback()
                                        {
                                            @Override
                                            public void onComplete(boolean success, String message, JSONObject json)
                                            {
                                                if (success)
                                                {
                                                    try
                                                    {
                                                        // The shot enters selected before the fields below
                                                        // are set; since it is the same object, selected
                                                        // sees them too. A result with "preview" is treated
                                                        // as a video and takes its url from "video"; the r
                                                        // flag is dropped.
                                                        selected.put(json);
                                                        json.put("selected", "Y");
                                                        json.remove("r");
                                                        if(json.has("preview"))
                                                        {
                                                            json.put("type", "video");
                                                            json.put("url", json.optString("video"));
                                                        }
                                                        else
                                                        {
                                                            json.put("type", "image");
                                                        }
                                                        // A new array is built with the shot first, so it
                                                        // appears at grid position 1, right after the camera
                                                        // cell, already checked.
                                                        JSONArray d = new JSONArray();
                                                        d.put(json);
                                                        for(int i=0; i<data.length(); i++)
                                                        {
                                                            d.put(data.opt(i));
                                                        }
                                                        data = d;
                                                        list.getAdapter().notifyDataSetChanged();
                                                    }
                                                    catch (Exception e)
                                                    {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        });
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        else
                        {
                            v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.devil_gallery_item, null);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    return new ViewHolder(v);
                }

                @Override
                public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
                {
                    if (position == 0)
                    {
                    }
                    else
                    {
                        final ImageView img = holder.itemView.findViewById(R.id.img);
                        // A third of the screen width, matching the three columns.
                        img.getLayoutParams().height = FlexScreen.getInstance().getScreenWidth()/3;
                        // Clears a bitmap left from a recycled cell so the old picture doesn't
                        // show until the new thumbnail arrives.
                        img.setImageBitmap(null);
                        final JSONObject item = data.optJSONObject(position - 1);
                        // The check mark follows the item's "selected" flag, which check toggles.
                        if(item.optString("selected").equals("Y"))
                        {
                            holder.itemView.findViewById(R.id.check_on).setVisibility(View.VISIBLE);
                            holder.itemView.findViewById(R.id.check).setVisibility(View.GONE);
                        }
                        else
                        {
                            holder.itemView.findViewById(R.id.check_on).setVisibility(View.GONE);
                            holder.itemView.findViewById(R.id.check).setVisibility(View.VISIBLE);
                        }

                        img.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // Uses the position captured at bind time; check maps it to
                                // data[position-1].
                                check(holder.itemView, position);
                            }
                        });

                        img.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        if (item.optString("type").equals("video"))
                        {
                            holder.itemView.findViewById(R.id.play).setVisibility(View.VISIBLE);
                            String url = item.optString("url", null);
                            if (url != null)
                            {
                                ((ViewHolder) holder).currentUrl = url;
                                Uri selectedVideo = Uri.parse(url.replace("gallery://", ""));
                                Thread task = new Thread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        final Bitmap thumbnail = DevilCameraUtil.getPreview(getApplicationContext(), selectedVideo);
                                        new Handler(Looper.getMainLooper()).post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                // Applied only if the holder still shows this video.
                                                if (url.equals(((ViewHolder) holder).currentUrl))
                                                {
                                                    img.setImageBitmap(thumbnail);
                                                }
                                            }
                                        });
                                    }
                                });
                                task.start();
                            }
                            else if (item.has("preview"))
                            {
                                ((ViewHolder) holder).currentUrl = item.optString("preview");

                                // Videos without a url show their preview image file instead; if
                                // that file doesn't exist the cell stays blank.
                                Thread task = new Thread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        final String thisUrl = item.optString("preview");
                                        File checkFile = new File(thisUrl);
                                        if (checkFile.exists())
                                        {
                                            BitmapFactory.Options option = new BitmapFactory.Options();
                                            // Decodes at a quarter of each side, so for example a
                                            // 1920x1080 preview becomes 480x270.
                                            option.inSampleSize = 4;
                                            final Bitmap bitmap = DevilUtil.modifyOrientation(BitmapFactory.decodeFile(thisUrl, option), thisUrl);
                                            new Handler(Looper.getMainLooper()).post(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    if (thisUrl.equals(((ViewHolder) holder).currentUrl))
                                                    {
                                                        img.setImageBitmap(bitmap);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                                task.start();
                            }
                        }
                        else
                        {
                            holder.itemView.findViewById(R.id.play).setVisibility(View.GONE);
                            Thread task = new Thread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Image items use url and fall back to "image"; here
                                    // currentUrl is set on the worker thread before decoding.
                                    String itemUrl = item.optString("url", null);
                                    if (itemUrl == null) itemUrl = item.optString("image");
                                    ((ViewHolder) holder).currentUrl = itemUrl;
                                    String path = itemUrl.replace("gallery://", "");
                                    File checkFile = new File(path);
                                    if (checkFile.exists())
                                    {
                                        BitmapFactory.Options option = new BitmapFactory.Options();
                                        // Decodes at an eighth of each side, so for example a
                                        // 4000x3000 photo becomes 500x375, enough for a
                                        // third-of-screen cell.
                                        option.inSampleSize = 8;
                                        final Bitmap bitmap = DevilUtil.modifyOrientation(BitmapFactory.decodeFile(path, option), path);
                                        try
                                        {
                                            // GPS read from the file is stored on the item, and
                                            // because selected shares the object, it goes out with
                                            // the result. A read failure is ignored and the item
                                            // keeps no lat/lng.
                                            float[] gps = DevilUtil.getLatLngFromImage(path);
                                            if(gps != null)
                                            {
                                                item.put("lat", gps[0]);
                                                item.put("lng", gps[1]);
                                            }
                                        }
                                        catch (Exception e)
                                        {

                                        }

                                        final String thisUrl = itemUrl;
                                        new Handler(Looper.getMainLooper()).post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                if (thisUrl.equals(((ViewHolder) holder).currentUrl))
                                                {
                                                    img.setImageBitmap(bitmap);
                                                    // Fades the thumbnail in from fully transparent.
                                                    img.startAnimation(new DevilAlphaAnimation(img, 0.0f, 1.0f));
                                                }
                                            }
                                        });
                                    }
                                    else
                                    {
                                        try
                                        {
                                            // A missing file is reported through
                                            // DevilExceptionHandler with its path, and the cell
                                            // stays empty.
                                            DevilExceptionHandler.reportAbnormal(getApplicationContext(), new JSONObject().put("class", DevilGalleryActivity.class.toString()).put("exception", "Gallery path not exists").put("path", path));
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                            task.start();
                        }
                    }
                }

                @Override
                public int getItemCount()
                {
                    // One extra cell for the camera, so an empty or never-filled gallery list
                    // still shows the camera cell.
                    return data.length() + 1;
                }

                @Override
                public int getItemViewType(int position)
                {
                    // Type 0 makes onCreateViewHolder inflate the camera layout; every other
                    // position uses the gallery item layout.
                    if(position == 0)
                    {
                        return 0;
                    }
                    return 1;
                }
            });
            // The indicator stays until galleryList answers. data is replaced only when the
            // response has r true; otherwise the grid keeps its current contents, including any
            // camera shots.
            showIndicator();
            DevilCamera.galleryList(this, new JSONObject().put("hasPicture", hasPicture).put("hasVideo", hasVideo), new DevilCamera.DevilCameraCallback()
            {
                @Override
                public void onComplete(boolean success, String message, JSONObject json)
                {
                    hideIndicator();
                    if (json != null && json.optBoolean("r"))
                    {
                        data = json.optJSONArray("list");
                        list.getAdapter().notifyDataSetChanged();
                    }
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Toggles selection of the item at a grid position and updates the check marks in place.
     * Deselecting removes that same entry from `selected`. The title shows the
     * selection count, or the original title when nothing is selected.
     */
    public void check(View views, int position)
    {
        try
        {
            // The flag is flipped first, and the branch below acts on the new value.
            JSONObject o = data.optJSONObject(position - 1);
            o.put("selected", o.optString("selected").equals("Y") ? "N":"Y");
            if(!o.optString("selected").equals("Y"))
            {
                views.findViewById(R.id.check_on).setVisibility(View.GONE);
                views.findViewById(R.id.check).setVisibility(View.VISIBLE);
                for(int i=0; i<selected.length(); i++)
                {
                    // Reference comparison finds this exact object even when two entries have
                    // equal content, which works because selected holds the same instances as
                    // data.
                    if(o == selected.optJSONObject(i))
                    {
                        selected.remove(i);
                        break;
                    }
                }
            }
            else
            {
                views.findViewById(R.id.check_on).setVisibility(View.VISIBLE);
                views.findViewById(R.id.check).setVisibility(View.GONE);
                selected.put(o);
            }
            int count = selected.length();
            if(count > 0)
            {
                // The text is built from selected.length(), for example 2 after picking two items.
                String t = count+"개 선택";
                ((TextView)findViewById(R.id.title)).setText(t);
            }
            else
            {
                ((TextView)findViewById(R.id.title)).setText(title);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void onClick(View view)
    {
        if(view.getId() == R.id.back)
        {
            finish();
        }
        else if(view.getId() == R.id.complete)
        {
            //min max 체크
            try
            {
                // With the defaults min=max=1, pressing complete with none or two chosen shows an
                // alert and returns before any conversion starts.
                if(min > selected.length())
                {
                    showAlert(String.format("%d개 이상 선택해주세요", min));
                    return;
                }
                if(max < selected.length())
                {
                    showAlert(String.format("%d개 이하를 선택해주세요", max));
                    return;
                }

                showIndicator();
                // The loop starts work for every selected item; synchronous cases increment
                // finishCount at once, and asynchronous ones increment it in their callbacks.
                finishCount = 0;
                for (int i = 0; i < selected.length(); i++)
                {
                    final JSONObject o = selected.optJSONObject(i);
                    // An entry with "preview" is a video; only those that also carry "video" need
                    // compressing.
                    if(o.has("preview"))
                    {
                        if(o.has("video"))
                        {
                            // The file path is resolved first. The preview is then replaced by a
                            // fresh JPEG of the video's opening frame, or null if that capture
                            // fails.
                            String videoPath = DevilUtil.uriToPath(getApplicationContext(), o.optString("video"));
                            if(o.has("preview"))
                            {
                                o.put("preview", DevilCameraUtil.getPreviewPath(getApplicationContext(), Uri.parse(o.optString("video"))));
                            }
                            // A successful compression swaps the item's video path for the
                            // compressed file and increments finishCount; whichever callback
                            // brings it to the selection size calls preComplete.
                            DevilCameraUtil.resizeVideo(getApplicationContext(), videoPath, new DevilCameraUtil.ResizeCallback()
                            {
                                @Override
                                public void onFinish(String resultVideo)
                                {
                                    try
                                    {
                                        if(resultVideo == null)
                                        {
                                            // The selection stays, so complete can be tapped again.
                                            hideIndicator();
                                            Jevil.alert("비디오 인코딩에 실패하엿습니다");
                                            return;
                                        }
                                        o.put("video", resultVideo);
                                        finishCount++;
                                        if (finishCount == selected.length()) preComplete();
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        else finishCount++;
                    }
                    else if(o.has("image"))
                    {
                        // Images are resized and re-encoded. resizeImage calls back through the
                        // main looper, so these increments are queued behind this click handler
                        // and run after the loop.
                        String imgPath = DevilUtil.uriToPath(getApplicationContext(), o.optString("image"));
                        DevilCameraUtil.resizeImage(getApplicationContext(), imgPath, new DevilCameraUtil.ResizeCallback()
                        {
                            @Override
                            public void onFinish(String resultVideo)
                            {
                                try
                                {
                                    if(resultVideo == null)
                                    {
                                        hideIndicator();
                                        Jevil.alert("이미지 인코딩에 실패하엿습니다");
                                        return;
                                    }
                                    o.put("image", resultVideo);
                                    finishCount++;
                                    if (finishCount == selected.length()) preComplete();
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    // An entry with neither key has nothing to convert and counts as finished.
                    else finishCount++;
                }
                // Covers selections where nothing started asynchronous work, such as an empty
                // selection with min 0 or only previews without video. Example: a video, an image
                // and a preview-only entry leave finishCount at 1 here, and the two callbacks take
                // it to 3.
                if (finishCount == selected.length()) preComplete();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the result from selected and closes the screen; it is reached only once every item
     * has finished converting.
     */
    public void preComplete()
    {
        try
        {
            hideIndicator();
            // ret holds the selected array itself, so the key removals below appear in the
            // serialized result.
            JSONObject ret = new JSONObject().put("r", true).put("list", selected);

            for(int i=0; i<selected.length(); i++)
            {
                JSONObject o = selected.optJSONObject(i);
                o.remove("selected");
                o.remove("url");
                o.remove("id");
            }

            Intent intent = new Intent();
            // The result is a JSON string in the "result" extra: r true and the list of items with
            // the keys left after the removals.
            intent.putExtra("result", ret.toString());
            // Callers must check for RESULT_COMPLETE, not RESULT_OK.
            setResult(DevilCamera.RESULT_COMPLETE, intent);
            finish();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Handles no custom actions and returns false for every call.
     */
    @Override
    public boolean onInstanceCustomAction(Context context, WildCardMeta meta, String functionName, List<String> params, View rootView)
    {
        return false;
    }

    /**
     * Holder that remembers which item it shows, so late thumbnail loads can tell whether the cell
     * has been rebound.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Key of the item the cell was last bound to: a video url, a preview path or an image url.
         * Worker loads compare against it and drop their bitmap if it no longer matches.
         */
        String currentUrl;

        public ViewHolder(@NonNull View itemView)
        {
            super(itemView);
        }
    }
}
