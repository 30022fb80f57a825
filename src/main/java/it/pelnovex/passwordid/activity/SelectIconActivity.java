/*
 * Shows a grid of the icons listed in the image_ids resource array. Each icon gets a label built
 * from its resource file name. Tapping an icon finishes the activity with RESULT_OK and the tapped
 * grid position in the "icona_selezionata" extra, so the caller must resolve that position through
 * the same array order.
 */
package it.pelnovex.passwordid.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import it.pelnovex.passwordid.AuthActivity;
import it.pelnovex.passwordid.adapter.GridAdapter;
import it.pelnovex.passwordid.backup.LabeledBitmap;
import it.pelnovex.passwords.R;

import java.util.ArrayList;

public class SelectIconActivity extends AuthActivity {

    private ArrayList<LabeledBitmap> loadIcons() {
        final ArrayList<LabeledBitmap> images = new ArrayList<LabeledBitmap>();

        final TypedArray imgs = getResources().obtainTypedArray(R.array.image_ids);
        // The same array is read twice: as typed resources to get drawable ids, and as strings to
        // get file paths. Both reads share one index.
        String[] strImageNames = getResources().getStringArray(R.array.image_ids);
        for (int i = 0; i < imgs.length(); i++) {
            // This points at the underscore of the last "icon_". Each name needs a dot after it
            // and at least one character between them for the substrings below.
            int underscore = strImageNames[i].lastIndexOf("icon_") + 4;
            int end = strImageNames[i].lastIndexOf(".");
            // For a path ending in "icon_credit_card.png", the first letter is upper-cased to "C",
            // and the rest up to the last dot becomes "redit card", giving the label "Credit
            // card".
            String lbl = strImageNames[i].substring(underscore + 1, underscore + 2).toUpperCase() + strImageNames[i].substring(underscore + 2, end).toLowerCase().replace("_", " ");

            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), imgs.getResourceId(i, -1));
            images.add(new LabeledBitmap(bitmap, lbl));
        }
        // recycle releases the typed array, so imgs must not be used after this line.
        imgs.recycle();

        return images;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_icon);
        final GridView gridView = (GridView) findViewById(R.id.gridView);
        // All bitmaps are decoded up front, before the grid shows anything.
        gridView.setAdapter(new GridAdapter(this, loadIcons()));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                                    long id) {

                Intent resultIntent = new Intent();
                // The position is the icon's index in image_ids, because loadIcons adds icons in
                // array order.
                resultIntent.putExtra("icona_selezionata", position);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.select_icon, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
