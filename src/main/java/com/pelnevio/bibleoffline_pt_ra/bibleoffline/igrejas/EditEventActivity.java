package com.pelnevio.bibleoffline_pt_ra.bibleoffline.igrejas;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import app.model.EventItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The owner's edit of an event (extra "key", from ShowEventActivity): title, description, church
 * and address; a changed address is geocoded again and moves the event's GeoFire entry.
 */
public class EditEventActivity extends AppCompatActivity {

    private DatabaseReference eventRef;
    private EditText nameEdit, descriptionEdit, churchEdit, placeEdit;
    private String eventKey, address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = getSharedPreferences("Options", Context.MODE_PRIVATE);
        int mode = preferences.getInt("modo", 0);
        if (mode >= 1) {
            setTheme(ThemeHelper.themeFor(mode, true));
        }
        setContentView(R.layout.activity_edit_event);
        setTitle(getString(R.string.event_editar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        nameEdit = findViewById(R.id.nome);
        descriptionEdit = findViewById(R.id.desc);
        churchEdit = findViewById(R.id.igreja);
        placeEdit = findViewById(R.id.local);

        eventKey = getIntent().getStringExtra("key");
        if (eventKey == null) {
            finish();
            return;
        }
        eventRef = FirebaseDatabase.getInstance().getReference().child("eventos").child(eventKey);
        eventRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                EventItem item = dataSnapshot.getValue(EventItem.class);
                if (item == null) {
                    finish();
                    return;
                }
                address = item.endereco;
                nameEdit.setText(item.nome);
                descriptionEdit.setText(item.desc);
                churchEdit.setText(item.place_name);
                placeEdit.setText(item.endereco);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        findViewById(R.id.salvarButton).setOnClickListener(v -> save());
    }

    private void save() {
        String newAddress = placeEdit.getText().toString();
        Map<String, Object> update = new HashMap<>();
        if (!newAddress.equals(address)) {
            Address location = geocode(newAddress);
            if (location == null) {
                Toast.makeText(this, R.string.event_endereco_erro, Toast.LENGTH_LONG).show();
                return;
            }
            new GeoFire(FirebaseDatabase.getInstance().getReference("/eventos/geofire"))
                    .setLocation(eventKey, new GeoLocation(location.getLatitude(), location.getLongitude()));
            update.put("endereco", newAddress);
        }
        update.put("nome", nameEdit.getText().toString());
        update.put("desc", descriptionEdit.getText().toString());
        update.put("place_name", churchEdit.getText().toString());
        eventRef.updateChildren(update);
        startActivity(new Intent(this, MainIgrejasActivity.class));
        finish();
    }

    /** The first match of the typed address, or null, as AddEventActivity geocodes it. */
    private Address geocode(String text) {
        try {
            List<Address> addressList = new Geocoder(this).getFromLocationName(text, 5);
            return addressList == null || addressList.isEmpty() ? null : addressList.get(0);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
