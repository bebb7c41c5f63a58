/*
 * Lists the Bible versions whose packed files are present and lets the user pick one for the
 * second pane of split-screen reading. Candidates come from a string array of
 * "id;title;subtitle;type" entries. Files named "sqlite_" in the app's external versions folder
 * add more entries, under a single header row. An entry is listed when "<id>.jpg" exists in that
 * folder, or when it sits at index 1 of the full list. Tapping an entry gunzips the bundled asset
 * or the version's file into databases/second.split. It then records the choice in preferences and
 * reopens the main screen in split mode.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer;
import com.google.android.material.snackbar.Snackbar;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class LangSplitDialogActivity extends Activity {

    String savedVersion;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
	List<String> labels;
	List<String> versionIds;
	List<String> versionNames;
	String[] titles;
	int count;
	String[] ids;
	Integer[] availability;
	String[] subtitles;
	String[] types;
	/**
	 * Marks every case- and accent-insensitive occurrence of matchName in red. Indices found in
	 * the normalized lowercase text are applied to the original string, and the search restarts
	 * just past each match.
	 */
	private Spannable highlightMatches(String originalName, String matchName, int color2)
	{
	    int matchStart = 0;
	    Spannable sbt = new SpannableString(originalName);
	    do {            
	        matchStart = removeAccents(originalName.toLowerCase()).indexOf(removeAccents(matchName.toLowerCase()), matchStart);
	        ForegroundColorSpan fcp2 = new ForegroundColorSpan(color2);

	        if (matchStart >= 0) {
	            sbt.setSpan(fcp2, matchStart, matchStart + matchName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        } else {
	            break;
	        }
	        matchStart += matchName.length();
	    } while (true);
	    
	    return sbt;
	}




	/**
	 * page is the entry's index in the full list; it chooses between the asset named by db_name
	 * and the external "<versao>.jpg". Either source is read as gzip.
	 */
	private void installVersion (int page, String versao, String nomeversao) {		
		InputStream input = null;
		GZIPInputStream s = null;
		OutputStream output = null;
		try 
		{
			if (page == 1)
			   input = this.getApplicationContext().getAssets().open(getString(R.string.db_name));
			else
				input = new FileInputStream(this.getExternalFilesDir(null).getPath()+"/"+this.getPackageName()+"/versions/"+versao+".jpg");

			s = new GZIPInputStream(input);
			String outFileName = this.getFilesDir().getPath();			
			// Takes the parent of the files directory and appends "databases/": for a files dir
			// ending in "/files", this gives the app's databases folder next to it.
			outFileName = outFileName.substring(0,outFileName.lastIndexOf("/"))+"/databases/";
			String localizacao = this.getFilesDir().getPath();
			localizacao = localizacao.substring(0,localizacao.lastIndexOf("/"))+"/databases/";
			localizacao = localizacao + "second.split";
			String outFileName2 = localizacao;
			output = new FileOutputStream(outFileName2);
			byte[] buf = new byte[1024];
			int len;
			// Copies in 1 KB chunks until read reports no more bytes; the output is replaced, not
			// appended, on each install.
			while ( (len = s.read(buf)) > 0) {
				output.write(buf, 0, len);
				}
			output.flush();
			output.close();
			s.close();
			
			File diretorio = new File(outFileName);

		    File[] lista = diretorio.listFiles();	
            // Preferences are written only after the copy finishes, so a failed read leaves the
            // previous split choice in place.
            prefsEditor.putString("versaosplitCOD", versao);
            prefsEditor.putString("versaosplitNAME", nomeversao);

			prefsEditor.putBoolean("split", true);
       	 	prefsEditor.commit();			

	       	  backupManager.dataChanged();
	       // Vai para a Activity Principal ou para o Drawer
		    Integer escolheumenu = prefs.getInt("escolheumenu",1);
		    Intent intentA = new Intent	(this,YourAppMainActivity.class);
		    if (escolheumenu == 1)
		    	intentA = new Intent(this,YourAppMainActivityDrawer.class);
       	 // CLEAR_TOP brings back an existing instance of the main screen, and the "classw" extra
       	 // tells it to open split view.
       	 intentA.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
       	 intentA.putExtra("classw","splitscreen");
       	 startActivity(intentA);
		} catch (Exception e) {
			// Any failure in opening, decompressing or writing shows a long snackbar; an error
			// while showing it is ignored.
			try {
				Snackbar
					.make(findViewById(android.R.id.content), getString(R.string.errodown), Snackbar.LENGTH_LONG)
					.show();
			} catch (Exception e1) {
			}
		} finally {
			closeQuietly(output);
			closeQuietly(s);
			closeQuietly(input);
		}
			
		}

	// remove os acentos do texto
	private String removeAccents(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFD)
		       .replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
	}

	/**
	 * Closing a stream that was already closed in the try block is allowed; null, for a stream
	 * never opened, is skipped.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (Exception ignored) {
		}
	}


	Integer mode;
	private BackupManager backupManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 backupManager = new BackupManager(this);
		prefs = this.getSharedPreferences("Options", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		mode = prefs.getInt("modo",0);

		boolean split = prefs.getBoolean("split",false);
		savedVersion = prefs.getString("versaob", getString(R.string.versaob));
		 
	    if (mode >= 1){	    	
	    		    	// The dialog variant of the theme is applied before setContentView; mode 0
	    		    	// keeps the manifest theme.
	    		    	setTheme(ThemeHelper.getDialogTheme(mode,true));
	    }
		setContentView(R.layout.activity_lang_split_dialog);
		TextView tituloNew = (TextView)findViewById(R.id.TitleColor);		
		tituloNew.setTextColor(ThemeHelper.attrColor(this, R.attr.colorAccent));
		if (mode == 1 || mode == 15)
			((LinearLayout) findViewById(R.id.linearSplitLayout)).setBackgroundColor(Color.BLACK);


		List<String> pages = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.pref_lang_new)));
		
		File base = new File(this.getExternalFilesDir(null), "/"+this.getPackageName()+"/versions/");
		File diretorio = new File(base.getPath());
	    File[] lista = diretorio.listFiles();
        boolean aeba = false;
	   if (lista != null) {
	    for (int i=0;i<lista.length;i++) {

            // Only files whose name starts with "sqlite_" are listed here.
            Log.v("Sqlite", lista[i].getName().substring(0, Math.min(7, lista[i].getName().length())));
            if (lista[i].getName().startsWith("sqlite_")) {
                Log.v("Sqlite", "Entrei para atualizar Sqlite");
                // The header row "0;Sqlite;0;Sqlite" is added once, before the first "sqlite_"
                // file only.
                if (!aeba) {
                    pages.add("0" + ";" + "Sqlite" + ";" + "0" + ";" + "Sqlite");
                    aeba = true;
                }
                // Drops the last four characters of the name for the id and subtitle, and skips
                // the seven-character "sqlite_" prefix for the title; e.g. "sqlite_abc.jpg" gives
                // id "sqlite_abc" and title "Bíblia Sqlite: abc".
                pages.add(lista[i].getName().substring(0, lista[i].getName().length() - 4) + ";" + "Bíblia Sqlite: " + lista[i].getName().substring(7, lista[i].getName().length() - 4) + ";" + lista[i].getName().substring(0, lista[i].getName().length() - 4) + ";" + "Sqlite");
            }

		}
	}
		
		String[] pagesAux = new String[pages.size()];
		pagesAux   = pages.toArray(pagesAux);

		count = pagesAux.length;

		titles = new String[count];
		ids = new String[count];
		availability = new Integer[count];
		subtitles = new String[count];
		types = new String[count];

	        for (int i = 0; i < count; i = i + 1) {
	  
		        // Each entry must split into at least four fields; field 0 is the id, 1 the title,
		        // 2 the subtitle and 3 the type.
		        String[] itemp = pagesAux[i].split(";");

		        titles[i] = itemp[1];
		        ids[i] = itemp[0];
		        subtitles[i] = itemp[2];
		        types[i] = itemp[3];

	        	if (ids[i].contentEquals(savedVersion)) {
	        		availability[i] = 2;
	        	}
	        		File basec = new File(this.getExternalFilesDir(null), "/"+this.getPackageName()+"/versions/");
	        	// Availability ends as 1 when the version file exists or the entry is at index 1,
	        	// and 0 otherwise.
	        	if (!(new File(basec.getPath()+"/"+ids[i]+".jpg")).exists() && i != 1) {
	        		availability[i] = 0;
	        	} else {
	        		availability[i] = 1;
	        	}
	        }

        labels = new ArrayList<String>();
        versionIds = new ArrayList<String>();
        versionNames = new ArrayList<String>();

	        // The three lists stay parallel, so a row position in the filtered list indexes the
	        // same version in versionIds and versionNames.
	        for (int i = 0; i < titles.length; i = i + 1) {
	            if (availability[i] == 1) {
	            	labels.add(titles[i]+ " - " + subtitles[i]);
	            	versionIds.add(ids[i]);
	            	versionNames.add(subtitles[i]);
	            }
	        }
        

		String[] language = labels.toArray(new String[labels.size()]);

		ListView lisView = (ListView) findViewById(R.id.listview);		


		VersionAdapter adapter = new VersionAdapter(getApplicationContext(), R.layout.list_pesquisa_dialog, R.id.listview, language);
		lisView.setAdapter(adapter);
        
		lisView.setTextFilterEnabled(true);
		lisView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
			    int position, long id) {
				// The row's index in the full list is passed, so only index 1 reads the bundled
				// asset in installVersion.
				installVersion(Arrays.asList(ids).indexOf(versionIds.get(position)), versionIds.get(position), versionNames.get(position));		
			}
		});
		
	}
	/**
	 * Renders each label with the title part bold and any "fulano" match in red.
	 */
	private class VersionAdapter extends ArrayAdapter<String> {
	String[] items;	
    LayoutInflater inflater;
    public VersionAdapter (Context ctx, int resource, int textViewResourceId, String[] objects) {
        super(ctx, resource, textViewResourceId, objects);
        items = objects;
        inflater =(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
 
    @Override
    public View getView (int position, View convertview, ViewGroup parent) {
        // A new row is inflated on every call, and the text view inside it shares the list's id.
        View v= inflater.inflate(R.layout.list_pesquisa_dialog, null, false);
        TextView tv = (TextView)v.findViewById(R.id.listview);
        tv.setText(items[position]);
        
        Spannable spannable = highlightMatches(tv.getText().toString(),"fulano",Color.RED);
        
        try	{
        	  // Bolds from the start to the first "-", i.e. the title and its trailing space; a
        	  // label without "-" gives -1, setSpan throws, and the row is shown unbolded.
        	  spannable.setSpan( new StyleSpan (Typeface.BOLD), 0, tv.getText().toString().indexOf("-"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
        	
        } catch (Exception e){
             
        	
        }
        tv.setText(spannable);      

        return v;
    }

	}
	
}
