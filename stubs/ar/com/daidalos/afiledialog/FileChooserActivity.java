package ar.com.daidalos.afiledialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the aFileDialog library's file chooser, which no registry here serves. It lists
 * the files of external storage whose names match the extra "input_regex_filter"; the one tapped
 * comes back as a File under the result extra "output_file_object".
 */
public class FileChooserActivity extends Activity {
	final List<File> files = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String filter = getIntent().getStringExtra("input_regex_filter");
		collect(Environment.getExternalStorageDirectory(), filter == null ? ".*" : filter);
		List<String> names = new ArrayList<String>();
		for (File file : files) {
			names.add(file.getAbsolutePath());
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setResult(RESULT_OK, new Intent().putExtra("output_file_object", files.get(position)));
				finish();
			}
		});
		setContentView(list);
	}

	private void collect(File dir, String filter) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				collect(child, filter);
			} else if (child.getName().matches(filter)) {
				files.add(child);
			}
		}
	}
}
