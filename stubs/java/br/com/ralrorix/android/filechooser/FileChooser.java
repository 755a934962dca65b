package br.com.ralrorix.android.filechooser;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the file-chooser library's activity, which can't be had here. It lists a folder's
 * sub-folders and the files whose names end with one of the extensions in the extra
 * "filterFileExtension", goes into folders and up (".."), and returns the chosen file's absolute
 * path as "fileSelected" with RESULT_OK.
 */
public class FileChooser extends ListActivity {
    private final List<File> entries = new ArrayList<>();
    private List<String> extensions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        extensions = getIntent().getStringArrayListExtra("filterFileExtension");
        show(Environment.getExternalStorageDirectory());
    }

    private void show(File folder) {
        entries.clear();
        List<String> names = new ArrayList<>();
        if (folder.getParentFile() != null) {
            entries.add(folder.getParentFile());
            names.add("..");
        }
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory()) {
                    entries.add(file);
                    names.add(file.getName() + "/");
                } else if (accepts(file)) {
                    entries.add(file);
                    names.add(file.getName());
                }
            }
        }
        setTitle(folder.getAbsolutePath());
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    private boolean accepts(File file) {
        if (extensions == null) return true;
        for (String extension : extensions) {
            if (file.getName().toLowerCase().endsWith(extension.toLowerCase())) return true;
        }
        return false;
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        File chosen = entries.get(position);
        if (chosen.isDirectory()) {
            show(chosen);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("fileSelected", chosen.getAbsolutePath()));
            finish();
        }
    }
}
