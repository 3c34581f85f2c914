package com.quarofen.core.filechooser;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quarofen.core.activity.KMActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Lists the folders and files of the external storage. A tap on a folder opens it, a tap on a
 * file returns it with RESULT_OK as the result data, with its MIME type as the result type. Only
 * files with an extension from the allowedExtensions extra are listed; an empty list allows every
 * file. Back returns RESULT_CANCELED.
 */
public class KMFileChooser extends KMActivity implements AdapterView.OnItemClickListener {

	public static final String EXTRA_ALLOWED_EXTENSIONS = "allowedExtensions";

	private static final String PARENT_DIRECTORY_NAME = "..";

	private List<String> _allowedExtensions;
	private List<File> _files = new ArrayList<File>();
	private ArrayAdapter<String> _adapter;

	//----------------------------------------- ACTIVITY LISTENERS ----------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, false, false);

		_allowedExtensions = getIntent().getStringArrayListExtra(EXTRA_ALLOWED_EXTENSIONS);

		_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView listView = new ListView(this);
		listView.setAdapter(_adapter);
		listView.setOnItemClickListener(this);
		setContentView(listView);

		showDirectory(Environment.getExternalStorageDirectory());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File file = _files.get(position);

		if (file.isDirectory()) {
			showDirectory(file);
		} else {
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FilenameUtils.getExtension(file.getName()).toLowerCase());

			Intent result = new Intent();
			result.setDataAndType(Uri.fromFile(file), mimeType != null ? mimeType : "application/octet-stream");
			setResult(RESULT_OK, result);
			finish();
		}
	}

	//------------------------------------------- PRIVATE METHODS -----------------------------------------------------------

	/**
	 * Lists the parent folder first, then the folders and allowed files sorted by path.
	 */
	private void showDirectory(File directory) {
		_files.clear();
		_adapter.clear();

		if (directory.getParentFile() != null) {
			_files.add(directory.getParentFile());
			_adapter.add(PARENT_DIRECTORY_NAME);
		}

		// listFiles gives null for a folder that cannot be read, which is then shown empty.
		File[] children = directory.listFiles();
		if (children != null) {
			Arrays.sort(children);

			for (File child : children) {
				if (child.isDirectory()) {
					_files.add(child);
					_adapter.add(child.getName() + "/");
				} else if (isAllowed(child)) {
					_files.add(child);
					_adapter.add(child.getName());
				}
			}
		}
	}

	private boolean isAllowed(File file) {
		if (_allowedExtensions.isEmpty()) {
			return true;
		}

		String extension = FilenameUtils.getExtension(file.getName());
		for (String allowedExtension : _allowedExtensions) {
			if (allowedExtension.equalsIgnoreCase(extension)) {
				return true;
			}
		}

		return false;
	}

}
