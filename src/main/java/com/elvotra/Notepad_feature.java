package com.elvotra;

import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.elvotra.swanviewhs.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * Notepad_feature is a part of the ElvoTra framework.
 * It lets the user keep notes, which are saved to a text file in the app's cache.
 * 
 */
public class Notepad_feature extends BT_fragment {
	//The txtEdit TextView covers txtNotes TextView when a user starts to edit the field.
	private TextView txtNotes;	
	private EditText txtEdit;
	

	private ViewSwitcher vwSwitcher;
    GestureDetector gestureDetector;
	private String saveAsFileName;
	private boolean isEditing;
	
	/**
	 * This public method is used when the fragment is first loaded. 
	 * The steps to load the fragment are:
	 * 
	 * onCreateView <-- inflate the view 
	 * loadExistingNotes <-- read existing notes from the cache
	 * When the fragment is shown, isEditing is false so the txtNotes TextView is visible first.
	 * If the user hits edit, the view switcher shows txtEdit.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		BT_debugger.showIt(fragmentName + ":onCreateView JSON itemId: \"" + screenData.getItemId() + "\" itemType: \"" + screenData.getItemType() + "\" itemNickname: \"" + screenData.getItemNickname() + "\"");
	
		View thisScreensView = inflater.inflate(R.layout.notepad_feature, container, false);
		
		// The file name is keyed by the screen's item id, so each notepad screen keeps its own
		// notes, e.g. item id "42" gives "persist_42.txt". Changing this format leaves existing
		// notes unread.
		saveAsFileName = "persist_" + screenData.getItemId() + ".txt";
		
		vwSwitcher = (ViewSwitcher) thisScreensView.findViewById(R.id.vwSwitcher);

		txtNotes = (TextView) vwSwitcher.findViewById(R.id.txtNotes);
		txtEdit  = (EditText) vwSwitcher.findViewById(R.id.txtEdit);
		
		/**
		 * Display the notes which have been saved in the cache. 
		 */
		loadExistingNotes();
		
		showToast("Use the edit button in the Action Bar to toggle the keyboard", "long");

		isEditing = false;
		
		//Return the view and display it on the screen.
		return thisScreensView;
	}
	
	public void loadExistingNotes() {
		BT_debugger.showIt(fragmentName + ":loadExistingNotes");
		
		/**
		 * If the file exists within the app's cache, load it in: 
		 */
		String savedNotes;
		
		// With no saved file, both views keep the text from the layout.
		if (BT_fileManager.doesCachedFileExist(saveAsFileName)) {
			/**
			 * An existing file with the user's note's really does exist, go on and process it
			 */
			try {
				savedNotes = "";

				//THIS CODE READS THE TEXT FROM INSIDE THE APP's CACHE
				FileInputStream fin = community2go_appDelegate.getApplication().openFileInput(saveAsFileName);
				
				if (fin != null) {
					//read the whole file in
			        BufferedReader r = new BufferedReader(new InputStreamReader(fin));
			        StringBuilder total = new StringBuilder();
			        String line;
			        while ((line = r.readLine()) != null) {
			            // readLine drops line endings and a "\n" is added after each line. So
			            // "a\r\nb" loads as "a\nb\n", and a file without a final newline gains
			            // one.
			            total.append(line + "\n");
			        }
			        r.close();
			        savedNotes = total.toString();
				}
					
			} catch(Exception e) {
				// A read failure shows empty notes, and the next Done saves that empty text over
				// the file.
				savedNotes = "";
				BT_debugger.showIt(fragmentName + "loadExistingNotes: ERROR 2. An exception occurred trying to read " + saveAsFileName + " from the cache.");
			}
			
			txtNotes.setText(savedNotes);
			txtEdit.setText(savedNotes);		
		}
	}

	public void startEdit() {
		BT_debugger.showIt(fragmentName + ":startEdit");

		// Assumes txtNotes is showing. This must alternate with showPrevious in endEdit, and
		// isEditing enforces that through the menu.
		vwSwitcher.showNext();
		
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the keyboard state, so it opens the keyboard only if it is
		// currently hidden.
		imm.toggleSoftInput(0, 0);
		txtEdit.setSelection(txtEdit.getText().length());
		txtEdit.requestFocus();
		
		isEditing = true;
		// Rebuilds the menu so it swaps between Edit and Done. It has to run after isEditing is
		// set.
		getActivity().invalidateOptionsMenu();
	}
	
	public void endEdit() {
		BT_debugger.showIt(fragmentName + ":endEdit");
		
		//change the text field to what is in the editable field
		String saveText = txtEdit.getText().toString();
		
		//save to text file
		BT_fileManager.saveTextFileToCache(saveText, saveAsFileName);
		
		txtNotes.setText(saveText);

		//hide keyboard
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(txtEdit.getWindowToken(), 0);
		
		vwSwitcher.showPrevious();
		isEditing = false;

		getActivity().invalidateOptionsMenu();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		BT_debugger.showIt(fragmentName + ":onCreateOptionsMenu JSON itemId: \"" + screenItemId + "\"");
		
		if (isEditing) {
			// Edit and Done both use item id 1, so onOptionsItemSelected tells them apart by
			// isEditing, not by id.
			menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.done)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		} else {
			MenuItem menuItem=menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.edit));
			menuItem.setIcon(R.drawable.bt_edit); 
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);		
		}

		//It makes the most sense to still include this method in all fragments because it clears
		//the previously set menu items created/inflated by the previous fragment
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		BT_debugger.showIt(fragmentName + ":onOptionsItemSelected JSON itemId: \"" + screenItemId + "\" Selected Item's Id: " + item.getItemId());
		
		boolean success = false;
		
			switch (item.getItemId()) {
			case 1:
				if (isEditing) {
					endEdit();
				} else {
					startEdit();
				}
				
				success = true;
				break;
			default:
				// Any other id, such as those from the base fragment, is left to the base class.
				success = super.onOptionsItemSelected(item);
				break;
			}
		
		return success;
	}
	
}
