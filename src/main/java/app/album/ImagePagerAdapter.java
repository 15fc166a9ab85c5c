/*
 * Supplies full-screen ViewPager pages from a list of file path strings, one page per path. Each
 * page is built on demand: MP4 files show a video thumbnail with an overlay that opens an external
 * player, and other files are decoded downsampled to fit the given width and height. The page view
 * itself serves as the pager's key object, which isViewFromObject and destroyItem rely on.
 */
package app.album;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;

import app.util.BitmapUtils;
import app.util.FileUtils;

import com.dordavia.R;

import java.io.File;
import java.util.ArrayList;

public class ImagePagerAdapter extends PagerAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList paths;
    /**
     * Target width and height in pixels, used to choose the decode sample size.
     */
    private int width;
    private int height;

    public ImagePagerAdapter(Context c, ArrayList paths, int width, int height) {
        this.context = c;
        this.inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.paths = paths;
        this.width = width;
        this.height = height;
    }

    @Override
    public int getCount() {
        return this.paths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((View)object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View view = inflater.inflate(R.layout.view_imagepager_item, null);

        ImageView imageView = (ImageView) view.findViewById(R.id.album_item_image);

        View alphaView = view.findViewById(R.id.movie_select_alpha);
        // The listener is attached on every page but acts only for MP4 files; the captured
        // position resolves the path when the tap happens.
        alphaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String path = (String)paths.get(position);
                File file = new File(path);
                if (FileUtils.isMp4(file)) {
                    Uri uri = FileProvider.getUriForFile(context, "com.dordavia.fileprovider", file);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "video/*");
                    // The read grant lets the chosen player open the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // When no app can view the video, a short toast reports it.
                        Toast.makeText(context, R.string.Toast_Error_Activity, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        String path = (String)paths.get(position);
        File file = new File(path);
        if (FileUtils.isMp4(file)) {
            // Videos are shown as a mini-kind frame thumbnail, and the overlay is made visible so
            // that the page can be tapped to play.
            Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
            imageView.setImageBitmap(thumbnail);
            alphaView.setVisibility(View.VISIBLE);
        } else {
            // The first pass reads only the bounds; those dimensions and the target size give the
            // sample size, and a second pass then decodes the pixels.
            BitmapFactory.Options options = BitmapUtils.decodeBounds(context, Uri.fromFile(file));

            options.inSampleSize = BitmapUtils.calculateInSampleSize(options.outWidth, options.outHeight, this.width, this.height);
            // Cleared so that decodeFile returns a bitmap and not only bounds.
            options.inJustDecodeBounds = false;

            Bitmap bitmap = BitmapFactory.decodeFile(path, options);

            imageView.setImageBitmap(bitmap);
            alphaView.setVisibility(View.INVISIBLE);
        }

        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removing the view from the container is the only cleanup done for a page.
        container.removeView((View)object);
    }

}
