/*
 * Shows a dialog that lists the readable .txt game files in currentPath and turns each file's
 * header into a row with a flag, name, date, game and score. Rows can be sorted by name or by
 * date, in either direction. A tapped row becomes chosenFile, which can then be opened, sent or
 * deleted after confirmation, with the listener getting "open" or "send". The static fields keep
 * the folder, sort order, listener and last chosen path between dialog instances, so refresh can
 * reselect that file when the dialog is rebuilt.
 */
package com.minovel.duplikat.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.minovel.duplikat.R;
import com.minovel.duplikat.custom.CheckableImageButton;
import com.minovel.duplikat.custom.FileAdapter;
import com.minovel.duplikat.custom.FileModel;
import com.minovel.duplikat.custom.Global;
import com.minovel.duplikat.custom.Options;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class FileChooser extends DialogFragment implements OnClickListener, OnLongClickListener, CheckableImageButton.OnImageCheckedChangeListener, MessageBoxFragment.MessageBoxListener
{
	/**
	 * selectedIndex is a row position in the filtered list, not in the raw directory listing, and
	 * -1 means no row is selected.
	 */
	private static int selectedIndex=-1;
	private static File currentPath;
	private static int sortType;
	private static boolean bAscending=true;
	private static CheckableImageButton btnSortName,btnSortDate,mSortButton;
	private static String filePath;
	private static FileSelectedListener fileListener;
	private static ListView list;
	private static int totFiles;
    private ImageButton mCancelButton;
	private ImageButton btnDelete,btnSend;
	private TextView numFiles,title;
	/**
	 * When false, the next item click only selects the row. The click handler sets it to true
	 * afterwards, so a second tap opens the file.
	 */
	private boolean openFile=false;
    private File chosenFile;
	/**
	 * Holds the header of the file being decoded in refresh, and only its first 128 bytes are
	 * parsed.
	 */
	private final byte[] buffer=new byte[1024];

	public void setFileListener(FileChooser.FileSelectedListener listener)
	{
		fileListener=listener;
	}

	public void setCurrentPath(File path)
	{
		currentPath=path;
	}

	public void setFilePath(String fp)
	{
		filePath=fp;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState)
	{
		final Window window = getDialog().getWindow();

		if(null != window)
		{
			getDialog().setCanceledOnTouchOutside(true);
			//without a title
			window.requestFeature(Window.FEATURE_NO_TITLE);
			//without background dim
			window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			window.setBackgroundDrawableResource(android.R.color.transparent);
		}

		View v=inflater.inflate(R.layout.file_chooser,container);
		list=v.findViewById(R.id.file_listview);
		// Tweaks the background color
		if(Options.isDark)
			list.setBackgroundColor(0xFF202020);
		else
			list.setBackgroundColor(0xFFFFFFFF);
		list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		title=v.findViewById(R.id.folder_title);
		// Tags 0 to 3 are set on the buttons, but onClick dispatches on view ids, not on these
		// tags.
		btnDelete=createImageButton(v,0,R.id.file_delete);
		btnSend=createImageButton(v,1,R.id.file_send_attachment);
		btnSortName=createCheckableImageButton(v,2,R.id.file_sort_name);
		btnSortDate=createCheckableImageButton(v,3,R.id.file_sort_date);
		numFiles=v.findViewById(R.id.file_number);
		mCancelButton=v.findViewById(R.id.folder_cancel);
		mCancelButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				getDialog().dismiss();
			}
		});

	    list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		 	{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				final FileModel model=(FileModel)list.getItemAtPosition(position);
				final String fileName=model.getFileName();
				chosenFile=getChosenFile(fileName);
				selectedIndex = position;
				setEnabledStatus(true);
				filePath=chosenFile.toString();
				// The counter is 1-based, so the third of 10 rows shows "3 / 10".
				if(totFiles>0)
					numFiles.setText(selectedIndex + 1 + " / " + totFiles);
				else
					numFiles.setText("/ " + totFiles);
				// The first tap after a long press, a refresh or a deletion only selects the row.
				// Any later tap sends "open".
				if(openFile)
				{
					if(null!=fileListener)
						fileListener.fileSelected("open",chosenFile);
				}
				openFile=true;
			}
		});

		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Just set the selected index
				openFile = false;
				// Reuses the click handler so the counter, buttons and chosenFile update, while
				// openFile being false stops the open.
				list.performItemClick(view, position, id);
				return true;
			}
		});

		// Delete and send start greyed out until a row is chosen, because both act on chosenFile.
		setEnabledStatus(false);
		return v;
	}

	@Override
	public void onDismiss(@NonNull final DialogInterface dialog)
	{
		super.onDismiss(dialog);
		// Runs on every dismissal, including touch outside and the cancel button.
		Global.resumeCounting(true);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	    if(getDialog()==null)
	        return;
		// The list is rebuilt on each resume, so files changed while the dialog was hidden show
		// up.
		refresh();
		if(Global.sw600dp)
		{
			Dialog d=getDialog();
			WindowManager.LayoutParams params=d.getWindow().getAttributes();
			final int orientation=getResources().getConfiguration().orientation;
			// On a 1920x1200 landscape screen this gives 640x800 (width/3, height*2/3), and on a
			// portrait screen it gives half of each side.
			if(orientation==Configuration.ORIENTATION_LANDSCAPE)
			{
				params.width=getResources().getDisplayMetrics().widthPixels/3;
				params.height=getResources().getDisplayMetrics().heightPixels*2/3;
			}
			else
			{
				params.width=getResources().getDisplayMetrics().widthPixels/2;
				params.height=getResources().getDisplayMetrics().heightPixels/2;
			}
			getDialog().getWindow().setAttributes(params);
			// Hide the cancel button
			mCancelButton.setVisibility(View.GONE);
		}
		// Matches the icon and checked state to the static sort state that refresh just used.
		if(sortType==0)
		{
			btnSortName.setImageResource(bAscending ? R.drawable.alpha : R.drawable.alpha_desc);
			mSortButton=btnSortName;
		}
		else
		{
			btnSortDate.setImageResource(bAscending ? R.drawable.calendar : R.drawable.calendar_desc);
			mSortButton=btnSortDate;
		}
		mSortButton.setChecked(true);
	}

	private ImageButton createImageButton(View v,final int id,final int tb)
	{
		ImageButton button=v.findViewById(tb);
		button.setOnClickListener(this);
		button.setOnLongClickListener(this);
		button.setTag(id);
		return button;
	}

	private CheckableImageButton createCheckableImageButton(View v, final int id, final int tb)
	{
		CheckableImageButton button=v.findViewById(tb);
		button.setOnClickListener(this);
		button.setOnLongClickListener(this);
		button.setOnImageCheckedChangeListener(this);
		button.setTag(id);
		return button;
	}

	@Override
	public void onImageCheckedChanged(CheckableImageButton button, boolean checked)
	{
		// Keeps at most one checked button in the "sort" group by unchecking the previous one and
		// making the new one current.
		if(null!=button && button.getGroup().equals("sort"))
		{
			if(checked && mSortButton!=button)
			{
				mSortButton.setChecked(false);
				mSortButton=button;
			}
		}
	}
	
	//Implemented as static
	public static String getExtension(String fileName)
	{
		String fileExtension=null;
		if(fileName==null)
			return null;
		// Cuts from the last dot and keeps the dot, so "a.b.TXT" gives ".TXT". A name with no dot
		// gives "", and a null name gives null.
		int i=fileName.lastIndexOf(".");
		if(i>=0)
			fileExtension=fileName.substring(i);
		else
			fileExtension="";
		return fileExtension;
	}
	
	public static int getExtensionID(String name)
	{
		// Compares ignoring case, so refresh's filter accepts only names that end in .txt.
		return getExtension(name).equalsIgnoreCase(".txt") ? 1 : 0;
	}

	private String getFileDate(File file)
	{
		String date="";
		if (file != null && file.exists())
		{
			// Formats the last-modified time as a short date in the default locale, and gives ""
			// for a null or missing file.
			DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
		    Date dat = new Date(file.lastModified());
		    date=df.format(dat);
		}
		return date;
	}

	/**
	 * Loads the first 256 bytes of the file into the shared buffer, cleared first so that a short
	 * file or a read error leaves zeros. Read errors are only printed, and the result is always
	 * true.
	 */
	private Boolean readFileInfo(final File file) throws IOException
	{
		FileInputStream fileInputStream = null;
		Arrays.fill(buffer, (byte) 0);
		try
		{
			try
			{
				fileInputStream = new FileInputStream(file);
				fileInputStream.read(buffer,0,256);
			}
			catch(final IOException ex)
			{
				ex.printStackTrace();
			}
		}
		finally
		{
			if(fileInputStream!=null)
			{
				try
				{
					fileInputStream.close();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return true;
	}
	
	//This is our function to generate the file dialog
    private void refresh()
    {
		String name;

		FileFilter filter=new FileFilter()
		{
			@Override
			public boolean accept(File checker)
			{
				// Directories are rejected, so the dialog never navigates into subfolders.
				if(!checker.isDirectory())
				{
					// Fail the test if cant be read
					if(!checker.canRead())
						return false;
					int index=getExtensionID(checker.getName().toLowerCase(Locale.getDefault()));
					return (index==1); // Accept only specific file types
				}
				return false;
			}
		};

		File[] files = currentPath.listFiles(filter);

	    if(Global.DEBUG) Log.i("DUPLIKAT","files "+files.length);

		int index;
		Pair[] p = new Pair[files.length];
	    for (index = 0; index < files.length; index++)
	    {
	    	long sort_key;
	    	if(bAscending)
	    	{
		    	if(sortType==0)
		    	{
			    	sort_key=0;
			    	name=files[index].getName();
			    	// Packs the first four characters into a base-128 number. The & 0x5F clears
			    	// bit 0x20, so 'a' and 'A' both become 0x41. For "abcd" the key is
			    	// ((65*128+66)*128+67)*128+68 = 137404868, so the order depends on only those
			    	// four characters.
			    	for(int i=0;i<4; i++)
			    		sort_key = (sort_key * 128) + (name.charAt(i) & 0x5F);	// ignore the case
				}
		    	else
		    	{
					sort_key=files[index].lastModified();
		    	}
	    	}
	    	else
	    	{
	    		if(sortType==0)
	    		{
					sort_key = 0;
					name = files[index].getName();
					for (int i = 0; i < 4; i++)
						sort_key = (sort_key * 128) + (name.charAt(i) & 0x5F);    // ignore the case
					// Descending order negates the key, so one ascending sort covers both
					// directions.
					sort_key = -sort_key;
		    	}
		    	else
		    	{
					sort_key = -files[index].lastModified();
		    	}
	    	}
        	p[index]=new Pair(files[index],sort_key);
	    }

        // Equal keys, such as names that share their first four characters, are ordered by name.
        Arrays.sort(p);

        for(index=0;index<files.length;index++)
       	    files[index] = p[index].f;

	    final ArrayList<FileModel> results=new ArrayList<>();

	    selectedIndex=-1;
	    int flag,k=0;
		String game,score,rec="",moves;
	    for(final File file : files)
		{
			flag=0;
			name=file.getName();
			score="";

		    try
		    {
				readFileInfo(file);

	 			// Byte 0 must be a digit from 0 to 6 to pick a flag. Any other value leaves flag
	 			// at 0, and the file gets no row.
	 			switch(buffer[0]-'0')
				{
					case(0):
						flag = R.drawable.fr;
						break;
					case(1):
						flag = R.drawable.uk;
						break;
					case(2):
						flag = R.drawable.de;
						break;
					case(3):
						flag = R.drawable.es;
						break;
					case(4):
						flag = R.drawable.it;
						break;
					case(5):
						flag = R.drawable.ro;
						break;
					case(6):
						flag = R.drawable.nl;
						break;
				}
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}

			if(flag>0)
			{
				index = 4;
				char ch;
				// The game name runs from byte 4 to the first ';' within 128 bytes. If there is no
				// ';', or byte 1 is below '0', the file is dropped.
				while(index<128 && buffer[index]!=';')
					index++;
				if(index<128 && buffer[1]>='0')
				{
					//noinspection CharsetObjectCanBeUsed
					try
					{
						game=new String(buffer,4,index-4,"UTF-8");
					} catch(UnsupportedEncodingException e)
					{
						e.printStackTrace();
						game="";
					}
					// The next two ';'-separated fields are copied byte by byte, as chars, into
					// rec and moves.
					rec="";
					index++;
					while(index<128 && buffer[index] != ';')
					{
						ch=(char)buffer[index];
						rec+=ch;
						index++;
					}
					index++;
					moves="";
					while(index<128 && buffer[index] != ';')
					{
						ch=(char)buffer[index];
						moves+=ch;
						index++;
					}
					if(index<128)
						moves+=" ";
					// For the header "15..Game;120;45;" the row gets the game "Game" and the score
					// "5/45 " plus the Dup_Moves text plus " TOP=120". When rec has one character
					// or less, the score is only "5 " plus the Dup_Moves text.
					if(rec.length()>1)
						score=String.format("%d/",buffer[1]-'0')+moves+getString(R.string.Dup_Moves)+" TOP="+rec;
					else
						score=String.format("%d ",buffer[1]-'0')+getString(R.string.Dup_Moves);

					// Remember the row of the previously selected file
					if(selectedIndex<0 && file.toString().equals(filePath))
						selectedIndex=k;
					k++;
					results.add(new FileModel(flag,name,getFileDate(file),game,score));
				}
			}
		}

		totFiles=results.size();
		numFiles.setText(" / "+totFiles);
		title.setText(getString(R.string.Dup_Game_Manager));

		FileAdapter adapter=new FileAdapter(getActivity(),results);
		list.setAdapter(adapter);
		// Reselects the remembered file without opening it. setSelection scrolls so that row 7
		// puts row 3 at the top, showing up to four rows above the choice, and then a simulated
		// click runs the selection logic.
		if(selectedIndex>-1 && selectedIndex<results.size())
		{
			openFile = false;
			list.requestFocusFromTouch();
			// Finally, select the list item representing the selected play sheet
			list.setSelection(selectedIndex > 4 ? selectedIndex - 4 : selectedIndex);
			list.performItemClick(list.getSelectedView(), selectedIndex, list.getSelectedItemId());
		}
	}

	private File getChosenFile(final String name)
	{
		// Rows store only the file name, so the file is rebuilt against the current folder.
		return new File(currentPath,name);
	}

	private void setEnabledStatus(boolean flag)
	{
		setEnabledState(flag, R.drawable.tbdelete, btnDelete);
		setEnabledState(flag,R.drawable.tbemail,btnSend);
	}

	public void setEnabledState(boolean flag,final int resource,ImageButton button)
	{
		Resources res=getResources();
		Drawable drawable=res.getDrawable(resource);
		if(!flag)
		{
			// mutate gives this drawable its own state, so the grey filter doesn't tint other
			// users of the same resource.
			drawable = drawable.mutate();
			drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
		}
		button.setImageDrawable(drawable);
		button.setEnabled(flag);
	}

	@Override
	public boolean onLongClick(View view)
	{
		// A long press shows the button's content description as a toast at the top of the screen,
		// and returning true consumes the press.
		final String tip=(String)view.getContentDescription();
		if(null!=getActivity() && null!=tip)
		{
			Toast toast=Toast.makeText(getActivity(),tip,Toast.LENGTH_SHORT);
			//Place toast on top of the window
			toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,0,0);
			toast.show();
		}
		return true;
	}

	@Override
	public void onClick(View view)
	{
		final int id = view.getId();
		if (id == R.id.file_delete)
		{
			// Uses R.id.file_delete as the request code. A yes answer arrives in onYes, which
			// deletes chosenFile.
			MessageBoxFragment.doMessageBox(this, R.string.Dup_DeleteGameWarning, R.id.file_delete,
					chosenFile.toString(), "", MessageBoxFragment.MB_YESNO);
		} else if (id == R.id.file_send_attachment)
		{
			fileListener.fileSelected("send", chosenFile);
		} else if (id == R.id.file_sort_name)
		{
			// Tapping the active sort flips its direction, and switching to the other sort starts
			// it ascending.
			if (sortType == 0)
				bAscending = !bAscending;
			else
				bAscending = true;
			btnSortName.setImageResource(bAscending ? R.drawable.alpha : R.drawable.alpha_desc);
			sortType = 0;
			refresh();
		} else if (id == R.id.file_sort_date)
		{
			if (sortType == 1)
				bAscending = !bAscending;
			else
				bAscending = true;
			btnSortDate.setImageResource(bAscending ? R.drawable.calendar : R.drawable.calendar_desc);
			sortType = 1;
			refresh();
		}
	}

	@Override
	public void onYes(int requestCode, String value)
	{
		// Clearing filePath means refresh finds no match, so no row is selected and both buttons
		// stay grey.
		chosenFile.delete();
		setEnabledStatus(false);
		filePath = "";
		if(selectedIndex >= list.getCount()) selectedIndex = list.getCount() - 2;
		refresh();
		openFile = false;
	}

	@Override
	public void onNo(int requestCode)
	{

	}

	@Override
	public void onCancel(int requestCode)
	{

	}

	public interface FileSelectedListener
	{
		void fileSelected(String action, File file);
	}
	
	/**
	 * Pairs a file with its sort key for Arrays.sort in refresh.
	 */
	class Pair implements Comparable<Object>
	{
		public File f;
		public long t;

		public Pair(File f, long t)
		{
			this.f = f;
			this.t = t;
		}

		@Override
		public int compareTo(@NonNull Object obj)
		{
			long ov = ((Pair)obj).t;
			if (t == ov) {
				int byName = f.getName().compareToIgnoreCase(((Pair)obj).f.getName());
				return bAscending ? byName : -byName;
			}
			// Long.compare avoids the overflow that subtracting large negated timestamps could
			// cause.
			return Long.compare(t, ov);
		}
	}

}
