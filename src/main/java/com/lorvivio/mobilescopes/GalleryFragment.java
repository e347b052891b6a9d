/*
 * Shows the video files in the MScopes folder under the public Movies directory as a list, with a
 * thumbnail and view, share and delete controls on each row, and up to two ad rows among the
 * files. onCreateView reads and sorts the file names and fills an ImageAdapter, and the adapter's
 * getView binds each row. Deleting a file rebuilds the adapter's list with the same paging rule.
 * scopesPath is shared by the fragment and the adapter, and row paths are built from it. It is set
 * only when the folder exists, so nothing is listed otherwise.
 */
package com.lorvivio.mobilescopes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

public class GalleryFragment extends ListFragment {
    /**
     * Absolute path of the MScopes folder. It stays null if the folder did not exist when the view
     * was created, and in that case no adapter is set.
     */
    private String scopesPath;
    private File scopesDir;
    /**
     * Bare entry names from the folder, sorted in descending order. The delete handlers replace
     * this list when they rebuild the rows.
     */
    private ArrayList<String> fileNames;
    private ImageAdapter adapter;

    public GalleryFragment() {
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                com.lorvivio.mobilescopes.R.layout.image_layout, container, false);

        // The path is built whether or not the folder exists. Only the exists() check below
        // decides whether the list is filled.
        scopesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "MScopes");
        if(scopesDir.exists()) {
            scopesPath = scopesDir.toString();

        }
        Context appContext = getActivity().getApplicationContext();
        SharedPreferences userData = appContext.getSharedPreferences("ColorData", Context.MODE_PRIVATE);

        if(scopesPath != null)
        {
            File dir = new File(scopesPath);
            // list() returns entry names without their parent path, so the rows later add
            // scopesPath and "/" in front of each name.
            fileNames = new ArrayList<String>(Arrays.asList(dir.list()));
            // Reverse natural order, so "b.mp4" is listed before "a.mp4".
            Collections.sort(fileNames, Collections.<String>reverseOrder());
            DisplayMetrics dMetrics = getActivity().getResources().getDisplayMetrics();
            // Rows per screen are the screen height in dp divided by 60 and rounded. For example,
            // 1920 px at density 3.0 gives 640 dp, 640 / 60 is 10.67, and that rounds to 11.
            int numRows = Math.round((dMetrics.heightPixels/dMetrics.density)/60);
            int rCount = 0;
            int pageCount = 0;
             adapter = new ImageAdapter();

            // Adds every file, and for the first two pages only, an ad separator after the file
            // seen when rCount equals numRows - 3. With numRows 11, the separators follow file 8
            // and file 19. The first page holds files 0 to 11 because rCount starts at 0 and is
            // reset to 1. After file 22, pageCount reaches 2, so no more separators are added.
            for(int i=0; i<fileNames.size(); i++) {
                adapter.addItem(fileNames.get(i));
                if(pageCount<2) {
                    if (rCount == numRows - 3) adapter.addSeparator("spr "+i);
                    rCount++;
                    if(rCount>numRows) {pageCount++; rCount = 1;}
                }
            }
            setListAdapter(adapter);
            // Records once, in the "ColorData" preferences, that at least two entries were
            // present. commit() writes synchronously, and nothing here clears the flag.
            if(!userData.getBoolean("ImageVideoFilesCreated", false) && fileNames.size() >= 2) {
                userData.edit().putBoolean("ImageVideoFilesCreated", true).commit();
            }
        }
        return rootView;
    }

    /**
     * List adapter whose items mix file names and "spr i" separator strings. Positions stored in
     * adPositions render as ad rows, and every other position renders as a file row.
     */
    public class ImageAdapter extends BaseAdapter {
        /**
         * Holds the Integer list positions of the separator items, so view-type lookups are a set
         * membership test.
         */
        private TreeSet adPositions = new TreeSet();
        private ArrayList<String> items = new ArrayList<String>();
        /**
         * Kept per adapter instance, so it resets whenever onCreateView builds a new adapter.
         */
        private boolean dontAskAgain = false;
        private LayoutInflater inflater;

        public ImageAdapter() {
            // Calls getContext() on the fragment, so the adapter must be created while the
            // fragment is attached.
            this.inflater = (LayoutInflater)GalleryFragment.this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public Object getItem(int i) {
                return getItemAt(i);

        }

        public void addItem(final String item) {
            items.add(item);
            notifyDataSetChanged();
        }

        /**
         * Records the separator's own index, the last index after the add, so getItemViewType
         * returns 1 for it.
         */
        public void addSeparator(final String item) {
            items.add(item);
            adPositions.add(items.size() - 1);
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            return adPositions.contains(position) ? 1 : 0;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public String getItemAt(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position is the id, so ids are not stable across a rebuild after a delete.
            return i;
        }

        @Override
        public int getViewTypeCount() {
            // Two types let the list recycle file rows only into file rows and ad rows only into
            // ad rows, which keeps the holder casts below valid.
            return 2;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            final int type = getItemViewType(position);
            System.out.println("getView " + position + " " + convertView + " type = " + type);
            View view = convertView;
            // New views get a holder that caches the children for their type. Recycled views reuse
            // the holder stored in their tag.
            if (view== null) {
                holder = new ViewHolder();
                switch (type) {
                    case 0:
                        view = inflater.inflate(R.layout.file_view, null);
                        holder.nameView = view.findViewById(R.id.FilePath1);
                        holder.thumbnailView = view.findViewById(R.id.Thumbnail1);
                        holder.shareButton = view.findViewById(R.id.share_button);
                        holder.deleteButton = view.findViewById(R.id.delete_button);
                        break;
                    case 1:
                        view = inflater.inflate(R.layout.file_view_ads, null);
                        holder.adView = view.findViewById(R.id.adViewGallery);
                        break;
                }
                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }

            // File rows rebind every listener on each bind, because a recycled row may have shown
            // a different file and the handlers capture this position's path.
            switch (type) {
                case 0:
                    final String fileName = items.get(position);
                    holder.nameView.setText(fileName);

                    final String filePath = scopesPath+"/"+fileName;
                    final File videoFile = new File(filePath);
                    holder.nameView.setOnClickListener(new OnClickListener() {
                         public void onClick(View v) {
                             // Builds a content URI through the app's FileProvider authority and
                             // grants read access on it to the app's own package before opening a
                             // viewer.
                             Uri videoUri = FileProvider.getUriForFile(getContext(),
                                                                        "com.lorvivio.mobilescopes.provider", videoFile);
                             getContext().grantUriPermission(getContext().getPackageName(), videoUri,
                                                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
                             Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                             viewIntent.setData(videoUri);
                             viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                             startActivity(viewIntent);

                        }
                    });
                    // Decodes a micro thumbnail synchronously on every bind. ThumbnailUtils
                    // returns null when the video cannot be decoded, and the null is passed to
                    // setImageBitmap as-is.
                    final Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(scopesPath+"/"+fileName,
                            MediaStore.Images.Thumbnails.MICRO_KIND);
                    holder.thumbnailView.setImageBitmap(thumbnail);
                    holder.thumbnailView.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                                     // Opens the same file as the name click, but passes the read
                                     // grant only through the intent flag.
                                     Intent intent = new Intent(Intent.ACTION_VIEW,
                                             FileProvider.getUriForFile(getContext(),
                                                                    "com.lorvivio.mobilescopes.provider", videoFile));

                                     intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                     startActivity(intent);
                        }
                    });
                    holder.shareButton.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            Uri videoUri = FileProvider.getUriForFile(getContext(),
                                    "com.lorvivio.mobilescopes.provider", new File(filePath));
                            Intent sharingIntent = new Intent();
                            if (videoUri!=null) {
                                sharingIntent.setAction(Intent.ACTION_SEND);
                                sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sharingIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
                                sharingIntent.setType("video/*");
                                startActivity(sharingIntent);
                            }

                        }
                    });
                    holder.deleteButton.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            // Until "Don't Ask" is chosen, each delete goes through a confirmation
                            // dialog. After it is chosen, deletes in this adapter happen
                            // immediately.
                            if (!dontAskAgain) {
                                final AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                                alert.setTitle("Delete Image");
                                alert.setMessage("Confirm Delete?");
                                alert.setCancelable(false)
                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            // Deletes the file without checking the result. It
                                            // then empties items and rebuilds them from a fresh
                                            // directory listing, using the same sorting and
                                            // separator paging as onCreateView.
                                            public void onClick(DialogInterface dialog, final int which) {
                                                File file = new File(filePath);
                                                file.delete();
                                                items.clear();
                                                File dir = new File(scopesPath);
                                                fileNames = new ArrayList<String>(Arrays.asList(dir.list()));
                                                Collections.sort(fileNames, Collections.<String>reverseOrder());
                                                DisplayMetrics dMetrics = GalleryFragment.this.getActivity().getResources().
                                                        getDisplayMetrics();
                                                // Rows per screen are recomputed here so the rebuilt
                                                // list places separators the same way the first load
                                                // did.
                                                int numRows = Math.round((dMetrics.heightPixels / dMetrics.density) / 60);
                                                int rCount = 0;
                                                int pageCount = 0;
                                                for (int i = 0; i < fileNames.size(); i++) {
                                                    ImageAdapter.this.addItem(fileNames.get(i));
                                                    if (pageCount < 2) {
                                                        if (rCount == numRows - 3) ImageAdapter.this.addSeparator("spr " + i);
                                                        rCount++;
                                                        if (rCount > numRows) {
                                                            pageCount++;
                                                            rCount = 1;
                                                        }
                                                    }
                                                }

                                                // addItem already notifies for each item; this final
                                                // call follows the completed rebuild.
                                                ImageAdapter.this.notifyDataSetChanged();
                                                dialog.dismiss();
                                            }
                                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.cancel();
                                        dialog.dismiss();
                                    }
                                }).setNeutralButton("Don't Ask", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        // Only sets the flag and does not delete this file, so the
                                        // user must tap delete again to remove it.
                                        dontAskAgain = true;
                                        dialog.dismiss();
                                    }
                                });
                                AlertDialog alertDialog = alert.create();
                                alertDialog.show();
                            } else {
                                // Same delete-and-rebuild steps as the dialog's "Yes" handler, run
                                // without asking.
                                File file = new File(filePath);
                                file.delete();
                                items.clear();
                                File dir = new File(scopesPath);
                                fileNames = new ArrayList<String>(Arrays.asList(dir.list()));
                                Collections.sort(fileNames, Collections.<String>reverseOrder());
                                DisplayMetrics dMetrics = GalleryFragment.this.getActivity().getResources().getDisplayMetrics();
                                int numRows = Math.round((dMetrics.heightPixels / dMetrics.density) / 60);
                                int rCount = 0;
                                int pageCount = 0;
                                for (int i = 0; i < fileNames.size(); i++) {
                                    ImageAdapter.this.addItem(fileNames.get(i));
                                    if (pageCount < 2) {
                                        if (rCount == numRows - 3) ImageAdapter.this.addSeparator("spr " + i);
                                        rCount++;
                                        if (rCount > numRows) {
                                            pageCount++;
                                            rCount = 1;
                                        }
                                    }
                                }
                                ImageAdapter.this.notifyDataSetChanged();
                            }
                        }
                    });
                    break;

                // The first bind of an ad row creates an AdView, adds it to the container from the
                // layout, and starts a request; later binds of the recycled row keep it.
                case 1:
                    if (holder.adView.getChildCount() > 0) break;
                    // Create an ad request.
                    AdRequest adRequest = new AdRequest.Builder() .build();
                    // Create an ad.
                    AdView adView = new AdView(getActivity());
                    // The Mobile Ads SDK needs the size and unit id to be set before loadAd is
                    // called. The new AdView is added to the container before the request starts.
                    adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
                    adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                    holder.adView.addView(adView);
                    // Start loading the ad.
                    adView.loadAd(adRequest);
                    break;
            }
            return view;
        }
    }

    /**
     * Caches a row's child views in the row's tag. A file row fills the first four fields, and an
     * ad row fills only adView, which holds the container that receives the created AdView.
     */
    static class ViewHolder {
        public TextView nameView;
        public ImageView thumbnailView;
        public ImageButton shareButton;
        public ImageButton deleteButton;
        public AdView adView;
    }
}
