/*
 * Lists the files in the MScopes folder under the device's public Pictures directory as a
 * scrolling list with thumbnails, and places at most two ad rows within the first two screens.
 * onCreateView reads and sorts the names, then feeds them to the inner FileAdapter through addItem
 * and addSpacer. The adapter keeps one list of row labels plus the set of indices that are ad
 * spacers. getView binds each row by its type: file rows open, share or delete their file through
 * a FileProvider URI, and spacer rows host an AdView. A delete rebuilds the rows from a fresh
 * folder listing with the same spacer layout.
 */
package com.lorvivio.mobilescopes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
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

public class CapturedFilesFragment extends ListFragment
{
	private File mediaDir = null;
	/**
	 * Set only when the MScopes directory exists, otherwise left null, which skips the whole
	 * listing; every file path in getView is this folder joined with a row's name.
	 */
	private String folderPath = null;
    /**
     * Folder entries in descending order; replaced by a fresh listing after each delete.
     */
    private ArrayList<String> fileNames;
	private FileAdapter adapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.image_layout, container, false);
		
		// Resolved on every view creation, so a folder that appears later is picked up the next
		// time the view is created.
		mediaDir = new File(
				Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_PICTURES), "MScopes");
		
		// get image files
		if(mediaDir.exists())
			folderPath = mediaDir.toString();

		SharedPreferences prefs = this.getActivity().getApplicationContext().getSharedPreferences("ColorData", Context.MODE_PRIVATE);

		if(folderPath != null)
		{
			File folder = new File(folderPath);
            // Arrays.asList is fixed-size, so it is copied into an ArrayList before sorting;
            // reverseOrder puts names in descending lexicographic order, e.g. "b.png" before
            // "a.png".
            fileNames = new ArrayList<>(Arrays.asList(folder.list()));
            Collections.sort(fileNames, Collections.reverseOrder());
	        
			//display metrics
			DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
			
			// screen height in dp
			float heightDp = metrics.heightPixels / metrics.density;
			// number of 60dp entries that fit on the screen
			int numRows = Math.round( heightDp / 60.f);

			adapter = new FileAdapter();

			// add all file items, inserting ad spacers within the first two screens
			int pageCount = 0;
			int rowCount = 0;
			// Worked example: a 640dp screen gives numRows = round(10.67) = 11 and a spacer target
			// of rowCount 8. The first page spans files 0 to 11 with a spacer after file 8. The
			// second spans files 12 to 22 with a spacer after file 19. pageCount then reaches 2,
			// so later files get none. When numRows is below 3 the target is negative and no
			// spacer is added.
			for(int i = 0; i < fileNames.size(); i++)
			{
				adapter.addItem(fileNames.get(i));
				
				if(pageCount < 2)
				{
					if(rowCount == numRows - 3)
					{
						// The label carries the index of the file just added, e.g. "spr 8", so
						// each spacer gets a distinct entry.
						adapter.addSpacer("spr " + i);
					}
					
					rowCount++;
					if(rowCount > numRows)
					{
						// Restarting at 1 rather than 0 makes later pages numRows files long,
						// while the first page holds numRows + 1.
						rowCount = 1;
						pageCount++;
					}
				}
			}
			
			setListAdapter(adapter);
			
			boolean imageFilesCreated = prefs.getBoolean("ImageVideoFilesCreated", false);

			// The flag is written once, when the folder holds at least two entries.
			// RateDialogFragment.showIfDue reads it from the same ColorData preferences as one
			// condition for the rating prompt.
			if(!imageFilesCreated && fileNames.size() >= 2)
			{
				prefs.edit().putBoolean("ImageVideoFilesCreated", true).commit();
			}
		}
		
		return v;
	}

	/**
	 * Backs the list with one items list that holds both file names and spacer labels;
	 * spacerPositions holds the item indices that render as ad rows.
	 */
	public class FileAdapter extends BaseAdapter {

		/**
		 * Raw set of Integer indices; getItemViewType looks up the autoboxed position in it.
		 */
		private TreeSet spacerPositions = new TreeSet();
		private ArrayList<String> items = new ArrayList<String>();
		
		private LayoutInflater inflater;
		
		/**
		 * Set by the dialog's "Don't Ask" button. It lives only as long as this adapter, and
		 * onCreateView builds a new adapter each time the view is created.
		 */
		private boolean dontAskAgain = false;

		public FileAdapter()
		{
			// Reads getContext, so the fragment must be attached; the adapter is only built from
			// onCreateView.
			inflater = (LayoutInflater) CapturedFilesFragment.this.getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public Object getItem(int position) {
			// For a spacer row this returns its "spr" label, not a file name.
			return getFileName(position);
		}

		public void addItem(String entry)
		{
			items.add(entry);
			// inform the view of this change
			notifyDataSetChanged();
		}

		public void addSpacer(String entry)
		{
			// add spacer for next ad
			items.add(entry);
			// Records the index of the entry just appended, so getItemViewType reports 1 for it.
			spacerPositions.add(items.size() - 1);

	        // inform the view of this change
	        notifyDataSetChanged();
		}

		@Override
		public int getItemViewType(int position) {
			// return 1 if item is an ad spacer, return 0 if item is a file
			return spacerPositions.contains(position) ? 1 : 0;
		}

		/**
		 * ListView keeps a recycle pool per type, so a spacer row's view is only handed back for
		 * another spacer and the ViewHolder fields used below match the layout.
		 */
		@Override
		public int getViewTypeCount() {
			// return the total number of types (file and ad spacer)
			return 2;
		}

		@Override
		public int getCount() {
			// number of file and spacer entries
			return items.size();
		}

		public String getFileName(int position)
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
			int type = getItemViewType(position);

			System.out.println("getView " + position + " " + convertView +  " type = " + type);

			// Only a new view is inflated and has its children looked up; a recycled view of the
			// same type already carries its ViewHolder in its tag.
			if (convertView == null)
			{
				holder = new ViewHolder();
				switch (type)
				{
					case 0:
						convertView = inflater.inflate(R.layout.file_view, null);
						holder.filePath = convertView.findViewById(R.id.FilePath1);
						holder.thumbnail = convertView.findViewById(R.id.Thumbnail1);
						holder.shareButton = convertView.findViewById(R.id.share_button);
						holder.deleteButton = convertView.findViewById(R.id.delete_button);
						break;
					case 1:
						convertView = inflater.inflate(R.layout.file_view_ads, null);
						holder.adView = convertView.findViewById(R.id.adViewGallery);
						break;
				}

				convertView.setTag(holder);

			}else{
				holder = (ViewHolder) convertView.getTag();
			}

			AdRequest adRequest;

			switch (type)
			{
				case 0:

					final String fileName = items.get(position);

					holder.filePath.setText(fileName);

					// fullPath and targetFile are final so that the listeners below capture this
					// row's file; a recycled row gets new listeners on each bind, replacing the
					// previous row's.
					final String fullPath = folderPath + "/" + fileName;
					final File targetFile = new File(fullPath);

					holder.filePath.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							// getUriForFile builds a content URI under this authority, and throws
							// unless a provider with that authority covers the folder; the
							// read-grant flag lets the receiving viewer open it.
							Uri uri = FileProvider.getUriForFile(CapturedFilesFragment.this.getContext(), "com.lorvivio.mobilescopes.provider", targetFile);
							Intent newIntent = new Intent(Intent.ACTION_VIEW);

							newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							newIntent.setData(uri);
							CapturedFilesFragment.this.startActivity(newIntent);
						}
					});

					// The full image is decoded, then scaled and center-cropped to 80x60 pixels on
					// every bind.
					Bitmap thumbImage = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(folderPath + "/" + fileName), 80, 60);
					holder.thumbnail.setImageBitmap(thumbImage);

					holder.thumbnail.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							Uri uri = FileProvider.getUriForFile(CapturedFilesFragment.this.getContext(), "com.lorvivio.mobilescopes.provider", targetFile);
							Intent newIntent = new Intent(Intent.ACTION_VIEW);
							newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							newIntent.setData(uri);
							CapturedFilesFragment.this.startActivity(newIntent);
						}
					});

					holder.shareButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							Uri uri = FileProvider.getUriForFile(CapturedFilesFragment.this.getContext(), "com.lorvivio.mobilescopes.provider", new File(fullPath));

							Intent share = new Intent();
							if(uri != null)
							{
								share.setAction(Intent.ACTION_SEND);
								share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								share.putExtra(Intent.EXTRA_STREAM, uri);
								share.setType("image/*");

								CapturedFilesFragment.this.startActivity(share);
							}
						}
					});

					holder.deleteButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view)
						{
							// Until "Don't Ask" is chosen, each delete asks first; afterwards the
							// else branch deletes at once.
							if(!dontAskAgain)
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

								builder.setTitle("Delete Image");

								builder.setMessage("Confirm Delete?").setCancelable(false)
										.setPositiveButton("Yes", new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int id)
											{
												File delFile = new File(fullPath);
												delFile.delete();
												// After the delete the rows are rebuilt from
												// scratch: items is cleared, the folder is listed
												// and sorted again, and the spacer layout from
												// onCreateView is replayed through addItem and
												// addSpacer.
												FileAdapter.this.items.clear();

												File folder = new File(folderPath);
												CapturedFilesFragment.this.fileNames = new ArrayList<>(Arrays.asList(folder.list()));
												Collections.sort(CapturedFilesFragment.this.fileNames, Collections.reverseOrder());
												//display metrics
												DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();

												// screen height in dp
												float heightDp = metrics.heightPixels / metrics.density;
												int numRows = Math.round( heightDp / 60.f);

												// add all file items, inserting ad spacers within the first two screens
												int pageCount = 0;
												int rowCount = 0;

												for(int i = 0; i < CapturedFilesFragment.this.fileNames.size(); i++)
												{
													FileAdapter.this.addItem(CapturedFilesFragment.this.fileNames.get(i));

													if(pageCount < 2)
													{
														if(rowCount == numRows - 3)
														{
															FileAdapter.this.addSpacer("spr " + i);
														}

														rowCount++;
														if(rowCount > numRows)
														{
															rowCount = 1;
															pageCount++;
														}
													}
												}

												// addItem and addSpacer already notify per row; this
												// call also covers an emptied folder, where the
												// clear is followed by no add.
												FileAdapter.this.notifyDataSetChanged();

												dialog.dismiss();
											}
										}).setNegativeButton("No", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
										dialog.dismiss();
									}
								}).setNeutralButton("Don't Ask", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id)
									{
										// Only sets the flag and keeps the file behind this tap;
										// later delete taps skip the dialog.
										dontAskAgain = true;

										dialog.dismiss();
									}
								});

								AlertDialog alert = builder.create();
								alert.show();
							}
							else
							{
								// Same rebuild as the Yes handler, run without asking.
								File delFile = new File(fullPath);
								delFile.delete();
								FileAdapter.this.items.clear();

								File folder = new File(folderPath);
								CapturedFilesFragment.this.fileNames = new ArrayList<>(Arrays.asList(folder.list()));
								Collections.sort(CapturedFilesFragment.this.fileNames, Collections.reverseOrder());
								//display metrics
								DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();

								// screen height in dp
								float heightDp = metrics.heightPixels / metrics.density;
								int numRows = Math.round( heightDp / 60.f);

								// add all file items, inserting ad spacers within the first two screens
								int pageCount = 0;
								int rowCount = 0;

								for(int i = 0; i < CapturedFilesFragment.this.fileNames.size(); i++)
								{
									FileAdapter.this.addItem(CapturedFilesFragment.this.fileNames.get(i));

									if(pageCount < 2)
									{
										if(rowCount == numRows - 3)
										{
											FileAdapter.this.addSpacer("spr " + i);
										}

										rowCount++;
										if(rowCount > numRows)
										{
											rowCount = 1;
											pageCount++;
										}
									}
								}

								FileAdapter.this.notifyDataSetChanged();
							}
						}
					});

					break;
				case 1:
					adRequest = new AdRequest.Builder().build();
					
					// An AdView is built and added to the spacer's container on its first bind;
					// later binds of the recycled row keep it.
					if (holder.adView.getChildCount() > 0) break;
					AdView adView = new AdView(getActivity());
					adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
					adView.setAdUnitId("YOUR_AD_UNIT_ID");
					holder.adView.addView(adView);
					adView.loadAd(adRequest);
					break;
			}

			return convertView;
		}
	}

	/**
	 * Caches a row's child views in the row's tag. File rows fill the first four fields and spacer
	 * rows only adView, which getView uses as a container for the AdView it adds.
	 */
	static class ViewHolder
	{
		public TextView filePath;
		public ImageView thumbnail;
		public ImageButton shareButton;
		public ImageButton deleteButton;
		public AdView adView;
	}
}
